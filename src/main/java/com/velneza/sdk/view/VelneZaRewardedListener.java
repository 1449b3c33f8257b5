package com.velneza.sdk.view;

public interface VelneZaRewardedListener extends VelneZaListener {
    /**
     * The user watched a rewarded video to its end and earns amount of currencyName.
     */
    void onRewardedSucceeded(int amount, String currencyName);
}
