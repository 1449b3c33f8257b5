/*
 * Builds an ad request from the controller's state, device data and global settings, sends it
 * through the API service and turns the reply into listener callbacks. refreshWorker fills a
 * request builder, chooses device info and connection type, builds the InfoRequest and passes its
 * parameter map to matchAd with an anonymous callback. On success, handleResponse decodes the
 * bytes as HTML, extracts redirect and cache-URL offer maps, notifies the listener and then marks
 * the controller ready. On failure, loaded is cleared and the ErrorCode is forwarded. Latency is
 * measured from just before matchAd until the response callback runs.
 */
package com.velneza.sdk.view;

import android.content.Context;
import android.content.res.Configuration;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.velneza.sdk.common.AdType;
import com.velneza.sdk.common.AgLog;
import com.velneza.sdk.common.ConnectionType;
import com.velneza.sdk.common.DeviceInfo;
import com.velneza.sdk.common.DeviceOrientation;
import com.velneza.sdk.common.ErrorCode;
import com.velneza.sdk.rest.AdApiServiceSimple;
import com.velneza.sdk.rest.ApiFactory;
import com.velneza.sdk.rest.InfoRequest;
import com.velneza.sdk.rest.InfoRequestDebug;
import com.velneza.sdk.rest.InfoRequestFactory;
import com.velneza.sdk.utils.Connectivity;
import com.velneza.sdk.utils.DeviceInfoUtilities;
import com.velneza.sdk.utils.GlobalSettings;
import com.velneza.sdk.utils.LocationManager;
import com.velneza.sdk.utils.OfferData;
import com.velneza.sdk.utils.OfferRedirectData;

import java.util.Map;

public class AdControllerServer extends AdController {

    /**
     * loaded becomes true on each successful response and false on each failure; handleResponse
     * also resets failureCount to 0.
     */
    private boolean loaded = false;
    private int failureCount = 0;
    private int retryLimit = 3;
    /**
     * Application context, which outlives any Activity passed in; used here for screen orientation
     * and the carrier name.
     */
    private final Context appContext;

    public AdControllerServer(@NonNull AdType adType, @NonNull String placementName, @Nullable DeviceInfo platform, @Nullable String adUnitId, @NonNull Context context, Boolean rewarded) {
        super(adType, placementName, platform, adUnitId, rewarded);
        appContext = context.getApplicationContext();
    }

    /**
     * The factory's builder is cast to InfoRequestDebug.Builder so forceCountryCodes can be
     * called; any other builder type would throw ClassCastException here.
     */
    @Override
    protected void refreshWorker() {

        // NOTE: new InfoRequest() instance created with global config settings like forcedCountryCodes

        InfoRequest.Builder builder = ((InfoRequestDebug.Builder) (new InfoRequestFactory()).createInfoRequestBuilder())
                .forceCountryCodes(GlobalSettings.getInstance().forcedCountryCodes())
                .setAdType(getAdType())
                .setPlacementName(getPlacementName())
                .setDeviceTilt(getDeviceOrientation())
                .setAdUnitId(getAdUnitId())
                .setDeviceBrand(VelneZa.getInstance().getDeviceBrand())
                .setDeviceModel(VelneZa.getInstance().getDeviceModel())
                .setDeviceScreenSize(VelneZa.getInstance().getDeviceScreenSize())
                .setDeviceOsVersion(VelneZa.getInstance().getOsVersion())
                .setLocation(LocationManager.getInstance().getLastLocation())
                .setGoogleAdvertisingId(VelneZa.getInstance().getGoogleAdvertisingId())
                .setVelnezaUserId(VelneZa.getInstance().getInstallationUuid())
                .setPublisherVelneZaId(VelneZa.getInstance().getPublisherId())
                .setCarrierName(DeviceInfoUtilities.getCarrierName(appContext))
                .setIsRewarded(getIsRewarded());

        // Applied after the real OS version has been set, so a non-empty forced value replaces it;
        // forcedOsVersion must not return null, because length() is called on it.
        if (GlobalSettings.getInstance().forcedOsVersion().length() > 0) {
            builder = builder.setDeviceOsVersion(GlobalSettings.getInstance().forcedOsVersion());
        }

        // A null or UNKNOWN platform falls back to the device info reported by VelneZa.
        if (getPlatform() != null && getPlatform() != DeviceInfo.UNKNOWN) {
            builder = builder.setDevice(getPlatform());
        } else {
            builder = builder.setDevice(VelneZa.getInstance().getDeviceInfo());
        }

        // Mobile is tested first, so if both mobile and Wi-Fi report connected, CELLULAR wins; no
        // connection, or neither type, leaves UNKNOWN.
        ConnectionType connectionType = ConnectionType.UNKNOWN;

        if (Connectivity.isConnected() && Connectivity.isConnectedMobile()) {
            connectionType = ConnectionType.CELLULAR;
        } else if (Connectivity.isConnected() && Connectivity.isConnectedWifi()) {
            connectionType = ConnectionType.WIFI;
        }

        builder.setConnectionType(connectionType);

        // Only switched on when the global setting asks for it; otherwise the builder's default is
        // left as it is.
        if (GlobalSettings.getInstance().useLocalMraidBridge()) {
            builder = builder.useLocalMraidBridge(true);
        }

        InfoRequest infoRequest = builder.build();

        AdApiServiceSimple adApiServiceSimple = ApiFactory.getInstance().createAdApiService();

        // Captured by the callback to compute latency, e.g. a start of 1000 and a response at 1250
        // report 250 ms.
        final long requestStartTime = System.currentTimeMillis();

        adApiServiceSimple.matchAd(infoRequest.toParametersMap(), new AdApiServiceSimple.MatchAdListener() {
            @Override
            public void onResponse(byte[] data, Map<String, Object> serverExtras) {
                handleResponse(data, serverExtras, System.currentTimeMillis() - requestStartTime);
            }

            @Override
            public void onFailure(ErrorCode error) {
                loaded = false;

                AgLog.w("Refresh worker failed for request " + (failureCount + 1));

                AdController.Listener listener = getListener();
                if (listener != null) {
                    listener.onAdLoadingFailed(AdControllerServer.this, error);
                }
            }
        });
    }

    /**
     * Any configuration value other than landscape or portrait, such as undefined, maps to
     * UNKNOWN.
     */
    private DeviceOrientation getDeviceOrientation() {
        DeviceOrientation result;

        int orientation = appContext.getResources().getConfiguration().orientation;

        switch (orientation) {
            case Configuration.ORIENTATION_LANDSCAPE: {
                result = DeviceOrientation.LANDSCAPE;
                break;
            }
            case Configuration.ORIENTATION_PORTRAIT: {
                result = DeviceOrientation.PORTRAIT;
                break;
            }
            default: {
                result = DeviceOrientation.UNKNOWN;
                break;
            }
        }

        return result;
    }

    /**
     * Success state is updated before the listener runs, but setReady comes after it, so isReady()
     * called inside the first onAdLoadingComplete still returns false.
     */
    private void handleResponse(byte[] data, Map<String, Object> serverExtras, long duration) {
        loaded = true;
        failureCount = 0;

        // Decoded with the platform default charset, and the whole HTML body is logged at debug
        // level.
        String html = new String(data);
        AgLog.d("Received HTML in " + duration + " [ms]: " + html);

        // Both offer maps are pulled from the same HTML text that is passed to the listener.
        Map<String, OfferRedirectData> redirectData = OfferRedirectData.extractOfferRedirectData(html);
        Map<String, OfferData> cacheUrlData = OfferData.extractOfferData(html);

        AdController.Listener listener = getListener();
        if (listener != null) {
            listener.onAdLoadingComplete(AdControllerServer.this, html, redirectData,  cacheUrlData, serverExtras, duration);
        }

        setReady();
    }
}
