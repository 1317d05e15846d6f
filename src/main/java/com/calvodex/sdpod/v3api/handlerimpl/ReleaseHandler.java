/*
 * Serves the API for releases and the subentities routed to this handler, plugging release rules
 * into DefaultEntityHandler's hooks for metainfo, authorization, allowed values, saving, trash,
 * history and template variables. A static initializer sets up lookup tables and utility
 * singletons, and each constructor call refreshes the shared per-stage handler and validator maps
 * that most hooks delegate to. Authorization works out which template stages a request's fields
 * fall under and asks each stage's handler in turn. History hooks filter, enrich and localise
 * diffs, and getValueToReplace resolves notification placeholders, caching the pieces it computes
 * as transient values on the bean.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.helpdesk.util.HdNotificationUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.TemplateBean;
import com.calvodex.sdpod.v3api.entity.DynamicField;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.EntityLocator;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.listener.ReleaseAdminEntityListener;
import com.calvodex.sdpod.v3api.listener.ReleaseListener;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.rule.RuleParser;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.calvodex.sdpod.v3api.utils.EntityBeanUtil;
import com.calvodex.sdpod.v3api.utils.ReminderAPIUtil;
import com.calvodex.sdpod.v3api.utils.SDResourceBundle;
import com.calvodex.servicedesk.common.util.CommonUtil;
import com.calvodex.servicedesk.release.handler.ReleaseBaseHandler;
import com.calvodex.servicedesk.release.utils.ReleaseAPIUtil;
import com.calvodex.servicedesk.release.utils.ReleaseAdminUtil;
import com.calvodex.servicedesk.release.utils.ReleaseAuthUtil;
import com.calvodex.servicedesk.release.utils.ReleaseConstants;
import com.calvodex.servicedesk.release.utils.ReleaseUtil;
import com.calvodex.servicedesk.release.validator.ReleaseBaseValidator;
import com.calvodex.servicedesk.setup.util.DelimiterUtil;
import com.calvodex.servicedesk.utils.CustomModuleUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import com.calvodex.servicedesk.v3api.utils.TemplateUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.tuple.Pair;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Entity handler for releases and their subentities. It holds no per-instance state of its own;
 * all lookups go through the static maps and the utility singletons set up in the static block.
 */
public class ReleaseHandler extends DefaultEntityHandler {

    private static final Logger LOGGER = Logger.getLogger(ReleaseHandler.class.getName());

    /**
     * Stage handlers keyed by stage internal name, such as the COMMON and SUBMISSION names. Every
     * constructor call replaces the map, so all instances share whatever ReleaseAPIUtil returned
     * last. Metainfo, convenience operations, stage-wise authorization, non-editable fields and
     * site allowed values all read from it.
     */
    private static LinkedHashMap<String, ReleaseBaseHandler> stageHandlerMap = null;

    /**
     * Stage validators keyed by stage internal name. Only the COMMON validator is read here, to
     * check a role mapping before it is deleted.
     */
    private static LinkedHashMap<String, ReleaseBaseValidator> stageValidatorMap = null;

    /**
     * Maps a stored notification type to an i18n key for the "type" field of
     * release_notification_add history rows. An unmapped type is passed to the i18n lookup as its
     * own key.
     */
    private static final Map<String, String> NOTIFICATION_TYPE_TO_I18N = new HashMap<>();

    /**
     * Fallback i18n keys for attachment "module" values in history, consulted after
     * ReleaseConstants.DEFAULT_PLANS_I18N_MAP.
     */
    private static final Map<String, String> ATTACHMENT_MODULE_TO_I18N;
    
    /**
     * Subentities whose changes are authorized stage by stage, the same way as edits to the
     * release's own fields.
     */
    private static final List<String> STAGE_SPECIFIC_SUBENTITIES;

    /**
     * Keyed by the metainfo context param ("template", "workflow", "history_filter"). Fields
     * listed under the current context are left out of the metainfo before any other rule is
     * tried.
     */
    private static final Map<String, List<String>> METAINFO_FIELD_EXCLUSION_LIST;

    /**
     * Translates a subentity name to the release field it edits, so that fetchRelStagesFromFields
     * can match it against the template's layout field lists. Names not listed are used unchanged.
     */
    private static final Map<String, String> ENTITY_FIELD_MAP;

    /**
     * Operation name to the fields whose previous value is cleared in history rows.
     * addHistoryForChildUpdate appends these fields as context diffs with equal old and new
     * values, so clearing the old value leaves just the identifying current value.
     */
    private static final Map<String, List<String>> PREV_VALUE_CORRECTION_FIELDS;

    /**
     * i18n keys used as display names for history diff fields that arrive without a display_name.
     */
    private static final Map<String, String> FIELD_TO_I18N;

    /**
     * Utility singletons fetched once in the static block. If fetching them fails, the failure is
     * only logged and the fields stay null.
     */
    private static ReleaseUtil releaseUtil = null;
    private static ReleaseAuthUtil releaseAuthUtil = null;
    private static ReleaseAPIUtil releaseAPIUtil = null;
    private static ReleaseAdminUtil releaseAdminUtil = null;

    static {
        // Everything below runs once at class load. The maps are filled before the singletons are
        // fetched, so a failure in getInstance does not leave them empty.
        NOTIFICATION_TYPE_TO_I18N.put("RLS_FORWARD", "sdp.requests.viewrequest.forward");
        NOTIFICATION_TYPE_TO_I18N.put("RLS_REPLY", "sdp.requests.viewrequest.reply");
        NOTIFICATION_TYPE_TO_I18N.put("Notify_Release", "sdp.admin.workflow.stencil.notification");

        ATTACHMENT_MODULE_TO_I18N = new HashMap<>();
        ATTACHMENT_MODULE_TO_I18N.put("release_note", "common.notes");
        
        // Wrapped as unmodifiable, so any attempt to add to this list throws.
        STAGE_SPECIFIC_SUBENTITIES = Collections.unmodifiableList(Arrays.asList("release_to_release_role"));

        METAINFO_FIELD_EXCLUSION_LIST = new HashMap<>();
        // Built as a growable ArrayList, unlike the other contexts' fixed lists, because "account"
        // may be appended to it just below.
        List<String> exclusionFieldList = new ArrayList(Arrays.asList("template", "next_review_on", "closure_code", "id",
                "workflow", "notes_present", "deleted_time", "emergency", "short_description",
                ReleaseAdminUtil.ReleaseRoles.RELEASE_MANAGER.getInternalName(),
                ReleaseAdminUtil.ReleaseRoles.RELEASE_REQUESTER.getInternalName(),
                ReleaseAdminUtil.ReleaseRoles.RELEASE_ENGINEER.getInternalName()));
        // The licence check runs once at class load, so its result is fixed for the life of the
        // class.
        if (ServiceDeskUtil.isMSPLicense()) { //no i18n
            exclusionFieldList.add("account"); //no i18n
        }
        METAINFO_FIELD_EXCLUSION_LIST.put("template", exclusionFieldList); //no i18n
        // The workflow context also hides created/completed time, stage, comment and status, on
        // top of the role and bookkeeping fields.
        METAINFO_FIELD_EXCLUSION_LIST.put("workflow", Arrays.asList("short_description", "closure_code", "roles", "id", "workflow", "notes_present", "deleted_time",
                ReleaseAdminUtil.ReleaseRoles.RELEASE_MANAGER.getInternalName(), ReleaseAdminUtil.ReleaseRoles.RELEASE_ENGINEER.getInternalName(),
                ReleaseAdminUtil.ReleaseRoles.RELEASE_REQUESTER.getInternalName(), "created_time", "completed_time", "stage", "comment", "status")); // No I18N
        // The history_filter context keeps fields such as stage and status but hides the role
        // fields and bookkeeping fields.
        METAINFO_FIELD_EXCLUSION_LIST.put("history_filter", Arrays.asList("short_description", "roles", "id",
                ReleaseAdminUtil.ReleaseRoles.RELEASE_MANAGER.getInternalName(), ReleaseAdminUtil.ReleaseRoles.RELEASE_ENGINEER.getInternalName(), ReleaseAdminUtil.ReleaseRoles.RELEASE_REQUESTER.getInternalName(), "comment", "deleted_time", "notes_present")); // No I18N

        ENTITY_FIELD_MAP = new HashMap<>();
        // A subentity named "attachment" is authorized as a change to the release's "attachments"
        // field, and release_to_release_role as a change to "roles".
        ENTITY_FIELD_MAP.put("attachment", "attachments"); // No I18N
        ENTITY_FIELD_MAP.put("release_to_release_role", "roles"); // no i18n

        PREV_VALUE_CORRECTION_FIELDS = new HashMap<>();
        // Each entry's fields match those addHistoryForChildUpdate appends for the same child
        // entity or operation.
        PREV_VALUE_CORRECTION_FIELDS.put("release_note_edit", Arrays.asList("stage"));
        PREV_VALUE_CORRECTION_FIELDS.put("release_stage_data_edit", Arrays.asList("stage"));
        PREV_VALUE_CORRECTION_FIELDS.put("release_descriptive_field_edit", Arrays.asList("name", "stage"));
        PREV_VALUE_CORRECTION_FIELDS.put("release_approval_level_edit", Arrays.asList("stage"));
        PREV_VALUE_CORRECTION_FIELDS.put("release_task_assign", Arrays.asList("stage", "title"));

        FIELD_TO_I18N = new HashMap<>();
        // Some keys here are upper-case or camel-case raw names, which this map matches exactly as
        // they appear in diff JSON.
        FIELD_TO_I18N.put("approval_level", "approval.level.label");
        FIELD_TO_I18N.put("approver", "sdp.approval.approver");
        FIELD_TO_I18N.put("comments", "sdp.approve.comments");
        FIELD_TO_I18N.put("APPROVED_BY_EMAIL", "approvalemail.action.byemail");
        FIELD_TO_I18N.put("change", "sdp.module.singularname.change");
        FIELD_TO_I18N.put("project", "sdp.project.heading.project");
        FIELD_TO_I18N.put("USER_VERIFIED_AS", "zia.approval.verifiedas");
        FIELD_TO_I18N.put("ZIA_PREDICTED_AS", "zia.approval.predictedas");
        FIELD_TO_I18N.put("APPROVAL_MAIL_CONTENT", "zia.approval.mailcontent");
        FIELD_TO_I18N.put("WF_Error", "sdp.common.error");
        FIELD_TO_I18N.put("cause", "workflow.execution.fail.cause");
        FIELD_TO_I18N.put("field", "workflow.execution.fail.field");
        FIELD_TO_I18N.put("errorCode", "workflow.execution.fail.errorcode");
        FIELD_TO_I18N.put("TaskID", "sdp.task.taskid");
        FIELD_TO_I18N.put("Title", "common.title");
        FIELD_TO_I18N.put("Action", "common.action");
        FIELD_TO_I18N.put("Result", "common.result");

        try {
            // The order of these calls matters only if one throws: the singletons after the
            // failing call are not fetched and stay null.
            releaseAPIUtil = ReleaseAPIUtil.getInstance();
            releaseUtil = ReleaseUtil.getInstance();
            releaseAuthUtil = ReleaseAuthUtil.getInstance();
            releaseAdminUtil = ReleaseAdminUtil.getInstance();
        } catch (Exception ex) {
            // Only the exception message is logged; the stack trace is not passed to the logger.
            LOGGER.log(Level.SEVERE, "Error getting instance of utils: ", ex.getMessage());  //No I18N
        }
    }

    /**
     * Registers "description" as a history column and reloads the shared static stage maps. This
     * runs on every instance creation and dereferences releaseAPIUtil, so it depends on the static
     * block having fetched it.
     */
    public ReleaseHandler(Entity entity) throws Exception {
        super(entity);
        historyColumns.put("description", "DESCRIPTION"); // No I18N
        stageHandlerMap = releaseAPIUtil.getStageHandlers();
        stageValidatorMap = releaseAPIUtil.getStageValidators();
    }

    /**
     * Returns true unconditionally, opting this entity into the base handler's newer UDF handling.
     */
    protected boolean isNewUDFFlow() {
        return Boolean.TRUE;
    }

    /**
     * Builds the base metainfo, then lets the COMMON stage handler add extra data and the
     * SUBMISSION stage handler mark fields non-editable. Both work on metainfoFields, which is the
     * same JSON object held inside metainfo, so their changes appear in the returned result
     * without copying.
     */
    @Override
    protected JSONObject getMetaInfoFor(APIRequest apiRequest) throws Exception {
        JSONObject metainfo = super.getMetaInfoFor(apiRequest);
        JSONObject metainfoFields = metainfo.getJSONObject("fields"); // No I18N
        stageHandlerMap.get(ReleaseAdminUtil.ReleaseStages.COMMON.getInternalName()).addAdditionalDataInMetaInfo(metainfoFields,apiRequest);
        stageHandlerMap.get(ReleaseAdminUtil.ReleaseStages.SUBMISSION.getInternalName()).setNonEditableForFields(metainfoFields,apiRequest);
        return metainfo;
    }

    /**
     * Checks are tried in a fixed order: fields of disabled modules are hidden, then context
     * exclusions, then two forced inclusions, and anything left goes to the base rule. An
     * exception in any check is printed and the base rule decides.
     */
    @Override
    protected boolean includeFieldInMetainfo(Field field, InputData inputData, NavigationInfo parentInfo) {
        try {
            String fieldName = field.getName();
            // Asset and CMDB fields, and "site" when sites are disabled, are hidden whatever the
            // context.
            if (("assets".equals(fieldName)) && !ServiceDeskUtil.getInstance().isModuleEnabled("Assets")) {
                return false;
            } else if (("configuration_items".equals(fieldName)) && !ServiceDeskUtil.getInstance().isModuleEnabled("CMDBModule")) {
                return false;
            } else if (("site").equals(fieldName) && !ServiceDeskUtil.getInstance().isSiteEnabled()) {
                return false;
            }
            // A null context param simply misses the exclusion map, since HashMap.containsKey
            // accepts null.
            String contextParam = inputData.getContextParam();
            if (METAINFO_FIELD_EXCLUSION_LIST.containsKey(contextParam) && METAINFO_FIELD_EXCLUSION_LIST.get(contextParam).contains(fieldName)) {
                return false;
            }
            // Example: in the list_view context the "tasks" field is included even if the base
            // rule would leave it out.
            if ("list_view".equals(inputData.getContextParam()) && "tasks".equals(fieldName)) {
                return true;
            } else if (!Arrays.asList("template", "history_filter", "list_view").contains(contextParam) && "release_descriptive_field".equals(field.getRefEntityName()) && !"descriptive_fields".equals(fieldName)) {
                return true;
            }
        } catch (Exception e) {
            // The error is printed and the field falls through to the base handler's decision, so
            // a failed check never forces a field out.
            e.printStackTrace();
        }

        return super.includeFieldInMetainfo(field, inputData, parentInfo);
    }

    /**
     * Extra child fields are exposed only when the input's "for" is
     * release_custom_trigger.criteria. Descriptive-field references expose "description", other
     * references expose "name", and the three role fields also expose email_id and is_vipuser. All
     * other cases defer to the base rule.
     */
    @Override
    protected boolean includeChildFields(Field field, Field childfield, InputData inputData) {
        if (inputData != null && inputData.getInputJSON() != null && inputData.getInputJSON().has("for")) {
            String forParam = inputData.getInputJSON().optString("for");
            if ("release_custom_trigger.criteria".equals(forParam)) {
                if (field.getRefEntity() != null) {
                    if ("release_descriptive_field".equalsIgnoreCase(field.getRefEntity().getName())) {
                        if ("description".equalsIgnoreCase(childfield.getName())) {
                            return true;
                        }
                    } else {
                        if ("name".equalsIgnoreCase(childfield.getName())) {
                            return true;
                        }
                    }
                }
                // This role check runs even when the field has no referenced entity, and its
                // result is OR-ed with the checks above.
                if (ReleaseAdminUtil.ReleaseRoles.RELEASE_REQUESTER.getInternalName().equals(field.getName()) || ReleaseAdminUtil.ReleaseRoles.RELEASE_ENGINEER.getInternalName().equals(field.getName()) || ReleaseAdminUtil.ReleaseRoles.RELEASE_MANAGER.getInternalName().equals(field.getName())) {
                    List<String> userSubFieldsList = Arrays.asList(new String[]{"email_id", "is_vipuser"});
                    if (userSubFieldsList.contains(childfield.getName())) {
                        return true;
                    }
                }
            }
        }
        return super.includeChildFields(field, childfield, inputData);
    }

    /**
     * Returns a new JSON object that is filled only for release_custom_trigger.criteria requests,
     * by ReleaseAPIUtil adding special criteria conditions for the field. Any exception, including
     * a request without inputData, is printed and the object built so far is returned.
     */
    protected JSONObject getCustomAttributesForField(Field field, boolean includeSubFields, APIRequest apiRequest) {
        JSONObject fieldInfo = new JSONObject();
        try {
            if (apiRequest != null) {
                InputData inputData = apiRequest.inputData;
                JSONObject inputJson = inputData.getInputJSON();
                if (inputJson != null) {
                    String forStr = inputJson.optString("for");
                    if ("release_custom_trigger.criteria".equals(forStr)) {
                        ReleaseAPIUtil.getInstance().appendSpecialCriteriaConditionsInMeta(field, fieldInfo);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return fieldInfo;
    }

    /**
     * Grants access outright for skipped policies, sub-requests, and metainfo or allowed_values
     * reads by users who can view the release. Otherwise the base check must pass first. Link
     * checks then go to ReleaseAPIUtil. Release requests follow the per-operation rules, and
     * subentities are checked by view rights or stage-wise, depending on which subentity they are.
     */
    @Override
    public boolean isAuthorized(AuthInfo info, JSONArray definedRoles, EntityBeanObject releaseBean, APIRequest apiRequest) throws Exception {
        String entityName = apiRequest.entity.getName();
        Long userId = apiRequest.userId;
        // canView is called only for the metainfo and allowed_values operations; for other
        // requests the other terms decide.
        if (apiRequest.requestPolicy.skipAuthorization || (("metainfo".equals(apiRequest.convenienceOperationName) || "allowed_values".equals(apiRequest.convenienceOperationName)) && releaseAuthUtil.canView(releaseBean, userId)) || apiRequest.isSubRequest()) {
            return true;
        }
        // A base denial is final; the release-specific checks below can only narrow access
        // further.
        boolean isAuthorized = super.isAuthorized(info, definedRoles, releaseBean, apiRequest);
        if (!isAuthorized) {
            return false;
        }
        if (info.isFromLinks()) {
            // For link checks ReleaseAPIUtil decides using the already granted base result.
            return releaseAPIUtil.handleLinks(info, releaseBean, apiRequest, isAuthorized);
        }

        // A partial bean that lacks deleted_time is reloaded with the fields authorization needs,
        // so the later checks see the stage, roles and trash state.
        if (releaseBean != null && releaseBean.optLong("id") > -1L && releaseBean.isPartialObject() && !releaseBean.has("deleted_time")) {
            releaseBean = releaseUtil.loadFieldsReqForAuthorizeIntoBean(releaseBean);
        }
        EntityOperation operation = apiRequest.operation;
        // For ADD there is no old bean, so an empty one stands in and every oldBean.has() check
        // below returns false.
        EntityBeanObject oldBean = info.oldBean != null ? info.oldBean : EntityBeanObject.getNewBeanObject(Entity.getByName(entityName));

        Set<String> userGivenFields = new HashSet<>();
        ArrayList<String> stagesToBeAuthorized = new ArrayList<>();
        Long templateId = null;

        if (entityName.equals("release")) {
            // Convenience operations, GET and DELETE on a release are decided by ReleaseAuthUtil
            // and return at once.
            if (apiRequest.convenienceOperationName != null) {
                return releaseAuthUtil.checkAuthForConveniceOperation(info, releaseBean, userId, apiRequest);
            } else if (EntityOperation.GET.equals(operation)) {
                return releaseAuthUtil.canView(releaseBean, userId);
            } else if (EntityOperation.DELETE.equals(operation)) {
                return releaseAuthUtil.canDeleteRelease(releaseBean, userId);
            }

            if (operation.equals(EntityOperation.ADD)) {
                // The template and stage/status are filled and validated before keySet is read, so
                // a template defaulted here counts as a user-given field.
                fillAndCheckTemplateEntity(releaseBean, oldBean, apiRequest);
                checkAndAuthorizeRelDefaultFields(releaseBean, oldBean, apiRequest);
                userGivenFields = new HashSet<>(releaseBean.keySet());
                templateId = releaseBean.optJSONObject("template").optLong("id"); // No I18N
                // For ADD the stages are computed only so the USER_GIVEN_STAGES transient is set
                // for later steps; creation then returns true without any stage-wise check.
                fetchRelStagesFromFields(templateId, releaseBean, userGivenFields, apiRequest);
                return true;

            } else if (operation.equals(EntityOperation.UPDATE)) {
                fillAndCheckTemplateEntity(releaseBean, oldBean, apiRequest);
                checkAndAuthorizeRelDefaultFields(releaseBean, oldBean, apiRequest);
                userGivenFields = new HashSet<>(releaseBean.keySet());
                // On UPDATE the template comes from the input if given, else from the stored
                // release, so stages are worked out against the template the release will end up
                // with.
                templateId = releaseBean.has("template") ? releaseBean.optJSONObject("template").optLong("id") : oldBean.getEntityBeanObject("template").getId(); // No I18N   
                stagesToBeAuthorized = fetchRelStagesFromFields(templateId, releaseBean, userGivenFields, apiRequest);
            }
            // For an operation that is neither ADD nor UPDATE, the stage list is still empty here
            // and no stage handler is consulted.
            isAuthorized = handleStageWiseAuthorisation(templateId, stagesToBeAuthorized, oldBean, apiRequest);

        } else { //SubEntities
            // The parent release bean is kept as a request transient for the subentity's later
            // processing.
            apiRequest.setTransientValue("PARENT_RELEASE_JSON", releaseBean); // No I18N
            String parentEntName = (apiRequest.navigationInfo != null) ? apiRequest.navigationInfo.getParentEntity().getName() : null;
            // The original operation is tested, so reads of a subentity need only view rights on
            // the parent release.
            if (EntityOperation.GET.equals(info.originalEntityOperation)) {
                isAuthorized = releaseAuthUtil.canView(releaseBean, userId);

            } else if (STAGE_SPECIFIC_SUBENTITIES.contains(entityName) || (("attachment".equals(entityName) || "media".equals(entityName)) && "release".equals(parentEntName))) { // No I18N
                if (entityName.equals("release_to_release_role") && EntityOperation.DELETE.equals(operation)) {
                    // Deleting a role mapping is first checked by the COMMON validator, which may
                    // throw and abort the request.
                    stageValidatorMap.get(ReleaseAdminUtil.ReleaseStages.COMMON.getInternalName()).validateSubEntityDeletion(releaseBean, apiRequest, info);
                }
                // Example: release_to_release_role becomes "roles" and attachment becomes
                // "attachments", while "media" stays "media" and must appear in a layout list to
                // select a stage.
                userGivenFields.add(ENTITY_FIELD_MAP.getOrDefault(entityName, entityName));
                LOGGER.log(Level.FINE, "authorization for subentity : {0}", entityName); // No I18N
                // Media or attachment uploads without a parent release bean depend only on the
                // CreateReleases role.
                if (releaseBean == null && (entityName.equals("media") || (entityName.equals("attachment") && "upload".equals(apiRequest.convenienceOperationName)))) {
                    return apiRequest.isUserInRole("CreateReleases");
                }
                templateId = releaseBean.optJSONObject("template").optLong("id"); // No I18N

                // Stage handlers get the parent release bean, not an old copy of the subentity.
                stagesToBeAuthorized = fetchRelStagesFromFields(templateId, releaseBean, userGivenFields, apiRequest);
                isAuthorized = handleStageWiseAuthorisation(templateId, stagesToBeAuthorized, releaseBean, apiRequest);
            } else {
                // Any other subentity under a release needs only view rights on the release.
                isAuthorized = releaseAuthUtil.canView(releaseBean, userId);
            }

        }
        return isAuthorized;
    }

    @Override
    protected void handleDelete(DataObject entityDO, APIRequest apiRequest, EntityBeanObject entityJSON) throws DataAccessException, Exception {
        // Adds no release logic; deletion runs through the base handler.
        super.handleDelete(entityDO, apiRequest, entityJSON);
    }

    @Override
    protected void populateSystemLog(EntityBeanObject resultJSON, EntityOperation operation, Map<String, FieldDiff> fieldDiff) {
        // Only DELETE gets a system log entry; all other operations return at once.
        if (!operation.equals(EntityOperation.DELETE)) {// system log is populated only for delete
            return;
        }
        LOGGER.log(Level.FINE, "System Log populated for Release {0}", new Object[]{operation.name()}); // No I18N
        super.populateSystemLog(resultJSON, operation, fieldDiff);
    }

    /**
     * Drops diffs that should not appear in release history: short_description, the three role
     * fields, and any field whose name ends in updated_on, updated_by or deleted_time.
     */
    @Override
    protected List<FieldDiff> getDiff(DataObject olddo, DataObject newdo) throws Exception {
        List<FieldDiff> diffs = super.getDiff(olddo, newdo);
        List<FieldDiff> toRemove = new ArrayList<>();
        for (FieldDiff diff : diffs) {
            String fieldName = diff.getFieldOrColName();
            if (fieldName.equals("short_description") || fieldName.endsWith("updated_on") || fieldName.endsWith("updated_by") || fieldName.endsWith("deleted_time") ||
                    fieldName.equals("release_manager") || fieldName.equals("release_requester") || fieldName.equals("release_engineer")) {
                // Matches are collected first and removed after the loop, because removing from
                // the list while iterating it would throw ConcurrentModificationException.
                toRemove.add(diff);
            }
        }
        diffs.removeAll(toRemove);
        return diffs;
    }

    @Override
    public void applyScopingRulesForSelectQuery(SelectQuery query, APIRequest apiRequest) throws Exception {
        // Row scoping for release lists is decided entirely by ReleaseAuthUtil for the requesting
        // user.
        releaseAuthUtil.applyScopingRulesForSelectQuery(query, apiRequest.userId);
    }

    @Override
    public APIResult handleOperation(APIRequest apiRequest) throws SDPAPIException, Exception {
        String convenienceOperatiton = apiRequest.convenienceOperationName;
        // Example: if CONV_OPER_TO_HANDLER_MAP maps an operation name to a stage's internal name,
        // that stage's handler runs the operation. Unmapped or absent convenience names take the
        // default path.
        if (convenienceOperatiton != null && ReleaseAPIUtil.CONV_OPER_TO_HANDLER_MAP.containsKey(convenienceOperatiton)) {
            String convOpStageName = ReleaseAPIUtil.CONV_OPER_TO_HANDLER_MAP.get(convenienceOperatiton);
            return stageHandlerMap.get(convOpStageName).handleconvenienceOperation(apiRequest, convenienceOperatiton);
        }
        return super.handleOperation(apiRequest);
    }

    @Override
    protected DataObject convertToDO(APIRequest apiRequest) throws Exception {
        String entityName = apiRequest.entity.getName();
        // The release listener sees the DO built from input before it is saved, and the same DO is
        // kept as the RELEASE_DO transient for later steps of the request. Subentities skip both.
        DataObject releasDO = super.convertToDO(apiRequest);
        if (entityName.equals("release")) {
            ReleaseListener.beforeDBEvent(apiRequest, releasDO);
            apiRequest.setTransientValue("RELEASE_DO", releasDO); // No I18N
        }

        return releasDO;
    }

    @Override
    protected void updateDOForEdit(APIRequest apiRequest, DataObject dobj) throws Exception {
        super.updateDOForEdit(apiRequest, dobj);
        // Unlike convertToDO, this runs the listener for every entity handled here, with no check
        // on the entity name.
        ReleaseListener.beforeDBEvent(apiRequest, dobj);
    }

    /**
     * Adds "template" to an explicit required-fields list for the select, then puts the caller's
     * original list back. Example: ["title"] is selected as ["title", "template"] and the ListInfo
     * ends with ["title"] again. A null list is left as it is.
     */
    @Override
    protected void addSelectColumnsToSelectQuery(SelectQuery query, ListInfo input) throws Exception {
        List<String> requiredFields = input.getRequiredFields();
        if (requiredFields != null && !requiredFields.contains("template")) {
            List<String> modifiedRequiredFields = new ArrayList<>(requiredFields);
            modifiedRequiredFields.add("template"); // No i18n
            input.setFieldsRequired(modifiedRequiredFields);
        }
        super.addSelectColumnsToSelectQuery(query, input);
        input.setFieldsRequired(requiredFields);
    }

    /**
     * Narrows allowed values by the referring field: stage, status, release manager, site and
     * template each get their own criteria. Requests by the system user skip all of it. Every path
     * ends in the base handler's own narrowing.
     */
    @Override
    protected Criteria modifyCriteriaForReferEntityAllowedValues(Criteria baseCrit, Entity referEnt, Long id, Field referringField, Object referEntData, Object currentValueInDB, ArrayList<Join> joins, APIRequest apiRequest) throws Exception{
        
        String referringFieldName = referringField.getName();
        if(!apiRequest.userId.equals(ServiceDeskUtil.getInstance().getSystemUser())){
        
        // For an existing release, a user who is not its release manager may pick only the current
        // stage. A release manager, or a request without an id, gets the unnarrowed list.
        if("stage".equals(referringFieldName)){ // No I18N
            if(id != null){
                EntityBeanObject releaseObj = releaseUtil.getReleaseBeanWithReqFields(id, Collections.singletonList(ReleaseAdminUtil.ReleaseRoles.RELEASE_MANAGER.getInternalName()));
                if(releaseObj == null){
                    throw new SDPAPIException(4002);
                }
                // With no manager assigned relMgrID is null, the equals check fails, and the user
                // is narrowed to the current stage.
                Long relMgrID = (releaseObj.optJSONObject(ReleaseAdminUtil.ReleaseRoles.RELEASE_MANAGER.getInternalName())) != null ?Long.valueOf(releaseObj.optJSONObject(ReleaseAdminUtil.ReleaseRoles.RELEASE_MANAGER.getInternalName()).optLong("id")) : null;
                if(!apiRequest.userId.equals(relMgrID)){
                    // The stage check creates the criteria itself when baseCrit is null, while
                    // several later branches call and() on baseCrit directly.
                    Criteria critCurrentStatus = new Criteria(Column.getColumn("ReleaseStageDefinition", "STAGEID"), Long.valueOf(releaseObj.getJSONObject("stage").getLong("id")), 0); // No I18N
                    baseCrit = baseCrit!=null?baseCrit.and(critCurrentStatus):critCurrentStatus;
                }
            }
            LOGGER.log(Level.FINE,"Release Stage Criteria : {0}", baseCrit); // No I18N
        } else if("status".equals(referringFieldName)){ // No I18N
            if(id != null){
                EntityBeanObject releaseObj = releaseUtil.getReleaseBeanWithReqFields(id);
                if(releaseObj == null){
                    throw new SDPAPIException(4002);
                }
                Long stageId = releaseObj.getEntityBeanObject("stage").getId(); // No I18N
                if(!ServiceDeskUtil.getInstance().getRolesForUser().contains("SDReleaseManager")){
                    Criteria critCurrentStage = new Criteria(new Column("ReleaseStageBasedStatus", "STAGEID"), stageId, 0); // No I18N
                
                    long statusId = releaseObj.getJSONObject("status").getLong("id"); // No I18N
                    Criteria critCurrentStatus = new Criteria(Column.getColumn("ReleaseStageBasedStatus", "STATUSID"), Long.valueOf(statusId), 0); // No I18N

                    // Approvers may pick the current status or any status of the current stage.
                    // Stage editors get the current status, or current-stage statuses whose type
                    // is matched against COMPLETED_STATUS_TYPES. Everyone else keeps the current
                    // status.
                    if(!releaseAuthUtil.canApprove(releaseObj, apiRequest.userId, stageId)){
                        // The stage edit check uses ServiceDeskUtil's current user id, not
                        // apiRequest.userId as the approval check does.
                        if(releaseAuthUtil.canEditStage(releaseObj, stageId, ServiceDeskUtil.getInstance().getUserId())){
                            Criteria critNonapproveStatus = new Criteria(Column.getColumn("ReleaseStageBasedStatus", "STATUSTYPE"),ReleaseConstants.COMPLETED_STATUS_TYPES , 9); // No I18N
                            // When the input names a template, that template's default status is
                            // added as an allowed alternative.
                            if(apiRequest.inputData.getBeanObjectInInput() != null && apiRequest.inputData.getBeanObjectInInput().has("template")){ // No i18n
                                JSONObject templateObj =  apiRequest.inputData.getBeanObjectInInput().optJSONObject("template"); // No i18n
                                HashMap templateProperties = releaseAdminUtil.getTemplatePropertiesAsMap(templateObj.getLong("id")); // No i18n
                                JSONObject defaultValueJSON = (JSONObject)templateProperties.get("DEFAULT_TEMPLATE_VALUES_FIELDS"); // No i18n
                                critNonapproveStatus = critNonapproveStatus.or(new Criteria(Column.getColumn("ReleaseStageBasedStatus", "STATUSID"), Long.valueOf(defaultValueJSON.optJSONObject("status").optLong("id")), 0)); // No i18n
                            }
                            // Combines as current status OR (current stage AND the
                            // type-or-default-status alternatives).
                            baseCrit = baseCrit.and(critCurrentStatus.or(critCurrentStage.and(critNonapproveStatus)));
                        } else {
                            baseCrit = baseCrit.and(critCurrentStatus);
                        }
                    } else {
                        baseCrit = baseCrit.and(critCurrentStatus.or(critCurrentStage));
                    }
                }
            } else {
                // With no release id, only the add/edit form, the status form and the template
                // contexts are narrowed for non-managers, using the same status-type test and
                // template default as above.
                String forParam = apiRequest.inputData.getContextParam();
                if(!ServiceDeskUtil.getInstance().getRolesForUser().contains("SDReleaseManager") && Arrays.asList("release_add_edit_form", "release_detail_status_form", "release_template").contains(forParam)) { // No i18n
                    Criteria nonapproveCriteria = new Criteria(Column.getColumn("ReleaseStageBasedStatus", "STATUSTYPE"),ReleaseConstants.COMPLETED_STATUS_TYPES , 9); // No I18N
                    if(apiRequest.inputData.getBeanObjectInInput() != null && apiRequest.inputData.getBeanObjectInInput().has("template")){ // No i18n
                        JSONObject templateObj =  apiRequest.inputData.getBeanObjectInInput().optJSONObject("template"); // No i18n
                        HashMap templateProperties = releaseAdminUtil.getTemplatePropertiesAsMap(templateObj.getLong("id")); // No i18n
                        JSONObject defaultValueJSON = (JSONObject)templateProperties.get("DEFAULT_TEMPLATE_VALUES_FIELDS"); // No i18n
                        nonapproveCriteria = nonapproveCriteria.or(new Criteria(Column.getColumn("ReleaseStageBasedStatus", "STATUSID"), Long.valueOf(defaultValueJSON.optJSONObject("status").optLong("id")), 0)); // No i18n
                    }
                    baseCrit = baseCrit != null?baseCrit.and(nonapproveCriteria):nonapproveCriteria;
                }
                
            }
            LOGGER.log(Level.FINE,"Release Status Criteria : {0}", baseCrit); // No I18N
        } else if(ReleaseAdminUtil.ReleaseRoles.RELEASE_MANAGER.getInternalName().equals(referringFieldName)){
            // Joins account to role so that only accounts holding the SDReleaseManager role are
            // offered as release manager.
            joins.add(new Join("AaaAccount", "SDAuthorizedRole", new String[]{"ACCOUNT_ID"}, new String[]{"ACCOUNT_ID"}, 1)); //No i18n
            joins.add(new Join("SDAuthorizedRole", "AaaRole", new String[]{"ROLE_ID"}, new String[]{"ROLE_ID"}, 1)); //No i18n
            Criteria criteria = new Criteria(Column.getColumn("AaaRole","NAME"), "SDReleaseManager", 0); //No i18n
            baseCrit = baseCrit.and(criteria);
        } else if("site".equals(referringFieldName)){
            // Site choices are narrowed by the SUBMISSION stage handler.
            baseCrit = stageHandlerMap.get(ReleaseAdminUtil.ReleaseStages.SUBMISSION.getInternalName()).modifyCriteriaForReferEntityAllowedValues(baseCrit, referEnt, id, referringField, referEntData, currentValueInDB, joins, apiRequest);
        } else if("template".equals(referringFieldName)) { //No i18n
            // Templates are limited to those whose ENTITY_ID is the release module's id.
            Criteria releaseCriteria = new Criteria(Column.getColumn("TemplateDefinition","ENTITY_ID"), CustomModuleUtil.getModuleDetails("release").getId(), 0); //No i18n
            baseCrit = baseCrit.and(releaseCriteria);
        }
    }
        // Reached for every field, including the system user and fields with no rule above.
        return super.modifyCriteriaForReferEntityAllowedValues(baseCrit, referEnt, id, referringField, referEntData, currentValueInDB, joins, apiRequest);    
    }
     
    @Override
    protected JSONArray getLinks(Long eid, APIRequest apiRequest, EntityBeanObject releaseBean, boolean forListView, List<String> includeList) throws Exception {
        // Starts from the base links. For a saved release not in trash, it adds close_completed
        // and close_cancelled variants of the first "close" PUT link, each with a display name of
        // the form close-stage name, " - ", status name.
        JSONArray links = super.getLinks(eid, apiRequest, releaseBean, forListView, includeList);
        if (eid != null && !isTrashedInstance(releaseBean)) {
            for (Object links1 : links) {
                JSONObject linkJSON = (JSONObject) links1;
                if ("close".equals(linkJSON.optString("name")) && "put".equals(linkJSON.optString("method"))) {
                    JSONObject tempObject = null;
                    EntityBeanObject closeStageEOB = releaseAdminUtil.getStageDetailsByInternalName(ReleaseAdminUtil.ReleaseStages.CLOSE.getInternalName());
                    EntityBeanObject completedStatusEOB = releaseAdminUtil.getStatusPartialDataByStageIdFromCache(closeStageEOB.getId(), "completed", "internal_name"); // No I18N
                    EntityBeanObject cancelledStatusEOB = releaseAdminUtil.getStatusPartialDataByStageIdFromCache(closeStageEOB.getId(), "cancelled", "internal_name"); // No I18N
                    // The release's status is filled into the bean if missing, and then compared
                    // by id with the close stage's completed and cancelled statuses.
                    long statusId = ((EntityBeanObject)releaseUtil.checkAndFillReleaseSubEntitiesInBean(releaseBean, "status")).getId();
                    boolean isCloseCompleted = statusId == completedStatusEOB.getLong("id");
                    boolean isCloseCancelled = statusId == cancelledStatusEOB.getLong("id");
                    // Example: a release already closed as completed gets no close_completed link,
                    // and gets close_cancelled only if ReleaseAuthUtil counts the user as a super
                    // user.
                    if (!isCloseCompleted) {
                        tempObject = apiRequest.er.getLinkAsObject("close_completed", linkJSON.optString("href"), linkJSON.optString("method")); // No I18N
                        tempObject.put("display_name", closeStageEOB.getString("name") + " - " + completedStatusEOB.getString("name"));
                        links.put(tempObject);
                    }
                    if (!isCloseCancelled && (releaseAuthUtil.isSuperUser(releaseBean, apiRequest.userId) || !isCloseCompleted)) {
                        tempObject = apiRequest.er.getLinkAsObject("close_cancelled", linkJSON.optString("href"), linkJSON.optString("method")); // No I18N
                        tempObject.put("display_name", closeStageEOB.getString("name") + " - " + cancelledStatusEOB.getString("name"));
                        links.put(tempObject);
                    }
                    // Only the first matching close link is expanded. Stopping here also keeps the
                    // loop from visiting the links it has just appended.
                    break;
                }
            }
        }
        return links;
    }

    /**
     * Returns, in template stage order, the stages whose layout fields appear among the given
     * field names, and stores the result as the USER_GIVEN_STAGES transient. COMMON is chosen on
     * release ADD, when "roles" is given, or when any "general" layout field is given.
     */
    private ArrayList<String> fetchRelStagesFromFields(Long templateId, EntityBeanObject releaseBean, Set userGivenFields, APIRequest apiRequest) throws Exception {
        ArrayList<String> userGivenStages = new ArrayList<>();
        // A null bean yields an empty list and leaves the transient unset.
        if (releaseBean == null) {
            return userGivenStages;
        }
        
        String entityName = apiRequest.entity.getName();
        HashMap templateProperties = releaseAdminUtil.getTemplatePropertiesAsMap(templateId);
        LinkedHashMap layoutWiseFieldList = (LinkedHashMap) templateProperties.get("LAYOUT_WISE_FIELDS"); // No I18N
        LinkedHashMap stageMap = (LinkedHashMap) templateProperties.get("STAGEDEFINITION_MAP"); // No I18N
        // STAGEDEFINITION_MAP is a LinkedHashMap, so stages come out in template definition order
        // and authorization visits them in that order.
        Iterator stageItr = stageMap.keySet().iterator();
        while (stageItr.hasNext()) {
            String stageName = (String) stageItr.next();
            if (stageName.equals(ReleaseAdminUtil.ReleaseStages.COMMON.getInternalName())) {
                if (((EntityOperation.ADD.equals(apiRequest.operation) && "release".equals(entityName)) || (userGivenFields != null && (userGivenFields.contains("roles") || !Collections.disjoint((ArrayList<String>) layoutWiseFieldList.get("general"), userGivenFields))))) { // no i18n
                    userGivenStages.add(stageName);
                }
                continue;
            }
            // Example: if the template's layout lists "roll_out_plan" under some stage and the
            // input contains roll_out_plan, that stage is added. A stage with an empty layout list
            // is never added.
            ArrayList stageFields = new ArrayList((ArrayList<String>) layoutWiseFieldList.get(stageName));
            if (stageFields.size() > 0 && !Collections.disjoint(stageFields, userGivenFields)) {
                userGivenStages.add(stageName);
            }
        }
        apiRequest.setTransientValue("USER_GIVEN_STAGES", userGivenStages); // No I18N
        LOGGER.log(Level.INFO, "User given stages : {0}", userGivenStages);
        return userGivenStages;
    }

    /**
     * Asks each chosen stage's handler, with that stage's definition from the template and the old
     * release bean, and stops at the first denial. An empty stage list returns true.
     */
    private boolean handleStageWiseAuthorisation(Long templateId, ArrayList<String> stagesToBeAuthorized, EntityBeanObject oldReleaseBean, APIRequest apiRequest) throws Exception {
        boolean isAuthorized = true;
        LinkedHashMap stageMap = (LinkedHashMap) releaseAdminUtil.getTemplatePropertiesAsMap(templateId).get("STAGEDEFINITION_MAP"); // No I18N
        for (String stgName : stagesToBeAuthorized) {
            ReleaseBaseHandler stageInstance = stageHandlerMap.get(stgName);
            JSONObject stageJSON = (JSONObject) stageMap.get(stgName);
            isAuthorized = stageInstance.isAuthorized(stageJSON, oldReleaseBean, apiRequest);
            if (!isAuthorized) {
                LOGGER.log(Level.FINE, "isAuthorized permission failed for the stage: {0}", stgName); // no i18n
                return false;
            }
        }
        return isAuthorized;
    }

    private void fillAndCheckTemplateEntity(EntityBeanObject releaseBean, EntityBeanObject oldBean, APIRequest apiRequest) throws Exception {
        EntityOperation operation = apiRequest.operation;
        //Check in Update Flow
        if (EntityOperation.UPDATE.equals(operation) && releaseBean != null && !releaseBean.keySet().contains("template")) {
            // An UPDATE that does not mention template leaves it untouched and skips all checks
            // below.
            return;
        } else if (releaseBean != null && releaseBean.has("template") && (releaseBean.isNull("template") || releaseBean.optJSONObject("template").length() == 0)) {
            // A template key that is present but null or empty is rejected, for both ADD and
            // UPDATE.
            throw new SDPAPIException(4001, "template");
        }

        //Check in Add Flow
        if (EntityOperation.ADD.equals(operation) && releaseBean != null && !releaseBean.has("template")) {
            // On ADD without a template, the default release template is merged in and returned
            // without allowed-value validation.
            Entity entity = Entity.getByName(releaseBean.getEntityOrRelationName());
            TemplateBean templateBean = TemplateUtil.getDefaultTemplate(Entity.getByName("release_template"), "release"); // No I18N
            EntityBeanObject template_obj = EntityBeanUtil.getTempObject(entity.getName(), templateBean.getId());
            releaseBean.merge(new JSONObject().put("template", template_obj)); // No I18N
            return;
        }

        // Validate the given template
        if (releaseBean != null && releaseBean.has("template")) { // No I18N
            // For ADD the empty old bean gives null here, so no current value is passed to the
            // lookup.
            Long currentTemplateId = oldBean.has("template") ? oldBean.getEntityBeanObject("template").getId() : null; // No I18N
            JSONObject templateObj = releaseBean.getEntityBeanObject("template");
            if(!templateObj.has("id")){ // No i18n
              // A template given without an id gets the release module id attached before it is
              // resolved against allowed values.
              templateObj.put("module", new JSONObject().put("id", CustomModuleUtil.getModuleDetails("release").getId())); // No i18n
            }
            // Resolves the given template to an id using the same allowed-value rules as the
            // template field, which for non-system users are limited to release templates.
            Long templateId = APIFrameworkUtil.checkAllowedValueAndGetId(this.entity, EntityFields.getFieldByName(this.entity, "template"), apiRequest.entityId, templateObj, currentTemplateId);
            if (templateId == null) {
                throw new SDPAPIException(4001, "template");
            } else {
                // The resolved id is written back as a string, so later code can read template.id
                // from the bean.
                releaseBean.merge(new JSONObject().put("template", templateObj.put("id", templateId.toString()))); // No I18N
            }
        }
    }

    /**
     * Validates stage and status on ADD, and on UPDATE when either is given. Each must resolve
     * through allowed values. A missing stage is copied from the stored release, and a status
     * given with a stage is replaced by cached status data and checked against that stage.
     */
    private void checkAndAuthorizeRelDefaultFields(EntityBeanObject releaseBean, EntityBeanObject oldBean, APIRequest apiRequest) throws Exception {
        EntityOperation operation = apiRequest.operation;
        Long userId = apiRequest.userId;

        // On ADD, stage and status must be given together or not at all. Example: input with a
        // stage but no status fails with both field names.
        if(operation.equals(EntityOperation.ADD) && ((releaseBean.has("stage")) ^ (releaseBean.has("status")))){ // No i18n
            throw new SDPAPIException(4012, Arrays.asList("stage","status")); // No i18n
        }

        if (operation.equals(EntityOperation.ADD) || (operation.equals(EntityOperation.UPDATE) && releaseBean != null && (releaseBean.keySet().contains("stage") || releaseBean.keySet().contains("status")))) {
            // A present but null or empty stage or status object is rejected before any lookup.
            if (releaseBean.has("stage") && (releaseBean.isNull("stage") || releaseBean.optJSONObject("stage").length() == 0)) { // No i18n
                throw new SDPAPIException(4001, "stage");
            }

            if (releaseBean.has("status") && (releaseBean.isNull("status") || releaseBean.optJSONObject("status").length() == 0)) { // No i18n
                throw new SDPAPIException(4001, "status");
            }


            Long currentStageId = oldBean.has("stage") ? oldBean.getEntityBeanObject("stage").getId() : null; // No I18N
            EntityBeanObject stageObj = releaseBean.getEntityBeanObject("stage");

            if (stageObj != null) {
                // The stage id is resolved against allowed values, which for non-system users may
                // be limited to the current stage.
                Long stageId = APIFrameworkUtil.checkAllowedValueAndGetId(entity, EntityFields.getFieldByName(entity, "stage"), apiRequest.entityId, stageObj, currentStageId);
                // A stage given without an id (for example by name) gets the resolved id as a
                // string and is marked partial.
                if (!stageObj.has("id")) {
                    stageObj.put("id", stageId.toString()); // No I18N
                    stageObj.setPartialObject(true);
                }
            } else {
                // With no stage in the input, the stored stage is merged in, so stage-dependent
                // code later in the request sees a stage.
                JSONObject tempObj = oldBean.getEntityBeanObject("stage");
                releaseBean.merge(new JSONObject().put("stage", tempObj));  // No I18N 
            }

            Long currentStatusId = oldBean.has("status") ? oldBean.getEntityBeanObject("status").getId() : null; // No I18N
            EntityBeanObject statusObj = releaseBean.getEntityBeanObject("status");
            if (statusObj != null) {
                Long statusId = APIFrameworkUtil.checkAllowedValueAndGetId(entity, EntityFields.getFieldByName(entity, "status"), apiRequest.entityId, statusObj, currentStatusId);
                // The stage/status pairing check runs only when the input itself carried a stage;
                // stageObj stays null when the stage was copied from the stored release.
                if (statusId != null && stageObj != null) {
                    // The input status is replaced by cached partial data for the resolved id
                    // before validation.
                    statusObj = releaseAdminUtil.getStatusPartialDataFromCache(statusId, "id"); //No i18n
                    releaseBean.merge(new JSONObject().put("status", statusObj));
                    //Validate that the status belongs to the stage
                    releaseUtil.validateReleaseStageStatus(null, releaseBean);
                }
            }
        }
    }

    protected boolean isTrashable() {
        // Releases are moved to trash rather than removed, through handleTrash.
        return true;
    }

    /**
     * A null bean is not trashed. A saved release bean without deleted_time is reloaded first, so
     * ReleaseUtil.isTrashed sees the field.
     */
    protected boolean isTrashedInstance(EntityBeanObject ebo) {
        if (ebo == null) {
            return false;
        }
        if (ebo.optLong("id") > 0 && !(ebo.has("deleted_time"))) {// load deleted_time when it is missing in the bean
            ebo = releaseUtil.loadFieldsReqForAuthorizeIntoBean(ebo);
        }
        return releaseUtil.isTrashed(ebo);
    }

    /**
     * Returns the Criteria for getting the trash entities
     *
     * @param excludeTrashCriteria false - when the intention is to get deleted
     * true - when the intention is to get not deleted
     * @return criteria on the deleted time of the release
     */
    protected Criteria getCriteriaForTrashEntities(boolean excludeTrashCriteria) {
        // Both branches compare ReleaseDetails.DELETEDTIME with null; only the comparator constant
        // passed differs.
        if (excludeTrashCriteria) {
            return new Criteria(Column.getColumn("ReleaseDetails", "DELETEDTIME"), null, 0);
        }
        return new Criteria(Column.getColumn("ReleaseDetails", "DELETEDTIME"), null, 1);
    }

    @Override
    protected JSONArray getNonEditableFields(Long eid, EntityBeanObject releaseBean, String oper) {
        // The SUBMISSION stage handler gets the base list and returns the final list, which may
        // add stage-based fields.
        JSONArray nonEditableFields = super.getNonEditableFields(eid, releaseBean, oper);
        nonEditableFields = stageHandlerMap.get(ReleaseAdminUtil.ReleaseStages.SUBMISSION.getInternalName()).getStageWiseNonEditableFields(eid,releaseBean, oper,nonEditableFields);
        return nonEditableFields;
    }

    /**
     * For each id, sets DELETEDTIME to the current time when trashing or to null when restoring,
     * then records history, saves the row, trashes or recovers the release's reminders, and writes
     * a system log line. A failure for one id is added to that id's messages and the loop moves
     * on.
     */
    @Override
    protected void handleTrash(Map<Long, Pair<EntityBeanObject, DataObject>> entityData, Map<Long, EntityMessages> entitymessages, APIRequest request, boolean moveToTrash) throws Exception {
        Long deletedTime = null;
        for (Long id : entityData.keySet()) {
            try {
                if (moveToTrash) {
                    // The timestamp is taken per release, so a batch trash may stamp slightly
                    // different times. On restore it stays null.
                    deletedTime = System.currentTimeMillis();
                }
                Pair<EntityBeanObject, DataObject> pair = entityData.get(id);
                DataObject dObj = pair.getValue();
                // The row is edited on a clone so that history can compare the untouched original
                // with the new state.
                DataObject newObj = (DataObject) dObj.clone();
                Row release = newObj.getFirstRow("ReleaseDetails");
                release.set("DELETEDTIME", deletedTime);
                newObj.updateRow(release);
                Long releaseId = release.getLong("RELEASEID");
                String title = release.getString("TITLE");

                // History is written before the update is saved. If the update then throws, the
                // failure is recorded for this id and its remaining steps are skipped.
                addHistoryForOperation(id, moveToTrash ? "move_to_trash" : "restore_from_trash", null, newObj, dObj, request.navigationInfo, null, null); // No I18N
                ResourcesUtil.getInstance().update(newObj);
                ReminderAPIUtil.getInstance().trashOrRecoverRemindersAssociatedToModule("release", id, moveToTrash); // No I18N

                if (moveToTrash) {
                    ServiceDeskUtil.getInstance().populateSystemLog("Release", "", "User: " + ServiceDeskUtil.getInstance().getUserName() + " moved the Release to trash: Release ID: " + releaseId + " Title: " + title, "", 2, 3);
                } else {
                    ServiceDeskUtil.getInstance().populateSystemLog("Release", "", "User: " + ServiceDeskUtil.getInstance().getUserName() + " restored the Release from trash: Release ID: " + releaseId + " Title: " + title, "", 2, 2);
                }

            } catch (Exception ex) {
                EntityMessages em = entitymessages.get(id);
                em.addFailure(ex);
                LOGGER.log(Level.SEVERE, ex.getMessage(), ex);
            }
        }
    }

    /**
     * Operation names ending in "releasetask" become entity name plus "_add", "_edit" or
     * "_delete". Example: "ADD_releasetask" on an entity named release_task gives
     * "release_task_add". If none of ADD, UPDATE or DELETE appears, the result ends with a bare
     * underscore.
     */
    @Override
    protected String getOperationNameForHistory(Entity entityObj, String operation, Map<String, Long> entityIDMap) {
        if (operation.endsWith("releasetask")) { // No I18N
            String operationName = "";
            if (operation.contains("ADD")) { // No I18N
                operationName = "add"; // No I18N
            } else if (operation.contains("UPDATE")) { // No I18N
                operationName = "edit"; // No I18N
            } else if (operation.contains("DELETE")) { // No I18N
                operationName = "delete"; // No I18N
            }
            return entityObj.getName() + "_" + operationName; // No I18N
        } else {
            return operation;
        }
    }

    @Override
    protected Object getNameForReferEntity(Object value, Field field) throws Exception {
        // Reference values are returned as they are; the base handler's name lookup is not used.
        return value;
    }

    @Override
    protected JSONObject transformHistoryDiffJson(JSONObject histDiff) throws Exception {
        JSONObject modifiedHistDiff = super.transformHistoryDiffJson(histDiff);
        String fieldName = modifiedHistDiff.getJSONObject("field").getString("name"); // No I18N
        // A display name already set by the base transform is kept; only known fields that lack
        // one get a localised label.
        if(FIELD_TO_I18N.containsKey(fieldName) && !modifiedHistDiff.getJSONObject("field").has("display_name")) { // No i18n
            modifiedHistDiff.getJSONObject("field").put("display_name", SDPAPIUtil.getI18NString(FIELD_TO_I18N.get(fieldName))); // No i18n
        }
        return modifiedHistDiff;
    }

    @Override
    protected List<FieldDiff> addHistoryForOperation(Object id, String operation, String desc, DataObject newdo, DataObject olddo, NavigationInfo info, EntityBeanObject oldBean, EntityBeanObject newBean) throws Exception {
        APIRequest apiRequest = APIContext.getAPIRequest();
        // Changes made by workflows replace any given description with the history.byworkflow key.
        if (apiRequest!= null && Boolean.TRUE.equals(apiRequest.getTransientValue("fromWorkflow"))) { // No i18n
            desc = "history.byworkflow"; // No i18n
        }
        return super.addHistoryForOperation(id, operation, desc, newdo, olddo, info, oldBean, newBean);
    }
    
    /**
     * Skips history for status comments and recent items, for descriptive, attachment-field, role
     * and attachment children created with a new release, for attachment children with no data
     * during release updates, and for stage data of excluded stages. Otherwise it delegates,
     * marking workflow changes.
     */
    @Override
    public void addHistoryForChildOperation(Long id, Entity childEntity, String operation, String desc, EntityBeanObject childObj, DataObject childDO, Map<String, Long> entityIDMap) throws Exception {
        if (Arrays.asList("release_status_comment", "recent_item").contains(childEntity.getName())) {
            return;
        } else if (Arrays.asList("release_descriptive_field","release_attachment_field","release_to_release_role", "attachment").contains(childEntity.getName())) {
            APIRequest req = APIContext.getAPIRequest();
            // The parent's operation is read only when the current request is a sub-request, which
            // is the case when children are saved as part of the release.
            if (req instanceof APIRequest.SubApiRequest && ((APIRequest.SubApiRequest) req).getParentRequest().operation.equals(EntityOperation.ADD)) {
                return;
            } else if ((req instanceof APIRequest.SubApiRequest && ((APIRequest.SubApiRequest) req).getParentRequest().operation.equals(EntityOperation.UPDATE)) && ("attachment".equals(childEntity.getName()) && childObj == null)) {
                return;
            }
        }
        // The child's stage id is resolved to its internal name through cached stage data, and
        // matched against ReleaseConstants.EXCLUDE_STAGE_DATA_FOR_STAGES.
        if ((childObj != null) && "release_stage_data".equals(childEntity.getName()) && (ReleaseConstants.EXCLUDE_STAGE_DATA_FOR_STAGES.contains(releaseAdminUtil.getStagePartialDataFromCache(childObj.optLong("stage"), "id").optString("internal_name")))) { // No i18n
            return;
        }
        APIRequest apiRequest = APIContext.getAPIRequest();
        if (apiRequest != null && Boolean.TRUE.equals(apiRequest.getTransientValue("fromWorkflow"))) { // No i18n
            desc = "history.byworkflow"; // No i18n
        }
        super.addHistoryForChildOperation(id, childEntity, operation, desc, childObj, childDO, entityIDMap);
    }

    /**
     * Records child updates only when some field changed. It appends context diffs with equal old
     * and new values, such as stage, name or title, so each entry says which stage or item was
     * edited. PREV_VALUE_CORRECTION_FIELDS later clears their old values.
     */
    @Override
    protected void addHistoryForChildUpdate(Long id, Entity childEntity, String operationName, String desc, List<FieldDiff> differingValues, DataObject newdo, Map<String, Long> entityIDMap, JSONObject additionalInfo) throws Exception {
        if (differingValues == null || (differingValues != null && differingValues.isEmpty())) {
            // Do nothing
        } else {
            if (childEntity.getName().equals("release_note")) {
                // Updates to release notes return here, so no history is written for them.
                return;
            }
            APIRequest apiRequest = APIContext.getAPIRequest();
            if (apiRequest != null && Boolean.TRUE.equals(apiRequest.getTransientValue("fromWorkflow"))) { // No i18n
                desc = "history.byworkflow"; // No i18n
            }
            if ("release_note".equals(childEntity.getName())) {
                Row row = newdo.getFirstRow("ReleaseNotes");
                Long stageId = (Long) row.get("STAGEID");
                if (stageId != null) {
                    differingValues.add(new FieldDiff("stage", stageId, stageId));
                }
            } else if ("release_approval_level".equals(childEntity.getName())) {
                // The approval level row's stage column is read under the name "StageID".
                Row row = newdo.getFirstRow("ReleaseApprovalLevel");
                Long stageId = (Long) row.get("StageID");
                if (stageId != null) {
                    differingValues.add(new FieldDiff("stage", stageId, stageId));
                }
            } else if ("release_stage_data".equals(childEntity.getName())) {
                Row row = newdo.getFirstRow("ReleaseStageData");
                Long stageId = (Long) row.get("STAGEID");
                if (stageId != null) {
                    differingValues.add(new FieldDiff("stage", stageId, stageId));
                }
            } else if ("release_descriptive_field".equals(childEntity.getName())) {
                Row row = newdo.getFirstRow("ReleaseDescriptiveField");
                String name = (String) row.get("NAME");
                if (name != null) {
                    differingValues.add(new FieldDiff("name", name, name));
                }
                Long stageId = (Long) row.get("STAGEID");
                if (stageId != null) {
                    differingValues.add(new FieldDiff("stage", stageId, stageId));
                }
            } else if("release_task_assign".equals(operationName)) { // No i18n
                Row row = newdo.getFirstRow("TaskDetails");
                String name = (String) row.get("TITLE");
                if (name != null) {
                    differingValues.add(new FieldDiff("title", name, name));
                }
                row = newdo.getFirstRow("ReleaseToTasks");
                Long stageId = (Long) row.get("STAGEID");
                if (stageId != null) {
                    differingValues.add(new FieldDiff("stage", stageId, stageId));
                }
            }

            // differingValues is the caller's list, so the context diffs added above stay in that
            // list after this call.
            super.addHistoryForChildUpdate(id, childEntity, operationName, desc, differingValues, newdo, entityIDMap, additionalInfo);
        }
    }

    @Override
    protected String transformOperationName(String operationName, DataObject historyDiffDO) {
        // Stage data additions appear in history as edits.
        if (operationName.equals("release_stage_data_add")) {
            operationName = "release_stage_data_edit";
        }
        return super.transformOperationName(operationName, historyDiffDO);
    }

    @Override
    protected JSONObject transformHistoryJson(JSONObject historyJson, Row rowData) throws Exception {
        if (historyJson != null) {
            // The operation may already be a plain string or an object with a name, so this method
            // works on either form.
            String operationName = (historyJson.get("operation") != null && historyJson.get("operation") instanceof String) ? historyJson.getString("operation") : historyJson.getJSONObject("operation").getString("name");
            if(operationName.startsWith("WORKFLOW_")){ // No i18n
                historyJson = ReleaseAdminEntityListener.transformWorkflowHistoryJSON(historyJson, rowData);
            }
            JSONObject operationJSON = new JSONObject();
            operationJSON.put("name", operationName); // No I18N

            String operationDisplayName = operationName.startsWith("WORKFLOW_") ? (String)historyJson.get("operation_name") : getOperationDisplayName(operationName);
            operationJSON.put("display_name", operationDisplayName); // No I18N
            historyJson.put("operation", operationJSON);// replacing operation json with new data
            if ("release_worklog_edit".equals(operationName)) {
                JSONArray diffArray = historyJson.getJSONArray("diff"); // No I18N
                for (int i = 0; i < diffArray.length(); i++) {
                    JSONObject diff = diffArray.getJSONObject(i);
                    String fieldName = diff.getJSONObject("field").getString("name"); //No I18N
                    if (("owner_cost".equals(fieldName) || "total_cost".equals(fieldName)) && !CommonUtil.getInstance().isAllowedToViewCostPerHour()) {
                        // Stepping the index back after removal keeps the element that slid into
                        // position i from being skipped.
                        diffArray.remove(i);
                        i--;
                    }
                }
            }
            if (historyJson.getString("description")!=null) {
                String historyDescription = historyJson.getString("description");
                // The literal string "null" becomes empty text; any other description is treated
                // as an i18n key.
                historyDescription = historyDescription.equals("null")?"":SDPAPIUtil.getI18NString(historyDescription);
                historyJson.put("description", historyDescription);
            }
        }
        return super.transformHistoryJson(historyJson, rowData);
    }

    /**
     * Looks up i18n keys for a history operation. Two keys mean the first message gets the
     * translated second as its argument, one key is translated directly, and no entry returns the
     * operation name unchanged.
     */
    private String getOperationDisplayName(String operation) {
        List<String> i18nArray = ReleaseConstants.HISTORY_OPERATIONS_I18N_MAP.getOrDefault(operation, Collections.emptyList());
        if (i18nArray.size() == 2) {
                    return SDPAPIUtil.getI18NString(i18nArray.get(0), new String[]{SDPAPIUtil.getI18NString(i18nArray.get(1))});
                } else if (i18nArray.size() == 1) {
                    return SDPAPIUtil.getI18NString(i18nArray.get(0));
                }
        return operation;
    }

    /**
     * Resolves one template placeholder for a release bean. Each special column name is handled in
     * its own branch, and a branch that leaves the result null falls back to the base handler.
     * Computed pieces such as the latest status comment, role strings and stage data are cached as
     * transient values on the bean.
     */
    @Override
    protected String getValueToReplace(String colName, EntityBeanObject entityObj, boolean encode) throws Exception {
        String NO_DATA_AVAILABLE = "-";
        String replacementString = null;
        if (colName.equals("EmailSignature")) {
            // The signature belongs to the logged-in API user, falling back to ServiceDeskUtil's
            // current user, not to any user on the release.
            Long userId = APIContext.getLoggedInUserId() != null ? APIContext.getLoggedInUserId() : ServiceDeskUtil.getInstance().getUserId();
            String emailSignature = ServiceDeskUtil.getUserSignature(userId.toString());
            emailSignature = ServiceDeskUtil.getInstance().getModifiedDescForHTMLArea(emailSignature);
            replacementString = emailSignature;
        } else if ("status_comments".equals(colName)) { //No i18n
            // The latest comment is fetched once and cached on the bean. Later calls reuse the
            // cached text whatever encode is then.
            Object replacementComment = entityObj.getTransientValue("comment");
            if(replacementComment == null){
                JSONObject searchRule = RuleParser.getCriteriaObject("stage", entityObj.get("stage"), 0);
                RuleParser.combine(searchRule, RuleParser.getCriteriaObject("status", entityObj.get("status"), 0), " AND ".trim());
                // Lists status comments matching the release's current stage and status, newest
                // first by commented_on, taking a single row.
                JSONObject listInfo = new JSONObject().put("search_criteria", searchRule).put("sort_field", "commented_on").put("sort_order", "desc").put("row_count", 1); // No i18n
                String reqPath = "releases/" + entityObj.getId() + "/status_comments"; // No i18n
                JSONObject result = SDPAPIUtil.invokeListAPICall("release_status_comment", listInfo, reqPath, null, true, false).er.getResultJSON(EntityOperation.GET);
                if (result.getJSONArray("status_comments").length() > 0) { // no i18n
                    String comment = result.getJSONArray("status_comments").getJSONObject(0).getString("comment");
                    replacementString = encode ? APIFrameworkUtil.encodeHTML(comment)  : comment;
                    entityObj.setTransientValue("comment", replacementString);
                }
            } else {
                replacementString = replacementComment.toString();
            }
        } else if (colName.equals("assets") || colName.equals("services") || "configuration_items".equals(colName)) {
            List<String> value = new ArrayList<>();
            JSONArray valueJSON = entityObj.getJSONArray(colName);
            for (int i = 0; i < valueJSON.length(); i++)
        {
            value.add(valueJSON.getJSONObject(i).optString("name"));
        }
            replacementString = value.size()>0 ? String.join(", ", value) : NO_DATA_AVAILABLE; // No i18n
        } else if (colName.matches("stage\\[\\w+\\].\\w+")) { // No i18n
            String[] arr = colName.split("\\.");
            String fieldName = arr[1];
            String stageIntName = arr[0].replace("stage[", "");
            stageIntName = stageIntName.substring(0, stageIntName.length() - 1);
            EntityBeanObject stageData = getStageData(entityObj, stageIntName);
            // A stage with no stage data gets an empty bean whose id is null, so the result stays
            // null and the base handler decides.
            if (stageData.getId() != null) {
                // The field becomes a "${field}" variable that ReleaseStageDataHandler resolves
                // against that stage's data record.
                replacementString = "${" + fieldName + "}";
                ReleaseStageDataHandler releaseStageDataHandler = (ReleaseStageDataHandler) EntityLocator.getEntityHandler(Entity.getByName("release_stage_data")); // No i18n
                replacementString = releaseStageDataHandler.replaceVariables(stageData.getId(), replacementString, stageData, encode);
            }
        } else if (colName.equals("role_name")) {
            EntityBeanObject releaseRole = entityObj.getEntityBeanObject("release_role");
            replacementString = (releaseRole != null) ? (encode ? APIFrameworkUtil.encodeHTML(releaseRole.optString("name")) : releaseRole.optString("name")) : NO_DATA_AVAILABLE; //No I18N
        } else if (colName.equals("submitter")) {
            Long userId = APIContext.getLoggedInUserId() != null ? APIContext.getLoggedInUserId() : ServiceDeskUtil.getInstance().getUserId();
            String submitter = HdServiceDeskUtil.getInstance().getUserName(userId);
            replacementString = submitter == null ? "" : (encode ? APIFrameworkUtil.encodeHTML(submitter) : submitter);
        } else if (colName.equals("site.name")){
            replacementString = super.getValueToReplace(colName, entityObj, encode);
            // With sites enabled, an empty site name is shown as the localised "no site" message.
            if(ServiceDeskUtil.getInstance().isSiteEnabled() && replacementString.isEmpty()){
                replacementString = SDResourceBundle.getI18nMsg("common.site.nosite");
            }
        } else if ("change_id".equals(colName)) {
            JSONObject change = entityObj.optJSONObject("change");
            if (null != change) {
                // Example: if the change module prefix is P and the change id is 12, the result is
                // "P-12".
                replacementString = DelimiterUtil.getInstance().getModifiedModuleID("Change") + "-" + change.getLong("id");
            }
        } else if ("change_title".equals(colName)) {
            JSONObject change = entityObj.optJSONObject("change");
            if (null != change) {
                replacementString = change.optString("title");
            }
        } else if ("project_id".equals(colName)) {
            JSONObject project = entityObj.optJSONObject("project");
            if (null != project) {
                // Concatenating with an empty string turns the long id into text; a missing id
                // gives "0".
                replacementString = (project.optLong("id") + "");
            }
        } else if ("project_title".equals(colName)) {
            JSONObject project = entityObj.optJSONObject("project");
            if (null != project) {
                replacementString = project.optString("title");
            }
        } else if ("note.performed_by".equals(colName)) {
            // These note placeholders read a "note" object from the bean directly.
            replacementString = (entityObj.optJSONObject("note")).optJSONObject("added_by").optString("name");
        } else if ("note.description".equals(colName)) {
            replacementString = (entityObj.optJSONObject("note")).optString("description");
        } else if ("note.performed_time".equals(colName)) {
            replacementString = (entityObj.optJSONObject("note")).optJSONObject("added_time").optString("display_value");
        } else if ("note.stage".equals(colName)) {
            JSONObject stage = (entityObj.optJSONObject("note")).optJSONObject("stage");
            replacementString = (stage == null) ? NO_DATA_AVAILABLE : stage.optString("name");
        } else if ("back_out_plan.description".equals(colName)
                || "roll_out_plan.description".equals(colName)
                || "checklist.description".equals(colName)
                || "impact_details.description".equals(colName)
                || "close_details.description".equals(colName)) {
            // Example: "back_out_plan.description" reads description from the bean's back_out_plan
            // object.
            String[] descriptiveField = colName.split("\\.");
            replacementString = entityObj.optJSONObject(descriptiveField[0]).optString("description");
        } else if (colName.startsWith("udf_fields")) {
            // Example: "udf_fields.xyz" looks for a release UDF named xyz. The base value is
            // fetched unencoded and parsed as JSON: a collection gives its names joined by ", ", a
            // single pick list gives its name.
            String udfFieldName = colName.split("\\.")[1];
            List<Field> udfReferEntityFieldList = UDFValueHandler.getReferEntityUDFFields(Entity.getByName("release"));
            List<Field> udfFieldList = udfReferEntityFieldList.stream().filter(udfReferEntityField -> udfReferEntityField.getName().equals(udfFieldName)).collect(Collectors.toList());
            String tempStr = super.getValueToReplace(colName, entityObj, false);
            if(!(udfFieldList.isEmpty()) && tempStr != null && !("".equals(tempStr))) {
                DynamicField udfField = (DynamicField) udfFieldList.get(0);
                if(udfField.isCollection()) {
                    JSONArray multiList = new JSONArray(tempStr);
                    List<String> value = new ArrayList<>();
                    for (int i = 0; i < multiList.length(); i++) {
                        value.add(multiList.getJSONObject(i).optString("name"));
                    }
                    replacementString = value.size()>0 ? String.join(", ", value) : NO_DATA_AVAILABLE; // No i18n
                } else {
                    JSONObject pickList = new JSONObject(tempStr);
                    replacementString = pickList.optString("name");
                }
            }
        } else {
            // Any other column is checked against role internal names, using the role-to-users map
            // built once per bean.
            JSONObject rolesToUserListMap = getRolesToUserListMap(entityObj);
            if (colName.equals("release_roles")) {
                replacementString = "";

                Object roleString = entityObj.getTransientValue("roles_string");
                // The combined role text is built once per bean and cached as roles_string, so
                // later placeholders reuse it whatever encode is then.
                if (roleString == null) { // To prevent multiple loops for the same role

                    for (Object keyName : rolesToUserListMap.keySet()) {
                        String roleName = (String) keyName;
                        JSONObject roleToUserList = rolesToUserListMap.getJSONObject(roleName);
                        JSONObject role = roleToUserList.getJSONObject("role");
                        JSONArray usersArray = roleToUserList.getJSONArray("users");

                        // Roles with no users are listed only if marked prominent, and then show
                        // "-". Example, unencoded: a role named M with users A and B gives "\nM
                        // :A, B".
                        if (role.getBoolean("prominent") || usersArray.length() > 0) {
                            String roleDisplayName = role.getString("name");
                            if (encode) {
                                replacementString += "<br/><b>" + APIFrameworkUtil.encodeHTML(roleDisplayName) + ":</b> ";
                            } else {
                                replacementString += "\n" + roleDisplayName + " :";
                            }
                            String usersOfThisRole = NO_DATA_AVAILABLE;
                            if (usersArray.length() > 0) {
                                StringJoiner strJoin = new StringJoiner(", ");
                                for (int i = 0; i < usersArray.length(); i++) {
                                    String userName = usersArray.getString(i);
                                    strJoin.add(userName);
                                }
                                usersOfThisRole = (encode) ? APIFrameworkUtil.encodeHTML(strJoin.toString()) : strJoin.toString();
                            }
                            replacementString += usersOfThisRole;
                        }
                    }

                    entityObj.setTransientValue("roles_string", replacementString); // No I18N
                } else {
                    // Use the already generated from the entityObj
                    replacementString = roleString.toString();
                }
            } else if (rolesToUserListMap.has(colName)) {
                JSONObject roleToUserList = rolesToUserListMap.getJSONObject(colName);
                JSONArray usersArray = roleToUserList.getJSONArray("users");
                replacementString = NO_DATA_AVAILABLE;
                if (usersArray.length() > 0) {
                    StringJoiner strJoin = new StringJoiner(", ");
                    for (int i = 0; i < usersArray.length(); i++) {
                        String userName = usersArray.getString(i);
                        strJoin.add(userName);
                    }
                    replacementString = (encode) ? APIFrameworkUtil.encodeHTML(strJoin.toString()) : strJoin.toString();
                }
            }
        }
        return (replacementString != null) ? replacementString : super.getValueToReplace(colName, entityObj, encode);
    }

    /**
     * Builds, once per bean, a map from each release role's internal name to the role JSON and the
     * names of the users the release assigns to it, and caches it as the role_to_users_map
     * transient. Every known role appears, even with no users.
     */
    private JSONObject getRolesToUserListMap(EntityBeanObject releaseObj) throws Exception {

        JSONObject rolesToUserListMap = (JSONObject) releaseObj.getTransientValue("role_to_users_map");
        if (rolesToUserListMap == null) {
            /*
        Building a Roles to user list map like below.
        
        {
            'release_requester' : {'role':{role json}, 'users': []}, 
            'release_manager' : {'role':{role json}, 'users': []}, 
        }
             */
            rolesToUserListMap = new JSONObject();

            // Get all available roles and prepare a role vs users list structure
            JSONArray roles = releaseAdminUtil.getAllReleaseRoles();
            // Every role from ReleaseAdminUtil is added with an empty users list first, so roles
            // with no assignment still appear in the map.
            for (int i = 0; i < roles.length(); i++) {
                JSONObject role = roles.getJSONObject(i);
                String roleName = role.getString("internal_name");
                JSONObject roleToUserList = new JSONObject().put("role", role).put("users", new JSONArray()); // No i18n
                rolesToUserListMap.put(roleName, roleToUserList);
            }
            // Fill the prepared role vs users structure with the actual assigned users for that role

            /*
        Now, iterate through the release's role mapping to fill the above structure
        [{
            'role': {role json},
            'user': {user json}
        }]
             */
            JSONArray roleUserMappings = releaseObj.getJSONArray("roles"); // No I18N
            for (int i = 0; i < roleUserMappings.length(); i++) {
                JSONObject roleToUserObj = roleUserMappings.getJSONObject(i);
                JSONObject thisRole = roleToUserObj.getJSONObject("role");
                JSONObject thisUser = roleToUserObj.getJSONObject("user");

                String thisRoleInternalName = thisRole.getString("internal_name");
                JSONArray usersOfThisRole = rolesToUserListMap.getJSONObject(thisRoleInternalName).getJSONArray("users"); // No I18N
                // A mapping adds its user's name under its role's internal name; a role assigned
                // twice lists its users in the order of the bean's roles array.
                usersOfThisRole.put(thisUser.getString("name")); // No I18N
            }
            // Cache this calculated roles vs users list in the entityObj for reuse
            releaseObj.setTransientValue("role_to_users_map", rolesToUserListMap); // No I18N
        }
        return rolesToUserListMap;
    }
    /**
     * Builds an HTML anchor for the release, change or project link placeholders from the helpdesk
     * web URL and portal id. approval_link returns an anchor around the literal ${approval_link},
     * and any other field returns an empty string. Only an exception reaches the error log, and
     * then an empty string is returned.
     */
    @Override
    protected String generateLink(Long id, String fieldName, EntityBeanObject entityObj) {
        try {
            Long portalID = MDHThreadLocal.getHelpdesk();
            String baseUrl = HdNotificationUtil.getInstance().getWebURL(null);
            String hrefLink = "";
            if(fieldName.equals("release_link")){
                // Example: base URL B, release 7 and portal 3 give
                // B/ui/releases?entity_id=7&mode=detail&PORTALID=3, used as both href and link
                // text.
                hrefLink = baseUrl+"/ui/releases?entity_id="+id+"&mode=detail&PORTALID="+portalID;
                return "<a href='"+hrefLink+"'>"+hrefLink+"</a>";
            }else if("change_link".equals(fieldName)){
                Long changeID = ((EntityBeanObject)entityObj.get("change")).getId();
                hrefLink = baseUrl+"/ui/changes?entity_id="+changeID+"&mode=detail&PORTALID="+portalID;
                return "<a href='"+hrefLink+"'>"+hrefLink+"</a>";
            }else if("project_link".equals(fieldName)){
                Long projectID = ((EntityBeanObject)entityObj.get("project")).getId();
                hrefLink = baseUrl+"/ProjectAction.do?submitaction=ViewProject&projectid="+projectID+"&PORTALID="+portalID;
                return "<a href='"+hrefLink+"'>"+hrefLink+"</a>";
            }else if("approval_link".equals(fieldName)){
                hrefLink = "${approval_link}";
                return "<a href='/approval_link'>"+hrefLink+"</a>";
            }else{
                return "";
            }        
        } catch (Exception e) {
        }
        LOGGER.log(Level.SEVERE, "Release Link generation failed."); // No I18N
        return "";
    }
    
    /**
     * Clears the old value of context fields listed in PREV_VALUE_CORRECTION_FIELDS, then maps
     * both values through transformHistoryDiffValue. If a transform throws, it is logged and the
     * values as transformed so far go to the base handler.
     */
    @Override
	protected Object transformHistoryDiffRow(String operationName, String fieldOrColumnName, Object previousValue, Object currentValue, boolean isEncrypted) {
        try {
            if (PREV_VALUE_CORRECTION_FIELDS.containsKey(operationName) && PREV_VALUE_CORRECTION_FIELDS.get(operationName).contains(fieldOrColumnName)) {
                previousValue = null;
            }
            previousValue = transformHistoryDiffValue(operationName, fieldOrColumnName, previousValue);
            currentValue = transformHistoryDiffValue(operationName, fieldOrColumnName, currentValue);
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Exception while transforming {0} ({1}) history for release: {2}", new Object[] { fieldOrColumnName, operationName, ex.getMessage() });
        }

        return super.transformHistoryDiffRow(operationName, fieldOrColumnName, previousValue, currentValue, isEncrypted);
    }

    @Override
    protected Criteria getBaseCriteriaForAllowedValues(Criteria crit, Entity referringEntity, Field referringField, Long referringEntityId, Object thisEntityData, Object currentValueInDB, ArrayList<Join> joins, APIRequest apiRequest) throws Exception {
        // For relation entities whose "release" field is picked under a change or project (or
        // their association entities), the base criteria are narrowed. ReleaseDetails.STATUSID is
        // tested against the close stage's statuses of type Success, Failed or Cancelled, and
        // DELETEDTIME against null, and user site scoping is added when access is restricted.
        Criteria criteria = super.getBaseCriteriaForAllowedValues(crit, referringEntity, referringField, referringEntityId, thisEntityData, currentValueInDB, joins, apiRequest);
    	if (referringEntity.isRelationEntity()) {
            Entity parentEntity = apiRequest.navigationInfo.getParentEntity();
            if (referringField.getName().equals("release") && (parentEntity.getName().equals("release_change_association") || parentEntity.getName().equals("change") || parentEntity.getName().equals("release_project_association") || parentEntity.getName().equals("project"))) {
                Long compSgId = releaseAdminUtil.getStageId(ReleaseAdminUtil.ReleaseStages.CLOSE.getInternalName());
                Criteria statusCriteria = new Criteria(Column.getColumn("ReleaseStageBasedStatus", "STATUSTYPE"), new String[] {"Success", "Failed", "Cancelled"}, 8);
                ArrayList<Long> closedStatusIds = releaseAdminUtil.getReleaseStatuses(compSgId, statusCriteria);

                // DELETE operations skip the status and trash criteria, so only the base criteria
                // and scoping apply to them.
                if (!apiRequest.operation.name().equalsIgnoreCase("DELETE")) {
                    Criteria notClosed = new Criteria(Column.getColumn("ReleaseDetails", "STATUSID"), closedStatusIds.toArray(), 9);
                    Criteria notTrashed = new Criteria(Column.getColumn("ReleaseDetails", "DELETEDTIME"), null, 0);
                    Criteria associationCriteria = notClosed.and(notTrashed);
                    criteria = (criteria != null) ? criteria.and(associationCriteria) : associationCriteria;
                }
                if (HdServiceDeskUtil.getInstance().isRestrictedAccess()) {
                    List roles = ServiceDeskUtil.getInstance().getRolesForUser(apiRequest.userId);
                    // A null scoping criteria means ReleaseAuthUtil adds no restriction for this
                    // user's roles.
                    Criteria siteRestrictedCrit = releaseAuthUtil.getRestrictedScopeCriteriaForUser(roles, apiRequest.userId);
                    if (siteRestrictedCrit != null) {
                        criteria = criteria.and(siteRestrictedCrit);
                    }
                }
            }
    	}
    	return criteria;
    }

    /**
     * Returns null for null, empty or "None" values. Otherwise it resolves approval-stage ids to
     * stage data and approver ids to user data (keeping the raw value if none is found), and
     * localises notification types and attachment modules. Other values pass through unchanged.
     */
    private Object transformHistoryDiffValue(String operation, String fieldOrColumnName, Object value) throws Exception {
        if (value == null || value.equals("") || value.equals("None")) {
            return null;
        }
        try {
            // release_approval_level operations are excluded, so their stage id is not resolved
            // here.
            if ("stage".equals(fieldOrColumnName) && operation.startsWith("release_approval") && !operation.startsWith("release_approval_level")) {
                return APIFrameworkUtil.getRefEntityPartialData(Entity.getByName("release_stage"), Long.valueOf(value.toString()));
            }
            if ("approver".equals(fieldOrColumnName) && (Stream.of(new String[]{"_approve", "_reject", "_notification_sent"}).anyMatch(operation::endsWith))) {
                JSONObject approver = APIFrameworkUtil.getRefEntityPartialData(Entity.getByName("user"), Long.valueOf(value.toString())); // no i18n
                return approver == null ? value : approver;
            }
            if ("type".equals(fieldOrColumnName) && "release_notification_add".equals(operation)) {
                return SDPAPIUtil.getI18NString(NOTIFICATION_TYPE_TO_I18N.getOrDefault(value.toString(), value.toString()));
            }
            if ("module".equals(fieldOrColumnName) && operation.startsWith("attachment")) { // No I18N
                if (ReleaseConstants.DEFAULT_PLANS_I18N_MAP.containsKey(value.toString())) { // No i18n
                    return SDPAPIUtil.getI18NString(ReleaseConstants.DEFAULT_PLANS_I18N_MAP.get(value.toString()));
                }
                // Plan names from DEFAULT_PLANS_I18N_MAP win; otherwise ATTACHMENT_MODULE_TO_I18N
                // is tried, and an unknown module is used as its own i18n key.
                return SDPAPIUtil.getI18NString(ATTACHMENT_MODULE_TO_I18N.getOrDefault(value.toString(), value.toString()));
            }

            return value;
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Exception while transforming {0} for release: {1}", new Object[] { fieldOrColumnName, ex });
            // The error is logged and rethrown, and transformHistoryDiffRow logs it again with the
            // operation name.
            throw ex;
        }
    }

    @Override
    protected Object getCriteriaForFilter(JSONObject filterBy, String module) throws SDPAPIException {
        // A filter given only by id gets its name looked up from list_view_filter before the base
        // criteria are built. If the lookup fails, the error is printed and the filter is passed
        // on without a name.
        if (!filterBy.has("name") && filterBy.has("id")) {
            try {
                JSONObject partialData = SDPAPIUtil.getRefEntityPartialData(Entity.getByName("list_view_filter"), filterBy.getLong("id"));
                filterBy.put("name", partialData.getString("name"));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return super.getCriteriaForFilter(filterBy, module);
    }
    
    
    @Override
    public void edit(APIRequest apiRequest) {
        // After the base edit, a top-level request flagged updatedViaWorkflow with a bean result
        // has the freshly read release merged into its response. This lets the response show the
        // state after the update. Sub-requests and failed re-reads keep the base result.
        super.edit(apiRequest);
        if(!apiRequest.isSubRequest()) {
            if(apiRequest.getTransientValue("updatedViaWorkflow") != null && apiRequest.er.getData() != null && ((apiRequest.er.getData() instanceof EntityBeanObject))) {
                try {
                    EntityBeanObject resultJSON = this.get((apiRequest.entityId));
                    ((EntityBeanObject)apiRequest.er.getData()).merge(resultJSON);
                    return;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Returns the stage data bean of one stage of a release, using two transient caches on the
     * release bean: a stage id to stage data id map, built once, and one entry per stage name. A
     * stage with no stage data gives a new empty bean, which is not cached and whose id is null.
     */
    private EntityBeanObject getStageData(EntityBeanObject releaseObj, String stageIntName) throws Exception {
        Long releaseId = releaseObj.getId();
        Object stageDataObj = releaseObj.getTransientValue("stage_data_" + releaseId + "_" + stageIntName); // no i18n
        if (stageDataObj == null) { // stage data of this stage is not cached in the release yet
            Object stageIdVsStageDataIdObject = releaseObj.getTransientValue("stage_data_ids_" + releaseId); // no i18n
            if (stageIdVsStageDataIdObject == null) { // if the info regarding the stage IDs and Stage Data IDs is collected or not
                cacheStageDataIds(releaseObj);
            }
            HashMap<Long, Long> stageIdVsStageDataId = (HashMap<Long, Long>) releaseObj.getTransientValue("stage_data_ids_" + releaseId); // no i18n
            Long stageId = releaseAdminUtil.getStageId(stageIntName);
            // Example: if stage id 5 has stage data 40, data 40 is fetched and cached under
            // "stage_data_<releaseId>_<stage name>", and the next call for that stage skips the
            // fetch.
            if (stageIdVsStageDataId.containsKey(stageId)) {
                Long stageDataId = stageIdVsStageDataId.get(stageId);
                stageDataObj = getStageData(releaseId, stageDataId);
                releaseObj.setTransientValue("stage_data_" + releaseId + "_" + stageIntName, stageDataObj);
            } else {
                stageDataObj = Entity.getByName("release_stage_data").getNewBeanObject();
            }
        }
        return (EntityBeanObject) stageDataObj;
    }

    /**
     * Lists the release's stage data with only stage and id, and caches a stage id to stage data
     * id map on the release bean. If two records share a stage, the later one in the list is kept.
     */
    private void cacheStageDataIds(EntityBeanObject releaseObj) throws Exception {
        Long releaseId = releaseObj.getId();
        JSONObject listInfo = new JSONObject().put("list_info", new JSONObject().put("fields_required", new JSONArray().put("stage").put("id")));
        JSONArray stageDataArray = SDPAPIUtil.getJSONArrayForEntity("release_stage_data", listInfo, "/releases/" + releaseId + "/stage_data", true, false); // no i18n
        Iterator<Object> iterator = stageDataArray.iterator();
        HashMap<Long, Long> stageIdVsStageDataId = new HashMap<>();
        while (iterator.hasNext()) {
            JSONObject stageData = (JSONObject) iterator.next();
            Long stageId = stageData.getJSONObject("stage").getLong("id");
            Long stageDataId = stageData.getLong("id"); // no i18n
            stageIdVsStageDataId.put(stageId, stageDataId);
        }
        releaseObj.setTransientValue("stage_data_ids_" + releaseId, stageIdVsStageDataId); // no i18n
    }

    private JSONObject getStageData(Long releaseId, Long stageDataId) throws Exception {
        // Fetches one stage data record by id with a GET through SDPAPIUtil.
        return SDPAPIUtil.getJSONObjectForEntity("release_stage_data", stageDataId, EntityOperation.GET, null,null, true, null);      // no i18n
    }

    @Override
    protected String[] getFieldsForAllowedValues() {
        // Reference lookups for allowed values return only id and title.
        return new String[]{"id", "title"};
    }

}
