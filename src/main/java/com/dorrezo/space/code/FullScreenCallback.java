/*
 * Receives full-screen ad events and fans them out by the integer type fixed at construction: 0
 * goes to the interactive notifications in ListenerDispatcher, 1 to the offer wall ones and 2 to
 * the GSpace ones, while any other value is only logged. On close it first reloads the held ad,
 * then reports the close. The reload loads the placement again when that placement is marked for
 * preload, and a blank page otherwise. User actions go straight to notifyUserInteraction whatever
 * the type.
 */
package com.dorrezo.space.code;

import com.dorrezo.space.ApiMngr;
import com.dorrezo.space.DorrezoError;
import com.dorrezo.space.fullscreen.FullScreenAd;
import com.dorrezo.space.fullscreen.FullScreenAdCallback;
import com.dorrezo.space.log.DevLog;
import com.dorrezo.space.log.SLog;
import com.dorrezo.space.model.Placement;

import kotlin.ExceptionsKt;

/**
 * 全屏广告回调接口的实现类
 * 
 * type：广告类型，用于区分不同的广告事件
 * ad：全屏广告对象，用于执行广告加载和其他操作
 */
public final class FullScreenCallback implements FullScreenAdCallback{

    /**
     * Selects the dispatcher branch in every switch below; an unknown value drops the open, close
     * and show-failure notifications without any warning.
     */
    public final int type;

    public final FullScreenAd ad;

    public FullScreenCallback(int type, FullScreenAd ad) {
        this.type = type;
        this.ad = ad;
    }

    @Override
    public void onAdAction(String pid, String type) {
        ListenerDispatcher.notifyUserInteraction(pid, type);
    }

    @Override
    public void onAdClick(String pid) {
        // Click handling is left to the interface's default implementation rather than dispatched
        // by type.
        FullScreenAdCallback.DefaultImpls.onAdClick(this, pid);
    }

/**
 * 当广告关闭时的回调方法
 *
 * @param pid 广告的唯一标识ID
 */
    @Override
    public void onAdClose(String pid) {
        // 记录调试日志，标识广告关闭事件
        DevLog.logD("FullScreenManager: " + " onAdClose, placementId: " + pid);
        // Reload failures are caught, Errors included, so the close notification below is still
        // sent.
        try {
            // 获取广告对象，并根据广告是否需要预加载进行相应的处理
            Placement placement = ApiMngr.INSTANCE.getPlacement(pid);
            if (placement != null && placement.isPreLoad()) {
                // 设置加载重试标志并预加载广告
                ad.setLoadRetry(true);
                // Preloading refills the ad for its next show; a placement that is unknown or not
                // marked for preload gets a blank page instead.
                ad.loadPlacement();
            } else {
                // 加载空白广告
                ad.loadBlank();
            }
        } catch (Throwable e) {
            // 预加载失败时记录警告日志
            DevLog.logW("FullScreenManager: " + " onAdClose, preload failed: placementId: " + pid + ", e: " + ExceptionsKt.stackTraceToString(e));
        }
        SLog.logD("callbackClosed pid = " + pid);

        // 根据广告类型分发关闭事件
        switch (this.type) {
            case 0:
                ListenerDispatcher.notifyInteractiveClose(pid);
                return;
            case 1:
                ListenerDispatcher.notifyOfferWallClose(pid);
                return;
            case 2:
                ListenerDispatcher.notifyGSpaceClose(pid);
                return;
            default:
                return;
        }
    }

/**
 * 当广告展示失败时调用此方法
 * @param pid 广告的唯一标识
 * @param error 广告展示失败的错误信息
 */
    @Override
    public void onAdShowFailed(String pid, DorrezoError error) {
        DevLog.logD("FullScreenManager: " + " onAdShowFailed, placementId: " + pid);
        SLog.logW("callbackOpenFailed error: " + error + ", pid: " + pid);
        // Unlike onAdClose, a show failure does not reload the ad; it only logs and dispatches.
        switch (this.type) {
            case 0:
                ListenerDispatcher.notifyInteractiveOpenFailed(pid, error);
                return;
            case 1:
                ListenerDispatcher.notifyOfferWallOpenFailed(pid, error);
                return;
            case 2:
                ListenerDispatcher.notifyGSpaceOpenFailed(pid, error);
                return;
            default:
                return;
        }
    }

/**
 * 广告展示回调函数
 * @param pid 广告的唯一标识ID，用于关联特定广告的相关通知
 */
    @Override
    public void onAdShowed(String pid) {
        // 记录广告展示成功的调试日志
        DevLog.logD("FullScreenManager: " + " onAdShowed, placementId: " + pid);
        // 根据广告类型触发相应的监听器通知
        SLog.logD("callbackOpened pid = " + pid);
        // Open events, like close and show-failure events, reach the app only for types 0 to 2.
        switch (this.type) {
            case 0:
                ListenerDispatcher.notifyInteractiveOpen(pid);
                return;
            case 1:
                ListenerDispatcher.notifyOfferWallOpen(pid);
                return;
            case 2:
                ListenerDispatcher.notifyGSpaceOpen(pid);
                return;
            default:
                return;
        }
    }
}
