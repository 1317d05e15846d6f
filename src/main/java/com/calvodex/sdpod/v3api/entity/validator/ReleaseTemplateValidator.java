/*
 * Validates release templates before they are saved. validateAndPreProcess first checks and
 * completes the template's default release values, then runs the parent's preprocessing. validate
 * runs the parent's checks first, then the layout and emergency-workflow checks. Layouts are
 * handled in two passes over the same JSON array: the first prunes it to the submission-stage,
 * role and general layouts, and the second checks the fields each layout holds against the
 * mandatory, full-row and default field lists. Problems are reported by throwing SDPAPIException.
 */
package com.calvodex.sdpod.v3api.entity.validator;

import com.adventnet.servicedesk.util.QueueUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.interfaces.EntityValidatorUtil;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.calvodex.sdpod.v3api.utils.EntityBeanUtil;
import com.calvodex.servicedesk.release.utils.ReleaseAdminUtil;
import com.calvodex.servicedesk.release.utils.ReleaseConstants;
import com.calvodex.servicedesk.release.utils.ReleaseUtil;
import com.calvodex.servicedesk.setup.util.CSIUtil;
import com.calvodex.servicedesk.utils.Layout;
import com.calvodex.servicedesk.utils.LayoutField;
import com.calvodex.servicedesk.v3api.utils.APICodes;
import com.calvodex.servicedesk.v3api.utils.TemplateUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.json.JSONArray;
import org.json.JSONObject;

public class ReleaseTemplateValidator extends TemplateValidator {

	public static final Logger LOGGER = Logger.getLogger(ReleaseTemplateValidator.class.getName());

	/**
	 * Fields that must appear somewhere in the union of all layouts' fields; checkForDefaultFields
	 * reports each one that is absent.
	 */
	public static final List<String> TEMPLATE_DEFAULT_FIELDS = Collections
			.unmodifiableList(Arrays.asList("description", "title", "stage", "status", "comment", "created_time", "completed_time"));

	/**
	 * Any of these fields placed in a layout must be marked mandatory there.
	 */
	public static final List<String> RELEASE_MANDATORY_FIELDS = Collections.unmodifiableList(Arrays.asList("stage", "status", "title"));
	/**
	 * Any of these fields placed in a layout must span the full row, a col_size of 12.
	 */
	public static final List<String> FULL_ROW_FIELDS_LIST = Collections.unmodifiableList(Arrays.asList("description", "title"));

	public ReleaseTemplateValidator(Entity templatingEntity) {
		super(templatingEntity);
	}

	@Override
	public void validateAndPreProcess(EntityBeanObject oldBean, EntityBeanObject newBean) throws Exception {
		// Default values are checked and completed before the parent's preprocessing sees the
		// bean.
		validateTemplateDefaultValues(oldBean, newBean);
		super.validateAndPreProcess(oldBean, newBean);
	}


	@Override
	public boolean validate(Map<String, FieldDiff> diff, EntityBeanObject currentBean, APIRequest apiRequest)
			throws Exception {
		// If the parent's checks fail, none of the release-specific checks below run.
		if (super.validate(diff, currentBean, apiRequest) == false) {
			return false;
		}
		// Layout checks run only when the client sent layouts. validateLayouts goes first because
		// it removes the extra layouts that validateLayoutFields would otherwise parse.
		if (currentBean.isUserGivenField("layouts")) {
			JSONArray layoutArray = TemplateUtil.getLayouts(currentBean);
			validateLayouts(layoutArray, apiRequest);
			validateLayoutFields(layoutArray);
		}
		// On add, the emergency-workflow check always runs. On update, it runs only when workflow
		// or is_emergency is in the diff.
		if (EntityOperation.ADD.equals(apiRequest.operation)) {
			handleWorkflowChange(currentBean);
		} 
		else {
			if (diff.containsKey("workflow") || diff.containsKey("is_emergency")) {
				handleWorkflowChange(currentBean);
			}
		}
		return true;
	}

	/**
	 * Keeps one submission-stage layout plus layouts named "role" and "general" (matched
	 * case-insensitively). Layouts for any other stage, and layouts with any other name, are
	 * collected as extras. Duplicates throw first, then any missing required layout throws, and
	 * only then are the extras removed in place. Example: [submission stage, "General", "role",
	 * planning stage] renames "General" to "general" and removes index 3.
	 */
	private void validateLayouts(JSONArray layoutArray, APIRequest apiRequest) throws Exception {
		HashSet<String> layoutList = new HashSet<>();
		HashSet<String> duplicateLayouts = new HashSet<>();
		List<Integer> extraLayoutIndices = new ArrayList<>();
		for (int i = 0; i < layoutArray.length(); i++) {
			JSONObject layoutJSON = layoutArray.getJSONObject(i);
			// Runs the layout validator's reference filling on each layout before it is classified
			// below.
			EntityValidatorUtil.getEntityValidatorInstance(Entity.getByName("release_template_layout"))
					.checkAndFillRefEntityIDs(null, (EntityBeanObject) layoutJSON, apiRequest);
			String layoutName;
			if (layoutJSON.optJSONObject("stage") != null) {
				// Stage layouts are named by the internal name of the stage fetched by its id, not
				// by the "name" the client sent.
				Long stageId = layoutJSON.getJSONObject("stage").optLong("id");
				JSONObject stageJSON = APIFrameworkUtil.getRefEntityPartialData(Entity.getByName("release_stage"), stageId);
				layoutName = stageJSON.getString("internal_name");
				if (!layoutName.equals(ReleaseAdminUtil.ReleaseStages.SUBMISSION.getInternalName())) {
					extraLayoutIndices.add(i);
					continue;
				}
			} else if (Stream.of("role", "general").anyMatch(name -> layoutJSON.optString("name").toLowerCase().equals(name))) {
				layoutName = layoutJSON.optString("name").toLowerCase();
			} else {
				extraLayoutIndices.add(i);
				continue;
			}
			// A second layout with the same resolved name is only recorded as a duplicate. Its
			// sections are not validated and its name is not rewritten.
			if (!layoutList.add(layoutName)) {
				duplicateLayouts.add(layoutName);
			} else {
				layoutJSON.put("name", layoutName);
				TemplateUtil.validateLayout(layoutJSON.getJSONArray("sections"));
			}
		}
		if (!duplicateLayouts.isEmpty()) {
			throw new SDPAPIException("api.layout.duplicate", ": " + String.join(",", duplicateLayouts), 4001, Collections.emptyList());
		}

		// The three required layouts are checked only after duplicates have been ruled out.
		List<String> missingDefaultLayouts = Stream.of(ReleaseAdminUtil.ReleaseStages.SUBMISSION.getInternalName(), "role", "general")
				.filter(name -> !layoutList.contains(name)).collect(Collectors.toList());
		if (!missingDefaultLayouts.isEmpty()) {
			throw new SDPAPIException("api.layout.missing", ": " + String.join(",", missingDefaultLayouts), 4001, Collections.emptyList());
		}
		// Remove from the end so earlier removals do not shift the remaining indices
		for (int idx = extraLayoutIndices.size() - 1; idx >= 0; idx--) {
			layoutArray.remove(extraLayoutIndices.get(idx).intValue());
		}
	}

	/**
	 * Checks each layout's fields on its own, then checks the default fields against the combined
	 * field list of every layout.
	 */
	private void validateLayoutFields(JSONArray layouts) throws Exception {
		List<String> layoutFields = new ArrayList<>();
		for (int layout_idx = 0; layout_idx < layouts.length(); layout_idx++) {
			Layout layout = Layout.parse(layouts.getJSONObject(layout_idx));
			List<String> fieldList = layout.getFields().stream().map(LayoutField::getName).collect(Collectors.toList());
			checkForInvalidFields(fieldList, layout.getName());
			validateFieldAttributes(layout.getFields());
			layoutFields.addAll(fieldList);
		}
		checkForDefaultFields(layoutFields);
	}

	private void checkForInvalidFields(List<String> fieldNames, String layoutName) throws SDPAPIException {
		List<String> invalidFields = new ArrayList<>();
		// XOR rule: in the role layout every field must fully match roles.<digits>, and in every
		// other layout none may. Example: "title" in the role layout gives true ^ false, so it is
		// invalid; "roles.5" in the general layout gives false ^ true, so it is also invalid.
		fieldNames.stream().filter(fieldName -> layoutName.equals("role") ^ fieldName.matches("^(roles\\.)[0-9]+")).forEach(invalidFields::add);
		// The general layout may hold only stage and status fields, and every other layout must
		// hold none of them.
		if (layoutName.equals("general")) {
			fieldNames.stream().filter(field -> !ReleaseConstants.STAGE_STATUS_FIELDS.contains(field)).forEach(invalidFields::add);
		} else {
			ReleaseConstants.STAGE_STATUS_FIELDS.stream().filter(fieldNames::contains).forEach(invalidFields::add);
		}
		if (!invalidFields.isEmpty()) {
			throw new SDPAPIException("invalid.field.present.inside.layout.msg", layoutName, 4001, invalidFields);
		}
	}

	private void validateFieldAttributes(List<LayoutField> fields) throws SDPAPIException {
		List<String> invalidFields = new ArrayList<>();
		fields.stream().filter(field -> !field.isMandatory() && RELEASE_MANDATORY_FIELDS.contains(field.getName())).forEach(field -> {
			invalidFields.add(field.getName());
		});
		// Throwing here means invalidFields is still empty when the full-row check below reuses
		// it.
		if (!invalidFields.isEmpty()) {
			throw new SDPAPIException("api.common.layout.mandatory.invalid", 4001, invalidFields);
		}
		// getJSONObject throws if a field has no position object. A missing col_size reads as 0,
		// so it fails the full-row check.
		fields.stream().filter(field -> FULL_ROW_FIELDS_LIST.contains(field.getName())
				&& field.getAttributes().getJSONObject("position").optInt("col_size") != 12).forEach(field -> {
			invalidFields.add(field.getName());
		});
		if (!invalidFields.isEmpty()) {
			throw new SDPAPIException("api.common.template.colsize.fullrow.invalid", 4001, invalidFields);
		}
	}

	private void checkForDefaultFields(List<String> layoutFieldList) throws Exception {
		List<String> invalidFields = new ArrayList<>();
		TEMPLATE_DEFAULT_FIELDS.stream().filter(field -> !layoutFieldList.contains(field)).forEach(invalidFields::add);
		// The site field is required only when sites are enabled.
		if (ServiceDeskUtil.getInstance().isSiteEnabled() && !layoutFieldList.contains("site")) {
			invalidFields.add("site");
		}
		// Each prominent role needs its roles.<id> field. A missing role is reported by its name,
		// not by the field name.
		HashMap<Long, HashMap<String, String>> prominentRoles = (HashMap) ReleaseAdminUtil.getInstance().getProminentReleaseRoles();
		prominentRoles.forEach((id, role) -> {
			String roleName = "roles." + id;
			if (!layoutFieldList.contains(roleName)) {
				invalidFields.add(role.get("name"));
			}
		});
		if (!invalidFields.isEmpty()) {
			throw new SDPAPIException("api.common.template.error.defaultfieldmissing", 4001, invalidFields);
		}
		// The CSI fields follow a hierarchy: item requires subcategory, and subcategory requires
		// category. Example: [category, item] throws because subcategory is missing.
		if ((layoutFieldList.contains("item") && !layoutFieldList.contains("subcategory")) || (layoutFieldList.contains("subcategory")&& !layoutFieldList.contains("category"))) {
			throw new SDPAPIException(APICodes.CodeEnum.CSI_VALIDATION_FAILED.getCode(),"layouts");
		}
	}

	/**
	 * Ensures newBean holds a "release" default-values bean, creating an empty one if absent. On
	 * update, it merges the given values over the stored ones so that the CSI, site/group, stage,
	 * status and role checks see the complete set.
	 */
	private void validateTemplateDefaultValues(EntityBeanObject oldBean, EntityBeanObject newBean) throws Exception {
		APIRequest apiRequest = APIContext.getAPIRequest();
		EntityOperation operationName = apiRequest.operation;
		EntityBeanObject newDefaultValues = newBean.getEntityBeanObject("release");
		if (newDefaultValues == null) {
			newDefaultValues = EntityBeanObject.getNewBeanObject(Entity.getByName("release"));
			newBean.put("release", newDefaultValues);
		}
		EntityBeanObject oldDefaultValues = null;
		if (oldBean != null) {
			oldDefaultValues = oldBean.getEntityBeanObject("release");
		}
		// Captured before reference filling and the update merge, so these flags reflect only what
		// the request itself supplied.
		boolean isSiteGiven = newDefaultValues.has("site");
		boolean isGroupGiven = newDefaultValues.has("group");
		boolean isRoleGiven = newDefaultValues.has("roles");
		EntityValidatorUtil.getEntityValidatorInstance(Entity.getByName("release"))
				.checkAndFillRefEntityIDs(null, newDefaultValues, apiRequest);
		if (operationName.equals(EntityOperation.UPDATE)) {
			assert oldBean != null;
			EntityBeanObject oldTemplatingEntityBean = oldBean.getEntityBeanObject("release");
			// The stored values are cloned before merging, so oldDefaultValues keeps the stored
			// state for the CSI comparison below.
			EntityBeanObject newTemplatingEntityBean = oldTemplatingEntityBean.clone();
			newTemplatingEntityBean.merge(newDefaultValues);
			newDefaultValues = newTemplatingEntityBean;
			newBean.put("release", newDefaultValues);
		}
		CSIUtil.getInstance().validateCSI(null, oldDefaultValues, newDefaultValues, operationName);
		QueueUtil.getInstance().validateSG(null, newDefaultValues, operationName);

		// Checked after the merge, so an update may omit stage and status when they are already
		// stored.
		if (newDefaultValues.isNull("stage")) {
			throw new SDPAPIException("api.common.template.error.missing.defaultvalue", 4012, "stage");
		}

		if (newDefaultValues.isNull("status")) {
			throw new SDPAPIException("api.common.template.error.missing.defaultvalue", 4012, "status");
		}

		// The chosen status must belong to the chosen stage. Example: a status whose stage id
		// differs from the default stage's id throws.
		if (!newDefaultValues.getEntityBeanObject("status").getEntityBeanObject("stage").getId()
				.equals(newDefaultValues.getEntityBeanObject("stage").getId())) {
			LOGGER.log(Level.SEVERE, "Release Stage and Status is not compatible");
			throw new SDPAPIException("api.common.template.defaultvalue.invalid", 4001, "status");
		}

		// Each role entry has its references filled, and its roles.<id> field must be present in
		// the template before the roles are validated and added.
		if (isRoleGiven) {
			JSONArray roles = newDefaultValues.optJSONArray("roles");
			for (int k = 0; k < roles.length(); k++) {
				EntityBeanObject roleObj = (EntityBeanObject) roles.get(k);
				EntityBeanUtil.checkAndFillRefEntityIDs(roleObj, Entity.getByName("release_to_release_role"),
						apiRequest.operation, apiRequest.navigationInfo, null);
				String roleFieldName = "roles." + roleObj.getEntityBeanObject("role").getId();
				TemplateUtil.checkFieldInTemplate(newBean, roleFieldName);
			}
			ReleaseUtil.getInstance().validateandAddValuesForRoles(roles, newDefaultValues, true, newBean);
		}

		// Reads the merged release bean that was put back into newBean above.
		if ((operationName.equals(EntityOperation.UPDATE)) && (isSiteGiven || isGroupGiven) && !isRoleGiven) {
			// Either of site or group changed but role is not given
			ReleaseUtil.getInstance().filterRoleTechsBySite(newBean.getEntityBeanObject("release"), newBean);
		}
	}

	/**
	 * A template marked emergency that also has a workflow must use a workflow of type "emergency"
	 * (compared ignoring case). Non-emergency templates accept any workflow.
	 */
	private void handleWorkflowChange(EntityBeanObject template) throws SDPAPIException {
		if (template.getBoolean("is_emergency") && !template.isNull("workflow")) {
			EntityBeanObject workflow = template.getEntityBeanObject("workflow");
			if (!"emergency".equalsIgnoreCase(workflow.optString("type"))) {
				throw new SDPAPIException("api.common.template.error.emergencywf", 4001, "workflow");
			}
		}
	}
}
