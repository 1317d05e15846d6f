package com.adventnet.servicedesk.utils;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.query.util.HdSelectQueryUtil;
import com.adventnet.servicedesk.util.QueueUtil;
import com.adventnet.servicedesk.workorder.form.WorkOrderForm;
import com.adventnet.servicedesk.workorder.util.WorkOrderTimerUtil;
import com.calvodex.servicedesk.utils.WOAssessmentUtil;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

public class WorkOrderUtil {

    public static HashMap placeHoldersMap;

    /**
     * Resolves one placeholder into recipient addresses and user ids inside notificationDetails.
     * Each branch replaces "users" with its own list rather than merging, so each call must handle
     * exactly one placeholder. An unknown placeholder leaves notificationDetails untouched.
     */
    public void appendPlaceHolderAddress(String placeHolder, String mode, JSONObject notificationDetails, DataObject woDO, String addressType) throws Exception {
        String toAddress = notificationDetails.optString(addressType);
        Long woId = (Long) woDO.getFirstValue("WorkOrder", "WORKORDERID");
        // placeHoldersMap must be filled before the first call; each value is a String array of
        // table name then column name that holds the user id in woDO.
        if (placeHoldersMap.containsKey(placeHolder)) {
            String[] tableDetails = (String[]) ((String[]) placeHoldersMap.get(placeHolder));
            if (woDO.containsTable(tableDetails[0])) {
                Long userId = (Long) woDO.getFirstValue(tableDetails[0], tableDetails[1]);
                appendUserAddress(userId, mode, notificationDetails, addressType);
                JSONArray userIds = new JSONArray();
                userIds.put(userId);
                notificationDetails.put("users", userIds);
                // Setting "reply" only when the resolved user is a requester keeps technician
                // recipients on the default notification type.
                if ("Requester".equalsIgnoreCase(ServiceDeskUtil.getInstance().getUserType(userId))) {
                    notificationDetails.put("notificationType", "reply");
                }
            }
        } else if (("cc_users".equalsIgnoreCase(placeHolder)) && ("E-Mail".equalsIgnoreCase(mode))) {
            String cc_users = (String) woDO.getFirstValue("WorkOrderStates", "EMAIL_CC");
            if ((cc_users != null) && (!cc_users.trim().equals(""))) {
                // The CC list is joined after the addresses already present, separated by a comma.
                toAddress = toAddress + "," + cc_users;
                notificationDetails.put(addressType, toAddress);
                notificationDetails.put("notificationType", "reply");
            }
        } else if ("group_members".equalsIgnoreCase(placeHolder)) {
            logger.log(Level.FINE, "WODO in PlaceHolders {0}", woDO);
            if (woDO.containsTable("QueueDefinition")) {
                Long groupId = (Long) woDO.getFirstValue("QueueDefinition", "QUEUEID");
                Hashtable groupUsers = HdServiceDeskUtil.getInstance().getQueueTechnicians(groupId.toString());
                if ((groupUsers != null) && (groupUsers.size() > 0)) {
                    Iterator techIds = groupUsers.keySet().iterator();
                    JSONArray userIds = new JSONArray();
                    while (techIds.hasNext()) {
                        Long userId = (Long) techIds.next();
                        userIds.put(userId);
                        appendUserAddress(userId, mode, notificationDetails, addressType);
                    }
                    notificationDetails.put("users", userIds);
                }
            }
        } else if ("shared_requesters".equalsIgnoreCase(placeHolder)) {
            // The same list goes to getAddressForUsers as a copy and into "users" as the original,
            // so the two are separate objects.
            List sharedRequesters = getSharedUsers(woId, "requesters");
            getAddressForUsers(new ArrayList(sharedRequesters), mode, notificationDetails, addressType);
            notificationDetails.put("users", sharedRequesters);
            notificationDetails.put("notificationType", "reply");
        } else if ("shared_technicians".equalsIgnoreCase(placeHolder)) {
            List sharedTechnicians = getSharedUsers(woId, "technicians");
            getAddressForUsers(new ArrayList(sharedTechnicians), mode, notificationDetails, addressType);
            notificationDetails.put("users", sharedTechnicians);
        } else if ("task_owners".equalsIgnoreCase(placeHolder)) {
            List taskOwners = getRequestTaskOwners(woId);
            getAddressForUsers(new ArrayList(taskOwners), mode, notificationDetails, addressType);
            notificationDetails.put("users", taskOwners);
        } else if ("linked_to_request_owner".equalsIgnoreCase(placeHolder)) {
            // Only the single request this one is linked to is looked up; its owner is read from
            // the database, not from woDO.
            Long linkedWOId = (Long) woDO.getFirstValue("WorkOrderStates", "LINKEDWORKORDERID");
            if (linkedWOId != null) {
                Long linkedReqOwnerId = (Long) getRequestValue("WorkOrderStates", "OWNERID", linkedWOId, "WORKORDERID");
                if (linkedReqOwnerId != null) {
                    JSONArray userIds = new JSONArray();
                    userIds.put(linkedReqOwnerId);
                    notificationDetails.put("users", userIds);
                    appendUserAddress(linkedReqOwnerId, mode, notificationDetails, addressType);
                }
            }
        } else if ("linked_requests_owners".equalsIgnoreCase(placeHolder)) {
            Boolean hasLinkedRequest = (Boolean) woDO.getFirstValue("WorkOrderStates", "HASLINKEDREQUEST");
            // HASLINKEDREQUEST must be set in woDO; a null value throws on unboxing.
            if (hasLinkedRequest.booleanValue()) {
                List linkedRequestOwners = getLinkedRequestsOwners(woId);
                getAddressForUsers(new ArrayList(linkedRequestOwners), mode, notificationDetails, addressType);
                notificationDetails.put("users", linkedRequestOwners);
            }
        } else if ("dependent_requests_owners".equalsIgnoreCase(placeHolder)) {
            // HASDEPENDENCY must be set in woDO; a null value throws on unboxing.
            Boolean hasDependency = (Boolean) woDO.getFirstValue("WorkOrder", "HASDEPENDENCY");
            if (hasDependency.booleanValue()) {
                ArrayList dependsOnRequests = RequestDependencyUtil.getInstance().getDependsOnRequestIds(woId);
                if ((dependsOnRequests != null) && (dependsOnRequests.size() > 0)) {
                    Criteria dependetRequestsOwnerCriteria = new Criteria(Column.getColumn("WorkOrderStates", "WORKORDERID"), dependsOnRequests.toArray(), 8);
                    dependetRequestsOwnerCriteria = dependetRequestsOwnerCriteria.and(new Criteria(Column.getColumn("WorkOrderStates", "OWNERID"), null, 1));
                    DataObject dependentRequestsDO = DataAccessUtil.getInstance().get("WorkOrderStates", dependetRequestsOwnerCriteria);
                    if (dependentRequestsDO.containsTable("WorkOrderStates")) {
                        Iterator woIter = dependentRequestsDO.getRows("WorkOrderStates");
                        JSONArray userIds = new JSONArray();
                        while (woIter.hasNext()) {
                            Row wosRow = (Row) woIter.next();
                            Long ownerId = (Long) wosRow.get("OWNERID");
                            // Owners are still checked for null here, so a row without an owner is
                            // skipped, not added to "users".
                            if (ownerId != null) {
                                appendUserAddress(ownerId, mode, notificationDetails, addressType);
                                userIds.put(ownerId);
                            }
                        }
                        notificationDetails.put("users", userIds);
                    }
                }
            }
        }
    }

    /**
     * Returns the owners of all tasks attached to the request, one entry per task. A user owning
     * several tasks appears several times, and tasks without an owner are left out. Gives an empty
     * list when the request has no tasks.
     */
    public List getRequestTaskOwners(Long woId) throws Exception {
        List usersList = new ArrayList();
        SelectQueryImpl requestTaskSQL = new SelectQueryImpl(Table.getTable("TaskDetails"));
        requestTaskSQL.addSelectColumn(Column.getColumn("TaskDetails", "*"));
        requestTaskSQL.addSelectColumn(Column.getColumn("WorkOrderToTaskDetails", "*"));
        Join taskJoin = new Join("TaskDetails", "WorkOrderToTaskDetails", new String[]{"TASKID"}, new String[]{"TASKID"}, 2);
        requestTaskSQL.addJoin(taskJoin);
        Criteria woIdCriteria = new Criteria(Column.getColumn("WorkOrderToTaskDetails", "WORKORDERID"), woId, 0);
        requestTaskSQL.setCriteria(woIdCriteria);
        DataObject tasksDO = DataAccessUtil.getInstance().get(requestTaskSQL);
        if (tasksDO.containsTable("TaskDetails")) {
            Iterator tasksIter = tasksDO.getRows("TaskDetails");
            while (tasksIter.hasNext()) {
                Row taskRow = (Row) tasksIter.next();
                Long ownerId = (Long) taskRow.get("OWNERID");
                if (ownerId != null) {
                    usersList.add(ownerId);
                }
            }
        }
        return usersList;
    }

    /**
     * Scopes the query to the currently logged-in user.
     */
    public SelectQuery applyRequestScoping(SelectQuery query) throws Exception {
        return applyRequestScoping(query, ServiceDeskUtil.getInstance().getUserId());
    }

    /**
     * Changes the passed query in place and returns it. The caller's criteria stay and are ANDed
     * with the role scope. A shared-request criteria only widens that scope with OR. When the role
     * scope is null, the query keeps only the added joins and the share criteria is not applied on
     * its own.
     */
    public SelectQuery applyRequestScoping(SelectQuery query, Long userID) throws Exception {
        query.addJoin(new Join("WorkOrder", "WorkOrderStates", new String[]{"WORKORDERID"}, new String[]{"WORKORDERID"}, 1));
        query.addJoin(new Join("WorkOrder", "WorkOrder_Queue", new String[]{"WORKORDERID"}, new String[]{"WORKORDERID"}, 1));
        Criteria scopeCriteria = HdSelectQueryUtil.getInstance().getRestrictionRoleCriteria("WorkOrder", "WorkOrderStates", "WorkOrder_Queue", null, Boolean.valueOf(false), userID);
        Criteria shareCriteria = getInstance().getShareRequestCriteria(userID, "WorkOrder");
        if (scopeCriteria != null) {
            if (shareCriteria != null) {
                scopeCriteria = scopeCriteria.or(shareCriteria);
            }
            Criteria queryCriteria = query.getCriteria();
            queryCriteria = queryCriteria != null ? queryCriteria.and(scopeCriteria) : scopeCriteria;
            query.setCriteria(queryCriteria);
        }
        return query;
    }

    /**
     * Linked requests are those whose LINKEDWORKORDERID points at woId. Their owners are returned
     * one per request, nulls skipped, duplicates kept.
     */
    public List getLinkedRequestsOwners(Long woId) throws Exception {
        List usersList = new ArrayList();
        SelectQuery requestSQL = getBaseSelectQueryForRequest();
        requestSQL.addSelectColumn(Column.getColumn("WorkOrder", "WORKORDERID"));
        requestSQL.addSelectColumn(Column.getColumn("WorkOrderStates", "WORKORDERID"));
        requestSQL.addSelectColumn(Column.getColumn("WorkOrderStates", "OWNERID"));
        Criteria woCriteria = new Criteria(Column.getColumn("WorkOrderStates", "LINKEDWORKORDERID"), woId, 0);
        requestSQL.setCriteria(woCriteria);
        DataObject requestsDO = DataAccessUtil.getInstance().get(requestSQL);
        logger.log(Level.INFO, "LinkedRequestsDO : {0}", requestsDO);
        if (requestsDO.containsTable("WorkOrderStates")) {
            Iterator woIter = requestsDO.getRows("WorkOrderStates");
            while (woIter.hasNext()) {
                Row wosRow = (Row) woIter.next();
                Long ownerId = (Long) wosRow.get("OWNERID");
                if (ownerId != null) {
                    usersList.add(ownerId);
                }
            }
        }
        return usersList;
    }

    public DataObject addWorkOrderAccountMapping(WorkOrderForm form, DataObject woDO, String baseTableName, String mappingTableName, boolean isUpdate) throws Exception {
        return woDO;
    }

    public boolean isRequesterPOC(DataObject dataObject, Criteria criteria) throws Exception {
        return true;
    }

    public boolean checkUserCanViewRequestHistory() throws Exception {
        boolean canView = true;
        // History is hidden only when all four conditions hold; in every other case the user can
        // view it.
        if ((ServiceDeskUtil.isMSPOrSCP()) && (ServiceDeskUtil.IS_HIDE_REQ_HISTORY_FOR_REQUESTER_ENABLED) && (ServiceDeskUtil.getInstance().isLoggedInUserRequester()) && (!(ServiceDeskUtil.getInstance().isUserContainsRole("ViewRequestHistory")))) {
            canView = false;
        }
        return canView;
    }

    /**
     * Sums the positive "timespent" values recorded for the group. For example entries "300000",
     * "0" and "-5" give 300000. Returns 0 when the group has no entries. When groupAssessDO is
     * null it is loaded for woId.
     */
    public Long getGroupWorkedTime(Long woId, Long groupId, DataObject groupAssessDO) throws Exception {
        Long groupWorkedTime = 0L;
        QueueUtil.getInstance().getQueueName(groupId);
        if (groupAssessDO == null) {
            groupAssessDO = WOAssessmentUtil.getInstance().getGroupAssessmentDataObject(woId);
        }
        LinkedHashMap<String, ArrayList<HashMap<String, String>>> groupInfo = WOAssessmentUtil.getInstance().getGroupIndividualMap(groupAssessDO);
        if ((groupInfo != null) && (groupInfo.containsKey(groupId.toString()))) {
            ArrayList<HashMap<String, String>> groupDetails = groupInfo.get(groupId.toString());
            for (int i = 0; i < groupDetails.size(); i++) {
                HashMap<String, String> groupTime = groupDetails.get(i);
                // A missing or non-numeric "timespent" value throws NumberFormatException.
                Long timeSpent = Long.parseLong(groupTime.get("timespent"));
                if (timeSpent > 0L) {
                    groupWorkedTime = groupWorkedTime + timeSpent;
                }
            }
        }
        return groupWorkedTime;
    }

    // Rebuilds the OLA tracking of every group the request has been assigned to under its SLA.
    public void recalculateRequestGroupInfo(DataObject woDO, DataObject historyDO) throws Exception {
        if ((woDO != null) && (woDO.containsTable("WorkOrder"))) {
            Long currentTime = System.currentTimeMillis();
            Long currentGroupId = woDO.containsTable("WorkOrder_Queue") ? (Long) woDO.getFirstValue("WorkOrder_Queue", "QUEUEID") : null;
            Long woId = (Long) woDO.getFirstValue("WorkOrder", "WORKORDERID");
            Long siteId = (Long) woDO.getFirstValue("WorkOrder", "SITEID");
            Long slaId = (Long) woDO.getFirstValue("WorkOrder", "SLAID");
            Boolean isCatalogTemplate = (Boolean) woDO.getFirstValue("WorkOrder", "IS_CATALOG_TEMPLATE");
            Long olaNotConfiguredStatusId = HdServiceDeskUtil.getInstance().getOLAStatusId("Not Configured");
            Criteria woGroupInfoCrit = new Criteria(Column.getColumn("WO_Group_OLA_Info", "WORKORDERID"), woId, 0);
            // All stored OLA rows of the request are deleted, and woDO's OLA fields are reset to
            // no OLA, due time 0 and "Not Configured". They keep these values when there is no SLA
            // or no matching OLA.
            DataAccessUtil.getInstance().delete(woGroupInfoCrit);
            woDO.set("WorkOrder", "OLAID", null);
            woDO.set("WorkOrder", "OLA_DUETIME", Long.valueOf(0L));
            woDO.set("WorkOrderStates", "OLA_STATUS", olaNotConfiguredStatusId);
            if (slaId != null) {
                DataObject slaDO = null;
                Long olaStatus = null;
                // IS_CATALOG_TEMPLATE must be set when an SLA is present; a null value throws on
                // unboxing.
                if (isCatalogTemplate.booleanValue()) {
                    slaDO = getSLADOForServiceTemplate(slaId);
                } else {
                    slaDO = getSLADO(siteId);
                }
                new HashMap();
                ArrayList<Long> processedGroups = new ArrayList();
                Boolean isCurrentGroupProcessed = Boolean.valueOf(false);
                DataObject groupAssessDO = WOAssessmentUtil.getInstance().getGroupAssessmentDataObject(woId);
                DataObject groupInfoDO = DataAccessUtil.getInstance().constructDataObject();
                Row wosRow = woDO.getRow("WorkOrderStates");
                // Comparing the original STATUSID with the new one detects a move from a
                // non-pending status to a pending one. The original value must be present, or
                // equals throws.
                Long oldStatusId = (Long) wosRow.getOriginalValue("STATUSID");
                Long statusId = (Long) wosRow.get("STATUSID");
                Boolean isStatusChangedFromCompletedToPending = Boolean.valueOf(false);
                if ((!(oldStatusId.equals(statusId))) && (!(HdServiceDeskUtil.getInstance().getIsPending(oldStatusId))) && (HdServiceDeskUtil.getInstance().getIsPending(statusId))) {
                    isStatusChangedFromCompletedToPending = Boolean.valueOf(true);
                }
                if ((groupAssessDO.containsTable("WO_Group_Info")) && (slaDO.containsTable("OLADefinition"))) {
                    Iterator<Row> groupRowsIter = groupAssessDO.getRows("WO_Group_Info");
                    Boolean isCurrentGroup = Boolean.valueOf(false);
                    while (groupRowsIter.hasNext()) {
                        Row groupRow = groupRowsIter.next();
                        Long groupId = (Long) groupRow.get("GROUPID");
                        Long groupSiteId = HdServiceDeskUtil.getInstance().getSiteForGroup(groupId);
                        // A group is handled once even if it appears in several assessment rows.
                        // It is handled only when its site matches the request's site, with both
                        // null counting as a match.
                        if ((!(processedGroups.contains(groupId))) && (((siteId == null) && (groupSiteId == null)) || ((siteId != null) && (siteId.equals(groupSiteId))))) {
                            String groupName = QueueUtil.getInstance().getQueueName(groupId);
                            Criteria olaCriteria = new Criteria(Column.getColumn("OLADefinition", "SLAID"), slaId, 0);
                            olaCriteria = olaCriteria.and(new Criteria(Column.getColumn("OLADefinition", "GROUPNAME"), groupName, 0));
                            // The OLA is matched by the request's SLA and by the group's name, not
                            // by its id.
                            Row olaRow = slaDO.getRow("OLADefinition", olaCriteria);
                            if (olaRow != null) {
                                Long olaId = (Long) olaRow.get("OLAID");
                                // Only the group the request is assigned to now sets OLAID and
                                // OLA_DUETIME on the request. Past groups only get their tracking
                                // rebuilt.
                                isCurrentGroup = Boolean.valueOf(groupId.equals(currentGroupId));
                                Long ola_dueTime = WorkOrderTimerUtil.getInstance().updateRequestOLAInfo(woId, woDO, olaId, groupId, currentTime, groupInfoDO, groupAssessDO, isCurrentGroup, historyDO, isStatusChangedFromCompletedToPending);
                                if (isCurrentGroup.booleanValue()) {
                                    isCurrentGroupProcessed = Boolean.valueOf(true);
                                    woDO.set("WorkOrder", "OLAID", olaId);
                                    woDO.set("WorkOrder", "OLA_DUETIME", ola_dueTime);
                                }
                                olaStatus = (Long) woDO.getFirstValue("WorkOrderStates", "OLA_STATUS");
                                // Only a null or "Not Configured" status is moved to "Not
                                // Violated", so a status already set during this loop is kept.
                                if ((olaStatus == null) || (olaStatus.equals(olaNotConfiguredStatusId))) {
                                    woDO.set("WorkOrderStates", "OLA_STATUS", HdServiceDeskUtil.getInstance().getOLAStatusId("Not Violated"));
                                }
                            }
                            // The group is marked processed even when no OLA matched, so later
                            // rows for it are skipped.
                            processedGroups.add(groupId);
                        }
                    }
                }
                // The current group can be missing from the assessment rows or have a different
                // site. It still gets its OLA applied here as the current group.
                if ((!(isCurrentGroupProcessed.booleanValue())) && (currentGroupId != null)) {
                    String groupName = QueueUtil.getInstance().getQueueName(currentGroupId);
                    Criteria olaCriteria = new Criteria(Column.getColumn("OLADefinition", "SLAID"), slaId, 0);
                    olaCriteria = olaCriteria.and(new Criteria(Column.getColumn("OLADefinition", "GROUPNAME"), groupName, 0));
                    Row olaRow = slaDO.getRow("OLADefinition", olaCriteria);
                    if (olaRow != null) {
                        Long olaId = (Long) olaRow.get("OLAID");
                        Long ola_dueTime = WorkOrderTimerUtil.getInstance().updateRequestOLAInfo(woId, woDO, olaId, currentGroupId, currentTime, groupInfoDO, groupAssessDO, Boolean.valueOf(true), historyDO, isStatusChangedFromCompletedToPending);
                        woDO.set("WorkOrder", "OLAID", olaId);
                        woDO.set("WorkOrder", "OLA_DUETIME", ola_dueTime);
                    }
                }
            }
        }
    }

    /**
     * Refreshes the stored OLA row of one group with its summed worked time. It marks the OLA
     * violated the first time that time exceeds the allowed time. Does nothing when no row exists
     * for the request and queue.
     */
    public void updateGroupTimeSpent(DataObject woDO, Long groupId, Boolean isCurrentGroup) throws Exception {
        Long woId = (Long) woDO.getFirstValue("WorkOrder", "WORKORDERID");
        SelectQuery woGroupOLAInfoQry = new SelectQueryImpl(Table.getTable("WO_Group_OLA_Info"));
        woGroupOLAInfoQry.addSelectColumn(Column.getColumn("WO_Group_OLA_Info", "*"));
        Criteria groupInfoCriteria = new Criteria(Column.getColumn("WO_Group_OLA_Info", "WORKORDERID"), woId, 0);
        groupInfoCriteria = groupInfoCriteria.and(new Criteria(Column.getColumn("WO_Group_OLA_Info", "QUEUEID"), groupId, 0));
        woGroupOLAInfoQry.setCriteria(groupInfoCriteria);
        DataObject woGroupOLAInfoDO = DataAccessUtil.getInstance().get(woGroupOLAInfoQry);
        if (woGroupOLAInfoDO.containsTable("WO_Group_OLA_Info")) {
            // Only the first row is used; one row per request and queue is expected.
            Row woGroupOLAInfoRow = woGroupOLAInfoDO.getRow("WO_Group_OLA_Info");
            Long assignedTime = (Long) woGroupOLAInfoRow.get("ASSIGNED_TIME");
            Long allowedTime = (Long) woGroupOLAInfoRow.get("ALLOWED_TIME");
            Boolean isAlreadyViolated = (Boolean) woGroupOLAInfoRow.get("IS_VIOLATED");
            Long groupWorkedTime = getGroupWorkedTime(woId, groupId, null);
            woGroupOLAInfoRow.set("TIMESPENT", groupWorkedTime);
            woGroupOLAInfoRow.set("IS_CURRENT_GROUP", isCurrentGroup);
            // COMPLETED_TIME is set to now on every call, not just the first.
            woGroupOLAInfoRow.set("COMPLETED_TIME", Long.valueOf(System.currentTimeMillis()));
            // The limit is strict and fires only once. For example allowed 3600000 and worked
            // 3600001 marks a violation, while a later call on an already violated row adds no
            // second history entry.
            if ((allowedTime < groupWorkedTime) && (!(isAlreadyViolated.booleanValue()))) {
                woGroupOLAInfoRow.set("IS_VIOLATED", Boolean.valueOf(true));
                woDO.set("WorkOrderStates", "OLA_STATUS", HdServiceDeskUtil.getInstance().getOLAStatusId("Violated"));
                Row historyRow = getInstance().createHistoryRow(woId, ServiceDeskUtil.getInstance().getSystemUser(), "OLA_VIOLATION");
                historyRow.set("DESCRIPTION", QueueUtil.getInstance().getQueueName(groupId));
                // The history row is added to the same DataObject, so it is written by the single
                // update below together with the OLA row.
                woGroupOLAInfoDO.addRow(historyRow);
            }
            woGroupOLAInfoDO.updateRow(woGroupOLAInfoRow);
            DataAccessUtil.getInstance().update(woGroupOLAInfoDO);
        }
    }

    private static Logger logger = Logger.getLogger(WorkOrderUtil.class.getName());
}
