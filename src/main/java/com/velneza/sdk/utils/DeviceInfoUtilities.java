package com.velneza.sdk.utils;

import android.content.Context;
import android.telephony.TelephonyManager;

public class DeviceInfoUtilities {

    /**
     * The name of the current mobile network operator; empty or null without one.
     */
    public static String getCarrierName(Context context) {
        TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        return manager == null ? null : manager.getNetworkOperatorName();
    }
}
