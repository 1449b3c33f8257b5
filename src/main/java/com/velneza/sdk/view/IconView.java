/*
 * Shows one icon ad slot that stacks a video icon and an image icon in a frame, both invisible
 * until show() picks one. show() makes a random, even choice and uses the video only when it is
 * ready, otherwise the image. A click reported by either child passes a 1.2 second debounce and
 * then reveals the video, or else the image, as a 1 by 1 pixel view. That child is set back to
 * full size when the window later goes away.
 */
package com.velneza.sdk.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import com.velneza.sdk.Listeners.IconViewListener;
import com.velneza.sdk.common.AgLog;
import com.velneza.sdk.common.DeviceInfo;
import com.velneza.sdk.common.ErrorCode;

import java.util.Random;

public class IconView extends FrameLayout implements IconViewListener {
		
	private IconVideoView videoView;
	private IconImageView imageView;
	private int clickCount = 0;
	/**
	 * Starts at construction time, so clicks in the first 1.2 seconds after creation are ignored
	 * as well.
	 */
	private long lastClickTime = System.currentTimeMillis();
	private Boolean videoStarted = false;
	private boolean imageOverlayShown = false;
	private boolean videoOverlayShown = false;

	private IconView(Context context, AttributeSet attrs, String placementName) {
		super(context, attrs);
		initChildViews(context, attrs, placementName);
		this.setBackgroundColor(Color.TRANSPARENT);
	}
	
	public IconView(Context context) {
		this(context, null, null);
	}
	
	public IconView(Context context, String placementName) {
		this(context, null, placementName);
	}
	
	public IconView(Context context, AttributeSet attrs) {
		this(context, attrs, VelneZaWebView.placementNameFromAttributes(context, attrs));
	}
	
	private void initChildViews(Context context, AttributeSet attrs, String placementName) {
		videoView = new IconVideoView(context, placementName);
		videoView.addIconViewListener(this);
		// Both children fill the frame; the image is added last, so it draws above the video.
		videoView.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER));
		videoView.setVisibility(View.INVISIBLE);
		this.addView(videoView);
		
		imageView = new IconImageView(context, placementName);
		imageView.addIconViewListener(this);
		imageView.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER));
		imageView.setVisibility(View.INVISIBLE);
		imageView.addAdViewListener(new VelneZaAdViewListener() {

			@Override
			public void onAdLoaded(VelneZaWebView ad) {
				AgLog.d("");
			}

			@Override
			public void onAdFailed(VelneZaWebView ad, ErrorCode ex) {
			}

			@Override
			public void onAdClicked(VelneZaWebView ad) {
			}

			@Override
			public void onAdClose(VelneZaWebView ad) {
			}
		});
		this.addView(imageView);
	}
	
	public void addListener(VelneZaAdViewListener listener) {
		// Listeners go to both children so that events from whichever one is shown reach the
		// caller.
		if (videoView != null && imageView != null) {
			videoView.addListener(listener);
			imageView.addListener(listener);
		}
	}
	
	public void removeListener(VelneZaAdViewListener listener) {
		if (videoView != null && imageView != null) {
			videoView.removeListener(listener);
			imageView.removeListener(listener);
		}
	}

	public Boolean show() {
		return show(null, null, false);
	}

	protected Boolean show(DeviceInfo device, String adUnitId, Boolean enableDebug) {
		if (videoView == null || imageView == null) {
			AgLog.d("(mIconVideoView || mIconImageView) == null");
			return false;
		}
		// nextInt(2) yields 0 or 1, so about half the calls try the video; a 1, or a 0 with no
		// ready video, shows the image.
		if (new Random().nextInt(2) == 0 && videoView.isReady()) {
			return showVideoView();
		} else {
			return showImageView();
		}
	}

	private Boolean showImageView() {
		videoView.setVisibility(View.INVISIBLE);
		this.imageView.setVisibility(View.VISIBLE);
		return this.imageView.show();
	}

	private Boolean showVideoView() {
		if (videoView.isReady()) {
			videoStarted = true;
			this.imageView.setVisibility(View.INVISIBLE);
			videoView.setVisibility(View.VISIBLE);
			// Returns true once the video is made visible, whatever the video's show() reports.
			videoView.show();
			return true;
		} else {
			return false;
		}
	}
	
	@Override
	public void onIconViewClick() {
		// Debounce: with the last handled click at 10,000 ms, a click at 11,000 is dropped and one
		// at 11,300 is handled.
		if (System.currentTimeMillis() - lastClickTime > 1200) {
			handleClick();
		}
	}

	private void handleClick() {
		clickCount++;
		lastClickTime = System.currentTimeMillis();
		AgLog.d("counter = " + clickCount);
		// The video is chosen when it is hidden and ready; otherwise the image is shown again.
		if (videoView.getVisibility() == View.INVISIBLE && videoView.isReady()) {
			// The video's show() runs only once per icon view; later clicks just resize and reveal
			// it.
			if (!videoStarted) {
				videoStarted = true;
				videoView.show();
			}
			// Shrinks the child to a single pixel while revealing it; onWindowVisibilityChanged
			// sets it back to full size.
			videoView.setLayoutParams(new FrameLayout.LayoutParams(1, 1, Gravity.CENTER));
			videoView.setVisibility(View.VISIBLE);

			videoOverlayShown = true;
		} else {
			this.imageView.show();
			this.imageView.setLayoutParams(new FrameLayout.LayoutParams(1, 1, Gravity.CENTER));
			this.imageView.setVisibility(View.VISIBLE);

			imageOverlayShown = true;
		}
	}
	
	
	public void destroy() {
		if (videoView != null && imageView != null) {
			videoView.removeIconViewListener();
			imageView.removeIconViewListener();
		}
		if (videoView != null && imageView != null) {
			videoView.destroy();
			imageView.destroy();
		}
	}

	@Override
	protected void onWindowVisibilityChanged(int visibility) {
		super.onWindowVisibilityChanged(visibility);
		// When the window is gone, the overlaid child is set back to full size and the other child
		// is hidden.
		if (visibility == View.GONE) {
			if (imageOverlayShown){
				videoView.setVisibility(View.INVISIBLE);
				imageView.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER));
			} else if (videoOverlayShown) {
				imageView.setVisibility(View.INVISIBLE);
				videoView.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER));
			}
		}
		// The flags reset on every visibility change, so the full-size restore happens only for
		// the first GONE after a click.
		imageOverlayShown = false;
		videoOverlayShown = false;
	}
}
