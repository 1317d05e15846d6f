/*
 * Serves the service-category entity of the API. It narrows list and allowed-value queries by
 * template-related filter names, picks a default sort, and turns a request_templates search into a
 * set of matching category ids. After the parent builds a list page, it can add a synthetic
 * "Others" category with id -1 for templates that have no category, placed by its stored sort
 * index. getCriteriaForFilterName is shared by list filtering and allowed-value filtering; only
 * the allowed-value path passes a referring entity name, which decides whether category ids are
 * restricted further. It also resolves a referenced category by id or name for writes and builds
 * partial beans from the cached service-definition data.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.servicedesk.utils.RequestTemplateCacheUtil;
import com.calvodex.servicedesk.utils.ServiceCatalogUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ServiceCategoryHandler extends DefaultEntityHandler {
    public ServiceCategoryHandler(Entity entity) {
        super(entity);
    }

    /**
     * The referring entity name is passed as null, so list filtering only adds the not-deleted
     * condition and never the active-template id restriction. Any failure is printed and the
     * parent's criteria is returned unchanged.
     */
    protected Criteria getFilterCriteria(SelectQuery sq,ListInfo input, NavigationInfo navigationInfo) throws SDPAPIException {
		Criteria cri = super.getFilterCriteria(sq, input,navigationInfo);
		try {
			cri = getCriteriaForFilterName(cri, input.getFilterName(), null);
		}catch(Exception ex){
			ex.printStackTrace();
		}
		return cri;
    }

    /**
     * Takes the list built by the parent and, for the hasIncidentTemplates and hasMergedTemplates
     * filters, may add an "Others" category bean whose name, description and image come from
     * global config values.
     */
    protected JSONArray converToJSONArray(APIRequest apiRequest, SelectQuery query, ListInfo listInfo) throws Exception {
        JSONArray list = super.converToJSONArray(apiRequest, query, listInfo);
        // When the list info has no filter name, the "name" key of the request's filter_by JSON is
        // used instead; if neither exists, nothing is added.
        String fileterName = listInfo.getFilterName();
        if(fileterName == null){
            ListInfo input = apiRequest.inputData.getListInfo();
            if(input != null && input.getFilterBy() != null){
                fileterName = new JSONObject(input.getFilterBy()).optString("name",null);
            }
        }
        int rowCount = listInfo.getRowCount();
        int responseLength = list.length();
        boolean hasSearchFields = false;
        // The check is "<=", so a full page still gets Others: with rowCount 10 and 10 categories
        // returned, the result holds 11 entries.
        if(fileterName != null && !"".equals(fileterName) && responseLength <= rowCount && ("hasIncidentTemplates".equals(fileterName) || "hasMergedTemplates".equals(fileterName))){
            EntityBeanObject entityJson = this.entity.getNewBeanObject();
            String templateName = null;
            if(listInfo != null){
                // Once any search input exists, Others is only added when one of them is a
                // request_templates search; if several are, the last value wins.
                List<ListInfo.SearchInput> searchInputs = listInfo.getSearchInput();
                if(searchInputs != null){
                    hasSearchFields = true;
                    for(ListInfo.SearchInput searchInput : searchInputs){
                        if(searchInput.getFieldName().equals("request_templates")){
                            templateName = searchInput.getFieldValue();
                        }
                    }
                }
            }
            if(!hasSearchFields || templateName != null){
                // templateName is null when there is no search, so the check then covers every
                // template without a category.
                if (ServiceCatalogUtil.getInstance().hasIncidentTemplateWithoutServiceCategory(templateName)) {
                    Long sortIndex = null;
                    entityJson.put("id", "-1");
                    entityJson.put("name", GlobalConfigUtil.getInstance().getGlobalConfigValue("Name", "Others_Category_Default_Value"));
                    entityJson.put("description", GlobalConfigUtil.getInstance().getGlobalConfigValue("Description", "Others_Category_Default_Value"));
                    entityJson.put("is_deleted", false);
                    entityJson.put("image", "../custom/serviceicons/".concat(GlobalConfigUtil.getInstance().getGlobalConfigValue("Image", "Others_Category_Default_Value")));
                    DataObject serviceSortOrderDO = RequestTemplateCacheUtil.getInstance().getServiceCategoriesReorderDO();
                    // The sort entry is looked up with a null SERVICEID value. With no matching
                    // row, sortIndex stays null and Others is appended at the end rather than
                    // inserted.
                    Criteria cri = new Criteria(Column.getColumn("ServiceDefinitionSort", "SERVICEID"), null, 0);
                    Row serviceSortRow = serviceSortOrderDO.getRow("ServiceDefinitionSort", cri);
                    if (serviceSortRow != null) {
                        sortIndex = (Long) serviceSortRow.get("SORTINDEX");
                        entityJson.put("sort_index", sortIndex);
                    }
                    List<String> neededFields = listInfo.getRequiredFields();
                    // Templates are only loaded when the caller asked for the templates field.
                    // They are limited to active ones when the parent entity is a request, and are
                    // matched by name or description when a template search was given.
                    if (neededFields != null && neededFields.contains("templates")) {
                        NavigationInfo navInfo = apiRequest.navigationInfo;
                        boolean includeActiveOnly = navInfo != null && navInfo.getParentEntity() != null && "request".equalsIgnoreCase(navInfo.getParentEntity().getName());
                        HashMap searchOptios = new HashMap();
                        if(templateName != null){
                            searchOptios.put("name",templateName);
                            searchOptios.put("description",templateName);
                        }
                        entityJson.put("templates", ServiceCatalogUtil.getInstance().getTemplatesForCategory(null, false, includeActiveOnly, searchOptios,null,listInfo));
                    }
                    // Finds the first category with a larger sort_index, so Others goes after any
                    // category whose sort_index is equal. Example: sort indexes [1, 3, 5] and
                    // sortIndex 4 stop at index 2, giving [1, 3, Others, 5].
                    if (sortIndex != null) {
                        int index = 0;//Index to insert others category
                        for (; index < list.length(); index++) {
                            EntityBeanObject entityJSON = (EntityBeanObject) list.get(index);
                            Long catgorySortIndex = entityJSON.getLong("sort_index");
                            if (sortIndex < catgorySortIndex) {
                                break;
                            }
                        }
                        // Shifts entries right, starting from the end so none is overwritten. The
                        // first put, at list.length(), extends the array by one.
                        for (int i = list.length(); i > index; i--) {
                            list.put(i, list.get(i - 1));
                        }
                        list.put(index, entityJson);

                    } else {
                        list.put(entityJson); //Add others category
                    }
                }
            }
        }
        return list;
    }
    /**
     * A default sort is set only when neither a single sort field nor a sort-field array was
     * given: sort_index when reorder is enabled, otherwise name. The parent then builds the query
     * from the updated input. Failures while choosing the default are printed and skipped.
     */
    protected void handleSortField(ListInfo input, SelectQuery query) throws Exception{
                try{
                    String sortField = input.getSortField();
                    JSONArray sortFields = input.getSortFields();
                    if(sortField == null && (sortFields == null || sortFields.length() == 0)){
                        if(ServiceCatalogUtil.getInstance().isReorderEnabled()){
                            input.setSortField("sort_index");
                        }
                        else{
                            input.setSortField("name");
                        }
                    }
                }
                catch(Exception e){
                    e.printStackTrace();
                }
        super.handleSortField(input,query);
    }
    /**
     * When a request is the parent entity, allowed values return exactly the fields the caller
     * asked for, or the five listed defaults when none were requested. Every other case defers to
     * the parent.
     */
    protected String[] getFieldsForAllowedValues() {
        APIRequest request = APIContext.getAPIRequest();
        if(request.navigationInfo != null && request.navigationInfo.getParentEntity() != null && "request".equalsIgnoreCase(request.navigationInfo.getParentEntity().getName())){
            ListInfo input = request.inputData.getListInfo();
            if(input.getRequiredFields() != null){
                List<String> fieldsRequired = input.getRequiredFields();
                String[] fields = new String[fieldsRequired.size()];
                for(int i=0;i< fieldsRequired.size(); i++) {
                    fields[i] = fieldsRequired.get(i);
                }
                return fields;
            }
            else{
                return new String[]{"id", "name", "description", "image", "sort_index"};
            }
        }
        else{
            return super.getFieldsForAllowedValues();
        }
    }
    /**
     * Unlike list filtering, this path passes the referring entity's name, so a request referrer
     * also limits categories to those with active templates. optString yields an empty string when
     * filter_by has no name, and getCriteriaForFilterName leaves the criteria untouched for that.
     */
    public Criteria getBaseCriteriaForAllowedValues(Criteria crit, Entity referringEntity, Field referringField, Long referringEntityId, JSONObject thisEntityJSON, ArrayList<Long> currentValueInDB, APIRequest apiRequest) throws Exception {
        Criteria baseCriteria = super.getBaseCriteriaForAllowedValues(crit, referringEntity, referringField, referringEntityId, thisEntityJSON, currentValueInDB, apiRequest);
        try {
            ListInfo input = apiRequest.inputData.getListInfo();
            if(input != null && input.getFilterBy() != null) {
                String filterName = new JSONObject(input.getFilterBy()).optString("name");
                baseCriteria = getCriteriaForFilterName(baseCriteria, filterName, referringEntity.getName());
            }
        }
        catch(Exception ex){
            ex.printStackTrace();
        }
        return baseCriteria;
    }

    /**
     * Maps a request_templates search to the ids of categories whose templates match the value.
     * Other field names, and a null value, return null.
     */
    protected Criteria getCriteriaForNonField(ListInfo.SearchInput searchInput) throws Exception {
        Criteria criteria = null;
        if (searchInput.getFieldName().equals("request_templates")) {
            String searchValue = searchInput.getFieldValue();
            if (searchValue != null) {
                APIRequest request = APIContext.getAPIRequest();
                Boolean templateType = null;
                ListInfo input = request.inputData.getListInfo();
                String referringEntityName = null;
                if (input.getAllowedValuesInfo() != null && input.getAllowedValuesInfo().getReferringEntity() != null) {
                    referringEntityName = input.getAllowedValuesInfo().getReferringEntity().getName();
                }
                Boolean activeOrInActiveTemplate = null;
                if (input != null && input.getFilterBy() != null) {
                    String filterName = new JSONObject(input.getFilterBy()).optString("name");
                    // templateType is true for service-template filters, false for incident ones,
                    // and stays null for any other filter. activeOrInActiveTemplate is true for
                    // the active variants, false for the inactive ones, and null otherwise.
                    if ("hasIncidentTemplates".equals(filterName) || "hasServiceTemplates".equals(filterName)) {
                        templateType = "hasServiceTemplates".equals(filterName);
                    }
                    else if ("has_active_incident_templates".equals(filterName) || "has_active_service_templates".equals(filterName)) {
                        templateType = "has_active_service_templates".equals(filterName);
                        activeOrInActiveTemplate = true;
                    }
                    else if ("has_inactive_incident_templates".equals(filterName) || "has_inactive_service_templates".equals(filterName)) {
                        templateType = "has_inactive_service_templates".equals(filterName);
                        activeOrInActiveTemplate = false;
                    }

                }
                // The third argument is true only when the allowed values are being listed for a
                // request.
                ArrayList<Long> categoryIds = ServiceCatalogUtil.getInstance().getMatchedServiceCategoryIds(searchValue, templateType, "request".equalsIgnoreCase(referringEntityName),activeOrInActiveTemplate);
                // When no category matches and request_templates is the only search input, a
                // SERVICEID criteria with a null value is returned. When other inputs are present,
                // null is returned and this input adds no condition.
                if (!categoryIds.isEmpty()) {
                    criteria = new Criteria(Column.getColumn("ServiceDefinition", "SERVICEID"), categoryIds.toArray(), 8);
                } else if (input.getSearchInput().size() == 1) {
                    criteria = new Criteria(Column.getColumn("ServiceDefinition", "SERVICEID"), null, 0);
                }
            }
        }
        return criteria;
    }
    /**
     * Null, blank or unrecognised filter names return baseCriteria unchanged. Each of the seven
     * recognised names adds a not-deleted condition, and for a "request" referrer (compared
     * ignoring case) also the ids from getServiceCategoryIdsWithActiveTemplate for that name. The
     * result is ANDed onto baseCriteria, or becomes it when baseCriteria is null.
     */
    private Criteria getCriteriaForFilterName(Criteria baseCriteria, String filterName, String referEntityName) throws Exception {
        if(filterName != null && !"".equals(filterName.trim())) {
            if ("hasIncidentTemplates".equals(filterName) || "hasServiceTemplates".equals(filterName) || "hasMergedTemplates".equals(filterName)
                    || "has_inactive_incident_templates".equals(filterName) || "has_inactive_service_templates".equals(filterName)
                    || "has_active_incident_templates".equals(filterName) || "has_active_service_templates".equals(filterName)) {
                Criteria criteria = new Criteria(Column.getColumn("ServiceDefinition", "ISDELETED"), false, 0);
                if ("request".equalsIgnoreCase(referEntityName)) {
                    ArrayList<Long> categoryIds = ServiceCatalogUtil.getInstance().getServiceCategoryIdsWithActiveTemplate(filterName);
                    criteria = criteria.and(new Criteria(Column.getColumn("ServiceDefinition", "SERVICEID"), categoryIds.toArray(), 8));
                }
                if (baseCriteria == null) {
                    baseCriteria = criteria;
                } else {
                    baseCriteria = baseCriteria.and(criteria);
                }
            }
        }
        return baseCriteria;
    }
    /**
     * Builds a bean holding only name, id and ciid from the cached service-definition data. It
     * returns null when that data has no ServiceDefinition table or no row with this id; ciid is
     * null when the row has none.
     */
    public EntityBeanObject getPartialData(Long id) throws Exception {
        DataObject serviceDO = ServiceCatalogUtil.getInstance().getServiceDefinitionDetails();
        if(serviceDO.containsTable("ServiceDefinition")){
            Row serviceRow = serviceDO.getRow("ServiceDefinition",new Criteria(Column.getColumn("ServiceDefinition", "SERVICEID"), id, 0) );
            if(serviceRow != null){
                EntityBeanObject serviceBeanObj = Entity.getByName("service_category").getNewBeanObject();
                serviceBeanObj.put("name", serviceRow.getString("NAME"));
                serviceBeanObj.put("id", serviceRow.getLong("SERVICEID").toString());
                serviceBeanObj.put("ciid",serviceRow.get("CIID") != null? serviceRow.getLong("CIID").toString() : null);

                return serviceBeanObj;
            }

        }
        return null;
    }
    
    /**
     * Resolves a category reference on a referring entity to its SERVICEID. Null JSON means no
     * value and returns null, and an empty object fails with 4001.
     */
    public Long checkAllowedValueAndGetID(Entity referringEntity, Field referringField, Long referringEntityId, JSONObject thisEntityJSON, Long currentValueInDB) throws Exception {
		if (thisEntityJSON == null) {
			return null;
		}
		if (thisEntityJSON.isEmpty()) 
		{
			throw new SDPAPIException(4001, referringField.getName());
		}
		// optLong gives 0 when there is no id. The values are compared as strings, so sending the
		// stored id again (12 against 12) returns it without a lookup. A null currentValueInDB
		// becomes "null" and never matches.
		Long entityId = thisEntityJSON.optLong("id");
		if (String.valueOf(entityId).equals(String.valueOf(currentValueInDB)))
		{
			//Will allow to send any param if same value is sent in put operation.
			return currentValueInDB;
		}
		Criteria cri = null;
		// An id takes precedence over a name. When neither is present, cri stays null and the
		// method ends with 4001.
		if(!thisEntityJSON.isNull("id")) {
		    cri =  new Criteria(Column.getColumn("ServiceDefinition", "SERVICEID"), thisEntityJSON.getLong("id"),0);
		}
		else if(!thisEntityJSON.isNull("name")) {
		    cri =  new Criteria(Column.getColumn("ServiceDefinition", "NAME"), thisEntityJSON.getString("name"),0);
		}
		if (cri != null) {
		    cri =  cri.and(new Criteria(Column.getColumn("ServiceDefinition", "ISDELETED"), false, 0));
		    // Only not-deleted categories in the cached details can match. Any exception during
		    // the lookup becomes 4004, while a plain miss falls through to 4001.
		    try {
		        DataObject serviceDO = ServiceCatalogUtil.getInstance().getServiceDefinitionDetails();
		        if(serviceDO.containsTable("ServiceDefinition")){
		            Row serviceRow = serviceDO.getRow("ServiceDefinition",cri);
		            if(serviceRow != null){
		                return serviceRow.getLong("SERVICEID");
		            }

		        }
            } catch(Exception e) {
		        throw new SDPAPIException(4004);
            }
		}
		throw new SDPAPIException(4001, referringField.getName());

	}
    

}
