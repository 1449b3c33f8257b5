/*
 * The ad SDK's example, under Robolectric: sets the SDK up against the ad stand-in, then shows a
 * banner, an interstitial and a rewarded video, printing the listener events. Of the WebView engine
 * it does only the part the pages need (page finished, the mraid:// URLs a page would load). It is
 * an example, not a test: it asserts nothing. Run it as the README says.
 */
package start;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.velneza.sdk.common.ErrorCode;
import com.velneza.sdk.view.BannerView;
import com.velneza.sdk.view.VelneZa;
import com.velneza.sdk.view.VelneZaAdViewListener;
import com.velneza.sdk.view.VelneZaRewardedListener;
import com.velneza.sdk.view.VelneZaWebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.concurrent.atomic.AtomicBoolean;

import standin.AdServer;
import standin.Host;
import standin.PageEngine;

import static org.robolectric.Shadows.shadowOf;

/**
 * PageEngine shadows the WebView parts the ad pages need.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PageEngine.class)
public class SdkExample {
    @Test
    public void run() throws Exception {
        AdServer adServer = AdServer.startFor(RuntimeEnvironment.getApplication());
        try {
            // with gives the SDK its context first; Connectivity, GlobalSettings and
            // LocationManager read it back through VelneZa.getAppContext.
            VelneZa.with(RuntimeEnvironment.getApplication());
            VelneZa.getInstance().setup("example-publisher");
            Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

            // The listeners only assign captured variables that are effectively final, so each
            // flag is a mutable holder.
            final AtomicBoolean bannerLoaded = new AtomicBoolean();
            BannerView banner = new BannerView(activity);
            banner.addListener(new VelneZaAdViewListener() {
                @Override public void onAdLoaded(VelneZaWebView ad) { bannerLoaded.set(true); System.out.println("Banner: loaded"); }
                @Override public void onAdFailed(VelneZaWebView ad, ErrorCode errorCode) { System.out.println("Banner: failed, " + errorCode); }
                @Override public void onAdClicked(VelneZaWebView ad) { System.out.println("Banner: clicked"); }
                @Override public void onAdClose(VelneZaWebView ad) { System.out.println("Banner: closed"); }
            });
            activity.setContentView(banner, BannerView.createLayoutParams(activity));
            // && short-circuits, so banner.show() is only called once an interstitial is ready.
            Host.runUntil(() -> VelneZa.getInstance().isInterstitialReady(null) && banner.show());
            // finishPages is called first; bannerLoaded is read only when it reports more than
            // zero pages.
            Host.runUntil(() -> PageEngine.finishPages() > 0 && bannerLoaded.get());

            System.out.println("Interstitial: shown " + VelneZa.getInstance().showInterstitial(activity, null));
            // The interstitial is started for a result, which Robolectric records; this waits
            // until one is recorded.
            Host.runUntil(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
            Activity interstitial = start(activity);
            PageEngine.pageLoads(findWebView(interstitial.getWindow().getDecorView()), "mraid://close");
            System.out.println("Interstitial: closed, result " + shadowOf(interstitial).getResultCode());

            VelneZa.getInstance().cacheVideo(true, null);
            final AtomicBoolean videoCached = new AtomicBoolean();
            final AtomicBoolean videoClosed = new AtomicBoolean();
            VelneZa.getInstance().addVideoListener(new VelneZaRewardedListener() {
                @Override public void onRewardedSucceeded(int amount, String currencyName) { System.out.println("Rewarded video: reward " + amount + " " + currencyName); }
                @Override public void onAdLoadingSucceeded() { videoCached.set(true); System.out.println("Rewarded video: cached"); }
                @Override public void onAdLoadingFailed() { System.out.println("Rewarded video: loading failed"); }
                @Override public void onAdClicked() { System.out.println("Rewarded video: clicked"); }
                @Override public void onAdClosed() { videoClosed.set(true); System.out.println("Rewarded video: closed"); }
            }, true, null);
            // Unlike the banner wait, this one calls finishPages for its effect and then waits on
            // videoCached.
            Host.runUntil(() -> PageEngine.finishPages() >= 0 && videoCached.get());
            System.out.println("Rewarded video: shown " + VelneZa.getInstance().showVideo(activity, true, null));
            Activity video = start(activity);
            // The video screen runs for a while before its page is looked up.
            Host.runFor(1500);
            WebView videoPage = findWebView(video.getWindow().getDecorView());
            // The same page gets videoEnded first and then close.
            PageEngine.pageLoads(videoPage, "mraid://videoEnded");
            System.out.println("Rewarded video: ended");
            PageEngine.pageLoads(videoPage, "mraid://close");
            // Each check lets 250 more pass, so the close can be handled before videoClosed is
            // read.
            Host.runUntil(() -> { Host.runFor(250); return videoClosed.get(); });
        } finally {
            adServer.stop();
        }
    }

    /** Starts the activity that the given one asked for, as the host would. */
    private static Activity start(Activity from) {
        // getNextStartedActivityForResult removes the recorded intent, so each call starts the
        // next one; with none it is null and this throws.
        Intent intent = shadowOf(from).getNextStartedActivityForResult().intent;
        try {
            return Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
        } catch (ClassNotFoundException e) {
            // The checked ClassNotFoundException is rethrown unchecked, so start needs no throws
            // clause.
            throw new IllegalStateException(e);
        }
    }

    /**
     * Returns the first WebView in child order, or null when the tree has none.
     */
    private static WebView findWebView(View view) {
        if (view instanceof WebView) {
            return (WebView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            WebView found = findWebView(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
