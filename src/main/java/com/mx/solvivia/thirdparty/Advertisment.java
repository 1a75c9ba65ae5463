/*
 * Wraps a single Google Mobile Ads banner: the constructor initializes the SDK, mutes ad audio,
 * configures an AdView and requests an ad at once. Callers place the view from getAdView and pass
 * pause and resume through to it.
 */
package com.mx.solvivia.thirdparty;

import android.content.Context;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.mx.solvivia.mediaplayer.R;

public class Advertisment {
    private AdView mAdView;
    public Advertisment(Context context, AdSize adSize, String adUnit){
        MobileAds.initialize(context, context.getString(R.string.app_unit_id));

        //disable sound
        MobileAds.setAppMuted(true);

        //init ads
        mAdView = new AdView(context);
        mAdView.setAdSize(adSize);
        mAdView.setAdUnitId(adUnit);


        AdRequest.Builder builder = new AdRequest.Builder();
        // Registers the resource-held device id so that this device is served test ads.
        builder.addTestDevice(context.getString(R.string.test_device_id));

        //load the ad
        mAdView.loadAd(builder.build());
    }
    public AdView getAdView(){
        return mAdView;
    }
    /**
     * Pausing and resuming act on the AdView that the constructor made.
     */
    public void pauseAd(){
        mAdView.pause();
    }
    public void resumeAd(){
        mAdView.resume();
    }
}
