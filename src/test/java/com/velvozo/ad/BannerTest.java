/*
 * Drives AdView banners of each kind through the test server and the example activity. It checks
 * what ends up on screen, which beacons reach the server and what a click opens. load() asks for a
 * zone, waits for OnAdViewLoadSuccess and only then calls show(), and the ad's main view is then
 * looked up by id 1. Each test's zone selects the ad the server sends, and the beacons' p values
 * carry that zone number.
 */
package com.velvozo.ad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.AnimatedImageDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import com.velvozo.ad.GifView.GifImageView;
import com.velvozo.ad.example.BannerExampleActivity;
import com.velvozo.adserver.AdServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowVideoView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class BannerTest extends HostApp {

    private AdView load(int zone, AdSize size) {
        AdView adView = new AdView(activity);
        activity.setContentView(adView);
        adView.setOnAdViewLoaded(callbacks);
        adView.getAd(zone, size);
        callbacks.await("OnAdViewLoadSuccess");
        adView.show();
        return adView;
    }

    @Test
    public void exampleActivityShowsTheImageBannerAndAClickOpensItsPage() {
        // The zone reaches the example activity as the ZONE intent extra. Without the load helper,
        // the test waits for the banner's views to appear.
        BannerExampleActivity example = Robolectric.buildActivity(BannerExampleActivity.class,
                new Intent().putExtra(BannerExampleActivity.ZONE, 101)).setup().get();
        AdView adView = example.adView;
        Waits.until(() -> adView.getChildCount() > 0);

        ImageView banner = (ImageView) adView.findViewById(1);
        assertTrue(banner.getDrawable() instanceof BitmapDrawable);
        // Ad width in pixels is 320 dp times the screen density, for example 960 at density 3.
        assertEquals(320 * activity.getResources().getDisplayMetrics().density, adView.adWidth(), 0.01);
        assertImpressionSent("t.adnetwork.example/i?p=101");
        // After later(1), the view beacon with the colon-joined p and type=1 must also have been
        // sent.
        later(1);
        sent("ad.adtracker.example/adserver/av?p=101:1101:2101:req101&type=1");

        banner.performClick();
        assertEquals("https://advertiser.example/landing?z=101", clickOpened(example));
    }

    /**
     * Native graphics mode lets ImageDecoder decode the real GIF. The drawable is then an
     * AnimatedImageDrawable whose animation GifImageView has started.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void gifBannerAnimatesItsBytes() {
        AdView adView = load(102, AdSize.MA320X50);

        GifImageView gif = (GifImageView) adView.findViewById(1);
        Waits.until(() -> gif.getDrawable() != null);
        assertTrue(gif.getDrawable() instanceof AnimatedImageDrawable);
        assertTrue(((AnimatedImageDrawable) gif.getDrawable()).isRunning());
        // Every GIF fetch must keep the query name=a%26b, with the & encoded once so the value
        // stays one parameter.
        for (AdServer.Request request : server.requests("/assets/banner.gif")) {
            assertEquals("name=a%26b", request.query);
        }
        assertImpressionSent("t.adnetwork.example/i?p=102");
    }

    @Test
    public void htmlBannerLoadsTheCreativeAndOpensTheLinkItFollows() {
        AdView adView = load(103, AdSize.MA320X50);

        WebView web = (WebView) adView.findViewById(1);
        // The creative reaches the WebView as markup, with its bare % sign intact.
        assertTrue(markup(web).contains("<a href=\"https://advertiser.example/html\">HTML creative</a> <p style=\"color:#c62828\">100% sure</p>"));
        assertImpressionSent("t.adnetwork.example/i?p=103");

        // Calls the WebViewClient with the link, as a tap would. The banner must open that URL and
        // report OnAdViewClickToAd.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "https://advertiser.example/html");
        assertEquals("https://advertiser.example/html", clickOpened(activity));
        assertTrue(callbacks.has("OnAdViewClickToAd"));
    }

    @Test
    public void smartSizeBannerWithAnUnlistedSizeCodeStillShows() {
        // MASmartSize with a size code the SDK does not list must still load and show the image.
        AdView adView = load(110, AdSize.MASmartSize);

        assertTrue(((ImageView) adView.findViewById(1)).getDrawable() instanceof BitmapDrawable);
        assertImpressionSent("t.adnetwork.example/i?p=110");
    }

    @Test
    public void iframeBannerFramesItsUrlUnderAClickCover() {
        AdView adView = load(107, AdSize.MA320X50);

        WebView web = (WebView) adView.findViewById(1);
        // The iframe takes the 320x50 size of MA320X50 and uses the server's iframe page as its
        // src.
        assertTrue(markup(web).contains(
                "<iframe width=\"320\" height=\"50\" src=\"" + server.base() + "/assets/iframe.html\""));
        assertImpressionSent("t.adnetwork.example/i?p=107");

        // Child 1 is the cover laid over the WebView. Clicking it, not the frame, opens the zone's
        // landing page.
        adView.getChildAt(1).performClick();
        assertEquals("https://advertiser.example/landing?z=107", clickOpened(activity));
    }

    @Test
    public void imageTextBannerLaysOutTitleTextAndButton() {
        AdView adView = load(109, AdSize.MA300X250);

        List<String> texts = new ArrayList<>();
        for (TextView text : find(adView, TextView.class)) {
            texts.add(text.getText().toString());
        }
        // The advertiser line carries a fixed prefix before the advertiser's name.
        assertTrue(texts.toString(), texts.containsAll(Arrays.asList(
                "Native title", "Native content", "贊助Advertiser Co", "Install")));
        assertImpressionSent("t.adnetwork.example/i?p=109");

        // The first Button is the call to action, and its click opens the landing page.
        find(adView, Button.class).get(0).performClick();
        assertEquals("https://advertiser.example/landing?z=109", clickOpened(activity));
    }

    @Test
    public void videoToImageBannerPlaysTheVideoAndSendsItsQuartiles() throws IOException {
        AdView adView = load(111, AdSize.MA300X250);

        VideoView video = find(adView, VideoView.class).get(0);
        ShadowVideoView player = shadowOf(video);
        assertEquals(server.base() + "/assets/ad.mp4", player.getVideoURIString());
        assertTrue(((ImageView) adView.findViewById(1)).getDrawable() instanceof BitmapDrawable);
        assertImpressionSent("t.adnetwork.example/i?p=111");

        // A duration of 8500 ms gives duration=8 in the quartile URL: whole seconds, with the
        // fraction dropped.
        player.setDuration(8500);
        player.getOnPreparedListener().onPrepared(null);
        String quartile = "ad.adserver.example/adserver/v?id=req111-111&duration=8&track=";
        // Track 1 goes out on prepare. Seeking to 2000, 4000, 6000 and 8000 ms then sends tracks 2
        // to 5.
        sent(quartile + "1");
        for (int track = 2; track <= 5; track++) {
            video.seekTo((track - 1) * 2000);
            sent(quartile + track);
        }
        // Track 1 must not be sent again as playback moves on.
        assertEquals(1, server.requests(quartile + "1").size());

        // An empty media info for any source lets Robolectric's MediaPlayer set up and prepare the
        // URL. A prepared player can then be handed to onCompletion.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
        MediaPlayer looping = new MediaPlayer();
        looping.setDataSource(server.base() + "/assets/ad.mp4");
        looping.prepare();
        player.getOnCompletionListener().onCompletion(looping);
        // After completion, no thread may still be running code of AdVideoView or its inner
        // classes. The failure message names what would be wrong: polling that goes on.
        Waits.until(() -> Thread.getAllStackTraces().values().stream().noneMatch(stack -> Arrays.stream(stack)
                .anyMatch(frame -> frame.getClassName().startsWith(AdVideoView.class.getName()))), () -> "polling goes on");
    }

    /**
     * Native graphics mode decodes real pixels, so iconColour can tell the mute icon from the
     * sound icon.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void videoBannerMuteButtonTogglesTheMusicStreamAndItsIcon() {
        AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        AdView adView = load(112, AdSize.MA320X50);

        VideoView video = find(adView, VideoView.class).get(0);
        assertEquals(server.base() + "/assets/ad.mp4", shadowOf(video).getVideoURIString());
        assertImpressionSent("t.adnetwork.example/i?p=112");
        ImageButton mute = find(adView, ImageButton.class).get(0);
        // The video banner starts with the music stream muted and the red icon showing.
        assertTrue(audio.isStreamMute(AudioManager.STREAM_MUSIC));
        assertEquals(MUTE_RED, iconColour(mute));

        // Each click flips both the stream mute and the icon: first to sound on with green, then
        // back.
        mute.performClick();
        assertFalse(audio.isStreamMute(AudioManager.STREAM_MUSIC));
        assertEquals(SOUND_GREEN, iconColour(mute));
        mute.performClick();
        assertTrue(audio.isStreamMute(AudioManager.STREAM_MUSIC));
        assertEquals(MUTE_RED, iconColour(mute));
    }

    /**
     * Opaque ARGB colours that the mute and sound icons are expected to show at the sampled pixel.
     */
    static final int MUTE_RED = 0xFFC62828;
    static final int SOUND_GREEN = 0xFF2E7D32;

    /** The colour at the edge of the button's round icon, clear of its word. */
    static int iconColour(ImageView button) {
        // The button must show a BitmapDrawable; any other drawable throws ClassCastException at
        // this cast.
        return ((BitmapDrawable) button.getDrawable()).getBitmap().getPixel(40, 6);
    }

    @Test
    public void unknownZoneAndMissingAssetFailTheLoad() {
        AdView unknown = new AdView(activity);
        unknown.setOnAdViewLoaded(callbacks);
        // Zone 4242 is unknown to the server, so this load fails.
        unknown.getAd(4242, AdSize.MA320X50);
        callbacks.await("OnAdViewLoadFail");

        // A fresh Callbacks keeps the first view's OnAdViewLoadFail from ending this wait.
        Callbacks missing = new Callbacks();
        AdView broken = new AdView(activity);
        broken.setOnAdViewLoaded(missing);
        broken.getAd(900, AdSize.MA320X50);
        missing.await("OnAdViewLoadFail");
        // The error beacon for zone 900 carries the comma-joined p, errorType=2, the zone, anid
        // and appid. It ends with the SDK version and the OS release.
        assertTrue(sent("t.adtracker.example/e?p=900,1900,2900,req900&errorType=2&z=900&anid=0&appid=")
                .query.endsWith("&sdk=3.8.1&osVer=" + Build.VERSION.RELEASE));
        // Neither view may report success after failing.
        assertFalse(callbacks.has("OnAdViewLoadSuccess") || missing.has("OnAdViewLoadSuccess"));
    }

    @Test
    public void refreshAsksAgainEveryTwoMinutesUntilReleased() {
        AdView adView = new AdView(activity);
        activity.setContentView(adView);
        adView.setOnAdViewLoaded(callbacks);
        // The third argument turns refresh on; the first load makes exactly one request.
        adView.getAd(101, AdSize.MA320X50, true);
        callbacks.await("OnAdViewLoadSuccess");
        assertEquals(1, server.requests("/adserver/app.json?z=101").size());

        // later(120) must bring exactly one more request for the zone.
        later(120);
        Waits.until(() -> server.requests("/adserver/app.json?z=101").size() == 2);

        adView.show();
        assertTrue(adView.getChildCount() > 0);
        // releaseAd removes the views and stops refreshing. After later(240), twice the span,
        // there are still only two requests.
        adView.releaseAd();
        assertEquals(0, adView.getChildCount());
        later(240);
        Waits.settle();
        assertEquals(2, server.requests("/adserver/app.json?z=101").size());
    }

    private void showNext(AdView adView, int count) {
        // Waits for the count-th success, shows the ad, then waits until count third-party
        // impressions have arrived, one per shown ad.
        Waits.until(() -> callbacks.calls.stream().filter("OnAdViewLoadSuccess"::equals).count() == count);
        adView.show();
        Waits.until(() -> server.requests("imp.thirdparty.example").size() == count);
    }

    @Test
    public void askingAgainKeepsOneRefreshCycleAndAClickSendsOnlyTheShownAdsTrackers() {
        AdView adView = new AdView(activity);
        activity.setContentView(adView);
        adView.setOnAdViewLoaded(callbacks);
        adView.getAd(101, AdSize.MA320X50, true);
        showNext(adView, 1);
        // Asking again while refresh runs loads another ad right away, without starting a second
        // refresh cycle.
        adView.getAd(101, AdSize.MA320X50, true);
        showNext(adView, 2);

        // One later(120) brings only one more ad, three requests in all. The click then sends a
        // single third-party click, for the shown ad alone.
        later(120);
        showNext(adView, 3);
        adView.findViewById(1).performClick();
        clickOpened(activity);
        Waits.settle();
        assertEquals(3, server.requests("/adserver/app.json?z=101").size());
        assertEquals(1, server.requests("click.thirdparty.example").size());
    }
}
