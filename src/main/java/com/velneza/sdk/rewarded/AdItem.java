/*
 * An immutable record of one rewarded click: the constructor sets all six fields, and no setter
 * exists. toString shows only the state, rguid and offer id.
 */
package com.velneza.sdk.rewarded;

/**
 * One rewarded ad click waiting for the server's confirmation.
 */
class AdItem {

    /**
     * Stored by ordinal: Storage reads a state back as State.values()[value].
     */
    enum State {
        Pending, Processing, Succeeded, Failed;

        /**
         * Inserting or reordering constants would change which state an already stored number
         * reads back as.
         */
        int getValue() {
            return ordinal();
        }
    }

    private final State state;
    private final String rguid;
    private final String offerId;
    private final Long nextUpdateTime;
    private final Integer rewardTokens;
    private final String rewardTokensName;

    AdItem(State state, String rguid, String offerId, Long nextUpdateTime, Integer rewardTokens, String rewardTokensName) {
        this.state = state;
        this.rguid = rguid;
        this.offerId = offerId;
        this.nextUpdateTime = nextUpdateTime;
        this.rewardTokens = rewardTokens;
        this.rewardTokensName = rewardTokensName;
    }

    State getState() {
        return state;
    }

    String getRguid() {
        return rguid;
    }

    String getOfferId() {
        return offerId;
    }

    Long getNextUpdateTime() {
        return nextUpdateTime;
    }

    Integer getRewardTokens() {
        return rewardTokens;
    }

    String getRewardTokensName() {
        return rewardTokensName;
    }

    @Override
    public String toString() {
        return "AdItem{" + state + ", rguid=" + rguid + ", offerId=" + offerId + "}";
    }
}
