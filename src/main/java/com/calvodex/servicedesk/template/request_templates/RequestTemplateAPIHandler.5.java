package com.calvodex.servicedesk.template.request_templates;

import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.calvodex.servicedesk.sdpapi.v2.framework.SDPAPIFieldTypeConstants;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class RequestTemplateAPIHandler {

    /**
     * Field names that the layouts must contain, checked in setFormValues. The local list of the
     * same name in validateLayoutArray is a different, per-layout list.
     */
    private static ArrayList<String> mandatoryFields = null;

    // Validates the request payload and copies its fields onto the template form
    // (and onto the service template form for service templates).
    public void setFormValues(Boolean fromCopyTemp, JSONObject inputData, RequestTemplateForm reqTemplateForm, String templateName) throws Exception {
        SDResourceBundle bnd = new SDResourceBundle(reqTemplateForm.getUserId());
        // Only the exact text "false" counts as a real save. Any other value is treated as a
        // preview.
        String isForPreview = inputData.optString("is_for_preview", "false"); //NO I18N
        Boolean isCatalog = inputData.getBoolean("is_service_template"); //NO I18N
        Boolean isValidLayout = true;
        JSONObject responseJSON = new JSONObject();
        String tempName = templateName;
        String comments = inputData.optString("description"); // NO I18N
        // The literal text "null" is stored as an empty description.
        if (comments == null || comments.trim().equals("null")) { //NO I18N
            comments = "";
        }
        Boolean show_to_requester = inputData.optBoolean("show_to_requester");
        // The "Default Request" template is always shown to requesters, whatever the payload says.
        if ("Default Request".equals(templateName)) {                                                                          //NO I18N
            show_to_requester = true;
        }
        String help_text = inputData.optString("help_text"); //NO I18N

        String technician_help_text = inputData.optString("technician_help_text"); //NO I18N
        reqTemplateForm.setTemplateType(isCatalog);
        /*
         * Setting the form objects with the input value
         */
        reqTemplateForm.setTempName(tempName);
        reqTemplateForm.setShowToRequester(show_to_requester);
        Long servCatId = null;
        if (inputData.has("service_category")) { //NO I18N
            servCatId = inputData.getLong("service_category"); //NO I18N
            reqTemplateForm.setServiceCategoryId(servCatId);
        }
        JSONObject i_data = inputData.getJSONObject("request"); //NO I18N
        /* Service category given in the request details is set in form here */
        if (isForPreview.equals("false") && i_data.has("service_category")) { //NO I18N
            servCatId = i_data.getLong("service_category");
            reqTemplateForm.setServiceCategoryId(servCatId);
        }
        
         ArrayList<String> tableList = getUDFTableList(reqTemplateForm);
                ArrayList<String> udfFieldsList = getTemplateUDFFields(tableList);
                reqTemplateForm.setModuleSpecificUDFFields(udfFieldsList);
        /**
         * layout details are taken and assigned in reqTempForm
         */
        JSONArray layouts = inputData.getJSONArray("layouts"); //NO I18N
        if(inputData.has("style_properties")){
            JSONObject styleProperties = inputData.getJSONObject("style_properties"); //NO I18N
            reqTemplateForm.setStyleProperties(styleProperties);
        }
        ArrayList<String> reqFieldsList = new ArrayList<>();
        ArrayList<String> techFieldsList = new ArrayList<>();
        ArrayList<String> requesterCanEditFields = new ArrayList<>();        
        JSONObject default_values = inputData.getJSONObject("request"); //NO I18N 
        // Copying a template skips all layout validation, but the layouts are still stored at the
        // end.
        if (!fromCopyTemp) {
            if (!validateLayoutArray(reqTemplateForm, layouts)) { //Layout and Layout fields cannot be removed from payload
                return;
            }
            JSONArray techLayout = getLayoutConf(layouts, "technician_layout"); //NO I18N
            /* Validating technician layout*/            
            isValidLayout = validateLayoutValues(reqTemplateForm, techFieldsList, techLayout, techLayout.length(), 1, Boolean.TRUE, bnd.getString("common.technician.layout"));
            if (!isValidLayout) {
                return;
            }
            JSONArray reqLayout = getLayoutConf(layouts, "requester_layout"); //NO I18N
            /* Validating requester layout  */
            isValidLayout = validateLayoutValues(reqTemplateForm, reqFieldsList, reqLayout, reqLayout.length(), 1, Boolean.TRUE, bnd.getString("common.requester.layout"));
            if (!isValidLayout) {
                return;
            }
            /* Adding site field at end of requester and technician layout */
            if (!techFieldsList.contains("site")) {
                addSiteFieldAtLayoutEnd(techLayout, true);
                techFieldsList.add("site");
            }
            if (!reqFieldsList.contains("site")) {
                addSiteFieldAtLayoutEnd(reqLayout, false);
                reqFieldsList.add("site");
            }
            // This runs after the site field has been appended, so an appended technician site
            // entry, which has requester_can_edit set, is part of what is read here.
            requesterCanEditFields = getRequesterCanEditFields(techLayout); //NO I18N
            /* 
                 requester perm fields in req layout should be a subset of req-can-edit fields in tech layout
             */
            if (requesterCanEditFields != null) {
                // Every requester layout field must be editable by requesters in the technician
                // layout. The error lists the fields that are not. A null list skips this check.
                if (!requesterCanEditFields.containsAll(reqFieldsList)) {
                    ArrayList fieldslist = new ArrayList(reqFieldsList);
                    ArrayList paramList = new ArrayList();
                    fieldslist.removeAll(requesterCanEditFields);
                    paramList.add(fieldslist.toString());
                    paramList.add("common.requester.layout");
                    reqTemplateForm.setResponseObj("sdp.requester.can.edit.fields.error", "error", paramList, null); // NO I18N
                    return;
                }
            }

            boolean hasStatus = true;
            boolean hasDesc = true;

            // Status and description are added to the requester list only for the mandatory check,
            // so the requester layout need not declare them. They are removed again after that
            // check.
            if (!reqFieldsList.contains("status")) {
                hasStatus = false;
                reqFieldsList.add("status");
            }

            if (!reqFieldsList.contains("description")) {
                hasDesc = false;
                reqFieldsList.add("description");
            }

            // The technician layout must always hold every mandatory field. The requester layout
            // is checked below only when the template is shown to requesters.
            if (techFieldsList == null || !techFieldsList.containsAll(mandatoryFields)) {
                ArrayList paramList = new ArrayList();
                paramList.add(mandatoryFields.toString());
                paramList.add("common.technician.layout");
                reqTemplateForm.setResponseObj("Mandatory.fields.not.found.in.layout", "error", paramList, null); //NO I18N
                return;

            }
            if (reqFieldsList == null || (show_to_requester && !reqFieldsList.containsAll(mandatoryFields))) {
                ArrayList paramList = new ArrayList();
                paramList.add(mandatoryFields.toString());
                paramList.add("common.requester.layout");
                reqTemplateForm.setResponseObj("Mandatory.fields.not.found.in.layout", "error", paramList, null); //NO I18N
                return;
            }
            // The temporary status and description entries are removed here, so the
            // technician-subset check below does not require them unless the requester layout
            // really had them.
            if (!hasStatus) {
                reqFieldsList.remove("status");
            }
            if (!hasDesc) {
                reqFieldsList.remove("description");
            }

            // Every field in the requester layout must also appear in the technician layout. The
            // error lists only the ones that are missing there.
            if (!techFieldsList.containsAll(reqFieldsList)) {
                ArrayList missingTechFieldsList = (ArrayList) reqFieldsList.clone();
                missingTechFieldsList.removeAll(techFieldsList);
                reqTemplateForm.setResponseObj("some.req.fields.not.present.in.tech.fields.msg", "error", missingTechFieldsList, null);
                return;
            }
            if (!validateCSIFieldCheck(reqTemplateForm, techFieldsList) || !validateCSIFieldCheck(reqTemplateForm, reqFieldsList)) {
                return;
            }
            if (!validateImpactDetailsCheck(reqTemplateForm, techFieldsList) || !validateImpactDetailsCheck(reqTemplateForm, reqFieldsList)) {
                return;
            }
        }

        JSONObject taskDetails = inputData.optJSONObject("task_configurations"); //NO I18N
        JSONArray user_groups = inputData.optJSONArray("user_groups"); //NO I18N
        JSONArray support_groups = inputData.optJSONArray("support_groups"); //NO I18N

        // "Default Request" is never limited to particular user or support groups.
        if ("Default Request".equals(templateName)) {                                                                          //NO I18N
            user_groups = new JSONArray();
            support_groups = new JSONArray();
        }

        reqTemplateForm.setTempComments(comments);
        reqTemplateForm.setSelectedGroupsId(support_groups);
        reqTemplateForm.setSelectedUserGroupsId(user_groups);

        reqTemplateForm.setTemplateType(isCatalog);

        reqTemplateForm.setHelpText(help_text);
        reqTemplateForm.setTechnicianHelpText(technician_help_text);
        reqTemplateForm.setDefaultValues(default_values);

        reqTemplateForm.getDefaultValues();
        if (taskDetails != null) {
            Boolean trigger_after_creation = taskDetails.getBoolean("trigger_after_creation"); //NO I18N
            Boolean trigger_after_approval = taskDetails.getBoolean("trigger_after_approval"); //NO I18N
            Boolean create_task_after_approval = taskDetails.getBoolean("create_after_approval"); //NO I18N
            Boolean can_requester_view_tasks = taskDetails.getBoolean("can_requester_view_tasks"); //NO I18N
            // Tasks cannot trigger both on creation and on approval. All four flags must be
            // present, because getBoolean throws on a missing key.
            if (trigger_after_creation && trigger_after_approval) {
                reqTemplateForm.setResponseObj("trigger.after.creation.and.approval.not.possible.msg", "error", null, null);
                return;
            }
            reqTemplateForm.setTriggerTaskOnCreate(trigger_after_creation);
            reqTemplateForm.setTriggerTaskOnApprove(trigger_after_approval);
            reqTemplateForm.setCreateTaskOnApprove(create_task_after_approval);
            reqTemplateForm.setCanRequesterViewTasks(can_requester_view_tasks);
        }
        JSONArray approvalLevels;
        if (isCatalog) {
            ServiceTemplateForm servTempForm = (ServiceTemplateForm) reqTemplateForm;

            JSONObject approvalConf = new JSONObject();

            approvalLevels = new JSONArray();
            // Approval settings are read only on a real save, so a preview carries no approval
            // levels.
            if ("false".equals(isForPreview)) { //NO I18N
                approvalConf = inputData.optJSONObject("approval_configurations"); //NO I18N
                approvalLevels = inputData.optJSONArray("approval_levels"); //NO I18N

                if (approvalLevels != null) {
                    if (!validateApprovalLevels(reqTemplateForm, approvalLevels)) {
                        return;
                    }
                    initApprovalConf(servTempForm, isCatalog, approvalConf, approvalLevels);
                }
            }

            // Cost is read only when it is both enabled and given. A missing service_cost counts
            // as 0. If the cost is rejected, the method stops before the cost comments are set.
            if (inputData.optBoolean("is_cost_enabled") && inputData.has("cost_details")) { //NO I18N
                JSONObject costInfoObject = inputData.getJSONObject("cost_details"); //NO I18N
                servTempForm.setIsCostEnabled(true);
                Double serviceCost = costInfoObject.optDouble("service_cost", 0);
                if (isValidDecimalForServiceCost(serviceCost, servTempForm)) {
                    servTempForm.setTemplateCost(serviceCost);
                }
                else{
                    return;
                }
                servTempForm.setCostInfo(costInfoObject.optString("cost_comments")); //NO I18N
            }
            // This is the same object as reqTemplateForm, so the later icon and layout settings
            // apply to the service form as well.
            reqTemplateForm = (RequestTemplateForm) servTempForm;
        }

        // A JSON null clears the icon and an object supplies its id. A bare value is used only
        // when it is a Long; anything else clears the icon.
        if (inputData.has("icon")) { //NO I18N
            if (inputData.isNull("icon")) { //NO I18N
                reqTemplateForm.setTemplateIconID(null);
            } else {
                if (inputData.get("icon") instanceof JSONObject) { //NO I18N
                    reqTemplateForm.setTemplateIconID((inputData.getJSONObject("icon").has("id") ? (Long) inputData.getJSONObject("icon").optLong("id") : null)); //NO I18N
                } else {
                    reqTemplateForm.setTemplateIconID((inputData.get("icon") instanceof Long ? (Long) inputData.optLong("icon") : null)); //NO I18N
                }
            }
        }
        reqTemplateForm.setLayoutDetails(layouts);
    }
    
        /**
         * Checks that each layout has a name and sections of the right types, and that the
         * required technician and requester layouts exist. On failure it records the error on the
         * form and returns false.
         */
        public Boolean validateLayoutArray(RequestTemplateForm reqTempForm, JSONArray layouts) throws Exception {
        for (int i = 0; i < layouts.length(); i++) {
            JSONObject layoutObj = layouts.getJSONObject(i);
            ArrayList<String> mandatoryFields = new ArrayList(Arrays.asList("name", "sections"));//NO I18N
            if (!checkMandatoryFields(reqTempForm, mandatoryFields, layoutObj, "Layout")) { //NO I18N
                return false;
            }
            if (!checkFieldType(reqTempForm, layoutObj.get("name"), "name", "Layouts Attribute")) { //NO I18N
                return false;
            }
            if (!checkFieldType(reqTempForm, layoutObj.get("sections"), "sections", "Layouts Attribute")) { //NO I18N
                return false;
            }
        }
        int techIndex = getLayoutIndex(layouts, "technician_layout"); //NO I18N
        int reqIndex = getLayoutIndex(layouts, "requester_layout"); //NO I18N
        ArrayList<String> paramList = new ArrayList<>();
        // A technician layout is always required. A requester layout is required only when the
        // template is shown to requesters, which depends on setShowToRequester having run first.
        if (techIndex == -1) {
            paramList.add("common.technician.layout"); //NO I18N
            reqTempForm.setResponseObj("sdp.api.validation.mandatory.notfound", "error", paramList, null); //NO I18N
            return false;
        } else if (reqTempForm.getShowToRequester() && reqIndex == -1) {
            paramList.add("common.requester.layout"); //NO I18N
            reqTempForm.setResponseObj("sdp.api.validation.mandatory.notfound", "error", paramList, null); //NO I18N
            return false;
        }
        return true;
    }

    // Check whether approval levels are valid or not
    public Boolean validateApprovalLevels(RequestTemplateForm reqTempForm, JSONArray approvalLevels) throws Exception {
        // The order array has one slot per allowed level. Slot i records that level i+1 has been
        // seen.
        GlobalConfigUtil globalConfUtil = GlobalConfigUtil.getInstance();
        int approvalLevelCount = globalConfUtil.getGlobalConfigValueAsInt("MaxAllowedApprovalLevels", "ApprovalRestriction"); //NO I18N
        boolean[] approvalLevelOrder = new boolean[approvalLevelCount];
        JSONObject approverList = null;
        List paramList = new ArrayList();
        try {
            Set<String> approvalLevelDisplayNames = new HashSet<String>();
            for (int i = 0; i < approvalLevels.length(); i++) {
                JSONObject approvalObj = approvalLevels.getJSONObject(i);
                ArrayList<String> mandField = new ArrayList(Arrays.asList("level", "approvers"));//NO I18N
                if (!checkMandatoryFields(reqTempForm, mandField, approvalObj, "ApprovalLevels")) { //NO I18N
                    return false;
                }
                if (!checkFieldType(reqTempForm, approvalObj.get("level"), "level", "ApprovalLevels")) { //NO I18N
                    return false;
                }
                if (!checkFieldType(reqTempForm, approvalObj.get("approvers"), "approvers", "ApprovalLevels")) {
                    return false;
                }
                if (approvalObj.has("display_name")) {
                    if (!checkFieldType(reqTempForm, approvalObj.get("display_name"), "display_name", "ApprovalLevels")) {
                        return false;
                    }
                }
                int level = approvalObj.getInt("level"); //NO I18N
                approverList = approvalObj.getJSONObject("approvers"); //NO I18N
                if (!checkFieldType(reqTempForm, approverList.get("org_roles"), "org_roles", "Approval")) { //NO I18N
                    return false;
                }
                if (!checkFieldType(reqTempForm, approverList.get("users"), "users", "ApprovalLevels")) { //NO I18N
                    return false;
                }
                // This range check must come before the array write below. A level of 0 or above
                // the configured maximum would otherwise index outside approvalLevelOrder.
                if (level < 1 || level > approvalLevelCount) { // Level must be between 1 and the max approval level's value
                    paramList.add(level);
                    reqTempForm.setResponseObj("invalid.approval.levels.msg", "error", paramList, null); //NO I18N
                    return false;
                }
                // The order check needs the level below this one to have been seen already. Levels
                // 1, 2, 3 pass, and repeating a level passes. A list that starts with level 2
                // fails, because slot 0 is still false.
                approvalLevelOrder[level - 1] = true;
                if (((level - 2) >= 0) && approvalLevelOrder[level - 2] == false) {//checking approval level given in increasing order or not
                    reqTempForm.setResponseObj("Approval.level.order.should.given.in.increasing.order", "error", null, null);
                    return false;
                }
                // At most 50 approvers per level, counting org_roles and users together. For
                // example, 30 roles plus 21 users is 51 and is rejected.
                if ((approverList.getJSONArray("org_roles").length() + approverList.getJSONArray("users").length()) > 50) {
                    reqTempForm.setResponseObj("apicodes.4018", "error", null, null);
                    return false;
                }
                List paramList1 = validateReferEntityValue("org_roles", approverList, "ReferEntity_OrgRoles");
                if (paramList1.size() > 0) {
                    // Double quotes are stripped from the listed ids before they go into the
                    // message.
                    paramList.add(paramList1.toString().replaceAll("\\\"", ""));
                    reqTempForm.setResponseObj("invalid.approverId.msg", "error", paramList, null); //NO I18N
                    return false;
                }
                paramList1 = validateReferEntityValue("users", approverList, SDPAPIFieldTypeConstants.REQUEST_APPROVERS);
                if (paramList1.size() > 0) {
                    paramList.add(paramList1.toString().replaceAll("\\\"", ""));
                    reqTempForm.setResponseObj("invalid.approverId.msg", "error", paramList, null); //NO I18N
                    return false;
                }
                String approvalLevelDisplayName = approvalObj.optString("display_name").toLowerCase();
                // Display names must be unique ignoring case and outer spaces. Levels with no
                // display name are not compared.
                if (!"".equals(approvalLevelDisplayName) && !approvalLevelDisplayNames.add(approvalLevelDisplayName.trim())) {
                    reqTempForm.setResponseObj("api.mla.common.level.same.name.error.msg", "error", paramList, null); //NO I18N
                    return false;
                }
                // Level 1 may have no approvers. Every higher level needs at least one role or
                // user.
                if (approverList.getJSONArray("org_roles").length() == 0 && (approverList.getJSONArray("users").length() == 0) && level != 1) {
                    paramList.add(approvalObj.optString("display_name"));
                    reqTempForm.setResponseObj("missing.approver.for.level.err.msg", "error", paramList, null); //NO I18N
                    return false;
                }
            }
        } catch (Exception e) {
            // The exception is logged and then rethrown unchanged.
            e.printStackTrace();
            throw e;
        }
        return true;
    }
    
    /**
     * Appends a segment that holds only a non-mandatory, requester-editable site field to the
     * given layout array, changing it in place.
     */
    public void addSiteFieldAtLayoutEnd(JSONArray fieldLayout, Boolean isTechLayout) throws Exception {
        int layout_length = fieldLayout.length();
        JSONObject siteFieldObj = new JSONObject();
        JSONObject siteFieldPosObj = new JSONObject();
        JSONObject segmentObj = new JSONObject();
        JSONObject segPositionObj = new JSONObject();

        // The new segment goes one row past the existing ones. For example, 3 segments put it at
        // row 4. Site sits alone at row 1, column 1 of a two-column segment named "-1".
        segPositionObj.put("row", layout_length + 1); //NO i18N
        segPositionObj.put("col", 1); //NO i18N
        segPositionObj.put("field_align", "left-right"); //NO i18N

        segmentObj.put("name", "-1"); //NO i18N
        segmentObj.put("collapsed_state", "expanded"); //NO i18N
        segmentObj.put("position", segPositionObj); //NO i18N
        segmentObj.put("column_count", "2"); //NO i18N

        siteFieldPosObj.put("row", 1); //NO i18N
        siteFieldPosObj.put("col", 1); //NO i18N

        siteFieldObj.put("name", "site"); //NO i18n
        siteFieldObj.put("position", siteFieldPosObj); //NO i18N
        siteFieldObj.put("mandatory", false); //NO i18N
        siteFieldObj.put("requester_can_edit", true); //NO i18N

        // Only the technician copy marks site as visible to requesters.
        if (isTechLayout) {
            siteFieldObj.put("requester_can_view", true); //NO i18N
        }

        JSONArray layout = new JSONArray();
        layout.put(siteFieldObj);

        segmentObj.put("fields", layout); //NO I18N
        fieldLayout.put(segmentObj);
    }

}
