package com.calvodex.servicedesk.project.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.change.ChangeManagementUtil;
import com.adventnet.servicedesk.common.ProblemAndChangeUtil;
import com.adventnet.servicedesk.helpdesk.util.NotificationUtil;
import com.adventnet.servicedesk.notification.util.NotifyUtil;
import com.adventnet.servicedesk.setup.util.HdUserAdminUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.jobscheduler.JobExecutorEnum;
import com.calvodex.jobscheduler.JobInput;
import com.calvodex.jobscheduler.JobInputObjectStore;
import com.calvodex.jobscheduler.JobQueue;
import com.calvodex.jobscheduler.JobScheduler;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.servicedesk.change.ChangeAdminUtil;
import com.calvodex.servicedesk.change.auth.AccessTheChange;
import com.calvodex.servicedesk.change.db.CMQueryUtil;
import com.calvodex.servicedesk.changes.listener.ChangeApprovalListener;
import com.calvodex.servicedesk.common.util.PermissionUtil;
import com.calvodex.servicedesk.project.form.ProjectForm;
import com.calvodex.servicedesk.v3api.utils.PlaceHolderUtilExt;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.regex.Matcher;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Lazily built singleton that wires in the change, project and notification helpers, which it uses
 * to list, filter, notify and cancel across project-change associations.
 */
public class ProjectChangeAssociationUtil {

    private static ProjectChangeAssociationUtil projectChangeAssocUtil = null;
    private static ProjectUtil projectUtil = null;
    private static ChangeAdminUtil cmAdmin = null;
    private static CMQueryUtil cmQuery = null;
    private static AccessTheChange cmAcc = null;
    private static ChangeManagementUtil cmUtil = null;
    private static ProblemAndChangeUtil problemChangeUtil = null;
    private static NotificationUtil notificationUtil = null;
    private HdServiceDeskUtil hdUtil = null;

    /**
     * The constructor fills the static helper fields, so they stay null until getInstance has run
     * once.
     */
    private ProjectChangeAssociationUtil() throws Exception {
        projectUtil = ProjectUtil.getInstance();
        cmAdmin = ChangeAdminUtil.getInstance();
        cmQuery = CMQueryUtil.getInstance();
        cmAcc = AccessTheChange.getInstance();
        cmUtil = ChangeManagementUtil.getInstance();
        notificationUtil = NotificationUtil.getInstance();
        problemChangeUtil = ProblemAndChangeUtil.getInstance();
        hdUtil = HdServiceDeskUtil.getInstance();
    }

    /**
     * Synchronized so concurrent first calls build only one instance.
     */
    public static synchronized ProjectChangeAssociationUtil getInstance() throws Exception {
        if (projectChangeAssocUtil == null) {
            projectChangeAssocUtil = new ProjectChangeAssociationUtil();
        }
        return projectChangeAssocUtil;
    }

    /**
     * Function to get a list of statusIDs whose corresponding statuses are labeled as completed
     * @return ArrayList
     * @throws Exception
     */
    public ArrayList getCompletedProjectStatus() throws Exception {

        // Returns the STATUSID of every ProjectStatus row flagged completed; the list is empty,
        // not null, when none match.
        ArrayList completedProjectStatusList = new ArrayList();
        SelectQueryImpl sql = new SelectQueryImpl(new Table("ProjectStatus"));
        sql.addSelectColumn(Column.getColumn("ProjectStatus", "STATUSID")); //Status ID
        sql.addSelectColumn(Column.getColumn("ProjectStatus", "ISCOMPLETED")); // Completed flag
        Criteria criteria = new Criteria(Column.getColumn("ProjectStatus", "ISCOMPLETED"), true, 0);
        sql.setCriteria(criteria);

        DataObject dob = DataAccessUtil.getInstance().get(sql);
        if (dob.containsTable("ProjectStatus")) {
            Iterator iter = dob.getRows("ProjectStatus");

            while (iter.hasNext()) {
                Row row = (Row) iter.next();
                completedProjectStatusList.add((Long) row.get("STATUSID"));
            }
        }
        return completedProjectStatusList;
    }


    /********************************************************************************************************************************/
    /****************************************************** CHANGES DETAILS PAGE ****************************************************/
    /********************************************************************************************************************************/

    /**
     * This method is to get the filter criteria to get the list of changes to be displayed in the project details page 
     * @param projectID
     * @param initiatedBy
     * @return
     * @throws Exception
     */
    public Criteria getChangeListViewCriteria(Long projectID, String initiatedBy) throws Exception {
        ArrayList list = new ArrayList();
        SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("ChangeDetails"));

        sql.addSelectColumn(Column.getColumn("ChangeDetails", "CHANGEID"));
        Criteria userCriteria = null;
        Criteria criteria = null;
        Criteria cabUserCriteria = null;

        // Close-stage statuses are looked up by name, so renaming "Close", "Canceled" or
        // "Completed" in setup changes what is filtered out here.
        Long userId = hdUtil.getUserId();
        Long stageID = null;
        Long changeCloseStageID = cmAdmin.getStageId("Close");
        Long changeCancelStatusID = cmAdmin.getStatusId(changeCloseStageID, "Canceled");
        Long changeCompletedStatusID = cmAdmin.getStatusId(changeCloseStageID, "Completed");

        if ("project".equals(initiatedBy)) {
            stageID = new Long(1);
        }
        else {
            stageID = new Long(4);
        }

        // Going by the inline comments, operator 1 means "not equal", so changes already completed
        // or canceled are never offered.
        criteria = new Criteria(Column.getColumn("ChangeDetails", "WFSTATUSID"), changeCompletedStatusID, 1);   //Change Status != Completed 
        criteria = criteria.and(new Criteria(Column.getColumn("ChangeDetails", "WFSTATUSID"), changeCancelStatusID, 1));   //Change Status != Cancelled 

        /** Get the appropriate criteria for the set of change ids which are associated to the user **/
        if (!ServiceDeskUtil.getInstance().isUserContainsRole("ModifyChanges")) {
            userCriteria = cmQuery.getCritieriaForChangeIdsAssociatedWithUser(null, null, userId, true); //Changes which re associated with the user
        }

        /** Retreiving changes associated with the above project **/
        JSONArray assocDetailsArray = getChangeProjectAssocDetailsAsJSONArray(projectID, null, initiatedBy, "ListView");
        ArrayList changeIdArrayList = new ArrayList();
        for (int i = 0;i < assocDetailsArray.length();i++) {
            JSONObject assocDetailsJSON = assocDetailsArray.getJSONObject(i);
            changeIdArrayList.add(assocDetailsJSON.getLong("changeID"));
        }

        // The exclusion is added only when there is something to exclude, so an empty ID array
        // never reaches the NOT IN criteria.
        if (changeIdArrayList.size() > 0) {
            /** Excluding the already associated change ids **/
            criteria = criteria.and(new Criteria(Column.getColumn("ChangeDetails", "CHANGEID"), changeIdArrayList.toArray(), 9));
        }

        // The user restriction is ANDed in last, after the status and exclusion filters.
        if (userCriteria != null) {
            criteria = criteria.and(userCriteria);
        }

        sql.setCriteria(criteria);

        // The query is run here so that the caller gets a fixed list of change IDs rather than a
        // subquery.
        DataObject dob = DataAccessUtil.getInstance().get(sql);
        if (dob.containsTable("ChangeDetails")) {
            Iterator iter = dob.getRows("ChangeDetails");
            while (iter.hasNext()) {
                Row row = (Row) iter.next();
                Long changeID = (Long) row.get("CHANGEID");
     
                // Keeps each change ID only once, in first-seen order.
                if (!list.contains(changeID)) {
                    list.add(changeID);
                }
            }
        }

        // Returns a criteria that matches exactly the change IDs collected above.
        Criteria returncrit = new Criteria(Column.getColumn("ChangeDetails", "CHANGEID"), list.toArray(), 8);
        return returncrit;
    }

    /**************************************************************************************************************************/
    /****************************************************** PROJECT DETAILS PAGE **********************************************/
    /**************************************************************************************************************************/

    /**
     * This method is to get the filter criteria to get the list of projects to be displayed in the Change details page 
     * @param changeID
     * @param initiatedBy
     * @return
     * @throws Exception
     */
    public Criteria getProjectListViewCriteria(Long changeID, String initiatedBy) throws Exception {
        SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("ProjectDetails"));

        Join projectstatusJoin = new Join("ProjectDetails", "ProjectStatus", new String[] {"STATUSID"}, new String[] {"STATUSID"}, "ProjectDetails", "ProjectStatus", 1);
        sql.addJoin(projectstatusJoin);

        sql.addSelectColumn(Column.getColumn("ProjectDetails", "PROJECTID"));

        Long userId = hdUtil.getUserId();
        // Edit access is decided from the user's default project role, not from per-project
        // membership.
        Long defaultRole = HdUserAdminUtil.getInstance().getUserDefaultProjectRole(userId);
        Criteria criteria = null;

        /** Checking if editprojectrole is assigned to user.. If so, checking the user in projectmembers table should be avoided **/
        ArrayList rolesList = PermissionUtil.getInstance().getRolesWithPermission("EditProject");
        // Without EditProject on the default role, only projects where the user is a member
        // holding a role with EditProject are offered.
        if (!PermissionUtil.getInstance().checkRoleTOPermisson(defaultRole, "EditProject")) {
            Join projectmembersJoin = new Join("ProjectDetails", "ProjectMembers", new String[] {"PROJECTID"}, new String[] {"PROJECTID"}, "ProjectDetails", "ProjectMembers", 1);
            sql.addJoin(projectmembersJoin);

            criteria = new Criteria(Column.getColumn("ProjectMembers", "PROJECTROLEID"), rolesList.toArray(), 8);    //Roles with edit permission
            criteria = criteria.and(new Criteria(Column.getColumn("ProjectMembers", "USERID"), userId, 0));   //User is a project member
        }

        /** Excluding the projects in which the user is a member without edit permission **/
        else {
            // With EditProject on the default role, all projects are offered except those where
            // the user is a member under a role lacking EditProject.
            SelectQueryImpl projMemberSQL = new SelectQueryImpl(Table.getTable("ProjectMembers"));
            projMemberSQL.addSelectColumn(Column.getColumn("ProjectMembers", "PROJECTID"));
            Criteria projMemberCriteria = new Criteria(Column.getColumn("ProjectMembers", "USERID"), userId, 0);
            projMemberCriteria = projMemberCriteria.and(new Criteria(Column.getColumn("ProjectMembers", "PROJECTROLEID"), rolesList.toArray(), 9));
            projMemberSQL.setCriteria(projMemberCriteria);

            DerivedColumn projMemberDerivedColumn = new DerivedColumn("PROJECTID", projMemberSQL);
            criteria = new Criteria(Column.getColumn("ProjectDetails", "PROJECTID"), projMemberDerivedColumn, 9);
        }

        /** Retreiving projects associated with the above change **/
        JSONArray assocDetailsArray = getChangeProjectAssocDetailsAsJSONArray(null, changeID, initiatedBy, "ListView");
        ArrayList projectIdArrayList = new ArrayList();
        for (int i = 0;i < assocDetailsArray.length();i++) {
            JSONObject assocDetailsJSON = assocDetailsArray.getJSONObject(i);
            projectIdArrayList.add(assocDetailsJSON.getLong("projectID"));
        }

        if (projectIdArrayList.size() > 0) {
            /** Excluding the already associated project ids **/
            criteria = criteria.and(new Criteria(Column.getColumn("ProjectDetails", "PROJECTID"), projectIdArrayList.toArray(), 9));
        }

        // Completed projects are never offered for association.
        criteria = criteria.and(new Criteria(Column.getColumn("ProjectStatus", "ISCOMPLETED"), "false", 0)); //Project status should not be completed
        sql.setCriteria(criteria);

        // The whole query is wrapped as a subquery, so the caller gets a single IN criteria on
        // PROJECTID.
        DerivedColumn dc = new DerivedColumn("PROJECTID", sql);
        Criteria filterCrit = new Criteria(Column.getColumn("ProjectDetails", "PROJECTID"), dc, 8);
        return filterCrit;

    }

    /**
     * Function to get the project and change details from the association table
     * @param projectID Project id which is associated to the change
     * @param changeID Change id which is associated to the projects
     * @param initiatedBy whether the association is performed from project or change
     * @param action Whether the details are for project info page or not
     * @return JSONArray
     * @throws Exception
     */
    public JSONArray getChangeProjectAssocDetailsAsJSONArray(Long projectID, Long changeID, String initiatedBy, String action) throws Exception {
        // One JSON object per ChangeToProjects row, holding changeID, projectID and initiatedBy;
        // the array is empty when nothing matches.
        JSONArray changeProjectAssocDetailsArray = new JSONArray();
        SelectQueryImpl assocQuery = new SelectQueryImpl(Table.getTable("ChangeToProjects"));
        assocQuery.addSelectColumn(Column.getColumn("ChangeToProjects", "*"));

        Criteria assocCriteria = getChangeToProjectAssocCriteria(projectID, changeID, initiatedBy, action);

        assocQuery.setCriteria(assocCriteria);
        DataObject dob = DataAccessUtil.getInstance().get(assocQuery);

        if (dob.containsTable("ChangeToProjects")) {
            Iterator iter = dob.getRows("ChangeToProjects");

            while (iter.hasNext()) {
                JSONObject changeProjectAssocDetails = new JSONObject();
                Row row = (Row) iter.next();
                changeProjectAssocDetails.put("changeID", (Long) row.get("CHANGEID"));
                changeProjectAssocDetails.put("projectID", (Long) row.get("PROJECTID"));
                changeProjectAssocDetails.put("initiatedBy", (String) row.get("INITIATED_BY"));
                changeProjectAssocDetailsArray.put(changeProjectAssocDetails);
            }

        }

        return changeProjectAssocDetailsArray;
    }

    /**
     * Function to get criteria for accessing records from change to project assoc table
     * @param projectID Project id which is associated to the change
     * @param changeID Change id which is associated to the projects
     * @param initiatedBy whether the association is performed from project or change
     * @param action Whether the details are for project info page or not
     * @return criteria
     * @throws Exception
     */
    private Criteria getChangeToProjectAssocCriteria(Long projectID, Long changeID, String initiatedBy, String action) throws Exception {
        Criteria criteria = null;
        boolean isParentEntity = false;

        // changeID takes precedence; projectID is used only when changeID is null.
        if (changeID != null) {
            criteria = new Criteria(Column.getColumn("ChangeToProjects", "CHANGEID"), changeID, 0);

            // The entity counts as parent only when initiatedBy names the same side as the ID
            // passed in, e.g. changeID with "change".
            if ("change".equals(initiatedBy)) {
                isParentEntity = true;
        }
        }
        else {
            criteria = new Criteria(Column.getColumn("ChangeToProjects", "PROJECTID"), projectID, 0);

            if ("project".equals(initiatedBy)) {
                isParentEntity = true;
        }
        }

        // List view widens the match with OR so that rows initiated from the parent side are also
        // returned.
        if ("ListView".equals(action)) {
            if (isParentEntity) {
                criteria = criteria.or(new Criteria(Column.getColumn("ChangeToProjects", "INITIATED_BY"), initiatedBy, 0));
            }
        }
        else {
            // Outside list view, a non-null initiatedBy narrows to rows created from that side;
            // null leaves the ID match alone.
            if (initiatedBy != null) {
                criteria = criteria.and(new Criteria(Column.getColumn("ChangeToProjects", "INITIATED_BY"), initiatedBy, 0));
            }
        }

        return criteria;
    }

    /**
     * Function to add a row of operation entry in the change history table
     * @param operation Whether association or disassociation is done 
     * @param changeid Change ID of the associated change
     * @param projectid Project ID of the associated change
     * @throws Exception
     */
    public void addToChangeHistory(String operation, Long changeid, Long projectid) throws Exception {
        // The history row and its diff row go into one data object and are persisted by a single
        // add call.
        DataObject dob = ResourcesUtil.getInstance().constructDataObject();
        Long userId = hdUtil.getUserId();
        Row historyRow = problemChangeUtil.createHistoryRow(changeid, userId, operation, "Change");
        dob.addRow(historyRow);
        Row historyDiffRow = null;


        // Only operations containing "ADD" or "REMOVE" get a PROJECTID diff row, and projectid
        // must be non-null there; any other operation records just the history row.
        if (operation.indexOf("ADD") != -1) {
            historyDiffRow = problemChangeUtil.createHistoryDiffRow(historyRow.get("HISTORYID"), "PROJECTID", "", projectid.toString(), "Change");
            dob.addRow(historyDiffRow);
        }
        else if (operation.indexOf("REMOVE") != -1) {
            historyDiffRow = problemChangeUtil.createHistoryDiffRow(historyRow.get("HISTORYID"), "PROJECTID", "", projectid.toString(), "Change");
            dob.addRow(historyDiffRow);
        }

        ResourcesUtil.getInstance().add(dob);
    }

    /********************************************************************************************************************************/
    /****************************************************** CHANGE NOTIFICATION ******************************************************/
    /********************************************************************************************************************************/

    /**
     * This method is to notify the project associated to a change
     * @param changeID Change id which is in context of the association call
     * @param notificationType Which operation has to be notified
     * @throws Exception
     */
    public void notifyProjectOwner(Long changeID, String notificationType) throws Exception {
        // The Long is unboxed here, so a null changeID throws before any lookup.
        ProjectForm projectForm = projectUtil.getAssocProjectDetailsForChange(new Long(changeID));
        if (projectForm != null) {
            notifyProjectOwner(changeID, projectForm, notificationType);
        }
    }

    /**
     * This method is to notify the project associated to a change. Project module related DO objects will be created. Notify if sitefunction is involved.
     * @param changeID Change id which is in context of the association call
     * @param projectForm This is the ProjectForm of the associated project
     * @param notificationType Type of notification operation. For change module delete is considered as this is used in a different context (project to change association)
     * @throws Exception
     */
    public void notifyProjectOwner(Long changeID, ProjectForm projectForm, String notificationType) throws Exception {
        // The recipient is the project owner's email address.
        String emailId = hdUtil.getUserEMailID(projectForm.getOwnerid());

        // Notify only if the owner has an email id and the notification is enabled
        if (emailId != null && !emailId.equals("") && notificationUtil.isNotificationEnabled(notificationType)) {
            // The change data object is loaded before the branch, so it is the same whether the
            // notice is queued or sent inline.
            DataObject changeDO = ChangeApprovalListener.getInstance().getChangeDOWithSiteRule(changeID.toString());

            // Deletion notices are always sent inline, even when the job scheduler is running;
            // other types are queued only while the scheduler runs and are sent inline otherwise.
            if (JobScheduler.isJobSchedulerRunning() && !"Notify_Project_onChange_Deletion".equals(notificationType)) {
                JSONObject jobInputJson = getJobInputJson("Change", changeID, notificationType);
                jobInputJson.put("EMAIL_ID", emailId);
                jobInputJson.put("ASSOC_ENTITY_ID", projectForm.getProjectid());

                JobInputObjectStore jobInputObjectStore = new JobInputObjectStore();
                // Objects stored here travel with the queued job alongside the JSON input.
                jobInputObjectStore.addObject("ProjectForm", projectForm);
                jobInputObjectStore.addObject("Change_DO", changeDO);

                JobInput jobInput = new JobInput(jobInputJson);
                JobQueue.addOneTimeJobToQueue(jobInput, jobInputObjectStore, JobExecutorEnum.CHANGE_NOTIFICATION_JOB);
            }
            else {
                sendChangeNotification(changeID, projectForm, notificationType, changeDO, emailId);
            }
        }
    }

    /**
     * This method is notify the change owner on deletion of project
     * @param changeID Change id which is in context of the association call
     * @param projectForm This is the ProjectForm of the associated project
     * @param notificationType Type of notification operation. For change module delete is considered as this is used in a different context (project to change association)
     * @throws Exception
     */
    public void notifyChangeOwner(Long changeID, ProjectForm projectForm, String notificationType) throws Exception {
        HashMap changeDetails = projectForm.getAssocChangeDetails();

        // Nothing is sent when the associated change has no owner.
        if ((Long) changeDetails.get("OWNERID") != null) {
            // As with project notices, the deletion type is never queued.
            if (JobScheduler.isJobSchedulerRunning() && !"Notify_Change_on_project_deletion".equals(notificationType)) {
                JSONObject jobInputJson = getJobInputJson("Project", projectForm.getProjectid(), notificationType);
                jobInputJson.put("ASSOC_ENTITY_ID", changeID);

                JobInputObjectStore jobInputObjectStore = new JobInputObjectStore();
                jobInputObjectStore.addObject("ProjectForm", projectForm);

                JobInput jobInput = new JobInput(jobInputJson);
                JobQueue.addOneTimeJobToQueue(jobInput, jobInputObjectStore, JobExecutorEnum.PROJECT_NOTIFICATION_JOB);
            }
            else {
                ArrayList notificationTypes = new ArrayList();
                notificationTypes.add(notificationType);
                NotifyUtil.getInstance().sendNotification(projectForm, notificationTypes);
            }
        }

    }

    /**
     * Common job input: the entity and its ID, the acting user, the notification type and this
     * class as the source.
     */
    private JSONObject getJobInputJson(String entity, Long entityid, String notificationType) throws Exception {
        JSONObject jobInputJson = new JSONObject();

        jobInputJson.put("ENTITY_NAME", entity);
        jobInputJson.put("ENTITY_ID", entityid);
        jobInputJson.put("USER_ID", hdUtil.getUserId());
        jobInputJson.put("NOTIFY_TYPE", notificationType);
        jobInputJson.put("NOTIFY_FROM", "ProjectChangeAssociationUtil");

        return jobInputJson;
    }

    /**
     * This method is to send notification to the project associated to a change
     * @param changeID Change id which is in context of the association call
     * @param projectForm This is the ProjectForm of the associated project
     * @param notificationType Type of notification operation. For change module delete is considered as this is used in a different context (project to change association)
     * @param changeDO This is the DataObject which contains change's individual details
     * @param emailId This is the mail id of the project owner
     * @throws Exception
     */
    public void sendChangeNotification(Long changeID, ProjectForm projectForm, String notificationType, DataObject changeDO, String emailId) throws Exception {
        // A missing project code is replaced by an empty string, so its placeholder is removed
        // rather than left in the text.
        Long projectID = projectForm.getProjectid();
        String projectTitle = projectForm.getTitle();
        String projectCode = "";
        if (projectForm.getProjectcode() != null) {
            projectCode = projectForm.getProjectcode();
        }

        DataObject notificationDOB = notificationUtil.getNotificationDetails(notificationType);
        Row notificationRow = notificationDOB.getRow("NotificationContent");
        // Despite the names, `title` holds the SUBJECT column and `subject` holds the CONTENT
        // column.
        String title = (String) notificationRow.get("SUBJECT");
        String subject = (String) notificationRow.get("CONTENT");


        // The project placeholders are replaced first, before the generic change placeholders and
        // links are applied.
        title = title.replaceAll("\\$AssocProjectTitle", Matcher.quoteReplacement(projectTitle));
        title = title.replaceAll("\\$AssocProjectID", projectID.toString());
        title = title.replaceAll("\\$AssocProjectCode", Matcher.quoteReplacement(projectCode));

        title = notificationUtil.getReplacedString(title, changeDO, notificationUtil.getReplaceListForChange(), true);
        title = problemChangeUtil.replaceLink(title, changeID, "Change");

        subject = subject.replaceAll("\\$AssocProjectTitle", Matcher.quoteReplacement(projectTitle));
        subject = subject.replaceAll("\\$AssocProjectID", projectID.toString());
        subject = subject.replaceAll("\\$AssocProjectCode", Matcher.quoteReplacement(projectCode));

        // The body goes through cmUtil's replacement, while the title uses notificationUtil's.
        subject = cmUtil.getReplacedString(subject, changeDO, notificationUtil.getReplaceListForChange(), null, true);

        // The returned table holds the final text under the keys "subject" and "content".
        Hashtable hashTable = cmUtil.replaceLink(title, subject, projectForm.getOwnerid(), changeID);
        problemChangeUtil.sendNotification(changeID, emailId, (String) hashTable.get("subject"), (String) hashTable.get("content"), new Long(1), null, notificationType, "Change", "E-Mail", Boolean.valueOf(true));

    }

    /********************************************************************************************************************************/
    /****************************************************** CHANGE/PROJECT DELETE ***************************************************/
    /********************************************************************************************************************************/
    /**
     * This method is to notify the change associated to a project which is performed in the context of project delete
     * @param projectForm
     * @return ArrayList - List of changeIDs which is associated from the change module
     * @throws Exception
     */
    public ArrayList<Long> getParentChildChanges(ProjectForm projectForm) throws Exception {
        // Rows initiated by "project" are treated as child changes and returned to the caller; any
        // other row is taken as the parent change.
        ArrayList<Long> childChangeIDs = new ArrayList();
        Long parentChangeID = null;
        SelectQueryImpl assocQuery = new SelectQueryImpl(Table.getTable("ChangeToProjects"));
        assocQuery.addSelectColumn(Column.getColumn("ChangeToProjects", "*"));
        Criteria criteria = new Criteria(Column.getColumn("ChangeToProjects", "PROJECTID"), projectForm.getProjectid(), 0);

        assocQuery.setCriteria(criteria);
        DataObject dob = DataAccessUtil.getInstance().get(assocQuery);

        if (dob.containsTable("ChangeToProjects")) {
            Iterator iter = dob.getRows("ChangeToProjects");

            while (iter.hasNext()) {
                Row row = (Row) iter.next();
                Long changeID = (Long) row.get("CHANGEID");
                if ("project".equals((String) row.get("INITIATED_BY"))) {
                    childChangeIDs.add(changeID);
                }
                else {
                    // When several rows are non-project initiated, the last one read becomes the
                    // parent.
                    parentChangeID = changeID;
            }
        }
            // The parent ID is set on the form before notifying, because the notification works
            // from the form.
            if (parentChangeID != null) {
                projectForm.setChangeid(parentChangeID);
                notifyChangeOwner(parentChangeID, projectForm, "Notify_Change_on_project_deletion");
        }
        }

        return childChangeIDs;
    }

    /**
     * To cancel the changes which are associated with the project from the changes module
     * @param childChangeIDs List of IDs of changes which has been originated from changes module and got associated to a project
     * @throws Exception
     */
    public void cancelChildChangeOnProjectDelete(ArrayList childChangeIDs, Long projectId) throws Exception {
        Iterator iter = childChangeIDs.iterator();
        Long changeCloseStageID = cmAdmin.getStageId("Close");
        Long changeCancelStatusID = cmAdmin.getStatusId(changeCloseStageID, "Canceled");
        Long changeCompletedStatusID = cmAdmin.getStatusId(changeCloseStageID, "Completed");
        Long userId = hdUtil.getUserId();

        // Resource bundle built for the acting user, used to word the cancel comment.
        SDResourceBundle bnd = new SDResourceBundle(userId);

        while (iter.hasNext()) {
            Long changeID = (Long) iter.next();
            Criteria changeCriteria = new Criteria(Column.getColumn("ChangeDetails", "CHANGEID"), changeID, 0);
            DataObject changeDO = DataAccessUtil.getInstance().get("ChangeDetails", changeCriteria);
            Row changeDORow = changeDO.getFirstRow("ChangeDetails");

            Long currentStatusID = (Long) changeDORow.get("WFSTATUSID");

            /** Validating whether there is a requirement for this change to be canceled **/
            if (!currentStatusID.equals(changeCompletedStatusID) && !currentStatusID.equals(changeCancelStatusID)) {
                /** Validating whether the user has the permission to cancel the change **/
                if (cmAcc.isUserAssociatedToChange(changeID, userId) && cmAcc.isUserHasSpecificPermission(null, changeID.toString(), cmAdmin.getStageId("Close").toString(), userId.toString(), "approve")) {
                    Long wfID = (Long) changeDORow.get("WFID");
                    // The comment embeds the deleted project's ID.
                    String comments = bnd.getString("sdp.project.associate.change.ondelete.changestatuscomment",new Object[] {
                            projectId.toString()
                    });
                    cmAcc.updateChangeStatusDetails(null, changeID.toString(), changeCloseStageID.toString(), null, "edit", changeCancelStatusID.toString(), wfID.toString(), comments);
                    // The thread-local state is reset after each status update, before the next
                    // change is handled.
                    cmUtil.resetThreadLocal();
                }
            }

        }
    }


    /************************************************************************************************************************/
    /***************************************** GLOBALCONFIG SETTING *******************************************************/
    /***********************************************************************************************************************/

    /**
     * To get the maximum number of associations along with the upper limit as 100.
     * @param category
     * @return maximum number of associations
     * @throws Exception
     */
    public Long getMaxAssociationCount(String category) throws Exception {

        // The configured value is capped at 100; for example 250 becomes 100 and 40 stays 40.
        // Values below 100, including negatives, pass through unchanged.
        Long maxCount = Long.valueOf(GlobalConfigUtil.getInstance().getGlobalConfigValue("MAX_COUNT", category));
        maxCount = maxCount >= 100 ? 100 : maxCount;

        return maxCount;
    }


    /********************************************************************************************************************************/
    /**********************************************UTILITY FUNCTIONS ****************************************************************/
    /********************************************************************************************************************************/
    public boolean isProjectCompleted(Long statusID) throws Exception {

        /** Fetch complete status  list **/
        JSONArray completedStatus = (JSONArray) PlaceHolderUtilExt.getInstance().getCompletedStatuses(Entity.getByName("project").getFieldByName("status"));

        // Compares statusID against the "id" of each completed project status; statusID must be
        // non-null.
        long statuslength = completedStatus.length();
        for (int i = 0;i < statuslength;i++) {
            if (statusID.equals(completedStatus.getJSONObject(i).getLong("id"))) {
                return true;
            }
        }

        return false;
    }
}
