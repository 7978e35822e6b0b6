/*
 * Keeps the ad view's content scrolled in step with the view's position, like the list variant.
 * The position here is localpoint[1], the on-screen Y that getLocationOnScreen fills in. That
 * follows movement in any scrolling ancestor, while getY gives only the offset from the parent.
 */
package com.velvozo.ad;

import android.view.ViewTreeObserver;

class InnerScrollSyncListener
  implements ViewTreeObserver.OnScrollChangedListener
{

    InnerScrollSyncListener(AdInnerInterstitalView ad)
    {
        adView = ad;
    }

    // Scrolls the ad content along with the view's on-screen position and tracks visibility.
    @Override
    public void onScrollChanged()
    {
        adView.getLocationOnScreen(adView.localpoint);
        adView.viewsite = adView.localpoint[1] + adView.metrics.heightPixels;
        // Acts only while the on-screen Y lies within ±heightPixels and viewsite differs from the
        // last value stored in tempint. For example, screen Y -500 with heightPixels 2000 gives
        // viewsite 1500, inside the 1000–3000 visible window.
        if(-adView.metrics.heightPixels <= adView.localpoint[1] && adView.localpoint[1] <= adView.metrics.heightPixels && adView.tempint != adView.viewsite)
        {
            adView.tempint = adView.viewsite;
            adView.scrollTo(0, adView.viewsite);
            if(adView.getScrollY() < adView.metrics.heightPixels + adView.metrics.heightPixels / 2 && adView.getScrollY() > adView.metrics.heightPixels / 2)
            {
                // checkActiveView is cleared after logging, so the active view is logged once.
                if(adView.checkActiveView && 6 != adView.rdo.item.bannerType)
                {
                    adView.setActiveViewLog();
                    adView.checkActiveView = false;
                }
                if(6 == adView.rdo.item.bannerType)
                {
                    adView.ivVideo.start();
                }
            } else
            if(6 == adView.rdo.item.bannerType)
            {
                adView.ivVideo.pause();
            }
        }
    }

    final AdInnerInterstitalView adView;
}
