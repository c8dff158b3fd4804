/*
 * Thin adapter over the static Dorrezo API. Init stores the placement id, installs a callback that
 * only logs, then initializes with the app key and sets debug mode. The other methods check
 * readiness or open content for the stored id, so Init must run before them. The callback is set
 * before initSDK so that it is already in place when the init result arrives.
 */
package com.unity3d.kmjsdk;

import android.util.Log;

import com.dorrezo.space.Dorrezo;
import com.dorrezo.space.DorrezoCallback;
import com.dorrezo.space.DorrezoError;

public class SDKOkSpin {

    private static String TAG="unity.sdk.okspin:";
    /**
     * Shared by every method below and null until Init runs.
     */
    private static String GspacePlacementid;

    public static void Init(String appkey,boolean debug,String id)
    {
        GspacePlacementid=id;
        // Every handler only logs. No event reaches Unity or SdkListen, so outcomes are visible
        // only in logcat.
        Dorrezo.setCallback(new DorrezoCallback() {
            @Override
            public void onInitSuccess() {
                Log.d(TAG, "onInitSuccess: ");
            }

            @Override
            public void onInitFailed(DorrezoError dorrezoError) {
                Log.d(TAG, "onInitFailed: ");
            }

            @Override
            public void onBannerReady(String s) {
                Log.d(TAG, "onBannerReady: "+s);
            }

            @Override
            public void onBannerLoadFailed(String s, DorrezoError dorrezoError) {
                Log.d(TAG, "onBannerLoadFailed: "+s +"-"+dorrezoError.getMsg());
            }

            @Override
            public void onBannerShowFailed(String s, DorrezoError dorrezoError) {
                Log.d(TAG, "onBannerShowFailed: "+s +"-"+dorrezoError.getMsg());
            }

            @Override
            public void onBannerClick(String s) {
                Log.d(TAG, "onBannerClick: ");
            }

            @Override
            public void onInterstitialOpen(String s) {
                Log.d(TAG, "onInterstitialOpen: ");
            }

            @Override
            public void onInterstitialOpenFailed(String s, DorrezoError dorrezoError) {
                Log.d(TAG, "onInterstitialOpenFailed: ");
            }

            @Override
            public void onInterstitialClose(String s) {
                Log.d(TAG, "onInterstitialClose: ");
            }

            @Override
            public void onOfferWallOpen(String s) {
                Log.d(TAG, "onOfferWallOpen: ");
            }

            @Override
            public void onOfferWallOpenFailed(String s, DorrezoError dorrezoError) {
                Log.d(TAG, "onOfferWallOpenFailed: ");
            }

            @Override
            public void onOfferWallClose(String s) {
                Log.d(TAG, "onOfferWallClose: ");
            }

            @Override
            public void onGSpaceOpen(String s) {
                Log.d(TAG, "onGSpaceOpen: ");
            }

            @Override
            public void onGSpaceOpenFailed(String id, DorrezoError dorrezoError) {
                Log.d(TAG, "onGSpaceOpenFailed: "+id +"-"+dorrezoError.getMsg());
            }

            @Override
            public void onGSpaceClose(String s) {
                Log.d(TAG, "onGSpaceClose: ");
            }

            @Override
            public void onUserInteraction(String s, String s1) {

            }
        });

        Dorrezo.initSDK(appkey);
        Dorrezo.debug(debug);

        Log.d(TAG, "Init:appkey: "+appkey+"-debug:"+debug+"-id:"+id);
    }

    /**
     * Takes a user id, which is separate from the placement id stored by Init.
     */
    public static void SetConfig(String id){
        Dorrezo.setUserId(id);
    }

    public static boolean GSpaceIsReady(){
        // The readiness check and the open call both use the same id that was passed to Init.
        return Dorrezo.isGSpaceReady(GspacePlacementid);
    }

    public static void OpenGspace(){

        Dorrezo.openGSpace(GspacePlacementid);
    }

    public static boolean InterialsIsReady(){
        // Uses the same stored id as the GSpace calls, so Init's single id serves both kinds of
        // placement.
        return Dorrezo.isInterstitialReady(GspacePlacementid);
    }

    public static void ShowInterial(){
        Dorrezo.showInterstitial(GspacePlacementid);
    }


}
