/*
 * Hears the result of RewardAds.queryGSpaceRewards: the GSpace orders not yet paid out, or the
 * error.
 */
package com.dorrezo.space;

public interface QueryGSpaceRewardsCallback {
    void onQuerySuccess(GSpaceReward reward);

    void onQueryFailed(DorrezoError error);
}
