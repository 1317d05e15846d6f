/*
 * Records history when a project, milestone, task, request, worklog, comment or association is
 * added, updated or deleted, by comparing a previous form with a present form through reflection.
 * createEntityHistory resolves string-keyed lookup tables: the history table, the table and column
 * that tie it to the entity, the diff table and the attribute names to compare. It then builds
 * diff rows with getDiffRow_From_Form, links and adjusts the history row, and saves everything
 * with one ResourcesUtil add. For add or delete entities that have no associated attributes, the
 * diff is flattened to text and sent to the system log instead. createHistoryDiffFiles writes old
 * and new description or resolution HTML to files named after a saved diff row's ID. The singleton
 * and messageUtil are both set only by getInstance.
 */
package com.calvodex.servicedesk.history.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.common.StringUtil;
import com.adventnet.servicedesk.kbase.util.AttachmentUtil;
import com.adventnet.servicedesk.utils.MSPFactory;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.comment.form.CommentsForm;
import com.calvodex.servicedesk.framework.form.SDPBaseForm;
import com.calvodex.servicedesk.framework.util.MessageUtil;
import com.calvodex.servicedesk.framework.util.SDFormUtil;
import com.calvodex.servicedesk.project.form.MileStoneForm;
import com.calvodex.servicedesk.project.form.ProjectForm;
import com.calvodex.servicedesk.project.util.MileStoneUtil;
import com.calvodex.servicedesk.project.util.ProjectHistoryUtils;
import com.calvodex.servicedesk.utils.CommonUtil;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class HistoryUtil {

    private static Logger logger = Logger.getLogger(HistoryUtil.class.getName());

    private static HistoryUtil historyUtil = null;
    /**
     * Assigned only inside getInstance; the catch block of createEntityHistory dereferences it, so
     * callers should obtain the object through getInstance.
     */
    private static MessageUtil messageUtil = null;

    public static final String HISTORY_IN_FILE = "#History_In_File#";

    /**
     * Lazy singleton; synchronized so two first callers cannot each create an instance, and both
     * static fields are set on that single first call.
     */
    public static synchronized HistoryUtil getInstance() {
        if (historyUtil == null) {
            historyUtil = new HistoryUtil();
            messageUtil = MessageUtil.getInstance();
        }
        return historyUtil;
    }

    
    // returns an array of three elements for a given entity
    // inside the array the elements are as follows
    //    0 --> the history table name
    //    1 --> a foreign table name with key name
    //    2 --> the history diff table name

    private String[] getHistoryTableDetails(String entity,Long entityID,SDPBaseForm presentForm) throws Exception {
        // The map is rebuilt on every call. An entity name with no key returns null, and
        // createEntityHistory then fails on tableDetails[0], which its catch turns into a warning
        // on the form.
        logger.log(Level.INFO,"getHistoryTableDetails--->"+entity);
        HashMap historyTableDetails = new HashMap();
        // Element 1 is split on ":" by mapEntity_HistoryRow; "requestResponse" shares the request
        // array, so responses are recorded under the work order's history.
        String[] request = {"WorkOrderHistory", "WorkOrderHistory:WORKORDERID","WorkOrderHistoryDiff"};
        historyTableDetails.put("request",request);
        historyTableDetails.put("requestResponse",request);
        String[] problem = {"ProblemHistory", "ProblemHistory:PROBLEMID","ProblemHistoryDiff"};
        historyTableDetails.put("problem",problem);
        String[] change = {"ChangeHistory", "ChangeHistory:CHANGEID","ChangeHistoryDiff"};
        historyTableDetails.put("change",change);
        String[] release = {"ReleaseHistory", "ReleaseHistory:RELEASEID","ReleaseHistoryDiff"};
        historyTableDetails.put("release",release);
        String[] project = {"ProjectHistory", "ProjectHistory:PROJECTID","ProjectHistoryDiff"};
        historyTableDetails.put("project",project);
        // Milestones share ProjectHistory with projects but are keyed by MILESTONEID, and project
        // or milestone tasks by TASKID, so one history table serves all project-side entities.
        String[] milestone = {"ProjectHistory", "ProjectHistory:MILESTONEID","ProjectHistoryDiff"};
        historyTableDetails.put("milestone",milestone);
        String[] task = {"TaskDetailsHistory", "TaskDetailsHistory:TASKID","TaskDetailsHistoryDiff"};
        historyTableDetails.put("task",task);
        String[] projecttask = {"ProjectHistory", "ProjectHistory:TASKID","ProjectHistoryDiff"};
        historyTableDetails.put("projecttask",projecttask);
        String[] milestonetask = {"ProjectHistory", "ProjectHistory:TASKID","ProjectHistoryDiff"};
        historyTableDetails.put("milestonetask",milestonetask);
        String[] projectMember = {"ProjectHistory", "ProjectHistory:PROJECTID","ProjectHistoryDiff"};
        historyTableDetails.put("projectMember",projectMember);
        String[] parentChangeAssociation  = {"ProjectHistory", "ProjectHistory:PROJECTID","ProjectHistoryDiff"};
        historyTableDetails.put("parentChangeAssociation",parentChangeAssociation);
        String[] parentProjectAssociation = {"ProjectHistory", "ProjectHistory:PROJECTID","ProjectHistoryDiff"};
        historyTableDetails.put("parentProjectAssociation",parentProjectAssociation);
        String[] requestAssociation  = {"ProjectHistory", "ProjectHistory:PROJECTID","ProjectHistoryDiff"};
        historyTableDetails.put("requestAssociation",requestAssociation);

        // String.replace removes every occurrence, so "requestworklogReply" is looked up as
        // "requestworklog".
        if(entity.contains("Reply")){
            entity = entity.replace("Reply","");
        }
        // The checks are case sensitive: "projectworklog" and "milestoneComment" go to the worklog
        // table, while "TaskAttachment" matches neither and falls through to a lookup that finds
        // no key.
        if(entity.contains("worklog") || entity.contains("Comment")){
            return getWorkLogCommentTableDetails(entity);
        }else if("requesttask".equals(entity) || "problemtask".equals(entity) || "changetask".equals(entity) || "releasetask".equals(entity) || "generaltask".equals(entity)){
            entity = "task";
        }
        return (String[]) historyTableDetails.get(entity);
    }
     private String[] getWorkLogCommentTableDetails(String entity) throws Exception {
        HashMap historyTableDetails = new HashMap();
        String[] taskworklog = {"TaskDetailsHistory", "TaskDetailsHistory:TASKID","TaskDetailsHistoryDiff"};
        historyTableDetails.put("taskworklog",taskworklog);
        String[] taskComment = {"TaskDetailsHistory", "TaskDetailsHistory:TASKID","TaskDetailsHistoryDiff"};
        historyTableDetails.put("taskComment",taskComment);
        String[] projecttaskworklog = {"ProjectHistory", "ProjectHistory:TASKID","ProjectHistoryDiff"};
        historyTableDetails.put("projecttaskworklog",projecttaskworklog);
        String[] milestonetaskworklog = {"ProjectHistory", "ProjectHistory:TASKID","ProjectHistoryDiff"};
        historyTableDetails.put("milestonetaskworklog",milestonetaskworklog);
        String[] projecttaskComment = {"ProjectHistory", "ProjectHistory:TASKID","ProjectHistoryDiff"};
        historyTableDetails.put("projecttaskComment",projecttaskComment);
        String[] milestonetaskComment = {"ProjectHistory", "ProjectHistory:TASKID","ProjectHistoryDiff"};
        historyTableDetails.put("milestonetaskComment",milestonetaskComment);
        String[] projectComment = {"ProjectHistory", "ProjectHistory:PROJECTID","ProjectHistoryDiff"};
        historyTableDetails.put("projectComment",projectComment);
        String[] milestoneComment = {"ProjectHistory", "ProjectHistory:MILESTONEID","ProjectHistoryDiff"};
        historyTableDetails.put("milestoneComment",milestoneComment);
        String[] requestworklog = {"WorkOrderHistory", "WorkOrderHistory:WORKORDERID","WorkOrderHistoryDiff"};
        historyTableDetails.put("requestworklog",requestworklog);
        String[] problemworklog = {"ProblemHistory", "ProblemHistory:PROBLEMID","ProblemHistoryDiff"};
        historyTableDetails.put("problemworklog",problemworklog);
        String[] changeworklog = {"ChangeHistory", "ChangeHistory:CHANGEID","ChangeHistoryDiff"};
        historyTableDetails.put("changeworklog",changeworklog);
        String[] releaseworklog = {"ReleaseHistory", "ReleaseHistory:RELEASEID","ReleaseHistoryDiff"};
        historyTableDetails.put("releaseworklog",releaseworklog);
        if(entity.contains("Reply")){
            entity = entity.replace("Reply","");
        }
        // Module-specific task worklogs share one entry, for example "changetaskworklog" becomes
        // "taskworklog"; project and milestone task worklogs keep their own keys because they live
        // in ProjectHistory.
        if("requesttaskworklog".equals(entity) || "problemtaskworklog".equals(entity) || "changetaskworklog".equals(entity) || "releasetaskworklog".equals(entity) || "generaltaskworklog".equals(entity)){
            entity = "taskworklog";
        }else if("requesttaskComment".equals(entity) || "problemtaskComment".equals(entity) || "changetaskComment".equals(entity) || "releasetaskComment".equals(entity) || "generaltaskComment".equals(entity)){
            entity = "taskComment";
        }

        // Names with no entry, such as a plain "generaltaskComment", are mapped above to
        // "taskComment"; anything else without a key returns null.
        return (String[]) historyTableDetails.get(entity);
    }
    
    //to specify the attributes to view difference
    private String[] getUpdateDiffAttributes(String entity) throws Exception{
        // Each name is a form property suffix; getDiffRow_From_Form prepends "getDisp_" or "get",
        // so "Statusid" is read through getDisp_Statusid.
        HashMap historyAttributes = new HashMap();
        String[] task = {"PerOfCompletion","ActualEndTime","SchedEndTime","AdditionalCost","SchedStartTime","Title","ActualStartTime","StatusID","Priority","OwnerID","TaskType","Description","GroupID","IsOverDue","EstimatedEffort"};
        historyAttributes.put("task" ,task);
        String[] project = {"Projectcode","Title","Description","Ownerid","Scheduledstarttime","Scheduledendtime","Actualstarttime","Actualendtime","Projectedend","Statusid","Priorityid","Projecttypeid","Estimatedhours","Actualtaskhours","Inc_emp_cost","Basecost_perhour","Estimatedcost","Tot_taskhours_cost","SiteID","WORKORDERID","Requestedby","DepartmentId", "UDFValue"};
        historyAttributes.put("project" ,project);
        String[] projectComment = {"Comments"};
        historyAttributes.put("projectComment" ,projectComment);
        String[] taskComment = {"Comments"};
        historyAttributes.put("taskComment" ,taskComment);
        String[] milestone = {"Description","Per_of_completion","Actualendtime","Scheduledendtime","Scheduledstarttime","Title","Actualstarttime","Statusid","Projectedend","Priorityid","Ownerid","Milestoneindex","Estimatedhours","Actualtaskhours"};
        historyAttributes.put("milestone",milestone);

        ServiceDeskUtil.getInstance();
        // The taskworklog list depends on the edition: MSP or SCP adds the billing hour and minute
        // breakdown and ContractId, which getDiffRow_From_Form converts to a contract name.
        if(ServiceDeskUtil.isMSPOrSCP()){
            String[] taskworklog = {"Chargeid" , "Createdtime" , "Technicianid" , "Timespent" , "Tech_charge" , "Description" , "Other_charge" , "Total_charge" , "Ts_endtime" , "Ts_starttime","NonBillable","OperationalHours","NonOperationalHours","WeekendHours","HolidayHours","OperationalMinutes","NonOperationalMinutes","WeekendMinutes","HolidayMinutes","ContractId","UDFValue"};
            historyAttributes.put("taskworklog" ,taskworklog);
        }else{
            String[] taskworklog = {"Chargeid" , "Createdtime" , "Technicianid" , "Timespent" , "Tech_charge" , "Description" , "Other_charge" , "Total_charge" , "Ts_endtime" , "Ts_starttime","Inc_nonOperationalHours", "UDFValue" };
            historyAttributes.put("taskworklog" ,taskworklog);
        }

        String[] projectMember = {"Userid","Roleid","Isactive"};
        historyAttributes.put("projectMember" ,projectMember);

        if(entity.contains("Reply")){
            entity = entity.replace("Reply","");
        }
        // Order matters: exact task names are checked first, and "milestoneComment" must be mapped
        // before the "taskComment" test. "milestonetaskComment" contains "taskComment" and so uses
        // the taskComment list.
        if("projecttask".equals(entity) || "milestonetask".equals(entity) || "generaltask".equals(entity) || "requesttask".equals(entity) || "problemtask".equals(entity)||"changetask".equals(entity)||"releasetask".equals(entity)){
            entity = "task";
        }else if("milestoneComment".equals(entity)){
            entity = "projectComment";
        }else if(entity.contains("taskComment")){
            entity = "taskComment";
        }else if(entity.contains("worklog")){
            // Every worklog variant, for example "requestworklog", compares the same taskworklog
            // columns. An unmapped entity returns null, and the loop in getDiffRow_From_Form then
            // throws on attributes.length, which createEntityHistory catches.
            entity = "taskworklog";
        }
        return (String[]) historyAttributes.get(entity);
    }
    //to specify the attributes to view for add and delete actions
    private String[] getAdd_DeleteInfoAttributes(String entity) throws Exception{
        // Add and delete record only identifying columns rather than every changed field, for
        // example TaskID and Title for a task.
        HashMap historyAttributes = new HashMap();
        String[] task = {"TaskID","Title"};
        historyAttributes.put("task" ,task);
        String[] project = {"Projectid","Projectcode","Title"};
        historyAttributes.put("project" ,project);
        String[] milestone = {"Milestoneid","Title"};
        historyAttributes.put("milestone",milestone);
        String[] projectComment = {"Comments"};
        historyAttributes.put("projectComment" ,projectComment);
        String[] taskComment = {"Comments"};
        historyAttributes.put("taskComment" ,taskComment);
        String[] taskworklog = {"Technicianid" , "Timespent"};
        historyAttributes.put("taskworklog" ,taskworklog);
        String[] ProjectAttachment = {"FileName"};
        historyAttributes.put("ProjectAttachment" ,ProjectAttachment);
        String[] MileStoneAttachment = {"FileName"};
        historyAttributes.put("MileStoneAttachment" ,MileStoneAttachment);
        String[] TaskAttachment = {"FileName"};
        historyAttributes.put("TaskAttachment" ,TaskAttachment);
        String[] projectMember = {"Userid","Roleid"};
        historyAttributes.put("projectMember" ,projectMember);
        String[] parentChangeAssociation = {"Changeid","AssocChangeTitle"};
        historyAttributes.put("parentChangeAssociation" ,parentChangeAssociation);
        String[] parentProjectAssociation= {"Changeid","AssocChangeTitle"};
        historyAttributes.put("parentProjectAssociation" ,parentProjectAssociation);
        String[] requestAssociation = {"WORKORDERID","AssocRequestTitle"};
        historyAttributes.put("requestAssociation" ,requestAssociation);
        String[] requestResponse = {"RequestRespondedTime","Chargeid"};
        historyAttributes.put("requestResponse" ,requestResponse);
        String[] TaskDependency  = {"DependencyTitle","DependencyId"};
        historyAttributes.put("TaskDependency" ,TaskDependency);

        if(entity.contains("Reply")){
            entity = entity.replace("Reply","");
        }
        if("projecttask".equals(entity) || "milestonetask".equals(entity) || "generaltask".equals(entity) || "requesttask".equals(entity) || "problemtask".equals(entity)||"changetask".equals(entity)||"releasetask".equals(entity)){
            entity = "task";
        }else if("milestoneComment".equals(entity)){
            entity = "projectComment";
        }else if(entity.contains("taskComment")){
            entity = "taskComment";
        }else if(entity.contains("worklog")){
            entity = "taskworklog";
        }else if(entity.contains("Dependency")){
            entity = "TaskDependency";
        }
        return (String[]) historyAttributes.get(entity);
    }
    // to specify the attribute names to get the foreign table entity ID
    private String[] getAssociatedInfoAttributes(String entity) throws Exception{
        // Each result is a pair: element 0 is either a form getter suffix returning the parent
        // entity name or, when the form has no such getter, the literal parent entity; element 1
        // is the getter suffix for the ID stored with the history row.
        if(entity.contains("worklog") || entity.contains("Comment") || entity.contains("Dependency")){
            return getWorkLogAssociatedInfoAttributes(entity);
        }
        HashMap historyAttributes = new HashMap();
        String[] task = {"Module","Assocentity"};
        historyAttributes.put("task" ,task);
        String[] milestone = {"project","Projectid"};
        historyAttributes.put("milestone" ,milestone);
        String[] ProjectAttachment = {"project","EntityID"};
        historyAttributes.put("ProjectAttachment" ,ProjectAttachment);
        String[] MileStoneAttachment = {"milestone","EntityID"};
        historyAttributes.put("MileStoneAttachment" ,MileStoneAttachment);
        String[] TaskAttachment = {"TaskAttachment","EntityID"};
        historyAttributes.put("TaskAttachment" ,TaskAttachment);
        String[] projectMember = {"project","Projectid"};
        historyAttributes.put("projectMember" ,projectMember);
        String[] parentChangeAssociation  = {"project","Projectid"};
        historyAttributes.put("parentChangeAssociation" ,parentChangeAssociation);
        String[] parentProjectAssociation  = {"project","Projectid"};
        historyAttributes.put("parentProjectAssociation" ,parentProjectAssociation);
        String[] requestAssociation  = {"project","Projectid"};
        historyAttributes.put("requestAssociation" ,requestAssociation);
        String[] requestResponse  = {"request","AssociatedEntityID"};
        historyAttributes.put("requestResponse" ,requestResponse);

        // "generaltask" is not rewritten here and has no key. ADD or DELETE of it therefore gets a
        // null pair, and createEntityHistory writes a system log entry instead of a history row.
        if("projecttask".equals(entity) || "milestonetask".equals(entity) || "requesttask".equals(entity) || "problemtask".equals(entity)||"changetask".equals(entity)||"releasetask".equals(entity)){
            entity = "task";
        }
        
        return (String[]) historyAttributes.get(entity);
    }
    /**
     * Worklog, comment and dependency pairs are resolved separately so that the Reply suffix and
     * the task-name variants can be normalised first.
     */
    public String[] getWorkLogAssociatedInfoAttributes(String entity) throws Exception{
        HashMap historyAttributes = new HashMap();
        String[] projecttaskworklog = {"project","Chargeid"};
        historyAttributes.put("projecttaskworklog" ,projecttaskworklog);
        String[] taskworklog = {"task","Chargeid"};
        historyAttributes.put("taskworklog" ,taskworklog);

        String[] requestworklog = {"request","AssociatedEntityID"};
        historyAttributes.put("requestworklog",requestworklog);
        String[] problemworklog  = { "problem" ,"AssociatedEntityID"};
        historyAttributes.put("problemworklog" ,problemworklog);
        String[] changeworklog = { "change" ,"AssociatedEntityID"};
        historyAttributes.put("changeworklog" ,changeworklog);

        String[] taskComment = {"project","AssociatedEntityId"};
        historyAttributes.put("taskComment" ,taskComment);
        String[] generaltaskComment = {"task","AssociatedEntityId"};
        historyAttributes.put("generaltaskComment" ,generaltaskComment);
        String[] projectComment = {"project","AssociatedEntityId"};
        historyAttributes.put("projectComment" ,projectComment);
        String[] milestoneComment = {"milestone","AssociatedEntityId"};
        historyAttributes.put("milestoneComment" ,milestoneComment);
        String[] requestTaskDependency = { "task" ,"TaskID"};
        historyAttributes.put("requestTaskDependency" ,requestTaskDependency);
         String[] milestoneTaskDependency = { "project" ,"TaskID"};
        historyAttributes.put("milestoneTaskDependency" ,milestoneTaskDependency);



        if(entity.contains("Reply")){
            entity = entity.replace("Reply","");
        }
        // Project-side task comments use parent "project", while other task comments such as
        // "requesttaskComment" fall to "generaltaskComment" with parent "task".
        // "milestonetaskworklog" is folded into "projecttaskworklog".
        if("projecttaskComment".equals(entity) || "milestonetaskComment".equals(entity)){
            entity = "taskComment";
        }else if(entity.contains("taskComment")){
            entity = "generaltaskComment";
        }else if(entity.contains("milestoneComment")){
            entity = "milestoneComment";
        }else if("milestonetaskworklog".equals(entity) || "projecttaskworklog".equals(entity)){
            entity = "projecttaskworklog";
        }else if(entity.contains("taskworklog")){
            entity = "taskworklog";
        }else if(entity.contains("milestoneTaskDependency")){
            entity = "milestoneTaskDependency";
        }else if(entity.contains("TaskDependency")){
            entity = "requestTaskDependency";
        }
        return (String[]) historyAttributes.get(entity);
    }

    /**
     * This method is used to create the difference between the previous and
     * the present form and store it as history for Add, Update and Delete
     * operations.
     *
     * @param prevForm- This contains the previous record values.
     * @param presentForm- This contains the modified record values.
     * @param entity- Entity that has been Add/Edit/Delete
     * @param operation- Either Add/Edit/Delete
     * @param entityId- ID of the entity; for Add and Delete operations it is
     * taken from the associated attribute of the present form.
     * @throws Exception
     */
    public void createEntityHistory(SDPBaseForm prevForm , SDPBaseForm presentForm,String entity,String operation , Long entityId) throws Exception {
        // Any exception in this block is logged and turned into a warning message on presentForm
        // instead of being propagated, so a history failure does not abort the caller's operation.
        try {
            String[] tableDetails = null;
            Row historyRow = null;
            // Collects the diff rows, the history row and any mapping row so that a single add at
            // the end saves them together.
            DataObject dob = ResourcesUtil.getInstance().constructDataObject();
            String log = null;
            // Operations other than ADD, DELETE and UPDATE leave historyRow null, so nothing is
            // written for them.
            if ( "ADD".equals(operation) || "DELETE".equals(operation)) {
                String[] assoc = getAssociatedInfoAttributes(entity);
                String[] attributes = getAdd_DeleteInfoAttributes(entity);
                logger.log(Level.INFO,"assoc--->"+assoc);
                if (assoc != null) {
                    // The default value is the getter name itself; getting that name back signals
                    // that the form has no such getter, and the literal assoc[0] is used instead.
                    String parentEntity = (String) getMethodValue(presentForm, "get" + assoc[0],"get" + assoc[0]);
                    // For ADD and DELETE the entityId argument is replaced by the ID read from the
                    // form, for example getProjectid for a milestone.
                    entityId = (Long) getMethodValue(presentForm, "get" + assoc[1],"get" + assoc[1]);
                    if (("get" + assoc[0]).equals(parentEntity)) {
                        parentEntity = assoc[0];
                    }
                    tableDetails = getHistoryTableDetails(parentEntity,entityId,presentForm);
                    historyRow = new Row(tableDetails[0]);
                    // The HISTORYID of the new, unsaved history row is written into every diff row
                    // so that the diff rows point at it.
                    dob.append((DataObject)getDiffRow_From_Form(attributes,prevForm,presentForm,historyRow.get("HISTORYID"),tableDetails[2]));
                } else {
                    // With no association and a null historyId, the diff comes back as text; for a
                    // task with both attributes changed, it reads "TaskID : 12 , Title : Fix".
                    log = (String) getDiffRow_From_Form(attributes,prevForm,presentForm,null,null);
                    // ADD logs action 1 and DELETE logs action 3.
                    int action = 1;
                    if ("DELETE".equals(operation)){
                        action = 3;
                    }
                    ServiceDeskUtil.getInstance().populateSystemLog(entity.toUpperCase(),"-",log,"-",2,action);
                }
            } else if ("UPDATE".equals(operation)) {
                // UPDATE keeps the caller's entityId, unlike ADD and DELETE above.
                tableDetails = getHistoryTableDetails(entity,entityId,presentForm);
                historyRow = new Row(tableDetails[0]);
                String[] attributes = getUpdateDiffAttributes(entity);
                dob.append((DataObject)getDiffRow_From_Form(attributes,prevForm,presentForm,historyRow.get("HISTORYID"),tableDetails[2]));
                // A project-side update with no changed attribute records nothing; other entities
                // still get a history row without diff rows.
                if(dob.getTableNames().size() == 0 && ProjectHistoryUtils.getInstance().isProjectEntity(entity)){
                   return;
                }
            }
            if(historyRow!=null){
                // The stored operation combines the two raw strings, for example
                // "UPDATE_projecttask".
                historyRow.set("OPERATION", operation + "_" + entity);
                // The history row must be in dob before historySpecialHandlings, because those
                // handlers set columns by table name on the DataObject rather than on historyRow.
                mapEntity_HistoryRow(historyRow, tableDetails, dob, entityId);
                historySpecialHandlings(entity, dob, presentForm);
                // The DataObject returned by add is kept because the ProjectHistory HISTORYID is
                // read from it to set the parent history ID on project and milestone forms.
                dob = ResourcesUtil.getInstance().add(dob);
                //Parent row build and added
                if(entity.toLowerCase().contains("project") && presentForm instanceof ProjectForm){
                    ((ProjectForm)presentForm).setParentHistoryId(dob.getRow("ProjectHistory").getLong("HISTORYID"));
                }else if(entity.toLowerCase().contains("milestone") && presentForm instanceof MileStoneForm){
                    ((MileStoneForm)presentForm).setParentHistoryId(dob.getRow("ProjectHistory").getLong("HISTORYID"));
                }
            }
        } catch (Exception ex) {
            // Only the failure message reaches the user; the stack trace goes to standard error.
            logger.log(Level.SEVERE, "Error Occuered While Adding History details" + ex);
            ex.printStackTrace();
            presentForm.appendStatusMSG(messageUtil.constructMSGForm("warning", "sdp.common.error.historyaddition"));
        }
    }

    private void historySpecialHandlings(String entity, DataObject historyDO, SDPBaseForm updatedForm) throws Exception {
        // Stripped again here because the entity reaches this method unnormalised from
        // createEntityHistory.
        if (entity.contains("Reply")) {
            entity = entity.replace("Reply", "");
        }
        // Tested first, so "projectComment" and "milestonetaskComment" go to the project handler,
        // and only other comments and worklogs reach workLogSpecialHandlings.
        if(entity.toLowerCase().contains("project") || entity.toLowerCase().contains("milestone") || entity.equals("TaskAttachment")){
            projectSpecialHandlings(entity, historyDO, updatedForm);
        } else if (entity.toLowerCase().contains("comment") || entity.toLowerCase().contains("worklog")) {
            workLogSpecialHandlings(entity, historyDO, updatedForm);
        }else if (entity.equals("parentChangeAssociation") || entity.equals("parentProjectAssociation") ) {
            // Association entities require presentForm to be a ProjectForm; any other form throws
            // ClassCastException, which createEntityHistory catches.
            historyDO.set("ProjectHistory", "PROJECTID", ((ProjectForm)updatedForm).getProjectid());
        }else if (entity.equals("requestAssociation") ) {
            historyDO.set("ProjectHistory", "PROJECTID", ((ProjectForm)updatedForm).getProjectid());
        }
    }
     private void projectSpecialHandlings(String entity, DataObject historyDO, SDPBaseForm updatedForm) throws Exception {

        // Names like "projecttask" pass this test but match no branch in
        // taskCommentSpecialHandlings, so they only get the PROJECTID set by mapEntity_HistoryRow.
        if(entity.toLowerCase().contains("task") || entity.toLowerCase().contains("comment")){
            taskCommentSpecialHandlings(entity, historyDO, updatedForm);
        }
        if (entity.equals("milestone")) {
            historyDO.set("ProjectHistory", "PROJECTID", ((MileStoneForm) updatedForm).getProjectid());
        }
    }
    private void taskCommentSpecialHandlings(String entity, DataObject historyDO, SDPBaseForm updatedForm) throws Exception {
        if (entity.equals("projectComment")) {
            // A project comment's parent entity is the project itself, so it is stored directly as
            // PROJECTID.
            historyDO.set("ProjectHistory", "PROJECTID", ((CommentsForm) updatedForm).getParentEntityId());
        } else if (entity.equals("milestoneComment")) {
            // A milestone comment's parent is a milestone, so the project ID is resolved through
            // MileStoneUtil and the milestone ID is kept as well.
            historyDO.set("ProjectHistory", "PROJECTID", MileStoneUtil.getInstance().getParentProjectID(((CommentsForm) updatedForm).getParentEntityId()));
            historyDO.set("ProjectHistory", "MILESTONEID", ((CommentsForm) updatedForm).getParentEntityId());
            
        }else if(entity.equals("milestonetaskComment")){
            Long milestoneId = ((CommentsForm) updatedForm).getParentEntityId();
            historyDO.set("ProjectHistory", "PROJECTID", MileStoneUtil.getInstance().getParentProjectID(milestoneId));
            historyDO.set("ProjectHistory", "MILESTONEID", milestoneId);
            historyDO.set("ProjectHistory", "TASKID", ((CommentsForm) updatedForm).getParentEntityId());
        }else if(entity.equals("projecttaskComment")){
            historyDO.set("ProjectHistory", "PROJECTID", ((CommentsForm) updatedForm).getParentEntityId());
            historyDO.set("ProjectHistory", "TASKID", ((CommentsForm) updatedForm).getParentEntityId());
        }
    }
    private void workLogSpecialHandlings(String entity, DataObject historyDO, SDPBaseForm updatedForm) throws Exception {
        if(entity.contains("taskComment")){
            // Task comment history lives in TaskDetailsHistory, so the task ID from the comment
            // form is written to that row.
            historyDO.set("TaskDetailsHistory","TASKID",((CommentsForm)updatedForm).getParentEntityId());
        }
    }

    /**
     * Looks up a no-argument getter through SDFormUtil and invokes it. Any failure, whether the
     * method is missing, the getter throws or the form is null, yields defaultValue and is logged
     * only at FINE.
     */
    private Object getMethodValue(SDPBaseForm form, String methodName , Object defaultValue) throws Exception {
        Class[] params = new Class[0];
        Object[] paramsObj = new Object[0];
        try {
            Method formMethod = SDFormUtil.getInstance().getFormMethod(form.getClass(), methodName, params);
            return formMethod.invoke(form, paramsObj);
        }catch(Exception e){
            logger.log(Level.FINE,"Method doesn't exists--->"+methodName);
        }
        return defaultValue;
    }

    private void mapEntity_HistoryRow(Row historyRow, String[] tableDetails, DataObject dob, Long entityId) throws Exception {
        // Falls back to the system user when no user is current, so OPERATIONOWNERID is always
        // set.
        Long userid = ServiceDeskUtil.getInstance().getUserId();
        if(userid==null){
            userid = ServiceDeskUtil.getInstance().getSystemUser();
        }
        historyRow.set("OPERATIONOWNERID", userid);
        historyRow.set("OPERATIONTIME", System.currentTimeMillis());
        // Splits "Table:COLUMN", for example "WorkOrderHistory:WORKORDERID" gives the table
        // WorkOrderHistory and the column WORKORDERID.
        String temp = tableDetails[1];
        String tempTable = temp.substring(0, temp.indexOf(":"));
        String tempColumn = temp.substring(temp.indexOf(":") + 1);
        logger.log(Level.FINE,"tempTable--->"+tempTable+"tempColumn--->"+tempColumn);
        // Every entry in getHistoryTableDetails and getWorkLogCommentTableDetails names the
        // history table itself, so those take this branch. The else branch adds a separate row
        // joined by HISTORYID.
        if (tempTable.equals(tableDetails[0])) {
            historyRow.set(tempColumn, entityId);
        } else {
            Row mapRow = new Row(tempTable);
            mapRow.set("HISTORYID", historyRow.get("HISTORYID"));
            mapRow.set(tempColumn, entityId);
            dob.addRow(mapRow);
        }
        dob.addRow(historyRow);
    }

    public Object getDiffRow_From_Form(String[] attributes,SDPBaseForm prevForm , SDPBaseForm presentForm ,Object historyId, String historyDiffTable) throws Exception{
        // Uses ", " as the separator for the text form.
        return getDiffRow_From_Form(attributes,prevForm , presentForm , historyId, historyDiffTable, ", ");
    }

    /**
     * Returns a DataObject of diff rows when historyId is given; otherwise it returns the changes
     * as text, or null when nothing differs.
     */
    public Object getDiffRow_From_Form(String[] attributes,SDPBaseForm prevForm , SDPBaseForm presentForm ,Object historyId, String historyDiffTable, String separatorString) throws Exception{
        Object returnObj = null;
        if(historyId!=null){
            returnObj = ResourcesUtil.getInstance().constructDataObject();
        }
        Class[] params = null;
        Object[] paramsObj = new Object[1];
        List<String> dateAttributes = null;
        List<String> timeAttributes = null;
        try{
            // Forms without these getters yield null, and then only "Description" is read through
            // the raw getter.
            dateAttributes = (List<String>)getMethodValue(presentForm,"getDateAttributes",null);
            timeAttributes = (List<String>)getMethodValue(presentForm,"getDateTimeAttributes",null);
        }catch(Exception e){
            logger.log(Level.FINE,"No Date Attributes Found For The Given Form");
        }
        for(int i=0;i<attributes.length;i++){
            String attributeValueGetter = "getDisp_";
            // Date, date-time and Description attributes are compared by raw value, and the rest
            // by their display value, for example getDescription but getDisp_Title.
            if((dateAttributes != null && dateAttributes.contains(attributes[i])) || (timeAttributes != null && timeAttributes.contains(attributes[i])) || "Description".equals(attributes[i]) ){
                attributeValueGetter = "get";
            } else if( (presentForm instanceof ProjectForm || presentForm instanceof MileStoneForm) && ProjectHistoryUtils.getInstance().isUserField(attributes[i]) ){ //No I18N
                attributeValueGetter = "get"; //No I18N
            }
            if("UDFValue".equals(attributes[i])){
                ArrayList diffArray = new ArrayList();
                Map udfMap = new HashMap();
                // With both forms present, only keys of the previous form's UDF map are checked;
                // with one form, every key of that form's map counts as changed.
                if(prevForm != null && presentForm != null){
                    diffArray = compareUDFMaps(prevForm.getUdfMap(),presentForm.getUdfMap());
                    udfMap = ServiceDeskUtil.getInstance().getUserDefinedFieldsAsMap(prevForm.getUDFTableName());
                }else if(prevForm != null){
                    diffArray = new ArrayList(prevForm.getUdfMap().keySet());
                    udfMap = ServiceDeskUtil.getInstance().getUserDefinedFieldsAsMap(prevForm.getUDFTableName());
                }else if(presentForm != null){
                    diffArray = new ArrayList(presentForm.getUdfMap().keySet());
                    udfMap = ServiceDeskUtil.getInstance().getUserDefinedFieldsAsMap(presentForm.getUDFTableName());
                }
                for(Object key : diffArray){
                    Object prevValue = null;
                    Object presentValue = null;
                    String prevString = null;
                    String presentString = null;
                    if(prevForm != null){
                        prevValue = prevForm.getUDFValue(key);
                    }
                    if(presentForm != null){
                        presentValue = presentForm.getUDFValue(key);
                    }
                    if(prevValue != null){
                        prevString = prevValue.toString();
                    }
                    if(presentValue != null){
                        presentString = presentValue.toString();
                    }
                    // A value counts as changed when prev is non-null and differs, or prev is null
                    // and present is not; both null is no change. The COLUMNNAME stored is the
                    // field's alias taken from udfMap.
                    if((prevString != null && (!prevString.equals(presentString))) || (prevString == null && presentString != null)){
                        Map udfValueMap = (Map)udfMap.get(key);
                        Row diffRow = new Row(historyDiffTable);
                        diffRow.set("HISTORYID",historyId);
                        diffRow.set("COLUMNNAME",udfValueMap.get("alias"));
                        diffRow.set("PREV_VALUE",prevString);
                        diffRow.set("CURRENT_VALUE",presentString);
                        ((DataObject)returnObj).addRow(diffRow);
                    }
                }
            }
            Object prevValue = null;
            if(prevForm != null){
                prevValue = getMethodValue(prevForm,attributeValueGetter+attributes[i],null);
            }
            Object presentValue = null;
            if(presentForm != null){
                presentValue = getMethodValue(presentForm,attributeValueGetter+attributes[i],null);
            }
            String prevString = null;
            String presentString = null;
            if(prevValue!=null){
                // Doubles are formatted through CommonUtil on both sides, so the comparison uses
                // the same text form for each.
                if(prevValue instanceof Double){
                    prevString = CommonUtil.getDoubleAsString((Double)prevValue);
                }else{
                    prevString = prevValue.toString();
                }
            }
            if(presentValue!=null){
                if(presentValue instanceof Double){
                    presentString = CommonUtil.getDoubleAsString((Double)presentValue);
                }else{
                    presentString = presentValue.toString();
                }
            }
            // Contract Handling MSP
            
            if(ServiceDeskUtil.isMSPOrSCP() && "ContractId".equals(attributes[i]) && presentValue!=null && !presentString.equals("null") ) { //No I18N
                
                 presentString  = MSPFactory.getMSPBillingUtil().getContractNameFromContractId(new Long(presentString));
                        
            }
            
             
            
            // Same change rule as for UDFs: prev "A" with present null is recorded, with
            // CURRENT_VALUE null.
            if((prevString != null && (!prevString.equals(presentString))) || (prevString == null && presentString != null)){
                if(historyId!=null){
                    Row diffRow = new Row(historyDiffTable);
                    diffRow.set("HISTORYID",historyId);
                    diffRow.set("COLUMNNAME",attributes[i]);

                    diffRow.set("PREV_VALUE",prevString);
                    diffRow.set("CURRENT_VALUE",presentString);
                    ((DataObject)returnObj).addRow(diffRow);
                }else{
                    if(returnObj == null){
                        // Text mode writes only the new value; with separator ", " a second change
                        // appends as "Title : New , Priority : High".
                        returnObj = attributes[i]+" : " + presentString;
                    } else {
                        returnObj = returnObj+ " " + separatorString + attributes[i]+" : " + presentString;
                    }
                }
            }
        }
        return returnObj;
    }
    
    /**
     * Returns the keys of prevMap whose values differ by equals in presentMap; presentMap must be
     * non-null.
     */
    private ArrayList compareUDFMaps(Map prevMap,Map presentMap)throws Exception{
        ArrayList diffArray = new ArrayList();
        for(Object key : prevMap.keySet()){
            Object prevValue = prevMap.get(key);
            Object presentValue = presentMap.get(key);
            if((prevValue != null && (!prevValue.equals(presentValue))) || (prevValue == null && presentValue != null)){
                diffArray.add(key);
            }
        }
        return diffArray;
    }
     public void createHistoryDiffFiles(DataObject historyDO,String oldContent, String newContent, Long woID) throws Exception{
         // Defaults to the description variant.
         createHistoryDiffFiles(  historyDO, oldContent,  newContent,  woID, "DESCRIPTION");
     }
    public void createHistoryDiffFiles(DataObject historyDO,String oldContent, String newContent, Long woID, String from) throws Exception
    {
        // On MSP or SCP both contents are cleaned of HTML before they are written.
        if (ServiceDeskUtil.isMSPOrSCP()) {
            oldContent = StringUtil.getInstance().getCleanHTML(oldContent);
            newContent = StringUtil.getInstance().getCleanHTML(newContent);
        }
        // Acts only when historyDO holds a WorkOrderHistoryDiff row whose COLUMNNAME is
        // FULLDESCRIPTION, or RESOLUTION when from is "RESOLUTION"; otherwise nothing is written.
        if (historyDO.containsTable("WorkOrderHistoryDiff")) {
            Criteria descCriteria = new Criteria(Column.getColumn("WorkOrderHistoryDiff", "COLUMNNAME"), "FULLDESCRIPTION", 0);
            if(from != null && from.equals("RESOLUTION")){
                descCriteria = new Criteria(Column.getColumn("WorkOrderHistoryDiff", "COLUMNNAME"), "RESOLUTION", 0);
            }
            Row descRow = historyDO.getRow("WorkOrderHistoryDiff", descCriteria);
            if (descRow != null) {
               // descRow must carry a HISTORYDIFFID, since a null value fails at toString; the ID
               // becomes the file name prefix.
               String diffID = descRow.get("HISTORYDIFFID").toString();
               String fileName, filePath;
               String attachmentPathHome = ServiceDeskUtil.getInstance().getAttachmentPath();
               // Uses the server home when the configured attachment path does not exist.
               if (!new File(attachmentPathHome).exists()) {
                    attachmentPathHome = ServiceDeskUtil.getInstance().getServerHomeDir();
               }
               String fileRange = AttachmentUtil.getInstance().getFolderNameForID(woID);
               String portalBasedPath = ServiceDeskUtil.getInstance().getPortalBasedPath();
               // The layout is home/fileAttachments/portal-path followed by
               // History/Request/range/woID, where the folder range comes from AttachmentUtil for
               // the work order ID.
               filePath = attachmentPathHome + File.separator + "fileAttachments" + File.separator + portalBasedPath + "History" + File.separator + "Request" + File.separator + fileRange+ File.separator +woID;
               if(from != null && from.equals("RESOLUTION")){
                   filePath = attachmentPathHome + File.separator + "fileAttachments" + File.separator + portalBasedPath + "History" + File.separator + "Resolution" + File.separator + fileRange+ File.separator +woID;
               }
               // Nothing is written when newContent is null. A null oldContent makes the second
               // write throw after the CURRENT file already exists.
               if(newContent!=null){
                    try{
                        logger.log(Level.FINE, "filepath: {0}", filePath);
                        File file = new File(filePath);
                        file.mkdirs();
                        // Each diff gets a pair of files, for example 42_CURRENT.html and
                        // 42_PREV.html.
                        fileName = diffID+"_CURRENT.html";
                        BufferedWriter out = new BufferedWriter(new FileWriter(filePath + File.separator + fileName));
                        out.write(newContent);
                        out.close();
                        
                        fileName= diffID+"_PREV.html";
                        BufferedWriter oldOut = new BufferedWriter(new FileWriter(filePath + File.separator + fileName));
                        oldOut.write(oldContent);
                        oldOut.close();
                    }catch(Exception ex){
                        logger.log(Level.SEVERE,"exception occurred while writing to desc history file ", ex);
                        // Unlike createEntityHistory, write failures are rethrown to the caller
                        // after logging.
                        throw ex;
                    }
                }
            }
        }

    }
}
