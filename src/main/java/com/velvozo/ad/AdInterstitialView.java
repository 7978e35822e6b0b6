/*
 * Loads, lays out and reports on full-screen ads for one zone, as a RelativeLayout that either
 * holds the creative itself or opens it in a translucent Dialog. getFullScreenAd starts a server
 * request, and its callback stores the parsed result in rdo. setAd then prefetches what the banner
 * type needs: nothing for HTML type 4, a status check for GIFs, and bitmaps through DownloadTask
 * otherwise. It then reports success or failure to the AdInterstitialListener. The caller then
 * calls show(), which builds views from rdo, bitmapList and adGifImageUrl and passes them to one
 * layout method per type. Each layout fires impression, DMP and third-party tracking once the ad
 * is on screen, and onClickAd opens the target and fires click tracking.
 */
package com.velvozo.ad;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.provider.Settings;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.VideoView;

import com.velvozo.ad.GifView.GifDataDownloader;
import com.velvozo.ad.GifView.GifImageView;
import com.velvozo.ad.Listener.AdInterstitialListener;
import com.velvozo.ad.Listener.AdManageListener;

import java.io.CharArrayWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;

/**
 * The view must live in an Activity context, because every dialog path casts getContext() to
 * Activity before showing.
 */
public class AdInterstitialView extends RelativeLayout {

	private static final String TAG = AdInterstitialView.class.getSimpleName();
	private int Width = RelativeLayout.LayoutParams.WRAP_CONTENT;
	private int Height = RelativeLayout.LayoutParams.WRAP_CONTENT;
	/**
	 * Device ID sent with every tracking and error report. It stays "0" until the request callback
	 * supplies one, and the error paths reset an empty value to "0".
	 */
	private String Andid = "0";
	private String zone;
	private List<BasicNameValuePair> lstParams = new ArrayList<BasicNameValuePair>();
	private AdInterstitialListener mAdInterstitialListener;
	/**
	 * Dialog of the most recent non-inline ad. Click and close listeners read this field when they
	 * run, so they dismiss whichever dialog it holds at that moment.
	 */
	private Dialog customDialog;
	/**
	 * Set by DownloadTask on success, in the order of the URLs it was given. show() reads index 0
	 * for the main creative, and indexes 1 and 2 for the type 6 side images.
	 */
	private List<Bitmap> bitmapList;
	private int zoneId;
	/**
	 * Last parsed ad result. Builders, click listeners and tracking all read it at run time, so a
	 * new load changes what an older ad's buttons open and report.
	 */
	private WebServiceDO.ResultDO rdo;
	/**
	 * WebView of the last HTML ad, kept so that pauseAd() can tear it down.
	 */
	private WebView wvDialog;
	private VideoView ivVideo;
	boolean running = false;
	/**
	 * When true, the raw response JSON and each feedback type are written to the debug log.
	 */
	public boolean outputDebugInfo;
	/**
	 * Set by setAd only for GIF creatives. show() passes it to buildTypeGifView, which downloads
	 * the bytes at display time.
	 */
	private String adGifImageUrl;
	private Activity mActivity;
	private AsyncTask mMyTask;
	private boolean isInit = false;

	/**
	 * Third-party click URLs for the ad on screen. getThirdPartyClick fills the list
	 * asynchronously and onClickAd fires it.
	 */
	private ArrayList<String> clickTrackUrlArray = new ArrayList<String>();

	public AdInterstitialView(Context context) {

		super(context);
	}

	public AdInterstitialView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Needed before show() for HTML ads, which lock and release the screen orientation through
	 * this activity. It also marks the view as initialised for check_init.
	 */
	public void init(Activity activity) {
		isInit = true;
		mActivity = activity;
	}

	private void check_init() throws NoInitException {
		if (!isInit) {
			throw new NoInitException();
		}
	}

	// setting zoneId,请求全屏广告
	public void getFullScreenAd(int zoneId) {
		// Removes the views of a previously inline ad, so the next ad starts from an empty layout.
		removeAllViews();
		this.zoneId = zoneId;
		this.Width = RelativeLayout.LayoutParams.WRAP_CONTENT;
		this.Height = RelativeLayout.LayoutParams.WRAP_CONTENT;
		requestAd();
	}

	/**
	 * Runs the server request asynchronously. The listener below is the only path into setAd, so
	 * every load outcome reaches the caller through its callbacks.
	 */
	private void requestAd() {
		AdManage.AdRequest task = new AdManage.AdRequest(getContext());
		task.setZoneId(String.valueOf(zoneId));
		task.setOnAdManageLoaded(new AdManageListener() {

			@Override
			public void getJsonObj(WebServiceDO.ResultDO rdo, String androidId) {
				// The device ID is stored before setAd, so that error reports from the prefetch
				// tasks already carry it.
				Andid = androidId;
				setAd(rdo);
			}

			@Override
			public void getThirdPartyJsonObj(
					WebServiceDO.thirdPartyItem thirdPartyItem) {

			}

			@Override
			public void getOnRequestErrorURL(String errorCode) {
				// An empty error code sends no error pixel, but the listener is still told of the
				// failure.
				if (!"".equals(errorCode)) {
					setFeebackTrack(5, errorCode);
				}
				if (mAdInterstitialListener != null) {
					mAdInterstitialListener.onFailToFullAd();
				}
			}

		});
		task.execute();
	}

	/**
	 * Decides from bannerType what must be fetched before the ad can be shown, and starts that
	 * fetch. Success is reported only after the fetch ends, except for HTML type 4, which is
	 * reported at once because its markup arrives inside rdo.
	 */
	private void setAd(WebServiceDO.ResultDO rdo) {
		if (rdo != null) {
			this.rdo = rdo;
			// Static raw response text from the request, read here only for the debug log.
			String result = AdManage.AdRequest.jsonValue;
			if (outputDebugInfo)
				Log.d(TAG, result);
			// A result of "0" ends the load as a failure, without looking at the item.
			if (this.rdo.result.equals("0")) {
				if (mAdInterstitialListener != null)
					mAdInterstitialListener.onFailToFullAd();
			} else {
				switch (this.rdo.item.bannerType) {
				case 4:// 全屏圖文版型
					if (mAdInterstitialListener != null) {
						mAdInterstitialListener.onSuccessToFullAd();
					}
					break;
				case 5:// 全屏圖片版型
					// A mediaType other than "Image" starts no task and fails the load.
					if (this.rdo.item.mediaType.equals("Image")) {
						// For a GIF only the HTTP status is checked now. The bytes are fetched
						// later by buildTypeGifView, when the ad is shown.
						if (this.rdo.item.bannerImage.toLowerCase()
								.contains(".gif")) {
							adGifImageUrl = this.rdo.item.bannerImage;
							mMyTask = new httpStatusCode()
									.execute(adGifImageUrl);
						} else {
							mMyTask = new DownloadTask()
									.execute(this.rdo.item.bannerImage);
						}
					} else if (mAdInterstitialListener != null) {
						mAdInterstitialListener.onFailToFullAd();
					}
					break;
				case 6:// 全屏影片版型
					// Both branches start the same three-image download. The GIF branch also
					// records the URL, which show() then uses for the main view instead of bitmap
					// 0.
					if (this.rdo.item.bannerImage.toLowerCase()
							.contains(".gif")) {
						adGifImageUrl = this.rdo.item.bannerImage;
						mMyTask = new DownloadTask().execute(
								this.rdo.item.bannerImage,
								this.rdo.item.leftImage,
								this.rdo.item.rightImage);
					} else {
						mMyTask = new DownloadTask().execute(
								this.rdo.item.bannerImage,
								this.rdo.item.leftImage,
								this.rdo.item.rightImage);
					}
					break;
				case 9:// 全屏文字版型
					// The text template takes its picture from imagURL rather than bannerImage.
					// The GIF and bitmap choice is made the same way as for type 5.
					if (this.rdo.item.imagURL.toLowerCase()
							.contains(".gif")) {
						adGifImageUrl = this.rdo.item.imagURL;
						mMyTask = new httpStatusCode()
								.execute(adGifImageUrl);
					} else {
						mMyTask = new DownloadTask()
								.execute(this.rdo.item.imagURL);
					}
					break;
				default:
					if (mAdInterstitialListener != null)
						mAdInterstitialListener.onFailToFullAd();
					break;
				}
			}
		} else {
			// 剖析資料失敗
			setFeebackTrack(5, MessageFormat.format(
					"https://t.adnetwork.example/e?p={0}&errorType={1}", "0", "1"));
			if (mAdInterstitialListener != null)
				mAdInterstitialListener.onFailToFullAd();
		}
	}

	/**
	 * Places an HTML (type 4) or image (type 5) creative in one of two ways. When interstitial_ad
	 * is "0" it goes inline at this layout's top-left; otherwise it goes into a full-screen dialog
	 * over a scrim with a close button. Both ways add the corner icon, then fire the impression
	 * set.
	 */
	private void setFullBannerAd(View view) {
		try {
			if (rdo.item.bannerType == 4) {
				DisplayMetrics dm = new DisplayMetrics();
				((WindowManager) getContext().getSystemService(
						Context.WINDOW_SERVICE)).getDefaultDisplay()
						.getMetrics(dm);
				// Fixed box of 320x480 dp converted to pixels. For example, density 2.0 gives
				// 640x960.
				int bannerHeight = (int) (480 * dm.density);
				int bannerWidth = (int) (320 * dm.density);

				if (rdo.item.interstitial_ad.equals("0")) {
					LayoutParams webViewParam = new LayoutParams(bannerWidth,
							bannerHeight);
					addView(view, webViewParam);
					View factoryImgAd = getFactoryIcon(rdo.item, view);
					if (factoryImgAd != null) {
						// The icon side is 6% of the box width, 38 px for a 640 px box. It is
						// pinned to the creative's bottom-right through the creative's view id.
						int sizeParam = (int) (0.06 * bannerWidth);
						LayoutParams factoryImgParam = new LayoutParams(
								sizeParam, sizeParam);
						factoryImgParam.addRule(RelativeLayout.ALIGN_RIGHT,
								view.getId());
						factoryImgParam.addRule(RelativeLayout.ALIGN_BOTTOM,
								view.getId());
						addView(factoryImgAd, factoryImgParam);
					}

					// With clickMarco "1", a transparent view using the same layout params is
					// stacked above the WebView. Taps then reach this handler instead of the page.
					if (rdo.item.clickMarco.equals("1")) {
						View clickView = new View(getContext());
						clickView.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) {
								if (rdo.item.bannerUrlType != null
										&& rdo.item.bannerUrlType
												.equals("2")) {
									onClickAd(rdo.item.bannerUrl);
								}
							}
						});
						webViewParam.setMargins(0, 0, 0, 0);
						addView(clickView, webViewParam);
					}

					// Impression set: type 1 with the ad's own impression URL, the DMP view URL,
					// the SDK DMP impression, the type 6 pixel, then the third-party lookup.
					// Inline ads fire it as soon as their views are added.
					setFeebackTrack(1, rdo.item.impTarck);
					setFeebackTrack(2, "");
					velvozoDMP_URL(1);
					setFeebackTrack(6, "");
					setThirdPartyTrackUrl();
				} else {
					LayoutParams webViewParam = new LayoutParams(bannerWidth,
							bannerHeight);
					webViewParam.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
					RelativeLayout rlDialog = new RelativeLayout(getContext());
					// ARGB black at alpha 0x9f, about 62% opaque, which dims the activity around
					// the centered box.
					rlDialog.setBackgroundColor(Color.parseColor("#9f000000"));
					rlDialog.addView(view, webViewParam);

					View factoryImgAd = getFactoryIcon(rdo.item, view);
					if (factoryImgAd != null) {
						int sizeParam = (int) (0.06 * bannerWidth);
						LayoutParams factoryImgParam = new LayoutParams(
								sizeParam, sizeParam);
						factoryImgParam.addRule(RelativeLayout.ALIGN_RIGHT,
								view.getId());
						factoryImgParam.addRule(RelativeLayout.ALIGN_BOTTOM,
								view.getId());
						rlDialog.addView(factoryImgAd, factoryImgParam);
					}
					if (rdo.item.clickMarco.equals("1")) {

						View clickView = new View(getContext());
						clickView.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) {
								if (rdo.item.bannerUrlType != null
										&& rdo.item.bannerUrlType
												.equals("2")) {
									onClickAd(rdo.item.bannerUrl);
								}
								// This overlay closes the dialog even when the URL type is not "2"
								// and nothing is opened, and releases the portrait lock.
								mActivity
										.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
								customDialog.dismiss();
								((ViewGroup) rlDialog.getParent())
										.removeView(rlDialog);
							}
						});
						webViewParam.setMargins(0, 0, 0, 0);
						rlDialog.addView(clickView, webViewParam);
					}
					// The close button is 12% of the box width, 76 px for a 640 px box, and sits
					// over the creative's top-left corner.
					int sizeParamForCloseBtn = (int) (0.12 * bannerWidth);
					LayoutParams closeBtnParam = new LayoutParams(
							sizeParamForCloseBtn, sizeParamForCloseBtn);
					closeBtnParam.addRule(RelativeLayout.ALIGN_LEFT,
							view.getId());
					closeBtnParam.addRule(RelativeLayout.ALIGN_TOP,
							view.getId());

					ImageView closeButton = new ImageView(getContext());
					loadBitmapFromSrc(closeButton, AdImage.dialogClose());
					rlDialog.addView(closeButton, closeBtnParam);

					closeButton.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							mActivity
									.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
							if (mAdInterstitialListener != null) {
								mAdInterstitialListener.onCloseFullAd();
							}
							customDialog.dismiss();
							((ViewGroup) rlDialog.getParent())
									.removeView(rlDialog);
						}
					});

					// The translucent no-title theme gives a window without a title bar, in which
					// the scrim layout is the only content.
					customDialog = new Dialog(getContext(),
							android.R.style.Theme_Translucent_NoTitleBar);
					customDialog.setContentView(rlDialog);
					// The cast needs an Activity context. Tracking is sent only when the dialog is
					// actually shown, so a finishing activity gets no impression.
					if (getContext() != null
							&& !((Activity) getContext()).isFinishing()) {
						customDialog.show();
						setFeebackTrack(1, rdo.item.impTarck);
						setFeebackTrack(2, "");
						velvozoDMP_URL(1);
						setFeebackTrack(6, "");
						setThirdPartyTrackUrl();
					}
				}
			} else if (rdo.item.bannerType == 5) {
				DisplayMetrics dm = new DisplayMetrics();
				((WindowManager) getContext().getSystemService(
						Context.WINDOW_SERVICE)).getDefaultDisplay()
						.getMetrics(dm);
				int heightDM = 0;
				int widthDM = 0;
				// The box is 80% of the shorter screen side, with a 2:3 width-to-height ratio. A
				// 1080x1920 portrait screen gives 864x1296, and a 1920x1080 landscape screen gives
				// 576x864. A square screen matches neither branch and leaves both values at 0.
				if (dm.widthPixels > dm.heightPixels) {
					heightDM = (int) (dm.heightPixels * 0.8);
					widthDM = (int) (dm.heightPixels * 0.8) * 320 / 480;
				} else if (dm.widthPixels < dm.heightPixels) {
					heightDM = (int) (dm.widthPixels * 0.8) * 480 / 320;
					widthDM = (int) (dm.widthPixels * 0.8);
				}

				if (rdo.item.interstitial_ad.equals("0")) {
					LayoutParams imageViewParam = new LayoutParams(widthDM,
							heightDM);
					addView(view, imageViewParam);

					View factoryImgAd = getFactoryIcon(rdo.item, view);
					if (factoryImgAd != null) {
						int sizeParam = (int) (0.06 * widthDM);
						LayoutParams factoryImgParam = new LayoutParams(
								sizeParam, sizeParam);
						factoryImgParam.addRule(RelativeLayout.ALIGN_RIGHT,
								view.getId());
						factoryImgParam.addRule(RelativeLayout.ALIGN_BOTTOM,
								view.getId());
						addView(factoryImgAd, factoryImgParam);
					}
					setFeebackTrack(1, rdo.item.impTarck);
					setFeebackTrack(2, "");
					velvozoDMP_URL(1);
					setFeebackTrack(6, "");
					setThirdPartyTrackUrl();
				} else {
					LayoutParams imageViewParams = new LayoutParams(widthDM,
							heightDM);
					imageViewParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
					RelativeLayout imageRelativeLayout = new RelativeLayout(
							getContext());
					imageRelativeLayout.setBackgroundColor(Color
							.parseColor("#9f000000"));
					imageRelativeLayout.addView(view, imageViewParams);

					View factoryImgAd = getFactoryIcon(rdo.item, view);
					if (factoryImgAd != null) {
						int sizeParam = (int) (0.06 * widthDM);
						LayoutParams factoryImgParam = new LayoutParams(
								sizeParam, sizeParam);
						factoryImgParam.addRule(RelativeLayout.ALIGN_RIGHT,
								view.getId());
						factoryImgParam.addRule(RelativeLayout.ALIGN_BOTTOM,
								view.getId());
						imageRelativeLayout.addView(factoryImgAd,
								factoryImgParam);
					}

					int sizeParamForCloseBtn = (int) (0.12 * widthDM);
					LayoutParams closeBtnParam = new LayoutParams(
							sizeParamForCloseBtn, sizeParamForCloseBtn);
					closeBtnParam.addRule(RelativeLayout.ALIGN_LEFT,
							view.getId());
					closeBtnParam.addRule(RelativeLayout.ALIGN_TOP,
							view.getId());

					final ImageView closeButton = new ImageView(getContext());
					loadBitmapFromSrc(closeButton, AdImage.dialogClose());
					imageRelativeLayout.addView(closeButton, closeBtnParam);
					customDialog = new Dialog(getContext(),
							android.R.style.Theme_Translucent_NoTitleBar);
					closeButton.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							if (mAdInterstitialListener != null) {
								mAdInterstitialListener.onCloseFullAd();
							}
							customDialog.dismiss();
							((ViewGroup) imageRelativeLayout.getParent())
									.removeView(imageRelativeLayout);
						}
					});
					customDialog.setContentView(imageRelativeLayout);
					if (getContext() != null
							&& !((Activity) getContext()).isFinishing()) {
						customDialog.show();
						setFeebackTrack(1, rdo.item.impTarck);
						setFeebackTrack(2, "");
						velvozoDMP_URL(1);
						setFeebackTrack(6, "");
						setThirdPartyTrackUrl();
					}
				}
			}
		} catch (WindowManager.BadTokenException e) {
			AdManage manage = new AdManage();
			CharArrayWriter chars = new CharArrayWriter();
			PrintWriter exWriter = new PrintWriter(chars);
			e.printStackTrace(exWriter);
			exWriter.close();
			String errorMsg = String.format(chars.toString());
			manage.sendException(String.valueOf(zoneId), Andid, errorMsg,
					"BadTokenException");
			// The lineNum value tells the layout methods apart in reports: 1 here, 2 in
			// setFullVideoAd and setBannerTextAd.
			setFeebackTrack(
					5,
					MessageFormat.format(
							"https://t.adnetwork.example/e?p={0}&errorType={1}",
							"0", "8") + "&lineNum=1&exception=BadTokenException");
		}
	}

	/**
	 * Lays out the video template (type 6): a poster image, a VideoView over its middle, a mute
	 * button and two side images, either inline or in a dialog with a close button.
	 */
	private void setFullVideoAd(View videoView, View leftView, View rightView) {

		try {
			if (rdo.item.bannerType == 6) {
				DisplayMetrics dm = new DisplayMetrics();
				((WindowManager) getContext().getSystemService(
						Context.WINDOW_SERVICE)).getDefaultDisplay()
						.getMetrics(dm);
				int heightDM = 0;
				int widthDM = 0;
				if (dm.widthPixels > dm.heightPixels) {
					heightDM = (int) (dm.heightPixels * 0.8);
					widthDM = (int) (dm.heightPixels * 0.8) * 320 / 480;
				} else if (dm.widthPixels < dm.heightPixels) {
					heightDM = (int) (dm.widthPixels * 0.8) * 480 / 320;
					widthDM = (int) (dm.widthPixels * 0.8);
				}

				// Inline layout: the poster goes into a sub-layout, while the player, mute button
				// and side images are added directly to this view, with margins measured from its
				// top-left.
				if (rdo.item.interstitial_ad.equals("0")) {
					RelativeLayout.LayoutParams videoParams = new RelativeLayout.LayoutParams(
							widthDM, heightDM);
					RelativeLayout videoRelativeLayout = new RelativeLayout(
							getContext());
					videoRelativeLayout.setBackgroundColor(Color
							.parseColor("#ff0000"));
					videoRelativeLayout.addView(videoView, videoParams);
					addView(videoRelativeLayout, videoParams);

					ivVideo = new VideoView(getContext());
					RelativeLayout.LayoutParams videoParam = new RelativeLayout.LayoutParams(
							widthDM, (int) (heightDM * 0.4));
					// The player sits 3/7 of the way down the box and is 40% of its height. For
					// heightDM 1296 that gives top 555 and height 518.
					int sizeParamTop = heightDM * 3 / 7;
					videoParam.setMargins(0, sizeParamTop, 0, 0);

					addView(ivVideo, videoParam);

					// Playback starts as soon as the views are built.
					Uri videoPath = Uri.parse(rdo.item.videoUrl);
					ivVideo.setVideoURI(videoPath);
					ivVideo.start();

					// AdVideoView is given the player and rdo. Its setMutButton view is placed 3%
					// of the box width in from the player's top-left, for example 25 px for width
					// 864, giving top 580.
					AdVideoView adVideoView = new AdVideoView(getContext());
					adVideoView.setPlayVideoURL(ivVideo, rdo);
					int sizeParamForMuteBtn = (int) (0.13 * widthDM);
					LayoutParams muteParam = new LayoutParams(
							sizeParamForMuteBtn, sizeParamForMuteBtn);
					int sizeParamLef = (int) (widthDM * 0.03);
					muteParam.setMargins(sizeParamLef, sizeParamTop
							+ sizeParamLef, 0, 0);
					View muteBtn = adVideoView.setMutButton();
					addView(muteBtn, muteParam);

					View factoryImgAd = getFactoryIcon(rdo.item,
							videoView);
					if (factoryImgAd != null) {
						int sizeParam = (int) (0.06 * widthDM);
						LayoutParams factoryImgParam = new LayoutParams(
								sizeParam, sizeParam);
						factoryImgParam.addRule(RelativeLayout.ALIGN_RIGHT,
								videoView.getId());
						factoryImgParam.addRule(RelativeLayout.ALIGN_BOTTOM,
								videoView.getId());
						videoRelativeLayout.addView(factoryImgAd,
								factoryImgParam);
					}

					if (leftView != null) {

						// Side images are 40% by 12% of the box and sit 42% of the box height
						// below the player top. For 864x1296 the left one starts 61 px in (864 -
						// 803) at top 1099, and the right one starts 458 px in (864 - 406).
						LayoutParams leftImage = new LayoutParams(
								(int) (0.4 * widthDM), (int) (0.12 * heightDM));
						int sizeLeftImgParam = (int) (widthDM * 0.93);
						int sizeTopImgParam = sizeParamTop + (int) (heightDM * 0.42);
						leftImage.setMargins(widthDM - sizeLeftImgParam,
								sizeTopImgParam, 0, 0);
						addView(leftView, leftImage);
					}

					if (rightView != null) {

						LayoutParams rightImage = new LayoutParams(
								(int) (0.4 * widthDM), (int) (0.12 * heightDM));
						int sizeLeftImgParam = (int) (widthDM * 0.47);
						int sizeTopImgParam = sizeParamTop + (int) (heightDM * 0.42);
						rightImage.setMargins(widthDM - sizeLeftImgParam,
								sizeTopImgParam, 0, 0);

						addView(rightView, rightImage);
					}
					setFeebackTrack(1, rdo.item.impTarck);
					setFeebackTrack(2, "");
					velvozoDMP_URL(1);
					setFeebackTrack(6, "");
					setThirdPartyTrackUrl();
				} else {
					// Dialog layout: every child is added to videoRelativeLayout, which fills the
					// dialog, so positions are computed in screen pixels from the centered box.
					RelativeLayout.LayoutParams videoParam = new RelativeLayout.LayoutParams(
							widthDM, heightDM);
					videoParam.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
					RelativeLayout videoRelativeLayout = new RelativeLayout(
							getContext());
					videoRelativeLayout.setBackgroundColor(Color
							.parseColor("#9f000000"));

					videoRelativeLayout.addView(videoView, videoParam);

					ivVideo = new VideoView(getContext());
					RelativeLayout.LayoutParams videoParams = new RelativeLayout.LayoutParams(
							widthDM, (int) (heightDM * 0.4));
					// The player top sits 60% of the box height above the box bottom. On 1080x1920
					// with a box of 864x1296, the box spans 312 to 1608, so the top is 1608 - 777
					// = 831. The side margins are (1080 - 864) / 2 = 108.
					int sizeParamForVideoTop = dm.heightPixels
							- (dm.heightPixels - heightDM) / 2
							- (int) (heightDM * 0.6);
					int sizeParamForVideoLeft = (dm.widthPixels - widthDM) / 2;
					int sizeParamForVideoRight = (dm.widthPixels - widthDM) / 2;
					videoParams.setMargins(sizeParamForVideoLeft,
							sizeParamForVideoTop, sizeParamForVideoRight, 0);

					videoRelativeLayout.addView(ivVideo, videoParams);

					Uri videoPath = Uri.parse(rdo.item.videoUrl);
					ivVideo.setVideoURI(videoPath);
					ivVideo.start();

					AdVideoView adVideoView = new AdVideoView(getContext());
					adVideoView.setPlayVideoURL(ivVideo, rdo);
					int sizeParamForMuteBtn = (int) (0.13 * widthDM);
					int sizeParamForMuteBtnLeftTop = (int) (widthDM * 0.03);
					RelativeLayout.LayoutParams muteParams = new RelativeLayout.LayoutParams(
							sizeParamForMuteBtn, sizeParamForMuteBtn);
					// video全螢幕的位移往左邊移動math
					muteParams.setMargins(sizeParamForVideoLeft
							+ sizeParamForMuteBtnLeftTop, sizeParamForVideoTop
							+ sizeParamForMuteBtnLeftTop,
							sizeParamForVideoRight, 0);

					View muteBtn = adVideoView.setMutButton();
					videoRelativeLayout.addView(muteBtn, muteParams);

					View factoryImgAd = getFactoryIcon(rdo.item,
							videoView);
					if (factoryImgAd != null) {
						int sizeParam = (int) (0.06 * widthDM);
						LayoutParams factoryImgParam = new LayoutParams(
								sizeParam, sizeParam);
						factoryImgParam.addRule(RelativeLayout.ALIGN_RIGHT,
								videoView.getId());
						factoryImgParam.addRule(RelativeLayout.ALIGN_BOTTOM,
								videoView.getId());
						videoRelativeLayout.addView(factoryImgAd,
								factoryImgParam);
					}

					if (leftView != null) {
						RelativeLayout.LayoutParams leftImage = new RelativeLayout.LayoutParams(
								(int) (0.4 * widthDM), (int) (0.12 * heightDM));
						int sizeLeftImgParam = (int) (widthDM * 0.93);

						// Side images start 20% of the box height above its bottom: 1608 - 259 =
						// 1349 in the example. The left image's left margin is 1080 - 108 - 803 =
						// 169, that is, 61 px into the box.
						int sizeTopImgParam = dm.heightPixels
								- (dm.heightPixels - heightDM) / 2
								- (int) (heightDM * 0.2);

						int marginRight = dm.widthPixels
								- (dm.widthPixels - widthDM) / 2
								- sizeLeftImgParam;
						leftImage.setMargins(marginRight, sizeTopImgParam, 0,
								0);
						videoRelativeLayout.addView(leftView, leftImage);
					}

					if (rightView != null) {

						RelativeLayout.LayoutParams rightImage = new RelativeLayout.LayoutParams(
								(int) (0.4 * widthDM), (int) (0.12 * heightDM));
						// In the example this gives 1080 - 108 - 397 = 575 as the right image's
						// left margin.
						int sizeLeftImgParam = (int) (widthDM * 0.46);

						int sizeTopImgParam = dm.heightPixels
								- (dm.heightPixels - heightDM) / 2
								- (int) (0.2 * heightDM);

						int marginRight = dm.widthPixels
								- (dm.widthPixels - widthDM) / 2
								- sizeLeftImgParam;
						rightImage.setMargins(marginRight, sizeTopImgParam, 0,
								0);
						videoRelativeLayout.addView(rightView, rightImage);
					}

					int sizeParamForCloseBtn = (int) (0.12 * widthDM);
					RelativeLayout.LayoutParams closeBtnParam = new RelativeLayout.LayoutParams(
							sizeParamForCloseBtn, sizeParamForCloseBtn);
					closeBtnParam.addRule(RelativeLayout.ALIGN_LEFT,
							videoView.getId());
					closeBtnParam.addRule(RelativeLayout.ALIGN_TOP,
							videoView.getId());

					ImageView closeButton = new ImageView(getContext());
					loadBitmapFromSrc(closeButton, AdImage.dialogClose());
					videoRelativeLayout.addView(closeButton, closeBtnParam);
					customDialog = new Dialog(getContext(),
							android.R.style.Theme_Translucent_NoTitleBar);
					closeButton.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							if (mAdInterstitialListener != null) {
								mAdInterstitialListener.onCloseFullAd();
							}
							running = false;
							customDialog.dismiss();
						}
					});
					customDialog.setContentView(videoRelativeLayout);
					if (getContext() != null
							&& !((Activity) getContext()).isFinishing()) {
						customDialog.show();
						setFeebackTrack(1, rdo.item.impTarck);
						setFeebackTrack(2, "");
						velvozoDMP_URL(1);
						setFeebackTrack(6, "");
						setThirdPartyTrackUrl();
					}
				}
			}

		} catch (WindowManager.BadTokenException e) {
			AdManage manage = new AdManage();
			CharArrayWriter chars = new CharArrayWriter();
			PrintWriter exWriter = new PrintWriter(chars);
			e.printStackTrace(exWriter);
			exWriter.close();
			String errorMsg = String.format(chars.toString());
			manage.sendException(String.valueOf(zoneId), Andid, errorMsg,
					"BadTokenException");
			setFeebackTrack(
					5,
					MessageFormat.format(
							"https://t.adnetwork.example/e?p={0}&errorType={1}",
							"0", "8") + "&lineNum=2&exception=BadTokenException");
		}

	}

	/**
	 * Builds the text template (type 9): the image on top at full box width, then title, body, an
	 * advertiser line and a call-to-action button. All of these are placed by top margins inside
	 * one white layout of box size.
	 */
	private void setBannerTextAd(View imageView) {
		try {
			if (rdo.item.bannerType == 9) {
				DisplayMetrics dm = new DisplayMetrics();
				((WindowManager) getContext().getSystemService(
						Context.WINDOW_SERVICE)).getDefaultDisplay()
						.getMetrics(dm);
				int heightDM = 0;
				int widthDM = 0;
				if (dm.widthPixels > dm.heightPixels) {
					widthDM = (int) (dm.heightPixels * 0.8) * 320 / 480;
					heightDM = (int) (dm.heightPixels * 0.8);
				} else if (dm.widthPixels < dm.heightPixels) {
					widthDM = (int) (dm.widthPixels * 0.8);
					heightDM = (int) (dm.widthPixels * 0.8) * 480 / 320;
				}
				// image position
				int sizeImageViewWidth = widthDM;
				// The image height is 0.8 x 9/16 of the box height, 583 px for a 1296 px box.
				// Because the image is as wide as the box, both side margins come out as 0.
				int sizeImageViewHeight = (int) (heightDM * 0.8 * 9.0 / 16.0);
				int widthLeftImg = (widthDM - sizeImageViewWidth) / 2;
				int widthRightImg = (widthDM - sizeImageViewWidth) / 2;
				RelativeLayout.LayoutParams imageViewParams = new RelativeLayout.LayoutParams(
						sizeImageViewWidth, sizeImageViewHeight);
				imageViewParams.setMargins(widthLeftImg, 0,
						widthRightImg, 0);

				// title
				TextView textView = new TextView(getContext());
				textView.setText(rdo.item.tilte);
				textView.setLines(3);
				textView.setEllipsize(TextUtils.TruncateAt.END);
				textView.setTextSize(20.0f);
				textView.setGravity(Gravity.CENTER);
				textView.setTextColor(Color.parseColor("#000000"));
				TextPaint tp = textView.getPaint();
				tp.setFakeBoldText(true);
				// height left for the text blocks below the image
				double sizeTextAreaHeight = heightDM
						- (int) (0.9 * widthDM * 9.0 / 16.0);
				// The title takes 20% of the text area and starts 3% of the box height below the
				// image. With an area of 1296 - 437 = 859, the title is 171 high at top 38 + 583 =
				// 621.
				int sizeTitleHeight = (int) (sizeTextAreaHeight * 0.2);
				RelativeLayout.LayoutParams centerParams = new RelativeLayout.LayoutParams(
						sizeImageViewWidth, sizeTitleHeight);
				int sizeTitleTop = (int) (heightDM * 0.03) + sizeImageViewHeight;
				centerParams.setMargins(widthLeftImg,
						sizeTitleTop, widthRightImg, 0);

				// content
				TextView contentView = new TextView(getContext());
				contentView.setText(rdo.item.body);
				contentView.setTextSize(15.0f);
				contentView.setLines(3);
				contentView.setEllipsize(TextUtils.TruncateAt.END);
				contentView.setTextColor(Color.parseColor("#000000"));
				// The body takes 40% of the text area, 343 px, directly under the title at top 621
				// + 171 = 792.
				RelativeLayout.LayoutParams contentParams = new RelativeLayout.LayoutParams(
						sizeImageViewWidth, (int) (sizeTextAreaHeight * 0.4));
				contentParams.setMargins(widthLeftImg,
						sizeTitleTop + sizeTitleHeight, widthRightImg,
						0);

				// who
				TextView whoView = new TextView(getContext());
				String text = "贊助" + rdo.item.advertiser;
				whoView.setText(text);
				whoView.setTextSize(11.0f);
				whoView.setGravity(Gravity.RIGHT);
				// The advertiser line is 0.48 of the box width, placed 0.56 of the width in, with
				// its top 12.5% of the width above the box bottom. For width 864 that is 414 wide,
				// 483 in and top 1296 - 108 = 1188.
				RelativeLayout.LayoutParams whoParams = new RelativeLayout.LayoutParams(
						(int) (0.8 * widthDM * 0.6),
						(int) (sizeTextAreaHeight * 0.075));
				whoParams.setMargins(
						widthLeftImg + (int) (0.8 * widthDM * 0.7),
						heightDM - (int) (widthDM * 0.125), 0, 0);

				// button
				Button button = new Button(getContext());
				button.setText(rdo.item.buttonText);
				button.setTextSize(18.0f);
				button.setTypeface(null, Typeface.BOLD);
				button.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						if (rdo.item.bannerUrlType != null
								&& rdo.item.bannerUrlType
										.equals("2")) {
							onClickAd(rdo.item.bannerUrl);
							// Inline ads have no dialog to dismiss. A dialog closes here only
							// after a click with URL type "2".
							if (!rdo.item.interstitial_ad
									.equals("0") && customDialog != null) {
								customDialog.dismiss();
							}

						}
					}
				});
				button.setTextColor(Color.WHITE);
				button.setBackgroundColor(Color.parseColor("#326BC8"));
				// The button is 0.48 of the box width by 15% of the text area, 0.04 of the width
				// in from the left. Its top sits 17.5% of the width above the box bottom: 414x128
				// at left 34 and top 1145 for an 864x1296 box.
				LayoutParams buttonParams = new LayoutParams(
						(int) (0.8 * widthDM * 0.6),
						(int) (sizeTextAreaHeight * 0.15));
				buttonParams.setMargins(
						widthLeftImg + (int) (0.8 * widthDM * 0.05),
						heightDM - (int) (widthDM * 0.175), 0, 0);

				RelativeLayout textRelativeLayout = new RelativeLayout(
						getContext());
				// The fixed id 6 lets the icon and close button align to this layout through
				// RelativeLayout rules.
				textRelativeLayout.setId(6);

				if (rdo.item.interstitial_ad.equals("0")) {
					LayoutParams textViewParams;
					textViewParams = new LayoutParams(widthDM, heightDM);
					textRelativeLayout.setBackgroundColor(Color
							.parseColor("#ffffff"));
					if (imageView != null) {
						textRelativeLayout.addView(imageView, imageViewParams);
					}
					textRelativeLayout.addView(textView, centerParams);
					textRelativeLayout.addView(contentView, contentParams);
					textRelativeLayout.addView(whoView, whoParams);
					textRelativeLayout.addView(button, buttonParams);
					addView(textRelativeLayout, textViewParams);

					// Transparent view with the box's params, added after the text layout, so it
					// lies over the whole box.
					View clickView = new View(getContext());
					clickView.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							if (rdo.item.bannerUrlType != null
									&& rdo.item.bannerUrlType
											.equals("2")) {
								onClickAd(rdo.item.bannerUrl);
							}
						}
					});
					textViewParams.setMargins(0, 0, 0, 0);
					addView(clickView, textViewParams);

					View factoryImgAd = getFactoryIcon(rdo.item,
							textRelativeLayout);
					if (factoryImgAd != null) {
						int sizeParam = (int) (0.06 * widthDM);
						LayoutParams factoryImgParam = new LayoutParams(
								sizeParam, sizeParam);
						factoryImgParam.addRule(RelativeLayout.ALIGN_RIGHT,
								textRelativeLayout.getId());
						factoryImgParam.addRule(RelativeLayout.ALIGN_BOTTOM,
								textRelativeLayout.getId());
						addView(factoryImgAd, factoryImgParam);
					}
					setFeebackTrack(1, rdo.item.impTarck);
					setFeebackTrack(2, "");
					velvozoDMP_URL(1);
					setFeebackTrack(6, "");
					setThirdPartyTrackUrl();
				} else {
					LayoutParams rrl = new LayoutParams(widthDM, heightDM);
					rrl.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
					RelativeLayout relativeLayout = new RelativeLayout(
							getContext());
					relativeLayout.setBackgroundColor(Color
							.parseColor("#9f000000"));
					textRelativeLayout.setBackgroundColor(Color
							.parseColor("#ffffff"));
					relativeLayout.addView(textRelativeLayout, rrl);

					if (imageView != null) {
						textRelativeLayout.addView(imageView, imageViewParams);
					}
					textRelativeLayout.addView(textView, centerParams);
					textRelativeLayout.addView(contentView, contentParams);
					textRelativeLayout.addView(whoView, whoParams);
					textRelativeLayout.addView(button, buttonParams);
					View clickView = new View(getContext());
					// Added last inside textRelativeLayout, so this overlay covers the image, text
					// and button in the dialog.
					LayoutParams clickViewParams = new LayoutParams(widthDM,
							heightDM);
					clickView.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							if (rdo.item.bannerUrlType != null
									&& rdo.item.bannerUrlType
											.equals("2")) {
								onClickAd(rdo.item.bannerUrl);
								running = false;
								customDialog.dismiss();

							}
						}
					});
					clickViewParams.setMargins(0, 0, 0, 0);
					textRelativeLayout.addView(clickView, clickViewParams);
					View factoryImgAd = getFactoryIcon(rdo.item,
							textRelativeLayout);
					if (factoryImgAd != null) {
						int sizeParam = (int) (0.06 * widthDM);
						LayoutParams factoryImgParam = new LayoutParams(
								sizeParam, sizeParam);
						factoryImgParam.addRule(RelativeLayout.ALIGN_RIGHT,
								textRelativeLayout.getId());
						factoryImgParam.addRule(RelativeLayout.ALIGN_BOTTOM,
								textRelativeLayout.getId());
						relativeLayout.addView(factoryImgAd, factoryImgParam);
					}

					int sizeParamForCloseBtn = (int) (0.12 * widthDM);
					LayoutParams closeBtnParam = new LayoutParams(
							sizeParamForCloseBtn, sizeParamForCloseBtn);
					closeBtnParam.addRule(RelativeLayout.ALIGN_LEFT,
							textRelativeLayout.getId());
					closeBtnParam.addRule(RelativeLayout.ALIGN_TOP,
							textRelativeLayout.getId());

					ImageView closeButton = new ImageView(getContext());
					loadBitmapFromSrc(closeButton, AdImage.dialogClose());
					relativeLayout.addView(closeButton, closeBtnParam);

					customDialog = new Dialog(getContext(),
							android.R.style.Theme_Translucent_NoTitleBar);
					closeButton.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							if (mAdInterstitialListener != null) {
								mAdInterstitialListener.onCloseFullAd();
							}
							running = false;
							customDialog.dismiss();
						}
					});
					customDialog.setContentView(relativeLayout);
					if (getContext() != null
							&& !((Activity) getContext()).isFinishing()) {
						customDialog.show();
						setFeebackTrack(1, rdo.item.impTarck);
						setFeebackTrack(2, "");
						velvozoDMP_URL(1);
						setFeebackTrack(6, "");
						setThirdPartyTrackUrl();
					}
				}
			}

		} catch (WindowManager.BadTokenException e) {
			AdManage manage = new AdManage();
			CharArrayWriter chars = new CharArrayWriter();
			PrintWriter exWriter = new PrintWriter(chars);
			e.printStackTrace(exWriter);
			exWriter.close();
			String errorMsg = String.format(chars.toString());
			manage.sendException(String.valueOf(zoneId), Andid, errorMsg,
					"BadTokenException");
			setFeebackTrack(
					5,
					MessageFormat.format(
							"https://t.adnetwork.example/e?p={0}&errorType={1}",
							"0", "8") + "&lineNum=2&exception=BadTokenException");
		}
	}

	/**
	 * Creates the WebView for HTML ads and keeps it in wvDialog for pauseAd(). Every navigation is
	 * routed to onClickAd, and the creative markup from bannerImage is loaded.
	 */
	private View buildFullWebViewAd() {
		WebView webView = wvDialog = new WebView(getContext());

		// Transparent, so the scrim shows around creative content that does not fill
		// the box.
		webView.setBackgroundColor(Color.TRANSPARENT);
		webView.setVerticalScrollBarEnabled(false);
		webView.setHorizontalScrollBarEnabled(false);

		WebSettings webSettings = webView.getSettings();
		// Scripts and DOM storage are enabled for the server-supplied markup.
		webSettings.setJavaScriptEnabled(true);
		webSettings.setDomStorageEnabled(true);
		webSettings.setDisplayZoomControls(false);
		// Remote debugging of page content is turned on only when the host app is built
		// debuggable.
		if ((getContext().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
			WebView.setWebContentsDebuggingEnabled(true);
		}
		// Wide viewport together with overview mode scales the page down to the WebView's width.
		webSettings.setUseWideViewPort(true);
		webSettings.setLoadWithOverviewMode(true);

		webView.setWebViewClient(new WebViewClient() {
			// Returning true for every URL keeps the WebView on the creative, and links open
			// outside through onClickAd instead. When clickMarco is "1", bannerUrl replaces the
			// URL the page tried to follow.
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				if (rdo.item.bannerType == 4) {
					if (rdo.item.clickMarco.equals("1")) {
						onClickAd(rdo.item.bannerUrl);
						mActivity
								.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
						if (rdo.item.interstitial_ad.equals("1")) {
							customDialog.dismiss();
						}
					} else {
						onClickAd(url);
						mActivity
								.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
						if (rdo.item.interstitial_ad.equals("1")) {
							customDialog.dismiss();
						}
					}
				}
				return true;
			}
		});

		if (rdo.item.bannerType == 4) {
			String html = rdo.item.bannerImage;

			// Markup that carries its own meta tag is loaded unchanged. Otherwise it is wrapped in
			// a page with a device-width viewport and a zero-margin body.
			if (html.contains("<meta")) {
				AdManage.loadHtml(webView, html);
			} else {
				html = "<html><head><meta name=\"viewport\" content=\"width=device-width, user-scalable=yes\" /> "
						+ " <style> body{ padding: 0; margin: 0; } "
						+ " </style></head><body>"
						+ rdo.item.bannerImage + "</body></html>";
				AdManage.loadHtml(webView, html);
			}
		}
		// Id 1 is what the icon and close button rules refer to through view.getId(). The image
		// builders use the same id for the main creative.
		webView.setId(1);
		return webView;
	}

	/**
	 * Call after onSuccessToFullAd. It reads the state the load left behind and builds the views
	 * for the current banner type.
	 */
	public void show() {
		try {
			if (rdo.item.bannerType == 4) {
				setFullBannerAd(buildFullWebViewAd());
				// The active-view pixel is scheduled one second after layout.
				setActiveViewLog();
				// check_init() runs after the dialog has been built and shown, so it guards only
				// the orientation call below it.
				check_init();
				// Only the dialog is locked; the lock is released by its close button, its click
				// overlay and by link handling in the WebView.
				if (!rdo.item.interstitial_ad.equals("0")) {
					mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
				}
			} else if (rdo.item.bannerType == 5) {
				View imageView = null;
				if (rdo.item.bannerImage.toLowerCase()
						.contains(".gif")) {
					imageView = buildTypeGifView(adGifImageUrl);
				} else {
					// Index 0 holds the single bitmap downloaded by setAd for this type.
					imageView = buildTypeImageView(bitmapList.get(0));
				}
				setFullBannerAd(imageView);
				setActiveViewLog();
			} else if (rdo.item.bannerType == 6) {
				View videoView = null;
				View leftView;
				View rightView;
				if (rdo.item.bannerImage.toLowerCase()
						.contains(".gif")) {
					videoView = buildTypeGifView(adGifImageUrl);
					// Indices 1 and 2 are there because DownloadTask reports success only when all
					// three images arrived.
					leftView = buildLeftImageView(bitmapList.get(1));
					rightView = buildRightImageView(bitmapList.get(2));
				} else {
					videoView = buildTypeImageView(bitmapList.get(0));
					leftView = buildLeftImageView(bitmapList.get(1));
					rightView = buildRightImageView(bitmapList.get(2));
				}
				setFullVideoAd(videoView, leftView, rightView);
			} else if (rdo.item.bannerType == 9) {
				View imageView = null;
				if (rdo.item.imagURL.toLowerCase().contains(".gif")) {
					imageView = buildTypeGifView(adGifImageUrl);
				} else {
					imageView = buildTypeImageView(bitmapList.get(0));
				}
				setBannerTextAd(imageView);
				setActiveViewLog();
			}
		} catch (NullPointerException e) {
			Log.e("DDD", ">>>>>>> " + e.getStackTrace()[0]);
			setFeebackTrack(
					5,
					MessageFormat.format(
							"https://t.adnetwork.example/e?p={0}&errorType={1}",
							"0", "7") + "&lineNum=1&exception=NullPointerException");
		}
	}

	/**
	 * Returns the GIF view at once. GifDataDownloader fetches the bytes in the background and
	 * starts the animation when they arrive, so the view stays blank until then.
	 */
	private View buildTypeGifView(String imageURL) {
		final GifImageView imageView = new GifImageView(getContext());
		 new GifDataDownloader() {
		 @Override
		 protected void onPostExecute(byte[] result) {
		 imageView.setBytes(result);
		 imageView.startAnimation();
		 }
		 }.execute(imageURL);
		imageView.setId(1);
		imageView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// A bannerUrl equal to the text "null" opens nothing. Only URL type "2" leads to a
				// click.
				if (rdo.item.bannerUrlType != null
						&& rdo.item.bannerUrlType.equals("2")
						&& !rdo.item.bannerUrl.equals("null")) {
					onClickAd(rdo.item.bannerUrl);
					// Only interstitial_ad "1" dismisses the dialog after a click.
					if (rdo.item.interstitial_ad.equals("1")) {
						customDialog.dismiss();
					}
				}
			}
		});
		imageView.setScaleType(ImageView.ScaleType.FIT_XY);
		return imageView;
	}

	/**
	 * Wraps a downloaded bitmap. FIT_XY stretches it to the 2:3 box whatever the image's own ratio
	 * is.
	 */
	private View buildTypeImageView(Bitmap image) {
		ImageView imageView = new ImageView(getContext());
		imageView.setImageBitmap(image);
		imageView.setId(1);
		imageView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (rdo.item.bannerUrlType != null
						&& rdo.item.bannerUrlType.equals("2")
						&& !rdo.item.bannerUrl.equals("null")) {
					onClickAd(rdo.item.bannerUrl);
					if (rdo.item.interstitial_ad.equals("1")) {
						customDialog.dismiss();
					}
				}
			}
		});

		imageView.setScaleType(ImageView.ScaleType.FIT_XY);

		return imageView;
	}

	/**
	 * Clicks open leftUrl, with the same type "2" and "null" checks as the main image. Id 2 keeps
	 * it apart from the creative's id 1.
	 */
	private View buildLeftImageView(Bitmap image) {
		ImageView imageView = new ImageView(getContext());
		imageView.setImageBitmap(image);
		imageView.setId(2);

		imageView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (rdo.item.bannerUrlType != null
						&& rdo.item.bannerUrlType.equals("2")
						&& !rdo.item.leftUrl.equals("null")) {
					onClickAd(rdo.item.leftUrl);
					if (rdo.item.interstitial_ad.equals("1")) {
						customDialog.dismiss();
					}
				}
			}
		});

		imageView.setScaleType(ImageView.ScaleType.FIT_XY);

		return imageView;
	}

	/**
	 * Same as the left image, but for rightUrl and with id 3.
	 */
	private View buildRightImageView(Bitmap image) {
		ImageView imageView = new ImageView(getContext());
		imageView.setImageBitmap(image);
		imageView.setId(3);
		imageView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (rdo.item.bannerUrlType != null
						&& rdo.item.bannerUrlType.equals("2")
						&& !rdo.item.rightUrl.equals("null")) {
					onClickAd(rdo.item.rightUrl);
					if (rdo.item.interstitial_ad.equals("1")) {
						customDialog.dismiss();
					}
				}
			}
		});
		imageView.setScaleType(ImageView.ScaleType.FIT_XY);

		return imageView;
	}

	/**
	 * Builds the corner icon. With iconDisplay "1" it shows the bundled logo when icon is empty,
	 * or downloads icon in the background; any other value leaves the view empty. A view is
	 * returned in every case, so callers' null checks always pass.
	 */
	private View getFactoryIcon(final WebServiceDO.ItemDO itemDO, View contentView) {
		ImageView ivIcon = new ImageView(getContext());
		if (itemDO.iconDisplay.equals("1")) {
			if (itemDO.icon.equals("")) {
				loadBitmapFromSrc(ivIcon, AdImage.mfLogo());
			} else {
				downloadAndDisplayImage(itemDO.icon, ivIcon);
			}
		}

		ivIcon.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {

				// Tapping opens the network's site. A missing browser or any other failure is
				// reported through sendException with the stack trace instead of crashing.
				try {
					Intent goMarket = new Intent(Intent.ACTION_VIEW, Uri
							.parse("http://www.adnetwork.example"));
					goMarket.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					getContext().startActivity(goMarket);
				} catch (ActivityNotFoundException e) {
					AdManage manageh = new AdManage();
					if (String.valueOf(zoneId).length() < 1) {
						zoneId = 0;
					}
					if (Andid.length() < 1) {
						Andid = "0";
					}
					CharArrayWriter chars = new CharArrayWriter();
					PrintWriter exWriter = new PrintWriter(chars);
					e.printStackTrace(exWriter);
					exWriter.close();
					String errorMsg = String.format("%s",
							chars.toString());
					manageh.sendException(String.valueOf(zoneId), Andid,
							errorMsg, "ActivityNotFoundException");
				} catch (Exception e) {
					AdManage manageh = new AdManage();
					if (String.valueOf(zoneId).length() < 1) {
						zoneId = 0;
					}
					if (Andid.length() < 1) {
						Andid = "0";
					}
					CharArrayWriter chars = new CharArrayWriter();
					PrintWriter exWriter = new PrintWriter(chars);
					e.printStackTrace(exWriter);
					exWriter.close();
					String errorMsg = String.format("%s",
							chars.toString());
					manageh.sendException(String.valueOf(zoneId), Andid,
							errorMsg, "Exception");
				}
			}
		});
		return ivIcon;
	}

	/**
	 * Fires one tracking request through AdManage.feebackURL, tagged with the device ID and zone.
	 * An empty URL sends nothing.
	 */
	private void onTrackurl(String url) {
		AdManage.feebackURL webtask = new AdManage.feebackURL();
		webtask.setAdid(Andid);
		webtask.setZoneId(String.valueOf(zoneId));
		if (url.length() == 0 || url.length() < 1) {
		} else {
			webtask.execute(url);
		}

	}

	/**
	 * Turns a feedback type into a URL and fires it. Type 1 appends "&d=2" to the given impression
	 * URL, types 2 and 3 build the DMP view and click URLs, type 4 the active-view URL, type 5
	 * extends an error URL, and type 6 builds a pixel URL. Other types send trackUrl unchanged.
	 */
	private void setFeebackTrack(int type, String trackUrl) {
		DeviceInfo info = new DeviceInfo();
		String os = Build.VERSION.RELEASE;
		String brand = Build.BRAND;
		switch (type) {
		case 1:
			trackUrl += "&d=2";
			break;

		case 2:
			trackUrl = MessageFormat
					.format("https://dmp.eland-tech.com/dmpreceiver/viewreceiver?DMP_SR=adnetwork&DMP_TYPE=APP&info={0}&appid={1}&gl={2}&os=Android&brand={3}&release={4}&nt={5}&tcn={6}",
							rdo.item.p.replace(":", ","),
							Andid, "0,0", brand, os,
							info.getNetWork(getContext()),
							info.getConnectionPara(getContext()).strTcn);
			break;

		case 3:
			trackUrl = MessageFormat
					.format("https://dmp.eland-tech.com/dmpreceiver/clickreceiver?DMP_SR=adnetwork&DMP_TYPE=APP&info={0}&appid={1}&gl={2}&os=Android&brand={3}&release={4}&nt={5}&tcn={6}",
							rdo.item.p.replace(":", ","),
							Andid, "0,0", brand, os,
							info.getNetWork(getContext()),
							info.getConnectionPara(getContext()).strTcn);
			break;

		case 4:
			trackUrl = MessageFormat.format(
					"https://ad.adnetwork.example/adserver/av?p={0}&type=1",
					rdo.item.p);
			break;

		// Built by plain concatenation. For example, zone 12 and ID "0" append "&z=12&anid=0"
		// before the app, SDK and OS parameters.
		case 5:
			trackUrl = trackUrl + "&z=" + zoneId + "&anid=" + Andid + "&"
					+ info.getConnectionPara(getContext()).appID + "&"
					+ "sdk=3.8.1" + "&"
					+ info.getConnectionPara(getContext()).osVer;
			break;
		case 6:
			trackUrl = MessageFormat
					.format("https://{0}.t.ssp.hinet.net/pixel?bd={1}&t={2}",
							AdManage.setCHTHashid36(Andid),
							Andid, "cfapp");
			break;
		default:
			break;
		}
		onTrackurl(trackUrl);
		if (outputDebugInfo)
			Log.d("AdNetworkAd", "FeebackTrack_Type(" + type + ")");
	}

	/**
	 * Loads the bitmap off the UI thread, then sets it in onPostExecute on the UI thread. A null
	 * result leaves the view as it was.
	 */
	private void downloadAndDisplayImage(String url, final ImageView imageView) {
		new AsyncTask<String, Void, Bitmap>() {
			@Override
			protected void onPreExecute() {
			}

			@Override
			protected Bitmap doInBackground(String... args) {
				Bitmap result = null;
				if (url.length() == 0 || url.length() < 1) {
				} else {
					result = loadImage(url);
				}
				return result;
			}

			@Override
			protected void onPostExecute(Bitmap result) {
				if (result == null) {
					return;
				}
				imageView.setImageBitmap(result);
			}
		}.execute();
	}

	/**
	 * Blocking download and decode for background threads. Any exception or an empty URL yields
	 * null.
	 */
	private static Bitmap loadImage(String url) {
		Bitmap bm = null;
		try {
			if (url.length() == 0 || url.length() < 1) {
			} else {
				URL aURL = new URL(url);
				URLConnection conn = aURL.openConnection();
				conn.setDoInput(true);
				conn.connect();
				InputStream is = conn.getInputStream();

				bm = BitmapFactory.decodeStream(is);
				is.close();
			}

		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return bm;
	}

	private void loadBitmapFromSrc(ImageView imageView, Bitmap srcID) {
		imageView.setImageBitmap(srcID);
	}

	/**
	 * Downloads the bitmaps one after another in argument order, then reports the load result on
	 * the UI thread.
	 */
	private class DownloadTask extends
			AsyncTask<String, Integer, List<Bitmap>> {
		/**
		 * Error pixel of the most recent failure, read by onPostExecute. Each failure overwrites
		 * it, so the last one wins.
		 */
		String errorURL;
		@Override
		protected void onPreExecute() {

		}

		@Override
		protected List<Bitmap> doInBackground(String... urls) {
			// One connection variable is reused, and each connection is disconnected in finally
			// before the next URL is tried.
			HttpURLConnection conn = null;
			List<Bitmap> bm = new ArrayList<Bitmap>();
			// a failed image is reported and skipped; an empty url ends the list. The load counts
			// only when every image arrived, since show() reads them by position.
			for (String url : urls) {
				try {
					if (url.length() == 0 || url.length() < 1) {
						errorURL = MessageFormat.format(
								"https://t.adnetwork.example/e?p={0}&errorType={1}",
								rdo.item.p.replace(":", ","), "2");
						break;
					}
					URL aURL = new URL(url);
					conn = (HttpURLConnection) aURL.openConnection();
					conn.setDoInput(true);
					conn.connect();
					bm.add(BitmapFactory
							.decodeStream(conn.getInputStream()));
				} catch (IOException e) {
					errorURL = MessageFormat.format(
							"https://t.adnetwork.example/e?p={0}&errorType={1}",
							rdo.item.p.replace(":", ","), "2");
					AdManage manageh = new AdManage();
					if (String.valueOf(zoneId).length() < 1) {
						zoneId = 0;
					}
					if (Andid.length() < 1) {
						Andid = "0";
					}
					String deviceModel = DeviceInfo.getDeviceName();
					if (deviceModel == null || deviceModel.length() < 0) {
						deviceModel = "No Data";
					}
					String osver = android.os.Build.VERSION.RELEASE;
					if (osver == null || osver.length() < 0) {
						osver = "No Data";
					}
					String errorMsg1 = String
							.format("ADID=%s\nP=%s\nSDK=%s\nDevice=%s\nOS=%s\n<-------------------->\n",
									Andid, rdo.item.p,
									"3.8.1", deviceModel, osver);

					CharArrayWriter chars = new CharArrayWriter();
					PrintWriter exWriter = new PrintWriter(chars);
					e.printStackTrace(exWriter);
					exWriter.close();
					String error = String.format("%s",
							chars.toString());
					errorMsg1 = String
							.format("%s\n%s",
									errorMsg1, error);
					manageh.sendException(String.valueOf(zoneId), Andid, errorMsg1,
							"IOException");

				} catch (Exception e) {
					errorURL = MessageFormat.format(
							"https://t.adnetwork.example/e?p={0}&errorType={1}",
							rdo.item.p.replace(":", ","), "2");
					AdManage manageh = new AdManage();
					if (String.valueOf(zoneId).length() < 1) {
						zoneId = 0;
					}
					if (Andid.length() < 1) {
						Andid = "0";
					}
					String deviceModel = DeviceInfo.getDeviceName();
					if (deviceModel == null || deviceModel.length() < 0) {
						deviceModel = "No Data";
					}
					String osver = android.os.Build.VERSION.RELEASE;
					if (osver == null || osver.length() < 0) {
						osver = "No Data";
					}
					String errorMsg1 = String
							.format("ADID=%s\nP=%s\nSDK=%s\nDevice=%s\nOS=%s\n<-------------------->\n",
									Andid, rdo.item.p,
									"3.8.1", deviceModel, osver);

					CharArrayWriter chars = new CharArrayWriter();
					PrintWriter exWriter = new PrintWriter(chars);
					e.printStackTrace(exWriter);
					exWriter.close();
					String error = String.format("%s",
							chars.toString());
					errorMsg1 = String
							.format("%s\n%s",
									errorMsg1, error);
					manageh.sendException(String.valueOf(zoneId), Andid, errorMsg1,
							"Exception");
				} finally {
					if (conn != null) {
						conn.disconnect();
					}

				}
			}
			// Example: three URLs with one failure give two bitmaps, so an empty list is returned
			// and the load fails.
			return bm.size() == urls.length ? bm : new ArrayList<Bitmap>();
		}

		@Override
		protected void onPostExecute(List<Bitmap> result) {
			// An empty list means an image is missing.
			if (result.size() == 0 || result.size() < 1) {
				setFeebackTrack(5, errorURL);
				if (mAdInterstitialListener != null)
					mAdInterstitialListener.onFailToFullAd();
			} else {
				// Stored before the listener is told, so a show() called from onSuccessToFullAd
				// finds the bitmaps.
				bitmapList = result;
				if (mAdInterstitialListener != null)
					mAdInterstitialListener.onSuccessToFullAd();
			}
		}
	}

	/**
	 * Checks a GIF URL by reading only its HTTP status, without fetching the body. The result is 0
	 * for an empty URL and -1 after an exception.
	 */
	private class httpStatusCode extends AsyncTask<String, Integer, Integer> {
		@Override
		protected void onPreExecute() {

		}

		@Override
		protected Integer doInBackground(String... imageUrl) {
			HttpURLConnection conn = null;
			Integer result = -1;
			try {
				if (imageUrl[0].length() == 0 || imageUrl[0].length() < 1) {
					return 0;
				}
				URL aURL = new URL(imageUrl[0]);
				conn = (HttpURLConnection) aURL.openConnection();
				conn.setDoInput(true);
				conn.connect();
				result = conn.getResponseCode();
			} catch (IOException e) {
				AdManage manageh = new AdManage();
				if (String.valueOf(zoneId).length() < 1) {
					zoneId = 0;
				}
				if (Andid.length() < 1) {
					Andid = "0";
				}
				String deviceModel = DeviceInfo.getDeviceName();
				if (deviceModel == null || deviceModel.length() < 0) {
					deviceModel = "No Data";
				}
				String osver = android.os.Build.VERSION.RELEASE;
				if (osver == null || osver.length() < 0) {
					osver = "No Data";
				}
				String errorMsg1 = String
						.format("ADID=%s\nP=%s\nSDK=%s\nDevice=%s\nOS=%s\n<-------------------->\n",
								Andid, rdo.item.p,
								"3.8.1", deviceModel, osver);

				CharArrayWriter chars = new CharArrayWriter();
				PrintWriter exWriter = new PrintWriter(chars);
				e.printStackTrace(exWriter);
				exWriter.close();
				String error = String.format("%s",
						chars.toString());
				errorMsg1 = String
						.format("%s\n%s",
								errorMsg1, error);
				manageh.sendException(String.valueOf(zoneId), Andid, errorMsg1,
						"IOException");

			} catch (Exception e) {
				AdManage manageh = new AdManage();
				if (String.valueOf(zoneId).length() < 1) {
					zoneId = 0;
				}
				if (Andid.length() < 1) {
					Andid = "0";
				}
				String deviceModel = DeviceInfo.getDeviceName();
				if (deviceModel == null || deviceModel.length() < 0) {
					deviceModel = "No Data";
				}
				String osver = android.os.Build.VERSION.RELEASE;
				if (osver == null || osver.length() < 0) {
					osver = "No Data";
				}
				String errorMsg1 = String
						.format("ADID=%s\nP=%s\nSDK=%s\nDevice=%s\nOS=%s\n<-------------------->\n",
								Andid, rdo.item.p,
								"3.8.1", deviceModel, osver);

				CharArrayWriter chars = new CharArrayWriter();
				PrintWriter exWriter = new PrintWriter(chars);
				e.printStackTrace(exWriter);
				exWriter.close();
				String error = String.format("%s",
						chars.toString());
				errorMsg1 = String
						.format("%s\n%s",
								errorMsg1, error);
				manageh.sendException(String.valueOf(zoneId), Andid, errorMsg1,
						"Exception");
			} finally {
				if (conn != null) {
					conn.disconnect();
				}
			}
			return result;

		}

		@Override
		protected void onPostExecute(Integer result) {
			// Only exactly 200 counts as success, so a 404, 0 or -1 fails the load.
			if (result == 200) {
				if (mAdInterstitialListener != null) {
					mAdInterstitialListener.onSuccessToFullAd();
				}
			} else {
				if (mAdInterstitialListener != null)
					mAdInterstitialListener.onFailToFullAd();
			}
		}
	}

	/**
	 * Returns null, after printing the trace, for a malformed string.
	 */
	protected URL stringToURL(String urlString) {
		try {
			URL url = new URL(urlString);
			return url;
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Without a listener, loads, tracking and clicks still run, but no callbacks are made.
	 */
	public void setOnAdInterstitialListener(
			AdInterstitialListener onAdInterstitialListener) {
		this.mAdInterstitialListener = onAdInterstitialListener;
	}

	/**
	 * Posts the active-view pixel (type 4) one second later on the calling thread's Looper. new
	 * Handler() requires that thread to have one.
	 */
	private void setActiveViewLog() {
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				setFeebackTrack(4, "");
			}
		}, 1000);
	}

	/**
	 * Builds the SDK DMP query from the ad's p value, device ID, location, OS, app, SDK, brand,
	 * release, network type and tcn. Type 1 sends it to the impression endpoint, and any other
	 * type to the click endpoint.
	 */
	private void velvozoDMP_URL(int type) {
		DeviceInfo info = new DeviceInfo();
		String strParmeter = "";
		String P = "&p=" + rdo.item.p.replace(":", ",");
		String adid = "&adid=" + Andid;

		String appType = "&DMP_TYPE=APP";
		// appID and tcn are added after a bare "&", so the DeviceInfo values must already carry
		// their own keys.
		String appID = "&" + info.getConnectionPara(getContext()).appID;
		String lat = "",lng="";
		// Location is used only when both values are present and at least 5 characters long. The
		// first four characters of each are dropped, so a 9-character value keeps its last 5;
		// otherwise "0,0" is sent.
		if (info.getConnectionPara(getContext()).lat!=null&&info.getConnectionPara(getContext()).lng!=null&&info.getConnectionPara(getContext()).lat.length() >= 5 && info.getConnectionPara(getContext()).lng.length() >= 5) {

			lat = "&gl="
					+ info.getConnectionPara(getContext()).lat
							.substring(4)
					+ ","
					+ info.getConnectionPara(getContext()).lng
							.substring(4);
		} else {
			lat = "&gl=0,0";
		}
		String os = "&os=Android";
		String cfsdk = "&" + "sdk=3.8.1";
		String brand = "&brand=" + Build.BRAND;
		String release = "&release=" + Build.VERSION.RELEASE;
		String nt = "&nt=" + info.getNetWork(getContext());
		String tcn = "&" + info.getConnectionPara(getContext()).strTcn;
		// The parameter order is fixed: type, p, adid, gl, os, app, sdk, brand, release, nt, tcn.
		strParmeter = String.format("%s%s%s%s%s%s%s%s%s%s%s", appType, P,
				adid, lat, os, appID, cfsdk, brand, release, nt, tcn);

		if (type == 1) {
			String imp = "https://cft.adnetwork.example/dmp/sdk?track_type=imp"
					+ strParmeter;
			onTrackurl(imp);
		} else {
			String click = "https://cft.adnetwork.example/dmp/sdk?track_type=click"
					+ strParmeter;
			onTrackurl(click);
		}

	}

	/**
	 * Builds the query suffix appended to matching third-party impression URLs. It holds the OS
	 * group, a phone or tablet group, the device id, platform, app version, OS version, an uoo
	 * flag and the current time in whole seconds as r.
	 */
	private String nielsenParameter() {
		String result = "";
		String ct = "";
		String dev = "";
		String apv = "";
		String osver = "";
		String plt = "";
		String uoo = "";
		String r = "";
		if (AdManage.isTabletDevice(getContext())) {
			dev = "&c8=devgrp,TAB";
		} else {
			dev = "&c8=devgrp,PHN";
		}

		String androidId = Settings.Secure.getString(
				getContext().getContentResolver(),
				Settings.Secure.ANDROID_ID);
		String devID;
		// Andid starts as "0" and is replaced only from the request callback. The system
		// ANDROID_ID with uoo=1 is therefore used only if that callback passed null.
		if (Andid == null) {
			devID = "&c9=devid," + androidId;
			uoo = "&uoo=" + "1";
		} else {
			devID = "&c9=devid," + Andid;
			uoo = "&uoo=" + "0";
		}
		plt = "&c10=plt,MBL";

		apv = "&c12=apv,3.8.1";
		osver = "&c14=osver," + Build.VERSION.RELEASE;
		long rr = System.currentTimeMillis() / 1000;
		r = "&r=" + Long.valueOf(rr).toString();
		ct = "&c7=osgrp,ANDROID";

		result = String.format("%s%s%s%s%s%s%s%s", ct, dev, devID, plt, apv,
				osver, uoo, r);
		return result;

	}

	/**
	 * Clears the click list, then fetches the third-party item through a separate AdRequest, but
	 * only when thirdPartyTrack is "1" with a non-empty URL. The callback fires the impression
	 * URLs and refills the click list for onClickAd; otherwise the list stays empty.
	 */
	private void setThirdPartyTrackUrl() {
		clickTrackUrlArray.clear();
		AdManage.AdRequest task = new AdManage.AdRequest(getContext());
		task.setZoneId(String.valueOf(zoneId));
		task.setValue_p(rdo.item.p);
		task.setOnAdManageLoaded(new AdManageListener() {

			@Override
			public void getJsonObj(WebServiceDO.ResultDO rdo, String androidId) {

			}

			@Override
			public void getThirdPartyJsonObj(WebServiceDO.thirdPartyItem thirdPartyItem) {
				if (thirdPartyItem != null) {
					getThirdPartyImp(thirdPartyItem);
					getThirdPartyClick(thirdPartyItem);
				}
			}

			@Override
			public void getOnRequestErrorURL(String errorCode) {
			}
		});
		if (rdo.item.thirdPartyTrack.equals("1")) {
			String url = rdo.item.thirdPartyTrackUrl;
			if (url.length() == 0 || url.length() < 1) {
			} else {
				task.webserviceConnect(url, 2);
			}
		}
	}

	/**
	 * Fires each non-empty impression URL. A URL containing the marker host is kept only when the
	 * text before it is one of the two exact prefixes checked here, and then gets
	 * nielsenParameter() appended. Any other prefix empties the URL, so it is skipped. URLs
	 * without the marker are sent as given.
	 */
	private void getThirdPartyImp(WebServiceDO.thirdPartyItem thirdPartyItem) {
		if (thirdPartyItem != null) {
			for (int i = 0; i < thirdPartyItem.getImp().size(); i++) {
				if (thirdPartyItem.getImp().get(i).length() == 0
						|| thirdPartyItem.getImp().get(i).length() < 1) {
				} else {
					String url = thirdPartyItem.getImp().get(i);
					String nielsenURL = ".imrworldwide.com";
					int nielsenIdx = url.indexOf(nielsenURL);
					if (nielsenIdx != -1) {
						String tmpStr = url.substring(0, nielsenIdx);
						if (tmpStr
								.equals("https://secure-cert")) {
							url += nielsenParameter();
						} else if (tmpStr
								.equals("https://secure-gl")) {
							url += nielsenParameter();
						} else {
							url = "";
						}
					}
					if (url.length() == 0 || url.length() < 1) {
					} else {
						onTrackurl(url);
					}
				}
			}
		}
	}

	private void getThirdPartyClick(WebServiceDO.thirdPartyItem thirdPartyItem) {
		if (thirdPartyItem != null) {
			for (int i = 0; i < thirdPartyItem.getClick().size(); i++) {
				if (thirdPartyItem.getClick().get(i).length() == 0
						|| thirdPartyItem.getClick().get(i).length() < 1) {
				} else {
					String url = thirdPartyItem.getClick().get(i);
					// The list is cleared when an ad is shown, so a click sends this ad's URLs.
					clickTrackUrlArray.add(url);
				}
			}
		}
	}

	/**
	 * Fires every stored click URL. It is called only from onClickAd, after the target has opened.
	 */
	private void setThirdPatryClickTrackUrl() {
		if (clickTrackUrlArray != null) {
			for (int i = 0; i < clickTrackUrlArray.size(); i++) {
				if (clickTrackUrlArray.get(i).length() == 0
						|| clickTrackUrlArray.get(i).length() < 1) {
				} else {
					onTrackurl(clickTrackUrlArray.get(i));
				}
			}
		}
	}
	
	/**
	 * Opens url with ACTION_VIEW. FLAG_ACTIVITY_NEW_TASK allows starting it from a non-Activity
	 * context. Click tracking and onClickToFullAd follow only when startActivity returns. A
	 * failure, such as no app for the URL, is reported through sendException with device details,
	 * and no click is counted.
	 */
	private void onClickAd(String url) {
		try {
			Intent goMarket = new Intent(Intent.ACTION_VIEW,
					Uri.parse(url));
			goMarket.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			getContext().startActivity(goMarket);
			setFeebackTrack(3, "");
			velvozoDMP_URL(2);
			setThirdPatryClickTrackUrl();
			if (mAdInterstitialListener != null)
				mAdInterstitialListener.onClickToFullAd();
		} catch (ActivityNotFoundException e) {
			AdManage manageh = new AdManage();
			if (String.valueOf(zoneId).length() < 1) {
				zoneId = 0;
			}
			if (Andid.length() < 1) {
				Andid = "0";
			}
			String osName = DeviceInfo.getDeviceName();
			if (osName == null || osName.length() < 0) {
				osName = "No Data";
			}
			String osver = android.os.Build.VERSION.RELEASE;
			if (osver == null || osver.length() < 0) {
				osver = "No Data";
			}
			String errorMsg1 = String
					.format("ADID=%s\nP=%s\nSDK=%s\nDevice=%s\nOS=%s\n<-------------------->\n",
							Andid, rdo.item.p,
							"3.8.1", osName, osver);

			CharArrayWriter chars = new CharArrayWriter();
			PrintWriter exWriter = new PrintWriter(chars);
			e.printStackTrace(exWriter);
			exWriter.close();
			String error = String.format("%s",
					chars.toString());
			errorMsg1 = String.format("%s\n%s",
					errorMsg1, error);
			manageh.sendException(String.valueOf(zoneId), Andid, errorMsg1,
					"ActivityNotFoundException");
		} catch (Exception e) {
			AdManage manageh = new AdManage();
			if (String.valueOf(zoneId).length() < 1) {
				zoneId = 0;
			}
			if (Andid.length() < 1) {
				Andid = "0";
			}
			String osName = DeviceInfo.getDeviceName();
			if (osName == null || osName.length() < 0) {
				osName = "No Data";
			}
			String osver = android.os.Build.VERSION.RELEASE;
			if (osver == null || osver.length() < 0) {
				osver = "No Data";
			}
			String errorMsg1 = String
					.format("ADID=%s\nP=%s\nSDK=%s\nDevice=%s\nOS=%s\n<-------------------->\n",
							Andid, rdo.item.p,
							"3.8.1", osName, osver);

			CharArrayWriter chars = new CharArrayWriter();
			PrintWriter exWriter = new PrintWriter(chars);
			e.printStackTrace(exWriter);
			exWriter.close();
			String error = String.format("%s",
					chars.toString());
			errorMsg1 = String.format("%s\n%s",
					errorMsg1, error);
			manageh.sendException(String.valueOf(zoneId), Andid, errorMsg1,
					"Exception");
		}
	}

	/**
	 * Acts only while a dialog is showing. Any WebView is blanked, detached from its client,
	 * paused, stopped and destroyed before the dialog is dismissed. An inline ad is left
	 * untouched.
	 */
	public void pauseAd() {
		if (customDialog != null && customDialog.isShowing()) {
			if (wvDialog != null) {
				wvDialog.loadUrl("about:blank");
				wvDialog.setWebViewClient(null);
				wvDialog.onPause();
				wvDialog.stopLoading();
				wvDialog.destroy();
			}
			customDialog.dismiss();
		}
	}

	/**
	 * Keeps the first 35 characters of vastURL and appends the impression id, zone, duration and
	 * an empty track value. For example, impDt "abc", zone 12 and duration "15" add
	 * "id=abc-12&duration=15&track=". A vastURL shorter than 35 characters throws
	 * StringIndexOutOfBoundsException.
	 */
	private String getVideoFullAdVtrack(String vastURL, String impDt, String duration){
		String vertiUrl = vastURL.substring(0, 35)+"id="+impDt+"-"+zoneId
				+"&duration="+duration+"&track=";

		return vertiUrl;
	}

}
