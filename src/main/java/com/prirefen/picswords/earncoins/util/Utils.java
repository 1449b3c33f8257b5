package com.prirefen.picswords.earncoins.util;

import android.os.Build;
import android.provider.Settings;
import android.widget.Toast;

import com.prirefen.picswords.earncoins.MyApplication;

import java.nio.charset.Charset;
import java.util.UUID;

public class Utils {

	/**
	 * The device's ANDROID_ID, which needs no permission and stays the same for this app.
	 */
	public static String getDeviceId() {
		return Settings.Secure.getString(MyApplication.getContext().getContentResolver(), Settings.Secure.ANDROID_ID);
	}

	/**
	 * A second stable string, derived from the device id and the build fingerprint.
	 */
	public static String getPhoneId() {
		return UUID.nameUUIDFromBytes((getDeviceId() + Build.FINGERPRINT).getBytes(Charset.forName("UTF-8"))).toString();
	}

	public static void toastLong(String msg) {
		Toast.makeText(MyApplication.getContext(), msg, Toast.LENGTH_LONG).show();
	}
}
