/*
 * Carries one additional field through an add, change, read or delete, together with the outcome
 * recorded in a StatusMessageForm. The handler fills it from the input, derives the column's data
 * type and size from it, and writes the result back into it. One conversion maps API field type
 * names to stored names, and another maps stored names to column data types. setMaxSize gives a
 * correct size only after the type and length are set. The only database access here reads a
 * field's table from ColumnAliases, and getModuleJSON asks AdditionalFieldHandler which module
 * owns a table.
 */
package com.calvodex.servicedesk.additionalfields;

import com.adventnet.db.api.RelationalAPI;
import com.calvodex.servicedesk.framework.form.StatusMessageForm;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import org.json.JSONObject;

/**
 * An additional (user-defined) field being added, changed, read or deleted: its label, column, types,
 * options and flags, the module it belongs to, and the result of the operation.
 */
public class AdditionalFieldDetails
{
    private Long columnAliasesId;
    private Long entityId;
    private String aliasname;
    private String columnname;
    private String datatype;
    private String fieldtype;
    private String description;
    private Object defaultValue;
    /**
     * Options of a choice field; addUDF stores them in CONFIG_JSON as {"options": [...]}, and null
     * stores SQL NULL.
     */
    private ArrayList pickListValues;
    private boolean picklist_sorted;
    /**
     * Defaults to FALSE. If it is set to null, an update leaves the stored IS_COMMON unchanged,
     * because the handler's UPDATE wraps that value in COALESCE.
     */
    private Boolean iscommon = Boolean.FALSE;
    private Boolean isEncrypted = Boolean.FALSE;
    private Boolean isPII = Boolean.FALSE;
    private Boolean only_numbers = Boolean.FALSE;
    /**
     * Requested text length, where 0 means none given: setMaxSize then falls back to 250, and
     * addUDF stores FIXED_LENGTH as 0.
     */
    private int length;
    /**
     * Column size derived by setMaxSize; it is 0 for every type that is not text.
     */
    private int maxSize;
    private String module;
    private String subModule;
    private String operation;
    private JSONObject listViewInfo;
    /**
     * Page size for listings, where 0 means no trimming. getAdditionalFieldsJSON drops the row
     * read past this count and flags has_more_rows, and viewAllUDF afterwards sets the count to
     * the number of fields it returned.
     */
    private int rowCount;
    /**
     * Stored column names that an update changed; updateUDF always adds ALIASNAME to it.
     */
    private ArrayList updatedParams = new ArrayList();
    /**
     * Starts as an empty form; setResponseObj replaces it rather than editing it.
     */
    private StatusMessageForm responseObj = new StatusMessageForm();

    /** The data type of the column for a field type: numbers for numeric fields, dates for date fields, text otherwise. */
    public String getDataTypeFromFieldType(String fieldType)
    {
        // A missing field type is treated as text.
        if (fieldType == null) {
            return "CHAR";
        }
        switch (fieldType) {
            case "Numeric": return "LONG";
            case "Decimal": case "Currency": case "Percent": return "DOUBLE";
            case "Date/Time": case "Date": return "DATE";
            // Listed separately but mapped like the default case: checkbox and multi-select values
            // are stored as text.
            case "Checkbox": case "Multi Select": return "CHAR";
            default: return "CHAR";
        }
    }

    /** The stored field type for the API's name of it (single line -> Single Line...). */
    public String convertFieldTypeToServerParam(String fieldType)
    {
        if (fieldType == null) {
            return null;
        }
        // The match ignores case and reads underscores as spaces, so "PICK_LIST", "pick list" and
        // "picklist" all give "Pick List".
        switch (fieldType.toLowerCase().replace('_', ' ')) {
            case "single line": case "text": return "Single Line";
            case "multi line": case "textarea": return "Multi Line";
            case "pick list": case "picklist": return "Pick List";
            case "multi select": return "Multi Select";
            case "checkbox": return "Checkbox";
            case "radio": return "Radio";
            case "numeric": return "Numeric";
            case "decimal": return "Decimal";
            case "currency": return "Currency";
            case "percent": return "Percent";
            // Plain dates are stored with the Date/Time type as well.
            case "date/time": case "datetime": case "date": return "Date/Time";
            case "email": return "Email";
            case "phone": return "Phone";
            case "url": return "URL";
            // Names not listed pass through exactly as given, including their case.
            default: return fieldType;
        }
    }

    /** The size of the column for the field's data type (text: the length given, else 250). */
    public void setMaxSize()
    {
        // An explicit data type wins; otherwise one is derived from the field type, so a Numeric
        // field with no data type gets LONG and a size of 0.
        String type = datatype == null ? getDataTypeFromFieldType(fieldtype) : datatype;
        // Text uses the length when it is positive and 250 otherwise: length 100 gives 100, length
        // 0 or a negative length gives 250, and any type other than CHAR gives 0.
        maxSize = "CHAR".equals(type) ? (length > 0 ? length : 250) : 0;
    }

    public int getMaxSize()
    {
        return maxSize;
    }

    /** The table of the additional field with that id (its ColumnAliases row), or null. */
    public String getTableName(Long columnAliasesId) throws Exception
    {
        // Opens its own connection for each call; a null id throws a NullPointerException on
        // unboxing before any query runs.
        try (Connection con = RelationalAPI.getInstance().getConnection();
                PreparedStatement ps = con.prepareStatement("SELECT \"TABLENAME\" FROM \"COLUMNALIASES\" WHERE \"COLUMNALIASESID\" = ?")) {
            ps.setLong(1, columnAliasesId);
            try (ResultSet rs = ps.executeQuery()) {
                // Returns the table of the first row with that id, or null when there is none.
                return rs.next() ? rs.getString(1) : null;
            }
        }
    }

    /** The module (and sub module) whose additional fields live in the table. */
    public JSONObject getModuleJSON(String tableName)
    {
        // AdditionalFieldHandler checks modules in insertion order, so WorkOrder_Fields resolves
        // to request and never to incident.
        String module = AdditionalFieldHandler.getModuleForTable(tableName);
        // sub_module is always JSON null, and an unknown table also gives a JSON null module
        // rather than a missing key.
        return new JSONObject().put("module", module == null ? JSONObject.NULL : module).put("sub_module", JSONObject.NULL);
    }

    /** The result of the operation: message key, status (Success, Error...), parameters and message text. */
    public void setResponseObj(String messageKey, String statusType, List params, String message)
    {
        // A new form is built on every call, so no message, status or parameter from an earlier
        // call carries over.
        responseObj = new StatusMessageForm();
        responseObj.setMessageKey(messageKey);
        responseObj.setStatusType(statusType);
        responseObj.setParamsList(params);
        responseObj.setMessage(message);
    }

    public StatusMessageForm getResponseObj()
    {
        return responseObj;
    }

    public Long getColumnAliasesId() { return columnAliasesId; }
    public void setColumnAliasesId(Long columnAliasesId) { this.columnAliasesId = columnAliasesId; }
    public Long getEntityId() { return entityId; }
    public void setEntityId(Long entityId) { this.entityId = entityId; }
    public String getAliasname() { return aliasname; }
    public void setAliasname(String aliasname) { this.aliasname = aliasname; }
    public String getColumnname() { return columnname; }
    public void setColumnname(String columnname) { this.columnname = columnname; }
    public String getDatatype() { return datatype; }
    public void setDatatype(String datatype) { this.datatype = datatype; }
    public String getFieldtype() { return fieldtype; }
    public void setFieldtype(String fieldtype) { this.fieldtype = fieldtype; }
    public String getDescription() { return description; }
    public void setDescription(String description) { this.description = description; }
    public Object getDefaultValue() { return defaultValue; }
    public void setDefaultValue(Object defaultValue) { this.defaultValue = defaultValue; }
    public ArrayList getPickListValues() { return pickListValues; }
    public void setPickListValues(ArrayList pickListValues) { this.pickListValues = pickListValues; }
    public boolean isPicklist_sorted() { return picklist_sorted; }
    public void setPicklist_sorted(boolean picklist_sorted) { this.picklist_sorted = picklist_sorted; }
    public Boolean isIscommon() { return iscommon; }
    public void setIscommon(Boolean iscommon) { this.iscommon = iscommon; }
    public Boolean getIsEncrypted() { return isEncrypted; }
    public void setIsEncrypted(Boolean isEncrypted) { this.isEncrypted = isEncrypted; }
    public Boolean getIsPII() { return isPII; }
    public void setIsPII(Boolean isPII) { this.isPII = isPII; }
    public Boolean getOnly_numbers() { return only_numbers; }
    public void setOnly_numbers(Boolean only_numbers) { this.only_numbers = only_numbers; }
    public int getLength() { return length; }
    public void setLength(int length) { this.length = length; }
    public String getModule() { return module; }
    public void setModule(String module) { this.module = module; }
    public String getSubModule() { return subModule; }
    public void setSubModule(String subModule) { this.subModule = subModule; }
    public String getOperation() { return operation; }
    public void setOperation(String operation) { this.operation = operation; }
    public JSONObject getListViewInfo() { return listViewInfo; }
    public void setListViewInfo(JSONObject listViewInfo) { this.listViewInfo = listViewInfo; }
    public int getRowCount() { return rowCount; }
    public void setRowCount(int rowCount) { this.rowCount = rowCount; }
    public ArrayList getUpdatedParams() { return updatedParams; }
    public void setUpdatedParams(ArrayList updatedParams) { this.updatedParams = updatedParams; }
}
