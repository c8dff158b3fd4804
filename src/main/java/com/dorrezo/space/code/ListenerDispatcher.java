/*
 * Central relay from internal ad events to the single app-level DorrezoListener held in the static
 * field. Each notify method logs the event, and the interactive, offer wall and GSpace open, close
 * and failure methods also report it to EventManager. If a listener is set, the method then posts
 * the matching callback through ThreadUtils.INSTANCE.runOnUiThread; with no listener it only logs
 * a warning. Banner events map onto the listener's icon callbacks. The static field is read again
 * inside each posted lambda, after the null check, so the listener should stay set while callbacks
 * are pending.
 */
package com.dorrezo.space.code;

import com.dorrezo.space.DorrezoError;
import com.dorrezo.space.DorrezoListener;
import com.dorrezo.space.banner.BannerAdListener;
import com.dorrezo.space.core.EventManager;
import com.dorrezo.space.log.SLog;
import com.dorrezo.space.utils.ThreadUtils;

public class ListenerDispatcher {
    /**
     * The one app-facing receiver for every notification here. While it is null, events are still
     * logged and, where applicable, reported to EventManager, but nothing is delivered.
     */
    public static DorrezoListener listener;

    /**
     * Uses the same type codes as FullScreenCallback and RewardManager: 0 interactive, 1 offer
     * wall, 2 GSpace. Any other value is ignored without logging.
     */
    public static void notifyOpenFailed(String pid, int type, DorrezoError error) {
        if (type == 0) {
            notifyInteractiveOpenFailed(pid, error);
        } else if (type == 1) {
            notifyOfferWallOpenFailed(pid, error);
        } else if (type == 2) {
            notifyGSpaceOpenFailed(pid, error);
        }
    }
    
/**
 * 通知应用程序横幅广告加载失败
 * 
 * @param pid 横幅广告的占位符ID
 * @param error 加载过程中发生的错误信息
 * @param bannerListener 横幅广告监听器（此处未使用）
 */
public static void notifyBannerLoadFailed(String pid, DorrezoError error, BannerAdListener bannerListener) {
    // 日志记录横幅加载失败事件
    SLog.logW("loadBanner onBannerLoadFailed error: " + error + ", pid: " + pid);

    // A banner load failure is delivered as onIconLoadFailed; no banner event is reported to
    // EventManager.
    if (listener != null) {
        // 在UI线程上调用主监听器的载入失败方法
        ThreadUtils.INSTANCE.runOnUiThread(() -> listener.onIconLoadFailed(pid, error));
    } else {
        // 如果主监听器为null，记录日志
        SLog.logW("onBannerLoadFailed AdListener is null.");
    }
}

/**
 * 处理横幅广告被点击的情况
 * 
 * @param pid 横幅广告的全局ID
 * @param bannerAdListener 横幅广告监听器（此处未使用）
 */
public static void notifyBannerClick(String pid, BannerAdListener bannerAdListener) {
    // 记录横幅广告点击事件
    SLog.logD("onBannerClick, pid: " + pid);

    // Clicks arrive here from BannerRegistry's shared listener and are delivered as onIconClick.
    if (listener != null) {
        // 在UI线程上执行横幅广告点击回调
        ThreadUtils.INSTANCE.runOnUiThread(() -> listener.onIconClick(pid));
    } else {
        // 如果GamifyListener为空，记录日志
        SLog.logW("onBannerClick AdListener is null.");
    }
}

/**
 * 通知横幅广告已经显示
 * 
 * 此方法只记录日志，不回调任何监听器
 * 
 * @param pid 横幅广告的标识符，用于区分不同的横幅广告
 * @param bannerAdListener 横幅广告监听器（此处未使用）
 */
public static void notifyBannerImpression(String pid, BannerAdListener bannerAdListener) {
    // 记录横幅广告显示事件
    SLog.logD("onBannerImpression, pid: " + pid);

    // 记录日志，说明BannerListener为空的情况
    SLog.logW("onBannerShowed BannerAdListener is null.");
}

/**
 * 当Offerwall无法打开时，通知所有相关监听器
 * 
 * @param pid 游戏广告的唯一标识符，用于识别特定的游戏广告
 * @param error 描述Offerwall无法打开的错误对象，包含错误详情
 */
public static void notifyOfferWallOpenFailed(String pid, DorrezoError error) {
    // The error is logged and reported to EventManager with its name before the listener check, so
    // it is recorded even when no listener is set.
    SLog.logW("onOfferWallOpenFailed error: " + error + ", pid: " + pid);
    EventManager.reportErrorEvent(pid, "onOfferWallOpenFailed", error);
    if (listener != null) {
        ThreadUtils.INSTANCE.runOnUiThread(() -> listener.onOfferWallOpenFailed(pid, error));
    } else {
        SLog.logW("onOfferWallOpenFailed AdListener is null.");
    }
}

/**
 * 当Offerwall关闭时的通知处理
 * @param pid 游戏广告的唯一标识符
 */
public static void notifyOfferWallClose(String pid) {
    // 记录调试日志，标识Offerwall已关闭
    SLog.logD("onOfferWallClose, pid: " + pid);
    // 报告事件到事件管理器
    EventManager.reportEvent(pid, "onOfferWallClose");

    // 检查GamifyListener是否为非空
    if (listener != null) {
        // 在UI线程上执行Offerwall关闭的回调方法
        ThreadUtils.INSTANCE.runOnUiThread(() -> listener.onOfferWallClose(pid));
    } else {
        // 如果AdListener为空，记录警告日志
        SLog.logW("onOfferWallClose AdListener is null.");
    }
}

/**
 * 当全局空间广告关闭时的回调方法
 * @param pid 全局广告的唯一标识符
 */
public static void notifyGSpaceClose(String pid) {
    // 记录全局空间广告关闭事件的日志
    SLog.logD("onGSpaceClose, pid: " + pid);
    // 报告事件到事件管理器
    EventManager.reportEvent(pid, "onGSpaceClose");

    // 若GamifyListener不存在，则记录警告日志
    if (listener != null) {
        // 在UI线程上执行GamifyListener的回调方法
        ThreadUtils.INSTANCE.runOnUiThread(() -> listener.onGSpaceClose(pid));
    } else {
        SLog.logW("onGSpaceClose AdListener is null.");
    }
}

/**
 * 通知交互广告关闭事件
 * @param pid 广告的唯一标识符
 */
public static void notifyInteractiveClose(String pid) {
    // 记录广告关闭事件
    SLog.logD("onInteractiveClose, pid: " + pid);
    // 事件上报
    EventManager.reportEvent(pid, "onInteractiveClose");
    if (listener != null) {
        // 在UI线程上执行广告关闭的回调
        ThreadUtils.INSTANCE.runOnUiThread(() -> listener.onInteractiveClose(pid));
    } else {
        // 如果广告监听器为空，记录警告日志
        SLog.logW("onInteractiveClose AdListener is null.");
    }
}

/**
 * 通知APP Ads SDK已成功初始化
 * <p>
 * 此方法通过日志记录成功初始化的事件，并且如果定义了监听器，
 * 则在UI线程中调用监听器的onInitSuccess方法
 */
public static void notifyInitSuccess() {
    // 记录初始化成功的日志
    SLog.logD("ListenerUtil onInitSuccess");

    // 检查监听器是否为非空
    if (listener != null) {
        // 在UI线程中执行监听器的回调方法
        ThreadUtils.INSTANCE.runOnUiThread(() -> listener.onInitSuccess());
        // Returns early instead of using else, so the warning below runs only when there is no
        // listener.
        return;
    }
    // 如果监听器为空，记录警告日志
    SLog.logW("onInitSuccess AdListener is null.");
}

/**
 * 初始化失败时的通知处理
 *
 * @param error 初始化失败的错误信息
 */
public static void notifyInitFailed(DorrezoError error) {
    // 记录初始化失败的日志信息
    SLog.logW("onInitFailed error: " + error);
    // 检查是否设置了外部监听器，若有则在UI线程中调用监听器的初始化失败方法
    // 若listener未设置，记录一条警告日志
    if (listener != null) {
        // Delivered on the UI thread like the other callbacks, so the app sees the failure
        // asynchronously after this method returns.
        ThreadUtils.INSTANCE.runOnUiThread(() -> listener.onInitFailed(error));
        return;
    }
    SLog.logW("onInitFailed AdListener is null.");
}

/**
 * 处理横幅广告显示失败的事件
 * 
 * @param pid 横幅广告的全局唯一标识符
 * @param error 显示横幅广告失败的错误信息
 * @param bannerAdListener 横幅广告监听器（此处未使用）
 */
public static void notifyBannerShowFailed(String pid, DorrezoError error, BannerAdListener bannerAdListener) {
    // A banner show failure is delivered as onIconShowFailed and, like the other banner events, is
    // not reported to EventManager.
    SLog.logW("onBannerShowFailed error: " + error + ", pid: " + pid);
    if (listener != null) {
        ThreadUtils.INSTANCE.runOnUiThread(() -> listener.onIconShowFailed(pid, error));
    } else {
        // 如果广告监听器为空，则记录一条警告日志
        SLog.logW("onBannerShowFailed AdListener is null.");
    }
}

/**
 * 通知横幅广告已准备好显示
 * 
 * @param pid 横幅广告的全局ID
 */
public static void notifyBannerReady(String pid, BannerAdListener bannerAdListener) {
    // 记录横幅广告加载成功事件
    SLog.logD("loadBanner onLoadSuccess, pid: " + pid);
    if (listener != null) {
        // Banner readiness is delivered as onIconReady.
        ThreadUtils.INSTANCE.runOnUiThread(() -> listener.onIconReady(pid));
    } else {
        SLog.logW("onBannerReady AdListener is null.");
    }
}

/**
 * 将用户的交互事件转发给监听器。
 *
 * @param pid 广告位ID。
 * @param type 交互类型，表示具体的交互动作。
 */
public static void notifyUserInteraction(String pid, String type) {
    // 记录用户交互的日志信息，包括交互类型和广告位ID
    SLog.logD("onUserInteraction type: " + type + ", pid = " + pid);
    // 如果AdListener不为null，则在UI线程中执行用户交互的回调
    if (listener != null) {
        // Interactions carry the page's action string unchanged, and no EventManager report is
        // made for them.
        ThreadUtils.INSTANCE.runOnUiThread(() -> listener.onUserInteraction(pid, type));
    } else {
        // 如果AdListener为null，则记录日志提示没有处理回调
        SLog.logW("UserInteraction return: AdListener is null.");
    }
}

/**
 * 处理插屏广告打开失败的事件。
 *
 * @param pid   插屏广告的ID。
 * @param error 打开失败的错误信息。
 */
public static void notifyInteractiveOpenFailed(String pid, DorrezoError error) {
    SLog.logW("onInteractiveOpenFailed error: " + error + ", pid: " + pid);
    // As with the other open failures, EventManager gets the error even when no app listener is
    // set.
    EventManager.reportErrorEvent(pid, "onInteractiveOpenFailed", error);
    // 如果AdListener已设置，通过UI线程回调错误信息
    if (listener != null) {
        ThreadUtils.INSTANCE.runOnUiThread(() -> listener.onInteractiveOpenFailed(pid, error));
    } else {
        // 否则，仅记录警告信息
        SLog.logW("onInteractiveOpenFailed AdListener is null.");
    }
}

/**
 * 通知游戏广告开放事件
 * @param pid 游戏广告的唯一标识符
 */
public static void notifyGSpaceOpen(String pid) {
    // 打印日志，标识游戏广告开放事件
    SLog.logD("onGSpaceOpen, pid: " + pid);
    // 事件上报
    EventManager.reportEvent(pid, "onGSpaceOpen");
    // The open event is reported to EventManager before the listener is checked.
    if (listener != null) {
        // 在UI线程上执行游戏广告开放事件的回调
        ThreadUtils.INSTANCE.runOnUiThread(() -> listener.onGSpaceOpen(pid));
    } else {
        // 如果游戏广告监听器未设置，打印警告日志
        SLog.logW("onGSpaceOpen AdListener is null.");
    }
}

/**
 * 广告开放通知方法
 * 
 * @param pid 广告唯一标识符
 * 
 * 此方法用于通知广告开放事件，它会在日志中记录开放事件，并尝试通知AdListener（如果存在）
 * 如果AdListener不存在，则记录警告日志
 */
public static void notifyInteractiveOpen(String pid) {
    // 记录广告开放事件
    SLog.logD("onInteractiveOpen, pid: " + pid);
    // 事件上报
    EventManager.reportEvent(pid, "onInteractiveOpen");
    // The interactive open callback is posted only when a listener is set; otherwise the event is
    // only logged and reported.
    if (listener != null) {
        // 通过UI线程回调AdListener的onInteractiveOpen方法，通知广告开放
        ThreadUtils.INSTANCE.runOnUiThread(() -> listener.onInteractiveOpen(pid));
    } else {
        // 如果没有设置AdListener，记录警告日志
        SLog.logW("onInteractiveOpen AdListener is null.");
    }
}

/**
 * 通知广告墙已打开
 * 
 * @param pid 广告墙的唯一标识符
 */
public static void notifyOfferWallOpen(String pid) {
    // 日志记录广告墙打开事件
    SLog.logD("onOfferWallOpen, pid: " + pid);
    // 事件上报
    EventManager.reportEvent(pid, "onOfferWallOpen");
    // The offer wall open callback follows the same log, report and post order as the other open
    // events.
    if (listener != null) {
        // 在UI线程上调用回调方法，通知广告墙打开事件
        ThreadUtils.INSTANCE.runOnUiThread(() -> listener.onOfferWallOpen(pid));
    } else {
        SLog.logW("onOfferWallOpen AdListener is null.");
    }
}

/**
 * 当GSpace广告打开失败时调用此方法。
 *
 * @param pid 广告的唯一标识符。
 * @param error 包含广告打开失败详细信息的错误对象。
 */
public static void notifyGSpaceOpenFailed(String pid, DorrezoError error) {
    // 记录GSpace广告打开失败的日志信息
    SLog.logW("onGSpaceOpenFailed error: " + error + ", pid: " + pid);
    // The GSpace failure is reported under the event name onGSpaceFailed, which differs from the
    // callback name onGSpaceOpenFailed.
    EventManager.reportErrorEvent(pid, "onGSpaceFailed", error);
    // 检查Listener是否为空，如果不为空则回调onGSpaceOpenFailed方法
    if (listener != null) {
        ThreadUtils.INSTANCE.runOnUiThread(() -> listener.onGSpaceOpenFailed(pid, error));
    } else {
        SLog.logW("onGSpaceOpenFailed AdListener is null.");
    }
}
}
