package com.calvodex.servicedesk.utils;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WOTemplateUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.calvodex.servicedesk.servicecatalog.Service;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class ServiceCatalogUtil
{

    private static Logger logger = Logger.getLogger( ServiceCatalogUtil.class.getName());
    private static ServiceCatalogUtil scUtil = null;
    
    public static final String SERVICE_REQUEST_TABLE    = "ServiceReq_";
    public static final String SSERVICE_REQUEST_TABLE   = "SServiceReq_";
    public static final String SERVICE_ARCHIEVE_TABLE   = "ARC_ServiceReq_";
    public static final String SERVICE_GLOBAL_TABLE     = "ServiceCatalog_Fields";
    public static final String SERVICE_STATUS_ACTIVE = "ACTIVE";
    public static final String SERVICE_STATUS_INACTIVE = "INACTIVE";
    public final String defaultTemplate = "Default Request";
    public final String defaultServiceItem = "Default Service Item";
    /**
     * Index 0 is the table that every template lookup in this class reads. The static block fills
     * it, so reordering the additions changes which table is queried.
     */
    public static ArrayList<String> templatesTable = new ArrayList<String>(2);
    public static ArrayList<String> templatesTable4QC = new ArrayList<String>(1);
    

    public static final String JSON_ID                                            = "id";
    public static final String JSON_NAME                                          = "name";
    public static final String JSON_COMMENTS                                      = "comments";
    public static final String JSON_ISSERVICE                                     = "is_service_template";
    public static final String JSON_REQUEST_TEMPLATES                             = "request_templates";
    public static final String JSON_SERVICE_CATEGORIES                            = "service_categories";
    public static final String JSON_SERVICE_CATEGORY                              = "service_category";
    public static final String JSON_IMAGE                                         = "image";
    public static final String JSON_SORTINDEX                                     = "sort_index";
    public static final String JSON_SHOW_TO_REQUESTER                             = "show_to_requester";
    public static final String JSON_CREATED_BY                                    = "created_by";
    public static final String JSON_IS_ACTIVE = "is_active";
    public static final String JSON_HAS_FAFR = "has_fafr";
    public static final String JSON_IS_DEFAULT_TEMPLATE = "is_default_template";
    public static final String JSON_TEMPLATE_RULES = "rules";


    public static final String QUESTION   = "question";
    public static final String FIELD_KEY  = "field_key";
    public static final String TYPE       = "type";
    public static final String PRODUCT_TYPE       = "product_type";
    public static final String HAS_COST           = "has_cost";
    public static final String HAS_IMAGES         = "has_images";
    public static final String ANSWER_OPTIONS     = "answer_options";
    public static final String OPTION_ID          = "id";
    public static final String OPTION_NAME        = "name";
    public static final String OPTION_DESCRIPTION = "description";
    public static final String OPTION_COST        = "cost";
    public static final String OPTION_ORDER        = "order";
    public static final String OPTION_IMAGES       = "images";
    public static final String OPTION_IMAGES_ID   = "id";
    public static final String SYSTEM_INSERTED_KEYS = "system_inserted_keys";

    public static final String TEXT               = "text";
    public static final String SELECT             = "select";
    public static final String CHECK_BOX          = "checkbox";
    public static final String RADIO              = "radio";
    public static final String SOFTWARE_PRODUCT_TYPE ="Software";
    public static final String DELETED_IMAGES_DIRECTORY = "deleted_images_directory";
    public static final String DELETED_OPTION_IMAGES = "deleted_option_images";
    public static final String HAS_IMAGES_DISABLED = "has_images_disabled";
    public static final String HAS_COST_DISABLED = "has_cost_disabled";
    public static final String ASSOCIATED_RES_COUNT = "associated_resources_count";
    public static final String DELETED = "deleted";

    static {
        templatesTable.add("RequestTemplate_List");
        templatesTable.add("TemplateStatistics");
        templatesTable4QC.add("RequestTemplate_List");
    }

    
    /**
     * This method is used to generate ServiceCatalogUtil instance if
     * not generated already
     *
     * @return ServiceCatalogUtil object
     * @throws Exception
     */
    public static synchronized ServiceCatalogUtil getInstance() throws Exception
    {
        if(scUtil != null) {

            return scUtil;
        }

        // check whether a class enabled to bypass this default implementation
        ServiceDeskUtil.getInstance();
        scUtil = (ServiceCatalogUtil)ServiceDeskUtil.getUtilClassInstance("SERVICECATALOG_UTIL", null);

        if (scUtil == null) {
            scUtil = new ServiceCatalogUtil();
        }

        return scUtil;

    }

    /**
     * The query comes back sorted by template name. When includeDefault is false, a criteria on
     * the two default names is set as well.
     */
    protected SelectQuery getTemplatesDOSQL(boolean includeDefault) throws Exception
    {
    	SelectQuery sql = getAllServiceItemsSQL(false);

        sql.addSortColumn(new SortColumn(Column.getColumn(templatesTable.get(0),"TEMPLATENAME"), true));
        if(!includeDefault){
            try{
                Criteria excludeDefaultTemplates = new Criteria(Column.getColumn(templatesTable.get(0),"TEMPLATENAME"), new String[]{defaultServiceItem, defaultTemplate}, 9);
                sql.setCriteria(excludeDefaultTemplates);
            }catch (Exception e){
                logger.log(Level.SEVERE,"Exception while excluding default templates ", e);
            }
        }

        return sql;
    }

    /**
     * Any exception is logged and swallowed. The list returned then holds only the services read
     * before the failure, possibly none.
     */
    public List getActiveServices() throws Exception {
        logger.log(Level.FINE,"in getActiveServices");
        List list = new ArrayList(20);
        try {
            DataObject dob = this.getActiveServicesDO();
            Iterator rowIter = dob.getRows("ServiceDefinition");
            while (rowIter.hasNext()) {
                Row serviceRow = (Row)rowIter.next();
                Long serviceId = (Long) serviceRow.get("SERVICEID");
                String serviceName = (String)serviceRow.get("NAME");
                String desc = (String)serviceRow.get("DESCRIPTION");
                String status = (String)serviceRow.get("STATUS");
                Long owner = (Long)serviceRow.get("OWNERID");
                String imageName = (String)serviceRow.get("IMAGENAME");
                Service service = new Service();
                service.setName(serviceName);
                service.setId(serviceId);
                service.setDescription(desc);
                service.setStatus(status);
                service.setOwner(owner);
                service.setImageName(imageName);
                list.add(service);
            } 
            
        } catch (Exception e) {
            logger.log(Level.SEVERE,"Exception occurred while fetching active services list", e);
        }
        return list;
    }

    /**
     * Only the cached active DataObject is searched. A service outside the active set gives null
     * after a SEVERE log. Unlike getActiveServices, the image name is not set here.
     */
    public Service getServiceInfo(Long serviceID) throws Exception{
        Criteria cr = new Criteria(Column.getColumn("ServiceDefinition", "SERVICEID"), serviceID, 0);
        DataObject dob = getActiveServicesDO();
        Row serviceRow = dob.getRow("ServiceDefinition", cr);
        if (serviceRow != null) {
            String serviceName = (String)serviceRow.get("NAME");
            String desc = (String)serviceRow.get("DESCRIPTION");
            String status = (String)serviceRow.get("STATUS");
            Long owner = (Long)serviceRow.get("OWNERID");
            Service service = new  Service();
            service.setName(serviceName);
            service.setId(serviceID);
            service.setDescription(desc);
            service.setStatus(status);
            service.setOwner(owner);
            return service;
        } else {
            logger.log(Level.SEVERE,"no row found for service ID {0}", serviceID);
        }
        return null;
    }
    
    public List getAllServices() throws Exception{
        List servList = new ArrayList(25);
        try {
            DataObject dob = getAllServicesDO();
            Iterator rowIter = dob.getRows("ServiceDefinition");
            while (rowIter.hasNext()) {
                Row serviceRow = (Row)rowIter.next();
                Long serviceId = (Long) serviceRow.get("SERVICEID");
                String serviceName = (String)serviceRow.get("NAME");
                String desc = (String)serviceRow.get("DESCRIPTION");
                String status = (String)serviceRow.get("STATUS");
                Long owner = (Long)serviceRow.get("OWNERID");
                // ISDELETED is unboxed, so a null value throws. The catch below then ends the
                // loop, and the services collected so far are returned.
                boolean isDeleted = (Boolean) serviceRow.get("ISDELETED");
                Service service = new Service();
                service.setName(serviceName);
                service.setId(serviceId);
                service.setDeleted(isDeleted);
                service.setStatus(status);
                service.setDescription(desc);
                service.setOwner(owner);
                servList.add(service);
            } 
            
        } catch (Exception e) {
            logger.log(Level.SEVERE,"Exception occurred while fetching all services list", e);
        }
        return servList;
    }
    
    /**
     * The map covers every service, deleted ones included. Since it is a HashMap, the name sort
     * from the query is not kept.
     */
    public Map getServiceMap() throws Exception{ 
        Map serviceMap = new HashMap(25);
        DataObject dob = getAllServicesDO();
        Iterator rowIter = dob.getRows("ServiceDefinition");
        while (rowIter.hasNext()) {
            Row serviceRow = (Row)rowIter.next();
            Long serviceId = (Long) serviceRow.get("SERVICEID");
            String serviceName = (String)serviceRow.get("NAME");
            serviceMap.put(serviceId, serviceName);
        } 
        return serviceMap;
    }
    
    /**
     * The cached active map is checked first. The full, uncached query runs only on a miss, and
     * null means neither source has the id.
     */
    public String getServiceName(Long serviceId) throws Exception{
        Map serviceMap = getActiveServiceMap();
        String serviceName = (String)serviceMap.get(serviceId);
        if(serviceName == null){//fetching allservices since active service map may not have it( if service is deleted or inactive)
            serviceMap = getServiceMap();
            serviceName = (String)serviceMap.get(serviceId);
        }
        return serviceName;
    }
    public Map getActiveServiceMap() throws Exception{ 
        Map serviceMap = new HashMap(25);
        DataObject dob = getActiveServicesDO();
        Iterator rowIter = dob.getRows("ServiceDefinition");
        while (rowIter.hasNext()) {
            Row serviceRow = (Row)rowIter.next();
            Long serviceId = (Long) serviceRow.get("SERVICEID");
            String serviceName = (String)serviceRow.get("NAME");
            serviceMap.put(serviceId, serviceName);
        } 
        return serviceMap;
    }
    
    public ArrayList<Long> getActiveServiceIds() throws Exception{ 
        DataObject dob = getActiveServicesDO();
        ArrayList<Long> serviceIds = new ArrayList<Long>();
        Iterator rowIter = dob.getRows("ServiceDefinition");
        while (rowIter.hasNext()) {
            Row serviceRow = (Row)rowIter.next();
            Long serviceId = (Long) serviceRow.get("SERVICEID");
            serviceIds.add(serviceId);
        } 
        return serviceIds;
    }
    
  
    
    public Row getTemplateRow(Long templateId) throws Exception{
        return getTemplateRow(templateId, null);
    }
    
    /**
     * Null comes back when the template DataObject is null or empty, or when no row has this id.
     * requestId plays no part in the lookup.
     */
    public Row getTemplateRow(Long templateId, Long requestId) throws Exception{
        DataObject reqTemplateDO = getTemplatesDO();//checking the template is available in RequestTemplate_List
        Criteria cri = new Criteria(Column.getColumn(templatesTable.get(0), "TEMPLATEID"), templateId, 0);
        if(reqTemplateDO == null || reqTemplateDO.isEmpty()){
            return null;
        }
        Row row = reqTemplateDO.getRow(templatesTable.get(0), cri);
        return row;

    }
    
    /**
     * A DataObject without a WorkOrder table yields false. The module passed is "all" only when
     * the service catalog module is enabled.
     */
    public boolean hasTemplatesForUser( DataObject woDO) throws Exception{
        if(woDO.containsTable("WorkOrder")){
            Row woRow = woDO.getFirstRow("WorkOrder");
            Long requesterId = (Long) woRow.get("REQUESTERID");
            Long templateId = (Long) woRow.get("TEMPLATEID");
            return isTemplatesAvailable(requesterId,  isServiceCatalogModuleEnabled() ? "all" : "incident", templateId);
        }
        return false;
    }

    public JSONObject getTemplateListForRequest(Long templateId, String module) throws Exception{
        // When the catalog module is off, "all" falls back to "incident". Any module other than
        // incident or service leaves requestType null.
        if("all".equals(module) && !isServiceCatalogModuleEnabled()){
            module = "incident";
        }
        Boolean requestType = null;
        if("incident".equals(module)){
            requestType = false;
        }else if("service".equals(module)){
            requestType = true;
        }
        JSONObject usersJSONObject = RequestTemplateCacheUtil.getInstance().getUserTemplatesJSON(ServiceDeskUtil.getInstance().getUserId());
        JSONArray usersServiceCategories = usersJSONObject.getJSONArray(JSON_SERVICE_CATEGORIES);
        JSONObject requestTemplates = new JSONObject();
        JSONArray incidentTemplatesArray = new JSONArray();
        JSONArray serviceTemplatesArray = new JSONArray();
        Long serviceId = WOTemplateUtil.getInstance().getParentService(templateId);
        // A template without a parent service gets -1 as its category id. This keeps serviceId
        // non-null for the equals checks and the JSON put below.
        if(serviceId == null){
            serviceId = -1l;
        }
        boolean hideDefaultTemplate = "Requester".equalsIgnoreCase(ServiceDeskUtil.getInstance().getUserType()) && HdServiceDeskUtil.getInstance().isDefaultRequestTemplateDisabled();
        Long defaultTemplateId = WOTemplateUtil.getInstance().getDefaultTemplateID();
        boolean templateAvailable = false;
        int templatesCount=0;
        // The hook may add a category to the user's array before the loop reads it. The base
        // implementation adds nothing.
        if(ServiceDeskUtil.isMSPOrSCP()) {
        	addServiceCategoryInJsonArray(serviceId,usersServiceCategories);
        }
        for(int i=0; i< usersServiceCategories.length(); i++){
            JSONObject category = usersServiceCategories.getJSONObject(i);
            Long categoryId = category.getLong(JSON_ID);
            JSONArray templatesList = category.getJSONArray(JSON_REQUEST_TEMPLATES);
            JSONArray incidentTemplateList = new JSONArray();
            JSONArray serviceTemplateList = new JSONArray();
            for(int j=0; j< templatesList.length(); j++){
                JSONObject templateJSON = templatesList.getJSONObject(j);
                Long tempId = templateJSON.getLong(JSON_ID);
                boolean isServiceTemplate = (boolean) templateJSON.get(JSON_ISSERVICE);
                // Requesters lose the default template when it is disabled. It is then neither
                // listed, counted nor marked available.
                if(hideDefaultTemplate && tempId.equals(defaultTemplateId)){
                    continue;
                }
                if(tempId.equals(templateId)){
                    templateAvailable = true;
                }
                // A null requestType means no type filter. The request's own template is always
                // kept, even when its kind differs from the requested module.
                if(requestType == null || tempId.equals(templateId) || (isServiceTemplate == requestType)){
                    if(isServiceTemplate){
                        serviceTemplateList.put(templateJSON);
                    }else{
                        incidentTemplateList.put(templateJSON);
                    }
                }
                // Every template that survives the hide check is counted, even when the type
                // filter leaves it out of both lists, so the count spans all categories and both
                // kinds.
                templatesCount++;
            }
            // templateAvailable is shared across categories. The current template is injected only
            // into its parent-service category, and only if no earlier category already held it.
            // getTemplateRow returns null for an unknown id, and IS_CATALOG_TEMPLATE is unboxed,
            // so the template must exist with that column set.
            if(!templateAvailable && categoryId.equals(serviceId)){
                Row row = this.getTemplateRow(templateId);
                JSONObject templateObj = new JSONObject();
                templateObj.put(JSON_ID, templateId);
                templateObj.put(JSON_NAME, (String)row.get("TEMPLATENAME"));
                if((boolean)row.get("IS_CATALOG_TEMPLATE")){
                    serviceTemplateList.put(templateObj);
                }else{
                    incidentTemplateList.put(templateObj);
                }
                templateAvailable = true;
                templatesCount++;
            }
            if(serviceTemplateList.length()>0){
                JSONObject categoryObj = new JSONObject();
                categoryObj.put(JSON_ID, category.getLong(JSON_ID));
                categoryObj.put(JSON_NAME, category.getString(JSON_NAME));
                categoryObj.put(JSON_REQUEST_TEMPLATES, serviceTemplateList);
                serviceTemplatesArray.put(categoryObj);
            }
            if(incidentTemplateList.length()>0){
                JSONObject categoryObj = new JSONObject();
                categoryObj.put(JSON_ID, category.getLong(JSON_ID));
                categoryObj.put(JSON_NAME, category.getString(JSON_NAME));
                categoryObj.put(JSON_REQUEST_TEMPLATES, incidentTemplateList);
                incidentTemplatesArray.put(categoryObj);
            }
        }
        // This is the last resort when no category matched the parent service. A new category is
        // built from serviceId, whose name comes from the uncached full service map. With
        // serviceId -1 that name lookup finds no entry unless a service has that id.
        if(!templateAvailable ){

            JSONObject categoryObj = new JSONObject();
            categoryObj.put(JSON_ID, serviceId);
            categoryObj.put(JSON_NAME, this.getServiceMap().get(serviceId));
            
            JSONArray templatesForCategory = new JSONArray();
            Row row = this.getTemplateRow(templateId);
            JSONObject templateObj = new JSONObject();
            templateObj.put(JSON_ID, templateId);
            templateObj.put(JSON_NAME, (String)row.get("TEMPLATENAME"));
            templatesForCategory.put(templateObj);
            categoryObj.put(JSON_REQUEST_TEMPLATES, templatesForCategory);
            
            if((boolean)row.get("IS_CATALOG_TEMPLATE")){
                serviceTemplatesArray.put(categoryObj);
            }else{
                incidentTemplatesArray.put(categoryObj);
            }
            
            templatesCount++;
        }
        // Null comes back whenever zero or one template was counted. Callers must treat null as
        // "no list", not as an error.
        if(templatesCount > 1){
            requestTemplates.put("incident_templates", incidentTemplatesArray);
            requestTemplates.put("service_templates", serviceTemplatesArray);
            return requestTemplates;
        }
        return null;
        
        
    }
    
    /**
     * This is a no-op hook. getInstance may return a subclass that fills it in, and it is called
     * only when isMSPOrSCP is true.
     */
    public void addServiceCategoryInJsonArray(Long serviceId, JSONArray serviceCategoryArray) throws Exception {
           // To override in a different class
    }

    /**
     * The result holds only templates present under the same category id in both lists: the
     * one-argument result and the result for requesterId. The work order's own template is always
     * removed. Category order and names follow the one-argument list.
     */
    public JSONObject getRecommendTemplateList(Long requesterId, Long woId, String type) throws Exception{
        JSONObject serviceTemplatesObj = new JSONObject();
        JSONArray serviceTemplatesArray = new JSONArray();
        JSONObject requesterTemplates = this.getUserServiceTemplates(type);
        JSONArray requesterServiceCategories = requesterTemplates.getJSONArray(JSON_SERVICE_CATEGORIES);
        JSONObject technicianTemplates = this.getUserServiceTemplates(requesterId,null, type);
        JSONArray technicianServiceCategories = technicianTemplates.getJSONArray(JSON_SERVICE_CATEGORIES);
        Map technicianCategoryTemplateMap = new HashMap();
        // The unboxing to long means the work order must have a non-null TEMPLATEID.
        long requestTemplateId = (Long)WorkOrderUtil.getInstance().getRequestValue("WorkOrder", "TEMPLATEID", woId, "WORKORDERID");
        for(int i=0; i< technicianServiceCategories.length(); i++){
            JSONObject category = technicianServiceCategories.getJSONObject(i);
            JSONArray userTemplatesArray = category.getJSONArray(JSON_REQUEST_TEMPLATES);
            Set templatesSet = new HashSet();
            for(int j=0; j< userTemplatesArray.length(); j++){                
                JSONObject templateJSON = userTemplatesArray.getJSONObject(j);
                if(templateJSON.getLong(JSON_ID) != requestTemplateId){      //removing request Template
                    templatesSet.add(templateJSON.getLong(JSON_ID));
                }
            }
            // Categories left with no templates are dropped, so a null lookup below skips that
            // category entirely.
            if(!templatesSet.isEmpty()){
                technicianCategoryTemplateMap.put(category.getLong(JSON_ID), templatesSet);
            }
        }
        for(int i=0; i< requesterServiceCategories.length(); i++){
            JSONObject category = requesterServiceCategories.getJSONObject(i);
            Long categoryId = category.getLong(JSON_ID);
            Set templatesSet = (HashSet)technicianCategoryTemplateMap.get(categoryId);
            if(templatesSet != null){
                JSONArray userTemplatesArray = category.getJSONArray(JSON_REQUEST_TEMPLATES);
                JSONArray templatesArray = new JSONArray();
                for(int j=0; j< userTemplatesArray.length(); j++){                
                    JSONObject templateJSON = userTemplatesArray.getJSONObject(j);
                    Long tempId = templateJSON.getLong(JSON_ID);
                    if(templatesSet.contains(tempId)){
                        JSONObject templateObj = new JSONObject();
                        templateObj.put(JSON_ID, tempId);
                        templateObj.put(JSON_NAME, templateJSON.getString(JSON_NAME));
                        templatesArray.put(templateObj);
                    }
                }
                if(templatesArray.length()>0){
                    JSONObject categoryObj = new JSONObject();
                    categoryObj.put(JSON_ID, category.getLong(JSON_ID));
                    categoryObj.put(JSON_NAME, category.getString(JSON_NAME));
                    categoryObj.put(JSON_REQUEST_TEMPLATES, templatesArray);
                    serviceTemplatesArray.put(categoryObj);
                }
            }
        }
        serviceTemplatesObj.put(JSON_SERVICE_CATEGORIES, serviceTemplatesArray);
        return serviceTemplatesObj;
    }
    
    /**
     * This query is not cached, so every caller of getAllServices, getServiceMap or
     * getServiceName's fallback runs it again.
     */
    private DataObject getAllServicesDO() throws Exception{
        SelectQuery sq = getAllServiceSQL();
        sq.addSortColumn(new SortColumn(Column.getColumn("ServiceDefinition", "NAME"), true));
        DataObject dob = DataAccessUtil.getInstance().get(sq);
        return dob;
    }
    
    /**
     * The active set is cached under ACTIVE_SERVICE_DO and registered against both service tables.
     * A cache entry lacking the ServiceDefinition table counts as a miss and triggers a fresh
     * query.
     */
    public DataObject getActiveServicesDO() throws Exception{
        ArrayList tblNames = new ArrayList(2);
        tblNames.add("ServiceDefinition");
        tblNames.add("ServiceDefinitionSort");
        DataObject dob = (DataObject)CacheUtil.getFromCache("ACTIVE_SERVICE_DO");
        if(dob == null || !dob.containsTable("ServiceDefinition")){
            SelectQuery sq = getActiveServiceSQL();
            dob = DataAccessUtil.getInstance().get(sq);
            CacheUtil.addToCache("ACTIVE_SERVICE_DO",dob,(ArrayList)tblNames );
        } 
        return dob;
    }
    
    private SelectQuery getActiveServiceSQL() throws Exception{
        SelectQuery sq = getAllServiceSQL();        
        
        Criteria crt = new Criteria(Column.getColumn("ServiceDefinition", "STATUS"), SERVICE_STATUS_ACTIVE, 0, false);
        crt = crt.and(Column.getColumn("ServiceDefinition", "ISDELETED"), false, 0);
        sq.setCriteria(crt);
        // The sort order depends on isReorderEnabled: SORTINDEX from the joined sort table, or
        // else service name. The cached DO keeps whichever order was in force when it was loaded.
        if(isReorderEnabled()){
            sq.addSortColumn(new SortColumn(Column.getColumn("ServiceDefinitionSort", "SORTINDEX"),true ));
        }else{
            sq.addSortColumn(new SortColumn(Column.getColumn("ServiceDefinition", "NAME"), true));
        }
        return sq;
    }
    
    
    /**
     * Both the active and the full queries build on this select list. A column dropped here
     * disappears from the cached active DO and from every Service built from it.
     */
    private SelectQuery getAllServiceSQL() throws Exception {
        SelectQuery sq = new SelectQueryImpl(Table.getTable("ServiceDefinition"));
        sq.addJoin(new Join("ServiceDefinition","ServiceDefinitionSort",new String[]{"SERVICEID"}, new String[]{"SERVICEID"},1));
        sq.addSelectColumn(Column.getColumn("ServiceDefinition", "SERVICEID"));
        sq.addSelectColumn(Column.getColumn("ServiceDefinition", "NAME"));
        sq.addSelectColumn(Column.getColumn("ServiceDefinition", "DESCRIPTION"));
        sq.addSelectColumn(Column.getColumn("ServiceDefinition", "STATUS"));
        sq.addSelectColumn(Column.getColumn("ServiceDefinition", "OWNERID"));
        sq.addSelectColumn(Column.getColumn("ServiceDefinition", "ISDELETED"));
        sq.addSelectColumn(Column.getColumn("ServiceDefinition", "IMAGENAME"));
        sq.addSelectColumn(Column.getColumn("ServiceDefinition", "CIID"));
        sq.addSelectColumn(Column.getColumn("ServiceDefinitionSort", "SORTINDEX"));
        return sq;
    }
    


}
