/*
 * Shares text for Unity. setActivity keeps the activity AndroidSDK.SetUnityActivity hands over;
 * SimpleShare opens the system share sheet for a plain-text message from that activity, so
 * setActivity must run first.
 */
package com.unity3d.kmjsdk;

import android.app.Activity;
import android.content.Intent;

public class SharePlugin {
    private static Activity mActivity;

    public static void setActivity(Activity activity) {
        mActivity = activity;
    }

    public static void SimpleShare(String text) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, text);
        mActivity.startActivity(Intent.createChooser(intent, null));
    }
}
