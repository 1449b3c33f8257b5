/*
 * Stand-in for the rewards app's own backend, https://api.rewards.example. A small working
 * replacement: an HTTPS server on 127.0.0.1:443 keeping accounts (password and points), sessions
 * and reward requests in memory. The app reaches it unchanged: the build maps api.rewards.example
 * to 127.0.0.1 (jdk.net.hosts.file) and makes the key pair that it serves and the tests trust.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class RewardsServer {
    private static final char[] STORE_PASSWORD = "changeit".toCharArray();

    private final HttpsServer server;
    private final Properties startingPoints = new Properties();
    private final Map<String, String> passwords = new ConcurrentHashMap<>();
    private final Map<String, Integer> points = new ConcurrentHashMap<>();
    private final Map<String, String> sessions = new ConcurrentHashMap<>();
    private final List<Map<String, String>> rewardRequests = new CopyOnWriteArrayList<>();

    /**
     * accountFile: username=points lines, the points a new account starts with (else 0); may be null.
     */
    public RewardsServer(File accountFile) throws Exception {
        if (accountFile != null) {
            try (InputStream in = new FileInputStream(accountFile)) {
                startingPoints.load(in);
            }
        }
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream("target/stand-in.p12")) {
            keyStore.load(in, STORE_PASSWORD);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, STORE_PASSWORD);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keys.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/api/auth/login", json(this::login));
        server.createContext("/api/user/reward", json(this::reward));
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    /** The points of an account; null for an unknown username. */
    public Integer points(String username) {
        return points.get(username);
    }

    /** Makes or changes an account, as the backend's own administration would. */
    public void setAccount(String username, String password, int value) {
        passwords.put(username, password);
        points.put(username, value);
    }

    /** The reward requests granted so far, each with its form fields and "username". */
    public List<Map<String, String>> rewardRequests() {
        return rewardRequests;
    }

    private JSONObject login(HttpExchange exchange) throws IOException, JSONException {
        Map<String, String> form = Http.form(exchange.getRequestURI().getRawQuery(), Http.read(exchange.getRequestBody()));
        String username = form.get("username");
        String password = form.get("password");
        if (username == null || password == null) {
            return status(0, "Username and password are required");
        }
        if (passwords.putIfAbsent(username, password) == null) {
            points.put(username, Integer.parseInt(startingPoints.getProperty(username, "0")));
        } else if (!passwords.get(username).equals(password)) {
            return status(0, "Wrong password for " + username);
        }
        String session = UUID.randomUUID().toString();
        sessions.put(session, username);
        exchange.getResponseHeaders().add("Set-Cookie", "session=" + session + "; Path=/");
        return status(1, "Signed in").put("data", account(username));
    }

    private JSONObject reward(HttpExchange exchange) throws IOException, JSONException {
        Map<String, String> form = Http.form(exchange.getRequestURI().getRawQuery(), Http.read(exchange.getRequestBody()));
        String cookie = exchange.getRequestHeaders().getFirst("Cookie");
        String username = cookie == null ? null : sessions.get(cookie.replaceAll(".*session=([^;]*).*", "$1"));
        if (username == null) {
            return status(0, "Please sign in first");
        }
        int cost = Integer.parseInt(form.get("point"));
        synchronized (points) {
            if (points.get(username) < cost) {
                return status(0, "Not enough points for " + form.get("payment_name"));
            }
            points.put(username, points.get(username) - cost);
        }
        form.put("username", username);
        rewardRequests.add(form);
        return status(1, "Your reward request was received").put("data", account(username));
    }

    private JSONObject account(String username) throws JSONException {
        return new JSONObject().put("username", username).put("current_point", points.get(username));
    }

    private static JSONObject status(int status, String msg) throws JSONException {
        return new JSONObject().put("status", status).put("msg", msg);
    }

    private static HttpHandler json(Handler handler) {
        return exchange -> {
            try {
                byte[] body = handler.handle(exchange).toString().getBytes("UTF-8");
                exchange.getResponseHeaders().set("Content-Type", "application/json");
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
                exchange.close();
            } catch (JSONException e) {
                throw new IOException(e);
            }
        };
    }

    private interface Handler {
        JSONObject handle(HttpExchange exchange) throws IOException, JSONException;
    }
}
