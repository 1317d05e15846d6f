/*
 * Builds the JSON "links" arrays that tell an API client which actions a user may take on a
 * request, on one of its notes, or through its custom menus. Every action is appended as an object
 * with a name and an HTTP method through addEntryForJSONObject. For the "add" and "edit" entries,
 * that method also attaches the fields the current user may not change. getRequestLinksDetails
 * reads the request's status, requester, lifecycle and linkage flags from its DataObject, checks
 * them against the caller's roles, and runs a long fixed sequence of independent checks, each
 * adding zero or more entries. getRequestMenuDetails turns the allowed custom menus into menu
 * objects and adds device-tool options to menus that have no URL. One shared instance, chosen when
 * the class loads, is handed out by getInstance.
 */
package com.calvodex.servicedesk.sdpapi.v3.util.links;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.helpdesk.util.ApprovalUtil;
import com.adventnet.servicedesk.helpdesk.util.SDUtil;
import com.adventnet.servicedesk.tasks.TaskScopeUtils;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WOTemplateUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHUsers;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.bean.WorkOrder;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.integrations.IntegrationUtil;
import com.calvodex.sdpod.v3api.utils.workorder.WorkOrderMoveUtil;
import com.calvodex.sdpod.v3api.workflow.action.InternalAPICallDetail;
import com.calvodex.sdpod.v3api.workflow.lifecycle.LifeCycleInstanceData;
import com.calvodex.sdpod.v3api.workflow.util.lifecycle.LifeCycleUtil;
import com.calvodex.sdpod.v3api.workflow.util.lifecycle.RequestLifeCycleUtil;
import com.calvodex.servicedesk.actionplugin.util.ActionExecutionUtil;
import com.calvodex.servicedesk.asset.util.DCBundlingUtil;
import com.calvodex.servicedesk.framework.util.MessageUtil;
import com.calvodex.servicedesk.project.util.ProjectPermissionUtil;
import com.calvodex.servicedesk.utils.FeatureConfigurator;
import com.calvodex.servicedesk.utils.ServiceCatalogUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Built as a replaceable singleton: the protected constructor and the registry lookup in the
 * static block let a registered subclass take this class's place, while callers always go through
 * getInstance.
 */
public class LinksAPIUtil {

    private static final Logger LOGGER = Logger.getLogger(LinksAPIUtil.class.getName());

    /**
     * The single instance returned by getInstance. It is set once in the static block and is not
     * reassigned anywhere else in this class.
     */
    private static LinksAPIUtil linksAPIUtil = null;
    /**
     * Refreshed from MessageUtil on every getInstance call, not once at load time.
     */
    private static MessageUtil msgUtil = null;
    /**
     * Link names whose entries also get a non_editable_fields array. It is filled with exactly
     * "add" and "edit" in the static block.
     */
    private static ArrayList methodToAddNonEditableFields;

    /**
     * Keys shared by every link object and every tool option object built here.
     */
    public static final String ID = "id";
    public static final String NAME = "name";
    public static final String METHOD = "method";
    public static final String NON_EDITABLE_FIELD = "non_editable_fields";
    public static final String TOOL_TIP = "tool_tip";
    public static final String DISPLAY_VALUE = "display_value";

    /**
     * Link names exposed as public constants so other code can refer to the same strings this
     * class emits.
     */
    public static final String REPLY = "reply";
    public static final String FORWARD = "forward";
    public static final String RESEND = "resend";
    public static final String SPLIT = "split_request";
    public static final String ATTACHMENTS = "attachments";
    public static final String NOTIFICATIONS = "notifications";
    public static final String NOTES = "notes";
    public static final String WORKLOG_TIMERS = "worklog_timers";
    public static final String WORKLOG_TIMER = "worklog_timer";
    public static final String REQUESTS = "requests";
    public static final String LINKS_KEY = "_links";
    public static final String LINKS = "links";
    public static final String CUSTOM_MENU = "custom_menus";
    public static final String NAVIGATION = "navigation";

    /**
     * Key and values for the disabled "edit" entry given to requesters. They are private because
     * only getRequestLinksDetails builds that entry.
     */
    private static final String DISABLED_REASON = "disabled_reason";
    private static final String REQUEST_APPROVED = "request_approved";
    private static final String REQUEST_COMPLETED = "request_completed";

    static {
        // Asks the service desk registry for an implementation registered under "LINKS_API_UTIL".
        // Any exception is logged as severe, and the plain class is used instead, so getInstance
        // never hands out null.
        try {
            linksAPIUtil = (LinksAPIUtil) ServiceDeskUtil.getInstance().getUtilClassInstance("LINKS_API_UTIL", null);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception while trying to get the instance of LinksAPIUtil", e);
        }
        // Also covers the registry returning null without throwing.
        if (linksAPIUtil == null) {
            linksAPIUtil = new LinksAPIUtil();
        }
        // Filled here, before any instance is handed out, because addEntryForJSONObject reads this
        // list on every call.
        methodToAddNonEditableFields = new ArrayList<>();
        methodToAddNonEditableFields.add("add");
        methodToAddNonEditableFields.add("edit");
    }

    /**
     * Protected so that only this class and its subclasses can create instances. Ordinary callers
     * must use getInstance.
     */
    protected LinksAPIUtil() {
    }

    /**
     * Returns the instance fixed at class load. Each call also re-reads MessageUtil into the
     * shared static field, so every caller overwrites the same value.
     */
    public static LinksAPIUtil getInstance() {
        msgUtil = MessageUtil.getInstance();
        return linksAPIUtil;
    }

    /**
     * Lists the actions on one note of a request. A "get" entry is always first. "delete" and
     * "put" follow only for technicians whose roles fit the note's last editor. The note is
     * fetched through an internal GET as the given user, so a failed lookup or a missing
     * last_updated_by field throws instead of returning partial links.
     */
    public JSONArray getNotesLinksDetails(Long woId, Long id, boolean isTech, Long userId) throws Exception {
        LinksAPIUtil linksUtil = LinksAPIUtil.getInstance();
        JSONArray links = new JSONArray();
        SDPAPIUtil.getNavigationInfo("/requests/" + woId + "/notes/" + id);
        // Reads the "request_note" entity by its id on behalf of userId; the GET result JSON holds
        // the note under the "note" key.
        APIRequest notesApiRequest = SDPAPIUtil.invokeAPICall("request_note", id, EntityOperation.GET, null, null, null, false, userId, false, null);
        JSONObject getJSON = notesApiRequest.er.getResultJSON(EntityOperation.GET);
        JSONObject noteDetail = getJSON.getJSONObject("note");
        linksUtil.addEntryForJSONObject(NOTES, "get", links);
        // Ownership is judged by the last editor, not the creator. Example: a note last updated by
        // user 5 and viewed by user 5 needs EditDeleteOwnNotes, while viewer 7 would need
        // DeletingOthersNotes.
        JSONObject userDetail = noteDetail.getJSONObject("last_updated_by");
        Long notesUserID = userDetail.getLong("id");
        List userRoles = ServiceDeskUtil.getInstance().getRolesForUser(userId);
        // Both "delete" and "put" are granted together or not at all. A requester (isTech false)
        // never gets either, whatever the roles.
        if (isTech && ((userId.equals(notesUserID) && userRoles.contains("EditDeleteOwnNotes")) || (!userId.equals(notesUserID) && userRoles.contains("DeletingOthersNotes")))) {
            linksUtil.addEntryForJSONObject(NOTES, "delete", links);
            linksUtil.addEntryForJSONObject(NOTES, "put", links);
        }
        return links;
    }

    /**
     * Wraps a links array with its entity id under the "id" and "links" keys, giving for example
     * {"id":12,"links":[...]}.
     */
    public JSONObject addIdInOutPut (Long id, JSONArray linksArray) throws Exception {
        JSONObject linksJSON = new JSONObject();
        linksJSON.put(ID, id);
        linksJSON.put(LINKS, linksArray);
        return linksJSON;
    }

    /**
     * Links for the request collection rather than one request. The result is empty unless the
     * user holds CreateRequests, in which case its only entry is "add"/"post". Because "add" is in
     * methodToAddNonEditableFields, that entry also carries the non-editable fields.
     */
    public JSONArray getRequestLinksDetails(Long userId) throws Exception {
        JSONArray requestLinks = new JSONArray();
        List userRoles = ServiceDeskUtil.getInstance().getRolesForUser(userId);
        ServiceDeskUtil.getInstance().getUserType(userId);
        if (userRoles.contains("CreateRequests")) {
            addEntryForJSONObject("add", "post", requestLinks);
        }
        return requestLinks;
    }

    /**
     * Builds the actions for one request. An active request gets edit and cancel links, then
     * either a technician-only block or a requester-only block, then links common to both. A
     * request whose ISPARENT is false is treated as trashed and gets only restore, delete or
     * unapproved-user actions. woBean may be null; it is fetched only when a lifecycle needs it.
     */
    public JSONArray getRequestLinksDetails(Long woId, boolean isTech, Long userId, DataObject woDO, WorkOrder woBean) throws Exception {
        JSONArray requestLinks = new JSONArray();
        // Gates the links that write to the help desk data: posting reminders, reply, forward,
        // email and SMS to the technician, posting notes, and the whole requester block.
        boolean canAllowDBOperation = MDHSettings.getInstance().canAllowHelpdeskDBOperations();
        List userRoles = ServiceDeskUtil.getInstance().getRolesForUser(userId);
        // Used as an extra condition on most modifying links, such as assign, tasks, resolution,
        // problem and project association.
        boolean canEditClosedRequest = WorkOrderUtil.getInstance().isEditableIfClosed(woDO);
        Row wosRow = woDO.getRow("WorkOrderStates");
        Row woRow = woDO.getFirstRow("WorkOrder");
        String userType = ServiceDeskUtil.getInstance().getUserType(userId);
        // Decides between the active path and the trash path below. Nearly every later link
        // depends on this branch.
        Boolean isActiveRequest = (Boolean) woRow.get("ISPARENT");
        if (isActiveRequest) {
            Long statusID = (Long) wosRow.get("STATUSID");
            Long requesterID = (Long) woRow.get("REQUESTERID");
            Long oboUserID = (Long) woRow.get("OBOID");
            Long templateID = (Long) woRow.get("TEMPLATEID");
            Boolean isServiceRequest = (Boolean) woRow.get("IS_CATALOG_TEMPLATE");
            HdServiceDeskUtil sdUtil = HdServiceDeskUtil.getInstance();
            // isPending and isRequestCompleted come from the same status check, one being the
            // negation of the other.
            boolean isPending = sdUtil.getIsPending(statusID);
            boolean cancelRequested = (boolean) wosRow.get("IS_CANCEL_REQUESTED");
            boolean isRequestCanceled = statusID.equals(HdServiceDeskUtil.getInstance().getStatusID("Cancelled"));
            boolean isRequestCompleted = !HdServiceDeskUtil.getInstance().getIsPending(statusID);
            // A request not built from a catalog template always passes. A service request passes
            // only while the service catalog module is enabled. This gates edit, cancel and
            // template recommendation.
            boolean isModuleLicenseEnabled = !isServiceRequest || ServiceCatalogUtil.getInstance().isServiceCatalogModuleEnabled();
            // Non-null when the request follows a lifecycle. In that case the next valid statuses
            // are computed, and several links below check them instead of fixed status rules.
            LifeCycleInstanceData rlcData = RequestLifeCycleUtil.getInstance().getLifeCycleInstanceData(woDO);
            ArrayList<Long> nextValidStatuses = null;
            if (rlcData != null) {
                // When no bean was passed, or the API context user is a requester, the request is
                // reloaded through an internal GET run as the system user. The next-status
                // evaluation then works from the system user's view of the request whoever the
                // caller is.
                if (woBean == null || "Requester".equalsIgnoreCase(ServiceDeskUtil.getInstance().getUserTypeFromAPIContext())) {
                    woBean = (WorkOrder) ((InternalAPICallDetail.CRUDAPICallBuilder) InternalAPICallDetail.InternalAPICallBuilder.getBuilderForGetAPI(Entity.getByName("request"), woId).setUserId(ServiceDeskUtil.getInstance().getSystemUser())).buildAndInvoke().getOutputData();
                }
                // Stays null without a lifecycle. The technician close link treats null as no
                // restriction (e.g. close is offered), while technician reopen and requester
                // reopen require a non-null list.
                nextValidStatuses = RequestLifeCycleUtil.getInstance().getNextValidNodes(templateID, statusID, woBean);
            }

            // A result of 1 allows modification. For requesters, -1 and -2 produce a disabled edit
            // entry with the reason request_approved or request_completed respectively.
            Long returnValue = HdServiceDeskUtil.getInstance().allowedToModifyRequest(woId, userType, woDO);
            new Criteria(Column.getColumn("WorkOrderStates", "EDITING_STATUS"), 1, 0);
            Integer one = new Integer(1);

            // Edit and attachments are offered in two cases. Either modification is allowed (1)
            // and closed-request editing permits it, or the caller holds the request's edit lock,
            // meaning EDITORID equals userId and EDITING_STATUS is 1. The attachments link does
            // not depend on the module license.
            if ((returnValue.equals(1L) && canEditClosedRequest) || (userId.equals((Long) woDO.getFirstValue("WorkOrderStates", "EDITORID")) && one.equals((Integer) woDO.getFirstValue("WorkOrderStates", "EDITING_STATUS")))) {
                if (isModuleLicenseEnabled) {
                    addEntryForJSONObject("edit", "put", requestLinks);
                }
                addEntryForJSONObject(ATTACHMENTS, "post", requestLinks);
            } else if ("Requester".equals(userType) && isModuleLicenseEnabled && (returnValue.equals(-1L) || returnValue.equals(-2L))) {
                JSONObject apiLinkJSON = new JSONObject();
                apiLinkJSON.put(NAME, "edit");
                apiLinkJSON.put(METHOD, "put");
                apiLinkJSON.put(DISABLED_REASON, (returnValue.longValue() == -1L ? REQUEST_APPROVED : REQUEST_COMPLETED));
                requestLinks.put(apiLinkJSON);
            }

            // Read as a string; only the exact value "true" lets requesters cancel directly.
            String allowCancelDirectly = GlobalConfigUtil.getInstance().getGlobalConfigValue("AllowToCancelDirectly", "RequesterFeatures");
            // Without a lifecycle, cancellation is assumed possible. With one, the Cancelled
            // status must be among the lifecycle's nodes, and a null node list counts as not
            // configured.
            boolean isCancelStatusConfigued = Boolean.TRUE;
            if (rlcData != null) {
                ArrayList<Long> associatedNodes = rlcData.getAllNodeEntityIDs();
                isCancelStatusConfigued = associatedNodes != null && associatedNodes.contains(HdServiceDeskUtil.getInstance().getStatusID("Cancelled"));
            }
            // Cancel links need a pending request, a passing license check, and a caller who is a
            // technician, the requester or the on-behalf user.
            if (isCancelStatusConfigued && isPending && isModuleLicenseEnabled && ("Technician".equals(userType) || userId.equals(requesterID) || userId.equals(oboUserID))) {
                // The CancelRequest role is checked without userId. Holders of it, or requesters
                // when direct cancel is configured, get cancel_request. Everyone else gets
                // request_cancel unless a cancel is already requested. revoke_cancel is added
                // whenever a cancel is requested, even next to cancel_request.
                if (sdUtil.isUserContainsRole("CancelRequest") || ("true".equals(allowCancelDirectly) && "Requester".equals(userType))) {
                    addEntryForJSONObject("cancel_request", "put", requestLinks);
                } else if (!cancelRequested) {
                    addEntryForJSONObject("request_cancel", "put", requestLinks);
                }
                if (cancelRequested) {
                    addEntryForJSONObject("revoke_cancel", "put", requestLinks);
                }
            }

            // assign and pickup are always added together.
            if (userRoles.contains("AssigningTechnician") && canEditClosedRequest) {
                addEntryForJSONObject("assign", "put", requestLinks);
                addEntryForJSONObject("pickup", "put", requestLinks);
            }

            // reqStatus is a coarse grouping: Open for any pending status, Resolved or Closed
            // otherwise. reqHold is set only for pending statuses, "hold" when the status stops
            // the clock, and stays null otherwise.
            String reqStatus = null;
            String reqHold = null;
            String statusInternalName = SDUtil.getStatusInternalName(statusID, null);
            if (isPending) {
                reqStatus = "Open";
                if (sdUtil.getStatusStopClock(statusID)) {
                    reqHold = "hold";
                } else {
                    reqHold = "unhold";
                }
            } else {
                // Any non-pending status whose internal name is not Resolved, Cancelled included,
                // is grouped as Closed.
                if ("Resolved".equalsIgnoreCase(statusInternalName)) {
                    reqStatus = "Resolved";
                } else {
                    reqStatus = "Closed";
                }
            }

            // The survey status is compared as a string. "2" adds survey/get and "3" adds
            // survey_skip/get for every user type, while "0" is used below for the technician
            // survey/post link.
            String surveyStatus = woRow.get("SURVEYSTATUS").toString();
            // This condition is true when isMSPOrSCP is false, or when it is true and the Survey
            // module is enabled; the same test recurs for the technician survey link.
            if (!ServiceDeskUtil.isMSPOrSCP() || ServiceDeskUtil.getInstance().isModuleEnabled("Survey")) {
                if ("2".equals(surveyStatus)) {
                    addEntryForJSONObject("survey", "get", requestLinks);
                }
                if ("3".equals(surveyStatus)) {
                    addEntryForJSONObject("survey_skip", "get", requestLinks);
                }
            }

            boolean isSurveyEnabled = false;
            // Technician-only links run from here up to the requester block in the else branch
            // further down.
            if (isTech) {
                Boolean isMSPLicense = ServiceDeskUtil.isMSPLicense();

                isSurveyEnabled = WorkOrderUtil.getInstance().isSurveryEnabled();
                // survey/post needs survey enabled, ModifyRequests, a status whose internal name
                // is Closed, and a survey status of "0".
                if ((!ServiceDeskUtil.isMSPOrSCP() || ServiceDeskUtil.getInstance().isModuleEnabled("Survey")) && isSurveyEnabled && userRoles.contains("ModifyRequests") && "Closed".equalsIgnoreCase(statusInternalName) && "0".equals(surveyStatus)) {
                    addEntryForJSONObject("survey", "post", requestLinks);
                }
                // Offered while the coarse status is not Closed. With a lifecycle, the Closed
                // status must also be among the next valid statuses.
                if (userRoles.contains("ClosingRequest") && !"Closed".equalsIgnoreCase(reqStatus) && (nextValidStatuses == null || nextValidStatuses.contains(HdServiceDeskUtil.getInstance().getStatusID("Closed")))) {
                    addEntryForJSONObject("close", "put", requestLinks);
                }
                // Timer links exist only without a lifecycle. stop_timer also needs an open
                // request with a running clock, and checkOperationalTime must pass for the current
                // moment.
                if (rlcData == null && userRoles.contains("DisablingStopTimer") && "Open".equals(reqStatus) && "unhold".equals(reqHold) && WorkOrderUtil.getInstance().checkOperationalTime(System.currentTimeMillis(), null)) {
                    addEntryForJSONObject("stop_timer", "put", requestLinks);
                }
                // start_timer needs only ModifyRequests and a clock-stopping pending status.
                if (rlcData == null && userRoles.contains("ModifyRequests") && "hold".equals(reqHold)) {
                    addEntryForJSONObject("start_timer", "put", requestLinks);
                }
                // link_requests/post is offered only while this request is not itself linked to
                // another, which means LINKEDWORKORDERID is null.
                if (userRoles.contains("ModifyRequests") && (Long) wosRow.get("LINKEDWORKORDERID") == null) {
                    addEntryForJSONObject("link_requests", "post", requestLinks);
                }
                // Viewing and detaching the requests linked to this one depend on the
                // HASLINKEDREQUEST flag, not on LINKEDWORKORDERID.
                if ((boolean) wosRow.get("HASLINKEDREQUEST")) {
                    if (userRoles.contains("ViewRequests")) {
                        addEntryForJSONObject("link_requests", "get", requestLinks);
                    }
                    if (userRoles.contains("ModifyRequests")) {
                        addEntryForJSONObject("link_requests_detach", "delete", requestLinks);
                    }
                }
                // Removing this request's own link to another request needs the link to exist plus
                // ModifyRequests and closed-request editing.
                if (((Long) wosRow.get("LINKEDWORKORDERID") != null) && userRoles.contains("ModifyRequests") && canEditClosedRequest) {
                    addEntryForJSONObject("link_to_requests", "delete", requestLinks);
                }
                if (userRoles.contains("MergingRequests")) {
                    addEntryForJSONObject("merge_requests", "post", requestLinks);
                }
                // Duplicating needs a requester who is a portal user. A service request further
                // needs the ServiceCatalog module.
                if (userRoles.contains("CreateRequests") && MDHUsers.getInstance().isPortalUser(requesterID)) {
                    if (isServiceRequest) {
                        if (ServiceDeskUtil.getInstance().isModuleEnabled("ServiceCatalog")) {
                            addEntryForJSONObject("duplicate_request", "post", requestLinks);
                        }
                    } else {
                        addEntryForJSONObject("duplicate_request", "post", requestLinks);
                    }
                }

                // Software install and run-script actions need the named integration and a service
                // request. Each also needs its own role, its template flag, and a license where
                // isMSPLicense is false.
                if (IntegrationUtil.getInstance().isMEAppIntegrated("UEM Products") && isServiceRequest) {
                    if (userRoles.contains("InstallAndUnInstall")) {
                        Boolean isEnabled = WOTemplateUtil.getInstance().isSwInstallEnabled(templateID);
                        if (isEnabled && !isMSPLicense) {
                            addEntryForJSONObject("install_software", "put", requestLinks);
                        }
                    }
                    if (userRoles.contains("RunScript")) {
                        Boolean runScriptEnabled = WOTemplateUtil.getInstance().isRunScriptEnabled(templateID);
                        if (runScriptEnabled && !isMSPLicense) {
                            addEntryForJSONObject("run_script", "put", requestLinks);
                        }
                    }
                }
                // move_to_trash uses the DELETE method and depends only on the DeleteRequests
                // role.
                if (userRoles.contains("DeleteRequests")) {
                    addEntryForJSONObject("move_to_trash", "delete", requestLinks);
                }
                // Offered only for requests not built from a catalog template, turning them into
                // service requests.
                if (ServiceDeskUtil.getInstance().isModuleEnabled("ServiceCatalog") && userRoles.contains("CreateRequests") && !isServiceRequest && canEditClosedRequest) {
                    addEntryForJSONObject("create_service_request", "post", requestLinks);
                }
                if (userRoles.contains("ModifyRequests") && userRoles.contains("ModifyResolution") && canEditClosedRequest) {
                    addEntryForJSONObject("resolution", "post", requestLinks);
                }
                if (userRoles.contains("ModifyRequests")) {
                    addEntryForJSONObject("worklog", "post", requestLinks);
                }
                // A closure code can be added to a Closed request with ClosingRequest. It can also
                // be added to a Resolved request with ResolvingRequest when aging is enabled.
                if ((userRoles.contains("ClosingRequest") && "Closed".equals(statusInternalName)) || (userRoles.contains("ResolvingRequest") && WorkOrderUtil.getInstance().isAgingEnabled() && "Resolved".equals(statusInternalName))) {
                    addEntryForJSONObject("add_closure_code", "put", requestLinks);
                }
                if (userRoles.contains("AddingRequestTasks") && canEditClosedRequest) {
                    addEntryForJSONObject("tasks_from_template", "post", requestLinks);
                    addEntryForJSONObject("tasks", "post", requestLinks);
                }
                // worklog_timers/get is offered only while the request is pending.
                if (isPending && userRoles.contains("ViewRequests")) {
                    addEntryForJSONObject("worklog_timers", "get", requestLinks);
                }
                // tasks/get and reminders/get are added for every technician, with no role check.
                addEntryForJSONObject("tasks", "get", requestLinks);
                if (canAllowDBOperation && canEditClosedRequest) {
                    addEntryForJSONObject("reminders", "post", requestLinks);
                }
                addEntryForJSONObject("reminders", "get", requestLinks);
                if (userRoles.contains("ModifyRequests") && canEditClosedRequest) {
                    addEntryForJSONObject("dependency_request", "post", requestLinks);
                }

                // submit_approval needs a request that is not cancelled. It also needs the request
                // to be pending, unless showAllPendingApproval allows approvals on completed
                // requests too.
                if (userRoles.contains("AddReqApproval") && !isRequestCanceled && (!isRequestCompleted || ApprovalUtil.getInstance().showAllPendingApproval())) {
                    addEntryForJSONObject("submit_approval", "post", requestLinks);
                }
                // search_solution is offered only while the coarse status is Open.
                if (userRoles.contains("ViewSolutions") && !reqStatus.equals("Resolved") && !reqStatus.equals("Closed")) {
                    addEntryForJSONObject("search_solution", "get", requestLinks);
                }
                if (userRoles.contains("CreateSolutions") && userRoles.contains("ModifyRequests") && userRoles.contains("ModifyResolution") && canEditClosedRequest) {
                    // solution/post needs an existing resolution. The bean is checked first;
                    // otherwise the RequestResolution table is queried for a row with this request
                    // id.
                    if (woBean != null && woBean.has("resolution") && woBean.getResolution() != null) {
                        addEntryForJSONObject("solution", "post", requestLinks);
                    } else {
                        SelectQuery resolutionDObj = new SelectQueryImpl(Table.getTable("RequestResolution"));
                        resolutionDObj.addSelectColumn(Column.getColumn("RequestResolution", "REQUESTID"));
                        resolutionDObj.setCriteria(new Criteria(Column.getColumn("RequestResolution", "REQUESTID"), woId, 0));
                        DataObject dataObject = DataAccessUtil.getInstance().get(resolutionDObj);
                        // containsTable is true only when the query returned at least one matching
                        // row.
                        if (dataObject.containsTable("RequestResolution")) {
                            addEntryForJSONObject("solution", "post", requestLinks);
                        }
                    }
                }

                // Requester lookups are added for every technician, with no role check.
                addEntryForJSONObject("requester_details", "get", requestLinks);
                addEntryForJSONObject("request_for_requester", "get", requestLinks);

                if (ServiceDeskUtil.getInstance().isModuleEnabled("Assets") && userRoles.contains("ViewInventoryWS")) {
                    addEntryForJSONObject("assets_for_requester", "get", requestLinks);
                }

                // The FCR toggle applies only to non-pending requests. The ISFCR flag decides
                // whether the unmark or the mark entry is added.
                if (!isPending && (userRoles.contains("ClosingRequest") || userRoles.contains("EditClosedRequest") || userRoles.contains("ResolvingRequest"))) {
                    Boolean isFCR = (Boolean) wosRow.get("ISFCR");
                    if (isFCR) {
                        addEntryForJSONObject("unmark_fcr", "put", requestLinks);
                    } else {
                        addEntryForJSONObject("mark_fcr", "put", requestLinks);
                    }
                }

                // share_request/get is added unless the SCP license is active without the
                // RequestSharing module; put additionally needs ShareRequest.
                if (!ServiceDeskUtil.isSCPLicense() || ServiceDeskUtil.getInstance().isModuleEnabled("RequestSharing")) {
                    addEntryForJSONObject("share_request", "get", requestLinks);
                    if (userRoles.contains("ShareRequest")) {
                        addEntryForJSONObject("share_request", "put", requestLinks);
                    }
                }

                // Moving needs an MDH setup, the MoveRequest role, a pending request and a passing
                // move configuration check.
                if (MDHSettings.getInstance().isMDHSetup() && userRoles.contains("MoveRequest") && isPending && WorkOrderMoveUtil.getInstance().checkMoveRequestConfiguration()) {
                    addEntryForJSONObject("move_request", "put", requestLinks);
                }

                // A technician who is also the requester gets reply only when checkReplyAction
                // allows it; any other technician always gets it. forward is unconditional here,
                // and email/SMS to the technician need an assigned owner.
                if (canAllowDBOperation) {
                    if (requesterID.equals(userId)) {
                        if (WorkOrderUtil.getInstance().checkReplyAction(woId)) {
                            addEntryForJSONObject(REPLY, "post", requestLinks);
                        }
                    } else {
                        addEntryForJSONObject(REPLY, "post", requestLinks);
                    }
                    addEntryForJSONObject(FORWARD, "post", requestLinks);
                    if ((Long) wosRow.get("OWNERID") != null) {
                        addEntryForJSONObject("email_technician", "post", requestLinks);
                        addEntryForJSONObject("sms_technician", "post", requestLinks);
                    }
                }
                //If Request is Closed.. check for reopening.
                if (statusID.equals(HdServiceDeskUtil.getInstance().getStatusID("Closed")) && !userRoles.contains("EditClosedRequest") && userRoles.contains("ReOpeningRequest")) {
                    if (rlcData == null) {
                        addEntryForJSONObject("tech_reopen", "put", requestLinks);
                    } else if (nextValidStatuses != null && nextValidStatuses.contains(LifeCycleUtil.getInstance("request").getNextResumeNodeEntityID(rlcData, statusID, woBean))) {
                        addEntryForJSONObject("tech_reopen", "put", requestLinks);
                    }
                }
                // Purchase links need the ServiceCatalog, Purchase and Assets modules and a
                // service request.
                if (ServiceDeskUtil.getInstance().isModuleEnabled("ServiceCatalog") && ServiceDeskUtil.getInstance().isModuleEnabled("Purchase") && isServiceRequest && ServiceDeskUtil.getInstance().isModuleEnabled("Assets")) {
                    if (userRoles.contains("ModifyRequests") && userRoles.contains("ModifyPurchaseOrder")) {
                        addEntryForJSONObject("purchase_order_search", "get", requestLinks);
                    }
                    // canShowPRLink limits purchase request links to pending service requests that
                    // are approved or have no approval status.
                    if (canShowPRLink(woDO) == true) {
                        if (userRoles.contains("CreatePR") && userRoles.contains("ModifyRequests") && userRoles.contains("ModifyPR") && "reqHold" != null) {
                            addEntryForJSONObject("purchase_request_new", "post", requestLinks);
                        }
                        if (userRoles.contains("ModifyPR") && "reqHold" != null) {
                            addEntryForJSONObject("purchase_request_search", "get", requestLinks);
                        }
                    }
                }
                // Problem links apply only to requests not built from a catalog template. A null
                // HASPROBLEM is treated as no problem.
                if (!isServiceRequest && ServiceDeskUtil.getInstance().isModuleEnabled("ProblemModule") && userRoles.contains("ViewProblems")) {
                    Boolean hasProblem = (Boolean) woRow.get("HASPROBLEM");
                    if (hasProblem == null) {
                        hasProblem = Boolean.FALSE;
                    }
                    if (hasProblem) {
                        addEntryForJSONObject("problem", "get", requestLinks);
                        // Detaching the problem needs ModifyProblems and closed-request editing.
                        // Searching for a problem to attach needs only ModifyProblems.
                        if (userRoles.contains("ModifyProblems") && canEditClosedRequest) {
                            addEntryForJSONObject("problem", "delete", requestLinks);
                        }
                    } else {
                        if (userRoles.contains("ModifyProblems")) {
                            addEntryForJSONObject("search_problem", "get", requestLinks);
                        }
                        if (userRoles.contains("CreateProblems") && canEditClosedRequest) {
                            addEntryForJSONObject("request_problem_new", "post", requestLinks);
                        }
                    }
                }

                // Template recommendation depends on whether the requester, not the caller, could
                // edit the request.
                if (userRoles.contains("ModifyRequests") && isModuleLicenseEnabled) {
                    boolean isRequestUserAllowedToEdit = false;
                    // A requester who is a portal technician must hold both CreateRequests and
                    // ModifyRequests, checked against requesterID. Any other requester is judged
                    // by allowedToModifyRequest as "Requester", which must return exactly 1.
                    if (MDHUsers.getInstance().isPortalTechnician(requesterID)) {
                        String[] rolesToHave = new String[]{"CreateRequests", "ModifyRequests"};
                        isRequestUserAllowedToEdit = HdServiceDeskUtil.getInstance().isUserContainsRole(rolesToHave, requesterID, true);
                    } else {
                        isRequestUserAllowedToEdit = HdServiceDeskUtil.getInstance().allowedToModifyRequest(woId, "Requester", woDO, false).equals(1L);
                    }
                    if ((!ServiceDeskUtil.isMSPOrSCP() || FeatureConfigurator.IS_RECOMMENDED_TEMPLATE_ENABLED) && isRequestUserAllowedToEdit && ServiceCatalogUtil.getInstance().hasTemplatesForUser(woDO)) {
                        // A request still on the default template gets the extra
                        // recommend_template_button entry, placed just before recommend_template.
                        if (templateID.equals(WOTemplateUtil.getInstance().getDefaultTemplateID())) {
                            addEntryForJSONObject("recommend_template_button", "post", requestLinks);
                        }
                        addEntryForJSONObject("recommend_template", "post", requestLinks);
                    }
                }
            } else {
                // requester actions
                if (canAllowDBOperation) {
                    // The requester block applies only when the caller is the requester or the
                    // on-behalf user. It also needs either a lifecycle or a coarse status of
                    // Resolved or Closed.
                    if ((rlcData != null || ("Resolved".equalsIgnoreCase(reqStatus) || "OnHold".equalsIgnoreCase(reqStatus) || "Closed".equalsIgnoreCase(reqStatus))) && (requesterID.equals(userId) || userId.equals(oboUserID))) {
                        Boolean showReqReopen = Boolean.FALSE;
                        // showReqReopen is true in two cases. The first is when the requester
                        // reopen option is "true" and the status is neither pending nor named
                        // Closed. The second is when the status is named Closed, reply is allowed,
                        // and the global reopen option is not "Never".
                        if ((ServiceDeskUtil.getInstance().getReqReOpenOption().equalsIgnoreCase("true") && (!"Closed".equalsIgnoreCase(statusInternalName) && !isPending)) || ("Closed".equalsIgnoreCase(statusInternalName) && WorkOrderUtil.getInstance().checkReplyAction(woId) && !"Never".equalsIgnoreCase(ServiceDeskUtil.getInstance().getGlobalReqReOpenOption()))) {
                            showReqReopen = Boolean.TRUE;
                        }
                        if (rlcData != null) {
                            if (!isPending) {
                                // With a lifecycle, reopen also needs a non-pending status, and
                                // the resume node or the Open status must be a next valid status.
                                Long resumeStatus = LifeCycleUtil.getInstance("request").getNextResumeNodeEntityID(rlcData, statusID, woDO);
                                if (nextValidStatuses != null && ((resumeStatus != null && nextValidStatuses.contains(resumeStatus)) || (nextValidStatuses.contains(HdServiceDeskUtil.getInstance().getStatusID("Open")))) && showReqReopen) {
                                    addEntryForJSONObject("reopen", "put", requestLinks);
                                }
                            }
                        } else if (showReqReopen) {
                            addEntryForJSONObject("reopen", "put", requestLinks);
                        }
                    }
                    // Without a lifecycle, the requester can close only a Resolved request. With
                    // one, the status must be non-pending and Closed a next valid status. In both
                    // cases ReqCloseOption must be "true" and the caller must be the requester or
                    // the on-behalf user.
                    if (((rlcData == null && "Resolved".equalsIgnoreCase(reqStatus)) || (rlcData != null && !isPending && nextValidStatuses.contains(HdServiceDeskUtil.getInstance().getStatusID("Closed")))) && (ServiceDeskUtil.getInstance().getReqCloseOption()).equalsIgnoreCase("true") && (requesterID.equals(userId) || userId.equals(oboUserID))) {
                        addEntryForJSONObject("close", "put", requestLinks);
                    }
                    // For requesters, reply depends only on checkReplyAction, unlike the
                    // technician branch.
                    Boolean replyAllowed = WorkOrderUtil.getInstance().checkReplyAction(woId);
                    if (replyAllowed) {
                        addEntryForJSONObject("reply", "post", requestLinks);
                    }
                    // Tasks are listed for a requester only when TaskScopeUtils allows it for this
                    // request.
                    if (TaskScopeUtils.getInstance().canRequesterViewTasks(woId)) {
                        addEntryForJSONObject("tasks", "get", requestLinks);
                    }
                }
            }
            // From here on, links apply to technicians and requesters alike; print_preview is
            // always added.
            addEntryForJSONObject("print_preview", "get", requestLinks);
            boolean isExportEnabled = ServiceDeskUtil.getInstance().getGlobalConfigParamValueAsBooleanLiteral("EXPORTREQUESTASPDF", "ENABLED");
            // Exporting as PDF needs the global setting and the SDAdmin role.
            if (isExportEnabled && userRoles.contains("SDAdmin")) {
                addEntryForJSONObject("export_request_as_pdf", "get", requestLinks);
            }

            // Technicians may associate checklists with a request that is not Closed if they hold
            // ModifyRequests or CreateRequests. On a Closed request they need EditClosedRequest.
            if (isTech && ((!"Closed".equalsIgnoreCase(reqStatus) && (userRoles.contains("ModifyRequests") || userRoles.contains("CreateRequests"))) || ("Closed".equalsIgnoreCase(reqStatus) && userRoles.contains("EditClosedRequest")))) {
                addEntryForJSONObject("associate_checklists", "post", requestLinks);
            }
            // Posting notes is gated only by canAllowDBOperation, for both user types.
            if (canAllowDBOperation) {
                addEntryForJSONObject(NOTES, "post", requestLinks);
            }

            // Project links need ViewRequests and access to the projects tab. A requester
            // additionally needs showProjAssociationtoRequester to be on.
            if (userRoles.contains("ViewRequests") && ProjectPermissionUtil.getInstance().isUserAllowedToViewProjectsTab() && (isTech || ((!isTech) && ServiceDeskUtil.getInstance().showProjAssociationtoRequester()))) {
                Boolean hasProject = (Boolean) woRow.get("HASPROJECT");
                if (hasProject == null) {
                    hasProject = Boolean.FALSE;
                }
                if (hasProject) {
                    // Only the first WOToProjects row for this request is read, so only one
                    // associated project is considered.
                    Criteria cri = new Criteria(Column.getColumn("WOToProjects", "WORKORDERID"), woId, 0);
                    Row row = DataAccessUtil.getInstance().get("WOToProjects", cri).getFirstRow("WOToProjects");
                    Long projectId = (Long) row.get("PROJECTID");
                    // EditProject permission on the project gives get. Delete also needs
                    // closed-request editing, plus ModifyRequests for a technician. Without
                    // EditProject, ViewProject gives get alone.
                    boolean editProject = ProjectPermissionUtil.getInstance().isUserPermittedTo(userId, "EditProject", projectId, null, null);
                    if (editProject) {
                        addEntryForJSONObject("project", "get", requestLinks);
                        if (canEditClosedRequest && (userRoles.contains("ModifyRequests") || (!isTech))) {
                            addEntryForJSONObject("project", "delete", requestLinks);
                        }
                    } else if (ProjectPermissionUtil.getInstance().isUserPermittedTo(userId, "ViewProject", projectId, null, null)) {
                        addEntryForJSONObject("project", "get", requestLinks);
                    }
                } else {
                    // With no project, searching is offered under the same conditions as delete,
                    // and project_new is offered only when canCreateAndAssociateProject also
                    // passes.
                    if (canEditClosedRequest && (userRoles.contains("ModifyRequests") || (!isTech))) {
                        if (ProjectPermissionUtil.getInstance().canCreateAndAssociateProject()) {
                            addEntryForJSONObject("project_new", "post", requestLinks);
                        }
                        addEntryForJSONObject("search_project", "get", requestLinks);
                    }
                }
            }

            // Change links need the ChangeModule. Null flags for an initiated change or a causing
            // change are treated as false.
            if (ServiceDeskUtil.getInstance().isModuleEnabled("ChangeModule")) {
                Boolean hasChange = (Boolean) woRow.get("HASCHANGE");
                Boolean hasCausedByChange = (Boolean) woRow.get("HASCAUSEDBYCHANGE");

                if (hasChange == null) {
                    hasChange = Boolean.FALSE;
                }
                if (hasCausedByChange == null) {
                    hasCausedByChange = Boolean.FALSE;
                }
                // Associating or detaching a change needs ModifyChanges and ModifyRequests.
                // Creating one needs CreateChanges and ModifyRequests.
                boolean canAssociateChange = (userRoles.contains("ModifyChanges") && userRoles.contains("ModifyRequests"));
                boolean canCreateChange = (userRoles.contains("CreateChanges") && userRoles.contains("ModifyRequests"));

                // Initiated-change links offer get and optional delete when a change exists, and
                // search or new otherwise. Caused-by-change links offer only get, delete or
                // search; there is no create entry.
                if (hasChange) {
                    addEntryForJSONObject("request_initiated_change", "get", requestLinks);
                    if (canAssociateChange) {
                        addEntryForJSONObject("request_initiated_change", "delete", requestLinks);
                    }
                } else {
                    if (canAssociateChange) {
                        addEntryForJSONObject("search_request_initiated_change", "get", requestLinks);
                    }
                    if (canCreateChange) {
                        addEntryForJSONObject("request_initiated_change_new", "post", requestLinks);
                    }
                }
                if (hasCausedByChange) {
                    addEntryForJSONObject("request_caused_by_change", "get", requestLinks);
                    if (canAssociateChange) {
                        addEntryForJSONObject("request_caused_by_change", "delete", requestLinks);
                    }
                } else {
                    if (canAssociateChange) {
                        addEntryForJSONObject("search_request_caused_by_change", "get", requestLinks);
                    }
                }
            }
        } else {//Request is in trash
            // dobj is queried only when both the isMSPOrSCP and unapproved-requester flags are
            // set, and the test below checks the same two flags first. containsTable is therefore
            // reached only after the query ran.
            DataObject dobj = null;
            // Looks for the requester among SDUser rows with the status UNAPPROVED.
            if (ServiceDeskUtil.isMSPOrSCP() && ServiceDeskUtil.isUnapprovedRequesterEnabled()) {
                Long requesterId = (Long) woRow.get("REQUESTERID");
                Criteria crit = new Criteria(Column.getColumn("SDUser", "USERID"), requesterId, 0);
                crit = crit.and(new Criteria(Column.getColumn("SDUser", "STATUS"), "UNAPPROVED", 0));
                dobj = DataAccessUtil.getInstance().get("SDUser", crit);
            }
            // A trashed request from an unapproved requester, seen by a user with
            // ModifyUnapprovedRequester, gets only unknown_user_actions. Otherwise restore and
            // permanent delete depend on roles, and both use the PUT method.
            if (ServiceDeskUtil.isMSPOrSCP() && ServiceDeskUtil.isUnapprovedRequesterEnabled() && dobj.containsTable("SDUser") && userRoles.contains("ModifyUnapprovedRequester")) {
                addEntryForJSONObject("unknown_user_actions", "put", requestLinks);
            } else {
                if (userRoles.contains("ModifyRequests")) {
                    addEntryForJSONObject("restore_from_trash", "put", requestLinks);
                }
                if (userRoles.contains("DeleteRequests")) {
                    addEntryForJSONObject("delete_from_trash", "put", requestLinks);
                }
            }
        }
        // May be empty, for example for a trashed request seen by a user without ModifyRequests or
        // DeleteRequests.
        return requestLinks;
    }

    /**
     * Builds custom menu objects for technicians; requesters always get an empty array. The
     * allowed menus are filtered by the request's template id. The output follows the iteration
     * order of the keys in the allowed-menus object.
     */
    public JSONArray getRequestMenuDetails(Long moduleId, boolean isTech, Long userId, DataObject woDO) throws Exception {
        JSONArray customMenuArr = new JSONArray();
        if (isTech) {
            Row woRow = woDO.getRow("WorkOrder");
            Long templateID = (Long) woRow.get("TEMPLATEID");
            HashMap<String, Long> additionalProp = new HashMap<String, Long>();
            additionalProp.put("TEMPLATEID", templateID);

            JSONObject menusJSON = ActionExecutionUtil.getInstance().getAllowedMenus("Request", additionalProp);
            Iterator menu = menusJSON.keys();

            // The build number defaults to "0" and is parsed with Integer.parseInt where used, so
            // a non-numeric setting makes the whole call throw.
            String admpBuildNumber=GlobalConfigUtil.getInstance().getGlobalConfigValue("BUILD_NUMBER", "ADMP_INTEGRATION", "0");

            while (menu.hasNext()) {
                String menuId = (String) menu.next();
                JSONObject customMenu = new JSONObject();
                JSONObject curMenu = menusJSON.getJSONObject(menuId);
                customMenu.put(ID, curMenu.get("MENUID").toString());
                customMenu.put(NAME, curMenu.get("NAME").toString());
                customMenu.put("description", curMenu.get("DESCRIPTION").toString());
                String internal_name = curMenu.optString("INTERNAL_NAME"); // No I18N
                customMenu.put("internal_name", internal_name); // No I18N
                // admp_create_user carries the parsed build number. admp_modify_account_expires is
                // skipped below build 7230, so with the default "0" it is dropped.
                if ("admp_create_user".equals(internal_name)) {
                    customMenu.put("build_number",Integer.parseInt(admpBuildNumber));
                }
                if("admp_modify_account_expires".equals(internal_name) && Integer.parseInt(admpBuildNumber) < 7230){
                    continue;
                }
                // With HTML_LOAD but no HTML_FOUND, is_file_exist is left out entirely. With no
                // HTML_LOAD, both keys are set to explicit JSON nulls.
                if (curMenu.has("HTML_LOAD")) {
                    customMenu.put("html_load", curMenu.get("HTML_LOAD").toString());
                    if (curMenu.has("HTML_FOUND")) {
                        customMenu.put("is_file_exist", curMenu.getBoolean("HTML_FOUND"));
                    }
                } else {
                    customMenu.put("html_load", JSONObject.NULL);
                    customMenu.put("is_file_exist", JSONObject.NULL);
                }

                // options stays empty unless the menu has no URL and has DC_TOOLS, in which case
                // it holds the device actions for the integrated product.
                JSONArray options = new JSONArray();
                if (curMenu.has("URL")) {
                    curMenu.get("URL").toString();
                    customMenu.put("url", curMenu.get("URL").toString());
                } else {
                    customMenu.put("url", JSONObject.NULL);
                    if (curMenu.has("DC_TOOLS")) {
                        options = constuctOptionsJSON();
                    }
                }

                // app is an object with id and optional name when SERVICEID is present, and JSON
                // null otherwise.
                if (curMenu.has("SERVICEID")) {
                    JSONObject appInfo = new JSONObject();
                    appInfo.put(ID, curMenu.getLong("SERVICEID"));
                    if (curMenu.has("APP_NAME")) {
                        appInfo.put(NAME, curMenu.get("APP_NAME").toString());
                    }
                    customMenu.put("app", appInfo);
                } else {
                    customMenu.put("app", JSONObject.NULL);
                }

                // A menu named Tools is kept only when options is non-empty. Since options is
                // filled only when the menu has no URL, a Tools menu that has a URL is also
                // dropped here.
                if ("Tools".equals(customMenu.getString(NAME)) && (options == null || options.length() == 0)) {
                    // to check whether the tools has atleast one url or dctools added
                    continue;
                }

                customMenu.put("options", options);
                customMenuArr.put(customMenu);
            }
        }
        return customMenuArr;
    }

    /**
     * Maps the integrated product's name to a fixed list of device actions. Four names are
     * recognized, giving two to eight actions each. Each action has an internal name plus a tool
     * tip and a display value from the resource bundle. Any other name yields an empty array,
     * which makes getRequestMenuDetails drop the Tools menu.
     */
    private JSONArray constuctOptionsJSON() throws Exception {
        JSONArray optionJSONArr = new JSONArray();
        // The locale comes from the current session user, not from any user id passed into
        // getRequestMenuDetails.
        Long userId = ServiceDeskUtil.getInstance().getUserId();
        Locale locale = ResourcesUtil.getInstance().getLocale(userId);
        SDResourceBundle bnd = new SDResourceBundle(locale);
        String integratedProductName = DCBundlingUtil.getInstance().getIntegProdName();
        switch (integratedProductName) {
            case "Remote Access Plus":
                optionJSONArr.put(constuctJSON("Chat", bnd.getString("sdp.admin.dcconfig.Chat.title"), bnd.getString("sdp.admin.dcconfig.Chat")));
                optionJSONArr.put(constuctJSON("Shutdown", bnd.getString("sdp.admin.dcconfig.ShutDown.title"), bnd.getString("sdp.admin.dcconfig.ShutDown")));
                optionJSONArr.put(constuctJSON("System Manager", bnd.getString("sdp.admin.dcconfig.sysmanager.title"), bnd.getString("sdp.admin.dcconfig.sysmanager")));
                optionJSONArr.put(constuctJSON("Wakeonlan", bnd.getString("sdp.admin.dcconfig.wakeonlan.title"), bnd.getString("sdp.admin.dcconfig.wakeonlan")));
                break;

            case "Vulnerability Manager Plus":
                optionJSONArr.put(constuctJSON("Restart", bnd.getString("sdp.admin.dcconfig.Restart.title"), bnd.getString("sdp.admin.dcconfig.Restart")));
                optionJSONArr.put(constuctJSON("Shutdown", bnd.getString("sdp.admin.dcconfig.ShutDown.title"), bnd.getString("sdp.admin.dcconfig.ShutDown")));
                break;

            case "Endpoint Central":
                optionJSONArr.put(constuctJSON("Lock", bnd.getString("sdp.admin.dcconfig.lock.title"), bnd.getString("sdp.admin.dcconfig.lock")));
                optionJSONArr.put(constuctJSON("Restart", bnd.getString("sdp.admin.dcconfig.Restart.title"), bnd.getString("sdp.admin.dcconfig.Restart")));
                optionJSONArr.put(constuctJSON("Shutdown", bnd.getString("sdp.admin.dcconfig.ShutDown.title"), bnd.getString("sdp.admin.dcconfig.ShutDown")));
                optionJSONArr.put(constuctJSON("Hibernate", bnd.getString("sdp.admin.dcconfig.Hibernate.title"), bnd.getString("sdp.admin.dcconfig.Hibernate")));
                optionJSONArr.put(constuctJSON("Chat", bnd.getString("sdp.admin.dcconfig.Chat.title"), bnd.getString("sdp.admin.dcconfig.Chat")));
                optionJSONArr.put(constuctJSON("System Manager", bnd.getString("sdp.admin.dcconfig.sysmanager.title"), bnd.getString("sdp.admin.dcconfig.sysmanager")));
                optionJSONArr.put(constuctJSON("Standby", bnd.getString("sdp.admin.dcconfig.StandBy.title"), bnd.getString("sdp.admin.dcconfig.StandBy")));
                optionJSONArr.put(constuctJSON("Wakeonlan", bnd.getString("sdp.admin.dcconfig.wakeonlan.title"), bnd.getString("sdp.admin.dcconfig.wakeonlan")));
                break;

            case "Patch Manager Plus":
                optionJSONArr.put(constuctJSON("Restart", bnd.getString("sdp.admin.dcconfig.Restart.title"), bnd.getString("sdp.admin.dcconfig.Restart")));
                optionJSONArr.put(constuctJSON("Shutdown", bnd.getString("sdp.admin.dcconfig.ShutDown.title"), bnd.getString("sdp.admin.dcconfig.ShutDown")));
                optionJSONArr.put(constuctJSON("Wakeonlan", bnd.getString("sdp.admin.dcconfig.wakeonlan.title"), bnd.getString("sdp.admin.dcconfig.wakeonlan")));
                break;
        }
        return optionJSONArr;
    }

    /**
     * Builds one tool option with name, tool_tip and display_value keys, e.g.
     * {"name":"Restart","tool_tip":...,"display_value":...}.
     */
    private JSONObject constuctJSON(String name, String toolTip, String displayValue) {
        JSONObject optionObj = new JSONObject();
        optionObj.put(NAME, name);
        optionObj.put(TOOL_TIP, toolTip);
        optionObj.put(DISPLAY_VALUE, displayValue);
        return optionObj;
    }

    /**
     * True only for a pending service request whose approval status is null or resolves to
     * "Approved"; a non-service or completed request always gives false. The request's first
     * WorkOrder and WorkOrderStates rows are read from the DataObject.
     */
    private boolean canShowPRLink(DataObject personalityDO) throws Exception {
        boolean canShowPRLink = false;
        Row woRow = personalityDO.getFirstRow("WorkOrder");
        Boolean isServiceRequest = (Boolean) woRow.get("IS_CATALOG_TEMPLATE");
        if (isServiceRequest) {
            Row wosRow = personalityDO.getFirstRow("WorkOrderStates");
            Long statusID = (Long) wosRow.get("STATUSID");
            Boolean isPending = HdServiceDeskUtil.getInstance().getIsPending(statusID);
            if (isPending) {
                Long apprStatusID = (Long) wosRow.get("APPR_STATUSID");
                if (apprStatusID != null) {
                    // "None" is the fallback passed to getApprStatusName. Any name other than
                    // "Approved", the fallback included, hides the links.
                    String apprStatusName = ApprovalUtil.getApprStatusName(apprStatusID, "None");
                    canShowPRLink = "Approved".equals(apprStatusName) ? true : false;
                } else {
                    canShowPRLink = true;
                }
            }
        }
        return canShowPRLink;
    }

    /**
     * Appends one link object to the given array, so the order of calls is the order of the
     * output. Repeated calls produce repeated entries, and "tasks"/"post" and "tasks"/"get" are
     * separate objects. Only the link names "add" and "edit" get non_editable_fields, recomputed
     * on each call.
     */
    public void addEntryForJSONObject(String name, String method, JSONArray requestLinks) {
        JSONObject apiLinkJSON = new JSONObject();
        apiLinkJSON.put(NAME, name);
        apiLinkJSON.put(METHOD, method);
        if (methodToAddNonEditableFields.contains(name)) {
            JSONArray non_editable_fields = getNonEditableFields(name);
            apiLinkJSON.put(NON_EDITABLE_FIELD, non_editable_fields);
        }
        requestLinks.put(apiLinkJSON);
    }

    /**
     * The argument is a link name, and the roles checked are the current session user's, not any
     * userId passed to the callers. Group and technician are locked for technicians without
     * AssigningTechnician. The three time fields are locked unless the user has SDAdmin or
     * ModifyingDueTime, and resolution is locked without ModifyResolution.
     */
    protected JSONArray getNonEditableFields(String method) {
        JSONArray nonEditableFields = new JSONArray();
        try {
            ServiceDeskUtil sdUtil = ServiceDeskUtil.getInstance();
            Boolean isTech = "Technician".equals(ServiceDeskUtil.getInstance().getUserType());
            // Repeats the caller's add/edit filter, so this check also holds if a subclass calls
            // the method directly with another name.
            if (("edit".equals(method) || "add".equals(method)) && isTech && !(sdUtil.isUserContainsRole("AssigningTechnician"))) {
                nonEditableFields.put("group");
                nonEditableFields.put("technician");
            }
            if (!(sdUtil.isUserContainsRole("SDAdmin") || sdUtil.isUserContainsRole("ModifyingDueTime"))) {
                nonEditableFields.put("created_time");
                nonEditableFields.put("due_by_time");
                nonEditableFields.put("first_response_due_by_time");
            }

            if (!sdUtil.isUserContainsRole("ModifyResolution")) {
                nonEditableFields.put("resolution");
            }

        } catch (Exception e) {
            // The exception is printed to standard error instead of going to LOGGER, and the
            // fields gathered before the failure are still returned.
            e.printStackTrace();
        }
        return nonEditableFields;
    }

}
