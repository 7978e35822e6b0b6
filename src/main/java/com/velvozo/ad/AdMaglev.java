/*
 * A draggable floating ad: it requests an ad for a zone, downloads its banner in the background
 * and, once shown, puts the banner with a bobbing hand icon and a close button into a PopupWindow
 * pinned below the status bar. Calls must run in order: init(context) first, then
 * getAdMaglev(zone), then show() only after the listener's onSuccessToAdMaglev. The asynchronous
 * callbacks fill the shared fields rdo, Andid and imgBitmapList, and show() reads them. Showing
 * the ad, clicking it and failures each fire tracking URLs through setFeebackTrack and onTrackurl,
 * and failures that throw are also reported through AdManage.sendException.
 */
package com.velvozo.ad;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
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
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;

import com.velvozo.ad.AdManage.AdRequest;
import com.velvozo.ad.AdManage.feebackURL;
import com.velvozo.ad.GifView.GifDataDownloader;
import com.velvozo.ad.GifView.GifImageView;
import com.velvozo.ad.Listener.AdMaglevListener;
import com.velvozo.ad.Listener.AdManageListener;
import com.velvozo.ad.WebServiceDO.ResultDO;
import com.velvozo.ad.WebServiceDO.thirdPartyItem;

import java.io.CharArrayWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * The view serves as the content of its own PopupWindow, so its position on screen is the popup's
 * position and not a layout position inside a parent.
 */
public class AdMaglev extends RelativeLayout {
	private final static String TAG = "AdMaglev";
	private AdMaglevListener madMaglevListener;
	private ImageView imageP, imageH, ivCancel;
	private RelativeLayout rlContent, mainContentView;
	/**
	 * Filled only by a successful non-GIF download, and show() reads element 0 for the
	 * static-image path.
	 */
	private List<Bitmap> imgBitmapList;
	private DisplayMetrics dism;
	/**
	 * Screen size in pixels, captured once in init and used only to clamp dragging.
	 */
	private float windowH, windowW;
	private Context mContext;
	private Activity mActivity;
	private PopupWindow popupWindow;
	/**
	 * Current popup top-left in screen pixels, rewritten on each accepted drag move.
	 */
	private int popupWindowX;
	private int popupWindowY;
	/**
	 * Lowest Y a drag may reach, so the popup never covers the status bar, and the Y at which it
	 * is first shown.
	 */
	private int statusBarHeight;
	/**
	 * Touch position inside the view at ACTION_DOWN, subtracted from raw screen coordinates so the
	 * popup keeps the same grip point while dragged.
	 */
	private int dwnX, dwnY;
	private ResultDO rdo;
	/**
	 * Third-party click URLs gathered after the ad is shown and re-sent on every click.
	 */
	private ArrayList<String> clickTrackUrlArray = new ArrayList<String>();
	/**
	 * Reset to false by init, so a caller must set it after init for debug logging to take effect.
	 */
	public boolean outputDebugInfo;
	private String egModeDebugInfo;
	private int Zone;
	/**
	 * Starts as "0" and is replaced by the Adid delivered with the ad response, and it is sent
	 * with every tracker and error report.
	 */
	private String Andid = "0";

	public AdMaglev(Context context) {
		super(context);
	}

	public AdMaglev(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Must run before show(), because dism is first set here and the popup layout multiplies by
	 * dism.density. The cast to Activity throws ClassCastException if the context is not an
	 * Activity.
	 */
	public void init(Context context) {
		mContext = context;
		mActivity = (Activity) context;
		dism = new DisplayMetrics();
		WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
		wm.getDefaultDisplay().getMetrics(dism);
		windowH = dism.heightPixels;
		windowW = dism.widthPixels;
		outputDebugInfo = false;

	}

	/**
	 * Returns at once, and the outcome arrives later through the AdMaglevListener callbacks.
	 */
	public void getAdMaglev(int Zone) {
		this.Zone = Zone;
		requestAd();
	}

	public void setOnAdMaglevListener(AdMaglevListener listener) {
		madMaglevListener = listener;
	}

	/**
	 * getJsonObj stores the Adid before setAd so that every tracker fired from then on carries it,
	 * and third-party data is ignored on this request.
	 */
	private void requestAd() {
		AdRequest str = new AdRequest(getContext());
		str.setZoneId(String.valueOf(Zone));
		str.setOnAdManageLoaded(new AdManageListener() {

			public void getJsonObj(ResultDO rdo, String Adid) {
				Andid = Adid;
				setAd(rdo);

			}

			public void getThirdPartyJsonObj(thirdPartyItem itm) {

			}

			public void getOnRequestErrorURL(String Url) {
				// An empty error URL skips the error tracker, but the listener still hears of the
				// failure.
				if (!"".equals(Url)) {
					setFeebackTrack(7, Url);
				}
				if (madMaglevListener != null) {
					madMaglevListener.onFailToAdMaglev();
				}
			}

		});
		str.execute();
	}

	/**
	 * Three outcomes: a null response sends the error tracker with errorType 1 and fails, result
	 * "0" fails with no tracker, and any other result goes on by banner type.
	 */
	private void setAd(ResultDO rdo) {
		if (rdo != null) {
			this.rdo = rdo;
			if (outputDebugInfo) {
				Log.d(TAG, AdRequest.jsonValue);
			}
			if (this.rdo.result.equals("0")) {
				if (madMaglevListener != null) {
					madMaglevListener.onFailToAdMaglev();
				}
			} else {

				// Only banner type 18 is supported, and every other type reports failure.
				switch (this.rdo.item.bannerType) {
				case 18: {
					// GIF banners are downloaded here too, and for them only the HTTP status of
					// this download decides success, because buildTypeGifView fetches the bytes
					// again when show() runs.
					new imgDownloadTask().execute(new String[] {this.rdo.item.bannerImage});
				}
					break;
				default:
					// With debug off this still logs, but with an empty message.
					Log.d("Velvozo-debug", outputDebugInfo ? "Can't find effective bannertype" : "");
					if (madMaglevListener != null) {
						madMaglevListener.onFailToAdMaglev();
					}
					break;
				}

			}
		} else {
			setFeebackTrack(7, MessageFormat.format("https://t.adtracker.example/e?p={0}&errorType={1}", "0", "1"));
			if (madMaglevListener != null) {
				madMaglevListener.onFailToAdMaglev();
			}
		}

	}

	/**
	 * Uses the same case-insensitive ".gif" substring test as imgDownloadTask.onPostExecute, so
	 * both pick the same path. For a static image, imgBitmapList exists only after
	 * onSuccessToAdMaglev, so calling this earlier fails.
	 */
	public void show() {
		switch (rdo.item.bannerType) {
		case 18: {
			if (rdo.item.bannerImage.toLowerCase().contains(".gif")) {
				setAdMaglev(buildTypeGifView(rdo.item.bannerImage));
			} else {
				setAdMaglev(buildTypeImageView(imgBitmapList.get(0)));

			}
		}
			break;
		default:
			Log.e("Velvozo-debug", "BannerType is fail NB!");
			break;
		}
	}

	/**
	 * Id 2 is the anchor that setClose aligns the close button to, and the hand image uses id 1.
	 */
	private View buildTypeImageView(Bitmap _Bitmap) {
		ImageView imageView = new ImageView(getContext());
		imageView.setImageBitmap(_Bitmap);
		imageView.setId(2);
		return imageView;
	}

	/**
	 * Returns before any GIF data exists, and the bytes are set and the animation started later in
	 * onPostExecute on the UI thread. FIT_XY stretches the frames to the 100x100 dp slot.
	 */
	private View buildTypeGifView(String url) {
		GifImageView imageView = new GifImageView(getContext());
		imageView.swtow = true;
		GifDataDownloader myGifDataDownloader = new GifDataDownloader() {
			protected void onPostExecute(byte[] result) {
				imageView.setBytes(result);
				imageView.startAnimation();
			}
		};
		myGifDataDownloader.execute(url);
		imageView.setId(2);
		imageView.setScaleType(ScaleType.FIT_XY);
		return imageView;
	}

	/**
	 * The trackers of types 4 and 5, the third-party click URLs and the listener all fire only
	 * after startActivity succeeds, so a failed launch counts no click and sends an exception
	 * report instead.
	 */
	private void onClickAd(String url) {
		try {
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			// Needed for startActivity to work from a context that is not an Activity.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			getContext().startActivity(intent);
			setFeebackTrack(4, "");
			setFeebackTrack(5, "");
			setThirdPatryClickTrackUrl();
			if (madMaglevListener != null) {
				madMaglevListener.onClickToAdMaglev();
				
			}

		} catch (ActivityNotFoundException exception) {
			final String errorName = "ActivityNotFoundException";
			AdManage sim = new AdManage();
			String tmpZone = String.valueOf(Zone);
			if (tmpZone.length() < 1) {
				tmpZone = String.valueOf(0);
			}
			// Replaces an empty Andid with "0" for the report, and the field keeps the new value
			// afterwards.
			if (Andid.length() < 1) {
				Andid = String.valueOf(0);
			}
			String Phone = DeviceInfo.getDeviceName();
			if (Phone == null || Phone.length() < 0) {
				Phone = "No Data";
			}
			String OS = Build.VERSION.RELEASE;
			if (OS == null || OS.length() < 0) {
				OS = "No Data";
			}
			String errorMag;
			String sdkVersion = "3.8.1";
			// The report header holds ADID, P, SDK, device and OS, followed by a separator line
			// and then the stack trace.
			String sendMag = String.format("ADID=%s\nP=%s\nSDK=%s\nDevice=%s\nOS=%s\n<-------------------->\n", Andid, rdo.item.p,
					sdkVersion, Phone, OS);
			// Captures the stack trace as text, and close() flushes the PrintWriter into the
			// CharArrayWriter before toString reads it.
			CharArrayWriter osArrayWriter = new CharArrayWriter();
			PrintWriter psWriter = new PrintWriter(osArrayWriter);
			exception.printStackTrace(psWriter);
			psWriter.close();
			errorMag = String.format("%s\n%s", sendMag, osArrayWriter.toString());
			sim.sendException(tmpZone, Andid, errorMag, errorName);
		} catch (Exception exception) {
			final String errorName = "Exception";
			AdManage sim = new AdManage();
			String tmpZone = String.valueOf(Zone);
			if (tmpZone.length() < 1) {
				tmpZone = String.valueOf(0);
			}
			if (Andid.length() < 1) {
				Andid = String.valueOf(0);
			}
			String Phone = DeviceInfo.getDeviceName();
			if (Phone == null || Phone.length() < 0) {
				Phone = "No Data";
			}
			String OS = Build.VERSION.RELEASE;
			if (OS == null || OS.length() < 0) {
				OS = "No Data";
			}
			String errorMag;
			String sdkVersion = "3.8.1";
			String sendMag = String.format("ADID=%s\nP=%s\nSDK=%s\nDevice=%s\nOS=%s\n<-------------------->\n", Andid, rdo.item.p,
					sdkVersion, Phone, OS);
			CharArrayWriter osArrayWriter = new CharArrayWriter();
			PrintWriter psWriter = new PrintWriter(osArrayWriter);
			exception.printStackTrace(psWriter);
			psWriter.close();
			errorMag = String.format("%s\n%s", sendMag, osArrayWriter.toString());
			sim.sendException(tmpZone, Andid, errorMag, errorName);
		}
	}

	/**
	 * The hand image is built here and handed on, and the ad view built by the caller goes above
	 * it.
	 */
	private void setAdMaglev(View viewType) {
		imageH = new ImageView(getContext());
		imageH.setId(1);
		imageH.setScaleType(ScaleType.FIT_XY);
		imageH.setImageBitmap(AdImage.up());
		combinationAdViewtoPopContent(viewType, imageH);
	}

	/**
	 * Layout is a 100x150 dp container with the ad in the top 100x100 dp and a 50x50 dp hand below
	 * it. Tracking runs only after showAtLocation, because setActiveViewLog does nothing unless
	 * the popup is showing.
	 */
	private void combinationAdViewtoPopContent(View viewType, ImageView _imgHand) {
		// Init AdView
		rlContent = new RelativeLayout(getContext());
		// Sizes are dp times density, so at density 3 the container is 300x450 px.
		LayoutParams relat = new LayoutParams((int) (100 * dism.density), (int) (150 * dism.density));
		rlContent.setLayoutParams(relat);
		LayoutParams relCont = new LayoutParams((int) (100 * dism.density), (int) (100 * dism.density));
		rlContent.addView(viewType, relCont);
		LayoutParams relHand = new LayoutParams((int) (50 * dism.density), (int) (50 * dism.density));
		rlContent.addView(_imgHand, relHand);
		// Centres the hand under the ad: at density 2 this gives 200/2 - 100/2 = 50 px, and the
		// hand's Y of 200 px sits right under the 200 px ad.
		float bottom_code = (100 * dism.density) / 2 - (50 * dism.density) / 2;
		_imgHand.setX(bottom_code);
		_imgHand.setY(100 * dism.density);
		setHandUpDown(_imgHand);
		setClose(rlContent, viewType);
		rlContent.bringToFront();
		this.addView(rlContent);
		this.bringToFront();
		popupWindowX = 0;
		popupWindowY = 0;
		popupWindow = new PopupWindow(this, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		statusBarHeight = 0;
		// Looks up the platform's status bar height, and if the resource is missing the height
		// stays 0 and the popup sits flush with the top.
		int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
		if (resourceId > 0) {
			statusBarHeight = getResources().getDimensionPixelSize(resourceId);
		}

		// The first position uses statusBarHeight and not popupWindowY, which stays 0 until the
		// first drag.
		popupWindow.showAtLocation(this, Gravity.LEFT | Gravity.TOP, popupWindowX, statusBarHeight);
		setAdViewTouch(this, true, viewType);
		// Impression trackers: type 1 extends the impression URL from the response, types 2 and 3
		// go to the DMP and type 8 builds its own pixel URL.
		setFeebackTrack((byte) 1, rdo.item.impTarck);
		setFeebackTrack((byte) 2, "");
		setFeebackTrack((byte) 3, "");
		setFeebackTrack((byte) 8, "");
		setThirdPartyTrackUrl();
		setActiveViewLog();
	}

	private void setHandUpDown(ImageView moveImage) {
		// Each leg lasts 1000 ms, and the offset is not multiplied by dism.density, unlike the
		// layout sizes.
		TranslateAnimation animation = new TranslateAnimation(0.0f, 0.0f, 0.0f, -50.0f);
		animation.setDuration(1000);
		// Repeats forever and reverses each pass, so the hand moves 50px up and back again in a
		// loop.
		animation.setRepeatCount(Animation.INFINITE);
		animation.setRepeatMode(Animation.REVERSE);
		moveImage.setAnimation(animation);
		animation.start();

	}

	/**
	 * Together these tell a tap from a drag: the count holds the ACTION_MOVE events since the last
	 * release, and the flag records whether the last move shifted the popup.
	 */
	private boolean ckisClick = true;
	private int ckisClickCount;

	/**
	 * Returning false lets the view's own touch handling see the gesture, so ACTION_DOWN and short
	 * gestures can still become a click. When swOpen is false every event is passed through.
	 */
	private void setAdViewTouch(ViewGroup view, final boolean swOpen, final View viewType) {
		dwnX = 0;
		dwnY = 0;
		view.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View view, MotionEvent event) {
				if (swOpen) {
					switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:
						dwnX = (int) event.getX();
						dwnY = (int) event.getY();

						break;
					case MotionEvent.ACTION_MOVE:
						ckisClickCount++;
						// Raw position minus the grip offset gives the new top-left: a grip at
						// (20,30) with the finger at raw (220,430) places the popup at (200,400).
						int x = (int) (event.getRawX() - dwnX);
						int y = (int) (event.getRawY() - dwnY);
						// A move with either delta exactly 0 is skipped and clears ckisClick.
						if (x != 0 && y != 0) {
							popupWindowX = x;
							popupWindowY = y;

							// Clamps to the left edge and the status bar. Past the right or bottom
							// screen edge the popup is pulled back so its far edge meets the
							// screen edge, e.g. windowW 1080, width 300 and x 1100 give 780.
							if (popupWindowX <= 0) {
								popupWindowX = 0;
							} else if (popupWindowX >= windowW) {
								popupWindowX = (int) (windowW - AdMaglev.this.getWidth());
							}

							if (popupWindowY <= statusBarHeight) {
								popupWindowY = statusBarHeight;
							} else if (popupWindowY >= windowH) {
								popupWindowY = (int) (windowH - AdMaglev.this.getHeight());
							}

							// A width and height of -1 keep the popup's current size.
							popupWindow.update(popupWindowX, popupWindowY, -1, -1);
							ckisClick = true;
						} else {
							ckisClick = false;
						}
						break;
					case MotionEvent.ACTION_UP:

						// Five or fewer move events count as a tap, and returning false lets the
						// click listener run. Longer gestures consume the release when the last
						// move actually dragged.
						if (ckisClickCount <= 5) {
							ckisClickCount = 0;
							return false;
						}
						ckisClickCount = 0;
						return ckisClick;

					default:
						return true;
					}
				}
				return false;
			}
		});

		// Opens only when bannerUrlType is "2" and bannerUrl is not the literal string "null", and
		// any other click does nothing.
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (rdo.item.bannerUrlType != null && rdo.item.bannerUrlType.equals("2") && !rdo.item.bannerUrl.equals("null")) {
					onClickAd(rdo.item.bannerUrl);

				}

			}
		});

	}

	/**
	 * isShowing is checked only when posting, so the type 6 tracker still fires if the popup
	 * closes within the second. The Handler binds to the calling thread's Looper, which here is
	 * the UI thread.
	 */
	private void setActiveViewLog() {
		if (popupWindow != null) {
			if (popupWindow.isShowing()) {
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						setFeebackTrack(6, "");
					}
				}, 1000);
			}

		}
	}

	private void setClose(RelativeLayout relCont, View bg) {
		// The button is 12% of the container in each direction, e.g. 24x36 px at density 2, and it
		// is pinned to the ad view's top-right corner through id 2.
		LayoutParams del = new LayoutParams((int) ((100 * dism.density) * 0.12), (int) ((150 * dism.density) * 0.12));
		del.addRule(RelativeLayout.ALIGN_RIGHT, bg.getId());
		del.addRule(RelativeLayout.ALIGN_TOP, bg.getId());
		ivCancel = new ImageView(getContext());
		ivCancel.setImageBitmap(AdImage.dialogClose());
		relCont.addView(ivCancel, del);
		ivCancel.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				// Clears this view's children before dismissing, so reusing the view requires a
				// new show().
				removeAllViews();
				popupWindow.dismiss();
				if (madMaglevListener != null) {
					madMaglevListener.onCloseToAdMaglev();
				}
			}
		});
	}

	/**
	 * swType picks the tracker. 2 and 4 send their own URLs through velvozoDMP_URL; the others
	 * build or extend trackURL here.
	 */
	private void setFeebackTrack(int swType, String trackURL) {
		// A new DeviceInfo is made on each call, and the connection parameters are read from it
		// per field.
		DeviceInfo deviceInfo = new DeviceInfo();
		String OS = Build.VERSION.RELEASE,
				brandName = Build.BRAND;
		switch (swType) {
		case 1: // imp
			// Extends the impression URL given by the ad response.
			trackURL = trackURL + "&d=2";
			break;
		case 2: // imp(dmp)
			// null url
			velvozoDMP_URL(1);
			break;
		case 3: // imp (dmp view receiver)
			// Types 3 and 5 build the same query and differ only in the receiver path. Colons in
			// rdo.item.p become commas, and gl is always "0,0".
			trackURL = MessageFormat.format("https://dmp.datapartner.example/dmpreceiver/viewreceiver?" + "DMP_SR=velvozo&DMP_TYPE=APP&"
					+ "info={0}&appid={1}&gl={2}&os=Android&brand={3}&release={4}&nt={5}&"
					+ "tcn={6}",
					rdo.item.p.replace(":", ","),
					Andid,
					"0,0",
					brandName,
					OS,
					deviceInfo.getNetWork(getContext()),
					deviceInfo.getConnectionPara(getContext()).strTcn);
			break;
		case 4: // click and load click trackurl (dmp)
			// null url
			velvozoDMP_URL(2);
			break;
		case 5: // click (dmp click receiver)
			trackURL = MessageFormat.format("https://dmp.datapartner.example/dmpreceiver/clickreceiver?" + "DMP_SR=velvozo&DMP_TYPE=APP&"
					+ "info={0}&appid={1}&gl={2}&os=Android&brand={3}&release={4}&nt={5}&"
					+ "tcn={6}",
					rdo.item.p.replace(":", ","),
					Andid,
					"0,0",
					brandName,
					OS,
					deviceInfo.getNetWork(getContext()),
					deviceInfo.getConnectionPara(getContext()).strTcn);
			break;
		case 6: // setActiveViewLog
			trackURL = MessageFormat.format("https://ad.adtracker.example/adserver/av?p={0}&type=1", rdo.item.p);
			break;
		case 7: // velvozo error track url
			// Adds zone and Andid, then the appID and osVer fragments from getConnectionPara,
			// joined with "&" as they are.
			trackURL = trackURL
					+ "&z=" + Zone + "&anid=" + Andid + "&"
					+ deviceInfo.getConnectionPara(getContext()).appID
					+ "&sdk=" + "3.8.1" + "&"
					+ deviceInfo.getConnectionPara(getContext()).osVer;
			break;
		case 8:
			// The host label comes from AdManage.setCHTHashid36(Andid), so the host changes with
			// the ad id.
			trackURL = MessageFormat.format("https://{0}.t.ssp.hinet.net/pixel?bd={1}&t={2}",
					AdManage.setCHTHashid36(Andid),
					Andid,
					"cfapp");
			break;
		}

		// Types 2 and 4 are always called with "", which onTrackurl ignores, so only their own
		// URLs built in velvozoDMP_URL are sent.
		if ((swType != 2) || (swType != 4)) {
			onTrackurl(trackURL);

		}
		// Debug mode logs only the type, while the fixed engineering-mode string logs the full URL
		// as well.
		if (outputDebugInfo) {
			Log.d(TAG, "FeebackTrack_Type(" + swType + ")");
		} else {
			if ("1688clickforce1688".equals(egModeDebugInfo)) {
				Log.w("Velvozo_ENGMode", "FeebackTrack_Type(" + swType + ")" + trackURL);

			}
		}
	}

	/**
	 * The query fields always come in the order DMP_TYPE, p, adid, gl, os, appID, sdk, brand,
	 * release, nt, tcn, and type 1 goes to the imp endpoint while any other value goes to the
	 * click endpoint.
	 */
	private void velvozoDMP_URL(int _type) {
		DeviceInfo deviceInfo = new DeviceInfo();
		String p = "&p=" + rdo.item.p.replace(":", ",");
		String adid = "&adid=" + Andid;
		String Lx = deviceInfo.getConnectionPara(getContext()).lat;
		String Ly = deviceInfo.getConnectionPara(getContext()).lng;
		String gl;
		String dmp_TYPE = "&DMP_TYPE=APP";
		String os = "&os=Android";
		String sdk = "&sdk=" + "3.8.1";
		String brand = "&brand=" + Build.BRAND;
		String release = "&release=" + Build.VERSION.RELEASE;
		String nt = "&nt=" + deviceInfo.getNetWork(getContext());
		String tcn = "&" + deviceInfo.getConnectionPara(getContext()).strTcn;

		// gl needs both coordinates to be non-null and at least 5 characters long, and then drops
		// their first four characters, so a 9-character value keeps its last 5. Otherwise gl is
		// "0,0".
		if (Lx == null || Ly == null || deviceInfo.getConnectionPara(getContext()).lat.length() < 5
				|| deviceInfo.getConnectionPara(getContext()).lng.length() < 5) {
			gl = "&gl=" + "0,0";
		} else {
			gl = "&gl=" + deviceInfo.getConnectionPara(getContext()).lat.substring(4) + "," + deviceInfo.getConnectionPara(getContext()).lng.substring(4);
		}
		String appID = "&" + deviceInfo.getConnectionPara(getContext()).appID;
		String obS = String.format("%s%s%s%s%s%s%s%s%s%s%s", dmp_TYPE, p, adid, gl, os, appID, sdk, brand, release, nt, tcn);
		String mainurl;
		if (_type == 1) {
			mainurl = "https://cft.adtracker.example/dmp/sdk?track_type=imp" + obS;
			onTrackurl(mainurl);
		} else {

			mainurl = "https://cft.adtracker.example/dmp/sdk?track_type=click" + obS;
			onTrackurl(mainurl);
		}

	}

	/**
	 * Builds the c7, c8, c9, c10, c12 and c14 fields, then uoo and a Unix timestamp in seconds as
	 * r.
	 */
	private String nielsenParameter() {

		String os1 = "&c7=osgrp,ANDROID";

		String pl = "&c10=plt,MBL";

		String sdk = "&c12=apv," + "3.8.1";

		String lastestOSversion = "&c14=osver," + Build.VERSION.RELEASE;

		String nielsenId = Settings.Secure.getString(getContext().getContentResolver(), Settings.Secure.ANDROID_ID);
		String uoo_Type;
		String clogID;
		// Andid starts as "0", so the ANDROID_ID fallback with uoo=1 applies only if the response
		// supplied a null Adid.
		if (Andid == null) {
			clogID = "&c9=devid," + nielsenId;
			uoo_Type = "&uoo=1";
		} else {
			clogID = "&c9=devid," + Andid;
			uoo_Type = "&uoo=0";
		}

		Boolean isTablet = AdManage.isTabletDevice(getContext());
		String dg;
		if (isTablet) {
			dg = "&c8=devgrp,TAB";
		} else {
			dg = "&c8=devgrp,PHN";
		}

		String tStampInSeconds = "&r=" + Long.valueOf(System.currentTimeMillis() / 1000).toString();

		String mod = String.format("%s%s%s%s%s%s%s%s", os1, dg, clogID, pl, sdk, lastestOSversion, uoo_Type, tStampInSeconds);

		return mod;

	}

	/**
	 * Each URL gets a new feebackURL task tagged with Andid and zone, and empty strings are
	 * dropped.
	 */
	private void onTrackurl(String url) {
		feebackURL fdr = new feebackURL();
		fdr.setAdid(Andid);
		fdr.setZoneId(String.valueOf(Zone));
		if (url.length() != 0 && url.length() >= 1) {
			fdr.execute(url);
		}
	}

	/**
	 * The list is cleared first so clicks on this ad do not resend URLs from an earlier one. The
	 * fetch runs only when thirdPartyTrack is "1", and until its reply arrives a click sends no
	 * third-party URLs.
	 */
	private void setThirdPartyTrackUrl() {
		clickTrackUrlArray.clear();
		AdRequest str = new AdRequest(getContext());
		str.setZoneId(String.valueOf(Zone));
		str.setValue_p(rdo.item.p);
		str.setOnAdManageLoaded(new AdManageListener() {

			public void getJsonObj(ResultDO rdo, String Adid) {

			}

			public void getThirdPartyJsonObj(thirdPartyItem itm) {
				if (itm != null) {
					// Impression URLs fire as soon as they arrive, while click URLs are only
					// stored.
					getThirdPartyImp(itm);
					getThirdPartyClick(itm);

				}
			}

			public void getOnRequestErrorURL(String Url) {

			}
		});
		String urlTrack;
		if (rdo.item.thirdPartyTrack.equals("1")) {
			urlTrack = rdo.item.thirdPartyTrackUrl;
			if (urlTrack.length() != 0 && urlTrack.length() >= 1) {
				str.webserviceConnect(urlTrack, 2);
			}
		}
	}

	private void getThirdPartyImp(thirdPartyItem itm) {
		String imp;
		if (itm != null) {

			for (int i = 0; i < itm.getImp().size(); i++) {
				if (itm.getImp().get(i).length() != 0 && itm.getImp().get(i).length() >= 1) {
					imp = itm.getImp().get(i);
					// URLs containing this domain get the nielsenParameter query appended only
					// under the two accepted prefixes, and any other prefix blanks the URL so it
					// is skipped. URLs without the domain are sent unchanged.
					int nielsenIndex = imp.indexOf(".imrworldwide.com");
					if (nielsenIndex != -1) {
						if (imp.substring(0, nielsenIndex).equals("https://secure-cert")) {
							imp = imp + nielsenParameter();
						} else if (imp.substring(0, nielsenIndex).equals("https://secure-gl")) {
							imp = imp + nielsenParameter();
						} else {
							imp = "";
						}
					}

					if (imp.length() != 0 && imp.length() >= 1) {
						onTrackurl(imp);
					}

				}
			}
		}
	}

	private void getThirdPartyClick(thirdPartyItem itm) {
		String click;
		if (itm != null) {
			// Keeps every non-empty click URL in reply order, duplicates included.
			for (int i = 0; i < itm.getClick().size(); i++) {
				if (itm.getClick().get(i).length() != 0 && itm.getClick().get(i).length() >= 1) {
					click = itm.getClick().get(i);

					clickTrackUrlArray.add(click);
				}
			}
		}
	}

	/**
	 * The list is not cleared after sending, so every click on the same ad sends all the URLs
	 * again.
	 */
	private void setThirdPatryClickTrackUrl() {
		if (clickTrackUrlArray != null) {
			for (int i = 0; i < clickTrackUrlArray.size(); i++) {
				if (clickTrackUrlArray.get(i).length() != 0 && clickTrackUrlArray.get(i).length() >= 1) {
					onTrackurl(clickTrackUrlArray.get(i));
				}
			}
		}
	}

	public void releaseAd() {
		removeAllViews();
		// popupWindow exists only after show(); before that there is nothing to dismiss.
		if (popupWindow != null) {
			popupWindow.dismiss();
		}
		// With debug off this logs an empty message.
		Log.d(TAG, outputDebugInfo ? "AdMagle_RELEASEAD" : "");
	}

	public void setEgModeDebugInfo(String egModeDebugInfo) {
		this.egModeDebugInfo = egModeDebugInfo;
	}

	/**
	 * Downloads each URL in turn into the bitmap list. The first empty URL or exception sets
	 * errorURL with errorType 2 and returns the bitmaps gathered so far. statusCode holds the
	 * status of the last completed request.
	 */
	private class imgDownloadTask extends AsyncTask<String, Integer, List<Bitmap>> {
		String errorURL;
		int statusCode = -1;
		HttpURLConnection connection = null;

		protected void onPreExecute() {

		}

		protected List<Bitmap> doInBackground(String... url) {
			int count = url.length;
			List<Bitmap> bt = new ArrayList<Bitmap>();
			for (int i = 0; i < count; i++) {
				try {
					// An empty URL returns without an exception report, and only the error tracker
					// is sent later in onPostExecute.
					if (url[i] == null || url[i].length() < 1) {
						errorURL = MessageFormat.format("https://t.adtracker.example/e?p={0}&errorType={1}", rdo.item.p.replace(":", ","), "2");
						return bt;
					}
					connection = (HttpURLConnection) new URL(url[i]).openConnection();
					connection.setDoInput(true);
					connection.connect();
					// A stream that does not decode adds null, which onPostExecute rejects for
					// static images. The status is read after the body has been consumed.
					bt.add(BitmapFactory.decodeStream(connection.getInputStream()));
					statusCode = connection.getResponseCode();

				} catch (IOException e) {
					final String errorName = "IOException";
					// The catch blocks send the same report as onClickAd, but tagged "IOException"
					// or "Exception".
					errorURL = MessageFormat.format("https://t.adtracker.example/e?p={0}&errorType={1}", rdo.item.p.replace(":", ","), "2");
					AdManage sim = new AdManage();
					String tmpZone = String.valueOf(Zone);
					if (tmpZone.length() < 1) {
						tmpZone = String.valueOf(0);
					}
					if (Andid.length() < 1) {
						Andid = String.valueOf(0);
					}
					String Phone = DeviceInfo.getDeviceName();
					if (Phone == null || Phone.length() < 0) {
						Phone = "No Data";
					}
					String OS = Build.VERSION.RELEASE;
					if (OS == null || OS.length() < 0) {
						OS = "No Data";
					}
					String errorMag;
					String sdkVersion = "3.8.1";
					String sendMag = String.format("ADID=%s\nP=%s\nSDK=%s\nDevice=%s\nOS=%s\n<-------------------->\n", Andid, rdo.item.p, sdkVersion,
							Phone, OS);
					CharArrayWriter osArrayWriter = new CharArrayWriter();
					PrintWriter psWriter = new PrintWriter(osArrayWriter);
					e.printStackTrace(psWriter);
					psWriter.close();
					errorMag = String.format("%s\n%s", sendMag, osArrayWriter.toString());
					sim.sendException(tmpZone, Andid, errorMag, errorName);
					return bt;
				} catch (Exception e) {
					final String errorName = "Exception";
					errorURL = MessageFormat.format("https://t.adtracker.example/e?p={0}&errorType={1}", rdo.item.p.replace(":", ","), "2");
					AdManage sim = new AdManage();
					String tmpZone = String.valueOf(Zone);
					if (tmpZone.length() < 1) {
						tmpZone = String.valueOf(0);
					}
					if (Andid.length() < 1) {
						Andid = String.valueOf(0);
					}
					String Phone = DeviceInfo.getDeviceName();
					if (Phone == null || Phone.length() < 0) {
						Phone = "No Data";
					}
					String OS = Build.VERSION.RELEASE;
					if (OS == null || OS.length() < 0) {
						OS = "No Data";
					}
					String errorMag;
					String sdkVersion = "3.8.1";
					String sendMag = String.format("ADID=%s\nP=%s\nSDK=%s\nDevice=%s\nOS=%s\n<-------------------->\n", Andid, rdo.item.p, sdkVersion,
							Phone, OS);
					CharArrayWriter osArrayWriter = new CharArrayWriter();
					PrintWriter psWriter = new PrintWriter(osArrayWriter);
					e.printStackTrace(psWriter);
					psWriter.close();
					errorMag = String.format("%s\n%s", sendMag, osArrayWriter.toString());
					sim.sendException(tmpZone, Andid, errorMag, errorName);
					return bt;
				} finally {
					// Runs on every pass, including the early returns, so each connection is
					// released.
					if (connection != null) {
						connection.disconnect();
					}
				}

			}
			return bt;

		}

		protected void onPostExecute(List<Bitmap> result) {
			String imgType = rdo.item.bannerImage;
			// Static images succeed only when the first bitmap decoded, and GIFs succeed only on
			// HTTP 200, whatever was decoded.
			if (!imgType.toLowerCase().contains(".gif")) {
				if (result != null && result.size() >= 1 && result.get(0) != null) {
					// This assignment is what makes the static-image path of show() usable.
					imgBitmapList = result;
					if (madMaglevListener != null) {
						madMaglevListener.onSuccessToAdMaglev();
					}
				} else {
					Log.e(TAG, "result = " + result + "\n" + "result.size = " + result.size() + "\n");
					setFeebackTrack(7, errorURL);
					if (madMaglevListener != null) {
						madMaglevListener.onFailToAdMaglev();
					}
				}
			} else {
				if (statusCode == 200) {
					if (madMaglevListener != null) {
						madMaglevListener.onSuccessToAdMaglev();
					}
				} else {
					setFeebackTrack(7, errorURL);
					if (madMaglevListener != null) {
						madMaglevListener.onFailToAdMaglev();
					}

				}

			}
		}

	}

}
