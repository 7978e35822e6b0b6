/*
 * Receives a loaded CFNativeAd, or word of a failed load or a click.
 */
package com.velvozo.ad.Listener;

import com.velvozo.ad.CFNativeAd;

public interface AdNativeListener {
    void onNativeAdResult(CFNativeAd nativeAd);

    void onNativeAdOnFailed();

    void onNativeAdClick();
}
