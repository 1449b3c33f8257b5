/*
 * An icon-sized image ad built on the banner view and loaded as the ICON ad type. Besides the
 * banner's own listener, it registers adListener so that an ad click is passed on to the icon-view
 * listener set on it. It also reports portrait or landscape changes to the ad content, together
 * with the screen rotation side.
 */
package com.velneza.sdk.view;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.util.AttributeSet;

import com.velneza.sdk.common.AdType;
import com.velneza.sdk.common.AgLog;
import com.velneza.sdk.common.DeviceOrientation;
import com.velneza.sdk.common.ErrorCode;

public class IconImageView extends BannerView {
	/**
	 * Only the click callback does any work here; the banner base class already handles load and
	 * fail.
	 */
	VelneZaAdViewListener adListener = new VelneZaAdViewListener() {

		@Override
		public void onAdLoaded(VelneZaWebView ad) {
		}

		@Override
		public void onAdFailed(VelneZaWebView ad, ErrorCode ex) {
		}

		@Override
		public void onAdClicked(VelneZaWebView ad) {
			if (mIconViewListener != null) {
				mIconViewListener.onIconViewClick();
			}
		}

		@Override
		public void onAdClose(VelneZaWebView ad) {
			AgLog.d("IconImageView.mListener.onAdClose");
		}
	};
	private IconImageView(Context context, AttributeSet attrs, AdType adType, String placementName) {
		super(context, attrs, adType, placementName);
		this.addAdViewListener(adListener);
		this.setBackgroundColor(Color.TRANSPARENT);
	}
	
	public IconImageView(Context context) {
		this(context, null, AdType.ICON, null);
	}
	
	public IconImageView(Context context, AttributeSet attrs) {
		this(context, attrs, AdType.ICON, placementNameFromAttributes(context, attrs));
	}
	
	public IconImageView(Context context, String placementName) {
		this(context, null, AdType.ICON, placementName);
	}
	@Override
	protected void onConfigurationChanged(Configuration newConfig) {
		 super.onConfigurationChanged(newConfig);
		 // Other orientation values, such as undefined, send no notification.
		 if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			 notifyDeviceOrientationChange("landscape", DeviceOrientation.getScreenRotationSide(mContext));
		 }
		 else if(newConfig.orientation == Configuration.ORIENTATION_PORTRAIT){
			 notifyDeviceOrientationChange("portrait", DeviceOrientation.getScreenRotationSide(mContext));
		 }
	 }
}
