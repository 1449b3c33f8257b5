package com.velneza.sdk.rest;

import com.velneza.sdk.view.VelneZa;

public class InfoRequestFactory {
  /**
   * An InfoRequestDebug.Builder, so that the global debug settings can be applied to it, holding
   * the SDK version.
   */
  public InfoRequest.Builder createInfoRequestBuilder() {
    InfoRequest.Builder builder = new InfoRequestDebug.Builder();
    return builder.setSdkVersion(VelneZa.getSdkVersion());
  }
}
