/*
 * Callbacks an inner interstitial view makes on success, failure and click.
 */
package com.velvozo.ad.Listener;

public interface AdInnerInterstitalViewListener {
    void onSuccessToInnerFullAd();

    void onFailToInnerFullAd();

    void onClickToInnerFullAd();
}
