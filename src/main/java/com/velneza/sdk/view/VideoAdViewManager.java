/*
 * A single eagerly created registry maps string keys to pre-built video web views, which
 * VideoAdActivity looks up by the key passed in its intent. Storing under an existing key replaces
 * the earlier view, and the ConcurrentHashMap rejects null keys and values.
 */
package com.velneza.sdk.view;

import android.support.annotation.Nullable;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class VideoAdViewManager {

    private static VideoAdViewManager instance = new VideoAdViewManager();

    private Map<String, VelneZaVideoWebView> views = new ConcurrentHashMap<>();

    private VideoAdViewManager() {
    }

    public static VideoAdViewManager getInstance() {
        return instance;
    }

    public void setView(String key, VelneZaVideoWebView velneZaVideoWebView) {
        views.put(key, velneZaVideoWebView);
    }

    @Nullable
    public VelneZaVideoWebView getView(String key) {
        return views.get(key);
    }
}
