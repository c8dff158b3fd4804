/*
 * Process-wide holder for banner instances keyed by string, plus one shared banner listener that
 * forwards every banner event to ListenerDispatcher, which relays it to the app-level listener on
 * the UI thread. The map is concurrent, so banners can be added and looked up from different
 * threads.
 */
package com.dorrezo.space.code;

import com.dorrezo.space.DorrezoError;
import com.dorrezo.space.banner.BannerAdListener;

import java.util.concurrent.ConcurrentHashMap;

/**
 * 横幅广告注册表单例对象
 * 
 * 本对象保存横幅广告实例及统一的横幅广告监听
 */
public final class BannerRegistry {

    public static final BannerRegistry INSTANCE = new BannerRegistry();

    public static final ConcurrentHashMap<String, BannerAdImpl> banners = new ConcurrentHashMap<>();

    /**
     * 横幅广告监听
     * 
     * 监听横幅广告的各种事件，并通知相应的处理方法
     */
    public static final BannerAdListener bannerListener = new BannerAdListener() {

        // Each event passes null as the listener argument; none of ListenerDispatcher's banner
        // methods reads that argument.
        @Override
        public void onBannerClick(String pid) {
            ListenerDispatcher.notifyBannerClick(pid, null);
        }

        @Override
        public void onBannerLoadFailed(String pid, DorrezoError error) {
            ListenerDispatcher.notifyBannerLoadFailed(pid, error, null);
        }

        @Override
        public void onBannerReady(String pid) {
            ListenerDispatcher.notifyBannerReady(pid, null);
        }

        @Override
        public void onBannerShowFailed(String pid, DorrezoError error) {
            ListenerDispatcher.notifyBannerShowFailed(pid, error, null);
        }

        @Override
        public void onBannerShowed(String pid) {
            ListenerDispatcher.notifyBannerImpression(pid, null);
        }
    };
}
