// Stand-in for Google Mobile Ads' AdMobAdapter: only its class literal is used,
// as the key of network extras in AdRequest.Builder. Shows no ad.
package com.google.ads.mediation.admob;

import com.google.android.gms.ads.mediation.MediationExtrasReceiver;

public class AdMobAdapter implements MediationExtrasReceiver {
}
