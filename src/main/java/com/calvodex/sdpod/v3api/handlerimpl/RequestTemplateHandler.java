/*
 * Serves the request template entity of the v3 API by reusing the internal v3 template calls and
 * reshaping their output. isAuthorized and getBaseCriteriaForAllowedValues decide who may see a
 * template and which templates a request, request task template or SLA association may pick.
 * convertToJSON reissues an internal GET and then trims the returned template to the caller's user
 * type and layout, with the help of removeInvalidFieldAndGetFieldNames and
 * getUnwantedFieldsForReq. add writes through an internal v3 add call and then reloads the
 * template with get. The two history hooks scope audit records by the "module" value in the
 * request's input JSON.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.workorder.util.WorkOrderOperationUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.message.MessageType;
import com.calvodex.sdpod.v3api.utils.RequestMaintenanceUtil;
import com.calvodex.servicedesk.sdpapi.v2.util.SDPAPIV2Util;
import com.calvodex.servicedesk.template.request_templates.RequestTemplateAPIHandler;
import com.calvodex.servicedesk.utils.RequestTemplateCacheUtil;
import com.calvodex.servicedesk.utils.RequestTemplateQueryUtil;
import com.calvodex.servicedesk.utils.ServiceCatalogUtil;
import com.calvodex.servicedesk.utils.ServiceTemplateUtil;
import com.calvodex.servicedesk.v3api.utils.InlineImageUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import com.calvodex.servicedesk.workorder.approval.util.RequestMLAUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Template-specific handler on top of AdminEntityHandler; most methods call the parent first and
 * then narrow or rewrite its result.
 */
public class RequestTemplateHandler extends AdminEntityHandler {

    private static Logger logger = Logger.getLogger(RequestTemplateHandler.class.getName());
    /**
     * JSON keys read from, or removed from, the template object returned by the internal GET in
     * convertToJSON.
     */
    private static final String SECTIONS = "sections";
    private static final String REQUESTER_LAYOUT = "requester_layout";
    private static final String USER_GROUPS = "user_groups";
    private static final String SUPPORT_GROUPS = "support_groups";
    private static final String APPROVAL_CONFIGURATIONS = "approval_configurations";
    private static final String TASK_CONFIGURATIONS = "task_configurations";
    private static final String LAYOUTS = "layouts";

    public RequestTemplateHandler(Entity entity) {
        super(entity);
    }

    @Override
    public boolean isAuthorized(AuthInfo info, JSONArray definedRoles, EntityBeanObject eob, APIRequest apiRequest) throws Exception
    {
        // The parent's verdict is the default answer, but some branches below return true or false
        // without it.
        Boolean authorized = super.isAuthorized(info,definedRoles,eob,apiRequest);
        // An SDAdmin whose input JSON has "for" set to preview_template gets the parent's verdict
        // directly, before any media or request checks. optString yields an empty string when the
        // key is absent, so that case falls through.
        if(HdServiceDeskUtil.getInstance().isUserContainsRoleInAPIContext("SDAdmin") && apiRequest.inputData.getInputJSON() != null){
            String forParam = apiRequest.inputData.getInputJSON().optString("for");
            if(forParam != null && "preview_template".equals(forParam)){
                return authorized;
            }
        }
        // Media requests are decided entirely in this block, and the parent verdict only counts
        // when the media hangs off a request.
        if(info != null && info.referringField != null && info.referringField.getRefEntityName().equals("media")){
            if(info.parentInfo != null && info.parentInfo.getParentEntity() != null && "request"
                .equals(info.parentInfo.getParentEntity().getName())){
                return authorized;
            }
            // Incident or service config roles are enough when no parent id is given. Otherwise
            // access is granted only if a GET of that parent id on this entity, as the same user,
            // ends in SUCCESS; every other case ends in false.
            if(ServiceDeskUtil.getInstance().isUserContainsRole("IncidentRequestConfig") ||
                    ServiceDeskUtil.getInstance().isUserContainsRole("ServiceRequestConfig")){
                if(apiRequest.navigationInfo.getParentId() == null){
                    return true;
                }
                APIRequest apiRequest1 = SDPAPIUtil.invokeGetAPI(entity.getName(),apiRequest.navigationInfo.getParentId(),null,apiRequest.userId,false,false,false,null);
                if(apiRequest1.result.er.getFinalStatus() == MessageType.SUCCESS){
                    return true;
                }
            }
            return false;
        }
        Long parentID = null;
        String  parentEntity = null ;
        NavigationInfo navInfo = info.parentInfo;
        if(navInfo != null){
            parentID = navInfo.getParentId();
            parentEntity = navInfo.getParentEntity() != null ? navInfo.getParentEntity().getName() : null;
            Long templateID = null;
            // For the allowed-values convenience operation, the template id arrives as the
            // operation parameter string and is parsed to a Long. For other calls it is the
            // request's entity id.
            if(apiRequest.convenienceOperationName != null
                    && PreDefaultEntityHandler.DefaultOperations.getOperation(apiRequest.convenienceOperationName)
                                            == PreDefaultEntityHandler.DefaultOperations.ALLOWED_VALUES) {
                templateID = (apiRequest.convenienceOperationParam != null) ? Long.parseLong(apiRequest.convenienceOperationParam)
                        : null;
            }
            else {
                templateID = apiRequest.entityId;
            }
            if(templateID != null && parentEntity != null) {

                // A request parent with no id means a new request is being formed, so the service
                // catalog availability check for this user replaces the parent's verdict.
                if ("request".equals(parentEntity) && parentID == null) {
                    authorized = ServiceCatalogUtil.getInstance().checkTemplateAvailability4User(templateID);
                }
            }

        }
        return authorized;
    }

    @Override
    public Criteria getBaseCriteriaForAllowedValues(Criteria crit, Entity referringEntity, Field referringField, Long referringEntityId, JSONObject thisEntityJSON, ArrayList<Long> currentValueInDB,APIRequest apiRequest) throws Exception {
        // Every branch below ANDs onto this parent criteria, or uses its own criteria when the
        // parent returns null.
        Criteria baseCriteria =  super.getBaseCriteriaForAllowedValues(crit, referringEntity, referringField, referringEntityId, thisEntityJSON, currentValueInDB,apiRequest);
        String forParam = null;

        Boolean.valueOf(false);
        if(apiRequest != null){
            forParam = apiRequest.inputData.getContextParam();
            // For technicians filtering a list view or advanced search, the options are the user's
            // permitted templates excluding the TEMPLATENAME "Default Service Item" row, plus
            // non-catalog templates only when the catalog module is off. It returns early, so the
            // request rules below never apply to those filters.
            if(("list_view_filter".equals(forParam) || "advanced_search_filter".equals(forParam)) && HdServiceDeskUtil.getInstance().isTechnicianCheck(apiRequest.userId)){
                Criteria cri = new Criteria(Column.getColumn("RequestTemplate_List", "TEMPLATENAME"), "Default Service Item", 1);
                cri = cri.and(RequestTemplateQueryUtil.getInstance().getUserCriteriaForTemplates(apiRequest.userId));
                if(!ServiceCatalogUtil.getInstance().isServiceCatalogModuleEnabled()){
                    cri = cri.and(new Criteria(Column.getColumn("RequestTemplate_List", "IS_CATALOG_TEMPLATE"), Boolean.valueOf(false), 0));
                }
                baseCriteria = baseCriteria == null ? cri : baseCriteria.and(cri);
                return baseCriteria;
            }
        }
        // Applies when a request or request task template refers to templates, unless the context
        // is listview_criteria. forParam stays null when apiRequest is null, and that also passes
        // this test.
        if(("request".equalsIgnoreCase(referringEntity.getName()) || "request_task_template".equalsIgnoreCase(referringEntity.getName())) && !"listview_criteria".equals(forParam)){
            // Base pick-list rule: conditions on ISDELETED and on STATUS against "INACTIVE" keep
            // deleted and inactive templates out.
            Criteria cri = new Criteria(Column.getColumn("RequestTemplate_List", "ISDELETED"), Boolean.valueOf(false), 0);
            cri = cri.and(new Criteria(Column.getColumn("RequestTemplate_List", "STATUS"), "INACTIVE", 1));
            // System users and request task templates skip the per-user template scope. Other
            // users are limited to templates allowed for the user in the API context.
            if(!ServiceDeskUtil.getInstance().isSystemUserInAPI() && !"request_task_template".equalsIgnoreCase(referringEntity.getName())) {
                Criteria allowedTemplatesCriteria = RequestTemplateQueryUtil.getInstance().getUserCriteriaForTemplates(ServiceDeskUtil.getInstance().getUserIdFromAPIContext());
                // When editing an existing request, its current work order template is OR-ed into
                // the user scope. This keeps that template listed even if the user could not
                // otherwise pick it.
                if(referringEntityId != null) {
                    Long woTemplateId = ServiceTemplateUtil.getInstance().getTemplateForWorkOrder(referringEntityId.toString());
                    if(woTemplateId != null) {
                        allowedTemplatesCriteria = allowedTemplatesCriteria.or(new Criteria(Column.getColumn("RequestTemplate_List","TEMPLATEID"),woTemplateId,0));
                    }
                }
                cri = cri.and(allowedTemplatesCriteria);
            }
            
            // A template qualifies when its PARENT_SERVICE is null or is one of the active
            // services. With no active services, only the null condition remains.
            ArrayList<Long> serviceIds = ServiceCatalogUtil.getInstance().getActiveServiceIds();
            Criteria categoryActiveCri = new Criteria(Column.getColumn("RequestTemplate_List", "PARENT_SERVICE"), null, 0);
            if(!serviceIds.isEmpty()) {
                categoryActiveCri = categoryActiveCri.or(Column.getColumn("RequestTemplate_List", "PARENT_SERVICE"), serviceIds.toArray(), 8);
            }
            cri = cri.and(categoryActiveCri);
            cri = cri.and(new Criteria(Column.getColumn("RequestTemplate_List", "TEMPLATENAME"), "Default Service Item", 1));

            boolean templatesNotAllowed = false;
            Long currValInDB = null;
            // Only runs for an existing request that already has a stored template, and only acts
            // if that template is a catalog template.
            if(referringEntityId != null && currentValueInDB != null && currentValueInDB.size() > 0) {

                currValInDB = currentValueInDB.get(0);
                if(ServiceCatalogUtil.getInstance().isCatalogTemplate(currValInDB)) {
                    DataObject dataObject = WorkOrderOperationUtil.getInstance().getWorkOrderBaseDO(referringEntityId);
                    Long statusId = (Long) dataObject.getFirstValue("WorkOrderStates", "STATUSID");
                    // In a pending status, allowedType becomes "incident" if the request may be
                    // converted to an incident, and "service" if no level-one approval exists and
                    // the catalog is on. It becomes "all" when both hold. For example, a
                    // convertible request with no approval and the catalog on gets "all", so no
                    // IS_CATALOG_TEMPLATE condition is added.
                    if(HdServiceDeskUtil.getInstance().getIsPending(statusId)) {
                        String allowedType = null;
                        if(WorkOrderOperationUtil.getInstance().isSRAllowedToConvertAsIncident(referringEntityId, dataObject, ServiceDeskUtil.getInstance().getUserIdFromAPIContext())) {
                            allowedType = "incident";
                        }
                         if(!RequestMLAUtil.getInstance().hasAnyoneApprovedLevelOne(referringEntityId) && ServiceCatalogUtil.getInstance().isServiceCatalogModuleEnabled()) {
                            allowedType = allowedType == null ? "service" : "all";
                        }
                        if(allowedType == null) {
                            templatesNotAllowed = true;
                        }
                        else if("incident".equals(allowedType)) {
                            cri = cri.and(new Criteria(Column.getColumn("RequestTemplate_List", "IS_CATALOG_TEMPLATE"), Boolean.valueOf(false), 0));
                        }
                        else if("service".equals(allowedType)) {
                            cri = cri.and(new Criteria(Column.getColumn("RequestTemplate_List", "IS_CATALOG_TEMPLATE"), Boolean.valueOf(true), 0));
                        }
                        // The stored template is OR-ed in front of the narrowed criteria, so the
                        // request's current template stays selectable whatever allowedType limits.
                        Criteria existingTemplateCri = new Criteria(Column.getColumn("RequestTemplate_List", "TEMPLATEID"), currValInDB, 0);
                        cri = existingTemplateCri.or(cri);
                    }
                    else {
                        templatesNotAllowed = true;
                    }
                }
            }
            else if(!ServiceCatalogUtil.getInstance().isServiceCatalogModuleEnabled()){
                cri = cri.and(new Criteria(Column.getColumn("RequestTemplate_List", "IS_CATALOG_TEMPLATE"), Boolean.valueOf(false), 0));
            }
            // This replaces the whole criteria, including the OR with the stored template, with a
            // single TEMPLATEID condition on -1. It covers a catalog template outside a pending
            // status, or a pending one with no allowed type.
            if(templatesNotAllowed) {
                cri = new Criteria(Column.getColumn("RequestTemplate_List", "TEMPLATEID"), Integer.valueOf(-1), 0);
            }
            if (baseCriteria != null){
                baseCriteria = baseCriteria.and(cri);
            }
            else{
                baseCriteria = cri;
            }
        }

        // For SLA associations only catalog templates are offered, minus those already tied to the
        // grandparent SLA. This reads the grandparent info whenever navigation info is present.
        if ("service_template_sla_association".equals(referringEntity.getName())){

            Criteria isServiceTemplateCrit = new Criteria(Column.getColumn("RequestTemplate_List", "IS_CATALOG_TEMPLATE"), Boolean.TRUE, 0);
            baseCriteria = baseCriteria == null ? isServiceTemplateCrit : baseCriteria.and(isServiceTemplateCrit);
            if(apiRequest.navigationInfo != null){

                NavigationInfo grandParentInfo = apiRequest.navigationInfo.getGrandParentInfo();
                if("sla".equals(grandParentInfo.getParentEntity().getName())){
                    Long slaId = grandParentInfo.getParentId();
                    List<Long> associatedTemplates = ServiceTemplateUtil.getInstance().getAssociatedTemplates(slaId);
                    if(associatedTemplates.size() > 0){
                        Criteria excludeTemplatesCrit = new Criteria(Column.getColumn("RequestTemplate_List", "TEMPLATEID"), associatedTemplates.toArray(),9);
                        baseCriteria = baseCriteria.and(excludeTemplatesCrit);
                    }
                }

            }


        }
        return baseCriteria;
    }

    @Override
    protected String[] getFieldsForAllowedValues(){
        // The field set depends on the parent entity of the request held in APIContext. A request
        // parent gets display fields such as icon and service_category, and an SLA association
        // gets the inactive flag.
        APIRequest request = APIContext.getAPIRequest();
        if(request.navigationInfo != null && request.navigationInfo.getParentEntity() != null){
            String parentEntityName =  request.navigationInfo.getParentEntity().getName();
            if("request".equals(parentEntityName)){
                return new String[]{"id", "name", "description", "is_service_template", "icon", "service_category"};
            }
            else if("service_template_sla_association".equals(parentEntityName)){
                return new String[]{"id", "name", "service_category","inactive"};
            }
        }
        return super.getFieldsForAllowedValues();
    }

    @Override
    protected void handleSortField(ListInfo input, SelectQuery query) throws Exception {
        // When the reorder check throws, the error is logged and sorting proceeds as if custom
        // ordering were off.
        boolean customOrdered = false;
        try{
            if(ServiceCatalogUtil.getInstance().isReorderEnabled()){
                customOrdered = true;
            }
        } catch (Exception e){
            logger.log(Level.SEVERE, e.getMessage(), e);
        }

        String sortField = input.getSortField();

        JSONArray sortFields = input.getSortFields();
        // With custom ordering on, sort_index becomes the default only when neither a single sort
        // field nor a sort field list was given. An explicit sort is kept as it is.
        if(customOrdered){
            // default for reordered entries
            if(sortField == null && (sortFields == null || sortFields.length() == 0)){
                input.setSortField("sort_index");
            }
        }
        else{
            // Without custom ordering, sort_index has no meaning. So sort_index maps to name, and
            // service_category.sort_index maps to service_category.name.
            if("service_category.sort_index".equals(sortField)){
                input.setSortField("service_category.name");
            }
            if("sort_index".equals(sortField)){
                input.setSortField("name");
            }
            // The same mapping is applied to each entry of the multi-field sort list, editing the
            // JSON objects inside the list in place.
            for(int i = 0 ; sortFields != null && i < sortFields.length();i++){
                JSONObject obj = sortFields.getJSONObject(i);
                Object objName = obj.get("field");
                String fieldName = objName.toString();
                if("service_category.sort_index".equals(fieldName)){
                    obj.put("field", "service_category.name");
                }
                if("sort_index".equals(fieldName)){
                    obj.put("field", "name");
                }

            }
        }

        // The parent builds the query's ordering from the rewritten sort settings.
        super.handleSortField(input, query);
    }

    /**
     * Builds the GET response from an internal v3 GET rather than from dobj; dobj only supplies
     * the template id. Without a RequestTemplate_List table it throws 4001, and a non-200 internal
     * reply throws 4001 with that reply's message.
     */
    public EntityBeanObject convertToJSON(APIRequest apiRequest, DataObject dobj) throws Exception
    {
        EntityBeanObject entityBean = EntityBeanObject.getNewBeanObject(entity);
        NavigationInfo navInfo = apiRequest.navigationInfo;
        Long parentID = navInfo != null ? navInfo.getParentId() : null;
        if (dobj.containsTable("RequestTemplate_List")) {
            Long id = (Long) dobj.getFirstValue("RequestTemplate_List", "TEMPLATEID");
            HashMap entityMap = new HashMap();
            String templateStr = null;

            // Under a request with an id, the call goes to request_template_request with the
            // request id and the reply carries an array under request_templates. Under a
            // request_maintenance parent, access to the template is checked first (4002 on
            // failure). Every other case asks request_templates by template id and gets a single
            // object under request_template.
            if (navInfo != null && navInfo.getParentEntity() != null && navInfo.getParentEntity().getName().equals("request") && parentID != null) {
                entityMap.put("entity", "request_template_request");
                entityMap.put("id", parentID);
                templateStr = "request_templates";
            } else if (navInfo != null && navInfo.getParentEntity() != null && navInfo.getParentEntity().getName().equals("request_maintenance") && parentID != null) {
                if(!RequestMaintenanceUtil.getInstance().checkMaintenanceAccessForTemplate(parentID, id)){
                    throw new SDPAPIException(4002);
                }
                entityMap.put("entity", "request_template_maintenance");
                entityMap.put("id", id);
                templateStr = "request_templates";
            } else {
                entityMap.put("entity", "request_templates");
                entityMap.put("id", id);
                templateStr = "request_template";
            }
            LinkedList inputLinkedList = new LinkedList();
            inputLinkedList.add(entityMap);

            JSONObject templateInfo = null;
            JSONObject templateDetails = SDPAPIV2Util.getInstance().makeInternalAPIV3Call("GET", inputLinkedList, null);
            JSONObject response = templateDetails != null ? templateDetails.optJSONObject("response_status") : null;
            JSONArray responseMsg = response != null ? response.optJSONArray("messages") : null;
            JSONObject msg = null;
            if (responseMsg != null) {
                msg = responseMsg.optJSONObject(0);
            }
            // Only a first response message with status_code "200" counts as success.
            if (msg != null && msg.optString("status_code").equals("200")) {
                if (templateDetails.has(templateStr))
                {
                    // The single-object key yields the template directly, and the array keys yield
                    // their first element.
                    if (templateStr.equals("request_template")) {
                        templateInfo = templateDetails.optJSONObject(templateStr);
                    } else {
                        JSONArray templateInfoArr = templateDetails.optJSONArray(templateStr);
                        if (templateInfoArr != null) {
                            templateInfo = templateInfoArr.optJSONObject(0);
                        }
                    }
                    Long userId = ServiceDeskUtil.getInstance().getUserIdFromAPIContext();
                    // Without a user in the API context, the system user's type decides the
                    // trimming below.
                    if (userId == null) {
                        userId = HdServiceDeskUtil.getInstance().getSystemUser();
                    }
                    String userType = ServiceDeskUtil.getInstance().getUserType(userId);
                    JSONArray all_layouts = templateInfo != null ? templateInfo.optJSONArray(LAYOUTS) : null;
                    JSONObject requestInfo = templateInfo != null ? templateInfo.optJSONObject("request") : null;
                    JSONArray sections = null;
                    Set fieldArray = null;
                    boolean isRequester = false;

                    if (navInfo != null && navInfo.getParentEntity() != null && navInfo.getParentEntity().getName().equals("request")) // rewrites inline image and icon URLs for the request view
                    {
                        NavigationInfo modifiedNavInfo = new NavigationInfo(navInfo.getParentEntity(), null, navInfo.getRefField(), navInfo.getGrandParentInfo());
                        // This path is the base for both the inline image URLs in the description
                        // and the icon content-url.
                        String reqPath = SDPAPIUtil.constructPath(modifiedNavInfo, entity, null, id.toString(),"", false);
                        if(requestInfo.has("description")) {
                            JSONObject descContent = requestInfo.getJSONObject("description");
                            descContent.putOpt("content", InlineImageUtil.getInstance().convertTemplateToAllowedValuesUrl(descContent.optString("content"), reqPath));
                        }
                        if (templateInfo.has("icon") && (templateInfo.optJSONObject("icon") != null) && templateInfo.optJSONObject("icon").has("id")) {
                            JSONObject icon = templateInfo.getJSONObject("icon");
                            // The icon URL is formed as "/api/v3" + path + "/images/" + icon id.
                            icon.put("content-url", "/api/v3" + reqPath + "/images/" + icon.get("id"));
                        }
                    }

                    // Technicians lose the requester layout, the group, approval and task
                    // configurations, and the creator fields before the copy.
                    if ("Technician".equals(userType) && templateInfo != null) {

                        //Removing Requester Layout when the user is technician
                        if (all_layouts != null) {
                            // The index from getLayoutIndex is passed straight to remove.
                            int req_index = RequestTemplateAPIHandler.getInstance().getLayoutIndex(all_layouts, REQUESTER_LAYOUT);
                            all_layouts.remove(req_index);
                        }
                        templateInfo.remove(USER_GROUPS);
                        templateInfo.remove(SUPPORT_GROUPS);
                        templateInfo.remove(APPROVAL_CONFIGURATIONS);
                        templateInfo.remove("created_by");
                        templateInfo.remove("created_time");
                        templateInfo.remove(TASK_CONFIGURATIONS);
                    }
                    else if ("Requester".equals(userType)){
                        isRequester = true;
                    }

                    // The first layout whose name contains the lowercased user type is used. For
                    // example, user type "Requester" matches "requester_layout". Its sections are
                    // cleaned of site fields and their field names collected.
                    if (all_layouts != null) {
                        for (int i = 0; i < all_layouts.length(); i++) {

                            JSONObject layout = all_layouts.optJSONObject(i);
                            String layout_name = layout != null ? layout.optString("name") : null;
                            if (layout_name != null && layout_name.contains(userType.toLowerCase())) {
                                sections = layout.optJSONArray(SECTIONS);
                                if (sections != null) {
                                    fieldArray = removeInvalidFieldAndGetFieldNames(sections);
                                }
                                break;
                            }
                        }
                    }

                    // Only requesters whose layout had sections get request keys trimmed, down to
                    // the fields in that layout.
                    if(fieldArray != null && isRequester && requestInfo != null) {
                        Set<String> unwantedFields = new HashSet<>();
                        getUnwantedFieldsForReq(requestInfo, fieldArray, unwantedFields);

                        Iterator itr = unwantedFields.iterator();
                        JSONObject udfRequestObj = requestInfo.optJSONObject("udf_fields");
                        while (itr.hasNext()) {
                            String field = (String)itr.next();
                            // Keys starting with udf_ live inside the udf_fields object, so they
                            // are removed there, and the object is dropped once it is empty.
                            if(field.startsWith("udf_")) {
                                if(udfRequestObj != null) {
                                    udfRequestObj.remove(field);
                                }
                            }
                            else {
                                requestInfo.remove(field);
                            }
                        }
                        if(udfRequestObj != null && udfRequestObj.length() == 0) {
                            requestInfo.remove("udf_fields");
                        }
                    }

                    if(templateInfo != null) {
                        // Every top-level key of the trimmed template is copied into the bean,
                        // then merged into a fresh bean for the response.
                        Iterator itr = templateInfo.keySet().iterator();
                        while (itr.hasNext()) {
                            String key = (String) itr.next();
                            entityBean.put(key, templateInfo.get(key));
                        }
                    }
                }
                EntityBeanObject newBean = EntityBeanObject.getNewBeanObject(entity);
                newBean.merge(entityBean);
                return newBean;
            }
            logger.log(Level.INFO, "Error occurred while fetching template details using internal API call");
            // Reached on any non-200 reply; the first message's text becomes the error message.
            String errorMsg = msg.get("message").toString();
            throw new SDPAPIException(errorMsg,4001);
        }
        logger.log(Level.INFO, "Invalid DataObject - Request template details cannot be found");
        throw new SDPAPIException(4001);
    }

    /**
     * Walks every field of every section, drops site fields when sites are disabled, and returns
     * the set of field names seen. The sections array and its field arrays are edited in place, so
     * the caller's layout JSON changes too.
     */
    public Set removeInvalidFieldAndGetFieldNames(JSONArray sections) throws Exception
    {
        Set<String> fieldArray = new HashSet<>();

        for(int j=0;j<sections.length();j++){

            JSONObject section = sections.optJSONObject(j);
            JSONArray fields = section != null ? section.optJSONArray("fields") : null;
            if(fields != null) {
                for (int i = 0; i < fields.length(); i++) {
                    JSONObject field = fields.optJSONObject(i);
                    String fieldName = field != null ? field.optString("name") : null;
                    if (fieldName != null &&  fieldName.equalsIgnoreCase("site")) {
                        Boolean siteCheck = ServiceDeskUtil.getInstance().isSiteEnabled();
                        if (!siteCheck) {
                            // A site field that is alone in its section takes the whole section
                            // with it; otherwise only the field is removed. The index is stepped
                            // back in both cases.
                            if(fields.length() == 1) {
                                sections.remove(j);
                                // stay on the same index so the next section is not skipped
                                j--;
                            }
                            else {
                                fields.remove(i);
                                // stay on the same index so the next field is not skipped
                                i--;
                            }
                        }
                    }
                    // The name is still collected after a site field is removed, because fieldName
                    // was read before the removal.
                    if(fieldName != null && !fieldArray.contains(fieldName)) {
                        fieldArray.add(fieldName);
                    }
                }
            }
        }
        logger.log(Level.FINE,"valid fields in entity GET for request template : {0}",new Object[]{fieldArray});
        return fieldArray;
    }

    /**
     * Adds to unwantedFields each key of requestObj that is not a layout field name. It recurses
     * into udf_fields and checks its keys against the same set, so "udf_fields" itself is never
     * added. The caller tells the two kinds apart by the udf_ prefix.
     */
    public void getUnwantedFieldsForReq(JSONObject requestObj, Set fieldArray, Set unwantedFields) throws Exception
    {
        Iterator fieldItr = requestObj.keySet().iterator();
        while (fieldItr.hasNext())
        {
            String field = (String)fieldItr.next();
            if(field != null && field.equals("udf_fields")) {
                JSONObject udfFieldObj = requestObj.optJSONObject("udf_fields");
                if(udfFieldObj != null) {
                    getUnwantedFieldsForReq(udfFieldObj,fieldArray, unwantedFields);
                }
            }
            else if(field != null && !fieldArray.contains(field)) {
                unwantedFields.add(field);
            }
        }
    }

    /**
     * A template is added as it is read: through the v2 template module, whose
     * RequestTemplateAPIHandler.addTemplate writes it with its layouts.
     */
    @Override
    public void add(APIRequest apiRequest) {
        // Any failure, including the SDPAPIException thrown below, ends in recordFailure instead
        // of escaping.
        try {
            HashMap entityMap = new HashMap();
            entityMap.put("entity", "request_templates");
            LinkedList navigation = new LinkedList();
            navigation.add(entityMap);
            // The current bean is copied into new JSON and wrapped under "request_templates", the
            // shape the internal add call reads.
            JSONObject input = new JSONObject().put("request_templates", new JSONObject(apiRequest.inputData.getCurrentBeanObject().toString()));
            JSONObject added = SDPAPIV2Util.getInstance().makeInternalAPIV3Call("add", navigation, input);
            JSONArray templates = added.optJSONArray("request_templates");
            // A reply without the request_templates array is a failure. Its first message text, or
            // an empty string when there are no messages, becomes a 4000 error.
            if (templates == null) {
                JSONArray messages = added.getJSONObject("response_status").optJSONArray("messages");
                throw new SDPAPIException(messages == null ? "" : messages.getJSONObject(0).optString("message"), 4000);
            }
            Long id = templates.getJSONObject(0).getLong("id");
            // The new id is set on the request before get(id) loads the stored template as the
            // response data.
            apiRequest.entityId = id;
            apiRequest.er.setData(get(id));
            apiRequest.er.addMessages(new EntityMessages(id));
        } catch (Exception e) {
            recordFailure(apiRequest, e);
        }
    }

    /**
     * Supplies the full template DataObject from the template cache instead of a database query.
     */
    public DataObject getFromCache() throws Exception {
        return RequestTemplateCacheUtil.getInstance().getAllTemplatesDOFromCache();
    }

    @Override
    protected void handleSortField(ListInfo input, DataObject dobj) throws Exception {
        // When an explicit sort field list is given, nothing is sorted here; only a request
        // without one gets the parent's default ordering.
        JSONArray sortFields = input.getSortFields();
        if(sortFields == null || sortFields.isEmpty()) {
            super.handleSortField(input, dobj);
        }
    }

    @Override
    protected Criteria getHistoryScopeCriteria(NavigationInfo navigationInfo) throws Exception {
        Criteria crit = super.getHistoryScopeCriteria(navigationInfo);
        JSONObject inputData = APIContext.getAPIRequest().inputData.getInputJSON();
        // getString throws when the input JSON has no "module" key, so history calls must send it.
        String module = inputData.getString("module");
        Criteria moduleCrit = null;
        // Limits audit history to the sent module, combined with the parent's scope through
        // mergeCriteria.
        moduleCrit = new Criteria(Column.getColumn("AdminAuditHistory","MODULE"),module,0);
        return SDPAPIUtil.mergeCriteria(crit,moduleCrit);
    }

    protected Criteria getCriteriaForHistoryRecords(){
        APIRequest apiRequest = APIContext.getAPIRequest();
        // History records default to catalog templates. Only module "incident" switches to
        // non-catalog, for example "incident" gives "false" while "service" or no input JSON gives
        // "true".
        String is_catalog ="true";
        String module= null;
        if(apiRequest.inputData.getInputJSON() != null){
            module = apiRequest.inputData.getInputJSON().getString("module");
        }
        if(module != null && module.equals("incident") ){
            is_catalog = "false";
        }
        Criteria crit = null;
        // The flag is compared as the string "true" or "false", not as a Boolean as in the
        // allowed-values criteria.
        crit = new Criteria(
                Column.getColumn("RequestTemplate_List","IS_CATALOG_TEMPLATE"),is_catalog,0
        );
        return  crit;
    }

}
