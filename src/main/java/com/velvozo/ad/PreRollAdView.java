/*
 * Hosts an IMA pre-roll video ad inside this layout and reports the outcome through a
 * PreRollViewLinstener. The caller sets the tag with setAdTagUrl, then setAdPlay builds the
 * AdsLoader and fetches the advertising ID on a background task; that task's completion appends
 * the ID to adTagUrl and requests the ad. The AdsManager handed over by the loader drives
 * onAdEvent, which mutes the media stream when isUseMute is set, sends a tracking pixel, starts
 * playback, shows a mute toggle, and unmutes when content resumes. mIsAdDisplayed is shared by
 * onVisibilityChanged, pause and resume so each pause or resume reaches the manager once.
 * closePrerollVideo releases the manager and the volume observer.
 */
package com.velvozo.ad;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.velvozo.ad.Listener.PreRollViewLinstener;
import com.velvozo.ad.Listener.VolumeCOListener;
import com.google.ads.interactivemedia.v3.api.AdDisplayContainer;
import com.google.ads.interactivemedia.v3.api.AdErrorEvent;
import com.google.ads.interactivemedia.v3.api.AdEvent;
import com.google.ads.interactivemedia.v3.api.AdsLoader;
import com.google.ads.interactivemedia.v3.api.AdsManager;
import com.google.ads.interactivemedia.v3.api.AdsManagerLoadedEvent;
import com.google.ads.interactivemedia.v3.api.AdsRequest;
import com.google.ads.interactivemedia.v3.api.ImaSdkFactory;
import com.google.ads.interactivemedia.v3.api.ImaSdkSettings;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.io.IOException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * <h1>Pre-roll Ad View</h1>
 * PreRollAdView is a view component you
 * can use to play a VAST pre-roll advertisement
 * inside your app
 */
public class PreRollAdView extends RelativeLayout implements AdEvent.AdEventListener, AdErrorEvent.AdErrorListener {

    /**
     * TAG labels lifecycle debug lines; LOGTAG labels IMA event and error lines.
     */
    private static final String TAG = "CFPreRoll";
    private static String LOGTAG = "ImaMessage";

    private AdsLoader mAdsLoader;
    private AdsManager mAdsManager;
    private ImaSdkFactory mSdkFactory;

    private PreRollViewLinstener mPreRollListener;

    private ImageButton imageBtn ;
    /**
     * Starts true. CONTENT_PAUSE_REQUESTED sets it true and CONTENT_RESUME_REQUESTED sets it
     * false, and it is flipped only when the requested state differs, so repeated hide or pause
     * calls do not pause the manager twice.
     */
    private boolean mIsAdDisplayed = true;
    private String strAndid;
    boolean tagStart=false;
    String xml_tag="";
    private AsyncTask xmlTask;
    private List impList;
    private String adUrlResponse;
    private String adTagUrl;
    private String pid;
    boolean inTargetImpression=false;
    AudioManager mAudioManager;
    private VolumeContentObserver mVolumeContentObserver;

    Bitmap sMuteBitmap,sUnMuteBitmap;
    /**
     * Records whether this view last unmuted (true) or muted (false) the stream, not the real
     * volume; it starts false.
     */
    boolean isOpenVolume;
    /**
     * When set, LOADED mutes the stream and STARTED adds the mute button. init sets it true and
     * setIsVolume may override it before the ad loads.
     */
    boolean isUseMute ;



    /**
     * Both constructors run init, so every instance registers its own volume observer, which
     * closePrerollVideo unregisters.
     */
    public PreRollAdView(Context context) {
        super(context);
        init(context);
    }

    public PreRollAdView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    /**
     * The volume observer is registered on the application context's resolver for all system
     * settings changes, not on this view, until closePrerollVideo.
     */
    public void init(Context context){
        isUseMute =true;
        imageBtn = new ImageButton(context);
        mAudioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
        impList = new ArrayList();
        // new Handler() binds to the calling thread's Looper, so init must run on a thread that
        // has one, such as the UI thread that builds the view.
        mVolumeContentObserver = new VolumeContentObserver(context,new Handler());
        context.getApplicationContext().getContentResolver().registerContentObserver(android.provider.Settings.System.CONTENT_URI, true, mVolumeContentObserver);
    }

    public void setAdTagUrl(String pid){

        String cfAdurl =  "https://vast.adserver.example/adserver/vast.xml?z="+pid;

        // Replaces the whole tag, so calling this again drops any "&adid=" suffix added earlier.
        adTagUrl=cfAdurl;

    }

    public void setAdPlay( Context context){

        // The loader must exist before getAndid's completion calls requestAds. The ad request
        // itself waits for the advertising-ID task.
        setupAdsLoader(context);
        getAndid();
    }

    public void setupAdsLoader(Context context) {

        // Create an AdsLoader.
        mSdkFactory = ImaSdkFactory.getInstance();

        AdDisplayContainer container = mSdkFactory.createAdDisplayContainer();
        // This view becomes the ad container, so the ad's player is laid out as children of this
        // RelativeLayout.
        container.setAdContainer(this);

        ImaSdkSettings settings = mSdkFactory.createImaSdkSettings();
        mAdsLoader = mSdkFactory.createAdsLoader(context,settings, container);

        // Add listeners for when ads are loaded and for errors.
        mAdsLoader.addAdErrorListener(this);
        // mAdsManager is assigned only on a successful load; load failures reach onAdError
        // instead.
        mAdsLoader.addAdsLoadedListener(new AdsLoader.AdsLoadedListener() {
            @Override
            public void onAdsManagerLoaded(AdsManagerLoadedEvent adsManagerLoadedEvent) {
                // Ads were successfully loaded, so get the AdsManager instance. AdsManager has
                // events for ad playback and errors.
                mAdsManager = adsManagerLoadedEvent.getAdsManager();
                // Attach event and error event listeners.
                mAdsManager.addAdErrorListener(PreRollAdView.this);
                mAdsManager.addAdEventListener(PreRollAdView.this);

                // init starts loading the ad; the resulting LOADED event reaches onAdEvent, which
                // calls start.
                mAdsManager.init();
            }
        });
    }

    private void requestAds(String adTagUrl) {
        // Requires setupAdsLoader to have run, since it creates both mSdkFactory and mAdsLoader.
        AdsRequest request = mSdkFactory.createAdsRequest();
        request.setAdTagUrl(adTagUrl);
        mAdsLoader.requestAds(request);
    }

    /**
     * getSupportActionBar returns null when the activity theme has no action bar, so the activity
     * passed here needs one.
     */
    private void hideStatusBar(AppCompatActivity a) {
        View decorView = a.getWindow().getDecorView();
        int uiOptions = View.SYSTEM_UI_FLAG_FULLSCREEN|View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
        decorView.setSystemUiVisibility(uiOptions);
        a.getSupportActionBar().hide();
    }
    private void showStatusBar( AppCompatActivity a ) {
        View decorView = a.getWindow().getDecorView();
        int uiOptions = View.SYSTEM_UI_FLAG_VISIBLE;
        decorView.setSystemUiVisibility(uiOptions);
        a.getSupportActionBar().show();
    }


    public void fullScreen(AppCompatActivity a) {
        // Portrait and landscape both hide the bars; any other orientation value leaves them as
        // they are.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            hideStatusBar(a);
        }
        else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            hideStatusBar(a);
        }
    }

    private void Mute(){
        // ADJUST_MUTE on STREAM_MUSIC mutes the device's whole media stream, not only the ad. That
        // is why CONTENT_RESUME_REQUESTED unmutes it again.
        mAudioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_MUTE, 0);
        isOpenVolume = false;

    }

    private void unMute(){
        mAudioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_UNMUTE, 0);
        isOpenVolume = true;
    }


    public void setIsVolume(boolean isUseMute){
        this.isUseMute=isUseMute;
    }
    private void setMute(){
        // Toggles on isOpenVolume rather than the actual volume: after LOADED muted the stream
        // (isOpenVolume false), the first click unmutes it and shows the unmute icon.
        if(isOpenVolume){
            Mute();
            imageBtn.setImageBitmap(sMuteBitmap);
        }
        else{
            unMute();
            imageBtn.setImageBitmap(sUnMuteBitmap);
        }
    }
    /**
     * Last volume reported by the observer listener. It is 0 until a report arrives, so the button
     * first shows the mute icon.
     */
    int currentVolume;
     private void muteButton( ){



        // The 100x100 px button box holds bitmaps scaled to 80x80 px below.
        FrameLayout.LayoutParams vParams = new FrameLayout.LayoutParams(100, 100);
        vParams.gravity = Gravity.LEFT;



        imageBtn.setLayoutParams(vParams);
        final int IMAGE_SIZE_1x1_DEFAULT = 80;



        sMuteBitmap = Bitmap.createScaledBitmap(AdImage.mute(), IMAGE_SIZE_1x1_DEFAULT, IMAGE_SIZE_1x1_DEFAULT, true);
        sUnMuteBitmap =Bitmap.createScaledBitmap(AdImage.Unmute(), IMAGE_SIZE_1x1_DEFAULT, IMAGE_SIZE_1x1_DEFAULT, true);



        imageBtn.setBackgroundColor(Color.TRANSPARENT);
        // Registered through a static method of VolumeContentObserver, so the listener is set at
        // class level rather than on mVolumeContentObserver.
        VolumeContentObserver.setVastListener(new VolumeCOListener() {
            @Override
            public void getVolume(int volume) {
                currentVolume=volume;

                // A zero volume shows the mute bitmap; any other volume shows the unmute bitmap.
                if(volume!=0){
                    imageBtn.setImageBitmap(sUnMuteBitmap);

                }
                else{

                    imageBtn.setImageBitmap(sMuteBitmap);

                }
            }
        });


        if(currentVolume !=0){
            imageBtn.setImageBitmap(sUnMuteBitmap);

        }
        else{
            imageBtn.setImageBitmap(sMuteBitmap);

        }
        // 把按鈕帶到最上層
        imageBtn.bringToFront();
        // Each call adds another child view. STARTED only calls this while isUseMute is set and
        // the button has no parent yet, and CONTENT_RESUME_REQUESTED clears isUseMute.
        addView(imageBtn,vParams);

        //設定自訂按鈕動作
       imageBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                setMute();
            }
        });

    }

    public void setOnPreRollViewLoaded(PreRollViewLinstener l){
        mPreRollListener = l;
    }


    public void getAndid(){

         // The Play services lookup blocks, so it runs in doInBackground. Any lookup failure
         // leaves adInfo null, getId then throws a NullPointerException that is caught, and "0" is
         // returned. onPostExecute runs on the UI thread, appends "&adid=<id>" and requests the
         // ad; for example a tag ending in "z=42" becomes "z=42&adid=0" when Play services is
         // unavailable.
         new AsyncTask<Void, Void, String>(){

            @Override
            protected String doInBackground(Void... params) {
                AdvertisingIdClient.Info adInfo = null;
                String id = "0";
                try {
                    adInfo =AdvertisingIdClient.getAdvertisingIdInfo(getContext());
                } catch (GooglePlayServicesNotAvailableException e) {
                    e.printStackTrace();
                } catch (GooglePlayServicesRepairableException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                try{
                    id =adInfo.getId();
                }
                catch (NullPointerException e){
                    e.printStackTrace();
                }


                return id==null?"0":id;
            }
            @Override
            protected void onPostExecute(String adID) {

                strAndid=adID;
                String ADid="";
                if(strAndid==null){
                    ADid =  String.format("&adid=%s","0");
                }
                else{
                    ADid=  String.format("&adid=%s",strAndid);
                }
                adTagUrl=adTagUrl+ADid;

                requestAds(adTagUrl);

            }


        }.execute();
    }
    private void feebackEland(int adType) {


        String version = android.os.Build.VERSION.RELEASE;
        String uuid = android.os.Build.BRAND;

        DeviceInfo deviceInfo = new DeviceInfo();
        if (strAndid==null) strAndid = "0";


        WebServiceConnect WSC = new WebServiceConnect(getContext(), null);
        WebServiceDO WSDO = new WebServiceDO();
        WebServiceDO.WebServiceFuncDO WSFDO = WSDO.new WebServiceFuncDO();
        WSFDO.FuncName = "";
        WSFDO.ParserType = WebServiceDO.ParserType.ParserFeeBack;

        if (adType == 1) {

            WSFDO.WebServiceUrl = MessageFormat.format("https://dmp.partner.example/dmpreceiver/viewreceiver?DMP_SR=sdkvendor&DMP_TYPE=APP&info={0}&appid={1}&gl={2}&os={3}&brand={4}&release={5}&nt={6}&tcn={7}", pid.replace(":", ","), strAndid, "0,0", "Android", uuid, version, deviceInfo.getNetWork(getContext()), deviceInfo.getConnectionPara(getContext()).strTcn);
        } else {

            WSFDO.WebServiceUrl = MessageFormat.format("https://dmp.partner.example/dmpreceiver/clickreceiver?DMP_SR=sdkvendor&DMP_TYPE=APP&info={0}&appid={1}&gl={2}&os={3}&brand={4}&release={5}&nt={6}&tcn={7}", pid.replace(":", ","), strAndid, "0,0", "Android", uuid, version, deviceInfo.getNetWork(getContext()), deviceInfo.getConnectionPara(getContext()).strTcn);
        }
        WSFDO.lstParams = new ArrayList<>();
        WSC.execute(WSFDO);
    }

    private void feebackChungHwa(){
        //Feeback
        //加入feeback監測
        if(strAndid==null)  strAndid="0";


        WebServiceConnect WSC = new WebServiceConnect(getContext(), null);
        WebServiceDO WSDO = new WebServiceDO();
        WebServiceDO.WebServiceFuncDO WSFDO = WSDO.new WebServiceFuncDO();
        WSFDO.FuncName = "";
        WSFDO.ParserType = WebServiceDO.ParserType.ParserFeeBack;
        // The host label is AdManage.setCHTHashid36 applied to the advertising ID, which is also
        // sent as bd. strAndid is first set to "0" if it is null.
        WSFDO.WebServiceUrl = MessageFormat.format("https://{0}.t.ssp.telecom.example/pixel?bd={1}&t={2}", AdManage.setCHTHashid36(strAndid), strAndid, "cfapp");
        WSFDO.lstParams = new ArrayList<>();

        WSC.execute(WSFDO);


    }

    @Override
    public void onAdError(AdErrorEvent adErrorEvent) {
        // Both the loader and the manager register this view, so errors from loading and from
        // playback arrive here; the listener's onFailedToPreRollAd is the host's only signal.
        Log.e(LOGTAG, "Ad_Error_Code: \" " + adErrorEvent.getError().getErrorCode() + " \"");
        Log.e(LOGTAG, "Ad_Error_Message: \" " + adErrorEvent.getError().getMessage() + " \"");
        if(mPreRollListener!=null){
            mPreRollListener.onFailedToPreRollAd();
        }
    }

    @Override
    public void onAdEvent(AdEvent adEvent) {

        // AD_PROGRESS fires repeatedly during playback, so it logs an empty message instead of the
        // event name.
        Log.i(LOGTAG, ((adEvent.getType() != AdEvent.AdEventType.AD_PROGRESS) ? "Event: " + adEvent.getType() : ""));
        switch (adEvent.getType()) {

            case LOADED:

                Log.d(TAG,"loaded");
                // Muting comes before start, so the ad begins with the stream already muted. The
                // pixel is sent on every LOADED event.
                if(isUseMute){
                    Mute();
                }
                feebackChungHwa();
                mAdsManager.start();
                break;
            case CONTENT_PAUSE_REQUESTED:
                Log.d(TAG,"isPlay");
                mIsAdDisplayed = true;
                break;
            // The ad has ended. A stream the ad muted is unmuted for the content. Clearing
            // isUseMute makes a later STARTED only reshow the existing button.
            case CONTENT_RESUME_REQUESTED:
                mIsAdDisplayed = false;
                if(isUseMute && !isOpenVolume){
                    unMute();
                }
                isUseMute=false;

                // GONE keeps the button attached, so getParent stays non-null and a later STARTED
                // takes the reshow branch.
                imageBtn.setVisibility(GONE);
                Log.d(TAG,"end");
                if(mPreRollListener!=null){
                    mPreRollListener.onStartPlayVideo();
                }
                break;

            case STARTED:
                Log.d(TAG,"started");
                // The next ad of a pod reuses the button that the first one added.
                if(isUseMute && imageBtn.getParent()==null){
                    muteButton();
                }
                else{
                    imageBtn.setVisibility(VISIBLE);

                    // 把按鈕帶到最上層
                    imageBtn.bringToFront();

                }
                break;
            case ALL_ADS_COMPLETED:
                if (mAdsManager != null) {
                    // After the manager is destroyed and nulled, later pause, resume and
                    // visibility changes skip it.
                    mAdsManager.destroy();
                    mAdsManager = null;
                }
                break;

            case PAUSED:
                Log.d(TAG,"paused");
                break;
            case RESUMED:
                Log.d(TAG,"resumed");
                break;

            default:
                break;
        }
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        if (visibility == VISIBLE) {
            if (!mIsAdDisplayed) {
                mIsAdDisplayed = true;
                if (mAdsManager != null) {
                    mAdsManager.resume();
                }
            }
        } else {
            if (mIsAdDisplayed) {
                mIsAdDisplayed = false;
                if (mAdsManager != null) {
                    mAdsManager.pause();
                }
            }
        }
    }

    /**
     * Host-driven pause that shares mIsAdDisplayed with onVisibilityChanged, so pausing and then
     * hiding the view pauses the manager only once.
     */
    public void pause(){

        if (mIsAdDisplayed) {
            mIsAdDisplayed = false;
            if (mAdsManager != null) {
                mAdsManager.pause();
            }
        }
    }
    public void resume(){
        if (!mIsAdDisplayed) {
            mIsAdDisplayed = true;
            if (mAdsManager != null) {
                mAdsManager.resume();
            }
        }
    }

    public void closePrerollVideo(){
        if(mAdsManager!=null){
            mAdsManager.destroy();
        }
        // Unregisters from the application context's resolver, the same one init registered on.
        getContext().getApplicationContext().getContentResolver().unregisterContentObserver(mVolumeContentObserver);
    }
}
