package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WOTemplateUtil;
import com.calvodex.common.util.CustomModuleConstants;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.ListResponse;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.DynamicField;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.utils.workorder.WorkOrderAPIUtil;
import com.calvodex.servicedesk.customfilter.module.RequestFilterImpl;
import com.calvodex.servicedesk.customfilter.util.CustomFilterUtil;
import com.calvodex.servicedesk.sdpapi.v3.util.links.LinksAPIUtil;
import com.calvodex.servicedesk.utils.ServiceCatalogUtil;
import com.calvodex.servicedesk.v3api.utils.APICodes;
import com.calvodex.servicedesk.workorder.util.WorkOrderAuthorizationUtil;
import com.calvodex.servicedesk.workorder.util.WorkOrderTransientObject;
import com.calvodex.servicedesk.workorder.util.WorkOrderValidationUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import org.json.JSONArray;
import org.json.JSONObject;

public class WorkOrderHandler extends DefaultEntityHandler {
	
	@Override
	public JSONArray getLinks(Long eid, APIRequest apiRequest, EntityBeanObject eob, boolean forListView, List<String> includeList) throws Exception {
		if (eid == null){
			return LinksAPIUtil.getInstance().getRequestLinksDetails(apiRequest.userId);
		}
		DataObject woDO = WorkOrderAuthorizationUtil.getInstance().validateAndGetWorkorderDO(eid, true);
		return LinksAPIUtil.getInstance().getRequestLinksDetails(eid, HdServiceDeskUtil.getInstance().isTechnicianCheck(apiRequest.userId), apiRequest.userId, woDO, null);	
		
	}
	
	@Override
	public ListResponse getList(ListInfo input, APIRequest apiRequest) throws Exception {
		// Validation runs for plain list calls (no allowed-values info and no convenience
		// operation), or for allowed-values lookups that come from one of the supported
		// association parents; every other call goes straight to the base list.
		if ((input.getAllowedValuesInfo() == null && apiRequest.convenienceOperationName == null) || (input.getAllowedValuesInfo() != null && isFieldSupportedForAllowedValues(apiRequest))) {
			validateAndProcessGetListInfo(input, apiRequest);
		}
		return super.getList(input, apiRequest);
	}

    /**
     * TRUE only when the parent entity is request_initiated_change, request_caused_by_change or
     * problem_request_association.
     */
    private Boolean isFieldSupportedForAllowedValues(APIRequest apiRequest) throws Exception {
        if (apiRequest != null) {
            String referringField = (apiRequest.navigationInfo != null && apiRequest.navigationInfo.getParentEntity() != null) ? apiRequest.navigationInfo.getParentEntity().getName() : null;
            if (referringField != null && ("request_initiated_change".equals(referringField) || "request_caused_by_change".equals(referringField) || "problem_request_association".equals(referringField))) {
                return Boolean.TRUE;
            }
        }
        return Boolean.FALSE;
    }
		
	protected void validateAndProcessGetListInfo(ListInfo input, APIRequest apiRequest) throws Exception {
		// The transient object comes from the request in APIContext, not from the apiRequest
		// parameter; joins added to it below shape the list query.
		WorkOrderTransientObject woTransientObj = WorkOrderAPIUtil.getInstance().getWOTransientObjFromAPIRequest(APIContext.getAPIRequest());
		List<String> groupby = input.getGroupByFields();
		// At most 10 group_by fields; exactly 10 is allowed.
		if(groupby != null && groupby.size() > 10){
			WorkOrderAPIUtil.getInstance().logWarningMessage(this, "You can add only 10 fields to group_by.");
			throw new SDPAPIException("invalid.inputconditions.groupby.restriction", new String[] { "10" }, 4001, new ArrayList());
		}
		addDefaultJoinsForNewQuery(woTransientObj);
		JSONObject fieldSetObj = new JSONObject();
		
		if (input.getRequiredFields() != null) {
			// The limit comes from global config as a string and must be numeric, or parseInt
			// throws NumberFormatException. A count equal to the limit is accepted.
			String max_count_fields_required=(String)ServiceDeskUtil.getInstance().getGlobalConfigParamValue("Request_GETALL_fields_required","request_max_limit");
			Integer max_count= Integer.parseInt(max_count_fields_required);
			int size = input.getRequiredFields().size();
			if(max_count < size){
				WorkOrderAPIUtil.getInstance().logWarningMessage(this, "Maximum allowed values for the field exceeded");
				throw new SDPAPIException("api.max.limit.exceeded", max_count, APICodes.CodeEnum.MAX_LENGTH_EXCEEDED.getCode(), "fields_required");
			}
			// The required-fields list must be an ArrayList here, or the cast throws
			// ClassCastException.
			ArrayList<String> reqFields = (ArrayList<String>) input.getRequiredFields();
			List<String> newList = new ArrayList();
			JSONArray fieldsRequiredArray = new JSONArray();
			for (int i = 0; i < reqFields.size(); i++) {
				String field = reqFields.get(i);
				// Dotted names are cut at the first dot, e.g. "requester.name" becomes
				// "requester". Names starting with udf_, linked_to_request, onhold_scheduler or
				// closure_info keep their full path.
				if (!(field.startsWith("udf_") || field.startsWith("linked_to_request") || field.startsWith("onhold_scheduler")
						|| field.startsWith("closure_info")) && field.indexOf(".") >= 0) {
					newList.add(field.substring(0, field.indexOf(".")));
					fieldsRequiredArray.put(field.substring(0, field.indexOf(".")));
				} else {
					newList.add(field);
					fieldsRequiredArray.put(field);
				}
			}
			// On MSP or SCP the contract flags depend on accountcontract, so it is added once
			// unless already requested.
			if(ServiceDeskUtil.isMSPOrSCP() && !reqFields.contains("accountcontract") && (reqFields.contains("is_active_contract") || reqFields.contains("is_contract_consumed"))){
				newList.add("accountcontract");
				fieldsRequiredArray.put("accountcontract");
			}
			input.setFieldsRequired(newList);
			if(fieldsRequiredArray.length()>0) {
				fieldSetObj.put("fields_required", fieldsRequiredArray);
			}
		}
		if(input.getSortField() != null) {
			String sortFieldName = input.getSortField();
			// For non-privileged users listing All_Requests or Requests_All, any sort other than
			// id or due_by_time is replaced by id descending. A name in filter_by wins over an id;
			// with neither key, filterName stays empty and the sort is left alone.
			if(!RequestFilterImpl.isPrivilegedUser(apiRequest.userId)){
				String filterName = "";
				String filterByString = input.getFilterBy();
				if(filterByString != null && !filterByString.trim().isEmpty()){
					JSONObject filterBy = new JSONObject(filterByString);
					if(filterBy.has("id") && !filterBy.has("name") ){
						filterName = CustomFilterUtil.getInstance().getFilterNameFromID(filterBy.optInt("id"));
					}
					else if(filterBy.has("name")){
						filterName = filterBy.getString("name");
					}
					if(!"id".equals(sortFieldName) && !"due_by_time".equals(sortFieldName) && (filterName.equalsIgnoreCase("All_Requests") || filterName.equalsIgnoreCase("Requests_All"))){
						sortFieldName = "id";
						input.setSortField("id");
						input.setAscending(false);
					}
				}
			}
			// The recorded sort name reflects any override above but keeps its dotted path,
			// because the stripping below happens afterwards.
			JSONArray sortFieldArray = new JSONArray();
			sortFieldArray.put(sortFieldName);
			fieldSetObj.put("sort_field_name", sortFieldArray);
			// "udf_fields.udf_x" becomes "udf_x", whose dynamic field supplies the table to join.
			if (sortFieldName.startsWith("udf_fields")) {
				sortFieldName = sortFieldName.substring(sortFieldName.indexOf(".")+1, sortFieldName.length());
				Field holder = EntityFields.getFieldByName(APIContext.getAPIRequest().entity, "udf_fields");
				Field udfField = UDFValueHandler.getDynamicField(holder,sortFieldName);
				woTransientObj.addJoinTables(udfField.getTableName());
			}else if(sortFieldName.contains(".")){
				sortFieldName = sortFieldName.substring(0, sortFieldName.indexOf("."));
				Field sort_field = EntityFields.getFieldByName(Entity.getByName("request"), sortFieldName);
				woTransientObj.addJoinTables(sort_field.getTableName());
			}
		} 
		// search_fields takes precedence: search_criteria is only read when no search input is
		// given.
		if (input.getSearchInput() != null) {
			JSONArray searchFieldsArray = new JSONArray();
			List searchInputs=input.getSearchInput();
			String max_count_search_fields=(String)ServiceDeskUtil.getInstance().getGlobalConfigParamValue("Request_GETALL_Search_fields","request_max_limit");
			Integer max_count= Integer.parseInt(max_count_search_fields);
			if(searchInputs.size() > max_count){
				WorkOrderAPIUtil.getInstance().logWarningMessage(this, "Maximum allowed values for the field exceeded");
				throw new SDPAPIException("api.max.limit.exceeded", max_count, APICodes.CodeEnum.MAX_LENGTH_EXCEEDED.getCode(), "search_fields");
			}
			for (ListInfo.SearchInput searchInput : input.getSearchInput()) {
				if ("udf_fields".equals(searchInput.getFieldName())
						&& searchInput.getRefEntitySearch() != JSONObject.NULL) {
					for (Object key : searchInput.getRefEntitySearch().keySet()) {
						searchFieldsArray.put("udf_fields."+key.toString());
						Field holder = EntityFields.getFieldByName(APIContext.getAPIRequest().entity, "udf_fields");
						Field udfField = UDFValueHandler.getDynamicField(holder, (String)key);
						woTransientObj.addJoinTables(udfField.getTableName());
					}
				} else {
					String fieldName = searchInput.getFieldName();
					searchFieldsArray.put(fieldName);
					if (fieldName.contains(".")) {
						fieldName = fieldName.substring(0, fieldName.indexOf("."));
					}
					Field inputfield = EntityFields.getFieldByName(Entity.getByName("request"), fieldName);
					// Unknown field names get no join but are still recorded for validation.
					if (inputfield != null) {
						woTransientObj.addJoinTables(inputfield.getTableName());
					}
				}
				if(searchFieldsArray.length()>0) {
					fieldSetObj.put("search_fields", searchFieldsArray);
				}
			}
		} else if (input.getSearchRule() != null && apiRequest.inputData.getInputJSON() != null) {
			JSONArray searchCriteriaFieldsArray = new JSONArray();
			JSONObject inputJson = apiRequest.inputData.getInputJSON().getJSONObject("list_info");
            Object searchObj = inputJson.get("search_criteria");
            if(searchObj instanceof JSONObject){
				getFieldsFromSearchCriteria((JSONObject)searchObj, woTransientObj,searchCriteriaFieldsArray);
			}else if(searchObj instanceof JSONArray){
            	getFieldsFromSearchCriteria((JSONArray)searchObj, woTransientObj,searchCriteriaFieldsArray);
            } 
            if(searchCriteriaFieldsArray.length()>0) {
				fieldSetObj.put("search_criteria", searchCriteriaFieldsArray);
			}
		}
		WorkOrderValidationUtil.getInstance().validateFieldsForGetAll(fieldSetObj);
		
	}
	
	/**
	 * Nodes whose field is missing, null or empty are skipped along with their children. Children
	 * are handled before the node itself, so child field names come first in the array.
	 */
	public void getFieldsFromSearchCriteria(JSONObject searchCriteria, WorkOrderTransientObject woTransientObj,JSONArray searchCriteriaFieldsArray) throws Exception{
		if (searchCriteria != null && searchCriteria != JSONObject.NULL && searchCriteria.has("field")
				&& !searchCriteria.isNull("field") && !searchCriteria.optString("field").isEmpty()) {
			JSONArray children = searchCriteria.optJSONArray("children");
			if(children != null && children.length() > 0){
				getFieldsFromSearchCriteria(children, woTransientObj,searchCriteriaFieldsArray);
			}
			String field = searchCriteria.optString("field");
			searchCriteriaFieldsArray.put(field);
			// "udf_fields" also matches user_udf_fields and technician_udf_fields, hence their
			// explicit exclusion. Under an SCP license, account and product UDF fields are
			// excluded too.
			if(field.contains("udf_fields") && !(field.contains("user_udf_fields")||field.contains("technician_udf_fields")) 
					&& woTransientObj != null && (!ServiceDeskUtil.isSCPLicense() || (!(field.contains("accountudf_fields") || field.contains("product.udf_fields"))))){
				woTransientObj.setLoadUdfFor("service");
				Field holder = EntityFields.getFieldByName(APIContext.getAPIRequest().entity, "udf_fields");
				String fieldName = field.substring(field.indexOf(".")+1, field.length());
				Field udfField = UDFValueHandler.getDynamicField(holder, fieldName);
				woTransientObj.addJoinTables(udfField.getTableName());
			}else if(woTransientObj!=null){
				String fieldName = field;
				if (fieldName.contains(".")) {
					fieldName = fieldName.substring(0, fieldName.indexOf("."));
				}
				Field inputfield = EntityFields.getFieldByName(Entity.getByName("request"), fieldName);
				// For a group holder the part after the first dot is looked up instead, e.g.
				// "group.subgroup" resolves "subgroup".
				if(inputfield.isGroupHolder()){//group and group.subgroup
					fieldName = field.substring(field.indexOf(".")+1);
					inputfield = EntityFields.getFieldByName(Entity.getByName("request"), fieldName);
				}
				if (inputfield != null && !inputfield.getName().equals("assets")) {
					woTransientObj.addJoinTables(inputfield.getTableName());
				}
				
			}
		} 
	}
	
	/**
	 * Null or non-object entries reach the object overload as null and are ignored.
	 */
	public void getFieldsFromSearchCriteria(JSONArray searchCriteria, WorkOrderTransientObject woTransientObj,JSONArray searchCriteriaFieldsArray) throws Exception{
		if (searchCriteria != null && searchCriteria.length() > 0) {
			for (int i = 0; i<searchCriteria.length(); i++) {
				JSONObject search = searchCriteria.optJSONObject(i);
				getFieldsFromSearchCriteria(search, woTransientObj,searchCriteriaFieldsArray);
			}
		}

	}

	/**
	 * Builds one DynamicField per ColumnAliases row, keyed by its generated name in row order;
	 * returns an empty map when the table is absent. For request_maintenance the mapping is
	 * prefixed with "S", e.g. table T, column C gives "ST.C".
	 */
	protected LinkedHashMap<String, Field> getDynamicFieldsForTable(Field udfHolder, String udfTableName)
	throws Exception {
	LinkedHashMap<String, Field> dynamicFields = new LinkedHashMap();
	DataObject dob = ServiceDeskUtil.getInstance().getUDFDO(udfTableName);
	if (dob.containsTable("ColumnAliases")) {
	Iterator<Row> udfRows = dob.getRows("ColumnAliases");
	while (udfRows.hasNext()) {
	Row row = udfRows.next();
	Long id = (Long)row.get("COLUMNALIASESID");
	String fieldType = (String)row.get("FIELD_TYPE");
	CustomModuleConstants.CustomFieldType customType = CustomModuleConstants.CustomFieldType.getFieldType(fieldType);
	String name = WOTemplateUtil.getInstance().getDynamicFieldName(fieldType, id);
	JSONObject fieldJson = new JSONObject();
	fieldJson.put("name", name);
	fieldJson.put("type", customType.getApiType());
	fieldJson.put("display_name", (String)row.get("ALIASNAME"));
	fieldJson.put("display_type", fieldType);
	fieldJson.put("selectable", CustomModuleConstants.CustomFieldType.getFieldType(fieldType).isSelectable());
	String tableName = (String)row.get("TABLENAME");
	String relTable = tableName;
	String columnName = (String)row.get("COLUMNNAME");
	if (udfHolder.getEntity().getName().equals("request_maintenance"))
	fieldJson.put("relational_mapping", "S" + relTable + "." + columnName);
	else {
	fieldJson.put("relational_mapping", relTable + "." + columnName);
	}
	DynamicField field = new DynamicField(udfHolder, fieldJson, id);
	dynamicFields.put(name, field);
	}
	}
	return dynamicFields;
	}
	
	@Override
	protected Object getCriteriaForFilter(JSONObject filterBy, String module) throws SDPAPIException {
		Object filterCriteria = super.getCriteriaForFilter(filterBy, module);
		if(filterCriteria == null){
			APIRequest apiRequest = APIContext.getAPIRequest();
			// When the base class yields no criteria, privileged users get none (null, no
			// restriction) and everyone else gets the created-time criteria; any exception while
			// deciding this also yields null rather than an error.
			try {
				if(RequestFilterImpl.isPrivilegedUser(apiRequest.userId)){
					return filterCriteria;
				}
				filterCriteria = RequestFilterImpl.getCreatedTimeCriteria();
			    return filterCriteria;
			}catch (Exception e) {
				filterCriteria = null;
				return filterCriteria;
			}
		}
		WorkOrderTransientObject woTransientObj = null;
		// If the transient object cannot be obtained, the stack trace is printed and processing
		// continues with null, so criteria are still built but no joins are added.
		try {
			woTransientObj = WorkOrderAPIUtil.getInstance().getWOTransientObjFromAPIRequest(APIContext.getAPIRequest());
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		// Fields named in the filter are walked only to register their join tables; the collected
		// names go into a throwaway array. Any failure here, including in the date-field rewrite,
		// is reported as an invalid-criteria error with code 4001.
		try {
			if(filterCriteria instanceof JSONObject){
				getFieldsFromSearchCriteria((JSONObject) filterCriteria, woTransientObj,new JSONArray());
			}else if(filterCriteria instanceof JSONArray){
				getFieldsFromSearchCriteria((JSONArray) filterCriteria, woTransientObj,new JSONArray());
			}
			filterCriteria = RequestFilterImpl.getModifiedDateFieldCriteria(filterCriteria,
					entity, Boolean.FALSE,filterBy);
			return filterCriteria;
		} catch (Exception e) {
			e.printStackTrace();
			throw new SDPAPIException("sdp.customfilter.invalid.criteria", 4001);
		}
	}

	/**
	 * Rebuilds the custom view's criteria tree leaf by leaf. Only the exact operator " AND " is
	 * combined with and; every other operator is combined with or. A null criteria yields null.
	 */
	public Criteria reConstructViewCriteria(SelectQuery listViewSQ, Criteria customViewCriteria, SelectQuery customViewSQL, JSONArray filterFields ) throws Exception{

		Criteria finalCriteria = null;
		if(customViewCriteria!=null){
			Criteria left_criteria = customViewCriteria.getLeftCriteria();
			Criteria right_criteria = customViewCriteria.getRightCriteria();
			if(left_criteria==null && right_criteria==null){
				return getModifiedCriteria(listViewSQ,customViewCriteria,customViewSQL,filterFields);
			}
			String oper = customViewCriteria.getOperator();
			Criteria leftModifiedCriteria = reConstructViewCriteria(listViewSQ,left_criteria,customViewSQL,filterFields);
			Criteria rightModifiedCriteria = reConstructViewCriteria(listViewSQ,right_criteria,customViewSQL,filterFields);
			if(oper.equals(" AND ")){
				finalCriteria = leftModifiedCriteria.and(rightModifiedCriteria);
			} else{
				finalCriteria = leftModifiedCriteria.or(rightModifiedCriteria);
			}

		}
		return finalCriteria;
	}

	/**
	 * Maps one custom-view leaf onto the list view's tables, resolving the real table name from
	 * the custom view's alias, and records which fields or tables the filter touches.
	 */
	public Criteria getModifiedCriteria(SelectQuery listViewSQ,Criteria simpleCriteria, SelectQuery customViewSQ, JSONArray filterFields) throws Exception{

		Criteria crit = null;
		Map<String,Field> fieldMap = EntityFields.getFieldMap(APIContext.getAPIRequest().entity); 
		Column criteriaColumn = simpleCriteria.getColumn();
		int comparator = simpleCriteria.getComparator();
		Object value = simpleCriteria.getValue();
		String tableAlias = criteriaColumn.getTableAlias();
		String columnName = criteriaColumn.getColumnName();
		String tableName = customViewSQ.getTableNameForTableAlias(tableAlias);

		ArrayList<String> serviceCategoryTables = ServiceCatalogUtil.getInstance().getAllServiceCategoryTables();
		if(tableName.equals("WorkOrder") || tableName.equals("WorkOrderStates")){
			crit = new Criteria(Column.getColumn(tableName,criteriaColumn.getColumnName()),value,comparator,false);
		}else if(tableName.equals("WorkOrderToDescription")||tableName.equals("RequestResolution")){
			Field field = WorkOrderAPIUtil.getInstance().getFieldFromRelationalMapping(fieldMap,tableName,columnName);
			filterFields.put(field.getName());
			crit = new Criteria(Column.getColumn(tableName,criteriaColumn.getColumnName()),value,comparator,false);
		}else if(tableName.equals(MDHSettings.getInstance().getDynamicTableName("WorkOrder_Fields")) || tableName.equals(MDHSettings.getInstance().getDynamicTableName("ServiceCatalog_Fields")) || serviceCategoryTables.contains(tableName)){
			List<String> columnNames = MetaDataUtil.getTableDefinitionByName(tableName).getColumnNames();
			if(!columnNames.contains(columnName)){
				throw new SDPAPIException("api.customview.invalid.column",4001);
			}
			filterFields.put(tableName);
			crit = new Criteria(Column.getColumn(tableName,criteriaColumn.getColumnName()),value,comparator,false);
		}else if(tableName.equals("RegionDefinition")){

			// Region is matched through a subquery of SITEIDs whose region name fits, compared to
			// WorkOrder.SITEID with comparator 8.
			SelectQuery siteSubQuery = new SelectQueryImpl(Table.getTable("SiteDefinition"));
			siteSubQuery.addSelectColumn(Column.getColumn("SiteDefinition","SITEID"));
			Join regionJoin = new Join("SiteDefinition", "RegionDefinition", new String[]{"REGIONID"}, new String[]{"REGIONID"}, 1);
			siteSubQuery.addJoin(regionJoin);
			Criteria regionCriteria = new Criteria(Column.getColumn("RegionDefinition","REGIONNAME"),value,comparator,false);
			siteSubQuery.setCriteria(regionCriteria);
			DerivedColumn siteColumn = new DerivedColumn("SITEID", siteSubQuery);
			crit = new Criteria(Column.getColumn("WorkOrder","SITEID"),siteColumn,8);
		}else{
			if(tableName.equals("UserAdditionalFields")){
				throw new SDPAPIException("api.customview.invalid.column",4001);
			}
			// Other tables are reached through their join in the custom view, and the field is
			// found from the join's base table column.
			Join customViewJoin = WorkOrderAPIUtil.getInstance().getCustomViewJoin(customViewSQ,tableAlias,false);
			if(tableName.equals("AaaUser") || tableName.equals("SDOrganization")){// user and organization tables are reached through a further join; resolve that one
				customViewJoin = WorkOrderAPIUtil.getInstance().getCustomViewJoin(customViewSQ,customViewJoin.getBaseTableAlias(),false);
			}
			Field field = WorkOrderAPIUtil.getInstance().getFieldFromRelationalMapping(fieldMap,customViewJoin.getBaseTableName(),customViewJoin.getBaseTableColumn(0));
			// Fields without a referenced entity produce a null criterion.
			if(field.getRefEntity() != null){
				filterFields.put(field.getName());
				// E.g. field "requester" on table "AaaUser" gives "requester_AaaUser".
				String referencedTableName = field.getName()+"_"+tableName;//TableName set for a referenced entity is refentityname_table
				crit = new Criteria(Column.getColumn(referencedTableName,criteriaColumn.getColumnName()),value,comparator,false);
			}
		}
		return crit;
	}
}
