/*
 * Static entry point for full-screen interstitial ads, backed by one instance that holds the
 * application context and a listener list. showAd checks the ad cache for the unit and placement,
 * then asks the ad manager for the ad. When the HTML arrives, it opens the interstitial activity
 * and records the loading time. The listener methods act on the single instance, so initialize has
 * to run first.
 */
package com.velneza.sdk.view;

import android.app.Activity;
import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;

import com.velneza.sdk.common.AdType;
import com.velneza.sdk.common.AgLog;
import com.velneza.sdk.common.DeviceInfo;
import com.velneza.sdk.common.ErrorCode;
import com.velneza.sdk.utils.AdManager;
import com.velneza.sdk.utils.OfferData;
import com.velneza.sdk.utils.OfferRedirectData;

import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class Interstitial {
	
	private static Interstitial instance;
	private final Context appContext;
	private CopyOnWriteArrayList<VelneZaListener> listeners = new CopyOnWriteArrayList<VelneZaListener>();
	private static long lastLoadingTime;
	
	private Interstitial(Context context) {
		 // Keeps the application context rather than the caller's, so the singleton does not hold
		 // on to an activity.
		 this.appContext = context.getApplicationContext();
	 }
	
	static void initialize(Context context) {
		// Later calls keep the first instance and ignore the context they pass.
		if (instance == null) {
			instance = new Interstitial(context);
		}
	}
	
	static Boolean showAd(Activity activity, String adUnitId, Boolean forceCache) {
		return showAd(activity, adUnitId, forceCache, null, null, false);
	}
	
	static Boolean showAd(@NonNull final Activity activity,
						  final String adUnitId, final Boolean forceCache,
						  final DeviceInfo deviceInfo,
						  final String placementName, final Boolean enableDebug) {
		// Returns false without fetching when nothing is cached for this unit, placement and
		// device.
		if (!isCachedAd(forceCache, adUnitId, deviceInfo, placementName)) {
			AgLog.w("Interstitial triggered before being ready");
			return false;
		}
		AgLog.i("Triggering interstitial presentation");
		final AdManager.Listener listener = new AdManager.Listener() {
			@Override
			public void onAdReady(@NonNull AdController adController, @NonNull String html,
								  Map<String, OfferRedirectData> offerRedirectDataMap,
								  Map<String, OfferData> offerDataMap,
								  Map<String, Object> headersMap, Boolean fromCache,
								  long loadingTime) {
				// The activity is launched from the fetch callback, using the HTML the ad manager
				// delivered.
				InterstitialActivity.show(activity, html, deviceInfo, adUnitId, forceCache, enableDebug);
				lastLoadingTime = loadingTime;
			}

			@Override
			public void onAdFailed(@NonNull AdController adController, ErrorCode error) {
				// A failed fetch is only logged; the caller has already received true.
				AgLog.w("Failed to fetch interstitial ad");
			}
		};
		AdManager.getInstance().getAd(activity, AdType.INTERSTITIAL, placementName, deviceInfo, adUnitId, forceCache, listener);
		// True means the fetch was requested, not that the ad was shown.
		return true;
	}

	static Boolean showAd(Fragment fragment, String adUnitId, Boolean forceCache) {
		return showAd(fragment.getActivity(), adUnitId, forceCache,
				null, null, false);
	}
	
	static void clearListeners() {
		instance.listeners.clear();
	}
	
	static void addListener(VelneZaListener listener) {
		if( instance != null && instance.listeners != null) {
			// Adds only when the list is empty, so at most one listener is kept and later ones are
			// dropped until it is removed.
			if (instance.listeners.size() == 0) {
				instance.listeners.add(listener);
			}
		}
	}

	static void removeListener(VelneZaListener listener) {
		if( instance != null && instance.listeners != null) {
			instance.listeners.remove(listener);
		}
	}
	
	static Boolean isCachedAd(Boolean forceCache, String adUnitId) {
		return isCachedAd(forceCache, adUnitId, null, null);
	}
	static Boolean isCachedAd(Boolean forceCache, String adUnitId, DeviceInfo deviceInfo, String placementName) {
		return AdManager.getInstance().isCachedAdsContainsKey(AdType.INTERSTITIAL, placementName, deviceInfo, adUnitId, forceCache);
	}
}
