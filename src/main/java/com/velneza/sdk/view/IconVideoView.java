/*
 * Shows a video icon ad in a web view and keeps it refreshed on a timer. refreshTask runs on the
 * handler and steps through two flags: it first requests a new video ad load, then after a short
 * wait tries show(). show() either loads the cached HTML or schedules another retry. Attaching the
 * view restarts this timer, and detaching it or calling destroy stops it. The view listens to its
 * own ad events, shows again after a click or close, and forwards those events to listeners added
 * through addListener; maximizeIconVideo opens the cached video full screen and starts loading the
 * next ad.
 */
package com.velneza.sdk.view;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;

import com.velneza.sdk.R;
import com.velneza.sdk.common.AdType;
import com.velneza.sdk.common.AgLog;
import com.velneza.sdk.common.DeviceInfo;
import com.velneza.sdk.common.DeviceOrientation;
import com.velneza.sdk.common.ErrorCode;

import java.util.ArrayList;
import java.util.List;

public class IconVideoView extends VelneZaWebView implements VelneZaVideoWebView.VideoListener, View.OnAttachStateChangeListener {

	private VideoAd videoAd;
	private DeviceInfo deviceInfo = null;
	private String adUnitId = null;
	private Boolean enableDebug = null;
	/**
	 * Holds only listeners added through addListener, which are the ones the click and close
	 * callbacks forward to.
	 */
	private List<VelneZaAdViewListener> listeners = new ArrayList<VelneZaAdViewListener>();
	/**
	 * cycleStarted and pendingShow together choose refreshTask's step: with cycleStarted false a
	 * new ad is loaded, true/true retries show(), and true/false waits 30 minutes and starts over.
	 */
	private Boolean cycleStarted = false;
	private Boolean pendingShow = false;
	Handler handler = new Handler();
	private Runnable refreshTask = new Runnable() {
		@Override
		public void run() {
			// Trace from startup: after 1800000 ms (30 min), with videoAd set, a load starts and
			// the task reposts itself 15000 ms later with both flags true, and that next run calls
			// show(). If videoAd is still null, the task does nothing and does not reschedule
			// itself.
			if (!cycleStarted) {
					if (videoAd != null) {
						// Marks the ad as running under its lock before the load request, as
						// maximizeIconVideo also does.
						synchronized (videoAd) {
							videoAd.mState = VideoAd.AdState.RUNNING;
						}
						VideoAd.loadAd(AdType.VIDEO_ICON, getIsRewarded(), getPlacementName());
						handler.postDelayed(this, 15000);
						pendingShow = true;
						cycleStarted = true;
					}
			} else {
				// show() handles its own follow-up: on failure it posts a 3 s retry, and on
				// success it clears both flags and posts nothing.
				if (pendingShow) {
					show();
				} else {
					handler.postDelayed(this, 1800000);
					pendingShow = false;
					cycleStarted = false;
				}
			}
		}
	};
	private Boolean isMaximized = false;

	private IconVideoView(Context context, AttributeSet attrs, AdType adType, String placementName) {
		super(context, attrs, adType, placementName, false);
		initialize();
	}
	
	public IconVideoView(Context context) {
		this(context, null, AdType.VIDEO_ICON, null);
	}
	
	public IconVideoView(Context context, AttributeSet attrs) {
		this(context, attrs, AdType.VIDEO_ICON, placementNameFromAttributes(context, attrs));
	}
	
	public IconVideoView(Context context, String placementName) {
		this(context, null, AdType.VIDEO_ICON, placementName);
	}

	private void initialize() {
		registerSelfListener();
		addOnAttachStateChangeListener(this);
		this.setBackgroundColor(Color.TRANSPARENT);
		// The first refresh comes after 1800000 ms, that is 30 minutes.
		handler.postDelayed(refreshTask, 1800000);
	}

	private void registerSelfListener() {
		this.addAdViewListener(this);
	}

	@Override
	protected void setupWebView(Context context, AttributeSet attrs) {
		super.setupWebView(context, attrs);
		this.getWebView().setVerticalScrollBarEnabled(false);
		this.getWebView().setHorizontalScrollBarEnabled(false);
		this.getWebView().setScrollContainer(false);
		this.getWebView().setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
	            return (event.getAction() == MotionEvent.ACTION_MOVE);
	        }
	    });
	}

	public void addListener(VelneZaAdViewListener listener) {
		super.addAdViewListener(listener);
		// Also kept locally so the click and close callbacks below can forward to it.
		listeners.add(listener);
	}

	public void removeListener(VelneZaAdViewListener listener) {
		super.removeAdViewListener(listener);
		listeners.remove(listener);
	}

	public Boolean show() {
		return show(null, null, false);
	}

	protected Boolean show(DeviceInfo deviceInfo, String adUnitId,  Boolean enableDebug) {
		// These values are kept for maximizeIconVideo; the no-argument show() overwrites them
		// with null, null and false.
		this.deviceInfo = deviceInfo;
		this.adUnitId = adUnitId;
		this.enableDebug = enableDebug;
		// When no ad is ready, a retry of this same step is posted for 3000 ms later, the flags
		// keep refreshTask in its show step, and false is returned.
		if (!isVideoReady(deviceInfo, adUnitId)) {
			AgLog.w(getAdType().name() + " triggered before being ready");
			handler.postDelayed(refreshTask, 3000);
			pendingShow = true;
			cycleStarted = true;
			return false;
		} else {
			pendingShow = false;
			cycleStarted = false;
		}

		AgLog.i("Triggering " + getAdType().name() + " presentation");
		// The ad instance is replaced on each successful show, so maximizeIconVideo and destroy
		// act on the latest one.
		videoAd = VideoAd.getVideoAdInstance(null, null, getAdType(), getPlacementName(), false);
		mDeviceOrientation = DeviceOrientation.getScreenOrientation(mContext);
		loadAdHtml();
		return true;
	}

	private void loadAdHtml() {
		// Posting to the web view runs the load on its thread; a null or empty cached HTML leaves
		// the page unchanged.
		this.getWebView().post(new Runnable() {
			@Override
			public void run() {
				if (getWebView() != null
						&& videoAd.mCachedHtml != null
						&& videoAd.mCachedHtml.length() > 0) {
					try {
						getWebView().loadDataWithBaseURL("file:///android_asset/", videoAd.mCachedHtml, "text/html", "UTF-8", null);
					} catch (Exception e) {
						AgLog.e(e.toString());
					}
				}
			}
		});

	}

	public Boolean isReady() {
		return isVideoReady(null, null);
	}

	private Boolean isVideoReady(DeviceInfo deviceInfo, String adUnitId) {
		// Readiness depends only on ad type, placement and rewarded flag; the device and unit
		// arguments are not used.
		return VideoAd.isReady(getAdType(), getPlacementName(), getIsRewarded());
	}

	@Override
	public void destroy() {
		super.destroy();
		// Stops the refresh timer so no pending task calls show() after destroy, then clears the
		// ad's listeners.
		handler.removeCallbacks(refreshTask);
		if (videoAd != null) {
			videoAd.mListeners.clear();
		}
	}


	@Override
	public void onAdLoaded(VelneZaWebView velneZaWebView)
	{
		mDeviceOrientation = DeviceOrientation.getScreenOrientation(mContext);
		// Tells the ad page it is ready as an icon, with the current orientation and rotation
		// side.
		mMraid.notifyPageReady("icon", mDeviceOrientation, DeviceOrientation.getScreenRotationSide(mContext), false);
		WebView webView = getWebView();
		if (webView != null && webView.getParent() != null) {
			webView.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.Transparent));
		}
	}

	@Override
	public void onAdFailed(VelneZaWebView velneZaWebView, ErrorCode errorCode) {
		WebView webView = getWebView();
		if (webView != null && webView.getParent() != null) {
			webView.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.Transparent));
		}
	}

	@Override
	public void onAdClicked(VelneZaWebView velneZaWebView) {
		// Showing again first means the icon is refreshed before outside listeners hear of the
		// click.
		resetAndShow();
		for(VelneZaAdViewListener listener : listeners) {
			listener.onAdClicked(this);
		}
	}

	@Override
	public void onAdClose(VelneZaWebView velneZaWebView) {
		resetAndShow();
		for(VelneZaAdViewListener listener : listeners) {
			listener.onAdClose(this);
		}
	}

	@Override
	public void onEndVideo(VelneZaVideoWebView videoWebView) {
	}

	@Override
	public void onReplayVideoPress(VelneZaVideoWebView videoWebView) {

	}

	private void resetAndShow() {
		// Forces the refresh state into the show step in case show() finds no ad ready, then
		// clears the maximized mark so a later maximize can open the video again.
		cycleStarted = true;
		show();
		isMaximized = false;
	}

	@Override
	protected void maximizeIconVideo() {
		synchronized (isMaximized) {
			// Allows one full-screen launch per maximize cycle; resetAndShow clears the mark after
			// the next click or close.
			if (!isMaximized) {
				if (videoAd != null) {
					// Registers this view with the activity under the ad's key before the launch.
					VideoAdActivity.setListener(videoAd.adKey, this);
					isMaximized = true;
					VideoAdActivity.launchVideoAd(mContext, videoAd.mCachedHtml, deviceInfo, adUnitId, videoAd.tilt, videoAd.forceOrientation, videoAd.adKey, false, enableDebug);
					if(mIconViewListener != null){
						mIconViewListener.onIconViewClick();
					}
					for (VelneZaAdViewListener listener : mAdListeners) {
						if (listener instanceof VelneZaIconListener) {
							((VelneZaIconListener)listener).onIconMaximized();
						}
					}
					synchronized (videoAd) {
						videoAd.mState = VideoAd.AdState.RUNNING;
					}
					// Starts loading the next video icon ad while the current one plays full
					// screen.
					VideoAd.loadAd(AdType.VIDEO_ICON, getIsRewarded(), getPlacementName());
				}
			}
		}
	}

	@Override
	public void onViewAttachedToWindow(View v) {
		// The refresh that detaching dropped starts again: a pending show retries soon, else a
		// new cycle comes in 30 minutes.
		handler.removeCallbacks(refreshTask);
		handler.postDelayed(refreshTask, pendingShow ? 3000 : 1800000);
	}

	@Override
	public void onViewDetachedFromWindow(View v) {
		// A detached view stops refreshing until onViewAttachedToWindow posts the task again.
		handler.removeCallbacks(refreshTask);
	}

	@Override
	protected void onConfigurationChanged(Configuration newConfig) {
		 super.onConfigurationChanged(newConfig);
		 if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			 notifyDeviceOrientationChange("landscape",DeviceOrientation.getScreenRotationSide(mContext));
		 }
		 else if(newConfig.orientation == Configuration.ORIENTATION_PORTRAIT){
			 notifyDeviceOrientationChange("portrait",DeviceOrientation.getScreenRotationSide(mContext));
		 }
	 }
}
