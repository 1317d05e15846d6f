/* Stand-in for the vendor's multi-helpdesk layer (com.calvodex.mdh), which no registry serves. */
package com.calvodex.mdh;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

/**
 * Helpdesk (portal) settings: the helpdesks of the installation (rows of HelpDeskDetails), their
 * names, statuses and id ranges, the helpdesk criteria of queries and the per-helpdesk table names.
 * The installation runs one helpdesk; the licence side always refuses (see
 * {@link #isRetiredOrLicenseExpiredHelpdesk(Long)}).
 */
public class MDHSettings {

    private static final Logger LOGGER = Logger.getLogger(MDHSettings.class.getName());

    private static final MDHSettings INSTANCE = new MDHSettings();

    /** Status names of a helpdesk, indexed by their STATUSID. */
    private static final String[] STATUS_NAMES = {null, "Production", "Pre-Production", "Retired"};

    private MDHSettings() {
    }

    public static MDHSettings getInstance() {
        return INSTANCE;
    }

    // ---- helpdesk data -------------------------------------------------------------------

    /** One helpdesk: id, name, short name and status id. */
    private static final class Helpdesk {
        Long id;
        String name;
        String shortName;
        Long statusId;
    }

    /**
     * Reads the helpdesks from HelpDeskDetails (ID, NAME or DISPLAYNAME, SHORTNAME, STATUSID);
     * without such rows the installation's single
     * helpdesk comes from the settings sdp.helpdesk.id / sdp.helpdesk.name.
     */
    private Map<Long, Helpdesk> helpdesks() {
        Map<Long, Helpdesk> result = new LinkedHashMap<>();
        try {
            for (Map<String, Object> row : query("SELECT * FROM \"HELPDESKDETAILS\" ORDER BY \"ID\"")) {
                Helpdesk h = new Helpdesk();
                h.id = toLong(row.get("ID"));
                h.name = (String) (row.get("NAME") != null ? row.get("NAME") : row.get("DISPLAYNAME"));
                h.shortName = (String) row.get("SHORTNAME");
                h.statusId = toLong(row.get("STATUSID"));
                if (h.id != null) {
                    result.put(h.id, h);
                }
            }
        } catch (Exception e) {
            LOGGER.log(Level.FINE, "HelpDeskDetails not readable, using the configured helpdesk", e);
        }
        if (result.isEmpty()) {
            Helpdesk h = new Helpdesk();
            h.id = Long.getLong("sdp.helpdesk.id", 1L);
            h.name = System.getProperty("sdp.helpdesk.name", "IT Helpdesk");
            h.shortName = System.getProperty("sdp.helpdesk.shortname", "itdesk");
            h.statusId = 1L;
            result.put(h.id, h);
        }
        return result;
    }

    private Helpdesk helpdesk(Long helpdeskId) {
        Map<Long, Helpdesk> all = helpdesks();
        Helpdesk h = helpdeskId == null ? null : all.get(helpdeskId);
        return h != null ? h : all.values().iterator().next();
    }

    private Long current() {
        Long id = MDHThreadLocal.getHelpdesk();
        return id != null ? id : getDefaultHelpdeskId();
    }

    public Long getDefaultHelpdeskId() {
        return helpdesks().keySet().iterator().next();
    }

    public boolean isDefaultHelpdesk(Long helpdeskId) {
        Long id = helpdeskId != null ? helpdeskId : MDHThreadLocal.getHelpdesk();
        return id == null || id.equals(getDefaultHelpdeskId());
    }

    /** True when more than one helpdesk is set up. */
    public boolean isMDHSetup() {
        return helpdesks().size() > 1;
    }

    /** The helpdesk that owns an entity id: the one whose id range holds it. */
    public Long getHelpdeskId(Long entityId) {
        Map<Long, Long> ranges = getAllowedRange();
        if (entityId != null) {
            for (Map.Entry<Long, Long> range : ranges.entrySet()) {
                if (entityId >= range.getKey() && entityId <= range.getValue()) {
                    return current();
                }
            }
        }
        return getDefaultHelpdeskId();
    }

    /** Id ranges (start to end) of the current helpdesk; the single helpdesk owns every id. */
    public Map<Long, Long> getAllowedRange() {
        Map<Long, Long> range = new HashMap<>();
        range.put(1L, Long.MAX_VALUE);
        return range;
    }

    public String getHelpdeskName(Long helpdeskId) {
        return helpdesk(helpdeskId).name;
    }

    public String getRestrictedHelpdeskName(Long helpdeskId) {
        return getHelpdeskName(helpdeskId);
    }

    public String getPortalShortNameForHelpdesk() {
        return getPortalShortNameForHelpdesk(current());
    }

    public String getPortalShortNameForHelpdesk(Long helpdeskId) {
        return helpdesk(helpdeskId).shortName;
    }

    /** Helpdesk ids to names. */
    public Map<Long, String> getHelpdeskDetails() {
        Map<Long, String> names = new LinkedHashMap<>();
        for (Helpdesk h : helpdesks().values()) {
            names.put(h.id, h.name);
        }
        return names;
    }

    public Map<Long, String> getAllHelpdeskNames() {
        return getHelpdeskDetails();
    }

    public DataObject getHelpDeskDetailsDOCache() throws Exception {
        return DataAccess.get("HelpDeskDetails", (Criteria) null);
    }

    public String getHelpdeskStatus() {
        return getHelpdeskStatus(current());
    }

    public String getHelpdeskStatus(Long helpdeskId) {
        Long statusId = helpdesk(helpdeskId).statusId;
        int index = statusId == null ? 1 : statusId.intValue();
        return index > 0 && index < STATUS_NAMES.length ? STATUS_NAMES[index] : null;
    }

    public Long getPortalStatusId(String statusName) {
        for (int i = 1; i < STATUS_NAMES.length; i++) {
            if (STATUS_NAMES[i].equalsIgnoreCase(statusName)) {
                return (long) i;
            }
        }
        return null;
    }

    public boolean isProductionHelpdesk(Long helpdeskId) {
        return "Production".equals(getHelpdeskStatus(helpdeskId));
    }

    public Map<Long, String> getProductionPortals() {
        Map<Long, String> portals = new LinkedHashMap<>();
        for (Map.Entry<Long, String> e : getHelpdeskDetails().entrySet()) {
            if (isProductionHelpdesk(e.getKey())) {
                portals.put(e.getKey(), e.getValue());
            }
        }
        return portals;
    }

    /** The IT helpdesk is the default one. */
    public boolean isITHelpdesk() {
        return isDefaultHelpdesk(current());
    }

    /** Helpdesks the current user may reach. */
    public Map<Long, String> getAccessiblePortals() throws Exception {
        return getAccessiblePortals(MDHThreadLocal.getUserId());
    }

    /** Helpdesks in which the user is a portal user. */
    public Map<Long, String> getAccessiblePortals(Long userId) throws Exception {
        Map<Long, String> portals = new LinkedHashMap<>();
        if (userId != null && MDHUsers.getInstance().isPortalUser(userId)) {
            portals.putAll(getHelpdeskDetails());
        }
        return portals;
    }

    public Long getUserDefaultHelpdesk(Long userId, Object unused) throws Exception {
        Map<Long, String> portals = getAccessiblePortals(userId);
        return portals.isEmpty() ? getDefaultHelpdeskId() : portals.keySet().iterator().next();
    }

    public boolean isPortalTechnicianInAnyHelpdesk(Long userId) throws Exception {
        return MDHUsers.getInstance().isPortalTechnician(userId);
    }

    /** Owners of a helpdesk: its administrators (holders of the SDAdmin role). */
    public CustomList getHelpdeskOwnerIds(Long helpdeskId) throws Exception {
        CustomList owners = new CustomList();
        owners.addAll(MDHUtil.getInstance().getSDAdminList().keySet());
        return owners;
    }

    // ---- licence -------------------------------------------------------------------------

    /** The licence stand-in refuses: every helpdesk's licence is not valid. */
    public boolean isRetiredOrLicenseExpiredHelpdesk(Long helpdeskId) {
        return true;
    }

    /** No database changes in a retired or licence-expired helpdesk. */
    public boolean canAllowHelpdeskDBOperations() {
        return !isRetiredOrLicenseExpiredHelpdesk(current());
    }

    // ---- queries and tables --------------------------------------------------------------

    /** Per-helpdesk table names: the single helpdesk uses the plain table. */
    public String getDynamicTableName(String tableName) {
        return tableName;
    }

    /** Per-helpdesk view names: the single helpdesk uses the plain view. */
    public String getPortalViewName(String viewName) {
        return viewName;
    }

    /**
     * Limits a query to the current helpdesk. Every row belongs to the single helpdesk, so the
     * query stays as it is.
     */
    public SelectQuery updateHelpdeskCriteria(SelectQuery query) {
        return query;
    }

    /** Users of the current helpdesk: every user of the installation. */
    public Criteria getUserCriteria(String tableName) {
        String column = "AaaUser".equalsIgnoreCase(tableName) ? "USER_ID" : "USERID";
        return new Criteria(Column.getColumn(tableName, column), null, QueryConstants.NOT_EQUAL);
    }

    public DataObject getAllHelpdeskData(SelectQuery query) throws Exception {
        return DataAccess.get(query);
    }

    public DataObject getAllHelpdeskData(String tableName, Criteria criteria) throws Exception {
        return DataAccess.get(tableName, criteria);
    }

    public void updateAllHelpdeskData(DataObject dataObject) throws Exception {
        DataAccess.update(dataObject);
    }

    public void updateAllHelpdeskData(UpdateQuery updateQuery) throws Exception {
        DataAccess.update(updateQuery);
    }

    /** A REST API call that signs in with an auth token instead of a browser session. */
    public boolean isPureRestAPICall(HttpServletRequest request) {
        String uri = request.getRequestURI();
        boolean apiPath = uri != null && (uri.contains("/api/v3/") || uri.contains("/sdpapi/") || uri.contains("/api/json/"));
        boolean token = request.getHeader("authtoken") != null || request.getParameter("TECHNICIAN_KEY") != null
                || request.getParameter("authtoken") != null;
        return apiPath && token && request.getSession(false) == null;
    }

    // ---- JDBC ----------------------------------------------------------------------------

    /** Runs a query with parameters and returns its rows, column names upper-cased. */
    static List<Map<String, Object>> query(String sql, Object... params) throws Exception {
        List<Map<String, Object>> rows = new ArrayList<>();
        try (Connection con = RelationalAPI.getInstance().getConnection();
             PreparedStatement ps = con.prepareStatement(sql)) {
            for (int i = 0; i < params.length; i++) {
                ps.setObject(i + 1, params[i]);
            }
            try (ResultSet rs = ps.executeQuery()) {
                ResultSetMetaData md = rs.getMetaData();
                while (rs.next()) {
                    Map<String, Object> row = new HashMap<>();
                    for (int c = 1; c <= md.getColumnCount(); c++) {
                        row.put(md.getColumnLabel(c).toUpperCase(Locale.ROOT), rs.getObject(c));
                    }
                    rows.add(row);
                }
            }
        }
        return rows;
    }

    static Long toLong(Object value) {
        return value instanceof Number ? ((Number) value).longValue() : value == null ? null : Long.valueOf(value.toString());
    }
}
