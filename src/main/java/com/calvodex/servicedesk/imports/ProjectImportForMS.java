/*
 * Imports an uploaded MPP schedule into the service desk as one project with its milestones,
 * tasks, comments, priorities and task dependencies, and records an import history entry. The
 * public importProject method checks attachment access, then parses the file with MPXJ. It then
 * walks the task tree top-down through addProject, addMilestonesAndTasks, addMilestone and
 * addTask, each of which posts JSON through SDPAPIUtil.invokeAddAPI. These calls share instance
 * state: the created project id, maps from MPP unique ids to created ids, a failure flag and a
 * list of partial-error messages. createImportProjectHistory then turns that state into the
 * returned status.
 */
package com.calvodex.servicedesk.imports;

import com.adventnet.servicedesk.utils.MSPFactory;
import com.adventnet.servicedesk.utils.MSPThreadLocal;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.APIHandler;
import com.calvodex.sdpod.v3api.handlerimpl.DefaultEntityHandler;
import com.calvodex.sdpod.v3api.handlerimpl.UDFValueHandler;
import com.calvodex.sdpod.v3api.rule.Rule;
import com.calvodex.sdpod.v3api.rule.RuleParser;
import com.calvodex.servicedesk.v3api.utils.AttachmentAPIUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.sf.mpxj.CustomField;
import net.sf.mpxj.CustomFieldContainer;
import net.sf.mpxj.MPXJException;
import net.sf.mpxj.ProjectFile;
import net.sf.mpxj.ProjectProperties;
import net.sf.mpxj.Relation;
import net.sf.mpxj.Task;
import net.sf.mpxj.mpp.MPPReader;
import net.sf.mpxj.reader.ProjectReader;

import org.json.JSONArray;
import org.json.JSONObject;

public class ProjectImportForMS {

    private final static Logger LOGGER = Logger.getLogger(ProjectImportForMS.class.getName());
    /**
     * projectID is set only after the project is created, and every later milestone, task, comment
     * and dependency request path is built from it.
     */
    private Long projectID = null, userID = null;
    /**
     * Created on the first recorded problem; staying null is what later signals a full success
     * instead of partial_success.
     */
    private ArrayList statusMSG_List = null;
    /**
     * Static, so it is shared by all instances; importProject replaces it on each call before any
     * error message is looked up.
     */
    private static SDResourceBundle bnd = null;
    /**
     * Non-null (always "failed") marks the whole import as failed, whatever messages were
     * collected.
     */
    private String importStatus = null;
    /**
     * Maps an MPP task unique id to the created milestone id, so leaf tasks can find the milestone
     * built from their parent summary task.
     */
    private HashMap<Integer, Long> milestoneIdMap = new HashMap<>();
    /**
     * Maps an MPP task unique id to the created task id; dependency creation looks up predecessors
     * here, so a predecessor must already have been created.
     */
    private HashMap<Integer, Long> taskIdMap = new HashMap<>();
    private JSONObject inputData;

    public JSONObject importProject(JSONObject inputData) throws Exception {
        File file = null;
        InputStream projectStream = null;
        ProjectFile projectFile = null;
        // A missing attachment_id gives an empty string, which Long.valueOf rejects with
        // NumberFormatException before any access check.
        Long attachmentId = Long.valueOf(inputData.optString("attachment_id"));
        ImportUtil importutil = ImportUtil.getInstance();
        boolean result = importutil.hasAccessToAttachment(new String[]{attachmentId.toString()}, "project_mpp_import");
        if(!result) {
            throw new SDPAPIException(4001);
        }
        JSONObject mppAdditionalField = null;
        Entity entity = Entity.getByName("project");
        Field udfHolder = EntityFields.getFieldByName(entity, "udf_fields");
        if (udfHolder != null) {
            Map<String, Field> UDFFields = UDFValueHandler.getDynamicFields(udfHolder);
            if (UDFFields != null) {
                String jsonString = inputData.optString("addtionalFieldJson");
                // Requiring more than two characters skips an empty object such as "{}" as well as
                // a missing value.
                final boolean jsonReqd = jsonString != null && !jsonString.equals("") && jsonString.length() > 2;
                if (jsonReqd) {
                    mppAdditionalField = new JSONObject(jsonString);
                }
            }
        }
        // userID and bnd must be set before addProject runs, because every API call uses userID
        // and every error helper reads messages through bnd.
        userID = ServiceDeskUtil.getInstance().getUserId();
        this.inputData = inputData;
        bnd = new SDResourceBundle(userID);

        JSONObject withhourscount = new JSONObject();
        try {
            file = AttachmentAPIUtil.getInstance().getUploadedTmpFile(attachmentId, userID, "project_mpp_import", false);
            projectStream = new FileInputStream(file);
            projectFile = mppReader(projectStream);
            // A failure while building the project only marks the import failed; the history entry
            // is still written and the temporary directory still cleared.
            try {
                addProject(projectFile, mppAdditionalField);
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, "Error in importProject ", e);
                importStatus = "failed";
            }

            withhourscount = createImportProjectHistory(file.getName());
            AttachmentAPIUtil.getInstance().deleteDirectoryContents(file.getParentFile());
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Error in mppReader/getExistingPriorities", e);
            withhourscount.put("status", "failed");
        } finally {
            if (projectStream != null) {
                projectStream.close();
            }
        }
        return withhourscount;
    }

    /**
     * Builds the result JSON: status failed if importStatus was set, success if no messages were
     * collected, otherwise partial_success with the messages as an error_message array; then saves
     * it as import history.
     */
    private JSONObject createImportProjectHistory(String filename) throws Exception {
        JSONObject jobj = null;
        JSONObject historymsg = null;
        try {
            jobj = new JSONObject();
            if (importStatus != null) {
                jobj.put("status", "failed");
            } else {
                historymsg = new JSONObject();
                if (statusMSG_List == null) {
                    jobj.put("status", "success");
                    historymsg.put("project_id", Long.toString(projectID));
                } else {
                    jobj.put("status", "partial_success");
                    historymsg.put("project_id", Long.toString(projectID));
                    historymsg.put("error_message", new JSONArray(statusMSG_List));
                }
                jobj.put("message", historymsg);
            }
            ImportUtil.getInstance().createImportHistory("project", ServiceDeskUtil.getInstance().getUserId(), filename, jobj, 1);
        } catch (Exception e) {
            LOGGER.log(Level.INFO, "Error occured while saving history details");
            if (statusMSG_List == null) {
                statusMSG_List = new ArrayList<>();
            }
            statusMSG_List.add(bnd.getString("sdp.project.import.error.historyaddition"));
        }
        return jobj;
    }

    private ProjectFile mppReader(InputStream inputStream) throws FileNotFoundException, IOException, MPXJException {
        ProjectReader reader = new MPPReader();
        ProjectFile file = reader.read(inputStream);
        return file;
    }

    /**
     * Interprets the MPP's zone-less timestamp in the server's default time zone, so the same file
     * can give different epoch milliseconds on servers in different zones.
     */
    private long localDateTimetoLong(LocalDateTime localDateTime) {
        ZoneId zoneId = ZoneId.systemDefault();
        ZonedDateTime zonedDateTime = localDateTime.atZone(zoneId);
        Instant instant = zonedDateTime.toInstant();
        return instant.toEpochMilli();
    }

    /**
     * Builds the project from the file's first top-level task, treated as the summary task that
     * carries the project's dates, work, cost, notes and completion. If creation succeeds, it
     * records projectID and walks the children of every top-level task. If the API reports
     * anything but success, the import is marked failed.
     */
    private void addProject(ProjectFile project, JSONObject mppAdditionalField) throws Exception {

        String entityName = "project", reqPath = null;
        JSONObject projectDetails = new JSONObject();
        ProjectProperties projectHeader = project.getProjectProperties();
        // A file with no top-level tasks throws here; importProject catches that and marks the
        // import failed.
        Task projectTask = project.getTaskByUniqueID(project.getChildTasks().get(0).getUniqueID());
        projectDetails.put("title", projectHeader.getProjectTitle());
        // Times are sent as strings of epoch milliseconds; a missing MPP date becomes a null
        // value.
        projectDetails.put("scheduled_start_time", new JSONObject().put("value", (projectTask.getStart() != null ? localDateTimetoLong(projectTask.getStart()) + "" : null)));
        JSONObject finish = new JSONObject().put("value", projectTask.getFinish() != null ? localDateTimetoLong(projectTask.getFinish()) + "" : null);
        projectDetails.put("scheduled_end_time", finish);
        projectDetails.put("projected_end_time", finish);
        projectDetails.put("actual_start_time", new JSONObject().put("value", (projectTask.getActualStart() != null ? localDateTimetoLong(projectTask.getActualStart()) + "" : null)));
        projectDetails.put("actual_end_time", new JSONObject().put("value", (projectTask.getActualFinish() != null ? localDateTimetoLong(projectTask.getActualFinish()) + "" : null)));
        // The work duration is truncated to a long first, so a value like 0.5 becomes 0 and
        // estimated_hours is left out entirely.
        if (projectTask.getWork() != null && (long) projectTask.getWork().getDuration() != 0) {
            projectDetails.put("estimated_hours", (long) projectTask.getWork().getDuration() + "");
        }
        if (projectTask.getActualWork() != null && (long) projectTask.getActualWork().getDuration() != 0) {
            projectDetails.put("actual_hours", (long) projectTask.getActualWork().getDuration() + "");
        }
        // Cost is truncated by longValue, so 1234.99 is sent as "1234".
        projectDetails.put("estimated_cost", projectTask.getCost() != null ? projectTask.getCost().longValue() + "" : null);
        projectDetails.put("actual_cost", projectTask.getActualCost() != null ? projectTask.getActualCost().longValue() + "" : null);
        projectDetails.put("description", projectHeader.getSubject() != null ? projectHeader.getSubject() : "");
        Long createdtime = (projectTask.getCreateDate() != null ? localDateTimetoLong(projectTask.getCreateDate()) : null);
        projectDetails.put("created_time", new JSONObject().put("value", createdtime));
        projectDetails.put("created_by", new JSONObject().put("id", userID));
        // Only 100 percent gives the completed status; for the project that is the "Onhold"
        // internal name.
        projectDetails.put("status", new JSONObject().put("id", getStatusForMPPImport(entityName, projectTask.getPercentageComplete().intValue())));
        Long priorityId = getPriorityForMPPImport(projectTask.getPriority().getValue());
        if (priorityId != -1) {
            projectDetails.put("priority", new JSONObject().put("id", priorityId));
        }
        if (mppAdditionalField != null) {
            projectDetails.put("udf_fields", addCustomValues(project, projectTask, mppAdditionalField));
        }
        // Under an MSP license the project is tied to the current thread's account and that
        // account's default site.
        if (ServiceDeskUtil.isMSPLicense()) {
            Long threadLocalAccID = MSPThreadLocal.getAccountId();
            Long defaultSiteID = MSPFactory.getAccountUtil().getDefaultSiteForAccountFromDB(threadLocalAccID);
            projectDetails.put("site", new JSONObject().put("id", defaultSiteID));
            projectDetails.put("account", new JSONObject().put("id", threadLocalAccID));
        }
        reqPath = "projects";
        boolean success = false;
        APIRequest apiProjectResult = SDPAPIUtil.invokeAddAPI(entityName, reqPath, projectDetails, userID, true, false, true, false, null, true, true);
        JSONObject responseStatus = apiProjectResult.er.getResultJSON(EntityOperation.GET).getJSONObject("response_status");
        success = "success".equals(responseStatus.getString("status"));
        if (success) {
            projectID = Long.valueOf(apiProjectResult.er.getResultJSON(EntityOperation.GET).getJSONObject("project").optString("id"));
            try {
                reqPath = reqPath + "/" + projectID + "/comments";
                // A failed comment is reported as a partial error but does not undo the project or
                // stop the task walk.
                addComment(projectTask.getNotes(), createdtime, reqPath);
            } catch (Exception ex) {
                addCommentException("project", projectID);
            }
            // isFirstTask is true here, so leaf children of a top-level task become project-level
            // tasks rather than milestone tasks.
            for (Task proj : project.getChildTasks()) {
                addMilestonesAndTasks(proj.getChildTasks(), null, true);
            }
        } else {
            importStatus = "failed";
        }
    }

    /**
     * Records a localized note that the comment for the given module and id could not be added.
     */
    private void addCommentException(String module, Long entityID) {
        if (statusMSG_List == null) {
            statusMSG_List = new ArrayList<>();
        }
        List paramsList = new ArrayList();
        paramsList.add(module);
        paramsList.add(entityID + "");
        try {
            statusMSG_List.add(bnd.getString("sdp.project.import.comment.notadded", paramsList.toArray()));
        } catch (Exception e) {
            String str = "Unexpected error has occurred.";
            LOGGER.log(Level.SEVERE, str, e);
        }
    }

    private void addMilestoneException(String title) {
        if (statusMSG_List == null) {
            statusMSG_List = new ArrayList<>();
        }
        List paramsList = new ArrayList();
        if (title == null) {
            title = "null";
        }
        paramsList.add(title);
        try {
            statusMSG_List.add(bnd.getString("sdp.milestone.import.error", paramsList.toArray()));
        } catch (Exception e) {
            String str = "Unexpected error has occurred.";
            LOGGER.log(Level.SEVERE, str, e);
        }
    }

    private void addTaskException(String title) {
        if (statusMSG_List == null) {
            statusMSG_List = new ArrayList<>();
        }
        List paramsList = new ArrayList();
        if (title == null) {
            title = "null";
        }
        paramsList.add(title);
        try {
            statusMSG_List.add(bnd.getString("sdp.task.import.error", paramsList.toArray()));
        } catch (Exception e) {
            String str = "Unexpected error has occurred.";
            LOGGER.log(Level.SEVERE, str, e);
        }
    }

    private void addTaskDependencyException(JSONObject dependencyMap) {
        if (statusMSG_List == null) {
            statusMSG_List = new ArrayList<>();
        }
        ArrayList paramsList = new ArrayList();
        paramsList.add(dependencyMap.getJSONObject("parent_task").get("id"));
        paramsList.add(dependencyMap.getJSONObject("child_task").get("id"));
        try {
            statusMSG_List.add(bnd.getString("sdp.task.import.dependencies.mappping.failed", paramsList.toArray()));
        } catch (Exception e) {
            String str = "Unexpected error has occurred.";
            LOGGER.log(Level.SEVERE, str, e);
        }
    }

    /**
     * Builds the udf_fields object. Each key of mppAdditionalField is a service desk field key,
     * and its value is the alias of an MPP custom field, which is read from the summary task.
     * Aliases with no value on the task are skipped. The value is converted by the kind named in
     * the key.
     */
    private JSONObject addCustomValues(ProjectFile projectObj, Task projectTask, JSONObject mppAdditionalField) throws ParseException {
        JSONObject projectDetails = new JSONObject();
        Iterator<String> iterateUDFCustomMapping = mppAdditionalField.keys();
        while (iterateUDFCustomMapping.hasNext()) {
            String udfFieldType = iterateUDFCustomMapping.next();
            String customFieldName = mppAdditionalField.getString(udfFieldType);
            if (projectTask.getFieldByAlias(customFieldName) != null) {
                // The "date" check comes first, so a key containing both "date" and "long" is
                // parsed as a date. A LocalDateTime value is converted directly. Any other value's
                // toString must match this pattern, or a ParseException aborts the whole project
                // creation.
                if (udfFieldType.contains("date")) {
                    Object dateValue = projectTask.getFieldByAlias(customFieldName);
                    if (dateValue instanceof LocalDateTime) {
                        projectDetails.put(udfFieldType, localDateTimetoLong((LocalDateTime) dateValue));
                    } else {
                        SimpleDateFormat dateFormat = new SimpleDateFormat("EEE MMM dd HH:mm:ss z yyyy");
                        Date date = dateFormat.parse(dateValue.toString());
                        projectDetails.put(udfFieldType, date.getTime());
                    }
                } else if (udfFieldType.contains("long")) {
                    // Numeric text is truncated toward zero, so "12.7" becomes 12; text that is
                    // not a number throws and aborts the project creation.
                    projectDetails.put(udfFieldType, ((long) Double.parseDouble(projectTask.getFieldByAlias(customFieldName).toString())));
                } else {
                    // The value goes in as the object MPXJ returns, with no conversion.
                    projectDetails.put(udfFieldType, projectTask.getFieldByAlias(customFieldName.trim()));
                }
            }
        }
        return projectDetails;
    }

    /**
     * Recursively maps the MPP task tree. A task with children becomes a milestone, and its
     * children are walked only if that milestone was created. A leaf becomes a task. A failure on
     * one node is recorded as a message and the loop moves on to its siblings.
     */
    private void addMilestonesAndTasks(List<Task> mppTasks, Long milestoneID, boolean isFirstTask) {
        for (Task mppTask : mppTasks) {
            if (mppTask.getChildTasks().size() > 0) {
                try {
                    if (addMilestone(mppTask)) {
                        // Children of a milestone are walked with isFirstTask false, so each leaf
                        // among them looks up its own parent's milestone id.
                        addMilestonesAndTasks(mppTask.getChildTasks(), milestoneID, false);
                    }
                } catch (Exception ex) {
                    addMilestoneException(mppTask.getName());
                }
            } else {
                if (!isFirstTask) {
                    // The parent is a summary task that became a milestone. If its creation
                    // failed, the lookup gives null, but such children are never reached because a
                    // failed milestone is not descended into.
                    milestoneID = milestoneIdMap.get(mppTask.getParentTask().getUniqueID());
                }
                try {
                    addTask(mppTask, milestoneID, !isFirstTask);
                } catch (Exception ex) {
                    addTaskException(mppTask.getName());
                }
            }
        }
    }

    /**
     * Posts one milestone under the current project and returns whether the API reported success.
     * On success it stores the new id in milestoneIdMap before adding the notes as a comment, so a
     * comment failure does not lose the mapping.
     */
    private boolean addMilestone(Task milestone) throws Exception {
        String entityName = "milestone", reqPath = null;
        JSONObject milestoneDetails = new JSONObject();
        String title = milestone.getName();
        // Titles are capped at 250 characters; a null name throws here and is reported by the
        // caller as a milestone error.
        if (title.length() > 250) {
            title = title.substring(0, 250);
        }
        milestoneDetails.put("title", title);
        milestoneDetails.put("project", new JSONObject().put("id", projectID));
        milestoneDetails.put("scheduled_start_time", new JSONObject().put("value", (milestone.getStart() != null ? localDateTimetoLong(milestone.getStart()) : null)));
        milestoneDetails.put("scheduled_end_time", new JSONObject().put("value", (milestone.getFinish() != null ? localDateTimetoLong(milestone.getFinish()) : null)));
        milestoneDetails.put("actual_start_time", new JSONObject().put("value", (milestone.getActualStart() != null ? localDateTimetoLong(milestone.getActualStart()) : null)));
        milestoneDetails.put("actual_end_time", new JSONObject().put("value", (milestone.getActualFinish() != null ? localDateTimetoLong(milestone.getActualFinish()) : null)));
        if (milestone.getWork() != null && (long) milestone.getWork().getDuration() != 0) {
            milestoneDetails.put("estimated_hours", (milestone.getWork() != null ? Long.valueOf((long) milestone.getWork().getDuration()) : null));
        }
        if (milestone.getActualWork() != null && (long) milestone.getActualWork().getDuration() != 0) {
            milestoneDetails.put("actual_hours", (long) milestone.getActualWork().getDuration());
        }
        // projected_end_time comes from the MPP deadline, not the finish date.
        milestoneDetails.put("projected_end_time", new JSONObject().put("value", (milestone.getDeadline() != null) ? localDateTimetoLong(milestone.getDeadline()) : null));
        Long createdtime = (milestone.getCreateDate() != null ? (localDateTimetoLong(milestone.getCreateDate())) : null);
        milestoneDetails.put("created_time", new JSONObject().put("value", createdtime));
        milestoneDetails.put("created_by", new JSONObject().put("id", userID));
        Long priorityId = getPriorityForMPPImport(milestone.getPriority().getValue());
        if (priorityId != -1) {
            milestoneDetails.put("priority", new JSONObject().put("id", priorityId));
        }
        milestoneDetails.put("status", new JSONObject().put("id", getStatusForMPPImport(entityName, milestone.getPercentageComplete().intValue())));
        reqPath = "/projects/" + projectID + "/milestones";
        boolean success;
        APIRequest apiMilestoneResult = SDPAPIUtil.invokeAddAPI(entityName, reqPath, milestoneDetails, userID, true, false, true, false, null, true, true);
        JSONObject responseStatus = apiMilestoneResult.er.getResultJSON(EntityOperation.GET).getJSONObject("response_status");
        success = "success".equals(responseStatus.getString("status"));
        if (success) {
            Long milestoneID = Long.valueOf(apiMilestoneResult.er.getResultJSON(EntityOperation.GET).getJSONObject("milestone").optString("id"));
            milestoneIdMap.put(milestone.getUniqueID(), milestoneID);
            try {
                reqPath = reqPath + "/" + milestoneID + "/comments";
                addComment(milestone.getNotes(), createdtime, reqPath);
            } catch (Exception ex) {
                addCommentException("milestone", milestoneID);
            }
        }
        return success;
    }

    private void getSubTasks(List<Task> tasks, Long milestoneID, boolean isFirstTask) throws Exception {
        for (Task task : tasks) {
            if (isFirstTask) {
                milestoneID = milestoneIdMap.get(task.getParentTask().getUniqueID());
                if (milestoneID == null) {
                    return;
                }
            }
            addTask(task, milestoneID, true);
            if (task.getChildTasks().size() > 0) {
                getSubTasks(task.getChildTasks(), milestoneID, false);
            }
        }
    }

    /**
     * Posts one task, either under a milestone or directly under the project, with its effort
     * split into hours and minutes. It then adds the notes as a comment and records the new id.
     * For milestone tasks, it links each predecessor that shares the same MPP parent as a task
     * dependency.
     */
    private void addTask(Task task, Long milestoneID, boolean taskInMilestone) throws Exception {
        String entityName = "project_task", reqPath = null;
        JSONObject taskDetails = new JSONObject();
        String title = task.getName();
        if (title.length() > 250) {
            title = title.substring(0, 250);
        }
        taskDetails.put("title", title);
        taskDetails.put("scheduled_start_time", new JSONObject().put("value", task.getStart() != null ? localDateTimetoLong(task.getStart()) : null));
        taskDetails.put("scheduled_end_time", new JSONObject().put("value", task.getFinish() != null ? localDateTimetoLong(task.getFinish()) : null));
        taskDetails.put("actual_start_time", new JSONObject().put("value", task.getActualStart() != null ? localDateTimetoLong(task.getActualStart()) : null));
        // Unlike the other dates, actual_end_time is sent only when the task has an actual finish.
        if (task.getActualFinish() != null) {
            taskDetails.put("actual_end_time", new JSONObject().put("value", (task.getActualFinish() != null ? localDateTimetoLong(task.getActualFinish()) : null)));
        }
        Integer hrs = null, mins = null;
        if (task.getWork() != null) {
            // Work 2.5 gives hrs 2 and mins ceil(0.5 × 60) = 30; any fraction rounds minutes up,
            // so 1.01 gives 1 hour 1 minute.
            double work = task.getWork().getDuration();
            hrs = (int) Math.floor(work);
            mins = (int) Math.ceil((work - hrs) * 60);
        }
        JSONObject estimatedEffort = new JSONObject();
        estimatedEffort.put("hours", hrs);
        estimatedEffort.put("minutes", mins);
        taskDetails.put("estimated_effort", estimatedEffort);
        taskDetails.put("percentage_completion", task.getPercentageComplete().intValue());
        Long createddate = (task.getCreateDate() != null ? localDateTimetoLong(task.getCreateDate()) : null);
        taskDetails.put("created_time", new JSONObject().put("value", createddate));
        taskDetails.put("created_by", new JSONObject().put("id", userID));
        Long priorityId = getPriorityForMPPImport(task.getPriority().getValue());
        if (priorityId != -1) {
            taskDetails.put("priority", new JSONObject().put("id", priorityId));
        }
        taskDetails.put("status", new JSONObject().put("id", getStatusForMPPImport(entityName, task.getPercentageComplete().intValue())));
        boolean success = false;

        if (taskInMilestone) {
            reqPath = "/projects/" + projectID + "/milestones/" + milestoneID + "/tasks";
        } else {
            reqPath = "/projects/" + projectID + "/tasks";
        }
        APIRequest apiTaskResult = SDPAPIUtil.invokeAddAPI(entityName, reqPath, taskDetails, userID, true, false, true, false, null, true, true);
        JSONObject responseStatus = apiTaskResult.er.getResultJSON(EntityOperation.GET).getJSONObject("response_status");
        success = "success".equals(responseStatus.getString("status"));
        if (success) {
            Long taskID = Long.valueOf(apiTaskResult.er.getResultJSON(EntityOperation.GET).getJSONObject("task").optString("id"));
            try {
                reqPath = reqPath + "/" + taskID + "/comments";
                addComment(task.getNotes(), createddate, reqPath);
            } catch (Exception ex) {
                addCommentException("Task", taskID);
            }
            // Stored after the comment attempt so that later sibling tasks can use this task as a
            // dependency parent.
            taskIdMap.put(task.getUniqueID(), taskID);
            if (taskInMilestone) {
                List<Relation> predecessors = task.getPredecessors();
                if (predecessors != null) {
                    for (Relation predecessor : predecessors) {
                        int predTaskId = predecessor.getTargetTask().getUniqueID();
                        // Only predecessors under the same MPP parent, and so in the same
                        // milestone, are linked; dependencies across milestones are ignored.
                        if (task.getParentTask().getUniqueID().equals(predecessor.getTargetTask().getParentTask().getUniqueID())) {
                            // This is found only if the predecessor appears earlier in the walk
                            // than this task and was created successfully.
                            Long parentTaskId = taskIdMap.get(predTaskId);
                            JSONObject inputJSON = new JSONObject().put("parent_task", new JSONObject().put("id", parentTaskId)).put("child_task", new JSONObject().put("id", taskID));
                            try {
                                reqPath = "/projects/" + projectID + "/milestones/" + milestoneID + "/task_dependencies";
                                APIRequest result = SDPAPIUtil.invokeAddAPI("task_dependency", reqPath, inputJSON, userID, false, false, true, true, null, false, true);
                                if (!SDPAPIUtil.isAPICallSuccessfull(result)) {
                                    throw new Exception("sdp.task.markdependencies.error");
                                }
                            } catch (Exception ex) {
                                // Both API errors and a non-successful result end up here and are
                                // reported with the parent and child ids.
                                addTaskDependencyException(inputJSON);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Adds text as a comment at reqPath. Null or empty text adds nothing, and the created time is
     * included only when known. The content is capped at 2000 characters. The API result is not
     * inspected, so only a thrown exception reaches the caller's error message.
     */
    private void addComment(String comment, Long createdTime, String reqPath) throws Exception {
        if (comment == null || "".equals(comment)) {
            return;
        }
        JSONObject comment_json = new JSONObject();
        if (createdTime != null) {
            comment_json.put("created_time", new JSONObject().put("value", createdTime));
        }
        comment_json.put("content", comment.length() > 2000 ? comment.substring(0, 2000) : comment);
        SDPAPIUtil.invokeAddAPI("comment", reqPath, comment_json, userID, true, false, true, false, null, true, true);
    }

    /**
     * Splits the MPP priority number into four bands: below 251 is Low, 251 to 500 is Normal, 501
     * to 750 is Medium, and 751 or more is High. For example, 500 gives Normal and 750 gives
     * Medium.
     */
    private Long getPriorityForMPPImport(int msPriority) {
        if (msPriority < 251) {
            return getPriorityID("Low");
        } else if (msPriority > 250 && msPriority < 501) {
            return getPriorityID("Normal");
        } else if (msPriority > 500 && msPriority < 751) {
            return getPriorityID("Medium");
        } else {
            return getPriorityID("High");
        }
    }

    /**
     * Finds a priority whose name matches exactly and returns its id. It returns 0 when none is
     * found, when the entity handler is not a DefaultEntityHandler, or when the search throws.
     */
    private long searchAndGetPriorityId(String priorityDispName) {
        String entityName = "priority";
        long id = 0;
        JSONObject search = RuleParser.getCriteriaObject("name", priorityDispName, 0);
        Rule rule = new Rule.Builder().withExpression(RuleParser.fromJSONObject(search)).build();
        try {
            APIHandler handler = Entity.getByName(entityName).getHandlerInstance();
            if (handler instanceof DefaultEntityHandler) {
                EntityBeanObject eob = ((DefaultEntityHandler) handler).searchAndGet(rule);
                if (eob == null) {
                    return id;
                }
                id = eob.getLong("id");
            }
        } catch (Exception ex) {
            LOGGER.log(Level.INFO, "exception while getting ref entity id", ex);
        }
        return id;
    }

    /**
     * Returns the existing priority id when one is found. Otherwise, when
     * addReferEntityIfNotExists is true, it creates the priority and returns the new id, or 0 if
     * creation fails. When the flag is false it returns -1, which callers take as an instruction
     * to send no priority.
     */
    private long getPriorityID(String sdPriority) {
        Long priorityId = searchAndGetPriorityId(sdPriority);
        if (priorityId != 0) {
            return priorityId;
        }
        // getBoolean throws if the key is absent from the input, and the error then fails
        // whichever project, milestone or task is being built.
        if (inputData.getBoolean("addReferEntityIfNotExists")) {
            String color;
            // Each of the four names gets its own fixed color; any other name, in practice Normal,
            // gets the last one.
            if ("High".equals(sdPriority)) {
                color = "#ff0000";
            } else if ("Low".equals(sdPriority)) {
                color = "#666666";
            } else if ("Medium".equals(sdPriority)) {
                color = "#ff6600";
            } else {
                color = "#006600";
            }
            try {
                new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId());
                JSONObject priorityJson = new JSONObject();
                priorityJson.put("name", sdPriority);
                priorityJson.put("color", color);
                String entityName = "priority";
                String reqPath = Entity.getByName(entityName).getPluralName();
                APIRequest apiProjectResult = SDPAPIUtil.invokeAddAPI(entityName, reqPath, priorityJson, userID, false, false, true, false, null, false, true);
                // The response status is read from the ADD result, while the new id below is read
                // from the GET result.
                JSONObject responseStatus = apiProjectResult.er.getResultJSON(EntityOperation.ADD).getJSONObject("response_status");
                boolean success = "success".equals(responseStatus.getString("status"));
                if (success) {
                    priorityId = Long.valueOf(apiProjectResult.er.getResultJSON(EntityOperation.GET).getJSONObject("priority").optString("id"));
                }
            } catch (Exception e) {
                LOGGER.log(Level.INFO, "Exception while adding priority:", e);
            }
            return priorityId;
        }
        return -1;
    }

    /**
     * Returns the id of an Open status, or of the completed status when the task is at exactly 100
     * percent. Project tasks are looked up in the status entity, where completed is Closed.
     * Projects and milestones are looked up in project_status, where completed is Onhold. A failed
     * lookup returns 0.
     */
    private Long getStatusForMPPImport(String parentEntityName, int perOfComplete) {
        String completedStatus = "project_task".equals(parentEntityName) ? "Closed" : "Onhold";
        String statusName = perOfComplete == 100 ? completedStatus : "Open";
        String entityName = "project_task".equals(parentEntityName) ? "status" : "project_status";
        long id = 0;
        JSONObject search = RuleParser.getCriteriaObject("internal_name", statusName, 0);
        Rule rule = new Rule.Builder().withExpression(RuleParser.fromJSONObject(search)).build();
        try {
            APIHandler handler = Entity.getByName(entityName).getHandlerInstance();
            if (handler instanceof DefaultEntityHandler) {
                EntityBeanObject eob = ((DefaultEntityHandler) handler).searchAndGet(rule);
                if (eob == null) {
                    return id;
                }
                id = eob.getLong("id");
            }
        } catch (Exception ex) {
            LOGGER.log(Level.INFO, "exception while getting ref entity id", ex);
        }
        return id;
    }

    /**
     * Reads the uploaded MPP and appends the alias of each custom field to customHeaders. Null
     * aliases and ones already in the list are skipped, and the order of first appearance is kept.
     * The same list is returned after the temporary upload directory is cleared.
     */
    public ArrayList<String> addAdditionalFieldsToList(Long attachmentId, ArrayList<String> customHeaders) throws Exception {
        ProjectFile projectObj;
        File mppFile = AttachmentAPIUtil.getInstance().getUploadedTmpFile(attachmentId, ServiceDeskUtil.getInstance().getUserId());
        ProjectReader reader = new MPPReader();
        projectObj = reader.read(new FileInputStream(mppFile.getAbsolutePath()));
        CustomFieldContainer customFields = projectObj.getCustomFields();
        for (CustomField field : customFields) {
            String fieldName = field.getAlias();
            if (fieldName != null && !customHeaders.contains(fieldName)) {
                customHeaders.add(fieldName);
            }
        }
        AttachmentAPIUtil.getInstance().deleteDirectoryContents(mppFile.getParentFile());
        return customHeaders;
    }
}
