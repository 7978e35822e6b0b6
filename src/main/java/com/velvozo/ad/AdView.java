/*
 * Shows a single ad inside a RelativeLayout: it fetches an ad description for a zone, prefetches
 * or checks the creative in the background, then builds image, GIF, HTML, image-with-text or video
 * views and fires tracking requests. Control runs getAd, then requestAd, then the
 * AdManage.AdRequest callback, then setAd, which starts DownloadTask or httpStatusCode; their
 * completion, or setAd itself for HTML and video banners, reports OnAdViewLoadSuccess or
 * OnAdViewLoadFail to the AdViewListener. The host calls show() after a success; it reads the
 * shared fields rdo, bitmapList and adGifImageUrl written during loading, lays the views out
 * through setBannerAd and its helpers, and starts impression, viewability and third-party
 * tracking. With refresh enabled, a handler runnable repeats requestAd on a timer until releaseAd,
 * or a load failure other than "no ad", removes it. Ad clicks go through onClickAd, which opens
 * the target and sends click tracking; the corner icon instead opens a fixed page.
 */
package com.velvozo.ad;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.VideoView;

import com.velvozo.ad.GifView.GifDataDownloader;
import com.velvozo.ad.GifView.GifImageView;
import com.velvozo.ad.Listener.AdManageListener;
import com.velvozo.ad.Listener.AdViewListener;

import java.io.CharArrayWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class AdView extends RelativeLayout {
    /**
     * Size passed by the caller in getAd, left unchanged by responses; setBannerSize lets a server
     * size code replace ad_W and ad_H only when both of these are 0.
     */
    private int init_ad_W;
    private int init_ad_H;

    /**
     * Current ad size in density-independent units; the layout code and adWidth/adHeight multiply
     * it by the screen density. Example: 320 by 50 at density 2.0 gives a 640 by 100 pixel box.
     */
    private int ad_W;
    private int ad_H;
    /**
     * Bitmaps decoded by DownloadTask; show() uses element 0 for non-GIF image, image-text and
     * video-to-image ads, so it stays null until a download succeeds.
     */
    private List<Bitmap> bitmapList;
    /**
     * Set in setAd when the creative URL contains ".gif"; show() hands it to buildTypeGifView,
     * which downloads the bytes itself, since only the HTTP status was checked during loading.
     */
    private String adGifImageUrl;
    /**
     * Latest server response; written in setAd and read later by show(), the layout helpers, click
     * listeners and the tracking calls, so a refresh that delivers a new response changes what
     * later clicks and pings use.
     */
    private WebServiceDO.ResultDO rdo;
    private AdViewListener mAdViewListener;
    /**
     * Public switch for Log.d output of the raw response JSON, tracking types and viewability
     * events.
     */
    public boolean outputDebugInfo;
    private int Zone;
    /**
     * Milliseconds between automatic requests; 0 means no refresh is scheduled.
     */
    private int RefreshAdTime;
    private int ParentWidth;
    /**
     * Stays 1.0 until getAd reads the display metrics; adWidth and adHeight use it.
     */
    private float dDensity = 1.0F;
    /**
     * Identifier delivered with each ad response; it starts as "0" and is sent with tracking URLs
     * and exception reports.
     */
    private String Andid = "0";
    /**
     * Both handlers bind to the looper of the thread that constructs the view, so the refresh and
     * viewability runnables run there; keeping them apart lets a load failure stop refreshes
     * without cancelling a pending viewability ping.
     */
    private Handler refreshAdHandler = new Handler();
    private Handler activeViewHandler = new Handler();
    private Runnable refreshAdRunnable;
    private Runnable activeViewRunnable;
    /**
     * Holds the most recent load task; setAd overwrites it whenever it starts a download or status
     * check.
     */
    private AsyncTask mMyTask;
    private static final String TAG = "BannerAdView";
    /**
     * Viewability state: checkview1 marks that the ad was found outside the visible band or
     * scrolled inside a ListView, checkview2 that the last check found it inside the band,
     * checkview3 that it was still inside one second later. firstAdLocal stays true until the
     * viewability ping has been scheduled or sent.
     */
    private boolean checkview1;
    private boolean checkview2;
    private boolean checkview3;
    private boolean firstAdLocal;
    /**
     * Third-party click URLs for the ad on screen, filled by getThirdPartyClick and replayed by
     * setThirdPatryClickTrackUrl.
     */
    private ArrayList<String> clickTrackUrlArray = new ArrayList<String>();
    AudioManager mAudioManager;

    private final String LINE_PACKAGE_NAME = "jp.naver.line.android";
    private final String LINE_CLASS_NAME = "jp.naver.line.android.activity.selectchat.SelectChatActivity";
    private final String GOOGLE_MAP_URL = "geo:0,0?q=";

    /**
     * Helper created for each video ad; it is given the VideoView and the response and supplies
     * the mute button.
     */
    private AdVideoView adVideoView;
    private int Width = ViewGroup.LayoutParams.WRAP_CONTENT;
    private int Height = ViewGroup.LayoutParams.WRAP_CONTENT;

    /**
     * Passed to WebView.setWebContentsDebuggingEnabled, which applies to every WebView in the
     * process; false turns remote debugging of web content off.
     */
    public final static boolean DEVELOPER_MODE = false;

    /**
     * The constructors do nothing beyond the RelativeLayout setup; nothing loads until getAd is
     * called.
     */
    public AdView(Context context) {
        super(context);
    }

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AdView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * A value of 0 returns without touching RefreshAdTime or scheduling anything; any other value
     * is stored and starts the refresh cycle.
     */
    private void setRefreshTime(int refreshAdTime) {
        if (refreshAdTime == 0) {
            return;
        } else {
            this.RefreshAdTime = refreshAdTime;
            refreshAD();
        }
    }

    /**
     * Removes the shown views and both pending runnables. Tasks already started are not cancelled
     * here, so their listener callbacks may still arrive after this call.
     */
    public void releaseAd() {
        removeAllViews();
        refreshAdHandler.removeCallbacks(refreshAdRunnable);
        activeViewHandler.removeCallbacks(activeViewRunnable);
    }

    /**
     * Records the requested size both as the fixed request (init_ad_*) and as the current size
     * (ad_*), since a server size code may later replace the current one, then requests at once.
     */
    public void getAd(int zone, AdSize ad) {
        this.Zone = zone;
        this.ad_W = ad.getAdWidth();
        this.init_ad_W = ad.getAdWidth();
        this.ad_H = ad.getAdHeight();
        this.init_ad_H = ad.getAdHeight();

        // Density is stored before the request starts; setBannerAd reads the metrics again itself.
        DisplayMetrics dm = new DisplayMetrics();
        WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getMetrics(dm);
        this.dDensity = dm.density;

        requestAd();
    }

    /**
     * true sets a refresh every 120000 ms (two minutes); false sets 0, which setRefreshTime
     * ignores. getAd runs first, so the first request goes out at once and the first refresh
     * follows 120 s later.
     */
    public void getAd(int zone, AdSize ad, boolean refreshAd) {
        if (refreshAd) {
            RefreshAdTime = 120000;
        } else {
            if (refreshAd == false) {
                RefreshAdTime = 0;
            }
        }
        getAd(zone, ad);
        setRefreshTime(RefreshAdTime);
    }

    /**
     * Clears the current views before asking for a new ad, so on refresh the old ad disappears
     * while the new one loads. The listener receives either an error message or the parsed
     * response; its third-party callback is left empty for this request.
     */
    private void requestAd() {
        removeAllViews();
        final AdManage.AdRequest adRequest = new AdManage.AdRequest(getContext());

        adRequest.setZoneId(String.valueOf(Zone));

        adRequest.setOnAdManageLoaded(new AdManageListener() {

            @Override
            public void getThirdPartyJsonObj(final WebServiceDO.thirdPartyItem rdo) {
            }

            @Override
            public void getOnRequestErrorURL(String msg) {
                // A non-empty message is treated as an error-report URL and sent through
                // setFeebackTrack type 5, which appends zone, id and device parameters.
                if (!"".equals(msg)) {
                    setFeebackTrack(5, msg);
                }
                // A failed request ends the refresh cycle; the host must call getAd again to
                // resume.
                refreshAdHandler.removeCallbacks(refreshAdRunnable);
                if (mAdViewListener != null)
                    mAdViewListener.OnAdViewLoadFail();
            }

            @Override
            public void getJsonObj(WebServiceDO.ResultDO rdo, String andid) {
                // Andid is stored before setAd so the tracking and error URLs built for this ad
                // carry the new id.
                Andid = andid;
                setAd(rdo);
            }
        });

        adRequest.execute();
    }

    /**
     * Checks the response and picks a preparation step by bannerType. Success for HTML and video
     * banners is reported at once; image types wait for DownloadTask or httpStatusCode to finish.
     */
    private void setAd(WebServiceDO.ResultDO rdo) {

        if (rdo != null) {
            this.rdo = rdo;

            if (outputDebugInfo) {
                Log.d(TAG, AdManage.AdRequest.jsonValue);
            }

            // Result "0" means no ad. Unlike the other failure branches here, the refresh callback
            // stays in place, so a refreshing view asks again at the next interval.
            if (this.rdo.result.equals("0")) {
                //noAD
                if (mAdViewListener != null)
                    mAdViewListener.OnAdViewLoadFail();
            } else {
                // Resizing comes first so that layout in setBannerAd and the iframe size in
                // buildTypeWebView use a size code sent by the server.
                setBannerSize(this.rdo);

                // Example for type 1: bannerImage "img/Banner.GIF" lower-cases to contain ".gif",
                // so only its HTTP status is checked here and the bytes are fetched in show();
                // "img/banner.png" is downloaded and decoded now by DownloadTask.
                switch (this.rdo.item.bannerType) {
                    case 1:
                        if (this.rdo.item.bannerImage.toLowerCase().contains(".gif")) {
                            adGifImageUrl = this.rdo.item.bannerImage;
                            mMyTask = new httpStatusCode().execute(adGifImageUrl);
                        } else {
                            mMyTask = new DownloadTask().execute(this.rdo.item.bannerImage);
                        }
                        break;
                    // HTML needs no prefetch; the markup in bannerImage is loaded when show()
                    // builds the WebView.
                    case 3://HTML
                        if (mAdViewListener != null)
                            mAdViewListener.OnAdViewLoadSuccess();
                        break;
                    // Type 7 carries a page URL in bannerImage; only a 200 status is required
                    // here, and show() embeds the page in an iframe.
                    case 7:
                        mMyTask = new httpStatusCode().execute(this.rdo.item.bannerImage);
                        break;
                    case 9://ImageText
                        if (this.rdo.item.imagURL.toLowerCase().contains(".gif")) {
                            adGifImageUrl = this.rdo.item.imagURL;
                            mMyTask = new httpStatusCode().execute(adGifImageUrl);
                        } else {
                            mMyTask = new DownloadTask().execute(this.rdo.item.imagURL);
                        }
                        break;
                    // The still image for the lower part of the video ad is downloaded now; the
                    // video itself streams from v_videoUrl once show() lays the ad out.
                    case 11:/*Video to Image*/
                        mAudioManager = (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
                        setVideo2Image();
                        break;
                    case 12:/*Video Banner*/
                        if (mAdViewListener != null)
                            mAdViewListener.OnAdViewLoadSuccess();
                        break;
                    // Unknown banner types stop refreshes and report failure.
                    default:
                        refreshAdHandler.removeCallbacks(refreshAdRunnable);
                        if (mAdViewListener != null)
                            mAdViewListener.OnAdViewLoadFail();
                        break;
                }
            }

        } else {
            // No response at all: an error URL with p of 0 and errorType 1 is sent as a type 5
            // report.
            String url = MessageFormat.format("https://t.adtracker.example/e?p={0}&errorType={1}", "0", "1");

            setFeebackTrack(5, url);

            refreshAdHandler.removeCallbacks(refreshAdRunnable);
            if (mAdViewListener != null)
                mAdViewListener.OnAdViewLoadFail();
        }
    }

    /**
     * Maps server size codes to AdSize constants; codes "1" and "97" share one size, as do "42"
     * and "99". Example: getAd with a 0 by 0 AdSize and bannerSize "3" sets ad_W and ad_H from
     * AdSize.MA320X50.
     */
    private void setBannerSize(WebServiceDO.ResultDO rdo) {
        HashMap<String, AdSize> MySize = new HashMap<String, AdSize>();
        AdSize map;

        if (rdo.item.bannerSize != null && !rdo.item.bannerSize.equals("")) {
            // The server's size code is used only when the caller passed a 0x0 AdSize. A code
            // missing from this table leaves the size as it is.
            if (init_ad_W == 0 && init_ad_H == 0) {
                MySize.put("1", AdSize.MA300X250);
                MySize.put("2", AdSize.MA300X100);
                MySize.put("3", AdSize.MA320X50);
                MySize.put("5", AdSize.MA728X90);
                MySize.put("18", AdSize.MA320X100);
                MySize.put("42", AdSize.MA336X280);
                MySize.put("97", AdSize.MA300X250);
                MySize.put("99", AdSize.MA336X280);

                map = MySize.get(rdo.item.bannerSize);
                if (map != null) {
                    this.ad_W = map.getAdWidth();
                    this.ad_H = map.getAdHeight();
                }
            }
        }
    }

    /**
     * Returns pixels as an unrounded float, e.g. 300 dp at density 2.625 gives 787.5; the layout
     * code truncates the same product to int instead.
     */
    public float adWidth() {
        return (float) ad_W * dDensity;
    }

    public float adHeight() {
        return (float) ad_H * dDensity;
    }

    /**
     * Fetches the still image for type 11; its result lands in bitmapList like any other image.
     */
    private void setVideo2Image() {
        mMyTask = new DownloadTask().execute(rdo.item.v_imageUrl);
    }

    /**
     * Downloads and decodes the image URLs passed to execute; this class passes one URL. errorURL
     * keeps the latest problem so onPostExecute can report it when the first bitmap is missing.
     */
    private class DownloadTask extends AsyncTask<String, Integer, List<Bitmap>> {
        String errorURL;

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected List<Bitmap> doInBackground(String... urls) {
            List<Bitmap> mBitmap = new ArrayList<Bitmap>();

            HttpURLConnection conn = null;

            // The connection variable is reused per URL; the finally block disconnects it, also
            // before a return from inside the try or a catch.
            for (int i = 0, size = urls.length; i < size; i++) {
                try {
                    // A null or empty URL stops the task and returns what was collected so far;
                    // with one URL that is an empty list, which onPostExecute treats as failure.
                    if (urls[i] != null && urls[i].length() >= 1) {
                        URL apkUrl = new URL(urls[i]);
                        conn = (HttpURLConnection) apkUrl.openConnection();
                        conn.setDoInput(true);
                        conn.connect();
                        // A failed decode still appends null, so index 0 is null and onPostExecute
                        // reports failure with the errorURL set here.
                        if (conn.getResponseCode() == 200) {
                            InputStream in = conn.getInputStream();
                            Bitmap bitmap = BitmapFactory.decodeStream(in);
                            if (bitmap == null)
                                errorURL = MessageFormat.format("https://t.adtracker.example/e?p={0}&errorType={1}", rdo.item.p.replace(":", ","), "2");
                            mBitmap.add(bitmap);
                        } else {
                            // Non-200 responses add nothing; the loop moves to the next URL.
                            errorURL = MessageFormat.format("https://t.adtracker.example/e?p={0}&errorType={1}", rdo.item.p.replace(":", ","), "2");
                        }
                    } else {
                        errorURL = MessageFormat.format("https://t.adtracker.example/e?p={0}&errorType={1}", rdo.item.p.replace(":", ","), "2");
                        return mBitmap;
                    }
                } catch (IOException e) {
                    // Colons in p become commas in the error URL; the exception is then reported
                    // under the label "IOException" and the partial list is returned.
                    errorURL = MessageFormat.format("https://t.adtracker.example/e?p={0}&errorType={1}", rdo.item.p.replace(":", ","), "2");

                    AdManage adm = new AdManage();

                    if (String.valueOf(Zone).length() < 1)
                        Zone = 0;

                    if (Andid.length() < 1)
                        Andid = "0";

                    String model = DeviceInfo.getDeviceName();
                    if (model == null || model.length() < 0)
                        model = "No Data";
                    String os = Build.VERSION.RELEASE;
                    if (os == null || os.length() < 0)
                        os = "No Data";

                    // Report text example: lines "ADID=0", "P=" plus p, "SDK=3.8.1", "Device=" and
                    // "OS=" with model and release, then the separator line, a blank line and the
                    // stack trace.
                    String data = String.format("ADID=%s\nP=%s\nSDK=%s\nDevice=%s\nOS=%s\n<-------------------->\n", Andid, rdo.item.p, "3.8.1", model, os);
                    CharArrayWriter caw = new CharArrayWriter();
                    PrintWriter tout = new PrintWriter(caw);
                    e.printStackTrace(tout);
                    tout.close();
                    data = String.format("%s\n%s", data, caw.toString());
                    adm.sendException(String.valueOf(Zone), Andid, data, "IOException");
                    return mBitmap;
                } catch (Exception e) {
                    // Any other exception is reported the same way under the label "Exception",
                    // and the partial list is returned.
                    errorURL = MessageFormat.format("https://t.adtracker.example/e?p={0}&errorType={1}", rdo.item.p.replace(":", ","), "2");

                    AdManage adm = new AdManage();

                    if (String.valueOf(Zone).length() < 1)
                        Zone = 0;

                    if (Andid.length() < 1)
                        Andid = "0";

                    String model = DeviceInfo.getDeviceName();
                    if (model == null || model.length() < 0)
                        model = "No Data";
                    String os = Build.VERSION.RELEASE;
                    if (os == null || os.length() < 0)
                        os = "No Data";

                    String data = String.format("ADID=%s\nP=%s\nSDK=%s\nDevice=%s\nOS=%s\n<-------------------->\n", Andid, rdo.item.p, "3.8.1", model, os);
                    CharArrayWriter caw = new CharArrayWriter();
                    PrintWriter tout = new PrintWriter(caw);
                    e.printStackTrace(tout);
                    tout.close();
                    data = String.format("%s\n%s", data, caw.toString());
                    adm.sendException(String.valueOf(Zone), Andid, data, "Exception");
                    return mBitmap;
                } finally {
                    if (conn != null) {
                        conn.disconnect();
                    }
                }
            }
            return mBitmap;
        }

        @Override
        protected void onPostExecute(List<Bitmap> result) {
            try {
                if (result != null && result.size() >= 1 && result.get(0) != null && !"".equals(result.get(0))) {
                    bitmapList = result;
                    if (mAdViewListener != null)
                        mAdViewListener.OnAdViewLoadSuccess();
                } else {
                    // Failure sends the stored errorURL as a type 5 report and stops refreshes
                    // before telling the listener.
                    setFeebackTrack(5, errorURL);
                    refreshAdHandler.removeCallbacks(refreshAdRunnable);
                    if (mAdViewListener != null)
                        mAdViewListener.OnAdViewLoadFail();
                }
            } catch (NullPointerException e) {
                // A NullPointerException inside this callback is reported twice: its stack trace
                // through sendException, and an errorType 7 URL tagged with the exception name.
                AdManage adm = new AdManage();
                CharArrayWriter caw = new CharArrayWriter();
                PrintWriter tout = new PrintWriter(caw);
                e.printStackTrace(tout);
                tout.close();
                String data = String.format(caw.toString());
                adm.sendException(String.valueOf(Zone), Andid, data, "NullPointerException");
                String url = MessageFormat.format("https://t.adtracker.example/e?p={0}&errorType={1}", "0", "7") + "&lineNum=3&exception=NullPointerException";
                setFeebackTrack(5, url);
            }
        }
    }


    /**
     * Adds the built view and its overlays at pixel sizes from ad_W, ad_H and density, then, for
     * ads with an impression URL and a p value, starts impression and viewability tracking. A null
     * view returns before any tracking.
     */
    private void setBannerAd(View mView) {
        if (mView == null) {
            return;
        }

        DisplayMetrics dm = new DisplayMetrics();
        WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getMetrics(dm);
        float density = dm.density;
        Log.d("density", String.valueOf(density));
        // Types 1 and 3 use the view as the whole ad. The icon is square, 6% of the pixel width on
        // both sides, anchored to the bottom-right of the child with id 1. Example: 320 by 50 at
        // density 2 gives a 640 by 100 view and a 38 by 38 icon (640 × 0.06 = 38.4).
        if (rdo.item.bannerType == 1 || rdo.item.bannerType == 3) {
            RelativeLayout.LayoutParams params1 = new RelativeLayout.LayoutParams((int) (ad_W * density), (int) (ad_H * density));
            addView(mView, params1);

            View mDMPview = getFactoryIcon(rdo.item, mView);
            if (mDMPview != null) {
                RelativeLayout.LayoutParams params5 = new RelativeLayout.LayoutParams((int) (ad_W * density * 0.06), (int) (ad_W * density * 0.06));
                params5.addRule(RelativeLayout.ALIGN_RIGHT, mView.getId());
                params5.addRule(RelativeLayout.ALIGN_BOTTOM, mView.getId());
                addView(mDMPview, params5);
            }
        } else if (rdo.item.bannerType == 7) {
            RelativeLayout.LayoutParams params1 = new RelativeLayout.LayoutParams((int) (ad_W * density), (int) (ad_H * density));
            addView(mView, params1);

            // A blank view over the WebView takes taps for type 7. The WebViewClient opens nothing
            // for type 7, so this overlay is the click path; it opens bannerUrl only when
            // bannerUrlType is "2".
            View handlerColumn = new View(getContext());
            handlerColumn.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (rdo.item.bannerUrlType != null) {
                        if (rdo.item.bannerUrlType.equals("2")) {
                            onClickAd(rdo.item.bannerUrl);
                        }
                    }
                }
            });

            // params1 is the same object already given to the WebView, so both views share one
            // size and the overlay, added later, lies on top.
            params1.setMargins(0, 0, 0, 0);
            addView(handlerColumn, params1);

            View mDMPview = getFactoryIcon(rdo.item, mView);
            if (mDMPview != null) {
                RelativeLayout.LayoutParams params5 = new RelativeLayout.LayoutParams((int) (ad_W * density * 0.06), (int) (ad_W * density * 0.06));
                params5.addRule(RelativeLayout.ALIGN_RIGHT, mView.getId());
                params5.addRule(RelativeLayout.ALIGN_BOTTOM, mView.getId());
                addView(mDMPview, params5);
            }
        } else if (rdo.item.bannerType == 9) {
            // Image-text ads combine the image with a bold three-line title, a three-line body, an
            // advertiser label with a fixed prefix and a button; setImageTextAd places them.
            TextView mTitle = new TextView(getContext());
            mTitle.setText(rdo.item.tilte);
            mTitle.setLines(3);
            mTitle.setEllipsize(TextUtils.TruncateAt.END);
            mTitle.setTextSize(15f);
            mTitle.setTextColor(Color.parseColor("#000000"));
            mTitle.getPaint().setFakeBoldText(true);

            TextView mText = new TextView(getContext());
            mText.setText(rdo.item.body);
            mText.setTextSize(12f);
            mText.setLines(3);
            mText.setEllipsize(TextUtils.TruncateAt.END);
            mText.setTextColor(Color.parseColor("#000000"));

            TextView mAdvertiser = new TextView(getContext());
            mAdvertiser.setText("贊助" + rdo.item.advertiser);
            mAdvertiser.setTextSize(11f);

            Button mButton = new Button(getContext());
            mButton.setText(rdo.item.buttonText);
            mButton.setTextSize(12f);
            mButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (rdo.item.bannerUrlType != null) {
                        if (rdo.item.bannerUrlType.equals("2")) {
                            onClickAd(rdo.item.bannerUrl);
                        }
                    }
                }
            });

            setImageTextAd((int) (ad_W * density), (int) (ad_H * density), mView, mTitle, mText, mAdvertiser, mButton);
        } else if (rdo.item.bannerType == 11) {
            // Type 11: the video takes the upper part and the downloaded still image the lower
            // part; see setVideo2Ad.
            VideoView mVideoView = new VideoView(getContext());
            setVideo2Ad((int) (ad_W * density), (int) (ad_H * density), mView, mVideoView);
        } else if (rdo.item.bannerType == 12) {
            // Type 12 gets a fresh VideoView here; the view built in show() served only to pass
            // the null check above.
            VideoView mVideoView = new VideoView(getContext());
            setVideoBanner((int) (ad_W * density), (int) (ad_H * density), mVideoView);
        }
        // The whole ad area gets an opaque white background behind the children.
        this.setBackgroundColor(Color.parseColor("#ffffffff"));

        invalidate();
        //Tracking
        if (!rdo.item.impTarck.equals("") && rdo.item.p != null) {
            // Order of the pings: the server impression URL with "&d=2", the DMP view URL, the SDK
            // impression URL, then the pixel URL. Viewability flags are reset before the listeners
            // are registered because both listeners act only while firstAdLocal is true;
            // third-party URLs are fetched last.
            setFeebackTrack(1, rdo.item.impTarck);

            setFeebackTrack(2, "");

            velvozoDMP_URL(1);

            setFeebackTrack(6, "");

            resetActiveViewState();

            setActiveViewLog();

            setThirdPartyTrackUrl();
        }

    }

    /**
     * Must follow OnAdViewLoadSuccess: it reads rdo and, for image types, bitmapList. Called
     * earlier, the resulting NullPointerException is caught and sent as an errorType 7 report and
     * nothing is shown.
     */
    public void show() {
        try {
            View mView = null;
            if (rdo.item.bannerType == 1) {
                if (rdo.item.bannerImage.toLowerCase().contains(".gif")) {
                    mView = buildTypeGifView(adGifImageUrl);
                } else {
                    mView = buildTypeImageView(bitmapList.get(0));
                }
            } else if (rdo.item.bannerType == 3 || rdo.item.bannerType == 7) {
                mView = buildTypeWebView(rdo.item);
            } else if (rdo.item.bannerType == 9) {
                if (rdo.item.imagURL.toLowerCase().contains(".gif")) {
                    mView = buildTypeGifView(adGifImageUrl);
                } else {
                    mView = buildTypeImageView(bitmapList.get(0));
                }
            } else if (rdo.item.bannerType == 11) {
                mView = buildTypeImageView(bitmapList.get(0));
            } else if (rdo.item.bannerType == 12) {
                mView = new VideoView(getContext());
            }
            setBannerAd(mView);
        } catch (NullPointerException e) {
            String error = MessageFormat.format("https://t.adtracker.example/e?p={0}&errorType={1}", "0", "7") + "&lineNum=1&exception=NullPointerException";
            setFeebackTrack(5, error);
        }
    }

    /**
     * Returns the view at once; the GIF bytes are fetched again in the background and animation
     * starts when they arrive, so the area stays blank until then. Id 1 lets setBannerAd anchor
     * the icon to it.
     */
    private View buildTypeGifView(String image) {
        final GifImageView adImage = new GifImageView(getContext());
        new GifDataDownloader() {
            @Override
            protected void onPostExecute(byte[] result) {
                adImage.setBytes(result);
                adImage.startAnimation();
            }
        }.execute(image);
        adImage.setId(1);
        adImage.setP(rdo.item.p.replace(":", ","));
        adImage.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (rdo.item.bannerUrlType != null) {
                    if (rdo.item.bannerUrlType.equals("2")) {
                        onClickAd(rdo.item.bannerUrl);
                    }
                }
            }
        });
        adImage.setScaleType(ImageView.ScaleType.FIT_XY);
        return adImage;
    }

    /**
     * FIT_XY stretches the bitmap to the ad box, so a bitmap with another aspect ratio is
     * distorted rather than cropped. Id 1 serves the same anchoring as in the GIF view.
     */
    private View buildTypeImageView(Bitmap image) {
        ImageView adImage = new ImageView(getContext());
        adImage.setImageBitmap(image);
        adImage.setId(1);
        adImage.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                if (rdo.item.bannerUrlType != null) {
                    if (rdo.item.bannerUrlType.equals("2")) {
                        onClickAd(rdo.item.bannerUrl);
                    }
                }
            }
        });
        adImage.setScaleType(ImageView.ScaleType.FIT_XY);
        return adImage;
    }

    /**
     * Builds a WebView for type 3 (markup in bannerImage) or type 7 (a page URL in bannerImage
     * shown in an iframe). JavaScript and DOM storage are on, scroll bars off, and the cache is
     * cleared on each build.
     */
    private View buildTypeWebView(final WebServiceDO.ItemDO Item) {
        final WebView adHtml = new WebView(getContext());
        String temp;

        adHtml.setBackgroundColor(Color.TRANSPARENT);
        adHtml.clearCache(true);
        adHtml.setVerticalScrollBarEnabled(false);
        adHtml.setHorizontalScrollBarEnabled(false);
        adHtml.getSettings().setJavaScriptEnabled(true);
        adHtml.getSettings().setDomStorageEnabled(true);
        adHtml.getSettings().setDisplayZoomControls(false);
        WebView.setWebContentsDebuggingEnabled(DEVELOPER_MODE);
        adHtml.getSettings().setUseWideViewPort(true);
        adHtml.getSettings().setLoadWithOverviewMode(true);
        // Returning true for every URL keeps the WebView from navigating itself. For type 3,
        // clickMarco "0" opens the URL the page asked for and any other value opens bannerUrl;
        // type 7 navigations are dropped here and its clicks come from the overlay added in
        // setBannerAd.
        adHtml.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (Item.bannerType == 3) {

                    if (rdo.item.clickMarco.equals("0")) {
                        onClickAd(url);
                    } else {
                        onClickAd(Item.bannerUrl);
                    }
                }
                return true;
            }
        });

        // The iframe is sized with the unscaled ad_W and ad_H, e.g. width 320 and height 50,
        // inside a body with no padding or margin.
        if (Item.bannerType == 7) {
            temp = "<html><head><meta name=\"viewport\" content=\"width=device-width, user-scalable=yes\" />  <style> body{ padding: 0; margin: 0; } </style></head><body>" + MessageFormat.format("<iframe width=\"{0}\" height=\"{1}\" src=\"{2}\" frameborder=\"0\"></iframe>", ad_W, ad_H, Item.bannerImage) + "</body></html>";
            AdManage.loadHtml(adHtml, temp);
        } else {
            temp = Item.bannerImage;

            // Markup that already contains a meta tag is loaded unchanged; other markup is wrapped
            // in a document whose head sets UTF-8 and a device-width viewport, so "<body><img
            // src=a.png></body>" ends up right after that head.
            if (temp.contains("<meta")) {
                AdManage.loadHtml(adHtml, temp);
            } else {
                temp = "<!DOCTYPE html> <html lang=\"en\">\n" +
                        "<head>\n" +
                        "<meta charset=\"UTF-8\">\n" +
                        "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1.0\">\n" +
                        "<meta http-equiv=\"X-UA-Compatible\" content=\"ie=edge\">\n<" +
                        "/head>\n" +
                        temp + "\n" +
                        "</html>";
                AdManage.loadHtml(adHtml, temp);
            }
        }
        adHtml.setId(1);
        return adHtml;
    }

    /**
     * Takes the pixel box dm_w by dm_h and picks one of three layouts by the dp size; all children
     * are added to this AdView with margins, and the white RelativeLayout only paints the
     * background. For any other size only the background, the click overlay and the icon are
     * added.
     */
    private void setImageTextAd(int dm_w, int dm_h, View image, View tv, View td, View ta, View button) {
        LayoutParams adParameter = new LayoutParams(dm_w, dm_h);

        RelativeLayout mRelativeLayout = new RelativeLayout(getContext());
        mRelativeLayout.setBackgroundColor(Color.parseColor("#ffffff"));
        addView(mRelativeLayout, adParameter);

        if (ad_W == 300 && ad_H == 250) {
            // 300x250: the image is 90% of the width at 16:9, centred; the text band below splits
            // 20% title and 55% body. Example at density 2 (600 by 500): image 540 by 303 at side
            // margin 30 and top 15, text band 500 − 318 = 182, title 36 high, body 100 high. These
            // locals hide the Width and Height fields.
            int Width = (int) (dm_w * 0.9);
            int Height = (int) (9.0 * (dm_w * 0.9) / 16.0);

            LayoutParams adParameter1 = new LayoutParams(Width, Height);
            int img_margin_top = (int) (dm_h * 0.03);
            int margin_sleft_Right = (int) ((dm_w - Width) / 2);
            adParameter1.setMargins(margin_sleft_Right, img_margin_top, margin_sleft_Right, 0);
            addView(image, adParameter1);

            int textHight = dm_h - (Height + img_margin_top);

            LayoutParams adParameter2 = new LayoutParams(Width, (int) (textHight * 0.20));
            adParameter2.setMargins(margin_sleft_Right, (img_margin_top + Height), margin_sleft_Right, 0);
            addView(tv, adParameter2);

            LayoutParams adParameter3 = new LayoutParams(Width, (int) (textHight * 0.55));
            adParameter3.setMargins(margin_sleft_Right, (img_margin_top + Height) + (int) (textHight * 0.20), margin_sleft_Right, 0);
            addView(td, adParameter3);

            // Advertiser label and button sit near the bottom at fixed fractions of the width.
            // Example with dm_w 600 and dm_h 500: label top 500 − 36 = 464; button 189 by 67 at
            // left 30 + 297 = 327 and top 440.
            LayoutParams adParameter4 = new LayoutParams((int) ((dm_w * 0.9) * 0.25), (int) (textHight * 0.15));
            adParameter4.setMargins(margin_sleft_Right, dm_h - (int) (dm_w * 0.06), 0, 0);
            addView(ta, adParameter4);

            LayoutParams adParameter5 = new LayoutParams((int) ((dm_w * 0.9) * 0.35), (int) (textHight * 0.37));
            adParameter5.setMargins(margin_sleft_Right + (int) ((dm_w * 0.9) * 0.55), dm_h - (int) (dm_w * 0.06) - (int) (dm_w * 0.04), 0, 0);
            addView(button, adParameter5);

        } else if (ad_W == 300 && ad_H == 100) {
            // 300x100: a 16:9 image at 80% of the height on the left, the title to its right, the
            // advertiser label below the title; body and button are not added here. Example at
            // density 2 (600 by 200): image 284 by 160, top margin 20, left 18; title 298 by 100
            // at left 302; label 113 by 30 at left 316, top 160.
            LayoutParams adParameter1 = new LayoutParams((int) (16.0 * (dm_h * 0.8) / 9.0), (int) (dm_h * 0.8));
            int margin_sleft_Right = (dm_h - (int) (dm_h * 0.8)) / 2;
            int img_margin_left = (int) (dm_w * 0.03);
            adParameter1.setMargins(img_margin_left, margin_sleft_Right, 0, 0);
            addView(image, adParameter1);

            LayoutParams adParameter2 = new LayoutParams((int) (dm_w - ((int) (16.0 * (dm_h * 0.8) / 9.0)) - img_margin_left), (int) (0.5 * dm_h));
            adParameter2.setMargins(img_margin_left + (int) (16.0 * (dm_h * 0.8) / 9.0), margin_sleft_Right, 0, 0);
            addView(tv, adParameter2);

            LayoutParams adParameter4 = new LayoutParams((int) (0.4 * ((int) (16.0 * (dm_h * 0.8) / 9.0))), (int) (0.15 * dm_h));
            adParameter4.setMargins(img_margin_left + (int) (16.0 * (dm_h * 0.8) / 9.0) + (int) (0.05 * ((int) (16.0 * (dm_h * 0.8) / 9.0))), (int) (dm_h * 0.8), 0, 0);
            addView(ta, adParameter4);
        } else if (ad_W == 320 && ad_H == 100) {
            LayoutParams adParameter1 = new LayoutParams((int) (16.0 * (dm_h * 0.85) / 9.0), (int) (dm_h * 0.85));
            int margin_top = (dm_h - (int) (dm_h * 0.85)) / 2;
            int img_margin_left = (int) (dm_w * 0.03);
            adParameter1.setMargins(img_margin_left, margin_top, 0, margin_top);
            addView(image, adParameter1);

            LayoutParams adParameter2 = new LayoutParams((int) (dm_w - ((int) (16.0 * (dm_h * 0.85) / 9.0)) - img_margin_left), (int) (0.5 * dm_h));
            adParameter2.setMargins(img_margin_left + (int) (16.0 * (dm_h * 0.85) / 9.0), margin_top, 0, 0);
            addView(tv, adParameter2);

            LayoutParams adParameter4 = new LayoutParams((int) (0.6 * ((int) (16.0 * (dm_h * 0.85) / 9.0))), (int) (0.15 * dm_h));
            adParameter4.setMargins(img_margin_left + (int) (16.0 * (dm_h * 0.85) / 9.0) + (int) (0.05 * ((int) (16.0 * (dm_h * 0.85) / 9.0))), (int) (dm_h * 0.85) - margin_top, 0, 0);
            addView(ta, adParameter4);
        }

        // A transparent overlay the size of the ad is added after the content, so it lies on top
        // and takes taps across the whole box, the button area included; both open the same
        // bannerUrl.
        LayoutParams adParameter1 = new LayoutParams(dm_w, dm_h);
        View Column = new View(getContext());
        Column.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (rdo.item.bannerUrlType != null) {
                    if (rdo.item.bannerUrlType.equals("2")) {
                        onClickAd(rdo.item.bannerUrl);
                    }
                }
            }
        });
        adParameter1.setMargins(0, 0, 0, 0);
        addView(Column, adParameter1);

        // There is no anchor view here, so the icon is placed by margins at the bottom-right.
        // Example with dm_w 600 and dm_h 500: a 36 by 36 icon at left 564 and top 464.
        LayoutParams adParameter3 = new LayoutParams((int) (dm_w * 0.06), (int) (dm_w * 0.06));
        View mDMPview = getFactoryIcon(rdo.item, mRelativeLayout);
        adParameter3.setMargins(dm_w - (int) (dm_w * 0.06), dm_h - (int) (dm_w * 0.06), 0, 0);
        addView(mDMPview, adParameter3);

    }

    /**
     * Splits the box: the top 68% plays v_videoUrl and the bottom 32% shows the still image.
     * Example with dm_h 500: video 340 high at the top, image 160 high with top margin 340.
     */
    private void setVideo2Ad(int dm_w, int dm_h, View image, VideoView mVideoView) {
        LayoutParams adParameter = new LayoutParams(dm_w, dm_h);

        RelativeLayout mRelativeLayout = new RelativeLayout(getContext());
        mRelativeLayout.setBackgroundColor(Color.parseColor("#ffffff"));
        addView(mRelativeLayout, adParameter);

        int Height2 = (int) (0.68 * dm_h);
        RelativeLayout.LayoutParams params1 = new RelativeLayout.LayoutParams(dm_w, Height2);
        params1.setMargins(0, 0, 0, 0);
        addView(mVideoView, params1);

        // Playback is started while the ad is being built; AdVideoView then receives the same
        // VideoView and the response.
        mVideoView.setVideoURI(Uri.parse(rdo.item.v_videoUrl));
        mVideoView.start();

        adVideoView = new AdVideoView(getContext());
        adVideoView.setPlayVideoURL(mVideoView, rdo);

        // This overlay covers only the video area; the image below gets its own click listener.
        LayoutParams params = new LayoutParams(dm_w, Height2);
        View Column1 = new View(getContext());
        Column1.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (rdo.item.bannerUrlType != null) {
                    if (rdo.item.bannerUrlType.equals("2")) {
                        onClickAd(rdo.item.bannerUrl);
                    }
                }
            }
        });
        params.setMargins(0, 0, 0, 0);
        addView(Column1, params);

        // RelativeLayout converts these parameters to its own type when the button is added; with
        // no rules the button sits at the top-left corner, 100 by 100 pixels at any density.
        FrameLayout.LayoutParams adParameter1 = new FrameLayout.LayoutParams(100, 100);
        adParameter1.gravity = Gravity.LEFT;
        adVideoView.setMutButton().setLayoutParams(adParameter1);
        addView(adVideoView.setMutButton(), adParameter1);

        int Height1 = dm_h - Height2;
        LayoutParams adParameter2 = new LayoutParams(dm_w, Height1);
        adParameter2.setMargins(0, Height2, 0, 0);
        addView(image, adParameter2);

        //Image Click on Ad
        image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (rdo.item.bannerUrlType != null) {
                    if (rdo.item.bannerUrlType.equals("2")) {
                        onClickAd(rdo.item.bannerUrl);
                    }
                }
            }
        });
        //Icon on Ad
        LayoutParams params5 = new LayoutParams((int) (dm_w * 0.06), (int) (dm_w * 0.06));
        // The icon's position comes from margins alone, as in setImageTextAd.
        View mDMPview = getFactoryIcon(rdo.item, mRelativeLayout);
        params5.setMargins(dm_w - (int) (dm_w * 0.06), dm_h - (int) (dm_w * 0.06), 0, 0);
        addView(mDMPview, params5);
    }

    /*Build Video Banner*/
    private void setVideoBanner(int dm_w, int dm_h, VideoView mVideoView) {
        // Video-only banner on black: the video is 68% of the height, centred vertically by half
        // the leftover space. Example with dm_h 500: video 340 high with top margin 80.
        LayoutParams adParameter = new LayoutParams(dm_w, dm_h);

        RelativeLayout mRelativeLayout = new RelativeLayout(getContext());
        mRelativeLayout.setBackgroundColor(Color.parseColor("#000000"));
        addView(mRelativeLayout, adParameter);

        int Height2 = (int) (0.68 * dm_h);
        RelativeLayout.LayoutParams params1 = new RelativeLayout.LayoutParams(dm_w, Height2);
        int is_join = dm_h - Height2;
        params1.setMargins(0, is_join / 2, 0, 0);
        addView(mVideoView, params1);

        mVideoView.setVideoURI(Uri.parse(rdo.item.v_videoUrl));
        mVideoView.start();

        adVideoView = new AdVideoView(getContext());
        adVideoView.setPlayVideoURL(mVideoView, rdo);


        // The click overlay has the video's height and no top margin, and is added after the video
        // so it lies on top and receives the taps.
        LayoutParams adS = new LayoutParams(dm_w, Height2);
        View Column = new View(getContext());
        Column.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (rdo.item.bannerUrlType != null) {
                    if (rdo.item.bannerUrlType.equals("2")) {
                        onClickAd(rdo.item.bannerUrl);
                    }
                }
            }
        });
        adS.setMargins(0, 0, 0, 0);
        addView(Column, adS);

        //Video mute button
        FrameLayout.LayoutParams adParameter3 = new FrameLayout.LayoutParams(100, 100);
        adParameter3.gravity = Gravity.LEFT;
        adVideoView.setMutButton().setLayoutParams(adParameter3);
        addView(adVideoView.setMutButton(), adParameter3);

        LayoutParams params5 = new LayoutParams((int) (dm_w * 0.06), (int) (dm_w * 0.06));
        View mDMPview = getFactoryIcon(rdo.item, mRelativeLayout);
        params5.setMargins(dm_w - (int) (dm_w * 0.06), dm_h - (int) (dm_w * 0.06), 0, 0);
        addView(mDMPview, params5);
    }

    /**
     * Returns a clickable icon view. With iconDisplay "1" it shows the built-in logo bitmap when
     * icon is empty, or downloads the icon URL in the background; for other values the view stays
     * empty but callers still add it and it stays clickable. A tap opens a fixed network page; a
     * failure to start it is reported through sendException.
     */
    private View getFactoryIcon(WebServiceDO.ItemDO Item, View mView) {
        ImageView adIcon = new ImageView(getContext());
        if (Item.iconDisplay.equals("1")) {
            if (Item.icon.equals("")) {
                loadBitmapFromSrc(adIcon, AdImage.mfLogo());
            } else {
                downloadAndDisplayImage(Item.icon, adIcon);
            }
        }

        adIcon.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    Uri uri = Uri.parse("http://www.adnetwork.example");
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    getContext().startActivity(intent);

                } catch (android.content.ActivityNotFoundException anfe) {

                    AdManage adm = new AdManage();

                    if (String.valueOf(Zone).length() < 1)
                        Zone = 0;

                    if (Andid.length() < 1)
                        Andid = "0";

                    String model = DeviceInfo.getDeviceName();
                    if (model == null || model.length() < 0)
                        model = "No Data";
                    String os = Build.VERSION.RELEASE;
                    if (os == null || os.length() < 0)
                        os = "No Data";

                    String data = String.format("ADID=%s\nP=%s\nSDK=%s\nDevice=%s\nOS=%s\n<-------------------->\n", Andid, rdo.item.p, "3.8.1", model, os);
                    CharArrayWriter caw = new CharArrayWriter();
                    PrintWriter tout = new PrintWriter(caw);
                    anfe.printStackTrace(tout);
                    tout.close();
                    data = String.format("%s\n%s", data, caw.toString());
                    adm.sendException(String.valueOf(Zone), Andid, data, "ActivityNotFoundException");

                } catch (Exception anfe) {
                    AdManage adm = new AdManage();

                    if (String.valueOf(Zone).length() < 1)
                        Zone = 0;

                    if (Andid.length() < 1)
                        Andid = "0";

                    String model = DeviceInfo.getDeviceName();
                    if (model == null || model.length() < 0)
                        model = "No Data";
                    String os = Build.VERSION.RELEASE;
                    if (os == null || os.length() < 0)
                        os = "No Data";

                    String data = String.format("ADID=%s\nP=%s\nSDK=%s\nDevice=%s\nOS=%s\n<-------------------->\n", Andid, rdo.item.p, "3.8.1", model, os);
                    CharArrayWriter caw = new CharArrayWriter();
                    PrintWriter tout = new PrintWriter(caw);
                    anfe.printStackTrace(tout);
                    tout.close();
                    data = String.format("%s\n%s", data, caw.toString());
                    adm.sendException(String.valueOf(Zone), Andid, data, "Exception");
                }
            }
        });

        return adIcon;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Stores the width from the measure spec after the normal RelativeLayout measurement.
        ParentWidth = MeasureSpec.getSize(widthMeasureSpec);
    }

    private void loadBitmapFromSrc(ImageView iv, Bitmap mBitmap) {
        iv.setImageBitmap(mBitmap);

    }

    /**
     * Decodes a raw resource by id into the view on the calling thread.
     */
    private void loadActionBitmapFromSrc(ImageView iv, int src) {

        // loading image from raw folder
        iv.setImageBitmap(BitmapFactory.decodeStream(getResources().openRawResource(src)));

    }

    /**
     * The task reads url captured from the enclosing call, not its execute arguments, which is why
     * execute runs with none. A null bitmap leaves the icon as it was.
     */
    private void downloadAndDisplayImage(String url, final ImageView iv) {
        class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {
            protected void onPreExecute() {
            }

            protected Bitmap doInBackground(String... urls) {
                if (url.length() == 0 || url.length() < 1)
                    return null;
                Bitmap bm = loadImage(url);
                return bm;
            }

            protected void onPostExecute(Bitmap bm) {
                if (bm == null)
                    return;
                iv.setImageBitmap(bm);
            }
        }
        // call download
        DownloadImageTask downloadPic = new DownloadImageTask();
        downloadPic.execute();
    }


    /**
     * Decodes the body whatever the HTTP status; a response that is not an image gives null, as
     * does any exception, which is printed rather than reported. The connection is disconnected
     * whenever one was opened.
     */
    private static Bitmap loadImage(String url) {
        Bitmap bitmap = null;
        HttpURLConnection conn = null;
        try {
            if (url.length() == 0 || url.length() < 1)
                return bitmap;
            URL imageURL = new URL(url);
            // get connection
            conn = (HttpURLConnection) imageURL.openConnection();
            conn.setDoInput(true);
            conn.connect();
            // parse stream
            final Bitmap mBitmap = BitmapFactory.decodeStream(conn.getInputStream());
            bitmap = mBitmap;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
        return bitmap;
    }

    /**
     * Checks that a creative URL answers 200 without reading the body. doInBackground yields 0 for
     * a null or empty URL, −1 after an exception (reported first), otherwise the status code;
     * onPostExecute treats anything but 200, e.g. 404, as failure and stops refreshes.
     */
    private class httpStatusCode extends AsyncTask<String, Integer, Integer> {

        @Override
        protected Integer doInBackground(String... json) {

            HttpURLConnection conn = null;
            int responseCode = -1;

            try {
                if (json[0] != null && json[0].length() >= 1) {
                    URL apkUrl = new URL(json[0]);
                    conn = (HttpURLConnection) apkUrl.openConnection();
                    conn.setDoInput(true);
                    conn.connect();
                    responseCode = conn.getResponseCode();
                } else {
                    return 0;
                }
            } catch (IOException e) {

                // The exception report repeats the DownloadTask format: id, p, SDK version,
                // device, OS and stack trace.
                AdManage adm = new AdManage();

                if (String.valueOf(Zone).length() < 1)
                    Zone = 0;

                if (Andid.length() < 1)
                    Andid = "0";

                String model = DeviceInfo.getDeviceName();
                if (model == null || model.length() < 0)
                    model = "No Data";
                String os = Build.VERSION.RELEASE;
                if (os == null || os.length() < 0)
                    os = "No Data";

                String data = String.format("ADID=%s\nP=%s\nSDK=%s\nDevice=%s\nOS=%s\n<-------------------->\n", Andid, rdo.item.p, "3.8.1", model, os);
                CharArrayWriter caw = new CharArrayWriter();
                PrintWriter tout = new PrintWriter(caw);
                e.printStackTrace(tout);
                tout.close();
                data = String.format("%s\n%s", data, caw.toString());
                adm.sendException(String.valueOf(Zone), Andid, data, "IOException");
            } catch (Exception e) {
                AdManage adm = new AdManage();

                if (String.valueOf(Zone).length() < 1)
                    Zone = 0;

                if (Andid.length() < 1)
                    Andid = "0";

                String model = DeviceInfo.getDeviceName();
                if (model == null || model.length() < 0)
                    model = "No Data";
                String os = Build.VERSION.RELEASE;
                if (os == null || os.length() < 0)
                    os = "No Data";

                String data = String.format("ADID=%s\nP=%s\nSDK=%s\nDevice=%s\nOS=%s\n<-------------------->\n", Andid, rdo.item.p, "3.8.1", model, os);
                CharArrayWriter caw = new CharArrayWriter();
                PrintWriter tout = new PrintWriter(caw);
                e.printStackTrace(tout);
                tout.close();
                data = String.format("%s\n%s", data, caw.toString());
                adm.sendException(String.valueOf(Zone), Andid, data, "Exception");
            } finally {
                if (conn != null) {
                    conn.disconnect();
                }
            }
            return responseCode;
        }


        @Override
        protected void onPostExecute(Integer result) {
            if (result == 200) {
                if (mAdViewListener != null)
                    mAdViewListener.OnAdViewLoadSuccess();
            } else {
                refreshAdHandler.removeCallbacks(refreshAdRunnable);
                if (mAdViewListener != null)
                    mAdViewListener.OnAdViewLoadFail();
            }
        }

        @Override
        protected void onPreExecute() {

        }
    }

    /**
     * FLAG_ACTIVITY_NEW_TASK lets the view start an activity from a context that may not be an
     * Activity. Click tracking (the DMP click URL, the SDK click URL, stored third-party click
     * URLs and the listener) runs only after startActivity returns; if no activity can handle the
     * URI, the exception report is sent and none of it runs.
     */
    private void onClickAd(String addrs) {
        try {
            Uri uri = Uri.parse(addrs);

            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getContext().startActivity(intent);

            setFeebackTrack(3, "");

            velvozoDMP_URL(2);

            setThirdPatryClickTrackUrl();

            if (mAdViewListener != null) {
                mAdViewListener.OnAdViewClickToAd();
            }
        } catch (android.content.ActivityNotFoundException anfe) {
            AdManage adm = new AdManage();

            if (String.valueOf(Zone).length() < 1)
                Zone = 0;

            if (Andid.length() < 1)
                Andid = "0";

            String model = DeviceInfo.getDeviceName();
            if (model == null || model.length() < 0)
                model = "No Data";
            String os = Build.VERSION.RELEASE;
            if (os == null || os.length() < 0)
                os = "No Data";

            String data = String.format("ADID=%s\nP=%s\nSDK=%s\nDevice=%s\nOS=%s\n<-------------------->\n", Andid, rdo.item.p, "3.8.1", model, os);
            CharArrayWriter caw = new CharArrayWriter();
            PrintWriter tout = new PrintWriter(caw);
            anfe.printStackTrace(tout);
            tout.close();
            data = String.format("%s\n%s", data, caw.toString());
            adm.sendException(String.valueOf(Zone), Andid, data, "ActivityNotFoundException");
        } catch (Exception anfe) {
            AdManage adm = new AdManage();

            if (String.valueOf(Zone).length() < 1)
                Zone = 0;

            if (Andid.length() < 1)
                Andid = "0";

            String model = DeviceInfo.getDeviceName();
            if (model == null || model.length() < 0)
                model = "No Data";
            String os = Build.VERSION.RELEASE;
            if (os == null || os.length() < 0)
                os = "No Data";

            String data = String.format("ADID=%s\nP=%s\nSDK=%s\nDevice=%s\nOS=%s\n<-------------------->\n", Andid, rdo.item.p, "3.8.1", model, os);
            CharArrayWriter caw = new CharArrayWriter();
            PrintWriter tout = new PrintWriter(caw);
            anfe.printStackTrace(tout);
            tout.close();
            data = String.format("%s\n%s", data, caw.toString());
            adm.sendException(String.valueOf(Zone), Andid, data, "Exception");
        }
    }

    /**
     * Tracking and error URLs from this class go through here. Empty URLs are dropped after the
     * request object is configured; others are sent by an AdManage.feebackURL task carrying the id
     * and zone.
     */
    private void onTrackurl(String url) {
        AdManage.feebackURL fur = new AdManage.feebackURL();

        fur.setAdid(Andid);
        fur.setZoneId(String.valueOf(Zone));

        if (url.length() == 0 || url.length() < 1)
            return;

        fur.execute(url);
    }

    /**
     * Turns a tracking type into a URL and sends it. Type 1 appends "&d=2" to the given impression
     * URL; types 2 and 3 build view and click URLs from p with colons turned into commas, the id,
     * a fixed location "0,0", brand, OS release, network and carrier parameters; type 4 builds the
     * viewability URL from p; type 5 appends zone, id, app id, SDK version and OS parameters to
     * the given error URL; type 6 builds a pixel URL whose host prefix comes from
     * AdManage.setCHTHashid36(Andid). Other values pass uRL through.
     */
    private void setFeebackTrack(int type, String uRL) {

        DeviceInfo info = new DeviceInfo();
        String os = Build.VERSION.RELEASE;
        String devicename = Build.BRAND;

        try {
            if (type == 1) {
                uRL = uRL + "&d=2";
            } else if (type == 2) {
                uRL = MessageFormat.format("https://dmp.datapartner.example/dmpreceiver/viewreceiver?DMP_SR=clickforce&DMP_TYPE=APP&info={0}&appid={1}&gl={2}&os=Android&brand={3}&release={4}&nt={5}&tcn={6}", rdo.item.p.replace(":", ","), Andid, "0,0", devicename, os, info.getNetWork(getContext()), info.getConnectionPara(getContext()).strTcn);
            } else if (type == 3) {
                uRL = MessageFormat.format("https://dmp.datapartner.example/dmpreceiver/clickreceiver?DMP_SR=clickforce&DMP_TYPE=APP&info={0}&appid={1}&gl={2}&os=Android&brand={3}&release={4}&nt={5}&tcn={6}", rdo.item.p.replace(":", ","), Andid, "0,0", devicename, os, info.getNetWork(getContext()), info.getConnectionPara(getContext()).strTcn);
            } else if (type == 4) {
                uRL = MessageFormat.format("https://ad.adtracker.example/adserver/av?p={0}&type=1", rdo.item.p);
            } else if (type == 5) {
                uRL = uRL + "&z=" + Zone + "&anid=" + Andid + "&" + info.getConnectionPara(getContext()).appID + "&sdk=3.8.1&" + info.getConnectionPara(getContext()).osVer;
            } else if (type == 6) {
                uRL = MessageFormat.format("https://{0}.t.ssp.hinet.net/pixel?bd={1}&t={2}", AdManage.setCHTHashid36(Andid), Andid, "cfapp");
            }

            onTrackurl(uRL);
        } catch (NullPointerException e) {

        }

        // A NullPointerException above, for example from a null rdo in types 2 to 4, drops the
        // ping silently; the debug log still runs.
        if (outputDebugInfo) {
            Log.d(TAG, "FeebackTrack_Type(" + type + ")");
        }
    }

    /**
     * Callbacks fire only if a listener is set; setting it before getAd ensures the first load
     * result reaches it.
     */
    public void setOnAdViewLoaded(AdViewListener mAdViewListener) {
        this.mAdViewListener = mAdViewListener;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
    }

    /**
     * Called before setActiveViewLog for each shown ad so its listeners start from a clean state.
     */
    private void resetActiveViewState() {
        this.firstAdLocal = true;
        this.checkview1 = false;
        this.checkview2 = false;
        this.checkview3 = false;
    }

    //ActiveView event log record
    private void setActiveViewLog() {
        // Two paths can send the viewability ping (type 4). Layout path: while neither check flag
        // is set, each layout pass calls onWindowsChanged; if the ad is in the visible band, the
        // same pass schedules the ping one second later and removes this listener. If the first
        // check finds the ad outside the band, checkview1 is set and only the scroll path can
        // fire.
        getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            public void onGlobalLayout() {
                if (firstAdLocal != false && checkview1 == false && checkview2 == false) {
                    onWindowsChanged(true);
                }

                // This check sees the flag that onWindowsChanged may have just set, so a visible
                // ad is handled in the same layout pass. The delayed ping does not check
                // visibility again.
                if (firstAdLocal != false && checkview1 == false && checkview2 == true) {
                    activeViewRunnable = new Runnable() {
                        public void run() {
                            if (outputDebugInfo) {
                                Log.d("ActiveViewLog", "W-ActiveView sent");
                            }

                            setFeebackTrack(4, "");
                        }
                    };

                    activeViewHandler.postDelayed(activeViewRunnable, 1 * 1000);
                    firstAdLocal = false;
                    getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
            }
        });

        // Scroll path: inside a ListView the first scroll only sets checkview1. Later scrolls
        // check visibility; when the ad is in the band, a runnable checks again one second later
        // and sends the ping only if it is still there.
        getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
            public void onScrollChanged() {
                if (getParent() instanceof ListView && checkview1 == false) {
                    checkview1 = true;
                    checkview2 = false;
                } else {
                    if (firstAdLocal != false && checkview1 == true && checkview2 == false) {
                        onWindowsChanged(true);


                        // A runnable is posted only on the scroll where checkview2 turns from
                        // false to true. If the one-second re-check finds the ad outside the band,
                        // checkview2 drops back to false and the next scroll can try again.
                        if (firstAdLocal != false && checkview1 == true && checkview2 == true) {
                            activeViewRunnable = new Runnable() {
                                public void run() {
                                    onWindowsChanged(true);

                                    if (checkview2 == true) {
                                        checkview3 = true;


                                        if (firstAdLocal != false && checkview1 == true && checkview2 == true && checkview3 == true) {
                                            if (outputDebugInfo) {
                                                Log.d("ActiveViewLog", "S-ActiveView sent");
                                            }
                                            setFeebackTrack(4, "");
                                            firstAdLocal = false;
                                        }
                                    }
                                }
                            };
                            activeViewHandler.postDelayed(activeViewRunnable, 1 * 1000);
                        }
                    }
                }

                // Runs on every scroll event, so the listener is removed on the first event after
                // either path has sent or scheduled the ping.
                if (firstAdLocal == false) {
                    getViewTreeObserver().removeOnScrollChangedListener(this);
                }
            }
        });
    }

    /**
     * Counts the ad as visible when its on-screen rectangle meets a band from half the ad height
     * plus 50 pixels below the top of the display to half the ad height above its bottom. Example:
     * 1920 pixel display, 100 pixel ad: band y 100 to 1870, so an ad whose visible part lies
     * wholly above y 100 counts as out of view.
     */
    private void onWindowsChanged(boolean mActiv) {
        DisplayMetrics dm = new DisplayMetrics();
        WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getMetrics(dm);

        Rect r = new Rect(0, (getHeight() / 2) + 50, dm.widthPixels, dm.heightPixels - (getHeight() / 2));
        Rect r1 = new Rect();
        this.getGlobalVisibleRect(r1);


        // Inside the band only checkview2 is set; outside, or when hidden, checkview1 is set and
        // checkview2 cleared, which leaves further checks to the scroll path.
        if (this.getVisibility() == View.VISIBLE && this.isShown()) {
            if (Rect.intersects(r, r1) == true) {
                checkview2 = true;
            } else {
                checkview1 = true;
                checkview2 = false;
            }
        } else {
            checkview1 = true;
            checkview2 = false;
        }
    }

    private void refreshAD() {
        // The runnable posts itself again after every request, so refreshes repeat every
        // RefreshAdTime ms until releaseAd or a load failure removes the callback. A cycle
        // already running is stopped first, so a second getAd does not start another one.
        refreshAdHandler.removeCallbacks(refreshAdRunnable);
        refreshAdRunnable = new Runnable() {
            public void run() {
                requestAd();
                // Re-posting right after requestAd measures the interval from the start of one
                // request to the start of the next, not from when an ad finishes loading.
                refreshAdHandler.postDelayed(refreshAdRunnable, RefreshAdTime);
            }
        };
        refreshAdHandler.postDelayed(refreshAdRunnable, RefreshAdTime);
    }

    /**
     * Builds the SDK's own impression (mtype 1) or click (any other value) URL from p, id,
     * location, OS, app id, SDK version, brand, release, network and carrier parameters, then
     * sends it.
     */
    private void velvozoDMP_URL(int mtype) {
        String url = "";
        DeviceInfo info = new DeviceInfo();

        String p = "&p=" + rdo.item.p.replace(":", ",");
        String adid = "&adid=" + Andid;
        String brand = "&brand=" + Build.BRAND;
        String gl = "&gl=0,0";
        String os = "&os=Android";
        String appid = "&" + info.getConnectionPara(getContext()).appID;
        String sdk = "&sdk=3.8.1";
        String release = "&release=" + Build.VERSION.RELEASE;
        String nt = "&nt=" + info.getNetWork(getContext());
        String tcn = "&" + info.getConnectionPara(getContext()).strTcn;

        // Latitude and longitude are used only when both have at least five characters; each loses
        // its first four characters, so "abcd25.0" becomes "25.0". Otherwise the location stays
        // "0,0".
        if (info.getConnectionPara(getContext()).lat != null && info.getConnectionPara(getContext()).lng != null && info.getConnectionPara(getContext()).lat.length() >= 5 && info.getConnectionPara(getContext()).lng.length() >= 5) {
            gl = "&gl=" +
                    info.getConnectionPara(getContext()).lat.substring(4) + "," +
                    info.getConnectionPara(getContext()).lng.substring(4);
        }

        // appid and tcn already hold key=value text and are appended after "&" unchanged; the
        // leading "&DMP_TYPE=APP" follows the track_type parameter added below.
        url = String.format("%s%s%s%s%s%s%s%s%s%s%s", "&DMP_TYPE=APP", p, adid, gl, os, appid, sdk, brand, release, nt, tcn);

        if (mtype == 1) {
            url = "https://cft.adtracker.example/dmp/sdk?track_type=imp" + url;
        } else {
            url = "https://cft.adtracker.example/dmp/sdk?track_type=click" + url;
        }
        onTrackurl(url);
    }

    //Nielsen logic
    private String nielsenParameter() {
        // Builds the extra query string for one measurement provider's impression URLs: OS group,
        // device group TAB or PHN, device id, platform, SDK version, OS version, an id-source flag
        // and a timestamp.
        String def = "&c7=osgrp,ANDROID";
        String mDevGrp = "";
        String mDevID = "";
        String Dalvik = "";
        String sdk_version = "&c12=apv,3.8.1";
        String android_os_version = "&c14=osver," + Build.VERSION.RELEASE;
        Boolean isTablet = AdManage.isTabletDevice(getContext());
        if (isTablet) {
            mDevGrp = "&c8=devgrp,TAB";
        } else {
            mDevGrp = "&c8=devgrp,PHN";
        }

        String string_android_id = Settings.Secure.getString(
                getContext().getContentResolver(), Settings.Secure.ANDROID_ID);
        // The ad response id is preferred; with a null Andid the system ANDROID_ID is used and uoo
        // becomes 1.
        if (Andid == null) {
            mDevID = "&c9=devid," + string_android_id;
            Dalvik = "&uoo=1";
        } else {
            mDevID = "&c9=devid," + Andid;
            Dalvik = "&uoo=0";
        }

        // Current Unix time in seconds, sent as r.
        Long tsLong = System.currentTimeMillis() / 1000;
        String ts = tsLong.toString();
        String random = "&r=" + ts;

        def = String.format("%s%s%s%s%s%s%s%s", def, mDevGrp, mDevID, "&c10=plt,MBL", sdk_version, android_os_version, Dalvik, random);
        return def;
    }

    //ThirdPartyTrack
    private void setThirdPartyTrackUrl() {
        // The previous ad's click URLs go first; then, when thirdPartyTrack is "1" and the list
        // URL is non-empty, the list is fetched with webserviceConnect mode 2. The third-party
        // callback fires impression URLs at once and stores click URLs; the other two callbacks
        // are left empty, and its parameter hides the rdo field.
        clickTrackUrlArray.clear();
        AdManage.AdRequest adRequest = new AdManage.AdRequest(getContext());

        adRequest.setZoneId(String.valueOf(Zone));
        adRequest.setValue_p(rdo.item.p);

        adRequest.setOnAdManageLoaded(new AdManageListener() {

            @Override
            public void getOnRequestErrorURL(String msg) {

            }

            @Override
            public void getJsonObj(WebServiceDO.ResultDO rdo, String andid) {

            }

            @Override
            public void getThirdPartyJsonObj(final WebServiceDO.thirdPartyItem rdo) {
                if (rdo != null) {
                    getThirdPartyImp(rdo);
                    getThirdPartyClick(rdo);
                }
            }
        });

        if (rdo.item.thirdPartyTrack.equals("1")) {
            String url = rdo.item.thirdPartyTrackUrl;
            if (url.length() == 0 || url.length() < 1)
                return;
            adRequest.webserviceConnect(url, 2);
        }
    }

    /**
     * Sends each non-empty impression URL. A URL containing the measurement host suffix is kept
     * only if the text before that suffix is one of two fixed prefixes, and then gets the
     * measurement parameters appended; other URLs with that suffix are dropped. URLs without it
     * are sent unchanged.
     */
    private void getThirdPartyImp(final WebServiceDO.thirdPartyItem rdo) {
        if (rdo == null || rdo.getImp().size() < 1 || rdo.getImp() == null)
            return;

        for (int i = 0; i < rdo.getImp().size(); i++) {
            if (rdo.getImp().get(i).length() == 0 || rdo.getImp().get(i).length() < 1)
                continue;

            String url = rdo.getImp().get(i);
            int nlIndexOf = url.indexOf(".imrworldwide.com");

            if (nlIndexOf != -1) {
                if (url.substring(0, nlIndexOf).equals("https://secure-cert")) {
                    url = url + nielsenParameter();
                } else {
                    if (url.substring(0, nlIndexOf).equals("https://secure-gl")) {
                        url = url + nielsenParameter();
                    } else {
                        url = "";
                    }
                }
            }

            if (url.length() == 0 || url.length() < 1)
                continue;

            onTrackurl(url);
        }
    }

    /**
     * Empty entries are skipped; duplicates are kept, so a URL listed twice is sent twice per
     * click.
     */
    private void getThirdPartyClick(final WebServiceDO.thirdPartyItem rdo) {
        if (rdo == null || rdo.getClick().size() < 1 || rdo.getClick() == null)
            return;

        for (int i = 0; i < rdo.getClick().size(); i++) {
            if (rdo.getClick().get(i).length() == 0 || rdo.getClick().get(i).length() < 1)
                continue;

            String url = rdo.getClick().get(i);
            // Click URLs are kept and fired on every later click of this ad. The list is cleared
            // when the next ad is shown.
            clickTrackUrlArray.add(url);
        }
    }

    /**
     * Called from onClickAd only after the target has opened; empty entries are skipped.
     */
    private void setThirdPatryClickTrackUrl() {
        if (clickTrackUrlArray == null || clickTrackUrlArray.size() > 0) {
            for (int i = 0; i < clickTrackUrlArray.size(); i++) {
                if (clickTrackUrlArray.get(i).length() == 0 || clickTrackUrlArray.get(i).length() < 1)
                    continue;
                onTrackurl(clickTrackUrlArray.get(i));
            }
        }
    }
}
