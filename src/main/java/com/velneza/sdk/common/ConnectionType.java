package com.velneza.sdk.common;

/**
 * Logical representation of characteristics of the current network connection.
 */
public enum ConnectionType {
        /**
         * A connection over a cellular network.
         */
	CELLULAR("cellular"),
        /**
         * A connection over WiFi.
         */
	WIFI("wifi"),
        /**
         * Unknown connection type.
         */
	UNKNOWN("unknown");
	
	private final String type;
	
	ConnectionType(String type) {
		this.type = type;
	}

	public String getType() {
		return type;
	}
        
        /**
         * Lowercases the constant name, not type. Locale.US keeps WIFI as "wifi" under a Turkish
         * default locale.
         */
        public String toJavascriptString() {
            return toString().toLowerCase(java.util.Locale.US);
        }
}
