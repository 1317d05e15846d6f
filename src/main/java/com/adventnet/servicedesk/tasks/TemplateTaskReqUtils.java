/*
 * Manages the task templates attached to request templates and turns them into real tasks on
 * requests. A request template maps to task templates through RequestTaskTemplate rows. The
 * selection made for a request is stored as WO_Template_Tasks rows whose TASKID is null until the
 * task is created. Creation either runs straight away through createReq_TempTaskToRequest, or runs
 * later: updateSelectedReqTempTask stores the choice, and createSelTasksAfterApproval reads the
 * still-pending rows back through getSelectedScheduleRequestTasks and creates them. Creation fills
 * TASKID on those rows, which stops them from being picked up again. Further helpers build lookup
 * maps of request fields, additional fields, resources and questions.
 */
package com.adventnet.servicedesk.tasks;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

/**
 * Task templates of request templates (RequestTaskTemplate maps a request template to task
 * templates in order): copying them, the tasks chosen for a request (WO_Template_Tasks), and
 * creating those tasks for the request, at once or after approval.
 */
public class TemplateTaskReqUtils {

    /**
     * Lazily created singleton, guarded by the synchronized getInstance.
     */
    private static TemplateTaskReqUtils templateTaskReqUtils = null;

    private TemplateTaskReqUtils() {
    }

    public static synchronized TemplateTaskReqUtils getInstance() {
        if (templateTaskReqUtils == null) {
            templateTaskReqUtils = new TemplateTaskReqUtils();
        }
        return templateTaskReqUtils;
    }

    /**
     * Shorthand for a column-equals-value criteria, used by every lookup below.
     */
    private static Criteria eq(String table, String column, Object value) {
        return new Criteria(Column.getColumn(table, column), value, QueryConstants.EQUAL);
    }

    /** Whether the request template exists and is switched on. */
    public boolean CheckActiveRequestTemplate(Long templateId) throws Exception {
        Row row = DBUtilities.getInstance().getTheFirstRow("RequestTemplate_List", eq("RequestTemplate_List", "TEMPLATEID", templateId));
        // A missing ISDELETED or STATUS does not disable the template: only an explicit true
        // deleted flag or an explicit false status does. A row with both columns null is therefore
        // active.
        return row != null && !Boolean.TRUE.equals(row.get("ISDELETED")) && !Boolean.FALSE.equals(row.get("STATUS"));
    }

    /** The task templates of the request template (RequestTaskTemplate rows with the TaskTemplateDetails). */
    public DataObject getTemplateTasks(String requestTemplateId) throws Exception {
        // Long.valueOf throws NumberFormatException when the id text is not a number, before any
        // read.
        DataObject tasks = DataAccess.get("RequestTaskTemplate", eq("RequestTaskTemplate", "REQTEMPLATEID", Long.valueOf(requestTemplateId)));
        Vector ids = DBUtilities.getInstance().getResultVector("RequestTaskTemplate", eq("RequestTaskTemplate", "REQTEMPLATEID", Long.valueOf(requestTemplateId)), "TEMPLATEID");
        // The template details are merged only when mappings exist, so the IN list is never empty;
        // a template with no tasks returns just the empty RequestTaskTemplate data object.
        if (!ids.isEmpty()) {
            tasks.merge(DataAccess.get("TaskTemplateDetails", new Criteria(Column.getColumn("TaskTemplateDetails", "TEMPLATEID"), ids.toArray(), QueryConstants.IN)));
        }
        return tasks;
    }

    /** The task template ids (as text) of the request template, in order. */
    public String[] getTemplateTasksAsString(String requestTemplateId) throws Exception {
        Vector ids = DBUtilities.getInstance().getResultVector("RequestTaskTemplate", eq("RequestTaskTemplate", "REQTEMPLATEID", Long.valueOf(requestTemplateId)), "TEMPLATEID");
        // The array has one entry per RequestTaskTemplate row and is empty when the template has
        // no tasks.
        String[] result = new String[ids.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = String.valueOf(ids.get(i));
        }
        return result;
    }

    /** Gives the copy of a request template the same task templates. */
    public void copyTemplateTasks(Long fromTemplateId, Long toTemplateId) throws Exception {
        Iterator rows = DataAccess.get("RequestTaskTemplate", eq("RequestTaskTemplate", "REQTEMPLATEID", fromTemplateId)).getRows("RequestTaskTemplate");
        DataObject copy = DataAccess.constructDataObject();
        while (rows.hasNext()) {
            Row row = (Row) rows.next();
            // Only the mapping is copied (TEMPLATEID, TASKINDEX, HASPROPERTIES), so both request
            // templates point at the same task templates rather than at copies of them.
            Row newRow = new Row("RequestTaskTemplate");
            newRow.set("REQTEMPLATEID", toTemplateId);
            newRow.set("TEMPLATEID", row.get("TEMPLATEID"));
            newRow.set("TASKINDEX", row.get("TASKINDEX"));
            newRow.set("HASPROPERTIES", row.get("HASPROPERTIES"));
            copy.addRow(newRow);
        }
        // Nothing is written when the source template has no task templates; existing mappings of
        // the target are not removed.
        if (!copy.isEmpty()) {
            DataAccess.add(copy);
        }
    }

    /** Whether the template's tasks are created only after the request is approved. */
    public Boolean createTaskAfterApproval(Long requestTemplateId) throws Exception {
        Object value = DBUtilities.getInstance().getResultObject("RequestTemplate_List", eq("RequestTemplate_List", "TEMPLATEID", requestTemplateId), "TRIGGERTASKONAPPROVE");
        // A missing row or a null column yields false, so tasks are created at once unless the
        // flag is explicitly true.
        return Boolean.TRUE.equals(value);
    }

    /** Keeps the task templates chosen for the request until it is approved. */
    public void updateSelectedReqTempTask(Long workOrderId, ArrayList taskTemplateIds, Long requestTemplateId) throws Exception {
        // Only selections whose task has not yet been created (TASKID null) are replaced; rows
        // already turned into tasks stay.
        DataAccess.delete(eq("WO_Template_Tasks", "WORKORDERID", workOrderId).and(eq("WO_Template_Tasks", "TASKID", null)));
        DataObject selection = DataAccess.constructDataObject();
        for (Object id : taskTemplateIds) {
            Row row = new Row("WO_Template_Tasks");
            row.set("WORKORDERID", workOrderId);
            row.set("WO_TEMPLATEID", requestTemplateId);
            // Ids are parsed from their text, so String and Long ids are both accepted; a
            // non-numeric id throws before anything is added, after the old selection has already
            // been deleted.
            row.set("TEMPLATE_TASKID", Long.valueOf(id.toString()));
            selection.addRow(row);
        }
        if (!selection.isEmpty()) {
            DataAccess.add(selection);
        }
    }

    /** Task templates chosen for the request (or scheduled request) and not yet created. */
    public ArrayList<Long> getSelectedScheduleRequestTasks(Long workOrderId, Long requestTemplateId) throws Exception {
        ArrayList<Long> ids = new ArrayList<Long>();
        // TASKID null marks a selection whose task has not been created yet; selections already
        // created are not returned.
        for (Object id : DBUtilities.getInstance().getResultVector("WO_Template_Tasks", eq("WO_Template_Tasks", "WORKORDERID", workOrderId).and(eq("WO_Template_Tasks", "TASKID", null)), "TEMPLATE_TASKID")) {
            ids.add((Long) id);
        }
        return ids;
    }

    /** Keeps the task templates chosen for the scheduled request. */
    public void mapReqTempTaskToSRequest(Long scheduledRequestId, String[] taskTemplateIds) throws Exception {
        ArrayList ids = new ArrayList();
        for (String id : taskTemplateIds) {
            ids.add(id);
        }
        // The scheduled request's id is stored in the WORKORDERID column with no request template,
        // and it replaces the pending selection stored under that id.
        updateSelectedReqTempTask(scheduledRequestId, ids, null);
    }

    /** Creates the chosen tasks of the request once it is approved. */
    public void createSelTasksAfterApproval(Long workOrderId, Long requestTemplateId) throws Exception {
        ArrayList<Long> selected = getSelectedScheduleRequestTasks(workOrderId, requestTemplateId);
        // Because creation writes TASKID into the matching WO_Template_Tasks rows, a second call
        // finds no pending rows and creates nothing more.
        createReq_TempTaskToRequest(String.valueOf(workOrderId), new ArrayList(selected), requestTemplateId);
    }

    /** Creates a task for the request from each task template; returns "success" or the failures. */
    public String createReq_TempTaskToRequest(String workOrderId, ArrayList taskTemplateIds, Long requestTemplateId) throws Exception {
        Long woId = Long.valueOf(workOrderId);
        StringBuilder failures = new StringBuilder();
        for (Object templateId : taskTemplateIds) {
            // Each id is parsed from its text; a non-numeric id throws and stops the loop, leaving
            // the tasks already created in place.
            Row template = DBUtilities.getInstance().getTheFirstRow("TaskTemplateDetails", eq("TaskTemplateDetails", "TEMPLATEID", Long.valueOf(templateId.toString())));
            if (template == null) {
                // A missing template is recorded and skipped, so one bad id does not stop the
                // others; e.g. ids [7, 9] with 9 missing yield "Task templates not found: 9".
                failures.append(templateId).append(' ');
                continue;
            }
            DataObject taskDO = DataAccess.constructDataObject();
            Row task = new Row("TaskDetails");
            // The template name is used as the task title when the template has no TITLE.
            task.set("TITLE", template.get("TITLE") != null ? template.get("TITLE") : template.get("TEMPLATENAME"));
            task.set("TEMPLATEID", template.get("TEMPLATEID"));
            task.set("STATUSID", template.get("STATUSID"));
            task.set("TASKINDEX", template.get("TASKINDEX"));
            task.set("CREATEDDATE", System.currentTimeMillis());
            task.set("MODULE", "request");
            taskDO.addRow(task);
            // The task is added before its mapping row is built, because the mapping reads TASKID
            // from this row.
            DataAccess.add(taskDO);
            DataObject mapDO = DataAccess.constructDataObject();
            Row map = new Row("WorkOrderToTaskDetails");
            map.set("WORKORDERID", woId);
            map.set("TASKID", task.get("TASKID"));
            mapDO.addRow(map);
            DataAccess.add(mapDO);
            // Writing the new TASKID onto the pending selection row for this request and template
            // marks it as created.
            DBUtilities.getInstance().updateColumnStatus("WO_Template_Tasks", "TASKID", task.get("TASKID"),
                    eq("WO_Template_Tasks", "WORKORDERID", woId).and(eq("WO_Template_Tasks", "TEMPLATE_TASKID", template.get("TEMPLATEID"))));
        }
        // trim drops the trailing space left by the last appended id.
        return failures.length() == 0 ? "success" : "Task templates not found: " + failures.toString().trim();
    }

    /** Request fields that task templates may use: field name (lower case) to column alias id. */
    public HashMap getSystemFieldsMap(Long templateId) throws Exception {
        HashMap<String, Long> fields = new HashMap<String, Long>();
        // Only non-UDF column aliases are read; the templateId argument does not narrow the
        // result.
        Iterator rows = DataAccess.get("ColumnAliases", eq("ColumnAliases", "IS_UDF", Boolean.FALSE)).getRows("ColumnAliases");
        while (rows.hasNext()) {
            Row row = (Row) rows.next();
            if (row.get("COLUMNNAME") != null) {
                // Keys are lower-cased, so names differing only in case collapse to one key and
                // the last row read wins; rows without COLUMNNAME are skipped.
                fields.put(row.get("COLUMNNAME").toString().toLowerCase(), (Long) row.get("COLUMNALIASESID"));
            }
        }
        return fields;
    }

    /** Additional fields of requests: column alias id to API name. */
    public HashMap<Long, String> getUdfFieldsMap(Long templateId) throws Exception {
        HashMap<Long, String> fields = new HashMap<Long, String>();
        // Every row of the additional-field data object from getUDFDO(null) is mapped; a null
        // API_NAME is stored as is.
        Iterator rows = ServiceDeskUtil.getInstance().getUDFDO(null).getRows("ColumnAliases");
        while (rows.hasNext()) {
            Row row = (Row) rows.next();
            fields.put((Long) row.get("COLUMNALIASESID"), (String) row.get("API_NAME"));
        }
        return fields;
    }

    /** The questions of each resource: resource id to question ids. */
    public HashMap<Long, ArrayList> getResourceMap(Long templateId) throws Exception {
        HashMap<Long, ArrayList> map = new HashMap<Long, ArrayList>();
        Iterator rows = DataAccess.get("ResourcesQAMapping", null).getRows("ResourcesQAMapping");
        while (rows.hasNext()) {
            Row row = (Row) rows.next();
            // computeIfAbsent creates the list on a resource's first row, so each resource's
            // question ids collect in the order the rows are read.
            map.computeIfAbsent((Long) row.get("RESOURCEID"), k -> new ArrayList()).add(row.get("QUESTIONID"));
        }
        return map;
    }

    /** Resource questions: id to text. */
    public HashMap<Long, String> getQuestionsMap() throws Exception {
        HashMap<Long, String> map = new HashMap<Long, String>();
        Iterator rows = DataAccess.get("Questions", null).getRows("Questions");
        while (rows.hasNext()) {
            Row row = (Row) rows.next();
            // Every question in the table is loaded; a duplicate QUESTIONID keeps the last text
            // read.
            map.put((Long) row.get("QUESTIONID"), (String) row.get("QUESTION"));
        }
        return map;
    }
}
