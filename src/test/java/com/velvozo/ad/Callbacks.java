/*
 * Serves as the listener for every ad type at once. Each callback appends its own method name to
 * calls, and tests query or wait on those names through has and await. Repeats are kept, so
 * counting a name tells how often that callback came.
 */
package com.velvozo.ad;

import com.velvozo.ad.Listener.AdFloatHoverListener;
import com.velvozo.ad.Listener.AdInnerInterstitalViewListener;
import com.velvozo.ad.Listener.AdInterstitialListener;
import com.velvozo.ad.Listener.AdMaglevListener;
import com.velvozo.ad.Listener.AdNativeListener;
import com.velvozo.ad.Listener.AdViewListener;
import com.velvozo.ad.Listener.PreRollViewLinstener;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Records, by name, each callback that the SDK makes to a host app. */
class Callbacks implements AdViewListener, AdInterstitialListener, AdInnerInterstitalViewListener,
        AdFloatHoverListener, AdMaglevListener, AdNativeListener, PreRollViewLinstener {

    /**
     * Copy-on-write, so callbacks added from SDK threads can't disturb a test thread that is
     * searching or streaming the list at the same moment.
     */
    final List<String> calls = new CopyOnWriteArrayList<>();

    /**
     * Matches the exact method name; any earlier call counts, however old.
     */
    boolean has(String name) {
        return calls.contains(name);
    }

    /** Waits until the callback has come. */
    void await(String name) {
        // Returns at once if the name was already recorded, even by an earlier load.
        Waits.until(() -> has(name));
    }

    /**
     * Each method stores its own name, so has and await take method names with their case, such as
     * OnAdViewLoadSuccess but onSuccessToFullAd.
     */
    @Override public void OnAdViewLoadSuccess() { calls.add("OnAdViewLoadSuccess"); }
    @Override public void OnAdViewLoadFail() { calls.add("OnAdViewLoadFail"); }
    @Override public void OnAdViewClickToAd() { calls.add("OnAdViewClickToAd"); }
    @Override public void onSuccessToFullAd() { calls.add("onSuccessToFullAd"); }
    @Override public void onFailToFullAd() { calls.add("onFailToFullAd"); }
    @Override public void onCloseFullAd() { calls.add("onCloseFullAd"); }
    @Override public void onClickToFullAd() { calls.add("onClickToFullAd"); }
    @Override public void onSuccessToInnerFullAd() { calls.add("onSuccessToInnerFullAd"); }
    @Override public void onFailToInnerFullAd() { calls.add("onFailToInnerFullAd"); }
    @Override public void onClickToInnerFullAd() { calls.add("onClickToInnerFullAd"); }
    @Override public void onSuccessToAdFloatHover() { calls.add("onSuccessToAdFloatHover"); }
    @Override public void onFailToAdFloatHover() { calls.add("onFailToAdFloatHover"); }
    @Override public void onClickToAAdFloatHover() { calls.add("onClickToAAdFloatHover"); }
    @Override public void onCloseToAdFloatHover() { calls.add("onCloseToAdFloatHover"); }
    @Override public void onSuccessToAdMaglev() { calls.add("onSuccessToAdMaglev"); }
    @Override public void onFailToAdMaglev() { calls.add("onFailToAdMaglev"); }
    @Override public void onClickToAdMaglev() { calls.add("onClickToAdMaglev"); }
    @Override public void onCloseToAdMaglev() { calls.add("onCloseToAdMaglev"); }
    /**
     * The native ad itself is dropped; only the fact that the callback came is kept.
     */
    @Override public void onNativeAdResult(CFNativeAd nativeAd) { calls.add("onNativeAdResult"); }
    @Override public void onNativeAdOnFailed() { calls.add("onNativeAdOnFailed"); }
    @Override public void onNativeAdClick() { calls.add("onNativeAdClick"); }
    @Override public void onFailedToPreRollAd() { calls.add("onFailedToPreRollAd"); }
    @Override public void onStartPlayVideo() { calls.add("onStartPlayVideo"); }
}
