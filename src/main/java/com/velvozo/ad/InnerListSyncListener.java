/*
 * Keeps the ad view's content scrolled in step with the view's position, read with getY, as its
 * container scrolls. Inside one screen height of the top, the content is scrolled to that position
 * plus the screen height. A resulting scroll between half and one-and-a-half screen heights counts
 * as visible.
 */
package com.velvozo.ad;

import android.view.ViewTreeObserver;

class InnerListSyncListener
  implements ViewTreeObserver.OnScrollChangedListener
{

    InnerListSyncListener(AdInnerInterstitalView ad)
    {
        adView = ad;
    }

    // Scrolls the ad content along with the view's Y position and tracks visibility.
    @Override
    public void onScrollChanged()
    {
        adView.getLocationOnScreen(adView.localpoint);
        thisY = (int)adView.getY();
        adView.viewsite = thisY + adView.metrics.heightPixels;
        // Acts only while y lies within ±heightPixels, and tempint skips repeats of the same
        // viewsite. For example, heightPixels 2000 and y 200 give viewsite 2200, inside the
        // 1000–3000 visible window.
        if(-adView.metrics.heightPixels <= thisY && thisY <= adView.metrics.heightPixels && adView.tempint != adView.viewsite)
        {
            adView.tempint = adView.viewsite;
            adView.scrollTo(0, adView.viewsite);
            if(adView.getScrollY() < adView.metrics.heightPixels + adView.metrics.heightPixels / 2 && adView.getScrollY() > adView.metrics.heightPixels / 2)
            {
                // Clearing checkActiveView logs the active view at most once per view; banner type
                // 6 instead starts or pauses ivVideo.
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

    int thisY;
    final AdInnerInterstitalView adView;
}
