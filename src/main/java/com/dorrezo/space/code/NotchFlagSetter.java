/*
 * Contract for applying a notch-related window flag to an Activity; NotchHelper is one
 * implementation.
 */
package com.dorrezo.space.code;

import android.app.Activity;

/**
 * 针对华为等手机，设置允许全屏显示模式
 */
public interface NotchFlagSetter {

    void applyNotchFlag(Activity activity);

}
