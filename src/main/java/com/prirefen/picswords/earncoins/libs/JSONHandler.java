package com.prirefen.picswords.earncoins.libs;

import android.app.ProgressDialog;

import com.prirefen.picswords.earncoins.util.Utils;

import org.json.JSONObject;

/**
 * Receives the JSON reply of a JSONRequest on the main thread. With a dialog, the dialog shows while
 * the request runs; the base onSuccess dismisses it, and so does a failure, which is toasted.
 */
public class JSONHandler {
	private final ProgressDialog progressDialog;

	protected JSONHandler() {
		this(null);
	}

	protected JSONHandler(ProgressDialog progressDialog) {
		this.progressDialog = progressDialog;
	}

	void onStart() {
		if (progressDialog != null) progressDialog.show();
	}

	protected void onSuccess(JSONObject json) {
		if (progressDialog != null) progressDialog.dismiss();
	}

	void onFailure(String reason) {
		if (progressDialog != null) progressDialog.dismiss();
		Utils.toastLong("Request failed: " + reason);
	}
}
