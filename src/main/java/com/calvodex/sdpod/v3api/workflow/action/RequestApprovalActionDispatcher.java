/*
 * Adds or replaces approvers on a request's multi-level approval chain as a workflow action.
 * fireAction reads the operation name and INPUT_DATA from the operation info passed to the
 * four-argument constructor, which is the only constructor that sets it. It then decides whether
 * to notify and routes either to a current-level handler or to a per-level handler keyed by names
 * such as LevelOne or StageOne. Both handlers resolve raw approver input through
 * getApprovalOperationInput, which gathers unresolvable entries in the API request's transient
 * "invalid_approvers" list. Set operations also delete pending approvals that the input does not
 * name.
 */
package com.calvodex.sdpod.v3api.workflow.action;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.orgroles.util.RoleUtils;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.WorkOrder;
import com.calvodex.sdpod.v3api.utils.workorder.WorkOrderAPIUtil;
import com.calvodex.sdpod.v3api.workflow.EntityDOHolder;
import com.calvodex.sdpod.v3api.workflow.WorkFlowExecutionIO;
import com.calvodex.servicedesk.actionplugin.executor.ExternalActionExecutorData;
import com.calvodex.servicedesk.approval.util.MultiLevelApprovalUtil;
import com.calvodex.servicedesk.workorder.approval.util.RequestDetailsBean;
import com.calvodex.servicedesk.workorder.approval.util.RequestMLAUtil;
import com.calvodex.servicedesk.workorder.approval.validator.RequestMLAValidator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class RequestApprovalActionDispatcher extends AbstractActionDispatcher {

    private List<ActionDetail> actionDetails;
    private static Logger logger = Logger.getLogger(RequestApprovalActionDispatcher.class.getName());
    /**
     * Empty unless the four-argument constructor ran, which wraps the execution IO here and also
     * hands it to the superclass.
     */
    protected Optional<WorkFlowExecutionIO> workFlowExecutionIO = Optional.empty();
    String module = null;
    String operationName = null;
    JSONObject inputOperationInfo = null;
    /**
     * Filled by fireAction from INPUT_DATA; it is kept as a field but passed explicitly to the
     * handlers.
     */
    JSONArray inputData = null;

    public RequestApprovalActionDispatcher(List<ActionDetail> actionDetails) {
        this.actionDetails = actionDetails;
    }

    /**
     * OPERATIONNAME is read here with org.json getString, so operation info without that key fails
     * at construction rather than in fireAction.
     */
    public RequestApprovalActionDispatcher(WorkFlowExecutionIO workFlowExecutionIO, String module, JSONObject inputOperationInfo, ExternalActionExecutorData executorData) {
        super(workFlowExecutionIO, null);
        this.workFlowExecutionIO = Optional.of(workFlowExecutionIO);
        this.module = module;
        this.inputOperationInfo = inputOperationInfo;
        this.operationName = inputOperationInfo.getString("OPERATIONNAME");
    }

    @Override
    public void fireAction(EntityDOHolder entityDOHolder) {
        logger.log(Level.INFO, "Approval handling for operation : {0}", operationName);
        // An empty INPUT_DATA array ends the action quietly, with no failure recorded and no timer
        // stopped.
        inputData = inputOperationInfo.getJSONArray("INPUT_DATA");
        if(inputData == null || inputData.length() <= 0) {
            return;
        }
        try {
            // The workflow's new entity object is treated as a WorkOrder, and its work order id
            // loads the approval details bean that drives the decisions below.
            WorkOrder woBean = (WorkOrder)entityDOHolder.getNewEntityObject();
            RequestDetailsBean reqDetailsBean =  RequestMLAUtil.getInstance().getRequestDetailsBean(woBean.getWorkOrderID());
            int editingStatus = reqDetailsBean.getEditingStatus();
            woBean.getTemplateID();
            boolean addApprovers = true;
            boolean isSetOperation = false;
            // send_immediately is read as a string and compared case-insensitively, so "TRUE" and
            // "true" both count.
            String sendImmediately = "false";
            if (inputOperationInfo.has("send_immediately")) {
                sendImmediately = inputOperationInfo.getString("send_immediately");
            }
            // Service requests inherit the auto-send setting, but only while the editing status is
            // not ACTIVE. send_immediately can force sending under the same condition. For
            // example, a non-service request with send_immediately "true" notifies when not
            // ACTIVE, and never notifies while ACTIVE.
            Boolean sendNotification = false;
            if(woBean.getIsServiceRequest()){
                sendNotification = reqDetailsBean.isAutoSendNotification() && (editingStatus != WorkOrderAPIUtil.EDITOR_EDITING_STATUS.ACTIVE.val());
            }
            if(("true".equalsIgnoreCase(sendImmediately)) && (editingStatus != WorkOrderAPIUtil.EDITOR_EDITING_STATUS.ACTIVE.val())){
                sendNotification = true;
            }
            logger.log(Level.INFO,"Send Notification: {0}",sendNotification);
            Long requestId = woBean.getId();
            // For set operations, a request already approved or denied gets no changes at all:
            // addApprovers becomes false, so neither handler below runs.
            if("SET_APPROVAL_LEVEL".equalsIgnoreCase(operationName) || "SET_APPROVAL_STAGE".equalsIgnoreCase(operationName) || "SET_APPROVAL".equals(operationName)){
                Long requestApprovalStatus =  reqDetailsBean.getRequestApprStatusId();
                boolean isRequestApprOrRejected= requestApprovalStatus != null && (MultiLevelApprovalUtil.approved.equals(requestApprovalStatus) || MultiLevelApprovalUtil.denied.equals(requestApprovalStatus));
                addApprovers= !isRequestApprOrRejected;
                isSetOperation=true;
            }
            // Level and stage operations go to the per-level handler, while plain ADD_APPROVAL and
            // SET_APPROVAL act only on the current level. Any other operation name only reaches
            // the invalid-approver check.
            if( ("ADD_APPROVAL_LEVEL".equalsIgnoreCase(operationName)  || "ADD_APPROVAL_STAGE".equals(operationName) || "SET_APPROVAL_LEVEL".equalsIgnoreCase(operationName) || "SET_APPROVAL_STAGE".equals(operationName)) && addApprovers){
                handleApprovalLevelOperation(requestId, sendNotification, inputData, isSetOperation, woBean.getIsServiceRequest());
            } else if(("ADD_APPROVAL".equals(operationName) || "SET_APPROVAL".equals(operationName)) && addApprovers){
                    handleApprovalOperation(requestId, sendNotification, inputData, isSetOperation);
                }
            // getApprovalOperationInput fills this list across every call in this action.
            // Approvers that did resolve have already been saved by the time this exception is
            // thrown.
            ArrayList<String> invalidApprovers =  (ArrayList<String>) APIContext.getAPIRequest().getTransientValue("invalid_approvers");
            if(invalidApprovers != null && !invalidApprovers.isEmpty()){
                throw new Exception("Unable to add following approvers:"+ String.join(",",invalidApprovers)+"\nReason: Approvers do not exist in application");
            }
        } catch (Exception e) {
            // Every failure, including the maximum-approvals SDPAPIException, is caught here and
            // reported through addActionFailure instead of propagating to the caller.
            logger.log(Level.SEVERE, "Error occurred while handling {0} Operation - {1}", new Object[]{operationName, e});
            e.printStackTrace();
            addActionFailure(e.getMessage());
        }

    }

    /**
     * Acts on the request's current approval level, or creates level 1 when the request has none.
     * Only approvals newly added here are notified, and the request timer is stopped at the end
     * even when nothing changed.
     */
    private void handleApprovalOperation(Long requestId, boolean sendNotification, JSONArray inputDataArray, boolean isSetApproval ) throws Exception {
        logger.log(Level.INFO, "Inside handleApprovalOperation Method");
        JSONArray addedApprovals=null;
        JSONObject addedApprovalLevel=null;
        Long currentLevelId = RequestMLAUtil.getInstance().getCurrentApprovalLevelId(requestId);
        if(currentLevelId != null){
            JSONArray existingApprovals = MultiLevelApprovalUtil.getInstance().getApprovalsAPI(requestId,"request", null, currentLevelId);
            addedApprovals = addApprovalsInExistingLevel(requestId,currentLevelId, existingApprovals, inputDataArray);
            if(isSetApproval){
                // Deletion runs after adding but uses the existingApprovals snapshot taken before
                // the add, so the approvals just added are never candidates for deletion.
                deleteOldApprovals(requestId, currentLevelId, existingApprovals, inputDataArray);
            }
        }else {
            addedApprovalLevel = addApprovalLevel(requestId, 1, inputDataArray);
            if(addedApprovalLevel != null){
                currentLevelId = addedApprovalLevel.getLong("id");
                addedApprovals =  (JSONArray) addedApprovalLevel.get("approvals");
            }
        }
        if(sendNotification && addedApprovals != null){
            sendApprovalNotification(requestId,currentLevelId,addedApprovals);
        }
        WorkOrderUtil.getInstance().stopTimer(requestId);
    }
    /**
     * Handles level-keyed input. It walks the request's existing levels to find the current and
     * last level numbers, then maps each input element to a level name in ascending order. Each
     * element is added to an existing level or creates the next one, within the range from the
     * current level to one past the last. Only approvals added to whichever level is current get
     * notified.
     */
    private void handleApprovalLevelOperation(Long requestId, boolean sendNotification, JSONArray inputDataArray, boolean isSetApprovalLevel, boolean isServiceRequest ) throws Exception {
        logger.log(Level.INFO, "Inside handleApprovalLevelOperation Method");
        Long requestApprovalLevelIds[] = null;
        Row currentApprovalLevelRow = null;
        DataObject requestApprovalLevels = RequestMLAUtil.getInstance().getRequestApprovalLevelsDO(requestId.longValue(), null, true);
        if(requestApprovalLevels.containsTable("ApprovalLevel")){
            // Later lookups use levelVal - 1 as an index into this array, so the rows are taken to
            // arrive in level order.
            requestApprovalLevelIds = new Long[requestApprovalLevels.size("ApprovalLevel")];
            int index = 0;
            Iterator approvalLevelRows = requestApprovalLevels.getRows("ApprovalLevel");
            while (approvalLevelRows.hasNext()){
                Row approvalLevelRow = (Row) approvalLevelRows.next();
                requestApprovalLevelIds[index] =(Long)approvalLevelRow.get("id");
                Long approvalLevelStatusId = approvalLevelRow.getLong("status_id");
                // The current level is the first row not yet approved, or the last row when every
                // level is approved. For example, statuses approved, pending, pending make the
                // second row current.
                if(currentApprovalLevelRow == null && (!MultiLevelApprovalUtil.approved.equals(approvalLevelStatusId) || !approvalLevelRows.hasNext())){
                    currentApprovalLevelRow = approvalLevelRow;
                }
                index++;
            }
        }
        Long currentLevelId = null;
        // With no levels yet, currentLevel stays 1 and lastLevel stays 0, so only level 1 can be
        // added.
        int currentLevel= 1;
        Integer lastLevel= 0;
        if(currentApprovalLevelRow != null){
            currentLevelId = currentApprovalLevelRow.getLong("id");
            currentLevel = currentApprovalLevelRow.getInt("level");
        }
        if(requestApprovalLevelIds != null) {
            lastLevel = requestApprovalLevelIds.length;
        }
        // Non-service requests allow only level 1. Service requests read the configured maximum,
        // where parseInt throws on a non-numeric value. Levels 1 to 5 accept either a Level or a
        // Stage key, and higher levels accept a single "levelN" key.
        int maxAllowedLevels = 1;
        HashMap app = new HashMap();
        app.put(1,"LevelOne,StageOne");
        if(isServiceRequest) {
            String maxAllowedLevelsStr = GlobalConfigUtil.getInstance().getGlobalConfigValue("MaxAllowedApprovalLevels", "ApprovalRestriction");
            maxAllowedLevels = Integer.parseInt(maxAllowedLevelsStr);
            app.put(2, "LevelTwo,StageTwo");
            app.put(3, "LevelThree,StageThree");
            app.put(4, "LevelFour,StageFour");
            app.put(5, "LevelFive,StageFive");
            for (int levelNum = 6; maxAllowedLevels > 5 && levelNum <= maxAllowedLevels; levelNum++) {
                app.put(levelNum, "level" + levelNum);
            }
        }
        HashMap checkApprovals = new HashMap();
        int levelVal = 0;
        Long levelId = null;
        JSONArray currentLevelApprovals = null;
        // levelVal carries over between elements, so levels must appear in ascending order across
        // elements. Input such as [{LevelTwo}, {LevelOne}] takes level 2 from the first element,
        // then scans levels 3 upward for the second, finds nothing and stops. An element holding
        // several level keys contributes only its lowest one.
        for(int i=0; i< inputDataArray.length(); i++){
            // Elements beyond the number of known level names are skipped without any error.
            if(i<app.size()){
                JSONObject approvalObj = (JSONObject) inputDataArray.get(i);
                JSONArray approval = null;
                while(approval == null && levelVal < maxAllowedLevels){
                    levelVal++;
                    String [] levelNames = ((String) app.get(levelVal)).split(",");
                    approval = approvalObj.optJSONArray(levelNames[0]);
                    if(approval == null && levelNames.length > 1){
                        approval = approvalObj.optJSONArray(levelNames[1]);
                    }
                }
                // No matching key up to maxAllowedLevels ends processing of all remaining
                // elements.
                if(approval == null){
                    break;
                }
                // Example: with levels 1 to 3 existing and level 2 current, levels 2 to 4 are
                // accepted while 1 and 5 are rejected. The exception leaves changes from earlier
                // elements in place.
                if(levelVal < currentLevel || levelVal > lastLevel.intValue() + 1){
                    throw new Exception("You are trying to add approval for an invalid level");
                }
                if(levelVal >= currentLevel){
                    try {
                        // An index past the end of the array, or an array that was never created,
                        // lands in the catch block and leads to a new level being created.
                        levelId = requestApprovalLevelIds[levelVal - 1];
                    } catch (Exception e) {
                        logger.log(Level.INFO, "Approval level does not existing adding a new level");
                        levelId = null;
                    }
                    JSONArray addedApprovals=null;
                    JSONArray existingApprovals = new JSONArray();
                    if(levelId != null){
                        existingApprovals = MultiLevelApprovalUtil.getInstance().getApprovalsAPI(requestId,"request", null, levelId);
                        addedApprovals = addApprovalsInExistingLevel(requestId, levelId, existingApprovals, approval);
                        if(isSetApprovalLevel){
                            deleteOldApprovals(requestId, levelId, existingApprovals, approval);
                        }
                    }else{
                        // After a level is created, lastLevel advances so that a following element
                        // may target the level after it. For example, LevelFour followed by
                        // LevelFive on a three-level request creates both.
                        JSONObject addedApprovalLevel = addApprovalLevel(requestId, levelVal, approval);
                        if(addedApprovalLevel != null){
                            levelId = addedApprovalLevel.getLong("id");
                            addedApprovals =  (JSONArray) addedApprovalLevel.get("approvals");
                            lastLevel = levelVal;
                        }
                    }
                    if(sendNotification && addedApprovals != null){
                        // The current level is looked up again for each element because adding
                        // levels or approvals can change it. Only the last matching set of
                        // approvals is kept for the notification.
                        currentLevelId = RequestMLAUtil.getInstance().getCurrentApprovalLevelId(requestId);
                        if(currentLevelId.equals(levelId)){
                            currentLevelApprovals = addedApprovals;
                        }
                    }
                }
            }
        }
        if(currentLevelApprovals != null) {
            sendApprovalNotification(requestId, currentLevelId, currentLevelApprovals);
        }
    }

    /**
     * Works in two modes. With isAdd true, it returns new approver or org_role entries for inputs
     * not already present and records unresolvable ones as invalid. With isAdd false, it returns
     * the ids of existing pending approvals that no input matches, which become the deletion list.
     * Approved and denied approvals are left out of that mode, so they are never deleted.
     */
    private JSONArray getApprovalOperationInput(Long requestId, JSONArray existingApprovals, JSONArray input, boolean isAdd) throws Exception {
        JSONArray approvalsInput = new JSONArray();
        ArrayList<String> invalidApprovers = new ArrayList<>();
        HashMap existingApprovers = new HashMap<Long, Long>();
        HashMap existingOrgRoles = new HashMap<Long, Long>();
        ArrayList<Long> existingApprovalIds = new ArrayList<>();
        if(existingApprovals != null){
            for(int index = 0; index < existingApprovals.length(); index++) {
                JSONObject approvalJson = existingApprovals.getJSONObject(index);
                if(!isAdd){
                    Long approvalStatusId = approvalJson.getJSONObject("status").getLong("id");
                    if(MultiLevelApprovalUtil.approved.equals(approvalStatusId) || MultiLevelApprovalUtil.denied.equals(approvalStatusId)){
                        continue;
                    }
                }
                Long approvalId = approvalJson.getLong("id");
                JSONObject approverJson = null;
                // An on-behalf-of approver takes precedence over the listed approver when matching
                // input against existing approvals.
                JSONObject oboApproverJson = approvalJson.optJSONObject("obo_approver");
                if(oboApproverJson != null){
                    approverJson = oboApproverJson;
                }else {
                    approverJson = approvalJson.optJSONObject("approver");
                }
                JSONObject orgRoleJson = approvalJson.optJSONObject("org_role");
                if(orgRoleJson != null){
                    // Both maps point a role id or user id to its approval id. If two approvals
                    // share an id, the later one wins.
                    existingOrgRoles.put(orgRoleJson.getLong("id"), approvalId);
                }
                if(approverJson != null){
                    existingApprovers.put(approverJson.getLong("id"), approvalId);
                }
                // This list begins as every considered approval. Each input that matches an
                // existing one removes its id, so in delete mode whatever remains is unmatched.
                existingApprovalIds.add(approvalId);
            }
        }
        for(int index = 0; index < input.length(); index++) {
            Object approvalInput = input.get(index);
            JSONObject approverJson = null;
            JSONObject orgRoleJson = null;
            if(approvalInput instanceof JSONObject){
                JSONObject inputApproverJson = ((JSONObject) approvalInput).optJSONObject("approver");
                JSONObject inputOrgRoleJson = ((JSONObject) approvalInput).optJSONObject("org_role");
                // When an input object has both org_role and approver, only org_role is
                // considered.
                if(inputOrgRoleJson != null){
                    Long orgRoleId = inputOrgRoleJson.optLong("id");
                    if(existingOrgRoles.containsKey(orgRoleId)){
                        existingApprovalIds.remove((Long) existingOrgRoles.get(orgRoleId));
                        continue;
                    }
                    Map<String, Long> allRoles = RoleUtils.getInstance().getAllRolesMap();
                    // Role ids 1 and 2 are accepted alongside any id in the roles map. They are
                    // the ids that the $DEPT_HEAD$ and $REPORTING_TO$ strings map to below. The
                    // input object is passed through unchanged.
                    if(orgRoleId != null && (allRoles.containsValue(orgRoleId) || orgRoleId.equals(1l) || orgRoleId.equals(2l))){
                        orgRoleJson = (JSONObject) approvalInput;
                    } else if(isAdd){
                        invalidApprovers.add(orgRoleId.toString());
                    }
                } else if(inputApproverJson != null){
                    Long userId = inputApproverJson.optLong("id");
                    // In delete mode an unknown user id is not flagged as invalid; it falls
                    // through to the matching logic instead.
                    if(ServiceDeskUtil.getInstance().getUserName(userId) == null && isAdd){
                        invalidApprovers.add(userId.toString());
                    }else {
                        if(existingApprovers.containsKey(userId)){
                            existingApprovalIds.remove((Long) existingApprovers.get(userId));
                            continue;
                        }
                        approverJson = (JSONObject) approvalInput;
                    }
                    int i = 0;
                }
            }else if(approvalInput instanceof String){
                String inputStr = (String) approvalInput;
                // Strings that are not valid email addresses are treated as placeholders or role
                // names. Strings that are valid emails are resolved to user ids.
                if(!ServiceDeskUtil.getInstance().validateEmailID(inputStr)){
                    Map<String, Long> allRoles = RoleUtils.getInstance().getAllRolesMap();
                    Long orgRoleId = null;
                    if("$REPORTING_TO$".equals(inputStr)){
                        orgRoleId = 2l;
                    } else if("$DEPT_HEAD$".equals(inputStr)){
                        orgRoleId = 1l;
                    } else if(allRoles.containsKey(inputStr)) {
                        orgRoleId = allRoles.get(inputStr);
                    }
                    if(orgRoleId != null){
                        if(existingOrgRoles.containsKey(orgRoleId)){
                            existingApprovalIds.remove((Long) existingOrgRoles.get(orgRoleId));
                            continue;
                        }
                        JSONObject orgRole = new JSONObject();
                        orgRole.put("id",orgRoleId);
                        orgRoleJson = new JSONObject();
                        orgRoleJson.put("org_role", orgRole);
                    }else if(isAdd){
                        invalidApprovers.add(inputStr);
                    }
                } else {
                    Long userId = ServiceDeskUtil.getInstance().getUserIdForMail(inputStr);
                    if(userId == null && isAdd){
                        invalidApprovers.add(inputStr);
                    }else {
                        if(existingApprovers.containsKey(userId)){
                            existingApprovalIds.remove((Long) existingApprovers.get(userId));
                            continue;
                        }
                        approverJson = new JSONObject();
                        JSONObject approver = new JSONObject();
                        approver.put("id",userId);
                        approverJson.put("approver", approver);
                    }
                }
            }
            if(approverJson != null){
                approvalsInput.put(approverJson);
            }
            if(orgRoleJson != null){
                approvalsInput.put(orgRoleJson);
            }
        }
        // Delete mode returns the remaining existing approval ids instead of the built entries.
        if(!isAdd){
            approvalsInput = new JSONArray(existingApprovalIds);
        } else {
            // The existing count includes approved and denied approvals, since add mode skips none
            // of them. For example, with a maximum of 5, three existing approvals plus three new
            // ones give 6, which throws error 4201.
            int maxAllowedApprovalsCount = RequestMLAValidator.getInstance().getMaxAllowedApprovals();
            int count = approvalsInput.length();
            if (existingApprovals != null) {
                count += existingApprovals.length();
            }
            if(count > maxAllowedApprovalsCount) {
                throw new SDPAPIException("api.mla.common.max.approval.error", Integer.valueOf(maxAllowedApprovalsCount), 4201, "approval");
            }
        }
        // The list is merged with entries from earlier calls and written back, so a single
        // fireAction accumulates invalid approvers across all levels.
        ArrayList<String> existingInvalidApprovers =  (ArrayList<String>) APIContext.getAPIRequest().getTransientValue("invalid_approvers");
        if(existingInvalidApprovers != null ){
            invalidApprovers.addAll(existingInvalidApprovers);
        }
        APIContext.getAPIRequest().setTransientValue("invalid_approvers", invalidApprovers);
        return approvalsInput;
    }


    /**
     * Records history for the resolved entries, then adds them with custom triggers skipped. It
     * returns the created approvals, or null when every input was already present or invalid.
     */
    private JSONArray addApprovalsInExistingLevel(Long requestId, Long levelId, JSONArray existingApprovals, JSONArray approval) throws Exception {
        JSONArray approvalsToBeAdded = getApprovalOperationInput(requestId, existingApprovals, approval, true);
        RequestMLAUtil.getInstance().addHistoryForInvalidApprovers(requestId, approvalsToBeAdded, false,true);
        if(!approvalsToBeAdded.isEmpty()){
            HashMap transientValues = new HashMap();
            transientValues.put("skipCustomTrigger",Boolean.TRUE);
            HashMap approvalResult = RequestMLAUtil.getInstance().addApprovals(requestId,levelId, approvalsToBeAdded, true, false, true , transientValues);
           return (JSONArray) approvalResult.get("approvals");
        }
        return null;
    }
    /**
     * Builds a new level payload from the next level name, a template_configurations rule taken
     * from the request and the requested level number. It returns the created level, which carries
     * its id and approvals, or null when no input resolved.
     */
    private JSONObject addApprovalLevel(Long requestId, int levelVal, JSONArray ctInput) throws Exception {
        JSONArray approvalsToBeAdded = getApprovalOperationInput(requestId, null, ctInput, true);
        RequestMLAUtil.getInstance().addHistoryForInvalidApprovers(requestId, approvalsToBeAdded, false,true);
        if(!approvalsToBeAdded.isEmpty()){
            JSONObject approvalLevelToBeAdded = new JSONObject();
            approvalLevelToBeAdded.put("name", RequestMLAUtil.getInstance().getNextApprovalLevelName(requestId));
            approvalLevelToBeAdded.put("approvals", approvalsToBeAdded);
            JSONObject rule = new JSONObject();
            rule.put("type", "template_configurations");
            rule.put("value", RequestMLAUtil.getInstance().getApprovalRuleForReq(requestId));
            approvalLevelToBeAdded.put("rule", rule);
            approvalLevelToBeAdded.put("level", levelVal);
            HashMap transientValues = new HashMap();
            transientValues.put("skipCustomTrigger",Boolean.TRUE);
            HashMap approvalLevelResult = RequestMLAUtil.getInstance().addApprovalLevel(requestId, approvalLevelToBeAdded, true, false, true, transientValues);
            return  (JSONObject) approvalLevelResult.get("approval_level");
        }
        return null;
    }
    /**
     * Collects the ids of the given approvals and sends their notification as the system user,
     * with custom triggers skipped.
     */
    private void sendApprovalNotification(Long requestId, Long levelId, JSONArray addedApprovals) throws Exception {
        Long [] approvalIds = new Long[addedApprovals.length()];
        for(int index = 0; index < addedApprovals.length(); index++) {
            JSONObject approvalJson = (JSONObject) addedApprovals.get(index);
            approvalIds[index] = approvalJson.getLong("id");
        }
        HashMap transientValues = new HashMap();
        transientValues.put("skipCustomTrigger",Boolean.TRUE);
        RequestMLAUtil.getInstance().sendApprovalNotification(requestId,levelId,approvalIds, false,false, ServiceDeskUtil.getInstance().getSystemUser(), transientValues);
    }

    /**
     * Removes pending approvals on the level that the input no longer names. Nothing is deleted
     * when every pending approval is still matched.
     */
    private void deleteOldApprovals(Long requestId, Long levelId, JSONArray existingApprovals, JSONArray approval) throws Exception {
        JSONArray approvalsToDelete = getApprovalOperationInput(requestId, existingApprovals, approval, false);
        if(approvalsToDelete.length() > 0){
            Long[] approvalsToBeDeleted =  new Long[approvalsToDelete.length()];
            for (int index = 0; index < approvalsToDelete.length(); index++) {
                approvalsToBeDeleted[index]= approvalsToDelete.getLong(index);
            }
            HashMap transientValues = new HashMap();
            transientValues.put("skipCustomTrigger",Boolean.TRUE);
            RequestMLAUtil.getInstance().deleteApprovals(requestId,levelId,approvalsToBeDeleted, transientValues);
        }
    }
}
