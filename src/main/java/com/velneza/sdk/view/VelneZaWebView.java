/*
 * Hosts an ad page in a WebView and turns what happens to it into VelneZaAdViewListener events.
 * setupWebView, called from the constructor, builds the WebView, its client and the Mraid object.
 * Subclasses then store a page with setContent, along with the offer maps, and show it with
 * loadContent. Page loads and load errors reach listeners from the client, while clicks, closes
 * and video events arrive from Mraid through the MraidListener callbacks. Listeners sit in one
 * shared list, which subclasses also walk to send their own events.
 */
package com.velneza.sdk.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.net.Uri;
import android.util.AttributeSet;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.velneza.sdk.Listeners.IconViewListener;
import com.velneza.sdk.R;
import com.velneza.sdk.common.AdType;
import com.velneza.sdk.common.DeviceInfo;
import com.velneza.sdk.common.ErrorCode;
import com.velneza.sdk.mraid.Mraid;
import com.velneza.sdk.rewarded.RewardedManager;
import com.velneza.sdk.utils.OfferData;
import com.velneza.sdk.utils.OfferRedirectData;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The base ad view: a frame holding the WebView that shows the ad page. Its WebViewClient hands the
 * page's mraid:// URLs to Mraid, whose events this view turns into listener events.
 */
public class VelneZaWebView extends FrameLayout implements Mraid.MraidListener {
    Context mContext;
    Activity mActivity;
    Mraid mMraid;
    String mDeviceOrientation;
    IconViewListener mIconViewListener;
    /**
     * Copy-on-write, so a listener may add or remove listeners while an event is being delivered;
     * each loop walks a snapshot and never throws ConcurrentModificationException.
     */
    final List<VelneZaAdViewListener> mAdListeners = new CopyOnWriteArrayList<>();

    private WebView webView;
    private final AdType mAdType;
    private final String placementName;
    private Boolean rewarded;
    private String mAdUnitId;
    private DeviceInfo platform;
    private String content;
    /**
     * Read on a click: the clicked URL finds its redirect entry, and that entry's offer id finds
     * the offer in offerDataMap. VelneZaAutoLoadWebView sets both maps with each ad it shows.
     */
    private Map<String, OfferRedirectData> offerRedirectDataMap;
    private Map<String, OfferData> offerDataMap;

    VelneZaWebView(Context context, AttributeSet attrs, AdType adType, String placementName, boolean rewarded) {
        super(context, attrs);
        this.mContext = context;
        this.mAdType = adType;
        this.placementName = placementName;
        this.rewarded = rewarded;
        setupWebView(context, attrs);
    }

    /**
     * The placementName attribute of a layout's view; null without attributes.
     */
    static String placementNameFromAttributes(Context context, AttributeSet attrs) {
        // Views made in code pass null attributes, so they get no placement name from a layout.
        if (attrs == null) {
            return null;
        }
        TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.VelneZaWebView);
        String name = attributes.getString(R.styleable.VelneZaWebView_placementName);
        // The name is read before recycle because the TypedArray must not be used once it is
        // returned.
        attributes.recycle();
        return name;
    }

    /**
     * Runs from the constructor, so an override executes before a subclass's own field
     * initializers have run.
     */
    protected void setupWebView(Context context, AttributeSet attrs) {
        webView = new TouchInterceptWebView(context);
        // Enabled so that the ad page's scripts can run.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Uri uri = Uri.parse(url);
                // Non-mraid URLs, including ones without a scheme, return false so the WebView
                // loads them itself; an mraid URL is consumed here and never navigated to.
                if (!"mraid".equals(uri.getScheme())) {
                    return false;
                }
                mMraid.dispatchCommand(uri);
                return true;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // Fires for each finished load, so refresh and every later loadContent call report
                // onAdLoaded again.
                for (VelneZaAdViewListener listener : mAdListeners) {
                    listener.onAdLoaded(VelneZaWebView.this);
                }
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // Every load error is reported with this same code, whatever errorCode the WebView
                // passes.
                notifyAdFailed(ErrorCode.RESPONSE_READ_ERROR);
            }
        });
        // Created after the client is set; this works because the client reads mMraid only when a
        // URL arrives, which happens after loading starts.
        mMraid = new Mraid(webView, this);
        addView(webView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    /**
     * Also called by VelneZaAutoLoadWebView once its display retries run out.
     */
    void notifyAdFailed(ErrorCode errorCode) {
        for (VelneZaAdViewListener listener : mAdListeners) {
            listener.onAdFailed(this, errorCode);
        }
    }

    /**
     * Shows the page set by setContent, resolving relative references against the app's assets.
     */
    void loadContent() {
        webView.loadDataWithBaseURL("file:///android_asset/", content, "text/html", "UTF-8", null);
    }

    void refresh() {
        // Reloads the stored string; no new ad is fetched.
        loadContent();
    }

    public void destroy() {
        // Stopping first ends any load in progress. After destroy the WebView must not be used
        // again, so this view cannot show another ad.
        webView.stopLoading();
        webView.destroy();
    }

    void notifyDeviceOrientationChange(String orientation, String rotationSide) {
        mMraid.notifyDeviceOrientationChange(orientation, rotationSide);
    }

    /**
     * Empty hook run by onMaximizeIconVideo; a subclass that shows icon videos overrides it.
     */
    protected void maximizeIconVideo() {
    }

    /**
     * A click: the URL opens for the user and, for a rewarded ad, the clicked offer waits in
     * RewardedManager for the server to confirm its reward.
     */
    @Override
    public void onOpen(String url) {
        // With a null URL nothing opens, but listeners still hear a click. Example: in a rewarded
        // view whose redirect map sends the URL to offer id X, and whose offer map holds X, that
        // offer's rguid and id are queued in RewardedManager; a missing map or entry skips this
        // step.
        if (url != null) {
            OfferRedirectData redirect = offerRedirectDataMap == null ? null : offerRedirectDataMap.get(url);
            OfferData offer = redirect == null || offerDataMap == null ? null : offerDataMap.get(redirect.getOfferId());
            if (rewarded && offer != null) {
                RewardedManager.getInstance().addPendingAd(offer.getRguid(), offer.getOfferId());
            }
            // FLAG_ACTIVITY_NEW_TASK is needed because getContext() may not be an Activity.
            getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
        for (VelneZaAdViewListener listener : mAdListeners) {
            listener.onAdClicked(this);
        }
    }

    @Override
    public void onClose() {
        for (VelneZaAdViewListener listener : mAdListeners) {
            listener.onAdClose(this);
        }
    }

    @Override
    public void onMaximizeIconVideo() {
        maximizeIconVideo();
    }

    /**
     * Video events do nothing here; VelneZaVideoWebView overrides onEndVideo and
     * onReplayVideoPress.
     */
    @Override
    public void onEndVideo(String url) {
    }

    @Override
    public void onMuteVideo() {
    }

    @Override
    public void onUnmuteVideo() {
    }

    @Override
    public void onMaximizeVideo() {
    }

    @Override
    public void onMinimizeVideo() {
    }

    @Override
    public void onReplayVideoPress() {
    }

    /**
     * A listener already added is not added again.
     */
    void addAdViewListener(VelneZaAdViewListener listener) {
        // Compared by equals, so a listener hears each event once however often it is added.
        if (!mAdListeners.contains(listener)) {
            mAdListeners.add(listener);
        }
    }

    void removeAdViewListener(VelneZaAdViewListener listener) {
        // Removing a listener that is not in the list does nothing.
        mAdListeners.remove(listener);
    }

    void addIconViewListener(IconViewListener listener) {
        // Holds one icon listener; adding another replaces it.
        mIconViewListener = listener;
    }

    void removeIconViewListener() {
        mIconViewListener = null;
    }

    WebView getWebView() {
        return webView;
    }

    AdType getAdType() {
        return mAdType;
    }

    String getPlacementName() {
        return placementName;
    }

    Boolean getIsRewarded() {
        return rewarded;
    }

    void setRewarded(boolean rewarded) {
        this.rewarded = rewarded;
    }

    String getAdUnitId() {
        return mAdUnitId;
    }

    /**
     * VelneZaAutoLoadWebView.displayAd passes this and the platform to AdManager; both are null
     * until set.
     */
    void setAdUnitId(String adUnitId) {
        this.mAdUnitId = adUnitId;
    }

    DeviceInfo getPlatform() {
        return platform;
    }

    void setPlatform(DeviceInfo platform) {
        this.platform = platform;
    }

    /**
     * Only stores the page, which loadContent then shows; VelneZaVideoWebView overrides this to
     * load at once.
     */
    void setContent(String content) {
        this.content = content;
    }

    void setOfferRedirectDataMap(Map<String, OfferRedirectData> offerRedirectDataMap) {
        this.offerRedirectDataMap = offerRedirectDataMap;
    }

    void setOfferDataMap(Map<String, OfferData> offerDataMap) {
        this.offerDataMap = offerDataMap;
    }
}
