/*
 * Applies submission-stage rules to a change. It hides the stage's fields from users without view
 * permission but keeps a fixed set of core fields, authorizes requests by entity and operation,
 * and narrows the allowed values for workflow, change_manager and site lookups. It also marks
 * fields as non-editable and adds attributes to field meta info. Shared utility singletons are
 * fetched once in a static block and used by all methods. Update authorization compares the
 * request's diff with the template's Submission fields, then falls back to global edit and finally
 * to a roles-only check.
 */
package com.calvodex.servicedesk.changes.handler;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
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
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.servicedesk.change.auth.AccessTheChange;
import com.calvodex.servicedesk.changes.admin.ChangeTemplateODAPIUtil;
import com.calvodex.servicedesk.changes.util.ChangeODAPIUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class CMSubmissionHandler implements CMBaseHandler {

    private static AccessTheChange cmAcc;
    private static ServiceDeskUtil sdUtil;
    private static CMSubmissionHandler submissionHandler;
    /**
     * This field and chgTpltUtil both hold what ChangeTemplateODAPIUtil.getInstance returns. This
     * one is used for template properties, the other for template JSON.
     */
    private static ChangeTemplateODAPIUtil chgtpltODUtil;
    private static ChangeODAPIUtil chgODUtil;
    private static ChangeTemplateODAPIUtil chgTpltUtil;
    private static final Logger LOGGER = Logger.getLogger(CMSubmissionHandler.class.getName());

    static {
        // The assignments run in order. If one getInstance call throws, the later fields are
        // skipped and stay null, and the error is only logged.
        try {
            cmAcc = AccessTheChange.getInstance();
            sdUtil = ServiceDeskUtil.getInstance();
            chgtpltODUtil = ChangeTemplateODAPIUtil.getInstance();
            chgODUtil = ChangeODAPIUtil.getInstance();
            chgTpltUtil = ChangeTemplateODAPIUtil.getInstance();
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Error getting instance of utils" + ex.getMessage());
        }
    }

    /**
     * *
     * Creates a singleton instance of this class that can be used by all the
     * request Objects
     *
     * @return CMSubmissionHandler instance
     */
    public static CMSubmissionHandler getInstance() {
        if (submissionHandler == null) {
            submissionHandler = new CMSubmissionHandler();
        }
        return submissionHandler;
    }

    private CMSubmissionHandler() {

    }

    /**
     * *
     * Since this is an internal validation for the permission to tag roles to
     * change, the no permission error message is not necessary.
     *
     * @param changeBean
     * @param diffKeys
     * @param apiRequest
     */
    private Boolean isUserAuthorizedToSetRoles(EntityBeanObject changeBean, List diffKeys, APIRequest apiRequest) throws Exception {
        // These role keys are the only fields a user may change through the fallback path without
        // stage edit or global edit permission.
        ArrayList<String> roles = new ArrayList<>(Arrays.asList(new String[]{"change_owner", "change_manager", "change_requester", "roles"}));
        boolean isRolesPresent = !(Collections.disjoint(roles, diffKeys));
        // Removes the role keys from the caller's list in place, so after the call that list holds
        // only the non-role fields.
        diffKeys.removeAll(roles);
        // Passes only when the diff touches role fields and nothing else. For example,
        // [change_owner] leaves an empty list and goes on to the user check, while [change_owner,
        // title] leaves [title] and is refused.
        if (isRolesPresent && diffKeys.isEmpty()) {
            // The user must be a super user of this change or hold the SDChangeManager role.
            if (cmAcc.isSuperUser(APIContext.getLoggedInUserId().toString(), changeBean.getId().toString(), changeBean) || sdUtil.isUserContainsRole("SDChangeManager", apiRequest.userId)) {
                return true;
            }

        }
        LOGGER.log(Level.INFO, "User not authorized to set roles");
        return false;
    }

    /**
     * Throws when assets are being set and the user is not allowed to
     * configure assets.
     *
     * @param eob
     * @param diff
     */
    public void isUserAuthorizedToSetAssets(EntityBeanObject eob, Map<String, FieldDiff> diff) throws Exception {
        // Because && binds tighter than ||, assets found in either the bean or the diff triggers
        // the check. When both are null, nothing is thrown.
        if ((eob != null && eob.has("assets") || (diff != null && diff.containsKey("assets"))) && !cmAcc.isAssetConfigurableForUser()) {
            throw new SDPAPIException(4002, "assets");
        }
    }

    @Override
    public void addHistoryForChildOperation(Long parentId, Entity childEntity, String operation, String desc, EntityBeanObject childObj, DataObject childDO, Map<String, Long> entityIDMap) throws Exception {
    }

    @Override
    public void scopeListData(APIRequest apiRequest, JSONObject stageJSON, JSONObject obj) throws Exception {
    }

    @Override
    public Boolean isAuthorized(AuthInfo info, JSONObject stageJSON, Map<String, FieldDiff> diff, EntityBeanObject changeBean, APIRequest apiRequest) throws Exception {
        LOGGER.log(Level.INFO, "Submission Stage isAuthorized() called.");
        String entityName = apiRequest.entity.getName();

        // For tasks, worklogs and entities under a task, super users pass at once and updates need
        // edit permission with the flag set to true. Other operations fall through to the checks
        // below.
        if (entityName.equals("change_task") || entityName.equals("worklog") || (apiRequest.navigationInfo != null && (apiRequest.navigationInfo.getParentEntity().getName().equals("change_task")))) {
            if (cmAcc.isSuperUser(apiRequest.userId.toString(), changeBean.getId().toString())) {
                return true;
            }
            if (apiRequest.operation.equals(EntityOperation.UPDATE)) {
                return cmAcc.authorizeUserOperation(stageJSON, changeBean, "edit", true);
            }

        }
        // Attachment writes count as change edits. An upload on the change, or any non-GET
        // attachment request under a change, needs stage edit or global edit.
        boolean isChangeAtt = "upload".equals(apiRequest.convenienceOperationName) && "change".equals(apiRequest.entity.getName());
        isChangeAtt = isChangeAtt || !apiRequest.operation.equals(EntityOperation.GET) && "attachment".equals(apiRequest.entity.getName()) && "change".equals(apiRequest.navigationInfo.getParentEntity().getName()) ;
        if (isChangeAtt) {
            return cmAcc.authorizeUserOperation(stageJSON, changeBean, "edit", false) || cmAcc.toAllowGlobalEdit(APIContext.getLoggedInUserId(), changeBean.getId(), null, changeBean);
        }
        if (apiRequest.entity.getName().equals("change_project_association")) {
            return AccessTheChange.getInstance().canAssociateProjectInChange(stageJSON, changeBean, apiRequest);
        }
        if (apiRequest.operation.equals(EntityOperation.UPDATE)) {
            // The template id comes from the request's template JSON and selects that template's
            // stage-wise field lists.
            long templateId = chgTpltUtil.getTemplateJson(null, apiRequest).getJSONObject("change_template").getLong("id");
            HashMap templateProperties = chgtpltODUtil.getTemplateProperties(templateId);
            HashMap<String, ArrayList<String>> stageWiseList = (HashMap<String, ArrayList<String>>) (templateProperties.get("STAGE_WISE_FIELDS"));
            // Copying into a LinkedList keeps retainAll and remove from altering the template's
            // list. For example, Submission fields [title, status, change_owner] with diff keys
            // {status, change_owner} leave [change_owner] once status is removed, so the edit
            // check runs.
            List subStageFields = new LinkedList(stageWiseList.get("Submission"));
            subStageFields.retainAll(diff.keySet());//keep common elements only
            // Changes to status or comment alone never need submission-stage edit permission.
            subStageFields.remove("status");
            subStageFields.remove("comment");
            //no submission stage field is changed, so no permission check is needed
            if (subStageFields.isEmpty()) {
                return true;
            }
            // Stage edit permission is tried first, then global edit. If both fail, the result
            // depends only on whether every changed submission field is a role field.
            boolean isAuthorized = cmAcc.authorizeUserOperation(stageJSON, changeBean, "edit", false);
            if (!isAuthorized) {
                boolean globalEdit = cmAcc.toAllowGlobalEdit(APIContext.getLoggedInUserId(), changeBean.getId(), null, changeBean);
                if (!globalEdit) {
                    return isUserAuthorizedToSetRoles(changeBean, subStageFields, apiRequest);
                }
            }
            //Checking for assets.
            isUserAuthorizedToSetAssets(null, diff);
        }
        return true;
    }

    @Override
    public void addHistoryForChangeSubEntities(String entityName, String operationName, String operationNameForHistory, DataObject historyDO, DataObject newdo, List<FieldDiff> differingValues) throws Exception {

        if (entityName.equals("attachment")) {
            LOGGER.log(Level.INFO, "Adding history for Change File Attachments");
            chgODUtil.addHistoryForAttachments(historyDO, newdo, null, operationName);
        }
    }

    @Override
    public void addAdditionalDataInMetaInfo(APIRequest apiRequest, JSONObject metainfo) throws Exception {
    }

    @Override
    public void scopeEntityData(JSONObject stageJSON, APIRequest apiRequest, Long changeId, JSONObject obj) throws Exception {
        LOGGER.log(Level.INFO, "Scoping Entity data for stage: submission");
        Boolean viewPermission = false;
        // These core fields stay in obj even when the rest of the stage's fields are hidden.
        ArrayList mandatoryFields = new ArrayList<String>(Arrays.asList(new String[]{"stage", "status", "title", "template", "workflow", "change_type"}));
        try {
            // A failing lookup is logged and leaves viewPermission false, so the stage's fields
            // are hidden.
            viewPermission = cmAcc.isUserHasSpecificPermission((String) apiRequest.getTransientValue("NON_LOGIN_KEY"), changeId, Long.valueOf(stageJSON.optLong("id")), APIContext.getLoggedInUserId(), "view");
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "No permission for stage: {0} ", new Object[]{stageJSON.getString("internal_name")});
            LOGGER.log(Level.SEVERE, "Exception occurred at scopeEntityData()", e);
        }

        if (!viewPermission) {
            // Every non-mandatory field listed for the stage is removed whole, including any array
            // of descriptive fields. Only udf fields are removed one by one from the nested
            // udf_fields object.
            Long templateId = obj.optJSONObject("template").optLong("id");
            ArrayList submnFields = ChangeTemplateODAPIUtil.getInstance().getTemplateStageWiseFields(stageJSON, templateId);
            Iterator fieldsItr = submnFields.iterator();
            while (fieldsItr.hasNext()) {
                String field = (String) fieldsItr.next();
                if (mandatoryFields != null && mandatoryFields.contains(field)) {
                    continue;
                }
                if (!field.startsWith("udf")) {
                    obj.remove(field);
                } else {
                    JSONObject udf_fields = obj.optJSONObject("udf_fields");
                    if (udf_fields != null) {
                        udf_fields.remove(field);
                        obj.put("udf_fields", udf_fields);
                    }
                }
            }
        }
    }

    @Override
    public APIResult handleconvenienceOperation(APIRequest apiRequest, String convenienceOperation) throws Exception {
        APIResult apiResult = null;
        LOGGER.log(Level.INFO, "Handling Operation: {0}", convenienceOperation);
        // Other operation names fall through and return null.
        if (convenienceOperation.equals("get_associated_assets")) {

            // Users not associated with the change get error 4002 before any change data is read.
            if (!cmAcc.isUserAssociatedToChange(apiRequest.entityId, apiRequest.userId)) {
                throw new SDPAPIException(4002);
            }
            apiResult = getResourceIdsFromChange(apiRequest);
        }
        return apiResult;
    }

    private APIResult getResourceIdsFromChange(APIRequest apiRequest) throws Exception {
        Long changeID = apiRequest.entityId;
        EntityMessages em = new EntityMessages();
        EntityOrRelationshipResponse er = new EntityOrRelationshipResponse("get_associated_assets");
        // The change is read as a GET through the API layer and only its assets array is returned.
        // When the change has no assets array, optJSONArray gives null and org.json's put leaves
        // the assets key out of the data.
        JSONObject changeObj = SDPAPIUtil.getJSONObjectForEntity("change", changeID, EntityOperation.GET, null, null, true, null);
        JSONArray assetObjArr = changeObj.optJSONArray("assets");
        er.setData(new JSONObject().put("assets", assetObjArr));
        er.addMessages(em);
        return new APIResult(er);
    }

    @Override
    public JSONArray getNonEditableFields(Long eid, EntityBeanObject eob, String oper, JSONArray nonEditableFields) {
        // Only edit requests that come with a bean are restricted. Users without global edit on
        // the change cannot edit stage, template or workflow. If the permission check throws, the
        // error is printed and the list is returned unchanged.
        if (oper.equals("edit") && eob != null) {
            try {
                Long userID = APIContext.getLoggedInUserId();
                if (!(AccessTheChange.getInstance().toAllowGlobalEdit(userID, eid, null))) {
                    nonEditableFields.put("stage");
                    nonEditableFields.put("template");
                    nonEditableFields.put("workflow");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return nonEditableFields;
    }

    @Override
    public void transformHistoryDiff(JSONArray diffArray, Row historyRow) throws Exception {
    }

    @Override
    public List<FieldDiff> getDiffForAddingHistory(List<FieldDiff> diffForHistory, DataObject olddo, DataObject newdo) {

        return null;
    }

    @Override
    public void transformHistoryOperation(JSONObject historyJson, Row historyRow) {

    }

    /**
     * {@inheritDoc}
     * Adds criteria for the workflow, change_manager and site fields.
     */
    @Override
    public Criteria addCriteriaForAllowedValues(Criteria baseCrit, Entity referEnt, Long id, Field referringField, Object referEntData, Object currentValueInDB, ArrayList<Join> joins, APIRequest apiRequest) throws Exception {
        String name = referringField.getName();
        if ("workflow".equals(name)) {
            JSONObject templateDetailsJSON = chgTpltUtil.getTemplateJson(null, apiRequest);
            // A missing template JSON counts as non-emergency. For emergency templates, only
            // workflows whose TYPE is Emergency are offered.
            boolean isEmergency = templateDetailsJSON == null ? false : templateDetailsJSON.optJSONObject("change_template").optBoolean("is_emergency");
            if (isEmergency) {
                Criteria wfCriteria = new Criteria(new Column("Workflow", "TYPE"), "Emergency", 0);
                baseCrit = baseCrit.and(wfCriteria);
            }
        } else if ("change_manager".equals(name)) {
            // Joins accounts to their roles so that change_manager choices are limited to accounts
            // holding the SDChangeManager role.
            joins.add(new Join("AaaAccount", "SDAuthorizedRole", new String[]{"ACCOUNT_ID"}, new String[]{"ACCOUNT_ID"}, 1));
            joins.add(new Join("SDAuthorizedRole", "AaaRole", new String[]{"ROLE_ID"}, new String[]{"ROLE_ID"}, 1));
            Criteria criteria = new Criteria(Column.getColumn("AaaRole", "NAME"), "SDChangeManager", 0);
            baseCrit = baseCrit.and(criteria);
        } else if ("site".equals(name)) {
            // The system user, and users without restricted access for SDP_REQUEST, see every
            // site. Other users see only the sites mapped to them in UserSiteMapping.
            if (!(apiRequest.userId.equals(ServiceDeskUtil.getInstance().getSystemUser()))) {
                boolean RestrictedAccessForChange = sdUtil.isRestrictedAccess("SDP_REQUEST", apiRequest.userId);
                if (RestrictedAccessForChange) {
                    joins.add(new Join("SiteDefinition", "UserSiteMapping", new String[]{"SITEID"}, new String[]{"SITEID"}, 1));
                    Criteria criteria = new Criteria(Column.getColumn("UserSiteMapping", "USERID"), apiRequest.userId, 0);
                    baseCrit = baseCrit.and(criteria);
                }
            }
        }
        return baseCrit;
    }

    @Override
    public JSONObject getCustomAttrInMetaInfoFields(Field field, boolean includeSubFields, APIRequest apiRequest) {
        JSONObject fieldAttr = new JSONObject();
        String field_name = field.getName();
        // udf fields use their column name as fafr_key. Other fields take it from the utility's
        // fafr key map and get no key when their name is absent from it.
        if (field_name.startsWith("udf")) {
            fieldAttr.put("fafr_key", field.getColumnName());
        } else {
            if (chgODUtil.getFafrKeys().containsKey(field_name)) {
                fieldAttr.put("fafr_key", chgODUtil.getFafrKeys().get(field_name));
            }
        }
        if (field_name.equals("assets")) {
            // assets also carry the utility's maximum count. They become non-editable when the
            // user cannot configure assets or when that check throws.
            fieldAttr.put("max_count", chgODUtil.getMaxCIforChange());
            try {
                if (!cmAcc.isAssetConfigurableForUser()) {
                    fieldAttr.put("editable", false);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                fieldAttr.put("editable", false);
            }
        }
        
        return fieldAttr;
    }
}
