// Stand-in for Google Mobile Ads' InitializationStatus: the stand-in SDK has
// no adapters, so it reports none. Shows no ad.
package com.google.android.gms.ads.initialization;

public class InitializationStatus {

    public InitializationStatus() {
    }
}
