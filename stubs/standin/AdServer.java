/*
 * Stand-in for the SDK's ad server (https://www.adserver.example/ad/api and its event twin), an ad
 * service that is not rebuilt here: a plain HTTP/1.1 server on 127.0.0.1 that lets the SDK run. The
 * SDK reaches it through its own setting, the default shared preference ad_server = url().
 * matchAd answers a page with one offer for each display ad type, and for the video types a page
 * holding a video on this server with the header settings VideoAd reads; "unknown" and the types
 * given to noFill have no ad. checkRewarded confirms the offers it served. The video bytes are made
 * on the fly; after breakOffVideos() their downloads break off halfway. Header names are sent as
 * written, as the real server does.
 */
package standin;

import android.content.Context;
import android.preference.PreferenceManager;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.LinkedHashMap;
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

    private final ServerSocket socket;
    private final String base;
    private final AtomicInteger offers = new AtomicInteger(100);
    /** rguid of each offer served, to the offer id. */
    private final Map<String, String> issued = new ConcurrentHashMap<>();
    private final Set<String> noFill = ConcurrentHashMap.newKeySet();
    private final List<String> paths = new CopyOnWriteArrayList<>();
    private final List<Map<String, String>> requests = new CopyOnWriteArrayList<>();
    private volatile boolean videosBreakOff;

    public AdServer() throws IOException {
        socket = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        base = "http://127.0.0.1:" + socket.getLocalPort();
        noFill.add("unknown");
        Thread acceptor = new Thread(() -> {
            while (!socket.isClosed()) {
                try {
                    Socket connection = socket.accept();
                    new Thread(() -> serve(connection)).start();
                } catch (IOException closed) {
                    return;
                }
            }
        }, "ad server stand-in");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    /** Starts a stand-in and points the app's SDK at it through its ad_server setting. */
    public static AdServer startFor(Context context) throws IOException {
        AdServer server = new AdServer();
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("ad_server", server.url()).commit();
        return server;
    }

    public String url() {
        return base + "/ad/api";
    }

    public void stop() throws IOException {
        socket.close();
    }

    /** From now on, matchAd has no ad of this ad_type. */
    public void noFill(String adType) {
        noFill.add(adType);
    }

    /** From now on, each video download breaks off halfway: its connection is reset. */
    public void breakOffVideos() {
        videosBreakOff = true;
    }

    /** The calls received, "matchAd", "checkRewarded", ..., in order; requests() has their fields. */
    public List<String> paths() {
        return paths;
    }

    public List<Map<String, String>> requests() {
        return requests;
    }

    private static class Reply {
        int status = 200;
        String type = "text/plain";
        byte[] body = new byte[0];
        boolean breakOff;
        final Map<String, String> headers = new LinkedHashMap<>();

        Reply body(String type, String text) throws IOException {
            this.type = type;
            this.body = text.getBytes("UTF-8");
            return this;
        }
    }

    @SuppressWarnings("deprecation")
    private void serve(Socket connection) {
        try (Socket open = connection) {
            DataInputStream in = new DataInputStream(new BufferedInputStream(open.getInputStream()));
            URI uri = URI.create(in.readLine().split(" ")[1]);
            int length = 0;
            for (String line; (line = in.readLine()) != null && !line.isEmpty(); ) {
                if (line.toLowerCase().startsWith("content-length:")) {
                    length = Integer.parseInt(line.substring("content-length:".length()).trim());
                }
            }
            byte[] body = new byte[length];
            in.readFully(body);
            Reply reply = answer(uri.getPath(), Http.form(uri.getRawQuery(), new String(body, "UTF-8")));
            StringBuilder head = new StringBuilder("HTTP/1.1 " + reply.status + " Stand-in\r\nContent-Type: " + reply.type
                    + "\r\nContent-Length: " + reply.body.length + "\r\nConnection: close\r\n");
            for (Map.Entry<String, String> header : reply.headers.entrySet()) {
                head.append(header.getKey()).append(": ").append(header.getValue()).append("\r\n");
            }
            OutputStream out = open.getOutputStream();
            out.write(head.append("\r\n").toString().getBytes("UTF-8"));
            out.write(reply.body, 0, reply.breakOff ? reply.body.length / 2 : reply.body.length);
            out.flush();
            if (reply.breakOff) {
                open.setSoLinger(true, 0);
            }
        } catch (IOException | RuntimeException e) {
            System.err.println("Ad server stand-in: " + e);
        }
    }

    private Reply answer(String path, Map<String, String> form) throws IOException {
        Reply reply = new Reply();
        if (path.startsWith("/ad/video/")) {
            reply.type = "video/mp4";
            reply.body = video();
            reply.breakOff = videosBreakOff;
            return reply;
        }
        String call = path.substring(path.lastIndexOf('/') + 1);
        paths.add(call);
        requests.add(form);
        String rguid = form.get("rguid");
        switch (call) {
            case "matchAd":
                return matchAd(reply, form);
            case "generateUserIdentifier":
                return reply.body("text/plain", UUID.randomUUID().toString());
            case "checkRewarded":
                if (rguid != null && issued.containsKey(rguid) && issued.get(rguid).equals(form.get("offer_id"))) {
                    return reply.body("application/json", "{\"rewarded_tokens_num\": " + REWARD_AMOUNT
                            + ", \"rewarded_currency_name\": \"" + REWARD_NAME + "\"}");
                }
                reply.status = 404;
                return reply;
            case "checkAdvOffer":
                reply.status = rguid != null && issued.containsKey(rguid) ? 200 : 404;
                return reply.body("text/plain", "OK");
            default:
                return reply.body("text/plain", "OK");
        }
    }

    private Reply matchAd(Reply reply, Map<String, String> form) throws IOException {
        String type = form.get("ad_type");
        if (type == null || noFill.contains(type)) {
            reply.status = 204;
            return reply;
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
            reply.headers.put("RewardedVideoCurrencyAmount", String.valueOf(REWARD_AMOUNT));
            reply.headers.put("RewardedVideoCurrencyName", REWARD_NAME);
            reply.headers.put("VideoTilt", "landscape");
            reply.headers.put("VideoPlayTimeframeType", "Day");
            reply.headers.put("VideoPlayTimeframeLimit", "20");
            reply.headers.put("VideoMaxImpressionsWithoutClick", "15");
        }
        return reply.body("text/html", page.append("</body></html>\n").toString());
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
