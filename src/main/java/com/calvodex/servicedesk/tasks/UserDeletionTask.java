/*
 * Scheduled task that finds SDUser rows matched against RESIGNED together with either a
 * PortalUsers STATUS match on ACTIVE or a PortalTechnicians ID match on null, and removes each
 * user through the entity delete API. handleUserDeleteForActiveUser queries across all helpdesks
 * and calls deleteUser once per distinct user id. deleteUser first sets that user's status to
 * ACTIVE, then takes the orguser or user delete path depending on the helpdesk setup. After the
 * sweep, disableScheduleTask updates the Task_Input row of the TechnicianDeletionTemplate task.
 */
package com.calvodex.servicedesk.tasks;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.adventnet.taskengine.TaskExecutionException;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.message.MessageType;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class UserDeletionTask implements Task{
    
    private Logger logger = Logger.getLogger(UserDeletionTask.class.getName());
    
    @Override
    public void executeTask(TaskContext taskContext) throws TaskExecutionException {
        logger.log(Level.INFO, "User delete schedule task involked");
        // disableScheduleTask runs only if the sweep finished without throwing. Every exception is
        // logged here, so the task engine never receives a TaskExecutionException.
        try{
            handleUserDeleteForActiveUser();
            disableScheduleTask();
        }catch(Exception e) {
            logger.log(Level.INFO, "Exception while deleting the status mismatched users : " + e.getMessage());
            e.printStackTrace();
        }
    }
    
    @Override
    public void stopTask() {
    }
    
    private JSONObject handleUserDeleteForActiveUser() throws Exception {
        logger.log(Level.INFO , "Going to handle migration for user delete when the sduser and portal user status mismatch");
        SelectQuery sql = new SelectQueryImpl(Table.getTable("SDUser"));
        sql.addJoin(new Join("SDUser", "PortalUsers", new String[] {"USERID"}, new String[] {"USERID"}, 1));
        sql.addJoin(new Join("PortalUsers", "PortalTechnicians", new String[] {"ID"}, new String[] {"ID"}, 1));
        sql.addSelectColumn(Column.getColumn("SDUser", "*"));
        sql.addSelectColumn(Column.getColumn("PortalUsers", "*"));
        sql.addSelectColumn(Column.getColumn("PortalTechnicians", "*"));        
        Criteria cri = new Criteria(Column.getColumn("SDUser", "STATUS"), "RESIGNED", 0);
        Criteria pCri = new Criteria(Column.getColumn("PortalUsers", "STATUS"), "ACTIVE", 0);
        // The OR groups the two portal-side conditions, and the AND requires the SDUser status
        // condition together with either of them.
        pCri = pCri.or(new Criteria(Column.getColumn("PortalTechnicians", "ID"), null, 1));
        cri = cri.and(pCri);
        sql.setCriteria(cri);
        // Runs the query over every helpdesk's data, not only the current thread's helpdesk.
        DataObject dObj = MDHSettings.getInstance().getAllHelpdeskData(sql);
        if(dObj != null && dObj.containsTable("SDUser")) {
            ArrayList<Long> userIds = new ArrayList<>();
            Row row;
            Long userID;
            Iterator itr = dObj.getRows("SDUser");
            while(itr.hasNext()) {
                row = (Row) itr.next();
                userID = (Long) row.get("USERID");
                // The list limits each user id to one delete call, even if the result holds
                // several SDUser rows with the same id.
                if(!userIds.contains(userID)) {
                    userIds.add(userID);
                    deleteUser(userID);
                }
            }
        }
        return null;
    }

    private JSONObject deleteUser(Long userID) throws Exception {
        UpdateQuery up = new UpdateQueryImpl("SDUser");
        up.setUpdateColumn("STATUS", "ACTIVE");
        up.setCriteria(new Criteria(Column.getColumn("SDUser", "USERID"), userID, 0));
        // The status change goes through updateAllHelpdeskData, so it applies to the user's rows
        // in every helpdesk.
        MDHSettings.getInstance().updateAllHelpdeskData(up);
        APIRequest apiRequest = null;
        // Marks the thread so that code reached through the API call can tell this delete came
        // from the schedule.
        MDHThreadLocal.setAdditionalInfo("isSchedule", "true");
        // In an MDH setup the "orguser" entity is deleted. Otherwise the default helpdesk is set
        // on the thread, the PortalUsers row is also set to ACTIVE, and the "user" entity is
        // deleted.
        if(MDHSettings.getInstance().isMDHSetup()) {
            apiRequest = SDPAPIUtil.invokeAPICall("orguser", userID, EntityOperation.DELETE, null, null, Boolean.valueOf(true), null);
        } else { 
            MDHThreadLocal.setHelpdeskId(MDHSettings.getInstance().getDefaultHelpdeskId());
            up = new UpdateQueryImpl("PortalUsers");
            up.setUpdateColumn("STATUS", "ACTIVE");
            up.setCriteria(new Criteria(Column.getColumn("PortalUsers", "USERID"), userID, 0));  
            DataAccessUtil.getInstance().update(up);
            apiRequest = SDPAPIUtil.invokeAPICall("user", userID, EntityOperation.DELETE, null, null, Boolean.valueOf(true), null);
        }
        // response_status is read before the final status is checked. When the final status is not
        // SUCCESS and that status says "failed", only the first message's list is logged.
        JSONObject jObj = apiRequest.result.er.getResultJSON(EntityOperation.DELETE).optJSONObject("response_status");
        if(apiRequest.er.getFinalStatus().equals(MessageType.SUCCESS)) {
            logger.log(Level.INFO, "The user status mismatched users has deleted successfully");
        } else {
            logger.log(Level.INFO, "Problem while deleting the user which user status mismatched in sduser and portaluser table");
            if(jObj.optString("status").equals("failed")){
                logger.log(Level.INFO, "{0}", new Object[]{apiRequest.er.getMessages().get(0).getMessagesJSON(null, false).optJSONArray("messages")});
            }
        }
        return jObj;
    }
    
    private void disableScheduleTask() throws Exception {
        SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("TaskEngine_Task"));
        sq.addSelectColumn(Column.getColumn("TaskEngine_Task", "*"));
        sq.addSelectColumn(Column.getColumn("Task_Input", "*"));
        // Looks up the task by name, with its Task_Input rows joined on TASK_ID.
        Criteria c = new Criteria(Column.getColumn("TaskEngine_Task", "TASK_NAME"), "TechnicianDeletionTemplate", 0);
        sq.setCriteria(c);
        String column1[] = {"TASK_ID"};
        String column2[] = {"TASK_ID"};
        Join j1 = new Join("TaskEngine_Task", "Task_Input", column1, column2, 2);
        sq.addJoin(j1);
        DataObject doObject = DataAccessUtil.getInstance().get(sq);
        if(!doObject.isEmpty()) {
            // Only the first Task_Input row is changed; nothing happens if no task with that name
            // exists.
            Row row = doObject.getFirstRow("Task_Input");
            row.set("ADMIN_STATUS", Integer.valueOf(4));
            doObject.updateRow(row);
            DataAccessUtil.getInstance().update(doObject);
        }
    }
    
}
