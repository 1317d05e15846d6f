/* Stand-in for the cloud edition's accounts server and data import API (outside services reached over HTTP), for tests and runs by hand. */
package com.calvodex.standin.cloud;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A small cloud service on this machine that the migration sends its data to: the accounts
 * server's authorization (granting a code at once for the client it knows) and token end points,
 * the list of portals, the build check, and the import of uploaded zips (each zip's records
 * counted from its files list and kept by entity, its import completed at once). A portal's own
 * data answers the migration's look-ups: the additional fields imported (each given a field key
 * of its type), its organization roles (the two built in and those imported), the questions
 * imported and the global delegation setting. Bearer tokens are checked on every API call. Run by hand with
 * {@code java com.calvodex.standin.cloud.CloudMigrationServer <port> <client id> <client secret> <portal>...}.
 */
public class CloudMigrationServer {

    private static final Logger LOGGER = Logger.getLogger(CloudMigrationServer.class.getName());

    /** The lowest build of the on-premise edition that the cloud imports from. */
    private static final long SUPPORTED_BUILD = 1;

    private final HttpServer server;
    private final String clientId;
    private final String clientSecret;
    private final List<String> portals;
    private final Map<String, String> codes = new ConcurrentHashMap<>();
    private final Map<String, String> refreshTokens = new ConcurrentHashMap<>();
    private final Map<String, String> accessTokens = new ConcurrentHashMap<>();
    private final Map<Long, JSONObject> imports = new ConcurrentHashMap<>();
    private final Map<String, List<JSONObject>> records = new ConcurrentHashMap<>();
    private volatile boolean delegation;

    private CloudMigrationServer(int port, String clientId, String clientSecret, List<String> portals) throws IOException {
        this.clientId = clientId;
        this.clientSecret = clientSecret;
        this.portals = portals;
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/oauth/v2/auth", this::authorize);
        server.createContext("/oauth/v2/token", this::token);
        server.createContext("/api/v3/portals", this::portals);
        server.createContext("/api/v3/migration_settings/_validate_build_version", this::buildCheck);
        server.createContext("/app/", this::imports);
        server.start();
    }

    /** Starts the service on the port (0: any free port) for the OAuth client and the portals. */
    public static CloudMigrationServer start(int port, String clientId, String clientSecret, String... portals) throws IOException {
        return new CloudMigrationServer(port, clientId, clientSecret, new ArrayList<>(List.of(portals)));
    }

    public String getUrl() {
        return "http://localhost:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** The records imported so far of an entity (the name its meta gives), in the order they came. */
    public List<JSONObject> getRecords(String entity) {
        return new ArrayList<>(records.getOrDefault(entity, List.of()));
    }

    /** The imports made so far: {id, portal, zip, entity_count, status}. */
    public List<JSONObject> getImports() {
        return new ArrayList<>(imports.values());
    }

    private void authorize(HttpExchange exchange) throws IOException {
        Map<String, String> params = parse(exchange.getRequestURI().getRawQuery());
        String redirect = params.get("redirect_uri");
        // The check covers only client_id and a redirect_uri. OAuth 2.0 requires the authorization
        // server to check response_type and to authenticate the user before it issues a code. Here
        // response_type and scope are ignored, and a code is redirected back at once.
        if (!clientId.equals(params.get("client_id")) || redirect == null) {
            send(exchange, 400, new JSONObject().put("error", "invalid_client"));
            return;
        }
        String code = UUID.randomUUID().toString();
        codes.put(code, redirect);
        exchange.getResponseHeaders().set("Location", redirect + (redirect.contains("?") ? "&" : "?") + "code=" + code
                + "&state=" + URLEncoder.encode(params.getOrDefault("state", ""), StandardCharsets.UTF_8));
        exchange.sendResponseHeaders(302, -1);
        exchange.close();
    }

    private void token(HttpExchange exchange) throws IOException {
        Map<String, String> params = parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        if (!clientId.equals(params.get("client_id")) || !clientSecret.equals(params.get("client_secret"))) {
            send(exchange, 200, new JSONObject().put("error", "invalid_client"));
            return;
        }
        String grant = params.get("grant_type");
        String refresh;
        if ("authorization_code".equals(grant) && params.get("code") != null && params.get("code").length() > 0
                && params.getOrDefault("redirect_uri", "").equals(codes.remove(params.get("code")))) {
            refresh = UUID.randomUUID().toString();
            refreshTokens.put(refresh, clientId);
        } else if ("refresh_token".equals(grant) && refreshTokens.containsKey(params.getOrDefault("refresh_token", ""))) {
            refresh = null;
        } else {
            send(exchange, 200, new JSONObject().put("error", "invalid_code"));
            return;
        }
        String access = UUID.randomUUID().toString();
        // Access tokens go into this map and are never taken out. A token given here therefore
        // stays valid until the server stops, even though the answer states expires_in 3600. Under
        // OAuth 2.0, a server stops accepting a token once its stated lifetime is over.
        accessTokens.put(access, clientId);
        JSONObject answer = new JSONObject().put("access_token", access).put("expires_in", 3600).put("token_type", "Bearer");
        send(exchange, 200, refresh == null ? answer : answer.put("refresh_token", refresh));
    }

    private boolean authorized(HttpExchange exchange) throws IOException {
        String header = exchange.getRequestHeaders().getFirst("Authorization");
        String token = header == null ? "" : header.substring(header.indexOf(' ') + 1);
        if (!accessTokens.containsKey(token)) {
            send(exchange, 401, status("failed", 4001, "Invalid OAuth token"));
            return false;
        }
        return true;
    }

    private void portals(HttpExchange exchange) throws IOException {
        if (authorized(exchange)) {
            JSONArray list = new JSONArray();
            for (String portal : portals) {
                list.put(new JSONObject().put("name", portal).put("display_name", portal));
            }
            send(exchange, 200, status("success", 2000, null).put("portals", list));
        }
    }

    private void buildCheck(HttpExchange exchange) throws IOException {
        if (authorized(exchange)) {
            JSONObject input = new JSONObject(parse(exchange.getRequestURI().getRawQuery()).getOrDefault("input_data", "{}"));
            long build = input.optJSONObject("validate_build_version") == null ? 0 : input.getJSONObject("validate_build_version").optLong("build_version");
            send(exchange, 200, status("success", 2000, null).put("migration_settings",
                    new JSONObject().put("is_build_version_compatible", build >= SUPPORTED_BUILD).put("supported_op_build", SUPPORTED_BUILD)));
        }
    }

    /** /app/{portal}/api/v3/imports/_uploads (a zip), /app/{portal}/api/v3/imports/{id}, /app/{portal}/api/v3/import_history. */
    private void imports(HttpExchange exchange) throws IOException {
        if (!authorized(exchange)) {
            return;
        }
        String[] path = exchange.getRequestURI().getPath().split("/");
        String portal = path.length > 2 ? path[2] : "";
        String rest = String.join("/", java.util.Arrays.copyOfRange(path, Math.min(3, path.length), path.length));
        if (!portals.contains(portal)) {
            send(exchange, 404, status("failed", 4007, "No portal " + portal));
        } else if ("api/v3/imports/_uploads".equals(rest) && "POST".equals(exchange.getRequestMethod())) {
            upload(exchange, portal);
        } else if (rest.startsWith("api/v3/imports/") && imports.containsKey(toLong(rest.substring("api/v3/imports/".length())))) {
            send(exchange, 200, status("success", 2000, null).put("import", imports.get(toLong(rest.substring("api/v3/imports/".length())))));
        } else if ("api/v3/udf_fields".equals(rest)) {
            list(exchange, "udf_fields", udfFields());
        } else if ("api/v3/org_roles".equals(rest)) {
            list(exchange, "org_roles", orgRoles());
        } else if ("api/v3/questions".equals(rest)) {
            JSONArray questions = new JSONArray();
            for (JSONObject question : getRecords("question")) {
                questions.put(new JSONObject().put("id", questions.length() + 1).put("question", question.optString("question"))
                        .put("field_key", "qstn_" + (questions.length() + 1)));
            }
            list(exchange, "questions", questions);
        } else if ("api/v3/global_delegation_settings".equals(rest)) {
            JSONObject settings = input(exchange).optJSONObject("global_delegation_settings");
            if ("PUT".equals(exchange.getRequestMethod()) && settings != null) {
                delegation = settings.optBoolean("is_enabled");
            }
            send(exchange, 200, status("success", 2000, null).put("global_delegation_settings", new JSONObject().put("is_enabled", delegation)));
        } else if ("api/v3/import_history".equals(rest)) {
            send(exchange, 200, status("success", 2000, null).put("import_history", new JSONArray()).put("list_info", new JSONObject().put("has_more_rows", false)));
        } else {
            send(exchange, 404, status("failed", 4007, "Not found"));
        }
    }

    /** The additional fields imported, each with the field key the portal gives it: udf_{kind}_{its number}. */
    private JSONArray udfFields() {
        JSONArray fields = new JSONArray();
        for (JSONObject field : getRecords("udf_field")) {
            String type = field.optString("field_type");
            String kind = type.startsWith("Single") ? "sline" : type.startsWith("Multi Line") ? "mline" : type.startsWith("Pick") || type.startsWith("Radio") ? "pick"
                    : type.startsWith("Date") ? "date" : type.startsWith("Numeric") ? "long" : type.startsWith("Decimal") ? "decimal" : type.startsWith("Multi") || type.startsWith("Check") ? "multiselect" : "char";
            int id = fields.length() + 1;
            fields.put(new JSONObject().put("id", id).put("name", field.optString("name")).put("field_type", type)
                    .put("udf_module", field.optString("udf_module")).put("field_key", "udf_" + kind + "_" + id));
        }
        return fields;
    }

    /** The roles every portal has (a department's head, a requester's manager), then those imported. */
    private JSONArray orgRoles() {
        JSONArray roles = new JSONArray();
        roles.put(new JSONObject().put("id", 1).put("name", "DEPT HEAD").put("orgrole_category", new JSONObject().put("id", 1).put("name", "Department"))
                .put("paths", new JSONArray().put(new JSONObject().put("context", "Request").put("xpath", "department.head"))));
        roles.put(new JSONObject().put("id", 2).put("name", "REPORTING TO").put("orgrole_category", new JSONObject().put("id", 2).put("name", "User"))
                .put("paths", new JSONArray().put(new JSONObject().put("context", "Requester").put("xpath", "requester.reporting_to"))));
        for (JSONObject role : getRecords("org_role")) {
            int id = roles.length() + 1;
            JSONObject category = role.optJSONObject("orgrole_category");
            String name = category == null ? "Organization" : category.optString("name");
            roles.put(new JSONObject().put("id", id).put("name", role.optString("name")).put("associated_columnname", "orgrole_" + id).put("paths", JSONObject.NULL)
                    .put("orgrole_category", new JSONObject().put("id", id).put("name", name.isEmpty() ? name : name.substring(0, 1).toUpperCase() + name.substring(1).toLowerCase())));
        }
        return roles;
    }

    /** A page of a list as the list_info of the call's input asks (start_index from 1, row_count), a search on one field's value kept. */
    private void list(HttpExchange exchange, String key, JSONArray all) throws IOException {
        JSONObject listInfo = input(exchange).optJSONObject("list_info");
        listInfo = listInfo == null ? new JSONObject() : listInfo;
        JSONObject search = listInfo.optJSONObject("search_criteria");
        JSONArray found = new JSONArray();
        for (int i = 0; i < all.length(); i++) {
            JSONObject item = all.getJSONObject(i);
            if (search == null || search.optString("value").equalsIgnoreCase(item.optString(search.optString("field")))) {
                found.put(item);
            }
        }
        int start = Math.max(1, listInfo.optInt("start_index", 1));
        int count = listInfo.optInt("row_count", 100);
        JSONArray page = new JSONArray();
        for (int i = start - 1; i < Math.min(found.length(), start - 1 + count); i++) {
            page.put(found.get(i));
        }
        send(exchange, 200, status("success", 2000, null).put(key, page)
                .put("list_info", new JSONObject().put("start_index", start).put("row_count", page.length()).put("has_more_rows", start - 1 + count < found.length()).put("total_count", found.length())));
    }

    /** The input_data parameter of a call, read as leniently as the callers write it. */
    private static JSONObject input(HttpExchange exchange) {
        try {
            Object value = new org.json.JSONTokener(parse(exchange.getRequestURI().getRawQuery()).getOrDefault("input_data", "{}")).nextValue();
            return value instanceof JSONObject ? (JSONObject) value : new JSONObject();
        } catch (RuntimeException e) {
            return new JSONObject();
        }
    }

    private void upload(HttpExchange exchange, String portal) throws IOException {
        byte[] body = exchange.getRequestBody().readAllBytes();
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        String boundary = type == null || !type.contains("boundary=") ? null : type.substring(type.indexOf("boundary=") + "boundary=".length());
        byte[] zip = boundary == null ? null : part(body, boundary);
        boolean listed = false;
        int count = 0;
        Map<String, List<JSONObject>> got = new HashMap<>();
        if (zip != null) {
            try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip))) {
                for (ZipEntry entry = in.getNextEntry(); entry != null; entry = in.getNextEntry()) {
                    if ("files_list.txt".equals(entry.getName())) {
                        for (String line : new String(in.readAllBytes(), StandardCharsets.UTF_8).split("\n")) {
                            count += line.isBlank() ? 0 : 1;
                        }
                        listed = true;
                    } else if (entry.getName().endsWith(".json")) {
                        keep(new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)), got);
                    }
                }
            } catch (RuntimeException e) {
                listed = false;
            }
        }
        if (!listed) {
            send(exchange, 400, status("failed", 4000, "No zip with a files list"));
            return;
        }
        got.forEach((entity, list) -> this.records.computeIfAbsent(entity, k -> new java.util.concurrent.CopyOnWriteArrayList<>()).addAll(list));
        long id = imports.size() + 1L;
        JSONObject summary = new JSONObject().put("result_summary", new JSONObject().put("entity_count", count).put("import_failed_count", 0));
        imports.put(id, new JSONObject().put("id", id).put("portal", portal).put("entity_count", count).put("status", "COMPLETED")
                .put("addl_job_details", summary.toString()));
        LOGGER.info("Import " + id + " into " + portal + ": " + count + " records");
        send(exchange, 200, status("success", 2000, null).put("import", new JSONObject().put("id", id)));
    }

    /** A record file of a zip: the record under its own key, filed under the entity its meta names. */
    private static void keep(JSONObject file, Map<String, List<JSONObject>> got) {
        JSONObject meta = file.optJSONObject("meta");
        for (String key : file.keySet()) {
            if (!"meta".equals(key) && file.opt(key) instanceof JSONObject) {
                got.computeIfAbsent(meta == null ? key : meta.optString("entity", key), k -> new ArrayList<>()).add(file.getJSONObject(key));
            }
        }
    }

    /** The bytes of the first part of a multipart body. */
    private static byte[] part(byte[] body, String boundary) {
        String text = new String(body, StandardCharsets.ISO_8859_1);
        int start = text.indexOf("\r\n\r\n", text.indexOf("--" + boundary));
        int end = text.indexOf("\r\n--" + boundary, start);
        return start < 0 || end < 0 ? null : text.substring(start + 4, end).getBytes(StandardCharsets.ISO_8859_1);
    }

    private static Long toLong(String value) {
        try {
            return Long.valueOf(value);
        } catch (NumberFormatException e) {
            return -1L;
        }
    }

    private static JSONObject status(String status, int code, String message) {
        JSONObject messages = new JSONObject().put("status_code", code).put("type", status);
        if (message != null) {
            messages.put("message", message);
        }
        return new JSONObject().put("response_status", new JSONObject().put("status", status).put("status_code", code).put("messages", new JSONArray().put(messages)));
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

    private static void send(HttpExchange exchange, int code, JSONObject body) throws IOException {
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    public static void main(String[] args) throws IOException {
        CloudMigrationServer s = start(Integer.parseInt(args[0]), args[1], args[2], java.util.Arrays.copyOfRange(args, 3, args.length));
        LOGGER.info("Cloud migration stand-in listening at " + s.getUrl());
    }
}
