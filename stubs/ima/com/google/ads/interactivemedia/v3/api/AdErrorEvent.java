/*
 * Stand-in for the IMA SDK (Interactive Media Ads), an ad service client that is not rebuilt
 * here: only the members PreRollAdView calls, each doing its work plainly.
 */
package com.google.ads.interactivemedia.v3.api;

public class AdErrorEvent {

    public interface AdErrorListener {
        void onAdError(AdErrorEvent adErrorEvent);
    }

    private final AdError error;

    AdErrorEvent(AdError error) {
        this.error = error;
    }

    public AdError getError() {
        return error;
    }
}
