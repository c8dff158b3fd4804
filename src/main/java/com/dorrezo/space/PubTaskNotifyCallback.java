/*
 * Hears the result of RewardAds.notifyPubTaskCompleted: the backend took the completed task, or
 * the call failed. Both methods carry the task id the host passed.
 */
package com.dorrezo.space;

public interface PubTaskNotifyCallback {
    void onNotifySuccess(String taskId);

    void onNotifyFailed(String taskId, DorrezoError error);
}
