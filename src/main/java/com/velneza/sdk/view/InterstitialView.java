package com.velneza.sdk.view;

import android.content.Context;

import com.velneza.sdk.common.AdType;

/**
 * The full-screen ad view of InterstitialActivity.
 */
class InterstitialView extends VelneZaWebView {
    InterstitialView(Context context) {
        super(context, null, AdType.INTERSTITIAL, null, false);
    }
}
