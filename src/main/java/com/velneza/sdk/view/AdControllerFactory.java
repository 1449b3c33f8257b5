/*
 * Chooses which AdController implementation to build from the "adController" entry in the default
 * shared preferences. A stored "0", which is also the default when the key is absent, gives the
 * server-backed controller; any other integer gives the testing controller. One shared factory
 * instance is exposed through getInstance.
 */
package com.velneza.sdk.view;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.velneza.sdk.common.AdType;
import com.velneza.sdk.common.DeviceInfo;

public class AdControllerFactory {

    private static final AdControllerFactory instance = new AdControllerFactory();

    public static AdControllerFactory getInstance() {
        return instance;
    }

    public AdController createController(@NonNull AdType adType, @NonNull String placementName, @Nullable DeviceInfo platform, @Nullable String adUnitId, @NonNull Context context, Boolean rewarded) {

        AdController result;

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);

        String adControllerClass = sp.getString("adController", "0");

        // parseInt throws NumberFormatException for a non-numeric value; a value such as "2" falls
        // to the default branch and yields the testing controller.
        switch (Integer.parseInt(adControllerClass)) {
            case 0: {
                result = new AdControllerServer(adType, placementName, platform, adUnitId, context, rewarded);
                break;
            }
            case 1: {
                result = new AdControllerTesting(adType, placementName, platform, adUnitId, context, rewarded);
                break;
            }
            default: {
                result = new AdControllerTesting(adType, placementName, platform, adUnitId, context, rewarded);
                break;
            }
        }

        return result;
    }
}
