/* Stand-in for the password manager server's JSON API (an outside product reached over HTTP), for tests and runs by hand. */
package com.calvodex.standin.pam;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A small password manager on this machine: its resources with their accounts and passwords, and
 * the API keys it accepts (APP_AUTHTOKEN). It answers the operations the service desk calls from
 * them, each as {operation: {result: {status, message}, Details}}: api/json/request's
 * GET_RESOURCES, GET_RESOURCEACCOUNTLIST, GET_OTPFORREMOTESESSION (a new one-time remote session
 * token) and DELETE_APPDETAILS (revokes the key it is called with), and restapi/json/v1/resources'
 * resource by name, its accounts and an account's password. Run by hand with
 * {@code java com.calvodex.standin.pam.PasswordManagerServer <port> <api key> [resource=account:password,...]...}.
 */
public class PasswordManagerServer {

    private static final Logger LOGGER = Logger.getLogger(PasswordManagerServer.class.getName());

    private final HttpServer server;
    private final Set<String> apiKeys = ConcurrentHashMap.newKeySet();
    /** Resource id to {name, accounts: account id to {name, password}}. */
    private final Map<String, JSONObject> resources = new LinkedHashMap<>();

    private PasswordManagerServer(int port, String apiKey) throws IOException {
        apiKeys.add(apiKey);
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Starts the server on the port (0: any free port) with the API key it accepts. */
    public static PasswordManagerServer start(int port, String apiKey) throws IOException {
        return new PasswordManagerServer(port, apiKey);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** Adds a resource with its accounts (name, password, name, password...); returns its id. */
    public synchronized String addResource(String name, String... accounts) {
        String id = String.valueOf(resources.size() + 1);
        JSONObject list = new JSONObject();
        for (int i = 0; i + 1 < accounts.length; i += 2) {
            list.put(String.valueOf(Integer.parseInt(id) * 100 + i / 2 + 1), new JSONObject().put("name", accounts[i]).put("password", accounts[i + 1]));
        }
        resources.put(id, new JSONObject().put("name", name).put("accounts", list));
        return id;
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        Map<String, String> params = parse(exchange.getRequestURI().getRawQuery());
        String path = exchange.getRequestURI().getPath();
        JSONObject details = params.containsKey("INPUT_DATA") ? new JSONObject(params.get("INPUT_DATA")).getJSONObject("operation").optJSONObject("Details") : null;
        details = details == null ? new JSONObject() : details;
        if (!apiKeys.contains(params.get("APP_AUTHTOKEN"))) {
            send(exchange, failed("Invalid API key"));
            return;
        }
        String[] parts = path.replaceFirst("^/restapi/json/v1/resources/?", "").split("/");
        if ("/api/json/request".equals(path)) {
            request(exchange, params.getOrDefault("OPERATION_NAME", ""), params, details);
        } else if (!path.startsWith("/restapi/json/v1/resources/")) {
            send(exchange, failed("Unknown request " + path));
        } else if (parts.length == 2 && "resourcename".equals(parts[0])) {
            String id = resourceNamed(parts[1]);
            send(exchange, id == null ? failed("Resource " + parts[1] + " not found")
                    : success("Resource details fetched", new JSONObject().put("RESOURCEID", id).put("RESOURCENAME", resources.get(id).getString("name"))));
        } else if (parts.length == 2 && "accounts".equals(parts[1]) && resources.containsKey(parts[0])) {
            send(exchange, success("Accounts fetched", accounts(parts[0])));
        } else if (parts.length == 4 && ("password".equals(parts[3]) || "helpdeskgetpassword".equals(parts[3])) && account(parts[0], parts[2]) != null) {
            LOGGER.info("Password of account " + parts[2] + " given to " + params.get("APP_USERNAME") + " for " + details);
            send(exchange, success("Password fetched", new JSONObject().put("PASSWORD", account(parts[0], parts[2]).getString("password"))));
        } else {
            send(exchange, failed("Resource or account not found"));
        }
    }

    /** The operations of api/json/request. */
    private void request(HttpExchange exchange, String operation, Map<String, String> params, JSONObject details) throws IOException {
        if ("GET_RESOURCES".equals(operation)) {
            String search = details.optString("SEARCHVALUE").toLowerCase();
            int start = Integer.parseInt(details.optString("STARTINDEX", "0"));
            int limit = Integer.parseInt(details.optString("LIMIT", "0"));
            JSONArray list = new JSONArray();
            int index = 0;
            for (Map.Entry<String, JSONObject> resource : resources.entrySet()) {
                if (resource.getValue().getString("name").toLowerCase().contains(search) && index++ >= start && (limit == 0 || list.length() < limit)) {
                    list.put(new JSONObject().put("RESOURCE ID", resource.getKey()).put("RESOURCE NAME", resource.getValue().getString("name"))
                            .put("NOOFACCOUNTS", resource.getValue().getJSONObject("accounts").length()));
                }
            }
            send(exchange, success("Resources fetched", list));
        } else if ("GET_RESOURCEACCOUNTLIST".equals(operation) && resources.containsKey(details.optString("RESOURCEID"))) {
            send(exchange, success("Accounts fetched", accounts(details.getString("RESOURCEID"))));
        } else if ("GET_OTPFORREMOTESESSION".equals(operation) && account(params.get("RESOURCEID"), params.get("ACCOUNTID")) != null) {
            String token = UUID.randomUUID().toString();
            LOGGER.info("Remote session token for account " + params.get("ACCOUNTID") + " of " + params.get("APP_USERNAME") + ", " + details);
            send(exchange, success("One time token generated", new JSONObject().put("ONETIME_REMOTE_TOKEN", token)));
        } else if ("DELETE_APPDETAILS".equals(operation)) {
            apiKeys.remove(params.get("APP_AUTHTOKEN"));
            send(exchange, success("The API key was revoked successfully", null));
        } else {
            send(exchange, failed("Operation " + operation + " failed: unknown operation, resource or account"));
        }
    }

    private JSONObject accounts(String resourceId) {
        JSONObject resource = resources.get(resourceId);
        JSONArray list = new JSONArray();
        for (String id : resource.getJSONObject("accounts").keySet()) {
            list.put(new JSONObject().put("ACCOUNT ID", id).put("ACCOUNT NAME", resource.getJSONObject("accounts").getJSONObject(id).getString("name")));
        }
        return new JSONObject().put("RESOURCE ID", resourceId).put("RESOURCE NAME", resource.getString("name")).put("ACCOUNT LIST", list);
    }

    private JSONObject account(String resourceId, String accountId) {
        JSONObject resource = resourceId == null ? null : resources.get(resourceId);
        return resource == null || accountId == null ? null : resource.getJSONObject("accounts").optJSONObject(accountId);
    }

    private String resourceNamed(String name) {
        for (Map.Entry<String, JSONObject> resource : resources.entrySet()) {
            if (resource.getValue().getString("name").equalsIgnoreCase(name)) {
                return resource.getKey();
            }
        }
        return null;
    }

    private static JSONObject success(String message, Object details) {
        JSONObject operation = new JSONObject().put("result", new JSONObject().put("status", "Success").put("message", message));
        return new JSONObject().put("operation", details == null ? operation : operation.put("Details", details));
    }

    private static JSONObject failed(String message) {
        return new JSONObject().put("operation", new JSONObject().put("result", new JSONObject().put("status", "Failed").put("message", message)));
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

    private static void send(HttpExchange exchange, JSONObject json) throws IOException {
        byte[] bytes = json.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    public static void main(String[] args) throws IOException {
        PasswordManagerServer s = start(Integer.parseInt(args[0]), args[1]);
        for (int i = 2; i < args.length; i++) {
            String[] resource = args[i].split("=", 2);
            s.addResource(resource[0], resource.length < 2 ? new String[0] : resource[1].replace(':', ',').split(","));
        }
        LOGGER.info("Password manager stand-in listening on port " + s.getPort());
    }
}
