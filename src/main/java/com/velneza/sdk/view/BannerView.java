/*
 * Shows a banner-sized web ad that loads on its own and stays in place. The view registers itself
 * as its own ad listener, blocks drag scrolling in its web view, and makes the web view background
 * transparent once an ad loads or fails. show() checks the SDK gate and the ad cache for the ad
 * unit before asking the base class to display the cached ad. createLayoutParams gives a
 * full-width height taken from a phone or tablet value in dp.
 */
package com.velneza.sdk.view;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.velneza.sdk.R;
import com.velneza.sdk.common.AdType;
import com.velneza.sdk.common.AgLog;
import com.velneza.sdk.common.DeviceInfo;
import com.velneza.sdk.common.ErrorCode;

public class BannerView extends VelneZaAutoLoadWebView implements VelneZaAdViewListener {
	
	public BannerView(Context context) {
		this(context, null, AdType.BANNER, null);
	}
	
	public BannerView(Context context, String placementName) {
		this(context, null, AdType.BANNER, placementName);
	}
	
	public BannerView(Context context, AttributeSet attrs) {
		this(context, attrs, AdType.BANNER, placementNameFromAttributes(context, attrs));
	}
	
	/**
	 * Every public constructor ends up here, and registering this view as a listener makes the
	 * load and fail callbacks below run for every banner without any setup by the caller.
	 */
	BannerView(Context context, AttributeSet attrs, AdType adType, String placementName) {
		super(context, attrs, adType, placementName, false);
		addListener(this);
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
	            // Consuming only move events stops the ad page from scrolling or being dragged,
	            // while returning false for taps and other actions lets clicks reach the page.
	            return (event.getAction() == MotionEvent.ACTION_MOVE);
	        }
	    });
	}
	
	public static ViewGroup.LayoutParams createLayoutParams(Context context) {
		int height;
		if (VelneZa.isTablet(context)) {
			height = TABLET_HEIGHT;
		} else {
			height = PHONE_HEIGHT;
		}
        // Converts the dp height to pixels for the current screen density; for example 50 dp at
        // density 2.0 gives 100 px, and the int cast drops any fraction.
        int heightPixels = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
        		height,
                context.getResources().getDisplayMetrics());
        return new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, heightPixels);
    }

	public void addListener(VelneZaAdViewListener listener) {
		this.addAdViewListener(listener);
	}

	public void removeListener(VelneZaAdViewListener listener) {
		this.removeAdViewListener(listener);
	}

	@Override
	public void onAdLoaded(VelneZaWebView ad) {
		WebView webView = getWebView();
		// Only an attached web view with a live context is recolored, and errors from the color
		// lookup are logged rather than thrown out of the listener callback.
		if (webView != null
				&& webView.getParent() != null
				&& getContext() != null) {
			try {
				webView.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.Transparent));
			} catch (Exception e) {
				AgLog.e(e.toString());
			}
		}
	}

	@Override
	public void onAdFailed(VelneZaWebView ad, ErrorCode ex) {
		// Same recoloring as onAdLoaded, so a failed load also ends with a transparent background.
		WebView webView = getWebView();
		if (webView != null
				&& webView.getParent() != null
				&& getContext() != null) {
			try {
				webView.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.Transparent));
			} catch (Exception e) {
				AgLog.e(e.toString());
			}
		}
	}

	@Override
	public void onAdClicked(VelneZaWebView ad) {
	}

	@Override
	public void onAdClose(VelneZaWebView ad) {
	}

	public Boolean show() {
		return show(null, null);
	}

	/**
	 * A null adUnitId falls back to the view's own unit. Returns false without displaying when the
	 * SDK check fails or nothing is cached for this device and unit.
	 */
	protected Boolean show(DeviceInfo deviceInfo, String adUnitId) {
		if (adUnitId == null) {
			adUnitId = getAdUnitId();
		}
		if (!VelneZa.checkWithCalled()) {
			return false;
		}

		if (!isCachedAdsContainsKey(deviceInfo, adUnitId)) {
			AgLog.w(getAdType().name() + " triggered before being ready");
			return false;
		}

		AgLog.i("Triggering " + getAdType().name() + " presentation");
		// Resets the inherited retry count before each new display, so displayAd starts counting
		// retries from zero.
		this.retryToDisplayCounter  = 0;
		displayAd();
		return true;
	}
}
