/*
 * Stand-in for the IMA SDK (Interactive Media Ads), an ad service client that is not rebuilt
 * here: only the members PreRollAdView calls, each doing its work plainly.
 */
package com.google.ads.interactivemedia.v3.api;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.widget.VideoView;

import java.util.ArrayList;
import java.util.List;

/**
 * Plays the ads' MediaFiles one after another in a VideoView added to the ad container, and
 * reports their course as AdEvents.
 */
public class AdsManager {

    private final Context context;
    private final AdDisplayContainer container;
    private final List<String> mediaUrls;
    private final List<AdEvent.AdEventListener> eventListeners = new ArrayList<>();
    private VideoView player;
    private int playing;

    AdsManager(Context context, AdDisplayContainer container, List<String> mediaUrls) {
        this.context = context;
        this.container = container;
        this.mediaUrls = mediaUrls;
    }

    public void addAdEventListener(AdEvent.AdEventListener listener) {
        eventListeners.add(listener);
    }

    /** Playback here raises no ad errors, so the listener is not kept. */
    public void addAdErrorListener(AdErrorEvent.AdErrorListener listener) {
    }

    public void init() {
        fire(AdEvent.AdEventType.LOADED);
    }

    public void start() {
        player = new VideoView(context);
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                if (++playing < mediaUrls.size()) {
                    play();
                } else {
                    fire(AdEvent.AdEventType.CONTENT_RESUME_REQUESTED);
                    fire(AdEvent.AdEventType.ALL_ADS_COMPLETED);
                }
            }
        });
        container.adContainer.addView(player);
        fire(AdEvent.AdEventType.CONTENT_PAUSE_REQUESTED);
        play();
    }

    private void play() {
        player.setVideoURI(Uri.parse(mediaUrls.get(playing)));
        player.start();
        // No Impression or tracking URL of the VAST is requested, and AD_PROGRESS never fires; IMA
        // does both during playback.
        fire(AdEvent.AdEventType.STARTED);
    }

    public void pause() {
        if (player != null) {
            player.pause();
            fire(AdEvent.AdEventType.PAUSED);
        }
    }

    public void resume() {
        if (player != null) {
            player.start();
            fire(AdEvent.AdEventType.RESUMED);
        }
    }

    public void destroy() {
        if (player != null) {
            player.stopPlayback();
            container.adContainer.removeView(player);
            player = null;
        }
    }

    private void fire(AdEvent.AdEventType type) {
        for (AdEvent.AdEventListener listener : new ArrayList<>(eventListeners)) {
            listener.onAdEvent(new AdEvent(type));
        }
    }
}
