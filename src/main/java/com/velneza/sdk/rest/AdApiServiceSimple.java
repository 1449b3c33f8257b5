/*
 * Sends requests to an ad server and to an event server derived from it, each through a new
 * AdApiAsyncTask whose single callback is turned into calls on the caller's listener. The server
 * base is read from the default shared preferences of the context stored by with(), so with() must
 * run before any request method. A successful matchAd or generateUserIdentifier call has a fixed
 * set of response headers converted by parseHeaders into a typed settings map. checkRewarded
 * chooses failed, pending or completed from the HTTP status and reads its values with
 * CheckRewardedResponse. The report methods ignore the outcome and only destroy their task.
 */
package com.velneza.sdk.rest;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.velneza.sdk.common.AgLog;
import com.velneza.sdk.common.DeviceOrientation;
import com.velneza.sdk.common.ErrorCode;
import com.velneza.sdk.utils.OfferData;
import com.velneza.sdk.view.VelneZa;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AdApiServiceSimple {
  /**
   * Callback for requests that return data: onResponse gets the raw body and the map built by
   * parseHeaders, and onFailure gets the task's error code.
   */
  public interface OnDataReceiveListener {
    void onResponse(@Nullable byte[] rawData, Map<String, Object> headers);
    void onFailure(ErrorCode errorCode);
  }

  /**
   * Adds no methods; it only marks a listener as meant for matchAd.
   */
  public interface MatchAdListener extends OnDataReceiveListener { }

  /**
   * Static, so one context is shared by every instance; with() stores the application context
   * rather than the one passed in, so a static reference does not hold on to an Activity.
   */
  private static Context appContext;
  public static void with(Context context) {
    appContext = context.getApplicationContext();
  }

  /**
   * Encodes each key and value with URLEncoder in UTF-8 and joins the pairs with "&", e.g.
   * {"rguid": "a b"} gives "rguid=a+b". Pairs follow HashMap iteration order, not insertion order.
   * An empty map gives "". Values must not be null. If UTF-8 is rejected, the whole query becomes
   * "" and all pairs are dropped.
   */
  private String buildQuery(Map<String, String> params) {
    ArrayList<String> pairs = new ArrayList<>(params.size());
    for (String param: params.keySet()) {
      try {
        pairs.add(URLEncoder.encode(param, "UTF-8") + "=" + URLEncoder.encode(params.get(param), "UTF-8"));
      } catch (UnsupportedEncodingException e) {
        AgLog.e("Did not recognize UTF-8 encoding", e);
        return "";
      }
    }
    return TextUtils.join("&", pairs);
  }


  /**
   * Sends rawParams as the query string of the ad server's matchAd endpoint. A response counts as
   * a failure unless the status is 200, the error code is NO_ERROR and a body is present.
   */
  public void matchAd(Map<String, String> rawParams, final MatchAdListener listener) {
    AgLog.d("matchAd request query = " + rawParams);
    final AdApiAsyncTask task = new AdApiAsyncTask();

    task.setListener(new AdApiAsyncTask.Listener() {
      @Override
      public void onResponseReceived(int statusCode, byte[] rawData, ErrorCode errorCode, Map<String, List<String>> headers) {
        if (statusCode!=200 || errorCode != ErrorCode.NO_ERROR || rawData == null) {
          listener.onFailure(errorCode);
        } else {
          // Only headers that exist and parse are carried over, so the listener must treat every
          // key in the settings map as optional.
          Map<String, Object> headerSettings = parseHeaders(headers);
          AgLog.d("matchAd request succeeded with " + rawData.length + " bytes of data. headers=" + headers);
          listener.onResponse(rawData, headerSettings);
          // The task is destroyed after the listener has run, so the listener must not depend on
          // the task still being usable.
          task.destroy();
        }
      }
    });

    // The URL takes the form base + "/matchAd?" + query.
    task.execute(buildApiUrl("matchAd") + "?" + buildQuery(rawParams));
  }

  /**
   * Sends rguid and offer_id in the query string. The outcome is chosen by HTTP status: 404, any
   * other error or a failed request means failed, 202 means pending and 200 means completed.
   */
  public void checkRewarded(String rguid, String offerId, final CheckRewardedListener listener) {
    AdApiAsyncTask task = new AdApiAsyncTask();

    task.setListener(new AdApiAsyncTask.Listener() {
      @Override
      public void onResponseReceived(int responseStatus, byte[] rawData, ErrorCode errorCode, Map<String, List<String>> headers) {
        // Task errors are checked first. A 404 that arrives with an error code is reported as
        // RESPONSE_INVALID_STATUS, so callers see the same code as for a plain 404 below.
        if (errorCode != ErrorCode.NO_ERROR) {
          AgLog.e("Invalid response status: " + errorCode);
          listener.onRewardedFailed(responseStatus == 404 ? ErrorCode.RESPONSE_INVALID_STATUS : errorCode);
          return;
        }

        String dataInterpretedAsString;
        try {
          dataInterpretedAsString = new String(rawData, "UTF-8");
        } catch (UnsupportedEncodingException e) {
          AgLog.e("Invalid encoding, contact ad provider support", e);
          listener.onRewardedFailed(ErrorCode.RESPONSE_READ_ERROR); return;
        }

        // If parsing fails this stays null, and the switch still runs on the status alone. Pending
        // then reports 0 seconds, and completed reports 0 tokens with an empty name.
        CheckRewardedResponse checkRewardedResponse = null;
        try {
          checkRewardedResponse = CheckRewardedResponse.fromJson(new JSONObject(dataInterpretedAsString));
        } catch (JSONException e){
          AgLog.e("Failed to parse JSON from response", e);
        }
        // For example, status 202 with body {"next_polling_in_seconds": 30} calls
        // onRewardedPending(30), and status 200 with {"rewarded_tokens_num": 5} calls
        // onRewardedCompleted(5, "").
        switch (responseStatus){
          case 404:
            listener.onRewardedFailed(ErrorCode.RESPONSE_INVALID_STATUS); return;
          case 202:
            listener.onRewardedPending(checkRewardedResponse != null ? checkRewardedResponse.getNextPollingInSeconds() : 0);
            return;
          case 200:
            listener.onRewardedCompleted(
                 checkRewardedResponse != null ? checkRewardedResponse.getRewardedTokensNum() : 0,
                 checkRewardedResponse != null ? checkRewardedResponse.getRewardedTokensName() : "");
            return;
          // Any other status that has no error code is only logged, and no listener method is
          // called.
          default:
            AgLog.e("Invalid server report status (" + responseStatus +")");
        }
      }
    });

    Map<String, String> parameters = new HashMap<String, String>();
    parameters.put("rguid", rguid);
    parameters.put("offer_id", offerId);
    // The parameters travel in the URL query, and "POST" is passed to execute as a second
    // argument.
    task.execute(buildApiUrl("checkRewarded") + "?" + buildQuery(parameters), "POST");

  }


  /**
   * Calls the generateUserIdentifier endpoint with no query. It uses the same success rule and
   * header parsing as matchAd.
   */
  public void generateUserIdentifier(final OnDataReceiveListener listener) {
    final AdApiAsyncTask task = new AdApiAsyncTask();

    task.setListener(new AdApiAsyncTask.Listener() {
      @Override
      public void onResponseReceived(int statusCode, byte[] rawData, ErrorCode errorCode, Map<String, List<String>> headers) {
        if (statusCode!=200 || errorCode != ErrorCode.NO_ERROR || rawData == null) {
          listener.onFailure(errorCode);
        } else {
          Map<String, Object> headerSettings = parseHeaders(headers);
          AgLog.d("generateUserIdentifier request succeeded " + rawData.length  + " bytes of data. headers=" + headers);
          listener.onResponse(rawData, headerSettings);
          task.destroy();
        }
      }
    });

    task.execute(buildApiUrl("generateUserIdentifier"));
  }

  /**
   * Only success or failure is passed on. On success the body and headers are discarded and
   * onResponse receives null for both.
   */
  public void checkAdvOffer(OfferData offerData, final OnDataReceiveListener listener) {
    final AdApiAsyncTask task = new AdApiAsyncTask();
    task.setListener(new AdApiAsyncTask.Listener() {
      @Override
      public void onResponseReceived(int statusCode, byte[] rawData, ErrorCode errorCode, Map<String, List<String>> headers) {
        if (statusCode!=200 || errorCode != ErrorCode.NO_ERROR || rawData == null) {
          listener.onFailure(errorCode);
        } else {
          listener.onResponse(null, null);
          task.destroy();
        }
      }
    });

    Map<String, String> query = new HashMap<>();
    query.put("rguid", offerData.getRguid());
    query.put("offer_id", offerData.getOfferId());
    query.put("adv_offer_id", offerData.getAdvOfferId());
    query.put("adv_offer_payout_id", offerData.getAdvOfferPayoutId());
    // The query is built before the path is joined, so the result is tracking base +
    // "/checkAdvOffer?" + query.
    task.execute(buildTrackingUrl("checkAdvOffer?" + buildQuery(query)));

  }

    /**
     * Fire-and-forget: the callback destroys the task whatever the status or error, and the caller
     * is told nothing.
     */
    public void reportRedirectStatus(OfferData offerData, String sdkRedirectStatus) {
        final AdApiAsyncTask task = new AdApiAsyncTask();
        task.setListener(new AdApiAsyncTask.Listener() {
            @Override
            public void onResponseReceived(int statusCode, byte[] rawData, ErrorCode errorCode, Map<String, List<String>> headers) {
                task.destroy();
            }
        });

        Map<String, String> query = new HashMap<>();
        query.put("rguid", offerData.getRguid());
        query.put("offer_id", offerData.getOfferId());
        query.put("adv_offer_id", offerData.getAdvOfferId());
        query.put("adv_offer_payout_id", offerData.getAdvOfferPayoutId());
        query.put("sdk_redirect_status", sdkRedirectStatus);
        task.execute(buildTrackingUrl("reportRedirectStatus?" + buildQuery(query)));
    }

    /**
     * The extra parameters are joined with "&", so baseClickUrl must already contain a "?" query.
     * is_redirect is always "0" here.
     */
    public void reportClickUrl(String baseClickUrl, String sdkRedirectStatus) {
        final AdApiAsyncTask task = new AdApiAsyncTask();
        task.setListener(new AdApiAsyncTask.Listener() {
            @Override
            public void onResponseReceived(int statusCode, byte[] rawData, ErrorCode errorCode, Map<String, List<String>> headers) {
                task.destroy();
            }
        });

        Map<String, String> query = new HashMap<>();
        query.put("is_redirect", "0");
        query.put("sdk_redirect_status", sdkRedirectStatus);
        task.execute(baseClickUrl + "&" + buildQuery(query));
    }

    /**
     * Sends form parameters to the reportInfo path on the tracking server. Each null argument is
     * left out, and sdkInfo2 is sent as its decimal string.
     */
    public void reportDeviceInfo(String sdkInfo, String sdkInfo0, String sdkInfo1, Integer sdkInfo2){
      final AdApiAsyncTask task = new AdApiAsyncTask();
      task.setRequestMethod("POST");

          task.setListener(new AdApiAsyncTask.Listener() {
          @Override
          public void onResponseReceived(int statusCode, byte[] rawData, ErrorCode errorCode, Map<String, List<String>> headers) {
              task.destroy();
          }
          });

          HashMap<String, String> postData = new HashMap<String, String>();
          // The advertising id comes from the VelneZa singleton at call time and is sent as
          // user_identifier only when it is non-null.
          String advertisingIdValue = VelneZa.getInstance().getGoogleAdvertisingId();

          if (advertisingIdValue != null) {postData.put("user_identifier", advertisingIdValue);}
          if (sdkInfo != null)            postData.put("sdk_info", sdkInfo);
          if (sdkInfo0 != null)           postData.put("sdk_info0", sdkInfo0);
          if (sdkInfo1 != null)           postData.put("sdk_info1", sdkInfo1);
          if (sdkInfo2 != null)           postData.put("sdk_info2", sdkInfo2.toString());

          task.setPostDataParams(postData);
          // The URL carries no query; all the data goes through setPostDataParams.
          task.execute(buildTrackingUrl("reportInfo"));
  }

  /**
   * Copies a fixed list of known headers into a map keyed by the header name. Null headers give an
   * empty map, and a header that is missing or does not parse is left out. Values are Integer,
   * Double, String, or DeviceOrientation for VideoTilt. For example, "VideoCacheLimit: 5" stores
   * Integer 5, while "VideoCacheLimit: abc" stores nothing.
   */
  private Map<String, Object> parseHeaders(@Nullable Map<String, List<String>> headers) {
    Map<String, Object> result = new HashMap<String, Object>();
    if (headers != null) {
        String noMatchRequestPlan = getHeaderString(headers, "NoMatchRequestPlan");
        if (noMatchRequestPlan != null) {
            result.put("NoMatchRequestPlan", noMatchRequestPlan);
        }

        Integer trackingLinkMaxWait = getHeaderInteger(headers, "TrackingLinkMaxWait");
        if (trackingLinkMaxWait != null) {
          result.put("TrackingLinkMaxWait", trackingLinkMaxWait);
        }

        Integer sendSuccessRedirectStatusFlag = getHeaderInteger(headers, "SendSuccessRedirectStatusFlag");
        if (sendSuccessRedirectStatusFlag != null) {
          result.put("SendSuccessRedirectStatusFlag", sendSuccessRedirectStatusFlag);
        }

        Integer videoCacheLimit = getHeaderInteger(headers, "VideoCacheLimit");
        if (videoCacheLimit != null) {
            result.put("VideoCacheLimit", videoCacheLimit);
        }

        String videoTilt = getHeaderString(headers, "VideoTilt");
        if (videoTilt != null) {
            // VideoTilt is the only header converted to an enum here; the other string headers are
            // stored as received.
            result.put("VideoTilt", DeviceOrientation.fromJavascriptString(videoTilt));
        }

        String videoPlayTimeframeType = getHeaderString(headers, "VideoPlayTimeframeType");
        if (videoPlayTimeframeType != null) {
            result.put("VideoPlayTimeframeType", videoPlayTimeframeType);
        }

        Integer videoPlayTimeframeCount = getHeaderInteger(headers, "VideoPlayTimeframeCount");
        if (videoPlayTimeframeCount != null) {
            result.put("VideoPlayTimeframeCount", videoPlayTimeframeCount);
        }

        Integer videoPlayTimeframeLimit = getHeaderInteger(headers, "VideoPlayTimeframeLimit");
        if (videoPlayTimeframeLimit != null) {
            result.put("VideoPlayTimeframeLimit", videoPlayTimeframeLimit);
        }

        String videoForceOrientation = getHeaderString(headers, "VideoForceOrientation");
        if (videoForceOrientation != null) {
            result.put("VideoForceOrientation", videoForceOrientation);
        }

        Integer rewardedVideoCurrencyAmount = getHeaderInteger(headers, "RewardedVideoCurrencyAmount");
        if (rewardedVideoCurrencyAmount != null) {
            result.put("RewardedVideoCurrencyAmount", rewardedVideoCurrencyAmount);
        }

        String rewardedVideoCurrencyName = getHeaderString(headers, "RewardedVideoCurrencyName");
        if (rewardedVideoCurrencyName !=  null) {
            result.put("RewardedVideoCurrencyName", rewardedVideoCurrencyName);
        }

        Integer videoMatchResponseExpiration = getHeaderInteger(headers, "VideoMatchResponseExpiration");
        if (videoMatchResponseExpiration != null) {
            result.put("VideoMatchResponseExpiration", videoMatchResponseExpiration);
        }

        Integer videoMaxImpressionsWithoutClick = getHeaderInteger(headers, "VideoMaxImpressionsWithoutClick");
        if (videoMaxImpressionsWithoutClick != null) {
            result.put("VideoMaxImpressionsWithoutClick", videoMaxImpressionsWithoutClick);
        }

        Double videoMinCtrAfterClick = getHeaderDouble(headers, "VideoMinCtrAfterClick");
        if (videoMinCtrAfterClick != null) {
            result.put("VideoMinCtrAfterClick", videoMinCtrAfterClick);
        }

        Integer videoBrand = getHeaderInteger(headers, "VideoBrand");
        if (videoBrand != null) {
            result.put("VideoBrand", videoBrand);
        }

    }
    return result;
  }

  /**
   * Returns null when the header is absent or Double.valueOf throws, so a bad value reads the same
   * as a missing one.
   */
  private Double getHeaderDouble(@Nullable Map<String, List<String>> headers, String name) {
    String headerString = getHeaderString(headers, name);
    if (headerString != null) {
      try {
        return Double.valueOf(headerString);
      } catch (Exception e) {
        return null;
      }
    }
    return null;
  }

  /**
   * Integer.valueOf accepts only whole numbers, so "5.0" or " 5" gives null, while "5" gives 5.
   */
  private Integer getHeaderInteger(@Nullable Map<String, List<String>> headers, String name) {
    String headerString = getHeaderString(headers, name);
    if (headerString != null) {
      try {
        return Integer.valueOf(headerString);
      } catch (Exception e) {
        return null;
      }
    }
    return null;
  }

  /**
   * Lookup uses the exact name given. When a header repeats, a warning is logged and only the
   * first value is used.
   */
  private String getHeaderString(@Nullable Map<String, List<String>> headers, String name) {
    if (headers == null) {
      return null;
    }
    List<String> headerValues = headers.get(name);
    if (headerValues == null || headerValues.size() == 0) {
      return null;
    }
    if (headerValues.size() > 1) {
      AgLog.w("Multiple " + name + " HTTP headers in response");
    }
    try {
      return headerValues.get(0);
    }
    catch (NumberFormatException e) {
      AgLog.w("Invalid value in HTTP header " + name + ": " + headerValues.get(0));
      return null;
    }
  }

  /**
   * Joins the ad server base and the endpoint path with one "/".
   */
  private String buildApiUrl(String path) {
    return getAdServerBase() + "/" + path;
  }

  /**
   * Same as buildApiUrl, but uses the event server base.
   */
  private String buildTrackingUrl(String path) {
    return getTrackingServerBase() + "/" + path;
  }

  private String getAdServerBase() { return resolveServerBase(false);}

  private String getTrackingServerBase() { return resolveServerBase(true);}

  // Event requests go to the host with "www" replaced by "event"
  private String resolveServerBase(boolean isForEvents){

    String serverBase;
    // Every URL builder ends here, so any request made before with() throws at once, before a task
    // is started.
    if (appContext == null)
    { throw new NullPointerException("AdApiServiceSimple is not initialized. Initialize using AdApiServiceSimple.with(context) before use"); }

    else {
          SharedPreferences debugSettings = PreferenceManager.getDefaultSharedPreferences(appContext);
          // An "ad_server" entry in the default shared preferences replaces the built-in base, and
          // a missing or empty entry falls back to it.
          String stringPref = debugSettings.getString("ad_server", "https://www.adserver.example/ad/api");
          serverBase = TextUtils.isEmpty(stringPref) ? "https://www.adserver.example/ad/api" : stringPref;
          // String.replace changes every "www" in the base, including any inside the path, and
          // this also applies to a base taken from preferences.
          return isForEvents ? serverBase.replace("www","event") : serverBase;
      }
  }

  /**
   * For each checkRewarded response, at most one of these methods is called, and none is called
   * for an unexpected status that has no error code.
   */
  public interface CheckRewardedListener {
    void onRewardedFailed(ErrorCode errorCode);
    void onRewardedPending(Integer nextPollingSeconds);
    void onRewardedCompleted(Integer rewardTokensNum, String rewardTokensName);
  }
}
