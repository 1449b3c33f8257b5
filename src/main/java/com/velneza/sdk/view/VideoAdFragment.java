package com.velneza.sdk.view;

import android.support.v4.app.Fragment;

/**
 * A headless fragment that keeps the video view of VideoAdActivity across its re-creation.
 */
public class VideoAdFragment extends Fragment {
    private VelneZaVideoWebView videoView;

    static VideoAdFragment newInstance(VelneZaVideoWebView videoView) {
        VideoAdFragment fragment = new VideoAdFragment();
        fragment.videoView = videoView;
        fragment.setRetainInstance(true);
        return fragment;
    }

    VelneZaVideoWebView getVideoView() {
        return videoView;
    }
}
