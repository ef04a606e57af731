// Stand-in for Google Mobile Ads' LoadAdError: an AdError for a failed load. Shows no ad.
package com.google.android.gms.ads;

public class LoadAdError extends AdError {

    public LoadAdError(int code, String message, String domain) {
        super(code, message, domain);
    }
}
