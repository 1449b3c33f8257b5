package com.velneza.sdk.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;

import com.velneza.sdk.common.AdType;

/**
 * An ad view playing a video page. Setting its content starts loading it; playback is driven
 * through the page's MRAID bridge.
 */
public class VelneZaVideoWebView extends VelneZaWebView {

    public interface VideoListener extends VelneZaAdViewListener {
        void onEndVideo(VelneZaVideoWebView velneZaVideoWebView);
        void onReplayVideoPress(VelneZaVideoWebView velneZaVideoWebView);
    }

    private boolean playbackStarted = false;
    private boolean skipVideo = false;

    VelneZaVideoWebView(Context context) {
        this(context, null, AdType.VIDEO, null, false);
    }

    VelneZaVideoWebView(Context context, AttributeSet attrs, AdType adType, String placementName, boolean rewarded) {
        super(context, attrs, adType, placementName, rewarded);
    }

    @Override
    void setContent(String content) {
        super.setContent(content);
        loadContent();
    }

    /**
     * Video listeners share the view's listener list: they hear its events and the video ones.
     */
    void addVideoAdListener(VideoListener listener) {
        addAdViewListener(listener);
    }

    void removeVideoAdListener(VideoListener listener) {
        removeAdViewListener(listener);
    }

    /**
     * Takes the view out of the window that showed it before, so that a new one can add it.
     */
    void prepare() {
        ViewGroup parent = (ViewGroup) getParent();
        if (parent != null) {
            parent.removeView(this);
        }
    }

    void setSkipVideo(boolean skipVideo) {
        this.skipVideo = skipVideo;
    }

    boolean isPlaybackStarted() {
        return playbackStarted;
    }

    void startPlayback(String screenOrientation, String screenRotationSide) {
        playbackStarted = true;
        mMraid.notifyPageReady("video", screenOrientation, screenRotationSide, false);
        if (skipVideo) {
            mMraid.injectJavascript("mraid.skipVideo()");
        }
    }

    void pausePlayback() {
        mMraid.notifyVideoPause();
    }

    void resumePlayback() {
        mMraid.notifyVideoResume();
    }

    void stopPlayback() {
        mMraid.notifyBackPress();
    }

    @Override
    public void onEndVideo(String url) {
        for (VelneZaAdViewListener listener : mAdListeners) {
            if (listener instanceof VideoListener) {
                ((VideoListener) listener).onEndVideo(this);
            }
        }
    }

    @Override
    public void onReplayVideoPress() {
        for (VelneZaAdViewListener listener : mAdListeners) {
            if (listener instanceof VideoListener) {
                ((VideoListener) listener).onReplayVideoPress(this);
            }
        }
    }
}
