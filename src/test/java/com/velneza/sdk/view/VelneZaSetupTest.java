/*
 * Follows the SDK from before VelneZa.with through setup in a single test against a local
 * AdServer. It checks that with alone yields an installation uuid but an ad request throws until
 * setup supplies a publisher id. After setup, the banner and interstitial prefetches must each
 * send both uuids. The typed property getters must return null until a value has been stored.
 */
package com.velneza.sdk.view;

import android.content.Context;

import com.velneza.sdk.common.AdType;
import com.velneza.sdk.rewarded.RewardedManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import standin.AdServer;
import standin.Host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

@RunWith(RobolectricTestRunner.class)
public class VelneZaSetupTest {

    @Test
    public void withAndSetupStartTheSdkAndPrefetchTheConfiguredUnits() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        AdServer server = AdServer.startFor(app);
        try {
            assertFalse(VelneZa.checkWithCalled());

            VelneZa.with(app);
            assertTrue(VelneZa.checkWithCalled());
            // Getting the RewardedManager instance right after with must succeed; the uuid arrives
            // asynchronously, hence the wait below.
            RewardedManager.getInstance();
            Host.runUntil(() -> VelneZa.getInstance().getInstallationUuid() != null);
            try {
                // Before setup, requestAd must throw IllegalStateException with a message starting
                // "Setup the SDK"; fail() catches the case where nothing is thrown.
                AdControllerFactory.getInstance().createController(AdType.BANNER, null, null, null, app, false).requestAd();
                fail();
            } catch (IllegalStateException e) {
                assertTrue(e.getMessage().startsWith("Setup the SDK"));
            }

            VelneZa.getInstance().setup("publisher-1");
            // Waits for exactly two matchAd requests, one for each prefetched type.
            Host.runUntil(() -> server.paths().stream().filter("matchAd"::equals).count() == 2);
            Set<String> types = new HashSet<>();
            // Only requests carrying ad_type are checked, so start-up calls without it are
            // skipped.
            for (Map<String, String> request : server.requests()) {
                if (request.containsKey("ad_type")) {
                    types.add(request.get("ad_type"));
                    assertEquals("publisher-1", request.get("publisher_velneza_uuid"));
                    assertEquals(VelneZa.getInstance().getInstallationUuid(), request.get("user_velneza_uuid"));
                }
            }
            assertEquals(new HashSet<>(java.util.Arrays.asList("banner", "interstitial")), types);

            VelneZa sdk = VelneZa.getInstance();
            // Each getter reads null while its key is unset, then returns the boxed value stored,
            // with the long and double kept exact.
            assertNull(sdk.getIntProperty("clickCounter"));
            assertNull(sdk.getLongProperty("UserVideoLastPlayedTimestamp"));
            assertNull(sdk.getDoubleProperty("minCtrAfterClick"));
            sdk.setIntProperty("clickCounter", 3);
            sdk.setLongProperty("UserVideoLastPlayedTimestamp", 1234567890123L);
            sdk.setDoubleProperty("minCtrAfterClick", 0.25);
            assertEquals(Integer.valueOf(3), sdk.getIntProperty("clickCounter"));
            assertEquals(Long.valueOf(1234567890123L), sdk.getLongProperty("UserVideoLastPlayedTimestamp"));
            assertEquals(Double.valueOf(0.25), sdk.getDoubleProperty("minCtrAfterClick"));
            assertTrue(new File(sdk.getConfigDirectory()).isDirectory());
        } finally {
            server.stop();
        }
    }
}
