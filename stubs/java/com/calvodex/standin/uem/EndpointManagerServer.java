/* Stand-in for the endpoint management server (an outside product reached over HTTP), for tests and runs by hand. */
package com.calvodex.standin.uem;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A small endpoint management server on this machine: answers the calls the service desk makes
 * to it (server information, API key validation, the service desk's registration, its domains
 * and the computers it manages) from what it is sent and the API key, build number and computers
 * it was started with. Run by hand with
 * {@code java com.calvodex.standin.uem.EndpointManagerServer <port> <api key> [build [domain\computer...]]}.
 */
public class EndpointManagerServer {

    private static final Logger LOGGER = Logger.getLogger(EndpointManagerServer.class.getName());

    private final HttpServer server;
    private final String apiKey;
    private final int buildNumber;
    private final List<String[]> computers = new ArrayList<>();

    private EndpointManagerServer(int port, String apiKey, int buildNumber) throws IOException {
        this.apiKey = apiKey;
        this.buildNumber = buildNumber;
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/api/1.3/desktop/serverinfo", this::serverInfo);
        server.createContext("/DCRequestServlet", this::requestServlet);
        server.createContext("/api/1.3/desktop/Discover", this::discover);
        server.createContext("/api/1.3/som/computers", this::computers);
        server.start();
    }

    /** Starts the server on the port (0: any free port) with the API key it accepts. */
    public static EndpointManagerServer start(int port, String apiKey, int buildNumber) throws IOException {
        return new EndpointManagerServer(port, apiKey, buildNumber);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** A computer the server manages, in the domain (its NetBIOS name). */
    public void addComputer(String domain, String name) {
        computers.add(new String[] { domain, name });
    }

    public void stop() {
        server.stop(0);
    }

    private void serverInfo(HttpExchange exchange) throws IOException {
        JSONObject info = new JSONObject().put("build_number", String.valueOf(buildNumber));
        send(exchange, "application/json", new JSONObject().put("message_response", new JSONObject().put("serverinfo", info))
                .put("status", "success").toString());
    }

    /** The sign-in domains (of the computers) and the build, as the server's discovery answers. */
    private void discover(HttpExchange exchange) throws IOException {
        TreeSet<String> domains = new TreeSet<>();
        for (String[] computer : computers) {
            domains.add(computer[0]);
        }
        JSONObject discover = new JSONObject().put("login_data", new JSONObject().put("domain_list", new JSONArray(domains)))
                .put("server_data", new JSONObject().put("build_no", String.valueOf(buildNumber)));
        send(exchange, "application/json", new JSONObject().put("message_response", new JSONObject().put("discover", discover)).put("status", "success").toString());
    }

    /** The computers that the filters of the query (domain, name search) keep; the API key is required. */
    private void computers(HttpExchange exchange) throws IOException {
        if (!apiKey.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
            send(exchange, "application/json", new JSONObject().put("status", "error").put("error_description", "Invalid API key").toString());
            return;
        }
        Map<String, String> params = parse(exchange.getRequestURI().getRawQuery());
        String search = params.getOrDefault("searchcomputerfilter", params.getOrDefault("searchvalue", "")).toLowerCase();
        JSONArray list = new JSONArray();
        for (int i = 0; i < computers.size(); i++) {
            String[] computer = computers.get(i);
            String fqdn = computer[1] + "." + computer[0].toLowerCase();
            if ((!params.containsKey("domainfilter") || computer[0].equalsIgnoreCase(params.get("domainfilter")))
                    && (computer[1].toLowerCase().contains(search) || fqdn.contains(search))) {
                list.put(new JSONObject().put("resource_id", i + 1).put("resource_name", computer[1]).put("fqdn_name", fqdn)
                        .put("domain_netbios_name", computer[0]).put("computer_live_status", 1));
            }
        }
        send(exchange, "application/json", new JSONObject().put("message_response", new JSONObject().put("computers", list).put("total", list.length()))
                .put("status", "success").toString());
    }

    private void requestServlet(HttpExchange exchange) throws IOException {
        Map<String, String> params = parse(exchange.getRequestURI().getRawQuery());
        if ("POST".equals(exchange.getRequestMethod())) {
            params.putAll(parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
        }
        String action = params.getOrDefault("action", "");
        if ("validateAPIkey".equals(action)) {
            send(exchange, "text/plain", String.valueOf(apiKey.equals(params.get("apikey"))));
        } else if ("addConfig".equals(action)) {
            boolean accepted = apiKey.equals(params.get("apiKey")) && apiKey.equals(exchange.getRequestHeaders().getFirst("Authorization"));
            LOGGER.info("Service desk registration from " + params.get("serverName") + ":" + params.get("serverPort") + (accepted ? " accepted" : " refused"));
            send(exchange, "text/xml", "<Response><ServerStatus status=\"" + (accepted ? "success" : "failure") + "\"/></Response>");
        } else {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        }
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

    private static void send(HttpExchange exchange, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type + "; charset=UTF-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    public static void main(String[] args) throws IOException {
        EndpointManagerServer s = start(Integer.parseInt(args[0]), args[1], args.length > 2 ? Integer.parseInt(args[2]) : 110000000);
        for (int i = 3; i < args.length; i++) {
            String[] computer = args[i].split("\\\\", 2);
            s.addComputer(computer[0], computer[1]);
        }
        LOGGER.info("Endpoint management stand-in listening on port " + s.getPort());
    }
}
