/*
 * Turns project history records into display text and links. An operation string is first
 * classified as worklog, task, milestone or project, and that choice picks one of four attribute
 * tables that map a changed column to a resource-bundle key. The key is then resolved through the
 * supplied bundle, falling back to the raw key or attribute name. Other helpers build a link per
 * entity type, name an assign or mark operation by comparing the owner with the current user, and
 * test names against fixed lists of user columns and project-related entities. getInstance lazily
 * creates and caches one shared instance, and the class keeps no other state.
 */
package com.calvodex.servicedesk.project.util;

import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.utils.TaskUtil;

import java.util.Arrays;
import java.util.HashMap;

public class ProjectHistoryUtils {

    /**
     * Cached instance, set on the first getInstance call and returned unchanged afterwards.
     */
    private static ProjectHistoryUtils projectUtil = null;
    
    /**
     * Synchronized, so the null check and the creation run under the class lock and concurrent
     * first callers all get the same object.
     */
    public static synchronized ProjectHistoryUtils getInstance() {
        if (projectUtil == null) {
            projectUtil = new ProjectHistoryUtils();
        }
        return projectUtil;
    }
    /**
     * Checks run in order and use case-sensitive substring matches, so "projecttaskworklog" yields
     * "worklog" because that test comes first, and "milestonetask" yields "task" before the
     * milestone test is reached. A null operation throws NullPointerException.
     */
    public String getEntityFromOperation(String operation) throws Exception{
        if(operation.contains("worklog")){
            return "worklog";
        }else if(operation.contains("task") || operation.contains("Task")){
            return "task";
        }
        else if(operation.contains("milestone") || operation.contains("MileStone")){
            return "milestone";
        }
        else if(operation.contains("project") || operation.contains("Project") || operation.contains("parentChangeAssociation") || operation.contains("parentProjectAssociation") || operation.contains("requestAssociation")){
            return "project";
        }
        // The empty result sends getHistoryAttributeI18N to the project table, the same as an
        // explicit "project".
        return "";
    }
    /**
     * Returns the localized label for a changed attribute. The entity from getEntityFromOperation
     * picks the lookup table; dynamicValues, when given, go to the bundle along with the key.
     */
    public String getHistoryAttributeI18N(String operation,Object attribute,Object[] dynamicValues, SDResourceBundle bnd) throws Exception{
        String key=null;
        String entity = getEntityFromOperation(operation);
        if("task".equals(entity)){
            key = getTaskAttributeToKey(attribute);
        }else if("milestone".equals(entity)){
           key = getMileStoneAttributeToKey(attribute);
        }else if("worklog".equals(entity)){
           key = getWorklogAttributeToKey(attribute);
        }else{
        	key = getProjectAttributeToKey(attribute);
        }
        // Attributes missing from the chosen table become their own key. This cast sits outside
        // the try, so a non-String attribute throws ClassCastException to the caller.
        if (key == null) {
            key = (String) attribute;
        }
        // Any bundle failure, including a missing key or a null bundle, is swallowed and leaves
        // key as it was. The caller then gets the key text itself, for example
        // "sdp.project.taskattribute.title".
        try {
            // The overload taking the values array is used only when the array is non-null, so an
            // empty array still takes this branch.
            if (dynamicValues != null) {
                key = bnd.getString(key, dynamicValues);
            } else {
                key = bnd.getString(key);
            }
        } catch (Exception e) {
        }
        return key;
    }

    /**
     * Builds a navigation link for a history entry; unknown entities return "". Only
     * "projectToRelease" and "request" ignore case, and the others must match exactly. For
     * example, ("milestone", 42) gives
     * "/MileStoneAction.do?submitaction=ViewMileStone&milestoneid=42". A null entityid is
     * concatenated as "null".
     */
    public String getLinkURL(String entity, Long entityid) throws Exception{
        if ("project".equals(entity)) {
            return "/ProjectAction.do?submitaction=ViewProject&projectid=" + entityid;
        }else if("milestone".equals(entity)){
            return "/MileStoneAction.do?submitaction=ViewMileStone&milestoneid=" + entityid;
        }
        else if("task".equals(entity)){
            // Task links are javascript: URLs that call a client-side loader with the task id and
            // "history" rather than navigating to a page.
            return "javascript:$tasks.loadTasks(\"detail\",\"\",\"\"," + entityid + ",\"history\")";
        }
        else if("projectToChange".equals(entity)){
            return "/ui/changes?entity_id=" + entityid + "&mode=detail";
        }
        else if(entity.contains("TaskDependency")){
        	return "javascript:$tasks.loadTasks(\"detail\",\"\",\"\"," + entityid + ",\"history\")";
        }
        else if("projectToRelease".equalsIgnoreCase(entity)){
            return "/ui/releases?entity_id=" + entityid + "&mode=detail";
        }
        else if("request".equalsIgnoreCase(entity)){
        	return "/WorkOrder.do?woMode=viewWO"+"&woID="+ entityid;
        }
        return "";
    }

    /**
     * The map is rebuilt on every call. Lookup is an exact, case-sensitive match on the attribute,
     * and a miss returns null so that the caller falls back to the attribute name.
     */
    private String getTaskAttributeToKey(Object attribute) throws Exception{
        // The string form is used only for the substring checks below; a null attribute becomes
        // "null" here, and HashMap.get(null) then returns null.
        String attributeText = attribute+"";
        HashMap map = new HashMap();
        map.put("Projectid", "sdp.project.milestoneattribute.projectid");
        map.put("PerOfCompletion", "sdp.project.taskattribute.perofcompletion");
        map.put("Duration", "sdp.project.taskattribute.duration");
        map.put("ActualEndTime", "sdp.project.taskattribute.actualendtime");
        map.put("SchedEndTime", "sdp.project.taskattribute.scheduledendtime");
        map.put("AdditionalCost", "sdp.project.taskattribute.addtional_cost");
        map.put("SchedStartTime", "sdp.project.taskattribute.scheduledstarttime");
        map.put("Title", "sdp.project.taskattribute.title");
        map.put("ActualStartTime", "sdp.project.taskattribute.actualstarttime");
        map.put("StatusID", "sdp.project.taskattribute.statusid");
        map.put("Priority", "sdp.project.taskattribute.priorityid");
        map.put("OwnerID", "sdp.project.taskattribute.ownerid");
        map.put("TaskType", "sdp.project.taskattribute.tasktypeid");
        map.put("TaskIndex", "sdp.project.taskattribute.taskindex");
        map.put("Description", "sdp.tasks.Description");
        map.put("Module", "sdp.project.taskattribute.module");
        map.put("Assocentity", "sdp.project.taskattribute.assocentity");
        map.put("Comments", "sdp.project.projectattribute.comment");
        map.put("TaskID", "sdp.task.taskid");
        map.put("GroupID", "sdp.common.queue");
        map.put("IsOverDue", "sdp.reportcols.mod1.overduestatus");
        map.put("EstimatedEffort", "sdp.project.taskattribute.estimatedeffort");
        map.put("MarkedTechnicianID", "sdp.project.taskattribute.markedtechnician"); //NO I18N	
        map.put("MarkedGroupID", "sdp.project.taskattribute.markedgroup"); //NO I18N
        map.put("FileName", "sdp.project.historyattribute.attachmentname");
        map.put("CommentNotifiedDetails", "sdp.task.comment.notify.history.notifiedto");
        // Dependency columns reuse the same labels as the task title and task id.
        map.put("DependencyTitle", "sdp.project.taskattribute.title");
        map.put("DependencyId", "sdp.task.taskid");
        map.put("Action", "common.action");
        map.put("Result", "common.result");
        map.put("Return operations result", "sdp.task.history.trigger.returnoperation.status");
        // Lower-case field names need their own entries because HashMap keys are case-sensitive,
        // so "title" and "Title" are separate keys that share one label.
        map.put("title", "sdp.project.taskattribute.title");
        map.put("id", "sdp.task.taskid");
        map.put("stage", "sdp.admin.change.stage");
        map.put("group", "sdp.common.queue");
        map.put("owner", "sdp.project.taskattribute.ownerid");     
        
        // Normalize task and task comment operation attributes to their canonical lookup names
        if(attributeText.contains("taskComment")){
            // ADD is checked before UPDATE and DELETE, so text containing several of them takes
            // the first match; text containing none leaves the attribute unchanged.
            if(attributeText.contains("ADD")){
                attribute = "ADD_projecttaskComment";
            }
            else if(attributeText.contains("UPDATE")){
                attribute = "UPDATE_projecttaskComment";
            }
            else if(attributeText.contains("DELETE")){
                attribute = "DELETE_projecttaskComment";
            }
        }
        else if(attributeText.contains("task")){
            if(attributeText.contains("ADD")){
                attribute = "ADD_projecttask";
            }
            else if(attributeText.contains("UPDATE")){
                attribute = "UPDATE_projecttask";
            }
            else if(attributeText.contains("DELETE")){
                attribute = "DELETE_projecttask";
            }
        }
        // Reassigning the parameter changes only this local lookup and not the attribute that the
        // caller falls back to.
        return (String)map.get(attribute);
    }

    /**
     * Resolves worklog columns; the entries below this line's map creation are always present, and
     * the billing entries are added only under the MSP license check.
     */
    private String getWorklogAttributeToKey(Object attribute) throws Exception{
        HashMap map = new HashMap();
        map.put("Chargeid", "sdp.common.worklogattribute.chargeid");
        map.put("Createdtime", "sdp.common.worklogattribute.createdtime");
        map.put("Technicianid", "sdp.project.taskattribute.ownerid");
        map.put("Timespent", "sdp.project.projectworklogattribute.timespent");
        map.put("Tech_charge", "sdp.common.worklogattribute.tech_charge");
        map.put("Description", "sdp.common.worklogattribute.description");
        map.put("Other_charge", "sdp.common.worklogattribute.other_charge");
        map.put("Total_charge", "sdp.common.worklogattribute.total_charge");
        
        map.put("Ts_endtime","sdp.admin.operatinghours.workingtime.endtime");
        map.put("Ts_starttime", "sdp.admin.operatinghours.workingtime.starttime");
        // Two spellings of the non-operational-hours flag share one label.
        map.put("Inc_nonOperationalHours", "sdp.request.details.worklog.includenonoperatinalhours");
        map.put("Inc_nonoper_hours", "sdp.request.details.worklog.includenonoperatinalhours");
        map.put("Worklogtypeid", "sdp.requests.common.worklogtype");
        
        // Without this license, the billing and contract columns have no entry, so their raw names
        // are passed to the bundle as keys.
        if(ServiceDeskUtil.getInstance().isMSPLicense()) {
        	map.put("NonBillable", "sdp.common.worklogattribute.nonbillable");
        	map.put("OperationalHours", "sdp.common.worklogattribute.operationalhours");
        	map.put("NonOperationalHours", "sdp.common.worklogattribute.nonoperationalhours");
        	map.put("WeekendHours", "sdp.common.worklogattribute.weekendhours");
        	map.put("HolidayHours", "sdp.common.worklogattribute.holidayhours");
        	map.put("ContractId", "msp.contract.name");
        	map.put("OperationalMinutes", "sdp.common.worklogattribute.operationalminutes");
        	map.put("NonOperationalMinutes", "sdp.common.worklogattribute.nonoperationalminutes");
        	map.put("WeekendMinutes", "sdp.common.worklogattribute.weekendminutes");
        	map.put("HolidayMinutes", "sdp.common.worklogattribute.holidayminutes");
        	map.put("Additional Cost Descritpion", "sdp.msp.request.worklog.additionalcostdesc");
        	map.put("Additional Cost Quantity", "sdp.msp.request.worklog.additionalcostquan");
        	map.put("Additional Cost Price", "sdp.msp.request.worklog.additionalcostpri");
    	
        	// These are differently-cased spellings of the hour and contract columns above, for
        	// example "Operationalhours" besides "OperationalHours"; each is needed because the
        	// lookup is case-sensitive.
        	map.put("Operationalhours", "sdp.common.worklogattribute.operationalhours");
        	map.put("NonOperationalhours", "sdp.common.worklogattribute.nonoperationalhours");
        	map.put("Weekendhours", "sdp.common.worklogattribute.weekendhours");
        	map.put("Holidayhours", "sdp.common.worklogattribute.holidayhours");
        	map.put("Contractid", "msp.contract.name");		
        	map.put("Operationalenable", "sdp.msp.worklog.enable.operationalhrs");
        	map.put("Nonoperationalenable", "sdp.msp.worklog.enable.nonoperationalhrs");
        	map.put("Weekendenable", "sdp.msp.worklog.enable.weekendhrs");
        	map.put("Holidayenable", "sdp.msp.worklog.enable.holidayhrs");
        	map.put("Quantity", "sdp.purchase.addNew.itemLI.quantity");
        	map.put("Price", "msp.admin.topup.price");
        }
        return (String)map.get(attribute);
    }

    /**
     * Resolves milestone columns by exact name match and returns null for anything not listed.
     */
    private String getMileStoneAttributeToKey(Object attribute) throws Exception{
        HashMap map = new HashMap();
        map.put("Milestoneid", "sdp.project.milestoneattribute.milestoneid");
        map.put("Estimatedhours", "sdp.project.milestoneattribute.estimatedhours");
        map.put("Actualtaskhours", "sdp.project.milestoneattribute.actualtaskhours");
        map.put("Duration", "sdp.project.milestoneattribute.duration");
        map.put("Milestoneindex", "sdp.project.milestoneattribute.milestoneindex");
        map.put("Ownerid", "sdp.project.milestoneattribute.ownerid");
        map.put("Priorityid", "sdp.project.milestoneattribute.priorityid");
        // Projected end, comments and file name reuse project-level or shared history labels
        // instead of milestone-specific ones.
        map.put("Projectedend", "sdp.project.projectattribute.projectedend");
        map.put("Statusid", "sdp.project.milestoneattribute.statusid");
        map.put("Actualstarttime", "sdp.project.milestoneattribute.actualstarttime");
        map.put("Title", "sdp.project.milestoneattribute.title");
        map.put("Scheduledstarttime", "sdp.project.milestoneattribute.scheduledstarttime");
        map.put("Scheduledendtime", "sdp.project.milestoneattribute.scheduledendtime");
        map.put("Actualendtime", "sdp.project.milestoneattribute.actualendtime");
        map.put("Per_of_completion", "sdp.project.milestoneattribute.per_of_completion");
        map.put("Description", "sdp.project.milestoneattribute.description");
        map.put("Comments", "sdp.project.projectattribute.comment");
        map.put("FileName", "sdp.project.historyattribute.attachmentname");
        return (String)map.get(attribute);
    }

    /**
     * Resolves project columns and also serves as the table for operations that
     * getEntityFromOperation could not classify.
     */
    private String getProjectAttributeToKey(Object attribute) throws Exception{
        HashMap map = new HashMap();
        map.put("Projectid", "sdp.project.milestoneattribute.projectid");
        map.put("TaskID", "sdp.task.taskid");
        map.put("Projectcode", "sdp.project.projectattribute.projectcode");
        map.put("Title", "sdp.project.projectattribute.title");
        map.put("Description", "sdp.project.projectattribute.description");
        map.put("Ownerid", "sdp.project.projectattribute.ownerid");
        map.put("Scheduledstarttime", "sdp.project.projectattribute.scheduledstarttime");
        map.put("Scheduledendtime", "sdp.project.projectattribute.scheduledendtime");
        map.put("Actualstarttime", "sdp.project.projectattribute.actualstarttime");
        map.put("Actualendtime", "sdp.project.projectattribute.actualendtime");
        map.put("Projectedend", "sdp.project.projectattribute.projectedend");
        map.put("Statusid", "sdp.project.projectattribute.statusid");
        map.put("Priorityid", "sdp.project.projectattribute.priorityid");
        map.put("Projecttypeid", "sdp.project.projectattribute.projecttypeid");
        map.put("Estimatedhours", "sdp.project.projectattribute.estimatedhours");
        map.put("Actualtaskhours", "sdp.project.projectattribute.actualtaskhours");
        map.put("Inc_emp_cost", "sdp.project.projectattribute.inc_emp_cost");
        map.put("Basecost_perhour", "sdp.project.projectattribute.basecost_perhour");
        map.put("Estimatedcost", "sdp.project.projectattribute.estimatedcost");
        map.put("Tot_taskhours_cost", "sdp.project.projectattribute.actualcost");
        map.put("Comments", "sdp.project.projectattribute.comment");
        map.put("FileName", "sdp.project.historyattribute.attachmentname");
        // Project membership columns: user, role and active status.
        map.put("Userid", "sdp.purchase.printview.name");
        map.put("Roleid", "sdp.admin.role");
        map.put("Isactive", "sdp.project.projectmembersattribute.userstatus");
        map.put("SiteID", "sdp.requests.common.site");
        
        // Columns recorded when a change, release or request is linked to the project.
        map.put("Changeid", "sdp.change.changeId");
        map.put("Releaseid", "common.release.id");
        map.put("AssocChangeTitle", "sdp.reports.tasks.changetitle");
        map.put("ReleaseTitle", "sdp.common.title");
        map.put("WORKORDERID", "sdp.requests.common.requestid");
        map.put("AssocRequestTitle", "sdp.leftpanel.quickcreate.requesttitle");
        map.put("DepartmentId", "sdp.project.projectattribute.department");
        map.put("Requestedby", "sdp.project.projectattribute.requestedby");
        
        // Project settings flags are stored under their snake_case names and map to the settings
        // labels.
        map.put("top_bottom_auto_scheduling", "projects.settings.topbottom");
		map.put("actual_time_bottom_up", "projects.settings.actualtime");
		map.put("allow_closing_parent_if_children_open", "project.settings.rule1");
		map.put("estimated_effort_bottom_up", "projects.settings.estimatedeffort");
		map.put("children_auto_close", "projects.settings.autoclose");
		map.put("bounded_tasks", "projects.settings.boundedtasks");
		map.put("strict_project_management", "projects.settings.strictproject");
		map.put("actual_cost_bottom_up", "projects.settings.actualcost");
		map.put("operations_on_closed_status", "projects.settings.onclose");
		map.put("task_dependency_auto_scheduling", "projects.settings.taskdependency");
		map.put("clear_actual_time_cost_on_reopen", "project.settings.clearactuals");
		
        return (String)map.get(attribute);
    }

    /**
     * Builds an operation name by joining a verb with the entity. For example, ("assign", "5",
     * null, "task") gives "pickuptask" when the current user id is 5 and "assigntask" otherwise.
     * Operations other than assign and mark give the entity alone.
     */
    public String getConvenienceOperationName(String operation,String owner,String markedTechnician,String entity){
        String operationName = "";
        String userId = null;
        // If fetching the current user fails, the trace is printed and userId stays null. The
        // equals checks below then are false, so the result is "assign" or "mark".
        try {
            userId = ServiceDeskUtil.getInstance().getUserId().toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        if("assign".equals(operation)){
            // A null owner on an assign operation throws NullPointerException; markedTechnician is
            // read only for mark operations.
            if(owner.equals(userId)){
                operationName = "pickup";
            }else{
                operationName = "assign";
            }
        }else if("mark".equals(operation)){
            if(markedTechnician.equals(userId)){
                operationName = "markown";
            }else{
                operationName = "mark";
            }
        }
        operationName = operationName + entity;
        return operationName;
    }

    /**
     * Exact, case-sensitive membership test against columns that hold user ids, including the
     * column name held in TaskUtil.marked_technician; both "Ownerid" and "OwnerID" are listed for
     * that reason.
     */
    public Boolean isUserField(String columnName){
        String fields[] = {"owner","marked_owner","requester","Ownerid","Requestedby",TaskUtil.marked_technician,"OwnerID","Technicianid","user","Userid"};
        return Arrays.asList(fields).contains(columnName);
    }
    
    /**
     * Exact match only, so "ProjectTask" returns false. The list covers general, project,
     * milestone, request, problem and change entities, with their task and worklog variants.
     */
    public Boolean isProjectEntity(String entity) {
        String fields[] = {"generaltask", "generaltaskworklog", "project", "projecttask", "projecttaskworklog", "milestone", "milestonetask", "milestonetaskworklog", "requestworklog", "requesttask", "requesttaskworklog", "problemworklog", "problemtask", "problemtaskworklog", "changeworklog", "changetask", "changetaskworklog"};
        return Arrays.asList(fields).contains(entity);
    }
}
