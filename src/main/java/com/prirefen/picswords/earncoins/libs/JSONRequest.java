package com.prirefen.picswords.earncoins.libs;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.UnsupportedEncodingException;

import cz.msebera.android.httpclient.Header;

/**
 * Sends forms through one shared client, so the session cookie that login sets is sent with later
 * requests.
 */
public class JSONRequest {
	/** The method value that posts the form; any other value sends it as a GET query. */
	public static final int POST = 0;

	private static final AsyncHttpClient client = new AsyncHttpClient();

	public static void getJSONFromUrl(String url, RequestParams params, JSONHandler handler) {
		getJSONFromUrl(url, params, POST, handler);
	}

	public static void getJSONFromUrl(String url, RequestParams params, int method, final JSONHandler handler) {
		AsyncHttpResponseHandler responseHandler = new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] body) {
				JSONObject json;
				try {
					json = new JSONObject(body == null ? "" : new String(body, "UTF-8"));
				} catch (JSONException | UnsupportedEncodingException e) {
					handler.onFailure("the reply is not JSON");
					return;
				}
				handler.onSuccess(json);
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] body, Throwable error) {
				handler.onFailure(statusCode > 0 ? "HTTP " + statusCode : String.valueOf(error.getMessage()));
			}
		};
		handler.onStart();
		if (method == POST) {
			client.post(url, params, responseHandler);
		} else {
			client.get(url, params, responseHandler);
		}
	}
}
