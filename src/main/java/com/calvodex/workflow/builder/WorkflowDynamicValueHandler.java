/*
 * Resolves names in imported workflow data to database ids. getColumnValue picks a case from the
 * column name and, for port and attribute columns, parses the value as JSON and looks up the
 * stage, status, approval status, approval rule or notification id through WorkflowUtil or direct
 * queries on the persistence layer. Timestamp columns are replaced with the current time, and
 * Statement type names are resolved through Statement_Type. The private helpers wrap every failure
 * in DynamicValueHandlingException, which getColumnValue catches and logs before returning the
 * unchanged value. The get/set pair only stores and returns a DataObject and takes no part in the
 * lookups.
 */
package com.calvodex.workflow.builder;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.xml.DynamicValueHandlingException;
import com.adventnet.persistence.xml.SQLDynamicValueHandler;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.sdpod.v3api.utils.WorkflowUtil;

import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class WorkflowDynamicValueHandler extends SQLDynamicValueHandler {
    private static Logger logger = Logger.getLogger(WorkflowDynamicValueHandler.class.getName());
    /**
     * Written only by set and read only by get; getColumnValue and the helpers never touch it.
     */
    private DataObject dObj;

    @Override
    public DataObject get() {
        logger.log(Level.INFO, "WorkflowDynamicValueHandler {0}", dObj);
        return dObj;
    }

    public void set(Object obj) {
        // A non-DataObject argument throws ClassCastException here; null is stored as is.
        dObj = (DataObject) obj;
    }

    public String getAttributeValue(String tableName, String columnName, Properties configuredDHVP, Object columnValue) throws DynamicValueHandlingException {

        // Ignores every argument and returns the same constant for any table or column.
        return "NOT_AVAILABLE";
    }

    // Resolves names in default workflow data (stages, statuses, rules, notifications) to ids;
    // falls back to the given value when nothing can be resolved.
    public Object getColumnValue(String tableName, String columnName, Properties configuredDHVP, String columnValue) throws DynamicValueHandlingException {
        logger.log(Level.FINE, "column details : {0}:{1}", new Object[]{columnName, columnValue});
        try {
            // The literal "output" is passed through untouched; any other SOURCE_PORT value must
            // be a JSON object, otherwise the parse throws and the catch below returns the raw
            // text. Example: {"stage":"Review","status":"Approved","module":"change"} becomes the
            // status id as a string.
            if (columnName.equals("SOURCE_PORT") && !columnValue.equals("output")) {
                JSONObject attValJSON = new JSONObject(columnValue);
                // The stage form also needs the "status" and "module" keys; a missing key throws
                // and falls back to the raw value.
                if (attValJSON.has("stage")) {
                    String stageName = attValJSON.getString("stage");
                    String statusName = attValJSON.getString("status");
                    String module = attValJSON.getString("module");
                    Long statusId = null;
                    statusId = WorkflowUtil.getInstance(module).getStatusId(stageName, statusName);
                    if (statusId != null) {
                        return String.valueOf(statusId);
                    }
                } else if (attValJSON.has("approval_port")) {
                    // This port form names an approval status, which is matched against STATUSNAME
                    // rather than a workflow stage.
                    String port = attValJSON.getString("approval_port");
                    Long statusId = getApprovalStatusId(port);
                    if (statusId != null) {
                        return statusId + "";
                    }
                }
            } else if (columnName.equals("TARGET_PORT") && !columnValue.equals("input")) {
                JSONObject attValJSON = new JSONObject(columnValue);
                String stageName = attValJSON.getString("stage");
                String statusName = attValJSON.getString("status");
                String module = attValJSON.getString("module");
                Long statusId = null;
                statusId = WorkflowUtil.getInstance(module).getStatusId(stageName, statusName);
                if (statusId != null) {
                    return String.valueOf(statusId);
                }
            } else if (columnName.equals("ATTRIBUTE_VALUE")) {
                // These are substring tests on the raw text, so their order matters: a statuses
                // value also carries a "stage" key and would be caught by the stage branch if that
                // test came first.
                if (columnValue.contains("statuses")) {
                    JSONObject attValJSON = new JSONObject(columnValue);
                    JSONArray statusJSONArr = attValJSON.getJSONArray("statuses");
                    String stageName = attValJSON.getString("stage");
                    String module = attValJSON.getString("module");
                    String[] statusArr = new String[statusJSONArr.length()];
                    for (int i = 0; i < statusJSONArr.length(); i++) {
                        // Each array element must be a JSON string; any other element type throws
                        // ClassCastException and the raw value is returned.
                        statusArr[i] = (String) statusJSONArr.get(i);
                    }
                    JSONArray filteredStatuses = WorkflowUtil.getInstance(module).getStatusIds(stageName, statusArr);
                    // An empty result array is not returned; the original text is kept instead.
                    if (filteredStatuses.length() > 0) {
                        return filteredStatuses;
                    }
                } else if (columnValue.contains("stage")) {
                    JSONObject attValJSON = new JSONObject(columnValue);
                    String stageName = attValJSON.getString("stage");
                    String module = attValJSON.getString("module");
                    Long stageId = null;
                    stageId = WorkflowUtil.getInstance(module).getStageId(stageName);
                    if (stageId != null) {
                        return stageId + "";
                    }
                } else if (columnValue.contains("notification")) {

                    JSONObject attValJSON = new JSONObject(columnValue);
                    String notif = attValJSON.getString("notification");
                    // Each call inserts a new NotificationContent row, so resolving the same value
                    // twice creates two rows.
                    Long notifId = copyAndReturnApprovalNotificationId(notif);
                    if (notifId != null) {
                        return notifId + "";
                    }
                } else if (columnValue.contains("approval_rule")) {
                    JSONObject attValJSON = new JSONObject(columnValue);
                    String ruleName = attValJSON.getString("approval_rule");
                    Long ruleId = getApprovalRuleId(ruleName);
                    if (ruleId != null) {
                        return ruleId + "";
                    }
                }
            } else if (columnName.equals("CREATEDTIME") || columnName.equals("LASTUPDATEDTIME")) {
                // The incoming value is discarded and replaced with the current epoch milliseconds
                // as a string.
                return System.currentTimeMillis() + "";
            } else if (tableName.equals("Statement") && columnName.equals("STATEMENTTYPEID")) {
                // Returns a Long, not a String; if the lookup fails its exception is caught below
                // and the raw type name is returned.
                return getStatementTypeId(columnValue);

            }
        } catch (Exception e) {
            // Every failure in the branches above ends here and is only logged, so callers never
            // see an exception from this method.
            logger.log(Level.SEVERE, "Exception occurred while updating Stage and Status value in default workflows ", e);
        }
        return columnValue;
    }

    /**
     * Looks up the Statement_Type row whose STATEMENTTYPE equals the given name and returns its
     * id. It is static so it can be called without a handler instance, and any failure is rethrown
     * with the type name in the message.
     */
    public static Long getStatementTypeId(String typeName) throws DynamicValueHandlingException {
        try {
            Criteria crit = new Criteria(Column.getColumn("Statement_Type", "STATEMENTTYPE"), typeName, QueryConstants.EQUAL);
            DataObject dobj = DataAccessUtil.getInstance().get("Statement_Type", crit);
            Long statementTypeId = (Long) dobj.getFirstValue("Statement_Type", "STATEMENTTYPEID");
            return statementTypeId;
        } catch (Exception ex) {
            throw new DynamicValueHandlingException("Exception handling statement type id value for workflow -" + typeName, ex);
        }

    }

    /**
     * Matches the given text against RULE_TYPE and reads RULE_ID from the first row fetched; a
     * missing row or a query error surfaces as DynamicValueHandlingException.
     */
    private Long getApprovalRuleId(String rule) throws DynamicValueHandlingException {
        Long ruleId = null;
        SelectQuery sql = new SelectQueryImpl(Table.getTable("ApprovalRule"));
        sql.setCriteria(new Criteria(Column.getColumn("ApprovalRule", "RULE_TYPE"), rule, QueryConstants.EQUAL));
        sql.addSelectColumn(Column.getColumn("ApprovalRule", "*"));
        try {
            DataObject DO = DataAccessUtil.getInstance().get(sql);
            ruleId = DO.getRow("ApprovalRule").getLong("RULE_ID");
        } catch (Exception e) {
            e.printStackTrace();
            throw new DynamicValueHandlingException("Exception handling statement type id value for workflow " + rule, e);
        }

        return ruleId;
    }

    /**
     * Copies the Approval_Change notification template into a new enabled Change-module row whose
     * type embeds the id of the Statement named "Approval Level 1", saves it and returns the new
     * row's id. The statement must be fetched before the row is built because its id forms the
     * type. Example: statement id 42 gives type Approval_Statement_42.
     */
    private Long copyAndReturnApprovalNotificationId(String notifType) throws DynamicValueHandlingException {
        try {

            Criteria approvalNoti = new Criteria(Column.getColumn("NotificationContent", "NOTIFICATIONTYPE"), "Approval_Change", QueryConstants.EQUAL);
            DataObject notificationDO = DataAccessUtil.getInstance().get("NotificationContent", approvalNoti);
            Row notificationRow = notificationDO.getRow("NotificationContent");
            SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("Statement"));
            sq.addJoin(new Join("Statement", "Workflow", new String[]{"WORKFLOWID"}, new String[]{"WORKFLOWID"}, 2));
            Criteria crit = new Criteria(Column.getColumn("Statement", "NAME"), "Approval Level 1", QueryConstants.EQUAL);
            sq.setCriteria(crit);
            sq.addSelectColumn(Column.getColumn("Statement", "*"));
            DataObject dobj = DataAccessUtil.getInstance().get(sq);
            Long apprStmtId = dobj.getRow("Statement").getLong("STATEMENTID");

            Row notifContent = new Row("NotificationContent");

            notifContent.set("SUBJECT", notificationRow.get("SUBJECT"));
            notifContent.set("CONTENT", notificationRow.get("CONTENT"));
            notifContent.set("ISENABLED", true);
            notifContent.set("MODULE", "Change");
            notifContent.set("NOTIFICATIONTYPE", "Approval_Statement_" + apprStmtId);
            // The new row is added to the DataObject that already holds the fetched template, so
            // the single update call writes it.
            notificationDO.addRow(notifContent);

            DataAccessUtil.getInstance().update(notificationDO);

            // The id is read from the row only after update, so this line must stay after that
            // call.
            return notifContent.getLong("NOTIFICATIONCONTENTID");
        } catch (Exception e) {
            e.printStackTrace();
            throw new DynamicValueHandlingException("Exception handling statement type id value for workflow", e);
        }
    }

    /**
     * Finds the ApprovalStatusDefinition row whose STATUSNAME equals the given text and returns
     * its STATUSID; any failure, including no matching row, is wrapped in
     * DynamicValueHandlingException.
     */
    private Long getApprovalStatusId(String status) throws DynamicValueHandlingException {
        Long approvalId = null;
        SelectQuery sql = new SelectQueryImpl(Table.getTable("ApprovalStatusDefinition"));
        sql.setCriteria(new Criteria(Column.getColumn("ApprovalStatusDefinition", "STATUSNAME"), status, QueryConstants.EQUAL));
        sql.addSelectColumn(Column.getColumn("ApprovalStatusDefinition", "*"));
        try {
            DataObject DO = DataAccessUtil.getInstance().get(sql);
            approvalId = DO.getRow("ApprovalStatusDefinition").getLong("STATUSID");
        } catch (Exception e) {
            e.printStackTrace();
            throw new DynamicValueHandlingException("Exception handling statement type id value for workflow", e);
        }
        return approvalId;
    }

}
