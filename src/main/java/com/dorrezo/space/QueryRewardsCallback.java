/*
 * Hears the result of RewardAds.queryRewards: the per-placement reward counters, or the error.
 */
package com.dorrezo.space;

public interface QueryRewardsCallback {
    void onQuerySuccess(DorrezoReward reward);

    void onQueryFailed(DorrezoError error);
}
