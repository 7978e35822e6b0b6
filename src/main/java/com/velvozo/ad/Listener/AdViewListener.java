/*
 * Callbacks an ad view makes when its ad loads, fails, or is clicked.
 */
package com.velvozo.ad.Listener;

public interface AdViewListener {
    void OnAdViewLoadSuccess();

    void OnAdViewLoadFail();

    void OnAdViewClickToAd();
}
