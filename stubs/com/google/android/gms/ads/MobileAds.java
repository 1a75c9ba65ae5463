// Stand-in for the ad SDK's MobileAds (the ad SDK is not served and an ad service is not rebuilt):
// there is no ad service to start or mute.
package com.google.android.gms.ads;

import android.content.Context;

public final class MobileAds {
    /**
     * Does nothing; the SDK starts its ad service here.
     */
    public static void initialize(Context context, String appId) {
    }

    public static void setAppMuted(boolean muted) {
    }
}
