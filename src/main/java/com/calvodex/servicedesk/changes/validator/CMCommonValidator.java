/*
 * Validates change requests and single change_to_change_role requests against the template of the
 * change. validateUserGivenData finds the template id (from the parent change for a role, else
 * from the bean), then in turn checks template fields and roles, each role assignment, the change
 * owner, that mandatory template roles are filled and, when the request carries user-given stage
 * info, the closure rules. doFieldsValidation is a separate step that matches that stage info to
 * the current stage and checks edit permissions for stage, workflow and template. Template
 * properties come as a HashMap of sets under FIELDS, ROLES, MANDATORY_FIELDS and MANDATORY_ROLES.
 * Both utility helpers are shared static fields set once in the static block.
 */
package com.calvodex.servicedesk.changes.validator;

import com.adventnet.servicedesk.setup.util.UserAdminUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.calvodex.servicedesk.change.ChangeAdminUtil;
import com.calvodex.servicedesk.change.auth.AccessTheChange;
import com.calvodex.servicedesk.changes.admin.ChangeAdminODAPIUtil;
import com.calvodex.servicedesk.changes.admin.ChangeTemplateODAPIUtil;
import com.calvodex.servicedesk.changes.util.ChangeODAPIUtil;
import com.calvodex.servicedesk.v3api.utils.APICodes;
import com.calvodex.workflow.builder.WorkflowProcessor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class CMCommonValidator implements CMBaseValidator {

	private static CMCommonValidator cmCommonValidator = null;

	private static ChangeAdminODAPIUtil chgAdminOD;

	private static ChangeODAPIUtil chgODUtil;

	private static Logger logger = Logger.getLogger(CMCommonValidator.class.getName());

	private CMCommonValidator() {

	}

	public static CMCommonValidator getInstance() {
		if (cmCommonValidator == null) {
			cmCommonValidator = new CMCommonValidator();
		}
		return cmCommonValidator;
	}

	static {
		// If either getInstance call throws, the error is only logged and that helper field stays
		// null, so the methods that use it fail later.
		try {
			chgAdminOD = ChangeAdminODAPIUtil.getInstance();
			chgODUtil = ChangeODAPIUtil.getInstance();
		} catch (Exception ex) {
			logger.log(Level.SEVERE, "Error getting instance of utils: {0}", ex.getMessage());
		}
	}

	/**
	 * <code>validateUserGivenData</code> method validates the diff map, fetch
	 * current saved data and does more validation based on the stages.
	 * 
	 * @param diff        map consists of what keys are paased in the request body
	 *                    and its new and old values.
	 * @param currentBean having key values from DB for the record which is to be
	 *                    updated.
	 * @param apiRequest  APIRequest object containing method, request and many
	 *                    more parameters to get the values inside apiRequest
	 * @return true if all the validations pass; otherwise an exception is
	 *         thrown.
	 * 
	 */
	@Override
	public boolean validateUserGivenData(Map<String, FieldDiff> diff, EntityBeanObject currentBean, APIRequest apiRequest) throws Exception {
		logger.log(Level.INFO, "Validating Roles.");
		Long templateId = null;
		// A role request reads the template from its parent change, where getLong throws if the id
		// is absent; a change reads it from its own bean, where optLong yields 0 instead.
		String entityName = apiRequest.entity.getName();
		if (entityName.equals("change_to_change_role")) {
			JSONObject changeJson = chgODUtil.getParentChangeJSON(apiRequest, null, Boolean.TRUE);
			templateId = changeJson.optJSONObject("template").getLong("id");
		} else {
			templateId = currentBean.optJSONObject("template").optLong("id");
		}
		// On deleting a role, the change's saved roles minus the deleted one must still fill every
		// mandatory template role.
		if (entityName.equals("change_to_change_role") && apiRequest.operation.equals(EntityOperation.DELETE)) {
			JSONArray changeRoles = chgODUtil.getRolesOfAChange(currentBean.getLong("id"));
			HashMap templateProperties = ChangeTemplateODAPIUtil.getInstance().getTemplateProperties(templateId);
			validateSubEntityDeletion("roles", changeRoles, apiRequest.entityId, templateProperties);
		}
		// Since && binds tighter than ||, this runs on every ADD, but on UPDATE only when the diff
		// is not empty.
		if (apiRequest.operation == EntityOperation.ADD
				|| EntityOperation.UPDATE == apiRequest.operation && diff.size() > 0) {
			// fillChangeRoleIds rewrites each role in the bean's roles array with its resolved id,
			// so the mandatory-role check below, which looks ids up in the template sets, sees
			// resolved ids.
			fillChangeRoleIds(currentBean);
			HashMap templateProperties = ChangeTemplateODAPIUtil.getInstance().getTemplateProperties(templateId);
			validateFields(diff, currentBean, apiRequest, templateProperties);
        }
		validateRoles(diff, currentBean);
		validateCO(currentBean);
        HashMap templateProperties = ChangeTemplateODAPIUtil.getInstance().getTemplateProperties(templateId);
		// A role added or edited on its own is checked with the change's other roles, as a
		// deleted one is.
		JSONObject changeRoles = null;
		if (entityName.equals("change_to_change_role") && !apiRequest.operation.equals(EntityOperation.DELETE)) {
			JSONArray roles = new JSONArray().put(currentBean);
			// The parent change is looked up again here; ids are compared as strings so the Long
			// entity id matches however the saved id is typed.
			for (Object changeRole : chgODUtil.getRolesOfAChange(chgODUtil.getParentChangeJSON(apiRequest, null, Boolean.TRUE).getLong("id"))) {
				if (!((JSONObject) changeRole).get("id").toString().equals(String.valueOf(apiRequest.entityId))) {
					roles.put(changeRole);
				}
			}
			changeRoles = new JSONObject().put("roles", roles);
		}
		validateTemplateRolesMandatory(diff, currentBean, apiRequest, templateProperties, changeRoles);
		// Closure rules are checked only when the transient USER_GIVEN_STATUSINFO value exists and
		// has a non-null stage.
		JSONObject result = (JSONObject) apiRequest.getTransientValue("USER_GIVEN_STATUSINFO");
		JSONObject stageInfo = null;
		if (result == null || result.isNull("stage")) {
		} else {
			stageInfo = result.optJSONObject("stage");
		}
		if (stageInfo != null) {
			validateForStatusAction(diff, currentBean);
		}
		return true;
	}

	/**
	 * On any operation other than UPDATE all six listed fields are checked, on UPDATE only those
	 * named in the diff; a value that is missing, JSONObject.NULL or an empty string counts as
	 * empty when the template lists it in MANDATORY_FIELDS. All empty mandatory fields are
	 * gathered first, so one 4012 error names them all, e.g. "Fields: [stage, comment]".
	 */
	private void validateFields(Map<String, FieldDiff> diff, EntityBeanObject currentBean, APIRequest apiRequest, HashMap templateProperties) throws SDPAPIException {
		Set fieldsList = (Set) templateProperties.get("FIELDS");
		Set rolesList = (Set)templateProperties.get("ROLES");
		String entityName = apiRequest.entity.getName();
		ArrayList<String> errorFields = new ArrayList<>();
		Set mandatoryFieldsList = (Set) templateProperties.get("MANDATORY_FIELDS");
		String[] fieldsToCheck = { "stage", "status", "comment", "change_requester", "change_manager", "change_owner" };
		for (String fieldToCheck : fieldsToCheck) {
			Object value = currentBean.opt(fieldToCheck);
			if ((!apiRequest.operation.equals(EntityOperation.UPDATE)) || (diff.containsKey(fieldToCheck))) {
				if ((value == null)||(value == JSONObject.NULL)||(value.equals(""))) {
					if (mandatoryFieldsList.contains(fieldToCheck)) {
						errorFields.add(fieldToCheck);
					}
				}
			}
		}
		if (errorFields.size() > 0) {
			String errorMsg = "Fields: " + errorFields.toString();
			throw new SDPAPIException(4012, errorMsg);
		}
		// userFields holds roles only for a role request, so the role check below runs only there;
		// for a change the set is empty, containsAll passes and contains("roles") is false.
		Set userFields = new HashSet<>();
		if (entityName.equals("change_to_change_role")) {
			userFields.add("roles");
        }
		if (fieldsList.containsAll(userFields)) {
			if (userFields.contains("roles")) {
				JSONArray roles = entityName.equals("change_to_change_role") ? (new JSONArray().put(currentBean))
						: (currentBean.optJSONArray("roles"));
				for (int k = 0; k < roles.length(); k++) {
					JSONObject s = roles.getJSONObject(k);
					JSONObject role = s.getJSONObject("role");
					Object roleID = role.opt("id");
					// A role outside the template's ROLES set is rejected with 4011 and its id,
					// unless the same id is in the old value of a roles diff; e.g. with ROLES {5,
					// 7}, role 9 passes only if role 9 was already on the change. Set lookups use
					// equals, so the id's type must match the set's elements.
					if (!(rolesList.contains(roleID))) {
						boolean deletedRolePresent = false;
						if (diff != null && diff.containsKey("roles")) {
							JSONArray oldRoleArray = (JSONArray)diff.get("roles").getOldValue();
							for (int i = 0; i < oldRoleArray.length(); i++) {
								JSONObject oldRoleJSON = oldRoleArray.getJSONObject(i);
								JSONObject roleNameJSON = oldRoleJSON.getJSONObject("role");
								Object oldRoleID = roleNameJSON.get("id");
								if (oldRoleID.equals(roleID)) {
									deletedRolePresent = true;
									break;
								}
							}
						}
						if (!deletedRolePresent) {
							throw new SDPAPIException(4011, roleID.toString());
						}
					}
				}
			}
		}
	}

	/**
	 * Each entry's role object is resolved to an id through the allowed values of the role field
	 * of change_to_change_role, and the id is written back as a string; a bean without a roles
	 * array is left unchanged.
	 */
	@SuppressWarnings("null")
	private void fillChangeRoleIds(EntityBeanObject currentBean) throws Exception {
		Long id;
		JSONArray rolesArray = currentBean.optJSONArray("roles");
		if (rolesArray == null) {
			return;
		}
		for (int i = 0; i < rolesArray.length(); i++) {
			JSONObject role = rolesArray.getJSONObject(i).getJSONObject("role");
			id = APIFrameworkUtil.checkAllowedValueAndGetId(Entity.getByName("change_to_change_role"), EntityFields.getFieldByName(Entity.getByName("change_to_change_role"), "role"), null, role, null);
			role.put("id", id.toString());
		}
	}

	/**
	 * A change's roles (an empty array when none are given) or the role bean itself are checked;
	 * an UPDATE that changes none of roles, site or group skips the check, since these are the
	 * inputs it uses.
	 */
	private void validateRoles(Map<String, FieldDiff> diff, EntityBeanObject bean) throws Exception {
		JSONArray userGivenRoles = null;
		if (bean.getEntityOrRelationName().equals("change")) {
			userGivenRoles = bean.optJSONArray("roles") != null ? bean.optJSONArray("roles") : new JSONArray();
			if (APIContext.getAPIRequest().operation.equals(EntityOperation.UPDATE)
					&& !diff.containsKey("roles") && !diff.containsKey("site") && !diff.containsKey("group")) {
				return;
            }
		} else if (bean.getEntityOrRelationName().equals("change_to_change_role")) {
			userGivenRoles = new JSONArray().put(bean);
		}
        validateandAddValuesForRoles(userGivenRoles, bean);
    }

    /**
     * Site and group ids are read from the change, with optLong giving 0 when an object has no id;
     * without a change_owner nothing is checked. The owner is checked against the user type and
     * name of the ChangeOwner role definition, passing that site and group.
     */
    private void validateCO(EntityBeanObject changeBean) throws Exception {
		Long siteID = changeBean.optJSONObject("site") != null ? changeBean.optJSONObject("site").optLong("id") : null;
		Long groupID = changeBean.optJSONObject("group") != null ? changeBean.optJSONObject("group").optLong("id")
				: null;
		JSONObject coUser = changeBean.optJSONObject("change_owner");
		if (coUser == null) {
			return;
		}
		JSONObject coJson = chgAdminOD.getChangeRoleFromNames(new JSONArray().put("ChangeOwner")).getJSONObject(0);
		String userType = coJson.optString("user_type");
        String coName = coJson.getString("name");
        chgODUtil.validateUserForUserType(userType, coUser, coName, siteID, groupID, true);
	}

	/**
	 * <code>validateSubEntityDeletion</code> method validates the subEntity while
	 * deleting the subEntity and check whether the submit of a change will satisty
	 * even if we delete a particular subEntity(either roles, impacts etc.,) or not.
	 * 
	 * @param subEntityCollectionName subEntity in collection name form (not a
	 *                                entity name)
	 * @param subEntityData           having list of values for subEntity.
	 * @param deletedId               id of that record which is to be deleted.
	 * @param templateProperties
	 * 
	 */
	public void validateSubEntityDeletion(String subEntityCollectionName, JSONArray subEntityData, Long deletedId,
			HashMap templateProperties) throws SDPAPIException {

		logger.log(Level.INFO, "Validating sub entity deletion >>> Sub entity name: {0}", subEntityCollectionName);

		// Only the first entry whose id equals deletedId is removed, and the passed array itself
		// is changed; if no entry matches, all entries are checked as they are.
		for (int index = 0; index < subEntityData.length(); index++) {
			JSONObject singleJson = subEntityData.getJSONObject(index);
			Long id = singleJson.getLong("id");
			if (id.equals(deletedId)) {
				subEntityData.remove(index);
				break;
			}
		}
		JSONObject subEntityJson = new JSONObject().put(subEntityCollectionName, subEntityData);
		// A null diff and bean are passed; the wrapped array is read as the roles to check, since
		// the request is for a role.
		validateTemplateRolesMandatory(null, null, APIContext.getAPIRequest(), templateProperties, subEntityJson);
	}

	/**
	 * <code>preProcessBeanForRefEntityID</code> method fills the site of the
	 * given group from the parent change when no site is given for a change role.
	 * 
	 * @param oldBean    having key values from DB for the record which is to be
	 *                   updated.
	 * @param newBean    having key values from user request for the record which is
	 *                   to be updated.
	 * @param apiRequest API request providing all the user related information for
	 *                   updating.
	 * 
	 */
	public void preProcessBeanForRefEntityID(EntityBeanObject oldBean, EntityBeanObject newBean, APIRequest apiRequest) throws Exception {
		// Only a role request with a group gets this; when it has no site, the parent change's
		// site is copied into the group object, and putOpt adds nothing if the change has no site.
		if (("change_to_change_role").equals(apiRequest.entity.getName()) && !newBean.isNull("group")) {
			JSONObject groupInputJSON = newBean.getJSONObject("group");
			if (newBean.isNull("site")) {
				JSONObject parentJSON = chgODUtil.getParentChangeJSON(APIContext.getAPIRequest(), null, Boolean.TRUE);
				groupInputJSON.putOpt("site", parentJSON.optJSONObject("site"));
			}
		}
	}

	/**
	 * <code>doFieldsValidation</code> method validates the given status info and
	 * checks the edit permissions for the changed fields.
	 * 
	 * @param diff       map consists of what keys are paased in the request body
	 *                   and its new and old values.
	 * @param currentBean
	 * @param apiRequest APIRequest object containing method, request and many more
	 *                   parameters to get the values inside apiRequest
	 * 
	 */
	@Override
	public void doFieldsValidation(Map<String, FieldDiff> diff, APIRequest apiRequest,
			EntityBeanObject currentBean) throws Exception {
        // When status info was given its stage id must equal the current stage's id, else 4001;
        // the template's mandatory comment must then be non-empty, else 4012.
        JSONObject statusJSON = (JSONObject) apiRequest.getTransientValue("USER_GIVEN_STATUSINFO");
		if (statusJSON != null) {
			long stageID = currentBean.getJSONObject("stage").getLong("id");
			long statusStageID = statusJSON.getJSONObject("stage").getLong("id");
			if (stageID != statusStageID) {
				throw new SDPAPIException(4001, "stage or status");
			}
			Long templateId = currentBean.optJSONObject("template").optLong("id");
			HashMap templateProperties = ChangeTemplateODAPIUtil.getInstance().getTemplateProperties(templateId);
			Set mandatoryFieldsList = (Set) templateProperties.get("MANDATORY_FIELDS");
			Object value = currentBean.opt("comment");
			if ((value == null)||(value == JSONObject.NULL)||(value.equals(""))) {
				if (mandatoryFieldsList.contains("comment")) {
					throw new SDPAPIException(4012, "comment");
				}
			}
		}
		// A stage change needs global edit rights (4009 change_stage); a workflow or template
		// change needs edit rights on the Submission stage, reporting workflow first when both
		// changed.
		if (diff != null) {
			Boolean GlobalEditAllowed = AccessTheChange.getInstance().toAllowGlobalEdit(apiRequest.userId,
					apiRequest.entityId, null, currentBean);
			if (!GlobalEditAllowed) {
				if (diff.containsKey("stage")) {
					throw new SDPAPIException(4009, "change_stage");
				}
			}
			if (diff.containsKey("workflow") || diff.containsKey("template")) {

				Boolean submissionEditAllowed = AccessTheChange.getInstance()
						.getUIPermissionsForAllStages(apiRequest.entityId, apiRequest.userId)
						.getJSONObject(ChangeAdminUtil.getInstance().getStageId("Submission").toString()).getBoolean("edit");
				if (!submissionEditAllowed) {
					if (diff.containsKey("workflow")) {
						throw new SDPAPIException(4009, "workflow");
					} else {
						throw new SDPAPIException(4009, "change_template");
					}

				}
			}
		}

	}

	/**
	 * Runs on UPDATE or ADD, or on any operation when subEntityData is given, as on role deletion.
	 * A copy of MANDATORY_ROLES loses each role found among the given roles; a found mandatory
	 * role with neither user nor group throws 4012 with its id, unless it is SDSharedRole with
	 * label_id ALL_TECH_ID.
	 */
	private void validateTemplateRolesMandatory(Map<String, FieldDiff> diff, EntityBeanObject currentBean,
			APIRequest apiRequest, HashMap templateProperties, JSONObject subEntityData)
			throws SDPAPIException {
		if (EntityOperation.UPDATE.equals(apiRequest.operation)
				|| EntityOperation.ADD.equals(apiRequest.operation) || subEntityData != null) {
			Set mandatoryRolesList = (Set) templateProperties.get("MANDATORY_ROLES");
			Set mandatoryRolesCopy = new HashSet<>(mandatoryRolesList);
			Set userFields = null;
			String entityName = apiRequest.entity.getName();
			if (entityName.equals("change")) {
				userFields = new HashSet<>(currentBean.keySet());
			}
			// For a change whose bean has no roles key this loop is skipped, so every mandatory
			// role is then reported as missing.
			if (entityName.equals("change_to_change_role") || userFields.contains("roles")) {
				if (mandatoryRolesCopy.size() > 0) {
					JSONArray roles = entityName.equals("change_to_change_role") ? subEntityData.optJSONArray("roles")
							: currentBean.optJSONArray("roles");
					for (int k = 0; k < roles.length(); k++) {
						JSONObject role = roles.getJSONObject(k).getJSONObject("role");
						Long roleID = role.optLong("id");
						if (mandatoryRolesCopy.contains(role.opt("id"))) {
							JSONObject user = roles.getJSONObject(k).optJSONObject("user");
							JSONObject group = roles.getJSONObject(k).optJSONObject("group");
							if ((user == null || user == JSONObject.NULL)
									&& (group == null || group == JSONObject.NULL)) {
								String internalName = roles.getJSONObject(k).getJSONObject("role").optString("internal_name");
								long labelId = roles.getJSONObject(k).optLong("label_id");
								if (!"SDSharedRole".equals(internalName) || labelId != UserAdminUtil.ALL_TECH_ID.longValue()){
								    throw new SDPAPIException(4012, roleID.toString());
                                }
							}
							mandatoryRolesCopy.remove(role.opt("id"));
						}
					}
				}
			}
			// Roles left in the copy are reported together: e.g. mandatory {3, 4} with role 3
			// filled leaves 4, giving one 4012 error listing ID: 4 with that role's name. If the
			// name lookup fails only the id is listed; ids are parsed with Long.parseLong, so they
			// are expected as numeric strings.
			ArrayList<List<String>> mandatoryRolesNames = new ArrayList<>();
			if (mandatoryRolesCopy.size() > 0) {
				for (String roleId : (Set<String>) mandatoryRolesCopy) {
					ArrayList<String> innerArr;
					try {
						JSONObject roleJSON = ChangeAdminODAPIUtil.getInstance().getChangeRolesThroAPI(Long.parseLong(roleId));
						innerArr = new ArrayList<String>(
								Arrays.asList(new String[]{"ID: " + roleId, "Name: " + roleJSON.getJSONObject("change_role").getString("name")})
						);
					} catch (Exception ex) {
						logger.log(Level.SEVERE, "Error while getting Change Roles");
						innerArr = new ArrayList<String>(
								Arrays.asList(new String[]{"ID: " + roleId})
						);
					}
					mandatoryRolesNames.add(innerArr);
				}
			}
			if (mandatoryRolesNames.size() > 0) {
				String errorMsg = "Roles: " + mandatoryRolesNames.toString();
				throw new SDPAPIException(4012, errorMsg);
			}
		}
	}

	/**
	 * Site and group come from the change itself or, for a role request, from the parent change.
	 * Each role definition is fetched once per role id and cached in availableRoles, so a role
	 * repeated in one array costs one lookup.
	 */
	private void validateandAddValuesForRoles(JSONArray userGivenRoles, EntityBeanObject bean) throws Exception {
		APIRequest apiRequest = APIContext.getAPIRequest();
		JSONObject changeBean = bean.getEntityOrRelationName().equals("change") ? bean
				: chgODUtil.getParentChangeJSON(apiRequest, null, Boolean.TRUE);
		Long siteID = changeBean.optJSONObject("site") != null ? changeBean.optJSONObject("site").optLong("id") : null;
		Long groupID = changeBean.optJSONObject("group") != null ? changeBean.optJSONObject("group").optLong("id")
				: null;
		JSONObject availableRoles = new JSONObject();
		for (int k = 0; userGivenRoles != null && k < userGivenRoles.length(); k++) {
			JSONObject singleRole = userGivenRoles.getJSONObject(k);
			JSONObject role = singleRole.getJSONObject("role");
			Long roleID = role.getLong("id");
			JSONObject roleBehavior = new JSONObject();
			if (!availableRoles.has(roleID.toString())) {
				roleBehavior = chgAdminOD.getChangeRolesThroAPI(roleID);
				availableRoles.put(roleID.toString(), roleBehavior);
			} else {
				roleBehavior = availableRoles.getJSONObject(roleID.toString());
			}
			JSONObject user = !singleRole.isNull("user") ? singleRole.getJSONObject("user") : null;
			JSONObject group = !singleRole.isNull("group") ? singleRole.getJSONObject("group") : null;
			String internalName = roleBehavior.optJSONObject("change_role").optString("internal_name");
			// Requester, CAB, owner and manager roles, or any inactive role, cannot be assigned
			// here and give INVALID_FIELD.
			if (internalName.equals("ChangeRequester") || internalName.equals("cab") || internalName.equals("ChangeOwner") || internalName.equals("ChangeManager") || roleBehavior.optBoolean("inactive")) {
				throw new SDPAPIException(APICodes.CodeEnum.INVALID_FIELD.getCode(), "role");
			} else if (internalName.equalsIgnoreCase("SDSharedRole")) {
				if (user == null && group == null) {
					if (!UserAdminUtil.ALL_TECH_ID.equals(singleRole.optLong("label_id"))) {
						throw new SDPAPIException(4001, "roles");
					}
					continue;
				}
				else if (!singleRole.isNull("label_id")) {
					throw new SDPAPIException(4001, "roles");
				}
			}
			else if (user == null && group == null || !singleRole.isNull("label_id")) {
				throw new SDPAPIException(4001, "roles");
			}
				// A SUPGRP role takes only a group, any other user type only a user; a group then
				// stands in as the user for validateUserForUserType.
				String userType = roleBehavior.optJSONObject("change_role").getString("user_type");
			if (userType.equals("SUPGRP") && user != null || !userType.equals("SUPGRP") && group != null) {
				throw new SDPAPIException(4001, "roles");
			}
			if (group != null) {
				user = group;
			}
			chgODUtil.validateUserForUserType(userType, user, roleBehavior.optJSONObject("change_role").getString("name"), siteID,
					groupID, true);
		}
	}

    /**
     * Applies only to ADD or UPDATE of a change. With a workflow object present, closureRuleCheck
     * gives the status of the next stage; optLong makes wfID 0, not null, when that object has no
     * id. Closure mandatory rules are checked when that status is non-null or the change is at
     * stage Close with status Completed, with a flag telling whether the invokedFromApprovalAction
     * transient value is set.
     */
    private void validateForStatusAction(Map<String, FieldDiff> diff, EntityBeanObject currentBean) throws Exception {
		if ((APIContext.getAPIRequest().operation.equals(EntityOperation.UPDATE)
                || APIContext.getAPIRequest().operation.equals(EntityOperation.ADD))	&& APIContext
				.getAPIRequest().getEntityOrRelationshipName().equals("change")) {
			logger.log(Level.INFO, "Checking Closure Mandatory Rules");
			currentBean = EntityBeanObject.getNewBeanObject(Entity.getByName("change"), currentBean);
			JSONObject wfJSON = currentBean.optJSONObject("workflow");
			Long statusOfNextStage = null;
			Long wfID = wfJSON != null ? wfJSON.optLong("id") : null;
			JSONObject stageJson = currentBean.getJSONObject("stage");
			JSONObject statusJson = currentBean.getJSONObject("status");
            String currStatusName = statusJson.getString("internal_name");
			String currStageName = stageJson.getString("internal_name");
			if (wfID != null) {
				statusOfNextStage = WorkflowProcessor.getInstance().closureRuleCheck("change",
						currentBean.getId(), currentBean);
			}
			if (statusOfNextStage != null || ("Close".equals(currStageName) && "Completed"
					.equals(currStatusName))) {
                ChangeODAPIUtil.getInstance().checkForClosureMandatoryRules(currentBean, statusOfNextStage, APIContext.getAPIRequest().getTransientValue("invokedFromApprovalAction") != null);
			}
		}
	}

}
