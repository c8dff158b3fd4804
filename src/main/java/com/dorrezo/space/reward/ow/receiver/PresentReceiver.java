/*
 * Fans out system broadcasts for dream (screen saver) start and stop and for user-present to a
 * static set of listeners. registerReceiver installs one receiver per process, guarded by an
 * atomic flag. onReceive passes each non-empty action string to every registered listener. The
 * listeners sit in a static copy-on-write set, so adding or removing one during a dispatch does
 * not disturb the loop already running. Both the set and the receiver are static, and the receiver
 * is registered on the application context, so they outlive the Context that asked for them.
 */
package com.dorrezo.space.reward.ow.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.TextUtils;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.atomic.AtomicBoolean;

public class PresentReceiver extends BroadcastReceiver {

    public interface OnScreenChangedListener {
        void onScreenChanged(String action);
    }

    /**
     * Becomes true on the first registerReceiver call and is never reset here, so later calls do
     * nothing, even after unregisterReceiver.
     */
    private static final AtomicBoolean mHasRegister = new AtomicBoolean(false);

    /**
     * Copy-on-write lets a listener remove itself inside its own callback. As a set, adding the
     * same listener twice still delivers each action to it once.
     */
    private static final Set<OnScreenChangedListener> mStatusChangedListeners = new CopyOnWriteArraySet<>();

    public static void addOnAppStatusChangedListener(OnScreenChangedListener statusChangedListener) {
        PresentReceiver.mStatusChangedListeners.add(statusChangedListener);
    }

    private void onScreenChanged(String action) {
        final Set<OnScreenChangedListener> listeners = mStatusChangedListeners;
        if (listeners.isEmpty()) {
            return;
        }

        for (OnScreenChangedListener listener : listeners) {
            // The set accepts null, so a null registration is skipped here rather than throwing.
            if (listener != null) {
                listener.onScreenChanged(action);
            }
        }
    }

    private static PresentReceiver mReceiver;

    public static void registerReceiver(Context context) {
        // compareAndSet lets only the first caller through, even when several threads race.
        if (mHasRegister.compareAndSet(false, true)) {
            unregisterReceiver(context, mReceiver);

            // Any failure is swallowed and the flag stays true, so registration is never retried.
            try {
                IntentFilter intentFilter = new IntentFilter();
                intentFilter.addAction(Intent.ACTION_DREAMING_STARTED);
                intentFilter.addAction(Intent.ACTION_DREAMING_STOPPED);
                intentFilter.addAction(Intent.ACTION_USER_PRESENT);
                if (intentFilter.countActions() > 0) {
                    mReceiver = new PresentReceiver();
                    context.getApplicationContext().registerReceiver(mReceiver, intentFilter);
                }
            } catch (Throwable t) {
            }
        }
    }

    public static void removeOnAppStatusChangedListener(OnScreenChangedListener statusChangedListener) {
        PresentReceiver.mStatusChangedListeners.remove(statusChangedListener);
    }

    /**
     * A null receiver is ignored. The exception Android throws for a receiver not registered on
     * that context is swallowed.
     */
    public static void unregisterReceiver(Context context, PresentReceiver receiver) {
        if (receiver != null) {
            try {
                context.unregisterReceiver(receiver);
            } catch (Throwable t) {
            }
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null) {
            return;
        }

        String action = intent.getAction();
        // A null or empty action is dropped, so listeners never receive null.
        if (TextUtils.isEmpty(action)) {
            return;
        }

        onScreenChanged(action);
    }

}
