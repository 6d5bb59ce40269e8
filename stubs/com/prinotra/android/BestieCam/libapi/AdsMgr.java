/*
 * Stand-in for the ad network (AdMob): no ad network can be had here, so this shows no ads
 * and lets every caller run.
 */
package com.prinotra.android.BestieCam.libapi;

import android.app.Activity;
import android.view.ViewGroup;

public class AdsMgr {
    private static final AdsMgr instance = new AdsMgr();

    public static AdsMgr getInstance() { return instance; }
    public static void init(Activity activity) { }
    public static void initGsAds(String appId, String bannerId, String interstitialId) { }
    public static void showNativeAdContent(Activity activity, String unitId, int layoutId, ViewGroup container) { }
    public static void showNativeAdInstall(Activity activity, String unitId, int layoutId, ViewGroup container) { }
    public static void showAdsInsters(Activity activity) { }
    public static void showAdsBanner(Activity activity, ViewGroup container) { }
    public static void showClickAdsInsters(Activity activity) { }
}
