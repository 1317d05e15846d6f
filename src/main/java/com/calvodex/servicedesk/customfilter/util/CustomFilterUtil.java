/*
 * Reads custom list filters from CUSTOMFILTERDETAILS and turns their stored criteria into query
 * criteria for the module's entity. Lookups by id or name go through queryOne, a parameterized
 * query that returns one value, while getFilterAsMap lists the filters the current user may use.
 * getFilterCriteria(Long, SelectQuery) chains the module lookup, getFilterCriteriaJSON and the
 * conversion by the entity's handler. PLACEHOLDERS gives the tokens each referenced entity
 * accepts. modifyDateFieldCriteria rewrites date criteria that have no value, recursively and on a
 * copy.
 */
package com.calvodex.servicedesk.customfilter.util;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.APIHandler;
import com.calvodex.sdpod.v3api.handlerimpl.DefaultEntityHandler;
import com.calvodex.sdpod.v3api.rule.RuleParser;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Custom list filters (CustomFilterDetails rows: module, name, internal name, public flag, creator and the
 * criteria as v3 search criteria JSON): the filters a user may use, their criteria as query criteria, and
 * the placeholders criteria may use.
 */
public class CustomFilterUtil
{
    private static Logger logger = Logger.getLogger(CustomFilterUtil.class.getName());
    /**
     * Created lazily by the synchronized getInstance, so concurrent first calls get the same
     * instance.
     */
    private static CustomFilterUtil customFilterUtil = null;

    /** The placeholders that may stand for a record of the referenced entity in criteria ($(name)). */
    public static final Map<String, List<String>> PLACEHOLDERS = new HashMap<>();

    static {
        PLACEHOLDERS.put("user", Arrays.asList("logged_in_user", "current_user"));
        PLACEHOLDERS.put("technician", Arrays.asList("logged_in_user", "current_user"));
        PLACEHOLDERS.put("site", Arrays.asList("my_site"));
        PLACEHOLDERS.put("status", Arrays.asList("open_status", "closed_status", "is_pending", "is_completed"));
        PLACEHOLDERS.put("group", Arrays.asList("my_groups"));
    }

    public static synchronized CustomFilterUtil getInstance()
    {
        if (customFilterUtil == null) {
            customFilterUtil = new CustomFilterUtil();
        }
        return customFilterUtil;
    }

    /** All custom filters (CustomFilterDetails rows). */
    public DataObject getFilterDO() throws Exception
    {
        return DataAccessUtil.getInstance().get("CustomFilterDetails", null);
    }

    /** The module's filters the current user may use (public ones and the user's own): id to name (internal name when set). */
    public Map<String, String> getFilterAsMap(String module) throws Exception
    {
        // The same scope as DefaultFilterImpl.getScopingCriteria, written as SQL: the module, then
        // public, own or created by user 1.
        Long userId = ServiceDeskUtil.getInstance().getUserId();
        Map<String, String> map = new LinkedHashMap<>();
        try (Connection con = RelationalAPI.getInstance().getConnection();
                PreparedStatement ps = con.prepareStatement("SELECT \"FILTERID\", \"INTERNALNAME\", \"FILTERNAME\" FROM \"CUSTOMFILTERDETAILS\" WHERE \"FILTERMODULE\" = ?"
                        + " AND (\"ISPUBLIC\" = TRUE OR \"CREATEDBY\" = ? OR \"CREATEDBY\" = 1) ORDER BY \"FILTERID\"")) {
            ps.setString(1, module);
            ps.setObject(2, userId);
            try (ResultSet rs = ps.executeQuery()) {
                // ORDER BY FILTERID together with the LinkedHashMap keeps the filters in id order,
                // with the ids as text keys.
                while (rs.next()) {
                    String internal = rs.getString(2);
                    // An internal name that is null or empty falls back to the display name, e.g.
                    // the row (42, null, "Open") gives "42" → "Open".
                    map.put(String.valueOf(rs.getLong(1)), internal != null && !internal.isEmpty() ? internal : rs.getString(3));
                }
            }
        }
        return map;
    }

    /**
     * Binds the parameters in order to the ? marks and returns the first column of the first row
     * as text, or null when no row matches. Connection, statement and result set are closed on
     * every path.
     */
    private String queryOne(String sql, Object... params) throws Exception
    {
        try (Connection con = RelationalAPI.getInstance().getConnection(); PreparedStatement ps = con.prepareStatement(sql)) {
            for (int i = 0; i < params.length; i++) {
                ps.setObject(i + 1, params[i]);
            }
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? rs.getString(1) : null;
            }
        }
    }

    /** The id (as text) of the module's filter with that internal name or name, or null. */
    public String getFilterIDFromName(String module, String filterName) throws Exception
    {
        // Both name columns are compared with the same text. ORDER BY FILTERID plus queryOne's
        // first-row rule makes the lowest id win when several filters match.
        return queryOne("SELECT \"FILTERID\" FROM \"CUSTOMFILTERDETAILS\" WHERE \"FILTERMODULE\" = ? AND (\"INTERNALNAME\" = ? OR \"FILTERNAME\" = ?) ORDER BY \"FILTERID\"",
                module, filterName, filterName);
    }

    /** The name (internal name when set) of the filter. */
    public String getFilterNameFromID(int filterId) throws Exception
    {
        // COALESCE replaces only a null internal name; an empty one is returned as it is, unlike
        // in getFilterAsMap.
        return queryOne("SELECT COALESCE(\"INTERNALNAME\", \"FILTERNAME\") FROM \"CUSTOMFILTERDETAILS\" WHERE \"FILTERID\" = ?", Long.valueOf(filterId));
    }

    /** The internal name of the module's filter. */
    public String getInternalNameForFilterID(String module, Long filterId) throws Exception
    {
        // Null when the filter is not in that module or has no internal name.
        return queryOne("SELECT \"INTERNALNAME\" FROM \"CUSTOMFILTERDETAILS\" WHERE \"FILTERMODULE\" = ? AND \"FILTERID\" = ?", module, filterId);
    }

    /** The stored criteria of the filter as criteria of the query (null when the filter has none). */
    public Criteria getFilterCriteria(Long filterId, SelectQuery query) throws Exception
    {
        // The row's module picks the entity whose handler converts the criteria; an unknown filter
        // id gives null here and so null overall.
        String module = queryOne("SELECT \"FILTERMODULE\" FROM \"CUSTOMFILTERDETAILS\" WHERE \"FILTERID\" = ?", filterId);
        JSONArray criteria = getFilterCriteriaJSON(filterId);
        return module == null || criteria == null ? null : getFilterCriteria(module, criteria, query);
    }

    /** The stored criteria of the filter (v3 search criteria JSON); null when the filter has none. */
    public JSONArray getFilterCriteriaJSON(Long filterId) throws Exception
    {
        String criteriaJSON = queryOne("SELECT \"CRITERIAJSON\" FROM \"CUSTOMFILTERDETAILS\" WHERE \"FILTERID\" = ?", filterId);
        // Blank stored text counts as no criteria.
        if (criteriaJSON == null || criteriaJSON.trim().isEmpty()) {
            return null;
        }
        String text = criteriaJSON.trim();
        // A single criterion stored as an object is wrapped in a one-element array, e.g.
        // {"field":"status"} becomes [{"field":"status"}], so callers always get an array.
        return text.startsWith("[") ? new JSONArray(text) : new JSONArray().put(new JSONObject(text));
    }

    /** The criteria (v3 search criteria of the module's entity) as criteria of the query. */
    public Criteria getFilterCriteria(String module, JSONArray criteria, SelectQuery query) throws Exception
    {
        Entity entity = Entity.getByName(module);
        APIHandler handler = entity == null ? null : entity.getHandlerInstance();
        // An unknown module, a handler that is not a DefaultEntityHandler, or empty criteria is
        // logged and yields null instead of an exception.
        if (!(handler instanceof DefaultEntityHandler) || criteria == null || criteria.length() == 0) {
            logger.log(Level.INFO, "No criteria conversion for {0}", module);
            return null;
        }
        // RuleParser turns the JSON array into a rule, which the handler maps onto the query's
        // columns.
        return ((DefaultEntityHandler) handler).getCriteria(RuleParser.getRule(criteria), query);
    }

    /** The placeholder's name in the user's language (sdp.placeholder.<name>). */
    public String getI18NValueForPlaceHolders(String placeholder)
    {
        // E.g. "my_site" looks up the key sdp.placeholder.my_site.
        return SDPAPIUtil.getI18NString("sdp.placeholder." + placeholder);
    }

    /**
     * A criterion (with its nested children) on date fields that keep "not set" as a fixed value: "is empty"
     * and "is not empty" become comparisons with that value.
     */
    public static JSONObject modifyDateFieldCriteria(JSONObject criterion, Entity entity, Map<String, Long> emptyValues, List<String> timeDiffFields)
    {
        // Works on a copy made by serializing and parsing, so the caller's criterion and its
        // children are never changed.
        JSONObject copy = new JSONObject(criterion.toString());
        String field = copy.optString("field", null);
        if (field != null && emptyValues.containsKey(field)) {
            Object value = copy.opt("value");
            Object values = copy.opt("values");
            // No value means value and values are both absent or JSON null, or values is an empty
            // array.
            boolean noValue = (value == null || value == JSONObject.NULL) && (values == null || values == JSONObject.NULL
                    || (values instanceof JSONArray && ((JSONArray) values).length() == 0));
            String condition = copy.optString("condition", "");
            // Only "is" and "is not" without a value are rewritten, case-insensitively. E.g.
            // {"field":"due_by","condition":"is"} with emptyValues due_by → 0 gains "value":0.
            // Other conditions and criteria that have a value stay as they are.
            if (noValue && ("is".equalsIgnoreCase(condition) || "is not".equalsIgnoreCase(condition))) {
                copy.put("value", emptyValues.get(field));
            }
        }
        // Children are rewritten by the same method and replaced by a new array, so nested groups
        // at any depth get the same treatment.
        JSONArray children = copy.optJSONArray("children");
        if (children != null) {
            JSONArray modified = new JSONArray();
            for (int i = 0; i < children.length(); i++) {
                modified.put(modifyDateFieldCriteria(children.getJSONObject(i), entity, emptyValues, timeDiffFields));
            }
            copy.put("children", modified);
        }
        return copy;
    }
}
