/*
 * Migrates reply templates and rewrites the UDF placeholders in their description.
 * getTransformedEntityData runs the parent transform, then splits the description on '$'. Each
 * token that follows a lone '$' goes to changedollarvariable, which cuts off a leading UDF_ name
 * and maps it through getudffieldname. That lookup uses first the column-alias map built by
 * getColumnAliasmap from the ColumnAliases table, filtered by getUDFCriteria, and then
 * udfFieldsMap. The UDF module, criteria and dependents overrides only act when entityName is
 * "reply_template"; for any other name they return an empty list or null.
 */
package com.calvodex.servicedesk.optood.handlers;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class ReplyTemplateMigrationHandler extends DefaultEntityMigrationHandler {

    private static Logger logger = Logger.getLogger(ReplyTemplateMigrationHandler.class.getName());

    public ReplyTemplateMigrationHandler() {
        logger.log(Level.INFO, "ReplyTemplateMigrationHandler instantiated");
    }

    @Override
    public List<Map<String, String>> getUdfModuleList() throws Exception {
        List<Map<String, String>> udfModuleMap = new ArrayList();
        Map<String, String> udfMap = new HashMap();
        // Only "reply_template" gets the REQUEST module entry; any other entity gets an empty
        // list.
        if (this.entityName.equals("reply_template")) {
            udfMap.put("module", "REQUEST");
            udfModuleMap.add(udfMap);
        }
        return udfModuleMap;
    }

    @Override
    public Criteria getUDFCriteria() throws Exception {

        if (this.entityName.equals("reply_template")) {
            // Limits ColumnAliases rows to the WorkOrder_Fields* or WorkOrder_Multi_Fields* table
            // names.
            Criteria criteria = new Criteria(Column.getColumn("ColumnAliases", "TABLENAME"), "WorkOrder_Fields*", 2);
            criteria = criteria.or(new Criteria(Column.getColumn("ColumnAliases", "TABLENAME"), "WorkOrder_Multi_Fields*", 2));
            return criteria;
        } else
            return null;
    }

    @Override
    public JSONObject getTransformedEntityData(JSONObject entityData) throws Exception {
        entityData = super.getTransformedEntityData(entityData);
        // getString throws if the entity has no "description" string.
        String description = entityData.getJSONObject(entityName).getString("description");
        String tokenizerString = "$";
        // returnDelims is true, so each '$' comes back as its own token and the loop below can
        // tell placeholders apart from plain text.
        StringTokenizer st = new StringTokenizer(description, tokenizerString, true);
        StringBuffer updatedDesc = new StringBuffer();
        // True while a '$' has been read but not yet written; the next text token is then treated
        // as a possible placeholder.
        boolean isPreviousToken = false;
        // The alias map is rebuilt by a database query on every call, so once for each transformed
        // entity.
        Map columnAliasmap = getColumnAliasmap();
        while (st.hasMoreTokens()) {
            String token = st.nextToken();
            // Trace of "Hi $UDF_CHAR1$ x": "Hi " is copied; "$" sets the flag; "UDF_CHAR1" writes
            // "$" plus the mapped name; the second "$" sets the flag again; " x" writes "$" plus "
            // x".
            if (!token.equals(tokenizerString)) {
                if (isPreviousToken) {
                    updatedDesc.append(tokenizerString);
                    changedollarvariable(token, updatedDesc, columnAliasmap);
                } else {
                    updatedDesc.append(token);
                }
                isPreviousToken = false;
                continue;
            }
            // For "$$" the second '$' writes out the first one and keeps the flag set for itself.
            if (isPreviousToken) {
                updatedDesc.append(tokenizerString);
            }
            // A '$' at the very end is written out, along with any pending one, before the loop
            // stops.
            if (!st.hasMoreTokens()) {
                updatedDesc.append(token);
                break;
            }
            isPreviousToken = true;
        }
        entityData.getJSONObject(entityName).put("description", (Object) updatedDesc);
        return entityData;
    }


    /**
     * Splits a token that starts with UDF_ into a name prefix, which is mapped, and a trailing
     * remainder, which is copied as is. Example: "UDF_CHAR12 text" tries "12 ", finds "12" all
     * digits at end index 10, appends the mapping of "UDF_CHAR12", then " text". Tokens without
     * UDF_ are copied unchanged.
     */
    public void changedollarvariable(String token, StringBuffer updatedDesc, Map columnAliasmap) throws Exception {
        if (token.startsWith("UDF_")) {
            int i = 9;
            // UDF_DOUBLE names read at most two digits after index 10 and drop one character when
            // those two are not all digits. Example: "UDF_DOUBLE1x" has the prefix "UDF_DOUBLE1".
            if (token.startsWith("UDF_DOUBLE")) {
                i = token.length();
                if (i > 12) {
                    i = 12;
                }
                if (!token.substring(10, i).matches("\\d+")) {
                    --i;
                }
            } else {
                i = token.length();
                if (i > 11) {
                    i = 11;
                }
                // Other UDF_ names shrink the end index from at most 11 down to 8 until the
                // characters after index 8 are all digits; with no digits the prefix is the first
                // 8 characters.
                while (i > 8) {
                    if (token.substring(8, i).matches("\\d+")) break;
                    --i;
                }
            }
            String temp = token.substring(0, i);
            String updated = getudffieldname(temp, columnAliasmap);
            updatedDesc.append(updated);
            if (token.length() > i) {
                token = token.substring(i);
                updatedDesc.append(token);
            }
        } else {
            updatedDesc.append(token);
        }
    }


    /**
     * Resolves the name in two steps, each falling back to its input. The column alias map turns
     * "UDF_CHAR1" into a key such as "udf_sline_301", and udfFieldsMap then maps that key if it
     * has an entry.
     */
    public String getudffieldname(String fieldNameInOP, Map columnAliasmap) throws Exception {
        String transformedName = fieldNameInOP;
        if (columnAliasmap.containsKey(fieldNameInOP)) {
            transformedName = (String) columnAliasmap.get(fieldNameInOP);
        }
        if (udfFieldsMap.containsKey(transformedName)) {
            return udfFieldsMap.get(transformedName);
        }
        return transformedName;
    }

    /**
     * Maps each ColumnAliases COLUMNNAME to a key of the form udf_<type>_<COLUMNALIASESID>, using
     * the rows chosen by getUDFCriteria. If two rows share a COLUMNNAME, the later row overwrites
     * the earlier one.
     */
    public Map getColumnAliasmap() throws Exception {
        Map<String, String> columnAliasmap = new HashMap<>();
        SelectQuery columnaliasQuery = new SelectQueryImpl(Table.getTable("ColumnAliases"));
        columnaliasQuery.addSelectColumn(Column.getColumn("ColumnAliases", "COLUMNALIASESID"));
        columnaliasQuery.addSelectColumn(Column.getColumn("ColumnAliases", "TABLENAME"));
        columnaliasQuery.addSelectColumn(Column.getColumn("ColumnAliases", "FIELD_TYPE"));
        columnaliasQuery.addSelectColumn(Column.getColumn("ColumnAliases", "COLUMNNAME"));
        Criteria criteria = getUDFCriteria();
        columnaliasQuery.setCriteria(criteria);
        DataObject dob = DataAccessUtil.getInstance().get(columnaliasQuery);
        if (dob.containsTable("ColumnAliases")) {
            Iterator itr = dob.getRows("ColumnAliases");
            while (itr.hasNext()) {
                Row row = (Row) itr.next();
                // COLUMNALIASESID must come back as a Long; its text becomes the numeric suffix of
                // the key.
                String columnAliasID = ((Long) row.get("COLUMNALIASESID")).toString();
                String columnname = (String) row.get("COLUMNNAME");
                String field_type = (String) row.get("FIELD_TYPE");
                if ("Single Line".equals(field_type)) {
                    field_type = "udf_sline_" + columnAliasID;
                } else if ("Multi Line".equals(field_type)) {
                    field_type = "udf_mline_" + columnAliasID;
                } else if ("Pick List".equals(field_type) || "Radio".equals(field_type)) {
                    field_type = "udf_pick_" + columnAliasID;
                } else if ("Date/Time".equals(field_type) || "Date/Time Field".equals(field_type)) {
                    field_type = "udf_date_" + columnAliasID;
                } else if ("Numeric".equals(field_type) || "Numeric Field".equals(field_type)) {
                    field_type = "udf_long_" + columnAliasID;
                } else if ("Decimal".equals(field_type) || "Decimal Field".equals(field_type)) {
                    field_type = "udf_decimal_" + columnAliasID;
                } else if ("MultiSelect".equals(field_type) || "CheckBox".equals(field_type)) {
                    field_type = "udf_multiselect_" + columnAliasID;
                }
                // A FIELD_TYPE that matches none of the branches above is stored as its raw text
                // instead of a udf_ key.
                columnAliasmap.put(columnname, field_type);
            }
        }
        return columnAliasmap;
    }

    @Override
    public ArrayList<String> getODSDPSafeStrFields() throws Exception {
        ArrayList<String> list = new ArrayList();
        list.add("name");
        return list;
    }

    @Override
    public List<String> getDependentsList() throws Exception {
        List<String> dependentsList = new ArrayList();
        // Only "reply_template" depends on "incident_udf_field".
        if (this.entityName.equals("reply_template")) {
            dependentsList.add("incident_udf_field");
        }


        return dependentsList;
    }

}
