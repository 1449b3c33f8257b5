package com.velneza.sdk.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * An offer of an ad page. The page marks each offer with one tag holding its data in attributes:
 * {@code <a data-offer-id="7" data-rguid="r1" data-adv-offer-id="a7" data-adv-offer-payout-id="p7"
 * data-url="https://..." href="mraid://open?url=...">}.
 */
public class OfferData {
    public enum CacheStatus {
        CacheHtmlNotExist, CacheHtmlNotValid, CacheHtmlOK
    }

    private static final Pattern OFFER_TAG = Pattern.compile("<[^>]*\\bdata-offer-id=[^>]*>");
    private static final Pattern ATTRIBUTE = Pattern.compile("data-([a-z-]+)=\"([^\"]*)\"");

    private final String offerId;
    private final String rguid;
    private final String advOfferId;
    private final String advOfferPayoutId;

    private OfferData(Map<String, String> attributes) {
        offerId = attributes.get("offer-id");
        rguid = attributes.get("rguid");
        advOfferId = attributes.get("adv-offer-id");
        advOfferPayoutId = attributes.get("adv-offer-payout-id");
    }

    /**
     * The data attributes of each offer tag of the page, in page order, named without "data-".
     */
    static List<Map<String, String>> offerAttributes(String html) {
        List<Map<String, String>> offers = new ArrayList<>();
        Matcher tag = OFFER_TAG.matcher(html == null ? "" : html);
        while (tag.find()) {
            Map<String, String> attributes = new LinkedHashMap<>();
            Matcher attribute = ATTRIBUTE.matcher(tag.group());
            while (attribute.find()) {
                attributes.put(attribute.group(1), attribute.group(2));
            }
            offers.add(attributes);
        }
        return offers;
    }

    /**
     * The page's offers by offer id, in page order; empty when it has none.
     */
    public static Map<String, OfferData> extractOfferData(String html) {
        Map<String, OfferData> offers = new LinkedHashMap<>();
        for (Map<String, String> attributes : offerAttributes(html)) {
            offers.put(attributes.get("offer-id"), new OfferData(attributes));
        }
        return offers;
    }

    /**
     * Toasts the state of the cached page, in debug mode only, on the main thread.
     */
    public static void showOfferDataStatusToastMsg(final Context context, final CacheStatus status) {
        if (context != null && GlobalSettings.getInstance().isDebug()) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(context, "VelneZa: " + status, Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    public String getOfferId() {
        return offerId;
    }

    public String getRguid() {
        return rguid;
    }

    public String getAdvOfferId() {
        return advOfferId;
    }

    public String getAdvOfferPayoutId() {
        return advOfferPayoutId;
    }
}
