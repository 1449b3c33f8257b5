/*
 * Full-screen activity that shows a video ad held in a VelneZaVideoWebView and reports how the
 * screen ended. The static launch methods pack the ad HTML, ad unit, platform, orientation and map
 * key into intent extras. onCreate reads them back, takes the pre-fetched view from
 * VideoAdViewManager by that key or builds one from the HTML, wraps it in a tagged fragment and
 * sets it as content. Playback starts one second after the first resume and pauses in onPause. The
 * view's listener callbacks report a click or close through VideoAd.handleActivityResult at most
 * once, guarded by resultSent, and finish the screen.
 */
package com.velneza.sdk.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.ContentObserver;
import android.graphics.Point;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.Display;
import android.view.View;
import android.widget.FrameLayout;

import com.velneza.sdk.common.AgLog;
import com.velneza.sdk.common.DeviceInfo;
import com.velneza.sdk.common.DeviceOrientation;
import com.velneza.sdk.common.ErrorCode;

public class VideoAdActivity extends BaseAdActivity implements VelneZaVideoWebView.VideoListener {
    private FrameLayout container;
    private Handler handler = new Handler();
    private VelneZaVideoWebView videoWebView;
    private VideoAdFragment videoAdFragment;
    private String deviceOrientation;
    private String deviceSide;
    /**
     * Set by the first of back, click or close to report a result, so later ones skip
     * VideoAd.handleActivityResult.
     */
    private Boolean resultSent = false;
    public Boolean mSkipVideo = false;

    /**
     * The ID for startActivityForResult() we use when launching this Activity.
     */
    public static final int ACTIVITY_REQUEST_CODE = 45379;

    /** The result code reported when the user clicked on the ad. */
    public static final int RESULT_CLICKED = 4352;

    /** The result code reported when the ad screen was closed. */
    public static final int RESULT_CLOSED = 4353;
    /**
     * Set when the video ends and cleared on replay; while true, onPostResume does not resume
     * playback.
     */
    private Boolean videoEnded = false;
    /**
     * True only between onEndVideo and a replay press; it is sent as the reward extra and gates
     * leaving by back.
     */
    private Boolean rewardComplete;
    private String logTag = "VideoAdActivity";
    /**
     * Music stream volume taken in registerVolumeObserver and updated by the settings observer.
     */
    private int savedVolume = 0;
    private SettingsContentObserver mSettingsContentObserver;

    /**
     * Used only when no pre-fetched view exists under the map key; the platform extra holds an
     * enum name written by createIntent, so valueOf maps it back, and a missing extra leaves the
     * platform unset.
     */
    private VelneZaVideoWebView createVideoWebView() {
        VelneZaVideoWebView newVideoWebView = new VelneZaVideoWebView(this);
        newVideoWebView.addVideoAdListener(this);
        Intent intent = getIntent();
        newVideoWebView.setAdUnitId(intent.getStringExtra("INTENT_PARAM_AD_UNIT"));
        newVideoWebView.setRewarded(intent.getBooleanExtra("INTENT_PARAM_REWARDED", false));
        String platformName = intent.getStringExtra("INTENT_PARAM_PLATFORM");
        if (platformName != null) { newVideoWebView.setPlatform(DeviceInfo.valueOf(platformName)); }
        return newVideoWebView;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        hideSoftKeys();
        // Orientation is forced only when this extra is exactly "1" or "true"; any other value,
        // null included, leaves it to the system.
        String forceOrientation = getIntent().getStringExtra("INTENT_PARAM_FORCE_ORIENTATION");
        if ("1".equals(forceOrientation) || "true".equals(forceOrientation)) {
            applyForcedOrientation();
        }

        super.onCreate(savedInstanceState);
        String videoWebViewKey = getIntent().getStringExtra("INTENT_PARAM_MAP_KEY");
        deviceOrientation = getIntent().getStringExtra("INTENT_PARAM_DEVICE_ORIENTATION");
        deviceSide = getIntent().getStringExtra("INTENT_PARAM_DEVICE_SIDE");

        videoWebView = VideoAdViewManager.getInstance().getView(videoWebViewKey);
        // When the fragment manager already holds the tagged fragment, as after the activity is
        // recreated, that fragment is reused and no second one is added.
        videoAdFragment = (VideoAdFragment) getSupportFragmentManager().findFragmentByTag("TAG_VIDEO_AD_FRAGMENT");
        if (videoAdFragment == null) {
            if (videoWebView == null) {
                AgLog.trace("Invalid state of video ad: no pre-fetched ad");

                // Fallback: a fresh view is built from the intent extras and loaded with the HTML
                // passed at launch.
                videoWebView = createVideoWebView();
                videoWebView.setContent(getIntent().getStringExtra("INTENT_PARAM_AD_HTML_CONTENT"));
            }

            videoAdFragment = VideoAdFragment.newInstance(videoWebView);
            getSupportFragmentManager().beginTransaction().add(videoAdFragment, "TAG_VIDEO_AD_FRAGMENT").commit();
        }

        // Applied on every creation, including when an existing fragment is reused.
        videoWebView.setSkipVideo(getIntent().getBooleanExtra("INTENT_PARAM_SKIP_VIDEO", false));

        videoWebView.addAdViewListener(this);
        videoWebView.prepare();
        updateVideoLayout();

        // The content is a plain FrameLayout whose only child is the fragment's video view, sized
        // by updateVideoLayout.
        container = new FrameLayout(this);
        container.addView(videoAdFragment.getVideoView());

        rewardComplete = false;
        setContentView(container);
        uiChangeListener();
        registerVolumeObserver();
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();

        // On the first resume the start is posted 1000 ms later with the orientation and rotation
        // side read at that moment; on later resumes a started video resumes unless it has ended.
        if (!videoAdFragment.getVideoView().isPlaybackStarted()) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    videoAdFragment.getVideoView().startPlayback(
                            DeviceOrientation.getScreenOrientation(getBaseContext()),
                            DeviceOrientation.getScreenRotationSide(getBaseContext())
                    );
                }
            }, 1000);
        } else {
            if (!videoEnded) videoAdFragment.getVideoView().resumePlayback();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // A start still waiting is dropped; onPostResume posts it again while playback has not
        // begun.
        handler.removeCallbacksAndMessages(null);
        videoAdFragment.getVideoView().pausePlayback();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in registerVolumeObserver, which uses the same application
        // content resolver.
        getApplicationContext().getContentResolver().unregisterContentObserver(mSettingsContentObserver);
    }

    @Override
    public void onBackPressed() {
        // Playback is stopped on every back press, even when the screen then stays open.
        videoAdFragment.getVideoView().stopPlayback();
        synchronized (resultSent) {
            // Back only leaves the screen once the reward is complete
            if (!resultSent && rewardComplete) {
                resultSent = true;
                VideoAd.handleActivityResult(ACTIVITY_REQUEST_CODE, RESULT_CLOSED, new Intent().putExtra("INTENT_RESULT_REWARD_COMPLETE", rewardComplete), videoWebView.getPlacementName(), videoWebView.getIsRewarded());
                super.onBackPressed();
            }
        }
    }

    /**
     * A LANDSCAPE tilt allows either landscape side by sensor, PORTRAIT fixes portrait, and any
     * other value keeps the current orientation.
     */
    private void applyForcedOrientation() {
        String tilt = getIntent().getStringExtra("INTENT_PARAM_VIDEO_FILE_TILT");
        DeviceOrientation forceOrientation = DeviceOrientation.fromJavascriptString(tilt);
        if (forceOrientation == DeviceOrientation.LANDSCAPE) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        } else if (forceOrientation == DeviceOrientation.PORTRAIT) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    private void updateVideoLayout() {
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        // getSize gives the usable display size and the soft-button bar height is added to it, so
        // a 1080x1920 display with a 144-pixel bar gives a 1080x2064 view.
        videoAdFragment.getVideoView().setLayoutParams(new FrameLayout.LayoutParams(size.x, size.y + getSoftButtonsBarHeight()));
    }

    /**
     * Ad unit, platform and tilt are added only when non-null; onCreate and createVideoWebView
     * read every other extra as written, with false as the default for booleans.
     */
    private static Intent createIntent(
            @NonNull Context context,
            @NonNull String adHtmlContent,
            @Nullable DeviceInfo deviceInfo,
            @Nullable String adUnitId,
            @Nullable DeviceOrientation forceOrientation, String deviceSide, String deviceOrientation, String forceOrientationState, Boolean rewarded, @NonNull String videoObjKey, Boolean skipVideo, Boolean debug)
    {
        Intent intent = new Intent(context, VideoAdActivity.class);
        intent.putExtra("INTENT_PARAM_AD_HTML_CONTENT", adHtmlContent);
        if (adUnitId != null) intent.putExtra("INTENT_PARAM_AD_UNIT", adUnitId);
        if (deviceInfo != null) intent.putExtra("INTENT_PARAM_PLATFORM", deviceInfo.name());
        intent.putExtra("INTENT_PARAM_DEBUG", debug);
        intent.putExtra("INTENT_PARAM_REWARDED", rewarded);
        if (forceOrientation != null) intent.putExtra("INTENT_PARAM_VIDEO_FILE_TILT", forceOrientation.toJavascriptString());
        intent.putExtra("INTENT_PARAM_DEVICE_ORIENTATION", deviceOrientation);
        intent.putExtra("INTENT_PARAM_DEVICE_SIDE", deviceSide);
        intent.putExtra("INTENT_PARAM_FORCE_ORIENTATION", forceOrientationState);
        intent.putExtra("INTENT_PARAM_MAP_KEY", videoObjKey);
        intent.putExtra("INTENT_PARAM_SKIP_VIDEO", skipVideo);
        return intent;
    }

    /**
     * Adds the listener to the view stored under the key; when no view is stored there, nothing
     * happens.
     */
    public static void setListener(String videoObjKey, VelneZaVideoWebView.VideoListener videoListener) {
        VelneZaVideoWebView videoAdView =  VideoAdViewManager.getInstance().getView(videoObjKey);

        if (videoAdView != null)
            videoAdView.addVideoAdListener(videoListener);
    }

    public void uiChangeListener(){
        View decorView = getWindow().getDecorView();
        decorView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
            @Override
            public void onSystemUiVisibilityChange(int visibility) {

            }
        });
    }


    /**
     * A null intent or a missing extra both give false.
     */
    static Boolean isRewardComplete(Intent intent) {
        return (intent != null)
                && intent.getBooleanExtra("INTENT_RESULT_REWARD_COMPLETE", false);
    }

    /**
     * Orientation and rotation side are read from the launching context before the activity opens.
     * FLAG_ACTIVITY_NEW_TASK lets a non-Activity context start it, so no result comes back here;
     * the method returns true whenever startActivity does not throw.
     */
    static Boolean launchVideoAd(@NonNull Context context,
                                 @NonNull String adHtmlContent,
                                 @Nullable DeviceInfo platform,
                                 @Nullable String adUnitId,
                                 @Nullable DeviceOrientation forceOrientation,
                                 @Nullable String forceOrientationState,
                                 @NonNull String videoObjKey,
                                 Boolean skipVideo,
                                 Boolean debug) {
        String deviceSide = DeviceOrientation.getScreenRotationSide(context);
        String deviceOrientation = DeviceOrientation.getScreenOrientation(context);

        Intent intent = createIntent(context, adHtmlContent, platform, adUnitId, forceOrientation, deviceSide, deviceOrientation, forceOrientationState, true, videoObjKey, skipVideo, debug);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
        return true;
    }

    /**
     * The result returns to the parent's onActivityResult under ACTIVITY_REQUEST_CODE.
     */
    static Boolean launchVideoAdForResult(@NonNull Activity parentActivity,
                                          @NonNull String adHtmlContent,
                                          @Nullable DeviceInfo platform,
                                          @Nullable String adUnitId,
                                          @Nullable DeviceOrientation forceOrientation,
                                          @Nullable String forceOrientationState,
                                          @NonNull String videoObjKey,
                                          Boolean skipVideo,
                                          Boolean debug)
    {
        String deviceSide = DeviceOrientation.getScreenRotationSide(parentActivity);
        String deviceOrientation = DeviceOrientation.getScreenOrientation(parentActivity);

        Intent intent = createIntent(parentActivity, adHtmlContent, platform, adUnitId, forceOrientation, deviceSide, deviceOrientation ,forceOrientationState, true, videoObjKey, skipVideo, debug);
        parentActivity.startActivityForResult(intent, ACTIVITY_REQUEST_CODE);

        return true;
    }

    @Override
    public void onAdLoaded(VelneZaWebView velneZaWebView) {

    }

    @Override
    public void onAdFailed(VelneZaWebView velneZaWebView, ErrorCode errorCode) {
        // A failure closes the screen without calling VideoAd.handleActivityResult, so resultSent
        // stays unchanged.
        setResult(RESULT_OK);
        finish();
        AgLog.debug("VideoAd.onAdFailed: Video screen is closed");
    }

    @Override
    public void onAdClicked(VelneZaWebView velneZaWebView) {
        synchronized (resultSent) {
            if (!resultSent) {
                resultSent = true;
                // The reward extra carries whatever rewardComplete holds at the click, false if
                // the video has not ended.
                VideoAd.handleActivityResult(ACTIVITY_REQUEST_CODE, RESULT_CLICKED, new Intent().putExtra("INTENT_RESULT_REWARD_COMPLETE", rewardComplete), velneZaWebView.getPlacementName(), velneZaWebView.getIsRewarded());
            }
        }

        // The screen finishes whether or not this call reported the result.
        setResult(RESULT_OK);
        finish();
        AgLog.debug("VideoAd.onAdClicked: Video screen is closed");
    }

    @Override
    public void onAdClose(VelneZaWebView velneZaWebView) {
        synchronized (resultSent) {
            if (!resultSent) {
                resultSent = true;
                // The placement name and rewarded flag come from the view that raised the event,
                // not from videoWebView.
                VideoAd.handleActivityResult(ACTIVITY_REQUEST_CODE, RESULT_CLOSED, new Intent().putExtra("INTENT_RESULT_REWARD_COMPLETE", rewardComplete), velneZaWebView.getPlacementName(), velneZaWebView.getIsRewarded());
            }
        }

        setResult(RESULT_OK);
        finish();
        AgLog.debug("VideoAd.onAdClose: Video screen is closed");
    }

    @Override
    public void onEndVideo(VelneZaVideoWebView velneZaVideoWebView) {
        videoEnded = true;
        // Marking the reward complete is what lets a later back press report RESULT_CLOSED and
        // leave.
        rewardComplete = true;
    }

    @Override
    public void onReplayVideoPress(VelneZaVideoWebView velneZaVideoWebView) {
        // A replay clears both flags, so back is blocked again until the video ends once more.
        videoEnded = false;
        synchronized (rewardComplete) {
            rewardComplete = false;
        }
    }

    /**
     * Stores the music stream volume at creation, then watches all system settings, descendants
     * included, on the application context until the screen is destroyed.
     */
    private void registerVolumeObserver() {
        AudioManager audio = (AudioManager) getBaseContext().getSystemService(Context.AUDIO_SERVICE);
        savedVolume = audio.getStreamVolume(AudioManager.STREAM_MUSIC);


        // Handler() binds to the looper of the calling thread, so with onCreate on the main
        // thread, onChange runs there.
        mSettingsContentObserver = new SettingsContentObserver(new Handler());
        this.getApplicationContext().getContentResolver().registerContentObserver(
                Settings.System.CONTENT_URI, true,
                mSettingsContentObserver );
    }

    /**
     * Inner class that reads the activity's fragment and savedVolume, so it needs the enclosing
     * activity instance.
     */
    public class SettingsContentObserver extends ContentObserver {

        public SettingsContentObserver(Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            AgLog.debug(logTag + " change detected - Video Start playing = " + videoAdFragment.getVideoView().isPlaybackStarted());
            // Changes are ignored until playback has started.
            if (videoAdFragment.getVideoView().isPlaybackStarted()) {
                AudioManager audio = (AudioManager) getBaseContext().getSystemService(Context.AUDIO_SERVICE);
                int currentVolume = audio.getStreamVolume(AudioManager.STREAM_MUSIC);

                // savedVolume only follows a change across zero: saved 5 and current 0 gives 0,
                // saved 0 and current 3 gives 3, while saved 5 and current 3 leaves 5.
                if (currentVolume == 0 && savedVolume > 0) {
                    savedVolume = currentVolume;
                } else if (currentVolume > 0 && savedVolume == 0) {
                    savedVolume = currentVolume;
                }
            }
        }
    }
}
