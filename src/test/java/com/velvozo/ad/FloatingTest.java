/*
 * Robolectric tests for two floating ads served by HostApp's local server. AdFloatHover is laid
 * over a scrolling page and copies that page's scroll into its WebView. AdMaglev is shown in a
 * popup window that can be dragged. Each test builds its ad through a helper that registers the
 * shared callbacks, requests a zone, waits for the success callback, shows the ad and drains the
 * main looper. The tests then check the trackers that reach the server, scroll and touch handling,
 * the page a click opens, and that closing or releasing empties the view.
 */
package com.velvozo.ad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.ScrollView;

import com.velvozo.ad.GifView.GifImageView;

import org.junit.Test;

/** The floating ads: the HTML one that scrolls with the page and the draggable one. */
public class FloatingTest extends HostApp {

    /**
     * Puts the page and the ad in one FrameLayout so the ad sits on top of the page, then loads
     * zone 403. setScrollview comes after the success callback and before show, so the ad already
     * has a page to follow when it appears; the idle runs whatever show posted.
     */
    private AdFloatHover floatHover(View page) {
        FrameLayout screen = new FrameLayout(activity);
        screen.addView(page);
        AdFloatHover ad = new AdFloatHover(activity);
        screen.addView(ad);
        activity.setContentView(screen);
        ad.setOnAdFloatHoverListener(callbacks);
        ad.getAd(403);
        callbacks.await("onSuccessToAdFloatHover");
        ad.setScrollview(page);
        ad.show();
        shadowOf(Looper.getMainLooper()).idle();
        return ad;
    }

    @Test
    public void floatingHtmlAdScrollsWithTheScrollViewAndCloses() {
        ScrollView page = new ScrollView(activity);
        View article = new View(activity);
        article.setMinimumHeight(5000);
        page.addView(article);
        AdFloatHover ad = floatHover(page);

        // The tests expect the ad's WebView under id 1.
        WebView web = (WebView) ad.findViewById(1);
        // The creative arrives as a document.write script that wraps the advertiser link; markup()
        // undoes base64 or percent escaping before the comparison.
        assertTrue(markup(web).contains(
                "<script>document.write('<a href=\"https://advertiser.example/float\">Floating creative</a>');</script>"));
        assertImpressionSent("t.adnetwork.example/i?p=403");
        // The view tracker is checked only after one second of looper time, so it is expected on a
        // delay, not at show time.
        later(1);
        sent("ad.sampleads.example/adserver/av?p=403:1403:2403:req403&type=1");

        // A 300 px page scroll must move the WebView's own scrollY by the same 300 px; this is how
        // the ad keeps pace with the page.
        page.scrollTo(0, 300);
        assertEquals(300, web.getScrollY());

        // Calling shouldOverrideUrlLoading directly acts like a tap on the creative's link; the ad
        // must open it with a VIEW intent and fire the trackers that clickOpened checks.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "https://advertiser.example/float");
        assertEquals("https://advertiser.example/float", clickOpened(activity));
        assertTrue(callbacks.has("onClickToAAdFloatHover"));

        // Child 1 of the ad is taken as its close button; after the click the ad must have removed
        // every child.
        ad.getChildAt(1).performClick();
        assertTrue(callbacks.has("onCloseToAdFloatHover"));
        assertEquals(0, ad.getChildCount());
    }

    @Test
    public void floatingHtmlAdScrollsWithTheListViewUntilReleased() {
        ListView list = new ListView(activity);
        // Forty rows make the list taller than the screen, so scrollListBy has room to move.
        String[] rows = new String[40];
        java.util.Arrays.fill(rows, "row");
        list.setAdapter(new ArrayAdapter<>(activity, android.R.layout.simple_list_item_1, rows));
        AdFloatHover ad = floatHover(list);
        WebView web = (WebView) ad.findViewById(1);

        list.scrollListBy(30);
        // For a list the scroll comes from the first visible row's top: after 30 px that top is
        // -30, so the WebView's scrollY must be 30. The second assert rules out both sides being
        // 0.
        assertEquals(-list.getChildAt(0).getTop(), web.getScrollY());
        assertEquals(30, web.getScrollY());

        ad.releaseAd();
        assertEquals(0, ad.getChildCount());
    }

    @Test
    public void floatingAdLoadedAgainSendsOnlyItsOwnClickTracker() {
        ScrollView page = new ScrollView(activity);
        AdFloatHover ad = floatHover(page);
        sent("imp.thirdparty.example/i?c=1");
        ad.releaseAd();

        ad.getAd(403);
        // callbacks.calls keeps every call, so the second load shows up as a second success entry;
        // the first success is already in the list.
        Waits.until(() -> callbacks.calls.stream().filter("onSuccessToAdFloatHover"::equals).count() == 2);
        ad.show();
        Waits.until(() -> server.requests("imp.thirdparty.example").size() == 2);
        WebView web = (WebView) ad.findViewById(1);
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "https://advertiser.example/float");
        clickOpened(activity);
        // Lets late requests arrive before counting, so a duplicate click tracker would be
        // counted.
        Waits.settle();
        assertEquals(1, server.requests("click.thirdparty.example").size());
    }

    /**
     * Calls init with the activity before it requests the zone. As in floatHover, show waits for
     * the success callback and the looper is drained so the popup gets attached.
     */
    private AdMaglev maglev(int zone) {
        AdMaglev ad = new AdMaglev(activity);
        ad.init(activity);
        ad.setOnAdMaglevListener(callbacks);
        ad.getAdMaglev(zone);
        callbacks.await("onSuccessToAdMaglev");
        ad.show();
        shadowOf(Looper.getMainLooper()).idle();
        return ad;
    }

    /**
     * Builds a single-pointer event at view-local coordinates, with the current time as both down
     * time and event time, and dispatches it. The event is recycled afterwards because obtain
     * takes it from a pool.
     */
    private static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    @Test
    public void draggableAdMovesWithTheFingerOpensOnATapAndCloses() {
        AdMaglev ad = maglev(518);

        assertTrue(ad.isAttachedToWindow());
        assertEquals("PopupDecorView", ad.getRootView().getClass().getSimpleName());
        assertImpressionSent("t.adnetwork.example/i?p=518");
        later(1);
        sent("ad.adtracker.example/adserver/av?p=518:1518:2518:req518&type=1");

        // Drags from (10,10) in eight moves of 20 px across and 30 px down, ending at (170,250).
        // The window must shift by the whole drag: 170-10 = 160 and 250-10 = 240.
        touch(ad, MotionEvent.ACTION_DOWN, 10, 10);
        for (int i = 1; i <= 8; i++) {
            touch(ad, MotionEvent.ACTION_MOVE, 10 + 20 * i, 10 + 30 * i);
        }
        touch(ad, MotionEvent.ACTION_UP, 170, 250);
        // The popup's position is held in the WindowManager.LayoutParams of its decor view, which
        // is the ad's root view.
        WindowManager.LayoutParams position = (WindowManager.LayoutParams) ad.getRootView().getLayoutParams();
        assertEquals(160, position.x);
        assertEquals(240, position.y);

        // A down and an up at the same point with no move in between counts as a tap, not a drag;
        // the idle runs anything the tap posted before the started activity is read.
        touch(ad, MotionEvent.ACTION_DOWN, 20, 20);
        touch(ad, MotionEvent.ACTION_UP, 20, 20);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("https://advertiser.example/landing?z=518", clickOpened(activity));
        assertTrue(callbacks.has("onClickToAdMaglev"));

        // The close button must be the last child of the ad's first child; clicking it must detach
        // the popup.
        ViewGroup content = (ViewGroup) ad.getChildAt(0);
        content.getChildAt(content.getChildCount() - 1).performClick();
        assertTrue(callbacks.has("onCloseToAdMaglev"));
        assertFalse(ad.isAttachedToWindow());
    }

    @Test
    public void draggableGifAdShowsUntilReleased() {
        AdMaglev ad = maglev(528);

        // Zone 528 serves a GIF creative, expected in a GifImageView under id 2 and fetched from
        // the local server.
        assertTrue(ad.findViewById(2) instanceof GifImageView);
        assertImpressionSent("t.adnetwork.example/i?p=528");
        sent("127.0.0.1/assets/banner.gif");

        ad.releaseAd();
        assertEquals(0, ad.getChildCount());
        assertFalse(ad.isAttachedToWindow());
    }

    @Test
    public void unknownZonesFail() {
        AdFloatHover hover = new AdFloatHover(activity);
        hover.setOnAdFloatHoverListener(callbacks);
        hover.getAd(4242);
        AdMaglev maglev = new AdMaglev(activity);
        maglev.init(activity);
        maglev.setOnAdMaglevListener(callbacks);
        maglev.getAdMaglev(101);

        callbacks.await("onFailToAdFloatHover");
        callbacks.await("onFailToAdMaglev");
        maglev.releaseAd();
        assertFalse(maglev.isAttachedToWindow());
    }
}
