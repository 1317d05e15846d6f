package com.adventnet.servicedesk.utils;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.model.table.CVTableModelImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.cache.CacheManager;
import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.helpdesk.util.ApprovalUtil;
import com.adventnet.servicedesk.query.util.HdSelectQueryUtil;
import com.adventnet.servicedesk.tasks.TemplateTaskReqUtils;
import com.adventnet.servicedesk.util.QueueUtil;
import com.adventnet.servicedesk.workorder.util.WorkOrderOperationUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.WorkOrder;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.message.MessageType;
import com.calvodex.sdpod.v3api.utils.TaskUtil;
import com.calvodex.sdpod.v3api.utils.workorder.WorkOrderAPIUtil;
import com.calvodex.sdpod.v3api.utils.workorder.WorkOrderUpdateAPIUtil;
import com.calvodex.sdpod.v3api.workflow.action.InternalAPICallDetail;
import com.calvodex.servicedesk.approval.util.MultiLevelApprovalUtil;
import com.calvodex.servicedesk.helpdesk.form.ApprovalBean;
import com.calvodex.servicedesk.utils.ServiceCatalogUtil;
import com.calvodex.servicedesk.utils.TechAutoAssignUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import com.calvodex.servicedesk.workorder.approval.util.RequestDetailsBean;
import com.calvodex.servicedesk.workorder.approval.util.RequestMLAUtil;
import com.calvodex.servicedesk.workorder.util.WorkOrderTransientObject;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import org.json.JSONObject;

public class WorkOrderUtil
{
    private static Logger logger = Logger.getLogger(WorkOrderUtil.class.getName());
    
    public Hashtable requestClosureCodeHash(Long ccID, Boolean selectAll) throws Exception
    {
        java.util.List tableNames = new java.util.ArrayList();
        tableNames.add("RequestClosureCode");
        Hashtable returnHash = null;
        // Cached under two keys, one per selectAll value, and tied to the RequestClosureCode table
        // so the cache entry follows changes to that table.
        Hashtable hash = (Hashtable)CacheManager.getCacheRepository().getFromCache("REQUESTCLOSURE_CODES_" + selectAll, tableNames, true);
        if(hash == null)
        {
            SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("RequestClosureCode"));
            sql.addSelectColumn(Column.getColumn("RequestClosureCode", "*"));
            if(!selectAll)
            {
                sql.setCriteria(new Criteria(Column.getColumn("RequestClosureCode", "ISDELETED"), false, 0));
            }
            DataObject dataObject = DataAccessUtil.getInstance().get(sql);
            java.util.Iterator iter = dataObject.getRows("RequestClosureCode");
            hash = new Hashtable();
            while(iter.hasNext()) 
            {
                Row row = (Row)iter.next();
                hash.put(row.get("CLOSURECODEID"), row.get("NAME"));
            }
            CacheManager.getCacheRepository().addToCache("REQUESTCLOSURE_CODES_" + selectAll, hash, tableNames);
            sql.setCriteria(new Criteria(Column.getColumn("RequestClosureCode", "ISDELETED"), false, 0));
        }
        // Callers get a copy, so adding ccID below never alters the cached map.
        returnHash = (Hashtable)hash.clone();
        // A code missing from the map, such as a deleted one when selectAll is false, is still
        // returned for ccID so an existing closure code can be shown. Hashtable rejects null
        // values, so getClosureCode must not return null here.
        if(ccID != null && returnHash.get(ccID) == null)
            returnHash.put(ccID, getClosureCode(ccID));
        logger.log(Level.FINE, " LevelDefinition : {0}", returnHash);
        return returnHash;
    }
    
    public synchronized boolean applyTechAutoAssign(DataObject wodo, String reqOperation)
    {
        // Uses the current time as the assignment time.
        return applyTechAutoAssign(wodo, reqOperation, Long.valueOf(System.currentTimeMillis()));
    }
    
    /**
     * Synchronized on this instance, so auto-assignments through the same instance run one at a
     * time. Returns true only when the configured model assigned a technician; a model other than
     * "Round Robin" or "Load Balancing", or any exception, gives false.
     */
    public synchronized boolean applyTechAutoAssign(DataObject wodo, String reqOperation, Long timeToAssign)
    {
        logger.log(Level.INFO, "Inside the applyTechAutoAssign method");
        Long techAssignedByTAA;
        try
        {
            if(!canApplyTechAutoAssign(wodo, reqOperation))
            {
                logger.log(Level.INFO, "TAA cannot be applied based on the configurations");
                return false;
            }
            String model = TechAutoAssignUtil.getInstance().getTAAModel();
            techAssignedByTAA=null;
            if(model!=null && model.equals("Round Robin"))
            {
                techAssignedByTAA = TechAutoAssignUtil.getInstance().applyRoundRobin(wodo, timeToAssign);
            }
            else if(model!=null && model.equals("Load Balancing"))
            {
                techAssignedByTAA = TechAutoAssignUtil.getInstance().applyLoadBalancing(wodo, timeToAssign);
            }
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
            logger.log(Level.SEVERE, " Exception in applyTechAutoAssign {0}", ex);
            return false;
        }
        
        return techAssignedByTAA!=null;
    }
    
    /**
     * All three configuration checks must pass. With exceptions disabled auto-assign always
     * applies; otherwise the exception criteria decide.
     */
    public boolean canApplyTechAutoAssign(DataObject wodo, String reqOperation) throws Exception
    {
        if(TechAutoAssignUtil.getInstance().isTechAutoAssignEnabled() && TechAutoAssignUtil.getInstance().isTAAEnabledForThisOp(wodo, reqOperation) && TechAutoAssignUtil.getInstance().canDoTAAAfterApplyToCheck(wodo, reqOperation))
        {
            if(!TechAutoAssignUtil.getInstance().isTAAExceptionsAllowed())
            {
                logger.log(Level.FINE , "Returning canApplyTechAutoAssign:: {0}", "true");
                return true;
            }
            else
            {
                //copying do since we just want to query
                DataObject cloneDo = (DataObject) wodo.clone();
                if(cloneDo.containsTable("WorkOrder_Queue"))
                {
                    Long woGroupID = (Long)cloneDo.getFirstValue("WorkOrder_Queue", "QUEUEID");
                    DataObject queueDefinition = QueueUtil.getInstance().getAllQueuesDO(-1L);
                    if(queueDefinition != null && queueDefinition.containsTable("QueueDefinition"))
                    {
                        Row qRow = queueDefinition.getRow("QueueDefinition", new Criteria(Column.getColumn("QueueDefinition", "QUEUEID"), woGroupID, 0, false));
                        if(qRow != null)
                        {
                            cloneDo.addRow(qRow);
                        }
                    }
                }
                String criteria = GlobalConfigUtil.getInstance().getGlobalConfigValue("RULES_CRITERIA", "TECHAUTOASSIGN");
                boolean isMatching = reqMatchesException(cloneDo);
                // EXCLUDE applies auto-assign to requests outside the exception criteria, INCLUDE
                // to requests inside it; any other setting falls through to false.
                if(("EXCLUDE".equals(criteria) && !isMatching) || ("INCLUDE".equals(criteria) && isMatching))//NO I18N
                {
                    logger.log(Level.FINE , "Returning canApplyTechAutoAssign:: {0}", "true");
                    return true;
                }
                // Reached only when the exception rule blocks auto-assign; the WorkOrderStates row
                // must be present or this throws.
                Long ownerID = (Long) wodo.getRow("WorkOrderStates").get("OWNERID");
                Long oldOwnerID = (Long) wodo.getRow("WorkOrderStates").getOriginalValue("OWNERID");
                if(ownerID!=null)
                {
                    // On ADD the owner's LAT is updated; on EDIT only when isTechAssignedByTAA
                    // holds for the new and old owner.
                    if(reqOperation!=null && reqOperation.equals("ADD"))
                    {
                        TechAutoAssignUtil.getInstance().checkAndUpdateLAT(ownerID);
                    }
                    else if(reqOperation!=null && reqOperation.equals("EDIT"))
                    {
                        boolean isTechAssignedByTAA = TechAutoAssignUtil.getInstance().isTechAssignedByTAA(ownerID,oldOwnerID);
                        if(isTechAssignedByTAA)
                        {
                            TechAutoAssignUtil.getInstance().checkAndUpdateLAT(ownerID);
                        }
                    }
                }
            }
        }
        logger.log(Level.FINE , "Returning canApplyTechAutoAssign:: {0}", "false");
        return false;
    }
    
    /**
     * A missing exception criteria or any failure while matching counts as no match.
     */
    public boolean reqMatchesException(DataObject wodo)
    {
        Long queryID=null;
        boolean matches = false;
        try
        {
            Criteria queryCriteria = TechAutoAssignUtil.getInstance().getTAAExceptionCriteria();
            logger.log(Level.FINE, "The Total Criteria is ::{0}", queryCriteria);
            if(queryCriteria==null)
            {
                return false;
            }
            matches = matches(wodo,queryCriteria);
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
            logger.log(Level.SEVERE, "Exception in reqMatchesException::{0}", ex);
        }
        logger.log(Level.FINE, "returning reqMatchesException {0}", matches);
        return matches;
    }
    
    public boolean updateApprovalDetails(HttpServletRequest request, String woID, String module) throws Exception
    {
        ApprovalBean approvalForm = ApprovalUtil.getInstance().getApprovalBeanForUpdateAction(request, module);
        return updateApprovalDetails(approvalForm, woID, module);
    }
    
    public boolean updateApprovalDetails(ApprovalBean approvalForm, String woID, String module) throws Exception
    {
        logger.log(Level.FINE, "Inside updateApprovalDetails...");
        boolean isApproved = false;
        // Without a user in the API context the approval action is taken as the system user.
        Long loggedInUserId = ServiceDeskUtil.getInstance().getUserIdFromAPIContext();
        boolean asSystemUser = false;
        if(loggedInUserId==null){
            asSystemUser = true;
        }
        // woID and the approval id must be numeric, or Long.parseLong throws
        // NumberFormatException.
        isApproved = RequestMLAUtil.getInstance().takeApprovalAction(Long.parseLong(woID), approvalForm.getApprovalLevelId(), Long.parseLong(approvalForm.getApprovalId()), approvalForm.getApprovalAction(), approvalForm.getComment(), asSystemUser, null);
        return isApproved;
    }
    
    /**
     * Runs the template's post-approval steps only when the request's final approval status is
     * approved.
     */
    public void approvalPostActions(Long requestId) throws Exception
    {
        RequestDetailsBean requestDetailsBean = RequestMLAUtil.getInstance().getRequestDetailsBean(requestId);
        Long templateId = requestDetailsBean.getTemplateId();
        Long requesterId = requestDetailsBean.getRequesterId();
        Row templateRow = ServiceCatalogUtil.getInstance().getTemplateRow(templateId);
        boolean assignTechIfApproved = getAssignTechIfApprovedValue(requestId, templateId, requesterId, templateRow);
        boolean triggerTasksIfApproved = (Boolean) templateRow.getBoolean("TRIGGERTASKONAPPROVE");
        boolean createTasksIfApproved = (Boolean) templateRow.getBoolean("CREATE_AFTER_APPROVAL");
        logger.log(Level.FINE, "assignTechIfApproved::{0}", assignTechIfApproved);
        Long finalStatus = RequestMLAUtil.getInstance().getRequestApprovalStatus(requestId);
        logger.log(Level.FINE, "finalStatus::{0}", finalStatus);
        if (MultiLevelApprovalUtil.approved.equals(finalStatus)) {
            // Tasks are created before the trigger lookup below, so tasks created here are
            // included when triggering.
            if(createTasksIfApproved){
                TemplateTaskReqUtils.getInstance().createSelTasksAfterApproval(requestId, templateId);
            }
            if (triggerTasksIfApproved) {
                // triggering those sub tasks which has no dependencies.
                ArrayList<Long> taskIds = TaskUtil.getInstance().getAllNonDependentModuleTaskIds(requestId, "request");
                // Triggered as the system user through the bulk task API.
                InternalAPICallDetail.InternalAPICallBuilder
                        .getBuilderForBulkAPI("requests/" + requestId + "/tasks/trigger", EntityOperation.UPDATE, taskIds.toArray(new Long[taskIds.size()]), null).setConvenienceOperation("trigger").setUserId(ServiceDeskUtil.getInstance().getSystemUser()).buildAndInvoke();
            }
            WorkOrder woBean = RequestMLAUtil.getInstance().getRequestUpdateInputBean();
            if (assignTechIfApproved) {
                woBean = woBean == null ? (WorkOrder) EntityBeanObject.getNewBeanObject(Entity.getByName("request")) : woBean;
                woBean.setWorkOrderID(requestId);
                Long techId = requestDetailsBean.getTechnicianID();
                Long slaID = requestDetailsBean.getSlaID();
                if (slaID != null) {
                    Long siteID = requestDetailsBean.getSiteId();
                    Long fr_dueByTime = requestDetailsBean.getFr_dueByTime();
                    Long dueByTime = requestDetailsBean.getDueByTime();
                    // Missing due-by times are passed as -1 rather than null.
                    dueByTime = dueByTime == null ?-1L : dueByTime; 
                    fr_dueByTime = fr_dueByTime == null ? -1L : fr_dueByTime; 
                    assginTechUsingEscalatedAction(slaID, fr_dueByTime, dueByTime, siteID ,requestId, templateId , woBean);
                    // A technician set by the SLA escalation overrides the one on the request.
                    if (woBean.has("technician")){
                        techId = woBean.getTechnicianID();
                    }
                }
                // A technician already known from the request or the escalation is not sent again;
                // only when none is known is the marked technician from WO_MarkTechnician used.
                if (techId == null) {
                    techId = (Long) getInstance().getRequestValue("WO_MarkTechnician", "TECHID", requestId, "WORKORDERID");
                    woBean.setTechnicianID(techId);
                }
            }
            // The update is sent only when something to change was set, either by the escalation,
            // the technician fallback or a bean stored earlier.
            if (woBean != null && (woBean.has("technician") || woBean.has("status"))) {
                WorkOrderTransientObject woTransObj = new WorkOrderTransientObject();
                // These checks are skipped since this is a system update after approval.
                woTransObj.setSkipServiceModuleEnabledCheck(true);
                woTransObj.setSkipTemplateMandatoryFieldsCheck(true);
                HashMap woTrans = new HashMap();
                woTrans.put("WORKORDER_TRANSIENT_OBJECT", woTransObj);
                // The stored update bean is cleared straight after the call, before the failure
                // check, so even a failed update does not leave it to be picked up by a later
                // approval.
                APIRequest apiRequest = SDPAPIUtil.invokeUpdateAPI("request", woBean.getWorkOrderID(), null, woBean, HdServiceDeskUtil.getInstance().getSystemUser(), true, true, false, false, woTrans, false,false);
                RequestMLAUtil.getInstance().setRequestUpdateInputBean(null);
                // A failed update is raised as a ServiceDeskException carrying the API's message
                // and status code.
                if (apiRequest.er.getFinalStatus().equals(MessageType.FAILED)) {
                    JSONObject errMsg = WorkOrderAPIUtil.getInstance().getMessageObjectForAPIFailure(apiRequest);
                    String failureMessage = errMsg.optString("message");
                    int errorCode = errMsg.getInt("status_code");
                    ServiceDeskException sde = new ServiceDeskException(failureMessage);
                    sde.setErrorCode(errorCode);
                    throw sde;
                } else {
                    WorkOrder respWO = (WorkOrder) apiRequest.er.getData();
                    RequestMLAUtil.getInstance().updateAndGetRequestDetailsBean(respWO);
                }
                if (woBean.has("technician")) {
                    // Once a technician is set, the marked technician entry for the request is no
                    // longer needed.
                    WorkOrderOperationUtil.getInstance().deleteMarkedTechnicianForRequest(requestId); // WO_MarkTechnician removal
                }
                // A status change restarts the SLA clock, recorded as a STARTTIMER history entry
                // by the system user.
                if (woBean.has("status")) {// Sla timer start operation
                    DataObject historyDO = DataAccessUtil.getInstance().constructDataObject();
                    Long createdTime = new Long(System.currentTimeMillis());
                    Row historyRow = new Row("WorkOrderHistory");
                    historyRow.set("WORKORDERID", requestId);
                    historyRow.set("OPERATIONOWNERID", ServiceDeskUtil.getInstance().getSystemUser());
                    historyRow.set("OPERATION", "STARTTIMER");
                    historyRow.set("OPERATIONTIME", createdTime);
                    historyRow.set("DESCRIPTION", "System, Open");
                    historyDO.addRow(historyRow);
                    DataObject addedHistory = ResourcesUtil.getInstance().add(historyDO);
                    ResourcesUtil.getInstance().update(addedHistory);
                }
            }
        }
    }
    /**
     * This method provides DO for SLA for the given Template
     */
    public DataObject getSLADOForServiceTemplate(Long slaId) throws Exception
    {
        logger.log(Level.FINE, "inside getSLADO for slaID {0}", slaId);
        SelectQueryImpl sqi = new SelectQueryImpl(Table.getTable("SLADefinition"));
        String[] joinCol11 ={"SLAID"};
        String[] joinCol12 ={"SLAID"};
        Join join1 = new Join("SLADefinition", "SLAEscalation", joinCol11, joinCol12, 2);
        sqi.addJoin(join1);
        String[] joinCol41 ={"SLAID"};
        String[] joinCol42 ={"SLAID"};
        Join join4 = new Join("SLADefinition","SLA_SelectQuery", joinCol41, joinCol42, 2);
        sqi.addJoin(join4);
        String[] joinCol51 ={"ESCALATETOID"};
        String[] joinCol52 ={"ESCALATETOID"};
        Join join5 = new Join("SLAEscalation","EscalateToMediator", joinCol51, joinCol52, 2);
        sqi.addJoin(join5);
        String[] joinCol61 ={"ESCALATETOID"};
        String[] joinCol62 ={"ESCALATETOID"};
        Join join6 = new Join("EscalateToMediator","EscalateToN", joinCol61, joinCol62, 1);
        sqi.addJoin(join6);
        
        Join olaJoin = new Join("SLADefinition", "OLADefinition", new String[]{"SLAID"},new String[]{"SLAID"},1);
        sqi.addJoin(olaJoin);
        
        sqi.addSelectColumn(Column.getColumn("SLADefinition", "*"));
        sqi.addSelectColumn(Column.getColumn("SLAEscalation", "*"));
        sqi.addSelectColumn(Column.getColumn("SLA_SelectQuery", "*"));
        sqi.addSelectColumn(Column.getColumn("EscalateToMediator","*"));
        sqi.addSelectColumn(Column.getColumn("EscalateToN", "*"));
        sqi.addSelectColumn(Column.getColumn("OLADefinition", "*"));
        sqi.setCriteria(new Criteria(Column.getColumn("SLADefinition", "SLAID"), slaId, 0));
        // setCriteria replaces the criteria, so the ISDELETED condition is ANDed onto the current
        // one to keep the SLAID filter.
        sqi.setCriteria(sqi.getCriteria().and(new Criteria(Column.getColumn("SLADefinition", "ISDELETED"),
                false, 0)));
        SortColumn sc = new SortColumn(Column.getColumn("SLADefinition", "ORDERID"), true);
        sqi.addSortColumn(sc);
        DataObject slaDO = DataAccessUtil.getInstance().get(sqi);
        logger.log(Level.FINE, "SLA data for slaId {0} : {1}", new Object[]{slaId, slaDO});
        return slaDO;
    }

    /**
     * True only when the status exists and is marked both stop-clock and pending.
     */
    private boolean isStopTimerStatusValid(Long stopTimerStatus) throws Exception
    {
        DataObject stDO = HdServiceDeskUtil.getInstance().getStatusDefinitionDO();
        Criteria stopClock = new Criteria(Column.getColumn("StatusDefinition","STATUSSTOPCLOCK" ),true,0);
        Criteria pending = new Criteria(Column.getColumn("StatusDefinition","ISPENDING" ),true,0);
        Criteria statusCr = new Criteria(Column.getColumn("StatusDefinition","STATUSID" ), stopTimerStatus,0);
        statusCr = statusCr.and(stopClock);
        statusCr = statusCr.and(pending);
        Iterator it = stDO.getRows("StatusDefinition", statusCr);
        if(it.hasNext())
        {
            return true;
        }
        return false;
    }


    public Integer getCountForView(String viewName, Long userID) throws Exception
    {
        return getCountForView(viewName, null, userID);
    }

    public Integer getCountForView(String viewName,String globalViewName, Long userID) throws Exception
    {
        SelectQuery sq = getInstance().getSelectQuery(globalViewName,viewName, userID, null);

        List selectColumns = sq.getSelectColumns();

        // Select and sort columns are stripped so the view's query returns only the count.
        for(int i=0;i<selectColumns.size();i++){
            sq.removeSelectColumn((Column) selectColumns.get(i));
        }

        List srtCols = sq.getSortColumns();

        for(int i=0;i<srtCols.size();i++){
            sq.removeSortColumn((SortColumn) srtCols.get(i));
        }

        // The view query must contain the "wo" table alias; the count of its work orders is then
        // the only column, read from row 0, column 0.
        sq.addSelectColumn(Column.getColumn("wo", "WORKORDERID").count());

        CVTableModelImpl cvt= (CVTableModelImpl) HdSelectQueryUtil.getInstance().getTableModel(sq);

        Integer cnt = (Integer) cvt.getValueAt(0, 0);

        return cnt;
    }

    public void stopTimer(Long woID) throws Exception
    {
        String stopTimerConfig = ServiceDeskUtil.getInstance().getStopTimer();
        // Only the exact string "false" disables this; any other value, including null, lets it
        // run.
        if("false".equals(stopTimerConfig))
        {
            return ;
        }
        Long finalStatus = RequestMLAUtil.getInstance().getRequestApprovalStatus(woID);
        // The timer is stopped only while the approval status is of a pending type.
        if(!RequestMLAUtil.getInstance().isStatusTypePending(finalStatus))
        {
            return;
        }
        Long stopTimerStatus = ServiceDeskUtil.getInstance().getStopTimerStatus();
        // A configured status that is not both stop-clock and pending is replaced by Onhold, and
        // the replacement is stored so later calls use it directly.
        if(!isStopTimerStatusValid(stopTimerStatus))
        {
            stopTimerStatus = HdServiceDeskUtil.getInstance().getStatusID("Onhold");
            ServiceDeskUtil.getInstance().setStopTimerStatus(stopTimerStatus);
        }
        String currentStatusID = getInstance().getWorkOrderStatus(woID.toString());
        if(currentStatusID==null)
        {
            return;
        }
        DataObject stDO = HdServiceDeskUtil.getInstance().getStatusDefinitionDO();
        Criteria pending = new Criteria(Column.getColumn("StatusDefinition","ISPENDING" ),true,0);
        Criteria statusCr = new Criteria(Column.getColumn("StatusDefinition","STATUSID" ), new Long(currentStatusID),0);
        statusCr = statusCr.and(pending);
        Iterator it = stDO.getRows("StatusDefinition", statusCr);
        // Only a request whose current status is itself pending is moved to the stop-timer status.
        if(!it.hasNext())
        {
            return;
        }
        logger.log(Level.INFO, "Request stop timer invoked for woID : {0} stop status id : {1}", new Object[]{woID, stopTimerStatus});
        WorkOrderUpdateAPIUtil.getInstance().updateStatusForRequest(woID, HdServiceDeskUtil.getInstance().getSystemUser(), stopTimerStatus, null, true, null,WorkOrderAPIUtil.INTERNAL_OPERATIONS.SEND_APPROVAL);
    }
}
