package com.adventnet.servicedesk.utils;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.helpdesk.util.SDUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.WorkOrder;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.message.MessageType;
import com.calvodex.sdpod.v3api.utils.workorder.WorkOrderAPIUtil;
import com.calvodex.sdpod.v3api.utils.workorder.WorkOrderUpdateAPIUtil;
import com.calvodex.sdpod.v3api.workflow.event.EntityInternalEvent;
import com.calvodex.servicedesk.setup.util.StatusUtil;
import com.calvodex.servicedesk.utils.CommonUtil;
import com.calvodex.servicedesk.utils.FeatureConfigurator;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import com.calvodex.servicedesk.workorder.util.WorkOrderTransientObject;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.json.JSONObject;

public class WorkOrderUtil 
{
    private HdServiceDeskUtil sdUtil=null;   
    private static Logger logger = Logger.getLogger(WorkOrderUtil.class.getName());
    /**
     * Holds one status-change comment per thread. A value set by addStatusCommentInfo is visible
     * only to code on the same thread.
     */
    public static final ThreadLocal STATUS_CHANGE_COMMENTS=new ThreadLocal();

    /**
     * Closes a request as the system user, either an aged resolved request or one whose approval
     * was denied. For any other operation, transientMap and internalEvent stay null and only the
     * status is set before closing.
     */
    public void handleAutoClose(Long woID, String operation) throws Exception
    {
        WorkOrder woBean = (WorkOrder)EntityBeanObject.getNewBeanObject(Entity.getByName("request"));
        woBean.setStatusID(HdServiceDeskUtil.getInstance().getStatusID("Closed"));
        HashMap transientMap=null;
        boolean isSuccess=false;
        EntityInternalEvent internalEvent=null;
        if ("CloseResolvedRequests".equals(operation)) {
            woBean.setRequester_Ack_Resolution(false);
            woBean.setRequesterAckComments("Aged Request was Closed.");
            woBean.setUpdateReason("Closed aged Request.");
            transientMap=new HashMap();
            WorkOrderTransientObject woTransObj=new WorkOrderTransientObject();
            woTransObj.setSkipBusinessRules(true);
            woTransObj.setSkipCheckForClosingRules(true);
            transientMap.put("WORKORDER_TRANSIENT_OBJECT", woTransObj);
            internalEvent = WorkOrderAPIUtil.INTERNAL_OPERATIONS.AUTO_CLOSE;
        } else if ("CloseDeniedRequests".equals(operation)) {
            String closureCode = GlobalConfigUtil.getInstance().getGlobalConfigValue("CLOSURE_CODE", "CLOSE_REQUEST_ON_DENIAL");
            // An unset or empty setting leaves the bean field unset. new Long throws if the value
            // is not numeric.
            if (closureCode!=null && !closureCode.isEmpty()) {
                woBean.setClosureCode(new Long(closureCode));
            }
            String closureComments = GlobalConfigUtil.getInstance().getGlobalConfigValue("CLOSURE_COMMENTS", "CLOSE_REQUEST_ON_DENIAL");
            if (closureComments!=null && !closureComments.isEmpty()) {
                woBean.setClosureComments(closureComments);
            }
            String resolution = GlobalConfigUtil.getInstance().getGlobalConfigValue("CLOSURE_RESOLUTION", "CLOSE_REQUEST_ON_DENIAL");
            if (resolution!=null && !resolution.isEmpty()) {
                woBean.setResolutionContent(resolution);
            }
            transientMap=new HashMap();
            WorkOrderTransientObject woTransObj=new WorkOrderTransientObject();
            woTransObj.setIsFromCloseOnDenial(true);
            woTransObj.setSkipBusinessRules(true);
            woTransObj.setSkipCheckForClosingRules(true);
            woTransObj.setSkipServiceModuleEnabledCheck(true);
            transientMap.put("WORKORDER_TRANSIENT_OBJECT", woTransObj);
            internalEvent = WorkOrderAPIUtil.INTERNAL_OPERATIONS.APPROVAL_DENIAL;
        }
        JSONObject closeAPIOutput = WorkOrderUpdateAPIUtil.getInstance().updateStatusForRequest(woID, sdUtil.getSystemUser(), sdUtil.getStatusID("Closed"), woBean, Boolean.TRUE, transientMap,internalEvent);
        // The close counts as failed if operation_status is missing or holds anything other than
        // SUCCESS, compared ignoring case. No exception is thrown in that case.
        if (closeAPIOutput.has("operation_status") && closeAPIOutput.get("operation_status").toString().equalsIgnoreCase(MessageType.SUCCESS.name())) {
            isSuccess = true;
        }
        // Task handling runs only for closing on denial, and only after the close reported
        // success. A failed close leaves the tasks as they are.
        if(isSuccess && "CloseDeniedRequests".equals(operation)){
            ArrayList completedStatusIds = StatusUtil.getInstance().getCompletedStatusIDs();
            String deleteTasks = GlobalConfigUtil.getInstance().getGlobalConfigValue("CLOSURE_DELETE_TASKS", "CLOSE_REQUEST_ON_DENIAL");
            // Only the exact lowercase string "true" deletes tasks. A null value, "TRUE" or any
            // other value takes the branch that closes the tasks instead.
            if("true".equals(deleteTasks)){
                SelectQuery tasksSql = new SelectQueryImpl(Table.getTable("WorkOrderToTaskDetails"));
                tasksSql.addJoin(new Join("WorkOrderToTaskDetails", "TaskDetails", new String[] { "TASKID" }, new String[] { "TASKID" }, 2));
                tasksSql.addSelectColumn(Column.getColumn("WorkOrderToTaskDetails", "*"));
                tasksSql.addSelectColumn(Column.getColumn("TaskDetails", "TASKID"));
                tasksSql.addSelectColumn(Column.getColumn("TaskDetails", "STATUSID"));
                Criteria tasksCrit = new Criteria(Column.getColumn("WorkOrderToTaskDetails", "WORKORDERID"), woID, 0);
                tasksCrit = tasksCrit.and(new Criteria(Column.getColumn("TaskDetails", "STATUSID"), completedStatusIds.toArray(), 9));
                tasksSql.setCriteria(tasksCrit);
                DataObject tasksObj = DataAccessUtil.getInstance().get(tasksSql);
                Iterator tasksIter = tasksObj.getRows("TaskDetails");
                ArrayList<Long> taskIds = new ArrayList<Long>();
                while (tasksIter.hasNext()) {
                    Row taskRow = (Row) tasksIter.next();
                    Long taskId = (Long) taskRow.get("TASKID");
                    taskIds.add(taskId);
                }
                // An empty list skips the bulk delete call.
                if(!taskIds.isEmpty()){
                    Long[] ids = (Long[]) (Long[]) taskIds.toArray(new Long[taskIds.size()]);
                    APIRequest apiRequest = SDPAPIUtil.invokeBulkDelete("request_task", ids, "requests/"+woID+"/tasks", ServiceDeskUtil.getInstance().getUserIdFromAPIContext(), true, false, false, null, false);
                    // The delete result is only logged, and a failed delete does not undo the
                    // close.
                    if( apiRequest != null && apiRequest.er != null){
                        logger.log(Level.INFO, "Response status of task delete:: "+apiRequest.er.getFinalStatus().name());
                        logger.log(Level.FINE, "Response {0}", apiRequest.er.getResultJSON(EntityOperation.DELETE));
                    }
                }
            } else {
                String closeStatus = GlobalConfigUtil.getInstance().getGlobalConfigValue("CLOSURE_TASK_STATUS", "CLOSE_REQUEST_ON_DENIAL");
                // Long.parseLong throws on a missing or non-numeric setting. By this point the
                // request is already closed, so the exception leaves it closed with its tasks
                // unchanged.
                Long closeStatusID = Long.parseLong(closeStatus);
                SelectQuery tasksSql = new SelectQueryImpl(Table.getTable("TaskDetails"));
                tasksSql.addJoin(new Join("TaskDetails", "WorkOrderToTaskDetails", new String[] { "TASKID" }, new String[] { "TASKID" }, 2));
                tasksSql.addSelectColumn(Column.getColumn("TaskDetails", "*"));
                tasksSql.addSelectColumn(Column.getColumn("WorkOrderToTaskDetails", "*"));
                Criteria cr = new Criteria(Column.getColumn("WorkOrderToTaskDetails", "WORKORDERID"), woID, 0);
                cr = cr.and(new Criteria(Column.getColumn("TaskDetails", "STATUSID"), completedStatusIds.toArray(), 9));
                tasksSql.setCriteria(cr);
                DataObject tasksObj = DataAccessUtil.getInstance().get(tasksSql);
                DataObject tasksHistoryDO = ResourcesUtil.getInstance().constructDataObject();
                Long systemUserId = HdServiceDeskUtil.getInstance().getSystemUser();
                Iterator tasksIter = tasksObj.getRows("TaskDetails");
                while (tasksIter.hasNext()) {
                    Row taskRow = (Row) tasksIter.next();
                    Long taskId = (Long) taskRow.get("TASKID");
                    Long oldStatusID = (Long) taskRow.get("STATUSID");
                    String oldStatus = SDUtil.getStatusName(oldStatusID, "");
                    Integer oldPercentOfCompletion = (Integer) taskRow.get("PER_OF_COMPLETION");
                    Row taskHistoryRow = new Row("TaskDetailsHistory");
                    taskHistoryRow.set("TASKID", taskId);
                    taskHistoryRow.set("OPERATIONOWNERID", systemUserId);
                    taskHistoryRow.set("OPERATIONTIME", System.currentTimeMillis());
                    taskHistoryRow.set("OPERATION", "UPDATE_requesttask");
                    tasksHistoryDO.addRow(taskHistoryRow);
                    Row taskHistoryDiffRow1 = new Row("TaskDetailsHistoryDiff");
                    // Each diff row links to its history row through HISTORYID, which is read from
                    // the history row after it is created. The history row must therefore be built
                    // first.
                    taskHistoryDiffRow1.set("HISTORYID", taskHistoryRow.get("HISTORYID"));
                    taskHistoryDiffRow1.set("COLUMNNAME", "PerOfCompletion");
                    taskHistoryDiffRow1.set("PREV_VALUE", String.valueOf(oldPercentOfCompletion));
                    taskHistoryDiffRow1.set("CURRENT_VALUE", String.valueOf(100));
                    tasksHistoryDO.addRow(taskHistoryDiffRow1);
                    Row taskHistoryDiffRow2 = new Row("TaskDetailsHistoryDiff");
                    taskHistoryDiffRow2.set("HISTORYID", taskHistoryRow.get("HISTORYID"));
                    taskHistoryDiffRow2.set("COLUMNNAME", "ActualEndTime");
                    // The end-time diff has no previous value. Each System.currentTimeMillis()
                    // call reads the clock again, so this value, OPERATIONTIME and ACTUALENDTIME
                    // can differ by a few milliseconds.
                    taskHistoryDiffRow2.set("CURRENT_VALUE", String.valueOf(System.currentTimeMillis()));
                    tasksHistoryDO.addRow(taskHistoryDiffRow2);
                    Row taskHistoryDiffRow3 = new Row("TaskDetailsHistoryDiff");
                    taskHistoryDiffRow3.set("HISTORYID", taskHistoryRow.get("HISTORYID"));
                    taskHistoryDiffRow3.set("COLUMNNAME", "StatusID");
                    // Status history stores names from getStatusName, not numeric IDs.
                    taskHistoryDiffRow3.set("PREV_VALUE", oldStatus);
                    taskHistoryDiffRow3.set("CURRENT_VALUE", SDUtil.getStatusName(closeStatusID, ""));
                    tasksHistoryDO.addRow(taskHistoryDiffRow3);
                }
                // This is called even when no task matched.
                ResourcesUtil.getInstance().add(tasksHistoryDO);
                // This guard skips setting columns when the query returned no task rows.
                if(tasksObj.containsTable("TaskDetails")){
                    tasksObj.set("TaskDetails", "STATUSID",closeStatusID);
                    tasksObj.set("TaskDetails", "PER_OF_COMPLETION",100);
                    tasksObj.set("TaskDetails", "ACTUALENDTIME",System.currentTimeMillis());
                }
                ResourcesUtil.getInstance().update(tasksObj);
            }
        }
    }
    
    public void notifySalesRep(Long workorderID, String notifyType) throws Exception {
    	logger.log(Level.INFO,"came here: for salesrep for workorder {0} for notif {1}",  new Object[] { workorderID, notifyType });
        // The checks short-circuit in order, so checkNotifyEnabled runs only for MSP or SCP setups
        // with the sales rep feature on.
        if (!ServiceDeskUtil.isMSPOrSCP() || !FeatureConfigurator.IS_SALESREP_ENABLED || !this.checkNotifyEnabled(notifyType, "E-Mail", workorderID)) {
            return;
        }
        Long accountId = MSPFactory.getMSPDeskUtil().getWOAccountId(workorderID);
        // If the request has no account, no notification is sent.
        if (accountId != null) {
            Long salesRepId = MSPFactory.getAccountUtil().getSalesRepForAccountId(accountId);
            logger.log(Level.INFO, "infoorming sales rep:{0}" , salesRepId);
            ArrayList woList = new ArrayList();
            woList.add(workorderID);
            WorkOrderAPIUtil.getInstance().sendNotificationUsingAPI(null, null, woList, salesRepId, notifyType, null);
        }
    }
        
    public void addStatusCommentInfo(String comment) throws Exception{
        STATUS_CHANGE_COMMENTS.set(comment);
    }
    
    /**
     * Returns true only when value has content. For example, null, "NULL" in any case and "  "
     * give false, while "x" gives true.
     */
    private boolean isNotNullAndIsEmpty(String value){
        if(value==null||"null".equalsIgnoreCase(value)||"".equals(value.trim())){
            return false;
        } else {
            return true;
        }
        
    }
    
    /**
     * Posts to the callback URL only if isURLAllowed accepts it. Every exception is caught and
     * logged, so the caller never sees a failure.
     */
    public void invokeCallbackURL(String reqID, String callbackURL) {
        try{
            logger.log(Level.FINE,"Request ID {0} is closed. Invoking callback URL {1}", new Object[] {reqID, callbackURL});
            boolean isAllowedUrl = ServiceDeskUtil.getInstance().isURLAllowed(callbackURL);
            if(isAllowedUrl){
                boolean isHttps = false;
                if(callbackURL.toLowerCase().startsWith("https:")){
                    isHttps = true;
                }
                HashMap connectionDetails = new HashMap();
                connectionDetails.put("url", callbackURL);
                connectionDetails.put("requestType", "post");
                HttpURLConnection connection = CommonUtil.getInstance().getResponseAsConnection(connectionDetails,isHttps);
                // Reading the response code waits for the server's reply. The code is only logged,
                // so an error status is not treated as a failure.
                logger.log(Level.FINE, "Response code for callback URL invocation = {0}", connection.getResponseCode());
            } else {
                logger.log(Level.INFO, "The {0} is not allowed ", callbackURL);
            }
        } catch(Exception e){
            logger.log(Level.SEVERE, "WorkOrderUtil >> closeRequest >> Exception occured while invoking callback URL ", e);
        }
    }
    
}
