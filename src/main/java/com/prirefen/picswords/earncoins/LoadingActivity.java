/*
 * Logs in to the rewards service as soon as the screen is created. On success it stores the
 * returned account in Data and moves on to MainActivity, passing the OfferPos extra through. The
 * request goes through JSONRequest, and the reply is handled in a JSONHandler callback. The error
 * text stays hidden unless the server answers with a status other than 1.
 */
package com.prirefen.picswords.earncoins;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.widget.TextView;

import com.prirefen.picswords.R;
import com.prirefen.picswords.earncoins.libs.JSONHandler;
import com.prirefen.picswords.earncoins.libs.JSONRequest;
import com.prirefen.picswords.earncoins.util.Data;
import com.prirefen.picswords.earncoins.util.Utils;
import com.loopj.android.http.RequestParams;

import org.json.JSONException;
import org.json.JSONObject;

public class LoadingActivity extends ActionBarActivity {

	private TextView errorText;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.removeads_activity_loading);

		errorText = (TextView) findViewById(R.id.textViewError);
		// Hidden at start; it is shown only when the login reply carries a status other than 1.
		errorText.setVisibility(View.INVISIBLE);

		loadAccount();
	}

	public void loadAccount() {
		String url = "https://api.rewards.example/api/auth/login";
		
		// form parameters
		RequestParams params = new RequestParams();
		// The device id is sent as the username and the phone id as the password, the same pair
		// MainActivity sends when refreshing points.
		String uid = Utils.getDeviceId();
		String password = Utils.getPhoneId();

		params.put("username", uid);
		params.put("password", password);
		
		JSONRequest.getJSONFromUrl(url, params, 0, new JSONHandler() {
            @Override
            public void onSuccess(JSONObject json) {
				try {
					// Status 1 means the login succeeded. Any other value toasts the server's msg
					// and reveals the error text. A missing key throws JSONException, which is
					// only printed and leaves the screen as it is.
					if (json.getInt("status") == 1) {

						// Saving account info from json "response"
						JSONObject account = json.getJSONObject("data");
						Data.setAccount(account);

						startMyApp();
					} else {
						Utils.toastLong(json.getString("msg"));
						errorText.setVisibility(View.VISIBLE);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				super.onSuccess(json);
            }
        });
	}
	protected void startMyApp() {
		Intent intent = new Intent(this, MainActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		// Forwards OfferPos unchanged, or -1 when the launching intent had none.
		intent.putExtra("OfferPos", getIntent().getIntExtra("OfferPos", -1));
		startActivity(intent);
		// finish() takes this loading screen off the back stack, so Back from MainActivity does
		// not return to it.
		finish();
	}
}
