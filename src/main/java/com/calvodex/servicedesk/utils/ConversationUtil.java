/*
 * Merges child requests into a parent request and reads a request's conversations and
 * notifications back as ordered maps. mergeConversationToRequest drives the merge.
 * mergeRequestUsingAPI first turns each child's description, recipients and attachments into a
 * conversation on the parent. handleDataOnMerge then moves the children's notes, notifications,
 * charges, reminders, message ids, tasks, checklists, dependencies and associations to the parent,
 * records history and CMDB counters, and deletes the children last. The merge steps share the
 * WO_MERGE_DO transient DataObject of the current API request; the read methods key
 * RequestNotification data by time or id.
 */
package com.calvodex.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.common.AlphabeticSortImpl;
import com.adventnet.servicedesk.common.StringUtil;
import com.adventnet.servicedesk.kbase.util.AttachmentUtil;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.setup.util.UserAdminUtil;
import com.adventnet.servicedesk.tasks.TaskIndexUtils;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.MSPBillingUtilStub;
import com.adventnet.servicedesk.utils.MSPFactory;
import com.adventnet.servicedesk.utils.RequestDependencyUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.NotificationBean;
import com.calvodex.sdpod.v3api.bean.WorkOrder;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.message.MessageType;
import com.calvodex.sdpod.v3api.notification.NotificationTransientObject;
import com.calvodex.sdpod.v3api.notification.request.RequestNotificationAPIUtil;
import com.calvodex.sdpod.v3api.utils.ChecklistUtil;
import com.calvodex.sdpod.v3api.utils.workorder.WorkOrderAPIUtil;
import com.calvodex.sdpod.v3api.workflow.action.InternalAPICallDetail;
import com.calvodex.sdpod.v3api.workflow.lifecycle.LifeCycleInstanceData;
import com.calvodex.sdpod.v3api.workflow.util.WorkFlowRuleUtil;
import com.calvodex.sdpod.v3api.workflow.util.lifecycle.RequestLifeCycleUtil;
import com.calvodex.servicedesk.security.SecurityUtil;
import com.calvodex.servicedesk.v3api.utils.APICodes;
import com.calvodex.servicedesk.v3api.utils.AttachmentAPIUtil;
import com.calvodex.servicedesk.v3api.utils.InlineImageUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import com.calvodex.servicedesk.workorder.util.WorkOrderTransientObject;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.RegExUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/**
 * Apart from the shared singleton field, the class keeps no state between calls, so one instance
 * serves every merge and every lookup.
 */
public class ConversationUtil {

    /**
     * Filled lazily by getInstance. Because of the cast there, it holds a ConversationUtil or an
     * instance of a subclass.
     */
    private static ConversationUtil conversationUtil = null;
    private static Logger logger = Logger.getLogger(ConversationUtil.class.getName());
    
    /**
     * Empty seed for the comma-joined id strings, and the placeholder id column before a
     * table-specific column is chosen.
     */
    public static final String STRING_EMPTY = "";
    /**
     * These are the values the recipient loops compare with TO_CC_BCC. Only TO and CC rows are
     * collected in this class, so BCC rows are passed over.
     */
    public static final String STRING_TO = "TO";
    public static final String STRING_CC = "CC";
    public static final String STRING_BCC = "BCC";

    /**
     * This is used to get the ConversationUtil instance
     *
     * @return <code>ConversationUtil</code> instance
     */
    public static synchronized ConversationUtil getInstance() throws Exception {
        // Creation happens once, under the class lock. An object registered under
        // CONVERSATION_UTIL takes precedence, and a plain ConversationUtil is built only when the
        // lookup returns null.
        if (conversationUtil == null) {
            ServiceDeskUtil.getInstance();
            conversationUtil = (ConversationUtil) ServiceDeskUtil.getUtilClassInstance("CONVERSATION_UTIL", null);
            if (conversationUtil == null) {
                conversationUtil = new ConversationUtil();
            }
        }
        return conversationUtil;
    }

    /**
     * Method to merge a request(s) into another request as conversation.
     *
     * @param parentId
     * @param woIDList
     * @param userID
     * @throws java.lang.Exception
     */
    public void mergeConversationToRequest(Long parentId, Long[] woIDList, Long userID) throws Exception {
        // Validation skipping is switched on for the current thread for the whole merge and
        // switched off again on the method's last line.
        MDHThreadLocal.setUserSkipValidation(true);
        // The merging user's locale picks the bundle for the group notification text built below.
        Locale locale = ResourcesUtil.getInstance().getLocale(userID);
        SDResourceBundle bnd = new SDResourceBundle(locale);
        // Children are copied as conversations before handleDataOnMerge runs, because that step
        // ends by deleting the child workorders this copy reads from.
        mergeRequestUsingAPI(parentId, woIDList, userID);
        handleDataOnMerge(parentId, woIDList, userID);
        // Only a merge done by a technician updates the parent's last-update time, and it is
        // recorded as a TECH_MERGE action.
        boolean isTechnician = UserAdminUtil.getInstance().isTechnician(userID);
        if (isTechnician) {//Updating the last Update Time
            WorkOrderUtil.getInstance().setLastUpdateTimeInDB(parentId, WorkOrderUtil.WOAction.TECH_MERGE);
        }

        // Looks up the parent's WorkOrder_Queue row. Group members are notified only when the
        // parent has one.
        SelectQuery sqImpl = new SelectQueryImpl(Table.getTable("WorkOrder_Queue"));
        sqImpl.addSelectColumn(Column.getColumn("WorkOrder_Queue", "*"));
        Criteria criteria = new Criteria(Column.getColumn("WorkOrder_Queue", "WORKORDERID"), parentId, 0);
        sqImpl.setCriteria(criteria);
        DataObject woDO = DataAccessUtil.getInstance().get(sqImpl);
        if (woDO.containsTable("WorkOrder_Queue")) {
        Row woQRow = woDO.getRow("WorkOrder_Queue");
            // Builds the child id list for the message text; ids 11 and 12 give "11,12", without
            // spaces.
            String woIDListStr = STRING_EMPTY;
            for (int i = 0; i < woIDList.length; i++) {
                if (i != 0) {
                    woIDListStr += ",";
                }
                woIDListStr += woIDList[i].toString();
            }
            
            if (woQRow != null) {
                // The EditQueueReqTechNotify notification is sent for the parent alone. A failure
                // is logged and does not undo the merge.
                try {
                    String operationDetail = bnd.getString("sdp.notification.request.merge",new Object[]{woIDListStr,parentId});
                    ArrayList woIds = new ArrayList();
                    woIds.add(parentId);
                    WorkOrderAPIUtil.getInstance().sendNotificationUsingAPI(null, null, woIds, null, "EditQueueReqTechNotify", null, operationDetail);
                } catch (Exception ex) {
                    String msg = "Exception while trying to send notification to group members, when request is updated in the group";
                    logger.log(Level.SEVERE,msg, ex);
                }
            }
        }
        MDHThreadLocal.setUserSkipValidation(false);
    }
    
    /**
     * Runs the sub-data moves in a fixed order. The worklog pre hook runs before any data moves,
     * and its result is passed to the post hook after charges have moved. markRequestasUnread and
     * updateCMDBDetails still read the child WorkOrder rows, and disAssociateAttachedIncidents
     * reads their association rows, so deleteChildWorkorder must remain the last step. The
     * association DataObject, or null when nothing changed, becomes the diff in the merge history.
     */
    public void handleDataOnMerge(Long parentId, Long[] woIDList, Long userID) throws Exception{
        List<Long> workLogToBeConverted = preWorklogMigrationToParent(parentId,woIDList);
        logger.log(Level.FINE, "Going to handle sub data on merge request for {0} and {1}.", new Object[]{parentId,woIDList});
            deleteFromRecentItems(woIDList);
            moveNotes(parentId, woIDList);
            moveNotification(parentId, woIDList, userID);
            moveTimeSpent(parentId, woIDList);
            postWorklogMigrationToParent(parentId, workLogToBeConverted);
            moveReminder(parentId, woIDList);
        	moveMessageIdToWO(parentId, woIDList);
        	// Tasks and verified checklists are moved by their own utilities, using the same
        	// parent id and child id array.
        	TaskIndexUtils.getInstance().moveTasks(parentId, woIDList);
                ChecklistUtil.moveVerifiedChecklistsToParentWorkorder(parentId, woIDList);
            markRequestasUnread(parentId, woIDList);
            RequestDependencyUtil.getInstance().mergeDependentReqs(parentId, woIDList);
        DataObject associationsDiff = disAssociateAttachedIncidents(parentId, woIDList);		
        addHistoryForMerge(parentId, woIDList, userID, associationsDiff);
        updateCMDBDetails(woIDList);
            deleteChildWorkorder(woIDList);
    }
    
    /**
     * Marks each child's inline image files as deleted under the request module. Then all child
     * WorkOrder rows are deleted with one criteria built over the whole id array.
     */
    private void deleteChildWorkorder(Long[] woIDList) throws Exception{
        for (Long woID : woIDList) {
		InlineImageUtil.getInstance().markAssociatedFilesAsDeleted(woID, "request");
        }
            ResourcesUtil.getInstance().delete(new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), woIDList, 8));
    }

    /**
     * Collects the parent's association changes in one DataObject seeded with the parent's
     * WorkOrder row. Change, caused-by-change and project links are checked for every parent;
     * purchase orders and purchase requests only for a service request, and problem links only
     * otherwise. WorkOrder is always present, so more than one table name means some link was
     * added or moved. Only then is the DataObject written and returned; otherwise null tells
     * addHistoryForMerge there is nothing to record.
     */
    private DataObject disAssociateAttachedIncidents(Long parentId, Long[] woIDList) throws Exception {
        List<String> tables = new ArrayList<String>();
        tables.add("IncidentToChangeMapping");
        tables.add("IncidentCausedByChange");
        tables.add("WOToProjects");
        if (HdServiceDeskUtil.getInstance().isServiceRequest(parentId)) {
            tables.add("WorkOrderToPurchaseOrder");
            tables.add("WOToPurchaseRequests");
        } else {
            tables.add("ProblemToIncidentMapping");
        }

        SelectQuery woSql = new SelectQueryImpl(Table.getTable("WorkOrder"));
        woSql.addSelectColumn(Column.getColumn("WorkOrder", "*"));
        woSql.setCriteria(new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), parentId, 0));
        DataObject woObj = DataAccessUtil.getInstance().get(woSql);
        for (String table : tables) {
            woObj = getUpdatedAssociationsDO(parentId, woIDList, woObj, table);
        }
        if (woObj.getTableNames().size() > 1) {
            ResourcesUtil.getInstance().update(woObj);
            return woObj;
        }
        return null;
    }

    /**
     * Reads every row of the given association table and filters them in memory by WORKORDERID.
     * The id column follows the table: PROBLEMID, PROJECTID, PURCHASEORDERID or REQUESTID, and
     * CHANGEID for both change tables. Single-valued and purchase links follow the two rules
     * below, and the same woObj is returned with any added or re-pointed rows.
     */
    private DataObject getUpdatedAssociationsDO(Long parentId, Long[] woIDList, DataObject woObj, String table) throws Exception {
        SelectQuery sql = new SelectQueryImpl(Table.getTable(table));
        sql.addSelectColumn(Column.getColumn(table, "*"));
        DataObject dObj = DataAccessUtil.getInstance().get(sql);
        String idCol = STRING_EMPTY;
        if (table.equals("ProblemToIncidentMapping")) {
            idCol = "PROBLEMID";
        } else if (table.equals("WOToProjects")) {
            idCol = "PROJECTID";
        } else if (table.equals("WorkOrderToPurchaseOrder")) {
            idCol = "PURCHASEORDERID";
        } else if (table.equals("WOToPurchaseRequests")) {
            idCol = "REQUESTID";
        } else {
            idCol = "CHANGEID";
        }
        // A parent that already has a single-valued link keeps it. Otherwise the children's link
        // is copied only when every child that has one agrees. For example, child 11 linked to
        // change 7 and child 12 unlinked gives 7; child 11 linked to 7 and child 12 to 8 gives no
        // link.
        if (!"WorkOrderToPurchaseOrder".equals(table) && !"WOToPurchaseRequests".equals(table)) {
            Row parentRow = dObj.getRow(table, new Criteria(Column.getColumn(table, "WORKORDERID"), parentId, 0));
            if (parentRow == null) {
                Long value = null;
                for (Long childId : woIDList) {
                    Long temp = (Long) dObj.getValue(table, idCol, new Criteria(Column.getColumn(table, "WORKORDERID"), childId, 0));
                    if (temp != null) {
                        if (value == null) {
                            value = new Long(temp);
                        } else if (!temp.equals(value)) {
                            // On a disagreement the value is cleared and the scan stops, so
                            // nothing is copied for this table.
                            value = null;
                            break;
                        }
                    }
                }
                if (value != null) {
                    // The new link row and the matching HAS flag on the parent's WorkOrder row go
                    // into woObj, which disAssociateAttachedIncidents writes in one update.
                    parentRow = new Row(table);
                    parentRow.set("WORKORDERID", parentId);
                    parentRow.set(idCol, value);
                    woObj.addRow(parentRow);

                    String flag = STRING_EMPTY;
                    if (table.equals("IncidentToChangeMapping")) {
                        flag = "HASCHANGE";
                    } else if (table.equals("IncidentCausedByChange")) {
                        flag = "HASCAUSEDBYCHANGE";
                    } else if (table.equals("ProblemToIncidentMapping")) {
                        flag = "HASPROBLEM";
                    } else if (table.equals("WOToProjects")) {
                        flag = "HASPROJECT";
                    }
                    Row parentWo = woObj.getRow("WorkOrder");
                    parentWo.set(flag, true);
                    woObj.updateRow(parentWo);
                }
            }
        } else {
            // Purchase links can be many per request. Each child row whose id the parent lacks is
            // re-pointed to the parent, and the id joins the known list so it moves only once. For
            // example, a parent holding 5 and children holding 5, 6 and 6 move just the first row
            // for 6.
            Iterator parentRowIter = dObj.getRows(table, new Criteria(Column.getColumn(table, "WORKORDERID"), parentId, 0));
            ArrayList<Long> parentAssociations = new ArrayList<Long>();
            while (parentRowIter.hasNext()) {
                Row parentRow = (Row) parentRowIter.next();
                parentAssociations.add((Long) parentRow.get(idCol));
            }

            for (Long childId : woIDList) {
                Iterator childRows = dObj.getRows(table, new Criteria(Column.getColumn(table, "WORKORDERID"), childId, 0));
                while (childRows.hasNext()) {
                    Row childRow = (Row) childRows.next();
                    Long childAssociation = (Long) childRow.get(idCol);
                    if (!parentAssociations.contains(childAssociation)) {
                        childRow.set("WORKORDERID", parentId);
                        woObj.updateBlindly(childRow);
                        parentAssociations.add(childAssociation);
                    }
                }
            }
        }
        return woObj;
    }

    /**
     * Removes the children's recent-item traces in three places: RequestRI rows, whatever
     * ServiceDeskUtil.deleteRecentItems handles for the Request module, and RecentItems rows whose
     * DETAILID is a child id and whose MODULENAME is Request.
     */
    private void deleteFromRecentItems(Long[] woIDList) throws Exception {
        ResourcesUtil.getInstance().delete(new Criteria(Column.getColumn("RequestRI", "WORKORDERID"), woIDList, 8));
        ServiceDeskUtil sdUtil = ServiceDeskUtil.getInstance();
        sdUtil.deleteRecentItems("Request", woIDList);
        Criteria crit = new Criteria(Column.getColumn("RecentItems", "DETAILID"), woIDList, 8);
        crit = crit.and(new Criteria(Column.getColumn("RecentItems", "MODULENAME"), "Request", 0));
        DataAccessUtil.getInstance().delete(crit);
    }

    /**
     * Writes one MERGEWITH history row on the parent, owned by the merging user and timed at the
     * call. Its description lists the children joined by comma and space, for example "Request ID
     * 11, 12 merged with this request". For each association row in the diff, a
     * WorkOrderHistoryDiff row records the linked id as CURRENT_VALUE. All rows are added in one
     * call.
     */
    private void addHistoryForMerge(Long orgReqID, Long[] woIDList, Long userID, DataObject associationsDiff) throws Exception {
        long createdTime = System.currentTimeMillis();

        DataObject historyDO = ResourcesUtil.getInstance().constructDataObject();

        Row historyRow2 = new Row("WorkOrderHistory");
        historyRow2.set("WORKORDERID", orgReqID);
        historyRow2.set("OPERATIONOWNERID", userID);
        historyRow2.set("OPERATION", "MERGEWITH");
        String woIDListStr = STRING_EMPTY;
        for (int i = 0; i < woIDList.length; i++) {
            if (i != 0) {
                woIDListStr += ", ";
            }
            woIDListStr += woIDList[i].toString();
        }
        String historyDesc = "Request ID " + woIDListStr + " merged with this request";
        List<String> tables = new ArrayList<String>();

        // A null diff leaves the empty list, so no diff rows are built and only the history row is
        // added.
        if (associationsDiff != null) {
            tables = associationsDiff.getTableNames();
        }
        String associationsHistory = STRING_EMPTY;
        if (tables.size() > 1) {
            for (String table : tables) {
                if (!"WorkOrder".equals(table)) {
                    String idCol = STRING_EMPTY;
                    if (table.equals("ProblemToIncidentMapping")) {
                        idCol = "PROBLEMID";
                    } else if (table.equals("WOToProjects")) {
                        idCol = "PROJECTID";
                    } else if (table.equals("WorkOrderToPurchaseOrder")) {
                        idCol = "PURCHASEORDERID";
                    } else if (table.equals("WOToPurchaseRequests")) {
                        idCol = "REQUESTID";
                    } else {
                        idCol = "CHANGEID";
                    }
                    Iterator rows = associationsDiff.getRows(table);
                    while (rows.hasNext()) {
                        Row row = (Row) rows.next();
                        Row diffRow = new Row("WorkOrderHistoryDiff");
                        // Each diff row points to historyRow2 through its HISTORYID, so the diff
                        // rows and the history row are added in the same DataObject.
                        diffRow.set("HISTORYID", historyRow2.get("HISTORYID"));
                        diffRow.set("CURRENT_VALUE", row.get(idCol));
                        // Purchase links are labelled POID and PRID in history; every other table
                        // uses its own id column name.
                        if ("WorkOrderToPurchaseOrder".equals(table)) {
                            diffRow.set("COLUMNNAME", "POID");
                        } else if ("WOToPurchaseRequests".equals(table)) {
                            diffRow.set("COLUMNNAME", "PRID");
                        } else {
                            diffRow.set("COLUMNNAME", idCol);
                        }
                        historyDO.addRow(diffRow);
                    }
                }
            }
        }
        historyRow2.set("DESCRIPTION", historyDesc);
        historyRow2.set("OPERATIONTIME", new Long(createdTime));
        historyDO.addRow(historyRow2);
        ResourcesUtil.getInstance().add(historyDO);
    }

    /**
     * Reopens the parent when it is closed, then sets the parent's NOTIFICATIONSTATUS. It reads
     * WO_MERGE_DO without the fallback load that mergeRequestUsingAPI has, so that transient value
     * must already be on the current API request. The closed check compares the string forms of
     * the two status ids.
     */
    private void markRequestasUnread(Long orgReqID, Long[] woIDList) throws Exception {
        DataObject dataObject = (DataObject) APIContext.getAPIRequest().getTransientValue("WO_MERGE_DO");
        Long statusID = dataObject.getRow("WorkOrderStates", new Criteria(Column.getColumn("WorkOrderStates", "WORKORDERID"), orgReqID, 0)).getLong("STATUSID");
        if (statusID.toString().equals(HdServiceDeskUtil.getInstance().getStatusID("Closed").toString())) {
            WorkOrder woOrgNewBean = (WorkOrder) EntityBeanObject.getNewBeanObject(Entity.getByName("request"));
            // Fetches the current parent through the internal GET API, as the system user and with
            // authorization skipped. Its status and lifecycle data decide the reopen status.
            WorkOrder woOldBean = (WorkOrder) InternalAPICallDetail.InternalAPICallBuilder.getBuilderForGetAPI(Entity.getByName("request"), orgReqID).setUserId(ServiceDeskUtil.getInstance().getSystemUser()).setSkipAuthorization(true).buildAndInvoke().getOutputData();
            woOrgNewBean.setWorkOrderID(woOldBean.getWorkOrderID());
            statusID = woOldBean.getStatusID();
            // The Open status is the default. When the request has lifecycle data and it yields a
            // next resume node for the current status, that node's status is used instead.
            Long reopenStatusID = HdServiceDeskUtil.getInstance().getStatusID("Open");
            woOrgNewBean.setStatusID(statusID);
            WorkOrderTransientObject woTransObj = new WorkOrderTransientObject();
            // Under an MSP license, the billing units consumed by the parent are removed as part
            // of the reopen.
            if (ServiceDeskUtil.getInstance().isMSPLicense()) {
                MSPFactory.getMSPBillingUtil().removeConsumedUnitsForRequest(orgReqID, MSPBillingUtilStub.ActionOnWorkOrder.REOPEN);
            }
            LifeCycleInstanceData rlcData = RequestLifeCycleUtil.getInstance().getLifeCycleInstanceData(woOldBean);
            if (rlcData != null) {
                Long tempStatusID = RequestLifeCycleUtil.getInstance("request").getNextResumeNodeEntityID(rlcData, statusID, woOldBean);
                reopenStatusID = tempStatusID != null ? tempStatusID : reopenStatusID;
            }
            // A REOPEN history row, owned by the logged-in API user, is merged into the transient
            // object so the update API records it together with the status change.
            Row historyRow = new Row("WorkOrderHistory");
            historyRow.set("OPERATION", "REOPEN");
            historyRow.set("WORKORDERID", orgReqID);
            historyRow.set("OPERATIONOWNERID", SDPAPIUtil.getLoggedInUser());
            historyRow.set("OPERATIONTIME", System.currentTimeMillis());
            DataObject historyDO = DataAccessUtil.getInstance().constructDataObject();
            historyDO.addRow(historyRow);
            woTransObj.mergeToOperationSpecificHistoryDO(historyDO);
            woOrgNewBean.setStatusID(reopenStatusID);
            try {
                // Business rules, custom triggers, mandatory status comments, template mandatory
                // fields, technician auto-assign and the last-update time are all skipped. The
                // change is flagged as coming from a requester reply and as the internal
                // MERGE_REQUEST event.
                woTransObj.setSkipBusinessRules(true);
                woTransObj.setSkipCustomTrigger(true);
                woTransObj.setSkipMandatoryStatusChangeComments(true);
                woTransObj.setSkipTemplateMandatoryFieldsCheck(true);
                woTransObj.setSkipTechAutoAssign(true);
                woTransObj.setIsFromReqReply(true);
                woTransObj.setSkipLastUpdatedTime(true);
                HashMap woTrans = new HashMap();
                woTrans.put("WORKORDER_TRANSIENT_OBJECT", woTransObj);
                woTrans = WorkFlowRuleUtil.setInternalEventInTransientObject(WorkOrderAPIUtil.INTERNAL_OPERATIONS.MERGE_REQUEST, woTrans);
                APIRequest apiRequest = SDPAPIUtil.invokeUpdateAPI("request", woOrgNewBean.getWorkOrderID(), null, woOrgNewBean, null, true, true, false, false, woTrans, false, Boolean.FALSE);
                // A failed API result becomes a ServiceDeskException that carries the response's
                // message and status_code, and the catch below handles it.
                if (apiRequest.er.getFinalStatus() == MessageType.FAILED) {
                    JSONObject errMsg = WorkOrderAPIUtil.getInstance().getMessageObjectForAPIFailure(apiRequest);
                    String failureMessage = errMsg.optString("message");
                    int errorCode = errMsg.getInt("status_code");
                    ServiceDeskException sde = new ServiceDeskException(failureMessage);
                    sde.setErrorCode(errorCode);
                    throw sde;
                }
            } catch (ServiceDeskException sde) {
                sde.printStackTrace();
                if (sde.getErrorCode() == 4510 || sde.getErrorCode() == APICodes.CodeEnum.LIFE_CYCLE_NEGATE.getCode() || sde.getErrorCode() == 4012) {
                    logger.log(Level.SEVERE, "Merge request : Since there was a problem in moving the status via RLC, maintaining old status in request : {0}.", orgReqID);
                    String negateReason = sde.getMessage();
                    String sysMessage = "Negate action : Status Update " + negateReason;
                    logger.log(Level.SEVERE, sysMessage);
                    ServiceDeskUtil.getInstance().populateSystemLog("Request", "Merge status update", sysMessage, null, 1, 2);
                }
            }
        }
        // Loads the child WorkOrder rows, which still exist because deletion runs last. The first
        // row's CREATEDTIME is compared with the parent's latest public conversation.
        DataObject thdDO1 = DataAccessUtil.getInstance().get("WorkOrder", new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), woIDList, 8));
        UpdateQuery upQuery = new UpdateQueryImpl("WorkOrderStates");

        Criteria orgReqCrit = new Criteria(Column.getColumn("WorkOrderStates", "WORKORDERID"), orgReqID, 0);
        upQuery.setCriteria(orgReqCrit);
        // The latest row decides the status. A row of type REQ_CONVERSATION gives REQ_REPLY, as
        // does a row dated before the child's creation time or no row at all; a later row gives
        // TECH_REPLY. For example, with a created time of 1000, a latest date of 900 gives
        // REQ_REPLY and 1200 gives TECH_REPLY.
        if (!thdDO1.isEmpty()) {
            Long createdTime = (Long) thdDO1.getFirstValue("WorkOrder", "CREATEDTIME");
            Row convRow = getLatestConversationRow(orgReqID);
            if (convRow != null) {
                String notificationType = convRow.getString("NOTIFICATIONTYPE");
                if ("REQ_CONVERSATION".equalsIgnoreCase(notificationType)) {
                    upQuery.setUpdateColumn("NOTIFICATIONSTATUS", "REQ_REPLY");
                } else {
                    if (convRow.getLong("NOTIFICATIONDATE") < createdTime) {
                        upQuery.setUpdateColumn("NOTIFICATIONSTATUS", "REQ_REPLY");
                    } else {
                        upQuery.setUpdateColumn("NOTIFICATIONSTATUS", "TECH_REPLY");
                    }
                }
            } else {
                upQuery.setUpdateColumn("NOTIFICATIONSTATUS", "REQ_REPLY");
            }

        }
        ResourcesUtil.getInstance().update(upQuery);
    }

    /**
     * Moves the children's notes to the parent in pages of 100, ordered by NOTESID. In each note,
     * image sources that begin with the child's notes path are rewritten to the parent's path;
     * merging 11 into 10 turns /api/v3/requests/11/notes/... into /api/v3/requests/10/notes/....
     * Each page's text is saved, then every WorkOrderNotes row of any child is re-pointed to the
     * parent. A failure is logged and rethrown, which stops the merge.
     */
    private void moveNotes(Long orgReqID, Long[] woIDList) throws Exception {
        int startIndex = 0;
        int range = 100;
        SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("Notes"));
        Join workorderNotesJoin = new Join("Notes", "WorkOrderNotes", new String[]{"NOTESID"}, new String[]{"NOTESID"}, 2);
        sq.addJoin(workorderNotesJoin);
        sq.addSelectColumn(Column.getColumn("Notes", "*"));
        sq.addSelectColumn(Column.getColumn("WorkOrderNotes", "*"));
        Criteria noteWOCrit = new Criteria(Column.getColumn("WorkOrderNotes", "WORKORDERID"), woIDList, 8);
        sq.setCriteria(noteWOCrit);
        sq.addSortColumn(new SortColumn("Notes", "NOTESID", true));
        sq.setRange(new Range(startIndex, range));
        DataObject notesDO = ResourcesUtil.getInstance().get(sq);
        // The loop only ends on an empty result, so remember whether any notes were moved
        boolean notesFound = false;
        while (notesDO.containsTable("Notes")) {
            notesFound = true;
            String newPath = "/api/v3/requests/" + orgReqID + "/notes";
            try {
                Iterator notesRows = notesDO.getRows("Notes");
                while (notesRows.hasNext()) {
                    Row notes = (Row) notesRows.next();
                    String content = notes.getString("NOTESTEXT");
                    Long notesID = notes.getLong("NOTESID");
                    // The joined WorkOrderNotes row gives the note's owning child, and that child
                    // fixes the old path to match.
                    Row workOrderNotes = notesDO.getRow("WorkOrderNotes", new Criteria(Column.getColumn("WorkOrderNotes", "NOTESID"), notesID, 0));
                    Long oldWoID = workOrderNotes.getLong("WORKORDERID");
                    String oldPath = "/api/v3/requests/" + oldWoID + "/notes";
                    Document htmlDoc = Jsoup.parse(content);
                    Elements imageElements = htmlDoc.getElementsByTag("img");
                    for (Element img : imageElements) {
                        String imageSrc = img.attr("src");
                        if (imageSrc.startsWith(oldPath)) {
                            // replaceAll reads oldPath as a regular expression. The path contains
                            // only slashes, letters and digits, so the pattern matches it
                            // literally.
                            imageSrc = imageSrc.replaceAll(oldPath, newPath);
                        }
                        img.attr("src", imageSrc);
                    }
                    // The parsed document goes through the shared JSOUP helper, and only the body
                    // HTML is stored back as NOTESTEXT.
                    htmlDoc = StringUtil.getInstance().getStringBasedOnJSOUPPrettyPrint(htmlDoc, false);
                    content = htmlDoc.body().html();
                    notes.set("NOTESTEXT", content);
                    notesDO.updateRow(notes);
                }
                ResourcesUtil.getInstance().update(notesDO);
                UpdateQuery updateQuery = new UpdateQueryImpl("WorkOrderNotes");
                updateQuery.setUpdateColumn("WORKORDERID", orgReqID);
                updateQuery.setCriteria(new Criteria(Column.getColumn("WorkOrderNotes", "WORKORDERID"), woIDList, 8));
                ResourcesUtil.getInstance().update(updateQuery);
            } catch (Exception e) {
                logger.log(Level.SEVERE,"Exception while updating notes content image before moving to parent request " + orgReqID, e);
                throw e;
            }

            // Advances the range by 100 and runs the same query again. The loop ends when a page
            // comes back without a Notes table.
            startIndex = startIndex + range;
            sq.setRange(new Range(startIndex, range));
            notesDO = ResourcesUtil.getInstance().get(sq);
        }

        // Only when at least one page had notes is SHOWNOTESTOTECH set on the parent's
        // WorkOrderStates row. A failure in that update is only logged.
        if (notesFound) {
            try {
                UpdateQuery updateQuery = new UpdateQueryImpl("WorkOrderStates");
                Criteria updateCriteria = new Criteria(Column.getColumn("WorkOrderStates", "WORKORDERID"), orgReqID, 0);
                updateQuery.setCriteria(updateCriteria);
                updateQuery.setUpdateColumn("SHOWNOTESTOTECH", true);
                ResourcesUtil.getInstance().update(updateQuery);
            } catch (Exception e) {
                logger.log(Level.SEVERE, "Exception while setting notes entry for the parent request " + orgReqID + " to true.", e);
            }
        }
    }

    /**
     * Moves the children's notifications to the parent in pages of 100, ordered by NOTIFICATIONID.
     * Each description is read from its row, or from its attachment file when ATTACHMENTID is set.
     * Image src and data-video-id links under the child's notifications path are rewritten to the
     * parent's path, and the result is cleaned and saved through
     * AttachmentAPIUtil.moveContentToFile with the original text. An exception in a page is
     * logged, and the next page is still fetched.
     */
    private void moveNotification(Long orgReqID, Long[] woIDList, Long userID) throws Exception {
        int range = 100;
        int startindex = 0;
        SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("RequestNotification"));
        Join workorderNotifyJoin = new Join("RequestNotification", "RequestNotificationToDesc", new String[]{"NOTIFICATIONID"}, new String[]{"NOTIFICATIONID"}, 2);
        sq.addJoin(workorderNotifyJoin);
        workorderNotifyJoin = new Join("RequestNotificationToDesc", "Notify_WorkOrder", new String[]{"NOTIFICATIONID"}, new String[]{"NOTIFICATIONID"}, 2);
        sq.addJoin(workorderNotifyJoin);
        sq.addSelectColumn(Column.getColumn("RequestNotification", "NOTIFICATIONID"));
        sq.addSelectColumn(Column.getColumn("RequestNotificationToDesc", "*"));
        sq.addSelectColumn(Column.getColumn("Notify_WorkOrder", "*"));
        Criteria noteWOCrit = new Criteria(Column.getColumn("Notify_WorkOrder", "WORKORDERID"), woIDList, 8);
        sq.setCriteria(noteWOCrit);
        sq.addSortColumn(new SortColumn("RequestNotification", "NOTIFICATIONID", true));
        sq.setRange(new Range(startindex, range));
        DataObject notificationDO = ResourcesUtil.getInstance().get(sq);
        while (notificationDO.containsTable("RequestNotification")) {
            String newPath = "/api/v3/requests/" + orgReqID + "/notifications";
            Entity entity = Entity.getByName("request_notification");
            try {
                int descSize = ServiceDeskUtil.getInstance().getDescriptionSize();
                Iterator notificationDORows = notificationDO.getRows("RequestNotificationToDesc");
                while (notificationDORows.hasNext()) {
                    Row notificationRow = (Row) notificationDORows.next();
                    // Splits out this description row with its related Notify_WorkOrder rows, so
                    // each notification is updated and saved on its own.
                    DataObject currentNotificationDO = notificationDO.getDataObject(Arrays.asList("RequestNotificationToDesc", "Notify_WorkOrder"), notificationRow);
                    Long notificationID = notificationRow.getLong("NOTIFICATIONID");
                    Row workOrderNotify = currentNotificationDO.getRow("Notify_WorkOrder", new Criteria(Column.getColumn("Notify_WorkOrder", "NOTIFICATIONID"), notificationID, 0));
                    Long oldWoID = workOrderNotify.getLong("WORKORDERID");
                    String oldContent = notificationRow.getString("DESCRIPTION");
                    String oldPath = "/api/v3/requests/" + oldWoID + "/notifications";

                    Long attachmentID = (Long) notificationRow.get("ATTACHMENTID");
                    if (attachmentID != null) {
                        try {
                            // When the file cannot be read, the text in the DESCRIPTION column is
                            // used instead and a log entry is written.
                            oldContent = AttachmentUtil.getInstance().readDescriptionAsAttachment(attachmentID);
                        } catch (Exception e) {
                            logger.log(Level.SEVERE,"Parent conversation's file not found");
                        }
                    }
                    Document htmlDoc = Jsoup.parse(oldContent);
                    Elements imageElements = htmlDoc.getElementsByTag("img");
                    for (Element img : imageElements) {
                        String imageSrc = img.attr("src");
                        if (imageSrc.startsWith(oldPath)) {
                            imageSrc = imageSrc.replaceAll(oldPath, newPath);
                        }
                        img.attr("src", imageSrc);
                        // The data-video-id on the same img is rewritten under the same prefix
                        // rule, through RegExUtils.replaceAll, which also treats oldPath as a
                        // pattern.
                        String videoSrc = img.attr("data-video-id");
                        if(videoSrc.startsWith(oldPath)){
                            videoSrc = RegExUtils.replaceAll(videoSrc, oldPath, newPath);
                            img.attr("data-video-id", videoSrc);
                        }
                    }
                    htmlDoc = StringUtil.getInstance().getStringBasedOnJSOUPPrettyPrint(htmlDoc, false);
                    String newContent = htmlDoc.body().html();
                    newContent = StringUtil.getInstance().getCleanHTML(newContent);
                    notificationRow.set("DESCRIPTION", newContent);
                    currentNotificationDO.updateRow(notificationRow);
                    Field descField = entity.getFieldByName("description");
                    AttachmentAPIUtil.getInstance().moveContentToFile(entity, descField, oldContent, currentNotificationDO, EntityOperation.UPDATE);
                    ResourcesUtil.getInstance().update(currentNotificationDO);
                    // Re-points the Notify_WorkOrder rows of all children to the parent, using the
                    // criteria over the whole id array, not only this notification's link.
                    UpdateQuery notifyWOQuery = new UpdateQueryImpl("Notify_WorkOrder");
                    notifyWOQuery.setUpdateColumn("WORKORDERID", orgReqID);
                    notifyWOQuery.setCriteria(noteWOCrit);
                    ResourcesUtil.getInstance().update(notifyWOQuery);
                }
            } catch (Exception e) {
                logger.log(Level.SEVERE, "Exception while setting notification entry for the parent request " + orgReqID + " to true.", e);
            }
            startindex = startindex + range;
            sq.setRange(new Range(startindex, range));
            notificationDO = ResourcesUtil.getInstance().get(sq);
        }
    }

    /**
     * For each child that has charges, loads WorkOrderToCharge joined to ChargesTable.
     * TaskIndexUtils.replaceDescWhileMerging then rewrites the charge DESCRIPTION for the parent
     * before it is saved. After the loop, one update re-points all of the children's
     * WorkOrderToCharge rows to the parent.
     */
    private void moveTimeSpent(Long orgReqID, Long[] woIDList) throws Exception {
        for (int i = 0; i < woIDList.length; i++) {
            Long childWOID = woIDList[i];
            SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("WorkOrderToCharge"));
            sql.addSelectColumn(Column.getColumn("WorkOrderToCharge", "WORKORDERID"));
            sql.addSelectColumn(Column.getColumn("ChargesTable", "CHARGEID"));
            sql.addSelectColumn(Column.getColumn("ChargesTable", "DESCRIPTION"));
            sql.addJoin(new Join("WorkOrderToCharge", "ChargesTable",new String[]{"CHARGEID"},new String[]{"CHARGEID"},1));
            sql.setCriteria(new Criteria(Column.getColumn("WorkOrderToCharge","WORKORDERID"),childWOID,0));
            DataObject dob=DataAccessUtil.getInstance().get(sql);
            // A child without charge rows gets no description rewrite, but its links are still
            // covered by the final update.
            if(!dob.isEmpty()){
                dob = TaskIndexUtils.getInstance().replaceDescWhileMerging(childWOID, orgReqID, dob, "ChargesTable", "DESCRIPTION");
                ResourcesUtil.getInstance().update(dob);
            }
        }

        UpdateQuery updateQuery = new UpdateQueryImpl("WorkOrderToCharge");
        Criteria updateCriteria = new Criteria(Column.getColumn("WorkOrderToCharge", "WORKORDERID"), woIDList, 8);
        updateQuery.setCriteria(updateCriteria);
        updateQuery.setUpdateColumn("WORKORDERID", orgReqID);
        ResourcesUtil.getInstance().update(updateQuery);
    }
    
    /**
     * Re-points all of the children's WorkOrderToTaskTable rows to the parent in one update; a
     * failure propagates to the merge.
     */
    private void moveReminder(Long orgReqID,Long[] woIDList) throws Exception   {
        UpdateQuery updateQuery = new UpdateQueryImpl("WorkOrderToTaskTable");
        Criteria updateCriteria = new Criteria(Column.getColumn("WorkOrderToTaskTable", "WORKORDERID"), woIDList, 8);
        updateQuery.setCriteria(updateCriteria);
        updateQuery.setUpdateColumn("WORKORDERID", orgReqID);
        ResourcesUtil.getInstance().update(updateQuery);
	}

    /**
     * Sets PARAMVALUE to the string "true" on the GlobalConfig row with category
     * CONVERSATION_MIGRATION and parameter IS_CONVERSATION_MIGRATION_COMPLETED. The edit is made
     * on a clone of the cached config, so the cached DataObject is not changed in place. Nothing
     * is written when the cache is empty or the row is absent.
     */
    public void updateConversationMigrationStatus() throws Exception {
        DataObject globalConfigDO = ServiceDeskUtil.getInstance().getGlobalConfigCache();
        Criteria migCategoryCiteria = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), (Object) "CONVERSATION_MIGRATION", 0);
        Criteria migStatusCriteria = new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), (Object) "IS_CONVERSATION_MIGRATION_COMPLETED", 0);
        if (!globalConfigDO.isEmpty()) {
            globalConfigDO = (DataObject) globalConfigDO.clone();
            Row globalConfigRow = globalConfigDO.getRow("GlobalConfig", migCategoryCiteria.and(migStatusCriteria));
            if (globalConfigRow != null) {
                globalConfigRow.set("PARAMVALUE", "true");
                globalConfigDO.updateRow(globalConfigRow);
                ResourcesUtil.getInstance().update(globalConfigDO);
            }
        }
    }

    /**
     * Reads the same GlobalConfig row from the cache. Boolean.valueOf is true only for "true" in
     * any letter case, so an empty cache, a missing row or a null value all give false.
     */
    public boolean isConversationMigrationCompleted() throws Exception {
        boolean migrationCompleted = false;
        DataObject globalConfigDO = ServiceDeskUtil.getInstance().getGlobalConfigCache();
        Criteria migCategoryCiteria = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), (Object) "CONVERSATION_MIGRATION", 0);
        Criteria migStatusCriteria = new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), (Object) "IS_CONVERSATION_MIGRATION_COMPLETED", 0);
        if (!globalConfigDO.isEmpty()) {
            Row globalConfigRow = globalConfigDO.getRow("GlobalConfig", migCategoryCiteria.and(migStatusCriteria));
            if (globalConfigRow != null) {
                migrationCompleted = Boolean.valueOf((String) globalConfigRow.get("PARAMVALUE"));
            }
        }
        return migrationCompleted;
    }
	/**
	 * Adds the request's notifications of type conversation to the caller's map, ascending by
	 * NOTIFICATIONDATE; non-technicians get public ones only. Each entry is keyed by its
	 * NOTIFICATIONDATE and holds USERID, USERNAME, CONVERSATIONID and CONPUBLIC, so it replaces
	 * any entry the map already holds under an equal key. The same map is returned.
	 */
	public TreeMap getConversationThreadDetails(TreeMap treeMap, Long workorderID,boolean isTech) throws Exception{
			
			SelectQueryImpl conversationSQL = new SelectQueryImpl(Table.getTable("RequestNotification"));
			
			Join join1 = new Join("RequestNotification", "Notify_WorkOrder", new String[]{"NOTIFICATIONID"}, new String[]{"NOTIFICATIONID"}, 1);
			conversationSQL.addJoin(join1);
			
			Join join2 = new Join("Notify_WorkOrder", "WorkOrder", new String[]{"WORKORDERID"}, new String[]{"WORKORDERID"}, 1);
			conversationSQL.addJoin(join2);
			
			conversationSQL.addSelectColumn(Column.getColumn("RequestNotification", "*"));
			
			Criteria conversationCriteria=new Criteria(Column.getColumn("Notify_WorkOrder", "WORKORDERID"), (Object) workorderID, 0);                       
			conversationCriteria = conversationCriteria.and(new Criteria(Column.getColumn("RequestNotification", "NOTIFICATIONTYPE"), (Object) "conversation", 0));
			if(!isTech){
				conversationCriteria = conversationCriteria.and(new Criteria(Column.getColumn("RequestNotification", "ISPUBLIC"), (Object) Boolean.TRUE, 0));
			}
			conversationSQL.setCriteria(conversationCriteria);
			conversationSQL.addSortColumn(new SortColumn(Column.getColumn("RequestNotification", "NOTIFICATIONDATE"), true));
			DataObject conversationDO = DataAccessUtil.getInstance().get(conversationSQL);
			if (!conversationDO.isEmpty() && conversationDO.containsTable("RequestNotification")) {
				
				Iterator conversationDOIterator = conversationDO.getRows("RequestNotification");
				while(conversationDOIterator.hasNext()){
				Row conversationRow = (Row) conversationDOIterator.next();
				Long createdTime = (Long)conversationRow.get("NOTIFICATIONDATE");
				String createdTimeStr = "-";
				if (createdTime > 0) {
					createdTimeStr = createdTime + "";
				}
				Long userID = (Long)conversationRow.get("SENDERID");
				String userName = HdServiceDeskUtil.getInstance().getUserName(userID);
				Hashtable hash = new Hashtable();
				hash.put("USERID", userID.toString());
				hash.put("USERNAME", userName);
				Long conversationID = (Long)conversationRow.get("NOTIFICATIONID");
				hash.put("CONVERSATIONID", conversationID.toString());
				hash.put("CONPUBLIC",conversationRow.get("ISPUBLIC"));
				treeMap.put(createdTime, hash);
			}	
		}
			return treeMap;
	}
	/**
	 * Uses the non-technician view and no single-notification filter.
	 */
	public TreeMap getRepliesSentToRequester(Long workOrderID, boolean reqReplies) throws Exception{
		return getRepliesSentToRequester(workOrderID, reqReplies, false);
	}
	/**
	 * Same query for every notification of the request, without narrowing to one id.
	 */
	public TreeMap getRepliesSentToRequester(Long workOrderID, boolean reqReplies, boolean isTech) throws Exception{
		return getRepliesSentToRequester(workOrderID, reqReplies, isTech, null);
	}
	/**
	 * Builds a map from notification time to details for one request, ordered by the
	 * AlphabeticSortImpl comparator. With reqReplies set, only notifications whose type is tested
	 * against reply, conversation, forward, resend and chat_conversation are kept, and
	 * non-technicians see public ones only. With reqReplies unset, isTech has no effect. A
	 * notificationId narrows the query to that notification and adds its title, description and
	 * TO/CC lists.
	 */
	public TreeMap getRepliesSentToRequester(Long workOrderID, boolean reqReplies, boolean isTech, Long notificationId) throws Exception {

		TreeMap notificationMap = new TreeMap(new AlphabeticSortImpl());
		SelectQueryImpl sqlImpl = new SelectQueryImpl(Table.getTable("RequestNotification"));
		Join join1 = new Join("RequestNotification", "Notify_WorkOrder", new String[]{"NOTIFICATIONID"}, new String[]{"NOTIFICATIONID"}, 1);
		sqlImpl.addJoin(join1);

		Join join2 = new Join("Notify_WorkOrder", "WorkOrder", new String[]{"WORKORDERID"}, new String[]{"WORKORDERID"}, 1);
		sqlImpl.addJoin(join2);
		// The description and recipient joins are added only for a single notification, the one
		// case whose entry reads those columns.
		if(notificationId!=null){
		    Join join3 = new Join("RequestNotification", "RequestNotificationToDesc", new String[]{"NOTIFICATIONID"}, new String[]{"NOTIFICATIONID"}, 1);
		    sqlImpl.addJoin(join3);
		    Join join4 = new Join("RequestNotification", "RequestNotification_Recipients", new String[]{"NOTIFICATIONID"}, new String[]{"NOTIFICATIONID"}, 1);
		    sqlImpl.addJoin(join4);
		    sqlImpl.addSelectColumn(Column.getColumn("RequestNotificationToDesc","*"));
		    sqlImpl.addSelectColumn(Column.getColumn("RequestNotification_Recipients","*"));		
		}
		sqlImpl.addSelectColumn(Column.getColumn("WorkOrder", "WORKORDERID"));
		sqlImpl.addSelectColumn(Column.getColumn("RequestNotification", "*"));
                sqlImpl.addSortColumn(new SortColumn(Column.getColumn("RequestNotification", "NOTIFICATIONDATE"),true));
		Criteria crit = new Criteria(Column.getColumn("Notify_WorkOrder", "WORKORDERID"), (Object) workOrderID, 0);
		if(notificationId!=null){
		    // The id is compared in its string form, both here and in the description lookup
		    // below.
		    Criteria notiCric = new Criteria(Column.getColumn("RequestNotification", "NOTIFICATIONID"), (Object) notificationId.toString(), 0,false);	    
		    crit = crit.and(notiCric);
		}
		if (reqReplies) {
			Criteria c1 = new Criteria(Column.getColumn("RequestNotification", "NOTIFICATIONTYPE"), (Object) "reply", 2,false);
			c1 = c1.or(new Criteria(Column.getColumn("RequestNotification", "NOTIFICATIONTYPE"), (Object) "conversation", 0,false));
			c1 = c1.or(new Criteria(Column.getColumn("RequestNotification", "NOTIFICATIONTYPE"), (Object) "forward", 0,false));
			c1 = c1.or(new Criteria(Column.getColumn("RequestNotification", "NOTIFICATIONTYPE"), (Object) "resend", 0,false));
                        c1 = c1.or(new Criteria(Column.getColumn("RequestNotification", "NOTIFICATIONTYPE"), (Object) "chat_conversation", 0,false));
			if(!isTech){
				Criteria c2 = new Criteria(Column.getColumn("RequestNotification", "ISPUBLIC"), (Object) Boolean.TRUE, 0);                       
				c1 = c1.and(c2);
			}
			crit = crit.and(c1);
		}
		sqlImpl.setCriteria(crit);
		DataObject reqNotifyDO = DataAccessUtil.getInstance().get(sqlImpl);
		if (reqNotifyDO.containsTable("RequestNotification")) {
			getAttachmentsList(workOrderID);
			Iterator it = reqNotifyDO.getRows("RequestNotification");
			while (it.hasNext()) {
				Row notifyRow = (Row) it.next();
				Long notifyID = (Long) notifyRow.get("NOTIFICATIONID");
				Long notifyTime = (Long) notifyRow.get("NOTIFICATIONDATE");
				Long senderID = (Long) notifyRow.get("SENDERID");
				
				String notifytype = (String)notifyRow.get("NOTIFICATIONTYPE");
				Hashtable hash = new Hashtable();
				hash.put("NOTIFYID", notifyID.toString());
				hash.put("USERID", senderID.toString());
				String userName = HdServiceDeskUtil.getInstance().getUserName(senderID);
				hash.put("USERNAME", userName);
				hash.put("NOTIFYTYPE", notifytype);
				hash.put("NOTIFYPUBLIC", notifyRow.get("ISPUBLIC"));
                                                                // HASATTACHMENTS is put only when the flag is true,
                                                                // so callers test for the key rather than read a
                                                                // false value.
                                                                if ((Boolean) notifyRow.get("HASATTACHMENT")) {
                                                                    hash.put("HASATTACHMENTS", true);
                                                                }
				if(notificationId!=null){
				    hash.put("NOTIFYTITLE", notifyRow.get("NOTIFICATIONTITLE"));
				    Criteria notiCric = new Criteria(Column.getColumn("RequestNotificationToDesc", "NOTIFICATIONID"), (Object) notifyID.toString(), 0,false);
				    hash.put("NOTIFYDESC", (String) reqNotifyDO.getValue("RequestNotificationToDesc", "DESCRIPTION", notiCric));
                                                                    
                           // Recipients are joined with commas for each kind. For example, two TO
                           // rows and one CC row give a TOADDRESS with two emails and a CCADDRESS
                           // with one. Other kinds are left out, and a kind with no rows gets no
                           // key.
                           if(!reqNotifyDO.isEmpty() && reqNotifyDO.containsTable("RequestNotification_Recipients")){
                               String toAddress = null;
                               String ccAddress = null;
                               Iterator iterVal = reqNotifyDO.getRows("RequestNotification_Recipients");
                               while (iterVal.hasNext()) {
                                      Row row = (Row) iterVal.next();
                                      if (row != null) {
                                           String addressFormat = (String) row.get("TO_CC_BCC");
                                           String recpMailID = (String) row.get("RECIPIENT_EMAIL");
                                           if (STRING_TO.equalsIgnoreCase(addressFormat)) {
                                               if (toAddress != null) {
                                                   toAddress = toAddress + "," + recpMailID;
                                               } else {
                                                   toAddress = recpMailID;
                                               }
                                           }
                                           if (STRING_CC.equalsIgnoreCase(addressFormat)) {
                                              if (ccAddress != null) {
                                                  ccAddress = ccAddress + "," + recpMailID;
                                              } else {
                                                  ccAddress = recpMailID;
                                              }
                                          }
                                      }
                                   }
                                   if(toAddress != null){
                                         hash.put("TOADDRESS", toAddress);
                                   }
                                   if(ccAddress != null){
                                        hash.put("CCADDRESS", ccAddress);
                                   }
                                }				    
				}
				// The key is NOTIFICATIONDATE, so the comparator decides both the order and which
				// same-time entries replace each other.
				notificationMap.put(notifyTime, hash);
			}
		    logger.log(Level.FINE,"notificationMap : {0}",notificationMap);
		}
		return notificationMap;
	}
	/**
	 * Returns the Notify_Attachments rows of every notification linked to the request; only
	 * attachment columns are selected.
	 */
	public DataObject getAttachmentsList(Long workOrderID) throws Exception{
		SelectQueryImpl sqlImpl = new SelectQueryImpl(Table.getTable("Notify_WorkOrder"));
		Join join1 = new Join("Notify_WorkOrder", "Notify_Attachments", new String[]{"NOTIFICATIONID"}, new String[]{"NOTIFICATIONID"}, 2);
		sqlImpl.addJoin(join1);
		sqlImpl.addSelectColumn(Column.getColumn("Notify_Attachments","*"));
		Criteria crit = new Criteria(Column.getColumn("Notify_WorkOrder", "WORKORDERID"), (Object) workOrderID, 0);
		sqlImpl.setCriteria(crit);
		DataObject attachmentDO = DataAccessUtil.getInstance().get(sqlImpl);
		return attachmentDO;
	}
	/**
	 * Combines two views in one map: reply-type notifications first, then conversation entries
	 * from getConversationThreadDetails, which replace any notification stored under an equal key.
	 */
	public TreeMap getConversationDetails(Long woID, boolean reqReplies, boolean isTech) throws Exception{
		TreeMap treeMap = getRepliesSentToRequester(woID, reqReplies, isTech);
		treeMap = getConversationThreadDetails(treeMap, woID, isTech);
		return treeMap;
	}
	
    /**
     * Adds each child request to the parent as a conversation through the internal add API.
     * Workorder data comes from the WO_MERGE_DO transient value, or from getWODataForMerge when
     * that value is absent. The parent's WorkOrder and WorkOrderStates rows go to the API as
     * WO_MERGE_PARENT_DO. Children missing from that data are skipped. After each successful add,
     * the child's History/Request attachment folder is deleted.
     */
    public void mergeRequestUsingAPI(Long parentId, Long[] woIDList, Long userId) throws Exception {
        DataObject completeWorkOrderDO = (DataObject) APIContext.getAPIRequest().getTransientValue("WO_MERGE_DO");
        if(completeWorkOrderDO == null){
            completeWorkOrderDO = WorkOrderUtil.getInstance().getWODataForMerge(parentId, woIDList, true);
        }
        ArrayList<String> tableNames = new ArrayList<String>();
        tableNames.add("WorkOrder");
        tableNames.add("WorkOrderStates");
        DataObject parentDOForConversation = completeWorkOrderDO.getDataObject(tableNames, completeWorkOrderDO.getRow("WorkOrder", new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), parentId, 0)));
        for (int i = 0; i < woIDList.length; i++) {
            Long childWOID = woIDList[i];
            Row workorderRow = completeWorkOrderDO.getRow("WorkOrder", new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), childWOID, 0));
            if (workorderRow != null) {
                SelectQuery descriptionQuery = new SelectQueryImpl(Table.getTable("WorkOrderToDescription"));
                descriptionQuery.addSelectColumn(new Column("WorkOrderToDescription", "*"));
                Criteria cri = new Criteria(Column.getColumn("WorkOrderToDescription", "WORKORDERID"), childWOID, 0);
                descriptionQuery.setCriteria(cri);
                DataObject descriptionDO = DataAccessUtil.getInstance().get(descriptionQuery);
                Row descriptionRow = descriptionDO.getRow("WorkOrderToDescription");
                Iterator attachIter = completeWorkOrderDO.getRows("WorkOrderAttachment", new Criteria(Column.getColumn("WorkOrderAttachment", "WORKORDERID"), childWOID, 0));
                Iterator recipientIter = completeWorkOrderDO.getRows("WorkOrder_Recipients", new Criteria(Column.getColumn("WorkOrder_Recipients", "WORKORDERID"), childWOID, 0));
                // The text comes from FULLDESCRIPTION, or from the attachment file when
                // ATTACHMENTID is set. If the file cannot be read, the column text is kept.
                String description = descriptionRow != null ? descriptionRow.getString("FULLDESCRIPTION") : null;
                if (descriptionRow != null && descriptionRow.get("ATTACHMENTID") != null) {
                    try {
                        description = AttachmentUtil.getInstance().readDescriptionAsAttachment(descriptionRow.getLong("ATTACHMENTID"));
                    } catch (Exception e) {
                        logger.log(Level.SEVERE,"Parent workorder's description file not found.");
                    }
                }
                JSONArray toRecipients = new JSONArray();
                JSONArray ccRecipients = new JSONArray();
                // TO and CC recipients are collected separately. Other kinds, and rows without
                // TO_CC_BCC, are left out.
                while (recipientIter.hasNext()) {
                    Row recipientRow = (Row) recipientIter.next();
                    if (recipientRow.get("TO_CC_BCC") != null) {
                        String toCcInfo = recipientRow.getString("TO_CC_BCC");
                        if (ConversationUtil.STRING_TO.equalsIgnoreCase(toCcInfo)) {
                            toRecipients.put(recipientRow.getString("RECIPIENT_EMAIL"));
                            continue;
                        }
                        if (ConversationUtil.STRING_CC.equalsIgnoreCase(toCcInfo)) {
                            ccRecipients.put(recipientRow.getString("RECIPIENT_EMAIL"));
                        }
                    }
                }
                JSONArray attachmentArray = new JSONArray();
                while (attachIter.hasNext()) {
                    Row attachRow = (Row) attachIter.next();
                    if (attachRow.get("ATTACHMENTID") != null) {
                        attachmentArray.put(new JSONObject().put("id", attachRow.getLong("ATTACHMENTID")));
                    }
                }
                // The conversation takes the child's title as subject, its requester as sender and
                // its creation time as sent time, so it sorts where the child was created.
                // mergedWOID ties it back to the child.
                NotificationBean notifyBean = (NotificationBean) EntityBeanObject.getNewBeanObject(Entity.getByName("request_notification"));
                notifyBean.setDescription(description);
                notifyBean.setSubject(workorderRow.getString("TITLE"));
                notifyBean.setMergedWOID(childWOID);
                notifyBean.setNotificationType("conversation");
                notifyBean.setSenderID(workorderRow.getLong("REQUESTERID"));
                notifyBean.setSentTime(workorderRow.getLong("CREATEDTIME"));
                if (!toRecipients.isEmpty()) {
                    notifyBean.setEmailTO(RequestNotificationAPIUtil.getInstance().emailIdsFormatter(toRecipients));
                }
                if (!ccRecipients.isEmpty()) {
                    notifyBean.setEmailCC(RequestNotificationAPIUtil.getInstance().emailIdsFormatter(ccRecipients));
                }
                // The transient object marks the add as coming from a merge and turns off sending,
                // module history and trigger invocation.
                NotificationTransientObject notifyTrans = new NotificationTransientObject();
                notifyTrans.setIsFromMergeRequest(Boolean.TRUE);
                notifyTrans.setSkipSendNotification(Boolean.TRUE);
                notifyTrans.setIsModuleHistoryNeeded(Boolean.FALSE);
                notifyTrans.setIsTriggerCanBeInvoked(Boolean.FALSE);
                HashMap transientMap = new HashMap();
                transientMap.put("notification_transient_object",notifyTrans);
                transientMap.put("WO_MERGE_PARENT_DO", parentDOForConversation);
                // Attachments are referenced by id, and copied_from names the child request as
                // their source module and id.
                if (!attachmentArray.isEmpty()) {
                    notifyBean.setAttachments(attachmentArray);
                    JSONObject copiedFrom = new JSONObject();
                    copiedFrom.put("module", "request");
                    copiedFrom.put("id", childWOID);
                    notifyBean.put("copied_from", copiedFrom);
                }
                String urlPath = "/requests/" + parentId + "/notifications";
                // Calls the add API at /requests/<parent>/notifications as the merging user, with
                // authorization and basic validation skipped.
                InternalAPICallDetail.InternalAPICallResult internalAPICallResult = InternalAPICallDetail.InternalAPICallBuilder.getBuilderForAddAPI(Entity.getByName("request_notification"), notifyBean).setAPIURL(urlPath).setUserId(userId).setTransientObj(transientMap).setSkipAuthorization(true).setSkipBasicValidation(true).buildAndInvoke();
                JSONObject resultJson = internalAPICallResult.getResultJSON();
                // A failed add throws SDPAPIException with the response's status_code, so the
                // children after this one are not processed.
                if (!internalAPICallResult.isAPICallSuccessfull()) {
                    JSONObject errorMsg = resultJson.optJSONObject("response_status");
                    logger.log(Level.SEVERE, "Add request conversation through internal API failed. Reason : {0}", new Object[]{errorMsg});
                    throw new SDPAPIException(Integer.parseInt(errorMsg.optString("status_code")), errorMsg);
                }
                // The child's attachment history folder is built from the root dir,
                // fileAttachments, the portal-based path, History, Request, the folder name for
                // the id and the id itself. The folder name first goes through
                // SecurityUtil.removeDirectoryTraversalChars, and the folder is deleted only when
                // it exists as a directory.
                String fileRange = AttachmentUtil.getInstance().getFolderNameForID(childWOID);

		fileRange = SecurityUtil.getInstance().removeDirectoryTraversalChars(fileRange);
                String portalBasedPath = ServiceDeskUtil.getInstance().getPortalBasedPath();
                File path = new File(SDDataManager.getInstance().getRootDir() + File.separator + "fileAttachments" + File.separator + portalBasedPath + "History" + File.separator + "Request" + File.separator + fileRange + File.separator + childWOID);
                if (path.exists() && path.isDirectory()) {
                    FileUtils.deleteDirectory(path);
                }
            }
        }
    }
    
    /**
     * Loads one request's WorkOrder, WorkOrderStates, WorkOrderToDescription and
     * WorkOrder_Recipients rows in a single query.
     */
    private DataObject getThreadedRequestDO(Long woID) throws Exception {
         //get workorder
         SelectQuery threadedSQL = new SelectQueryImpl(Table.getTable("WorkOrder"));
         String[] joinColumnName = new String[]{"WORKORDERID"};
         threadedSQL.addSelectColumn(Column.getColumn("WorkOrder", "*"));
         Join jWOS = new Join("WorkOrder","WorkOrderStates",joinColumnName,joinColumnName,2);
         threadedSQL.addJoin(jWOS);
         threadedSQL.addSelectColumn(Column.getColumn("WorkOrderStates", "*"));
         Join jWO2Desc = new Join("WorkOrder","WorkOrderToDescription",joinColumnName,joinColumnName,1);
         threadedSQL.addJoin(jWO2Desc);
         Join joinRecipients = new Join("WorkOrder","WorkOrder_Recipients",joinColumnName,joinColumnName,1);
         threadedSQL.addJoin(joinRecipients);
         threadedSQL.addSelectColumn(Column.getColumn("WorkOrder_Recipients", "*"));
         threadedSQL.addSelectColumn(Column.getColumn("WorkOrderToDescription", "*"));
         Criteria woCR = new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), woID, 0);
         threadedSQL.setCriteria(woCR);
         DataObject threadedReqDO = DataAccessUtil.getInstance().get(threadedSQL);
        return threadedReqDO;
    }
    /**
     * Re-points the children's WO_TO_MESSAGEID rows to the parent. A failure here is only logged,
     * so the merge continues without moving the message ids.
     */
    public void moveMessageIdToWO(Long parentId,Long[] woIDList){
    	try {
			UpdateQuery updateQuery = new UpdateQueryImpl("WO_TO_MESSAGEID");
			updateQuery.setUpdateColumn("WORKORDERID", parentId);
			updateQuery.setCriteria(new Criteria(Column.getColumn("WO_TO_MESSAGEID", "WORKORDERID"), woIDList, 8));
			DataAccessUtil.getInstance().update(updateQuery);		
		} catch (Exception ex) {
                    logger.log(Level.SEVERE," Exception occured while moving child request messageid {0} to parent request :  {1} ", new Object[]{woIDList, parentId});	
		}
    }

	//This method gets the workorder personality of the woID passed.
    /**
     *
     * @deprecated
     */
        @Deprecated
        public DataObject getWorkOrderPersonality(Long woID, ArrayList escapeList) throws Exception {
            // Same as the three-argument form with no extra criteria.
            return getWorkOrderPersonality(woID, escapeList,null);
            }
	/**
	 * This method gets the workorder personality of the woID passed.
	 * @param woID : Input for the workorder ID
	 * @param escapeList : List of tables whose columns need not be added to the final query.
	 * @param crit : Additional criteria for the final query.
	 * @return
	 * @throws Exception
	 */
        @Deprecated
        public DataObject getWorkOrderPersonality(Long woID, ArrayList escapeList, Criteria crit) throws Exception {
		// Loads a request's personality: its WorkOrder row plus the tables joined by
		// getWorkOrderPersonalitySQL, and for catalog-template requests the service catalog field
		// tables too. A short lookup of the catalog flag, template and service runs first and
		// throws when the request does not exist. The extra criteria is combined only after that
		// check, so it plays no part in the existence test.
		Criteria woCR = new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"),woID, 0);

		SelectQuery sql = null;
		DataObject personalityDO = null;
		sql = new SelectQueryImpl(Table.getTable("WorkOrder"));
		sql.addSelectColumn(Column.getColumn("WorkOrder", "WORKORDERID"));
		sql.addSelectColumn(Column.getColumn("WorkOrder", "TEMPLATEID"));
		sql.addSelectColumn(Column.getColumn("WorkOrder", "SERVICEID"));
		sql.addSelectColumn(Column.getColumn("WorkOrder", "IS_CATALOG_TEMPLATE"));
                sql.setCriteria(woCR);
		DataObject woDO = DataAccessUtil.getInstance().get(sql);
		if(woDO.isEmpty()){
			throw new Exception("NO WORKORDER WITH ID "+woID+(" EXISTS"));
		}
                if(crit != null){
                    woCR = woCR.and(crit);
                }
		//Modifying SQL for service requests' custom fields.
		Row woRow = woDO.getRow("WorkOrder", (Criteria)null);
		Boolean isSCatalogTemplate = (Boolean)woRow.get("IS_CATALOG_TEMPLATE");
		// Catalog requests also join the shared ServiceCatalog_Fields table and the service's own
		// field table. When the request has no SERVICEID, the template's parent service is used.
		if(isSCatalogTemplate){
			Long templateID = (Long)woRow.get("TEMPLATEID");
			Long serviceID = (Long)woRow.get("SERVICEID");

			if(serviceID==null){
				serviceID = ServiceTemplateUtil.getInstance().getParentService(templateID);

			}
			if(escapeList == null){
				escapeList = new ArrayList(1);
			}
			sql = getWorkOrderPersonalitySQL(escapeList);
			String serviceFieldTblName = ServiceCatalogUtil.getInstance().getServiceTable(serviceID);
			logger.log(Level.FINE,"serviceFieldTblName is {0}",serviceFieldTblName);
			String[] joinColName = new String[]{"WORKORDERID"};
			Join jGLFld = new Join("WorkOrder", MDHSettings.getInstance().getDynamicTableName("ServiceCatalog_Fields"), joinColName,joinColName,1);
			Join jSerFld = new Join("WorkOrder", serviceFieldTblName, joinColName,joinColName,1);
			
			ArrayList tableNames = new ArrayList();
			tableNames.add("ColumnAliases");                        
                        // Column lists for both field tables come from ColumnAliases, cached under
                        // UDF by table name; a cache miss queries ColumnAliases and stores the
                        // result. Only the aliased columns and WORKORDERID are selected from each
                        // field table.
                        DataObject globalUdfDO = (DataObject)CacheUtil.getFromCache("UDF", MDHSettings.getInstance().getDynamicTableName("ServiceCatalog_Fields"), tableNames, false);
                        if(globalUdfDO == null)                    
                        {
                             globalUdfDO = DataAccessUtil.getInstance().get("ColumnAliases", new Criteria(Column.getColumn("ColumnAliases", "TABLENAME"), MDHSettings.getInstance().getDynamicTableName("ServiceCatalog_Fields"),0));
                            CacheUtil.addToCache("UDF", MDHSettings.getInstance().getDynamicTableName("ServiceCatalog_Fields"), globalUdfDO,tableNames);                    
                        }
                        sql.addJoin(jGLFld);
			sql.addSelectColumn(Column.getColumn(MDHSettings.getInstance().getDynamicTableName("ServiceCatalog_Fields"), "WORKORDERID"));
			if(globalUdfDO.containsTable("ColumnAliases")){
				Iterator iter = globalUdfDO.getRows("ColumnAliases");
				while(iter.hasNext()){
				Row caRow = (Row)iter.next();
				String colName = (String)caRow.get("COLUMNNAME");
				sql.addSelectColumn(Column.getColumn(MDHSettings.getInstance().getDynamicTableName("ServiceCatalog_Fields"),colName));
				}
			}
                        
                        DataObject serviceUdfDO = (DataObject)CacheUtil.getFromCache("UDF", serviceFieldTblName, tableNames, false);
                        if(serviceUdfDO == null)                    
                        {
                            serviceUdfDO = DataAccessUtil.getInstance().get("ColumnAliases", new Criteria(Column.getColumn("ColumnAliases", "TABLENAME"), serviceFieldTblName,0,Boolean.FALSE));
                            CacheUtil.addToCache("UDF",serviceFieldTblName,serviceUdfDO,tableNames);
                        }
                         sql.addJoin(jSerFld);
                          
			sql.addSelectColumn(Column.getColumn(serviceFieldTblName, "WORKORDERID"));
			if(serviceUdfDO.containsTable("ColumnAliases")){
				Iterator iter = serviceUdfDO.getRows("ColumnAliases");
				while(iter.hasNext()){
				Row caRow = (Row)iter.next();
				String colName = (String)caRow.get("COLUMNNAME");
				sql.addSelectColumn(Column.getColumn(serviceFieldTblName, colName));
				}
			}		
		}
		else{
			sql = getWorkOrderPersonalitySQL(escapeList);
		}
		
                sql.setCriteria(woCR);
		personalityDO = DataAccessUtil.getInstance().get(sql);

		// When the description or resolution lives in an attachment file, the file content
		// replaces FULLDESCRIPTION or RESOLUTION, and only in the returned DataObject. Only the
		// first row of each table is checked. An unreadable or empty file keeps the stored text.
		if(personalityDO.containsTable("WorkOrderToDescription")){
			Iterator tmpItr = personalityDO.getRows("WorkOrderToDescription");
			Row tmpRow = (Row) tmpItr.next();
			Long attachID = (Long)tmpRow.get("ATTACHMENTID");
			if(attachID!=null){
				String content ="";
				try {
					content = AttachmentUtil.getInstance().readDescriptionAsAttachment(attachID);
				} catch (IOException e) {
					logger.log(Level.SEVERE,"Full description file not found");
				}
				if(content.length()>0){
					tmpRow.set("FULLDESCRIPTION", content);
					personalityDO.updateRow(tmpRow);
				}
			}
		}
		if(personalityDO.containsTable("RequestResolution")){
			Iterator tmpItr = personalityDO.getRows("RequestResolution");
			Row tmpRow = (Row) tmpItr.next();
			Long attachID = (Long)tmpRow.get("ATTACHMENTID");
			if(attachID!=null){
				String content ="";
				try {
					content = AttachmentUtil.getInstance().readDescriptionAsAttachment(attachID);
				} catch (IOException e) {
					logger.log(Level.SEVERE,"Full resolution file not found");
				}
				if(content.length()>0){
					tmpRow.set("RESOLUTION", content);
					personalityDO.updateRow(tmpRow);
				}
			}
		}
		return personalityDO;
	}
    /**
     * This method creates a SQL query for querying the data for a workorder personality
     * and returns the same.
     * @param escapeList List of tables whose joins are skipped.
     * @return <code>SelectQuery</code>
     * @throws <code>Exception</code> If error occurs.
     */
    protected SelectQuery getWorkOrderPersonalitySQL(ArrayList escapeList)throws Exception{
        // WorkOrder and WorkOrderStates are always selected. Every other table is joined unless
        // its name appears in escapeList, and a null list joins them all. The two UDF tables are
        // matched by their MDHSettings dynamic names, so callers must pass those names to skip
        // them.
        logger.log(Level.FINE,"getWorkOrderPersonalitySQL called with escapeList {0}",escapeList);
        SelectQuery sql = new SelectQueryImpl(Table.getTable("WorkOrder"));
        String[] joinColumnName = new String[]{"WORKORDERID"};
       sql.addSelectColumn(Column.getColumn("WorkOrder", "*"));
           Join jWOS = new Join("WorkOrder","WorkOrderStates",joinColumnName,joinColumnName,2);
           sql.addJoin(jWOS);
           sql.addSelectColumn(Column.getColumn("WorkOrderStates", "*"));
       if(escapeList==null || !escapeList.contains("WorkOrderToDescription")){
           Join jWO2Desc = new Join("WorkOrder","WorkOrderToDescription",joinColumnName,joinColumnName,1);
           sql.addJoin(jWO2Desc);
           sql.addSelectColumn(Column.getColumn("WorkOrderToDescription","*"));
       }
        if(escapeList==null ||!escapeList.contains(MDHSettings.getInstance().getDynamicTableName("WorkOrder_Fields"))){
        	Join jWOF = new Join("WorkOrder",MDHSettings.getInstance().getDynamicTableName("WorkOrder_Fields"),joinColumnName,joinColumnName,1);
                sql.addJoin(jWOF);
                sql.addSelectColumn(Column.getColumn(MDHSettings.getInstance().getDynamicTableName("WorkOrder_Fields"),"*"));
                
            }
                        // Join for multiple select UDF fields
         if (escapeList == null || !escapeList.contains(MDHSettings.getInstance().getDynamicTableName("WorkOrder_Multi_Fields"))) {
             Join multiUDFJoin = new Join("WorkOrder", MDHSettings.getInstance().getDynamicTableName("WorkOrder_Multi_Fields"), joinColumnName, joinColumnName, 1);
             sql.addJoin(multiUDFJoin);
             sql.addSelectColumn(Column.getColumn(MDHSettings.getInstance().getDynamicTableName("WorkOrder_Multi_Fields"), "*"));
             
          }
        if(escapeList==null ||!escapeList.contains("RequestResolution")){
        	// Resolution and resolver rows are joined on their REQUESTID column, not on
        	// WORKORDERID.
        	Join jWOResolution = new Join("WorkOrder", "RequestResolution", joinColumnName, new String[]{"REQUESTID"},1);
            sql.addJoin(jWOResolution);
            sql.addSelectColumn(Column.getColumn("RequestResolution","*"));
        }
        if(escapeList==null ||!escapeList.contains("RequestResolver")){
        Join jWOResolver = new Join("WorkOrder","RequestResolver",joinColumnName,new String[]{"REQUESTID"},1);
        sql.addJoin(jWOResolver);
        sql.addSelectColumn(Column.getColumn("RequestResolver","*"));
        }
        if(escapeList==null ||!escapeList.contains("WorkOrder_Queue")){
        	Join jWOQ = new Join("WorkOrder","WorkOrder_Queue",joinColumnName,joinColumnName,1);
            sql.addJoin(jWOQ);
            sql.addSelectColumn(Column.getColumn("WorkOrder_Queue","*"));
        }
         if(escapeList==null ||!escapeList.contains("WORKORDER_CALLBACK")){
            Join joinReqCallback = new Join("WorkOrder","WORKORDER_CALLBACK",joinColumnName,joinColumnName,1);
            sql.addJoin(joinReqCallback);
            sql.addSelectColumn(Column.getColumn("WORKORDER_CALLBACK","*"));
        }
        if(escapeList==null ||!escapeList.contains("WorkOrderToAsset")){
            String[] wocimap_base={"WORKORDERID"};
            String[] wocimap_ref={"WORKORDERID"};
            Join joinCIMap = new Join("WorkOrder","WorkOrderToAsset",wocimap_base,wocimap_ref,1);
            sql.addJoin(joinCIMap);
            sql.addSelectColumn(Column.getColumn("WorkOrderToAsset","*"));
        }
        if(escapeList==null ||!escapeList.contains("WorkOrderToLifecycle")){
        	  String[] wotolifecycle_base={"WORKORDERID"};
              String[] wotolifecycle_ref={"WORKORDERID"};
              Join joinWoToLifecycle = new Join("WorkOrder","WorkOrderToLifecycle",wotolifecycle_base,wotolifecycle_ref,1);
              sql.addJoin(joinWoToLifecycle);
              sql.addSelectColumn(Column.getColumn("WorkOrderToLifecycle","*"));
          }
        // Skipping WO_Resources also skips ResourcesQAMapping, which is reached only through
        // WO_Resources.UID to MAPPINGID.
        if(escapeList==null ||!escapeList.contains("WO_Resources")){
        	  String[] woid_base={"WORKORDERID"};
              String[] woid_ref={"WOID"};
              Join joinResources = new Join("WorkOrder","WO_Resources",woid_base,woid_ref,1);
              sql.addJoin(joinResources);
              sql.addSelectColumn(Column.getColumn("WO_Resources","*"));
              
              String[] mappingid_base={"UID"};
              String[] mappingid_ref={"MAPPINGID"};
              Join joinAnswersTable = new Join("WO_Resources", "ResourcesQAMapping", mappingid_base, mappingid_ref, 1);
              sql.addJoin(joinAnswersTable);
              sql.addSelectColumn(Column.getColumn("ResourcesQAMapping","*"));
          }
         if(escapeList==null || !escapeList.contains("WorkOrder_Tags")){
             Join tagMapJoin = new Join("WorkOrder", "WorkOrder_Tags",joinColumnName , new String[]{"WORKORDERID"}, 1);
             sql.addJoin(tagMapJoin);
             sql.addSelectColumn(Column.getColumn("WorkOrder_Tags","*"));
         }
         
        return sql;
        }  
	
        /**
         * When CMDB is enabled, decrements the request counters of each child's service and of the
         * CIs linked to its asset. This happens only for a child that has a service or an asset
         * and whose status counts as pending. It must run before the children are deleted, because
         * it reads their WorkOrder and WorkOrderStates rows.
         */
        public void updateCMDBDetails(Long[] woIDList) throws Exception {

		if (HdServiceDeskUtil.getInstance().isCMDBEnabled()) {
			for (Long i : woIDList) {

				Long statusID = null;
				Long serviceID = null;
				Long assetID = null;
				Long woID = null;

				// A child that is already gone yields an empty DataObject and is skipped.
				DataObject woDO = getRequestDOForCMDBUpdate(i);

				if (!woDO.isEmpty()) {
					statusID = (Long) woDO.getRow("WorkOrderStates").get("STATUSID");
					serviceID = (Long) woDO.getRow("WorkOrder").get("SERVICEID");
					assetID = (Long) woDO.getRow("WorkOrder").get("ASSETID");
					woID = (Long) woDO.getRow("WorkOrder").get("WORKORDERID");

					if ((serviceID != null || assetID != null) && HdServiceDeskUtil.getInstance().getIsPending(statusID)) {
						if (serviceID != null) {
							logger.log(Level.INFO,"Decrement the counter for the same");
							HdCMDBUtil.getInstance().decrementCount(serviceID, "Request", "service");
						}

						if (assetID != null) {
                                                    logger.log(Level.INFO,"Decrement the counter for the same");
							HdCMDBUtil.getInstance().decrementCount(WorkOrderToAssetUtil.getInstance().getAssociatedCIIDsFromAssets(woID), "Request");
						}
					}
				}
			}
		}
	}

    /**
     * Reads only the service, asset and status columns of one request; the WorkOrderStates join
     * brings the status in the same query.
     */
    private DataObject getRequestDOForCMDBUpdate(Long woID) throws Exception {

        SelectQuery threadedSQL = new SelectQueryImpl(Table.getTable("WorkOrder"));
        String[] joinColumnName = new String[]{"WORKORDERID"};
        threadedSQL.addSelectColumn(Column.getColumn("WorkOrder", "WORKORDERID"));
        threadedSQL.addSelectColumn(Column.getColumn("WorkOrder", "SERVICEID"));
        threadedSQL.addSelectColumn(Column.getColumn("WorkOrder", "ASSETID"));

        Join jWOS = new Join("WorkOrder", "WorkOrderStates", joinColumnName, new String[]{"WORKORDERID"}, 2);
        threadedSQL.addJoin(jWOS);
        threadedSQL.addSelectColumn(Column.getColumn("WorkOrderStates", "WORKORDERID"));
        threadedSQL.addSelectColumn(Column.getColumn("WorkOrderStates", "STATUSID"));

        Criteria woCR = new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), woID, 0);
        threadedSQL.setCriteria(woCR);

        DataObject threadedReqDO = DataAccessUtil.getInstance().get(threadedSQL);
        return threadedReqDO;
    }
     
    /**
     * Returns the WORKORDERID of the first Notify_WorkOrder row whose CHILD_WOID is the given
     * child, or null when no row links it.
     */
    public Long getParentWoId(Long childWoId) throws Exception{
         Long woId = null;
         SelectQuery sq = new SelectQueryImpl(Table.getTable("Notify_WorkOrder"));
         sq.addSelectColumn(Column.getColumn("Notify_WorkOrder","*"));
         Criteria c = new Criteria(Column.getColumn("Notify_WorkOrder","CHILD_WOID"),(Object)childWoId,0);
         sq.setCriteria(c);
         DataObject dobj = DataAccessUtil.getInstance().get(sq);
         if(!dobj.isEmpty()){
             Row row = dobj.getRow("Notify_WorkOrder");
             woId = (Long)row.get("WORKORDERID");
         }
         return woId;
     }
    /**
     * Groups the ConversationRecipients rows of one conversation into TOADDRESS and CCADDRESS
     * arrays, matching the types TO and CC case-sensitively. The map is empty when no row exists;
     * otherwise both keys are present, even when one array is empty.
     */
    public HashMap<String,JSONArray> getConversationRecipients(Long conversationID) throws Exception{
    	SelectQuery convRecipientsSQL = new SelectQueryImpl(Table.getTable("ConversationRecipients"));
    	Criteria recipientsCriteria = new Criteria(Column.getColumn("ConversationRecipients", "CONVERSATIONID"),(Object)conversationID,0);
    	convRecipientsSQL.setCriteria(recipientsCriteria);
    	convRecipientsSQL.addSelectColumn(Column.getColumn("ConversationRecipients", "*"));
    	DataObject convRecipientsDO = DataAccessUtil.getInstance().get(convRecipientsSQL);
    	HashMap<String,JSONArray> recipientMap = new HashMap<String,JSONArray>();
    	JSONArray ccAddress = new JSONArray();
    	JSONArray toAddress = new JSONArray();
    	if(convRecipientsDO.containsTable("ConversationRecipients")){
    		Iterator recipIterator = convRecipientsDO.getRows("ConversationRecipients");
    		while(recipIterator.hasNext()){
    			Row recipientRow = (Row)recipIterator.next();
    			String recipientType = (String) recipientRow.get("TO_CC_BCC");
    			String recipientmailID = (String) recipientRow.get("RECIPIENT_EMAIL");
    			if(recipientType!=null && recipientType.equals("TO")){
    				toAddress.put(recipientmailID);
    			}
    			else if(recipientType!=null && recipientType.equals("CC")){
    				ccAddress.put(recipientmailID);
    				
    			}
    		}
    		recipientMap.put("CCADDRESS", ccAddress);
    		recipientMap.put("TOADDRESS", toAddress);
    		
    	}
    	return recipientMap;
    }
    /**
     * Without a conversation id, every conversation of the request is listed.
     */
    public LinkedHashMap getRequestConversation(Long woID) throws Exception{
      return getRequestConversation(woID, null);
    }
    public LinkedHashMap getRequestConversation(Long woID, Long conversationID) throws Exception{
		DataObject conversationDO = getRequestConversationDO(woID, conversationID);
    	return getRequestConversation(woID, conversationID, conversationDO);
    }
    public DataObject getRequestConversationDOForWO(Long woID) throws Exception{
    	return getRequestConversationDO(woID, null);
    }
    /**
     * Queries the request's notifications of type conversation together with their description,
     * recipients, history and Notify_WorkOrder rows. The current user type decides whether only
     * public ones are kept, and a conversationID narrows the query to that one notification. The
     * history join links NOTIFICATIONID to RequestNotificationHistory.HISTORYID.
     */
    public DataObject getRequestConversationDO(Long woID, Long conversationID) throws Exception{
		boolean isTech = false;
		String userType = HdServiceDeskUtil.getInstance().getUserType();
		if (userType.equals("Technician")) {
			isTech = true;
		}
		LinkedHashMap conversationHash = new LinkedHashMap();
		SelectQueryImpl conversationDetailsSQL = new SelectQueryImpl(Table.getTable("RequestNotification"));
		String[] conversation_ID = {"NOTIFICATIONID"};
		String[] conversationDescription_ID = {"NOTIFICATIONID"};
		Join join_conversation_desc = new Join("RequestNotification", "RequestNotificationToDesc", conversation_ID, conversationDescription_ID, 2);
		conversationDetailsSQL.addJoin(join_conversation_desc);
		
		String[] conversationHistory_ID = {"HISTORYID"};
		Join join_conversation_History = new Join("RequestNotification", "RequestNotificationHistory", conversation_ID, conversationHistory_ID, 1);
		conversationDetailsSQL.addJoin(join_conversation_History);
		
		String[] conversationRecipients_ID = {"NOTIFICATIONID"};
		Join join_conversation_Recipient = new Join("RequestNotification", "RequestNotification_Recipients", conversation_ID, conversationRecipients_ID, 1);
		conversationDetailsSQL.addJoin(join_conversation_Recipient);
		
		conversationDetailsSQL.addSelectColumn(Column.getColumn("RequestNotification", "*"));
		conversationDetailsSQL.addSelectColumn(Column.getColumn("RequestNotificationToDesc", "*"));
		conversationDetailsSQL.addSelectColumn(Column.getColumn("RequestNotificationHistory", "*"));
		conversationDetailsSQL.addSelectColumn(Column.getColumn("RequestNotification_Recipients", "*"));

		Join join1 = new Join("RequestNotification", "Notify_WorkOrder", new String[] { "NOTIFICATIONID" }, new String[] { "NOTIFICATIONID" }, 1);
		conversationDetailsSQL.addJoin(join1);
		conversationDetailsSQL.addSelectColumn(Column.getColumn("Notify_WorkOrder", "*"));
		Criteria conCriteria = null;
		if (conversationID != null && !"".equals(conversationID)) {
			conCriteria = new Criteria(Column.getColumn("RequestNotification", "NOTIFICATIONID"), conversationID, 0);
		}
		Criteria criteria = new Criteria(Column.getColumn("Notify_WorkOrder", "WORKORDERID"), woID, 0);
		if (conCriteria != null) {
			criteria = criteria.and(conCriteria);
		}
		if (!isTech) {
			criteria = criteria.and(new Criteria(Column.getColumn("RequestNotification", "ISPUBLIC"), Boolean.valueOf(true), 0));
		}
		criteria = criteria.and(new Criteria(Column.getColumn("RequestNotification", "NOTIFICATIONTYPE"), "conversation", 0));
		conversationDetailsSQL.setCriteria(criteria);
		return DataAccessUtil.getInstance().get(conversationDetailsSQL);
    }
	/**
	 * With a conversationID, builds one entry from the first values of conversationDO. TITLE and
	 * DESCRIPTION pass through replaceCloseKeyForTech, FROM is the sender's name, and the TO and
	 * CC lists are joined by commas. Without one, builds an entry per conversation row with FROM,
	 * CREATEDTIME as a string, CONVERSATIONID, and TYPE taken from the history OPERATION whose
	 * CONVERSATIONID matches. Entries are keyed by conversation id, in row order.
	 */
	public LinkedHashMap getRequestConversation(Long woID,Long conversationID, DataObject conversationDO) throws Exception{
		LinkedHashMap conversationHash = new LinkedHashMap();

		if(conversationID != null && !"".equals(conversationID)) {
			LinkedHashMap hashRow = new LinkedHashMap();
			Long conId = (Long)conversationDO.getFirstValue("RequestNotification","NOTIFICATIONID");
			hashRow.put("CONVERSATIONID", conId);
			if (!conversationDO.isEmpty() && conversationDO.containsTable("RequestNotification")) {
				hashRow.put("TITLE", WorkOrderUtil.getInstance().replaceCloseKeyForTech((String)conversationDO.getFirstValue("RequestNotification","NOTIFICATIONTITLE"),woID));
				Long reqId = (Long)conversationDO.getFirstValue("RequestNotification","SENDERID");
				String userName = ServiceDeskUtil.getInstance().getUserName(reqId);
				hashRow.put("FROM", userName);
			}
			if(!conversationDO.isEmpty() && conversationDO.containsTable("RequestNotificationToDesc")){
				hashRow.put("DESCRIPTION", WorkOrderUtil.getInstance().replaceCloseKeyForTech((String)conversationDO.getFirstValue("RequestNotificationToDesc","DESCRIPTION"),woID));
			}
			if(!conversationDO.isEmpty() && conversationDO.containsTable("RequestNotification_Recipients")){
				String toAddress = null;
				String ccAddress = null;
				Iterator iterVal = conversationDO.getRows("RequestNotification_Recipients");
				while (iterVal.hasNext()) {
					Row row = (Row) iterVal.next();
					if (row != null) {
						String addressFormat = (String) row.get("TO_CC_BCC");
						String recpMailID = (String) row.get("RECIPIENT_EMAIL");
						if (STRING_TO.equalsIgnoreCase(addressFormat)) {
							if (toAddress != null) {
								toAddress = toAddress + "," + recpMailID;
							} else {
								toAddress = recpMailID;
							}
						}
						if (STRING_CC.equalsIgnoreCase(addressFormat)) {
							if (ccAddress != null) {
								ccAddress = ccAddress + "," + recpMailID;
							} else {
								ccAddress = recpMailID;
							}
						}
					}
				}
				if (toAddress != null) {
					hashRow.put("TOADDRESS", toAddress);
				}
				if (ccAddress != null) {
					hashRow.put("CCADDRESS", ccAddress);
				}
			}
			conversationHash.put(conId, hashRow);
		} else {
			if (!conversationDO.isEmpty() && conversationDO.containsTable("RequestNotification")) {
				Iterator iterVal = conversationDO.getRows("RequestNotification");
				while (iterVal.hasNext()) {
					Row row = (Row) iterVal.next();
					LinkedHashMap hashRow = new LinkedHashMap();
					Long reqId = (Long) row.get("SENDERID");
					String userName = ServiceDeskUtil.getInstance().getUserName(reqId);
					hashRow.put("FROM", userName);
					Long createdTime = (Long) row.get("NOTIFICATIONDATE");
					hashRow.put("CREATEDTIME", Long.toString(createdTime.longValue()));
					Long conId = (Long) row.get("NOTIFICATIONID");
					hashRow.put("CONVERSATIONID", conId);

					Criteria conCri = new Criteria(Column.getColumn("RequestNotificationHistory", "CONVERSATIONID"), conId, 0);
					String type = (String) conversationDO.getValue("RequestNotificationHistory", "OPERATION", conCri);
					hashRow.put("TYPE", type);
					conversationHash.put(conId, hashRow);
				}
			}
		}
		return conversationHash;
	}
	/**
	 * Returns the ISPUBLIC flag of one notification; the Boolean is unboxed into the primitive
	 * result.
	 */
	public boolean getConversationType(Long convID) throws Exception {
		return (Boolean)DBUtilities.getInstance().getResultObject("RequestNotification", new Criteria(Column.getColumn("RequestNotification", "NOTIFICATIONID"), convID, 0), "ISPUBLIC");
	}
	public LinkedHashMap getAllRequestConversations(Long woID) throws Exception{
		return getAllRequestConversations(woID, false);
	}
	/**
	 * Non-technicians always get reply-type, public-only results, whatever reqReplies is passed.
	 * Each entry of the time-keyed map becomes a Notification or a Conversation row, depending on
	 * whether it carries NOTIFYID or CONVERSATIONID. Its description is fetched with one extra
	 * query per entry and passed through replaceCloseKeyForTech.
	 */
	public LinkedHashMap getAllRequestConversations(Long woID, boolean reqReplies) throws Exception{
		LinkedHashMap allConMap = new LinkedHashMap();
		boolean isTech = true;
        String userType = HdServiceDeskUtil.getInstance().getUserType();
        if(!userType.equals("Technician")) {
        	isTech = false;
        	reqReplies = true;
        }
        TreeMap conTreeMap = getConversationDetails(woID, reqReplies, isTech);
        if(!conTreeMap.isEmpty()){
	        Set set = conTreeMap.entrySet();
	        Iterator it = set.iterator();
	        while(it.hasNext()){
	        	LinkedHashMap hashRow = new LinkedHashMap();
	 	        Map.Entry entry = (Map.Entry)it.next(); 
	 	        Long date = (Long) entry.getKey();
	 	        Hashtable conHash = (Hashtable)entry.getValue();
	 	        if(conHash.containsKey("NOTIFYID")){//Notification
	 	        	hashRow.put("CREATEDDATE", date);
	 	        	hashRow.put("NOTIFYID", conHash.get("NOTIFYID"));
					hashRow.put("FROM", conHash.get("USERNAME"));
		 	        hashRow.put("TYPE", "Notification");
		 	       	hashRow.put("SUBTYPE", conHash.get("NOTIFYTYPE"));
		 	       Criteria crit = new Criteria(Column.getColumn("RequestNotificationToDesc", "NOTIFICATIONID"), conHash.get("NOTIFYID"), 0);
				   DataObject notiDescDO = DataAccessUtil.getInstance().get("RequestNotificationToDesc", crit);
				   hashRow.put("DESCRIPTION", WorkOrderUtil.getInstance().replaceCloseKeyForTech((String)notiDescDO.getFirstValue("RequestNotificationToDesc","DESCRIPTION"),woID));
	 	        }
	 	        else if(conHash.containsKey("CONVERSATIONID")) {//Conversation
	 	        	hashRow.put("CREATEDDATE", date);
	 	        	hashRow.put("CONVERSATIONID", conHash.get("CONVERSATIONID"));
		        	hashRow.put("FROM", conHash.get("USERNAME"));
		 	        hashRow.put("TYPE", "Conversation");
		 	        Criteria crit = new Criteria(Column.getColumn("RequestNotificationToDesc", "NOTIFICATIONID"), conHash.get("CONVERSATIONID"), 0);
		 	        DataObject conDescDO = DataAccessUtil.getInstance().get("RequestNotificationToDesc", crit);
		 	        hashRow.put("DESCRIPTION", WorkOrderUtil.getInstance().replaceCloseKeyForTech((String)conDescDO.getFirstValue("RequestNotificationToDesc","DESCRIPTION"),woID));

	 	        }
	 	        allConMap.put(date, hashRow);
	        }
        }
        return allConMap;
	}
	public LinkedHashMap getRequestNotification(Long woID) throws Exception{
	   return getRequestNotification(woID, null);
	}
	/**
	 * Technicians get every notification type of the request. Non-technicians get only public
	 * reply-type ones, because isTech stays false and the public filter applies only together with
	 * reqReplies. Entries are keyed by notification id, parsed back from the NOTIFYID string, in
	 * the order of the timestamp map. A notifyID adds the title, description and addresses.
	 */
	public LinkedHashMap getRequestNotification(Long woID, Long notifyID) throws Exception{
		LinkedHashMap notifyMap = new LinkedHashMap();
		boolean isTech = false;
                HdServiceDeskUtil hdUtil = HdServiceDeskUtil.getInstance();
		boolean reqReplies = false;
		if (!HdServiceDeskUtil.getInstance().getUserType(hdUtil.getUserId()).equals("Technician")) {
			isTech = false;
			reqReplies = true;
		}
		TreeMap conTreeMap = getRepliesSentToRequester(woID, reqReplies, isTech,notifyID);
		if (!conTreeMap.isEmpty()) {
			Set set = conTreeMap.entrySet();
			Iterator it = set.iterator();
			while (it.hasNext()) {
				LinkedHashMap hashRow = new LinkedHashMap();
				Map.Entry entry = (Map.Entry) it.next();
				Long date = (Long) entry.getKey();
				Hashtable conHash = (Hashtable) entry.getValue();
				hashRow.put("CREATEDDATE", date);
				hashRow.put("NOTIFYID", conHash.get("NOTIFYID"));
				hashRow.put("FROM", conHash.get("USERNAME"));
				if(notifyID!=null){
					hashRow.put("TITLE", WorkOrderUtil.getInstance().replaceCloseKeyForTech((String) conHash.get("NOTIFYTITLE"),woID));
					hashRow.put("DESCRIPTION",WorkOrderUtil.getInstance().replaceCloseKeyForTech((String) conHash.get("NOTIFYDESC"),woID));
					hashRow.put("TOADDRESS", conHash.get("TOADDRESS"));
					hashRow.put("CCADDRESS", conHash.get("CCADDRESS"));
				}
				hashRow.put("TYPE", "Notification");
				hashRow.put("SUBTYPE", conHash.get("NOTIFYTYPE"));
				notifyMap.put(Long.parseLong((String) conHash.get("NOTIFYID")), hashRow);
			}
		}
		return notifyMap;
	}
	/**
	 * Worklog hook that runs before any child data moves. It returns null here, and
	 * handleDataOnMerge passes that result unchanged to postWorklogMigrationToParent, which does
	 * nothing in this class. The instance from getInstance may be a subclass that overrides both
	 * hooks.
	 */
	public List<Long> preWorklogMigrationToParent(Long parentwoId, Long[] woIDList)throws Exception{
            return null;
        }
        public void postWorklogMigrationToParent(Long parentwoId,List<Long> workLogToBeConverted)throws Exception{
            
        }
        /**
         * Finds one public notification of the request whose type is tested against REQREPLY and
         * against ADDCONVERSATION, REQFORWARD, RESEND, REQ_CONVERSATION and CHAT_CONVERSATION. It
         * sorts by NOTIFICATIONDATE with the ascending flag false and reads a one-row range. Only
         * the id, type and date are selected, and null means no row matched. markRequestasUnread
         * decides the parent's reply status from the type and date.
         */
        public Row getLatestConversationRow(Long workorderID) throws Exception{
       	 SelectQuery sql = new SelectQueryImpl(Table.getTable("RequestNotification"));
         sql.addSelectColumn(Column.getColumn("RequestNotification", "NOTIFICATIONID"));
         sql.addSelectColumn(Column.getColumn("RequestNotification", "NOTIFICATIONTYPE"));
         sql.addSelectColumn(Column.getColumn("RequestNotification", "NOTIFICATIONDATE"));
         sql.addJoin(new Join("RequestNotification","Notify_WorkOrder",new String[]{"NOTIFICATIONID"},new String[]{"NOTIFICATIONID"},2));
         sql.addSortColumn(new SortColumn(Column.getColumn("RequestNotification","NOTIFICATIONDATE"), false));
         sql.setRange(new Range(1, 1));
         Criteria criteria1 = new Criteria(Column.getColumn("Notify_WorkOrder", "WORKORDERID"), workorderID, 0);
         Criteria criteria2 = new Criteria(Column.getColumn("RequestNotification", "NOTIFICATIONTYPE"), "REQREPLY", 2, false);
         criteria2 = criteria2.or(new Criteria(Column.getColumn("RequestNotification", "NOTIFICATIONTYPE"), new String[] { "ADDCONVERSATION", "REQFORWARD", "RESEND", "REQ_CONVERSATION", "CHAT_CONVERSATION" }, 8, false));
         criteria2 = criteria2.and(new Criteria(Column.getColumn("RequestNotification", "ISPUBLIC"), Boolean.TRUE,0));
         criteria1 = criteria1.and(criteria2);
         sql.setCriteria(criteria1);
         DataObject resultDO =  DataAccessUtil.getInstance().get(sql);
         if(resultDO.containsTable("RequestNotification")){
        	 return resultDO.getRow("RequestNotification");
         }
         return null;
        }
    }
