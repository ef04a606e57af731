// Stand-in for Google Mobile Ads' MediationExtrasReceiver: a marker interface
// for the adapter classes named in AdRequest.Builder.addNetworkExtrasBundle. Shows no ad.
package com.google.android.gms.ads.mediation;

public interface MediationExtrasReceiver {
}
