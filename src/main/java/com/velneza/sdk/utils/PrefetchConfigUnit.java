/*
 * Parses one prefetch unit from its JSON object; the fields are filled only by fromJsonObject and
 * read back through the getters. toString joins all four with dashes.
 */
package com.velneza.sdk.utils;

import com.velneza.sdk.common.AdType;
import com.velneza.sdk.common.DeviceInfo;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Locale;

/**
 * One unit of prefetch_config.json: {"ad_type": "banner", "device": "android", "ad_unit_id": "...",
 * "rewarded": false}. Only ad_type is required; device takes DeviceInfo's type names.
 */
class PrefetchConfigUnit {
    private AdType adType;
    private DeviceInfo deviceInfo;
    private String adUnitId;
    private Boolean isRewarded;

    static PrefetchConfigUnit fromJsonObject(JSONObject json) throws JSONException {
        PrefetchConfigUnit unit = new PrefetchConfigUnit();
        // Upper-casing maps the JSON name onto the constant, so "video_mpu" gives VIDEO_MPU. A
        // missing ad_type throws JSONException, and a name with no constant throws
        // IllegalArgumentException from valueOf.
        unit.adType = AdType.valueOf(json.getString("ad_type").toUpperCase(Locale.US));
        // Absent keys leave device and ad unit null rather than failing.
        unit.deviceInfo = json.has("device") ? DeviceInfo.fromJavascriptString(json.getString("device")) : null;
        unit.adUnitId = json.has("ad_unit_id") ? json.getString("ad_unit_id") : null;
        // optBoolean gives false when rewarded is absent or not a boolean, so a parsed unit never
        // has a null isRewarded.
        unit.isRewarded = json.optBoolean("rewarded", false);
        return unit;
    }

    AdType getAdType() {
        return adType;
    }

    DeviceInfo getDeviceInfo() {
        return deviceInfo;
    }

    String getAdUnitId() {
        return adUnitId;
    }

    Boolean getIsRewarded() {
        return isRewarded;
    }

    @Override
    public String toString() {
        // A banner unit with only ad_type prints as "BANNER-null-null-false".
        return adType + "-" + deviceInfo + "-" + adUnitId + "-" + isRewarded;
    }
}
