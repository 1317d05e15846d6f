/*
 * Request-module handler for multi-level approvals, reached through a single eagerly built
 * instance, that answers the approval framework's hooks for requests. It decides who may add, read
 * or delete approval levels, approvals and clarifications, and whether removing or updating an
 * approval auto-approves its level. It also fills in new level names and rules, records history,
 * sends approval notifications and builds approval-link mail content. For approver lookups and
 * approval listings it adds criteria. Steps share data through APIRequest transient values such as
 * approval_module_id, isLastLevel, isEmptyLevel, isLevelApproved, skipped_level_name, notification
 * and APPROVALS_FOR_HISTORY, so the pipeline must set those keys before the methods that read them
 * run.
 */
package com.calvodex.servicedesk.workorder.approval.handler;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.common.StringUtil;
import com.adventnet.servicedesk.helpdesk.util.ApprovalUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.notification.request.RequestNotificationAPIUtil;
import com.calvodex.sdpod.v3api.utils.workorder.WorkOrderAPIUtil;
import com.calvodex.servicedesk.approval.MLAModuleHandler;
import com.calvodex.servicedesk.approval.util.MultiLevelApprovalUtil;
import com.calvodex.servicedesk.sdpai.utils.AIUtil;
import com.calvodex.servicedesk.utils.HtmlParser;
import com.calvodex.servicedesk.utils.ServiceTemplateUtil;
import com.calvodex.servicedesk.workorder.approval.util.RequestDetailsBean;
import com.calvodex.servicedesk.workorder.approval.util.RequestMLAUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

/**
 * The Class RequestMLAHandler.
 *
 */
public class RequestMLAHandler extends MLAModuleHandler {

    /** The request mla handler. */
    private static RequestMLAHandler requestMLAHandler = null;
    
    /** The logger. */
    private Logger logger = Logger.getLogger(RequestMLAHandler.class.getName());
    
    /** The Constant VALID_CRITERIA_FIELD_FOR_APPROVAL. */
    private static final Set VALID_CRITERIA_FIELD_FOR_APPROVAL;
    
    /** The Constant VALID_CRITERIA_FIELD_FOR_APPROVALLEVEL. */
    private static final Set VALID_CRITERIA_FIELD_FOR_APPROVALLEVEL;
    
    
    static {
        // Built once at class load; getInstance hands back this field, which nothing else in the
        // class reassigns.
        requestMLAHandler = new RequestMLAHandler();
        // Whitelist of approval field names that includeFieldInMetainfo allows in custom-trigger
        // criteria; wrapped as unmodifiable so the set cannot change after load.
        VALID_CRITERIA_FIELD_FOR_APPROVAL = Collections.unmodifiableSet(new HashSet(Arrays.asList(new String[]{"action_by", "action_taken_on", "approver", "comments", "email_id", "obo_approver", "sent_on", "sent_by", "status", "approval_level"})));
        // Whitelist for level criteria, also used for approval criteria when the API entity is
        // request_approval_level.
        VALID_CRITERIA_FIELD_FOR_APPROVALLEVEL = Collections.unmodifiableSet(new HashSet(Arrays.asList(new String[]{"action_taken_on", "approvals", "comments", "created_by", "created_on", "level", "level_name", "request", "status"})));
    }
    
    /**
     * Gets the single instance of RequestMLAHandler.
     *
     * @return single instance of RequestMLAHandler
     */
    public static RequestMLAHandler getInstance() {
        
        return requestMLAHandler;
    }
    
    /**
     * Instantiates a new request MLA handler.
     */
    protected RequestMLAHandler() {
        
    }

    /**
     * Access to approval levels depends on the operation. ADD needs a technician or system user
     * who also passes the util's add check, and DELETE needs the system user plus
     * canDeleteApprovalLevel. GET needs a technician or system user, or the
     * RequestFeatures/ShowApprovalTab config set to true. Any other operation, such as UPDATE,
     * returns false.
     */
    public boolean approvalLevelAuthorization(AuthInfo authInfo, JSONArray definedRoles, EntityBeanObject entityBean, APIRequest apiRequest) throws Exception {
        
        boolean isTechLoginOrSystem = ServiceDeskUtil.getInstance().isTechnicianInAPIContext() || ServiceDeskUtil.getInstance().isSystemUserInAPI();
        // The request id comes from the transient key approval_module_id, not from the URL; if the
        // key is absent, the util calls receive null.
        Long requestId = (Long) apiRequest.getTransientValue("approval_module_id");
        boolean isAuthorized = false;
        if (apiRequest.operation.equals(EntityOperation.ADD)) {
            // Passing true marks this as a level add; approvalAuthorization makes the same call
            // with false for single approvals.
            isAuthorized = isTechLoginOrSystem ? RequestMLAUtil.getInstance().authorizeAddOperationForTech(requestId, true) : false;
        } else if (apiRequest.operation.equals(EntityOperation.DELETE)) {
            // Only the system user gets this far, not technicians; the level being removed is
            // identified by apiRequest.entityId.
            isAuthorized = ServiceDeskUtil.getInstance().isSystemUserInAPI() ? RequestMLAUtil.getInstance().canDeleteApprovalLevel(requestId, apiRequest.entityId) : false;
        } else if (apiRequest.operation.equals(EntityOperation.GET)) {
            isAuthorized = isTechLoginOrSystem || ServiceDeskUtil.getInstance().getGlobalConfigParamValueAsBooleanLiteral("RequestFeatures", "ShowApprovalTab");
        }
        return isAuthorized;
    }

    /* (non-Javadoc)
     * @see com.calvodex.servicedesk.approval.MLAModuleHandler#allowRemovalOfInProgressOrCompletedApprovalLevel(com.calvodex.sdpod.v3api.APIRequest)
     */
	@Override
	public boolean allowRemovalOfInProgressOrCompletedApprovalLevel(APIRequest apiRequest) throws Exception {
		// Returns true with no checks, so request levels may be removed whatever their progress.
		return true;
	}
    
    public boolean authorizeApprovalLevelActions(APIRequest apiRequest) throws Exception {
        
        // Level actions are limited to the system user.
        return ServiceDeskUtil.getInstance().isSystemUserInAPI();
    }
    
    public boolean authorizeResetApprovalLevels(APIRequest apiRequest) throws Exception {
        
        // Resetting levels is likewise limited to the system user.
        return ServiceDeskUtil.getInstance().isSystemUserInAPI();
    }
    
    /* (non-Javadoc)
     * @see com.calvodex.servicedesk.approval.MLAModuleHandler#autoApproveLevelCriteria(com.calvodex.sdpod.v3api.APIRequest, java.lang.String, java.lang.Long, java.lang.Long, java.lang.Long, java.lang.String, java.lang.Long, org.json.JSONObject, java.lang.String)
     */
    @Override
    public boolean autoApproveLevelCriteria(APIRequest apiRequest, String operation, 
                                            Long levelId, Long userId, Long moduleId, 
                                            String module, Long statusId,
                                            JSONObject approvalLevel, String configuredRule ) throws Exception {
        // Only the approval entity is evaluated; for any other entity the result stays false and
        // no transient flag is set.
        String entityName = apiRequest.getEntityOrRelationshipName();
        boolean canAutoApprove = false;
        if(entityName.equals("approval")) {
            // Counts approvals not flagged deleted. Example: flags false, true, false give count
            // 2. Each entry must carry a deleted key, because getBoolean throws JSONException when
            // it is missing.
            int count = 0;
            JSONArray approvalsArray = approvalLevel.optJSONArray("approvals");
            for (int index = 0; index < approvalsArray.length(); index++) {
                JSONObject approval = approvalsArray.getJSONObject(index);
                if(!approval.getBoolean("deleted")) {
                    count++;
                }
            }
            if (EntityOperation.DELETE.equals(apiRequest.operation)) {
                boolean isCurrrent = approvalLevel.optBoolean("is_current");
                // The caller must set isLastLevel before a DELETE arrives here; unboxing a missing
                // value throws NullPointerException.
                boolean isLastLevel = (Boolean) apiRequest.getTransientValue("isLastLevel");
                // Example: deleting the only approver on current level 2 of 3 gives count 0,
                // is_current true and isLastLevel false, so the level auto-approves and flow moves
                // on. On the last level it is only marked empty.
                if (count == 0) { //no approvals left in the level
                    apiRequest.setTransientValue("isEmptyLevel", Boolean.TRUE);
                    if (isCurrrent && !isLastLevel) { //auto approve move to next level, if is current level
                        canAutoApprove = true;
                    }
                } else if (isCurrrent) { //auto-appr after approval deletion is applicable only for current level
                    // When approvers remain, the util recomputes the level's status under the
                    // configured rule. Only a result equal to MultiLevelApprovalUtil.approved
                    // turns on auto-approval.
                    Long woApprStatusId = RequestMLAUtil.getInstance().updateLevelPostApprovalDeletion(moduleId, levelId, configuredRule, statusId);
                    if (MultiLevelApprovalUtil.approved.equals(woApprStatusId)) { //auto approve move to next level, if auto-appr is successfull
					    canAutoApprove = true;
            }
                }
                // Recorded on every approval DELETE, whether or not the level was auto-approved.
                apiRequest.setTransientValue("skipped_level_name", approvalLevel.optString("name"));
            } else if(EntityOperation.UPDATE.equals(apiRequest.operation)) {
                // On UPDATE the decision is delegated, using the active-approval count from above.
                canAutoApprove = RequestMLAUtil.getInstance().canAutoApproveLevel(apiRequest.entityId, configuredRule, statusId,approvalLevel,count);
        }
        }
        // The transient flag is only ever set to TRUE here, never cleared, so a stale TRUE from an
        // earlier step would persist.
        if(canAutoApprove) {
            apiRequest.setTransientValue("isLevelApproved", Boolean.TRUE);
        }
        return canAutoApprove;
    }
    
    public void prePopulateData(Long requestId, EntityBeanObject currentBean, String approvalEntity, EntityOperation operation) throws Exception {
        // Applies only to ADD on entities that descend from approval_level; other entities and
        // operations leave the bean untouched.
        if (Entity.getByName(approvalEntity).isDescendantOf(Entity.getByName("approval_level")) && EntityOperation.ADD.equals(operation)) { //NO I18N
            JSONObject rule = currentBean.getJSONObject("rule"); //NO I18N
            // Client calls may not supply a name and must use a percent rule. Example:
            // {rule:{type:"percent"}} passes, while any bean with a name, or a rule of another
            // type, fails with code 4201. Internal calls skip this check.
            if (APIContext.getAPIRequest().requestPolicy.fromClient && (currentBean.has("name") || !rule.getString("type").equals("percent"))) { //NO I18N
                throw new SDPAPIException("api.mla.request.level.name.error", 4201, "approval_level"); //NO I18N
            }
            // The server-generated level name and the request's rule value replace anything in the
            // bean.
            String levelName = RequestMLAUtil.getInstance().getNextApprovalLevelName(requestId);
            String value = RequestMLAUtil.getInstance().getApprovalRuleForReq(requestId);
            // entity approval rule to pre populate
            rule = new JSONObject();
            // The client's rule object is discarded here; only its type was used, for the check
            // above.
            rule.put("type", "template_configurations"); //NO I18N
            rule.put("value", value); //NO I18N
            
            currentBean.put("name", levelName);
            currentBean.put("rule", rule);
        }
    }

    public boolean approvalClarificationAuthorization(AuthInfo authInfo, JSONArray definedRoles, EntityBeanObject beanObject, APIRequest apiRequest) throws Exception {
        // A decision already stored under the isAuthorized transient key is reused; null counts as
        // not yet authorized.
        Boolean isAuthorized = (Boolean) apiRequest.getTransientValue("isAuthorized");
        if (isAuthorized == null) {
            isAuthorized = false;
        }
        if (!isAuthorized) {
            String convenienceOperation = apiRequest.convenienceOperationName;
            Long requestId = (Long) apiRequest.getTransientValue("approval_module_id");
            // For GET the checks run in order and the first match wins: system user, approver of
            // the request, requester, then a user with request access. That last user passes only
            // as a technician or when ShowApprovalTab is enabled.
            if(apiRequest.operation == EntityOperation.GET) {
                if (ServiceDeskUtil.getInstance().isSystemUserInAPI()) {
                    isAuthorized = true;
                } else if (RequestMLAUtil.getInstance().isApproverOfRequest(requestId, null)) {
                    isAuthorized = true;
                } else if (ServiceDeskUtil.getInstance().getUserIdFromAPIContext().equals(RequestMLAUtil.getInstance().getRequestDetailsBean(requestId).getRequesterId())) {
                    isAuthorized = true;
                } else if (WorkOrderUtil.getInstance().checkUserAccessPersmission(requestId)) {
                    isAuthorized = ServiceDeskUtil.getInstance().isTechnicianInAPIContext() || ServiceDeskUtil.getInstance().getGlobalConfigParamValueAsBooleanLiteral("RequestFeatures", "ShowApprovalTab");
                }
            } else if ("mark_as_resolved".equals(convenienceOperation)
                    || "mark_as_pending".equals(convenienceOperation) || "reply".equals(convenienceOperation)) {
                // Resolving, pending and replying are open only to the requester. Any other
                // non-GET operation stays false.
                isAuthorized = ServiceDeskUtil.getInstance().getUserIdFromAPIContext().equals(RequestMLAUtil.getInstance().getRequestDetailsBean(requestId).getRequesterId());
            }
        }
        return isAuthorized;
    }

    public boolean approvalAuthorization(AuthInfo authInfo, JSONArray definedRoles, EntityBeanObject entityBean, APIRequest apiRequest) throws Exception {
        // Unlike level authorization, the allowed_values convenience check comes before DELETE and
        // GET, so the convenience name decides the outcome for every operation except ADD.
        boolean isTechLoginOrSystem = ServiceDeskUtil.getInstance().isTechnicianInAPIContext() || ServiceDeskUtil.getInstance().isSystemUserInAPI();
        Long requestId = (Long) apiRequest.getTransientValue("approval_module_id");
        boolean isAuthorized = false;
        if (apiRequest.operation.equals(EntityOperation.ADD)) {
            isAuthorized = isTechLoginOrSystem ? RequestMLAUtil.getInstance().authorizeAddOperationForTech(requestId, false) : false;
        } else if ("allowed_values".equals(apiRequest.convenienceOperationName)) { //No I18N
            // Listing allowed approvers needs a technician or system user, access to the request
            // and the util's add check.
            isAuthorized = isTechLoginOrSystem && WorkOrderUtil.getInstance().checkUserAccessPersmission(requestId) && RequestMLAUtil.getInstance().authorizeAddOperationForTech(requestId, false);
            // The level id is resolved from the entity name. When it resolves, the level must also
            // belong to this request.
            Long approvalLevelId = MultiLevelApprovalUtil.getInstance().getApprovalLevelId(apiRequest.getEntityOrRelationshipName());
            if (approvalLevelId != null) { //approvers based on level are fetched
                isAuthorized = isAuthorized && RequestMLAUtil.getInstance().isValidApprovalLevelId(requestId, approvalLevelId);
            }
        } else if (apiRequest.operation.equals(EntityOperation.DELETE)) {
            // Any technician or system user may delete an approval; no request-level check is made
            // here.
            isAuthorized = isTechLoginOrSystem;
        } else if (apiRequest.operation.equals(EntityOperation.GET)) {
        	// Reads are open to technicians, system users, portals with the approval tab enabled,
        	// or calls whose original entity is request_approval_level.
        	isAuthorized = isTechLoginOrSystem || ServiceDeskUtil.getInstance().getGlobalConfigParamValueAsBooleanLiteral("RequestFeatures", "ShowApprovalTab") || "request_approval_level".equals(authInfo.originalEntity.getName());
            // Last fallback for a single approval: a user may read it when their id equals the
            // approver id in the bean. Example: approver.id 42 viewed by user 42 is allowed.
            if(!isAuthorized && apiRequest.entityId != null && entityBean.has("approver")) {
                Long loggedInUser = ServiceDeskUtil.getInstance().getUserIdFromAPIContext();
                isAuthorized = loggedInUser.equals(entityBean.getJSONObject("approver").getLong("id"));
            }
        }
        return isAuthorized;
    }

    public boolean authorizeApprovalActions(APIRequest apiRequest) throws Exception {
        
        // Approval actions are never restricted at this layer.
        return true;
    }
    
    public void addHistoryForApprovalDeletion(APIRequest apiRequest) throws Exception {
        
        // The request id is resolved from navigation info for the approval entity.
        Long requestId = MultiLevelApprovalUtil.getInstance().getModuleId("approval", apiRequest.navigationInfo);
        JSONArray approvalsArray = null;                                                
        
        // A sub-request reuses approvals its parent stored under APPROVALS_FOR_HISTORY, so the
        // parent must fill that key before dispatching its children.
        if (apiRequest.isSubRequest()) { 
            APIRequest.SubApiRequest subReq = (APIRequest.SubApiRequest) apiRequest;
            APIRequest parentReq = subReq.getParentRequest();
            approvalsArray = (JSONArray) parentReq.getTransientValue("APPROVALS_FOR_HISTORY");
        } else {
            // A standalone delete fetches only the targeted approval, with the approver,
            // obo_approver, org_role and email fields that the history entry needs.
            Long approvalLevelId = MultiLevelApprovalUtil.getInstance().getApprovalLevelId("approval"); //NO I18N
            Long approvalId = apiRequest.entityId;
            JSONObject listInfo = new JSONObject();
            JSONArray fields_required = new JSONArray().put("approver").put("obo_approver").put("org_role").put("email"); //NO I18N
            listInfo.put("fields_required", fields_required);
            approvalsArray = RequestMLAUtil.getInstance().getApprovals(requestId, approvalLevelId, new Object[]{approvalId}, listInfo);
        }
        // A null array skips history. An entry is written with action delete and the current user
        // as actor.
        if (approvalsArray != null) {
            RequestMLAUtil.getInstance().addHistoryEntryForApprovalOperation(requestId, null, "delete", approvalsArray, ServiceDeskUtil.getInstance().getUserIdFromAPIContext(), null, false);	//No I18N
        }
       
    }
    
    public void notifyApprovalAction(Long moduleId, JSONObject approvalLevel, Long approvalId) {
        
        // Every failure, including a missing level id, is logged and swallowed, so a failed
        // notification never breaks the approval action that triggered it.
        try {
            long approvalLevelId = approvalLevel.getLong("id");
            APIRequest apiRequest = APIContext.getAPIRequest();
            JSONObject approval = MultiLevelApprovalUtil.getInstance().getApproval(moduleId, "request", approvalLevelId, apiRequest, approvalId);
            RequestMLAUtil.getInstance().notifyOnApprovalAction(moduleId, approval);
            String notificationName = (String) apiRequest.getTransientValue("notification");
            // The optional named notification is sent only for a non-blank name; a name made only
            // of spaces is skipped.
            if (notificationName != null && !"".equals(notificationName.trim())) {
                Map<String, Object> inputData = new HashMap<>();
                inputData.put("approval_details", approval);	//No I18N
                WorkOrderAPIUtil.getInstance().sendNotificationUsingAPI(null, inputData, moduleId, null, notificationName, null);
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while sending notification after approval ", e);
        } 
    }

    @Override
    public String getModuleMappingTable() {
        // Table mapping requests to their approval levels.
        return "Request_ApprovalLevel";
    }
    
    public String getStageColumn() {
        
        // Requests have no stage column, so this returns null and the setter below stores nothing.
        return null;
    }
    
    public void setStageColumn(String stageColumn) {
        
    }


    public boolean authorizeDeleteOnActionTakens(APIRequest apiRequest) throws Exception {
        // Approvals that have already been acted on may never be deleted for requests.
        return false;
    }

    public Long getSiteIdForEntity(Long entityId) {
        try
        {
            // Any exception is logged with the request id, and null is returned, the same value as
            // for a request with no site.
            return RequestMLAUtil.getInstance().getRequestDetailsBean(entityId).getSiteId();
        }
	catch (Exception ex)
	{
            logger.log(Level.SEVERE, "Exception while getting the site id for request {0}, Exception: {1}", new Object[]{entityId,ex.getMessage()});
	}
	return null;
    }

    public Criteria modifyCriteriaForReferEntityAllowedValues(Criteria baseCrit, Entity referEnt, Long id, Field referringField, Object referEntData, Object currentValueInDB, ArrayList<Join> joins, APIRequest apiRequest) throws Exception {
        // Only the approver field, outside UPDATE and outside sub-requests, is touched; otherwise
        // baseCrit comes back unchanged. Each added criterion is ANDed onto baseCrit, or becomes
        // it when baseCrit is null.
        if ("approver".equals(referringField.getName()) && !apiRequest.operation.equals(EntityOperation.UPDATE) && !apiRequest.isSubRequest()) {
            String entityName = apiRequest.getEntityOrRelationshipName();
            Long requestId = MultiLevelApprovalUtil.getInstance().getModuleId(entityName, apiRequest.navigationInfo);
            Long approvalLevelId = MultiLevelApprovalUtil.getInstance().getApprovalLevelId(entityName);
            RequestDetailsBean reqDetailsBean = RequestMLAUtil.getInstance().getRequestDetailsBean(requestId);
            Long woApprStatusId = reqDetailsBean.getRequestApprStatusId();
            // A null level id means approvers are fetched at request level; the request must also
            // already have an approval status id.
            if(approvalLevelId == null && woApprStatusId != null) { //fetching approvers at request level, approval status is submitted.
                String fromParam = apiRequest.inputData.getContextParam();
                if ("submit_for_approval".equals(fromParam)) { //only for the submit for approval operation
                    approvalLevelId = RequestMLAUtil.getInstance().getCurrentApprovalLevelId(requestId);
                    if (approvalLevelId != null) { // approvers already added to the current level are excluded
                        Long[] existingApprovers = MultiLevelApprovalUtil.getInstance().getExistingApproversInLevel(approvalLevelId);
                        if (existingApprovers != null) {
                            Criteria existingApproversCrit = new Criteria(Column.getColumn("AaaUser", "USER_ID"), existingApprovers, 9);
                            baseCrit = (baseCrit != null) ? baseCrit.and(existingApproversCrit) : existingApproversCrit;
                        }
                    }
                }
            }
       
        // The request's restricted approvers, when there are any, become a criterion on
        // AaaUser.USER_ID.
        ArrayList restrictedApprovers = RequestMLAUtil.getInstance().getRestrictedApprovers(requestId);
        if (!restrictedApprovers.isEmpty()) {
            Criteria restrictedApproversCrit = new Criteria(Column.getColumn("AaaUser", "USER_ID"), restrictedApprovers.toArray(), 9);
            baseCrit = (baseCrit != null) ? baseCrit.and(restrictedApproversCrit) : restrictedApproversCrit;
        }
                
        // With srapprovers, the candidates are tied to the service-approver set, which is kept for
        // the history check below. Any other restriction type adds an AaaContactInfo.EMAILID
        // criterion, and allowedUsersList stays null.
        String restrictionType = GlobalConfigUtil.getInstance().getGlobalConfigValue("RestrictionType", "ApprovalRestriction");
        Set<Long> allowedUsersList = null;
            Criteria allowedApproversCrit = null;
        if ("srapprovers".equals(restrictionType)) {
            allowedUsersList = ServiceTemplateUtil.getInstance().getServiceApproversList();
            allowedApproversCrit = new Criteria(Column.getColumn("AaaUser", "USER_ID"), allowedUsersList.toArray(), 8);
        }
        else{
            allowedApproversCrit = new Criteria(Column.getColumn("AaaContactInfo", "EMAILID"), null , 1);
        }
        baseCrit = (baseCrit != null) ? baseCrit.and(allowedApproversCrit) : allowedApproversCrit;

        // On ADD the approver id is taken from id, else email_id, else name, in that priority.
        if (apiRequest.operation.equals(EntityOperation.ADD)) {
            JSONObject approverJson = (JSONObject) referEntData;
            Long approverToAdd = null;
            if(approverJson.has("id")){
                approverToAdd = approverJson.getLong("id"); 
            }
            else if(approverJson.has("email_id")){
                approverToAdd = ServiceDeskUtil.getInstance().getUserIdForMail(approverJson.getString("email_id"));
            }
            else if(approverJson.has("name")){
                approverToAdd = ServiceDeskUtil.getInstance().getUserIdForName(approverJson.getString("name"));
            }
            String approverEmail = ServiceDeskUtil.getInstance().getUserEMailID(approverToAdd);
            // An approver is flagged when it has no email, is restricted, or lies outside the
            // service-approver set. The set test applies only in srapprovers mode.
            boolean canAddHistory = approverEmail == null || restrictedApprovers.contains(approverToAdd) ||
                    (allowedUsersList != null && !allowedUsersList.contains(approverToAdd));
            // Only a history entry is written; the criteria returned are unchanged by this block.
            // When there is no email, the user name labels the entry.
            if (canAddHistory) { //add history for the invalid approver
                if (approverEmail == null) {
                    approverEmail = ServiceDeskUtil.getInstance().getUserName(approverToAdd);
                }
                RequestMLAUtil.getInstance().addHistoryForInvalidApprover(requestId, approverEmail);
            }		   
        }
        }
        // May return null when the field does not qualify and the input criteria were null.
        return baseCrit;
    }
    
    /**
	 * Authorization method to verify whether the user can access notification related actions
	 *
	 * @param apiRequest the api request
	 * @return the boolean
	 * @throws Exception the exception
	 */
	public boolean authorizeGetNotificationContent(APIRequest apiRequest) throws Exception{
		// Whether notification actions are allowed is decided entirely by the util, for the
		// request resolved from navigation info.
		Long requestId = MultiLevelApprovalUtil.getInstance().getModuleId("approval", apiRequest.navigationInfo);
		return RequestMLAUtil.getInstance().authorizeApprNotificationActions(requestId);
    }
    
    public String[] replaceApprovalLink(String content, Long moduleId, String key, Long userId,JSONObject levelJson,Long approvalId) throws Exception{
        // Returns two strings. Index 0 holds the content to send, with the link and button
        // placeholders filled. Index 1 holds the stored content with those placeholders' anchors
        // made non-clickable.
        String[] contents = new String[2];
        String dbContent = content;
        // An empty key is looked up from the approval id; a null key would throw here.
        if(key.isEmpty()){
            key = ApprovalUtil.getInstance().getApprovalKeyForId(approvalId);
        }
        // Under an MSP license the web URL depends on the user; otherwise one portal-wide URL is
        // used.
        String modifiedURL = ServiceDeskUtil.isMSPLicense() ? HdServiceDeskUtil.getInstance().getSDWebUrl(userId,"Approval") : HdServiceDeskUtil.getInstance().getSDWebUrl();
        StringBuilder link = new StringBuilder(ServiceDeskUtil.getInstance().getScheme()).append("://").append(modifiedURL);
        link.append("/approval/Approve.jsp?ITEMID=").append(moduleId).append("&woID=").append(moduleId).append("&MODULE=").append("Request");
        link.append("&KEY=").append(key).append("&USERID=").append(userId).append("&PORTALID=").
        append(MDHThreadLocal.getHelpdesk()).append("&approval_id=").append(approvalId);
        content = null;
        // The href test covers the whole content, not just the placeholder. If any href exists,
        // the bare URL is inserted. Otherwise it is wrapped in an anchor, e.g. "Click
        // $ApprovalLink" becomes "Click <a href='URL' ...>URL</a>".
        if(dbContent.contains("href")){
            content = dbContent.replaceAll("\\$ApprovalLink",link.toString());
        } else {
            String url = "<a href='" + link.toString() + "' target='_blank' rel='noopener noreferrer' >" + link.toString() + "</a>";
            content = dbContent.replaceAll("\\$ApprovalLink",url);
        }
        
        contents[0] = ApprovalUtil.getInstance().getReplaceButtonLink(content, "\\$ApprovalActionButton",link.toString());
        
        // HTML-enabled notifications are rewritten further with the level id, which is 0 when
        // levelJson has none, plus the approval id, user id and link.
        if(ServiceDeskUtil.getInstance().isHtmlEnabledForNotification()){
            contents[0] = ApprovalUtil.getInstance().getModifiedMailContent(contents[0], moduleId.toString(), levelJson.optLong("id"), approvalId,userId,String.valueOf(link));
        }
        // Built from the original text saved in dbContent, so the stored copy never contains the
        // generated link.
        dbContent = HtmlParser.getInstance().disableClickableActionForAnchorTag(dbContent, "$ApprovalLink");
        dbContent = HtmlParser.getInstance().disableClickableActionForAnchorTag(dbContent, "$ApprovalActionButton");
        contents[1] = dbContent;
        return contents;
    }

    public JSONObject getNotificationJSON(Long moduleId, Long userId) throws Exception{
        
        // Level 0, meaning no level has started, or an ADD_APPROVAL_LEVEL call moves to the next
        // level. Example: current level 2 with that context loads the template for level 3.
        int level = RequestMLAUtil.getInstance().getCurrentLevelValue(moduleId);
        if (level == 0 || "ADD_APPROVAL_LEVEL".equalsIgnoreCase(APIContext.getAPIRequest().inputData.getContextParam())) {
            level++; 
        }
        JSONObject notificationJSON = RequestMLAUtil.getInstance().getLevelSpecificNotification(level);
        String subject = notificationJSON.getString("title"); //NO I18N
        String description = notificationJSON.getString("description"); //NO I18N
        if(subject != null) {
            subject = subject.trim();
        }
        // Jsoup text() strips any HTML from the subject, leaving plain text.
        final Document htmlDoc = Jsoup.parse(subject);
        subject = htmlDoc.text();
        JSONObject resultJson = new JSONObject();
        // The util writes the resolved subject and description into resultJson, which is then
        // copied back over the template.
        RequestNotificationAPIUtil.getInstance().replaceCommonDollarVariables(description, subject, resultJson, moduleId, "E-Mail");
        // When the AI approval check is off, the ApprovalEmailAction variable is replaced with an
        // empty string.
        if(!AIUtil.isZiaApprovalEnabled()) {
            String desc = resultJson.optString("description");
            desc = StringUtil.getInstance().replaceNotificationVariable(desc, "", "ApprovalEmailAction");
            resultJson.put("description", desc); //NO I18N
        }
        // optString writes "" if the util produced no subject or description.
        notificationJSON.put("title", resultJson.optString("subject"));
        notificationJSON.put("description", resultJson.optString("description"));
        return notificationJSON;
    }

    public boolean authorizeSendForRecommendation(APIRequest apiRequest) throws Exception{
        
        Long requestId = MultiLevelApprovalUtil.getInstance().getModuleId("approval", apiRequest.navigationInfo);
        // Uses the same permission check as notification content.
        return RequestMLAUtil.getInstance().authorizeApprNotificationActions(requestId);
    }
     
    /* (non-Javadoc)
     * @see com.calvodex.servicedesk.approval.MLAModuleHandler#authorizeOtherConvenienceOperations(com.calvodex.sdpod.v3api.AuthInfo, com.calvodex.sdpod.v3api.bean.EntityBeanObject, com.calvodex.sdpod.v3api.APIRequest)
     */
    @Override
    public boolean authorizeOtherConvenienceOperations(AuthInfo authInfo, EntityBeanObject beanObject, APIRequest apiRequest) throws Exception {
        
        String convenienceOperationName = apiRequest.convenienceOperationName;
        if("metainfo".equals(convenienceOperationName) || "allowed_values".equals(convenienceOperationName)) {
            // metainfo is open to the system user or the HelpdeskConfig role.
            if("metainfo".equals(convenienceOperationName) && (ServiceDeskUtil.getInstance().isSystemUserInAPI() || ServiceDeskUtil.getInstance().isUserContainsRole("HelpdeskConfig", apiRequest.userId))) {
                return true;
            }
            // allowed_values also admits the AddReqApproval role. Failing both branches returns
            // false without consulting the superclass.
            if("allowed_values".equals(convenienceOperationName) && (ServiceDeskUtil.getInstance().isSystemUserInAPI() || ServiceDeskUtil.getInstance().isUserContainsRole("HelpdeskConfig", apiRequest.userId) || ServiceDeskUtil.getInstance().isUserContainsRole("AddReqApproval", apiRequest.userId))) {
                return true;
            }
            return false;
        }
        // Every other convenience operation falls back to the base handler.
        return super.authorizeOtherConvenienceOperations(authInfo, beanObject, apiRequest);
    }

    public boolean includeTobeSentApprovalsInListAll(){
        
        // Approvals not yet sent are included in the all-approvals listing.
        return true;
    }

    public String getBaseTableName(){
        
        // Base table for requests; its WORKORDERID column is returned below.
        return "WorkOrder";
    }

    public String getBaseColumnName(){
        
        return "WORKORDERID";   //No I18N
    }
    
    public Criteria getModuleCriteriaForAllApprovals(Criteria baseCriteria, String filterName) throws Exception {
        
        // Every column here uses the alias approval_level_request_WorkOrder, so the query these
        // criteria join must expose that alias.
        Criteria moduleNotNullcrit = new Criteria(Column.getColumn("approval_level_request_WorkOrder", "WORKORDERID"), null, 1); //No I18N
        DataObject helpdeskDObj = MDHSettings.getInstance().getHelpDeskDetailsDOCache();
        // Portal ids are gathered from the cached HelpDeskDetails rows matched by a criterion on
        // the Retired status id. They then form a criterion on HELPDESKID, ANDed with ISPARENT
        // true.
        Criteria helpdeskCrit =  new Criteria(Column.getColumn("HelpDeskDetails", "STATUSID"), MDHSettings.getInstance().getPortalStatusId("Retired"), 1); //NO I18N
        Iterator itr =  helpdeskDObj.getRows("HelpDeskDetails", helpdeskCrit);
        ArrayList helpdeskIds = new ArrayList();
        while(itr.hasNext()) {
            Row row = (Row) itr.next();
            helpdeskIds.add(row.getLong("ID"));
        }
        
        helpdeskCrit = new Criteria(Column.getColumn("approval_level_request_WorkOrder", "HELPDESKID"), helpdeskIds.toArray(), 8); //No I18N
        helpdeskCrit = new Criteria(Column.getColumn("approval_level_request_WorkOrder", "ISPARENT"), Boolean.TRUE, 0).and(helpdeskCrit); //No I18N
        // For my_pending_approvals, unless all pending approvals are shown, results are further
        // limited to pending status ids across portals.
        if("my_pending_approvals".equals(filterName) && !ApprovalUtil.getInstance().showAllPendingApproval()) { //No I18N
            ArrayList<Long> statusIds = HdServiceDeskUtil.getInstance().getPendingStatusListAcrossPortals();
            helpdeskCrit = helpdeskCrit.and(new Criteria(Column.getColumn("approval_level_request_WorkOrderStates", "STATUSID"), statusIds.toArray(), 8)); //No I18N
        }
        moduleNotNullcrit = moduleNotNullcrit.and(helpdeskCrit);
        return moduleNotNullcrit;
    }
    
    public HashMap<String, Join> getModuleModifiedJoinForAllApprovals(SelectQuery query, HashMap<String, Join> modifiedJoins, String filterName) throws Exception {
        
        // Requests need no join changes, so the map is returned unchanged.
        return modifiedJoins;
    }

    /* (non-Javadoc)
     * @see com.calvodex.servicedesk.approval.MLAModuleHandler#modifyMetaInfo(com.calvodex.sdpod.v3api.APIRequest, org.json.JSONObject)
     */
    @Override
    public void modifyMetaInfo(APIRequest apiRequest,JSONObject metaInfo) {
        String forStr = apiRequest.inputData.getContextParam();
        // For either custom-trigger criteria context, the status field's lookup points at the
        // approval-level status endpoint. The superclass runs in every case.
        if (forStr != null && forStr != null && (forStr.equals("approval_custom_trigger.criteria") || forStr.equals("approval_level_custom_trigger.criteria"))) { //No I18N
            JSONObject statusField = metaInfo.optJSONObject("fields").getJSONObject("status"); //NO I18N
            if (statusField != null) {
                statusField.put("href", "/requests/approval_levels/status");    //NO I18N
            }
        }
        super.modifyMetaInfo(apiRequest, metaInfo);
    }

    /* (non-Javadoc)
     * @see com.calvodex.servicedesk.approval.MLAModuleHandler#includeFieldInMetainfo(com.calvodex.sdpod.v3api.entity.Field, com.calvodex.sdpod.v3api.InputData, com.calvodex.sdpod.v3api.handler.NavigationInfo)
     */
    @Override
    public boolean includeFieldInMetainfo(Field field, InputData inputData, NavigationInfo parentInfo) {
        String forStr = inputData.getContextParam();
        if (forStr != null) {
            // Level criteria keep only whitelisted level fields.
            if (forStr.equals("approval_level_custom_trigger.criteria")) { //NO I18N
                return VALID_CRITERIA_FIELD_FOR_APPROVALLEVEL.contains(field.getName());
            } 
            if (forStr.equals("approval_custom_trigger.criteria")) { //NO I18N
                // Approval criteria use the level whitelist when the current API entity is
                // request_approval_level, otherwise the approval whitelist.
                if (APIContext.getAPIRequest().entity.getName().equals("request_approval_level")) { //NO I18N
                    return VALID_CRITERIA_FIELD_FOR_APPROVALLEVEL.contains(field.getName());
                }
                return VALID_CRITERIA_FIELD_FOR_APPROVAL.contains(field.getName());
            }
            // Any other non-null context hides every field; only a null context defers to the
            // superclass.
            return false;
        }
        return super.includeFieldInMetainfo(field, inputData, parentInfo);
	}
	
    public HashMap getTransientObjectForApprovalInternalOperation(HashMap transientObj, APIRequest apiRequest, EntityOperation operation) {
        try { //NO I18N
            // Any exception from the util is dropped and null is returned to the caller.
            return RequestMLAUtil.getInstance().setApprovalDetailHolderInTransientMap(transientObj);
        } catch(Exception ex) {
            
            return null;
        }
    }
    
    public HashMap getTransientObjectForApprovalLevelInternalOperation(HashMap transientObj, APIRequest apiRequest, EntityOperation operation) {
        try { //NO I18N
            // Same delegation as for approvals; failures also yield null.
            return RequestMLAUtil.getInstance().setApprovalDetailHolderInTransientMap(transientObj);
        } catch(Exception ex) {
            return null;
        }
    }
}
