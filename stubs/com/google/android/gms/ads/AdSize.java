/* Stand-in for the Google Mobile Ads SDK (not served in a version this code links with): it never fills an ad. */
package com.google.android.gms.ads;

import android.content.Context;
import android.content.res.Configuration;

public final class AdSize {
    private final int width;
    private final int height;

    private AdSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    /** A banner as wide as asked, 50 dp high in portrait and 32 dp in landscape. */
    public static AdSize getCurrentOrientationAnchoredAdaptiveBannerAdSize(Context context, int width) {
        boolean landscape = context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        return new AdSize(width, landscape ? 32 : 50);
    }
}
