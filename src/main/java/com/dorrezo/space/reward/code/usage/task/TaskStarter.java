/*
 * The usage task. start, which GService runs, joins the task to PresentReceiver once per process,
 * so every screen action the receiver fans out (the user back at the device, a screen saver
 * starting or stopping) runs one usage report: the foreground time of each app used since the
 * last report, read from UsageStatsManager and posted to the backend's "/usage" path. The time of
 * the last report is kept in the SDK's preferences under RewardRegistry.usageReportTimeKey and
 * moves on only when the post succeeds.
 */
package com.dorrezo.space.reward.code.usage.task;

import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.SharedPreferences;

import com.dorrezo.space.ApiMngr;
import com.dorrezo.space.log.DevLog;
import com.dorrezo.space.reward.code.RewardRegistry;
import com.dorrezo.space.reward.code.RewardRequestDispatcher;
import com.dorrezo.space.reward.ow.receiver.PresentReceiver;
import com.dorrezo.space.utils.ExecutorManager;

import org.json.JSONObject;

import java.util.concurrent.atomic.AtomicBoolean;

public class TaskStarter {
    private static final AtomicBoolean started = new AtomicBoolean(false);

    public static void start(Context context) {
        if (!started.compareAndSet(false, true)) {
            return;
        }
        Context app = context.getApplicationContext();
        SharedPreferences prefs = app.getSharedPreferences("DorrezoInfo", Context.MODE_PRIVATE);
        // The first report covers the time from the task's start.
        if (prefs.getLong(RewardRegistry.usageReportTimeKey, 0) == 0) {
            prefs.edit().putLong(RewardRegistry.usageReportTimeKey, System.currentTimeMillis()).apply();
        }
        PresentReceiver.addOnAppStatusChangedListener(action -> runTask(app));
    }

    /**
     * Does nothing until start has run, so a GSpace close before then reports nothing.
     */
    public static void runTask(Context context) {
        if (!started.get() || context == null) {
            return;
        }
        ExecutorManager.getInstance().execute(() -> {
            try {
                SharedPreferences prefs = context.getSharedPreferences("DorrezoInfo", Context.MODE_PRIVATE);
                long now = System.currentTimeMillis();
                UsageStatsManager manager = (UsageStatsManager) context.getSystemService(Context.USAGE_STATS_SERVICE);
                JSONObject usage = new JSONObject();
                for (UsageStats stats : manager.queryAndAggregateUsageStats(prefs.getLong(RewardRegistry.usageReportTimeKey, 0), now).values()) {
                    if (stats.getTotalTimeInForeground() > 0) {
                        usage.put(stats.getPackageName(), stats.getTotalTimeInForeground());
                    }
                }
                JSONObject body = ApiMngr.INSTANCE.gsBaseRequestFields();
                body.put("usage", usage);
                RewardRequestDispatcher.request("/usage", body);
                prefs.edit().putLong(RewardRegistry.usageReportTimeKey, now).apply();
            } catch (Throwable t) {
                DevLog.logW("TaskStarter usage report error: ", t);
            }
        });
    }
}
