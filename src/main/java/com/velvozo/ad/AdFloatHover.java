/*
 * Fetches one ad for a numeric zone and shows it as a floating block: a WebView the full screen
 * width and 30% of the screen height, with a close button in its top right corner. getAd clears
 * the layout and sends the request, and the callback stores the ad id and response, then reports
 * success or failure to the optional listener. The caller then calls show(), which builds and adds
 * the view and fires impression, analytics, active-view and third-party tracking. Taps inside the
 * WebView open the target URL and fire click trackers. The stored response (rdo), ad id (Andid)
 * and zone (BannerId) are shared by every tracking call, and a ScrollView or ListView passed to
 * setScrollview scrolls the ad content along with it.
 */
package com.velvozo.ad;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.provider.Settings;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import com.velvozo.ad.Listener.AdFloatHoverListener;
import com.velvozo.ad.Listener.AdManageListener;

import java.io.CharArrayWriter;
import java.io.PrintWriter;
import java.lang.reflect.Method;
import java.text.MessageFormat;
import java.util.ArrayList;

/**
 *2-2.Use-Customized-Floating-Place ;使用客製化的浮動區塊
 *
 */
@SuppressWarnings({"unchecked","unused"})
public class AdFloatHover extends RelativeLayout {
    // Receives load success or failure, click and close events. Every call site checks it for
    // null, so a listener is optional.
    private AdFloatHoverListener mfloatHoverListener;

    //User setScrollview params---start
    ScrollView userScrollview;
    ListView userListview;
    // Running state for getListScrollY: the first visible position seen last, the offset summed
    // over rows scrolled past, and the last measured height of the top row.
    private int tempfirstVisiblePosition;
    private int tempresult,tempViewH;

    //AdRequest params
    private String Andid = "0";
    // Zone id passed to getAd. It is sent with the ad request and every tracker.
    private int BannerId;

    // Computed in setBannerAd. The close button is also sized from the width.
    private int bannerLayoutWidth;
    private int bannerLayoutHeight;

    //DMP LOG Params
    private final String webUserAgentCF = "SampleAds SDK Dev";

    //3rd party Click Track
    private ArrayList<String> clickTrackUrlArray = new ArrayList<String>();

    // Navigation bar height in pixels. It stays 0 when no bar is detected.
    private int actionBarHeight;
    // Last ad response. show(), click handling and every tracker read rdo.item, so they need a
    // load that returned a non-null result.
    private WebServiceDO.ResultDO rdo;
    // When true, showLog writes debug lines and setAd logs the raw JSON of the response.
    public boolean outputDebugInfo=false;

    public AdFloatHover(Context context) {
        super(context);
    }

    public AdFloatHover(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AdFloatHover(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     *2-3.從 Ad box 取得廣告;Get Ad from box
     */
    public void getAd(int _bannerId) {
        // Because requestAd removes all child views first, a repeated getAd also removes an ad
        // already on screen.
        BannerId = _bannerId;
        requestAd();
    }

    /**
     *2-4.發出廣告請求;Send Ad requests
     */
    private void requestAd() {
        // Drops the previous WebView and close button before new content is loaded.
        this.removeAllViews();
        AdManage.AdRequest adRequest = new AdManage.AdRequest(getContext());
        adRequest.setZoneId(String.valueOf(BannerId));
        adRequest.setOnAdManageLoaded(new AdManageListener() {
            @Override
            public void getJsonObj(WebServiceDO.ResultDO resultDO, String adid) {
                // The ad id is stored before setAd so that trackers fired later carry it.
                Andid = adid;
                setAd(resultDO);
            }

            @Override
            public void getThirdPartyJsonObj(WebServiceDO.thirdPartyItem item) {}

            @Override
            public void getOnRequestErrorURL(String errorURL) {
                // The error tracker is only sent when the server supplied a URL. Type 5 appends
                // the zone, ad id and device parameters to it.
                if(!"".equals(errorURL)) {
                    setFeebackTrack(5,errorURL);
                }

                if(mfloatHoverListener!=null)
                    mfloatHoverListener.onFailToAdFloatHover();
            }
        });
        adRequest.execute();
    }

    /**
     *2-5.從 Ad box 取得廣告;Get Ad from box
     */
    private void setAd(WebServiceDO.ResultDO _rdo) {
        if (_rdo != null) {
            if(outputDebugInfo)
                showLog("requestAd result >>> " + AdManage.AdRequest.jsonValue);

            rdo = _rdo;

            // A result of "0" means no ad is available. Only banner type 3 counts as success
            // because show() can only build that type. Any other type, or a null response, is
            // reported as a failure.
            if ("0".equals(rdo.result)) {

                showLog("setAd_rdo.result is zero,because is no Ad resource!");
                if(mfloatHoverListener!=null)
                    mfloatHoverListener.onFailToAdFloatHover();

            } else if(rdo.item.bannerType == 3) {

                if(mfloatHoverListener!=null)
                    mfloatHoverListener.onSuccessToAdFloatHover();

            } else {

                if(mfloatHoverListener!=null)
                    mfloatHoverListener.onFailToAdFloatHover();

            }
        } else {

            if(mfloatHoverListener!=null)
                mfloatHoverListener.onFailToAdFloatHover();

        }
    }

    /**
     *2-6.展示廣告;Displays Ad
     */
    public void show() {

        View adView = null;

        // Only type 3 yields a view. For any other type adView stays null, and setBannerAd then
        // adds nothing and fires no trackers.
        switch (rdo.item.bannerType){
            case 3:
                adView = buildTypeWebView(rdo.item);
                break;
        }

        setBannerAd(adView);
    }

    public void setScrollview(View sv) {
        // Any view that is neither a ScrollView nor a ListView, including null, clears both
        // references.
        if(sv instanceof ScrollView)
            this.userScrollview = (ScrollView) sv;
        else if(sv instanceof ListView)
            this.userListview = (ListView) sv;
        else {
            this.userScrollview = null;
            this.userListview = null;
        }
    }


    /**
     * Build Type "Webview"
     * @param mItem
     */
    private View buildTypeWebView(final WebServiceDO.ItemDO mItem) {
        // Id 1 is the anchor the close button aligns to with ALIGN_RIGHT and ALIGN_TOP.
        WebView adView = new WebView(getContext());
        adView.setId(1);
        adView.setBackgroundColor(Color.TRANSPARENT);
        adView.setVerticalScrollBarEnabled(false);
        adView.setHorizontalScrollBarEnabled(false);
        adView.getSettings().setJavaScriptEnabled(true);
        adView.getSettings().setDomStorageEnabled(true);
        adView.getSettings().setDisplayZoomControls(false);
        // Passing true also removes the WebView's disk cache, so each ad loads fresh.
        adView.clearCache(true);

        // chrome inspect
        if ((getContext().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            // Remote debugging of WebView content is only switched on when the host app is built
            // debuggable.
            WebView.setWebContentsDebuggingEnabled(true);
        }

        // A wide viewport combined with overview mode scales the page to fit the WebView width.
        adView.getSettings().setUseWideViewPort(true);
        adView.getSettings().setLoadWithOverviewMode(true);
        WebSettings webSettings = adView.getSettings();
        String defUserAgent = webSettings.getUserAgentString();
        // For a default agent string U, the result is U followed by "/SampleAds SDK Dev".
        String newUserAgent = defUserAgent + '/' + webUserAgentCF;
        adView.getSettings().setUserAgentString(newUserAgent);
        // The response's bannerImage text is inlined as the body of a script element on a page
        // with zero padding and margin. It therefore runs as JavaScript, which was enabled above.
        String html1 = "<html><head>" +
                "<meta name=\"viewport\" content=\"width=device-width, user-scalable=yes\" />  " +
                "<style> body{ padding: 0; margin: 0; } " +
                " </style></head>" +
                "<body>" +
                "<script>" + mItem.bannerImage + "</script>" +
                "</body></html>";
        AdManage.loadHtml(adView, html1);

        // Every navigation is intercepted and returns true, so the WebView never loads it itself.
        // For type 3, a clickMarco of "0" opens the URL that was navigated to; any other value
        // opens the ad's fixed bannerUrl.
        adView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (mItem.bannerType == 3) {
                    if(rdo.item.clickMarco.equals("0")){
                        onClickAd(url);
                    } else {
                        onClickAd(mItem.bannerUrl);
                    }
                }
                return true;
            }
        });

        return adView;
    }


    private void setBannerAd(View adView) {
        if (adView != null) {

            // Metrics of the whole default display, not of the parent layout, so the ad size does
            // not depend on where this view sits.
            final DisplayMetrics displayMetrics = new DisplayMetrics();
            ((WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE))
                    .getDefaultDisplay()
                    .getMetrics(displayMetrics);

            actionBarHeight = 0;
            // The navigation bar height is only added when the system dimension exists and
            // checkDeviceHasNavigationBar reports a bar.
            int resourceId = this.getResources().getIdentifier("navigation_bar_height", "dimen", "android");
            if (resourceId > 0 && checkDeviceHasNavigationBar(getContext())) {
                actionBarHeight = this.getResources().getDimensionPixelSize(resourceId);
            }

            final float density = (displayMetrics.density);
            bannerLayoutWidth = displayMetrics.widthPixels;
            // Example: 1920 height pixels plus a 144 px bar gives 2064, and 2064 * 0.3 = 619.2,
            // truncated to 619.
            bannerLayoutHeight = (int) ((displayMetrics.heightPixels+actionBarHeight)*0.3);

            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(bannerLayoutWidth,bannerLayoutHeight);
            // The WebView is added before the close button, so the button draws on top of it.
            addView(adView, layoutParams);
            bringToFront();
            setCloseButton(adView);
            // adView is a WebView here because show() only builds views through buildTypeWebView.
            setScrollviewMove((WebView) adView);

            // Fires the response's impression tracker (with "&d=2" appended), the impression info
            // URL, the analytics impression, the hashed-id pixel and the delayed active-view call,
            // in that order.
            setFeebackTrack(1, rdo.item.impTarck); // Tracker Impression
            setFeebackTrack(2, "");           // Impression server info
            velvozoDMP_URL(1);                  // DMP Impression
            setFeebackTrack(6,"");            //CHT-impression
            setActiveViewLog();                    // ActiveView send

            // Requests the third-party tracking list. Its reply fills clickTrackUrlArray, so a
            // click that comes before that reply sends no third-party click URLs.
            setThirdPartyTrackUrl(); //ThirdParty Track Start
        }
    }

    // Starts from the framework's config_showNavigationBar flag. The system property
    // qemu.hw.mainkeys, read through reflection, overrides it: "1" means hardware keys and no bar,
    // "0" forces a bar. If the reflection fails, the resource value stands.
    public static boolean checkDeviceHasNavigationBar(Context activity) {
        boolean hasNavigationBar = false ;
        Resources rs = activity.getResources();
        int id = rs.getIdentifier("config_showNavigationBar", "bool", "android");
        if (id > 0) {
            hasNavigationBar = rs.getBoolean(id);
        }
        try {
            Class systemPropertiesClass = Class.forName("android.os.SystemProperties");
            Method m = systemPropertiesClass.getMethod("get", String.class);
            String navBarOverride = (String) m.invoke(systemPropertiesClass, "qemu.hw.mainkeys");
            if ("1".equals(navBarOverride)) {
                hasNavigationBar = false;
            } else if ("0".equals(navBarOverride)) {
                hasNavigationBar = true;
            }
        } catch (Exception e) {
        }
        return hasNavigationBar;
    }

    /**
     * 廣告點擊事件;Ad click event
     *
     * @param url
     */
    private void onClickAd(final String url) {
        try {
            Intent ii;
            // FLAG_ACTIVITY_NEW_TASK lets startActivity work when the context is not an Activity.
            ii = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            ii.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getContext().startActivity(ii);
            // The click trackers and listener only run if startActivity returned without throwing.
            setFeebackTrack(3, "");     // Tracker click
            velvozoDMP_URL(2);       // DMP Click
            setThirdPatryClickTrackUrl();//3rdParty Click Start

            if(mfloatHoverListener!=null)
                mfloatHoverListener.onClickToAAdFloatHover();

        } catch (ActivityNotFoundException e) {
            // When no app can open the URL, builds a report of ad id, p, SDK version, device name
            // and OS release plus the stack trace, and sends it through AdManage tagged
            // "ActivityNotFoundException".
            AdManage exception = new AdManage();
            String Device;
            String OS_Ver;
            String MyMsg;

            if(String.valueOf(BannerId).length()<1){
                BannerId=0;
            }

            if(Andid.length()<1) {
                Andid = "0";
            }

            Device= DeviceInfo.getDeviceName();
            if(Device==null || Device.length()<0){
                Device="No Data";
            }

            OS_Ver=Build.VERSION.RELEASE;
            if(OS_Ver==null ||  OS_Ver.length()<0){
                OS_Ver="No Data";
            }

            MyMsg = String.format("ADID=%s\nP=%s\nSDK=%s\nDevice=%s\nOS=%s\n<-------------------->\n",
                    Andid,
                    rdo.item.p,
                    "3.8.1",
                    Device,
                    OS_Ver);
            // Writes the stack trace into a string. Closing the PrintWriter flushes it into the
            // CharArrayWriter before toString.
            CharArrayWriter buf = new CharArrayWriter();
            PrintWriter pw = new PrintWriter(buf);
            e.printStackTrace(pw);
            pw.close();

            MyMsg=String.format("%s\n%s",MyMsg,buf.toString());
            exception.sendException(String.valueOf(BannerId),Andid, MyMsg,
                    "ActivityNotFoundException");
        } catch (Exception e) {
            // Any other failure sends the same report with the tag "Exception".
            AdManage exception = new AdManage();
            String Device;
            String OS_Ver;
            String MyMsg;

            if(String.valueOf(BannerId).length()<1){
                BannerId=0;
            }

            if(Andid.length()<1) {
                Andid = "0";
            }

            Device= DeviceInfo.getDeviceName();
            if(Device==null || Device.length()<0){
                Device="No Data";
            }

            OS_Ver=Build.VERSION.RELEASE;
            if(OS_Ver==null ||  OS_Ver.length()<0){
                OS_Ver="No Data";
            }

            MyMsg = String.format("ADID=%s\nP=%s\nSDK=%s\nDevice=%s\nOS=%s\n<-------------------->\n",
                    Andid,
                    rdo.item.p,
                    "3.8.1",
                    Device,
                    OS_Ver);
            CharArrayWriter buf = new CharArrayWriter();
            PrintWriter pw = new PrintWriter(buf);
            e.printStackTrace(pw);
            pw.close();

            MyMsg=String.format("%s\n%s",MyMsg,buf.toString());
            exception.sendException(String.valueOf(BannerId),Andid, MyMsg,
                    "Exception");
        }
    }

    private void setCloseButton(final View adView) {
        // A square 10% of the banner width, for example 108 px when the width is 1080.
        LayoutParams buttonLayoutParams = new LayoutParams(
                (int) ((float) bannerLayoutWidth*0.1),
                (int) ((float) bannerLayoutWidth*0.1));
        buttonLayoutParams.addRule(ALIGN_RIGHT, adView.getId());
        buttonLayoutParams.addRule(ALIGN_TOP, adView.getId());

        ImageView closeButton = new ImageView(getContext());
        loadBitmapFromSrc(closeButton,AdImage.dialogClose());
        addView(closeButton, buttonLayoutParams);
        closeButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closing removes both the WebView and the button but keeps this layout. A new
                // getAd and show() are needed to display another ad.
                AdFloatHover.this.removeAllViews();
                if(mfloatHoverListener!=null)
                    mfloatHoverListener.onCloseToAdFloatHover();
            }
        });
    }

    private void loadBitmapFromSrc(ImageView display, Bitmap src) {
        display.setImageBitmap(src);
    }



    /**
     * Listen "userview" on scroll
     * @param adView
     */
    private void setScrollviewMove(final WebView adView) {
        // View.setOnScrollChangeListener needs API 23 and replaces any scroll-change listener the
        // caller had on that ScrollView.
        if (userScrollview != null) {
            userScrollview.setOnScrollChangeListener(new View.OnScrollChangeListener() {
                @Override
                public void onScrollChange(View v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
                    // Copies the user view's vertical offset into the ad content, with X kept at
                    // 0, so both scroll together.
                    adView.scrollTo(0, userScrollview.getScrollY());
                }
            });

        } else if (userListview != null) {
            // Replaces any OnScrollListener the caller had set on the ListView.
            userListview.setOnScrollListener(new AbsListView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(AbsListView absListView, int i) {

                }

                @Override
                public void onScroll(AbsListView absListView, int i, int i1, int i2) {
                    // A ListView gives no usable content offset, so getListScrollY estimates one.
                    adView.scrollTo(0, getListScrollY(userListview));
                }
            });

        } else {
            showLog("Can't use setScrollview function.");
        }
    }


    /**
     * when showing listview use
     * @param view
     */
    final int getListScrollY(final ListView view) {
        // Estimates the pixels scrolled. When the first visible position grows, it adds the last
        // recorded top-row height. When the position shrinks, it subtracts the new top row's
        // height. When the position is unchanged, it records the height. It then returns the total
        // minus the top row's top. Example: with 200 px rows, position 0 with top -150 gives 150;
        // a later frame at position 1 with top -20 gives 200 + 20 = 220. Each change of position
        // counts one row, however many rows were passed.
        if (view.getChildAt(0) == null) {
            return 0;
        }

        int item_position = view.getFirstVisiblePosition();
        int top = view.getChildAt(0).getTop();

        if (item_position > tempfirstVisiblePosition) {
            tempfirstVisiblePosition = item_position;
            tempresult += tempViewH;
        } else if (item_position < tempfirstVisiblePosition) {
            tempfirstVisiblePosition = item_position;
            tempresult -= view.getChildAt(0).getHeight();
        } else {
            tempViewH = view.getChildAt(0).getHeight();
        }

        return (tempresult - top);
    }


    private void onTrackurl(String Trackurl){
        // Sends one tracking request tagged with the ad id and zone. An empty URL sends nothing.
        AdManage.feebackURL Fburl = new AdManage.feebackURL();
        Fburl.setAdid(Andid);
        Fburl.setZoneId(String.valueOf(BannerId));

        if(Trackurl.length() == 0 || Trackurl.length() < 1){
            return;
        } else {
            Fburl.execute(Trackurl);
        }
    }

    /**
     * @param TrackType 1:impTrack
     *                  2:Impression info
     *                  3:clickTrack
     *                  4:ActiveView
     *                  5:ErrorTrack
     *                  6:CHT-impression
     * @param Trackurl
     */
    private void setFeebackTrack(int TrackType,String Trackurl){
        // TrackType chooses how the URL is built. Type 1 appends "&d=2" to the given URL. Types 2
        // and 3 build analytics URLs with colons in p turned into commas and the geo fixed at
        // "0,0". Type 4 is the active-view URL. Type 5 appends zone, ad id, app id, SDK version
        // and OS parameters to the given URL. Type 6 puts a hash of the ad id in the host name.
        // Types 2, 3, 4 and 6 ignore the given URL.
        DeviceInfo devinfo = new DeviceInfo();
        String OS_VER=Build.VERSION.RELEASE;
        String BRAND=Build.BRAND;
        String adidEncode = "";

        try {
            if(TrackType==1){
                Trackurl=Trackurl+"&d=2";
            }else if((TrackType==2)){
                Trackurl=MessageFormat.format("https://dmp.eland-tech.com/dmpreceiver/viewreceiver?DMP_SR=sampleads&DMP_TYPE=APP&info={0}&appid={1}&gl={2}&os=Android&brand={3}&release={4}&nt={5}&tcn={6}",
                        rdo.item.p.replace(":",","),Andid, "0,0",BRAND,OS_VER,devinfo.getNetWork(getContext()),devinfo.getConnectionPara(getContext()).strTcn);
            }else if(TrackType==3){
                Trackurl=MessageFormat.format("https://dmp.eland-tech.com/dmpreceiver/clickreceiver?DMP_SR=sampleads&DMP_TYPE=APP&info={0}&appid={1}&gl={2}&os=Android&brand={3}&release={4}&nt={5}&tcn={6}",
                        rdo.item.p.replace(":",","),Andid, "0,0",BRAND,OS_VER,devinfo.getNetWork(getContext()),devinfo.getConnectionPara(getContext()).strTcn);
            }else if(TrackType==4){
                Trackurl=MessageFormat.format("https://ad.sampleads.example/adserver/av?p={0}&type=1",rdo.item.p);
            }else if(TrackType==5){
                Trackurl=Trackurl+"&z="+BannerId+"&anid="+Andid+"&"+devinfo.getConnectionPara(getContext()).appID+"&sdk="+"3.8.1"+"&"+devinfo.getConnectionPara(getContext()).osVer;
            }else if(TrackType==6){
                adidEncode=AdManage.setCHTHashid36(Andid);
                Trackurl=MessageFormat.format("https://{0}.t.ssp.hinet.net/pixel?bd={1}&t={2}",adidEncode,Andid,"cfapp");
            }
            onTrackurl(Trackurl);
        }catch (NullPointerException e){
            // If building the URL throws a NullPointerException, for example when rdo is null, an
            // error report of type 5 with p "0" and error type 7 is sent instead.
            Trackurl=MessageFormat.format("https://t.sampleads.example/e?p={0}&errorType={1}","0","7" );
            setFeebackTrack(5,Trackurl+"&lineNum=2&exception=NullPointerException");
        }

        // Logged whether or not a request was sent.
        showLog("FeebackTrack_Type("+TrackType+")");
    }


    /**
     *
     * @param mType 1: Impression
     *              2: Click
     */
    private void velvozoDMP_URL(int mType) {
        // Builds the analytics query from fixed-order parts: type, p with commas, ad id, geo, OS,
        // app id, SDK version, brand, release, network type and the tcn parameter.
        DeviceInfo devinfo = new DeviceInfo();
        String DMP_URL;

        String c_type="&DMP_TYPE=APP";
        String c_p="&p="+rdo.item.p.replace(":",",");
        String c_adid = "&adid=" + Andid;
        String c_geo = "";
        String c_os = "&os=Android";
        String c_appid = "&" + devinfo.getConnectionPara(getContext()).appID;
        String c_sdk = "&sdk="+"3.8.1";
        String c_brand = "&brand=" + Build.BRAND;
        String c_release = "&release=" + Build.VERSION.RELEASE;
        String c_nt = "&nt=" + devinfo.getNetWork(getContext());
        String c_tcn = "&" + devinfo.getConnectionPara(getContext()).strTcn;

        // Both coordinates must be at least 5 characters long. Each keeps only the characters from
        // index 4 on, so shorter or missing values fall back to "0,0".
        if(devinfo.getConnectionPara(getContext()).lat == null || devinfo.getConnectionPara(getContext()).lng == null  ||
                devinfo.getConnectionPara(getContext()).lat.length() < 5 || devinfo.getConnectionPara(getContext()).lng.length() < 5){
            c_geo = "&gl=0,0";
        }else{
            c_geo ="&gl="+devinfo.getConnectionPara(getContext()).lat.substring(4) + "," + devinfo.getConnectionPara(getContext()).lng.substring(4);
        }

        DMP_URL = String.format("%s%s%s%s%s%s%s%s%s%s%s",c_type,c_p,c_adid,c_geo,c_os,c_appid,c_sdk,c_brand,c_release,c_nt,c_tcn);

        // mType 1 sends an impression; any other value sends a click.
        if(mType==1) {
            DMP_URL = "https://cft.sampleads.example/dmp/sdk?track_type=imp" + DMP_URL;
        }else{
            DMP_URL = "https://cft.sampleads.example/dmp/sdk?track_type=click" + DMP_URL;
        }

        onTrackurl(DMP_URL);
    }


    /**
     * 計算廣告可視性時間;Calculated Ad visibility time
     */
    private void setActiveViewLog(){
        // The no-argument Handler posts to the calling thread's Looper. The active-view tracker
        // fires once, 1 s later, only if this layout was visible and shown when called. Visibility
        // is not checked again when it fires.
        final Handler handler=new Handler();

        final Runnable runsendView=new Runnable() {
            @Override
            public void run () {
                showLog("ActiveView sent");
                setFeebackTrack(4,"");
            }
        };

        if(this.getVisibility()==View.VISIBLE && this.isShown()){
            handler.postDelayed(runsendView,1000);
        }else{
            handler.removeCallbacks(runsendView);
        }

    }

    // Builds the query suffix added to measurement impression URLs: OS group, device group (TAB or
    // PHN from AdManage.isTabletDevice), device id, platform, SDK version, OS release, the uoo
    // flag and a timestamp.
    private String nielsenParameter() {
        String key = "";
        String value = "";

        if (AdManage.isTabletDevice(getContext())) {
            key = "&c8=";
            value = "devgrp,TAB";

        } else {
            key = "&c8=";
            value = "devgrp,PHN";
        }

        String _c7 = "&c7=osgrp,ANDROID";
        String _c8 = key + value;

        String devKey = "&c9=devid,";
        String devValue;
        String devOOKey = "&uoo=";
        String devOOValue;

        String android_id = Settings.Secure.getString(getContext().getContentResolver(),
                Settings.Secure.ANDROID_ID);

        // Only a null ad id falls back to the system ANDROID_ID, with uoo=1. Otherwise the ad id
        // is used with uoo=0.
        if (Andid == null) {
            devValue = android_id;
            devKey += devValue;
            devOOValue = "1";
        } else {
            devValue = Andid;
            devKey += devValue;
            devOOValue = "0";
        }

        String _c9 = devKey;
        String _c10 = "&c10=plt,MBL";
        String _c12 = "&c12=apv," + "3.8.1";
        String _c14 = "&c14=osver," + Build.VERSION.RELEASE;
        String _uoo = devOOKey + devOOValue;
        // Whole seconds since the Unix epoch.
        String _r = "&r=" + Long.valueOf(System.currentTimeMillis() / 1000).toString();

        return String.format("%s%s%s%s%s%s%s%s", _c7, _c8, _c9, _c10,
                _c12, _c14, _uoo, _r);
    }

    /**
     * Send ThirdParty URL
     */
    private void setThirdPartyTrackUrl() {
        // Cleared before each request so that click URLs from an earlier ad are not fired for this
        // one.
        clickTrackUrlArray.clear();
        AdManage.AdRequest adRequest = new AdManage.AdRequest(getContext());
        adRequest.setZoneId(String.valueOf(BannerId));
        adRequest.setValue_p(rdo.item.p);
        adRequest.setOnAdManageLoaded(new AdManageListener() {
            @Override
            public void getThirdPartyJsonObj(WebServiceDO.thirdPartyItem item) {
                if(item != null){
                    //Impression
                    getThirdPartyImp(item);

                    //Click
                    getThirdPartyClick(item);
                }
            }

            @Override
            public void getOnRequestErrorURL(String errorURL) {
            }

            @Override
            public void getJsonObj(WebServiceDO.ResultDO resultDO,String adid) {
            }
        });

        // The request is only sent when the response's thirdPartyTrack flag is "1" and its URL is
        // not empty. Mode 2 makes the reply arrive in getThirdPartyJsonObj.
        if(rdo.item.thirdPartyTrack.equals("1")) {
            String ThirdPartyTrackUrl = rdo.item.thirdPartyTrackUrl;

            if(ThirdPartyTrackUrl.length() == 0 || ThirdPartyTrackUrl.length() < 1){
                return;
            }else {
                adRequest.webserviceConnect(ThirdPartyTrackUrl,2); //ThirdParty Track
            }
        }
    }


    /**
     * 3rd party tracking Impression
     * @param item
     */
    private void getThirdPartyImp(WebServiceDO.thirdPartyItem item){
        if(item != null) {
            //Impression
            if (item.getImp().size() < 1 || item.getImp() == null) {

                return;

            } else {

                for (int i = 0; i < item.getImp().size(); i++) {
                    if (item.getImp().get(i).length() == 0 || item.getImp().get(i).length() < 1) {
                        continue;
                    } else {
                        String ImpLast = item.getImp().get(i);
                        int checkNielsen = ImpLast.indexOf(".imrworldwide.com");
                        if (checkNielsen != -1) {
                            if (ImpLast.substring(0, checkNielsen).equals("https://secure-cert")) {
                                //Nielsen cert(sandbox)
                                ImpLast = ImpLast + nielsenParameter();
                            } else if (ImpLast.substring(0, checkNielsen).equals("https://secure-gl")) {
                                //Nielsen general
                                ImpLast = ImpLast + nielsenParameter();
                            } else {
                                ImpLast = "";
                            }
                        }

                        if (ImpLast.length() == 0 || ImpLast.length() < 1) {
                            continue;
                        } else {
                            onTrackurl(ImpLast);
                        }
                    }
                }

            }
        }
    }

    /**
     * 3rd party tracking Click
     * @param item
     */
    private void getThirdPartyClick(WebServiceDO.thirdPartyItem item){
        // Stores each non-empty click URL in order, duplicates included, for
        // setThirdPatryClickTrackUrl.
        if(item != null) {
            //Click
            if (item.getClick().size() < 1 || item.getClick() == null) {

                return;

            } else {

                for (int i = 0; i < item.getClick().size(); i++) {
                    if (item.getClick().get(i).length() == 0 || item.getClick().get(i).length() < 1) {
                        continue;
                    } else {
                        String ClkLink = item.getClick().get(i);
                        clickTrackUrlArray.add(ClkLink);
                    }
                }
            }
        }
    }

    /**
     *  3rd party tracking click when user click.
     */
    private void setThirdPatryClickTrackUrl(){
        // The list is not cleared after sending, so every click on the same ad sends all stored
        // URLs again.
        if(clickTrackUrlArray==null||clickTrackUrlArray.size()<=0){
            return;
        }else {
            for (int i = 0; i < clickTrackUrlArray.size(); i++) {
                if (clickTrackUrlArray.get(i).length() == 0 || clickTrackUrlArray.get(i).length() < 1) {
                    continue;
                } else {
                    onTrackurl(clickTrackUrlArray.get(i));
                }
            }
        }
    }

    // Removes only the child views. Scroll listeners set on the user's ScrollView or ListView stay
    // attached.
    public void releaseAd() {
        this.removeAllViews();
    }

    // Replaces any earlier listener. Null turns callbacks off.
    public void setOnAdFloatHoverListener(AdFloatHoverListener _listener){
        mfloatHoverListener = _listener;
    }

    /**
     * show Log
     * @param msg
     */
    private void showLog(String msg){
        // Writes nothing unless outputDebugInfo is true.
        if(outputDebugInfo)
            Log.d("SampleAds-Log","******* AdFloatHover-Debug ****** >>> "+msg);
    }
}
