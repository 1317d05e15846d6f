package com.adventnet.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.common.StringUtil;
import com.adventnet.servicedesk.tasks.TaskSummaryUtils;
import com.adventnet.servicedesk.workorder.util.WorkOrderOperationUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.servicedesk.approval.util.MultiLevelApprovalUtil;
import com.calvodex.servicedesk.setup.util.StatusUtil;
import com.calvodex.servicedesk.utils.RequestTemplateCacheUtil;
import com.calvodex.servicedesk.utils.ServiceCatalogUtil;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.json.JSONObject;

/**
 * Work order helpers for closing rules, UDF column aliases, associated task and checklist checks,
 * and request aging. Queries are built with the persistence Criteria and Join API and run through
 * DataAccessUtil.
 */
public class WorkOrderUtil {

    private HdServiceDeskUtil sdUtil = null;
    private static Logger logger = Logger.getLogger(WorkOrderUtil.class.getName());

    /**
     * Maps COLUMNNAME to ALIASNAME for the template's service table, the service catalog field
     * table, and the common WorkOrder field tables. The template lookup runs outside both try
     * blocks, so a failure there reaches the caller. A failed query is only logged, and the method
     * then returns an empty map.
     */
    public HashMap getServiceUDFAliasesMap(Long templateId) throws Exception {
        DataObject daob = null;
        HashMap udfAliases = null;
        List tableNames = new ArrayList();
        tableNames.add("ColumnAliases");
        DataObject servDO = ServiceCatalogUtil.getInstance().getTemplatesDO();
        Criteria sercrit = new Criteria(Column.getColumn("RequestTemplate_List", "TEMPLATEID"), templateId, 0);
        Long serviceId = (Long) servDO.getRow("RequestTemplate_List", sercrit).get("PARENT_SERVICE");
        String serviceCattable = ServiceCatalogUtil.getInstance().getServiceTable(serviceId);
        try {
            SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("ColumnAliases"));
            sql.addSelectColumn(Column.getColumn("ColumnAliases", "*"));
            Criteria c = new Criteria(Column.getColumn("ColumnAliases", "TABLENAME"), MDHSettings.getInstance().getDynamicTableName("ServiceCatalog_Fields"), 2);
            c = c.or(new Criteria(Column.getColumn("ColumnAliases", "TABLENAME"), serviceCattable, 2));
            Criteria commonFieldsCriteria = new Criteria(Column.getColumn("ColumnAliases", "TABLENAME"), MDHSettings.getInstance().getDynamicTableName("WorkOrder_Fields"), 0);
            commonFieldsCriteria = commonFieldsCriteria.or(new Criteria(Column.getColumn("ColumnAliases", "TABLENAME"), MDHSettings.getInstance().getDynamicTableName("WorkOrder_Multi_Fields"), 0));
            // The IS_COMMON filter is grouped with the two WorkOrder tables only. Service catalog
            // aliases are taken whether or not they are common.
            commonFieldsCriteria = commonFieldsCriteria.and(new Criteria(Column.getColumn("ColumnAliases", "IS_COMMON"), Boolean.TRUE, 0));
            c = c.or(commonFieldsCriteria);
            sql.setCriteria(c);
            daob = DataAccessUtil.getInstance().get(sql);
        } catch (Exception daobExp) {
            logger.log(Level.SEVERE, "---->>>>> exception in initializing daob Data object", daobExp);
        }
        try {
            // The map is created before reading rows, so the result is never null.
            udfAliases = new HashMap();
            Iterator additional_fields = daob.getRows("ColumnAliases");
            while (additional_fields.hasNext()) {
                Row UDFRow = (Row) additional_fields.next();
                // If a column name repeats, the later row's alias wins.
                udfAliases.put(UDFRow.get("COLUMNNAME"), UDFRow.get("ALIASNAME"));
            }
        } catch (Exception initudfexp) {
            logger.log(Level.SEVERE, "---->>>>> Exception occurced while creating hashmap {0}", initudfexp);
        }

        return udfAliases;
    }

    /**
     * Returns the selected TaskTable columns for one task ID. The DataObject may hold no TaskTable
     * row if the ID does not match.
     */
    public DataObject getTaskDetails(Long taskId) throws Exception {
        SelectQuery sq = new SelectQueryImpl(Table.getTable("TaskTable"));
        sq.addSelectColumn(Column.getColumn("TaskTable", "TASKID"));
        sq.addSelectColumn(Column.getColumn("TaskTable", "STATUSID"));
        sq.addSelectColumn(Column.getColumn("TaskTable", "USERID"));
        sq.addSelectColumn(Column.getColumn("TaskTable", "MODULE"));
        sq.addSelectColumn(Column.getColumn("TaskTable", "TASKDATE"));
        sq.addSelectColumn(Column.getColumn("TaskTable", "TASKTEXT"));
        sq.addSelectColumn(Column.getColumn("TaskTable", "REMINDBEFORE"));
        sq.addSelectColumn(Column.getColumn("TaskTable", "ISTRASHED"));
        sq.setCriteria(new Criteria(Column.getColumn("TaskTable", "TASKID"), taskId, 0));
        DataObject dObj = DataAccessUtil.getInstance().get(sq);
        return dObj;
    }
    /*
     * This method returns true if the WorkOrder has sufficient info to be closed else false
     */

    @Deprecated
    public Boolean checkClosability(String requestID, ArrayList fields, DataObject woDO) {
        return checkClosability(requestID, fields, woDO, false);
    }

    /**
     * Maps each closing-rule field key to {column, table}. Index 0 is the column and index 1 the
     * table. For "group" and "resolution" the column is the row's key, so those effectively check
     * that a row exists. A new map is built on every call.
     */
    public HashMap getFieldMap() {
        HashMap field_table = new HashMap();
        field_table.put("mode", new String[]{"MODEID", "WorkOrder"});
        field_table.put("site", new String[]{"SITEID", "WorkOrder"});
        field_table.put("level", new String[]{"LEVELID", "WorkOrderStates"});
        field_table.put("technician", new String[]{"OWNERID", "WorkOrderStates"});
        field_table.put("group", new String[]{"WORKORDERID", "WorkOrder_Queue"});
        field_table.put("category", new String[]{"CATEGORYID", "WorkOrderStates"});
        field_table.put("subcategory", new String[]{"SUBCATEGORYID", "WorkOrderStates"});
        field_table.put("item", new String[]{"ITEMID", "WorkOrderStates"});
        field_table.put("priority", new String[]{"PRIORITYID", "WorkOrderStates"});
        field_table.put("description", new String[]{"FULLDESCRIPTION", "WorkOrderToDescription"});
        field_table.put("resolution", new String[]{"REQUESTID", "RequestResolution"});
        field_table.put("urgency", new String[]{"URGENCYID", "WorkOrderStates"});
        field_table.put("impact", new String[]{"IMPACTID", "WorkOrderStates"});
        field_table.put("requestType", new String[]{"REQUESTTYPEID", "WorkOrderStates"});
        field_table.put("service", new String[]{"SERVICEID", "WorkOrder"});
        return field_table;
    }

    @Deprecated
    public Boolean checkClosability(String requestID, ArrayList fields, DataObject woDO, Boolean skipFieldValidation) {
        logger.log(Level.FINE, "Entering WorkOrderUtil.checkClosability");
        Boolean closability = true;
        boolean reqChargePresent = false;
        String[] tempStr = null;
        Row testRow = null;
        String fieldName = null;
        String tableName = null;
        Object value = null;
        HashMap field_table = getFieldMap();
        try {
            Long userId = ServiceDeskUtil.getInstance().getUserId();
            Locale locale = ResourcesUtil.getInstance().getLocale(userId);
            SDResourceBundle bnd = new SDResourceBundle(locale);
            if (woDO == null) {
                return false;
            }
            if ((woDO.containsTable("WorkOrderToLifecycle")) && (woDO.getFirstValue("WorkOrderToLifecycle", "LIFECYCLEID") != null)) {
                return true;
            }
            // Charges are looked up only for a numeric request ID. A null or non-numeric ID marks
            // time spent as satisfied in the else branch.
            if ((requestID != null) && (requestID.matches("\\d+"))) {
                DataObject reqChargeDO = DataAccessUtil.getInstance().get("WorkOrderToCharge", new Criteria(Column.getColumn("WorkOrderToCharge", "WORKORDERID"), requestID, 0));
                if (reqChargeDO != null && !reqChargeDO.isEmpty() && reqChargeDO.containsTable("WorkOrderToCharge")) {
                    reqChargePresent = true;
                    // Merges the charge rows into the caller's woDO, so the caller sees them after
                    // this returns.
                    woDO.append(reqChargeDO);
                } else if (ServiceDeskUtil.isMSPOrSCP()) {
                    SelectQuery sq = new SelectQueryImpl(Table.getTable("WorkOrder"));
                    sq.addSelectColumn(Column.getColumn("WorkOrderToTaskDetails", "*"));
                    sq.addSelectColumn(Column.getColumn("TaskToCharge", "*"));

                    String[] base = {"WORKORDERID"};
                    String[] derived = {"WORKORDERID"};
                    String[] base1 = {"TASKID"};
                    String[] derived1 = {"TASKID"};
                    Join j1 = new Join("WorkOrder", "WorkOrderToTaskDetails", base, derived, 2);
                    Join j2 = new Join("WorkOrderToTaskDetails", "TaskToCharge", base1, derived1, 2);
                    sq.addJoin(j1);
                    sq.addJoin(j2);
                    sq.setCriteria(new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), requestID, 0));
                    DataObject taskChargeDO = DataAccessUtil.getInstance().get(sq);
                    if (taskChargeDO != null && !taskChargeDO.isEmpty() && taskChargeDO.containsTable("TaskToCharge")) {
                        reqChargePresent = true;
                        woDO.append(taskChargeDO);
                    }

                }
            } else {
                reqChargePresent = true;
            }
            ArrayList associateFields = new ArrayList();
            Row woRow = woDO.getRow("WorkOrder");
            Long reqTemplateID = (Long) woRow.get("TEMPLATEID");
            String reqTemplateName = WOTemplateUtil.getInstance().getTemplateName(reqTemplateID);
            Set templateFieldSet = WOTemplateUtil.getInstance().getTemplateFieldSet(reqTemplateName);
            // Resolution is checked whenever it is a mandatory closing field, even if the template
            // does not list it.
            templateFieldSet.add("resolution");
            logger.log(Level.FINE, "templateFieldSet {0}", templateFieldSet);
            ArrayList fieldListFromCache = WorkOrderOperationUtil.getInstance().getWOCloseMandatoryFields();
            Iterator<String> fieldListFromCacheIterator = fieldListFromCache.iterator();
            while (fieldListFromCacheIterator.hasNext()) {
                // Reset on each pass so values from the previous field cannot carry into this
                // field's check or log lines.
                fieldName = null;
                tableName = null;
                testRow = null;
                value = null;
                String fName = fieldListFromCacheIterator.next();
                tempStr = (String[]) field_table.get(fName);
                logger.log(Level.FINE, "tempStr : {0}", tempStr);
                logger.log(Level.FINE, "fname for check is  : {0}", fName);
                if (tempStr != null) {
                    fieldName = tempStr[0];
                    tableName = tempStr[1];
                    logger.log(Level.FINE, "checking default field {0}", fieldName);
                    // Cached names such as "requestType" may appear in either case in the template
                    // set, so both forms are accepted.
                    if (templateFieldSet.contains(fName) || templateFieldSet.contains(fName.toLowerCase())) {
                        if (woDO.containsTable(tableName)) {
                            testRow = woDO.getRow(tableName);
                            logger.log(Level.FINE, "FIELDNAME : {0} TABLENAME : {1} FIELDVALUE : {2}", new Object[]{fieldName, tableName, testRow.get(fieldName)});
                            value = testRow.get(fieldName);
                            if ("description".equals(fName)) {
                                logger.log(Level.FINE, "description value is {0}", value);
                                String desc = (String) value;
                                if (desc != null) {
                                    // Non-breaking spaces are stripped first, so a description
                                    // holding only those, or only empty editor markup, counts as
                                    // unfilled.
                                    desc = desc.replaceAll("\u00A0", "").trim();
                                }
                                if ("".equals(desc) || desc == null || StringUtil.getInstance().isHtmlAreaEmpty(desc)) {
                                    fields.add(fName);
                                    closability = false;
                                }
                            } else if (value == null || "".equals(value)) {
                                fields.add(fName);
                                closability = false;
                            }
                        } else {
                            logger.log(Level.FINE, "Table {0} not present", tableName);
                            fields.add(fName);
                            closability = false;
                        }
                    } else {
                        logger.log(Level.FINE, "Skipping field. {0} does not exists in template ", new Object[]{fieldName, reqTemplateName});
                    }
                } else if (fName.equals("tasks") && requestID != null) {
                    associateFields.add("tasks");
                } else if (fName.equals("timespent")) {
                    associateFields.add("timespent");
                } else if (fName.equals("checklists")) {
                    associateFields.add("checklists");
                } else {
                    // A UDF name must have at least three underscore-separated parts, and the
                    // third is parsed as the column alias ID: "x_y_301" gives 301. Fewer parts or
                    // a non-numeric third part throws, which ends all remaining checks through the
                    // outer catch.
                    String[] arr = fName.split("_");
                    Long columnAliasId = new Long(arr[2]);
                    logger.log(Level.FINE, "Checking UDF field {0}", columnAliasId);
                    JSONObject udfObj = RequestTemplateCacheUtil.getInstance().getUDFDetails(columnAliasId);
                    if (udfObj != null) {
                        tableName = udfObj.get("table_name").toString();
                        fieldName = udfObj.get("column_name").toString();
                        String aliasName = udfObj.get("alias_name").toString();
                        if (templateFieldSet.contains(fName) || templateFieldSet.contains(fName.toLowerCase())) {
                            if (woDO.containsTable(tableName)) {
                                testRow = woDO.getRow(tableName);
                                logger.log(Level.FINE, "FIELDNAME : {0} TABLENAME : {1} FIELDVALUE : {2}", new Object[]{fieldName, tableName, testRow.get(fieldName)});
                                value = testRow.get(fieldName);
                                //If value is equal to - then it should treat as no selection in combox field  
                                if (value == null || value.toString().trim().equals("") || value.toString().equals("-")) {
                                    // Missing UDFs are reported by alias name, unlike default
                                    // fields, which are reported by their key.
                                    fields.add(aliasName);
                                    closability = false;
                                }
                            } else {
                                logger.log(Level.FINE, "Table {0} not present", tableName);
                                fields.add(aliasName);
                                closability = false;
                            }
                        } else {
                            logger.log(Level.FINE, "Skipping field. {0} does not exists in template {1}", new Object[]{fName, reqTemplateName});
                        }
                    } else {
                        // An unknown UDF is skipped and does not block closing.
                        logger.log(Level.FINE, "{0}  Not a UDF field or obsolete one. Unknown aliasName", fName);
                    }
                }
            }
            // This flag skips only the task, checklist and time spent checks. The field checks
            // above always run.
            if (!skipFieldValidation) {
                Iterator fieldsIter = associateFields.iterator();
                while (fieldsIter.hasNext()) {
                    String FieldName = (String) fieldsIter.next();
                    if (FieldName.equals("tasks")) {
                        if (requestID != null && requestID.matches("\\d+")) {
                            ArrayList associatedTaskIds = new ArrayList();
                            if (!checkClosureForAssociatedTasks(requestID, associatedTaskIds)) {
                                // For these checks a localized message, not a field key, is added
                                // to fields.
                                fields.add(bnd.getString("sdp.admin.request.close.rule.completetasks"));
                                closability = false;
                            }
                        }
                    } else if (FieldName.equals("checklists")) {
                        ArrayList associatedChecklistIds = new ArrayList();
                        if (!checkClosureForAssociatedChecklists(requestID, associatedChecklistIds)) {
                            fields.add(bnd.getString("closingrules.checklists.verified"));
                            closability = false;
                        }
                    } else if (FieldName.equals("timespent")) {
                        logger.log(Level.FINE, "Inside time spent");
                        logger.log(Level.FINE, "requestID is {0}", requestID);
                        // reqChargePresent is already true for a null or non-numeric request ID,
                        // so this check then never fails.
                        if (!reqChargePresent) {
                            fields.add(bnd.getString("sdp.requests.common.worklog"));
                            closability = false;
                        }
                    }

                }
            }

        } catch (Exception cce) {
            logger.log(Level.SEVERE, "exception while checking closability ", cce);
        }
        logger.log(Level.FINE, "notFilled : {0}", fields);
        logger.log(Level.FINE, "WorkOrder closability = {0}", closability);
        return closability;
    }

    /**
     * Returns false if any task matched by the pending-task criteria is linked to the request, and
     * appends those task IDs to the caller's list.
     */
    public boolean checkClosureForAssociatedTasks(String requestID, ArrayList taskIdArray) throws Exception {
        boolean closability = true;

        String taskTableName = "WorkOrderToTaskDetails";
        SelectQueryImpl tsql = new SelectQueryImpl(Table.getTable("TaskDetails"));
        tsql.addSelectColumn(Column.getColumn("TaskDetails", "*"));
        tsql.addSelectColumn(Column.getColumn(taskTableName, "*"));

        Join jn = new Join("TaskDetails", taskTableName, new String[]{"TASKID"}, new String[]{"TASKID"}, 2);
        tsql.addJoin(jn);

        Criteria crit1 = new Criteria(Column.getColumn(taskTableName, "WORKORDERID"), requestID, 0);
        sdUtil.getStatusID("Closed");
        Criteria crit2 = TaskSummaryUtils.getInstance().getPendingCompletedTasksCriteria(false, true);

        tsql.setCriteria(crit1.and(crit2));
        DataObject tasksDO = DataAccessUtil.getInstance().get(tsql);
        if (tasksDO.containsTable("TaskDetails")) {
            Iterator tasksIter = tasksDO.getRows("TaskDetails");
            while (tasksIter.hasNext()) {
                Row taskRow = (Row) tasksIter.next();
                taskIdArray.add((Long) taskRow.get("TASKID"));
            }
            closability = false;
        }

        return closability;
    }

    /**
     * Returns false if any checklist linked to the request has status exactly "Not Verified", and
     * appends those checklist IDs to the caller's list.
     */
    public boolean checkClosureForAssociatedChecklists(String requestID, ArrayList checklistIdArray) throws Exception {
        boolean closability = true;

        SelectQueryImpl tsql = new SelectQueryImpl(Table.getTable("ModuleChecklist"));
        tsql.addSelectColumn(Column.getColumn("ModuleChecklist", "*"));
        tsql.addSelectColumn(Column.getColumn("WorkOrderToChecklist", "*"));

        Join jn = new Join("ModuleChecklist", "WorkOrderToChecklist", new String[]{"CHECKLISTID"}, new String[]{"CHECKLISTID"}, 2);
        tsql.addJoin(jn);

        Criteria crit1 = new Criteria(Column.getColumn("WorkOrderToChecklist", "WORKORDERID"), requestID, 0);
        Criteria crit2 = new Criteria(Column.getColumn("ModuleChecklist", "STATUS"), "Not Verified", 0);
        tsql.setCriteria(crit1.and(crit2));
        DataObject checklistsDO = DataAccessUtil.getInstance().get(tsql);
        if (checklistsDO.containsTable("ModuleChecklist")) {
            Iterator checklistsIter = checklistsDO.getRows("ModuleChecklist");
            while (checklistsIter.hasNext()) {
                Row checklistRow = (Row) checklistsIter.next();
                checklistIdArray.add((Long) checklistRow.get("CHECKLISTID"));
            }
            closability = false;
        }

        return closability;
    }

    /**
     * True only when the configured value equals "true", ignoring case. A missing value gives
     * false.
     */
    public Boolean isStatusChangeCommentMandatory() throws Exception {
        logger.log(Level.FINE, "in isStatusChangeCommentMandatory method");
        Boolean isMandatoryValue = false;
        Object val = ServiceDeskUtil.getInstance().getGlobalConfigParamValue("StatusChangeReason", "mandatory");
        if (val == null) {
            return isMandatoryValue;
        } else {
            String mandatory = val.toString();
            isMandatoryValue = "true".equalsIgnoreCase(mandatory) ? true : false;
            return isMandatoryValue;
        }
    }

    /**
     * Aging is on unless AgingDays is missing, "0" or empty. The match is exact, so "00" or " 0"
     * counts as enabled.
     */
    public Boolean isAgingEnabled() throws Exception {
        logger.log(Level.FINE, "in isAgingEnabled ");
        Object val = ServiceDeskUtil.getInstance().getGlobalConfigParamValue("RequestAgingConfiguration", "AgingDays");
        if (val == null || val.toString().equals("0") || val.toString().equals("")) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Deletes the first AgingDays row found. isAgingEnabled then returns false because the value
     * is gone.
     */
    public void disableAging() throws Exception {
        logger.log(Level.FINE, "in disableAging");
        Criteria cr = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), "RequestAgingConfiguration", 2);
        cr = cr.and(new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), "AgingDays", 2));
        DataObject dob = DataAccessUtil.getInstance().get("GlobalConfig", cr);
        if (dob.containsTable("GlobalConfig")) {
            Row ragRow = dob.getRow("GlobalConfig");
            ResourcesUtil.getInstance().delete(ragRow);
            logger.log(Level.FINE, "Request Aging Disabled");
        }
    }

    /**
     * Closes requests whose auto-close time has passed. The operation chooses which requests. Any
     * other operation value applies only the time and ISPARENT conditions. The current time is
     * read once for the whole query.
     */
    public void checkAgedRequests(String operation) throws Exception {
        logger.log(Level.FINE, "in checkAgedRequests ...");
        Long resolvedID = sdUtil.getStatusID("Resolved");
        SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("WorkOrder"));
        Join woStates = new Join("WorkOrder", "WorkOrderStates", new String[]{"WORKORDERID"}, new String[]{"WORKORDERID"}, 2);
        Criteria aged = new Criteria(Column.getColumn("WorkOrder", "AUTOCLOSETIME"), System.currentTimeMillis(), 7);

        if ("CloseResolvedRequests".equals(operation)) {
            aged = aged.and(new Criteria(Column.getColumn("WorkOrder", "CLOSEDBYDENIAL"), false, 0));
            aged = aged.and(new Criteria(Column.getColumn("WorkOrderStates", "STATUSID"), resolvedID, 0));
        } else if ("CloseDeniedRequests".equals(operation)) {
            aged = aged.and(new Criteria(Column.getColumn("WorkOrder", "CLOSEDBYDENIAL"), true, 0));
            Long deniedID = MultiLevelApprovalUtil.getInstance().getApprStatusId("Denied");
            ArrayList completedStatusIds = StatusUtil.getInstance().getCompletedStatusIDs();
            // Resolved is removed, so denied requests sitting in Resolved are left to the
            // CloseResolvedRequests pass. resolvedID is a Long, so this removes by value, not by
            // index.
            completedStatusIds.remove(resolvedID);
            aged = aged.and(new Criteria(Column.getColumn("WorkOrderStates", "APPR_STATUSID"), deniedID, 0));
            aged = aged.and(new Criteria(Column.getColumn("WorkOrderStates", "STATUSID"), completedStatusIds.toArray(), 9));
        }

        // Only rows with ISPARENT true are auto-closed.
        Criteria trashCriteria = new Criteria(Column.getColumn("WorkOrder", "ISPARENT"), Boolean.TRUE, 0);
        aged = aged.and(trashCriteria);

        sql.addSelectColumn(Column.getColumn("WorkOrder", "WORKORDERID"));
        sql.addSelectColumn(Column.getColumn("WorkOrder", "AUTOCLOSETIME"));
        sql.addSelectColumn(Column.getColumn("WorkOrderStates", "WORKORDERID"));
        sql.addSelectColumn(Column.getColumn("WorkOrderStates", "STATUSID"));
        sql.addJoin(woStates);
        sql.setCriteria(aged);
        logger.log(Level.FINE, "select query is :\n{0}", sql);
        DataObject agedRequests = DataAccessUtil.getInstance().get(sql);
        logger.log(Level.FINE, "aged requests are:{0}", agedRequests);
        Iterator iter = agedRequests.getRows("WorkOrder");
        while (iter.hasNext()) {
            Row cRow = (Row) iter.next();
            Long woID = (Long) cRow.get("WORKORDERID");
            // Each request is closed on its own. A failure is logged and the loop continues with
            // the next one.
            try {
                handleAutoClose(woID, operation);
            } catch (Exception clExp) {
                logger.log(Level.SEVERE, "Exception while closing requestID:" + woID, clExp);
            }
        }
        logger.log(Level.FINE, "Exiting checkAgedRequests...");
    }

}
