/*
 * Stand-in for the IMA SDK (Interactive Media Ads), an ad service client that is not rebuilt
 * here: only the members PreRollAdView calls, each doing its work plainly.
 */
package com.google.ads.interactivemedia.v3.api;

import android.view.ViewGroup;

/** The view the ad's player is added to. */
public class AdDisplayContainer {

    ViewGroup adContainer;

    public void setAdContainer(ViewGroup adContainer) {
        this.adContainer = adContainer;
    }
}
