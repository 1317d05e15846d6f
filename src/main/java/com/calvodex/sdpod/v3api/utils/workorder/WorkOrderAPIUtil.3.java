package com.calvodex.sdpod.v3api.utils.workorder;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.common.ProblemAndChangeUtil;
import com.adventnet.servicedesk.common.StringUtil;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WOTemplateUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.sdpod.v3api.bean.WorkOrder;
import com.calvodex.sdpod.v3api.listener.EntityEvent;
import com.calvodex.sdpod.v3api.listener.EventType;
import com.calvodex.servicedesk.sdpai.utils.AIUtil;
import com.calvodex.servicedesk.utils.CommonUtil;
import com.calvodex.servicedesk.utils.ServiceCatalogUtil;
import com.calvodex.servicedesk.utils.ServiceTemplateUtil;
import com.calvodex.servicedesk.workorder.util.WorkOrderTransientObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class WorkOrderAPIUtil {
    private static Logger logger = Logger.getLogger(WorkOrderAPIUtil.class.getName());
    private static WorkOrderUtil woUtil = null;
    private HdServiceDeskUtil hdSdUtil = null;

    /**
     * Builds a map from each resource question's key to its selected answer or answers. Cost
     * details appear only when the request, or for schedule requests the template, has cost and
     * the user may view it. A schedule request has no work order id, so the permission check gets
     * null.
     */
    private JSONObject getResourceQuestions(Long resid, DataObject personalityDO, Hashtable selectedResources, boolean isScheduleRequest) throws Exception {
        DataObject qDO = ServiceCatalogUtil.getInstance().getResourceQuestionsDO(resid);
        Iterator qiter = qDO.getRows("Resource_Question");
        JSONObject resourceQuestionJSON = new JSONObject();
        if (!qiter.hasNext()) {
            logger.log(Level.INFO, "Questions is Empty for Resource");
        }
        final boolean requestCostEnabled;
        if (!isScheduleRequest) {
            requestCostEnabled = personalityDO.getFirstValue("WorkOrder", "SERVICE_COST") != null && ServiceTemplateUtil.getInstance().isUserAllowedToViewCost((Long) personalityDO.getFirstValue("WorkOrder", "WORKORDERID"));
        } else {
            requestCostEnabled = !(ServiceTemplateUtil.getInstance().getTemplateCostDetails((Long) personalityDO.getFirstValue("SWorkOrder", "TEMPLATEID")).isEmpty()) && ServiceTemplateUtil.getInstance().isUserAllowedToViewCost(null);
        }
        while (qiter.hasNext()) {
            Row quesRow = (Row) qiter.next();
            Long qid = (Long) quesRow.get("QUESTIONID");
            JSONObject questionDetails = ServiceCatalogUtil.getInstance().getQuestionDetails(qid);
            String answerType = questionDetails.get("answerType").toString();
            String referenceBy = questionDetails.get("referenceBy").toString();
            // Per-question cost needs both the request-level permission and the question's own
            // isCostEnabled flag.
            final boolean isCostEnabled = requestCostEnabled && questionDetails.getBoolean("isCostEnabled");
            String questionKey = WOTemplateUtil.getInstance().getResourceQuestionKey(answerType, qid);
            JSONArray selectedOptions = getSelectedOptionsForResourceQuestion(personalityDO, selectedResources.get(resid), qid, isScheduleRequest);
            // A text question uses only the first stored answer. No answer, or an empty one,
            // becomes JSON null.
            if ("text".equals(answerType)) {
                String selValue = null;
                if (selectedOptions.length() != 0) {
                    selValue = selectedOptions.getJSONObject(0).get("name").toString();
                }
                JSONObject answer = new JSONObject()
                        .put("value", selValue != null && !"".equals(selValue) ? selValue : JSONObject.NULL);
                resourceQuestionJSON.put(questionKey, answer);
            } else {
                JSONArray answers = new JSONArray();
                JSONArray options = (JSONArray) questionDetails.get("options");
                boolean multiValued = "checkbox".equals(answerType);
                for (int i = 0; i < selectedOptions.length(); i++) {
                    JSONObject selOption = selectedOptions.getJSONObject(i);
                    String selValue = selOption.get("name").toString();
                    // When referenceBy is "0", options are matched by name. For a single-valued
                    // question, a stored "null", "" or "0" counts as no answer and becomes JSON
                    // null.
                    if ("0".equals(referenceBy) && !multiValued && ("null".equals(selValue) || "".equals(selValue) || "0".equals(selValue))) {
                        answers.put(JSONObject.NULL);
                    } else {
                        // Cost is removed when it may not be shown. Non-schedule answers format
                        // their stored ANSWERCOST. Schedule answers carry no cost from the mapping
                        // table, so they take it from the matched option below.
                        if (!isCostEnabled) {
                            selOption.remove("cost");
                        } else if (!isScheduleRequest) {
                            Double cost = selOption.getDouble("cost");
                            selOption.put("cost", CommonUtil.getDoubleAsStringBasedOnGlobalConfig(cost));
                        }
                        String compareKey = "0".equals(referenceBy) ? "name" : "id";
                        JSONObject matchedOption = findJSONObject(options, compareKey, selValue);
                        // A match overwrites id and name with the catalog option's values, so an
                        // answer stored by name also comes back with its option id.
                        if (matchedOption != null) {
                            selOption.put("id", matchedOption.get("id"));
                            selOption.put("name", matchedOption.get("name"));
                            if (isCostEnabled && isScheduleRequest) {
                                selOption.put("cost", CommonUtil.getDoubleAsStringBasedOnGlobalConfig(Double.valueOf(matchedOption.getDouble("cost"))));
                            }
                        }
                        // Name-referenced answers are kept even when no catalog option matches,
                        // but id-referenced answers are dropped unless a match is found.
                        if ("0".equals(referenceBy) || (!"0".equals(referenceBy) && matchedOption != null)) {
                            answers.put(selOption);
                        }
                    }
                }
                // Checkbox questions return every kept answer as an array. Other types return only
                // the first answer, or JSON null when none is kept; two stored rows for a radio
                // question yield just the first.
                if (multiValued) {
                    resourceQuestionJSON.put(questionKey, answers);
                } else {
                    resourceQuestionJSON.put(questionKey, answers.length() == 0 ? JSONObject.NULL : answers.get(0));
                }

            }
        }
        return resourceQuestionJSON;
    }

    /**
     * Returns the first element whose key equals the value, or null. Matching uses equals, so a
     * Long id never matches its String form: 5L against "5" fails.
     */
    private JSONObject findJSONObject(JSONArray data, String key, Object value) throws Exception {
        for (int i = 0; i < data.length(); i++) {
            JSONObject obj = data.getJSONObject(i);
            Object compareValue = obj.get(key);
            if (value.equals(compareValue)) {
                return obj;
            }
        }
        return null;
    }


    /**
     * Non-schedule requests read answer and cost from ResourcesQAMapping, and schedule requests
     * read only the answer from SResourcesQAMapping. The array is empty when the table is absent
     * or no row matches the mapping and question.
     */
    private JSONArray getSelectedOptionsForResourceQuestion(DataObject personalityDO, Object resourceID, Long questionID, boolean isScheduleRequest) throws Exception {
        JSONArray selectedOptions = new JSONArray();
        if (!isScheduleRequest) {
            if (personalityDO.containsTable("ResourcesQAMapping")) {
                Criteria mappingCr = new Criteria(Column.getColumn("ResourcesQAMapping", "MAPPINGID"), resourceID, 0);
                mappingCr = mappingCr.and(new Criteria(Column.getColumn("ResourcesQAMapping", "QUESTIONID"), questionID, 0));
                Iterator qIt = personalityDO.getRows("ResourcesQAMapping", mappingCr);
                while (qIt.hasNext()) {
                    Row qR = (Row) qIt.next();
                    JSONObject selectedOption = new JSONObject();
                    selectedOption.put("name", qR.get("ANSWER"));
                    selectedOption.put("cost", (Double) qR.get("ANSWERCOST"));
                    selectedOptions.put(selectedOption);
                }
            }
        } else {
            if (personalityDO.containsTable("SResourcesQAMapping")) {
                Criteria mappingCr = new Criteria(Column.getColumn("SResourcesQAMapping", "MAPPINGID"), resourceID, 0);
                mappingCr = mappingCr.and(new Criteria(Column.getColumn("SResourcesQAMapping", "QUESTIONID"), questionID, 0));
                Iterator qIt = personalityDO.getRows("SResourcesQAMapping", mappingCr);
                while (qIt.hasNext()) {
                    Row qR = (Row) qIt.next();
                    JSONObject selectedOption = new JSONObject();
                    selectedOption.put("name", qR.get("ANSWER"));
                    selectedOptions.put(selectedOption);
                }
            }
        }
        return selectedOptions;
    }

    public HashMap<String, JSONArray> getRecipientDetails(Long woID) throws Exception {
        DataObject recipientDo = woUtil.getRecipientDetailsDO(woID);
        return getRecipientDetails(recipientDo);
    }

    /**
     * Rows whose type is null or not TO, CC or BCC are ignored. CCADDRESS and TOADDRESS are always
     * present, possibly empty. BCCADDRESS is added only when it has entries and a technician is in
     * API context.
     */
    public HashMap<String, JSONArray> getRecipientDetails(DataObject recipientDo) throws Exception {
        HashMap<String, JSONArray> recipientMap = new HashMap<>();
        JSONArray ccAddress = new JSONArray();
        JSONArray toAddress = new JSONArray();
        JSONArray bccAddress = new JSONArray();
        String recipientType;
        String recipientmailID;
        if (recipientDo.containsTable("WorkOrder_Recipients")) {
            Iterator recipIterator = recipientDo.getRows("WorkOrder_Recipients");
            while (recipIterator.hasNext()) {
                Row recipientRow = (Row) recipIterator.next();
                recipientType = (String) recipientRow.get("TO_CC_BCC");
                recipientmailID = (String) recipientRow.get("RECIPIENT_EMAIL");
                if (recipientType != null && recipientType.equals("TO")) {
                    toAddress.put(recipientmailID);
                } else if (recipientType != null && recipientType.equals("CC")) {
                    ccAddress.put(recipientmailID);
                } else if (recipientType != null && recipientType.equals("BCC")) {
                    bccAddress.put(recipientmailID);
                }
            }
        }
        recipientMap.put("CCADDRESS", ccAddress);
        if(bccAddress.length()>0 && hdSdUtil.isTechnicianInAPIContext()) {
            recipientMap.put("BCCADDRESS", bccAddress);
        }
        recipientMap.put("TOADDRESS", toAddress);
        return recipientMap;
    }

    /**
     * Rewrites alias prefixes in the query criteria to real table names while keeping case
     * sensitivity. For example, alias "wo" for table WorkOrder turns "wo.STATUSID" into
     * "WorkOrder.STATUSID". Returns null when the query has no criteria.
     */
    public Criteria reConstructCriteriaForList(SelectQuery sql) {
        Criteria crit = sql.getCriteria();
        HashMap<String, String> tableAliasMap = getTableNameAliasMap(sql);
        if (crit != null) {
            String criteriaString = crit.toString();
            for (String alias : tableAliasMap.keySet()) {
                criteriaString = criteriaString.replaceAll(alias + ".", tableAliasMap.get(alias) + ".");
            }
            return new Criteria(criteriaString, crit.isCaseSensitive());
        } else {
            return null;
        }
    }

    /**
     * Tables without an alias are left out. If two tables share an alias, the later table wins.
     */
    public HashMap<String, String> getTableNameAliasMap(SelectQuery sql) {
        HashMap<String, String> tableAliasMap = new HashMap<>();
        List<Table> tables = sql.getTableList();
        for (int i = 0; i < tables.size(); i++) {
            String tableName = tables.get(i).getTableName();
            String tableAlias = tables.get(i).getTableAlias();
            if ((tableAlias != null) && (tableName != null)) {
                tableAliasMap.put(tableAlias, tableName);
            }
        }
        return tableAliasMap;
    }

    /**
     * <p><b>Abstract:</b>
     * Retrieves the deletion details for a request from the WORKORDERDELETEHISTORY table.</p>
     *
     * @param woId - The work order (request) ID for which deletion details are to be fetched
     * @return HashMap<String, Long> - A map containing deletion details with keys:
     *         "deleted_on" - Timestamp when the request was deleted
     *         "deleted_by" - User ID of the user who deleted the request;
     *         null if no details are found or fetching fails
     */
    public HashMap<String, Long> getRequestTrashDetailsMap(Long woId) {
        try{
            DataObject delObject = DataAccessUtil.getInstance().get("WORKORDERDELETEHISTORY", new Criteria(Column.getColumn("WORKORDERDELETEHISTORY", "WORKORDERID"), String.valueOf(woId), 0));
            if (delObject == null) {
                return null;
            }
            Row row = delObject.getRow("WORKORDERDELETEHISTORY");
            if (row == null) {
                return null;
            }
            HashMap<String,Long> deletionDetails = new HashMap<>();
            Long deletedDate = (Long) row.get("DELETEDDATE");
            // Only the first history row is read. A null DELETEDBY becomes "null", which
            // Long.valueOf rejects, so the catch returns null for the whole map.
            String deletedBy = String.valueOf(row.get("DELETEDBY"));
            deletionDetails.put("deleted_on", deletedDate);
            deletionDetails.put("deleted_by", Long.valueOf(deletedBy));
            return deletionDetails;
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while fetching trashed requests details");
            e.printStackTrace();
        }
        return null;
    }


    /**
     * this will add history information for delete work log
     */
    public void getHistoryForDeleteWorkLog(JSONObject worklogJson, Long userId) throws Exception {
        // Records a timer-stopped history entry that spans from the work log start time to now,
        // under the work log's request.
        DataObject historyDO = DataAccessUtil.getInstance().constructDataObject();
        JSONObject historyJSON = new JSONObject();
        historyJSON.put("message", "REQ_WORKTIMER_STOPPED");

        JSONObject dataJSON = new JSONObject();
        dataJSON.put("USER", hdSdUtil.getUserName(userId));
        dataJSON.put("FROM", worklogJson.getJSONObject("start_time").getLong("value"));
        dataJSON.put("TO", System.currentTimeMillis());
        historyJSON.put("data", dataJSON);



        Long woID = worklogJson.getJSONObject("request").getLong("id");
        Row historyRow = createWOHistoryRow(woID, userId, "TECHNICIANMARKING", System.currentTimeMillis(), historyJSON.toString());
        historyDO.addRow(historyRow);

        ResourcesUtil.getInstance().add(historyDO);
        // This must follow the add, because it reads HISTORYID from the row that add persists.
        WorkOrderUtil.getInstance().addWOHistoryDiff((Long) historyRow.get("HISTORYID"), "DESCRIPTION", historyJSON.toString());
    }

    /**
     * this will create history information for add work log
     */
    public DataObject getHistoryForAddWorkLog(DataObject worklogDO, Long userId) throws Exception {

        DataObject historyDO = DataAccessUtil.getInstance().constructDataObject();
        JSONObject historyJSON = new JSONObject();
        historyJSON.put("message", "REQ_WORKTIMER_STARTED");
        String comment = (String) worklogDO.getFirstValue("TECHNICIANMARKING", "COMMENT");
        historyJSON.put("content", comment);

        Long woID = (Long) worklogDO.getFirstValue("TECHNICIANMARKING", "WORKORDERID");

        Row historyRow = createWOHistoryRow(woID, userId, "TECHNICIANMARKING", System.currentTimeMillis(), historyJSON.toString());
        historyDO.addRow(historyRow);
        return historyDO;
    }

    /*
     * Compares the first value of a column in two data objects; a table present in only one of them counts as changed.
     */
    protected Boolean compareValuesInDO(DataObject oldDO, DataObject newDO, String tableName, String columnName) throws Exception {
        Boolean isValueChanged = false;
        if (oldDO.containsTable(tableName) && newDO.containsTable(tableName)) {
            Object oldValue = oldDO.getFirstValue(tableName, columnName);
            Object newValue = newDO.getFirstValue(tableName, columnName);
            // Values are compared by their String form, so null and the text "null" count as
            // equal, and so do 5L and "5".
            isValueChanged = !String.valueOf(oldValue).equals(String.valueOf(newValue));
        } else if (oldDO.containsTable(tableName) || newDO.containsTable(tableName)) {
            isValueChanged = true;
        }
        return isValueChanged;
    }

    /**
     * Runs only when the status is Closed. CLOSEACCEPTED is normalised to YES or NO. Null, "null",
     * blank, "false" and "no", in any case, give NO, and any other value gives YES.
     */
    protected void updateCloseAccepted(DataObject woDO) throws Exception {
        Long statusId = (Long) woDO.getFirstValue("WorkOrderStates", "STATUSID");
        if ((hdSdUtil.getStatusID("Closed")).equals(statusId)) {
            String isRequesterAckResolution = String.valueOf(woDO.getFirstValue("WorkOrderStates", "CLOSEACCEPTED"));
            if (isNullOrEmpty(isRequesterAckResolution) || isRequesterAckResolution.equalsIgnoreCase("false") || isRequesterAckResolution.equalsIgnoreCase("NO")) {
                woDO.set("WorkOrderStates", "CLOSEACCEPTED", "NO");
            } else {
                woDO.set("WorkOrderStates", "CLOSEACCEPTED", "YES");
            }
        }
    }

    private boolean isNullOrEmpty(String value) {
        if (value == null || "null".equals(value) || "".equals(value.trim())) {
            return true;
        }
        return false;
    }

    /**
     * Makes sure the work order's UDF tables each hold a row keyed by its WORKORDERID. Service
     * requests also get the service catalog table and their category's own service table.
     */
    protected void addUDFRowIfNotAvail(WorkOrder woBean, DataObject woDO) throws Exception {
        Object woID = woDO.getFirstValue("WorkOrder", "WORKORDERID");
        if (!woDO.containsTable(MDHSettings.getInstance().getDynamicTableName("WorkOrder_Fields"))) {
            addRowInDO(woDO, woID, MDHSettings.getInstance().getDynamicTableName("WorkOrder_Fields"));
        }
        if (!woDO.containsTable(MDHSettings.getInstance().getDynamicTableName("WorkOrder_Multi_Fields"))) {
            addRowInDO(woDO, woID, MDHSettings.getInstance().getDynamicTableName("WorkOrder_Multi_Fields"));
        }
        if (woBean.getIsServiceRequest()) {
            if (!woDO.containsTable(MDHSettings.getInstance().getDynamicTableName("ServiceCatalog_Fields"))) {
                addRowInDO(woDO, woID, MDHSettings.getInstance().getDynamicTableName("ServiceCatalog_Fields"));
            }
            String serviceTableName = ServiceCatalogUtil.getInstance().getServiceTable(woBean.getServiceCategoryID());
            if (!woDO.containsTable(serviceTableName)) {
                addRowInDO(woDO, woID, serviceTableName);
            }
        }

    }

    /**
     * A row is added only when the UDF definition for the table has ColumnAliases.
     */
    private void addRowInDO(DataObject woDO, Object woID, String tableName) throws Exception {
        DataObject udfDO = ServiceDeskUtil.getInstance().getUDFDO(tableName);
        if (udfDO.containsTable("ColumnAliases")) {
            Row newRow = new Row(tableName);
            newRow.set("WORKORDERID", woID);
            woDO.addRow(newRow);
        }
    }

    /**
     * A null description becomes "" for both description and short description. Otherwise the
     * cleaned description is stored, and its HTML-free text, trimmed to 500 characters, becomes
     * short_description.
     */
    protected void setDescriptionValue(WorkOrder woBean) throws Exception {
        if (woBean.getDescription() == null) {
            woBean.setDescription("");
            woBean.setShortDescription("");
        } else {
            String description = woBean.getDescription();
            description = StringUtil.getInstance().removeMSHtmlComment(description);
            description = ProblemAndChangeUtil.getInstance().getModifiedDescription(description);
            woBean.setDescription(description);
            String short_description = StringUtil.getInstance().getUnHTMLTrimmedString(description, 500);
            woBean.setValue("short_description", short_description);
        }
    }

    /**
     * On UPDATE, the bean changes are populated twice. The first pass only detects a template
     * change. The second runs after the template reset, date handling and null handling, so the
     * transient object reflects the final bean. Moving or dropping either call changes which
     * fields count as changed.
     */
    public void invokePreDBHandlingsInBean(EntityEvent event) throws Exception {
        logger.log(Level.INFO, "Inside invokePreDBHandlingsInBean method");
        WorkOrder woNewBean = (WorkOrder) event.new_beanobj;
        WorkOrder woOldBean = (WorkOrder) event.old_ro_beanobj;
        setDescriptionValue(woNewBean);

        if (EventType.UPDATE.equals(event.getType())) {
            WorkOrderTransientObject woTransObj = getWOTransientObjFromEntityEvent(event);
            woTransObj.populateChangesFromBean(woOldBean, woNewBean);
            if (woTransObj.getIsTemplateChanged()) {
                WorkOrderUpdateAPIUtil.getInstance().resetTemplateFieldsForUpdate(woOldBean, woNewBean);
            }
            WorkOrderUpdateAPIUtil.getInstance().handleDateTimeFieldsUpdateOnBean(woOldBean, woNewBean, woTransObj);
            WorkOrderUpdateAPIUtil.getInstance().handleNullValuesInBean(woNewBean, woOldBean);
            woTransObj.populateChangesFromBean(woOldBean, woNewBean);
            if (woNewBean.getAddToLinkedRequest() != null && woNewBean.getAddToLinkedRequest()) {
                woTransObj.setAddResolutionToLinkedRequests(Boolean.TRUE);
            }
        } else if (EventType.ADD.equals(event.getType())) {
            // A new request gets 0 for unset completed, resolved and responded times, before
            // category prediction sees the bean.
            if (woNewBean.getCompletedTime() == null) {
                woNewBean.setCompletedTime(new Long(0l));
            }
            if (woNewBean.getResolvedTime() == null) {
                woNewBean.setResolvedTime(new Long(0l));
            }
            if (woNewBean.getRespondedTime() == null) {
                woNewBean.setRespondedTime(new Long(0l));
            }

            logger.log(Level.INFO, "ZIA category prediction process");
            AIUtil.handleZiaCategoryPrediction(woNewBean);

        }
    }


    /**
     * The mandatory close-request fields are cached against Form_Customizer. Field names that
     * match template fields are kept. requestType becomes request_type and service becomes
     * service_category, and any other name is kept as is.
     */
    public ArrayList getCloseMandatoryFields() throws Exception {
        logger.log(Level.FINE, "Inside getCloseMandatoryFields method");
        ArrayList mandFields = null;
        ArrayList tableNames = new ArrayList();
        tableNames.add("Form_Customizer");
        mandFields = (ArrayList) CacheUtil.getFromCache("CLOSE_REQUEST_FIELDS", tableNames, false);
        if (mandFields == null) {
            synchronized (this) {
                // The cache is re-read under the lock so that threads waiting on the same instance
                // reuse the list built by the first thread. Locking is per instance, so separate
                // instances can each build it.
                mandFields = (ArrayList) CacheUtil.getFromCache("CLOSE_REQUEST_FIELDS", tableNames, false);
                if (mandFields == null) {
                    mandFields = new ArrayList();
                    //getting the close request mandatory fields and putting it into a object
                    Criteria closeReqCrit = new Criteria(Column.getColumn("Form_Customizer", "FORM_NAME"), "CloseRequest", 0);
                    Criteria mandCrit = new Criteria(Column.getColumn("Form_Customizer", "MANDATORY"), Boolean.valueOf(true), 0);
                    closeReqCrit = closeReqCrit.and(mandCrit);
                    DataObject crDO = DataAccessUtil.getInstance().get("Form_Customizer", closeReqCrit);
                    ArrayList templateDefaultFields = getAllKeysForTemplateFields(null);
                    Iterator fcIter = crDO.getRows("Form_Customizer");
                    Row frow;
                    String fName;
                    while (fcIter.hasNext()) {
                        frow = (Row) fcIter.next();
                        fName = (String) frow.get("FIELD_NAME");
                        if (templateDefaultFields.contains(fName)) {
                            mandFields.add(fName);
                        } else if ("requestType".equalsIgnoreCase(fName)) {
                            mandFields.add("request_type");
                        } else if ("service".equalsIgnoreCase(fName)) {
                            mandFields.add("service_category");
                        } else if ("timespent".equalsIgnoreCase(fName)) {
                            mandFields.add(fName);
                        } else if ("tasks".equalsIgnoreCase(fName)) {
                            mandFields.add(fName);
                        } else if ("checklists".equalsIgnoreCase(fName)) {
                            mandFields.add(fName);
                        } else {
                            mandFields.add(fName);
                        }
                    }
                    //adding the mandFields into cache
                    CacheUtil.addToCache("CLOSE_REQUEST_FIELDS", mandFields, tableNames);
                }
            }
        }

        return mandFields;
    }

}
