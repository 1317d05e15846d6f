/*
 * Serves the SLA entity through the API, but only while the service catalog module is enabled.
 * handleOperation answers three convenience operations itself: setting or reading the user SLA
 * selection flag, and paging through the workflow rules tied to a service SLA. Every other
 * operation goes to the cached base handler. The remaining overrides reshape what the base handler
 * produces: partial field sets chosen from the current request, association counts added to
 * service SLAs, extra criteria and checks for allowed values, scoping that hides service SLAs when
 * the module is off, and a delete that runs only when no rules are associated.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.ListResponse;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.SLABean;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.servicedesk.utils.ServiceCatalogUtil;
import com.calvodex.servicedesk.utils.ServiceTemplateUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Builds on CachedEntityHandler: getPartialData reads the SLA rows through getFromCache() and
 * queries the database only as a fallback, while the other overrides call the base behaviour first
 * and then adjust its result.
 */
public class SLAHandler extends CachedEntityHandler
{
    private static Logger logger = Logger.getLogger(SLAHandler.class.getName());

    public SLAHandler(Entity entity)
    {
        super(entity);
    }

    @Override
    public APIResult handleOperation(APIRequest apiRequest) throws SDPAPIException, Exception
    {
        // The module check wraps every branch, including the fallback to the base handler, so with
        // the catalog disabled every operation on this handler fails with SDPAPIException 4002.
        boolean hasAccess = ServiceCatalogUtil.getInstance().isServiceCatalogModuleEnabled();
        if (hasAccess)
        {
            // An UPDATE on user_selection writes a global flag and returns only an empty message
            // set, not the new value.
            if (apiRequest.convenienceOperationName.equals("user_selection") && apiRequest.operation.equals(EntityOperation.UPDATE))
            {
                // Only the first value of the is_enabled request parameter is read; any further
                // values are ignored.
                String isEnabled = apiRequest.inputData.getParams().get("is_enabled")[0];
                EntityOrRelationshipResponse response = new EntityOrRelationshipResponse("user_selection");
                // The match ignores case, so "TRUE" passes and is stored exactly as typed, while a
                // value such as "yes" fails with 4001 naming is_enabled.
                if (isEnabled != null && (isEnabled.equalsIgnoreCase("true") || isEnabled.equalsIgnoreCase("false")))
                {
                    GlobalConfigUtil.getInstance().updateGlobalConfigValue("USER_SELECTION_ENABLED", "SERVICE_SLA", isEnabled);
                    response.addMessages(new EntityMessages());
                    return new APIResult(response);
                }
                else
                {
                    throw new SDPAPIException(4001, "is_enabled");
                }
            }
            else if (apiRequest.convenienceOperationName.equals("user_selection") && apiRequest.operation.equals(EntityOperation.GET))
            {
                // The same isUserSLAEnabled flag also decides, further down, whether template
                // counts are added and whether template associations are allowed.
                Boolean isEnabled = ServiceCatalogUtil.getInstance().isUserSLAEnabled();
                EntityOrRelationshipResponse response = new EntityOrRelationshipResponse("user_selection");
                response.setData(new JSONObject().put("is_enabled", isEnabled));
                return new APIResult(response);
            }
            else if(apiRequest.convenienceOperationName.equals("associated_workflows"))
            {
                // The request's entityId is taken as the SLA id; an id that isServiceSLA rejects
                // fails with 4001 naming SLAID.
                Long slaId = apiRequest.entityId;

                if (ServiceCatalogUtil.getInstance().isServiceSLA(slaId))
                {
                    // The base query comes from getAssociatedRulesDO, and the columns added here
                    // give each WFRule row its details and let the loop find the matching WFGroup
                    // row in the same DataObject.
                    SelectQuery query = ServiceCatalogUtil.getInstance().getAssociatedRulesDO(slaId);
                    query.addSelectColumn(Column.getColumn("WFRule", "RULEID"));                
                    query.addSelectColumn(Column.getColumn("WFRule", "NAME"));
                    query.addSelectColumn(Column.getColumn("WFRule", "DESCRIPTION"));
                    query.addSelectColumn(Column.getColumn("WFRule", "IS_ENABLED"));
                    query.addSelectColumn(Column.getColumn("WFRule", "GROUPID"));
                    query.addSelectColumn(Column.getColumn("WFRule", "ORDERID"));
    
                    query.addSelectColumn(Column.getColumn("WFGroup", "ID"));
                    query.addSelectColumn(Column.getColumn("WFGroup", "NAME"));
                    query.addSelectColumn(Column.getColumn("WFGroup", "ORDERID"));
                    // Distinct drops result rows whose selected values repeat, so one rule is not
                    // listed twice.
                    query.setDistinct(true);
    
                    // Sorting by group order and then by rule order keeps rules of one group
                    // together, and it keeps page boundaries stable between calls.
                    ArrayList sortColumnList = new ArrayList<>();
                    SortColumn groupSortColumnn = new SortColumn(Column.getColumn("WFGroup", "ORDERID"), true);
                    sortColumnList.add(groupSortColumnn);
                    SortColumn ruleSortColumnn = new SortColumn(Column.getColumn("WFRule", "ORDERID"), true);
                    sortColumnList.add(ruleSortColumnn); 
                    query.addSortColumns(sortColumnList);

                    int startIndex = apiRequest.inputData.listInfoObj.getStartIndex();
                    int rowCount = apiRequest.inputData.listInfoObj.getRowCount();
                    // One extra row is fetched to detect a further page: with start index 1 and
                    // row count 10, the range asks for 11 objects, and an 11th row means more data
                    // exists.
                    Range range = new Range(startIndex, rowCount + 1);
                    query.setRange(range);
    
                    DataObject associationsDao = DataAccessUtil.getInstance().get(query);
                    // Only WFRule rows drive the loop; group data is looked up per rule from the
                    // WFGroup rows of the same result.
                    Iterator itr = associationsDao.getRows("WFRule");
    
                    JSONArray associatedRules = new JSONArray();
                    ListInfo listInfo = apiRequest.inputData.getListInfo();
                    while (itr.hasNext()) {
                        JSONObject rule = new JSONObject();
                        JSONObject ruleDetails = new JSONObject();
                        JSONObject group = new JSONObject();

                        Row row = (Row) itr.next();
                        ruleDetails.put("id", row.get("RULEID"));
                        ruleDetails.put("name", row.get("NAME"));
                        ruleDetails.put("description", row.get("DESCRIPTION"));
                        ruleDetails.put("is_enabled", row.get("IS_ENABLED"));
                        // With org.json, put with a null value removes the key, so a missing
                        // DESCRIPTION leaves opt returning null; the empty string keeps the field
                        // present in the output.
                        if(ruleDetails.opt("description") == null)
                        {
                            ruleDetails.put("description", "");
                        }

                        // The group name comes from the WFGroup row whose ID equals this rule's
                        // GROUPID, while the group id itself is taken from the rule row.
                        Criteria criteria1 =
                        new Criteria(Column.getColumn("WFGroup", "ID"), row.get("GROUPID"), 0);
                        Row row1 = associationsDao.getRow("WFGroup", criteria1);

                        group.put("id", row.get("GROUPID"));
                        group.put("name", row1.get("NAME"));
                        ruleDetails.put("group", group);
                        
                        rule.put("rule", ruleDetails);
                        associatedRules.put(rule);
                    }
                    EntityMessages messages = new EntityMessages();          
                    // limit equals rowCount + 1 from the range above, not the row count the client
                    // asked for.
                    int limit = range.getNumberOfObjects();
                    int listLength = associatedRules.length();
                    // The total comes from a separate count call for the SLA, so it covers every
                    // associated rule and not just the current page.
                    Long associatedRulesCount = (long)ServiceCatalogUtil.getInstance().getAssociatedRulesCount(slaId).intValue();
                    listInfo.setTotalCount(associatedRulesCount);
                    boolean hasMoreRows = false;
                    // A full limit means the extra probe row arrived. For example, with 11 rows
                    // and limit 11 the 11th is removed, 10 are returned and hasMoreRows is true;
                    // with 7 rows nothing is removed.
                    if (listLength == limit) {
                        hasMoreRows = true;
                        associatedRules.remove(listLength-1);
                        listLength--;
                    }
                    // The count passed here is the length after trimming the probe row.
                    ListResponse listResponse = new ListResponse("associated_workflows", associatedRules, listInfo, messages, associatedRules.length(), hasMoreRows);
                    return new APIResult(listResponse);
                }
                else
                {
                    throw new SDPAPIException(4001,"SLAID");
                }
            }
            else{
                // Operations without their own branch, including plain CRUD on SLAs, go to
                // CachedEntityHandler.
                return super.handleOperation(apiRequest);
            }
        }
        else
        {
            throw new SDPAPIException(4002);
        }
    }
    

    @Override
    public EntityBeanObject getPartialData(Long id) throws Exception
    {
        // The cached DataObject holds the SLA rows. A Row that carries only the identifier column
        // acts as the template for picking one SLA's sub-object.
        DataObject dobj = getFromCache();
       
        Field identifierField =  EntityFields.getIdentifierField(entity);
        Row row = new Row(identifierField.getTableName());
        row.set(identifierField.getColumnName(), id);
      
        DataObject entityDO = null;

        try {
             entityDO = dobj.getDataObject(Arrays.asList(new String[]{identifierField.getTableName()}), row);
        }
        catch (DataAccessException ex) {

            // A failed cache lookup is fatal while the catalog is enabled; otherwise the
            // SLADefinition table is queried directly by SLAID.
            if (ServiceCatalogUtil.getInstance().isServiceCatalogModuleEnabled())
            {     
                LOGGER.log(Level.SEVERE, ex.getMessage(), ex);
                throw new SDPAPIException(4001,identifierField.getName());
            }
            else{
                SelectQuery sql = new SelectQueryImpl(Table.getTable(identifierField.getTableName()));
                sql.setCriteria(new Criteria(Column.getColumn("SLADefinition", "SLAID"),id, 0));
                sql.addSelectColumn(Column.getColumn("SLADefinition", "*"));
                entityDO=DataAccessUtil.getInstance().get(sql);
            } 
        }
        // Both the cache path and the direct query meet here, and a null or empty result fails
        // with 4001 naming the identifier field.
        if (entityDO == null || entityDO.isEmpty()) {
             throw new SDPAPIException(4001,identifierField.getName());
        }

         // The field set depends on the current request through getPartialFields, and each value
         // is the first one found for that field's table and column.
         List<Field> partialFields = getPartialFields(entity);
        EntityBeanObject beanObj = entity.getNewBeanObject();
        beanObj.setPartialObject(true);
        for (Field field : partialFields) {
            Object value = entityDO.getFirstValue(field.getTableName(), field.getColumnName());
            putInPartialObject(beanObj, field.getName(), value);
        }
        return beanObj;
    }

    @Override
    public void applyEntityScope(SelectQuery query)
    {
        // The base scope is applied first; the SLA criterion is then merged with whatever criteria
        // the query already holds.
        super.applyEntityScope(query);
        
        try {
           
            // With the catalog disabled only rows whose ISSERVICESLA is false stay visible. Any
            // exception is printed, and the query keeps just the base scope.
            if(!ServiceCatalogUtil.getInstance().isServiceCatalogModuleEnabled()){
                Criteria criteria =
                    new Criteria(Column.getColumn("SLADefinition", "ISSERVICESLA"), false, 0);
                    query.setCriteria(SDPAPIUtil.mergeCriteria(criteria, query.getCriteria()));
            }
       }
        catch (Exception e) {
           e.printStackTrace();
         }
    }

    protected List<Field> getPartialFields(Entity entity)
    {
        // With no request in APIContext, or an entity without a special case, the entity's default
        // partial fields are used.
        APIRequest apiRequest = APIContext.getAPIRequest();
        if (apiRequest != null) {
            String[] keys = {};
            // For template-SLA associations the field set depends on navigation: without it,
            // description and deleted are included; with it, ignore_operational_hours takes their
            // place.
            if (apiRequest.entity.equals(Entity.getByName("service_template_sla_association"))) {
                if (apiRequest.navigationInfo == null)
                {
                    keys = new String[] { "id", "name", "description", "resolution_dueby_days", "resolution_dueby_hours","resolution_dueby_minutes","deleted" };
                }
                else
                    keys = new String[] { "id", "name", "resolution_dueby_days", "resolution_dueby_hours","resolution_dueby_minutes","ignore_operational_hours"};
            }
            else if (apiRequest.entity.equals(Entity.getByName("wfslaaction"))) {
                // Workflow SLA actions get both sets of due-by parts plus is_ola_configured and
                // deleted.
                keys = new String[] { "id", "name", "resolution_dueby_days", "resolution_dueby_hours","resolution_dueby_minutes", "fr_dueby_days", "fr_dueby_hours","fr_dueby_minutes","is_ola_configured", "deleted" };
              }
                else if (apiRequest.entity.equals(Entity.getByName("list_view_filter"))) {
                    // List view filters get the same five fields that getFieldsForAllowedValues
                    // returns for request filters.
                    keys = new String[] { "id", "name", "is_service_sla", "site", "deleted" };
                }
             else {
                return EntityFields.getPartialFields(entity);
                }
            List<Field> fields = new ArrayList<Field>();
            // Fields follow the order of keys, and each result of getFieldByName is added as
            // returned.
            for (int i = 0; i < keys.length; i++) {
                fields.add(entity.getFieldByName(keys[i]));
            }
            return fields;
        }
        else {
            return EntityFields.getPartialFields(entity);
        }
    }

    @Override
    public Criteria getBaseCriteriaForAllowedValues(Criteria crit, Entity referringEntity,
            Field referringField, Long referringEntityId, JSONObject thisEntityJSON,
            ArrayList<Long> currentValueInDB, APIRequest apiRequest) throws Exception
    {
     // The base criteria are kept and only narrowed here; other referring entities get them
     // unchanged.
     Criteria criteria = super.getBaseCriteriaForAllowedValues(crit, referringEntity, referringField, referringEntityId, thisEntityJSON, currentValueInDB, apiRequest);
      if (Entity.getByName("service_template_sla_association").equals(referringEntity)) {
        // A template association may only pick SLAs whose ISSERVICESLA is true.
        criteria = criteria.and(new Criteria(Column.getColumn("SLADefinition","ISSERVICESLA"),Boolean.TRUE,0));
        if (apiRequest.navigationInfo != null) {
          // When the grandparent in the navigation is a request template, the SLAs already tied to
          // that template are fetched by its id.
          NavigationInfo grandParentInfo = apiRequest.navigationInfo.getGrandParentInfo();
          if (Entity.getByName("request_template").equals(grandParentInfo.getParentEntity())) {
              List<Long> slas = ServiceTemplateUtil.getInstance()
                  .getAssociatedSlas(grandParentInfo.getParentId());
              // The criterion is added only for a non-empty list, so no condition is built over an
              // empty array.
              if (slas.size() > 0) {
                  // exclude SLAs already associated with the template
                  criteria = criteria
                      .and(new Criteria(Column.getColumn("SLADefinition", "SLAID"), slas.toArray(), 9));
              }
          }
        }
      }
      return criteria;

    }

    @Override
    protected EntityBeanObject convertToJSON(APIRequest apiRequest, DataObject dobj) throws Exception
    {
        // Counts are added only to service SLAs and are stored as strings, not numbers.
        EntityBeanObject slaObj =super.convertToJSON(apiRequest, dobj);
            boolean isServiceSla = slaObj.optBoolean("is_service_sla");
            if(isServiceSla)
            {
                Long slaId = slaObj.getId();
                // The template count appears only while user SLA selection is enabled, but the
                // rule count is always added for a service SLA.
                if(ServiceCatalogUtil.getInstance().isUserSLAEnabled())
                {
                    Integer assocTemplatesCnt = ServiceTemplateUtil.getInstance().getAssociatedTemplatesCount(slaId);
                    slaObj.put("associated_templates_count", assocTemplatesCnt.toString());
                }
                slaObj.put("associated_rules_count", ServiceCatalogUtil.getInstance().getAssociatedRulesCount(slaId).toString());
            }
       
        return slaObj;
    }

    @Override
    protected JSONArray converToJSONArray(APIRequest apiRequest, SelectQuery query, ListInfo listInfo) throws Exception
    {
        JSONArray slaArray = super.converToJSONArray(apiRequest, query, listInfo);
        
        // Whether to add template counts is decided once per list: selection must be enabled, and
        // either no required fields are given or they include associated_templates_count.
        List<String> requiredFields = listInfo.getRequiredFields();
        boolean showTemplatesCnt = ServiceCatalogUtil.getInstance().isUserSLAEnabled() && (requiredFields == null || requiredFields.size() == 0 || listInfo.getRequiredFields().contains("associated_templates_count"));
        
        for (int i = 0; i < slaArray.length(); i++) {
            // Each element is cast to SLABean. The rule count is added for every service SLA,
            // whatever the required fields say.
            SLABean slaBean = (SLABean) slaArray.opt(i);
            if(slaBean.isServiceSLA()){
            Long slaId = slaBean.getId();
            
                if (showTemplatesCnt) {
                    Integer assocTemplatesCnt = ServiceTemplateUtil.getInstance().getAssociatedTemplatesCount(slaId);
                    slaBean.setAssociatedTmplCount(assocTemplatesCnt.toString());
                }
            slaBean.put("associated_rules_count", ServiceCatalogUtil.getInstance().getAssociatedRulesCount(slaId).toString());
            }
        }
        return slaArray;
    }

    @Override
    protected String[] getFieldsForAllowedValues()
    {
        APIRequest request = APIContext.getAPIRequest();
        // The navigation parent picks a narrow field set; any other case uses the base handler's
        // fields.
        if(request.navigationInfo != null)
        {
            Entity parentEntity = request.navigationInfo.getParentEntity();
            // Under a template-SLA association, allowed values show the due-by parts and the
            // deleted flag.
            if(Entity.getByName("service_template_sla_association").equals(parentEntity))
            {
                return new String[]{
                    "id",
                    "name",
                    "resolution_dueby_days",
                    "resolution_dueby_hours",
                    "resolution_dueby_minutes",
                    "deleted"
                };
            }else if(parentEntity != null && Entity.getByName("request") != null && Entity.getByName("request").equals(parentEntity) && request != null && request.inputData != null && request.inputData.getInputJSON() != null && request.inputData.getInputJSON().has("for")){
                    // Under a request, only the "for" values rlc, request_custom_trigger,
                    // list_view_filter and advanced_search_filter return the filter field set; any
                    // other value falls through to the base fields.
                    String forParam = request.inputData.getInputJSON().optString("for");
                        if(forParam != null && !"".equals(forParam) && ("rlc".equals(forParam) || "request_custom_trigger".equals(forParam) || "list_view_filter".equals(forParam) || "advanced_search_filter".equals(forParam)))
                        {
                            return new String[]{
                                "id",
                                "name",
                                "is_service_sla",
                                "site",
                                "deleted"
                            };
                        }
            }
        }
        return super.getFieldsForAllowedValues();
    }

    @Override
    protected void fillHistoryRow(Row historyRow, String operation, Long userId, String desc, DataObject currentOrChildEntityDO, EntityBeanObject partialChildObj, Map<String,Long> entityIDMap, JSONObject additionalInfo) throws Exception
    {
        super.fillHistoryRow(historyRow, operation, userId, desc, currentOrChildEntityDO, partialChildObj, entityIDMap,additionalInfo);
        // For deletes, MODULE is set after the base handler has filled the row, so "service"
        // replaces whatever value the base wrote.
        if(operation.equals("delete"))
        {

            historyRow.set("MODULE", "service");
           
        }
       
    }

     @Override
     public Long checkAllowedValueAndGetID(Entity referringEntity, Field referringField,Long referringEntityId,JSONObject thisEntityJSON,Long currentValueInDB) throws Exception
     {
        // For workflow SLA actions, the id must be non-empty and must name a service SLA;
        // otherwise the call fails with 4001 naming the referring field.
        if(referringEntity.getName().equals("wfslaaction")){
            if((thisEntityJSON.get("id").equals("")) || !(ServiceCatalogUtil.getInstance().isServiceSLA(thisEntityJSON.getLong("id"))))
            {
                  throw new SDPAPIException(4001, referringField.getName());
          
            }
        }
        // Template associations are refused while user SLA selection is disabled, unless the
        // request carries the transient value isFromBR set to "true".
        if(referringEntity.getName().equals("service_template_sla_association") && !ServiceCatalogUtil.getInstance().isUserSLAEnabled() && !"true".equals(APIContext.getAPIRequest().getTransientValue("isFromBR")))
        {
            throw new SDPAPIException(4001,referringField.getName());
        }
        // Once these checks pass, the base handler resolves and returns the id.
        return super.checkAllowedValueAndGetID(referringEntity, referringField, referringEntityId, thisEntityJSON, currentValueInDB);
     }

     @Override
     protected void markAsDeleted(Entity entity, Long[] ids, List<APIRequest> reqList)throws SDPAPIException
     {   
     
         try{
            // The associated-rule count is summed over all ids. When it is zero the whole ids
            // array goes to the parent delete; otherwise nothing is deleted. Any exception is
            // printed and not rethrown, so the caller sees no error either way.
            Integer count = 0;
            // For example, ids 5 and 7 with 0 and 2 associated rules give a total of 2, so neither
            // SLA is deleted, not even id 5.
            for (Long id : ids)
            {
                count += ServiceCatalogUtil.getInstance().getAssociatedRulesCount(id);
            }
            if(count.equals(0))
            {
                super.markAsDeleted(entity, ids, reqList);
            }
         }catch(Exception e){
            e.printStackTrace();  
         }
         
     }
}
