/*
 * Fetches one full-screen ad for a zone, preloads its assets, and on show() builds the ad inside a
 * vertical scroll view three screens tall. That scroll view is moved in step with a host
 * ScrollView or ListView, so the ad appears pinned to the screen while the page slides past it.
 * The caller runs init, sets a listener and calls getInnerFullScreenAd, then calls show() only
 * after the success callback, because show() reads the response and the bitmaps that the loading
 * tasks store in fields. Ad types 6 (banner with video and two side images), 13 (single image or
 * GIF) and 14 (HTML in a WebView) each follow their own load and build path. Impression, view,
 * click, active-view and error events are sent by building tracking URLs and handing them to
 * AdManage.feebackURL.
 */
package com.velvozo.ad;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.provider.Settings;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.VideoView;

import com.velvozo.ad.GifView.GifDataDownloader;
import com.velvozo.ad.GifView.GifImageView;
import com.velvozo.ad.Listener.AdInnerInterstitalViewListener;
import com.velvozo.ad.Listener.AdManageListener;

import java.io.CharArrayWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

public class AdInnerInterstitalView extends ScrollView {

    private static final String TAG = "AdInnerInterstitalView";
    /**
     * Ad id delivered with the response. It starts as "0", and every tracking URL and exception
     * report includes it.
     */
    private String Andid = "0";
    /**
     * Set by init. The WebView click handler uses it to reset the requested screen orientation.
     */
    private Activity mActivity;
    /**
     * Bitmaps from DownloadTask, in the same order as the URLs it was given: banner first, then
     * left and right for type 6.
     */
    private List<Bitmap> bitmapList;
    /**
     * GIF URL that show() passes to buildTypeGifView. It is set only when bannerImage contains
     * ".gif".
     */
    private String adGifImageUrl;
    private AsyncTask mMyTask;
    private int Zone;
    /**
     * Set by init. For type 14 ads, show() checks it through check_init.
     */
    private boolean isInit = false;
    private float density;
    /**
     * Public switch for logging the raw response and each tracking call, and for turning on
     * WebView content debugging.
     */
    public boolean outputDebugInfo;
    /**
     * Host container found by ckAdParentStep2. At most one of userscrollView and userlistView is
     * set per search.
     */
    private ScrollView userscrollView;
    private ListView userlistView;
    /**
     * Public offset in pixels added to the inner layout's Y once it is attached, shifting the ad
     * inside its three-screen-tall container.
     */
    public float AbsoluteErrorValueY;
    /**
     * Screen metrics captured in setInnerInterstitalView. The scroll listeners and
     * setActiveViewLog read heightPixels from here, so they depend on show() having run first.
     */
    DisplayMetrics metrics;
    /**
     * Last non-null ad response. show(), the click handlers and every tracking builder read
     * rdo.item from it.
     */
    WebServiceDO.ResultDO rdo;
    private AdInnerInterstitalViewListener madinnerinterstitalviewlistener;
    /**
     * Third-party click URLs, filled when the third-party reply arrives and fired on each click.
     * setThirdPartyTrackUrl clears the list at the start of every show.
     */
    private ArrayList<String> clickTrackUrlArray = new ArrayList<String>();

    /**
     * Created only for type 6, in setFullVideoAd. The scroll listeners start and pause it.
     */
    VideoView ivVideo;
    /**
     * Two-element buffer for getLocationOnScreen, allocated fresh by each getInnerFullScreenAd
     * call.
     */
    int[] localpoint;
    int viewsite;
    /**
     * Last position a scroll listener acted on. The ScrollView listener skips callbacks whose
     * position equals it.
     */
    int tempint;
    /**
     * True while an active-view report is still pending. init arms it, and setActiveViewLog either
     * keeps it off after reporting or re-arms it.
     */
    boolean checkActiveView;

    public AdInnerInterstitalView(Context context) {
        super(context);
    }

    public AdInnerInterstitalView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AdInnerInterstitalView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Must run before show() for type 14 ads. It stores the activity, marks the view initialised
     * and arms active-view reporting.
     */
    public void init(Activity activity) {
        mActivity = activity;
        this.isInit = true;
        this.checkActiveView = true;
    }

    /**
     * show() calls this without a throws clause, so NoInitException has to be an unchecked
     * exception for the code to compile.
     */
    private void check_init() throws NoInitException {
        if (!this.isInit)
            throw new NoInitException();
    }

    /**
     * Starts a fresh request. It drops views from any previous ad, stores the zone and allocates
     * the location buffer before sending. The result arrives later through the listener.
     */
    public void getInnerFullScreenAd(int zoneid) {
        removeAllViews();
        this.Zone = zoneid;

        localpoint = new int[2];
        requestAd();
    }

    public void setOnAdInnerInterstitalViewListener(AdInnerInterstitalViewListener adinnerinterstitalviewlistener) {
        madinnerinterstitalviewlistener = adinnerinterstitalviewlistener;
    }

    /**
     * Sends an AdManage.AdRequest for the current zone. On success the response and ad id go to
     * setAd. On error, an error track is sent when a URL was supplied, and the failure callback
     * fires.
     */
    private void requestAd() {
        AdManage.AdRequest adre = new AdManage.AdRequest(getContext());
        adre.setZoneId(String.valueOf(Zone));
        adre.setOnAdManageLoaded(new AdManageListener() {
            @Override
            public void getJsonObj(WebServiceDO.ResultDO rdo, String adid) {
                // The ad id is stored before setAd runs, so every tracking URL built afterwards
                // carries it.
                Andid = adid;
                setAd(rdo);
            }

            @Override
            public void getThirdPartyJsonObj(WebServiceDO.thirdPartyItem rdo) {

            }

            @Override
            public void getOnRequestErrorURL(String errorURL) {
                // An empty error URL only skips the error track; the failure callback still fires.
                if (!"".equals(errorURL)) {
                    setFeebackTrack(5, errorURL);
                }
                if (madinnerinterstitalviewlistener != null)
                    madinnerinterstitalviewlistener.onFailToInnerFullAd();
            }
        });
        adre.execute();
    }

    /**
     * Routes the response to the asset loader for its bannerType. For types 6 and 13, success is
     * reported only after loading finishes. For type 14 it is reported immediately. Unknown types,
     * a "0" result or a null response all report failure.
     */
    private void setAd(WebServiceDO.ResultDO rdo) {
        if (rdo != null) {
            this.rdo = rdo;
            if (outputDebugInfo)
                Log.d(TAG, AdManage.AdRequest.jsonValue);

            // Result "0" means no ad is available. Failure is reported here without any tracking
            // call.
            if (this.rdo.result.equals("0")) {
                if (madinnerinterstitalviewlistener != null)
                    madinnerinterstitalviewlistener.onFailToInnerFullAd();
            } else {
                switch (this.rdo.item.bannerType) {
                    case 6: // 全螢幕-影片廣告
                        // Both branches download the same three URLs as bitmaps. The GIF branch
                        // also keeps the URL, so show() can render the banner as an animated GIF
                        // while the left and right images still come from bitmapList.
                        if (this.rdo.item.bannerImage.toLowerCase().contains(".gif")) {
                            this.adGifImageUrl = this.rdo.item.bannerImage;
                            mMyTask = new DownloadTask().execute(this.rdo.item.bannerImage, this.rdo.item.leftImage, this.rdo.item.rightImage);
                        } else {
                            mMyTask = new DownloadTask().execute(this.rdo.item.bannerImage, this.rdo.item.leftImage, this.rdo.item.rightImage);
                        }
                        break;
                    case 13: //圖片
                        // Only mediaType "Image" is accepted. Because the inner if already has its
                        // own else, the trailing else binds to this test, so any other media type
                        // reports failure.
                        if (rdo.item.mediaType.equals("Image"))
                            if (this.rdo.item.bannerImage.toLowerCase().contains(".gif")) {
                                this.adGifImageUrl = this.rdo.item.bannerImage;
                                mMyTask = new httpStatusCode().execute(this.adGifImageUrl);
                            } else {
                                mMyTask = new DownloadTask().execute(this.rdo.item.bannerImage);
                            }
                        else if (madinnerinterstitalviewlistener != null)
                            madinnerinterstitalviewlistener.onFailToInnerFullAd();

                        break;
                    // The HTML comes inside the response, so there is nothing to preload. Success
                    // is reported at once, and the page is built in show().
                    case 14: // WebView
                        if (madinnerinterstitalviewlistener != null)
                            madinnerinterstitalviewlistener.onSuccessToInnerFullAd();

                        break;
                    default:
                        if (madinnerinterstitalviewlistener != null)
                            madinnerinterstitalviewlistener.onFailToInnerFullAd();

                        break;
                }
            }
        } else {
            // A null response sends an error track with p "0" and error type "1", then reports
            // failure.
            setFeebackTrack(5, MessageFormat.format("https://t.adserver.example/e?p={0}&errorType={1}", "0", "1"));

            if (madinnerinterstitalviewlistener != null)
                madinnerinterstitalviewlistener.onFailToInnerFullAd();
        }
    }

    /**
     * Builds the view for the stored response and attaches it. It needs a completed load, because
     * it reads rdo and, for image types, bitmapList. Types other than 6, 13 and 14 add nothing.
     */
    public void show() {
        View bannerView = null;

        if (rdo.item.bannerType == 14) // WebView
        {
            // The init check runs only for type 14, and only after the WebView has been built,
            // attached and tracked.
            setInnerInterstitalView(buildFullWebViewAd());
            check_init();
        } else if (rdo.item.bannerType == 13) // 圖片
        {
            // A type 13 GIF uses the remembered URL. Any other type 13 image uses bitmap index 0.
            if (this.rdo.item.bannerImage.toLowerCase().contains(".gif"))
                setInnerInterstitalView(buildTypeGifView(this.adGifImageUrl));
            else
                setInnerInterstitalView(selectbuildTypeImageView(0));
        } else if (rdo.item.bannerType == 6) {
            View bannerView2 = null;
            View bannerView3 = null;

            // setFullVideoAd must run before setInnerInterstitalView, because it creates ivVideo,
            // which the type 6 branch there reads.
            if (this.rdo.item.bannerImage.toLowerCase().contains(".gif")) {
                bannerView = buildTypeGifView(this.adGifImageUrl);
                bannerView2 = selectbuildTypeImageView(1);
                bannerView3 = selectbuildTypeImageView(2);
            } else {
                bannerView = selectbuildTypeImageView(0);
                bannerView2 = selectbuildTypeImageView(1);
                bannerView3 = selectbuildTypeImageView(2);
            }

            setInnerInterstitalView(setFullVideoAd(bannerView, bannerView2, bannerView3));
        }
    }

    /**
     * Returns an ImageView in every case. When iconDisplay is "1", it shows the bundled logo (if
     * the icon field is empty) or a downloaded icon; otherwise it stays blank. Tapping it opens
     * the ad network's site, and launch failures go to AdManage.sendException along with the stack
     * trace.
     */
    private View getFactoryIcon(final WebServiceDO.ItemDO itemdo, View AdView) {
        ImageView imageView = new ImageView(getContext());
        if (itemdo.iconDisplay.equals("1")) {
            if (itemdo.icon.equals("")) {
                loadBitmapFromSrc(imageView, AdImage.mfLogo());
            } else {
                downloadAndDisplayImage(itemdo.icon, imageView);
            }
        }

        imageView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // FLAG_ACTIVITY_NEW_TASK lets the view start an activity from getContext()
                    // even when that context is not an Activity.
                    Intent intentAAA = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.adnetwork.example"));
                    intentAAA.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    getContext().startActivity(intentAAA);
                } catch (ActivityNotFoundException ex) {

                    AdManage am = new AdManage();
                    if (String.valueOf(Zone).length() < 1)
                        Zone = 0;
                    if (Andid.length() < 1)
                        Andid = "0";

                    // The stack trace is printed into a character buffer so it can be sent as text
                    // in the exception report.
                    CharArrayWriter writer = new CharArrayWriter();
                    PrintWriter pw = new PrintWriter(writer);
                    ex.printStackTrace(pw);
                    pw.close();

                    am.sendException(String.valueOf(Zone), Andid, writer.toString(), "ActivityNotFoundException");

                } catch (Exception e) {

                    AdManage am = new AdManage();
                    if (String.valueOf(Zone).length() < 1)
                        Zone = 0;
                    if (Andid.length() < 1)
                        Andid = "0";

                    CharArrayWriter writer = new CharArrayWriter();
                    PrintWriter pw = new PrintWriter(writer);
                    e.printStackTrace(pw);
                    pw.close();

                    am.sendException(String.valueOf(Zone), Andid, writer.toString(), "Exception");
                }

            }
        });

        return imageView;
    }


    /**
     * The GIF bytes download asynchronously, and the animation starts only when they arrive, so
     * the view stays blank until then. Id 1 lets icons in a RelativeLayout align to this view.
     */
    private View buildTypeGifView(final String bannerImageURL) {


        GifImageView gifImageView = new GifImageView(getContext());
        new GifDataDownloader() {
            @Override
            protected void onPostExecute(byte[] result) {
                gifImageView.setBytes(result);
                gifImageView.startAnimation();
            }
        }.execute(bannerImageURL);

        gifImageView.setId(1);
        gifImageView.setOnClickListener(new OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                // A tap opens bannerUrl only when bannerUrlType is
                                                // "2" and bannerUrl is not the literal text "null".
                                                // Otherwise the tap does nothing.
                                                if (rdo.item.bannerUrlType != null) {
                                                    if (rdo.item.bannerUrlType.equals("2"))
                                                        if (!rdo.item.bannerUrl.equals("null"))
                                                            onClickAd(rdo.item.bannerUrl);
                                                }
                                            }
                                        }
        );

        // FIT_XY stretches the frames to whatever size the layout params set later, ignoring the
        // aspect ratio.
        gifImageView.setScaleType(ImageView.ScaleType.FIT_XY);

        return gifImageView;
    }

    /**
     * Maps an index to a bitmap, view id and click URL: 0 gives banner, id 1 and bannerUrl; 1
     * gives left, id 2 and leftUrl; 2 gives right, id 3 and rightUrl. Any other index returns
     * null. Indexes 1 and 2 need a three-entry bitmapList, which only a type 6 load produces.
     */
    private View selectbuildTypeImageView(int index) {
        View bannerView = null;

        switch (index) {
            case 0:
                bannerView = buildTypeImageView(bitmapList.get(index), 1, rdo.item.bannerUrl);

                break;
            case 1:
                bannerView = buildTypeImageView(bitmapList.get(index), 2, rdo.item.leftUrl);
                break;
            case 2:
                bannerView = buildTypeImageView(bitmapList.get(index), 3, rdo.item.rightUrl);
                break;
        }

        return bannerView;
    }

    /**
     * The click rule matches the GIF view's, except that each image opens its own URL.
     */
    private View buildTypeImageView(Bitmap bitmap, int id, final String clickurl) {

        ImageView bannerView = new ImageView(getContext());
        bannerView.setImageBitmap(bitmap);

        bannerView.setId(id);
        bannerView.setOnClickListener(new OnClickListener() {
                                          @Override
                                          public void onClick(View v) {
                                              if (rdo.item.bannerUrlType != null) {
                                                  if (rdo.item.bannerUrlType.equals("2"))
                                                      if (!clickurl.equals("null"))
                                                          onClickAd(clickurl);
                                              }
                                          }
                                      }
        );

        bannerView.setScaleType(ImageView.ScaleType.FIT_XY);


        return bannerView;
    }

    /**
     * Builds the type 14 WebView with JavaScript and DOM storage on, and with wide-viewport and
     * overview mode so the page fits the view. setWebContentsDebuggingEnabled is static, so when
     * debugging is on it applies to every WebView in the process.
     */
    private View buildFullWebViewAd() {
        WebView fullWebViewAd = new WebView(getContext());
        fullWebViewAd.setBackgroundColor(Color.TRANSPARENT);
        fullWebViewAd.setVerticalScrollBarEnabled(false);
        fullWebViewAd.setHorizontalScrollBarEnabled(false);
        fullWebViewAd.getSettings().setJavaScriptEnabled(true);
        fullWebViewAd.getSettings().setDomStorageEnabled(true);
        fullWebViewAd.getSettings().setDisplayZoomControls(false);

        if (outputDebugInfo)
            WebView.setWebContentsDebuggingEnabled(true);

        fullWebViewAd.getSettings().setUseWideViewPort(true);
        fullWebViewAd.getSettings().setLoadWithOverviewMode(true);

        fullWebViewAd.setWebViewClient(new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (rdo.item.bannerType == 14) {
                    if (rdo.item.clickMarco.equals("0")) {
                        onClickAd(rdo.item.bannerUrl);
                        mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                    } else {
                        onClickAd(url);
                        mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                    }
                }
                return true;
            }

        });

        if (rdo.item.bannerType == 14) {
            // For this type, bannerImage holds HTML markup. It is wrapped in a minimal document
            // with a device-width viewport and zero body margins, then loaded through
            // AdManage.loadHtml.
            StringBuffer loadUrl = new StringBuffer();
            loadUrl.append("<html>");
            loadUrl.append("<head>");
            loadUrl.append("<meta name=\"viewport\" content=\"width=device-width, user-scalable=yes\" />  <style> body{ padding: 0; margin: 0; }  </style>");
            loadUrl.append("</head>");
            loadUrl.append("<body>");
            loadUrl.append(rdo.item.bannerImage);
            loadUrl.append("</body>");
            loadUrl.append("</html>");

            AdManage.loadHtml(fullWebViewAd, loadUrl.toString());

        }

        // Id 1 lets the icon align to the WebView's right and bottom edges.
        fullWebViewAd.setId(1);
        return fullWebViewAd;

    }

    /**
     * Lays out a type 6 ad in a RelativeLayout. The banner is centred and sized from the shorter
     * screen side in a 2:3 portrait shape. The video covers a band of the banner, the mute button
     * sits at the video's top-left corner, the icon sits at the banner's bottom-right, and the two
     * side images sit next to each other lower down. For any other type it returns null.
     */
    private View setFullVideoAd(View bannerView, View leftView, View rightView) {


        RelativeLayout layout = null;

        if (rdo.item.bannerType == 6) {
            int videoBannerWidth = 0;
            int videoBannerHeight = 0;

            DisplayMetrics metrics = new DisplayMetrics();
            ((WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(metrics);
            // Example for 1080x1920: width is (int)(1080*0.8) = 864 and height is 864*480/320 =
            // 1296. For 1920x1080: height is 864 and width is 864*320/480 = 576. A square screen
            // matches neither branch, so both sizes stay 0.
            if (metrics.widthPixels > metrics.heightPixels) {
                videoBannerWidth = ((int) ((float) metrics.heightPixels * 0.8)) * 320 / 480;
                videoBannerHeight = (int) ((float) metrics.heightPixels * 0.8);
            } else if (metrics.widthPixels < metrics.heightPixels) {
                videoBannerWidth = (int) ((float) metrics.widthPixels * 0.8);
                videoBannerHeight = ((int) ((float) metrics.widthPixels * 0.8)) * 480 / 320;
            }

            RelativeLayout.LayoutParams bannerParams = new RelativeLayout.LayoutParams((videoBannerWidth), videoBannerHeight);
            bannerParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);


            layout = new RelativeLayout(getContext());

            //banner
            layout.addView(bannerView, bannerParams);

            //video
            ivVideo = new VideoView(getContext());
            // Margins are measured from the screen edges, not from the banner, so they line up
            // only when this layout spans the whole display. For 1080x1920: left is (1080-864)/2 =
            // 108 and top is 1920-312-1036 = 572, which is 260 px below the banner top at 312. The
            // video is 864 by (int)(1296*0.4) = 518.
            RelativeLayout.LayoutParams videoParams = new RelativeLayout.LayoutParams((videoBannerWidth), (int) ((float) videoBannerHeight * 0.4));
            videoParams.setMargins(
                    (metrics.widthPixels - videoBannerWidth) / 2,
                    metrics.heightPixels - (metrics.heightPixels - videoBannerHeight) / 2 - (int) ((float) videoBannerHeight * 0.80),
                    (metrics.widthPixels - videoBannerWidth) / 2,
                    0);
            layout.addView(ivVideo, videoParams);

            // The URI is set on the VideoView, and AdVideoView is given both the view and the
            // response to drive playback. Its mute button is placed next.
            Uri uri = Uri.parse(rdo.item.videoUrl);
            ivVideo.setVideoURI(uri);
            final AdVideoView adVideoView = new AdVideoView(getContext());
            adVideoView.setPlayVideoURL(ivVideo, rdo);

            //mutButton
            RelativeLayout.LayoutParams mutBt = new RelativeLayout.LayoutParams((int) ((float) videoBannerWidth * 0.13), (int) ((float) videoBannerWidth * 0.135));
            // The mute button is 13% by 13.5% of the banner width (112x116 in the example). It is
            // inset 3% of the width (25 px) from the video's top-left corner, which puts it at x
            // 133 and y 597.
            mutBt.setMargins(
                    (metrics.widthPixels - videoBannerWidth) / 2 + (int) ((float) videoBannerWidth * 0.03),
                    metrics.heightPixels - (metrics.heightPixels - videoBannerHeight) / 2 - (int) ((float) videoBannerHeight * 0.80) + (int) ((float) videoBannerWidth * 0.03),
                    (metrics.widthPixels - videoBannerWidth) / 2,
                    0);
            View view = adVideoView.setMutButton();
            layout.addView(view, mutBt);

            //icon
            View iconView = getFactoryIcon(rdo.item, bannerView);
            if (iconView != null) {
                RelativeLayout.LayoutParams iconParams = new RelativeLayout.LayoutParams((int) ((float) videoBannerWidth * 0.06), (int) ((float) videoBannerWidth * 0.06));
                // The banner builders give the banner view id 1, and these rules use that id to
                // align the icon to the banner's bottom-right corner.
                iconParams.addRule(RelativeLayout.ALIGN_RIGHT, bannerView.getId());
                iconParams.addRule(RelativeLayout.ALIGN_BOTTOM, bannerView.getId());
                layout.addView(iconView, iconParams);
            }

            //left
            if (leftView != null) {
                // Each side image is 40% of the width by 12% of the height (345x155 in the
                // example), with its top at 1920-312-518 = 1090. The left image's x is 972 minus
                // (int)(864*0.93) = 169, which is 61 px inside the banner's left edge.
                RelativeLayout.LayoutParams inparams5 = new RelativeLayout.LayoutParams((int) ((float) videoBannerWidth * 0.40), (int) ((float) videoBannerHeight * 0.12));
                inparams5.setMargins((metrics.widthPixels - (metrics.widthPixels - videoBannerWidth) / 2) - (int) ((float) videoBannerWidth * 0.93), metrics.heightPixels - (metrics.heightPixels - videoBannerHeight) / 2 - (int) ((float) videoBannerHeight * 0.40), 0, 0);
                layout.addView(leftView, inparams5);
            }

            //right
            if (rightView != null) {
                RelativeLayout.LayoutParams inparams5 = new RelativeLayout.LayoutParams((int) ((float) videoBannerWidth * 0.40), (int) ((float) videoBannerHeight * 0.12));
                // The right image's x is 972 minus (int)(864*0.46) = 575. It starts 61 px after
                // the left image ends at 514.
                inparams5.setMargins((metrics.widthPixels - (metrics.widthPixels - videoBannerWidth) / 2) - (int) ((float) videoBannerWidth * 0.46), metrics.heightPixels - (metrics.heightPixels - videoBannerHeight) / 2 - (int) ((float) videoBannerHeight * 0.40), 0, 0);
                layout.addView(rightView, inparams5);
            }
        }

        return layout;
    }

    private void loadBitmapFromSrc(ImageView imageView, Bitmap bitmap) {

        imageView.setImageBitmap(bitmap);
    }

    /**
     * Loads the bitmap off the main thread with loadImage and sets it only when it is non-null, so
     * a failed download leaves the view unchanged.
     */
    private void downloadAndDisplayImage(final String url, final ImageView imageView) {

        new AsyncTask<String, Void, Bitmap>() {
            @Override
            protected void onPreExecute() {
            }

            @Override
            protected Bitmap doInBackground(String... voids) {
                if (url.length() != 0)
                    if (url.length() >= 1)
                        return loadImage(url);

                return null;
            }

            @Override
            protected void onPostExecute(Bitmap bitmap) {

                if (bitmap == null)
                    return;

                imageView.setImageBitmap(bitmap);
            }
        }.execute();

    }

    /**
     * Opens the connection and decodes the response stream. Any exception is printed and null is
     * returned, and the connection is disconnected on every path.
     */
    private static Bitmap loadImage(String url) {
        Bitmap bitmapDownload = null;
        HttpURLConnection connectionDownload = null;
        try {
            if (url.length() != 0) {
                if (url.length() >= 1) {
                    connectionDownload = (HttpURLConnection) new URL(url).openConnection();
                    connectionDownload.setDoInput(true);
                    connectionDownload.connect();
                    bitmapDownload = BitmapFactory.decodeStream(connectionDownload.getInputStream());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (connectionDownload != null)
                connectionDownload.disconnect();
        }
        return bitmapDownload;
    }

    /**
     * Opens the URL in an external viewer. Only after startActivity returns are the click tracks
     * sent (DMP click type 3, the SDK click URL and every stored third-party click URL) and the
     * listener notified. A failed launch sends no click tracking and instead reports the
     * exception, headed by the ad id, p, SDK version, device and OS.
     */
    private void onClickAd(String url) {
        try {
            Intent intentAAA = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            intentAAA.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getContext().startActivity(intentAAA);

            // The empty argument is ignored here, because type 3 builds its own URL.
            setFeebackTrack(3, "");
            velvozoDMP_URL(2);
            setThirdPatryClickTrackUrl();

            if (madinnerinterstitalviewlistener != null)
                madinnerinterstitalviewlistener.onClickToInnerFullAd();
        } catch (ActivityNotFoundException ex) {

            AdManage am = new AdManage();
            if (String.valueOf(Zone).length() < 1)
                Zone = 0;
            if (Andid.length() < 1)
                Andid = "0";

            String device = DeviceInfo.getDeviceName();
            String system = Build.VERSION.RELEASE;
            if (device == null || device.length() < 0)
                device = "No Data";
            if (system == null || system.length() < 0)
                system = "No Data";

            CharArrayWriter writer = new CharArrayWriter();
            PrintWriter pw = new PrintWriter(writer);
            ex.printStackTrace(pw);
            pw.close();

            // The report body is the header block, a divider line, then the stack trace.
            am.sendException(String.valueOf(Zone), Andid, String.format("%s\n%s", String.format("ADID=%s\nP=%s\nSDK=%s\nDevice=%s\nOS=%s\n<-------------------->\n", Andid, rdo.item.p, "3.8.1", device, system), writer.toString()), "ActivityNotFoundException");

        } catch (Exception e) {

            AdManage am = new AdManage();
            if (String.valueOf(Zone).length() < 1)
                Zone = 0;
            if (Andid.length() < 1)
                Andid = "0";

            String device = DeviceInfo.getDeviceName();
            String system = Build.VERSION.RELEASE;
            if (device == null || device.length() < 0)
                device = "No Data";
            if (system == null || system.length() < 0)
                system = "No Data";

            CharArrayWriter writer = new CharArrayWriter();
            PrintWriter pw = new PrintWriter(writer);
            e.printStackTrace(pw);
            pw.close();

            am.sendException(String.valueOf(Zone), Andid, String.format("%s\n%s", String.format("ADID=%s\nP=%s\nSDK=%s\nDevice=%s\nOS=%s\n<-------------------->\n", Andid, rdo.item.p, "3.8.1", device, system), writer.toString()), "Exception");
        }
    }

    /**
     * Sizes the ad for its type and wraps it, centred, in a RelativeLayout three screen heights
     * tall inside this scroll view, which is one screen tall. It then starts the search for a host
     * container and fires the impression tracks. Because it reads rdo.item throughout, it depends
     * on a successful load.
     */
    private void setInnerInterstitalView(View adview) {
        metrics = new DisplayMetrics();

        ((WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(metrics);

        View iconView = null;
        View birdshitlayout = null;

        if (rdo.item.bannerType == 14) // WebView
        {
            DisplayMetrics metrics = new DisplayMetrics();
            ((WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(metrics);
            float screenDensity = metrics.density;
            // The WebView is 320x480 dp converted to pixels. For example, density 2.625 gives
            // 840x1260.
            int Length = (int) (320 * screenDensity);
            int Weight = (int) (screenDensity * 480);

            RelativeLayout.LayoutParams setParams = new RelativeLayout.LayoutParams(Length, Weight);
            adview.setLayoutParams(new ViewGroup.LayoutParams(Length, Weight));

            // When clickMarco is "1", a blank View the same size is laid over the WebView. Its
            // taps open bannerUrl when bannerUrlType is "2", instead of the page handling them.
            if (rdo.item.clickMarco.equals("1")) {
                birdshitlayout = new View(getContext());

                birdshitlayout.setOnClickListener(new OnClickListener() {
                                                      @Override
                                                      public void onClick(View v) {
                                                          if (rdo.item.bannerUrlType != null) {
                                                              if (rdo.item.bannerUrlType.equals("2"))
                                                                  onClickAd(rdo.item.bannerUrl);
                                                          }
                                                      }
                                                  }
                );

                setParams.setMargins(0, 0, 0, 0);
                birdshitlayout.setLayoutParams(setParams);
            }

            iconView = getFactoryIcon(rdo.item, adview);
            if (iconView != null) {

                // The icon side is 6% of the WebView width, for example (int)(840*0.06) = 50 px.
                RelativeLayout.LayoutParams iconParams = new RelativeLayout.LayoutParams((int) ((float) Length * 0.06), (int) ((float) Length * 0.06));
                iconParams.addRule(RelativeLayout.ALIGN_RIGHT, adview.getId());
                iconParams.addRule(RelativeLayout.ALIGN_BOTTOM, adview.getId());

                iconView.setLayoutParams(iconParams);


            }
        } else if (rdo.item.bannerType == 13) {

            int videoBannerWidth = 0;
            int videoBannerHeight = 0;

            // Uses the same 80% and 2:3 sizing as setFullVideoAd. A square screen again yields
            // 0x0.
            if (metrics.widthPixels > metrics.heightPixels) {
                videoBannerWidth = ((int) ((float) metrics.heightPixels * 0.8)) * 320 / 480;
                videoBannerHeight = (int) ((float) metrics.heightPixels * 0.8);
            } else if (metrics.widthPixels < metrics.heightPixels) {
                videoBannerWidth = (int) ((float) metrics.widthPixels * 0.8);
                videoBannerHeight = ((int) ((float) metrics.widthPixels * 0.8)) * 480 / 320;
            }

            adview.setLayoutParams(new ViewGroup.LayoutParams(videoBannerWidth, videoBannerHeight));

            iconView = getFactoryIcon(rdo.item, adview);
            if (iconView != null) {
                RelativeLayout.LayoutParams iconParams = new RelativeLayout.LayoutParams((int) ((float) videoBannerWidth * 0.06), (int) ((float) videoBannerWidth * 0.06));
                iconParams.addRule(RelativeLayout.ALIGN_RIGHT, adview.getId());
                iconParams.addRule(RelativeLayout.ALIGN_BOTTOM, adview.getId());

                iconView.setLayoutParams(iconParams);
            }
        } else if (rdo.item.bannerType == 6) {
            // The VideoView is kept from taking focus inside this scroll view.
            ivVideo.setFocusable(false);
            ivVideo.setFocusableInTouchMode(false);
            ivVideo.clearFocus();
        } else {
            // Any other type leaves adview null.
            adview = null;
        }

        Log.e("Density", "" + metrics.density);
        density = metrics.density;
        // The outer view is one screen tall and the inner layout is three screens tall with
        // centred gravity, so the ad sits in the middle third. For a height of 1920 that third
        // spans 1920 to 3840, and a scroll offset of 1920 shows exactly that third.
        LinearLayout.LayoutParams controlLayoutParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        controlLayoutParams.height = metrics.heightPixels;
        this.setLayoutParams(controlLayoutParams);

        RelativeLayout layout = new RelativeLayout(getContext());
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        layoutParams.height = 3 * metrics.heightPixels;


        layout.setLayoutParams(layoutParams);
        layout.setGravity(Gravity.CENTER);
        layout.addView(adview);
        // The overlay is added after the ad view, so it is drawn on top and receives taps first.
        if (birdshitlayout != null)
            layout.addView(birdshitlayout);

        // The icon is added only when iconDisplay is "1". Being added last keeps it above the
        // other children.
        if (iconView != null && "1".equals(rdo.item.iconDisplay)) {
            iconView.bringToFront();
            layout.addView(iconView);
        }

        setVerticalScrollBarEnabled(false);
        this.addView(layout);

        layout.setY(layout.getY() + AbsoluteErrorValueY);

        // Registers a one-shot scroll observer that looks for the host ScrollView or ListView once
        // this view has a parent.
        ckAdParentStep1(this);


        // Fires in order: the campaign impression (built from impTarck), the DMP view, the SDK
        // impression and the pixel track. The third-party list is then fetched, and its impression
        // URLs fire when the reply arrives.
        setFeebackTrack(1, rdo.item.impTarck);
        setFeebackTrack(2, "");
        velvozoDMP_URL(1);
        setFeebackTrack(6, "");

        setThirdPartyTrackUrl();
    }

    /**
     * Pins the ad to the screen while the host scrolls. Whenever this view's on-screen top lies
     * within one screen height of the screen top, it scrolls this view to that top plus
     * heightPixels. Example with a height of 1920 and the top at 500: scrollTo(0, 2420) puts
     * content offset 1920, the start of the middle third, at screen y 0.
     */
    private void onScrollviewChange(View v) {

        userscrollView.setOnScrollChangeListener(
                new OnScrollChangeListener() {
                    @Override
                    public void onScrollChange(View v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {

                        getLocationOnScreen(localpoint);

                        viewsite = localpoint[1] + metrics.heightPixels;

                        if (localpoint[1] != tempint) {
                            if (-metrics.heightPixels < localpoint[1] && localpoint[1] < metrics.heightPixels) {
                                scrollTo(0, viewsite);

                                tempint = localpoint[1];

                                // The ad counts as in view while the scroll offset lies strictly
                                // between h/2 and 1.5h (960 to 2880 for 1920). Inside that window,
                                // non-video ads schedule an active-view check and video plays;
                                // outside it, video pauses.
                                if (getScrollY() < metrics.heightPixels + (metrics.heightPixels) / 2 && getScrollY() > metrics.heightPixels / 2) {

                                    // The flag is cleared right after scheduling, so only one
                                    // delayed check is pending at a time.
                                    if (checkActiveView && 6 != rdo.item.bannerType) {
                                        setActiveViewLog();
                                        checkActiveView = false;
                                    }

                                    if (6 == rdo.item.bannerType)
                                        ivVideo.start();
                                } else {
                                    if (6 == rdo.item.bannerType)
                                        ivVideo.pause();
                                }
                            }
                        }

                    }
                });


        // Returning true consumes the touches delivered to this scroll view itself, so it moves
        // only through scrollTo.
        setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
    }

    /**
     * Same pinning for a ListView host. Here the position comes from getY(), which is relative to
     * the direct parent, and the on-screen location is read only for logging.
     */
    private void onListviewChange(View v) {

        userlistView.setOnScrollChangeListener(
                new OnScrollChangeListener() {
                    int thisY;
                    @Override
                    public void onScrollChange(View v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
                        Log.e("Inner", "" + getY());
                        getLocationOnScreen(localpoint);
                        thisY = (int)getY();
                        Log.i("thisY", "" + localpoint[1]);

                        viewsite = thisY + metrics.heightPixels;

                        if (viewsite != tempint) {
                            if (-metrics.heightPixels < thisY && thisY < metrics.heightPixels) {
                                // The same window rules as the ScrollView listener decide active
                                // view, play and pause.
                                scrollTo(0, viewsite);

                                tempint = thisY;

                                if (getScrollY() < metrics.heightPixels + (metrics.heightPixels) / 2 && getScrollY() > metrics.heightPixels / 2) {

                                    if (checkActiveView && 6 != rdo.item.bannerType) {
                                        setActiveViewLog();
                                        checkActiveView = false;
                                    }

                                    if (6 == rdo.item.bannerType)
                                        ivVideo.start();
                                } else {
                                    if (6 == rdo.item.bannerType)
                                        ivVideo.pause();
                                }
                            }
                        }

                    }
                });

    }

    /**
     * Builds the URL for trackType and hands it to onTrackurl. Types 1 and 5 extend the given URL;
     * types 2, 3, 4 and 6 ignore it and build their own; any other value sends the given text
     * unchanged. Types 2 and 3 carry p with colons turned into commas, the ad id, a fixed "0,0"
     * location, brand, OS release, network type and carrier parameter.
     */
    private void setFeebackTrack(int trackType, String impTrack) {
        DeviceInfo deviceInfo = new DeviceInfo();
        String system = Build.VERSION.RELEASE;
        String device = Build.BRAND;
        String strShare = impTrack;

        switch (trackType) {
            case 1:// campaign impression track
                // The campaign impression URL is sent with "&d=2" appended.
                strShare = impTrack + "&d=2";
                break;
            case 2:// DMP view track
                strShare = MessageFormat.format("https://dmp.eland-tech.com/dmpreceiver/viewreceiver?DMP_SR=adnetwork&DMP_TYPE=APP&info={0}&appid={1}&gl={2}&os=Android&brand={3}&release={4}&nt={5}&tcn={6}",
                        rdo.item.p.replace(":", ","),
                        Andid,
                        "0,0",
                        device,
                        system,
                        deviceInfo.getNetWork(getContext()),
                        deviceInfo.getConnectionPara(getContext()).strTcn);
                break;
            case 3: // click DMP track
                strShare = MessageFormat.format("https://dmp.eland-tech.com/dmpreceiver/clickreceiver?DMP_SR=adnetwork&DMP_TYPE=APP&info={0}&appid={1}&gl={2}&os=Android&brand={3}&release={4}&nt={5}&tcn={6}",
                        rdo.item.p.replace(":", ","),
                        Andid,
                        "0,0",
                        device,
                        system,
                        deviceInfo.getNetWork(getContext()),
                        deviceInfo.getConnectionPara(getContext()).strTcn);
                break;
            case 4:// active view track
                // The active-view URL carries p as is, without the colon replacement.
                strShare = MessageFormat.format("https://ad.adserver.example/adserver/av?p={0}&type=1", rdo.item.p);
                break;
            case 5://error track
                // Appends the zone (as a plain int, for example 123), the ad id, the app id
                // parameter, the SDK version and the OS parameter to the given error URL.
                strShare = impTrack + "&z=" + Zone + "&anid=" + Andid + "&" + deviceInfo.getConnectionPara(getContext()).appID + "&sdk=3.8.1&" + deviceInfo.getConnectionPara(getContext()).osVer;
                break;
            case 6://CHT track
                // The pixel host name comes from AdManage.setCHTHashid36 applied to the ad id.
                strShare = MessageFormat.format("https://{0}.t.ssp.hinet.net/pixel?bd={1}&t={2}", AdManage.setCHTHashid36(Andid), Andid, "cfapp");
                break;
        }

        // onTrackurl drops empty strings, so an empty result sends nothing.
        onTrackurl(strShare);

        if (outputDebugInfo)
            Log.d("AdNetworkAd", "FeebackTrack_Type(" + trackType + ")");
    }

    /**
     * Waits for scroll events in the view tree. The first event that finds this view attached to a
     * parent runs the ancestor search and removes the listener, so the search happens once. Until
     * then the listener stays registered.
     */
    private void ckAdParentStep1(final View v) {

        v.getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {

            @Override
            public void onScrollChanged() {
                if (v.getParent() != null) {
                    Log.d("AdNetwork", " GetParent");
                    ckAdParentStep2(v);
                    v.getViewTreeObserver().removeOnScrollChangedListener(this);
                }

            }
        });

    }

    /**
     * Walks upward starting from the parent, so this view, itself a ScrollView, never matches. The
     * first ScrollView or ListView ancestor wins and gets the pinning listener. If the walk
     * reaches a parent that is not a View, or the top of the tree, only an error is logged and no
     * pinning or visibility tracking happens.
     */
    private void ckAdParentStep2(View v) {
        int step = 0;
        do {

            step++;
            Log.d("Parent" + step, " ---> " + v.getParent());

            v = (View) (
                    (v.getParent() instanceof View) ? v.getParent() : null
            );


            if (v instanceof ScrollView) {
                userscrollView = (ScrollView) v;
                Log.d("AdNetwork", " Find parent is Scrollview ---> " + v);

                onScrollviewChange(null);
                return;
            } else if (v instanceof ListView) {
                userlistView = (ListView) v;
                Log.d("AdNetwork", " Find parent is ListView ---> " + v);

                onListviewChange(null);
                return;
            }

        } while (v != null && v.getParent() != null);

        Log.e("AdNetwork", "Can't find out parent is scrollview or listview!");


    }

    /**
     * Each URL gets its own AdManage.feebackURL task, tagged with the ad id and zone. An empty URL
     * sends nothing.
     */
    private void onTrackurl(String trackurl) {
        AdManage.feebackURL feeback = new AdManage.feebackURL();
        feeback.setAdid(Andid);
        feeback.setZoneId(String.valueOf(Zone));

        if (trackurl.length() != 0)
            if (trackurl.length() >= 1)
                feeback.execute(trackurl);
    }

    /**
     * Clears the stored click URLs. Then, only when thirdPartyTrack is "1" and the URL is
     * non-empty, it fetches the third-party lists through webserviceConnect with mode 2. The reply
     * fires the impression URLs at once and stores the click URLs, so a click made before the
     * reply arrives finds no third-party click URLs.
     */
    private void setThirdPartyTrackUrl() {
        clickTrackUrlArray.clear();
        AdManage.AdRequest adre = new AdManage.AdRequest(getContext());
        adre.setZoneId(String.valueOf(Zone));
        adre.setValue_p(rdo.item.p);

        adre.setOnAdManageLoaded(new AdManageListener() {
            @Override
            public void getJsonObj(WebServiceDO.ResultDO rdo, String adid) {

            }

            @Override
            public void getThirdPartyJsonObj(WebServiceDO.thirdPartyItem rdo) {
                if (rdo != null) {
                    getThirdPartyImp(rdo);
                    getThirdPartyClick(rdo);
                }
            }

            @Override
            public void getOnRequestErrorURL(String errorURL) {

            }
        });

        if (this.rdo.item.thirdPartyTrack.equals("1")) {
            String trackUrl = this.rdo.item.thirdPartyTrackUrl;
            if (trackUrl.length() != 0)
                if (trackUrl.length() >= 1)
                    adre.webserviceConnect(trackUrl, 2);
        }
    }

    /**
     * Sends each non-empty impression URL. A URL containing the searched host marker is sent, with
     * nielsenParameter() appended, only when the text before the marker equals one of the two
     * listed prefixes; otherwise url stays empty and nothing is sent. URLs without the marker are
     * sent unchanged.
     */
    private void getThirdPartyImp(WebServiceDO.thirdPartyItem rdo) {
        if (rdo != null) {
            for (int i = 0; i < rdo.getImp().size(); i++) {
                if (rdo.getImp().get(i).length() != 0) {
                    if (rdo.getImp().get(i).length() >= 1) {
                        String url = "";
                        String compare = rdo.getImp().get(i);
                        int i_nielsen = compare.indexOf(".imrworldwide.com");
                        if (i_nielsen != -1) {
                            if (compare.substring(0, i_nielsen).equals("https://secure-cert")) {
                                url = compare + nielsenParameter();
                            } else if (compare.substring(0, i_nielsen).equals("https://secure-gl")) {
                                url = compare + nielsenParameter();
                            }

                        } else {
                            url = rdo.getImp().get(i);
                        }

                        if (url.length() != 0) {
                            if (url.length() >= 1) {
                                onTrackurl(url);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Collects the non-empty click URLs in reply order. Duplicates are kept, and each one fires on
     * every click.
     */
    private void getThirdPartyClick(WebServiceDO.thirdPartyItem rdo) {
        if (rdo != null) {
            for (int i = 0; i < rdo.getClick().size(); i++) {
                if (rdo.getClick().get(i).length() != 0) {
                    if (rdo.getClick().get(i).length() >= 1) {
                        String url = rdo.getClick().get(i);
                        clickTrackUrlArray.add(url);
                    }
                }
            }
        }
    }

    /**
     * Called from onClickAd after a successful launch. It fires every stored click URL in list
     * order.
     */
    private void setThirdPatryClickTrackUrl() {
        if (clickTrackUrlArray != null)
            for (int i = 0; i < clickTrackUrlArray.size(); i++) {
                if (clickTrackUrlArray.get(i).length() != 0) {
                    if (clickTrackUrlArray.get(i).length() >= 1)
                        onTrackurl(clickTrackUrlArray.get(i));
                }
            }
    }

    /**
     * Builds the query in a fixed order: DMP type, p with colons turned into commas, ad id,
     * location, OS, app id, SDK version, brand, release, network and carrier parameter. Type 1
     * sends it to the impression endpoint; every other value sends it to the click endpoint.
     */
    private void velvozoDMP_URL(int type) {
        DeviceInfo deviceInfo = new DeviceInfo();
        String strPoint = "&p=" + rdo.item.p.replace(":", ",");
        String strAdid = "&adid=" + Andid;
        String strGl = "";
        String strOs = "&os=Android";
        String strAppid = "&" + deviceInfo.getConnectionPara(getContext()).appID;
        String strSdk = "&sdk=3.8.1";
        String strDevice = "&brand=" + Build.BRAND;
        String strSystem = "&release=" + Build.VERSION.RELEASE;
        String strNet = "&nt=" + deviceInfo.getNetWork(getContext());
        String strTcn = "&" + deviceInfo.getConnectionPara(getContext()).strTcn;
        String strType = "&DMP_TYPE=APP";
        String strCompany = "";

        // When lat and lng are both present and at least five characters long, the first four
        // characters of each are dropped, so "xxxx12.34" becomes "12.34". Otherwise the location
        // is "0,0".
        if (deviceInfo.getConnectionPara(getContext()).lat != null && deviceInfo.getConnectionPara(getContext()).lng != null) {
            if (deviceInfo.getConnectionPara(getContext()).lat.length() >= 5 && deviceInfo.getConnectionPara(getContext()).lng.length() >= 5)
                strGl = "&gl=" + deviceInfo.getConnectionPara(getContext()).lat.substring(4) + "," + deviceInfo.getConnectionPara(getContext()).lng.substring(4);
            else
                strGl = "&gl=0,0";
        } else
            strGl = "&gl=0,0";

        String strShar = String.format("%s%s%s%s%s%s%s%s%s%s%s",
                strType,
                strPoint,
                strAdid,
                strGl,
                strOs,
                strAppid,
                strSdk,
                strDevice,
                strSystem,
                strNet,
                strTcn);

        switch (type) {
            case 1://impress
                strCompany = "https://cft.adserver.example/dmp/sdk?track_type=imp";
                onTrackurl(strCompany + strShar);
                break;
            default://click
                strCompany = "https://cft.adserver.example/dmp/sdk?track_type=click";
                onTrackurl(strCompany + strShar);
                break;
        }
    }

    /**
     * Waits 1000 ms on a Handler tied to the calling thread's looper. If the scroll offset is
     * still inside the visible window, it sends the active-view track (type 4) and keeps the flag
     * off. Otherwise it re-arms the flag, so the next entry into the window schedules a new check.
     */
    final void setActiveViewLog() {

        Handler handler = new Handler();

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {

                if (getScrollY() < metrics.heightPixels + (metrics.heightPixels) / 2 && getScrollY() > metrics.heightPixels / 2) {
                    if (outputDebugInfo)
                        android.util.Log.d("ActiveViewLog", "ActiveView sent");

                    setFeebackTrack(4, "");
                    checkActiveView = false;
                } else
                    checkActiveView = true;
            }
        }, 1000);

    }

    /**
     * Builds the query text appended to matching third-party impressions: OS group, a device group
     * of TAB or PHN from AdManage.isTabletDevice, a device id, platform, app version, OS version,
     * a uoo flag and a timestamp.
     */
    private String nielsenParameter() {
        String c8_temp = "";
        String c9_temp = "";
        String uoo_temp = "";

        if (AdManage.isTabletDevice(getContext())) {
            c8_temp = "&c8=devgrp,TAB";
        } else {
            c8_temp = "&c8=devgrp,PHN";
        }

        String android_id = Settings.Secure.getString(getContext().getContentResolver(), Settings.Secure.ANDROID_ID);
        // If the ad id is null, the device's ANDROID_ID is used instead and uoo becomes 1;
        // otherwise the ad id is used with uoo 0.
        if (Andid == null) {
            c9_temp = "&c9=devid," + android_id;
            uoo_temp = "&uoo=1";
        } else {
            c9_temp = "&c9=devid," + Andid;
            uoo_temp = "&uoo=0";
        }

        // The r value is the current time in whole seconds, truncated by integer division; for
        // example, 1234567 ms gives 1234.
        String nielsen_str = String.format("%s%s%s%s%s%s%s%s",
                "&c7=osgrp,ANDROID",
                c8_temp,
                c9_temp,
                "&c10=plt,MBL",
                "&c12=apv,3.8.1",
                "&c14=osver," + Build.VERSION.RELEASE,
                uoo_temp,
                "&r=" + Long.valueOf((long) System.currentTimeMillis() / (long) 1000).toString());

        return nielsen_str;
    }


     /**
      * Downloads each URL in order as a bitmap on a background thread. An empty URL or any
      * exception records an error URL of type "2". onPostExecute either stores the list and
      * reports success, or sends the error track and reports failure.
      */
     private class DownloadTask extends AsyncTask<String, Integer, List<Bitmap>> {

         String errorURL;

         @Override
         protected List<Bitmap> doInBackground(String... url) {
             int count = url.length;
             List<Bitmap> list = new ArrayList<Bitmap>();
             // A single connection variable is reused across iterations, and each iteration's
             // finally block disconnects it.
             HttpURLConnection connection = null;

             for (int i = 0; i < count; i++) {
                 try {
                     if (url[i].length() != 0) {
                         if (url[i].length() >= 1) {

                                 connection = (HttpURLConnection) new URL(url[i]).openConnection();
                                 connection.setDoInput(true);
                                 connection.connect();
                                 list.add(BitmapFactory.decodeStream(connection.getInputStream()));

                         }
                     } else {
                         // an empty image URL ends the download
                         errorURL = MessageFormat.format("https://t.adserver.example/e?p={0}&errorType={1}", rdo.item.p.replace(":", ","), "2");//p,errCode
                         break;
                     }
                  } catch (java.io.IOException ex) {
                     // An IOException does not stop the loop, so later URLs are still fetched, but
                     // the list comes up short and the task yields an empty result.
                     errorURL = MessageFormat.format("https://t.adserver.example/e?p={0}&errorType={1}", rdo.item.p.replace(":", ","), "2");//p,errCode

                     AdManage am = new AdManage();
                     if (String.valueOf(Zone).length() < 1)
                         Zone = 0;
                     if (Andid.length() < 1)
                         Andid = "0";

                     String device = DeviceInfo.getDeviceName();
                     String system = Build.VERSION.RELEASE;
                     if (device == null || device.length() < 0)
                         device = "No Data";
                     if (system == null || system.length() < 0)
                         system = "No Data";

                     CharArrayWriter writer = new CharArrayWriter();
                     PrintWriter pw = new PrintWriter(writer);
                     ex.printStackTrace(pw);
                     pw.close();

                     am.sendException(String.valueOf(Zone), Andid, String.format("%s\n%s", String.format("ADID=%s\nP=%s\nSDK=%s\nDevice=%s\nOS=%s\n<-------------------->\n", Andid, rdo.item.p, "3.8.1", device, system), writer.toString()), "IOException");

                } catch (Exception e) {

                     errorURL = MessageFormat.format("https://t.adserver.example/e?p={0}&errorType={1}", rdo.item.p.replace(":", ","), "2");//p,errCode


                     AdManage am = new AdManage();
                     if (String.valueOf(Zone).length() < 1)
                         Zone = 0;
                     if (Andid.length() < 1)
                         Andid = "0";

                     String device = DeviceInfo.getDeviceName();
                     String system = Build.VERSION.RELEASE;
                     if (device == null || device.length() < 0)
                         device = "No Data";
                     if (system == null || system.length() < 0)
                         system = "No Data";

                     CharArrayWriter writer = new CharArrayWriter();
                     PrintWriter pw = new PrintWriter(writer);
                     e.printStackTrace(pw);
                     pw.close();

                     am.sendException(String.valueOf(Zone), Andid, String.format("%s\n%s", String.format("ADID=%s\nP=%s\nSDK=%s\nDevice=%s\nOS=%s\n<-------------------->\n", Andid, rdo.item.p, "3.8.1", device, system), writer.toString()), "Exception");
                 }finally {
                     if (connection != null) {
                         connection.disconnect();
                     }
                 }
             }

             // The load counts only when every image arrived, since show() reads them by position.
             return list.size() == count ? list : new ArrayList<Bitmap>();
         }

         @Override
         protected void onPreExecute() {
         }

         @Override
         protected void onPostExecute(List<Bitmap> list) {

              // The list is non-empty only when every URL produced an entry. Only then does it
              // replace bitmapList.
              if (list.size() != 0) {
                  if (list.size() >= 1) {
                      bitmapList = list;

                      if (madinnerinterstitalviewlistener != null)
                          madinnerinterstitalviewlistener.onSuccessToInnerFullAd();
                  }
              } else {
                  // Whenever the list comes back empty, doInBackground has already set errorURL,
                  // because that only happens on an empty URL or an exception.
                  setFeebackTrack(5, errorURL);
                  if (madinnerinterstitalviewlistener != null)
                      madinnerinterstitalviewlistener.onFailToInnerFullAd();
              }
         }
     }

    /**
     * Checks that the GIF URL answers with status 200 before success is reported. It returns 0 for
     * an empty URL, -1 after an exception has been reported, and otherwise the response code. Any
     * value but 200 (for example 404, 0 or -1) leads to the failure callback.
     */
    private class httpStatusCode extends AsyncTask<String, Integer, Integer> {

        @Override
        protected Integer doInBackground(String... url) {
            int code = -1;
            HttpURLConnection connection = null;

            try {
                if (url[0].length() != 0) {
                    if (url[0].length() >= 1) {
                        URL tempurl = new URL(url[0]);
                        connection = (HttpURLConnection) (tempurl).openConnection();
                        connection.setDoInput(true);
                        connection.connect();
                        connection.connect();

                        // getResponseCode reads the status line of the response, and that code
                        // becomes the task's result.
                        code = connection.getResponseCode();
                    }
                } else {
                    return 0;
                }
            } catch (IOException ex){
                AdManage am = new AdManage();
                if (String.valueOf(Zone).length() < 1)
                    Zone = 0;
                if (Andid.length() < 1)
                    Andid = "0";

                String device = DeviceInfo.getDeviceName();
                String system = Build.VERSION.RELEASE;
                if (device == null || device.length() < 0)
                    device = "No Data";
                if (system == null || system.length() < 0)
                    system = "No Data";

                CharArrayWriter writer = new CharArrayWriter();
                PrintWriter pw = new PrintWriter(writer);
                ex.printStackTrace(pw);
                pw.close();

                am.sendException(String.valueOf(Zone), Andid, String.format("%s\n%s", String.format("ADID=%s\nP=%s\nSDK=%s\nDevice=%s\nOS=%s\n<-------------------->\n", Andid, rdo.item.p, "3.8.1", device, system), writer.toString()), "IOException");

            } catch (Exception e){
                AdManage am = new AdManage();
                if (String.valueOf(Zone).length() < 1)
                    Zone = 0;
                if (Andid.length() < 1)
                    Andid = "0";

                String device = DeviceInfo.getDeviceName();
                String system = Build.VERSION.RELEASE;
                if (device == null || device.length() < 0)
                    device = "No Data";
                if (system == null || system.length() < 0)
                    system = "No Data";

                CharArrayWriter writer = new CharArrayWriter();
                PrintWriter pw = new PrintWriter(writer);
                e.printStackTrace(pw);
                pw.close();

                am.sendException(String.valueOf(Zone), Andid, String.format("%s\n%s", String.format("ADID=%s\nP=%s\nSDK=%s\nDevice=%s\nOS=%s\n<-------------------->\n", Andid, rdo.item.p, "3.8.1", device, system), writer.toString()), "Exception");
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }

            return code;
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected void onPostExecute(Integer code) {
            if (code == 200) {
                if (madinnerinterstitalviewlistener != null)
                    madinnerinterstitalviewlistener.onSuccessToInnerFullAd();

            } else {
                if (madinnerinterstitalviewlistener != null)
                    madinnerinterstitalviewlistener.onFailToInnerFullAd();
            }
        }
    }

}
