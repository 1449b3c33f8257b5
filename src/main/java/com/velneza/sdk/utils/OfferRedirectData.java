package com.velneza.sdk.utils;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Where an offer of an ad page leads: the data-url of its tag (see OfferData), which the page asks
 * to open when the offer is clicked.
 */
public class OfferRedirectData {
    private final String offerId;

    private OfferRedirectData(String offerId) {
        this.offerId = offerId;
    }

    /**
     * The page's offers by the URL they open.
     */
    public static Map<String, OfferRedirectData> extractOfferRedirectData(String html) {
        Map<String, OfferRedirectData> redirects = new LinkedHashMap<>();
        for (Map<String, String> attributes : OfferData.offerAttributes(html)) {
            redirects.put(attributes.get("url"), new OfferRedirectData(attributes.get("offer-id")));
        }
        return redirects;
    }

    public String getOfferId() {
        return offerId;
    }
}
