package com.calvodex.servicedesk.utils;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.util.SDCacheUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.calvodex.servicedesk.sdpapi.v2.executor.resources.ResourceQuestionUtil;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class ServiceCatalogUtil {

    private static Logger logger = Logger.getLogger(ServiceCatalogUtil.class.getName());

    /**
     * Cached per service id under CATALOG_RESOURCE_DO and registered with the CatalogResource
     * table; a null cache entry is a miss and triggers a fresh query.
     */
    public DataObject getCataLogResourcesDO(Long serviceId) throws Exception {
        DataObject catalogResourcesDO = (DataObject) SDCacheUtil.getFromLRUCache("CATALOG_RESOURCE_DO", serviceId);
        if (catalogResourcesDO == null) {
            ArrayList tablesList = new ArrayList();
            tablesList.add("CatalogResource");
            catalogResourcesDO = ResourcesUtil.getInstance().get(getCataLogResourcesSQL(serviceId));
            SDCacheUtil.addToLRUCache("CATALOG_RESOURCE_DO", serviceId, catalogResourcesDO, tablesList);
        }
        return catalogResourcesDO;
    }

    /**
     * Returns 0.0 when cost is off or no option matches. referenceBy "0" means the answer is an
     * option name, otherwise an option id; if several options match, the last one's cost wins.
     */
    public Double getCostForQustionAnswer(Long questionId, String answer) throws Exception{
        JSONObject qDetails = getQuestionDetails(questionId);
        JSONArray options = qDetails.getJSONArray("options");
        boolean isCostEnabled = qDetails.getBoolean("isCostEnabled");
        
        String key="id";
        if("0".equals(qDetails.getString("referenceBy"))){
            key="name";
            }
        Double cost = 0.0;
        if(isCostEnabled){
            for(int index=0; index<options.length(); index++){
                JSONObject option =  options.getJSONObject(index);
                String value = option.getString(key);
                if (value.equals(answer)) {
                    cost = option.getDouble("cost");
                }
            }
        }
        return cost;
    }

    /**
     * Maps each catalog resource UID of the service to its question ids. A resource without
     * questions maps to an empty set, so no pair for it is accepted.
     */
    private Map getServiceResourcesQuestionsMap(Long serviceId)throws Exception{
        Map<Long, Set> serviceResourcesQuestionsMap = new HashMap();
        DataObject catalogDO =  ResourceQuestionUtil.getInstance().getCataLogResourcesQuestionsDO(serviceId, false);
        Iterator iter = catalogDO.getRows("CatalogResource");
        while(iter.hasNext()){
            Row resourcesRow = (Row)iter.next();
            Long resourceId = (Long)resourcesRow.get("UID");

            Set<Long> questionsSet = new HashSet();

            DataObject questionsDO = getResourceQuestionsDO(resourceId);
            Iterator itr = questionsDO.getRows("Resource_Question");
            while(itr.hasNext()){
                Row questionRow = (Row)itr.next();
                questionsSet.add((Long)questionRow.get("QUESTIONID"));
            }
            serviceResourcesQuestionsMap.put(resourceId, questionsSet);
        }
        return serviceResourcesQuestionsMap;
    }

    public void addWorkOrderResourcesInfo(DataObject woDO, String resourcesInfo[]) throws Exception {
        addWorkOrderResourcesInfo(woDO, resourcesInfo, false);
    }

    /**
     * Adds resource rows and answer rows for a new request from the same pair-then-answers list.
     * Does nothing for an empty DataObject or list. Schedule requests use the SWO_Resources and
     * SResourcesQAMapping tables.
     */
    public void addWorkOrderResourcesInfo(DataObject woDO, String resourcesInfo[], boolean isScheduleRequest) throws Exception {
        if (woDO.isEmpty()) {
            return;
        }
        if (resourcesInfo == null || resourcesInfo.length == 0) {
            return;
        }
        String answer = null;
        Long resourceId = null;
        Long questionId = null;
        Long mappingId = null;
        Long previousResourceId = null;
        Object workorderId = null;
        Long templateId = null;
        String woResources = "WO_Resources";
        String resourcesQAMapping = "ResourcesQAMapping";

        if (isScheduleRequest) {
            woResources = "SWO_Resources";
            resourcesQAMapping = "SResourcesQAMapping";
            workorderId = woDO.getRow("SWorkOrder").get("WORKORDERID");
            templateId = (Long) woDO.getRow("SWorkOrder").get("TEMPLATEID");
        } else {
            workorderId = woDO.getRow("WorkOrder").get("WORKORDERID");
            templateId = (Long) woDO.getRow("WorkOrder").get("TEMPLATEID");
        }

        Map resQuesMap = getServiceResourcesQuestionsMap(templateId);
        boolean optional = false;
        boolean added = false;
        ArrayList costInfo = ServiceTemplateUtil.getInstance().getTemplateCostDetails(templateId);
        boolean isCostEnabled = !(costInfo.isEmpty());

        for (int i = 0; i < resourcesInfo.length; i++) {
            String str = resourcesInfo[i];
            if (optional) {
                optional = false;
                continue;
            }
            if (isResourceIdPair(str, resQuesMap)) {
                resourceId = Long.parseLong(str.substring(0, str.indexOf(":")));
                questionId = Long.parseLong(str.substring(str.indexOf(":") + 1));
                // Only question 0 qualifies here, and only when the next entry is an answer rather
                // than another pair.
                if (i != (resourcesInfo.length - 1) && (!isResourceIdPair(resourcesInfo[i + 1], resQuesMap) || questionId != 0) && questionId == 0) {
                    // this is a valid resource without any question
                    if (previousResourceId == null || (!previousResourceId.equals(resourceId))) {
                        woDO.addRow(addRowForWOResources(resourceId, templateId, workorderId, isScheduleRequest));

                        previousResourceId = resourceId;
                    }
                }
            } else {
                // A resource with a real question gets its row when its first answer arrives;
                // consecutive pairs of the same resource add it once.
                if (questionId != 0 && (previousResourceId == null || (!previousResourceId.equals(resourceId)))) {
                    woDO.addRow(addRowForWOResources(resourceId, templateId, workorderId, isScheduleRequest));

                    previousResourceId = resourceId;
                }
                answer = str;
                // The resource row is still added for an empty answer; only the answer row is
                // skipped.
                if (answer.equals("")) {
                    continue;
                }

                Object mapping_ID = null;
                // The answer is tied to the resource row through its association id, so that row
                // must already be in woDO.
                Long associationId = ResourceQuestionUtil.getInstance().getAssociationForResource(resourceId, templateId);
                if (isScheduleRequest) {
                    mapping_ID = woDO.getRow("SWO_Resources", new Criteria(Column.getColumn("SWO_Resources", "RESOURCE_ASSOCIATION_ID"), associationId, 0)).get("UID");
                } else {
                    mapping_ID = woDO.getRow("WO_Resources", new Criteria(Column.getColumn("WO_Resources", "RESOURCE_ASSOCIATION_ID"), associationId, 0)).get("UID");
                }

                woDO.addRow(addRowForResourecQAMApping(mapping_ID, questionId,answer,isScheduleRequest,isCostEnabled));
                added = true;
            }
        }
    }


    /**
     * ANSWERCOST is set only on plain request rows with cost enabled.
     */
    private Row addRowForResourecQAMApping(Object mappingId, Long questionId, String answer, boolean isScheduleRequest,boolean isCostEnabled) throws Exception {
        Row resQAMap = null;
        if (isScheduleRequest) {
            resQAMap = new Row("SResourcesQAMapping");
            resQAMap.set("MAPPINGID", mappingId);
            resQAMap.set("QUESTIONID", questionId);
            resQAMap.set("ANSWER", answer);
        } else {
            resQAMap = new Row("ResourcesQAMapping");
            resQAMap.set("MAPPINGID", mappingId);
            resQAMap.set("QUESTIONID", questionId);
            resQAMap.set("ANSWER", answer);
            if (isCostEnabled) {
                resQAMap.set("ANSWERCOST", getCostForQustionAnswer(questionId, answer));
            }
        }
        return resQAMap;
    }

    /**
     * REQUESTED is set only on plain request rows.
     */
    private Row addRowForWOResources(Long resourceId, Long templateId, Object workorderId, boolean isScheduleRequest) throws Exception {
        Row woResources = null;
        Long associationId = ResourceQuestionUtil.getInstance().getAssociationForResource(resourceId, templateId);
        if (isScheduleRequest) {
            woResources = new Row("SWO_Resources");
            woResources.set("RESOURCEID", resourceId);
            woResources.set("RESOURCE_ASSOCIATION_ID", associationId);
            woResources.set("WOID", workorderId);
        } else {
            woResources = new Row("WO_Resources");
            woResources.set("RESOURCEID", resourceId);
            woResources.set("RESOURCE_ASSOCIATION_ID", associationId);
            woResources.set("WOID", workorderId);
            woResources.set("REQUESTED", true);
        }
        return woResources;
    }

    public DataObject getWOResourcesDO(Long workorderId, boolean scheduleRequest) throws Exception {
        SelectQuery existingR;
        if (scheduleRequest) {
            existingR = new SelectQueryImpl(Table.getTable("SWO_Resources"));
            existingR.addSelectColumn(Column.getColumn("SWO_Resources", "*"));
            existingR.setCriteria(new Criteria(Column.getColumn("SWO_Resources", "WOID"), workorderId, 0));
        } else {
            existingR = new SelectQueryImpl(Table.getTable("WO_Resources"));
            existingR.addSelectColumn(Column.getColumn("WO_Resources", "*"));
            existingR.setCriteria(new Criteria(Column.getColumn("WO_Resources", "WOID"), workorderId, 0));
        }
        return DataAccessUtil.getInstance().get(existingR);
    }

    /**
     * Matches one mapping and question; schedule requests read SResourcesQAMapping.
     */
    public DataObject getResourcesQAMappingDO(Long mappingId, Long questionId, boolean scheduleRequest) throws Exception {
        SelectQuery sql;
        if (scheduleRequest) {
            sql = new SelectQueryImpl(Table.getTable("SResourcesQAMapping"));
            Criteria mappingCr = new Criteria(Column.getColumn("SResourcesQAMapping", "MAPPINGID"), mappingId, 0);
            mappingCr = mappingCr.and(new Criteria(Column.getColumn("SResourcesQAMapping", "QUESTIONID"), questionId, 0));
            sql.setCriteria(mappingCr);
            sql.addSelectColumn(Column.getColumn("SResourcesQAMapping", "*"));
        } else {
            sql = new SelectQueryImpl(Table.getTable("ResourcesQAMapping"));
            Criteria mappingCr = new Criteria(Column.getColumn("ResourcesQAMapping", "MAPPINGID"), mappingId, 0);
            mappingCr = mappingCr.and(new Criteria(Column.getColumn("ResourcesQAMapping", "QUESTIONID"), questionId, 0));
            sql.setCriteria(mappingCr);
            sql.addSelectColumn(Column.getColumn("ResourcesQAMapping", "*"));
        }
        return DataAccessUtil.getInstance().get(sql);
    }

    public boolean updateWorkOrderResourcesInfo(DataObject woDO, String resourcesInfo[],boolean isAPI) throws Exception {
        return updateWorkOrderResourcesInfo(woDO, resourcesInfo, isAPI, false);
    }

    /**
     * Entries are "resourceId:questionId" pairs, each followed by its answer strings. Resources
     * named in the list are kept, new ones are added and, unless isAPI, unnamed ones are removed.
     * Returns true when any resource or answer changed.
     */
    public boolean updateWorkOrderResourcesInfo(DataObject woDO, String resourcesInfo[],boolean isAPI,boolean scheduleRequest) throws Exception {
        if (woDO.isEmpty()) {
            return false;
        }

        if (resourcesInfo == null || resourcesInfo.length == 0) {
            return false;
        }
        
        boolean isCostEnabled = false;
        
        Object workorderId;
        Long templateId;
        if (scheduleRequest) {
            workorderId = woDO.getFirstValue("SWorkOrder", "WORKORDERID");
            templateId = (Long) woDO.getFirstValue("SWorkOrder", "TEMPLATEID");
        } else {
            workorderId = woDO.getFirstValue("WorkOrder","WORKORDERID");
            templateId = (Long) woDO.getFirstValue("WorkOrder","TEMPLATEID");
            // Cost is priced only for plain requests that carry a SERVICE_COST value; schedule
            // rows never get ANSWERCOST.
            isCostEnabled = woDO.getFirstValue("WorkOrder", "SERVICE_COST") != null;
        }

        Map resQuesMap = getServiceResourcesQuestionsMap(templateId);
        boolean modified = false;
        String answer = null;
        Long resourceId = null;
        Long questionId = null;
        Object mappingId = null;
        Long previousResourceId = null;

        ArrayList<Long> newResourceIds = new ArrayList<Long>();
        ArrayList<Long> existingResourceIds = new ArrayList<Long>();
        ArrayList<Long> mappingIds = new ArrayList<Long>();


        String woResources = "WO_Resources";
        String resourceQAMapping = "ResourcesQAMapping";

        if (scheduleRequest) {
            woResources = "SWO_Resources";
            resourceQAMapping = "SResourcesQAMapping";
        }
        boolean added = false;


        // First pass collects each resource once, in order. A pair counts only when it is not the
        // last entry and is followed by an answer or has a non-zero question; e.g.
        // ["5:7","Red","6:9","Large"] gives [5, 6].
        for (int i = 0; i < resourcesInfo.length; i++) {
            String str = resourcesInfo[i];

            if (isResourceIdPair(str, resQuesMap)) {
                resourceId = Long.parseLong(str.substring(0, str.indexOf(":")));
                questionId = Long.parseLong(str.substring(str.indexOf(":") + 1));
                if (i != (resourcesInfo.length - 1) && (!isResourceIdPair(resourcesInfo[i + 1], resQuesMap) || questionId != 0)) {
                    if (previousResourceId == null || (!previousResourceId.equals(resourceId))) {
                        newResourceIds.add(resourceId);
                        previousResourceId = resourceId;
                    }
                }
            }
        }

        // Reset so the answer pass below sees resource changes from the start of the list again.
        previousResourceId = null;
        //checking if the resource is already mapped with service request
        
        Iterator existingRI = woDO.getRows(woResources);
        ArrayList<Row> toBeDeleted = new ArrayList<Row>();

        while (existingRI.hasNext()) {
            Row r = (Row) existingRI.next();
            // After this loop newResourceIds holds only resources not yet on the request.
            if (newResourceIds.contains((Long) r.get("RESOURCEID"))) {
                newResourceIds.remove((Long) r.get("RESOURCEID"));
                existingResourceIds.add((Long) r.get("RESOURCEID"));
            } else {
                // API updates leave resources that are not named in the list in place.
                if(!isAPI){
                    modified = true;
                    toBeDeleted.add(r);        
                }            
            }
        }

        // Deleted after the walk rather than inside it, so the row iterator is not changed while
        // in use.
        for (int i = 0; i < toBeDeleted.size(); i++) {
            woDO.deleteRow(toBeDeleted.get(i));//deleting the resource from service request
        }


        // mapping ids of the resources left on the request, used below to drop their old answers
        Iterator it = woDO.getRows(woResources);
        while (it.hasNext()) {
            Row r = (Row) it.next();
            if (r.get("UID") instanceof Long) {
                mappingIds.add((Long) r.get("UID"));
            }
        }

        // Added only after mappingIds is built, so the bulk answer delete never targets these new
        // rows.
        for (int i = 0; i < newResourceIds.size(); i++) {
            modified = true;
            woDO.addRow(addRowForWOResources(newResourceIds.get(i), templateId, workorderId, scheduleRequest));
        }


        ArrayList<Row> newOptions = new ArrayList<Row>();
        boolean optional = false;
        ArrayList<String> existingAnswers = new ArrayList<String>();


        for (int i = 0; i < resourcesInfo.length; i++) {
            if (optional) {
                optional = false;
                continue;
            }
            String str = resourcesInfo[i];
            if (isResourceIdPair(str, resQuesMap)) {
                resourceId = Long.parseLong(str.substring(0, str.indexOf(":")));
                questionId = Long.parseLong(str.substring(str.indexOf(":") + 1));
                // A new pair while answers from the previous pair are still unmatched means some
                // old answers were dropped.
                if (!existingAnswers.isEmpty()) {

                    modified = true;
                    existingAnswers = new ArrayList<String>();
                }
                if (previousResourceId == null || (!previousResourceId.equals(resourceId))) {
                    newResourceIds.add(resourceId);
                    previousResourceId = resourceId;

                    Iterator ite = woDO.getRows(woResources);
                    while (ite.hasNext()) {
                        Row r = (Row) ite.next();
                        Long rsId = (Long) r.get("RESOURCEID");
                        // mappingId is set only for resources already on the request; only the API
                        // delete of prior answers uses it.
                        if (resourceId.equals(rsId) && existingResourceIds.contains(rsId)) {
                            mappingId = r.get("UID");
                            break;
                        }
                    }

                    // A pair with resource 0 skips the entry that follows it.
                    if (resourceId == 0) {
                        optional = true;
                        continue;
                    }
                }

                // Filled from every answer row in the DataObject, not only this resource's, and
                // again for every pair.
                Iterator iter = woDO.getRows(resourceQAMapping);
                while (iter.hasNext()) {
                    Row r = (Row) iter.next();
                    existingAnswers.add(r.get("ANSWER").toString());
                }

                if (i != (resourcesInfo.length - 1) && (!isResourceIdPair(resourcesInfo[i + 1], resQuesMap) || questionId != 0)) {
                }

            } else {
                // Answers that come before any pair, or that follow question 0, are ignored.
                if(questionId != null && questionId != 0){
                    answer = str;

                    // Each matching old answer is consumed once; whatever is left at the end was
                    // removed from the request.
                    if (existingAnswers.contains(answer)) {
                        existingAnswers.remove(answer);

                    } else {

                        modified = true;
                    }
                    JSONObject jsonObj = getQuestionDetails(questionId);
                    
                    boolean addResourceAnswer = true;
                    
                    // API calls replace this question's answer in place. The old rows go first,
                    // and a blank answer ("null" for a checkbox, "null" or "" for text) leaves the
                    // question unanswered.
                    if(isAPI){
                        Criteria ansCrit=new Criteria(Column.getColumn(resourceQAMapping, "MAPPINGID"), mappingId, 0);
                        ansCrit = ansCrit.and(new Criteria(Column.getColumn(resourceQAMapping,"QUESTIONID"), questionId, 0));
                        woDO.deleteRows(resourceQAMapping, ansCrit);
                        
                        String answerType = jsonObj.getString("answerType");                        
                        if(answerType.equals("checkbox") && answer.equals("null")){
                            addResourceAnswer = false;
                        }else if(answerType.equals("text") && (answer.equals("null") || answer.equals(""))){
                            addResourceAnswer = false;
                        }
                        
                        modified = true;
                    }
                    

                    if(addResourceAnswer){
                        // Looked up by resource id, so rows added above for new resources are
                        // found too.
                        Object mapping_ID = woDO.getRow(woResources, new Criteria(Column.getColumn(woResources, "RESOURCEID"), resourceId, 0)).get("UID");
                        
                        newOptions.add(addRowForResourecQAMApping(mapping_ID, questionId,answer,scheduleRequest,isCostEnabled));
                        
                        added = true;                        
                    }
                }
            }
        }


        if (!existingAnswers.isEmpty()) {
            modified = true;
        }

        if (modified) {
            
            // Outside the API, all answers of kept resources are dropped and every collected
            // answer is written again, so the stored answers follow the list.
            if(!isAPI){
                Criteria mappingCr = new Criteria(Column.getColumn(resourceQAMapping, "MAPPINGID"), mappingIds.toArray(new Long[mappingIds.size()]), 8);
                woDO.deleteRows(resourceQAMapping, mappingCr);        
            }                               

            // New answer rows are written only when something changed; otherwise the existing rows
            // stay as they are.
            for (int i = 0; i < newOptions.size(); i++) {
                woDO.addRow(newOptions.get(i));
            }
        }

        return modified;
    }

   

    /**
     * Accepts "resourceId:questionId" only when both parts parse as longs and the question is in
     * that resource's set. "5:7" passes only if the set for 5 contains 7, while ":7", "5", "5:x"
     * and "5:7:1" do not.
     */
    private boolean isResourceIdPair(String str, Map validResQuesMap) {
        if (str == null) {
            return false;
        }
        if (str.trim().equals("")) {
            return false;
        }
        if (str.indexOf(":") <= 0) {
            return false;
        }
        try {
            Long resourceId = Long.parseLong(str.substring(0, str.indexOf(":")));
            Long questionId = Long.parseLong(str.substring(str.indexOf(":") + 1));
            // only pairs whose question belongs to the resource are accepted
            Set questionsSet = (Set) validResQuesMap.get(resourceId);
            if (questionsSet != null && questionsSet.contains(questionId)) {
                return true;
            }
        } catch (Exception e) {
            return false;
        }
        return false;
    }

    /**
     * Returns null for a null id or when no archived resources exist; otherwise the resources
     * keyed by resource id string.
     */
    public JSONObject getArchivedWorkOrderResources(Long workorderId) throws Exception {
        if (workorderId == null) {
            return null;
        }

        SelectQuery sq = new SelectQueryImpl(Table.getTable("Arc_WorkOrder_CatResources"));
        sq.addSelectColumn(Column.getColumn("Arc_WorkOrder_CatResources", "*"));
        sq.addSelectColumn(Column.getColumn("Arc_WorkOrder_CatResQuestions", "*"));

        Criteria c = new Criteria(Column.getColumn("Arc_WorkOrder_CatResources", "WORKORDERID"), workorderId, 0);
        sq.setCriteria(c);

        Join j = new Join("Arc_WorkOrder_CatResources", "Arc_WorkOrder_CatResQuestions", new String[] {"RESOURCEID"}, new String[] {"RESOURCEID"}, 2);
        sq.addJoin(j);

        
        DataObject dObj = DataAccessUtil.getInstance().get(sq);
        RelationalAPI.getInstance().getSelectSQL(sq);
        
        if (dObj.containsTable("Arc_WorkOrder_CatResources")) {
            Iterator catRes = dObj.getRows("Arc_WorkOrder_CatResources");
            JSONObject resObj = new JSONObject();
            while (catRes.hasNext()) {
                Row r = (Row) catRes.next();
                JSONObject res = new JSONObject();
                Long resId = (Long) r.get("RESOURCEID");
                res.put("resourceid", resId);
                res.put("workorderid", r.get("WORKORDERID"));
                res.put("title", r.get("TITLE"));
                res.put("description", r.get("DESCRIPTION"));

                if (dObj.containsTable("Arc_WorkOrder_CatResQuestions")) {
                    Iterator catQues = dObj.getRows("Arc_WorkOrder_CatResQuestions", new Criteria(Column.getColumn("Arc_WorkOrder_CatResQuestions", "RESOURCEID"), resId, 0));
                    JSONArray qArr = new JSONArray();
                    JSONObject qs = null;
                    String q = null;
                    JSONArray aArr = null;
                    while (catQues.hasNext()) {
                        Row r1 = (Row) catQues.next();

                        // Rows are grouped by question text as they come, so answers stay under
                        // one question only when its rows are adjacent.
                        if (q == null || !q.equals((String) r1.get("QUESTION"))) {
                            if (q != null) {
                                qs.put("answers", aArr);
                                qArr.put(qs);
                            }

                            q = (String) r1.get("QUESTION");
                            qs = new JSONObject();
                            qs.put("question", r1.get("QUESTION"));
                            aArr = new JSONArray();
                        }
                        JSONObject answerObject = new JSONObject(Integer.valueOf(2));
                        answerObject.put("name", r1.get("ANSWER"));
                        answerObject.put("cost", CommonUtil.getDoubleAsStringBasedOnGlobalConfig((Double)r1.get("ANSWERCOST")));
                        aArr.put(answerObject);
                    }
                    // Flushes the last question, which the loop only closes when a new one starts.
                    if (qs == null || aArr == null) {
                    } else {
                        qs.put("answers", aArr);
                        qArr.put(qs);
                    }

                    res.put("questions", qArr);
                }

                resObj.put(resId.toString(), res);
            }
            
            return resObj;
        }
        return null;

    }
    
    public ArrayList getTemplateItemsList(Long serviceID,String module,String searchStr){
         return getTemplateItemsList(serviceID,module,searchStr,null);
    }
    /**
     * Fetches the template items list for the given module.
     * @param serviceID
     * @param module
     * @param searchStr
     * @param fromAttr
     * @return 
     */
    public ArrayList getTemplateItemsList(Long serviceID,String module,String searchStr,String fromAttr){
         ArrayList templateList = null;
        try{
         String operationParam = null ;
         // A search string takes precedence, then service 0 maps to "OTHERS", else the upper-cased
         // module.
         if(searchStr != null){
             operationParam =  module.toUpperCase()+"_SEARCH"; 
         }else if(serviceID != null && serviceID.equals(0L)){
              operationParam =  "OTHERS";
         }
         else{
            operationParam = module.toUpperCase(); 
         }
         templateList = getTemplates(operationParam,serviceID, searchStr,fromAttr);
         } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception occured while fetching template list for service", ex);
        }
       return templateList;
    }
    
    
}
