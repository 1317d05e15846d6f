/*
 * Serves the support group entity, whose rows live in the QueueDefinition table, for the v3 API.
 * It validates group references sent by other entities and narrows authorization by site for users
 * without the SDAdmin role. It scopes list queries and allowed values by site, and rewrites site
 * IDs in search criteria. It also shapes audit history in two steps: fillHistoryRow and
 * fillHistoryDiffRow store escalation changes under plain "edit" operations and short column
 * names. transformHistoryJson later maps those names to localized labels and turns stored user and
 * role IDs into names.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.adventnet.servicedesk.setup.util.SiteUtil;
import com.adventnet.servicedesk.util.QueueUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.SDPMetaDataUtil;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.rule.RuleParser;
import com.calvodex.servicedesk.setup.util.GroupUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.logging.Level;

import org.json.JSONArray;
import org.json.JSONObject;

public class SupportGroupEntityHandler extends PartialDataHandler {
	public SupportGroupEntityHandler(Entity entity) {
		super(entity);
	}

	/**
	 * Resolves a group reference from another entity's payload. A null object yields null, and an
	 * empty object is rejected with 4001. An object whose identifier matches the stored value is
	 * accepted without further checks. Anything else goes to QueueUtil validation, which runs with
	 * the logged-in user and the site module mapped from the referring entity's name, and a null
	 * result is rejected with 4001.
	 */
	public Long checkAllowedValueAndGetID(Entity referringEntity, Field referringField, Long referringEntityId, JSONObject thisEntityJSON, Long currentValueInDB) throws Exception {
		if(thisEntityJSON == null){
			return null;
		}
		if(thisEntityJSON.length() == 0){
			throw new SDPAPIException(4001, referringField.getName());
		}
		Field identifierField = EntityFields.getIdentifierField(entity);//fetch id
		// optLong yields 0 when the identifier is absent, so an object carrying only a name never
		// matches the stored value and is always validated.
		Long entityId =  thisEntityJSON.optLong(identifierField.getName());
		// Comparing string forms keeps a null stored value from matching: "null" never equals a
		// number's text. For example, {"id":5} against a stored 5 returns 5 at once.
		if(String.valueOf(entityId).equals(String.valueOf(currentValueInDB))) {
		    return currentValueInDB;   
		}
		Long groupId = QueueUtil.getInstance().validateAndGetGroupId(thisEntityJSON,currentValueInDB, APIContext.getLoggedInUserId(), (String)SiteUtil.entityVsSiteModule.get(referringEntity.getName()));
		if(groupId == null){
			throw new SDPAPIException(4001, referringField.getName());
		}
		return groupId;
	}
	
	@Override
	public boolean isAuthorized(AuthInfo input, JSONArray definedRoles, EntityBeanObject eob, APIRequest apiRequest) throws Exception {
		// The base result is only narrowed, never widened, and only for top-level requests by
		// users without the SDAdmin role.
		boolean isAuthorized = super.isAuthorized(input, definedRoles, eob, apiRequest);
		if(isAuthorized && !apiRequest.isSubRequest() && !ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin")) {
			Long groupID = eob!=null?eob.getId():null;
			if(groupID!=null) {
				// For an existing group, QueueUtil alone decides access.
				return QueueUtil.getInstance().isUserAllowed(groupID);
			} else if(!apiRequest.operation.equals(EntityOperation.GET)) {
		       JSONObject siteObject = eob.optJSONObject("site");
		       Long siteID = -1L;
		       // The site is taken from "site.id", and a non-empty "site.name" overrides it. For
		       // example, {"name":"X"} first gives 0, then the ID that AssetUtil returns for "X".
		       if(siteObject != null) {
		    	   siteID = (Long) siteObject.optLong("id");
		    		    String siteName = siteObject.optString("name");
             		    if (!siteName.isEmpty()) {
						siteID = AssetUtil.getInstance().getSiteId(siteName);
					    }
		       }
		       // A missing site object leaves -1, so the request is denied. An unresolved name can
		       // give null, which is also denied. Otherwise the site must be in the user's site
		       // mapping cache.
		       return (siteID == null || siteID == -1L) ? false:ServiceDeskUtil.getInstance().getUserSiteMappingCache(MDHThreadLocal.getUserId()).contains(siteID);
			}
		}
		return isAuthorized;
	}
 
	@Override
	protected SelectQuery getSelectQueryWithoutSelectColumns() throws Exception {
		List listViewTables = new ArrayList();
		listViewTables.add("QueueDefinition");
		SelectQuery query=SDPMetaDataUtil.getSelectQueryWithoutSelectColumns(listViewTables);
		return query;
	}

	@Override
	protected void addSelectColumnsToSelectQuery(SelectQuery query,ListInfo input) throws Exception {
		Collection<String> neededFields = (Collection<String>)input.getRequiredFields();
		// With no requested fields, the default list-view fields are used. Fields whose names
		// start with "request_" or "role" are skipped, and so are those starting with "account"
		// under an SCP license. For example, a default field "role_x" is never selected.
		if(neededFields == null || neededFields.isEmpty()) {	
			List<Field> defaultFields=EntityFields.getDefaultFieldsForListView(entity);
			for(Field field: defaultFields){
				if(!((field.getName().startsWith("request_") || field.getName().startsWith("role")) || (ServiceDeskUtil.isSCPLicense() && field.getName().startsWith("account"))))
				addColumnInSelectQuery(query,field);
			}
		}else {
			super.addSelectColumnsToSelectQuery(query, input);
		}
	}
	@Override
	protected EntityBeanObject convertToJSON(APIRequest apiRequest,DataObject dobj) throws Exception {
		// Escalation rows are copied out and then removed before the base conversion, so the base
		// JSON does not render them. GroupUtil then adds them to the bean from the saved copy. The
		// copy must be taken before deleteRows, or the escalation data is lost.
		DataObject queueEscalationDO=dobj.getDataObject("QueueEscalation", null);
		dobj.deleteRows("QueueEscalation", (Criteria)null);
		EntityBeanObject eObj =  super.convertToJSON(apiRequest, dobj);
		GroupUtil.getInstance().handleGetQueueEscalation(eObj, queueEscalationDO);
		return eObj;
	}
	@Override
	protected Criteria getBaseCriteriaForAllowedValues(Criteria toReturn,Entity referringEntity, Field referringField, Long referringEntityId,JSONObject thisEntityJSON, ArrayList<Long> currentValueInDB, APIRequest apiRequest) throws Exception {
		 QueueUtil.getInstance();
		// When a site criteria exists, it is ANDed in front of the incoming criteria. When it is
		// null, the criteria is returned unchanged.
		Criteria siteCriteria = QueueUtil.getSiteCriteria();
		if (siteCriteria != null) {
            toReturn =  siteCriteria.and(toReturn);
        }
		return toReturn;
	}
	
	
	public void applyScopingRulesForSelectQuery(SelectQuery query, APIRequest operation) throws Exception {
	    // Only site admins are scoped: their queries are limited to groups whose SITEID is in
	    // their site mapping. For other users the query is left as is.
	    if (ServiceDeskUtil.getInstance().isUserContainsRole("SDSiteAdmin")) {
	        Vector vector = ServiceDeskUtil.getInstance().getUserSiteMappingCache(MDHThreadLocal.getUserId());
            // A null entry is dropped before the site list is handed to the criteria.
            vector.remove(null);
            Criteria siteCriteria = new Criteria(Column.getColumn("QueueDefinition", "SITEID"), vector.toArray(), 8);
            query.setCriteria( siteCriteria.and(query.getCriteria()));
        }
    }
	
	@Override
	protected Criteria getSearchCriteria(ListInfo input, SelectQuery  sq) throws Exception {		
		// Search rules that mention "site" have their site IDs replaced by the IDs returned from
		// getReferedSiteID. The rule is re-parsed from the edited JSON before the base method
		// builds the criteria. An array of criteria is not rewritten.
		if(input.getSearchRule() != null && input.getSearchRule().toString().contains("site")) {
				Object searchObj = input.getListInfo().get("search_criteria");
				if (!(searchObj instanceof JSONArray)) {
				 String fieldName = ((JSONObject) searchObj).optString("field");
				 String fieldValue = ((JSONObject) searchObj).optString("value");
				 JSONArray fieldArray = ((JSONObject) searchObj).optJSONArray("values");
				 if(!fieldName.isEmpty() && !fieldValue.isEmpty() && "site".equals(fieldName)) {
					 // A single "value" is replaced only when the referred ID differs. It becomes
					 // JSON null when no site is referred.
					 Long referSiteId = ServiceDeskUtil.getInstance().getReferedSiteID(Long.valueOf(fieldValue), 4);
					 if(!Long.valueOf(fieldValue).equals(referSiteId)){
						 ((JSONObject) searchObj).put("value", referSiteId != null ? referSiteId.toString() : JSONObject.NULL);
						 input.setSearchRule(RuleParser.getRule((JSONObject)searchObj));
					 }
				}
				// For a "values" list, each ID is mapped and duplicates collapse in the set. Any
				// unresolved ID adds a single JSON null at the end. For example, [11,12,13], where
				// 11 and 12 map to 10 and 13 maps to null, becomes [10,null].
				if(!fieldName.isEmpty() && fieldArray != null  && fieldArray.length() != 0) {
					if("site".equals(fieldName)) {
						JSONArray parentSiteArray = new JSONArray();
						HashSet parentSiteSet = new HashSet();
						Boolean containsNull = false;
						for(int i=0,size=fieldArray.length(); i<size; i++) { 
							Long referSiteId = ServiceDeskUtil.getInstance().getReferedSiteID(fieldArray.getLong(i), 4);
							if(referSiteId == null) {
								containsNull = true;
							}
							else {
							parentSiteSet.add(referSiteId);
						}
						}
						for(Object parentSiteID : parentSiteSet) {
							parentSiteArray.put(parentSiteID);
						}
						if(containsNull) {
							parentSiteArray.put(JSONObject.NULL);
						}
						((JSONObject)searchObj).put("values", (Object)parentSiteArray);
						input.setSearchRule(RuleParser.getRule((JSONObject) searchObj));
				}
				}
			}
		}
		return super.getSearchCriteria(input, sq);
	}
	
	@Override
	protected void markAsDeleted(Entity entity,Long[] param,List<APIRequest> reqList) throws SDPAPIException {
		// The base deletion runs first, and then QueueUtil clears references and cascades for
		// param[0]. A failure in either step is logged at INFO without its exception and is not
		// rethrown, so the deletion still stands.
		super.markAsDeleted(entity, param, reqList);
		try {
			QueueUtil.getInstance().handleOnDeleteSetNull(param[0]);
			QueueUtil.getInstance().handleOnDeleteCascade(param[0]);
		} catch (Exception e) {
			SupportGroupEntityHandler.LOGGER.log(Level.INFO, "Exception occurred while marking as deleted");
		}
	}
	
	@Override
	protected JSONObject transformHistoryJson(JSONObject historyJson,Row historyRowData) throws Exception {
		super.transformHistoryJson(historyJson, historyRowData);
		// Keys are the column names that fillHistoryDiffRow writes into diff rows. Values are i18n
		// keys for their display labels.
		HashMap<String, String> i18NHashmap = new HashMap<>();
		i18NHashmap.put("notifyEditReqTechList", "sdp.admin.queue.add.mail.editqrequest");
		i18NHashmap.put("notifyEditReqRoleList", "sdp.admin.queue.add.mail.editqrequest");
		i18NHashmap.put("notifyUnpickedReqTechList", "sdp.admin.queue.add.mail.unpickedqrequest");
		i18NHashmap.put("notifyUnpickedReqRoleList", "sdp.admin.queue.add.mail.unpickedqrequest");
		i18NHashmap.put("notifyAddReqTechList", "sdp.admin.queue.add.mail.newqrequest");
		i18NHashmap.put("notifyAddReqRoleList", "sdp.admin.queue.add.mail.newqrequest");
		i18NHashmap.put("technicians", "sdp.admin.queue.add.qtechs");
		i18NHashmap.put("days", "common.day");
		i18NHashmap.put("hours", "sdp.change.sla.hours");
		i18NHashmap.put("minutes", "sdp.admin.sla.addsla.minutes");
		// Role association operations end in "_" followed by an org role ID. Each diff's values
		// are user IDs that are turned into names, and its field is named after that role. The
		// entry is then reported as an "edit".
		if (historyRowData.getString("OPERATION").startsWith("support_group_role_association")) {
			JSONArray diffJSONArray = historyJson.getJSONArray("diff");
			for (int i = 0, size = diffJSONArray.length(); i < size; i++) {
				JSONObject unitJSONObject = diffJSONArray.getJSONObject(i);
				JSONObject field = unitJSONObject.getJSONObject("field");
				String previous_value = unitJSONObject.optString("previous_value");
				String current_value = unitJSONObject.optString("current_value");
				// The previous and current values here are user IDs, replaced by user names. An
				// empty string means the value is absent and it is left as is, as is the ID of a
				// user who cannot be resolved.
				if(!previous_value.equals("")) {
					JSONObject previousUser = SDPAPIUtil.getRefEntityPartialData(Entity.getByName("user"), Long.parseLong(previous_value));
					if (previousUser != null && previousUser.length() != 0) {
						unitJSONObject.put("previous_value", previousUser.getString("name"));
					}
				};
				if(!current_value.equals("")) {
					JSONObject currentUser = SDPAPIUtil.getRefEntityPartialData(Entity.getByName("user"), Long.parseLong(current_value));
					if (currentUser != null && currentUser.length() != 0) {
						unitJSONObject.put("current_value", currentUser.getString("name"));
					}
				};
				String operationName = historyRowData.getString("OPERATION");
				// For example, "support_group_role_association_42" gives org role ID 42, taken
				// from the text after the last underscore.
				String orgRoleIDString = operationName.substring(operationName.lastIndexOf("_") + 1);
				operationName = operationName.substring(0, operationName.lastIndexOf("_"));
				Long orgRoleID = Long.parseLong(orgRoleIDString);
				JSONObject partialData = SDPAPIUtil.getRefEntityPartialData(Entity.getByName("org_role"), orgRoleID);
				// If a role is not found among live records, deleted records are tried. If it
				// still cannot be resolved, the raw ID becomes the field name.
				if(partialData == null || partialData.length()==0){
					try{
						partialData = getPartialDataForDeletedRecords(Entity.getByName("org_role"), orgRoleID);
					}catch(Exception ex){
						//do nothing
					}
				}
				if (partialData == null || partialData.length()== 0) {
					field.put("name", orgRoleID);
				} else {
					Object orgRoleName = partialData.get("name");
					field.put("name", orgRoleName);
				}
				historyJson.put("operation", "edit");
			}
		}
		else if (historyRowData.getString("OPERATION").startsWith("edit")) {
			JSONArray diffJSONArray = historyJson.getJSONArray("diff");
			for (int i = 0, size = diffJSONArray.length(); i < size; i++) {
				JSONObject unitJSONObject = diffJSONArray.getJSONObject(i);
				JSONObject field = unitJSONObject.getJSONObject("field");
				String fieldName = field.optString("name");
				// Only fields in the label map are changed. The days, hours and minutes fields get
				// the notify-after label joined to the unit label with "-".
				if (!fieldName.equals("") && i18NHashmap.containsKey(fieldName)) {
					if (fieldName.equals("days") || fieldName.equals("hours") || fieldName.equals("minutes") ) {
						field.put("name",SDPAPIUtil.getI18NString("sdp.notifiaction.notifyafter") + "-" + SDPAPIUtil.getI18NString(i18NHashmap.get(fieldName)));
					}
					else {
						field.put("name",SDPAPIUtil.getI18NString(i18NHashmap.get(fieldName)));
						// Values are stored as bracketed lists such as "[5, 7]". The brackets are
						// stripped and the values are split on commas. Each trimmed ID is
						// resolved, and the list is written back in ArrayList text form, for
						// example "[name5, 7]". An empty value is left untouched.
						String previous_value = unitJSONObject.optString("previous_value").replace("[", "")
								.replace("]", "");
						String current_value = unitJSONObject.optString("current_value").replace("[", "").replace("]",
								"");
						if (!previous_value.equals("")) {
							String[] previous_valueArr = previous_value.split(",");
							String name = null;
							ArrayList<String> nameArr = new ArrayList<>();
							for (String str : previous_valueArr) {
								str = str.trim();
								name = null;
								// Field names containing "Role" resolve IDs as org roles. All
								// other names resolve as users. An ID that cannot be resolved
								// is kept as it is.
								if (fieldName.indexOf("Role") == -1) {
									JSONObject userData = SDPAPIUtil.getRefEntityPartialData(Entity.getByName("user"), Long.parseLong(str));
									if (userData != null && userData.length() != 0) {
										name = userData.getString("name");
									}
								} else {
									JSONObject partialData = SDPAPIUtil.getRefEntityPartialData(Entity.getByName("org_role"), Long.parseLong(str));
									if(partialData == null || partialData.length()==0){
										try{
											partialData = getPartialDataForDeletedRecords(Entity.getByName("org_role"), Long.parseLong(str));
										}catch(Exception ex){
											//do nothing
										}
									}
									if (partialData != null && partialData.length() != 0) {
										name = partialData.getString("name");
									}
								}
								// An ID that resolves to no name is kept as it was.
								nameArr.add(name == null ? str : name);
							}
							unitJSONObject.put("previous_value", nameArr.toString());
						}

						// Current values go through the same resolution as previous values: roles
						// for "Role" fields, users otherwise.
						if (!current_value.equals("")) {
							String[] current_valueArr = current_value.split(",");
							String name = null;
							ArrayList<String> nameArr = new ArrayList<>();
							for (String str : current_valueArr) {
								str = str.trim();
								name = null;
								if (fieldName.indexOf("Role") == -1) {
									JSONObject userData = SDPAPIUtil.getRefEntityPartialData(Entity.getByName("user"), Long.parseLong(str));
									if (userData != null && userData.length() != 0) {
										name = userData.getString("name");
									}
								} else {
									JSONObject partialData = SDPAPIUtil.getRefEntityPartialData(Entity.getByName("org_role"), Long.parseLong(str));
									if(partialData == null || partialData.length()==0){
										try{
											partialData = getPartialDataForDeletedRecords(Entity.getByName("org_role"), Long.parseLong(str));
										}catch(Exception ex){
											//do nothing
										}
									}
									if (partialData != null && partialData.length() != 0) {
										name = partialData.getString("name");
									}
								}
								nameArr.add(name == null ? str : name);
							}
							unitJSONObject.put("current_value", nameArr.toString());
						}
					}
				}
			}
		}
		return historyJson;
	}
	
	protected void addHistoryForChildOperation(Long parentId, Entity childEntity, String operation, String desc,EntityBeanObject childObj, DataObject childDO,Map<String, Long> entityIDMap) throws Exception {
		// No child history row is written for escalation adds or for role association children.
		// All other child operations fall through to the base method.
		if(operation.equals("group_escalation_add") || childEntity.getName().equals("support_group_role_association")){
			return;
		}
		super.addHistoryForChildOperation(parentId, childEntity, operation, desc, childObj, childDO, entityIDMap);
	}
	protected void fillHistoryRow(Row r,String operation,Long userId,String desc,DataObject currentOrChildEntityDO,EntityBeanObject partialChildObj, Map<String,Long> entityIDMap,JSONObject additionalInfo) throws Exception{
		super.fillHistoryRow(r, operation, userId, desc, currentOrChildEntityDO, partialChildObj, entityIDMap, additionalInfo);
		// Escalation edits are stored as plain "edit", so transformHistoryJson handles them in its
		// edit branch.
		if(operation.equals("group_escalation_edit")){
			r.set(historyColumns.get("operation"), "edit");
		}
		// The check uses the operation passed in, not the rewritten column. So only add, edit and
		// delete rows get the group's SITEID, and "group_escalation_edit" rows do not.
		if(operation.equals("add") || operation.equals("edit") || operation.equals("delete"))
		r.set("SITEID",currentOrChildEntityDO.getFirstValue("QueueDefinition","SITEID"));
	
	}
	
	@Override
	protected void fillHistoryDiffRow(Entity entityObj, List<FieldDiff> historyDiffValues, String hisDiff, DataObject newDO, DataObject oldDO,Row historyRow) throws Exception {
		// After the base method writes the diff rows, edit operations have their escalation diff
		// rows renamed to the keys that transformHistoryJson maps to labels. Each row is found by
		// the COLUMNNAME of its field diff.
		super.fillHistoryDiffRow(entityObj, historyDiffValues, hisDiff, newDO, oldDO, historyRow);
		String operation = (String) historyRow.get(historyColumns.get("operation"));
		if(operation.toLowerCase().contains("edit") && historyDiffValues != null) {
			for (FieldDiff fieldDiff : historyDiffValues) {
				Row row = newDO.getRow("AdminAuditHistoryDiff", new Criteria(Column.getColumn("AdminAuditHistoryDiff", "COLUMNNAME"), fieldDiff.getFieldOrColName(), 0));
				if(fieldDiff.getFieldOrColName().equals("escalation_users")){
					// The category is read from the first QueueEscalation row in the new data. A
					// category other than these three is written unchanged.
					String category = (String) newDO.getFirstValue("QueueEscalation", "CATEGORY");
					if(category.equals("NOTIFY_REQ_ADD_IN_QUEUE")) {
						category = "notifyAddReqTechList";
					}
					else if(category.equals("NOTIFY_REQ_EDIT_IN_QUEUE")) {
						category = "notifyEditReqTechList";
					}
					else if (category.equals("NOTIFY_UNPICK_REQ_IN_QUEUE")) {
						category = "notifyUnpickedReqTechList";
					}
					row.set("COLUMNNAME", category);
				}
				else if(fieldDiff.getFieldOrColName().equals("escalation_roles")){
					String category = (String) newDO.getFirstValue("QueueEscalation", "CATEGORY");
					if(category.equals("NOTIFY_REQ_ADD_IN_QUEUE")) {
						category = "notifyAddReqRoleList";
					}
					else if(category.equals("NOTIFY_REQ_EDIT_IN_QUEUE")) {
						category = "notifyEditReqRoleList";
					}
					else if (category.equals("NOTIFY_UNPICK_REQ_IN_QUEUE")) {
						category = "notifyUnpickedReqRoleList";
					}
					row.set("COLUMNNAME", category);
				}
				else if(fieldDiff.getFieldOrColName().startsWith("escalation_after")){
					// The part after the last underscore is kept, so "escalation_after_hours"
					// becomes "hours".
					row.set("COLUMNNAME", fieldDiff.getFieldOrColName().substring(fieldDiff.getFieldOrColName().lastIndexOf("_")+1));
				}
			}
		}

	}
}
