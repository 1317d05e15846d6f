/*
 * Serves the change-management v3 API layer with shared helpers for change entities. It keeps
 * stage-keyed registries of handlers, validators and listeners, and loads change data through
 * internal list and get API calls. It stores per-request results such as the parent change JSON
 * and edit flags as transient values on the current APIRequest, so repeated calls within one
 * request reuse them. It checks closure-rule mandatory fields before a change moves on or closes,
 * and writes ChangeHistory and task history rows. It sends notifications by filling template
 * variables from the change, then either calling the notifications API directly or queuing a
 * one-time notification job. Many methods read the current request through
 * APIContext.getAPIRequest() and expect one to be present.
 */
package com.calvodex.servicedesk.changes.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.adventnet.servicedesk.change.ChangeManagementUtil;
import com.adventnet.servicedesk.common.ProblemAndChangeUtil;
import com.adventnet.servicedesk.common.StringUtil;
import com.adventnet.servicedesk.helpdesk.util.NotificationUtil;
import com.adventnet.servicedesk.helpdesk.util.SDUtil;
import com.adventnet.servicedesk.notification.util.NotificationFactory;
import com.adventnet.servicedesk.notification.util.NotificationStringParser;
import com.adventnet.servicedesk.setup.util.HdUserAdminUtil;
import com.adventnet.servicedesk.setup.util.SiteUtil;
import com.adventnet.servicedesk.setup.util.UserAdminUtil;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.util.QueueUtil;
import com.adventnet.servicedesk.util.SDCacheUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.jobscheduler.JobExecutorEnum;
import com.calvodex.jobscheduler.JobInput;
import com.calvodex.jobscheduler.JobInputObjectStore;
import com.calvodex.jobscheduler.JobQueue;
import com.calvodex.jobscheduler.JobScheduler;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.URIParseResult;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityLocator;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.message.MessageType;
import com.calvodex.sdpod.v3api.rule.RuleParser;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.calvodex.sdpod.v3api.utils.WorklogUtil;
import com.calvodex.servicedesk.approval.util.MultiLevelApprovalUtil;
import com.calvodex.servicedesk.change.ChangeAdminUtil;
import com.calvodex.servicedesk.change.api.ChangeOldUIUtil;
import com.calvodex.servicedesk.change.auth.AccessTheChange;
import com.calvodex.servicedesk.change.db.CMQueryUtil;
import com.calvodex.servicedesk.changes.admin.ChangeAdminODAPIUtil;
import com.calvodex.servicedesk.changes.admin.ChangeTemplateODAPIUtil;
import com.calvodex.servicedesk.changes.approvals.CMApprovalUtil;
import com.calvodex.servicedesk.changes.handler.CMBaseHandler;
import com.calvodex.servicedesk.changes.handler.CMCloseHandler;
import com.calvodex.servicedesk.changes.handler.CMCommonHandler;
import com.calvodex.servicedesk.changes.handler.CMImplementationHandler;
import com.calvodex.servicedesk.changes.handler.CMPlanningHandler;
import com.calvodex.servicedesk.changes.handler.CMReleaseHandler;
import com.calvodex.servicedesk.changes.handler.CMReviewHandler;
import com.calvodex.servicedesk.changes.handler.CMSubmissionHandler;
import com.calvodex.servicedesk.changes.handler.CMUatHandler;
import com.calvodex.servicedesk.changes.listener.CMBaseListener;
import com.calvodex.servicedesk.changes.listener.CMCloseListener;
import com.calvodex.servicedesk.changes.listener.CMCommonListener;
import com.calvodex.servicedesk.changes.listener.CMImplementationListener;
import com.calvodex.servicedesk.changes.listener.CMPlanningListener;
import com.calvodex.servicedesk.changes.listener.CMReleaseListener;
import com.calvodex.servicedesk.changes.listener.CMReviewListener;
import com.calvodex.servicedesk.changes.listener.CMSubmissionListener;
import com.calvodex.servicedesk.changes.listener.CMUatListener;
import com.calvodex.servicedesk.changes.listener.ChangeApprovalListener;
import com.calvodex.servicedesk.changes.validator.CMBaseValidator;
import com.calvodex.servicedesk.changes.validator.CMCloseValidator;
import com.calvodex.servicedesk.changes.validator.CMCommonValidator;
import com.calvodex.servicedesk.changes.validator.CMImplementationValidator;
import com.calvodex.servicedesk.changes.validator.CMPlanningValidator;
import com.calvodex.servicedesk.changes.validator.CMReleaseValidator;
import com.calvodex.servicedesk.changes.validator.CMReviewValidator;
import com.calvodex.servicedesk.changes.validator.CMSubmissionValidator;
import com.calvodex.servicedesk.changes.validator.CMUatValidator;
import com.calvodex.servicedesk.common.ReadOnlyMap;
import com.calvodex.servicedesk.sdpapi.v2.util.SDPAPIV2Util;
import com.calvodex.servicedesk.security.XSSEncoder;
import com.calvodex.servicedesk.setup.util.StatusUtil;
import com.calvodex.servicedesk.utils.SmsConfigUtil;
import com.calvodex.servicedesk.v3api.utils.APICodes;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import com.zoho.mickey.ds.Filter;
import com.zoho.mickey.ds.Filters;
import com.zoho.mickey.ds.Index;
import com.zoho.mickey.ds.Indexes;
import com.zoho.mickey.ds.Record;
import com.zoho.mickey.ds.RecordStore;
import com.zoho.mickey.ds.RecordStores;
import com.zoho.mickey.ds.Records;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Lazily created singleton; instance methods reach the static helper references filled by the
 * static initializer and the private constructor.
 */
public class ChangeODAPIUtil {

    /**
     * The single shared instance handed out by getInstance; null until the first call.
     */
    private static ChangeODAPIUtil apiUtil;

    /**
     * Fills the static references that only the constructor sets (cmUtil, serviceDeskUtil,
     * cmAdmin, cmQUtil). Because the constructor is private and instances come only from
     * getInstance, any instance method runs after these are assigned; static methods called before
     * the first getInstance would still see null here.
     */
    private ChangeODAPIUtil() throws Exception {
        ctUtil = ChangeTemplateODAPIUtil.getInstance();
        cmUtil = ChangeManagementUtil.getInstance();
        serviceDeskUtil = ServiceDeskUtil.getInstance();
        cmAdmin = ChangeAdminUtil.getInstance();
        cmQUtil = CMQueryUtil.getInstance();
    }

    /**
     * Builds the instance on the first call and returns the same object on every later call; any
     * exception from a helper's getInstance in the constructor propagates to the caller and leaves
     * apiUtil null.
     */
    public static ChangeODAPIUtil getInstance() throws Exception {
        if (apiUtil == null) {
            apiUtil = new ChangeODAPIUtil();
        }
        return apiUtil;
    }

    /**
     * Stage internal name to handler, built on first use by getStageHandlers and shared by all
     * callers for the life of the class.
     */
    public static HashMap<String, CMBaseHandler> handlerInstances = null;
    /**
     * Stage internal name to validator, built on first use by getStageValidators; it holds no
     * "Approval" entry.
     */
    public static HashMap<String, CMBaseValidator> validatorInstances = null;
    /**
     * Stage internal name to listener, built on first use by getStageListeners; like the
     * validators it holds no "Approval" entry.
     */
    public static HashMap<String, CMBaseListener> listenerInstances = null;
    /**
     * API field name to upper-case key, filled once by getFafrKeys.
     */
    public static HashMap<String, String> fafrKeysMap = null;
    /**
     * Operation name to the stage key whose handler serves it, filled once by
     * getStageSpecificConvOps.
     */
    public static HashMap<String, String> convOps = null;
    /**
     * History entry name to the DB column it refers to, filled once by
     * getHistoryNameToColumnNameMap.
     */
    private static HashMap<String, String> historyNameToColumnMap = null;
    /**
     * Stored history column names to i18n keys for their display labels, filled once by
     * getHistoryi18NFields.
     */
    private static HashMap<String, String> historyi18NFields = null;

    private static final Logger LOGGER = Logger.getLogger(ChangeODAPIUtil.class.getName());

    /**
     * ctUtil and chgTpltODUtil both hold ChangeTemplateODAPIUtil.getInstance(); ctUtil is assigned
     * both in the static block and again in the constructor.
     */
    private static ChangeTemplateODAPIUtil ctUtil;
    private static ChangeAdminODAPIUtil chgAdminOD;
    private static HdUserAdminUtil hdUtil;
    private static HdServiceDeskUtil hdSDUtil;
    /**
     * Used for stage ordering, stage permission checks and the CI limit; set only in the static
     * block.
     */
    private static AccessTheChange accTheChg;
    private static ChangeTemplateODAPIUtil chgTpltODUtil;

    /**
     * These four are assigned only in the constructor, so they stay null until getInstance has
     * been called once.
     */
    private static ChangeManagementUtil cmUtil = null;
    public static CMQueryUtil cmQUtil = null;
    public static ServiceDeskUtil serviceDeskUtil = null;
    private static ChangeAdminUtil cmAdmin = null;

    static {
        // All static-block lookups share one try, so if one getInstance throws, every reference
        // after it stays null and the failure is only logged; later methods that use those
        // references then fail at use time.
        try {
            chgAdminOD = ChangeAdminODAPIUtil.getInstance();
            hdUtil = HdUserAdminUtil.getInstance();
            ctUtil = ChangeTemplateODAPIUtil.getInstance();
            hdSDUtil = HdServiceDeskUtil.getInstance();
            accTheChg = AccessTheChange.getInstance();
            chgTpltODUtil = ChangeTemplateODAPIUtil.getInstance();
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Error getting instance of utils", ex.getMessage());
        }
    }

    /**
     * Tells which stage handler should serve an operation: "Submission" and "Close" name a
     * specific stage, while "common" marks operations served the same way in every stage. The map
     * is created once and the same mutable instance is returned to every caller.
     */
    public static HashMap<String, String> getStageSpecificConvOps() {
        if (convOps == null) {
            convOps = new HashMap<>();
            convOps.put("get_associated_assets", "Submission");
            convOps.put("assign", "common");
            convOps.put("pickup", "common");
            convOps.put("get_permissions", "common");
            convOps.put("get_properties", "common");
            convOps.put("copy", "common");
            convOps.put("notification_templates", "common");
            convOps.put("close_change", "Close");
        }
        return convOps;
    }
    
    /**
     * Returns a fresh map on each call, so callers may change it without affecting others; it only
     * maps the entity name "attachment" to the field "attachments".
     */
    public static Map<String, String> getEntityToFieldMap() {
        Map<String, String> entityToFieldMap = new HashMap<>();
        entityToFieldMap.put("attachment","attachments");
        return entityToFieldMap;
    }
    /**
     * Backs convertHistoryDiffFieldNames; holds labels for the UAT and Release description history
     * columns only.
     */
    private static HashMap<String, String> getHistoryi18NFields() {
        if (historyi18NFields == null) {
            historyi18NFields = new HashMap<>();
            historyi18NFields.put("UAT_DESC", "change.stage.uat.description");
            historyi18NFields.put("RELEASE_DESC", "change.stage.release.description");
        }
        return historyi18NFields;
    }
    
    /**
     * Strips from obj every field the change's template assigns to the given stage, keeping any
     * listed in mandatoryFields; scopeListData calls it with null so that every stage field is
     * hidden when the user lacks view permission. obj is modified in place.
     */
    public void removeFields(JSONObject stageJSON, JSONObject obj, ArrayList mandatoryFields) throws Exception {
        APIRequest apiRequest = APIContext.getAPIRequest();
        Long templateId = null;
        // The template id comes from obj when it carries a template, otherwise from the parent
        // change cached on the current request, fetching that change if it is not cached yet.
        if (!obj.isNull("template")) {
            templateId = obj.optJSONObject("template").optLong("id");
        } else {
            templateId = getParentChangeJSON(apiRequest,null,Boolean.TRUE).optJSONObject("template").optLong("id");
        }
        // STAGE_WISE_FIELDS maps a stage internal name such as "Planning" to the list of field
        // names the template places in that stage.
        HashMap templateProperties = ctUtil.getTemplateProperties(templateId);
        HashMap stageWiseFields = (HashMap) templateProperties.get("STAGE_WISE_FIELDS");
        ArrayList fieldsInStage = (ArrayList) stageWiseFields.get(stageJSON.optString("internal_name"));

        Iterator fieldsItr = fieldsInStage.iterator();
        while (fieldsItr.hasNext()) {
            String field = (String) fieldsItr.next();
            // A null mandatoryFields list means no field is protected from removal.
            if (mandatoryFields != null && mandatoryFields.contains(field)) {
                continue;
            }
            // User-defined fields live inside the nested udf_fields object rather than at top
            // level, so the key is removed from that nested object.
            if (field.startsWith("udf")) {
                JSONObject udf_fields = obj.optJSONObject("udf_fields");
                if (udf_fields != null) {
                    udf_fields.remove(field);
                    obj.put(field, udf_fields);
                }
            } else if (field.equals("descriptive_fields") || field.equals("attachment_fields")) {
                JSONArray plans = obj.optJSONArray(field);
                if (plans != null) {
                    // Walking from the end keeps indices valid while removing: with three entries
                    // where indices 0 and 2 match, index 2 is removed first, so index 0 still
                    // points at the same entry.
                    for(int index = plans.length()-1; index>=0; index--){
                    JSONObject plan = plans.getJSONObject(index);
                    Long stageId = plan.getJSONObject("stage").getLong("id");
                        if(stageId.equals(stageJSON.getLong("id"))){
                            plans.remove(index);
                        }
                    }
                }
            } else if (field.equals("downtimes")) {
                JSONArray downtimes = obj.optJSONArray("downtimes");
                if (downtimes != null && downtimes.length() > 0) {
                    for (int index = downtimes.length() - 1; index >= 0; index--) {
                        JSONObject downtime = downtimes.getJSONObject(index);
                        removeDowntimeFields(downtime, stageJSON);
                    }
                }
            } else {
                obj.remove(field);
            }
        }
    }

    /**
     * Planning owns the scheduled start and end times and Release owns the actual start and end
     * times; for any other stage the downtime is left unchanged.
     */
    private void removeDowntimeFields(JSONObject downtime, JSONObject stageJSON) {
        String stageName = stageJSON.getString("internal_name");
        if (stageName.equals("Planning")) {
            downtime.remove("scheduled_start_time");
            downtime.remove("scheduled_end_time");
        } else if (stageName.equals("Release")) {
            downtime.remove("actual_start_time");
            downtime.remove("actual_end_time");
        }
    }

    /**
     * Validates that the given group is allowed for the given site
     *
     * @param siteID the site ID, can be null
     * @param groupJSON the group JSON provided via API
     * @throws Exception generic exceptions
     */
    public void validateSG(Long siteID, JSONObject groupJSON) throws Exception {
        if (groupJSON == null) {
            return;
        }
        // The queue utility resolves the group for the site; any result other than the id that was
        // sent, including a null result, means the group does not fit the site and raises
        // SITE_GROUP_MISMATCH. A null groupJSON skips the check entirely.
        Long modGroupID = QueueUtil.getInstance().validateAndGetGroupIdForWorkOrderAPI(groupJSON, siteID, null);
        Long groupID = groupJSON.optLong("id");
        if (!Objects.equals(modGroupID, groupID)) {
            throw new SDPAPIException(APICodes.CodeEnum.SITE_GROUP_MISMATCH.getCode());
        }
    }

    /**
     * Builds the stage handler registry once, in insertion order (Submission, common, Planning,
     * Approval and so on) because it is a LinkedHashMap. "Approval" points to the same common
     * handler, so approval-stage operations go through the shared handler.
     */
    public HashMap<String, CMBaseHandler> getStageHandlers() throws Exception {
        if (handlerInstances == null) {
            handlerInstances = new LinkedHashMap<>();
            handlerInstances.put("Submission", CMSubmissionHandler.getInstance());
            handlerInstances.put("common", CMCommonHandler.getInstance());
            handlerInstances.put("Planning", CMPlanningHandler.getInstance());
            // no handler for approval stage
            handlerInstances.put("Approval", CMCommonHandler.getInstance());
            handlerInstances.put("Implementation", CMImplementationHandler.getInstance());
            handlerInstances.put("Review", CMReviewHandler.getInstance());
            handlerInstances.put("Close", CMCloseHandler.getInstance());
            handlerInstances.put("UAT", CMUatHandler.getInstance());
            handlerInstances.put("Release", CMReleaseHandler.getInstance());
        }
        return handlerInstances;
    }

    /**
     * Builds the stage validator registry once; since there is no "Approval" key, a lookup for
     * that stage returns null and callers must allow for it.
     */
    public HashMap<String, CMBaseValidator> getStageValidators() throws Exception {
        if (validatorInstances == null) {
            validatorInstances = new LinkedHashMap<>();
            validatorInstances.put("Submission", CMSubmissionValidator.getInstance());
            validatorInstances.put("common", CMCommonValidator.getInstance());
            validatorInstances.put("Planning", CMPlanningValidator.getInstance());
            validatorInstances.put("Review", CMReviewValidator.getInstance());
            validatorInstances.put("Close", CMCloseValidator.getInstance());
            validatorInstances.put("Implementation", CMImplementationValidator.getInstance());
            validatorInstances.put("UAT", CMUatValidator.getInstance());
            validatorInstances.put("Release", CMReleaseValidator.getInstance());
        }
        return validatorInstances;
    }

    /**
     * Builds the stage listener registry once, with the same stage keys as the validators and
     * likewise no "Approval" entry.
     */
    public HashMap<String, CMBaseListener> getStageListeners() throws Exception {
        if (listenerInstances == null) {
            listenerInstances = new LinkedHashMap<>();
            listenerInstances.put("Submission", CMSubmissionListener.getInstance());
            listenerInstances.put("common", CMCommonListener.getInstance());
            listenerInstances.put("Planning", CMPlanningListener.getInstance());
            listenerInstances.put("Review", CMReviewListener.getInstance());
            listenerInstances.put("Close", CMCloseListener.getInstance());
            listenerInstances.put("Implementation", CMImplementationListener.getInstance());
            listenerInstances.put("UAT", CMUatListener.getInstance());
            listenerInstances.put("Release", CMReleaseListener.getInstance());
        }
        return listenerInstances;
    }

    /**
     * Maps v3 API field names to upper-case keys; several names differ from their keys, for
     * example change_owner to TECHNICIAN, change_requester to INITIATOR and retrospective to
     * ISRETROSPECTIVE. The map is built once and shared.
     */
    public HashMap<String, String> getFafrKeys() {
        if (fafrKeysMap == null) {
            fafrKeysMap = new HashMap<>();
            fafrKeysMap.put("stage", "STAGE");
            fafrKeysMap.put("workflow", "WORKFLOW");
            fafrKeysMap.put("template", "TEMPLATE");
            fafrKeysMap.put("urgency", "URGENCY");
            fafrKeysMap.put("impact", "IMPACT");
            fafrKeysMap.put("priority", "PRIORITY");
            fafrKeysMap.put("risk", "RISK");
            fafrKeysMap.put("change_type", "CHANGETYPE");
            fafrKeysMap.put("subcategory", "SUBCATEGORY");
            fafrKeysMap.put("category", "CATEGORY");
            fafrKeysMap.put("title", "TITLE");
            fafrKeysMap.put("group", "GROUP");
            fafrKeysMap.put("assets", "ASSET");
            fafrKeysMap.put("change_manager", "CHANGEMANAGER");
            fafrKeysMap.put("change_owner", "TECHNICIAN");
            fafrKeysMap.put("change_requester", "INITIATOR");
            fafrKeysMap.put("completed_time", "COMPLETEDTIME");
            fafrKeysMap.put("created_time", "CREATEDTIME");
            fafrKeysMap.put("item", "ITEM");
            fafrKeysMap.put("reason_for_change", "REASONFORCHANGE");
            fafrKeysMap.put("scheduled_end_time", "SCHEDULEDENDTIME");
            fafrKeysMap.put("scheduled_start_time", "SCHEDULEDSTARTTIME");
            fafrKeysMap.put("services", "SERVICE");
            fafrKeysMap.put("status", "STATUS");
            fafrKeysMap.put("site", "SITE");
            fafrKeysMap.put("retrospective", "ISRETROSPECTIVE");
        }
        return fafrKeysMap;
    }

    /**
     * Links history entry names to the column they concern, for example "Close Comments" to
     * CLOSEDESC and "Note" to NOTESID; "Close Comments" is also the name
     * getDescColumnNameForHistory produces for close_details when not coming from an attachment.
     */
    public HashMap<String, String> getHistoryNameToColumnNameMap() {
        if (historyNameToColumnMap == null) {
            historyNameToColumnMap = new HashMap<>();
            historyNameToColumnMap.put("Note", "NOTESID");
            historyNameToColumnMap.put("Close Comments", "CLOSEDESC");
            historyNameToColumnMap.put("ATT_Change_Details", "ATTACHMENTID");
            historyNameToColumnMap.put("PROJECTID", "ASSOCIATIONID");
            historyNameToColumnMap.put("Problem", "PROBLEMID");
        }
        return historyNameToColumnMap;
    }

    /**
     * Runs an internal GET on the change entity; when removeInternalFields is set, fields the
     * entity marks as internal are dropped from the result first. The "change" object is read with
     * optJSONObject, so a result without it gives null.
     */
    public JSONObject getChange(Long changeId, boolean skipAuth, boolean removeInternalFields) throws Exception {
        APIRequest apiRequest = SDPAPIUtil.invokeAPICall("change", changeId, EntityOperation.GET, null, null, skipAuth, null);
        if (removeInternalFields) {
            apiRequest.result.removeInternalFields(apiRequest.entity);
        }
        JSONObject changeJSON = apiRequest.result.getResultJSON(EntityOperation.GET).optJSONObject("change");
        return changeJSON;

    }

    /**
     * Looks for the change among live changes first and, when that finds nothing, repeats the
     * search in the trashed_changes filter; null means the id exists in neither.
     */
    public JSONObject getFilteredChange(Long changeId, boolean skipAuth, List<String> requiredFields) throws Exception {
        JSONObject toReturn = getFilteredChange(changeId, skipAuth, requiredFields, false, null);
        if (toReturn == null) {
            toReturn = getFilteredChange(changeId, skipAuth, requiredFields, true, null);
        }

        return toReturn;
    }

    /**
     * Runs a list call over /changes/ restricted by a criterion on id and limited to
     * requiredFields, so only the requested fields are loaded. skipUDF is passed as a transient
     * value to the list call, and isTrashed adds the trashed_changes filter.
     */
    public JSONObject getFilteredChange(Long changeId, boolean skipAuth, List<String> requiredFields, boolean isTrashed, Long userId) throws Exception {
        String url = "/changes/";

        URIParseResult uriContext = EntityLocator.getURIParseResult(url);
        NavigationInfo navInfo = uriContext.navigationInfo;
        String firstTokenInPath = uriContext.firstTokenInPath;

        JSONObject listinfo = new JSONObject();
        listinfo.put("fields_required", requiredFields);
        JSONObject searchRule = RuleParser.getCriteriaObject("id", changeId, 0);
        listinfo.put("search_criteria", searchRule);

        if (isTrashed) {
            listinfo.put("filter_by", new JSONObject().put("name", "trashed_changes"));
        }
        HashMap transientValue = new HashMap();
        transientValue.put("skipUDF", true);
        APIRequest apiRequest = SDPAPIUtil.invokeListAPICall("change", new JSONObject().put("list_info", listinfo), navInfo, url, firstTokenInPath, userId,
                skipAuth, false, null, null, transientValue, true);
        Object resp = apiRequest.er.getData();
        // An empty or missing result returns null, which the four-argument overload uses to fall
        // back to the trash search.
        if (resp == null || ((JSONObject[]) resp).length == 0) {
            return null;
        }

        EntityBeanObject changeBeanWithReqFields = (EntityBeanObject) ((JSONObject[]) resp)[0];
        // Marks the bean as holding only the requested fields; getParentChangeJSON checks this
        // flag before accepting a bean as the cached parent change.
        changeBeanWithReqFields.setPartialObject(true);
        // Roles are not always present in the list response, so when they were asked for and are
        // missing they are loaded separately through the paged roles sub-entity call.
        if (requiredFields.contains("roles") && !changeBeanWithReqFields.has("roles")) {
            JSONArray configuredRolesArray = getRolesOfAChange(changeId);
            changeBeanWithReqFields.put("roles", configuredRolesArray);
        }

        return changeBeanWithReqFields;
    }

    /**
     * Only the change_to_change_role sub-entity is tied to a stage list, the common stage; every
     * other entity name returns null.
     */
    public String[] getStagesToCheckForSubentity(String entityName) {
        String[] stagesToCheck = null;
        if (entityName.equals("change_to_change_role")) {
            stagesToCheck = new String[]{"common"};
        }
        return stagesToCheck;
    }

    /**
     * Writes into diffJSON either an empty string for null, "null" or empty input, or the
     * referenced entity's partial data for the numeric id. Long.valueOf runs before the try, so a
     * non-numeric value propagates NumberFormatException; a failed lookup instead keeps the raw
     * value, which the finally block still writes.
     */
    public void setReferEntityForHistoryDiff(JSONObject diffJSON, String key, Object value, Entity referEntity) {
        if (value == null || value.equals("null") || value.equals("")) {
            diffJSON.put(key, "");
            return;
        }
        Long id = Long.valueOf(value.toString());
        try {
            value = APIFrameworkUtil.getRefEntityPartialData(referEntity, id);
        } catch (Exception e) {
            // on failure the raw value is kept
        } finally {
            diffJSON.put(key, value);
        }

    }

    /**
     * Builds an unsaved DataObject holding one ChangeHistory row stamped with the current time;
     * addHistoryDiffRow later reads that row's HISTORYID to link diff rows, so this must be called
     * first and the caller persists the whole object.
     */
    public DataObject initializeHistoryDO(Long changeId, Long userId, String operation, String desc) throws Exception {
        DataObject historyDO = DataAccessUtil.getInstance().constructDataObject();

        Row historyRow = new Row("ChangeHistory");
        historyRow.set("CHANGEID", changeId);
        historyRow.set("OPERATIONOWNERID", userId);
        historyRow.set("OPERATION", operation);
        historyRow.set("OPERATIONTIME", System.currentTimeMillis());
        if (desc != null) {
            historyRow.set("DESCRIPTION", desc);
        }
        historyDO.addRow(historyRow);
        return historyDO;
    }

    /**
     * Sub-requests carry no COPY_CHANGE value of their own, so the chain of parent requests is
     * walked to the root and the value is read there; it is null when the request is not a copy.
     */
    public Long getCopyChangeID(APIRequest apiRequest) {
        if (apiRequest instanceof APIRequest.SubApiRequest) {
            return getCopyChangeID(((APIRequest.SubApiRequest) apiRequest).getParentRequest());
        }
        return (Long) apiRequest.getTransientValue("COPY_CHANGE");
    }

    /**
     * Lists closure rules whose mandatory flag is true, optionally narrowed to the given stage ids
     * through a child criterion; row_count is 50, so one call returns at most 50 rules.
     */
    private JSONArray getClosureRuleForstages(JSONArray stageIDs) throws Exception {
        JSONObject list_info = new JSONObject();
        list_info.put("fields_required", (new JSONArray().put("column_name").put("display_name").put("stage")));
        JSONObject searchCri = new JSONObject().put("field", "mandatory").put("condition", "is").put("values", "true");
        if (stageIDs != null) {
            JSONArray childCriteria = new JSONArray();
            childCriteria.put(new JSONObject().put("field", "stage.id").put("condition", "is").put("values", stageIDs).put("logical_operator", "AND"));
            searchCri.put("children", childCriteria);
        }
        list_info.put("row_count", 50);
        list_info.put("search_criteria", searchCri);

        APIRequest status = SDPAPIUtil.invokeListAPICall("change_closure_rule", list_info, null, null, true, false);

        JSONObject statusIDS = status.result.getResultJSON(EntityOperation.GET);

        JSONArray rules = statusIDS.optJSONArray("change_closure_rules");

        return rules;
    }

    /**
     * Checks each mandatory closure rule for the relevant stages against changeBean and throws
     * error 4003 listing the display names of every field that has no value. With
     * setFieldsInThreadLocal the same names are also stored in a thread-local before the throw.
     */
    public void checkForClosureMandatoryRules(EntityBeanObject changeBean, Long statusOfNextStage, boolean setFieldsInThreadLocal) throws Exception {
        APIRequest apiRequest = APIContext.getAPIRequest();
        Long templateID = changeBean.getJSONObject("template").getLong("id");
        Set<String> activeTpltFields = null;

        // Without a current request the active template fields are read directly; inside a request
        // they come from the template properties under FIELDS.
        if(apiRequest == null){
            activeTpltFields = ChangeTemplateODAPIUtil.getInstance().getChangeTemplateActiveFields(templateID);
        }else{
            HashMap<String, Set> template_properties = ChangeTemplateODAPIUtil.getInstance().getTemplateProperties(templateID);
            activeTpltFields = template_properties.get("FIELDS");
        }

        ArrayList<String> ErrorFields = new ArrayList<String>();
        ArrayList mandateFieldsDisplayNames = new ArrayList<String>();
        Long changeId = changeBean.getId();
        JSONObject stageJson = changeBean.getJSONObject("stage");
        JSONObject statusJson = changeBean.getJSONObject("status");
        String currStatusName = statusJson.getString("internal_name");
        String currStageName = stageJson.getString("internal_name");
        Long currStageId = stageJson.getLong("id");
        JSONArray stageIDs = null;
        String nextStageName = null;
        String nextStatusName = null;
        if (statusOfNextStage != null) {
            JSONObject statusOfNextStageJSON = ChangeAdminODAPIUtil.getInstance().getChangeStatus(statusOfNextStage);
            nextStageName = statusOfNextStageJSON.getJSONObject("stage").getString("internal_name");
            nextStatusName = statusOfNextStageJSON.getString("internal_name");
        }
        // && binds tighter than ||, so this reads as "current status is Close/Completed" or "next
        // status is Close/Completed". Closing checks every stage returned by getCloseMandStages;
        // any other move checks only the current stage, for example a change in Planning moving to
        // Implementation checks Planning rules only.
        if ("Close".equals(currStageName) && "Completed".equals(currStatusName)
                || "Close".equals(nextStageName) && "Completed".equals(nextStatusName)) {
            stageIDs = getCloseMandStages(changeId);
        } else {
            stageIDs = new JSONArray();
            stageIDs.put(currStageId);
        }

        JSONArray rules = getClosureRuleForstages(stageIDs);

        // planNames hold plans whose text sits under a description key on the bean; descNames are
        // read from the descriptive_fields sub-entity instead.
        ArrayList<String> planNames = new ArrayList<>(Arrays.asList("roll_out_plan", "back_out_plan", "impact_details", "checklist", "review_details"));
        ArrayList<String> descNames = new ArrayList<>(Arrays.asList("uat_description", "release_description"));

        for (int l = 0; l < rules.length(); l++) {
            JSONObject prop = rules.getJSONObject(l);
            String columnName = prop.getString("column_name");
            Object fieldValue = null;
            // A rule applies when its field is active in the template or is one of the special
            // kinds (approvals, tasks, UAT/Release descriptions, attachments). Task and approval
            // rules also need an existing changeId, since they query records of that change; with
            // a null changeId they are skipped.
            if ((activeTpltFields.contains(columnName) || columnName.contains("_APPROVALS") || columnName.contains("tasks") || descNames.contains(columnName) || columnName.contains("attachments"))
                    && ((changeId != null) || !(columnName.contains("tasks") || columnName.contains("_APPROVALS")))) {

                // User-defined field values are read from the nested udf_fields object; a missing
                // udf_fields gives null, which counts as missing.
                if (columnName.startsWith("udf")) {
                    fieldValue = changeBean.optJSONObject("udf_fields") != null ? changeBean.optJSONObject("udf_fields").opt(columnName) : null;
                } else if (planNames.contains(columnName) && changeBean.has(columnName) && !changeBean.isNull(columnName)) {
                    fieldValue = changeBean.getJSONObject(columnName).opt("description");
                } else if (columnName.contains("attachments")) {
                    // A rule column such as "roll_out_plan.attachments" yields the plan name
                    // "roll_out_plan"; the plan's attachments array is the value, and an empty
                    // array later counts as missing.
                    String planName = columnName.replace(".attachments", "");
                    if (planNames.contains(planName) && changeBean.has(planName)) {
                        fieldValue = changeBean.getJSONObject(planName).opt("attachments");
                    }
                } else if ("uat_description".equals(columnName) || "release_description".equals(columnName)) {
                    // UAT and Release descriptions live in the descriptive_fields sub-entity, so
                    // they are fetched by name; the text "null" or an empty description is turned
                    // into null so the rule fails.
                    String path = "/changes/" + changeId + "/" + "descriptive_fields";
                    JSONObject searchRule = new JSONObject().put("field", "name").put("condition", "=").put("value", columnName);
                    JSONObject list_info = new JSONObject();
                    list_info.put("search_criteria", searchRule);
                    APIRequest docRequest = SDPAPIUtil.invokeListAPICall("change_descriptive_field", list_info, path, null, true, false);
                    JSONObject result = docRequest.result.getResultJSON(EntityOperation.GET);
                    result = result.getJSONArray("descriptive_fields").getJSONObject(0);
                    fieldValue = result.optString("description");
                    fieldValue = ("null".equals(fieldValue) || "".equals(fieldValue)) ? null : fieldValue;
                } else if ("uat_issues".equals(columnName) || "release_issues".equals(columnName) || "uat_testplan".equals(columnName)) {
                    // Attachment fields need two calls: a list call finds the field id by internal
                    // name, then a GET on that id returns its attachments. Any attachment sets a
                    // placeholder object, since only presence matters.
                    String path = "/changes/" + changeId + "/" + "attachment_fields";
                    JSONArray fieldsReq = new JSONArray().put("name").put("id");
                    JSONObject searchRule = new JSONObject().put("field", "internal_name").put("condition", "is").put("value", columnName);
                    JSONObject list_info = new JSONObject();
                    list_info.put("search_criteria", searchRule);
                    list_info.put("fields_required", fieldsReq);
                    APIRequest docRequest = SDPAPIUtil.invokeListAPICall("change_attachment_field", list_info, path, null, true, false);
                    JSONObject result = docRequest.result.getResultJSON(EntityOperation.GET);
                    Long uat_testplan_id = result.getJSONArray("attachment_fields").getJSONObject(0).getLong("id");
                    path = path + "/" + uat_testplan_id;
                    docRequest = SDPAPIUtil.invokeGetAPI("change_attachment_field", uat_testplan_id, path, null, true, true, false, null);
                    result = docRequest.result.getResultJSON(EntityOperation.GET);
                    int att_size = result.getJSONObject("attachment_field").getJSONArray("attachments").length();
                    if (att_size > 0) {
                        fieldValue = new JSONObject();
                    }
                } else if (columnName.contains("tasks")) {
                    // A task rule looks for in-progress tasks of the rule's own stage and passes
                    // only when the reported row_count is zero; the placeholder object marks the
                    // rule as met.
                    Long oldStageId = prop.getJSONObject("stage").getLong("id");
                    JSONObject crit = RuleParser.getCriteriaObject("status.in_progress", true, 0);
                    String path = "/changes/" + changeId + "/" + "tasks";
                    crit = RuleParser.combine(crit, RuleParser.getCriteriaObject("stage.id", oldStageId, 0), " AND ".trim());
                    JSONObject listInfo = new JSONObject().put("search_criteria", crit)
                            .put("row_count", 1L);
                    APIRequest taskApiRequest = SDPAPIUtil.invokeListAPICall("change_task", listInfo, path, null, true, false);
                    JSONObject result = taskApiRequest.er.getResultJSON(EntityOperation.GET);
                    Long openTasks = result.getJSONObject("list_info").getLong("row_count");
                    if (openTasks == 0) {
                        fieldValue = new JSONObject();
                    }
                } else if("worklogs".equals(columnName)){
                    // A worklog rule is met as soon as at least one worklog has been added to the
                    // change.
                    boolean isWorkLogAdded = WorklogUtil.getInstance().isWorklogAddedForEntity("change", changeId);
                    if( isWorkLogAdded){
                        fieldValue = new JSONObject();
                    }
                } else if (columnName.contains("_APPROVALS")) {
                    // When approvalClosureRule returns true, an approval rule passes only for
                    // CAB_APPROVALS on a change whose type is pre-approved; all other approval
                    // columns fail. When it returns false the rule passes.
                    Long stageId = prop.getJSONObject("stage").getLong("id");
                    boolean isChangePreApproved = !changeBean.isNull("change_type") ? isChangePreApproved(Long.valueOf(changeBean.getJSONObject("change_type").getLong("id"))) : false;
                    if (ChangeOldUIUtil.getInstance().approvalClosureRule(changeId, stageId)) {
                        fieldValue = isChangePreApproved && columnName.equals("CAB_APPROVALS") ? new JSONObject() : null;
                    } else {
                        fieldValue = new JSONObject();
                    }
                } else {
                    // Any other column is read directly from the top level of the bean.
                    fieldValue = changeBean.opt(columnName);
                }
                // An empty JSONArray is treated the same as a missing value, so an empty list of
                // assets or attachments fails the rule.
                fieldValue =  (fieldValue instanceof JSONArray) ? (((JSONArray)fieldValue).length() == 0 ? null : fieldValue) : fieldValue;
                // Both Java null and JSONObject.NULL from the JSON count as missing.
                if (fieldValue == null || fieldValue == JSONObject.NULL) {
                    // Display names of standard fields are i18n keys and are translated;
                    // user-defined fields already carry readable names and are used as they are.
                    if (!columnName.startsWith("udf")) {
                        ErrorFields.add(SDPAPIUtil.getI18NString(prop.getString("display_name")));
                        mandateFieldsDisplayNames.add(SDPAPIUtil.getI18NString(prop.getString("display_name")));
                    } else {
                        ErrorFields.add(prop.getString("display_name"));
                        mandateFieldsDisplayNames.add(prop.getString("display_name"));
                    }
                }
            }
        }

        // Both lists hold the same names; the thread-local copy lets a caller read the missing
        // fields after catching the 4003 exception.
        if (ErrorFields.size() > 0) {
            if (setFieldsInThreadLocal) {
                ChangeManagementUtil.getInstance().setCloseMandFieldsInThreadLocal(new JSONObject().put("mandateFieldsDisplayNames", mandateFieldsDisplayNames));
            }
            throw new SDPAPIException(4003, "Following fields are mandatory :" + ErrorFields);
        }
    }

    public int getMaxCIforChange() {
        return accTheChg.getMaxCIforChange();
    }

    public JSONObject convertHistoryDiffFieldNames(JSONObject histDiff) {
        JSONObject fieldObj = histDiff.getJSONObject("field");
        String fieldName = fieldObj.getString("name");
        fieldObj.put("display_name", SDPAPIUtil.getI18NString(getHistoryi18NFields().get(fieldName)));
        return histDiff;
    }

    /**
     * Compares the stage order numbers of the change's current stage and the named stage; a later
     * current stage means crossed, so current order 3 against target 2 is true and equal orders
     * are false. At the first stage (order 1) a target of order 1 or lower is never crossed, so a
     * target of 0 gives false instead of true.
     */
    public boolean isStageCrossed(EntityBeanObject change, String stageName) throws Exception {
        Long stageIndexId = accTheChg.getStageOrderFromInternalName(stageName);
        Long curStgIndexId = accTheChg.getStageOrderFromInternalName(change.getJSONObject("stage").getString("internal_name"));
        if (curStgIndexId == 1 && stageIndexId <= 1) {
            return Boolean.FALSE;
        }
        return curStgIndexId > stageIndexId;
    }

    /**
     * Reads the parent change from the request cache, fetching it when absent, and reports whether
     * a workflow is attached; a null workflow gives false.
     */
    public boolean hasWorkFlowConfigured(APIRequest apiRequest) throws Exception {
        Long changeId = (Long) apiRequest.getTransientValue("approval_module_id");
        JSONArray changeFields = new JSONArray().put("id").put("workflow");
        boolean skipAuth = true;
        changeFields = new JSONArray().put("id").put("workflow");
        JSONObject changeBean = getParentChangeJSON(apiRequest,null,Boolean.TRUE);
        if (changeBean.isNull("workflow")) {
            return false;
        }

        return true;
    }

    /**
     * Reads the stage_index of the change cached on the current request and compares it with the
     * stage_index of the stage whose internal name matches; a name not found leaves the target at
     * 0, so any positive index counts as crossed.
     */
    public boolean hasStageCrossed(Long changeId, String stageName) throws Exception {
        JSONArray changeFields = new JSONArray().put("id").put("stage");
        boolean skipAuth = true;
        JSONObject changeBean = getParentChangeJSON(APIContext.getAPIRequest(),null,Boolean.TRUE);
        int chg_stage_index = changeBean.getJSONObject("stage").getInt("stage_index");
        int stage_index = 0;
        JSONArray stages = chgAdminOD.getAllStages();
        for (int i = 0; i < stages.length(); i++) {
            String stgName = stages.getJSONObject(i).getString("internal_name");
            if (stgName.equals(stageName)) {
                stage_index = stages.getJSONObject(i).getInt("stage_index");
                break;
            }
        }
        return chg_stage_index > stage_index;
    }

    /**
     * The answer is cached on the current request under a key that includes the change id, so each
     * change is looked up once per request. Only the first page of up to 10 releases is fetched,
     * since a single association is enough to answer true.
     */
    public boolean isChangeAssociatedWithRelease(EntityBeanObject change) throws Exception {
        APIRequest apiRequest = APIContext.getAPIRequest();
        if (apiRequest.getTransientValue("IsChangeAssociatedWithRelease_" + change.getId()) != null) {
            return (Boolean) apiRequest.getTransientValue("IsChangeAssociatedWithRelease_" + change.getId());
        }
        Long changeID = change.optLong("id");
        JSONObject list_info = new JSONObject();
        list_info.put("start_index", 1);
        list_info.put("row_count", 10);
        String reqPath = "changes/" + changeID + "/releases";
        Long userId = ServiceDeskUtil.getInstance().getUserId();
        JSONObject result = SDPAPIUtil.invokeListAPICall("release_change_association", list_info, reqPath, userId, true, false).result.getResultJSON(EntityOperation.GET);
        boolean toReturn = (result.getJSONArray("releases").length() > 0) ? Boolean.TRUE : Boolean.FALSE;
        apiRequest.setTransientValue("IsChangeAssociatedWithRelease_" + change.getId(), toReturn);
        return toReturn;
    }

    /**
     * Loads a change stage by id through an internal GET and returns its change_stage object, or
     * null when that key is absent.
     */
    public JSONObject getStageDetails(Long stageId) throws Exception {
        APIRequest stageRequest = SDPAPIUtil.invokeAPICall("change_stage", stageId, EntityOperation.GET, null, null, true, null);
        JSONObject stageJSON = stageRequest.result.getResultJSON(EntityOperation.GET);
        return stageJSON.optJSONObject("change_stage");
    }

    /**
     * Returns quietly when the template is disabled or no outgoing mail server exists. Subject and
     * content are first filled with change variables from the change DataObject, then with the
     * associated entity's variables, and the message is sent through notify as an asynchronous
     * send with sendPartial set.
     */
    public void getContentAndNotify(String notificationTemplate, EntityBeanObject eob, Long entityId, String entity, String toAddress, String ccAddress, Long senderId, String mode) throws Exception {
        if (!NotificationUtil.getInstance().isNotificationEnabled(notificationTemplate)) {
            return;
        }
        if (!ServiceDeskUtil.getInstance().isOutgoingMailConfigured()) {
            LOGGER.log(Level.WARNING, "Oops!!! Outgoing mail server is not configured. Not sending mail.");
            return;
        }
        String subject = NotificationStringParser.getInstance().getSubjectConfiguration(notificationTemplate);
        String content = NotificationStringParser.getInstance().getContentConfiguration(notificationTemplate);
        String contentType = HdServiceDeskUtil.getInstance().isHtmlEnabledForNotification() ? "text/html" : "text/plain";

        DataObject changeDO = ChangeApprovalListener.getInstance().getChangeDOWithSiteRule(entityId.toString());
        subject = ChangeManagementUtil.getInstance().getReplacedString(subject, changeDO, NotificationUtil.getInstance().getReplaceListForChange(), null, null, false);
        content = ChangeManagementUtil.getInstance().getReplacedString(content, changeDO, NotificationUtil.getInstance().getReplaceListForChange(), null, null, true);

        subject = replaceEntityContent(subject, eob, entity);
        content = replaceEntityContent(content, eob, entity);

        notify(entityId, toAddress, ccAddress, subject, content, senderId, notificationTemplate, "CHANGE", mode, contentType, false, true);
    }

    /**
     * The count variable is replaced before the list variable because "$Problems" is a prefix of
     * "$ProblemsCount": done the other way, "$ProblemsCount" with problem 42 would become
     * "42Count". The same holds for $IncidentsCount and $Incidents; counts are 1 since one entity
     * is involved.
     */
    private String replaceEntityContent(String subject, EntityBeanObject eob, String entity) throws Exception {
        if (entity.equals("problem")) {
            subject = StringUtils.replace(subject, "$ProblemsCount", String.valueOf(1));
            subject = StringUtils.replace(subject, "$Problems", String.valueOf(eob.getJSONObject("problem").get("id")));
        } else if (entity.equals("project")) {
            subject = StringUtils.replace(subject, "$AssocProjectID", String.valueOf(eob.getJSONObject("project").get("id")));
            subject = StringUtils.replace(subject, "$AssocProjectTitle", String.valueOf(eob.getJSONObject("project").get("title")));
        } else if (entity.equals("request")) {
            subject = StringUtils.replace(subject, "$IncidentsCount", String.valueOf(1));
            subject = StringUtils.replace(subject, "$Incidents", String.valueOf(eob.getJSONObject("request").get("id")));
        }
        // For change-project associations the change link is also resolved, using the id of the
        // nested change object.
        if (eob.getEntityOrRelationName().equals("change_project_association")) {
            subject = NotificationUtil.getInstance().replaceLink(subject, eob.getJSONObject("change").getLong("id"), "Change");
        }
        return subject;
    }

    /**
     * Adds the email_id of the user stored under the given key to userSet. When the key is absent
     * or null on the bean, it marks the bean partial and reads the field again before adding.
     */
    public void getUserMail(EntityBeanObject eob, String technician, Set<String> userSet) {
        if ((eob != null) && (eob.has(technician) && !eob.get(technician).equals(null))) {
            userSet.add(eob.getJSONObject(technician).optString("email_id"));
        } else {
            eob.setPartialObject(true);
            if ((eob != null) && (!eob.get(technician).equals(null))) {
                userSet.add(eob.getJSONObject(technician).optString("email_id"));
            }
        }
    }

    /**
     * Throws error 4001 when no outgoing mail server exists. The recipient list is filtered by
     * checkForIntelligentNotification and deduplicated on commas; with neither to nor cc left
     * nothing is sent. Synchronous sends, or sends while the job scheduler is not running, go
     * straight through the API; otherwise a one-time CHANGE_NOTIFICATION_JOB is queued with the
     * message data.
     */
    public void notify(Long entityID, String toAddress, String ccAddress, String subject, String content, Long senderID, String notifyTemplate, String module, String mode, String contentType, Boolean sync, Boolean sendPartial) throws Exception {
        if (!ServiceDeskUtil.getInstance().isOutgoingMailConfigured()) {
            LOGGER.log(Level.WARNING, "Oops!!! Outgoing mail server is not configured. Not sending mail.");
            throw new SDPAPIException("mail.warning", "", 4001, new ArrayList());
        }
        toAddress = HdServiceDeskUtil.getInstance().checkForIntelligentNotification(toAddress, notifyTemplate, mode);
        toAddress = StringUtil.getInstance().removeDuplicateString(toAddress, ",");
        if (toAddress == null && ccAddress == null) {
            return;
        }

        if (sync || !JobScheduler.isJobSchedulerRunning()) {
            notifyViaApi(mode, module, entityID, toAddress, ccAddress, subject, content, senderID, contentType, notifyTemplate, sendPartial);
        } else {

            JSONObject jobInputJson = new JSONObject();
            jobInputJson.put("ENTITY_NAME", "Change");
            jobInputJson.put("NOTIFY_FROM", "Change");

            JobInputObjectStore jobInputObjectStore = new JobInputObjectStore();

            HashMap data = new HashMap();
            data.put("module", module);
            data.put("entityid", entityID);
            data.put("toaddress", toAddress);
            data.put("subject", subject);
            data.put("content", content);
            data.put("notifyTemplate", notifyTemplate);
            data.put("mode", mode);
            // E-Mail jobs carry cc, content type and the sendPartial flag; other modes such as SMS
            // instead carry the sender id and put the template name into the job input.
            if ("E-Mail".equals(mode)) {
                data.put("ccaddress", ccAddress);
                data.put("contenttype", contentType);
                data.put("sendpartial", sendPartial);
            } else {
                jobInputJson.put("notifyTemplate", notifyTemplate);
                data.put("userid", senderID);
            }

            JobInput jobInput = new JobInput(jobInputJson);
            jobInputObjectStore.addObject("Data", data);
            JobQueue.addOneTimeJobToQueue(jobInput, jobInputObjectStore, JobExecutorEnum.CHANGE_NOTIFICATION_JOB);
        }
    }

    /**
     * Builds a navigation path of the change with this id followed by its notifications, and posts
     * an internal "add" call. toAddress is split on commas into the "to" array, and a
     * response_status of "failed" becomes an exception.
     */
    private void notifyViaApi(String mode, String module, Long entityID, String toAddress, String ccAddress, String subject, String content, Long senderID, String contentType, String notifyTemplate, Boolean sendPartial) throws Exception {
        LinkedList navInfo = new LinkedList();
        HashMap parent = new HashMap();
        parent.put("entity", "\tCHANGE");
        parent.put("id", entityID);
        navInfo.add(parent);
        HashMap entityDetails = new HashMap();
        entityDetails.put("entity", "notifications");
        navInfo.add(entityDetails);
        JSONObject input = new JSONObject();
        JSONObject notification = new JSONObject();
        notification.put("type", contentType);
        notification.put("attachments", new JSONArray());
        input.put("notification", notification);
        input.put("fromID", senderID);
        JSONObject conv = null;
        JSONArray to = new JSONArray(toAddress.split(","));
        notification.put("to", to);
        notification.put("description", content);
        notification.put("title", subject);
        conv = SDPAPIV2Util.getInstance().makeInternalAPIV3Call("add", navInfo, input);
        if (conv != null && conv.has("response_status") && conv.getJSONObject("response_status").getString("status").equals("failed")) {
            throw new Exception("Notification sending failed.");
        }
    }

    /**
     * Appends one diff row to historyDO linked to its ChangeHistory row through HISTORYID, so
     * historyDO must come from initializeHistoryDO; nothing is written to the database here.
     */
    public void addHistoryDiffRow(String columnName, Object prevValue, Object currentValue, DataObject historyDO) throws DataAccessException {
        Row historyDiff = new Row("ChangeHistoryDiff");
        historyDiff.set("COLUMNNAME", columnName);
        historyDiff.set("PREV_VALUE", prevValue);
        historyDiff.set("CURRENT_VALUE", currentValue);
        historyDiff.set("HISTORYID", historyDO.getRow("ChangeHistory").get("HISTORYID"));
        historyDO.addRow(historyDiff);
    }

    /**
     * Returns the first cached configuration value matching both category and parameter. A missing
     * record or null value raises an exception inside the try, which is logged, and null is
     * returned.
     */
    public String getChangeConfigParamValue(String category, String parameter) {
        String result = null;
        try {
            RecordStore chgConfigRecordStore = getChangeConfigurationRecords();
            Filter filter = Filter.and(new Filter[]{Filters.equal("CATEGORY", category), Filters.equal("PARAMETER", parameter)});
            return chgConfigRecordStore.findFirst(filter).get().getObject("PARAMVALUE").toString();
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Error while fetching changeConfigurations ", e);
        }
        return result;
    }

    /**
     * Groups every cached configuration row by category: rows ("A","p1","x") and ("A","p2","y")
     * give {"A":{"p1":"x","p2":"y"}}; a repeated category and parameter keeps the last value read.
     */
    public JSONObject getAllChangeConfigs() throws Exception {
        JSONObject result = new JSONObject();
        RecordStore changeConfigRecords = getChangeConfigurationRecords();
        Iterator changeConfigIter = changeConfigRecords.records().iterator();
        while (changeConfigIter.hasNext()) {
            Record changeConfig = (Record) changeConfigIter.next();
            String category = changeConfig.getString("CATEGORY");
            String parameter = changeConfig.getString("PARAMETER");
            String paramvalue = changeConfig.getString("PARAMVALUE");
            result.put(category, (result.has(category) ? result.getJSONObject(category) : new JSONObject()).put(parameter, paramvalue));
        }
        return result;
    }

    /**
     * The cache entry CHANGE_CONFIGURATIONS is tied to the ChangeConfigurations table. On a miss,
     * rows of the current helpdesk are loaded into an in-memory store indexed on CATEGORY and
     * PARAMETER for the lookups above, put into the cache, and read back so the caller gets the
     * object the cache holds.
     */
    public RecordStore getChangeConfigurationRecords() throws Exception {
        ArrayList tableNames = new ArrayList();
        tableNames.add("ChangeConfigurations");
        RecordStore chgConfigurations = (RecordStore) CacheUtil.getFromCache("CHANGE_CONFIGURATIONS", tableNames, true);
        if (chgConfigurations == null) {
            SelectQueryImpl configSql = new SelectQueryImpl(Table.getTable("ChangeConfigurations"));
            configSql.addSelectColumn(Column.getColumn("ChangeConfigurations", "CONFIG_ID"));
            configSql.addSelectColumn(Column.getColumn("ChangeConfigurations", "PARAMVALUE"));
            configSql.addSelectColumn(Column.getColumn("ChangeConfigurations", "CATEGORY"));
            configSql.addSelectColumn(Column.getColumn("ChangeConfigurations", "PARAMETER"));

            configSql.setCriteria(
                    new Criteria(
                            Column.getColumn("ChangeConfigurations", "HELPDESKID"),
                            MDHThreadLocal.getHelpdesk(), 0));
            // index on category and parameter for lookups
            RecordStore recordStore = RecordStores.indexedStoreBuilder()
                    .addIndex(new Index[]{Indexes.createNonUniqueIndex(new String[]{"CATEGORY", "PARAMETER"})})
                    .asIndexStore();
            recordStore.addAll(Records.query(configSql).type(Record.Type.IN_MEMORY)::stream);
            CacheUtil.addToCache("CHANGE_CONFIGURATIONS", recordStore, tableNames);
            chgConfigurations = (RecordStore) CacheUtil.getFromCache("CHANGE_CONFIGURATIONS", tableNames, true);
        }
        LOGGER.log(Level.FINE, "Change configurations :: {0}", chgConfigurations);
        return chgConfigurations;
    }
    /**
     * Reads SITEID from the ChangeDetails row of the change; any failure, including a change with
     * no row, is logged and null is returned.
     */
    public Long getSIteIdForChange(Long changeid)
    {
    	Long siteId = null;
    	try
    	{
    		SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("ChangeDetails"));
            sql.addSelectColumn(Column.getColumn("ChangeDetails", "SITEID"));
            sql.addSelectColumn(Column.getColumn("ChangeDetails", "CHANGEID"));
            Criteria c = new Criteria(Column.getColumn("ChangeDetails","CHANGEID"), changeid, 0);
            sql.setCriteria(c);
            DataObject dob = com.adventnet.servicedesk.utils.DataAccessUtil.getInstance().get(sql);
            siteId = (Long) dob.getRow("ChangeDetails").get("SITEID");
    	}	
    	catch(Exception e)
    	{
    		LOGGER.log(Level.SEVERE, "ChangeManagementUtil.getSiteIdForchange() : Exception while getting sitedid for change {0}", new Object[]{changeid});
    		LOGGER.log(Level.SEVERE,"Exception:: ",e);
    	}
    	return siteId;
    }

    /**
     * Decides which stages count for closure rules. Stages are visited in the TreeMap's ascending
     * stage-id order; a stage is left out when it was skipped and never visited, or when its
     * latest comment is "preapp" in any case. Stages absent from the decision map, which holds
     * only stages up to the current one, are always included, as is every stage when changeId is
     * null.
     */
    private JSONArray getCloseMandStages(Long changeId) throws Exception {
        LinkedHashMap stageApprMap = new LinkedHashMap();
        if (changeId != null) {
            stageApprMap = getLatestApprovalDecisionMap(String.valueOf(changeId));
        }
        JSONArray closeMandStages = new JSONArray();
        TreeMap stageMap = ChangeAdminUtil.getInstance().getStageDetails();
        Iterator<Long> stagesItr = stageMap.keySet().iterator();
        while (stagesItr.hasNext()) {
            Long stageId = stagesItr.next();
            if (stageApprMap.get(stageId) != null) {
                HashMap<String, String> sgDetails = (HashMap) stageApprMap.get(stageId);
                String skipStatus = sgDetails.get("latestDecision");
                String isVisited = sgDetails.get("visited");
                String comments = sgDetails.get("comments");

                if (("skip".equals(skipStatus) && "false".equals(isVisited)) || ("preapp").equalsIgnoreCase(comments)) {
                    continue;
                }
                closeMandStages.put(stageId);
            } else {
                closeMandStages.put(stageId);
            }
        }
        return closeMandStages;
    }

    /**
     * Closing through a workflow, meaning nextStatus equals the Close/Completed status id, checks
     * every stage from getCloseMandStages; a stage jump checks only currentStage; anything else
     * returns null. The result is also stored in a thread-local with the isclose_by_workflow flag.
     */
    public JSONObject getCloseMandFields(Long changeId, Long currentStage, boolean hasStageJump, Long nextStatus) throws Exception {
        LOGGER.log(Level.FINE, "getCloseMandFields():: ChangeID: {0}, FromStage: {1}, hasNextConnector: {2}, NextStatus: {3}", new Object[]{changeId, currentStage, hasStageJump, nextStatus});
        Long compStId = ChangeAdminUtil.getInstance().getStatusId(ChangeAdminUtil.getInstance().getStageId("Close"), "Completed");
        List closeMandStages = new ArrayList();
        boolean isClosing = nextStatus != null && nextStatus.equals(compStId);
        if (isClosing) { // change is getting closed via workflow.
            closeMandStages = getCloseMandStages(changeId).toList();
        } else if (currentStage != null && hasStageJump) { // change is moving to next stage
            closeMandStages.add(currentStage);
        }
        LOGGER.log(Level.INFO, "getCloseMandFields():: Stages that are included for closure rule check:{0}", closeMandStages);
        if (closeMandStages.size() != 0) {
            JSONObject closeMandFields = ChangeAdminUtil.getInstance().getCloseMandFields(changeId, null, closeMandStages);
            ChangeManagementUtil.getInstance().setCloseMandFieldsInThreadLocal(new JSONObject().put("isclose_by_workflow", isClosing).put("close_mand_fields", closeMandFields));
            return closeMandFields;
        }
        return null;
    }

    /**
     * Sends the "assigned" notifications (e-mail and SMS) to the given role-to-users map, letting
     * the change DataObject be loaded on demand.
     */
    public void notifyRoles(HashMap<Long, ArrayList> roles, Long changeId) {
        DataObject changeDO = null;
        notifyRoles(roles, changeId, changeDO);
    }

    /**
     * Fixes the notification types to ChangeAssigned and its _SMS variant and delegates to the
     * general overload.
     */
    public void notifyRoles(HashMap<Long, ArrayList> roles, Long changeId, DataObject changeDO) {
        ArrayList notTypes = new ArrayList();

        notTypes.add("ChangeAssigned");
        notTypes.add("ChangeAssigned_SMS");
        String notInd = "CH_NOT_TECH";
        notifyRoles(changeId, changeDO, roles, notTypes, notInd);
    }

    /**
     * For each enabled notification type the template is filled once with change variables, then
     * per role $RoleName is replaced. Without a non-login link the addresses of all users in the
     * role are joined and one notification goes out after the last user; with one, each user with
     * an address gets a separate notification. Any exception stops all remaining sends and is only
     * logged.
     */
    public void notifyRoles(Long changeId, DataObject chgDO, HashMap<Long, ArrayList> roles, ArrayList notTypes, String notInd) {
        LOGGER.log(Level.FINER, "notifyroles() roles:{0}, changeid:{1}", new Object[]{roles, changeId});
        try {
            if (!roles.isEmpty()) {
                // The change DataObject is loaded only when the caller did not supply one.
                if (chgDO == null) {
                    chgDO = ChangeApprovalListener.getInstance().getChangeDOWithSiteRule(changeId.toString());
                }

                NotificationUtil.getInstance().getReplaceListForChange();

                boolean hasNonLogin = false;
                for (int count = 0; count < notTypes.size(); count++) {
                    String notType = (String) notTypes.get(count);
                    if (NotificationUtil.getInstance().isNotificationEnabled(notType)) {
                        String subjectOrg = NotificationStringParser.getInstance().getSubjectConfiguration(notType);
                        String content = NotificationStringParser.getInstance().getContentConfiguration(notType);
                        hasNonLogin = ChangeManagementUtil.getInstance().verifyNonLoginLink(subjectOrg, content);
                        subjectOrg = NotificationUtil.getInstance().getReplacedString(subjectOrg, chgDO, NotificationUtil.getInstance().getReplaceListForChange(), false);
                        content = ChangeManagementUtil.getInstance().getReplacedString(content, chgDO, NotificationUtil.getInstance().getReplaceListForChange(), null, true);
                        Iterator<Long> it = roles.keySet().iterator();
                        while (it.hasNext()) {
                            String type = "E-Mail";
                            Long role = it.next();
                            String roleName = ChangeAdminUtil.getInstance().getRoleDisplayName(role);
                            LOGGER.log(Level.FINE, "notifyroles() rolename::", roleName);
                            String subject = ChangeManagementUtil.getInstance().replaceVariable(subjectOrg, "$RoleName", roleName);
                            ArrayList<Long> users = (ArrayList<Long>) roles.get(role);
                            String to = null;
                            String toAddresses = "";
                            Hashtable notifDetails = null;
                            for (int i = 0; i < users.size(); i++) {
                                Long usrId = users.get(i);
                                LOGGER.log(Level.FINE, "notifyroles() userid::{0}", usrId);
                                // A type name containing "_SMS" after its first character switches
                                // delivery to SMS for every user of the role.
                                if (notType.indexOf("_SMS") > 0) {
                                    type = "SMS";
                                }
                                to = NotificationFactory.getInstance().getNotifyToAddress(usrId, type);
                                // Addresses are collected for a joined send only when the template
                                // has no non-login link; e.g. users u1, u2, u3 with addresses "a",
                                // "", "c" give "a,c", sent at the last index.
                                if (to != null && !to.equals("") && !hasNonLogin) {
                                    if (toAddresses.equals("")) {
                                        toAddresses = to;
                                    } else {
                                        toAddresses = toAddresses + "," + to;
                                    }
                                }
                                // Fires per user when the template has a non-login link and the
                                // user has an address, or at the last user of the role when joined
                                // addresses exist.
                                if ((hasNonLogin && (to != null && !to.equals(""))) || (i == users.size() - 1 && !toAddresses.equals(""))) {
                                    if (!hasNonLogin) {
                                        to = toAddresses;
                                    }

                                    // replaceLink receives the user id, and the resulting subject
                                    // and content are what is sent.
                                    notifDetails = ChangeManagementUtil.getInstance().replaceLink(subject, content, usrId, changeId);
                                    // With no outgoing mail server, e-mail sends, and SMS sends
                                    // when no SMS gateway exists, stop for the rest of this role's
                                    // users; the next role is still tried.
                                    if (!HdServiceDeskUtil.getInstance().isOutgoingMailConfigured() && (type.equals("E-Mail") || type.equals("SMS") && !SmsConfigUtil.getInstance().isSMSGatewayConfigured())) {
                                        LOGGER.log(Level.WARNING, "Oops!!! Outgoing mail server is not configured. Not sending mail.");
                                        break;
                                    }
                                    String contentType = HdServiceDeskUtil.getInstance().isHtmlEnabledForNotification() ? "text/html" : "text/plain";
                                    // The sender id is 1, and sync is false, so the send is queued
                                    // when the job scheduler is running.
                                    getInstance().notify(changeId, to, null, (String) notifDetails.get("subject"), (String) notifDetails.get("content"), 1L, notType, "change", type, contentType, false, true);
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception while notifying Roles {0}", new Object[]{roles});
            LOGGER.log(Level.SEVERE, "Exception :: ", e);
        }
    }

    /**
     * Sends role-removal notices to the given users, loading the change DataObject on demand.
     */
    public void notifyRemovedUsers(HashMap<Long, ArrayList> roles, Long changeId) {
        DataObject changeDO = null;
        notifyRemovedUsers(roles, changeId, changeDO);
    }

    /**
     * Uses the ChangeRoleRemoval template through the general overload, so the same role-by-role
     * sending applies.
     */
    public void notifyRemovedUsers(HashMap<Long, ArrayList> roles, Long changeId, DataObject chgDO) {
        ArrayList notTypes = new ArrayList();
        notTypes.add("ChangeRoleRemoval");
        String notInd = "CH_NOT_REMOVAL_TECH";
        notifyRoles(changeId, chgDO, roles, notTypes, notInd);
    }

    /**
     * Same as the general overload with no preloaded change DataObject.
     */
    public void notifyRoles(Long changeId, HashMap<Long, ArrayList> roles, ArrayList notTypes, String notInd) {
        DataObject changeDO = null;
        notifyRoles(changeId, changeDO, roles, notTypes, notInd);
    }

    /**
     * Asynchronous form; since sync is false it always returns null.
     */
    public HashMap<Long, Long> notifyUsingTemplate(List<Long> users, Long changeId, String notifTpltName, DataObject chgDO, HashMap<String, String> additionParam) throws Exception {
        return notifyUsingTemplate(users, changeId, notifTpltName, chgDO, additionParam, false);
    }

    /**
     * The Change_SLA template is sent even when disabled. additionParam keys are replaced
     * literally in subject and content before change variables. When the template has an
     * escalation target, the user list is replaced by the users of that target. The returned map
     * (only when sync) gives each user their notification id, or null when nothing was sent.
     */
    public HashMap<Long, Long> notifyUsingTemplate(List<Long> users, Long changeId, String notifTpltName, DataObject chgDO, HashMap<String, String> additionParam, Boolean sync) throws Exception {
        LOGGER.log(Level.INFO, "ChangeManagementUtil.notifyusingtemplate() :: users : {0}, changeid : {1}, notiftpltname : {2}", new Object[]{users, changeId, notifTpltName});
        LOGGER.log(Level.FINE, "ChangeManagementUtil.notifyusingtemplate() :: chgDO :{0}", chgDO);
        HashMap<Long, Long> notIds = new HashMap();
        try {
            if (!notifTpltName.equalsIgnoreCase("Change_SLA") && !NotificationUtil.getInstance().isNotificationEnabled(notifTpltName)) {
                LOGGER.log(Level.INFO, "ChangeManagementUtil.notifyUsingTemplate():: notification template {0} is not enabled", notifTpltName);
            } else {
                String subjectOrg = NotificationStringParser.getInstance().getSubjectConfiguration(notifTpltName);
                String content = NotificationStringParser.getInstance().getContentConfiguration(notifTpltName);
                // Keys are replaced as plain text, so each key must include its own marker, for
                // example a leading "$".
                if (additionParam != null) {
                    for (String key : additionParam.keySet()) {
                        String value = additionParam.get(key);
                        subjectOrg = StringUtils.replace(subjectOrg, key, value);
                        content = StringUtils.replace(content, key, value);
                    }
                }
                subjectOrg = NotificationUtil.getInstance().getReplacedString(subjectOrg, chgDO, NotificationUtil.getInstance().getReplaceListForChange(), false);
                content = ChangeManagementUtil.getInstance().getReplacedString(content, chgDO, NotificationUtil.getInstance().getReplaceListForChange(), null, true);
                DataObject notDO = NotificationUtil.getInstance().getNotificationDetails(notifTpltName);
                Row notRow = notDO.getRow("NotificationContent");
                Object escid = notRow.get("ESCALATETOID");
                if (escid != null) {
                    if (users == null) {
                        users = new ArrayList();
                    }
                    SelectQueryImpl sqlimpl = new SelectQueryImpl(Table.getTable("EscalateToN"));
                    sqlimpl.addSelectColumn(Column.getColumn("EscalateToN", "ESCALATETONID"));
                    sqlimpl.addSelectColumn(Column.getColumn("EscalateToN", "USERID"));
                    Criteria escCrit = new Criteria(Column.getColumn("EscalateToN", "ESCALATETOID"), escid, 0);
                    sqlimpl.setCriteria(escCrit);
                    DataObject escDo = com.adventnet.servicedesk.utils.DataAccessUtil.getInstance().get(sqlimpl);
                    Row escRow = null;
                    Iterator<Row> iter = escDo.getRows("EscalateToN");

                    int sz = escDo.size("EscalateToN");
                    // The escalation users replace, not extend, whatever list the caller passed.
                    users = new ArrayList(sz);
                    for (int i = 0; iter.hasNext(); i++) {
                        escRow = iter.next();
                        Long ownerId = (Long) escRow.get("USERID");
                        users.add(ownerId);
                    }
                }
                String type = "E-Mail";
                String to = null;
                for (int i = 0; i < users.size(); i++) {
                    Long usrId = users.get(i);

                    // Every user is entered with null first, so users with no address or a failed
                    // send still appear in the result.
                    notIds.put(usrId, null);
                    if (notifTpltName.indexOf("_SMS") > 0) {
                        to = NotificationFactory.getInstance().getNotifyToAddress(usrId, "SMS");
                        type = "SMS";
                    } else {
                        to = NotificationFactory.getInstance().getNotifyToAddress(usrId, "E-Mail");
                    }

                    if (to != null && !to.equals("")) {
                        Hashtable notifDetails = ChangeManagementUtil.getInstance().replaceLink(subjectOrg, content, usrId, changeId);

                        String notInd = "CH_NOT_TECH";
                        HashMap hmp = SmsConfigUtil.getInstance().checkSmsConfigDetails();
                        // With no outgoing mail server, e-mail, and SMS sent through mail
                        // according to the SMS settings, stop the loop for all remaining users.
                        if (!HdServiceDeskUtil.getInstance().isOutgoingMailConfigured() && (type.equals("E-Mail") || type.equals("SMS") && hmp.get("smsMail").toString().equals("true"))) {
                            LOGGER.log(Level.WARNING, "Oops!!! Outgoing mail server is not configured. Not sending mail.");

                            break;
                        }
                        Long notId = null;
                        try {
                            // A failure for one user is logged and leaves that user's id null; the
                            // loop goes on with the next user.
                            notId = ProblemAndChangeUtil.getInstance().sendNotification(changeId, to, (String) notifDetails.get("subject"), (String) notifDetails.get("content"), new Long("1"), null, notInd, "Change", type, sync);

                        } catch (Exception e) {
                            LOGGER.log(Level.SEVERE, "ChangeManagementUtil.notifyUsingTemplate():: Error while sending mail to userID {0} for Change {1}", new Object[]{usrId, changeId});
                            LOGGER.log(Level.SEVERE, "Exception :: ", e);
                        }
                        notIds.put(usrId, notId);
                        LOGGER.log(Level.FINE, "ChangeManagementUtil.notifyUsingTemplate():: Mail sent to userID {0} for Change {1}", new Object[]{usrId, changeId});
                    }

                }
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "ChangeManagementUtil.notifyUsingTemplate():: Error while sending mail to userID {0} for Change {1} : {2}", new Object[]{users, changeId, e.getMessage()});
            for (Long userId : users) {
                notIds.put(userId, null);
            }
        }

        if (sync) {
            return notIds;
        }
        return null;
    }

    /**
     * Loads the ChangeDetails row of the change and filters it in memory for a status of
     * Close/Completed or Close/Canceled; an unknown change id gives an empty result and so false.
     */
    public boolean isChangeClosed(Long changeId) throws Exception {
        ChangeAdminUtil cmAdmin = ChangeAdminUtil.getInstance();
        Long closeCompleted = cmAdmin.getStatusId(cmAdmin.getStageId("Close"), "Completed");
        Long closeCancelled = cmAdmin.getStatusId(cmAdmin.getStageId("Close"), "Canceled");
        DataObject dObj;
        SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("ChangeDetails"));
        sql.addSelectColumn(Column.getColumn("ChangeDetails", "CHANGEID"));
        sql.addSelectColumn(Column.getColumn("ChangeDetails", "WFSTAGEID"));
        sql.addSelectColumn(Column.getColumn("ChangeDetails", "WFSTATUSID"));
        Criteria changeIdCrit = new Criteria(Column.getColumn("ChangeDetails", "CHANGEID"), changeId, 0);
        Criteria closed = new Criteria(Column.getColumn("ChangeDetails", "WFSTATUSID"), closeCompleted, 0);
        closed = closed.or(new Criteria(Column.getColumn("ChangeDetails", "WFSTATUSID"), closeCancelled, 0));
        sql.setCriteria(changeIdCrit);
        dObj = com.adventnet.servicedesk.utils.DataAccessUtil.getInstance().get(sql);
        DataObject closedChangeDO = dObj.getDataObject("ChangeDetails", closed);
        if (closedChangeDO.isEmpty()) {
            return false;
        }
        return true;
    }

    /**
     * Collects the change's asset ids, pairs each with its name under id and text, and returns
     * them in the order set by sortListOfHashmaps.
     */
    public ArrayList<HashMap> getAssetsForChange(Long changeId) throws Exception {
        ArrayList newAssets = new ArrayList();
        ArrayList assets = new ArrayList();
        getServicesAssetsList(changeId, new ArrayList(), assets);
        Iterator iter = assets.iterator();
        while (iter.hasNext()) {
            Long assetId = (Long) iter.next();
            String assetName = AssetUtil.getInstance().getAssetName(assetId);
            HashMap assetObj = new HashMap();
            assetObj.put("id", assetId);
            assetObj.put("text", assetName);
            newAssets.add(assetObj);
        }
        StringUtil.getInstance().sortListOfHashmaps(newAssets);
        return newAssets;
    }

    /**
     * Loads the change joined to its asset and service associations in one query and appends
     * service ids to serList and asset ids to assList; both lists belong to the caller and are
     * filled in place.
     */
    public void getServicesAssetsList(Long changeId, ArrayList serList, ArrayList assList) throws Exception {
        SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("ChangeDetails"));
        sql.addSelectColumn(Column.getColumn("ChangeDetails", "CHANGEID"));
        sql.addSelectColumn(Column.getColumn("ChangeToAsset", "ID"));
        sql.addSelectColumn(Column.getColumn("ChangeToAsset", "ASSETID"));
        sql.addSelectColumn(Column.getColumn("ChangeToService", "*"));
        String[] pkCol = new String[]{"CHANGEID"};
        sql.addJoin(new Join("ChangeDetails", "ChangeToAsset", pkCol, pkCol, 1));
        sql.addJoin(new Join("ChangeDetails", "ChangeToService", pkCol, pkCol, 1));
        Criteria crit = new Criteria(Column.getColumn("ChangeDetails", "CHANGEID"), changeId, 0);
        sql.setCriteria(crit);
        DataObject dataObject = com.adventnet.servicedesk.utils.DataAccessUtil.getInstance().get(sql);

        Iterator serIter = dataObject.getRows("ChangeToService");
        while (serIter.hasNext()) {
            Row serRow = (Row) serIter.next();
            serList.add(((Long) serRow.get("SERVICEID")));
        }

        Iterator assIter = dataObject.getRows("ChangeToAsset");
        while (assIter.hasNext()) {
            Row assRow = (Row) assIter.next();
            Long ciid = (Long) assRow.get("ASSETID");
            assList.add(ciid);
        }
    }

    /**
     * With a null planId all descriptive fields of the change are returned wrapped under
     * descriptive_fields; otherwise the single field is returned.
     */
    public JSONObject getChangePlan(Long changeId, Long planId, boolean skipAuth) throws Exception {
        String urlPath = "/changes/" + changeId + "/" + "descriptive_fields";
        APIRequest apiRequest = SDPAPIUtil.invokeGetAPI("change_descriptive_field", planId, urlPath, null, skipAuth, false, false, null);
        JSONObject resultJson = apiRequest.result.getResultJSON(EntityOperation.GET);
        JSONObject plan = null;
        if (planId == null) {
            plan = new JSONObject().put("descriptive_fields", resultJson.getJSONArray("descriptive_fields"));
        } else {
            plan = resultJson.getJSONObject("change_descriptive_field");
        }
        return plan;
    }

    /**
     * Replaces $ChangeRoles with one line per template role, written as "<br/>Role: user1,user2".
     * Users come from the assigned change roles, then manager, owner and requester, then CAB
     * approvers; later putAll calls overwrite earlier entries for the same role id. CAB is listed
     * per approval level instead of per user list.
     */
    public String replaceRolesVariables(String text, Long changeId) throws Exception {
        LOGGER.log(Level.FINE, "replacerolesvariables() changeid::{0}", changeId);
        if (text.contains("$ChangeRoles")) {
            HashMap<Long, ArrayList> roleVsUsers = new HashMap<Long, ArrayList>(AccessTheChange.getInstance().getChangeRoles(changeId));
            HashMap<Long, ArrayList> cRoleVsUsers = getCmCoCrValuesInHM(changeId);
            DataObject cabList = CMQueryUtil.getInstance().getChangeCABUsersDO(changeId, true);
            boolean htmlEnabled = ServiceDeskUtil.getInstance().isHtmlEnabledForNotification();
            HashMap<Long, ArrayList> cabVsUsers = ChangeManagementUtil.getInstance().getChangeCABUsers(cabList);
            roleVsUsers.putAll(cRoleVsUsers);
            roleVsUsers.putAll(cabVsUsers);
            Long templateId = AccessTheChange.getInstance().getTemplateIdForGivenChange(changeId);
            // Only roles configured on the change's template are listed, so users held in roles
            // outside the template are left out.
            Set<Long> tpltRoleIds = AccessTheChange.getInstance().getAllChangeRolesWithType(templateId, false, roleVsUsers).keySet();
            StringBuilder allRoles = new StringBuilder();
            Iterator<Long> roleNames = tpltRoleIds.iterator();
            while (roleNames.hasNext()) {
                Long roleId = roleNames.next();
                String roleDisplayName = ChangeAdminUtil.getInstance().getRoleDisplayName(roleId);
                if (htmlEnabled) {
                    roleDisplayName = XSSEncoder.getInstance().encodeHTML(roleDisplayName);
                }
                if (!roleDisplayName.equalsIgnoreCase("CAB")) {
                    allRoles.append("<br/>" + roleDisplayName + ": ");
                    ArrayList<ArrayList> users = roleVsUsers.get(roleId);
                    if (users != null) {
                        int size = users.size();
                        // Each user entry is a list whose index 1 holds the name; all but the last
                        // are followed by a comma so the list has no trailing separator.
                        for (int i = 0; i < (size - 1); i++) {
                            allRoles.append(XSSEncoder.getInstance().encodeHTML((users.get(i)).get(1).toString()) + ",");
                        }
                        // escape $ in the last user name before HTML encoding
                        Object userName = (users.get(size - 1)).get(1);
                        if (userName != null && userName.toString().contains("$")) {
                            userName = StringUtils.replace(userName.toString(), "$", "\\$");
                        }
                        allRoles.append(XSSEncoder.getInstance().encodeHTML(userName.toString()));
                    }

                } else {
                    allRoles.append("<br/>" + roleDisplayName + ":");
                    // CAB users are grouped by approval level, each written as "Level : name,
                    // Users : " followed by that level's approvers.
                    Iterator<Row> levelsIter = cabList.getRows("ApprovalLevel");
                    while (levelsIter.hasNext()) {
                        Row levelRow = levelsIter.next();
                        Long levelId = (Long) levelRow.get("id");
                        String levelName = levelRow.get("name").toString();
                        Criteria crit = new Criteria(Column.getColumn("ApprovalDetails", "approval_level_id"), levelId, 0);
                        Iterator<Row> approvalsIter = cabList.getRows("ApprovalDetails", crit);

                        allRoles.append("<br>Level : " + levelName + ", Users : ");
                        boolean isEmpty = true;
                        while (approvalsIter.hasNext()) {
                            isEmpty = false;

                            Row approvalRow = approvalsIter.next();
                            Long approver = (Long) approvalRow.get("APPROVERID");

                            Row userRow = cabList.getRow("AaaUser", new Criteria(Column.getColumn("ApprovalDetails", "APPROVERID"), approver, 0));

                            allRoles.append(XSSEncoder.getInstance().encodeHTML(userRow.get("FIRST_NAME").toString()) + ", ");

                        }
                        if (!isEmpty) {
                            // Removes the trailing ", " after the last approver of a level; a
                            // level with no approvers keeps its "Users : " label.
                            allRoles.delete(allRoles.length() - 2, allRoles.length());
                        }
                    }
                }
            }
            String allRolesStr = allRoles.toString();
            // String.replaceAll treats "$" in the replacement as a group reference, so a name such
            // as "A$B" is swapped to "A##_##B" for the replacement and turned back into "$"
            // afterwards.
            allRolesStr = allRolesStr.replaceAll("\\$", "##_##");
            text = text.replaceAll("\\$ChangeRoles", allRolesStr);
            text = text.replaceAll("##_##", "\\$");
        }
        return text;
    }

    /**
     * Replaces single role variables (role names and change requester
     * attributes) in a notification template.
     */
    public String replaceSingleRolesVariables(String text, Long changeId) throws Exception {
        LOGGER.log(Level.FINER, "replacesinglerolesvariables() text::" + text + " changeid::" + changeId);

        // Builds the same merged role-to-users map as replaceRolesVariables, so CAB users win over
        // assigned roles for the same id.
        HashMap<Long, ArrayList> roleVsUsers = new HashMap<Long, ArrayList>(AccessTheChange.getInstance().getChangeRoles(changeId));
        HashMap<Long, ArrayList> cRoleVsUsers = getCmCoCrValuesInHM(changeId);
        DataObject cabList = CMQueryUtil.getInstance().getChangeCABUsersDO(changeId, true);
        HashMap<Long, ArrayList> cabVsUsers = ChangeManagementUtil.getInstance().getChangeCABUsers(cabList);
        roleVsUsers.putAll(cRoleVsUsers);
        roleVsUsers.putAll(cabVsUsers);
        Map rolemap = CMQueryUtil.getInstance().getAllChange_RolesMap();
        Iterator roleItr = rolemap.entrySet().iterator();
        StringBuilder allRoles = new StringBuilder();
        boolean htmlEnabled = ServiceDeskUtil.getInstance().isHtmlEnabledForNotification();
        while (roleItr.hasNext()) {
            Map.Entry<Long, String> rolePair = (Map.Entry) roleItr.next();
            Long roleId = rolePair.getKey();
            String roleName = rolePair.getValue();
            String roleInternalName = ChangeAdminUtil.getInstance().getRoleInternalName(roleId);
            ArrayList<ArrayList> users = roleVsUsers.get(roleId);
            // The change requester's own attributes are filled from the first user of that role,
            // or with empty values when the role has no users.
            if (roleInternalName.equals("ChangeRequester")) {
                Long userId = (users != null) ? (Long) (users.get(0).get(0)) : null;
                text = replaceChangeReqAttributes(userId, text);
            }
            // The builder is reset only when this role's variable is present, so each role's value
            // starts empty.
            if (text.contains("$" + roleName)) {
                allRoles = new StringBuilder();
                String roleDisplayName = ChangeAdminUtil.getInstance().getRoleDisplayName(roleId);
                if (!roleDisplayName.equalsIgnoreCase("CAB")) {
                    if (users != null) {
                        int size = users.size();
                        for (int i = 0; i < (size - 1); i++) {
                            allRoles.append(XSSEncoder.getInstance().encodeHTML((users.get(i)).get(1).toString()) + ",");
                        }
                        allRoles.append(XSSEncoder.getInstance().encodeHTML((users.get(size - 1)).get(1).toString()));
                    }

                } else {
                    Iterator<Row> levelsIter = cabList.getRows("ApprovalLevel");
                    while (levelsIter.hasNext()) {
                        Row levelRow = levelsIter.next();
                        Long levelId = (Long) levelRow.get("id");
                        String levelName = levelRow.get("name").toString();
                        Criteria crit = new Criteria(Column.getColumn("ApprovalDetails", "approval_level_id"), levelId, 0);
                        Iterator<Row> approvalsIter = cabList.getRows("ApprovalDetails", crit);

                        allRoles.append("<br>Level : " + levelName + ", Users : ");
                        boolean isEmpty = true;
                        while (approvalsIter.hasNext()) {
                            isEmpty = false;

                            Row approvalRow = approvalsIter.next();
                            Long approver = (Long) approvalRow.get("APPROVERID");

                            Row userRow = cabList.getRow("AaaUser", new Criteria(Column.getColumn("ApprovalDetails", "APPROVERID"), approver, 0));

                            allRoles.append(XSSEncoder.getInstance().encodeHTML(userRow.get("FIRST_NAME").toString()) + ", ");

                        }

                        if (!isEmpty) {
                            allRoles.delete(allRoles.length() - 2, allRoles.length());
                        }
                    }
                }
            }
            String allRolesStr = allRoles.toString();
            // Each pass may replace one occurrence, so the loop runs until none remain.
            while (text.indexOf("$" + roleName) != -1) {
                text = ChangeManagementUtil.getInstance().replaceVariable(text, "$" + roleName, allRolesStr);
            }
        }
        return text;
    }

    /**
     * Replaces change requester attribute variables in a notification template.
     */
    public String replaceChangeReqAttributes(Long reqId, String text) throws Exception {
        Map<String, String> variables = new HashMap<>();

        JSONObject user = new JSONObject();
        try {
            // With a null reqId the user stays empty, so every requester variable is replaced by
            // an empty string; optString gives "" for fields the user lacks.
            if (reqId != null) {
                user = SDPAPIUtil.invokeGetAPI("orguser", reqId, null, ServiceDeskUtil.getInstance().getUserId(), true, true, true, null).result.getResultJSON(EntityOperation.GET).getJSONObject("orguser");
            }

            String email = user.optString("email_id");
            String phone = user.optString("phone");
            String mobile = user.optString("mobile");
            String reportingTo = "";
            if (!user.isNull("reporting_to")) {
                reportingTo = user.getJSONObject("reporting_to").getString("name");
            }

            variables.put("change_requester.email_id", email);
            variables.put("change_requester.phone", phone);
            variables.put("change_requester.mobile", mobile);
            variables.put("change_requester.reporting_to", reportingTo);
            // Each variable is replaced until no occurrence remains; an exception stops the loop,
            // is logged, and the text is returned as far as it was replaced.
            for (Map.Entry<String, String> variableSet : variables.entrySet()) {
                String variable = variableSet.getKey();
                String value = variableSet.getValue();
                while (text.indexOf("$" + variable) != -1) {
                    text = ChangeManagementUtil.getInstance().replaceVariable(text, "$" + variable, value);
                }
            }
        } catch (Exception e) {
            LOGGER.log(Level.INFO, "Exception occured AccessTheChange.replaceChangeReqAttributes()");
        }
        return text;

    }

    /**
     * Builds, for each stage up to the current stage's order, a map with visited ("true"/"false")
     * and latestDecision. The current stage defaults to "inProgress" and earlier stages to "skip".
     * A status comment marks the stage visited, and an approved or rejected status turns the
     * decision into "approve" or "reject" with details about who acted and when.
     */
    public LinkedHashMap getLatestApprovalDecisionMap(String changeId) throws Exception {
        LOGGER.log(Level.FINE, "getlatestapprovaldecisionMAP() changeid:: {0}", changeId);
        Long changeIdL = new Long(changeId);
        LinkedHashMap latestDecMap = new LinkedHashMap();

        ReadOnlyMap sgMap = CMQueryUtil.getInstance().getAllStageDefinition();
        ReadOnlyMap statusmap = ChangeAdminUtil.getInstance().getAllStatusDefinition();
        ArrayList sgList = new ArrayList();
        sgList.addAll(sgMap.keySet());
        ArrayList<Long> apprStArray = new ArrayList<>();
        ArrayList<Long> rejStArray = new ArrayList<>();
        // Approved and rejected status ids of every stage are gathered into flat lists, so a
        // status is matched against all stages at once.
        for (int i = 0; i < sgList.size(); i++) {
            HashMap stMap = (HashMap) CMQueryUtil.getInstance().getApprovedRejectedId().get(sgList.get(i));
            apprStArray.add((Long) stMap.get("approvedId"));
            rejStArray.add((Long) stMap.get("rejectedId"));
        }

        Long closeSgId = ChangeAdminUtil.getInstance().getStageId("Close");
        ReadOnlyMap stageInternalNameMap = CMQueryUtil.getInstance().getAllStageIDWithName();

        DataObject changeDO = ChangeManagementUtil.getInstance().getChangeDetailsFromThreadLocal(changeIdL);
        Row changeRow = changeDO.getRow("ChangeDetails");
        Long currentStageId = (Long) changeRow.get("WFSTAGEID");
        // Stage order is taken from STAGEVSORDER through the stage's internal name; stages ordered
        // after the current one are left out of the map.
        Long currentStageOrderId = (Long) CMQueryUtil.STAGEVSORDER.get((String) stageInternalNameMap.get(currentStageId));
        // status comments of the change
        DataObject dataObject = CMQueryUtil.getInstance().getLatestApprovalDecisionDO(changeIdL, currentStageId);
        Long prevStageCommentedTime = 0L;
        for (int i = 0; i < sgList.size(); i++) {
            Long stageOrderId = (Long) CMQueryUtil.STAGEVSORDER.get((String) stageInternalNameMap.get((Long) sgList.get(i)));
            if (stageOrderId <= currentStageOrderId) {
                HashMap<String, Object> detailsMap = new HashMap<>();
                Criteria sgCri = new Criteria(Column.getColumn("ChangeStatusComments", "WFSTAGEID"), sgList.get(i), 0);
                Row row = dataObject.getRow("ChangeStatusComments", sgCri);
                LOGGER.log(Level.FINE, "getlatestapprovaldecisionMAP() row::{0}", row);
                String latestDecision = null;
                String wasStageVisited = "false";

                if (currentStageId.equals(sgList.get(i))) {
                    latestDecision = "inProgress";
                } else {
                    latestDecision = "skip";
                }

                if (row != null) {
                    wasStageVisited = "true";
                    Long statusId = (Long) row.get("WFSTATUSID");
                    Long stageId = (Long) row.get("WFSTAGEID");
                    Long commentedTime = (Long) row.get("COMMENTEDON");
                    // prevStageCommentedTime starts at 0 and only moves forward on accepted rows;
                    // a comment older than the last accepted one keeps the stage "skip" though
                    // visited. With stage A commented at 200 and stage B at 150, B stays "skip".
                    if (commentedTime < prevStageCommentedTime) {
                        LOGGER.log(Level.FINE, "Stage id : {0} is considered as skipped. commentedTime : {1} . previousStageCommentedTime : {2}", new Object[]{sgList.get(i), commentedTime, prevStageCommentedTime});
                    } else {
                        if (apprStArray.contains(statusId)) {
                            latestDecision = "approve";
                        } else if (rejStArray.contains(statusId)) {
                            latestDecision = "reject";
                        }
                        prevStageCommentedTime = commentedTime;
                    }
                    // Details are added only for approve or reject; a visited stage with any other
                    // status keeps its default decision and no details.
                    if (!latestDecision.equals("skip") && !latestDecision.equals("inProgress")) {
                        detailsMap.put("stageName", sgMap.get(stageId).toString());
                        detailsMap.put("statusName", statusmap.get(statusId).toString());

                        detailsMap.put("commentedBy", ServiceDeskUtil.getInstance().getUserName((Long) row.get("COMMENTEDBY")));
                        detailsMap.put("commentedOn", ChangeManagementUtil.getInstance().getTimeAsString(ServiceDeskUtil.getInstance().getUserId(), (Long) row.get("COMMENTEDON")));
                        detailsMap.put("comments", (String) row.get("COMMENTS"));
                        // Only approval levels whose status is one of the Approved or Denied ids
                        // are loaded, keyed by level id in approval_levels.
                        Criteria crit = new Criteria(Column.getColumn("ApprovalLevel", "status_id"), new Long[]{MultiLevelApprovalUtil.getApprStatusId("Approved"), MultiLevelApprovalUtil.getApprStatusId("Denied")}, 8);
                        DataObject approvalLevelDO = CMApprovalUtil.getInstance().getApprovalLevelDOForEntity(changeIdL, "change", stageId, crit);
                        Iterator<Row> iter = approvalLevelDO.getRows("ApprovalLevel");
                        HashMap<Long, HashMap> approvalLevels = new HashMap<>();
                        while (iter.hasNext()) {
                            HashMap<String, String> levelMap = new HashMap<>();
                            Row levelRow = iter.next();
                            levelMap.put("level", levelRow.get("level").toString());
                            levelMap.put("level_name", levelRow.get("name").toString());
                            levelMap.put("status_id", levelRow.get("status_id").toString());
                            levelMap.put("action_by", ServiceDeskUtil.getInstance().getUserName((Long) levelRow.get("action_by")));
                            levelMap.put("action_on", ChangeManagementUtil.getInstance().getTimeAsString(ServiceDeskUtil.getInstance().getUserId(), (Long) levelRow.get("action_on")));
                            approvalLevels.put((Long) levelRow.get("id"), levelMap);
                        }
                        detailsMap.put("approval_levels", approvalLevels);
                    }
                }

                detailsMap.put("visited", wasStageVisited);
                detailsMap.put("latestDecision", latestDecision);
                latestDecMap.put(sgList.get(i), detailsMap);
            }
        }

        return latestDecMap;
    }

    /**
     * Returns the user ids of the template's escalation target, or an empty list when the template
     * has none.
     */
    public ArrayList<Long> getUsersToBeNotified(String notifyType) throws Exception {
        DataObject notDO = NotificationUtil.getInstance().getNotificationDetails(notifyType);
        Row notRow = notDO.getRow("NotificationContent");
        Object escid = notRow.get("ESCALATETOID");
        ArrayList<Long> techUsers = new ArrayList<>();
        if (escid != null) {

            //Query for getting Technician Details
            SelectQueryImpl sqlimpl = new SelectQueryImpl(Table.getTable("EscalateToN"));
            sqlimpl.addSelectColumn(Column.getColumn("EscalateToN", "ESCALATETONID"));
            sqlimpl.addSelectColumn(Column.getColumn("EscalateToN", "USERID"));
            Criteria escCrit = new Criteria(Column.getColumn("EscalateToN", "ESCALATETOID"), escid, 0);
            sqlimpl.setCriteria(escCrit);

            DataObject escDo = com.adventnet.servicedesk.utils.DataAccessUtil.getInstance().get(sqlimpl);
            Row escRow = null;
            Iterator<Row> iter = escDo.getRows("EscalateToN");

            int sz = escDo.size("EscalateToN");
            for (int i = 0; iter.hasNext(); i++) {
                escRow = iter.next();
                Long ownerId = (Long) escRow.get("USERID");
                techUsers.add(ownerId);
            }
        }
        return techUsers;
    }

    /**
     * Fetches the change's roles 100 at a time, moving start_index forward by the row count each
     * page reports, until has_more_rows is false; 230 roles would come in pages of 100, 100 and 30
     * starting at 0, 100 and 200. A non-success page status throws.
     */
    public JSONArray getRolesOfAChange(long changeID) throws Exception {
        String urlPath = "/changes/" + changeID + "/" + "roles";
        Long start_index = new Long(0);
        Boolean hasMoreRows = false;
        JSONObject list_info = new JSONObject();
        list_info.put("row_count", 100);
        list_info.put("start_index", start_index);
        JSONArray changeRoles = null;
        do {
            APIRequest apiRequest = SDPAPIUtil.invokeListAPICall("change_to_change_role", list_info, urlPath, null, true, false);
            if (apiRequest.result.er.getFinalStatus() != MessageType.SUCCESS) {
                throw new Exception("Error in fetching role association details");
            }

            if (changeRoles == null) {
                changeRoles = apiRequest.result.er.getResultJSON(EntityOperation.GET).getJSONArray("roles");
            } else {
                JSONArray respArray = apiRequest.result.er.getResultJSON(EntityOperation.GET).getJSONArray("roles");

                for (int i = 0; i < respArray.length(); i++) {
                    changeRoles.put(respArray.get(i));
                }
            }
            //Advancing the start index by the number of rows returned
            start_index = start_index + apiRequest.result.er.getResultJSON(EntityOperation.GET).getJSONObject("list_info").getLong("row_count");
            list_info.put("start_index", start_index);

            //Continue while the response reports more rows
            hasMoreRows = apiRequest.result.er.getResultJSON(EntityOperation.GET).getJSONObject("list_info").getBoolean("has_more_rows");

        } while (hasMoreRows);

        return changeRoles;
    }

    /**
     * Returns the parent change cached on the request under PARENT_CHANGE_JSON. A supplied ebo
     * that is a full change bean holding deleted_time is stored as the cache. When no cached value
     * exists or ebo is given, fetchIfNotPresent false returns null and true reloads the change
     * through setParentChangeJson before the cached value is returned.
     */
    public JSONObject getParentChangeJSON(APIRequest apiRequest,EntityBeanObject ebo,Boolean fetchIfNotPresent) throws Exception {
        if(apiRequest.getTransientValue("PARENT_CHANGE_JSON") == null || ebo != null){
            if(ebo != null && ebo.getEntityOrRelationName().equals("change") && !ebo.isPartialObject() && ebo.has("deleted_time")){
                apiRequest.setTransientValue("PARENT_CHANGE_JSON", ebo);
            }
            
            if (!fetchIfNotPresent) {
                return null;
            }
            setParentChangeJson(apiRequest);
        }
        
        return (JSONObject) apiRequest.getTransientValue("PARENT_CHANGE_JSON");
    }
    
    /**
     * Finds the change id for the request: the request's own entity id at change level, otherwise
     * the first of parent, grandparent or great-grandparent that is a change. It then loads a
     * fixed field set, live or trashed, and caches it on the request.
     */
    private void setParentChangeJson(APIRequest apiRequest) throws Exception{
        JSONObject parentChangeJson = null;
        Long changeIdForSubentity = null;
        NavigationInfo navInfo = apiRequest.navigationInfo;
        if(navInfo == null){ //change level
            changeIdForSubentity = apiRequest.entityId;
        }else if(navInfo.getParentEntity().getName().equals("change")){
            changeIdForSubentity = navInfo.getParentId();
        }else if(navInfo.getGrandParentInfo().getParentEntity().getName().equals("change")){
            changeIdForSubentity = navInfo.getGrandParentInfo().getParentId();
        }else if(navInfo.getGrandParentInfo().getGrandParentInfo().getParentEntity().getName().equals("change")){
            changeIdForSubentity = navInfo.getGrandParentInfo().getGrandParentInfo().getParentId();
        }

        // roles is in the list, so getFilteredChange loads them through the paged roles call when
        // the list response lacks them.
        List<String> fieldsRequired = new ArrayList<>(Arrays.asList("id", "title", "stage", "status", "created_time", "emergency", "retrospective", "sla",
                "sla_violation", "risk", "approval_status", "change_type", "category", "subcategory", "item", "site",
                "group", "template", "workflow", "change_owner", "change_requester", "change_manager", "impact",
                "priority", "urgency", "deleted_time", "completed_time", "scheduled_start_time", "scheduled_end_time",
                "next_review_on","uat_scheduled_start", "uat_scheduled_end","uat_actual_start", "uat_actual_end", "release_scheduled_start",
                "release_scheduled_end","release_actual_start","release_actual_end", "roles"));
        parentChangeJson = getInstance().getFilteredChange(changeIdForSubentity, true, fieldsRequired);
        apiRequest.setTransientValue("PARENT_CHANGE_JSON", parentChangeJson);
    }

    /**
     * Moves every task of the change whose status is not a completed status to Cancelled, or to
     * Closed when no Cancelled status id exists. Each task gets one history row plus three diff
     * rows for completion percent, actual end time and status. The history is added first, then
     * all task rows are updated together.
     */
    public void cancelTasksAssociatedToChange(Long changeIDL) throws Exception {
        ArrayList completedStatusIDs = StatusUtil.getInstance().getCompletedStatusIDs();
        Long cancelStatusID = (Long) StatusUtil.getInstance().getStatusWithInternalName("Cancelled").get("id");
        if (cancelStatusID == null) {
            cancelStatusID = (Long) StatusUtil.getInstance().getStatusWithInternalName("Closed").get("id");
        }
        //fetching the associated tasks of the change
        SelectQuery tasksSql = new SelectQueryImpl(Table.getTable("TaskDetails"));
        tasksSql.addJoin(new Join("TaskDetails", "ChangeToTaskDetails", new String[]{"TASKID"}, new String[]{"TASKID"}, 2));
        tasksSql.addSelectColumn(Column.getColumn("TaskDetails", "TASKID"));
        tasksSql.addSelectColumn(Column.getColumn("TaskDetails", "STATUSID"));
        tasksSql.addSelectColumn(Column.getColumn("TaskDetails", "PER_OF_COMPLETION"));
        Criteria cr = new Criteria(Column.getColumn("ChangeToTaskDetails", "CHANGEID"), changeIDL, 0);
        //in all the tasks associated to change status not in completed will be cancelled.
        cr = cr.and(new Criteria(Column.getColumn("TaskDetails", "STATUSID"), completedStatusIDs.toArray(), 9));
        tasksSql.setCriteria(cr);
        DataObject tasksObj = com.adventnet.servicedesk.utils.DataAccessUtil.getInstance().get(tasksSql);
        DataObject tasksHistoryDO = com.adventnet.servicedesk.utils.DataAccessUtil.getInstance().constructDataObject();
        Long systemUserId = HdServiceDeskUtil.getInstance().getSystemUser();
        Iterator tasksIter = tasksObj.getRows("TaskDetails");
        while (tasksIter.hasNext()) {
            Row taskRow = (Row) tasksIter.next();
            Long taskId = (Long) taskRow.get("TASKID");
            Long oldStatusID = (Long) taskRow.get("STATUSID");
            String oldStatus = SDUtil.getStatusName(oldStatusID, "");
            Integer oldPercentOfCompletion = (Integer) taskRow.get("PER_OF_COMPLETION");
            //forming the change task history to be logged
            Row taskHistoryRow = new Row("TaskDetailsHistory");
            taskHistoryRow.set("TASKID", taskId);
            taskHistoryRow.set("OPERATIONOWNERID", systemUserId);
            taskHistoryRow.set("OPERATIONTIME", System.currentTimeMillis());
            taskHistoryRow.set("OPERATION", "UPDATE_changetask");

            tasksHistoryDO.addRow(taskHistoryRow);

            //setting the percentage of completion as 100
            Row taskHistoryDiffRow1 = new Row("TaskDetailsHistoryDiff");
            // Each diff row copies HISTORYID from its history row so the rows stay linked when the
            // history object is added.
            taskHistoryDiffRow1.set("HISTORYID", taskHistoryRow.get("HISTORYID"));
            taskHistoryDiffRow1.set("COLUMNNAME", "PerOfCompletion");
            taskHistoryDiffRow1.set("PREV_VALUE", String.valueOf(oldPercentOfCompletion));
            taskHistoryDiffRow1.set("CURRENT_VALUE", "100");
            tasksHistoryDO.addRow(taskHistoryDiffRow1);

            //setting the actual end time as current time in millis seconds
            Row taskHistoryDiffRow2 = new Row("TaskDetailsHistoryDiff");
            taskHistoryDiffRow2.set("HISTORYID", taskHistoryRow.get("HISTORYID"));
            taskHistoryDiffRow2.set("COLUMNNAME", "ActualEndTime");
            taskHistoryDiffRow2.set("CURRENT_VALUE", String.valueOf(System.currentTimeMillis()));
            tasksHistoryDO.addRow(taskHistoryDiffRow2);

            //setting the status as 'Cancelled' or 'Closed'
            Row taskHistoryDiffRow3 = new Row("TaskDetailsHistoryDiff");
            taskHistoryDiffRow3.set("HISTORYID", taskHistoryRow.get("HISTORYID"));
            taskHistoryDiffRow3.set("COLUMNNAME", "StatusID");
            taskHistoryDiffRow3.set("PREV_VALUE", oldStatus);
            taskHistoryDiffRow3.set("CURRENT_VALUE", SDUtil.getStatusName(cancelStatusID, ""));
            tasksHistoryDO.addRow(taskHistoryDiffRow3);
        }
        ResourcesUtil.getInstance().add(tasksHistoryDO);
        // When no open tasks were found the DataObject has no TaskDetails table, so the column
        // updates are skipped.
        if (tasksObj.containsTable("TaskDetails")) {
            tasksObj.set("TaskDetails", "STATUSID", cancelStatusID);
            tasksObj.set("TaskDetails", "PER_OF_COMPLETION", 100);
            tasksObj.set("TaskDetails", "ACTUALENDTIME", System.currentTimeMillis());
        }
        ResourcesUtil.getInstance().update(tasksObj);

    }

    /**
     * ALL accepts an active user at once; an inactive user falls through to the error. TECH checks
     * the technician against the site, COTECH also against the group, and SUPGRP resolves a group
     * for the site, writing the resolved id into user when missing. A null result throws error
     * 4001 with the role name and user name.
     */
    public void validateUserForUserType(String userType, JSONObject user, String roleName, Long siteID, Long groupID, boolean setTransValue) throws Exception {
        Long techCheck = null;
        if ("ALL".equalsIgnoreCase(userType)) {
            Boolean isUserActive = UserAdminUtil.getInstance().isActiveUser((user.getLong("id")));
            if (isUserActive) {
                return;
            }
        } else if ("TECH".equalsIgnoreCase(userType)) {
            techCheck = HdUserAdminUtil.getInstance().validateAndGetTechIdForAPI(user, siteID, null,null);
        } else if ("COTECH".equalsIgnoreCase(userType)) {
            techCheck = HdUserAdminUtil.getInstance().validateAndGetTechIdForAPI(user, siteID, groupID, null);
        } else if ("SUPGRP".equalsIgnoreCase(userType)) {
            techCheck = QueueUtil.getInstance().validateAndGetGroupIdForAPI(user, siteID, null);
            if (!user.has("id")) {
                user.put("id", techCheck);
            }
        }
        if(techCheck == null){
            throw new SDPAPIException(4001,roleName+"-" + (user.has("name") ? user.getString("name") : ServiceDeskUtil.getInstance().getUserName(Long.valueOf(user.getLong("id")))));
        }
        if (setTransValue) {
            setAllowedSGAsTrans(userType, techCheck);
        }
    }

    /**
     * Runs only for ADD operations. The request keeps [allowed sites, allowed queues] under
     * ALLOWED_SG_VALUES, starting from all sites plus 0 and all queues, and each validated user
     * narrows them by intersection: sites {0,1,2} with a user in {1,2} leave {1,2}, and a second
     * user in {2} leaves {2}. Queues narrow only for COTECH users.
     */
    private static void setAllowedSGAsTrans(String userType, Long techCheck) throws Exception {
        APIRequest apiRequest = APIContext.getAPIRequest();
        if (!apiRequest.operation.equals(EntityOperation.ADD)) {
            return;
        }
        Object[] sgArray = (Object[]) apiRequest.getTransientValue("ALLOWED_SG_VALUES");

        Set<Long> siteSet, queueSet;
        if (sgArray == null) {
            siteSet = new HashSet<>(ServiceDeskUtil.getInstance().getAllSite().keySet());
            queueSet = new HashSet<>(QueueUtil.getInstance().getAllQueues().keySet());
            siteSet.add(0L);
            sgArray = new Object[]{siteSet, queueSet};
            apiRequest.setTransientValue("ALLOWED_SG_VALUES", sgArray);
        } else {
            siteSet = (Set) sgArray[0];
            queueSet = (Set) sgArray[1];
        }

        siteSet.retainAll(SiteUtil.getInstance().getUserSites(techCheck, "Change").keySet());

        if ("COTECH".equalsIgnoreCase(userType)) {
            queueSet.retainAll(Arrays.asList(HdUserAdminUtil.getInstance().getUserQueueIDs(techCheck)));
        }
    }
    
    /**
     * The result is cached on the request as CAN_EDIT_SCHEDULED. A user-given stage allows editing
     * only when it is Planning; otherwise the user needs edit permission on Planning and the
     * change must not have passed Planning. An exception logs and returns false without caching.
     */
    public boolean canEditDowntimeScheduleOnly(APIRequest apiRequest){
        try{
            if(apiRequest.getTransientValue("CAN_EDIT_SCHEDULED") != null){
                return (Boolean) apiRequest.getTransientValue("CAN_EDIT_SCHEDULED");
            }
            String planning_stage = "Planning";
            boolean can_edit_scheduled;
            if(apiRequest.getTransientValue("USER_GIVEN_STAGE") != null){
                JSONObject userGivenStage = (JSONObject) apiRequest.getTransientValue("USER_GIVEN_STAGE");
                can_edit_scheduled = userGivenStage.optString("internal_name").equals(planning_stage);
            }else{
                JSONObject stageJson = (JSONObject) chgAdminOD.getChangeStagesFromInternalNames(planning_stage).get(0);
                EntityBeanObject parentChangeJson = (EntityBeanObject) getParentChangeJSON(apiRequest,null,Boolean.TRUE);
                boolean isStageCrossed = accTheChg.isStageCrossed(parentChangeJson, planning_stage); 
                boolean canEditStage = accTheChg.isUserHasSpecificPermission(null, parentChangeJson.getId(), stageJson.getLong("id"), APIContext.getLoggedInUserId(), "edit");
                can_edit_scheduled = canEditStage && !isStageCrossed;
            }
            apiRequest.setTransientValue("CAN_EDIT_SCHEDULED", can_edit_scheduled);
            return can_edit_scheduled;
        } catch(Exception e){
            LOGGER.log(Level.SEVERE, "Exception in getting downtimes scheduled_time_edit_role ", e);
        }
        return false;
    }
    
    /**
     * Cached as CAN_EDIT_ACTUAL. A user-given stage must be Release; otherwise the user needs edit
     * permission on the Release stage and the change must currently be in Release. Exceptions give
     * false without caching.
     */
    public boolean canEditDowntimeActualOnly(APIRequest apiRequest){
        try{
            if(apiRequest.getTransientValue("CAN_EDIT_ACTUAL") != null){
                return (Boolean) apiRequest.getTransientValue("CAN_EDIT_ACTUAL");
            }
            String release_stage = "Release";
            boolean can_edit_actual;
            if(apiRequest.getTransientValue("USER_GIVEN_STAGE") != null){
                JSONObject userGivenStage = (JSONObject) apiRequest.getTransientValue("USER_GIVEN_STAGE");
                can_edit_actual = userGivenStage.optString("internal_name").equals(release_stage);
            }else{
                JSONObject stageJson = (JSONObject) chgAdminOD.getChangeStagesFromInternalNames(release_stage).get(0);
                EntityBeanObject parentChangeJson = (EntityBeanObject) getParentChangeJSON(apiRequest,null,Boolean.TRUE);
                boolean canEditStage = accTheChg.isUserHasSpecificPermission(null, parentChangeJson.getId(), stageJson.getLong("id"), APIContext.getLoggedInUserId(), "edit");
                boolean isChangeInReleaseStage = parentChangeJson.getJSONObject("stage").getString("internal_name").equals("Release");
                can_edit_actual = canEditStage && isChangeInReleaseStage;
            }
            apiRequest.setTransientValue("CAN_EDIT_ACTUAL", can_edit_actual);
            return can_edit_actual;
        } catch(Exception e){
            LOGGER.log(Level.SEVERE, "Exception in getting downtimes actual_time_edit_role ", e.getMessage());
        }
        return false;
    }

    /**
     * Each named descriptive field present on the bean must carry an id, or error 4001 is thrown
     * naming the field; absent fields are not checked.
     */
    public void validateDescField(String[] descriptiveFields, EntityBeanObject currentBean) throws SDPAPIException {
        for (String sub : descriptiveFields) {
            JSONObject currentdescField = currentBean.optJSONObject(sub);
            if (currentdescField != null && !currentdescField.has("id")) {
                throw new SDPAPIException(4001, sub);
            }

        }
    }
    
    /**
     * Picks the history column from the sub-entity the attachment belongs to, checked in order
     * descriptive field, note, attachment field; these build a new history object for the change,
     * replacing the one passed in. A change-level attachment uses ATT_Change_Details with the
     * passed historyDO, which must already hold a ChangeHistory row. The attachment name is the
     * new value and the result is saved.
     */
    public void addHistoryForAttachments(DataObject historyDO, DataObject newdo, Map<String, Long> entityIDMap, String operation) throws Exception {
    	LOGGER.log(Level.INFO, "Adding history for attachments. EntityID Map: {0}", entityIDMap);
        String columnName = null;
        if (entityIDMap != null && (entityIDMap.containsKey("change_descriptive_field") || entityIDMap.containsKey("change_note") || entityIDMap.containsKey("change_attachment_field"))) {
            String operationForHistory = operation;
            Long changeID = entityIDMap.get("change");
            Long userID = APIContext.getLoggedInUserId();
            historyDO = getInstance().initializeHistoryDO(changeID, userID, operationForHistory, null);
            if (entityIDMap.containsKey("change_descriptive_field")) {
                Long descID = entityIDMap.get("change_descriptive_field");
                JSONObject descDetails = SDPAPIUtil.getJSONObjectForEntity("change_descriptive_field", descID, EntityOperation.GET, null, null, true, null);
                String descName = descDetails.getString("internal_name");
                // A descriptive field such as roll_out_plan becomes ATT_Change_ROLLOUTPLAN through
                // getDescColumnNameForHistory with the attachment prefix.
                columnName = getDescColumnNameForHistory(descName, true);
            } else if (entityIDMap.containsKey("change_note")) {
                columnName = "ATT_Change_Note";
            } else if (entityIDMap.containsKey("change_attachment_field")) {
                String attachmentFieldName = SDPAPIUtil.getEntityBeanObject("change_attachment_field", entityIDMap.get("change_attachment_field")).getString("internal_name");
                columnName = "ATT_Change_" + attachmentFieldName;
            }
        } else {
            columnName = "ATT_Change_Details";
        }
        Object currVal = newdo.getFirstValue("SDeskAttachment", "ATTACHMENTNAME");
        getInstance().addHistoryDiffRow(columnName, null, currVal, historyDO);
        DataAccessUtil.getInstance().add(historyDO);
    }
    
    /**
     * Only CONTENT changes of a descriptive field are recorded, under the plain column name for
     * the plan; the history object is added to the database inside the loop, once per CONTENT
     * diff.
     */
    public void addhistoryDiffForDescriptiveFields(List<FieldDiff> differingValues, DataObject historyDO, String operationName, DataObject newdo) throws Exception{
    	for (FieldDiff fieldDiff : differingValues) {
            if (fieldDiff.getFieldOrColName().equals("CONTENT")) {
                String planName = newdo.getRow("ChangeDescriptiveField").get("NAME").toString();
                LOGGER.log(Level.FINE, "Adding history for Plan: {0}", planName);
                String colName = getDescColumnNameForHistory(planName, false);
                getInstance().addHistoryDiffRow(colName, fieldDiff.getOldValue(), fieldDiff.getNewValue(), historyDO);
                DataAccessUtil.getInstance().add(historyDO);
            }
        }
        
    }
    
    /**
     * Maps descriptive field names to history column names; unknown names pass through unchanged.
     * close_details becomes CLOSEDESC for attachments but "Close Comments" otherwise, and fromAtt
     * adds the ATT_Change_ prefix, so close_details with fromAtt gives ATT_Change_CLOSEDESC.
     */
    private String getDescColumnNameForHistory(String descName, boolean fromAtt) {
        String colName = descName;
        switch (descName) {
            case "impact_details":
                colName = "IMPACTDESC";
                break;
            case "roll_out_plan":
                colName = "ROLLOUTPLAN";
                break;
            case "back_out_plan":
                colName = "BACKOUTPLAN";
                break;
            case "checklist":
                colName = "CHECKLIST";
                break;
            case "review_details":
                colName = "REVIEW";
                break;
            case "close_details":
                colName = (fromAtt) ? "CLOSEDESC" : "Close Comments";
                break;
            case "uat_description":
                colName = "UAT_DESC";
                break;
            case "release_description":
                colName = "RELEASE_DESC";
                break;
        }
        if(fromAtt){
            colName = "ATT_Change_" + colName;
        }
        return colName;
    }

    /**
     * Hides the stage's fields in obj when the user may not view the stage; an authorization error
     * leaves viewPermission false, so the fields are removed in that case too.
     */
    public void scopeListData(APIRequest apiRequest, JSONObject stageJSON, JSONObject obj) throws Exception {
        Boolean viewPermission = false;
        HashMap nonLogin = (HashMap) apiRequest.getTransientValue("nonLogin");
        try {
            viewPermission = AccessTheChange.getInstance().authorizeUserOperation(stageJSON, obj, "view", nonLogin, false);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (viewPermission != true) {
            ChangeODAPIUtil.getInstance().removeFields(stageJSON, obj, null);
        }
    }
    
    /**
     * Finds the change approval levels where userID is the approver, with a condition on
     * OBO_APPROVERID, optionally narrowed to one change.
     */
    public DataObject getChangeApprovalsDOForBackupApprover(Long userID, Long changeId) throws Exception {
        SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("ApprovalDetails"));
        sql.addSelectColumn(Column.getColumn("Change_ApprovalLevel", "ID"));
        sql.addSelectColumn(Column.getColumn("Change_ApprovalLevel", "LevelID"));
        sql.addJoin(new Join("ApprovalDetails", "ApprovalLevel", new String[]{"approval_level_id"}, new String[]{"id"}, 2));
        sql.addJoin(new Join("ApprovalLevel", "Change_ApprovalLevel", new String[]{"id"}, new String[]{"LevelID"}, 2));
        Criteria cri = new Criteria(Column.getColumn("ApprovalDetails", "APPROVERID"), userID, 0);
        cri = cri.and(new Criteria(Column.getColumn("ApprovalDetails", "OBO_APPROVERID"), null, 1));
        if (changeId != null) {
            cri = cri.and(new Criteria(Column.getColumn("Change_ApprovalLevel", "EntityID"), changeId, 0));
        }
        sql.setCriteria(cri);
        DataObject dobj = com.adventnet.servicedesk.utils.DataAccessUtil.getInstance().get(sql);
        return dobj;
    }
    
    /**
     * Returns an unexecuted query over change approval levels joined to non-deleted approval
     * details, for callers to extend; onlyCAB restricts it to levels of the Approval stage.
     */
    public SelectQueryImpl getChangeToApprovalSql(boolean onlyCAB) throws Exception{
        SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("Change_ApprovalLevel"));
        sql.addSelectColumn(Column.getColumn("Change_ApprovalLevel", "ID"));
        sql.addJoin(new Join("Change_ApprovalLevel", "ApprovalDetails", new String[]{"LevelID"}, new String[]{"approval_level_id"}, 2));
        Criteria crit = new Criteria(Column.getColumn("ApprovalDetails", "ISDELETED"), false, 0);
        if(onlyCAB){
            crit = crit.and(new Criteria(Column.getColumn("Change_ApprovalLevel", "StageID"), AccessTheChange.getInstance().getStageId("Approval"), 0));
        }
        sql.setCriteria(crit);
    	return sql;
    }
    
    /**
     * Reads the user's per-stage permissions and answers with the first stage in stagesJSON: its
     * view flag for a GET, otherwise its edit flag. A null stage entry uses the "-1" permission
     * entry, and an empty array returns false.
     */
    public boolean authorizeStageLinks(AuthInfo info, JSONArray stagesJSON, Map<String, FieldDiff> diff, EntityBeanObject changeBean, APIRequest apiRequest) throws Exception{
        Long changeId = changeBean != null ? changeBean.getId() : null;
        Long userId = apiRequest.userId;
        EntityOperation infoOperation = info.originalEntityOperation;
        JSONObject permission = accTheChg.getUIPermissionsForAllStages(changeId, userId);
        JSONObject stagePerm = null;
        for (int i = 0; i < stagesJSON.length(); i++) {
            JSONObject stageJSON = stagesJSON.getJSONObject(i);
            if(stageJSON == null){
                stagePerm = permission.getJSONObject("-1");
            }else{
                String id = stageJSON.getString("id");
                stagePerm = permission.getJSONObject(id);
            }
            return stagePerm.getBoolean(EntityOperation.GET.equals(infoOperation) ? "view" : "edit");
        }
        return false;
    }

    /**
     * Bundles the parent change JSON and the user's stage permissions so sub-calls can reuse them
     * instead of reloading.
     */
    public HashMap getChangeTransientObjectForApiCalls(APIRequest apiRequest) throws Exception {
        HashMap transientValue = new HashMap();
        transientValue.put("PARENT_CHANGE_JSON", getParentChangeJSON(apiRequest,null,Boolean.TRUE));
        JSONObject stagePerm = accTheChg.getUIPermissionsForAllStages(apiRequest.navigationInfo.getParentId(),apiRequest.userId, null,(EntityBeanObject) getInstance().getParentChangeJSON(apiRequest, null, true));
        transientValue.put("StagePermissions", stagePerm);
        return transientValue;
    }

    /**
     * Builds a criteria on the stages of the change for which the user has the
     * given permission, to restrict the allowed values of the referring entity.
     */
    public Criteria getStageCriteriaForReferedEntityAllowedValues(APIRequest apiRequest, String permissionToCheck) throws Exception {

        
        // The change id comes from the request path; the "-1" permission entry is skipped since it
        // is not a stage id, and every stage whose flag for permissionToCheck is true goes into
        // the WFSTAGEID criterion.
        long changeId = apiRequest.navigationInfo.getEntityIdInPath("change");
        JSONObject perms = accTheChg.getmodifiedPermissionForAllStages(changeId, apiRequest, true, true);
        Set<String> stages = perms.keySet();
        ArrayList<String> stageList = new ArrayList<>();
        for (String id : stages) {
            if (!id.equals("-1")) {
                if (perms.getJSONObject(id).getBoolean(permissionToCheck)) {
                    stageList.add(id);
                }
            }
        }
        String[] stagesAllowed = stageList.toArray(new String[0]);
        Criteria stageCri = new Criteria(Column.getColumn("Change_StageDefinition", "WFSTAGEID"), stagesAllowed, 8);
        return stageCri;
    }

    /**
     * The cache entry PREAPPR_CTIDS is tied to the ChangeTypeDefinition table and holds ids of
     * change types whose ISPREAPPROVED is true; on a miss the list is loaded, cached and checked
     * directly.
     */
    public static boolean isChangePreApproved(Long ctID) throws Exception {
        LOGGER.log(Level.FINE, "ischangepreapproved() ctid::{0}", ctID);
        List tableNames = new ArrayList();
        tableNames.add("ChangeTypeDefinition");
        ArrayList ctypeList = (ArrayList) SDCacheUtil.getFromCache("PREAPPR_CTIDS", tableNames, true);
        if (ctypeList == null) {
            ArrayList apprCtList = new ArrayList();
            SelectQueryImpl selq = new SelectQueryImpl(Table.getTable("ChangeTypeDefinition"));
            selq.addSelectColumn(Column.getColumn("ChangeTypeDefinition", "CHANGETYPEID"));
            selq.addSelectColumn(Column.getColumn("ChangeTypeDefinition", "ISPREAPPROVED"));
            Criteria crit = new Criteria(Column.getColumn("ChangeTypeDefinition", "ISPREAPPROVED"), true, 0);
            selq.setCriteria(crit);
            DataObject daob = com.adventnet.servicedesk.utils.DataAccessUtil.getInstance().get(selq);
            Iterator iter = daob.getRows("ChangeTypeDefinition");
            while (iter.hasNext()) {
                Row row = (Row) iter.next();
                apprCtList.add((Long) row.get("CHANGETYPEID"));
            }
            SDCacheUtil.addToCache("PREAPPR_CTIDS", apprCtList, tableNames);
            return apprCtList.contains(ctID);
        }
        LOGGER.log(Level.FINE, "ischangepreapproved() list::{0}", ctypeList);
        return ctypeList.contains(ctID);
    }
    
    /**
     * Caches in the ChangeManagementUtil thread-local under CMCOCRValues a list of three slots:
     * manager, owner, requester. Each slot is null or [user id, first name, email or null], and an
     * empty email is stored as null. The entry is not keyed by changeId, so later calls on the
     * same thread get the first change's values until the thread-local is reset.
     */
    public ArrayList<ArrayList> getCmCoCrValues(Long changeId) throws Exception {
        HashMap hMapLcl = ChangeManagementUtil.thLocalRef.get();
        if (hMapLcl == null) {
            hMapLcl = new HashMap();
            ChangeManagementUtil.thLocalRef.set(hMapLcl);
        }
        if (hMapLcl.get("CMCOCRValues") == null) {
            DataObject dObj = cmQUtil.getCmCoCrDO(changeId);
            LOGGER.log(Level.FINE, "getCmCoCrValues(): dataobj " + dObj);
            Row data = dObj.getRow("ChangeDetails");
            ArrayList<ArrayList> allVals = new ArrayList<>(3);
            Long cmId = (Long) data.get("CHANGEMANAGERID");
            if (cmId != null) {
                ArrayList cmVal = new ArrayList();
                cmVal.add(0, cmId);
                cmVal.add(1, dObj.getFirstValue("ChangeManager", "FIRST_NAME"));

                String emailID = serviceDeskUtil.getUserEMailID(cmId);
                if ("".equals(emailID)) {
                    emailID = null;
                }
                cmVal.add(2, emailID);
                allVals.add(0, cmVal);
            } else {
                allVals.add(0, null);
            }
            Long techId = (Long) data.get("TECHNICIANID");
            if (techId != null) {
                ArrayList coVal = new ArrayList();
                coVal.add(0, techId);
                coVal.add(1, dObj.getFirstValue("ChangeOwner", "FIRST_NAME"));

                String emailID = serviceDeskUtil.getUserEMailID(techId);
                if ("".equals(emailID)) {
                    emailID = null;
                }
                coVal.add(2, emailID);
                allVals.add(1, coVal);
            } else {
                allVals.add(1, null);
            }
            Long crId = (Long) data.get("INITIATORID");
            if (crId != null) {
                ArrayList reqVal = new ArrayList();
                reqVal.add(0, crId);
                reqVal.add(1, dObj.getFirstValue("ChangeRequester", "FIRST_NAME"));

                String emailID = serviceDeskUtil.getUserEMailID(crId);
                if ("".equals(emailID)) {
                    emailID = null;
                }
                reqVal.add(2, emailID);
                allVals.add(2, reqVal);
            } else {
                allVals.add(2, null);
            }
            hMapLcl.put("CMCOCRValues", allVals);
            LOGGER.log(Level.FINE, "getCmCoCrValues() return cvals:" + allVals);
            return allVals;
        }
        ArrayList<ArrayList> allVals = (ArrayList<ArrayList>) hMapLcl.get("CMCOCRValues");
        LOGGER.log(Level.FINE, "getCmCoCrValues() return cvals:" + allVals);
        return allVals;
    }

    /**
     * Turns the three slots into a map from the ChangeManager, ChangeOwner and ChangeRequester
     * role ids to one-entry user lists; empty slots are left out, so merging with putAll only
     * overrides roles that have a person.
     */
    public HashMap<Long, ArrayList> getCmCoCrValuesInHM(Long changeId) throws Exception {
        ArrayList<ArrayList> allVals = getCmCoCrValues(changeId);
        HashMap<Long, ArrayList> allValsHM = new HashMap<>(3);
        if (allVals.get(0) != null) {
            ArrayList<ArrayList> cmList = new ArrayList<>();
            cmList.add(allVals.get(0));
            allValsHM.put(cmAdmin.getRoleID("ChangeManager"), cmList);
        }
        if (allVals.get(1) != null) {
            ArrayList<ArrayList> coList = new ArrayList<>();
            coList.add(allVals.get(1));
            allValsHM.put(cmAdmin.getRoleID("ChangeOwner"), coList);
        }
        if (allVals.get(2) != null) {
            ArrayList<ArrayList> crList = new ArrayList<>();
            crList.add(allVals.get(2));
            allValsHM.put(cmAdmin.getRoleID("ChangeRequester"), crList);
        }
        LOGGER.log(Level.FINE, "getCmCoCrValues() return cvals in hmap:" + allValsHM);
        return allValsHM;
    }
}
