/*
 * Loads one native ad for a zone and gives the host app its text fields and cover image. It also
 * sends tracking requests for impressions, clicks, errors and on-screen visibility. setAdID starts
 * an AdRequest, and its result flows through setAd, setNativeAD and checkNativeWithData. Only a
 * complete ad fires the impression pings, resets the visibility flags, fetches third-party
 * trackers and reaches onNativeAdResult. The host then calls registerViewForInteraction to wire
 * clicks and visibility listeners. Every ping ends in onTrackurl, and mAdNativeListener is read
 * only when a result or failure is delivered, so set it before then.
 */
package com.velvozo.ad;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;
import android.view.ViewTreeObserver.OnScrollChangedListener;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ListView;

import com.velvozo.ad.AdManage.AdRequest;
import com.velvozo.ad.AdManage.feebackURL;
import com.velvozo.ad.Listener.AdManageListener;
import com.velvozo.ad.Listener.AdNativeListener;
import com.velvozo.ad.WebServiceDO.ItemDO;
import com.velvozo.ad.WebServiceDO.ResultDO;
import com.velvozo.ad.WebServiceDO.thirdPartyItem;
import com.koushikdutta.ion.Ion;

import java.io.CharArrayWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

public class CFNativeAd {

    public Context context;
    public boolean outputDebugInfo = false;

    private static final String TAG = "CFNativeAd";

    private static final String AD_NETNATIVE_ERROR_URL = "https://t.adserver.example/e?p={0}&errorType={1}";
    private static final String AD_NETIVE_URL = "https://dmp.eland-tech.com/dmpreceiver/viewreceiver?DMP_SR=clickforce&DMP_TYPE=APP&info={0}&appid={1}&gl={2}&os=Android&brand={3}&release={4}&nt={5}&tcn={6}";
    private static final String AD_TOUCHDOWN_NETIVE_URL = "https://dmp.eland-tech.com/dmpreceiver/clickreceiver?DMP_SR=clickforce&DMP_TYPE=APP&info={0}&appid={1}&gl={2}&os=Android&brand={3}&release={4}&nt={5}&tcn={6}";
    private static final String AD_ACTIVE_VIEW_URL = "https://ad.adserver.example/adserver/av?p={0}&type=1";
    private static final String AD_CHT_IMP_URL = "https://{0}.t.ssp.hinet.net/pixel?bd={1}&t={2}";
    private static final String AD_IMP = "https://cft.adserver.example/dmp/sdk?track_type=imp";
    private static final String AD_CLICK = "https://cft.adserver.example/dmp/sdk?track_type=click";

    private String zone;
    private AdNativeListener mAdNativeListener;

    /**
     * Copied from the loaded ItemDO. P holds item.p, which setFeebackTrack inserts into its
     * tracking URLs with every ':' replaced by ','.
     */
    private String adTitle, adContent, advertiser, adButtonText, adCoverImage,
            adImpTarck, adClickTarck,P;

    /**
     * Visibility flags shared by the layout and scroll listeners. checkview1 is set once the view
     * has been seen outside the detection band or scrolled inside a ListView. checkview2 is true
     * while the view overlaps the band. checkview3 confirms the overlap one second later.
     */
    private boolean checkview1,checkview2,checkview3;
    private WebServiceDO.ResultDO rdo;

    private ArrayList<String> clickTrackUrlArray = new ArrayList<String>();
    /**
     * Starts as "0" and is replaced by the id passed to the AdRequest callback; it is sent as
     * adid/anid in every tracking URL.
     */
    String Andid="0";
    /**
     * True after a complete ad loads; set false once the active-view ping is sent, which also
     * makes both listeners remove themselves.
     */
    private boolean firstAdLocal = false;

    public CFNativeAd(Context context) {
        this.context = context;
    }

    public void setAdID(String zoneID)
    {
        this.zone = zoneID;
        // Each call starts a new request, and whichever result arrives overwrites the ad fields
        // and rdo.
        requestAd();
    }
    private void requestAd()
    {
        AdRequest request = new AdRequest(context);
        request.setZoneId(String.valueOf(zone));
        request.setOnAdManageLoaded(new AdManageListener(){

            @Override
            public void getJsonObj(final WebServiceDO.ResultDO rdo, String andid) {
                // Andid is stored before setAd so that the tracking URLs built during setAd
                // already carry it.
                Andid=andid;
                setAd(rdo);
            }//done method: getJsonObj

            @Override
            public void getOnRequestErrorURL(String _errorURL) {
                // An empty error URL skips the error ping, but the failure is still reported to
                // the listener.
                if(!"".equals(_errorURL) )
                {
                    setFeebackTrack(5, _errorURL);
                }
                if(mAdNativeListener!=null)
                {
                    mAdNativeListener.onNativeAdOnFailed();
                }//done if
            }

            // Third-party data is ignored here; setThirdPartyTrackUrl makes its own request with
            // its own listener for it.
            @Override
            public void getThirdPartyJsonObj(thirdPartyItem ThirdPartyItem) {

            }//done method: getThirdPartyJsonObj.
        });//done Delegate

        request.execute();

    }//done method: requestAd
    private void setAd(ResultDO rdo) {
        // With no result there is no item to take p from, so the error ping uses p "0" and
        // errorType "1".
        if(rdo==null)
        {
            String errorURL=MessageFormat.format(AD_NETNATIVE_ERROR_URL,"0","1");
            setFeebackTrack(5,errorURL);
            if(mAdNativeListener!=null)
            {
                mAdNativeListener.onNativeAdOnFailed();
            }//done if.
            return;
        }//done if: rdo==null

        this.rdo = rdo;

        if(outputDebugInfo)
        {
            Log.d(TAG,AdManage.AdRequest.jsonValue);
        }//done if: outputDebugInfo

        // A result of "0" is reported as a failure without any error ping.
        if(this.rdo.result.equals("0"))
        {
            if(mAdNativeListener!=null)
            {
                mAdNativeListener.onNativeAdOnFailed();
            }//done if
            return;
        }//done if: rdo.result

        // Only bannerType 9 is handled as a native ad; any other type fails without an error ping.
        if(this.rdo.item.bannerType!=9)
        {
            if(mAdNativeListener!=null)
            {
                mAdNativeListener.onNativeAdOnFailed();
            }//done if
            return;
        }//done if: this.rdo.item.bannerType!=9

        setNativeAD(this.rdo.item);

    }//done method: setAd

    private void setNativeAD(ItemDO item)
    {
        this.adTitle = item.tilte;
        this.adContent = item.body;
        this.advertiser = item.advertiser;
        this.adButtonText = item.buttonText;
        this.adCoverImage = item.imagURL;
        this.adImpTarck = item.impTarck;
        this.adClickTarck = item.bannerUrl;
        this.P = item.p;

        // The fields are validated only after all of them are copied, so an incomplete ad still
        // replaces the previous ad's values.
        checkNativeWithData();

    }//done method: setNativeAD
    private void checkNativeWithData()
    {   //是不是某一個欄可能還空空的.
        // Only empty strings count as missing here; a null field passes this check. A missing
        // field sends errorType "2" with this ad's P.
        if("".equals(this.adTitle) || "".equals(this.adContent) || "".equals(this.advertiser) || "".equals(this.adButtonText) || "".equals(this.adCoverImage) || "".equals(this.adImpTarck) || "".equals(this.adClickTarck))
        {
            String errorURL= MessageFormat.format(AD_NETNATIVE_ERROR_URL, P,"2");
            setFeebackTrack(5,errorURL);
            if(mAdNativeListener!=null)
            {
                mAdNativeListener.onNativeAdOnFailed();
            }//done: if
            return;
        }
        else
        {
            // Impression pings are sent before the listener hears of the ad, in this order: broker
            // URL, advertiser impression URL, DMP impression, then code 6 pixel.
            setFeebackTrack(1, "");//這個是我們的broker.
            setFeebackTrack(3, "");//這個是透過webservice讓我們廣告主可以拿到的資料
            velvozoDMP_URL(1);

            setFeebackTrack(6, "");

            // Reset before onNativeAdResult so that a registerViewForInteraction call made from
            // that callback finds firstAdLocal true.
            resetActiveViewState();
            // This clears clickTrackUrlArray and refills it from the third-party callback, so a
            // click fires only the third-party URLs added by then.
            setThirdPartyTrackUrl();

            if(mAdNativeListener!=null)
            {
                mAdNativeListener.onNativeAdResult(this);
            }//done if.

        }//done else.
    }//done method: checkNativeWithData

    public void downloadAndDisplayImage(String imageUrl, ImageView coverImage)
    {
        try
        {
            // A URL containing ".gif" in any letter case is loaded by Ion straight into the view;
            // any other URL is decoded into a Bitmap by downloadImage.
            if(imageUrl.toLowerCase().contains(".gif"))
            {
                String check = imageUrl;
                Ion.with(coverImage).load(check);

            }//done if
            else
            {
                downloadImage(imageUrl,coverImage);
            }//done else
        }//done try
        catch(Exception ex)
        {
            // Any exception from the load is dropped here, and the view keeps whatever it showed
            // before.
            ex.getStackTrace();
        }//done catch
    }//done method: downloadAndDisplayImage

    public void downloadImage(String coverImg,final ImageView imageView)
    {

        // The download runs in doInBackground off the main thread, and onPostExecute sets the
        // bitmap on the main thread; coverImg is captured by the anonymous task.
        new AsyncTask<String, Void, Bitmap>()
        {

            @Override
            protected Bitmap doInBackground(String... params)
            {
                // An empty URL yields null, so onPostExecute returns and leaves the ImageView
                // unchanged.
                if(coverImg.length()==0 || coverImg.length()<1)
                {
                    return null;
                }//done if.

                Bitmap bitmap = null;
                bitmap = getBitmapFromURL(coverImg);

                return bitmap;
            }//done method: doInBackground


            @Override
            protected void onPreExecute()
            {

            }//done method: onPreExecute

            @Override
            protected void onPostExecute(Bitmap bitmap)
            {
                if(bitmap==null)
                {
                    return;
                }//dont if.
                imageView.setImageBitmap(bitmap);
            }//done method: onPostExecute

        }.execute();

    }//done method: downloadImage

    /**
     * Opens a plain HTTP(S) connection and decodes the whole stream. It returns null on an
     * IOException, and also when BitmapFactory cannot decode the data. It blocks, so it must run
     * off the main thread.
     */
    private static Bitmap getBitmapFromURL(String src)
    {

        try
        {
            if(src.length()==0 || src.length()<1)
            {
                return null;
            }//done if.

            URL url = new URL(src);
            HttpURLConnection conn = (HttpURLConnection)url.openConnection();
            conn.setDoInput(true);
            conn.connect();
            InputStream input = conn.getInputStream();
            Bitmap bitmap = BitmapFactory.decodeStream(input);
            input.close();
            conn.disconnect();
            return bitmap;
        }//done try
        catch (IOException ioe)
        {
            ioe.printStackTrace();
            return null;
        }//done catch
    }//done method: getBitmapFromURL


    /**
     * Each view in clickableViews gets a listener that opens adClickTarck, replacing any click
     * listener it had. The first argument is the view whose on-screen position decides the
     * active-view ping.
     */
    public void registerViewForInteraction(View view,List<View> clickableViews)
    {
        for (int i = 0; i < clickableViews.size();i++)
        {
            clickableViews.get(i).setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    onClickAd(adClickTarck);
                }//done method: onClick
            });//done OnClickDelegate
        }//done for: int i

        // Each call adds a new pair of layout and scroll listeners to the view.
        setActiveViewLog(view);

    }//done method: registerViewForInteraction

    private void onClickAd(String url)
    {
        try
        {
            // FLAG_ACTIVITY_NEW_TASK is needed because context may not be an Activity. The click
            // pings below run only if startActivity returns normally, so a failed launch sends an
            // exception report instead of a click.
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);

            setFeebackTrack(2, "");
            velvozoDMP_URL(2);
            setThirdPatryClickTrackUrl();

            if(mAdNativeListener!=null)
            {
                mAdNativeListener.onNativeAdClick();
            }//done if
        }//done try
        catch(ActivityNotFoundException ex)
        {
            // Thrown when no installed app can handle the ad URL. The report carries the ids, the
            // SDK version, the device and OS, plus the stack trace, and goes through
            // AdManage.sendException labelled "ActivityNotFoundException".
            AdManage sender = new AdManage();

            // Empty zone or Andid values are reported as "0" so the report always has both ids.
            if(zone.length()<1)
            {
                zone ="0";
            }//done if

            if(Andid.length()<1)
            {
                Andid="0";
            }//done if

            String deviceName = DeviceInfo.getDeviceName();
            // A null device name or OS release is reported as "No Data".
            if(deviceName==null || deviceName.length()<0)
            {
                deviceName = "No Data";
            }//done if

            String iOSVersion =android.os.Build.VERSION.RELEASE;
            if(iOSVersion ==null || iOSVersion.length()<0)
            {
                iOSVersion = "No Data";
            }//done if

            // The header looks like "ADID=0\nP=...\nSDK=3.8.1\nDevice=...\nOS=...\n" followed by a
            // divider line, and the stack trace text is appended after it.
            String sendValue=String.format("ADID=%s\nP=%s\nSDK=%s\nDevice=%s\nOS=%s\n<-------------------->\n"
                    ,Andid ,
                    rdo.item.p,
                    "3.8.1",deviceName,iOSVersion);
            CharArrayWriter  charWriter = new CharArrayWriter();
            PrintWriter out = new PrintWriter(charWriter);
            ex.printStackTrace(out);
            out.close();

            String stackTrace=charWriter.toString();

            sendValue = String.format("%s\n%s",sendValue,stackTrace);

            sender.sendException(zone,Andid,sendValue,"ActivityNotFoundException");
        }//done catch
        catch(Exception ex)
        {
            AdManage sender = new AdManage();

            if(zone.length()<1)
            {
                zone ="0";
            }//done if

            if(Andid.length()<1)
            {
                Andid="0";
            }//done if

            String deviceName = DeviceInfo.getDeviceName();
            if(deviceName==null || deviceName.length()<0)
            {
                deviceName = "No Data";
            }//done if

            String iOSVersion =android.os.Build.VERSION.RELEASE;
            if(iOSVersion ==null || iOSVersion.length()<0)
            {
                iOSVersion = "No Data";
            }//done if

            String sendValue=String.format("ADID=%s\nP=%s\nSDK=%s\nDevice=%s\nOS=%s\n<-------------------->\n"
                    ,Andid ,
                    rdo.item.p,
                    "3.8.1",deviceName,iOSVersion);
            CharArrayWriter  charWriter = new CharArrayWriter();
            PrintWriter out = new PrintWriter(charWriter);
            ex.printStackTrace(out);
            out.close();

            String stackTrace=charWriter.toString();

            sendValue = String.format("%s\n%s",sendValue,stackTrace);

            sender.sendException(zone,Andid,sendValue,"Exception");

        }//done catch
    }//done method: onClickAd

    /**
     * Every ping goes out through a feebackURL client tagged with the current Andid and zone. A
     * null or empty URL returns before execute, which is how getThirdPartyImp drops the URLs it
     * nulls out.
     */
    private void onTrackurl(String trackurl)
    {
        feebackURL client = new feebackURL();
        client.setAdid(Andid);
        client.setZoneId(String.valueOf(zone));

        if(trackurl==null || trackurl.length()==0 || trackurl.length()<1 )
        {
            return;
        }//done if

        client.execute(trackurl);
    }//done method: onTrackurl

    /**
     * Only code 5 uses errorURL as its base. Codes 1 to 4 and 6 replace it with a URL built here,
     * and any other code sends errorURL unchanged.
     */
    private void setFeebackTrack(int feebackNum,String errorURL) //1:broker,2:touchDown ,3: 廣告主的Tracking,4低ActiveView ,5:errorURL,6,CHT.
    {
        DeviceInfo info = new DeviceInfo();
        String osVer = Build.VERSION.RELEASE;
        String brand = Build.BRAND;

        String url=errorURL;
        if(feebackNum==1)
        {
            // The MessageFormat slots are filled as P with ':' turned into ',', Andid, gl fixed at
            // "0,0", brand, OS release, network type and tcn. For example, P "12:34" is sent as
            // info=12,34.
            url= MessageFormat.format(AD_NETIVE_URL, P.replace(":", ","), Andid, "0,0", brand, osVer, info.getNetWork(context), info.getConnectionPara(context).strTcn);

        }//done if
        //點如行為的Broker
        else if(feebackNum==2)
        {
            url=MessageFormat.format(AD_TOUCHDOWN_NETIVE_URL, P.replace(":", ","), Andid, "0,0", brand, osVer, info.getNetWork(context), info.getConnectionPara(context).strTcn);
        }//done if
        else if(feebackNum==3)  //廣告商的Tracking.
        {
            // Code 3 sends the advertiser's own impression URL unchanged.
            url=this.adImpTarck;
        }//done if
        else if(feebackNum==4)      //ActiveView
        {
            url=MessageFormat.format(AD_ACTIVE_VIEW_URL, rdo.item.p);
        }//done if
        else if(feebackNum==5)
        {
            // The zone, anid and SDK version are appended to the given error URL. The app id and
            // OS version strings from getConnectionPara are appended after '&' as ready-made query
            // pieces.
            url+="&z="+zone+"&anid="+Andid+"&"+info.getConnectionPara(context).appID+"&sdk="+"3.8.1"+"&"+info.getConnectionPara(context).osVer;
        }//done if
        else if(feebackNum==6)
        {
            // The host label is computed from Andid by AdManage.setCHTHashid36, and the query
            // carries Andid and the literal "cfapp".
            url=MessageFormat.format(AD_CHT_IMP_URL,AdManage.setCHTHashid36(Andid),Andid,"cfapp");
        }//done if
        onTrackurl(url);
    }//done method: setFeebackTrack

    /**
     * Runs on every successful load, so visibility is measured afresh for each ad.
     */
    private void resetActiveViewState()
    {
        firstAdLocal=true;
        checkview1=false;
        checkview2=false;
        checkview3=false;
    }//done method: resetActiveViewState

    public String getAdTitle()
    {
        return  adTitle;
    }//done method: getAdTitle

    public String getAdContent()
    {
        return adContent;
    }//done method:getAdContent

    public String getAdvertiser()
    {
        return  advertiser;
    }//done method:getAdvertiser

    public String getAdButtonText()
    {
        return  adButtonText;
    }//done method: getAdButtonText

    public String getAdCoverImage()
    {
        return  adCoverImage;
    }//done method:getAdCoverImage

    public void setOnNativeListener(AdNativeListener adNativeListener)
    {
        this.mAdNativeListener = adNativeListener;
    }//done method: setOnNativeListener

    /**
     * The layout path handles a view that has not been scrolled: if the view sits in the band, it
     * sends the ping after one second and removes itself. The scroll path handles a view inside a
     * ListView. The first scroll only marks checkview1, and later scrolls check the position and
     * recheck it one second later before sending.
     */
    private void setActiveViewLog(final View view)
    {

        //檢查:切換螢幕.
        ViewTreeObserver observer = view.getViewTreeObserver();
        observer.addOnGlobalLayoutListener(new OnGlobalLayoutListener()
        {
            @Override
            public void onGlobalLayout()    //當螢幕狀態有所變化
            {
                // onWindowsChanged may set checkview2 here, and then the next if fires within the
                // same layout pass.
                if(firstAdLocal && !checkview1 && checkview2== false)
                {
                    onWindowsChanged(view);
                }//done if

                //當螢幕狀態變化且廣告位於螢幕下方
                if (firstAdLocal && !checkview1 && checkview2)
                {
                    // The Handler is bound to the thread running the layout callback. The ping is
                    // delayed one second without re-measuring the view.
                    final Handler handler = new Handler();
                    Runnable showSumAd = new Runnable() {
                        @Override
                        public void run() {
                            setFeebackTrack(4, "");
                        }
                    };
                    if(outputDebugInfo)
                    {Log.d("ActiveViewLog", "W-ActiveView sent");}
                    handler.postDelayed(showSumAd, 1000);

                    // Clearing firstAdLocal also stops the scroll path, whose listener removes
                    // itself on its next scroll event.
                    firstAdLocal = false;
                    view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }//done if
            }//done method: onGlobalLayout
        });

        //檢查:滑動螢幕.有使用到ListView
        ViewTreeObserver viewTree = view.getViewTreeObserver();
        viewTree.addOnScrollChangedListener(new OnScrollChangedListener()   //當滑動螢幕
        {
            @Override
            public void onScrollChanged() {
                // Inside a ListView the first scroll only marks checkview1, so the position check
                // starts on the following scroll. Elsewhere checkview1 is set only when
                // onWindowsChanged finds the view hidden or outside the band.
                if (view.getParent() instanceof ListView && !checkview1) //廣告嵌在ListView中且checkview1尚未設定
                {
                    checkview1 = true;
                    checkview2 = false;
                }
                else if (firstAdLocal && checkview1 && checkview2 == false)
                //螢幕變化後檢查廣告是否出現在螢幕下方
                {
                    onWindowsChanged(view);

                    // Several scrolls within one second can queue several runnables. The first
                    // runnable that confirms the position sends the ping and clears firstAdLocal,
                    // and the remaining runnables then send nothing.
                    if (firstAdLocal && checkview1 && checkview2)
                    {
                        Handler handler = new Handler();
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // Re-measures after the delay, and checkview3 is set only if the
                                // view still overlaps the band.
                                onWindowsChanged(view);
                                if (checkview2)
                                {
                                    checkview3 = true;
                                }

                                if (firstAdLocal && checkview1 && checkview2 && checkview3)
                                {
                                    if(outputDebugInfo)
                                    {Log.d("ActiveViewLog", "S-ActiveView sent");}
                                    setFeebackTrack(4,"");
                                    firstAdLocal = false;
                                }

                            }
                        }, 1000);
                    }
                }

                // The listener stays attached until the ping has been sent.
                if (firstAdLocal == false)
                {
                    view.getViewTreeObserver().removeOnScrollChangedListener(this);
                }
            }

        });

    }

    /**
     * Sets checkview2 when the view's visible rectangle overlaps a band spanning the full display
     * width. The band's top is half the view's height plus 50, and its bottom is the display
     * height minus half the view's height. For example, a 1920 px display and a 400 px view give a
     * band from y=250 to y=1720. A hidden view, or one outside the band, sets checkview1 and
     * clears checkview2.
     */
    private void onWindowsChanged(final View view)
    {
        DisplayMetrics displaymetrics = new DisplayMetrics();
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getMetrics(displaymetrics);

        Rect windowSize = new Rect(0, ((int)(view.getHeight() /2)+50), displaymetrics.widthPixels,(displaymetrics.heightPixels-(int)(view.getHeight()/2)));
        Rect viewPosition = new Rect();
        // getGlobalVisibleRect fills in the screen coordinates of the part of the view that is
        // currently visible.
        view.getGlobalVisibleRect(viewPosition);

        //如果螢幕可被看見
        if (view.getVisibility() == View.VISIBLE && view.isShown() != false)
        {
            // Rect.intersects needs a real overlap; two rectangles that only share an edge do not
            // count.
            if(Rect.intersects(windowSize, viewPosition)) //位於螢幕下方判定區
            {
                checkview2 = true;
            }
            else
            {
                checkview1 = true;
                checkview2 = false;
            }

        }
        else
        {
            checkview1 = true;
            checkview2 = false;
        }

    }//done method: onWindowsChanged

    /**
     * Builds eleven query pieces and appends them to AD_IMP or AD_CLICK. The gl value needs lat
     * and lng of at least five characters each and drops their first four characters. For example,
     * "xxxx25.03" and "xxxx121.5" give "&gl=25.03,121.5"; a shorter or null value gives "&gl=0,0".
     */
    private void velvozoDMP_URL(int checkMode)
    {

        String url="";
        DeviceInfo info = new DeviceInfo();
        // Reads rdo.item.p directly, which holds the same value setNativeAD copied into P.
        String p = "&p="+ rdo.item.p.replace(":", ",");
        String adid = "&adid="+Andid;
        String lat = info.getConnectionPara(context).lat;
        String lon = info.getConnectionPara(context).lng;
        if(lat!=null && lon!=null)
        {
            if(info.getConnectionPara(context).lat.length()<5 || info.getConnectionPara(context).lng.length()<5)
            {
                lat="&gl=0,0";
            }//done if
            else
            {
                lat="&gl="+(info.getConnectionPara(context).lat.substring(4)+"")+","+(info.getConnectionPara(context).lng.substring(4)+"");
            }//done else
        }//
        else
        {
            lat="&gl=0,0";
        }//done else


        String os = "&os=Android";
        String AppID = "&" +info.getConnectionPara(context).appID;
        String SDKName = "&sdk="+"3.8.1";
        String brand = "&brand="+ Build.BRAND;
        String release = "&release="+Build.VERSION.RELEASE;
        String nt = "&nt="+info.getNetWork(context);
        String tcn = "&"+info.getConnectionPara(context).strTcn;

        String dmpType = "&DMP_TYPE=APP";
        // One %s for each of the eleven pieces, in the order passed below.
        String format="%s%s%s%s%s%s%s%s%s%s%s";

        String velvozoEventURL =  String.format(format,dmpType,p,adid,lat,os,AppID,SDKName,brand,release,nt,tcn);

        // Mode 1 sends to the impression endpoint; any other value sends to the click endpoint.
        if(checkMode==1)    //imp
        {
            url = AD_IMP;
        }//done if
        else                //click
        {
            url = AD_CLICK;
        }//done else

        url+=velvozoEventURL;
        onTrackurl(url);
    }//done method: velvozoDMP_URL

    /**
     * Builds a query suffix of c7, c8, c9, c10, c12 and c14 pairs, plus uoo and a timestamp.
     * getThirdPartyImp appends it to the accepted third-party impression URLs. The device group is
     * TAB or PHN, depending on AdManage.isTabletDevice.
     */
    private String nielsenParameter()
    {
        String devGrp="";
        Boolean itablet= AdManage.isTabletDevice(context);
        if(itablet)
        {
            devGrp="&c8=devgrp,TAB";
        }//done if
        else
        {
            devGrp="&c8=devgrp,PHN";
        }//done else

        String android_id = Settings.Secure.getString(context.getContentResolver(),Settings.Secure.ANDROID_ID);
        String devid = "";
        String uoo = "";
        // Andid is used as devid with uoo=0. Only a null Andid falls back to the system ANDROID_ID
        // with uoo=1.
        if(Andid==null)
        {
            devid = "&c9=devid,"+android_id;
            uoo = "&uoo=1";
        }//done if
        else
        {
            devid = "&c9=devid,"+Andid;
            uoo = "&uoo=0";
        }//done else

        String format = "%s%s%s%s%s%s%s%s";
        String osgrp = "&c7=osgrp,ANDROID";
        String plt = "&c10=plt,MBL";
        String apv = "&c12=apv,"+"3.8.1";
        String osver = "&c14=osver,"+Build.VERSION.RELEASE;
        // Unix time in whole seconds; for example, 1234567890123 ms becomes "1234567890".
        String ras = "&r="+Long.valueOf(System.currentTimeMillis()/1000).toString();
        
        String value = String.format(format,osgrp,devGrp,devid,plt,apv,osver,uoo,ras);

        return value;

    }//done method: nielsenParameter

    /**
     * A separate AdRequest carries the zone and p, and its listener acts only on the third-party
     * callback. The request is made only when thirdPartyTrack is "1" and thirdPartyTrackUrl is
     * non-empty; otherwise the cleared click list stays empty.
     */
    private void setThirdPartyTrackUrl()
    {
        clickTrackUrlArray.clear();
        AdRequest request = new AdRequest(context);
        request.setZoneId(String.valueOf(zone));
        request.setValue_p(rdo.item.p);

        request.setOnAdManageLoaded(new AdManageListener()
        {

            @Override
            public void getThirdPartyJsonObj(thirdPartyItem ThirdPartyItem) {

                if(ThirdPartyItem!=null)
                {
                    // Third-party impressions are sent as soon as they arrive, while click URLs
                    // are stored for later clicks.
                    getThirdPartyImp(ThirdPartyItem);
                    getThirdPartyClick(ThirdPartyItem);
                }//done if

            }//done method: getThirdPartyJsonObj.

            @Override
            public void getJsonObj(ResultDO _rdo,String andid) {
            }//done method: getJsonObj.

            @Override
            public void getOnRequestErrorURL(String _errorURL) {
            }//Done method: getOnRequestErrorURL


        });//done OnAdManageDelegate
        if(rdo.item.thirdPartyTrack.equals("1"))
        {
            String url=rdo.item.thirdPartyTrackUrl;
            if(url.length()==0 || url.length()<1)
            {
                return;
            }//done if
            request.webserviceConnect(url, 2);
        }//done if

    }//done method: setThirdPartyTrackUrl

    private  void getThirdPartyImp(thirdPartyItem ThirdPartyItem)
    {
        if(ThirdPartyItem==null)
        {
            return;
        }//done if
        // Empty entries are skipped. A URL containing the host suffix checked below is kept only
        // if the text before that suffix exactly matches one of the two prefixes. A kept URL gets
        // nielsenParameter appended; any other such URL becomes null and onTrackurl drops it. URLs
        // without the suffix are sent unchanged.
        for(int i=0;i<ThirdPartyItem.getImp().size();i++)
        {
            if(ThirdPartyItem.getImp().get(i).length()==0 || ThirdPartyItem.getImp().get(i).length()<1)
            {
                continue;
            }//done if
            String impURL  = ThirdPartyItem.getImp().get(i);

            int where = impURL.indexOf(".imrworldwide.com");
            if(where!=-1)
            {
                if(impURL.substring(0,where).equals("https://secure-cert"))
                {
                    impURL+=nielsenParameter();
                }//done if
                else if(impURL.substring(0,where).equals("https://secure-gl"))
                {
                    impURL+=nielsenParameter();
                }//done else if
                else
                {
                    impURL=null;
                }//done else
            }//done if: index

            onTrackurl(impURL);
        }//done for i
    }//done method: getThirdPartyImp

    /**
     * Stores each non-empty click URL for setThirdPatryClickTrackUrl and sends nothing itself.
     */
    private void getThirdPartyClick(thirdPartyItem ThirdPartyItem)
    {
        if(ThirdPartyItem==null)
        {
            return;
        }//done if
        for(int i=0;i<ThirdPartyItem.getClick().size();i++)
        {
            if(ThirdPartyItem.getClick().get(i).length()==0 || ThirdPartyItem.getClick().get(i).length()<1)
            {
                continue;
            }//done if
            String click = ThirdPartyItem.getClick().get(i);

            // The list is cleared when an ad's third-party request starts.
            clickTrackUrlArray.add(click);
        }//done for i
    }//done method: getThirdPartyClick

    /**
     * The list is not emptied after sending, so every click resends all the stored third-party
     * click URLs.
     */
    private void setThirdPatryClickTrackUrl()
    {
        if(clickTrackUrlArray!=null)
        {
            for(int i=0;i<clickTrackUrlArray.size();i++)
            {
                if(clickTrackUrlArray.get(i).length()==0 || clickTrackUrlArray.get(i).length()<1)
                {
                    continue;
                }//done if
                onTrackurl(clickTrackUrlArray.get(i));
            }//done for i
        }//done if

    }//done method: setThirdPatryClickTrackUrl
}//done Class
