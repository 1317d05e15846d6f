package com.calvodex.sdpod.v3api.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.tasks.TaskSummaryUtils;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handlerimpl.DefaultEntityHandler;
import com.calvodex.sdpod.v3api.handlerimpl.UDFValueHandler;
import com.calvodex.servicedesk.comment.CommentUtil;
import com.calvodex.servicedesk.common.util.CommonUtil;
import com.calvodex.servicedesk.project.util.MileStoneUtil;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class  TaskUtil {
    private static final Logger LOGGER = Logger.getLogger(TaskUtil.class.getName());
    /**
     * Maps database columns to the names used in task history. It is filled by
     * initializeHistoryColumnNames.
     */
    private Map<String, String> columnVsHistoryColumnName = new HashMap<>();
    /**
     * Evaluated once when the class loads. A later licence change does not alter this label.
     */
    public static String marked_technician = ServiceDeskUtil.isSCPLicense() ? "Marked SupportRep" : "Marked Technician";

    // Returns false while any task of the associated entity is still pending.
    public Boolean checkAsscoEntityAllTaskCompletion(EntityBeanObject beanObject) throws Exception{
        String[] tableDetails = getTaskTableDetailsForModule(beanObject.get("associated_entity").toString());
        SelectQueryImpl dcSQL = new SelectQueryImpl(new Table(tableDetails[0]));
        dcSQL.addSelectColumn(Column.getColumn(tableDetails[0], "*"));
        // The parent object sits under the key named by "associated_entity", and its id must be a
        // String for this cast.
        Long associatedEntityId = Long.parseLong((String) ((JSONObject) beanObject.get((String)beanObject.get("associated_entity"))).get("id"));
        dcSQL.setCriteria(new Criteria(Column.getColumn(tableDetails[0],tableDetails[1]), associatedEntityId, 0));
        ArrayList<Object> taskIds = new ArrayList<Object>();
        DataObject taskTableDO = com.adventnet.servicedesk.utils.DataAccessUtil.getInstance().get(dcSQL);
        if(taskTableDO != null) {
            Iterator<?> taskRows = taskTableDO.getRows(tableDetails[0]);
            while(taskRows.hasNext()) {
                Row taskRow = (Row)taskRows.next();
                taskIds.add(taskRow.get("TASKID"));
            }
        }
        Criteria crit = TaskSummaryUtils.getInstance().getPendingCompletedTasksCriteria(false, true);
        // Narrows the pending-task criteria to the task ids linked to this parent.
        crit = crit.and(new Criteria(Column.getColumn("TaskDetails", "TASKID"), taskIds.toArray(), 8));
        SelectQueryImpl sql = new SelectQueryImpl(new Table("TaskDetails"));
        sql.addSelectColumn(Column.getColumn("TaskDetails", "TASKID"));
        sql.setCriteria(crit);
        DataObject dob = com.adventnet.servicedesk.utils.DataAccessUtil.getInstance().get(sql);
        // Any returned TaskDetails row means at least one matching task, so completion is false.
        if(dob.containsTable("TaskDetails")){
            return false;
        }else {
            return true;
        }
    }

    public String getAssocEntityLink(String associatedModule, Long associatedID) throws Exception{
        String url = CommonUtil.getInstance().getBaseServerURL();
        if("request".equals(associatedModule)) {
            url = url + "/WorkOrder.do?woMode=viewWO&woID="+ associatedID;
        }else if("problem".equals(associatedModule)){
            url = url+ "/ui/problems?mode=detail&entity_id=" + associatedID;
        }else if("change".equals(associatedModule)){
            url = url+ "/ui/changes?entity_id="+associatedID+"&mode=detail";
        }else if("release".equals(associatedModule)){
            url = url +"/ui/releases?entity_id="+ associatedID+"&mode=detail";
        }else if("project".equals(associatedModule)){
            url = url+"/ProjectAction.do?submitaction=ViewProject&projectid="+associatedID;
        }else if("milestone".equals(associatedModule)){
            // Milestone pages also need their parent project's id, which costs an extra lookup.
            Long projectID = MileStoneUtil.getInstance().getParentProjectID(associatedID);
            url = url+"/MileStoneAction.do?projectid="+projectID+"&submitaction=ViewMileStone&milestoneid="+associatedID;
        }else{
            url="";
        }
        // Every known module URL already has a query string, hence the "&" separator.
        return url +"&PORTALID="+ MDHThreadLocal.getHelpdesk();
    }

    /**
     * Any exception is printed and swallowed, so the returned map holds only the keys put before
     * the failing step.
     */
    public HashMap<String, Object> getTaskVariableMap(EntityBeanObject entityBeanobj){
        HashMap<String, Object> variables = new HashMap();
        try {
            variables.put("TaskId", entityBeanobj.get("id"));
            variables.put("TaskTitle", entityBeanobj.get("title"));
            variables.put("Status", ((JSONObject) entityBeanobj.get("status")).get("name"));
            
            String url = CommonUtil.getInstance().getBaseServerURL()+"/ui/tasks?mode=detail&from=showAllTasks";
            variables.put("TaskLink", url + "&taskId=" + entityBeanobj.getId() + "&PORTALID=" + MDHThreadLocal.getHelpdesk());
            variables.put("TaskDescription", getStringValue("description", entityBeanobj));
            variables.put("Owner", getStringValue("owner", entityBeanobj));
            variables.put("CreatedBy", getStringValue("created_by", entityBeanobj));
            variables.put("Priority", getStringValue("priority", entityBeanobj));
            variables.put("TaskType", getStringValue("type", entityBeanobj));
            variables.put("ScheduleStart", getStringValue("scheduled_start_time", entityBeanobj));
            variables.put("ScheduleEnd", getStringValue("scheduled_end_time", entityBeanobj));
            variables.put("ActualStart", getStringValue("actual_start_time", entityBeanobj));
            variables.put("ActualEnd", getStringValue("actual_end_time", entityBeanobj));
            variables.put("CreatedDate", getStringValue("created_time", entityBeanobj));
            variables.put("PercentageOfComplition", getStringValue("percentage_completion", entityBeanobj));
            variables.put("AdditionalCost", getStringValue("additional_cost", entityBeanobj));
            String recentComment = CommentUtil.getInstance().getRecentComment("task", entityBeanobj.getId());
            variables.put("TaskComments", recentComment!=null?recentComment:"-");
            Map<String, Field> fields = UDFValueHandler.getDynamicFields(EntityFields.getFieldByName(Entity.getByName("task"), "udf_fields"));
            // Each UDF is keyed by its column name, while its value is looked up by field name.
            fields.forEach((name,field) -> variables.put(field.getColumnName(), getUDFStringValue(field.getName(), entityBeanobj)));
            String estimatedEffort = "-";
            if(!entityBeanobj.isNull("estimated_effort")) {
            	JSONObject estimatedEffortJSON = entityBeanobj.optJSONObject("estimated_effort");
            	// Missing days, hours or minutes count as 0 through optLong.
            	estimatedEffort = getEstimatedEffortDisplayValue(estimatedEffortJSON.optLong("days"), estimatedEffortJSON.optLong("hours"), estimatedEffortJSON.optLong("minutes"));
            }
            variables.put("EstimatedEffort", estimatedEffort);
            // "general" tasks have no parent. All associated keys become "-", except the link,
            // which becomes an empty string.
            if (entityBeanobj.has("associated_entity") && !entityBeanobj.get("associated_entity").equals("general")) {
            	String associatedModule = entityBeanobj.get("associated_entity").toString();
                String associatedId = entityBeanobj.getJSONObject(associatedModule).get("id").toString();
                String associatedTitle = null;
                // Only requests use "subject" as their title and get real parent properties. Other
                // modules use "title".
                if ("request".equals(associatedModule)) {
                    associatedTitle = entityBeanobj.getJSONObject(associatedModule).get("subject").toString();
                    variables.put("ParentProperties", TaskReqUtil.getInstance().getReplaceValueParentProperties(entityBeanobj.getId(), Long.parseLong(associatedId),null));
                } else {
                    associatedTitle = entityBeanobj.optJSONObject(associatedModule).get("title").toString();
                    variables.put("ParentProperties", "-");
                }
                JSONObject assosiatedEntityJSON = entityBeanobj.getJSONObject(associatedModule);
                String associatedOwnerName = "-";
                String associatedLink = getAssocEntityLink(associatedModule, Long.parseLong(associatedId));
                Long assocEntityOwner = TaskUtil.getInstance().getAssociatedEntityOwnerID(assosiatedEntityJSON, associatedModule);
                if(assocEntityOwner != null){
                    associatedOwnerName = ServiceDeskUtil.getInstance().getUserName(assocEntityOwner);
                }
                variables.put("AssociatedModule",associatedModule);
                variables.put("AssociatedID",associatedId);
                variables.put("AssociatedTitle",associatedTitle);
                variables.put("AssociatedOwner",associatedOwnerName);
                variables.put("AssociatedLink",associatedLink);
            } else {
                variables.put("AssociatedModule", "-");
                variables.put("AssociatedID", "-");
                variables.put("AssociatedTitle", "-");
                variables.put("AssociatedOwner", "-");
                variables.put("AssociatedLink", "");
                variables.put("ParentProperties", "-");
            }
            // Both Java null and JSONObject.NULL mean the task has no group.
            if(entityBeanobj.has("group") && entityBeanobj.get("group") != null && entityBeanobj.get("group") != JSONObject.NULL) {
                Long groupID = entityBeanobj.getJSONObject("group").getLong("id");
                String groupName = CommonUtil.getInstance().getDispGroupName(groupID);
                variables.put("Group", groupName);
            }else {
                variables.put("Group", "-");
            }
        }catch(Exception e){
            e.printStackTrace();
        }
        return variables;
    }

    /**
     * Returns "-" when the key is null or JSON null. Lookup fields give their "name", time fields
     * give their "display_value", and anything else is returned as stored.
     */
    public Object getStringValue(String variable, EntityBeanObject entityBeanobj) {
        if (entityBeanobj.get(variable) != null && JSONObject.NULL != entityBeanobj.get(variable)) {
            if(variable.equals("owner") || variable.equals("priority") || variable.equals("created_by") || variable.equals("type") || variable.equals("status")) {
                return entityBeanobj.getJSONObject(variable).get("name");
            } else if (variable.equals("scheduled_start_time") || variable.equals("scheduled_end_time") || variable.equals("actual_start_time") || variable.equals("actual_end_time") || variable.equals("created_time")) {
                return entityBeanobj.getJSONObject(variable).get("display_value");
            } else {
                return entityBeanobj.get(variable);
            }
        }
        return "-";
    }

    /**
     * Dispatches on the UDF name prefix. An unknown prefix, a null value, or any exception
     * (including a missing "udf_fields" object) yields "-". Exceptions are logged only at INFO.
     */
    public Object getUDFStringValue(String variable, EntityBeanObject entityBeanobj){
        try {
            if(JSONObject.NULL.equals(entityBeanobj.optJSONObject("udf_fields").get(variable)))
                return "-";
            else if (variable.startsWith("mline_") || variable.startsWith("sline_")){
                String value = (String)entityBeanobj.optJSONObject("udf_fields").get(variable);
                // CRLF is listed first so it becomes one "<br>", not two. For example, "a\r\nb"
                // gives "a<br>b". A lone \r is left as is.
                value = StringUtils.replacePattern(value, "\\r\\n|\\n", "<br>");
                return value;
            }
            else if(variable.startsWith("pick_")){
                return ((EntityBeanObject) entityBeanobj.optJSONObject("udf_fields").get(variable)).get("name");
            }
            else if (variable.startsWith("num_") || variable.startsWith("dec_")){
                return entityBeanobj.optJSONObject("udf_fields").get(variable);
            }
            else if(variable.startsWith("date_")){
                return ((JSONObject)entityBeanobj.optJSONObject("udf_fields").get(variable)).get("display_value");
            }
            else{
                return "-";
            }
        }catch (Exception e){
            LOGGER.log(Level.INFO,"Exception while getting udf string value : {0}",e.getMessage());
            return "-";
        }
    }

    /**
     * Returns null rather than an empty list when groupID is null or the group has no technicians.
     * The GroupTechnicians and Owner_GroupTechs branches below pass that null straight back to
     * their callers.
     */
    public List<Long> getGroupTechnicians(Long groupID) throws Exception{
        List <Long> groupTechnicians = null;
        if(groupID != null){
            Hashtable<Long, ?> techHash = HdServiceDeskUtil.getInstance().getQueueTechnicians(groupID.toString());
            if(techHash != null && !techHash.isEmpty()){
                groupTechnicians = new ArrayList<>(techHash.keySet());
            }
        }
        return groupTechnicians;
    }

    /**
     * The userType selects whose ids are returned. An unrecognised type, or a bean without the
     * needed key, gives an empty list. The group branches can give null instead.
     */
    public List<Long> getUsersForTaskNotification(EntityBeanObject newBean,EntityBeanObject oldBean, String userType) throws JSONException,Exception{
        List<Long> userList = new ArrayList<>();
        if("OwnerID".equals(userType)){
            // Owner is treated as absent when it is Java null or JSONObject.NULL.
            if (newBean.has("owner") && newBean.opt("owner") != null && newBean.opt("owner") != JSONObject.NULL) {
                userList.add(newBean.getJSONObject("owner").getLong("id"));
            }
        }else if("PreviousOwner".equals(userType)){
            if (oldBean.has("owner") && oldBean.opt("owner") != null && oldBean.opt("owner") != JSONObject.NULL) {
                userList.add(oldBean.getJSONObject("owner").getLong("id"));
            }
        }else if("GroupTechnicians".equals(userType)){
            if (newBean.has("group") && newBean.opt("group") != null && newBean.opt("group") != JSONObject.NULL) {
                userList = getGroupTechnicians(newBean.getJSONObject("group").getLong("id"));
            }
        }else if("Owner_GroupTechs".equals(userType)){
            // The owner wins here: the group's technicians are used only when the task has no
            // owner.
            if (newBean.has("owner") && newBean.opt("owner") != null && newBean.opt("owner") != JSONObject.NULL) {
                userList.add(newBean.optJSONObject("owner").optLong("id"));
            } else if (newBean.has("group") && newBean.opt("group") != null && newBean.opt("group") != JSONObject.NULL) {
                userList = getGroupTechnicians(newBean.getJSONObject("group").getLong("id"));
            }
        }else if("AssocEntityOwner".equals(userType)){
            if(newBean.has("associated_entity") && newBean.opt("associated_entity") != null && newBean.opt("associated_entity") != JSONObject.NULL){
                String assosiatedEntity = newBean.optString("associated_entity");
                EntityBeanObject assosiatedObject = (EntityBeanObject) newBean.optJSONObject(assosiatedEntity);
                // The owner lookup is given the clone, not the object held inside newBean.
                EntityBeanObject assosiatedJSONObj =  (EntityBeanObject) assosiatedObject.clone();
                String referringField = null;
                Long assocEntityOwner = TaskUtil.getInstance().getAssociatedEntityOwnerID(assosiatedJSONObj, assosiatedEntity);
                if(assocEntityOwner != null){
                    userList.add(assocEntityOwner);
                }
            }
        }
        return userList;
    }

    /**
     * Escalation is due only when the task is not yet escalated, has a scheduled end in the past,
     * and has a pending status. "is_escalated" must be present, because a null Boolean fails on
     * unboxing.
     */
    public Boolean canTriggerTaskEscalation(EntityBeanObject entityBeanObj) throws Exception{
        if((Boolean)entityBeanObj.get("is_escalated") == false){
            Long schedEndTime = null;
            if(entityBeanObj.get("scheduled_end_time")!=null && JSONObject.NULL != entityBeanObj.get("scheduled_end_time")){
                // "value" is epoch milliseconds, compared directly with
                // System.currentTimeMillis().
                schedEndTime = entityBeanObj.getJSONObject("scheduled_end_time").getLong("value");
            }
            if(schedEndTime != null && schedEndTime < System.currentTimeMillis()
            && HdServiceDeskUtil.getInstance().getIsPending(entityBeanObj.getJSONObject("status").getLong("id"))){
            return true;
            }else{
                return false;
            }
        }
        return false;
    }

    public void markTaskAsEscalated(EntityBeanObject entityBeanObj) throws Exception {
        // The bean holds the id as a String, so the cast fails on any other type.
        UpdateQuery updateQuery = getTaskDetailsUpdateQuery(Long.valueOf((String)entityBeanObj.get("id")));
        updateQuery.setUpdateColumn("ISESCALATED", true);
        // This runs before "overdue" is read, so ISOVERDUE is written with whatever that key holds
        // after the call.
        this.isOverDueTask(entityBeanObj);
        updateQuery.setUpdateColumn("ISOVERDUE", (Boolean) entityBeanObj.get("overdue"));
        com.adventnet.servicedesk.utils.DataAccessUtil.getInstance().update(updateQuery);
    }

    /**
     * Returns null when the bean or the referenced object is missing.
     */
    public Long getOwnerID(EntityBeanObject entityBeanToCheck, String referringField) {
        Long taskOwner = null;
        if (entityBeanToCheck != null) {
            EntityBeanObject owner = entityBeanToCheck.getEntityBeanObject(referringField);
            if (owner != null) {
                taskOwner = owner.getId();
            }
        }
        return taskOwner;
    }

    /**
     * Maps an operation name and its parent entity to a history action. For example, "edit" with a
     * request gives "UPDATE_request". An operation containing none of add, edit or delete gets an
     * empty prefix, as in "_general".
     */
    public String transformOperationNameForHistory(String operation, Map<String, Long> entityIDMap) {
        String operationName = "";
        if (operation.contains("add")) {
            operationName = "ADD";
        } else if (operation.contains("edit")) {
            operationName = "UPDATE";
        } else if (operation.contains("delete")) {
            operationName =  "DELETE";
        }
        // Milestone is tested first, so a map that also holds "project" still yields "_milestone".
        if (entityIDMap.containsKey("milestone")) {
            operationName = operationName + "_milestone";
        } else if (entityIDMap.containsKey("project")) {
            operationName = operationName + "_project";
        } else if (entityIDMap.containsKey("request")) {
            operationName = operationName + "_request";
        } else if (entityIDMap.containsKey("problem")) {
            operationName = operationName + "_problem";
        } else if (entityIDMap.containsKey("change")) {
            operationName = operationName + "_change";
        } else if (entityIDMap.containsKey("release")) {
            operationName = operationName + "_release";
        } else {
            operationName = operationName + "_general";
        }
        // This replaces everything built above. For example, "assign" gives "UPDATE_assign", and
        // with a milestone it gives "UPDATE_assignmilestone" with no underscore.
        if (operation.contains("assign") || operation.contains("mark") || operation.contains("pickup") || operation.contains("trigger") || operation.contains("close")) {
            operationName = "UPDATE_" + operation;
            if (entityIDMap.containsKey("milestone")) {
                operationName = operationName + "milestone";
            }
        }
        return operationName;
    }

    /**
     * Returns null both when the milestone has no owner and when loading it fails. Failures are
     * only printed.
     */
    public Long getMilestoneOwnerID(Long milestoneId){
        Long milestoneOwnerId = null;
        try {
            DefaultEntityHandler milestoneHandler = (DefaultEntityHandler) Entity.getByName("milestone").getHandlerInstance();
            EntityBeanObject milestoneBeanObject = milestoneHandler.get(milestoneId);
            if (milestoneBeanObject.get("owner") != null && milestoneBeanObject.get("owner") != JSONObject.NULL) {
                milestoneOwnerId = milestoneBeanObject.getJSONObject("owner").getLong("id");
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        return milestoneOwnerId;
    }

    /**
     * Fetches every TaskDetails column for the given task ids.
     */
    public DataObject getTaskDetailsDO(Long[] ids) throws Exception{
        SelectQuery query = new SelectQueryImpl(Table.getTable("TaskDetails"));
        query.addSelectColumn(Column.getColumn("TaskDetails","*"));
        Criteria crit = new Criteria(Column.getColumn("TaskDetails","TASKID"),ids,8);
        query.setCriteria(crit);
        return com.adventnet.servicedesk.utils.DataAccessUtil.getInstance().get(query);
    }

    /**
     * Built lazily on first use for non-custom modules and kept for the life of this instance.
     */
    private HashMap<String, String[]> assoEntityDetailsForIndexing = null;
    public String[] getAssoEntityDetailsForIndexing(String parentEntity){
    	// Custom modules ("cm_" prefix) get a fresh three-element array of table, parent reference
    	// column and child reference column. Built-in modules get two elements of table and parent
    	// id column. Any other name returns null.
    	if(parentEntity.startsWith("cm_")) {
    		return new String[] { EntityFields.getFieldByName(Entity.getByName(parentEntity), "tasks").getTableName(),"INSTANCE_ID_P_REF", "TASKID_C_REF"};
    	}else {
    		if(assoEntityDetailsForIndexing==null){
        		assoEntityDetailsForIndexing =new HashMap<>();
        		assoEntityDetailsForIndexing.put("request", new String[]{"WorkOrderToTaskDetails","WORKORDERID"});
        		assoEntityDetailsForIndexing.put("change", new String[]{"ChangeToTaskDetails","CHANGEID"});
        		assoEntityDetailsForIndexing.put("problem", new String[]{"ProblemToTaskDetails","PROBLEMID"});
        		// Milestone tasks are linked through the project link table.
        		assoEntityDetailsForIndexing.put("milestone", new String[]{"TaskToProjects","MILESTONEID"});
        		assoEntityDetailsForIndexing.put("release", new String[]{"ReleaseToTasks","RELEASEID"});
        	}
        	return assoEntityDetailsForIndexing.get(parentEntity);
    	}
    }
    
    /**
     * The MARKEDTECHNICIAN label follows marked_technician, so it depends on the licence type.
     */
    private void initializeHistoryColumnNames(){
        columnVsHistoryColumnName.put("COMMENT","Comments"); // No I18N
        columnVsHistoryColumnName.put("TASKID","TaskID"); // No I18N
        columnVsHistoryColumnName.put("TITLE","Title"); // No I18N
        columnVsHistoryColumnName.put("DESCRIPTION","Description"); // No I18N
        columnVsHistoryColumnName.put("SCHEDULEDSTARTTIME","SchedStartTime"); // No I18N
        columnVsHistoryColumnName.put("SCHEDULEDENDTIME","SchedEndTime"); // No I18N
        columnVsHistoryColumnName.put("ACTUALSTARTTIME","ActualStartTime"); // No I18N
        columnVsHistoryColumnName.put("ACTUALENDTIME","ActualEndTime"); // No I18N
        columnVsHistoryColumnName.put("PRIORITYID","Priority"); // No I18N
        columnVsHistoryColumnName.put("STATUSID","StatusID"); // No I18N
        columnVsHistoryColumnName.put("OWNERID","OwnerID"); // No I18N
        columnVsHistoryColumnName.put("GROUPID","GroupID"); // No I18N
        columnVsHistoryColumnName.put("TASKTYPEID","TaskType"); // No I18N
        columnVsHistoryColumnName.put("ISOVERDUE","IsOverDue"); // No I18N
        columnVsHistoryColumnName.put("PER_OF_COMPLETION","PerOfCompletion"); 	// No I18N
        columnVsHistoryColumnName.put("ADDTIONAL_COST","AdditionalCost"); 	// No I18N
        columnVsHistoryColumnName.put("MARKEDGROUP","Marked Group"); 	// No I18N
        columnVsHistoryColumnName.put("MARKEDTECHNICIAN",marked_technician); 	// No I18N
        columnVsHistoryColumnName.put("DUEBYTIME","DueByTime"); 	// No I18N
        columnVsHistoryColumnName.put("REMINDBEFORE","RemindBefore"); 	// No I18N
    }
}
