/*
 * Validates and pre-processes work order beans for v3 API add and update calls, on top of the
 * generic entity validator. validateAndPreProcess runs first. It rewrites assets, flags
 * system-user requesters, classifies and enforces cancel-related updates, clears sites, checks
 * attachment copying and exposes template site, group and technician. It then delegates to the
 * parent and logs a detailed warning for any SDPAPIException. State is shared per request through
 * APIRequest transient values and the work order and workflow transient objects. In particular,
 * validate and preProcess read back the old bean stored during update validation. Many checks are
 * skipped when the call comes from a workflow field update action.
 */
package com.calvodex.sdpod.v3api.entity.validator;

import com.adventnet.servicedesk.helpdesk.util.SDUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.WorkOrder;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.utils.workorder.WOConvenienceOperations;
import com.calvodex.sdpod.v3api.utils.workorder.WorkOrderAPIUtil;
import com.calvodex.sdpod.v3api.utils.workorder.WorkOrderAddAPIUtil;
import com.calvodex.sdpod.v3api.utils.workorder.WorkOrderUpdateAPIUtil;
import com.calvodex.sdpod.v3api.workflow.WorkFlowTransientObject;
import com.calvodex.sdpod.v3api.workflow.event.EntityInternalEvent;
import com.calvodex.sdpod.v3api.workflow.lifecycle.LifeCycleInstanceData;
import com.calvodex.sdpod.v3api.workflow.util.WorkFlowRuleUtil;
import com.calvodex.sdpod.v3api.workflow.util.lifecycle.RequestLifeCycleUtil;
import com.calvodex.servicedesk.setup.util.StatusUtil;
import com.calvodex.servicedesk.utils.ChatUtil;
import com.calvodex.servicedesk.utils.ServiceCatalogUtil;
import com.calvodex.servicedesk.v3api.utils.APICodes;
import com.calvodex.servicedesk.workorder.util.WorkOrderAuthorizationUtil;
import com.calvodex.servicedesk.workorder.util.WorkOrderTransientObject;
import com.calvodex.servicedesk.workorder.util.WorkOrderValidationUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Hooks work-order rules into DefaultEntityValidator by overriding the validation, reference
 * filling, placeholder, pre-process and read-only check steps. Every override also calls the
 * parent implementation, except fillPlaceHolders during workflow field updates.
 */
public class WorkOrderValidator extends DefaultEntityValidator {

    private static final Logger LOGGER = Logger.getLogger(WorkOrderValidator.class.getName());

    public WorkOrderValidator(Entity entity) {
        super(entity);
    }

    /**
     * May modify newBean in place and records transient state for later steps. It rejects input
     * with SDPAPIException: per the switch in handleSDPAPIException, 4001 is INVALID_INPUT, and
     * 4002 is used here for operations the user may not perform. Parent validation runs last, so
     * it sees the rewritten bean.
     */
    @Override
    public void validateAndPreProcess(EntityBeanObject oldBean, EntityBeanObject newBean) throws Exception {
        APIRequest apiRequest = APIContext.getAPIRequest();
        WorkOrderAPIUtil woAPIUtil = WorkOrderAPIUtil.getInstance();

        // The config value lists the allowed values of the request's "from" transient value,
        // defaulting to "Request". The check uses String.contains on the whole config string, so
        // any substring of it matches.
        String ciid_to_assetId_headers = GlobalConfigUtil.getInstance().getGlobalConfigValue("CIID_TO_ASSETID_TRANSFORMATION_ALLOWED_HEADERS", "Request");
        if( ciid_to_assetId_headers != null && apiRequest.getTransientValue("from") != null && ciid_to_assetId_headers.contains((String) apiRequest.getTransientValue("from"))) {
            JSONArray assetArr = null;
            // On add the assets come from the merged bean. On update they are taken only when the
            // caller supplied assets, and then from the raw input bean rather than newBean.
            if (apiRequest.operation.equals(EntityOperation.ADD)) {
                assetArr = ((WorkOrder) newBean).getAssets();
            }
            if (apiRequest.operation.equals(EntityOperation.UPDATE) && newBean.isUserGivenField("assets")) {
                assetArr = ((WorkOrder) apiRequest.inputData.getBeanObjectInInput()).getAssets();
            }
            if (assetArr != null) {
                LOGGER.log(Level.INFO, "Asset array before modification: {0}", assetArr);
                JSONArray assetArrAfterModification = WorkOrderValidationUtil.getInstance().convertCIIDToAssetID(assetArr);
                // An empty converted array leaves the original assets untouched instead of
                // clearing them.
                if (assetArrAfterModification.length() != 0){
                    ((WorkOrder) newBean).setAssets(assetArrAfterModification);
                }
            }
        }

        // For internal add calls, the requester is resolved to a user ID and compared with the
        // system user. A match sets a flag on the work order transient object for later steps.
        if (apiRequest.operation == EntityOperation.ADD) {
            WorkOrderTransientObject woTransObj = woAPIUtil.getWOTransientObjFromAPIRequest(apiRequest);
            if (woTransObj != null && woTransObj.getIsInternalAPICall()) {
                WorkOrder newWoBean = (WorkOrder) newBean;
                if (newWoBean != null && newWoBean.has("requester") && !JSONObject.NULL.equals(newWoBean.optJSONObject("requester"))) {
                    Long requesterId = null;
                    JSONObject requesterObj = newWoBean.optJSONObject("requester");
                    // An id takes precedence over a name; the name is looked up only when no id
                    // key is present.
                    if (requesterObj.has("id") && requesterObj.opt("id") != null) {
                        requesterId = requesterObj.optLong("id");
                    } else if (requesterObj.has("name") && requesterObj.optString("name") != null) {
                        requesterId = ServiceDeskUtil.getInstance().getUserID(requesterObj.optString("name"));
                    }
                    if (requesterId != null && requesterId.equals(HdServiceDeskUtil.getInstance().getSystemUser())) {
                        woTransObj.setIsSystemUserAsRequester(Boolean.TRUE);
                    }
                }
            }
        }

        // isInvokedFromWorkFlow is true only when validationForFieldUpdateAction is present and
        // true; an empty Optional counts as false. The same test is repeated in the other
        // overrides.
        WorkFlowTransientObject wfTransObj = WorkFlowRuleUtil.getWorkFlowTransientObjFromAPIRequest(APIContext.getAPIRequest());
        WorkOrderTransientObject woTrans = WorkOrderAPIUtil.getInstance().getWOTransientObjFromAPIRequest(APIContext.getAPIRequest());
        Boolean isInvokedFromWorkFlow = wfTransObj.validationForFieldUpdateAction.isPresent() && wfTransObj.validationForFieldUpdateAction.get();
        LOGGER.log(Level.INFO, "Invoked from Request Workflow: {0}", isInvokedFromWorkFlow);

        if (apiRequest.operation == EntityOperation.UPDATE) {

            WorkOrder oldWorkOrderBean = (WorkOrder) oldBean;
            WorkOrder newWorkOrderBean = (WorkOrder) newBean;

            // Outside workflow field updates the pre-update bean is kept on the transient object.
            // The separate old bean used for validation is stored further down for every update.
            if (!isInvokedFromWorkFlow) {
                woAPIUtil.getWOTransientObjFromAPIRequest(apiRequest).setOldWOBean((WorkOrder)oldBean);
            }

            // Template IDs are compared as strings, so two null IDs compare as equal ("null" vs
            // "null") and count as unchanged. The flag is read back below for restricted-access
            // technicians.
            if (oldWorkOrderBean != null && newWorkOrderBean != null)
                apiRequest.setTransientValue("isRequestTemplateChanged", !String.valueOf(newWorkOrderBean.getTemplateID()).equals(String.valueOf(oldWorkOrderBean.getTemplateID())));

            //Template changed without a service SLA in the input: reset the service SLA
            if (newWorkOrderBean.isUserGivenField("template") && !newWorkOrderBean.isUserGivenField("service_sla")) {
                // Catalog templates get an explicit null service SLA. Other templates have the
                // service_sla key removed from the bean instead.
                if (!oldWorkOrderBean.getTemplateID().equals(newWorkOrderBean.getTemplateID())) {
                    if (ServiceCatalogUtil.getInstance().isCatalogTemplate(newWorkOrderBean.getTemplateID())) {
                        newWorkOrderBean.setServiceSLAId(null);
                    } else {
                        newWorkOrderBean.remove("service_sla");
                    }
                }
            }

            // Looked up by name. A null result means no Cancelled status exists, and every
            // cancel-related operation is then rejected below.
            Long canceledStatusId = HdServiceDeskUtil.getInstance().getStatusID("Cancelled");

            // A convenience operation already set on the transient object wins; the operation is
            // inferred from the input only when none is set.
            WOConvenienceOperations operation = woAPIUtil.getWOTransientObjFromAPIRequest(apiRequest).getCurrentConvenienceOperation();

            if (operation == null) {

                // Cancel status will come for Cancel convenience ops. For standard update ops it
                // won't be applicable
                if (newWorkOrderBean.isUserGivenField("status")) {
                    Long newStatusId = newWorkOrderBean.getStatusID();
                    Long oldStatusId = oldWorkOrderBean.getStatusID();

                    if (canceledStatusId != null) {//checking for cancel status
                        // Example: old status Open, new status Cancelled gives CANCEL. Sending
                        // Cancelled for a request that is already Cancelled infers nothing.
                        if (canceledStatusId.equals(newStatusId) && !canceledStatusId.equals(oldStatusId)) {
                            operation = WOConvenienceOperations.CANCEL;
                        }
                    }
                }

                //Convenience Operation based on cancel_requested flag
                if (newWorkOrderBean.isUserGivenField("cancel_requested")
                        && newWorkOrderBean.getIsCancelRequested() != oldWorkOrderBean.getIsCancelRequested()) {
                    // A change of cancel_requested replaces any CANCEL inferred from status.
                    // false→true gives REQUEST_FOR_CANCEL and true→false gives
                    // REVOKE_CANCEL_REQUESTED.
                    operation = newWorkOrderBean.getIsCancelRequested() ? WOConvenienceOperations.REQUEST_FOR_CANCEL : WOConvenienceOperations.REVOKE_CANCEL_REQUESTED;
                }

            }

            // All three cancel operations share the same checks: a Cancelled status must exist,
            // the old request must still be pending, and Cancelled must be part of the request's
            // life cycle unless the system user acts.
            if (operation != null && (operation == WOConvenienceOperations.REQUEST_FOR_CANCEL
                    || operation == WOConvenienceOperations.CANCEL
                    || operation == WOConvenienceOperations.REVOKE_CANCEL_REQUESTED)) {
                if (canceledStatusId == null) {
                    LOGGER.log(Level.SEVERE, "Operation not allowed. Cancel status is not configured.");
                    throw new SDPAPIException("Operation not allowed. Cancel status is not configured.", 4001);
                } else {
                    Long statusId = oldWorkOrderBean.getStatusID();
                    // Pending state comes from the old bean's status, so a completed request can
                    // neither be cancelled nor have its cancel request changed.
                    if (!HdServiceDeskUtil.getInstance().getIsPending(statusId)) {
                        LOGGER.log(Level.SEVERE, "Operation not allowed on completed requests.");
                        throw new SDPAPIException("Operation not allowed on completed requests.", 4001);
                    }
                    Long lifeCycleId = oldWorkOrderBean.getLifeCycleID();
                    if (lifeCycleId != null && !HdServiceDeskUtil.getInstance().isSystemUserInAPI()) { //Skip lifecyle if system user permorming the action
                        LifeCycleInstanceData rlcData = RequestLifeCycleUtil.getInstance().getLifeCycleInstanceData(lifeCycleId);
                        ArrayList<Long> associatedNodes = rlcData.getAllNodeEntityIDs();
                        // The life cycle's node entity IDs must include the Cancelled status ID
                        // for any cancel-related operation.
                        if (!associatedNodes.contains(HdServiceDeskUtil.getInstance().getStatusID("Cancelled"))) {
                            LOGGER.log(Level.SEVERE, "Cancel status not configured in the life cycle.");
                            throw new SDPAPIException("Cancel status not configured in the life cycle.", 4001);
                        }
                    }

                    // CANCEL needs the cancel role, except for the system user. REQUEST_FOR_CANCEL
                    // is refused to holders of that role, so those users must cancel directly.
                    if (operation == WOConvenienceOperations.CANCEL) {
                        if (!WorkOrderValidationUtil.getInstance().hasCancelRequestRole(apiRequest.userId)
                                && !HdServiceDeskUtil.getInstance().isSystemUserInAPI()) { //Skip permission check if system user performing the action
                            LOGGER.log(Level.SEVERE, "User not allowed to do Cancel the request.");
                            throw new SDPAPIException("User not allowed to do this operation.", 4002);
                        }
                    } else if (operation == WOConvenienceOperations.REQUEST_FOR_CANCEL) {
                        if(WorkOrderValidationUtil.getInstance().hasCancelRequestRole(apiRequest.userId)){
                            LOGGER.log(Level.SEVERE, "User not allowed to request for cancelling a ticket.");
                            throw new SDPAPIException("User not allowed to do this operation.", 4002);
                        }
                        // Requesting a cancel twice, or revoking one that was never requested, is
                        // rejected with 4001.
                        if (oldWorkOrderBean.getIsCancelRequested()) {
                            LOGGER.log(Level.SEVERE, "Invalid Operation as request is already cancelled");
                            throw new SDPAPIException("Invalid Operation.", 4001);
                        }
                    } else if (operation == WOConvenienceOperations.REVOKE_CANCEL_REQUESTED) {
                        if (!oldWorkOrderBean.getIsCancelRequested()) {
                            LOGGER.log(Level.SEVERE, "Invalid Operation as request is not already cancelled");
                            throw new SDPAPIException("Invalid Operation.", 4001);
                        }
                    }

                    // reason_for_cancel may be supplied only with REQUEST_FOR_CANCEL; it is
                    // rejected with CANCEL and REVOKE_CANCEL_REQUESTED.
                    if (operation != WOConvenienceOperations.REQUEST_FOR_CANCEL) {
                        if (newWorkOrderBean.isUserGivenField("reason_for_cancel")) {
                            LOGGER.log(Level.SEVERE, "Invalid input. Field: {0}", "reason_for_cancel");
                            throw new SDPAPIException(4001, "reason_for_cancel");
                        }
                    }

                    //throw exception for API the calling user has no workorder permission.
                    String userType = ServiceDeskUtil.getInstance().getUserType(apiRequest.userId);
                    // A user of type Requester may act only on requests where they are the
                    // requester or the OBO user, compared against the old bean.
                    if ("Requester".equals(userType) && !HdServiceDeskUtil.getInstance().isSystemUserInAPI()) { //Skip user type check for system user
                        Long requesterId = oldWorkOrderBean.getRequesterID();
                        Long oboUserId = oldWorkOrderBean.getOBOUserId();
                        if (apiRequest.userId != null && !apiRequest.userId.equals(requesterId) && !apiRequest.userId.equals(oboUserId)) {
                            LOGGER.log(Level.SEVERE, "User not allowed to do the operation - {0}", operation.getURLString());
                            throw new SDPAPIException("User not allowed to do this operation.", 4002);
                        }
                    }

                    //Not compatible with Request LifeCycle
                    if (operation != WOConvenienceOperations.REQUEST_FOR_CANCEL && operation != WOConvenienceOperations.REVOKE_CANCEL_REQUESTED) {
                        // A direct CANCEL on a request with a life cycle bypasses the life cycle.
                        // REQUEST_FOR_CANCEL and REVOKE_CANCEL_REQUESTED skip the template
                        // mandatory field check instead.
                        if (lifeCycleId != null) {
                            woAPIUtil.getWOTransientObjFromAPIRequest(apiRequest).setSkipRequestLifeCycle(true);
                        }
                    } else {
                        woAPIUtil.getWOTransientObjFromAPIRequest(apiRequest).setSkipTemplateMandatoryFieldsCheck(true);
                    }
                }
            }

            // Stored on every update, including workflow calls. validate and preProcess read it
            // back from the transient object.
            woAPIUtil.getWOTransientObjFromAPIRequest(apiRequest).setOldWOBeanForValidation((WorkOrder) oldBean); // We need old bean only for Validation
        }

        // A site id of -1 clears the site
        Long siteId = ((WorkOrder)newBean).getSiteID();
        if (siteId != null && siteId.equals(-1L)) {
            newBean.put("site", JSONObject.NULL);
        }
        LOGGER.log(Level.INFO, "Site Id: {0}", ((WorkOrder)newBean).getSiteID());

        // The steps below run only outside workflow field updates: requester creation, resolution
        // and attachment copy authorisation, and the user SLA check.
        if (!isInvokedFromWorkFlow) {
            Long userId = ((WorkOrder)newBean).getRequesterID();
            if (userId == null) {
                // Reached only when no requester ID resolves, so the helper receives a null ID
                // together with the work order transient object.
                WorkOrderValidationUtil.getInstance().createRequesterWhenNotPresent(newBean, userId, woTrans);
            }

            JSONObject resolObj = newBean.optJSONObject("resolution");
            // Copying resolution attachments from solutions needs two things. The caller must have
            // the ModifyResolution role or the internal problem-incident copy-solution event, and
            // there must be at least one solution ID. Otherwise the call fails with 4002 on
            // attachments.
            if (resolObj != null && resolObj.has("associated_solution_ids") && resolObj.has("resolution_attachments")) { // To handle resolution attachment that can be copied from a solution
                JSONArray solnIdJobj = ((WorkOrder)newBean).getAssociatedSolutionIds();
                EntityInternalEvent internalOperation = WorkFlowRuleUtil.getWorkFlowTransientObjFromAPIRequest(APIContext.getAPIRequest()).entityInternalEvent.orElse(null);
                if ((HdServiceDeskUtil.getInstance().isUserContainsRoleInAPIContext("ModifyResolution") || WorkOrderAPIUtil.INTERNAL_OPERATIONS.PROBLEM_INCIDENT_COPY_SOLUTION.equals(internalOperation))
                        && solnIdJobj.length() > 0 ) {

                    JSONArray attachmentJSONArray = ((WorkOrder)newBean).getResolutionAttachments();
                    // The given resolution attachment list is replaced by the IDs returned for the
                    // copies.
                    attachmentJSONArray = WorkOrderValidationUtil.getInstance().getNewResolutionAttachmentIdsForCopy(attachmentJSONArray, solnIdJobj, apiRequest.userId);
                    ((WorkOrder)newBean).setResolutionAttachments(attachmentJSONArray);
                } else {
                    LOGGER.log(Level.SEVERE, "User not allowed to modify resolution");
                    throw new SDPAPIException(4002, "attachments");
                }
            }

            // The right to copy attachments depends on the source module. request needs a
            // technician authorised on the source work order, and chat needs a chat valid for
            // mapping by this user. pm_tasks, request_notification and telephony are always
            // allowed. Any other module, or a null module, is refused with 4002.
            if(((WorkOrder)newBean).has("copied_from")) {
                Long copiedFromId = ((WorkOrder)newBean).getCopiedFromModuleId();
                if(copiedFromId != null) {
                    String copiedFromModule = ((WorkOrder)newBean).getCopiedFromModule();
                    boolean canCopyAtt = false;
                    if("request".equals(copiedFromModule)){
                        if (HdServiceDeskUtil.getInstance().isTechnicianCheck(apiRequest.userId)) {
                            if (WorkOrderAuthorizationUtil.getInstance().authorizeWorkOrder(copiedFromId, false)) {
                                canCopyAtt = true;
                            }
                        }
                    }
                    else if("chat".equals(copiedFromModule)){
                        canCopyAtt = ChatUtil.getInstance().checkIsChatIdValidForReqMapping(copiedFromId, apiRequest.userId);
                    }else if("pm_tasks".equals(copiedFromModule)) {
                        canCopyAtt = true;
                    }else if("request_notification".equals(copiedFromModule)){
                        canCopyAtt = true;
                    }else if ("telephony".equals(copiedFromModule)){
                        canCopyAtt=true;
                    }
                    if(!canCopyAtt){
                        LOGGER.log(Level.SEVERE, "User not allowed to copy attachments from module: {0}", copiedFromModule);
                        throw new SDPAPIException(4002, "attachments");
                    }
                    // The source module and ID are kept on the transient object for later
                    // processing.
                    woAPIUtil.getWOTransientObjFromAPIRequest(apiRequest).setFromModule(copiedFromModule);
                    woAPIUtil.getWOTransientObjFromAPIRequest(apiRequest).setCopiedFromId(copiedFromId);
                    JSONArray attachmentJSONArray = ((WorkOrder)newBean).getAttachments();

                    // Each module maps attachments differently. pm_tasks ignores the input list
                    // and reads the task by its ID. telephony and any unmatched case keep the
                    // input list as it is.
                    if ("request".equals(copiedFromModule) && attachmentJSONArray != null) {
                        attachmentJSONArray = WorkOrderValidationUtil.getInstance().getNewAttachmentIdsForCopy(attachmentJSONArray, copiedFromId, apiRequest.userId);
                    } else if ("chat".equals(copiedFromModule)) {
                        attachmentJSONArray = WorkOrderValidationUtil.getInstance().getNewAttachmentIdForChat(attachmentJSONArray, copiedFromId);
                    } else if ("pm_tasks".equals(copiedFromModule)) {
                        attachmentJSONArray = WorkOrderValidationUtil.getInstance().getNewAttachmentIdsForPMTasks(((WorkOrder) newBean).getCopiedFromModuleId());
                    } else if ("request_notification".equals(copiedFromModule)) {
                        attachmentJSONArray = WorkOrderValidationUtil.getInstance().getNewAttachmentIdsAfterCopy(attachmentJSONArray, new JSONArray());
                    }

                    // Whenever a list results, attachment history is skipped and the attachments
                    // key is overwritten with the mapped IDs.
                    if(attachmentJSONArray != null){
                        woTrans.setSkipAttachmentHistory(true);
                        newBean.put("attachments", attachmentJSONArray);
                    }

                }
            }

            // When user SLA is disabled, only the system user may supply service_sla; anyone else
            // gets 4001 on that field.
            if (!ServiceCatalogUtil.getInstance().isUserSLAEnabled() &&
                    newBean.isUserGivenField("service_sla") &&
                    !ServiceDeskUtil.getInstance().isSystemUserInAPI()) { //Skip the user SLA check for system user
                throw new SDPAPIException(4001, "service_sla");
            }

        }

        // For restricted-access technicians, keep the template's site, group and technician on add or template change
        Long templateID = ((WorkOrder)newBean).getTemplateID();
        // The transient flag is set only on updates where both beans were present; otherwise it
        // defaults to false. On update, the block below therefore runs only after a real template
        // change.
        Boolean isTemplateChanged = apiRequest.getTransientValue("isRequestTemplateChanged") != null ? (boolean)apiRequest.getTransientValue("isRequestTemplateChanged") : false;

        if (templateID!= null && ServiceDeskUtil.getInstance().isTechnicianCheck(apiRequest.userId) && ServiceDeskUtil.getInstance().isRestrictedAccess("SDP_REQUEST", apiRequest.userId) && (apiRequest.operation == EntityOperation.ADD || (apiRequest.operation == EntityOperation.UPDATE && isTemplateChanged))) {
            // The template's site, group and technician are exposed as transient values. A key
            // missing from the map stores null.
            Map<String, Long> templateSGT = woAPIUtil.getTemplateSiteGroupTech(templateID);
            apiRequest.setTransientValue("requestTemplateSite", templateSGT.get("site"));
            apiRequest.setTransientValue("requestTemplateGroup", templateSGT.get("group"));
            apiRequest.setTransientValue("requestTemplateTech", templateSGT.get("technician"));
        }

        // An SDPAPIException is logged with decoded detail and then rethrown unchanged, unless the
        // status check throws a permission error in its place. Other exceptions are logged and
        // rethrown.
        try {
            super.validateAndPreProcess(oldBean, newBean);
        }catch(SDPAPIException sdpApiEx) {
            LOGGER.log(Level.SEVERE, "Error occurred while validating newBean");
            handleSDPAPIException(sdpApiEx,oldBean,newBean,woAPIUtil,apiRequest);
            throw sdpApiEx;
        }catch(Exception e) {
            woAPIUtil.logSevereMessage(this, "Exception occured during Validation and pre processing.");
            throw e;
        }
    }

    /**
     * The parent's reference resolution runs first. preProcessInputBeforeValidation then applies
     * defaults and old-value resets. Finally the CSI and SGT helpers validate and set their
     * fields, each given the operation and both beans.
     */
    @Override
    public void checkAndFillRefEntityIDs(EntityBeanObject oldBean, EntityBeanObject newBean, APIRequest apiRequest) throws Exception {
        super.checkAndFillRefEntityIDs(oldBean, newBean, apiRequest);

        preProcessInputBeforeValidation(oldBean, newBean);

        WorkOrderValidationUtil.getInstance().validateAndSetCSI(apiRequest.operation, (WorkOrder) oldBean, (WorkOrder) newBean);

        WorkOrderValidationUtil.getInstance().validateAndSetSGT(apiRequest.operation, (WorkOrder)oldBean,(WorkOrder) newBean);

    }

    /**
     * Builds one warning line from the error code, its name for known codes, the single field and
     * the field list. Example: code 4001 on field status gives "Validation failed. Error Code :
     * 4001 INVALID_INPUT. Field Name : status. ". Unknown codes get no name. Only 4001 on status
     * can throw here; otherwise the method only logs and the caller rethrows the original.
     */
    private void handleSDPAPIException(SDPAPIException sdpApiEx,EntityBeanObject oldBean,EntityBeanObject newBean,WorkOrderAPIUtil woAPIUtil,APIRequest apiRequest) throws SDPAPIException{
        int errorCode = sdpApiEx.getErrorCode();
        String fieldName = sdpApiEx.getInputField();
        List fieldList = sdpApiEx.getInputFields();

        StringBuilder warningMsg = new StringBuilder();
        warningMsg.append("Validation failed. Error Code : ").append(errorCode).append(" ");

        String errorString = null;

        switch (errorCode) {
            case 4001:
                errorString = "INVALID_INPUT";
                break;
            case 4004:
                errorString = "INTERNAL_ERROR";
                break;
            case 4008:
                errorString = "NOT_UNIQUE";
                break;
            case 4009:
                errorString = "NON_EDITABLE_FIELDS_GIVEN";
                break;
            case 4010:
                errorString = "TRYING_TO_EDIT_INTERNAL_FIELD";
                break;
            case 4011:
                errorString = "NO_SUCH_FIELD";
                break;
            case 4012:
                errorString = "VALUE_NOT_PROVIDED";
                break;
        }
        if (errorString != null) {
            warningMsg.append(errorString).append(". ");
        }
        if (fieldName != null) {
            warningMsg.append("Field Name : ").append(fieldName).append(". ");
        }
        if (fieldList != null && fieldList.size()>0) {
            warningMsg.append("Field List : ").append(fieldList).append(". ");
        }

        if(errorCode == 4001 && fieldName != null && fieldName.equals("status")) {
            checkAndThrowUnauthExceptionForStatus(newBean,woAPIUtil,apiRequest,warningMsg);
        }
        woAPIUtil.logWarningMessage(this, warningMsg.toString());

    }

    /**
     * Decides whether an invalid-status error is really a permission problem. If the given status
     * exists among the active status definitions, the status is valid and the user is simply not
     * allowed to set it.
     */
    private void checkAndThrowUnauthExceptionForStatus(EntityBeanObject newBean,WorkOrderAPIUtil woAPIUtil,APIRequest apiRequest,StringBuilder warningMsg) throws SDPAPIException {
        try {
            JSONObject statusJSON = newBean.getJSONObject("status");
            HashMap<Long, ArrayList<Object>> activeStatuses = StatusUtil.getInstance().getStatusDefinition(false);
            Boolean isValidStatus = Boolean.FALSE;
            String statusName = null;
            // Lookup is by id, with non-Long values converted through toString. Failing that, it
            // is by name, compared case-insensitively with the first element of each status
            // definition.
            if (statusJSON.has("id")) {

                Long statusID = null;
                if ((statusJSON.get("id") instanceof Long)) {
                    statusID = (Long) statusJSON.get("id");
                } else {
                    statusID = new Long((statusJSON.get("id")).toString());
                }

                if (statusID != null) {
                    statusName = SDUtil.getStatusName(statusID, null);
                    isValidStatus = activeStatuses.containsKey(statusID) ? Boolean.TRUE : Boolean.FALSE;
                }
            } else if (statusJSON.has("name")) {
                statusName = statusJSON.get("name").toString();
                for (Map.Entry<Long, ArrayList<Object>> entry : activeStatuses.entrySet()) {
                    ArrayList<Object> statusDetail = entry.getValue();
                    String name = (String) statusDetail.get(0);
                    if (name.equalsIgnoreCase(statusName)) {
                        isValidStatus = Boolean.TRUE;
                        break;
                    }
                }
            }

            // Technicians get an FGA_FAILED no-privilege error on status, except that a technician
            // who is the requester and sets Closed gets a plain 4002. Non-technicians get 4002 on
            // status. An unknown status throws nothing, so the original error stands.
            if (isValidStatus) {
                warningMsg.append("Reason : User does not have permission to set this status.");
                woAPIUtil.logWarningMessage(this, warningMsg.toString());

                if (HdServiceDeskUtil.getInstance().isTechnicianCheck(apiRequest.userId)) {
                    JSONObject requesterObj = newBean.optJSONObject("requester");
                    if (requesterObj != null && statusName != null && statusName.equalsIgnoreCase("Closed")) { //Status Check For closed situation where an requester can't able to perform any operation.
                        Long reqId = Long.parseLong(requesterObj.optString("id"));
                        if (reqId != null && reqId.equals(apiRequest.userId)) {
                            throw new SDPAPIException(4002);
                        }
                    }
                    throw new SDPAPIException("sdp.common.noprivilege", APICodes.CodeEnum.FGA_FAILED.getCode(), "status");
                } else {
                    throw new SDPAPIException(4002, "status");
                }
            }
        }catch(SDPAPIException sdpAPIEx) {
            // An SDPAPIException passes through. Any other exception, such as a missing status key
            // or an unparseable id, is printed and the method returns, leaving the caller to
            // rethrow the original exception.
            throw sdpAPIEx;
        }
        catch(Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Fills defaults before field validation. On add, the pre-default values depend on whether the
     * client is mobile.
     */
    public void preProcessInputBeforeValidation(EntityBeanObject oldEntityBean, EntityBeanObject newEntityBean) throws Exception {
        LOGGER.log(Level.INFO, "Inside preProcessInputBeforeValidation method");
        APIRequest apiRequest = APIContext.getAPIRequest();
        WorkOrder newBean = ((WorkOrder)newEntityBean);
        if(apiRequest.operation.equals(EntityOperation.ADD)) {
            boolean isFromMobile = apiRequest != null ? apiRequest.isFromMobileClient() : false;
            WorkOrderAddAPIUtil.getInstance().setAddRequestPreDefaultValues(newBean, isFromMobile);

        } else if(apiRequest.operation.equals(EntityOperation.UPDATE)) {
            WorkOrder oldBean = (WorkOrder) oldEntityBean;
            // The new bean takes the old work order ID before defaults are applied. The reset to
            // old values runs after the defaults, so for the reset fields the old values win.
            newBean.setWorkOrderID(oldBean.getWorkOrderID());

            // Set the pre default values for update
            WorkOrderUpdateAPIUtil.getInstance().setPreDefaultValuesForUpdate(newBean,oldBean);
            // Here we are resetting a few fields' values to old values even if there is a value given in the input
            WorkOrderUpdateAPIUtil.getInstance().resetToOldValuesInBean(newBean, oldBean);

            WorkFlowTransientObject wfTransObj = WorkFlowRuleUtil.getWorkFlowTransientObjFromAPIRequest(apiRequest);
            Boolean isInvokedFromWorkFlow = wfTransObj.validationForFieldUpdateAction.isPresent() && wfTransObj.validationForFieldUpdateAction.get();

            // Outside workflow field updates, a template change removes the old template's fields
            // from the new bean.
            if(!isInvokedFromWorkFlow && !newBean.getTemplateID().equals(oldBean.getTemplateID())) { // Remove the old template's fields when the template is changed outside a workflow
                WorkOrderUpdateAPIUtil.getInstance().removeOldTemplateFields(oldBean.getTemplateID(), newBean.getTemplateID(), newBean, "add", false);
            }
        }
    }

    /**
     * Runs the extra checks only when the parent validation passes. The returned value is always
     * the parent's result.
     */
    @Override
    public boolean validate(Map<String, FieldDiff> diff, EntityBeanObject currentBean, APIRequest apiRequest) throws Exception {

        boolean isValid = super.validate(diff, currentBean, apiRequest);
        if (isValid) {
            // The service request flag is recomputed from the current template, because the
            // template may have changed in this update.
            if(apiRequest.operation.equals(EntityOperation.UPDATE)){
                ((WorkOrder) currentBean).setIsServiceRequest(ServiceCatalogUtil.getInstance().isCatalogTemplate((((WorkOrder) currentBean).getTemplateID())));
            }

            // This is the old bean stored during validateAndPreProcess for updates; it feeds the
            // pre-DB input validations.
            WorkOrder oldBean = WorkOrderAPIUtil.getInstance().getWOTransientObjFromAPIRequest(apiRequest).getOldWOBeanForValidation();
			WorkOrderValidationUtil.getInstance().invokePreDBInputValidations(apiRequest,oldBean,(WorkOrder) currentBean,diff);
		}
        return isValid;
    }

	@Override
	public void fillPlaceHolders(EntityBeanObject oldBean, EntityBeanObject newBean, APIRequest apiRequest) throws Exception {
		// Place holders are not filled when invoked from a workflow field update
		WorkFlowTransientObject wfTransObj = WorkFlowRuleUtil.getWorkFlowTransientObjFromAPIRequest(APIContext.getAPIRequest());
		Boolean isInvokedFromWorkFlow = wfTransObj.validationForFieldUpdateAction.isPresent() && wfTransObj.validationForFieldUpdateAction.get();
		if (!isInvokedFromWorkFlow) {
			super.fillPlaceHolders(oldBean, newBean, apiRequest);
		}
	}

	/**
	 * After the parent's pre-processing, the priority matrix is applied for every operation.
	 * Updates then run pre-DB update handling with the stored old bean, and adds set the primary
	 * CI.
	 */
	@Override
    public void preProcess(Map<String, FieldDiff> diff, EntityBeanObject currentBean) throws Exception {

        super.preProcess(diff, currentBean);
        WorkFlowTransientObject wfTransObj = WorkFlowRuleUtil.getWorkFlowTransientObjFromAPIRequest(APIContext.getAPIRequest());
        Boolean isInvokedFromWorkFlow = wfTransObj.validationForFieldUpdateAction.isPresent() && wfTransObj.validationForFieldUpdateAction.get();

        APIRequest apiRequest = APIContext.getAPIRequest();
        WorkOrderAPIUtil woAPIUtil = WorkOrderAPIUtil.getInstance();

        woAPIUtil.applyPriorityMatrix((WorkOrder) currentBean);

        if (apiRequest.operation == EntityOperation.UPDATE) {

            WorkOrderUpdateAPIUtil.getInstance().invokePreDBHandlingForUpdate(apiRequest,
                    woAPIUtil.getWOTransientObjFromAPIRequest(apiRequest).getOldWOBeanForValidation(), (WorkOrder)currentBean);

        }else if(apiRequest.operation == EntityOperation.ADD){
            WorkOrderAPIUtil.getInstance().setPrimaryCIForRequest((WorkOrder)currentBean);
        }

        // For workflow field updates the stored old bean is cleared after use, so later readers of
        // the transient object get null.
        if (apiRequest.operation == EntityOperation.UPDATE && isInvokedFromWorkFlow) {
            woAPIUtil.getWOTransientObjFromAPIRequest(apiRequest).setOldWOBeanForValidation(null);
        }

    }
    /**
     * This method will do the readOnly Check for corresponding field. This method will be used for validateReadOnlyFields().
     * @param field normal Field
     * @param oper Operation name
     * @param isImport boolean for import
     * @param currentBean currentBean
     * @return true corresponding field is readonly, false if it is not a readonly field
     */
    @Override
    protected boolean doReadOnlyFieldCheck(Field field, EntityOperation oper, boolean isImport, EntityBeanObject currentBean) throws SDPAPIException {

        APIRequest apiRequest = APIContext.getAPIRequest();
        WorkOrderAPIUtil woAPIUtil = null;
        try {
            woAPIUtil = WorkOrderAPIUtil.getInstance();
        }catch(Exception e) {

        }
        WorkOrderTransientObject woTransObj = woAPIUtil.getWOTransientObjFromAPIRequest(apiRequest);
        // On add, the maintenance field is read-only when the request comes from a PM task. Every
        // other case falls back to the parent's rule.
        if (oper.equals(EntityOperation.ADD) && ("maintenance").equals(field.getName())) {
            if (woTransObj.getIsFromPMTask()) {
                return true;
            }
        }
        return super.doReadOnlyFieldCheck(field, oper, isImport, currentBean);
    }
}
