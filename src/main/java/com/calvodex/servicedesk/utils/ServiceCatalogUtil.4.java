package com.calvodex.servicedesk.utils;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.util.SDCacheUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.calvodex.servicedesk.sdpapi.v2.executor.resources.ResourceQuestionUtil;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class ServiceCatalogUtil {
    private static Logger logger = Logger.getLogger(ServiceCatalogUtil.class.getName());

    /**
     * Only one row's NOTIFICATIONID is read, so the template is expected to have at least one
     * ServiceApproverMapping row.
     */
    public Long getNotificationID(Long requestTemplate, Long requesterId) throws Exception {
        SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("ServiceApproverMapping"));
        Criteria criteria = new Criteria(Column.getColumn("ServiceApproverMapping", "SERVICETEMPLATEID"), new Long(requestTemplate.longValue()), 0);
        sq.setCriteria(criteria);
        sq.addSelectColumn(Column.getColumn("ServiceApproverMapping", "NOTIFICATIONID"));
        sq.addSelectColumn(Column.getColumn("ServiceApproverMapping", "SERVICEAPPROVERID"));
        DataObject dob = DataAccessUtil.getInstance().get(sq);
        Row row = dob.getRow("ServiceApproverMapping");
        return (Long)row.get("NOTIFICATIONID");
    }


    public String getNextAvialableQuestionFieldName() throws Exception {
        String fieldName = null;
        SelectQuery sql = new SelectQueryImpl(Table.getTable("Questions"));
        sql.addSelectColumn(Column.getColumn("Questions", "QUESTIONID"));
        sql.addSelectColumn(Column.getColumn("Questions", "FIELDNAME"));
        // Sorting QUESTIONID descending and keeping only the first row reads the newest question.
        // Its FIELDNAME is taken to hold the highest number handed out so far.
        sql.addSortColumn(new SortColumn(Column.getColumn("Questions", "QUESTIONID"), Boolean.FALSE.booleanValue()));
        sql.setRange(new Range(0, 1));
        DataObject qDO = DataAccessUtil.getInstance().get(sql);
        // When no question exists yet, numbering starts at QUDF_1.
        if (qDO.isEmpty() && !qDO.containsTable("Questions")) {
            fieldName = "QUDF_1";
        } else {
            String oldFldName = (String)qDO.getValue("Questions", "FIELDNAME", (Criteria)null);
            logger.log(Level.FINE, "oldFldName : {0} num: {1}", new Object[]{oldFldName, oldFldName.substring(5)});
            // Field names follow the pattern QUDF_<n>, and substring(5) drops the five-character
            // "QUDF_" prefix. For example, "QUDF_12" gives 12, so the next name is "QUDF_13". A
            // stored name that does not fit this pattern makes parseInt throw
            // NumberFormatException.
            int num = Integer.parseInt(oldFldName.substring(5));
            ++num;
            fieldName = "QUDF_" + num;
        }

        return fieldName;
    }


    private SelectQuery getQuestionDetailsSQL(Long questionId) {
        SelectQuery sql = new SelectQueryImpl(Table.getTable("Questions"));
        Join joinOpts = new Join("Questions", "Question_Options", new String[]{"QUESTIONID"}, new String[]{"QUESTIONID"}, 1);
        Join joinPrdOpts = new Join("Questions", "Question_Component_Options", new String[]{"QUESTIONID"}, new String[]{"QUESTIONID"}, 1);
        Join joinPrdCost = new Join("Question_Component_Options", "ComponentDefinition", new String[]{"PRODUCTID"}, new String[]{"COMPONENTID"}, 1);
        Join joinSWOpts = new Join("Questions", "Question_Software_Options", new String[]{"QUESTIONID"}, new String[]{"QUESTIONID"}, 1);
        Join joinSWCost = new Join("Question_Software_Options", "SoftwareList", new String[]{"SOFTWAREID"}, new String[]{"SOFTWAREID"}, 1);
        Join joinProImg = new Join("ComponentDefinition", "ComponentIcons", new String[]{"COMPONENTID"}, new String[]{"COMPONENTID"}, 1);
        Join joinSWImg = new Join("SoftwareList", "SoftwareImages", new String[]{"SOFTWAREID"}, new String[]{"SOFTWAREID"}, 1);
        sql.addJoin(joinOpts);
        sql.addJoin(joinPrdOpts);
        sql.addJoin(joinPrdCost);
        sql.addJoin(joinSWOpts);
        sql.addJoin(joinSWCost);
        sql.addJoin(joinProImg);
        sql.addJoin(joinSWImg);
        sql.addSelectColumn(Column.getColumn("Questions", "*"));
        sql.addSelectColumn(Column.getColumn("Question_Options", "*"));
        sql.addSelectColumn(Column.getColumn("Question_Component_Options", "*"));
        sql.addSelectColumn(Column.getColumn("ComponentDefinition", "COMPONENTID"));
        sql.addSelectColumn(Column.getColumn("ComponentDefinition", "COMPONENTNAME"));
        sql.addSelectColumn(Column.getColumn("ComponentDefinition", "COST"));
        sql.addSelectColumn(Column.getColumn("ComponentDefinition", "COMMENTS"));
        sql.addSelectColumn(Column.getColumn("ComponentIcons", "*"));
        sql.addSelectColumn(Column.getColumn("Question_Software_Options", "*"));
        sql.addSelectColumn(Column.getColumn("SoftwareList", "SOFTWAREID"));
        sql.addSelectColumn(Column.getColumn("SoftwareList", "SOFTWARENAME"));
        sql.addSelectColumn(Column.getColumn("SoftwareList", "COST"));
        sql.addSelectColumn(Column.getColumn("SoftwareList", "DESCRIPTION"));
        sql.addSelectColumn(Column.getColumn("SoftwareImages", "*"));
        Criteria cri = new Criteria(Column.getColumn("Questions", "QUESTIONID"), questionId, 0);
        sql.setCriteria(cri);
        List list = new ArrayList(3);
        // Each option table is sorted by its own SORTINDEX, so options come back in their
        // configured order.
        list.add(new SortColumn(Column.getColumn("Question_Options", "SORTINDEX"),true));
        list.add(new SortColumn(Column.getColumn("Question_Component_Options", "SORTINDEX"),true));
        list.add(new SortColumn(Column.getColumn("Question_Software_Options", "SORTINDEX"),true));
        sql.addSortColumns(list);
        logger.log(Level.FINE, "getQuestionDetailsSQL >> {0}", sql);
        return sql;
    }

    public DataObject getQuestionDOWithOptions(Long questionId) throws Exception {
        DataObject qDO = null;
        // Each question's details are cached under their own key, built from the question ID.
        String cacheKey = "CATALOG_QUESTION_DETAILS_QID_"+questionId;
        Object qObj = SDCacheUtil.getFromCache(cacheKey);
        if(qObj != null) {
            qDO = (DataObject)qObj;
        } else {
            SelectQuery sql = getQuestionDetailsSQL(questionId);
            qDO = DataAccessUtil.getInstance().get(sql);
            // This list names every table that getQuestionDetailsSQL reads and is registered with
            // the cache entry. Keep the two in step when a join is added or removed.
            ArrayList tablesList = new ArrayList();
            tablesList.add("Questions");
            tablesList.add("Question_Component_Options");
            tablesList.add("ComponentDefinition");
            tablesList.add("Question_Options");
            tablesList.add("Question_Software_Options");
            tablesList.add("SoftwareList");
            tablesList.add("ComponentIcons");
            tablesList.add("SoftwareImages");
            SDCacheUtil.addToCache(cacheKey, qDO, tablesList);
        }
        return qDO;
    }

    public Row getManualOptionRow(Long questionId, Long optionId) throws Exception {
        DataObject qnDao = getQuestionDOWithOptions(questionId);
        // Searches the cached question DataObject instead of running a new query.
        Criteria optionCrit = new Criteria(Column.getColumn("Question_Options", "UID"), optionId, 0);
        Row optionRow = qnDao.getRow("Question_Options", optionCrit);
        return optionRow;
    }


    public DataObject getQuestionDO() throws Exception {
        // All questions are cached as one DataObject under a single fixed key, sorted by question
        // text.
        Object qObj = SDCacheUtil.getFromCache("QUESTIONS_DO");
        DataObject qnDO = null;
        if(qObj != null) {
            qnDO = (DataObject)qObj;
        } else {
            ArrayList qTablesList = new ArrayList();
            qTablesList.add("Questions");
            SelectQuery qnSql = new SelectQueryImpl(Table.getTable("Questions"));
            qnSql.addSelectColumn(Column.getColumn("Questions", "*"));
            qnSql.addSortColumn(new SortColumn(Column.getColumn("Questions", "QUESTION"),true));
            qnDO = DataAccessUtil.getInstance().get(qnSql);
            SDCacheUtil.addToCache("QUESTIONS_DO", qnDO, qTablesList);
        }
        return qnDO;
    }


    private JSONObject getQuestionDetailsAsJSONObject(Long questionId) throws Exception {
        DataObject qDO = getQuestionDOWithOptions(questionId);
        Row questionRow = qDO.getFirstRow("Questions");
        Long questionID = (Long)questionRow.get("QUESTIONID");
        String question = (String)questionRow.get("QUESTION");
        String answerType = (String)questionRow.get("TYPE");
        String fieldName = (String)questionRow.get("FIELDNAME");
        Long referenced = (Long)questionRow.get("REFERENCED");
        // IS_COST_ENABLED, HAS_IMAGES and IS_PII must not be null, because unboxing a null Boolean
        // throws NullPointerException. REFERENCED must not be null either, because toString is
        // called on it below.
        boolean hasCost = ((Boolean)questionRow.get("IS_COST_ENABLED")).booleanValue();
        boolean hasImages = ((Boolean)questionRow.get("HAS_IMAGES")).booleanValue();
        boolean isPII = ((Boolean)questionRow.get("IS_PII")).booleanValue();
        JSONArray options = new JSONArray();
        // Text questions carry an empty options array. The answer type is compared ignoring case
        // here.
        if(!"text".equalsIgnoreCase(answerType)) {
            OPTIONTYPE optionType = determineOptionType(referenced);
            options = this.getQuestionOptions(qDO, optionType);
        }

        JSONObject questionJSON = new JSONObject();
        questionJSON.put("qid", questionID.toString());
        questionJSON.put("question", question);
        questionJSON.put("answerType", answerType);
        questionJSON.put("referenceBy", referenced.toString());
        questionJSON.put("fieldName", fieldName);
        questionJSON.put("isPII", isPII);
        questionJSON.put("isCostEnabled", hasCost);
        questionJSON.put("hasImages", hasImages);
        questionJSON.put("options", options);
        return questionJSON;
    }

    public JSONObject getQuestionDetails(Long questionId) throws Exception {
        return getQuestionDetailsAsJSONObject(questionId);
    }


    public JSONObject getServiceResources(Long serviceID) throws Exception {
        JSONObject catResJson = new JSONObject();
        catResJson.put("serviceid", serviceID);
        ArrayList resList = new ArrayList(4);
        DataObject crDO = ResourceQuestionUtil.getInstance().getCataLogResourcesQuestionsDO(serviceID, true);
        logger.log(Level.FINE, "getServiceResources() - crDO:: {0}", crDO);
        // With no CatalogResource rows, the result holds an empty resources list.
        if(crDO.containsTable("CatalogResource")) {
            Iterator iter = crDO.getRows("CatalogResource");

            while(iter.hasNext()) {
                Row resRow = (Row)iter.next();
                Long resid = (Long)resRow.get("UID");
                String title = (String)resRow.get("TITLE");
                String description = (String)resRow.get("DESCRIPTION");
                // Every catalog resource must have a ResourceTemplateMapping row, or reading its
                // order and column fails.
                Row resTempRow = crDO.getRow("ResourceTemplateMapping", new Criteria(Column.getColumn("ResourceTemplateMapping", "RESOURCEID"), resid, 0));
                Integer resOrder = (Integer)resTempRow.get("RESOURCE_ORDER");
                Integer resColumn = (Integer)resTempRow.get("RESOURCE_COLUMN");
                Boolean isExpendable = (Boolean)resRow.get("IS_EXPENDABLE");
                // FIXED must not be null, because it is unboxed.
                Boolean fixed = ((Boolean)resRow.get("FIXED")).booleanValue();
                Boolean optional = (Boolean)resRow.get("IS_OPTIONAL");
                ArrayList qList = new ArrayList(4);
                // Fixed resources are listed without questions.
                if(!fixed.booleanValue()) {
                    DataObject qDO = ResourceQuestionUtil.getInstance().getCataLogResourcesQuestionsDO(serviceID, true);
                    logger.log(Level.FINE, "getServiceResources() - qDO:: {0}", qDO);
                    Iterator qiter = qDO.getRows("Resource_Question");

                    while(qiter.hasNext()) {
                        Row qR = (Row)qiter.next();
                        Long qid = (Long)qR.get("QUESTIONID");
                        JSONObject qJson = getQuestionDetails(qid);
                        qJson.put("quescolumn", (Integer)qR.get("QUESTION_COLUMN"));
                        qJson.put("quesorder", (Integer)qR.get("QUESTION_ORDER"));
                        qList.add(qJson);
                    }
                }

                JSONObject resJson = new JSONObject();
                resJson.put("id", resid);
                resJson.put("title", title);
                resJson.put("description", description);
                resJson.put("rescolumn", resColumn);
                resJson.put("resorder", resOrder);
                resJson.put("isexpendable", isExpendable);
                resJson.put("fixed", fixed);
                resJson.put("optional", optional);
                resJson.put("questions", qList);
                resList.add(resJson);
            }
        }

        catResJson.put("resources", resList);
        logger.log(Level.FINE, "getServiceResources JSON data : \n{0}", catResJson);
        return catResJson;
    }

    public SelectQuery getCataLogResourcesSQL(Long serviceID) {
        SelectQuery sql = new SelectQueryImpl(Table.getTable("CatalogResource"));
        Join resJoin = new Join("CatalogResource", "ResourceTemplateMapping", new String[0], new String[0], 1);
        sql.addJoin(resJoin);
        sql.setCriteria(new Criteria(Column.getColumn("ResourceTemplateMapping", "TEMPLATEID"), serviceID, 0));
        sql.addSelectColumn(Column.getColumn("CatalogResource", "*"));
        sql.addSelectColumn(Column.getColumn("ResourceTemplateMapping", "*"));
        List list = new ArrayList(2);
        // Sorting by column and then by order returns resources in their layout position.
        list.add(new SortColumn(Column.getColumn("ResourceTemplateMapping", "RESOURCE_COLUMN"),true));
        list.add(new SortColumn(Column.getColumn("ResourceTemplateMapping", "RESOURCE_ORDER"),true));
        sql.addSortColumns(list);
        logger.log(Level.FINE, "getCataLogResourcesSQL sql : \n{0}", sql);
        return sql;
    }

    public SelectQuery getResourceQuestionsSQL(Long resid) {
        SelectQuery sql = new SelectQueryImpl(Table.getTable("Resource_Question"));
        sql.setCriteria(new Criteria(Column.getColumn("Resource_Question", "CatResID"), resid, 0));
        sql.addSelectColumn(Column.getColumn("Resource_Question", "*"));
        List list = new ArrayList(2);
        // Sorting by column and then by order returns questions in their layout position.
        list.add(new SortColumn(Column.getColumn("Resource_Question", "QUESTION_COLUMN"),true));
        list.add(new SortColumn(Column.getColumn("Resource_Question", "QUESTION_ORDER"),true));
        sql.addSortColumns(list);
        logger.log(Level.FINE, "getResourceQuestionsSQL sql : \n{0}", sql);
        return sql;
    }


    public JSONObject getWorkOrderResources(Long serviceID, Long workOrderId, boolean forDetails) throws Exception {
        // Reads the tables for ordinary requests, not scheduled ones.
        return getWorkOrderResources(serviceID, workOrderId, forDetails, false);
    }

    public JSONObject getWorkOrderResources(Long serviceID, Long workOrderId, boolean forDetails, boolean scheduleRequest) throws Exception {
        DataObject crDO = ResourceQuestionUtil.getInstance().getCataLogResourcesQuestionsDO(serviceID, false);
        return getWorkOrderResourcesFromDO(crDO, serviceID, workOrderId, forDetails, scheduleRequest);
    }

    public JSONObject getWorkOrderResourcesFromDO(DataObject crDO, Long serviceID, Long workOrderId, boolean forDetails, boolean scheduleRequest) throws Exception {
        JSONObject catResJson = new JSONObject();
        catResJson.put("serviceid", serviceID);
        ArrayList resList = new ArrayList(4);

        String woResources = "WO_Resources";
        String resourcesQAMapping = "ResourcesQAMapping";
        // Scheduled requests keep their resources and answers in separate tables. Every later
        // lookup uses these two names, so both must be switched together.
        if(scheduleRequest) {
            woResources = "SWO_Resources";
            resourcesQAMapping = "SResourcesQAMapping";
        }

        // Maps a resource ID to the UID of its work order resource row. Hashtable rejects null
        // keys and values, so RESOURCEID and UID must be set on every row that passes the filter.
        Hashtable selectedResources = new Hashtable();
        if(workOrderId != null) {
            DataObject woResourcesDo = this.getWOResourcesDO(workOrderId, scheduleRequest);
            if(woResourcesDo.containsTable(woResources)) {
                Iterator it = woResourcesDo.getRows(woResources);
                while(it.hasNext()) {
                    Row r = (Row)it.next();
                    // Scheduled requests count every stored resource as selected. Ordinary
                    // requests count only rows whose REQUESTED value is true, and a null REQUESTED
                    // value throws here.
                    if(scheduleRequest || r.get("REQUESTED").equals(true)) {
                        Long resourceId = (Long)r.get("RESOURCEID");
                        selectedResources.put(resourceId, r.get("UID"));
                    }
                }
            }
        }

        // With no mapping rows, the result holds an empty resources list.
        if(crDO.containsTable("ResourceTemplateMapping")) {
            Iterator iter = crDO.getRows("ResourceTemplateMapping");

            while(iter.hasNext()) {
                Row resTemplateRow = (Row)iter.next();
                Integer resOrder = (Integer)resTemplateRow.get("RESOURCE_ORDER");
                Integer resColumn = (Integer)resTemplateRow.get("RESOURCE_COLUMN");
                Long resid = (Long)resTemplateRow.get("RESOURCEID");
                // Title, description and flags come from the shared resources DataObject. Only
                // order and column come from the template mapping.
                DataObject resDO = ResourceQuestionUtil.getInstance().getServiceResourcesDO();
                Row resRow = resDO.getRow("CatalogResource", new Criteria(Column.getColumn("CatalogResource", "UID"), resid, 0));
                String title = (String)resRow.get("TITLE");
                String description = (String)resRow.get("DESCRIPTION");
                Boolean isExpendable = (Boolean)resRow.get("IS_EXPENDABLE");
                Boolean fixed = ((Boolean)resRow.get("FIXED")).booleanValue();
                Boolean optional = (Boolean)resRow.get("IS_OPTIONAL");
                ArrayList qList = new ArrayList(4);
                if(!fixed.booleanValue()) {
                    DataObject qDO = null;
                    Criteria q_crit = null;
                    // If the passed DataObject does not carry Resource_Question, questions are
                    // loaded for this resource alone and read without a filter. Otherwise the
                    // shared rows are narrowed to this resource by CatResID.
                    if(!crDO.containsTable("Resource_Question")) {
                        qDO = getResourceQuestionsDO(resid);
                    } else {
                        qDO = crDO;
                        q_crit = new Criteria(Column.getColumn("Resource_Question", "CatResID"), resid, 0);
                    }
                    Iterator qiter = qDO.getRows("Resource_Question", q_crit);
                    if(!qiter.hasNext()) {
                        // a non-fixed resource without questions is left out of the result
                        logger.log(Level.INFO, "Questions is Empty for Resource : {0}", title);
                        continue;
                    } else {
                        while(qiter.hasNext()) {
                            Row quesRow = (Row)qiter.next();
                            Long qid = (Long)quesRow.get("QUESTIONID");
                            JSONObject qJson = getQuestionDetails(qid);
                            qJson.put("quescolumn", (Integer)quesRow.get("QUESTION_COLUMN"));
                            qJson.put("quesorder", (Integer)quesRow.get("QUESTION_ORDER"));
                            JSONArray selectedOptions = new JSONArray();
                            if(workOrderId != null) {
                                // For a resource that was not selected, mappingId is null and is
                                // passed on unchanged.
                                Long mappingId = (Long)selectedResources.get(resid);
                                DataObject qData = this.getResourcesQAMappingDO(mappingId,qid,scheduleRequest);
                                // A question with no stored answer gets an empty selectedOptions
                                // array.
                                if(qData.containsTable(resourcesQAMapping)) {
                                    String answerType = qJson.getString("answerType");
                                    // Text answers are returned as plain values. Checkbox answers
                                    // become one value object per stored row. Any other type uses
                                    // only the first stored row.
                                    if ("text".equals(answerType)) {
                                        Row answerRow = qData.getFirstRow(resourcesQAMapping);
                                        selectedOptions.put(answerRow.get("ANSWER"));
                                    } else if ("checkbox".equals(answerType)) {
                                        Iterator qIt = qData.getRows(resourcesQAMapping);
                                        while(qIt.hasNext()) {
                                            Row qR = (Row)qIt.next();
                                            JSONObject selectOptionObj = new JSONObject();
                                            String selectedOptionValue = (String)qR.get("ANSWER");
                                            selectOptionObj.put("value",selectedOptionValue);
                                            // Only ordinary requests carry a cost with each
                                            // answer.
                                            if(!scheduleRequest) {
                                                //cost is available only for request resources
                                                selectOptionObj.put("cost", CommonUtil.getDoubleAsStringBasedOnGlobalConfig((Double)qR.get("ANSWERCOST")));
                                            }
                                            selectedOptions.put(selectOptionObj);
                                        }
                                    } else {
                                        Row answerRow = qData.getFirstRow(resourcesQAMapping);
                                        JSONObject selectOptionObj = new JSONObject();
                                        selectOptionObj.put("value",answerRow.get("ANSWER"));
                                        if(!scheduleRequest) {
                                            //cost is available only for request resources
                                            selectOptionObj.put("cost", CommonUtil.getDoubleAsStringBasedOnGlobalConfig((Double)answerRow.get("ANSWERCOST")));
                                        }
                                        selectedOptions.put(selectOptionObj);
                                    }
                                }
                            }
                            qJson.put("selectedOptions",selectedOptions);
                            qList.add(qJson);
                        }
                    }
                }

                JSONObject resJson = new JSONObject();
                resJson.put("id", resid);
                resJson.put("title", title);
                resJson.put("description", description);
                resJson.put("rescolumn", resColumn);
                resJson.put("resorder", resOrder);
                resJson.put("isexpendable", isExpendable);
                resJson.put("fixed", fixed);
                resJson.put("optional", optional);
                resJson.put("questions", qList);
                // workOrderId is null when only the catalog layout is wanted.
                resJson.put("workOrderId", workOrderId);
                // A resource counts as requested only if it passed the REQUESTED filter above.
                if(selectedResources.containsKey(resid)) {
                    resJson.put("requested", true);
                } else {
                    resJson.put("requested", false);
                }
                resList.add(resJson);
            }
        }

        catResJson.put("resources", resList);
        catResJson.put("details", forDetails);
        logger.log(Level.FINE, "getServiceResources JSON data : \n{0}", catResJson.toString(2));
        return catResJson;
    }


    /**
     * Returns false when the template list is missing or has no row for this template. userId is
     * not read. A null ASSIGNTECHIFAPPROVED value fails when it is cast to boolean.
     */
    public boolean isAssignTechIfApprovedEnabled(Long requestTemplate, Long userId) throws Exception {
        boolean isEnabled = false;
        DataObject reqTemplateDo = getTemplatesDO();
        Criteria c = new Criteria(Column.getColumn("RequestTemplate_List", "TEMPLATEID"), requestTemplate, 0);
        if(reqTemplateDo != null) {
            Row r = reqTemplateDo.getRow("RequestTemplate_List", c);
            if(r != null) {
                isEnabled = (boolean)r.get("ASSIGNTECHIFAPPROVED");
            }
        }
        return isEnabled;
    }

    public boolean isAssignTechIfApprovedEnabled(Long requestTemplate, Long userId, Long accountId) throws Exception {
        boolean isEnabled = false;

            return isEnabled;
    }

    /**
     * Returns false when the template list is missing or has no row for this template. A null
     * IS_CATALOG_TEMPLATE value fails when it is cast to boolean.
     */
    public boolean isCatalogTemplate(Long templateID) throws Exception {
        boolean isCatalog = false;
        DataObject reqTemplateDo = getTemplatesDO();
        Criteria c = new Criteria(Column.getColumn("RequestTemplate_List", "TEMPLATEID"), templateID, 0);
        if(reqTemplateDo != null) {
            Row r = reqTemplateDo.getRow("RequestTemplate_List", c);
            if(r != null) {
                isCatalog = (boolean)r.get("IS_CATALOG_TEMPLATE");
            }
        }
        return isCatalog;

    }

    /**
     * workOrderId must not be null, because longValue is called on it.
     */
    public boolean isServiceRequest(Long workOrderId) throws Exception {
        boolean isCatalog = false;
            isCatalog = (boolean) WorkOrderUtil.getInstance().getRequestValue("WorkOrder", "IS_CATALOG_TEMPLATE", workOrderId.longValue(), "WORKORDERID");
            return isCatalog;
    }
}
