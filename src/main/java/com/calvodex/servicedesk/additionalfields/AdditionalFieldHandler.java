/*
 * Runs the additional-field operations of one module directly against the database. MODULES maps
 * the module to its fields table and handler. An operation checks its input with an init method
 * and asks the module's UDF agent to authorize the change. It then writes the column and the
 * ColumnAliases row over JDBC, drops the ColumnAliases cache and tells the agent what changed.
 * udfFieldObj carries input and result, initSuccessful carries the check outcome, and viewedField
 * carries a read field to constructAPIResponse. An agent's refusal leaves as a WrappedException;
 * any other failure is logged and becomes an error response and false.
 */
package com.calvodex.servicedesk.additionalfields;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.cache.CacheManager;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WOTemplateUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handlerimpl.DefaultEntityHandler;
import com.calvodex.sdpod.v3api.listener.EntityEvent;
import com.calvodex.sdpod.v3api.listener.EventType;
import com.calvodex.servicedesk.framework.form.StatusMessageForm;
import com.calvodex.servicedesk.utils.DynamicColumnUtil;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Additional (user-defined) fields of a module. A field is a ColumnAliases row (label, table, column, types
 * and flags) and a column of the module's fields table (WorkOrder_Fields for requests...), named by its
 * data type and number (UDF_CHAR1, UDF_LONG2...). Adding a field adds the column; deleting it removes the
 * ColumnAliases row. Each change is first allowed by the module's UDF agent, which is then told of it.
 * Module handlers extend this class; the servlets and the v3 udf_field entity call the operations by name.
 */
public class AdditionalFieldHandler
{
    private static Logger logger = Logger.getLogger(AdditionalFieldHandler.class.getName());
    /**
     * Keys are lowercase and every lookup lowercases its argument, so "Request" and "REQUEST" find
     * the same entry. Insertion order decides which key getModuleForTable returns when two modules
     * share a table.
     */
    private static final Map<String, String[]> MODULES = new LinkedHashMap<>();

    static {
        // module -> fields table, handler class
        MODULES.put("request", new String[] { "WorkOrder_Fields", RequestAdditionalFieldHandler.class.getName() });
        // the v2 API names the request module's fields "incident" (request templates' fields)
        MODULES.put("incident", new String[] { "WorkOrder_Fields", RequestAdditionalFieldHandler.class.getName() });
        MODULES.put("checklist", new String[] { "Checklist_Fields", ChecklistAdditionalFieldHandler.class.getName() });
        // Modules without a handler class of their own name this base class.
        MODULES.put("project", new String[] { "Project_Fields", AdditionalFieldHandler.class.getName() });
        MODULES.put("worklog", new String[] { "WorkLog_Fields", AdditionalFieldHandler.class.getName() });
        MODULES.put("change", new String[] { "Change_Fields", AdditionalFieldHandler.class.getName() });
        MODULES.put("problem", new String[] { "Problem_Fields", AdditionalFieldHandler.class.getName() });
        MODULES.put("task", new String[] { "Task_Fields", AdditionalFieldHandler.class.getName() });
        MODULES.put("release", new String[] { "Release_Fields", AdditionalFieldHandler.class.getName() });
    }

    /**
     * Input and output of every operation: the init methods, readField and the response builders
     * all read it or write to it.
     */
    protected AdditionalFieldDetails udfFieldObj;
    /**
     * Its table name is null for an unknown module, which makes initAddUdf fail. readField then
     * takes the table of the field it reads.
     */
    protected UDFTable udfTableObj;
    protected Map<String, String> serverToClientParam = new HashMap<>();
    protected int maxRadioOptions = 10;
    /**
     * Limit that initAddUdf compares with the table's current ColumnAliases row count; with the
     * default of 500, an add is refused once the table already holds 500 rows.
     */
    protected int maxUDFCount = 500;
    private String entityName;
    /**
     * Result of the most recent init method; each operation returns false right after its init
     * call when this is false.
     */
    private boolean initSuccessful = true;
    /**
     * Text of the last system log entry; addUDF and deleteUDF replace it before they log.
     */
    private StringBuffer sysLog = new StringBuffer();
    /**
     * Set only by viewUDF; once set, constructAPIResponse answers with this field whatever
     * operation came before.
     */
    private JSONObject viewedField;

    /** The fields table of a module. */
    public static class UDFTable
    {
        private final String tableName;

        public UDFTable(String tableName)
        {
            this.tableName = tableName;
        }

        public String getTableNameForUDF()
        {
            return tableName;
        }
    }

    public AdditionalFieldHandler()
    {
        // Uses the request module and a new, empty set of field details.
        this(new AdditionalFieldDetails(), "request");
    }

    public AdditionalFieldHandler(AdditionalFieldDetails udfFieldObj, String entityName)
    {
        this.udfFieldObj = udfFieldObj;
        this.entityName = entityName;
        // A null or unknown entity gives a UDFTable with a null table name instead of an
        // exception.
        String[] module = MODULES.get(entityName == null ? "" : entityName.toLowerCase());
        this.udfTableObj = new UDFTable(module == null ? null : module[0]);
        serverToClientParam.put("name", "ALIASNAME");
        serverToClientParam.put("type", "FIELD_TYPE");
        serverToClientParam.put("id", "COLUMNALIASESID");
    }

    /** The handler class of the module's additional fields, or null when the module has none. */
    public static String getModuleHandler(String module)
    {
        // A null or unknown module gives null.
        String[] entry = module == null ? null : MODULES.get(module.toLowerCase());
        return entry == null ? null : entry[1];
    }

    /** The module's additional field settings (table, handler, allowed field types), or null when it has none. */
    public static JSONObject getUdfEntityJson(String module)
    {
        String[] entry = module == null ? null : MODULES.get(module.toLowerCase());
        if (entry == null) {
            return null;
        }
        // The same fourteen stored type names apply to every module, and they are exactly the
        // names that convertFieldTypeToServerParam produces.
        JSONArray allowed = new JSONArray(new String[] { "Single Line", "Multi Line", "Pick List", "Multi Select", "Checkbox", "Radio", "Numeric", "Decimal",
                "Currency", "Percent", "Date/Time", "Email", "Phone", "URL" });
        return new JSONObject().put("table", entry[0]).put("handler", entry[1]).put("allowed_fields", allowed);
    }

    /** The module whose fields table this is, or null. */
    static String getModuleForTable(String tableName)
    {
        for (Map.Entry<String, String[]> entry : MODULES.entrySet()) {
            // Compared without regard to case; a null table name matches nothing and gives null.
            if (entry.getValue()[0].equalsIgnoreCase(tableName)) {
                return entry.getKey();
            }
        }
        return null;
    }

    /** The elements of the array as a list. */
    public static ArrayList populateListFromJsonArray(JSONArray array)
    {
        ArrayList list = new ArrayList();
        // A null array gives an empty list. Elements are added as they are, so a JSON null arrives
        // as JSONObject.NULL.
        for (int i = 0; array != null && i < array.length(); i++) {
            list.add(array.get(i));
        }
        return list;
    }

    public String getEntity_Name()
    {
        return entityName;
    }

    public boolean getIsInitSuccessful()
    {
        return initSuccessful;
    }

    public void setInitSuccessful(boolean initSuccessful)
    {
        this.initSuccessful = initSuccessful;
    }

    public StringBuffer getSysLog()
    {
        return sysLog;
    }

    public void setSysLog(StringBuffer sysLog)
    {
        this.sysLog = sysLog;
    }

    public void setMaxUDFCount(int maxUDFCount)
    {
        this.maxUDFCount = maxUDFCount;
    }

    public void setMaxOptionsForRadioUDF(int maxOptions)
    {
        this.maxRadioOptions = maxOptions;
    }

    /** The number of options a radio field may have (10 unless a module sets it). */
    public void setMaxCountForRadio()
    {
    }

    /** Writes a system log entry for the module. */
    public void populateSystemErrorLog(String module, StringBuffer message, int type, int action)
    {
        try {
            // Written under the AdditionalFields category; a failure here is only logged at FINE
            // and leaves the operation's result unchanged.
            ServiceDeskUtil.getInstance().populateSystemLog("AdditionalFields", module, message.toString(), "", type, action);
        }
        catch (Exception e) {
            logger.log(Level.FINE, "System log failed", e);
        }
    }

    /**
     * Binds each parameter in order with setObject and returns the first column of the first row,
     * or 0 when the query returns no row.
     */
    private int count(String sql, Object... params) throws Exception
    {
        try (Connection con = RelationalAPI.getInstance().getConnection(); PreparedStatement ps = con.prepareStatement(sql)) {
            for (int i = 0; i < params.length; i++) {
                ps.setObject(i + 1, params[i]);
            }
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? rs.getInt(1) : 0;
            }
        }
    }

    /** Whether no other field of the table has the label. */
    public boolean isUdfNameAvailable()
    {
        try {
            Long id = udfFieldObj.getColumnAliasesId();
            // The label is compared without regard to case, so "Priority" clashes with "PRIORITY".
            // The field's own row is excluded by its id, so an update that keeps its label passes;
            // a field without an id is compared against -1.
            return count("SELECT COUNT(*) FROM \"COLUMNALIASES\" WHERE \"TABLENAME\" = ? AND UPPER(\"ALIASNAME\") = UPPER(?) AND \"COLUMNALIASESID\" <> ?",
                    udfTableObj.getTableNameForUDF(), udfFieldObj.getAliasname(), id == null ? Long.valueOf(-1) : id) == 0;
        }
        catch (Exception e) {
            // A failed query reports the label as taken, so initAddUdf and initUpdateUdf refuse
            // the change.
            logger.log(Level.WARNING, "Label check failed", e);
            return false;
        }
    }

    /** Checks an addition: the module has a fields table, the label is free, and the field count is under the limit. */
    protected void initAddUdf()
    {
        // Fails when the module has no fields table or the label is null or only blanks, such as "
        // ".
        initSuccessful = udfTableObj.getTableNameForUDF() != null && udfFieldObj.getAliasname() != null && !udfFieldObj.getAliasname().trim().isEmpty();
        if (!initSuccessful) {
            udfFieldObj.setResponseObj("sdp.admin.udf.unexpected.error", "Error", null, null);
            return;
        }
        // The label is checked before the count, so a duplicate label is the reported error even
        // when the limit is also reached.
        if (!isUdfNameAvailable()) {
            udfFieldObj.setResponseObj("sdp.admin.udf.aliasname.duplicate.msg", "Error", null, null);
            initSuccessful = false;
            return;
        }
        try {
            // Counts every ColumnAliases row of the table, not only rows written with IS_UDF.
            if (count("SELECT COUNT(*) FROM \"COLUMNALIASES\" WHERE \"TABLENAME\" = ?", udfTableObj.getTableNameForUDF()) >= maxUDFCount) {
                udfFieldObj.setResponseObj("sdp.admin.udf.max.count.reached", "Error", null, null);
                initSuccessful = false;
            }
        }
        catch (Exception e) {
            // A failed count refuses the add without setting a message, so the response form stays
            // as it was.
            initSuccessful = false;
        }
    }

    /** Checks a change: the field exists and its new label is free. */
    protected void initUpdateUdf()
    {
        // Only an id is needed here. A null label skips the label check, and the update's COALESCE
        // then keeps the stored label.
        initSuccessful = udfFieldObj.getColumnAliasesId() != null;
        if (initSuccessful && udfFieldObj.getAliasname() != null && !isUdfNameAvailable()) {
            udfFieldObj.setResponseObj("sdp.admin.udf.aliasname.duplicate.msg", "Error", null, null);
            initSuccessful = false;
        }
    }

    /** Checks a deletion: the field exists; reads its column and type. */
    protected void initDeleteUdf()
    {
        // A successful readField also loads the column, the type, any missing label and, for an
        // unknown module, the table into the field details; deleteUDF's log entry then uses that
        // label.
        initSuccessful = udfFieldObj.getColumnAliasesId() != null && readField(udfFieldObj.getColumnAliasesId()) != null;
        if (!initSuccessful) {
            udfFieldObj.setResponseObj("sdp.admin.requesttemplate.new.udffield.delete.failure", "Error", null, null);
        }
    }

    /**
     * Reads every ColumnAliases column into JSON under the label the driver reports, with SQL NULL
     * stored as JSONObject.NULL. A missing row or any failure gives null.
     */
    private JSONObject readField(Long columnAliasesId)
    {
        try (Connection con = RelationalAPI.getInstance().getConnection();
                PreparedStatement ps = con.prepareStatement("SELECT * FROM \"COLUMNALIASES\" WHERE \"COLUMNALIASESID\" = ?")) {
            ps.setLong(1, columnAliasesId);
            try (ResultSet rs = ps.executeQuery()) {
                if (!rs.next()) {
                    return null;
                }
                JSONObject json = new JSONObject();
                for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
                    json.put(rs.getMetaData().getColumnLabel(i), rs.getObject(i) == null ? JSONObject.NULL : rs.getObject(i));
                }
                udfFieldObj.setColumnname(json.optString("COLUMNNAME", null));
                udfFieldObj.setFieldtype(json.optString("FIELD_TYPE", null));
                // A label from the caller is kept; only a missing label is filled from the row.
                if (udfFieldObj.getAliasname() == null) {
                    udfFieldObj.setAliasname(json.optString("ALIASNAME", null));
                }
                // The module's table wins, and the row's table is used only when the handler was
                // built for an unknown module.
                if (udfTableObj.getTableNameForUDF() == null) {
                    udfTableObj = new UDFTable(json.optString("TABLENAME", null));
                }
                return json;
            }
        }
        catch (Exception e) {
            logger.log(Level.WARNING, "Field lookup failed", e);
            return null;
        }
    }

    /** The module's UDF agent: who may change its fields, and what follows a change. */
    public DefaultUDFAgent getUDFAgent()
    {
        // A new agent is built on every call, so authorizeChange and changeMade each get their own
        // instance. Modules not listed here, request and change among them, get the default agent.
        String module = entityName == null ? "" : entityName.toLowerCase();
        switch (module) {
            case "problem": return new ProblemUDFAgent(module);
            case "project": return new ProjectUDFAgent(module);
            case "task": return new TaskUDFAgent(module);
            case "release": return new ReleaseUDFAgent(module);
            default: return new DefaultUDFAgent(module);
        }
    }

    /** The field as the v3 API reads it (udf_field), or null before it is added. */
    private EntityBeanObject getFieldBean() throws Exception
    {
        Long id = udfFieldObj.getColumnAliasesId();
        // A null id, as there is before an add, gives null without any lookup.
        return id == null ? null : ((DefaultEntityHandler) Entity.getByName("udf_field").getHandlerInstance()).get(id);
    }

    /** Asks the module's agent whether the field (the input of an add) may be changed; throws its refusal. */
    private void authorizeChange(EntityBeanObject field) throws Exception
    {
        APIRequest apiRequest = APIContext.getAPIRequest();
        // An add has no stored field yet, so the bean of the API request's input is authorized
        // instead. Outside an API call, the agent receives null for both the auth info and the
        // request.
        if (field == null && apiRequest != null && apiRequest.inputData != null) {
            field = apiRequest.inputData.getCurrentBeanObject();
        }
        getUDFAgent().fieldsAuthorization(apiRequest == null ? null : apiRequest.authInfo, field, apiRequest);
    }

    /** Tells the module's agent of a change made to the field. */
    private void changeMade(EventType type, EntityBeanObject before, EntityBeanObject after, Map<String, FieldDiff> diff)
    {
        // The event carries the current API request, which can be null; for an update it also
        // carries the before and after beans and the diff.
        getUDFAgent().fieldsPostDBOperations(new EntityEvent(type, Entity.getByName("udf_field"), APIContext.getAPIRequest(), before, after, diff));
    }

    /** Adds the column to the fields table (the module's handler may keep fields without a column). */
    public void addColumnEntry(String tableName, String columnName, String dataType, int maxSize) throws Exception
    {
        // LONG becomes BIGINT and DOUBLE becomes DOUBLE PRECISION, while DATE is also kept as
        // BIGINT. Anything else becomes VARCHAR of maxSize, or of 250 when maxSize is 0, so CHAR
        // with 100 gives VARCHAR(100).
        String sqlType = "LONG".equals(dataType) ? "BIGINT" : "DOUBLE".equals(dataType) ? "DOUBLE PRECISION" : "DATE".equals(dataType) ? "BIGINT"
                : "VARCHAR(" + (maxSize > 0 ? maxSize : 250) + ")";
        try (Connection con = RelationalAPI.getInstance().getConnection(); Statement st = con.createStatement()) {
            // IF NOT EXISTS lets a new field take over the column of a deleted field, because a
            // delete removes only the ColumnAliases row. Both names are written in upper case and
            // quoted.
            st.executeUpdate("ALTER TABLE \"" + tableName.toUpperCase() + "\" ADD COLUMN IF NOT EXISTS \"" + columnName.toUpperCase() + "\" " + sqlType);
            // a column kept from a deleted field holds that field's values: the new field starts empty
            st.executeUpdate("UPDATE \"" + tableName.toUpperCase() + "\" SET \"" + columnName.toUpperCase() + "\" = NULL");
        }
        // the table's definition read so far lacks the column, which the records' rows are read and written by
        MetaDataUtil.clearCache();
    }

    /**
     * Takes the lowest number that no ColumnAliases row of the table uses for this type. With
     * UDF_CHAR1 and UDF_CHAR3 in use, it returns UDF_CHAR2. A number freed by a deleted field is
     * therefore reused, and addColumnEntry clears that column's old values.
     */
    private String nextColumnName(String tableName, String dataType) throws Exception
    {
        String prefix = "UDF_" + dataType;
        int number = 1;
        while (count("SELECT COUNT(*) FROM \"COLUMNALIASES\" WHERE \"TABLENAME\" = ? AND \"COLUMNNAME\" = ?", tableName, prefix + number) > 0) {
            number++;
        }
        return prefix + number;
    }

    /** Adds the field: its column and its ColumnAliases row. */
    public boolean addUDF()
    {
        try {
            initAddUdf();
            if (!initSuccessful) {
                return false;
            }
            // Authorization comes after the local checks, so a duplicate label or a reached limit
            // never gets to the agent. An agent's refusal is an SDPAPIException, which the handler
            // below rethrows.
            authorizeChange(null);
            String table = udfTableObj.getTableNameForUDF();
            // A data type from the caller wins over the derived one. It is written back so that
            // setMaxSize and the new column use the same type.
            String dataType = udfFieldObj.getDatatype() != null ? udfFieldObj.getDatatype() : udfFieldObj.getDataTypeFromFieldType(udfFieldObj.getFieldtype());
            udfFieldObj.setDatatype(dataType);
            udfFieldObj.setMaxSize();
            String column = nextColumnName(table, dataType);
            // The column is created before the row is inserted; if the insert then fails, the
            // column stays in the table, and IF NOT EXISTS lets the next add of that column name
            // use it again.
            addColumnEntry(table, column, dataType, udfFieldObj.getMaxSize());
            try (Connection con = RelationalAPI.getInstance().getConnection();
                    PreparedStatement ps = con.prepareStatement("INSERT INTO \"COLUMNALIASES\" (\"TABLENAME\", \"COLUMNNAME\", \"ALIASNAME\", \"FIELD_TYPE\", \"COLUMNDESC\", \"DEFAULT_VALUE\","
                            + " \"IS_COMMON\", \"IS_ENCRYPTED\", \"IS_PII\", \"ONLY_NUMERIC\", \"IS_UDF\", \"FIXED_LENGTH\", \"CONFIG_JSON\", \"ADMINLABEL\") VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, TRUE, ?, ?, ?)",
                            Statement.RETURN_GENERATED_KEYS)) {
                ps.setString(1, table);
                ps.setString(2, column);
                ps.setString(3, udfFieldObj.getAliasname());
                ps.setString(4, udfFieldObj.getFieldtype());
                ps.setString(5, udfFieldObj.getDescription());
                ps.setString(6, udfFieldObj.getDefaultValue() == null ? null : udfFieldObj.getDefaultValue().toString());
                // A null flag is stored as false.
                ps.setBoolean(7, Boolean.TRUE.equals(udfFieldObj.isIscommon()));
                ps.setBoolean(8, Boolean.TRUE.equals(udfFieldObj.getIsEncrypted()));
                ps.setBoolean(9, Boolean.TRUE.equals(udfFieldObj.getIsPII()));
                ps.setBoolean(10, Boolean.TRUE.equals(udfFieldObj.getOnly_numbers()));
                // an exact length only when one is given (0: none), as the request validation reads it
                ps.setInt(11, udfFieldObj.getLength());
                // ["Low", "High"] is stored as {"options":["Low","High"]}, and a field with no
                // options stores SQL NULL.
                ps.setString(12, udfFieldObj.getPickListValues() == null ? null : new JSONObject().put("options", new JSONArray(udfFieldObj.getPickListValues())).toString());
                // the label the field lists go by, named after its column as for any field added by the admin screens
                ps.setString(13, DynamicColumnUtil.getInstance().getAdminLabel(column));
                ps.executeUpdate();
                // The generated key becomes the field's id, which the API name, the bean lookup
                // and the response's entityId all use. If no key comes back, the id stays null,
                // the API-name update fails, and the add ends in the error response.
                try (ResultSet rs = ps.getGeneratedKeys()) {
                    if (rs.next()) {
                        udfFieldObj.setColumnAliasesId(rs.getLong(1));
                    }
                }
            }
            udfFieldObj.setColumnname(column);
            // the name the API gives the field (udf_sline_301)
            try (Connection con = RelationalAPI.getInstance().getConnection();
                    PreparedStatement ps = con.prepareStatement("UPDATE \"COLUMNALIASES\" SET \"API_NAME\" = ? WHERE \"COLUMNALIASESID\" = ?")) {
                ps.setString(1, WOTemplateUtil.getInstance().getDynamicFieldName(udfFieldObj.getFieldtype(), udfFieldObj.getColumnAliasesId()));
                ps.setLong(2, udfFieldObj.getColumnAliasesId());
                ps.executeUpdate();
            }
            // The ColumnAliases cache is dropped before the field bean is read back for the
            // agent's event.
            fieldsChanged();
            changeMade(EventType.ADD, null, getFieldBean(), null);
            setSysLog(new StringBuffer(udfFieldObj.getAliasname() + " added."));
            populateSystemErrorLog(entityName, sysLog, 2, 1);
            List params = new ArrayList();
            params.add(udfFieldObj.getAliasname());
            udfFieldObj.setResponseObj("api.added.success", "Success", params, null);
            return true;
        }
        catch (SDPAPIException e) {
            // the module's agent refused the change: the API answers its refusal
            throw new DefaultEntityHandler.WrappedException(e);
        }
        catch (Exception e) {
            logger.log(Level.SEVERE, "Adding the additional field failed", e);
            udfFieldObj.setResponseObj("sdp.admin.udf.unexpected.error", "Error", null, null);
            return false;
        }
    }

    /** Changes the field's label, description, default value and flags. */
    public boolean updateUDF()
    {
        try {
            initUpdateUdf();
            if (!initSuccessful) {
                return false;
            }
            // The bean read before the write is what the agent authorizes, and it is also the old
            // side of the event and of the diff.
            EntityBeanObject before = getFieldBean();
            authorizeChange(before);
            try (Connection con = RelationalAPI.getInstance().getConnection();
                    PreparedStatement ps = con.prepareStatement("UPDATE \"COLUMNALIASES\" SET \"ALIASNAME\" = COALESCE(?, \"ALIASNAME\"), \"COLUMNDESC\" = COALESCE(?, \"COLUMNDESC\"),"
                            + " \"DEFAULT_VALUE\" = COALESCE(?, \"DEFAULT_VALUE\"), \"IS_COMMON\" = COALESCE(?, \"IS_COMMON\") WHERE \"COLUMNALIASESID\" = ?")) {
                ps.setString(1, udfFieldObj.getAliasname());
                ps.setString(2, udfFieldObj.getDescription());
                ps.setString(3, udfFieldObj.getDefaultValue() == null ? null : udfFieldObj.getDefaultValue().toString());
                ps.setObject(4, udfFieldObj.isIscommon(), Types.BOOLEAN);
                ps.setLong(5, udfFieldObj.getColumnAliasesId());
                ps.executeUpdate();
            }
            fieldsChanged();
            EntityBeanObject after = getFieldBean();
            Map<String, FieldDiff> diff = new HashMap<>();
            // The diff reports only a change of display_name; every other change reaches the agent
            // with an empty map.
            if (before != null && after != null && !before.optString("display_name").equals(after.optString("display_name"))) {
                diff.put("display_name", new FieldDiff("display_name", before.opt("display_name"), after.opt("display_name")));
            }
            changeMade(EventType.UPDATE, before, after, diff);
            // ALIASNAME is recorded whether or not the label actually changed.
            udfFieldObj.getUpdatedParams().add("ALIASNAME");
            udfFieldObj.setResponseObj("api.updated.success", "Success", null, null);
            return true;
        }
        catch (SDPAPIException e) {
            throw new DefaultEntityHandler.WrappedException(e);
        }
        catch (Exception e) {
            logger.log(Level.SEVERE, "Updating the additional field failed", e);
            udfFieldObj.setResponseObj("sdp.admin.udf.unexpected.error", "Error", null, null);
            return false;
        }
    }

    /** Removes the field's ColumnAliases row. */
    public void deleteColumnAliasesEntry() throws Exception
    {
        // Only the row is removed. The column and its values stay in the fields table until a new
        // field is given that column name and addColumnEntry clears it.
        try (Connection con = RelationalAPI.getInstance().getConnection();
                PreparedStatement ps = con.prepareStatement("DELETE FROM \"COLUMNALIASES\" WHERE \"COLUMNALIASESID\" = ?")) {
            ps.setLong(1, udfFieldObj.getColumnAliasesId());
            ps.executeUpdate();
        }
        fieldsChanged();
    }

    /**
     * Drops the values cached from ColumnAliases (the fields of each module), which these writes change beside the persistence layer,
     * and again once the call's transaction commits: what other threads cached meanwhile holds the rows from before it.
     */
    private static void fieldsChanged()
    {
        CacheManager.getCacheRepository().removeCachedDataForTable("ColumnAliases");
        RelationalAPI.getInstance().runAfterCommit(() -> CacheManager.getCacheRepository().removeCachedDataForTable("ColumnAliases"));
    }

    /** Deletes the field. */
    public boolean deleteUDF()
    {
        try {
            initDeleteUdf();
            if (!initSuccessful) {
                return false;
            }
            // Read before the row is deleted, so the agent's DELETE event still carries the
            // removed field.
            EntityBeanObject before = getFieldBean();
            authorizeChange(before);
            deleteColumnAliasesEntry();
            changeMade(EventType.DELETE, before, null, null);
            setSysLog(new StringBuffer(udfFieldObj.getAliasname() + " deleted."));
            populateSystemErrorLog(entityName, sysLog, 2, 3);
            udfFieldObj.setResponseObj("api.deleted.success", "Success", null, null);
            return true;
        }
        catch (SDPAPIException e) {
            throw new DefaultEntityHandler.WrappedException(e);
        }
        catch (Exception e) {
            logger.log(Level.SEVERE, "Deleting the additional field failed", e);
            udfFieldObj.setResponseObj("sdp.admin.requesttemplate.new.udffield.delete.failure", "Error", null, null);
            return false;
        }
    }

    /** Takes the field's settings from its JSON into the field details; false when the JSON lacks a label. */
    protected boolean setUDFFromJsontoForm(JSONObject json)
    {
        // JSON without a name is refused before any field detail is changed.
        if (json == null || !json.has("name")) {
            return false;
        }
        udfFieldObj.setAliasname(json.getString("name"));
        // A missing type keeps the current field type, which passes through the conversion again
        // and so maps to itself.
        udfFieldObj.setFieldtype(udfFieldObj.convertFieldTypeToServerParam(json.optString("type", udfFieldObj.getFieldtype())));
        // Description and default value are overwritten even when absent: a missing description
        // becomes null, and opt returns null for a missing default.
        udfFieldObj.setDescription(json.optString("description", null));
        udfFieldObj.setDefaultValue(json.opt("default_value"));
        return true;
    }

    /**
     * Null description and default become JSONObject.NULL so those keys stay present. A flag is
     * true only for Boolean.TRUE, so a null flag reads as false.
     */
    private JSONObject toJSON(Row row)
    {
        JSONObject json = new JSONObject();
        json.put("id", row.get("COLUMNALIASESID"));
        json.put("name", row.get("ALIASNAME"));
        json.put("type", row.get("FIELD_TYPE"));
        json.put("column", row.get("COLUMNNAME"));
        json.put("description", row.get("COLUMNDESC") == null ? JSONObject.NULL : row.get("COLUMNDESC"));
        json.put("default_value", row.get("DEFAULT_VALUE") == null ? JSONObject.NULL : row.get("DEFAULT_VALUE"));
        json.put("is_encrypted", Boolean.TRUE.equals(row.get("IS_ENCRYPTED")));
        json.put("isPII", Boolean.TRUE.equals(row.get("IS_PII")));
        return json;
    }

    /**
     * The fields of the DataObject (ColumnAliases rows) as {"additional_fields": [...], "total_count": n},
     * with the module when asked; a page read with one row more than the row count shows the row
     * count's fields and has_more_rows.
     */
    public JSONObject getAdditionalFieldsJSON(DataObject columnAliasDO, Boolean showModuleDetails) throws Exception
    {
        JSONArray fields = new JSONArray();
        // A null DataObject, or one without ColumnAliases rows, gives an empty list with a
        // total_count of 0.
        if (columnAliasDO != null && columnAliasDO.containsTable("ColumnAliases")) {
            for (Iterator it = columnAliasDO.getRows("ColumnAliases"); it.hasNext();) {
                Row row = (Row) it.next();
                JSONObject json = toJSON(row);
                if (Boolean.TRUE.equals(showModuleDetails)) {
                    json.put("module", getModuleForTable((String) row.get("TABLENAME")));
                }
                fields.put(json);
            }
        }
        // total_count is taken before trimming, and only the element at index rowCount is removed.
        // With rowCount 10 and 11 rows read, the list keeps 10 fields, total_count stays 11, and
        // has_more_rows is true.
        JSONObject result = new JSONObject().put("total_count", fields.length());
        int rowCount = udfFieldObj.getRowCount();
        if (rowCount > 0 && fields.length() > rowCount) {
            fields.remove(rowCount);
            result.put("has_more_rows", true);
        }
        return result.put("additional_fields", fields);
    }

    /** Reads the field for the API: its JSON is the response's. */
    public void viewUDF() throws Exception
    {
        // Reads the single row with the field's id; the module is added to it because
        // showModuleDetails is TRUE below.
        DataObject dataObject = DataAccessUtil.getInstance().get("ColumnAliases",
                new com.adventnet.ds.query.Criteria(com.adventnet.ds.query.Column.getColumn("ColumnAliases", "COLUMNALIASESID"), udfFieldObj.getColumnAliasesId(), 0));
        JSONArray fields = getAdditionalFieldsJSON(dataObject, Boolean.TRUE).getJSONArray("additional_fields");
        // An id with no row sets the error and leaves viewedField unchanged.
        if (fields.length() == 0) {
            udfFieldObj.setResponseObj("sdp.admin.udf.unexpected.error", "Error", null, null);
            return;
        }
        // Kept for constructAPIResponse, with its module included.
        viewedField = fields.getJSONObject(0);
        udfFieldObj.setResponseObj("api.fetched.success", "Success", null, null);
    }

    /** The field (with its table when asked), or null when it is not found. */
    public JSONObject getUDF(boolean withTableDetails)
    {
        // A null id gives null without running a query. The JSON uses the raw ColumnAliases column
        // names, such as ALIASNAME, rather than the list's API names.
        JSONObject field = udfFieldObj.getColumnAliasesId() == null ? null : readField(udfFieldObj.getColumnAliasesId());
        if (field == null) {
            udfFieldObj.setResponseObj("sdp.admin.udf.unexpected.error", "Error", null, null);
            return null;
        }
        if (!withTableDetails) {
            // Removed only from this returned JSON; the field details that readField filled still
            // hold the table and the column.
            field.remove("TABLENAME");
            field.remove("COLUMNNAME");
        }
        return new JSONObject().put("status", "success").put("additional_field", field);
    }

    /** The number of fields of the module's table and the most it may hold, or null (with the error set) when they cannot be read. */
    public JSONObject getUDFCount()
    {
        try {
            // Counts all ColumnAliases rows of the table, as initAddUdf does, so once Total
            // reaches Max the next add is refused.
            int total = count("SELECT COUNT(*) FROM \"COLUMNALIASES\" WHERE \"TABLENAME\" = ?", udfTableObj.getTableNameForUDF());
            return new JSONObject().put("Total", total).put("Max", maxUDFCount);
        }
        catch (Exception e) {
            logger.log(Level.SEVERE, "Counting additional fields failed", e);
            udfFieldObj.setResponseObj("sdp.admin.udf.unexpected.error", "Error", null, null);
            return null;
        }
    }

    /** All fields of the module's table. */
    public JSONArray viewAllUDF()
    {
        try {
            DataObject dataObject = DataAccessUtil.getInstance().get("ColumnAliases",
                    new com.adventnet.ds.query.Criteria(com.adventnet.ds.query.Column.getColumn("ColumnAliases", "TABLENAME"), udfTableObj.getTableNameForUDF(), 0));
            // The list is read with whatever row count was already set, so a positive count trims
            // it as a page. The count is then replaced by the number of fields returned.
            JSONArray fields = getAdditionalFieldsJSON(dataObject, Boolean.FALSE).getJSONArray("additional_fields");
            udfFieldObj.setRowCount(fields.length());
            udfFieldObj.setResponseObj("api.fetched.success", "Success", null, null);
            return fields;
        }
        catch (Exception e) {
            logger.log(Level.SEVERE, "Listing additional fields failed", e);
            // A failure gives an empty array and leaves the response form unchanged.
            return new JSONArray();
        }
    }

    /** The result of the operation for the page: {status, message}. */
    public JSONObject constructResponseJSON()
    {
        StatusMessageForm response = udfFieldObj.getResponseObj();
        // Only a status type of success, in any case, counts as success; a null form or a null
        // status gives failure.
        boolean success = response != null && "success".equalsIgnoreCase(response.getStatusType());
        return new JSONObject().put("status", success ? "success" : "failure").put("message", response == null || response.getMessageKey() == null ? "" : response.getMessageKey());
    }

    /**
     * The result of the operation for the API: {status, message, paramList, entityId, UDFJson},
     * UDFJson being the field read, the module's fields ({"additional_fields": [...]}) for a list,
     * else the field's id, name and type.
     */
    public JSONObject constructAPIResponse()
    {
        StatusMessageForm response = udfFieldObj.getResponseObj();
        boolean success = response != null && "success".equalsIgnoreCase(response.getStatusType());
        JSONObject json = new JSONObject().put("status", success ? "success" : "failure");
        json.put("message", response == null || response.getMessageKey() == null ? "" : response.getMessageKey());
        if (response != null && response.getParamsList() != null) {
            json.put("paramList", new JSONArray(response.getParamsList()));
        }
        // entityId is a string, empty when there is no id.
        json.put("entityId", udfFieldObj.getColumnAliasesId() == null ? "" : udfFieldObj.getColumnAliasesId().toString());
        // org.json drops a key put with null, so a missing id, name or type is simply absent from
        // this object.
        JSONObject udf = new JSONObject().put("id", udfFieldObj.getColumnAliasesId()).put("name", udfFieldObj.getAliasname()).put("type", udfFieldObj.getFieldtype());
        // A read field wins over everything else. For viewAllUDF, the fields are listed again
        // after status and message were taken, so the response form that this listing sets does
        // not change them.
        if (viewedField != null) {
            udf = viewedField;
        } else if ("viewAllUDF".equals(udfFieldObj.getOperation())) {
            udf = new JSONObject().put("additional_fields", viewAllUDF());
        }
        json.put("UDFJson", udf);
        return json;
    }
}
