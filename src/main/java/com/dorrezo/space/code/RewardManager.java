/*
 * Gates the opening of a full-screen product on a cached check of whether the reward module is
 * available. When the check passes, openProduct runs the supplied action and returns its result.
 * Otherwise it reports an open failure for the given type through ListenerDispatcher, with codes
 * 302, 402 or 602 for types 0, 1 and 2, and returns the fallback.
 */
package com.dorrezo.space.code;

import com.dorrezo.space.DorrezoError;
import com.dorrezo.space.log.DevLog;
import com.dorrezo.space.log.SLog;

import kotlin.ExceptionsKt;
import kotlin.jvm.functions.Function0;

public final class RewardManager {

    public static final RewardManager INSTANCE = new RewardManager();

    /**
     * Null until the first availability check; after that, its value is returned directly.
     */
    public static Boolean rewardAvailable;
/**
 * 奖励模块可用时执行给定函数，否则通知打开失败
 * 
 * @param pid 奖励广告的唯一标识符
 * @param type 广告类型（0：插屏，1：OfferWall，2：GSpace）
 * @param action 奖励模块可用时执行的函数
 * @param fallback 奖励模块不可用时返回的默认值
 * @return 模块可用时返回函数的结果，否则根据type调用相应的失败回调，并返回fallback
 */
    public static <T> T openProduct(final String pid, int type, final Function0<? extends T> action, T fallback) {
        // The check is made on every call, but after the first call it only reads the cached flag.
        if (INSTANCE.isRewardModuleAvailable()) {
            return action.invoke();
        }
        SLog.logW("callbackOpenFailed error: No RewardAd Module, pid: " + pid);
        switch (type) {
            case 0:
                // The message formats the pid into the prefix and appends the reason; for example,
                // pid p1 gives "Interstitial p1 show failed: No RewardAd Module".
                ListenerDispatcher.notifyInteractiveOpenFailed(pid, new DorrezoError(302, String.format("Interstitial %1s show failed: ", pid) + "No RewardAd Module"));
                return fallback;
            case 1:
                ListenerDispatcher.notifyOfferWallOpenFailed(pid, new DorrezoError(402, String.format("OfferWall %1s show failed: ", pid) + "No RewardAd Module"));
                return fallback;
            case 2:
                ListenerDispatcher.notifyGSpaceOpenFailed(pid, new DorrezoError(602, String.format("GSpace %1s show failed: ", pid) + "No RewardAd Module"));
                return fallback;
            default:
                // An unknown type gets no failure notification but still returns the fallback.
                return fallback;
        }
    }

    /**
     * 检查奖励模块是否可用
     *
     * @return 如果奖励模块可用返回true，否则返回false
     *
     * 结果会缓存在rewardAvailable中；首次调用时将其设置为true
     */
    public boolean isRewardModuleAvailable() {
        // 检查rewardAvailable是否已经初始化，如果已初始化则直接返回其值
        if (rewardAvailable != null) {
            return rewardAvailable;
        }
        try {
            // The first call stores true, and later calls return the cached value.
            rewardAvailable = true;
            return true;
        } catch (Throwable e) {
            // 出现异常时认为奖励模块不可用
            DevLog.logW("RewardManager ini failed: " + ExceptionsKt.stackTraceToString(e));
            rewardAvailable = false;
            return false;
        }
    }
}
