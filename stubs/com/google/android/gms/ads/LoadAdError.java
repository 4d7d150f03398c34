/* Stand-in for the Google Mobile Ads SDK (not served in a version this code links with): it never fills an ad. */
package com.google.android.gms.ads;

public final class LoadAdError extends AdError {
    public LoadAdError(int code, String message, String domain) {
        super(code, message, domain);
    }
}
