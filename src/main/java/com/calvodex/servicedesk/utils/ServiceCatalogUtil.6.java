package com.calvodex.servicedesk.utils;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WOTemplateUtil;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ServiceCatalogUtil {

    private static Logger logger = Logger.getLogger(ServiceCatalogUtil.class.getName());

    private ArrayList getTemplates(String operation, Long serviceID, String searchStr, String fromAttr) throws Exception {
        ArrayList templateList = null;
        // valueOf throws for an unknown name. The names INCIDENT_SEARCH, SERVICEREQUEST_SEARCH and
        // MERGEDREQUEST_SEARCH search "incident", "service" and "all" items. Any other constant
        // returns null.
        switch (SSPOperations.valueOf(operation)) {
            case INCIDENT_SEARCH:
                templateList = (ArrayList) ServiceCatalogUtil.getInstance().searchServiceItems(serviceID, searchStr, "incident");
                break;
            case SERVICEREQUEST_SEARCH:
                templateList = (ArrayList) ServiceCatalogUtil.getInstance().searchServiceItems(serviceID, searchStr, "service");
                break;
            case MERGEDREQUEST_SEARCH:
                templateList = (ArrayList) ServiceCatalogUtil.getInstance().searchServiceItems(serviceID, searchStr, "all");
                break;
        }
        return templateList;
    }

    public boolean isRedirectedToNewRequest() {
        boolean isRedirected = false;
        // The user is redirected only when neither incident templates (other than the default) nor
        // service templates are available.
        isRedirected = !isIncidentTemplatesAvailable() && !isServiceTemplatesAvailable();
        return isRedirected;
    }

    public boolean isDefaultTemplateAssocToSCategory() {
        try {
            JSONObject userTemplates = getUserServiceTemplates("incident");
            if (userTemplates.length() != 0) {
                JSONArray servicesArray = userTemplates.getJSONArray("service_categories");
                for (int i = 0; i < servicesArray.length(); i++) {
                    JSONObject serviceJSON = servicesArray.getJSONObject(i);
                    JSONArray templatesArray = serviceJSON.getJSONArray("request_templates");
                    for (int j = 0; j < templatesArray.length(); j++) {
                        JSONObject templateJSON = templatesArray.getJSONObject(j);
                        // This is true only for a template named "Default Request" inside a
                        // category whose id is not "-1". Any exception leads to false.
                        if(!serviceJSON.get("id").equals("-1") && templateJSON.get("name").equals("Default Request"))
                            return true;
                    }
                }
            }
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception occured in isDefaultTemplateAssocToCategory()", ex);
            ex.printStackTrace();
        }
        return false;
    }

    /**
     * This method is used to identify whether templates are available or not for this user.
     * If templateId is specified this method will check whether any other template available apart from this template for this user.
     * it will return true only if some other template available in the respective module.
     *
     * @param userId
     * @param module
     * @param templateId
     * @return true if templates available, else false
     */
    public boolean isTemplatesAvailable(Long userId, String module, Long templateId) {
        try {
            // When the service catalog module is disabled, this returns false before any user
            // lookup.
            if ("service".equals(module) && !isServiceCatalogModuleEnabled()) {
                return false;
            }

            // A null userId means the current user.
            if(userId == null){
                userId = ServiceDeskUtil.getInstance().getUserId();
            }

            JSONObject userTemplates = getUserServiceTemplates(userId, null, module);

            if (userTemplates.length() != 0) {
                JSONArray servicesArray = userTemplates.getJSONArray("service_categories");
                for (int i = 0; i < servicesArray.length(); i++) {
                    JSONObject serviceJSON = servicesArray.getJSONObject(i);
                    JSONArray templatesArray = serviceJSON.getJSONArray("request_templates");

                    if (templatesArray.length() > 0) {
                        // With no template id, any category that has a template is enough.
                        // Otherwise the result is true as soon as some template has a different
                        // id. For example, templates [5] with templateId 5 give false, and [5,7]
                        // give true.
                        if (templateId == null) {
                            return true;
                        } else {
                            for (int j = 0; j < templatesArray.length(); j++) {
                                JSONObject templateObj = templatesArray.getJSONObject(j);
                                if (templateObj.getLong("id") != templateId) {
                                    return true;
                                }
                            }
                        }
                    }
                }
            }
            return false;
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception occured in isTemplatesAvailable()", ex);
            return false;
        }
    }

    /**
     * This method is used to identify whether templates are available or not for this user for incidents.
     * it will return true only if some other template available in incidents.
     *
     * @return true if incident templates available, else false
     */
    public boolean isIncidentTemplatesAvailable() {
        try {
            // Passing the default template id excludes it, so a user who can only see the default
            // incident template counts as having none.
            return isTemplatesAvailable(null, "incident", WOTemplateUtil.getInstance().getDefaultTemplateID());
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception occured in isTemplatesAvailable()", ex);
            return false;
        }
    }

    /**
     * This method is used to identify whether templates are available or not for this user for service requests.
     * it will return true only if some other template available in service request.
     *
     * @return true if service templates available, else false
     */
    public boolean isServiceTemplatesAvailable() {
        return isTemplatesAvailable(null, "service", null);
    }

    public Long checkResourcesCount(Long serviceID) throws Exception {
        DataObject crDO = null;
        Long resCount = 0L;
        SelectQuery sql = new SelectQueryImpl(Table.getTable("CatalogResource"));
        Join resTempJoin = new Join("CatalogResource", "ResourceTemplateMapping", new String[]{"UID"}, new String[]{"RESOURCEID"}, 1);
        sql.addJoin(resTempJoin);
        Criteria crit = new Criteria(Column.getColumn("ResourceTemplateMapping", "TEMPLATEID"), serviceID, 0);
        crit = crit.and(new Criteria(Column.getColumn("ResourceTemplateMapping", "RESOURCE_COLUMN"), 1, 0));
        sql.setCriteria(crit);
        sql.addSelectColumn(Column.getColumn("CatalogResource", "*"));
        sql.addSelectColumn(Column.getColumn("ResourceTemplateMapping", "*"));

        crDO = DataAccessUtil.getInstance().get(sql);
        logger.log(Level.FINE, "checkResourcesCount crDO : \n{0}", crDO);
        // Only CatalogResource rows that survive the join and both criteria are counted.
        Long resCountInDB = (long) crDO.size("CatalogResource");
        logger.log(Level.FINE, "checkResourcesCount resCountInDB: {0}", resCountInDB);
        if (resCountInDB > 0) {
            resCount = resCountInDB;
        }
        logger.log(Level.FINE, "checkResourcesCount resCount: {0}", resCount);
        // The result is always one more than the number of matching CatalogResource rows. For
        // example, 3 rows give 4 and no rows give 1.
        return (resCount + 1);
    }

    public void reorderQuestionsIndex(Long resourceID) throws Exception {
        DataObject qDO1 = null;
        qDO1 = getResourceQuestionsDO(resourceID);
        // The rows are renumbered on a clone of the fetched DataObject, and only that clone is
        // passed to update.
        DataObject qDO = (DataObject) qDO1.clone();

        Integer lastQuestionColumnNum = 1;
        Integer quesOrder = 1;

        Iterator qiter = qDO.getRows("Resource_Question");
        while (qiter.hasNext()) {
            Row qRow = (Row) qiter.next();
            Integer currentQuestionColumnNum = (Integer) qRow.get("QUESTION_COLUMN");
            // The numbering restarts at 1 whenever QUESTION_COLUMN differs from the previous row,
            // so rows must arrive grouped by column. For example, columns 1,1,2,2 get orders
            // 1,2,1,2, but 1,2,1 get 1,1,1. Every row needs a non-null QUESTION_COLUMN.
            if (currentQuestionColumnNum.compareTo(lastQuestionColumnNum) != 0) {
                quesOrder = 1;
                lastQuestionColumnNum = currentQuestionColumnNum;
            }
            qRow.set("QUESTION_ORDER", quesOrder++);
            qDO.updateRow(qRow);
        }
        logger.log(Level.FINE, "reorderQuestionsIndex - qDO " + " before updation " + "{0}", qDO);
        qDO = ResourcesUtil.getInstance().update(qDO);
    }

    public int getResourceViewTypeForTemplate(Long requestTemplate) throws Exception {
        // Without a templates DataObject or a matching row, the view type stays 1.
        int resourceViewType = 1;
        DataObject reqTemplateDo = getTemplatesDO();
        Criteria c = new Criteria(Column.getColumn("RequestTemplate_List", "TEMPLATEID"), requestTemplate, 0);
        if (reqTemplateDo != null) {
            Row r = reqTemplateDo.getRow("RequestTemplate_List", c);
            if (r != null) {
                // RESOURCE_VIEW must be stored as a non-null Integer.
                resourceViewType = ((Integer) r.get("RESOURCE_VIEW")).intValue();
                logger.log(Level.FINE, "getResourceViewTypeForTemplate - resourceViewType::{0}", resourceViewType);
            }
        }
        return resourceViewType;
    }

    public JSONObject reorderServiceResourcesJSON(JSONObject serviceResources, JSONArray resourceOrder, String viewType) {
        JSONObject newCatResJson = new JSONObject();
        try {
            newCatResJson.put("serviceid", serviceResources.get("serviceid"));
            ArrayList resList = new ArrayList(4);
            logger.log(Level.FINE, "reorderServiceResourcesJSON >>> resourceOrder.length() is {0}", resourceOrder.length());
            if (resourceOrder.length() > 0) {
                JSONArray grid1 = null;
                // For view "2", resourceOrder holds two arrays, one per column. Otherwise it is
                // itself the list of entries. Each entry carries the resource id as a String at
                // index 0 and question ids at index 2.
                if (viewType.equalsIgnoreCase("2")) {
                    grid1 = (JSONArray) resourceOrder.get(0);
                } else {
                    grid1 = resourceOrder;
                }

                int grid1Len = grid1.length();
                logger.log(Level.FINE, "reorderServiceResourcesJSON >>> grid1 is " + grid1);
                int i = 0;
                int j = 0;
                int resOrder = 0;
                for (i = 0; i < grid1Len; i++) {
                    JSONArray resData = (JSONArray) grid1.get(i);
                    Long resourceID = Long.parseLong((String) resData.get(0));
                    // getResourcesJSON hands back the object held inside serviceResources itself,
                    // so the puts below also change the caller's input. When the id is not found,
                    // an empty object still gets these keys and is added to the list.
                    JSONObject resJson = getResourcesJSON(resourceID, serviceResources, resData, viewType);
                    resJson.put("rescolumn", 1);
                    resJson.put("resorder", ++resOrder);
                    resJson.put("isexpendable", false);
                    resList.add(resJson);
                }
                if (viewType.equalsIgnoreCase("2")) {
                    JSONArray grid2 = (JSONArray) resourceOrder.get(1);
                    int grid2Len = grid2.length();
                    // resorder restarts at 1 for the second column, so orders are only unique
                    // within a rescolumn.
                    resOrder = 0;
                    for (i = 0; i < grid2Len; i++) {
                        JSONArray resData = (JSONArray) grid2.get(i);
                        Long resourceID = Long.parseLong((String) resData.get(0));
                        JSONObject resJson = getResourcesJSON(resourceID, serviceResources, resData, viewType);
                        resJson.put("rescolumn", 2);
                        resJson.put("resorder", ++resOrder);
                        resJson.put("isexpendable", false);
                        resList.add(resJson);
                    }
                }
            }
            // If anything above throws, this put is skipped, and the caller gets an object with
            // serviceid but no resources key.
            newCatResJson.put("resources", resList);
            // This message has no {0} placeholder, so the JSON is not written into the log text.
            logger.log(Level.FINE, "reorderServiceResourcesJSON JSON data : \n", newCatResJson);
        } catch (JSONException je) {
            logger.log(Level.SEVERE, "Exception occurred while parsing JSON string", je);
        } catch (Exception ge) {
            logger.log(Level.SEVERE, "Exception", ge);
        }
        return newCatResJson;
    }

    private JSONObject getResourcesJSON(Long resourceID, JSONObject serviceResources, JSONArray resourceRow, String viewType) {
        JSONObject newResJson = new JSONObject();
        try {
            JSONArray resList = serviceResources.getJSONArray("resources");
            logger.log(Level.FINE, "getResourcesJSON >>> resList is {0}", resList);
            int resourceOrderLen = resList.length();
            if (resourceOrderLen > 0) {
                for (int i = 0; i < resourceOrderLen; i++) {
                    JSONObject jArr = (JSONObject) resList.get(i);
                    // Ids in serviceResources must be stored as Long. Any other type throws here,
                    // and an empty object is returned.
                    Long resourceIDinLoop = (Long) jArr.get("id");
                    if (resourceID.equals(resourceIDinLoop)) {
                        JSONArray newQuesOrderArray = (JSONArray) resourceRow.get(2);
                        JSONArray quesArray = (JSONArray) jArr.get("questions");
                        ArrayList quesArraynew = getQuestionsJSON(newQuesOrderArray, quesArray);
                        newResJson = (JSONObject) resList.get(i);
                        newResJson.put("questions", quesArraynew);
                        break;
                    }
                }
            }
            logger.log(Level.FINE, "getResourcesJSON >>> newResJson is {0}", newResJson);
        } catch (JSONException je) {
            logger.log(Level.SEVERE, "Exception occurred while parsing JSON string", je);
        } catch (Exception ge) {
            logger.log(Level.SEVERE, "Exception", ge);
        }
        return newResJson;
    }

    private ArrayList getQuestionsJSON(JSONArray newQuesOrder, JSONArray oldQuesArray) {
        ArrayList qList = new ArrayList(4);
        try {
            int newQuesOrderLen = newQuesOrder.length();
            int quesArrayLen = oldQuesArray.length();
            int quesOrderNum = 0;
            if (newQuesOrderLen > 0) {
                for (int i = 0; i < newQuesOrderLen; i++) {
                    // Question ids arrive as Strings. Listed ids with no matching qid are skipped
                    // without using up an order number, and questions left out of newQuesOrder are
                    // dropped from the result. Every kept question is put in column 1.
                    Long newQuesID = Long.parseLong((String) newQuesOrder.get(i));

                    int j = 0;
                    while (j < quesArrayLen) {
                        JSONObject quesDetails = (JSONObject) oldQuesArray.get(j);
                        Long oldQuesID = quesDetails.getLong("qid");
                        if (!oldQuesID.equals(newQuesID)) {
                            j++;
                            continue;
                        }
                        quesDetails.put("quescolumn", 1);
                        // quesorder follows the position in newQuesOrder, starting at 1.
                        quesDetails.put("quesorder", ++quesOrderNum);
                        qList.add(quesDetails);
                        break;
                    }
                }
            }
        } catch (JSONException je) {
            logger.log(Level.SEVERE, "Exception occurred while parsing JSON string", je);
        } catch (Exception ge) {
            logger.log(Level.SEVERE, "Exception", ge);
        }
        logger.log(Level.FINE, "getQuestionsJSON >>> qList is {0}", qList);
        return qList;
    }

    public JSONArray handleResourceViewToggling(String viewType, String resOrder) {
        JSONArray outputResource = new JSONArray();
        try {

            // resOrder must be a JSON array string. If parsing fails, an empty array is returned.
            JSONArray resJSON = new JSONArray(resOrder);
            logger.log(Level.FINE, "handleResourceViewToggling >>> resJSON:: {0}", resJSON);

            // For a target other than "2", the input holds two column arrays that are merged. For
            // "2", index 0 holds one list that is split into two columns.
            if(!viewType.equalsIgnoreCase("2")){

                JSONArray grid1 = (JSONArray) resJSON.get(0);
                JSONArray grid2 = (JSONArray) resJSON.get(1);
                int grid1Len = grid1.length();
                int grid2Len = grid2.length();
                int i = 0, j = 0;

                // This takes entries alternately from each column to build a single list. For
                // example, grid1 [a,b,c] and grid2 [x] give [a,x,b,c].
                while (i < grid1Len || j < grid2Len) {
                    if (i < grid1Len) {
                        outputResource.put(grid1.get(i));
                        i++;
                    }

                    if (j < grid2Len) {
                        outputResource.put(grid2.get(j));
                        j++;
                    }
                }

                logger.log(Level.FINE, "handleResourceViewToggling >>> outputResource:: {0}", outputResource);
                return outputResource;
            }

            JSONArray iArr = (JSONArray) resJSON.get(0);
            JSONArray grid1 = new JSONArray();
            JSONArray grid2 = new JSONArray();

            for (int j = 0; j < iArr.length(); j++) {
                JSONArray jArr = (JSONArray) iArr.get(j);
                String resourceExpanded = (String) jArr.get(1);
                // The flag at index 1 must be a String. Any other type throws, and the catch below
                // returns whatever was built so far.
                if ("1".equalsIgnoreCase(resourceExpanded)) {
                    jArr = handleTwoColumnQuestions(jArr);
                }

                // Even positions go to the first column and odd positions to the second. For
                // example, [a,b,c,d,e] gives grid1 [a,c,e] and grid2 [b,d].
                if (j % 2 > 0) {
                    grid2.put(jArr);
                } else {
                    grid1.put(jArr);
                }
            }

            logger.log(Level.FINE, "handleResourceViewToggling >>> grid1:: {0}", grid1);
            logger.log(Level.FINE, "handleResourceViewToggling >>> grid2:: {0}", grid2);

            // The two-column result is an array of exactly two arrays, first column then second.
            outputResource.put(grid1);
            outputResource.put(grid2);

            logger.log(Level.FINE, "handleResourceViewToggling >>> outputResource:: {0}", outputResource);
        } catch (JSONException je) {
            logger.log(Level.SEVERE, "Exception occurred while parsing JSON string", je);
        } catch (Exception ge) {
            logger.log(Level.SEVERE, "Exception", ge);
        }
        return outputResource;
    }

    /**
     * Merges the two question columns of a resource entry (indexes 2 and 3) into one
     * column, taking questions alternately from each.
     *
     * @param jArr resource entry: resource id, view flag, first column questions, second column questions
     * @return modiResource resource entry with view flag "0" and a single question column
     */
    private JSONArray handleTwoColumnQuestions(JSONArray jArr) {
        JSONArray modiResource = new JSONArray();
        try {
            // If either column is missing or not an array, the catch returns an empty array, and
            // the caller stores that empty array as the entry.
            JSONArray firstColumnQuestions = (JSONArray) jArr.get(2);
            JSONArray secondColumnQuestions = (JSONArray) jArr.get(3);

            int firstColumnQuestionsLen = firstColumnQuestions.length();
            int secondColumnQuestionsLen = secondColumnQuestions.length();

            int loopLen1 = 0;
            int loopLen2 = 0;
            JSONArray makeOneColumnQuestions = new JSONArray();

            // This alternates between the two question columns until both run out. For example,
            // [q1,q2,q3] and [r1] give [q1,r1,q2,q3].
            while (loopLen1 < firstColumnQuestionsLen || loopLen2 < secondColumnQuestionsLen) {
                if (loopLen1 < firstColumnQuestionsLen) {
                    makeOneColumnQuestions.put(firstColumnQuestions.get(loopLen1));
                    loopLen1++;
                }

                if (loopLen2 < secondColumnQuestionsLen) {
                    makeOneColumnQuestions.put(secondColumnQuestions.get(loopLen2));
                    loopLen2++;
                }
            }

            modiResource.put(jArr.get(0));

            // The result has exactly three elements: the id, flag "0" and the merged questions.
            // Index 3 is not carried over.
            modiResource.put("0");

            modiResource.put(makeOneColumnQuestions);

            logger.log(Level.FINE, "handleTwoColumnQuestions >>> makeOneColumnQuestions:: {0}", makeOneColumnQuestions);
            logger.log(Level.FINE, "handleTwoColumnQuestions >>> modiResource:: {0}", modiResource);

        } catch (JSONException je) {
            logger.log(Level.SEVERE, "Exception occurred while parsing JSON string", je);
        } catch (Exception ge) {
            logger.log(Level.SEVERE, "Exception", ge);
        }
        return modiResource;
    }

    public JSONObject getRequestedAssetDetails(Long serviceRequestId) throws Exception {
        String requestedItemDetails = "requestedItemDetails";
        String productVendors = "productVendors";
        final String[] mappingId = {"MAPPINGID"};
        final String[] uId = {"UID"};
        SelectQuery query = new SelectQueryImpl(Table.getTable("WO_Resources"));
        query.addSelectColumn(Column.getColumn("WO_Resources", "UID"));
        query.addSelectColumn(Column.getColumn("ResourcesQAMapping", "UID"));
        query.addSelectColumn(Column.getColumn("ResourcesQAMapping", "ANSWER"));
        Join resouceMapping = new Join("WO_Resources", "ResourcesQAMapping", uId, mappingId, 1);
        query.addJoin(resouceMapping);
        Criteria criteria = new Criteria(Column.getColumn("WO_Resources", "WOID"), (Object) serviceRequestId, 0);
        criteria = criteria.and(Column.getColumn("ResourcesQAMapping", "ANSWER"), "null", 1);
        query.setCriteria(criteria);
        DataObject dObj = DataAccessUtil.getInstance().get(query);
        // Keys run 1..n in the order the rows were read, one per answer of the request.
        Map<Integer, String> itemNames = new HashMap<Integer, String>();
        int incrementCount = 0;
        if (dObj.containsTable("ResourcesQAMapping")) {
            Row rowObj = null;
            Iterator it = dObj.getRows("ResourcesQAMapping");
            while (it.hasNext()) {
                rowObj = (Row) it.next();
                ++incrementCount;
                itemNames.put(incrementCount, (String) rowObj.get("ANSWER"));
            }
        }
        ArrayList componentIds = new ArrayList();
        final String[] questionid = new String[]{"QUESTIONID"};
        SelectQuery sql = new SelectQueryImpl(Table.getTable("WO_Resources"));
        sql.addSelectColumn(Column.getColumn("WO_Resources", "UID"));
        sql.addSelectColumn(Column.getColumn("ResourcesQAMapping", "UID"));
        sql.addSelectColumn(Column.getColumn("ResourcesQAMapping", "ANSWER"));
        Join resouceMappingJoin = new Join("WO_Resources", "ResourcesQAMapping", uId, mappingId, 1);
        sql.addJoin(resouceMappingJoin);
        Join question = new Join("ResourcesQAMapping", "Questions", questionid, questionid, 1);
        sql.addJoin(question);
        Criteria criteriaObj = new Criteria(Column.getColumn("WO_Resources", "WOID"), (Object) serviceRequestId, 0);
        criteriaObj = criteriaObj.and(Column.getColumn("ResourcesQAMapping", "ANSWER"), "null", 1);
        sql.setCriteria(criteriaObj);
        DataObject dObject = DataAccessUtil.getInstance().get(sql);
        if (dObject.containsTable("ResourcesQAMapping")) {
            Row rowObj = null;
            Iterator it = dObject.getRows("ResourcesQAMapping");
            while (it.hasNext()) {
                rowObj = (Row) it.next();
                try {
                    // Only answers that parse as a Long are looked up as components. Free text is
                    // logged and kept as typed.
                    componentIds.add(Long.valueOf((String) rowObj.get("ANSWER")));
                } catch (NumberFormatException nfe) {
                    // This is logged once per non-numeric answer.
                    logger.log(Level.SEVERE, "No Product Type referenced. Manually added the the product name.");
                }
            }
        }
        if (componentIds.size() > 0) {
            // Component names are fetched in one query for all collected ids.
            SelectQuery querySql = new SelectQueryImpl(Table.getTable("ComponentDefinition"));
            querySql.addSelectColumn(Column.getColumn("ComponentDefinition", "COMPONENTID"));
            querySql.addSelectColumn(Column.getColumn("ComponentDefinition", "COMPONENTNAME"));
            querySql.setCriteria(new Criteria(Column.getColumn("ComponentDefinition", "COMPONENTID"), (Object) componentIds.toArray(), 8));
            DataObject componentDO = DataAccessUtil.getInstance().get(querySql);
            if (componentDO.containsTable("ComponentDefinition")) {
                Row rowObj = null;
                Iterator it = componentDO.getRows("ComponentDefinition");
                while (it.hasNext()) {
                    rowObj = (Row) it.next();
                    // An answer equal to a COMPONENTID in decimal form is replaced by that
                    // component's COMPONENTNAME. Answers that match no component keep their
                    // original text.
                    for (int key : itemNames.keySet()) {
                        String itemName = itemNames.get(key);
                        if (!itemName.equals(String.valueOf((Long) rowObj.get("COMPONENTID")))) {
                            continue;
                        }
                        itemNames.put(key, (String) rowObj.get("COMPONENTNAME"));
                    }
                }
            }
        }
        JSONObject assetDetails = new JSONObject();
        LinkedHashMap<String, List<Map<String, String>>> requestedItems = new LinkedHashMap<String, List<Map<String, String>>>();
        ArrayList items = new ArrayList();
        for (String itemName : itemNames.values()) {
            LinkedHashMap<String, String> itemDetail = new LinkedHashMap<String, String>();
            itemDetail.put("item_name", itemName);
            items.add(itemDetail);
        }
        requestedItems.put("requestedItemDetails", items);
        ArrayList Item = new ArrayList();
        Item.add((Map) requestedItems);
        // The result has the shape
        // {"assetDetails":[{"requestedItemDetails":[{"item_name":...},...]}]}, with an empty inner
        // list when the request has no answers.
        assetDetails.put("assetDetails", (Object) Item);
        return assetDetails;
    }
}
