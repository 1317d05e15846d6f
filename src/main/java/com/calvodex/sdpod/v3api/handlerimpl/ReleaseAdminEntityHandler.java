/*
 * Release administration entities (stages, statuses, roles, role permissions and downtime types)
 * are adapted here by overriding hooks of a cached entity handler, keyed on the entity name. Most
 * overrides first run the base behaviour and then adjust its result, covering the default sort,
 * role search by xpath, non-editable fields, allowed-value field lists, system log sub-module
 * labels and alias cleanup after a role delete. History works in two steps: fillHistoryDiffRow
 * stores the stage id of a role permission edit as an extra diff row, and transformHistoryJson
 * later shows that id as a stage name and reorders the diff. Static helpers outside the handler
 * flow check workflow rule authorization and write admin system log entries for workflow rules and
 * groups.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.EntitySysLogger;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.listener.ReleaseAdminEntityListener;
import com.calvodex.sdpod.v3api.rule.Expression;
import com.calvodex.sdpod.v3api.rule.Operation;
import com.calvodex.sdpod.v3api.rule.Rule;
import com.calvodex.servicedesk.release.utils.ReleaseAdminUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class ReleaseAdminEntityHandler extends CachedEntityHandler {
	private static String stageName = null;
	public ReleaseAdminEntityHandler(Entity entity) {
		super(entity);
	}

	@Override
	protected DataObject convertToDO(APIRequest apiRequest) throws Exception {
		// The listener's beforeDBEvent is called only after the base conversion, so it sees the
		// fully built DataObject, which is then returned unchanged by this method.
		DataObject dob = super.convertToDO(apiRequest);
		ReleaseAdminEntityListener.beforeDBEvent(apiRequest, dob);
		return dob;
	}

	@Override
	protected String getNameFieldValueForEntity(Entity entityObj, DataObject dataObject,  List<FieldDiff> historyDiffValues) throws Exception {
		// A role permission gets the string form of its id column as its name, taken from the row
		// of the id field's table, and the base lookup is skipped.
		if(entityObj.getName().equals("releaserole_permission")) {
			Field field = EntityFields.getFieldByName(entityObj, "id");
			Row newRow = dataObject.getRow(field.getTableName());
			return newRow.get(field.getColumnName()).toString();
		}
		return super.getNameFieldValueForEntity(entityObj,dataObject, historyDiffValues);
	}
	@Override
	protected void handleDelete(DataObject entityDO, APIRequest apiRequest, EntityBeanObject entityJSON) throws DataAccessException, Exception {
		// The base delete runs first. For a release role, the ColumnAliases rows whose API_NAME
		// equals "roles." plus the role id are then removed, so role id 7 clears API_NAME
		// "roles.7".
		super.handleDelete(entityDO,apiRequest,entityJSON);
		if(entity.getName().equals("release_role")){
			//Deleting the ReleaseRole from ColumnAliases table
			Column column1 = Column.getColumn("ColumnAliases", "API_NAME");
			Criteria cri = new Criteria(column1,"roles."+entityJSON.getId(), QueryConstants.EQUAL);
			ResourcesUtil.getInstance().delete(cri);
		}
	}
	@Override
	protected void handleSortField(ListInfo input, DataObject dobj ) throws Exception {
		String sortField = input.getSortField();
		JSONArray sortFields = input.getSortFields();
		// Release stages fall back to sorting by stage_index only when no single sort field, no
		// sort field list (null or empty) and no sort JSON was given. An explicit sort of any kind
		// is left untouched.
		if(entity.getName().equals("release_stage") && sortField == null && (sortFields == null || sortFields.length()==0) && input.getSortJSON() ==null ) {
			input.setSortField("stage_index");
		}
		super.handleSortField(input,dobj);
	}

	@Override
	protected Criteria getSearchCriteria(ListInfo input, SelectQuery sq) throws Exception {
		// getCriteriaForField returns null for the xpath field, so the base search leaves xpath
		// out and the criteria for it are built in the loop below.
		Criteria criteria = super.getSearchCriteria(input, sq);
		if("release_role".equals(entity.getName())){
			Rule rule = input.getSearchRule();
			if(rule!=null){
				for(Expression exp : rule.getExpressions()){
					// The cast assumes every expression in a role search rule is an Operation.
					Operation op=(Operation)exp;
					boolean isArray =false;
					if(op.getLeftOperand().toString().equals("xpath")){
						String rightOp = op.getRightOperand().toString();
						// A bracketed list with a comma, such as
						// [release.release_manager,release.release_engineer], has its brackets
						// stripped and is marked as an array. A single value gets a trailing comma
						// so the split below still yields it as one element.
						if(rightOp.contains("[") && rightOp.contains(",")){
							rightOp = rightOp.replace("[", "");
							rightOp = rightOp.replace("]", "");
							isArray=true;
						}else{
							rightOp = rightOp+",";
						}
						
						String[] values = rightOp.split(",");
						Criteria xpathCri = null;
						for (String xpathValue : values) {
							if(!"".equals(xpathValue)){
								Column column = null;
								String value = null;
								// The three named release roles match on
								// ReleaseRoles.INTERNALNAME. Any other value matches on ROLEID,
								// using the text between "==" and the next ")", so a value written
								// as role(id==42) compares ROLEID with 42.
								if(xpathValue.equals("release.release_manager")){
									column = Column.getColumn("ReleaseRoles", "INTERNALNAME");
									value = "release_manager";
								}else if(xpathValue.equals("release.release_engineer")){
									column = Column.getColumn("ReleaseRoles", "INTERNALNAME");
									value = "release_engineer";
								}else if(xpathValue.equals("release.release_requester")){
									column = Column.getColumn("ReleaseRoles", "INTERNALNAME");
									value = "release_requester";
								}else{
									column = Column.getColumn("ReleaseRoles", "ROLEID");
									value = xpathValue.substring(xpathValue.indexOf("==")+2, xpathValue.indexOf(")"));
								}
								Criteria cri = new Criteria(column,value, QueryConstants.EQUAL);
								// The operator defaults to EQUAL, and only the "!=" symbol
								// switches it to NOT_EQUAL.
								String symbol = op.getSymbol();
								if(symbol.equals("!=")){
									cri = new Criteria(column,value, QueryConstants.NOT_EQUAL);
								}
								// The values are joined among themselves: ORed for a list, or ANDed
								// when "!=" excludes each role. The result is then ANDed onto the
								// criteria built so far, including the criteria returned by the base
								// search.
								if(xpathCri != null ){
									if(isArray && !symbol.equals("!=")){
										xpathCri = xpathCri.or(cri);
									}else{
										xpathCri = xpathCri.and(cri);
									}
								}else{
									xpathCri = cri;
								}
							}
						}
						if(xpathCri != null){
							// If the base search returned no criteria, the xpath criteria stand
							// alone.
							criteria = (criteria != null) ? criteria.and(xpathCri) : xpathCri;
						}
					}
					
				}
			}
		}
		return criteria;
	}

	@Override
	protected Criteria getCriteriaForField(Field field,Object val,int comparator) throws Exception {
		// Returning null for xpath keeps the base handler from building a column criterion for it.
		// getSearchCriteria builds that one for release roles.
		if(!field.getName().equals("xpath")){
			return super.getCriteriaForField(field, val, comparator);
		}else{
			return null;
		}
	}

	//status_type of a prominent release_status can't be edited
	@Override
	protected JSONArray getNonEditableFields(Long eid, EntityBeanObject eob, String oper) {
		// The base list is extended, not replaced. status_type is added only for an edit of a
		// release_status whose prominent flag is true.
		JSONArray nonEditableList = super.getNonEditableFields(eid,eob,oper);
		if(eob.getEntityOrRelationName().equals("release_status") && oper.equals("edit") && eob.getBoolean("prominent")){
			nonEditableList.put("status_type");
		}
		return nonEditableList;
	}
	
	@Override
	protected String[] getFieldsForAllowedValues() {
		// These fields are returned for allowed-value lists: stages expose their stage_index and
		// statuses expose their stage and status_type, while other entities use the base field
		// list.
		if(entity.getName().equals("release_stage")) {
			return new String[] {"id","name","internal_name","stage_index"};
		}else if(entity.getName().equals("release_status")) {
			return new String[] {"id","name","internal_name","stage","status_type"};
		}else {
			return super.getFieldsForAllowedValues();
		}
	}

	/*
	 * ReleaseAdminEntites add's/update's/delete's tracking
	 */
	
	@Override
	protected HashMap<String, String> getSysLogInfo(EntityBeanObject resultJSON, EntityOperation operation, Map<String, FieldDiff> fieldDiff) {
		// The entity name is matched ignoring case, and it overwrites the base sub_module value
		// with a readable label. Entities not listed here keep whatever the base map holds.
		HashMap<String, String> sysLogInfo = super.getSysLogInfo(resultJSON, operation, fieldDiff);
		String adminEntity = resultJSON.getEntityOrRelationName();
		if("release_stage".equalsIgnoreCase(adminEntity)) {
			sysLogInfo.put("sub_module", "Release Stage");
		}
		else if("release_status".equalsIgnoreCase(adminEntity)) {
			sysLogInfo.put("sub_module", "Release Status");
		}
		else if("release_role".equalsIgnoreCase(adminEntity)) {
			sysLogInfo.put("sub_module", "Release Role");
		}
		else if("downtime_type".equalsIgnoreCase(adminEntity)) {
			sysLogInfo.put("sub_module", "Release Downtime Type");
		}
		return sysLogInfo;
	}

	/*
	 * WorkFlow Rules authorizations...
	 */

	public static Boolean isWorkFlowActionAuthorized(AuthInfo authInfo, EntityBeanObject actionBean, APIRequest apiRequest) throws Exception {
		// Only users holding the SDAdmin role can pass. For them a GET is always allowed, while
		// any other operation is allowed only when the action's type is "sub_rules". Everyone else
		// gets false.
		if(HdServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin", apiRequest.userId)) {
			return (apiRequest.operation==EntityOperation.GET) || "sub_rules".equals(actionBean.get("type"));
		}
		return false;
	}

	/*
	 * Formed resultStr for Work Flow Rules System Log. 
	 */
	
	public static void populateSystemLogForWFRule(EntityBeanObject resultJSON, EntityOperation operation, Map<String, FieldDiff> fieldDiff, String ruleType) throws Exception {
		// The log text depends on the operation. ADD lists every rule setting, DELETE lists the
		// id, name and group, and UPDATE lists the id plus only the fields whose keys appear in
		// fieldDiff. Any other operation logs an empty text.
		StringBuffer resultStr = new StringBuffer();
		if(operation.equals(EntityOperation.ADD)) {
			resultStr.append("New "+ruleType+" Created ");
			resultStr.append("Id - "+resultJSON.optString("id"));
			resultStr.append(", Name - "+resultJSON.optString("name"));
			resultStr.append(", Description - "+resultJSON.optString("description"));
			resultStr.append(", Enabled - "+resultJSON.optString("is_enabled"));
			// optJSONObject gives null for a missing or non-object group, and
			// JSONObject.NULL.equals is true for null. This check therefore skips the group both
			// when it is absent and when it is JSON null.
			if(resultJSON.has("group") && !JSONObject.NULL.equals(resultJSON.optJSONObject("group"))) {
				resultStr.append(", Group  - "+resultJSON.optJSONObject("group").optString("name")+"( Id : "+resultJSON.optJSONObject("group").optString("id")+")");
			}
			JSONArray events = resultJSON.optJSONArray("events");
			resultStr.append(", Execute During - ");
			// Event display names are joined with trailing spaces, so two events named A and B
			// give "A B " after the label.
			for(int i = 0; i < events.length(); i++) {
				resultStr.append(events.optJSONObject(i).opt("display_name")+" ");
			}
			resultStr.append(", Skip all rules in current group - "+resultJSON.optString("cascade_to_next_group"));
			resultStr.append(", Execute on first match - "+resultJSON.optString("execute_on_first_match"));
			resultStr.append(", Cascade to Next Rule - "+resultJSON.optString("is_cascade"));

		}else if(operation.equals(EntityOperation.DELETE)) {
			resultStr.append(ruleType+" Deleted. ");
			resultStr.append("Id - "+resultJSON.optString("id"));
			resultStr.append(", Name - "+resultJSON.optString("name"));
			if(resultJSON.has("group") && !JSONObject.NULL.equals(resultJSON.optJSONObject("group"))) {
				resultStr.append(", Group  - "+resultJSON.optJSONObject("group").optString("name")+"( Id : "+resultJSON.optJSONObject("group").optString("id")+")");
			}
		}else if(operation.equals(EntityOperation.UPDATE)) {
			resultStr.append(ruleType+" Updated. ");
			resultStr.append("Id - "+resultJSON.optString("id"));
			// With a null fieldDiff the update entry holds only the rule type and id.
			if(fieldDiff!=null) {
				if(fieldDiff.containsKey("name")) {
					resultStr.append(", Name - "+resultJSON.optString("name"));
				}
				if(fieldDiff.containsKey("description")) {
					resultStr.append(", Description - "+resultJSON.optString("description"));
				}
				if(fieldDiff.containsKey("is_enabled")) {
					resultStr.append(", Enabled - "+resultJSON.optString("is_enabled"));
				}
				// The group is written only when it changed and the result still holds a non-null
				// group object, so a group cleared to null is not mentioned.
				if(fieldDiff.containsKey("group") && resultJSON.has("group") && !JSONObject.NULL.equals(resultJSON.optJSONObject("group"))) {
					resultStr.append(", Group  - "+resultJSON.optJSONObject("group").optString("name")+"( Id : "+resultJSON.optJSONObject("group").optString("id")+")");
				}
				if(fieldDiff.containsKey("events")) {
					JSONArray events = resultJSON.optJSONArray("events");
					resultStr.append(", Execute During - ");
					for(int i = 0; i < events.length(); i++) {
						resultStr.append(events.optJSONObject(i).opt("display_name")+" ");
					}
				}
				if(fieldDiff.containsKey("cascade_to_next_group")) {
					resultStr.append(", Skip all rules in current group - "+resultJSON.optString("cascade_to_next_group"));
				}
				if(fieldDiff.containsKey("execute_on_first_match")) {
					resultStr.append(", Execute on first match - "+resultJSON.optString("execute_on_first_match"));
				}
				if(fieldDiff.containsKey("is_cascade")) {
					resultStr.append(", Cascade to Next Rule - "+resultJSON.optString("is_cascade"));
				}
			}
		}
		// The entry is filed under the Admin module with the rule type as its category. The
		// operation is translated through EntitySysLogger.OPERATION_MAP, and the message is the
		// text built above.
		ServiceDeskUtil.getInstance().populateSystemLog("Admin", ruleType, resultStr.toString(), "", 2, EntitySysLogger.OPERATION_MAP.get(operation));
	}

	/*
	 * Formed resultStr for Work Flow Rule's Group System Log. 
	 */
	
	public static void populateSystemLogForWFGroup(EntityBeanObject resultJSON, EntityOperation operation, Map<String, FieldDiff> fieldDiff, String groupType) throws Exception {

		// Group entries follow the same pattern as rule entries, with the site added on ADD and
		// DELETE. On UPDATE, only the name and description are reported, and only when fieldDiff
		// names them.
		StringBuffer resultStr = new StringBuffer();
		if(operation.equals(EntityOperation.ADD)) {
			resultStr.append("New "+groupType+" Group Created. ");
			resultStr.append("Id - "+resultJSON.optString("id"));
			resultStr.append(", Name - "+resultJSON.optString("name"));
			resultStr.append(", Description - "+resultJSON.optString("description"));
			// The site is written only when it is a non-null JSON object, checked the same way as
			// the rule group above.
			if(resultJSON.has("site") && !JSONObject.NULL.equals(resultJSON.optJSONObject("site"))) {
				JSONObject siteJson =  resultJSON.optJSONObject("site");
				resultStr.append(", Site - "+siteJson.optString("name")+" (id - "+siteJson.optString("id")+")");
			}
		}else if(operation.equals(EntityOperation.UPDATE)) {
			resultStr.append(groupType+" Group Updated. ");
			resultStr.append("Id - "+resultJSON.optString("id"));
			if(fieldDiff!=null) {
				if(fieldDiff.containsKey("name")) {
					resultStr.append(", Name - "+resultJSON.optString("name")+" ");
				}
				if(fieldDiff.containsKey("description")) {
					resultStr.append(", Description - "+resultJSON.optString("description"));
				}
			}
		}else if(operation.equals(EntityOperation.DELETE)) {
			resultStr.append(groupType+" Group Deleted. ");
			resultStr.append("Id - "+resultJSON.optString("id"));
			resultStr.append(", Name - "+resultJSON.optString("name"));
			if(resultJSON.has("site") && !JSONObject.NULL.equals(resultJSON.optJSONObject("site"))) {
				JSONObject siteJson =  resultJSON.optJSONObject("site");
				resultStr.append("Site - "+siteJson.optString("name")+" (id - "+siteJson.optString("id")+") ");
			}
		}
		// The category is the group type followed by " Group", so groupType "Release" is logged as
		// "Release Group".
		ServiceDeskUtil.getInstance().populateSystemLog("Admin", groupType+" Group", resultStr.toString(), "", 2, EntitySysLogger.OPERATION_MAP.get(operation));
	}

	@Override
	protected void addHistoryForChildOperation(Long parentId, Entity childEntity, String operation, String desc, EntityBeanObject childObj, DataObject childDO, Map<String, Long> entityIDMap) throws Exception {
		// Child history is written through the base method for every operation except
		// releaserole_permission_add and release_status_delete, which get no child history entry.
		if(!"releaserole_permission_add".equals(operation) && !"release_status_delete".equals(operation)) {
			super.addHistoryForChildOperation(parentId, childEntity, operation, desc, childObj, childDO, entityIDMap);
		}
	}
  
	@Override
	protected void fillHistoryDiffRow(Entity entityObj, List<FieldDiff> historyDiffValues, String hisDiff, DataObject newDO, DataObject oldDO, Row historyRow) throws Exception {
		// The base diff rows are filled first. The extra stage row is added only when that
		// produced diff values, for a release_role permission edit.
		super.fillHistoryDiffRow(entityObj, historyDiffValues, hisDiff, newDO, oldDO, historyRow);
		String entityName = entity.getName();
		String operation = historyRow.getString("OPERATION");
		if(historyDiffValues!=null && !historyDiffValues.isEmpty()) {
			if("release_role".equals(entityName) && "releaserole_permission_edit".equals(operation)){			
				Row historyDiffRow = new Row("AdminAuditHistoryDiff");
				// The new row links to the HISTORYID of the first AdminAuditHistory row in newDO.
				// It stores the STAGEID of ReleaseRolePermissionsVsStages under the column name
				// release_stage, which transformHistoryJson later turns into a stage name.
				historyDiffRow.set("HISTORYID", newDO.getFirstRow("AdminAuditHistory").get("HISTORYID"));
				historyDiffRow.set("CURRENT_VALUE", newDO.getValue("ReleaseRolePermissionsVsStages", "STAGEID", (Criteria) null));
				historyDiffRow.set("COLUMNNAME", "release_stage");
				newDO.addRow(historyDiffRow);
			}
		}	
	}

	@Override
	protected JSONObject transformHistoryJson(JSONObject historyJson, Row historyRowData) throws Exception {
		// The entity, operation and diff array are read from the incoming JSON before the base
		// transform replaces historyJson.
		String entityName = historyJson.getString("entity");
		String operationName = historyJson.optString("operation");
		JSONArray histDiff = historyJson.optJSONArray("diff");
		historyJson = super.transformHistoryJson(historyJson, historyRowData);
		// Only release_role history with a diff array is reshaped. modifiedDiff replaces the diff
		// only when it received at least one entry, so other operations keep the diff the base
		// transform produced.
		if("release_role".equals(entityName) && histDiff!=null) {
			JSONArray modifiedDiff = new JSONArray();
			for(int i=0; i<histDiff.length(); i++) {					
				JSONObject field = histDiff.optJSONObject(i).optJSONObject("field");
				String fieldName = field.optString("name");
				// On a plain edit, the internal_name change is dropped from the diff.
				if("edit".equals(operationName) && "internal_name".equals(fieldName)) {
					histDiff.remove(i);
				} else if("releaserole_permission_edit".equals(operationName)) {
					// For a permission edit, the stored stage id is replaced by the stage name
					// from the release admin cache and given the localized stage label. It is
					// placed first.
					if("release_stage".equals(fieldName)) {
						field.putOpt("display_name", SDPAPIUtil.getI18NString("module.release.stages.name.si"));
						String stageName = ReleaseAdminUtil.getInstance().getStagePartialDataFromCache(histDiff.optJSONObject(i).optLong("current_value"),"id").getString("name");
						histDiff.optJSONObject(i).putOpt("current_value", stageName);
						modifiedDiff.put(0, histDiff.optJSONObject(i));
					} else if("edit".equals(fieldName)) {
						// org.json's put(index, value) pads with nulls up to the index. The edit
						// entry sits at position 1 and the approve entry at the last position of
						// the original diff, so a three-entry diff becomes stage, edit, approve.
						modifiedDiff.put(1, histDiff.optJSONObject(i));
					} else if("approve".equals(fieldName)) {
						modifiedDiff.put((histDiff.length()-1), histDiff.optJSONObject(i));
					}
				}
			}
			if(!modifiedDiff.isEmpty()) {
				historyJson.put("diff", modifiedDiff);
			}
		}
		return historyJson;
	}
}
