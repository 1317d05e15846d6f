/*
 * Applies an API update to an existing request in three phases. Before the write, the new bean is
 * adjusted against the old one: changed-field flags, department, editor state, timestamps and
 * fields left over from the old template. Just before persisting, the request DataObject is
 * updated: group row, costs and resources, template-specific UDF rows, SLA/OLA values, status
 * transitions, read flag and resolution. After the write, it sends editor messages, writes
 * history, adjusts escalations, CMDB counts, notifications and approvals, and copies checklists.
 * Each phase reads a WorkOrderTransientObject from the request or event, so flags set earlier are
 * read later. Status-only updates, localized update-diff text and requester default sites are also
 * handled here.
 */
package com.calvodex.sdpod.v3api.utils.workorder;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.iam.xss.IAMEncoder;
import com.adventnet.persistence.ActionInfo;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.servicedesk.common.StringUtil;
import com.adventnet.servicedesk.helpdesk.util.RequestHistoryUtils;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.RequestDependencyUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WOTemplateUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.adventnet.servicedesk.workorder.form.WorkOrderForm;
import com.adventnet.servicedesk.workorder.util.WorkOrderOperationUtil;
import com.adventnet.servicedesk.workorder.util.WorkOrderTimerUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.WorkOrder;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.listener.EntityEvent;
import com.calvodex.sdpod.v3api.listener.EventType;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.message.MessageType;
import com.calvodex.sdpod.v3api.utils.ChecklistUtil;
import com.calvodex.sdpod.v3api.workflow.event.EntityInternalEvent;
import com.calvodex.sdpod.v3api.workflow.lifecycle.RequestLifeCycleExecutor;
import com.calvodex.sdpod.v3api.workflow.util.WorkFlowRuleUtil;
import com.calvodex.sdpod.v3api.workflow.util.lifecycle.RequestLifeCycleUtil;
import com.calvodex.servicedesk.approval.util.MultiLevelApprovalUtil;
import com.calvodex.servicedesk.purchase.core.PurchaseRequestFactory;
import com.calvodex.servicedesk.security.XSSEncoder;
import com.calvodex.servicedesk.utils.CommonUtil;
import com.calvodex.servicedesk.utils.HdCMDBUtil;
import com.calvodex.servicedesk.utils.ServiceCatalogUtil;
import com.calvodex.servicedesk.utils.ServiceTemplateUtil;
import com.calvodex.servicedesk.utils.WorkOrderToAssetUtil;
import com.calvodex.servicedesk.utils.WorkOrderToCIUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import com.calvodex.servicedesk.workorder.approval.util.RequestMLAUtil;
import com.calvodex.servicedesk.workorder.util.WorkOrderTransientObject;
import com.calvodex.servicedesk.workorder.util.WorkOrderValidationUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Unchecked casts are suppressed because raw HashMap and ArrayList values from the persistence and
 * utility layers are cast to typed collections throughout.
 */
@SuppressWarnings("unchecked")
public class WorkOrderUpdateAPIUtil extends WorkOrderAPIUtil {

	private static final Logger logger = Logger.getLogger(WorkOrderUpdateAPIUtil.class.getName());

	/**
	 * Lazily created singleton returned by getInstance; it may hold a configured subclass instead
	 * of this class.
	 */
	private static WorkOrderUpdateAPIUtil woUpdateAPIUtil = null;
	/**
	 * Shared helper instances, assigned only by the constructor, so they stay null until an
	 * instance of this class or a subclass has been built.
	 */
	private static WorkOrderUtil woUtil = null;
	private static HdServiceDeskUtil hdSdUtil = null;
	
	/**
	 * Protected so that a subclass registered under the utility key can be created; each
	 * construction overwrites the static helpers.
	 */
	protected WorkOrderUpdateAPIUtil() throws Exception {
		woUtil = WorkOrderUtil.getInstance();
		hdSdUtil = HdServiceDeskUtil.getInstance();
	}

	/**
	 * Synchronized so concurrent first calls cannot build two instances; after the first
	 * successful call the same object is returned every time.
	 */
	public static synchronized WorkOrderUpdateAPIUtil getInstance() throws Exception {
		if (woUpdateAPIUtil == null) {
			// The result is discarded; the call is made only for its side effects before the
			// lookup.
			ServiceDeskUtil.getInstance();
			// A class registered under this key takes precedence; if the registered class is not a
			// subtype of this one, the cast throws and no instance is stored.
			woUpdateAPIUtil = (WorkOrderUpdateAPIUtil) ServiceDeskUtil.getUtilClassInstance("WORKORDERUPDATEAPI_UTIL",null);
			if (woUpdateAPIUtil == null) {
				woUpdateAPIUtil = new WorkOrderUpdateAPIUtil();
			}
		}
		return woUpdateAPIUtil;
	}

	/**
	 * Handling of fields before entry gets updated in DB
	 * @param request
	 * @param woOldBean
	 * @param woNewBean
	 * @throws Exception
	 */
	public void invokePreDBHandlingForUpdate(APIRequest request, WorkOrder woOldBean, WorkOrder woNewBean) throws Exception {

		// Runs before the update is persisted. It derives dependent fields on the new bean and
		// records change and editor flags on the transient object, which later DO and post-DB
		// steps read.
		logger.log(Level.INFO,"Inside invokePreDBHandlingForUpdate method");
		// The transient object travels with the request, so flags set here stay visible to
		// invokeUpdateRequestDOHandling and invokePostDBHandlingForUpdate.
		WorkOrderTransientObject woTransObj = getWOTransientObjFromAPIRequest(request);

		if (request.isBulkOperation() && woOldBean.getIsServiceRequest()) {
			// Copying the existing service category before carrying out the bulk update
			woNewBean.setServiceCategoryID(woOldBean.getServiceCategoryID());
		}
		// The first pass of change flags is needed because the checks below read them (technician,
		// requester, resolution, template, asset changed).
		woTransObj.populateChangesFromBean(woOldBean, woNewBean);

		// Recomputed from the template on every update, so changing the template can switch the
		// request between incident and service request.
		woNewBean.setIsServiceRequest(ServiceCatalogUtil.getInstance().isCatalogTemplate(woNewBean.getTemplateID()));

		// Clearing the technician also clears the read flag, because nobody is left who has read
		// the request.
		if (woTransObj.getIsTechnicianChanged() && woNewBean.getTechnicianID() == null) {
			woNewBean.setIsRead(false);
		}
		// Runs before the on-behalf-of check below, so when both the requester and the OBO user
		// change, the OBO user's department is the one kept.
		if (woTransObj.getIsRequesterChanged()) {
			// Update department of the request when requester is changed
			woNewBean.setDepartmentID(DBUtilities.getInstance().getDepartmentOfRequester(woNewBean.getRequesterID()));
		}
		// A newly set OBO user supplies the department; removing the OBO user falls back to the
		// requester's department. Example: OBO 7 becomes null, so the department is taken from the
		// requester.
		Long oboUserID = woNewBean.getOBOUserId();
		if (oboUserID != null && !oboUserID.equals(woOldBean.getOBOUserId())) {
			woNewBean.setDepartmentID(DBUtilities.getInstance().getDepartmentOfRequester(oboUserID));
		} else if (oboUserID == null && woOldBean.getOBOUserId() != null) {
			woNewBean.setDepartmentID(DBUtilities.getInstance().getDepartmentOfRequester(woNewBean.getRequesterID()));
		}

		// Response time elapsed is recalculated only when a responded time is present and differs
		// from the stored one, which avoids recomputing it on every edit.
		Long respondedTime = woNewBean.getRespondedTime();
		if (respondedTime != null && !respondedTime.equals(woOldBean.getRespondedTime())) {
			applyResponseTimeElapsed(woNewBean);
		}
		// The resolution author and submission time are stamped only when the resolution actually
		// changed and is non-null.
		if (woTransObj.getIsResolutionChanged() && woNewBean.getResolution() != null) {
			woNewBean.setResolutionSubmittedBy(request.userId);
			woNewBean.setResolutionSubmittedOn(System.currentTimeMillis());
		}
		// For service requests, a new template also moves the request under that template's parent
		// service category.
		if (woTransObj.getIsTemplateChanged() && woNewBean.getIsServiceRequest()) {
			woNewBean.setServiceCategoryID(ServiceTemplateUtil.getInstance().getParentService(woNewBean.getTemplateID()));
		}
		// An asset change may change the primary CI, so it is resolved before the second
		// change-flag pass.
		if (woTransObj.getIsAssetChanged()) {
			WorkOrderAPIUtil.getInstance().setPrimaryCIForRequest(woNewBean);
		}
		// Flags are recomputed because the steps above may have changed the template-derived
		// category, department or CI on the new bean.
		woTransObj.populateChangesFromBean(woOldBean, woNewBean);
		// Editor related pre db steps
		Long previousEditor = woOldBean.getEditorID();
		Boolean cancelEditing = false;
		Boolean isEditor = false;
		// Editing is cancelled when the status changes while the old editing phase was not yet
		// completed.
		cancelEditing = woTransObj.getIsStatusChanged() && (woOldBean.getIsEditingCompleted()?false:true);
		woTransObj.setIsCancelEditing(cancelEditing);
		// The editor check uses the user from the APIContext request, not the request parameter,
		// and compares it with the previous editor and its editing status.
		isEditor = WorkOrderAPIUtil.getInstance().isActiveEditor(previousEditor, woOldBean.getEditingStatus(), APIContext.getAPIRequest().userId);
		woTransObj.setIsLoggedInUserAnEditor(isEditor);
		RequestLifeCycleExecutor rlcExecutor = woTransObj.getLifeCycleExecutor();
		Boolean lifecycleAttached = (rlcExecutor != null && rlcExecutor.hasLifeCycle())?true:false;
		Long editorId = woNewBean.getEditorID();

		// The pending check runs on the new status. Branches below may replace that status, but
		// they reuse this value.
		Boolean isPending = HdServiceDeskUtil.getInstance().getIsPending(woNewBean.getStatusID());
		// The first matching branch wins. The current user finishing as editor completes editing.
		// If the request is pending, it is moved to Open when the stop-timer setting is "false" or
		// no approval status exists, and only if the caller did not change the status.
		if (isEditor) {
			woNewBean.setEditingStatus(EDITOR_EDITING_STATUS.COMPLETED.val());
			if(isPending) {
				String stopTimerStatus = ServiceDeskUtil.getInstance().getStopTimer(); // No i18N
				Long apprStatusID = woNewBean.getApprovalStatus();
				// The setting is compared as the string "false", so any other value keeps the
				// pending status unless the approval status is null.
				if((stopTimerStatus.equals("false") || apprStatusID == null) && !woTransObj.getIsStatusChanged()) {
					Long statusId = HdServiceDeskUtil.getInstance().getStatusID("Open"); //No I18N
					woNewBean.setStatusID(statusId);
					woTransObj.setIsStatusChanged(Boolean.TRUE);
				}
			}
		} else if (previousEditor != null && editorId != null && !previousEditor.equals(editorId)) {
			if (cancelEditing) {
				woNewBean.setEditingStatus(EDITOR_EDITING_STATUS.COMPLETED.val());
			}
		} else if (previousEditor != null && editorId == null) {
			woNewBean.setEditingStatus(EDITOR_EDITING_STATUS.COMPLETED.val());
			if (isPending && !woTransObj.getIsStatusChanged()) {
				Long statusId = HdServiceDeskUtil.getInstance().getStatusID("Open"); //No I18N
				woNewBean.setStatusID(statusId);
				woTransObj.setIsStatusChanged(Boolean.TRUE);
			}
		} else if (previousEditor == null && editorId != null) {
			if (!cancelEditing) {
				woNewBean.setEditingStatus(EDITOR_EDITING_STATUS.ACTIVE.val());
				Long statusId = HdServiceDeskUtil.getInstance().getStatusID("Onhold"); //No I18N
				woNewBean.setStatusID(statusId);
				woTransObj.setIsStatusChanged(Boolean.TRUE);
			} else {
				woNewBean.setEditingStatus(EDITOR_EDITING_STATUS.COMPLETED.val());
			}
		} else if (previousEditor != null && editorId != null && cancelEditing) {
				woNewBean.setEditingStatus(EDITOR_EDITING_STATUS.COMPLETED.val());
		}
	}

	/**
	 * Method to apply Response Time Elapsed to Request.
	 * @param woNewBean
	 * @throws Exception
	 */
	private void applyResponseTimeElapsed(WorkOrder woNewBean) throws Exception{
		// Response time elapsed is the time spent between creation and first response, computed by
		// the shared utility using the request's site and SLA so that business hours apply.
		logger.log(Level.FINE, "Inside applyResponseTimeElapsed method");
		Long respondedTime = woNewBean.getRespondedTime();
		Long createdTime = woNewBean.getCreatedTime();

		Long slaId = woNewBean.getSLAId();
		Long siteId = woNewBean.getSiteID();
		Long responseTimeSpent = woUtil.getTimeSpentOnReq(createdTime, respondedTime, woNewBean.getWorkOrderID(), siteId, slaId);
		woNewBean.setResponseTimeElapsed(responseTimeSpent);
	}
	
	/**
	 * Reset fields of old template to null when template is changed
	 * @param woOldBean
	 * @param woNewBean
	 * @throws Exception
	 */
	public void resetTemplateFieldsForUpdate(WorkOrder woOldBean, WorkOrder woNewBean) throws Exception{
		// Old-template fields are reset only when both template IDs are present and differ; a
		// missing ID on either side skips the reset.
		Long oldReqTemplate = woOldBean.getTemplateID();
		Long newReqTemplate = woNewBean.getTemplateID();
		if(oldReqTemplate != null && newReqTemplate != null && !oldReqTemplate.equals(newReqTemplate)){
			String operationType=getOperationType();
			logger.log(Level.INFO,"Resetting old template fields when template is changed");
			resetOldTemplateFields(oldReqTemplate, newReqTemplate, woNewBean, operationType);
		}
	}
	
	/**
	 * Method to reset fields of Old Template
	 * @param oldReqTemplate
	 * @param newReqTemplate
	 * @param woNewBean
	 * @param operationType
	 * @throws Exception
	 */
	public void resetOldTemplateFields(Long oldReqTemplate, Long newReqTemplate, WorkOrder woNewBean, String operationType) throws Exception{
		// The keys of the old template's technician field layout, minus those of the new one, are
		// the fields that no longer apply. Example: old {subject, udf_1, space}, new {subject}
		// gives {udf_1, space}.
		JSONObject oldTemplateFields=WOTemplateUtil.getInstance().getTemplateFieldsJSON(oldReqTemplate, operationType,"Technician");
        JSONObject newTemplateFields= WOTemplateUtil.getInstance().getTemplateFieldsJSON(newReqTemplate, operationType,"Technician");
        Set<String> fieldsToRemove=oldTemplateFields.keySet();
        fieldsToRemove.removeAll(newTemplateFields.keySet());                                   //finding the removable fields
       
        // These two fields are cleared to an empty object or array rather than null. Because of
        // the else-if, when both are removable only service_approvers gets this treatment and
        // space is set to null by the loop.
        if(fieldsToRemove.contains("service_approvers")){
			woNewBean.setValue("service_approvers", new JSONObject());
			fieldsToRemove.remove("service_approvers");
		}else if(fieldsToRemove.contains("space")){
			woNewBean.setValue("space", new JSONArray());
			fieldsToRemove.remove("space");
		}
		   
        // Fields prefixed udf_ are nulled inside the UDF section. When the bean has no section
        // yet, one is created holding an explicit JSON null so the field is still sent as cleared.
        for(String field : fieldsToRemove){
        	if(field.startsWith("udf_")){
    				JSONObject udfFields = woNewBean.getUDFFieldSection();
    				if(udfFields != null){
    					woNewBean.setUDFFieldValue(field, null);
    				} 
    				else{
    					udfFields = new JSONObject();
    					udfFields.put(field, JSONObject.NULL);
    					woNewBean.setUDFFieldSection(udfFields);
    				}
    				continue;
    			}
        	// Every other leftover field is set to null on the bean, so it is cleared when the
        	// update is applied.
        	woNewBean.setValue(field, null);
        }
	}
	
	/**
	 * Method to remove the fields of old template not available in new template
	 * @param oldReqTemplate
	 * @param newReqTemplate
	 * @param woNewBean
	 * @param operationType
	 * @param isFromWorkFlow
	 * @throws Exception
	 */
	public void removeOldTemplateFields(Long oldReqTemplate, Long newReqTemplate, WorkOrder woNewBean, String operationType, Boolean isFromWorkFlow) throws Exception{
		// Unlike resetOldTemplateFields, this removes leftover keys from the bean entirely and
		// drops them from the tracked user-given keys, so they are not processed as input at all.
		logger.log(Level.INFO, "Inside removeOldTemplateFields method");
		JSONObject oldTemplateFields=WOTemplateUtil.getInstance().getTemplateFieldsJSON(oldReqTemplate, operationType,"Technician");
        JSONObject newTemplateFields= WOTemplateUtil.getInstance().getTemplateFieldsJSON(newReqTemplate, operationType,"Technician");
        Set<String> fieldsToRemove=oldTemplateFields.keySet();
        fieldsToRemove.removeAll(newTemplateFields.keySet());                                   //finding the removable fields
        // The tracked-key list is edited below, both for UDF keys (stored as "udf_fields." plus
        // the key) and for top-level keys.
        List<String> userGivenFields = woNewBean.getTrackedJSONKeys();
        JSONObject udfFields = woNewBean.getUDFFieldSection();
        // UDF keys are matched by their own names against the removable set, and the loop runs
        // over a copy of the key set so the section can be modified while iterating.
        if(udfFields != null) {
        		ArrayList<String> udfList = new ArrayList<>(udfFields.keySet());
        		for(String udfField : udfList) {
        			if(fieldsToRemove.contains(udfField)) {
        				udfFields.remove(udfField);
        				fieldsToRemove.remove(udfField);
        				if(userGivenFields.contains("udf_fields."+udfField)) {
						userGivenFields.remove("udf_fields."+udfField);
					}
        			}
        		}
        		// If every UDF was removed, the empty section is dropped so no empty udf_fields
        		// object is sent.
        		if(udfFields.isEmpty()) {
        			woNewBean.remove("udf_fields");
        		}
        }
        // Removable keys that remain (UDF keys were already taken out of the set) are removed from
        // the bean and from the tracked user input.
        for(String field : fieldsToRemove){
        woNewBean.remove(field);
        if (userGivenFields.contains(field)) {
        		userGivenFields.remove(field);
        }
        }
        /**
         * Resources are removed from the bean when the template is updated via workflow,
         * so that old resources are not kept with the new template
         **/
        if (isFromWorkFlow && woNewBean.has("resources")) { //No I18N
        	woNewBean.remove("resources"); //No I18N
        }
        
	}
	
	/**
	 * Handling the DateTime fields while updating the request
	 * @param woOldBean
	 * @param woNewBean
	 * @param woTransObj
	 * @throws Exception
	 */
	public void handleDateTimeFieldsUpdateOnBean(WorkOrder woOldBean, WorkOrder woNewBean, WorkOrderTransientObject woTransObj) throws Exception{
		// Fills every time-related bean field so none is null when written. Pending statuses clear
		// completion values to 0. Missing values fall back to the old bean and then to 0, except
		// due-by times, which use -1. Pending resets run first, so the fallbacks below do not
		// bring old values back.
		Long newStatusID = woNewBean.getStatusID();
		if(newStatusID !=null){
			Boolean isPending = hdSdUtil.getIsPending(newStatusID);
			if(isPending){
				woNewBean.setCompletedTime(new Long(0));
				woNewBean.setTimeSpentOnReq(new Long(0));
				woNewBean.setResolvedTime(new Long(0));
			}
		}
		// A changed technician restarts the assigned time at now; unassigning resets it to 0.
		if (woTransObj.getIsTechnicianChanged()) {
			if (woNewBean.getTechnicianID() == null) {
				woNewBean.setAssignedTime(new Long(0));
			} else {
				woNewBean.setAssignedTime(new Long(System.currentTimeMillis()));
			}
		}
		// Due-by and first-response due-by use -1 for "not set", which handleSLACalculations later
		// turns into a null form value.
		if (woNewBean.getDueByTime() == null) {
			woNewBean.setDueByTime(new Long(-1));
		}
		if (woNewBean.getFRDueByTime() == null) {
			woNewBean.setFRDueByTime(new Long(-1));
		}
		// Each of the following counters prefers the value sent in the update, then the stored
		// value, then 0. Example: a new completed time of null with an old value of 1000 keeps
		// 1000.
		if (woNewBean.getCompletedTime() == null) {
			if (woOldBean.getCompletedTime() != null) {
				woNewBean.setCompletedTime(woOldBean.getCompletedTime());
			} else {
				woNewBean.setCompletedTime(new Long(0));
			}
		}
		if (woNewBean.getResolvedTime() == null) {
			if (woOldBean.getResolvedTime() != null) {
				woNewBean.setResolvedTime(woOldBean.getResolvedTime());
			} else {
				woNewBean.setResolvedTime(new Long(0));
			}
		}
		if (woNewBean.getRespondedTime() == null) {
			if (woOldBean.getRespondedTime() != null) {
				woNewBean.setRespondedTime(woOldBean.getRespondedTime());
			} else {
				woNewBean.setRespondedTime(new Long(0));
			}
		}
		if (woNewBean.getTimeSpentOnReq() == null) {
			if (woOldBean.getTimeSpentOnReq() != null) {
				woNewBean.setTimeSpentOnReq(woOldBean.getTimeSpentOnReq());
			} else {
				woNewBean.setTimeSpentOnReq(new Long(0));
			}
		}
		if (woNewBean.getOnHoldTime() == null) {
			if (woOldBean.getOnHoldTime() != null) {
				woNewBean.setOnHoldTime(woOldBean.getOnHoldTime());
			} else {
				woNewBean.setOnHoldTime(new Long(0));
			}
		}
		if (woNewBean.getAgeAfterSLAResponseViolation() == null) {
			if (woOldBean.getAgeAfterSLAResponseViolation() != null) {
				woNewBean.setAgeAfterSLAResponseViolation(woOldBean.getAgeAfterSLAResponseViolation());
			} else {
				woNewBean.setAgeAfterSLAResponseViolation(new Long(0));
			}
		}
		if (woNewBean.getAgeAfterViolation() == null) {
			if (woOldBean.getAgeAfterViolation() != null) {
				woNewBean.setAgeAfterViolation(woOldBean.getAgeAfterViolation());
			} else {
				woNewBean.setAgeAfterViolation(new Long(0));
			}
		}
		if (woNewBean.getTotalUnassignedTime() == null) {
			if (woOldBean.getTotalUnassignedTime() != null) {
				woNewBean.setTotalUnassignedTime(woOldBean.getTotalUnassignedTime());
			} else {
				woNewBean.setTotalUnassignedTime(new Long(0));
			}
		}
		if (woNewBean.getResponseTimeElapsed() == null) {
			if (woOldBean.getResponseTimeElapsed() != null) {
				woNewBean.setResponseTimeElapsed(woOldBean.getResponseTimeElapsed());
			} else {
				woNewBean.setResponseTimeElapsed(new Long(0));
			}
		}
		// Created time is never defaulted to 0; it is always taken from the old bean when missing.
		if (woNewBean.getCreatedTime() == null) {
			woNewBean.setCreatedTime(woOldBean.getCreatedTime());
		}
		// Written with put under the JSON key because only the getter is used here; 0 is replaced
		// later when the DO handling sets the last-updated time.
		if (woNewBean.getLastUpdatedTime() == null) {
			woNewBean.put("last_updated_time", new Long(0)); // No I18N
		}
		if (woNewBean.getOLADueTime() == null) {
			woNewBean.setOLADueTime(new Long(0));
		}
		// The cancel-request time is stamped now when the user toggles the flag on, cleared to 0
		// when toggled off, and otherwise kept from the old bean or set to 0.
		if (woNewBean.isUserGivenField("cancel_requested") && woNewBean.getIsCancelRequested() != woOldBean.getIsCancelRequested()) {
			woNewBean.setCancelRequestedTime(woNewBean.getIsCancelRequested()?System.currentTimeMillis():0L);
		}
		else if (woOldBean.getCancelRequestedTime() == null) {
			woNewBean.setCancelRequestedTime(0L);
		}
		else {
			woNewBean.setCancelRequestedTime(woOldBean.getCancelRequestedTime());
		}
	}
	/**
	 * DO handling of the request table and its sub table
	 * @param apiRequest
	 * @param woNewBean
	 * @param woDO
	 * @throws Exception
	 */
	public void invokeUpdateRequestDOHandling(APIRequest apiRequest, WorkOrder woNewBean, DataObject woDO) throws Exception {
		// Applies the update to the request DataObject before it is written. Order matters: costs
		// are set before resources add to them, SLA values before status handling, status before
		// the read flag and auto-assignment, and template-type cleanup last.
		logger.log(Level.INFO, "Inside invokeUpdateRequestDOHandling method");
		WorkOrderTransientObject woTransObj = super.getWOTransientObjFromAPIRequest(apiRequest);
		Long woID = woNewBean.getWorkOrderID();

		// Handled by the superclass and run first, before the other table changes below.
		updateCloseAccepted(woDO);
		
		// CC addresses are de-duplicated and joined with commas; a blank result is stored as null
		// instead of an empty string.
		JSONArray emailCCJSONArr = woNewBean.getEmailIdsToNotify();
		if (emailCCJSONArr != null) {
			String emailCC = super.removeDuplicatesAndGetString(emailCCJSONArr, ",");
			emailCC = (emailCC != null && "".equals(emailCC.trim()))?null:emailCC;
			woDO.set("WorkOrderStates", "EMAIL_CC", (Object)emailCC);
		}
		// Null values from the bean are mapped into the DO before the table-specific handling
		// below reads them.
		WorkOrderAPIUtil.getInstance().handleNullValuesInDO(apiRequest, woDO);

		// The group row is handled before technician assignment and SLA/OLA calculation, which
		// read WorkOrder_Queue.
		handleGroupFieldUpdate(woID, woNewBean, woDO, woTransObj);

		Row woRow = woDO.getFirstRow("WorkOrder");
		// Service requests take their base cost from the new template. An empty cost list sets
		// SERVICE_COST to null and TOTAL_COST to 0; otherwise both start at the first cost entry,
		// and resources add to TOTAL_COST afterwards.
		if (woNewBean.getIsServiceRequest()) {
			if (woTransObj.getIsTemplateChanged()) {
				/**
				 * Fetching the cost details for service template and
				 * populating it in request table.
				 */
				ArrayList costDetails = ServiceTemplateUtil.getInstance().getTemplateCostDetails(woNewBean.getTemplateID());
				// if the list is empty, means template level default cost
				// detail set is none. The DB value must be set to null
				// in that case.
				if (costDetails.isEmpty()) {
					woRow.set("SERVICE_COST", null);
					woRow.set("TOTAL_COST", new Double(0));
				} else {
					woRow.set("SERVICE_COST", (Double) costDetails.get(0));
					woRow.set("TOTAL_COST", ((Double) costDetails.get(0)));
				}
			}
			// Runs after the base cost is set because it adds resource answer costs on top of
			// SERVICE_COST.
			handleResourceUpdateInDO(woNewBean, woDO, woTransObj);
			// Moving to another service template reopens the editing phase on the bean.
			if (woTransObj.getTemplateChangeType() == WorkOrderUtil.TemplateChangeType.SERVICE_TO_SERVICE) {
				woNewBean.setIsEditingCompleted(false);
				woNewBean.setValue("editing_status", EDITOR_EDITING_STATUS.ACTIVE.val());
			}
		} else {

			// Switching from service to incident clears editor state, costs, resources and marked
			// technicians that only apply to service requests.
			if (woTransObj.getTemplateChangeType() == WorkOrderUtil.TemplateChangeType.SERVICE_TO_INCIDENT) {
				Row wosRow = woDO.getFirstRow("WorkOrderStates");
				wosRow.set("EDITING_STATUS", Integer.valueOf(EDITOR_EDITING_STATUS.COMPLETED.val()));
				wosRow.set("EDITORID", null);
				woRow.set("SERVICE_COST", null);
				woRow.set("TOTAL_COST", new Double(0)); 
				// remove the existing resources of the service template
				removeExistingResources(woDO);
				WorkOrderOperationUtil.getInstance().deleteMarkedTechnicianForRequest(woID);
			}
		}
		// Any template change clears the recommended template.
		if(woTransObj.getIsTemplateChanged() && woRow.get("RECOMMEND_TEMPLATEID") != null) {
			woRow.set("RECOMMEND_TEMPLATEID", null);
		}
		// The UDF row is ensured first, so removing the old service-specific rows on a template
		// change cannot leave the request without one.
		super.addUDFRowIfNotAvail(woNewBean, woDO);
		if (woTransObj.getIsTemplateChanged()) {
			removeUDFRow(woNewBean, woDO, woTransObj);
		}
		// Resolution attachment flag is refreshed from the bean on every update.
		handleRequestAttachments(woNewBean, woDO);
		super.handleTechnicianAssignment(woNewBean, woDO, woTransObj, apiRequest.operation);
		// SLA and OLA are recalculated before the status is handled, so a status change in the
		// same update sees the new due-by values.
		handleSLACalculations(woDO, woNewBean, woTransObj);

		// The status is read from the DO, not the bean, so handling before this point that wrote
		// STATUSID is honored.
		Long newStatus = (Long) woDO.getFirstValue("WorkOrderStates", "STATUSID"); //No I18N
		handleStatusChangeForUpdate(woID, woDO, newStatus, woTransObj.getOldWOBean().getStatusID(), woNewBean
				.getStatusChangeComments(), apiRequest, woTransObj);

		// Runs after status handling because the Closed check inside it reads the status written
		// above.
		setIsReadValueInDO(apiRequest, woDO, woTransObj);

		super.invokeTechAutoAssign(woID, woDO, woTransObj, EventType.UPDATE);

		handleResolutionUpdate(woID, woDO, woTransObj, woNewBean);

		// Skipped when the transient object asks to keep the last-updated time unchanged.
		if (!woTransObj.getSkipLastUpdatedTime()) {
			woUtil.setLastUpdateTimeInDO(woDO, WorkOrderUtil.WOAction.TECH_EDIT);
		}
		super.handleOnHoldScheduler(woID, woDO, woTransObj.getOldDataObject(), apiRequest.userId, woTransObj, EventType.UPDATE);
		
		// Incident to service drops the problem link, and service to incident drops purchase
		// orders and requests, because those links apply only to the other request type.
		if(woTransObj.getIsTemplateChanged()) {
			if(woTransObj.getTemplateChangeType() == WorkOrderUtil.TemplateChangeType.INCIDENT_TO_SERVICE) {
				// The HASPROBLEM value is unboxed, so this check assumes the column holds a value.
				Boolean hasProblem = (Boolean)woRow.get("HASPROBLEM");
				if(hasProblem) {
					WorkOrderOperationUtil.getInstance().problemDissociation(woID);
					woRow.set("HASPROBLEM", Boolean.valueOf(false));
					woDO.updateRow(woRow);
				}
					
			}
			else if (woTransObj.getTemplateChangeType() == WorkOrderUtil.TemplateChangeType.SERVICE_TO_INCIDENT) { // Dissociate Purchase Request and Purchase orders when template is changed from service to incident
				woRow.set("HASPO", Boolean.valueOf(false));
				woRow.set("HASPR", Boolean.valueOf(false));
				woDO.updateRow(woRow);
				WorkOrderOperationUtil.getInstance().dissociatePurchaseOrder(woID);
				WorkOrderOperationUtil.getInstance().dissociatePurchaseRequest(woID);
			}
		}
	}

	/**
	 * When a closed request is reopened (or a reply reopens it), the technician is cleared if no
	 * longer in the active technician list, so auto-assignment or an unassigned state can take
	 * over. Exceptions are logged and swallowed, so this check never fails the update.
	 */
	public void validTechnicianCheckForRequestReopen(APIRequest apiRequest, WorkOrder newBean, WorkOrder oldBean) throws Exception {
		logger.log(Level.INFO, "Inside validTechnicianCheckForRequestReopen method ");
		WorkOrderTransientObject woTrans = getWOTransientObjFromAPIRequest(apiRequest);
		ArrayList<Long> activeTechList = null;
		try {
			if(apiRequest != null) {
                if (apiRequest.operation.equals(EntityOperation.UPDATE)) {
                    Long oldStatusId = oldBean.getStatusID();
                    // Only applies when the old status is a completed one, or the update comes
                    // from a request reply.
                    if(oldStatusId != null && (!HdServiceDeskUtil.getInstance().getIsPending(oldStatusId) || woTrans.getIsFromReqReply())) {//Calling only for closed requests and during requests reply
                        Long statusid = newBean.getStatusID();
                        if(statusid != null && (HdServiceDeskUtil.getInstance().getIsPending(statusid))) {//Calling only when request reopens 
                            logger.log(Level.INFO, "Valid Technician check for Request Reopen");
                            // The active technicians are the keys of the technician tree.
                            activeTechList = new ArrayList<Long>(ServiceDeskUtil.getInstance().getAllTechnicianAsTree().keySet());
                            Long techId = newBean.getTechnicianID();
                            if (techId != null && !activeTechList.contains(techId)) {
                                // Auto-assignment is re-enabled for reply-driven status changes,
                                // unless the old status was Resolved or a pending stop-clock
                                // status and the replier is a technician or system user.
                                if (woTrans.getIsFromReqReply() && woTrans.getIsStatusChanged() && ((!(oldStatusId.equals(hdSdUtil.getStatusID("Resolved"))) && !(hdSdUtil.getIsPending(oldStatusId) && hdSdUtil.getStatusStopClock(oldStatusId))) || !(hdSdUtil.isTechnicianInAPIContext() || hdSdUtil.isSystemUserInAPI()))) { //Skip and set tech if it is from replies(external) other than resolved
                                    woTrans.setSkipTechAutoAssign(false);
                                }
                                logger.log(Level.INFO,"Technician in closed request is inactive or may be converted to requester . So changing the technician if Tech auto assign enabled or unassigned");
                                // The inactive technician is cleared whether or not
                                // auto-assignment was re-enabled above.
                                newBean.setTechnicianID(null);
                            }
                        }
                    }
				}
			}
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Exception occured in valid Technician check during requests Reopen");
			e.printStackTrace();
		}
	}

	private void handleGroupFieldUpdate(Long woID, WorkOrder woNewBean, DataObject woDO, WorkOrderTransientObject woTransObj) throws Exception {

		// Only an existing group row is touched here; without the WorkOrder_Queue table nothing is
		// changed.
		if (woDO.containsTable("WorkOrder_Queue")) { 
			Long groupID = woNewBean.getGroupID();
			// A null group deletes the request's queue row by work order ID.
			if (groupID == null) {
				woDO.deleteRows(
						"WorkOrder_Queue",
						new Criteria(Column.getColumn("WorkOrder_Queue",
								"WORKORDERID"), woID, QueryConstants.EQUAL));
			} else if (woTransObj.getIsGroupChanged()) {
				woDO.set("WorkOrder_Queue", "QUEUEID", groupID);
				woDO.set("WorkOrder_Queue", "CREATEDTIME",new Long(System.currentTimeMillis()));
				woDO.set("WorkOrder_Queue", "ISESCALATED", Boolean.FALSE);
			}
		}
	}

	
	
	/**
	 * @param newBean
	 * @param statusFromBR
	 * @param userGivenStatus
	 * @param event
	 * @throws Exception
	 */
	public void validateStatusChangeinBR(WorkOrder newBean, Long statusFromBR,Long userGivenStatus, EntityEvent event) throws Exception {
		// Applies a status chosen by a business rule in place of the user's status. A completed
		// status gets resolution timestamps, and on updates it is dropped in favor of the user's
		// status when the request cannot be closed.
		if (statusFromBR != null && !(statusFromBR.equals(userGivenStatus))) {
			// The on-hold schedule is removed unless the rule's status is both pending and
			// stop-clock, since only such a status keeps the request on hold.
			if(newBean.getOnHoldScheduler() != null && !newBean.getOnHoldScheduler().isEmpty() && 
					( ( !hdSdUtil.getStatusStopClock(statusFromBR) || !hdSdUtil.getIsPending(statusFromBR) ) ) ) {
				newBean.remove("onhold_scheduler");
			}
			Long newStatus = statusFromBR;
			// The block below runs only when the rule moves the request to a completed
			// (non-pending) status.
			if (!hdSdUtil.getIsPending(statusFromBR)) {
				if(newBean.getResolvedTime() == null){
				long timeSpentOnReq = 0;
				newBean.setResolvedTime(System.currentTimeMillis());
				// This reads the bean's current status (the user-given one) before the rule status
				// is written at the end, and sets completed time only if that status does not stop
				// the clock.
				if (!HdServiceDeskUtil.getInstance().getStatusStopClock(newBean.getStatusID()) && newBean.getCompletedTime() == null) {
					newBean.setCompletedTime(System.currentTimeMillis());
				}
				Long timeSpent = newBean.getTimeSpentOnReq();
				// Time spent is computed only when it is missing or 0; a failed calculation falls
				// back to 0 rather than failing the rule.
				if (timeSpent == null || timeSpent.longValue() == 0) {
					// time spent is not set already, so calculate it
					Long slaID = newBean.getSLAId();
					try {
						timeSpentOnReq = WorkOrderUtil.getInstance().getTimeSpentOnReq(newBean.getCreatedTime(),System.currentTimeMillis(), newBean.getWorkOrderID(), newBean.getSiteID(), slaID);
					} catch (Exception ex) {
						timeSpentOnReq = 0;
					}
					WorkOrderAPIUtil.getInstance().logFineMessage(this, "timeSpentOnReq " + timeSpentOnReq);
					newBean.setTimeSpentOnReq(new Long(timeSpentOnReq));
				}
			    }
				// The closability check applies only to update events; other events keep the
				// rule's status.
				if (EventType.UPDATE.equals(event.getType())) {
					// Check for closability is present in update business
					// rule
					// execution.
					ArrayList toFillFields = new ArrayList();
					Boolean hasLifecycle=false;
					if(newBean.getLifeCycleID()!= null)
					   hasLifecycle=true;
					// Cancelled, or a request with a lifecycle, is always closable. Otherwise
					// checkClosability decides and fills toFillFields with what is missing.
					Boolean canClose = (newStatus.equals(HdServiceDeskUtil.getInstance().getStatusID("Cancelled")) || hasLifecycle) || WorkOrderValidationUtil.getInstance().checkClosability(newBean,toFillFields,event.getType());
					if(!hasLifecycle){
					Boolean hasDependency = newBean.getHasDependency();
					// Without a lifecycle, a closable request that has dependencies is closable
					// only when all of them are closed.
					if (canClose && hasDependency) {
						canClose = canClose && RequestDependencyUtil.getInstance().isDependencyReqClosed(newBean.getId());
					}
					}
					// A request that cannot be closed keeps the user-given status.
					if (!canClose) {
						logInfoMessage(this,"Unable to move request to completed status with status id : "+statusFromBR +" via Business Rules.");
						newStatus = userGivenStatus;
					}
				}
			} 
			// If the user gave no status and closing was refused, the bean keeps its current
			// status.
			if(newStatus != null) {
				newBean.setStatusID(newStatus);
			}
		}
	}


	protected void handleStatusChangeForUpdate(Long woID, DataObject woDO,
			Long newStatusID, Long statusInDB, String statusChangeComments, APIRequest apiRequest, WorkOrderTransientObject woTransObj) throws Exception {

		// Nothing happens when the status is unchanged. Otherwise the status is written and
		// timestamps, comments, hold state and reopen flags follow the transition; isStatusChanged
		// is then set on the transient object.
		if (newStatusID != null && !newStatusID.equals(statusInDB)) {
			Row woRow = woDO.getFirstRow("WorkOrder");
			Row wosRow = woDO.getFirstRow("WorkOrderStates");

			wosRow.set("STATUSID", newStatusID);
			// Completed branch: the new status is not pending.
			if (!hdSdUtil.getIsPending(newStatusID)) {
				// status is changed in such a way that it moves into
				// completed state
				Long loggedUserID = apiRequest.userId != null ? apiRequest.userId : ServiceDeskUtil.getInstance().getSystemUser();
				String requesterAckComments = (String) wosRow.get("CLOSE_COMMENTS"); // No i18N

				String closureComments = (String) wosRow.get("CLOSURECOMMENTS");
				// Resolved stops on-hold scheduling, releases a stop-clock hold, stamps the
				// resolved time now and plans auto-close.
				if (newStatusID.equals(hdSdUtil.getStatusID("Resolved"))) {
					// new status is resolved
					woUtil.removeOnHoldSchedule(woID);
					/**
					 * If old status is onhold-stop clock status, then remove the hold operation.
					 */
					if (hdSdUtil.getStatusStopClock(statusInDB)) {
						woUtil.requestHoldOperation(woDO, "unhold", null, newStatusID.toString()); //No I18N
					}
					woDO.set("WorkOrder", "RESOLVEDTIME", new Long(System.currentTimeMillis()));
					// Auto-close time comes from the AgingDays setting; null or "0" disables it.
					// Example: "3" builds a 3-day, 0-hour, 0-minute escalation interval from now
					// for the request's site.
					String agingDays = GlobalConfigUtil.getInstance().getGlobalConfigValue("AgingDays", "RequestAgingConfiguration"); //No I18N
					if (agingDays != null && !agingDays.equals("0")) {
						Long now = System.currentTimeMillis();
						HashMap escalateHashMap = new HashMap();
						escalateHashMap.put("escAfterDays", new Long(agingDays)); // NO
						// I18N
						escalateHashMap.put("escAfterHrs", new Long(0)); // NO
						// I18N
						escalateHashMap.put("escAfterMins", new Long(0)); // NO
						// I18N
						Long siteId = (Long) woDO.getFirstValue("WorkOrder","SITEID"); //No I18N
						// The time utility turns the interval into an absolute time, which is
						// stored as the auto-close time; close-by-denial is reset.
						Long ctime = WorkOrderTimerUtil.getInstance().getSLAEscalationNotificationTime(escalateHashMap, now, siteId, false);
						woRow.set("AUTOCLOSETIME", ctime); //No I18N
						woRow.set("CLOSEDBYDENIAL", Boolean.valueOf(false)); //No I18N
					} else {
						woRow.set("AUTOCLOSETIME", null); //No I18N
					}
					
					// need to calculate the timespentonreq and set to Request as the Request in resolved.
					if(hdSdUtil.getIsPending(statusInDB)){
						long createdTime = woRow.get("CREATEDTIME") == null ? -1 : (Long) woRow.get("CREATEDTIME"); //No I18N
						long resolveTime = woRow.get("RESOLVEDTIME") == null ? -1 : (Long) woRow.get("RESOLVEDTIME"); //No I18N
						if (resolveTime == 0 || resolveTime == -1) {
							resolveTime = System.currentTimeMillis();
						}
						woRow.set("RESOLVEDTIME", new Long(resolveTime));
						Long siteId = (Long) woRow.get("SITEID"); //No I18N
						Long slaID = (Long) woRow.get("SLAID"); //No I18N
						long timeSpentOnReq = WorkOrderTimerUtil.getInstance().getTimeSpentOnReq(createdTime, resolveTime, woID, siteId, slaID);
						logFineMessage(this, "timeSpentOnReq : " + timeSpentOnReq);
						woRow.set("TIMESPENTONREQ", new Long(timeSpentOnReq));
					}
					// Closure comments, when present, replace the user's status-change comments.
					if (closureComments != null
							&& !closureComments.trim().equals("")) {
						statusChangeComments = closureComments;
					}
				} else {
					// new status is a completed status other than resolved
					/**
					 * If old status is onhold-stop clock status, then remove the hold operation.
					 */
					if (hdSdUtil.getStatusStopClock(statusInDB)) {
						woUtil.requestHoldOperation(woDO, "unhold", null, newStatusID.toString()); //No I18N
					}
					// Coming from pending or Resolved stamps the completed time (now if 0 or -1).
					// Only when not coming from Resolved is a missing resolved time set to the
					// completed time.
					if (hdSdUtil.getIsPending(statusInDB) || statusInDB.equals(hdSdUtil.getStatusID("Resolved"))) {
						//moves from pending or resolved state
						long createdTime = woRow.get("CREATEDTIME") == null ? -1 : (Long) woRow.get("CREATEDTIME"); 
						long compTime = woRow.get("COMPLETEDTIME") == null ? -1 : (Long) woRow.get("COMPLETEDTIME");
						
						// Both 0 and -1 mean the time was never set; -1 is also used here when the
						// column is null.
						if (compTime == 0 || compTime == -1) {
							compTime = System.currentTimeMillis();
						}
						woRow.set("COMPLETEDTIME", new Long(compTime));
						
						Long resolvedID = hdSdUtil.getStatusID("Resolved"); 
						if(!statusInDB.equals(resolvedID)) {
							long resolveTime = woRow.get("RESOLVEDTIME") == null ? -1 : (Long) woRow.get("RESOLVEDTIME"); 
							if (resolveTime == 0 || resolveTime == -1) {
								resolveTime = compTime;
							}
							woRow.set("RESOLVEDTIME", new Long(resolveTime));
						}
						
						Long timeSpent = (Long) woRow.get("TIMESPENTONREQ"); 
						// Time spent is recalculated only from pending statuses and when it is
						// missing or under 1000 ms. Example: a stored 500 is recalculated up to
						// the completed time.
						if (hdSdUtil.getIsPending(statusInDB) && (timeSpent == null || timeSpent.longValue() == 0 || timeSpent < 1000)) {
							// time spent on request is not yet calculated, so calculate it
							Long siteId = (Long) woRow.get("SITEID"); //No i18n
							Long slaID = (Long) woRow.get("SLAID"); //No i18n
							long timeSpentOnReq = WorkOrderTimerUtil.getInstance().getTimeSpentOnReq(createdTime,compTime, woID, siteId, slaID);
							logFineMessage(this, "timeSpentOnReq : " + timeSpentOnReq);
							woRow.set("TIMESPENTONREQ", new Long(timeSpentOnReq));
						}
					}
					// For Closed, a Requester's acknowledgement comments take priority, then
					// closure comments, then the caller's comments.
					if (newStatusID.equals(hdSdUtil.getStatusID("Closed"))) {
						String userType = hdSdUtil.getUserType(apiRequest.userId);
						if (userType != null && userType.equals("Requester") && (requesterAckComments != null && !requesterAckComments.trim().isEmpty()) ) {
						        statusChangeComments = requesterAckComments; 
					    } else if (closureComments != null
								&& !closureComments.trim().equals("")) {
							statusChangeComments = closureComments;
						}
					    if (statusChangeComments != null
								&& !statusChangeComments.trim().equals("")) {
							woUtil.addStatusCommentInfo(statusChangeComments);
						}

						// An active editing phase is forced to completed when the request closes.
						Integer editingStatus = (Integer) wosRow.get("EDITING_STATUS"); //No i18n
						if (editingStatus != null && editingStatus.equals(EDITOR_EDITING_STATUS.ACTIVE.val())) {
							wosRow.set("EDITING_STATUS", Integer.valueOf(EDITOR_EDITING_STATUS.COMPLETED.val()));
						}
						// Close-on-denial clears any planned auto-close time.
						if(woTransObj.getIsFromCloseOnDenial()) {
							woRow.set("AUTOCLOSETIME", null);
						}
					}
				}
				// And putting recommend template id also as null
				if(woRow.get("RECOMMEND_TEMPLATEID") != null) {
					// Applies to every completed status, not only Resolved or Closed.
					woRow.set("RECOMMEND_TEMPLATEID", null);
				}
        	} else {
				// Status is changed in such a way that it doesn't put the request in a completed state.
        		if(hdSdUtil.getStatusStopClock(newStatusID)) {
			        // Pending branch: a stop-clock status places the request on hold; any other
			        // pending status releases the hold.
			        woUtil.requestHoldOperation(null, woDO, "hold", null, newStatusID.toString());
			     }else if(!hdSdUtil.getStatusStopClock(newStatusID)) {
			        woUtil.requestHoldOperation(null, woDO, "unhold", null, newStatusID.toString());
			     }
				 // Reopening from a completed status recomputes the due-by time from the old DO
				 // values, then clears completion times, closure details, the FCR flag and
				 // cancel-request state.
				 if(!hdSdUtil.getIsPending(statusInDB)) {
					// status is changed from closed state to a pending state  
					DataObject oldWODO = woTransObj.getOldDataObject();
					Long dueByTime_Old = (Long) oldWODO.getFirstValue("WorkOrder", "DUEBYTIME"); //No i18n
					Long woCompletedTime_Old = (Long) oldWODO.getFirstValue("WorkOrder", "COMPLETEDTIME"); //No i18n
					Long oldResolvedTime = (Long) oldWODO.getFirstValue("WorkOrder", "RESOLVEDTIME"); //No i18n
	
					Long tempSiteID = (Long) woRow.get("SITEID"); //No i18n
					boolean isOD = (boolean) wosRow.get("ISOVERDUE"); //No i18n
					boolean isCatalogTemplate = (boolean)woDO.getFirstValue("WorkOrder", "IS_CATALOG_TEMPLATE"); //No i18n
					// The old due-by, completed and resolved times plus the overdue flag feed the
					// due-by recalculation, which writes into woRow.
					woUtil.getDueByTimeForReopenedRequests(tempSiteID, woCompletedTime_Old, dueByTime_Old, isOD, woID,isCatalogTemplate, oldResolvedTime, woRow);
					woRow.set("COMPLETEDTIME", new Long(0));
					woRow.set("TIMESPENTONREQ", new Long(0));
					woRow.set("RESOLVEDTIME", new Long(0));
					
					wosRow.set("CLOSURECODEID", null);
					wosRow.set("CLOSURECOMMENTS", null);
					wosRow.set("CLOSEACCEPTED", "NO");
					wosRow.set("CLOSE_COMMENTS", "");
					
					wosRow.set("ISFCR", false);
					wosRow.set("IS_CANCEL_REQUESTED", false);
					wosRow.set("CANCEL_REQUESTED_REASON", null);
					wosRow.set("CANCEL_REQUESTED_BY", null);
					wosRow.set("CANCEL_REQUESTED_TIME", Long.valueOf(0));
				 }
				
				 // The reopen flag and time are set when leaving Closed, or when a reply moves the
				 // request out of any completed status.
				 if (statusInDB.equals(hdSdUtil.getStatusID("Closed")) || (woTransObj.getIsFromReqReply() && !hdSdUtil.getIsPending(statusInDB))) {// Perform reopen action
					wosRow.set("REOPENED", (Object)true);
					woRow.set( "REOPENEDTIME", Long.valueOf(System.currentTimeMillis()));
					
				 }
			}
			// Both rows are marked updated so the changes made above are persisted.
			woDO.updateRow(woRow);
			woDO.updateRow(wosRow);
			if (statusChangeComments != null && !statusChangeComments.trim().equals("")) {
				 woUtil.addStatusCommentInfo(statusChangeComments);
			}
			// Marked after the DO is updated so later handlers know the status really changed in
			// this update.
			woTransObj.setIsStatusChanged(true);
		}
	}

	/**
	 * On a template change, old resources are removed first. Resources are then rewritten only if
	 * they were user-given or flagged, and actually differ from the old bean. TOTAL_COST is
	 * recomputed from SERVICE_COST plus each answer cost.
	 */
	private void handleResourceUpdateInDO(WorkOrder woNewBean, DataObject woDO, WorkOrderTransientObject woTransObj) throws Exception {
		if (woTransObj.getIsTemplateChanged()) {
			removeExistingResources(woDO);
		}
		if (woNewBean.has("resources")) { // No I18N
			WorkOrder woOldBean = woTransObj.getOldWOBean();
			// If either condition holds, the resource change flag is cleared so post-DB approval
			// resending is not triggered.
			if ((!woNewBean.isUserGivenField("resources") && !woTransObj.getIsResourcesChanged()) ||
				(!super.isResourceModified(woOldBean, woNewBean))) { // No I18N
				woTransObj.setIsResourcesChanged(false);
			} else {
				String[] resourcesInfo = super.getResourceInfo(woNewBean, false, woNewBean.getTemplateID());
				logFineMessage(this, "Resource details : " + resourcesInfo);
				boolean resourceModified = ServiceCatalogUtil.getInstance().updateWorkOrderResourcesInfo(woDO, resourcesInfo, true);
				Double cost = (Double) woDO.getFirstValue("WorkOrder", "SERVICE_COST"); //No I18N
				// Example: service cost 100 and answer costs 20 and 5 give a total of 125. With a
				// null service cost the total is left as it is.
				if (resourceModified && cost != null) {
					Iterator iter = woDO.getRows("ResourcesQAMapping"); //No I18N
					while (iter.hasNext()) {
						Row row = (Row) iter.next();
						cost = cost + (Double) row.get("ANSWERCOST"); //No I18N
					}
					woDO.set("WorkOrder", "TOTAL_COST", cost); //No I18N
				}
				// The flag reflects whether the DO was actually modified;
				// invokePostDBHandlingForUpdate reads it.
				woTransObj.setIsResourcesChanged(resourceModified);
			}
		}
	}

	/**
	 * Rows are collected before deleting so that deletion does not disturb the row iterator.
	 */
	private void removeExistingResources(DataObject woDO) throws Exception {
		if (woDO.containsTable("WO_Resources")) { //No I18N
			Iterator iter = woDO.getRows("WO_Resources");//No I18N
			ArrayList<Row> rowsToBeRemoved = new ArrayList<Row>();
			while (iter.hasNext()) {
				rowsToBeRemoved.add((Row) iter.next());
			}
			for (int i = 0; i < rowsToBeRemoved.size(); i++) {
				woDO.deleteRow(rowsToBeRemoved.get(i));
			}
		}
		woDO.getFirstRow("WorkOrder"); //No I18N
	}

	/**
	 * Removes template-specific field rows that no longer apply. The old service's table name
	 * comes from the old bean's category.
	 */
	private void removeUDFRow(WorkOrder woNewBean, DataObject woDO, WorkOrderTransientObject woTransObj) throws Exception {
		WorkOrderUtil.TemplateChangeType templateChangeType = woTransObj.getTemplateChangeType();
		WorkOrder oldBean = woTransObj.getOldWOBean();
		// Service to incident drops both the common catalog field row and the old service's own
		// field row.
		if (templateChangeType == WorkOrderUtil.TemplateChangeType.SERVICE_TO_INCIDENT) {
			if (woDO.containsTable("ServiceCatalog_Fields")) { //No I18N
				Row serviceCommonFieldsRow = woDO.getFirstRow("ServiceCatalog_Fields"); //No I18N
				woDO.deleteRow(serviceCommonFieldsRow);
			}
			String serviceTableName=ServiceCatalogUtil.getInstance().getServiceTable(oldBean.getServiceCategoryID());
			if (woDO.containsTable(serviceTableName)) {
                Row serviceBasedFieldRow = woDO.getFirstRow(serviceTableName);
                woDO.deleteRow(serviceBasedFieldRow);
            }
		}else if( templateChangeType == WorkOrderUtil.TemplateChangeType.SERVICE_TO_SERVICE && !(oldBean.getServiceCategoryID().equals(woNewBean.getServiceCategoryID())) ){
			String serviceTableName=ServiceCatalogUtil.getInstance().getServiceTable(oldBean.getServiceCategoryID());
			if (woDO.containsTable(serviceTableName)) {
                Row serviceBasedFieldRow = woDO.getFirstRow(serviceTableName);
                woDO.deleteRow(serviceBasedFieldRow);
            }
		}
		
	}

	/**
	 * Runs after the write for service requests, using the editor flags stored by
	 * invokePreDBHandlingForUpdate. It checks the same editor transitions in the same order, then
	 * sends approvals and IM notifications and writes editor history.
	 */
	private void handleEditorOperation(WorkOrder woNewBean, DataObject woDO,Long userID, WorkOrderTransientObject woTransObj)throws Exception {
		logger.log(Level.FINE, "Inside handleEditorOperation method");
		WorkOrder woOldBean = woTransObj.getOldWOBean();
		Long previousEditor = woOldBean.getEditorID();
		Long workorderID = woNewBean.getWorkOrderID();
		Boolean cancelEditing = woTransObj.getIsCancelEditing();
		Boolean isEditor = woTransObj.getIsLoggedInUserAnEditor();
		Long requesterId = woNewBean.getRequesterID();
		Long technicianId = woNewBean.getTechnicianID();
		Long templateId = woNewBean.getTemplateID();
		Long editorId = woNewBean.getEditorID();
		Boolean isPending = hdSdUtil.getIsPending(woNewBean.getStatusID());
		// The current user finished editing. Approvals are sent, and both the requester and the
		// technician receive the update diff.
		if (isEditor) {
			RequestMLAUtil.getInstance().sendApprovalPostEditorUpdate(workorderID, templateId, requesterId);
			HashMap<String, Object> updatedDiffData = new HashMap<String, Object>();
			updatedDiffData.put("statusComments", woNewBean.getStatusChangeComments());
			updatedDiffData.put("updateReason", woNewBean.getUpdateReason());
			DataObject oldDO = woTransObj.getOldDataObject();
			WorkOrderAPIUtil.getInstance().sendIMEditorNotification(workorderID, "Auto_IM_RequestUpdated_Requester", woNewBean, editorId,
					getUpdatedRequestPropertiesMap(oldDO, woDO, workorderID, requesterId, templateId, true, updatedDiffData)); // No I18N
			WorkOrderAPIUtil.getInstance().sendIMEditorNotification(workorderID, "Auto_IM_RequestUpdated_Technician", woNewBean,
					editorId,
					getUpdatedRequestPropertiesMap(oldDO, woDO, workorderID, technicianId, templateId, true, updatedDiffData)); // No I18N
		} else if (previousEditor != null && editorId != null && !previousEditor.equals(editorId)) {
			// Editor replaced. The previous editor always gets the cancellation message. Approval
			// is sent only when the status change cancelled editing; otherwise the new editor is
			// also notified.
			if (cancelEditing) {
				RequestMLAUtil.getInstance().sendApprovalPostEditorUpdate(workorderID, templateId, requesterId);
				WorkOrderAPIUtil.getInstance().sendIMEditorNotification(workorderID, "Auto_IM_RequestWaiting_EditorCancelled", woNewBean, previousEditor, null); // No I18N
				WorkOrderAPIUtil.getInstance().sendIMEditorNotification(workorderID, "Auto_IM_RequestWaiting_Requester_EditorModified", woNewBean, editorId,null); // No I18N
			} else {
				WorkOrderAPIUtil.getInstance().sendIMEditorNotification(workorderID, "Auto_IM_RequestWaiting_EditorCancelled", woNewBean, previousEditor, null); // No I18N
				WorkOrderAPIUtil.getInstance().sendIMEditorNotification(workorderID,"Auto_IM_RequestWaiting_EditorModified", woNewBean,editorId, null); // No I18N
				WorkOrderAPIUtil.getInstance().sendIMEditorNotification(workorderID, "Auto_IM_RequestWaiting_Requester_EditorModified", woNewBean, editorId, null); // No I18N
			}
			// History text is localized for the API user and records the previous and new editor
			// names.
			Long userId=ServiceDeskUtil.getInstance().getUserIdFromAPIContext();
    		Locale locale=ResourcesUtil.getInstance().getLocale(userId);
    		SDResourceBundle bnd = new SDResourceBundle(locale);
    		Object [] names={ServiceDeskUtil.getInstance().getUserName(new Long (previousEditor)), ServiceDeskUtil.getInstance().getUserName(editorId)};
    		String histEntry =  bnd.getString("sdp.requests.newrequest.editor.changed",names);
    		WritableDataObject hisdaob=new WritableDataObject();
    		Row hisRow=WorkOrderUtil.getInstance().createHistoryRow(workorderID,userId, "EDITORCHANGED"); //No I18N
            hisRow.set("DESCRIPTION", histEntry); //No I18N
            hisdaob.addRow(hisRow);
            ResourcesUtil.getInstance().add(hisdaob);
		} else if (previousEditor != null && editorId == null) {
			Long userId=ServiceDeskUtil.getInstance().getUserIdFromAPIContext();
    		Locale locale = ResourcesUtil.getInstance().getLocale(userId);
    		SDResourceBundle bnd = new SDResourceBundle(locale);
    		Object [] names={ServiceDeskUtil.getInstance().getUserName(new Long (previousEditor)), bnd.getString("sdp.admin.requesterDef.none")};
    		String histEntry =  bnd.getString("sdp.requests.newrequest.editor.changed",names);
    		WritableDataObject hisdaob=new WritableDataObject();
    		Row hisRow=WorkOrderUtil.getInstance().createHistoryRow(workorderID,userId, "EDITORCHANGED"); //No I18N
            hisRow.set("DESCRIPTION", histEntry); //No I18N
            hisdaob.addRow(hisRow);
            ResourcesUtil.getInstance().add(hisdaob);
            if (isPending) {
				RequestMLAUtil.getInstance().sendApprovalPostEditorUpdate(workorderID, templateId, requesterId); 					
            }
			WorkOrderAPIUtil.getInstance().sendIMEditorNotification(workorderID, "Auto_IM_RequestWaiting_EditorCancelled", woNewBean, previousEditor, null); // No I18N
		} else if (previousEditor == null && editorId != null) {
			if (!cancelEditing) {
				WorkOrderAPIUtil.getInstance().sendIMEditorNotification(workorderID,"Auto_IM_RequestWaiting_Editor", woNewBean, editorId, null); // No I18N
				WorkOrderAPIUtil.getInstance().sendIMEditorNotification(workorderID,"Auto_IM_RequestWaiting_Requester", woNewBean, editorId, null); // No I18N
			}
			Long userId=ServiceDeskUtil.getInstance().getUserIdFromAPIContext();
    		Locale locale = ResourcesUtil.getInstance().getLocale(userId);
    		SDResourceBundle bnd = new SDResourceBundle(locale);
    		Object [] names={bnd.getString("sdp.admin.requesterDef.none"),ServiceDeskUtil.getInstance().getUserName(editorId)};
    		String histEntry =  bnd.getString("sdp.requests.newrequest.editor.changed",names);
    		WritableDataObject hisdaob=new WritableDataObject();
    		Row hisRow=WorkOrderUtil.getInstance().createHistoryRow(workorderID,userId, "EDITORCHANGED"); //No I18N
            hisRow.set("DESCRIPTION", histEntry); //No I18N
            hisdaob.addRow(hisRow);
            ResourcesUtil.getInstance().add(hisdaob);
		} else if (previousEditor != null && editorId != null && cancelEditing) {
			WorkOrderAPIUtil.getInstance().sendIMEditorNotification(workorderID, "Auto_IM_RequestWaiting_EditorCancelled", woNewBean, previousEditor, null); // No I18N
			RequestMLAUtil.getInstance().sendApprovalPostEditorUpdate(workorderID, templateId, requesterId); 

		}
	}

	private void handleResolutionUpdate(Long woID, DataObject woDO, WorkOrderTransientObject woTransObj, WorkOrder woBean) throws Exception {

		// Resolution change is detected by comparing the old and new DO values of the resolution
		// column.
		Boolean isResolutionChanged = super.compareValuesInDO( woTransObj.getOldDataObject(), woDO, "RequestResolution", "RESOLUTION"); //No I18N

		if (isResolutionChanged) {
			boolean removeResolution = false;
			// A missing resolution table, a null value or empty HTML all count as removing the
			// resolution.
			if (!woDO.containsTable("RequestResolution")) { //No I18N
				removeResolution = true;
			} else {
				String resolution = (String) woDO.getFirstValue("RequestResolution", "RESOLUTION");
				removeResolution = resolution == null
						|| StringUtil.getInstance().isHtmlAreaEmpty(resolution);
			}
			// Resolution and resolver rows are deleted together.
			if (removeResolution) {
				if (woDO.containsTable("RequestResolution")) { //No I18N
					Row resolutionRow = woDO.getFirstRow("RequestResolution"); //No I18N
					woDO.deleteRow(resolutionRow);	
					if (woDO.containsTable("RequestResolver")) { //No I18N
						Row requestResolverRow = woDO.getFirstRow("RequestResolver"); //No I18N
						woDO.deleteRow(requestResolverRow);
					}	
				}
				// The flag makes invokePostDBHandlingForUpdate dissociate every linked solution
				// after the write.
				woTransObj.setCanDissociateAllSolutions(true);
			}
		}
		/**
		 * If the user given associate_solutions field is non-null then associate the solutions.
		 */
		if(woBean.getAssociatedSolutionIds()!=null) {
			// A DO prepared earlier is reused, otherwise the current associations are loaded
			// before applying the user's solution list.
			DataObject associatedSolutionDO = woTransObj.getAssociatedSolutionsDO();
			if(associatedSolutionDO == null){
				associatedSolutionDO = WorkOrderAPIUtil.getInstance().getAssociatedSolutionsDO(woBean.getId());
			}
			WorkOrderAPIUtil.getInstance().associateSolutionsToRequest(woBean.getId(), woBean.getAssociatedSolutionIds(), APIContext.getLoggedInUserId(), associatedSolutionDO, Boolean.FALSE);
		}

	}

	private void handleSLACalculations(DataObject woDO, WorkOrder woNewBean, WorkOrderTransientObject woTransObj) throws Exception {
		// Builds a WorkOrderForm only to pass due-by values to the shared SLA calculation, then
		// decides whether OLA must be recalculated or reapplied.
		WorkOrder woOldBean = woTransObj.getOldWOBean();
		Row woRow = woDO.getFirstRow("WorkOrder");
		Row wosRow = woDO.getFirstRow("WorkOrderStates");
		Long dueByTime_Old = woOldBean.getDueByTime();
		Long frDueByTime_Old = woOldBean.getFRDueByTime();
		// Missing old due-by times become -1, matching the DO convention that -1 means not set.
		dueByTime_Old = dueByTime_Old==null?-1:dueByTime_Old.longValue();
		frDueByTime_Old = frDueByTime_Old==null?-1:frDueByTime_Old.longValue();
		Long dueByTimeStr_long = (Long) woRow.get("DUEBYTIME"); //No I18N
		Long frDueByTimeStr_long = (Long) woRow.get("FR_DUETIME"); //No I18N
		// A -1 due-by in the DO is passed as null, otherwise as its millisecond string.
		String dueByTimeStr = dueByTimeStr_long.equals(Long.valueOf(-1)) ? null: dueByTimeStr_long.toString(); 
		String frDueByTimeStr = frDueByTimeStr_long.equals(Long.valueOf(-1)) ? null: frDueByTimeStr_long.toString(); 
		WorkOrderForm woForm = new WorkOrderForm();
		woForm.setDueByDate(dueByTimeStr);
		woForm.setDueByDateChanged(dueByTime_Old.toString());
		woForm.setFrDueByDate(frDueByTimeStr);
		woForm.setFrDueByDateChanged(frDueByTime_Old.toString());
		Long requestSite = (Long) woRow.get("SITEID"); //No I18N
		// A missing site is passed as 0.
		requestSite = requestSite ==null?0:requestSite.longValue();
		boolean templateTypeChanged = false;
		// Switching between incident and service clears the overdue, escalated and first-response
		// overdue flags and tells the SLA calculation the template type changed.
		if (woTransObj.getIsTemplateChanged() && (woTransObj.getTemplateChangeType() == WorkOrderUtil.TemplateChangeType.INCIDENT_TO_SERVICE || woTransObj.getTemplateChangeType() == WorkOrderUtil.TemplateChangeType.SERVICE_TO_INCIDENT)) {
			wosRow.set("ISOVERDUE", Boolean.valueOf(false));
			wosRow.set("ISESCALATED", Boolean.valueOf(false));
			wosRow.set("IS_FR_OVERDUE", Boolean.valueOf(false));
			woDO.updateRow(wosRow);
			templateTypeChanged = true;
		}
		woUtil.handleSLACalculations(woDO, woRow, wosRow, woForm, dueByTime_Old,frDueByTime_Old, woTransObj.getIsSiteChanged(), woOldBean.getSiteID(), requestSite, false,templateTypeChanged);

		// OLA calculation part.
		Long groupId = woDO.containsTable("WorkOrder_Queue")?(Long) woDO.getFirstValue("WorkOrder_Queue","QUEUEID"):null; //No I18N
		// SLA and status are read from the DO after SLA handling, so they include changes made
		// earlier in this update.
		Long slaId = (Long) woRow.get("SLAID"); //No I18N
		Long statusId = (Long) wosRow.get("STATUSID"); //No I18N

		// Group change covers both a new or different group and a removed group.
		Boolean isGroupChanged = (groupId != null && !groupId.equals(woOldBean.getGroupID()))
				|| (groupId == null && woOldBean.getGroupID() != null);

		Boolean isStatusChangedToTimerRunning = Boolean.FALSE;
		Boolean isStatusChangedToPending = Boolean.FALSE;

		// Only one of these flags is set: moving from completed to pending wins over leaving a
		// stop-clock status.
		if (!statusId.equals(woOldBean.getStatusID())) {
			if (!HdServiceDeskUtil.getInstance().getIsPending(woOldBean.getStatusID())
					&& HdServiceDeskUtil.getInstance().getIsPending(statusId)) {
				isStatusChangedToPending = Boolean.TRUE;
			} else if (HdServiceDeskUtil.getInstance().getStatusStopClock(
					woOldBean.getStatusID())
					&& !HdServiceDeskUtil.getInstance().getStatusStopClock(statusId)) {
				isStatusChangedToTimerRunning = Boolean.TRUE;
			}
		}
		// OLA history rows are collected here and merged into the transient object only if any
		// were added.
		DataObject olaHistory = DataAccessUtil.getInstance().constructDataObject();	
		// An SLA change recalculates group info. Otherwise a site, group or relevant status change
		// reapplies OLA. Otherwise moving from pending to completed records the group's time
		// spent.
		if ((slaId != null && !slaId.equals(woOldBean.getSLAId()))
				|| (slaId == null && woOldBean.getSLAId() != null)) {
			woUtil.recalculateRequestGroupInfo(woDO, olaHistory);
		} else if (woTransObj.getIsSiteChanged() || isGroupChanged
				|| isStatusChangedToTimerRunning
				|| isStatusChangedToPending) {
			// First time hit or related changes made
			woUtil.applyOLAForRequest(woDO, olaHistory);
			// The old group's time spent is closed when the group changes.
			if(isGroupChanged) {
				woUtil.updateGroupTimeSpent(woDO, woOldBean.getGroupID(), Boolean.FALSE); 
			}
		} else if (HdServiceDeskUtil.getInstance().getIsPending(woOldBean.getStatusID()) 
				  && !HdServiceDeskUtil.getInstance().getIsPending(statusId)) {
            // Add old value to time spent table, when completed from open state
			woUtil.updateGroupTimeSpent(woDO, woNewBean.getGroupID(), Boolean.TRUE);
        }
		if(!olaHistory.isEmpty()) {
			woTransObj.mergeToOperationSpecificHistoryDO(olaHistory);
		}
	}

	private void setIsReadValueInDO(APIRequest apiRequest, DataObject woDO, WorkOrderTransientObject woTransObj) throws Exception {

		// Only runs when the request has a technician (owner).
		Long newTechID = (Long) woDO.getFirstValue("WorkOrderStates", "OWNERID");
		if (newTechID != null) {
			// Tech field is updated
			Long userID = apiRequest.userId;
			// A missing API user is treated as the system user.
			userID = userID == null ? hdSdUtil.getSystemUser() : userID;
			Long statusID = (Long) woDO.getFirstValue("WorkOrderStates","STATUSID");
			// The read flag is left alone only when the system user acts on a Closed request.
			if (!userID.equals(hdSdUtil.getSystemUser())
					|| !statusID.equals(hdSdUtil.getStatusID("Closed"))) {
				// Read is true only when the acting user is the assigned technician. Example:
				// technician 5 updating their own request gives true; a requester's update gives
				// false.
				boolean isRead = userID.equals(newTechID) ? true : false;
				woDO.set("WorkOrderStates", "ISREAD", Boolean.valueOf(isRead));
			}
		}
	}

	public void invokePostDBHandlingForUpdate(WorkOrder woNewBean, DataObject woDO, EntityEvent event) throws Exception {
		// Runs after the update is written. Change flags are recomputed against the old bean
		// because DB handling may have altered the new bean.
		logInfoMessage(this,"Inside post update event"); //No I18N
		WorkOrderTransientObject woTransObj = super.getWOTransientObjFromEntityEvent(event);
		WorkOrder woOldBean = woTransObj.getOldWOBean();
		woTransObj.populateChangesFromBean(woOldBean, woNewBean);
		Long woID = woNewBean.getWorkOrderID();

		// Editor handling applies only to service requests.
		if (woNewBean.getIsServiceRequest()) {
			handleEditorOperation(woNewBean, woDO,event.request.userId, woTransObj);
		}

		super.handleHistory(woTransObj, woNewBean);

		// Mail-driven updates handle attachments from the mail properties instead of the event.
		if (woTransObj.getIsFromMail()) {
			handleAttachmentForMail(woTransObj.getRequestMailProperties(), woNewBean);
		} else {
			super.handleAttachments(woID, event, woTransObj);
		}

		// Set by handleResolutionUpdate when the resolution was removed.
		if (woTransObj.getCanDissociateAllSolutions()) {
			super.dissociateAllSolutions(woID);
		}
		// A service request moved to another site has its purchase requests dissociated.
		if (woNewBean.getIsServiceRequest() && woTransObj.getIsSiteChanged()) {
			logger.log(Level.INFO, "Dissociating PRs from ServiceRequest: {0}", woID);
			new PurchaseRequestFactory().dissociatePRsFromSR(woID, woNewBean.getSiteID());
		}
		Long slaId = woNewBean.getSLAId();
		// By default escalations are not rebuilt, and escalations already sent are kept.
		Boolean repopulateSLAEscalations = Boolean.FALSE;
		Boolean excludeSentEscalations = Boolean.TRUE;
		Boolean isOpenedFromClosed = Boolean.FALSE;
		if (slaId != null) {
			logger.log(Level.FINE, "Populating request esclations");
			Long statusId = woNewBean.getStatusID();
			// Missing due-by values become -1 here, so the null checks below always pass and the
			// equality test decides.
			Long dueByTime = woNewBean.getDueByTime()!=null?woNewBean.getDueByTime().longValue():-1L;
			Long fr_dueTime = woNewBean.getFRDueByTime()!=null?woNewBean.getFRDueByTime().longValue():-1L;
			Long siteId = woNewBean.getSiteID();
			// A different SLA rebuilds all escalations, including ones already sent.
			if (!slaId.equals(woOldBean.getSLAId())) {
				repopulateSLAEscalations = Boolean.TRUE;
				excludeSentEscalations = Boolean.FALSE;
			} else if ((dueByTime != null && !dueByTime.equals(woOldBean.getDueByTime()))
					|| (fr_dueTime != null && !fr_dueTime.equals(woOldBean.getFRDueByTime()))
					|| (hdSdUtil.getStatusStopClock(woOldBean.getStatusID())
							&& !hdSdUtil.getStatusStopClock(statusId))) {
                // Reopening from a completed, non-stop-clock status is flagged so escalations
                // treat the request as reopened.
                if(!hdSdUtil.getStatusStopClock(woOldBean.getStatusID()) && !hdSdUtil.getIsPending(woOldBean.getStatusID())) {
                    isOpenedFromClosed = Boolean.TRUE;// Request is reopened from a completed status
                }
				repopulateSLAEscalations = Boolean.TRUE;
			}
			// Due-by or first-response changes, or leaving a stop-clock status, rebuild only
			// unsent escalations.
			if (repopulateSLAEscalations) {
				woUtil.populateRequestEscalations(woID, slaId, dueByTime,
						fr_dueTime, siteId, woNewBean.getIsServiceRequest(),
						excludeSentEscalations, Boolean.FALSE, isOpenedFromClosed);
			}
		} else if (slaId == null && woOldBean.getSLAId() != null) {
			// Removing the SLA clears the request's escalations.
			woUtil.clearRequestEscalations(woID, Boolean.FALSE);
		}
		super.processStatusRelatedNotifications(woNewBean, event);

		// CMDB request counts are adjusted before notifications are sent.
		handlePostCIChanges(woID, event, woTransObj);

		sendNotificationsForUpdate(woID, woNewBean, woDO, event, woTransObj);

		// Any template change except incident to incident resets and deletes every approval level.
		// Only the first deletion gets the template-change flag and the full list of level IDs.
		// Service requests then get approvals sent again.
		if(woTransObj.getIsTemplateChanged() && woTransObj.getTemplateChangeType() != WorkOrderUtil.TemplateChangeType.INCIDENT_TO_INCIDENT) {

			Long[] approvalLevelIds=RequestMLAUtil.getInstance().getRequestApprovalLevelIds(woID);
			if(approvalLevelIds != null)   {
				RequestMLAUtil.getInstance().resetApprovalLevels(woID, approvalLevelIds[0]);
				HashMap transientValues=null;
				for(int index=0;index<approvalLevelIds.length;index++){
					Long approvalLevelId=approvalLevelIds[index];
					if(index==0){
						transientValues=new HashMap();
						transientValues.put("template_change", Boolean.TRUE);
						transientValues.put("LEVEL_IDS", approvalLevelIds);
					}
					RequestMLAUtil.getInstance().deleteApprovalLevel(woID, approvalLevelId, transientValues);
					transientValues=null;
				}
			}
			if(woNewBean.getIsServiceRequest()) {
				WorkOrderAPIUtil.getInstance().sendApproval(woTransObj, woNewBean);
			}


		} else if (woNewBean.getIsServiceRequest()) {

			// Without a template change, changed resources on a service request resend approvals
			// from the first level, unless approval is still in the to-be-sent state.
			if (woTransObj.getIsResourcesChanged() && !MultiLevelApprovalUtil.to_be_sent.equals(woNewBean.getApprovalStatus())) {
				// resend approval for already sent approval levels
				Long firstLevelId = RequestMLAUtil.getInstance().getFirstApprovalLevelId(woID);
				// Notification is sent only when a first level exists and the reset succeeded; the
				// system user is the sender.
				if (firstLevelId != null && RequestMLAUtil.getInstance().resetApprovalLevels(woID, firstLevelId)) {
					HashMap transientObj = new HashMap();
					transientObj.put("operation", "RESENDAPPROVAL");
					RequestMLAUtil.getInstance().sendApprovalNotification(woID,firstLevelId, null, true, true, ServiceDeskUtil.getInstance().getSystemUser(), transientObj);
				}
			}
		}
		// A new template brings its checklist groups onto the request.
		if(woTransObj.getIsTemplateChanged()) {
			ChecklistUtil.copyChecklistGroupDetails(woID, woNewBean.getTemplateID(), null, true);
		}
	}

	private void handlePostCIChanges(Long woID, EntityEvent event, WorkOrderTransientObject woTransObj) throws Exception 
	{
		// Keeps CMDB request counts for services and asset CIs in line with pending state. Leaving
		// pending decrements the old links, a pending update shifts counts on changed links, and
		// reopening increments the new links. Completed to completed changes nothing.
		if (hdSdUtil.isCMDBEnabled()) {
			DataObject oldDataObject = woTransObj.getOldDataObject();
			WorkOrder oldWOBean = woTransObj.getOldWOBean();
			WorkOrder woBean = (WorkOrder) event.new_beanobj;

			Long newStatusID = woBean.getStatusID();
			Long[] newASSETs = WorkOrderToAssetUtil.getInstance().getAssociatedAssetIdsFromBean(woBean);
			Long[] oldASSETs = WorkOrderToAssetUtil.getInstance().getAssociatedASSETIDs(oldDataObject);
			Long oldServiceId = oldWOBean.getServiceCategoryID();
			Long newServiceId = woBean.getServiceCategoryID();
			Boolean isNewStatusPending = hdSdUtil.getIsPending(newStatusID);
			Boolean isServiceChanged = woUtil.isFieldChanged(oldServiceId, newServiceId);
			Boolean isAssetAssociationChanged = WorkOrderToCIUtil.getInstance().isCIAssociationChanged(oldASSETs, newASSETs);
			Boolean isOldStatusPending = hdSdUtil.getIsPending(oldWOBean.getStatusID());

			// Example: a pending request on service A closed gives A's count minus one.
			if (isOldStatusPending && !isNewStatusPending) {
				if (oldServiceId != null ) {
					HdCMDBUtil.getInstance().decrementCount(oldServiceId,"Request","service"); //No I18N
				}
				if (oldASSETs != null ) {
					HdCMDBUtil.getInstance().decrementCount(WorkOrderToAssetUtil.getInstance().getCIIDs(oldASSETs),"Request"); //No I18N
				}
			} else if (isOldStatusPending && isNewStatusPending ) {
				// Counts move only for links that actually changed while the request stays
				// pending.
				if (isServiceChanged ) {
					if (oldServiceId != null ) {
						HdCMDBUtil.getInstance().decrementCount(oldServiceId,"Request","service"); //No I18N
					}
					if (newServiceId != null ) {
						HdCMDBUtil.getInstance().incrementCount(newServiceId,"Request","service"); //No I18N
					}
				}
				if (isAssetAssociationChanged) {
					if (oldASSETs != null) {
						HdCMDBUtil.getInstance().decrementCount(WorkOrderToAssetUtil.getInstance().getCIIDs(oldASSETs),"Request"); //No I18N
					}
					if (newASSETs != null) {
						HdCMDBUtil.getInstance().incrementCount(WorkOrderToAssetUtil.getInstance().getCIIDs(newASSETs),"Request"); //No I18N
					}
				}
			} else if (!isOldStatusPending
					&& isNewStatusPending) {
				// A reopened request counts again against its new assets and service.
				if (newASSETs != null) {
					HdCMDBUtil.getInstance().incrementCount(WorkOrderToAssetUtil.getInstance().getCIIDs(newASSETs),"Request"); //No I18N
				}
				if (newServiceId != null) {
					HdCMDBUtil.getInstance().incrementCount(newServiceId,"Request","service"); //No I18N
				}
			}
		}
	}


	private void sendNotificationsForUpdate(Long woID, WorkOrder woNewBean, DataObject woDO, EntityEvent event, WorkOrderTransientObject woTransObj)
	throws Exception {
		// Sends update notifications. Direct updates cover group, requester edit, requester,
		// technician, cancel, cancellation and service SLA messages; replies only get reopen
		// notifications.
		logger.log(Level.FINE, "Inside sendNotificationsForUpdate method"); //No I18N
		WorkOrder oldWOBean = woTransObj.getOldWOBean();
		DataObject oldDO = woTransObj.getOldDataObject();
		Long newGroupID = woNewBean.getGroupID();

		if (!woTransObj.getIsFromReqReply()) {
			// Notify the group technicians when the request is moved to a new group
			if (newGroupID != null && !newGroupID.equals(oldWOBean.getGroupID())) {
				// A failed group notification is logged and recorded in the error log without
				// stopping the update; a failure while logging is caught too.
				try {
					WorkOrderAPIUtil.getInstance().sendNotificationUsingAPI(null, null, woNewBean.getId(), null, "QueueReqTechNotify", woNewBean);
				} catch (Exception ex) {
					String msg = "Exception while trying to send notification to group members, when a new request is added to the group";//no I18N
					logSevereMessage(this, msg);
					ex.printStackTrace();
					try {
						hdSdUtil.populateErrorLog("Helpdesk", msg, "");//no I18N
					} catch (Exception se) {
						logSevereMessage(this,"Exception while trying to log error, that occured when trying to send notification to group members, when a new request is added to the group.");
						se.printStackTrace();
					}
				}
			}
			ArrayList workorderList = new ArrayList();
			workorderList.add(woID);
			
			Long templateID = woNewBean.getTemplateID();
			Boolean isCatalog=woNewBean.getIsServiceRequest();
			HashMap<String, Object> updatedDiffData = new HashMap<String, Object>();			
			updatedDiffData.put("statusComments", woNewBean.getStatusChangeComments());
			updatedDiffData.put("updateReason", woNewBean.getUpdateReason());
			Long loggedInUserID = event.request.userId;
			// Technicians are notified of edits made by a non-system Requester who is not the
			// active editor, when that email notification is enabled.
			if (loggedInUserID != null && !hdSdUtil.isSystemUserInAPI() && "Requester".equals(ServiceDeskUtil.getInstance().getUserType(loggedInUserID)) && 
					!super.isActiveEditor(woNewBean.getEditorID(), woNewBean.getEditingStatus(), loggedInUserID)) { 
				if(woUtil.checkNotifyEnabled("Technician_RequesterEdit", "E-Mail", woID)){
					Long ownerID = woNewBean.getTechnicianID();
					WorkOrderAPIUtil.getInstance().sendNotificationUsingAPI(null, getUpdatedRequestPropertiesMap(oldDO, woDO, woID, ownerID, templateID, isCatalog, updatedDiffData), woNewBean.getId(), woNewBean.getTechnicianID(), "Technician_RequesterEdit", woNewBean); // No I18N
				}
			}

			Long status = woNewBean.getStatusID();
			// Without an MSP license this always passes. With one, the status must be non-null and
			// either not Resolved or without the Resolved email notification enabled.
			if((!ServiceDeskUtil.isMSPLicense()) || (status != null && ((!status.equals(hdSdUtil.getStatusID("Resolved"))) || (!woUtil.checkNotifyEnabled("RequestResolved", "E-Mail", woID))))) {//No I18N
				// With an SCP license, requests closed without notification skip the requester,
				// sales rep and OBO messages.
				if(!ServiceDeskUtil.isSCPLicense() || !isCloseWithoutNotifEnabled(woNewBean)) {
					Long requesterID = woNewBean.getRequesterID();
					WorkOrderAPIUtil.getInstance().sendNotificationUsingAPI(null,getUpdatedRequestPropertiesMap(oldDO, woDO, woID, requesterID, templateID, isCatalog, updatedDiffData), woNewBean.getId(), requesterID, "RequesterUpdate", woNewBean); 
					if(ServiceDeskUtil.isSCPLicense()) {
						woUtil.notifySalesRep(woID, "SalesRepUpdate"); // No i18n
					}
					Long oboID = woNewBean.getOBOUserId();
					if (oboID != null) {
						WorkOrderAPIUtil.getInstance().sendNotificationUsingAPI(null,getUpdatedRequestPropertiesMap(oldDO, woDO, woID, oboID, templateID, isCatalog, updatedDiffData), woNewBean.getId(), oboID, "RequesterUpdate", woNewBean); 
					}
				}
				// Group technicians are notified for each updated request so that each message
				// carries its own change summary.
				if(newGroupID != null ) {
					//we are sending to the group with each request as the history is getting modify for every request.
					//other wise the history will show the information only about the last request which is not satisfactory from technician point of view
					try{
						// A null user ID makes the summary use the default US-locale bundle with
						// no requester filtering.
						HashMap<String, Object> newUpdatedDiffData = getUpdatedRequestPropertiesMap(oldDO, woDO, woID, null, templateID, isCatalog, updatedDiffData);
						if(newUpdatedDiffData.get("UPDATED_REQUEST_PROPERTIES") != null) { 
							ArrayList woIds = new ArrayList();
							woIds.add(woID);
							WorkOrderAPIUtil.getInstance().sendNotificationUsingAPI(null, newUpdatedDiffData, woIds, null, "EditQueueReqTechNotify", null); 

						}else{
							ArrayList woIds = new ArrayList();
							woIds.add(woID);
							WorkOrderAPIUtil.getInstance().sendNotificationUsingAPI(null, null, woIds, null, "EditQueueReqTechNotify", null); 
						}
					}catch(Exception ex) {
						String msg = "Exception while trying to send notification to group members, when request is updated in the group";
						logSevereMessage(this, msg);
						ex.printStackTrace();
						try {
							hdSdUtil.populateErrorLog("Helpdesk", msg,"");
						} catch (Exception se) {
							String semsg = "Exception while trying to log error, that occured when trying to send notification to group members, when request is updated in the group.";
							logSevereMessage(this, semsg);
							se.printStackTrace();
						}
					}
				}
			}

			Long newTechID = woNewBean.getTechnicianID();
			Long oldTechID = oldWOBean.getTechnicianID();

			// Technician notification also covers assignment by TAA even when the technician ID is
			// unchanged; the requester notice needs a real technician change.
			if ((newTechID != null && !newTechID.equals(oldTechID)) || woTransObj.getIsTechAssignedByTAA()) {
				logInfoMessage(this,"Going to trigger Tech assign notification :: " + newTechID); // No i18N
				WorkOrderAPIUtil.getInstance().sendNotificationUsingAPI(null, null, woID, newTechID, "Technician", woNewBean); 
			}

			if (newTechID != null && !newTechID.equals(oldTechID)) {
				WorkOrderAPIUtil.getInstance().sendNotificationUsingAPI(null, null, woID, woNewBean.getRequesterID(), "RequestAssignReqrNotify", woNewBean); 
			}
			// Cancel-related messages go to the OBO user when set, otherwise to the requester.
			Long requesterIdToNotify = woNewBean.getOBOUserId();
			if(requesterIdToNotify == null) {
				requesterIdToNotify = woNewBean.getRequesterID();
			}
			boolean cancelRequested = woNewBean.getIsCancelRequested();
			boolean cancelRequestedOld = oldWOBean.getIsCancelRequested();
			// Toggling the cancel request notifies only when the status itself did not change in
			// the same update.
			if(cancelRequested != cancelRequestedOld && Objects.equals(woNewBean.getStatusID(), oldWOBean.getStatusID())) {
				if (newTechID != null) {
					WorkOrderAPIUtil.getInstance().sendNotificationUsingAPI(null, null, woID, newTechID, cancelRequested?"TechOnRequestingCancel":"TechOnRevokeCancel", woNewBean);
				}
				WorkOrderAPIUtil.getInstance().sendNotificationUsingAPI(null, null, woID, requesterIdToNotify, cancelRequested?"ReqOnRequestingCancel":"ReqOnRevertCancel", woNewBean);
				WorkOrderAPIUtil.getInstance().sendNotificationUsingAPI(null, null, woID, null, cancelRequested?"RequestingForCancelAll":"RevertCancelRequestAll", woNewBean);
			}
			// Moving into Cancelled sends the technician, requester and all-technicians notices.
			if(!Objects.equals(woNewBean.getStatusID(), oldWOBean.getStatusID()) && woNewBean.getStatusID().equals(hdSdUtil.getStatusID("Cancelled")))
			{
				if (newTechID != null) {
					WorkOrderAPIUtil.getInstance().sendNotificationUsingAPI(null, null, woID, newTechID, "TechOnCancelled", woNewBean);
				} 
				WorkOrderAPIUtil.getInstance().sendNotificationUsingAPI(null, null, woID, requesterIdToNotify, "ReqOnCancelled", woNewBean);
				WorkOrderAPIUtil.getInstance().sendNotificationUsingAPI(null, null, woID, null, "TechsOnRequestCancelled", woNewBean);
			}
			// A user-given service SLA change without a template change notifies both sides with
			// the SLA update comments.
			if(!woTransObj.getIsTemplateChanged() && woNewBean.isUserGivenField("service_sla") 
					&& woNewBean.getServiceSLAId() != null && !woNewBean.getServiceSLAId().equals(oldWOBean.getServiceSLAId())) {
				Map<String, Object> inputData = new HashMap<String, Object>(1);
				inputData.put("SLAChangeComments", woNewBean.optString("sla_update_comments")); // Not i18N
				WorkOrderAPIUtil.getInstance().sendNotificationUsingAPI(null, inputData, woID, woNewBean.getRequesterID(), "ServiceSLAUpdate_Requester", woNewBean);
				WorkOrderAPIUtil.getInstance().sendNotificationUsingAPI(null, inputData, woID, newTechID, "ServiceSLAUpdate_Technician", woNewBean);
			}
		} else {
			// from request reply flow
			Long oldStatusID = oldWOBean.getStatusID();
			// Reply flow: only a status change into a pending status triggers notifications.
			Long newStatusID = woNewBean.getStatusID();
			if (oldStatusID != null && !oldStatusID.equals(newStatusID) && hdSdUtil.getIsPending(newStatusID)) {
				Long technicianId = woNewBean.getTechnicianID();
				// Reopened from a pending stop-clock status, or from Resolved by the system or a
				// non-requester, notifies the technician as a reopen.
				if (((hdSdUtil.getIsPending(oldStatusID) && hdSdUtil.getStatusStopClock(oldStatusID)) || (oldStatusID.equals(hdSdUtil.getStatusID("Resolved")) && (hdSdUtil.isSystemUserInAPI() || !hdSdUtil.isLoggedInUserRequester()))))  {     //from onhold or resolved status
					WorkOrderAPIUtil.getInstance().sendNotificationUsingAPI(null, null, woNewBean.getWorkOrderID(), technicianId, "RequestReOpened", woNewBean);
				} else if (!hdSdUtil.getIsPending(oldStatusID)) {
					if (technicianId != null) {
						if (woTransObj.getIsTechnicianChanged()) {
							WorkOrderAPIUtil.getInstance().sendNotificationUsingAPI(null, null, woNewBean.getWorkOrderID(), technicianId, "Technician", woNewBean);
						} else {
							WorkOrderAPIUtil.getInstance().sendNotificationUsingAPI(null, null, woNewBean.getWorkOrderID(), technicianId, "RequestReOpened", woNewBean);
						}
					} else {
						Long userId = event.request.userId;
						if (userId == null) {
							userId = ServiceDeskUtil.getInstance().getSystemUser();
						}
						Locale locale  = ResourcesUtil.getInstance().getLocale(userId);
						SDResourceBundle bnd = new SDResourceBundle(locale);
						ArrayList woIds = new ArrayList();
						woIds.add(woNewBean.getWorkOrderID());
                            WorkOrderAPIUtil.getInstance().sendNotificationUsingAPI(null, null, woIds, null, "EditQueueReqTechNotify", woNewBean, bnd.getString("sdp.group.notification.reopen.technician.info")); // No I18N
					}
				}
			}
		}
	}

	public void handleNullValuesInBean(WorkOrder woNewBean, WorkOrder woOldBean) throws Exception {

		// A key sent with an explicit null is replaced by an empty value: assets by an empty array
		// and resolution by empty content.
		if (woNewBean.has("assets") && woNewBean.getAssets() == null) { //No I18N
			woNewBean.setAssets(new JSONArray());
		}
		if (woNewBean.has("resolution") && woNewBean.getResolution() == null) { //No I18N
			woNewBean.setResolutionContent("");
		}
	}

	public void resetToOldValuesInBean(WorkOrder woNewBean, WorkOrder woOldBean) throws Exception{
		logger.log(Level.INFO, "Inside resetToOldValuesInBean method");
		// Missing status, template and requester are taken from the old bean so later steps always
		// have them.
		if (woNewBean.getStatusID() == null) {
			woNewBean.setStatusID(woOldBean.getStatusID());
		}
		if (woNewBean.getTemplateID() == null) {
			woNewBean.setTemplateID(woOldBean.getTemplateID());
		}
		if (woNewBean.getRequesterID() == null) {
			woNewBean.setRequesterID(woOldBean.getRequesterID());
		}
		// Requesters may not reassign the request, and may move sites only to a site valid for
		// them. MSP account managers and the system user are exempt.
		Long loggedInUserID =  APIContext.getLoggedInUserId();
		Boolean isRequester = !hdSdUtil.isTechnicianCheck(loggedInUserID);
		boolean isMSP = ServiceDeskUtil.getInstance().isMSPLicense();
		boolean isAccMngr = false;
		if (isMSP) {
			isAccMngr = ServiceDeskUtil.getInstance().isUserContainsRole("SDAccountManager",loggedInUserID);
		}
		if (isRequester && !(isMSP && isAccMngr) && !HdServiceDeskUtil.getInstance().isSystemUserInAPI()) {

			// Comparing String.valueOf results treats two nulls as equal, so a null site stays
			// null without a check.
			if (!String.valueOf(woNewBean.getSiteID()).equals(String.valueOf(woOldBean.getSiteID()))) {
				boolean isValidSite = WorkOrderAPIUtil.getInstance().isValidSiteForRequester(woNewBean);
				if (!isValidSite) {
					woNewBean.setSiteID(woOldBean.getSiteID());
				}
			}

			if (!String.valueOf(woNewBean.getRequesterID()).equals(String.valueOf(woOldBean.getRequesterID()))) {
				woNewBean.setRequesterID(woOldBean.getRequesterID());
			}
		}

		// A service SLA is kept from the old bean when the user did not send the field and the
		// template is unchanged. Example: old SLA 9, field absent, same template gives 9.
		if (woOldBean.getServiceSLAId()!= null && woNewBean.getServiceSLAId()==null && !woNewBean.isUserGivenField("service_sla")&& //No I18N
				woNewBean.getTemplateID().equals(woOldBean.getTemplateID())) {
			woNewBean.setServiceSLAId(woOldBean.getServiceSLAId());
		}
	}

	public JSONObject updateStatusForRequest(Long workOrderId, Long loggedUserID, Long statusID, WorkOrder woBean, Boolean skipAuthorization, HashMap transientMap) throws Exception {
		// Delegates with no internal event and no localization of field names.
		return updateStatusForRequest(workOrderId, loggedUserID, statusID, woBean, skipAuthorization, transientMap, null, false);
	}

	public JSONObject updateStatusForRequest(Long workOrderId, Long loggedUserID, Long statusID, WorkOrder woBean, Boolean skipAuthorization, HashMap transientMap, EntityInternalEvent entityInternalEvent) throws Exception {
		// Delegates without localization of field names.
		return updateStatusForRequest(workOrderId, loggedUserID, statusID, woBean, skipAuthorization, transientMap, entityInternalEvent, false);
	}

	public JSONObject updateStatusForRequest(Long workOrderId, Long loggedUserID, Long statusID, WorkOrder woBean, Boolean skipAuthorization, HashMap transientMap, EntityInternalEvent entityInternalEvent, Boolean replaceI18NvaluesForFields) throws Exception {

		// Creates an empty request bean when none is given; the ID and status are set on it in
		// either case.
		if(woBean == null) {
			woBean = (WorkOrder) EntityBeanObject.getNewBeanObject(Entity.getByName("request")); //No I18N
		}

		woBean.setId(workOrderId);
		woBean.setStatusID(statusID);

		String convenienceOperationName = null;
		// A Requester (not the system user) moving the request to Closed runs the close
		// convenience operation instead of a plain update.
		if (loggedUserID != null && !(loggedUserID.equals(hdSdUtil.getSystemUser())) && "Requester".equals(hdSdUtil.getUserType(loggedUserID)) && statusID.equals(hdSdUtil.getStatusID("Closed"))) {
			convenienceOperationName = WOConvenienceOperations.CLOSE.getURLString();
		}
		// The internal event, if any, is stored in the transient map so workflow rules can see it.
		transientMap = WorkFlowRuleUtil.setInternalEventInTransientObject(entityInternalEvent, transientMap);

		// Status changes from approval sending skip the template mandatory-field check.
		if(entityInternalEvent != null && entityInternalEvent.equals(WorkOrderAPIUtil.INTERNAL_OPERATIONS.SEND_APPROVAL)) {
			WorkOrderTransientObject woTransObj = new WorkOrderTransientObject();
			woTransObj.setSkipTemplateMandatoryFieldsCheck(Boolean.TRUE);
			transientMap.put("WORKORDER_TRANSIENT_OBJECT", woTransObj);
		}

		APIRequest apiRequest = SDPAPIUtil.invokeAPICall("request", workOrderId, EntityOperation.UPDATE, woBean, null, convenienceOperationName, skipAuthorization, loggedUserID, true, transientMap);
		JSONObject outputJson = new JSONObject();
		// Each message overwrites the output keys, so the last message decides operation_status.
		if (apiRequest.er.getMessages() != null) {

			List<EntityMessages> responseMsgs = apiRequest.er.getMessages();
			for (EntityMessages msg : responseMsgs) {

				// Success or info messages are reported as "success", and the cached approval
				// details bean is refreshed with the updated request.
				if (MessageType.SUCCESS == msg.getFinalStatus()
						|| MessageType.INFO == msg.getFinalStatus()) {

					outputJson.put("operation_status", MessageType.SUCCESS.name().toLowerCase());
					if (RequestMLAUtil.getInstance().isRequestDetailsBeanCached(workOrderId)) {
						RequestMLAUtil.getInstance().updateAndGetRequestDetailsBean((WorkOrder) apiRequest.er.getData());
					}
				} else {
					// Only the first error entry is copied: type, message, status code and the
					// list of failing fields.
					JSONObject errMessage = msg.getMessagesJSON(EntityOperation.UPDATE, false);
					logger.log(Level.SEVERE, "Request Status Update Failed by the following Response : {0}",errMessage);
					JSONArray messageArray = (JSONArray) errMessage.get("messages");
					if (messageArray.length() > 0) {
						JSONObject messageJson = (JSONObject) messageArray.get(0);
						outputJson.put("operation_status", (String)messageJson.opt("type"));
						outputJson.put("message", (String)messageJson.opt("message"));
						outputJson.put("status_code", (Integer)messageJson.opt("status_code"));
						if(messageJson.has("fields")) {
							JSONArray fields = (JSONArray)messageJson.get("fields");
							// On request, failing field names are replaced with the labels from
							// the request template's edit layout for the logged-in user.
							if(replaceI18NvaluesForFields && fields != null && fields.length()>0 && apiRequest.inputData != null){
								WorkOrder outputBean = (WorkOrder) apiRequest.inputData.getCurrentBeanObject(); //No I18N
								if(outputBean != null && outputBean.length()>0 && outputBean.getTemplateID() != null){
									ArrayList fieldsArr = new ArrayList();
									for(int i=0;i<fields.length();i++){
										fieldsArr.add(fields.get(i));
									}
									JSONObject templateFields=WOTemplateUtil.getInstance().getTemplateFieldsJSON(outputBean.getTemplateID(), loggedUserID, "edit", "Technician");
									ArrayList<String> i18nedList = WorkOrderAPIUtil.getInstance().getI18nedListForFields(fieldsArr, templateFields, loggedUserID);
									if(i18nedList != null){
										fields = new JSONArray(i18nedList);
									}
								}
							}
							outputJson.put("fields", fields);
						}
					}
				}
			}
		}
		return outputJson;
	}


	private void handleRequestAttachments(WorkOrder woBean, DataObject woDO) throws Exception{
		// The flag is true only when this update's resolution object has a non-empty resolution
		// attachment list; otherwise it is written as false.
		JSONObject resolObjOld = woBean.optJSONObject("resolution"); //No i18N
		if (resolObjOld != null && resolObjOld.has("resolution_attachments") && woBean.getResolutionAttachments() != null && woBean.getResolutionAttachments().length()>0) {
			woDO.set("WorkOrder", "HASRESOLUTIONATTACHMENT", true);	 //No i18N
		}else{
			woDO.set("WorkOrder", "HASRESOLUTIONATTACHMENT", false);	 //No i18N
		}
	}


	@Override
	public void handleTaskOperations(Long woID, WorkOrder woNewBean, EntityEvent event, WorkOrderTransientObject woTransObj) throws Exception {
		// A template change deletes pending tasks before the superclass processes tasks.
		if (woTransObj.getIsTemplateChanged()) {
			WorkOrderUtil.getInstance().deletePendingRequestTasks(woID);
		}
		super.handleTaskOperations(woID, woNewBean, event, woTransObj);
	}

	public HashMap<String, Object> getUpdatedRequestPropertiesMap(DataObject oldDObj, DataObject newDObj,Long woID, Long userID, Long templateID, Boolean isCatalog, HashMap<String, Object> updateDiffData) throws Exception {
		// The input map is cloned, so the returned map gains UPDATED_REQUEST_PROPERTIES without
		// modifying the caller's map.
		HashMap<String, Object> diffData =(HashMap)updateDiffData.clone();
		XSSEncoder xssEncoder = XSSEncoder.getInstance();
		WorkOrderUtil woUtil = WorkOrderUtil.getInstance();

		StringBuilder sb = new StringBuilder();
		SDResourceBundle bnd = null;
		String userType = null;
		Boolean isDelete = false;
		Boolean isInsert = false;
		// Maps template field names to DB column names for the requester template check below.
		HashMap tempNameToDBName = WorkOrderUtil.getInstance().getTempNameToDBName();
		ArrayList<String> excludedFields=getExcludedFieldsInHistory();
		try {
			// The diff lists row-level actions; only changed columns of modified rows are
			// rendered, one HTML line each.
			DataObject diffDobj = oldDObj.diff(newDObj);
			// With a user ID, text uses that user's bundle and the requester filters apply;
			// otherwise the default US bundle is used.
			if (userID != null) {
				userType = ServiceDeskUtil.getInstance().getUserType(userID);
				bnd = new SDResourceBundle(userID);
			} else {
				bnd = SDResourceBundle.getDefaultUSLocaleResourceBundle();
			}

			// The updater's name is HTML-encoded only when HTML notifications are enabled.
			String userName = ServiceDeskUtil.getInstance().getUserNameFromAPIContext();
			if(ServiceDeskUtil.getInstance().isHtmlEnabledForNotification()){
				userName = IAMEncoder.encodeHTML(userName);
			}
			sb.append(bnd.getString("request.updated_by", new Object[]{userName}));
			sb.append("<br>");

			// Only modifications need to be shown. Use Rows.
			List actionList = diffDobj.getOperations();
			// Resolution edits appear as a single "modified" line rather than column values.
			for (int i = 0; i < actionList.size(); i++) {
				ActionInfo ai = (ActionInfo) actionList.get(i);
				Row modifiedRow = ai.getValue();
				List changedIndices = modifiedRow.getChangedColumnIndices();
				List columnList = modifiedRow.getColumns();

				if (modifiedRow.getTableName().equals("RequestResolution")) {
					sb.append(bnd.getString("sdp.request.resolution.modified"));
					sb.append("<br>");
				} else if (changedIndices != null) {
					for (int j = 0; j < changedIndices.size(); j++) {
						Integer changedColumn = (Integer) changedIndices.get(j);
						// Changed column indexes are 1-based, hence the minus one on the column
						// list.
						String colName = (String) columnList.get(changedColumn
								.intValue() - 1);

						// exclusions code follows
						if (userType != null && userType.equals("Requester")) {
							// Requester-only exclusions are skipped before any value is resolved.
							if (getExcludedFieldsForRequesters().contains(colName)) {
								continue;
							}
						}
						Object currentValue = modifiedRow.get(changedColumn
								.intValue());
						Object oldValue = modifiedRow
								.getOriginalValue(changedColumn.intValue());

						// Description edits get one summary line. Queue columns other than
						// QUEUEID, plain description, editing status and service SLA association
						// are omitted.
						if (modifiedRow.getTableName().equals(
								"WorkOrderToDescription")
								&& colName.equals("FULLDESCRIPTION")) {
							sb.append(bnd
									.getString("sdp.request.description.modified"));
							sb.append("<br>");
						} else if ((modifiedRow.getTableName().equals(
								"WorkOrder_Queue"))
								&& !colName.equals("QUEUEID")) {// NO i18N
						} else if (colName.equals("DESCRIPTION")
								|| colName.equals("FULLDESCRIPTION")) {
						} else if (colName.equals("EDITING_STATUS")) {
						} else if (colName.equals("SERVICESLA_ASSOCIATION")) {
						} else {
							// The column name is mapped to a template field name; for requesters,
							// UDF columns use the template-specific dynamic name when the request
							// is a catalog one.
							String fieldName = RequestHistoryUtils.getInstance().getFieldName(bnd, colName, null);
							String toBeChecked = colName;
							if (tempNameToDBName.containsKey(colName)) {
								toBeChecked = (String)tempNameToDBName.get(colName);
							}
							if (userType != null && userType.equals("Requester")) {
								if (colName.indexOf("UDF") >= 0) {
									if (isCatalog) {
										toBeChecked = WorkOrderUtil
												.getInstance().getUDFDynamiclName(fieldName, templateID);
									} else {
										toBeChecked = WorkOrderUtil
												.getInstance().getUDFDynamiclName(fieldName, null);
									}
								}
								String templateName = WOTemplateUtil
										.getInstance().getTemplateName(
												new Long(templateID));
								Set templateFieldSet = WOTemplateUtil
										.getInstance().getTemplateFieldSet(
												templateName, userType);

								// Fields missing from the requester's template layout are hidden
								// if they are system defaults or UDFs.
								if (!templateFieldSet.contains(toBeChecked)) {

									if (ServiceCatalogUtil.getInstance().checkSystemDefaultFieldNames(toBeChecked.toLowerCase())
											|| (colName.indexOf("UDF") >= 0)) {
										continue;
									}

								}
								// Cost columns are shown to requesters only when the view setting
								// is exactly "Requesters".
								if (colName.equals("TOTAL_COST")
										|| colName.equals("SERVICE_COST")) {
									String userTypeAllowedToView = GlobalConfigUtil
											.getInstance()
											.getGlobalConfigValue(
													"UserTypesToView",
													"ServiceCost");
									if (!("Requesters"
											.equals(userTypeAllowedToView))) {
										continue;
									}
								}
							}
							// Empty strings become null so they render as none.
							oldValue = oldValue != null && !"".equals(oldValue) ? oldValue.toString() : null;
							currentValue = currentValue != null && !"".equals(currentValue) ? currentValue.toString() : null;
							// For time columns, 0 also means unset and becomes null. Example:
							// COMPLETEDTIME 0 to 1700 shows none to the resolved 1700.
							if (colName.equals("DUEBYTIME")
									|| colName.equals("FR_DUETIME")
									|| colName.equals("OPERATIONTIME")  // No I18N
									|| colName.equals("ASSIGNEDTIME")
									|| colName.equals("CREATEDTIME")
									|| colName.equals("STARTTIME")  // No I18N
									|| colName.equals("COMPLETEDTIME")
									|| colName.equals("RESOLVEDTIME")
									|| colName.equals("LAST_TECH_UPDATE")  // No I18N
									|| colName.startsWith("UDF_DATE")
									|| colName.startsWith("GUDF_DATE")
									|| "RESPONDEDTIME".equalsIgnoreCase(colName)
									|| "OLA_DUETIME".equalsIgnoreCase(colName)) { //No I18N
								oldValue = oldValue != null && !"0".equals(oldValue) ? oldValue.toString() : null; //No I18N
								currentValue = currentValue != null && !"0".equals(currentValue) ? currentValue.toString() : null; //No I18N
							}
							String oldFieldValue = WorkOrderUtil.getInstance().resolveColumnValue(bnd, colName, oldValue, null,userID);
							String newFieldValue = WorkOrderUtil.getInstance().resolveColumnValue(bnd, colName, currentValue, null,userID);
							// Values equal to the "none" label are not reformatted, since they are
							// not dates, numbers or IDs.
							if (colName.indexOf("UDF_DATE") >= 0) {
								if (!bnd.getString("sdp.admin.requesterDef.none").equalsIgnoreCase(newFieldValue)) {
									newFieldValue = WorkOrderUtil.getInstance().resolveUDFDateValue(bnd, newFieldValue);
								}
								if (!bnd.getString("sdp.admin.requesterDef.none").equalsIgnoreCase(oldFieldValue)) {
									oldFieldValue = WorkOrderUtil.getInstance().resolveUDFDateValue(bnd, oldFieldValue);
								}
							} else if (colName.indexOf("UDF_DOUBLE") >= 0) {
								if (!bnd.getString("sdp.admin.requesterDef.none").equalsIgnoreCase(oldFieldValue)) {
									oldFieldValue = CommonUtil.getDoubleAsStringBasedOnGlobalConfig(Double.valueOf(oldFieldValue.toString()));
								}
								if (!bnd.getString("sdp.admin.requesterDef.none").equalsIgnoreCase(newFieldValue)) {
									newFieldValue = CommonUtil.getDoubleAsStringBasedOnGlobalConfig(Double.valueOf(newFieldValue.toString()));
								}
							}else if(colName.equals("LIFECYCLEID")){
								// Lifecycle IDs are replaced by lifecycle names.
								if (!bnd.getString("sdp.admin.requesterDef.none").equalsIgnoreCase(oldFieldValue)) {
									HashMap<Long, String> nameIdMap = RequestLifeCycleUtil.getInstance().getLifeCycleNames(new Long[]{Long.parseLong(oldFieldValue)});
									oldFieldValue = nameIdMap.get(Long.parseLong(oldFieldValue));
								}
								if (!bnd.getString("sdp.admin.requesterDef.none").equalsIgnoreCase(newFieldValue)) {
									HashMap<Long, String> nameIdMap = RequestLifeCycleUtil.getInstance().getLifeCycleNames(new Long[]{Long.parseLong(newFieldValue)});
									newFieldValue = nameIdMap.get(Long.parseLong(newFieldValue));
								}
							}
							
							// The catalog flag is shown as request type labels, always as the
							// opposite of the new value on the old side.
							if ("IS_CATALOG_TEMPLATE".equals(colName)) {
								if ("true".equalsIgnoreCase(newFieldValue)) {
									newFieldValue = bnd.getString("sdp.home.ssp.templates.tooltip.servicerequest");
									oldFieldValue = bnd.getString("sdp.requests.view.incidentrequest");
								} else {
									newFieldValue = bnd.getString("sdp.requests.view.incidentrequest");
									oldFieldValue = bnd.getString("sdp.home.ssp.templates.tooltip.servicerequest");
								}
							}
							// Globally excluded columns and changes between empty and "none" are
							// left out of the summary.
							if (!excludedFields.contains(colName)) {
								if(!skipEmptyUpdates(oldFieldValue, newFieldValue,bnd)){
									sb.append(bnd.getString(
											"sdp.requests.history.modified",
											new Object[] {
													xssEncoder.encodeHTML(fieldName),
													xssEncoder.encodeHTML(oldFieldValue),
													xssEncoder.encodeHTML(newFieldValue) }));
									sb.append("<br>");
								}
							}
						}
					}
				}
			}
			// Group row inserts and deletes do not appear as modified columns, so the action
			// strings are checked; the first matching action decides.
			for (int i = 0; i < actionList.size(); i++) {
				String listvalue = actionList.get(i).toString();
				isDelete = listvalue.startsWith("<DELETE><WorkOrder_Queue_PK");
				isInsert = listvalue.startsWith("<INSERT><WorkOrder_Queue_PK");
				if(isDelete || isInsert)
					break;
			}
			// A deleted queue row is shown as old group to "None", and an inserted one as "None"
			// to new group.
			if (isDelete) {
				String fieldName = RequestHistoryUtils.getInstance().getFieldName(bnd, "QUEUEID",null);
				Long oldGroupID = oldDObj.containsTable("WorkOrder_Queue")?(Long)oldDObj.getFirstValue("WorkOrder_Queue", "QUEUEID"):null;
				String oldFieldValue = woUtil.resolveColumnValue(bnd,"QUEUEID", oldGroupID.toString(), null);
				sb.append(bnd.getString("sdp.requests.history.modified",new Object[] {xssEncoder.encodeHTML(fieldName),xssEncoder.encodeHTML(oldFieldValue),"None"}));
				sb.append("<br>");
			}
			if (isInsert) {
				String fieldName = RequestHistoryUtils.getInstance().getFieldName(bnd, "QUEUEID",null);
				Long newGroupID = newDObj.containsTable("WorkOrder_Queue")?(Long)newDObj.getFirstValue("WorkOrder_Queue", "QUEUEID"):null;
				String newFieldValue = woUtil.resolveColumnValue(bnd,"QUEUEID", newGroupID.toString(), null);
				sb.append(bnd.getString("sdp.requests.history.modified",new Object[] {xssEncoder.encodeHTML(fieldName),"None",xssEncoder.encodeHTML(newFieldValue)}));
				sb.append("<br>");
			}
			// Status comments and the update reason are appended after the field changes,
			// HTML-encoded.
			if(diffData.get("statusComments") !=null && !"".equals(diffData.get("statusComments").toString())) {
				sb.append(bnd.getString("sdp.request.statusChange.comment")+": "+ xssEncoder.encodeHTML(diffData.get("statusComments").toString()));
				sb.append("<br>");
			}   
			if(diffData.get("updateReason") !=null && !"".equals(diffData.get("updateReason").toString())) {
				sb.append(bnd.getString("sdp.request.edit.reason")+": "+ xssEncoder.encodeHTML(diffData.get("updateReason").toString()));
				sb.append("<br>");
			}   
			diffData.put("UPDATED_REQUEST_PROPERTIES", sb.toString());
			return diffData;
		}catch(Exception e) {
			// On failure the cloned map is returned without UPDATED_REQUEST_PROPERTIES, so callers
			// cannot rely on that key.
			logger.log(Level.INFO,"Exception occured while constructing update diff :::",e);
		}
		return diffData;
	}
	
	public ArrayList<String> getExcludedFieldsInHistory() throws Exception {
		// Columns hidden from every update summary; a new list is built on each call.
		ArrayList<String> excludedFieldsList = new ArrayList<String>();
		//exclusion applicable for both technician and requester
		excludedFieldsList.add("ACTUAL_SLA_RESOLUTION_TIME");
		excludedFieldsList.add("ACTUAL_SLA_RESPONSE_TIME");
		excludedFieldsList.add("LAST_TECH_UPDATE");
		excludedFieldsList.add("REOPENEDTIME");
		excludedFieldsList.add("COMPLETEDTIME");
		excludedFieldsList.add("RESOLVEDTIME");
		excludedFieldsList.add("HASRESOLUTIONATTACHMENT");
		excludedFieldsList.add("ASSIGNEDTIME");
		excludedFieldsList.add("CLOSEACCEPTED");
		excludedFieldsList.add("HASATTACHMENT");
		excludedFieldsList.add("CURRENT_TRANSITION_ID");
		excludedFieldsList.add("RECOMMEND_TEMPLATEID");
		excludedFieldsList.add("TIMESPENTONREQ");
		excludedFieldsList.add("OLAID");
		excludedFieldsList.add("ONHOLDTIME");
		excludedFieldsList.add("TOTALUNASSIGNEDTIME");
		excludedFieldsList.add("AGEAFTERVIOLATION");
		excludedFieldsList.add("AGEAFTERSLARESPONSEVIOLATION");
		return excludedFieldsList;
	}
	
	public ArrayList<String> getExcludedFieldsForRequesters() throws Exception {
		// Additional columns hidden from update summaries shown to requesters.
		ArrayList<String> excludedFieldsList = new ArrayList<String>();
		excludedFieldsList.add("ISFCR");
		excludedFieldsList.add("CLOSURECOMMENTS");
		excludedFieldsList.add("CLOSE_COMMENTS");
		excludedFieldsList.add("CLOSURECODEID");
		excludedFieldsList.add("AUTOCLOSETIME");
		excludedFieldsList.add("OLA_DUETIME");
		excludedFieldsList.add("OLA_STATUS");
		return excludedFieldsList;
	}
	
	public void updateHistoryRowWrtReplyFlow(DataObject historyDO, Long historyOperTime,Boolean isFCRUnmarked, Long woID) throws Exception {
		// Adds an FCR history row only when FCR was unmarked.
		if (isFCRUnmarked) {
			Long userId=SDPAPIUtil.getCurrentUser();
    		Locale locale=ResourcesUtil.getInstance().getLocale(userId);
    		SDResourceBundle bnd = new SDResourceBundle(locale);
    		// The row is credited to the current user when that user is a requester, otherwise to
    		// the system user.
    		Long operationUserId = hdSdUtil.isLoggedInUserRequester() ? userId : hdSdUtil.getSystemUser();
			Row historyRow = WorkOrderAPIUtil.getInstance().createWOHistoryRow(woID, operationUserId, "FCR", historyOperTime, bnd.getString("sdp.requests.viewrequest.fcrunmarked")); // No I18N
			historyDO.addRow(historyRow);
		}
	}
	
	private Boolean skipEmptyUpdates(String oldFieldValue, String newFieldValue,SDResourceBundle bnd) throws Exception {
		// Skips a change when both sides are empty, both are the "none" label, or one is empty and
		// the other is "none". Example: "" to "None" is skipped.
		Boolean canSkip = false;
		canSkip = "".equals(oldFieldValue) && "".equals(newFieldValue);
		canSkip = canSkip || ("".equals(oldFieldValue) && bnd.getString("sdp.admin.requesterDef.none").equals(newFieldValue));  //no i18N
		canSkip = canSkip || ("".equals(newFieldValue) && bnd.getString("sdp.admin.requesterDef.none").equals(oldFieldValue)); //no i18N
		canSkip = canSkip || (bnd.getString("sdp.admin.requesterDef.none").equals(newFieldValue) && bnd.getString("sdp.admin.requesterDef.none").equals(oldFieldValue)); //no i18N
		return canSkip;
	}
	
	public void setPreDefaultValuesForUpdate(WorkOrder newBean,WorkOrder oldBean) throws Exception {
		// Only requester updates by a non-system user get site defaults.
		Boolean isRequester=ServiceDeskUtil.getInstance().getUserTypeFromAPIContext().equals("Requester");
		Boolean isSystemUser=ServiceDeskUtil.getInstance().isSystemUserInAPI();
		if(isRequester && !isSystemUser){ // Requester updation flow
			Long templateSite=getTemplateSite(newBean.getTemplateID());
			Long oboUserID=newBean.getOBOUserId();
			// Defaults apply only when the template has no site.
			if(templateSite==null){ //no template site
				Long requesterSite= ServiceDeskUtil.getInstance().getUserSite(newBean.getRequesterID());
				// -1 means the user has no site and becomes null.
				requesterSite=requesterSite.equals(Long.valueOf(-1))?null:requesterSite;
				// A changed OBO user sets the site to that user's site; an unchanged OBO user
				// leaves the site untouched.
				if(oboUserID !=null){
					if(!oboUserID.equals(oldBean.getOBOUserId())){
						Long oboSiteId=ServiceDeskUtil.getInstance().getUserSite(oboUserID);
						oboSiteId=oboSiteId.equals(Long.valueOf(-1))?null:oboSiteId;
						newBean.setSiteID(oboSiteId);

					}
				}
				else {
					// Without an OBO user, the request takes the requester's site, or null when
					// the requester has none.
					newBean.setSiteID(requesterSite);
				}
			}
		}
	}


}
