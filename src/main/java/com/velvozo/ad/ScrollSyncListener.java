/*
 * Scrolls the ad WebView to the owner's ScrollView vertical offset on each scroll change of the
 * observed tree. owner.userScrollview must be non-null whenever this fires.
 */
package com.velvozo.ad;

import android.view.ViewTreeObserver;
import android.webkit.WebView;

@SuppressWarnings({"unchecked","unused"})
class ScrollSyncListener implements ViewTreeObserver.OnScrollChangedListener {
    final AdFloatHover owner;
    final WebView adView;

    ScrollSyncListener(final AdFloatHover owner, final WebView adView) {
        this.owner = owner;
        this.adView = adView;
    }

    @Override
    public void onScrollChanged() {
        adView.scrollTo(0, owner.userScrollview.getScrollY());
    }
}
