/*
 * Banner positions; toJavascriptString gives "top" or "bottom".
 */
package com.velneza.sdk.common;

public enum BannerLocation {
        TOP,
        BOTTOM;

        public String toJavascriptString() {
            return toString().toLowerCase(java.util.Locale.US);
        }
}
