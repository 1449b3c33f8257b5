package com.velneza.sdk.utils;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.velneza.sdk.common.AdType;
import com.velneza.sdk.common.AgLog;
import com.velneza.sdk.common.DeviceInfo;
import com.velneza.sdk.common.ErrorCode;
import com.velneza.sdk.view.AdController;
import com.velneza.sdk.view.AdControllerFactory;
import com.velneza.sdk.view.VelneZa;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Advertising manager class responsible for fetching multiple ads in advance from the given config
 * file, and refreshing already fetched ads.
 *
 * This class follows singleton pattern.
 */
public class AdManager {

    /**
     * Class describing single cached ad
     */
    class CachedAd {
        /**
         * The timer thread and the callers read and write these fields without locks.
         */
        final AdType adType;

        @Nullable
        final String placementName;

        @Nullable
        final DeviceInfo deviceInfo;

        @Nullable
        final String adUnitId;

        final Boolean isRewarded;
        final String html;
        final AdController controller;
        final long loadingTime;
        Map<String, OfferRedirectData> offerRedirectDataMap;
        Map<String, OfferData> offerDataMap;
        Map<String, Object> headersMap;

        /**
         * Null while no ad is cached yet. False once an ad is cached, true after the cached ad
         * has been returned to a caller.
         */
        Boolean readyForUse;

        /**
         * Flag indicating that this ad is being currently prefetched
         */
        Boolean prefetching = false;

        /**
         * Number of consecutive fetching failures for this ad unit
         */
        int failureCount = 0;

        /**
         * Last failure time for NoMatch error. Used for ad fetching delay depending
         * on failureCount field
         */
        Date lastFailureTime;

        /**
         * Construct ad description
         */
        CachedAd(AdType adType, String placementName,
                 DeviceInfo deviceInfo, String adUnitId,
                 Boolean isRewarded,
                 String html, AdController controller,
                 long loadingTime,
                 Map<String, OfferRedirectData> redirectMap,
                 Map<String, OfferData> offerMap,
                 Map<String, Object> headerMap) {
            this.adType = adType;
            this.placementName = placementName;
            this.deviceInfo = deviceInfo;
            this.adUnitId = adUnitId;
            this.isRewarded = isRewarded;
            this.html = html;
            this.controller = controller;
            this.loadingTime = loadingTime;
            this.headersMap = headerMap;
            this.offerRedirectDataMap = redirectMap;
            this.offerDataMap = offerMap;
            // False marks a freshly loaded ad that no caller has received yet.
            this.readyForUse = false;
        }

        /**
         * Placeholder entry made by prefetchAd before any load. readyForUse stays null, which
         * getAd reads as nothing cached.
         */
        CachedAd(AdType adType, String placementName,
                 DeviceInfo deviceInfo, String adUnitId,
                 Boolean isRewarded) {
            this.adType = adType;
            this.placementName = placementName;
            this.deviceInfo = deviceInfo;
            this.adUnitId = adUnitId;
            this.isRewarded = isRewarded;
            this.html = null;
            this.controller = null;
            this.loadingTime = 0;
            this.offerRedirectDataMap = new HashMap<>();
            this.offerDataMap = new HashMap<>();
            this.headersMap = new HashMap<>();
        }

    }
    
   

    /**
     * Default refresh interval in milliseconds. Next refreshes after NoMatch error will be made after
     * this duration in milliseconds.
     */
    private static int defaultCacheDuration = 1000 * 60 * 60 * 3;

    /**
     * Indicates that NoMatchRequestPlan string from a header was pulled already.
     * We want this to be retrieved only once since we will be receiving it on each ad request.
     */
    private static boolean configLoaded = false;

    /**
     * Map of intervals used to make next ad requests after NoMatch error depending on
     * number of failed requests. If no interval is set for the failure count, defaultCacheDuration
     * will be used.
     * Use data provided in NoMatchRequestPlan header field
     */
    private static final Map<Integer, Integer> retryIntervals = new ConcurrentHashMap<>();

    static {
        // Delays in ms, keyed by consecutive NoMatch count: 1 → 60,000 (1 min), 2 → 3,600,000 (1
        // h), 3 → 10,800,000 (3 h). Higher counts use defaultCacheDuration. The first
        // NoMatchRequestPlan header may overwrite these.
        retryIntervals.put(1, 1000 * 60);
        retryIntervals.put(2, 1000 * 60 * 60);
        // Copies the value at class load. Later changes to defaultCacheDuration do not change key
        // 3.
        retryIntervals.put(3, defaultCacheDuration);
    }

    /**
     * cache requeue timer
     */
    private static Timer refreshTimer = new Timer();
    /**
     * Must be declared before instance. Static fields initialise in text order, and the
     * constructor called for instance schedules this task on refreshTimer.
     */
    private static TimerTask refreshTask = new TimerTask() {
        @Override
        public void run() {
            // refresh cache
            for (String cacheKey: instance.cachedAds.keySet()) {
                CachedAd ad = instance.cachedAds.get(cacheKey);

                // check for last update time
                if (ad == null || ad.readyForUse != null && !ad.readyForUse || ad.prefetching) {
                    // removed by resetCache, cached ad not used yet or ad is being prefetched. Skip.
                    continue;
                } else if (ad != null && ad.failureCount > 0) {
                    // check that we are waiting between retries
                    Integer nextRetryDelay = retryIntervals.get(ad.failureCount);
                    // Example: failureCount 2 waits 3,600,000 ms after lastFailureTime.
                    if (nextRetryDelay == null) {
                        nextRetryDelay = defaultCacheDuration;
                    }

                    long timeRightNow = new Date().getTime();

                    // The task runs every 30 s, so a retry starts up to 30 s after it becomes due.
                    if (ad.lastFailureTime.getTime() + nextRetryDelay <= timeRightNow) {
                        // Do nothing. Retry time has come
                        ;
                    } else {
                        // We are waiting for our NoMatch error to fly away.
                        AgLog.d("CacheChecker: NoMatch");
                        continue;
                    }
                }
                AgLog.d("CacheTimerTaskAsync calling refresh for adType=" + ad.adType
                        + " ,placementName=" +ad.placementName
                        + " ,isRewarded=" + ad.isRewarded);
                // There is no listener here; the result only lands in the cache.
                instance.prefetchAd(
                        VelneZa.getInstance().getContext(),
                        ad.adType,
                        ad.placementName,
                        ad.deviceInfo,
                        ad.adUnitId,
                        ad.isRewarded,
                        null
                );
            }
        }
    };

    /**
     * Update ad description NoMatch failures count
     * @param cachedAd ad description object to be updated
     * @param isSuccess true if the ad was loaded, false if it is no match failure
     */
    private static void updateFailureState(CachedAd cachedAd, boolean isSuccess) {
        // Only a successful load resets the backoff. The caller passes false only for NoMatch.
        if (cachedAd != null) {
            if (isSuccess) {
                cachedAd.failureCount = 0;
                cachedAd.lastFailureTime = null;
            } else {
                cachedAd.failureCount++;
                cachedAd.lastFailureTime = new Date();
            }
        }
    }

    /**
     * Cached ads
     */
    private Map<String, CachedAd> cachedAds = new ConcurrentHashMap<>();

    /**
     * Constructor, can't be called explicitly because object should follow singleton pattern
     */
    AdManager() {
        // schedule our own timer task now
        refreshTimer.schedule(refreshTask, 30*1000, 30*1000);
    }

    /**
     * Initialize instance
     * @param context Android context
     */
    public static void with(Context context, InputStream prefetchConfig) {
        // load prefetch config
        instance.loadPrefetchConfig(context, prefetchConfig);
    }

    /**
     * Singleton instance getter
     * @return class instance
     */
    public static AdManager getInstance() {
		// Never null. The instance is created at class load.
		return  instance;
    }
	
	
	public void resetCache() {
        // The timer keeps running. The next getAd for a key fetches live again.
        cachedAds.clear();
		AgLog.d("resetCache mCachedAds.size = " + cachedAds.size());
    }
	
	public void destroy() {
        // A cancelled Timer cannot be rescheduled, and this one is static, so refreshing stops for
        // the rest of the process.
        refreshTimer.cancel();
    }

    /**
     * Unique cache key getter. Everything after adType field is optional but can be used to uniquely
     * identify cached ads
     * @param adType ad type
     * @param placementName placement name used to identify custom ad unit. Can be null
     * @param deviceInfo device info used with adType field to identify the ad
     * @param adUnitId ad unit id
     * @return unique key of cached ad data
     */
    private String buildCacheKey(@NonNull AdType adType,
                                 @Nullable String placementName,
                                 @Nullable DeviceInfo deviceInfo,
                                 @Nullable String adUnitId,
                                 Boolean isRewarded) {
        // Example: placement null and adUnitId null give "<type>-NULL-<device>-null-0". A
        // placement literally named "NULL" shares that key. isRewarded must not be null, since it
        // is unboxed.
        return String.format("%s-%s-%s-%s-%d",
                adType.toString(),
                placementName == null ? "NULL" : placementName,
                deviceInfo != null ? deviceInfo.toString() : DeviceInfo.UNKNOWN,
                adUnitId,
				isRewarded ? 1 : 0
        );
    }

    /**
     * Cache fetched ad
     * @param adType ad type
     * @param placementName placement name used to identify custom ad unit. Can be null
     * @param deviceInfo device info used with adType field to identify the ad
     * @param adUnitId ad unit id
     * @param isRewarded true if rewarded ad
     * @param html ad html response
     * @param redirectMap offer redirect data map
     * @param offerMap offerId to offerData map
     * @param headerMap ad headers map. Used to read the NoMatchRequestPlan header.
     */
    private void cacheAd(@NonNull AdType adType,
                         @Nullable String placementName,
                         @Nullable DeviceInfo deviceInfo,
                         @Nullable String adUnitId,
                         Boolean isRewarded,
                         @NonNull String html,
                         Map<String, OfferRedirectData> redirectMap,
                         Map<String, OfferData> offerMap,
                         Map<String, Object> headerMap,
                         @NonNull AdController adController,
                         long loadingTime) {

        // only cache if caching is NOT disabled
        if (!GlobalSettings.getInstance().isPrefetchingDisabled()) {

            // Save ad in the cache
            String cacheKey = buildCacheKey(adType, placementName, deviceInfo, adUnitId, isRewarded);

            AgLog.d("Cached ad: " + cacheKey);

            // headerMap must not be null here. Its NoMatchRequestPlan value must be a String.
            Object noMatchRequestPlanParam = headerMap.get("NoMatchRequestPlan");
            if (noMatchRequestPlanParam != null) {
                parseRetryIntervals((String)noMatchRequestPlanParam);
            }

            // Replaces the placeholder or older entry. The new object starts with prefetching
            // false and failureCount 0, and that is what ends the fetching state on success.
            CachedAd cachedAd = new CachedAd(adType, placementName,
                    deviceInfo, adUnitId, isRewarded,
                    html, adController, loadingTime,
                    redirectMap, offerMap, headerMap);

            cachedAds.put(cacheKey, cachedAd);

            AgLog.d("AdManager.mCachedAds.size = " + cachedAds.size());
        }
    }

    /**
     * Retrieve cached ad data from the cache if exists. Don't take ad refresh state.
     * @param adType ad type
     * @param placementName placement name used to identify custom ad unit. Can be null
     * @param deviceInfo device info used with adType field to identify the ad. Can be null
     * @param adUnitId ad unit id. Can be null
     * @return ad data object, or null if it is not cached
     */
    public CachedAd getCachedAd(@NonNull AdType adType,
                                @Nullable String placementName,
                                @Nullable DeviceInfo deviceInfo,
                                @Nullable String adUnitId,
                                Boolean isRewarded) {
        String cacheKey = buildCacheKey(adType, placementName, deviceInfo, adUnitId, isRewarded);
        return cachedAds.get(cacheKey);
    }
	
	public Boolean isCachedAdsContainsKey(@NonNull AdType adType,
                                @Nullable String placementName,
                                @Nullable DeviceInfo deviceInfo,
                                @Nullable String adUnitId,
                                Boolean isRewarded) {
		// With prefetching disabled, every key counts as present.
		if (GlobalSettings.getInstance().isPrefetchingDisabled()) {
			return true;
		} else {
			String cacheKey = buildCacheKey(adType, placementName, deviceInfo, adUnitId, isRewarded);
			return cachedAds.containsKey(cacheKey);
		}
    }

    /**
     * Prefetch ad of a given type and properties
     * @param context ad context
     * @param adType ad type
     * @param placementName placement name used to identify custom ad unit. Can be null
     * @param deviceInfo device info used with adType field to identify the ad. Can be null
     * @param adUnitId ad unit id. Can be null
     * @param isRewarded true if rewarded ad
     * @param listener listener to get informed about prefetching progress
     */
    public void prefetchAd(@NonNull final Context context,
                           @NonNull final AdType adType,
                           @Nullable final String placementName,
                           @Nullable final DeviceInfo deviceInfo,
                           @Nullable final String adUnitId,
                           final Boolean isRewarded,
                           @Nullable final Listener listener) {

        String adCacheKey = buildCacheKey(adType, placementName, deviceInfo, adUnitId, isRewarded);

        // A placeholder is created so that the timer and the failure counting have an entry before
        // the first load finishes.
        if (!cachedAds.containsKey(adCacheKey)) {
            cachedAds.put(adCacheKey, new CachedAd(adType, placementName, deviceInfo, adUnitId, isRewarded));
        }

        final CachedAd cachedAd = cachedAds.get(adCacheKey);

        // pre-fetch ad of a given type
        final AdController adController = AdControllerFactory.getInstance().createController(
                adType, placementName, deviceInfo, adUnitId, context, isRewarded);

        adController.setListener(new AdController.Listener() {
            @Override
            public void onAdLoadingComplete(AdController sender, String html,
                                            Map<String, OfferRedirectData> offerRedirectDataMap,
                                            Map<String, OfferData> offerDataMap,
                                            Map<String, Object> headersMap,
                                            long loadingTime) {

                // cache ad now
                cacheAd(adType, placementName, deviceInfo, adUnitId, isRewarded,
                        html,
                        offerRedirectDataMap, offerDataMap, headersMap,
                        adController,
                        loadingTime);
                // Read again because cacheAd may have put a new object under this key.
                CachedAd adItem = getCachedAd(adType, placementName, deviceInfo, adUnitId, isRewarded);
                updateFailureState(adItem, true);

                if (listener != null) {
                    listener.onAdReady(
                            sender,
                            html,
                            offerRedirectDataMap,
                            offerDataMap,
                            headersMap,
                            false,
                            loadingTime);
                }
            }

            @Override
            public void onAdLoadingFailed(AdController sender, ErrorCode errorCode) {
                // update cache state
                CachedAd adItem = getCachedAd(adType, placementName, deviceInfo, adUnitId, isRewarded);
                // Only NoMatch counts toward backoff. Other errors just clear prefetching, so the
                // next timer tick may retry.
                if (ErrorCode.RESPONSE_NO_MATCH_ERROR.equals(errorCode)) {
                    // adjust failure state
                    updateFailureState(adItem, false);
                }
                if (adItem != null) {
                    adItem.prefetching = false;
                }

                if (listener != null) {
                    listener.onAdFailed(sender, errorCode);
                }
            }
        });

        // Set before requestAd, so a callback fired during requestAd can clear it without being
        // overwritten afterwards.
        cachedAd.prefetching = true;
        adController.requestAd();
    }

    public static final String PREFETCH_CONFIG_JSON = "prefetch_config.json";

    /**
     * Load prefetch config file and initiate ad prefetching procedure
     * @param context Android context
     */
    private void loadPrefetchConfig(Context context, InputStream is) {

        // load prefetch config
        final JSONObject json = readConfigJson(context, is);
        if (json == null) {
            AgLog.i("Could not load prefetch config file. No prefetching will be done");
        } else {

            // parse config json and prefetch ads based on parsed config
            Collection<PrefetchConfigUnit> units = parsePrefetchUnits(json);
            if (units == null) {
                AgLog.i("Failed to parse prefetch config file. No prefetching will be done");
            } else {
                for (PrefetchConfigUnit unit: units) {
                    AgLog.d("Pre-fetching ad unit: " + unit.toString());
                    // Config units never have a placement name. Their keys use "NULL" for it.
                    prefetchAd(
                            context,
                            unit.getAdType(),
                            null,
                            unit.getDeviceInfo(),
                            unit.getAdUnitId(),
                            unit.getIsRewarded(),
                            null);
                }
            }
        }

    }

    /**
     * Get ad of a given type
     * Returns cached ad of specified type if one exists, otherwise fetch it and return
     * @param context Android context
     * @param adType ad type to get
     * @param placementName placement name used to identify custom ad unit. Can be null
     * @param deviceInfo device info used with adType field to identify the ad
     * @param adUnitId ad unit id. Can be null
     * @param listener listener to get ad data
     */
    public void getAd(Context context,
                      @NonNull final AdType adType,
                      @Nullable final String placementName,
                      @Nullable final DeviceInfo deviceInfo,
                      @Nullable final String adUnitId,
                      Boolean isRewarded,
                      @NonNull final Listener listener) {
        // Check if we have any cached ad with this id
        CachedAd cachedAd = getCachedAd(adType, placementName, deviceInfo, adUnitId, isRewarded);
        // A null readyForUse means only a placeholder exists, so the ad is fetched live. An entry
        // already handed out (true) is returned again until a refresh replaces it.
        if (cachedAd == null || cachedAd.readyForUse == null) {

            // pre-fetch ad of a given type
            prefetchAd(
                    context,
                    adType,
                    placementName,
                    deviceInfo,
                    adUnitId,
					isRewarded,
                    new Listener() {
                        @Override
                        public void onAdReady(@NonNull AdController controller,
                                              @NonNull String html,
                                              Map<String, OfferRedirectData> offerRedirectDataMap,
                                              Map<String, OfferData> offerDataMap,
                                              Map<String, Object> headersMap,
                                              Boolean fromCache,
                                              long loadingTime) {

                            AgLog.d("Returning real time ad: " + buildCacheKey(adType, placementName, deviceInfo, adUnitId,isRewarded));

                            // notify listener
                            listener.onAdReady(
                                    controller,
                                    html,
                                    offerRedirectDataMap,
                                    offerDataMap,
                                    headersMap,
                                    false,
                                    loadingTime);

                            // start pre-fetching ad for a future
                            prefetchAd(
                                    context,
                                    adType,
                                    placementName,
                                    deviceInfo,
                                    adUnitId,							
									isRewarded,
                                    null);
                        }

                        @Override
                        public void onAdFailed(@NonNull AdController controller, ErrorCode errorCode) {
                            listener.onAdFailed(controller, errorCode);
                        }
                    });
        } else {
            // use cached ad

            cachedAd.readyForUse = true;
            AgLog.d("Returning cached ad: " + buildCacheKey(adType, placementName, deviceInfo, adUnitId, isRewarded));
            listener.onAdReady(cachedAd.controller,
                    cachedAd.html,
                    cachedAd.offerRedirectDataMap,
                    cachedAd.offerDataMap,
                    cachedAd.headersMap,
                    true,
                    cachedAd.loadingTime);

            // try pre-fetching ads for a future
            prefetchAd(context, adType, placementName, deviceInfo, adUnitId, isRewarded, null);
        }
    }

    /**
     * Listener interface
     */
    public interface Listener {
        void onAdReady(
                @NonNull AdController controller,
                @NonNull String html,
                Map<String, OfferRedirectData> offerRedirectDataMap,
                Map<String, OfferData> offerDataMap,
                Map<String, Object> headersMap,
                Boolean fromCache,
                long loadingTime);

        void onAdFailed(@NonNull AdController controller,
                        ErrorCode errorCode);
    }

    /**
     * Parse retry intervals map, based on the string retrieved from "NoMatchRequestPlan" header header
     * field
     * @param configString string containing next intervals to be parsed
     */
    private  void parseRetryIntervals(String configString) {

        // configLoaded is set before parsing, so only the first non-null plan is ever used, even a
        // malformed one.
        if (configLoaded || configString == null) {
            return;
        } else {
            configLoaded = true;
        }

        try {
            // Values are ms separated by ";". Example: "60000;3600000;7200000" sets keys 1–3 and
            // the default to 7,200,000. A shorter plan leaves higher keys as they were. A bad part
            // stops parsing, keeping the parts already stored and the old default.
            String[] parts = configString.split(";");
            if (parts != null && parts.length > 0) {
                int i = 0;
                for (String part : parts) {
                    i++;
                    Integer val = Integer.parseInt(part);
                    retryIntervals.put(i, val);
                }

                // i equals parts.length here, so the last interval also becomes the default for
                // higher counts.
                defaultCacheDuration = Integer.parseInt(parts[i - 1]);
            }
        } catch (Exception e) {
            // safely ignore
        }
    }

    /**
     * Load prefetch config file from assets directory
     * @param context Application context
     * @return json object containing parsed config file, null on any error (file does not exist,
     * cannot be read due to any reason, json is out f the format, and so on)
     */
    @Nullable
    private JSONObject readConfigJson(Context context, InputStream is) {
        JSONObject json = null;


        InputStream stream = null;
        try {

            // A supplied stream takes precedence over the asset file. Either one is closed in
            // finally.
            stream = (is != null) ? is : context.getResources().getAssets().open(PREFETCH_CONFIG_JSON);

            InputStreamReader inputStreamReader = new InputStreamReader(stream);
            BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
            StringBuilder stringBuilder = new StringBuilder();
            String line;
            while ((line = bufferedReader.readLine()) != null) {
                // readLine drops line breaks and the lines are joined without a separator. That is
                // fine for JSON unless a string value spans lines.
                stringBuilder.append(line);
            }

            json = new JSONObject(stringBuilder.toString());

        } catch (IOException e) {
            AgLog.e("Failed to read prefetch configuration file: " + e.getMessage());
        } catch (JSONException e) {
            AgLog.e("Invalid prefetch config file: " + e.getMessage());
        } catch (Exception e) {
            AgLog.e("Exception: " + e.getMessage());
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (Exception e) {
                    // safely ignore
                }
            }
        }

        return json;
    }

    /**
     * Parse prefetch config json and extract ad units to be used for prefetching
     * @param jsonToParse
     */
    @Nullable
    private Collection<PrefetchConfigUnit> parsePrefetchUnits(@NonNull JSONObject jsonToParse) {

        JSONArray array;
        try {
            array = jsonToParse.getJSONArray("units");
        } catch (Exception e) {
            AgLog.e("No units array in prefetch config file");
            // A missing or non-array "units" returns null. Bad entries inside the array are only
            // skipped.
            return null;
        }

        final Collection<PrefetchConfigUnit> parsedItems = new ArrayList<>(array.length());

        for (int i = 0; i < array.length(); i++) {
            JSONObject unitJson = null;

            try {
                unitJson = array.getJSONObject(i);
                PrefetchConfigUnit unit = PrefetchConfigUnit.fromJsonObject(unitJson);
                parsedItems.add(unit);
            } catch (Exception e) {
                // A unit that fails to parse is left out. If all fail, an empty list comes back,
                // not null.
                AgLog.w("Invalid prefetch config unit: " + unitJson + " (" + e.getMessage() + ")");
            }
        }

        return parsedItems;
    }


    /**
     * Instance of this class
     */
    private static final AdManager instance = new AdManager();
}
