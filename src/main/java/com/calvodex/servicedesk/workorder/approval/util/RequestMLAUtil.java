/*
 * Manages multi-level approvals on service requests. It builds approval levels on a new request
 * from the template's configured approvers, auto-approves approvals whose approver is the
 * requester or already approved elsewhere, and recalculates a level's status after an approval is
 * acted on or deleted. Status moves upward: a level status is derived from its approvals, pushed
 * to the request by updateRequestApprovalStatus, then overAllRequestApprovalPostActions runs.
 * Writes go through internal API calls as the system user, each carrying the per-request approval
 * detail holder so nested calls share one cached RequestDetailsBean. Callers reach it through
 * getInstance.
 */
package com.calvodex.servicedesk.workorder.approval.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.iam.xss.IAMEncoder;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.common.StringUtil;
import com.adventnet.servicedesk.helpdesk.util.ApprovalUtil;
import com.adventnet.servicedesk.helpdesk.util.NotificationUtil;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.util.SDCacheUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WOTemplateUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.adventnet.servicedesk.workorder.util.WorkOrderTimerUtil;
import com.calvodex.common.util.CommonAPIUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.URIParseResult;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.WorkOrder;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityLocator;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.listener.ApprovalListener;
import com.calvodex.sdpod.v3api.message.MessageType;
import com.calvodex.sdpod.v3api.utils.workorder.WorkOrderAPIUtil;
import com.calvodex.sdpod.v3api.workflow.action.InternalAPICallDetail;
import com.calvodex.sdpod.v3api.workflow.config.WorkFlowConfig;
import com.calvodex.sdpod.v3api.workflow.event.EntityInternalEvent;
import com.calvodex.sdpod.v3api.workflow.util.RequestWorkFlowRuleUtil;
import com.calvodex.sdpod.v3api.workflow.util.WorkFlowRuleUtil;
import com.calvodex.servicedesk.approval.util.MultiLevelApprovalUtil;
import com.calvodex.servicedesk.security.XSSEncoder;
import com.calvodex.servicedesk.setup.util.StatusUtil;
import com.calvodex.servicedesk.template.request_templates.RequestTemplateAPIHandler;
import com.calvodex.servicedesk.utils.ServiceCatalogUtil;
import com.calvodex.servicedesk.utils.ServiceTemplateUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import com.calvodex.servicedesk.workorder.approval.listener.RequestMLAListener;
import com.calvodex.servicedesk.workorder.util.WorkOrderTransientObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Instances hold only a logger. Per-request data lives in the approval detail holder on the
 * current API request, not in fields. The constructor and the two table-name hooks are protected,
 * so a subclass can replace the table and column used when reading template approvers.
 */
public class RequestMLAUtil {


    /**
     * Filled on the first getInstance call and reused by every later call, so whichever class was
     * resolved first serves the whole process.
     */
    private static RequestMLAUtil requestMLAUtil = null;

    private Logger logger = Logger.getLogger(RequestMLAUtil.class.getName());

    protected RequestMLAUtil(){}

    /**
     * Asks ServiceDeskUtil for a utility class registered under the key "REQUESTMLAUTIL", which
     * may be a subclass. If none comes back, it falls back to this class. Many methods below call
     * getInstance() again rather than using this, so an override in a registered subclass is
     * reached even from inside base-class code.
     */
    public static RequestMLAUtil getInstance() throws Exception{
        if(requestMLAUtil == null) {
            requestMLAUtil = (RequestMLAUtil) ServiceDeskUtil.getUtilClassInstance("REQUESTMLAUTIL",null);
            if(requestMLAUtil == null){
                requestMLAUtil = new RequestMLAUtil();
            }
        }
        return requestMLAUtil;
    }


    /**
     * Builds and stores the approval levels for a request from its template configuration and any
     * approvers picked on the form. It then walks the stored levels in order. Each leading level
     * with no approvals is auto-approved by the system user with the skip comment. The first level
     * with approvals optionally gets its notification sent, and the walk stops there, leaving
     * later levels untouched. A template with no configured levels and no user selection adds
     * nothing.
     */
    public void addServiceApproval(WorkOrder woBean, ArrayList<Long> servApproversList, ArrayList<Long> orgRolesList) throws Exception {
        Long templateId = woBean.getTemplateID();
        Long requestId = woBean.getWorkOrderID();
        int configuredLevels = 0;
        // Comes from an LRU cache keyed by template id, so repeated request creation on the same
        // template skips the database.
        DataObject templateConfiguredApprsDO = getTemplateConfiguredApproversDO(templateId,requestId);
        String serviceApprMappingTable = getServiceApproverMappingTable();
        String stageIdColumn = getStageIdColumnName();
        // getServiceApprovalSQ is called with descending stage order, so the first STAGEID read is
        // the highest stage number. That number is used as the level count; for stages 1, 2 and 3
        // it gives configuredLevels = 3.
        if(templateConfiguredApprsDO.containsTable(serviceApprMappingTable)){
            configuredLevels = Integer.parseInt(templateConfiguredApprsDO.getFirstValue(serviceApprMappingTable,stageIdColumn).toString());
        }
        boolean hasUserSelectedApprovers = false;
        // User-picked approvers count only when at least one list was passed and the template
        // shows the service_approvers field on its add form, or the caller is the system user.
        if((servApproversList != null || orgRolesList != null) && isSelectApproversFieldEnabled(templateId)){
            hasUserSelectedApprovers = true;
        }
        // A user selection on a template with no configured stages still needs a level to live in,
        // so one level is created for it.
        if(hasUserSelectedApprovers && configuredLevels == 0){
            configuredLevels = 1;
        }
        if(configuredLevels > 0){
            Integer editingStatus = woBean.getEditingStatus();
            boolean sendApprovalNotification = false;
            // While the editor status is ACTIVE, no notification goes out here. Otherwise a user
            // selection forces a send, and without one the template's auto-send setting decides.
            if(WorkOrderAPIUtil.EDITOR_EDITING_STATUS.ACTIVE.val() != editingStatus){
                sendApprovalNotification = hasUserSelectedApprovers || ServiceCatalogUtil.getInstance().autoSendApprovalNotification(templateId,templateConfiguredApprsDO);
            }
            HashMap<Integer,String> approvalLevelNames = RequestTemplateAPIHandler.getInstance().getApprovalLevelDisplayName(templateId,templateConfiguredApprsDO);
            // One rule object, typed template_configurations and holding the request's template
            // rule, is shared by every level built in the loop.
            String approvelLevelRule = getApprovalRuleForReq(requestId);
            JSONObject rule = new JSONObject();
            rule.put("type","template_configurations");
            rule.put("value",approvelLevelRule);
            DataObject historyDOForInvalidApprovers = null;
            List<JSONObject> approvalLevelsList = new ArrayList<>();
            int lastNonEmptyLevel = 0;
            // Level numbers run from 1 to configuredLevels. Each gets a JSON with name, rule,
            // level number and an approvals array, even when that array ends up empty.
            for(int j=1;j<=configuredLevels;j++){
                JSONObject approvalLevel = new JSONObject();
                String levelName = approvalLevelNames.get(j);
                approvalLevel.put("name",levelName);
                approvalLevel.put("rule",rule);
                approvalLevel.put("level",j);
                JSONArray approvalsArray = new JSONArray();
                // When the user picked approvers, level 1 is built only from those picks, and
                // template rows for stage 1 are ignored. Users become "approver" entries and org
                // roles become "org_role" entries.
                if(j == 1 && hasUserSelectedApprovers){
                    Iterator serviceApproversIter = servApproversList.iterator();
                    while(serviceApproversIter.hasNext()){
                        Long approverId = (Long) serviceApproversIter.next();
                        JSONObject approverJson = new JSONObject();
                        approverJson.put("id",approverId);
                        JSONObject approvalJson = new JSONObject();
                        approvalJson.put("approver",approverJson);
                        approvalsArray.put(approvalJson);
                    }
                    Iterator orgRolesIter = orgRolesList.iterator();
                    while(orgRolesIter.hasNext()){
                        Long orgRoleId = (Long) orgRolesIter.next();
                        JSONObject orgRoleJson = new JSONObject();
                        orgRoleJson.put("id",orgRoleId);
                        JSONObject approvalJson = new JSONObject();
                        approvalJson.put("org_role",orgRoleJson);
                        approvalsArray.put(approvalJson);
                    }
                }
                else {
                    // For other levels, or level 1 without a selection, the mapping row for stage
                    // j is found. Each linked EscalateToN row becomes an approver entry when
                    // USERID is set, otherwise an org_role entry from ORGROLEID. A stage with no
                    // mapping row yields an empty level.
                    Criteria levelCr = new Criteria(Column.getColumn(serviceApprMappingTable,stageIdColumn), j, 0);
                    Row row = templateConfiguredApprsDO.getRow(serviceApprMappingTable,levelCr);
                    if (row != null) {
                        Iterator approversIter = templateConfiguredApprsDO.getRows("EscalateToN", row);
                        while (approversIter.hasNext()) {
                            JSONObject approvalJson = new JSONObject();
                            Row escalateToNRow = (Row) approversIter.next();
                            if (escalateToNRow.get("USERID") != null) {
                                Long approverId = (Long) escalateToNRow.get("USERID");
                                JSONObject approverJson = new JSONObject();
                                approverJson.put("id",approverId);
                                approvalJson.put("approver",approverJson);
                                approvalsArray.put(approvalJson);
                            } else {
                                Long orgRoleId = (Long) escalateToNRow.get("ORGROLEID");
                                JSONObject orgRoleJson = new JSONObject();
                                orgRoleJson.put("id",orgRoleId);
                                approvalJson.put("org_role",orgRoleJson);
                                approvalsArray.put(approvalJson);
                            }
                        }
                    }
                }
                // Strips invalid approvers from approvalsArray in place and returns a
                // REQAPPROVALERROR history row listing them, or null. The template-workflow flag
                // keeps entries whose user cannot be resolved. Rows from all levels are gathered
                // into one DataObject and written in a single add after the loop.
                Row hisRow = handleAndGetHisRow(requestId, approvalsArray, true, false);
                if (hisRow != null) {
                    if (historyDOForInvalidApprovers == null) {
                        historyDOForInvalidApprovers = DataAccessUtil.getInstance().constructDataObject();
                    }
                    historyDOForInvalidApprovers.addRow(hisRow);
                }
                approvalLevel.put("approvals",approvalsArray);
                approvalLevelsList.add(approvalLevel);
                // Only a level that still has approvals after pruning counts, so a level emptied
                // by removal of invalid approvers is treated like an empty one.
                if(approvalsArray.length() > 0){
                    lastNonEmptyLevel = j;
                }
            }
            if(historyDOForInvalidApprovers!=null){
                DataAccessUtil.getInstance().add(historyDOForInvalidApprovers);
            }
            // Empty levels at the end are dropped before saving. With configuredLevels = 4 and
            // approvals only in levels 1 and 2, lastNonEmptyLevel is 2 and subList(2, 4) removes
            // levels 3 and 4. Empty levels in the middle stay and are auto-approved below.
            if(lastNonEmptyLevel < configuredLevels){
                approvalLevelsList.subList(lastNonEmptyLevel,configuredLevels).clear();
            }
            if(!approvalLevelsList.isEmpty()){
                JSONArray approvalLevelsArray = new JSONArray(approvalLevelsList);
                // Returns the stored levels as JSON with their new ids. The walk below expects
                // them in level order, matching the input order.
                JSONArray addedApprovalLevelsArray = addApprovalLevels(requestId,approvalLevelsArray);
                for(int index=0; index<addedApprovalLevelsArray.length() ;index++) {
                    JSONObject addedApprovalLevel = addedApprovalLevelsArray.getJSONObject(index);
                    Long levelId = addedApprovalLevel.getLong("id");
                    JSONArray addedApprovalsArray = addedApprovalLevel.optJSONArray("approvals");
                    // An empty stored level is marked approved by the system user with the skip
                    // message, so the request moves on to the next level.
                    if(addedApprovalsArray.isEmpty()){
                        JSONObject approvalLevelUpdateJson = new JSONObject();
                        JSONObject userJson = new JSONObject();
                        userJson.put("id",ServiceDeskUtil.getInstance().getSystemUser());
                        approvalLevelUpdateJson.put("action_taken_by",userJson);
                        approvalLevelUpdateJson.put("action_taken_on",System.currentTimeMillis());
                        approvalLevelUpdateJson.put("comments",getApprovalLevelActionComment(null));
                        approvalLevelUpdateJson.put("status",new JSONObject().put("id", MultiLevelApprovalUtil.approved));
                        logger.log(Level.INFO, "Current Approval level is empty. Invoking internal API call to update approval Level status.");
                        updateApprovalLevel(requestId,levelId,approvalLevelUpdateJson);
                    }
                    else {
                        // The first level that has approvals is the current level. Only that level
                        // is notified, and the break leaves every later level in its stored state.
                        if(sendApprovalNotification){
                            sendApprovalNotification(requestId,levelId,null,true,true,ServiceDeskUtil.getInstance().getSystemUser(),null);
                        }
                        break;
                    }
                }
            }
        }
    }

    /**
     * Picks the localized comment used when the system acts on a whole level. "approve" gives the
     * auto-approve message and "reject" the level-reject message. Anything else, including null,
     * gives the empty-level skip message used by addServiceApproval.
     */
    public String getApprovalLevelActionComment(String operation) throws Exception{
        SDResourceBundle bnd = new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId());
        String comment = null;
        if("approve".equals(operation)){
            comment = bnd.getString("api.mla.common.level.auto.approve.msg");
        }
        else if("reject".equals(operation)){
            comment = bnd.getString("request.reject.level.msg");
        }
        else{
            comment = bnd.getString("api.mla.common.empty.level.skip.msg");
        }
        return comment;
    }

    /**
     * Reads the template's stage-to-approver mapping through getServiceApprovalSQ with stages in
     * descending order. It caches the resulting DataObject under the template id, registered
     * against the ServiceApproverMapping and EscalateToN tables it reads.
     */
    protected DataObject getTemplateConfiguredApproversDO(Long templateId,Long requestId) throws Exception{
        Object cachedObj = SDCacheUtil.getFromLRUCache("TEMPLATE_CONFIGURED_APPROVERS_DO",templateId);
        DataObject templateConfiguredApproversDO = (DataObject) cachedObj;
        if (templateConfiguredApproversDO == null){
            SelectQueryImpl servApprSQL = getServiceApprovalSQ(templateId, false);
            templateConfiguredApproversDO = DataAccessUtil.getInstance().get(servApprSQL);
            List<String> cacheTables = new ArrayList<>();
            cacheTables.add("ServiceApproverMapping");
            cacheTables.add("EscalateToN");
            SDCacheUtil.addToLRUCache("TEMPLATE_CONFIGURED_APPROVERS_DO",templateId,templateConfiguredApproversDO,cacheTables);
        }
        return templateConfiguredApproversDO;
    }

    /**
     * Selects mapping rows for one service template joined to their EscalateToN approver rows.
     * Rows are sorted by STAGEID in the requested direction, then by USERID ascending, so
     * approvers inside one stage come back in user-id order.
     */
    private SelectQueryImpl getServiceApprovalSQ(Long templateId, boolean sortAscByStageId) throws Exception{
        SelectQueryImpl servApprSQL = new SelectQueryImpl(Table.getTable("ServiceApproverMapping"));
        servApprSQL.addSelectColumn(Column.getColumn("ServiceApproverMapping","ESCALATETOID"));
        servApprSQL.addSelectColumn(Column.getColumn("ServiceApproverMapping","SERVICEAPPROVERID"));
        servApprSQL.addSelectColumn(Column.getColumn("ServiceApproverMapping","STAGEID"));
        servApprSQL.addSelectColumn(Column.getColumn("ServiceApproverMapping","NOTIFICATIONID"));
        Join escalateToNJoin = new Join("ServiceApproverMapping","EscalateToN",new String[]{"ESCALATETOID"},new String[]{"ESCALATETOID"},2);
        servApprSQL.addJoin(escalateToNJoin);
        servApprSQL.addSelectColumn(Column.getColumn("EscalateToN","ESCALATETOID"));
        servApprSQL.addSelectColumn(Column.getColumn("EscalateToN","USERID"));
        servApprSQL.addSelectColumn(Column.getColumn("EscalateToN","ORGROLEID"));
        servApprSQL.addSelectColumn(Column.getColumn("EscalateToN","ESCALATETONID"));
        Criteria criteria = new Criteria(Column.getColumn("ServiceApproverMapping","SERVICETEMPLATEID"),templateId,0);
        servApprSQL.setCriteria(criteria);
        servApprSQL.addSortColumn(new SortColumn("ServiceApproverMapping","STAGEID",sortAscByStageId));
        servApprSQL.addSortColumn(new SortColumn(Column.getColumn("EscalateToN","USERID"), true));
        return servApprSQL;
    }

    /**
     * True when the template's add-form field JSON for the caller's user type contains
     * service_approvers. It is also true whenever the API caller is the system user, whatever the
     * template shows.
     */
    private boolean isSelectApproversFieldEnabled(Long templateId) throws Exception{
        JSONObject templateFieldsJSON = WOTemplateUtil.getInstance().getTemplateFieldsJSON(templateId,"add", ServiceDeskUtil.getInstance().getUserTypeFromAPIContext());
        return templateFieldsJSON.has("service_approvers") || ServiceDeskUtil.getInstance().isSystemUserInAPI();
    }

    /**
     * Reads the template rule from the request details bean, so within one API request it reuses
     * the bean cached in the approval detail holder.
     */
    public String getApprovalRuleForReq(Long requestId) throws Exception {
        return getRequestDetailsBean(requestId).getTemplateRule();
    }

    /**
     * Names the level that would follow the current highest one. The template's display name for
     * that number is used when present. For example, with levels 1 and 2 stored and no template
     * name for 3, it returns "level 3"; with no levels it looks up level 1.
     */
    public String getNextApprovalLevelName(Long requestId) throws Exception {
        RequestDetailsBean reqDetailsBean = getRequestDetailsBean(requestId);
        Long templateId = reqDetailsBean.getTemplateId();
        HashMap<Integer, String> levelNames = RequestTemplateAPIHandler.getInstance().getApprovalLevelDisplayName(templateId, null);
        int lastLevelValue = getLastApprovalLevelValue(requestId);
        lastLevelValue++;
        String apprLvlName = levelNames.get(lastLevelValue);
        if(apprLvlName == null){
            apprLvlName = "level " + lastLevelValue;
        }
        return apprLvlName;
    }

    /**
     * Applies the two automation lists built by getApprovalsForAutomation, requester-is-approver
     * first. Each listed approval is approved as the system user with the matching configured
     * comment. When the request does not require every approver, one automated approval is enough.
     * The first list then stops after its first entry and the second list is skipped entirely; if
     * the first list was empty, the second stops after its first entry.
     */
    public void automateApprovals(Long requestId, Long approvalLevelId, JSONObject approvalsForAutomation) throws Exception{
        boolean allShouldApprove = getRequestDetailsBean(requestId).isAllShouldApprove();
        JSONArray requesterIsApprList = approvalsForAutomation.getJSONArray("ApproveIfRequesterIsAppr");
        JSONArray alreadyApprovedList = approvalsForAutomation.getJSONArray("ApproveIfAlreadyApproved");
        JSONObject approverDetailsJSON = approvalsForAutomation.getJSONObject("approverDetails");
        boolean alreadyApproved = false;
        // One transient map is shared by every automated action. Its notification key is
        // overwritten before each call so the downstream notification reflects the case that
        // triggered it.
        HashMap transientObj = new HashMap();
        transientObj.put("isApprovalAutomation",Boolean.TRUE);
        for (int index=0;index<requesterIsApprList.length();index++){
            Long approvalId = requesterIsApprList.getLong(index);
            JSONObject approverDetails = approverDetailsJSON.getJSONObject(approvalId.toString());
            Long approverId = approverDetails.getLong("approver");
            // optBoolean defaults to false and optLong to 0 when the keys are absent, which is the
            // case for ordinary, non-backup automation entries.
            boolean isAutomatedForBackupApprover = approverDetails.optBoolean("isAutomatedForBackupApprover");
            Long backupApproverId = approverDetails.optLong("obo_approver");
            String comment = ServiceDeskUtil.getInstance().getGlobalConfigParamValue("AutoApprovalAction", "ApproveIfRequesterIsApprMsg");
            transientObj.put("notification","ApproveIfRequesterIsAppr");
            logger.log(Level.INFO,"invoking internal API call to automate approval.Case:: Requester is Approver");
            takeActionOnAutomatedApprovals(requestId, approvalLevelId, approvalId, approverId, backupApproverId, isAutomatedForBackupApprover, comment, transientObj);
            if(!allShouldApprove){
                alreadyApproved = true;
                break;
            }
        }
        if(!alreadyApproved) {
            for (int index = 0; index < alreadyApprovedList.length(); index++) {
                Long approvalId = alreadyApprovedList.getLong(index);
                JSONObject approverDetails = approverDetailsJSON.getJSONObject(approvalId.toString());
                Long approverId = approverDetails.getLong("approver");
                boolean isAutomatedForBackupApprover = approverDetails.optBoolean("isAutomatedForBackupApprover");
                Long backupApproverId = approverDetails.optLong("obo_approver");
                String comment = ServiceDeskUtil.getInstance().getGlobalConfigParamValue("AutoApprovalAction", "ApproveIfAlreadyApprovedMsg");
                transientObj.put("notification","ApproveIfAlreadyApproved");
                logger.log(Level.INFO,"invoking internal API call to automate approval.Case:: Already approved in previous level");
                takeActionOnAutomatedApprovals(requestId, approvalLevelId, approvalId, approverId, backupApproverId, isAutomatedForBackupApprover, comment, transientObj);
                if(!allShouldApprove){
                    break;
                }
            }
        }
    }

    /**
     * For a backup approver, the approval is first updated so the backup becomes the approver and
     * the original approver is recorded as obo_approver. The approval is then approved as the
     * system user. The approve step runs whether or not that update succeeded; a failed update is
     * only logged.
     */
    private void takeActionOnAutomatedApprovals(Long requestId, Long approvalLevelId, Long approvalId, Long approverId, Long backupApproverId, boolean isAutomatedForBackupApprover, String comment, HashMap transientObj) throws Exception {
        // For Backup approver update OBOApprover and Technician Id
        if(isAutomatedForBackupApprover){
            JSONObject approvalUpdateJSON = new JSONObject();
            JSONObject oboApproverJson = new JSONObject();
            oboApproverJson.put("id",approverId);
            JSONObject approverJson = new JSONObject();
            approverJson.put("id",backupApproverId);
            approvalUpdateJSON.put("obo_approver",oboApproverJson);
            approvalUpdateJSON.put("approver",approverJson);
            // The URL has the form
            // /requests/{id}/approval_levels/{levelId}/approvals/{approvalId}.
            String approvalUrl = new StringBuilder().append("/requests/").append(requestId).append("/").append("approval_levels").append("/").append(approvalLevelId).append("/").append("approvals").append("/").append(approvalId).toString();
            APIRequest updateAPIReq = SDPAPIUtil.invokeUpdateAPI("request_approval", approvalId, approvalUrl, approvalUpdateJSON, ServiceDeskUtil.getInstance().getSystemUser(), true, true, false, false, null, false, false);
            if(SDPAPIUtil.isAPICallSuccessfull(updateAPIReq)) {
                logger.log(Level.INFO,"update for automated backup approver, for approvalId : {0}",approvalId);
            }
            else {
                logger.log(Level.INFO,"update for automated backup approver got failed, Response : {0}",updateAPIReq.result.er.getResultJSON(EntityOperation.UPDATE).optJSONObject("response_status"));
            }
        }
        takeApprovalAction(requestId, approvalLevelId, approvalId, "approve", comment, true, transientObj);
    }

    // Collects the approvals that can be auto-approved, either because the requester (or OBO) is the approver
    // or because the approver already approved in another level. Backup approvers are considered as well.
    public JSONObject getApprovalsForAutomation(Long requestId, Long levelId, ArrayList<Long> approvalList, HashMap<Long, JSONObject> approverToBackupApproverMap) throws Exception {
        // Both automation cases are switched on separately in global config. When both are off,
        // the method returns null rather than empty lists, so callers must check for null.
        boolean isAutomationEnabledForPrevLevelApprs = ServiceDeskUtil.getInstance().getGlobalConfigParamValueAsBooleanLiteral("AutoApprovalAction", "ApproveIfAlreadyApproved");
        boolean isAutomationEnabledForRqstrIsAppr = ServiceDeskUtil.getInstance().getGlobalConfigParamValueAsBooleanLiteral("AutoApprovalAction", "ApproveIfRequesterIsAppr");
        JSONObject approvalsForAutomation = null;
        if(isAutomationEnabledForPrevLevelApprs || isAutomationEnabledForRqstrIsAppr){
            approvalsForAutomation = new JSONObject();
            JSONArray alreadyApproved = new JSONArray();
            JSONArray requesterIsAppr = new JSONArray();
            JSONObject approverDetailsJSON = new JSONObject();
            // One query returns two kinds of approval rows: those in approvalList still to be
            // sent, and approved rows used for the comparison with other levels. The two in-memory
            // filters below separate them.
            DataObject approvalsDOForAutomation = getApprovalsDOForAutomation(requestId,levelId,approvalList);
            Criteria allApprsCrit = new Criteria(Column.getColumn("ApprovalDetails", "APPROVALID"), approvalList.toArray(), 8);
            Criteria previousApprsCrit = new Criteria(Column.getColumn("ApprovalDetails", "STATUSID"), MultiLevelApprovalUtil.approved, 0);
            // approversMap holds approval id to approver for the approvals under consideration.
            // previousApproversMap holds the approved rows, and only their approver values are
            // searched.
            HashMap<Long,Long> approversMap = getApproversMap(approvalsDOForAutomation,allApprsCrit);
            HashMap<Long,Long> previousApproversMap = getApproversMap(approvalsDOForAutomation,previousApprsCrit);
            RequestDetailsBean reqDetailsBean = getRequestDetailsBean(requestId);
            Long requesterId = reqDetailsBean.getRequesterId();
            Long oboId = reqDetailsBean.getOboId();
            // When the request was raised on behalf of someone, that person replaces the requester
            // for the match.
            if(oboId != null){
                requesterId = oboId;
            }
            for(Long approvalId:approversMap.keySet()){
                Long approverId = approversMap.get(approvalId);
                Long backUpApproverId = null;
                // A backup approver configured for the approver also counts. The backup's id is
                // compared with the requester and with earlier approvers, just like the approver's
                // own id.
                if(approverToBackupApproverMap.containsKey(approverId)){
                    JSONObject backupApproverJson = approverToBackupApproverMap.get(approverId);
                    backUpApproverId = backupApproverJson.getLong("id");
                }
                // The requester case is tested first, so an approval matching both cases goes only
                // into the requester-is-approver list. The entry is marked as a backup automation
                // only when the match came through the backup id.
                if( isAutomationEnabledForRqstrIsAppr && (requesterId.equals(approverId) || requesterId.equals(backUpApproverId))){
                    requesterIsAppr.put(approvalId);
                    JSONObject approverToBeAutomatedJSON = new JSONObject();
                    approverToBeAutomatedJSON.put("approver",approverId);
                    if(requesterId.equals(backUpApproverId)){
                        approverToBeAutomatedJSON.put("obo_approver",backUpApproverId);
                        approverToBeAutomatedJSON.put("isAutomatedForBackupApprover",true);
                    }
                    approverDetailsJSON.put(approvalId.toString(),approverToBeAutomatedJSON);
                }
                else if(isAutomationEnabledForPrevLevelApprs
                        && (previousApproversMap.containsValue(approverId) || previousApproversMap.containsValue(backUpApproverId))) {
                    alreadyApproved.put(approvalId);
                    JSONObject approverToBeAutomatedJSON = new JSONObject();
                    approverToBeAutomatedJSON.put("approver",approverId);
                    if(previousApproversMap.containsValue(backUpApproverId)){
                        approverToBeAutomatedJSON.put("obo_approver",backUpApproverId);
                        approverToBeAutomatedJSON.put("isAutomatedForBackupApprover",true);
                    }
                    approverDetailsJSON.put(approvalId.toString(),approverToBeAutomatedJSON);
                }
            }
            // The result always carries all three keys when built, with possibly empty arrays,
            // which automateApprovals reads with getJSONArray.
            approvalsForAutomation.put("ApproveIfAlreadyApproved",alreadyApproved);
            approvalsForAutomation.put("ApproveIfRequesterIsAppr",requesterIsAppr);
            approvalsForAutomation.put("approverDetails",approverDetailsJSON);
        }
        return approvalsForAutomation;
    }

    /**
     * The first criterion picks the listed approvals that are still to be sent. It is OR-ed with
     * the approved-rows criterion, so one query serves both maps in getApprovalsForAutomation.
     */
    private DataObject getApprovalsDOForAutomation(Long requestId,Long levelId,ArrayList<Long> approvalList) throws Exception{
        Criteria approvalIdsCrit = new Criteria(Column.getColumn("ApprovalDetails", "APPROVALID"), approvalList.toArray(), 8);
        approvalIdsCrit = approvalIdsCrit.and(new Criteria(Column.getColumn("ApprovalDetails", "STATUSID"), MultiLevelApprovalUtil.to_be_sent, 0));
        Criteria previousApproversCrit = new Criteria(Column.getColumn("ApprovalDetails", "STATUSID"), MultiLevelApprovalUtil.approved, 0); //To get other levels' approvers..
        previousApproversCrit = previousApproversCrit.and(new Criteria(Column.getColumn("ApprovalDetails", "approval_level_id"), levelId, 1));
        approvalIdsCrit = approvalIdsCrit.or(previousApproversCrit);
        SelectQuery select = getRequestApprovalsSelect(requestId, approvalIdsCrit);
        return DataAccessUtil.getInstance().get(select);
    }

    // to get a mapping of approvalId and approverId from ApprovalDetails
    private HashMap<Long, Long> getApproversMap(DataObject requestApprovalsDO, Criteria crit) throws Exception{
        // Keys are approval ids, so each approval appears once. The approver value may be null for
        // approvals addressed only by email. An empty DataObject gives an empty map.
        HashMap<Long, Long> approversMap = new HashMap<>();
        if(requestApprovalsDO.containsTable("ApprovalDetails")){
            Iterator requestApprovals = requestApprovalsDO.getRows("ApprovalDetails",crit);
            while (requestApprovals.hasNext()){
                Row approvalDetailsRow = (Row)requestApprovals.next();
                Long approverId = approvalDetailsRow.getLong("APPROVERID");
                approversMap.put(approvalDetailsRow.getLong("APPROVALID"), approverId);
            }
        }
        return approversMap;
    }

    /**
     * Sends the approval notification for the first level if auto send is configured for the template
     * and the level is still to be sent.
     */
    public void sendApprovalPostEditorUpdate(Long requestId, Long templateId, Long requesterId) throws Exception{
        if(ServiceCatalogUtil.getInstance().autoSendApprovalNotification(templateId,null,requesterId)){
            Criteria levelValCrit = new Criteria(Column.getColumn("ApprovalLevel", "level"), 1, 0);
            // Reads the request's level-1 row. Its first status and id decide whether a
            // first-level notification is still pending.
            DataObject approvalLevelsDO = getRequestApprovalLevelsDO(requestId,levelValCrit,true);
            // The notification is sent only while level 1 is still in the to-be-sent state. A
            // level already sent or acted on during editing is left alone.
            if(MultiLevelApprovalUtil.to_be_sent.equals((Long) approvalLevelsDO.getFirstValue("ApprovalLevel","status_id"))){
                logger.log(Level.INFO,"invoking internal API call to send approval notification after editor operation.");
                sendApprovalNotification(requestId,(Long) approvalLevelsDO.getFirstValue("ApprovalLevel","id"),null,true,true,ServiceDeskUtil.getInstance().getSystemUser(),null);
            }
        }
    }

    /**
     * A level can be deleted only while none of its non-deleted approvals has been approved or
     * denied. Any such approval found in the query blocks the delete.
     */
    public boolean canDeleteApprovalLevel(Long requestId, Long levelId) throws Exception{
        Criteria crit = new Criteria(Column.getColumn("ApprovalDetails", "STATUSID"), new Long[]{MultiLevelApprovalUtil.approved, MultiLevelApprovalUtil.denied}, 8);
        crit = crit.and(new Criteria(Column.getColumn("ApprovalLevel", "id"), levelId, 0));
        DataObject requestApprovalsDO = getRequestApprovalsDO(requestId, crit);
        return !(requestApprovalsDO.containsTable("ApprovalDetails"));
    }

    /**
     * Writes the add history for the new level's approvals. When the added level is current on a
     * service request, the request's approval status becomes to-be-sent, unless auto-send is on
     * and no editor is active.
     */
    public void postApprovalLevelAdd(Long requestId, JSONObject addedApprovalLevel, APIRequest apiRequest) throws Exception{
        JSONArray approvals = addedApprovalLevel.optJSONArray("approvals");
        RequestDetailsBean detailsBean = getRequestDetailsBean(requestId);
        addHistoryForApprovalAddition(requestId,approvals,apiRequest);
        if(addedApprovalLevel.getBoolean("is_current") && detailsBean.isServiceRequest()) {
            if (!detailsBean.isAutoSendNotification() || WorkOrderAPIUtil.EDITOR_EDITING_STATUS.ACTIVE.val() == detailsBean.getEditingStatus()) {
                updateRequestApprovalStatus(requestId, MultiLevelApprovalUtil.to_be_sent);
            }
        }
    }

    /**
     * Runs after a level is removed. With no levels left, the request's approval status is
     * cleared, and on a template change for a service request the approval notifications and
     * approval history are deleted too. Otherwise the last remaining level is checked: an empty
     * one is deleted as well, and an approved current one triggers the overall approved actions.
     */
    public void postApprovalLevelDelete(Long requestId,Long levelId, APIRequest request) throws Exception{
        int approvalLevelCount = MultiLevelApprovalUtil.getInstance().getApprovalLevelCount(requestId,null,"request",request); //Get count without search criterion
        if(approvalLevelCount == 0){
            updateRequestApprovalStatus(requestId,null);
            Boolean reqTemplateChanged = (Boolean) request.getTransientValue("template_change");
            if(Boolean.TRUE.equals(reqTemplateChanged) && getRequestDetailsBean(requestId).isServiceRequest()){
                // The subquery selects the notification ids linked to this request. It is used as
                // a derived column so the delete can match Notification rows by id without loading
                // them.
                SelectQueryImpl sqImpl = new SelectQueryImpl(Table.getTable("Notify_WorkOrder"));
                sqImpl.setCriteria(new Criteria(Column.getColumn("Notify_WorkOrder","WORKORDERID"),requestId,0));
                sqImpl.addSelectColumn(Column.getColumn("Notify_WorkOrder","NOTIFICATIONID"));
                DerivedColumn column = new DerivedColumn("NOTIFICATIONID",sqImpl);
                Criteria delCri = new Criteria(Column.getColumn("Notification","NOTIFICATIONID"),column,8);
                // Only approval-related notification types, REQ_APPROVAL or APPR_NOT, are removed;
                // other notifications of the request stay.
                Criteria req_Approval_CRIT = new Criteria(Column.getColumn("Notification","NOTIFICATIONTYPE"),"REQ_APPROVAL",0);
                req_Approval_CRIT = req_Approval_CRIT.or(new Criteria(Column.getColumn("Notification","NOTIFICATIONTYPE"),"APPR_NOT",0));
                delCri = delCri.and(req_Approval_CRIT);
                DataAccessUtil.getInstance().delete(delCri);
                Criteria delWOHCri = new Criteria(Column.getColumn("WorkOrderHistory","WORKORDERID"),requestId,0);
                // History rows for the operations REQAPPROVAL, Approve and Reject are deleted, so
                // the history no longer shows approvals from the old template.
                delWOHCri = delWOHCri.and(new Criteria(Column.getColumn("WorkOrderHistory","OPERATION"),new Object[]{"REQAPPROVAL", "Approve", "Reject"},8));
                DataAccessUtil.getInstance().delete(delWOHCri);
            }
        }
        else{
            JSONObject searchCriteria = MultiLevelApprovalUtil.getInstance().getSearchCriteria("deleted",false,"=");
            // The last level is fetched with a filter on its deleted flag set to false, so the
            // level just removed is not returned.
            JSONObject lastApprovalLevelJson = MultiLevelApprovalUtil.getInstance().getLastApprovalLevelAPI(requestId,"request",null,request,searchCriteria);
            final Long lastApprovalLevelId = lastApprovalLevelJson.getJSONObject("approval_level").getLong("id");
            final JSONArray approvalsJSONArray = lastApprovalLevelJson.optJSONArray("approval");
            if(approvalsJSONArray.isEmpty()){
                deleteApprovalLevel(requestId,lastApprovalLevelId,null);
            }
            else{
                //If the last level is the current one and it is approved, run the overall approval post actions.
                if(getCurrentApprovalLevelId(requestId).equals(lastApprovalLevelId) && MultiLevelApprovalUtil.approved.equals(lastApprovalLevelJson.getJSONObject("approval_level").getJSONObject("status").getLong("id"))){
                    overAllRequestApprovalPostActions(request,requestId, approvalsJSONArray, lastApprovalLevelId,MultiLevelApprovalUtil.approved);
                }
            }
        }
    }

    /**
     * Runs once the whole approval chain is decided. It sets the request approval status first,
     * then optionally notifies the requester, then runs the status-specific follow-up.
     * Notification errors are logged and swallowed, so a failed mail never blocks the status
     * change or the follow-up.
     */
    public void overAllRequestApprovalPostActions(APIRequest apiRequest, Long requestId,JSONArray levelApprovals, Long levelID, Long requestApprstatusId) throws Exception{
        RequestMLAUtil.getInstance().updateRequestApprovalStatus(requestId, requestApprstatusId);
        try {
            boolean notifyReqOnRequestApprOrReject = NotificationUtil.getInstance().isNotificationEnabled("NotifyReqOnRequestApproveOrReject");
            if(notifyReqOnRequestApprOrReject){
                // The approval to report is taken from the transient UPDATED_APPROVAL_OBJECT when
                // the triggering call set it. Otherwise it is the most recently actioned one in
                // levelApprovals, or failing that, one fetched by API for the level.
                JSONObject lastActionapproval = (JSONObject) apiRequest.getTransientValue("UPDATED_APPROVAL_OBJECT");
                if(lastActionapproval == null){
                    if(levelApprovals != null){
                        lastActionapproval = RequestMLAUtil.getInstance().getLastApprovedApprovalJSON(levelApprovals);
                    }
                    else {
                        lastActionapproval = RequestMLAUtil.getInstance().getLatestActionedApproval(requestId,levelID, null);
                    }
                }
                RequestMLAUtil.getInstance().notifyReqWhenRequestApprOrRejected(requestId, lastActionapproval);
            }
        }catch (Exception e) {
            logger.log(Level.SEVERE,"Exception during NotifyReqOnRequestApproveOrReject:",e);
        }

        // On denial, auto-close is scheduled unless the request is already in a completed status.
        // Resolved is removed from the completed list first, so a resolved request still gets its
        // auto-close time. On approval, work-order approval post actions run instead.
        if(MultiLevelApprovalUtil.denied.equals(requestApprstatusId)){
            ArrayList completedStatusIds = StatusUtil.getInstance().getCompletedStatusIDs();
            Long resolvedID = StatusUtil.getInstance().getStatusID("Resolved",null);
            completedStatusIds.remove(resolvedID);
            Long requestStatus=RequestMLAUtil.getInstance().getRequestDetailsBean(requestId).getStatusId();
            if(!completedStatusIds.contains(requestStatus)) {
                RequestMLAUtil.getInstance().setAutoCloseTimeOnDenial(requestId);
            }
        }
        else if(MultiLevelApprovalUtil.approved.equals(requestApprstatusId)){
            WorkOrderUtil.getInstance().approvalPostActions(requestId);
        }
    }

    /**
     * Records the add history, unless the caller is the system user or the array is empty. It then
     * stamps the request's last update time with the technician-approval action.
     */
    public void postApprovalAdd(Long requestId,JSONArray approvalsArray, APIRequest request) throws Exception{
        addHistoryForApprovalAddition(requestId,approvalsArray,request);
        WorkOrderUtil.getInstance().setLastUpdateTimeInDB(requestId, WorkOrderUtil.WOAction.TECH_APPROVAL);
    }



    /**
     * Reacts to an approval deletion using transient flags that the delete flow set on the
     * request. If the deletion emptied the level, the level is deleted when it was the last one,
     * or a skip history is written when the level counts as approved. If the level counts as
     * approved, the last level triggers the overall approved actions, and otherwise a pending
     * recommendation send goes out for the next level.
     */
    public void postApprovalDelete(Long requestId,Long levelId, APIRequest request) throws Exception {
        Boolean isLevelApproved = (Boolean) request.getTransientValue("isLevelApproved");
        Boolean isLastApprovalLevel = (Boolean) request.getTransientValue("isLastLevel");
        Boolean isEmptyApprovalLevel = (Boolean) request.getTransientValue("isEmptyLevel");
        if (Boolean.TRUE.equals(isEmptyApprovalLevel)) {
            if (Boolean.TRUE.equals(isLastApprovalLevel)) {
                deleteApprovalLevel(requestId, levelId, null);
            }
            else if (Boolean.TRUE.equals(isLevelApproved)){
                String levelName = (String) request.getTransientValue("skipped_level_name");
                RequestMLAUtil.getInstance().addHistoryForSkippedLevel(requestId,levelName,ServiceDeskUtil.getInstance().getUserIdFromAPIContext());
            }
        }
        if (Boolean.TRUE.equals(isLevelApproved)) {
            // isLastApprovalLevel is unboxed here, so this branch expects the flag to be set
            // whenever isLevelApproved is true.
            if (isLastApprovalLevel) { // When the last level is deleted or approved.
                JSONObject searchCriteria = MultiLevelApprovalUtil.getInstance().getSearchCriteria("deleted",false,"=");
                JSONObject lastApprovalLevelJson = MultiLevelApprovalUtil.getInstance().getLastApprovalLevelAPI(requestId,"request",null,request,searchCriteria);
                final Long lastApprovalLevelId = lastApprovalLevelJson.getJSONObject("approval_level").getLong("id");
                final JSONArray approvalsJSONArray = lastApprovalLevelJson.optJSONArray("approval");
                RequestMLAUtil.getInstance().overAllRequestApprovalPostActions(request, requestId,approvalsJSONArray, lastApprovalLevelId,MultiLevelApprovalUtil.approved);
            } else {
                // The recommendation send fires only once per request: the flag is set back to
                // false after the listener has sent the notification for the next level.
                Boolean ispostSendForRecommendation = (Boolean) request.getTransientValue("postSendForRecommendation");
                if(Boolean.TRUE.equals(ispostSendForRecommendation)){
                    Long nextLevelId = (Long) request.getTransientValue("nextLevelId");
                    // The level name and approval count are put on the request for the listener,
                    // which builds the notification from those transient values.
                    request.setTransientValue("level_name",getApprovalLevelName(nextLevelId));
                    request.setTransientValue("count",getInstance().getApprovalCount(nextLevelId));
                    RequestMLAListener.getInstance().postDB(request, null, nextLevelId, requestId, ServiceDeskUtil.getInstance().getSystemUser(), "request", "send_notification", null);
                    request.setTransientValue("postSendForRecommendation", false);
                }
            }
        }
        WorkOrderUtil.getInstance().setLastUpdateTimeInDB(requestId,WorkOrderUtil.WOAction.TECH_APPROVAL);
    }

    /**
     * Recalculates a level's status after an approval was removed. If it matches the existing
     * status, nothing changes and null is returned. A denied result rejects the whole level
     * through the reject action, and an approved result makes no level update here. Any other
     * status is written to the level and to the request. The calculated status is returned so the
     * caller can run approval follow-ups.
     */
    public Long updateLevelPostApprovalDeletion(Long requestId, Long approvalLevelId, String configuredRule, Long existingLevelStatusId) throws Exception{
        Long calculatedLevelStatusId = calculateApprovalLevelStatus(approvalLevelId,configuredRule);
        if(existingLevelStatusId.equals(calculatedLevelStatusId)){
            return null;
        }
        if(MultiLevelApprovalUtil.approved.equals(calculatedLevelStatusId)){
            //No level update here for an approved level.
        }
        else if(MultiLevelApprovalUtil.denied.equals(calculatedLevelStatusId)){
            String operation = "reject";
            String levelMessage = getApprovalLevelActionComment(operation);
            logger.log(Level.INFO, "invoking internal API call to auto approve/reject approval Level after approval deletion.");
            takeApprovalLevelAction(requestId,approvalLevelId,operation,levelMessage);
        }
        else{
            JSONObject approvalLevelUpdateJson = new JSONObject();
            JSONObject userJson = new JSONObject();
            userJson.put("id",ServiceDeskUtil.getInstance().getSystemUser());
            approvalLevelUpdateJson.put("action_taken_by",userJson);
            approvalLevelUpdateJson.put("action_taken_on",System.currentTimeMillis());
            approvalLevelUpdateJson.put("status",new JSONObject().put("id", calculatedLevelStatusId));
            logger.log(Level.INFO, "invoking internal API call to update approval Level status after approval deletion.");
            updateApprovalLevel(requestId,approvalLevelId,approvalLevelUpdateJson);
            RequestMLAUtil.getInstance().updateRequestApprovalStatus(requestId,calculatedLevelStatusId);
        }
        return calculatedLevelStatusId;
    }

    /**
     * Derives a level status from the counts of its non-deleted approvals under the level's rule.
     * Examples: "anyone" with 1 approved and 2 pending gives approved. "all" with 1 rejected and 2
     * approved gives denied. "all" with 2 approved and 1 to-be-sent gives to-be-sent.
     * "first_response" checks approved before rejected. A level with no approvals, or an
     * unrecognised rule, stays approved.
     */
    public Long calculateApprovalLevelStatus(Long approvalLevelId, String configuredRule) throws Exception{
        Long approvalLevelStatus = MultiLevelApprovalUtil.approved;

        HashMap statusToApprovalsCount = getStatusToApprovalsCountMap(approvalLevelId);
        // The casts cannot fail on a missing key, because getStatusToApprovalsCountMap puts all
        // five status keys, with zero counts when no approval matches.
        int toBeSentCount = (int)statusToApprovalsCount.get(MultiLevelApprovalUtil.to_be_sent);
        int pendingCount = (int)statusToApprovalsCount.get(MultiLevelApprovalUtil.pending);
        int pendingClarificationCount = (int)statusToApprovalsCount.get(MultiLevelApprovalUtil.pending_clarification);
        int rejectedCount =(int) statusToApprovalsCount.get(MultiLevelApprovalUtil.denied);
        int approvedCount =(int) statusToApprovalsCount.get(MultiLevelApprovalUtil.approved);
        if("anyone".equals(configuredRule)){
            if(approvedCount > 0){
                approvalLevelStatus = MultiLevelApprovalUtil.approved;
            }
            else if (pendingClarificationCount > 0) {
                approvalLevelStatus = MultiLevelApprovalUtil.pending_clarification;
            } else if (pendingCount > 0) {
                approvalLevelStatus = MultiLevelApprovalUtil.pending;
            } else if (toBeSentCount > 0) {
                approvalLevelStatus = MultiLevelApprovalUtil.to_be_sent;
            } else if (rejectedCount > 0) {
                approvalLevelStatus = MultiLevelApprovalUtil.denied;
            }
        }

        else if("all".equals(configuredRule)){
            if(rejectedCount > 0){
                approvalLevelStatus = MultiLevelApprovalUtil.denied;
            }
            else if (pendingClarificationCount > 0){
                approvalLevelStatus = MultiLevelApprovalUtil.pending_clarification;
            }
            else if (pendingCount > 0){
                approvalLevelStatus = MultiLevelApprovalUtil.pending;
            }
            else if (toBeSentCount > 0){
                approvalLevelStatus = MultiLevelApprovalUtil.to_be_sent;
            }
            else if(approvedCount > 0){
                approvalLevelStatus = MultiLevelApprovalUtil.approved;
            }

        }

        else if("first_response".equals(configuredRule)){
            if(approvedCount > 0){
                approvalLevelStatus = MultiLevelApprovalUtil.approved;
            }
            else if(rejectedCount > 0){
                approvalLevelStatus = MultiLevelApprovalUtil.denied;
            }
            else if (pendingClarificationCount > 0){
                approvalLevelStatus = MultiLevelApprovalUtil.pending_clarification;
            }
            else if (pendingCount > 0){
                approvalLevelStatus = MultiLevelApprovalUtil.pending;
            }
            else if (toBeSentCount >0 ){
                approvalLevelStatus = MultiLevelApprovalUtil.to_be_sent;
            }

        }
        return approvalLevelStatus;
    }

    //canAutoApproveLevel happens only for ANY,ALL and FIRST response rules..
    public boolean canAutoApproveLevel(Long actionedApprovalId , String configuredRule, Long approvalStatusId, JSONObject levelWithApprovals, int totalApprovalCount) throws Exception{
        boolean canAutoApproveLevel = false;

        if(MultiLevelApprovalUtil.approved.equals(approvalStatusId)){
            if("anyone".equals(configuredRule) || "first_response".equals(configuredRule)){
                canAutoApproveLevel = true;
            }

            else if("all".equals(configuredRule)){
                int approvedCount = 1; //For actioned approval
                JSONArray approvalsArray = levelWithApprovals.optJSONArray("approvals");
                for(int index=0; index < approvalsArray.length() ; index++){
                    JSONObject approval = approvalsArray.getJSONObject(index);
                    if(!approval.getBoolean("deleted") && MultiLevelApprovalUtil.approved.equals(approval.getJSONObject("status").getLong("id"))){
                        approvedCount++;
                    }
                }
                canAutoApproveLevel = (totalApprovalCount == approvedCount);
            }
        }
        return canAutoApproveLevel;
    }

    /**
     * Adjusts a level after one approval was approved or rejected. Under "all", an approve that
     * leaves only to-be-sent approvals, with nothing pending, returns the level to to-be-sent. A
     * reject under "first_response" or "all" rejects the level at once. Under "anyone", a reject
     * matters only once nothing is pending: leftovers to be sent move the level to to-be-sent,
     * otherwise the level is rejected.
     */
    public void updateLevelPostApprovalAction(Long requestId, Long approvalLevelId,  String configuredRule, Long approvalStatusId) throws Exception{
        String operation = null;
        Long newApprStatusId = null;
        HashMap statusToApprovalsCount = getStatusToApprovalsCountMap(approvalLevelId);
        int toBeSentCount = (int)statusToApprovalsCount.get(MultiLevelApprovalUtil.to_be_sent);
        int pendingCount = (int)statusToApprovalsCount.get(MultiLevelApprovalUtil.pending);
        int pendingClarificationCount = (int)statusToApprovalsCount.get(MultiLevelApprovalUtil.pending_clarification);
        int rejectedCount =(int) statusToApprovalsCount.get(MultiLevelApprovalUtil.denied);
        if(MultiLevelApprovalUtil.approved.equals(approvalStatusId)) {
            if("all".equals(configuredRule) && toBeSentCount > 0 && pendingCount == 0 && pendingClarificationCount == 0) {
                newApprStatusId = MultiLevelApprovalUtil.to_be_sent;
            }
        }
        else if(MultiLevelApprovalUtil.denied.equals(approvalStatusId)){
            if("first_response".equals(configuredRule) || "all".equals(configuredRule)){
                operation = "reject";
            }
            else if("anyone".equals(configuredRule) && pendingCount == 0 && pendingClarificationCount == 0){
                if(toBeSentCount > 0){
                    newApprStatusId = MultiLevelApprovalUtil.to_be_sent;
                }
                else if(rejectedCount > 0) {
                    operation = "reject";
                }
            }
        }
        // A reject goes through the level's reject action, which carries its own follow-ups. A
        // plain status change is written directly and mirrored onto the request's approval status.
        if(operation != null){
            // Reject the whole level with the level action comment.
            String levelAutoApproveMsg = getApprovalLevelActionComment(operation);
            logger.log(Level.INFO, "invoking internal API call to reject approval Level after approval is rejected.");
            takeApprovalLevelAction(requestId, approvalLevelId, operation, levelAutoApproveMsg);
        }

        else if(newApprStatusId != null){
            JSONObject approvalLevelUpdateJson = new JSONObject();
            JSONObject userJson = new JSONObject();
            userJson.put("id", ServiceDeskUtil.getInstance().getSystemUser());
            approvalLevelUpdateJson.put("action_taken_by", userJson);
            approvalLevelUpdateJson.put("action_taken_on", System.currentTimeMillis());
            approvalLevelUpdateJson.put("status", new JSONObject().put("id", newApprStatusId));
            logger.log(Level.INFO, "invoking internal API call to update approval Level status after approval is approved/rejected.");
            updateApprovalLevel(requestId, approvalLevelId, approvalLevelUpdateJson);
            RequestMLAUtil.getInstance().updateRequestApprovalStatus(requestId, newApprStatusId);
        }
    }

    /**
     * Counts the approvals of one level by status. Any status other than approved, denied, pending
     * or pending clarification is counted as to-be-sent. All five keys are always put, holding
     * Integer counts that are zero when nothing matches.
     */
    private HashMap getStatusToApprovalsCountMap(Long levelId) throws Exception {
        DataObject levelApprovalsDO = getApprovalsInLevel(levelId);
        HashMap statusToApprovalCountMap = new HashMap();
        int toBeSentCount = 0;
        int pendingCount = 0;
        int approvedCount = 0;
        int rejectedCount = 0;
        int pendingClarificationCount = 0;
        if (levelApprovalsDO.containsTable("ApprovalDetails")) {
            Iterator approvalIter = levelApprovalsDO.getRows("ApprovalDetails");
            while (approvalIter.hasNext()) {
                Row approvalRow = (Row) approvalIter.next();
                Long approvalStatus = approvalRow.getLong("STATUSID");
                if (MultiLevelApprovalUtil.approved.equals(approvalStatus)){
                    approvedCount++;
                }
                else if (MultiLevelApprovalUtil.denied.equals(approvalStatus)){
                    rejectedCount++;
                }
                else if (MultiLevelApprovalUtil.pending.equals(approvalStatus)){
                    pendingCount++;
                }
                else if (MultiLevelApprovalUtil.pending_clarification.equals(approvalStatus)){
                    pendingClarificationCount++;
                }
                else {
                    toBeSentCount++;
                }
            }
        }
        statusToApprovalCountMap.put(MultiLevelApprovalUtil.approved, approvedCount);
        statusToApprovalCountMap.put(MultiLevelApprovalUtil.denied, rejectedCount);
        statusToApprovalCountMap.put(MultiLevelApprovalUtil.pending, pendingCount);
        statusToApprovalCountMap.put(MultiLevelApprovalUtil.to_be_sent, toBeSentCount);
        statusToApprovalCountMap.put(MultiLevelApprovalUtil.pending_clarification, pendingClarificationCount);

        return statusToApprovalCountMap;
    }

    /**
     * Schedules closing of a denied request from the CLOSE_REQUEST_ON_DENIAL settings. With 0 days
     * and 0 hours the request is handed to immediate auto-close. Otherwise the delay is turned
     * into a due time from now using the SLA escalation calculation for the request's site. That
     * time is stored as AUTOCLOSETIME, with CLOSEDBYDENIAL set to true.
     */
    public void setAutoCloseTimeOnDenial(Long woID) throws Exception{
        RequestDetailsBean reqDetailsBean = getRequestDetailsBean(woID);
        Long days=Long.parseLong(ServiceDeskUtil.getInstance().getGlobalConfigParamValue("CLOSE_REQUEST_ON_DENIAL", "CLOSE_DELAY_DAYS").toString());
        Long hours=Long.parseLong(ServiceDeskUtil.getInstance().getGlobalConfigParamValue("CLOSE_REQUEST_ON_DENIAL", "CLOSE_DELAY_HOURS").toString());
        if(days==0&&hours==0){
            WorkOrderUtil.getInstance().handleAutoClose(woID,"CloseDeniedRequests");
        }
        else {
            HashMap escalateHashMap = new HashMap();
            escalateHashMap.put("escAfterDays", days);
            escalateHashMap.put("escAfterHrs", hours);
            escalateHashMap.put("escAfterMins", 0l);
            Long siteId = reqDetailsBean.getSiteId();
            Long ctime = WorkOrderTimerUtil.getInstance().getSLAEscalationNotificationTime(escalateHashMap, Long.valueOf(System.currentTimeMillis()), siteId,false);
            UpdateQuery updateQuery = new UpdateQueryImpl("WorkOrder");
            updateQuery.setCriteria(new Criteria(Column.getColumn("WorkOrder","WORKORDERID"),woID,0));
            updateQuery.setUpdateColumn("AUTOCLOSETIME",ctime);
            updateQuery.setUpdateColumn("CLOSEDBYDENIAL",true);
            DataAccessUtil.getInstance().update(updateQuery);
        }
    }

    /**
     * Pushes an approval status onto the request through an internal update API call made as the
     * system user. The call is skipped when the status equals the cached current status. A null
     * status always goes through, which clears it. A current API request must be present, because
     * its skipCustomTrigger flag and operation are read. A failed update throws a
     * ServiceDeskException carrying the API message and status code.
     */
    public void updateRequestApprovalStatus(Long requestId, Long approvalStatus) throws Exception {
        final APIRequest apiReq = APIContext.getAPIRequest();
        //Request details are cached through getRequestDetailsBean so that later lookups in this API request reuse them.
        RequestDetailsBean reqDetailsBean = getRequestDetailsBean(requestId);
        Long existingWoApprStatusId = null;
        if(reqDetailsBean != null){
            existingWoApprStatusId = reqDetailsBean.getRequestApprStatusId();
        }
        if(approvalStatus == null || !(approvalStatus.equals(existingWoApprStatusId))){
            final WorkOrder woBean = (WorkOrder) EntityBeanObject.getNewBeanObject(Entity.getByName("request"));
            woBean.setWorkOrderID(requestId);
            // Only the approval_status reference is set on the bean. The transient object skips
            // the service-module and mandatory-field checks, so the internal update does not fail
            // on unrelated template rules.
            woBean.setReferEntityID("approval_status", "sdp_approval_status", approvalStatus);
            WorkOrderTransientObject woTransObj = new WorkOrderTransientObject();
            woTransObj.setSkipServiceModuleEnabledCheck(true);
            woTransObj.setSkipTemplateMandatoryFieldsCheck(true);
            woTransObj.setSkipCustomTrigger(Boolean.TRUE.equals(apiReq.getTransientValue("skipCustomTrigger")));
            HashMap woTrans = new HashMap();
            woTrans.put("WORKORDER_TRANSIENT_OBJECT", woTransObj);
            EntityInternalEvent event = null;
            // Each known status maps to an internal workflow event set on the transient object, so
            // workflow rules can react. A null or unrecognised status sends the update without an
            // event.
            if(MultiLevelApprovalUtil.to_be_sent.equals(approvalStatus)){
                event = WorkOrderAPIUtil.INTERNAL_OPERATIONS.APPR_STATUS_UPDATE_TO_BE_SENT;
            }
            else if(MultiLevelApprovalUtil.pending.equals(approvalStatus)){
                event = WorkOrderAPIUtil.INTERNAL_OPERATIONS.APPR_STATUS_UPDATE_PENDING_APPROVAL;
            }
            else if(MultiLevelApprovalUtil.pending_clarification.equals(approvalStatus)){
                event = WorkOrderAPIUtil.INTERNAL_OPERATIONS.APPR_STATUS_UPDATE_PENDING_CLARIFICATION;
            }
            else if(MultiLevelApprovalUtil.approved.equals(approvalStatus)){
                event = WorkOrderAPIUtil.INTERNAL_OPERATIONS.APPR_STATUS_UPDATE_APPROVED;
            }
            else if(MultiLevelApprovalUtil.denied.equals(approvalStatus)){
                event = WorkOrderAPIUtil.INTERNAL_OPERATIONS.APPR_STATUS_UPDATE_REJECTED;
            }
            if(event != null){
                woTrans = WorkFlowRuleUtil.setInternalEventInTransientObject(event,woTrans);
            }
            APIRequest apiRequest = SDPAPIUtil.invokeUpdateAPI("request", woBean.getWorkOrderID(), null , woBean, HdServiceDeskUtil.getInstance().getSystemUser(), true, true, false, false, woTrans, false, false);
            logger.log(Level.INFO,"INTERNAL:: Update Approval Status. Status: {0}",apiRequest.er.getFinalStatus());
            if(apiRequest.er.getFinalStatus().equals(MessageType.FAILED)) {
                JSONObject errMsg = WorkOrderAPIUtil.getInstance().getMessageObjectForAPIFailure(apiRequest);
                logger.log(Level.SEVERE, "Request Approval Status Update Failed for the following reason : {0}", errMsg);
                String failureMessage = errMsg.optString("message");
                int errorCode = errMsg.getInt("status_code");
                ServiceDeskException sde = new ServiceDeskException(failureMessage);
                sde.setErrorCode(errorCode);
                throw sde;
            }
            // The cached bean is refreshed from the updated WorkOrder, so later reads in the same
            // API request see the new approval status without another query.
            if(reqDetailsBean != null){
                reqDetailsBean.updateRequestDetailsBean((WorkOrder)apiRequest.er.getData());
            }

            // Pending approval stops the request timer. Any other status restarts it, but only
            // when the outer API operation is a delete or an update. The reason given is a
            // delete-approval or send-approval operation, matching that outer operation.
            if(MultiLevelApprovalUtil.pending.equals(approvalStatus)) {
                WorkOrderUtil.getInstance().stopTimer(requestId);
            } else if (apiReq.operation.equals(EntityOperation.DELETE) || apiReq.operation.equals(EntityOperation.UPDATE)){
                WorkOrderUtil.getInstance().startTimer(requestId, (apiReq.operation.equals(EntityOperation.DELETE)) ? WorkOrderAPIUtil.INTERNAL_OPERATIONS.DELETE_APPROVAL : WorkOrderAPIUtil.INTERNAL_OPERATIONS.SEND_APPROVAL);
            }
        }
    }

    /**
     * Skips history for empty arrays and for system-user calls. The level name comes from the
     * approval_level of the first approval, so all approvals are assumed to share one level.
     */
    private void addHistoryForApprovalAddition(Long requestId, JSONArray approvalsArray, APIRequest request) throws Exception{
        if(approvalsArray.length() > 0 && !(ServiceDeskUtil.getInstance().isSystemUserInAPI())) {
            String levelName = approvalsArray.getJSONObject(0).getJSONObject("approval_level").getString("name");
            addHistoryEntryForApprovalOperation(requestId, levelName, "add", approvalsArray, ServiceDeskUtil.getInstance().getUserIdFromAPIContext(), null, false);
        }
    }

    /**
     * Writes a SKIP_APPROVAL_LEVEL history row whose description is the level name, acted by the
     * given user.
     */
    public void addHistoryForSkippedLevel(Long requestId, String levelName, Long userId) throws Exception{
        DataObject histDao = DataAccessUtil.getInstance().constructDataObject();
        Row hisRow = WorkOrderUtil.getInstance().createHistoryRow(requestId, userId, "SKIP_APPROVAL_LEVEL");
        hisRow.set("DESCRIPTION", levelName);
        histDao.addRow(hisRow);
        DataAccessUtil.getInstance().add(histDao);
    }

    /**
     * Builds a comma-separated list of approver labels and writes history for the given operation.
     * A label is the user name, with " ( On-Behalf-Of name )" appended when an obo_approver is
     * present, or the org role name, or the email. Two approvals, user A on behalf of B and a role
     * R, give "A ( On-Behalf-Of B ),R".
     */
    public void addHistoryEntryForApprovalOperation(Long requestId, String levelName, String operation, JSONArray approvals,Long userId,String contentToAppend, boolean isFromZia) throws Exception{
        StringBuilder historyStr = new StringBuilder();
        if(approvals!=null) {
            for (int index = 0; index < approvals.length(); index++) {
                JSONObject approvalJSON = approvals.getJSONObject(index);
                JSONObject approverJSON = approvalJSON.optJSONObject("approver");
                JSONObject orgRoleJSON = approvalJSON.optJSONObject("org_role");
                StringBuilder approverName = new StringBuilder();
                if (approverJSON != null) {
                    Long approverId = approverJSON.optLong("id");
                    approverName.append(ServiceDeskUtil.getInstance().getUserName(approverId));
                    Long orginalApproverId = null;
                    JSONObject oboApprover = approvalJSON.optJSONObject("obo_approver");
                    if (oboApprover != null) {
                        orginalApproverId = oboApprover.getLong("id");
                    }
                    if (orginalApproverId != null) {
                        approverName.append(" ( On-Behalf-Of ").append(ServiceDeskUtil.getInstance().getUserName(orginalApproverId)).append(" )");
                    }
                } else if (orgRoleJSON != null) {
                    approverName.append(orgRoleJSON.getString("name"));
                } else {
                    approverName.append(approvalJSON.optString("email"));
                }
                historyStr.append(approverName).append(",");
            }
        }
        // The trailing comma is removed. With no labels the content is null, and when
        // contentToAppend is also null no history is written at all.
        String historyContent = historyStr.length() > 0 ? historyStr.deleteCharAt(historyStr.length() - 1).toString() : null;
        if(historyContent != null || contentToAppend != null) {
            DataObject histDao = DataAccessUtil.getInstance().constructDataObject();
            // The add operation always records the calling API user, not the userId argument.
            // Level name and approver list are stored as HTML-encoded diff rows.
            if("add".equals(operation)) {
                Row histRow = WorkOrderUtil.getInstance().createHistoryRow(requestId, ServiceDeskUtil.getInstance().getUserIdFromAPIContext(), "ADDREQAPPROVAL");
                histDao.addRow(histRow);
                Object histId = histRow.get("HISTORYID");
                Row histDiffRow = WorkOrderUtil.getInstance().createHistoryDiffRow(histId, "APPR_LEVEL", null, XSSEncoder.getInstance().encodeHTML(levelName));
                histDao.addRow(histDiffRow);
                histDiffRow = WorkOrderUtil.getInstance().createHistoryDiffRow(histId, "APPR_TO", null, XSSEncoder.getInstance().encodeHTML(historyContent));
                histDao.addRow(histDiffRow);
            }
            else if("delete".equals(operation)) {
                Row hisRow = WorkOrderUtil.getInstance().createHistoryRow(requestId, userId, "DELETEAPPROVAL");
                hisRow.set("DESCRIPTION", XSSEncoder.getInstance().encodeHTML(historyContent));
                histDao.addRow(hisRow);
            }
            else if("approve".equalsIgnoreCase(operation) || "reject".equalsIgnoreCase(operation)){
                Row hisRow = WorkOrderUtil.getInstance().createHistoryRow(requestId,userId,operation);
                hisRow.set("DESCRIPTION",contentToAppend);
                histDao.addRow(hisRow);
                if(isFromZia && hisRow.get("HISTORYID") != null){
                    Row hisDiffRow = WorkOrderUtil.getInstance().createHistoryDiffRow(hisRow.get("HISTORYID"),"APPROVED_BY_EMAIL",null,"Zia");
                    histDao.addRow(hisDiffRow);
                }
            }
            else{
                Row histRow = WorkOrderUtil.getInstance().createHistoryRow(requestId, userId, operation);
                histDao.addRow(histRow);
                if(historyContent != null && contentToAppend != null){
                    historyContent += "," + contentToAppend;
                }
                else if(contentToAppend != null){
                    historyContent = contentToAppend;
                }
                Object histId = histRow.get("HISTORYID");
                Row histDiffRow = WorkOrderUtil.getInstance().createHistoryDiffRow(histId, "APPR_LEVEL", null, XSSEncoder.getInstance().encodeHTML(levelName));
                histDao.addRow(histDiffRow);
                histDiffRow = WorkOrderUtil.getInstance().createHistoryDiffRow(histId, "APPR_TO", null, XSSEncoder.getInstance().encodeHTML(historyContent));
                histDao.addRow(histDiffRow);
                if(contentToAppend != null) {
                    histDiffRow = WorkOrderUtil.getInstance().createHistoryDiffRow(histId, "APPR_MAILFAILEDTO", null, XSSEncoder.getInstance().encodeHTML(contentToAppend));
                    histDao.addRow(histDiffRow);
                }
            }
            DataAccessUtil.getInstance().add(histDao);
        }
    }

    /**
     * Same pruning as in addServiceApproval, but the history row is saved at once instead of being
     * batched. The array passed in is changed in place.
     */
    public void addHistoryForInvalidApprovers(Long requestId, JSONArray approvalsArray, boolean fromTemplateWorkflow, boolean addHistoryAsUser) throws Exception{
        Row hisRow = handleAndGetHisRow(requestId, approvalsArray, fromTemplateWorkflow, addHistoryAsUser);
        if(hisRow!=null){
            DataObject hisdaob=DataAccessUtil.getInstance().constructDataObject();
            hisdaob.addRow(hisRow);
            DataAccessUtil.getInstance().add(hisdaob);
        }
    }

    /**
     * Resolves each approval to a user id: directly, by email, by name, or for an org role through
     * the user the role maps to for this request's user and queue. Unresolved entries are removed
     * only outside template workflow. Resolved ones are removed and recorded when restricted as
     * self-approvers, when not in the allowed service-approver list, or, outside template
     * workflow, when the user has no email.
     */
    private Row handleAndGetHisRow(Long requestId, JSONArray approvalsArray, boolean fromTemplateWorkflow, boolean addHistoryAsUser) throws Exception{
        Row hisRow = null;
        ArrayList<String> invalidApproversEmail = new ArrayList<>();
        Long userIdForOrgRoles = RequestMLAListener.getInstance().getUserIdForOrgRoles(null, null, requestId, null);
        Long queueIdForOrgRoles = RequestMLAListener.getInstance().getQueueIdForOrgRoles(null, null, requestId);
        ArrayList<Long> restrictedApprovers = getRestrictedApprovers(requestId);
        Set<Long> allowedApproversList = null;
        // Only the "srapprovers" restriction type builds an allowed list. That check applies to
        // user approvals only, because it also requires userJson, so org roles pass it.
        String restrictionType = GlobalConfigUtil.getInstance().getGlobalConfigValue("RestrictionType", "ApprovalRestriction");
        if("srapprovers".equals(restrictionType)){
            allowedApproversList = ServiceTemplateUtil.getInstance().getServiceApproversList();
        }
        for (int index=0;index<approvalsArray.length();index++) {
            JSONObject approvalJson = approvalsArray.getJSONObject(index);
            JSONObject userJson = approvalJson.optJSONObject("approver");
            JSONObject orgRoleJson = approvalJson.optJSONObject("org_role");
            Long approverToAdd = null;
            if(userJson != null) {
                if(userJson.has("id")) {
                    approverToAdd = userJson.getLong("id");
                }
                else if(userJson.has("email_id")) {
                    approverToAdd = ServiceDeskUtil.getInstance().getUserIdForMail(userJson.getString("email_id"));
                }
                else if(userJson.has("name")) {
                    approverToAdd = ServiceDeskUtil.getInstance().getUserIdForName(userJson.getString("name"));
                }
            }
            else if(orgRoleJson != null){
                Long orgRoleId = orgRoleJson.getLong("id");
                ArrayList<Long> orgRoleList = new ArrayList<>();
                orgRoleList.add(orgRoleId);
                HashMap roleVsUserMap = ApprovalListener.getInstance().getUserIdforOrgRole(orgRoleList, userIdForOrgRoles, queueIdForOrgRoles);
                approverToAdd = ((Long) roleVsUserMap.get(orgRoleId));
            }

            if(approverToAdd == null && !fromTemplateWorkflow) {
                // Stepping index back after remove keeps the loop on the element that moved into
                // the freed slot, so no entry is skipped.
                approvalsArray.remove(index);
                index--;
            }
            else{
                String emailAddress = ServiceDeskUtil.getInstance().getUserEMailID(approverToAdd);
                // Restricted, not allowed or (outside template workflow) mail-less approvers are removed and recorded in history.
                if(approverToAdd != null && (restrictedApprovers.contains(approverToAdd)
                        || (allowedApproversList != null && !allowedApproversList.contains(approverToAdd) && userJson != null ) || (!fromTemplateWorkflow && emailAddress == null))){
                    // Users without an email are recorded by name, so the history always has a
                    // readable label for each removed approver.
                    if(emailAddress == null){
                        emailAddress = ServiceDeskUtil.getInstance().getUserName(approverToAdd);
                    }
                    invalidApproversEmail.add(emailAddress);
                    approvalsArray.remove(index);
                    index--;
                }
            }
        }

        if(!invalidApproversEmail.isEmpty()) {
            Long userId;
            if(addHistoryAsUser) {
                userId = ServiceDeskUtil.getInstance().getUserIdFromAPIContext();
            }
            else {
                userId=ServiceDeskUtil.getInstance().getSystemUser();
            }
            hisRow = WorkOrderUtil.getInstance().createHistoryRow(requestId, userId, "REQAPPROVALERROR");
            hisRow.set("DESCRIPTION", invalidApproversEmail.toString());
        }
        return hisRow;
    }

    /**
     * Writes one REQAPPROVALERROR history row for a single invalid approver, acted by the calling
     * API user.
     */
    public void addHistoryForInvalidApprover(Long requestId,String invalidApproverEmail) throws Exception {
        Row hisRow=WorkOrderUtil.getInstance().createHistoryRow(requestId, ServiceDeskUtil.getInstance().getUserIdFromAPIContext(), "REQAPPROVALERROR");
        hisRow.set("DESCRIPTION", invalidApproverEmail);
        DataObject hisdaob=DataAccessUtil.getInstance().constructDataObject();
        hisdaob.addRow(hisRow);
        DataAccessUtil.getInstance().add(hisdaob);
    }

    /**
     * Joins the array's string values with commas, ["a","b"] giving "a,b". An empty array or null
     * gives the empty string.
     */
    public String getJSONArrayAsString(JSONArray jsonarr) throws Exception{
        String result = "";
        if(jsonarr !=null){
            StringBuilder builder = new StringBuilder();
            for(int index=0;index<jsonarr.length(); index++) {
                builder.append(jsonarr.getString(index)).append(",");
            }
            if(builder.length() > 0) {
                result = builder.deleteCharAt(builder.length()-1).toString();
            }
        }
        return result;
    }

    /**
     * Lists users who may not approve this request. When self-approval is allowed, the list is
     * empty. Otherwise it holds the logged-in user, when there is one, the requester, and the
     * on-behalf-of user, when set. The list can contain the same id twice when these coincide.
     */
    public ArrayList getRestrictedApprovers(Long woID) throws Exception{
        ArrayList restrictedApprovers = new ArrayList<>();
        if((ServiceDeskUtil.getInstance().getGlobalConfigParamValueAsBooleanLiteral("ApprovalRestriction", "AllowSelfApproval"))){
            return restrictedApprovers;
        }
        Long loggedInTech=ServiceDeskUtil.getInstance().getUserIdFromAPIContext();
        if(loggedInTech != null) {
            restrictedApprovers.add(loggedInTech);
        }
        RequestDetailsBean reqDetailsBean = getRequestDetailsBean(woID);
        restrictedApprovers.add(reqDetailsBean.getRequesterId());
        if(reqDetailsBean.getOboId() != null ){
            restrictedApprovers.add(reqDetailsBean.getOboId());
        }
        return restrictedApprovers;
    }

    /**
     * Sends the ApproveAction_Request notification, with the approval JSON passed as
     * approval_details for placeholder replacement.
     */
    public void notifyOnApprovalAction(long requestId, JSONObject approval) throws Exception {
        Map<String, Object> inputData = new HashMap<>();
        inputData.put("approval_details", approval);
        WorkOrderAPIUtil.getInstance().sendNotificationUsingAPI(null, inputData, Long.valueOf(requestId), null, "ApproveAction_Request", null);
    }

    /**
     * Same mechanism as notifyOnApprovalAction, with the NotifyReqOnRequestApproveOrReject type
     * used once the whole request is decided.
     */
    public void notifyReqWhenRequestApprOrRejected(long requestId, JSONObject approval) throws Exception {
        Map<String, Object> inputData = new HashMap<>();
        inputData.put("approval_details", approval);
        WorkOrderAPIUtil.getInstance().sendNotificationUsingAPI(null, inputData, Long.valueOf(requestId), null, "NotifyReqOnRequestApproveOrReject", null);
    }

    /**
     * Returns the subject as title and the content as description for the level's approval-request
     * notification. The object is empty when no content row is found.
     */
    public JSONObject getLevelSpecificNotification(Integer level) throws Exception {
        JSONObject notificationContent = new JSONObject();
        Row notifRow = getApprovalNotificationRow(level);
        if (notifRow != null) {
            notificationContent.put("title", notifRow.getString("SUBJECT"));
            notificationContent.put("description", notifRow.getString("CONTENT"));
        }
        return notificationContent;
    }

    /**
     * Maps levels 1 to 5 to their notification type names. getApprovalNotificationRow adds higher
     * levels once a notification of the generated name is found.
     */
    public static Map<Integer, String> apprLevelNotiftypeMap = new HashMap<Integer, String>() {
        {
            put(1, "Approval_Request_Level1");
            put(2, "Approval_Request_Level2");
            put(3, "Approval_Request_Level3");
            put(4, "Approval_Request_Level4");
            put(5, "Approval_Request_Level5");
        }
    };

    /**
     * For a level outside the map, the type name "Approval_Request_Level" plus the level number is
     * tried. For example, level 7 tries "Approval_Request_Level7". If found, the name is cached in
     * the map; otherwise the level 1 notification is used.
     */
    public Row getApprovalNotificationRow(int level) throws Exception{
        String notificationType = apprLevelNotiftypeMap.get(level);
        DataObject dob;
        Row approvalNotificationRow = null;
        if(notificationType == null){
            notificationType = "Approval_Request_Level" + level;
            dob = NotificationUtil.getInstance().getNotificationDetails(notificationType);
            if(dob != null){
                apprLevelNotiftypeMap.put(level,notificationType);
            }
            else{
                dob = NotificationUtil.getInstance().getNotificationDetails(apprLevelNotiftypeMap.get(1));
            }
            approvalNotificationRow = dob.getRow("NotificationContent");
        }

        else {
            dob = NotificationUtil.getInstance().getNotificationDetails(notificationType);
            approvalNotificationRow = dob.getRow("NotificationContent");
        }
        return approvalNotificationRow;
    }

    /**
     * Replaces $-placeholders in a notification body from the approval JSON, depending on the
     * notification type. The request-decided notification fills only $ApproveComments.
     * Approval-action and automation notifications fill sent-on, sent-to, acted-on, status and
     * comments. $ApproverName is filled only for automation. The clarification notification builds
     * $ClarificationLink. Each placeholder is touched only when present in the content.
     */
    public String getReplacedString(String content,JSONObject approval,String notificationType, boolean canEncode) throws Exception{
        Object value=null;
        boolean isApprovalAutomation = notificationType.equals("ApproveIfRequesterIsAppr") || notificationType.equals("ApproveIfAlreadyApproved");
        if(notificationType.equals("NotifyReqOnRequestApproveOrReject")){
            if(content.contains("$ApproveComments")){
                value = approval.isNull("comments")?null:approval.get("comments");
                content = StringUtil.getInstance().replaceNotificationVariable(content, value, "ApproveComments", canEncode);
            }
        } else if(notificationType.equals("ApproveAction_Request") || isApprovalAutomation){
            if(content.contains("$SentOn")) {
                JSONObject sentOn = (JSONObject) approval.get("sent_on");
                value = sentOn.get("display_value");
                content = StringUtil.getInstance().replaceNotificationVariable(content, value, "SentOn", canEncode);
            }
            if(content.contains("$ApprovalSentTo")) {
                JSONObject approver = (JSONObject) approval.get("approver");
                // The sent-to value prefers the approver's email and falls back to the name when
                // email_id is null.
                if(!approver.isNull("email_id")) {
                    value = approver.get("email_id");
                }
                else {
                    value = approver.get("name");
                }
                content = StringUtil.getInstance().replaceNotificationVariable(content, value, "ApprovalSentTo", canEncode);
            }
            if(content.contains("$ActedOn")) {
                JSONObject actedOn = (JSONObject) approval.get("action_taken_on");
                value = actedOn.get("display_value");
                content = StringUtil.getInstance().replaceNotificationVariable(content, value, "ActedOn", canEncode);
            }
            if(content.contains("$ApproveStatus")) {
                JSONObject approvalStatus = (JSONObject) approval.get("status");
                value = approvalStatus.get("name");
                content = StringUtil.getInstance().replaceNotificationVariable(content, value, "ApproveStatus", canEncode);
            }
            if(content.contains("$ApproveComments")){
                value = approval.isNull("comments")?null:approval.get("comments");
                content = StringUtil.getInstance().replaceNotificationVariable(content, value, "ApproveComments", canEncode);
            }

            if(isApprovalAutomation && content.contains("$ApproverName")){
                Long approverId = approval.getJSONObject("approver").getLong("id");
                String approverName = ServiceDeskUtil.getInstance().getUserName(approverId);
                if(canEncode) {
                    approverName = IAMEncoder.encodeHTML(approverName);
                }
                content = content.replaceAll("\\$ApproverName", approverName);
            }
        }else if("NotifyNewReqOnPendingClarification".equals(notificationType)) {
            if(content.contains("$ClarificationLink")){
                StringBuilder link = new StringBuilder(ServiceDeskUtil.getInstance().getScheme()).append("://").append(HdServiceDeskUtil.getInstance().getSDWebUrl());
                JSONObject level = approval.getJSONObject("approval_level");
                Long requestId =  level.getJSONObject("request").getLong("id");
                //appending portal ID to take the technician to a proper portal which will make sure logging into correct portal
                Long clarificationPortalID = MultiLevelApprovalUtil.getInstance().getPortalId("request",requestId);
                link.append("/HomePage.do?view_type=my_view&nmi_preview=true&PORTALID="+clarificationPortalID);
                content=content.replaceAll("\\$ClarificationLink",link.toString());
            }
        }
        return content;
    }

    /**
     * Bulk-adds levels as the system user, skipping authorization and validation. A failure is
     * only logged. The response data may be a single object or an array, so both shapes are put
     * into one JSONArray; with no data, an empty array is returned.
     */
    private JSONArray addApprovalLevels(Long requestId, JSONArray approvalLevels) throws Exception {
        String url = new StringBuilder().append("/requests/").append(requestId).append("/").append("approval_levels").toString();
        APIRequest apiRequest = SDPAPIUtil.invokeBulkAddAPI("request_approval_level", url, approvalLevels, ServiceDeskUtil.getInstance().getSystemUser(), true, true, false, false, setApprovalDetailHolderInTransientMap(new HashMap()), false, false);
        if(SDPAPIUtil.isAPICallSuccessfull(apiRequest)) {
            logger.log(Level.INFO,"Add approvallevels in bulk for requestId {0}",requestId);
        }
        else {
            logger.log(Level.INFO,"Add approvallevels in bulk failed, Response : {0}",apiRequest.result.er.getResultJSON(EntityOperation.ADD).opt("response_status"));
        }
        JSONArray approvalLevelsArray = new JSONArray();
        JSONObject[] addedApprovalLevels;
        if (apiRequest.er.getData() instanceof EntityBeanObject) {
            addedApprovalLevels = new JSONObject[1];
            addedApprovalLevels[0] = (JSONObject) apiRequest.er.getData();
        } else {
            addedApprovalLevels = (JSONObject[]) (apiRequest.er.getData());
        }
        if(addedApprovalLevels != null){
            for(int index=0; index<addedApprovalLevels.length ;index++) {
                JSONObject approvalLevelJson = addedApprovalLevels[index];
                approvalLevelsArray.put(approvalLevelJson);
            }
        }
        return approvalLevelsArray;
    }

    /**
     * Adds one level as the system user or the calling user. It returns a map with
     * "approval_level", holding the added level and present only on success, and "message", always
     * present with the API messages.
     */
    public HashMap addApprovalLevel(Long requestId, JSONObject approvalLevel, boolean asSystemUser, boolean skipAuthorization, boolean skipValidation, HashMap transientValues) throws Exception {
        Long userId;
        if(asSystemUser){
            userId = ServiceDeskUtil.getInstance().getSystemUser();
        }
        else{
            userId = ServiceDeskUtil.getInstance().getUserIdFromAPIContext();
        }
        transientValues = setApprovalDetailHolderInTransientMap(transientValues);
        String url = new StringBuilder().append("/requests/").append(requestId).append("/").append("approval_levels").toString();
        APIRequest apiRequest = SDPAPIUtil.invokeAddAPI("request_approval_level",url,approvalLevel,userId,skipAuthorization,skipValidation,false,false, transientValues, false, false);
        if(SDPAPIUtil.isAPICallSuccessfull(apiRequest)) {
            logger.log(Level.INFO,"Add approvallevel for requestId {0}:",requestId);
        }
        else {
            logger.log(Level.INFO,"Add approvallevel got failed, Response : {0}",apiRequest.result.er.getResultJSON(EntityOperation.ADD).optJSONObject("response_status"));
        }
        HashMap result = new HashMap();
        JSONObject addedApprovalLevel = (JSONObject) apiRequest.er.getData();
        if(addedApprovalLevel != null){
           result.put("approval_level",addedApprovalLevel);
        }
        result.put("message", apiRequest.er.getMessages());
        return result;
    }

    /**
     * Updates a level with the given JSON as the system user, skipping authorization and
     * validation. Failures are logged, not thrown, so callers continue even if the level was not
     * changed.
     */
    private void updateApprovalLevel(Long requestId, Long approvalLevelId, JSONObject approvalLevel) throws Exception {
        String url = new StringBuilder().append("/requests/").append(requestId).append("/").append("approval_levels").append("/").append(approvalLevelId).toString();
        APIRequest apiRequest = SDPAPIUtil.invokeUpdateAPI("request_approval_level", approvalLevelId, url, approvalLevel, ServiceDeskUtil.getInstance().getSystemUser(), true, true, false, false, setApprovalDetailHolderInTransientMap(new HashMap()), false, false);
        if(SDPAPIUtil.isAPICallSuccessfull(apiRequest)) {
            logger.log(Level.INFO,"Update Approvallevel for approvallevelId {0}:",approvalLevelId);
        }
        else {
            logger.log(Level.INFO,"Update for Approvallevel failed, Response : {0}",apiRequest.result.er.getResultJSON(EntityOperation.UPDATE).optJSONObject("response_status"));
        }
    }

    /**
     * Deletes a level through the delete API as the system user, passing the approval detail
     * holder in the transient map so the delete flow shares the cached request bean.
     */
    public void deleteApprovalLevel(Long requestId, Long approvalLevelId, HashMap transientValues) throws Exception {
        String url = new StringBuilder().append("/requests/").append(requestId).append("/").append("approval_levels").toString();
        transientValues = setApprovalDetailHolderInTransientMap(transientValues);
        APIRequest apiReq = SDPAPIUtil.invokeDeleteAPI("request_approval_level", approvalLevelId, url, ServiceDeskUtil.getInstance().getSystemUser(), true, true, false, transientValues);
        if(SDPAPIUtil.isAPICallSuccessfull(apiReq)) {
            logger.log(Level.INFO,"Delete Approval Level {0}:",approvalLevelId);
        }
        else {
            logger.log(Level.INFO,"Delete approvallevel failed, Response : {0}",apiReq.result.er.getResultJSON(EntityOperation.DELETE).optJSONObject("response_status"));
        }
    }

    /**
     * Calls the reset_levels convenience operation on a level as the system user. It returns true
     * only when the final status of the call is SUCCESS.
     */
    public boolean resetApprovalLevels(Long requestId, Long approvalLevelId) throws Exception {
        String url = new StringBuilder().append("/requests/").append(requestId).append("/").append("approval_levels").append("/").append(approvalLevelId).append("/").append("reset_levels").toString();
        APIRequest apiReq = SDPAPIUtil.invokeConvenienceOperation("request_approval_level", approvalLevelId, url, EntityOperation.UPDATE, null, ServiceDeskUtil.getInstance().getSystemUser(), "reset_levels", null, true, true, false, false, setApprovalDetailHolderInTransientMap(new HashMap()), false);
        if(SDPAPIUtil.isAPICallSuccessfull(apiReq)) {
            logger.log(Level.INFO,"Reset approvallevel for approvallevelID {0}:",approvalLevelId);
        }
        else {
            EntityOrRelationshipResponse er = apiReq.result != null ? apiReq.result.er : apiReq.er;
            logger.log(Level.INFO,"Reset approvallevel failed, Response : {0}",er.getResultJSON(EntityOperation.UPDATE).opt("response_status"));
        }
        return MessageType.SUCCESS.equals(apiReq.er.getFinalStatus());
    }

    /**
     * Runs a level action such as approve or reject, taken from the action string, as the system
     * user. The action is appended as the last URL segment and used as the convenience operation
     * name. Comments travel in an approval_level object.
     */
    public void takeApprovalLevelAction(Long requestId,Long approvalLevelId,String action,String comments) throws Exception {
        JSONObject approvalLevel = new JSONObject();
        approvalLevel.put("comments", comments);
        JSONObject inputJSon = new JSONObject();
        inputJSon.put("approval_level", approvalLevel);
        String url = new StringBuilder().append("/requests/").append(requestId).append("/").append("approval_levels").append("/").append(approvalLevelId).append("/").append(action).toString();
        APIRequest apiReq = SDPAPIUtil.invokeConvenienceOperation("request_approval_level", approvalLevelId, url, EntityOperation.UPDATE, inputJSon, ServiceDeskUtil.getInstance().getSystemUser(), action, null, true, true, false, false, null, false);
        if(SDPAPIUtil.isAPICallSuccessfull(apiReq)) {
            logger.log(Level.INFO,"Take approvallevel action for approvallevelID {0}:",approvalLevelId);
        }
        else {
            EntityOrRelationshipResponse er = apiReq.result != null ? apiReq.result.er : apiReq.er;
            logger.log(Level.INFO,"Take approvallevel action got failed, Response : {0}",er.getResultJSON(EntityOperation.UPDATE).opt("response_status"));
        }
    }

    /**
     * Bulk-adds approvals to a level. The result map holds "approvals" only when at least one
     * approval came back, and "message" in every case.
     */
    public HashMap addApprovals(Long requestId, Long approvalLevelId, JSONArray approvals, boolean asSystemUser, boolean skipAuthorization, boolean skipValidation, HashMap transientValues) throws Exception {
        Long userId;
        if(asSystemUser){
            userId = ServiceDeskUtil.getInstance().getSystemUser();
        }
        else{
            userId = ServiceDeskUtil.getInstance().getUserIdFromAPIContext();
        }
        transientValues = setApprovalDetailHolderInTransientMap(transientValues);
        String url = new StringBuilder().append("/requests/").append(requestId).append("/").append("approval_levels").append("/").append(approvalLevelId).append("/").append("approvals").toString();
        APIRequest apiRequest = SDPAPIUtil.invokeBulkAddAPI("request_approval", url, approvals, userId, skipAuthorization, skipValidation, false, false, transientValues, false, false);
        if(SDPAPIUtil.isAPICallSuccessfull(apiRequest)) {
            logger.log(Level.INFO,"Add approvals for approvallevel {0}:",approvalLevelId);
        }
        else {
            logger.log(Level.INFO, "Add approvals failed, Response : {0}",apiRequest.result.er.getResultJSON(EntityOperation.ADD).opt("response_status"));
        }
        final JSONArray approvalsArray = new JSONArray();
        JSONObject[] addedApprovals;
        if (apiRequest.er.getData() instanceof EntityBeanObject) {
            addedApprovals = new JSONObject[1];
            addedApprovals[0] = (JSONObject) apiRequest.er.getData();
        } else {
            addedApprovals = (JSONObject[]) (apiRequest.er.getData());
        }
        if(addedApprovals != null){
            for (int index = 0; index < addedApprovals.length; index++) {
                JSONObject approvalJson = addedApprovals[index];
                approvalsArray.put(approvalJson);
            }
        }
        HashMap result = new HashMap<>();
        if(approvalsArray != null && !approvalsArray.isEmpty()){
            result.put("approvals",approvalsArray);
        }
        result.put("message",apiRequest.er.getMessages());
        return result;
    }

    /**
     * Finds the approval acted on most recently: rows are sorted by action_taken_on in descending
     * order, limited to one row, and restricted to approvals where action_taken_on is set. Returns
     * null when none has been acted on.
     */
    public JSONObject getLatestActionedApproval(Long requestId, Long approvalLevelId, Object[] approvalIds) throws Exception {
        JSONObject listinfo = new JSONObject();
        listinfo.put("sort_field","action_taken_on");
        listinfo.put("sort_order","desc");
        listinfo.put("row_count",1);
        listinfo.put("search_criteria",MultiLevelApprovalUtil.getInstance().getSearchCriteria("action_taken_on",null,"is not"));
        JSONArray approvals = getApprovals(requestId,approvalLevelId,approvalIds,listinfo);
        return approvals != null && approvals.length() > 0 ? approvals.getJSONObject(0) : null;
    }


    public JSONArray getApprovals(Long requestId,Long approvalLevelId, Object[] approvalIds) throws Exception {
        return getApprovals(requestId,approvalLevelId,approvalIds,null);
    }

    /**
     * Lists a level's approvals as the system user, 100 rows unless listInfo sets row_count. A
     * non-null approvalIds replaces any search_criteria already in listInfo. The result may be
     * null when the response has no approvals array.
     */
    public JSONArray getApprovals(Long requestId,Long approvalLevelId,Object[] approvalIds, JSONObject listInfo) throws Exception {
        String url = new StringBuilder().append("/requests/").append(requestId).append("/").append("approval_levels").append("/").append(approvalLevelId).append("/").append("approvals").toString();
        if(listInfo == null) {
            listInfo = new JSONObject();
        }
        if(!listInfo.has("row_count")) {
            listInfo.put("row_count", 100);
        }
        if (approvalIds != null) {
            JSONObject searchCriteria = MultiLevelApprovalUtil.getInstance().getSearchCriteria("id", approvalIds, "in");
            listInfo.put("search_criteria", searchCriteria);
        }
        APIRequest apiReq = SDPAPIUtil.invokeListAPICall("request_approval", listInfo, url, ServiceDeskUtil.getInstance().getSystemUser(), true, false);
        if(SDPAPIUtil.isAPICallSuccessfull(apiReq)) {
            logger.log(Level.INFO,"Get Approvals for approvallevel {0}",approvalLevelId);
        }
        else {
            logger.log(Level.INFO,"Get bulk approvals failed,  Response : {0}",apiReq.result.er.getResultJSON(EntityOperation.GET).optJSONObject("response_status"));
        }
        JSONArray approvals = new JSONArray();
        approvals = apiReq.er.getResultJSON(EntityOperation.GET).optJSONArray("approvals");
        return approvals;
    }

    /**
     * Deletes approvals one by one with a separate API call each, as the system user. The same
     * transient map, marked with approval_module "request", is reused for every call. A failure is
     * logged and the loop goes on to the next id.
     */
    public void deleteApprovals(Long requestId,Long approvalLevelId, Long[] approvalIds, HashMap transientObject) throws Exception {
        String url = null;
        NavigationInfo navInfo = null;
        for (Long approvalId : approvalIds) {
            url = new StringBuilder().append("/requests/").append(requestId).append("/").append("approval_levels").append("/").append(approvalLevelId).append("/").append("approvals").append("/").append(approvalId).toString();
            if(transientObject == null) {
                transientObject = new HashMap();
            }
            transientObject.put("approval_module","request");
            APIRequest apiReq = SDPAPIUtil.invokeDeleteAPI("request_approval", approvalId, url, ServiceDeskUtil.getInstance().getSystemUser(), true, true, false, transientObject);
            if(SDPAPIUtil.isAPICallSuccessfull(apiReq)) {
                logger.log(Level.INFO,"Deleting approvals for approvalId {0}:" ,approvalId);
            }
            else {
                logger.log(Level.INFO,"Delete for approvals failed,  Response : {0}",apiReq.result.er.getResultJSON(EntityOperation.DELETE).optJSONObject("response_status"));
            }
        }
    }

    /**
     * Sends in two steps: the notification content is fetched first, then posted to
     * send_notification.
     */
    public APIRequest sendApprovalNotification(Long requestId, Long aprovalLevelId,Long[] approvalIds, boolean skipAuthorization, boolean skipValidation, Long userId, HashMap transientValuesToSet) throws Exception {
        JSONObject sendNotificationInput = getSendApprovalNotificationInput(requestId,aprovalLevelId);
        return sendApprovalNotification(requestId,aprovalLevelId,approvalIds, sendNotificationInput, skipAuthorization, skipValidation, userId, transientValuesToSet);
    }

    /**
     * Fetches the prepared notification content for a level and wraps it as
     * {"approval":{"notification":...}}, the input shape send_notification expects.
     */
    private JSONObject getSendApprovalNotificationInput(Long requestId, Long levelId) throws Exception{
        String url = new StringBuilder().append("/requests/").append(requestId).append("/").append("approval_levels").append("/").append(levelId).append("/").append("approvals").append("/").append("get_notification_content").toString();
        HashMap transientObjects = new HashMap();
        transientObjects.put("approval_module", "request");
        transientObjects.put("approval_module_id",requestId);
        transientObjects = setApprovalDetailHolderInTransientMap(transientObjects);
        APIRequest apiReq = SDPAPIUtil.invokeConvenienceOperation("request_approval", null, url, EntityOperation.GET, null, ServiceDeskUtil.getInstance().getSystemUser(), "get_notification_content", null, true, true, false, false, transientObjects, false);
        if(SDPAPIUtil.isAPICallSuccessfull(apiReq)) {
            logger.log(Level.INFO,"Get notification Content for levelId {0}:" ,levelId);
        }
        else {
            EntityOrRelationshipResponse er = apiReq.result != null ? apiReq.result.er : apiReq.er;
            logger.log(Level.INFO,"Get notification Content failed, Response : {0}",er.getResultJSON(EntityOperation.GET).opt("response_status"));
        }
        JSONObject notificationToBeSent = (JSONObject) apiReq.result.er.getData();
        JSONObject notificationJson = new JSONObject();
        notificationJson.put("notification", notificationToBeSent);
        JSONObject sendNotificationInput = new JSONObject();
        sendNotificationInput.put("approval", notificationJson);
        return sendNotificationInput;
    }

    /**
     * With no approval ids, the input is wrapped in a one-element array and sent for the level as
     * a whole. With ids, the single object is sent for just those approvals. Returns the
     * APIRequest so callers can inspect the outcome.
     */
    public APIRequest sendApprovalNotification(Long requestId, Long aprovalLevelId,Long[] approvalIds, JSONObject sendNotificationInput, boolean skipAuthorization, boolean skipValidation, Long userId, HashMap transientValuesToSet) throws Exception {
        String url = new StringBuilder().append("/requests/").append(requestId).append("/").append("approval_levels").append("/").append(aprovalLevelId).append("/").append("approvals").append("/").append("send_notification").toString();
        transientValuesToSet = setApprovalDetailHolderInTransientMap(transientValuesToSet);
        APIRequest apiReq;
        if(approvalIds == null) {
            JSONArray sendNotificationInputArr = new JSONArray();
            sendNotificationInputArr.put(sendNotificationInput);
            apiReq = SDPAPIUtil.invokeConvenienceOperation("request_approval", approvalIds, url, EntityOperation.UPDATE, sendNotificationInputArr, userId, skipAuthorization, skipValidation, "send_notification", null, false, false, transientValuesToSet, false);
        }
        else {
            apiReq = SDPAPIUtil.invokeConvenienceOperation("request_approval", approvalIds, url, EntityOperation.UPDATE, sendNotificationInput, userId, skipAuthorization, skipValidation, "send_notification", null, false, false, transientValuesToSet, false);
        }
        if(SDPAPIUtil.isAPICallSuccessfull(apiReq)) {
            logger.log(Level.INFO,"INTERNAL:: Send Approval Notification Successfull.");
        }
        else {
            EntityOrRelationshipResponse er = apiReq.result != null ? apiReq.result.er : apiReq.er;
            logger.log(Level.INFO,"INTERNAL:: Send Approval Notification failed, Response : {0}",er.getResultJSON(EntityOperation.UPDATE).opt("response_status"));
        }
        return apiReq;
    }

    /**
     * As the system user, authorization and validation are skipped. As the calling user, both are
     * enforced. Returns true only when the final status is SUCCESS.
     */
    public boolean takeApprovalAction(Long requestId,Long approvalLevelId,Long approvalId, String action, String comments, boolean asSystemUser, HashMap transientObj) throws Exception {
        Long userId;
        boolean skipAuthorization;
        boolean skipValidation;
        if(asSystemUser) {
            userId = ServiceDeskUtil.getInstance().getSystemUser();
            skipAuthorization = true;
            skipValidation = true;
        }
        else{
            userId = ServiceDeskUtil.getInstance().getUserIdFromAPIContext();
            skipAuthorization = false;
            skipValidation = false;
        }
        APIRequest apiReq = takeApprovalAction(requestId,approvalLevelId,approvalId,action,comments,asSystemUser,userId,skipAuthorization,skipValidation,transientObj);
        logger.log(Level.INFO,"INTERNAL:: Take Approval Action. Stataus {0}:",apiReq.er.getFinalStatus());
        return MessageType.SUCCESS.equals(apiReq.er.getFinalStatus());
    }

    /**
     * The action is lower-cased in both the URL and the operation name, so "Approve" and "approve"
     * behave alike. The URL is parsed to get the navigation info the generic approval entity call
     * needs. Comments travel in an approval object.
     */
    public APIRequest takeApprovalAction(Long requestId,Long approvalLevelId,Long approvalId, String action, String comments, boolean asSystemUser, Long userId, boolean skipAuthorization, boolean skipValidation, HashMap transientObj) throws Exception{
        String url = new StringBuilder().append("/requests/").append(requestId).append("/").append("approval_levels").append("/").append(approvalLevelId).append("/").append("approvals").append("/").append(approvalId).append("/").append(action.toLowerCase()).toString();
        URIParseResult uriParseResult = EntityLocator.getURIParseResult(url);
        NavigationInfo navInfo = uriParseResult.navigationInfo;
        JSONObject approvalLevel = new JSONObject();
        approvalLevel.put("comments", comments);
        JSONObject inputJSon = new JSONObject();
        inputJSon.put("approval", approvalLevel);
        transientObj = setApprovalDetailHolderInTransientMap(transientObj);
        APIRequest apiReq = CommonAPIUtil.invokeAPICall("approval", approvalId, EntityOperation.UPDATE, inputJSon, navInfo, action.toLowerCase(), null, skipAuthorization, skipValidation, !asSystemUser, userId,false, transientObj, false);
        if(SDPAPIUtil.isAPICallSuccessfull(apiReq)) {
            logger.log(Level.INFO,"Take Approval Action for approval {0}:",approvalId);
        }
        else {
            logger.log(Level.INFO,"Take approval action failed, Response : {0}",apiReq.result.er.getResultJSON(EntityOperation.UPDATE).optJSONObject("response_status"));
        }
        return apiReq;
    }

    /**
     * Lists the request's approvals for the approval action page, queried as the given approver,
     * up to 250 rows sorted by level and then approver name. The list holds approved or rejected
     * approvals. When SHOW_PENDING_APPROVALS is on, it also includes approvals at or beyond the
     * current level. Returns null when the call gives no data.
     */
    public JSONArray getApprovalsListForActionPage(Long requestId,Long approverId) throws Exception {
        String url = "/approvals";
        URIParseResult uriContext = EntityLocator.getURIParseResult(url);

        NavigationInfo navInfo = uriContext.navigationInfo;
        String convOperation = uriContext.convenienceOperationName;
        String convenienceOperationParam = uriContext.convenienceOperationParam;
        String firstTokenInPath = uriContext.firstTokenInPath;

        HashMap transientValue = new HashMap();
        transientValue.put("FOR_ALL_APPROVALS", Boolean.TRUE);
        transientValue.put("approval_module", "request");
        boolean showPendingApprovals = ServiceDeskUtil.getInstance().getGlobalConfigParamValueAsBooleanLiteral("ApprovalPreview", "SHOW_PENDING_APPROVALS");
        JSONArray searchCritArr = new JSONArray();
        JSONObject approvedCrit = MultiLevelApprovalUtil.getInstance().getChildCriteria("status.id", MultiLevelApprovalUtil.approved, "=", "AND");
        JSONObject rejectedCrit = MultiLevelApprovalUtil.getInstance().getChildCriteria("status.id", MultiLevelApprovalUtil.denied, "=", "OR");
        searchCritArr.put(approvedCrit);
        searchCritArr.put(rejectedCrit);
        if(showPendingApprovals){
            int currentLevelVal = getCurrentLevelValue(requestId);
            JSONObject currentLevelCrit = MultiLevelApprovalUtil.getInstance().getChildCriteria("approval_level.level", currentLevelVal, "=", "OR");
            searchCritArr.put(currentLevelCrit);
            JSONObject greaterCrit = MultiLevelApprovalUtil.getInstance().getChildCriteria("approval_level.level", currentLevelVal, "gt", "OR");
            searchCritArr.put(greaterCrit);
        }
        JSONObject requestSearchCrit = MultiLevelApprovalUtil.getInstance().getSearchCriteria("approval_level.request.id", requestId, "=");
        requestSearchCrit.put("children", searchCritArr);
        JSONArray sortFields = new JSONArray();
        JSONObject sortByLevel = new JSONObject();
        sortByLevel.put("field", "approval_level.level");
        sortByLevel.put("order", "asc");
        sortFields.put(sortByLevel);
        JSONObject sortByApprovalId = new JSONObject();
        sortByApprovalId.put("field", "approver.name");
        sortByApprovalId.put("order", "asc");
        sortFields.put(sortByApprovalId);
        JSONObject listInfoJSON = new JSONObject();
        listInfoJSON.put("row_count", 250);
        listInfoJSON.put("search_criteria", requestSearchCrit);
        listInfoJSON.put("sort_fields", sortFields);
        JSONObject inputJson = new JSONObject();
        inputJson.put("list_info",listInfoJSON);
        inputJson.put("for", "entity_approvals");
        JSONObject moduleJson = new JSONObject().put("id", requestId);
        inputJson.put("entity", new JSONObject().put("request", moduleJson));
        APIRequest apiReq = SDPAPIUtil.invokeListAPICall("all_modules_approval", inputJson, navInfo, url, firstTokenInPath, approverId, true, false, convOperation, convenienceOperationParam, transientValue, true);
        JSONArray approvals = null;
        JSONObject[] approvalsArr = (JSONObject[]) apiReq.er.getData();
        if(approvalsArr!=null) {
            approvals = new JSONArray();
            for (int index = 0; index < approvalsArr.length; index++) {
                JSONObject approvalJson = approvalsArr[index];
                approvals.put(approvalJson);
            }
        }
        return approvals;
    }

    public String getApprovalLevelName(Long approvalLevelId) throws Exception{
        return (String) getApprovalLevelColumnValue(approvalLevelId, "name");
    }

    public Long getLevelStatusId(Long approvalLevelId) throws Exception {
        return (Long) getApprovalLevelColumnValue(approvalLevelId,"status_id");
    }

    /**
     * Looks up a single column of one level. Returns null when the level is not found.
     */
    private Object getApprovalLevelColumnValue(Long approvalLevelId, String columnName) throws Exception{
        DataObject approvalDO = getApprovalLevelDO(new ArrayList<Long>(Arrays.asList(approvalLevelId)));
        if(approvalDO.containsTable("ApprovalLevel")) {
            return approvalDO.getFirstValue("ApprovalLevel", columnName);
        }
        return null;
    }

    private DataObject getApprovalLevelDO(ArrayList approvalLevelIds) throws Exception {
        SelectQuery select = MultiLevelApprovalUtil.getInstance().getApprovalLevelSelectQuery(approvalLevelIds.toArray(),"*");
        return DataAccessUtil.getInstance().get(select);
    }

    public DataObject getRequestApprovalLevelsDO(long requestId, Criteria crit, boolean sortAsc) throws Exception {
       return getRequestApprovalLevelsDO(requestId,crit,null,sortAsc);
    }

    /**
     * A non-null range limits the rows, which the last-level lookups use to fetch only the top
     * row.
     */
    public DataObject getRequestApprovalLevelsDO(long requestId,Criteria crit,Range range,boolean sortAsc) throws Exception {
        SelectQuery selectQuery = getRequestApprovalLevelsSelect(requestId,crit,sortAsc);
        if(range != null) {
            selectQuery.setRange(range);
        }
        return DataAccessUtil.getInstance().get(selectQuery);
    }

    /**
     * Joins levels to their request mapping, keeps only this request's non-deleted levels, and
     * sorts by level number in the requested direction. Any extra criterion is AND-ed on.
     */
    private SelectQuery getRequestApprovalLevelsSelect(Long requestId, Criteria crit, boolean sortAsc) throws Exception {
        SelectQuery select = new SelectQueryImpl(Table.getTable("ApprovalLevel"));
        Join requestApprovalJoin = new Join("ApprovalLevel", "Request_ApprovalLevel",new String[]{"id"},new String[]{"LevelID"},2);
        select.addJoin(requestApprovalJoin);
        SortColumn sortColumn = new SortColumn("ApprovalLevel", "level", sortAsc);
        select.addSortColumn(sortColumn);
        select.addSelectColumn(new Column("Request_ApprovalLevel", "*"));
        select.addSelectColumn(new Column("ApprovalLevel", "*"));
        Criteria reqCrit = new Criteria(Column.getColumn("Request_ApprovalLevel", "EntityID"), requestId, 0);
        reqCrit = reqCrit.and(new Criteria(Column.getColumn("ApprovalLevel", "is_deleted"), false, 0));
        if (crit != null) {
            reqCrit = reqCrit.and(crit);
        }
        select.setCriteria(reqCrit) ;
        return select;
    }

    /**
     * Returns the id of the request's level numbered 1, or null when there is none.
     */
    public Long getFirstApprovalLevelId(long requestId) throws Exception {
        Long firstApprovalLevelId = null;
        Criteria levelValCrit = new Criteria(Column.getColumn("ApprovalLevel", "level"), 1, 0);
        DataObject approvalLevelsDO = getRequestApprovalLevelsDO(requestId,levelValCrit,true);
        if(approvalLevelsDO.containsTable("ApprovalLevel")) {
            firstApprovalLevelId = (Long) approvalLevelsDO.getFirstValue("ApprovalLevel", "id");
        }
        return firstApprovalLevelId;
    }

    /**
     * Sorting levels in descending order and keeping one row yields the highest-numbered level.
     * Returns null when the request has no levels.
     */
    public Long getLastApprovalLevelId(long requestId) throws Exception {
        Long lastApprovalLevelId = null;
        DataObject approvalLevelsDO = getRequestApprovalLevelsDO(requestId,null,new Range(0,1),false);
        if(approvalLevelsDO.containsTable("ApprovalLevel")) {
            lastApprovalLevelId = (Long) approvalLevelsDO.getFirstValue("ApprovalLevel", "id");
        }
        return lastApprovalLevelId;
    }

    public Long getCurrentApprovalLevelId(long requestId) throws Exception {
        Row currentApprovalLevelRow = getCurrentApprovalLevelRow(requestId);
        return (currentApprovalLevelRow != null) ? currentApprovalLevelRow.getLong("id") : null;
    }

    public int getCurrentLevelValue(Long requestId) throws Exception{
        Row currentApprovalLevelRow = getCurrentApprovalLevelRow(requestId);
        return (currentApprovalLevelRow != null) ? (int) currentApprovalLevelRow.getInt("level") : 0;
    }


    /**
     * Walks levels in ascending order and returns the first one not yet approved. The final level
     * is returned even if it is approved. With levels 1 approved, 2 pending, 3 to be sent, the
     * result is level 2. With all three approved, it is level 3. Returns null when the request has
     * no levels.
     */
    public Row getCurrentApprovalLevelRow(long requestId) throws Exception{
        Row approvalLevelRow = null;
        DataObject approvalLevelsDO = getRequestApprovalLevelsDO(requestId,null,true);
        if(approvalLevelsDO.containsTable("ApprovalLevel")) {
            Iterator iter = approvalLevelsDO.getRows("ApprovalLevel");
            while(iter.hasNext()) {
                approvalLevelRow = (Row) iter.next();
                Long approvalLevelStatusId = approvalLevelRow.getLong("status_id");
                if(MultiLevelApprovalUtil.approved.equals(approvalLevelStatusId) && iter.hasNext()){ //check if the level status is not approved or if that is the last level then it is still the current level
                    continue;
                }
                else {
                    return approvalLevelRow;
                }

            }
        }
        return approvalLevelRow;
    }

    public Row getLastApprovalLevelRow(Long requestID) throws Exception{
        DataObject approvalLevelsDO = getRequestApprovalLevelsDO(requestID,null,new Range(0,1),false);
        if(approvalLevelsDO.containsTable("ApprovalLevel")) {
            return approvalLevelsDO.getFirstRow("ApprovalLevel");
        }
        return null;
    }

    /**
     * Returns the highest level number, or 0 when the request has no levels.
     */
    public int getLastApprovalLevelValue(long requestId) throws Exception {
        int lastLevelVal = 0;
        DataObject approvalLevelsDO = getRequestApprovalLevelsDO(requestId,null,new Range(0,1),false);
        if(approvalLevelsDO.containsTable("ApprovalLevel")) {
            lastLevelVal = (int) approvalLevelsDO.getFirstValue("ApprovalLevel", "level");
        }
        return lastLevelVal;
    }

    /**
     * Picks the approval with the greatest action_taken_on value, whatever its status. Approvals
     * without that field are skipped, and null is returned when none has it.
     */
    private JSONObject getLastApprovedApprovalJSON(JSONArray approvals) throws Exception{
        JSONObject approvalJSON = null;
        long lastestApprovedTime = 0l;
        for(int index=0; index<approvals.length(); index++) {
            JSONObject approval = (JSONObject) approvals.get(index);
            JSONObject approvedTimeJson = approval.optJSONObject("action_taken_on");
            if (approvedTimeJson != null){
                long approvedTime = approvedTimeJson.getLong("value");
                if(approvedTime > lastestApprovedTime) {
                    lastestApprovedTime = approvedTime;
                    approvalJSON = approval;
                }
            }
        }
        return approvalJSON;
    }

    /**
     * Counts the level's non-deleted approvals with a count column aliased back to APPROVALID, so
     * the count is read from that column of the single result row.
     */
    private Integer getApprovalCount(Long approvalLevelId) throws Exception{
        int count =0;
        SelectQueryImpl sql = new SelectQueryImpl(new Table("ApprovalDetails"));
        Criteria levelCrit = new Criteria(new Column("ApprovalDetails","approval_level_id"),approvalLevelId, 0);
        Criteria isDeletedCrit = new Criteria(new Column("ApprovalDetails","ISDELETED"),false, 0);
        levelCrit= levelCrit.and(isDeletedCrit);
        sql.setCriteria(levelCrit);
        Column col = new Column("ApprovalDetails", "APPROVALID").count();
        col.setColumnAlias("APPROVALID");
        col.setColumnName("APPROVALID");
        col.setTableAlias("ApprovalDetails");
        sql.addSelectColumn(col);
        DataObject approvalsDO = DataAccessUtil.getInstance().get(sql);
        if(approvalsDO.containsTable("ApprovalDetails")){
           Row approvalsRow = approvalsDO.getFirstRow("ApprovalDetails");
           count = approvalsRow.getInt("APPROVALID");
        }
        return count;
    }

    /**
     * Returns the level ids linked to the request, or null when it has no levels.
     */
    public Long[] getRequestApprovalLevelIds(long requestId) throws Exception{
        Long[] approvalLevelIds = null;
        DataObject requestApprovalLevels = getRequestApprovalLevelsDO(requestId,null,true);
        if(requestApprovalLevels.containsTable("Request_ApprovalLevel")){
            approvalLevelIds = new Long[requestApprovalLevels.size("Request_ApprovalLevel")];
            int index = 0;
            Iterator requestApprovalLevelRows = requestApprovalLevels.getRows("Request_ApprovalLevel");
            while(requestApprovalLevelRows.hasNext()){
                Row requestApprovalLelvelRow = (Row) requestApprovalLevelRows.next();
                approvalLevelIds[index] = (Long) requestApprovalLelvelRow.get("LevelID");
                index++;
            }
        }
        return approvalLevelIds;
    }

    /**
     * Uses the cached bean when this API request already loaded it; otherwise reads APPR_STATUSID
     * straight from the database.
     */
    public Long getRequestApprovalStatus(Long requestId) throws Exception{
        if (isRequestDetailsBeanCached(requestId)){
            return getRequestDetailsBean(requestId).getRequestApprStatusId();
        }
        return getWorkOrderApprovalStatus(requestId);
    }

    @Deprecated
    private Long getWorkOrderApprovalStatus(Long woID) throws Exception{
        Long statusId=null;
        SelectQueryImpl sqi = new SelectQueryImpl(Table.getTable("WorkOrderStates"));
        sqi.addSelectColumn(Column.getColumn("WorkOrderStates", "WORKORDERID"));
        sqi.addSelectColumn(Column.getColumn("WorkOrderStates", "APPR_STATUSID"));
        Criteria cri = new Criteria(Column.getColumn("WorkOrderStates", "WORKORDERID"), woID, 0);
        sqi.setCriteria(cri);
        DataObject dobj = DataAccessUtil.getInstance().get(sqi);
        if (dobj.containsTable("WorkOrderStates")) {
            statusId = (Long) dobj.getFirstValue("WorkOrderStates", "APPR_STATUSID");
        }
        return statusId;
    }

    /**
     * Reports whether any enabled request workflow rule is bound to the approval_approved or
     * approval_rejected events. The answer is cached against the WFRule and WFRule_Event_Map
     * tables. On any error it returns true, so callers still go on to workflow evaluation.
     */
    public boolean isApprRejectRulesConfigured(){
        try{
            Boolean isEventRulesConfigured = (Boolean) CacheUtil.getFromCache("IS_APPROVAL_EVENT_CT_CONFIGURED", Arrays.asList("WFRule","WFRule_Event_Map"),false);
            if(isEventRulesConfigured == null) {
                isEventRulesConfigured = Boolean.FALSE;
                SelectQuery ruleQuery = new SelectQueryImpl(Table.getTable("WFRule"));
                ruleQuery.addSelectColumn(Column.getColumn("WFRule", "RULEID"));
                Join ruleEventJoin = new Join("WFRule","WFRule_Event_Map",new String[]{"RULEID"},new String[]{"RULEID"},1);
                Join eventJOIN = new Join("WFRule_Event_Map","WFEvent",new String[]{"EVENTID"},new String[]{"ID"},1);
                ruleQuery.addJoin(ruleEventJoin);
                ruleQuery.addJoin(eventJOIN);
                Criteria ruleCriteria = new Criteria(Column.getColumn("WFEvent", "NAME"), new String[]{"approval_approved", "approval_rejected"}, 8).and(new Criteria(Column.getColumn("WFRule", "IS_ENABLED"), Boolean.TRUE, 0)).and(new Criteria(Column.getColumn("WFRule", "MODULEID"),WorkFlowRuleUtil.getModuleId("request"), 0));
                ruleQuery.setCriteria(ruleCriteria);
                DataObject rulesDO = DataAccessUtil.getInstance().get(ruleQuery);
                if(rulesDO.containsTable("WFRule")){
                    isEventRulesConfigured = Boolean.TRUE;
                }
                CacheUtil.addToCache("IS_APPROVAL_EVENT_CT_CONFIGURED",isEventRulesConfigured,Arrays.asList("WFRule","WFRule_Event_Map"));
            }
            return isEventRulesConfigured;
        }
        catch(Exception e){
            e.printStackTrace();
        }
        return true; //On failure, assume rules are configured so that workflow evaluation still happens.
    }

    /**
     * True when any non-deleted level-1 approval of the request has been approved. Each call runs
     * a database query.
     */
    public boolean hasAnyoneApprovedLevelOne(Long requestId) throws Exception{ //Makesure you are NOT using this fn inside a for-each loop, which can absorb time...
        Criteria crit = new Criteria(Column.getColumn("ApprovalDetails", "STATUSID"), MultiLevelApprovalUtil.approved, 0);
        crit = crit.and(new Criteria(Column.getColumn("ApprovalLevel", "level"), 1, 0));
        DataObject requestApprovalsDO = getRequestApprovalsDO(requestId,crit);
        return requestApprovalsDO.containsTable("ApprovalDetails");
    }
    /**
     * A logged-in user matches approvals by approver id, or also by email when the user has one.
     * Without a logged-in user, a non-empty approval key is matched instead. With neither, the
     * result is false without a query.
     */
    public boolean isApproverOfRequest(Long workorderId,String approvalKey) throws Exception{
        Criteria crit = null;
        if(ServiceDeskUtil.getInstance().getUserId() != null) {
            Long userId=ServiceDeskUtil.getInstance().getUserId();
            crit = new Criteria(Column.getColumn("ApprovalDetails", "APPROVERID"), userId, 0);
            String email=HdServiceDeskUtil.getInstance().getUserEMailID(userId);  //Also match approvals sent to the user's email address (case-insensitive).
            if(email!=null&&!email.equals(""))
            {
                crit = crit.or(new Criteria(Column.getColumn("ApprovalDetails", "EMAIL"), email, 0,false));
            }
        }
        else if (approvalKey != null && !"".equals(approvalKey)) {
            crit = new Criteria(Column.getColumn("ApprovalDetails", "APPROVAL_KEY"), approvalKey, 0);
        }
        if (crit == null) {
            return false;
        }
        DataObject approvalsDO = getRequestApprovalsDO(workorderId, crit);
        return !approvalsDO.isEmpty();
    }

    /**
     * True only when the level id belongs to this request and is not deleted.
     */
    public boolean isValidApprovalLevelId(Long requestId, Long approvalLevelId) throws Exception{
        Criteria approvalLevelCrit  = new Criteria(Column.getColumn("Request_ApprovalLevel", "LevelID"), approvalLevelId, 0);
        DataObject requestApprovalsDO = getRequestApprovalLevelsDO(requestId,approvalLevelCrit,true);
        return requestApprovalsDO.containsTable("Request_ApprovalLevel");
    }

    /**
     * Selects the request fields the details bean needs, such as template, requester, on-behalf-of
     * user, site, SLA, due times, status, editing status, approval status and queue. The queue
     * join is separate, since a request may have no queue row.
     */
    public SelectQuery getRequestDetailsSQL(Long requestId) throws Exception{
        SelectQuery select = new SelectQueryImpl(Table.getTable("WorkOrder"));
        Join wosJoin = new Join("WorkOrder", "WorkOrderStates",new String[]{"WORKORDERID"},new String[]{"WORKORDERID"},2);
        Join woQJoin = new Join("WorkOrder", "WorkOrder_Queue", new String[] {"WORKORDERID"}, new String[] {"WORKORDERID"}, 1);
        select.addJoin(wosJoin);
        select.addJoin(woQJoin);
        select.addSelectColumn(Column.getColumn("WorkOrder", "WORKORDERID"));
        select.addSelectColumn(Column.getColumn("WorkOrder", "TEMPLATEID"));
        select.addSelectColumn(Column.getColumn("WorkOrder", "REQUESTERID"));
        select.addSelectColumn(Column.getColumn("WorkOrder", "ISPARENT"));
        select.addSelectColumn(Column.getColumn("WorkOrder", "IS_CATALOG_TEMPLATE"));
        select.addSelectColumn(Column.getColumn("WorkOrder", "OBOID"));
        select.addSelectColumn(Column.getColumn("WorkOrder", "SITEID"));
        select.addSelectColumn(Column.getColumn("WorkOrder", "SLAID"));
        select.addSelectColumn(Column.getColumn("WorkOrder", "FR_DUETIME"));
        select.addSelectColumn(Column.getColumn("WorkOrder", "DUEBYTIME"));
        select.addSelectColumn(Column.getColumn("WorkOrderStates","WORKORDERID"));
        select.addSelectColumn(Column.getColumn("WorkOrderStates","OWNERID"));
        select.addSelectColumn(Column.getColumn("WorkOrderStates","STATUSID"));
        select.addSelectColumn(Column.getColumn("WorkOrderStates","EDITING_STATUS"));
        select.addSelectColumn(Column.getColumn("WorkOrderStates","APPR_STATUSID"));
        select.addSelectColumn(Column.getColumn("WorkOrderStates", "EDITORID"));
        select.addSelectColumn(Column.getColumn("WorkOrder_Queue","WORKORDERID"));
        select.addSelectColumn(Column.getColumn("WorkOrder_Queue","QUEUEID"));
        select.setCriteria(new Criteria(Column.getColumn("WorkOrder","WORKORDERID"),requestId,0));
        return select;
    }

    public DataObject getRequestDetailsDO(Long requestId) throws Exception {
        SelectQuery select = getRequestDetailsSQL(requestId);
        return DataAccessUtil.getInstance().get(select);
    }

    /**
     * Keeps the WorkOrder bean of the current update in the approval detail holder, so later
     * approval code in the same API request can read it. Outside an API request, nothing is
     * stored.
     */
    public void setRequestUpdateInputBean(WorkOrder beanObject){
        Map approvalDetailHolder = getApprovalDetailHolder();
        if(approvalDetailHolder!=null){
            approvalDetailHolder.put("REQUEST_UPDATE_BEAN",beanObject);
        }
    }

    public WorkOrder getRequestUpdateInputBean(){
        Map approvalDetailHolder = getApprovalDetailHolder();
        if(approvalDetailHolder!=null){
            return (WorkOrder)approvalDetailHolder.get("REQUEST_UPDATE_BEAN");
        }
        return null;
    }

    /**
     * Returns the map stored as the APPROVAL_DETAIL_HOLDER transient value of the current API
     * request, creating it on first use. Returns null when no API request is in context, and the
     * caching helpers then do nothing.
     */
    public Map getApprovalDetailHolder() {
        APIRequest apiRequest = APIContext.getAPIRequest();
        if (apiRequest == null) {
            return null;
        }
        Map approvalDetailHolder = (Map) apiRequest.getTransientValue("APPROVAL_DETAIL_HOLDER");
        if(approvalDetailHolder == null){
            approvalDetailHolder = new HashMap();
            apiRequest.setTransientValue("APPROVAL_DETAIL_HOLDER",approvalDetailHolder);
        }
        return approvalDetailHolder;
    }

    public Boolean isRequestDetailsBeanCached(Long requestID){
        Map approvalDetailHolder = getApprovalDetailHolder();
        String key = "REQUEST_DETAIL_BEAN" + requestID;
        return (approvalDetailHolder !=null && approvalDetailHolder.containsKey(key));
    }



    /**
     * Request detail beans are cached in the holder under "REQUEST_DETAIL_BEAN" plus the id, for
     * example "REQUEST_DETAIL_BEAN42". Outside an API request, each call builds a fresh bean.
     */
    public RequestDetailsBean getRequestDetailsBean(Long requestId) throws Exception{
        Map approvalDetailHolder = getApprovalDetailHolder();
        String key = "REQUEST_DETAIL_BEAN" + requestId;
        if (approvalDetailHolder !=null && approvalDetailHolder.containsKey(key)){
            return (RequestDetailsBean) approvalDetailHolder.get(key);
        }
        RequestDetailsBean reqDetailsBean = new RequestDetailsBean(requestId);
        if(approvalDetailHolder != null){
            approvalDetailHolder.put(key,reqDetailsBean);
        }
        return reqDetailsBean;
    }

    /**
     * Refreshes the cached bean from the given WorkOrder, or builds and caches a new bean from it
     * when none is cached yet.
     */
    public RequestDetailsBean updateAndGetRequestDetailsBean(WorkOrder woBean) throws  Exception{
        Long requestId = woBean.getId();
        if (isRequestDetailsBeanCached(requestId)){
            return getRequestDetailsBean(requestId).updateRequestDetailsBean(woBean);
        }
        Map approvalDetailHolder = getApprovalDetailHolder();
        RequestDetailsBean requestDetailsBean = new RequestDetailsBean(woBean);
        if(approvalDetailHolder != null){
            String key = "REQUEST_DETAIL_BEAN" + requestId;
            approvalDetailHolder.put(key,requestDetailsBean);
        }
        return requestDetailsBean;
    }


    /**
     * Puts the holder into the transient map given to an internal API call, so the nested request
     * shares the same cache. A null map is replaced by a new one.
     */
    public HashMap setApprovalDetailHolderInTransientMap(HashMap transientMap){
        Map approvalDetailHolder = getApprovalDetailHolder();
        if(transientMap == null){
            transientMap = new HashMap();
        }
        if(approvalDetailHolder != null){
            transientMap.put("APPROVAL_DETAIL_HOLDER", approvalDetailHolder);
        }
        return transientMap;
    }

    /**
     * Loads a level together with its approvals, which are used by the status counts.
     */
    private DataObject getApprovalsInLevel(Long levelId) throws Exception {
        SelectQuery select = MultiLevelApprovalUtil.getInstance().getApprovalLevelsWithApprovalsSQL(new Long[]{levelId},true,true);
        return DataAccessUtil.getInstance().get(select);
    }

    public DataObject getRequestApprovalsDO(Long requestId,Criteria crit) throws Exception {
        return DataAccessUtil.getInstance().get(getRequestApprovalsSelect(requestId,crit));
    }

    /**
     * Joins the request's levels with their approvals, drops deleted approvals, and sorts by level
     * number ascending. Extra criteria are AND-ed on, and only ApprovalDetails columns are
     * selected.
     */
    private SelectQuery getRequestApprovalsSelect(Long requestId, Criteria crit) throws Exception {
        SelectQuery select = new SelectQueryImpl(Table.getTable("Request_ApprovalLevel"));
        Join approvalLevelJoin = new Join("Request_ApprovalLevel", "ApprovalLevel", new String[]{"LevelID"}, new String[]{"id"}, 2);
        select.addJoin(approvalLevelJoin);
        Join approvalDetailsJoin = new Join("Request_ApprovalLevel", "ApprovalDetails", new String[]{"LevelID"}, new String[]{"approval_level_id"}, 2);
        select.addJoin(approvalDetailsJoin);
        Criteria requestCrit = new Criteria(Column.getColumn("Request_ApprovalLevel", "EntityID"), requestId, 0);
        requestCrit = requestCrit.and(new Criteria(Column.getColumn("ApprovalDetails", "ISDELETED"), false, 0));
        if(crit != null){
            requestCrit = requestCrit.and(crit);
        }
        select.setCriteria(requestCrit);
        select.addSortColumn(new SortColumn(Column.getColumn("ApprovalLevel","level"), true));
        select.addSelectColumn(Column.getColumn("ApprovalDetails","*"));
        return select;
    }


    /**
     * Starts from the level's query, optionally limits it to the given approval ids, and adds null
     * checks on APPROVERID and EMAIL. It returns the EMAIL of each matching approval.
     */
    public JSONArray getEmailIdAloneApprovers(Long levelId, List<Long> approvalIds) throws Exception{
        JSONArray emailIds = new JSONArray();
        SelectQuery select = MultiLevelApprovalUtil.getInstance().getApprovalLevelsWithApprovalsSQL(new Long[]{levelId},true,true);
        Criteria crit = select.getCriteria();
        if (approvalIds != null && !approvalIds.isEmpty()) {
            crit = crit.and(Column.getColumn("ApprovalDetails", "APPROVALID"), approvalIds.toArray(), 8);
        }
        crit = crit.and(Column.getColumn("ApprovalDetails", "APPROVERID"), null, 0);
        crit = crit.and(Column.getColumn("ApprovalDetails", "EMAIL"), null, 1);
        select.setCriteria(crit);
        DataObject approvalsDO = DataAccessUtil.getInstance().get(select);
        if(approvalsDO.containsTable("ApprovalDetails")){
            Iterator iter = approvalsDO.getRows("ApprovalDetails");
            while (iter.hasNext()){
                Row approvalRow = (Row) iter.next();
                emailIds.put(approvalRow.getString("EMAIL"));
            }
        }
        return emailIds;
    }

    /**
     * Denies adding when a whole level is added to a request whose approval was already denied. It
     * also denies any add once approval actions are disabled for the request's status.
     */
    public boolean authorizeAddOperationForTech(Long requestId, boolean isAddApprovalLevel) throws Exception{
        boolean isAuthorized = true;
        RequestDetailsBean bean = getRequestDetailsBean(requestId);
        Long reqApprStatusId = bean.getRequestApprStatusId();
        if((isAddApprovalLevel && MultiLevelApprovalUtil.denied.equals(reqApprStatusId)) || isApprovalActionsDisabled(requestId,bean.getStatusId())){
            isAuthorized = false;
        }
        return isAuthorized;
    }

    /**
     * Actions are disabled for a cancelled request. They are also disabled for a request no longer
     * in a pending status, unless showing all pending approvals is turned on. Without a status, it
     * is taken from the cached bean or loaded from the database.
     */
    public boolean isApprovalActionsDisabled(Long requestId, Long woStatusId) throws Exception{
        if (woStatusId == null){
            woStatusId = isRequestDetailsBeanCached(requestId).booleanValue()
                    ? getRequestDetailsBean(requestId).getStatusId()
                    : Long.valueOf(WorkOrderUtil.getInstance().getWorkOrderStatus(requestId.toString()));
        }
        boolean isReqCanceled = woStatusId.equals(HdServiceDeskUtil.getInstance().getStatusID("Cancelled"));
        boolean isRequestCompleted = !(HdServiceDeskUtil.getInstance().getIsPending(woStatusId)); //isPending
        return (isReqCanceled || (isRequestCompleted && !ApprovalUtil.getInstance().showAllPendingApproval()));
    }

    /**
     * Fires the approval custom-trigger workflow after the request is fetched as the system user.
     * It returns early when no approval rules exist. The current level is always passed; the
     * approved level is passed only when it is non-zero.
     */
    public void invokeCTAfterApproval(Long requestId, WorkOrderAPIUtil.INTERNAL_OPERATIONS operation, int currentLevelVal, int approvedLevelVal) throws Exception{
        if (!isApprRejectRulesConfigured()){
            return;
        }
        WorkOrder bean = (WorkOrder) ((InternalAPICallDetail.CRUDAPICallBuilder) InternalAPICallDetail.InternalAPICallBuilder.getBuilderForGetAPI(Entity.getByName("request"), new Long(requestId.longValue())).setUserId(ServiceDeskUtil.getInstance().getSystemUser())).buildAndInvoke().getOutputData();
        HashMap tranisantObject = new HashMap();
        tranisantObject.put("current_level",currentLevelVal);
        if (approvedLevelVal != 0){
            tranisantObject.put("approved_level",approvedLevelVal);
        }
        RequestWorkFlowRuleUtil.getInstance().invokeWorkFlow(WorkFlowConfig.WorkFlowType.CUSTOM_TRIGGER, WorkFlowConfig.WorkFlowInvocationType.POST_DB, bean, null, EntityOperation.UPDATE, operation, null, null, tranisantObject);
    }

    /**
     * Throws when the request's approval is already approved or rejected, when the request is
     * trashed, or when approval actions are disabled. It then throws if the given approval itself
     * is already approved or rejected. The first failing check decides the message.
     */
    public void validateApprovalActions(Long requestId, JSONObject approvalJson) throws Exception{
        RequestDetailsBean reqDetailsBean = RequestMLAUtil.getInstance().getRequestDetailsBean(requestId);
        Long woApprStatusId = reqDetailsBean.getRequestApprStatusId();
        if(MultiLevelApprovalUtil.approved.equals(woApprStatusId) || MultiLevelApprovalUtil.denied.equals(woApprStatusId)) {
            String action = (MultiLevelApprovalUtil.approved.equals(woApprStatusId)) ? "approved" : "rejected";
            throw new SDPAPIException("api.mla.request.action.already.taken", action, 4201, "approval");
        }
        else if(reqDetailsBean.isTrashed()){
            throw new SDPAPIException("api.validation.trash.invalid.operation", 4201, "approval");
        }
        else if(RequestMLAUtil.getInstance().isApprovalActionsDisabled(requestId,reqDetailsBean.getStatusId())){
            throw new SDPAPIException("sdp.request.cancelled.approval.info", 4201, "approval");
        }
        if(approvalJson != null) {
            final Long currentStatusId = approvalJson.getJSONObject("status").getLong("id");
            if (MultiLevelApprovalUtil.approved.equals(currentStatusId) || MultiLevelApprovalUtil.denied.equals(currentStatusId)) {
                String action = (MultiLevelApprovalUtil.approved.equals(currentStatusId)) ? "approved" : "rejected";
                throw new SDPAPIException("api.mla.request.action.already.taken", action, 4201, "approval");
            }
        }
    }

    /**
     * Both pending and pending-clarification count as pending.
     */
    public boolean isStatusTypePending(Long approvalStatusId){
        return MultiLevelApprovalUtil.pending.equals(approvalStatusId) || MultiLevelApprovalUtil.pending_clarification.equals(approvalStatusId);
    }

    /**
     * Writes a history row for a clarification operation with level name, approver name, and the
     * old and new comment as diff rows. Values are taken from the approval JSON on the API
     * request.
     */
    public void addHisForApprovalClarification(Long requestId, Long approvalLevelId, Long approvalId, String operation, String oldComment, String newComment, APIRequest apiRequest) throws Exception{
        DataObject histDao= DataAccessUtil.getInstance().constructDataObject();
        JSONObject approvalJSON = MultiLevelApprovalUtil.getInstance().getApprovalJSONFromAPIRequest(apiRequest,approvalId);
        JSONObject levelJSON = approvalJSON.getJSONObject("approval_level");
        String levelName = levelJSON.getString("name");
        String approverName = approvalJSON.getJSONObject("approver").getString("name");
        Long userId = ServiceDeskUtil.getInstance().getUserIdFromAPIContext();
        Row histRow = WorkOrderUtil.getInstance().createHistoryRow(requestId, userId, operation);
        histDao.addRow(histRow);
        Object histId=histRow.get("HISTORYID");
        Row histDiffRow = WorkOrderUtil.getInstance().createHistoryDiffRow(histId, "APPR_LEVEL", null, levelName);
        histDao.addRow(histDiffRow);
        histDiffRow = WorkOrderUtil.getInstance().createHistoryDiffRow(histId, "APPR_TO", null, approverName);
        histDao.addRow(histDiffRow);
        histDiffRow = WorkOrderUtil.getInstance().createHistoryDiffRow(histId, "comment", oldComment, newComment);
        histDao.addRow(histDiffRow);
        DataAccessUtil.getInstance().add(histDao);
    }

    /**
     * Moves open clarification recipients of this request from the old user to the new user
     * through a joined update. If the new user has an email, that user is notified.
     */
    public void updateToUserInClarification(Long requestId, Long oldUserId, Long newUserId) throws Exception{
        final UpdateQuery updateQuery = new UpdateQueryImpl("Clarification_To_User");
        Join approvalClarificationJoin = new Join("Clarification_To_User","ApprovalClarification",new String[]{"COMMENTID"},new String[]{"COMMENTID"},2);
        updateQuery.addJoin(approvalClarificationJoin);
        Join approvalDetailsJoin = new Join("ApprovalClarification","ApprovalDetails",new String[]{"APPROVALID"},new String[]{"APPROVALID"},2);
        updateQuery.addJoin(approvalDetailsJoin);
        Join reqApprovalLevelJoin = new Join("ApprovalDetails", "Request_ApprovalLevel",new String[]{"approval_level_id"},new String[]{"LevelID"},2);
        updateQuery.addJoin(reqApprovalLevelJoin);
        Criteria oldUserCrit = new Criteria(Column.getColumn("Clarification_To_User", "USER_ID"), oldUserId, 0);
        oldUserCrit = oldUserCrit.and(new Criteria(Column.getColumn("Request_ApprovalLevel", "EntityID"), requestId,0)) ;
        updateQuery.setUpdateColumn("USER_ID",newUserId);
        updateQuery.setCriteria(oldUserCrit);
        DataAccessUtil.getInstance().update(updateQuery);
        String emailAddressToNotify = ServiceDeskUtil.getInstance().getUserEMailID(newUserId);
        if(emailAddressToNotify != null) {
            WorkOrderAPIUtil.getInstance().sendNotificationUsingAPI(null, null, requestId, newUserId, "NotifyNewReqOnPendingClarification",null);
        }
    }

    /**
     * A technician is authorized only with access to the request and while approval actions are
     * enabled for its status. The system user needs only the latter. Any other caller is refused.
     */
    public boolean authorizeApprNotificationActions(Long requestId) throws Exception{
        boolean isAuthorized = false;
        if(ServiceDeskUtil.getInstance().isTechnicianInAPIContext()) {
            DataObject personalityDO = WorkOrderUtil.getInstance().checkUserAccessPersmission(requestId, null, null, null, false);
            isAuthorized =  personalityDO != null && !RequestMLAUtil.getInstance().isApprovalActionsDisabled(requestId, (Long) personalityDO.getFirstValue("WorkOrderStates", "STATUSID"));
        }
        else if(ServiceDeskUtil.getInstance().isSystemUserInAPI()){
            isAuthorized = !RequestMLAUtil.getInstance().isApprovalActionsDisabled(requestId, null);
        }
        return isAuthorized;
    }

    /**
     * Looks up the approver of an approval by its key, also matching the approval id when one is
     * given. Returns null for an empty key or when no approver is set.
     */
    public Long getApproverId(Long approvalID, String approvalKey) throws Exception {
        if (approvalKey != null && !"".equals(approvalKey)){
            SelectQuery select = new SelectQueryImpl(Table.getTable("ApprovalDetails"));
            Criteria crit = new Criteria(Column.getColumn("ApprovalDetails", "APPROVAL_KEY"), approvalKey, 0);
            if (approvalID != null) {
                crit = new Criteria(Column.getColumn("ApprovalDetails", "APPROVALID"), approvalID, 0).and(crit);
            }
            select.addSelectColumn(Column.getColumn("ApprovalDetails", "APPROVALID"));
            select.addSelectColumn(Column.getColumn("ApprovalDetails", "APPROVERID"));
            select.setCriteria(crit);
            DataObject approvalsDO= DataAccessUtil.getInstance().get(select);
            Object approverId=approvalsDO.getFirstValue("ApprovalDetails", "APPROVERID");
            return (approverId != null)?Long.valueOf(Long.parseLong(approverId.toString())):null;
        }
        return null;
    }
    /**
     * Hook read by addServiceApproval for the mapping table name; a subclass can point it
     * elsewhere.
     */
    protected String getServiceApproverMappingTable(){
        return "ServiceApproverMapping";
    }

    /**
     * Hook for the stage column name read alongside getServiceApproverMappingTable.
     */
    protected String getStageIdColumnName(){
        return "STAGEID";
    }

    /**
     * Returns the approver id of the approval, or null when the approval is not found.
     */
    public Long getApproverId(Long approvalId) throws Exception {
        SelectQuery select = new SelectQueryImpl(Table.getTable("ApprovalDetails"));
        Criteria crit = new Criteria(Column.getColumn("ApprovalDetails", "APPROVALID"), approvalId, 0);
        select.addSelectColumn(Column.getColumn("ApprovalDetails", "APPROVALID"));
        select.addSelectColumn(Column.getColumn("ApprovalDetails", "APPROVERID"));
        select.setCriteria(crit);
        DataObject approvalsDO= DataAccessUtil.getInstance().get(select);
        Row approvalRow=approvalsDO.getFirstRow("ApprovalDetails");
        return approvalRow!=null?approvalRow.getLong("APPROVERID"):null;
    }

    /**
     * Counts unresolved clarifications on the request, limited to one level when an id is given.
     * It uses the list API's "_total_count" operation and reads the approval_clarifications total
     * from the response.
     */
    public Integer getPendingClarificationCountForLevel(Long requestId, Long approvalLevelId) throws Exception{
        String url = "/approval_clarifications";
        JSONObject input = new JSONObject();
        JSONObject listinfo = new JSONObject().put("row_count", 100).put("start_index", 1);
        JSONObject searchCriteria = MultiLevelApprovalUtil.getInstance().getSearchCriteria("is_resolved", false, "=");
        listinfo.put("search_criteria", searchCriteria);
        input.put("list_info", listinfo);
        JSONObject moduleJson = new JSONObject().put("id", requestId);
        input.put("entity", new JSONObject().put("request", moduleJson));
        input.put("for","entity_clarifications");
        if(approvalLevelId!=null){
            input.put("approval_level",new JSONObject().put("id",approvalLevelId));
        }
        APIRequest pedingClarifCountRequest = SDPAPIUtil.invokeListAPICall("approval_clarification", input, null, url, null, null, true, false, "_total_count", null, null, false);
        pedingClarifCountRequest.result.er.getResultJSON(EntityOperation.GET);
        if(SDPAPIUtil.isAPICallSuccessfull(pedingClarifCountRequest)) {
            logger.log(Level.INFO,"API response for getPendingClarificationCountForLevel :",approvalLevelId);
        }
        else {
            logger.log(Level.INFO,"API response for getPendingClarificationCountForLevel failed, Response : {0}",pedingClarifCountRequest.result.er.getResultJSON(EntityOperation.GET).optJSONObject("response_status"));
        }
        return pedingClarifCountRequest.result.er.getResultJSON(EntityOperation.GET).getJSONObject("_total_count").getInt("approval_clarifications");
    }

    /**
     * Lists the request's levels in ascending order as id, HTML-encoded name and level number.
     * Returns null when there are no levels.
     */
    public JSONArray getRequestApprovalLevels(Long requestId) throws Exception{
        JSONArray requestApprovalLevels = null;

        DataObject requestApprovalLevelsDO = getRequestApprovalLevelsDO(requestId, null, true);
        if(requestApprovalLevelsDO.containsTable("ApprovalLevel")) {
            Iterator iter = requestApprovalLevelsDO.getRows("ApprovalLevel");
            requestApprovalLevels = new JSONArray();
            while(iter.hasNext()) {
                Row approvalLevelRow = (Row) iter.next();
                JSONObject approvalLevel = new JSONObject();
                approvalLevel.put("id", approvalLevelRow.getLong("id"));
                approvalLevel.put("name", IAMEncoder.encodeHTML(approvalLevelRow.getString("name")));
                approvalLevel.put("level", approvalLevelRow.getInt("level"));
                requestApprovalLevels.put(approvalLevel);
            }
        }
        return requestApprovalLevels;
    }

    /**
     * One pass over the levels gives the current level, chosen by the same rule as
     * getCurrentApprovalLevelRow, plus all level ids and the encoded name list. With no levels,
     * the id and arrays are null and the level number is 0.
     */
    public HashMap getRequestApprovalLevelsDetails(Long requestId) throws Exception{
        Row approvalLevelRow = null;
        boolean isCurrentLevelFetched = false;
        Long currentApprovalLevelId = null;
        int currentApprovalLevelNum = 0;
        Long approvalLevelIds[] = null;
        JSONArray requestApprovalLevels = null;
        DataObject approvalLevelDO = getRequestApprovalLevelsDO(requestId, null, true);
        if(approvalLevelDO.containsTable("ApprovalLevel")) {
            requestApprovalLevels = new JSONArray();
            approvalLevelIds = new Long[approvalLevelDO.size("ApprovalLevel")];
            int index = 0;
            Iterator itr = approvalLevelDO.getRows("ApprovalLevel");
            while(itr.hasNext()) {
                approvalLevelRow = (Row) itr.next();
                if(!isCurrentLevelFetched) {
                    if(!MultiLevelApprovalUtil.approved.equals(approvalLevelRow.getLong("status_id")) || !itr.hasNext()){
                        currentApprovalLevelId = approvalLevelRow.getLong("id");
                        currentApprovalLevelNum= approvalLevelRow.getInt("level");
                        isCurrentLevelFetched = true;
                    }
                }
                approvalLevelIds[index] = approvalLevelRow.getLong("id");
                index++;
                JSONObject approvalLevel = new JSONObject();
                approvalLevel.put("id", approvalLevelRow.getLong("id"));
                approvalLevel.put("name",IAMEncoder.encodeHTML(approvalLevelRow.getString("name")));
                approvalLevel.put("level", approvalLevelRow.getInt("level"));
                requestApprovalLevels.put(approvalLevel);
            }
        }
        HashMap returnMap = new HashMap();
        returnMap.put("approval_level_id", currentApprovalLevelId);
        returnMap.put("approval_level_num", currentApprovalLevelNum);
        returnMap.put("level_ids", approvalLevelIds);
        returnMap.put("level_names",requestApprovalLevels);
        return returnMap;
    }
}
