/*
 * Reads and rewrites the option tables behind the endpoint-manager forms through two private JDBC
 * helpers. Each helper call opens and closes its own connection, and no transaction spans several
 * calls. The update methods replace table contents with what the endpoint manager reports: delete
 * first, then insert row by row. The read methods return lists or insertion-ordered maps for the
 * pages to render.
 */
package com.calvodex.servicedesk.utils;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Options of the endpoint-manager forms (run a script, install software): field options kept as
 * FieldDefinition/FieldValues rows, the software known from the endpoint manager (DCSoftwareInfo), and
 * pick lists read from tables.
 */
public class FormUtil
{
    private static Logger logger = Logger.getLogger(FormUtil.class.getName());
    /**
     * Created lazily by the synchronized getInstance, so all callers share one instance.
     */
    private static FormUtil formUtil = null;

    public static synchronized FormUtil getInstance()
    {
        if (formUtil == null) {
            formUtil = new FormUtil();
        }
        return formUtil;
    }

    /**
     * Runs a parameterised select and copies every column of every row into an Object array. The
     * results can then be read after the connection has been closed.
     */
    private static List<Object[]> query(String sql, Object... params) throws Exception
    {
        List<Object[]> rows = new ArrayList<>();
        // The connection and statement are closed when this block ends, including when the query
        // throws.
        try (Connection con = RelationalAPI.getInstance().getConnection(); PreparedStatement ps = con.prepareStatement(sql)) {
            for (int i = 0; i < params.length; i++) {
                // JDBC parameters are numbered from 1, so params[0] binds to the first question
                // mark.
                ps.setObject(i + 1, params[i]);
            }
            try (ResultSet rs = ps.executeQuery()) {
                int n = rs.getMetaData().getColumnCount();
                while (rs.next()) {
                    Object[] row = new Object[n];
                    for (int c = 0; c < n; c++) {
                        row[c] = rs.getObject(c + 1);
                    }
                    rows.add(row);
                }
            }
        }
        return rows;
    }

    /**
     * Each call gets its own connection, so a delete followed by inserts in the methods below runs
     * as separate statements with no shared transaction opened here.
     */
    private static int update(String sql, Object... params) throws Exception
    {
        try (Connection con = RelationalAPI.getInstance().getConnection(); PreparedStatement ps = con.prepareStatement(sql)) {
            for (int i = 0; i < params.length; i++) {
                ps.setObject(i + 1, params[i]);
            }
            return ps.executeUpdate();
        }
    }

    /** The form fields with their values (FieldDefinition and FieldValues rows). */
    public DataObject getFormFieldsDO() throws Exception
    {
        SelectQuery query = new SelectQueryImpl(Table.getTable("FieldDefinition"));
        query.addSelectColumn(Column.getColumn("FieldDefinition", "*"));
        query.addSelectColumn(Column.getColumn("FieldValues", "*"));
        // A left join keeps field definitions that have no values yet; their FieldValues columns
        // come back empty.
        query.addJoin(new Join("FieldDefinition", "FieldValues", new String[] { "FIELDID" }, new String[] { "FIELDID" }, Join.LEFT_JOIN));
        return DataAccessUtil.getInstance().get(query);
    }

    /** The values of the form field, in order. */
    public ArrayList<String> getOptionsForField(String fieldName) throws Exception
    {
        ArrayList<String> options = new ArrayList<>();
        // Sorted alphabetically by value, not by the order the values were stored in.
        for (Object[] row : query("SELECT v.\"FIELDVALUE\" FROM \"FIELDVALUES\" v JOIN \"FIELDDEFINITION\" d ON v.\"FIELDID\" = d.\"FIELDID\" WHERE d.\"FIELDNAME\" = ?"
                + " ORDER BY v.\"FIELDVALUE\"", fieldName)) {
            options.add((String) row[0]);
        }
        return options;
    }

    /** Each option with its text in the user's language (the option itself when the bundle has no text for it). */
    public LinkedHashMap<String, String> convertToI18NText(SDResourceBundle bundle, List<String> options)
    {
        // A LinkedHashMap keeps the options in list order; a duplicate option keeps a single
        // entry.
        LinkedHashMap<String, String> map = new LinkedHashMap<>();
        for (String option : options) {
            String text = option;
            try {
                text = bundle.getString(option);
            }
            catch (Exception e) {
                logger.log(Level.FINEST, "No text for {0}", option);
            }
            map.put(option, text);
        }
        return map;
    }

    /** Name to id (or second column) of the rows of a table, for a pick list. */
    public LinkedHashMap<String, Object> getlistforSW(String table, String nameColumn, String idColumn) throws Exception
    {
        LinkedHashMap<String, Object> map = new LinkedHashMap<>();
        // The identifiers are upper-cased and quoted, so they must match the stored upper-case
        // table and column names. ORDER BY 1 sorts by the name column.
        String sql = "SELECT \"" + nameColumn.toUpperCase() + "\", \"" + idColumn.toUpperCase() + "\" FROM \"" + table.toUpperCase() + "\" ORDER BY 1";
        for (Object[] row : query(sql)) {
            // Rows with a null name are skipped. When two rows share a name, the later row's id
            // replaces the earlier one.
            if (row[0] != null) {
                map.put(row[0].toString(), row[1]);
            }
        }
        return map;
    }

    /** The names of the software known from the endpoint manager. */
    public ArrayList<String> getSoftwareList() throws Exception
    {
        ArrayList<String> list = new ArrayList<>();
        for (Object[] row : query("SELECT \"SOFTWARENAME\" FROM \"DCSOFTWAREINFO\" ORDER BY \"SOFTWARENAME\"")) {
            list.add((String) row[0]);
        }
        return list;
    }

    /** The workstation names of the assets attached to the request. */
    public ArrayList<String> ciforWorkOrderID(String workOrderId, String userAgent) throws Exception
    {
        ArrayList<String> names = new ArrayList<>();
        // A null or non-numeric id gives an empty list instead of a parse error. For example " 42
        // " is trimmed and accepted.
        if (workOrderId == null || !workOrderId.trim().matches("\\d+")) {
            return names;
        }
        for (Object[] row : query("SELECT s.\"WORKSTATIONNAME\" FROM \"SYSTEMINFO\" s JOIN \"WORKORDERTOASSET\" w ON w.\"ASSETID\" = s.\"WORKSTATIONID\""
                + " WHERE w.\"WORKORDERID\" = ?", Long.valueOf(workOrderId.trim()))) {
            names.add((String) row[0]);
        }
        return names;
    }

    /** Replaces the known software by the endpoint manager's packages (id to {package_name, package_type}). */
    public void updateDCSoftwareInfo(Hashtable softwares) throws Exception
    {
        // A null table leaves the stored software untouched. An empty table still clears it,
        // because the delete below runs first.
        if (softwares == null) {
            return;
        }
        update("DELETE FROM \"DCSOFTWAREINFO\"");
        for (Object value : softwares.values()) {
            // Each value must be a Map; any other type throws ClassCastException partway through,
            // after the delete has run.
            Map pack = (Map) value;
            Object type = pack.get("package_type");
            Integer softwareType = null;
            // Only an optional minus sign followed by digits is parsed. For example " 3 " gives 3
            // and "msi" gives null. A digit string beyond the int range makes Integer.valueOf
            // throw.
            if (type != null && type.toString().trim().matches("-?\\d+")) {
                softwareType = Integer.valueOf(type.toString().trim());
            }
            update("INSERT INTO \"DCSOFTWAREINFO\" (\"SOFTWARENAME\", \"SOFTWARETYPE\") VALUES (?, ?)", pack.get("package_name"), softwareType);
        }
    }

    /** Replaces the options of the scriptName field by the endpoint manager's scripts (name to description). */
    public void updateDCScriptsInfo(Hashtable scripts) throws Exception
    {
        if (scripts == null) {
            return;
        }
        // Finds the id of the scriptName field definition and creates the definition if it does
        // not exist.
        List<Object[]> field = query("SELECT \"FIELDID\" FROM \"FIELDDEFINITION\" WHERE \"FIELDNAME\" = ?", "scriptName");
        Long fieldId;
        if (field.isEmpty()) {
            update("INSERT INTO \"FIELDDEFINITION\" (\"FIELDNAME\") VALUES (?)", "scriptName");
            // The insert gives no FIELDID, so the id assigned by the database is read back with a
            // second lookup.
            fieldId = ((Number) query("SELECT \"FIELDID\" FROM \"FIELDDEFINITION\" WHERE \"FIELDNAME\" = ?", "scriptName").get(0)[0]).longValue();
        }
        else {
            fieldId = ((Number) field.get(0)[0]).longValue();
        }
        // Clears the field's old options before adding the new ones, so scripts that were removed
        // from the endpoint manager disappear.
        update("DELETE FROM \"FIELDVALUES\" WHERE \"FIELDID\" = ?", fieldId);
        for (Object name : scripts.keySet()) {
            // A null description is stored as the text "null", because String.valueOf turns null
            // into that string.
            update("INSERT INTO \"FIELDVALUES\" (\"FIELDID\", \"FIELDVALUE\", \"DESCRIPTION\") VALUES (?, ?, ?)", fieldId, name.toString(), String.valueOf(scripts.get(name)));
        }
    }
}
