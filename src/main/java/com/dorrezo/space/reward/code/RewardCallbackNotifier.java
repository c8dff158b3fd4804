/*
 * Hands reward errors and results to the host's task and GSpace callbacks on the main thread. A
 * null callback is skipped; the error is logged either way.
 */
package com.dorrezo.space.reward.code;

import com.dorrezo.space.DorrezoError;
import com.dorrezo.space.GSpaceReward;
import com.dorrezo.space.GSpaceRewardPayoutCallback;
import com.dorrezo.space.PubTaskNotifyCallback;
import com.dorrezo.space.QueryGSpaceRewardsCallback;
import com.dorrezo.space.log.SLog;
import com.dorrezo.space.utils.ThreadUtils;

import java.util.List;

public class RewardCallbackNotifier {

    /**
     * taskId is both logged and handed back to the callback, so one callback shared by several
     * tasks can tell which one failed; the log line is written whether or not a callback is
     * present.
     */
    public static void notifyTaskError(String taskId, PubTaskNotifyCallback callback, DorrezoError error) {
        SLog.logW("notifyPubTaskCompleted error: " + error + ", taskId: " + taskId);
        if (callback != null) {
            ThreadUtils.INSTANCE.runOnUiThread(() -> callback.onNotifyFailed(taskId, error));
        }
    }

    /**
     * Unlike the failure path, success writes no log, and the callback receives only the task id.
     */
    public static void notifyTaskSuccess(String taskId, PubTaskNotifyCallback callback) {
        if (callback != null) {
            ThreadUtils.INSTANCE.runOnUiThread(() -> callback.onNotifySuccess(taskId));
        }
    }

    /**
     * As with the other notifyError overloads here, a bare null callback argument is ambiguous at
     * compile time and must be cast to select this one.
     */
    public static void notifyError(GSpaceRewardPayoutCallback callback, DorrezoError error) {
        SLog.logW("payoutGSpaceReward error: " + error);
        if (callback != null) {
            ThreadUtils.INSTANCE.runOnUiThread(() -> callback.onPayoutFailed(error));
        }
    }

    /**
     * The orders list is handed on unchanged: nothing here inspects or filters it, so an empty or
     * null list reaches onPayoutSuccess as it is.
     */
    public static void notifySuccess(GSpaceRewardPayoutCallback callback, List<GSpaceReward.GSpaceOrder> orders) {
        if (callback != null) {
            ThreadUtils.INSTANCE.runOnUiThread(() -> callback.onPayoutSuccess(orders));
        }
    }

    public static void notifyError(QueryGSpaceRewardsCallback callback, DorrezoError error) {
        SLog.logW("queryGSpaceRewards error: " + error);
        if (callback != null) {
            ThreadUtils.INSTANCE.runOnUiThread(() -> callback.onQueryFailed(error));
        }
    }

    /**
     * Like the other success paths in this class, nothing is logged before the callback runs.
     */
    public static void notifySuccess(QueryGSpaceRewardsCallback callback, GSpaceReward reward) {
        if (callback != null) {
            ThreadUtils.INSTANCE.runOnUiThread(() -> callback.onQuerySuccess(reward));
        }
    }
}
