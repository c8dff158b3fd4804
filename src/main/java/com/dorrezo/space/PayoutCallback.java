/*
 * Hears the result of RewardAds.payout: the amount of rewards paid out (what was available), or
 * the error.
 */
package com.dorrezo.space;

public interface PayoutCallback {
    void onPayoutSuccess(int amount);

    void onPayoutFailed(DorrezoError error);
}
