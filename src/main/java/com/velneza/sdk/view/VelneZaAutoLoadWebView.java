package com.velneza.sdk.view;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;

import com.velneza.sdk.common.AdType;
import com.velneza.sdk.common.DeviceInfo;
import com.velneza.sdk.common.ErrorCode;
import com.velneza.sdk.utils.AdManager;
import com.velneza.sdk.utils.OfferData;
import com.velneza.sdk.utils.OfferRedirectData;

import java.util.Map;

/**
 * An ad view that shows the ads AdManager keeps for its type, placement and rewarded flag. Once the
 * SDK is set up, making the view has AdManager prefetch its ad.
 */
public class VelneZaAutoLoadWebView extends VelneZaWebView {
    /** Banner heights in dp. */
    static final int PHONE_HEIGHT = 50;
    static final int TABLET_HEIGHT = 90;
    static final int MAX_DISPLAY_RETRIES = 3;

    int retryToDisplayCounter = 0;

    VelneZaAutoLoadWebView(Context context, AttributeSet attrs, AdType adType, String placementName, boolean rewarded) {
        super(context, attrs, adType, placementName, rewarded);
        if (!TextUtils.isEmpty(VelneZa.getInstance().getPublisherId()) && !isCachedAdsContainsKey(null, null)) {
            AdManager.getInstance().prefetchAd(context, adType, placementName, null, null, rewarded, null);
        }
    }

    boolean isCachedAdsContainsKey(DeviceInfo deviceInfo, String adUnitId) {
        return AdManager.getInstance().isCachedAdsContainsKey(getAdType(), getPlacementName(), deviceInfo, adUnitId, getIsRewarded());
    }

    /**
     * Loads the cached or a live ad into the view; a failed fetch is tried again up to
     * MAX_DISPLAY_RETRIES times before the listeners hear of it.
     */
    void displayAd() {
        AdManager.getInstance().getAd(getContext(), getAdType(), getPlacementName(), getPlatform(), getAdUnitId(), getIsRewarded(), new AdManager.Listener() {
            @Override
            public void onAdReady(AdController controller, String html, Map<String, OfferRedirectData> offerRedirectDataMap,
                                  Map<String, OfferData> offerDataMap, Map<String, Object> headersMap, Boolean fromCache, long loadingTime) {
                setContent(html);
                setOfferRedirectDataMap(offerRedirectDataMap);
                setOfferDataMap(offerDataMap);
                loadContent();
            }

            @Override
            public void onAdFailed(AdController controller, ErrorCode errorCode) {
                if (retryToDisplayCounter++ < MAX_DISPLAY_RETRIES) {
                    displayAd();
                } else {
                    notifyAdFailed(errorCode);
                }
            }
        });
    }
}
