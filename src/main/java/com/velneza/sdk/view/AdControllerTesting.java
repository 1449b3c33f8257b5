/*
 * Serves a bundled HTML asset in place of a network reply so the loading flow can run offline.
 * refreshWorker records a start time and posts deliverTestAd to a main-thread Handler after a very
 * short delay. deliverTestAd reads test_interstitial.html for interstitial ads and
 * test_banner.html for every other type into a fixed buffer. It reports an error code if the file
 * can't be read or fills the buffer; otherwise it marks the controller ready and reports the HTML
 * with empty maps and zero latency.
 */
package com.velneza.sdk.view;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.velneza.sdk.common.AdType;
import com.velneza.sdk.common.AgLog;
import com.velneza.sdk.common.DeviceInfo;
import com.velneza.sdk.common.ErrorCode;
import com.velneza.sdk.utils.OfferData;
import com.velneza.sdk.utils.OfferRedirectData;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Random;

public class AdControllerTesting extends AdController {

    private Handler handler;
    private Context context;
    private long loadStartTime;

    public AdControllerTesting(@NonNull AdType adType, @NonNull String placementName, @Nullable DeviceInfo platform, @Nullable String adUnitId, @NonNull Context context, Boolean rewarded) {
        super(adType, placementName, platform, adUnitId, rewarded);
        // Bound to the main Looper, so it can be made on any thread (the cache refreshes on a
        // timer thread) and delivery runs on the main thread.
        handler = new Handler(Looper.getMainLooper());
        this.context = context;
    }

    @Override
    public void setAdUnitId(String adUnitId) {
        AgLog.d(String.format("Setting AdUnitID: %s", adUnitId));
        super.setAdUnitId(adUnitId);
    }

    @Override
    protected void refreshWorker() {

        // NOTE: this doesn't make ad loading asynchronous (on a separate thread)

        Runnable deliverAd = new Runnable() {
            @Override
            public void run() {
                deliverTestAd();
            }
        };

        loadStartTime = System.currentTimeMillis();
        // nextInt(3000) gives 0 to 2999 and integer division by 1000 reduces that to 0, 1 or 2,
        // which postDelayed treats as milliseconds; e.g. 2500 becomes a 2 ms delay.
        handler.postDelayed(deliverAd, (new Random()).nextInt(3000) / 1000);
    }

    private void deliverTestAd() {
        // loadStartTime is reset to 0 after logging, so a delivery without a fresh refreshWorker
        // call logs 0 ms.
        AgLog.d(String.format("new ad has been loaded in %d ms", (loadStartTime > 0 ? System.currentTimeMillis() - loadStartTime : 0)));
        loadStartTime = 0;

        // Thrown from inside the posted Runnable on the main thread rather than reported through
        // the listener.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            throw new IllegalStateException("Test HTML not supported on Android versions < 16");
        }

        // A single read into 10000 bytes; a read that fills the whole buffer counts as too large,
        // so an asset must be at most 9999 bytes to load.
        byte[] buffer = new byte[10000];
        int amountRead;

        try {
            String testFileName = "test_banner.html";
            if (getAdType() == AdType.INTERSTITIAL) {
                testFileName = "test_interstitial.html";
            }
            AssetManager assetManager = context.getAssets();
            InputStream inputStream = assetManager.open(testFileName);
            amountRead = inputStream.read(buffer);
            inputStream.close();
        } catch (IOException ex) {
            AgLog.w("Failed to load test file", ex);
            if (getListener() != null) {
                getListener().onAdLoadingFailed(this, ErrorCode.TEST_FILE_FAILED_TO_LOAD);
            }
            return;
        }

        if (amountRead >= buffer.length) {
            if (getListener() != null) {
                getListener().onAdLoadingFailed(this, ErrorCode.TEST_FILE_TOO_LARGE);
            }
            return;
        }

        String html = new String(buffer, 0, amountRead);

        // Ready is set before the listener runs here, so isReady() already returns true inside the
        // callback.
        setReady();

        if (getListener() != null) {
            // Test responses carry no offers or server extras, so all three maps are empty and the
            // latency is 0.
            getListener().onAdLoadingComplete(this, html, new HashMap<String, OfferRedirectData>(), new HashMap<String, OfferData>(), new HashMap<String, Object>(), 0);
        }
    }
}
