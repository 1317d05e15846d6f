/*
 * Manages user-defined "UDF_" columns that back additional fields: it picks a free column name,
 * alters the physical tables, records the field in ColumnAliases with its pick-list values, form
 * rows and list-view entries, and later drops all of that again. A caller normally goes through
 * addUDFColumn, which calls getUDFColumnName, which calls checkForAddNewColumn to choose a name
 * before any table is altered. The singleton instance holds previousColumnRef, which links name
 * selection to deletion. For the "requests" module every change is repeated on the sibling
 * "srequests" and "arcrequests" tables. getReqAdditionalFieldCount and
 * getReqAdditionalFieldDetails read ColumnAliases back; the second caches its result by key.
 */
package com.calvodex.servicedesk.utils;

import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.AlterTableQueryImpl;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.cmdb.util.CMDBUtil;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WOTemplateUtil;
import com.calvodex.mdh.MDHSettings;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Properties;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicReference;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

public class DynamicColumnUtil {

    private static Logger logger = Logger.getLogger(DynamicColumnUtil.class.getName());
    /**
     * Shared instance returned by getInstance, created on the first call; because
     * previousColumnRef is an instance field, all callers share that one value through it.
     */
    private static DynamicColumnUtil dynamicColumnUtil = null;
    /**
     * Maps module keys to base table names; every name taken from here is passed through
     * MDHSettings.getDynamicTableName before it reaches a query or ALTER.
     */
    private static Properties modNameVsTables = null;
    /**
     * Last column name handed out by checkForAddNewColumn. A second call made before that column
     * exists physically would otherwise find the same free name again; deleteUDFColumn resets it
     * to null when it drops that column so the name can be handed out again.
     */
    AtomicReference<String> previousColumnRef = new AtomicReference<String>(null);
    private static final String PICK_LIST = "Pick List";

    static {
        // The "...Multi" keys name the tables holding MultiSelect and CheckBox columns, while
        // "srequests" and "arcrequests" give the sibling tables that receive every column added to
        // or dropped from "requests".
        modNameVsTables = new Properties();
        modNameVsTables.setProperty("requests", "WorkOrder_Fields");
        modNameVsTables.setProperty("Product", "Product_Fields");
        modNameVsTables.setProperty("srequests", "SWorkOrder_Fields");
        modNameVsTables.setProperty("arcrequests", "Arc_WorkOrder_Fields");
        modNameVsTables.setProperty("requestsMulti", "WorkOrder_Multi_Fields");
        modNameVsTables.setProperty("srequestsMulti", "SWorkOrder_Multi_Fields");
        modNameVsTables.setProperty("arcrequestsMulti", "Arc_WorkOrder_Multi_Fields");
        modNameVsTables.setProperty("sales", "Sales_Fields");
    }

    /**
     * Creates the instance lazily on first use and returns the same object afterwards.
     */
    public static DynamicColumnUtil getInstance() throws Exception {
        if (dynamicColumnUtil == null) {
            dynamicColumnUtil = new DynamicColumnUtil();
        }
        return dynamicColumnUtil;
    }

    /**
     * Reads module, dataType, type and encryptField from the request, chooses a column through
     * checkForAddNewColumn and, for the "requests" module, adds that column to three tables. It
     * returns the new "UDF_..." name, the string "CanNotBeAdded" when the limit is reached, or
     * null when no free name was found or any step threw.
     */
    public String getUDFColumnName(HttpServletRequest request) throws Exception {
        String columnName = null;
        try {
            String module = request.getParameter("module");
            String tableName = (String) modNameVsTables.get(module);
            String dataType = request.getParameter("dataType");
            String fieldType = request.getParameter("type");
            String encryptField = request.getParameter("encryptField");
            // MultiSelect and CheckBox fields always go to the multi-value table, whatever the
            // module; a missing "type" parameter throws here and the method returns null through
            // the catch below.
            if (fieldType.equals("MultiSelect") || fieldType.equals("CheckBox")) {
                tableName = (String) modNameVsTables.get("requestsMulti");
            }
            tableName = MDHSettings.getInstance().getDynamicTableName(tableName);
            // The raw request dataType is used for naming, so a LONG field is named like
            // "UDF_LONG3" even though its SQL type becomes BIGINT below.
            HashMap addNewColumnMap = checkForAddNewColumn(module, tableName, dataType, fieldType);
            logger.log(Level.INFO, "addNewColumnMap :::::::: {0}", addNewColumnMap);
            // columnType is either "New" with a chosen columnName or "CanNotBeAdded"; the second
            // value is returned to the caller as if it were a column name.
            String columnType = (String) addNewColumnMap.get("columnType");
            if ("New".equals(columnType)) {
                addNewColumnMap.put("dataType", dataType);
                addNewColumnMap.put("tableName", tableName);
                columnName = (String) addNewColumnMap.get("columnName");
                int maxSize = 0;
                // Length passed to addColumn: 3500 for CHAR, 19 for LONG, DATE and DOUBLE, and 0
                // for any other type.
                if (dataType.equalsIgnoreCase("CHAR")) {
                    maxSize = 3500;
                } else if (dataType.equalsIgnoreCase("LONG") || dataType.equalsIgnoreCase("DATE") || dataType.equalsIgnoreCase("DOUBLE")) {
                    maxSize = 19;
                }
                // Converts only after maxSize is chosen, since the size checks compare against the
                // request's names such as "DATE".
                dataType = getMickeyDataType(dataType);
                // An encrypted field is stored as SCHAR regardless of its declared type; a missing
                // encryptField parameter throws here and yields null.
                if (encryptField.equalsIgnoreCase("true")) {
                    dataType = "SCHAR";
                }
                // Only "requests" alters tables here; for other modules a name is chosen and
                // returned, but this method adds no column.
                if ("requests".equals(module) && columnName != null) {
                    if (!fieldType.equals("MultiSelect") && !fieldType.equals("CheckBox")) {
                        // The same column name, type and size go to the live, "srequests" and
                        // "arcrequests" tables so a request row can carry the value in each of
                        // them.
                        CMDBUtil.getInstance().addColumn(tableName, columnName, dataType, maxSize);
                        CMDBUtil.getInstance().addColumn(MDHSettings.getInstance().getDynamicTableName((String) modNameVsTables.get("srequests")), columnName, dataType, maxSize);
                        CMDBUtil.getInstance().addColumn(MDHSettings.getInstance().getDynamicTableName((String) modNameVsTables.get("arcrequests")), columnName, dataType, maxSize);
                    } else {
                        // Multi-value columns use addMultiSelectColumn instead, which sets an
                        // unbounded length rather than maxSize.
                        addMultiSelectColumn(tableName, columnName, dataType);
                        addMultiSelectColumn(MDHSettings.getInstance().getDynamicTableName((String) modNameVsTables.get("srequestsMulti")), columnName, dataType);
                        addMultiSelectColumn(MDHSettings.getInstance().getDynamicTableName((String) modNameVsTables.get("arcrequestsMulti")), columnName, dataType);
                    }
                }
            } else {
                columnName = columnType;
            }
        } catch (Exception e) {
            // Any failure, including one part-way through the three ALTERs, is logged and reported
            // to the caller as a null column name.
            logger.log(Level.SEVERE, "Exception while adding custom field  : {0}", e);
            e.printStackTrace();
            columnName = null;

        }
        return columnName;
    }

    /**
     * Decides whether a new column of dataType may be added to tableName and, if so, which free
     * "UDF_<dataType><n>" name to use. The result map always has "columnType"; "columnName" is
     * present only when a free name was found.
     */
    public HashMap checkForAddNewColumn(String module, String tableName, String dataType, String fieldType) throws Exception {

        HashMap addNewColumnMap = new HashMap();
        TableDefinition tableDef = MetaDataUtil.getTableDefinitionByName(tableName);
        // Column names already in the target table; a candidate is free only if it appears neither
        // here nor in columnList from the other table.
        List cfColList = tableDef.getColumnNames();
        List columnList = null;
        // Every column of the target table but one counts towards the limit checked below.
        int columnCount = cfColList.size() - 1;
        int otherTableColCount = 0;
        // Single-value fields compare against the multi-value table and multi-value fields against
        // the single-value table, so each check covers both tables.
        if (!fieldType.equals("MultiSelect") && !fieldType.equals("CheckBox")) {
            TableDefinition udfTable = MetaDataUtil.getTableDefinitionByName(MDHSettings.getInstance().getDynamicTableName("WorkOrder_Multi_Fields"));
            columnList = udfTable.getColumnNames();
            otherTableColCount = udfTable.getColumnNames().size() - 1;
        } else {
            TableDefinition udfTable = MetaDataUtil.getTableDefinitionByName(MDHSettings.getInstance().getDynamicTableName("WorkOrder_Fields"));
            columnList = udfTable.getColumnNames();
            otherTableColCount = udfTable.getColumnNames().size() - 1;
        }

        boolean addable = true;
        int count = 0;
        int multiCount = 0;
        int checkboxCount = 0;
        int radioCount = 0;
        // Each limit comes from the MAX_ALLOWED_FIELDS global config; a missing entry leaves that
        // limit at 0, and a non-numeric entry throws out of the method.
        String countStr = GlobalConfigUtil.getInstance().getGlobalConfigValue("MAX_ALLOWED_FIELDS", "Additional_Fields_Count");
        if (countStr != null) {
            count = Integer.parseInt(countStr);
        }
        String multiCountStr = GlobalConfigUtil.getInstance().getGlobalConfigValue("MAX_ALLOWED_FIELDS", "Multi_Select_Additional_Field_Count");
        if (multiCountStr != null) {
            multiCount = Integer.parseInt(multiCountStr);
        }
        // CheckBox fields share the MultiSelect limit, so it is counted twice in the search range
        // below.
        checkboxCount = multiCount;
        String radioCountStr = GlobalConfigUtil.getInstance().getGlobalConfigValue("MAX_ALLOWED_FIELDS", "Radio_Additional_Field_Count");
        if (radioCountStr != null) {
            radioCount = Integer.parseInt(radioCountStr);
        }
        // Only single-value fields are limited here. Example: Additional_Fields_Count 50 and
        // Radio_Additional_Field_Count 10 give a limit of 60, so a table with 61 columns (60
        // counted) is refused.
        if (!fieldType.equals("MultiSelect") && !fieldType.equals("CheckBox") && columnCount >= count + radioCount) {
            addable = false;
        }

        if (!addable) {
            addNewColumnMap.put("columnType", "CanNotBeAdded");
            logger.log(Level.INFO, "new column cannot be added ");
        } else {
            String previousColumnStr = previousColumnRef.get();
            logger.log(Level.INFO, "Going for new column ");
            logger.log(Level.INFO, "Previous returned column {0}", previousColumnStr);
            addNewColumnMap.put("columnType", "New");
            // pick the first free column that was not handed out by the previous call
            for (int iterate = 1; iterate <= count + multiCount + checkboxCount + radioCount; iterate++) {
                // An existing column is skipped in either table, so a suffix is never reused
                // across the single and multi tables.
                if (columnList.contains("UDF_" + dataType + iterate) || cfColList.contains("UDF_" + dataType + iterate)) {
                } else {
                    String column = "UDF_" + dataType + iterate;
                    if (previousColumnStr == null) {
                        previousColumnStr = column;
                        previousColumnRef.set(previousColumnStr);
                        addNewColumnMap.put("columnName", column);
                        return addNewColumnMap;
                    } else if (!previousColumnStr.equals(column)) {
                        previousColumnStr = column;
                        previousColumnRef.set(previousColumnStr);
                        addNewColumnMap.put("columnName", column);
                        return addNewColumnMap;
                    }
                }
            }
        }
        // Reached on "CanNotBeAdded" or when every suffix in range is taken; in the second case
        // the map holds "New" without a columnName.
        return addNewColumnMap;
    }

    /**
     * Removes a field by its ColumnAliases id: drops the physical column, its alias and pick-list
     * rows and, for "requests", its copies in the sibling tables, list views, reports and template
     * rules. Failures are logged and rethrown.
     */
    public void deleteUDFColumn(String module, Long columnAliasID) throws Exception {

        logger.log(Level.INFO, "Inside deleteUDFColumn ");
        try {
            String tableName = (String) modNameVsTables.get(module);
            String columnName = null;
            String aliasName = null;
            Boolean isCommon = false;
            String fieldType = null;
            DataObject columnAliasDO = getColumnAliasesDO(columnAliasID.toString());
            // Table name, column name, type and common flag come from the alias row and override
            // the module mapping; without an alias row nothing below runs.
            if (!columnAliasDO.isEmpty()) {
                Row columnAliasRow = columnAliasDO.getRow("ColumnAliases");
                if (columnAliasRow != null) {
                    columnName = (String) columnAliasRow.get("COLUMNNAME");
                    aliasName = (String) columnAliasRow.get("ALIASNAME");
                    isCommon = (Boolean) columnAliasRow.get("IS_COMMON");
                    tableName = (String) columnAliasRow.get("TABLENAME");
                    fieldType = (String) columnAliasRow.get("FIELD_TYPE");
                }
            }

            if (columnName != null && tableName != null) {
                // The stored table name is resolved again before use in the criteria and the DROP.
                tableName = MDHSettings.getInstance().getDynamicTableName(tableName);
                Criteria columnAliasDeleteCriteria = new Criteria(Column.getColumn("ColumnAliases", "TABLENAME"), tableName, QueryConstants.EQUAL);
                columnAliasDeleteCriteria = columnAliasDeleteCriteria.and(new Criteria(Column.getColumn("ColumnAliases", "COLUMNNAME"), columnName, QueryConstants.EQUAL));
                Criteria UDFPickListDeleteCriteria = new Criteria(new Column("UDF_PickListValues", "COLUMNNAME"), columnName, QueryConstants.EQUAL);
                UDFPickListDeleteCriteria = UDFPickListDeleteCriteria.and(new Criteria(new Column("UDF_PickListValues", "TABLENAME"), tableName, QueryConstants.EQUAL));

                // The physical column is dropped before its metadata rows, so a failed DROP throws
                // out with the alias and pick-list rows still present.
                CMDBUtil.getInstance().deleteColumn(tableName, columnName);
                String previousColumnStr = previousColumnRef.get();
                // Clearing the remembered name lets checkForAddNewColumn hand out this freed name
                // again instead of skipping it once.
                if (previousColumnStr != null && previousColumnStr.equals(columnName)) {
                    previousColumnRef.set(null);
                }
                ResourcesUtil.getInstance().delete(columnAliasDeleteCriteria);
                ResourcesUtil.getInstance().delete(UDFPickListDeleteCriteria);
                if ("requests".equals(module)) {
                    // The field type picks the matching sibling tables: single-value fields use
                    // "srequests"/"arcrequests", multi-value fields their "Multi" tables.
                    if (!fieldType.equals("MultiSelect") && !fieldType.equals("CheckBox")) {
                        CMDBUtil.getInstance().deleteColumn(MDHSettings.getInstance().getDynamicTableName((String) modNameVsTables.get("srequests")), columnName);
                        CMDBUtil.getInstance().deleteColumn(MDHSettings.getInstance().getDynamicTableName((String) modNameVsTables.get("arcrequests")), columnName);
                    } else {
                        CMDBUtil.getInstance().deleteColumn(MDHSettings.getInstance().getDynamicTableName((String) modNameVsTables.get("srequestsMulti")), columnName);
                        CMDBUtil.getInstance().deleteColumn(MDHSettings.getInstance().getDynamicTableName((String) modNameVsTables.get("arcrequestsMulti")), columnName);
                    }
                    // Removes the column from list views; report columns are then matched on both
                    // this column name and the resolved table name.
                    deleteListviewCustomizerEntries(columnName);
                    deleteRportColumn(columnName, tableName);

                    deleteRportColumn(columnName, tableName);
                    ArrayList fieldList = new ArrayList();
                    fieldList.add(columnName);
                    // Rules using this field are removed from INCIDENT templates, and also from
                    // SERVICE templates when the field was marked common.
                    WOTemplateUtil.getInstance().deleteRuleDetailsForRemovedUDFFromAllTemplates("INCIDENT", null, fieldList, tableName);
                    if (isCommon) {
                        WOTemplateUtil.getInstance().deleteRuleDetailsForRemovedUDFFromAllTemplates("SERVICE", null, fieldList, tableName);
                    }

                }
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception during delete custom Field: ", e);
            e.printStackTrace();
            throw e;
        }

    }

    /**
     * Maps request data types to SQL type names: CHAR stays CHAR, LONG and DATE become BIGINT, and
     * anything else (for example DOUBLE) is returned unchanged.
     */
    private String getMickeyDataType(String userDataType) {
        if (userDataType.equalsIgnoreCase("CHAR")) {
            userDataType = "CHAR";
        } else if (userDataType.equalsIgnoreCase("LONG") || userDataType.equalsIgnoreCase("DATE")) {
            userDataType = "BIGINT";
        }

        return userDataType;
    }

    /**
     * Makes sure Form_Customizer has a row for the field in both the "WorkOrder" and
     * "CloseRequest" forms, keyed by the lower-cased column name. Existing rows are kept unchanged
     * and any exception is printed and swallowed.
     */
    public void insertFormCustomizerEntries(String columnName) {
        try {
            Criteria reqFieldPerCrit1 = new Criteria(new Column("Form_Customizer", "FIELD_NAME"), columnName.toLowerCase(), QueryConstants.EQUAL);
            // Loads every form's row for this field at once; the two lookups below filter that
            // result by form name.
            DataObject formCustomizerDO = DataAccessUtil.getInstance().get("Form_Customizer", reqFieldPerCrit1);
            if (!formCustomizerDO.isEmpty()) {
                // A missing WorkOrder row is added as viewable but neither mandatory nor editable.
                Row formFieldRow = formCustomizerDO.getRow("Form_Customizer", new Criteria(new Column("Form_Customizer", "FORM_NAME"), "WorkOrder", QueryConstants.EQUAL));
                if (formFieldRow == null) {
                    Row field_row = new Row("Form_Customizer");
                    field_row.set("FORM_NAME", "WorkOrder");
                    field_row.set("FIELD_NAME", columnName.toLowerCase());
                    field_row.set("MANDATORY", false);
                    field_row.set("EDIT", false);
                    field_row.set("VIEWABLE", true);
                    formCustomizerDO.addRow(field_row);
                }

                // A missing CloseRequest row is added with only the form and field names set.
                formFieldRow = formCustomizerDO.getRow("Form_Customizer", new Criteria(new Column("Form_Customizer", "FORM_NAME"), "CloseRequest", QueryConstants.EQUAL));
                if (formFieldRow == null) {
                    Row field_row = new Row("Form_Customizer");
                    field_row.set("FORM_NAME", "CloseRequest");
                    field_row.set("FIELD_NAME", columnName.toLowerCase());
                    formCustomizerDO.addRow(field_row);
                }

                ResourcesUtil.getInstance().update(formCustomizerDO);
            } else {
                // With no rows at all, both rows are created with the same values as the branch
                // above.
                Row field_row = new Row("Form_Customizer");
                field_row.set("FORM_NAME", "WorkOrder");
                field_row.set("FIELD_NAME", columnName.toLowerCase());
                field_row.set("MANDATORY", false);
                field_row.set("EDIT", false);
                field_row.set("VIEWABLE", true);
                formCustomizerDO.addRow(field_row);
                field_row = new Row("Form_Customizer");
                field_row.set("FORM_NAME", "CloseRequest");
                field_row.set("FIELD_NAME", columnName.toLowerCase());
                formCustomizerDO.addRow(field_row);
                ResourcesUtil.getInstance().update(formCustomizerDO);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Adds the column to the portal's requests and archive-requests list views, using the column
     * name as both name and label.
     */
    public void insertListviewCustomizerEntries(String columnName, String module, String dataType) throws Exception {
        String dateFormat = null;
        boolean searchEnabled = true;
        boolean isDateTime = false;
        // DATE columns are added with the date-time flag set; every other type is added as a plain
        // column.
        if ("DATE".equals(dataType)) {
            dateFormat = "MMM d, yyyy hh:mm a";
            searchEnabled = false;
            isDateTime = true;
        }
        CMDBUtil.getInstance().addColumnToViewConfig(MDHSettings.getInstance().getPortalViewName("RequestsView"), columnName, columnName, true, isDateTime, false);//No I18N
        CMDBUtil.getInstance().addColumnToViewConfig(MDHSettings.getInstance().getPortalViewName("ArchiveRequestsView"), columnName, columnName, true, isDateTime, false);//No I18N

    }

    /**
     * Removes the column from every view related to the requests and archive-requests list views;
     * exceptions are logged and not rethrown, so a failure here does not stop deleteUDFColumn.
     */
    private void deleteListviewCustomizerEntries(String columnName) throws Exception {
        List relatedViews = null;
        try {
            List viewName = getViewNamesForRequestModule();
            for (int i = 0; i < viewName.size(); i++) {
                String view = MDHSettings.getInstance().getPortalViewName((String) viewName.get(i));
                // Each base name is first resolved to its portal view name before its related
                // views are looked up.
                relatedViews = CMDBUtil.getRelatedViews(view);
                logger.log(Level.INFO, "related Views : {0}", relatedViews);
                Iterator viewsIterator = relatedViews.iterator();
                while (viewsIterator.hasNext()) {
                    String relatedViewName = (String) viewsIterator.next();
                    logger.log(Level.INFO, "viewName : {0}", relatedViewName);
                    CMDBUtil.getInstance().deleteColumnInMCView(relatedViewName, columnName);
                }
            }
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception in deleting related list views : {0}", ex);
        }

    }

    /**
     * Deletes ReportColumnDetails rows whose COLUMN_NAME equals columnName and whose submodule,
     * joined on SUBMODULE_ID, has TABLE_NAME equal to tableName.
     */
    private void deleteRportColumn(String columnName, String tableName) throws Exception {
        SelectQueryImpl ReportColumnSelectQuery = new SelectQueryImpl(new Table("ReportColumnDetails"));
        ReportColumnSelectQuery.addSelectColumn(Column.getColumn("ReportColumnDetails", "COLUMN_ID"));
        ReportColumnSelectQuery.addSelectColumn(Column.getColumn("ReportColumnDetails", "COLUMN_NAME"));
        ReportColumnSelectQuery.addSelectColumn(Column.getColumn("ReportColumnDetails", "SUBMODULE_ID"));
        ReportColumnSelectQuery.addSelectColumn(Column.getColumn("ReportSubModules", "SUBMODULE_ID"));
        ReportColumnSelectQuery.addSelectColumn(Column.getColumn("ReportSubModules", "TABLE_NAME"));

        String[] joinColumns = new String[]{"SUBMODULE_ID"};

        // The inner join drops report columns without a matching submodule, so only columns tied
        // to this table are matched.
        Join join1 = new Join("ReportColumnDetails", "ReportSubModules", joinColumns, joinColumns, Join.INNER_JOIN);
        ReportColumnSelectQuery.addJoin(join1);
        Criteria ReportColumnCriteria = new Criteria(Column.getColumn("ReportColumnDetails", "COLUMN_NAME"), columnName, QueryConstants.EQUAL);
        Criteria ReportTableCriteria = new Criteria(Column.getColumn("ReportSubModules", "TABLE_NAME"), tableName, QueryConstants.EQUAL);
        ReportColumnCriteria = ReportColumnCriteria.and(ReportTableCriteria);

        ReportColumnSelectQuery.setCriteria(ReportColumnCriteria);

        DataObject ReportDataObject = DataAccessUtil.getInstance().get(ReportColumnSelectQuery);
        List idList = new ArrayList();
        // The delete runs by collected COLUMN_ID values and is skipped when nothing matched, so no
        // criteria with an empty IN list is issued.
        if (ReportDataObject.containsTable("ReportColumnDetails")) {
            Iterator ReportRowIterator = ReportDataObject.getRows("ReportColumnDetails");
            Row userRow = null;

            while (ReportRowIterator.hasNext()) {
                userRow = (Row) ReportRowIterator.next();
                idList.add((Long) userRow.get("COLUMN_ID"));
            }
            if (idList.size() > 0) {
                Criteria ReportDeleteCriteria = new Criteria(Column.getColumn("ReportColumnDetails", "COLUMN_ID"), idList.toArray(), QueryConstants.IN);
                ResourcesUtil.getInstance().delete(ReportDeleteCriteria);
            }

        }

    }

    /**
     * Base names of the two list views the requests module uses; callers resolve them through
     * getPortalViewName.
     */
    private List getViewNamesForRequestModule() {
        List viewName = new ArrayList();

        viewName.add("RequestsView");
        viewName.add("ArchiveRequestsView");

        return viewName;
    }

    /**
     * Creates an additional field from fieldDetails: gets a column through getUDFColumnName, then
     * stores the alias row, pick-list values, form rows and list-view entries. Outcomes go to the
     * request as messages and to errMsgMap; nothing is returned.
     */
    public void addUDFColumn(String module, HashMap fieldDetails, HttpServletRequest request, HashMap<String, Object> errMsgMap) throws Exception {
        String errorType = "Success";
        StringBuffer errMsg = new StringBuffer();
        try {
            String aliasname = (String) fieldDetails.get("aliasName");
            // errMsgMap gets the field name, typeOfInfo 2 by default or 1 for the limit warning,
            // and "probCause" on that warning.
            errMsgMap.put("name", aliasname);
            errMsgMap.put("typeOfInfo", 2);
            // A null or blank alias name stops here with a failure message.
            if (aliasname != null && !"".equals(aliasname.trim())) {
                String tableName = modNameVsTables.getProperty(module);
                String fieldType = (String) fieldDetails.get("fieldType");

                if (fieldType.equals("MultiSelect") || fieldType.equals("CheckBox")) {
                    tableName = modNameVsTables.getProperty("requestsMulti");
                }
                tableName = MDHSettings.getInstance().getDynamicTableName(tableName);
                String dataType = (String) fieldDetails.get("dataType");
                String defaultValue = (String) fieldDetails.get("defaultValue");
                String only_numbers = (String) fieldDetails.get("only_numbers");
                String isCommon = (String) fieldDetails.get("isCommon");
                String cause = "Not Defined";
                String isPII = (String) fieldDetails.get("isPII");
                String encryptField = (String) fieldDetails.get("encryptField");
                int length = 0;
                if (fieldDetails.containsKey("length")) {
                    length = (Integer) fieldDetails.get("length");
                }
                // The column name comes from the request parameters, not from fieldDetails, so the
                // two must describe the same field; the name is also stored as the "colName"
                // request attribute.
                String columnName = getUDFColumnName(request);
                request.setAttribute("colName", columnName);
                if (columnName != null && "CanNotBeAdded".equals(columnName)) {
                    errMsgMap.put("typeOfInfo", 1);
                    errorType = "Warning";
                    int count = 0;
                    ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.addiotnalfield");
                    // The warning message is formatted with Additional_Fields_Count from global
                    // config, or 0 when that entry is missing.
                    String countStr = GlobalConfigUtil.getInstance().getGlobalConfigValue("MAX_ALLOWED_FIELDS", "Additional_Fields_Count");
                    if (countStr != null) {
                        count = Integer.parseInt(countStr);
                    }
                    cause = MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.additionalfield.add.countrestrict.msg"), Integer.toString(count));
                    ServiceDeskUtil.addWarningMessage(request, cause);
                    errMsgMap.put("probCause", cause);
                } else if (columnName != null && columnName.indexOf("UDF_") >= 0) {//No I18N
                    // Derived from the column name, for example "Text Field 3" for UDF_CHAR3.
                    String adminLabel = getAdminLabel(columnName);
                    DataObject columnAliasesDO = ResourcesUtil.getInstance().constructDataObject();
                    Row columnAliasRow = new Row("ColumnAliases");
                    columnAliasRow.set("TABLENAME", tableName.trim());
                    columnAliasRow.set("COLUMNNAME", columnName.trim());
                    columnAliasRow.set("ALIASNAME", aliasname.trim());
                    columnAliasRow.set("ADMINLABEL", adminLabel.trim());
                    String desc = (String) fieldDetails.get("desc");
                    if (desc != null) {
                        columnAliasRow.set("COLUMNDESC", desc.trim());
                    }
                    columnAliasRow.set("FIELD_TYPE", fieldType);
                    if (defaultValue != null) {
                        columnAliasRow.set("DEFAULT_VALUE", defaultValue.trim());
                    }
                    if (length != 0) {
                        columnAliasRow.set("FIXED_LENGTH", length);
                    }
                    // Boolean.valueOf turns null or any text other than "true" (case ignored) into
                    // false.
                    columnAliasRow.set("ONLY_NUMERIC", (Boolean.valueOf(only_numbers)));
                    columnAliasRow.set("IS_COMMON", (Boolean.valueOf(isCommon)));
                    columnAliasRow.set("IS_PII", (Boolean.valueOf(isPII)));
                    columnAliasRow.set("IS_ENCRYPTED", (Boolean.valueOf(encryptField)));
                    // Pick-list values are stored here, before the transaction below starts, so
                    // they are not part of its rollback.
                    if (fieldType.equals("Pick List") || fieldType.equals("MultiSelect") || fieldType.equals("CheckBox") || fieldType.equals("Radio")) {
                        Vector pickListValues = (Vector) fieldDetails.get("listValues");
                        int maxAllowedOptions4MultiSelect = Integer.parseInt(GlobalConfigUtil.getInstance().getGlobalConfigValue("MAX_OPTIONS_ALLOWED", "Multi_Select_Additional_Field"));
                        // Pick List and Radio values are always stored; MultiSelect and CheckBox
                        // values only when present and no more than the MAX_OPTIONS_ALLOWED config
                        // value.
                        if (fieldType.equals("Pick List") || fieldType.equals("Radio") || (pickListValues != null && pickListValues.size() <= maxAllowedOptions4MultiSelect)) {
                            insertPickListRecord(pickListValues, tableName, columnName);
                        }
                    }
                    // The alias row and the form and list-view entries commit together. On failure
                    // they are rolled back, logged and a failure message is added to the request.
                    try {
                        ResourcesUtil.getInstance().getUserTransaction().begin();

                        columnAliasesDO.addRow(columnAliasRow);
                        ResourcesUtil.getInstance().add(columnAliasesDO);
                        logger.log(Level.INFO, "Going to insert related entries");
                        // Form and list-view entries are made only for single-value "requests"
                        // fields; insertFormCustomizerEntries catches its own errors, so they
                        // never reach the rollback below.
                        if ("requests".equals(module) && columnName != null) {
                            if (!fieldType.equals("MultiSelect") && !fieldType.equals("CheckBox")) {
                                insertFormCustomizerEntries(columnName);
                                insertListviewCustomizerEntries(columnName, module, dataType);
                            }
                        }
                        ResourcesUtil.getInstance().getUserTransaction().commit();
                        // The audit text is built only after commit, so the system log records
                        // only fields that were stored.
                        errMsg.append("field name - ").append(aliasname);
                        errMsg.append("\n field type - ").append(fieldType);
                        errMsg.append("\n description - ").append(desc);
                        errMsg.append("\n default Value - ").append(defaultValue);
                        // The PII line is logged only for these five field types.
                        if (fieldType.equals("Multi Line") || fieldType.equals("Single Line") || fieldType.equals("Pick List") || fieldType.equals("Date/Time") || fieldType.equals("Numeric")) {
                            errMsg.append("\n PII - " + ((Boolean.valueOf(isPII)) ? "Enabled" : "Disabled"));
                        }
                        errMsg.append("\n added");
                        ServiceDeskUtil.getInstance().populateSystemLog("Admin", " Incident - Additional Fileds", errMsg.toString(), cause, 2, 1);
                    } catch (Exception ex) {
                        ResourcesUtil.getInstance().getUserTransaction().rollback();
                        logger.log(Level.WARNING, "Exception in adding UDF : {0}", ex);
                        ServiceDeskUtil.addFailureMessage(request, MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.add.failure.defaulterror"), ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.addiotnalfield")), true);
                        errorType = "Exception";
                    }
                } else {
                    errorType = "Exception";
                    ServiceDeskUtil.addFailureMessage(request, "ColumnName is null, and hence acannot be added", false);
                }
            } else {
                errorType = "Exception";
                ServiceDeskUtil.addFailureMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.jserror.name"), false);
            }
        } catch (DataAccessException dae) {

            // A failure outside the inner try is rolled back through ServiceDeskUtil; only the
            // general exception path also adds a failure message to the request.
            ServiceDeskUtil.rollback("Exception while rolling back transaction, Add Additional Field");
            errorType = "Exception";
            logger.log(Level.SEVERE, "Exception in adding UDF column {0}", dae);
        } catch (Exception e) {

            ServiceDeskUtil.rollback("Exception while rolling back transaction, Add Additional Field");
            logger.log(Level.SEVERE, "Exception in adding UDF column : {0}", e);
            ServiceDeskUtil.addFailureMessage(request, MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.add.failure.defaulterror"), ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.addiotnalfield")), true);
            errorType = "Exception";
        }
    }

    /**
     * Stores pick-list values as UDF_PickListValues rows, sorted case-insensitively with null
     * values first. The returned string is "Success" in every case; failures are only logged.
     */
    public String insertPickListRecord(Vector pickListValues, String tableName, String columnName) {
        String errorType = "Success";
        try {
            int size = 0;
            if (pickListValues != null) {
                size = pickListValues.size();
            }
            // A null list throws here and ends in the catch below with nothing stored.
            Collections.sort(pickListValues, new Comparator() {

                @Override
                public int compare(Object o1, Object o2) {
                    if (o1 == null && o2 == null) {
                        return 0;
                    } else if (o1 == null && o2 != null) {
                        return -1;
                    } else if (o1 != null && o2 == null) {
                        return 1;
                    }
                    return o1.toString().toLowerCase().compareTo(o2.toString().toLowerCase());
                }
            });
            DataObject pickListDO = ResourcesUtil.getInstance().constructDataObject();
            int index = 1;
            for (int iterator = 0; iterator < size; iterator++) {
                // Angle brackets become spaces in every value; for the multi-value table
                // semicolons do too.
                String value = (String) pickListValues.get(iterator);
                value = value.replaceAll("<", " ");
                value = value.replaceAll(">", " ");
                if (tableName.equals(MDHSettings.getInstance().getDynamicTableName("WorkOrder_Multi_Fields"))) {
                    value = value.replaceAll(";", " ");
                }
                // A "-" value is skipped without using an index. Example: ["b", "-", "A"] sorts to
                // ["-", "A", "b"] and stores A with index 1 and b with index 2.
                if (!value.equals("-")) {
                    Row pickListRow = new Row("UDF_PickListValues");
                    pickListRow.set("TABLENAME", tableName);
                    pickListRow.set("COLUMNNAME", columnName);
                    pickListRow.set("VALUE", value);
                    pickListRow.set("VALUE_INDEX", index);
                    pickListDO.addRow(pickListRow);
                    index++;
                }

            }
            // All rows are added in one call, so a null element, which throws at the replace
            // above, means none are stored.
            ResourcesUtil.getInstance().add(pickListDO);

        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception thrown while adding pick list values : {0}", ex);
        }
        return errorType;
    }

    /**
     * Builds a label from the type in the column name and the text after its prefix: "UDF_CHAR3"
     * gives "Text Field 3", "UDF_DOUBLE12" gives "Decimal Field 12". Names with none of the four
     * types give null.
     */
    public String getAdminLabel(String columnName) {
        String adminLabel = null;
        if (columnName.indexOf("CHAR") > 0) {
            adminLabel = "Text Field " + columnName.substring(8);
        } else if (columnName.indexOf("LONG") > 0) {
            adminLabel = "Numeric Field " + columnName.substring(8);
        } else if (columnName.indexOf("DATE") > 0) {
            adminLabel = "Date/Time Field " + columnName.substring(8);
        } else if (columnName.indexOf("DOUBLE") > 0) {
            adminLabel = "Decimal Field " + columnName.substring(10);
        }
        return adminLabel;
    }

    /**
     * Counts fields for the "Incident" module.
     */
    public JSONObject getReqAdditionalFieldCount() throws Exception {
        return getReqAdditionalFieldCount("Incident");
    }

    /**
     * Counts ColumnAliases rows for the module's tables and returns the totals in a JSON object.
     * Exceptions are printed and the object is returned as filled so far.
     */
    public JSONObject getReqAdditionalFieldCount(String field_module) throws Exception {
        int count = 0;
        int textCount = 0;
        int numericCount = 0;
        int decimalCount = 0;
        int dateCount = 0;
        int commonCount = 0;
        int multiSelectCount = 0;
        int radioCount = 0;
        int checkBoxCount = 0;
        JSONObject FieldCount = new JSONObject();
        try {
            SelectQueryImpl columnAliasSelectQuery = new SelectQueryImpl(Table.getTable("ColumnAliases"));
            columnAliasSelectQuery.addSelectColumn(Column.getColumn("ColumnAliases", "*"));
            ArrayList tableList = new ArrayList(2);
            // "Incident" covers the single and multi request tables, "Product" and "Sales" their
            // own table; any other value leaves the list empty.
            if ("Incident".equalsIgnoreCase(field_module)) {
                tableList.add(MDHSettings.getInstance().getDynamicTableName("WorkOrder_Fields"));
                tableList.add(MDHSettings.getInstance().getDynamicTableName("WorkOrder_Multi_Fields"));
            } else if ("Product".equalsIgnoreCase(field_module)) {
                tableList.add(MDHSettings.getInstance().getDynamicTableName("Product_Fields"));
            } else if ("Sales".equalsIgnoreCase(field_module)) {
                tableList.add(MDHSettings.getInstance().getDynamicTableName("Sales_Fields"));
            }
            Criteria columnAliasCriteria = new Criteria(Column.getColumn("ColumnAliases", "TABLENAME"), tableList.toArray(), QueryConstants.IN);
            columnAliasSelectQuery.setCriteria(columnAliasCriteria);
            DataObject columnAliasDO = DataAccessUtil.getInstance().get(columnAliasSelectQuery);
            if (columnAliasDO != null) {
                Iterator columnAliasRowIterator = columnAliasDO.getRows("ColumnAliases");
                while (columnAliasRowIterator.hasNext()) {
                    Row columnAliasRow = (Row) columnAliasRowIterator.next();
                    count++;
                    String admin_label = (String) columnAliasRow.get("ADMINLABEL");
                    Boolean isCommon = (Boolean) columnAliasRow.get("IS_COMMON");
                    String fieldType = (String) columnAliasRow.get("FIELD_TYPE");
                    // The common count is independent of the type counts, so a field can be
                    // counted in both.
                    if (isCommon) {
                        commonCount++;
                    }
                    // The admin label prefix sets the data-type count; "Date" matches labels such
                    // as "Date/Time Field 2".
                    if (admin_label.startsWith("Text")) {
                        textCount++;
                    } else if (admin_label.startsWith("Numeric")) {
                        numericCount++;
                    } else if (admin_label.startsWith("Decimal")) {
                        decimalCount++;
                    } else if (admin_label.startsWith("Date")) {
                        dateCount++;
                    }
                    // Field-type counts are kept separately from the admin-label counts above.
                    if (fieldType.equals("MultiSelect")) {
                        multiSelectCount++;
                    }
                    if (fieldType.equals("CheckBox")) {
                        checkBoxCount++;
                    }
                    if (fieldType.equals("Radio")) {
                        radioCount++;
                    }
                }
                FieldCount.put("Total", count);
                FieldCount.put("Text", textCount);
                FieldCount.put("Numeric", numericCount);
                FieldCount.put("Decimal", decimalCount);
                FieldCount.put("Date", dateCount);
                FieldCount.put("Common", commonCount);
                FieldCount.put("MultiSelect", multiSelectCount);
                FieldCount.put("CheckBox", checkBoxCount);
                FieldCount.put("Radio", radioCount);

            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return FieldCount;
    }

    /**
     * Loads the ColumnAliases row with this id; the string must parse as a Long, or the parse
     * throws.
     */
    public DataObject getColumnAliasesDO(String columnAliasesID) throws Exception {
        Criteria columnAliasCriteria = new Criteria(Column.getColumn("ColumnAliases", "COLUMNALIASESID"), new Long(columnAliasesID), QueryConstants.EQUAL);
        DataObject columnAliasDO = DataAccessUtil.getInstance().get("ColumnAliases", columnAliasCriteria);
        return columnAliasDO;
    }

    /**
     * Adds a column with no length limit (max length -1) to the table given by resolving tableName
     * through getDynamicTableName. Failures are logged and rethrown.
     */
    public static void addMultiSelectColumn(String tableName, String columnName, String dataType) throws Exception {
        try {
            ColumnDefinition cd = new ColumnDefinition();
            cd.setColumnName(columnName);
            cd.setDataType(dataType);
            cd.setDisplayName(columnName);
            cd.setMaxLength(-1);
            AlterTableQueryImpl alterTable = new AlterTableQueryImpl(MDHSettings.getInstance().getDynamicTableName(tableName));
            alterTable.addColumn(cd);
            DataAccessUtil.getInstance().alterTable(alterTable);
        } catch (Exception e) {
            logger.log(Level.FINE, "Error occured while creating column=" + e);
            throw e;
        }
    }

    /**
     * Returns the details keyed by ColumnAliases id.
     */
    public LinkedHashMap getReqAdditionalFieldDetails() throws Exception {
        return getReqAdditionalFieldDetails(false);
    }

    /**
     * Returns lists of request additional fields grouped by type, keyed by API field name when
     * includeType is true and by ColumnAliases id otherwise. Results are cached, one entry for
     * each mode.
     */
    public LinkedHashMap getReqAdditionalFieldDetails(boolean includeType) throws Exception {
        ArrayList multiSelectfields = new ArrayList();
        ArrayList checkBoxfields = new ArrayList();
        ArrayList textUDFfields = new ArrayList();
        ArrayList onlyNumberUDFfields = new ArrayList();
        ArrayList numericUDFfields = new ArrayList();
        ArrayList decimalUDFfields = new ArrayList();
        ArrayList dateUDFfields = new ArrayList();
        ArrayList pickListFields = new ArrayList();
        HashMap lengthSetFields = new LinkedHashMap();
        String cacheKey = includeType ? "UDF_FIELDS_TYPES_JSON" : "UDF_FIELDS_JSON";
        // The first read is unlocked; the synchronized block below reads the cache again so only
        // one thread builds each entry.
        LinkedHashMap woUDFFieldDetails = (LinkedHashMap) CacheUtil.getFromCache(cacheKey);
        try {
            if (woUDFFieldDetails == null) {
                synchronized (this) {
                    woUDFFieldDetails = (LinkedHashMap) CacheUtil.getFromCache(cacheKey);
                    if (woUDFFieldDetails == null) {
                        woUDFFieldDetails = new LinkedHashMap();
                        List tableNames = new ArrayList();
                        tableNames.add("ColumnAliases");
                        // Covers the request single and multi tables, the service catalog table,
                        // and, through the LIKE below, any table whose name matches
                        // "ServiceReq_*".
                        String[] critTableNames = new String[]{MDHSettings.getInstance().getDynamicTableName("WorkOrder_Fields"), MDHSettings.getInstance().getDynamicTableName("WorkOrder_Multi_Fields"), MDHSettings.getInstance().getDynamicTableName("ServiceCatalog_Fields")};
                        SelectQueryImpl columnAliasSelectQuery = new SelectQueryImpl(Table.getTable("ColumnAliases"));
                        columnAliasSelectQuery.addSelectColumn(Column.getColumn("ColumnAliases", "*"));

                        Criteria columnAliasCriteria = new Criteria(Column.getColumn("ColumnAliases", "TABLENAME"), critTableNames, QueryConstants.IN);
                        columnAliasCriteria = columnAliasCriteria.or(new Criteria(Column.getColumn("ColumnAliases", "TABLENAME"), "ServiceReq_*", QueryConstants.LIKE));
                        columnAliasSelectQuery.setCriteria(columnAliasCriteria);
                        DataObject columnAliasDO = DataAccessUtil.getInstance().get(columnAliasSelectQuery);
                        if (columnAliasDO != null) {
                            Iterator columnAliasRowIterator = columnAliasDO.getRows("ColumnAliases");
                            while (columnAliasRowIterator.hasNext()) {
                                Row columnAliasRow = (Row) columnAliasRowIterator.next();
                                String admin_label = (String) columnAliasRow.get("ADMINLABEL");
                                Long column_aliasId = (Long) columnAliasRow.get("COLUMNALIASESID");
                                // FIXED_LENGTH is unboxed to int; a positive value puts the field
                                // in length_set_fields.
                                int fields_length = (Integer) columnAliasRow.get("FIXED_LENGTH");
                                String column_fieldType = (String) columnAliasRow.get("FIELD_TYPE");
                                Boolean isNumeric = (Boolean) columnAliasRow.get("ONLY_NUMERIC");
                                // With API keys, Pick List and Radio fields go only to
                                // picklist_fields, while MultiSelect and CheckBox fields may also
                                // get a data-type list.
                                if (includeType) {
                                    String apiKey = WOTemplateUtil.getInstance().getDynamicFieldName(column_fieldType, column_aliasId);
                                    if (column_fieldType.equals("MultiSelect")) {
                                        multiSelectfields.add(apiKey);
                                    } else if (column_fieldType.equals("CheckBox")) {
                                        checkBoxfields.add(apiKey);
                                    }
                                    if (column_fieldType.equalsIgnoreCase("Pick List") || column_fieldType.equalsIgnoreCase("Radio")) {
                                        pickListFields.add(apiKey);
                                    } else {
                                        if (admin_label.startsWith("Numeric")) {
                                            numericUDFfields.add(apiKey);
                                        } else if (isNumeric) {
                                            onlyNumberUDFfields.add(apiKey);
                                        } else if (admin_label.startsWith("Text")) {
                                            textUDFfields.add(apiKey);
                                        } else if (admin_label.startsWith("Decimal")) {
                                            decimalUDFfields.add(apiKey);
                                        } else if (admin_label.startsWith("Date")) {
                                            dateUDFfields.add(apiKey);
                                        }
                                    }
                                    if (fields_length > 0) {
                                        lengthSetFields.put(apiKey, fields_length);
                                    }
                                } else {
                                    if (column_fieldType.equals("MultiSelect")) {
                                        multiSelectfields.add(column_aliasId);
                                    } else if (column_fieldType.equals("CheckBox")) {
                                        checkBoxfields.add(column_aliasId);
                                    } else if (admin_label.startsWith("Numeric")) {
                                        numericUDFfields.add(column_aliasId);
                                    } else if (isNumeric) {
                                        onlyNumberUDFfields.add(column_aliasId);
                                    } else if (admin_label.startsWith("Text")) {
                                        textUDFfields.add(column_aliasId);
                                    } else if (admin_label.startsWith("Decimal")) {
                                        decimalUDFfields.add(column_aliasId);
                                    } else if (admin_label.startsWith("Date")) {
                                        dateUDFfields.add(column_aliasId);
                                    }
                                    if (column_fieldType.equalsIgnoreCase("Pick List") || column_fieldType.equalsIgnoreCase("Radio")) {
                                        pickListFields.add(column_aliasId);
                                    }
                                    if (fields_length > 0) {
                                        lengthSetFields.put(column_aliasId, fields_length);
                                    }
                                }
                            }
                            woUDFFieldDetails.put("multiselect_fields", multiSelectfields);
                            woUDFFieldDetails.put("checkbox_fields", checkBoxfields);
                            woUDFFieldDetails.put("text_fields", textUDFfields);
                            woUDFFieldDetails.put("onlynumbertext_fields", onlyNumberUDFfields);
                            woUDFFieldDetails.put("numeric_fields", numericUDFfields);
                            woUDFFieldDetails.put("decimal_fields", decimalUDFfields);
                            woUDFFieldDetails.put("date_fields", dateUDFfields);
                            woUDFFieldDetails.put("length_set_fields", lengthSetFields);
                            woUDFFieldDetails.put("picklist_fields", pickListFields);
                        }
                        // The cache entry is stored with "ColumnAliases" as its related table
                        // list, and also when the query returned no DataObject, leaving the map
                        // empty.
                        CacheUtil.addToCache(cacheKey, woUDFFieldDetails, tableNames);
                    }
                }
            }
        } catch (Exception ex) {
            // On an exception before caching, the map built so far is returned and nothing is
            // cached.
            ex.printStackTrace();
        }
        return woUDFFieldDetails;
    }
}
