package com.velneza.sdk.common;

/**
 * The kinds of ad the server serves. VIDEO is the full-screen rewarded or interstitial video,
 * VIDEO_MPU the native video view and VIDEO_ICON the icon video.
 */
public enum AdType {
        BANNER,
        MPU,
        ICON,
        INTERSTITIAL,
        VIDEO,
        VIDEO_MPU,
        VIDEO_ICON,
        UNKNOWN;

        /**
         * The lowercased constant name, sent as matchAd's ad_type.
         */
        public String toJavascriptString() {
            return toString().toLowerCase(java.util.Locale.US);
        }
}
