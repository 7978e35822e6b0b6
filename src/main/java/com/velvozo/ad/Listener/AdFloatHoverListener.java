/*
 * Callbacks a float hover ad makes on success, failure, click and close.
 */
package com.velvozo.ad.Listener;

public interface AdFloatHoverListener {
    void onSuccessToAdFloatHover();

    void onFailToAdFloatHover();

    void onClickToAAdFloatHover();

    void onCloseToAdFloatHover();
}
