/* Stand-in for the Google Mobile Ads SDK (not served in a version this code links with): it never fills an ad. */
package com.google.android.gms.ads;

import android.content.Context;

import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

public final class MobileAds {
    private MobileAds() {
    }

    /** Nothing is set up; the listener hears at once that initialisation is over. */
    public static void initialize(Context context, OnInitializationCompleteListener listener) {
        listener.onInitializationComplete(new com.google.android.gms.ads.initialization.InitializationStatus() {
        });
    }

    /** Test devices matter only to a server that fills ads: nothing to keep. */
    public static void setRequestConfiguration(RequestConfiguration configuration) {
    }
}
