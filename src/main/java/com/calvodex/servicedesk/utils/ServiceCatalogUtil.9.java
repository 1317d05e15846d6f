package com.calvodex.servicedesk.utils;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Operation;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.common.FieldDetail;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WOTemplateUtil;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

public class ServiceCatalogUtil {
	
	
	
	public void moveTemplateToLastIndex(Long id, Long parentService, Long newParentService, Boolean isService, boolean isEdit) throws Exception {
		moveItemToLastIndex(id, "RequestTemplate_List", "TEMPLATEID", parentService, newParentService, isService, isEdit);
	}
	
	private void moveItemToLastIndex(Long id, String tableName, String columnName, Long parentService, Long newParentService, Boolean isService, boolean isEdit) throws Exception {
		Long oldSortIndex = getSortIndexForId(id, tableName);
		Long maxSortIndex = null;
		if(isEdit) {
			// On edit the template is not yet in the new parent's group, so it goes one past that
			// group's current maximum. If the new group holds indexes 1 to 7, the template gets 8.
			maxSortIndex = getMaximumSortIndex("RequestTemplate_List", newParentService, isService) + 1;
			
		} else {
			// Outside edit the item already belongs to this group, so the current maximum is its
			// final slot. For indexes 1 to 5, moving the item at 2 turns 3, 4 and 5 into 2, 3 and
			// 4, and the item takes 5.
			maxSortIndex = getMaximumSortIndex(tableName, parentService, isService);
			
			// The item already sits last, so both updates are skipped.
			if(oldSortIndex.equals(maxSortIndex)) {
				return;
			}
		}
		// The gap is closed before the moved item is written. In the other order the moved item,
		// now holding the highest index, would match the shift criterion and also be pulled down
		// by one.
		UpdateQuery updateQuery = new UpdateQueryImpl(tableName);

		// Shift every item after the moved one up by one position
		Criteria crit = new Criteria(Column.getColumn(tableName, "SORTINDEX"), oldSortIndex, 5);
		
		if("RequestTemplate_List".equals(tableName)) {
			// The shift is limited to the old parent's group, which closes the gap left where the
			// item was taken out.
			crit = crit.and(new Criteria(Column.getColumn("RequestTemplate_List", "PARENT_SERVICE"), parentService, 0));
			// Incident and catalog templates keep separate index sequences only when the catalog
			// module is on and the two kinds are not merged. Otherwise one sequence is shared per
			// parent.
			if(isServiceCatalogModuleEnabled() && !HdServiceDeskUtil.getInstance().isIncidentAndServiceMerged()) {
				crit = crit.and(new Criteria(Column.getColumn("RequestTemplate_List", "IS_CATALOG_TEMPLATE"), isService, 0));
			}
		}
		updateQuery.setCriteria(crit);
		Column  sortCol = Column.createOperation(Operation.operationType.SUBTRACT, Column.getColumn(tableName, "SORTINDEX"), 1);
		// -5 is java.sql.Types.BIGINT, which keeps the computed SORTINDEX a long.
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
		
		String newParentServiceStr = (String) fd.getValue();
		if(newParentServiceStr != null && !"".equals(newParentServiceStr.trim())) {
			// A non-numeric value throws NumberFormatException to the caller.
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
			// The move is always done with isService false and in edit mode, placing the template
			// last under its new parent.
			moveTemplateToLastIndex(templateId, oldParentService, newParentService, false, true);
		}
	}
	
	public Boolean isReorderEnabled() throws Exception {		
		String isReorderEnabled = GlobalConfigUtil.getInstance().getGlobalConfigValue("Custom_Sort_Enabled", "Request_Catalog");
		// A missing value or anything other than "true", in any case, means reordering is off.
		if("true".equalsIgnoreCase(isReorderEnabled)) {
			return true;
		}
		return false;
	}
	public void resetReorderData() throws Exception {
		UpdateQuery updateQuery = new UpdateQueryImpl("RequestTemplate_List");
		// No criteria is set, so every template's SORTINDEX goes back to 0.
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
			// Without a servlet request the role is looked up by userId, so the method also serves
			// non-web callers.
			if(request != null){
				is_userInRole = request.isUserInRole("CreateRequests");
			}
			else{
				is_userInRole = ServiceDeskUtil.getInstance().isUserContainsRole("CreateRequests", userId); 
			}
			// Users without the role get an empty object. is_enabled is only ever written as true.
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
				// Merged mode returns one "mergedservice" block. Otherwise incident and service
				// templates come back under separate keys.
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
			// The object is changed in place. If there is no "service_categories" array, the
			// exception is printed and nothing is removed.
			JSONArray allServiceJSON=  allTempJSON.getJSONArray("service_categories");
			for(int i=0;i<allServiceJSON.length();i++) {
				serviceJSON = allServiceJSON.getJSONObject(i);
				if(serviceJSON.getJSONArray("request_templates").length()==0) {
					// Stepping back after a removal re-reads the element that slid into this
					// index. Without it, the second of two adjacent empty categories would be
					// skipped.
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
		// Rows come from the template cache, not a fresh database read.
		DataObject allTemplDO = RequestTemplateCacheUtil.getInstance().getAllTemplatesDOFromCache();
		
		Criteria serviceCrit = new Criteria(Column.getColumn("RequestTemplate_List", "PARENT_SERVICE"), null, 1);
		serviceCrit = serviceCrit.and(new Criteria(Column.getColumn("RequestTemplate_List", "ISDELETED"), false, 0));
		serviceCrit = serviceCrit.and(new Criteria(Column.getColumn("RequestTemplate_List", "STATUS"), "INACTIVE", 1));
		// The incident-only filter wins whenever the catalog module is off, whatever templateType
		// asks for. Any value other than the two known ones applies no type filter.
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
			// This keeps each category once, in first-seen order.
			if(!categoryIds.contains(categoryId)) {
				categoryIds.add(categoryId);
			}
		}
		return categoryIds;
	}
	
	public ArrayList<Long> getMatchedServiceCategoryIds(String templateName, Boolean templateType, boolean applyScope, Boolean activeOrInActive) throws Exception {
        
		DataObject allTemplDO = RequestTemplateCacheUtil.getInstance().getAllTemplatesDOFromCache();
		
		Criteria criteria = null;
		
		// applyScope takes precedence over activeOrInActive. Scoped results are limited to the
		// current user's templates.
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
				// "Inactive" means deleted or with status INACTIVE, so the OR is needed here.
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
		
		// The name or description search always applies. The other filters are ANDed in front of
		// it only when present.
		Criteria serviceCrit = new Criteria(Column.getColumn("RequestTemplate_List", "TEMPLATENAME"), templateName, 12, false);
		serviceCrit = serviceCrit.or(new Criteria(Column.getColumn("RequestTemplate_List", "COMMENTS"), templateName, 12, false));
		serviceCrit = criteria == null ? serviceCrit :  criteria.and(serviceCrit) ;

		Iterator templatesIter = allTemplDO.getRows("RequestTemplate_List", serviceCrit);
		ArrayList<Long> categoryIds = new ArrayList<Long>();
		
		while(templatesIter.hasNext()) {
			Row row = (Row) templatesIter.next();
			
			// No parent filter is applied, so a template without a parent can add a null id to the
			// list.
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
		
		// Requesters do not see the default request template when the self-service setting
		// disables it.
		if((!ServiceDeskUtil.getInstance().isTechnician()) && "true".equalsIgnoreCase(GlobalConfigUtil.getInstance().getGlobalConfigValue("DISABLE_DEFAULT_REQUEST_TEMPLATE", "SSP"))) {
			serviceCrit = serviceCrit.and(new Criteria(Column.getColumn("RequestTemplate_List", "TEMPLATENAME"), "Default Request", 1, false));
	    }
		serviceCrit = serviceCrit.and(new Criteria(Column.getColumn("RequestTemplate_List", "TEMPLATENAME"), "Default Service Item", 1, false));
		serviceCrit = serviceCrit.and(new Criteria(Column.getColumn("RequestTemplate_List", "IS_CATALOG_TEMPLATE"), false, 0));
		
		// With a null name this only checks whether any visible incident template has no parent.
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
		// A null serviceId selects templates without a parent, excluding the default service item.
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
		// searchOption must not be null. Name and description searches are ORed together.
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
		
		// The id restriction is applied row by row after the query. A null set means no
		// restriction.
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
			// sort_index is only sent when custom sorting is enabled.
			if(isReorderEnabled()) {
				template.put("sort_index", (Long)templateRow.get("SORTINDEX"));
			}
			
			template.put("inactive", (Boolean)templateRow.get("ISDELETED"));
			String status = (String)templateRow.get("STATUS");
			// is_enabled is true only for status exactly "ACTIVE". inactive reflects the deletion
			// flag.
			template.put("is_enabled", "ACTIVE".equals(status));
			
			if(templateRow.get("IMAGE_MEDIAID") != null) {
				EntityBeanObject eob = EntityBeanObject.getNewBeanObject(Entity.getByName("media"));
				eob.putOpt("id", templateRow.getLong("IMAGE_MEDIAID"));
				String path = "";
				
				
				// Users without either template-config role get the image path under the request
				// template API. Config users get a path built through navigation info.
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

				// When there is no uploaded image, the fallback icon is picked by template kind.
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
}
