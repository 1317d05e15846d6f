/* Stand-in for the key manager server's JSON API (an outside product reached over HTTP), for tests and runs by hand. */
package com.calvodex.standin.keys;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * A small key manager on this machine: its certificates kept by common name (key size, algorithm,
 * expiry) and the access token it accepts (AUTHTOKEN header). It answers the calls the service
 * desk makes, each as {result: {status, message}}: api/pki/restapi/pingKMPServer and
 * api/pki/restapi/appAction (INPUT_DATA={operation: {Details: {action, ...}}}), whose
 * scanVulnerability finds the certificate of Details' common_name. Run by hand with
 * {@code java com.calvodex.standin.keys.KeyManagerServer <port> <access token> [<common name>=<key size>:<algorithm>:<expiry yyyy-mm-dd>]...}.
 */
public class KeyManagerServer {

    private static final Logger LOGGER = Logger.getLogger(KeyManagerServer.class.getName());

    private final HttpServer server;
    private final String accessToken;
    /** Lower-case common name to {common_name, key_size, algorithm, expiry}. */
    private final Map<String, JSONObject> certificates = new ConcurrentHashMap<>();

    private KeyManagerServer(int port, String accessToken) throws IOException {
        this.accessToken = accessToken;
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Starts the server on the port (0: any free port) with the access token it accepts. */
    public static KeyManagerServer start(int port, String accessToken) throws IOException {
        return new KeyManagerServer(port, accessToken);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** Keeps a certificate under its common name. */
    public void addCertificate(String commonName, int keySize, String algorithm, LocalDate expiry) {
        certificates.put(commonName.toLowerCase(Locale.ROOT), new JSONObject().put("common_name", commonName).put("key_size", keySize)
                .put("algorithm", algorithm).put("expiry", expiry.toString()));
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        if (!accessToken.equals(exchange.getRequestHeaders().getFirst("AUTHTOKEN"))) {
            send(exchange, result("Failed", "Invalid access token"));
        } else if ("/api/pki/restapi/pingKMPServer".equals(path)) {
            send(exchange, result("Success", "Key manager is running"));
        } else if ("/api/pki/restapi/appAction".equals(path)) {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).trim();
            String input = body.startsWith("INPUT_DATA=") ? body.substring("INPUT_DATA=".length()) : "";
            if (!input.startsWith("{")) {
                input = URLDecoder.decode(input, StandardCharsets.UTF_8);
            }
            JSONObject details = input.startsWith("{") ? new JSONObject(input).getJSONObject("operation").optJSONObject("Details") : null;
            send(exchange, details == null ? result("Failed", "No INPUT_DATA given") : action(details));
        } else {
            send(exchange, result("Failed", "Unknown request " + path));
        }
    }

    /** The actions of appAction. */
    private JSONObject action(JSONObject details) {
        String action = details.optString("action");
        if (!"scanVulnerability".equals(action)) {
            return result("Failed", "Unknown action " + action);
        }
        String commonName = details.optString("common_name").trim();
        JSONObject certificate = certificates.get(commonName.toLowerCase(Locale.ROOT));
        if (certificate == null) {
            return result("Failed", "No certificate with common name " + commonName + " found");
        }
        LOGGER.info("Certificate " + commonName + " scanned for request " + details.opt("requestId"));
        LocalDate expiry = LocalDate.parse(certificate.getString("expiry"));
        String message = "Certificate " + certificate.getString("common_name") + ": key size " + certificate.getInt("key_size") + ", algorithm "
                + certificate.getString("algorithm") + ", " + (expiry.isBefore(LocalDate.now()) ? "expired on " : "expires on ") + expiry;
        return result("Success", message).put("details", certificate);
    }

    private static JSONObject result(String status, String message) {
        return new JSONObject().put("result", new JSONObject().put("status", status).put("message", message));
    }

    private static void send(HttpExchange exchange, JSONObject json) throws IOException {
        byte[] bytes = json.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    public static void main(String[] args) throws IOException {
        KeyManagerServer s = start(Integer.parseInt(args[0]), args[1]);
        for (int i = 2; i < args.length; i++) {
            String[] certificate = args[i].split("=", 2);
            String[] values = certificate[1].split(":");
            s.addCertificate(certificate[0], Integer.parseInt(values[0]), values[1], LocalDate.parse(values[2]));
        }
        LOGGER.info("Key manager stand-in listening on port " + s.getPort());
    }
}
