package com.velneza.sdk.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velneza.sdk.R;
import com.velneza.sdk.common.DeviceInfo;
import com.velneza.sdk.common.ErrorCode;
import com.velneza.sdk.utils.GlobalSettings;
import com.velneza.sdk.utils.OfferData;
import com.velneza.sdk.utils.OfferRedirectData;

/**
 * Internal {@link Activity} that renders an {@link VelneZaWebView} in full screen mode.
 */
public class InterstitialActivity extends BaseAdActivity implements VelneZaAdViewListener {
    /**
     * The <code>Intent</code> param name used to pass the HTML content of the {@link InterstitialView}.
     */
    public static final String INTENT_PARAM_AD_HTML_CONTENT = "INTENT_PARAM_AD_HTML_CONTENT";

    /**
     * The <code>Intent</code> param name used to pass the Ad Unit ID of the {@link InterstitialView}.
     */
    public static final String INTENT_PARAM_AD_UNIT = "INTENT_PARAM_AD_UNIT";

    public static final String INTENT_PARAM_PLATFORM = "INTENT_PARAM_PLATFORM";

    public static final String INTENT_PARAM_DEBUG = "INTENT_PARAM_DEBUG";

    public static final String INTENT_PARAM_REWARDED = "INTENT_PARAM_REWARDED";

    /**
     * The result that the {@link InterstitialView} was clicked.
     */
    public static final int RESULT_CLICKED = 4096;

    /**
     * The result that the {@link InterstitialView} was closed.
     */
    public static final int RESULT_CLOSED = 4097;

    /**
     * Both show overloads start the activity with this code. RESULT_CLICKED or RESULT_CLOSED then
     * arrives with it in the caller's onActivityResult.
     */
    public static final int ACTIVITY_REQUEST_CODE = 8976;

    private InterstitialView adView;
    private TextView debugText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The view is built only when this instance has none yet. It must exist before
        // updateLayoutSize, which sets its layout params.
        if (adView == null) {
            adView = createAdView();
        }
        updateLayoutSize();

        FrameLayout layout = new FrameLayout(this);
        layout.addView(adView);

        if (GlobalSettings.getInstance().isDebug()) {
            layout.addView(createDebugControls());
        }

        setContentView(layout);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // The ad view is torn down with the activity, not when it stops: onCreate does not run
        // again when a stopped activity restarts, so the view could not be rebuilt there.
        adView.destroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        hideSoftKeys();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // The display size changes on rotation, so the ad view is resized to the new dimensions.
        updateLayoutSize();
    }

    private InterstitialView createAdView() {
        InterstitialView interstitialView = new InterstitialView(this);
        interstitialView.addAdViewListener(this);
        Intent intent = getIntent();
        interstitialView.setAdUnitId(intent.getStringExtra(INTENT_PARAM_AD_UNIT));
        interstitialView.setContent(intent.getStringExtra(INTENT_PARAM_AD_HTML_CONTENT));
        // The same HTML extra is parsed three times: once as content, once for offer redirect data
        // and once for offer data.
        interstitialView.setOfferRedirectDataMap(OfferRedirectData.extractOfferRedirectData(intent.getStringExtra(INTENT_PARAM_AD_HTML_CONTENT)));
        interstitialView.setOfferDataMap(OfferData.extractOfferData(intent.getStringExtra(INTENT_PARAM_AD_HTML_CONTENT)));
        // Content and both data maps are set before the load starts.
        interstitialView.loadContent();
        interstitialView.setRewarded(intent.getBooleanExtra(INTENT_PARAM_REWARDED, false));
        String deviceInfo = intent.getStringExtra(INTENT_PARAM_PLATFORM);
        // The platform travels as the enum constant's name, written by createIntent. A missing
        // extra leaves the platform unset. A name that matches no DeviceInfo constant makes
        // valueOf throw.
        if (deviceInfo != null) {
            interstitialView.setPlatform(DeviceInfo.valueOf(deviceInfo));
        }
        return interstitialView;
    }

    /**
     * Builds the debug overlay with buttons for toggling orientation and refreshing the ad.
     */
    private ViewGroup createDebugControls() {
        LinearLayout controlsLayout = new LinearLayout(this);
        controlsLayout.setOrientation(LinearLayout.HORIZONTAL);
        controlsLayout.setGravity(Gravity.END | Gravity.BOTTOM);

        Button rotate = new Button(this);
        Button refresh = new Button(this);

        // setBackground only exists from API 16 (JELLY_BEAN), so older devices use
        // setBackgroundDrawable.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            rotate.setBackgroundDrawable(ContextCompat.getDrawable(this, R.drawable.ic_action_device_screen_rotation));
            refresh.setBackgroundDrawable(ContextCompat.getDrawable(this, R.drawable.ic_action_av_replay));
        } else {
            rotate.setBackground(ContextCompat.getDrawable(this, R.drawable.ic_action_device_screen_rotation));
            refresh.setBackground(ContextCompat.getDrawable(this, R.drawable.ic_action_av_replay));
        }

        rotate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Asks the ad's script to toggle orientation. The activity's own orientation is
                // not changed.
                adView.mMraid.injectJavascript("toggleOrientation();");
            }
        });
        refresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                adView.refresh();
            }
        });
        debugText = new TextView(this);
        controlsLayout.addView(rotate);
        controlsLayout.addView(refresh);
        controlsLayout.addView(debugText);

        return controlsLayout;
    }

    /**
     * Sizes the ad view to the full display, including the soft buttons bar.
     */
    private void updateLayoutSize() {
        Point size = new Point();
        getWindowManager().getDefaultDisplay().getSize(size);

        // The soft buttons bar is added because getSize leaves out system decoration. For example,
        // a 1080x1794 size with a bar width of 0 and a bar height of 126 gives 1080x1920.
        FrameLayout.LayoutParams adViewLayoutParams = new FrameLayout.LayoutParams(
                size.x + getSoftButtonsBarWidth(),
                size.y + getSoftButtonsBarHeight());
        adView.setLayoutParams(adViewLayoutParams);
    }

    /**
     * The HTML is always stored. The ad unit and platform are stored only when non-null, so the
     * reader sees null for them. A null isRewarded reads back as the false default.
     */
    private static Intent createIntent(@NonNull Context context, @NonNull String htmlContent, @Nullable DeviceInfo platform, @Nullable String adUnitId, Boolean isRewarded, Boolean isDebug) {
        Intent intent = new Intent(context, InterstitialActivity.class);
        intent.putExtra(INTENT_PARAM_AD_HTML_CONTENT, htmlContent);
        if (adUnitId != null) {
            intent.putExtra(INTENT_PARAM_AD_UNIT, adUnitId);
        }
        if (platform != null)
            intent.putExtra(INTENT_PARAM_PLATFORM, platform.name());

        intent.putExtra(INTENT_PARAM_DEBUG, isDebug);
        intent.putExtra(INTENT_PARAM_REWARDED, isRewarded);

        return intent;
    }

    /**
     * Shows the sent HTML content of the {@link InterstitialView} inside a newly launched {@link Activity},
     * that will span the whole screen.
     *
     * @param context   The {@link Activity} to use for launching the new {@link Activity}.
     * @param htmlContent The HTML content of the {@link InterstitialView}.
     * @return Boolean if the {@link InterstitialActivity} can be launched.
     */
    public static Boolean show(@NonNull Activity context, @NonNull String htmlContent, @Nullable DeviceInfo platform, @Nullable String adUnitId, Boolean isRewarded, Boolean isDebug) {

        // This always returns true. Launch failures are not reported through the return value.
        context.startActivityForResult(createIntent(context, htmlContent, platform, adUnitId, isRewarded, isDebug), ACTIVITY_REQUEST_CODE);
        return true;
    }

    /**
     * Shows the sent HTML content of the {@link InterstitialView} inside a newly launched {@link Activity},
     * that will span the whole screen.
     *
     * @param fragment  The {@link Fragment} to use for launching the new {@link Activity}.
     * @param htmlContent The HTML content of the {@link InterstitialView}.
     * @return Boolean if the {@link InterstitialActivity} can be launched.
     */
    public static Boolean show(@NonNull Fragment fragment, @NonNull String htmlContent, @Nullable DeviceInfo platform, @Nullable String adUnitId, Boolean isRewarded, Boolean isDebug) {

        // The fragment must be attached, because its activity supplies the intent's context.
        fragment.startActivityForResult(createIntent(fragment.getActivity(), htmlContent, platform, adUnitId, isRewarded, isDebug), ACTIVITY_REQUEST_CODE);
        return true;
    }

    @Override
    public void onAdLoaded(VelneZaWebView velneZaWebView) {
    }

    @Override
    public void onAdFailed(VelneZaWebView velneZaWebView, ErrorCode errorCode) {
    }

    @Override
    public void onAdClicked(VelneZaWebView velneZaWebView) {
        // The result must be set before finish so the caller receives it. Load and failure events
        // leave the activity open; only a click or a close ends it.
        setResult(RESULT_CLICKED);
        finish();
    }

    @Override
    public void onAdClose(VelneZaWebView velneZaWebView) {
        setResult(RESULT_CLOSED);
        finish();
    }
}
