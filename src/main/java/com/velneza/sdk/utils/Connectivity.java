/*
 * Each method looks up the active network afresh through the context from VelneZa.getAppContext,
 * so VelneZa.with must have run first. With no active network every check gives false.
 */
package com.velneza.sdk.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.velneza.sdk.view.VelneZa;

/**
 * The state of the active network, read through the SDK's context.
 */
public class Connectivity {

    private static NetworkInfo activeNetwork() {
        ConnectivityManager cm = (ConnectivityManager) VelneZa.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm.getActiveNetworkInfo();
    }

    public static boolean isConnected() {
        NetworkInfo info = activeNetwork();
        return info != null && info.isConnected();
    }

    /**
     * Only the network type is compared here, not its connected state, so this is true for an
     * active mobile network whatever isConnected reports.
     */
    public static boolean isConnectedMobile() {
        NetworkInfo info = activeNetwork();
        return info != null && info.getType() == ConnectivityManager.TYPE_MOBILE;
    }

    public static boolean isConnectedWifi() {
        NetworkInfo info = activeNetwork();
        return info != null && info.getType() == ConnectivityManager.TYPE_WIFI;
    }
}
