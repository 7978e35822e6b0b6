/*
 * Robolectric tests for AdInnerInterstitalView, an ad placed inside a scrolling column, served by
 * HostApp's local server. article() builds a ScrollView whose column holds two 2000 px blocks.
 * load() puts the ad between those blocks, requests a zone, waits for success, shows the ad and
 * drains the looper. load() needs column to be set first, either by article() or by the ListView
 * test. The tests check that the ad's own scroll follows the page, that the view tracker is sent
 * once, that each creative type opens the right page, and that incomplete creatives, unknown zones
 * and server errors fail.
 */
package com.velvozo.ad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.VideoView;

import org.junit.Test;

public class InFeedTest extends HostApp {

    /**
     * Created by article() or by the list test, then filled by load(); it is null until one of
     * them runs.
     */
    private LinearLayout column;
    /**
     * The ad last created by load(), read by the tests once load() returns.
     */
    private AdInnerInterstitalView ad;

    /** An article in a ScrollView whose column has 2000 px of text above and below the ad. */
    private ScrollView article() {
        ScrollView page = new ScrollView(activity);
        column = new LinearLayout(activity);
        column.setOrientation(LinearLayout.VERTICAL);
        column.addView(new View(activity), new LinearLayout.LayoutParams(100, 2000));
        column.addView(new View(activity), new LinearLayout.LayoutParams(100, 2000));
        page.addView(column);
        activity.setContentView(page);
        return page;
    }

    /** Puts the ad in the middle of the column, loads the zone and shows it. */
    private void load(int zone) {
        ad = new AdInnerInterstitalView(activity);
        // Half the child count puts the ad between article()'s two blocks (index 1). In the list
        // test the column is empty, so the index is 0.
        column.addView(ad, column.getChildCount() / 2);
        ad.init(activity);
        ad.setOnAdInnerInterstitalViewListener(callbacks);
        ad.getInnerFullScreenAd(zone);
        callbacks.await("onSuccessToInnerFullAd");
        ad.show();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Display height in pixels; the expected ad scroll values are given relative to it.
     */
    private int screenHeight() {
        return activity.getResources().getDisplayMetrics().heightPixels;
    }

    @Test
    public void imageAdFollowsTheArticleScrollAndSendsItsActiveViewOnce() {
        ScrollView page = article();
        load(313);
        assertImpressionSent("t.adnetwork.example/i?p=313");

        // drawFrame sends the scroll-changed notification that a real draw pass would send and
        // Robolectric never does.
        page.scrollTo(0, 10);
        drawFrame(page);
        // The ad's top is at 2000 in the column, so a page scroll of 2010 leaves it 10 px above
        // the top edge; its scroll must then be screenHeight - 10. At 2050 it must be screenHeight
        // - 50, one pixel less for each further pixel of page scroll.
        page.scrollTo(0, 2010);
        assertEquals(screenHeight() - 10, ad.getScrollY());
        later(1);
        page.scrollTo(0, 2050);
        assertEquals(screenHeight() - 50, ad.getScrollY());
        // The ad has been on screen for two seconds of looper time, yet exactly one view tracker
        // may reach the server.
        later(1);
        sent("ad.adserver.example/adserver/av?p=313:1313:2313:req313&type=1");
        assertEquals(1, server.requests("/adserver/av?").size());

        // Id 1 holds the image creative, and clicking it opens the zone's landing page.
        ad.findViewById(1).performClick();
        assertEquals("https://advertiser.example/landing?z=313", clickOpened(activity));
        assertTrue(callbacks.has("onClickToInnerFullAd"));
    }

    @Test
    public void gifAdInAListViewFollowsTheListScroll() {
        ListView list = new ListView(activity);
        column = new LinearLayout(activity);
        // getView returns the same column for position 1 each time, so the ad that load() adds to
        // it becomes the middle row between two 300 px fillers.
        list.setAdapter(new BaseAdapter() {
            @Override
            public int getCount() {
                return 3;
            }

            @Override
            public Object getItem(int position) {
                return position;
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                if (position == 1) {
                    return column;
                }
                View filler = new View(activity);
                filler.setMinimumHeight(300);
                return filler;
            }
        });
        activity.setContentView(list);
        // Lays out the list so column is attached before load() adds the ad.
        shadowOf(Looper.getMainLooper()).idle();
        load(323);
        assertImpressionSent("t.adnetwork.example/i?p=323");

        // After 10 px and then 100 more, the ad's scroll must equal the full screen height.
        list.scrollListBy(10);
        drawFrame(list);
        list.scrollListBy(100);
        assertEquals(screenHeight(), ad.getScrollY());
        later(1);
        sent("ad.adserver.example/adserver/av?p=323:1323:2323:req323&type=1");
    }

    @Test
    public void videoAdPlaysAndItsSideButtonsOpenTheirPages() {
        article();
        load(306);

        // Reads the ad's VideoView field directly to check which URI it plays.
        VideoView video = ad.ivVideo;
        assertEquals(server.base() + "/assets/ad.mp4", shadowOf(video).getVideoURIString());
        assertImpressionSent("t.adnetwork.example/i?p=306");

        // Ids 2 and 3 are the side buttons. Only the first click goes through clickOpened, which
        // also checks the click trackers; the second click checks just the page it opens.
        ad.findViewById(2).performClick();
        assertEquals("https://advertiser.example/left", clickOpened(activity));
        ad.findViewById(3).performClick();
        assertEquals("https://advertiser.example/right", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void videoAdMissingASideImageFails() {
        // Zone 316's video creative lacks a side image. The load must fail and send an error
        // tracker with errorType=2, without any success callback.
        AdInnerInterstitalView partial = new AdInnerInterstitalView(activity);
        partial.setOnAdInnerInterstitalViewListener(callbacks);
        partial.getInnerFullScreenAd(316);

        callbacks.await("onFailToInnerFullAd");
        sent("t.adserver.example/e?p=316,1316,2316,req316&errorType=2&z=316&anid=0&appid=");
        assertFalse(callbacks.has("onSuccessToInnerFullAd"));
    }

    @Test
    public void htmlAdWithClickMacroTakesClicksOnItsCover() {
        article();
        load(314);

        WebView web = (WebView) ad.findViewById(1);
        assertTrue(markup(web).contains("In-feed creative"));
        assertImpressionSent("t.adnetwork.example/i?p=314");

        ViewGroup layout = (ViewGroup) web.getParent();
        // The sibling right after the WebView in its parent is the cover that takes the ad's
        // clicks.
        layout.getChildAt(layout.indexOfChild(web) + 1).performClick();
        assertEquals("https://advertiser.example/landing?z=314", clickOpened(activity));
        assertTrue(callbacks.has("onClickToInnerFullAd"));
    }

    @Test
    public void unknownZoneAndServerErrorFail() {
        AdInnerInterstitalView unknown = new AdInnerInterstitalView(activity);
        unknown.setOnAdInnerInterstitalViewListener(callbacks);
        unknown.getInnerFullScreenAd(4242);
        callbacks.await("onFailToInnerFullAd");

        // The server-error zone gets its own Callbacks so the earlier failure cannot satisfy this
        // await. Zone 950 makes the server answer 500, and the error tracker reports
        // statusCode=500.
        Callbacks failing = new Callbacks();
        AdInnerInterstitalView broken = new AdInnerInterstitalView(activity);
        broken.setOnAdInnerInterstitalViewListener(failing);
        broken.getInnerFullScreenAd(950);
        failing.await("onFailToInnerFullAd");
        sent("t.adnetwork.example/e?p=0&errorType=5&statusCode=500&z=950&anid=0&appid=");
        assertFalse(failing.has("onSuccessToInnerFullAd"));
    }
}
