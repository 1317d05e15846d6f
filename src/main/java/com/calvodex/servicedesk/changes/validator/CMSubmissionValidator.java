/*
 * Validates change data at submission. validateUserGivenData runs its steps in a fixed order: it
 * fills missing submission fields from the change template, checks that an emergency template has
 * an emergency workflow, validates site and group, validates category, subcategory and item,
 * checks the scheduled dates, and last enforces the template's mandatory fields. Filling defaults
 * comes first so that the later checks see the template values. Utility singletons are cached in
 * static fields by a static initializer. doFieldsValidation separately guards assets and
 * created_time.
 */
package com.calvodex.servicedesk.changes.validator;

import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.servicedesk.change.auth.AccessTheChange;
import com.calvodex.servicedesk.changes.admin.ChangeAdminODAPIUtil;
import com.calvodex.servicedesk.changes.admin.ChangeTemplateODAPIUtil;
import com.calvodex.servicedesk.changes.util.ChangeODAPIUtil;
import com.calvodex.servicedesk.setup.util.CSIUtil;
import com.calvodex.servicedesk.v3api.utils.APICodes;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class CMSubmissionValidator implements CMBaseValidator {

    private static CMSubmissionValidator cMSubmission;
    private static final Logger LOGGER = Logger.getLogger(CMSubmissionValidator.class.getName());
    private static CSIUtil csiUtil;
    private static AccessTheChange cmAcc;
    private static ChangeODAPIUtil chgODUtil;
    private static ChangeTemplateODAPIUtil chgTpltOD;
    private static ChangeAdminODAPIUtil chgAdminOD;

    static {
        try {
            csiUtil = CSIUtil.getInstance();
            cmAcc = AccessTheChange.getInstance();
            chgODUtil = ChangeODAPIUtil.getInstance();
            chgAdminOD = ChangeAdminODAPIUtil.getInstance();
            chgTpltOD = ChangeTemplateODAPIUtil.getInstance();
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Error getting instance of utils: {0}", ex.getMessage());
        }
    }

    public static CMSubmissionValidator getInstance() {
        if (cMSubmission == null) {
            cMSubmission = new CMSubmissionValidator();
        }
        return cMSubmission;
    }

    private CMSubmissionValidator() {

    }

    /**
     * On UPDATE the check runs only when category, subcategory or item is in the diff; any other
     * operation always checks. The category id is resolved first and passed on to the subcategory
     * lookup, and both are passed to the item lookup, so each level is checked against its parent.
     */
    private void validateCSI(Map<String, FieldDiff> diff, EntityBeanObject newBean) throws Exception {
        //CATEGORY
        Long categoryId = null;
        Long subcategoryId = null;
        Long itemId = null;
        // The operation is read from the request held by APIContext, not from a parameter.
        if ((APIContext.getAPIRequest().operation.equals(EntityOperation.UPDATE))
                && (!diff.containsKey("category"))
                && (!diff.containsKey("subcategory"))
                && (!diff.containsKey("item"))) {
            return;
        }
        JSONObject categoryJSON = newBean.optJSONObject("category");
        if (categoryJSON != null) {
            categoryId = csiUtil.validateAndGetCategoryIdForAPI(categoryJSON, null);
            if (categoryId == null) {
                throw new SDPAPIException("sdp.api.v3.validation.csi.invalid", APICodes.CodeEnum.CSI_VALIDATION_FAILED.getCode(), "category");
            }
        }
        //SUBCATEGORY
        JSONObject subCategoryJSON = newBean.optJSONObject("subcategory");
        if (subCategoryJSON != null) {
            subcategoryId = csiUtil.validateAndGetSubCategoryIdForAPI(subCategoryJSON, categoryId, null);
            // A subcategory or item must resolve to the same id the caller sent. For the category,
            // it is enough that it resolves to any id.
            if (subcategoryId == null || !subcategoryId.equals(subCategoryJSON.getLong("id"))) {
                throw new SDPAPIException("sdp.api.v3.validation.csi.invalid", APICodes.CodeEnum.CSI_VALIDATION_FAILED.getCode(), "subcategory");
            }
        }
        //ITEM
        JSONObject itemJSON = newBean.optJSONObject("item");
        if (itemJSON != null) {
            itemId = csiUtil.validateAndGetItemIdForAPI(itemJSON, categoryId, subcategoryId, null);
            if (itemId == null || !itemId.equals(itemJSON.getLong("id"))) {
                throw new SDPAPIException("sdp.api.v3.validation.csi.invalid", APICodes.CodeEnum.CSI_VALIDATION_FAILED.getCode(), "item");
            }
        }
    }

    public void validateDateFields(Map<String, FieldDiff> diff, EntityBeanObject currentBean) throws Exception {
        validateDateFields(currentBean, "scheduled_start_time", "scheduled_end_time");
    }

    /**
     * optLong yields 0 when a value is missing. Start 1000 with end 500 throws, while equal times
     * pass. The error always names the scheduled fields, whatever field names are passed in.
     */
    private void validateDateFields(EntityBeanObject currentBean, String dateField1, String dateField2) throws SDPAPIException {
        if (currentBean.optJSONObject(dateField1) != null && currentBean.optJSONObject(dateField2) != null) {
            Long scheduleStartTime = currentBean.optJSONObject(dateField1).optLong("value");
            Long scheduleEndTime = currentBean.optJSONObject(dateField2).optLong("value");
            if (scheduleStartTime > scheduleEndTime) {
                ArrayList fields = new ArrayList();
                fields.add("scheduled_start_time");
                fields.add("scheduled_end_time"); //No I18N
                throw new SDPAPIException(APICodes.CodeEnum.SCHEDULETIME_INVALID.getCode(), fields);
            }
        }
    }

    @Override
    public boolean validateUserGivenData(Map<String, FieldDiff> diff, EntityBeanObject currentBean, APIRequest apiRequest) throws Exception {
        LOGGER.log(Level.INFO, "Validating SG, CSI, Date Fields, CO");
        // Defaults are merged into the bean before validation, so template values are checked as
        // if the user had sent them.
        populateDefaultValues(apiRequest, currentBean);
        validateTemplate(diff, currentBean, apiRequest);
        validateSG(currentBean);
        validateCSI(diff, currentBean);
        validateDateFields(diff, currentBean);
        validateTemplateSubmissionMandatory(diff, currentBean, apiRequest, null);
        return true;
    }

    private void validateTemplateSubmissionMandatory(Map<String, FieldDiff> diff, EntityBeanObject currentBean, APIRequest apiRequest, JSONObject subEntityData) throws Exception {
        // optLong gives 0 when the template has no id.
        Long templateId = currentBean.optJSONObject("template").optLong("id");
        HashMap templateProperties = ChangeTemplateODAPIUtil.getInstance().getTemplateProperties(templateId);
        if (EntityOperation.UPDATE.equals(apiRequest.operation) || EntityOperation.ADD.equals(apiRequest.operation)) {
            Set mandatoryFieldsList = (Set) templateProperties.get("MANDATORY_FIELDS");
            ArrayList<String> errorFields = new ArrayList<>();

            String entityName = apiRequest.entity.getName();
            // Mandatory fields are enforced only for the change entity itself.
            if (entityName.equals("change")) {
                Iterator mandatoryFieldsItr = mandatoryFieldsList.iterator();
                while (mandatoryFieldsItr.hasNext()) {
                    String fieldName = (String) mandatoryFieldsItr.next();
                    Object value = currentBean.opt(fieldName);
                    // Fields whose name starts with "udf" are read from the nested udf_fields
                    // object instead of the bean's top level.
                    if (fieldName.startsWith("udf")) {
                        value = currentBean.optJSONObject("udf_fields") != null ? currentBean.optJSONObject("udf_fields").opt(fieldName) : null;
                    }
                    // A field is skipped on UPDATE when it is not in the diff and either the
                    // template is unchanged or the field is comment; comment is still required
                    // when status changes. Date and retrospective fields are skipped for a copied
                    // change, and any non-null, non-empty value passes. For example, an update
                    // that changes only status while comment is mandatory and missing fails with
                    // [comment].
                    if (((apiRequest.operation.equals(EntityOperation.UPDATE) && ((!(diff.containsKey("template")) || (fieldName.equals("comment"))) && !diff.containsKey(fieldName)) && (!(fieldName.equals("comment")) || !diff.containsKey("status")))
                            || ((apiRequest.getTransientValue("COPY_CHANGE") != null) && ((fieldName.equals("scheduled_start_time")) || (fieldName.equals("scheduled_end_time")) || (fieldName.equals("retrospective")) || (fieldName.startsWith("udf_date"))))) || ((value != null && value != JSONObject.NULL && !value.equals("")) || !mandatoryFieldsList.contains(fieldName))) {
                        continue;
                    }
                    errorFields.add(fieldName);
                }
            }
            // All missing fields are gathered first and then reported together in one 4012 error,
            // for example "Fields: [comment, impact]".
            if (errorFields.size() > 0) {
                String errorMsg = "Fields: " + errorFields.toString();
                throw new SDPAPIException(4012, errorMsg);
            }
        }
    }

    private HashMap populateDefaultValues(APIRequest apiRequest, EntityBeanObject newBean) throws Exception {
        LOGGER.log(Level.INFO, "Populating Default Values from template");
        JSONObject templateJSON;
        JSONObject defaultValues;
        // Defaults come from change_template.change, and the template workflow is read alongside
        // them.
        templateJSON = chgTpltOD.getTemplateJson(null, apiRequest);
        defaultValues = templateJSON.optJSONObject("change_template").optJSONObject("change");
        JSONObject change_wf = templateJSON.optJSONObject("change_template").optJSONObject("workflow");
        //adding the template's workflow when the change has none
        HashMap dependencyStages = new HashMap();
        // has() is true even for a key whose value is null, so only an absent workflow key is
        // replaced by the template workflow.
        if (!newBean.has("workflow")) {
            JSONObject wfJSON = new JSONObject();
            wfJSON.put("workflow", change_wf);
            newBean.merge(wfJSON);
        }
        Long templateId = newBean.optJSONObject("template").optLong("id");
        HashMap templateProperties = chgTpltOD.getTemplateProperties(templateId);
        HashMap stageWiseFields = (HashMap) templateProperties.get("STAGE_WISE_FIELDS");
        //Set default values only for fields present in submission
        ArrayList fields = (ArrayList) stageWiseFields.get("Submission");
        Iterator defaultValuesIterator = fields.iterator();
        while (defaultValuesIterator.hasNext()) {
            String field = (String) defaultValuesIterator.next();
            if (!newBean.has(field)) {
                setDefaultValues(apiRequest, field, newBean, defaultValues);
            }
        }
        return dependencyStages;
    }

    /**
     * Returns true when a default was merged. Returns false when the template has no value or a
     * null value, when a site or group default is outside the allowed set, or for a udf_fields
     * object, a roles array or an empty array, none of which match any branch.
     */
    private Boolean setDefaultValues(APIRequest apiRequest, String field, EntityBeanObject newBean, JSONObject defaultValues) throws Exception {
        if (!defaultValues.isNull(field)) {
            if (field.equals("site") || field.equals("group")) {
                // Index 0 holds the allowed site ids and index 1 the allowed group ids. When no
                // such transient value is set, no restriction applies.
                Object[] sgArray = (Object[]) apiRequest.getTransientValue("ALLOWED_SG_VALUES");
                if (sgArray != null) {
                    Set<Long> siteSet = (Set<Long>) sgArray[0];
                    Set<Long> queueSet = (Set<Long>) sgArray[1];
                    Long id = defaultValues.getJSONObject(field).getLong("id");
                    boolean sgValid = (field.equals("site") ? siteSet.contains(id) : queueSet.contains(id));
                    if (!sgValid) {//template default is not among the allowed sites/groups
                        return false;
                    }
                }
            }
            // Object values are reduced to their id. A template group {"id":5,"name":"X"} is
            // merged as {"group":{"id":5}}.
            if ((defaultValues.opt(field) instanceof JSONObject) && (!(("udf_fields").equalsIgnoreCase(field)))) {
                JSONObject tempJSON = new JSONObject();
                JSONObject value = defaultValues.optJSONObject(field);
                JSONObject id = new JSONObject();
                id.put("id", value.opt("id"));
                tempJSON.put(field, id);
                newBean.merge(tempJSON);
                return true;
            } else if ((defaultValues.opt(field) instanceof JSONArray) && (defaultValues.optJSONArray(field).length() > 0) && !(("roles").equalsIgnoreCase(field))) {
                JSONArray fieldsArray = defaultValues.optJSONArray(field);
                JSONObject tempJSON = new JSONObject();
                tempJSON.put(field, fieldsArray);
                newBean.merge(tempJSON);
                return true;
            } else if (!(defaultValues.opt(field) instanceof JSONObject || defaultValues.opt(field) instanceof JSONArray)) {
                Object value = defaultValues.opt(field);
                JSONObject tempJSON = new JSONObject();
                tempJSON.put(field, value);
                newBean.merge(tempJSON);
                return true;
            }
        }
        return false;
    }

    private void validateTemplate(Map<String, FieldDiff> diff, EntityBeanObject currentBean, APIRequest apiRequest) throws Exception {
        JSONObject templateJSON;
        // The check runs only when the template changes without an explicit workflow change; a
        // null diff skips it.
        if (diff != null && diff.containsKey("template") && !diff.containsKey("workflow")) {
            templateJSON = chgTpltOD.getTemplateJson(null, apiRequest);
            // When the new template is marked emergency and the bean has a workflow, the workflow
            // type must be "emergency" (compared without regard to case), or 4001 on workflow is
            // thrown.
            if (templateJSON.getJSONObject("change_template").getBoolean("is_emergency") && !currentBean.isNull("workflow")) {
                if (!"emergency".equalsIgnoreCase(currentBean.getEntityBeanObject("workflow").optString("type"))) {
                    throw new SDPAPIException(4001, "workflow");
                }
            }
        }
    }
    private void validateSG(EntityBeanObject currentBean) throws Exception
    {
        JSONObject siteJSON = currentBean.optJSONObject("site");
    	JSONObject groupJSON = currentBean.optJSONObject("group");
    	// Only the site id is extracted; the group object is passed on whole, and either may be
    	// null.
    	Long siteId = (siteJSON != null ? Long.valueOf(siteJSON.getLong("id")) : null);
        chgODUtil.validateSG(siteId, groupJSON);
    }

    @Override
    public void doFieldsValidation(Map<String, FieldDiff> diff, APIRequest apiRequest, EntityBeanObject currentBean) throws Exception {
        // Assets may be changed only when the user is allowed to configure assets.
        if (diff != null && diff.containsKey("assets") && !AccessTheChange.getInstance().isAssetConfigurableForUser()) {
            throw new SDPAPIException(4021, "assets");
        }
        //createdTime restriction curr>created
        if (diff != null && diff.containsKey("created_time")) {
            // A created_time equal to the current clock passes; only a later time is rejected.
            long createdTime = currentBean.getJSONObject("created_time").getLong("value");
            if (createdTime > System.currentTimeMillis()) {
                throw new SDPAPIException("api.validation.createdtime.currenttime", 4001);
            }
        }
    }
    
}
