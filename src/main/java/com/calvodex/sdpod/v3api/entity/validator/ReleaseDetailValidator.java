/*
 * Validates release records and their release_to_release_role links against the release template
 * and against per-stage validators. validate runs the inherited template validation and then the
 * template-visibility check. For a release that is being added, or updated with changes, it then
 * checks mandatory fields, closure rules, template and workflow rules, and finally each stage
 * validator the user named. The template properties and the user-given stage list come from the
 * request's transient values RELEASE_TEMPLATE_PROPERTIES and USER_GIVEN_STAGES, which must be set
 * before validate is called. Stage validators are looked up by stage internal name in the map from
 * ReleaseAPIUtil.
 */
package com.calvodex.sdpod.v3api.entity.validator;

import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.servicedesk.release.utils.ReleaseAPIUtil;
import com.calvodex.servicedesk.release.utils.ReleaseAdminUtil;
import com.calvodex.servicedesk.release.utils.ReleaseAuthUtil;
import com.calvodex.servicedesk.release.utils.ReleaseConstants;
import com.calvodex.servicedesk.release.utils.ReleaseUtil;
import com.calvodex.servicedesk.release.validator.ReleaseBaseValidator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.json.JSONArray;
import org.json.JSONObject;

public class ReleaseDetailValidator extends TemplatingEntityValidator {

    private static final Logger LOGGER = Logger.getLogger(ReleaseDetailValidator.class.getName());

    public ReleaseDetailValidator(Entity entity) {
        super(entity);
    }

    @Override
    public boolean validate(Map<String, FieldDiff> diff, EntityBeanObject currentBean, APIRequest apiRequest) throws Exception {
        EntityOperation operation = apiRequest.operation;
        // Inherited validation runs first; a false result returns before any release-specific
        // check.
        boolean isValidated = super.validate(diff, currentBean, apiRequest);
        String entityName = apiRequest.entity.getName();
        if (!isValidated) {
            return false;
        }
        // A role-link sub-request passes on the inherited validation alone, with no template or
        // stage checks.
        if (entityName.equals("release_to_release_role") && apiRequest.isSubRequest()) {
            return true;
        }

        // The template properties are a map of named sections such as LAYOUT_WISE_MANDATORY_FIELDS
        // and DEFAULT_TEMPLATE_VALUES_FIELDS, which the helper methods below read.
        HashMap templateProperties = (HashMap) apiRequest.getTransientValue("RELEASE_TEMPLATE_PROPERTIES");
        ArrayList userGivenStageList = (ArrayList) apiRequest.getTransientValue("USER_GIVEN_STAGES");
        LinkedHashMap<String, ReleaseBaseValidator> validatorInstances = ReleaseAPIUtil.getInstance().getStageValidators();
        // Template visibility is checked for every entity that reaches this point, before the
        // other checks.
        validateTemplateFields(diff, currentBean, apiRequest, templateProperties);
        // An UPDATE with an empty diff skips all release-level checks.
        if ((operation == EntityOperation.ADD || (operation == EntityOperation.UPDATE && diff.size() > 0)) && entityName.equals("release")) {
            checkMandatoryFields(diff, currentBean, apiRequest, templateProperties, userGivenStageList, validatorInstances);
            // Closure checking may merge template default stage and status values into currentBean
            // on ADD. The template/workflow check and the stage validators that follow then see
            // those values.
            handleClosureRuleViolation(diff, currentBean, apiRequest, templateProperties, validatorInstances);
            validateRelDefaultFields(diff, currentBean, apiRequest);

            if (userGivenStageList != null) {
                for (Object o : userGivenStageList) {
                    String stageName = (String) o;
                    // Each user-given stage name must be a key in the validator map.
                    ReleaseBaseValidator stageInstance = validatorInstances.get(stageName);
                    stageInstance.validate(diff, currentBean, apiRequest, templateProperties);

                }
            }
        } else if (entityName.equals("release_to_release_role") && userGivenStageList != null) {
            // For a role link, only the validator of the first user-given stage runs.
            ReleaseBaseValidator stageInstance = validatorInstances.get(userGivenStageList.get(0));
            stageInstance.validate(diff, currentBean, apiRequest, templateProperties);
        }


        // Reached only when the inherited validation passed, so this returns true.
        return isValidated;
    }

    /**
     * Validates that an emergency template uses an emergency workflow, and that template and workflow
     * are edited only by users allowed to edit the submission stage.
     * */
    private void validateRelDefaultFields(Map<String, FieldDiff> diff, EntityBeanObject currentBean, APIRequest apiRequest) throws Exception {

        // The stored release comes from the auth info and is null when the request has none.
        EntityBeanObject oldBean = apiRequest.authInfo != null ? apiRequest.authInfo.oldBean : null;

        // A null diff is treated as template and workflow both having been edited. An emergency
        // template combined with any workflow type other than "emergency", compared
        // case-insensitively, is rejected.
        boolean isValueEdited = diff == null || diff.containsKey("template") || diff.containsKey("workflow");
        if (isValueEdited && !currentBean.isNull("template") && !currentBean.isNull("workflow")) {
            EntityBeanObject workflow = currentBean.getEntityBeanObject("workflow");
            EntityBeanObject template = currentBean.getEntityBeanObject("template");
            if (template.optBoolean("is_emergency") && !"emergency".equalsIgnoreCase(workflow.optString("type"))) {
                throw new SDPAPIException("api.common.template.error.emergencywf", 4001, "workflow");
            }
        }

        if (diff != null && ((diff.containsKey("workflow")) || (diff.containsKey("template")))) {
            // Lists only the fields that actually changed; for example, if only the template
            // changed, the error names ["template"].
            List<String> fieldsProvided = Stream.of("workflow", "template").filter(diff::containsKey).collect(Collectors.toList());

            // Changing template or workflow needs edit rights on the submission stage of the
            // stored release.
            if (!ReleaseAuthUtil.getInstance().canEditStage(oldBean, ReleaseAdminUtil.ReleaseStages.SUBMISSION.getInternalName(), apiRequest.userId)) {
                throw new SDPAPIException("api.validation.unauthorised", 4021, fieldsProvided);
            } else if (ReleaseUtil.getInstance().isStageCrossed(oldBean, ReleaseAdminUtil.ReleaseStages.SUBMISSION.getInternalName())) {
                if (!(ReleaseAuthUtil.getInstance().isSuperUser(oldBean, apiRequest.userId) && currentBean.has("stage") && currentBean.optJSONObject("stage").optString("internal_name").equals(ReleaseAdminUtil.ReleaseStages.SUBMISSION.getInternalName()))) {
                    throw new SDPAPIException("api.release.validation.crossedstage.edit_failure", 4001, fieldsProvided);
                }
            }
        }

        // Stage and status validation runs on every call, whether or not template or workflow
        // changed.
        ReleaseUtil.getInstance().validateReleaseStageStatus(diff, currentBean);
    }
    
	public void fillUdfDefaultValues(EntityBeanObject bean) {
		//Intentionally empty: UDF default values are not filled for release details here.
	}

 /**
     * Checks whether all the mandatory fields are filled in currentBean for each stage given by the user.
     */
    private void checkMandatoryFields(Map<String, FieldDiff> diff, EntityBeanObject currentBean, APIRequest apiRequest, HashMap templateProperties, ArrayList userGivenStageList, LinkedHashMap<String, ReleaseBaseValidator> validatorInstances) throws Exception {

        // When the transient flag skip_mandatory_validation is true, all mandatory checks are
        // skipped.
        if (apiRequest.getTransientValue("skip_mandatory_validation") != null && (Boolean) apiRequest.getTransientValue("skip_mandatory_validation")) {
            return;
        }

        HashSet<String> violatedFields = new HashSet<>();
        StringBuilder errMsg = new StringBuilder();
        List fields = new ArrayList<>();
        EntityOperation operation = apiRequest.operation;
        // On UPDATE the defaults are an empty object, so template defaults never satisfy a
        // mandatory field during an update.
        JSONObject templateDefaultJSON = (operation.equals(EntityOperation.ADD)) ? (JSONObject) templateProperties.get("DEFAULT_TEMPLATE_VALUES_FIELDS") : new JSONObject();

        if (operation.equals(EntityOperation.ADD) || ((operation.equals(EntityOperation.UPDATE)) && diff != null && (diff.containsKey("stage") || diff.containsKey("status")))) {
            HashMap templateMandatoryObj = (HashMap) templateProperties.get("LAYOUT_WISE_MANDATORY_FIELDS");
            HashSet stagemandatoryFields = (HashSet) templateMandatoryObj.get("general");
            
            // comment is reported missing only when it is null or empty in the bean and the
            // template gives no default for it.
            if (stagemandatoryFields.contains("comment") && (currentBean.isNull("comment") || "".equals(currentBean.optString("comment"))) && templateDefaultJSON.isNull("comment")) {
                throw new SDPAPIException("api.validation.mandatory", 4012, "comment");
            }

        }

        //check the mandatory fields of each stage provided by user
        if (userGivenStageList != null) {
            for (Object o : userGivenStageList) {
                String stageName = (String) o;
                ReleaseBaseValidator stageInstance = validatorInstances.get(stageName);
                // The result mixes plain field names with role entries written "roles.<id>".
                violatedFields = stageInstance.getMandatoryViolatedFields(stageName, currentBean, apiRequest, templateProperties, templateDefaultJSON);
                if (!violatedFields.isEmpty()) {
                    JSONArray roles = ReleaseAdminUtil.getInstance().getAllReleaseRoles();
                    JSONArray defaultRoles = new JSONArray();
                    // Default roles come from the template defaults and so apply only on ADD.
                    if (!templateDefaultJSON.isEmpty() && templateDefaultJSON.has("roles")) {
                        defaultRoles = (JSONArray) templateDefaultJSON.get("roles");
                    }
                    // Each violated "roles.<id>" entry is dropped from the set either way. If a
                    // template default has a role with the same internal_name, the role counts as
                    // filled; otherwise the role's internal_name is reported. For example, if
                    // roles.7 is violated with internal_name x and has no default, "x" is added.
                    for (int i = 0; i < roles.length(); i++) {
                        JSONObject role = roles.getJSONObject(i);
                        String roleName = role.getString("internal_name");
                        String roleId = "roles." + role.getLong("id");

                        if (violatedFields.contains(roleId)) {
                            boolean defaultGiven = false;
                            for (int j = 0; j < defaultRoles.length(); j++) {

                                JSONObject defaultRole = defaultRoles.getJSONObject(j).getJSONObject("role");
                                if (defaultRole.get("internal_name").equals(roleName)) {
                                    violatedFields.remove(roleId);
                                    defaultGiven = true;
                                    break;
                                }
                            }
                            if (!defaultGiven) {
                                fields.add(roleName);
                                violatedFields.remove(roleId);
                            }
                        }
                    }

                    // The field names still left after role handling are added, so fields collects
                    // the violations of every user-given stage.
                    fields.addAll(violatedFields);
                    errMsg.append(stageName).append(":").append(violatedFields.toString());
                }
            }
        }
        if (!fields.isEmpty()) {
            // One exception lists the missing fields of all stages together.
            throw new SDPAPIException("api.validation.mandatory", 4012, fields);
        }
    }

    /**
     * Checks field visibility for release. If any fields are not visible in the release, this method will throw
     * {@link SDPAPIException}
     */
    private void validateTemplateFields(Map<String, FieldDiff> diff, EntityBeanObject currentBean, APIRequest apiRequest, HashMap templateProperties) throws Exception {
        // Field names that fall outside the template are turned into release display names before
        // the 4011 error is thrown.
        Set<String> fieldlist = ReleaseAdminUtil.getInstance().getFieldsNotInTemplate(diff, currentBean, templateProperties, apiRequest);
        if (!fieldlist.isEmpty()) {
            fieldlist = new HashSet<>(ReleaseAPIUtil.getInstance().getFieldDisplayNames(new JSONArray(fieldlist), Entity.getByName("release")));
            // The localized message embeds the display-name set, and the same names become the
            // error's field list.
            throw new SDPAPIException(SDResourceBundle.getDefaultLocaleResourceBundle().getString("api.validation.common.fieldnotintemplate", new Object[]{fieldlist}), 4011, new ArrayList(fieldlist));
        }
    }

    /**
     * This method will validate closure rule violation for release entity. It collects the set of violated fields
     * and throws {@link SDPAPIException} with them. Zero or more stages will be placed in stagesToCheck to check
     * for rule violation.
     */
    private void handleClosureRuleViolation(Map<String, FieldDiff> diff, EntityBeanObject currentBean, APIRequest apiRequest, HashMap templateProperties, LinkedHashMap<String, ReleaseBaseValidator> validatorInstances) throws Exception {
        //In add mode, fill the template default values of stage and status fields missing in the bean
        if (apiRequest.operation == EntityOperation.ADD && (!apiRequest.requestPolicy.fromClient || apiRequest.getTransientValue("Referer") == null || apiRequest.getTransientValue("Referer").toString().contains("forwardTo=apidoc"))) {
            // Defaults are merged only on ADD, and only for requests not from the client, without
            // a Referer, or with a Referer containing forwardTo=apidoc. Each stage or status field
            // is merged one at a time, and only when the bean lacks it and the template has a
            // default.
            JSONObject defaultValueJSON = (JSONObject) templateProperties.get("DEFAULT_TEMPLATE_VALUES_FIELDS");
            for (Object o : ReleaseConstants.STAGE_STATUS_FIELDS) {
                String field = (String) o;
                if (!currentBean.has(field) && defaultValueJSON.has(field)) {
                    JSONObject tempJSON = new JSONObject();
                    tempJSON.put(field, defaultValueJSON.opt(field));
                    currentBean.merge(tempJSON);
                }
            }
        }
        // At most one stage is returned, so at most one stage validator runs below.
        JSONArray stagesToCheck = getStagesForClosureRuleViolation(diff, apiRequest, currentBean);
        LOGGER.log(Level.FINE, "stage to be checked for release module :{0}", stagesToCheck.toString());
        if (stagesToCheck.length() > 0) {
            HashSet<String> violatedFields = new HashSet<>();
            String errMsg = "";
            List fields = new ArrayList<>();
            HashMap StagewiseClosureFields = ReleaseAdminUtil.getInstance().getStageWiseClosureMandateFields();
            HashMap fieldsVSDisplayNameMap = ReleaseAdminUtil.getInstance().getClosureFieldDisplayNameFromCache();

            // Each stage's validator returns the closure-mandatory fields that are still unfilled
            // for the chosen stage.
            for (int i = 0; i < stagesToCheck.length(); i++) {
                JSONObject stageJSON = stagesToCheck.getJSONObject(i);
                String stageInternalName = stageJSON.optString("internal_name");
                ReleaseBaseValidator stageInstance = validatorInstances.get(stageInternalName);
                violatedFields = stageInstance.checkForClosureRuleViolation(stageInternalName, currentBean, templateProperties, apiRequest, StagewiseClosureFields);
                if (!violatedFields.isEmpty()) {
                    // For client requests whose Referer is not the API doc page, raw field names
                    // are swapped for display names from the cache; other callers receive raw
                    // names.
                    if (apiRequest.requestPolicy.fromClient && apiRequest.getTransientValue("Referer") != null && !apiRequest.getTransientValue("Referer").toString().contains("forwardTo=apidoc")) {
                        ArrayList tempList = new ArrayList();
                        for (String fieldname : violatedFields) {
                            tempList.add((String) fieldsVSDisplayNameMap.get(fieldname));
                        }
                        violatedFields = new LinkedHashSet<>(tempList);
                    }
                    fields.addAll(violatedFields);
                    // Holds the name of the last stage that broke a rule, which is the stage named
                    // in the error message.
                    errMsg = stageJSON.optString("name");
                }
            }

            if (!fields.isEmpty()) {
                throw new SDPAPIException("api.admin.closurerule.error.ruleviolated", errMsg, 4003, fields);
            }
        }
    }

    /**
     * This method will decide the stage which needs to be checked for closure rule violation
     */
    public JSONArray getStagesForClosureRuleViolation(Map<String, FieldDiff> diff, APIRequest apiRequest, EntityBeanObject currentBean) {
        JSONArray stagesToCheck = new JSONArray();
        // An UPDATE that changes neither stage nor status, or whose diff is null, checks no stage.
        if (apiRequest.operation.equals(EntityOperation.UPDATE) && (diff == null || (!diff.containsKey("stage") && !diff.containsKey("status")))) {
            return stagesToCheck;
        }
        EntityBeanObject newStage = currentBean.getEntityBeanObject("stage");
        EntityBeanObject newStatus = currentBean.getEntityBeanObject("status");
        // The new stage is checked only when the new status type is in
        // ReleaseConstants.COMPLETED_SUCCESS_FAILED_STATUS_TYPES; otherwise the array stays empty.
        if (Arrays.asList(ReleaseConstants.COMPLETED_SUCCESS_FAILED_STATUS_TYPES).contains(newStatus.optString("status_type"))) {
            stagesToCheck.put(newStage);
        }
        return stagesToCheck;
    }

}
