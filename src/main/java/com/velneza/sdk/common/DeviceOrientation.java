package com.velneza.sdk.common;

import android.content.Context;
import android.content.res.Configuration;
import android.view.WindowManager;

public enum DeviceOrientation {
        LANDSCAPE,
        PORTRAIT,
        UNKNOWN;

        private static final String[] ROTATION_SIDES = {"top", "left", "bottom", "right"};

        public String toJavascriptString() {
            return toString().toLowerCase(java.util.Locale.US);
        }

        /**
         * The inverse of toJavascriptString, ignoring case. Null or no match gives UNKNOWN.
         */
        public static DeviceOrientation fromJavascriptString(final @android.support.annotation.Nullable String value) {
            for (final DeviceOrientation orientation : values()) {
                if (orientation.toJavascriptString().equalsIgnoreCase(value)) {
                    return orientation;
                }
            }
            return UNKNOWN;
        }

        /**
         * "landscape" or "portrait", from the context's configuration.
         */
        public static String getScreenOrientation(Context context) {
            return (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE
                    ? LANDSCAPE : PORTRAIT).toJavascriptString();
        }

        /**
         * Where the top of the device points: "top" in its natural rotation, then "left", "bottom"
         * or "right" as the display turns by 90, 180 or 270 degrees.
         */
        public static String getScreenRotationSide(Context context) {
            WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            return ROTATION_SIDES[windowManager.getDefaultDisplay().getRotation()];
        }
}
