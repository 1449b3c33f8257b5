/*
 * Drives AdApiServiceSimple against a local AdServer, started fresh for each test, and checks two
 * things: what the callbacks report and which fields each call sends. Setup waits until a
 * generateUserIdentifier request has arrived after VelneZa.with, so start-up traffic has settled
 * before a test begins. servedOffer asks matchAd for a banner page and parses its first offer,
 * which gives the tests an rguid and ids the server knows. lastRequest looks up the parameters of
 * a call by path. Callback outcomes are recorded as strings, so both order and error codes can be
 * checked in one assertion.
 */
package com.velneza.sdk.rest;

import android.content.Context;

import com.velneza.sdk.common.ErrorCode;
import com.velneza.sdk.utils.OfferData;
import com.velneza.sdk.view.VelneZa;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import standin.AdServer;
import standin.Host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class AdApiServiceSimpleTest {
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Shared by the listener below, which appends one entry per callback, so a size count tells a
     * test how many replies have come back.
     */
    private final List<String> events = new ArrayList<>();
    private AdServer server;

    private final AdApiServiceSimple.OnDataReceiveListener listener = new AdApiServiceSimple.OnDataReceiveListener() {
        @Override
        public void onResponse(byte[] rawData, Map<String, Object> headers) {
            events.add("response");
        }

        @Override
        public void onFailure(ErrorCode errorCode) {
            events.add("failure " + errorCode);
        }
    };

    @Before
    public void setUp() throws Exception {
        server = AdServer.startFor(app);
        VelneZa.with(app);
        Host.runUntil(() -> server.paths().contains("generateUserIdentifier"));
    }

    @After
    public void tearDown() throws Exception {
        server.stop();
    }

    /** An offer of a page the stand-in served. */
    private OfferData servedOffer() throws Exception {
        // A one-element array lets the anonymous listener hand the page out; onFailure leaves it
        // null, so a failed match never ends the wait.
        final String[] page = new String[1];
        new AdApiServiceSimple().matchAd(new HashMap<String, String>() {{ put("ad_type", "banner"); }}, new AdApiServiceSimple.MatchAdListener() {
            @Override
            public void onResponse(byte[] rawData, Map<String, Object> headers) {
                page[0] = new String(rawData);
            }

            @Override
            public void onFailure(ErrorCode errorCode) {
            }
        });
        Host.runUntil(() -> page[0] != null);
        // Takes the first value of the map that extractOfferData builds from the page, so the
        // served page must hold at least one offer.
        return OfferData.extractOfferData(page[0]).values().iterator().next();
    }

    private Map<String, String> lastRequest(String call) throws Exception {
        Host.runUntil(() -> server.paths().contains(call));
        // paths and requests are read as parallel lists, so the last index of a path selects the
        // parameters of that call's latest request; waiting first keeps lastIndexOf from returning
        // -1.
        return server.requests().get(server.paths().lastIndexOf(call));
    }

    @Test
    public void checkAdvOfferConfirmsAServedOfferAndRefusesAnUnknownOne() throws Exception {
        OfferData offer = servedOffer();
        ApiFactory.getInstance().createAdApiService().checkAdvOffer(offer, listener);
        Host.runUntil(() -> events.size() == 1);
        // A confirmed offer must reach the server with the same rguid and adv_offer_payout_id that
        // the parsed page gave it.
        Map<String, String> request = lastRequest("checkAdvOffer");
        assertEquals(offer.getRguid(), request.get("rguid"));
        assertEquals(offer.getAdvOfferPayoutId(), request.get("adv_offer_payout_id"));

        // A hand-built offer whose rguid "unknown" the server never issued; the listener gets
        // failure RESPONSE_READ_ERROR instead of a response, after the earlier response.
        ApiFactory.getInstance().createAdApiService().checkAdvOffer(OfferData.extractOfferData(
                "<a data-offer-id=\"9\" data-rguid=\"unknown\" data-adv-offer-id=\"a\" data-adv-offer-payout-id=\"p\">").get("9"), listener);
        Host.runUntil(() -> events.size() == 2);
        assertEquals("[response, failure RESPONSE_READ_ERROR]", events.toString());
    }

    @Test
    public void theReportsReachTheServerAsWritten() throws Exception {
        OfferData offer = servedOffer();
        AdApiServiceSimple service = ApiFactory.getInstance().createAdApiService();

        service.reportRedirectStatus(offer, "redirected");
        assertEquals("redirected", lastRequest("reportRedirectStatus").get("sdk_redirect_status"));
        // The second lastRequest call returns at once, because the path is already recorded, and
        // it reads the same map.
        assertEquals(offer.getOfferId(), lastRequest("reportRedirectStatus").get("offer_id"));

        // The click URL keeps its own query, offer=7, and gains is_redirect=0 and the status
        // string as sdk_redirect_status.
        service.reportClickUrl(server.url() + "/click?offer=7", "failed");
        Map<String, String> click = lastRequest("click");
        assertEquals("7", click.get("offer"));
        assertEquals("0", click.get("is_redirect"));
        assertEquals("failed", click.get("sdk_redirect_status"));

        // With null extras and a count of 0, the request carries sdk_info and sdk_info2="0" and no
        // sdk_info0 key.
        service.reportDeviceInfo("info", null, null, 0);
        Map<String, String> info = lastRequest("reportInfo");
        assertEquals("info", info.get("sdk_info"));
        assertEquals("0", info.get("sdk_info2"));
        assertTrue(!info.containsKey("sdk_info0"));

        // Passes once this call's reply reaches the shared listener; nothing else in this test
        // adds to events.
        service.generateUserIdentifier(listener);
        Host.runUntil(() -> events.contains("response"));
    }

    @Test
    public void checkRewardedReportsARefusedRewardOrAFailedRequestAsFailed() throws Exception {
        final List<String> results = new ArrayList<>();
        OfferData offer = servedOffer();
        AdApiServiceSimple.CheckRewardedListener rewarded = new AdApiServiceSimple.CheckRewardedListener() {
            @Override
            public void onRewardedFailed(ErrorCode errorCode) {
                results.add("failed " + errorCode);
            }

            @Override
            public void onRewardedPending(Integer nextPollingSeconds) {
                results.add("pending");
            }

            @Override
            public void onRewardedCompleted(Integer rewardTokensNum, String rewardTokensName) {
                results.add("completed " + rewardTokensNum + " " + rewardTokensName);
            }
        };

        // Three checks run in order, each awaited by result count: a served offer completes with
        // 50 Coins, an rguid the server does not know fails with RESPONSE_INVALID_STATUS, and the
        // good offer fails with RESPONSE_READ_ERROR once the server is stopped.
        new AdApiServiceSimple().checkRewarded(offer.getRguid(), offer.getOfferId(), rewarded);
        Host.runUntil(() -> results.size() == 1);
        new AdApiServiceSimple().checkRewarded("unknown", "1", rewarded);
        Host.runUntil(() -> results.size() == 2);
        // With nothing left to answer, the third check gets no reply at all, which sets it apart
        // from the refusal before it.
        server.stop();
        new AdApiServiceSimple().checkRewarded(offer.getRguid(), offer.getOfferId(), rewarded);
        Host.runUntil(() -> results.size() == 3);

        assertEquals("[completed 50 Coins, failed RESPONSE_INVALID_STATUS, failed RESPONSE_READ_ERROR]", results.toString());
    }
}
