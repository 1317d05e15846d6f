/*
 * Controls which reply templates users without the HelpdeskConfig role can list and act on. The
 * global "AllowCRUDToTech" setting for "Reply_Template" picks between two modes. In the first,
 * technicians may see public templates plus their own and may manage their own private ones. In
 * the second, they may only read public templates. The list query criteria and the per-request
 * isAuthorized check both apply the same role and setting, and isAuthorized falls back to the
 * parent's verdict when no rule decides.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;

import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class ReplyTemplateHandler extends AdminEntityHandler{

	protected static final Logger LOGGER = Logger.getLogger(ReplyTemplateHandler.class.getName());
	
	public ReplyTemplateHandler(Entity entity) {
		super(entity);
	}
	
	@Override
	public void applyScopingRulesForSelectQuery(SelectQuery query, APIRequest apiRequest) throws Exception {
	   boolean hasHelpDeskConfigRole = ServiceDeskUtil.getInstance().isUserContainsRole("HelpdeskConfig");
		if(!hasHelpDeskConfigRole) {
			String isTechAllowedToAdd = GlobalConfigUtil.getInstance().getGlobalConfigValue("AllowCRUDToTech","Reply_Template");
			Criteria crit = new Criteria(Column.getColumn("ReplyTemplate", "ISPUBLIC"),Boolean.TRUE, 0);
			// Only the exact string "true" enables technician CRUD; null or any other value is
			// treated as disabled.
			if(String.valueOf(true).equals(isTechAllowedToAdd)) {
				Criteria creatorCrit = new Criteria(Column.getColumn("ReplyTemplate", "CREATEDBY"),apiRequest.userId, 0);
				// For example, user 42 lists templates where CREATEDBY is 42 or ISPUBLIC is true.
				crit = creatorCrit.or(crit);
			}
			query.setCriteria(crit);
		}
	}	
	@Override
	public boolean isAuthorized(AuthInfo info, JSONArray definedRoles, EntityBeanObject eob, APIRequest apiRequest) throws Exception{
		// The parent's result is computed first but is used only when none of the rules below
		// returns.
		boolean isAuthorized = super.isAuthorized(info, definedRoles, eob, apiRequest);

		boolean hasHelpDeskConfigRole = ServiceDeskUtil.getInstance().isUserContainsRole("HelpdeskConfig");
		if(!hasHelpDeskConfigRole) {
			String operation = info.originalEntityOperation.toString();
			Long loggedInUserId = apiRequest.userId;
			String isTechAllowedToAdd = GlobalConfigUtil.getInstance().getGlobalConfigValue("AllowCRUDToTech","Reply_Template");

			if(String.valueOf(true).equals(isTechAllowedToAdd)) {

				// Deletion is allowed only to the creator, whatever the parent returned.
				if("DELETE".equals(operation)) {
					JSONObject createdByObj = eob.getEntityBeanObject("created_by");
					Long id = createdByObj.getLong("id");
					return id.equals(loggedInUserId);
				}
				else if("GET".equals(operation)) {
					Long rtId = apiRequest.entityId;
					// A GET by ID passes if the template is public or was created by the caller. A
					// list GET has no ID and falls through to the parent's result.
					if(rtId != null) {
						JSONObject json = eob;
						JSONObject createdByObj = json.getJSONObject("created_by");
						Long createdByUserId = createdByObj.getLong("id");
						boolean isPublic = json.getBoolean("is_public");

						return isPublic || createdByUserId.equals(loggedInUserId);
					}
				}
				else if("ADD".equals(operation)) {
					// Adds made through a media reference field keep the parent's verdict without
					// the visibility check.
					if(info.referringField!=null && info.referringField.getRefEntityName().equals("media")) {
						return isAuthorized;
					}
					JSONObject json = eob;
					boolean isPublic = false;
					if(json.has("is_public")) {
						isPublic = json.getBoolean("is_public");
					}
                    // Technicians may add only private templates. An add with is_public true is
                    // refused, and otherwise the parent's result applies.
                    if(!hasHelpDeskConfigRole && isPublic) {
                    	return false;
                    }
				}
				else if("UPDATE".equals(operation)) {
					JSONObject inputJson = eob;
					EntityBeanObject json = info.oldBean;
					JSONObject createdByObj = json.getJSONObject("created_by");

					Long createdByUserId = createdByObj.getLong("id");

					// Only the creator may update a template.
					if(!createdByUserId.equals(loggedInUserId)) {
						return false; 
					}
					
					boolean isPublic;
					// The effective visibility is the incoming value if one is sent, or else the
					// stored one. For example, a stored public template edited without is_public
					// is refused.
					if(inputJson.has("is_public")) {
						isPublic = inputJson.getBoolean("is_public");
					}
					else {
						isPublic = json.getBoolean("is_public");
					}

					if(!hasHelpDeskConfigRole && isPublic) {
						return false;
					}

				}
			}
			else {
				// With technician CRUD disabled, single reads are limited to public templates and
				// every write is refused.
				Long rtId = apiRequest.entityId;
				if("GET".equals(operation)) {
					if(rtId != null) {
						JSONObject json = eob;
						return json.getBoolean("is_public");
					}
					InputData inputData = apiRequest.inputData;
					
					JSONObject inputJson = inputData.getInputJSON();

					// For list requests, the search criteria in list_info decide access when they
					// filter on is_public.
					if(inputJson != null) {
						JSONObject listInfoJson = inputJson.getJSONObject("list_info");
						if(listInfoJson.has("search_criteria")) {
							JSONArray searchCriteriaArray = null;
							if(listInfoJson.get("search_criteria") instanceof JSONObject) {
								searchCriteriaArray = new JSONArray().put(listInfoJson.getJSONObject("search_criteria"));
							}
							else if(listInfoJson.get("search_criteria") instanceof JSONArray) {
								searchCriteriaArray = listInfoJson.getJSONArray("search_criteria");
							}
							for(int i=0; searchCriteriaArray != null && i<searchCriteriaArray.length(); i++) {
								JSONObject searchCriteriaJson = searchCriteriaArray.getJSONObject(i);
								String field = searchCriteriaJson.getString("field");
								// Criteria may carry either "value" or "values"; an entry with
								// neither is ignored.
								String valueKey = searchCriteriaJson.has("value") ? "value" : (searchCriteriaJson.has("values") ? "values" : null);
								if("is_public".equals(field) && valueKey != null) {
									JSONArray searchValueArray = null;
									if(searchCriteriaJson.opt(valueKey) instanceof JSONArray) {
										searchValueArray = searchCriteriaJson.optJSONArray(valueKey);
									}
									else if(!searchCriteriaJson.isNull(valueKey)) {
										searchValueArray = new JSONArray().put(searchCriteriaJson.getString(valueKey));
									}
									for(int j=0; searchValueArray != null && j<searchValueArray.length(); j++) {
										// Any "false" among the values refuses the list. Otherwise
										// the first is_public criterion grants it, and later
										// criteria are not examined.
										if("is_public".equals(field) && "false".equals(searchValueArray.getString(j))) {
											return false;
										}
									}
									return true;
								}
							} 
						}
						else if(listInfoJson.has("search_fields")) {
							// The simpler search_fields form is checked the same way: is_public
							// "false" refuses, and any other value allows.
							JSONObject searchFieldsJson = listInfoJson.getJSONObject("search_fields");
							if(searchFieldsJson.has("is_public")) {
								String fieldCritValue = searchFieldsJson.getString("is_public");
								return !"false".equals(fieldCritValue);
							}
						}
					}
				}
				else if("DELETE".equals(operation) || "UPDATE".equals(operation) || "ADD".equals(operation)) {
					// All writes are refused in this mode, regardless of the parent's result.
					return false;
				}
		    }
		}
		// Reached for users with the HelpdeskConfig role, and in any case where no rule above
		// returned a verdict.
		return isAuthorized;
	}
	
}
