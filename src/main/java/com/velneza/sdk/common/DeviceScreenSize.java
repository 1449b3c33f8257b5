package com.velneza.sdk.common;

/**
 * The screen size classes, in the order of Configuration's SCREENLAYOUT_SIZE_* values.
 */
public enum DeviceScreenSize {
        UNKNOWN,
        SMALL,
        NORMAL,
        LARGE,
        XLARGE;

        public String toJavascriptString() {
            return toString().toLowerCase(java.util.Locale.US);
        }
}
