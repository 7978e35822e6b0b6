/*
 * Stand-in for the IMA SDK (Interactive Media Ads), an ad service client that is not rebuilt
 * here: only the members PreRollAdView calls, each doing its work plainly.
 */
package com.google.ads.interactivemedia.v3.api;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Fetches the VAST document of a request off the main thread. A document whose Ads have a
 * MediaFile gives an AdsManager for them, the first MediaFile of each Ad in order, on the main
 * thread; anything else, or a failed fetch, an AdErrorEvent.
 */
public class AdsLoader {

    public interface AdsLoadedListener {
        void onAdsManagerLoaded(AdsManagerLoadedEvent adsManagerLoadedEvent);
    }

    /** This stand-in's error codes: the VAST answer holds no ad, or could not be fetched. */
    static final int NO_AD = 1;
    static final int FETCH_FAILED = 2;

    private static final Pattern AD = Pattern.compile("<Ad[\\s>].*?</Ad>", Pattern.DOTALL);
    private static final Pattern MEDIA_FILE = Pattern.compile(
            "<MediaFile(?:\\s[^>]*)?>\\s*(?:<!\\[CDATA\\[)?\\s*(.*?)\\s*(?:\\]\\]>)?\\s*</MediaFile>", Pattern.DOTALL);

    private final Context context;
    private final AdDisplayContainer container;
    private final List<AdErrorEvent.AdErrorListener> errorListeners = new ArrayList<>();
    private final List<AdsLoadedListener> loadedListeners = new ArrayList<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    AdsLoader(Context context, AdDisplayContainer container) {
        this.context = context;
        this.container = container;
    }

    public void addAdErrorListener(AdErrorEvent.AdErrorListener listener) {
        errorListeners.add(listener);
    }

    public void addAdsLoadedListener(AdsLoadedListener listener) {
        loadedListeners.add(listener);
    }

    public void requestAds(final AdsRequest request) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                String vast;
                try (InputStream in = new URL(request.adTagUrl).openStream()) {
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    byte[] buffer = new byte[4096];
                    for (int n; (n = in.read(buffer)) != -1; ) {
                        out.write(buffer, 0, n);
                    }
                    vast = out.toString("UTF-8");
                } catch (Exception e) {
                    post(new AdError(FETCH_FAILED, "VAST fetch failed: " + e));
                    return;
                }
                List<String> mediaUrls = new ArrayList<>();
                for (Matcher ad = AD.matcher(vast); ad.find(); ) {
                    Matcher media = MEDIA_FILE.matcher(ad.group());
                    // Only each Ad's first MediaFile is taken, and Wrapper ads are not followed;
                    // IMA follows wrappers and chooses among MediaFiles by type and size.
                    if (media.find() && !media.group(1).isEmpty()) {
                        mediaUrls.add(media.group(1));
                    }
                }
                if (!mediaUrls.isEmpty()) {
                    final AdsManager manager = new AdsManager(context, container, mediaUrls);
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            for (AdsLoadedListener listener : loadedListeners) {
                                listener.onAdsManagerLoaded(new AdsManagerLoadedEvent(manager));
                            }
                        }
                    });
                } else {
                    post(new AdError(NO_AD, "VAST response has no ad"));
                }
            }
        }).start();
    }

    private void post(final AdError error) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (AdErrorEvent.AdErrorListener listener : errorListeners) {
                    listener.onAdError(new AdErrorEvent(error));
                }
            }
        });
    }
}
