package com.velneza.sdk.view;

import com.velneza.sdk.common.ErrorCode;

/**
 * Events of an ad view, each with the view it comes from.
 */
public interface VelneZaAdViewListener {
    void onAdLoaded(VelneZaWebView ad);
    void onAdFailed(VelneZaWebView ad, ErrorCode errorCode);
    void onAdClicked(VelneZaWebView ad);
    void onAdClose(VelneZaWebView ad);
}
