package com.velneza.sdk.view;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Build;
import android.support.v4.app.Fragment;

import com.velneza.sdk.common.AdType;
import com.velneza.sdk.common.AgLog;
import com.velneza.sdk.common.DeviceInfo;
import com.velneza.sdk.common.DeviceScreenSize;
import com.velneza.sdk.common.ErrorCode;
import com.velneza.sdk.rest.AdApiServiceSimple;
import com.velneza.sdk.rest.ApiFactory;
import com.velneza.sdk.rewarded.RewardedManager;
import com.velneza.sdk.utils.AdManager;

import java.io.File;
import java.nio.charset.Charset;
import java.util.Map;

/**
 * The SDK's entry: VelneZa.with(context) starts its parts, then
 * VelneZa.getInstance().setup(publisherId) starts prefetching the ads of prefetch_config.json.
 * It also holds the device facts sent with ad requests and a store of persistent properties.
 */
public class VelneZa {
    private static final String SDK_VERSION = "1.0";
    private static final String INSTALLATION_UUID = "installation_uuid";

    private static VelneZa instance;
    private static boolean withCalled = false;

    private Context context;
    private String publisherId;

    public static synchronized VelneZa getInstance() {
        if (instance == null) {
            instance = new VelneZa();
        }
        return instance;
    }

    /**
     * Starts every part of the SDK that needs only a context, and asks the ad server once for an
     * installation id.
     */
    public static void with(Context context) {
        Context appContext = context.getApplicationContext();
        getInstance().context = appContext;
        AdApiServiceSimple.with(appContext);
        RewardedManager.with(appContext);
        VideoAd.setAppContext(appContext);
        Interstitial.initialize(appContext);
        withCalled = true;
        getInstance().requestInstallationUuid();
    }

    static boolean checkWithCalled() {
        return withCalled;
    }

    /**
     * Sets the publisher id that ad requests carry and prefetches the configured ads; with(context)
     * must have run.
     */
    public void setup(String publisherId) {
        this.publisherId = publisherId;
        AdManager.with(context, null);
    }

    private void requestInstallationUuid() {
        if (getInstallationUuid() != null) {
            return;
        }
        ApiFactory.getInstance().createAdApiService().generateUserIdentifier(new AdApiServiceSimple.OnDataReceiveListener() {
            @Override
            public void onResponse(byte[] rawData, Map<String, Object> headers) {
                properties().edit().putString(INSTALLATION_UUID, new String(rawData, Charset.forName("UTF-8")).trim()).apply();
            }

            @Override
            public void onFailure(ErrorCode errorCode) {
                AgLog.w("Could not get an installation id: " + errorCode);
            }
        });
    }

    public Boolean showInterstitial(Activity activity, String adUnitId) {
        return Interstitial.showAd(activity, adUnitId, false);
    }

    public Boolean showInterstitial(Fragment fragment, String adUnitId) {
        return Interstitial.showAd(fragment, adUnitId, false);
    }

    public Boolean isInterstitialReady(String adUnitId) {
        return Interstitial.isCachedAd(false, adUnitId);
    }

    /**
     * Fetches a full-screen video ad, rewarded or not, and keeps it ready to show.
     */
    public void cacheVideo(boolean rewarded, String placementName) {
        cacheVideo(AdType.VIDEO, rewarded, placementName);
    }

    /**
     * Fetches a video ad of the given type (VIDEO, VIDEO_MPU for a NativeVideoView or VIDEO_ICON for
     * an icon view) and keeps it ready to show.
     */
    public void cacheVideo(AdType adType, boolean rewarded, String placementName) {
        VideoAd.loadAd(adType, rewarded, placementName);
    }

    public Boolean showVideo(Activity activity, boolean rewarded, String placementName) {
        return VideoAd.show(activity, placementName, rewarded);
    }

    public Boolean showVideo(Fragment fragment, boolean rewarded, String placementName) {
        return VideoAd.show(fragment, placementName, rewarded);
    }

    /**
     * Listens to the video ad cached by cacheVideo with the same flag and placement; a
     * VelneZaRewardedListener also hears the rewards.
     */
    public void addVideoListener(VelneZaListener listener, boolean rewarded, String placementName) {
        VideoAd.addListener(listener, AdType.VIDEO, placementName, rewarded);
    }

    public void removeVideoListener(VelneZaListener listener, boolean rewarded, String placementName) {
        VideoAd.removeListener(listener, AdType.VIDEO, placementName, rewarded);
    }

    public void clearVideoListeners() {
        VideoAd.clearAllListeners();
    }

    public static String getSdkVersion() {
        return SDK_VERSION;
    }

    public static Context getAppContext() {
        return instance == null ? null : instance.context;
    }

    public Context getContext() {
        return context;
    }

    static boolean isTablet(Context context) {
        return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
                >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    String getPublisherId() {
        return publisherId;
    }

    DeviceInfo getDeviceInfo() {
        return isTablet(context) ? DeviceInfo.ANDROID_TABLET : DeviceInfo.ANDROID_PHONE;
    }

    String getDeviceBrand() {
        return Build.BRAND;
    }

    String getDeviceModel() {
        return Build.MODEL;
    }

    String getOsVersion() {
        return Build.VERSION.RELEASE;
    }

    DeviceScreenSize getDeviceScreenSize() {
        return DeviceScreenSize.values()[context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK];
    }

    /**
     * Always null: no advertising id provider is part of this SDK, so requests carry the
     * installation id instead.
     */
    public String getGoogleAdvertisingId() {
        return null;
    }

    /**
     * The id the ad server gave this installation; null until it answered.
     */
    public String getInstallationUuid() {
        return properties().getString(INSTALLATION_UUID, null);
    }

    /**
     * The folder of the app's own files that keeps the SDK's cached pages; null if it cannot be
     * made.
     */
    String getConfigDirectory() {
        File directory = new File(context.getFilesDir(), "velneza");
        return directory.isDirectory() || directory.mkdirs() ? directory.getPath() : null;
    }

    private SharedPreferences properties() {
        return context.getSharedPreferences("velneza_properties", Context.MODE_PRIVATE);
    }

    /** Null when unset. */
    Integer getIntProperty(String key) {
        return properties().contains(key) ? properties().getInt(key, 0) : null;
    }

    void setIntProperty(String key, int value) {
        properties().edit().putInt(key, value).apply();
    }

    /** Null when unset. */
    Long getLongProperty(String key) {
        return properties().contains(key) ? properties().getLong(key, 0) : null;
    }

    void setLongProperty(String key, long value) {
        properties().edit().putLong(key, value).apply();
    }

    /** Null when unset. */
    Double getDoubleProperty(String key) {
        return properties().contains(key) ? Double.longBitsToDouble(properties().getLong(key, 0)) : null;
    }

    void setDoubleProperty(String key, double value) {
        properties().edit().putLong(key, Double.doubleToLongBits(value)).apply();
    }
}
