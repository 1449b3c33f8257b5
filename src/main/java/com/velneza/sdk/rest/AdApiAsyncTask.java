/*
 * Runs one HTTP request on a background thread: the caller sets a listener, optionally the method
 * and POST parameters, then executes the task with the URL as its first argument. doInBackground
 * opens the connection, sends an sdk-version header, writes a form-encoded body for POST, and
 * turns the outcome into an AdApiResponse holding status, headers, body bytes or an error code,
 * catching network failures instead of throwing them. onPostExecute hands that response to the
 * listener on the UI thread and then clears it, so each instance delivers at most once; destroy
 * clears it earlier so the result is dropped.
 */
package com.velneza.sdk.rest;

import android.os.AsyncTask;
import android.support.annotation.Nullable;

import com.velneza.sdk.common.AgLog;
import com.velneza.sdk.common.ErrorCode;
import com.velneza.sdk.view.VelneZa;

import java.io.BufferedInputStream;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Asynchronous HTTP client for ad API requests
 */
public class AdApiAsyncTask extends AsyncTask<String, Void, AdApiResponse> {

    /**
     * Must be set before execution; set to null after delivery or by destroy.
     */
    @Nullable private Listener listener;
    /**
     * Defaults to GET; a body is only written when this is exactly "POST" and postDataParams is
     * non-null.
     */
    private String requestMethod = "GET";
    private HashMap<String, String> postDataParams;
    public static final String GET = "GET";
    public static final String POST = "POST";
    /**
     * Shared between the request steps, the catch that logs its URL and the finally that
     * disconnects it.
     */
    HttpURLConnection connection;

    @Nullable
    @Override
    protected AdApiResponse doInBackground(String... params) {

        AgLog.i("URL request: " + params[0]);
        long timeBegin = System.currentTimeMillis();

        // A task started without setListener fails here instead of doing a request whose result no
        // one would receive.
        if (listener == null) {
            throw new NullPointerException(
                    "Cannot start with null listener. AdApiAsyncTask instances are one use. Are you trying to re-use an instance?");
        }

        // Any failure to open, malformed URL or otherwise, yields INVALID_REQUEST with status 0
        // and no data or headers.
        try {
            connection = (HttpURLConnection)(new URL(params[0])).openConnection();
        } catch (MalformedURLException e) {
            AgLog.e("URL request: invalid URL " + params[0]);
            return new AdApiResponse(ErrorCode.INVALID_REQUEST);
        } catch (Exception e) {
            AgLog.e("URL request: could not open connection to " + params[0] + ". " + e.getMessage(), e);
            return new AdApiResponse(ErrorCode.INVALID_REQUEST);
        }

        try {
            connection.setRequestMethod(this.requestMethod);
            connection.setRequestProperty("sdk-version", VelneZa.getSdkVersion());
            // A POST with null postDataParams is sent with no body.
            if (POST.equals(this.requestMethod) && this.postDataParams != null) {
                connection.setDoOutput(true);
                connection.setDoInput(true);
                OutputStream os = connection.getOutputStream();
                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
                String strParam = this.encodeParams(this.postDataParams);
                writer.write(strParam);
                writer.flush();
                writer.close();
                os.close();
            }
            connection.connect();

            // Create response
            AdApiResponse response = new AdApiResponse(connection.getResponseCode(), connection.getHeaderFields());

            // Only 200 and 202 count as success; other 2xx codes such as 204 take the error
            // branch.
            if (connection.getResponseCode() == HttpURLConnection.HTTP_OK ||
                    connection.getResponseCode() == HttpURLConnection.HTTP_ACCEPTED)
            {
                // Read the response body
                AgLog.d("URL request: completed with status " + connection.getResponseCode() +
                        ", " + connection.getURL().toString());
                // readBytes returns null when reading fails, so a success response can carry null
                // data with NO_ERROR.
                byte[] bytes = readBytes(connection.getInputStream());
                response.setData(bytes);
            }
            else {
                AgLog.w(
                        "Got error code " + connection.getResponseCode() + " | " + this.readErrorStream(connection));

                // A 404 is reported as RESPONSE_READ_ERROR, while every other non-success status,
                // for example 500, becomes RESPONSE_NO_MATCH_ERROR; the status code and headers
                // stay in the response either way.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_NOT_FOUND) {
                    response.setErrorCode(ErrorCode.RESPONSE_NO_MATCH_ERROR);
                } else {
                    response.setErrorCode(ErrorCode.RESPONSE_READ_ERROR);
                }
            }
            AgLog.d("URL request: request time: " + (System.currentTimeMillis() - timeBegin) + "ms");
            return response;

        } catch (UnknownHostException e) {
            // A host that cannot be resolved is reported like a read failure, with status 0.
            AgLog.w("URL request: Failed to resolve ad server URL");
            return new AdApiResponse(ErrorCode.RESPONSE_READ_ERROR);
        }
        catch (Exception e) {
            AgLog.w("URL request: could not read data " + e.getMessage() + ", " + this.connection.getURL().toString(), e);
            return new AdApiResponse(ErrorCode.RESPONSE_READ_ERROR);
        } finally {
            try {
                // Runs on every path once the connection was opened, including the early returns
                // above.
                connection.disconnect();
            } catch (Exception e) {
                // Ignore, there is nothing we can do here
            }
        }

    }

    /**
     * Construct post params from a hashmap
     *
     * @param params
     * @return
     * @throws UnsupportedEncodingException
     */
    private String encodeParams(HashMap<String, String> params) throws UnsupportedEncodingException {
        // Joins URL-encoded key=value pairs with "&" in HashMap iteration order, not insertion
        // order; for example {a: "x y"} gives "a=x+y".
        StringBuilder result = new StringBuilder();
        boolean first = true;

        for(Map.Entry<String, String> entry : params.entrySet()){
            if (first) {
                first = false;
            } else {
                result.append("&");
            }

            result.append(URLEncoder.encode(entry.getKey(), "UTF-8"));
            result.append("=");
            result.append(URLEncoder.encode(entry.getValue(), "UTF-8"));
        }

        return result.toString();
    }

    /**
     * Read the error stream of the calling API
     *
     * @param conn
     * @return
     */
    private String readErrorStream(HttpURLConnection conn) {
        // Returns "" when the connection has no error stream and null when reading it throws; each
        // 1024-byte chunk is decoded with the platform default charset.
        try {
            String strData = "";
            if (conn.getErrorStream() != null) {
                BufferedInputStream in = new BufferedInputStream(conn.getErrorStream());
                byte[] buffer = new byte[1024];
                int length;

                while ((length = in.read(buffer)) != -1) {
                    strData += new String(buffer, 0, length);
                }
            }

            return strData;
        }
        catch (Exception e) {
            return null;
        }
    }

    /**
     * Read all bytes of a stream
     * @param inputStream from http
     * @return byte array
     */
    private byte[] readBytes(InputStream inputStream) {
        byte[] buffer = new byte[1024];
        ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();
        BufferedInputStream in = new BufferedInputStream(inputStream);

        byte[] byteArray = null;
        try {
            int read;
            // For a non-empty buffer read returns at least one byte or -1, so this loop only ends
            // at end of stream.
            while((read = in.read(buffer)) > 0) {
                byteBuffer.write(buffer, 0, read);
            }
            byteArray = byteBuffer.toByteArray();
        } catch (Exception e) {
            AgLog.w("URL request: failed to read HTTP data: " + e.getMessage(), e);
        } finally {
            // Both the buffering wrapper and the underlying stream are closed whether or not the
            // read succeeded.
            try {
                in.close();
                inputStream.close();
            } catch (Exception e) {
                AgLog.w("URL request. Failed to close stream", e);
            }
        }

        return byteArray;
    }

    @Override
    protected void onPostExecute(AdApiResponse res) {
        super.onPostExecute(res);

        // The listener may have been cleared by destroy()
        if (listener != null) {
            // res is non-null because every path of doInBackground that does not throw returns a
            // response; headers may be null for responses built from an error code alone.
            listener.onResponseReceived(res.getHttpStatusCode(), res.getData(), res.getErrorCode(), res.getHeaders());
        }

        // Cleared after delivery so the task holds no reference to its caller and cannot deliver
        // twice.
        listener = null;

    }

    /**
     * Destroy the async call
     */
    public void destroy() {
        // Does not cancel the request; the background work still runs, but its result is dropped
        // in onPostExecute.
        listener = null;
    }

    /**
     * onResponse listener
     */
    public interface Listener {
        void onResponseReceived(int httpStatusCode, byte[] byteArray, ErrorCode responseErrorCode, Map<String, List<String>> headers);
    }

    /**
     * Sets the listener that receives the response
     * @param listener
     */
    public void setListener (Listener listener) {
        this.listener = listener;
    }
    /**
     * Must be called before execution; only the exact string POST enables the request body.
     */
    public void setRequestMethod(String requestMethod) {
        this.requestMethod = requestMethod;
    }
    /**
     * Values are only sent when the method is POST.
     */
    public void setPostDataParams(HashMap<String, String> postDataParams) {
        this.postDataParams = postDataParams;
    }
}
