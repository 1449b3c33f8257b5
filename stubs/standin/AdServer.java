/*
 * Stand-in for the SDK's ad server (https://www.adserver.example/ad/api and its event twin), an ad
 * service that is not rebuilt here: a plain HTTP server on 127.0.0.1 that lets the SDK run. The SDK
 * reaches it through its own setting, the default shared preference ad_server = url().
 * matchAd answers a page with one offer for each display ad type, and for the video types a page
 * holding a video on this server with the header settings VideoAd reads; "unknown" and the types
 * given to noFill have no ad. The video bytes are made on the fly.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

public class AdServer {
    public static final int REWARD_AMOUNT = 50;
    public static final String REWARD_NAME = "Coins";
    private static final List<String> VIDEO_TYPES = Arrays.asList("video", "video_mpu", "video_icon");

    private final HttpServer server;
    private final String base;
    private final AtomicInteger offers = new AtomicInteger(100);
    /** rguid of each offer served, to the offer id. */
    private final Map<String, String> issued = new ConcurrentHashMap<>();
    private final Set<String> noFill = ConcurrentHashMap.newKeySet();
    private final List<String> paths = new CopyOnWriteArrayList<>();
    private final List<Map<String, String>> requests = new CopyOnWriteArrayList<>();

    public AdServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        server.createContext("/ad/api/", this::api);
        server.createContext("/ad/video/", exchange -> Http.send(exchange, 200, "video/mp4", video()));
        server.start();
        noFill.add("unknown");
    }

    public String url() {
        return base + "/ad/api";
    }

    public void stop() {
        server.stop(0);
    }

    /** From now on, matchAd has no ad of this ad_type. */
    public void noFill(String adType) {
        noFill.add(adType);
    }

    /** The calls received: "matchAd", "checkRewarded", ... in order, with their parameters. */
    public List<String> paths() {
        return paths;
    }

    public List<Map<String, String>> requests() {
        return requests;
    }

    private void api(HttpExchange exchange) throws IOException {
        String call = exchange.getRequestURI().getPath().substring("/ad/api/".length());
        Map<String, String> form = Http.form(exchange);
        paths.add(call);
        requests.add(form);
        String rguid = form.get("rguid");
        switch (call) {
            case "matchAd":
                matchAd(exchange, form);
                return;
            case "generateUserIdentifier":
                Http.send(exchange, 200, "text/plain", UUID.randomUUID().toString().getBytes("UTF-8"));
                return;
            case "checkRewarded":
                if (rguid != null && form.get("offer_id").equals(issued.get(rguid))) {
                    Http.send(exchange, 200, "application/json", ("{\"rewarded_tokens_num\": " + REWARD_AMOUNT
                            + ", \"rewarded_currency_name\": \"" + REWARD_NAME + "\"}").getBytes("UTF-8"));
                } else {
                    Http.send(exchange, 404, "text/plain", new byte[0]);
                }
                return;
            case "checkAdvOffer":
                Http.send(exchange, issued.containsKey(rguid) ? 200 : 404, "text/plain", "OK".getBytes("UTF-8"));
                return;
            default:
                Http.send(exchange, 200, "text/plain", "OK".getBytes("UTF-8"));
        }
    }

    private void matchAd(HttpExchange exchange, Map<String, String> form) throws IOException {
        String type = String.valueOf(form.get("ad_type"));
        if (noFill.contains(type) || form.get("ad_type") == null) {
            Http.send(exchange, 204, "text/plain", new byte[0]);
            return;
        }
        String offerId = String.valueOf(offers.incrementAndGet());
        String rguid = UUID.randomUUID().toString();
        issued.put(rguid, offerId);
        String click = base + "/click/" + offerId;
        StringBuilder page = new StringBuilder("<!DOCTYPE html>\n<html><body style=\"margin:0;background:#FFE082;font:bold 16px sans-serif\">\n")
                .append("<a data-offer-id=\"").append(offerId).append("\" data-rguid=\"").append(rguid)
                .append("\" data-adv-offer-id=\"adv-").append(offerId).append("\" data-adv-offer-payout-id=\"payout-").append(offerId)
                .append("\" data-url=\"").append(click).append("\" href=\"mraid://open?url=").append(URLEncoder.encode(click, "UTF-8"))
                .append("\">").append(type).append(" ad ").append(offerId).append(": install the example game</a>\n")
                .append("<a href=\"mraid://close\">Close</a>\n");
        if (VIDEO_TYPES.contains(type)) {
            page.append("<video autoplay src=\"").append(base).append("/ad/video/").append(offerId).append(".mp4\"></video>\n");
            exchange.getResponseHeaders().add("RewardedVideoCurrencyAmount", String.valueOf(REWARD_AMOUNT));
            exchange.getResponseHeaders().add("RewardedVideoCurrencyName", REWARD_NAME);
            exchange.getResponseHeaders().add("VideoTilt", "landscape");
            exchange.getResponseHeaders().add("VideoPlayTimeframeType", "Day");
            exchange.getResponseHeaders().add("VideoPlayTimeframeLimit", "20");
            exchange.getResponseHeaders().add("VideoMaxImpressionsWithoutClick", "15");
        }
        Http.send(exchange, 200, "text/html", page.append("</body></html>\n").toString().getBytes("UTF-8"));
    }

    /** 64 KiB standing for a video file. */
    private static byte[] video() {
        byte[] bytes = new byte[64 * 1024];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) (i * 31);
        }
        return bytes;
    }
}
