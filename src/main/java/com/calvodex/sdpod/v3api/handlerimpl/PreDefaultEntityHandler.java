/*
 * Sits between the abstract entity handler and the default one. It maps path words to the default
 * custom operations and fills the API-to-column maps used for history and history diffs. It also
 * supplies the default role check and declares the row readers subclasses must provide. Finally,
 * it fills ${...} variables in text from a record's JSON, walking dotted paths and using a
 * reference's display value.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.AbstractEntityHandler;

/**
 * The layer under the default entity handler: the operations every entity takes besides plain
 * CRUD, the default authorization check, partial data and variable replacement.
 */
public abstract class PreDefaultEntityHandler extends AbstractEntityHandler
{
    /** Custom operations every entity takes (the path word after the entity, with or without a leading underscore). */
    public enum DefaultOperations
    {
        ALLOWED_VALUES("_allowed_values"), ALLOWED_VALUES_FOR_FIELDS("_allowed_values_for_fields"), METAINFO("_metainfo"),
        MOVE_TO_TRASH("move_to_trash"), RESTORE_FROM_TRASH("restore_from_trash"), TOTAL_COUNT("_total_count"), HISTORY("_history");

        private final String operationName;

        DefaultOperations(String operationName)
        {
            this.operationName = operationName;
        }

        public String getOperationName()
        {
            return operationName;
        }

        /** The default operation a path word names, or null. */
        public static DefaultOperations getOperation(String name)
        {
            if (name == null) {
                return null;
            }
            // A leading underscore is dropped from both the word and each operation name, and case
            // is ignored. So "_history", "History" and "HISTORY" all find HISTORY, and
            // "_move_to_trash" finds MOVE_TO_TRASH.
            String n = name.startsWith("_") ? name.substring(1) : name;
            for (DefaultOperations op : values()) {
                String o = op.operationName.startsWith("_") ? op.operationName.substring(1) : op.operationName;
                if (o.equalsIgnoreCase(n)) {
                    return op;
                }
            }
            return null;
        }
    }

    protected static final Logger LOGGER = Logger.getLogger(PreDefaultEntityHandler.class.getName());
    /**
     * A variable name may hold only letters, digits, underscores and dots; "${a b}" is not matched
     * and stays in the text as written.
     */
    private static final Pattern VARIABLE = Pattern.compile("\\$\\{([A-Za-z0-9_.]+)\\}");

    /**
     * Maps the API field names of a history record to the columns of the entity's history table;
     * filled in the constructor.
     */
    protected Map<String, String> historyColumns = new HashMap<>();
    protected Map<String, String> historyDiffColumns = new HashMap<>();

    protected PreDefaultEntityHandler(Entity entity)
    {
        super(entity);
        historyColumns.put("id", "HISTORYID");
        historyColumns.put("operation", "OPERATION");
        historyColumns.put("operation_owner", "OPERATIONOWNERID");
        historyColumns.put("operation_time", "OPERATIONTIME");
        historyColumns.put("description", "DESCRIPTION");
        // The history row's link to its record is keyed by the entity name, and is added only when
        // the entity names such a column.
        if (entity != null && entity.getHistoryFKCol() != null) {
            historyColumns.put(entity.getName(), entity.getHistoryFKCol());
        }
        historyDiffColumns.put("id", "HISTORYID");
        historyDiffColumns.put("field", "COLUMNNAME");
        historyDiffColumns.put("old_value", "PREV_VALUE");
        historyDiffColumns.put("new_value", "CURRENT_VALUE");
        // Encrypted old and new values map to the same columns as plain ones.
        historyDiffColumns.put("old_encrypted_value", "PREV_VALUE");
        historyDiffColumns.put("new_encrypted_value", "CURRENT_VALUE");
    }

    /**
     * The default check: a call needs a signed-in user, and when the metadata names roles for the
     * operation the user must hold one of them.
     */
    public boolean isAuthorized(AuthInfo info, JSONArray definedRoles, EntityBeanObject eob, APIRequest apiRequest) throws Exception
    {
        // A call without a user is refused before any role is looked at.
        if (apiRequest.userId == null) {
            return false;
        }
        // When no roles are defined, any signed-in user passes.
        if (definedRoles == null || definedRoles.length() == 0) {
            return true;
        }
        for (int i = 0; i < definedRoles.length(); i++) {
            // Roles are tried in order, and the first one the user holds ends the search.
            if (HdServiceDeskUtil.getInstance().isUserContainsRole(definedRoles.getString(i), apiRequest.userId)) {
                return true;
            }
        }
        return false;
    }

    /** The entity's JSON for an id (untransformed); null when there is no such row. */
    public abstract EntityBeanObject get(Long id) throws Exception;

    public abstract EntityBeanObject get(Long id, com.adventnet.persistence.DataObject dobj) throws Exception;

    protected abstract void addHistoryForChildUpdate(Long id, Entity childEntity, String operationName, String desc, java.util.List<com.calvodex.sdpod.v3api.FieldDiff> differingValues, com.adventnet.persistence.DataObject newdo, Map<String, Long> entityIDMap, JSONObject additionalInfo) throws Exception;

    /** The id and the partial (reference) fields of one row; null when there is no such row. */
    public abstract EntityBeanObject getPartialData(Long id) throws Exception;

    /** The partial data of a row of the entity (a handler serving several entities reads it as that one). */
    public EntityBeanObject getPartialData(Entity refEntity, Long id) throws Exception
    {
        // This default ignores refEntity and reads the row as this handler's own entity.
        return getPartialData(id);
    }

    /**
     * Replaces ${field} and ${field.sub} in the text with the bean's values (reference fields by
     * their name), HTML-encoded when asked.
     */
    public String replaceVariables(Long eid, String toReplace, EntityBeanObject entityObj, boolean encode) throws Exception
    {
        // Null text, or no bean, returns the text unchanged.
        if (toReplace == null || entityObj == null) {
            return toReplace;
        }
        Matcher m = VARIABLE.matcher(toReplace);
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            String value = getValueToReplace(m.group(1), entityObj, encode);
            // quoteReplacement keeps a "$" or "\" in a value from being read as a group reference;
            // a null value simply removes the variable.
            m.appendReplacement(sb, Matcher.quoteReplacement(value == null ? "" : value));
        }
        m.appendTail(sb);
        return sb.toString();
    }

    protected String getValueToReplace(String colName, EntityBeanObject entityObj, boolean encode) throws Exception
    {
        Object cur = entityObj;
        // Each dotted part steps one level into the JSON; reaching a non-object before the last
        // part ends with an empty result.
        for (String part : colName.split("\\.")) {
            if (!(cur instanceof JSONObject)) {
                cur = null;
                break;
            }
            cur = ((JSONObject) cur).opt(part);
        }
        if (cur instanceof JSONObject) {
            JSONObject o = (JSONObject) cur;
            // A reference object stands for its display_value, else its name, else its value:
            // {"name":"High","id":3} gives "High".
            cur = o.has("display_value") ? o.opt("display_value") : o.has("name") ? o.opt("name") : o.opt("value");
        }
        // A missing value or JSON null becomes an empty string.
        if (cur == null || JSONObject.NULL.equals(cur)) {
            return "";
        }
        String s = cur.toString();
        if (encode) {
            // The ampersand is replaced first so the entities added by the later replacements are
            // not escaped again; with encode, "a<b & c" becomes "a&lt;b &amp; c".
            s = s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&#39;");
        }
        return s;
    }
}
