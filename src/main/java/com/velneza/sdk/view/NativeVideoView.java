package com.velneza.sdk.view;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.webkit.WebView;

import com.velneza.sdk.R;
import com.velneza.sdk.common.AdType;
import com.velneza.sdk.common.AgLog;
import com.velneza.sdk.common.DeviceInfo;
import com.velneza.sdk.common.DeviceOrientation;
import com.velneza.sdk.common.ErrorCode;
import com.velneza.sdk.utils.OfferRedirectData;

/**
 * Class for serving Native Video ads
 *
 */

public class NativeVideoView extends VelneZaVideoWebView implements ViewTreeObserver.OnScrollChangedListener, VelneZaVideoWebView.VideoListener {
    /**
     * With a 700 ms delay and 120 retries, show keeps retrying for at most about 84 seconds.
     */
    private final int retryDelayMs = 700;
    private final int maxRetries = 120;
    private int retryCount = 0;
    /**
     * Fraction of the view's height that must be on screen. See isAdVisibleOnScreen.
     */
    private double visibleRatio = 0.7;
    private Boolean videoEnded = false;
    private Boolean hasStarted = false;

    private Handler startHandler = null;
    private Handler retryHandler = null;
    private Runnable retryRunnable = null;
    private VideoAd currentVideoAd;
    private String screenOrientation;
    private String screenRotationSide;

    /**
     * Constructor taking the ad type and placement name.
     *
     * @param context {@link Context} of the view
     * @param attrs {@link AttributeSet} taken from an XML layout, or null
     * @param adType type of the ad served
     * @param placementName String name of placement
     */
    NativeVideoView(Context context, AttributeSet attrs, AdType adType, String placementName) {
        super(context, attrs, adType, placementName, false);
        // Orientation is captured and the listeners are registered only when this check passes.
        // Otherwise scrolling and loading never start or pause playback.
        if (VelneZa.checkWithCalled()){
            screenOrientation = DeviceOrientation.getScreenOrientation(context);
            screenRotationSide = DeviceOrientation.getScreenRotationSide(context);
            AgLog.d("############ NativeVideoView " + screenOrientation + " | " + screenRotationSide);
            registerScrollListener();
        }
    }

    public NativeVideoView(Context context) {
        this(context, null, AdType.VIDEO_MPU, null);
    }

    public NativeVideoView(Context context, String placementName) {
        this(context, null, AdType.VIDEO_MPU, placementName);
    }

    /**
     * C'tor to be used when Video MPU custom page view is part of an XML layout.
     *
     * @param context {@link Context} of the activity
     * @param attrs   {@link AttributeSet} taken from an XML layout
     */
    public NativeVideoView(Context context, AttributeSet attrs) {
        this(context, attrs, AdType.VIDEO_MPU, placementNameFromAttributes(context, attrs));
    }

    private void registerScrollListener() {
        // The view listens to itself so that onAdLoaded can start playback.
        addAdViewListener(this);
        getViewTreeObserver().addOnScrollChangedListener(this);
    }

    private void unregisterScrollListener() {
        getViewTreeObserver().removeOnScrollChangedListener(this);
    }

    @Override
    protected void setupWebView(Context context, AttributeSet attrs) {
        super.setupWebView(context, attrs);
        getWebView().setVerticalScrollBarEnabled(false);
        getWebView().setHorizontalScrollBarEnabled(false);
        getWebView().setScrollContainer(false);
        // Consume move events so the web view itself does not scroll
        getWebView().setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // Returning true only for ACTION_MOVE consumes drags. Taps and other actions still
                // reach the web view.
                return motionEvent.getAction() == MotionEvent.ACTION_MOVE;
            }
        });

    }

    /**
     * Adds a listener for listening video ad events.
     *
     * @param velneZaAdViewListener the listener to add
     */
    public void addListener(VelneZaAdViewListener velneZaAdViewListener) {
        super.addAdViewListener(velneZaAdViewListener);
    }

    /**
     * Removes a listener for listening video ad events.
     *
     * @param velneZaAdViewListener the listener to remove
     */
    public void removeListener(VelneZaAdViewListener velneZaAdViewListener) {
        super.removeAdViewListener(velneZaAdViewListener);
    }

    /**
     * Show an ad that is already loaded. If it's not ready, retries showing later.
     *
     * @param activity the hosting {@link Activity}
     */
    public Boolean show(Activity activity) {
        mActivity = activity;
        return show(null, null);
    }

    /**
     * Show an ad that is already loaded. If it's not ready, retries showing later.
     *
     * @param fragment the hosting {@link Fragment}
     */
    public Boolean show(Fragment fragment) {
        // This is a framework Fragment, not a support one. It must be attached for getActivity to
        // return the host.
        mActivity = fragment.getActivity();
        return show(null, null);
    }

    protected Boolean show(DeviceInfo platform, String adUnitId) {
        // When no ad is ready, a retry is queued and false is returned. A later successful retry
        // is not reported back to the caller.
        if (!VideoAd.isReady(AdType.VIDEO_MPU, getPlacementName(), getIsRewarded())) {
            AgLog.w(getAdType().name() + " triggered before being ready");
            scheduleDelayedShow(platform, adUnitId);
            return false;
        }

        AgLog.i("Triggering " + getAdType().name() + " presentation");

        currentVideoAd = VideoAd.getVideoAdInstance(null, null, AdType.VIDEO_MPU, getPlacementName(), getIsRewarded());
        setContent(currentVideoAd.mCachedHtml);
        setOfferRedirectDataMap(OfferRedirectData.extractOfferRedirectData(currentVideoAd.mCachedHtml));
        hasStarted = true;
        // The state is changed under the ad's lock.
        synchronized (currentVideoAd) {
            currentVideoAd.mState = VideoAd.AdState.RUNNING;
        }
        // Another ad of the same type, placement and rewarded flag is requested once this one is
        // marked running.
        VideoAd.loadAd(AdType.VIDEO_MPU, getIsRewarded(), getPlacementName());
        return true;
    }

    /**
     * Retries {@link #show(DeviceInfo, String)} after a delay, up to a fixed number of attempts.
     */
    private void scheduleDelayedShow(final DeviceInfo platform, final String adUnitId) {
        // retryCount is never reset, so the cap covers all show calls on this view.
        if (retryCount < maxRetries) {
            // A retry already waiting is replaced, so only one chain runs and detach can drop it.
            if (retryHandler != null) {
                retryHandler.removeCallbacks(retryRunnable);
            }
            retryRunnable = new Runnable() {
                @Override
                public void run() {
                    show(platform, adUnitId);
                }
            };
            // The Handler binds to the calling thread's Looper, so show must run on a looper
            // thread. The retry runs on that same thread.
            retryHandler = new Handler();
            retryHandler.postDelayed(retryRunnable, retryDelayMs);
            retryCount++;
        }
    }

    @Override
    public void destroy() {
        super.destroy();
        if (currentVideoAd != null) {
            currentVideoAd.mListeners.clear();
        }
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        boolean visible = isAdVisibleOnScreen() && visibility == VISIBLE;
        // Pause and resume apply only after show succeeded, playback began and the video has not
        // ended.
        if (hasStarted && !videoEnded && isPlaybackStarted()) {
            if (visible) {
                resumePlayback();
            } else {
                pausePlayback();
            }
        }
    }

    @Override
    public void onAdLoaded(VelneZaWebView velneZaWebView) {
        if (isAdVisibleOnScreen() && !isPlaybackStarted() && hasStarted) {
            // The null check under the lock keeps only one delayed start pending. Clearing
            // startHandler after it runs allows a later start.
            synchronized (this) {
                if (startHandler == null) {
                    startHandler = new Handler();
                    startHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            startPlayback(screenOrientation, screenRotationSide);
                            startHandler = null;
                        }
                    }, 1000);
                }
            }
        }

        final WebView webView = getWebView();

        // The background is made transparent only once the web view is attached.
        if (webView != null && webView.getParent() != null) {
            webView.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.Transparent));
        }
    }

    @Override
    public void onAdFailed(VelneZaWebView velneZaWebView, ErrorCode errorCode) {
        final WebView webView = getWebView();

        if (webView != null && webView.getParent() != null) {
            webView.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.Transparent));
        }
    }

    @Override
    public void onAdClicked(VelneZaWebView velneZaWebView) {

    }

    @Override
    public void onAdClose(VelneZaWebView velneZaWebView) {

    }

    @Override
    public void onEndVideo(VelneZaVideoWebView velneZaVideoWebView) {
        synchronized (videoEnded) {
            videoEnded = true;
        }
    }

    @Override
    public void onReplayVideoPress(VelneZaVideoWebView velneZaVideoWebView) {
        synchronized (videoEnded) {
            videoEnded = false;
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Detaching removed the scroll listener; it is added back, once, when the view returns.
        if (VelneZa.checkWithCalled()) {
            unregisterScrollListener();
            registerScrollListener();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        unregisterScrollListener();
        // A pending retry is dropped so show does not run on a detached view.
        if (retryHandler != null && retryRunnable != null) {
            retryHandler.removeCallbacks(retryRunnable);
        }
    }

    @Override
    public void onScrollChanged() {
        boolean isVisible = isAdVisibleOnScreen();
        // Scrolling has no effect before show has succeeded.
        if (!hasStarted) {
            return;
        }
        if (isVisible && !videoEnded) {
            if (!isPlaybackStarted()) {
                synchronized (this) {
                    if (startHandler == null) {
                        startHandler = new Handler();
                        startHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                startPlayback(screenOrientation, screenRotationSide);
                                startHandler = null;
                            }
                        }, 1000);
                    }
                }
                return;
            } else {
                resumePlayback();
                return;
            }
        }
        // The view is out of view or the video has ended, so playback is paused if it began.
        if (isPlaybackStarted()) {
            pausePlayback();
        }
    }

    /**
     * Returns whether at least {@code visibleRatio} of the view's height lies within the root view.
     */
    private boolean isAdVisibleOnScreen() {
        int[] location = new int[2];
        getLocationInWindow(location);
        int viewYLocationInWindow = location[1];

        AgLog.d("onGlobalLayout getMeasuredHeight= " + getMeasuredHeight() +
                " viewYLocationInWindow= " + viewYLocationInWindow +
                " getRootView().getMeasuredHeight()= " + getRootView().getMeasuredHeight() + " " + getRootView().getMeasuredWidth());
        // Only the vertical position is checked, against the root view's height. For example, with
        // a height of 500 and a ratio of 0.7, the top may be as high as -150. The top may be as
        // low as rootHeight - 350, which is 1570 for a root of 1920.
        return (viewYLocationInWindow >= -(getMeasuredHeight() * (1.0 - visibleRatio)) && viewYLocationInWindow <= (getRootView().getMeasuredHeight() - (getMeasuredHeight() * visibleRatio)));
    }
}
