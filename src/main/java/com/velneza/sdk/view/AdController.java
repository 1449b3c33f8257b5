/*
 * Holds the shared state of an ad loader and defines the callback contract through which load
 * results are reported. Subclasses supply refreshWorker to perform one load. requestAd first
 * checks that a publisher id is set on the VelneZa singleton and then calls refreshWorker, while
 * forceRefresh calls it without that check. Results go to the single registered Listener, either
 * as loaded HTML with offer maps and latency or as an ErrorCode. The refresh start/stop, click and
 * impression methods here only log.
 */
package com.velneza.sdk.view;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.velneza.sdk.common.AdType;
import com.velneza.sdk.common.AgLog;
import com.velneza.sdk.common.DeviceInfo;
import com.velneza.sdk.common.ErrorCode;
import com.velneza.sdk.utils.OfferData;
import com.velneza.sdk.utils.OfferRedirectData;

import java.util.Map;

abstract public class AdController {

    /**
     * Callback for one load attempt: success carries the response text, offer maps keyed by
     * string, server extras and the measured latency in milliseconds; failure carries only an
     * ErrorCode.
     */
    public interface Listener {
        void onAdLoadingComplete(AdController adController, String response, Map<String, OfferRedirectData> redirectData, Map<String, OfferData> cacheUrlData, Map<String, Object> serverExtras, long networkLatencyMilliseconds);
        void onAdLoadingFailed(AdController adController, ErrorCode errorCode);
    }

    /**
     * Only one listener is kept, so setting another replaces it; the shown subclasses check for
     * null before calling, so with no listener a result is simply dropped.
     */
    private Listener listener;

    /**
     * Stored and exposed to subclasses only; nothing in this class schedules anything from it.
     */
    private int refreshPeriodSeconds;
    private String adUnitId;
    private String placementName;
    private DeviceInfo platform;

    private AdType adType;
    /**
     * refreshing starts false and is never changed here; ready starts false and setReady can only
     * turn it true, with no reset.
     */
    private Boolean refreshing;
    private Boolean ready;
    private Boolean rewarded;

    /**
     * platform and adUnitId may be null; AdControllerServer substitutes VelneZa's device info for
     * a null platform.
     */
    public AdController(@NonNull AdType adType, @NonNull String placementName, @Nullable DeviceInfo platform, @Nullable String adUnitId, Boolean rewarded) {
        this.adType = adType;
        this.placementName = placementName;
        this.refreshing = false;
        this.ready = false;
        this.rewarded = rewarded;
        this.platform = platform;
        this.adUnitId = adUnitId;
    }

    public void setRefreshPeriodSeconds(int seconds) {
        refreshPeriodSeconds = seconds;
    }

    public Listener getListener() {
        return listener;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    protected int getRefreshPeriodSeconds() {
        return refreshPeriodSeconds;
    }

    protected Boolean isRefreshing() {
        return refreshing;
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    protected String getAdUnitId() {
        return adUnitId;
    }

    public String getPlacementName() {
        return placementName;
    }

    public void setPlacementName(String placementName) {
        this.placementName = placementName;
    }

    protected DeviceInfo getPlatform() {
        return platform;
    }

    protected void setPlatform(DeviceInfo platform) {
        this.platform = platform;
    }

    public AdType getAdType() {
        return this.adType;
    }

    protected void setReady() {
        ready = true;
    }

    protected Boolean isReady() {
        return ready;
    }

    public void setIsRewarded(Boolean rewarded) {
        this.rewarded = rewarded;
    }

    public Boolean getIsRewarded() {
        return this.rewarded;
    }

    public void startRefresh() {
        AgLog.d("Starting ad unit refresh");
    }

    public void stopRefresh() {
        AgLog.d("Stopping ad unit refresh");
    }

    public void requestAd() {
        AgLog.d("Starting ad loading");

        // A null or empty publisher id throws instead of reporting through the listener, so
        // callers must finish SDK setup before the first request.
        if (TextUtils.isEmpty(VelneZa.getInstance().getPublisherId())) {
            throw new IllegalStateException("Setup the SDK by calling VelneZa.getInstance().setup(...) before loading ad");
        }

        refreshWorker();
    }

    public void shutdown() {
        AgLog.d("Shutting down ad controller");
        stopRefresh();
    }

    public void registerClick() {
        AgLog.d("Test controller registered click");
    }

    public void registerImpression() {
        AgLog.d("Test controller registered impression");
    }

    /**
     * Skips the publisher-id check done in requestAd.
     */
    public void forceRefresh() {
        AgLog.d("Forcing ad controller refresh");
        refreshWorker();
    }

    /**
     * Implementations start one load and report its outcome through getListener(); requestAd and
     * forceRefresh may call this repeatedly.
     */
    protected abstract void refreshWorker();
}
