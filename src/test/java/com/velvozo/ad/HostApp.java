package com.velvozo.ad;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.velvozo.adserver.AdServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

/**
 * A host app's screen talking to the stand-in ad server, with what the tests ask of both: the
 * requests that reached the server and the pages that clicks opened.
 */
@RunWith(RobolectricTestRunner.class)
abstract class HostApp {

    AdServer server;
    Activity activity;
    /**
     * JUnit builds a fresh instance for each test, so the callbacks never carry over between
     * tests.
     */
    final Callbacks callbacks = new Callbacks();

    @Before
    public void startServer() throws IOException {
        server = AdServer.start();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void stopServer() {
        // Every test starts its own server, and each one is stopped here.
        server.stop();
    }

    /** Waits for the first request whose host, path and query contain the text. */
    AdServer.Request sent(String part) {
        Waits.until(() -> !server.requests(part).isEmpty(), () -> part + " not among " + server.requests());
        return server.requests(part).get(0);
    }

    /** The views of a type in a view tree, in drawing order. */
    static <T extends View> List<T> find(View root, Class<T> type) {
        List<T> found = new ArrayList<>();
        // The root comes before its children, so the list is in pre-order, matching the drawing
        // order.
        if (type.isInstance(root)) {
            found.add(type.cast(root));
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                found.addAll(find(((ViewGroup) root).getChildAt(i), type));
            }
        }
        return found;
    }

    /**
     * The markup a WebView was last given, read as the WebView reads it: base64, or else
     * percent-escaped text that ends at the first '#'.
     */
    static String markup(WebView web) {
        ShadowWebView.LoadData data = shadowOf(web).getLastLoadData();
        // The split limit of 2 cuts only at the first '#'.
        return "base64".equals(data.encoding)
                ? new String(Base64.getDecoder().decode(data.data), StandardCharsets.UTF_8)
                : Uri.decode(data.data.split("#", 2)[0]);
    }

    /** Moves the main looper's clock, running what was posted for that time. */
    static void later(int seconds) {
        // Tasks posted with a delay inside the window run. Later ones stay queued.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /**
     * Tells the view tree that it scrolled, as a frame's draw pass does; Robolectric's windows
     * have no surface, so their frames never draw.
     */
    static void drawFrame(View view) {
        ReflectionHelpers.callInstanceMethod(view.getViewTreeObserver(), "dispatchOnScrollChanged");
    }

    /** The trackers that every shown ad fires, ending with the third-party impression. */
    void assertImpressionSent(String impTrack) {
        // "&d=2" is the device code that DeviceInfo reports for this phone.
        sent(impTrack + "&d=2");
        sent("/dmpreceiver/viewreceiver?");
        sent("/dmp/sdk?track_type=imp&DMP_TYPE=APP");
        sent(".t.ssp.hinet.net/pixel?bd=0&t=cfapp");
        sent("imp.thirdparty.example/i?c=1");
    }

    /** The page the last click opened, with the click trackers that came with it. */
    String clickOpened(Activity from) {
        // Robolectric removes the intent it returns, so each call sees the next page opened.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        sent("/dmpreceiver/clickreceiver?");
        sent("/dmp/sdk?track_type=click&DMP_TYPE=APP");
        sent("click.thirdparty.example/c?c=1");
        return intent.getDataString();
    }
}
