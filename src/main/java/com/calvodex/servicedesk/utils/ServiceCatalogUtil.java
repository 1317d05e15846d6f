/*
 * Serves the request catalog: it reads service categories, request templates, catalog resources
 * and their questions, mostly from cached DataObjects, and turns them into Service and
 * ServiceOffering beans, lists and JSON for callers. Which templates a user sees is narrowed by
 * scoping criteria built from the logged-in user's user groups and support groups, and several of
 * these results are cached under keys registered with the tables they were read from. Request
 * resources are written by parsing a flat token array of resourceId:questionId markers and answers
 * into WO_Resources and ResourcesQAMapping rows, with matching SWO_ and S tables for scheduled
 * requests. Sort indices for categories and templates are validated, completed and saved, and the
 * first reorder call switches custom sorting on through initializeReorder. Question options are
 * handled through the OPTIONTYPE enum, which maps manual, product and software options to their
 * tables and columns.
 */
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
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.Operation;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.adventnet.servicedesk.common.FieldDetail;
import com.adventnet.servicedesk.common.StringUtil;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.util.SDCacheUtil;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.mdh.MDHUsers;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.QuestionBean;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.utils.DButilities;
import com.calvodex.sdpod.v3api.utils.SDResourceBundle;
import com.calvodex.servicedesk.common.ImageUtil;
import com.calvodex.servicedesk.framework.util.MessageUtil;
import com.calvodex.servicedesk.sdpapi.v2.executor.resources.ResourceQuestionUtil;
import com.calvodex.servicedesk.servicecatalog.ServiceOffering;
import com.calvodex.servicedesk.v3api.utils.InlineImageUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Vector;
import javax.servlet.http.HttpServletRequest;
import org.json.JSONException;

/**
 * The shared object comes from getInstance, which may return an object of another class registered
 * under SERVICECATALOG_UTIL, so callers should not rely on the exact type. Several methods reach
 * others through getInstance() rather than this, which sends those calls to that registered
 * object. The empty hooks addServiceCategoryInJsonArray and getModifiedSqlForRequestTemplate, and
 * the protected query builders, are the points such a class can override.
 */
public class ServiceCatalogUtil
{

    private static Logger logger = Logger.getLogger( ServiceCatalogUtil.class.getName());
    /**
     * Holds the object that every later getInstance call returns; it stays null until the first
     * call, and getInstance is synchronized so two threads cannot both create one.
     */
    private static ServiceCatalogUtil scUtil = null;
    
    /**
     * Prefixes for the per-service dynamic tables: live, scheduled and archive copies.
     * getModfiedUDFDisplayNameIfHasDuplicate matches alias table names against the live prefix,
     * written there as the literal pattern ServiceReq_*.
     */
    public static final String SERVICE_REQUEST_TABLE    = "ServiceReq_";
    public static final String SSERVICE_REQUEST_TABLE   = "SServiceReq_";
    public static final String SERVICE_ARCHIEVE_TABLE   = "ARC_ServiceReq_";
    public static final String SERVICE_GLOBAL_TABLE     = "ServiceCatalog_Fields";
    /**
     * Values compared with ServiceDefinition.STATUS; getActiveServiceSQL keeps only ACTIVE
     * services in the cached active list.
     */
    public static final String SERVICE_STATUS_ACTIVE = "ACTIVE";
    public static final String SERVICE_STATUS_INACTIVE = "INACTIVE";
    /**
     * Names of the two built-in templates; getTemplatesDOSQL passes both to its TEMPLATENAME
     * criterion when includeDefault is false. Other methods repeat these names as string literals,
     * so changing them here does not change those.
     */
    public final String defaultTemplate = "Default Request";
    public final String defaultServiceItem = "Default Service Item";
    /**
     * Shared, mutable list filled in the static block. Only index 0 (RequestTemplate_List) is read
     * in this class, by getTemplatesDOSQL and getTemplateRow, so that position must keep the
     * template list table.
     */
    public static ArrayList<String> templatesTable = new ArrayList<String>(2);
    /**
     * Single-entry list holding the template list table name, filled in the static block next to
     * templatesTable.
     */
    public static ArrayList<String> templatesTable4QC = new ArrayList<String>(1);
    

    /**
     * JSON keys of template and category objects. getTemplateListForRequest and
     * getRecommendTemplateList read id, name and request_templates through these constants, while
     * many other methods write the same keys as string literals.
     */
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


    /**
     * Keys for question and option JSON. OPTION_ID and OPTION_IMAGES_ID share the value id, so an
     * option and its image entries use the same key name.
     */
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

    /**
     * Answer types as stored in Questions.TYPE; getQuestionDetailsAsJSONObject skips option
     * loading for text, and getQuestionsMetaInfo maps select, checkbox and radio to display names.
     */
    public static final String TEXT               = "text";
    public static final String SELECT             = "select";
    public static final String CHECK_BOX          = "checkbox";
    public static final String RADIO              = "radio";
    public static final String SOFTWARE_PRODUCT_TYPE ="Software";
    /**
     * The first two values match the transient keys that setDeletedImageDirectory and
     * getUpdatedImages store on the APIRequest, where the same strings are written as literals.
     */
    public static final String DELETED_IMAGES_DIRECTORY = "deleted_images_directory";
    public static final String DELETED_OPTION_IMAGES = "deleted_option_images";
    public static final String HAS_IMAGES_DISABLED = "has_images_disabled";
    public static final String HAS_COST_DISABLED = "has_cost_disabled";
    public static final String ASSOCIATED_RES_COUNT = "associated_resources_count";
    public static final String DELETED = "deleted";

    static {
        // Insertion order matters: templatesTable.get(0) is read as the template list table name
        // elsewhere in the class.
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
        // Later calls return the stored object at once; because the method is synchronized, the
        // lookup and creation below run for one caller at a time.
        if(scUtil != null) {

            return scUtil;
        }

        // check whether a class enabled to bypass this default implementation
        ServiceDeskUtil.getInstance();
        // ServiceDeskUtil.getInstance() is called first and its result dropped; then a class
        // registered under SERVICECATALOG_UTIL, if any, supplies the shared object instead of this
        // class.
        scUtil = (ServiceCatalogUtil)ServiceDeskUtil.getUtilClassInstance("SERVICECATALOG_UTIL", null);

        // No registered replacement: fall back to a plain ServiceCatalogUtil, so the method never
        // returns null.
        if (scUtil == null) {
            scUtil = new ServiceCatalogUtil();
        }

        return scUtil;

    }

    /**
     * Starts from the unjoined template select (all RequestTemplate_List columns) and adds a sort
     * on TEMPLATENAME. With includeDefault false it sets a TEMPLATENAME criterion listing Default
     * Service Item and Default Request; if building that criterion fails, the error is logged and
     * the query comes back without it instead of throwing. getTemplatesDO4QC calls this with true,
     * so no criterion is set on that path.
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
     * Turns each ServiceDefinition row of the cached active-services DataObject into a Service
     * with id, name, description, status, owner and image name, keeping the order
     * getActiveServiceSQL gave (sort index or name). Any exception is logged and whatever was
     * collected so far is returned, so callers can receive a partial or empty list instead of an
     * error.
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
     * Looks the id up only among active, non-deleted services from getActiveServicesDO, so a
     * deleted or inactive service yields null after a SEVERE log. Unlike getActiveServices, the
     * Service returned here has no image name set.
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
    
    /**
     * Reads every ServiceDefinition row, deleted and inactive ones included, straight from the
     * database through getAllServicesDO, which is not cached, sorted by name, and marks each
     * Service with its ISDELETED flag.
     */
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
                // Unboxing: a null ISDELETED throws here, the catch below logs it, and the list
                // returned stops at the services already added.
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
     * Builds a service id to name map over all services, deleted ones included, querying the
     * database on each call; being a HashMap it keeps no sort order.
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
    
    public String getServiceName(Long serviceId) throws Exception{
        // Tries the cached active map first, which needs no query; only an id missing there, for
        // example service 42 after it was made inactive, costs a second, uncached query over all
        // services. An id unknown to both gives null.
        Map serviceMap = getActiveServiceMap();
        String serviceName = (String)serviceMap.get(serviceId);
        if(serviceName == null){//fetching allservices since active service map may not have it( if service is deleted or inactive)
            serviceMap = getServiceMap();
            serviceName = (String)serviceMap.get(serviceId);
        }
        return serviceName;
    }
    /**
     * Same map as getServiceMap but built from the cached active-services DataObject, so deleted
     * and inactive services are absent.
     */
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
    
    /**
     * Ids of active, non-deleted services in the cached DataObject's order, which is sort index
     * when reordering is on and name otherwise.
     */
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
     * Looks the template up by TEMPLATEID in the cached all-templates DataObject from
     * getTemplatesDO. Returns null when that DataObject is null or empty, or when no row matches,
     * so callers such as getTemplateListForRequest that call row.get on the result need a valid
     * id.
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
     * Takes requester and template from the first WorkOrder row and asks isTemplatesAvailable
     * whether that requester can see any template other than the one already on the request; a
     * DataObject without a WorkOrder table gives false.
     */
    public boolean hasTemplatesForUser( DataObject woDO) throws Exception{
        if(woDO.containsTable("WorkOrder")){
            Row woRow = woDO.getFirstRow("WorkOrder");
            Long requesterId = (Long) woRow.get("REQUESTERID");
            Long templateId = (Long) woRow.get("TEMPLATEID");
            // With the catalog module off only incident templates count; otherwise both kinds do.
            return isTemplatesAvailable(requesterId,  isServiceCatalogModuleEnabled() ? "all" : "incident", templateId);
        }
        return false;
    }

    /**
     * Builds the template picker for an existing request: the logged-in user's cached categories
     * are split into incident and service groups, and the request's own template is added even
     * where the user could not otherwise see it. Returns null when fewer than two templates are
     * counted, since there is then nothing to switch to. Result keys are incident_templates and
     * service_templates, each an array of category objects holding id, name and request_templates.
     */
    public JSONObject getTemplateListForRequest(Long templateId, String module) throws Exception{
        // all becomes incident when the catalog module is off, so catalog templates are then
        // filtered out below unless one is the request's own template.
        if("all".equals(module) && !isServiceCatalogModuleEnabled()){
            module = "incident";
        }
        // Module filter: null lets both kinds through, false only incident, true only service; any
        // module value other than incident or service leaves it null.
        Boolean requestType = null;
        if("incident".equals(module)){
            requestType = false;
        }else if("service".equals(module)){
            requestType = true;
        }
        // Template list of the logged-in user from the template cache, not of the request's
        // requester.
        JSONObject usersJSONObject = RequestTemplateCacheUtil.getInstance().getUserTemplatesJSON(ServiceDeskUtil.getInstance().getUserId());
        JSONArray usersServiceCategories = usersJSONObject.getJSONArray(JSON_SERVICE_CATEGORIES);
        JSONObject requestTemplates = new JSONObject();
        JSONArray incidentTemplatesArray = new JSONArray();
        JSONArray serviceTemplatesArray = new JSONArray();
        // A template with no parent service is matched against -1, the id constructServiceJSON
        // gives the group of templates without a category; that id is stored as the string -1,
        // which getLong still reads as -1.
        Long serviceId = WOTemplateUtil.getInstance().getParentService(templateId);
        if(serviceId == null){
            serviceId = -1l;
        }
        // Only requesters lose the default template, and only when it is disabled; technicians
        // keep it.
        boolean hideDefaultTemplate = "Requester".equalsIgnoreCase(ServiceDeskUtil.getInstance().getUserType()) && HdServiceDeskUtil.getInstance().isDefaultRequestTemplateDisabled();
        Long defaultTemplateId = WOTemplateUtil.getInstance().getDefaultTemplateID();
        boolean templateAvailable = false;
        int templatesCount=0;
        // The base hook does nothing; a subclass may add the request's category to the array
        // before the loop reads it.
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
                // The hidden default template is skipped before templatesCount is raised, so it
                // never helps reach the two-template threshold.
                if(hideDefaultTemplate && tempId.equals(defaultTemplateId)){
                    continue;
                }
                // templateAvailable is shared across categories and never reset, so once the
                // request's template is seen in any category the two fallbacks below are skipped.
                if(tempId.equals(templateId)){
                    templateAvailable = true;
                }
                // The request's own template passes whatever the module filter is; other templates
                // pass when requestType is null or equals their is_service_template flag.
                if(requestType == null || tempId.equals(templateId) || (isServiceTemplate == requestType)){
                    if(isServiceTemplate){
                        serviceTemplateList.put(templateJSON);
                    }else{
                        incidentTemplateList.put(templateJSON);
                    }
                }
                // Counted even when the module filter dropped the template. Example: module
                // service, the user sees one incident template plus the request's service
                // template, so the count is 2 and a result is returned though only the service
                // template is listed.
                templatesCount++;
            }
            // The user lacks the request's template but it belongs to this category: it is added
            // from its template row under its own kind, so the current template stays selectable.
            // getTemplateRow must find it, or row.get fails.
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
            // Categories are emitted only when they have entries; one category can appear in both
            // arrays when it holds both kinds.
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
        // The request's template was in none of the user's categories and its category was not
        // seen either: a separate category entry is emitted for it, named from getServiceMap. For
        // -1 the map has no name, and org.json drops a key put with a null value, so that entry
        // carries no name.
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
        // Two or more means there is an alternative to the current template; a single template
        // gives null.
        if(templatesCount > 1){
            requestTemplates.put("incident_templates", incidentTemplatesArray);
            requestTemplates.put("service_templates", serviceTemplatesArray);
            return requestTemplates;
        }
        return null;
        
        
    }
    
    /**
     * Empty hook called by getTemplateListForRequest when ServiceDeskUtil.isMSPOrSCP() is true; a
     * subclass can add the given category to the array in place.
     */
    public void addServiceCategoryInJsonArray(Long serviceId, JSONArray serviceCategoryArray) throws Exception {
           // To override in a different class
    }

    /**
     * Returns the templates that appear both in the logged-in user's list for the given type and
     * in the list of the user whose id is passed, minus the template the work order already uses,
     * grouped by category in the logged-in user's order. Result is {service_categories:[{id, name,
     * request_templates:[{id, name}]}]}; categories left with no templates are dropped.
     */
    public JSONObject getRecommendTemplateList(Long requesterId, Long woId, String type) throws Exception{
        JSONObject serviceTemplatesObj = new JSONObject();
        JSONArray serviceTemplatesArray = new JSONArray();
        JSONObject requesterTemplates = this.getUserServiceTemplates(type);
        JSONArray requesterServiceCategories = requesterTemplates.getJSONArray(JSON_SERVICE_CATEGORIES);
        JSONObject technicianTemplates = this.getUserServiceTemplates(requesterId,null, type);
        JSONArray technicianServiceCategories = technicianTemplates.getJSONArray(JSON_SERVICE_CATEGORIES);
        Map technicianCategoryTemplateMap = new HashMap();
        // Unboxed into a primitive long so the != test below compares values; a work order with a
        // null TEMPLATEID fails here.
        long requestTemplateId = (Long)WorkOrderUtil.getInstance().getRequestValue("WorkOrder", "TEMPLATEID", woId, "WORKORDERID");
        for(int i=0; i< technicianServiceCategories.length(); i++){
            JSONObject category = technicianServiceCategories.getJSONObject(i);
            JSONArray userTemplatesArray = category.getJSONArray(JSON_REQUEST_TEMPLATES);
            Set templatesSet = new HashSet();
            for(int j=0; j< userTemplatesArray.length(); j++){                
                JSONObject templateJSON = userTemplatesArray.getJSONObject(j);
                // Skips the work order's current template, so it can never be recommended.
                if(templateJSON.getLong(JSON_ID) != requestTemplateId){      //removing request Template
                    templatesSet.add(templateJSON.getLong(JSON_ID));
                }
            }
            if(!templatesSet.isEmpty()){
                technicianCategoryTemplateMap.put(category.getLong(JSON_ID), templatesSet);
            }
        }
        // Second pass walks the logged-in user's categories and keeps only template ids present in
        // the other user's set for the same category id.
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
     * All services sorted by name, fetched from the database on every call; used where deleted
     * services must be visible.
     */
    private DataObject getAllServicesDO() throws Exception{
        SelectQuery sq = getAllServiceSQL();
        sq.addSortColumn(new SortColumn(Column.getColumn("ServiceDefinition", "NAME"), true));
        DataObject dob = DataAccessUtil.getInstance().get(sq);
        return dob;
    }
    
    /**
     * Active services are cached under ACTIVE_SERVICE_DO, registered with ServiceDefinition and
     * ServiceDefinitionSort as its tables. A missing entry, or one without a ServiceDefinition
     * table, causes a fresh query and a new cache entry.
     */
    public DataObject getActiveServicesDO() throws Exception{
        ArrayList tblNames = new ArrayList(2);
        tblNames.add("ServiceDefinition");
        tblNames.add("ServiceDefinitionSort");
        DataObject dob = (DataObject)CacheUtil.getFromCache("ACTIVE_SERVICE_DO");
        if(dob == null || !dob.containsTable("ServiceDefinition")){
            SelectQuery sq = getActiveServiceSQL();
            dob = DataAccessUtil.getInstance().get(sq);
            CacheUtil.addToCache("ACTIVE_SERVICE_DO",dob,tblNames );
        } 
        return dob;
    }
    
    private SelectQuery getActiveServiceSQL() throws Exception{
        SelectQuery sq = getAllServiceSQL();        
        
        // Active means STATUS ACTIVE and ISDELETED false.
        Criteria crt = new Criteria(Column.getColumn("ServiceDefinition", "STATUS"), SERVICE_STATUS_ACTIVE, 0, false);
        crt = crt.and(Column.getColumn("ServiceDefinition", "ISDELETED"), false, 0);
        sq.setCriteria(crt);
        // Order follows the custom sort index once reordering has been set up, otherwise the
        // service name; every list built from this DataObject inherits that order.
        if(isReorderEnabled()){
            sq.addSortColumn(new SortColumn(Column.getColumn("ServiceDefinitionSort", "SORTINDEX"),true ));
        }else{
            sq.addSortColumn(new SortColumn(Column.getColumn("ServiceDefinition", "NAME"), true));
        }
        return sq;
    }
    
    
    /**
     * Base select over ServiceDefinition joined on SERVICEID to ServiceDefinitionSort so each row
     * can carry its SORTINDEX; callers add criteria and sorting.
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

    /**
     * Searches only the cached active services; if several rows matched, the last description read
     * would win. Any failure is logged and gives null, as does an inactive or unknown service.
     */
    public String getServiceDescription(Long serviceId) {
        Criteria cr = new Criteria(Column.getColumn("ServiceDefinition", "SERVICEID"), serviceId, 0);
        try {
            DataObject dob = getActiveServicesDO();
            Iterator it = dob.getRows("ServiceDefinition", cr);
            String desc = null;
            while (it.hasNext()) {
                Row r = (Row) it.next();
                desc = (String) r.get("DESCRIPTION");
            }
            return desc;
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception occurred while getting service description ", e);
            return null;
        }
    }

    /**
     * Lists plain file names, skipping subdirectories, in <root>/webapps/ROOT/images/icons built
     * with File.separator. listFiles gives null when the folder is missing or unreadable, which
     * yields an empty list.
     */
    public ArrayList getServiceImages() {
        String rootDir = SDDataManager.getInstance().getRootDir();
        String iconsDirName = rootDir + File.separator + "webapps" + File.separator + "ROOT" + File.separator + "images" + File.separator + "icons";
        File iconsDir = new File(iconsDirName);
        File[] imageNames = iconsDir.listFiles();
        ArrayList imageNamesList = new ArrayList(100);
        if (imageNames != null) {
            for (int i = 0; i < imageNames.length; i++) {
                if (!(imageNames[i].isDirectory())) {
                    imageNamesList.add(imageNames[i].getName());
                }
            }
        }
        return imageNamesList;
    }

    /**
     * First count catalog templates from the cached template DataObject, in that DataObject's
     * order; requesters only get templates with SHOWTOREQUESTER true. Any failure gives null, not
     * an empty list.
     */
    public ArrayList getPopularServiceItems(int count) {
        ArrayList list = null;
        try {
            DataObject dob = getTemplatesDO();
            Criteria crit = getTemplatesCriteria(null, true);
            logger.log(Level.FINE, "getPopularServiceItems >>> dob " + dob);
            list = getServiceOfferingsFromDO(dob, crit, count);
            logger.log(Level.FINE, "getPopularServiceItems >>> list " + list);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception in getPopularServiceItems ", e);
        }
        return list;
    }

    /**
     * Same as getPopularServiceItems but for incident (non-catalog) templates.
     */
    public ArrayList getCommonIncidents(int count) {
        ArrayList list = null;
        try {
            DataObject dob = getTemplatesDO();
            Criteria crit = getTemplatesCriteria(null, false);
            list = getServiceOfferingsFromDO(dob, crit, count);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception in getCommonIncidents ", e);
        }
        return list;
    }

    /**
     * Builds a technician's template scope: templates mapped in TemplateToGroupMapping to the
     * user's support groups (a QUEUENAME criterion over the group names), OR templates whose
     * HAS_GROUP is false. Both the mapped id list and the finished criterion are cached per user,
     * under <table>_<userId>_LIST and <table>_<userId>_CRITERIA, registered with the mapping and
     * queue tables.
     */
    private Criteria getScopingCriteriaForTech(String module) {
        Criteria scopingCriteria = null;
        ArrayList<Long> validTemplates = new ArrayList<>(50);
        String tableName = null;
        String columnName = null;
        Integer isApproverMapping = 0;

        // The module is compared ignoring case, as in the caller's check. Only "service",
        // "incident" or "all" select the mapping table.
        if (module.equalsIgnoreCase("service") || module.equalsIgnoreCase("incident") || module.equalsIgnoreCase("all")) {
            // service, incident and all share the same mapping table and column in this method.
            tableName = "TemplateToGroupMapping";
            columnName = "TEMPLATEID";
        }
        try {
            ArrayList tableNamesArrayList = new ArrayList();
            tableNamesArrayList.add(tableName);
            tableNamesArrayList.add("Queue_Technician");
            tableNamesArrayList.add("QueueDefinition");
            long userId = ServiceDeskUtil.getInstance().getUserId();
            logger.log(Level.FINE, "---------- S T A R T --------- {0} ## {1}", new Object[]{System.currentTimeMillis(), new Date().toString()});
            // A cached criterion is returned before the groups are even read, so group changes
            // show up only once this entry is gone from the cache.
            scopingCriteria = (Criteria) CacheUtil.getFromCache(tableName + "_" + userId + "_CRITERIA");
            logger.log(Level.FINE, "---------- END       --------- {0} ## {1}", new Object[]{System.currentTimeMillis(), new Date().toString()});
            if (scopingCriteria != null) {
                return scopingCriteria;
            }
            logger.log(Level.FINE, "B4 getTechnicianGroupsForLoggedInUser ");
            // Support group names of the logged-in user; they feed the QUEUENAME criterion below.
            ArrayList<String> validTechnicianGroups = TemplateToGroupUtil.getInstance().getTechnicianGroupsForLoggedInUser();

            if (validTechnicianGroups != null && !(validTechnicianGroups.isEmpty())) {

                logger.log(Level.FINE, "TechnicianGroups size {0}, GroupNames :::: {1}", new Object[]{validTechnicianGroups.size(), validTechnicianGroups.toString()});
                validTemplates = (ArrayList) CacheUtil.getFromCache(tableName + "_" + userId + "_LIST");
                logger.log(Level.FINE, "ValidTemplates $$$$$$$$$$ {0}", validTemplates);
                // An empty cached list is treated like a miss, so a technician whose groups map to
                // no template queries the table again.
                if (validTemplates == null || validTemplates.isEmpty() || validTemplates.size() <= 0) {
                    logger.log(Level.FINE, "Cache is null >> going to retrieve templates from DB");
                    validTemplates = new ArrayList<>(50);

                    // Selects distinct TEMPLATEID, aliased back to its own name, plus MAPPINGID
                    // from the mapping table.
                    SelectQuery sqlMapping = new SelectQueryImpl(Table.getTable(tableName));
                    Column col = Column.getColumn(tableName, "TEMPLATEID").distinct();
                    Column col2 = Column.getColumn(tableName, "MAPPINGID");
                    col.setColumnName("TEMPLATEID");
                    col.setColumnAlias("TEMPLATEID");
                    col.setTableAlias("TemplateToGroupMapping");

                    sqlMapping.addSelectColumn(col);
                    sqlMapping.addSelectColumn(col2);

                    Criteria mappingCriteria = new Criteria(Column.getColumn(tableName, "QUEUENAME"), validTechnicianGroups.toArray(), 8);
                    sqlMapping.setCriteria(mappingCriteria);

                    logger.log(Level.FINE, "mapping Criteria : {0}", new Object[]{mappingCriteria});
                    logger.log(Level.FINE, " Select Query >> {0}", new Object[]{sqlMapping});
                    DataObject mappingDo2 = DataAccessUtil.getInstance().get(sqlMapping);

                    logger.log(Level.FINE, "mappingDo2 is {0}", new Object[]{mappingDo2});

                    Iterator mappingIt = mappingDo2.getRows(tableName);
                    while (mappingIt.hasNext()) {
                        Row r = (Row) mappingIt.next();
                        Long templateID = (Long) r.get(columnName);
                        validTemplates.add(templateID);
                    }
                    logger.log(Level.FINE, "validTemplates list {0} and size {1}", new Object[]{validTemplates.size(), validTemplates});
                    // The id list is registered with the mapping table and with Queue_Technician
                    // and QueueDefinition.
                    CacheUtil.addToCache((tableName + "_" + userId + "_LIST"), validTemplates, tableNamesArrayList);
                } else {
                    logger.log(Level.FINE, "Valid Templates are fetched from Cache ");
                    scopingCriteria = constructScopingCriteriaForTemplates(validTemplates);
                }


                // Whether the ids came from the cache or the database, the criterion is built from
                // them here.
                scopingCriteria = constructScopingCriteriaForTemplates(validTemplates);
            } else {
                // No support groups: validTemplates is still empty, so the technician is scoped to
                // templates with HAS_GROUP false only.
                logger.log(Level.FINE, "Technician {0} is not associated to any valid support groups and hence the template associated will be {1} ", new Object[]{userId, validTemplates});
                scopingCriteria = constructScopingCriteriaForTemplates(validTemplates);
            }
            // The finished criterion goes into the per-user cache that the early return above
            // reads.
            CacheUtil.addToCache((tableName + "_" + userId + "_CRITERIA"), scopingCriteria, tableNamesArrayList);
        } catch (Exception e) {
            // On failure the error is logged and the method returns whatever criterion was built
            // so far, which may be null.
            logger.log(Level.SEVERE, "Unable to get mapping info");
            e.printStackTrace();
        }
        return scopingCriteria;
    }

	/**
	 * Example: ids [5, 9] give a TEMPLATEID criterion over {5, 9} OR HAS_GROUP false; an empty
	 * list gives just HAS_GROUP false, so the result is never null.
	 */
	private Criteria constructScopingCriteriaForTemplates(ArrayList<Long> validTemplates) {
        logger.log(Level.FINE, "inside constructScopingCriteria ");
        Criteria scopingCriteria = null;
        logger.log(Level.FINE, "validTemplates for tech  from cache are {0}", validTemplates);
        if (validTemplates.size() > 0) {
            long[] vTemplates = new long[validTemplates.size()];
            for (int i = 0; i < validTemplates.size(); i++) {
                vTemplates[i] = validTemplates.get(i);
            }
            scopingCriteria = new Criteria(Column.getColumn("RequestTemplate_List", "TEMPLATEID"), vTemplates, 8);
        }
        Criteria grpCriteria = new Criteria(Column.getColumn("RequestTemplate_List", "HAS_GROUP"), Boolean.FALSE, 0);
        if (scopingCriteria != null) {
            scopingCriteria = scopingCriteria.or(grpCriteria);
        } else {
            scopingCriteria = grpCriteria;
        }
        logger.log(Level.FINE, "Returning the scoping criteria for Tech {0}", new Object[]{scopingCriteria});
        return scopingCriteria;
    }

	    /**
	     * Scopes templates for the logged-in user. Templates mapped to the user's user groups are
	     * gathered, from the service mapping for service or all and from the incident mapping for
	     * incident or all, compared ignoring case. Requesters get those templates OR templates
	     * with HAS_USER_GROUP false; anyone else gets the technician scope from
	     * getScopingCriteriaForTech, ORed with the user-group templates when there are any.
	     */
	    private Criteria getScopingCriteria(String module){

        Long loggedInUser =  null;
        String userType =  null;

        try {
            // If reading the user fails, the error is logged and a null type and id go on; a null
            // user type is then handled like a non-requester below.
            userType = ServiceDeskUtil.getInstance().getUserType();
            loggedInUser = HdServiceDeskUtil.getInstance().getUserId();
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Unable to get user info", e);
        }

        Criteria scopingCriteria = null;
        ArrayList<Long> validTemplates = new ArrayList<> (50);
        String tableName = null;
        String columnName = null;
        String userGroupId = null;

        try {
		        // User group ids of the user; null skips both mapping lookups and leaves
		        // validTemplates empty.
		        ArrayList<Long> validUserGroups = UserGroupUtil.getInstance().getUserGroupsForUser(loggedInUser);

			if(validUserGroups!=null){

            logger.log(Level.FINE, "validUserGroups for user {0} are {1}", new Object[]{loggedInUser, validUserGroups});

            // For all both blocks run, appending service and incident mappings into the same list.
            if (module.equalsIgnoreCase("service") || module.equalsIgnoreCase("all")) {
             	tableName = "ServiceUserGroupMapping";
                columnName = "SERVICETEMPLATEID";
                userGroupId = "USERGROUPID";
				getTemplatesForUserGroups(tableName, columnName, userGroupId, validUserGroups, validTemplates);
            }
			if(module.equalsIgnoreCase("incident") || module.equalsIgnoreCase("all")){
                tableName = "TemplateUGMapping";
                columnName = "TEMPLATEID";
                userGroupId = "USERGROUPID";

                  getTemplatesForUserGroups(tableName, columnName, userGroupId, validUserGroups, validTemplates);
            }
			}

        } catch (Exception e) {
            logger.log(Level.SEVERE, "Unable to get mapping info");
            e.printStackTrace();
        }

                // Converted to a primitive array for the TEMPLATEID criterion, which is built only
                // when the list is non-empty.
                long[] vTemplates = new long[validTemplates.size()];
                for(int i = 0 ; i<validTemplates.size(); i++) {
                    vTemplates[i] = validTemplates.get(i);
                }
                logger.log(Level.FINE, "validTemplates for user {0} from cache are {1}", new Object[]{loggedInUser, validTemplates});

                if (validTemplates.size() > 0) {
                    scopingCriteria = new Criteria(Column.getColumn("RequestTemplate_List", "TEMPLATEID"), vTemplates, 8);
                }

                // Requester is compared with equals here, case-sensitively, while other methods
                // use equalsIgnoreCase for the same value.
                if("Requester".equals(userType)){
                    if(scopingCriteria!=null){
                        scopingCriteria = scopingCriteria.or(new Criteria(Column.getColumn("RequestTemplate_List", "HAS_USER_GROUP"), Boolean.FALSE, 0));
                    }else{
                        scopingCriteria = new Criteria(Column.getColumn("RequestTemplate_List", "HAS_USER_GROUP"), Boolean.FALSE, 0);
                    }
                }



		try{
                if("Requester".equals(userType)) {
                    return scopingCriteria;
                }
                else {

                    // Non-requesters without user-group templates get only the technician scope;
                    // the HAS_USER_GROUP clause is added for requesters alone.
                    if(scopingCriteria!=null){
                        return (getScopingCriteriaForTech(module).or(scopingCriteria));
                    }
                    else{
                        return getScopingCriteriaForTech(module);
                    }
                }

        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while getting scoping criteria.");
            e.printStackTrace();
        }

        // Reached only when the block above threw; the user-group criterion alone is returned.
        return scopingCriteria;
    }

    /**
     * Adds to validTemplates, in place, every template id mapped to any of the given user groups,
     * skipping ids already present. The whole mapping table is read once and cached as a group id
     * to template id list map under <table>_MAP. Example: groups [1, 2] with map {1:[10, 11],
     * 2:[11, 12]} and an empty list give [10, 11, 12].
     */
    private void getTemplatesForUserGroups(String tableName, String columnName, String userGroupId, ArrayList<Long> validUserGroups, ArrayList<Long> validTemplates) throws Exception {

            logger.log(Level.FINE, "getTemplatesForUserGroups are {0}", validTemplates);

            // user group id -> list of template ids, cached per mapping table
            HashMap mapHash = (HashMap) CacheUtil.getFromCache(tableName+"_MAP");


            // Cache miss: every mapping row is read and the template ids are grouped by user
            // group.
            if(mapHash == null){

            SelectQuery sqMapping = new SelectQueryImpl(Table.getTable(tableName));
            sqMapping.addSelectColumn(Column.getColumn(tableName,"*"));

            DataObject mappingDo = DataAccessUtil.getInstance().get(sqMapping);


            mapHash = new HashMap<Long, ArrayList> ();

            Iterator mappingIt1 = mappingDo.getRows(tableName);

            while(mappingIt1.hasNext()) {
                Row r = (Row) mappingIt1.next();
                Long uGroupId = (Long) r.get(userGroupId);
                Long tempId = (Long) r.get(columnName);
                ArrayList tempAr = (ArrayList) mapHash.get(uGroupId);

                if(tempAr==null){
                    tempAr =  new ArrayList<Long>();
                }
                tempAr.add(tempId);
                mapHash.put(uGroupId, tempAr);
            }

            ArrayList tableNames = new ArrayList();
            tableNames.add(tableName);

            CacheUtil.addToCache(tableName+"_MAP", mapHash, tableNames);
            }

            // Groups without mappings are skipped; contains keeps the list free of duplicates
            // across groups and across the two mapping tables.
            for(int i = 0 ; i<validUserGroups.size(); i++) {
                Long gid = validUserGroups.get(i);
                ArrayList arraylist = (ArrayList) mapHash.get(gid);
                if(arraylist!=null){
                Iterator mappingIt = arraylist.iterator();

                while(mappingIt.hasNext()) {

                        Long tempID = (Long) mappingIt.next();
                        if(!validTemplates.contains(tempID)){
                            validTemplates.add(tempID);
                        }
                    }

                }
            }
    }

    /**
     * Catalog templates of the service; see the two-argument form.
     */
    public ArrayList getAllServiceItems(Long serviceId) {
        return getAllServiceItems(serviceId, true);
    }

    /**
     * Catalog (isCatalog true) or incident templates under the given service, or under any service
     * when serviceId is null, read from the cached template DataObject. Failures are logged and
     * give null.
     */
    public ArrayList getAllServiceItems(Long serviceId, boolean isCatalog) {
        logger.log(Level.FINE, "in getAllServiceItems {0} {1}", new Object[]{serviceId, isCatalog});
        ArrayList list = null;

        try {

            if (list == null) {
                try {
                    DataObject dob = getTemplatesDO();
                    Criteria crit = getTemplatesCriteria(serviceId, isCatalog);
                    list = getServiceOfferingsFromDO(dob, crit);
                } catch (Exception e) {
                    logger.log(Level.SEVERE, "Exception in getAllServiceItems ", e);
                }
            }
            return list;
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while getting the getAllServiceItems ", e);
        }

        return list;
    }

    /**
     * Most template lookups in this class read this cached all-templates DataObject kept by
     * RequestTemplateCacheUtil; it also holds the ServiceDefinition rows that
     * constructTemplatesJSON and initializeReorder read.
     */
    public DataObject getTemplatesDO() throws Exception {
        return RequestTemplateCacheUtil.getInstance().getAllTemplatesDOFromCache();
    }

  /**
   * Selects every RequestTemplate_List column. With joinTmplStats it joins TemplateStatistics by
   * TEMPLATEID and adds a USEDCOUNT sort with the flag false, where the other sorts in this class
   * pass true. getTemplatesDOSQL calls it with false.
   */
  private SelectQuery getAllServiceItemsSQL(boolean joinTmplStats) {
        SelectQuery sq = new SelectQueryImpl(Table.getTable("RequestTemplate_List"));

        sq.addSelectColumn(Column.getColumn("RequestTemplate_List", "*"));

        if (joinTmplStats) {
            Join joinStatistics = new Join("RequestTemplate_List", "TemplateStatistics", new String[]{"TEMPLATEID"}, new String[]{"TEMPLATEID"}, 1);
            sq.addJoin(joinStatistics);
            sq.addSelectColumn(Column.getColumn("TemplateStatistics", "*"));
            sq.addSortColumn(new SortColumn(Column.getColumn("TemplateStatistics", "USEDCOUNT"), Boolean.FALSE));
        }
        return sq;
    }

    public DataObject getTemplatesDO4QC() throws Exception {
        return getTemplatesDO4QC(null);
    }

    /**
     * Queries the database on each call, default templates included, optionally only those whose
     * PARENT_SERVICE is serviceID.
     */
    public DataObject getTemplatesDO4QC(Long serviceID) throws Exception {
        DataObject templatesDO = null;
        if (templatesDO == null || !(templatesDO.containsTable("RequestTemplate_List"))) {
            SelectQuery sql = getTemplatesDOSQL(true);//Including default service item

            if (serviceID != null) {
                // getTemplatesDOSQL(true) set no criterion, so this PARENT_SERVICE criterion is
                // the only filter.
                Criteria sCrit = new Criteria(Column.getColumn("RequestTemplate_List", "PARENT_SERVICE"), serviceID, 0);
                sql.setCriteria(sCrit);
            }

            templatesDO = DataAccessUtil.getInstance().get(sql);
            logger.log(Level.FINE, "getTemplatesDO >>> fetched from DB");
        }
        return templatesDO;
    }

    /**
     * Example: (7, true) gives IS_CATALOG_TEMPLATE true AND PARENT_SERVICE 7; a null serviceId
     * leaves the service part out. Deleted and inactive templates are not filtered here.
     */
    public Criteria getTemplatesCriteria(Long serviceId, boolean isCatalog) throws Exception {
        Criteria crit = new Criteria(Column.getColumn("RequestTemplate_List", "IS_CATALOG_TEMPLATE"), isCatalog, 0);
        if (serviceId != null) {
            Criteria sCrit = new Criteria(Column.getColumn("RequestTemplate_List", "PARENT_SERVICE"), serviceId, 0);
            crit = crit.and(sCrit);
        }
        return crit;
    }

    protected ArrayList getServiceOfferingsFromDO(DataObject dobj, Criteria crit) throws Exception {
        return getServiceOfferingsFromDO(dobj, crit, 0);
    }

    /**
     * Converts matching template rows into ServiceOffering beans, at most count of them. For
     * requesters a SHOWTOREQUESTER true criterion is ANDed onto crit, or used alone when crit is
     * null. Rows come in the DataObject's order.
     */
    private ArrayList getServiceOfferingsFromDO(DataObject dobj, Criteria crit, int count) throws Exception {
        logger.log(Level.FINE, "in getServiceOfferingsFromDO");
        ArrayList list = new ArrayList(100);
        String userType = ServiceDeskUtil.getInstance().getUserType();
        // userType is compared case-sensitively with Requester; a null user type throws here.
        if (userType.equals("Requester")) {
            if (crit == null) {
                crit = new Criteria(Column.getColumn("RequestTemplate_List", "SHOWTOREQUESTER"), Boolean.TRUE, 0);
			} else {
                crit = crit.and(new Criteria(Column.getColumn("RequestTemplate_List", "SHOWTOREQUESTER"), Boolean.TRUE, 0));
            }
		}
        // a count of 0 means no limit
        Iterator iter = dobj.getRows("RequestTemplate_List", crit);
        // counter rises after each row taken. Example: count 3 stops after three rows even if more
        // match.
        for (int counter = 0; (iter.hasNext()) && ((count == 0) || (counter < count)); counter++) {
            Row templateRow = (Row) iter.next();
            Long templateID = (Long) templateRow.get("TEMPLATEID");
            String templateName = (String) templateRow.get("TEMPLATENAME");
            String desc = (String) templateRow.get("COMMENTS");
            String status = (String) templateRow.get("STATUS");
            Double cost = (Double) templateRow.get("TOTAL_COST");
            Long parentService = (Long) templateRow.get("PARENT_SERVICE");
            // ISDELETED and IS_CATALOG_TEMPLATE are unboxed, so a null in either throws.
            boolean isDeleted = (Boolean) templateRow.get("ISDELETED");
            boolean isCatalogTemplate = (Boolean) templateRow.get("IS_CATALOG_TEMPLATE");
            String comments = (String) templateRow.get("COMMENTS");
            ServiceOffering so = new ServiceOffering();
            so.setId(templateID);
            so.setName(templateName);
            so.setComments(desc);
            so.setDeleted(isDeleted);
            so.setCost(cost);
            so.setStatus(status);
            // COMMENTS feeds both setComments and setDesc.
            so.setDesc(comments);
            if (isCatalogTemplate) {
                so.setAsServiceCatalog();
            }

            so.setParentService(parentService);
            list.add(so);

        }
        return list;
    }

    /**
     * A null service checks the uncategorised group (id -1, incident templates only); otherwise
     * the given category, service templates only. If getUserServiceTemplates finds no such
     * category its result has no service_category key and getJSONObject throws.
     */
    public boolean checkServiceAvailability4User(Long serviceID, Long serviceTemplateID) throws Exception {
        boolean isTemplateAvailable = false;
        JSONObject userJSON = (serviceID == null) ? getUserServiceTemplates(new Long("-1"), "incident").getJSONObject("service_category") : getUserServiceTemplates(serviceID, "service").getJSONObject("service_category");
        isTemplateAvailable = checkServiceTemplateID(userJSON, serviceTemplateID);
        return isTemplateAvailable;
    }

    /**
     * Linear scan of request_templates; ids are compared with equals against a Long, so the stored
     * id must also be a Long to match.
     */
    private boolean checkServiceTemplateID(JSONObject userJSON, Long serviceTemplateID) throws Exception {
        JSONArray userTemplatesArray = userJSON.getJSONArray("request_templates");
        for (int i = 0; i < userTemplatesArray.length(); i++) {
            JSONObject templateJSON = userTemplatesArray.getJSONObject(i);
            if (templateJSON.get("id").equals(serviceTemplateID)) {
                return true;
            }
        }
        return false;
    }

    public boolean checkTemplateAvailability4User(Long templateID) throws Exception {
        return checkTemplateAvailability4User(templateID, ServiceDeskUtil.getInstance().getUserId());
    }

    /**
     * For a requester asking about the default template the answer depends only on whether the
     * default template is disabled. Otherwise the user's templates across all modules are
     * searched; categories without templates are already left out.
     */
    public boolean checkTemplateAvailability4User(Long templateID, Long userId) throws Exception {
        if ("Requester".equalsIgnoreCase(ServiceDeskUtil.getInstance().getUserType(userId)) && WOTemplateUtil.getInstance().getDefaultTemplateID().equals(templateID)) {
            if (HdServiceDeskUtil.getInstance().isDefaultRequestTemplateDisabled()) {
                return false;
            } else {
                return true;
            }
        }

        // userId is passed on, so this checks that user's access, which need not be the logged-in
        // user's.
        JSONObject userJSON = getUserServiceTemplates(userId, null, "all");
        JSONArray allServiceJSON = userJSON.getJSONArray("service_categories");

        for (int i = 0; i < allServiceJSON.length(); i++) {
            JSONObject serviceJSON = allServiceJSON.getJSONObject(i);
            JSONArray userTemplatesArray = serviceJSON.getJSONArray("request_templates");
            for (int j = 0; j < userTemplatesArray.length(); j++) {
                JSONObject templateJSON = userTemplatesArray.getJSONObject(j);
                if (templateJSON.get("id").equals(templateID)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Incident-only search; see searchServiceItems.
     */
    public List searchIncidentTemplates(Long serviceID, String searchStr) throws Exception {
        return searchServiceItems(serviceID, searchStr, "incident");
    }

    /**
     * Passes All with a capital A: getSearchCriteria compares the option with equals, so neither
     * type filter applies, and getScopingCriteria compares ignoring case, so both mapping tables
     * are read.
     */
    public List searchAllTemplates(Long serviceID, String searchStr) throws Exception {
        return searchServiceItems(serviceID, searchStr, "All");
    }

    public List searchServiceItems(Long serviceID, String searchStr) throws Exception {
        return searchServiceItems(serviceID, searchStr, "service");
    }

    /**
     * Searches templates by name or description, scoped to the user, and returns ServiceOffering
     * beans; a null or empty search string returns null without querying. searchOption is
     * incident, service, or anything else for both kinds.
     */
    public List searchServiceItems(Long serviceID, String searchStr, String searchOption) throws Exception {
        List list = null;
        if (searchStr != null && !"".equals(searchStr)) {
            DataObject dob = getTemplatesDO();
            Criteria crit = getSearchCriteria(serviceID, searchStr, searchOption);
            // When the user's Default Request sits under a real category, the TEMPLATENAME
            // criterion lists only Default Service Item; otherwise it lists both default names.
            if (isDefaultTemplateAssocToSCategory()) {
                crit = crit.and(new Criteria(Column.getColumn("RequestTemplate_List", "TEMPLATENAME"), new String[]{"Default Service Item"}, 9));
            } else {
                crit = crit.and(new Criteria(Column.getColumn("RequestTemplate_List", "TEMPLATENAME"), new String[]{"Default Service Item", "Default Request"}, 9));
            }
            // getServiceOfferingsFromDO adds the SHOWTOREQUESTER criterion for requesters on top
            // of this one.
            list = getServiceOfferingsFromDO(dob, crit);
        }
        return list;
    }

    
        
    /**
     * returns the Criteria object to get the matching request templates based on the given input parameters
     * @param serviceID Service ID to filter the request templates, provide null or 0 to ignore this filter
     * @param searchStr Search String to filter the request Template of the Catalog. 
     * @param searchOption "incident" - Incident templates only, "service" - Service Catalog templates only; also used for scoping
     */
    private Criteria getSearchCriteria(Long serviceID, String searchStr, String searchOption) throws Exception{
        // Wraps the input in * wildcards: vpn becomes *vpn*. The length test further down applies
        // to this wrapped string, which is two characters longer than the input.
        searchStr = "*" + searchStr + "*";
        
         // Base: template not deleted and STATUS ACTIVE.
         Criteria baseCrit = new Criteria(Column.getColumn("RequestTemplate_List", "ISDELETED"), Boolean.valueOf(false), 0);
         baseCrit = baseCrit.and(new Criteria(Column.getColumn("RequestTemplate_List", "STATUS"), "ACTIVE", 0));

        // Compared with equals, case-sensitively; all or All adds no type filter, so both kinds
        // match.
        if (searchOption.equals("incident")) {
            baseCrit = baseCrit.and(new Criteria(Column.getColumn("RequestTemplate_List", "IS_CATALOG_TEMPLATE"), Boolean.valueOf(false), 0));
        } else if (searchOption.equals("service")) {
            baseCrit = baseCrit.and(new Criteria(Column.getColumn("RequestTemplate_List", "IS_CATALOG_TEMPLATE"), Boolean.valueOf(true), 0));
        }

        // User scoping; a null result, possible after a failure inside getScopingCriteria, adds no
        // scoping.
        Criteria scopingCriteria = getScopingCriteria(searchOption);
        if(scopingCriteria != null)
        {
           baseCrit = baseCrit.and(scopingCriteria);
        }
        
        // Search text checked against TEMPLATENAME or COMMENTS, with the last argument false on
        // both criteria.
        Criteria searchCrit = new Criteria(Column.getColumn("RequestTemplate_List", "TEMPLATENAME"), searchStr, 2, false);
        searchCrit = searchCrit.or(new Criteria(Column.getColumn("RequestTemplate_List", "COMMENTS"), searchStr, 2, false));
        
        // A positive service id narrows the text match to that category; null, zero or negative
        // ids take the broader branch below.
        if ((serviceID != null) && (serviceID > 0)) {
            searchCrit = searchCrit.and(new Criteria(Column.getColumn("RequestTemplate_List", "PARENT_SERVICE"), serviceID, 0));
        } else
        {
            /*
            * Also match templates of services whose name or description matches,
            * and leave out templates of deleted services.
            */
            ArrayList matchingServices = new ArrayList();
            // Services come from the cached active list only, so inactive or deleted services
            // never widen the search.
            DataObject servDO = getActiveServicesDO();
            Criteria serviceCrit = new Criteria(Column.getColumn("ServiceDefinition", "NAME"), searchStr, 2, false);
            Criteria parentServiceCrit = null;
            // Example: input abcd becomes *abcd* (6 characters), so service descriptions are
            // searched too; ab becomes *ab* (4), so only service names are.
            if (searchStr.length() > 5) {
                serviceCrit = serviceCrit.or(new Criteria(Column.getColumn("ServiceDefinition", "DESCRIPTION"), searchStr, 2, false));
            }
            Iterator iter = servDO.getRows("ServiceDefinition", serviceCrit);
            while (iter.hasNext()) {
                Row row = (Row) iter.next();
                Long serid = (Long) row.get("SERVICEID");
                matchingServices.add(serid);
            }
            logger.log(Level.FINE, "matchingServices are {0}", matchingServices);
            if (matchingServices.size() > 0) {
                long[] mServices = new long[matchingServices.size()];
                for (int i = 0; i < matchingServices.size(); i++) {
                    mServices[i] = (Long) matchingServices.get(i);
                }
                // Templates of services whose name or description matched are ORed into the text
                // match, so a search for a category name can list all its templates.
                searchCrit = searchCrit.or(new Criteria(Column.getColumn("RequestTemplate_List", "PARENT_SERVICE"), mServices, 8));
            }
            // Deleted categories come from the uncached all-services query, since the active
            // DataObject holds none of them.
            Criteria deletedServiceCategories = new Criteria(Column.getColumn("ServiceDefinition", "ISDELETED"), Boolean.TRUE, 0);
            Iterator deletedIt = getAllServicesDO().getRows("ServiceDefinition", deletedServiceCategories);
            ArrayList<Long> deletedServiceCats = new ArrayList<>();
            while(deletedIt.hasNext())
            {
                Row r = (Row) deletedIt.next();
                deletedServiceCats.add((Long) r.get("SERVICEID"));
            }
            if(deletedServiceCats.size() > 0)
            {
                Long[] a= new Long[deletedServiceCats.size()];
                parentServiceCrit = new Criteria(Column.getColumn("RequestTemplate_List", "PARENT_SERVICE"), deletedServiceCats.toArray(a), 9);
            }
            if (parentServiceCrit != null) {
                // Wrapped so templates with a null PARENT_SERVICE also pass next to the
                // deleted-category criterion; this is ANDed only when some category is deleted.
                parentServiceCrit = new Criteria(Column.getColumn("RequestTemplate_List", "PARENT_SERVICE"), null, 0).or(parentServiceCrit);
                searchCrit = searchCrit.and(parentServiceCrit);
            }
        }
         // Final criterion: base AND scope AND text.
         baseCrit = baseCrit.and(searchCrit);
        return baseCrit;
    }

    
     /**
      * Archive table of the service; throws if none exists.
      */
     public String getServiceArchiveTable (Long serviceID) throws Exception {
        return getServiceTable (serviceID, true, false);
    }

    
    /**
     * Live (non-archive, non-PM-task) table of the service; throws if none exists.
     */
    public String getServiceTable(Long serviceID)throws Exception
    {
       return getServiceTable(serviceID, false, false);
    }

        
    /**
     * PM task table of the service; throws if none exists.
     */
    public String getServicePMTaskTable (Long serviceID) throws Exception {
        return getServiceTable (serviceID, false, true);
    }

    
    /**
     * Resolves a service's first dynamic table from the cached ServiceMetaTable/DynamicTables
     * DataObject. The flags choose the kind: archiveTable wins over isPMTaskTable when both are
     * true, and with neither the row must be neither archive nor PM task. Throws when no row or
     * name is found, so callers get a non-null name or an exception.
     */
    private String getServiceTable (Long serviceID, boolean archiveTable, boolean isPMTaskTable) throws Exception {
        logger.log(Level.FINE, "getServiceTable for service {0} isArchiveTable {1}", new Object[]{serviceID, archiveTable});
        String tableName = null;

        DataObject stDO = getServiceTablesDO();
        Join jDynaTbl = new Join("ServiceMetaTable", "DynamicTables", new String[]{"TABLE_ID"}, new String[]{"DYNAMIC_TABLE_ID"}, 2);

        //get the first table for the service
        Criteria ftcr = new Criteria(Column.getColumn("ServiceMetaTable", "SERVICEID"), serviceID, 0);
        ftcr = ftcr.and(new Criteria(Column.getColumn("ServiceMetaTable", "FIRST_TABLE"), Boolean.TRUE, 0));
        
        if (archiveTable) {
            ftcr = ftcr.and(new Criteria(Column.getColumn("ServiceMetaTable", "IS_ARCHIVE_TABLE"), Boolean.TRUE, 0));
        }
        else if (isPMTaskTable) {
            ftcr = ftcr.and(new Criteria(Column.getColumn("ServiceMetaTable", "IS_PMTASK_TABLE"), Boolean.TRUE, 0));
        }
        else {
            ftcr = ftcr.and(new Criteria(Column.getColumn("ServiceMetaTable", "IS_ARCHIVE_TABLE"), Boolean.FALSE, 0)); 
            ftcr = ftcr.and(new Criteria(Column.getColumn("ServiceMetaTable", "IS_PMTASK_TABLE"), Boolean.FALSE, 0)); 
        }
                
        // getRow with the join returns the DynamicTables row related to the ServiceMetaTable row
        // matching ftcr.
        Row serRow = stDO.getRow("DynamicTables", ftcr, jDynaTbl);
        logger.log(Level.FINE, "getServiceTable >>> row is {0}", serRow);
        if (serRow != null) {
            tableName = (String) serRow.get("TABLENAME");
        }
        if (tableName == null) {
            throw new Exception("No Service table found for the service " + serviceID);
        }
        logger.log(Level.FINE, "getServiceTable >>> Dynamic table for service {0} is {1}", new Object[]{serviceID, tableName});
        return tableName;
    }

            
    /**
     * Archive or live tables; PM task tables need the three-argument form.
     */
    public ArrayList getServiceTables(Long serviceID, boolean archiveTable) throws Exception {
        return getServiceTables (serviceID, archiveTable, false);
    }

    
    /**
     * Lists every dynamic table of the service in chain order: the FIRST_TABLE row, then each row
     * whose META_ID equals the previous row's NEXT_TABLE, until NEXT_TABLE is null. Example: first
     * row META_ID 3 with NEXT_TABLE 8, then row 8 with NEXT_TABLE null, gives two names. Each hop
     * still applies the kind criterion cr, so every table in a chain must carry the same flags.
     */
    public ArrayList getServiceTables(Long serviceID, boolean archiveTable, boolean isPMTasksTable) throws Exception {
        String tableName = null;
        ArrayList tables = new ArrayList();

        DataObject stDO = getServiceTablesDO();
        Join jDynaTbl = new Join("ServiceMetaTable", "DynamicTables", new String[]{"TABLE_ID"}, new String[]{"DYNAMIC_TABLE_ID"}, 2);
        
        //get all the tables for the service
        Criteria cr = new Criteria(Column.getColumn("ServiceMetaTable", "SERVICEID"), serviceID, 0);
        if (archiveTable) {
            cr = cr.and(new Criteria(Column.getColumn("ServiceMetaTable", "IS_ARCHIVE_TABLE"), Boolean.TRUE, 0));
        } else if (isPMTasksTable) {
            cr = cr.and(new Criteria(Column.getColumn("ServiceMetaTable", "IS_PMTASK_TABLE"), Boolean.TRUE, 0));
        } else {
            cr = cr.and(new Criteria(Column.getColumn("ServiceMetaTable", "IS_ARCHIVE_TABLE"), Boolean.FALSE, 0));
            cr = cr.and(new Criteria(Column.getColumn("ServiceMetaTable", "IS_PMTASK_TABLE"), Boolean.FALSE, 0));
        }
        //get the first table for the service
        Criteria ftcr = cr.and(new Criteria(Column.getColumn("ServiceMetaTable", "FIRST_TABLE"), Boolean.TRUE, 0));        
        
        // A service with no first table gives a null row here, and reading its name or NEXT_TABLE
        // then fails.
        Row serRow = stDO.getRow("ServiceMetaTable", ftcr);
        tableName = (String) stDO.getValue("DynamicTables", "TABLENAME", serRow, jDynaTbl);

        tables.add(tableName);

        //get the next tables till it is null
        Long nextTable = (Long) serRow.get("NEXT_TABLE");
        while (nextTable != null) {
            ftcr = cr.and(new Criteria(Column.getColumn("ServiceMetaTable", "META_ID"), nextTable, 0));            
            serRow = stDO.getRow("ServiceMetaTable", ftcr);
            tableName = (String) stDO.getValue("DynamicTables", "TABLENAME", serRow, jDynaTbl);
            tables.add(tableName);

            //get the next table for the table id
            nextTable = (Long) serRow.get("NEXT_TABLE");
        }
        return tables;
    }

    
    /**
     * All live (non-archive, non-PM-task) tables of every service, not only first tables, each
     * found through the DynamicTables row related to its ServiceMetaTable row.
     */
    public ArrayList<String> getAllServiceCategoryTables() throws Exception{
        ArrayList<String> tablesList = new ArrayList<String>();
        DataObject tablesDO = getServiceTablesDO();
        Criteria criteria = new Criteria(Column.getColumn("ServiceMetaTable", "IS_ARCHIVE_TABLE"), Boolean.FALSE, 0);
        criteria = criteria.and(new Criteria(Column.getColumn("ServiceMetaTable", "IS_PMTASK_TABLE"), Boolean.FALSE, 0));
        Iterator iter = tablesDO.getRows("ServiceMetaTable", criteria);
        while(iter.hasNext()){
            Row row = (Row)iter.next();
            Row dynamicTableRow = tablesDO.getRow("DynamicTables", row);
            tablesList.add((String)dynamicTableRow.get("TABLENAME"));
        }
        return tablesList;
    }

   
    /**
     * Service table metadata is cached under DYNAMIC_SERVICE_TABLES_DO; an entry missing either
     * table is fetched again, since both are needed for the joined lookups.
     */
    public DataObject getServiceTablesDO() throws Exception {
        ArrayList cachedTables = new ArrayList();
        cachedTables.add("ServiceMetaTable");
        cachedTables.add("DynamicTables");
        DataObject stDO = (DataObject) CacheUtil.getFromCache("DYNAMIC_SERVICE_TABLES_DO");

        if ((stDO == null) || !stDO.containsTable("DynamicTables") || !stDO.containsTable("ServiceMetaTable")) {
            SelectQuery sql = getServiceTablesSQL();
            stDO = DataAccessUtil.getInstance().get(sql);
            CacheUtil.addToCache("DYNAMIC_SERVICE_TABLES_DO", stDO, cachedTables);
        }
        return stDO;
    }

    /**
     * ServiceMetaTable rows joined to DynamicTables on TABLE_ID and DYNAMIC_TABLE_ID, taking only
     * the id and name from the latter.
     */
    private SelectQuery getServiceTablesSQL() throws Exception {

        SelectQuery sql = new SelectQueryImpl(Table.getTable("ServiceMetaTable"));
        Join jDynaTbl = new Join("ServiceMetaTable", "DynamicTables", new String[]{"TABLE_ID"}, new String[]{"DYNAMIC_TABLE_ID"}, 2);
        sql.addJoin(jDynaTbl);
        sql.addSelectColumn(Column.getColumn("ServiceMetaTable", "*"));
        sql.addSelectColumn(Column.getColumn("DynamicTables", "DYNAMIC_TABLE_ID"));
        sql.addSelectColumn(Column.getColumn("DynamicTables", "TABLENAME"));
        return sql;
    }

    
    /**
     * Checks the incident tables too (fromIncident false).
     */
    public boolean checkUDFNameAvalability(String udfName, String serviceID) throws Exception{
        return checkUDFNameAvalability(udfName, serviceID, Boolean.valueOf(false));
    }

     
    
     /**
      * Checks a new additional-field name against existing ones and returns availability plus the
      * module where a clash was found. Order: incident common tables (skipped when fromIncident is
      * true), the service common table, then service tables, all of them for serviceID 0 or just
      * the given one. The first clash wins; with none, availability is true and module is -.
      */
     public HashMap<String, Object> getUDFNameMatchWithModule(String udfName, String serviceID, Boolean fromIncident) throws Exception {
        HashMap<String, Object> serviceUdfDetails = new HashMap<String, Object>();
        if(!fromIncident) {
            if(WOTemplateUtil.getInstance().checkIncidentUDFNameMatches(udfName, MDHSettings.getInstance().getDynamicTableName("WorkOrder_Fields"), Boolean.TRUE, Boolean.TRUE)) {
                serviceUdfDetails.put("availability", false);
                serviceUdfDetails.put("module", "Incident/Service Catalog Common Fields");
                return serviceUdfDetails;
            }
            if(WOTemplateUtil.getInstance().checkIncidentUDFNameMatches(udfName, MDHSettings.getInstance().getDynamicTableName("WorkOrder_Multi_Fields"), Boolean.TRUE, Boolean.TRUE)) {
                serviceUdfDetails.put("availability", false);
                serviceUdfDetails.put("module", "Incident/Service Catalog Common Fields");
                return serviceUdfDetails;
            }
        }
        if(checkUDFNameMatches(udfName,MDHSettings.getInstance().getDynamicTableName("ServiceCatalog_Fields"))){
            serviceUdfDetails.put("availability", false);
            serviceUdfDetails.put("module", "Service Catalog Common Fields");
            return serviceUdfDetails;
        }
        // serviceID is a string; only exactly 0 means every service, anything else must parse as a
        // long.
        if(serviceID.equals("0")){
            // getServiceMap includes deleted services; an error for one service, such as one
            // without a table, is logged and the loop moves on.
            Iterator serviceIDs = getServiceMap().keySet().iterator();
            while(serviceIDs.hasNext()){
                try {
                    Long serID = (Long) serviceIDs.next();
                    String serviceTblName = getServiceTable(serID);
                    if( checkUDFNameMatches(udfName,serviceTblName)){
                        serviceUdfDetails.put("availability", false);
                        serviceUdfDetails.put("module", getServiceInfo(serID).getName().toString());
                        return serviceUdfDetails;
                    }
                }catch(Exception ex) {
                    logger.log(Level.SEVERE, "Exception while getting service Table name", ex);
                }
            }
        }
        else{
            // For a single service a missing table throws out of the method instead of being
            // logged.
            String serviceTblName = getServiceTable(new Long(serviceID));
            logger.log(Level.FINE, "in checkUDFNameAvalability for name : {0}  serviceTblName is : {1}", new Object[]{udfName, serviceTblName});
            if( checkUDFNameMatches(udfName,serviceTblName)){
                    serviceUdfDetails.put("availability", false);
                    serviceUdfDetails.put("module", getServiceInfo(new Long(serviceID)).getName().toString());
                    return serviceUdfDetails;
            }
        }
        serviceUdfDetails.put("availability", true);
        serviceUdfDetails.put("module", "-");
        return serviceUdfDetails;
    }

        
    public boolean checkUDFNameAvalability(String udfName, String serviceID, Boolean fromIncident) throws Exception {
        HashMap serviceDetails = getUDFNameMatchWithModule(udfName, serviceID, fromIncident);
        // The map holds a Boolean under availability on every return path, read back through
        // toString.
        boolean availability =  Boolean.valueOf(serviceDetails.get("availability").toString());
        return availability;
    }

        
    /**
     * Looks the alias up in the UDF metadata of the given table and confirms it with
     * equalsIgnoreCase, so Cost clashes with an existing cost.
     */
    private boolean checkUDFNameMatches(String udfName, String tableName) throws Exception{
        Criteria namePresent = new Criteria(Column.getColumn("ColumnAliases", "ALIASNAME"), udfName, 0, false);
        DataObject udfDO = HdServiceDeskUtil.getInstance().getUDFDO(tableName);
        Row udfRow = udfDO.getRow("ColumnAliases",namePresent);
        logger.log(Level.FINE, "ColumnAliases udfRow "+udfRow);
        if(udfRow != null && udfRow.get("ALIASNAME").toString().equalsIgnoreCase(udfName)){
            return true;
        }
        return false;
    }

    
    /**
     * Any failure while checking is printed and treated as disabled.
     */
    public boolean isServiceCatalogModuleEnabled(){
           try{
                return ServiceDeskUtil.getInstance().isModuleEnabled("ServiceCatalog");
            } catch(Exception e)
            {
                e.printStackTrace();
            }
            return false;
    }

        
    /**
     * ESCALATETOID of the template's approver mapping; the first row is used if several exist, and
     * null means no approval chain.
     */
    protected Long getEscalateToIdForTemplate(Long requestTemplate, Long requesterId) throws Exception {
        SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("ServiceApproverMapping"));
        Criteria criteria = new Criteria(Column.getColumn("ServiceApproverMapping", "SERVICETEMPLATEID"), new Long(requestTemplate.longValue()), 0);
        sq.setCriteria(criteria);
        sq.addSelectColumn(Column.getColumn("ServiceApproverMapping", "ESCALATETOID"));
        sq.addSelectColumn(Column.getColumn("ServiceApproverMapping", "SERVICEAPPROVERID"));

        DataObject dob = DataAccessUtil.getInstance().get(sq);
        if (!dob.isEmpty()) {
            Row row = dob.getRow("ServiceApproverMapping");
            return (Long) row.get("ESCALATETOID");
        }
        return null;
    }

        
    /**
     * Finds the user id of the placeholder account whose FIRST_NAME is $DEPT_HEAD$, which
     * isApprovalConfigured swaps for the requester's department head. The lookup DataObject is
     * cached under DOLLAR_DEPT_HEAD_DOLLAR_DO with an empty table list; null when no such account
     * exists.
     */
    private Long getDepartmentHeadConfigId() throws Exception
    {
        //getting $DEPT_HEAD$ id.
        DataObject dob = null;
        Object dobObj = SDCacheUtil.getFromCache("DOLLAR_DEPT_HEAD_DOLLAR_DO");
        if(dobObj != null)                
        {
            dob = (DataObject) dobObj;
        }
        if(dob == null)
        {
            SelectQueryImpl sqi = new SelectQueryImpl(Table.getTable("AaaUser"));
            sqi.addSelectColumn(Column.getColumn("AaaUser","FIRST_NAME"));
            sqi.addSelectColumn(Column.getColumn("AaaUser","USER_ID"));
            Criteria c = new Criteria(Column.getColumn("AaaUser","FIRST_NAME"),"$DEPT_HEAD$", 0);
            sqi.setCriteria(c);
            dob = DataAccessUtil.getInstance().get(sqi);
            SDCacheUtil.addToCache("DOLLAR_DEPT_HEAD_DOLLAR_DO", dob, new ArrayList());
        }
        if(dob == null)
        {
            return null;
        }
        Row r = dob.getRow("AaaUser");
        if(r==null)
        {
            return null;
        }
        return (Long) r.get("USER_ID");
    }

    
    // to fetch department head of given departmentId
    public Long getDepartmentHeadId(Long departmentId) throws Exception
    {
        // Department head of the department; null when the department is unknown or no row comes
        // back.
        SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("DepartmentDefinition"));
        sq.addSelectColumn(Column.getColumn("DepartmentDefinition","DEPTID"));
        sq.addSelectColumn(Column.getColumn("DepartmentDefinition","DEPTHEADID"));
        Criteria c = new Criteria(Column.getColumn("DepartmentDefinition","DEPTID"), departmentId, 0);
        sq.setCriteria(c);
        DataObject dob = DataAccessUtil.getInstance().get(sq);
        if(dob == null )
        {
            return null;
        }
        Row r = dob.getRow("DepartmentDefinition");
        if(r == null)
        {
            return null;
        }
        
        return (Long) r.get("DEPTHEADID");
    }

    
    /* check whether approval configured or not.
     * adds the approver ids to userIds and idsBuff.
     * returns true if approval is configured otherwise false
     */
    public boolean isApprovalConfigured(Long requestTemplate, StringBuffer idsBuff, ArrayList<Long> userIds, Long requesterId ) throws Exception
    {
        // Fills userIds and idsBuff in place; the comma logic counts only ids added in this call,
        // so callers should pass an empty buffer.
        boolean approvalConfigured = false;

        //Getting escalate Id configured for given template.
        Long escalateToId = getEscalateToIdForTemplate(requestTemplate, requesterId);

        // No approver mapping for the template: nothing is appended and false is returned.
        if( escalateToId != null )
        {
            // getting all the approvers configured for the given Template
            SelectQuery sq = new SelectQueryImpl(Table.getTable("EscalateToN"));
            Criteria criteria = new Criteria(Column.getColumn("EscalateToN", "ESCALATETOID"), escalateToId, 0);
            sq.setCriteria(criteria);
            sq.addSelectColumn(Column.getColumn("EscalateToN", "USERID"));
            sq.addSelectColumn(Column.getColumn("EscalateToN", "ESCALATETONID"));
            // Approvers come sorted by USERID, which fixes the order of ids in both outputs.
            sq.addSortColumn(new SortColumn(Column.getColumn("EscalateToN", "USERID"), true));
            DataObject dob = DataAccessUtil.getInstance().get(sq);

            Iterator ite = dob.getRows("EscalateToN");
            int i =0;
            while(ite.hasNext())
            {
                Row r = (Row)ite.next();
                Long userId = (Long) r.get("USERID");
                //converting $Dept_head$ to real approver id(s).
                //skip the approver if it is department head but the requester doesn't belong to any department.
                if(userId.equals(getDepartmentHeadConfigId()))
                {
                    // The placeholder is swapped for the head of the requester's department;
                    // getDepartmentHeadConfigId runs for every row but reads a cached DataObject.
                    Long deptId = DBUtilities.getInstance().getDepartmentOfRequester(requesterId);
                    if(deptId == null)
                    {
                        continue;//don't include this, as no approvers exists for this department head.
                    }
                    userId = getDepartmentHeadId(deptId);                    
                    if( userId == null )
                    {
                        continue; //don't include this, as no approvers exists for this department head.
                    }
                }
                userIds.add(userId);
                // Comma before every id but the first added. Example: approvers 4, $DEPT_HEAD$
                // with no department, and 9 give userIds [4, 9], idsBuff 4,9 and true. A head who
                // is also listed directly appears twice.
                if(i>0)
                {
                    idsBuff.append(",");
                }
                idsBuff.append(userId.toString());
                i++;
            }
            // setting approvalConfigured to TRUE, if atleast one approver is configured.
            if(i > 0)
            {
                approvalConfigured = true;
            }
        }
        return approvalConfigured;
    }

    
    /**
     * returns true if Auto Approval Notification email should be sent for new request generated of given template
     * @param requestTemplate
     */
    public boolean autoSendApprovalNotification(Long requestTemplate) throws Exception{
        return autoSendApprovalNotification(requestTemplate,null);        
    }

    
    public boolean autoSendApprovalNotification(Long requestTemplate,DataObject serviceApproverMappingDO) throws Exception
        {
            return autoSendApprovalNotification(requestTemplate, serviceApproverMappingDO, null);
        }

         /**
         * returns true if Auto Approval Notification email should be sent for new request generated of given template
         * @param requestTemplate
         */
        public boolean autoSendApprovalNotification( Long requestTemplate, DataObject serviceApproverMappingDO, Long reqeusterId ) throws Exception
            {
            // Reads AUTOAPPROVAL from the cached template row; an unknown template gives false,
            // and a null column value fails unboxing.
            boolean isAutoApproval = false;
            DataObject reqTemplateDo =  getTemplatesDO();
            Criteria c = new Criteria(Column.getColumn("RequestTemplate_List","TEMPLATEID"), requestTemplate, 0);
            if(reqTemplateDo != null)
                {
                Row r = reqTemplateDo.getRow("RequestTemplate_List",c);
                if(r!=null)
                {
                    isAutoApproval = (Boolean)r.get("AUTOAPPROVAL");
                }
                }
                return isAutoApproval;                
            }

        
        
    /**
     * Reads ALLSHOULDAPPROVE from the cached template row; an unknown template id makes row1 null
     * and the call throws.
     */
    public boolean isAllShouldApproveConfigured(Long requestTemplate, Long woId) throws Exception
    {
        DataObject allTemplatesDO = RequestTemplateCacheUtil.getInstance().getAllTemplatesDOFromCache();
        Criteria templateCrit = new Criteria(Column.getColumn("RequestTemplate_List","TEMPLATEID"), requestTemplate, 0);
        Row row1 = allTemplatesDO.getRow("RequestTemplate_List",templateCrit);
        return (Boolean)row1.get("ALLSHOULDAPPROVE");
    }

    
     /**
      * Reads FIRSTRESPONSE from the cached template row; an unknown template makes the get fail.
      */
     public boolean isFirstResponse(Long requestTemplate,Long woId) throws Exception{
        Criteria templateCriteria = new Criteria(Column.getColumn("RequestTemplate_List", "TEMPLATEID"), requestTemplate, 0);
        DataObject templateDO = getTemplatesDO();
        Row template = templateDO.getRow("RequestTemplate_List", templateCriteria);
        return (Boolean)template.get("FIRSTRESPONSE");
    }

    /**
     * NOTIFICATIONID from the template's approver mapping, queried fresh; with no mapping row
     * getRow returns null and the call throws.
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

    /**
     * Derives the next question field name from the FIELDNAME of the one row fetched. Example:
     * QUDF_12 gives substring 12, incremented to QUDF_13. With no questions the name is QUDF_1.
     * Names must keep the five-character QUDF_ prefix and a numeric tail, or parseInt throws.
     */
    public String getNextAvialableQuestionFieldName() throws Exception {
        String fieldName = null;
        SelectQuery sql = new SelectQueryImpl(Table.getTable("Questions"));
        sql.addSelectColumn(Column.getColumn("Questions", "QUESTIONID"));
        sql.addSelectColumn(Column.getColumn("Questions", "FIELDNAME"));
        // Sorted on QUESTIONID with the flag false, and the Range keeps a single row.
        sql.addSortColumn(new SortColumn(Column.getColumn("Questions", "QUESTIONID"), Boolean.FALSE.booleanValue()));
        sql.setRange(new Range(0, 1));
        DataObject qDO = DataAccessUtil.getInstance().get(sql);
        // An empty result without a Questions table yields the first name.
        if (qDO.isEmpty() && !qDO.containsTable("Questions")) {
            fieldName = "QUDF_1";
        } else {
            String oldFldName = (String)qDO.getValue("Questions", "FIELDNAME", (Criteria)null);
            logger.log(Level.FINE, "oldFldName : {0} num: {1}", new Object[]{oldFldName, oldFldName.substring(5)});
            int num = Integer.parseInt(oldFldName.substring(5));
            ++num;
            fieldName = "QUDF_" + num;
        }

        return fieldName;
    }

    /**
     * One query for a question and all its options: manual options, product options joined to
     * ComponentDefinition and ComponentIcons, and software options joined to SoftwareList and
     * SoftwareImages. Options of each kind are sorted by their SORTINDEX, which is the order
     * getQuestionOptions returns them in.
     */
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
        list.add(new SortColumn(Column.getColumn("Question_Options", "SORTINDEX"),true));
        list.add(new SortColumn(Column.getColumn("Question_Component_Options", "SORTINDEX"),true));
        list.add(new SortColumn(Column.getColumn("Question_Software_Options", "SORTINDEX"),true));
        sql.addSortColumns(list);
        logger.log(Level.FINE, "getQuestionDetailsSQL >> {0}", sql);
        return sql;
    }

    /**
     * Per-question cache, keyed CATALOG_QUESTION_DETAILS_QID_ plus the id (for example
     * ..._QID_42), registered with all eight tables the query reads.
     */
    public DataObject getQuestionDOWithOptions(Long questionId) throws Exception {
        DataObject qDO = null;
        String cacheKey = "CATALOG_QUESTION_DETAILS_QID_"+questionId;
        Object qObj = SDCacheUtil.getFromCache(cacheKey);
        if(qObj != null) {
            qDO = (DataObject)qObj;
        } else {
            SelectQuery sql = getQuestionDetailsSQL(questionId);
            qDO = DataAccessUtil.getInstance().get(sql);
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

    /**
     * Manual option row by its UID; null when the question has no such option.
     */
    public Row getManualOptionRow(Long questionId, Long optionId) throws Exception {
        DataObject qnDao = getQuestionDOWithOptions(questionId);
        Criteria optionCrit = new Criteria(Column.getColumn("Question_Options", "UID"), optionId, 0);
        Row optionRow = qnDao.getRow("Question_Options", optionCrit);
        return optionRow;
    }

    /**
     * All questions sorted by question text, cached under QUESTIONS_DO.
     */
    public DataObject getQuestionDO() throws Exception {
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

    /**
     * Builds the question JSON used by resource views and cost lookups: qid, question, answerType,
     * referenceBy (REFERENCED as a string), fieldName, isPII, isCostEnabled, hasImages and
     * options. Text questions get an empty options array; others load options of the kind
     * determineOptionType picks from REFERENCED.
     */
    private JSONObject getQuestionDetailsAsJSONObject(Long questionId) throws Exception {
        DataObject qDO = getQuestionDOWithOptions(questionId);
        Row questionRow = qDO.getFirstRow("Questions");
        Long questionID = (Long)questionRow.get("QUESTIONID");
        String question = (String)questionRow.get("QUESTION");
        String answerType = (String)questionRow.get("TYPE");
        String fieldName = (String)questionRow.get("FIELDNAME");
        Long referenced = (Long)questionRow.get("REFERENCED");
        // These flags are unboxed and REFERENCED is turned into a string below, so a null in any
        // of them throws.
        boolean hasCost = ((Boolean)questionRow.get("IS_COST_ENABLED")).booleanValue();
        boolean hasImages = ((Boolean)questionRow.get("HAS_IMAGES")).booleanValue();
        boolean isPII = ((Boolean)questionRow.get("IS_PII")).booleanValue();
        JSONArray options = new JSONArray();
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

    /**
     * Public entry for the question JSON; see getQuestionDetailsAsJSONObject.
     */
    public JSONObject getQuestionDetails(Long questionId) throws Exception {
        return getQuestionDetailsAsJSONObject(questionId);
    }

    /**
     * Builds {serviceid, resources:[...]} for a service template's resource sections, each with
     * title, layout position, flags and, unless FIXED, its questions in column and order sequence
     * with their position added.
     */
    public JSONObject getServiceResources(Long serviceID) throws Exception {
        JSONObject catResJson = new JSONObject();
        catResJson.put("serviceid", serviceID);
        ArrayList resList = new ArrayList(4);
        DataObject crDO = ResourceQuestionUtil.getInstance().getCataLogResourcesQuestionsDO(serviceID, true);
        logger.log(Level.FINE, "getServiceResources() - crDO:: {0}", crDO);
        if(crDO.containsTable("CatalogResource")) {
            Iterator iter = crDO.getRows("CatalogResource");

            while(iter.hasNext()) {
                Row resRow = (Row)iter.next();
                Long resid = (Long)resRow.get("UID");
                String title = (String)resRow.get("TITLE");
                String description = (String)resRow.get("DESCRIPTION");
                // Layout comes from the resource's mapping row; a resource without one makes
                // resTempRow null and the get fails.
                Row resTempRow = crDO.getRow("ResourceTemplateMapping", new Criteria(Column.getColumn("ResourceTemplateMapping", "RESOURCEID"), resid, 0));
                Integer resOrder = (Integer)resTempRow.get("RESOURCE_ORDER");
                Integer resColumn = (Integer)resTempRow.get("RESOURCE_COLUMN");
                Boolean isExpendable = (Boolean)resRow.get("IS_EXPENDABLE");
                Boolean fixed = ((Boolean)resRow.get("FIXED")).booleanValue();
                Boolean optional = (Boolean)resRow.get("IS_OPTIONAL");
                ArrayList qList = new ArrayList(4);
                // Fixed resources carry no questions; their questions list stays empty.
                if(!fixed.booleanValue()) {
                    DataObject qDO = getResourceQuestionsDO(resid);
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

    /**
     * Resources mapped to a template, sorted by column then order; the join is given empty column
     * arrays.
     */
    public SelectQuery getCataLogResourcesSQL(Long serviceID) {
        SelectQuery sql = new SelectQueryImpl(Table.getTable("CatalogResource"));
        Join resJoin = new Join("CatalogResource", "ResourceTemplateMapping", new String[0], new String[0], 1);
        sql.addJoin(resJoin);
        sql.setCriteria(new Criteria(Column.getColumn("ResourceTemplateMapping", "TEMPLATEID"), serviceID, 0));
        sql.addSelectColumn(Column.getColumn("CatalogResource", "*"));
        sql.addSelectColumn(Column.getColumn("ResourceTemplateMapping", "*"));
        List list = new ArrayList(2);
        list.add(new SortColumn(Column.getColumn("ResourceTemplateMapping", "RESOURCE_COLUMN"),true));
        list.add(new SortColumn(Column.getColumn("ResourceTemplateMapping", "RESOURCE_ORDER"),true));
        sql.addSortColumns(list);
        logger.log(Level.FINE, "getCataLogResourcesSQL sql : \n{0}", sql);
        return sql;
    }

    /**
     * Question associations of one resource (CatResID), sorted by column then order;
     * reorderQuestionsIndex relies on this order.
     */
    public SelectQuery getResourceQuestionsSQL(Long resid) {
        SelectQuery sql = new SelectQueryImpl(Table.getTable("Resource_Question"));
        sql.setCriteria(new Criteria(Column.getColumn("Resource_Question", "CatResID"), resid, 0));
        sql.addSelectColumn(Column.getColumn("Resource_Question", "*"));
        List list = new ArrayList(2);
        list.add(new SortColumn(Column.getColumn("Resource_Question", "QUESTION_COLUMN"),true));
        list.add(new SortColumn(Column.getColumn("Resource_Question", "QUESTION_ORDER"),true));
        sql.addSortColumns(list);
        logger.log(Level.FINE, "getResourceQuestionsSQL sql : \n{0}", sql);
        return sql;
    }

    public JSONObject getWorkOrderResources(Long serviceID, Long workOrderId, boolean forDetails) throws Exception {
        return getWorkOrderResources(serviceID, workOrderId, forDetails, false);
    }

    public JSONObject getWorkOrderResources(Long serviceID, Long workOrderId, boolean forDetails, boolean scheduleRequest) throws Exception {
        DataObject crDO = ResourceQuestionUtil.getInstance().getCataLogResourcesQuestionsDO(serviceID, false);
        return getWorkOrderResourcesFromDO(crDO, serviceID, workOrderId, forDetails, scheduleRequest);
    }

    /**
     * Builds the resource view for a request or a scheduled request: every resource of the
     * template with its questions and, when workOrderId is given, the answers already stored and
     * whether the resource was requested. Non-fixed resources without questions are left out.
     * Result: {serviceid, resources, details}.
     */
    public JSONObject getWorkOrderResourcesFromDO(DataObject crDO, Long serviceID, Long workOrderId, boolean forDetails, boolean scheduleRequest) throws Exception {
        JSONObject catResJson = new JSONObject();
        catResJson.put("serviceid", serviceID);
        ArrayList resList = new ArrayList(4);

        String woResources = "WO_Resources";
        String resourcesQAMapping = "ResourcesQAMapping";
        // Scheduled requests use the SWO_ and SResources tables, which carry no REQUESTED flag and
        // no answer cost here.
        if(scheduleRequest) {
            woResources = "SWO_Resources";
            resourcesQAMapping = "SResourcesQAMapping";
        }

        // Maps resourceId to the WO_Resources UID that answers hang from; for normal requests only
        // rows with REQUESTED true count, for scheduled ones every row.
        Hashtable selectedResources = new Hashtable();
        if(workOrderId != null) {
            DataObject woResourcesDo = this.getWOResourcesDO(workOrderId, scheduleRequest);
            if(woResourcesDo.containsTable(woResources)) {
                Iterator it = woResourcesDo.getRows(woResources);
                while(it.hasNext()) {
                    Row r = (Row)it.next();
                    if(scheduleRequest || r.get("REQUESTED").equals(true)) {
                        Long resourceId = (Long)r.get("RESOURCEID");
                        selectedResources.put(resourceId, r.get("UID"));
                    }
                }
            }
        }

        if(crDO.containsTable("ResourceTemplateMapping")) {
            Iterator iter = crDO.getRows("ResourceTemplateMapping");

            while(iter.hasNext()) {
                Row resTemplateRow = (Row)iter.next();
                Integer resOrder = (Integer)resTemplateRow.get("RESOURCE_ORDER");
                Integer resColumn = (Integer)resTemplateRow.get("RESOURCE_COLUMN");
                Long resid = (Long)resTemplateRow.get("RESOURCEID");
                // The service resources DataObject is fetched once per mapping row;
                // CatalogResource details come from it, not from crDO.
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
                    // Question rows come from crDO, filtered to this resource, when crDO carries
                    // them; otherwise from the per-resource cache, where a null criterion takes
                    // every row.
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
                                Long mappingId = (Long)selectedResources.get(resid);
                                // mappingId is null for resources the request did not select, and
                                // the answer query then runs with a null MAPPINGID.
                                DataObject qData = this.getResourcesQAMappingDO(mappingId,qid,scheduleRequest);
                                if(qData.containsTable(resourcesQAMapping)) {
                                    String answerType = qJson.getString("answerType");
                                    // Text answers go in as the raw string; checkbox answers as
                                    // one {value, cost} per stored row; any other type as a single
                                    // {value, cost} from the first row. Cost is left out for
                                    // scheduled requests.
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
                resJson.put("workOrderId", workOrderId);
                // requested is true exactly for resources found in selectedResources.
                if(selectedResources.containsKey(resid)) {
                    resJson.put("requested", true);
                } else {
                    resJson.put("requested", false);
                }
                resList.add(resJson);
            }
        }

        catResJson.put("resources", resList);
        // Echoes forDetails so the receiving view can tell which mode built this JSON.
        catResJson.put("details", forDetails);
        logger.log(Level.FINE, "getServiceResources JSON data : \n{0}", catResJson.toString(2));
        return catResJson;
    }

    /**
     * ASSIGNTECHIFAPPROVED from the cached template row; false when the template is unknown.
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
     * IS_CATALOG_TEMPLATE from the cached template row; false when the template is unknown.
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
     * Reads IS_CATALOG_TEMPLATE stored on the work order itself; a null value fails unboxing.
     */
    public boolean isServiceRequest(Long workOrderId) throws Exception {
        boolean isCatalog = false;
            isCatalog = (boolean) WorkOrderUtil.getInstance().getRequestValue("WorkOrder", "IS_CATALOG_TEMPLATE", workOrderId.longValue(), "WORKORDERID");
            return isCatalog;
    }

    /**
     * LRU cache keyed by service id under CATALOG_RESOURCE_DO; resources are fetched through
     * ResourcesUtil on a miss.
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
     * Finds the cost of one answer from the question's options. Manual questions (referenceBy 0)
     * match the answer against option names, referenced ones against option ids. Example: manual
     * option Laptop with cost 1200.00 and answer Laptop gives 1200.0, because getDouble parses the
     * string cost. Returns 0.0 when cost is disabled or nothing matches; if several options match,
     * the last one wins.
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
     * Maps resourceId to the set of its question ids for one template; isResourceIdPair uses it to
     * tell resource:question markers from answers.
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
     * Adds the resources and answers of a new request to woDO from a flat token list: a
     * resourceId:questionId marker followed by its answer. Example with map {5:{12,13}, 7:{20}}:
     * [5:12, Blue, 5:13, empty, 7:20, Yes] adds WO_Resources rows for 5 and 7 and answer rows (12,
     * Blue) and (20, Yes); the empty answer is skipped. Only rows in woDO change; nothing is
     * written to the database here.
     */
    public void addWorkOrderResourcesInfo(DataObject woDO, String resourcesInfo[], boolean isScheduleRequest) throws Exception {
        // An empty DataObject or no tokens: nothing to add.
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

        // Work order and template ids come from SWorkOrder for scheduled requests, from WorkOrder
        // otherwise.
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
        // Answer costs are stored only when the template has cost details.
        ArrayList costInfo = ServiceTemplateUtil.getInstance().getTemplateCostDetails(templateId);
        boolean isCostEnabled = !(costInfo.isEmpty());

        for (int i = 0; i < resourcesInfo.length; i++) {
            String str = resourcesInfo[i];
            if (optional) {
                optional = false;
                continue;
            }
            // Tokens that are valid markers for this template set the current resource and
            // question; anything else, including a marker with a wrong question, is treated as an
            // answer.
            if (isResourceIdPair(str, resQuesMap)) {
                resourceId = Long.parseLong(str.substring(0, str.indexOf(":")));
                questionId = Long.parseLong(str.substring(str.indexOf(":") + 1));
                // This reduces to: not the last token, next token not a marker, and questionId 0;
                // then the resource is added with no question.
                if (i != (resourcesInfo.length - 1) && (!isResourceIdPair(resourcesInfo[i + 1], resQuesMap) || questionId != 0) && questionId == 0) {
                    // this is a valid resource without any question
                    if (previousResourceId == null || (!previousResourceId.equals(resourceId))) {
                        woDO.addRow(addRowForWOResources(resourceId, templateId, workorderId, isScheduleRequest));

                        previousResourceId = resourceId;
                    }
                }
            } else {
                // First answer of a new resource: its WO_Resources row is added once.
                // previousResourceId only guards consecutive repeats. An answer before any marker
                // unboxes a null questionId and throws.
                if (questionId != 0 && (previousResourceId == null || (!previousResourceId.equals(resourceId)))) {
                    woDO.addRow(addRowForWOResources(resourceId, templateId, workorderId, isScheduleRequest));

                    previousResourceId = resourceId;
                }
                answer = str;
                // Empty answers are skipped, but the resource row above is already added by then.
                if (answer.equals("")) {
                    continue;
                }

                Object mapping_ID = null;
                // The answer row links to the WO_Resources row through the resource's association
                // id, looked up again here; the UID is read from that row in woDO.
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
     * Builds an answer row; ANSWERCOST is set only for normal requests with cost enabled, using
     * getCostForQustionAnswer.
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
     * Builds a resource row carrying the resource's association id for this template; normal
     * requests also get REQUESTED true, which getWorkOrderResourcesFromDO filters on.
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

    /**
     * Resource rows of a request or scheduled request, fetched fresh.
     */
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
     * Answer rows of one resource mapping and question, fetched fresh.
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

    /**
     * Normal request; see the four-argument form.
     */
    public boolean updateWorkOrderResourcesInfo(DataObject woDO, String resourcesInfo[],boolean isAPI) throws Exception {
        return updateWorkOrderResourcesInfo(woDO, resourcesInfo, isAPI, false);
    }

    /**
     * Reconciles a request's resources and answers in woDO with a new token list (same format as
     * addWorkOrderResourcesInfo) and returns whether anything changed. With isAPI false, resources
     * missing from the input are deleted and, if anything changed, every answer row of the earlier
     * resources is replaced. With isAPI true existing resources are kept and each answered
     * question's rows are replaced one at a time. Only woDO changes; the caller persists it.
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
            // Cost here depends on the request's own SERVICE_COST, not on the template's cost
            // details as in addWorkOrderResourcesInfo; scheduled requests store no cost.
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


        // First pass collects the resources the input selects: a marker counts when it is not the
        // last token and either the next token is an answer or its question id is non-zero.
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

        previousResourceId = null;
        //checking if the resource is already mapped with service request
        
        Iterator existingRI = woDO.getRows(woResources);
        ArrayList<Row> toBeDeleted = new ArrayList<Row>();

        // Existing resources also in the input move from newResourceIds to existingResourceIds;
        // the rest are queued for deletion when isAPI is false.
        while (existingRI.hasNext()) {
            Row r = (Row) existingRI.next();
            if (newResourceIds.contains((Long) r.get("RESOURCEID"))) {
                // remove(Object) takes out the first equal id, so the later loop adds rows only
                // for resources still left.
                newResourceIds.remove((Long) r.get("RESOURCEID"));
                existingResourceIds.add((Long) r.get("RESOURCEID"));
            } else {
                if(!isAPI){
                    modified = true;
                    toBeDeleted.add(r);        
                }            
            }
        }

        // Rows are deleted after the loop, not while woDO's rows are being iterated.
        for (int i = 0; i < toBeDeleted.size(); i++) {
            woDO.deleteRow(toBeDeleted.get(i));//deleting the resource from service request
        }


        // mapping ids of the resources left on the request, used below to drop their old answers
        Iterator it = woDO.getRows(woResources);
        while (it.hasNext()) {
            Row r = (Row) it.next();
            // Only Long UIDs are collected; these mapping ids select the answer rows deleted at
            // the end when isAPI is false.
            if (r.get("UID") instanceof Long) {
                mappingIds.add((Long) r.get("UID"));
            }
        }

        // Resources in the input but not on the request get new rows, and any such addition counts
        // as a change.
        for (int i = 0; i < newResourceIds.size(); i++) {
            modified = true;
            woDO.addRow(addRowForWOResources(newResourceIds.get(i), templateId, workorderId, scheduleRequest));
        }


        ArrayList<Row> newOptions = new ArrayList<Row>();
        boolean optional = false;
        ArrayList<String> existingAnswers = new ArrayList<String>();


        // Second pass walks markers and answers, comparing answers with those already stored and
        // building the new answer rows.
        for (int i = 0; i < resourcesInfo.length; i++) {
            if (optional) {
                optional = false;
                continue;
            }
            String str = resourcesInfo[i];
            if (isResourceIdPair(str, resQuesMap)) {
                resourceId = Long.parseLong(str.substring(0, str.indexOf(":")));
                questionId = Long.parseLong(str.substring(str.indexOf(":") + 1));
                // Answers collected at the previous marker and not consumed by its answer tokens
                // mean something was removed.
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
                        // mappingId comes from an existing row of this resource; for newly added
                        // resources it keeps its previous value, which the isAPI deletion below
                        // then uses.
                        if (resourceId.equals(rsId) && existingResourceIds.contains(rsId)) {
                            mappingId = r.get("UID");
                            break;
                        }
                    }

                    // Resource id 0 makes the token after it be skipped, through the optional flag
                    // checked at the top of the loop.
                    if (resourceId == 0) {
                        optional = true;
                        continue;
                    }
                }

                // Refills existingAnswers with the ANSWER of every answer row now in woDO, across
                // all resources.
                Iterator iter = woDO.getRows(resourceQAMapping);
                while (iter.hasNext()) {
                    Row r = (Row) iter.next();
                    existingAnswers.add(r.get("ANSWER").toString());
                }

                if (i != (resourcesInfo.length - 1) && (!isResourceIdPair(resourcesInfo[i + 1], resQuesMap) || questionId != 0)) {
                }

            } else {
                // Answer tokens before any marker, or after a question id 0, are ignored.
                if(questionId != null && questionId != 0){
                    answer = str;

                    // A stored answer that reappears is consumed; a new one counts as a change.
                    if (existingAnswers.contains(answer)) {
                        existingAnswers.remove(answer);

                    } else {

                        modified = true;
                    }
                    JSONObject jsonObj = getQuestionDetails(questionId);
                    
                    boolean addResourceAnswer = true;
                    
                    // With isAPI true this question's answers are replaced at once: its stored
                    // rows under mappingId are deleted first.
                    if(isAPI){
                        Criteria ansCrit=new Criteria(Column.getColumn(resourceQAMapping, "MAPPINGID"), mappingId, 0);
                        ansCrit = ansCrit.and(new Criteria(Column.getColumn(resourceQAMapping,"QUESTIONID"), questionId, 0));
                        woDO.deleteRows(resourceQAMapping, ansCrit);
                        
                        String answerType = jsonObj.getString("answerType");                        
                        // Example: a checkbox answer sent as null, or a text answer sent as null
                        // or empty, clears the question and adds no new row.
                        if(answerType.equals("checkbox") && answer.equals("null")){
                            addResourceAnswer = false;
                        }else if(answerType.equals("text") && (answer.equals("null") || answer.equals(""))){
                            addResourceAnswer = false;
                        }
                        
                        modified = true;
                    }
                    

                    if(addResourceAnswer){
                        // UID of the request's row for this resource, found by RESOURCEID in woDO.
                        Object mapping_ID = woDO.getRow(woResources, new Criteria(Column.getColumn(woResources, "RESOURCEID"), resourceId, 0)).get("UID");
                        
                        // New answer rows are held back and added only if something changed.
                        newOptions.add(addRowForResourecQAMApping(mapping_ID, questionId,answer,scheduleRequest,isCostEnabled));
                        
                        added = true;                        
                    }
                }
            }
        }


        // Stored answers never matched by the input also count as a change.
        if (!existingAnswers.isEmpty()) {
            modified = true;
        }

        if (modified) {
            
            // With isAPI false, every answer row under the collected mapping ids is dropped before
            // the rebuilt set is added.
            if(!isAPI){
                Criteria mappingCr = new Criteria(Column.getColumn(resourceQAMapping, "MAPPINGID"), mappingIds.toArray(new Long[mappingIds.size()]), 8);
                woDO.deleteRows(resourceQAMapping, mappingCr);        
            }                               

            for (int i = 0; i < newOptions.size(); i++) {
                woDO.addRow(newOptions.get(i));
            }
        }

        // true when resources or answers differ from what woDO held before the call.
        return modified;
    }

   

    /**
     * Accepts only a resourceId:questionId token whose question belongs to the resource in
     * validResQuesMap. Examples with {5:{12}}: 5:12 is true; 5:99, :12 (colon at index 0), abc:1
     * and 5:12:3 (tail not a number) are false.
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
            // A resource missing from the map gives a null set and false.
            if (questionsSet != null && questionsSet.contains(questionId)) {
                return true;
            }
        } catch (Exception e) {
            return false;
        }
        return false;
    }

    /**
     * Builds the archived resources of a request as {resourceId:{resourceid, workorderid, title,
     * description, questions:[{question, answers:[{name, cost}]}]}}; null for a null id or when no
     * archived resources exist.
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

        // Question rows are related to resources by RESOURCEID.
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
                    // Question rows of this resource are grouped by consecutive QUESTION text, a
                    // change of text closing the current question. Example: rows Color/Red,
                    // Color/Blue, Size/L give Color with two answers and Size with one; rows of
                    // one question must be adjacent to be grouped.
                    Iterator catQues = dObj.getRows("Arc_WorkOrder_CatResQuestions", new Criteria(Column.getColumn("Arc_WorkOrder_CatResQuestions", "RESOURCEID"), resId, 0));
                    JSONArray qArr = new JSONArray();
                    JSONObject qs = null;
                    String q = null;
                    JSONArray aArr = null;
                    while (catQues.hasNext()) {
                        Row r1 = (Row) catQues.next();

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
                    if (qs == null || aArr == null) {
                    } else {
                        qs.put("answers", aArr);
                        qArr.put(qs);
                    }

                    res.put("questions", qArr);
                }

                // Keyed by the resource id as a string.
                resObj.put(resId.toString(), res);
            }
            
            return resObj;
        }
        return null;

    }

    
    /**
     * Without a caller attribute; see the four-argument form.
     */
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
         // Picks the operation name: a search string gives <MODULE>_SEARCH (incident becomes
         // INCIDENT_SEARCH), service id 0 gives OTHERS, anything else the upper-cased module. Only
         // search operations produce a list in getTemplates, other names give null, and any
         // exception is logged and also gives null.
         ArrayList templateList = null;
        try{
         String operationParam = null ;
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

    /**
     * Only the three search operations return a list; every other operation name leaves null.
     * SSPOperations.valueOf throws IllegalArgumentException for a name with no constant.
     */
    private ArrayList getTemplates(String operation, Long serviceID, String searchStr, String fromAttr) throws Exception {
        ArrayList templateList = null;
        switch (SSPOperations.valueOf(operation)) {
            case INCIDENT_SEARCH:
                // Calls go through getInstance, so a registered replacement class runs the search.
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

    /**
     * True when the user has no incident template besides the default one and no service template.
     */
    public boolean isRedirectedToNewRequest() {
        boolean isRedirected = false;
        isRedirected = !isIncidentTemplatesAvailable() && !isServiceTemplatesAvailable();
        return isRedirected;
    }

    /**
     * True when, among the logged-in user's incident categories, a real category holds a template
     * named Default Request. Real category ids are Longs while the uncategorised group's id is the
     * string -1, which is what the equals test tells apart.
     */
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
        // A null userId means the logged-in user. With a templateId a category counts only if it
        // holds some other template; without one any non-empty category is enough. Example: only
        // the default template (id 1) with templateId 1 gives false; adding template 2 gives true.
        try {
            if ("service".equals(module) && !isServiceCatalogModuleEnabled()) {
                return false;
            }

            if(userId == null){
                userId = ServiceDeskUtil.getInstance().getUserId();
            }

            // Categories with no templates for the module are already removed by
            // getUserServiceTemplates.
            JSONObject userTemplates = getUserServiceTemplates(userId, null, module);

            if (userTemplates.length() != 0) {
                JSONArray servicesArray = userTemplates.getJSONArray("service_categories");
                for (int i = 0; i < servicesArray.length(); i++) {
                    JSONObject serviceJSON = servicesArray.getJSONObject(i);
                    JSONArray templatesArray = serviceJSON.getJSONArray("request_templates");

                    if (templatesArray.length() > 0) {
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
        Long resCountInDB = (long) crDO.size("CatalogResource");
        logger.log(Level.FINE, "checkResourcesCount resCountInDB: {0}", resCountInDB);
        if (resCountInDB > 0) {
            resCount = resCountInDB;
        }
        logger.log(Level.FINE, "checkResourcesCount resCount: {0}", resCount);
        return (resCount + 1);
    }

    public void reorderQuestionsIndex(Long resourceID) throws Exception {
        DataObject qDO1 = null;
        qDO1 = getResourceQuestionsDO(resourceID);
        DataObject qDO = (DataObject) qDO1.clone();

        Integer lastQuestionColumnNum = 1;
        Integer quesOrder = 1;

        Iterator qiter = qDO.getRows("Resource_Question");
        while (qiter.hasNext()) {
            Row qRow = (Row) qiter.next();
            Integer currentQuestionColumnNum = (Integer) qRow.get("QUESTION_COLUMN");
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
        int resourceViewType = 1;
        DataObject reqTemplateDo = getTemplatesDO();
        Criteria c = new Criteria(Column.getColumn("RequestTemplate_List", "TEMPLATEID"), requestTemplate, 0);
        if (reqTemplateDo != null) {
            Row r = reqTemplateDo.getRow("RequestTemplate_List", c);
            if (r != null) {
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
                    JSONObject resJson = getResourcesJSON(resourceID, serviceResources, resData, viewType);
                    resJson.put("rescolumn", 1);
                    resJson.put("resorder", ++resOrder);
                    resJson.put("isexpendable", false);
                    resList.add(resJson);
                }
                if (viewType.equalsIgnoreCase("2")) {
                    JSONArray grid2 = (JSONArray) resourceOrder.get(1);
                    int grid2Len = grid2.length();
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
            newCatResJson.put("resources", resList);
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

            JSONArray resJSON = new JSONArray(resOrder);
            logger.log(Level.FINE, "handleResourceViewToggling >>> resJSON:: {0}", resJSON);

            if(!viewType.equalsIgnoreCase("2")){

                JSONArray grid1 = (JSONArray) resJSON.get(0);
                JSONArray grid2 = (JSONArray) resJSON.get(1);
                int grid1Len = grid1.length();
                int grid2Len = grid2.length();
                int i = 0, j = 0;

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
                if ("1".equalsIgnoreCase(resourceExpanded)) {
                    jArr = handleTwoColumnQuestions(jArr);
                }

                if (j % 2 > 0) {
                    grid2.put(jArr);
                } else {
                    grid1.put(jArr);
                }
            }

            logger.log(Level.FINE, "handleResourceViewToggling >>> grid1:: {0}", grid1);
            logger.log(Level.FINE, "handleResourceViewToggling >>> grid2:: {0}", grid2);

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
            JSONArray firstColumnQuestions = (JSONArray) jArr.get(2);
            JSONArray secondColumnQuestions = (JSONArray) jArr.get(3);

            int firstColumnQuestionsLen = firstColumnQuestions.length();
            int secondColumnQuestionsLen = secondColumnQuestions.length();

            int loopLen1 = 0;
            int loopLen2 = 0;
            JSONArray makeOneColumnQuestions = new JSONArray();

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
                    componentIds.add(Long.valueOf((String) rowObj.get("ANSWER")));
                } catch (NumberFormatException nfe) {
                    logger.log(Level.SEVERE, "No Product Type referenced. Manually added the the product name.");
                }
            }
        }
        if (componentIds.size() > 0) {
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
        assetDetails.put("assetDetails", (Object) Item);
        return assetDetails;
    }

	public JSONArray constructTemplatesJSONArray(DataObject reqTemDO, Criteria crit, Boolean forService) {
		JSONArray templatesList = new JSONArray();
		try {
			if (forService!=null)
			{
				Criteria cri = new Criteria(Column.getColumn("RequestTemplate_List", "IS_CATALOG_TEMPLATE"), forService,
						0);
				if (crit != null) {
					crit = crit.and(cri);
				} else {
					crit = cri;
				}
			}
			Iterator templatesIter = reqTemDO.getRows("RequestTemplate_List", crit);
			while (templatesIter.hasNext()) {
				Row templateRow = (Row) templatesIter.next();
				JSONObject templateJSON = new JSONObject();
				Long tempId = (Long) templateRow.get("TEMPLATEID");
				String tempName = "";
				if (templateRow.get("TEMPLATENAME") != null) {
					tempName = (String) templateRow.get("TEMPLATENAME");
				}
				Boolean isCatalogTemplate = (Boolean) templateRow.get("IS_CATALOG_TEMPLATE");
				if (!tempName.equals("Default Service Item")) {
					templateJSON.put("id", tempId);
					templateJSON.put("name", tempName);
					if (templateRow.get("COMMENTS") == null) {
						templateJSON.put("comments", "");
					} else {
						templateJSON.put("comments", templateRow.get("COMMENTS"));
					}
					templateJSON.put("is_service_template", templateRow.get("IS_CATALOG_TEMPLATE"));
					templatesList.put(templateJSON);
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return templatesList;
	}

	public JSONObject constructServiceJSON(DataObject allTempDO, Row serviceRow, Criteria userCriteria) {
		JSONObject serviceJSON = new JSONObject();
		try {
			Criteria serviceCrit = null;
			if (serviceRow == null) {
				serviceJSON.put("id", "-1");
				serviceJSON.put("name", GlobalConfigUtil.getInstance().getGlobalConfigValue("Name",
						"Others_Category_Default_Value"));
				serviceJSON.put("image", GlobalConfigUtil.getInstance().getGlobalConfigValue("Image",
						"Others_Category_Default_Value"));
				serviceJSON.put("comments", GlobalConfigUtil.getInstance().getGlobalConfigValue("Description",
						"Others_Category_Default_Value"));
				serviceCrit = new Criteria(Column.getColumn("RequestTemplate_List", "PARENT_SERVICE"), null,
						0);
			} else {
				Long serviceId = (Long) serviceRow.get("SERVICEID");
				serviceJSON.put("id", serviceId);
				if (serviceRow.get("NAME") == null) {
					serviceJSON.put("name", "");
				} else {
					serviceJSON.put("name", serviceRow.get("NAME"));
				}
				if (serviceRow.get("IMAGENAME") == null) {
					serviceJSON.put("image", "scat-ico-file.gif");
				} else {
					serviceJSON.put("image", serviceRow.get("IMAGENAME"));
				}
				if (serviceRow.get("DESCRIPTION") == null) {
					serviceJSON.put("comments", "");
				} else {
					serviceJSON.put("comments", serviceRow.get("DESCRIPTION"));
				}
				serviceCrit = new Criteria(Column.getColumn("RequestTemplate_List", "PARENT_SERVICE"), serviceId,
						0);
			}
			if (userCriteria != null) {
				serviceCrit = serviceCrit.and(userCriteria);
			}
			serviceCrit = serviceCrit.and(
					new Criteria(Column.getColumn("RequestTemplate_List", "ISDELETED"), Boolean.FALSE, 0));
			serviceCrit = serviceCrit.and(
					new Criteria(Column.getColumn("RequestTemplate_List", "STATUS"), "INACTIVE", 1));

			JSONArray allTemplatesList = new JSONArray();
			if (ServiceDeskUtil.getInstance().isModuleEnabled("ServiceCatalog")) {
				allTemplatesList = constructTemplatesJSONArray(allTempDO, serviceCrit, null);
			} else {
				allTemplatesList = constructTemplatesJSONArray(allTempDO, serviceCrit, false);
			}
			serviceJSON.put("request_templates", allTemplatesList);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return serviceJSON;
	}

	public boolean checkSystemDefaultFieldNames(String udfName) throws Exception {
		String[] systemFields = { "status", "requesttype", "mode", "level", "priority", "technician", "group", "category",
				"subcategory", "item", "title", "description", "requesterdetails", "resolution", "emailcc", "editor",
				"approvers", "impact", "impactdetails", "urgency", "site", "service", "asset", "requester_name" };
		ArrayList systemFieldArray = new ArrayList();
		Collections.addAll(systemFieldArray, systemFields);
		if (systemFieldArray.contains(udfName.toLowerCase())) {
			return true;
		}
		return false;
	}

	public String getServiceTemplateName(Long templateId) throws Exception {
		String tempName = "";
		DataObject reqTemplateDo = getTemplatesDO();
		Criteria c = new Criteria(Column.getColumn("RequestTemplate_List", "TEMPLATEID"), (Object) templateId, 0);
		if (reqTemplateDo != null) {
			Row r = reqTemplateDo.getRow("RequestTemplate_List", c);
			if (r != null) {
				tempName = (String) r.get("TEMPLATENAME");
			}
		}
		return tempName;
	}

	public JSONObject constructTemplatesJSON() {
		return constructTemplatesJSON(null);
	}

	public JSONObject constructTemplatesJSON(Long userId) {
		JSONObject userTempJSON = new JSONObject();
		try {
			if (userId != null && !ServiceDeskUtil.getInstance().isUserContainsRole("ViewRequestMaintenances", userId)
							&& !ServiceDeskUtil.getInstance().isUserContainsRole("CreateRequests", userId)
							&& !ServiceDeskUtil.getInstance().isUserContainsRole("IncidentRequestConfig")
							&& !ServiceDeskUtil.getInstance().isUserContainsRole("ServiceRequestConfig")) {
				return null;
			}
			// Get all templates from cache:
			DataObject allTemplDO = RequestTemplateCacheUtil.getInstance().getAllTemplatesDOFromCache();

			Criteria userCriteria = null;
			if (userId != null) {
				userCriteria = RequestTemplateQueryUtil.getInstance().getUserCriteriaForTemplates(userId);
			}
			JSONArray allServiceTemplates = new JSONArray();
			if (isReorderEnabled()) {
				DataObject serviceSortOrderDO = RequestTemplateCacheUtil.getInstance().getServiceCategoriesReorderDO();
				Iterator serviceSortIndexIter = serviceSortOrderDO.getRows("ServiceDefinitionSort");
				while (serviceSortIndexIter.hasNext()) {
					Row serviceSortIndexRow = (Row) serviceSortIndexIter.next();
					Long serviceId = (Long) serviceSortIndexRow.get("SERVICEID");
					Criteria serviceCriteria = new Criteria(Column.getColumn("ServiceDefinition", "SERVICEID"), serviceId,
							0);
					serviceCriteria = serviceCriteria.and(new Criteria(Column.getColumn("ServiceDefinition", "ISDELETED"),
							Boolean.FALSE, 0));
					Row serviceRow = allTemplDO.getRow("ServiceDefinition", serviceCriteria);

					if (serviceRow != null || serviceId == null) {
						JSONObject serviceJSON = constructServiceJSON(allTemplDO, serviceRow, userCriteria);
						serviceJSON.put("sort_index", (Long) serviceSortIndexRow.get("SORTINDEX"));
						allServiceTemplates.put(serviceJSON);
					}
				}
			} else {
				Criteria activeServiceCriteria = new Criteria(Column.getColumn("ServiceDefinition", "ISDELETED"),
						Boolean.FALSE, 0);
				Iterator serviceIter = allTemplDO.getRows("ServiceDefinition", activeServiceCriteria);
				while (serviceIter.hasNext()) {
					Row serviceRow = (Row) serviceIter.next();
					JSONObject serviceJSON = constructServiceJSON(allTemplDO, serviceRow, userCriteria);
					allServiceTemplates.put(serviceJSON);
				}
				JSONObject serviceJSON = constructServiceJSON(allTemplDO, null, userCriteria);
				allServiceTemplates.put(serviceJSON);
			}
			userTempJSON.put("service_categories", allServiceTemplates);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return userTempJSON;
	}

	public HashMap getTableColumnMapping() {
		HashMap<String, String> mapping = new HashMap<String, String>();
		mapping.put("name", "TEMPLATENAME");
		mapping.put("show_to_requester", "SHOWTOREQUESTER");
		mapping.put("created_by", "CREATEDBY");

		return mapping;
	}

	public Boolean isValidSearchField(JSONObject searchFields) throws Exception {
		String[] strArr = { "description", "name", "created_by", "is_service_template","is_service_category_required", "for",
				"associated_entity_id", "service_category", "status" };
		List<String> allowedSearchFields = new ArrayList<>(Arrays.asList(strArr)); // list of allowed searches
		Iterator keys = searchFields.keys();
		while (keys.hasNext()) {
			String attr = (String) keys.next();
			if (!allowedSearchFields.contains(attr)) {
				ArrayList paramList = new ArrayList();
				paramList.add(attr);
				throw MessageUtil.getInstance().constructSDException("sdp.api.validation.invalid", paramList);
			}
		}
		return true;
	}

	public JSONObject getRequestTemplates(Long userId, String module, JSONObject listInfo) throws Exception {
		JSONObject req_templates_list = new JSONObject();
		JSONArray templates = new JSONArray();
		if(!HdServiceDeskUtil.getInstance().isIncidentRequestConfig() && !HdServiceDeskUtil.getInstance().isServiceRequestConfig()) {
			throw MessageUtil.getInstance().constructSDException("sdp.common.operation.autherror");
		}

		DataObject templatesDO = null;
		Boolean sort_order = true, has_FAFR = false;
		int total_count, start_index, row_count;
		String sort_field, default_temp_name = null;
		Criteria tempCrit = null;
		Boolean add_range = Boolean.TRUE, isCatalog = false;
		JSONObject search_fields = null;
		String forStr = null;
		default_temp_name = "Default Request";

		if (!module.equals("all")) {
			isCatalog = !module.equalsIgnoreCase("incident");
		}

		sort_field = listInfo.optString("sort_field");
		start_index = listInfo.getInt("start_index");
		row_count = listInfo.getInt("row_count") + 1; // fetch one row extra. to determine has more rows
		String sortOrder = listInfo.getString("sort_order");
		search_fields = listInfo.optJSONObject("search_fields");

		if(sortOrder.equals("D")) {
			sort_order = false;
		}

		SelectQuery sql = new SelectQueryImpl(Table.getTable("RequestTemplate_List"));
		sql.addSelectColumn(Column.getColumn("RequestTemplate_List", "*"));
		if("sort_index".equals(sort_field)&&isReorderEnabled()){
			sql.addSortColumn(new SortColumn("RequestTemplate_List", "SORTINDEX", sort_order));
		} else{
			sql.addSortColumn(new SortColumn("RequestTemplate_List", "TEMPLATENAME", sort_order));
		}

		tempCrit = new Criteria(Column.getColumn("RequestTemplate_List", "TEMPLATENAME"), "Default Service Item", 1);

		// get both incidents and service catalog templates or either incidents or service catalog templates based on module.
		if (!module.equals("all")) {
			tempCrit = tempCrit.and(new Criteria(Column.getColumn("RequestTemplate_List", "IS_CATALOG_TEMPLATE"), isCatalog, 0));
		}

		if (search_fields != null) {
			isValidSearchField(search_fields);

			if (search_fields.has("status")) {

				String status_value = search_fields.getString("status").toString();

				if (!status_value.equalsIgnoreCase("all")) {
					if (status_value.equalsIgnoreCase("active")) {
						tempCrit = tempCrit.and(new Criteria(Column.getColumn("RequestTemplate_List", "STATUS"), status_value, 0, false));
						tempCrit = tempCrit.and(new Criteria(Column.getColumn("RequestTemplate_List", "ISDELETED"), Boolean.valueOf(false), 0, false));
					} else {
						Criteria inActiveCriteria = new Criteria(Column.getColumn("RequestTemplate_List", "STATUS"), status_value, 0, false);
						Criteria isDeletedCriteria = new Criteria(Column.getColumn("RequestTemplate_List", "ISDELETED"), Boolean.valueOf(true), 0, false);
						tempCrit = tempCrit.and(inActiveCriteria.or(isDeletedCriteria));
					}
				}
			}
			if(search_fields.has("name")) {
				String field_value = search_fields.getString("name");
				tempCrit = tempCrit.and(new Criteria(Column.getColumn("RequestTemplate_List", "TEMPLATENAME"), "*" + field_value + "*", 2, false));
			}

			if(search_fields.has("description")) {
				String field_value = search_fields.getString("description");
				tempCrit = tempCrit.and(new Criteria(Column.getColumn("RequestTemplate_List", "COMMENTS"), "*" + field_value + "*", 2, false));
			}
			if(search_fields.has("created_by")) {
				sql.addSelectColumn(Column.getColumn("AaaUser", "USER_ID"));
				sql.addSelectColumn(Column.getColumn("AaaUser", "FIRST_NAME"));
				Join userJoin=new Join("RequestTemplate_List", "AaaUser", new String[]{"CREATEDBY"}, new String[]{"USER_ID"}, 1);
				sql.addJoin(userJoin);
				
				String field_value = search_fields.getString("created_by");
				tempCrit = tempCrit.and(new Criteria(Column.getColumn("AaaUser", "FIRST_NAME"), "*" + field_value + "*", 2, false));
			}

			if (search_fields.has("service_category")) {
				Long parent_service = search_fields.getLong("service_category");
				tempCrit = tempCrit.and(new Criteria(Column.getColumn("RequestTemplate_List", "PARENT_SERVICE"), parent_service, 0));
			}

			if (search_fields.has("for")) {
				forStr = search_fields.getString("for");
				if (forStr.equalsIgnoreCase("lifecycle") || forStr.equalsIgnoreCase("timer")) {
					add_range = Boolean.FALSE;
				}
			}
		}

		if (listInfo.has("gsearch")) {
			String value = listInfo.getString("gsearch");
			Criteria cri = new Criteria(Column.getColumn("RequestTemplate_List", "TEMPLATENAME"), "*" + value + "*", 2, false);
			cri = cri.or(new Criteria(Column.getColumn("RequestTemplate_List", "COMMENTS"), "*" + value + "*", 2, false));
			tempCrit = tempCrit.and(cri);
		}

		if (!isServiceCatalogModuleEnabled()) {
			tempCrit = tempCrit.and(new Criteria(Column.getColumn("RequestTemplate_List", "IS_CATALOG_TEMPLATE"), Boolean.valueOf(false),0));
		}

		sql.setCriteria(tempCrit);
		
		if(ServiceDeskUtil.isMSPOrSCP()) {
			sql = getModifiedSqlForRequestTemplate(sql,listInfo);
		}
		
		DataObject totaltempDO = DataAccessUtil.getInstance().get(sql);
		total_count = totaltempDO.size("RequestTemplate_List");

		if (add_range) {
			Range range = new Range(start_index, row_count);
			sql.setRange(range);
		}

		SelectQuery checklistSql = new SelectQueryImpl(Table.getTable("RequestTemplate_Checklist"));
		checklistSql.addSelectColumn(Column.getColumn("RequestTemplate_Checklist", "TEMPLATECHECKLISTID"));
		checklistSql.addSelectColumn(Column.getColumn("RequestTemplate_Checklist", "TEMPLATEID"));
		checklistSql.addSelectColumn(Column.getColumn("RequestTemplate_Checklist", "CHECKLISTID"));

		DataObject checklistsDO = DataAccessUtil.getInstance().get(checklistSql);
		
		if(!ServiceDeskUtil.isMSPLicense()) {
			sql.setCriteria(tempCrit);
		}	
		templatesDO = DataAccessUtil.getInstance().get(sql);
		Iterator itr = templatesDO.getRows("RequestTemplate_List");
		DataObject servicedefinitionDO = getAllServicesDO();
		while(itr.hasNext()) {
			Row tempRow = (Row) itr.next();
			Long serviceCategoryId = (Long) tempRow.get("PARENT_SERVICE");

			has_FAFR = false;

			JSONObject tempJSON = new JSONObject();

			Long tempId = (Long) tempRow.get("TEMPLATEID");
			String tempName = (String) tempRow.get("TEMPLATENAME");
			String comments = (String) tempRow.get("COMMENTS");
			Boolean show_to_requester = (Boolean) tempRow.get("SHOWTOREQUESTER");
			Long created_by = (Long) tempRow.get("CREATEDBY");
			String userName = ServiceDeskUtil.getInstance().getUserName(created_by);
			Boolean is_default_template = default_temp_name.equals(tempName);
			Boolean isActive = !(Boolean) tempRow.get("ISDELETED");
			isCatalog = (Boolean)tempRow.get("IS_CATALOG_TEMPLATE");
			module = isCatalog ? "SERVICE" : "INCIDENT";

			JSONObject noOfRulesObj = WOTemplateUtil.getInstance().getNoOfTemplateRules(tempId, module);
			JSONObject no_of_rules_obj = new JSONObject(noOfRulesObj.toString());

			JSONObject userIdObj = new JSONObject();
			userIdObj.put("id", created_by);
			userIdObj.put("name", userName);
			
			if(noOfRulesObj.getInt("total_count") > 0) {
				has_FAFR = true;
			}
			tempJSON.put("id", tempId);
			tempJSON.put("name", tempName);
			tempJSON.put("description", comments);
			tempJSON.put("show_to_requester", show_to_requester);
			tempJSON.put("created_by", userIdObj);
			tempJSON.put("inactive", !isActive);
			tempJSON.put("is_service_template", isCatalog);
			tempJSON.put("has_fafr", has_FAFR);
			tempJSON.put("is_default_template", is_default_template);
			JSONObject icon = new JSONObject();

			
			if (tempRow.get("IMAGE_MEDIAID") != null) {
				icon.put("id", tempRow.getLong("IMAGE_MEDIAID"));
				String key = "?key="+InlineImageUtil.getInstance().getImageToken("request_template",tempId,ServiceDeskUtil.getInstance().getUserId());
				icon.put("content-url", "/api/v3/request_templates/" + tempId + "/images/" +  tempRow.getLong("IMAGE_MEDIAID")+key);
			}else if(isCatalog) {
				icon.put("content-url", "/custom/templateicons/service-default.svg");
			}else {
				icon.put("content-url", "/custom/templateicons/incident-default.svg");
			}
			tempJSON.putOpt("icon", icon);
			
			
			if (has_FAFR) {
				tempJSON.put("rules", no_of_rules_obj);
			}

			int associatecCL = 0;
			Criteria clCrit = new Criteria(Column.getColumn("RequestTemplate_Checklist", "TEMPLATEID"), tempId,0);
			DataObject clDo = checklistsDO.getDataObject("RequestTemplate_Checklist", clCrit);
			if(clDo!=null && clDo.containsTable("RequestTemplate_Checklist")) {
				
				
				associatecCL = clDo.size("RequestTemplate_Checklist");
				
			}
			tempJSON.put("checklists", associatecCL);
			String status = (String) tempRow.get("STATUS");
			Boolean isEnabled = status.equals("ACTIVE");
			tempJSON.put("is_enabled", isEnabled);
			if (forStr != null && (forStr.equalsIgnoreCase("lifecycle") || forStr.equalsIgnoreCase("timer"))) {
				JSONObject service_category = new JSONObject();
				if (serviceCategoryId != null) {
					Criteria sd_crt = new Criteria(Column.getColumn("ServiceDefinition", "SERVICEID"), serviceCategoryId,
							0);
					Row sdrow = servicedefinitionDO.getRow("ServiceDefinition", sd_crt);
					String name = (String) sdrow.get("NAME");
					boolean isdeleted = (Boolean) sdrow.get("ISDELETED");
					service_category.put("id", serviceCategoryId);
					service_category.put("name", name);
					service_category.put("inactive", isdeleted);
				}

				tempJSON.put("service_category", (serviceCategoryId == null) ? JSONObject.NULL : service_category);
			}
			templates.put(tempJSON);
		}

		Boolean has_more_rows = false;

		if(templates.length() == row_count) {
			has_more_rows = true;
			templates.remove(row_count - 1); // remove the last element
		}
		if(total_count == -1) { // no rows found: reset the start index
			total_count = 0;
			listInfo.put("start_index", 0);
		}

		if(sort_field.equals("")){
			listInfo.remove("sort_field");
		}
		listInfo.put("row_count", templates.length());
		listInfo.put("end_index", start_index + templates.length() - 1); // sub 1 as it starts from 0
		listInfo.put("total_count", total_count);
		listInfo.put("has_more_rows", has_more_rows);
		req_templates_list.put("request_templates", templates);

		return req_templates_list;
	}

	
	protected SelectQuery getModifiedSqlForRequestTemplate(SelectQuery sql, JSONObject listInfo)throws Exception {
		
		return sql;
		
		
	}

	
	public JSONObject getUserServiceTemplates(String module) throws Exception {
		return getUserServiceTemplates(ServiceDeskUtil.getInstance().getUserId(), null, module);
	}

	public JSONObject getUserServiceTemplates(Long serviceId, String module) throws Exception {
		return getUserServiceTemplates(ServiceDeskUtil.getInstance().getUserId(), serviceId, module);
	}

     
     public JSONObject getUserServiceTemplates(Long userId,Long serviceId,String module) {
         return getUserServiceTemplates(userId,serviceId,module,false);
     }

     public JSONObject getUserServiceTemplates(Long userId,Long serviceId,String module,boolean isAll) {
      JSONObject userServiceTempJSON=new JSONObject();
      try{
        JSONObject userTemplatesJSON=new JSONObject();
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
          if(!module.equalsIgnoreCase("all")){
            serviceJSON = getModuleBasedTemplates(serviceJSON,module);
          }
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
           serviceId = (Long) serviceDO.getValue("ServiceMetaTable","SERVICEID",dynaTblRow,jDynaTbl);
           }catch(Exception e){
             e.printStackTrace();
           }
           return serviceId;

           }

  public DataObject getResourceQuestionsDO(Long resid) throws Exception{
              DataObject qDO=null;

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
    DataObject dob = ResourceQuestionUtil.getInstance().getCataLogResourcesQuestionsDO(templateId, false);
    DataObject qnDO = getQuestionDO();
    Iterator qIter = dob.getRows("Resource_Question");
    while(qIter.hasNext()){
      Long qid = (Long)((Row)qIter.next()).get("QUESTIONID");
      Criteria qCrit = crit.and(new Criteria(Column.getColumn("Questions", "QUESTIONID"), qid, 0));
      if(qnDO.getRow("Questions", qCrit) != null){
        return true;
      }
    }
    return false;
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
                if("-1".equals(keyStr)){
                    key = null;
                }
                sortIndexInput.put(key, index);
            }
            //To get the DO from Cached Map
            DataObject reorderDO = getReorderDO(tableName);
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
        Map<Long,Long> sortMapDB = new LinkedHashMap<Long,Long>();
        
        Criteria crit = null;
        String columnName="SERVICEID";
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
        
    Long siService = 0L;
    Iterator services = templatesDO.getRows("ServiceDefinition");
    while(services.hasNext()){
            Row service = (Row)services.next();
            Long serviceId = (Long)service.get("SERVICEID");
        
            Row sortService =new Row("ServiceDefinitionSort");
            sortService.set("SERVICEID", serviceId);
            sortService.set("SORTINDEX", siService = (siService+1));
            sortObj.addRow(sortService);
        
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
        
        Iterator templates = templatesDO.getRows("RequestTemplate_List", new Criteria(Column.getColumn("RequestTemplate_List", "PARENT_SERVICE"), null, 0));
        while(templates.hasNext()){
            Row template = (Row)templates.next();
            Row sortTemplate = (Row)template.clone();
            sortTemplate.set("SORTINDEX", siTemp = (siTemp+1));
            sortObj.updateBlindly(sortTemplate);
        }
    ResourcesUtil.getInstance().update(sortObj);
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

	
	
	
	public void moveTemplateToLastIndex(Long id, Long parentService, Long newParentService, Boolean isService, boolean isEdit) throws Exception {
		moveItemToLastIndex(id, "RequestTemplate_List", "TEMPLATEID", parentService, newParentService, isService, isEdit);
	}

	
	private void moveItemToLastIndex(Long id, String tableName, String columnName, Long parentService, Long newParentService, Boolean isService, boolean isEdit) throws Exception {
		Long oldSortIndex = getSortIndexForId(id, tableName);
		Long maxSortIndex = null;
		if(isEdit) {
			maxSortIndex = getMaximumSortIndex("RequestTemplate_List", newParentService, isService) + 1;
			
		} else {
			maxSortIndex = getMaximumSortIndex(tableName, parentService, isService);
			
			if(oldSortIndex.equals(maxSortIndex)) {
				return;
			}
		}
		UpdateQuery updateQuery = new UpdateQueryImpl(tableName);

		// Shift every item after the moved one up by one position
		Criteria crit = new Criteria(Column.getColumn(tableName, "SORTINDEX"), oldSortIndex, 5);
		
		if("RequestTemplate_List".equals(tableName)) {
			crit = crit.and(new Criteria(Column.getColumn("RequestTemplate_List", "PARENT_SERVICE"), parentService, 0));
			if(isServiceCatalogModuleEnabled() && !HdServiceDeskUtil.getInstance().isIncidentAndServiceMerged()) {
				crit = crit.and(new Criteria(Column.getColumn("RequestTemplate_List", "IS_CATALOG_TEMPLATE"), isService, 0));
			}
		}
		updateQuery.setCriteria(crit);
		Column  sortCol = Column.createOperation(Operation.operationType.SUBTRACT, Column.getColumn(tableName, "SORTINDEX"), 1);
		sortCol.setType(-5);
		updateQuery.setUpdateColumn("SORTINDEX", sortCol);
		
		ResourcesUtil.getInstance().update(updateQuery);
		
		UpdateQuery updateQuery2 = new UpdateQueryImpl(tableName);
		
		updateQuery2.setCriteria(new Criteria(Column.getColumn(tableName, columnName), id, 0));
		updateQuery2.setUpdateColumn("SORTINDEX", maxSortIndex);
		
		ResourcesUtil.getInstance().update(updateQuery2);
			
	}

	
	public void editTemplateSortIndex(Row reqTemp, FieldDetail fd) throws Exception {
		Long oldParentService = null;
		Long newParentService = null;
		
		String newParentServiceStr = fd.getValue();
		if(newParentServiceStr != null && !"".equals(newParentServiceStr.trim())) {
			newParentService = new Long(newParentServiceStr.trim());
			if(newParentService == 0) {
				newParentService = null;
			}
		}
		
		if(reqTemp.get("PARENT_SERVICE") != null) {
			oldParentService = (Long) reqTemp.get("PARENT_SERVICE");
			if(oldParentService == 0) {
				oldParentService = null;
			}
		}
		
		// Only move the template when its parent service actually changed
		if((oldParentService != null || newParentService != null)
				&& (oldParentService == null || !oldParentService.equals(newParentService))
				&& (newParentService == null || !newParentService.equals(oldParentService))) {
			Long templateId = (Long) reqTemp.get("TEMPLATEID");
			moveTemplateToLastIndex(templateId, oldParentService, newParentService, false, true);
		}
	}

	
	public Boolean isReorderEnabled() throws Exception {		
		String isReorderEnabled = GlobalConfigUtil.getInstance().getGlobalConfigValue("Custom_Sort_Enabled", "Request_Catalog");
		if("true".equalsIgnoreCase(isReorderEnabled)) {
			return true;
		}
		return false;
	}

	public void resetReorderData() throws Exception {
		UpdateQuery updateQuery = new UpdateQueryImpl("RequestTemplate_List");
		updateQuery.setUpdateColumn("SORTINDEX", 0l);
		ResourcesUtil.getInstance().update(updateQuery);
		
		Criteria deleteCrit = new Criteria(Column.getColumn("ServiceDefinitionSort", "SORTINDEX"), null, 1);
		ResourcesUtil.getInstance().delete(deleteCrit);
	}

	
	public JSONObject getUserTemplatesJSON(HttpServletRequest request, Long userId) throws Exception {
		JSONObject templateJSON = new JSONObject();
		try {
			
			boolean is_templates_available = false;
			boolean is_userInRole=false;
			if(request != null){
				is_userInRole = request.isUserInRole("CreateRequests");
			}
			else{
				is_userInRole = ServiceDeskUtil.getInstance().isUserContainsRole("CreateRequests", userId); 
			}
			if(is_userInRole) {		
				is_templates_available = true;

				boolean isServiceCatalogEnabled = isServiceCatalogModuleEnabled();
				boolean isIncidentAndServiceMerged = HdServiceDeskUtil.getInstance().isIncidentAndServiceMerged();
				boolean isIncidentTemplateAvailable = isIncidentTemplatesAvailable();
				boolean isServiceTemplateAvailable = isServiceTemplatesAvailable();
				templateJSON.put("is_incident_templates_available",isIncidentTemplateAvailable);
				templateJSON.put("is_service_templates_available",isServiceTemplateAvailable);
				templateJSON.put("is_service_catalog_enabled", isServiceCatalogEnabled);
				templateJSON.put("ismerged", isIncidentAndServiceMerged);
				templateJSON.put("is_default_template_enabled", !HdServiceDeskUtil.getInstance().isDefaultRequestTemplateDisabled());
				templateJSON.put("not_redirect_to_new_request", !isRedirectedToNewRequest());
				templateJSON.put("is_enabled", is_templates_available);
				templateJSON.put("is_default_template_in_servicecategory", isDefaultTemplateAssocToSCategory());
				templateJSON.put("default_template_id", WOTemplateUtil.getInstance().getDefaultTemplateID());
				if(isIncidentAndServiceMerged) {
					String module = "all";
					JSONObject originalTemplates = getUserServiceTemplates(userId, null, module);
					JSONObject templates =ServiceDeskUtil.getInstance().convertJsontoJson2(originalTemplates);
					removeServiceWithEmptyTemplateList(templates);
					templateJSON.put("mergedservice",templates);
				}
				else {
					String module = "incident";
					JSONObject originalTemplates = getUserServiceTemplates(userId, null, module);
					JSONObject incidentTemplates = ServiceDeskUtil.getInstance().convertJsontoJson2(originalTemplates);
					removeServiceWithEmptyTemplateList(incidentTemplates);			
					module = "service";
					originalTemplates = getUserServiceTemplates(userId, null, module);
					JSONObject serviceTemplates = ServiceDeskUtil.getInstance().convertJsontoJson2(originalTemplates);
					removeServiceWithEmptyTemplateList(serviceTemplates);
					templateJSON.put("incidenttemplates", incidentTemplates);
					templateJSON.put("servicetemplates", serviceTemplates);
				}	
			}
		
		} catch (Exception e) {
			e.printStackTrace();
		}
		return templateJSON;
	}

	
	
	private void removeServiceWithEmptyTemplateList(JSONObject allTempJSON) {
		try {
			JSONObject serviceJSON;
			JSONArray allServiceJSON=  allTempJSON.getJSONArray("service_categories");
			for(int i=0;i<allServiceJSON.length();i++) {
				serviceJSON = allServiceJSON.getJSONObject(i);
				if(serviceJSON.getJSONArray("request_templates").length()==0) {
					allServiceJSON.remove(i);
					i--;
				}
			}
		}
		catch(Exception ex) {
			ex.printStackTrace();
		}
	}

	
	public ArrayList<Long> getServiceCategoryIdsWithActiveTemplate(String templateType) throws Exception {
		DataObject allTemplDO = RequestTemplateCacheUtil.getInstance().getAllTemplatesDOFromCache();
		
		Criteria serviceCrit = new Criteria(Column.getColumn("RequestTemplate_List", "PARENT_SERVICE"), null, 1);
		serviceCrit = serviceCrit.and(new Criteria(Column.getColumn("RequestTemplate_List", "ISDELETED"), false, 0));
		serviceCrit = serviceCrit.and(new Criteria(Column.getColumn("RequestTemplate_List", "STATUS"), "INACTIVE", 1));
		if("hasIncidentTemplates".equals(templateType) || !isServiceCatalogModuleEnabled()) {
			serviceCrit = serviceCrit.and(new Criteria(Column.getColumn("RequestTemplate_List", "IS_CATALOG_TEMPLATE"), false, 0));
		}			
		else if("hasServiceTemplates".equals(templateType)) {
			serviceCrit = serviceCrit.and(new Criteria(Column.getColumn("RequestTemplate_List", "IS_CATALOG_TEMPLATE"), true, 0));
		}
		serviceCrit = serviceCrit.and(RequestTemplateQueryUtil.getInstance().getUserCriteriaForTemplates(ServiceDeskUtil.getInstance().getUserId()));
		Iterator templatesIter = allTemplDO.getRows("RequestTemplate_List", serviceCrit);
		ArrayList<Long> categoryIds = new ArrayList<Long>();
		
		while(templatesIter.hasNext()) {
			Row row = (Row) templatesIter.next();
			
			Long categoryId = (Long) row.get("PARENT_SERVICE");
			if(!categoryIds.contains(categoryId)) {
				categoryIds.add(categoryId);
			}
		}
		return categoryIds;
	}

	
	public ArrayList<Long> getMatchedServiceCategoryIds(String templateName, Boolean templateType, boolean applyScope, Boolean activeOrInActive) throws Exception {
        
		DataObject allTemplDO = RequestTemplateCacheUtil.getInstance().getAllTemplatesDOFromCache();
		
		Criteria criteria = null;
		
		if(applyScope) {
			criteria = new Criteria(Column.getColumn("RequestTemplate_List", "ISDELETED"), false, 0);
			criteria = criteria.and(new Criteria(Column.getColumn("RequestTemplate_List", "STATUS"), "INACTIVE", 1, false));
			criteria = criteria.and(RequestTemplateQueryUtil.getInstance().getUserCriteriaForTemplates(ServiceDeskUtil.getInstance().getUserId()));
		}
		else if(activeOrInActive != null) {
			if(activeOrInActive) {
				criteria = new Criteria(Column.getColumn("RequestTemplate_List", "ISDELETED"), Boolean.FALSE, 0);
				criteria = criteria.and(new Criteria(Column.getColumn("RequestTemplate_List", "STATUS"), "INACTIVE", 1));
			}
			else {
				criteria = new Criteria(Column.getColumn("RequestTemplate_List", "ISDELETED"), Boolean.TRUE, 0);
				criteria = criteria.or(new Criteria(Column.getColumn("RequestTemplate_List", "STATUS"), "INACTIVE", 0));
			}
		}
		
		if(!isServiceCatalogModuleEnabled()) {
			Criteria templateTypeCri = new Criteria(Column.getColumn("RequestTemplate_List", "IS_CATALOG_TEMPLATE"), false, 0);
			criteria = criteria == null ? templateTypeCri :  criteria.and(templateTypeCri) ;
		}
		else if(templateType != null) {
		
			Criteria templateTypeCri = new Criteria(Column.getColumn("RequestTemplate_List", "IS_CATALOG_TEMPLATE"), templateType, 0);
			criteria = criteria == null ? templateTypeCri :  criteria.and(templateTypeCri) ;
		}
		
		Criteria serviceCrit = new Criteria(Column.getColumn("RequestTemplate_List", "TEMPLATENAME"), templateName, 12, false);
		serviceCrit = serviceCrit.or(new Criteria(Column.getColumn("RequestTemplate_List", "COMMENTS"), templateName, 12, false));
		serviceCrit = criteria == null ? serviceCrit :  criteria.and(serviceCrit) ;

		Iterator templatesIter = allTemplDO.getRows("RequestTemplate_List", serviceCrit);
		ArrayList<Long> categoryIds = new ArrayList<Long>();
		
		while(templatesIter.hasNext()) {
			Row row = (Row) templatesIter.next();
			
			Long categoryId = (Long) row.get("PARENT_SERVICE");
			if(!categoryIds.contains(categoryId)) {
				categoryIds.add(categoryId);
			}
		}
		return categoryIds;
	}

	
	public boolean hasIncidentTemplateWithoutServiceCategory(String templateName) throws Exception {
		DataObject allTemplDO = RequestTemplateCacheUtil.getInstance().getAllTemplatesDOFromCache();
		
		Criteria serviceCrit = new Criteria(Column.getColumn("RequestTemplate_List", "PARENT_SERVICE"), null, 0);
		
		serviceCrit = serviceCrit.and(RequestTemplateQueryUtil.getInstance().getUserCriteriaForTemplates(ServiceDeskUtil.getInstance().getUserId()));
		serviceCrit = serviceCrit.and(new Criteria(Column.getColumn("RequestTemplate_List", "ISDELETED"), false, 0));
		serviceCrit = serviceCrit.and(new Criteria(Column.getColumn("RequestTemplate_List", "STATUS"), "INACTIVE", 1, false));
		
		if((!ServiceDeskUtil.getInstance().isTechnician()) && "true".equalsIgnoreCase(GlobalConfigUtil.getInstance().getGlobalConfigValue("DISABLE_DEFAULT_REQUEST_TEMPLATE", "SSP"))) {
			serviceCrit = serviceCrit.and(new Criteria(Column.getColumn("RequestTemplate_List", "TEMPLATENAME"), "Default Request", 1, false));
	    }
		serviceCrit = serviceCrit.and(new Criteria(Column.getColumn("RequestTemplate_List", "TEMPLATENAME"), "Default Service Item", 1, false));
		serviceCrit = serviceCrit.and(new Criteria(Column.getColumn("RequestTemplate_List", "IS_CATALOG_TEMPLATE"), false, 0));
		
		if(templateName != null) {
			Criteria cri = new Criteria(Column.getColumn("RequestTemplate_List", "TEMPLATENAME"), templateName, 12, false);
			cri = cri.or(new Criteria(Column.getColumn("RequestTemplate_List", "COMMENTS"), templateName, 12, false));
			serviceCrit = serviceCrit.and(cri);
		}
		Iterator templatesIter = allTemplDO.getRows("RequestTemplate_List", serviceCrit);
		return templatesIter.hasNext();
	}

	public JSONArray getTemplatesForCategory(Long serviceId, Boolean templateType, boolean applyScope, HashMap searchOption, Boolean activeOrInActive) throws Exception {
		return getTemplatesForCategory(serviceId, templateType, applyScope, searchOption, activeOrInActive, null);
	}

	
	public JSONArray getTemplatesForCategory(Long serviceId, Boolean templateType, boolean applyScope, HashMap searchOption, Boolean activeOrInActive, ListInfo listInfo) throws Exception {
		DataObject allTemplDO = RequestTemplateCacheUtil.getInstance().getAllTemplatesDOFromCache();
		JSONArray templatesArray = new JSONArray();
		
		
		Criteria cri = new Criteria(Column.getColumn("RequestTemplate_List", "PARENT_SERVICE"), serviceId, 0);
		if(serviceId == null) {
			cri = cri.and(new Criteria(Column.getColumn("RequestTemplate_List", "TEMPLATENAME"), "Default Service Item", 1, false));
		}
		if((!ServiceDeskUtil.getInstance().isTechnician()) && "true".equalsIgnoreCase(GlobalConfigUtil.getInstance().getGlobalConfigValue("DISABLE_DEFAULT_REQUEST_TEMPLATE", "SSP"))) {
			cri = cri.and(new Criteria(Column.getColumn("RequestTemplate_List", "TEMPLATENAME"), "Default Request", 1, false));
	    }
		if(!isServiceCatalogModuleEnabled()) {
			cri = cri.and(new Criteria(Column.getColumn("RequestTemplate_List", "IS_CATALOG_TEMPLATE"), false, 0));
		}
		else if(templateType != null) {		
			cri = cri.and(new Criteria(Column.getColumn("RequestTemplate_List", "IS_CATALOG_TEMPLATE"), templateType, 0));
		}
		if(applyScope) {
			cri = cri.and(RequestTemplateQueryUtil.getInstance().getUserCriteriaForTemplates(ServiceDeskUtil.getInstance().getUserId()));
		        cri = cri.and(new Criteria(Column.getColumn("RequestTemplate_List", "ISDELETED"), Boolean.FALSE, 0));
			cri = cri.and(new Criteria(Column.getColumn("RequestTemplate_List", "STATUS"), "INACTIVE", 1));
		}
		else if(activeOrInActive != null) {
			if(activeOrInActive) {
			    cri = cri.and(new Criteria(Column.getColumn("RequestTemplate_List", "ISDELETED"), Boolean.FALSE, 0));
			    cri = cri.and(new Criteria(Column.getColumn("RequestTemplate_List", "STATUS"), "INACTIVE", 1));
			}
			else {
			    Criteria inactiveCri = new Criteria(Column.getColumn("RequestTemplate_List", "ISDELETED"), Boolean.TRUE, 0);
			    inactiveCri = inactiveCri.or(new Criteria(Column.getColumn("RequestTemplate_List", "STATUS"), "INACTIVE", 0));
			    cri = cri.and(inactiveCri);
			}
		}
		String templateNameSearchStr = (String) searchOption.get("name");
		String templateDescriptionSearchStr = (String) searchOption.get("description");
		if(templateNameSearchStr != null || templateDescriptionSearchStr != null) {
			Criteria searchCri = null;
			if(templateNameSearchStr != null) {
			    searchCri =  new Criteria(Column.getColumn("RequestTemplate_List", "TEMPLATENAME"), templateNameSearchStr, 12, false);
			}
			if(templateDescriptionSearchStr != null) {
				Criteria descCri = new Criteria(Column.getColumn("RequestTemplate_List", "COMMENTS"), templateDescriptionSearchStr, 12, false);
				if(searchCri == null) {
					searchCri = descCri;
				}
				else {
					searchCri = searchCri.or(descCri);
				}
			}
			cri = cri.and(searchCri);
		}
		
		HashSet templateIdsToSearch = (HashSet) searchOption.get("ids");
		Iterator templatesIter = allTemplDO.getRows("RequestTemplate_List", cri);
		while(templatesIter.hasNext()) {
			Row templateRow = (Row) templatesIter.next();
			Long templateId = (Long) templateRow.get("TEMPLATEID");
			JSONObject template = new JSONObject();
			
			
			
			if(templateIdsToSearch != null && !templateIdsToSearch.contains(templateId)) {
				continue;
			}
			template.put("id", templateId);
			template.put("name", (String)templateRow.get("TEMPLATENAME"));
			template.put("description", (String)templateRow.get("COMMENTS"));
			template.put("is_service_template", (Boolean)templateRow.get("IS_CATALOG_TEMPLATE"));
			if(isReorderEnabled()) {
				template.put("sort_index", (Long)templateRow.get("SORTINDEX"));
			}
			
			template.put("inactive", (Boolean)templateRow.get("ISDELETED"));
			String status = (String)templateRow.get("STATUS");
			template.put("is_enabled", "ACTIVE".equals(status));
			
			if(templateRow.get("IMAGE_MEDIAID") != null) {
				EntityBeanObject eob = EntityBeanObject.getNewBeanObject(Entity.getByName("media"));
				eob.putOpt("id", templateRow.getLong("IMAGE_MEDIAID"));
				String path = "";
				
				
				if(!ServiceDeskUtil.getInstance().isUserContainsRole("IncidentRequestConfig") && !ServiceDeskUtil.getInstance().isUserContainsRole("ServiceRequestConfig")) {
					path = "/api/v3/requests/template/" + templateId + "/images/" + templateRow.get("IMAGE_MEDIAID").toString();
					eob.putOpt("content-url", path);
					
				} else {
					NavigationInfo navigationInfo = new NavigationInfo(Entity.getByName("request_template"), templateId, EntityFields.getFieldByName(Entity.getByName("request_template"),"images"), null);
					
					path = "/api/v3" + SDPAPIUtil.constructPath(navigationInfo, Entity.getByName("media"), null, (templateRow.get("IMAGE_MEDIAID").toString()), null, false);
					eob.putOpt("content-url", path);
				}
				
				
				template.put("icon", eob);
			}
			else{
				JSONObject Icon = new JSONObject();

				if((Boolean)templateRow.get("IS_CATALOG_TEMPLATE")) {
					Icon.put("content-url", "/custom/templateicons/service-default.svg"); 
				}
				else{
					Icon.put("content-url", "/custom/templateicons/incident-default.svg"); 
				}
								
				template.putOpt("icon", Icon);
			}
			templatesArray.put(template);
		}
		
		return templatesArray;
	}

	/**
	 * Kinds of question options: entered by hand, or taken from products or software.
	 * Each kind holds the tables and columns its options are stored in.
	 */
	public enum OPTIONTYPE {
		MANUAL("Question_Options", null, null, "QUESTIONID", "UID", "OPTIONS", "SORTINDEX", "DESCRIPTION",
				"OPTIONSCOST", "Question_Options", "IMAGES", ImageUtil.UploadEntity.QUESTION_OPTION),
		PRODUCT("Question_Component_Options", "ComponentDefinition", "COMPONENTID", "QUESTIONID", "PRODUCTID",
				"COMPONENTNAME", "SORTINDEX", "COMMENTS", "COST", "ComponentIcons", "MEDIAID",
				ImageUtil.UploadEntity.product_product_icon),
		SOFTWARE("Question_Software_Options", "SoftwareList", "SOFTWAREID", "QUESTIONID", "SOFTWAREID", "SOFTWARENAME",
				"SORTINDEX", "DESCRIPTION", "COST", "SoftwareImages", "MEDIAID",
				ImageUtil.UploadEntity.software_software_image);

		public String optionTable;
		public String refTable;
		public String refPKColumn;
		public String questIdColumn;
		public String idColumn;
		public String nameColumn;
		public String orderColumn;
		public String descColumn;
		public String costColumn;
		public String imagesColumn;
		public String imagesFolder;
		public String imageTable;
		public ImageUtil.UploadEntity imageEntity;

		OPTIONTYPE(String optionTable, String refTable, String refPKColumn, String questIdColumn, String idColumn,
				String nameColumn, String indexColumn, String descColumn, String costColumn, String imagesTable,
				String imagesColumn, ImageUtil.UploadEntity imageEntity) {
			this.optionTable = optionTable;
			this.refTable = refTable;
			this.refPKColumn = refPKColumn;
			this.questIdColumn = questIdColumn;
			this.idColumn = idColumn;
			this.nameColumn = nameColumn;
			orderColumn = indexColumn;
			this.descColumn = descColumn;
			this.costColumn = costColumn;
			this.imagesColumn = imagesColumn;
			imageTable = imagesTable;
			this.imageEntity = imageEntity;
		}
	}

	public void storeOptions(APIRequest apiRequest, Object questionId, QuestionBean questionBean, DataObject questionDao, boolean isUpdateOperation) throws Exception {
		OPTIONTYPE optionType = questionBean.getOptionType();
		JSONArray answerOptions = questionBean.getAnswerOptions();
		List<Long> todeleteOptions = null;
		if(isUpdateOperation) {
			todeleteOptions = new ArrayList<Long>();
			Iterator<Row> itr = questionDao.getRows(optionType.optionTable);
			while(itr.hasNext()) {
				todeleteOptions.add((Long) itr.next().get(optionType.idColumn));
			}
		}
		for(int i=0; answerOptions!= null && i<answerOptions.length(); i++) {
			JSONObject option = answerOptions.getJSONObject(i);
			Row optionRow = null;
			boolean optionExist = true;
			if(isUpdateOperation) {
				Criteria crit = new Criteria(Column.getColumn(optionType.optionTable, optionType.idColumn), option.opt("id"), 0);
				optionRow = questionDao.getRow(optionType.optionTable, crit);
			}
			if(optionRow == null) {
				optionRow = new Row(optionType.optionTable);
				optionExist = false;
			}
			optionRow.set(optionType.questIdColumn, questionId);
			optionRow.set(optionType.orderColumn, option.opt("order"));
			if(questionBean.isManualOption()) {
				if(option.has("name"))
					optionRow.set(optionType.nameColumn, option.opt("name"));
				if(option.has("description"))
					optionRow.set(optionType.descColumn, option.optString("description", null));
				if(option.has("cost"))
					optionRow.set(optionType.costColumn, option.optDouble("cost", 0D));
				JSONArray images = option.optJSONArray("images");
				if(option.has("images") && images != null) {
					Long optionId = null;
					String oldImages = null;
					if(optionExist) {
						optionId = (Long) optionRow.get(optionType.idColumn);
						oldImages = (String) optionRow.get(optionType.imagesColumn);
					}
					String newImages = getUpdatedImages(optionId, images, oldImages, apiRequest, optionType.imageEntity);
					optionRow.set(optionType.imagesColumn, newImages);
				}
			} else {
				Long optionId = option.getLong("id");
				optionRow.set(optionType.idColumn, optionId);
				if(option.has("description") || option.has("cost") || option.has("images")) {
					String referEntityName = "product";
					if(optionType.refTable == "SoftwareList") {
						referEntityName = "software";
					}
					JSONObject referEntityOptionObj = new JSONObject();
					if(option.has("description"))
						referEntityOptionObj.put("description", option.optString("description", null));
					if(option.has("cost"))
						referEntityOptionObj.put("cost", option.optDouble("cost", 0D));
					JSONArray images = option.optJSONArray("images");
					if( images != null) {
						JSONArray referEntityImages = new JSONArray();
						for(int index=0; index< images.length(); index++) {
							String imageURL = images.getString(index);
							String[] imageURLArray = imageURL.split("/");
							Long mediaId = Long.valueOf(imageURLArray[imageURLArray.length -1]);
							JSONObject mediaObj = new JSONObject();
							mediaObj.put("id", mediaId);
							if(index==0) {
								mediaObj.put("primary", true);
							}
							referEntityImages.put(mediaObj);
							if(referEntityName == "product") {
								referEntityOptionObj.put("product_icon", referEntityImages);
							}else {
								referEntityOptionObj.put("software_image", referEntityImages);
							}
						}
					}
		    		SDPAPIUtil.invokeUpdateAPI(referEntityName, optionId, null, referEntityOptionObj, ServiceDeskUtil.getInstance().getUserIdFromAPIContext(), false, false, false, false, null, false,false);

				}
			}
			if(optionExist) {
				todeleteOptions.remove(optionRow.get(optionType.idColumn));
				questionDao.updateRow(optionRow);
			}
			else
				questionDao.addRow(optionRow);
		}
		if(todeleteOptions!= null && todeleteOptions.size()>0) {
			Criteria deletedOptionsCrit = new Criteria(Column.getColumn(optionType.optionTable, optionType.idColumn), todeleteOptions.toArray(), 8);
			questionDao.deleteRows(optionType.optionTable, deletedOptionsCrit);
			
			Long portalId = MDHThreadLocal.getHelpdesk();
			
			// mark the image directories of deleted options for removal
			if(questionBean.isManualOption()) {
				String directoryPath = SDDataManager.getInstance().getRootDir()+"custom"+ File.separator + portalId + File.separator + optionType.imageEntity.name;
				for(int i=0; i<todeleteOptions.size(); i++) {
					Long optionId = todeleteOptions.get(i);
					String directory = directoryPath + File.separator + optionId.toString();
					setDeletedImageDirectory(directory, apiRequest);
				}
			}
		}
	}

	
	public void resetManualOptionImages(DataObject questionDao, QuestionBean questionBean, APIRequest apiRequest) throws Exception {
		OPTIONTYPE optionType = questionBean.getOptionType();
		Iterator<Row> optionItr = questionDao.getRows(optionType.optionTable);
		Long portalId = MDHThreadLocal.getHelpdesk();
		while(optionItr.hasNext()) { //remove prev images reference
			Row optionRow = optionItr.next();
			String images = (String) optionRow.get(optionType.imagesColumn);
			if(images != null) {
				Long optionId = (Long) optionRow.get(optionType.idColumn);
				optionRow.set(optionType.imagesColumn, null);
				questionDao.updateRow(optionRow);
				
				String directory = SDDataManager.getInstance().getRootDir()+"custom"+ File.separator + portalId + File.separator + optionType.imageEntity.name
						+ File.separator + optionId.toString();
				setDeletedImageDirectory(directory, apiRequest);
			}
		}
	}

	
	 public void resetManualOptionCost(DataObject questionDao, QuestionBean questionBean, APIRequest apiRequest) throws Exception {
			OPTIONTYPE optionType = questionBean.getOptionType();
			Iterator<Row> optionItr = questionDao.getRows(optionType.optionTable);
			while(optionItr.hasNext()) {
				Row optionRow = optionItr.next();
				optionRow.set(optionType.costColumn, (double)0);
				questionDao.updateRow(optionRow);
			}
	}

	
	
	/**
	 * Images are not removed here; the ones to delete are recorded on the request.
	 */
	private String getUpdatedImages(Long optionId, JSONArray images, String oldImages, APIRequest apiRequest, ImageUtil.UploadEntity imageEntity) throws IOException {
		String toRet= null;
		List<String> imagesToDeleted = null;
		if(oldImages != null) {
			imagesToDeleted = new ArrayList<String>(Arrays.asList(oldImages.split(",")));
		}
		for(int i=0; i<images.length(); i++) {
			String imagePath = images.getString(i);
			String imageName = imagePath.trim().substring(imagePath.lastIndexOf("/")+1, imagePath.length());
			if(imagesToDeleted != null && imagesToDeleted.contains(imageName)) {
				imagesToDeleted.remove(imageName);
			}
			toRet = (toRet == null)? imageName : toRet+","+imageName;
		}
		if(imagesToDeleted != null && imagesToDeleted.size()> 0) {
			if(toRet == null) {
				Long portalId = MDHThreadLocal.getHelpdesk();
				String directory = SDDataManager.getInstance().getRootDir()+"custom"+ File.separator + portalId + File.separator + imageEntity.name
						+ File.separator + optionId.toString();
				setDeletedImageDirectory(directory, apiRequest);
			}else {
				@SuppressWarnings("unchecked")
				Map<Long, List<String>> deletedOptionImages = (Map<Long, List<String>>) apiRequest.getTransientValue("deleted_option_images");
				if(deletedOptionImages == null) {
					deletedOptionImages = new HashMap<Long, List<String>>();
					apiRequest.setTransientValue("deleted_option_images", deletedOptionImages);
				}
				deletedOptionImages.put(optionId, imagesToDeleted);
			}
		}
		return toRet;
	}

	
	private void setDeletedImageDirectory(String directory, APIRequest apiRequest) {
    	@SuppressWarnings("unchecked")
    	List <String> deletedImagesDirectory = (List<String>) apiRequest.getTransientValue("deleted_images_directory");
    	if(deletedImagesDirectory == null) {
    		deletedImagesDirectory = new ArrayList<String>();
    		apiRequest.setTransientValue("deleted_images_directory", deletedImagesDirectory);
    	}
    	deletedImagesDirectory.add(directory);
    }

	public JSONObject getQuestionOption(DataObject questionDao, Long optionId, OPTIONTYPE optionType) throws DataAccessException {
		Criteria crit = new Criteria(Column.getColumn(optionType.optionTable, optionType.idColumn), optionId, 0);
		Row optionRow = questionDao.getRow(optionType.optionTable, crit);
		JSONObject option = generateOption(optionRow, questionDao, optionType, false);
		return option;
	}

	public JSONArray getQuestionOptions(DataObject questionDao, OPTIONTYPE optionType) throws DataAccessException {
		JSONArray optionsArray = new JSONArray();
    	Iterator<Row> optionsItr = questionDao.getRows(optionType.optionTable);
		while(optionsItr.hasNext()){
			Row optionRow = optionsItr.next();
			JSONObject option = generateOption(optionRow, questionDao, optionType, true);
			optionsArray.put(option);
		}
		return optionsArray;
	}

    private JSONObject generateOption(Row optionRow, DataObject questionDao, OPTIONTYPE optionType, boolean isBulkGet) throws DataAccessException{
		Row questionRow = questionDao.getFirstRow("Questions");
		Boolean hasCost = (Boolean) questionRow.get("IS_COST_ENABLED");
		Boolean hasImages = (Boolean) questionRow.get("HAS_IMAGES");

		Long optionId = (Long) optionRow.get(optionType.idColumn);
		Integer optionOrder = (Integer) optionRow.get(optionType.orderColumn);
		Row refEntityRow = optionRow;
		if(optionType != OPTIONTYPE.MANUAL) {
			Criteria refEntityCrit = new Criteria(Column.getColumn(optionType.refTable,optionType.refPKColumn), optionId, 0);
			refEntityRow = questionDao.getRow(optionType.refTable, refEntityCrit);
		}
		String optionName = (String) refEntityRow.get(optionType.nameColumn);
		String description = (String) refEntityRow.get(optionType.descColumn);
		Double cost =  (Double) refEntityRow.get(optionType.costColumn);
		String images = null;
		JSONArray imagesArray = new JSONArray();
		if(optionType == OPTIONTYPE.MANUAL) {
			images = (String) refEntityRow.get(optionType.imagesColumn);
			imagesArray = getOptionImagesAsArray(optionType.imageEntity, images, optionId);
		}else{
			String optionEntity = "products";
			if(optionType.refTable == "SoftwareList") {
				optionEntity = "softwares";
			}
			java.util.Iterator iter = questionDao.getRows(optionType.imageTable,refEntityRow);
	        while(iter.hasNext()) {
	        	Row mediaRow = (Row)iter.next();
	        	Long id = mediaRow.getLong(optionType.imagesColumn);
	        	Boolean isPrimary = mediaRow.getBoolean("PRIMARY");
	        	String imageURL = "/api/v3/"+optionEntity+"/"+optionId+"/images/"+id;
	        	// keep the primary image first
	        	if((isPrimary) && (imagesArray.length()>0)) {
	            	String imgToBeMoved = imagesArray.getString(0);
	            	imagesArray.put(0, imageURL);
	            	imageURL = imgToBeMoved;
	            }
	        	imagesArray.put(imageURL);
	        }
		}
		JSONObject optionJson = new JSONObject().put("id", optionId.toString())
				.put("name", optionName)
				.put("order", optionOrder.toString());
		if(!isBulkGet) {
			optionJson.put("description", (description!=null)? description : JSONObject.NULL);
		}
		if(hasCost) {
			String costValue = null;
			try {
				costValue = CommonUtil.getDoubleAsStringBasedOnGlobalConfig(cost);
			}catch(Exception ex) {
				costValue = String.valueOf(cost);
			}
			optionJson.put("cost",costValue);
		}
		if(hasImages) {
			optionJson.put("images",imagesArray);
		}
		return optionJson;
	}

	public OPTIONTYPE determineOptionType(Long referenced) throws Exception {
    	OPTIONTYPE optionType = OPTIONTYPE.MANUAL;
		if(referenced!=null && !referenced.equals(0L)) {
			optionType = OPTIONTYPE.PRODUCT;
			if(!referenced.equals(-1L)) {
				AssetUtil assetUtil = AssetUtil.getInstance();
				String productTypeName = (String) assetUtil.getAllComponentTypeAsMap().get(referenced);
				if(productTypeName.equalsIgnoreCase(assetUtil.getEditedProductType("Software"))) {
					optionType = OPTIONTYPE.SOFTWARE;
				}
			}
		}
		return optionType;
	}

	public JSONArray getOptionImagesAsArray(ImageUtil.UploadEntity imagesEntity, String images, Long optionId) {
		JSONArray toRet = new JSONArray();
		if(images != null) {
			Long portalId = MDHThreadLocal.getHelpdesk();
			String imgWebPath = "/custom/"+portalId+"/"+imagesEntity.name+"/"+optionId.toString()+"/";
			toRet= new JSONArray();
			String[] imagesArr = images.split(",");
			for(int i=0; i<imagesArr.length; i++) {
				toRet.put(imgWebPath+imagesArr[i]);
			}
		}
		return toRet;
	}

	
	public String insertImageDimension(String imageName, int width, int height) {
		if(imageName!=null) {
			int dotIndex = imageName.lastIndexOf(".");
			String ext = imageName.substring(dotIndex);
			imageName = imageName.substring(0, dotIndex);
			return imageName +'_'+ width +'x'+ height +ext;
		}
		return null;
	}

	
	public int getMaxLimitForQuestionOption(String type) throws Exception {
	   if("select".equals(type)) {
	       type = "SelectBox";
	   }
	   else {
	       type = "Radio_CheckBox";
	   }
	   String value = GlobalConfigUtil.getInstance().getGlobalConfigValue(type, "QuestionOptionLimit");
	   Integer maxLimit = Integer.valueOf(value);
	   return maxLimit;
	}

	
	public boolean checkRecommendTemplateAllowed(Long requestId, Long recommendTemplateId, DataObject dob) throws Exception {
		boolean isAllowed = false;
		
		if (requestId != null && (dob != null && dob.containsTable("WorkOrder"))) {
			Row woRow = dob.getFirstRow("WorkOrder");
			if ((Boolean) woRow.get("ISPARENT") == true) {
				Long currentTemplateId = (Long) woRow.get("TEMPLATEID");
				if(recommendTemplateId == null || !recommendTemplateId.equals(currentTemplateId)) {
					Long requesterId = (Long) woRow.get("REQUESTERID");
	
					if (MDHUsers.getInstance().isPortalTechnician(requesterId)) {
						isAllowed = HdServiceDeskUtil.getInstance().isUserContainsRole("ModifyRequests",
								requesterId);
	
					} else {
						isAllowed = HdServiceDeskUtil.getInstance()
								.allowedToModifyRequest(requestId, "Requester", dob, false)
								.equals(1L);
					}
	
					if (isAllowed && recommendTemplateId != null) {
						isAllowed = checkTemplateAvailability4User(recommendTemplateId, requesterId);
					}
				}
			}
		}

		return isAllowed;
	}

	
	public ArrayList getAllServiceTablesUsingMDHSettings() throws Exception {
		return getAllServiceTablesUsingMDHSettings(false);
	}

	
	public ArrayList getAllServiceTablesUsingMDHSettings(boolean isArchive) throws Exception {
		ArrayList tableNames = new ArrayList();
		HashMap serviceMap = (HashMap) ServiceCatalogUtil.getInstance().getActiveServiceMap();
		if (serviceMap != null && serviceMap.size() > 0) {
			
			ArrayList idList = new ArrayList(serviceMap.keySet());
		    
		    for(int i=0; i<idList.size(); i++) {
		    	Long serviceId = (Long)idList.get(i);
		    	if(isArchive) {
		    		tableNames.add(MDHSettings.getInstance().
		    			getDynamicTableName(ServiceCatalogUtil.getInstance().getServiceArchiveTable(serviceId)));
		    	}
		    	else {
		    		tableNames.add(MDHSettings.getInstance().
		    			getDynamicTableName(ServiceCatalogUtil.getInstance().getServiceTable(serviceId)));
		    	}
		    }
		}
		
		return tableNames;
	}

	
	
	public boolean isValidResourceAndQuestion(String resourceIdStr,String questionIdStr) {
		Long resourceId = null,quesitonId = null;
		boolean isValidResourceQuestion = false;
		try {
			 resourceId = Long.valueOf(resourceIdStr);
			 quesitonId = Long.valueOf(questionIdStr);
			 isValidResourceQuestion = isValidResourceAndQuestion(resourceId,quesitonId);
		}
		catch(Exception ex) {
			ex.printStackTrace();
		}
		return isValidResourceQuestion;
	}

	
	public boolean isValidResourceAndQuestion(Long resourceId,Long quesitonId) throws Exception {
		DataObject resourceQuestionDO = getResourceQuestionsDO(resourceId);
		if(!resourceQuestionDO.isEmpty()) {
			Criteria questionCri = new Criteria(Column.getColumn("Resource_Question","QUESTIONID"),quesitonId,0);
			Iterator iter = resourceQuestionDO.getRows("Resource_Question", questionCri);
			return iter.hasNext();
		}
		return false;
	}

	
	public String getResourceQuestionNameForCriteriaKey(String apiKey) throws Exception {
		
		String[] tokens = apiKey.split("\\.");
		if(tokens.length==2) {
			String questionIdStr = tokens[1].split("_")[2];
			Long resourceId = null,quesitonId = null;
			boolean isValidResourceQuestion = false;
			try {
				 quesitonId = Long.valueOf(questionIdStr);
				 DataObject dob = getQuestionDO();
				 Criteria cri = new Criteria(Column.getColumn("Questions", "QUESTIONID"), quesitonId, 0);
	        	  Row row = dob.getRow("Questions", cri);
	        	  apiKey = (String)row.get("QUESTION");
			}
			catch(Exception ex) {
				ex.printStackTrace();
			}
		}
		return apiKey;
	}

	
	public JSONObject getQuestionOptionData(Long questionId, Long optoinId) throws Exception {
		DataObject questionDO = getQuestionDOWithOptions(questionId);
		Row questionRow = questionDO.getFirstRow("Questions");
		Long referenceType = (Long) questionRow.get("REFERENCED");
		OPTIONTYPE optionType = determineOptionType(referenceType);
		return getQuestionOption(questionDO, optoinId, optionType);
	}

	
	public Long getResourceId(Long templateId,Long questionId)throws Exception {
		SelectQuery sql = new SelectQueryImpl(Table.getTable("CatalogResource"));
		Join resJoin = new Join("CatalogResource", "ResourceTemplateMapping", new String[]{"UID"}, new String[]{"RESOURCEID"}, 2);
		Join joinResQues = new Join("CatalogResource", "Resource_Question", new String[]{"UID"}, new String[]{"CatResID"}, 2);
		sql.addJoin(resJoin);
		sql.addJoin(joinResQues);
		Criteria cri = new Criteria(Column.getColumn("ResourceTemplateMapping", "TEMPLATEID"), templateId, 0);
		cri = cri.and(new Criteria(Column.getColumn("Resource_Question", "QUESTIONID"), questionId, 0));
		sql.setCriteria(cri);
		sql.addSelectColumn(Column.getColumn("CatalogResource", "*"));
		DataObject resourceQuestionDO = DataAccessUtil.getInstance().get(sql);
		Row row = resourceQuestionDO.getFirstRow("CatalogResource");
		return (Long) row.get("UID");
	}

	
	public JSONObject getQuestionsMetaData() throws Exception {
		return getQuestionsMetaInfo(getQuestionDO());
	}

	public JSONObject getQuestionsMetaInfo(DataObject questinsDO) throws Exception {
		JSONObject returnJSONObject = new JSONObject();
		Criteria cri = new Criteria(Column.getColumn("Questions", "ISDELETED"), false, 0);
		Iterator iter = questinsDO.getRows("Questions", cri);
		while (iter.hasNext()) {
			JSONObject questionObject = new JSONObject();
			Row questionRow = (Row) iter.next();

			Long questionId = (Long) questionRow.get("QUESTIONID");
			String answerType = (String) questionRow.get("TYPE");
			String displayAnswerType = "Single Line";
			if ("select".equals(answerType)) {
				displayAnswerType = "Pick List";
			} else if ("checkbox".equals(answerType)) {
				displayAnswerType = "CheckBox";
			} else if ("radio".equals(answerType)) {
				displayAnswerType = "Radio";
			}
			String questionKey = WOTemplateUtil.getInstance().getResourceQuestionKey(answerType, questionId);

			questionObject.put("id", (Long) questionRow.get("QUESTIONID"));
			questionObject.put("display_name", (String) questionRow.get("QUESTION"));
			questionObject.put("is_encrypted", (Boolean) questionRow.get("IS_PII"));
			questionObject.put("default_value", JSONObject.NULL);
			questionObject.put("type", "String");
			questionObject.put("display_type", displayAnswerType);
			if(!("text").equals(answerType)) {
				questionObject.put("href", "/requests/questions/" + questionId + "/options");
			}

			returnJSONObject.put(questionKey, questionObject);
		}
		return returnJSONObject;
	}

	public JSONObject getResourceQuestionsMetaData(ArrayList<Long> resourceIds) throws Exception {
		JSONObject questionsJson = new JSONObject();
		SelectQuery sq = new SelectQueryImpl(Table.getTable("Resource_Question"));
		Join joinQuestions = new Join("Resource_Question", "Questions", new String[] { "QUESTIONID" },
				new String[] { "QUESTIONID" }, 2);
		sq.addJoin(joinQuestions);
		List list = new ArrayList(2);
		list.add(new SortColumn(Column.getColumn("Questions", "QUESTION"), true));
		sq.addSortColumns(list);
		sq.addSelectColumn(Column.getColumn("Questions", "*"));
		if(resourceIds != null && !resourceIds.isEmpty()) {
			Criteria cri = new Criteria(Column.getColumn("Resource_Question", "CatResID"), resourceIds.toArray(), 8);
			cri = cri.and(new Criteria(Column.getColumn("Resource_Question", "IS_DELETED"), false, 0));
			cri = cri.and(new Criteria(Column.getColumn("Questions", "ISDELETED"), false, 0));
			sq.setCriteria(cri);
		}
		return getQuestionsMetaInfo(DataAccessUtil.getInstance().get(sq));
	}

	public String getModfiedUDFDisplayNameIfHasDuplicate(String tableName, String columnName, String displayName) throws Exception {
		DataObject udfDO = ServiceDeskUtil.getInstance().getUDFDO(null);
		ArrayList<String> tableNames = new ArrayList();
		tableNames.add(MDHSettings.getInstance().getDynamicTableName("WorkOrder_Fields"));
		tableNames.add(MDHSettings.getInstance().getDynamicTableName("WorkOrder_Multi_Fields"));
		tableNames.add(MDHSettings.getInstance().getDynamicTableName("ServiceCatalog_Fields"));
		
		Criteria cri= new Criteria(Column.getColumn("ColumnAliases", "ALIASNAME"), displayName, 0, false);
		Criteria tableCri = new Criteria(Column.getColumn("ColumnAliases", "TABLENAME"), tableNames.toArray(new String[0]), 8, false);
		tableCri = tableCri.or(new Criteria(Column.getColumn("ColumnAliases", "TABLENAME"), "ServiceReq_*", 2, false));
		
		Criteria excludeCurrentField = new Criteria(Column.getColumn("ColumnAliases", "TABLENAME"), tableName, 1, false);
		excludeCurrentField = excludeCurrentField.or(new Criteria(Column.getColumn("ColumnAliases", "COLUMNNAME"), columnName, 1, false));
		cri = cri.and(tableCri);
		cri = cri.and(excludeCurrentField);
		Iterator iter = udfDO.getRows("ColumnAliases", cri);
		
		if(iter.hasNext()) {
			if(tableName.equals(MDHSettings.getInstance().getDynamicTableName("ServiceCatalog_Fields"))) {
				displayName = displayName + " (Service Common Additional Field)";
			}else {
				Long serviceId = getServiceId(tableName);
				String categoryName = getServiceName(serviceId);
				displayName = displayName + " (" + categoryName + " Additional Field)";
			}
		}
		return displayName;
	}

	public OPTIONTYPE getQuestionReferenceType(Long quesitonId) throws Exception {
		DataObject questionsDO = getQuestionDO();
		Criteria questionCri = new Criteria(Column.getColumn("Questions", "QUESTIONID"), quesitonId, 0);
		Row questionRow = questionsDO.getRow("Questions", questionCri);
		if(questionRow != null) {
			Long referenceType = (Long) questionRow.get("REFERENCED");
			return determineOptionType(referenceType);
		}
		return null;
	}

	
	public ArrayList getAllServiceTables() throws Exception {
		ArrayList tableNames = new ArrayList();
		HashMap serviceMap = (HashMap) getInstance().getActiveServiceMap();
		if (serviceMap != null && serviceMap.size()> 0) {
			ArrayList idList = new ArrayList(serviceMap.keySet());
			for (int i = 0; i < idList.size(); i++) {
				Long serviceId = (Long)idList.get(i);
				tableNames.add(getInstance().getServiceTable(serviceId));
			}
		}
		return tableNames;
	}

	public void updateQuestionOrder(Long resourceId, Long questionId, Long resQuesAssoId, Integer columnOrder, Integer columnIndex, boolean isQuestionInUse, boolean fromResourceSectionEntity) throws Exception {
		UpdateQuery updateQuery = new UpdateQueryImpl("Resource_Question");
		Criteria crit = new Criteria(Column.getColumn("Resource_Question", "QUESTION_ORDER"), columnOrder, 5);
		crit = crit.and(new Criteria(Column.getColumn("Resource_Question", "CatResID"), resourceId, 0));
		crit = crit.and(new Criteria(Column.getColumn("Resource_Question", "QUESTION_COLUMN"), columnIndex, 0));
		updateQuery.setCriteria(crit);
		Column questionOrder = Column.createOperation(Operation.operationType.SUBTRACT, Column.getColumn("Resource_Question", "QUESTION_ORDER"), 1); 
		questionOrder.setType(-5);
		updateQuery.setUpdateColumn("QUESTION_ORDER", questionOrder);
		ResourcesUtil.getInstance().update(updateQuery);
		if(isQuestionInUse) {
			UpdateQuery updateQry = new UpdateQueryImpl("Resource_Question");
			updateQry.setCriteria(new Criteria(Column.getColumn("Resource_Question", "UID"), resQuesAssoId, 0));
			updateQry.setUpdateColumn("QUESTION_COLUMN", -1);
			updateQry.setUpdateColumn("QUESTION_ORDER", -1);
			if(fromResourceSectionEntity && columnOrder.intValue() != -1) {
				updateQry.setUpdateColumn("IS_DELETED", true);
			}
			ResourcesUtil.getInstance().update(updateQry);
		}
		if(fromResourceSectionEntity) {
			return;
		}
		DataObject resDO = getInstance().getResourceQuestionsDO(resourceId);
		if(resDO.size("Resource_Question") == 1 && !isQuestionInUse) {
			SDPAPIUtil.invokeAPICall("resource_section", resourceId, EntityOperation.DELETE, null, null, null, false, ServiceDeskUtil.getInstance().getUserId(), false, null);
		} else {
			Criteria cri = new Criteria(Column.getColumn("Resource_Question", "QUESTION_COLUMN"),-1,1);
			cri = cri.and(new Criteria(Column.getColumn("Resource_Question", "QUESTIONID"),questionId,1));
			Iterator iter = resDO.getRows("Resource_Question",cri);
			if (!iter.hasNext()) {
				Criteria cr = new Criteria(Column.getColumn("CatalogResource", "UID"),resourceId, 0);
				UpdateQuery updateQry = new UpdateQueryImpl("CatalogResource");	
				updateQry.setCriteria(cr);
				updateQry.setUpdateColumn("ISDELETED", true);
				ResourcesUtil.getInstance().update(updateQry);
			}
		}
	}

	
	public ArrayList getQuestionOrderColumn(Long resID) throws Exception { 
		DataObject resDO = getInstance().getResourceQuestionsDO(resID);
		Iterator rows = resDO.getRows("Resource_Question");
		ArrayList list = new ArrayList();
		int orderCol1 = 0;
		int orderCol2 = 0;
		while (rows.hasNext()) {
			Row row = (Row) rows.next();
			if((orderCol1 < (Integer)row.get("QUESTION_ORDER")) && ((Integer)row.get("QUESTION_COLUMN") == 1)){
				orderCol1 = (Integer)row.get("QUESTION_ORDER");
			} 
			else if((orderCol2 < (Integer)row.get("QUESTION_ORDER")) && ((Integer)row.get("QUESTION_COLUMN") == 2)){
				orderCol2 = (Integer)row.get("QUESTION_ORDER");
			}
		}
		if(orderCol1 <= orderCol2) {
			list.add(1);
			list.add(orderCol1 + 1);
		}
		else if(orderCol2 == 0) {
			DataObject catres = ResourceQuestionUtil.getInstance().getServiceResourcesDO();
			Criteria crit = new Criteria(Column.getColumn("CatalogResource", "UID"), resID, 0);
			Row row = catres.getRow("CatalogResource", crit);
			if((Boolean) row.get("IS_EXPENDABLE")) {
				list.add(2);
				list.add(orderCol2 + 1);
			}
			else {
				list.add(1);
				list.add(orderCol1 + 1);
			}
		}
		else if(orderCol1 > orderCol2) {
			list.add(2);
			list.add(orderCol2 + 1);
		}
		return list;
	}

	public boolean isResourceQuestionUsedInRequest(Long resourceId, Long questionId) throws Exception {
		SelectQuery query = new SelectQueryImpl(Table.getTable("WO_Resources"));
		Join resouceMappingJoin = new Join("WO_Resources", "ResourcesQAMapping", new String[]{"UID"}, new String[]{"MAPPINGID"}, 2);
		query.addJoin(resouceMappingJoin);
		query.addSelectColumn(Column.getColumn("ResourcesQAMapping", "UID"));
		Criteria cri = new Criteria(Column.getColumn("WO_Resources", "RESOURCEID"), resourceId, 0);
		cri = cri.and(new Criteria(Column.getColumn("ResourcesQAMapping", "QUESTIONID"), questionId, 0));
		query.setCriteria(cri);
		DataObject dob = DataAccessUtil.getInstance().get(query);
		return !dob.isEmpty() && dob.containsTable("ResourcesQAMapping");
	}

	public DataObject getResourceQuestionDOForQuestion(Long[] questionIds, boolean includeInActive) throws Exception {
		DataObject qDO = ResourceQuestionUtil.getInstance().getResourceQuestionDO();
		Criteria crit = new Criteria(Column.getColumn("Resource_Question", "QUESTIONID"), questionIds, 8);
		if(!includeInActive) {
			crit = crit.and(new Criteria(Column.getColumn("Resource_Question", "IS_DELETED"), false, 0));
		}
		qDO = qDO.getDataObject("Resource_Question", crit);
		return qDO;
	}

	public void resetTheQuestionPositionInResourceAsso(Long[] questionIds) throws Exception {
		DataObject dobj = ServiceCatalogUtil.getInstance().getResourceQuestionDOForQuestion(questionIds, false);
		Iterator iter = dobj.getRows("Resource_Question");
		while (iter.hasNext()) {
			Row row = (Row) iter.next();
			Long resQuesAssoId = (Long) row.get("UID");
			Long resId = (Long) row.get("CatResID");
			Long questionId = (Long) row.get("QUESTIONID");
			ArrayList list = getQuestionOrderColumn(resId);
			row.set("QUESTION_COLUMN", list.get(0));
			row.set("QUESTION_ORDER", list.get(1));
			dobj.updateRow(row);
			
		}
		ResourcesUtil.getInstance().update(dobj);
	}

	public boolean isValidQuestion(Long quesitonId) throws Exception {
		DataObject questionsDO = getQuestionDO();
		Criteria questionCri = new Criteria(Column.getColumn("Questions", "QUESTIONID"), quesitonId, 0);
		Row questionRow = questionsDO.getRow("Questions", questionCri);
		return (questionRow != null);
	}

	public boolean isUserHasAccessForServiceBR() throws Exception{
	    return isServiceCatalogModuleEnabled() && ServiceDeskUtil.getInstance().isUserContainsRoleInAPIContext("ServiceRequestConfig");
	}

	
	public Boolean isUserSLAEnabled() throws Exception{
		String isUserSLAEnabled = GlobalConfigUtil.getInstance().getGlobalConfigValue("USER_SELECTION_ENABLED","SERVICE_SLA");
		return "true".equalsIgnoreCase(isUserSLAEnabled);
	}

	
	public JSONObject isQuestionUsedinAnyRule(Long questionId) throws Exception {
		JSONObject returnObject = null;
		JSONObject questionJson = getQuestionDetailsAsJSONObject(questionId); 
		String apiName = "resources." + WOTemplateUtil.getInstance().getResourceQuestionKey(questionJson.getString("answerType"),questionId);
		HashMap<String, HashMap<Long,String>> usageMap = WOTemplateUtil.getInstance().getRulesUsingThisField(apiName);
		StringBuilder logStrBldr = new StringBuilder();
		ArrayList<String> ruleTypeUsed = new ArrayList<>();
		ArrayList<Long> ruleIds = usageMap.containsKey("life_cycle") ? new ArrayList<> (usageMap.get("life_cycle").keySet()) : new ArrayList<> ();	
		HashMap<Long,String> lifecycles = WOTemplateUtil.getInstance().getLifeCyclesHavingField(apiName,ruleIds);		
		if(lifecycles != null && lifecycles.size() > 0) {
			ArrayList<String> lifecycleNames = new ArrayList<>();
			for(Map.Entry<Long,String> e : lifecycles.entrySet()) {
				String lcName = e.getValue()+"(#"+e.getKey()+")";
				lifecycleNames.add(lcName);
			}
			String lifecyclesStr = StringUtil.getInstance().makeString(new Vector(lifecycleNames));
			logStrBldr.append(SDResourceBundle.getI18nMsg("common.lifecycle",null)+":");
			logStrBldr.append(lifecyclesStr);					
			ruleTypeUsed.add(SDResourceBundle.getI18nMsg("common.lifecycle",null));
		}
		if(usageMap.containsKey("business_rules") || usageMap.containsKey("custom_trigger")) {
			ArrayList<String> ruleTypes = new ArrayList<>();
			ruleTypes.add("business_rules");
			ruleTypes.add("custom_trigger");
			for(int i=0; i < ruleTypes.size(); i++) {
				String ruleType = ruleTypes.get(i);
				if(usageMap.containsKey(ruleType)) {
					ArrayList<String> rules = new ArrayList<>();
					HashMap<Long,String> ruleMap = usageMap.get(ruleType);
					for(Map.Entry<Long,String> e : ruleMap.entrySet()) {
						String brName = e.getValue();
						rules.add((brName+"(#"+e.getKey()+")"));
					}
					String ruleStr = StringUtil.getInstance().makeString(new Vector(rules));
					String msg = null;
					if("business_rules".equals(ruleType)) {
						msg = SDResourceBundle.getI18nMsg("sdp.admin.leftpanel.helpdesk.rule",null);
					} else if("custom_trigger".equals(ruleType)) {
						msg = SDResourceBundle.getI18nMsg("sdp.request.externalaction.autoaction",null);
					}
					
					if(msg != null) {
						logStrBldr.append("\n"+(msg +":"));
						logStrBldr.append(ruleStr);
						ruleTypeUsed.add(msg+" (" + ruleMap.size() +")");
					}
				}
			}
		}	
		if(!ruleTypeUsed.isEmpty()) {
			String message = questionJson.getString("question") +" ("+ apiName +")" +
					"cannot be deleted as it is used in "+logStrBldr.toString(); //No I18N
			logger.log(Level.INFO,"Question delete failed: {0}", message); //No I18N
			ServiceDeskUtil.getInstance().populateSystemLog("Admin", "Questions", "Failed to delete question" + questionJson.getString("question"),message,1,3);		
			returnObject = new JSONObject();
			returnObject.put("rule_types_associated",ruleTypeUsed);
			returnObject.put("message", message);
		}
		return returnObject;
	}

	public SelectQuery getAssociatedRulesDO(Long slaId) throws Exception {

		SelectQuery query = new SelectQueryImpl(Table.getTable("WFRule"));
		Join actionMap = new Join("WFRule", "WFRule_Action_Map", new String[]{"RULEID"}, new String[]{"RULEID"}, 2);
		query.addJoin(actionMap);
		Join wfActionJoin = new Join("WFRule_Action_Map", "WFAction", new String[]{"ACTIONID"}, new String[]{"ACTIONID"}, 2);
		query.addJoin(wfActionJoin);
		Join wfslaMapping = new Join("WFAction", "RequestWFSLAUpdateAction", new String[]{"ACTIONID"}, new String[]{"ACTIONID"}, 1);
		query.addJoin(wfslaMapping);
		Join ruleGroupJoin = new Join("WFRule", "WFGroup", new String[]{"GROUPID"}, new String[]{"ID"}, 2);
		query.addJoin(ruleGroupJoin);
		Criteria criteria = new Criteria(Column.getColumn("WFRule", "RULE_TYPE"), "business_rules", 0);
		criteria = criteria.and(new Criteria(Column.getColumn("WFRule", "IS_SUBRULE"), false, 0));
		criteria = criteria.and(new Criteria(Column.getColumn("RequestWFSLAUpdateAction", "SLAID"), slaId, 0));

		// Sub-query: rules whose sub-rules update the given SLA
		SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("WFRule"));
		Join join = new Join("WFRule", "WFRule_Action_Map", new String[]{"RULEID"}, new String[]{"RULEID"}, 2);
		selectQuery.addJoin(join);

		Join actionSubruleJoin = new Join("WFRule_Action_Map", "WFActionSubRule", new String[]{"ACTIONID"}, new String[]{"ACTIONID"}, 1);
		selectQuery.addJoin(actionSubruleJoin);

		Join subruleJoin = new Join("WFActionSubRule", "WFRule", new String[]{"SUBRULEID"}, new String[]{"RULEID"}, "WFActionSubRule", "WFRULE_ALIAS", 1);
		selectQuery.addJoin(subruleJoin);

		Join subruleActionMap = new Join("WFRule", "WFRule_Action_Map", new String[]{"RULEID"}, new String[]{"RULEID"}, "WFRULE_ALIAS", "WFRULE_ACTION_MAP_ALIAS", 1);
		selectQuery.addJoin(subruleActionMap);

		Join subruleActionJoin = new Join("WFRule_Action_Map", "WFAction", new String[]{"ACTIONID"}, new String[]{"ACTIONID"}, "WFRULE_ACTION_MAP_ALIAS", "WFACTION_ALIAS", 1);
		selectQuery.addJoin(subruleActionJoin);

		Join subruleslaMapping = new Join("WFAction", "RequestWFSLAUpdateAction", new String[]{"ACTIONID"}, new String[]{"ACTIONID"}, "WFACTION_ALIAS", "REQUESTWFSLAUPDATEACTION_ALIAS", 1);
		selectQuery.addJoin(subruleslaMapping);

		Criteria subRuleCriteria = new Criteria(Column.getColumn("WFRULE_ALIAS", "RULE_TYPE"), "business_rules", 0);
		subRuleCriteria = subRuleCriteria.and(new Criteria(Column.getColumn("WFRULE_ALIAS", "IS_SUBRULE"), true, 0));
		subRuleCriteria = subRuleCriteria.and(new Criteria(Column.getColumn("REQUESTWFSLAUPDATEACTION_ALIAS", "SLAID"), slaId, 0));
		selectQuery.setCriteria(subRuleCriteria);

		selectQuery.addSelectColumn(Column.getColumn("WFRule", "RULEID"));
		DerivedColumn derivedColumn = new DerivedColumn("RULEID", selectQuery);

		Criteria criteria2 = new Criteria(Column.getColumn("WFRule", "RULEID"), derivedColumn, 8);
		query.setCriteria(criteria.or(criteria2));
		return query;
	}

	public Integer getAssociatedRulesCount(Long slaId) throws Exception {
		if (slaId != null) {
			SelectQuery query = getAssociatedRulesDO(slaId);
			query.addSelectColumn(Column.getColumn("WFRule", "RULEID").distinct().count());
			Long count = DButilities.getInstance().executeAndGetCountFromDB(query, 1);
			return Math.toIntExact(count);
		}
		return 0;

	}

	public Boolean isServiceSLA(Long slaId) throws Exception {
		DataObject slaDO = (DataObject)SDCacheUtil.getFromCache("SERVICE_SLA");
		if(null == slaDO) {
		ArrayList tablesList = new ArrayList();
		tablesList.add("SLADefinition");
		SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("SLADefinition"));
		sql.addSelectColumn(Column.getColumn("SLADefinition", "SLAID"));
		sql.setCriteria(new Criteria(Column.getColumn("SLADefinition", "ISSERVICESLA"), Boolean.TRUE, 0));
		slaDO = DataAccessUtil.getInstance().get(sql);
		SDCacheUtil.addToCache("SERVICE_SLA", slaDO, tablesList);
		}
		Row row = slaDO.getRow("SLADefinition", new Criteria(Column.getColumn("SLADefinition", "SLAID"), slaId, 0));
		return row != null;
	}

	public DataObject getServiceDefinitionDetails() throws Exception {
		DataObject serviceDO = (DataObject)CacheUtil.getFromCache("SERVICE_CATEGORY_DETAILS");
		if(null == serviceDO) {
			synchronized (this) {
				serviceDO = (DataObject)CacheUtil.getFromCache("SERVICE_CATEGORY_DETAILS");
				if(null == serviceDO) {
					SelectQuery sql = new SelectQueryImpl(Table.getTable("ServiceDefinition"));
					sql.addSelectColumn(Column.getColumn("ServiceDefinition", "SERVICEID"));
					sql.addSelectColumn(Column.getColumn("ServiceDefinition", "NAME"));
					sql.addSelectColumn(Column.getColumn("ServiceDefinition", "CIID"));
					sql.addSelectColumn(Column.getColumn("ServiceDefinition", "ISDELETED"));
					serviceDO = DataAccessUtil.getInstance().get(sql);
					List<String> tableList = new ArrayList<String>();
					
					tableList.add("ServiceDefinition");
					CacheUtil.addToCache("SERVICE_CATEGORY_DETAILS", serviceDO, tableList);
				}
			}
		}
		return serviceDO;
	}
    


}
