/*
 * The reward module's shared place. usageReportTimeKey is the preference (in the SDK's
 * "DorrezoInfo" preferences) where the usage task keeps the time of its last report. onAdClose
 * runs when a GSpace ad closes: the user may have spent that session in the games it opened, so
 * the usage task reports at once instead of waiting for the next screen action.
 */
package com.dorrezo.space.reward.code;

import com.dorrezo.space.log.DevLog;
import com.dorrezo.space.reward.code.usage.task.TaskStarter;
import com.dorrezo.space.utils.ContextUtils;

public class RewardRegistry {
    public static final String usageReportTimeKey = "usage_report_time";

    public void onAdClose(String controllerId) {
        DevLog.logD("RewardRegistry onAdClose: " + controllerId);
        TaskStarter.runTask(ContextUtils.getApplication());
    }

    public static class Holder {
        public static final RewardRegistry instance = new RewardRegistry();
    }
}
