/* Stand-in for the monitoring service's JSON API and its accounts server's OAuth token address (outside services reached over HTTP), for tests and runs by hand. */
package com.calvodex.standin.monitoring;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A small monitoring service on this machine: its IT automations (id, name, type; type 2 runs on
 * server monitors), its server monitors (id, name, ip) and the runs of the automations. Its API
 * takes an access token ({@code Authorization: Zoho-oauthtoken <token>}); a token it did not give
 * (or one expired with {@link #expireTokens()}) gets error_code 1120. Its token address
 * (oauth/v2/token) gives a new access token for the refresh token of its one client. It answers:
 * api/integration/sdp/is_valid_authtoken, api/it_automation (the automations), api/server_monitors,
 * api/it_automation/execute (PUT: runs an automation on the destination monitors and records the
 * run) and api/it_automation/logs?date=yyyy-mm-dd (the runs of that day). Run by hand with
 * {@code java com.calvodex.standin.monitoring.MonitoringServer <port> <client id> <client secret> <refresh token> [<automation>:<type>|<monitor>=<ip>]...}.
 */
public class MonitoringServer {

    private static final Logger LOGGER = Logger.getLogger(MonitoringServer.class.getName());
    private static final int INVALID_TOKEN = 1120;

    private final HttpServer server;
    private final String clientId;
    private final String clientSecret;
    private final String refreshToken;
    private final Set<String> accessTokens = ConcurrentHashMap.newKeySet();
    private final AtomicInteger tokensGiven = new AtomicInteger();
    private final AtomicInteger ids = new AtomicInteger(1000);
    private final JSONArray automations = new JSONArray();
    private final JSONArray monitors = new JSONArray();
    private final JSONArray runs = new JSONArray();

    private MonitoringServer(int port, String clientId, String clientSecret, String refreshToken) throws IOException {
        this.clientId = clientId;
        this.clientSecret = clientSecret;
        this.refreshToken = refreshToken;
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Starts the server on the port (0: any free port) with its client and the refresh token it accepts. */
    public static MonitoringServer start(int port, String clientId, String clientSecret, String refreshToken) throws IOException {
        return new MonitoringServer(port, clientId, clientSecret, refreshToken);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** Adds an automation of the type (2: runs on server monitors); returns its id. */
    public synchronized long addAutomation(String name, int type) {
        long id = ids.incrementAndGet();
        automations.put(new JSONObject().put("action_id", id).put("action_name", name).put("action_type", type));
        return id;
    }

    /** Adds a server monitor of the ip; returns its id. */
    public synchronized long addServerMonitor(String name, String ip) {
        long id = ids.incrementAndGet();
        monitors.put(new JSONObject().put("id", id).put("name", name).put("ip", ip));
        return id;
    }

    /** The access tokens given so far stop being valid. */
    public void expireTokens() {
        accessTokens.clear();
    }

    /** How many access tokens the token address gave. */
    public int tokensGiven() {
        return tokensGiven.get();
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        if ("/oauth/v2/token".equals(path)) {
            token(exchange, parse(body));
            return;
        }
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        if (authorization == null || !accessTokens.contains(authorization.replaceFirst("^Zoho-oauthtoken ", ""))) {
            send(exchange, 401, new JSONObject().put("error_code", INVALID_TOKEN).put("message", "Invalid Oauth token"));
        } else if ("/api/integration/sdp/is_valid_authtoken".equals(path)) {
            send(exchange, 200, success(new JSONObject().put("is_valid", true)));
        } else if ("/api/it_automation".equals(path)) {
            send(exchange, 200, success(automations));
        } else if ("/api/server_monitors".equals(path)) {
            send(exchange, 200, success(new JSONObject().put("server_list", monitors)));
        } else if ("/api/it_automation/execute".equals(path) && "PUT".equals(exchange.getRequestMethod())) {
            execute(exchange, new JSONObject(body));
        } else if ("/api/it_automation/logs".equals(path)) {
            String date = parse(exchange.getRequestURI().getRawQuery()).getOrDefault("date", LocalDate.now().toString());
            JSONArray list = new JSONArray();
            for (int i = 0; i < runs.length(); i++) {
                if (date.equals(runs.getJSONObject(i).getString("date"))) {
                    list.put(runs.getJSONObject(i));
                }
            }
            send(exchange, 200, success(list));
        } else {
            send(exchange, 404, new JSONObject().put("error_code", 404).put("message", "Unknown request " + path));
        }
    }

    /** The refresh token grant of the client. */
    private void token(HttpExchange exchange, Map<String, String> form) throws IOException {
        if (!"refresh_token".equals(form.get("grant_type")) || !clientId.equals(form.get("client_id")) || !clientSecret.equals(form.get("client_secret"))
                || !refreshToken.equals(form.get("refresh_token"))) {
            send(exchange, 400, new JSONObject().put("error", "invalid_client"));
            return;
        }
        String token = UUID.randomUUID().toString();
        accessTokens.add(token);
        LOGGER.info("Access token " + tokensGiven.incrementAndGet() + " given to " + clientId);
        // A token given here stays valid until expireTokens clears it, whatever expires_in says,
        // while the service's own access tokens lapse after their lifetime.
        send(exchange, 200, new JSONObject().put("access_token", token).put("token_type", "Bearer").put("expires_in", 3600));
    }

    /** Runs the automation on its destination monitors (a server automation needs one) and records the run. */
    private void execute(HttpExchange exchange, JSONObject input) throws IOException {
        JSONObject automation = null;
        for (int i = 0; i < automations.length(); i++) {
            if (automations.getJSONObject(i).getLong("action_id") == input.optLong("action_id")) {
                automation = automations.getJSONObject(i);
            }
        }
        if (automation == null) {
            send(exchange, 400, new JSONObject().put("error_code", 1101).put("message", "Automation " + input.opt("action_id") + " not found"));
            return;
        }
        JSONArray destinations = input.optJSONArray("destination_monitors");
        // Nothing runs on any monitor: the run is only recorded, as succeeded unless a type 2
        // automation has no destination monitors.
        boolean ran = automation.getInt("action_type") != 2 || (destinations != null && destinations.length() > 0);
        long time = System.currentTimeMillis();
        JSONObject run = new JSONObject().put("action_id", automation.getLong("action_id")).put("action_name", automation.getString("action_name"))
                .put("action_status", ran ? 1 : 0).put("action_reason", ran ? "Executed on " + (destinations == null ? 0 : destinations.length()) + " monitor(s)" : "No destination monitors")
                .put("destination_monitors", destinations == null ? new JSONArray() : destinations).put("test_action_time", time)
                .put("date", LocalDate.ofInstant(Instant.ofEpochMilli(time), ZoneId.systemDefault()).toString());
        if (input.has("thirdparty_details")) {
            run.put("thirdparty_details", input.getJSONObject("thirdparty_details"));
        }
        runs.put(run);
        LOGGER.info("Automation " + automation.getString("action_name") + " run: " + run);
        send(exchange, 200, success(new JSONObject().put("action_id", automation.getLong("action_id")).put("test_action_time", time)));
    }

    private static JSONObject success(Object data) {
        return new JSONObject().put("code", 0).put("message", "success").put("data", data);
    }

    private static Map<String, String> parse(String query) {
        Map<String, String> params = new HashMap<>();
        if (query == null || query.isEmpty()) {
            return params;
        }
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            params.put(name, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return params;
    }

    private static void send(HttpExchange exchange, int status, JSONObject json) throws IOException {
        byte[] bytes = json.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    public static void main(String[] args) throws IOException {
        MonitoringServer s = start(Integer.parseInt(args[0]), args[1], args[2], args[3]);
        for (int i = 4; i < args.length; i++) {
            if (args[i].contains("=")) {
                String[] monitor = args[i].split("=", 2);
                LOGGER.info("Server monitor " + monitor[0] + ": " + s.addServerMonitor(monitor[0], monitor[1]));
            } else {
                int colon = args[i].lastIndexOf(':');
                LOGGER.info("Automation " + args[i] + ": " + s.addAutomation(args[i].substring(0, colon), Integer.parseInt(args[i].substring(colon + 1))));
            }
        }
        LOGGER.info("Monitoring stand-in listening on port " + s.getPort());
    }
}
