/*
 * Adds work-order steps to the generic workflow listener's event phases: before authorization,
 * between authorization and pre-DB flows, after pre-DB flows, and before and after post-DB flows.
 * It also gates and post-processes individual workflows. Every hook fetches the same
 * WorkOrderTransientObject through WorkOrderAPIUtil and uses it as shared per-event state. That
 * state holds skip flags that veto business rules, custom triggers and simple timers, the status
 * and technician captured before business rules, the cached life cycle executor and the loadUdfFor
 * value. The status stored before business rules is what handleWorkFlowSpecificProcess checks the
 * rule result against. The current_user entry put on the bean after an update's DB write is
 * removed again in the final post-DB step.
 */
package com.calvodex.sdpod.v3api.listener;

import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.tasks.TaskScopeUtils;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.WorkOrder;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handlerimpl.PreDefaultEntityHandler;
import com.calvodex.sdpod.v3api.utils.ChecklistUtil;
import com.calvodex.sdpod.v3api.utils.EntityBeanUtil;
import com.calvodex.sdpod.v3api.utils.workorder.WorkOrderAPIUtil;
import com.calvodex.sdpod.v3api.utils.workorder.WorkOrderAddAPIUtil;
import com.calvodex.sdpod.v3api.utils.workorder.WorkOrderUpdateAPIUtil;
import com.calvodex.sdpod.v3api.workflow.WorkFlowExecutionIO;
import com.calvodex.sdpod.v3api.workflow.WorkFlowExecutor;
import com.calvodex.sdpod.v3api.workflow.WorkFlowOperationInfo;
import com.calvodex.sdpod.v3api.workflow.config.WorkFlowConfig;
import com.calvodex.sdpod.v3api.workflow.lifecycle.RequestLifeCycleExecutor;
import com.calvodex.servicedesk.approval.util.MultiLevelApprovalUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import com.calvodex.servicedesk.workorder.approval.util.RequestMLAUtil;
import com.calvodex.servicedesk.workorder.util.WorkOrderTransientObject;
import com.calvodex.servicedesk.workorder.util.WorkOrderValidationUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class WorkOrderListener extends WorkFlowListener {
    private static Logger logger = Logger.getLogger(WorkOrderListener.class.getName());

    @Override
    protected void procedurePriorToAuthorizationFlows(EntityEvent event) throws Exception {
        // Calls the superclass step first, then puts the event's entity messages on the transient
        // object as its response message, so later steps that read the response message from the
        // transient object see the event's messages.
        super.procedurePriorToAuthorizationFlows(event);
        WorkOrderAPIUtil.getInstance().getWOTransientObjFromEntityEvent(event).setResponseMessage(event.getEntityMessages());
    }

    // Reuses the request's life cycle executor if one is already set, otherwise configures and stores this one
    protected WorkFlowExecutor modifyWorkFlowExecutor(WorkFlowExecutor workFlowExecutor, WorkFlowExecutionIO workFlowExecutionIO) throws Exception {
        // Only life cycle flows are adjusted; every other workflow type gets back the executor it
        // was passed, unchanged.
        if (workFlowExecutionIO.workFlowType == WorkFlowConfig.WorkFlowType.LIFE_CYCLE) {
            WorkOrderTransientObject woTransObj = WorkOrderAPIUtil.getInstance().getWOTransientObjFromEntityEvent((EntityEvent) workFlowExecutionIO.getEvent().get());
            if (woTransObj.getLifeCycleExecutor() != null) {
                RequestLifeCycleExecutor executor = woTransObj.getLifeCycleExecutor();
                // A cached executor is re-bound to the current execution IO before reuse, so it
                // runs on this invocation's data rather than the data it was first configured
                // with.
                executor.initWorkFlowExecutionIO(workFlowExecutionIO);
                return executor;
            }
            // On the first life cycle run for a transient object, the supplied executor must be a
            // RequestLifeCycleExecutor; any other type fails this cast with a ClassCastException.
            RequestLifeCycleExecutor requestLifeCycleExecutor = (RequestLifeCycleExecutor) workFlowExecutor;
            WorkOrderAPIUtil.getInstance().setConfigToRLCExecutor(requestLifeCycleExecutor, woTransObj);
            // Caching it here is what makes the check above return this same instance on later
            // life cycle runs for the same transient object.
            woTransObj.setLifeCycleExecutor(requestLifeCycleExecutor);
        }
        return workFlowExecutor;
    }

    @Override
    protected void procedureBetweenAuthAndPreDBFlows(EntityEvent event) throws Exception {
        // Superclass processing runs before any of the work-order adjustments below.
        super.procedureBetweenAuthAndPreDBFlows(event);
        WorkOrder newBean = (WorkOrder) event.new_beanobj;
        WorkOrderTransientObject woTransObj = WorkOrderAPIUtil.getInstance().getWOTransientObjFromEntityEvent(event);

        // Service requests with an editor are put on hold while pending
        if (EventType.ADD.equals(event.getType()) && newBean.getIsServiceRequest() && newBean.getReferEntityID("editor") != null) {
            Long newStatus = newBean.getStatusID();
            // Only a pending incoming status is replaced: it becomes the Onhold status and the
            // editing status is marked active. A non-pending status on the same add is left as
            // sent.
            if (HdServiceDeskUtil.getInstance().getIsPending(newStatus)) {
                Long statusId = HdServiceDeskUtil.getInstance().getStatusID("Onhold");
                newBean.setStatusID(statusId);
                newBean.setEditingStatus(WorkOrderAPIUtil.EDITOR_EDITING_STATUS.ACTIVE.val());
            }
        }

        if (EventType.UPDATE.equals(event.getType())) {
            WorkOrder oldBean = (WorkOrder) event.old_ro_beanobj;
            // Checking whether request is allowed to be reopened by technician.
            WorkOrderUpdateAPIUtil.getInstance().validTechnicianCheckForRequestReopen(event.request, newBean, oldBean);
        }

        // Captures status and technician as they stand before business rules run. The status is
        // the baseline that handleWorkFlowSpecificProcess passes to validateStatusChangeinBR. For
        // an added service request with an editor, the stored status is already the Onhold value
        // set above.
        if (EventType.ADD.equals(event.getType()) || EventType.UPDATE.equals(event.getType())) {
            woTransObj.setStatusBeforeBR(newBean.getStatusID());
            woTransObj.setTechBeforeApplyingBR(newBean.getTechnicianID());
        }
    }

    @Override
    protected boolean canExecuteWorkFlow(WorkFlowConfig.WorkFlowType workFlowType, WorkFlowConfig.WorkFlowInvocationType flowType, EntityEvent event, WorkFlowConfig entityWorkFlowConfig) throws Exception {
        WorkOrderTransientObject woTransObj = WorkOrderAPIUtil.getInstance().getWOTransientObjFromEntityEvent(event);
        // Each of the three gated types is vetoed by its own flag on the transient object and then
        // returns false without consulting the superclass. For example, with only
        // skipBusinessRules set, BUSINESS_RULES returns false while CUSTOM_TRIGGER still falls
        // through to super. Every other type defers to super.
        switch (workFlowType) {
            case BUSINESS_RULES:
                if (woTransObj.getSkipBusinessRules()) {
                    return false;
                }
                break;
            case CUSTOM_TRIGGER:
                if (woTransObj.getSkipCustomTrigger()) {
                    return false;
                }
                break;
            case SIMPLE_TIMERS:
                if (woTransObj.getSkipRequestSimpleTimer()) {
                    return false;
                }
                break;
            default:
                break;
        }
        return super.canExecuteWorkFlow(workFlowType, flowType, event, entityWorkFlowConfig);
    }

    @Override
    protected void executeWorkFlows(EntityEvent event, WorkFlowConfig.WorkFlowInvocationType flowType, List<WorkFlowConfig.WorkFlowType> workFlowListToBeExecuted, boolean computeEntityDiff) throws SDPAPIException {

        APIRequest request = APIContext.getAPIRequest();
        // Starts empty so the finally block leaves loadUdfFor alone when there is no API request
        // or the lookup below fails before the old value is read.
        String loadUdfFor = "";
        WorkOrderTransientObject woTransObj = null;

        try {
            if (request != null) {
                woTransObj = WorkOrderAPIUtil.getInstance().getWOTransientObjFromAPIRequest(request);
                loadUdfFor = woTransObj.getLoadUdfFor();
                // Workflows run with loadUdfFor forced to service; the previous value is kept so
                // it can be put back afterwards.
                woTransObj.setLoadUdfFor("service");
            }
        } catch (Exception e) {
            // A failure here is logged and the workflows still run, just without the override.
            logger.log(Level.SEVERE, "Couldn't set loadUdfFor value as service in woTransientObj");
        }

        try {
            super.executeWorkFlows(event, flowType, workFlowListToBeExecuted, computeEntityDiff);
        } finally {
            if (woTransObj != null && !loadUdfFor.isEmpty()) {
                woTransObj.setLoadUdfFor(loadUdfFor);
            }
        }
    }

    @Override
    protected void handleWorkFlowSpecificProcess(EntityEvent event, WorkFlowConfig.WorkFlowInvocationType flowType, WorkFlowConfig.WorkFlowType workFlowType, WorkFlowExecutionIO workFlowExecutionIO, WorkFlowConfig entityWorkFlowConfig) throws Exception {
        // Superclass handling runs first; the work below applies to business rules only.
        super.handleWorkFlowSpecificProcess(event, flowType, workFlowType, workFlowExecutionIO, entityWorkFlowConfig);
        WorkOrderTransientObject woTransObj = WorkOrderAPIUtil.getInstance().getWOTransientObjFromEntityEvent(event);

        if (workFlowType == WorkFlowConfig.WorkFlowType.BUSINESS_RULES) {
            if (workFlowExecutionIO.getWorkFlowOperationInfo().isPresent()) {
                // The diff holds the fields changed by the applied business rules, and a status or
                // template key sets the matching flag on the transient object. These flags are
                // only ever set to true here, never cleared.
                Map<String, FieldDiff> diff = ((WorkFlowOperationInfo) workFlowExecutionIO.getWorkFlowOperationInfo().get()).getDifferingValuesForAppliedWorkFlow(workFlowType);
                if (diff.containsKey("status")) {
                    woTransObj.setIsStatusChangedInBR(true);
                }
                if (diff.containsKey("template")) {
                    woTransObj.setIsTemplateChangedInBR(true);
                }
            }

            // Handling status change in BR
            WorkOrder newBean = (WorkOrder) event.new_beanobj;

            // Compares the status left on the bean after business rules with the status recorded
            // before them in procedureBetweenAuthAndPreDBFlows. This runs whether or not operation
            // info was present above.
            if (event.getType().equals(EventType.ADD) || event.getType().equals(EventType.UPDATE)) {
                Long statusFromBR = newBean.getStatusID();
                WorkOrderUpdateAPIUtil.getInstance().validateStatusChangeinBR(newBean, statusFromBR, woTransObj.getStatusBeforeBR(), event);
            }

        }
    }

    protected void procedureTrailingToPreDBFlows(EntityEvent event) throws Exception {
        logger.log(Level.INFO, "Inside WorkOrderListener beforeDBEvent");
        WorkOrderAPIUtil.getInstance().getWOTransientObjFromEntityEvent(event);
        WorkOrder newBean = (WorkOrder) event.new_beanobj;
        // On update, assign and note comments are added as note sub-requests
        if (event.getType().equals(EventType.UPDATE)) {
            JSONObject assignComments = newBean.getAssignComments();
            JSONObject noteComments = newBean.getNoteComments();
            // Assign and note comments are handled the same way: a null or empty object is
            // skipped, and each non-empty one becomes its own request_note sub-request under the
            // notes field with operation ADD. For example, assign comments with one key plus null
            // note comments yield one sub-request.
            for (JSONObject noteJSON : new JSONObject[]{assignComments, noteComments}) {
                if (noteJSON != null && noteJSON.length() > 0) {
                    InputData refEntityData = new InputData(noteJSON, Entity.getByName("request_note"), (Long) null, true);
                    event.request.addSubRequest(event.getEntity().getFieldByName("notes"), refEntityData, false).operation = EntityOperation.ADD;
                }
            }
        }

        // Pre-DB bean handling applies only to adds and updates; other event types get no
        // work-order processing here.
        if (event.getType().equals(EventType.ADD) || event.getType().equals(EventType.UPDATE)) {
            WorkOrderAPIUtil.getInstance().invokePreDBHandlingsInBean(event);
        }

    }

    public void procedurePriorToPostDBFlows(EntityEvent event) throws Exception {
        logger.log(Level.INFO, "Inside WorkOrderListener afterDBEvent");
        WorkOrder newBean = (WorkOrder) event.new_beanobj;
        if (event.getType().equals(EventType.ADD) || event.getType().equals(EventType.UPDATE)) {
            WorkOrderTransientObject woTransObj = WorkOrderAPIUtil.getInstance().getWOTransientObjFromEntityEvent(event);
            // The entity's DataObject may be null. In that case the reload and merge below are
            // skipped, and the add or update handler gets the bean as it is.
            DataObject newDO = woTransObj.getDataObjectOfEntity();

            // Reloads the full bean as the system user and merges it into the new bean
            if (newDO != null) {
                WorkOrder fullWONewBean = null;
                // The caller's user id is saved so the finally block can restore it even if the
                // internal GET throws; the GET itself runs as the system user.
                Long currentUserID = APIContext.getAPIRequest().userId;
                try {
                    APIContext.getAPIRequest().userId = ServiceDeskUtil.getInstance().getSystemUser();
                    // The flag is raised only around the internal GET and cleared right after it
                    // returns.
                    woTransObj.setSkipTransformForInternalGET(true);
                    fullWONewBean = (WorkOrder) ((PreDefaultEntityHandler) event.getEntity().getHandlerInstance()).get(newBean.getId(), newDO);
                    woTransObj.setSkipTransformForInternalGET(false);
                } finally {
                    APIContext.getAPIRequest().userId = currentUserID;
                }
                // Merges the freshly loaded full bean into the event's bean, then refreshes its
                // approval details.
                newBean.merge(fullWONewBean);
                RequestMLAUtil.getInstance().updateAndGetRequestDetailsBean(newBean);
            }
            // Adds and updates go to different post-DB handlers; the update handler also receives
            // the DataObject, which may be null.
            if (event.getType().equals(EventType.ADD)) {
                WorkOrderAddAPIUtil.getInstance().invokePostDBHandlingForAdd(newBean, event);
            } else if (event.getType().equals(EventType.UPDATE)) {
                WorkOrderUpdateAPIUtil.getInstance().invokePostDBHandlingForUpdate(newBean, newDO, event);
                // On update only, the current user is attached to the bean as a temporary
                // current_user object built from the field's referenced entity.
                // procedureTrailingToPostDBFlows removes it again.
                Field field = event.request.entity.getFieldByName("current_user");
                newBean.putOpt("current_user", EntityBeanUtil.getTempObject(field.getRefEntity(), SDPAPIUtil.getCurrentUser()));
            }
        }
    }

    /**
     * Disables notification on delete failure.
     */
    public boolean isNotificationNeededForDeleteFailure() {
        return false;
    }


    @Override
    protected void procedureTrailingToPostDBFlows(EntityEvent event) throws Exception {
        // Superclass post-DB flows run before the work-order follow-up below.
        super.procedureTrailingToPostDBFlows(event);
        logger.log(Level.INFO, "Inside PostDB operations method");
        WorkOrderTransientObject woTransObj = WorkOrderAPIUtil.getInstance().getWOTransientObjFromEntityEvent(event);
        WorkOrder newBean = (WorkOrder) event.new_beanobj;
        WorkOrder oldBean = (WorkOrder) event.old_ro_beanobj;
        if (EventType.ADD.equals(event.getType())) {
            // A new request not in a pending status triggers status notifications. A pending one
            // instead updates the CMDB and, when an editor is set, sends two IM notifications, one
            // with the editor template and one with the requester template, both passing the
            // editor id.
            if (!HdServiceDeskUtil.getInstance().getIsPending(newBean.getStatusID())) {
                WorkOrderAPIUtil.getInstance().processStatusRelatedNotifications(newBean, event);
            } else {
                WorkOrderUtil.getInstance().updateCMDB("CreateRequest", newBean);
                if (newBean.getReferEntityID("editor") != null) {
                    WorkOrderAPIUtil.getInstance().sendIMEditorNotification(newBean.getWorkOrderID(), "Auto_IM_RequestWaiting_Editor", newBean, newBean.getReferEntityID("editor"), null);
                    WorkOrderAPIUtil.getInstance().sendIMEditorNotification(newBean.getWorkOrderID(), "Auto_IM_RequestWaiting_Requester", newBean, newBean.getReferEntityID("editor"), null);
                }
            }
            WorkOrderAPIUtil.getInstance().handleTaskOperations(newBean.getId(), newBean, event, woTransObj);
            // On add there is no earlier bean, so null is passed where the update branch passes
            // oldBean.
            WorkOrderAPIUtil.getInstance().handleTechOnLeave(event, newBean, null);
            //copy checklist group details
            ChecklistUtil.copyChecklistGroupDetails(newBean.getId(), newBean.getTemplateID(), null, false);
            logger.log(Level.INFO, "afterDBEvent : WorkOrder {0} added.", newBean.getWorkOrderID());

        } else if (EventType.UPDATE.equals(event.getType())) {
            WorkOrderUpdateAPIUtil.getInstance().handleTaskOperations(newBean.getWorkOrderID(), newBean, event, woTransObj);
            WorkOrderAPIUtil.getInstance().handleTechOnLeave(event, newBean, oldBean);
            // Site ids are compared as strings so nulls are handled without an exception. A change
            // from null to a site, or the reverse, counts as a change, while two nulls match
            // because both become the text null.
            if (!String.valueOf(oldBean.getSiteID()).equals(String.valueOf(newBean.getSiteID()))) {
                logger.log(Level.INFO, "Changing group and technician for associated tasks on change in site for workorder");
                TaskScopeUtils.getInstance().modifyGroupTechOnSiteChange(newBean.getSiteID(), newBean.getWorkOrderID(), "request");
            }
            // Resolution copying runs only when the transient flag asks for it and the resolution
            // has non-whitespace text; blank text copies nothing.
            if (woTransObj.getAddResolutionToLinkedRequests()) {
                String resolutionContent = newBean.getResolution();
                if (resolutionContent != null && !"".equals(resolutionContent.trim())) {
                    logger.log(Level.INFO, "Copying parent request resolution to linked requests");
                    DataObject associatedSolutionDO = WorkOrderAPIUtil.getInstance().getAssociatedSolutionsDO(newBean.getId());
                    JSONArray solutionIds = new JSONArray();
                    JSONArray resolnAttArr = newBean.getResolutionAttachments();
                    // Missing resolution attachments are replaced with an empty array so the copy
                    // call always gets a non-null array.
                    if (resolnAttArr == null) {
                        resolnAttArr = new JSONArray();
                    }
                    // Solution ids associated with the parent are gathered into solutionIds first,
                    // so they are passed to the copy along with the resolution text and
                    // attachments.
                    WorkOrderAPIUtil.getInstance().addParentRequestSolutionsToList(associatedSolutionDO, solutionIds);
                    ArrayList notProcessedRequests = WorkOrderAPIUtil.getInstance().copyResolutionToLinkedRequests(newBean.getId(), resolutionContent, APIContext.getAPIRequest().userId, solutionIds, resolnAttArr);
                    // Linked requests that the copy reports as not processed are listed in a
                    // warning message on the response and logged.
                    if (notProcessedRequests.size() > 0) {
                        WorkOrderAPIUtil.getInstance().addWarningMessageToResponse("api.resolution.linked.notprocessed", new Object[]{notProcessedRequests});
                        logger.log(Level.INFO, "Requests : {0} are not processed as they are in completed status", notProcessedRequests);
                    }
                }
            }

            Long approvalStatusID = newBean.getApprovalStatus();
            // When the approval is pending clarification and this update changed the requester,
            // the clarification is moved from the old requester to the new one.
            if (approvalStatusID != null && approvalStatusID.equals(MultiLevelApprovalUtil.pending_clarification) && !oldBean.getRequesterID().equals(newBean.getRequesterID())) {
                RequestMLAUtil.getInstance().updateToUserInClarification(newBean.getWorkOrderID(), oldBean.getRequesterID(), newBean.getRequesterID());
            }
            logger.log(Level.INFO, "afterDBEvent : WorkOrder {0} updated.", newBean.getWorkOrderID());
        }
        // The temporary current_user entry is dropped for every non-delete event; on add, this
        // class never put it there.
        if (!EventType.DELETE.equals(event.getType())) {
            newBean.remove("current_user");
        }
    }

    @Override
    protected void modifyBeanforWF(EntityBeanObject oldBean, EntityBeanObject newBean, WorkFlowConfig.WorkFlowInvocationType flowType, EntityEvent event) {
        super.modifyBeanforWF(oldBean, newBean, flowType, event);
        try {
            // Only post-DB workflows with a non-null new bean are handled here. The bean has
            // invalid fields removed and is transformed for the Technician view, then its template
            // fields are validated for view.
            if (newBean != null && (flowType == WorkFlowConfig.WorkFlowInvocationType.POST_DB)) {
                WorkOrderAPIUtil.getInstance().removeInvalidFieldsAndTransformBean((WorkOrder) newBean, "Technician", true);
                WorkOrderValidationUtil.getInstance().validateTemplateFields((WorkOrder) newBean, null, "view", "Technician", null);
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception occurred while modifying the Bean Object For WorkFlow");
            e.printStackTrace();
        }
    }


}
