/*
 * Names device kinds with string codes and turns a code back into a constant, giving UNKNOWN for
 * null or unmatched input.
 */
package com.velneza.sdk.common;

public enum DeviceInfo {
        IPHONE("iphone"),
        IPAD("ipad"),
        IPOD("ipod"),
        ANDROID_PHONE("android"),
        ANDROID_TABLET("android_tablet"),
        
        ANDROID_CACHE_ONLY("ANDROID_CACHE_ONLY"),
        
        UNKNOWN("unknown");

        private final String type;

        DeviceInfo(final String type) {
                this.type = type;
        }

        public String getType() {
                return type;
        }
        
        /**
         * Lowercases the constant name, not type: ANDROID_PHONE gives "android_phone" while its
         * type is "android".
         */
        public String toJavascriptString() {
            return toString().toLowerCase(java.util.Locale.US);
        }
        
        public static DeviceInfo fromJavascriptString(final @android.support.annotation.Nullable java.lang.String value) {
            if (value != null) {
                for (final DeviceInfo info : values()) {
                    // Case-insensitive, so "ANDROID" returns ANDROID_PHONE and
                    // "android_cache_only" returns ANDROID_CACHE_ONLY.
                    if (info.getType().equalsIgnoreCase(value)) {
                        return info;
                    }
                }
                return UNKNOWN;
            } else {
                return UNKNOWN;
            }
        }
}
