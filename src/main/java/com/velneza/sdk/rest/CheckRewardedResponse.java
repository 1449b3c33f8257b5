/*
 * Holds the values read from a checkRewarded response body: the polling delay, the number of
 * rewarded tokens and the currency name. fromJson is the only place where the fields are set.
 */
package com.velneza.sdk.rest;

import android.support.annotation.Nullable;

import org.json.JSONObject;

public class CheckRewardedResponse {
  //server response json
  public static final String JSON_FIELD_NEXT_POLLING = "next_polling_in_seconds";
  public static final String JSON_FIELD_REWARDED_TOKENS = "rewarded_tokens_num";
  public static final String JSON_FIELD_REWARDED_TOKENS_NAME = "rewarded_currency_name";

  private @Nullable Integer nextPollingInSeconds;
  private @Nullable Integer rewardedTokensNum;
  private String rewardedTokensName;

  /**
   * optInt and optString supply defaults, so a missing or non-numeric field gives 0 or "", and
   * both Integer fields always hold a value after this call. optInt truncates decimals, so 7.9
   * becomes 7.
   */
  public static CheckRewardedResponse fromJson(JSONObject root){
      CheckRewardedResponse result = new CheckRewardedResponse();
      result.nextPollingInSeconds = root.optInt(JSON_FIELD_NEXT_POLLING, 0);
      result.rewardedTokensNum = root.optInt(JSON_FIELD_REWARDED_TOKENS, 0);
      result.rewardedTokensName = root.optString(JSON_FIELD_REWARDED_TOKENS_NAME, "");
      return result;
  }

  public Integer getNextPollingInSeconds() {
    return nextPollingInSeconds;
  }

  public Integer getRewardedTokensNum() {
    return rewardedTokensNum;
  }

  public String getRewardedTokensName() {
    return rewardedTokensName;
  }
}
