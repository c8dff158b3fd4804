/*
 * Hears the result of RewardAds.payoutGSpaceReward: the orders the backend paid out, or the error.
 */
package com.dorrezo.space;

import java.util.List;

public interface GSpaceRewardPayoutCallback {
    void onPayoutSuccess(List<GSpaceReward.GSpaceOrder> orders);

    void onPayoutFailed(DorrezoError error);
}
