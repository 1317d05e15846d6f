package com.calvodex.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.util.SDCacheUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class ServiceCatalogUtil
{
	 private static Logger logger=Logger.getLogger(ServiceCatalogUtil.class.getName());
     
     public JSONObject getUserServiceTemplates(Long userId,Long serviceId,String module) {
         return getUserServiceTemplates(userId,serviceId,module,false);
     }
     public JSONObject getUserServiceTemplates(Long userId,Long serviceId,String module,boolean isAll) {
      JSONObject userServiceTempJSON=new JSONObject();
      try{
        JSONObject userTemplatesJSON=new JSONObject();
        // A null userId selects every template rather than one user's.
        if(userId==null){
          userTemplatesJSON=RequestTemplateCacheUtil.getInstance().getAllTemplatesJSON();
        }else{
          userTemplatesJSON=RequestTemplateCacheUtil.getInstance().getUserTemplatesJSON(userId);
        }
        JSONArray allServiceTemplates=(JSONArray)userTemplatesJSON.get("service_categories");
        JSONArray moduleBasedTemplates = new JSONArray();
      for(int i=0; i<allServiceTemplates.length(); i++){
          JSONObject serviceJSON = allServiceTemplates.getJSONObject(i);
          Long serId = serviceJSON.getLong("id");
          // Any module other than "all" filters templates. Names besides "service" and "incident"
          // leave each category with no templates.
          if(!module.equalsIgnoreCase("all")){
            serviceJSON = getModuleBasedTemplates(serviceJSON,module);
          }
          // Without a serviceId, categories whose filtered list is empty are dropped unless isAll
          // is set. Once the requested category is found the loop stops.
          if((serviceId == null && serviceJSON.getJSONArray("request_templates").length() != 0) || isAll){
          moduleBasedTemplates.put(serviceJSON);
        }else if(serId.equals(serviceId)){
            userServiceTempJSON.put("service_category", serviceJSON);
            break;
          }
      }
      if(serviceId == null){
        userServiceTempJSON.put("service_categories", moduleBasedTemplates); 
        }
        
      }catch(Exception ex){
        // On any error the partly built result is returned instead of an exception.
        ex.printStackTrace();
      }
      return userServiceTempJSON;
     }
     public JSONObject getModuleBasedTemplates(JSONObject serviceJSON,String module) {
    JSONObject moduleBasedJSON = new JSONObject();
    try{
    if(serviceJSON != null){
    JSONArray templatesList = serviceJSON.getJSONArray("request_templates");
    moduleBasedJSON.put("id",serviceJSON.get("id"));
    moduleBasedJSON.put("name",serviceJSON.get("name"));
    moduleBasedJSON.put("image",serviceJSON.get("image"));
    moduleBasedJSON.put("comments",serviceJSON.get("comments"));
    JSONArray newTemplatesList = new JSONArray();
    for(int i=0; i<templatesList.length(); i++){
      JSONObject templateJSON = templatesList.getJSONObject(i);
      Boolean isCatalog = (Boolean) templateJSON.get("is_service_template");
      // is_service_template must be present and boolean. Otherwise the exception is caught and the
      // result lacks request_templates.
      if((isCatalog && module.equalsIgnoreCase("service")) || (!isCatalog && module.equalsIgnoreCase("incident"))){
        newTemplatesList.put(templateJSON);
      } 
    }
     moduleBasedJSON.put("request_templates", newTemplatesList); 
      }
    }
    catch(Exception ex){
      ex.printStackTrace();
          }
      return moduleBasedJSON;
     }
  /**
      * Fetch service Id using corresponding dynamic table name as input
      * @param tableName
      * @return serviceId
      */
     public Long getServiceId(String tableName){
             Long serviceId=null;
           try{
             DataObject serviceDO = ServiceCatalogUtil.getInstance().getServiceTablesDO();
           Criteria tableNameCriteria = new Criteria(Column.getColumn("DynamicTables", "TABLENAME"), tableName, 0);
           Join jDynaTbl = new Join("ServiceMetaTable", "DynamicTables", new String[]{"TABLE_ID"}, new String[]{"DYNAMIC_TABLE_ID"}, 2);
           Row dynaTblRow = serviceDO.getRow("DynamicTables", tableNameCriteria);
           logger.log(Level.FINE,"Service Id from table name Row :{0}",dynaTblRow);
           // Returns null when no dynamic table matches or the lookup fails.
           serviceId = (Long) serviceDO.getValue("ServiceMetaTable","SERVICEID",dynaTblRow,jDynaTbl);
           }catch(Exception e){
             e.printStackTrace();
           }
           return serviceId;

           }

  public DataObject getResourceQuestionsDO(Long resid) throws Exception{
              DataObject qDO=null;

              // One cache entry per resource id, added together with the Resource_Question table
              // list.
              Object qObj=SDCacheUtil.getFromCache("CATALOG_RESOURCE_QUESTIONS_RESID"+resid);
              if(qObj!=null)
              {
                      qDO=(DataObject)qObj;
              }
              else
              {
                      ArrayList qTablesList=new ArrayList();
                      qTablesList.add("Resource_Question");
                      qDO= DataAccessUtil.getInstance().get(ServiceCatalogUtil.getInstance().getResourceQuestionsSQL(resid));
                      SDCacheUtil.addToCache("CATALOG_RESOURCE_QUESTIONS_RESID" +resid,qDO,qTablesList);
              }
              return  qDO;
  }

  public ArrayList getTemplateCostInfoForArchiveReq(Long arcWoId)throws Exception{
    ArrayList returnValue=new ArrayList();
    SelectQuery sq= new SelectQueryImpl(Table.getTable("Arc_WorkOrder"));
    sq.addSelectColumn(Column.getColumn("Arc_WorkOrder", "WORKORDERID"));
    sq.addSelectColumn(Column.getColumn("Arc_WorkOrder", "TEMPLATEID"));
    sq.addSelectColumn(Column.getColumn("Arc_WorkOrder", "SERVICE_COST"));
    Criteria cri = new Criteria(Column.getColumn("Arc_WorkOrder", "WORKORDERID"), arcWoId, 0);
    sq.setCriteria(cri);
    DataObject dob = DataAccessUtil.getInstance().get(sq);
    // Result is empty when no archived request matches or its cost is null. Otherwise it holds the
    // cost and then the second item of the template's cost details, or "" when there are none.
    if(!dob.isEmpty()){
      Row row = dob.getFirstRow("Arc_WorkOrder");
      Double serviceCost = (Double)row.get("SERVICE_COST");
      if(serviceCost != null){
        returnValue.add(serviceCost);
          Long templateId = (Long) row.get("TEMPLATEID");
          ArrayList costInfo = ServiceTemplateUtil.getInstance().getTemplateCostDetails(templateId);
          if(!costInfo.isEmpty()){
            returnValue.add((String)costInfo.get(1));
          }
          else{
            returnValue.add("");
          }
        }
  }
    return returnValue;
  }

  public boolean isResourceCostEnabled(Long templateId) throws Exception{
    Criteria crit = new Criteria(Column.getColumn("Questions", "IS_COST_ENABLED"), true, 0);
    DataObject dob = getCataLogResourcesDO(templateId);
    // True when at least one question of the template has cost enabled.
    Row row = dob.getRow("Questions",crit);
    return row != null;
  }
  
  /**
     * Changes the service category sort index.
     * @param sortIndexJSON
     * @throws Exception 
     */
    public void reorderServiceCategories(JSONObject sortIndexJSON) throws Exception{
        reorderCatalog(null,sortIndexJSON,"ServiceDefinitionSort","SERVICEID");
    }
    
    /**
     * To change the Templates sort index.
     * @param serviceID
     * @param sortIndexJSON
     * @throws Exception 
     */
    public void reorderTemplates(Long serviceID,JSONObject sortIndexJSON)throws Exception{
        if(serviceID!=null){
            // 0 and -1 both become null, the PARENT_SERVICE value used for templates outside any
            // category.
            if(serviceID == 0L || serviceID == -1L)
            {
                serviceID=null;
            }
        }
        
        reorderCatalog(serviceID,sortIndexJSON,"RequestTemplate_List","TEMPLATEID");
    }
      
     /** Main method that handles template sort index.
     * 
     * @param serviceID parent service ID
     * @param sortIndexJSON JSON object with templateIndex map
     * @param tableName DB table name for any entity
     * @param columnName Primary key column name of entity tableName
     * @throws Exception 
     */
    protected void reorderCatalog(Long serviceID,JSONObject sortIndexJSON,String tableName,String columnName)throws Exception{
        
        DataObject sortDO = ResourcesUtil.getInstance().constructDataObject();
        Map<Long,Long> sortIndexInput = new HashMap<Long,Long>();
        
        /* To initialize the reordering for all tables */
          if(! isReorderEnabled()){
            initializeReorder();
        }
        
        try{          
            Iterator keys = sortIndexJSON.keys();
            while(keys.hasNext()){
                String keyStr=(String)keys.next();
                Long key = Long.valueOf(keyStr);
                Long index = sortIndexJSON.getLong(keyStr);
                // A key of "-1" is mapped to a null id. Long.valueOf still parses every key first,
                // so a non-numeric key throws before anything is written.
                if("-1".equals(keyStr)){
                    key = null;
                }
                sortIndexInput.put(key, index);
            }
            //To get the DO from Cached Map
            DataObject reorderDO = getReorderDO(tableName);
            // Rows are edited on this copy rather than on the object held by the cache.
            reorderDO = (DataObject)reorderDO.clone();
            Map<Long,Long> sortIndexInDB = new HashMap<Long,Long>();
            List invalidParamsList = new LinkedList();
          
            //For Service Enabled, Incident & Catalogue Verification
            if("RequestTemplate_List".equals(tableName)  && isServiceCatalogModuleEnabled() && !HdServiceDeskUtil.getInstance().isIncidentAndServiceMerged()) {
                Map<Long,Long> incidentSortIndexMap = new HashMap<Long,Long>();
                sortIndexInDB = getReorderDOAsMap(reorderDO,"RequestTemplate_List",serviceID,false);
                
                // For Incident Validation
                if( sortIndexInput.size()>0 && sortIndexInput.size() <= sortIndexInDB.size()) {
                    incidentSortIndexMap = autoAdjustSortIndices(sortIndexInput,sortIndexInDB);
                }
                invalidParamsList = checkForValidSortIndex(incidentSortIndexMap,sortIndexInDB);
                
                //For Catalogue Validation                 
                if(!invalidParamsList.isEmpty() ){
                    // Retried with the original input, because the incident-adjusted result was
                    // kept apart in incidentSortIndexMap.
                    sortIndexInDB = getReorderDOAsMap(reorderDO,"RequestTemplate_List",serviceID,true);
                    
                    if( sortIndexInput.size()>0 && sortIndexInput.size() < sortIndexInDB.size()){
                        sortIndexInput = autoAdjustSortIndices(sortIndexInput,sortIndexInDB);
                    }
                    invalidParamsList = checkForValidSortIndex(sortIndexInput,sortIndexInDB);
                }
                else{
                    sortIndexInput = incidentSortIndexMap;
                }
            }
            
            //For categories, or templates when Incident and Catalogue are not separated
            else{
                sortIndexInDB = getReorderDOAsMap(reorderDO,tableName,serviceID,null);
                
                if( sortIndexInput.size()>0 && sortIndexInput.size() < sortIndexInDB.size()) {
                    sortIndexInput = autoAdjustSortIndices(sortIndexInput,sortIndexInDB);
                }
                invalidParamsList = checkForValidSortIndex(sortIndexInput,sortIndexInDB);
            }
            // Invalid input is logged with both maps and rejected before any row changes. The
            // catch below records it in the system log and rethrows.
            if(!invalidParamsList.isEmpty()){
                logger.log(Level.INFO,"Sort index from input data >>> {0}",sortIndexInput);
                logger.log(Level.INFO,"Sort index from database >>> {0}",sortIndexInDB);
                logger.log(Level.INFO,"Invalid parameters >>> {0}",invalidParamsList);
                throw new ServiceDeskException("Invalid parameters passed for sorting");
            }
            //Updating the DO w.r.t tableName and columnName
            if(!sortIndexInput.equals(sortIndexInDB)){
                sortDO = updateSortIndex(reorderDO,sortIndexInput,tableName,columnName);
                ServiceDeskUtil.getInstance().populateSystemLog("Admin","Reorder Request Catalog", ("ServiceDefinitionSort".equals(tableName) ? "Service categories" : "Request templates") + " reordered successfully","",2,2);
                ResourcesUtil.getInstance().update(sortDO);
            } 
        }catch(Exception e){
            ServiceDeskUtil.getInstance().populateSystemLog("Admin","Reorder Request Catalog", "Error while reordering request catalog",e.toString(),1,2);
            throw e;
        }        
    }
    
    
    /**
     * Returns true only when every id in templateIds matches a permitted row. An empty list
     * returns true. A duplicated id keeps the count above zero and returns false.
     */
    private boolean checkUserPermissionForTemplates(ArrayList templateIds)throws Exception{
        int templatesCount=templateIds.size();
        DataObject templatesObj;
        //To get the DO from Cached Map
        templatesObj = getReorderDO("RequestTemplate_List");
        Criteria crit = RequestTemplateQueryUtil.getInstance().getUserCriteriaForTemplates(ServiceDeskUtil.getInstance().getUserId());
        crit = crit.and(new Criteria(Column.getColumn("RequestTemplate_List", "TEMPLATEID"),templateIds.toArray(), 8));
        //For Service Disabled, Incident & Catalogue Verification
        if(!getInstance().isServiceCatalogModuleEnabled()){
            crit = crit.and(new Criteria(Column.getColumn("RequestTemplate_List", "IS_CATALOG_TEMPLATE"), false, 0));
        }
        
        Iterator permittedTemplates = templatesObj.getRows("RequestTemplate_List", crit);
        while(permittedTemplates.hasNext())
        {
             Row row = (Row) permittedTemplates.next();
             templatesCount=templatesCount-1;
        }

        if(templatesCount == 0)
        {
            return true;
        }
        else
        {
            return false;
        }
        
    }
    
    /**
     * To get the cached DataObject used for reordering the given table.
     * @param tableName
     * @return DataObject
     * @throws Exception 
     */
    public DataObject getReorderDO(String tableName) throws Exception{
        
        // Service categories use their own sort DataObject. Every other table name gets the cached
        // templates.
        if("ServiceDefinitionSort".equals(tableName)){
            return RequestTemplateCacheUtil.getInstance().getServiceCategoriesReorderDO();
        }
        return RequestTemplateCacheUtil.getInstance().getAllTemplatesDOFromCache();
    }
    
     /**
     * To get the reordered DO along with service id and index value.
     * @param allRowsDO
     * @param tableName
     * @param serviceID
     * @param isService
     * @return
     * @throws Exception 
     */
    private Map<Long,Long> getReorderDOAsMap(DataObject allRowsDO,String tableName,Long serviceID,Boolean isService) throws Exception{
        // LinkedHashMap keeps the database row order, which autoAdjustSortIndices relies on to
        // pair leftover ids with leftover indices.
        Map<Long,Long> sortMapDB = new LinkedHashMap<Long,Long>();
        
        Criteria crit = null;
        String columnName="SERVICEID";
        // Only templates are filtered. For categories crit stays null and every sort row is read.
        // isService is used only when the catalog is separate, so the other branch may pass null.
        if("RequestTemplate_List".equals(tableName)){
            columnName="TEMPLATEID";
            crit = new Criteria(Column.getColumn("RequestTemplate_List", "PARENT_SERVICE"), serviceID, 0);
            if(isServiceCatalogModuleEnabled() && !HdServiceDeskUtil.getInstance().isIncidentAndServiceMerged())
                crit=crit.and(new Criteria(Column.getColumn("RequestTemplate_List", "IS_CATALOG_TEMPLATE"),isService, 0));
        }
        
        Iterator allRows = allRowsDO.getRows(tableName,crit);
        while(allRows.hasNext()){
            Row row = (Row)allRows.next();
            Long rowId = (Long)row.get(columnName);
            Long rowSortIndex = (Long)row.get("SORTINDEX");
            sortMapDB.put(rowId, rowSortIndex);
        }
        return sortMapDB;
    }
    
    /**
     * To get the sort index for any given id from the table.
     * @param id
     * @param tableName
     * @return
     * @throws Exception 
     */
    public Long getSortIndexForId(Long id , String tableName) throws Exception{
        DataObject allRowsDO = getReorderDO(tableName);
        String columnName="SERVICEID";
        if("RequestTemplate_List".equals(tableName)){
            columnName="TEMPLATEID";
        }
        Criteria crit = new Criteria(Column.getColumn(tableName, columnName), id, 0);
        Row row = allRowsDO.getRow(tableName,crit);
        // Throws NullPointerException when no row has this id.
        return (Long)row.get("SORTINDEX");
    }
    
    /**
     * To get the maximum sort index available in the table.
     * @param tableName
     * @return
     * @throws Exception 
     */
     public Long getMaximumSortIndex(String tableName) throws Exception{
         return getMaximumSortIndex(tableName,null,null);
     }

     /**To get the maximum sort index of the templates based on service and is_service condition.
      * @param tableName
      * @param serviceID
      * @param isService
      * @return
      * @throws Exception 
      */
     public Long getMaximumSortIndex(String tableName,Long serviceID,Boolean isService) throws Exception{
        // Returns 0 when no row matches.
        Long maxSortIndex=0L;
        Criteria crit = null;
        DataObject allRowsDO = getReorderDO(tableName);
        if("RequestTemplate_List".equals(tableName)){
            crit = new Criteria(Column.getColumn("RequestTemplate_List", "PARENT_SERVICE"), serviceID, 0);
            if(isServiceCatalogModuleEnabled() && !HdServiceDeskUtil.getInstance().isIncidentAndServiceMerged())
               crit=crit.and(new Criteria(Column.getColumn("RequestTemplate_List", "IS_CATALOG_TEMPLATE"),isService, 0));
        }
        
        Iterator allRows = allRowsDO.getRows(tableName, crit);
        while(allRows.hasNext()){
            Row row = (Row)allRows.next();
            Long rowSortIndex = (Long)row.get("SORTINDEX");
            if(maxSortIndex < rowSortIndex){
                maxSortIndex = rowSortIndex;
            }
        }
        return maxSortIndex;
    }
    
     /** Method auto adjust sort indices of input JSON so that each and every entity id in database has a sort index entry.
     */
    private Map<Long,Long> autoAdjustSortIndices(Map<Long,Long> inputReorderMap,Map<Long,Long> dbReorderMap){
        Map<Long,Long> finalReorderMap = new HashMap<Long,Long>();
        finalReorderMap.putAll(inputReorderMap);
        List<Long> inputReorderKeys = new ArrayList<Long>(inputReorderMap.keySet());
        List<Long> inputReorderValues = new ArrayList<Long>(inputReorderMap.values());
        List<Long> dbReorderKeys = new ArrayList<Long>(dbReorderMap.keySet());
        List<Long> dbReorderValues = new ArrayList<Long>(dbReorderMap.values());
        // Example: DB {A:1, B:2, C:3, D:4} with input {C:1, A:3} leaves keys [B, D] and values [2,
        // 4], so B gets 2 and D gets 4. Ids missing from the input take the freed indices in
        // database row order. The shorter of the two lists bounds the loop.
        dbReorderKeys.removeAll(inputReorderKeys);
        dbReorderValues.removeAll(inputReorderValues);
        for(int i=0;i<dbReorderKeys.size() && i<dbReorderValues.size();i++){
            finalReorderMap.put(dbReorderKeys.get(i), dbReorderValues.get(i));
        }
        return finalReorderMap;
    }
    
     /** Method to check the valid sort index passed as arguments.
     * @param inputReorderMap sort index from input data
     * @param dbReorderMap sort index from database
     * @throws Exception 
     */
    private List checkForValidSortIndex(Map<Long,Long> inputReorderMap,Map<Long,Long> dbReorderMap) throws Exception{
        List paramsList = new LinkedList();
        // Input must hold between one and as many entries as the database map. Each input id's
        // current database index has to appear among the input values, so the input indices must
        // be a reshuffle of those the ids already hold. Example: DB {A:1, B:2} accepts {A:2, B:1}
        // but flags {A:3, B:1}. An unknown id is flagged under "id" and also under "index", and
        // "index" can repeat.
        if(inputReorderMap.size() > dbReorderMap.size() || inputReorderMap.size()<=0){
            paramsList.add("id");
            paramsList.add("index");
        }
        else{
            List<Long> inputReorderKeys = new ArrayList<Long>(inputReorderMap.keySet());
            List<Long> inputReorderValues = new ArrayList<Long>(inputReorderMap.values());
            List<Long> dbReorderKeys = new ArrayList<Long>(dbReorderMap.keySet());
            if(!dbReorderKeys.containsAll(inputReorderKeys)){
                paramsList.add("id");
            }
            Iterator<Long> iterator = inputReorderKeys.iterator();
            while(iterator.hasNext()){
                Long id = iterator.next();
                if(!inputReorderValues.contains(dbReorderMap.get(id))){
                    paramsList.add("index");
                }
            }
        }
        return paramsList;
    }

    public DataObject updateSortIndex(DataObject reorderDO,Map<Long,Long> inputReorderMap,String tableName,String columnName) throws Exception{
        Iterator<Map.Entry<Long, Long>> newOrder = inputReorderMap.entrySet().iterator();
        while(newOrder.hasNext()){
            Map.Entry<Long, Long> entry = newOrder.next();
            Row changeRow = reorderDO.getRow(tableName, new Criteria(Column.getColumn(tableName, columnName),entry.getKey(),0));
            // Ids with no row in the DataObject are skipped without error.
            if(changeRow!=null){
            changeRow.set("SORTINDEX",entry.getValue());
            reorderDO.updateRow(changeRow);
        }
     }
        return reorderDO;
    }
    
    
    
    private void initializeReorder() throws Exception{
        DataObject templatesDO = RequestTemplateCacheUtil.getInstance().getAllTemplatesDOFromCache();
    
    DataObject sortObj = ResourcesUtil.getInstance().constructDataObject();
        
    // Categories are numbered 1..n in cached row order. Categories without templates follow, found
    // by the query below that keeps categories with no matching template. A final row with null
    // SERVICEID takes the last index. Example: two categories with templates and one empty one get
    // 1, 2 and 3, and the null row gets 4.
    Long siService = 0L;
    Iterator services = templatesDO.getRows("ServiceDefinition");
    while(services.hasNext()){
            Row service = (Row)services.next();
            Long serviceId = (Long)service.get("SERVICEID");
        
            Row sortService =new Row("ServiceDefinitionSort");
            sortService.set("SERVICEID", serviceId);
            sortService.set("SORTINDEX", siService = (siService+1));
            sortObj.addRow(sortService);
        
            // Template indices restart at 1 in each category, with incident templates first.
            Long siTemp = 0L;
        
            Criteria crit = new Criteria(Column.getColumn("RequestTemplate_List", "PARENT_SERVICE"), serviceId, 0);
            Criteria incidentCrit = crit.and(new Criteria(Column.getColumn("RequestTemplate_List", "IS_CATALOG_TEMPLATE"),false, 0));
            Criteria serviceCrit = crit.and(new Criteria(Column.getColumn("RequestTemplate_List", "IS_CATALOG_TEMPLATE"),true, 0));
            
            Iterator templates1 = templatesDO.getRows("RequestTemplate_List", incidentCrit);
            while(templates1.hasNext()){
                Row template1 = (Row)templates1.next();
                Row sortTemplate1 = (Row)template1.clone();
                sortTemplate1.set("SORTINDEX", siTemp = (siTemp+1));
                sortObj.updateBlindly(sortTemplate1);
            }
            
            //sortindex for catalog templates
            if(isServiceCatalogModuleEnabled() && !HdServiceDeskUtil.getInstance().isIncidentAndServiceMerged()){
                siTemp = 0L;
            }
            
            Iterator templates2 = templatesDO.getRows("RequestTemplate_List", serviceCrit);
            while(templates2.hasNext()){
                Row template2 = (Row)templates2.next();
                Row sortTemplate2 = (Row)template2.clone();
                sortTemplate2.set("SORTINDEX", siTemp = (siTemp+1));
                sortObj.updateBlindly(sortTemplate2);
            }
    }
    SelectQuery sql = new SelectQueryImpl(Table.getTable("ServiceDefinition"));
    sql.addSelectColumn(Column.getColumn("ServiceDefinition", "SERVICEID"));
    sql.addJoin(new Join("ServiceDefinition", "RequestTemplate_List",new String[]{"SERVICEID"},new String[]{"PARENT_SERVICE"},1));
    sql.setCriteria(new Criteria(Column.getColumn("RequestTemplate_List", "TEMPLATEID"),null, 0));
    DataObject emptyCategoriesDO = DataAccessUtil.getInstance().get(sql);
    Iterator emptyCategories = emptyCategoriesDO.getRows("ServiceDefinition");
    while(emptyCategories.hasNext()){
        Row emptyCategory = (Row)emptyCategories.next();
            Long catId = (Long)emptyCategory.get("SERVICEID");
            Row row = new Row("ServiceDefinitionSort");
            row.set("SERVICEID", catId);
            row.set("SORTINDEX", siService = (siService+1));
            sortObj.addRow(row);
        }
        
        Row sortService =new Row("ServiceDefinitionSort");
            sortService.set("SERVICEID", null);
            sortService.set("SORTINDEX", siService = (siService+1));
            sortObj.addRow(sortService);
    
        Long siTemp = 0L;
        
        // Templates without a parent service share one sequence from 1, incident and catalog
        // alike.
        Iterator templates = templatesDO.getRows("RequestTemplate_List", new Criteria(Column.getColumn("RequestTemplate_List", "PARENT_SERVICE"), null, 0));
        while(templates.hasNext()){
            Row template = (Row)templates.next();
            Row sortTemplate = (Row)template.clone();
            sortTemplate.set("SORTINDEX", siTemp = (siTemp+1));
            sortObj.updateBlindly(sortTemplate);
        }
    ResourcesUtil.getInstance().update(sortObj);
    // Set only after all sort rows are saved.
    GlobalConfigUtil.getInstance().updateGlobalConfigValue("Custom_Sort_Enabled", "Request_Catalog", "true");
    }
    
    /**
     * Moves the given service category to the last sort index.
     * @param id service category id
     * @throws Exception 
     */
    public void moveServiceToLastIndex(Long id) throws Exception{
        
        moveItemToLastIndex(id, "ServiceDefinitionSort", "SERVICEID", null, null, null,false);
    }
 }
