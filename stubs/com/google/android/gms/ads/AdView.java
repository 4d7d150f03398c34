/* Stand-in for the Google Mobile Ads SDK (not served in a version this code links with): it never fills an ad. */
package com.google.android.gms.ads;

import android.content.Context;
import android.widget.FrameLayout;

/** A banner slot that stays empty: a request is taken and never filled. */
public final class AdView extends FrameLayout {
    private String adUnitId;
    private AdSize adSize;

    public AdView(Context context) {
        super(context);
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public AdSize getAdSize() {
        return adSize;
    }

    public void setAdSize(AdSize adSize) {
        this.adSize = adSize;
    }

    public void loadAd(AdRequest request) {
    }

    public void pause() {
    }

    public void resume() {
    }

    public void destroy() {
    }
}
