/*
 * Carries results back to Unity with a code and a message, delivered through
 * AndroidSDK.SetCallbackInfo.
 */
package com.unity3d.kmjsdk;

public interface SdkListen {

    // code 1-Google 登录结果
    // code 10-测试回调
    public void Call(int code,String msg);
}
