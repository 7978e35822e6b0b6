/*
 * Callbacks for a full ad: success, failure, close and click.
 */
package com.velvozo.ad.Listener;

public interface AdInterstitialListener {
    void onSuccessToFullAd();

    void onFailToFullAd();

    void onCloseFullAd();

    void onClickToFullAd();
}
