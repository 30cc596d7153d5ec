/*
 * Every check reads the stored launch count afresh, so it follows incrementLaunchCount at once.
 * With counts 0, 1, 2, 3 the native check gives false, false, true, true and the full-screen check
 * false, false, false, true.
 */
package io.belnetia.common.util;

import io.belnetia.app.MainApplication;

/**
 * When ads are shown: none at the first launch of the app, native ads from the second launch on, and full-screen
 * ads from the third.
 */
public class AdDisplayPolicy {
    private static final String KEY_LAUNCH_COUNT = "ad_launch_count";
    private static final int NATIVE_AD_LAUNCHES = 2;
    private static final int INTERSTITIAL_AD_LAUNCHES = 3;

    public static void incrementLaunchCount() {
        PreferenceStore.putInt(MainApplication.getAppContext(), KEY_LAUNCH_COUNT, getLaunchCount() + 1);
    }

    private static int getLaunchCount() {
        return PreferenceStore.getIntOrDefault(MainApplication.getAppContext(), KEY_LAUNCH_COUNT, 0);
    }

    public static boolean isAdEnabled() {
        return getLaunchCount() >= NATIVE_AD_LAUNCHES;
    }

    public static boolean shouldShowAds() {
        // The same rule as isAdEnabled under a second name.
        return isAdEnabled();
    }

    public static boolean shouldShowInterstitial() {
        return getLaunchCount() >= INTERSTITIAL_AD_LAUNCHES;
    }

    public static boolean shouldShowClickAd() {
        // The same rule as shouldShowInterstitial under a second name.
        return shouldShowInterstitial();
    }
}
