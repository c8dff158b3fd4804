package com.dorrezo.space.code;

import com.dorrezo.space.DorrezoError;

/**
 * AdCallback 接口用于处理广告过程中的事件。
 */
public interface AdCallback {

/**
 * 当广告准备好可以展示时被调用
 */
    void onReady();

/**
 * 页面报告用户交互时被调用
 * 
 * @param action 交互类型
 */
    void onAction(String action);

/**
 * 当广告关闭时被调用。
 */
    void onClosed();

/**
 * 当广告失败时调用此方法
 * @param error 具体错误信息
 */
    void onFailed(DorrezoError error);
}
