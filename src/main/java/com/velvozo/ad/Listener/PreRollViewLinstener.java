/*
 * Callbacks a pre-roll view makes when its ad fails or its video starts.
 */
package com.velvozo.ad.Listener;

public interface PreRollViewLinstener {
    void onFailedToPreRollAd();

    void onStartPlayVideo();
}
