package com.velneza.sdk.view;

/**
 * Events of a full-screen video ad.
 */
public interface VelneZaListener {
    void onAdLoadingSucceeded();
    void onAdLoadingFailed();
    void onAdClicked();
    void onAdClosed();
}
