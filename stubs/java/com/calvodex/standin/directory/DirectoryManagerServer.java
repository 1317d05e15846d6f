/* Stand-in for the AD manager's HTTP API (an outside product reached over HTTP), for tests and runs by hand. */
package com.calvodex.standin.directory;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A small AD manager on this machine: an in-memory directory (domains with their users, each with
 * password, lock, enabled, groups, department, manager and account expiry, and their groups; shared
 * folders with their access lists), the service desk's API key it accepts, the tickets it handed out
 * for it and its RSA key pair. It answers the paths the service desk calls: a technician's ticket
 * (RestAPI/GetAuthTicket: the key with a login name and domain of an enabled, unlocked user), his
 * domains and rights (RestAPI/GetAuthInfo), its public key, lists of users, groups and folders and a
 * folder's access list, and the creation, deletion, unlocking, enabling and disabling of users, their
 * password reset (encrypted with its public key), their groups, department, manager and expiry, and
 * folder permissions set and removed, each answered per user or folder {status, statusMessage}. A
 * call without a ticket it handed out gets ERROR_CODE 00000007. Its user templates, per domain (with
 * its default template for all domains), each name the user attributes it makes from the others by
 * a naming format ({@code %givenName%.%sn%}): it lists them (RestAPI/GetUserTemplateList), their
 * form fields (RestAPI/GetUserCreationFormFields: the attributes their formats read, then those they
 * make) and the names a template makes of the given attributes (MobileAPI/GetNamingFormat). Run by
 * hand with
 * {@code java com.calvodex.standin.directory.DirectoryManagerServer <port> <api key> [user:<domain>/<name> | locked:<domain>/<name> | group:<domain>/<name> | folder:<path> | template:<domain>/<name>/<attribute>=<format>[,<attribute>=<format>]...]...}
 * (a locked user is added locked).
 */
public class DirectoryManagerServer {

    private static final Logger LOGGER = Logger.getLogger(DirectoryManagerServer.class.getName());

    /** The service desk's ids of the actions it performs (create, reset password, unlock, delete, enable/disable, expiry, department, manager, add to and remove from groups, set and remove folder permissions). */
    private static final int[] ACTIONS = { 1002, 1012, 1015, 1046, 1208, 1209, 1211, 1213, 1233, 1234, 1909, 1910 };
    private static final List<String> USER_PATHS = Arrays.asList("/RestAPI/CreateBulkUser", "/MobileAPI/DeleteUser", "/MobileAPI/UnlockUser", "/MobileAPI/EnableUser",
            "/MobileAPI/DisableUser", "/ADMPAPI/ResetPwd", "/ADMPAPI/BulkUserModify");
    private static final String[] ATTRIBUTES = { "givenName", "sn", "displayName", "mail", "department", "manager", "accountExpires", "password" };
    private static final String ALL_DOMAINS = "All Domains";
    private static final Pattern PLACEHOLDER = Pattern.compile("%([A-Za-z]+)%");

    private final HttpServer server;
    private final String apiKey;
    private final KeyPair keys;
    private final Set<String> tickets = new HashSet<>();
    /** Domain name to {users: {name: user}, groups: {name: {}}}. */
    private final Map<String, JSONObject> domains = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    /** Folder path to {folderPath, folderName, folderType, acl: {account: [permission...]}}. */
    private final Map<String, JSONObject> folders = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    /** Domain name (or All Domains) to its templates {TEMPLATE_ID, TEMPLATE_NAME, TEMPLATE_DISPLAY_NAME, formats: {attribute: format}}. */
    private final Map<String, JSONArray> templates = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

    private DirectoryManagerServer(int port, String apiKey) throws IOException, GeneralSecurityException {
        this.apiKey = apiKey;
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        keys = generator.generateKeyPair();
        addTemplate(ALL_DOMAINS, "admp.mgmt.fc_layout.template_name_default_template", new JSONObject().put("displayName", "%givenName% %sn%"));
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Starts the server on the port (0: any free port) with the API key it accepts. */
    public static DirectoryManagerServer start(int port, String apiKey) throws IOException, GeneralSecurityException {
        return new DirectoryManagerServer(port, apiKey);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private JSONObject domain(String name) {
        return domains.computeIfAbsent(name, k -> new JSONObject().put("users", new JSONObject()).put("groups", new JSONObject()));
    }

    /** Adds an enabled, unlocked user to the domain (made when new); returns the user, which stays live. */
    public synchronized JSONObject addUser(String domain, String name) {
        JSONObject user = new JSONObject().put("sAMAccountName", name).put("enabled", true).put("locked", false).put("groups", new JSONArray());
        domain(domain).getJSONObject("users").put(name.toLowerCase(), user);
        return user;
    }

    public synchronized void addGroup(String domain, String name) {
        domain(domain).getJSONObject("groups").put(name.toLowerCase(), new JSONObject().put("groupName", name));
    }

    public synchronized void addFolder(String path) {
        folders.put(path, new JSONObject().put("folderPath", path).put("folderName", path.substring(path.lastIndexOf('\\') + 1)).put("folderType", "share")
                .put("acl", new JSONObject()));
    }

    /** Adds a user template to the domain, its naming formats by the attribute each makes; returns its id. */
    public synchronized long addTemplate(String domain, String name, JSONObject formats) {
        long id = 1;
        for (JSONArray list : templates.values()) {
            id += list.length();
        }
        if (!ALL_DOMAINS.equals(domain)) {
            domain(domain);
        }
        templates.computeIfAbsent(domain, k -> new JSONArray()).put(new JSONObject().put("TEMPLATE_ID", id).put("TEMPLATE_NAME", name)
                .put("TEMPLATE_DISPLAY_NAME", name.startsWith("admp.") ? "Default Template" : name).put("formats", formats));
        return id;
    }

    /** The templates of each domain (All Domains: those of every domain), with what the key adds to each or without their formats. */
    private JSONObject templates(boolean fields) {
        JSONObject answer = new JSONObject().put(ALL_DOMAINS, new JSONArray());
        for (String domain : domains.keySet()) {
            answer.put(domain, new JSONArray());
        }
        for (Map.Entry<String, JSONArray> entry : templates.entrySet()) {
            for (int i = 0; i < entry.getValue().length(); i++) {
                JSONObject template = new JSONObject(entry.getValue().getJSONObject(i).toMap());
                JSONObject formats = (JSONObject) template.remove("formats");
                if (fields) {
                    Set<String> read = new LinkedHashSet<>();
                    for (String attribute : formats.keySet()) {
                        Matcher m = PLACEHOLDER.matcher(formats.getString(attribute));
                        while (m.find()) {
                            read.add(m.group(1));
                        }
                    }
                    JSONArray list = new JSONArray();
                    read.forEach(name -> list.put(new JSONObject().put("name", name)));
                    formats.keySet().forEach(name -> list.put(new JSONObject().put("name", name).put("format", formats.getString(name))));
                    template.put("fields", list);
                }
                answer.getJSONArray(entry.getKey()).put(template);
            }
        }
        return answer;
    }

    /** The names the domain's template (or the default one) makes of the attributes given (inputFormat), by its naming formats. */
    private JSONObject names(Map<String, String> params) {
        JSONObject input = new JSONObject(params.getOrDefault("inputFormat", "{}"));
        for (String domain : new String[] { params.get("domainName"), ALL_DOMAINS }) {
            JSONArray list = templates.getOrDefault(domain, new JSONArray());
            for (int i = 0; i < list.length(); i++) {
                if (list.getJSONObject(i).getString("TEMPLATE_NAME").equals(params.get("templateName"))) {
                    JSONObject formats = list.getJSONObject(i).getJSONObject("formats");
                    JSONObject names = new JSONObject();
                    for (String attribute : formats.keySet()) {
                        Matcher m = PLACEHOLDER.matcher(formats.getString(attribute));
                        StringBuffer name = new StringBuffer();
                        while (m.find()) {
                            m.appendReplacement(name, Matcher.quoteReplacement(input.optString(m.group(1))));
                        }
                        names.put(attribute, m.appendTail(name).toString());
                    }
                    return names;
                }
            }
        }
        return new JSONObject().put("SEVERITY", "SEVERE").put("STATUS_MESSAGE", "Template " + params.get("templateName") + " not found");
    }

    /** The user of the domain (live), or null. */
    public synchronized JSONObject user(String domain, String name) {
        return domains.containsKey(domain) ? domains.get(domain).getJSONObject("users").optJSONObject(name.toLowerCase()) : null;
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        Map<String, String> params = parse(exchange.getRequestURI().getRawQuery());
        params.putAll(parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
        String path = exchange.getRequestURI().getPath();
        String ticket = exchange.getRequestHeaders().getFirst("Authorization");
        JSONObject domain = params.containsKey("domainName") ? domains.get(params.get("domainName")) : null;
        if ("/RestAPI/GetPublicKey".equals(path)) {
            String key = Base64.getMimeEncoder().encodeToString(keys.getPublic().getEncoded());
            send(exchange, new JSONObject().put("publicKey", "-----BEGIN PUBLIC KEY-----\n" + key + "\n-----END PUBLIC KEY-----"));
        } else if ("/RestAPI/GetAuthTicket".equals(path)) {
            send(exchange, ticket(params));
        } else if (!tickets.contains(ticket != null ? ticket : params.get("AuthToken"))) {
            send(exchange, new JSONObject().put("ERROR_CODE", "00000007").put("SEVERITY", "SEVERE").put("STATUS_MESSAGE", "Invalid ticket"));
        } else if ("/RestAPI/GetAuthInfo".equals(path)) {
            send(exchange, new JSONObject().put("AdmpAuthObject", authInfo().toString()));
        } else if ("/RestAPI/FSMFolderList".equals(path)) {
            JSONArray list = new JSONArray();
            for (JSONObject folder : folders.values()) {
                if (folder.getString("folderPath").toLowerCase().startsWith(params.getOrDefault("folderPath", "").toLowerCase())
                        && folder.getString("folderName").toLowerCase().contains(params.getOrDefault("searchText", "").toLowerCase())) {
                    list.put(new JSONObject(folder.toMap()).put("acl", (Object) null));
                }
            }
            send(exchange, page(list, "folderList", params.get("startIndex"), params.get("range")));
        } else if ("/RestAPI/GetUserTemplateList".equals(path) || "/RestAPI/GetUserCreationFormFields".equals(path)) {
            send(exchange, templates(path.endsWith("FormFields")));
        } else if (domain == null) {
            send(exchange, new JSONObject().put("SEVERITY", "SEVERE").put("STATUS_MESSAGE", "Domain " + params.get("domainName") + " not found"));
        } else if ("/MobileAPI/ADUserList".equals(path) || "/MobileAPI/ADGroupList".equals(path)) {
            boolean users = path.endsWith("ADUserList");
            JSONArray list = new JSONArray();
            for (String name : new TreeMap<>(domain.getJSONObject(users ? "users" : "groups").toMap()).keySet()) {
                JSONObject entry = domain.getJSONObject(users ? "users" : "groups").getJSONObject(name);
                if (name.contains(params.getOrDefault("searchText", "").toLowerCase())) {
                    list.put(new JSONObject(entry.toMap()).put("password", (Object) null));
                }
            }
            send(exchange, page(list, users ? "userList" : "groupList", params.get("FROM_INDEX"), params.get("RANGE")));
        } else if ("/RestAPI/GroupsWithPermission".equals(path)) {
            send(exchange, accessList(params));
        } else if ("/MobileAPI/GetNamingFormat".equals(path)) {
            send(exchange, names(params));
        } else if (path.endsWith("FolderPermissions")) {
            send(exchange, permissions(domain, params, path.endsWith("SetFolderPermissions")));
        } else if (USER_PATHS.contains(path)) {
            send(exchange, users(domain, path, params));
        } else {
            send(exchange, new JSONObject().put("SEVERITY", "SEVERE").put("STATUS_MESSAGE", "Unknown request " + path));
        }
    }

    /** A ticket for an enabled, unlocked user of the domain, asked for with the key. */
    private JSONObject ticket(Map<String, String> params) {
        JSONObject user = params.containsKey("domainName") && params.containsKey("loginName") ? user(params.get("domainName"), params.get("loginName")) : null;
        if (!apiKey.equals(params.get("API_KEY")) || user == null || !user.getBoolean("enabled") || user.getBoolean("locked")) {
            return new JSONObject().put("SEVERITY", "SEVERE").put("STATUS_MESSAGE", "Authentication failed for " + params.get("loginName") + " of " + params.get("domainName"));
        }
        String ticket = UUID.randomUUID().toString();
        tickets.add(ticket);
        return new JSONObject().put("AuthTicket", ticket);
    }

    /** The technician's domains, his rights in each (every action it performs), the departments of their users and the user creation templates (none). */
    private JSONObject authInfo() {
        JSONArray names = new JSONArray();
        JSONObject rights = new JSONObject();
        JSONArray departments = new JSONArray();
        for (Map.Entry<String, JSONObject> domain : domains.entrySet()) {
            names.put(new JSONObject().put("DOMAIN_NAME", domain.getKey()));
            rights.put(domain.getKey(), new JSONArray(ACTIONS).toString());
            for (String name : domain.getValue().getJSONObject("users").keySet()) {
                String department = domain.getValue().getJSONObject("users").getJSONObject(name).optString("department");
                if (!department.isEmpty() && !departments.toList().contains(department)) {
                    departments.put(department);
                }
            }
        }
        return new JSONObject().put("domainNameList", names).put("domainsVsActionList", rights).put("DEPARTMENT_LIST", departments)
                .put("USER_CREATION_TEMPLATES", new JSONObject());
    }

    /** The accounts of the folder's access list that hold one of the permissions asked for (all when none is). */
    private JSONObject accessList(Map<String, String> params) {
        JSONObject folder = folders.get(params.getOrDefault("folderPath", ""));
        if (folder == null) {
            return new JSONObject().put("SEVERITY", "SEVERE").put("STATUS_MESSAGE", "Folder " + params.get("folderPath") + " not found");
        }
        JSONArray asked = new JSONArray(params.getOrDefault("permissions", "[]"));
        JSONArray list = new JSONArray();
        for (String account : folder.getJSONObject("acl").keySet()) {
            JSONArray held = folder.getJSONObject("acl").getJSONArray(account);
            boolean holds = asked.isEmpty();
            for (int i = 0; i < asked.length() && !holds; i++) {
                holds = held.toList().contains(asked.get(i));
            }
            if (holds) {
                list.put(new JSONObject().put("name", account).put("permissions", held));
            }
        }
        return new JSONObject().put("folderPath", folder.getString("folderPath")).put("groupList", list);
    }

    /** Sets or removes the permissions (accessMask) of each account (a user or group of the domain) on each folder. */
    private JSONArray permissions(JSONObject domain, Map<String, String> params, boolean set) {
        JSONArray results = new JSONArray();
        JSONObject paths = new JSONObject(params.getOrDefault("folders", "{}"));
        JSONArray components = new JSONArray(params.getOrDefault("PERMISSION_COMPONENT", "[]"));
        for (String path : paths.keySet()) {
            JSONObject folder = folders.get(path);
            String message = folder == null ? "Folder not found" : null;
            for (int i = 0; i < components.length() && message == null; i++) {
                JSONObject account = components.getJSONObject(i).getJSONObject("account");
                JSONObject named = account.getJSONObject(account.keys().next());
                String name = named.getString(named.keys().next());
                if (!domain.getJSONObject("users").has(name.toLowerCase()) && !domain.getJSONObject("groups").has(name.toLowerCase())) {
                    message = "Account " + name + " not found";
                    continue;
                }
                JSONObject acl = folder.getJSONObject("acl");
                List<Object> held = acl.has(name) ? acl.getJSONArray(name).toList() : new ArrayList<>();
                JSONObject mask = components.getJSONObject(i).getJSONObject("accessMask");
                for (String key : mask.keySet()) {
                    held.remove(mask.get(key));
                    if (set) {
                        held.add(mask.get(key));
                    }
                }
                acl.put(name, held);
                if (held.isEmpty()) {
                    acl.remove(name);
                }
            }
            results.put(status(new JSONObject().put("folderPath", path), message, set ? "Permissions set" : "Permissions removed"));
        }
        return results;
    }

    /** Creates the users of inputFormat, or acts on each of them as the path says. */
    private JSONArray users(JSONObject domain, String path, Map<String, String> params) {
        JSONArray input = new JSONArray(params.getOrDefault("inputFormat", "[]"));
        JSONArray results = new JSONArray();
        for (int i = 0; i < input.length(); i++) {
            JSONObject given = input.getJSONObject(i);
            String name = given.optString("sAMAccountName");
            JSONObject user = domain.getJSONObject("users").optJSONObject(name.toLowerCase());
            JSONObject result = new JSONObject().put("sAMAccountName", name);
            if ("/RestAPI/CreateBulkUser".equals(path)) {
                if (name.isEmpty() || user != null) {
                    results.put(status(result, name.isEmpty() ? "No logon name" : "User " + name + " already exists", null));
                    continue;
                }
                user = addUser(params.get("domainName"), name);
                for (String attribute : ATTRIBUTES) {
                    user.put(attribute, given.opt(attribute));
                }
                results.put(status(result, null, "User created"));
            } else if (user == null) {
                results.put(status(result, "User " + name + " not found", null));
            } else {
                results.put(status(result, null, act(domain, user, path, params)));
            }
        }
        return results;
    }

    /** Acts on the user as the path says; answers what was done. */
    private String act(JSONObject domain, JSONObject user, String path, Map<String, String> params) {
        if (path.endsWith("/DeleteUser")) {
            domain.getJSONObject("users").remove(user.getString("sAMAccountName").toLowerCase());
            return "User deleted";
        } else if (path.endsWith("/UnlockUser")) {
            user.put("locked", false);
            return "User unlocked";
        } else if (path.endsWith("/EnableUser") || path.endsWith("/DisableUser")) {
            user.put("enabled", path.endsWith("/EnableUser"));
            return path.endsWith("/EnableUser") ? "User enabled" : "User disabled";
        } else if (path.endsWith("/ResetPwd")) {
            String password = "true".equals(params.get("isDataEncrypted")) ? decrypt(params.get("pwd")) : params.get("pwd");
            if (password == null) {
                return null;
            }
            user.put("password", password).put("mustChangePassword", "true".equals(params.getOrDefault("mustChangePassword", "").replace("\"", "")));
            LOGGER.info("Password of " + user.getString("sAMAccountName") + " reset, " + password.length() + " characters");
            return "Password reset";
        }
        String action = params.getOrDefault("modifyAction", "");
        if (action.endsWith("AdUsersToGroup") || action.endsWith("AdUsersFromGroup")) {
            boolean add = action.endsWith("AdUsersToGroup");
            JSONArray groups = new JSONArray(params.getOrDefault(add ? "addGroup" : "removeGroup", "[]"));
            for (int i = 0; i < groups.length(); i++) {
                String group = groups.getJSONObject(i).getString("groupName");
                if (!domain.getJSONObject("groups").has(group.toLowerCase())) {
                    return null;
                }
                JSONArray kept = new JSONArray();
                for (Object held : user.getJSONArray("groups")) {
                    if (!held.equals(group)) {
                        kept.put(held);
                    }
                }
                user.put("groups", add ? kept.put(group) : kept);
            }
            return add ? "Added to groups" : "Removed from groups";
        }
        JSONObject changes = new JSONObject(params.getOrDefault("modifyList", "{}"));
        for (String attribute : changes.keySet()) {
            if (!Arrays.asList(ATTRIBUTES).contains(attribute) || "password".equals(attribute)) {
                return null;
            }
            user.put(attribute, changes.get(attribute));
        }
        return "User modified";
    }

    private static JSONObject status(JSONObject result, String failure, String success) {
        return result.put("status", failure == null && success != null ? "SUCCESS" : "SEVERE").put("statusMessage",
                failure != null ? failure : success != null ? success : "Not done");
    }

    private String decrypt(String data) {
        try {
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.DECRYPT_MODE, keys.getPrivate());
            return new String(cipher.doFinal(Base64.getDecoder().decode(data)), StandardCharsets.UTF_8);
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            LOGGER.warning("A password that its key does not decrypt: " + e);
            return null;
        }
    }

    /** The list's entries from the index (from 1) in the range asked for, with their count. */
    private static JSONObject page(JSONArray list, String key, String from, String range) {
        int start = Math.max(0, Integer.parseInt(from == null || from.isEmpty() ? "1" : from) - 1);
        int count = Integer.parseInt(range == null || range.isEmpty() ? "50" : range);
        JSONArray page = new JSONArray();
        for (int i = start; i < list.length() && page.length() < count; i++) {
            page.put(list.get(i));
        }
        return new JSONObject().put("totalCount", list.length()).put(key, page);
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

    private static void send(HttpExchange exchange, Object json) throws IOException {
        byte[] bytes = json.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    public static void main(String[] args) throws Exception {
        DirectoryManagerServer s = start(Integer.parseInt(args[0]), args[1]);
        for (int i = 2; i < args.length; i++) {
            String[] entry = args[i].split(":", 2);
            String[] named = entry[1].split("/", 2);
            if ("folder".equals(entry[0])) {
                s.addFolder(entry[1]);
            } else if ("template".equals(entry[0])) {
                String[] template = named[1].split("/", 2);
                JSONObject formats = new JSONObject();
                for (String format : template[1].split(",")) {
                    formats.put(format.substring(0, format.indexOf('=')), format.substring(format.indexOf('=') + 1));
                }
                s.addTemplate(named[0], template[0], formats);
            } else if ("group".equals(entry[0])) {
                s.addGroup(named[0], named[1]);
            } else {
                s.addUser(named[0], named[1]).put("locked", "locked".equals(entry[0]));
            }
        }
        LOGGER.info("AD manager stand-in listening on port " + s.getPort());
    }
}
