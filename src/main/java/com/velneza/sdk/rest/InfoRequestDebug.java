/*
 * Extends InfoRequest with an optional country_codes parameter. It is set through a Builder
 * subclass whose build() returns this type.
 */
package com.velneza.sdk.rest;

import android.support.annotation.Nullable;

import java.util.Map;

public class InfoRequestDebug extends InfoRequest {
  @Nullable private String countryCodes;

  public InfoRequestDebug(Builder builder) {
    super(builder);
    countryCodes = builder.countryCodes;
  }

  /**
   * The base map is reused and country_codes is added only when the value is non-empty.
   */
  @Override public Map<String, String> toParametersMap() {
    Map<String, String> normalMap = super.toParametersMap();
    if (countryCodes != null && countryCodes.length() > 0) {
      normalMap.put("country_codes", countryCodes);
    }
    return normalMap;
  }

  public static class Builder extends InfoRequest.Builder {
    @Nullable private String countryCodes;

    /**
     * The inherited setters return InfoRequest.Builder, so in a chain this call must come before
     * them unless the result is cast.
     */
    public Builder forceCountryCodes(String countryCodes) {
      this.countryCodes = countryCodes;
      return this;
    }

    @Override
    public InfoRequestDebug build() {
      return new InfoRequestDebug(this);
    }
  }
}
