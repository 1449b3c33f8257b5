package com.velneza.sdk.mraid;

import android.annotation.SuppressLint;
import android.net.Uri;
import android.os.Build;
import android.support.annotation.NonNull;
import android.webkit.WebView;

import com.velneza.sdk.common.AgLog;
import com.velneza.sdk.view.VelneZa;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

/**
 * This class handles all MRAID operations of adunits or Javascript
 */

public class Mraid {

    /**
     * May be null; every handler checks it before calling, so commands with no listener are only
     * logged.
     */
    private MraidListener listener;
    private WebView webView;

    /**
     * MraidListener is implemented by class that wants to hook on MRAID events
     */
    public interface MraidListener {
        void onEndVideo(String url);
        void onClose();
        void onOpen(String url);
        void onMuteVideo();
        void onUnmuteVideo();
        void onMaximizeVideo();
        void onMinimizeVideo();
        void onReplayVideoPress();
        void onMaximizeIconVideo();
    }

    /**
     * Constructor of Mraid
     * @param webView
     * @param listener
     */
    public Mraid(WebView webView, MraidListener listener) {
        this.webView = webView;
        this.listener = listener;
    }

    /**
     * Dispatch open requests for a URL to the listener
     * @param params
     */
    public void open(Map<String, String> params) {
        // Null when the URI has no "url" parameter; the listener gets the null as is.
        String url = params.get("url");
        AgLog.d("MRAID requested to open URL " + url);

        if(listener != null)listener.onOpen(url);
    }

    /**
     * Dispatch closing events when they are called
     * @param params
     */
    public void close(Map<String, String> params) {
        AgLog.d("MRAID requested to close");

        if(listener != null)listener.onClose();
    }

    /**
     * Handles video ending events
     * @param params
     */
    private void handleVideoEnded(final Map<String, String> params) {
        AgLog.d("Got End-Video event");

        // Null when the URI has no "url" parameter.
        if(listener != null)listener.onEndVideo(params.get("url"));
    }

    /**
     * Handles video unmute events
     * @param params
     */
    private void handleVideoUnmute(final Map<String, String> params) {
        AgLog.d("Unmuting video according to request from the ad unit");

        if(listener != null)listener.onUnmuteVideo();
    }

    /**
     * Handles video mute events
     * @param params
     */
    private void handleVideoMute(final Map<String, String> params) {
        AgLog.d("Muting video according to request from the ad unit");

        if(listener != null)listener.onMuteVideo();
    }

    /**
     * Handles video maximization events
     * @param params
     */
    private void handleVideoMaximize(final Map<String, String> params) {
        AgLog.d("Maximize video according to request from the ad unit");

        if(listener != null)listener.onMaximizeVideo();
    }

    /**
     * Handles video  minimization events
     * @param params
     */
    private void handleVideoMinimize(final Map<String, String> params) {
        AgLog.d("Minimize video according to request from the ad unit");

        if(listener != null)listener.onMinimizeVideo();
    }

    /**
     * Handles video icon play events, after minimize
     * @param params
     */
    private void handleIconVideoPlay(final Map<String, String> params) {
        AgLog.d("Maximize icon video according to request from the ad unit");

        if(listener != null)listener.onMaximizeIconVideo();
    }

    /**
     * Handles video replays events
     * @param params
     */
    private void handleVideoReplay(final Map<String, String> params) {
        AgLog.d("Replay video according to request from the ad unit");

        if(listener != null)listener.onReplayVideoPress();
    }

    /**
     * Dispatcher for MRAID events
     * @param uri
     */
    public void dispatchCommand(Uri uri)
    {
        // API: <something>://<command>?<parameterName>=<value>
        // Parse command parameters into a map
        Map<String, String> params = new HashMap<>();
        // Names and values come back decoded. A name repeated in the query keeps only its first
        // value.
        Set<String> keys = uri.getQueryParameterNames();
        for (String key : keys) {
            params.put(key, uri.getQueryParameter(key));
        }

        // A URI with no host yields null. Null matches no command string, so it lands on
        // UNSPECIFIED like any unknown name.
        MraidJavascriptCommand command = MraidJavascriptCommand.fromJavascriptString(uri.getHost());
        switch (command) {
            case CLOSE:
                close(params);
                break;
            case OPEN:
                open(params);
                break;
            case VIDEO_MUTE:
                handleVideoMute(params);
                break;
            case VIDEO_UNMUTE:
                handleVideoUnmute(params);
                break;
            case VIDEO_MAXIMIZED:
                handleVideoMaximize(params);
                break;
            case VIDEO_MINIMIZED:
                handleVideoMinimize(params);
                break;
            case ICON_VIDEO_PLAY:
                handleIconVideoPlay(params);
                break;
            case VIDEO_ENDED:
                handleVideoEnded(params);
                break;
            case VIDEO_REPLAYED:
                handleVideoReplay(params);
                break;
        }
    }

    /**
     *  Notify the current page that we are ready
     * @param orientationLock
     * @param appOrientation
     * @param deviceOrientation
     * @param isPixels
     */
    public void notifyPageReady(String orientationLock, String appOrientation, String deviceOrientation, boolean isPixels) {
        String sdkVersion = VelneZa.getSdkVersion();
        String txt = "mraid.ready(" + JSONObject.quote(orientationLock) + ", " + JSONObject.quote(appOrientation) + ", " +
                JSONObject.quote(deviceOrientation) + ", " + JSONObject.quote(sdkVersion) + ", " + isPixels + ")";
        injectJavascript(txt);
    }

    /**
     * Notify the current page when device orientation change
     * @param orientation
     * @param type
     */
    public void notifyDeviceOrientationChange(String orientation, String type) {
        // Both arguments are quoted for the same reason as in notifyPageReady.
        String txt = "mraid.deviceOrientationChange(" + JSONObject.quote(orientation) + ", " + JSONObject.quote(type) + ")";
        injectJavascript(txt);
    }

    /**
     * Notify the current page to pause ad unit when an interruption happens (like incoming call)
     */
    public void notifyVideoPause() {
        // A pause is reported to the page as a loss of viewability, not as a video command.
        String txt = "mraid.viewableChange(false)";
        injectJavascript(txt);
    }

    /**
     * Notify the current page to resume ad unit when interrution is terminated
     */
    public void notifyVideoResume() {
        String txt = "mraid.viewableChange(true)";
        injectJavascript(txt);
    }

    /**
     * Notify the current page that the device back button is pressed.
     */
    public void notifyBackPress() {
        String txt = "mraid.androidBack()";
        injectJavascript(txt);
    }

    /**
     * Responsible to inject javascript directly in webview
     * @param javaScript
     */
    @SuppressLint("NewApi")
    public void injectJavascript(@NonNull final String javaScript) {
        AgLog.d("Injecting JavaScript: " + javaScript);
        try {
            // evaluateJavascript only exists from KITKAT on. Older devices fall back to loadUrl
            // with a javascript: URL, and the version check is why NewApi is suppressed.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                AgLog.d("Injecting JavaScript: use loadUrl");
                webView.loadUrl("javascript:" + javaScript);
            } else {
                // The "javascript:" prefix is not needed here. JavaScript parses it as a statement
                // label, so the script still runs unchanged.
                webView.evaluateJavascript("javascript:" + javaScript, null);
            }
        } catch (Exception e) {
            AgLog.e("Error when injecting JavaScript: " + javaScript + ", Exception: " + e);
        }
    }
}
