package com.calvodex.sdpod.v3api.utils.workorder;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.helpdesk.util.ApprovalUtil;
import com.adventnet.servicedesk.helpdesk.util.HdNotificationUtil;
import com.adventnet.servicedesk.helpdesk.util.SDUtil;
import com.adventnet.servicedesk.tasks.TemplateTaskReqUtils;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.adventnet.servicedesk.workorder.util.WorkOrderOperationUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.bean.WorkOrder;
import com.calvodex.sdpod.v3api.listener.EntityEvent;
import com.calvodex.sdpod.v3api.listener.EventType;
import com.calvodex.sdpod.v3api.utils.TaskUtil;
import com.calvodex.sdpod.v3api.workflow.action.InternalAPICallDetail;
import com.calvodex.servicedesk.approval.util.MultiLevelApprovalUtil;
import com.calvodex.servicedesk.history.util.HistoryUtil;
import com.calvodex.servicedesk.security.SecurityUtil;
import com.calvodex.servicedesk.utils.ServiceCatalogUtil;
import com.calvodex.servicedesk.utils.TechAutoAssignUtil;
import com.calvodex.servicedesk.workorder.util.WorkOrderTransientObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.json.JSONObject;

public class WorkOrderAPIUtil
{
    private static Logger logger = Logger.getLogger(WorkOrderAPIUtil.class.getName());
    
    private static WorkOrderUtil woUtil = null;
    private HdServiceDeskUtil hdSdUtil = null;
    
    public Row getIncidentUDFRow(String aliasName){
        try {
            // The alias is searched in both the single-value and the multi-value field tables.
            String[] tableNames = new String[]{MDHSettings.getInstance().getDynamicTableName("WorkOrder_Fields"), MDHSettings.getInstance().getDynamicTableName("WorkOrder_Multi_Fields")};
            DataObject udfDO = ServiceDeskUtil.getInstance().getUDFDO(null);
            
            // 8: IN comparator, 0: EQUAL comparator
            Criteria nameCrit = new Criteria(Column.getColumn("ColumnAliases", "TABLENAME"), tableNames, 8);
            nameCrit = nameCrit.and(new Criteria(Column.getColumn("ColumnAliases", "ALIASNAME"), aliasName, 0));
            // Without a field data object, and on any exception, the caller gets null instead of
            // an error.
            if (udfDO == null) {
                return null;
            }
            Row udfRow = udfDO.getRow("ColumnAliases", nameCrit);
            return udfRow;
        }
        catch (Exception ex) {
            ex.printStackTrace();
            logger.log(Level.WARNING, "Exception in getting incident udf Id : {0}", ex);
            
            return null;
        }
    }
    
    public void markIsRead(WorkOrder woBean, Long userID, APIRequest apiRequest) throws Exception{
        // Only an unread request assigned to this very user is marked read. Reads by other users
        // leave the flag alone.
        if(!woBean.getIsRead()){ // only if its unread, we need to check and mark
            Long technicianID = woBean.getTechnicianID();
            if(technicianID != null && technicianID.equals(userID)){
                UpdateQuery woUpdQuery = new UpdateQueryImpl("WorkOrderStates");
                Criteria wosCriteria = new Criteria(Column.getColumn("WorkOrderStates", "WORKORDERID"), woBean.getWorkOrderID(), 0);
                woUpdQuery.setCriteria(wosCriteria);
                woUpdQuery.setUpdateColumn("ISREAD", Boolean.TRUE);
                DataAccessUtil.getInstance().update(woUpdQuery);
                // A read history entry is added only for GET. Marking read during other operations
                // leaves no history.
                if(apiRequest.operation == EntityOperation.GET){
                    WorkOrderUtil.getInstance().addWOHistoryAndDiff(userID, woBean.getWorkOrderID(), "READ", "ISREAD", "false", "true", null);
                }
            }
        }
    }
    
    protected void handleOnHoldScheduler(Object woID, DataObject woDO, DataObject oldWODO, Long userId, WorkOrderTransientObject woTransObj, EventType eventType) throws Exception{
        logger.log(Level.INFO, "Inside handleOnHoldScheduler method");
        // On update, removing the schedule takes priority, and no history is written for the
        // removal.
        if(eventType == EventType.UPDATE && woTransObj.getRemoveOnHoldScheduler()){
            woUtil.removeOnHoldSchedule((Long) woID);
        }
        else if(woDO.containsTable("ONHOLDSCHEDULER")){
            boolean addOnHoldSchedulerHistory = false;

            Row onHoldSchedulerRow = woDO.getFirstRow("ONHOLDSCHEDULER");
            Long statusId = (Long) onHoldSchedulerRow.get("CHANGESTATUSID");
            Long date = (Long) onHoldSchedulerRow.get("SCHEDULEDTIME");
            String onHoldComments = (String) onHoldSchedulerRow.get("ONHOLDCOMMENTS");

            // With no previous data object the schedule is always recorded. The same holds when
            // the previous one had no schedule table.
            if(oldWODO == null){
                addOnHoldSchedulerHistory = true;
            }
            else if(oldWODO.containsTable("ONHOLDSCHEDULER")){
                Row oldOnHoldSchedulerRow = oldWODO.getFirstRow("ONHOLDSCHEDULER");
                Long oldStatusId = (Long) oldOnHoldSchedulerRow.get("CHANGESTATUSID");
                Long oldDate = (Long) oldOnHoldSchedulerRow.get("SCHEDULEDTIME");
                String oldOnHoldComments = (String) oldOnHoldSchedulerRow.get("ONHOLDCOMMENTS");

                // String.valueOf turns a null into "null", so two nulls compare equal and a null
                // against a set value counts as a change, without a null check on each field.
                if(!String.valueOf(oldStatusId).equals(String.valueOf(statusId)) ||
                        !String.valueOf(oldDate).equals(String.valueOf(date)) ||
                            !String.valueOf(oldOnHoldComments).equals(String.valueOf(onHoldComments))){
                    addOnHoldSchedulerHistory = true;
                }
            }
            else{
                addOnHoldSchedulerHistory = true;
            }

            if(addOnHoldSchedulerHistory){
                String description = null;
                JSONObject descriptionJson = new JSONObject();
                Locale locale = ResourcesUtil.getInstance().getLocale(userId);
                SDResourceBundle bnd = new SDResourceBundle(locale);
                // A schedule is only described when both the target status and the time are set.
                // Otherwise a localised no-schedule message is stored.
                if(statusId != null && date != null){
                    String statusName = SDUtil.getStatusInternalName(statusId, null);
                    String userName = HdServiceDeskUtil.getInstance().getUserName(userId);
                    descriptionJson.put("SCHEDULEDTIME", date);
                    descriptionJson.put("USER", userName);
                    descriptionJson.put("STATUS", statusName);
                }
                else{
                    descriptionJson.put("NOSCHEDULE", bnd.getString("sdp.workorder.onholdschedule.noscheduleconfig"));
                }

                if(onHoldComments != null){
                    descriptionJson.put("REASON", onHoldComments);
                }

                if(descriptionJson != null){
                    description = descriptionJson.toString();
                }

                Long operationTime = System.currentTimeMillis();
                if(eventType == EventType.ADD){
                    Long createdTime = (Long) woDO.getFirstValue("WorkOrder", "CREATEDTIME");
                    // For a new request the history entry is stamped one millisecond after the
                    // request's creation time rather than the current time, so it lands directly
                    // after the creation record.
                    operationTime = createdTime + 1;
                }

                DataObject historyDO = DataAccessUtil.getInstance().constructDataObject();
                Row historyRow = createWOHistoryRow(woID, userId, "ONHOLDSCHEDULE", operationTime, description);
                // The diff row points to the history row through its HISTORYID. The old value is
                // null because the whole description is new.
                Row historyDiffRow = createWOHistoryDiffRow(historyRow.get("HISTORYID"), "DESCRIPTION", null, description);
                historyDO.addRow(historyRow);
                historyDO.addRow(historyDiffRow);
                // The history is merged into the transient object instead of being written here.
                woTransObj.mergeToOperationSpecificHistoryDO(historyDO);
            }
        }
    }

    public String getRequestCloseLinkForNotification(Long woID,WorkOrder woBean,Long userID, Long helpdeskId) throws Exception{
        String link = ServiceDeskUtil.getInstance().getScheme()+"://"+ServiceDeskUtil.getInstance().getSDWebUrl();
        try {
            // Boolean.valueOf is true only for "true", ignoring case. A missing config value
            // therefore yields the key-based link that needs no login.
            if(Boolean.valueOf(GlobalConfigUtil.getInstance().getGlobalConfigValue("RequiresLogin", "REQUEST_CLOSE"))){
                link = link +"/workorder/CloseRequest.jsp?woID="+woID;
                link = link +"&PORTALID="+helpdeskId;
            }
            else 
            {
                Long passedKey = (Long) WorkOrderUtil.getInstance().getRequestValue("WorkOrder", "CLOSEAUTHKEY", woID, "WORKORDERID");
                Long encryptionUrlId = (Long) WorkOrderUtil.getInstance().getRequestValue("WorkOrder", "ENCRYPTEDURLID", woID, "WORKORDERID");
                String encodeKey = null;
                Long oboID = woBean.getOBOUserId();
                // Precedence: an existing close auth key goes into the link as is. Otherwise an
                // existing encrypted URL id is reused. Only when neither exists is a new close
                // link registered.
                if (passedKey == null){
                    if(encryptionUrlId == null){
                        Map params = new HashMap();
                        params.put("woID", woID);
                        // The obo id is passed on only when the caller is the on-behalf-of user,
                        // both here and in the key-based link below.
                        if(oboID != null && userID != null && oboID.equals(userID)){
                            params.put("oboID", oboID);
                        }
                        encodeKey = "dcID=" + HdNotificationUtil.getInstance().addCloseRequestLink(woID, params);
                    }
                    else{
                        encodeKey = "dcID=" + SecurityUtil.getInstance().getEncodeKey(encryptionUrlId);
                    }
                }
                else{
                    encodeKey = "woID="+woID+"&KEY="+passedKey;
                    if(oboID != null && userID != null && oboID.equals(userID)){
                        encodeKey += "&oboID="+oboID;
                    }
                }
                link = link+ "/workorder/CloseWorkOrder.jsp?"+encodeKey;
                link = link +"&PORTALID="+helpdeskId;
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while trying to construct close link for requests");
            e.printStackTrace();
        }
        logger.log(Level.FINE, "Constructed close link for notification is : {0}",new Object[]{link});
        return link;
    }

    protected void invokeTechAutoAssign(Long woID, DataObject woDO, WorkOrderTransientObject woTransObj, EventType eventType) throws Exception {
        logger.log(Level.INFO, "Inside invokeTechAutoAssign method");
        boolean isTechAssignedByTAA = false;
        Boolean isCatalogTemplate = (Boolean) woDO.getFirstValue("WorkOrder", "IS_CATALOG_TEMPLATE");
        Long templateId = (Long) woDO.getFirstValue("WorkOrder", "TEMPLATEID");
        boolean assignTechIfApproved=getInstance().getAssignTechIfApprovedValue(templateId, woID, woDO);
        // The owner is read before auto-assign runs, so it reflects the technician set by the
        // request itself.
        Long techIDBefTAA = (Long)woDO.getFirstValue("WorkOrderStates", "OWNERID");
        if(EventType.ADD.equals(eventType))
        {
            // On add, ordinary requests always go through auto-assign. Catalog requests that wait
            // for approval get nothing here.
            if(!isCatalogTemplate){
                isTechAssignedByTAA = woUtil.applyTechAutoAssign(woDO, "ADD");
            }
            else if(!assignTechIfApproved){
                if(TechAutoAssignUtil.getInstance().isTAAEnabledForServiceRequests()){
                    isTechAssignedByTAA = woUtil.applyTechAutoAssign(woDO, "ADD");
                }
                else if(techIDBefTAA != null && TechAutoAssignUtil.getInstance().isTechAutoAssignEnabled()){
                    TechAutoAssignUtil.getInstance().checkAndUpdateLAT(techIDBefTAA);
                }
            }
        }
        else if(EventType.UPDATE.equals(eventType) && !woTransObj.getSkipTechAutoAssign()){
            // On update, auto-assign runs only while no technician is set. For catalog requests
            // that wait for approval, it also needs the final approval status to be approved.
            if(techIDBefTAA == null){
                if(!isCatalogTemplate){
                    isTechAssignedByTAA = woUtil.applyTechAutoAssign(woDO, "EDIT");
                }
                else if(TechAutoAssignUtil.getInstance().isTAAEnabledForServiceRequests()){
                    Long finalStatus = (Long) woDO.getFirstValue("WorkOrderStates", "APPR_STATUSID");
                    logger.log(Level.FINE,"The templateid is {0},assignTechIfApproved value is {1},finalstatus is {2}",new Object[]{templateId,assignTechIfApproved,finalStatus});
                    if(assignTechIfApproved){
                        if(MultiLevelApprovalUtil.approved.equals(finalStatus)){
                            isTechAssignedByTAA = woUtil.applyTechAutoAssign(woDO, "EDIT");
                        }
                    }
                    else{
                        isTechAssignedByTAA = woUtil.applyTechAutoAssign(woDO, "EDIT");
                    }
                }
            }
            else if(TechAutoAssignUtil.getInstance().isTechAutoAssignEnabled())
            {       Long oldOwnerID = (Long) woDO.getRow("WorkOrderStates").getOriginalValue("OWNERID");
                    if(TechAutoAssignUtil.getInstance().isTechAssignedByTAA(techIDBefTAA,oldOwnerID))
                        TechAutoAssignUtil.getInstance().checkAndUpdateLAT(techIDBefTAA);
                   logger.log(Level.INFO, "Updating LAT Table in Edit");
            }
        }
        logger.log(Level.INFO, "Technician assigned by TAA: {0}", isTechAssignedByTAA);
        woTransObj.setIsTechAssignedByTAA(isTechAssignedByTAA);
    }

    protected void handleTechnicianAssignment(WorkOrder woBean, DataObject woDO, WorkOrderTransientObject woTransObj, EntityOperation operation) throws Exception{
        logger.log(Level.FINE, "Inside handleTechnicianAssignment method");
        WorkOrder woOldBean = woTransObj.getOldWOBean();
        // On add there is no old bean, so the old technician is taken as null.
        Long oldTechID = EntityOperation.ADD.equals(operation) ? null : woOldBean.getTechnicianID();
        Long reqIDL = (Long) woDO.getFirstRow("WorkOrder").get("REQUESTERID");
        Row woRow = woDO.getFirstRow("WorkOrder");
        Row wosRowNew = woDO.getFirstRow("WorkOrderStates");
        Long ownerID = (Long) wosRowNew.get("OWNERID");
        if (ownerID == null && wosRowNew.get("CATEGORYID") != null) {
            Long cat_ownerID = DBUtilities.getInstance().getOwnerForCategory((Long)wosRowNew.get("CATEGORYID"));
            HashMap siteTechMap = (HashMap) hdSdUtil.getSiteTechnicianAsTree((Long) woRow.get("SITEID"), Boolean.valueOf(false));
            // The category owner is used only if they are a technician of the request's site and
            // differ from the previous technician. If the request has a queue, they must also
            // belong to it.
            if ((siteTechMap.containsKey(cat_ownerID)) && (!cat_ownerID.equals(oldTechID))) {
                logger.log(Level.INFO,"Technician assigned to ticket based on category. Technician id: {0}", cat_ownerID);
                if (woDO.containsTable("WorkOrder_Queue")) {
                    Long groupID = (Long) woDO.getFirstValue("WorkOrder_Queue", "QUEUEID");
                    boolean isTechInGroup = WorkOrderUtil.getInstance().checkQueueTech(groupID, cat_ownerID);
                    if (isTechInGroup) {
                        wosRowNew.set("OWNERID", cat_ownerID);
                        wosRowNew.set("ASSIGNEDTIME", new Long(System.currentTimeMillis()));
                        ownerID = cat_ownerID;
                    }
                } else {
                    wosRowNew.set("OWNERID", cat_ownerID);
                    wosRowNew.set("ASSIGNEDTIME", new Long(System.currentTimeMillis()));
                    ownerID = cat_ownerID;
                }
            }
        }
        Long templateId = (Long) woDO.getRow("WorkOrder").get("TEMPLATEID");
        // A request with no approval status counts as approved.
        Boolean isReqApproved = (woDO.getFirstValue("WorkOrderStates", "APPR_STATUSID")== null) ? true :((Long) woDO.getFirstValue("WorkOrderStates", "APPR_STATUSID")).equals(MultiLevelApprovalUtil.approved);
        // With assign-technician-if-approved on, the chosen owner is only marked through
        // markTechnician. The owner is then cleared on both the row and the bean, with assigned
        // time 0, so the ticket stays unassigned. This applies on add, on a template change, or
        // while unapproved when business rules had set no technician.
        if(ServiceCatalogUtil.getInstance().isAssignTechIfApprovedEnabled(templateId, reqIDL)
                && ownerID != null
                && (EntityOperation.ADD.equals(operation) || woTransObj.getIsTemplateChanged() || (!isReqApproved && woTransObj.getTechBeforeApplyingBR() == null))) {
            String mode = EntityOperation.ADD.equals(operation) ? "Add" : "Update";
            WorkOrderOperationUtil.getInstance().markTechnician(ownerID, woDO, mode);
            wosRowNew.set("OWNERID", null);
            wosRowNew.set("ASSIGNEDTIME", 0L);
            woBean.setTechnicianID(null);
            woBean.setAssignedTime(0L);
            ownerID = null;
        }
        // The backup technician is applied only when the owner actually changed.
        if (ownerID != null && !ownerID.equals(oldTechID)) {
            woUtil.assignBackUpTech(woDO, ownerID);
        }
        // The owner fields set above are written back into the data object here.
        woDO.updateRow(wosRowNew);
    }

    public void handleTaskOperations(Long woID, WorkOrder woNewBean,EntityEvent event, WorkOrderTransientObject woTransObj) throws Exception {
        //checking if the template was changed in BR or any task list is present
        if(woTransObj.getIsTemplateChangedInBR() || woTransObj.getTemplateTaskList() !=null ){
            logger.log(Level.FINE, "Inside handleTaskOperations method");
            Long templateID = woNewBean.getTemplateID();
            Boolean createTaskOnApproval = TemplateTaskReqUtils.getInstance().createTaskAfterApproval(templateID);
            ArrayList templateTaskList = new ArrayList();
            // Tasks come from the template only when business rules changed the template and the
            // request carries no task list of its own. Otherwise a non-empty list from the
            // transient object is used.
            if(woTransObj.getIsTemplateChangedInBR() && !woTransObj.isRequestTemplateTaskListPresent() ) {
                String[] templTasks = TemplateTaskReqUtils.getInstance().getTemplateTasksAsString(templateID.toString());
                templateTaskList.addAll(Arrays.asList(templTasks));
            }
            else if(woTransObj.getTemplateTaskList() !=null && woTransObj.getTemplateTaskList().size()!=0){
                templateTaskList = woTransObj.getTemplateTaskList();
            }
            if (templateTaskList != null) {
                boolean isRequestApproved = ApprovalUtil.getInstance().isRequestApproved((Long) woID);
                // While approval is pending and the template creates tasks after approval, the
                // selection is only stored. The tasks are created later.
                if (createTaskOnApproval && !isRequestApproved) {
                    TemplateTaskReqUtils.getInstance().updateSelectedReqTempTask(new Long(woID), templateTaskList, templateID);
                } else {
                    try {
                        String tasksCreationResult = TemplateTaskReqUtils.getInstance().createReq_TempTaskToRequest(woID.toString(), templateTaskList, templateID);
                        Long loggedInUserId = event.request.userId;
                        // A failed dependency is logged to the system log. The warning reaches the
                        // response only when a technician made the call.
                        if ("dependencyCreationFailed".equals(tasksCreationResult)) {
                            ServiceDeskUtil.getInstance().populateSystemLog("Request", "API", "", "Cannot create some of the dependency between tasks for workorderid " + woID + ", because the completed child is mapped for pending parent task.", 1, 2);
                            if (loggedInUserId != null && ServiceDeskUtil.getInstance().isTechnicianCheck(loggedInUserId)) {
                                logger.log(Level.SEVERE,"Cannot create some of the dependency between tasks, because the completed child is mapped for pending parent task.");
                                addWarningMessageToResponse("sdp.request.create.fromtemplate.taskdependency.cannotcreate");
                            }
                        } else if ("success".equals(tasksCreationResult)) { // No I18N
                            Row templateRow = ServiceCatalogUtil.getInstance().getTemplateRow(woNewBean.getTemplateID());
                            boolean triggerTasksIfApproved = templateRow.getBoolean("TRIGGERTASKONAPPROVE");
                            // Only tasks with no dependency are triggered, through an internal
                            // bulk API call, and only when the template asks for it and the
                            // request is already approved.
                            if (triggerTasksIfApproved && isRequestApproved) {
                                ArrayList<Long> taskIds = TaskUtil.getInstance().getAllNonDependentModuleTaskIds(woID.longValue(), "request");
                                InternalAPICallDetail.InternalAPICallBuilder.getBuilderForBulkAPI("requests/" + woID + "/tasks/trigger", EntityOperation.UPDATE, taskIds.toArray(new Long[taskIds.size()]), null).setConvenienceOperation("trigger").setFromClient(true).buildAndInvoke() ;
                            }
                        }
                    } catch (Exception taskException) {
                        ServiceDeskUtil.getInstance().populateSystemLog("Request", "API", "", "Exception occured while creating task for woID" + woID, 1, 2);
                        logger.log(Level.SEVERE, "Exception occured while creating task for woID {0}", woID);
                        addWarningMessageToResponse("sdp.task.request.exception");
                        taskException.printStackTrace();
                    }
                }
            }
        }
    }

    protected void handleHistory(WorkOrderTransientObject woTransObj, WorkOrder woNewBean) {
        try{
            DataObject historyDO = woTransObj.getHistoryDO();

            if(historyDO != null){
                ResourcesUtil.getInstance().update(historyDO);

                // Diff files are made only when an old bean exists. A null old description or
                // resolution is compared as an empty string.
                if(woTransObj.getOldWOBean() != null){
                    String oldDescription = woTransObj.getOldWOBean().getDescription();
                    if(oldDescription == null){
                        oldDescription = "";
                    }

                    HistoryUtil.getInstance().createHistoryDiffFiles(historyDO, oldDescription, woNewBean.getDescription(), woTransObj.getOldWOBean().getWorkOrderID());

                    String oldResolution = woTransObj.getOldWOBean().getResolution();
                    if(oldResolution == null){
                        oldResolution = "";
                    }

                    HistoryUtil.getInstance().createHistoryDiffFiles(historyDO, oldResolution, woNewBean.getResolution(), woTransObj.getOldWOBean().getWorkOrderID(), "RESOLUTION");
                }
            }
        }catch(Exception historyException){
            logSevereMessage(this, "Exception occured while adding history.");
            historyException.printStackTrace();
            addWarningMessageToResponse("sdp.common.error.historyaddition");
        }
    }
}
