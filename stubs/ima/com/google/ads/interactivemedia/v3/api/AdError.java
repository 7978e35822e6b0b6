/*
 * Stand-in for the IMA SDK (Interactive Media Ads), an ad service client that is not rebuilt
 * here: only the members PreRollAdView calls, each doing its work plainly.
 */
package com.google.ads.interactivemedia.v3.api;

public class AdError {

    private final int errorCode;
    private final String message;

    AdError(int errorCode, String message) {
        this.errorCode = errorCode;
        this.message = message;
    }

    /**
     * IMA returns an AdErrorCode enum here.
     */
    public int getErrorCode() {
        return errorCode;
    }

    public String getMessage() {
        return message;
    }
}
