// Stand-in for Google Mobile Ads' AdRequest: shows no ad; it only keeps the
// network extras handed to its Builder.
package com.google.android.gms.ads;

import android.os.Bundle;

import com.google.android.gms.ads.mediation.MediationExtrasReceiver;

import java.util.HashMap;
import java.util.Map;

/**
 * Holds only network extras; Google Mobile Ads' AdRequest also carries keywords and a content URL.
 */
public class AdRequest {

    private final Map<Class<? extends MediationExtrasReceiver>, Bundle> networkExtras;

    AdRequest(Builder builder) {
        networkExtras = new HashMap<Class<? extends MediationExtrasReceiver>, Bundle>(builder.networkExtras);
    }

    public Bundle getNetworkExtrasBundle(Class<? extends MediationExtrasReceiver> adapterClass) {
        return networkExtras.get(adapterClass);
    }

    public static class Builder {

        private final Map<Class<? extends MediationExtrasReceiver>, Bundle> networkExtras =
                new HashMap<Class<? extends MediationExtrasReceiver>, Bundle>();

        public Builder() {
        }

        public Builder addNetworkExtrasBundle(Class<? extends MediationExtrasReceiver> adapterClass, Bundle networkExtras) {
            this.networkExtras.put(adapterClass, networkExtras);
            return this;
        }

        public AdRequest build() {
            return new AdRequest(this);
        }
    }
}
