/*
 * Background service that starts the usage task work when launched with its start action.
 * startServiceTask first checks usage-access permission, then registers PresentReceiver, then
 * sends an explicit intent carrying ACTION_START_TASK. onStartCommand routes that action to
 * TaskStarter. START_STICKY asks the system to recreate the service after it is killed; the intent
 * may then arrive null and is ignored.
 */
package com.dorrezo.space.reward.ow.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.text.TextUtils;

import com.dorrezo.space.ApiMngr;
import com.dorrezo.space.log.DevLog;
import com.dorrezo.space.reward.code.usage.task.TaskStarter;
import com.dorrezo.space.reward.ow.receiver.PresentReceiver;

public class GService extends Service {

    /**
     * 任务类型
     */
    public static final String ACTION_START_TASK = "intent.action.ow.ACTION_START_TASK";
    private static final String TAG = "GService";

    /**
     * Created in onCreate and returned by onBind. It has no methods of its own, so a bound client
     * gets only the connection.
     */
    private LocalBinder binder;

    public GService() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        binder = new LocalBinder();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        checkingIntent(intent);
        return START_STICKY;
    }

    private void checkingIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        if (TextUtils.isEmpty(intent.getAction())) {
            return;
        }
        if (ACTION_START_TASK.equals(intent.getAction())) {
            TaskStarter.start(getApplicationContext());
        }
    }

    private static void startService(Context context, Intent intent) {
        try {
            context.startService(intent);
        } catch (Throwable t) {
            // startService can throw, for example IllegalStateException when the system forbids a
            // background start. The error is logged and the start is dropped.
            DevLog.logW(TAG + " startService error: " + t.getMessage());
        }
    }

    /**
     * 启动任务
     */
    public static void startServiceTask(Context context) {
        if (context == null) {
            return;
        }
        // Without usage access the service is never started and the receiver is never registered.
        if (!ApiMngr.INSTANCE.hasUsagePermission(context)) {
            DevLog.logD(TAG + " stopService no usage permission");
            return;
        }
        PresentReceiver.registerReceiver(context);
        // The intent uses the application context, as the receiver above does.
        Context ctx = context.getApplicationContext();
        Intent intent = new Intent(ctx, GService.class);
        intent.setAction(ACTION_START_TASK);
        startService(ctx, intent);
    }

    public static class LocalBinder extends Binder {
    }
}
