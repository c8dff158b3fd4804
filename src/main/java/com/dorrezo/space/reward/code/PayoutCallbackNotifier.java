/*
 * Hands payout and rewards-query errors and results to the host's callbacks on the main thread. A
 * null callback is skipped; the error is logged either way.
 */
package com.dorrezo.space.reward.code;

import com.dorrezo.space.DorrezoError;
import com.dorrezo.space.DorrezoReward;
import com.dorrezo.space.PayoutCallback;
import com.dorrezo.space.QueryRewardsCallback;
import com.dorrezo.space.log.SLog;
import com.dorrezo.space.utils.ThreadUtils;

public class PayoutCallbackNotifier {

    /**
     * The warning is written before the null check, so a failed payout leaves a log line even when
     * the host gave no callback; a bare null argument makes this call ambiguous with the
     * QueryRewardsCallback overload, so a caller must cast it.
     */
    public static void notifyError(PayoutCallback callback, DorrezoError error) {
        SLog.logW("payout error: " + error);
        if (callback != null) {
            ThreadUtils.INSTANCE.runOnUiThread(() -> callback.onPayoutFailed(error));
        }
    }

    /**
     * amount is the reply's "amount" as PayoutDispatcher reads it with optInt, so a reply without
     * that key reaches the host as a success of 0.
     */
    public static void notifySuccess(PayoutCallback callback, int amount) {
        if (callback != null) {
            ThreadUtils.INSTANCE.runOnUiThread(() -> callback.onPayoutSuccess(amount));
        }
    }

    public static void notifyError(QueryRewardsCallback callback, DorrezoError error) {
        SLog.logW("queryRewards error: " + error);
        if (callback != null) {
            ThreadUtils.INSTANCE.runOnUiThread(() -> callback.onQueryFailed(error));
        }
    }

    public static void notifySuccess(QueryRewardsCallback callback, DorrezoReward reward) {
        if (callback != null) {
            ThreadUtils.INSTANCE.runOnUiThread(() -> callback.onQuerySuccess(reward));
        }
    }
}
