/*
 * Supplies the request-module behaviour of the generic lifecycle support: a request (work order)
 * can be linked to a lifecycle whose nodes are statuses and whose transitions carry rules and
 * mandatory fields. The lifecycle a template uses comes from a template-to-lifecycle map, built
 * from the published associations of enabled lifecycles and shared through CacheUtil under the
 * RLC_TEMPLATE_ASSOCIATIONS key. A given request's lifecycle and current transition are read from
 * its WorkOrderToLifecycle data, and most accessors accept the request either as a WorkOrder bean
 * or as a DataObject and branch on its type. Around these lookups it fills node names and colours
 * from statuses, marks form fields mandatory for the transition in progress, clears request links
 * when templates are dropped at publish, and picks the status a paused request should resume into.
 * One shared instance is created when the class loads and is handed out by getInstance.
 */
package com.calvodex.sdpod.v3api.workflow.util.lifecycle;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.common.FieldDetail;
import com.adventnet.servicedesk.common.FileReaderUtil;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WOTemplateUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.LifeCycleBean;
import com.calvodex.sdpod.v3api.bean.NodeBean;
import com.calvodex.sdpod.v3api.bean.TransitionBean;
import com.calvodex.sdpod.v3api.bean.WorkOrder;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.EntityLocator;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.entity.validator.RequestLifeCyleCriteriaValidator;
import com.calvodex.sdpod.v3api.handlerimpl.WorkOrderHandler;
import com.calvodex.sdpod.v3api.rule.Rule;
import com.calvodex.sdpod.v3api.rulevalidator.EntityRuleValidator;
import com.calvodex.sdpod.v3api.transformer.RequestRuleActionTransformer;
import com.calvodex.sdpod.v3api.transformer.RuleActionTransformer;
import com.calvodex.sdpod.v3api.transformer.WFRuleTransformer;
import com.calvodex.sdpod.v3api.utils.workorder.WorkOrderAPIUtil;
import com.calvodex.sdpod.v3api.workflow.action.InternalAPICallDetail;
import com.calvodex.sdpod.v3api.workflow.lifecycle.LifeCycleInstanceData;
import com.calvodex.sdpod.v3api.workflow.util.WorkFlowRuleUtil;
import com.calvodex.servicedesk.setup.util.StatusUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import com.calvodex.servicedesk.workorder.util.WorkOrderTransientObject;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Request-specific lifecycle helper. Methods named after "personality data" take either a
 * WorkOrder bean or a work order DataObject; anything that is not a WorkOrder is cast to
 * DataObject.
 */
public class RequestLifeCycleUtil extends LifeCycleUtil {
    
    /**
     * Filled by the static block when the class loads. Nothing shown clears it, so getInstance
     * returns this same object on every call and its null branch only runs if the field is empty.
     */
    private static RequestLifeCycleUtil rlcUtil = null;
    private static Logger logger = Logger.getLogger(RequestLifeCycleUtil.class.getName());

    static {
        rlcUtil = new RequestLifeCycleUtil();
    }

    public static RequestLifeCycleUtil getInstance() throws Exception{
        if(rlcUtil == null){
            rlcUtil = new RequestLifeCycleUtil();
        }
        return rlcUtil;
    }

    /**
     * Protected, so callers outside the package and outside subclasses must obtain the shared
     * instance through getInstance.
     */
    protected RequestLifeCycleUtil(){

    }

    /**
     * Resolves the lifecycle instance data for a request held as a DataObject. It reads
     * LIFECYCLEID from the first WorkOrderToLifecycle row and hands it to the inherited Long
     * lookup. The result is null for a null DataObject, a missing table, a null id, or when the
     * license gate below applies.
     */
    public LifeCycleInstanceData getLifeCycleInstanceData(DataObject woDO) throws Exception{
        // Lifecycle handling is off for SCP licenses that lack the AutomationBundle module, so
        // callers must treat null as "no lifecycle" rather than as an error.
        if (ServiceDeskUtil.isSCPLicense() && !ServiceDeskUtil.getInstance().isModuleEnabled("AutomationBundle")){
            return null;
        }
        if((woDO != null) && (woDO.containsTable("WorkOrderToLifecycle")) && (woDO.getFirstValue("WorkOrderToLifecycle", "LIFECYCLEID") != null)){
            Long lifeCycleID = (Long)woDO.getFirstValue("WorkOrderToLifecycle", "LIFECYCLEID");
            return super.getLifeCycleInstanceData(lifeCycleID);
        }
        return null;
    }

    /**
     * Bean counterpart of the DataObject overload above. It applies the same license gate and
     * takes the id from WorkOrder.getLifeCycleID instead of from a table row.
     */
    public LifeCycleInstanceData getLifeCycleInstanceData(WorkOrder woBean) throws Exception{
        if (ServiceDeskUtil.isSCPLicense() && !ServiceDeskUtil.getInstance().isModuleEnabled("AutomationBundle")){
            return null;
        }
        if((woBean != null) && (woBean.getLifeCycleID() != null)){
            Long lifeCycleID = woBean.getLifeCycleID();
            return super.getLifeCycleInstanceData(lifeCycleID);
        }
        return null;
    }

    /**
     * Lists the templates associated with a lifecycle as template-name JSON. It returns an empty
     * array when the lifecycle has no id.
     */
    public JSONArray getTemplatesForLifeCycle(LifeCycleBean lcBean, boolean forDraft) throws Exception{

        Long lifeCycleId = lcBean.getId();
        JSONArray templateArr = new JSONArray();

        if(lifeCycleId != null){
            // The cached map only holds non-draft associations of enabled lifecycles, as the query
            // in getTemplatesLifeCycleMap shows. Draft listings and disabled lifecycles are
            // therefore read straight from RLC_Template_Association, filtered by ISDRAFT equal to
            // forDraft and by this lifecycle id.
            if(forDraft || !lcBean.getIsEnabled()){
                SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("RLC_Template_Association"));
                sql.addSelectColumn(Column.getColumn("RLC_Template_Association", "*"));
                Criteria publishedCrit = new Criteria(Column.getColumn("RLC_Template_Association", "ISDRAFT"),forDraft,0);
                Criteria lcIdCrit = new Criteria(Column.getColumn("RLC_Template_Association","LIFECYCLEID"),lifeCycleId,0);
                publishedCrit = publishedCrit.and(lcIdCrit);
                sql.setCriteria(publishedCrit);
                DataObject associationDO = DataAccessUtil.getInstance().get(sql);

                // Iterates only this lifecycle's association rows, giving one template name per
                // association row.
                Iterator itr = associationDO.getRows("RLC_Template_Association",lcIdCrit);
                while(itr.hasNext()){
                    Row associationRow = (Row)itr.next();
                    Long templateId = (Long)associationRow.get("TEMPLATEID");
                    templateArr.put(WOTemplateUtil.getInstance().getTemplateNameAsJSON(templateId));
                }
            }
            else{
                // The cached map is keyed by template, so finding a lifecycle's templates is a
                // full scan matching on the value. Example: with {101→5, 102→7, 103→5} and
                // lifecycle 5, names for templates 101 and 103 are added, in the map's iteration
                // order.
                ConcurrentHashMap<Long,Long> publishedActiveMap = getTemplatesLifeCycleMap();
                if(publishedActiveMap != null){
                    for(Map.Entry mapEntry : publishedActiveMap.entrySet()){
                        if(lifeCycleId.equals(mapEntry.getValue())){
                            Long templateId = (Long)mapEntry.getKey();
                            templateArr.put(WOTemplateUtil.getInstance().getTemplateNameAsJSON(templateId));
                        }
                    }
                }
            }
        }
        return templateArr;
    }

    /**
     * Returns the shared template-id to lifecycle-id map, building it on a cache miss. Only
     * enabled lifecycles' non-draft associations are loaded, so a template maps to the lifecycle
     * it is live under.
     */
    public ConcurrentHashMap<Long,Long> getTemplatesLifeCycleMap() throws Exception{
        // Table list handed to CacheUtil.addToCache together with the built map.
        List tableNames = new ArrayList();
        tableNames.add("Lifecycle");
        ConcurrentHashMap<Long,Long> templateLifeCycleMap =  (ConcurrentHashMap<Long,Long>)CacheUtil.getFromCache("RLC_TEMPLATE_ASSOCIATIONS");
        if(templateLifeCycleMap != null){
            return templateLifeCycleMap;
        }
        else{
            // Reads the cache a second time before querying. If another caller has stored a map in
            // the meantime, that map is returned and no query runs.
            templateLifeCycleMap =  (ConcurrentHashMap<Long,Long>)CacheUtil.getFromCache("RLC_TEMPLATE_ASSOCIATIONS");
            if(templateLifeCycleMap == null){
                templateLifeCycleMap = new ConcurrentHashMap<Long,Long>();
            }
            else {
                return templateLifeCycleMap;
            }
            // Joins each lifecycle to its template associations on LIFECYCLEID. The criteria keep
            // only rows whose association is not a draft and whose lifecycle is enabled.
            SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("Lifecycle"));
            Join templateAssociationJoin = new Join("Lifecycle", "RLC_Template_Association",
            new String[] { "LIFECYCLEID" }, new String[] { "LIFECYCLEID" }, 1);
            sql.addJoin(templateAssociationJoin);
            sql.addSelectColumn(Column.getColumn("Lifecycle", "LIFECYCLEID"));
            sql.addSelectColumn(Column.getColumn("Lifecycle", "ISENABLED"));
            sql.addSelectColumn(Column.getColumn("RLC_Template_Association", "*"));
            Criteria publishedCrit = new Criteria(Column.getColumn("RLC_Template_Association", "ISDRAFT"),false,0);
            publishedCrit = publishedCrit.and(new Criteria(Column.getColumn("Lifecycle", "ISENABLED"),true,0));
            sql.setCriteria(publishedCrit);
            DataObject associationDO = DataAccessUtil.getInstance().get(sql);
            if (associationDO != null && associationDO.containsTable("RLC_Template_Association")){ 
                Iterator<Row> rlcTemplateRows = associationDO.getRows("RLC_Template_Association");
                if(rlcTemplateRows != null){
                    while(rlcTemplateRows.hasNext()){
                        Row tempRow = rlcTemplateRows.next();
                        if(tempRow != null){
                            // Key is the template, value the lifecycle. If a template appears in
                            // more than one row, the row read last wins.
                            templateLifeCycleMap.put((Long)tempRow.get("TEMPLATEID"),(Long)tempRow.get("LIFECYCLEID"));
                        }
                    }
                }
            }
            // An empty map is cached too, so a system with no associations does not query again on
            // every call until the cache entry is dropped.
            CacheUtil.addToCache("RLC_TEMPLATE_ASSOCIATIONS", templateLifeCycleMap, tableNames);
        }
        return templateLifeCycleMap;
    }


    /* Get Workflow methods */

    @Override
    public Long getLifeCycleForTemplate(Long templateID) throws Exception {
        // Applies the same license gate as getLifeCycleInstanceData. The answer comes only from
        // the cached map, so a template tied only through a draft association, or to a disabled
        // lifecycle, yields null.
        if (ServiceDeskUtil.isSCPLicense() && !ServiceDeskUtil.getInstance().isModuleEnabled("AutomationBundle")){
            return null;
        }
        if(templateID != null){
            ConcurrentHashMap<Long,Long> templateToLifeCycleMap = getTemplatesLifeCycleMap();
            if(templateToLifeCycleMap != null && templateToLifeCycleMap.containsKey(templateID)){
                return templateToLifeCycleMap.get(templateID);
            }
        }
        return null;
    }

    /**
     * Reads a request's lifecycle id directly from WorkOrderToLifecycle by WORKORDERID. Unlike the
     * instance-data lookups, this has no license gate. It returns null for a null id or when no
     * row exists.
     */
    public Long getLifeCycleID(Long entityID) throws Exception {
        if(entityID != null){
            SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("WorkOrderToLifecycle"));
            sql.addSelectColumn(Column.getColumn("WorkOrderToLifecycle", "*"));
            sql.setCriteria(new Criteria(Column.getColumn("WorkOrderToLifecycle", "WORKORDERID"),entityID,0));
            DataObject dataObject = DataAccessUtil.getInstance().get(sql);
            if(dataObject != null && dataObject.containsTable("WorkOrderToLifecycle")){
                return (Long) dataObject.getFirstValue("WorkOrderToLifecycle", "LIFECYCLEID");
            }
        }
        return null;
    }

    /**
     * Loads the work order bean so the inherited next-node lookup receives the template id and the
     * bean together. It returns null when either argument is null.
     */
    public ArrayList<Long> getNextValidNodes(Long woID, Long statusID) throws Exception{
        if(woID != null && statusID != null){
            WorkOrder woBean = WorkOrderAPIUtil.getInstance().getWorkOrderBean(woID);
            return super.getNextValidNodes(woBean.getTemplateID(), statusID,woBean);
        }
        return null;
    }

    /**
     * Lifecycle id of a request given as a bean or a DataObject. A null argument is cast to
     * DataObject and then fails at containsTable.
     */
    public Long getLifeCycleID(Object personalityData) throws Exception {
        if(personalityData instanceof WorkOrder){
            WorkOrder woBean = (WorkOrder)personalityData;
            return woBean.getLifeCycleID();
        }
        DataObject woDO = (DataObject)personalityData;
        if(woDO.containsTable("WorkOrderToLifecycle")){
            return (Long) woDO.getFirstValue("WorkOrderToLifecycle", "LIFECYCLEID");
        }
        return null;
    }

    /**
     * Template id from the bean, or from the WorkOrder row of a DataObject. It returns null when
     * that table is absent.
     */
    protected Long getTemplateIDForEntity(Object personalityData) throws Exception{
        if(personalityData instanceof WorkOrder){
            WorkOrder woBean =  (WorkOrder)personalityData;
            return woBean.getTemplateID();
        }
        DataObject woDO =  (DataObject)personalityData;
        if(woDO.containsTable("WorkOrder")){
            return (Long) woDO.getFirstValue("WorkOrder", "TEMPLATEID");
        }
        return null;
    }

    /**
     * The node value of a request is its status id, taken from the bean or from WorkOrderStates.
     * Unlike the two accessors above, a null argument simply yields null.
     */
    protected Long getCurrentNodeEntityValue(Object personalityData) throws Exception{
        if(personalityData != null){
            if(personalityData instanceof WorkOrder){
                WorkOrder woBean = (WorkOrder)personalityData;
                return woBean.getStatusID();
            }
            DataObject woDO = (DataObject)personalityData;
            if(woDO.containsTable("WorkOrderStates")){
                return (Long) woDO.getFirstValue("WorkOrderStates", "STATUSID");
            }
        }
        return null;
    }

    /**
     * Lifecycle nodes of requests resolve to the status entity, which is why node entity_id values
     * in this class are compared with status ids.
     */
    public Entity getNodeEntity(){
        return Entity.getByName("status");
    }

    /**
     * The request_templates field of request_lifecycle is the one that carries a lifecycle's
     * template associations.
     */
    public Field getTemplateAssociationField(){
        Entity entity = Entity.getByName("request_lifecycle");
        return EntityFields.getFieldByName(entity, "request_templates");
    }

    /**
     * Only the get_connected_nodes convenience operation is authorised here. It is allowed for
     * users holding either the CreateRequests or the ModifyRequests role, and every other
     * operation gets false.
     */
    public Boolean isAuthorizedConvenienceOperation(APIRequest apiRequest) throws Exception{
        if("get_connected_nodes".equals(apiRequest.convenienceOperationName)){
            Long userID = apiRequest.userId;
            return (HdServiceDeskUtil.getInstance().isUserContainsRole("CreateRequests", userID)
            || HdServiceDeskUtil.getInstance().isUserContainsRole("ModifyRequests", userID));
        }
        return false;
    }

    /**
     * Marks fields mandatory on a new-request form. The transition used is the one from the
     * lifecycle's start node to the template's default status. Exceptions are printed and
     * swallowed, so the form is still produced without the lifecycle marks.
     */
    public void setMandatoryInFDForNewRequest(Long templateID, Long defaultStatusID, ArrayList fieldDetails){
        try{
            if(templateID != null && fieldDetails != null && defaultStatusID != null){
                LifeCycleInstanceData rlcData = this.getLifeCycleInstanceDataForTemplate(templateID);
                if(rlcData != null){
                    // The start node's entity_id paired with the default status identifies the
                    // entry transition. If the id is null, setMandatoryInFieldDetails leaves the
                    // field details untouched.
                    Long transitionID = rlcData.getTransitionIDForNodePair(LifeCycleUtil.getStartNode().getLong("entity_id"), defaultStatusID);
                    this.setMandatoryInFieldDetails(rlcData, transitionID, fieldDetails, defaultStatusID);
                }
            }
        }
        catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Edit-form counterpart of the method above. It uses the request's stored
     * CURRENT_TRANSITION_ID and its current status from WorkOrderStates, and runs only when
     * WorkOrderToLifecycle is present in the DataObject.
     */
    public void setMandatoryInFDForEditRequest(DataObject woDO,ArrayList fieldDetails){
        try{
            if(woDO != null && fieldDetails != null && woDO.containsTable("WorkOrderToLifecycle")){
                Long lifeCycleID = (Long)woDO.getFirstValue("WorkOrderToLifecycle","LIFECYCLEID");
                Long currentTransitionID = (Long)woDO.getFirstValue("WorkOrderToLifecycle","CURRENT_TRANSITION_ID");
                Long currentStatusID = (Long)woDO.getFirstValue("WorkOrderStates","STATUSID");

                // A Long argument resolves to the inherited Long overload, not to the DataObject
                // or WorkOrder overloads declared in this class, so the license gate in those is
                // not applied here.
                LifeCycleInstanceData rlcData = this.getLifeCycleInstanceData(lifeCycleID);
                this.setMandatoryInFieldDetails(rlcData, currentTransitionID, fieldDetails,currentStatusID);
            }
        }
        catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Translates the transition's during-mandatory API field names into FieldDetail names, then
     * flags matching details mandatory. It also prefills the status detail, which happens only
     * when both lifecycle data and a transition id are present.
     */
    private void setMandatoryInFieldDetails(LifeCycleInstanceData rlcData, Long transitionID, ArrayList fieldDetails,Long currentStatusID) throws Exception{

        if(rlcData != null && transitionID != null){
            TransitionBean transBean = rlcData.getTransitionBeanFromMap(transitionID);
            JSONArray mandFieldsJSONArr =  transBean.getDuringMandatoryFields();
            HashSet fieldsToBeMandated = new HashSet();
            if(mandFieldsJSONArr != null && mandFieldsJSONArr.length() > 0){
                // System fields are translated through the API-key map. UDF names lose the
                // "udf_fields" prefix plus the one separator character after it, so "udf_fields.x"
                // becomes "x". Any other name is kept as given.
                Map<String,String> systemFieldToTableMap = WorkOrderAPIUtil.getApiKeyForFieldDetail(); 
                for(int i=0; i< mandFieldsJSONArr.length(); i++){
                    String mandFieldName = mandFieldsJSONArr.get(i).toString();
                    if(systemFieldToTableMap.containsKey(mandFieldName)){
                        fieldsToBeMandated.add(systemFieldToTableMap.get(mandFieldName));
                    }
                    else if(mandFieldName.startsWith("udf_fields")){
                        fieldsToBeMandated.add(mandFieldName.substring("udf_fields".length()+1));
                    }
                    else{
                        fieldsToBeMandated.add(mandFieldName);
                    }
                }
            }

            Iterator<FieldDetail> fdIter = fieldDetails.iterator();
            while(fdIter.hasNext()){
                FieldDetail fd = fdIter.next();
                String fieldName = fd.getName();
                // UDF details are compared by their dynamic name, built from type and column
                // alias, so they line up with the stripped UDF names collected above.
                if(fd.getIsUDF()){
                    fieldName = WOTemplateUtil.getInstance().getDynamicFieldName(fd.getType(), fd.getColumnAliasId());
                }
                if(fieldsToBeMandated.contains(fieldName)){ 
                    fd.setMandatory(true);
                }
                // The status detail is set to the supplied status whether or not it is mandatory.
                // For a new request this is the template's default status, and for an edit it is
                // the current status.
                if(fieldName.equals("STATUSID")){
                    fd.setValue(currentStatusID);
                }
            }
        }
    }

    /**
     * Fetches request metadata scoped to a lifecycle by invoking the request GET API internally,
     * with the metainfo convenience operation and the lifecycle's template associations as input.
     * It returns null unless the call succeeds and yields a JSONObject.
     */
    public JSONObject getMetaInfoObject(LifeCycleBean lcBean) throws Exception{
                
        JSONObject ipData = new JSONObject();
        ipData.put("for", "lifecycle");
        ipData.put("templates",lcBean.getTemplateAssociation());
        
        InternalAPICallDetail.InternalAPICallBuilder apiInputBuilder = InternalAPICallDetail.InternalAPICallBuilder.getBuilderForGetAPI(Entity.getByName("request"),null);
        apiInputBuilder.setConvenienceOperation("metainfo");
        apiInputBuilder.setInputJSONObject(ipData);
        InternalAPICallDetail.InternalAPICallResult result = apiInputBuilder.buildAndInvoke();

        if(result.isAPICallSuccessfull() && result.getOutputData() instanceof JSONObject){
            JSONObject metainfo = (JSONObject)result.getOutputData();
            return metainfo;
        }
        return null;
    }

    /**
     * Unlinks requests from a lifecycle by nulling LIFECYCLEID and CURRENT_TRANSITION_ID in
     * WorkOrderToLifecycle. A null template array affects every request on the lifecycle; an array
     * limits the update to requests created from those templates. A null lifecycle id does
     * nothing.
     */
    public void dissociateLifeCycleAndEntities(Long lifeCycleId, Long[] templateIDs) throws Exception{
        if(lifeCycleId != null){
            UpdateQuery woUpdQuery = new UpdateQueryImpl("WorkOrderToLifecycle");
            Criteria lifeCycleCrit = new Criteria(Column.getColumn("WorkOrderToLifecycle", "LIFECYCLEID"),lifeCycleId,0);
            if(templateIDs != null){
                // The subquery selects the ids of work orders whose TEMPLATEID is in templateIDs.
                // The outer criterion then restricts the update to those work orders.
                SelectQuery subQuery = new SelectQueryImpl(Table.getTable("WorkOrder"));
                subQuery.addSelectColumn(Column.getColumn("WorkOrder", "WORKORDERID"));
                subQuery.setCriteria(new Criteria(Column.getColumn("WorkOrder", "TEMPLATEID"), templateIDs,8));
                DerivedColumn woId = new DerivedColumn("WORKORDERID", subQuery);
                Criteria requestsCriteria = new Criteria(Column.getColumn("WorkOrderToLifecycle", "WORKORDERID"),woId,8);
                lifeCycleCrit = lifeCycleCrit.and(requestsCriteria);
            }
            woUpdQuery.setCriteria(lifeCycleCrit);
            woUpdQuery.setUpdateColumn("LIFECYCLEID",null);
            woUpdQuery.setUpdateColumn("CURRENT_TRANSITION_ID",null);
            ResourcesUtil.getInstance().update(woUpdQuery);
        }
    }

    /**
     * Seeds a new lifecycle bean with the default flow read from conf/SampleRequestLifeCycle.json
     * under the product root. The flow is merged only when the file has transitions, ui_attributes
     * and nodes together.
     */
    public void modifyDraftJSONForNewLifeCycle(LifeCycleBean newBean) throws Exception{
        if(newBean != null){
            String FileName = SDDataManager.getInstance().getRootDir() + "conf" + File.separator + "SampleRequestLifeCycle.json";
            FileReaderUtil fileReader = new FileReaderUtil();
            JSONObject sampleDraftJSON = fileReader.getFileAsJsonObject(FileName);  
            
            if(sampleDraftJSON.has("transitions") && sampleDraftJSON.has("ui_attributes") && sampleDraftJSON.has("nodes")){
                JSONObject defaultFlowJSON = new JSONObject();
                defaultFlowJSON.put("transitions",sampleDraftJSON.get("transitions"));
                defaultFlowJSON.put("ui_attributes",sampleDraftJSON.get("ui_attributes"));
                // Each sample node other than the start and end markers is looked up by name as a
                // status. When one is found, its id, name and colour replace the sample's values;
                // nodes whose name matches no status keep their sample JSON.
                JSONArray nodeArray = sampleDraftJSON.getJSONArray("nodes");
                for(int i=0; i< nodeArray.length(); i++){
                    NodeBean nodeObj = (NodeBean)EntityBeanObject.getNewBeanObject(Entity.getByName("node"));
                    nodeObj.merge(nodeArray.getJSONObject(i));
                    if(nodeObj.has("name") && nodeObj.getEntityID() != null && (!nodeObj.getEntityID().equals((Long)LifeCycleUtil.getStartNode().getLong("entity_id"))) && (!nodeObj.getEntityID().equals((Long)LifeCycleUtil.getEndNode().getLong("entity_id"))) ){
                        String nodeName = nodeObj.getName();
                        Long statusId = HdServiceDeskUtil.getInstance().getStatusID(nodeName);
                        if(statusId != null){
                            JSONObject statusObj = StatusUtil.getInstance().getTrimmedStatusForAPI(statusId,true);
                            nodeObj.setEntityID(statusId);
                            if(statusObj.has("name")){
                                nodeObj.setName(statusObj.get("name").toString());
                            }
                            if(statusObj.has("color")){
                                nodeObj.setValue("color",statusObj.get("color").toString());
                            }
                            // Replacing the entry inside nodeArray changes the array held by
                            // sampleDraftJSON itself, which is why the nodes read back further
                            // down include the resolved statuses.
                            nodeArray.put(i,nodeObj);
                        }
                    }
                }
                defaultFlowJSON.put("nodes",sampleDraftJSON.get("nodes"));
                newBean.merge(defaultFlowJSON);
            }
        }
    }

    /**
     * Delegates to the request handler, passing "life_cycle" as the context for building criteria
     * from a rule.
     */
    public Criteria getRuleAsCriteria(Rule rule) throws Exception{
        WorkOrderHandler handler = (WorkOrderHandler)EntityLocator.getEntityHandler(Entity.getByName("request"));
        return handler.getRuleAsCriteria(rule, "life_cycle");
    }

    /**
     * Finds the template's STATUSID field in the Technician field details and returns its default
     * status as trimmed status JSON, with id copied to entity_id so it can be used like a node. It
     * returns null when the template has no such field.
     */
    public JSONObject getDefaultNodeEntityValueInTemplate(Long templateID) throws Exception{
        ArrayList<FieldDetail> fieldDetailsList = WOTemplateUtil.getInstance().getTemplateFieldDetails(templateID.toString(), "Technician");
        if(fieldDetailsList != null){
            for(FieldDetail field : fieldDetailsList){
                if(field.getName().equalsIgnoreCase("STATUSID")){
                    JSONObject obj = StatusUtil.getInstance().getTrimmedStatusForAPI((Long)field.getDefaultValue(), false);
                    if(obj!=null && obj.has("id")){
                        obj.put("entity_id",obj.getLong("id"));
                    }
                    return obj;
                }
            }
        }
        return null;
    }

    /**
     * Refreshes node names and colours from current status data, skipping the start and end
     * markers. It first calls getTrimmedStatusForAPI with false, then with true. If neither
     * returns data, the node is labelled "(removed)" in the user's language and flagged deleted.
     * Every array entry must already be a NodeBean.
     */
    protected void checkAndSetNodes(JSONArray nodes) throws Exception{
        if(nodes != null){
            for(int i=0; i< nodes.length(); i++){
                NodeBean node = (NodeBean)nodes.getJSONObject(i);
                if(node.getEntityID() != null && (!node.getEntityID().equals((Long)LifeCycleUtil.getStartNode().getLong("entity_id"))) && (!node.getEntityID().equals((Long)LifeCycleUtil.getEndNode().getLong("entity_id")))){
                    JSONObject activeStatusObj = StatusUtil.getInstance().getTrimmedStatusForAPI(node.getEntityID(),false);
                    if(activeStatusObj != null){
                        node.setName(activeStatusObj.get("name").toString());
                        node.setValue("color",activeStatusObj.get("color").toString());
                    }
                    else{
                        JSONObject inactiveStatusObj = StatusUtil.getInstance().getTrimmedStatusForAPI(node.getEntityID(),true);
                        if(inactiveStatusObj != null){
                            node.setName(inactiveStatusObj.get("name").toString());
                            node.setValue("color",inactiveStatusObj.get("color").toString());
                        }
                        else{
                            // The bundle is built for the user of the API request bound to the
                            // current context, so this branch needs an active API request.
                            SDResourceBundle bnd = new SDResourceBundle(APIContext.getAPIRequest().userId);
                            node.setName("("+bnd.getString("sdp.requests.fieldFormRules.listview.removedField")+")");
                            node.setIsDeletedNode(true);
                        }
                    }                        
                }
            }
        }
    }

    /**
     * On publish, first clears the lifecycle link of requests created from templates removed in
     * this publish, then runs the parent's association handling. When nothing was removed, the
     * update is skipped entirely.
     */
    @Override
    public void handleTemplateAssociationInPublish(LifeCycleBean lcBean, DataObject lcDO,ArrayList<Long> dissociatedTemplates) throws Exception{
        if(dissociatedTemplates.size() > 0){
            dissociateLifeCycleAndEntities(lcBean.getLifeCycleID(), dissociatedTemplates.toArray(new Long[0]));
        }
        super.handleTemplateAssociationInPublish(lcBean, lcDO, dissociatedTemplates);
    }

    /**
     * Display name for a node. Start and end markers get their localised display names, and any
     * other id is treated as a status. An empty string is returned for a null id or an unknown
     * status.
     */
    public String getNodeName(Long statusID) throws Exception{
        String statusName = "";
        if(statusID != null){
            if(statusID.equals((Long)LifeCycleUtil.getStartNode().getLong("entity_id"))){
                statusName = LifeCycleUtil.getI18NedMessage(LifeCycleUtil.getStartNode().get("display_name").toString());
            }
            else if(statusID.equals((Long)LifeCycleUtil.getEndNode().getLong("entity_id"))){
                statusName = LifeCycleUtil.getI18NedMessage(LifeCycleUtil.getEndNode().get("display_name").toString());
            }
            else{
                JSONObject statusObj = StatusUtil.getInstance().getTrimmedStatusForAPI(statusID, true);
                if(statusObj != null){
                    Object statusNameObj = statusObj.get("name");
                    if(statusNameObj != null){
                        statusName = statusObj.optString("name");
                    }
                }
            }
        }
        return statusName;
    }

    /**
     * Reports whether at least one lifecycle exists for the request module. The query fetches only
     * LIFECYCLEID and limits its range, since a single row is enough to answer.
     */
    public boolean isRLCConfigured() throws Exception{
        boolean isLifeCycleConfigured = false;
        SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("Lifecycle"));
        sql.addSelectColumn(Column.getColumn("Lifecycle", "LIFECYCLEID"));
        Long moduleId = WorkFlowRuleUtil.getModuleId("request");
        sql.setCriteria(new Criteria(Column.getColumn("Lifecycle", "MODULEID"), moduleId, 0, false));
        sql.setRange(new Range(1, 1));
        DataObject dataObject = DataAccessUtil.getInstance().get(sql);
        if (dataObject != null && !dataObject.isEmpty() && dataObject.containsTable("Lifecycle") && dataObject.getFirstRow("Lifecycle")!= null) {
            isLifeCycleConfigured = true;
        }
        return isLifeCycleConfigured;
    }

    /**
     * After the parent fills the generic node details, ordinary status nodes get name and colour
     * through an internal status GET made as the given user. Start and end nodes, and nodes whose
     * call fails or returns no data, keep the parent's values.
     */
    @Override
    public void getEntityBasedNodeDetails(JSONObject node, Long userId) throws Exception{
        if(node != null && node.has("entity_id")){
            super.getEntityBasedNodeDetails(node, userId);
            Long node_entity_id = node.getLong("entity_id");
            if((!node_entity_id.equals(LifeCycleUtil.getStartNode().getLong("entity_id"))) && (!node_entity_id.equals(LifeCycleUtil.getEndNode().getLong("entity_id")))){
                APIRequest referEntityReq = SDPAPIUtil.invokeAPICall("status", node_entity_id, EntityOperation.GET, null, null, null, false, userId,true, null);
                if(SDPAPIUtil.isAPICallSuccessfull(referEntityReq) && referEntityReq.er.getData()!= null){
                    EntityBeanObject obj = (EntityBeanObject)referEntityReq.er.getData();
                    node.put("name",obj.get("name").toString());
                    node.put("color",obj.get("color").toString());
                }
            }
        }
    }

    /**
     * Works only for the publish operation. A template counts as dissociated when it has a
     * published association row but no draft row. Example: published {10, 11} and draft {11, 12}
     * yield [10]; 12 is a new association and is not reported.
     */
    public ArrayList<Long> getDissociatedTemplates(DataObject lifeCycleDO, LifeCycleTransientObject transObj, LifeCycleBean lifeCycleBean) throws Exception{

        ArrayList<Long> dissociatedTemplates = new ArrayList<Long>();

        if(lifeCycleDO != null && lifeCycleDO.containsTable("RLC_Template_Association") && transObj != null  && "publish".equals(transObj.getConvenienceOperation())){
            Criteria publishedRowCrit = new Criteria(Column.getColumn("RLC_Template_Association", "ISDRAFT"),false,0);
            Iterator rowItr = lifeCycleDO.getRows("RLC_Template_Association",publishedRowCrit);
            if(rowItr != null){
                while(rowItr.hasNext()){
                    Row publishedRow = (Row)rowItr.next();
                    Long templateID = (Long)publishedRow.get("TEMPLATEID");
                    Criteria draftCriteria = new Criteria(Column.getColumn("RLC_Template_Association", "ISDRAFT"),true,0);
                        draftCriteria = draftCriteria.and(new Criteria(Column.getColumn("RLC_Template_Association", "TEMPLATEID"), templateID, 0));
                        if(lifeCycleDO.getRow("RLC_Template_Association", draftCriteria) == null){
                            dissociatedTemplates.add(templateID); 
                        }
                }
            }
        }
        return dissociatedTemplates;
    }

    /**
     * Loads the lifecycle through the internal request_lifecycle GET as the current user. A fresh
     * LifeCycleTransientObject is passed in the transient map under LIFECYCLE_TRANSIENT_OBJECT.
     */
    public LifeCycleBean getLifeCycleBean(Long lifeCycleID, Boolean skipAllowedValues) throws Exception{
        HashMap transientMap = new HashMap();
        LifeCycleTransientObject lcTransientObj = new LifeCycleTransientObject();
        transientMap.put("LIFECYCLE_TRANSIENT_OBJECT", lcTransientObj);
        APIRequest apiRequest = SDPAPIUtil.invokeAPICall("request_lifecycle", lifeCycleID, EntityOperation.GET, null, null, null, false, ServiceDeskUtil.getInstance().getUserId(), true, transientMap);
        LifeCycleBean lifeCycle = (LifeCycleBean)apiRequest.result.er.getData();        
        return lifeCycle;
    }

    /**
     * Returns the same seven status fields on every call, whatever lifecycle, node or list info is
     * passed.
     */
    protected JSONArray getFieldsRequriedForConnectedNodesAPI(Long lifeCycleID, Long nodeEntityID, JSONObject listInfo) {
        JSONArray fieldsRequired = new JSONArray();
        fieldsRequired.put("id");
        fieldsRequired.put("name");
        fieldsRequired.put("deleted");
        fieldsRequired.put("in_progress");
        fieldsRequired.put("stop_timer");
        fieldsRequired.put("internal_name");
        fieldsRequired.put("color");
        return fieldsRequired;
    }

    /**
     * Chooses the status a request should move to when it resumes; null means no change. A current
     * status that is pending without stop-clock returns null at once. A non-pending status that
     * can reach the end looks forward for a pending target. Other cases look back to the
     * transition that brought the request here, or to the template default.
     */
    @Override
    public Long getNextResumeNodeEntityID(LifeCycleInstanceData lcData, Long currentStatusID,Object personalityData) throws Exception{
      
        Long nextStatusID = null;
        Boolean isCurrentStatusPending = HdServiceDeskUtil.getInstance().getIsPending(currentStatusID);
        Boolean isCurrentStatusStopClock = HdServiceDeskUtil.getInstance().getStatusStopClock(currentStatusID);

        if(!isCurrentStatusPending || (isCurrentStatusPending && isCurrentStatusStopClock)){

            ArrayList<Long> nodeEntityIdsConnectedToEnd = lcData.getNodeEntityIdsConnectedToEnd();
            Boolean isCurrentStatusConnnectedToEnd = nodeEntityIdsConnectedToEnd.contains(currentStatusID);
            
            // Forward case: takes the first outgoing transition whose target is a real, pending
            // status. Example: from status 4, transitions to End and to pending status 9 give 9.
            if(!isCurrentStatusPending && isCurrentStatusConnnectedToEnd){

                ArrayList<TransitionBean> transitionArr = lcData.getOutgoingTransitions(currentStatusID);
                if(transitionArr != null ){
                    for(int i =0;i < transitionArr.size(); i++){
                        Long tempStatusID = lcData.getNodeEntityID(transitionArr.get(i).getTargetNodeID());
                        if( tempStatusID != null && !tempStatusID.equals(LifeCycleUtil.getEndNode().getLong("entity_id")) && !tempStatusID.equals(LifeCycleUtil.getStartNode().getLong("entity_id")) && HdServiceDeskUtil.getInstance().getIsPending(tempStatusID)){
                            nextStatusID = tempStatusID;
                            break;
                        }
                    }
                }
            }
            else {
                // The transition id comes from the bean or from WorkOrderToLifecycle. When neither
                // provides one, the template and work order ids are read through casts to
                // WorkOrder, so this path needs a bean.
                Long currentTransitionID = null;
                if(personalityData instanceof WorkOrder){
                    currentTransitionID = ((WorkOrder)personalityData).getCurrentTransitionID();
                }
                else if(personalityData instanceof DataObject){
                    DataObject woDO = (DataObject)personalityData;
                    if(woDO.containsTable("WorkOrderToLifecycle")){
                        currentTransitionID = (Long)woDO.getFirstValue("WorkOrderToLifecycle","CURRENT_TRANSITION_ID");
                    }
                }

                if(currentTransitionID == null){
                    long defaultStatusId =  this.getDefaultNodeEntityValueInTemplate(((WorkOrder) personalityData).getTemplateID()).getLong("entity_id");
                    ArrayList<Long> nextValidNodes = this.getNextValidNodes(((WorkOrder) personalityData).getWorkOrderID(), currentStatusID);
                    // Here defaultStatusId is a primitive long, so the != against the Long unboxes
                    // and compares values. The default status is chosen only if it differs from
                    // the current status, is reachable from it, is pending and does not stop the
                    // clock.
                    if((defaultStatusId != currentStatusID) && nextValidNodes.contains(defaultStatusId) && HdServiceDeskUtil.getInstance().getIsPending(defaultStatusId) && !HdServiceDeskUtil.getInstance().getStatusStopClock(defaultStatusId)){
                        nextStatusID = defaultStatusId;
                    }

                }
                else{
                    TransitionBean existingTransition = lcData.getTransitionBeanFromMap(currentTransitionID);
                    if(existingTransition != null){

                        // Return path: the status the current transition started from is chosen
                        // only if it is a real, pending, non-stop-clock status and some outgoing
                        // transition of the current status leads back to it.
                        Long tempStatusID = lcData.getNodeEntityID(existingTransition.getSourceNodeID());
                        if(tempStatusID != null && !tempStatusID.equals(LifeCycleUtil.getStartNode().getLong("entity_id")) && HdServiceDeskUtil.getInstance().getIsPending(tempStatusID) && !HdServiceDeskUtil.getInstance().getStatusStopClock(tempStatusID)){
                            ArrayList<TransitionBean> transitionArr = lcData.getOutgoingTransitions(currentStatusID);
                            if(transitionArr != null ){
                                for(int i =0;i < transitionArr.size(); i++){
                                    if(tempStatusID.equals(lcData.getNodeEntityID(transitionArr.get(i).getTargetNodeID()))){
                                        nextStatusID = tempStatusID;
                                        break;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        return nextStatusID;
    }

    /**
     * Adds a work order transient object to the parent's map. An object already on the request is
     * reused; otherwise one is built only for top-level calls reached under
     * request_lifecycle_rule, with UDF loading set for "service".
     */
    @Override
    public HashMap getTransientObjectAsMap(APIRequest apiRequest) throws Exception{
        HashMap transientMap = super.getTransientObjectAsMap(apiRequest);
        if(apiRequest.getTransientValue("WORKORDER_TRANSIENT_OBJECT") != null){
            transientMap.put("WORKORDER_TRANSIENT_OBJECT", apiRequest.getTransientValue("WORKORDER_TRANSIENT_OBJECT"));
        }
        else if(!apiRequest.isSubRequest() && apiRequest.navigationInfo != null && apiRequest.navigationInfo.getParentEntity() != null){
            String parentName = apiRequest.navigationInfo.getParentEntity().getName();
            if("request_lifecycle_rule".equals(parentName)){
                WorkOrderTransientObject transObj = WorkOrderAPIUtil.getInstance().getWOTransientObjFromAPIRequest(apiRequest);
                transObj.setLoadUdfFor("service");
                transientMap.put("WORKORDER_TRANSIENT_OBJECT", transObj);
            }
        }
        return transientMap;
    }

    public Entity getLifeCycleRuleEntity(){
        return Entity.getByName("request_lifecycle_rule");
    }

    /**
     * A new validator is created for each call, bound to the given entity.
     */
    public EntityRuleValidator getEntityRuleValidator(Entity entity){
        return new RequestLifeCyleCriteriaValidator(entity, null);
    }

    /*
        Transformers
    */

    @Override
    public WFRuleTransformer getRuleTransformer(String forType){ 
        // The three rule-type keys are matched exactly, including the singular "before_rule" next
        // to the plural "during_rules" and "after_rules". These keys get a transformer bound to
        // request_lifecycle_rule; every other key goes to the parent.
        if("before_rule".equals(forType) || "during_rules".equals(forType) || "after_rules".equals(forType)){
            return new WFRuleTransformer(Entity.getByName("request_lifecycle_rule")); 
        }
        return super.getRuleTransformer(forType);
    }

    /**
     * Action transformer specialised for requests, bound to the request_lifecycle_rule entity.
     */
    public RuleActionTransformer getRuleActionTransformer(){
        return new RequestRuleActionTransformer(Entity.getByName("request_lifecycle_rule"));
    }

     /*
        Overriding methods for UDF related operations.
       It is necessary to derive UDF_FIELDS load entities for the service, based on this parameter.
     */

    @Override
    protected void checkAndUpdateTransitionDetails(LifeCycleBean lcBean) throws Exception{
        // The UDF setting is made only when an API request is bound to the current context, and it
        // is applied before the parent's transition processing runs.
        if(APIContext.getAPIRequest() != null){
            WorkOrderTransientObject woTransObj = WorkOrderAPIUtil.getInstance().getWOTransientObjFromAPIRequest(APIContext.getAPIRequest());
            woTransObj.setLoadUdfFor("service");
        }
        super.checkAndUpdateTransitionDetails(lcBean);  
    }
}
