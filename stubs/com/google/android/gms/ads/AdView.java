// Stand-in for the ad SDK's AdView (the ad SDK is not served and an ad service is not rebuilt):
// an empty banner-sized view that loads nothing.
package com.google.android.gms.ads;

import android.content.Context;
import android.view.View;

public class AdView extends View {
    private AdSize mAdSize = AdSize.BANNER;

    public AdView(Context context) {
        super(context);
    }

    public void setAdSize(AdSize adSize) {
        mAdSize = adSize;
    }

    public void setAdUnitId(String adUnitId) {
    }

    /**
     * Loads nothing, so the view stays blank; the SDK's AdView fetches and shows an ad here.
     */
    public void loadAd(AdRequest request) {
    }

    public void pause() {
    }

    public void resume() {
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float density = getResources().getDisplayMetrics().density;
        int width = mAdSize.width < 0 ? MeasureSpec.getSize(widthMeasureSpec) : (int) (mAdSize.width * density);
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), (int) (mAdSize.height * density));
    }
}
