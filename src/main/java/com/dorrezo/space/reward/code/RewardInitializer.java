/*
 * Starts the reward module once the SDK's init has succeeded (RewardAds.notifyAction with the
 * init-success action): it asks GService to start the usage task, which GService does only when
 * the app holds usage access.
 */
package com.dorrezo.space.reward.code;

import android.content.Context;

import com.dorrezo.space.log.DevLog;
import com.dorrezo.space.reward.ow.service.GService;

public class RewardInitializer {

    public static void onInitSuccess(Context context) {
        DevLog.logD("RewardInitializer onInitSuccess");
        GService.startServiceTask(context);
    }
}
