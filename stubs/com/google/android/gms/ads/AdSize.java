// Stand-in for the ad SDK's AdSize (the ad SDK is not served and an ad service is not rebuilt).
package com.google.android.gms.ads;

/** A banner's size in dp; a width of -1 fills the parent's width. */
public final class AdSize {
    public static final AdSize BANNER = new AdSize(320, 50);
    public static final AdSize LARGE_BANNER = new AdSize(320, 100);
    /**
     * Always 50 dp tall here; the SDK's smart banner height depends on the screen.
     */
    public static final AdSize SMART_BANNER = new AdSize(-1, 50);

    final int width;
    final int height;

    public AdSize(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
