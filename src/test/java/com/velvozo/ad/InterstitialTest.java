/*
 * Robolectric tests for AdInterstitialView, a full-screen ad that is shown either in a Dialog or
 * laid out inside the view itself, depending on the zone. load() makes the view the activity's
 * content, calls init, requests a zone, waits for success and shows the ad. dialogLayout() then
 * finds the layout the dialog holds. The tests check that HTML dialogs lock the activity to
 * portrait and free it when they close. They also check that link clicks, covers, close buttons
 * and pauseAd dismiss the dialog, that the WebView is torn down, and that incomplete creatives and
 * unknown zones fail.
 */
package com.velvozo.ad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.pm.ActivityInfo;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.VideoView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class InterstitialTest extends HostApp {

    /**
     * Unlike the failure tests, this calls init with the activity before the zone is requested and
     * shows the ad only after the success callback.
     */
    private AdInterstitialView load(int zone) {
        AdInterstitialView ad = new AdInterstitialView(activity);
        activity.setContentView(ad);
        ad.init(activity);
        ad.setOnAdInterstitialListener(callbacks);
        ad.getFullScreenAd(zone);
        callbacks.await("onSuccessToFullAd");
        ad.show();
        return ad;
    }

    /** The layout the shown dialog holds. */
    private static ViewGroup dialogLayout(Dialog dialog) {
        assertTrue(dialog.isShowing());
        return (ViewGroup) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
    }

    /**
     * The tests expect close buttons and covers to be added last, so they sit on top.
     */
    private static View last(ViewGroup group) {
        return group.getChildAt(group.getChildCount() - 1);
    }

    @Test
    public void htmlAdOpensADialogInPortraitAndItsLinkOpensThePage() {
        load(204);

        Dialog dialog = ShadowDialog.getLatestDialog();
        WebView web = (WebView) dialogLayout(dialog).findViewById(1);
        // The expected text holds '#' and '%'. markup() can read these back whole only if the page
        // was base64-encoded or had them escaped, because plain percent-escaped data is cut at the
        // first '#'.
        assertTrue(markup(web).contains("Full-screen creative</a> <p style=\"color:#c62828\">50% off</p>"));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
        assertImpressionSent("t.adnetwork.example/i?p=204");
        later(1);
        sent("ad.adnetwork.example/adserver/av?p=204:1204:2204:req204&type=1");

        // Following the link must open the page, dismiss the dialog and set the orientation back
        // to unspecified.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "https://advertiser.example/full");
        assertEquals("https://advertiser.example/full", clickOpened(activity));
        assertTrue(callbacks.has("onClickToFullAd"));
        assertFalse(dialog.isShowing());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, activity.getRequestedOrientation());
    }

    @Test
    public void htmlAdClickCoverClosesTheDialogAndFreesTheOrientation() {
        load(224);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
        assertImpressionSent("t.adnetwork.example/i?p=224");

        View cover = null;
        // The cover is the last plain View in drawing order: the class must be exactly View, not a
        // subclass, and each match overwrites the one before. If there is no match, cover stays
        // null and performClick throws.
        for (View view : find(dialogLayout(dialog), View.class)) {
            cover = view.getClass() == View.class ? view : cover;
        }
        cover.performClick();
        assertEquals("https://advertiser.example/landing?z=224", clickOpened(activity));
        assertFalse(dialog.isShowing());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, activity.getRequestedOrientation());
    }

    @Test
    public void inlineHtmlAdLeavesTheOrientationFree() {
        AdInterstitialView ad = load(214);

        // Inline zones show no dialog: the WebView is a direct child of the ad and the orientation
        // is left alone.
        assertNull(ShadowDialog.getLatestDialog());
        assertSame(ad, ad.findViewById(1).getParent());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, activity.getRequestedOrientation());
    }

    @Test
    public void pauseAdDismissesTheDialogAndTearsDownItsWebView() {
        AdInterstitialView ad = load(204);
        Dialog dialog = ShadowDialog.getLatestDialog();
        WebView web = (WebView) dialogLayout(dialog).findViewById(1);

        // pauseAd must dismiss the dialog and tear down its WebView by loading about:blank and
        // then destroying it.
        ad.pauseAd();

        assertFalse(dialog.isShowing());
        assertEquals("about:blank", shadowOf(web).getLastLoadedUrl());
        assertTrue(shadowOf(web).wasDestroyCalled());
    }

    @Test
    public void imageAdDialogClosesWithItsButton() {
        load(205);

        Dialog dialog = ShadowDialog.getLatestDialog();
        ViewGroup layout = dialogLayout(dialog);
        assertImpressionSent("t.adnetwork.example/i?p=205");

        // The close button is the layout's last child.
        last(layout).performClick();
        assertTrue(callbacks.has("onCloseFullAd"));
        assertFalse(dialog.isShowing());
    }

    @Test
    public void inlineImageAdIsLaidOutInPlace() {
        AdInterstitialView ad = load(215);

        assertNull(ShadowDialog.getLatestDialog());
        assertSame(ad, ad.findViewById(1).getParent());
        assertImpressionSent("t.adnetwork.example/i?p=215");

        ad.findViewById(1).performClick();
        assertEquals("https://advertiser.example/landing?z=215", clickOpened(activity));
        assertTrue(callbacks.has("onClickToFullAd"));
    }

    @Test
    public void videoAdPlaysWithMuteButtonAndSideButtons() {
        load(206);

        ViewGroup layout = dialogLayout(ShadowDialog.getLatestDialog());
        // The dialog must hold the video from the local server, a single ImageButton, and the side
        // buttons under ids 2 and 3.
        VideoView video = find(layout, VideoView.class).get(0);
        assertEquals(server.base() + "/assets/ad.mp4", shadowOf(video).getVideoURIString());
        assertEquals(1, find(layout, ImageButton.class).size());
        assertImpressionSent("t.adnetwork.example/i?p=206");

        layout.findViewById(2).performClick();
        assertEquals("https://advertiser.example/left", clickOpened(activity));
        layout.findViewById(3).performClick();
        assertEquals("https://advertiser.example/right", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void videoAdMissingAPartFails() {
        // Zone 216 lacks part of its video creative and must send an error tracker with
        // errorType=2. Zone 208 is checked only for its failure callback. Each load has its own
        // Callbacks so one failure cannot satisfy the other's await.
        AdInterstitialView partial = new AdInterstitialView(activity);
        partial.setOnAdInterstitialListener(callbacks);
        partial.getFullScreenAd(216);
        callbacks.await("onFailToFullAd");
        sent("t.adnetwork.example/e?p=216,1216,2216,req216&errorType=2&z=216");

        Callbacks bare = new Callbacks();
        AdInterstitialView withoutContent = new AdInterstitialView(activity);
        withoutContent.setOnAdInterstitialListener(bare);
        withoutContent.getFullScreenAd(208);
        bare.await("onFailToFullAd");
        assertFalse(callbacks.has("onSuccessToFullAd") || bare.has("onSuccessToFullAd"));
    }

    @Test
    public void imageTextAdDialogTakesAClickAnywhere() {
        load(109);

        Dialog dialog = ShadowDialog.getLatestDialog();
        // Id 6 holds the image-text card, with the title as child 1. Its last child takes clicks
        // on the whole card, opening the landing page and closing the dialog.
        ViewGroup card = (ViewGroup) dialogLayout(dialog).findViewById(6);
        assertEquals("Native title", ((TextView) card.getChildAt(1)).getText().toString());
        assertImpressionSent("t.adnetwork.example/i?p=109");

        last(card).performClick();
        assertEquals("https://advertiser.example/landing?z=109", clickOpened(activity));
        assertFalse(dialog.isShowing());
    }

    @Test
    public void unknownZoneFails() {
        AdInterstitialView ad = new AdInterstitialView(activity);
        ad.setOnAdInterstitialListener(callbacks);
        ad.getFullScreenAd(4242);

        callbacks.await("onFailToFullAd");
        assertFalse(callbacks.has("onSuccessToFullAd"));
    }
}
