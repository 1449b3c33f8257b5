package com.velneza.sdk.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.velneza.sdk.R;
import com.velneza.sdk.common.AdType;
import com.velneza.sdk.common.ErrorCode;
import com.velneza.sdk.rewarded.RewardedManager;
import com.velneza.sdk.utils.AdManager;
import com.velneza.sdk.utils.OfferData;
import com.velneza.sdk.utils.OfferRedirectData;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import standin.AdServer;
import standin.Host;
import standin.PageEngine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = PageEngine.class)
public class DisplayAdsTest {
    private final Context app = RuntimeEnvironment.getApplication();
    private final List<String> events = new ArrayList<>();
    private AdServer server;
    private Activity activity;

    /**
     * Each callback appends a fixed word, so a sequence such as loaded, clicked, closed compares
     * as a single string.
     */
    private final VelneZaAdViewListener recorder = new VelneZaAdViewListener() {
        @Override public void onAdLoaded(VelneZaWebView ad) { events.add("loaded"); }
        @Override public void onAdFailed(VelneZaWebView ad, ErrorCode errorCode) { events.add("failed " + errorCode); }
        @Override public void onAdClicked(VelneZaWebView ad) { events.add("clicked"); }
        @Override public void onAdClose(VelneZaWebView ad) { events.add("closed"); }
    };

    /**
     * Reward callbacks join the same list with the offer id, and on success the token count and
     * name, for example "reward 1 50 Coins".
     */
    private final RewardedManager.Listener rewards = new RewardedManager.Listener() {
        @Override public void onRewardSucceeded(String rguid, String offerId, Integer tokens, String tokensName) { events.add("reward " + offerId + " " + tokens + " " + tokensName); }
        @Override public void onRewardFailed(String rguid, String offerId) { events.add("no reward " + offerId); }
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

    /** Shows the view's ad and lets its page finish; returns the page. */
    private String show(BannerView view) throws Exception {
        // The listener goes on before show, so the loaded callback is not missed.
        view.addListener(recorder);
        assertTrue(view.show());
        // The page reaches the web view asynchronously, so the wait for loadDataWithBaseURL comes
        // before finishPages, and the returned string is the html handed to that call.
        Host.runUntil(() -> shadowOf(view.getWebView()).getLastLoadDataWithBaseURL() != null);
        PageEngine.finishPages();
        return shadowOf(view.getWebView()).getLastLoadDataWithBaseURL().data;
    }

    @Test
    public void aBannerShowsTheServersPageAndHearsItsMraidCommands() throws Exception {
        BannerView banner = new BannerView(activity);

        String page = show(banner);
        assertTrue(page.contains("banner ad"));
        assertEquals("[loaded]", events.toString());

        assertTrue(PageEngine.pageLoads(banner.getWebView(), "mraid://open?url=" + URLEncoder.encode("https://advertiser.example/x", "UTF-8")));
        Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("https://advertiser.example/x", opened.getDataString());
        assertTrue(PageEngine.pageLoads(banner.getWebView(), "mraid://close"));
        assertFalse(PageEngine.pageLoads(banner.getWebView(), "https://advertiser.example/page"));
        // open counts as a click and close as a close, while the https load adds nothing to the
        // events.
        assertEquals("[loaded, clicked, closed]", events.toString());
    }

    @Test
    public void aSideSwipeOnABannerKeepsTheViewsAroundItFromTakingTheGesture() throws Exception {
        final List<Boolean> disallowed = new ArrayList<>();
        // Records every request that reaches the parent, so the test can count how often the
        // banner asked and with which value.
        FrameLayout around = new FrameLayout(activity) {
            @Override
            public void requestDisallowInterceptTouchEvent(boolean disallow) {
                disallowed.add(disallow);
                super.requestDisallowInterceptTouchEvent(disallow);
            }
        };
        BannerView banner = new BannerView(activity);
        around.addView(banner);
        activity.setContentView(around);

        // A down at x=10 and a move to x=60 on the same row make a 50-pixel sideways drag; the
        // parent must see exactly one request, with true.
        banner.getWebView().dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        banner.getWebView().dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 60, 10, 0));

        assertEquals("[true]", disallowed.toString());
    }

    @Test
    public void anMpuFromALayoutShowsTheAdOfItsPlacement() throws Exception {
        // Builds the attribute set a layout file would supply, with placementName set to home.
        AttributeSet attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.placementName, "home").build();
        MpuView mpu = new MpuView(activity, attrs);

        String page = show(mpu);

        assertEquals("home", mpu.getPlacementName());
        assertTrue(page.contains("mpu ad"));
        // The placement read from the attributes reaches the server as sub_id on the newest
        // matchAd request.
        assertEquals("home", server.requests().get(server.paths().lastIndexOf("matchAd")).get("sub_id"));
        assertEquals("[loaded]", events.toString());
    }

    /** Has AdManager prefetch an interstitial, as the prefetch config does; returns its page. */
    private String prefetchInterstitial(String placementName, String adUnitId, boolean rewarded) throws Exception {
        final String[] page = new String[1];
        // Only onAdReady is acted on; a failure leaves page[0] null, so the wait below never ends
        // on it.
        AdManager.getInstance().prefetchAd(app, AdType.INTERSTITIAL, placementName, null, adUnitId, rewarded, new AdManager.Listener() {
            @Override public void onAdReady(AdController c, String html, Map<String, OfferRedirectData> r, Map<String, OfferData> o,
                                            Map<String, Object> h, Boolean fromCache, long t) { page[0] = html; }
            @Override public void onAdFailed(AdController c, ErrorCode e) { }
        });
        Host.runUntil(() -> page[0] != null);
        return page[0];
    }

    private static InterstitialView adView(InterstitialActivity activity) {
        // Walks from the content frame to its first child, then to that child's first child, which
        // the cast requires to be the InterstitialView.
        return (InterstitialView) ((ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
    }

    @Test
    public void anInterstitialPrefetchedUnderItsAdUnitShowsFullScreenUntilClosed() throws Exception {
        String cached = prefetchInterstitial(null, "unit-7", false);
        // Prefetched with no placement, the ad is still found by its ad unit id.
        assertTrue(VelneZa.getInstance().isInterstitialReady("unit-7"));

        assertTrue(VelneZa.getInstance().showInterstitial(activity, "unit-7"));
        // showInterstitial starts InterstitialActivity for a result, with the cached html and the
        // unit id as extras; the test builds that activity from the same intent.
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(InterstitialActivity.class.getName(), started.intent.getComponent().getClassName());
        assertEquals(cached, started.intent.getStringExtra(InterstitialActivity.INTENT_PARAM_AD_HTML_CONTENT));
        assertEquals("unit-7", started.intent.getStringExtra(InterstitialActivity.INTENT_PARAM_AD_UNIT));

        ActivityController<InterstitialActivity> screen = Robolectric.buildActivity(InterstitialActivity.class, started.intent).setup();
        InterstitialActivity interstitial = screen.get();
        assertEquals(cached, shadowOf(adView(interstitial).getWebView()).getLastLoadDataWithBaseURL().data);
        // Left for another app and back, it still shows its ad.
        screen.pause().stop().restart().start().resume();
        assertFalse(shadowOf(adView(interstitial).getWebView()).wasDestroyCalled());

        // Close finishes the screen with RESULT_CLOSED, yet the web view is destroyed only once
        // the activity itself is destroyed.
        PageEngine.pageLoads(adView(interstitial).getWebView(), "mraid://close");
        assertTrue(interstitial.isFinishing());
        assertEquals(InterstitialActivity.RESULT_CLOSED, shadowOf(interstitial).getResultCode());
        screen.pause().stop().destroy();
        assertTrue(shadowOf(adView(interstitial).getWebView()).wasDestroyCalled());
    }

    /** The states of the rewards waiting in RewardedManager's storage (3 is Failed). */
    private String storedStates() {
        // Opens the database read-only and appends one digit per row, so a single row in state 3
        // reads as "3"; the cursor is closed by try-with-resources and the database in finally.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(app.getDatabasePath("rewarded_ads.db").getPath(), null, SQLiteDatabase.OPEN_READONLY);
        try (android.database.Cursor cursor = db.rawQuery("select state from rewarded_ads", null)) {
            StringBuilder states = new StringBuilder();
            while (cursor.moveToNext()) {
                states.append(cursor.getInt(0));
            }
            return states.toString();
        } finally {
            db.close();
        }
    }

    /** Moves the due time of the waiting rewards to now, then restarts RewardedManager as a new app start does. */
    private void restartWhenDue() {
        SQLiteDatabase db = SQLiteDatabase.openDatabase(app.getDatabasePath("rewarded_ads.db").getPath(), null, SQLiteDatabase.OPEN_READWRITE);
        // Setting next_update_time to 0 puts every row's due time in the past, so the restarted
        // manager checks them without waiting.
        db.execSQL("update rewarded_ads set next_update_time = 0");
        db.close();
        RewardedManager.with(app);
    }

    @Test
    public void aClickOnAnOfferOfARewardedAdEarnsItsRewardOnceConfirmed() throws Exception {
        // Prefetches a rewarded interstitial for the placement "rewarded" and takes the first
        // offer parsed from its page.
        String page = prefetchInterstitial("rewarded", null, true);
        OfferData offer = OfferData.extractOfferData(page).values().iterator().next();
        InterstitialActivity.show(activity, page, null, null, true, false);
        InterstitialActivity rewarded = Robolectric.buildActivity(InterstitialActivity.class, shadowOf(activity).getNextStartedActivityForResult().intent).setup().get();
        // (?s) lets .* span line breaks, and the greedy leading .* makes the last data-url on the
        // page win; with no match, replaceAll returns the page unchanged.
        String url = page.replaceAll("(?s).*data-url=\"([^\"]*)\".*", "$1");

        // Opening the offer's url is a click on the rewarded screen; the test expects it to leave
        // a waiting reward in storage, which restartWhenDue then makes due.
        PageEngine.pageLoads(adView(rewarded).getWebView(), "mraid://open?url=" + URLEncoder.encode(url, "UTF-8"));
        assertEquals(InterstitialActivity.RESULT_CLICKED, shadowOf(rewarded).getResultCode());
        restartWhenDue();
        // The listener is set after the restart, and the confirmed reward reaches it with the
        // offer id, 50 and Coins.
        RewardedManager.getInstance().setListener(rewards);
        Host.runUntil(() -> events.size() == 1);

        assertEquals("[reward " + offer.getOfferId() + " 50 Coins]", events.toString());
    }

    @Test
    public void aRefusedRewardFailsAndResultsWaitForTheNextListener() throws Exception {
        // An rguid the server does not know; after the forced check its row must end in state 3,
        // and with no listener set nothing reaches events.
        RewardedManager.getInstance().addPendingAd("unknown-rguid", "1");
        restartWhenDue();
        Host.runUntil(() -> storedStates().equals("3"));
        assertTrue(events.isEmpty());

        // Setting the listener delivers the stored failed result at once, so the assertion below
        // needs no wait.
        RewardedManager.getInstance().setListener(rewards);

        assertEquals("[no reward 1]", events.toString());
    }
}
