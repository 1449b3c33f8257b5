/*
 * Keeps the application context and the "MyPrefsFile" shared preferences in static fields set in
 * onCreate, so other classes can reach both without a Context of their own.
 */
package com.prirefen.picswords.earncoins;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

public class MyApplication extends Application {
	private static Context context;
	private static SharedPreferences settings;

	@Override
	public void onCreate() {
		super.onCreate();
		context = getApplicationContext();
		
		settings = getSharedPreferences("MyPrefsFile", Context.MODE_PRIVATE);
	}

	public static SharedPreferences getSetting() {
		// Reopens the preferences when the static field is null; this needs context to have been
		// set by onCreate.
		if (settings == null) settings = MyApplication.getContext().getSharedPreferences("MyPrefsFile", Context.MODE_PRIVATE);
		return settings;
	}

	public static Context getContext() {
		return context;
	}

	public static Context getMyContext() {
		return context;
	}
}
