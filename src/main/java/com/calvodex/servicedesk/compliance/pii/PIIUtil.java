/*
 * Collects the helpers behind personal-data erasure. The fixed table-to-module map gives a field's
 * module, and the column type from JDBC metadata decides what the field may be overwritten with.
 * The construct methods build the per-field and per-module JSON. getPIIFieldsInfoAsJSON flattens
 * the fields of every base table from PIIServiceDeskUtil into one array. getPIIValueReplacement
 * returns the mask or null for a column type.
 */
package com.calvodex.servicedesk.compliance.pii;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Personal data (PII) fields: which module a table belongs to, the column types, the JSON that describes
 * the fields for the privacy settings, and the value that replaces personal data when it is erased.
 */
public class PIIUtil
{
    private static Logger logger = Logger.getLogger(PIIUtil.class.getName());
    private static PIIUtil piiUtil = null;
    private static final String MASK = "*****";
    /**
     * Filled once in the static block and only read afterwards; a table absent from it has no
     * module.
     */
    private static final Map<String, String> TABLE_MODULES = new HashMap<>();

    static {
        TABLE_MODULES.put("Questions", "SERVICE CATALOG");
        TABLE_MODULES.put("ResourcesQAMapping", "SERVICE CATALOG");
        TABLE_MODULES.put("WorkOrder_Fields", "INCIDENT");
    }

    public static synchronized PIIUtil getInstance()
    {
        if (piiUtil == null) {
            piiUtil = new PIIUtil();
        }
        return piiUtil;
    }

    /** The PII module of the table, or null when the table holds no PII fields. */
    public String getModuleForTableName(String tableName)
    {
        return TABLE_MODULES.get(tableName);
    }

    /** The SQL type name of the table's column, from the database's own metadata. */
    public String getDataTypeForTableColumn(String tableName, String columnName) throws Exception
    {
        try (Connection con = RelationalAPI.getInstance().getConnection()) {
            DatabaseMetaData metaData = con.getMetaData();
            // Both names are upper-cased before the lookup, and the null catalog and schema place
            // no limit on catalog or schema. The first matching column gives the type, and no
            // match gives null.
            try (ResultSet rs = metaData.getColumns(null, null, tableName.toUpperCase(), columnName.toUpperCase())) {
                return rs.next() ? rs.getString("TYPE_NAME") : null;
            }
        }
    }

    /** The module's name in the user's language. */
    public String getDisplayNameForModule(String module, SDResourceBundle bundle)
    {
        // Spaces become underscores, so "SERVICE CATALOG" looks up sdp.pii.module.service_catalog.
        // A missing entry, a null text, the key returned as its own text, or a lookup that throws
        // all fall back to the module text.
        String key = "sdp.pii.module." + module.toLowerCase().replace(' ', '_');
        try {
            String text = bundle.getString(key);
            return text == null || text.equals(key) ? module : text;
        }
        catch (Exception e) {
            return module;
        }
    }

    /** One PII field: where it is kept, its types, its module and its encryption and erase flags. */
    public JSONObject constructPIIFieldJSON(Long fieldId, String fieldName, String tableName, String columnName, String fieldType, String dataType, String module,
            String udfHolder, boolean isEncrypted, boolean toDelete)
    {
        // Builds the common keys through the other overload and then adds FIELD_TYPE, so both
        // shapes share every other key.
        JSONObject json = constructPIIFieldJSON(fieldId, fieldName, tableName, columnName, dataType, module, udfHolder, isEncrypted, toDelete);
        json.put("FIELD_TYPE", fieldType);
        return json;
    }

    /** One PII field: where it is kept, its data type, its module and its encryption and erase flags. */
    public JSONObject constructPIIFieldJSON(Long fieldId, String fieldName, String tableName, String columnName, String dataType, String module, String udfHolder,
            boolean isEncrypted, boolean toDelete)
    {
        // In org.json, put with a null value removes the key, so a null id, name, table, column,
        // type or module leaves that key out. putOpt likewise skips a null udfHolder.
        JSONObject json = new JSONObject();
        json.put("FIELD_ID", fieldId);
        json.put("FIELD_NAME", fieldName);
        json.put("TABLE_NAME", tableName);
        json.put("COLUMN_NAME", columnName);
        json.put("FIELD_DATA_TYPE", dataType);
        json.put("MODULE", module);
        json.putOpt("UDF_HOLDER", udfHolder);
        json.put("IS_ENCRYPTED", isEncrypted);
        json.put("TO_DELETE", toDelete);
        return json;
    }

    /** The module with its display name and PII fields: {module: {DISPLAY_NAME, FIELDS}}. */
    public JSONObject constructJSONObjectForModule(String module, JSONArray fields, String displayName)
    {
        // For example, module INCIDENT with display name Incident gives {"INCIDENT":
        // {"DISPLAY_NAME": "Incident", "FIELDS": [...]}}.
        return new JSONObject().put(module, new JSONObject().put("DISPLAY_NAME", displayName).put("FIELDS", fields));
    }

    /** All PII fields of all modules, under PII_FIELDS (for the settings page when forUI). */
    public JSONObject getPIIFieldsInfoAsJSON(boolean forUI) throws Exception
    {
        JSONArray all = new JSONArray();
        // Display names come from the resource bundle of the current user.
        SDResourceBundle bundle = new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId());
        HashMap fieldsInfo = PIIServiceDeskUtil.getInstance().getPIIFieldsInfo();
        for (Iterator it = fieldsInfo.keySet().iterator(); it.hasNext();) {
            String baseTable = (String) it.next();
            com.adventnet.persistence.DataObject dataObject = (com.adventnet.persistence.DataObject) fieldsInfo.get(baseTable);
            // A base table with no data object, or with an empty one, adds nothing.
            if (dataObject == null || dataObject.isEmpty()) {
                continue;
            }
            // forUI passes "UI", otherwise "System", on to the array builder. Every element of
            // each returned array is appended, so the result is one flat list, and a null array
            // adds nothing.
            JSONArray fields = PIIServiceDeskUtil.getInstance().getPIIFieldsJSONArray(baseTable, dataObject, bundle, forUI ? "UI" : "System");
            for (int i = 0; fields != null && i < fields.length(); i++) {
                all.put(fields.get(i));
            }
        }
        logger.log(Level.FINE, "{0} PII modules", all.length());
        return new JSONObject().put("PII_FIELDS", all);
    }

    /** The text that replaces erased personal data. */
    public String getPIIValueReplacement()
    {
        return MASK;
    }

    /** The value that replaces erased personal data in a column of the type: the mask for text, nothing for other types. */
    public Object getPIIValueReplacement(String dataType)
    {
        // The type is matched by substring after upper-casing. VARCHAR, NCHAR, CLOB and LONGTEXT
        // get the mask, while BIGINT, a date type or a null type get null.
        String type = dataType == null ? "" : dataType.toUpperCase();
        if (type.contains("CHAR") || type.contains("CLOB") || type.contains("TEXT")) {
            return MASK;
        }
        return null;
    }
}
