/*
 * Records audit entries for changes to admin settings. Each populate method builds one
 * AdminAuditHistory row through newHistoryRow and attaches one AdminAuditHistoryDiff row per
 * changed column through addDiffRow. It then writes them all with a single add on one DataObject.
 * Changes arrive either as ready FieldDiffs or are found by comparing two DataObjects row by row.
 * For key-value settings such as GlobalConfig, getFieldDiffForNonEntities first turns the rows
 * into FieldDiffs. All value comparisons go through asText, so values of different types with the
 * same text count as equal.
 */
package com.calvodex.servicedesk.v3api.utils;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Audit trail of admin settings: one AdminAuditHistory row per change (module, entity id, operation, who, when,
 * from where) with one AdminAuditHistoryDiff row per changed field (column, previous and current value).
 */
public class AdminAuditHistoryUtil
{
    private static Logger logger = Logger.getLogger(AdminAuditHistoryUtil.class.getName());
    private static AdminAuditHistoryUtil adminAuditHistoryUtil = null;

    /**
     * Lazily created singleton, synchronized on the class; the instance holds no state.
     */
    public static synchronized AdminAuditHistoryUtil getInstance()
    {
        if (adminAuditHistoryUtil == null) {
            adminAuditHistoryUtil = new AdminAuditHistoryUtil();
        }
        return adminAuditHistoryUtil;
    }

    /** The audit parameters: operation (add, edit, delete...), module, the entity's id and an optional description of the new value. */
    public static HashMap<String, Object> getParamMapForAdminAudit(String operation, String module, Long entityId, String currentValue)
    {
        HashMap<String, Object> map = new HashMap<>();
        map.put("operation", operation);
        map.put("module", module);
        map.put("entityId", entityId);
        // Left out when null, so populateAdminAuditHistory adds no extra diff row for it.
        if (currentValue != null) {
            map.put("currentValue", currentValue);
        }
        return map;
    }

    /**
     * ENTITY falls back to the module, and ENTITYID falls back to params' entityId when the caller
     * passes none. The owner, time, client IP and user agent come from the current request
     * context.
     */
    private Row newHistoryRow(Map params, Object entityId)
    {
        Row historyRow = new Row("AdminAuditHistory");
        String module = (String) params.get("module");
        historyRow.set("MODULE", module);
        historyRow.set("ENTITY", params.get("entity") != null ? params.get("entity") : module);
        historyRow.set("ENTITYID", entityId != null ? entityId : params.get("entityId"));
        historyRow.set("OPERATION", params.get("operation"));
        historyRow.set("OPERATIONOWNERID", SDPAPIUtil.getLoggedInUser());
        historyRow.set("OPERATIONTIME", Long.valueOf(System.currentTimeMillis()));
        historyRow.set("IPADDRESS", APIContext.getClientIP());
        historyRow.set("USERAGENT", APIContext.getUserAgent());
        // A missing helpdesk context does not stop the audit: the failure is logged at FINE and
        // the row is written without HELPDESKID.
        try {
            historyRow.set("HELPDESKID", MDHThreadLocal.getHelpdesk());
        }
        catch (Exception e) {
            logger.log(Level.FINE, "No helpdesk in context", e);
        }
        return historyRow;
    }

    /**
     * JSONObject.NULL counts as null, so a JSON null and an absent value compare equal. Anything
     * else becomes its toString text, so Long 5 and "5" both give "5".
     */
    private static String asText(Object value)
    {
        if (value == null || value == JSONObject.NULL) {
            return null;
        }
        return value.toString();
    }

    private void addDiffRow(DataObject dataObject, Row historyRow, String column, Object oldValue, Object newValue) throws Exception
    {
        Row diffRow = new Row("AdminAuditHistoryDiff");
        // Links the diff to its parent through the HISTORYID held by the history row; both rows go
        // into the same DataObject.
        diffRow.set("HISTORYID", historyRow.get("HISTORYID"));
        diffRow.set("COLUMNNAME", column);
        diffRow.set("PREV_VALUE", asText(oldValue));
        diffRow.set("CURRENT_VALUE", asText(newValue));
        dataObject.addRow(diffRow);
    }

    /** Writes one audit entry with the field changes (which may be none, as for a plain action). */
    public void populateAdminAuditHistory(List<FieldDiff> fieldDiffs, EntityBeanObject bean, Map params) throws Exception
    {
        // The bean's id is parsed from its text, so a non-numeric id throws NumberFormatException
        // before anything is written.
        Object entityId = bean != null && bean.has("id") ? Long.valueOf(bean.get("id").toString()) : null;
        DataObject dataObject = DataAccessUtil.getInstance().constructDataObject();
        Row historyRow = newHistoryRow(params, entityId);
        dataObject.addRow(historyRow);
        if (fieldDiffs != null) {
            for (FieldDiff diff : fieldDiffs) {
                addDiffRow(dataObject, historyRow, diff.getFieldOrColName(), diff.getOldValue(), diff.getNewValue());
            }
        }
        // A description from getParamMapForAdminAudit becomes one more diff, whose column is the
        // module name and which has no previous value.
        if (params.get("currentValue") != null) {
            addDiffRow(dataObject, historyRow, (String) params.get("module"), null, params.get("currentValue"));
        }
        DataAccessUtil.getInstance().add(dataObject);
    }

    /**
     * Writes one audit entry for the rows that differ between the old and new DataObjects: a changed column
     * of a row with the same key, every column of a row that is only in the new one (added) or only in the old
     * one (deleted).
     */
    public void populateAdminAuditHistory(DataObject newDO, DataObject oldDO, Map params) throws Exception
    {
        DataObject dataObject = DataAccessUtil.getInstance().constructDataObject();
        Object entityId = params.get("entityId");
        Row historyRow = newHistoryRow(params, entityId);
        dataObject.addRow(historyRow);
        // Tables of the new DataObject come first, then the tables found only in the old one, each
        // listed once.
        List<String> tables = new ArrayList<>();
        if (newDO != null) {
            tables.addAll(newDO.getTableNames());
        }
        if (oldDO != null) {
            for (Object t : oldDO.getTableNames()) {
                if (!tables.contains(t)) {
                    tables.add((String) t);
                }
            }
        }
        for (String table : tables) {
            List<Row> newRows = rows(newDO, table);
            List<Row> oldRows = rows(oldDO, table);
            // A row with no match in the old DataObject is compared against null, so every
            // non-null column of an added row is recorded.
            for (Row newRow : newRows) {
                Row oldRow = findSameKey(oldRows, newRow);
                for (Object c : newRow.getColumns()) {
                    String column = (String) c;
                    Object oldValue = oldRow == null ? null : oldRow.get(column);
                    Object newValue = newRow.get(column);
                    if (!Objects.equals(asText(oldValue), asText(newValue))) {
                        addDiffRow(dataObject, historyRow, column, oldValue, newValue);
                    }
                }
            }
            // Rows with no match in the new DataObject were deleted: each of their non-null
            // columns is recorded with a null current value.
            for (Row oldRow : oldRows) {
                if (findSameKey(newRows, oldRow) == null) {
                    for (Object c : oldRow.getColumns()) {
                        if (oldRow.get((String) c) != null) {
                            addDiffRow(dataObject, historyRow, (String) c, oldRow.get((String) c), null);
                        }
                    }
                }
            }
        }
        DataAccessUtil.getInstance().add(dataObject);
    }

    /**
     * An absent DataObject or table yields an empty list, so callers need no null checks.
     */
    private static List<Row> rows(DataObject dataObject, String table) throws Exception
    {
        List<Row> list = new ArrayList<>();
        if (dataObject != null && dataObject.containsTable(table)) {
            for (Iterator it = dataObject.getRows(table); it.hasNext();) {
                list.add((Row) it.next());
            }
        }
        return list;
    }

    /**
     * Rows match when every primary key column has the same text. Without primary key columns, a
     * candidate is taken only when the list holds exactly one row. For example, a single keyless
     * row on each side is paired, but with two keyless candidates nothing matches.
     */
    private static Row findSameKey(List<Row> rows, Row row)
    {
        List pkColumns = row.getPKColumns();
        for (Row candidate : rows) {
            // An empty or missing key list starts as no match, and the key loop cannot turn it
            // into one.
            boolean same = pkColumns != null && !pkColumns.isEmpty();
            for (Object pk : pkColumns == null ? new ArrayList<>() : pkColumns) {
                if (!Objects.equals(asText(candidate.get((String) pk)), asText(row.get((String) pk)))) {
                    same = false;
                    break;
                }
            }
            if (same || (pkColumns == null || pkColumns.isEmpty()) && rows.size() == 1) {
                return candidate;
            }
        }
        return null;
    }

    /**
     * How global config settings are compared: table GlobalConfig, rows told apart by PARAMETER, value in
     * PARAMVALUE, and for each audited module the parameters that belong to it.
     */
    public static JSONObject getJsonForGlobalConfig(JSONObject moduleParameters)
    {
        // The result is the config read by getFieldDiffForNonEntities; moduleParameters maps each
        // module name to the parameter names audited for it.
        return new JSONObject().put("table", "GlobalConfig").put("keyColumn", "PARAMETER").put("valueColumn", "PARAMVALUE").put("fields", moduleParameters);
    }

    /** The changes of the named settings between two DataObjects of rows that are no entities (as described by {@link #getJsonForGlobalConfig}). */
    public static ArrayList<FieldDiff> getFieldDiffForNonEntities(DataObject oldDO, DataObject newDO, JSONObject config) throws Exception
    {
        ArrayList<FieldDiff> diffs = new ArrayList<>();
        String table = config.getString("table");
        String keyColumn = config.getString("keyColumn");
        String valueColumn = config.getString("valueColumn");
        JSONObject fields = config.getJSONObject("fields");
        for (Iterator<String> it = fields.keys(); it.hasNext();) {
            String module = it.next();
            Object params = fields.get(module);
            // The module's names may be a JSONArray or a Java collection; a collection is wrapped
            // in a JSONArray.
            JSONArray names = params instanceof JSONArray ? (JSONArray) params : new JSONArray((java.util.Collection) params);
            for (int i = 0; i < names.length(); i++) {
                String name = names.getString(i);
                // A parameter missing on one side counts as null, so a parameter added or removed
                // between the two DataObjects is reported.
                Object oldValue = valueOf(rows(oldDO, table), keyColumn, valueColumn, name);
                Object newValue = valueOf(rows(newDO, table), keyColumn, valueColumn, name);
                if (!Objects.equals(asText(oldValue), asText(newValue))) {
                    // The diff name joins the module and the lower-cased parameter, so module m
                    // with parameter PARAM_A gives m.param_a.
                    diffs.add(new FieldDiff(module + "." + name.toLowerCase(), oldValue, newValue));
                }
            }
        }
        return diffs;
    }

    private static Object valueOf(List<Row> rows, String keyColumn, String valueColumn, String key)
    {
        for (Row row : rows) {
            // The first row whose key column text equals the key wins; later rows with the same
            // key are ignored.
            if (key.equals(asText(row.get(keyColumn)))) {
                return row.get(valueColumn);
            }
        }
        return null;
    }

    /** For yes/no settings the previous value says nothing beyond the new one: it is dropped. */
    public static void removeOldValuesForBooleanData(List<FieldDiff> diffs)
    {
        // Entries are replaced in place, keeping the list's order and size. Only the new value is
        // checked, without regard to case, so TRUE or False qualify but yes does not.
        for (int i = 0; i < diffs.size(); i++) {
            FieldDiff diff = diffs.get(i);
            String value = asText(diff.getNewValue());
            if ("true".equalsIgnoreCase(value) || "false".equalsIgnoreCase(value)) {
                diffs.set(i, new FieldDiff(diff.getFieldOrColName(), null, diff.getNewValue()));
            }
        }
    }
}
