/*
 * Keeps one video ad per key (ad type, placement, forced device, forced ad unit, rewarded flag) in
 * a static map and moves each through the DOWNLOADING, READY, RUNNING and FAILED states. A load
 * first tries HTML saved in the config directory; otherwise it asks the AdController, whose
 * response headers set limits and the HTML's video link is downloaded into an external cache
 * folder. The link is then swapped for a local file URI and the HTML is pre-rendered off screen
 * before listeners hear the ad is ready. Two static timers fail stalled loads, revive failed ads
 * after a no-match back-off, and trim the video cache. Persisted impression, click and play
 * counters decide whether an ad may load or show, and activity results come back as delayed click,
 * close and reward events.
 */
package com.velneza.sdk.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;

import com.velneza.sdk.common.AdType;
import com.velneza.sdk.common.AgLog;
import com.velneza.sdk.common.DeviceInfo;
import com.velneza.sdk.common.DeviceOrientation;
import com.velneza.sdk.common.ErrorCode;
import com.velneza.sdk.rest.AdApiServiceSimple;
import com.velneza.sdk.rest.ApiFactory;
import com.velneza.sdk.utils.GlobalSettings;
import com.velneza.sdk.utils.OfferData;
import com.velneza.sdk.utils.OfferRedirectData;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Implements TaskDelegate so that a VideoDownloadTask can hand its result back through
 * taskCompletionResult on the instance that started the download.
 */
public class VideoAd implements TaskDelegate {
    /**
     * Passed to the constructor by loadAdInternal, and the constructor calls getApplicationContext
     * on it, so setAppContext must run before the first load. The save and read helpers below also
     * skip all file work while it is null.
     */
    private static Context appContext;

    /**
     * Two minutes, in milliseconds. Ads still downloading after this time are marked as failed.
     */
    public static final int MAX_WAIT_BEFORE_FAIL = 120000;

    /**
     * Keyed like instancesByKey but always built with no forced device or ad unit. It is read only
     * when an instance is first created, so setIsCacheOnly must come before the first load of that
     * key.
     */
    private static Map<String, Boolean> cacheOnlyByKey = new ConcurrentHashMap<>();

    // Time to wait before retrying after a no-match when no interval is defined for that retry count. Defaults to 3 hours.
    private static int fallbackTtlMillis = 3 * 60 * 60 * 1000;
    /**
     * Becomes true on the first NoMatchRequestPlan header and is never reset, so any later plan is
     * ignored for the life of the process. This holds even when parsing stopped part way.
     */
    private static boolean retryIntervalsParsed = false;
    // Key: the number of retries. Value: The time to wait in milliseconds before going for the next try
    private static Map<Integer, Integer> retryIntervalsMillis = new ConcurrentHashMap<>();

    // Initialize default interval values
    static {
        // With these defaults the first no-match waits 1 minute, the second 1 hour and the third 3
        // hours. Any higher count has no entry and falls back to fallbackTtlMillis, so a fifth
        // no-match at time t allows a reload only after t + 3 h.
        retryIntervalsMillis.put(1, 1 * 60 * 1000);
        retryIntervalsMillis.put(2, 1 * 60 * 60 * 1000);
        retryIntervalsMillis.put(3, fallbackTtlMillis);
    }

    /**
     * Read and written from the main thread, the cleanup timer thread and the controller
     * callbacks. A new load sets DOWNLOADING, onAdReady sets READY and showInternal sets RUNNING.
     * A failure, the two-minute timeout or a missing video file sets FAILED.
     */
    protected AdState mState;
    /**
     * Set once when the instance is created. It is the key under which the pre-rendered web view
     * is stored in VideoAdViewManager and the value handed to the video activity so it can find
     * that view.
     */
    String adKey;
    /**
     * Holds HTML read from disk or delivered by the controller. Once the video is local, the
     * remote video link inside it has been replaced by a file URI, and that is the form saved to
     * disk and shown.
     */
    @Nullable
    protected String mCachedHtml;

    private Integer failCount;
    /**
     * Start of the current two-minute timeout window checked by cleanupTask. loadAdInternal and
     * onHtmlLoaded both reset it.
     */
    private Long loadStartTime = System.currentTimeMillis();
    /**
     * Set when a download completes. preRenderView uses it to size the short delay before
     * onAdReady.
     */
    private Long downloadEndTime = System.currentTimeMillis();
    private String placementName;
    /**
     * A copy-on-write list lets the notify loops iterate while addListener or removeListener
     * change the list from another thread.
     */
    protected CopyOnWriteArrayList<VelneZaListener> mListeners = new CopyOnWriteArrayList<>();
    /**
     * Instances are created on the first load of a key and reused by every later load, show and
     * lookup with the same key.
     */
    private static Map<String, VideoAd> instancesByKey = new ConcurrentHashMap<>();


    /**
     * Its single background thread runs cleanupTask every 30 seconds. clearAllListeners cancels
     * it, and a cancelled Timer cannot be rescheduled.
     */
    private static Timer cleanupTimer = new Timer();
    private static TimerTask cleanupTask = new TimerTask() {
        @Override
        public void run() {
            // Walks every known instance on the timer thread. The ConcurrentHashMap allows this
            // while the main thread adds instances.
            for (String key : instancesByKey.keySet()) {
                VideoAd videoAd = instancesByKey.get(key);
                // Because onHtmlLoaded restarts loadStartTime, the HTML request and the later
                // video download each get their own two minutes before the ad is marked FAILED.
                if (videoAd.mState == VideoAd.AdState.DOWNLOADING && System.currentTimeMillis() - videoAd.loadStartTime > MAX_WAIT_BEFORE_FAIL) {

                    // The state is checked again inside the lock because another thread may have
                    // finished or failed the load after the first check.
                    synchronized (videoAd.mState) {
                        if (videoAd.mState == VideoAd.AdState.DOWNLOADING) {
                            videoAd.mState = VideoAd.AdState.FAILED;
                        }

                    }
                }

                if (videoAd != null) {
                    // Back-off applies only after controller no-matches. Ads that failed for any
                    // other reason are revived on the next 30-second pass.
                    if (videoAd.noMatchCount > 0) {
                        // Set the amount of milliseconds to wait after X fails depending on how many fails were received
                        Integer retryIntervalInMillis = retryIntervalsMillis.get(videoAd.noMatchCount);

                        if (retryIntervalInMillis == null) {
                            retryIntervalInMillis = fallbackTtlMillis;
                        }

                        long nowTime = new Date().getTime();
                        // Example: noMatchCount 2 with noMatchTime at t gives an interval of
                        // 3,600,000 ms. Until t + 1 h, reviveTime exceeds now and the ad is
                        // skipped.
                        long reviveTime = videoAd.noMatchTime.getTime() + retryIntervalInMillis;

                        if (reviveTime > nowTime) {
                            // Not yet time to revive
                            continue;
                        }
                    }

                    // Revive ad if the code reached here
                    if (videoAd.mState == VideoAd.AdState.FAILED) {
                        // Revives only FAILED ads. loadAd builds the key without forced device or
                        // ad unit, so the reload goes through that key.
                        AgLog.d("(" + videoAd.adType + "|" + videoAd.rewarded + "|" + videoAd.placementName + ") Video ad Failed - Recover it !!!");
                        VideoAd.loadAd(videoAd.adType, videoAd.rewarded, videoAd.placementName);
                    }

                }


            }
        }
    };


    /**
     * Created per instance by AdControllerFactory. controllerListener receives its HTML or error
     * callbacks.
     */
    private AdController controller;
    private AdType adType;

    /**
     * Copied from cacheOnlyByKey when the instance is created. While true, firstCheck stays true
     * so every load rereads disk, getCachedHtmlName picks a random HTML variant, and preRenderView
     * writes nothing back.
     */
    private boolean cacheOnly = false;

    /**
     * Only stored here and passed to VideoAdActivity when the ad is shown. setSkipVideo changes it
     * on an existing instance.
     */
    private boolean skipVideo = false;

    /**
     * Only ".mp4" names are listed. Files with the other extensions that extractVideoUrl accepts
     * are therefore never touched by either cache cleanup.
     */
    private static FilenameFilter mp4Filter = new FilenameFilter() {
        @Override
        public boolean accept(File file, String name) {
            return name.endsWith(".mp4");
        }
    };

    // Periodically trims the video file cache
    private static Timer cacheTimer = new Timer();

    /**
     * Runs on cacheTimer's own thread, separate from cleanupTimer, so clearAllListeners leaves
     * cache trimming running.
     */
    private static TimerTask cacheTask = new TimerTask() {
        @Override
        public void run() {
            // Age-based deletion runs first, so the count limit is applied only to files younger
            // than 30 days.
            cleanupStaleCache();
            cleanupCacheByCount();
        }
    };

    static {
        // Both timers start in this static block when the class is first loaded. The first cleanup
        // pass comes 30 seconds later and the first cache trim 3 minutes later.
        cleanupTimer.schedule(cleanupTask, 30000, 30000);
        cacheTimer.schedule(cacheTask, 180000, 180000); //Run the cleanups every 3 minutes
    }

    // Default: keep the 15 most recently modified video files in cache
    private static Integer videoCacheLimit = 15;
    /**
     * Maps a download reference (the hashCode of the video URL) to the HTML that requested it. An
     * entry is added when a download starts and removed when a successful completion is handled.
     */
    @NonNull
    private Map<Integer, String> pendingDownloads = new HashMap<>();
    /**
     * Offer data taken from the HTML, either by the controller or by the extract calls on cached
     * HTML. preRenderView hands both maps to the web view.
     */
    Map<String, OfferRedirectData> offerRedirectDataMap;
    Map<String, OfferData> offerDataMap;
    /**
     * Set only from the VideoForceOrientation header and passed unchanged to VideoAdActivity.
     */
    String forceOrientation;
    /**
     * Set only from the VideoTilt header, which must already hold a DeviceOrientation, and passed
     * to VideoAdActivity.
     */
    @Nullable DeviceOrientation tilt;
    /**
     * Semicolon-separated retry intervals from the NoMatchRequestPlan header, parsed by
     * applyNoMatchPlan.
     */
    private String noMatchRequestPlan;
    /**
     * The play-limit window. "Day" means a calendar day; any other value means a window of
     * timeframeCount hours. onHtmlLoaded defaults it to "Day" when the header is absent.
     */
    private String timeframeType;
    private Integer timeframeCount;
    /**
     * Maximum plays per window. While null, isUnderPlayLimit always allows play and
     * recordVideoPlayed records nothing.
     */
    private Integer timeframeLimit;
    /**
     * Comes from the RewardedVideoCurrencyAmount header or the saved currency file, and is
     * reported through onRewardedSucceeded.
     */
    private int rewardAmount;
    @Nullable private String rewardName;
    /**
     * Always overwritten by the constructor argument, which becomes the last part of the instance
     * key.
     */
    private Boolean rewarded = true;
    // Maximum age of the cached response files. Default is 24 h.
    private static Integer matchResponseExpiryMillis = 24 * 60 * 60 * 1000;

    /**
     * Defaults to 15. It is replaced by the VideoMaxImpressionsWithoutClick header, which is also
     * persisted, and the persisted value is reloaded on the first load of a session.
     */
    private int maxImpressionsWithoutClick = 15;
    /**
     * Default 0.01, meaning at least one click per 100 impressions once the impression limit is
     * passed.
     */
    private Double minCtrAfterClick = 0.01;

    //flag to indicate first time load in this ad session (since app start)
    private boolean firstCheck = true;

    // State properties for backing off video requests after receiving an "unfilled" ad
    private int noMatchCount = 0;
    /**
     * Time of the latest no-match. It is set together with noMatchCount, so it is non-null
     * whenever the count is above zero, and onAdReady clears both.
     */
    private Date noMatchTime;
    /**
     * The controller reports here. Success continues in onHtmlLoaded and failure ends in
     * notifyLoadingFailed.
     */
    private AdController.Listener controllerListener = new AdController.Listener() {
        @Override
        public void onAdLoadingComplete(AdController sender, String html, Map<String, OfferRedirectData> offerRedirectDataMap, Map<String, OfferData> offerDataMap, Map<String, Object> headersMap, long loadingTimeMs) {
            AgLog.d("(" + rewarded + "|" + placementName + ") VideoAd HTML onAdLoadingComplete");
            onHtmlLoaded(html, offerRedirectDataMap, offerDataMap, headersMap);
        }

        @Override
        public void onAdLoadingFailed(AdController sender, ErrorCode errorCode) {
            AgLog.d("(" + rewarded + "|" + placementName + ") VideoAd HTML onAdLoadingFailed");

            // Only a no-match response advances the back-off used by cleanupTask. Other errors
            // just fail the load.
            if (ErrorCode.RESPONSE_NO_MATCH_ERROR.equals(errorCode)) {
                noMatchCount++;
                noMatchTime = new Date();
            }

            notifyLoadingFailed();
        }
    };
    /**
     * Counts rewards earned while no listener was registered. addListener drains it by calling
     * notifyRewarded once per queued event.
     */
    private AtomicInteger pendingRewardEvents = new AtomicInteger(0);

    @NonNull
    private final Context context;

    /**
     * Private because instances are created only by loadAdInternal, which also registers them in
     * instancesByKey.
     */
    private VideoAd(@NonNull Context context, @NonNull AdType adType, @Nullable String placementName, Boolean isRewarded) {
        this.adType = adType;
        this.placementName = placementName;
        this.rewarded = isRewarded;
        // Keeping the application context avoids holding an Activity for the life of this static
        // cache.
        this.context = context.getApplicationContext();

        // The two null arguments leave platform and ad unit unset here. loadAdInternal applies the
        // forced values right after creating the instance.
        controller = AdControllerFactory.getInstance().createController(adType, placementName, null, null, context, isRewarded);
        controller.setListener(controllerListener);

        this.failCount = 0;
    }

    static void setAppContext(@NonNull Context context) {
        appContext = context;
    }

    /**
     * Public-facing load with no forced device or ad unit. The cleanup timer also uses it to
     * revive failed ads.
     */
    static void loadAd(AdType adType, Boolean rewarded, String placementName) {
        loadAdInternal(null, null, adType, placementName, rewarded);
    }

    /**
     * Creates or reuses the instance for the key and moves it to DOWNLOADING. On a session's first
     * load it tries saved HTML and otherwise asks the controller. Completion arrives later through
     * the controller listener, the offer check or a download task, never as a return value.
     */
    static void loadAdInternal(@Nullable DeviceInfo forcedDeviceInfo, @Nullable String forcedAdUnitId, AdType adType, String placementName, Boolean rewarded) {
        String key = buildKey(adType, placementName, forcedDeviceInfo, forcedAdUnitId, rewarded);

        VideoAd videoAd = instancesByKey.get(key);

        if (videoAd == null) {
            videoAd = new VideoAd(appContext, adType, placementName, rewarded);
            videoAd.adKey = key;
            instancesByKey.put(key, videoAd);

            videoAd.mState = VideoAd.AdState.DOWNLOADING;

            videoAd.controller.setPlatform(forcedDeviceInfo);
            videoAd.controller.setAdUnitId(forcedAdUnitId);

            // Only the setting stored for this exact key applies; when none is stored the ad is
            // not cache-only.
            videoAd.cacheOnly = cacheOnlyByKey.get(key) != null ? cacheOnlyByKey.get(key) : false;

        } else {

            // An ad already downloading or waiting to be shown is left alone, so repeated load
            // calls do nothing.
            if (videoAd.mState == AdState.DOWNLOADING || videoAd.mState == AdState.READY) {
                return;
            } else if (videoAd.mState == AdState.RUNNING) {

                // Moving from RUNNING (just shown) back to DOWNLOADING starts loading the next ad.
                // The recheck inside the lock stops two threads from both starting a load.
                synchronized (videoAd.mState) {
                    if (videoAd.mState != AdState.RUNNING)
                        return;
                    videoAd.mState = AdState.DOWNLOADING;
                }

            } else if (videoAd.mState == AdState.FAILED) {

                synchronized (videoAd.mState) {
                    if (videoAd.mState != AdState.FAILED)
                        return;
                    videoAd.mState = AdState.DOWNLOADING;
                }
            }
        }

        // The two-minute download timeout counts from this load.
        videoAd.loadStartTime = System.currentTimeMillis();
        // Request ad
        AgLog.d("(" + videoAd.rewarded + "|" + videoAd.placementName + ") Calling to videoAd.mAdController.requestAd()");

        // firstCheck is the only way into the disk path. Outside cache-only mode it is cleared at
        // once, so later loads in the same session always go to the controller.
        if (videoAd.firstCheck) {
            //the cache is checked again on later loads only in cache only mode
            if (!videoAd.cacheOnly) {
                videoAd.firstCheck = false;
            }

            String cachedHtml = null;
            // A cache-only instance gets a randomly chosen variant name here. A missing or expired
            // file yields null and falls through to the controller.
            String htmlFileName = getCachedHtmlName(videoAd.adType, videoAd.rewarded, videoAd.placementName);
            if (htmlFileName != null) {
                cachedHtml = readCachedContent(htmlFileName);
            }

            // Getting the stored limits
            Integer maxImp = VelneZa.getInstance().getIntProperty("maxImpressionCounter");
            // Only these two limits come from persisted properties on the disk path. The
            // timeframe, reward and orientation headers are not replayed from cache.
            if (maxImp != null)
                videoAd.maxImpressionsWithoutClick = maxImp;

            Double minCtr = VelneZa.getInstance().getDoubleProperty("minCtrAfterClick");
            if (minCtr != null)
                videoAd.minCtrAfterClick = minCtr;

            // Use the cached content unless the user is blocked
            if (cachedHtml != null && !isUserBlocked(videoAd)) {
                AgLog.d("(" + videoAd.adType + "|" + videoAd.rewarded + "|" + videoAd.placementName + ") Take HTML " + htmlFileName + " from FileSystem !!!");
                // Saved HTML already refers to a local video file URI, so no download step
                // follows. isReady later checks that the file still exists.
                videoAd.mCachedHtml = cachedHtml;
                // Offer data is rebuilt from the cached HTML because the controller's maps are not
                // saved with it.
                videoAd.offerRedirectDataMap = OfferRedirectData.extractOfferRedirectData(videoAd.mCachedHtml);
                videoAd.offerDataMap = OfferData.extractOfferData(videoAd.mCachedHtml);

                // Only rewarded full-screen video has a currency file; the saved value is
                // "name|amount".
                String currencyNamePropertyFileName = getCurrencyFileName(videoAd.adType, videoAd.rewarded);
                if (currencyNamePropertyFileName != null) {
                    String currencyNameProperty = readCachedContent(currencyNamePropertyFileName);
                    if (currencyNameProperty != null) {
                        //format is like this: name|amount
                        String[] currencyValues = currencyNameProperty.split("\\|");

                        // Anything other than exactly two parts is ignored and the reward fields
                        // keep their current values.
                        if (currencyValues.length == 2) {
                            videoAd.rewardName = currencyValues[0];

                            // An amount that does not parse as an int leaves rewardAmount
                            // unchanged.
                            try {
                                videoAd.rewardAmount = Integer.parseInt(currencyValues[1]);
                            } catch (Exception e) {

                            }

                        }
                    }
                }

                // Only the first entry returned by the map's iterator is checked with the server.
                // Success renders the cached HTML and failure falls back to requestFromController.
                if (videoAd.offerDataMap != null && videoAd.offerDataMap.size() > 0) {
                    Map.Entry<String, OfferData> entry = videoAd.offerDataMap.entrySet().iterator().next();
                    if (entry.getValue() != null)
                        checkOffer(entry.getValue(), new OfferCheckListener(videoAd));
                    else //No offerData, render it...
                        (new OfferCheckListener(videoAd)).scheduleRender();
                } else //No offerData, render it...
                    (new OfferCheckListener(videoAd)).scheduleRender();
            } else { //Take HTML from Server
                // A status toast is shown whenever the saved HTML could not be used, whether it
                // was missing, expired or the user is blocked.
                requestFromController(videoAd);
                OfferData.showOfferDataStatusToastMsg(appContext, OfferData.CacheStatus.CacheHtmlNotExist);
            }

        } else { // Request ad from the controller after this is not the first time loading in this session
            // Reached on every load after the first in a non-cache-only session.
            requestFromController(videoAd);
        }


    }

    /**
     * A blocked user gets no request and no callback, so the instance stays DOWNLOADING until
     * cleanupTask times it out to FAILED and then reloads it.
     */
    private static void requestFromController(VideoAd videoAd) {
        if (!isUserBlocked(videoAd))
            videoAd.controller.requestAd();
    }

    // Call the api to inform the server that the user is blocked
    private static void reportBlockedUser() {
        // The server is told at most once per stored property. The flag is written before the
        // call, so a failed report is not retried.
        VelneZa velneZa = VelneZa.getInstance();

        Integer isServerUpdated = velneZa.getIntProperty("isServerUpdatedTheUserIsBlocked");

        if (isServerUpdated == null) {
            velneZa.setIntProperty("isServerUpdatedTheUserIsBlocked", 1);
            ApiFactory.getInstance().createAdApiService().reportDeviceInfo(null, null, null, 0);
        }


    }

    // Checks if the user should be blocked depending on the imp' and click counters
    private static boolean isUserBlocked(VideoAd videoAd) {

        // Only AdType.VIDEO is ever blocked, matching the counters, which are incremented only for
        // that type.
        if (videoAd.adType == AdType.VIDEO) {
            VelneZa velneZa = VelneZa.getInstance();

            Integer impressionCounter = velneZa.getIntProperty("impressionWithoutClickCounter");
            Integer clickCounter = velneZa.getIntProperty("clickCounter");

            if (impressionCounter != null) {
                // Example with the default limit of 15: 15 impressions and no click counter blocks
                // the user. Note this test uses >= while the click-rate test below uses >.
                if (impressionCounter >= videoAd.maxImpressionsWithoutClick && clickCounter == null) {
                    reportBlockedUser();
                    return true;
                } else if (impressionCounter > videoAd.maxImpressionsWithoutClick && clickCounter != null && clickCounter > 0 && videoAd.minCtrAfterClick != null) {
                    // Example with minCtrAfterClick 0.01: 1 click in 40 impressions is 0.025, so
                    // not blocked; 1 click in 200 is 0.005, so blocked and reported.
                    Boolean shouldBeBlocked = ((float) clickCounter / impressionCounter) < videoAd.minCtrAfterClick;

                    if (shouldBeBlocked)
                        reportBlockedUser();

                    return shouldBeBlocked;
                }
            }
        }

        return false;
    }

    /**
     * The instance must already exist from a load; otherwise only an error is logged and the
     * listener is dropped.
     */
    static void addListener(@NonNull VelneZaListener listener, AdType adType, String placementName, Boolean rewarded) {
        VideoAd videoAd = getVideoAdInstance(null, null, adType, placementName, rewarded);
        if (videoAd != null) {
            // A listener is added only when none is registered, so a second listener is ignored
            // while the first stays.
            if (videoAd.mListeners.size() == 0)
                videoAd.mListeners.add(listener);

            // send pending events
            while (videoAd.pendingRewardEvents.get() > 0) {
                // Each successful decrement delivers one queued reward. The else branch restores
                // the counter if it was already below zero.
                if (videoAd.pendingRewardEvents.getAndDecrement() >= 0) {
                    videoAd.notifyRewarded();
                } else {
                    videoAd.pendingRewardEvents.incrementAndGet();
                }
            }
        } else {
            AgLog.e("Instance not exists - please call VelneZa.cache... Before !!!");
        }
    }

    /**
     * Removing requires an existing instance; otherwise the missing-instance error is logged.
     */
    static void removeListener(@NonNull VelneZaListener listener, AdType adType, String placementName, Boolean rewarded) {
        VideoAd videoAd = getVideoAdInstance(null, null, adType, placementName, rewarded);
        if (!isInstanceMissing(videoAd))
            videoAd.mListeners.remove(listener);
    }

    static Boolean show(@NonNull Activity activity, String placementName, Boolean rewarded) {
        return showInternal(activity, placementName, rewarded, null, null, false);
    }

    /**
     * Launches the video activity with the cached HTML and marks the ad RUNNING. It then counts
     * the impression and the play and immediately starts loading the next ad. It returns false,
     * with no side effects, when no ready instance exists.
     */
    static Boolean showInternal(@NonNull Activity activity, String placementName, Boolean rewarded, DeviceInfo forcedDeviceInfo, String forcedAdUnitId, Boolean openAlways) {
        VideoAd videoAd = getVideoAdInstance(forcedDeviceInfo, forcedAdUnitId, AdType.VIDEO, placementName, rewarded);
        if (videoAd != null && isReady(AdType.VIDEO, placementName, rewarded)) {
            AgLog.d("(" + videoAd.rewarded + "|" + videoAd.placementName + ") Show Video !!! ############");
            // The activity receives the final HTML with its local video URI, plus the adKey under
            // which preRenderView stored the pre-rendered web view.
            VideoAdActivity.launchVideoAdForResult(activity, videoAd.mCachedHtml, forcedDeviceInfo, forcedAdUnitId, videoAd.tilt, videoAd.forceOrientation, videoAd.adKey, videoAd.skipVideo, openAlways);

            // The state must be RUNNING before the reload below, because loadAdInternal turns only
            // RUNNING or FAILED into a new download.
            synchronized (videoAd) {
                videoAd.mState = AdState.RUNNING;
            }

            // These persisted counters feed isUserBlocked and isUnderPlayLimit on later loads and
            // shows.
            incrementImpressionCounter(videoAd);
            recordVideoPlayed(videoAd);

            //Load new content to cache for the next use
            loadAdInternal(forcedDeviceInfo, forcedAdUnitId, AdType.VIDEO, placementName, rewarded);
            // Reaching here means the activity was launched, even if the follow-up load was
            // skipped.
            return true;
        } else {
            return false;
        }
    }

    static Boolean show(@NonNull Fragment fragment, @Nullable String placementName, Boolean rewarded) {
        return showInternal(fragment, placementName, rewarded, null, null, false);
    }

    /**
     * Delegates with the fragment's host activity.
     */
    static Boolean showInternal(@NonNull Fragment fragment, @Nullable String placementName, @NonNull Boolean rewarded, @Nullable DeviceInfo forcedDeviceInfo, @Nullable String forcedAdUnitId, Boolean openAlways) {
        return showInternal(fragment.getActivity(), placementName, rewarded, forcedDeviceInfo, forcedAdUnitId, openAlways);
    }

    /**
     * Besides clearing listeners, this cancels cleanupTimer for good. After it, stalled downloads
     * are no longer failed and failed ads are no longer revived automatically.
     */
    static void clearAllListeners() {
        cleanupTimer.cancel();

        for (String key : instancesByKey.keySet()) {
            VideoAd videoAd = instancesByKey.get(key);
            videoAd.mListeners.clear();
        }
    }

    /**
     * Checks run in order: play limit, then whether the local video file of a READY ad still
     * exists, then network. A READY ad whose file was trimmed is set to FAILED so cleanupTask
     * reloads it.
     */
    public static Boolean isReady(AdType adType, String placementName, Boolean isRewarded) {
        VideoAd videoAd = VideoAd.getVideoAdInstance(null, null, adType, placementName, isRewarded);
        if (!isInstanceMissing(videoAd) && videoAd.mCachedHtml != null) {
            // Example: type "Day", limit 3 and 3 plays today makes the ad unavailable until the
            // calendar day changes.
            if (!videoAd.isUnderPlayLimit()) {
                return false;
            } else if ((videoAd.mCachedHtml != null) && (videoAd.mState == AdState.READY) && !isCacheFileExisting(videoAd)) {
                videoAd.mState = AdState.FAILED;
                return false;
            } else if (!isNetworkConnected(videoAd)) {
                return false;
            } else {
                return videoAd.mState == AdState.READY;
            }
        }

        return false;
    }

    public static Boolean isDownloading(AdType adType, Boolean isRewarded) {
        return isDownloading(adType, null, isRewarded);
    }

    /**
     * Uses the key with no forced device or ad unit.
     */
    public static Boolean isDownloading(AdType adType, String placementName, Boolean isRewarded) {
        VideoAd videoAd = getVideoAdInstance(null, null, adType, placementName, isRewarded);

        return isInstanceMissing(videoAd) ? false : videoAd.mState == AdState.DOWNLOADING;
    }

    // Call this method to make sure a VideoAd instance is not null, it logs an error otherwise to help
    // find where the error occured if it does
    private static Boolean isInstanceMissing(@Nullable VideoAd videoAd) {
        // Logs so that calls made before any load can be traced.
        if (videoAd == null) {
            AgLog.e("Instance not exists - please call VelneZa.cache... Before !!!");
            return true;
        } else {
            return false;
        }
    }

    /**
     * Only instances keyed without forced device or ad unit get events. new Handler() binds to the
     * calling thread's Looper, so this must be called on a Looper thread such as the main thread.
     */
    static void handleActivityResult(int requestCode, int resultCode, Intent data, String placementName, Boolean rewarded) {
        VideoAd videoAd = getVideoAdInstance(null, null, AdType.VIDEO, placementName, rewarded);
        if (!isInstanceMissing(videoAd)) {
            AgLog.d("VideoAd.sendEventsToListeners ");
            // Results for other request codes are ignored.
            if (requestCode == VideoAdActivity.ACTIVITY_REQUEST_CODE) {
                boolean rewardFlag = VideoAdActivity.isRewardComplete(data);
                // The 200 ms delay puts the reward, click or close events after the current
                // callback instead of inside it.
                Handler handler = new Handler();
                handler.postDelayed(new SendEventRunnable(videoAd, resultCode, rewardFlag), 200);
            }
        }
    }

    /**
     * Returns an HTML snippet only in debug builds, otherwise an empty string. The isUserBlocked
     * call can itself trigger the one-time blocked-user report.
     */
    public static String getStatusStr(@Nullable DeviceInfo device, @Nullable String adUnitId, AdType adType, String placementName, Boolean isRewarded) {
        StringBuilder stringBuilder = new StringBuilder("");

        if (GlobalSettings.getInstance().isDebug()) {
            VelneZa velneZa = VelneZa.getInstance();
            Integer impressionCounter = velneZa.getIntProperty("impressionWithoutClickCounter");
            Integer clickCounter = velneZa.getIntProperty("clickCounter");

            stringBuilder.append("<big><b>Impression Counter = </b></big>" + (impressionCounter == null ? "null" : impressionCounter));
            stringBuilder.append("<br /> <big><b>Click Counter = </b></big> = " + (clickCounter == null ? "null" : clickCounter));

            String key = buildKey(adType, placementName, device, adUnitId, isRewarded);
            VideoAd videoAd = instancesByKey.get(key);

            if (videoAd != null) {
                stringBuilder.append("<br /> <big><b>Max Impression Counter = " + videoAd.maxImpressionsWithoutClick + "</b></big>");
                stringBuilder.append("<br /> <big><b>Min Ctr After Click = " + videoAd.minCtrAfterClick + "</b></big>");
                stringBuilder.append("<br /> <big><b>isUserShouldBeBlocked = " + (isUserBlocked(videoAd) ? "<font color=\"red\">TRUE</font>" : "FALSE") + "</b></big>");
            }
        }

        return stringBuilder.toString();
    }

    /**
     * Looks up an instance without creating one, so null means no load has happened for this key.
     */
    protected static VideoAd getVideoAdInstance(@Nullable DeviceInfo device, @Nullable String adUnitId, AdType adType, String placementName, Boolean isRewarded) {
        String key = buildKey(adType, placementName, device, adUnitId, isRewarded);
        return instancesByKey.get(key);
    }

    private static String buildKey(@NonNull AdType adType, @Nullable String placementName, @Nullable DeviceInfo forcedDeviceInfo, @Nullable String forcedAdUnitId, Boolean rewarded) {
        // Example: placement "Home", no forced device or ad unit, rewarded true gives the adType
        // text, then "-Home-", the DeviceInfo.UNKNOWN text and "-NULL-1". A null placement becomes
        // "NULL", and a null rewarded value would throw during unboxing.
        return String.format("%s-%s-%s-%s-%d", adType, placementName == null ? "NULL" : placementName, forcedDeviceInfo != null ? forcedDeviceInfo.toString() : DeviceInfo.UNKNOWN, forcedAdUnitId == null ? "NULL" : forcedAdUnitId, rewarded ? 1 : 0);
    }

    /**
     * Any failure while querying ConnectivityManager counts as not connected.
     */
    private static boolean isNetworkConnected(VideoAd videoAd) {
        try {
            ConnectivityManager cm = (ConnectivityManager) videoAd.context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetwork = cm.getActiveNetworkInfo();

            return (activeNetwork != null && activeNetwork.isConnected());
        } catch (Exception e) {
            return false;
        }
    }

    // Checks if a video file already exists
    private static boolean isCacheFileExisting(VideoAd videoAd) {
        // Once the video is local, the first link extractVideoUrl finds in mCachedHtml is the file
        // URI.
        if (videoAd == null || videoAd.mCachedHtml == null)
            return false;

        File path = getCacheFolder();
        if (path != null) {
            try {
                String fileUrl = videoAd.extractVideoUrl(videoAd.mCachedHtml);

                if (fileUrl == null)
                    return false;
                // The slice starts at the last slash, for example "/123.mp4". File joins it onto
                // the folder path, so it names the downloaded file inside the cache folder.
                String fileName = fileUrl.contains(".") ? fileUrl.substring(fileUrl.lastIndexOf("/")) : "";
                return new File(path.getPath(), fileName).exists();
            } catch (Exception e) {

            }
        }

        return false;
    }

    /**
     * Deletes .mp4 files whose last-modified time is more than 30 days old. Errors, including a
     * null listing, are logged and the pass ends.
     */
    private static void cleanupStaleCache() {
        try {
            File path = getCacheFolder();
            if (path != null) {
                File[] filesInCache = path.listFiles(mp4Filter);

                AgLog.d("Starting video cache cleanup with " + filesInCache.length + " files");

                long currentTime = new Date().getTime();

                //Goes through all the files that were saved in video cache
                for (File file : filesInCache) {
                    //expire files 30 days from last modified timestamp
                    long expiryTime = file.lastModified() + 30L * 24 * 60 * 60 * 1000;

                    if (expiryTime < currentTime) {
                        if (!file.delete())
                            AgLog.d("Could not delete " + file.getAbsolutePath() + " from video cache folder");
                        else
                            AgLog.d("Deleted file " + file.getAbsolutePath() + " from video cache folder");
                    } else {
                        // The remaining lifetime is logged in whole days, rounded down.
                        AgLog.d("File " + file.getAbsolutePath() + " has not yet expired. TTL=" + TimeUnit.MILLISECONDS.toDays(expiryTime - currentTime));
                    }
                }

                AgLog.d("Completed video cache cleanup");
            }

        } catch (Exception e) {
            AgLog.e("VideoAd.cleanupCacheStale : " + e);
        }
    }

    /**
     * Deletes the oldest files from the video cache, keeping only the videoCacheLimit most recent ones around
     */
    private static void cleanupCacheByCount() {
        // Keeps the newest videoCacheLimit files and deletes the rest. The limit is static and can
        // be changed by the VideoCacheLimit header between runs.
        File path;
        try {
            path = getCacheFolder();
            if (path != null) {
                File[] files = path.listFiles(mp4Filter);
                // Number of most recently modified files to keep
                int videoCacheLimit = VideoAd.videoCacheLimit;
                // Example: with a limit of 15, 14 files are all kept. Exactly 15 files are sorted
                // but none is deleted, because the loop starts at index 15.
                if (files.length < videoCacheLimit) {
                    AgLog.d("All " + files.length + " cached video files will be kept (below file count limit)");
                } else {
                    Arrays.sort(files, new Comparator<File>() {
                        public int compare(File o1, File o2) {
                            return compareByLastModified(o1, o2);
                        }

                        public int compareByLastModified(File f1, File f2) {
                            // Comparing f2 against f1 sorts newest first, so the oldest files end
                            // up at the indexes the loop deletes.
                            return Long.valueOf(f2.lastModified()).compareTo(f1.lastModified());
                        }
                    });

                    // Example: 20 files and a limit of 15 deletes indexes 15 through 19, the five
                    // oldest. A failed delete is logged and the loop continues.
                    for (int i = videoCacheLimit; i < files.length; i++) {
                        AgLog.d("Deleting cached video file \"" + files[i].getAbsolutePath() + "\"");
                        if (!files[i].delete()) {
                            AgLog.i("Failed to delete cached video file \"" + files[i].getAbsolutePath() + "\"");
                        }
                    }
                }
            }

        } catch (Exception e) {
            AgLog.e("VideoAd.cleanupCacheLimitFilesCount : " + e);
        }
    }

    /**
     * Returns the "VelneZa" folder under the external cache directory, creating it if needed. It
     * returns null when external storage is unavailable, when a file has that name, or when the
     * folder cannot be created. Callers then treat video as unusable.
     */
    private static File getCacheFolder() {
        // The folder lives under the external cache directory, which is separate from the config
        // directory used for saved HTML and currency files.
        try {
            Context context = VelneZa.getInstance().getContext();
            File externalCache = context.getExternalCacheDir();

            if (externalCache == null) {
                AgLog.e("Cannot use video without external storage device !!!");
                return null;
            }

            // A null return makes downloadVideo fail the load and makes both cleanups skip their
            // pass.
            File videoCacheFolder = new File(externalCache, "VelneZa");

            //cache folder was there, and already exists as a directory
            if (videoCacheFolder.exists() && videoCacheFolder.isDirectory())
                return videoCacheFolder;

                //cache folder was there, but it's a file, not a folder
            else if (videoCacheFolder.exists() && !videoCacheFolder.isDirectory())
                AgLog.e("Cannot create video cache folder : '" + videoCacheFolder.getAbsolutePath() + "' - File with the same name exists !");

                //if we can't create the cache folder, assume we can't use video
            else if (!videoCacheFolder.mkdir())
                AgLog.e("Cannot create video cache folder : '" + videoCacheFolder.getAbsolutePath() + "'");

                //Could create the cache dir, so return reference
            else
                return videoCacheFolder;
        } catch (Exception e) {
            AgLog.e("VideoAd.createCacheFolder : " + e);
        }

        return null;
    }

    /**
     * Saves HTML to the config directory; nothing is written while appContext is null.
     */
    private static void saveVideoContent(String fileName, String html) {
        if (appContext != null)
            writeContent(fileName, html);
    }

    /**
     * Stores the reward as "name|amount", the format loadAdInternal splits on "|". A null name is
     * written as the text "null".
     */
    private static void saveCacheEntry(String fileName, String name, int amount) {
        if (appContext != null) {
            String data = name + "|" + amount;
            writeContent(fileName, data);
        }
    }

    private static String readCachedContent(String fileName) {
        String str = null;

        if (appContext != null) {
            // Uses the static response expiry, 24 hours by default or the
            // VideoMatchResponseExpiration header value, so an older file reads as absent.
            str = readCacheContent(matchResponseExpiryMillis, fileName);
        }

        return str;
    }

    /**
     * Maps a type and reward flag to a saved-HTML file name. It returns null when either argument
     * is null or the type has no file.
     */
    private static String getCachedHtmlName(AdType adType, Boolean rewarded, String placementName) {
        String videoHtmlFileName = null;

        if (rewarded != null && adType != null) {

            VideoAd videoAd = getVideoAdInstance(null, null, adType, placementName, rewarded);

            // Cache-only instances use a random variant on every call, so consecutive loads may
            // read different files.
            if (videoAd != null && videoAd.cacheOnly) {
                videoHtmlFileName = pickHtmlName(adType, rewarded);
            } else if (rewarded && adType.equals(AdType.VIDEO)) {
                // Outside cache-only mode the name depends only on type and reward flag, so every
                // placement of the same type shares one saved file.
                videoHtmlFileName = "velneza_rewarded_video.html";
            } else if (!rewarded && adType.equals(AdType.VIDEO)) {
                videoHtmlFileName = "velneza_interstitial_video.html";
            } else if (adType.equals(AdType.VIDEO_MPU)) {
                videoHtmlFileName = "velneza_mpu_video.html";
            } else if (adType.equals(AdType.VIDEO_ICON)) {
                videoHtmlFileName = "velneza_icon_video.html";
            }
        }

        return videoHtmlFileName;
    }

    /**
     * Only rewarded full-screen video gets a currency file, so the name and amount are restored
     * for that case alone.
     */
    private static String getCurrencyFileName(AdType adType, Boolean rewarded) {
        //No currency file for interstitials
        if (rewarded != null && adType != null && rewarded && adType.equals(AdType.VIDEO))
            return "velneza_rewarded_video_currency.txt";

        return null;
    }

    private static String pickHtmlName(AdType adType, Boolean rewarded) {
        Random rand = new Random();
        // nextInt(2) yields 0 or 1 with equal chance. Example: rewarded video gives
        // "velneza_rewarded_video.html" or "velneza_rewarded_video2.html".
        int variantNum = rand.nextInt(2);

        String postFix = "";
        if (variantNum == 1)
            postFix = "2";

        if (rewarded && adType.equals(AdType.VIDEO)) {
            return "velneza_rewarded_video.html".replace(".html", postFix + ".html");
        } else if (!rewarded && adType.equals(AdType.VIDEO)) {
            // Interstitials always carry a digit, so their variants are
            // "velneza_interstitial_video1.html" and "velneza_interstitial_video2.html".
            return "velneza_interstitial_video.html".replace(".html", (postFix.isEmpty() ? "1" : postFix) + ".html");
        } else if (adType.equals(AdType.VIDEO_MPU)) {
            return "velneza_mpu_video.html".replace(".html", postFix + ".html");
        } else if (adType.equals(AdType.VIDEO_ICON)) {
            return "velneza_icon_video.html".replace(".html", postFix + ".html");
        }

        return null;
    }

    /**
     * Returns false only when a limit is set, the current window has seen plays, and the stored
     * count has reached the limit. With no recorded play in the window, play is allowed whatever
     * the count says.
     */
    private boolean isUnderPlayLimit() {
        if (timeframeLimit != null) {
            if ("Day".equals(timeframeType)) {
                if (playedToday()) {
                    Integer playedCount = getPlayedCount();
                    if (playedCount != null && playedCount >= timeframeLimit)
                        return false;
                }
            } else if (timeframeCount != null && timeframeCount > 0) {
                if (playedWithinHours(timeframeCount)) {
                    Integer playedCount = getPlayedCount();
                    if (playedCount != null && playedCount >= timeframeLimit)
                        return false;
                }
            }
        }

        return true;
    }

    /**
     * The counter is persisted through VelneZa properties, so isUserBlocked sees it across
     * sessions. Only AdType.VIDEO is counted.
     */
    private static void incrementImpressionCounter(VideoAd videoAd) {
        if (videoAd.adType == AdType.VIDEO) {
            VelneZa velneZa = VelneZa.getInstance();

            Integer currImpressions = velneZa.getIntProperty("impressionWithoutClickCounter");

            if (currImpressions != null)
                velneZa.setIntProperty("impressionWithoutClickCounter", currImpressions + 1);
            else
                velneZa.setIntProperty("impressionWithoutClickCounter", 1);
        }
    }

    /**
     * Counted after a click result and persisted. Its presence switches isUserBlocked from the
     * no-click rule to the click-rate rule.
     */
    private static void incrementClickCounter(VideoAd videoAd) {
        if (videoAd.adType == AdType.VIDEO) {
            VelneZa velneZa = VelneZa.getInstance();

            Integer currClicks = velneZa.getIntProperty("clickCounter");

            if (currClicks != null)
                velneZa.setIntProperty("clickCounter", currClicks + 1);
            else
                velneZa.setIntProperty("clickCounter", 1);
        }
    }

    /**
     * Updates the persisted play count for the active window kind. With no limit set, nothing is
     * recorded.
     */
    private static void recordVideoPlayed(VideoAd videoAd) {
        if (videoAd.timeframeLimit != null) {
            VelneZa velneZa = VelneZa.getInstance();
            Integer playedCount = getPlayedCount();
            //If type of limit is "Day", just increase play count (The limit resets by itself when the new day comes)
            if ("Day".equals(videoAd.timeframeType)) {
                if (playedToday()) {
                    // Within the same day the count grows; on the first play of a new day it
                    // restarts at 1. Either way the last-played time is then refreshed.
                    velneZa.setIntProperty("UserVideoPlayedCount", playedCount != null ? playedCount + 1 : 1);
                } else {
                    velneZa.setIntProperty("UserVideoPlayedCount", 1);
                }

                velneZa.setLongProperty("UserVideoLastPlayedTimestamp", Calendar.getInstance().getTimeInMillis());
            } else if (videoAd.timeframeCount != null && videoAd.timeframeCount > 0 && playedWithinHours(videoAd.timeframeCount)) {
                velneZa.setIntProperty("UserVideoPlayedCount", playedCount != null ? playedCount + 1 : 1);
            } else {
                velneZa.setIntProperty("UserVideoPlayedCount", 1);
                velneZa.setLongProperty("UserVideoFirstPlayedTimestamp", Calendar.getInstance().getTimeInMillis());
            }
        }
    }

    private static Integer getPlayedCount() {
        return VelneZa.getInstance().getIntProperty("UserVideoPlayedCount");
    }

    private static boolean playedToday() {
        Long lastTimestamp = VelneZa.getInstance().getLongProperty("UserVideoLastPlayedTimestamp");

        if (lastTimestamp != null) {
            // Only the day of year of the last play is compared with today's.
            Calendar lastPlayed = Calendar.getInstance();
            lastPlayed.setTimeInMillis(lastTimestamp);

            Calendar now = Calendar.getInstance();

            //Was the last time played within same day of year?
            if (lastPlayed.get(Calendar.DAY_OF_YEAR) == now.get(Calendar.DAY_OF_YEAR))
                return true;
        }

        return false;
    }

    /**
     * True when the stored first-play time falls within the last given number of hours. Example: 6
     * hours and a first play 5 hours ago gives true; 7 hours ago gives false.
     */
    private static boolean playedWithinHours(int hours) {
        Long firstPlayedTimeStamp = VelneZa.getInstance().getLongProperty("UserVideoFirstPlayedTimestamp");

        if (firstPlayedTimeStamp != null) {
            Calendar firstPlayed = Calendar.getInstance();
            firstPlayed.setTimeInMillis(firstPlayedTimeStamp);

            Calendar hoursBack = Calendar.getInstance();
            // Subtracting the hours from now gives the window start; a first play after that start
            // is inside.
            hoursBack.add(Calendar.HOUR, hours * -1);

            //Was the first played time within hoursback hours from now?
            if (hoursBack.before(firstPlayed))
                return true;
        }

        return false;
    }

    private static void writeContent(String fileName, String html) {
        // The class lock serialises writers so two instances saving at once cannot interleave
        // their writes to one file.
        synchronized (VideoAd.class) {
            AgLog.d("#### Save new Video content to " + fileName);
            try {
                File f = getCacheFile(fileName);
                if (f != null) {
                    if (!f.exists())
                        f.createNewFile();
                }

                if (f != null) {
                    // The stream overwrites any earlier content and uses the platform default
                    // charset. When the config directory is unknown, nothing is written.
                    FileOutputStream fos = new FileOutputStream(f);
                    OutputStreamWriter writer = new OutputStreamWriter(fos);
                    writer.write(html);
                    writer.close();
                    fos.close();
                }
            } catch (Exception e) {
                AgLog.e(e.toString());
            }
        }
    }

    private static String readCacheContent(Integer periodInMs, String fileName) {
        FileInputStream jsonStream;
        String contentJsonStr = "";

        try {
            // Resolves the name inside the config directory, not the video cache folder.
            File f = getCacheFile(fileName);

            // Check if the file is valid in terms of when it was saved
            Date fileLastModified = new Date(f.lastModified());
            // A missing file has a last-modified time of 0, so it also fails this age test and
            // yields null.
            if ((System.currentTimeMillis() - fileLastModified.getTime()) > periodInMs)
                return null;

            if (f != null && f.exists()) {
                jsonStream = new FileInputStream(f);
                BufferedReader reader = new BufferedReader(new InputStreamReader(jsonStream));
                String line;
                while ((line = reader.readLine()) != null) {
                    // Every line, including the last, gets a trailing newline, so the returned
                    // text ends with "\n".
                    contentJsonStr += line + "\n";
                }
                reader.close();
                return contentJsonStr;
            }
        } catch (IOException ex) {
            AgLog.e("getVideoCacheContent IOException: " + ex.toString());
        } catch (Exception ex) {
            AgLog.e("getVideoCacheContent Exception: " + ex.toString());
        } catch (Throwable ex) {
            AgLog.e("getVideoCacheContent Throwable: " + ex.toString());
        }
        return null;
    }

    /**
     * Returns null when the config directory is not known or looking it up throws.
     */
    private static File getCacheFile(String fileName) {
        File f = null;
        try {
            String localPath = VelneZa.getInstance().getConfigDirectory();
            if (localPath != null) {
                f = new File(localPath, fileName);
            }
        } catch (Exception ex) {
        }
        return f;
    }

    /**
     * Asks the server about the offer; the listener decides between rendering the cached HTML and
     * a fresh controller request.
     */
    private static void checkOffer(OfferData offerData, AdApiServiceSimple.OnDataReceiveListener receiveListener) {
        ApiFactory.getInstance().createAdApiService().checkAdvOffer(offerData, receiveListener);
    }

    /**
     * Marks the ad READY and clears the no-match back-off, so the next no-match starts again at
     * the first interval. Listeners are told last, after state is consistent.
     */
    private void onAdReady() {
        synchronized (this.mState) {
            this.mState = AdState.READY;
        }

        noMatchCount = 0;
        noMatchTime = null;

        for (VelneZaListener listener : mListeners) {
            listener.onAdLoadingSucceeded();
        }
    }

    /**
     * Every load failure path ends here. Setting FAILED is what lets cleanupTask revive the ad
     * later.
     */
    private void notifyLoadingFailed() {
        synchronized (this.mState) {
            this.mState = AdState.FAILED;
            this.failCount = 0;
        }
        for (VelneZaListener listener : mListeners) {
            listener.onAdLoadingFailed();
        }
    }

    private void notifyClicked() {
        for (VelneZaListener listener : mListeners) {
            listener.onAdClicked();
        }
    }

    private void onAdClosed() {
        for (VelneZaListener listener : mListeners) {
            listener.onAdClosed();
        }
    }

    /**
     * Rewards go only to rewarded instances and VelneZaRewardedListener listeners. With no
     * listener at all, the event is queued for addListener.
     */
    private void notifyRewarded() {
        // The pending counter grows only when no listener at all is registered. With a listener
        // present but not a rewarded one, or on a non-rewarded instance, the reward is dropped.
        if (mListeners.size() > 0) {
            for (VelneZaListener listener : mListeners)
                if (listener instanceof VelneZaRewardedListener && rewarded) {
                    VelneZaRewardedListener rewardedListener = (VelneZaRewardedListener) listener;

                    rewardedListener.onRewardedSucceeded(rewardAmount, rewardName);
                }
        } else {
            pendingRewardEvents.incrementAndGet();
        }

    }

    /**
     * Encodes only the part after the last slash, leaving scheme, host and folders as they are. A
     * URL with no slash is logged and returned unchanged.
     */
    private String toEncodedUrl(String url) {
        int lastSlashIdx = url.lastIndexOf('/');
        if (lastSlashIdx < 0 && lastSlashIdx < url.length() - 1) {
            AgLog.w("Invalid video file URL: " + url);
        } else {

            String pathPart = url.substring(0, lastSlashIdx + 1);
            String filePart = url.substring(lastSlashIdx + 1, url.length());

            // We can probably assume the URL is already encoded if it contains a %, so don't run the encoding again
            if (filePart.contains("%")) {
                // A "%" in the file name is taken as already encoded, which avoids encoding it
                // twice.
                return url;
            }

            try {
                // URLEncoder uses form encoding, so "my clip.mp4" becomes "my+clip.mp4".
                filePart = URLEncoder.encode(filePart, "UTF-8");
                url = pathPart + filePart;
            } catch (UnsupportedEncodingException e) {
                AgLog.w("Could not encode URL \"" + url + "\": " + e.getMessage());
            }
        }

        return url;
    }

    /**
     * Stores the controller's HTML and offer maps, applies each response header that is present,
     * and then starts the video step. The header casts require values already typed as Integer,
     * String, Double or DeviceOrientation; any other type throws ClassCastException here.
     */
    private void onHtmlLoaded(String html, Map<String, OfferRedirectData> offerRedirectDataMap, Map<String, OfferData> offerDataMap, Map<String, Object> headersMap) {
        // Restarts the two-minute window so the video download gets its own time budget.
        loadStartTime = System.currentTimeMillis();
        this.mCachedHtml = html;
        this.offerRedirectDataMap = offerRedirectDataMap;
        this.offerDataMap = offerDataMap;

        //Properties from header of response
        Object noMatchRequestPlanObj = headersMap.get("NoMatchRequestPlan");
        if (noMatchRequestPlanObj != null) {
            noMatchRequestPlan = (String) noMatchRequestPlanObj;
            applyNoMatchPlan();
        }

        Object videoCacheLimitObj = headersMap.get("VideoCacheLimit");
        if (videoCacheLimitObj != null) {
            // This is a static field, so the header changes the cache limit for every instance and
            // for the next cacheTask run.
            videoCacheLimit = (Integer) videoCacheLimitObj;
        }

        Object timeframeTypeObj = headersMap.get("VideoPlayTimeframeType");
        // Missing timeframe headers fall back to "Day" and 1, but a missing limit header keeps the
        // previous limit.
        if (timeframeTypeObj != null)
            timeframeType = (String) timeframeTypeObj;
        else
            timeframeType = "Day";


        Object timeframeCountObj = headersMap.get("VideoPlayTimeframeCount");
        if (timeframeCountObj != null)
            timeframeCount = (Integer) timeframeCountObj;
        else
            timeframeCount = 1;

        Object timeframeLimitObj = headersMap.get("VideoPlayTimeframeLimit");
        if (timeframeLimitObj != null)
            timeframeLimit = (Integer) timeframeLimitObj;

        Object tiltObj = headersMap.get("VideoTilt");
        if (tiltObj != null)
            tilt = (DeviceOrientation) tiltObj;

        Object forceOrientationObj = headersMap.get("VideoForceOrientation");
        if (forceOrientationObj != null)
            forceOrientation = (String) forceOrientationObj;

        Object rewardAmountObj = headersMap.get("RewardedVideoCurrencyAmount");
        if (rewardAmountObj != null)
            rewardAmount = (Integer) rewardAmountObj;

        Object rewardNameObj = headersMap.get("RewardedVideoCurrencyName");
        if (rewardNameObj != null)
            rewardName = (String) rewardNameObj;

        Object matchResponseExpirationObj = headersMap.get("VideoMatchResponseExpiration");
        // Static as well, so the new expiry applies to every later read of saved HTML or currency
        // files.
        if (matchResponseExpirationObj != null)
            matchResponseExpiryMillis = (Integer) matchResponseExpirationObj;

        Object maxImpressionWithoutClickObj = headersMap.get("VideoMaxImpressionsWithoutClick");

        //Persist the max impressions value
        if (maxImpressionWithoutClickObj != null) {
            maxImpressionsWithoutClick = (Integer) maxImpressionWithoutClickObj;
            // Persisted so that the disk path in loadAdInternal can restore it in a later session
            // before any header arrives.
            VelneZa.getInstance().setIntProperty("maxImpressionCounter", maxImpressionsWithoutClick);
        }

        Object minCtrAfterClickObj = headersMap.get("VideoMinCtrAfterClick");

        //Persist the min ctr value
        if (minCtrAfterClickObj != null) {
            minCtrAfterClick = (Double) minCtrAfterClickObj;
            VelneZa.getInstance().setDoubleProperty("minCtrAfterClick", minCtrAfterClick);
        }

        Object brandObj = headersMap.get("VideoBrand");
        if (brandObj != null) {
            AgLog.d("" + (Integer) brandObj);
        }

        // HTML without a recognisable video link fails the load at once; no download is tried.
        String videoFileUrl = extractVideoUrl(html);
        if (videoFileUrl != null) {
            downloadVideo(html, videoFileUrl);
        } else {
            AgLog.w("Could not find video link in video HTML");
            this.notifyLoadingFailed();
        }
    }

    /**
     * Turns the plan into retry intervals keyed 1, 2, 3 and so on, and makes the last entry the
     * fallback for higher counts.
     */
    private void applyNoMatchPlan() {
        if (!retryIntervalsParsed && noMatchRequestPlan != null) {
            try {
                // The flag is set before parsing, so a malformed plan is not parsed again. Entries
                // stored before the bad value stay in the map.
                retryIntervalsParsed = true;

                String[] retryIntervals = noMatchRequestPlan.split(";");

                if (retryIntervals != null && retryIntervals.length > 0) {
                    int loop = 0;
                    for (String retryInterval : retryIntervals) {
                        // Example: "60000;600000" stores 1 → 60000 and 2 → 600000. The default
                        // entry for 3 stays at its current value, and the fallback becomes 600000.
                        Integer retryIntervalInt = Integer.parseInt(retryInterval);
                        retryIntervalsMillis.put(++loop, retryIntervalInt);
                    }

                    fallbackTtlMillis = Integer.parseInt(retryIntervals[loop - 1]);
                }

            } catch (Exception e) {

            }
        }
    }

    /**
     * Reuses a local copy when one exists, otherwise starts a background download. Either way
     * preRenderView runs once a local file is ready.
     */
    private void downloadVideo(String html, String videoFileUrl) {
        AgLog.d("(" + adType + "|" + rewarded + "|" + placementName + ") Found video url: " + videoFileUrl);

        File localDirectory = getCacheFolder();
        if (localDirectory == null) {
            this.notifyLoadingFailed();
            return;
        }

        // The extension is everything from the last "." in the URL, for example ".mp4".
        String extension = videoFileUrl.contains(".") ? videoFileUrl.substring(videoFileUrl.lastIndexOf(".")) : "";

        // The file name is the URL's hashCode, so one URL always maps to the same local file and
        // repeat loads skip the download.
        int downloadReferenceId = videoFileUrl.hashCode();

        File videoFile = new File(localDirectory.getPath(), Integer.toString(downloadReferenceId) + extension);
        if (videoFile.exists()) {
            AgLog.i("(" + rewarded + "|" + placementName + ") Video file already exists in local storage - uri = " + videoFile.getAbsolutePath());
            // Substitutes the local file URI for every occurrence of the remote link before
            // rendering.
            this.mCachedHtml = html.replace(videoFileUrl, Uri.fromFile(videoFile).toString());

            preRenderView();
        } else {
            String encodedUrl = toEncodedUrl(videoFileUrl);

            AgLog.i("(" + rewarded + "|" + placementName + ") Downloading video file from " + encodedUrl + " to file " + videoFile.getAbsolutePath());

            AgLog.d("(" + rewarded + "|" + placementName + "|" + pendingDownloads.size() + ") Start Downloading video file : " + encodedUrl);
            // The task runs on an AsyncTask background thread, and its result comes back through
            // taskCompletionResult.
            new VideoDownloadTask(downloadReferenceId, this).execute(new String[]{encodedUrl, videoFile.getAbsolutePath()});
            // The hash key lets the completion match this HTML; the entry is removed only after a
            // successful finish.
            pendingDownloads.put(downloadReferenceId, html);
        }
    }

    @Override
    public void taskCompletionResult(Boolean result, Integer downloadReferenceId, String localFileUri) {
        // Success looks up the first video link still in mCachedHtml, which is the remote one,
        // swaps in the local file URI, and pre-renders. A failed download or a missing link or
        // path fails the load.
        if (result) {
            AgLog.d("Completed download of hashCode = " + downloadReferenceId);

            String pendingHtml = pendingDownloads.get(downloadReferenceId);
            String remoteVideoFileUrl = extractVideoUrl(mCachedHtml);

            if (remoteVideoFileUrl != null && localFileUri != null) {
                AgLog.d("(" + rewarded + "|" + placementName + "|" + pendingDownloads.size() + ") Video download finish remove downloadReferenceId=" + downloadReferenceId);
                pendingDownloads.remove(downloadReferenceId);

                Uri localVideoHtmlUri = Uri.fromFile(new File(localFileUri));
                this.mCachedHtml = this.mCachedHtml.replace(remoteVideoFileUrl, localVideoHtmlUri.toString());

                preRenderView();

                // Recorded after preRenderView is called; the delay before onAdReady is measured
                // from this time.
                downloadEndTime = System.currentTimeMillis();
            } else {
                AgLog.d("Download Failed");
                this.notifyLoadingFailed();
            }
        } else {
            AgLog.d("Download Failed");
            this.notifyLoadingFailed();
        }
    }

    /**
     * Builds an off-screen web view with the final HTML. The ad becomes READY only after the view
     * reports loaded, and a view failure fails the load.
     */
    private void preRenderView() {
        AgLog.d("#### VideoAd.preRenderVideoAdView for " + adKey);

        // Uses the application context, so the view does not hold any Activity.
        final VelneZaVideoWebView webView = new VelneZaVideoWebView(context, null, adType, placementName, rewarded);
        webView.setPlatform(controller.getPlatform());

        webView.addAdViewListener(new VelneZaVideoWebView.VideoListener() {

            @Override
            public void onEndVideo(VelneZaVideoWebView velneZaVideoWebView) {

            }

            @Override
            public void onAdLoaded(VelneZaWebView ad) {
                // Removing the listener on the first callback makes sure one render gives only one
                // ready or failed outcome.
                webView.removeVideoAdListener(this);

                AgLog.d("#### Called onAdLoaded for key=" + adKey);

                if (ad instanceof VelneZaVideoWebView) {
                    // The view is stored under adKey, where the activity started by showInternal
                    // can fetch it instead of rendering again.
                    VideoAdViewManager.getInstance().setView(adKey, (VelneZaVideoWebView) ad);

                    // Wait the time since the download ended, at most 100 ms
                    int deltaMs = System.currentTimeMillis() - downloadEndTime < 100
                            ? (int) (System.currentTimeMillis() - downloadEndTime) : 100;

                    // Example: if the download ended 40 ms ago the delay is 40 ms, and after 5
                    // seconds it is capped at 100 ms. new Handler() posts to the current thread's
                    // Looper.
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            VideoAd.this.onAdReady();
                        }
                    }, deltaMs);

                    String htmlFileName = getCachedHtmlName(adType, rewarded, placementName);
                    // Saves only rendered HTML, which already holds the local video URI, so a
                    // later session can use it without downloading. Cache-only instances never
                    // write here.
                    if (htmlFileName != null && !cacheOnly) {
                        saveVideoContent(htmlFileName, mCachedHtml);

                        String currencyNamePropertyFileName = getCurrencyFileName(adType, rewarded);
                        if (currencyNamePropertyFileName != null)
                            saveCacheEntry(currencyNamePropertyFileName, rewardName, rewardAmount);
                    }

                } else {
                    AgLog.c("Invalid velneZaVideoWebView type + " + Log.getStackTraceString(new VelneZaException("")));
                    VideoAd.this.notifyLoadingFailed();
                }
            }

            @Override
            public void onAdFailed(VelneZaWebView banner, ErrorCode error) {
                webView.removeVideoAdListener(this);
                VideoAd.this.notifyLoadingFailed();
            }

            @Override
            public void onAdClicked(VelneZaWebView banner) {
            }

            @Override
            public void onAdClose(VelneZaWebView banner) {
            }

            @Override
            public void onReplayVideoPress(VelneZaVideoWebView velneZaVideoWebView) {

            }
        });

        AgLog.d("Pre-Rendering Video Ad View HTML with key=" + adKey);

        webView.setContent(mCachedHtml);
        webView.setOfferRedirectDataMap(this.offerRedirectDataMap);
        webView.setOfferDataMap(this.offerDataMap);
    }

    /**
     * Returns the first http, https, ftp or file link that ends in one of six video extensions, or
     * null. After the swap this is the local file URI.
     */
    @Nullable
    private String extractVideoUrl(String html) {
        String regex = "(https?|ftp|file)://[-a-zA-Z0-9+&@#/%?=~_|!:,.;\\(\\)]*[^\\.]+\\.(mp4|mkv|flv|webm|avi|wmv)";
        final Matcher m = Pattern.compile(regex).matcher(html);

        if (m.find()) {
            return m.group();
        }

        return null;
    }

    /**
     * Stores the flag for the key with no forced device or ad unit. An instance that already
     * exists keeps the value it took when created.
     */
    public static void setIsCacheOnly(boolean isCacheOnly, AdType adType, String placementName, boolean isRewarded) {
        String key = buildKey(adType, placementName, null, null, isRewarded);
        cacheOnlyByKey.put(key, isCacheOnly);
    }

    /**
     * Changes only an existing instance; before the first load the call has no effect.
     */
    public static void setSkipVideo(boolean skipVideo, AdType adType, String placementName, boolean isRewarded) {
        VideoAd videoAd = getVideoAdInstance(null, null, adType, placementName, isRewarded);
        if (videoAd != null)
            videoAd.skipVideo = skipVideo;
    }

    /**
     * Transitions are guarded by the synchronized blocks in loadAdInternal, cleanupTask, onAdReady
     * and notifyLoadingFailed.
     */
    enum AdState {
        READY, DOWNLOADING, RUNNING, FAILED
    }


    /**
     * An inner class, so each task keeps its VideoAd alive until the download finishes.
     */
    private class VideoDownloadTask extends AsyncTask<String, Integer, Boolean> {

        private TaskDelegate delegate;
        private Integer downloadKey;
        private String localPath;

        public VideoDownloadTask(Integer downloadKey, TaskDelegate delegate) {
            this.downloadKey = downloadKey;
            this.delegate = delegate;
        }

        @Override
        protected Boolean doInBackground(String... objects) {
            // Runs on the AsyncTask background thread; onPostExecute then reports on the main
            // thread.
            return downloadFile(objects);
        }

        @Override
        protected void onProgressUpdate(Integer... objects) {
            onProgress(objects);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            onDownloadResult(result);
        }

        /**
         * Streams the URL into localPath and returns true when the copy finishes. Any exception
         * returns false.
         */
        protected Boolean downloadFile(String... downloadInfo) {
            try {
                String videoUrl = downloadInfo[0];
                localPath = downloadInfo[1];

                long downloadStartTime = System.currentTimeMillis();

                AgLog.d("video download beginning: " + videoUrl);

                URL url = new URL(videoUrl);
                BufferedInputStream in = new BufferedInputStream(url.openStream());

                //Save file to external cache to handle large size
                FileOutputStream fout = new FileOutputStream(localPath);

                // Copies in 1,024-byte chunks until read returns -1 at end of stream.
                final byte[] data = new byte[1024];
                int count;
                while ((count = in.read(data, 0, 1024)) != -1) {
                    fout.write(data, 0, count);
                }

                fout.flush();
                fout.close();
                in.close();

                long downloadEndTime = System.currentTimeMillis();
                long downloadDurationSecond = (downloadEndTime - downloadStartTime) / 1000L;
                AgLog.d("download ready in" + downloadDurationSecond + " sec");

                return true;
            } catch (Exception e) {
                AgLog.d("Error: " + e);
                // A partial file would be taken for the whole video by the next load.
                new File(localPath).delete();
            }

            return false;
        }

        protected void onProgress(Integer... progress) {
        }

        /**
         * localPath is null only if the exception came before it was set; taskCompletionResult
         * then takes the failure branch.
         */
        protected void onDownloadResult(Boolean result) {
            delegate.taskCompletionResult(result, downloadKey, localPath);
        }

    }

    /**
     * Receives the server's answer about cached offer data. A response renders the cached HTML; a
     * failure drops it and requests a fresh ad from the controller.
     */
    private static class OfferCheckListener implements AdApiServiceSimple.OnDataReceiveListener {
        private VideoAd videoAd;

        public OfferCheckListener(VideoAd videoAd) {
            this.videoAd = videoAd;
        }

        @Override
        public void onResponse(@Nullable byte[] data, Map<String, Object> headersMap) {
            // Any response counts as valid; the returned bytes and headers are not examined.
            scheduleRender();
            OfferData.showOfferDataStatusToastMsg(appContext, OfferData.CacheStatus.CacheHtmlOK);
        }

        @Override
        public void onFailure(ErrorCode errorCode) {
            // The instance stays DOWNLOADING while the controller request runs, or until the
            // timeout if the user is blocked.
            requestFromController(videoAd);
            OfferData.showOfferDataStatusToastMsg(appContext, OfferData.CacheStatus.CacheHtmlNotValid);
        }

        /**
         * Renders after 1 s on the main thread, whatever thread loads (the cleanup timer revives
         * ads on its own).
         */
        public void scheduleRender() {
            try
            {
                Handler handler = new Handler(Looper.getMainLooper());
                handler.postDelayed(new PreRenderRunnable(this.videoAd), 1000);
            }
            catch (Exception ex)
            {
                AgLog.e(ex.toString());
            }
        }
    }

    /**
     * Lets a delayed main-thread post call the private preRenderView.
     */
    static class PreRenderRunnable implements Runnable {
        private VideoAd videoAd;

        public PreRenderRunnable(VideoAd videoAd) {
            this.videoAd = videoAd;
        }

        @Override
        public void run() {
            videoAd.preRenderView();
        }
    }

    /**
     * Holds an activity result until the 200 ms delay has passed and then dispatches it as
     * listener events.
     */
    static class SendEventRunnable implements Runnable {
        private VideoAd videoAd;
        private int resultCode;
        private boolean rewardFlag;

        public SendEventRunnable(VideoAd videoAd, int resultCode, boolean rewardFlag) {
            this.videoAd = videoAd;
            this.resultCode = resultCode;
            this.rewardFlag = rewardFlag;
        }

        @Override
        public void run() {
            AgLog.d("##### Called SendEventsTask run() ");

            // A reward is sent before the click or close event, and it is queued if no listener is
            // registered yet.
            if (rewardFlag)
                videoAd.notifyRewarded();

            switch (resultCode) {
                case VideoAdActivity.RESULT_CLICKED:
                    videoAd.notifyClicked();
                    // Only clicks raise the persisted click counter, which lets isUserBlocked
                    // switch to the click-rate rule.
                    incrementClickCounter(videoAd);

                    break;
                case VideoAdActivity.RESULT_CLOSED:
                    videoAd.onAdClosed();
                    break;
                default:
                    AgLog.w(String.format("Invalid video ad activity result code: %d", resultCode));
                    break;
            }
        }
    }
}
