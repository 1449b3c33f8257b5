/*
 * Caches and shows video, native video and icon ads in Robolectric, with the PageEngine shadow
 * installed, against a local AdServer after VelneZa.with and setup. cache asks the SDK to cache a
 * video and calls PageEngine.finishPages on each polling pass until VideoAd.isReady, then returns
 * the ad instance. launch opens VideoAdActivity from the intent that showVideo starts, and show
 * also runs the host for 1500 so playback can begin. Listener callbacks are kept as strings in
 * events. cachedPage writes files into the config directory before loading, so tests can check how
 * the SDK treats pages already on disk.
 */
package com.velneza.sdk.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.velneza.sdk.common.AdType;
import com.velneza.sdk.common.DeviceInfo;
import com.velneza.sdk.common.ErrorCode;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.List;

import standin.AdServer;
import standin.Host;
import standin.PageEngine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = PageEngine.class)
public class VideoAdsTest {
    private final Context app = RuntimeEnvironment.getApplication();
    private final List<String> events = new ArrayList<>();
    private AdServer server;
    private Activity activity;

    /**
     * One word per callback, so cached, reward, clicked and closed can be compared as a sequence.
     */
    private final VelneZaRewardedListener recorder = new VelneZaRewardedListener() {
        @Override public void onRewardedSucceeded(int amount, String currencyName) { events.add("reward " + amount + " " + currencyName); }
        @Override public void onAdLoadingSucceeded() { events.add("cached"); }
        @Override public void onAdLoadingFailed() { events.add("failed"); }
        @Override public void onAdClicked() { events.add("clicked"); }
        @Override public void onAdClosed() { events.add("closed"); }
    };

    @Before
    public void setUp() throws Exception {
        server = AdServer.startFor(app);
        VelneZa.with(app);
        VelneZa.getInstance().setup("publisher-1");
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() throws Exception {
        server.stop();
    }

    /** Caches a video ad as the app does, doing the engine's part for its pre-rendered page. */
    private VideoAd cache(AdType type, boolean rewarded, String placementName) throws Exception {
        VelneZa.getInstance().cacheVideo(type, rewarded, placementName);
        // Calling finishPages inside the condition lets every polling pass complete a page that
        // has just become pending.
        Host.runUntil(() -> PageEngine.finishPages() >= 0 && VideoAd.isReady(type, placementName, rewarded));
        return VideoAd.getVideoAdInstance(null, null, type, placementName, rewarded);
    }

    /** Shows the cached full-screen video; returns its screen, just started. */
    private ActivityController<VideoAdActivity> launch(boolean rewarded, String placementName) throws Exception {
        VelneZa.getInstance().addVideoListener(recorder, rewarded, placementName);
        assertTrue(VelneZa.getInstance().showVideo(activity, rewarded, placementName));
        // showVideo starts the screen for a result, and the test builds VideoAdActivity from the
        // intent it carried.
        Intent intent = shadowOf(activity).getNextStartedActivityForResult().intent;
        return Robolectric.buildActivity(VideoAdActivity.class, intent).setup();
    }

    /** Shows the cached full-screen video and lets its playback start. */
    private VideoAdActivity show(boolean rewarded, String placementName) throws Exception {
        VideoAdActivity video = launch(rewarded, placementName).get();
        Host.runFor(1500);
        return video;
    }

    /** Writes a page as an earlier run of the app left it in the SDK's cache folder. */
    private static void cachedPage(String fileName, String html) throws Exception {
        // The FileWriter is closed by try-with-resources, so the page is complete on disk before
        // any load reads it.
        try (FileWriter writer = new FileWriter(new File(VelneZa.getInstance().getConfigDirectory(), fileName))) {
            writer.write(html);
        }
    }

    private static VelneZaVideoWebView shownView(VideoAdActivity video) {
        // Same walk as the interstitial helper: content frame, its first child, then that child's
        // first child, cast to the video view.
        return (VelneZaVideoWebView) ((ViewGroup) ((ViewGroup) video.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
    }

    @Test
    public void aRewardedVideoIsCachedShownAndRewardedWhenWatchedToTheEnd() throws Exception {
        // The two-argument cacheVideo is used here, and the wait ends on the cached callback
        // rather than on isReady.
        VelneZa.getInstance().cacheVideo(true, null);
        VelneZa.getInstance().addVideoListener(recorder, true, null);
        Host.runUntil(() -> PageEngine.finishPages() >= 0 && events.contains("cached"));
        VideoAd ad = VideoAd.getVideoAdInstance(null, null, AdType.VIDEO, null, true);
        // Exactly one file of 64 * 1024 = 65536 bytes must sit in the VelneZa folder of the
        // external cache, and the cached html must refer to it by its file uri.
        File[] videos = new File(app.getExternalCacheDir(), "VelneZa").listFiles();
        assertEquals(1, videos.length);
        assertEquals(64 * 1024, videos[0].length());
        assertTrue(ad.mCachedHtml.contains(Uri.fromFile(videos[0]).toString()));
        // Kept so assertSame can show that the screen reuses this view rather than building a new
        // one.
        VelneZaVideoWebView prerendered = VideoAdViewManager.getInstance().getView(ad.adKey);

        VideoAdActivity video = show(true, null);
        VelneZaVideoWebView shown = shownView(video);
        assertSame(prerendered, shown);
        assertTrue(shown.isPlaybackStarted());
        // Showing the video leaves impressionWithoutClickCounter at 1.
        assertEquals(Integer.valueOf(1), VelneZa.getInstance().getIntProperty("impressionWithoutClickCounter"));

        // videoEnded earns the reward and close finishes the screen; closed is reported later, so
        // the wait comes before the whole sequence is checked.
        PageEngine.pageLoads(shown.getWebView(), "mraid://videoEnded");
        PageEngine.pageLoads(shown.getWebView(), "mraid://close");
        assertTrue(video.isFinishing());
        Host.runUntil(() -> events.contains("closed"));
        assertEquals("[cached, reward 50 Coins, closed]", events.toString());
    }

    @Test
    public void backBeforeTheVideoEndedLeavesItOpen() throws Exception {
        cache(AdType.VIDEO, true, "back");
        VideoAdActivity video = show(true, "back");

        // Back is ignored until the video has ended; after videoEnded the same press finishes the
        // screen, with the reward reported before closed.
        video.onBackPressed();
        assertFalse(video.isFinishing());

        PageEngine.pageLoads(shownView(video).getWebView(), "mraid://videoEnded");
        video.onBackPressed();
        assertTrue(video.isFinishing());
        Host.runUntil(() -> events.contains("closed"));
        assertEquals("[reward 50 Coins, closed]", events.toString());
    }

    @Test
    public void aVideoThatIsNotRewardedClosesWithoutAReward() throws Exception {
        cache(AdType.VIDEO, false, "interstitial");
        // This direct showInternal call must return false, and the ad stays showable, since show
        // below still succeeds.
        assertFalse(VideoAd.showInternal(activity, "interstitial", false, DeviceInfo.ANDROID_TABLET, "unit-9", false));
        VideoAdActivity video = show(false, "interstitial");

        PageEngine.pageLoads(shownView(video).getWebView(), "mraid://videoEnded");
        PageEngine.pageLoads(shownView(video).getWebView(), "mraid://close");
        Host.runUntil(() -> events.contains("closed"));

        // A video that is not rewarded reports only closed, although videoEnded was sent.
        assertEquals("[closed]", events.toString());
    }

    @Test
    public void aVideoScreenClosedInItsFirstSecondNeitherStartsPlayingNorKeepsWatchingTheVolume() throws Exception {
        cache(AdType.VIDEO, false, "quick");
        // launch rather than show, so no time passes before the close.
        ActivityController<VideoAdActivity> screen = launch(false, "quick");
        VelneZaVideoWebView view = shownView(screen.get());

        PageEngine.pageLoads(view.getWebView(), "mraid://close");
        screen.pause().stop().destroy();
        // Time that would otherwise start playback passes only after destroy; playback must stay
        // off and no content observer may remain on Settings.System.
        Host.runFor(1500);

        assertFalse(view.isPlaybackStarted());
        assertTrue(shadowOf(app.getContentResolver()).getContentObservers(Settings.System.CONTENT_URI).isEmpty());
    }

    @Test
    public void aCachedPageWhoseOfferIsNoLongerValidIsReplacedByAFreshAd() throws Exception {
        // A planted page whose offer carries the rguid "stale"; caching must end with a fresh page
        // containing "video ad" instead.
        cachedPage("velneza_interstitial_video.html", "<a data-offer-id=\"1\" data-rguid=\"stale\" data-adv-offer-id=\"a\" data-adv-offer-payout-id=\"p\">");

        VideoAd ad = cache(AdType.VIDEO, false, "stale");

        assertTrue(ad.mCachedHtml.contains("video ad"));
    }

    @Test
    public void aCacheOnlyAdLoadedOnTheCleanupTimersThreadRendersItsCachedPage() throws Exception {
        // Marks the VIDEO_MPU "cache-only" ad as cache-only, then writes two cached page files
        // with the same html.
        VideoAd.setIsCacheOnly(true, AdType.VIDEO_MPU, "cache-only", false);
        cachedPage("velneza_mpu_video.html", "<html>cached video</html>");
        cachedPage("velneza_mpu_video2.html", "<html>cached video</html>");

        // loadAd runs on a plain thread that has no looper of its own, as a cleanup timer would
        // call it; joining before the wait makes the call finish first.
        Thread timer = new Thread(() -> VideoAd.loadAd(AdType.VIDEO_MPU, false, "cache-only"));
        timer.start();
        timer.join();

        // Passes once finished pages bring the ad's state to READY.
        Host.runUntil(() -> PageEngine.finishPages() >= 0
                && VideoAd.getVideoAdInstance(null, null, AdType.VIDEO_MPU, "cache-only", false).mState == VideoAd.AdState.READY);
    }

    @Test
    public void aVideoDownloadThatBreaksOffLeavesNoPartOfTheFile() throws Exception {
        // With video downloads broken off, once failed is heard the VelneZa cache folder must hold
        // no file at all, not even part of one.
        server.breakOffVideos();
        VelneZa.getInstance().cacheVideo(false, "broken");
        VelneZa.getInstance().addVideoListener(recorder, false, "broken");
        Host.runUntil(() -> events.contains("failed"));

        assertEquals(0, new File(app.getExternalCacheDir(), "VelneZa").listFiles().length);
    }

    @Test
    public void withoutAPrefetchedViewTheVideoScreenBuildsOneFromItsIntent() throws Exception {
        // The map key names no prefetched view, so the screen builds its own from the html,
        // platform and unit id in the intent.
        VideoAdActivity.launchVideoAd(activity, "<html>video</html>", DeviceInfo.ANDROID_TABLET, "unit-3", null, null, "no-such-key", false, false);
        VideoAdActivity video = Robolectric.buildActivity(VideoAdActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();

        VelneZaVideoWebView view = shownView(video);
        assertEquals(DeviceInfo.ANDROID_TABLET, view.getPlatform());
        assertEquals("unit-3", view.getAdUnitId());
        assertEquals("<html>video</html>", shadowOf(view.getWebView()).getLastLoadDataWithBaseURL().data);
    }

    @Test
    public void aNativeVideoPlaysWhenScrolledIntoViewAndPausesWhenScrolledOut() throws Exception {
        cache(AdType.VIDEO_MPU, false, null);
        // A 2000-high spacer, the 300-high video and another 2000-high spacer; at scroll 0 the
        // video starts 2000 down, and scrollTo 1900 moves its top to 100.
        ScrollView scroll = new ScrollView(activity);
        LinearLayout column = new LinearLayout(activity);
        column.setOrientation(LinearLayout.VERTICAL);
        NativeVideoView nativeVideo = new NativeVideoView(activity);
        nativeVideo.addListener(new VelneZaAdViewListener() {
            @Override public void onAdLoaded(VelneZaWebView view) { events.add("loaded"); }
            @Override public void onAdFailed(VelneZaWebView view, ErrorCode errorCode) { }
            @Override public void onAdClicked(VelneZaWebView view) { }
            @Override public void onAdClose(VelneZaWebView view) { }
        });
        column.addView(new View(activity), new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 2000));
        column.addView(nativeVideo, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 300));
        column.addView(new View(activity), new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 2000));
        scroll.addView(column);
        activity.setContentView(scroll);
        Host.runFor(100);

        // Shown while out of view, it loads but must not start playing.
        assertTrue(nativeVideo.show(activity));
        PageEngine.finishPages();
        Host.runFor(1500);
        assertFalse(nativeVideo.isPlaybackStarted());
        assertEquals("[loaded]", events.toString());

        scroll.scrollTo(0, 1900);
        // Each scrollTo is followed by Host.scrolled before the view's reaction is checked.
        Host.scrolled(scroll);
        Host.runFor(1500);
        assertTrue(nativeVideo.isPlaybackStarted());

        scroll.scrollTo(0, 0);
        Host.scrolled(scroll);
        // Scrolling back out sends mraid.viewableChange(false) to the page as javascript.
        assertEquals("javascript:mraid.viewableChange(false)", shadowOf(nativeVideo.getWebView()).getLastEvaluatedJavascript());

        // Taken out of the window and put back, as a recycled row is, it still follows the scroll.
        activity.setContentView(new View(activity));
        activity.setContentView(scroll);
        // The short run lets the reattached view settle before the next scroll.
        Host.runFor(100);
        scroll.scrollTo(0, 1900);
        Host.scrolled(scroll);
        assertEquals("javascript:mraid.viewableChange(true)", shadowOf(nativeVideo.getWebView()).getLastEvaluatedJavascript());
        scroll.scrollTo(0, 0);
        Host.scrolled(scroll);
        assertEquals("javascript:mraid.viewableChange(false)", shadowOf(nativeVideo.getWebView()).getLastEvaluatedJavascript());
    }

    @Test
    public void anIconViewWithoutAReadyVideoShowsItsImage() throws Exception {
        // With no icon video cached, show falls back to the image: child 1, the IconImageView, is
        // visible, child 0 is invisible, and the image's web view gets a page containing "icon
        // ad".
        IconView icon = new IconView(activity);
        activity.setContentView(icon);

        assertTrue(icon.show());

        IconImageView image = (IconImageView) icon.getChildAt(1);
        assertEquals(View.VISIBLE, image.getVisibility());
        assertEquals(View.INVISIBLE, icon.getChildAt(0).getVisibility());
        Host.runUntil(() -> shadowOf(image.getWebView()).getLastLoadDataWithBaseURL() != null);
        assertTrue(shadowOf(image.getWebView()).getLastLoadDataWithBaseURL().data.contains("icon ad"));
    }

    @Test
    public void theIconVideoPlaysAndMaximizesToFullScreen() throws Exception {
        // The cached VIDEO_ICON page must be loaded into the icon's web view before the play
        // command is sent.
        VideoAd ad = cache(AdType.VIDEO_ICON, false, null);
        IconVideoView icon = new IconVideoView(activity);
        activity.setContentView(icon);
        final List<String> iconEvents = new ArrayList<>();
        icon.addListener(new VelneZaIconListener() {
            @Override public void onIconMaximized() { iconEvents.add("maximized"); }
            @Override public void onAdLoaded(VelneZaWebView view) { }
            @Override public void onAdFailed(VelneZaWebView view, ErrorCode errorCode) { }
            @Override public void onAdClicked(VelneZaWebView view) { }
            @Override public void onAdClose(VelneZaWebView view) { }
        });

        assertTrue(icon.show());
        Host.runFor(100);
        assertEquals(ad.mCachedHtml, shadowOf(icon.getWebView()).getLastLoadDataWithBaseURL().data);

        // iconVideoPlay starts VideoAdActivity with the ad's key as INTENT_PARAM_MAP_KEY and
        // reports onIconMaximized.
        PageEngine.pageLoads(icon.getWebView(), "mraid://iconVideoPlay");
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(VideoAdActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(ad.adKey, started.getStringExtra("INTENT_PARAM_MAP_KEY"));
        assertEquals("[maximized]", iconEvents.toString());
    }

    @Test
    public void anIconVideoDropsItsPendingRefreshWhenDetachedOrDestroyedAndTakesItUpWhenBack() throws Exception {
        IconVideoView icon = new IconVideoView(activity);
        activity.setContentView(icon);
        Host.runFor(100);
        // Attached, the icon leaves a main-looper task at least 29 minutes out; after detaching,
        // the next task time reads 0, meaning nothing is queued.
        assertTrue(shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().toMinutes() >= 29);

        activity.setContentView(new View(activity));
        Host.runFor(100);
        assertEquals(0, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().toMillis());

        activity.setContentView(icon);
        Host.runFor(100);
        assertTrue(shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().toMinutes() >= 29);

        // destroy drops the pending task at once, with no looper run in between.
        icon.destroy();
        assertEquals(0, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().toMillis());
    }
}
