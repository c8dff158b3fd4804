/*
 * Runs the payout and the rewards query on the SDK's executor through RewardRequestDispatcher's
 * request. A payout spends every placement's available rewards and answers the amount paid; the
 * query answers each placement's counters, which become a DorrezoReward that keeps the data's text
 * as its original. Results and errors reach the caller through PayoutCallbackNotifier.
 */
package com.dorrezo.space.reward.code;

import com.dorrezo.space.ApiMngr;
import com.dorrezo.space.DorrezoError;
import com.dorrezo.space.DorrezoReward;
import com.dorrezo.space.PayoutCallback;
import com.dorrezo.space.QueryRewardsCallback;
import com.dorrezo.space.utils.ExecutorManager;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class PayoutDispatcher {

    public static void dispatch(PayoutCallback callback) {
        ExecutorManager.getInstance().execute(() -> {
            try {
                JSONObject data = RewardRequestDispatcher.request("/payout", ApiMngr.INSTANCE.gsBaseRequestFields());
                PayoutCallbackNotifier.notifySuccess(callback, data.optInt("amount"));
            } catch (Throwable t) {
                PayoutCallbackNotifier.notifyError(callback, new DorrezoError(501, "Payout failed: " + t.getMessage()));
            }
        });
    }

    public static void query(QueryRewardsCallback callback) {
        ExecutorManager.getInstance().execute(() -> {
            try {
                JSONObject data = RewardRequestDispatcher.request("/rewards", ApiMngr.INSTANCE.gsBaseRequestFields());
                Map<String, PlacementReward> rewards = new HashMap<>();
                for (Iterator<String> keys = data.keys(); keys.hasNext(); ) {
                    String pid = keys.next();
                    JSONObject counters = data.optJSONObject(pid);
                    if (counters == null) {
                        continue;
                    }
                    PlacementReward reward = new PlacementReward();
                    reward.rewards = counters.optInt("rewards");
                    reward.spent = counters.optInt("spent");
                    reward.available = counters.optInt("available");
                    reward.extraInfo = counters.optString("extraInfo");
                    rewards.put(pid, reward);
                }
                PayoutCallbackNotifier.notifySuccess(callback,
                        DorrezoReward.createBuilder().prm(rewards).original(data.toString()).build());
            } catch (Throwable t) {
                PayoutCallbackNotifier.notifyError(callback, new DorrezoError(502, "Query rewards failed: " + t.getMessage()));
            }
        });
    }
}
