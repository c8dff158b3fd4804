/*
 * Static entry points for reward operations. Each public call first checks that ApiMngr reports
 * the SDK as initialized, then validates its arguments, then hands the callback to a dispatcher.
 * When a check fails, it reports a DorrezoError through the matching notifier and does not
 * dispatch. Code 105 means initialization is missing; 503 and 505 mean the task id or order list
 * is missing. notifyAction is the hook through which an init-success signal starts
 * RewardInitializer.
 */
package com.dorrezo.space;

import android.content.Context;
import android.text.TextUtils;

import com.dorrezo.space.log.DevLog;
import com.dorrezo.space.reward.code.PayoutCallbackNotifier;
import com.dorrezo.space.reward.code.PayoutDispatcher;
import com.dorrezo.space.reward.code.RewardCallbackNotifier;
import com.dorrezo.space.reward.code.RewardInitializer;
import com.dorrezo.space.reward.code.RewardRequestDispatcher;

import java.util.List;
import java.util.Map;

public class RewardAds {
    /**
     * Any exception, such as a null action or a params array without a Context in slot 0, is
     * caught and logged as a warning, so callers never see it.
     */
    public static void notifyAction(String action, Object... params) {
        try {
            DevLog.logD("OwObserve notifyAction: " + action);
            // Only the init_success action is acted on, and params[0] must then be a Context; any
            // other action is logged and ignored.
            if (action.equals("init_success")) {
                RewardInitializer.onInitSuccess((Context) params[0]);
            }
        } catch (Throwable e) {
            DevLog.logW("OwObserver notifyAction error, Action: " + action + " e: ", e);
        }
    }

    public static void notifyPubTaskCompleted(String taskId, PubTaskNotifyCallback callback) {
        // Passes no extra values, so extVer reaches the dispatcher as null.
        notifyPubTaskCompleted(taskId, null, callback);
    }

    public static void notifyPubTaskCompleted(String taskId, Map<String, Object> extVer, PubTaskNotifyCallback callback) {
        DorrezoError error;
        // The initialization check comes first, so an uninitialized SDK reports 105 even when
        // taskId is also empty; a null or empty taskId otherwise gives 503.
        if (!ApiMngr.INSTANCE.isInit()) {
            error = new DorrezoError(105, "Config error, cause not initialized or init failed");
        } else if (!TextUtils.isEmpty(taskId)) {
            RewardRequestDispatcher.dispatch(taskId, extVer, callback);
            return;
        } else {
            error = new DorrezoError(503, "Complete tasks failed: taskId is required");
        }
        // Reached only on error, and the task id is passed back with the error even when it is
        // null or empty.
        RewardCallbackNotifier.notifyTaskError(taskId, callback, error);
    }

    /**
     * No argument is checked here beyond initialization.
     */
    public static void payout(PayoutCallback callback) {
        if (!ApiMngr.INSTANCE.isInit()) {
            PayoutCallbackNotifier.notifyError(callback, new DorrezoError(105, "Config error, cause not initialized or init failed"));
        } else {
            PayoutDispatcher.dispatch(callback);
        }
    }

    public static void payoutGSpaceReward(List<GSpaceReward.GSpaceOrder> orderList, GSpaceRewardPayoutCallback callback) {
        payoutGSpaceReward(orderList, null, callback);
    }

    public static void payoutGSpaceReward(List<GSpaceReward.GSpaceOrder> orderList, Map<String, Object> map, GSpaceRewardPayoutCallback callback) {
        DorrezoError error;
        if (!ApiMngr.INSTANCE.isInit()) {
            error = new DorrezoError(105, "Config error, cause not initialized or init failed");
        } else if (orderList == null || orderList.isEmpty()) {
            error = new DorrezoError(505, "Do GSpace payout failed: Order list is required");
        } else {
            RewardRequestDispatcher.dispatch(orderList, map, callback);
            return;
        }
        RewardCallbackNotifier.notifyError(callback, error);
    }

    public static void queryGSpaceRewards(QueryGSpaceRewardsCallback callback) {
        if (!ApiMngr.INSTANCE.isInit()) {
            RewardCallbackNotifier.notifyError(callback, new DorrezoError(105, "Config error, cause not initialized or init failed"));
        } else {
            RewardRequestDispatcher.dispatch(callback);
        }
    }

    /**
     * Errors for this query go through PayoutCallbackNotifier, whereas queryGSpaceRewards uses
     * RewardCallbackNotifier.
     */
    public static void queryRewards(QueryRewardsCallback callback) {
        if (!ApiMngr.INSTANCE.isInit()) {
            PayoutCallbackNotifier.notifyError(callback, new DorrezoError(105, "Config error, cause not initialized or init failed"));
        } else {
            PayoutDispatcher.query(callback);
        }
    }
}
