/*
 * Serves the change module's shared API hooks. It routes convenience operations (permissions,
 * properties, copy, assign, pickup, notification templates), authorizes role and status edits,
 * removes stage data a user may not view, adds to field metadata, and turns raw history rows into
 * diffs ready for display. One instance comes from getInstance and uses helper singletons loaded
 * once in the static initializer, so no per-request state lives in fields. History works in two
 * halves: addhistoryDiffForRoles and getDiffForAddingHistory write FieldDiff rows with keys such
 * as ROLEID_<id> or copied_change_id, and transformHistoryDiff later reads those same keys back
 * through a fixed chain of modify*ForHistoryDiff steps. Status authorization needs two calls in
 * order: fetchStatusJSONForAuth resolves and caches the target status, then
 * isStatusActionAuthorized judges it.
 */
package com.calvodex.servicedesk.changes.handler;

import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.notification.util.NotificationStringParser;
import com.adventnet.servicedesk.setup.util.UserAdminUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.EntityTransformer;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.notification.NotificationV3APIUtil;
import com.calvodex.sdpod.v3api.util.ChangeAPIConstants;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.calvodex.servicedesk.change.ChangeAdminUtil;
import com.calvodex.servicedesk.change.auth.AccessTheChange;
import com.calvodex.servicedesk.changes.admin.ChangeAdminODAPIUtil;
import com.calvodex.servicedesk.changes.admin.ChangeTemplateODAPIUtil;
import com.calvodex.servicedesk.changes.util.ChangeODAPIUtil;
import com.calvodex.servicedesk.changes.util.CopyChangeUtil;
import com.calvodex.servicedesk.common.util.CommonUtil;
import com.calvodex.servicedesk.security.XSSEncoder;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class CMCommonHandler implements CMBaseHandler {

	/**
	 * Lazily created instance returned by getInstance; the constructor is private, so every caller
	 * shares this one object, which keeps no per-request data.
	 */
	private static CMCommonHandler commonHandler;
	/**
	 * Helper singletons shared by all methods; the static block assigns them once, and any not yet
	 * assigned when an exception occurs there stay null for the life of the class.
	 */
	private static AccessTheChange cmAcc;
	private static ChangeODAPIUtil chgODUtil;
	private static DataAccessUtil dataAcc;
	private static ChangeAdminODAPIUtil chgAdminODUtil;
	private static ChangeTemplateODAPIUtil chgTpltUtil;
	private static CopyChangeUtil copychgUtil;
	private static final Logger LOGGER = Logger.getLogger(CMCommonHandler.class.getName());

	static {
		// Exceptions while fetching the helpers are logged and not rethrown, so class loading
		// still succeeds; fields assigned before the failing call keep their values.
		try {
			cmAcc = AccessTheChange.getInstance();
			chgODUtil = ChangeODAPIUtil.getInstance();
			dataAcc = DataAccessUtil.getInstance();
			chgAdminODUtil = ChangeAdminODAPIUtil.getInstance();
			chgTpltUtil = ChangeTemplateODAPIUtil.getInstance();
			copychgUtil = CopyChangeUtil.getInstance();
		} catch (Exception ex) {
			LOGGER.log(Level.SEVERE, "Error getting instance of utils", ex.getMessage());
		}
	}

	private CMCommonHandler() {

	}

	/**
	 * Creates the instance on the first call and returns that same object on every later call.
	 */
	public static CMCommonHandler getInstance() {
		if (commonHandler == null) {
			commonHandler = new CMCommonHandler();
		}
		return commonHandler;
	}

	@Override
	public APIResult handleconvenienceOperation(APIRequest apiRequest, String convenienceOperation) throws Exception {

		APIResult apiResult = null;

		LOGGER.log(Level.INFO, "Handling Convenience Operation: {0}", convenienceOperation);
		// Both of these operations read one specific change, so the caller must be associated with
		// apiRequest.entityId; otherwise error code 4002 is raised before either handler runs.
		if (convenienceOperation.equals("get_permissions") || convenienceOperation.equals("notification_templates")) {
			if (!cmAcc.isUserAssociatedToChange(apiRequest.entityId, apiRequest.userId)) {
				throw new SDPAPIException(4002);
			}
			if (convenienceOperation.equals("get_permissions")) {
				apiResult = handleGetPermissionsOperation(apiRequest);
			} else if (convenienceOperation.equals("notification_templates")) {
				apiResult = getNotificationTemplates(apiRequest);
			}
		} else if (convenienceOperation.equals("get_properties")) {
			// get_properties reports edit rights for the Submission stage only: that stage's id is
			// looked up by name and passed to the UI permission lookup along with the change id as
			// a string.
			EntityMessages em = new EntityMessages();
			EntityOrRelationshipResponse er = new
					EntityOrRelationshipResponse("change");
			JSONObject permissionObj = new JSONObject();
			Long stageId = ChangeAdminUtil.getInstance().getStageId("Submission");
			String changeId = String.valueOf(apiRequest.entityId);
			// The three null arguments leave those lookup inputs unset; the MAIN entry of the
			// returned map holds the edit flag read two lines below.
			HashMap<String, Hashtable> permMap = AccessTheChange.getInstance().getUIPermissionsForChange(null, null, null, changeId, stageId, apiRequest.userId);
			Set<Long> invalidRoles = getInvalidChangeRoles(Long.parseLong(changeId));
			Boolean editPermission = (Boolean) permMap.get("MAIN").get("edit");
			Boolean RFCEdit = AccessTheChange.getInstance().toAllowRFCEdit(apiRequest.userId, apiRequest.entityId);

			// RFC edit overrides the stage permission: when toAllowRFCEdit is true,
			// Submission_edit is reported true even if MAIN said false; when it is false the stage
			// value is kept as is.
			if (RFCEdit) {
				editPermission = Boolean.TRUE;
			}
			permissionObj.put("Submission_edit", editPermission);
			permissionObj.put("hasRFCEdit", RFCEdit);
			// invalidRoles lists the role ids whose user mappings getInvalidChangeRoles reports as
			// invalid for this change.
			permissionObj.put("invalidRoles", invalidRoles);
			permissionObj.put("moduleConfigs", chgODUtil.getAllChangeConfigs());
			er.setData(permissionObj);
			er.addMessages(em);
			return new APIResult(er);
		} else if (convenienceOperation.equals("copy")) {
			// Copying is gated by the CreateChanges role as reported by isUserContainsRole, not by
			// association with the source change; without it 4002 is thrown.
			if (ServiceDeskUtil.getInstance().isUserContainsRole("CreateChanges")) {
				apiResult = copychgUtil.handleCopyChange(apiRequest);
			} else {
				throw new SDPAPIException(4002);
			}
		} else if ("assign".equals(convenienceOperation)) { // No I18N
			// assign and pickup share one bulk-update path and differ only in how the change JSON
			// is built.
			apiResult = handleAssignOperation(apiRequest);
		} else if ("pickup".equals(convenienceOperation)) { // No I18N
			apiResult = handlePickupOperation(apiRequest);
		}
		// An operation name matched by none of the branches falls through, and null is returned.
		return apiResult;

	}

	/**
	 * Assign takes the values to apply from the change object of the request body and applies them
	 * to every id in the request's entity id list.
	 */
	private APIResult handleAssignOperation(APIRequest apiRequest) throws Exception {
		LOGGER.log(Level.INFO, "Handling Assign Operation");
		JSONObject changeJson = apiRequest.inputData.getInputJSON();
		// optJSONObject returns null when the body has no change object, and that null is passed
		// on unchanged.
		JSONObject inputJSON = changeJson.optJSONObject("change");
		Long[] ids = apiRequest.inputData.getEntityIDs();
		APIRequest apiRed = handleAssignAndPickupOperation(apiRequest, ids, inputJSON, Boolean.FALSE);
		return apiRed.result;
	}

	/**
	 * Pickup ignores the request body and builds the update itself. It sets change_owner to the
	 * logged-in user, for example {"change_owner":{"id":42}} for user 42, on every requested id.
	 */
	private APIResult handlePickupOperation(APIRequest apiRequest) throws Exception {
		LOGGER.log(Level.INFO, "Handling Pickup Operation");
		JSONObject inputJSON = new JSONObject();
		JSONObject user = new JSONObject();
		user.put("id", APIContext.getLoggedInUserId());
		inputJSON.put("change_owner", user);
		Long[] ids = apiRequest.inputData.getEntityIDs();
		APIRequest apiRed = handleAssignAndPickupOperation(apiRequest, ids, inputJSON, Boolean.TRUE);
		return apiRed.result;
	}

	private APIRequest handleAssignAndPickupOperation(APIRequest apiRequest, Long[] ids, JSONObject inputJSON, Boolean isPickup) throws Exception {
		// The update goes to the generic bulk update for the change entity with the given ids and
		// JSON; both callers read their result from the returned request.
		APIRequest apiRed = SDPAPIUtil.invokeBulkUpdateAPI("change", ids, null, inputJSON, null, false, false, false, false, null, false, Boolean.FALSE);
		return apiRed;
	}

	/**
	 * Returns the requesting user's permissions for every stage of the change under the
	 * get_permissions key; association was already checked in handleconvenienceOperation.
	 */
	private APIResult handleGetPermissionsOperation(APIRequest apiRequest) throws Exception {

		Long changeId = apiRequest.entityId;
		Long userId = apiRequest.userId;

		JSONObject permResult = cmAcc.getUIPermissionsForAllStages(changeId, userId);

		EntityOrRelationshipResponse er = new
				EntityOrRelationshipResponse("get_permissions");

		er.setData(permResult);

		return new APIResult(er);
	}

	@Override
	public void scopeListData(APIRequest apiRequest, JSONObject stageJSON, JSONObject obj) throws Exception {

	}

	/**
	 * Checks only updates that touch roles or one of the three core role fields. Every other
	 * operation, and updates with a null diff map or none of those keys, return true.
	 */
	@Override
	public Boolean isAuthorized(AuthInfo info, JSONObject stageJSON, Map<String, FieldDiff> diffObject, EntityBeanObject eob, APIRequest apiRequest) throws Exception {
		LOGGER.log(Level.INFO, "Common Handler isAuthorized() called.");
		Boolean authorized = true;
		Long changeId = eob.getId();
		apiRequest.entity.getName();
		EntityOperation operation = apiRequest.operation;

		if (operation.equals(EntityOperation.UPDATE)) {
			if (diffObject != null && (diffObject.containsKey("roles") || diffObject.containsKey("change_manager") || diffObject.containsKey("change_owner") || diffObject.containsKey("change_requester"))) {
				// When the RoleEditConfig value AllowOnlySuperUsersToEditChangeRoles equals true
				// (ignoring case), role edits need global edit on the change. Otherwise the edit
				// flag of the "-1" entry in the all-stages permissions decides.
				if ("true".equalsIgnoreCase(ChangeODAPIUtil.getInstance().getChangeConfigParamValue("RoleEditConfig", "AllowOnlySuperUsersToEditChangeRoles"))) {
					authorized = cmAcc.toAllowGlobalEdit(apiRequest.userId, changeId, null, null);
				} else {
					JSONObject permissions = cmAcc.getUIPermissionsForAllStages(changeId, apiRequest.userId);
					// The "-1" entry holds permissions common to all stages; if it is missing, get
					// throws a JSONException, which propagates to the caller.
					boolean commonEditPermission = (Boolean) ((JSONObject) permissions.get("-1")).get("edit");
					if (!commonEditPermission) {
						authorized = false;
					}
				}
			}
		}
		return authorized;
	}

	/**
	 * Removes from obj, in place, the fields that the change template assigns to this stage
	 * whenever the logged-in user lacks view permission on that stage.
	 */
	@Override
	public void scopeEntityData(JSONObject stageJSON, APIRequest apiRequest, Long changeId, JSONObject obj) throws Exception {
		LOGGER.log(Level.INFO, "Scoping Entity data for stage: common handler");

		Boolean viewPermission = false;
		// The permission check receives the non-login key stored among the request's transient
		// values. If the check throws, the error is logged and viewPermission stays false, so the
		// stage fields are hidden rather than shown.
		try {
			viewPermission = cmAcc.isUserHasSpecificPermission((String) apiRequest.getTransientValue("NON_LOGIN_KEY"), changeId, stageJSON.optLong("id"), APIContext.getLoggedInUserId(), "view");
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "No permission for stage: {0} ", stageJSON.getString("internal_name"));
			LOGGER.log(Level.SEVERE, "Exception occurred at scopeEntityData() :: ", e);
		}

		if (!viewPermission) {

			// The field list comes from the template referenced by obj itself, so which fields are
			// removed depends on the template the change uses.
			Long templateId = obj.optJSONObject("template").optLong("id");
			ArrayList planFields = ChangeTemplateODAPIUtil.getInstance().getTemplateStageWiseFields(stageJSON, templateId);
			Iterator fieldsItr = planFields.iterator();
			while (fieldsItr.hasNext()) {
				String field = (String) fieldsItr.next();
				// Ordinary field names are removed from the top level of obj, while names starting
				// with udf are removed from the nested udf_fields object.
				if (!field.startsWith("udf")) {
					obj.remove(field);
				} else {
					JSONObject udf_fields = obj.optJSONObject("udf_fields");
					if (udf_fields != null) {
						udf_fields.remove(field);
						obj.put(field, udf_fields);
					}
				}
			}
		}
	}

	@Override
	public void addHistoryForChangeSubEntities(String entityName, String operationName, String operationNameForHistory, DataObject historyDO, DataObject newdo, List<FieldDiff> differingValues) throws Exception {
		// Only the change_to_change_role sub-entity gets extra history here; other entity names
		// are ignored.
		if (entityName.equals("change_to_change_role")) {
			LOGGER.log(Level.INFO, "Adding history for change_to_change_role");
			addhistoryDiffForRoles(differingValues, historyDO, operationName);
		}
	}

	@Override
	public void addHistoryForChildOperation(Long parentId, Entity childEntity, String operation, String desc, EntityBeanObject childObj, DataObject childDO, Map<String, Long> entityIDMap) throws Exception {

	}

	/**
	 * Reduces one role-association diff list to a single history row. The loop remembers the last
	 * ROLEID value and the last non-null USERID, GROUPID or LABELID value, then writes one diff
	 * keyed by role.
	 */
	public void addhistoryDiffForRoles(List<FieldDiff> differingValues, DataObject historyDO, String operationName) throws Exception {
		String roleName = null;
		String userId = null;
		String oldValue = null;
		String newValue = null;
		String roleId = null;

		for (int index = 0; index < differingValues.size(); index++) {
			FieldDiff diff = differingValues.get(index);
			String fieldName = diff.getFieldOrColName();

			if (fieldName.equals("ROLEID")) {
				roleId = diff.getNewValue().toString();
			} else if ((fieldName.equals("USERID") || fieldName.equals("GROUPID")) && (diff.getNewValue() != JSONObject.NULL)) {
				userId = diff.getNewValue().toString();
				// The key prefix tells history rendering what the id refers to: ROLEID_ for users,
				// ROLEID_GRP_ for groups. For example, GROUPID 7 on role 3 yields key ROLEID_GRP_3
				// with value 7, which modifyRolesForHistoryDiff later parses back.
				roleName = fieldName.equals("USERID") ? "ROLEID_" : "ROLEID_GRP_";
			} else if ((fieldName.equals("LABELID")) && (diff.getNewValue() != JSONObject.NULL)) {
				// A LABELID association is recorded as the all-technicians user id under the plain
				// ROLEID_ prefix.
				userId = UserAdminUtil.ALL_TECH_ID.toString();
				roleName = "ROLEID_";
			}
		}
		// Operation names containing add store the id as the new value and all others as the old
		// value. For example, an add gives null to 7, and a delete gives 7 to null.
		if (operationName.contains("add")) {
			newValue = userId;
		} else {
			oldValue = userId;
		}
		// The row is appended to historyDO, which is then handed to dataAcc.add.
		ChangeODAPIUtil.getInstance().addHistoryDiffRow(roleName + roleId, oldValue, newValue, historyDO);
		dataAcc.add(historyDO);
	}

	/**
	 * Adjusts the change entity's metadata in place according to the request context and the for
	 * value of the input.
	 */
	@Override
	public void addAdditionalDataInMetaInfo(APIRequest apiRequest, JSONObject metainfo) throws Exception {
		JSONObject fields = metainfo.getJSONObject("fields");
		JSONObject inputJSON = apiRequest.inputData.getInputJSON();
		// In the workflow context, approval_status and emergency lose their read_only flag, and
		// the role enrichment of the else branch is skipped.
		if ("workflow".equals(apiRequest.inputData.getContextParam())) {
			fields.getJSONObject("approval_status").remove("read_only");
			fields.getJSONObject("emergency").remove("read_only");
		} else {
			// The three core roles are fetched by internal name so that their configured user_type
			// and name can be copied onto the matching change_manager, change_owner and
			// change_requester fields.
			JSONArray cmCoCrJsons = chgAdminODUtil.getChangeRoleFromNames(new
					JSONArray().put("ChangeRequester")
					.put("ChangeOwner")
					.put("ChangeManager"));
			for (int index = 0; index < cmCoCrJsons.length(); index++) {
				JSONObject role = cmCoCrJsons.getJSONObject(index);
				String roleInternalName = role.getString("internal_name");
				if (roleInternalName.equals("ChangeManager")) {
					fields.getJSONObject("change_manager").put("user_type", role.get("user_type")).put("display_name", role.get("name"));
				}
				if (roleInternalName.equals("ChangeOwner")) {
					fields.getJSONObject("change_owner").put("user_type", role.get("user_type")).put("display_name", role.get("name"));
				}
				if (roleInternalName.equals("ChangeRequester")) {
					fields.getJSONObject("change_requester").put("user_type", role.get("user_type")).put("display_name", role.get("name"));
				}
			}

			// Role sub-fields are added only when the metadata has a roles field and the request
			// is not for a list view filter.
			if ((inputJSON == null || !"list_view_filter".equals(inputJSON.optString("for"))) && metainfo.getJSONObject("fields").has("roles")) {
				addRolesInMetaInfo(metainfo, apiRequest);
			}
		}

		// Descriptive sections get a nested fields entry describing their description field,
		// except for list view filters and the list_view context. Only back_out_plan is checked,
		// so the other seven section keys must also exist or getJSONObject throws.
		if ((inputJSON == null || !"list_view_filter".equals(inputJSON.optString("for"))) && !"list_view".equals(apiRequest.inputData.getContextParam()) && metainfo.getJSONObject("fields").has("back_out_plan")) {
			Field descField = Entity.getByName("change_descriptive_field").getFieldByName("description");
			// One attribute object, built from the description field of change_descriptive_field,
			// is placed under the same field name in all eight sections.
			JSONObject descFieldAttrs = getFieldAttrs(descField);
			fields.getJSONObject("back_out_plan").put("fields", new JSONObject().put(descField.getName(), descFieldAttrs));
			fields.getJSONObject("roll_out_plan").put("fields", new JSONObject().put(descField.getName(), descFieldAttrs));
			fields.getJSONObject("impact_details").put("fields", new JSONObject().put(descField.getName(), descFieldAttrs));
			fields.getJSONObject("checklist").put("fields", new JSONObject().put(descField.getName(), descFieldAttrs));
			fields.getJSONObject("review_details").put("fields", new JSONObject().put(descField.getName(), descFieldAttrs));
			fields.getJSONObject("close_details").put("fields", new JSONObject().put(descField.getName(), descFieldAttrs));
			fields.getJSONObject("uat_description").put("fields", new JSONObject().put(descField.getName(), descFieldAttrs));
			fields.getJSONObject("release_description").put("fields", new JSONObject().put(descField.getName(), descFieldAttrs));
		}

		// The assets field is dropped whenever the Assets module is disabled, whatever the
		// context.
		if (!ServiceDeskUtil.getInstance().isModuleEnabled("Assets")) {
			fields.remove("assets");
		}
		// For list view filters, the problem, project, request-link and Release fields are removed
		// from the metadata.
		if (inputJSON != null && "list_view_filter".equals(inputJSON.optString("for"))) {
			fields.remove("problems");
			fields.remove("projects");
			fields.remove("initiated_requests");
			fields.remove("arc_initiated_requests");
			fields.remove("initiated_by_requests");
			fields.remove("arc_initiated_by_requests");
			fields.remove("Release");
		}
	}

	/**
	 * No custom attributes are contributed; null is always returned.
	 */
	@Override
	public JSONObject getCustomAttrInMetaInfoFields(Field field, boolean includeSubFields, APIRequest apiRequest) {
		JSONObject customAttrFields = null;
		return customAttrFields;
	}

	/**
	 * Allowed-value criteria are returned unchanged.
	 */
	@Override
	public Criteria addCriteriaForAllowedValues(Criteria baseCrit, Entity referEnt, Long id, Field referringField, Object referEntData, Object currentValueInDB, ArrayList<Join> joins, APIRequest apiRequest) throws Exception {
		return baseCrit;
	}

	/**
	 * The non-editable field list passes through unchanged.
	 */
	@Override
	public JSONArray getNonEditableFields(Long eid, EntityBeanObject eob, String oper, JSONArray nonEditableFields) {
		return nonEditableFields;
	}

	/**
	 * Builds the minimal field description (display name, display type, type) used for the
	 * descriptive sections in the metadata.
	 */
	private JSONObject getFieldAttrs(Field field) {

		JSONObject fieldInfo = new JSONObject();
		fieldInfo.put("display_name", field.getDisplayValue());
		fieldInfo.put("display_type", field.getDisplayType());
		fieldInfo.put("type", field.getType());
		return fieldInfo;
	}

	/**
	 * Builds one lookup field per change role under roles.fields, keyed by the role id as a
	 * string; for example, role 5 becomes fields["5"].
	 */
	private void addRolesInMetaInfo(JSONObject metainfo, APIRequest apiRequest) throws Exception {

		JSONArray allChgRoles = chgAdminODUtil.getAllRoles();
		List<String> coCrCm = Arrays.asList("ChangeOwner", "ChangeRequester", "ChangeManager");
		String fieldPath = APIFrameworkUtil.getPath(apiRequest.navigationInfo, apiRequest.entity, apiRequest.inputData.getEntityId(), apiRequest.firstTokenInPath);
		JSONObject roleFields = new JSONObject();
		for (int i = 0; i < allChgRoles.length(); i++) {
			JSONObject chgRole = allChgRoles.getJSONObject(i);
			// roleField is the same object as chgRole, so the role JSON from getAllRoles is
			// modified in place and reused as field metadata, keeping its own keys such as id and
			// internal_name.
			JSONObject roleField = chgRole;
			long roleId = chgRole.getLong("id");
			String userType = chgRole.getString("user_type");
			String internalName = chgRole.optString("internal_name");
			// The three core roles hold one user each and become single-select pick lists; every
			// other role allows several users.
			if (coCrCm.contains(internalName)) {
				roleField.put("display_type", "Pick List");
				roleField.put("multiple", Boolean.FALSE);
			} else {
				roleField.put("display_type", "MultiSelect");
				roleField.put("multiple", Boolean.TRUE);
			}
			roleField.put("display_name", chgRole.getString("name"));
			roleField.put("type", "lookup");
			// user_type picks the lookup source: TECH and COTECH point to change_owner, SDCM to
			// change_manager, ALL to change_requester and SUPGRP to group. Only TECH and COTECH
			// declare depends_on. An unlisted user_type gets no placeholder, href or
			// lookup_entity.
			switch (userType) {
				case "TECH":
					roleField.put("placeholder", SDPAPIUtil.getI18NString("sdp.change.bulkoperation.selecttechnician"));
					roleField.put("href", fieldPath + "change_owner");
					roleField.put("lookup_entity", "change_owner");
					roleField.put("depends_on", new JSONArray().put("site"));
					break;
				case "COTECH":
					roleField.put("placeholder", SDPAPIUtil.getI18NString("sdp.change.bulkoperation.selecttechnician"));
					roleField.put("href", fieldPath + "change_owner");
					roleField.put("lookup_entity", "change_owner");
					roleField.put("depends_on", new JSONArray().put("site").put("group"));
					break;
				case "ALL":
					roleField.put("placeholder", SDPAPIUtil.getI18NString("release.select.user"));
					roleField.put("href", fieldPath + "change_requester");
					roleField.put("lookup_entity", "change_requester");
					break;
				case "SUPGRP":
					roleField.put("placeholder", SDPAPIUtil.getI18NString("sdp.edit.request.chooseQueue"));
					roleField.put("href", fieldPath + "group");
					roleField.put("lookup_entity", "group");
					break;
				case "SDCM":
					roleField.put("placeholder", SDPAPIUtil.getI18NString("sdp.change.bulkoperation.selecttechnician"));
					roleField.put("href", fieldPath + "change_manager");
					roleField.put("lookup_entity", "change_manager");
					break;
			}
			roleFields.put(String.valueOf(roleId), roleField);
		}
		metainfo.getJSONObject("fields").getJSONObject("roles").put("fields", roleFields);
	}

	/**
	 * Runs each diff entry through a fixed chain of modifiers. Order matters: a modifier may
	 * rename the field (Ts_starttime becomes start_time, Close code becomes closure_code), and
	 * later modifiers match on the new name.
	 */
	@Override
	public void transformHistoryDiff(JSONArray diff, Row historyRow) throws Exception {
		for (int i = 0; i < diff.length(); i++) {
			JSONObject diffJSON = diff.getJSONObject(i);
			modifyRolesForHistoryDiff(diffJSON);
			modifyApprovalDataForHistoryDiff(diffJSON);
			modifyDowntimeDataForHistoryDiff(diffJSON, historyRow);
			modifyAttachmentDataForHistoryDiff(diffJSON);
			modifySLADataForHistoryDiff(diffJSON);
			modifyAssociationDataForHistoryDiff(diffJSON);
			modifyTaskWorklogDataForHistoryDiff(diffJSON);
			modifyNotesDataForHistoryDiff(diffJSON);
			modifyNotificationDataForHistoryDiff(diffJSON);
			modifyCTDataForHistoryDiff(diffJSON, historyRow);
			// modifyChangeDataForHistoryDiff removes short_description entries. When the array
			// shrinks, i is stepped back so the loop's increment lands on the entry that moved
			// into this slot. For example, with three entries and short_description at index 1,
			// the length drops to 2, i becomes 0 and then 1, the former third entry.
			int lengthBefore = diff.length();
			modifyChangeDataForHistoryDiff(diffJSON, i, diff);
			if (diff.length() < lengthBefore) {
				i--;
				continue;
			}
			modifyCloseDataForHistoryDiff(diffJSON);
			// may step the index back when the entry is removed
			i = modifyWorklogDataForHistoryDiff(diffJSON, i, diff);
		}
	}

	/**
	 * Renames the stored Close code field to the change entity's closure_code field and resolves
	 * both values against the entity it refers to.
	 */
	private void modifyCloseDataForHistoryDiff(JSONObject diffJSON) throws Exception {
		JSONObject field = diffJSON.getJSONObject("field");
		String fieldName = field.getString("name");
		if (fieldName.equals("Close code")) {
			Field closureCodeField = EntityFields.getFieldByName(Entity.getByName("change"), "closure_code");
			field.put("name", closureCodeField.getName());
			field.put("display_name", SDPAPIUtil.getI18NString(closureCodeField.getDisplayValue()));
			chgODUtil.setReferEntityForHistoryDiff(diffJSON, "current_value", diffJSON.optString("current_value"), closureCodeField.getRefEntity());
			chgODUtil.setReferEntityForHistoryDiff(diffJSON, "previous_value", diffJSON.optString("previous_value"), closureCodeField.getRefEntity());
		}
	}

	/**
	 * Replaces the plain operation string with an object holding name and a localized
	 * display_name; the name is rewritten first, so note operations are looked up under their
	 * change_note_ form.
	 */
	@Override
	public void transformHistoryOperation(JSONObject historyJson, Row historyRow) throws Exception {
		transformHistoryOperationName(historyJson);
		JSONObject operationJSON = new JSONObject();
		operationJSON.put("name", historyJson.getString("operation"));
		String operationDisplayName = getOperationDisplayName(historyJson.getString("operation"));
		operationJSON.put("display_name", operationDisplayName);
		historyJson.put("operation", operationJSON);

	}

	/**
	 * Only the first diff entry is inspected. If its field is notes, the operation is lowercased
	 * and prefixed, so ADD becomes change_note_add. An empty diff array or a null first field
	 * leaves the operation as is.
	 */
	public void transformHistoryOperationName(JSONObject historyJson) throws Exception {
		JSONArray diffArray = historyJson.getJSONArray("diff");
		if (diffArray.length() > 0 && !diffArray.getJSONObject(0).isNull("field")) {
			String field = diffArray.getJSONObject(0).getJSONObject("field").getString("name");
			if (field.equals("notes")) {
				historyJson.put("operation", "change_note_" + historyJson.getString("operation").toLowerCase());
			}
		}
	}

	/**
	 * The map gives either one key or a pattern key plus an argument key; with two, the second
	 * key's translation fills the first key's placeholder. Operations with no entry, or with any
	 * other count, are shown by their raw name.
	 */
	private String getOperationDisplayName(String operation) {
		List<String> i18nArray = ChangeAPIConstants.CHANGE_HISTORY_OPERATIONS_I18N_MAP.getOrDefault(operation, Collections.emptyList());
		if (i18nArray.size() == 2) {
			return SDPAPIUtil.getI18NString(i18nArray.get(0), new String[]{SDPAPIUtil.getI18NString(i18nArray.get(1))});
		} else if (i18nArray.size() == 1) {
			return SDPAPIUtil.getI18NString(i18nArray.get(0));
		} else {
			return operation;
		}
	}

	/**
	 * Only subject and sent_time get a localized label; other names return before anything is
	 * written.
	 */
	private void modifyNotificationDataForHistoryDiff(JSONObject diffJSON) throws Exception {

		JSONObject field = diffJSON.getJSONObject("field");
		String fieldName = field.getString("name");
		SDResourceBundle bnd = new
				SDResourceBundle(ServiceDeskUtil.getInstance().getUserId());
		String displayName = null;
		switch (fieldName) {
			case "subject":
				displayName = bnd.getString("sdp.admin.testmail.subject");
				break;
			case "sent_time":
				displayName = bnd.getString("sdp.change.notification.senttime");
				break;
			default:
				return;
		}
		field.put("display_name", displayName);
	}

	/**
	 * Handles task and worklog fields. In MSP or SCP setups the billing fields are labelled first
	 * and return early; all other names fall through to the common switch.
	 */
	private void modifyTaskWorklogDataForHistoryDiff(JSONObject diffJSON) throws Exception {

		JSONObject field = diffJSON.getJSONObject("field");
		String fieldName = field.getString("name");
		SDResourceBundle bnd = new
				SDResourceBundle(ServiceDeskUtil.getInstance().getUserId());
		String displayName = null;

		if (ServiceDeskUtil.isMSPOrSCP()) {
			switch (fieldName) {
				case "Billingstatus":
					displayName = bnd.getString("msp.billing.status");
					break;
				case "Billedthrough":
					displayName = bnd.getString("msp.worklog.billed.through");
					break;
				case "Billpaid":
					displayName = bnd.getString("msp.worklog.paid.status");
					break;

			}
			if (displayName != null) {
				field.put("display_name", displayName);
				return;
			}
		}

		switch (fieldName) {
			case "tasks":
				displayName = bnd.getString("sdp.task.taskid");
				// A task entry may carry the whole task object; only its id is kept, as a string.
				if (diffJSON.get("current_value") instanceof JSONObject) {
					Long taskId = diffJSON.getJSONObject("current_value").getLong("id");
					diffJSON.put("current_value", taskId.toString());
				}
				break;
			case "task_owner":
				Field referredField = Entity.getByName("change_task").getFieldByName("owner");
				displayName = referredField.getDisplayValue();
				break;
			case "Inc_nonoper_hours":
				displayName = bnd.getString("sdp.request.details.worklog.includenonoperatinalhours");
				break;
			case "Total_charge":
				displayName = bnd.getString("sdp.timeentry.totalcharges");
				break;
			case "Tech_charge":
				displayName = bnd.getString("sdp.timeentry.techcharges");
				break;
			case "Other_charge":
				displayName = bnd.getString("sdp.timeentry.othercharges");
				break;
			case "Worklogtypeid":
				displayName = bnd.getString("sdp.requests.common.worklogtype");
				break;
			case "Ts_endtime":
			case "Ts_starttime":

				// Time-sheet start and end are renamed to the worklog field names, and both raw
				// values, read as longs, are converted to their display form through that field's
				// type; null values are left untouched.
				String fieldname = fieldName.equals("Ts_endtime") ? "end_time" : "start_time";
				displayName = fieldName.equals("Ts_endtime") ? bnd.getString("sdp.admin.operatinghours.workingtime.endtime") : bnd.getString("sdp.admin.operatinghours.workingtime.starttime");
				field.put("name", fieldname);

				Field wlField = EntityFields.getFieldByName(Entity.getByName("worklog"), fieldname);

				if (!diffJSON.isNull("previous_value")) {
					diffJSON.put("previous_value", EntityFields.getFieldByName(Entity.getByName("worklog"), fieldname).getFieldType().getValueToDisplay(Long.valueOf(diffJSON.getLong("previous_value")), wlField));
				}
				if (!diffJSON.isNull("current_value")) {
					diffJSON.put("current_value", EntityFields.getFieldByName(Entity.getByName("worklog"), fieldname).getFieldType().getValueToDisplay(Long.valueOf(diffJSON.getLong("current_value")), wlField));
				}
				break;

			case "Technicianid":
			case "owner":
				referredField = Entity.getByName("worklog").getFieldByName("owner");
				Entity referEntity = referredField.getRefEntity();
				displayName = referredField.getDisplayValue();
				// Technician and owner ids are resolved against the entity referenced by the
				// worklog owner field; optLong yields 0 when a value is missing or not numeric.
				chgODUtil.setReferEntityForHistoryDiff(diffJSON, "current_value", diffJSON.optLong("current_value"), referEntity);
				chgODUtil.setReferEntityForHistoryDiff(diffJSON, "previous_value", diffJSON.optLong("previous_value"), referEntity);
				break;
			default:
				return;
		}
		field.put("display_name", displayName);
	}

	private void modifyNotesDataForHistoryDiff(JSONObject diffJSON) throws Exception {

		JSONObject field = diffJSON.getJSONObject("field");
		String fieldName = field.getString("name");
		SDResourceBundle bnd = new
				SDResourceBundle(ServiceDeskUtil.getInstance().getUserId());
		// Both notes_description and note share the same localized note label.
		if (fieldName.equals("notes_description") || fieldName.equals("note")) {
			field.put("display_name", bnd.getString("sdp.common.note"));
		}
	}

	/**
	 * Cost fields are hidden from users who may not view cost per hour. The entry is removed and
	 * the returned index is one lower, so the caller's increment revisits the same slot.
	 */
	private int modifyWorklogDataForHistoryDiff(JSONObject diffJSON, int diffIndex, JSONArray diff) throws Exception {
		JSONObject field = diffJSON.getJSONObject("field");
		String fieldName = field.getString("name");
		switch (fieldName) {
			case "Total_charge":
			case "Tech_charge":
				if(!CommonUtil.getInstance().isAllowedToViewCostPerHour()) {
					diff.remove(diffIndex);
					diffIndex--;
				}
				break;
		}
		return diffIndex;
	}

	/**
	 * short_description entries are dropped from history entirely; copied_change_id gets a label
	 * formatted with an empty argument.
	 */
	private void modifyChangeDataForHistoryDiff(JSONObject diffJSON, int diffIndex, JSONArray diff) throws Exception {
		JSONObject field = diffJSON.getJSONObject("field");
		String fieldName = field.getString("name");
		switch (fieldName) {
			case "short_description":
				diff.remove(diffIndex);
				break;
			case "copied_change_id":
				SDResourceBundle bnd = new
						SDResourceBundle(ServiceDeskUtil.getInstance().getUserId());
				field.put("display_name", bnd.getString("change.copied.ID", new Object[]{""}));
				break;
		}
	}

	private void modifyCTDataForHistoryDiff(JSONObject diffJSON, Row historyRow) throws Exception {

		JSONObject field = diffJSON.getJSONObject("field");
		String fieldName = field.getString("name");
		SDResourceBundle bnd = new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId());

		// Trigger_Result is labelled according to the history row's OPERATION: message for
		// results, action name for invocations. Other operations get no label. In every branch
		// only a non-null current_value is HTML-decoded.
		if (fieldName.equals("Trigger_Result") && historyRow.get("OPERATION").equals(("ACTION_TRIGGER_RESULT"))) {
			field.put("display_name", bnd.getString("common.message"));
			if (!diffJSON.isNull("current_value")) {
				diffJSON.put("current_value", XSSEncoder.getInstance().decodeHTML(diffJSON.getString("current_value")));
			}
		} else if (fieldName.equals("Trigger_Result") && historyRow.get("OPERATION").equals(("ACTION_TRIGGER_INVOCATION"))) {
			field.put("display_name", bnd.getString("common.action.name"));
			if (!diffJSON.isNull("current_value")) {
				diffJSON.put("current_value", XSSEncoder.getInstance().decodeHTML(diffJSON.getString("current_value")));
			}
		} else if (fieldName.equals("Trigger_Name")) {
			field.put("display_name", bnd.getString("common.action.name"));
			if (!diffJSON.isNull("current_value")) {
				diffJSON.put("current_value", XSSEncoder.getInstance().decodeHTML(diffJSON.getString("current_value")));
			}
		} else if (fieldName.equals("Trigger_Response")) {
			field.put("display_name", bnd.getString("common.result"));
			if (!diffJSON.isNull("current_value")) {
				diffJSON.put("current_value", XSSEncoder.getInstance().decodeHTML(diffJSON.getString("current_value")));
			}
		}
	}

	private void modifyAssociationDataForHistoryDiff(JSONObject diffJSON) throws Exception {

		JSONObject field = diffJSON.getJSONObject("field");
		String fieldName = field.getString("name");
		SDResourceBundle bnd = new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId());

		// Project values may arrive as objects; both sides are reduced to their id as a string.
		// Release, request and problem links only receive a label.
		if (fieldName.equals("projects")) {
			field.put("display_name", bnd.getString("common.project"));
			Long projectId = null;
			if (diffJSON.get("current_value") instanceof JSONObject) {
				projectId = diffJSON.getJSONObject("current_value").getLong("id");
				diffJSON.put("current_value", projectId.toString());
			}
			if (diffJSON.get("previous_value") instanceof JSONObject) {
				projectId = diffJSON.getJSONObject("previous_value").getLong("id");
				diffJSON.put("previous_value", projectId.toString());
			}
		} else if (fieldName.equals("RELEASEID")) {
			field.put("display_name", bnd.getString("common.release"));
		} else if (fieldName.equals("Incident")) {
			field.put("display_name", bnd.getString("common.request"));
		} else if (fieldName.equals("problems")) {
			field.put("display_name", bnd.getString("sdp.problem.problem"));
		}
	}

	/**
	 * Converts both values through the entity's transformer for the given field; a null field
	 * means no conversion at all.
	 */
	private void modifyDataForHistoryDiff(JSONObject diffJSON, Entity hisEntity, Field hisField) throws Exception {

		if (hisField == null) {
			return;
		}
		EntityTransformer dtTransformer = hisEntity.getTransformer();
		Object value = null;
		Object prevVal = diffJSON.get("previous_value");
		Object curVal = diffJSON.get("current_value");
		try {
			value = dtTransformer.getTransformedValue(hisField, prevVal, null);
		} catch (Exception e) {
			// keep the raw value
		} finally {
			// This runs in finally, so previous_value is always rewritten. A failed, null or
			// JSON-null transform keeps the raw value, and a Java null is stored as
			// JSONObject.NULL so the key stays present.
			diffJSON.put("previous_value", value != null && value != JSONObject.NULL ? value : (prevVal == null ? JSONObject.NULL : prevVal));
		}
		try {
			value = dtTransformer.getTransformedValue(hisField, curVal, null);
		} catch (Exception e) {
			return;
		} finally {
			diffJSON.put("current_value", value != null && value != JSONObject.NULL ? value : (curVal == null ? JSONObject.NULL : curVal));
		}
	}

	/**
	 * Any name containing SLA_ESC_NOTIF is shown as the SLA field with the escalation label. The
	 * four SLA and schedule fields use the change field's own label. Values are then transformed
	 * through the chosen change field.
	 */
	private void modifySLADataForHistoryDiff(JSONObject diffJSON) throws Exception {

		JSONObject field = diffJSON.getJSONObject("field");
		String fieldName = field.getString("name");
		Entity chgEntity = Entity.getByName("change");
		SDResourceBundle bnd = new
				SDResourceBundle(ServiceDeskUtil.getInstance().getUserId());
		Field slaField = null;
		String displayName = null;

		if (fieldName.contains("SLA_ESC_NOTIF")) {
			slaField = EntityFields.getFieldByName(chgEntity, "sla");
			displayName = bnd.getString("sdp.change.sla.escalatedNotificationHistory", new Object[]{""});
		} else {

			switch (fieldName) {
				case "sla":
					slaField = EntityFields.getFieldByName(chgEntity, "sla");
					displayName = slaField.getDisplayValue();
					break;
				case "sla_violation":
					slaField = EntityFields.getFieldByName(chgEntity, "sla_violation");
					displayName = slaField.getDisplayValue();
					break;
				case "scheduled_start_time":
					slaField = EntityFields.getFieldByName(chgEntity, "scheduled_start_time");
					displayName = slaField.getDisplayValue();
					break;
				case "scheduled_end_time":
					slaField = EntityFields.getFieldByName(chgEntity, "scheduled_end_time");
					displayName = slaField.getDisplayValue();
					break;
				default:
					return;
			}
		}
		field.put("display_name", displayName);
		modifyDataForHistoryDiff(diffJSON, chgEntity, slaField);
	}

	/**
	 * Maps stored attachment column names to the change section they belong to. The UAT and
	 * release cases set no field, so only the label changes and the values pass through
	 * unconverted.
	 */
	private void modifyAttachmentDataForHistoryDiff(JSONObject diffJSON) throws Exception {

		JSONObject field = diffJSON.getJSONObject("field");
		String fieldName = field.getString("name");
		Entity chgEntity = Entity.getByName("change");
		SDResourceBundle bnd = new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId());
		Field attachField = null;
		String displayName = null;
		switch (fieldName) {
			case "ATT_Change_IMPACTDESC":
				attachField = EntityFields.getFieldByName(chgEntity, "impact_details");
				displayName = attachField.getDisplayValue();
				break;
			case "ATT_Change_ROLLOUTPLAN":
				attachField = EntityFields.getFieldByName(chgEntity, "roll_out_plan");
				displayName = attachField.getDisplayValue();
				break;
			case "ATT_Change_BACKOUTPLAN":
				attachField = EntityFields.getFieldByName(chgEntity, "back_out_plan");
				displayName = attachField.getDisplayValue();
				break;
			case "ATT_Change_CHECKLIST":
				attachField = EntityFields.getFieldByName(chgEntity, "checklist");
				displayName = attachField.getDisplayValue();
				break;
			case "ATT_Change_Note":
				attachField = EntityFields.getFieldByName(chgEntity, "notes");
				// Note attachments combine the notes label and the localized attachment word,
				// separated by a space.
				displayName = attachField.getDisplayValue() + " " + bnd.getString("common.attachment");
				break;
			case "ATT_Change_uat_issues":
				displayName = bnd.getString("sdp.change.uat_issues");
				break;

			case "ATT_Change_uat_testplan":
				displayName = bnd.getString("sdp.change.uat_testplan");
				break;

			case "ATT_Change_release_issues":
				displayName = bnd.getString("sdp.change.release_issues");
				break;
			case "ATT_Change_REVIEW":
				attachField = EntityFields.getFieldByName(chgEntity, "review_details");
				displayName = attachField.getDisplayValue();
				break;
			case "ATT_Change_CLOSEDESC":
				attachField = EntityFields.getFieldByName(chgEntity, "close_details");
				displayName = attachField.getDisplayValue();
				break;
			case "ATT_Change_Details":
				attachField = EntityFields.getFieldByColumnName(chgEntity, "ATTACHMENTID");
				displayName = attachField.getDisplayValue();
				break;
			default:
				return;
		}
		field.put("display_name", displayName);
		modifyDataForHistoryDiff(diffJSON, chgEntity, attachField);
	}

	/**
	 * Downtime columns map to change_downtime fields for label and value conversion. A deleted
	 * downtime (DT_DESC_DEL) takes its previous value from the history row's DESCRIPTION and,
	 * having no field, skips conversion.
	 */
	private void modifyDowntimeDataForHistoryDiff(JSONObject diffJSON, Row historyRow) throws Exception {

		JSONObject field = diffJSON.getJSONObject("field");
		String fieldName = field.getString("name");
		Entity dtEntity = Entity.getByName("change_downtime");
		SDResourceBundle bnd = new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId());
		Field dtField = null;
		String displayName = null;
		switch (fieldName) {
			case "DT_DESC":
				dtField = EntityFields.getFieldByName(dtEntity, "description");
				displayName = bnd.getString("sdp.change.downtime");
				break;
			case "DT_TYPE":
				dtField = EntityFields.getFieldByName(dtEntity, "downtime_type");
				displayName = dtField.getDisplayValue();
				break;
			case "DT_STARTTIME":
				dtField = EntityFields.getFieldByName(dtEntity, "scheduled_start_time");
				displayName = dtField.getDisplayValue();
				break;
			case "DT_ENDTIME":
				dtField = EntityFields.getFieldByName(dtEntity, "scheduled_end_time");
				displayName = dtField.getDisplayValue();
				break;
			case "DT_ACTUALSTARTTIME":
				dtField = EntityFields.getFieldByName(dtEntity, "actual_start_time");
				displayName = dtField.getDisplayValue();
				break;
			case "DT_ACTUALENDTIME":
				dtField = EntityFields.getFieldByName(dtEntity, "actual_end_time");
				displayName = dtField.getDisplayValue();
				break;
			case "DT_DESC_DEL":
				displayName = bnd.getString("sdp.change.downtime");
				String desc = historyRow.getString("DESCRIPTION");
				diffJSON.put("previous_value", desc);
				break;
			default:
				return;
		}
		field.put("display_name", displayName);
		modifyDataForHistoryDiff(diffJSON, dtEntity, dtField);
	}

	private void modifyApprovalDataForHistoryDiff(JSONObject diffJSON) throws Exception {
		
		JSONObject field = diffJSON.getJSONObject("field");
		String fieldName = field.getString("name");
		// Stage and approver ids are resolved to data of the referenced entity on both sides and
		// labelled from the referring field. The other approval fields only receive a label, and
		// unknown names return untouched.
		if ((fieldName.equals("STAGEID")) || (fieldName.equals("approver"))) {
			Entity referEntity = null;
			switch (fieldName) {
				case "STAGEID":
					Field referredField = Entity.getByName("change_approval_level").getFieldByName("stage");
					referEntity = referredField.getRefEntity();
					field.put("display_name", referredField.getDisplayValue());
					break;
				case "approver":
					referredField = Entity.getByName("approval").getFieldByName("approver");
					referEntity = referredField.getRefEntity();
					field.put("display_name", referredField.getDisplayValue());
					break;
			}
			chgODUtil.setReferEntityForHistoryDiff(diffJSON, "current_value", diffJSON.optString("current_value"), referEntity);
			chgODUtil.setReferEntityForHistoryDiff(diffJSON, "previous_value", diffJSON.optString("previous_value"), referEntity);
		} else {
			String displayName = null;
			SDResourceBundle bnd = new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId());
			switch (fieldName) {
				case "level_name":
				case "approval_level":
					displayName = Entity.getByName("approval_level").getFieldByName("name").getDisplayValue();
					break;
				case "level_id":
					displayName = bnd.getString("common.approvallevel");
					break;
				case "status_id":
					displayName = Entity.getByName("approval_level").getFieldByName("status").getDisplayValue();
					break;
				case "EntityID":
					displayName = bnd.getString("sdp.module.singularname.change");
					break;
				case "APPROVAL_MAIL_CONTENT":
					displayName = bnd.getString("zia.approval.mailcontent");
					break;
				case "ZIA_PREDICTED_AS":
					displayName = bnd.getString("zia.approval.predictedas");
					break;
				case "USER_VERIFIED_AS":
					displayName = bnd.getString("zia.approval.verifiedas");
					break;
				default:
					return;
			}
			field.put("display_name", displayName);
		}
	}

	/**
	 * Labels role diffs with the role's configured name. The three core fields look up their role
	 * by internal name; ROLEID_ keys written by addhistoryDiffForRoles have the role id parsed
	 * after the last underscore, so ROLEID_GRP_12 gives 12.
	 */
	private void modifyRolesForHistoryDiff(JSONObject diffJSON) throws Exception {

		JSONObject field = diffJSON.getJSONObject("field");
		String fieldName = field.getString("name");
		JSONObject roleJSON = null;

		if ("change_owner".equals(fieldName)) {
			roleJSON = chgAdminODUtil.getChangeRoleFromNames(new
							JSONArray().put("ChangeOwner"))
					.getJSONObject(0);
		} else if ("change_requester".equals(fieldName)) {
			roleJSON = chgAdminODUtil.getChangeRoleFromNames(new
							JSONArray().put("ChangeRequester"))
					.getJSONObject(0);
		} else if ("change_manager".equals(fieldName)) {
			roleJSON = chgAdminODUtil.getChangeRoleFromNames(new
							JSONArray().put("ChangeManager"))
					.getJSONObject(0);
		} else if (fieldName.startsWith("ROLEID_")) {
			Long roleId = Long.parseLong(fieldName.substring(fieldName.lastIndexOf("_") + 1));
			roleJSON = chgAdminODUtil.getChangeRolesThroAPI(roleId).getJSONObject("change_role");

			// For SDSharedRole, a value of -1 on either side is shown as All Technicians. The
			// previous value is replaced when it is not null; otherwise the current value is.
			if (roleJSON.getString("internal_name").equals("SDSharedRole") && ((diffJSON.get("previous_value").equals("-1")) || (diffJSON.get("current_value").equals("-1")))) {
				if (!diffJSON.isNull("previous_value")) {
					diffJSON.put("previous_value", "All Technicians");
				} else if (!diffJSON.isNull("current_value")) {
					diffJSON.put("current_value", "All Technicians");
				}
			} else {
				// Other roles resolve their ids against support_group for group keys and against
				// user for user keys.
				Entity referEntity = fieldName.contains("ROLEID_GRP_") ? Entity.getByName("support_group") : Entity.getByName("user");
				setRoleValueArrayInDiff(diffJSON, "current_value", referEntity);
				setRoleValueArrayInDiff(diffJSON, "previous_value", referEntity);
			}
		}
		if (roleJSON != null) {
			String displayName = roleJSON.getString("name");
			field.put("display_name", displayName);
		}
	}

	/**
	 * Turns a comma-separated id list such as "4,9" into Longs, fetches partial data for those ids
	 * and stores only the first element of the result under key; an empty value is left alone.
	 */
	private void setRoleValueArrayInDiff(JSONObject diffJSON, String key, Entity referEntity) throws Exception {

		String value = diffJSON.optString(key);
		if (value.equals("")) {
			return;
		}
		Long[] idArray = Arrays.stream(value.split(",")).map(Long::valueOf).toArray(Long[]::new);
		JSONArray roleUsers = APIFrameworkUtil.getRefEntityPartialData(referEntity, idArray);
		diffJSON.put(key, roleUsers.get(0));
	}

	/**
	 * Adjusts diffs before history is written. NOTESPRESENT changes are never recorded, and on ADD
	 * the initial stage, status, sla and sla_violation values are added as changes from null.
	 */
	@Override
	public List<FieldDiff> getDiffForAddingHistory(List<FieldDiff> diffForHistory, DataObject olddo, DataObject newdo) throws Exception {

		diffForHistory.removeIf(diff -> diff.getFieldOrColName().equals("NOTESPRESENT"));

		APIRequest apiRequest = APIContext.getAPIRequest();
		Long copyChangeID = chgODUtil.getCopyChangeID(apiRequest);
		if (apiRequest.operation.equals(EntityOperation.ADD)) {
			String[] fields = {"id", "stage", "status", "sla", "sla_violation"};
			for (String field : fields) {
				Field stageField = EntityFields.getFieldByName(Entity.getByName("change"), field);
				Object oldValue = null;
				Object newValue = newdo.getFirstValue(stageField.getTableName(), stageField.getColumnName());

				// A non-null copy id marks the add as a copy. The source id becomes the old value
				// of the id diff, and a separate copied_change_id diff follows. For example,
				// copying change 5 into new change 9 records id 5 to 9 plus copied_change_id null
				// to 5.
				if (field.equals("id")) {
					if (copyChangeID == null) {
						continue;
					}
					oldValue = copyChangeID;
				}
				// Fields with no value in the new data object produce no diff.
				if (newValue != null) {
					FieldDiff fieldDiff = new FieldDiff(stageField.getColumnName(), oldValue, newValue);
					diffForHistory.add(fieldDiff);
				}
			}
			if (copyChangeID != null) {
				FieldDiff fieldDiff = new FieldDiff("copied_change_id", null, copyChangeID);
				diffForHistory.add(fieldDiff);
			}
		}
		return diffForHistory;
	}

	/**
	 * With a template id in the convenience parameter, returns that template rendered for the
	 * change. Without one, lists the templates for the module and type given in the
	 * notification_template input, both of which are required (4012).
	 */
	private APIResult getNotificationTemplates(APIRequest apiRequest)	throws Exception {
		Long changeID = apiRequest.entityId; 
		EntityMessages em = new EntityMessages();
		// A parameter that is not numeric makes Long.parseLong throw NumberFormatException.
		Long notifyTempID = apiRequest.convenienceOperationParam != null ? Long.parseLong(apiRequest.convenienceOperationParam) : null;
		EntityOrRelationshipResponse entityResponse = new EntityOrRelationshipResponse("notification_templates");
		if(notifyTempID != null) {
			JSONObject notifyTemplateJson = new JSONObject();
			notifyTemplateJson = getChangeNotificationContent(changeID, notifyTempID, apiRequest.userId);
			entityResponse.setData(notifyTemplateJson);
		}
		else {
			// When a request body exists it must contain notification_template, since
			// getJSONObject throws otherwise.
			JSONObject input_data = apiRequest.inputData.getInputJSON() != null ? apiRequest.inputData.getInputJSON().getJSONObject("notification_template") : null;
			if(input_data == null || !input_data.has("module") || !input_data.has("type")) {
				throw new SDPAPIException(4012, Arrays.asList("module", "type"));
			}
			JSONObject[] notifyTemplateArr = NotificationV3APIUtil.getInstance().getNotificationJSON(input_data.optString("module"), input_data.optString("type"));

			entityResponse.setData(notifyTemplateArr);
		}
		entityResponse.addMessages(em);
		return new APIResult(entityResponse);
	}
	
	/**
	 * A null subject means the template is unknown and raises 4001. Otherwise subject and content
	 * are filled in for the change and user, and the SUBJECT and DESCRIPTION entries are returned
	 * as subject and description.
	 */
	private JSONObject getChangeNotificationContent(Long changeID, Long notifyTempID, Long userID) throws Exception {
		String subject = NotificationStringParser.getInstance().getSubjectConfiguration(notifyTempID);
		if(subject == null) {
			throw new SDPAPIException(4001, "notification_template");
		}
		String content = NotificationStringParser.getInstance().getContentConfiguration(notifyTempID);
		HashMap<String, String> mailContent = cmAcc.composeGeneralNotificationMail("Change", null, changeID, userID, subject, content);
		return new JSONObject().put("subject", mailContent.get("SUBJECT")).put("description", mailContent.get("DESCRIPTION"));
	}

	/**
	 * Resolves the status a request moves to and caches it as USER_GIVEN_STATUSINFO. It only acts
	 * on ADD, or on UPDATE with stage, status or comment in the diff, and returns null otherwise.
	 * For UPDATE the diff map must not be null.
	 */
	public JSONObject fetchStatusJSONForAuth(EntityBeanObject eob, Map<String, FieldDiff> diffObject, APIRequest apiRequest) throws Exception {

		JSONObject statusJSON = null;
		EntityOperation operation = apiRequest.operation;
		if (EntityOperation.ADD.equals(operation) || (EntityOperation.UPDATE.equals(operation) && (diffObject.containsKey("stage") || diffObject.containsKey("status") || diffObject.containsKey("comment")))) {

			// On ADD, a missing stage or status is filled from the default template's change
			// values; putOpt leaves a key unset when the default is null.
			if ((eob.isNull("stage") || eob.isNull("status")) && EntityOperation.ADD.equals(operation)) {
				JSONObject templateJSON = chgTpltUtil.getTemplateJson(null, apiRequest);
				JSONObject defaultValues = templateJSON.optJSONObject("change_template").optJSONObject("change");
				eob.putOpt("stage", defaultValues.getJSONObject("stage"));
				eob.putOpt("status", defaultValues.getJSONObject("status"));
			}

			JSONObject userStage = eob.optJSONObject("stage");
			JSONObject userStatus = eob.optJSONObject("status");

			if (userStatus == null) {
				throw new SDPAPIException(4012, "status");
			}
			// A status given only by name has id 0. The stage id is resolved by name first if it
			// is also 0, then attached to the status so the status lookup is scoped to that stage.
			// Both resolved ids are written back, e.g. onto {name: Approved} with stage {name:
			// Approval}.
			Long userGivenStatusId = userStatus.optLong("id");
			if (userGivenStatusId == 0l) {
				if (userStage == null) {
					throw new SDPAPIException(4001, "status");
				}
				Long userGivenStageId = userStage.optLong("id");
				if (userGivenStageId == 0l) {
					userGivenStageId = APIFrameworkUtil.checkAllowedValueAndGetId(Entity.getByName("change"), EntityFields.getFieldByName(Entity.getByName("change"), "stage"), null, userStage, null);
					userStage.put("id", userGivenStageId);
				}
				userStatus.put("stage", new JSONObject().put("id", userGivenStageId));
				userGivenStatusId = APIFrameworkUtil.checkAllowedValueAndGetId(Entity.getByName("change"), EntityFields.getFieldByName(Entity.getByName("change"), "status"), null, userStatus, null);
				userStatus.put("id", userGivenStatusId);
			}
			// The full status record fetched by id is both returned and cached on the request for
			// later checks.
			statusJSON = chgAdminODUtil.getChangeStatus(userGivenStatusId);
			apiRequest.setTransientValue("USER_GIVEN_STATUSINFO", statusJSON);

		}
		return statusJSON;
	}

	/**
	 * Judges whether the current operation may set the status from fetchStatusJSONForAuth. On ADD,
	 * a prominent status needs SDChangeManager unless ChangeCreation/ToAllowProminentStatus is
	 * true. On UPDATE, a prominent status needs approve on its stage, and others need edit on that
	 * stage or on Submission. All other cases are allowed.
	 */
	public Boolean isStatusActionAuthorized(EntityBeanObject eob, JSONObject statusJSON) throws Exception {
		EntityOperation operation = APIContext.getAPIRequest().operation;
		JSONObject subStage = ChangeAdminODAPIUtil.getInstance().getChangeStagesFromInternalNames("Submission").getJSONObject(0);
		JSONObject stageInfo = ((statusJSON == null || statusJSON.isNull("stage")) ? null : statusJSON.optJSONObject("stage"));
		Boolean isProminentAction = statusJSON.optBoolean("prominent");
		if (EntityOperation.ADD.equals(operation) && isProminentAction) {
			if (!"true".equalsIgnoreCase(ChangeODAPIUtil.getInstance().getChangeConfigParamValue("ChangeCreation", "ToAllowProminentStatus"))) {
				return ServiceDeskUtil.getInstance().isUserContainsRole("SDChangeManager");
			}
		} else if (EntityOperation.UPDATE.equals(operation)) {
			if (isProminentAction) {
				return cmAcc.authorizeUserOperation(stageInfo, eob, "approve", false);
			} else {
				return cmAcc.authorizeUserOperation(stageInfo, eob, "edit", false) || cmAcc.authorizeUserOperation(subStage, eob, "edit", false);
			}
		}
		LOGGER.log(Level.INFO,"Status Action authorized");
		return true;
	}

	/**
	 * Gathers the change's role-to-user map and the template's roles, then has
	 * getRolesWithInvalidMappings compare them, using a new copy of the map. Any checked failure
	 * is rethrown as a RuntimeException.
	 */
	private Set<Long> getInvalidChangeRoles(Long changeId) throws Exception {
		Long templateId = null;
		Set<Long> invalidRoleIds = null;
		try {
			HashMap<Long, ArrayList> roleVsUsers = AccessTheChange.getInstance().getChangeRoles(changeId);
			templateId = AccessTheChange.getInstance().getTemplateIdForGivenChange(changeId);
			HashMap<Long, ArrayList> idVsRoles = AccessTheChange.getInstance().getAllChangeRolesWithType(templateId, false, roleVsUsers);
			HashMap<Long, ArrayList> modifiedRoleVsUsers = new HashMap<>(roleVsUsers);
			invalidRoleIds = AccessTheChange.getInstance().getRolesWithInvalidMappings(changeId, modifiedRoleVsUsers, idVsRoles);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		return invalidRoleIds;
	}
}
