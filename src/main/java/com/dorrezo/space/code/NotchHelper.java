/*
 * Applies a vendor window flag by reflection. It wraps the Activity window's attributes in a
 * LayoutParamsEx class loaded by name, adds the flag through addHwFlags, then re-applies the decor
 * view's layout params so the window is laid out again with the change.
 */
package com.dorrezo.space.code;

import android.app.Activity;
import android.view.Window;
import android.view.WindowManager;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

/**
 * 针对华为手机，设置允许全屏显示模式
 */

public class NotchHelper implements NotchFlagSetter {
    /**
     * 通过反射为窗口添加华为的 hwFlags 0x00010000，并刷新窗口布局
     *
     * @param activity Activity over which to replace the flag.
     */
    @Override
    public void applyNotchFlag(Activity activity) {
        // Any failure, including the class not existing on the device, is swallowed, so on other
        // devices the call does nothing instead of throwing.
        try {
            Window window = activity.getWindow();

            Class layoutParamsExCls = Class.forName("com.huawei.android.view.LayoutParamsEx");
            Constructor con = layoutParamsExCls.getConstructor(WindowManager.LayoutParams.class);
            Object layoutParamsExObj = con.newInstance(window.getAttributes());
            Method method = layoutParamsExCls.getMethod("addHwFlags", int.class);
            method.invoke(layoutParamsExObj, 0x00010000); //FLAG_NOTCH_SUPPORT

            // Runs after the flag is added, so the layout update carries the changed attributes.
            window.getWindowManager().updateViewLayout(window.getDecorView(), window.getDecorView().getLayoutParams());
        } catch (Throwable ignore) {
        }
    }
}
