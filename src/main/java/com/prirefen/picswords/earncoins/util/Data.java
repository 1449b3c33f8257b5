package com.prirefen.picswords.earncoins.util;

import com.prirefen.picswords.earncoins.MyApplication;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The signed-in account, kept in MyApplication's settings so that it outlives a restart.
 */
public class Data {
	private static final String ACCOUNT = "account";

	/**
	 * An empty object until an account was stored.
	 */
	public static JSONObject getAccount() {
		try {
			return new JSONObject(MyApplication.getSetting().getString(ACCOUNT, "{}"));
		} catch (JSONException e) {
			return new JSONObject();
		}
	}

	public static void setAccount(JSONObject account) {
		MyApplication.getSetting().edit().putString(ACCOUNT, account.toString()).apply();
	}
}
