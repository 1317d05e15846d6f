/*
 * Supports the request_maintenance API entity, which is a scheduled request kept in SWorkOrder
 * tables and turned into real requests later. It writes maintenance history for template-task
 * selection changes, resource-answer edits and creation. It also maps selected template tasks to
 * the scheduled request and stores the notify e-mail list in SWorkOrderStates. It decides site
 * access, builds the scoping criteria, sums costs, generates a request on demand, and rewrites
 * recurrence JSON into localized text for the audit trail. Several methods read the current
 * APIRequest or user from APIContext, so they run within an API call. The shared instance comes
 * from getInstance through a lazy holder class.
 */
package com.calvodex.sdpod.v3api.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.common.StringUtil;
import com.adventnet.servicedesk.orgroles.util.RoleUtils;
import com.adventnet.servicedesk.query.util.HdSelectQueryUtil;
import com.adventnet.servicedesk.tasks.TemplateTaskReqUtils;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.RequestMaintenance;
import com.calvodex.sdpod.v3api.bean.WorkOrder;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.listener.EntityEvent;
import com.calvodex.sdpod.v3api.listener.EventType;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.message.MessageType;
import com.calvodex.sdpod.v3api.util.PMTaskUtil;
import com.calvodex.sdpod.v3api.utils.workorder.WorkOrderAPIUtil;
import com.calvodex.servicedesk.security.XSSEncoder;
import com.calvodex.servicedesk.utils.CommonUtil;
import com.calvodex.servicedesk.utils.ServiceCatalogUtil;
import com.calvodex.servicedesk.v3api.utils.APICodes;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import com.calvodex.servicedesk.workorder.util.WorkOrderTransientObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stateless apart from the shared instance, so a single object serves every caller. Subclasses can
 * override the protected hook at the end.
 */
public class RequestMaintenanceUtil {

    private static RequestMaintenanceUtil requestMaintenanceUtil = null;
    private static final Logger LOGGER = Logger.getLogger(RequestMaintenanceUtil.class.getName());

    /**
     * Holder class whose static block runs on the first read of instance, in getInstance. The
     * JVM's class-initialization rules make that creation happen once and lazily.
     */
    private static class ObjectHolder {

        public static RequestMaintenanceUtil instance;

        static {
            try {
                ServiceDeskUtil.getInstance();
                // A class registered under this key is used first, which allows a subclass to
                // replace this one. The plain base class is the fallback when the lookup yields
                // null.
                instance = (RequestMaintenanceUtil) ServiceDeskUtil.getUtilClassInstance("REQUEST_MAINTENANCE_UTIL", null);
                if (instance == null) {
                    instance = new RequestMaintenanceUtil();
                }
            } catch (Exception e) {
                // When creation fails, instance stays null, and getInstance then returns null to
                // every caller.
                LOGGER.log(Level.SEVERE, "Unable to instantiate class for RequestMaintenanceUtil:", e);
            }
        }
    }

    public static RequestMaintenanceUtil getInstance() throws Exception {
        return ObjectHolder.instance;
    }

    /**
     * Converts each id with toString, preserving order; for example the list [101, 102] becomes
     * {"101", "102"}. A null list returns null rather than an empty array, and a null element
     * would throw.
     */
    public static String[] getRequestTemplateTaskIdsAsString(ArrayList reqTemplateTaskIds) {
        if (reqTemplateTaskIds != null) {
            String[] returnArr = new String[reqTemplateTaskIds.size()];
            for (int i = 0; i < reqTemplateTaskIds.size(); i++) {
                returnArr[i] = reqTemplateTaskIds.get(i).toString();
            }
            return returnArr;
        }

        return null;
    }

    /**
     * This method is used for add change history for TEMPLATEASKS field.
     *
     * @param event
     * @throws Exception
     */
    public void handleTemplateTasksHistory(EntityEvent event) throws Exception {
        RequestMaintenance newBean = (RequestMaintenance) event.new_beanobj;
        JSONObject inputJson = event.request.inputData.getInputJSON();
        RequestMaintenance oldBean = (RequestMaintenance) event.old_ro_beanobj;
        try {
            JSONArray pmtTaskIds = null;
            JSONArray oldpmtTaskIds = null;
            String pmtTemplateId = "";
            Set<Long> templateTaskSet = new HashSet<Long>();
            List<Long> valueList = new ArrayList<Long>();
            List<String> displayList = new ArrayList<String>();
            // Builds a set of the template's task ids for membership tests, plus two parallel
            // lists in which the same index holds a task id and its title. Later code uses these
            // lists to find a task's title by its id.
            if (newBean != null) {
                pmtTemplateId = String.valueOf(newBean.getTemplateID());
                //Get persisted template tasks for given request template.
                DataObject templateTaskDO = TemplateTaskReqUtils.getInstance().getTemplateTasks(pmtTemplateId);
                // A template with no TaskTemplateDetails rows ends the method before any history
                // is written, on both add and update.
                if(!templateTaskDO.containsTable("TaskTemplateDetails")){
                    return;
                }
                    Iterator<?> iter = templateTaskDO.getRows("TaskTemplateDetails");
                    while (iter.hasNext()) {
                        Row r = (Row) iter.next();
                        templateTaskSet.add((Long) r.get("TEMPLATEID"));
                        valueList.add((Long) r.get("TEMPLATEID"));
                        displayList.add((String) r.get("TITLE"));
                }
            }
            // On update, the new selection comes from the request input and the previous selection
            // from the old bean. Only the difference is recorded.
            if (EventType.UPDATE.equals(event.getType())) {
                if (inputJson.has("request_maintenance") && inputJson.getJSONObject("request_maintenance").has("request_template_task_ids")) {
                    JSONObject pmObj = inputJson.getJSONObject("request_maintenance");
                    pmtTaskIds = pmObj.getJSONArray("request_template_task_ids");
                }
                // oldpmtTaskIds stays null when the old bean lacks the key, and pmtTaskIds stays
                // null when the input lacks it. A null array makes the loops below throw, and the
                // catch at the end logs that, so nothing is written.
                if ((oldBean != null) && (oldBean.has("request_template_task_ids"))) {
                    oldpmtTaskIds = oldBean.getRequestTemplateTaskIDs();
                }
                Set<Long> deselectedTaskSet = new HashSet<Long>();
                Set<Long> selectedTaskSet = new HashSet<Long>();
                Set<Long> deletedTaskSet = new HashSet<Long>();
                Set<Long> AddedTaskSet = new HashSet<Long>();
                //Add checked task (maintained in new bean object) to the selectedTaskSet.
                for (int i = 0; i < pmtTaskIds.length(); i++) {
                    String temptask = pmtTaskIds.getJSONObject(i).get("id").toString();
                    if (templateTaskSet.contains(Long.parseLong(temptask))) {
                        selectedTaskSet.add(Long.parseLong(temptask));
                    }
                }

                //oldpmtTaskIds contains only checked task's ids.but if task is removed from template, it will not contain template task id.
                //checking old bean object( oldpmtTaskIds) with the task added to the sandbox entity(templateTaskSet.contains(Long.parseLong(temptask)))
                for (int i = 0; i < oldpmtTaskIds.length(); i++) {
                    String temptask = oldpmtTaskIds.getJSONObject(i).get("id").toString();
                    if (templateTaskSet.contains(Long.parseLong(temptask))) {
                        deselectedTaskSet.add(Long.parseLong(temptask));//Add deselected already persisted task to the deselectedTaskSet
                        if (!selectedTaskSet.contains(Long.parseLong(temptask))) {
                            deletedTaskSet.add(Long.parseLong(temptask));//If task is deleted(deselected) from teh sandbox, add task to the deletedTaskSet
                        }
                    }
                }

                //Check newly added tasks by comparing with deselected tasks
                for (int i = 0; i < pmtTaskIds.length(); i++) {
                    String temptask = pmtTaskIds.getJSONObject(i).get("id").toString();
                    if (!deselectedTaskSet.contains(Long.parseLong(temptask))) {
                        AddedTaskSet.add(Long.parseLong(temptask));
                    }
                }
                // All history rows go into one DataObject and are persisted by the single add call
                // after both loops.
                DataObject dObj = ResourcesUtil.getInstance().constructDataObject();
                Iterator<Long> itr = AddedTaskSet.iterator();
                while (itr.hasNext()) {
                    Long sTask = itr.next();
                    // Finds the title at the same index in the parallel lists built from the
                    // template rows.
                    int indexvalue = valueList.indexOf(sTask);
                    String title = displayList.get(indexvalue);
                    // Each history row is paired with a diff row linked through the history row's
                    // HISTORYID. The diff records field "title" with a null old value and the task
                    // title as the new value.
                    Row taskRow = MaintenanceUtil.getInstance().constructMaintenanceHistoryRow("task_add", newBean.getMaintenanceID(), null);//while task added to the maintenance
                    dObj.addRow(taskRow);
                    dObj.addRow(MaintenanceUtil.getInstance().constructMaintenanceHistoryDiffRow(taskRow.get("HISTORYID"), "title", null, title)); //task's title
                }
                // Removed tasks reuse the same pairing with a task_delete history row, and the
                // title again holds the new value.
                itr = deletedTaskSet.iterator();
                while (itr.hasNext()) {
                    Long sTask = itr.next();
                    int indexvalue = valueList.indexOf(sTask);
                    String title = displayList.get(indexvalue);

                    Row taskRow = MaintenanceUtil.getInstance().constructMaintenanceHistoryRow("task_delete", newBean.getMaintenanceID(), null); //while task deleted from the maintenance
                    dObj.addRow(taskRow);
                    dObj.addRow(MaintenanceUtil.getInstance().constructMaintenanceHistoryDiffRow(taskRow.get("HISTORYID"), "title", null, title));//task's title
                }
                ResourcesUtil.getInstance().add(dObj);
            } else {
                if (inputJson.has("request_maintenance") && inputJson.getJSONObject("request_maintenance").has("request_template_task_ids")) {
                    JSONObject pmObj = inputJson.getJSONObject("request_maintenance");
                    pmtTaskIds = pmObj.getJSONArray("request_template_task_ids");
                }
                Set<Long> selectedTaskSet = new HashSet<Long>();
                for (int i = 0; i < pmtTaskIds.length(); i++) {
                    String temptask = pmtTaskIds.getJSONObject(i).get("id").toString();
                    if (templateTaskSet.contains(Long.parseLong(temptask))) {
                        selectedTaskSet.add(Long.parseLong(temptask));//Add checked/selected task for creation of maintenance.
                    }
                }
                DataObject dObj = ResourcesUtil.getInstance().constructDataObject();
                Iterator<Long> itr = selectedTaskSet.iterator();
                while (itr.hasNext()) {
                    Long sTask = itr.next();
                    int indexvalue = valueList.indexOf(sTask);
                    String title = displayList.get(indexvalue);
                    Row taskRow = MaintenanceUtil.getInstance().constructMaintenanceHistoryRow("task_add", newBean.getMaintenanceID(), null);//while selecting task for maintenance
                    dObj.addRow(taskRow);
                    dObj.addRow(MaintenanceUtil.getInstance().constructMaintenanceHistoryDiffRow(taskRow.get("HISTORYID"), "title", null, title));
                }
                ResourcesUtil.getInstance().add(dObj);
            }
        } catch (Exception e) {
            String exceptionMsg = "Exception while handling Task History --> " + e.getMessage();
            LOGGER.log(Level.SEVERE, exceptionMsg);
        }
    }

    /**
     * Replaces the scheduled request's task mapping with the ids held in the work-order transient
     * object built for the event. A null task list means the request carried no task selection,
     * and nothing changes. isUpdate is unboxed, so passing null throws.
     */
    public void handleTemplateTasks(EntityEvent event, Boolean isUpdate) throws Exception {
        RequestMaintenance newBean = (RequestMaintenance) event.new_beanobj;
        WorkOrderTransientObject woTransObj = WorkOrderAPIUtil.getInstance().getWOTransientObjFromEntityEvent(event);
        if (woTransObj.getTemplateTaskList() != null) {
            String[] selectedTasks = getRequestTemplateTaskIdsAsString(woTransObj.getTemplateTaskList());
            if (isUpdate) {
                //On update the mapping is replaced even when no task is selected.
                TemplateTaskReqUtils.getInstance().mapReqTempTaskToSRequest(newBean.optLong("id"), selectedTasks);
            } else {
                // On creation, an empty selection skips the mapping call entirely, whereas on
                // update it clears the mapping.
                if (selectedTasks.length > 0) {
                    TemplateTaskReqUtils.getInstance().mapReqTempTaskToSRequest(newBean.optLong("id"), selectedTasks);
                }
            }
        }
    }

    public void handleEmailIdsTONotify(DataObject swoDO, JSONObject input_data) throws Exception {//This method is use for save the E-mail Id(s) field to the SWorkOrderStates table
        // The JSON argument must actually be a RequestMaintenance bean; any other JSONObject fails
        // this cast.
        RequestMaintenance pmtBean = (RequestMaintenance) input_data;
        JSONArray emailIdsToNotify = pmtBean.getEmailIDsToNotify();
        if (emailIdsToNotify != null) {
            // Duplicate addresses are dropped and the rest are joined with commas.
            String emailIdsToNotifyString = WorkOrderAPIUtil.getInstance().removeDuplicatesAndGetString(emailIdsToNotify, ",");
            // A blank result is stored as null, so EMAIL_CC is cleared rather than set to an empty
            // string. Both the null case and a non-blank string pass through unchanged.
            emailIdsToNotifyString = ((emailIdsToNotifyString != null) && ("".equals(emailIdsToNotifyString.trim())) ? null : emailIdsToNotifyString);
            // Expects swoDO to already hold the SWorkOrderStates row. The row is updated in the
            // DataObject only; persisting is left to the caller.
            Row r = swoDO.getRow("SWorkOrderStates");
            r.set("EMAIL_CC", emailIdsToNotifyString);
            swoDO.updateRow(r);
        }
    }

    /**
     * Reverse of handleEmailIdsTONotify: reads the stored comma-separated EMAIL_CC value back into
     * a JSON array on the bean. When the table is absent from dobj, the bean is left unchanged.
     */
    public void setEmailIdsTONotify(RequestMaintenance pmtBean, DataObject dobj) throws Exception {
        if (dobj.containsTable("SWorkOrderStates")) {
            String emails = (String) dobj.getFirstValue("SWorkOrderStates", "EMAIL_CC");
            pmtBean.setEmailIDsToNotify(WorkOrderAPIUtil.getInstance().getJSONArrayFromString(emails));
        }
    }

    /**
     * Fills request_template_task_ids on the bean with id and title objects for the template tasks
     * linked to this scheduled request. It matches the persisted SWorkOrderTasks rows against the
     * tasks the request template currently has.
     */
    public void appendTemplateTasks(RequestMaintenance pmtBean) throws Exception {
        JSONArray taskArray = new JSONArray();
        DataObject swoTTaskDO = null;
        //Get templateTask for given request_maintenance wrt sandbox entity.
        SelectQuery sql = new SelectQueryImpl(Table.getTable("SWorkOrderTasks"));
        Criteria cr = new Criteria(Column.getColumn("SWorkOrderTasks", "SWORKORDERID"), pmtBean.getId(), 0);
        sql.setCriteria(cr);
        sql.addSelectColumn(Column.getColumn("SWorkOrderTasks", "*"));
        swoTTaskDO = com.adventnet.servicedesk.utils.DataAccessUtil.getInstance().get(sql);
        // With no task rows, the bean still receives an empty array at the end of the method.
        if (swoTTaskDO != null && swoTTaskDO.containsTable("SWorkOrderTasks")) {
            List<Long> valueList = new ArrayList<Long>();
            List<String> displayList = new ArrayList<String>();
            //Fetch tasks of the Request template used for creating the request_maintenance
            DataObject templateTaskDO = TemplateTaskReqUtils.getInstance().getTemplateTasks(pmtBean.getTemplateID().toString());
            //If template doesn't contains any task it will return from the method, otherwise create valuelist and displaylist for title
            if (!templateTaskDO.containsTable("TaskTemplateDetails")) {
                return;
            } else {
                Iterator<?> iter = templateTaskDO.getRows("TaskTemplateDetails");
                while (iter.hasNext()) {
                    Row r = (Row) iter.next();
                    valueList.add((Long) r.get("TEMPLATEID"));
                    displayList.add((String) r.get("TITLE"));
                }
            }
            //Create Json array of tasks(Id, title) which are selected for the maintenance
            Iterator iter1 = swoTTaskDO.getRows("SWorkOrderTasks");
            while (iter1.hasNext()) {
                Row wttRow = (Row) iter1.next();
                if (wttRow != null) {
                    Long taskID = (Long) wttRow.get("TASKTEMPLATEID");
                    int indexvalue = valueList.indexOf(taskID);
                    // A linked task whose template task no longer exists gives index -1 and is
                    // left out of the array.
                    if (indexvalue != -1) {
                        String title = displayList.get(indexvalue);
                        EntityBeanObject taskJSON = EntityBeanObject.getNewBeanObject(Entity.getByName("task_template"));
                        // The id is stored as a string, for example 42 becomes "42", while the
                        // title is copied unchanged.
                        taskJSON.put("id", taskID + "");
                        taskJSON.put("title", title);
                        taskArray.put(taskJSON);
                    }
                }
            }
        }
        pmtBean.put("request_template_task_ids", taskArray);
    }

    @SuppressWarnings("deprecation")
    public Criteria applyScopingRules() throws Exception {
        Criteria scopeCrit = null;
        HdServiceDeskUtil sdUtil = HdServiceDeskUtil.getInstance();
        Long userID = APIContext.getAPIRequest().userId;
        //Users without SDAdmin role but with ViewAssociatedSiteData role can view only their own requests or their associated sites' data.
        if (!sdUtil.isUserContainsRole("SDAdmin") && sdUtil.isUserContainsRole("ViewAssociatedSiteData")) {
            Criteria siteCrit = HdSelectQueryUtil.getInstance().getSiteCriteria(userID, "SWorkOrder", "SITEID");
            Criteria requesterCrit = new Criteria(Column.getColumn("SWorkOrder", "REQUESTERID"), (Object) userID,
                    0);
            scopeCrit = requesterCrit;
            // When no site criteria is produced, the user is limited to requests where they are
            // the requester.
            if (siteCrit != null) {
                scopeCrit = scopeCrit.or(siteCrit);
            }
        }
        // With the catalog module off, catalog templates are hidden from every user. This
        // condition is ANDed onto any criteria built above, or used on its own.
        if (!ServiceDeskUtil.getInstance().isModuleEnabled("ServiceCatalog")) {
            Criteria serviceCrit = new Criteria(Column.getColumn("SWorkOrder", "IS_CATALOG_TEMPLATE"), Boolean.valueOf(false), 0);
            scopeCrit = scopeCrit != null ? scopeCrit.and(serviceCrit) : serviceCrit;
        }

        return scopeCrit;
    }

    /**
     * Maps API field names to history column names, in a few cases to display labels. A new map is
     * built on each call, so callers may change it freely.
     */
    public Map<String, String> getHistoryColumnNameMap() {
        Map<String, String> colNameMap = new HashMap<String, String>();
        colNameMap.put("category", "CATEGORYID");
        colNameMap.put("subcategory", "SUBCATEGORYID");
        colNameMap.put("item", "ITEMID");
        colNameMap.put("technician", "OWNERID");
        colNameMap.put("assigned_time", "ASSIGNEDTIME");
        colNameMap.put("priority", "PRIORITYID");
        colNameMap.put("level", "LEVELID");
        colNameMap.put("impact", "IMPACTID");
        colNameMap.put("impact_details", "IMPACTDETAILS");
        colNameMap.put("urgency", "URGENCYID");
        colNameMap.put("request_type", "REQUESTTYPEID");
        colNameMap.put("subject", "TITLE");
        colNameMap.put("mode", "MODEID");
        colNameMap.put("site", "SITEID");
        colNameMap.put("status", "STATUSID");
        colNameMap.put("assets", "WORKSTATIONID");
        colNameMap.put("created_time", "CREATEDTIME");
        colNameMap.put("template", "TEMPLATEID");
        colNameMap.put("department", "DEPTID");
        colNameMap.put("requester", "REQUESTERID");
        colNameMap.put("service_category", "SERVICEID");
        colNameMap.put("is_service_request", "IS_SERVICE_REQUEST");
        colNameMap.put("group", "QUEUEID");
        // These two keys map to a display label rather than to a column name.
        colNameMap.put("email_cc", "E-mail Id(s) To Notify");
        colNameMap.put("email_ids_to_notify", "E-mail Id(s) To Notify");

        // Some keys below repeat earlier ones, and the later put wins. "assets" ends as ASSETID,
        // not WORKSTATIONID, while status, created_time, template and department are rewritten
        // with the same values. "subject" and "name" both map to TITLE.
        colNameMap.put("resolution", "RESOLUTION");
        colNameMap.put("description", "DESCRIPTION");
        colNameMap.put("status", "STATUSID");
        colNameMap.put("created_time", "CREATEDTIME");
        colNameMap.put("template", "TEMPLATEID");
        colNameMap.put("completed_time", "COMPLETEDTIME");
        colNameMap.put("department", "DEPTID");
        colNameMap.put("space", "SPACEID");
        colNameMap.put("name", "TITLE");
        colNameMap.put("comments", "DESCRIPTION");
        colNameMap.put("service_sla", "SLAID");
        colNameMap.put("editor", "EDITORID");
        colNameMap.put("assets", "ASSETID");
        return colNameMap;
    }

    /**
     * Writes a single "newrequest" history row with no diff rows, and persists it at once in its
     * own DataObject.
     */
    public void addHistoryForMaintenanceCreation(String requestId, Long maintenanceId) throws Exception {
        DataObject dObj = ResourcesUtil.getInstance().constructDataObject();
        Row maintenanceRow = MaintenanceUtil.getInstance().constructMaintenanceHistoryRow("newrequest", maintenanceId, requestId);
        dObj.addRow(maintenanceRow);
        ResourcesUtil.getInstance().add(dObj);
    }

    public Boolean isAuthorized(EntityBeanObject eob, APIRequest apiRequest, AuthInfo info) throws Exception {//This method checks whether given user have access for the particular site or any site or not.If the given user have site null it means that the user have access for any site. we load all sites list and if given site is contained in that it will return true otherwise false.
        RequestMaintenance pmtBean = null;
        try {
            // A null AuthInfo is treated like a call from links, which suppresses the denial log
            // lines below.
            boolean isFromLinks = info == null || info.isFromLinks();
            pmtBean = (RequestMaintenance) eob;
            Long userId = apiRequest.userId;
            List<?> roles = ServiceDeskUtil.getInstance().getRolesForUser(userId);
            if ((pmtBean != null) && (pmtBean.getId() != null)) {
                HdServiceDeskUtil.getInstance().getStatusID("Cancelled").equals(pmtBean.getStatusID());
            }
            // The sites the user may access; membership in this list decides access for beans that
            // carry a site.
            Vector<?> sites = ServiceDeskUtil.getInstance().getSites(userId, null, false);
            // A bean without a site is allowed only for users holding the ViewRequestsNotInAnySite
            // role.
            if ((!pmtBean.has("site")) || (pmtBean.isNull("site"))) {
                boolean allowed = (roles.contains("ViewRequestsNotInAnySite"));
                
                // Applies only to a plain ADD of request_maintenance where the caller left site
                // out, not to convenience operations. The template's site is then used: if the
                // user can access it, it is copied to the bean and true is returned. If the user
                // cannot access it, error 4012 is thrown.
                if (!pmtBean.isUserGivenField("site") && apiRequest.entity.getName().equals("request_maintenance") && apiRequest.operation.equals(EntityOperation.ADD) && apiRequest.convenienceOperationName == null) {

                    Map<String, Long> templateSGT = WorkOrderAPIUtil.getInstance().getTemplateSiteGroupTech(pmtBean.getTemplateID());
                    Long templateSiteId = templateSGT.get("site");
                    if (templateSiteId != null) {

                        if (sites.contains(templateSiteId)) {
                            pmtBean.setSiteID(templateSiteId);
                            return true;
                        } else {
                            throw new SDPAPIException(4012, "site");
                        }
                    } else {
                        // A template with no site needs the not-in-any-site role. Without it, 4012
                        // is thrown; with it, site is set explicitly to null.
                        if (!allowed) {
                            throw new SDPAPIException(4012, "site");
                        }
                        else
                        {
                            pmtBean.setSiteID(null);
                        }
                    }
                }
                // Denials are logged only for direct calls, not for link checks.
                if ((!allowed) && (!isFromLinks)) {
                    LOGGER.log(Level.INFO, "Site restricted user id:{0}", userId);
                }
                return allowed;
            }

            // With a site present, access is granted only when its id is among the user's sites.
            boolean allowed = sites.contains(pmtBean.getEntityBeanObject("site").getId());
            if ((!allowed) && (!isFromLinks)) {
                LOGGER.log(Level.INFO, "Site restricted user id:{0}", userId);
            }
            return allowed;
        } catch (SDPAPIException apiEx) {
            if (apiEx.getErrorCode() == 4002) {
                return false;
            }
            throw apiEx;
        }
    }

    //Sums the service cost and the costs of the answered resource questions.
    public void appendTotalCost(RequestMaintenance pmtBean) throws Exception {
        // Starts from service_cost and adds each positive answer cost. Example: service_cost 10, a
        // checkbox question with option costs 2 and 3, and a radio answer costing 5 give 20. Keys
        // with other prefixes add nothing. The bean must contain "resources", otherwise
        // getJSONObject throws.
        Double totalCost = pmtBean.optDouble("service_cost");
        JSONObject resources = pmtBean.getJSONObject("resources");
        for (String resKey : resources.keySet()) {
            // A resource whose value is not an object is treated as empty and adds no cost.
            JSONObject resource = (resources.optJSONObject(resKey)!=null)?resources.getJSONObject(resKey):new JSONObject();
            for (String key : resource.keySet()) {
                // Checkbox questions hold an array of chosen options, and each option's cost is
                // added separately.
                if (key.startsWith("qstn_check")) {
                    JSONArray qArr = (resource.optJSONArray(key) != null) ? resource.optJSONArray(key) : new JSONArray();
                    for (Object objt : qArr) {
                        JSONObject qObj = (objt != null) ? (JSONObject) objt : new JSONObject();
                        // optDouble yields NaN for a missing or non-numeric cost, and NaN > 0 is
                        // false, so such options add nothing. Zero and negative costs are skipped
                        // the same way.
                        if (qObj.optDouble("cost") > 0) {
                            totalCost = totalCost + qObj.optDouble("cost");
                        }
                    }
                } else if (key.startsWith("qstn_simple") || key.startsWith("qstn_select") || key.startsWith("qstn_radio")) {
                    JSONObject qObj = (resource.optJSONObject(key) != null) ? resource.getJSONObject(key) : new JSONObject();
                    if (qObj.optDouble("cost") > 0) {
                        totalCost = totalCost + qObj.optDouble("cost");
                    }
                }
            }
        }
        // Stored as a formatted string following the global number settings, not as a number.
        pmtBean.put("total_cost", CommonUtil.getDoubleAsStringBasedOnGlobalConfig(totalCost));
    }

    /**
     * Adds approval rows to swoDO for the org roles and users held in the current request's
     * transient object. Each row carries either ORGROLEID or USERID, plus the WORKORDERID of
     * swoDO's first SWorkOrder row. The new rows are only added to swoDO; the caller persists
     * them.
     */
    public void addApprovalDetails(DataObject swoDO, Long sReqId) throws Exception {
        if (sReqId != null) {
            // When an id is given, existing SApprovalDetails rows for it are deleted in the
            // database immediately, before the new rows exist. A later failure leaves those
            // approvals removed.
            Criteria criteria = new Criteria(Column.getColumn("SApprovalDetails", "WOID"), sReqId, 0);
            ResourcesUtil.getInstance().delete(criteria);
        }
        APIRequest apiRequest = APIContext.getAPIRequest();
        WorkOrderTransientObject woTransObj = WorkOrderAPIUtil.getInstance().getWOTransientObjFromAPIRequest(apiRequest);
        ArrayList<String> approversList = woTransObj.getApproveUserList();
        ArrayList<String> orgRolesList = woTransObj.getOrgRoleList();
        if (orgRolesList.size() > 0) {
            Iterator itr = orgRolesList.iterator();
            while (itr.hasNext()) {
                Row row = new Row("SApprovalDetails");
                row.set("WOID", swoDO.getFirstRow("SWorkOrder").get("WORKORDERID"));
                // Each entry is parsed through toString into a Long, so a non-numeric entry throws
                // NumberFormatException.
                row.set("ORGROLEID", new Long(itr.next().toString()));
                swoDO.addRow(row);
            }
        }
        if (approversList.size() > 0) {
            Iterator itr = approversList.iterator();
            while (itr.hasNext()) {
                Row row = new Row("SApprovalDetails");
                row.set("WOID", swoDO.getFirstRow("SWorkOrder").get("WORKORDERID"));
                row.set("USERID", new Long(itr.next().toString()));
                swoDO.addRow(row);
            }
        }
    }

    /**
     * Creates a real request from the scheduled request identified by the API entity id. Failures
     * are turned into messages in the response instead of exceptions, so a result is always
     * returned for the three handled cases.
     */
    public APIResult generateRequest(APIRequest apiRequest) throws Exception {

        EntityMessages em = new EntityMessages();
        EntityOrRelationshipResponse response = new EntityOrRelationshipResponse("generate_request");
        Long woID = null;
        Long sReqId = apiRequest.entityId;
        try {
            woID = PMTaskUtil.getInstance().createReqFromSReq(sReqId);
            LOGGER.log(Level.INFO, " Created Request ID :: {0}", woID);
            // The success message carries the new request id and the source scheduled-request id,
            // in that order.
            em.addLocalizedMesasge(MessageType.SUCCESS, "sdp.srequest.execute.success.msg", new Object[]{woID.toString(), sReqId.toString()});
            response.addMessages(em);
        } catch (SDPAPIException ex) {
            em.addFailure(ex);
            LOGGER.log(Level.SEVERE, ex.getMessage(), ex);
            response.addMessages(em);

            int errorCode = ex.getErrorCode();
            // The exception details are expected to be a JSONObject; message and field from it
            // replace the default text from the resource bundle.
            JSONObject exceptionJson = (JSONObject) ex.getDetails();
            String failureMessage = exceptionJson.optString("message");
            String failureField = exceptionJson.optString("field");
            String exceptionMsg = new com.adventnet.servicedesk.utils.SDResourceBundle(APIContext.getLoggedInUserId()).getString("sdp.srequest.execute.failure", new String[]{sReqId.toString()});
            String sysMessage = "";
            String loggedInUserName = ServiceDeskUtil.getInstance().getUserNameFromAPIContext();
            if (failureMessage != null) {
                exceptionMsg = failureMessage;
                // When a field is named, both the message and the field are HTML-encoded and
                // joined as "message : field".
                if (failureField != null && !"".equals(failureField)) {
                    exceptionMsg = XSSEncoder.getInstance().encodeHTML(exceptionMsg) + " : " + XSSEncoder.getInstance().encodeHTML(failureField);
                }
                sysMessage = "Adding Request via Request Maintenance by User : " + loggedInUserName + " is Denied by System. Reason : " + exceptionMsg;
            }
            // Error 4510 and the life-cycle negate code get a "Negate action" prefix in the system
            // log text, and the reason is kept.
            if (errorCode == 4510 || errorCode == APICodes.CodeEnum.LIFE_CYCLE_NEGATE.getCode()) {
                sysMessage = "Negate action : Adding Request via Request Maintenance by User : " + loggedInUserName + " is Denied by System. Reason : " + exceptionMsg;
            }
            //it adds the failure entry as system entry in the audit history          
            ServiceDeskUtil.getInstance().populateSystemLog("Request", "", sysMessage, exceptionMsg, 1, 1);
        } catch (ServiceDeskException exception) {
            // Known service-desk codes map to specific localized failure messages. An unknown code
            // adds no message here.
            int errorCode = exception.getErrorCode();
            if (errorCode == 10003) {
                em.addLocalizedMesasge(MessageType.FAILED, "sdp.srequest.execute.failure.inactive.template");
            } else if (errorCode == 10002) {
                em.addLocalizedMesasge(MessageType.FAILED, "sdp.srequest.execute.failure.inactive.service");
            } else if (errorCode == 10004) {
                em.addLocalizedMesasge(MessageType.FAILED, "sdp.srequest.execute.failure.disabled.template");
            } else if (errorCode == 10005) {
                em.addLocalizedMesasge(MessageType.FAILED, "request.requester.inactive");
            } else if (errorCode == 10001) {
                em.addLocalizedMesasge(MessageType.FAILED, "sdp.servicecatalog.license.error");              
            }

            // MSP or SCP installs also run the protected hook, which subclasses can override to
            // add their own messages.
            if (ServiceDeskUtil.isMSPOrSCP()) {
                handleMaintenanceServiceDeskException(em,exception);
            }

            response.addMessages(em);
        } catch (Exception ex) {
            em.addFailure(ex);
            LOGGER.log(Level.SEVERE, ex.getMessage(), ex);
            response.addMessages(em);
        }
        return new APIResult(response);
    }

    /**
     * Adds history rows for the resource question answers that differ between the old and the new data.
     *
     * @param oldDO
     * @param newDO
     */
    public void updateResourceHistory(DataObject oldDO, DataObject newDO) {
        try {
            // One resources_edit history row is added first and serves as the parent of every diff
            // row. It stays in newDO even when no answer changed.
            Row resourceHistoryRow = MaintenanceUtil.getInstance().constructMaintenanceHistoryRow("resources_edit", newDO.getRow("MaintenanceDetails").getLong("MAINTENANCEID"), null); //while question's reply updated from the maintenance
            newDO.addRow(resourceHistoryRow);
            Iterator newWO_Resources = newDO.getRows("SWO_Resources");
            HashMap res_qn_map = new HashMap();
            // Only resource mappings in newDO are scanned; a mapping present only in oldDO is not
            // compared.
            while (newWO_Resources.hasNext()) {
                Row wo_resource_row = (Row) newWO_Resources.next();
                Object mappingID = wo_resource_row.get("UID");
                Iterator resourcesQAIter = newDO.getRows("SResourcesQAMapping", new Criteria(Column.getColumn("SResourcesQAMapping", "MAPPINGID"), mappingID, 0));
                Set<Long> questionIds = new HashSet<Long>();
                while (resourcesQAIter.hasNext()) {
                    Row newResourcesQARow = (Row) resourcesQAIter.next();
                    Long questionID = (Long) newResourcesQARow.get("QUESTIONID");
                    questionIds.add(questionID);
                }
                //In other cases like qstn_checkbox -> u1,u2,u3 -> u1,u2,u4 we should add u4 and remove u3 , but here we are showing u1,u2,u3 -> u1,u2,u4 as we lose track of removed questions.
                Set oldQuestionsList = new HashSet();
                Iterator oldResourcesQAIter = oldDO.getRows("SResourcesQAMapping", new Criteria(Column.getColumn("SResourcesQAMapping", "MAPPINGID"), mappingID, 0));
                while (oldResourcesQAIter.hasNext()) {
                    Row oldResourcesQARow = (Row) oldResourcesQAIter.next();
                    Long questionID = (Long) oldResourcesQARow.get("QUESTIONID");
                    oldQuestionsList.add(questionID);
                }
                // Union of old and new question ids without duplicates. Example: old {q1,q2} and
                // new {q2,q3} give {q1,q2,q3}.
                oldQuestionsList.removeAll(questionIds);
                questionIds.addAll(oldQuestionsList);
                res_qn_map.put(mappingID, questionIds);
            }

            Iterator mappingIter = res_qn_map.keySet().iterator();
            while (mappingIter.hasNext()) {

                Object mappingID = mappingIter.next();
                HashSet questionIds = (HashSet) res_qn_map.get(mappingID);
                Iterator questionsIter = questionIds.iterator();
                while (questionsIter.hasNext()) {
                    Long questionID = (Long) questionsIter.next();
                    // Narrows to one question's answer rows within one mapping; the same criteria
                    // is run against both DataObjects.
                    Criteria answerCriteria = new Criteria(Column.getColumn("SResourcesQAMapping", "MAPPINGID"), mappingID, 0);
                    answerCriteria = answerCriteria.and(new Criteria(Column.getColumn("SResourcesQAMapping", "QUESTIONID"), questionID, 0));

                    
                    JSONObject questionJSON = ServiceCatalogUtil.getInstance().getQuestionDetails(questionID);
                    Vector oldAnswers = getAnswersVectorFromDO(oldDO, questionJSON, answerCriteria);
                    Vector newAnswers = getAnswersVectorFromDO(newDO, questionJSON, answerCriteria);
                   
                    // A diff row is written when the answers differ in count or when some new
                    // answer is missing from the old ones. Example: old [A,B] and new [A,C] have
                    // equal counts, but containsAll is false, so a diff row is written.
                    if ((oldAnswers.size() != newAnswers.size()) || !(oldAnswers.containsAll(newAnswers))) {
                    
                        // The question text becomes the field name, and each answer list is joined
                        // into one string for the old and new values.
                        Row resourceHistoryDiffRow = MaintenanceUtil.getInstance().constructMaintenanceHistoryDiffRow(resourceHistoryRow.get("HISTORYID"), (String) questionJSON.get("question"), StringUtil.getInstance().makeString(oldAnswers), StringUtil.getInstance().makeString(newAnswers));
                        newDO.addRow(resourceHistoryDiffRow);
                    }
                   
                }
            }
        } catch (Exception ex) {
           
            // Errors are logged and swallowed. Rows added to newDO before the failure stay there
            // for the caller to persist.
            LOGGER.log(Level.SEVERE, ex.getMessage(), ex);
        }
    }

    /**
     * Method used to create answer vector from DO including id and display value.
     *
     * @param woDO
     * @param questionJSON
     * @param answerCriteria
     * @return Vector
     * @throws java.lang.Exception
     */
    public Vector getAnswersVectorFromDO(DataObject woDO, JSONObject questionJSON, Criteria answerCriteria) throws Exception {
        // The question JSON must contain "options" and "referenceBy"; get throws if either is
        // missing.
        JSONArray allowedOptions = (JSONArray) questionJSON.get("options");
        String referenced = (String) questionJSON.get("referenceBy");
        Vector answersVector = new Vector(); //No I18N
        Iterator resourcesQAIter = woDO.getRows("SResourcesQAMapping", answerCriteria);
        while (resourcesQAIter.hasNext()) {
            Row resourcesQARow = (Row) resourcesQAIter.next();
            String answer = (String) resourcesQARow.get("ANSWER");
            // A referenceBy of "0" keeps raw answers. Otherwise each answer is an option id
            // replaced by the option's name; for example, an answer "7" with option {id "7", name
            // "Red"} becomes "Red". An answer matching no option is dropped.
            if (referenced.equals("0")) {
                answersVector.add(answer);
            } else {
                for (int j = 0; j < allowedOptions.length(); j++) {
                    JSONObject option = allowedOptions.getJSONObject(j);
                    if (answer.equals(option.getString("id"))) {
                        answersVector.add(option.get("name"));
                        break;
                    }
                }
            }
        }
        return answersVector;
    }

    /**
     * Compares the previous approvers with those in the api request and, if they differ, stores the modified flag and
     * the old org role and user lists as transient values of the request.
     *
     * @param apiRequest
     * @param oldBean
     * @throws Exception
     */
    public void setIsApproversModified(APIRequest apiRequest, WorkOrder oldBean) throws Exception {
        // Old ids are read from the bean's service_approvers org_roles and users arrays as Long
        // values. They stay empty when the bean has no approvers.
        ArrayList oldOrgRoleList = new ArrayList();
        ArrayList oldApproveUserList = new ArrayList();
        if (oldBean.getServiceApprovers() != null) {

            JSONObject serviceApprovers = oldBean.getServiceApprovers();
            JSONArray orgRoles = (JSONArray) serviceApprovers.opt("org_roles");
            if ((orgRoles != null) && (orgRoles.length() > 0)) {
                for (int i = 0; i < orgRoles.length(); i++) {
                    JSONObject orgJson = orgRoles.getJSONObject(i);
                    oldOrgRoleList.add(orgJson.getLong("id"));
                }
            }
            JSONArray approvers = (JSONArray) serviceApprovers.opt("users");
            if ((approvers != null) && (approvers.length() > 0)) {
                for (int i = 0; i < approvers.length(); i++) {
                    JSONObject userJson = approvers.getJSONObject(i);
                    oldApproveUserList.add(userJson.getLong("id"));
                }
            }
        }
        //Setting the old list and new list in separate variables and comparing whether there is difference in the approvers and if there is a
        //difference the method save it in the transient and separate out the added and deleted orgList and users List.
        WorkOrderTransientObject woTransientObject = WorkOrderAPIUtil.getInstance().getWOTransientObjFromAPIRequest(apiRequest);
        ArrayList approversList = woTransientObject.getApproveUserList();
        ArrayList orgRolesList = woTransientObject.getOrgRoleList();

        List<Object> deleteOrgRolesList = new ArrayList<Object>();
        List<Object> addedOrgRolesList = new ArrayList<Object>();
        // Equality here relies on contains, so old and new entries must have equal types and
        // values to match. Example: old roles [5,6] and new roles [6,7] give a delete list of [5]
        // and an added list of [7].
        for (Object temp : oldOrgRoleList) {
            if (!orgRolesList.contains(temp)) {
                deleteOrgRolesList.add(temp);//old list - new list = delete list
            }
        }
        for (Object temp : orgRolesList) {
            if (!oldOrgRoleList.contains(temp)) {
                addedOrgRolesList.add(temp);   //new list - old list = added list      
            }
        }
        List<Object> deleteApproversList = new ArrayList<Object>();
        List<Object> addedApproversList = new ArrayList<Object>();
        for (Object temp : oldApproveUserList) {
            if (!approversList.contains(temp)) {
                deleteApproversList.add(temp);//old list - new list = delete list
            }
        }
        for (Object temp : approversList) {
            if (!oldApproveUserList.contains(temp)) {
                addedApproversList.add(temp);  //new list - old list = added list      
            }
        }
        // Only the flag and the two old lists are stored, not the computed deltas. When nothing
        // changed, no transient value is set at all.
        if ((deleteOrgRolesList.size() != 0) || (addedOrgRolesList.size() != 0) || (deleteApproversList.size() != 0) || (addedApproversList.size() != 0)) {
            apiRequest.setTransientValue("isApproversModified", true);
            apiRequest.setTransientValue("oldOrgRoleList", oldOrgRoleList);
            apiRequest.setTransientValue("oldApproveUserList", oldApproveUserList);
        }
    }

    /**
     * Lists org-role display names first and then user names, comma-separated. Example: one role
     * named Managers and one user named Approver give "Managers,Approver"; two empty lists give
     * "". Names that contain commas are not escaped.
     */
    public String getApproversAsString(ArrayList orgRoles, ArrayList approverUsers) throws Exception {
        String retStr = "";
        String display_name = "";
        if (orgRoles.size() > 0) {
            for (Object temp : orgRoles) {
                display_name = RoleUtils.getInstance().getRoleDisplayNameFromId(Long.parseLong(temp.toString()));
                retStr += ",";
                retStr += display_name;
            }

        }
        if (approverUsers.size() > 0) {
            EntityBeanObject userObj;
            for (Object temp : approverUsers) {
                // Each user entry is parsed through toString into a Long id, and the user's "name"
                // field is read from the partial data.
                userObj = UserAPIUtil.getInstance().getUserPartialData(Long.parseLong(temp.toString()), "user");
                display_name = userObj.optString("name");
                retStr += ",";
                retStr += display_name;
            }
        }
        if (retStr.length() > 0) {
            // Every name is prefixed with a comma, so dropping the first character removes the
            // single leading one.
            retStr = retStr.substring(1);
        }
        return retStr;
    }

    /**
     * This method is responsible for display week day name in recurrence audit
     *
     * @param weekly
     * @return String
     * @throws Exception
     */
    public String transformWeeklyJSONForHistory(JSONObject weekly) throws Exception {
        // Changes the given object in place and returns its string form. The days_of_week numbers
        // are each looked up as a string key in the display-name map, localized, and stored under
        // the localized "days.of.week" label, after which the raw key is removed. Other keys are
        // left as they are.
        if (weekly.has("days_of_week")) {
            JSONArray days_of_week = weekly.getJSONArray("days_of_week");
            JSONArray transformed_array = new JSONArray();
            for (int i = 0; i < days_of_week.length(); i++) {
                int day = days_of_week.getInt(i);
                transformed_array.put(SDPAPIUtil.getI18NString(MaintenanceConstants.DAY_OF_WEEK_DISPLAY_NAMES.get(String.valueOf(day))));
            }
            // putOpt adds nothing when the key or the value is null, yet the raw key is still
            // removed afterwards.
            weekly.putOpt(SDPAPIUtil.getI18NString("days.of.week"), transformed_array);
            weekly.remove("days_of_week");
        }

        return weekly.toString();
    }

    /**
     * This method is responsible for display i18n name recurrence audit history
     *
     * @param monthly
     * @return
     * @throws Exception
     */
    public String transformMonthlyJSONForHistory(JSONObject monthly) throws Exception {
        // Each week entry is renamed in place first, then the whole array is moved under the
        // localized "weeks.of.month" label. The moved array therefore already holds the renamed
        // entries.
        if (monthly.has("weeks_of_month")) {
            JSONArray weeks_of_month = monthly.getJSONArray("weeks_of_month");
            for (int i = 0; i < weeks_of_month.length(); i++) {
                JSONObject week_of_month = weeks_of_month.getJSONObject(i);
                if (week_of_month.has("day_of_week")) {
                    int day = week_of_month.getInt("day_of_week");
                    week_of_month.putOpt(SDPAPIUtil.getI18NString("day.of.week"), SDPAPIUtil.getI18NString(MaintenanceConstants.DAY_OF_WEEK_DISPLAY_NAMES.get(String.valueOf(day))));
                    week_of_month.remove("day_of_week");
                }
                if (week_of_month.has("week_of_month")) {
                    week_of_month.putOpt(SDPAPIUtil.getI18NString("week.of.month"), week_of_month.get("week_of_month"));
                    week_of_month.remove("week_of_month");
                }
            }
            monthly.putOpt(SDPAPIUtil.getI18NString("weeks.of.month"), monthly.get("weeks_of_month"));
            monthly.remove("weeks_of_month");
        }
        // days_of_month values are copied unchanged; only the key is localized.
        if (monthly.has("days_of_month")) {
            monthly.putOpt(SDPAPIUtil.getI18NString("days.of.month"), monthly.get("days_of_month"));
            monthly.remove("days_of_month");
        }
        return monthly.toString();
    }

    /**
     * This method is responsible for display i18n name recurrence audit history
     *
     * @param yearly
     * @return
     * @throws Exception
     */
    public String transformYearlyJSONForHistory(JSONObject yearly) throws Exception {
        // Handles months_of_year like the weekly day list, but through the month display-name map.
        // Then it renames days_of_month and weeks_of_month the same way the monthly transform
        // does.
        if (yearly.has("months_of_year")) {
            JSONArray months_of_year = yearly.getJSONArray("months_of_year");
            JSONArray transformed_array = new JSONArray();
            for (int i = 0; i < months_of_year.length(); i++) {
                int month = months_of_year.getInt(i);
                transformed_array.put(SDPAPIUtil.getI18NString(MaintenanceConstants.MONTH_OF_YEAR_DISPLAY_NAMES.get(String.valueOf(month))));
            }
            yearly.putOpt(SDPAPIUtil.getI18NString("months.of.year"), transformed_array);
            yearly.remove("months_of_year");
        }
        if (yearly.has("days_of_month")) {
            yearly.putOpt(SDPAPIUtil.getI18NString("days.of.month"), yearly.get("days_of_month"));
            yearly.remove("days_of_month");
        }
        if (yearly.has("weeks_of_month")) {
            JSONArray weeks_of_month = yearly.getJSONArray("weeks_of_month");
            for (int i = 0; i < weeks_of_month.length(); i++) {
                JSONObject week_of_month = weeks_of_month.getJSONObject(i);
                if (week_of_month.has("day_of_week")) {
                    int day = week_of_month.getInt("day_of_week");
                    week_of_month.putOpt(SDPAPIUtil.getI18NString("day.of.week"), SDPAPIUtil.getI18NString(MaintenanceConstants.DAY_OF_WEEK_DISPLAY_NAMES.get(String.valueOf(day))));
                    week_of_month.remove("day_of_week");
                }
                if (week_of_month.has("week_of_month")) {
                    week_of_month.putOpt(SDPAPIUtil.getI18NString("week.of.month"), week_of_month.get("week_of_month"));
                    week_of_month.remove("week_of_month");
                }
            }
            yearly.putOpt(SDPAPIUtil.getI18NString("weeks.of.month"), yearly.get("weeks_of_month"));
            yearly.remove("weeks_of_month");
        }
        return yearly.toString();
    }

    /**
     * This method is responsible for display recurrence end audit in i18n form
     *
     * @param repeat_end
     * @return
     * @throws Exception
     */
    public String transformRepeatEndJSONForHistory(JSONObject repeat_end) throws Exception {
        // "on" holds an object whose "value" is a time in milliseconds, rendered as a time string
        // for the logged-in user.
        if (repeat_end.has("on")) {
            JSONObject current_time = repeat_end.getJSONObject("on");
            Long curr_time = current_time.getLong("value");
            repeat_end.putOpt(SDPAPIUtil.getI18NString("sdp.common.capson"), ServiceDeskUtil.getTimeAsString(APIContext.getLoggedInUserId(), curr_time, null));
            repeat_end.remove("on");
        }
        if (repeat_end.has("after_occurrences")) {
            repeat_end.putOpt(SDPAPIUtil.getI18NString("after.occurrences"), repeat_end.get("after_occurrences"));
            repeat_end.remove("after_occurrences");
        }
        // The never flag keeps its value and is moved under the localized label from the
        // sdp.requests.viewrequest.noRefresh key.
        if (repeat_end.has("never")) {
            repeat_end.putOpt(SDPAPIUtil.getI18NString("sdp.requests.viewrequest.noRefresh"), repeat_end.get("never"));
            repeat_end.remove("never");
        }
        return repeat_end.toString();
    }

    /**
     * Method to check whether the user has access to work order on basis of scoping rules and the work order uses the given template
     *
     * @param sWoId
     * @param templateId
     * @return boolean
     * @throws Exception
     */
    public boolean checkMaintenanceAccessForTemplate(Long sWoId, Long templateId) throws Exception {
        //Select sworkorder and sworkorder_states data from work order table.
        SelectQuery sq = new SelectQueryImpl(Table.getTable("SWorkOrder"));
        sq.addSelectColumn(Column.getColumn("SWorkOrder", "*"));
        sq.addSelectColumn(Column.getColumn("SWorkOrderStates", "*"));
        String[] sworkorderPK = {"WORKORDERID"};
        String[] sworkorderStatesPK = {"WORKORDERID"};
        // Joins SWorkOrderStates to SWorkOrder on WORKORDERID, so both tables' columns come back
        // in one query.
        Join j1 = new Join("SWorkOrder", "SWorkOrderStates", sworkorderPK, sworkorderStatesPK, 2);
        sq.addJoin(j1);
        //Craete criteria to fetch work order data from id.
        Criteria woCR = new Criteria(Column.getColumn("SWorkOrder","WORKORDERID"), sWoId, 0);
        //Apply the user's scoping rules.
        woCR = woCR.and(applyScopingRules());
        sq.setCriteria(woCR);
        //Fetch the data and check whether the work order is available or not, if it is available check whether its template is the given template.
        DataObject woDO = ResourcesUtil.getInstance().get(sq);
        // false is returned both when the scoping rules hide the record and when the record uses
        // another template, so callers cannot tell which case occurred.
        if (woDO.containsTable("SWorkOrder")) {
            Long dbTemplateId = (Long) woDO.getFirstValue("SWorkOrder", "TEMPLATEID");
            if (dbTemplateId.equals(templateId)) {
                return true;
            }else{
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * Method for handling suspend and resume of schedule associated with maintenance
     *
     */
    public void handleMaintenanceSuspendResume(Long maintenanceId, boolean isSuspend, String comments) throws Exception {
        // Sends the comments as the operation input; a null comments value leaves the input empty.
        JSONObject inputData = new JSONObject();
        inputData.putOpt("comments", comments);
        APIResult result = null;
        // Runs the "suspend" or the "enable" convenience operation as an UPDATE on the
        // request_maintenance record.
        if (isSuspend) {
            result = SDPAPIUtil.invokeConvenienceOperation("request_maintenance", maintenanceId, null, EntityOperation.UPDATE, inputData, null, "suspend", null, Boolean.TRUE, Boolean.TRUE, Boolean.FALSE, Boolean.FALSE, null, Boolean.FALSE).result;
        } else {
            result = SDPAPIUtil.invokeConvenienceOperation("request_maintenance", maintenanceId, null, EntityOperation.UPDATE, inputData, null, "enable", null, Boolean.TRUE, Boolean.TRUE, Boolean.FALSE, Boolean.FALSE, null, Boolean.FALSE).result;
        }
        // A failed operation is only logged. Nothing is thrown, and the caller is not told.
        if (!MessageType.SUCCESS.equals(result.er.getFinalStatus())) {
            LOGGER.log(Level.SEVERE, "Exception while suspending/resuming schedule associated with request maintenance");
        }
    }

    public JSONObject getMaintenanceAdvFilterMetaInfo(JSONObject metaInfo) throws Exception {
        Long userId = APIContext.getLoggedInUserId();
        new com.adventnet.servicedesk.utils.SDResourceBundle(userId);
        // Changes the given metadata in place and returns the same object. Two fields are removed,
        // description text is capped at 250 characters, resolution is flattened, and user-defined
        // field types are adapted.
        JSONObject fieldsObj = (JSONObject) metaInfo.get("fields");
        // Fields not offered in the advanced filter.
        fieldsObj.remove("maintenancestate");
        fieldsObj.remove("service_approvers");

        // The same constraint object is attached to both description and resolution content, so
        // changing it later affects both.
        JSONObject constraintObj = new JSONObject();
        constraintObj.put("max_length", "250");
        JSONObject description = fieldsObj.getJSONObject("description");
        if (description != null) {
            description.put("constraints", constraintObj);
            fieldsObj.put("description", description);
        }
        JSONObject resolution = fieldsObj.optJSONObject("resolution");
        if (resolution != null) {
            JSONObject resolution_fields = resolution.getJSONObject("fields");
            JSONObject content = resolution_fields.getJSONObject("content");
            content.put("type", "string");
            content.put("constraints", constraintObj);
            // The nested resolution field is replaced by a single flat "resolution.content" field
            // typed as string.
            fieldsObj.put("resolution.content", content);
            fieldsObj.remove("resolution");
        }

        JSONObject udf_fields = fieldsObj.getJSONObject("udf_fields");
        JSONObject additional_fields = udf_fields.getJSONObject("fields");
        JSONObject udf_object, modifiedUdfObj;
        modifiedUdfObj = new JSONObject();
        Iterator iterator = additional_fields.keySet().iterator();
        while (iterator.hasNext()) {
            String key = (String) iterator.next();
            udf_object = additional_fields.getJSONObject(key);
            String type = udf_object.getString("type");
            // Datetime fields become date fields for filtering. The display_type set here is then
            // checked below, so a datetime field never becomes a lookup.
            if (type != null && "datetime".equalsIgnoreCase(type)) {
                udf_object.put("type", "date");
                udf_object.put("display_type", "date");
            }
            String display_type = udf_object.getString("display_type");
            // Pick List fields are offered as lookups.
            if (display_type != null && "Pick List".equalsIgnoreCase(display_type)) {
                udf_object.put("type", "lookup");
            }
            modifiedUdfObj.put(key, udf_object);
        }
        udf_fields.put("fields", modifiedUdfObj);
        fieldsObj.put("udf_fields", udf_fields);
        metaInfo.put("fields", fieldsObj);

        return metaInfo;
    }

    /**
     * Hook for subclasses to add messages for service desk exceptions; does nothing by default.
     * @param em
     * @param exception 
     */
    protected void handleMaintenanceServiceDeskException(EntityMessages em, ServiceDeskException exception) {
        // Called after generateRequest has already added its code-based message, so an override
        // sees em with that message in place.
        return;
    }
}
