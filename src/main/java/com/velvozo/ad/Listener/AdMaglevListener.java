/*
 * Callbacks a maglev ad makes on success, failure, click and close.
 */
package com.velvozo.ad.Listener;

public interface AdMaglevListener {
    void onSuccessToAdMaglev();

    void onFailToAdMaglev();

    void onClickToAdMaglev();

    void onCloseToAdMaglev();
}
