package com.calvodex.servicedesk.utils;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WOTemplateUtil;
import com.calvodex.servicedesk.framework.util.MessageUtil;
import com.calvodex.servicedesk.v3api.utils.InlineImageUtil;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ServiceCatalogUtil {

	public JSONArray constructTemplatesJSONArray(DataObject reqTemDO, Criteria crit, Boolean forService) {
		JSONArray templatesList = new JSONArray();
		try {
			// A null forService leaves crit as passed. Otherwise the catalog flag is added to it,
			// or becomes the whole criteria when crit is null.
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
				// The match is exact and case-sensitive. A null name becomes "" and is still
				// listed with an empty name.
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
				// This criteria has a null value and selects templates without a parent service,
				// which make up the Others category with id -1.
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
			// Only templates that are not deleted and whose STATUS is not INACTIVE are listed
			// under a service.
			serviceCrit = serviceCrit.and(
					new Criteria(Column.getColumn("RequestTemplate_List", "ISDELETED"), Boolean.FALSE, 0));
			serviceCrit = serviceCrit.and(
					new Criteria(Column.getColumn("RequestTemplate_List", "STATUS"), "INACTIVE", 1));

			JSONArray allTemplatesList = new JSONArray();
			// A null forService puts no filter on IS_CATALOG_TEMPLATE. false keeps only
			// non-catalog templates, so catalog templates are hidden while the module is off.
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

	/**
	 * The input is lowercased first, so "Status" matches. A null udfName throws.
	 */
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

	/**
	 * Returns "" when no template DataObject or no matching row is found.
	 */
	public String getServiceTemplateName(Long templateId) throws Exception {
		String tempName = "";
		DataObject reqTemplateDo = getTemplatesDO();
		// The Object cast selects the Criteria constructor that takes a value.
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
			// With a null userId the role check is skipped. A user lacking all four roles gets
			// null, not an empty object.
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

					// A sort row with a null SERVICEID stands for the Others category, built from
					// a null serviceRow. Deleted or unknown services are skipped, so the stored
					// sort order decides what is listed.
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
				// Without reordering, the Others category is always appended after every active
				// service.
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

	/**
	 * Any key outside the list throws a validation error naming that key. The method never returns
	 * false.
	 */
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
		// Listing needs either the incident or the service request configuration permission.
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

		// "all" must match exactly and adds no catalog filter. Any case of "incident" selects
		// non-catalog templates, and every other value selects catalog templates.
		if (!module.equals("all")) {
			isCatalog = !module.equalsIgnoreCase("incident");
		}

		sort_field = listInfo.optString("sort_field");
		start_index = listInfo.getInt("start_index");
		row_count = listInfo.getInt("row_count") + 1; // fetch one row extra. to determine has more rows
		String sortOrder = listInfo.getString("sort_order");
		search_fields = listInfo.optJSONObject("search_fields");

		// Only exactly "D" sorts descending; every other value sorts ascending.
		if(sortOrder.equals("D")) {
			sort_order = false;
		}

		SelectQuery sql = new SelectQueryImpl(Table.getTable("RequestTemplate_List"));
		sql.addSelectColumn(Column.getColumn("RequestTemplate_List", "*"));
		// sort_index is honoured only while reordering is enabled. Otherwise the list falls back
		// to sorting by template name.
		if("sort_index".equals(sort_field)&&isReorderEnabled()){
			sql.addSortColumn(new SortColumn("RequestTemplate_List", "SORTINDEX", sort_order));
		} else{
			sql.addSortColumn(new SortColumn("RequestTemplate_List", "TEMPLATENAME", sort_order));
		}

		// The Default Service Item template is always excluded from this listing, whatever the
		// filters.
		tempCrit = new Criteria(Column.getColumn("RequestTemplate_List", "TEMPLATENAME"), "Default Service Item", 1);

		// get both incidents and service catalog templates or either incidents or service catalog templates based on module.
		if (!module.equals("all")) {
			tempCrit = tempCrit.and(new Criteria(Column.getColumn("RequestTemplate_List", "IS_CATALOG_TEMPLATE"), isCatalog, 0));
		}

		if (search_fields != null) {
			isValidSearchField(search_fields);

			if (search_fields.has("status")) {

				String status_value = search_fields.getString("status").toString();

				// "active" means STATUS active and not deleted. Any other value except "all"
				// matches that STATUS or any deleted template, so "inactive" also returns deleted
				// ones.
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
				// The star-wrapped pattern matches the value anywhere in the name. The false flag
				// makes the match ignore case.
				tempCrit = tempCrit.and(new Criteria(Column.getColumn("RequestTemplate_List", "TEMPLATENAME"), "*" + field_value + "*", 2, false));
			}

			if(search_fields.has("description")) {
				String field_value = search_fields.getString("description");
				tempCrit = tempCrit.and(new Criteria(Column.getColumn("RequestTemplate_List", "COMMENTS"), "*" + field_value + "*", 2, false));
			}
			// AaaUser is joined only when filtering by creator, since the criteria below needs
			// FIRST_NAME.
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
				// Lifecycle and timer lookups return every match without paging, and each template
				// also gets its service_category.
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

		// With the ServiceCatalog module off, catalog templates are dropped even when module asks
		// for them.
		if (!isServiceCatalogModuleEnabled()) {
			tempCrit = tempCrit.and(new Criteria(Column.getColumn("RequestTemplate_List", "IS_CATALOG_TEMPLATE"), Boolean.valueOf(false),0));
		}

		sql.setCriteria(tempCrit);
		
		// This is a protected hook; here it returns the query unchanged.
		if(ServiceDeskUtil.isMSPOrSCP()) {
			sql = getModifiedSqlForRequestTemplate(sql,listInfo);
		}
		
		// The full count is taken before the range is set on the query, so total_count covers
		// every match and not just one page. Setting the range earlier would make it the page
		// size.
		DataObject totaltempDO = DataAccessUtil.getInstance().get(sql);
		total_count = totaltempDO.size("RequestTemplate_List");

		if (add_range) {
			Range range = new Range(start_index, row_count);
			sql.setRange(range);
		}

		// All checklist links are read once and counted per template in memory, instead of one
		// query per template.
		SelectQuery checklistSql = new SelectQueryImpl(Table.getTable("RequestTemplate_Checklist"));
		checklistSql.addSelectColumn(Column.getColumn("RequestTemplate_Checklist", "TEMPLATECHECKLISTID"));
		checklistSql.addSelectColumn(Column.getColumn("RequestTemplate_Checklist", "TEMPLATEID"));
		checklistSql.addSelectColumn(Column.getColumn("RequestTemplate_Checklist", "CHECKLISTID"));

		DataObject checklistsDO = DataAccessUtil.getInstance().get(checklistSql);
		
		// Unless the license is MSP, this puts tempCrit back on the query, replacing any criteria
		// the hook at getModifiedSqlForRequestTemplate set. Under MSP, the hook's criteria stay.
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
			// inactive comes from ISDELETED, while is_enabled below comes from STATUS being
			// exactly ACTIVE. A template can be enabled and deleted, or disabled and not deleted.
			Boolean isActive = !(Boolean) tempRow.get("ISDELETED");
			// isCatalog and module are overwritten for every row. After this point they describe
			// the current template, not the module argument.
			isCatalog = (Boolean)tempRow.get("IS_CATALOG_TEMPLATE");
			module = isCatalog ? "SERVICE" : "INCIDENT";

			JSONObject noOfRulesObj = WOTemplateUtil.getInstance().getNoOfTemplateRules(tempId, module);
			// Serialising and parsing again gives a separate copy of the rules object.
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
			// A template without checklists gets either no sub-object or one without the table,
			// and both count as 0.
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

				// JSONObject.NULL keeps the key in the output as null instead of leaving it out.
				tempJSON.put("service_category", (serviceCategoryId == null) ? JSONObject.NULL : service_category);
			}
			templates.put(tempJSON);
		}

		Boolean has_more_rows = false;

		// Paging asks for one row more than the caller wants. For example, row_count 10 is sent as
		// a range of 11. If 11 rows come back, there is a further page, and the extra row is
		// dropped before returning.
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
		// listInfo is also the response paging block, so row_count is replaced by the number
		// actually returned.
		listInfo.put("row_count", templates.length());
		// For example, start_index 5 with 3 templates gives end_index 7. With no templates it is
		// start_index - 1.
		listInfo.put("end_index", start_index + templates.length() - 1); // sub 1 as it starts from 0
		listInfo.put("total_count", total_count);
		listInfo.put("has_more_rows", has_more_rows);
		req_templates_list.put("request_templates", templates);

		return req_templates_list;
	}
	
	protected SelectQuery getModifiedSqlForRequestTemplate(SelectQuery sql, JSONObject listInfo)throws Exception {
		
		return sql;
		
		
	}
	
	/**
	 * Both overloads use the current user's id; only this one leaves serviceId null.
	 */
	public JSONObject getUserServiceTemplates(String module) throws Exception {
		return getUserServiceTemplates(ServiceDeskUtil.getInstance().getUserId(), null, module);
	}

	public JSONObject getUserServiceTemplates(Long serviceId, String module) throws Exception {
		return getUserServiceTemplates(ServiceDeskUtil.getInstance().getUserId(), serviceId, module);
	}
}
