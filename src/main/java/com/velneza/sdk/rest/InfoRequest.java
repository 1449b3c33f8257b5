/*
 * Gathers the details of an ad request through a Builder with defaults and turns them into string
 * parameters for a request query. build() copies every builder field into a new InfoRequest.
 * toParametersMap then adds the fields that are set, converts enums with toJavascriptString, and
 * reads one extra flag from the app's shared preferences.
 */
package com.velneza.sdk.rest;

import android.content.SharedPreferences;
import android.location.Location;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.velneza.sdk.common.AdType;
import com.velneza.sdk.common.BannerLocation;
import com.velneza.sdk.common.ConnectionType;
import com.velneza.sdk.common.DeviceInfo;
import com.velneza.sdk.common.DeviceOrientation;
import com.velneza.sdk.common.DeviceScreenSize;
import com.velneza.sdk.view.VelneZa;

import java.util.HashMap;
import java.util.Map;

public class InfoRequest {
  private String publisherVelnezaUuid;
  private AdType adType;
  private String subId;
  private String adUnitId;
  private Boolean isRewarded;
  private String carrierName;

  private String deviceBrand;
  private String deviceModel;
  private DeviceScreenSize deviceScreenSize;
  private DeviceInfo device;
  private String deviceOsVersion;
  private ConnectionType connectionType;
  private String idfa;
  private String googleAdvertisingId;
  private String userVelnezaUuid;

  private String sdkVersion;
  private DeviceOrientation deviceTilt;
  private BannerLocation bannerLocation;

  private Double longitude;
  private Double latitude;

  private Boolean isMraid;
  private Boolean localMraidBridge;

  /**
   * Protected, so instances come only from Builder.build() or a subclass such as InfoRequestDebug.
   * The placement name is stored as subId.
   */
  protected InfoRequest(Builder builder) {
    adType = builder.adType;
    subId = builder.placementName;
    adUnitId = builder.adUnitId;
    isMraid = builder.isMraid;
    bannerLocation = builder.bannerLocation;
    publisherVelnezaUuid = builder.publisherVelnezaUuid;
    isRewarded = builder.isRewarded;
    deviceBrand = builder.deviceBrand;
    deviceModel = builder.deviceModel;
    deviceScreenSize = builder.deviceScreenSize;
    device = builder.device;
    deviceOsVersion = builder.deviceOsVersion;
    connectionType = builder.connectionType;
    idfa = builder.idfa;
    googleAdvertisingId = builder.googleAdvertisingId;
    sdkVersion = builder.sdkVersion;
    longitude = builder.longitude;
    latitude = builder.latitude;
    deviceTilt = builder.deviceTilt;
    localMraidBridge = builder.localMraidBridge;
    userVelnezaUuid = builder.userVelnezaUuid;
    carrierName = builder.carrierName;
  }

  /**
   * Builds a fresh HashMap on each call, so callers and subclasses may add to it. is_mraid and
   * is_rewarded are always added, and toString is called on them, so those two Boolean fields must
   * not be null. publisher_velneza_uuid and device_os_version are also always put, even when their
   * value is null.
   */
  public Map<String,String> toParametersMap() {
    HashMap<String,String> params = new HashMap<String, String>();

    if (adType !=null) {params.put("ad_type", adType.toJavascriptString());}
    if (subId !=null) {params.put("sub_id", subId);}
    params.put("is_mraid", isMraid.toString());
    params.put("publisher_velneza_uuid", publisherVelnezaUuid);
    params.put("is_rewarded", isRewarded.toString());
    params.put("device_os_version", deviceOsVersion);
    // Location is sent only when both coordinates are non-zero. The builder's default is 0.0, so
    // skipping setLocation leaves both out. A point such as latitude 52.5 with longitude 0.0 also
    // sends neither value.
    if (longitude !=0 && latitude !=0) {params.put("longitude", longitude.toString()); params.put("latitude", latitude.toString());}
    if (device != null) {params.put("device_platform", device.toJavascriptString());}
    if (connectionType != null) {params.put("connection_type", connectionType.toJavascriptString());}
    if (deviceScreenSize != null) {params.put("device_screen_size", deviceScreenSize.toJavascriptString());}
    if (bannerLocation!=null){params.put("banner_location", bannerLocation.toJavascriptString());}
    if (adUnitId!=null) {params.put("ad_unit_id", adUnitId);}
    if (deviceBrand != null) {params.put("device_brand", deviceBrand);}
    if (deviceModel != null) {params.put("device_model", deviceModel);}
    if (idfa != null) {params.put("idfa", idfa);}
    // Only one identifier is sent. user_velneza_uuid is sent only when there is no Google
    // advertising id.
    if (googleAdvertisingId != null) {params.put("google_advertising_id", googleAdvertisingId);}
    else if (userVelnezaUuid != null) {params.put("user_velneza_uuid", userVelnezaUuid);}
    if (sdkVersion != null) {params.put("sdk_version", sdkVersion);}
    if (deviceTilt != null) {params.put("device_tilt", deviceTilt.toJavascriptString());}
    // The bridge flag is sent only as "true"; when it is false or null, the key is left out.
    if (localMraidBridge != null && localMraidBridge) { params.put("local_mraid_bridge", "true"); }
    // An empty carrier name is treated the same as a missing one.
    if (carrierName != null && !carrierName.isEmpty()) { params.put("carrier_name", carrierName); }
    // is_vpaid=1 is added only when the "vast_type" preference equals "vpaid". When VelneZa has no
    // app context, the preference is not read and the flag is never added.
    if (VelneZa.getAppContext() != null) {
      String vastTypeVpaidParam;
      SharedPreferences shPref = PreferenceManager.getDefaultSharedPreferences(VelneZa.getAppContext());
      vastTypeVpaidParam = shPref.getString("vast_type", "");
      if (vastTypeVpaidParam != null && !vastTypeVpaidParam.isEmpty() && vastTypeVpaidParam.equals("vpaid")) {
        params.put("is_vpaid", "1");
      }
    }

    return params;
  }

  public String getAdUnitId() {
    return adUnitId;
  }

  public DeviceInfo getDevice() {
    return device;
  }

  /**
   * Defaults include: publisher id "", ad type UNKNOWN, device UNKNOWN, SDK version "", MRAID
   * true, rewarded false, tilt UNKNOWN, local bridge false, and location 0.0/0.0. Setters do no
   * checks and return this for chaining.
   */
  public static class Builder {
    @NonNull
    private String publisherVelnezaUuid = "";
    @NonNull
    private AdType adType = AdType.UNKNOWN;
    /**
     * Has no private modifier, unlike the other fields; it reaches the request as sub_id.
     */
    @Nullable String placementName;
    @Nullable private String adUnitId;
    private Boolean isRewarded = false;
    @Nullable private String deviceBrand;
    @Nullable private String deviceModel;
    @Nullable private DeviceScreenSize deviceScreenSize;
    @NonNull private DeviceInfo device = DeviceInfo.UNKNOWN;
    @Nullable private String deviceOsVersion;
    @Nullable private ConnectionType connectionType;
    @Nullable private String idfa;
    @Nullable private String googleAdvertisingId;
    @NonNull private String sdkVersion = "";
    private Boolean isMraid = true;
    private DeviceOrientation deviceTilt = DeviceOrientation.UNKNOWN;
    private Boolean localMraidBridge = false;
    private double latitude;
    private double longitude;
    @Nullable private BannerLocation bannerLocation;
    @Nullable private String userVelnezaUuid;
    @Nullable private String carrierName;

    public Builder setAdType(AdType adType) {
      this.adType = adType;
      return this;
    }

    public Builder setPlacementName(String placementName) {
      this.placementName = placementName;
      return this;
    }

    public Builder setAdUnitId(String adUnitId){
      this.adUnitId = adUnitId;
      return this;
    }

    public Builder setIsMraid(Boolean isMraid) {
      this.isMraid = isMraid;
      return this;
    }

    public Builder setBannerLocation (BannerLocation bannerLocation) {
      this.bannerLocation = bannerLocation;
      return this;
    }

    /**
     * Stores the value in publisherVelnezaUuid, which is sent as publisher_velneza_uuid.
     */
    public Builder setPublisherVelneZaId(String publisherVelnezaUuid) {
      this.publisherVelnezaUuid = publisherVelnezaUuid;
      return this;
    }

    public Builder setIsRewarded(Boolean isRewarded) {
      this.isRewarded = isRewarded;
      return this;
    }

    public Builder setDeviceBrand(@Nullable String deviceBrand) {
      this.deviceBrand = deviceBrand;
      return this;
    }

    public Builder setDeviceModel(@Nullable String deviceModel) {
      this.deviceModel = deviceModel;
      return this;
    }

    public Builder setDeviceScreenSize(@Nullable DeviceScreenSize deviceScreenSize) {
      this.deviceScreenSize = deviceScreenSize;
      return this;
    }

    public Builder setDevice(@NonNull DeviceInfo device) {
      this.device = device;
      return this;
    }

    public Builder setDeviceOsVersion(@Nullable String deviceOsVersion) {
      this.deviceOsVersion = deviceOsVersion;
      return this;
    }

    public Builder setConnectionType(@Nullable ConnectionType connectionType) {
      this.connectionType = connectionType;
      return this;
    }

    public Builder setIDFA(@Nullable String idfa) {
      this.idfa = idfa;
      return this;
    }

    public Builder setGoogleAdvertisingId(@Nullable String googleAdvertisingId) {
      this.googleAdvertisingId = googleAdvertisingId;
      return this;
    }

    public Builder setSdkVersion(@NonNull String sdkVersion) {
      this.sdkVersion = sdkVersion;
      return this;
    }

    public Builder setDeviceTilt(DeviceOrientation deviceTilt) {
      this.deviceTilt = deviceTilt;
      return this;
    }

    /**
     * A null location leaves the earlier coordinates unchanged instead of clearing them.
     */
    public Builder setLocation(@Nullable  Location location){
      if (location != null) {
        this.latitude = location.getLatitude();
        this.longitude = location.getLongitude();
      }
      return this;
    }

    public Builder useLocalMraidBridge(Boolean localMraidBridge) {
      this.localMraidBridge = localMraidBridge;
      return this;
    }

    /**
     * This id is sent only when no Google advertising id is set.
     */
    public Builder setVelnezaUserId(String userVelnezaUuid) {
      this.userVelnezaUuid = userVelnezaUuid;
      return this;
    }

    public Builder setCarrierName(String carrierName) {
      this.carrierName = carrierName;
      return this;
    }

    /**
     * Each call makes a new InfoRequest from the builder's current values, so a builder can be
     * changed and built again.
     */
    public InfoRequest build() {
      return new InfoRequest(this);
    }
  }
}
