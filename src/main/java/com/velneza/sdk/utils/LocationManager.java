package com.velneza.sdk.utils;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;

import com.velneza.sdk.view.VelneZa;

/**
 * The device's last known network location, for ad targeting.
 */
public class LocationManager {
    private static final LocationManager instance = new LocationManager();

    public static LocationManager getInstance() {
        return instance;
    }

    /**
     * Null while the app may not read the coarse location, or the device knows none.
     */
    public Location getLastLocation() {
        Context context = VelneZa.getAppContext();
        if (context.checkCallingOrSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return null;
        }
        android.location.LocationManager manager = (android.location.LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        return manager.getLastKnownLocation(android.location.LocationManager.NETWORK_PROVIDER);
    }
}
