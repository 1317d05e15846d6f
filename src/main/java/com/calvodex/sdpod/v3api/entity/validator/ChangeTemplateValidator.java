/*
 * Checks change template and change template role payloads on add and update before they are
 * stored. validateAndPreProcess first rejects the call on MSP or SCP setups when the feature flag
 * is off, then runs the base validation and builds a field diff on update. It then hands templates
 * to ctFieldAndLayoutValidation and roles to changeTemplateroleValidation. Template checks read
 * the submission-stage and role layouts, validate field placement (writing a computed "index" into
 * each position), then check every filled change field against the layout, followed by CSI,
 * manager/owner/requester, site-group, status and nested roles. A null diff means an add, so every
 * check runs; on update most checks run only for fields present in the diff.
 */
package com.calvodex.sdpod.v3api.entity.validator;

import com.adventnet.servicedesk.setup.util.UserAdminUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handlerimpl.ChangeTemplateHandler;
import com.calvodex.sdpod.v3api.interfaces.ApiInterfaceUtil;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.message.MessageType;
import com.calvodex.sdpod.v3api.utils.EntityBeanUtil;
import com.calvodex.servicedesk.change.auth.AccessTheChange;
import com.calvodex.servicedesk.changes.admin.ChangeAdminODAPIUtil;
import com.calvodex.servicedesk.changes.admin.ChangeTemplateODAPIUtil;
import com.calvodex.servicedesk.changes.util.ChangeODAPIUtil;
import com.calvodex.servicedesk.setup.util.CSIUtil;
import com.calvodex.servicedesk.utils.FeatureConfigurator;
import com.calvodex.servicedesk.v3api.utils.APICodes;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Validator for the change_template entity and its change_template_role relation; all helpers
 * throw SDPAPIException on the first rule broken, so validation stops at the first failure.
 */
public class ChangeTemplateValidator extends DefaultEntityValidator {
    /**
     * Static, so every constructor call overwrites both fields for all instances; they stay null
     * until the first instance is built.
     */
    private static ChangeTemplateODAPIUtil changeTemplateUtil = null;
    private static AccessTheChange cmAcc = null;

    public ChangeTemplateValidator(Entity e) throws Exception {
        super(e);
        changeTemplateUtil = ChangeTemplateODAPIUtil.getInstance();
        cmAcc = AccessTheChange.getInstance();
    }

    @Override
    public void validateAndPreProcess(EntityBeanObject oldBean, EntityBeanObject newBean) throws Exception {
        // Runs before base validation and before any diff is built, so on MSP or SCP setups
        // nothing else is checked while the flag is off.
        if(ServiceDeskUtil.isMSPOrSCP() && !FeatureConfigurator.IS_CHANGE_TEMPLATE_V3_API_ADD_UPDATE_ENABLED) {
            throw new SDPAPIException("sdp.api.security.exception.method.invalid",4020);
        }
        APIRequest apiRequest = APIContext.getAPIRequest();
        String entityName = newBean.getEntityOrRelationName();
        super.validateAndPreProcess(oldBean, newBean);
        boolean isAddOperation = true;
        Map<String, FieldDiff> diffMap = null;
        // diffMap stays null on add; the helpers below read a null diff as "validate every field".
        if(apiRequest.operation.equals(EntityOperation.UPDATE)) {
            diffMap = EntityBeanUtil.getDiff(oldBean, newBean);
            isAddOperation = false;
            // A default template cannot be made non-default by update: true to false is rejected,
            // while false to true or an unchanged value passes.
            if(oldBean.optBoolean("is_default") && !newBean.optBoolean("is_default")){
                throw new SDPAPIException("sdp.api.errormessage.invalid.inputdata",APICodes.CodeEnum.INVALID_FIELD_VALUE.getCode(),"is_default");
            }
        }

        if("change_template".equals(entityName)) {
            ctFieldAndLayoutValidation(newBean, diffMap);
        }
        else if("change_template_role".equals(entityName)){
            JSONObject templateJson = null;
            // On add the role is created under a template, so the template comes from the parent
            // object; on update it is read from the role bean's own change_template field.
            if(isAddOperation) {
                templateJson = (JSONObject)newBean.getParentObject("change_template");
            }else {
                // An update that changes nothing on the role returns without any role checks.
                if(diffMap!=null && diffMap.size()==0){
                    return;
                }
                templateJson = (JSONObject)newBean.get("change_template");
            }
            if(templateJson!=null) {
                Long templateId = templateJson.getLong("id");
                Long roleId = newBean.getJSONObject("role").getLong("id");
                // The role definition and the stored template are read from the server, so the
                // role is checked against the saved template layout rather than anything in the
                // request.
                JSONObject roleJson = ChangeAdminODAPIUtil.getInstance().getChangeRolesThroAPI(roleId).optJSONObject("change_role");
                JSONObject changeTemplateBean = ChangeTemplateODAPIUtil.getInstance().getChangeTemplate(templateId).getJSONObject("change_template");
                JSONArray roleLayout = changeTemplateUtil.getSpecificLayoutForCt(changeTemplateBean, null,true);
                JSONObject changeFeilds = changeTemplateBean.getJSONObject("change");
                Long groupId = null;
                // The stored template's group and site are used only for the user check inside
                // changeTemplateroleValidation; both stay null when the template has none.
                if(changeFeilds.optJSONObject("group")!=null)groupId = changeFeilds.getJSONObject("group").getLong("id");
                Long siteId = null;
                if(changeFeilds.optJSONObject("site")!=null)siteId = changeFeilds.getJSONObject("site").getLong("id");
                // roleLayoutSet is passed as null, which makes changeTemplateroleValidation check
                // the role definition and search roleLayout itself.
                changeTemplateroleValidation(newBean, roleJson, null, roleLayout, groupId, siteId, diffMap);
            }
        }
    }

    /**
     * Validates a whole template: layouts first, because the set of laid-out field names built
     * here decides which change fields may carry values.
     */
    private void ctFieldAndLayoutValidation(EntityBeanObject changeTemplateBean, Map<String, FieldDiff> diffMap) throws Exception {
        JSONArray submissionLayout = null,roleLayout = null;
        JSONObject changeDetails = changeTemplateBean.optJSONObject("change");
        Long submissionStageId = ChangeTemplateHandler.getInstance().getSubmissionStageId();

        // The layouts array is required on add and on update alike.
        if(changeTemplateBean.optJSONArray("layouts") == null) {
            throw new SDPAPIException("sdp.api.security.exception.value.notpresent", APICodes.CodeEnum.INVALID_FIELD.getCode(), "layouts");
        }
        JSONArray layouts = changeTemplateBean.optJSONArray("layouts");
        for(int index = 0; index < layouts.length(); index++) {
            JSONObject layout = layouts.optJSONObject(index);
            if(layout == null)
            {
                throw new SDPAPIException("sdp.api.errormessage.invalid.inputdata",APICodes.CodeEnum.INVALID_FIELD_VALUE.getCode(),"layouts");
            }
            if(layout.optString("name") == null)
            {
                throw new SDPAPIException("sdp.api.errormessage.invalid.inputdata",APICodes.CodeEnum.INVALID_FIELD_VALUE.getCode(),"layouts");
            }
            JSONArray sections = layout.optJSONArray("sections");
            // Only the first section of each layout is read. The layout whose stage id equals the
            // submission stage supplies the field layout, and the layout named "role" supplies the
            // role layout; if several match, the last one wins.
            if(sections != null && sections.length()>0 && !changeTemplateUtil.isNullForApi(sections.get(0))) {
                JSONObject fields = sections.getJSONObject(0);
                if(fields.optJSONArray("fields") != null) {
                    if(layout.optJSONObject("stage") != null && submissionStageId.equals(layout.getJSONObject("stage").optLong("id"))) {
                        submissionLayout = fields.optJSONArray("fields");
                    } else if(layout.optString("name").equals("role")) {
                        roleLayout = fields.optJSONArray("fields");
                    }
                }
            }
        }

        // Both layouts must be present; either one missing gives FIELD_MISSING for "layouts".
        if(submissionLayout == null) {
            throw new SDPAPIException(APICodes.CodeEnum.FIELD_MISSING.getCode(), "layouts");
        }
        if(roleLayout == null) {
            throw new SDPAPIException(APICodes.CodeEnum.FIELD_MISSING.getCode(), "layouts");
        }
        HashSet<String> changeLayoutSet = new HashSet<String>();
        HashMap<Long, JSONObject> roleJsons = new HashMap<Long, JSONObject>();
        boolean isLayoutWarningMessageAdded = false;
        HashSet<Long> roleLayoutSet = new HashSet<Long>();
        // On an update that leaves layouts unchanged, only the field names are collected;
        // placement, mandatory fields and the role layout are not rechecked, and roleLayoutSet and
        // roleJsons stay empty.
        if(diffMap != null && !diffMap.containsKey("layouts")) {
            addCTLayoutToSet(submissionLayout, changeLayoutSet);
        }
        else {
            // The warning flag is passed by value, so each of the two verify calls can add at most
            // one rearranged-fields warning of its own.
            verifyCTLayout(submissionLayout, changeLayoutSet,isLayoutWarningMessageAdded);
            // Runs after verifyCTLayout, because it reads the name set that call fills.
            checkMandatoryCtFields(changeLayoutSet);
            verifyCTRoleLayout(roleLayout, roleLayoutSet, roleJsons, isLayoutWarningMessageAdded);
        }

        // The workflow is rechecked on add, or when is_emergency changes; a changed workflow alone
        // does not trigger it.
        if(diffMap == null || diffMap.containsKey("is_emergency"))
        {
            verifyWorkflowConfigurationForCT(changeTemplateBean);
        }

        if(changeDetails != null) {
            Iterator changeIterator = changeDetails.keys();
            JSONObject categoryJson = null;
            JSONObject subCategoryJson = null;
            JSONObject itemJson = null;
            JSONObject cmJson = null;
            JSONObject coJson = null;
            JSONObject crJson = null;
            JSONArray rolesArray = null;
            Long stageId = null;
            Long statusId = null;
            Long groupId = null;
            Long siteId = null;
            while(changeIterator.hasNext()) {
                String fieldName = changeIterator.next().toString();
                boolean isValid = false;
                Object fieldJSON = changeDetails.opt(fieldName);
                // Roles are handled after the loop, because they need the group and site ids found
                // while iterating; they are kept only on add or when roles changed.
                if(fieldName.equals("roles")) {
                    if(diffMap == null || diffMap.containsKey(fieldName)) {
                        rolesArray = (JSONArray)fieldJSON;
                    }
                    continue;
                }

                // Values that isNullForApi treats as empty are skipped, so an empty field may be
                // absent from the layout.
                if(!changeTemplateUtil.isNullForApi(fieldJSON)) {
                    if(fieldJSON instanceof JSONObject) {
                        // Added to compare udf fields
                        if(fieldName.equals("udf_fields"))
                        {
                            Iterator udfIterator = ((JSONObject)fieldJSON).keys();
                            while(udfIterator.hasNext()) {
                                String udfName = udfIterator.next().toString();
                                // optString gives "" for a missing key, so only UDFs with a
                                // non-empty string value must be laid out.
                                if(((JSONObject)fieldJSON).optString(udfName) != null && !"".equals(((JSONObject)fieldJSON).optString(udfName)) && !changeLayoutSet.contains(udfName))
                                {
                                    // e.g. "udf_fields-udf3"
                                    throw new SDPAPIException(APICodes.CodeEnum.FIELD_MISSING.getCode(), ("udf_fields-"+udfName));
                                }
                            }
                        }

                        // An object counts as set only when it carries an id; the listed names are
                        // also kept for the later CSI, user, site-group and status checks, while
                        // any other object with an id is only checked against the layout.
                        if(!changeTemplateUtil.isNullForApi(((JSONObject)fieldJSON).opt("id"))) {
                            if(fieldName.equals("category")) {
                                categoryJson = ((JSONObject)fieldJSON);
                            } else if(fieldName.equals("subcategory")) {
                                subCategoryJson = ((JSONObject)fieldJSON);
                            } else if(fieldName.equals("item")) {
                                itemJson = ((JSONObject)fieldJSON);
                            } else if(fieldName.equals("stage")) {
                                stageId = (((JSONObject)fieldJSON).getLong("id"));
                            } else if(fieldName.equals("status")) {
                                statusId = (((JSONObject)fieldJSON).getLong("id"));
                            } else if(fieldName.equals("change_manager")) {
                                cmJson = ((JSONObject)fieldJSON);
                            } else if(fieldName.equals("change_owner")) {
                                coJson = ((JSONObject)fieldJSON);
                            } else if(fieldName.equals("group")) {
                                groupId = (((JSONObject)fieldJSON).getLong("id"));
                            } else if(fieldName.equals("site")) {
                                siteId = (((JSONObject)fieldJSON).getLong("id"));
                            } else if(fieldName.equals("change_requester")){
                                crJson = ((JSONObject)fieldJSON);
                            }
                            isValid = true;
                        }
                    }
                    else if(fieldJSON instanceof JSONArray) {
                        // An array counts as set when its first element is an object with a
                        // non-empty id.
                        if(((JSONArray)fieldJSON).optJSONObject(0)!=null && !changeTemplateUtil.isNullForApi(((JSONArray)fieldJSON).getJSONObject(0).opt("id"))) {
                            isValid = true;
                        }
                    }
                    // A set field must be in the submission layout: for example "item": {"id": 5}
                    // with no "item" entry in the layout fails with FIELD_MISSING and "item".
                    if(isValid) {
                        if(!changeLayoutSet.contains(fieldName)) {
                            throw new SDPAPIException( APICodes.CodeEnum.FIELD_MISSING.getCode(), fieldName);
                        }
                    }
                }
            }
            // CSI runs before the user checks, the site-group check, status and roles; the first
            // failure stops the rest.
            verifyCSIForCT(categoryJson, subCategoryJson, itemJson, diffMap);
            cmCOCRValidation(cmJson, coJson, crJson, groupId, siteId, diffMap);
            // validateSG receives the group as an object holding only its id, or null when no
            // group was given.
            JSONObject groupJSON = groupId != null ? new JSONObject().put("id", groupId) : null;
            ChangeODAPIUtil.getInstance().validateSG(siteId, groupJSON);
            // On add, diffMap is null, but validateStatus tests the operation first, so it never
            // reads the null diff.
            if( statusId != null)
            {
                validateStatus(diffMap,changeDetails,APIContext.getAPIRequest());
            }
            if(rolesArray!=null) {
                for(int index=0; index < rolesArray.length(); index++) {
                    JSONObject changeTemplateRoleJson = rolesArray.optJSONObject(index);
                    if(changeTemplateRoleJson!=null) {
                        Long roleId = changeTemplateRoleJson.getJSONObject("role").getLong("id");
                        JSONObject changeRoleJson = null;
                        // roleJsons is filled only by verifyCTRoleLayout; a role missing from it
                        // is rejected by the roleLayoutSet check before its null definition is
                        // read.
                        changeRoleJson = roleJsons.get(roleId);
                        changeTemplateroleValidation(changeTemplateRoleJson, changeRoleJson, roleLayoutSet, null, groupId, siteId, diffMap);
                    }
                }
            }
        }
    }

    /*
    returns the first available index(row and col) when user doesn't follow defined position of layout.
    If index is already occupied, then find the next index which is not occupied.
     */
    private int getAvailableFieldOrder(int order, int colspan, HashSet occupiedChangeTabIndex) throws Exception {
        // Moves forward from the requested order until the span fits into free slots, then
        // reserves those slots in the shared set.
        boolean isOrderAvailable = false;
        while(isOrderAvailable != true) {
            // Even orders yield 2 and odd orders yield 1. For example, order 3 with colspan 2
            // cannot fit and moves to 4; if 4 and 5 are free, it returns 4 and marks both as
            // taken. Callers keep colspan at 2 or below, because a larger span never fits and the
            // search would not end.
            int availableColSpan = (order + 1) % 2 + 1;
            if(!occupiedChangeTabIndex.contains(order) && colspan <= availableColSpan) {
                isOrderAvailable = true;
                int tempOrder = order;
                // For a span of two, the next slot must also be free; otherwise the search moves
                // on by one.
                for(int temp = 1; temp < colspan; temp++) {
                    if(occupiedChangeTabIndex.contains(tempOrder + temp)) {
                        isOrderAvailable = false;
                        break;
                    }
                }
            }
            if(!isOrderAvailable) {
                order = order + 1;
            }
        }
        // Reserving every slot of the span lets later fields in the same call see them as taken.
        for(int index = 0; index < colspan; index++) {
            occupiedChangeTabIndex.add(order + index);
        }
        return order;
    }

    /**
     * Validates one template role in two modes. With roleLayoutSet null it checks a standalone
     * role against its definition and the raw role layout array; otherwise it checks a nested role
     * against the set built by verifyCTRoleLayout. It then checks the user, group and label
     * combination.
     */
    public void changeTemplateroleValidation(JSONObject changeTemplateRoleJson, JSONObject roleJson, HashSet roleLayoutSet, JSONArray roleLayoutArray, Long groupId, Long siteId, Map<String, FieldDiff> diffMap) throws Exception{
        // On add (no diff), a role must not carry its own id; one is rejected as an extra key with
        // code 4001.
        if(diffMap == null && !changeTemplateUtil.isNullForApi(changeTemplateRoleJson.opt("id"))){
            throw new SDPAPIException("sdp.api.security.exception.json.extrakey",4001,"id");
        }

        Long roleId = changeTemplateRoleJson.getJSONObject("role").getLong("id");
        String roleInternalName = null;
        String userType = null;
        if(roleLayoutSet == null) {
            roleInternalName = roleJson.getString("internal_name");
            userType = roleJson.getString("user_type");
            // The reserved cab, requester, owner and manager roles, and inactive roles, cannot be
            // added as template roles.
            if(roleInternalName.equals("cab") || roleInternalName.equals("ChangeRequester") || roleInternalName.equals("ChangeOwner") || roleInternalName.equals("ChangeManager") || roleJson.optBoolean("inactive")) {
                throw new SDPAPIException( APICodes.CodeEnum.INVALID_FIELD.getCode(), "change_template_role");
            }
            boolean isLayoutPresent = false;
            for(int index=0; index < roleLayoutArray.length(); index++) {
                JSONObject layoutJson = roleLayoutArray.optJSONObject(index);
                if(layoutJson!=null) {
                    // Role layout entries store the role id in "name", read here as a number.
                    Long roleIdInLayouts = layoutJson.getLong("name");
                    if(roleIdInLayouts.equals(roleId)) {
                        isLayoutPresent = true;
                        break;
                    }
                }
            }
            if(isLayoutPresent != true) {
                throw new SDPAPIException( APICodes.CodeEnum.FIELD_MISSING.getCode(), "roles");
            }
        }
        else {
            if(!roleLayoutSet.contains(roleId)){
                throw new SDPAPIException( APICodes.CodeEnum.FIELD_MISSING.getCode(), "roles");
            }
            // In nested mode, the reserved and inactive checks were already made by
            // verifyCTRoleLayout on the same cached definition.
            roleInternalName = roleJson.getString("internal_name");
            userType = roleJson.getString("user_type");
        }
        Long userId = null;
        Long groupid = null;
        // optLong gives 0 when label_id is absent, which is what the check below expects when a
        // user or group is set.
        Long labelId = changeTemplateRoleJson.optLong("label_id");
        // When both are given, the user wins and the group is ignored.
        if(changeTemplateRoleJson.optJSONObject("user")!=null) {
            userId = changeTemplateRoleJson.getJSONObject("user").getLong("id");
        }
        else if(changeTemplateRoleJson.optJSONObject("group")!=null) {
            // The role's own group feeds the checks below; the template group passed in stays for
            // the user check.
            groupid = changeTemplateRoleJson.getJSONObject("group").getLong("id");
        }

        // A role with neither a user nor a group is allowed only for SDSharedRole with label
        // ALL_TECH_ID.
        if(userId == null && groupid == null) {
            if(!(roleInternalName.equals("SDSharedRole") && labelId.equals(UserAdminUtil.ALL_TECH_ID))){
                throw new SDPAPIException( "sdp.api.errormessage.invalid.inputdata",APICodes.CodeEnum.INVALID_FIELD_VALUE.getCode(), "roles");
            }
        } else {
            // A role whose user_type is SUPGRP accepts only a group, and any other user_type
            // accepts only a user.
            if((userId != null && userType.equals("SUPGRP")) || (groupid != null && !userType.equals("SUPGRP"))) {
                throw new SDPAPIException( "sdp.api.errormessage.invalid.inputdata",APICodes.CodeEnum.INVALID_FIELD_VALUE.getCode(), "roles");
            }
            // A non-zero label_id is rejected whenever a user or group is assigned.
            if(!labelId.equals(0L)) {
                throw new SDPAPIException( "sdp.api.errormessage.invalid.inputdata",APICodes.CodeEnum.INVALID_FIELD_VALUE.getCode(), "roles");
            }
        }

        if(userId != null) {
            // Only users are checked, using the template's site and group, not a group given on
            // the role.
            ChangeODAPIUtil.getInstance().validateUserForUserType(roleJson.getString("user_type"), changeTemplateRoleJson.getJSONObject("user"), roleJson.optString("name"), siteId, groupId, false);
        }
    }

    private void verifyWorkflowConfigurationForCT(EntityBeanObject changeTemplateBean) throws Exception {
        // Only emergency templates are checked, and one without a workflow passes.
        if(Boolean.TRUE.equals(changeTemplateBean.optBoolean("is_emergency")))
        {
            JSONObject workflow = changeTemplateBean.optJSONObject("workflow");
            if(workflow != null)
            {
                Long workflowId = workflow.getLong("id");
                if(!cmAcc.isEmergencyWorkflow(workflowId))
                {
                    throw new SDPAPIException(APICodes.CodeEnum.GENERAL_TO_EMERGENCY_WORKFLOW.getCode(), "workflow");
                }
            }
        }
    }

    private void verifyCSIForCT(JSONObject categoryJson, JSONObject subCategoryJson, JSONObject itemJson, Map<String, FieldDiff> diffMap) throws Exception {
        // A category or subcategory is always validated. An item alone is validated only on add,
        // or when any of the three CSI fields changed.
        if(categoryJson != null || subCategoryJson != null || (itemJson != null && ((diffMap == null) || (diffMap.containsKey("category") || diffMap.containsKey("subcategory") || diffMap.containsKey("item")))))
        {
            Long categoryId = null, subcategoryId = null, itemId = null;
            if(categoryJson != null)
            {
                // Each level is resolved against the id of the level above; when a parent is
                // absent, its id is passed as null.
                categoryId = CSIUtil.getInstance().validateAndGetCategoryIdForAPI(categoryJson, null);
                if(categoryId == null)
                {
                    throw new SDPAPIException("sdp.api.v3.validation.csi.invalid",APICodes.CodeEnum.CSI_VALIDATION_FAILED.getCode(),"category");
                }
            }

            if(subCategoryJson != null)
            {
                subcategoryId = CSIUtil.getInstance().validateAndGetSubCategoryIdForAPI(subCategoryJson, categoryId, null);
                if(subcategoryId == null)
                {
                    throw new SDPAPIException("sdp.api.v3.validation.csi.invalid",APICodes.CodeEnum.CSI_VALIDATION_FAILED.getCode(),"subcategory");
                }
            }

            if(itemJson != null)
            {
                itemId = CSIUtil.getInstance().validateAndGetItemIdForAPI(itemJson, categoryId, subcategoryId, null);
                if(itemId == null)
                {
                    throw new SDPAPIException("sdp.api.v3.validation.csi.invalid",APICodes.CodeEnum.CSI_VALIDATION_FAILED.getCode(),"item");
                }
            }
        }
    }

    private void cmCOCRValidation(JSONObject cmJson, JSONObject coJson, JSONObject crJson, Long groupId, Long siteId, Map<String, FieldDiff> diffMap) throws Exception {
        // A template may not preset a change requester; any requester with an id is rejected.
        if(crJson != null)
        {
            throw new SDPAPIException(APICodes.CodeEnum.INVALID_FIELD.getCode(), "change_requester");
        }

        // Both role definitions are fetched to get the user_type each one requires.
        JSONArray cmCoJsons = ChangeAdminODAPIUtil.getInstance().getChangeRoleFromNames(new JSONArray().put("ChangeOwner").put("ChangeManager"));
        for(int index =0; index< cmCoJsons.length(); index++) {
            JSONObject role = cmCoJsons.getJSONObject(index);
            String roleInternalName = role.getString("internal_name");
            String userType = role.getString("user_type");
            if(roleInternalName.equals("ChangeManager") && cmJson!=null && (diffMap==null|| diffMap.containsKey("change_manager"))) {
                // The manager is checked without site or group, while the owner is checked against
                // the template's site and group; each is checked only on add or when it changed.
                ChangeODAPIUtil.getInstance().validateUserForUserType(userType, cmJson, "ChangeManager", null, null, false);
            } else if(roleInternalName.equals("ChangeOwner") && coJson!=null && (diffMap==null|| diffMap.containsKey("change_owner"))) {
                ChangeODAPIUtil.getInstance().validateUserForUserType(userType, coJson, "ChangeOwner", siteId, groupId, false);
            }
        }
    }

    private void checkMandatoryCtFields(HashSet changeLayoutSet) throws Exception {
        // Every template layout must contain these fields; site is required only when sites are
        // enabled.
        if(!changeLayoutSet.contains("description")) {
            throw new SDPAPIException( APICodes.CodeEnum.FIELD_MISSING.getCode(), "description");
        }
        if(!changeLayoutSet.contains("stage")) {
            throw new SDPAPIException( APICodes.CodeEnum.FIELD_MISSING.getCode(), "stage");
        }
        if(!changeLayoutSet.contains("status")) {
            throw new SDPAPIException( APICodes.CodeEnum.FIELD_MISSING.getCode(), "status");
        }
        if(!changeLayoutSet.contains("comment")) {
            throw new SDPAPIException( APICodes.CodeEnum.FIELD_MISSING.getCode(), "comment");
        }
        if(ServiceDeskUtil.getInstance().isSiteEnabled() && !changeLayoutSet.contains("site")) {
            throw new SDPAPIException( APICodes.CodeEnum.FIELD_MISSING.getCode(), "site");
        }
        if(!changeLayoutSet.contains("title")) {
            throw new SDPAPIException( APICodes.CodeEnum.FIELD_MISSING.getCode(), "title");
        }
        if(!changeLayoutSet.contains("change_manager")) {
            throw new SDPAPIException( APICodes.CodeEnum.FIELD_MISSING.getCode(), "change_manager");
        }
        if(!changeLayoutSet.contains("change_requester")) {
            throw new SDPAPIException( APICodes.CodeEnum.FIELD_MISSING.getCode(), "change_requester");
        }
        if(!changeLayoutSet.contains("change_owner")) {
            throw new SDPAPIException( APICodes.CodeEnum.FIELD_MISSING.getCode(), "change_owner");
        }
        // The CSI hierarchy must be complete upward. For example, a layout with item and
        // subcategory but no category fails the second clause.
        if((changeLayoutSet.contains("item") && !changeLayoutSet.contains("subcategory")) || (changeLayoutSet.contains("subcategory") && !changeLayoutSet.contains("category"))) {
            throw new SDPAPIException("sdp.api.v3.validation.csi.invalid",APICodes.CodeEnum.CSI_VALIDATION_FAILED.getCode(),"layouts");
        }
    }

    private void addCTLayoutToSet(JSONArray changeLayout, HashSet changeLayoutSet) throws Exception {
        // Collects names only, with no placement or name checks; used when an update leaves
        // layouts untouched.
        for(int layoutPos = 0; layoutPos < changeLayout.length(); layoutPos++) {
            JSONObject layoutJson = changeLayout.optJSONObject(layoutPos);
            String name = layoutJson.getString("name");
            changeLayoutSet.add(name);
        }
    }

    private void verifyCTLayout(JSONArray changeLayout, HashSet changeLayoutSet,boolean isLayoutWarningMessageAdded) throws Exception {
        // Checks each submission field's name, flags and size, assigns it a free grid index, and
        // records its name. Names not in the entity field map must be UDFs with a known alias.
        Entity changeTemplateEntity = Entity.getByName("change_template");
        HashMap<String, String> udfAPIToAliasName = changeTemplateUtil.getCTUDFAPIToAliasMap("ApiToDisplay", false);
        HashSet<Integer> occupiedChangeTabIndex = new HashSet<Integer>();
        Map validFields = changeTemplateEntity.getFieldMap();
        for(int layoutPos = 0; layoutPos < changeLayout.length(); layoutPos++) {
            int field_row = -1;
            int field_col = -1;
            JSONObject layoutJson = changeLayout.optJSONObject(layoutPos);
            // Every entry needs both a name and a position, or the whole layout fails with
            // FIELD_MISSING.
            if(layoutJson == null || !layoutJson.has("name") || !layoutJson.has("position")) {
                throw new SDPAPIException( APICodes.CodeEnum.FIELD_MISSING.getCode());
            }
            String name = layoutJson.getString("name");
            if(!validFields.containsKey(name) && !name.startsWith("udf")) {
                throw new SDPAPIException( APICodes.CodeEnum.INVALID_FIELD.getCode(), name);
            }

            if(name.startsWith("udf") && udfAPIToAliasName.get(name) == null) {
                throw new SDPAPIException( APICodes.CodeEnum.INVALID_FIELD.getCode(), name);
            }

            JSONObject field = layoutJson.getJSONObject("position");
            boolean mandatory = layoutJson.optBoolean("mandatory");
            field_row = field.getInt("row");
            field_col = field.getInt("col");
            int colspan = field.getInt("col_size");
            int rowspan = field.getInt("row_size");
            // Stage and status must be mandatory, while site must not be.
            if((name.equals("stage")||name.equals("status")) && !mandatory) {
                throw new SDPAPIException( APICodes.CodeEnum.MANDATORY_FIELD.getCode(), name);
            }
            if(name.equals("site") && mandatory) {
                throw new SDPAPIException( APICodes.CodeEnum.MANDATORY_FIELD.getCode(), name);
            }
            if(rowspan != 1) {
                 throw new SDPAPIException( "sdp.api.errormessage.invalid.inputdata",APICodes.CodeEnum.INVALID_FIELD.getCode(), name);
            }
            // Description, title and reason_for_change must span exactly two columns; every other
            // field may span at most one.
            if(name.equals("description") || name.equals("title") || name.equals("reason_for_change")) {
                if(colspan != 2) {
                    throw new SDPAPIException( APICodes.CodeEnum.COLUMNSIZE_INVALID.getCode(), name);
                }
            }else if(colspan > 1) {
                throw new SDPAPIException( APICodes.CodeEnum.COLUMNSIZE_INVALID.getCode(), name);
            }
            int order = changeTemplateUtil.getFieldOrder(field_row, field_col);
            // A negative order leaves the field unplaced, without an index and out of the name
            // set, so later checks treat it as absent.
            if(order >= 0) {
                int modifiedOrder = order;
                modifiedOrder = getAvailableFieldOrder(order, colspan, occupiedChangeTabIndex);
                if(order != modifiedOrder  && !isLayoutWarningMessageAdded)
                {
                    EntityMessages messages = new EntityMessages();
                    messages.addLocalizedMesasge(MessageType.WARNING, ApiInterfaceUtil.getApiInterfaceImpl().getMessageForErrorCode(APICodes.CodeEnum.FILEDS_REARRANGED.getCode()));
                    APIContext.getAPIRequest().er.addMessages(messages);
                    isLayoutWarningMessageAdded = true;
                }
                field.put("index", modifiedOrder);
                // The name is checked for duplicates only after its slot is reserved and its index
                // written, so a repeated field fails the whole layout.
                if(changeLayoutSet.contains(name)) {
                    throw new SDPAPIException( "sdp.api.errormessage.invalid.inputdata",APICodes.CodeEnum.INVALID_FIELD_VALUE.getCode(), "layouts");
                }
                changeLayoutSet.add(name);
            }
        }
    }

    private void verifyCTRoleLayout(JSONArray roleLayout, HashSet roleLayoutSet, HashMap<Long, JSONObject> roleJsons, boolean isLayoutWarningMessageAdded) throws Exception {
        // Each entry's definition is fetched once and cached in roleJsons, which the caller reuses
        // for nested role checks.
        HashSet<Integer> occupiedRoleTabIndex = new HashSet<Integer>();
        for(int layoutPos = 0; layoutPos < roleLayout.length(); layoutPos++) {
            int field_row = -1;
            int field_col = -1;
            JSONObject layoutJson = roleLayout.optJSONObject(layoutPos);
            if(layoutJson != null) {
                Long roleId = layoutJson.getLong("name");
                JSONObject changeRoleJSON = null;
                if(roleJsons.containsKey(roleId)) {
                    changeRoleJSON = roleJsons.get(roleId);
                } else {
                    changeRoleJSON = ChangeAdminODAPIUtil.getInstance().getChangeRolesThroAPI(roleId).optJSONObject("change_role");
                    if(changeRoleJSON == null) {
                        throw new SDPAPIException( "sdp.api.errormessage.invalid.inputdata",APICodes.CodeEnum.INVALID_FIELD_VALUE.getCode(), "layouts");
                    }
                    roleJsons.put(roleId, changeRoleJSON);
                }
                String roleInternalName = changeRoleJSON.getString("internal_name");
                // Reserved and inactive roles cannot appear in the role layout.
                if(roleInternalName.equals("cab") || roleInternalName.equals("ChangeRequester") || roleInternalName.equals("ChangeOwner") || roleInternalName.equals("ChangeManager") || changeRoleJSON.optBoolean("inactive")) {
                    throw new SDPAPIException( APICodes.CodeEnum.INVALID_FIELD_VALUE.getCode(), "layouts");
                }
                JSONObject field = layoutJson.getJSONObject("position");
                Long changeRoleId = layoutJson.getLong("name");
                field_row = field.getInt("row");
                field_col = field.getInt("col");
                int colspan = field.getInt("col_size");
                int rowspan = field.getInt("row_size");
                int order = changeTemplateUtil.getFieldOrder(field_row, field_col);
                boolean isOrderAvailable = false;
                // Role entries may span up to two columns, which getAvailableFieldOrder can always
                // place.
                if(colspan > 2) {
                    throw new SDPAPIException( APICodes.CodeEnum.COLUMNSIZE_INVALID.getCode(), "roles");
                }
                if(rowspan != 1) {
                     throw new SDPAPIException( "sdp.api.errormessage.invalid.inputdata",APICodes.CodeEnum.INVALID_FIELD_VALUE.getCode(), "roles");
                }
                if(order >= 0) {
                    int modifiedOrder = getAvailableFieldOrder(order, colspan, occupiedRoleTabIndex);
                    if(order != modifiedOrder  && !isLayoutWarningMessageAdded)
                    {
                        EntityMessages messages = new EntityMessages();
                        messages.addLocalizedMesasge(MessageType.WARNING, ApiInterfaceUtil.getApiInterfaceImpl().getMessageForErrorCode(APICodes.CodeEnum.FILEDS_REARRANGED.getCode()));
                        APIContext.getAPIRequest().er.addMessages(messages);
                        isLayoutWarningMessageAdded = true;
                    }
                    field.put("index", modifiedOrder);
                    // A role may appear only once in the role layout.
                    if(roleLayoutSet.contains(changeRoleId)) {
                        throw new SDPAPIException( "sdp.api.errormessage.invalid.inputdata",APICodes.CodeEnum.INVALID_FIELD_VALUE.getCode(), "layouts");
                    }
                    roleLayoutSet.add(changeRoleId);
                }
            }
        }
    }

    private boolean validateStatus(Map<String, FieldDiff> diff,JSONObject newBean,APIRequest apiRequest) throws Exception{
        // An update that changes neither stage nor status skips the check.
        if(apiRequest.operation.equals(EntityOperation.UPDATE) && !diff.containsKey("stage") && !diff.containsKey("status")) {
            return true;
        }
        // The caller runs this only after finding a status id, so "status" is present here.
        Long statusID = newBean.optJSONObject("status").optLong("id");
        // A status given without a stage reads stage id 0, which no status belongs to.
        Long stageID = newBean.optJSONObject("stage", new JSONObject()).optLong("id");
        if(stageID != null && statusID != null) {
            // The status is fetched through an internal GET, and its stage must match the template
            // stage. For example, a status in stage 3 on a template in stage 2 fails with 4001 for
            // "status". A status whose result has no stage passes.
            APIRequest statusRequest = SDPAPIUtil.invokeAPICall("change_status", statusID, EntityOperation.GET,null,null,false,null);
            JSONObject statusJSON = statusRequest.result.getResultJSON(EntityOperation.GET);
            JSONObject temp =  statusJSON.optJSONObject("change_status");
            if(temp != null && temp.has("stage")){
                JSONObject stageJSON = temp.optJSONObject("stage");
                Long statusStageID = stageJSON.optLong("id");
                if (!stageID.equals(statusStageID)) {
                    throw new SDPAPIException(4001,"status");
                }
            }
        }
        return true;
    }
}
