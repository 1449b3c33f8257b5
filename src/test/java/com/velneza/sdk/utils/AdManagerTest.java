/*
 * Exercises AdManager's live requests, its prefetch cache, its no-fill back-off and its testing
 * controller against a local AdServer. Setup starts the server, runs VelneZa.with and setup with a
 * publisher id, and waits until both the interstitial and the banner cache entries hold a page, so
 * every test begins with those prefetches done. getAd turns the asynchronous call into a blocking
 * one: it passes a Result as the listener and waits until that listener holds a page or an error.
 * Setting the adController preference to "1" makes getAd return the bundled test_*.html asset
 * pages, as the last two tests assert.
 */
package com.velneza.sdk.utils;

import android.content.Context;
import android.preference.PreferenceManager;

import com.velneza.sdk.common.AdType;
import com.velneza.sdk.common.ErrorCode;
import com.velneza.sdk.view.AdController;
import com.velneza.sdk.view.VelneZa;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.InputStream;
import java.util.Map;
import java.util.Scanner;

import standin.AdServer;
import standin.Host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class AdManagerTest {
    private final Context app = RuntimeEnvironment.getApplication();
    private AdServer server;

    /** What AdManager hands its listener. */
    private static class Result implements AdManager.Listener {
        /**
         * Fields stay null until a callback fills them; onAdReady keeps only html, fromCache and
         * offerDataMap and drops its other arguments.
         */
        String html;
        Boolean fromCache;
        Map<String, OfferData> offers;
        ErrorCode error;

        @Override
        public void onAdReady(AdController controller, String html, Map<String, OfferRedirectData> offerRedirectDataMap,
                              Map<String, OfferData> offerDataMap, Map<String, Object> headersMap, Boolean fromCache, long loadingTime) {
            this.html = html;
            this.fromCache = fromCache;
            this.offers = offerDataMap;
        }

        @Override
        public void onAdFailed(AdController controller, ErrorCode errorCode) {
            error = errorCode;
        }

        boolean done() {
            return html != null || error != null;
        }
    }

    /**
     * Blocks through Host.runUntil until Result.done, then returns the filled listener, so callers
     * can read either the page or the error.
     */
    private Result getAd(AdType type, String placement) throws Exception {
        Result result = new Result();
        AdManager.getInstance().getAd(app, type, placement, null, null, false, result);
        Host.runUntil(result::done);
        return result;
    }

    @Before
    public void setUp() throws Exception {
        server = AdServer.startFor(app);
        VelneZa.with(app);
        VelneZa.getInstance().setup("publisher-1");
        // Without this wait, getCachedAd(...).html could still be null when a test compares it
        // with a served page.
        Host.runUntil(() -> AdManager.getInstance().getCachedAd(AdType.INTERSTITIAL, null, null, null, false).html != null
                && AdManager.getInstance().getCachedAd(AdType.BANNER, null, null, null, false).html != null);
    }

    @After
    public void tearDown() throws Exception {
        server.stop();
    }

    @Test
    public void aLiveAdRequestCarriesTheDeviceFieldsAndHandsBackThePage() throws Exception {
        Result result = getAd(AdType.BANNER, "home");

        // The "home" placement has no cached page, so the page comes live from matchAd and the
        // request must carry the placement as sub_id, along with device fields as Robolectric
        // reports them.
        assertFalse(result.fromCache);
        assertTrue(result.html.contains("banner ad"));
        assertEquals(1, result.offers.size());
        // lastIndexOf picks the newest matchAd request, which comes after setup's prefetch
        // requests.
        Map<String, String> request = server.requests().get(server.paths().lastIndexOf("matchAd"));
        assertEquals("banner", request.get("ad_type"));
        assertEquals("home", request.get("sub_id"));
        assertEquals("publisher-1", request.get("publisher_velneza_uuid"));
        assertEquals("robolectric", request.get("device_brand"));
        assertEquals("android_phone", request.get("device_platform"));
        assertEquals("normal", request.get("device_screen_size"));
        assertEquals("15", request.get("device_os_version"));
        assertEquals("1.0", request.get("sdk_version"));
        assertEquals("false", request.get("is_rewarded"));
    }

    @Test
    public void aPrefetchedUnitIsServedFromTheCache() throws Exception {
        // The banner page prefetched during setup; a null-placement banner request must be
        // answered with exactly this page.
        String prefetched = AdManager.getInstance().getCachedAd(AdType.BANNER, null, null, null, false).html;

        Result result = getAd(AdType.BANNER, null);

        assertTrue(result.fromCache);
        assertEquals(prefetched, result.html);
    }

    @Test
    public void noMatchReachesTheListenerAndStartsTheBackOff() throws Exception {
        // With mpu answered by no fill, the listener gets RESPONSE_NO_MATCH_ERROR, and the cache
        // entry records one failure and its time and shows no prefetch running.
        server.noFill("mpu");

        Result result = getAd(AdType.MPU, null);

        assertEquals(ErrorCode.RESPONSE_NO_MATCH_ERROR, result.error);
        AdManager.CachedAd entry = AdManager.getInstance().getCachedAd(AdType.MPU, null, null, null, false);
        assertEquals(1, entry.failureCount);
        assertNotNull(entry.lastFailureTime);
        assertFalse(entry.prefetching);
    }

    @Test
    public void theTestingControllerServesTheAssetPages() throws Exception {
        // commit writes the preference synchronously, so getAd reads the new controller value
        // straight away.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("adController", "1").commit();

        assertEquals(asset("test_banner.html"), getAd(AdType.BANNER, "test").html);
        assertEquals(asset("test_interstitial.html"), getAd(AdType.INTERSTITIAL, "test").html);
    }

    @Test
    public void theTimersRefreshOfAnAdWhoseRefetchFailedRunsTheTestingController() throws Exception {
        // With the server down, this banner fetch fails; the next wait lets the entry's
        // prefetching flag drop before the refresh runs.
        server.stop();
        getAd(AdType.BANNER, null);
        Host.runUntil(() -> !AdManager.getInstance().getCachedAd(AdType.BANNER, null, null, null, false).prefetching);
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("adController", "1").commit();
        Throwable[] thrown = new Throwable[1];
        // refreshTask is run on a fresh thread rather than the test thread, as a timer would run
        // it; any throwable is kept so the test can assert that none escaped.
        Thread timer = new Thread(() -> {
            try {
                ((Runnable) ReflectionHelpers.getStaticField(AdManager.class, "refreshTask")).run();
            } catch (Throwable t) {
                thrown[0] = t;
            }
        });

        timer.start();
        timer.join();

        assertNull(thrown[0]);
        // The refresh then reloads the banner through the testing controller, so the cached html
        // becomes the asset page.
        Host.runUntil(() -> asset("test_banner.html").equals(AdManager.getInstance().getCachedAd(AdType.BANNER, null, null, null, false).html));
    }

    private String asset(String name) throws Exception {
        // The delimiter \A matches only at the start of input, so the scanner returns the whole
        // stream as one token.
        try (InputStream in = app.getAssets().open(name); Scanner scanner = new Scanner(in, "UTF-8")) {
            return scanner.useDelimiter("\\A").next();
        }
    }
}
