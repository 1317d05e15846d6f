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
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A small endpoint management server on this machine: answers the calls the service desk makes
 * to it (server information, API key validation, the service desk's registration, its domains
 * and the computers it manages, its configuration templates and their deployments, and its mobile
 * device management API: server details, the service desk's menus and the resources the caller
 * names, kept as they are written) from what it is sent and the API key, build number, computers,
 * templates and menus it was started with. Run by hand with
 * {@code java com.calvodex.standin.uem.EndpointManagerServer <port> <api key> [build [domain\computer[@os]...]
 * ["template=<name>;<type>;<os type>;<description>"...] ["menu=<name>;<url>;<display name>"...]]}.
 */
public class EndpointManagerServer {

    private static final Logger LOGGER = Logger.getLogger(EndpointManagerServer.class.getName());

    private final HttpServer server;
    private final String apiKey;
    private final int buildNumber;
    private final List<String[]> computers = new ArrayList<>();
    private final Map<String, JSONObject> templates = new LinkedHashMap<>();
    private final List<JSONObject> deployments = new ArrayList<>();
    private final JSONArray menus = new JSONArray();
    private final Map<String, String> mdmResources = new HashMap<>();

    private EndpointManagerServer(int port, String apiKey, int buildNumber) throws IOException {
        this.apiKey = apiKey;
        this.buildNumber = buildNumber;
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/api/1.3/desktop/serverinfo", this::serverInfo);
        server.createContext("/DCRequestServlet", this::requestServlet);
        server.createContext("/api/1.3/desktop/Discover", this::discover);
        server.createContext("/api/1.3/som/computers", this::computers);
        server.createContext("/api/1.3/configuration/", this::configuration);
        server.createContext("/api/v1/mdm/", this::mdm);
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
        addComputer(domain, name, "");
    }

    /** A computer the server manages (its agent installed), in the domain, with its operating system. */
    public void addComputer(String domain, String name, String os) {
        computers.add(new String[] { domain, name, os });
    }

    /** A configuration template; answers its id. */
    public synchronized String addTemplate(String name, String type, String osType, String description) {
        String id = String.valueOf(templates.size() + 1);
        templates.put(id, new JSONObject().put("Name", name).put("type", type).put("ostype", osType).put("Desc", description));
        return id;
    }

    /** A menu of the mobile device management pages the service desk offers. */
    public synchronized void addMenu(String name, String url, String displayName) {
        menus.put(new JSONObject().put("name", name).put("url", url).put("displayname", displayName));
    }

    /** The templates deployed so far: each with its collection id, template id, targets, OS and callback URL. */
    public synchronized List<JSONObject> getDeployments() {
        return new ArrayList<>(deployments);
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

    /** The computers that the filters of the query (domain, none when empty, name search) keep; the API key is required. */
    private void computers(HttpExchange exchange) throws IOException {
        if (!apiKey.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
            send(exchange, "application/json", new JSONObject().put("status", "error").put("error_description", "Invalid API key").toString());
            return;
        }
        Map<String, String> params = parse(exchange.getRequestURI().getRawQuery());
        String search = params.getOrDefault("searchcomputerfilter", params.getOrDefault("searchvalue", "")).toLowerCase();
        String domain = params.getOrDefault("domainfilter", "");
        JSONArray list = new JSONArray();
        for (int i = 0; i < computers.size(); i++) {
            String[] computer = computers.get(i);
            String fqdn = computer[1] + "." + computer[0].toLowerCase();
            if ((domain.isEmpty() || computer[0].equalsIgnoreCase(domain)) && (computer[1].toLowerCase().contains(search) || fqdn.contains(search))) {
                list.put(new JSONObject().put("resource_id", i + 1).put("resource_name", computer[1]).put("fqdn_name", fqdn)
                        .put("domain_netbios_name", computer[0]).put("computer_live_status", 1).put("installation_status", 22).put("os_name", computer[2]));
            }
        }
        send(exchange, "application/json", new JSONObject().put("message_response", new JSONObject().put("computers", list).put("total", list.length()))
                .put("status", "success").toString());
    }

    /**
     * The templates (gettemplate), and a template's deployment to the targets posted (deploytemplate):
     * kept with a new collection id, which it answers; the API key is required.
     */
    private synchronized void configuration(HttpExchange exchange) throws IOException {
        Map<String, String> params = parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        String path = exchange.getRequestURI().getPath();
        JSONObject answer;
        if (!apiKey.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
            answer = new JSONObject().put("status", "error").put("error_code", "10002").put("error_description", "Invalid API key");
        } else if (path.endsWith("/Template")) {
            answer = new JSONObject().put("status", "success").put("message_response", new JSONObject().put("template", new JSONObject(templates)));
        } else if (path.contains("/deploytemplate") && templates.containsKey(params.get("templateid"))) {
            JSONObject deployment = new JSONObject().put("colln_id", deployments.size() + 1).put("config_status", "Initiated")
                    .put("templateid", params.get("templateid")).put("targets", new JSONArray(params.getOrDefault("targets", "[]")))
                    .put("os", params.getOrDefault("os", "")).put("callbackurl", params.getOrDefault("callbackurl", ""));
            deployments.add(deployment);
            answer = new JSONObject().put("status", "success").put("message_response", new JSONObject().put("deploytemplate",
                    new JSONObject().put("colln_id", deployment.get("colln_id")).put("config_status", deployment.get("config_status"))));
        } else {
            answer = new JSONObject().put("status", "error").put("error_code", "10001").put("error_description", "No such template");
        }
        send(exchange, "application/json", answer.toString());
    }

    /**
     * The mobile device management API (the API key is required, else 401): the server details,
     * the menus, and any other resource the caller names, written (POST, PUT), read (GET) and
     * removed (DELETE) as JSON; one never written is not found (404).
     */
    private synchronized void mdm(HttpExchange exchange) throws IOException {
        if (!apiKey.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
            send(exchange, 401, new JSONObject().put("error_description", "Invalid API key").toString());
            return;
        }
        String resource = exchange.getRequestURI().getPath().substring("/api/v1/mdm/".length());
        String method = exchange.getRequestMethod();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        if ("server_details".equals(resource)) {
            send(exchange, 200, new JSONObject().put("build_number", String.valueOf(buildNumber)).put("dc_build_number", String.valueOf(buildNumber)).toString());
        } else if ("sdp_menu".equals(resource)) {
            send(exchange, 200, new JSONObject().put("mdmpmenuitems", menus).toString());
        } else if ("POST".equals(method) || "PUT".equals(method)) {
            mdmResources.put(resource, body.isEmpty() ? "{}" : new JSONObject(body).toString());
            send(exchange, 200, mdmResources.get(resource));
        } else if (!mdmResources.containsKey(resource)) {
            send(exchange, 404, new JSONObject().put("error_description", "No such resource: " + resource).toString());
        } else {
            send(exchange, 200, "DELETE".equals(method) ? mdmResources.remove(resource) : mdmResources.get(resource));
        }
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
        send(exchange, type, 200, body);
    }

    private static void send(HttpExchange exchange, int status, String json) throws IOException {
        send(exchange, "application/json", status, json);
    }

    private static void send(HttpExchange exchange, String type, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type + "; charset=UTF-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    public static void main(String[] args) throws IOException {
        EndpointManagerServer s = start(Integer.parseInt(args[0]), args[1], args.length > 2 ? Integer.parseInt(args[2]) : 110000000);
        for (int i = 3; i < args.length; i++) {
            if (args[i].startsWith("template=")) {
                String[] template = args[i].substring(9).split(";", 4);
                s.addTemplate(template[0], template[1], template[2], template[3]);
            } else if (args[i].startsWith("menu=")) {
                String[] menu = args[i].substring(5).split(";", 3);
                s.addMenu(menu[0], menu[1], menu[2]);
            } else {
                String[] computer = args[i].split("@", 2)[0].split("\\\\", 2);
                s.addComputer(computer[0], computer[1], args[i].contains("@") ? args[i].substring(args[i].indexOf('@') + 1) : "");
            }
        }
        LOGGER.info("Endpoint management stand-in listening on port " + s.getPort());
    }
}
