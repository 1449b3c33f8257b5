package com.velneza.sdk.utils;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.velneza.sdk.view.VelneZa;

/**
 * The SDK's debug switches, read from the default shared preferences like its other settings
 * (ad_server, adController, vast_type). By default: not debug, prefetching on, no forced country
 * codes or OS version, no local MRAID bridge.
 */
public class GlobalSettings {
    private static final GlobalSettings instance = new GlobalSettings();

    public static GlobalSettings getInstance() {
        return instance;
    }

    private SharedPreferences preferences() {
        return PreferenceManager.getDefaultSharedPreferences(VelneZa.getAppContext());
    }

    public boolean isDebug() {
        return preferences().getBoolean("debug", false);
    }

    boolean isPrefetchingDisabled() {
        return preferences().getBoolean("prefetching_disabled", false);
    }

    public String forcedCountryCodes() {
        return preferences().getString("forced_country_codes", "");
    }

    public String forcedOsVersion() {
        return preferences().getString("forced_os_version", "");
    }

    public boolean useLocalMraidBridge() {
        return preferences().getBoolean("local_mraid_bridge", false);
    }
}
