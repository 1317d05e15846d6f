/*
 * Serves the API operations of change records and their child entities by handing most decisions
 * to per-stage handlers and listeners, looked up by stage internal name from ChangeODAPIUtil.
 * Authorization starts with role and access checks, derives which fields a request changes, and
 * then asks the handler of each stage that owns those fields. History, metainfo, allowed-value
 * criteria, list scoping and trash handling each pass their parent result through the same stage
 * handlers. Steps share state through request transient values such as USER_GIVEN_STAGES,
 * CHANGE_DO, OLD_CHANGE_DO and IsTrashed_<id>, so later steps in one request see what earlier ones
 * stored.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.change.ChangeManagementUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.AllowedValues;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.calvodex.sdpod.v3api.utils.EntityBeanUtil;
import com.calvodex.sdpod.v3api.utils.ReminderAPIUtil;
import com.calvodex.sdpod.v3api.utils.TaskUtil;
import com.calvodex.sdpod.v3api.utils.WorklogUtil;
import com.calvodex.servicedesk.change.ChangeAdminUtil;
import com.calvodex.servicedesk.change.auth.AccessTheChange;
import com.calvodex.servicedesk.changes.admin.ChangeAdminODAPIUtil;
import com.calvodex.servicedesk.changes.admin.ChangeTemplateODAPIUtil;
import com.calvodex.servicedesk.changes.handler.CMBaseHandler;
import com.calvodex.servicedesk.changes.handler.CMCloseHandler;
import com.calvodex.servicedesk.changes.handler.CMCommonHandler;
import com.calvodex.servicedesk.changes.handler.CMReleaseHandler;
import com.calvodex.servicedesk.changes.handler.CMSubmissionHandler;
import com.calvodex.servicedesk.changes.listener.CMBaseListener;
import com.calvodex.servicedesk.changes.listener.CMCommonListener;
import com.calvodex.servicedesk.changes.util.ChangeODAPIUtil;
import com.calvodex.servicedesk.changes.util.ChangeTrashDeleteUtil;
import com.calvodex.servicedesk.customfilter.module.ChangeModuleCustomFilter;
import com.calvodex.servicedesk.project.util.ProjectChangeAssociationUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang3.tuple.Pair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Overrides DefaultEntityHandler hooks for changes; stage handlers are found by string keys in
 * HashMaps, so a key with no entry yields null from get.
 */
public class ChangeHandler extends DefaultEntityHandler {

    private static final Logger LOGGER = Logger.getLogger(ChangeHandler.class.getName());
    /**
     * Singletons are fetched once in the static block and shared by every instance; if one
     * getInstance call throws, the assignments after it in the block are skipped and those fields
     * stay null.
     */
    private static AccessTheChange acChange;
    private static ChangeAdminUtil chngAdUtil;
    private static ServiceDeskUtil sdUtil;
    private static ChangeODAPIUtil chgODUtil;
    private static ChangeTemplateODAPIUtil chgTpltUtil;
    private static ChangeAdminODAPIUtil chgAdminODUtil;
    /**
     * Filled at construction from chgODUtil, so it depends on the static block having set
     * chgODUtil; the keys read in this class are "Submission", "common", "Planning",
     * "Implementation", "Release" and "Close".
     */
    private final HashMap<String, CMBaseHandler> stageHandlerMap = ChangeHandler.chgODUtil.getStageHandlers();
    private final HashMap<String, CMBaseListener> stageListenerMap = ChangeHandler.chgODUtil.getStageListeners();

    static {
        try {
            acChange = AccessTheChange.getInstance();
            sdUtil = ServiceDeskUtil.getInstance();
            chgODUtil = ChangeODAPIUtil.getInstance();
            chgAdminODUtil = ChangeAdminODAPIUtil.getInstance();
            chgTpltUtil = ChangeTemplateODAPIUtil.getInstance();
            chngAdUtil = ChangeAdminUtil.getInstance();
        } catch (Exception ex) {
            // Only the message is logged and the exception is swallowed, so the class still loads
            // after a failure.
            LOGGER.log(Level.SEVERE, "Error getting instance of utils {0}", new Object[]{ex.getMessage()});
        }
    }

    public ChangeHandler(Entity entity) throws Exception {
        super(entity);
    }

    /**
     * Dispatch order matters: a convenience operation listed in the stage-specific map goes to its
     * stage handler first, then set_filter and get_filter go to the custom filter module, and
     * everything else, including requests with no convenience operation, falls through to the
     * parent's generic handling.
     */
    @Override
    public APIResult handleOperation(APIRequest apiRequest) throws SDPAPIException, Exception {

        String convenienceOperation = apiRequest.convenienceOperationName;
        HashMap<String, String> convOpToHandlerMap = ChangeODAPIUtil.getStageSpecificConvOps();

        // The null check keeps requests without a convenience operation from being looked up in
        // the stage map.
        if ((convenienceOperation != null) && convOpToHandlerMap.containsKey(convenienceOperation)) {
            LOGGER.log(Level.INFO, "Handling Convenience Operation: {0}", new Object[]{convenienceOperation});
            String convOpStageHandler = convOpToHandlerMap.get(convenienceOperation);
            // The map's value is the key into stageHandlerMap; for example a value of "Close"
            // would send the operation to the Close stage handler.
            return stageHandlerMap.get(convOpStageHandler).handleconvenienceOperation(apiRequest, convenienceOperation);
        }
        else if ("set_filter".equals(convenienceOperation)) {
            return ChangeModuleCustomFilter.handleSetFilterOperation(apiRequest);
        }
        else if ("get_filter".equals(convenienceOperation)) {
            return ChangeModuleCustomFilter.handleGetFilterOperation(apiRequest);
        }
        APIResult apiResult = super.handleOperation(apiRequest);
        return apiResult;
    }

    @Override
    protected AllowedValues fillAllowedValueForField(InputData inputData, Long id, Entity entity, Field field, EntityOrRelationshipResponse er, EntityBeanObject thisEntityJSON) throws SDPAPIException {
        return super.fillAllowedValueForField(inputData, id, entity, field, er, thisEntityJSON);
    }

    /**
     * Grants early for flagged or metadata requests, otherwise starts from the parent's role
     * check, narrows it with AccessTheChange, and then runs stage-level rules; for a change it
     * works from the merged bean and the field diff, for a child entity from the parent change,
     * and unmatched cases end in performStageWiseAuthorisation.
     */
    @Override
    public boolean isAuthorized(AuthInfo info, JSONArray definedRoles, EntityBeanObject eob, APIRequest apiRequest) throws Exception {
        String entityName = apiRequest.entity.getName();
        LOGGER.log(Level.INFO, "Change Handler Is Authorized called >>> Entity Name: {0}", new Object[]{entityName});

        // Because && binds tighter than ||, toAccessChangeModule gates only the four metadata
        // convenience operations; the skip flags, imports and sub-requests pass without it.
        if (apiRequest.requestPolicy.skipAuthorization
                || apiRequest.requestPolicy.skipBasicValidation || apiRequest.requestPolicy.isImport
                || ("metainfo".equals(apiRequest.convenienceOperationName) || "allowed_values".equals(apiRequest.convenienceOperationName)
                || "allowed_values_for_fields".equals(apiRequest.convenienceOperationName)
                || "udf_allowed_values".equals(apiRequest.convenienceOperationName)) && acChange.toAccessChangeModule()
                || apiRequest.isSubRequest()) {
            return true;
        }
        else {
            // Called for its effect on the request and eob before the base check; the returned
            // JSON is not read here.
            chgODUtil.getParentChangeJSON(apiRequest, eob, Boolean.FALSE);
            boolean isAuthorized = super.isAuthorized(info, definedRoles, eob, apiRequest);

            // Link rendering is decided by handleLinks from the base verdict alone, skipping the
            // AccessTheChange and stage checks below.
            if (info.isFromLinks()){
                return handleLinks(info,eob,apiRequest,isAuthorized);
            }

            // Short-circuits, so AccessTheChange is consulted only when the base check already
            // passed.
            isAuthorized = isAuthorized && acChange.isAuthorizedForAPIOperation(info, eob, apiRequest);

            // A false verdict, or a _links or history request, returns the verdict as it stands;
            // only authorized requests of other kinds go through the stage rules.
            if (isAuthorized && !("_links".equals(apiRequest.convenienceOperationName)) && !("history".equals(apiRequest.convenienceOperationName))) {
                EntityOperation operation = apiRequest.operation;
                EntityBeanObject oldBean = apiRequest.authInfo != null ? apiRequest.authInfo.oldBean : null;
                EntityBeanObject mergedChangeBean = null;
                // Field names that the request changes; it stays empty for a plain ADD, and an
                // empty set makes performStageWiseAuthorisation check no stage.
                Set<String> userGivenFields = new HashSet();
                // Stays null unless the upload/images path or an UPDATE fills it.
                Map<String, FieldDiff> diffObject = null;

                Long templateId;

                if (entityName.equals("change")) {
                    // A DELETE on a change whose deleted_time is null throws unless it is the
                    // move_to_trash operation, so a change has to be trashed before it can be
                    // deleted for good.
                    if (operation.equals(EntityOperation.DELETE) && !"move_to_trash".equals(apiRequest.convenienceOperationName) && eob.isNull("deleted_time")) {
                        throw new SDPAPIException(4017);
                    }
                    else if (operation.equals(EntityOperation.GET) && (eob != null) && (!eob.isNull("deleted_time")) && !apiRequest.isUserInRole("ViewChanges")) {
                        return false;
                    }
                    else if (operation.equals(EntityOperation.GET) || operation.equals(EntityOperation.DELETE)
                            || PreDefaultEntityHandler.DefaultOperations.RESTORE_FROM_TRASH.equals(PreDefaultEntityHandler.DefaultOperations.getOperation(apiRequest.convenienceOperationName))) {
                        // Remaining GETs, DELETEs of trashed changes and restore-from-trash pass
                        // on the role and access checks already made.
                        return true;
                    }

                    else if ("upload".equals(apiRequest.convenienceOperationName) || "images".equals(apiRequest.convenienceOperationName)){
                        // Uploading for a new change passes outright; for an existing one the
                        // request counts as a change to the attachments field only, with an empty
                        // diff, so the stage that lists attachments decides.
                        if (operation.equals(EntityOperation.ADD)) {
                            return true;
                        }
                        mergedChangeBean = eob;
                        userGivenFields.add("attachments");
                        diffObject = new HashMap();
                    }
                    else{
                        if (operation.equals(EntityOperation.UPDATE)) {
                            // The old bean is cloned so that it stays unmerged for the diff; the
                            // clone is unlocked for writing, then overlaid with the input, giving
                            // the post-update state.
                            mergedChangeBean = oldBean.clone();
                            mergedChangeBean.markreadonly(false);
                            mergedChangeBean.merge(eob);
                            diffObject = EntityBeanUtil.getDiff(oldBean, mergedChangeBean);

                            // The diff's keys, not the raw input keys, decide which stages are
                            // checked.
                            userGivenFields = new HashSet<>(diffObject.keySet());
                        }
                    }
                    // The template id selects the stage definitions and stage-wise field lists
                    // read in performStageWiseAuthorisation.
                    templateId = chgTpltUtil.getTemplateID(eob, oldBean, apiRequest);

                    // When the status being set belongs to a stage, the status action itself must
                    // be authorized, and failing it denies the request before any field check.
                    JSONObject statusJSON = CMCommonHandler.getInstance().fetchStatusJSONForAuth(eob, diffObject, apiRequest);
                    JSONObject stageJSON = statusJSON != null ? statusJSON.optJSONObject("stage") : null;
                    if (stageJSON != null) {
                        stageJSON.getString("internal_name");
                        if (!CMCommonHandler.getInstance().isStatusActionAuthorized(eob, statusJSON)) {
                            return false;
                        }
                    }

                    // A new change records all eight stage names as USER_GIVEN_STAGES for later
                    // steps of the request, and skips the field-level checks.
                    if (operation.equals(EntityOperation.ADD)) {
                        ArrayList<String> userGivenStages = new ArrayList<>(Arrays.asList("Submission", "common", "Planning", "Implementation", "Review", "Close", "UAT", "Release"));
                        apiRequest.setTransientValue("USER_GIVEN_STAGES", userGivenStages);

                        // Copy requests, marked by the COPY_CHANGE transient value, skip the
                        // Submission asset check.
                        if (apiRequest.getTransientValue("COPY_CHANGE") == null) {
                            CMSubmissionHandler handlerInstance = (CMSubmissionHandler) stageHandlerMap.get("Submission");
                            handlerInstance.isUserAuthorizedToSetAssets(eob, null);
                        }
                        return true;
                    }
                    else if (userGivenFields.contains("release_scheduled_start") || userGivenFields.contains("release_scheduled_end")) {
                        JSONObject planStage = chgAdminODUtil.getChangeStagesFromInternalNames("Planning").getJSONObject(0);
                        JSONObject releaseStage = chgAdminODUtil.getChangeStagesFromInternalNames("Release").getJSONObject(0);
                        boolean isPlanningAuthorised = stageHandlerMap.get("Planning").isAuthorized(info, planStage, diffObject, mergedChangeBean, apiRequest);
                        boolean isReleaseAuthorised = stageHandlerMap.get("Release").isAuthorized(info, releaseStage, diffObject, mergedChangeBean, apiRequest);
                        if (!isPlanningAuthorised && !isReleaseAuthorised) {
                            return false;
                        }
                        return true;
                    }
                }
                else {
                    // Both names are null when the request has no navigation info or no parent at
                    // that level; they let descendants of change_task through below.
                    String grandParentEntity = apiRequest.navigationInfo != null && apiRequest.navigationInfo.getGrandParentInfo() != null ? apiRequest.navigationInfo.getGrandParentInfo().getParentEntity().getName() : null;
                    String parentEntity = apiRequest.navigationInfo != null && apiRequest.navigationInfo.getParentEntity() != null ? apiRequest.navigationInfo.getParentEntity().getName() : null;

                    // For a child entity the parent change, loaded with the TRUE flag, stands in
                    // as the merged bean for every stage check.
                    mergedChangeBean = (EntityBeanObject) chgODUtil.getParentChangeJSON(apiRequest, null, Boolean.TRUE);

                    // With no parent change yet, media and attachment uploads only need the
                    // CreateChanges role.
                    if (mergedChangeBean == null && (entityName.equals("media") || (entityName.equals("attachment") && "upload".equals(apiRequest.convenienceOperationName)))) {
                        return apiRequest.isUserInRole("CreateChanges");
                    }
                    else if (operation.equals(EntityOperation.GET) && entityName.equals("media")) {
                        return true;
                    }
                    else {
                        // The template comes from the parent change, since child entities carry
                        // none.
                        templateId = mergedChangeBean.getJSONObject("template").getLong("id");
                    }

                    diffObject = EntityBeanUtil.getDiff(oldBean, apiRequest.inputData.getCurrentBeanObject());
                    Map<String, String> entityToFieldMap = ChangeODAPIUtil.getEntityToFieldMap();

                    // The child entity is mapped to the change field it represents, so the stage
                    // owning that field is the one checked.
                    if (entityToFieldMap != null) {
                        userGivenFields.add(entityToFieldMap.get(entityName));
                    }

                    // Each association type has a fixed stage: request and problem links use
                    // Planning, project links use Submission when the project started the link and
                    // Implementation otherwise, and release links use Release.
                    if (Arrays.asList("request_caused_by_change", "request_initiated_change", "change_problem_association").contains(entityName)) {
                        JSONObject planStage = chgAdminODUtil.getChangeStagesFromInternalNames("Planning").getJSONObject(0);
                        return stageHandlerMap.get("Planning").isAuthorized(info, planStage, diffObject, mergedChangeBean, apiRequest);
                    }
                    else if (entityName.equals("change_project_association")) {
                        // IS_PROJECT_INITIATED must already be set on the request by earlier
                        // processing; it is unboxed directly.
                        Boolean initiatedByProject = (Boolean) apiRequest.getTransientValue("IS_PROJECT_INITIATED");
                        if (initiatedByProject) {
                            JSONObject submStage = chgAdminODUtil.getChangeStagesFromInternalNames("Submission").getJSONObject(0);
                            return stageHandlerMap.get("Submission").isAuthorized(info, submStage, diffObject, mergedChangeBean, apiRequest);
                        }
                        else {
                            JSONObject planStage = chgAdminODUtil.getChangeStagesFromInternalNames("Implementation").getJSONObject(0);
                            return stageHandlerMap.get("Implementation").isAuthorized(info, planStage, diffObject, mergedChangeBean, apiRequest);
                        }
                    }
                    else if (entityName.equals("release_change_association")) {
                        JSONObject planStage = chgAdminODUtil.getChangeStagesFromInternalNames("Release").getJSONObject(0);
                        return stageHandlerMap.get("Release").isAuthorized(info, planStage, diffObject, mergedChangeBean, apiRequest);
                    }
                    else if (entityName.equals("change_downtime")) {
                        return authorizeDowntime(info, apiRequest, eob, mergedChangeBean, oldBean, diffObject);
                    }
                    else if (entityName.equals("change_note") || entityName.equals("change_task") || "change_task".equals(parentEntity) || "change_task".equals(grandParentEntity)) {
                        return true;
                    }
                    else if ("change_descriptive_field".equals(parentEntity) || entityName.equals("change_descriptive_field")) {
                        return isAuthorized;
                    }
                    // Attachment Field is not a List-button field. isAuthorized need not be overridden for it's children.
                    else if ("change_descriptive_field".equals(parentEntity) || "change_attachment_field".equals(parentEntity) || entityName.equals("change_descriptive_field") || entityName.equals("change_attachment_field")) {
                        return isAuthorized;
                    }
                }
                // Change UPDATEs, upload/images requests and child entities not handled above end
                // here, checked against the template's stage field lists.
                isAuthorized = performStageWiseAuthorisation(info, templateId, eob, diffObject, mergedChangeBean, userGivenFields, apiRequest);
                return isAuthorized;
            }
            return isAuthorized;
        }
    }

    /**
     * Releases stage changes cannot add or delete downtimes; a GET, or any downtime that is not
     * SCHEDULED while the change is in Planning, Submission or Release, is tried against Planning
     * and then Release; all else is refused. Example: editing a SCHEDULED downtime of a change in
     * Implementation returns false, while adding an unscheduled one in Planning goes to the
     * Planning handler.
     */
    private boolean authorizeDowntime(AuthInfo info, APIRequest apiRequest, EntityBeanObject eob, EntityBeanObject mergedChangeBean, EntityBeanObject oldBean, Map<String, FieldDiff> diffObject) throws Exception {
        boolean isAuthorized = false;
        EntityOperation operation = apiRequest.operation;
        LOGGER.log(Level.INFO, " isAuthorization for change downtime::: ");
        JSONObject stageJson = mergedChangeBean.getJSONObject("stage");
        String stageName = stageJson.getString("internal_name");
        // The stored downtime's type wins when editing or deleting; otherwise the input's type is
        // used, and it is null when neither bean exists.
        String downtime_type = oldBean != null ? oldBean.optString("time_type") : (eob != null ? eob.optString("time_type") : null);
        if ((operation.equals(EntityOperation.ADD) || operation.equals(EntityOperation.DELETE)) && stageName.equals("Release")) {
            return false;
        }
        else if (operation.equals(EntityOperation.GET) || (!"SCHEDULED".equals(downtime_type) && (stageName.equals("Planning") || stageName.equals("Submission") || stageName.equals("Release")))) {
            if (downtime_type != null) {
                // Stage handlers read DOWNTIME_TIMETYPE and IS_GET_LIST_OPERATION from the request
                // during the checks below.
                apiRequest.setTransientValue("DOWNTIME_TIMETYPE", downtime_type);
            }
            apiRequest.setTransientValue("IS_GET_LIST_OPERATION", apiRequest.authInfo.isGetList);
            JSONObject downtimeStage = chgAdminODUtil.getChangeStagesFromInternalNames("Planning").getJSONObject(0);
            isAuthorized = stageHandlerMap.get("Planning").isAuthorized(info, downtimeStage, diffObject, mergedChangeBean, apiRequest);
            // Falls back to the release stage unless release authorization is to be skipped.
            if (!isAuthorized && !"true".equals(apiRequest.getTransientValue("SKIP_RELEASE_AUTH"))) {
                downtimeStage = chgAdminODUtil.getChangeStagesFromInternalNames("Release").getJSONObject(0);
                isAuthorized = stageHandlerMap.get("Release").isAuthorized(info, downtimeStage, diffObject, mergedChangeBean, apiRequest);
            }
            if (isAuthorized) {
                // Records the stage that granted access: Planning's JSON if Planning passed,
                // otherwise Release's.
                apiRequest.setTransientValue("USER_GIVEN_STAGE", downtimeStage);
                LOGGER.log(Level.INFO, "USER_GIVEN_STAGE for downtime in auth ::: {0}", new Object[]{downtimeStage});
            }
            return isAuthorized;
        }
        return false;
    }

    /**
     * Each stage handler receives the array built so far and returns the next one, so the result
     * is the parent's list extended by every stage in map iteration order; the handler map is
     * fetched fresh here rather than taken from the instance field.
     */
    @Override
    protected JSONArray getNonEditableFields(Long eid, EntityBeanObject eob, String oper) {
        JSONArray nonEditableFields = super.getNonEditableFields(eid, eob, oper);

        HashMap<String, CMBaseHandler> stageHandlerMap = null;
        try {
            stageHandlerMap = ChangeODAPIUtil.getInstance().getStageHandlers();
        }
        catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Error getting instance of stage handlers {0}", new Object[]{e.getMessage()});
        }

        Iterator handlerItr = stageHandlerMap.keySet().iterator();
        while (handlerItr.hasNext()) {

            String stageName = (String) handlerItr.next();
            CMBaseHandler handlerInstance = stageHandlerMap.get(stageName);
            nonEditableFields = handlerInstance.getNonEditableFields(eid, eob, oper, nonEditableFields);
        }
        return nonEditableFields;
    }

    /**
     * Adds a make_announcement link for announcement configurers and admins, expands the
     * close_change link into Close_completed and Close_cancelled options, and removes copy and
     * delete links for users whose site or group restriction excludes this change.
     */
    @Override
    protected JSONArray getLinks(Long eid, APIRequest apiRequest, EntityBeanObject changeBean, boolean forListView, List<String> includeList) throws Exception {

        JSONArray links = super.getLinks(eid, apiRequest, changeBean, forListView, includeList);

        // New or trashed changes get the parent's links unchanged.
        if ((eid == null) || isTrashedInstance(changeBean)) {
            return links;
        }

        if (ServiceDeskUtil.getInstance().isUserContainsRole("AnnouncementConfig") || ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin")) {
            JSONObject makeAnnouncementObject = apiRequest.er.getLinkAsObject("make_announcement", "/changes/" + changeBean.getId() + "/_make_announcement", "post");
            links.put(makeAnnouncementObject);
        }

        // Removal goes through the iterator so the walk over the array stays valid while links are
        // dropped.
        Iterator linkIter = links.iterator();
        while (linkIter.hasNext()) {
            JSONObject linkJSON = (JSONObject) linkIter.next();
            if ("close_change".equals(linkJSON.optString("name")) && "put".equals(linkJSON.optString("method"))) {
                JSONObject closeStatusObject = null;
                JSONObject closeStageBean = chgAdminODUtil.getChangeStagesFromInternalNames("Close").getJSONObject(0);
                chgAdminODUtil.getCloseProminentStatusIDS();
                JSONObject completedStatusResult = chgAdminODUtil.getChangeStatusJsonFromInternalName("Completed", closeStageBean.getLong("id"));
                JSONObject canceledStatusResult = chgAdminODUtil.getChangeStatusJsonFromInternalName("Canceled", closeStageBean.getLong("id"));
                JSONObject completedStatusBean = completedStatusResult.getJSONArray("change_statuses").getJSONObject(0);
                JSONObject canceledStatusBean = canceledStatusResult.getJSONArray("change_statuses").getJSONObject(0);
                // Both flags compare the change's current status id with the Close stage's
                // Completed and Canceled statuses.
                boolean isCloseCompleted = changeBean.getJSONObject("status").getLong("id") == completedStatusBean.getLong("id");
                boolean isCloseCancelled = changeBean.getJSONObject("status").getLong("id") == canceledStatusBean.getLong("id");
                // Example: a Completed change gets no extra link, a Canceled one gets only
                // Close_completed, and any other status gets both options.
                if (!isCloseCompleted) {
                    closeStatusObject = apiRequest.er.getLinkAsObject("Close_completed", linkJSON.optString("href"), linkJSON.optString("method"));
                    // The display name reads "<Close stage name> - <status action name>".
                    closeStatusObject.put("display_name", closeStageBean.getString("name") + " - " + completedStatusBean.getString("action_name"));
                    links.put(closeStatusObject);
                }
                if (!isCloseCancelled && !isCloseCompleted) {
                    closeStatusObject = apiRequest.er.getLinkAsObject("Close_cancelled", linkJSON.optString("href"), linkJSON.optString("method"));
                    closeStatusObject.put("display_name", closeStageBean.getString("name") + " - " + canceledStatusBean.getString("action_name"));
                    links.put(closeStatusObject);
                }
                // Processing ends at the close_change link, so copy or delete links placed after
                // it in the array are left as they are.
                return links;
            }
            else if (("copy".equals(linkJSON.optString("name")) && ("post".equals(linkJSON.optString("method"))))
                    || ("delete".equals(linkJSON.optString("method")) && "delete".equals(linkJSON.optString("name")))) {

                // The continue stops a second iterator remove on the same element, which would
                // throw IllegalStateException when the group check also fails.
                if (ServiceDeskUtil.getInstance().isUserContainsRole("ViewAssociatedSiteData") && !AccessTheChange.getInstance().changeAndUserSiteCheck(eid, ServiceDeskUtil.getInstance().getUserId(), null)) {
                    linkIter.remove();
                    continue;
                }
                if (ServiceDeskUtil.getInstance().isUserContainsRole("ViewQueueReq") && !AccessTheChange.getInstance().changeAndUserGroupCheck(eid, ServiceDeskUtil.getInstance().getUserId(), null)) {
                    linkIter.remove();
                }
            }
        }

        return links;
    }

    /**
     * Checks only the stages whose field lists share a field with userGivenFields; every such
     * stage handler must allow the request, and the first refusal returns false. An empty or null
     * field set checks nothing and stores an empty USER_GIVEN_STAGES.
     */
    private boolean performStageWiseAuthorisation(AuthInfo info, Long templateId, EntityBeanObject eob, Map<String, FieldDiff> diffObject, EntityBeanObject mergedChangeBean, Set<String> userGivenFields, APIRequest apiRequest) throws Exception {
        //Checking Stage Authorisation
        ArrayList<String> userGivenStages = new ArrayList<>();
        HashMap templateProperties = chgTpltUtil.getTemplateProperties(templateId);
        // STAGE_WISE_FIELDS maps a stage name to the list of field names that stage owns.
        HashMap stageWiseList = (HashMap) templateProperties.get("STAGE_WISE_FIELDS");

        // Removing roles, stage, status and comment from the submission stage fields
        ArrayList roles = new ArrayList<>();
        roles.add("change_requester");
        roles.add("change_manager");
        roles.add("change_owner");

        ArrayList stages = new ArrayList<>();
        stages.add("stage");
        stages.add("status");
        stages.add("comment");

        // Role fields and stage, status and comment are moved from the Submission list to the
        // common list in place, so changing them is judged by the common handler instead of the
        // Submission one.
        ArrayList<String> submission = (ArrayList<String>) stageWiseList.get("Submission");
        submission.removeAll(roles);
        submission.removeAll(stages);

        //Adding roles, stage, status and comment to common list
        ArrayList<String> common = (ArrayList<String>) stageWiseList.get("common");
        common.addAll(roles);
        common.addAll(stages);

        HashMap stageMap = (HashMap) templateProperties.get("STAGE_DEFINITION");

        for (Object key : stageMap.keySet()) {
            String stageName = ((String) key);
            JSONObject stage = (JSONObject) stageMap.get(stageName);

            // Stages without a dedicated handler fall back to the common handler singleton.
            CMBaseHandler stageInstance = this.stageHandlerMap.getOrDefault(stageName, CMCommonHandler.getInstance());
            ArrayList arrayList = (ArrayList) stageWiseList.get(stageName);

            // Example: userGivenFields {"impact"} triggers only the stages whose list holds
            // "impact"; other stages are not asked.
            if (userGivenFields != null && userGivenFields.size() > 0 && !Collections.disjoint(arrayList, userGivenFields)) {
                Boolean permission = stageInstance.isAuthorized(info, stage, diffObject, mergedChangeBean, apiRequest);
                // A handler can set AUTH_SKIPPED_FIELD to push a field onto userGivenFields; that
                // stage is then not recorded, the value is cleared, and the added field only
                // matches stages visited later in iteration order.
                String skippedField = ((String) apiRequest.getTransientValue("AUTH_SKIPPED_FIELD"));
                if (skippedField != null) {
                    userGivenFields.add(skippedField);
                    apiRequest.setTransientValue("AUTH_SKIPPED_FIELD", null);
                }
                else {
                    userGivenStages.add(stageName);
                }
                // The refusal is checked after the bookkeeping, but the list is stored only after
                // all stages pass, so a refused request never sets USER_GIVEN_STAGES here.
                if (!permission) {
                    return false;
                }
            }

        }
        apiRequest.setTransientValue("USER_GIVEN_STAGES", userGivenStages);
        return true;
    }

    @Override
    protected List<FieldDiff> getDiff(DataObject olddo, DataObject newdo) throws Exception {
        List<FieldDiff> diffForHistory = super.getDiff(olddo, newdo);

        // The common handler rewrites the parent's diff before it is written to history.
        diffForHistory = stageHandlerMap.get("common").getDiffForAddingHistory(diffForHistory, olddo, newdo);

        return diffForHistory;
    }

    @Override
    protected void fillHistoryDiffRow(Entity entityObj, List<FieldDiff> historyDiffValues, String hisDiff, DataObject newDO, DataObject oldDO, Row historyRow) throws Exception {
        super.fillHistoryDiffRow(entityObj, historyDiffValues, hisDiff, newDO, oldDO, historyRow);

        String entityName = entityObj.getName();
        // The Close handler adjusts the new DO for every entity except worklog, change_task and
        // change_approval_level; the cast requires the Close entry to be a CMCloseHandler.
        if (!entityName.equals("worklog") && !entityName.equals("change_task") && !entityName.equals("change_approval_level")) {
            ((CMCloseHandler) stageHandlerMap.get("Close")).modifyFilledHistoryDiffRow(newDO);
        }
    }

    /**
     * Copies record no child history; sub-entities created inside a parent ADD sub-request are
     * skipped; approval levels drop their change and stage keys before diffing; other children go
     * through addHistoryForChangeSubEntities.
     */
    @Override
    protected void addHistoryForChildOperation(Long parentId, Entity childEntity, String operation, String desc, EntityBeanObject childObj, DataObject childDO, Map<String, Long> entityIDMap) throws Exception {
        APIRequest apiRequest = APIContext.getAPIRequest();

        if (chgODUtil.getCopyChangeID(apiRequest) != null) {
            return; //No add history when copying a change
        }

        String childEntityName = childEntity.getName();
        if (childEntityName.equals("change_task") || childEntityName.equals("change_worklog") || childEntityName.equals("change_note") || childEntityName.equals("change_notification")) {
            // With approval_link set, these children fall through to
            // addHistoryForChangeSubEntities, which matches none of them and returns, so no
            // history row is written.
            if (apiRequest.getTransientValue("approval_link") == null) {
                super.addHistoryForChildOperation(parentId, childEntity, operation, desc, childObj, childDO, entityIDMap);
                return;
            }
        }
        else if (Arrays.asList("change_descriptive_field","change_attachment_field","change_to_change_role","attachments").contains(childEntity.getName())){
            if(apiRequest instanceof APIRequest.SubApiRequest && ((APIRequest.SubApiRequest) apiRequest).getParentRequest().operation.equals(EntityOperation.ADD)){
                return;
            }
        }

        if (childEntityName.equals("change_approval_level")) {
            // Removing change and stage keeps them out of the approval-level diff.
            childObj.remove("change");
            childObj.remove("stage");
            List<FieldDiff> differingValues = getHistoryDiffValuesForChildOperation(childEntity, childObj, childDO);
            super.addHistoryForChildUpdate(null, Entity.getByName("change_approval_level"), operation, "", differingValues, childDO, entityIDMap, null);
        }

        else {
            List<FieldDiff> differingValues = getHistoryDiffValuesForChildOperation(childEntity, childObj, childDO);
            LOGGER.log(Level.INFO, "Adding History for Child Entity: {0}", new Object[]{childEntity.getName()});
            addHistoryForChangeSubEntities(operation, childEntity.getName(), differingValues, childDO, entityIDMap);
        }
    }

    /**
     * Worklogs, notes and tasks use the parent's history; other children are recorded through
     * addHistoryForChangeSubEntities only when there are differences, so a null or empty list
     * writes nothing.
     */
    @Override
    protected void addHistoryForChildUpdate(Long id, Entity childEntity, String operationName, String desc, List<FieldDiff> differingValues, DataObject newdo, Map<String, Long> entityIDMap, JSONObject additionalInfo) throws Exception {
        String childEntityName = childEntity.getName();

        if (childEntityName.equals("change_worklog") || childEntityName.equals("change_note") || childEntityName.equals("change_task")) {
            super.addHistoryForChildUpdate(id, childEntity, operationName, desc, differingValues, newdo, entityIDMap, additionalInfo);
        }
        else if((differingValues!=null) && !(differingValues.isEmpty())){
            addHistoryForChangeSubEntities(operationName, childEntity.getName(), differingValues, newdo, entityIDMap);
        }
    }

    /**
     * Chooses the stage handler and history operation name from the child entity, builds one
     * history row on this entity's history table, and hands it with the DO to that handler;
     * entities matched by no branch write nothing.
     */
    private void addHistoryForChangeSubEntities(String operationName, String entityName, List<FieldDiff> differingValues, DataObject newdo, Map<String, Long> entityIDMap) throws Exception {

        LOGGER.log(Level.INFO, "Handling History for Child Entity: {0}", new Object[]{entityName});
        String operationNameForHistory = operationName;
        CMBaseHandler stageHandler = null;
        DataObject historyDO = DataAccessUtil.getInstance().constructDataObject();
        if (entityName.equals("change_to_change_role")) {
            // Role changes are always logged as UPDATE through the common handler.
            operationNameForHistory = "UPDATE";
            stageHandler = stageHandlerMap.get("common");
        }
        else if (entityName.equals("change_project_association")) {
            stageHandler = stageHandlerMap.get("Implementation");
            // Example: an operation ending in "add" with INITIATED_BY "change" gives
            // "ADD_parentChangeAssociation"; any other operation with INITIATED_BY "project" gives
            // "REMOVE_parentProjectAssociation".
            operationNameForHistory = operationName.endsWith("add") ? "ADD_" : "REMOVE_";
            String initiatedBy = (String) newdo.getFirstValue("ChangeToProjects", "INITIATED_BY");
            operationNameForHistory += initiatedBy.equals("change") ? "parentChangeAssociation" : "parentProjectAssociation";
        }
        else if (entityName.equals("change_downtime")) {
            stageHandler = stageHandlerMap.get("Planning");
        }
        else if (entityName.equals("change_descriptive_field") || entityName.equals("change_attachment_field")){
            // Adding a descriptive or attachment field records nothing here.
            if (operationName.contains("add")){ return; }
            // The stage the change was in before this request, read from the old bean, selects the
            // handler.
            JSONObject stageJson = APIContext.getAPIRequest().authInfo.oldBean.getJSONObject("stage");
            String stageName = stageJson.getString("internal_name");
            stageHandler = stageHandlerMap.get(stageName);
        }
        else if (entityName.equals("attachment")) {
            stageHandler = stageHandlerMap.get("Submission");
        }
        else if ("change_approval_level".equals(entityName)) {
            super.addHistoryForChildUpdate(null, Entity.getByName(entityName), operationName, "", differingValues, newdo, entityIDMap, null);
            return;
        }
        else {
            return;
        }

        if (entityName.equals("change_descriptive_field") || entityName.equals("change_attachment_field") || entityName.equals("change_note")) {
            // The checks run in the order edit, delete, add, so a name containing several of these
            // takes the first match; a name with none keeps the earlier value.
            if (operationName.contains("edit")) {
                operationNameForHistory = "UPDATE";
            }
            else if (operationName.contains("delete")) {
                operationNameForHistory = "DELETE";
            }
            else if (operationName.contains("add")) {
                operationNameForHistory = "ADD";
            }
        }

        // The history table belongs to this handler's entity, not to the child entity.
        String historyTable = entity.getHistoryTable();
        Long userId = APIContext.getLoggedInUserId();
        Row r = new Row(historyTable);
        fillHistoryRow(r, operationNameForHistory, userId, "", newdo, null, entityIDMap, fillFKMappingsForChildHistory(operationName, entityName, entityIDMap));
        historyDO.addRow(r);
        // The handler receives both the raw operation name and the mapped history name.
        stageHandler.addHistoryForChangeSubEntities(entityName, operationName, operationNameForHistory, historyDO, newdo, differingValues);
    }

    /**
     * For a change, every stage listener adjusts the DO before it is kept as CHANGE_DO for later
     * steps of the request.
     */
    @Override
    protected DataObject convertToDO(APIRequest apiRequest) throws Exception {
        String entityName = apiRequest.entity.getName();
        DataObject changeDO = super.convertToDO(apiRequest);

        if (entityName.equals("change")) {
            addDODetails(changeDO, apiRequest);
            apiRequest.setTransientValue("CHANGE_DO", changeDO);
        }
        return changeDO;
    }

    @Override
    public void updateDOForEdit(APIRequest apiRequest, DataObject dobj) throws Exception {
        String entityName = apiRequest.entity.getName();
        if (entityName.equals("change")) {
            // The clone is taken before the parent applies the edit, so OLD_CHANGE_DO holds the
            // pre-edit state; the listeners then run on the edited DO, which is stored as
            // CHANGE_DO.
            DataObject oldDO = (DataObject) dobj.clone();
            apiRequest.setTransientValue("OLD_CHANGE_DO", oldDO);
            super.updateDOForEdit(apiRequest, dobj);
            addDODetails(dobj, apiRequest);
            apiRequest.setTransientValue("CHANGE_DO", dobj);
        }
        else {
            super.updateDOForEdit(apiRequest, dobj);
        }
    }

    /**
     * Every stage listener's preConvertToDO runs on the same DO in map iteration order, so each
     * listener sees the changes of the ones before it.
     */
    private void addDODetails(DataObject dobj, APIRequest apiRequest) throws Exception {

        HashMap<String, CMBaseListener> stageListenerMap = null;
        stageListenerMap = ChangeODAPIUtil.getInstance().getStageListeners();

        Iterator listenerItr = stageListenerMap.keySet().iterator();
        while (listenerItr.hasNext()) {

            String stageName = (String) listenerItr.next();
            CMBaseListener listenerInstance = stageListenerMap.get(stageName);
            listenerInstance.preConvertToDO(dobj, apiRequest);
        }
    }

    @Override
    public void applyScopingRulesForSelectQuery(SelectQuery query, APIRequest apiRequest) throws Exception {
        LOGGER.log(Level.INFO, "Applying scoping Rules for GET ALL");
        String entityName = apiRequest.entity.getName();

        // Listing a project's associated changes joins ChangeToProjects and filters on
        // INITIATED_BY "project", returning before the site and group restriction below.
        if (apiRequest.navigationInfo != null && apiRequest.navigationInfo.getRefField().getName().equals("associated_changes")) {
            query.addJoin(new Join("ChangeDetails", "ChangeToProjects", new String[]{"CHANGEID"}, new String[]{"CHANGEID"}, 1));
            query.setCriteria(new Criteria(Column.getColumn("ChangeToProjects", "INITIATED_BY"), "project", 0));
            return;
        }

        // Change lists get the site and group restriction unless the request skips authorization;
        // a null restriction leaves the query as it was.
        if (entityName.equals("change") && !apiRequest.requestPolicy.skipAuthorization) {
            Criteria changeCrit = ChangeManagementUtil.getInstance().getSiteAndGroupRestrictionCriteriaForChange("-2");
            if (changeCrit != null) {
                query.setCriteria(changeCrit);
            }
        }
    }

    @Override
    protected JSONObject getMetaInfoFor(APIRequest apiRequest) throws Exception {

        JSONObject metainfo = super.getMetaInfoFor(apiRequest);
        // Outside the association_project context, each stage handler adds its own data to the
        // metainfo.
        if (!"association_project".equals(apiRequest.inputData.getContextParam())) {

            HashMap<String, CMBaseHandler> stageHandlerMap = ChangeODAPIUtil.getInstance().getStageHandlers();

            Iterator handlerItr = stageHandlerMap.keySet().iterator();
            while (handlerItr.hasNext()) {
                String stageName = (String) handlerItr.next();
                CMBaseHandler handlerInstance = stageHandlerMap.get(stageName);
                handlerInstance.addAdditionalDataInMetaInfo(apiRequest, metainfo);
            }
        }
        return metainfo;
    }

    @Override
    protected List<String> getTableListForMetaInfoCache(String module) {
        // The parent's list is copied into a new list before ChangeRoles is appended, so the list
        // the parent returned is not modified.
        List metainfo_tables = super.getTableListForMetaInfoCache(module);
        List all_tables = new ArrayList<>();
        all_tables.addAll(metainfo_tables);
        all_tables.add("ChangeRoles");
        return all_tables;
    }

    @Override
    protected boolean includeFieldInMetainfo(Field field, InputData inputData, NavigationInfo parentInfo) {
        // Starts from the parent's decision, widened to standalone CRUD fields, then narrows it by
        // context: list views drop those CRUD fields again along with collections, fields without
        // a column unless they hold UDFs, and description.
        boolean toInclude = super.includeFieldInMetainfo(field, inputData, parentInfo) ||
                (field.isStandaloneCRUD());

        // The input JSON can be null, which the filter branch checks before reading its "for" key.
        JSONObject inputJSON = inputData.getInputJSON();

        if ("list_view".equals(inputData.getContextParam()) ||
                "association_project".equals(inputData.getContextParam())) {
            toInclude = toInclude &&
                    !(field.isCollection()) &&
                    !(field.isStandaloneCRUD()) &&
                    ((field.getColumnName() != null) || field.isUDFFieldHolder()) &&
                    !("description".equals(field.getName()));
        }
        else if (inputJSON != null && "list_view_filter".equals(inputJSON.optString("for"))) {
            // The list-view filter hides fields by name and drops fields referring to attachments
            // or descriptive fields.
            toInclude = toInclude &&
                    !("downtimes".equals(field.getName())) &&
                    !("next_review_on".equals(field.getName())) &&
                    !("roles".equals(field.getName())) &&
                    !("sla".equals(field.getName()))&&
                    !("notes".equals(field.getName())) &&
                    !("attachment".equals(field.getRefEntityName())) &&
                    !("change_descriptive_field".equals(field.getRefEntityName())) &&
                    !("assets".equals(field.getName())) &&
                    !("deleted_time".equals(field.getName())) &&
                    !("description".equals(field.getName()));
        }
        else if ("workflow".equals(inputData.getContextParam())) {
            boolean isDefaultPlanOrUdf = field.getName().equals("udf_fields") ||
                    field.getName().equals("checklist") ||
                    field.getName().equals("close_details") ||
                    field.getName().equals("review_details") ||
                    field.getName().equals("back_out_plan") ||
                    field.getName().equals("roll_out_plan") ||
                    field.getName().equals("impact_details") ||
                    field.getName().equals("uat_description") ||
                    field.getName().equals("release_description");
            // Plan texts, checklist and UDF holders keep the widened decision in the workflow
            // context; all other fields need a display value and must not be one of the excluded
            // names.
            if (isDefaultPlanOrUdf) return toInclude;

            toInclude = toInclude &&
                    !(field.isStandaloneCRUD()) &&
                    (field.getDisplayValue() != null) &&
                    (!field.getName().equals("sla")) &&
                    (!field.getName().equals("workflow")) &&
                    (!field.getName().equals("completed_time")) &&
                    (!field.getName().equals("next_review_on"))&&
                    (!field.getName().equals("sla_violation"));
        }

        return toInclude;
    }

    protected JSONObject getCustomAttributesForField(Field field, boolean includeSubFields, APIRequest apiRequest) {
        // Custom attributes for every field come from the Submission handler.
        return stageHandlerMap.get("Submission").getCustomAttrInMetaInfoFields(field, includeSubFields, apiRequest);
    }

    @Override
    public void scopeEntityData(APIRequest apiRequest, EntityBeanObject obj) {

        if (apiRequest.entity.getName().equals("change")) {
            scopeStageWiseData(apiRequest, obj);
        }
    }

    /**
     * Lets each stage handler trim the fetched change in the order stages are returned; stages
     * without a handler and beans without an id are left alone, and an exception is printed and
     * swallowed, so a GET still returns data with the stages before the failure already applied.
     */
    private void scopeStageWiseData(APIRequest apiRequest, EntityBeanObject obj) {
        LOGGER.log(Level.INFO, "Applying field-wise scoping for Change GET");
        try {
            JSONArray stages = chgAdminODUtil.getAllStages();
            Long changeId = obj.getId();
            if (changeId != null) {
                for (int k = 0; k < stages.length(); k++) {
                    JSONObject stageJSON = stages.optJSONObject(k);
                    CMBaseHandler instance = stageHandlerMap.get(stageJSON.get("internal_name"));
                    if (instance != null) {
                        instance.scopeEntityData(stageJSON, apiRequest, changeId, obj);
                    }
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected String getOperationNameForHistory(Entity entityObj, String operation, Map<String, Long> entityIDMap) {
        String operationNameForHistory = operation;
        String entityName = entityObj.getName();

        if ("change_worklog".equals(entityName)) {

            // Worklog names are transformed by TaskUtil and suffixed with "worklog".
            operationNameForHistory = TaskUtil.getInstance().transformOperationNameForHistory(operation, entityIDMap);
            return operationNameForHistory + "worklog";
        }

        // Matching ignores case; for example "add" during a copy becomes "COPY", "edit" becomes
        // "UPDATE", and any other name is kept.
        if (operation.equalsIgnoreCase("ADD")) {
            operationNameForHistory = (chgODUtil.getCopyChangeID(APIContext.getAPIRequest()) != null) ? "COPY" : "CREATE";
        }
        else if (operation.equalsIgnoreCase("edit")) {
            operationNameForHistory = "UPDATE";
        }
        return operationNameForHistory;
    }

    @Override
    protected Criteria modifyCriteriaForReferEntityAllowedValues(Criteria baseCrit, Entity referEnt, Long id, Field referringField, Object referEntData, Object currentValueInDB, ArrayList<Join> joins, APIRequest apiRequest) throws Exception {
        // Each stage handler may refine the criteria in turn, and the parent's modification is
        // applied last to the combined result.
        HashMap<String, CMBaseHandler> stageHandlerMap = ChangeODAPIUtil.getInstance().getStageHandlers();

        Iterator handlerItr = stageHandlerMap.keySet().iterator();
        while (handlerItr.hasNext()) {
            String stageName = (String) handlerItr.next();
            CMBaseHandler handlerInstance = stageHandlerMap.get(stageName);
            baseCrit = handlerInstance.addCriteriaForAllowedValues(baseCrit, referEnt, id, referringField, referEntData, currentValueInDB, joins, apiRequest);
        }
        return super.modifyCriteriaForReferEntityAllowedValues(baseCrit, referEnt, id, referringField, referEntData, currentValueInDB, joins, apiRequest);
    }

    @Override
    protected void populateSystemLog(EntityBeanObject resultJSON, EntityOperation operation, Map<String, FieldDiff> fieldDiff) {
        // Only DELETE reaches the parent's system log; other operations log nothing.
        if (!(operation.equals(EntityOperation.DELETE))) {
            return;
        }
        LOGGER.log(Level.INFO, "System Log populated for Change {0}", new Object[]{operation.name()});
        super.populateSystemLog(resultJSON, operation, fieldDiff);
    }

    @Override
    protected Object getNameForReferEntity(Object value, Field field) throws Exception {
        // Refer entity values are returned as they are.
        return value;
    }

    @Override
    protected JSONObject transformHistoryJson(JSONObject historyJson, Row historyRow) throws Exception {
        // The common handler rewrites the diff array and operation in place before the parent's
        // transform.
        JSONArray diffArray = historyJson.getJSONArray("diff");

        stageHandlerMap.get("common").transformHistoryDiff(diffArray, historyRow);
        stageHandlerMap.get("common").transformHistoryOperation(historyJson, historyRow);
        return super.transformHistoryJson(historyJson, historyRow);
    }

    @Override
    public void edit(APIRequest apiRequest) {
        super.edit(apiRequest);
        // For top-level edits flagged updatedViaWorkflow, the response data is merged with a fresh
        // get of the entity; a failure is printed and the response keeps the data the parent set.
        if(!apiRequest.isSubRequest() && apiRequest.getTransientValue("updatedViaWorkflow")!=null && apiRequest.er.getData() != null && apiRequest.er.getData() instanceof EntityBeanObject) {
            try {
                EntityBeanObject resultJSON = get(apiRequest.entityId);
                ((EntityBeanObject) apiRequest.er.getData()).merge(resultJSON);
            } catch (Exception e){
                e.printStackTrace();
            }
        }
    }

    @Override
    public String getColumnNameForHistoryDiff(Field field) {
        // Worklog fields use their field name; the entity's isFieldNameInHistoryDiff flag makes
        // every field use its name.
        String columnName = field.getColumnName();
        String entityName = field.getEntity().getName();
        if (entityName.equals("change_worklog")) {
            columnName = field.getName();
        }
        if (entity.isFieldNameInHistoryDiff()) {
            return field.getName();
        }
        return columnName;
    }

    @Override
    protected JSONObject transformHistoryDiffJson(JSONObject histDiff) throws Exception {
        histDiff = super.transformHistoryDiffJson(histDiff);

        // The listener's transform runs only when the parent left display_name null.
        if (histDiff.getJSONObject("field").isNull("display_name")) {
            histDiff = CMCommonListener.getInstance().transformHistoryDiffJson(histDiff);
        }

        return histDiff;
    }

    @Override
    protected List<FieldDiff> getHistoryDiffValuesForChildOperation(Entity entityObj, EntityBeanObject partialObj, DataObject childDO) throws JSONException, Exception {
        if ("change_worklog".equals(entityObj.getName())) {
            // For worklogs the id is dropped and time_spent is replaced by its display string; opt
            // gives null when the key is absent.
            partialObj.remove("id");
            Long timeSpentValue = (Long) partialObj.opt("time_spent");
            partialObj.putOpt("time_spent", WorklogUtil.getInstance().getTimeSpentDisplayString(timeSpentValue, entityObj.getFieldByName("time_spent")));
        }
        else if ("attachment".equals(entityObj.getName())) { // Dont add any history for add/delete of attachment.
            return null;
        }
        else if ("change_note".equals(entityObj.getName())) {
            // A note's history diff is built by hand from its description, its id and, when
            // present, its stage column.
            ArrayList<FieldDiff> noteList = new ArrayList<>();
            noteList.add(new FieldDiff("notes_description", null, partialObj.getString("description")));
            noteList.add(new FieldDiff("NOTESID", null, partialObj.getId()));
            if (partialObj.has("stage")) {
                noteList.add(new FieldDiff(EntityFields.getFieldByName(entityObj, "stage").getColumnName(), null, partialObj.get("stage")));
            }

            return noteList;
        }
        return super.getHistoryDiffValuesForChildOperation(entityObj, partialObj, childDO);
    }

    @Override
    protected JSONObject getJSONForDiffRow(String fieldOrColName, Object curVal, Object prevVal) throws Exception {
        // History names with a mapped column are translated; unknown names pass through unchanged.
        fieldOrColName = chgODUtil.getHistoryNameToColumnNameMap().getOrDefault(fieldOrColName, fieldOrColName);
        return super.getJSONForDiffRow(fieldOrColName, curVal, prevVal);
    }

    @Override
    protected String[] getFieldsForAllowedValues() {
        // Allowed-value results for changes carry only id and title.
        return new String[]{"id", "title"};
    }

    /**
     * Non-relation referrers keep the parent's criteria; for the change field of release or
     * problem associations, a WFSTATUSID condition over the close-stage status ids is ANDed with a
     * condition against a subquery of existing associations, then optionally with the site and
     * group restriction.
     */
    @Override
    protected Criteria getCriteriaForAllowedValues(Entity referringEntity, Field referringField, Long referringEntityId, JSONArray thisEntityData, ArrayList<Long> currentValueInDB, APIRequest apiRequest) throws Exception {
        Criteria criteria = super.getCriteriaForAllowedValues(referringEntity, referringField, referringEntityId, thisEntityData, currentValueInDB, apiRequest);

        if (!referringEntity.isRelationEntity()) {
            return criteria;
        }
        if (referringField.getName().equals("change")) {
            // Under a release association the release handler rewrites the criteria; under a
            // project association they are replaced by the project list-view criteria for the
            // grandparent project.
            if (apiRequest.navigationInfo.getParentEntity().getName().equals("release_change_association")) {
                criteria = CMReleaseHandler.getInstance().getCriteriaForAllowedValues(criteria, referringEntity, referringField, referringEntityId, thisEntityData, currentValueInDB, apiRequest);
            }
            else if (apiRequest.navigationInfo.getParentEntity().getName().equals("change_project_association")) {
                Long projectID = apiRequest.navigationInfo.getGrandParentInfo().getParentId();
                criteria = ProjectChangeAssociationUtil.getInstance().getChangeListViewCriteria(projectID, "project");
            }
        }
        String parentEntity = apiRequest.navigationInfo.getParentEntity().getName();

        if ((referringField.getName().equals("change")) && (parentEntity.equals("release_change_association") || parentEntity.equals("problem_change_association"))) {
            JSONArray closedStatuses = ChangeAdminODAPIUtil.getInstance().getCloseProminentStatusIDS();
            Long[] closedStatusIds = new Long[closedStatuses.length()];
            for (int i = 0, length = closedStatuses.length(); i < length; i++) {
                JSONObject statusIdObj = closedStatuses.getJSONObject(i);
                closedStatusIds[i] = statusIdObj.getLong("id");
            }
            Criteria notClosed;
            Criteria associationCriteria = null;
            notClosed = new Criteria(Column.getColumn("ChangeDetails", "WFSTATUSID"), closedStatusIds, 9);
            if (parentEntity.equals("release_change_association")) {
                // The release subquery reads the referring column from rows joined to
                // ReleaseDetails, filtered by a DELETEDTIME criterion.
                SelectQuery subQuery = (SelectQuery) new SelectQueryImpl(Table.getTable(referringField.getTableName()));
                subQuery.addJoin(new Join(referringField.getTableName(), "ReleaseDetails", new String[]{"RELEASEID"}, new String[]{"RELEASEID"}, 2));
                Criteria trashCrit = new Criteria(Column.getColumn("ReleaseDetails", "DELETEDTIME"), null, 0);
                subQuery.setCriteria(trashCrit);
                subQuery.addSelectColumn(Column.getColumn(referringField.getTableName(), referringField.getColumnName()), 0);
                DerivedColumn column = new DerivedColumn(referringField.getColumnName(), subQuery);
                Criteria noReleaseAssociated = new Criteria(Column.getColumn("ChangeDetails", referringField.getColumnName()), column, 9);
                associationCriteria = notClosed.and(noReleaseAssociated);
            }
            else if (parentEntity.equals("problem_change_association")) {
                // The problem subquery reads the referring column from rows linked to the
                // grandparent problem only.
                SelectQuery subQuery = (SelectQuery) new SelectQueryImpl(Table.getTable(referringField.getTableName()));
                subQuery.addJoin(new Join(referringField.getTableName(), "Problem", new String[]{"PROBLEMID"}, new String[]{"PROBLEMID"}, 2));
                Long probID = apiRequest.navigationInfo.getGrandParentInfo().getParentId();
                Criteria associtedCurrProbCrit = new Criteria(Column.getColumn("Problem", "PROBLEMID"), probID, 0);
                subQuery.setCriteria(associtedCurrProbCrit);
                subQuery.addSelectColumn(Column.getColumn(referringField.getTableName(), referringField.getColumnName()), 0);
                DerivedColumn column = new DerivedColumn(referringField.getColumnName(), subQuery);
                Criteria notAssocitedCurrProbCrit = new Criteria(Column.getColumn("ChangeDetails", referringField.getColumnName()), column, 9);
                associationCriteria = notClosed.and(notAssocitedCurrProbCrit);
            }
            // When the base criteria are null the association criteria stand alone.
            criteria = (criteria != null) ? criteria.and(associationCriteria) : associationCriteria;
            //Scoping rules for users with site restriction
            if (ServiceDeskUtil.getInstance().doesUserHaveSiteRestriction()) {
                // The site and group restriction is placed first and ANDed with the rest.
                criteria = ChangeManagementUtil.getInstance().getSiteAndGroupRestrictionCriteriaForChange("-2").and(criteria);
            }
        }
        return criteria;
    }

    /**
     * Caches the result per change under IsTrashed_<id>; partial beans read PARENT_CHANGE_JSON,
     * beans carrying deleted_time are refreshed first, and others are replaced by the parent
     * change, whose id then keys the cache. Without a request it asks AccessTheChange; any
     * exception is logged and reported as not trashed.
     */
    protected boolean isTrashedInstance(EntityBeanObject ebo) {
        if (ebo == null) {
            return false;
        }
        APIRequest apiRequest = APIContext.getAPIRequest();
        try {
            if (apiRequest == null) {
                return acChange.isTrashedChange(ebo.getId());
            }
            if (apiRequest.getTransientValue("IsTrashed_" + ebo.getId()) == null) {
                boolean isTrashed = false;
                if (ebo.isPartialObject() && (apiRequest.getTransientValue("PARENT_CHANGE_JSON") != null)) {
                    isTrashed = !((JSONObject) apiRequest.getTransientValue("PARENT_CHANGE_JSON")).isNull("deleted_time");
                }
                else if (ebo.has("deleted_time")) {
                    chgODUtil.getParentChangeJSON(apiRequest, ebo, false);
                    isTrashed = !ebo.isNull("deleted_time");
                }
                else {
                    JSONObject changeBean = chgODUtil.getParentChangeJSON(apiRequest, null, true);
                    ebo = (EntityBeanObject) changeBean;
                    isTrashed = !changeBean.isNull("deleted_time");
                }
                apiRequest.setTransientValue("IsTrashed_" + ebo.getId(), isTrashed);
            }
            return (Boolean) apiRequest.getTransientValue("IsTrashed_" + ebo.getId());
        }
        catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception while fetching change istrashed details", e);
        }
        return false;
    }

    @Override
    protected void handleTrash(Map<Long, Pair<EntityBeanObject, DataObject>> entityData, Map<Long, EntityMessages> entitymesages, APIRequest request, boolean moveToTrash) throws Exception {
        // Moving to trash stamps DELETEDTIME with the current time; restoring sets it to null.
        Long deletedTime = null;
        if (moveToTrash) {
            deletedTime = System.currentTimeMillis();
        }
        JSONObject userInput = request.inputData.getInputJSON();
        for (Long changeId : entityData.keySet()) {
            Pair<EntityBeanObject, DataObject> data = entityData.get(changeId);
            DataObject changeDO = data.getValue();
            DataObject newDO = (DataObject) changeDO.clone();
            Row changeRow = newDO.getRow("ChangeDetails");
            changeRow.set("DELETEDTIME", deletedTime);
            newDO.updateRow(changeRow);
            // History compares the updated clone with the original DO, so it is built before the
            // update is persisted.
            addHistoryForOperation(changeId, request.convenienceOperationName, null, newDO, changeDO, request.navigationInfo, null, null);

            ChangeTrashDeleteUtil.getInstance().handleChangeTrashRestore(changeId,request,userInput,moveToTrash,(String) changeRow.get("TITLE"));

            DataAccessUtil.getInstance().update(newDO);
            // Reminders of the change follow it into or out of the trash after the row is saved.
            ReminderAPIUtil.getInstance().trashOrRecoverRemindersAssociatedToModule("change",changeId,moveToTrash);
        }
        super.handleTrash(entityData, entitymesages, request, moveToTrash);
    }

    /**
     * Both branches build a criterion on a null DELETEDTIME and differ only in the comparator,
     * chosen by excludeTrashCriteria.
     */
    protected Criteria getCriteriaForTrashEntities(boolean excludeTrashCriteria) {
        if (excludeTrashCriteria) {
            return new Criteria(Column.getColumn("ChangeDetails", "DELETEDTIME"), null, 0);
        }
        else {
            return new Criteria(Column.getColumn("ChangeDetails", "DELETEDTIME"), null, 1);
        }
    }

    protected boolean isTrashable() {
        return true;
    }

    public String getTrashFilterName() {
        return "trashed_changes";
    }

    /**
     * Decides link visibility: with no change id, edit links need ModifyChanges; child entities
     * are judged by fixed stage lists through authorizeStageLinks; for the change itself, close
     * and assign go to the Close and common handlers, delete, get, restore and permitted copy keep
     * the base verdict, and update needs edit rights in some stage.
     */
    private boolean handleLinks(AuthInfo info, EntityBeanObject eob, APIRequest apiRequest, boolean isAuth) throws Exception {
        EntityOperation infoOperation = info.originalEntityOperation;
        String entityName = apiRequest.entity.getName();
        Long changeId = eob != null ? eob.getId() : null;
        Long userId = apiRequest.userId;

        if (changeId == null) {
            return info.operationName.equals("edit") ? apiRequest.isUserInRole("ModifyChanges") : isAuth;
        }

        if(!entityName.equals("change")) {
            String[] stagesToCheck = chgODUtil.getStagesToCheckForSubentity(entityName);
            boolean viewPerm = false;
            boolean editPerm = false;
            // Adding descriptive or attachment fields is never offered as a link.
            if (apiRequest.operation.equals(EntityOperation.ADD) && (entityName.equals("change_descriptive_field") || entityName.equals("change_attachment_field"))){
                return false;
            }
            else if(isAuth && Arrays.asList("request_caused_by_change", "request_initiated_change", "change_problem_association").contains(entityName)) {
                stagesToCheck = new String[]{"Planning"};
            }
            else if(entityName.equals("release_change_association")){
                stagesToCheck = new String[]{"Release"};
            }
            else if(isAuth && entityName.equals("change_project_association")) {
                stagesToCheck = new String[]{"Submission", "Implementation"};
            }
            else if(isAuth && (entityName.equals("change_task")||entityName.equals("worklog"))){
                return true;
            }
            // A null stage list, or a failed stage-link check, ends in false.
            if (stagesToCheck != null) {
                JSONArray stageArray = chgAdminODUtil.getChangeStagesFromInternalNames(stagesToCheck);
                if(chgODUtil.authorizeStageLinks(info,stageArray,null,eob,apiRequest)){
                    return true;
                }
            }
            return Boolean.FALSE;
        }

        if("close_change".equals(info.operationName)) {
            JSONObject stageJSON = chgAdminODUtil.getChangeStagesFromInternalNames("Close").getJSONObject(0);
            return stageHandlerMap.get("Close").isAuthorized(info, stageJSON, null, eob, apiRequest);
        }

        else if ("assign".equals(info.operationName)){
            return stageHandlerMap.get("common").isAuthorized(info, null, null, eob, apiRequest);
        }

        else if (EntityOperation.DELETE.equals(infoOperation) || EntityOperation.GET.equals(infoOperation) || "restore_from_trash".equals(info.operationName)){
            return isAuth;
        }

        else if ("copy".equals(info.operationName) && apiRequest.isUserInRole("CreateChanges")){
            return isAuth;
        }

        else if (EntityOperation.UPDATE.equals(infoOperation)) {
            // Permissions hold one object per stage with an "edit" flag; the first stage granting
            // edit allows the link, and getBoolean throws JSONException when the flag is missing.
            JSONObject permissions  = AccessTheChange.getInstance().getUIPermissionsForAllStages(changeId, userId);
            Iterator<String> itr = permissions.keys();

            while (itr.hasNext()){
                JSONObject value = permissions.getJSONObject(itr.next());
                if (value.getBoolean("edit")) {
                    return true;
                }
            }
            return false;
        }
        return false;
    }


    /**
     * Returns true for every caller, whatever the arguments.
     */
    public boolean isAuthorizedForNonLoginAttachment(AuthInfo parentInfo, EntityBeanObject parentBean, APIRequest apiRequest) {
        return true;
    }
}
