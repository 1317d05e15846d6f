package com.adventnet.servicedesk.tasks;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.sdpapi.v2.form.SDPAPIForm;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

/**
 * Who may see and change tasks and their parent records (requests, changes, releases, problems,
 * projects), the criteria of task lists, and trashed records left out of counts.
 */
public class TaskScopeUtils {

    private static TaskScopeUtils taskScopeUtils = null;

    private TaskScopeUtils() {
    }

    public static synchronized TaskScopeUtils getInstance() {
        if (taskScopeUtils == null) {
            taskScopeUtils = new TaskScopeUtils();
        }
        return taskScopeUtils;
    }

    private static Criteria eq(String table, String column, Object value) {
        return new Criteria(Column.getColumn(table, column), value, QueryConstants.EQUAL);
    }

    private static String[] tableOf(String entity) {
        String lowerEntity = entity == null ? "" : entity.toLowerCase();
        if (lowerEntity.startsWith("change")) {
            return new String[]{"ChangeDetails", "CHANGEID"};
        }
        if (lowerEntity.startsWith("release")) {
            return new String[]{"ReleaseDetails", "RELEASEID"};
        }
        if (lowerEntity.startsWith("problem")) {
            return new String[]{"Problem", "PROBLEMID"};
        }
        if (lowerEntity.startsWith("project")) {
            return new String[]{"ProjectDetails", "PROJECTID"};
        }
        return new String[]{"WorkOrder", "WORKORDERID"};
    }

    /** Whether task scoping (technicians see only their tasks) is on (TaskScope/Enabled). */
    public boolean checkIfTaskScopingEnabled() throws Exception {
        return Boolean.parseBoolean(GlobalConfigUtil.getInstance().getGlobalConfigValue("Enabled", "TaskScope", "false"));
    }

    /** Whether requesters see the tasks of the request (its template allows it). */
    public boolean canRequesterViewTasks(Long workOrderId) throws Exception {
        Object templateId = DBUtilities.getInstance().getResultObject("WorkOrderStates", eq("WorkOrderStates", "WORKORDERID", workOrderId), "TEMPLATEID");
        Object allowed = templateId == null ? null : DBUtilities.getInstance().getResultObject("RequestTemplate_List", eq("RequestTemplate_List", "TEMPLATEID", templateId), "CAN_REQUESTER_VIEW_TASKS");
        return Boolean.TRUE.equals(allowed);
    }

    public boolean isParentEntityExists(String entity, Long entityId) throws Exception {
        String[] tableAndKey = tableOf(entity);
        return DBUtilities.getInstance().getTheFirstRow(tableAndKey[0], eq(tableAndKey[0], tableAndKey[1], entityId)) != null;
    }

    /** Whether the signed-in user may see the record: technicians within their sites, requesters their own requests. */
    public boolean userAllowedToViewEntity(String entity, Long entityId, boolean applyClosedRequestScope) throws Exception {
        return userAllowedToViewEntity(entity, entityId, applyClosedRequestScope, false);
    }

    public boolean userAllowedToViewEntity(String entity, Long entityId, boolean applyClosedRequestScope, boolean isPublic) throws Exception {
        ServiceDeskUtil sdUtil = ServiceDeskUtil.getInstance();
        String[] tableAndKey = tableOf(entity);
        Row row = DBUtilities.getInstance().getTheFirstRow(tableAndKey[0], eq(tableAndKey[0], tableAndKey[1], entityId));
        if (row == null) {
            return false;
        }
        Long userId = sdUtil.getUserIdFromAPIContext();
        if (!sdUtil.isTechnicianCheck(userId)) {
            return "WorkOrder".equals(tableAndKey[0]) && userId.equals(row.get("REQUESTERID"));
        }
        Object site = row.get("SITEID");
        return site == null || !sdUtil.isRestrictedAccess("SDP_REQUEST", userId) || sdUtil.getUserSiteMappingCache(userId).contains(site);
    }

    /** Whether the signed-in user may change the record: may see it and holds the module's modify role. */
    public boolean userAllowedToEditEntity(String entity, Long entityId, boolean checkClosed, boolean isAttachment) throws Exception {
        String[] tableAndKey = tableOf(entity);
        String role = "ChangeDetails".equals(tableAndKey[0]) ? "ModifyChanges" : "ReleaseDetails".equals(tableAndKey[0]) ? "ModifyReleases" : "Problem".equals(tableAndKey[0]) ? "ModifyProblems" : "ProjectDetails".equals(tableAndKey[0]) ? "ModifyProject" : "ModifyRequests";
        return userAllowedToViewEntity(entity, entityId, false) && ServiceDeskUtil.getInstance().isUserContainsRoleInAPIContext(role);
    }

    /** Whether the technician may see the attachments of the request. */
    public boolean USerAllowedToViewAttachment(Long techId, Long entityId) throws Exception {
        return userAllowedToViewEntity("request", entityId, false);
    }

    public boolean isAllowedToEditTask(String entity, Long parentId, Object taskId, Object ownerId, Long projectId) throws Exception {
        Long owner = ownerId == null ? null : Long.valueOf(ownerId.toString());
        return isAllowedToEditTask(entity, parentId, null, null, owner, projectId);
    }

    /** Whether the signed-in user may change the task: its owner, or a user who may change its parent. */
    public boolean isAllowedToEditTask(String entity, Long parentId, Long taskId, Long groupId, Long ownerId, Long projectId) throws Exception {
        Long userId = ServiceDeskUtil.getInstance().getUserIdFromAPIContext();
        if (ownerId != null && ownerId.equals(userId)) {
            return true;
        }
        if (parentId == null) {
            return ServiceDeskUtil.getInstance().isUserContainsRoleInAPIContext("ModifyRequests");
        }
        return userAllowedToEditEntity(entity, parentId, false, false);
    }

    /** Criteria of the tasks of a list: with scoping, the signed-in technician's own or their groups'. */
    public Criteria getTaskListCriteria(String viewName, Object siteId, Object groupId) throws Exception {
        ServiceDeskUtil sdUtil = ServiceDeskUtil.getInstance();
        if (!checkIfTaskScopingEnabled() || sdUtil.isUserContainsRole("SDAdmin")) {
            return null;
        }
        Long userId = sdUtil.getUserId();
        ArrayList groups = sdUtil.getGroupsForTechnician(userId);
        Criteria own = eq("TaskDetails", "OWNERID", userId);
        return groups.isEmpty() ? own : own.or(new Criteria(Column.getColumn("TaskDetails", "GROUPID"), groups.toArray(), QueryConstants.IN));
    }

    /** Criteria limiting a module's report to what the signed-in user may see. */
    public Criteria getCriteriaForModuleReports(String baseTable, String module) throws Exception {
        ServiceDeskUtil sdUtil = ServiceDeskUtil.getInstance();
        Long userId = sdUtil.getUserId();
        if (!sdUtil.isRestrictedAccess("SDP_REQUEST", userId)) {
            return null;
        }
        return new Criteria(Column.getColumn(baseTable, "SITEID"), sdUtil.getUserSiteMappingCache(userId).toArray(), QueryConstants.IN);
    }

    /** Support groups (and their technicians) a task of the form's record may be given: group id to name. */
    public Map getTaskGroupTechAllowedValues(SDPAPIForm form, boolean groupsOnly) throws Exception {
        Map values = new HashMap();
        Long siteId = null;
        if (form.getEntityID() != null) {
            String[] tableAndKey = tableOf(form.getParentEntity());
            siteId = DBUtilities.getInstance().getResultObject(tableAndKey[0], eq(tableAndKey[0], tableAndKey[1], form.getEntityID()), "SITEID");
        }
        values.putAll(com.adventnet.servicedesk.util.QueueUtil.getInstance().getAllQueues(siteId));
        return values;
    }

    /** Takes groups and technicians off the record's tasks that no longer belong to its new site. */
    public void modifyGroupTechOnSiteChange(Long siteId, Long entityId, String module) throws Exception {
        String[] tableAndKey = com.calvodex.sdpod.v3api.utils.TaskUtil.getInstance().getTaskTableDetailsForModule(module);
        Vector tasks = DBUtilities.getInstance().getResultVector(tableAndKey[0], eq(tableAndKey[0], tableAndKey[1], entityId), "TASKID");
        for (Object taskId : tasks) {
            Row task = DBUtilities.getInstance().getTheFirstRow("TaskDetails", eq("TaskDetails", "TASKID", taskId));
            if (task == null) {
                continue;
            }
            Criteria c = eq("TaskDetails", "TASKID", taskId);
            if (task.get("GROUPID") != null && !HdServiceDeskUtil.getInstance().testGroupInSite((Long) task.get("GROUPID"), siteId)) {
                DBUtilities.getInstance().updateColumnStatus("TaskDetails", "GROUPID", null, c);
            }
            if (task.get("OWNERID") != null && !HdServiceDeskUtil.getInstance().isTechAssociatedtoSite((Long) task.get("OWNERID"), siteId)) {
                DBUtilities.getInstance().updateColumnStatus("TaskDetails", "OWNERID", null, c);
            }
        }
    }

    private Criteria notTrashed(Criteria criteria, String table) {
        Criteria c = eq(table, "DELETEDTIME", null);
        return criteria == null ? c : criteria.and(c);
    }

    /** Requests in the trash are kept apart from the request tables, so nothing is added. */
    public Criteria addRequestTrashCriteria(Criteria criteria) {
        return criteria;
    }

    public Criteria addChangeTrashCriteria(Criteria criteria) {
        return notTrashed(criteria, "ChangeDetails");
    }

    public Criteria addReleaseTrashCriteria(Criteria criteria) {
        return notTrashed(criteria, "ReleaseDetails");
    }
}
