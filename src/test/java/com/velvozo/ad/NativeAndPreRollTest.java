/*
 * Robolectric tests for CFNativeAd, which gives the host app its title, content, advertiser,
 * button text and cover image, and for PreRollAdView, which plays VAST video ads before the host's
 * content. The native tests wait for the result, check the impression trackers, then register host
 * views so that a click opens the landing page; they also load PNG and GIF images into ImageViews.
 * The pre-roll tests start playback through preRoll() and check muting, a mute button whose colour
 * follows the system volume, pause and resume, pods of several ads, closing, and an empty VAST
 * answer.
 */
package com.velvozo.ad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.os.Looper;
import android.provider.Settings;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.appcompat.app.AppCompatActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowVideoView;

import java.util.Arrays;
import java.util.List;

public class NativeAndPreRollTest extends HostApp {

    /**
     * setAdID starts the load, so the listener is set before it; each caller awaits its own
     * callback.
     */
    private CFNativeAd nativeAd(String zone) {
        CFNativeAd ad = new CFNativeAd(activity);
        ad.setOnNativeListener(callbacks);
        ad.setAdID(zone);
        return ad;
    }

    @Test
    public void nativeAdHandsOverItsPartsAndOpensItsPageOnAClick() {
        CFNativeAd ad = nativeAd("109");
        callbacks.await("onNativeAdResult");

        assertEquals("Native title", ad.getAdTitle());
        assertEquals("Native content", ad.getAdContent());
        assertEquals("Advertiser Co", ad.getAdvertiser());
        assertEquals("Install", ad.getAdButtonText());
        assertEquals(server.base() + "/assets/banner.png", ad.getAdCoverImage());
        // These trackers fire as soon as the ad loads, before any view is registered. The DMP
        // trackers carry the same id list as the later view tracker.
        sent("t.adnetwork.example/i?p=109");
        sent("/dmpreceiver/viewreceiver?DMP_SR=clickforce&DMP_TYPE=APP&info=109,1109,2109,req109");
        sent("/dmp/sdk?track_type=imp&DMP_TYPE=APP&p=109,1109,2109,req109");
        sent(".t.ssp.hinet.net/pixel?bd=0&t=cfapp");
        sent("imp.thirdparty.example/i?c=1");

        LinearLayout container = new LinearLayout(activity);
        TextView title = new TextView(activity);
        Button install = new Button(activity);
        container.addView(title);
        container.addView(install);
        activity.setContentView(container);
        // Only the listed views take clicks. The view tracker comes one second after registration,
        // once the container is on screen.
        ad.registerViewForInteraction(container, Arrays.asList(title, install));
        shadowOf(Looper.getMainLooper()).idle();
        later(1);
        sent("ad.adserver.example/adserver/av?p=109:1109:2109:req109&type=1");

        install.performClick();
        assertEquals("https://advertiser.example/landing?z=109", clickOpened(activity));
        assertTrue(callbacks.has("onNativeAdClick"));
    }

    @Test
    public void nativeAdMissingAPartFails() {
        nativeAd("619");

        callbacks.await("onNativeAdOnFailed");
        sent("t.adserver.example/e?p=619:1619:2619:req619&errorType=2&z=619");
        assertFalse(callbacks.has("onNativeAdResult"));
    }

    @Test
    public void nativeImagesShowPngDirectlyAndGifThroughIon() {
        CFNativeAd ad = new CFNativeAd(activity);
        ImageView png = new ImageView(activity);
        ad.downloadAndDisplayImage(server.base() + "/assets/banner.png", png);
        // The PNG is decoded off the calling thread into a BitmapDrawable, so the test polls for
        // it.
        Waits.until(() -> png.getDrawable() instanceof BitmapDrawable);

        ImageView gif = new ImageView(activity);
        // The GIF view gets a 64x64 size and is drawn once. A drawable must be set at once, but it
        // gains a positive intrinsic width only after the GIF has been fetched.
        gif.layout(0, 0, 64, 64);
        ad.downloadAndDisplayImage(server.base() + "/assets/banner.gif", gif);
        assertNotNull(gif.getDrawable());
        gif.draw(new Canvas(Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888)));
        sent("127.0.0.1/assets/banner.gif");
        Waits.until(() -> gif.getDrawable().getIntrinsicWidth() > 0);
    }

    /**
     * The listener and zone are set before setAdPlay; the tests expect setAdPlay to fetch the VAST
     * document and begin playback.
     */
    private PreRollAdView preRoll(String zone) {
        PreRollAdView preRoll = new PreRollAdView(activity);
        activity.setContentView(preRoll);
        preRoll.setOnPreRollViewLoaded(callbacks);
        preRoll.setAdTagUrl(zone);
        preRoll.setAdPlay(activity);
        return preRoll;
    }

    /**
     * Returns null while no VideoView is in the tree, which is how the tests see that playback has
     * not begun or that the player was removed.
     */
    private static VideoView player(PreRollAdView preRoll) {
        List<VideoView> players = find(preRoll, VideoView.class);
        return players.isEmpty() ? null : players.get(0);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void preRollPlaysTheVastMediaMutedWithAButtonThatFollowsTheVolume() {
        AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        PreRollAdView preRoll = preRoll("701");

        sent("vast.adserver.example/adserver/vast.xml?z=701&adid=0");
        Waits.until(() -> player(preRoll) != null);
        ShadowVideoView video = shadowOf(player(preRoll));
        assertEquals(server.base() + "/assets/ad.mp4", video.getVideoURIString());
        assertEquals(ShadowVideoView.START, video.getCurrentVideoState());
        // Playback starts with the music stream muted, and the button shows the muted colour.
        assertTrue(audio.isStreamMute(AudioManager.STREAM_MUSIC));
        sent(".t.ssp.telecom.example/pixel?bd=0&t=cfapp");

        ImageButton mute = find(preRoll, ImageButton.class).get(0);
        assertEquals(BannerTest.MUTE_RED, BannerTest.iconColour(mute));
        mute.performClick();
        assertFalse(audio.isStreamMute(AudioManager.STREAM_MUSIC));
        assertEquals(BannerTest.SOUND_GREEN, BannerTest.iconColour(mute));

        // Setting the volume to 0 and notifying the speaker volume setting must bring the muted
        // colour back; the idle lets the content observer run.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
        activity.getContentResolver().notifyChange(Settings.System.getUriFor("volume_music_speaker"), null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(BannerTest.MUTE_RED, BannerTest.iconColour(mute));

        // pause and resume must map straight onto the VideoView's pause and start states.
        preRoll.pause();
        assertEquals(ShadowVideoView.PAUSE, video.getCurrentVideoState());
        preRoll.resume();
        assertEquals(ShadowVideoView.START, video.getCurrentVideoState());

        // Ending zone 701's only ad must tell the host to start its content and remove the player.
        video.getOnCompletionListener().onCompletion(null);
        assertTrue(callbacks.has("onStartPlayVideo"));
        assertNull(player(preRoll));
    }

    @Test
    public void preRollPodPlaysEachAdAndLeavesTheSoundOnForTheContent() {
        AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        PreRollAdView preRoll = preRoll("702");
        Waits.until(() -> player(preRoll) != null);
        assertTrue(audio.isStreamMute(AudioManager.STREAM_MUSIC));

        shadowOf(player(preRoll)).getOnCompletionListener().onCompletion(null);
        assertEquals(1, find(preRoll, ImageButton.class).size());
        assertFalse(callbacks.has("onStartPlayVideo"));

        shadowOf(player(preRoll)).getOnCompletionListener().onCompletion(null);
        assertTrue(callbacks.has("onStartPlayVideo"));
        assertFalse(audio.isStreamMute(AudioManager.STREAM_MUSIC));
    }

    @Test
    public void preRollClosesAndStopsWatchingTheVolume() {
        PreRollAdView preRoll = preRoll("701");
        Waits.until(() -> player(preRoll) != null);

        // Closing must remove the player and unregister every observer on the Settings.System URI.
        preRoll.closePrerollVideo();
        assertNull(player(preRoll));
        assertTrue(shadowOf(activity.getApplicationContext().getContentResolver()).getContentObservers(Settings.System.CONTENT_URI).isEmpty());
    }

    @Test
    public void emptyVastFailsThePreRoll() {
        // Zone 4242 returns an empty VAST document: the pre-roll must fail and never start the
        // content.
        preRoll("4242");

        callbacks.await("onFailedToPreRollAd");
        assertFalse(callbacks.has("onStartPlayVideo"));
    }

    @Test
    public void fullScreenHidesTheActionBar() {
        // An AppCompatActivity is used because fullScreen is checked through the support action
        // bar.
        AppCompatActivity host = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        PreRollAdView preRoll = new PreRollAdView(host);
        assertTrue(host.getSupportActionBar().isShowing());

        preRoll.fullScreen(host);

        assertFalse(host.getSupportActionBar().isShowing());
    }
}
