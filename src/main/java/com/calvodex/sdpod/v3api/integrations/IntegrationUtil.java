/*
 * Keeps an in-memory registry of outside services, their HTTP actions and their per-record field
 * data, and writes each change through to the database so it survives restarts. getInstance loads
 * the three tables into maps the first time the database answers, and every getter after that
 * reads only those maps. Callers look a service up by name, get its configuration, and run its
 * actions through executeAction, which builds the HTTP request from the action's request_configs.
 * Field data is keyed by service, key and key value, and can be looked up, grouped,
 * reverse-indexed by the id inside its JSON value, or dropped when a record is deleted.
 */
package com.calvodex.sdpod.v3api.integrations;

import java.net.URI;
import java.net.URLEncoder;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Predicate;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.servicedesk.security.SecurityUtil;
import com.calvodex.servicedesk.utils.MSUtil;

/**
 * The desk's integrations with outside services (telephony, Microsoft Teams and calendars, the
 * endpoint and AD managers, SMS gateways...): each service with its configuration, its actions
 * (each with the HTTP request it makes) and the field data it keeps (user and group mappings).
 * The registry is kept in the tables Services, ServiceAction and ServiceActionFieldsData (each row's
 * JSON in DETAILS or VALUE), read once and written on each change; an action's request goes to the
 * URL its configuration names.
 */
public class IntegrationUtil
{
    private static final Logger LOGGER = Logger.getLogger(IntegrationUtil.class.getName());
    /**
     * Created eagerly, but its tables are read only by getInstance, so building the class never
     * touches the database.
     */
    private static final IntegrationUtil INSTANCE = new IntegrationUtil();
    /**
     * Prefix that executeAction replaces with the sdp.graph.endpoint setting when that setting is
     * set.
     */
    private static final String GRAPH_URL = "https://graph.microsoft.com";
    /**
     * Prefix of sign-in URLs that executeAction hands to MSUtil.getMicrosoftURL.
     */
    private static final String SIGN_IN_URL = "https://login.microsoftonline.com/";

    /** Messages of the integrations. */
    public static final SDResourceBundle bnd = SDResourceBundle.getDefaultLocaleResourceBundle();

    /**
     * One counter hands out ids to services, actions and field data alike, so an id is unique
     * across all three maps and tables.
     */
    private final AtomicLong ids = new AtomicLong(1);
    /**
     * The maps hold the registry's own objects keyed by their id, and several getters return these
     * objects as they are, so a caller that changes one changes the registry.
     */
    private final Map<Long, JSONObject> services = new ConcurrentHashMap<>();
    private final Map<Long, JSONObject> actions = new ConcurrentHashMap<>();
    private final Map<Long, JSONObject> fieldsData = new ConcurrentHashMap<>();
    /**
     * Volatile, so the unsynchronized check in getInstance sees a load finished on another thread.
     */
    private volatile boolean loaded;

    /**
     * Retries load on every call until one succeeds, because a failed load leaves loaded false.
     */
    public static IntegrationUtil getInstance()
    {
        if (!INSTANCE.loaded) {
            INSTANCE.load();
        }
        return INSTANCE;
    }

    /** Reads the registry from its tables, once the database answers. */
    private synchronized void load()
    {
        // Checked again under the lock, so two threads racing past the check in getInstance read
        // the tables only once.
        if (loaded) {
            return;
        }
        try (Connection con = RelationalAPI.getInstance().getConnection()) {
            long max = 0;
            try (PreparedStatement ps = con.prepareStatement("SELECT \"SERVICEID\", \"DETAILS\" FROM \"SERVICES\""); ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    // The row's key is written into its JSON as "id", so the in-memory object
                    // always carries the id the lookups read with getLong("id").
                    services.put(rs.getLong(1), new JSONObject(rs.getString(2)).put("id", rs.getLong(1)));
                    max = Math.max(max, rs.getLong(1));
                }
            }
            // Action rows with no DETAILS are skipped, so they never reach the action map.
            try (PreparedStatement ps = con.prepareStatement("SELECT \"SERVICEACTIONID\", \"DETAILS\" FROM \"SERVICEACTION\" WHERE \"DETAILS\" IS NOT NULL"); ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    actions.put(rs.getLong(1), new JSONObject(rs.getString(2)).put("id", rs.getLong(1)));
                    max = Math.max(max, rs.getLong(1));
                }
            }
            try (PreparedStatement ps = con.prepareStatement("SELECT \"FIELDSDATAID\", \"SERVICEID\", \"FIELD_KEY\", \"KEY_VALUE\", \"VALUE\" FROM \"SERVICEACTIONFIELDSDATA\"");
                    ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    fieldsData.put(rs.getLong(1), new JSONObject().put("fieldsDataID", rs.getLong(1)).put("service_id", rs.getLong(2)).put("key", rs.getString(3))
                            .put("key_value", rs.getString(4)).put("value", rs.getString(5)));
                    max = Math.max(max, rs.getLong(1));
                }
            }
            // Example: the highest id across the three tables is 41, so the next id is 42. Taking
            // the max keeps a counter that has already moved past 42 from running backward, which
            // can happen when ids were handed out before a load succeeded.
            long next = max + 1;
            ids.accumulateAndGet(next, Math::max);
            loaded = true;
        }
        catch (Exception e) {
            // Logged only at FINE and with loaded left false, because a database that is not up
            // yet is expected at startup; the maps keep whatever rows were read before the
            // failure.
            LOGGER.log(Level.FINE, "Integration registry not read yet", e);
        }
    }

    /** Writes a row (its id column first); a failure is logged and the registry kept in memory. */
    private void store(String table, String[] columns, Object... values)
    {
        StringBuilder cols = new StringBuilder();
        StringBuilder marks = new StringBuilder();
        for (int i = 0; i < columns.length; i++) {
            cols.append(i == 0 ? "" : ", ").append('"').append(columns[i]).append('"');
            marks.append(i == 0 ? "?" : ", ?");
        }
        // For the columns SERVICEID, SERVICENAME and DETAILS this builds MERGE INTO "SERVICES"
        // ("SERVICEID", "SERVICENAME", "DETAILS") KEY ("SERVICEID") VALUES (?, ?, ?).
        String sql = "MERGE INTO \"" + table + "\" (" + cols + ") KEY (\"" + columns[0] + "\") VALUES (" + marks + ")";
        try (Connection con = RelationalAPI.getInstance().getConnection(); PreparedStatement ps = con.prepareStatement(sql)) {
            for (int i = 0; i < values.length; i++) {
                ps.setObject(i + 1, values[i]);
            }
            ps.executeUpdate();
        }
        catch (Exception e) {
            LOGGER.log(Level.WARNING, "Integration data not stored in " + table, e);
        }
    }

    /**
     * Like store, this logs a failure instead of throwing, so memory and table can differ until
     * the next write of that row.
     */
    private void deleteRows(String table, String column, Long id)
    {
        try (Connection con = RelationalAPI.getInstance().getConnection();
                PreparedStatement ps = con.prepareStatement("DELETE FROM \"" + table + "\" WHERE \"" + column + "\" = ?")) {
            ps.setLong(1, id);
            ps.executeUpdate();
        }
        catch (Exception e) {
            LOGGER.log(Level.WARNING, "Integration data not deleted from " + table, e);
        }
    }

    private void storeService(JSONObject service)
    {
        // Works on a copy because getIntegrationService puts an "actions" array on the stored
        // object. Without removing it, every action would also be written into the service's
        // DETAILS, while the actions already have rows of their own.
        JSONObject details = new JSONObject(service.toMap());
        details.remove("actions");
        store("SERVICES", new String[] { "SERVICEID", "SERVICENAME", "DETAILS" }, service.getLong("id"), service.optString("name", null), details.toString());
    }

    private void storeAction(JSONObject action)
    {
        // optLong gives 0 when the action has no service_id, so such a row is stored under service
        // 0.
        store("SERVICEACTION", new String[] { "SERVICEACTIONID", "ACTIONNAME", "SERVICEID", "DETAILS" }, action.getLong("id"), action.optString("name", null),
                action.optLong("service_id"), action.toString());
    }

    private void storeFieldsData(JSONObject f)
    {
        store("SERVICEACTIONFIELDSDATA", new String[] { "FIELDSDATAID", "SERVICEID", "FIELD_KEY", "KEY_VALUE", "VALUE" }, f.getLong("fieldsDataID"),
                f.optLong("service_id"), f.optString("key", null), f.optString("key_value", null), f.optString("value", null));
    }

    /** Drops the field data entries that match, from memory and table. */
    private void removeFieldsData(Predicate<JSONObject> which)
    {
        // Removing through the iterator of a ConcurrentHashMap is allowed while other threads
        // write to the map. Each match is deleted by its own id, one statement per row.
        for (Iterator<Map.Entry<Long, JSONObject>> it = fieldsData.entrySet().iterator(); it.hasNext();) {
            Map.Entry<Long, JSONObject> e = it.next();
            if (which.test(e.getValue())) {
                it.remove();
                deleteRows("SERVICEACTIONFIELDSDATA", "FIELDSDATAID", e.getKey());
            }
        }
    }

    // ------------------------------------------------------------------ services

    /** Adds or changes a service ({name, isEnabled, configuration, actions: [{name, request_configs}]}); returns its id. */
    public Long saveServiceDetails(JSONObject service, Long serviceId)
    {
        // Id precedence: the serviceId argument, then the id inside the JSON, then a fresh id from
        // the counter.
        Long id = serviceId != null ? serviceId : service.has("id") ? service.getLong("id") : ids.getAndIncrement();
        // Existing services are merged key by key, so a key left out of the input keeps its stored
        // value.
        JSONObject stored = services.computeIfAbsent(id, k -> new JSONObject().put("id", k));
        for (String k : service.keySet()) {
            if (!"actions".equals(k)) {
                stored.put(k, service.get(k));
            }
        }
        JSONArray acts = service.optJSONArray("actions");
        if (acts != null) {
            for (int i = 0; i < acts.length(); i++) {
                JSONObject a = acts.getJSONObject(i);
                // An action is matched by its exact name within this service. A match keeps its id
                // but its object is replaced whole, not merged. Stored actions missing from the
                // list are left as they are.
                Long aid = getActionID(a.getString("name"), id);
                if (aid == null) {
                    aid = ids.getAndIncrement();
                }
                JSONObject action = new JSONObject(a.toMap()).put("id", aid).put("service_id", id);
                actions.put(aid, action);
                storeAction(action);
            }
        }
        // The service row is written after its actions, and storeService strips "actions" from
        // what it writes.
        storeService(stored);
        return id;
    }

    public void deleteService(Long serviceId)
    {
        services.remove(serviceId);
        // optLong gives a long that is boxed to compare with serviceId, and entries with no
        // service_id count as service 0.
        actions.values().removeIf(a -> serviceId.equals(a.optLong("service_id")));
        fieldsData.values().removeIf(f -> serviceId.equals(f.optLong("service_id")));
        deleteRows("SERVICES", "SERVICEID", serviceId);
        deleteRows("SERVICEACTION", "SERVICEID", serviceId);
        deleteRows("SERVICEACTIONFIELDSDATA", "SERVICEID", serviceId);
    }

    /** The service with its actions (under "actions"). */
    public JSONObject getIntegrationService(Long serviceId)
    {
        // Returns the stored object itself, not a copy, with "actions" rebuilt from the action map
        // on each call. The array holds the live action objects, and a null or unknown id gives
        // null.
        JSONObject s = serviceId == null ? null : services.get(serviceId);
        if (s != null) {
            JSONArray acts = new JSONArray();
            for (JSONObject a : actions.values()) {
                if (serviceId.equals(a.optLong("service_id"))) {
                    acts.put(a);
                }
            }
            s.put("actions", acts);
        }
        return s;
    }

    public JSONObject getIntegrationService(String serviceName)
    {
        return getIntegrationService(getIntegrationServiceID(serviceName));
    }

    public JSONObject getServiceDetails(Long serviceId)
    {
        return getIntegrationService(serviceId);
    }

    /** The service with its actions. */
    public JSONObject getFullServiceData(Long serviceId)
    {
        JSONObject s = getIntegrationService(serviceId);
        if (s == null) {
            return null;
        }
        // Only the top level is copied, so keys put on the result leave the stored service alone,
        // but the action objects in its array are still the registry's own.
        JSONObject full = new JSONObject(s.toMap());
        JSONArray acts = new JSONArray();
        for (JSONObject a : actions.values()) {
            if (serviceId.equals(a.optLong("service_id"))) {
                acts.put(a);
            }
        }
        full.put("actions", acts);
        return full;
    }

    /**
     * Returns the live service objects. A service carries an "actions" array only if
     * getIntegrationService has already been called for it, and then only as of that call.
     */
    public JSONArray getIntegrationServicesDetails()
    {
        JSONArray arr = new JSONArray();
        for (JSONObject s : services.values()) {
            arr.put(s);
        }
        return arr;
    }

    /**
     * Matches names case-insensitively. When two services share a name, the one returned depends
     * on the map's iteration order, which is not defined.
     */
    public Long getIntegrationServiceID(String serviceName)
    {
        for (JSONObject s : services.values()) {
            if (serviceName != null && serviceName.equalsIgnoreCase(s.optString("name"))) {
                return s.getLong("id");
            }
        }
        return null;
    }

    public Long getServiceID(String serviceName)
    {
        return getIntegrationServiceID(serviceName);
    }

    /** The service of an action. */
    public Long getServiceID(Long actionId)
    {
        JSONObject a = actions.get(actionId);
        // getLong throws when the action has no service_id; actions saved through
        // saveServiceDetails always have one.
        return a == null ? null : a.getLong("service_id");
    }

    public String getIntegrationServiceName(Long serviceId)
    {
        JSONObject s = getIntegrationService(serviceId);
        return s == null ? null : s.optString("name", null);
    }

    public boolean getIsIntegrationServiceEnabled(String serviceName)
    {
        JSONObject s = getIntegrationService(serviceName);
        // A service without isEnabled counts as disabled.
        return s != null && s.optBoolean("isEnabled", false);
    }

    public boolean isServiceEnabled(String serviceName)
    {
        return getIsIntegrationServiceEnabled(serviceName);
    }

    /**
     * The service's configuration. One that names the setting of its server's address
     * (server_setting, such as sdp.pam.url) takes the protocol, server and port of that address,
     * and that address as its url, when the setting is set (e.g. http://localhost:9185).
     */
    public JSONObject getIntegrationServiceConfiguration(Long serviceId)
    {
        JSONObject s = getIntegrationService(serviceId);
        JSONObject c = s == null ? null : s.optJSONObject("configuration");
        // The setting is read with System.getProperty, so it is looked up again on every call, and
        // a later change to the property takes effect without a reload.
        String address = c == null || c.optString("server_setting").isEmpty() ? null : System.getProperty(c.getString("server_setting"));
        if (address == null) {
            // a row kept as its server's parts is at their address
            return c == null || c.optString("server").isEmpty() ? c
                    : new JSONObject(c.toMap()).put("url", c.optString("protocol") + "://" + c.getString("server") + ":" + c.optString("port"));
        }
        // URI.create throws IllegalArgumentException when the setting does not parse, and the
        // exception goes to the caller.
        URI uri = URI.create(address);
        return new JSONObject(c.toMap()).put("protocol", uri.getScheme()).put("server", uri.getHost()).put("port", String.valueOf(uri.getPort()))
                .put("url", uri.getScheme() + "://" + uri.getAuthority());
    }

    public JSONObject getIntegrationServiceConfiguration(String serviceName)
    {
        return getIntegrationServiceConfiguration(getIntegrationServiceID(serviceName));
    }

    public void updateIntegrationServiceConfiguration(JSONObject configuration, Long serviceId)
    {
        JSONObject s = getIntegrationService(serviceId);
        if (s != null) {
            s.put("configuration", configuration);
            storeService(s);
        }
    }

    public void updateIntegrationServiceConfiguration(JSONObject configuration, String serviceName)
    {
        Long id = getIntegrationServiceID(serviceName);
        if (id == null) {
            // Creates an enabled service with only a name when none exists, so the configuration
            // is always kept.
            id = saveServiceDetails(new JSONObject().put("name", serviceName).put("isEnabled", true), null);
        }
        updateIntegrationServiceConfiguration(configuration, id);
    }

    public String getIntegrationServiceAppID(String serviceName)
    {
        JSONObject c = getIntegrationServiceConfiguration(serviceName);
        return c == null ? null : c.optString("appID", null);
    }

    public String getIntegrationServiceHostedDomain(String serviceName)
    {
        JSONObject c = getIntegrationServiceConfiguration(serviceName);
        return c == null ? null : c.optString("hostedDomain", null);
    }

    public String getApiKey(Long serviceId)
    {
        JSONObject c = getIntegrationServiceConfiguration(serviceId);
        // Prefers "api_key" and falls back to "apiKey" when that is absent.
        return c == null ? null : c.optString("api_key", c.optString("apiKey", null));
    }

    /**
     * The user's ticket with the service ({AuthTicket}), kept as its field data "user" (key value the
     * user id). Without one, the service's getAuthToken action asks for one, its payload given the
     * user's login name and domain (loginName, domainName), and the ticket answered is kept; an
     * answer without a ticket (the server's refusal) is given as it came, no answer as null.
     */
    public JSONObject getAuthToken(Long userId, String serviceName)
    {
        // The kept ticket is checked first, so a user who already has one never causes a request,
        // even when the action is gone.
        JSONObject kept = getFieldsData(serviceName, "user", String.valueOf(userId));
        Long serviceId = getIntegrationServiceID(serviceName);
        Long actionId = getActionID("getAuthToken", serviceId);
        if (kept != null || actionId == null) {
            return kept;
        }
        try {
            JSONObject payload = actions.get(actionId).getJSONObject("request_configs").optJSONObject("request_payload");
            // The template's data is copied through its text, so the login name and domain put
            // below never change the stored action.
            JSONObject data = new JSONObject(payload == null || payload.optJSONObject("data") == null ? "{}" : payload.getJSONObject("data").toString());
            data.put("loginName", ServiceDeskUtil.getInstance().getLoginNameFor(userId)).put("domainName", ServiceDeskUtil.getInstance().getDomainNameForUserId(userId));
            // The response is passed on even when status_code is an error, so an error body
            // without AuthTicket reaches the caller unchanged.
            Object answer = executeAction(actionId, new JSONObject().put("content", data), null, null, userId).opt("response");
            if (!(answer instanceof JSONObject) || !((JSONObject) answer).has("AuthTicket")) {
                return answer instanceof JSONObject ? (JSONObject) answer : null;
            }
            // Only AuthTicket is kept, as JSON text. Reading it back through getFieldsData gives
            // the same entry shape as the kept-ticket path: {AuthTicket, value, fieldsDataID,
            // moduleID}.
            saveFieldsData(serviceId, "user", String.valueOf(userId), new JSONObject().put("AuthTicket", ((JSONObject) answer).get("AuthTicket")).toString());
            return getFieldsData(serviceName, "user", String.valueOf(userId));
        }
        catch (Exception e) {
            LOGGER.log(Level.WARNING, "No ticket of " + serviceName + " for user " + userId, e);
            return null;
        }
    }

    // ------------------------------------------------------------------ apps integrated by name: enabled, address, menus

    /** Whether the named app is integrated: a service of that name that is enabled. */
    public boolean isMEAppIntegrated(String appName)
    {
        return getIsIntegrationServiceEnabled(appName);
    }

    public boolean isMEAppEnabled(String appName, String pluginName)
    {
        return isMEAppIntegrated(appName);
    }

    public String getMEAppURL(String appName)
    {
        // The url comes from getIntegrationServiceConfiguration, so it is the address built from
        // the server setting or the parts when one applies, and otherwise the stored url.
        JSONObject c = getIntegrationServiceConfiguration(appName);
        return c == null ? null : c.optString("url", null);
    }

    public void updateMenusForMEApp(Long serviceId, boolean enable)
    {
        JSONObject s = getIntegrationService(serviceId);
        if (s != null) {
            // Only the flag is stored on the service; nothing here changes any menu.
            s.put("menus_enabled", enable);
            storeService(s);
        }
    }

    /** Whether the Avaya TSAPI library is on the class path. */
    public boolean isAvayaJarPresent()
    {
        try {
            Class.forName("com.avaya.jtapi.tsapi.LucentAddress");
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    // ------------------------------------------------------------------ actions

    public Long getActionID(String actionName, Long serviceId)
    {
        for (JSONObject a : actions.values()) {
            if (serviceId != null && serviceId.equals(a.optLong("service_id")) && actionName != null && actionName.equals(a.optString("name"))) {
                return a.getLong("id");
            }
        }
        return null;
    }

    public String getActionName(Long actionId)
    {
        JSONObject a = actions.get(actionId);
        return a == null ? null : a.optString("name", null);
    }

    public ArrayList getAllActionIDsInAService(Long serviceId)
    {
        ArrayList<Long> list = new ArrayList<>();
        for (JSONObject a : actions.values()) {
            if (serviceId != null && serviceId.equals(a.optLong("service_id"))) {
                list.add(a.getLong("id"));
            }
        }
        return list;
    }

    /**
     * A copy of the action: its callers fill its request configuration's templates in. An action
     * whose request_params name the setting of its server's address (server_setting, such as
     * sdp.kmp.url) takes the scheme, host and port of that address in its url, when the setting is set.
     */
    public JSONObject getFullActionDetails(Long actionId)
    {
        JSONObject a = actionId == null ? null : actions.get(actionId);
        // Copied through its JSON text, so nested objects are copied too, and filling in templates
        // never changes the registry.
        a = a == null ? null : new JSONObject(a.toString());
        JSONObject params = a == null || a.optJSONObject("request_configs") == null ? null : a.getJSONObject("request_configs").optJSONObject("request_params");
        String address = params == null || params.optString("server_setting").isEmpty() ? null : System.getProperty(params.getString("server_setting"));
        if (address != null) {
            String path = params.getString("url").replaceFirst("^[A-Za-z][A-Za-z0-9+.-]*://[^/?#]*", "");
            params.put("url", address + path);
        }
        return a;
    }

    public JSONObject getServiceAction(Long actionId)
    {
        return getFullActionDetails(actionId);
    }

    public JSONObject getActionFromIntegrationServicesDetails(String serviceName, String actionName)
    {
        return getFullActionDetails(getActionID(actionName, getIntegrationServiceID(serviceName)));
    }

    /** Puts the given parts (auth_details, url_params...) into the action's request configuration; the others stay. */
    public void saveServiceActionReqConfigDetails(Long actionId, JSONObject requestConfig)
    {
        JSONObject a = actions.get(actionId);
        if (a != null) {
            JSONObject cfg = a.optJSONObject("request_configs");
            if (cfg == null) {
                cfg = new JSONObject();
                a.put("request_configs", cfg);
            }
            for (String k : requestConfig.keySet()) {
                cfg.put(k, requestConfig.get(k));
            }
            storeAction(a);
        }
    }

    /** Runs the service's named action and gives its response text. */
    public String executeIntegrationServiceAction(String actionName, Long serviceId, JSONObject payload) throws Exception
    {
        // An unknown action name gives a null id, which executeAction rejects by throwing
        // SDPAPIException 4007.
        JSONObject r = executeAction(getActionID(actionName, serviceId), payload, null, null, null);
        // A response parsed as a JSON object comes back as its JSON text.
        return r.opt("response") == null ? null : r.opt("response").toString();
    }

    /**
     * Makes the action's HTTP request as its request configuration (request_configs) says: the
     * method and URL of request_params (a relative URL after the service configuration's "url"),
     * the headers of request_headers, auth_details' access token as a bearer token and
     * request_payload's data as the body. The payload may give another method and URL
     * (request_params), the values of the URL's ${name} fields (request_configs.url) and the body
     * (content). A body goes as a form when the headers name one, else as JSON. Microsoft sign-in
     * and Graph addresses follow the settings sdp.ms.login.url and sdp.graph.endpoint.
     * Returns {status_code, response}.
     */
    public JSONObject executeAction(Long actionId, JSONObject payload, String module, Long moduleId, Long userId) throws Exception
    {
        JSONObject action = actionId == null ? null : actions.get(actionId);
        if (action == null) {
            // Both checks throw before any request is built, so a broken action never reaches the
            // network.
            throw new SDPAPIException(4007, "action");
        }
        JSONObject cfg = action.optJSONObject("request_configs");
        JSONObject params = cfg == null ? null : cfg.optJSONObject("request_params");
        if (params == null || !params.has("url")) {
            throw new SDPAPIException(4001, "request_configs");
        }
        JSONObject given = payload == null ? new JSONObject() : payload;
        JSONObject request = given.optJSONObject("request_params");
        // Each of url and http_method is taken from the payload when it has it and from the action
        // otherwise, and the two are chosen separately. The method defaults to POST and is
        // uppercased.
        String url = (request != null && request.has("url") ? request : params).getString("url");
        String method = (request != null && request.has("http_method") ? request : params).optString("http_method", "POST").toUpperCase();
        JSONObject fields = given.optJSONObject("request_configs") == null ? null : given.getJSONObject("request_configs").optJSONObject("url");
        if (fields != null) {
            for (String k : fields.keySet()) {
                // Example: url /users/${userId}/events with {userId: 7} gives /users/7/events.
                // Placeholders without a value stay in the URL as written.
                url = url.replace("${" + k + "}", String.valueOf(fields.get(k)));
            }
        }
        if (!url.startsWith("http")) {
            JSONObject sc = getIntegrationServiceConfiguration(action.getLong("service_id"));
            url = (sc == null ? "" : sc.optString("url", "")) + url;
        }
        String graph = System.getProperty("sdp.graph.endpoint");
        // Only the prefix is swapped, so the path and query of a Graph URL are kept. The else
        // means a Graph URL is never passed on as a sign-in URL.
        if (graph != null && url.startsWith(GRAPH_URL)) {
            url = graph + url.substring(GRAPH_URL.length());
        }
        else if (url.startsWith(SIGN_IN_URL)) {
            url = MSUtil.getMicrosoftURL(url);
        }
        HttpRequest.Builder b = HttpRequest.newBuilder(URI.create(url)).timeout(Duration.ofSeconds(30));
        JSONObject headers = cfg.optJSONObject("request_headers");
        // Content-Type is kept out of the header loop and set only with a body, so a GET, a DELETE
        // or a bodiless request sends none at all.
        String type = "application/json";
        if (headers != null) {
            for (String h : headers.keySet()) {
                if ("content-type".equalsIgnoreCase(h)) {
                    type = headers.getString(h);
                } else {
                    b.header(h, headers.getString(h));
                }
            }
        }
        JSONObject auth = cfg.optJSONObject("auth_details");
        if (auth != null && auth.has("accessToken")) {
            // Builder.header adds a value instead of replacing it, so this is sent as well as any
            // Authorization named in request_headers.
            b.header("Authorization", "Bearer " + auth.getString("accessToken"));
        }
        // The payload's content wins over the action's stored data, even when the action has data
        // of its own.
        Object content = given.has("content") ? given.get("content") : cfg.optJSONObject("request_payload") == null ? null : cfg.getJSONObject("request_payload").opt("data");
        if ("GET".equals(method) || "DELETE".equals(method) || content == null) {
            b.method(method, HttpRequest.BodyPublishers.noBody());
        } else {
            String body = content.toString();
            if (content instanceof JSONObject && type.contains("x-www-form-urlencoded")) {
                StringBuilder form = new StringBuilder();
                for (String k : ((JSONObject) content).keySet()) {
                    // Example: {grant_type: client_credentials, scope: "a b"} gives
                    // grant_type=client_credentials&scope=a+b. Pairs follow the JSONObject key
                    // order, which is not defined. Content that is not a JSON object is sent as
                    // its text.
                    form.append(form.length() == 0 ? "" : "&").append(URLEncoder.encode(k, StandardCharsets.UTF_8)).append('=')
                            .append(URLEncoder.encode(String.valueOf(((JSONObject) content).get(k)), StandardCharsets.UTF_8));
                }
                body = form.toString();
            }
            b.header("Content-Type", type).method(method, HttpRequest.BodyPublishers.ofString(body, StandardCharsets.UTF_8));
        }
        // A new client is made for each call. Its IOException or InterruptedException goes to the
        // caller, and the 30-second timeout above applies to this request only.
        HttpResponse<String> resp = HttpClient.newHttpClient().send(b.build(), HttpResponse.BodyHandlers.ofString());
        JSONObject result = new JSONObject();
        result.put("status_code", resp.statusCode());
        String text = resp.body();
        try {
            // Only a body starting with "{" is parsed. Arrays and plain text stay strings, and a
            // body that fails to parse falls back to its text.
            result.put("response", text != null && text.trim().startsWith("{") ? new JSONObject(text) : text);
        } catch (Exception e) {
            result.put("response", text);
        }
        return result;
    }

    /** Runs an action queued as a job: {action_id, field_values, module, module_id, user_id}. */
    public JSONObject executeServiceAction(JSONObject data) throws Exception
    {
        if (data == null) {
            return null;
        }
        // field_values is used as executeAction's payload, so it may carry request_params,
        // request_configs.url and content.
        return executeAction(data.has("action_id") ? data.getLong("action_id") : null, data.optJSONObject("field_values"), data.optString("module", null),
                data.has("module_id") ? data.getLong("module_id") : null, data.has("user_id") ? data.getLong("user_id") : null);
    }

    // ------------------------------------------------------------------ field data

    /** Keeps a value of the service under a key and key value (e.g. "user", user id); true when kept. */
    public boolean saveFieldsData(Long serviceId, String key, String keyValue, String value)
    {
        if (serviceId == null) {
            return false;
        }
        // matches treats a null key or key value as any value, so a null there overwrites the
        // first matching entry instead of adding a new one.
        for (JSONObject f : fieldsData.values()) {
            if (matches(f, serviceId, key, keyValue)) {
                f.put("value", value);
                storeFieldsData(f);
                return true;
            }
        }
        // A new entry takes the next id from the counter shared with services and actions.
        long id = ids.getAndIncrement();
        JSONObject f = new JSONObject().put("fieldsDataID", id).put("service_id", serviceId).put("key", key).put("key_value", keyValue).put("value", value);
        fieldsData.put(id, f);
        storeFieldsData(f);
        return true;
    }

    private static boolean matches(JSONObject f, Long serviceId, String key, String keyValue)
    {
        // Each null argument matches every entry. A stored entry without service_id is compared as
        // 0, and one without key or key_value as the empty string.
        return (serviceId == null || serviceId.equals(f.optLong("service_id"))) && (key == null || key.equals(f.optString("key")))
                && (keyValue == null || keyValue.equals(f.optString("key_value")));
    }

    public void updateFieldsData(Long fieldsDataId, String value)
    {
        JSONObject f = fieldsData.get(fieldsDataId);
        if (f != null) {
            f.put("value", value);
            storeFieldsData(f);
        }
    }

    /** All field data of the service: {key_value: entry...} grouped by key (an entry as the one below gives it). */
    public JSONObject getFieldsData(String serviceName)
    {
        Long sid = getIntegrationServiceID(serviceName);
        if (sid == null) {
            return null;
        }
        JSONObject all = new JSONObject();
        for (JSONObject f : fieldsData.values()) {
            if (sid.equals(f.optLong("service_id"))) {
                // getString throws for an entry without key or key_value, and when two entries
                // share both, the later one in iteration order is kept.
                JSONObject byKey = all.optJSONObject(f.getString("key"));
                if (byKey == null) {
                    byKey = new JSONObject();
                    all.put(f.getString("key"), byKey);
                }
                byKey.put(f.getString("key_value"), entry(f));
            }
        }
        // An empty result gives null instead of an empty object, so callers test for null only.
        return all.length() == 0 ? null : all;
    }

    /** The field data of the service under the key: {key_value: entry...}. */
    public JSONObject getFieldsData(String serviceName, String key)
    {
        JSONObject all = getFieldsData(serviceName);
        return all == null ? null : all.optJSONObject(key);
    }

    /** One field data entry: {fieldsDataID, moduleID (its key value), value} (the value and its own keys as a JSON object when it is one). */
    public JSONObject getFieldsData(String serviceName, String key, String keyValue)
    {
        Long sid = getIntegrationServiceID(serviceName);
        for (JSONObject f : fieldsData.values()) {
            // The first match in the map's undefined order is returned, and null key or keyValue
            // match any value.
            if (sid != null && matches(f, sid, key, keyValue)) {
                return entry(f);
            }
        }
        return null;
    }

    /** The field data entry of the key whose value has the given attribute value. */
    public JSONObject getFieldsData(String serviceName, String key, String attribute, String attributeValue)
    {
        Long sid = getIntegrationServiceID(serviceName);
        for (JSONObject f : fieldsData.values()) {
            if (sid != null && matches(f, sid, key, null)) {
                JSONObject e = entry(f);
                // The attribute is read from the entry, where the stored value's own keys sit at
                // the top level. Example: attribute channelID finds a value such as {"channelID":
                // "c1"}.
                if (attributeValue != null && attributeValue.equals(e.optString(attribute, null))) {
                    return e;
                }
            }
        }
        return null;
    }

    private static JSONObject entry(JSONObject f)
    {
        JSONObject e = new JSONObject();
        String v = f.optString("value", null);
        // Only text starting with "{" is parsed, and text that starts that way but does not parse
        // throws JSONException to the caller. Other values stay as stored.
        JSONObject o = v != null && v.trim().startsWith("{") ? new JSONObject(v) : null;
        if (o != null) {
            for (String k : o.keySet()) {
                e.put(k, o.get(k));
            }
        }
        // These three are put after the value's own keys, so a value key named value, fieldsDataID
        // or moduleID is hidden by the entry's own field.
        e.put("value", o != null ? o : f.opt("value"));
        e.put("fieldsDataID", f.get("fieldsDataID"));
        e.put("moduleID", f.get("key_value"));
        return e;
    }

    public void deleteFieldsData(Long fieldsDataId)
    {
        if (fieldsData.remove(fieldsDataId) != null) {
            deleteRows("SERVICEACTIONFIELDSDATA", "FIELDSDATAID", fieldsDataId);
        }
    }

    public void deleteFieldsData(Long serviceId, String key, String keyValue)
    {
        // A null or negative serviceId matches every service. Example: (-1, "user", "5") drops
        // user 5's entries in all services, while null key and key value drop every entry of the
        // service.
        removeFieldsData(f -> (serviceId == null || serviceId < 0 || serviceId.equals(f.optLong("service_id"))) && matches(f, null, key, keyValue));
    }

    public void deleteFieldsData(String serviceName, String key, String keyValue)
    {
        Long sid = getIntegrationServiceID(serviceName);
        if (sid != null) {
            deleteFieldsData(sid, key, keyValue);
        }
    }

    /** Deletes the service's field data whose value has the attribute (e.g. a support group's channelID) of the given value. */
    public void deleteFieldsDataByValue(String serviceName, String attribute, String value)
    {
        Long sid = getIntegrationServiceID(serviceName);
        // Each entry's value is parsed to read the attribute, and an unknown service name deletes
        // nothing.
        removeFieldsData(f -> sid != null && matches(f, sid, null, null) && value != null && value.equals(entry(f).optString(attribute, null)));
    }

    /**
     * The field data found by the id in its value, per service name and key: {name: {key: {id:
     * [{moduleId: key_value, fieldsDataID, value}]}}} (a leave's calendar event, a subscription's user).
     */
    public JSONObject getReverseFieldData()
    {
        JSONObject rev = new JSONObject();
        for (JSONObject f : fieldsData.values()) {
            // Only values that are JSON objects with an id take part. Entries whose service is
            // gone from the map are skipped.
            JSONObject value = entry(f).optJSONObject("value");
            JSONObject service = services.get(f.optLong("service_id"));
            if (value != null && value.has("id") && service != null) {
                JSONObject byName = rev.optJSONObject(service.optString("name"));
                if (byName == null) {
                    byName = new JSONObject();
                    rev.put(service.optString("name"), byName);
                }
                if (!byName.has(f.getString("key"))) {
                    byName.put(f.getString("key"), new JSONObject());
                }
                // append collects an array under each id, so entries that share an id are listed
                // together. Example: {svc: {user: {"abc": [{moduleId: "5", fieldsDataID: 9, value:
                // {...}}]}}}.
                byName.getJSONObject(f.getString("key")).append(value.get("id").toString(),
                        new JSONObject().put("moduleId", f.get("key_value")).put("fieldsDataID", f.get("fieldsDataID")).put("value", value));
            }
        }
        return rev;
    }

    // ------------------------------------------------------------------ alerts, secrets, entity hooks

    /** Records an alert of a service for the administrators: the latest, kept with the service under "alert". */
    public void addAlert(String serviceName, String message)
    {
        // The alert is logged even when no service has that name, but only a known service keeps
        // it, and a new alert replaces the old one.
        LOGGER.log(Level.WARNING, "Integration alert for {0}: {1}", new Object[] { serviceName, message });
        Long id = getIntegrationServiceID(serviceName);
        if (id != null) {
            JSONObject s = services.get(id);
            s.put("alert", message);
            storeService(s);
        }
    }

    /** The value encrypted as the program encrypts its parameters (SecurityUtil). */
    public String getEncryptedValue(String value) throws Exception
    {
        // Wrapped as a single URL-encoded parameter named value, which is the name
        // getDecryptedValue reads back from decryptParamValues.
        return value == null ? null : SecurityUtil.getInstance().getEncodeKey("value=" + URLEncoder.encode(value, StandardCharsets.UTF_8));
    }

    public String getDecryptedValue(String value) throws Exception
    {
        return value == null ? null : SecurityUtil.getInstance().decryptParamValues(value).get("value");
    }

    /** Drops the field data that names a deleted record of the module. */
    public void handleEntityDelete(String module, String deletedId)
    {
        // Example: module "user" and deletedId "5" drop every service's ("user", "5") entry, which
        // includes a ticket kept by getAuthToken.
        removeFieldsData(f -> module != null && module.equals(f.optString("key")) && deletedId != null && deletedId.equals(f.optString("key_value")));
    }

    /** Keeps the integrations' field data in step with a changed record (a deleted user loses its mappings). */
    public void handleEntityForIntegration(String module, String operation, Long id, EntityBeanObject oldBean, EntityBeanObject newBean)
    {
        // Only a delete acts, matched without case, and every other operation leaves the field
        // data as it is.
        if ("delete".equalsIgnoreCase(operation) && id != null) {
            handleEntityDelete(module, id.toString());
        }
    }
}
