/*
 * Decides whether the API caller may act on service-desk requests: fine-grained field changes,
 * updating or reading a given request, request associations, allowed-values lookups and request
 * meta info. Most checks look up roles of the API-context user through ServiceDeskUtil or
 * HdServiceDeskUtil and deny by throwing SDPAPIException, mostly code 4002; authorizeWorkOrder,
 * isAllowedSpecialUpdateOperation and authorizeRequestMetaInfo return booleans instead. The
 * request DataObject loaded by validateAndGetWorkorderDO or getMinimalWorkOrderDO is what
 * checkAuthorizationForUpdate and isAllowedSpecialUpdateOperation read.
 * isAllowedSpecialUpdateOperation can also record a CLOSE convenience operation on the request's
 * transient object.
 */
package com.calvodex.servicedesk.workorder.util;

import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.problem.ProblemManagementUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WOTemplateUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.WorkOrder;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityLocator;
import com.calvodex.sdpod.v3api.handler.APIHandler;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.calvodex.sdpod.v3api.utils.workorder.WOConvenienceOperations;
import com.calvodex.sdpod.v3api.utils.workorder.WorkOrderAPIUtil;
import com.calvodex.sdpod.v3api.workflow.action.InternalAPICallDetail;
import com.calvodex.sdpod.v3api.workflow.util.RequestWorkFlowRuleUtil;
import com.calvodex.sdpod.v3api.workflow.util.lifecycle.RequestLifeCycleUtil;
import com.calvodex.servicedesk.change.auth.AccessTheChange;
import com.calvodex.servicedesk.project.util.ProjectPermissionUtil;
import com.calvodex.servicedesk.utils.ServiceCatalogUtil;
import com.calvodex.servicedesk.v3api.utils.APICodes;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class WorkOrderAuthorizationUtil {
	private static WorkOrderAuthorizationUtil woAuthUtil = null;
	private static Logger logger = Logger.getLogger(WorkOrderAuthorizationUtil.class.getName());

	/**
	 * Holder class that is initialised on the first getInstance call, so the instance is built
	 * once and lazily. An implementation registered under "WORKORDERAUTH_UTIL" takes precedence,
	 * and the base class is the fallback. If the lookup throws, the error is only logged, instance
	 * stays null, and getInstance returns null.
	 */
	private static class ObjectHolder {
		public static WorkOrderAuthorizationUtil instance;

		static {
			try {
				// The returned ServiceDeskUtil instance is discarded; the call only ensures
				// getInstance has run before the registered util class is looked up.
				ServiceDeskUtil.getInstance();
				instance = (WorkOrderAuthorizationUtil) ServiceDeskUtil.getUtilClassInstance("WORKORDERAUTH_UTIL", null);
				if(instance == null) instance = new WorkOrderAuthorizationUtil();
			} catch(Exception e) {
				logger.log(Level.SEVERE, "Unable to instantiate class for WorkOrderAuthorizationUtil:", e);
			}
		}
	}

	public static WorkOrderAuthorizationUtil getInstance() {
		return ObjectHolder.instance;
	}

	/**
	 * Protected so that a registered subclass can be created; callers go through getInstance.
	 */
	protected WorkOrderAuthorizationUtil() {
	}

	/**
	 * Throws FGA_FAILED naming the first field the caller lacks the right to set. Checks run in a
	 * fixed order: resolution, then technician and group, then the due and created times, then
	 * is_fcr. For example, an UPDATE whose differingValues holds "technician" and "due_by_time",
	 * from a user without AssigningTechnician, fails on "technician" before the due-time check is
	 * reached. A null differingValues disables every check that is based on differences.
	 */
	public void validateFGARoles(APIRequest request, WorkOrder woBean, Map<String, FieldDiff> differingValues) throws SDPAPIException, Exception {
		//skipAuth or system user or user is requester, skip the validation
		if((request.requestPolicy != null && request.requestPolicy.skipAuthorization) ||
			ServiceDeskUtil.getInstance().getSystemUser().equals(APIContext.getLoggedInUserId()) ||
			"Requester".equalsIgnoreCase(ServiceDeskUtil.getInstance().getUserType(APIContext.getLoggedInUserId()))) {
			return;
		}
		
		// Setting a resolution on ADD, or changing "content" in any operation, requires
		// ModifyResolution.
		if((((request.operation.equals(EntityOperation.ADD) && woBean.getResolution() != null) ||
			(differingValues != null && differingValues.containsKey("content"))) &&
			!ServiceDeskUtil.getInstance().isUserContainsRoleInAPIContext("ModifyResolution")
			)){
			WorkOrderAPIUtil.getInstance().logWarningMessage(this, "User does not have sufficient privilege to modify resolution");
			throw new SDPAPIException("sdp.common.noprivilege", APICodes.CodeEnum.FGA_FAILED.getCode(), "resolution");
		} else if(( !ServiceDeskUtil.getInstance().isUserContainsRoleInAPIContext("ModifyResolution") &&
				((EntityOperation.ADD.equals(request.operation) && woBean.getResolutionAttachments() != null )||
				(differingValues != null && differingValues.containsKey("resolution_attachments"))||(woBean.getAssociatedSolutionIds() != null)) 
				)){
			// This branch also fires when the bean carries associated solution IDs, whatever the
			// operation is, and reports the same "resolution" field.
			WorkOrderAPIUtil.getInstance().logWarningMessage(this, "User does not have sufficient privilege to modify resolution");
			throw new SDPAPIException("sdp.common.noprivilege", APICodes.CodeEnum.FGA_FAILED.getCode(), "resolution");
		}
		// On ADD the bean fields are tested, and technician is tested before group, so when both
		// are set the error names technician. On other operations only keys that appear in
		// differingValues count.
		if(!ServiceDeskUtil.getInstance().isUserContainsRoleInAPIContext("AssigningTechnician")) {
			if(request.operation.equals(EntityOperation.ADD)) {
				if(woBean.getTechnicianID() != null) {
					WorkOrderAPIUtil.getInstance().logWarningMessage(this, "User does not have sufficient privilege to modify group/technician");
					throw new SDPAPIException("sdp.common.noprivilege", APICodes.CodeEnum.FGA_FAILED.getCode(), "technician");
				} else if(woBean.getGroupID() != null) {
					WorkOrderAPIUtil.getInstance().logWarningMessage(this, "User does not have sufficient privilege to modify group/technician");
					logger.log(Level.SEVERE,"User does not have sufficient privilege to modify group/technician");
					throw new SDPAPIException("sdp.common.noprivilege", APICodes.CodeEnum.FGA_FAILED.getCode(), "group");
				}
			} else if(differingValues != null) {
				if(differingValues.containsKey("technician")) {
					WorkOrderAPIUtil.getInstance().logWarningMessage(this, "User does not have sufficient privilege to modify group/technician");
					throw new SDPAPIException("sdp.common.noprivilege", APICodes.CodeEnum.FGA_FAILED.getCode(), "technician");
				} else if(differingValues.containsKey("group")) {
					WorkOrderAPIUtil.getInstance().logWarningMessage(this, "User does not have sufficient privilege to modify group/technician");
					throw new SDPAPIException("sdp.common.noprivilege", APICodes.CodeEnum.FGA_FAILED.getCode(), "group");
				}
			}
		}
		// Due times and created time can only differ on UPDATE. Any one of them needs
		// ModifyingDueTime, and the first key found in this order is the one reported.
		if(request.operation.equals(EntityOperation.UPDATE) && differingValues != null) {
			if(!ServiceDeskUtil.getInstance().isUserContainsRoleInAPIContext("ModifyingDueTime")) {
				if(differingValues.containsKey("due_by_time")) {
					WorkOrderAPIUtil.getInstance().logWarningMessage(this, "User does not have sufficient privilege to modify dueby time");
					throw new SDPAPIException("sdp.common.noprivilege", APICodes.CodeEnum.FGA_FAILED.getCode(), "due_by_time");
				} else if(differingValues.containsKey("first_response_due_by_time")) {
					WorkOrderAPIUtil.getInstance().logWarningMessage(this, "User does not have sufficient privilege to modify fr dueby time");
					throw new SDPAPIException("sdp.common.noprivilege", APICodes.CodeEnum.FGA_FAILED.getCode(), "first_response_due_by_time");
				} else if(differingValues.containsKey("created_time")) {
					WorkOrderAPIUtil.getInstance().logWarningMessage(this, "User does not have sufficient privilege to modify created time");
					throw new SDPAPIException("sdp.common.noprivilege", APICodes.CodeEnum.FGA_FAILED.getCode(), "created_time");
				}
			}
			// Changing is_fcr is allowed when the user has any one of three rights.
			// EditClosedRequest is checked with isUserContainsRole, not the API-context variant
			// used for the other two.
			if((differingValues.containsKey("is_fcr")) && (!ServiceDeskUtil.getInstance().isUserContainsRoleInAPIContext("ClosingRequest"))
					&& !(ServiceDeskUtil.getInstance().isUserContainsRoleInAPIContext("ResolvingRequest"))
					&&!(ServiceDeskUtil.getInstance().isUserContainsRole("EditClosedRequest"))) {// No I18N
						WorkOrderAPIUtil.getInstance().logWarningMessage(this, "User does not have sufficient privilege to mark/unmark fcr");
						throw new SDPAPIException("sdp.common.noprivilege", APICodes.CodeEnum.FGA_FAILED.getCode(),"is_fcr");// No I18N
					}
		}
	}
	
	/**
	 * Requires a personalityDO that holds WorkOrder and WorkOrderStates rows, such as the one from
	 * getMinimalWorkOrderDO. An active editor may always edit. Otherwise the system user, or a
	 * user whom isUserCanModifyRequest admits, may edit unless the stored status is Closed and
	 * they lack EditClosedRequest. If that fails, requester-only special operations are still
	 * tried before 4002 is thrown.
	 */
	public void checkAuthorizationForUpdate(EntityBeanObject eob, APIRequest apiRequest, DataObject personalityDO) throws Exception {
		Long loggedInUserID = apiRequest.userId;
		Long woID = (Long) personalityDO.getFirstValue("WorkOrder", "WORKORDERID");
        Long statusInDB = (Long) personalityDO.getFirstValue("WorkOrderStates", "STATUSID");
        boolean isActiveEditor = WorkOrderAPIUtil.getInstance().isActiveEditor(personalityDO, loggedInUserID);
        boolean canEditRequest = false;
        if (isActiveEditor) {
            canEditRequest = true;
        }
        else if (HdServiceDeskUtil.getInstance().isSystemUserInAPI() || HdServiceDeskUtil.getInstance().isUserCanModifyRequest(woID, personalityDO)) {
            canEditRequest = true;
            // The Closed-status restriction applies only on this path; an active editor is not
            // subject to it.
            if (HdServiceDeskUtil.getInstance().getStatusID("Closed").equals(statusInDB) && !ServiceDeskUtil.getInstance().isUserContainsRoleInAPIContext("EditClosedRequest")) {
                canEditRequest = false;
            }
        }
        // The && short-circuits, so isAllowedSpecialUpdateOperation runs, along with its side
        // effect of setting CLOSE, only when a regular edit is refused.
        if (!canEditRequest && !isAllowedSpecialUpdateOperation(apiRequest, eob, loggedInUserID, personalityDO)) {                	
            WorkOrderAPIUtil.getInstance().logWarningMessage(this, "You are not allowed to perform update operation.. Edit operation restricted may due to resolved-closed status/approved approval status/editor configured/editing completed attributes");
        	throw new SDPAPIException(4002);
		}
	}
	
	/**
	 * Loads only the ISPARENT column for the system user. It returns false only when the loaded
	 * object is null or lacks WorkOrder; any access or trash failure is thrown, not returned as
	 * false.
	 */
	public boolean authorizeWorkOrder(Long woID, boolean showTrashedRequest) throws Exception {
		DataObject personalityDO = validateAndGetWorkorderDO(woID, showTrashedRequest, true);
		return personalityDO == null || !personalityDO.containsTable("WorkOrder") ? false : true;
	}
	
	/**
	 * Loads the four tables the update checks read: all of WorkOrder, WorkOrder_Queue and
	 * WorkOrderToLifecycle, plus WorkOrderStates without EMAIL_CC. The column names are copied
	 * into a new list before EMAIL_CC is removed, so the table definition's list is not modified.
	 */
	public DataObject getMinimalWorkOrderDO(Long woID) throws Exception {
		DataObject personalityDO = null;
		List<String> colList = new ArrayList<String>(MetaDataUtil.getTableDefinitionByName("WorkOrderStates").getColumnNames()); //No I18N
		colList.remove("EMAIL_CC"); // No I18N
		HashMap<String, List<String>> reqTablesList = new HashMap<String, List<String>>();
		reqTablesList.put("WorkOrder", Arrays.asList(new String[] { "*" })); //No I18N
		reqTablesList.put("WorkOrderStates", colList); //No I18N
		reqTablesList.put("WorkOrder_Queue", Arrays.asList(new String[] { "*" })); //No I18N
		reqTablesList.put("WorkOrderToLifecycle", Arrays.asList(new String[] { "*" })); //No I18N
		personalityDO = WorkOrderUtil.getInstance().getWorkOrderDO(woID, reqTablesList);
		return personalityDO;
	}
	
	/**
	 * The public overload always performs a full load, not the ISPARENT-only authorization load.
	 */
	public DataObject validateAndGetWorkorderDO(Long woID, boolean showTrashedRequest) throws Exception {
		return validateAndGetWorkorderDO(woID, showTrashedRequest, false);
	}
	
	/**
	 * The system user skips the access check and gets either the minimal request object or only
	 * ISPARENT. Any other user goes through checkUserAccessPersmission, and a null result means no
	 * access. Every failure, including the SDPAPIExceptions thrown inside the try, reaches the
	 * catch block and is rethrown there.
	 */
	private DataObject validateAndGetWorkorderDO(Long woID, boolean showTrashedRequest, boolean onlyForAuth) throws Exception {
		DataObject woDO = null;
		try {
			 if(ServiceDeskUtil.getInstance().isSystemUserInAPI()) {
				 if(!onlyForAuth) {
					 woDO = getMinimalWorkOrderDO(woID);
				 } else {
					 HashMap<String, List<String>> reqTablesList = new HashMap<String, List<String>>();
					 reqTablesList.put("WorkOrder", Arrays.asList(new String[] { "ISPARENT" })); //No I18N
					 woDO = WorkOrderUtil.getInstance().getWorkOrderDO(woID, reqTablesList);
				 }
			} else {
				woDO = WorkOrderUtil.getInstance().checkUserAccessPersmission(woID, null, null, null, onlyForAuth);
				if(woDO == null) {
					WorkOrderAPIUtil.getInstance().logWarningMessage(this, "User does not have permission for this Request");
					throw new SDPAPIException(4002);
				}
			}
			if(!showTrashedRequest) {
				// ISPARENT false is treated as a trashed request, which is refused unless
				// showTrashedRequest is set.
				boolean isActiveRequest = (Boolean) woDO.getFirstValue("WorkOrder", "ISPARENT");
				if(!isActiveRequest) {
					logger.log(Level.WARNING, "User cannot perform this operation on trash request(s).");
					throw new SDPAPIException(4002);
				}
			}
			return woDO;
		} catch(Exception e) {
			e.printStackTrace();
			logger.log(Level.WARNING, "Invalid Request ID");
			String errorMessage = e.getMessage();
			if (errorMessage != null && errorMessage.startsWith("NO WORKORDER WITH ID")) {
				throw new SDPAPIException(4001, "id");
			}
			throw new SDPAPIException(4002);
		}
	}
	
	/**
	 * Lets the request's requester or on-behalf-of user, who must not be a technician, perform
	 * limited updates. Close is allowed when the status is Resolved, or when a lifecycle is
	 * attached, the status is not pending, and the lifecycle's next valid nodes include Closed.
	 * The requester close option must also be "true", and no extra keys may be sent.
	 * Cancel-related convenience operations are checked afterwards. Any other caller gets false.
	 */
	public boolean isAllowedSpecialUpdateOperation(APIRequest apiRequest, EntityBeanObject eob, Long loggedInUserID, DataObject currentWOPresonalityDO) throws Exception {
        WorkOrderAPIUtil woAPIUtil = WorkOrderAPIUtil.getInstance();
        if (eob == null) {
            return false;
        }
        // WORKORDERID is read from WorkOrderStates, so the object must contain that table, as
        // getMinimalWorkOrderDO ensures.
        Long woID = (Long) currentWOPresonalityDO.getFirstValue("WorkOrderStates", "WORKORDERID");
        Long currentStatusID = (Long) currentWOPresonalityDO.getFirstValue("WorkOrderStates", "STATUSID");
        Long woRequesterID = (Long) currentWOPresonalityDO.getFirstValue("WorkOrder", "REQUESTERID");
        Long woOBOID = (Long) currentWOPresonalityDO.getFirstValue("WorkOrder", "OBOID");
        boolean isAllowed = false;
        if (loggedInUserID != null && !HdServiceDeskUtil.getInstance().isTechnicianCheck(loggedInUserID) && (loggedInUserID.equals(woRequesterID) || loggedInUserID.equals(woOBOID)) && currentStatusID != null) {
        	Boolean isCloseOperationAllowedForCurrentStatus = HdServiceDeskUtil.getInstance().getStatusID("Resolved").equals(currentStatusID);
        	if(currentWOPresonalityDO.containsTable("WorkOrderToLifecycle") && currentWOPresonalityDO.getFirstValue("WorkOrderToLifecycle", "LIFECYCLEID") != null) {
        		Long templateID = (Long) currentWOPresonalityDO.getFirstValue("WorkOrder", "TEMPLATEID");
	        	// getIsPending returning false is what counts as a completed status here.
	        	Boolean isCurrentStatusCompleted = !HdServiceDeskUtil.getInstance().getIsPending(currentStatusID);
	        	if(isCurrentStatusCompleted) {
	        		// Fetches the full request bean through an internal GET run as the system
	        		// user, not as the caller, so that the lifecycle can compute the next valid
	        		// statuses.
	        		WorkOrder woBean = (WorkOrder) InternalAPICallDetail.InternalAPICallBuilder
																.getBuilderForGetAPI(Entity.getByName("request"), woID)
																	.setUserId(ServiceDeskUtil.getInstance().getSystemUser())
																		.buildAndInvoke().getOutputData();
	        		ArrayList<Long> nextValidStatuses = RequestLifeCycleUtil.getInstance().getNextValidNodes(templateID, currentStatusID, woBean);
	        		if(nextValidStatuses != null && nextValidStatuses.contains(HdServiceDeskUtil.getInstance().getStatusID("Closed"))) {
	        			isCloseOperationAllowedForCurrentStatus = true;
	        		}
	        	}
	        }
            // An empty list would make checkForExtraKeys report no extra keys; it is replaced
            // below whenever closing is allowed.
            ArrayList<String> permissibleKeys = new ArrayList<>();
            if (isCloseOperationAllowedForCurrentStatus && ServiceDeskUtil.getInstance().getReqCloseOption().equalsIgnoreCase("true")) {
                permissibleKeys = WorkOrderAPIUtil.getAllowedKeysForRequesterClose();
                if (checkForExtraKeys(eob, permissibleKeys)) {
                    WorkOrderAPIUtil.getInstance().logWarningMessage(this, "Extra keys present while closing the request. Allowed fields for requester : status,closure_info.requester_ack_comments");
                }
                else {
                    isAllowed = true;
                }
                // CLOSE is recorded even when extra keys have kept isAllowed false. Because CLOSE
                // is not one of the operations accepted below, the result then stays false.
                woAPIUtil.getWOTransientObjFromAPIRequest(apiRequest).setCurrentConvenienceOperation(WOConvenienceOperations.CLOSE);
            }
            WOConvenienceOperations operationName = woAPIUtil.getWOTransientObjFromAPIRequest(apiRequest).getCurrentConvenienceOperation();
            if (operationName != null) {
                // The result is true if the close succeeded, or if the current operation is
                // REQUEST_FOR_CANCEL or REVOKE_CANCEL_REQUESTED. CANCEL counts only when the
                // RequesterFeatures setting AllowToCancelDirectly is "true". For example, a
                // requester sending CANCEL while that setting is "false" and without a close gets
                // false.
                isAllowed = isAllowed || WOConvenienceOperations.REQUEST_FOR_CANCEL.equals(operationName) || WOConvenienceOperations.REVOKE_CANCEL_REQUESTED.equals(operationName) || ((WOConvenienceOperations.CANCEL.equals(operationName) && "true".equalsIgnoreCase(GlobalConfigUtil.getInstance().getGlobalConfigValue("AllowToCancelDirectly", "RequesterFeatures"))));
            }
        }
        return isAllowed;
    }
	
    /**
     * Returns true at the first tracked input key that is not in permissibleKeys. An empty
     * permissible list, or no tracked keys, returns false. For example, permissible [status] with
     * tracked [status, subject] gives true, because of subject.
     */
    public boolean checkForExtraKeys(EntityBeanObject eob, ArrayList<String> permissibleKeys) throws Exception {
        if (permissibleKeys.size() > 0) {
            List<String> trackedJSONKeyList = eob.getTrackedJSONKeys();
            if (trackedJSONKeyList != null && !trackedJSONKeyList.isEmpty()) {
                for (String key : trackedJSONKeyList) {
                    if (!permissibleKeys.contains(key)) {
                        WorkOrderAPIUtil.getInstance().logWarningMessage(this, "Unwanted fields are given in inputJSON for Update.");
                        return true;
                    }
                }
            }
        }
        return false;
    }
	
	/**
	 * ADD and DELETE need write roles; any other operation needs view roles.
	 * request_problem_association adds no role on ADD or DELETE, and request_project_association
	 * adds none on other operations. The role list is enforced only for technicians. After that,
	 * entity rules apply whatever the user type.
	 */
	public void authorizeRequestAssociations(EntityOperation operationName, String entityName, DataObject personalityDO) throws Exception {
		ServiceDeskUtil sdUtil = ServiceDeskUtil.getInstance();
		String utype = sdUtil.getUserTypeFromAPIContext();
		ArrayList<String> roleList = new ArrayList<String>();
		if (EntityOperation.ADD == operationName || EntityOperation.DELETE == operationName) {
			if ("request_initiated_change".equals(entityName) || "request_caused_by_change".equals(entityName)) {
				roleList.add("ModifyChanges");
			} else if ("request_project_association".equals(entityName)) {
				roleList.add("ModifyRequests");
			}
		} else {
			if ("request_initiated_change".equals(entityName) || "request_caused_by_change".equals(entityName)) {
				roleList.add("ViewChanges");
			} else if ("request_problem_association".equals(entityName)) {
				roleList.add("ViewProblems");
			}
		}
		if ("Technician".equals(utype)) {
			for (String role : roleList) {
				if (!sdUtil.isUserContainsRoleInAPIContext(role)) {
					throw new SDPAPIException("api.validation.request.association.unauthorised", 4002);
				}
			}
		}
		if ("request_problem_association".equals(entityName)) {
			// Problem associations are refused for requests whose WorkOrder row has
			// IS_CATALOG_TEMPLATE set to true.
			if ((hasEntity("IS_CATALOG_TEMPLATE", personalityDO, "WorkOrder"))) {
				throw new SDPAPIException("sdp.request.invalidoperation.autherror", 4002);
			}
		} else if ("request_project_association".equals(entityName)) {
			// Project associations need the projects tab to be viewable, and the user must be a
			// technician or a requester with project association shown to requesters.
			if (!(ProjectPermissionUtil.getInstance().isUserAllowedToViewProjectsTab()) || !("Technician".equals(utype) || ("Requester".equals(utype) && sdUtil.showProjAssociationtoRequester()))) {
				throw new SDPAPIException("api.validation.request.association.unauthorised", 4002);
			}
		}
	}
	
	/**
	 * Returns the Boolean value of the named column from the table's first row. The result is
	 * false when the table is absent or the value is null; the cast expects a boolean column.
	 */
	public Boolean hasEntity(String entity, DataObject personalityDO, String tableName) throws Exception {
		Boolean hasEntity = false;
		if (personalityDO.containsTable(tableName)) {
			Row woRow = personalityDO.getRow(tableName);
			if(woRow.get(entity) != null) {
				hasEntity = (Boolean) woRow.get(entity);
			}
		}
		return hasEntity;
	}
	
	/**
	 * Change associations require the user to be associated with the change, and on ADD or DELETE
	 * the change must also not be trashed. Problem associations ask for "edit" permission on ADD
	 * or DELETE and "view" otherwise. Other entity names pass unchecked.
	 */
	public void validateEntityPermissions(String entityName, Long assoID, EntityOperation operation) throws Exception {
		Boolean isPermitted = true; 
		String operationCheck = null;
		Long userID = ServiceDeskUtil.getInstance().getUserIdFromAPIContext();
		if ("request_initiated_change".equals(entityName) || "request_caused_by_change".equals(entityName)) {
			isPermitted = AccessTheChange.getInstance().isUserAssociatedToChange(assoID, userID);
			if (EntityOperation.ADD.equals(operation) || EntityOperation.DELETE.equals(operation)) {
				isPermitted = isPermitted && !AccessTheChange.getInstance().isTrashedChange(assoID);
			}
		} else if ("request_problem_association".equals(entityName)) {
			if (EntityOperation.ADD.equals(operation) || EntityOperation.DELETE.equals(operation)) {
				operationCheck = "edit";
			} else {
				operationCheck = "view";
			}
			if (assoID != null && userID != null && operationCheck != null) {
				isPermitted = ProblemManagementUtil.getInstance().isUserHasSpecificPermission(assoID.toString(), userID.toString(), operationCheck);
			}
		}
		if (!isPermitted) {
			throw new SDPAPIException("api.validation.request.association.unauthorised", 4002);
		}
	}

	/**
	 * Purchase requests and purchase orders are exempt. Any other association type allows only one
	 * existing link, and 4008 is thrown if one is already present. The two change associations
	 * must also point to different changes: the opposite link is looked up with authorization
	 * skipped, and an equal ID gives 4001.
	 */
	public void validateAssociateInput(String urlName, String entityName, Long woID, Long assocID, Boolean skipAuth) throws Exception {
		if (!("purchase_request".equals(urlName) || "purchase_order".equals(urlName))) {
			Long assoID = getReqAssoID(urlName, entityName, woID, skipAuth);
			if (assoID != null) {
				throw new SDPAPIException("sdp.api.request.association.onlyone", new Object[] { urlName }, 4008, new ArrayList());
			} else if ("request_initiated_change".equals(urlName)) {
				Long changeID = getReqAssoID("request_caused_by_change", "request_caused_by_change", woID, true);
				if (assocID != null && assocID.equals(changeID)) {
					throw new SDPAPIException(4001);
				}
			} else if ("request_caused_by_change".equals(urlName)) {
				Long changeID = getReqAssoID("request_initiated_change", "request_initiated_change", woID, true);
				if (assocID != null && assocID.equals(changeID)) {
					throw new SDPAPIException(4001);
				}
			}
		}
	}
	
	/**
	 * Runs an internal GET on /requests/{woId}/{urlName} and takes the first array element under
	 * urlName. It then reads the nested object under "change" for the two change associations, or
	 * under urlName otherwise. For example, {"request_initiated_change":[{"change":{"id":5}}]}
	 * yields 5. It returns null when there is no element or no nested object.
	 */
	private Long getReqAssoID(String urlName, String entity, Long woId, Boolean skipAuth) throws Exception {
		Long assoID = null;
		NavigationInfo navInfo = APIFrameworkUtil.getNavigationInfo("/requests/" + woId + "/" + urlName);
		Entity eref = Entity.getByName(entity);
		APIHandler handler = EntityLocator.getEntityHandler(eref);
		InputData data = new InputData(eref, new JSONObject());
		APIRequest apiRequest = APIRequest.getInstance(data, navInfo, true, EntityOperation.GET);
		apiRequest.requestPolicy.skipAuthorization = skipAuth;
		handler.handleAPICall(apiRequest);
		JSONObject reqAssoEntityJson = apiRequest.result.getResultJSON(EntityOperation.GET);
		JSONArray resultArray = reqAssoEntityJson.optJSONArray(urlName);
		JSONObject result = new JSONObject();
		if (resultArray != null && resultArray.length() > 0) {
			result = resultArray.getJSONObject(0);
		}
		if ("request_initiated_change".equals(urlName) || "request_caused_by_change".equals(urlName)) {
			urlName = "change";
		}
		JSONObject assodetails = result.optJSONObject(urlName);
		if (assodetails != null) {
			// org.json optLong returns 0, not null, when the nested object has no id.
			assoID = assodetails.optLong("id");
		}
		return assoID;
	}
	
	/**
	 * Checks whether the caller may list allowed values for referingField, branching on that
	 * field. The optional "for" value in the input JSON relaxes some filter use cases. Field names
	 * not matched by any branch, other than editor under QUESTION_ALLOWED_VALUES, pass without a
	 * check.
	 */
	public void authorizeAllowedValues(String referingField, String operationKey, APIRequest apiRequest, Long woID, String userType, Boolean authorizeBasicCRUD) throws Exception {
		String forParam = "";
		InputData input_data = apiRequest.inputData;
		if (input_data != null && input_data.getInputJSON() != null && input_data.getInputJSON().has("for")) {
			forParam = input_data.getInputJSON().optString("for");
		}
		// The requester branch applies only when the license is not SCP or the user is not of the
		// sales rep type; otherwise "requester" falls through to the generic branches below.
		// Requester users are refused, except on MSP for the requester field when they hold
		// SDAccountManager.
		if (("requester".equals(referingField) && (!ServiceDeskUtil.isSCPLicense() || !ServiceDeskUtil.getInstance().isSalesRepSDUserType())) || "submitted_by".equals(referingField)) {
			if (("requester".equalsIgnoreCase(userType)) && !(ServiceDeskUtil.isMSPLicense() && "requester".equals(referingField) && ServiceDeskUtil.getInstance().isUserContainsRole("SDAccountManager", apiRequest.userId))) {
				WorkOrderAPIUtil.getInstance().logWarningMessage(this, referingField + " allowed operation is unauthorized");
				throw new SDPAPIException("api.validation.unauthorised", 4002);
			}
		} else if ("on_behalf_of".equals(referingField)) {
			boolean authorizeAllowedValues = true;
			String isOboEnabled = GlobalConfigUtil.getInstance().getGlobalConfigValue("ON_BEHALF_OF_USERFIELD", "RequesterFeatures");
			if(forParam != null && !"".equals(forParam)) {
				// && binds tighter than ||, so "request_filter" skips the check for any user type,
				// while the list and advanced search filters skip it only for technicians.
				if("request_filter".equals(forParam) || ("list_view_filter".equals(forParam) || "advanced_search_filter".equals(forParam)) && "technician".equalsIgnoreCase(userType)) {
					authorizeAllowedValues = false;
				}
			}
			// The check fails when the on-behalf-of feature is not set to "true", or when a
			// technician calls without a convenience operation parameter.
			if(authorizeAllowedValues && (!"true".equals(isOboEnabled) || (apiRequest.convenienceOperationParam == null && "technician".equalsIgnoreCase(userType)))) {
				WorkOrderAPIUtil.getInstance().logWarningMessage(this, referingField + " allowed operation is unauthorized");
				throw new SDPAPIException("api.validation.unauthorised", 4002);
			}
		} else if ("service_sla".equals(referingField)) {
			if (!ServiceCatalogUtil.getInstance().isServiceCatalogModuleEnabled()) {
				WorkOrderAPIUtil.getInstance().logWarningMessage(this, "service catalog module is not enabled in the license");
				throw new SDPAPIException(7001);
			}
		} else if ("closure_code".equals(referingField)) {
			if ("requester".equalsIgnoreCase(userType)) {
				WorkOrderAPIUtil.getInstance().logWarningMessage(this, "Alowed values operation for refer field " + referingField + " is not allowed");
				throw new SDPAPIException(4002);
			}// No I18N
		} else if (!("service_category".equals(referingField) || "template".equals(referingField))) {
			if ("editor".equals(referingField)) {
				if (!ServiceCatalogUtil.getInstance().isServiceCatalogModuleEnabled()) {
					WorkOrderAPIUtil.getInstance().logWarningMessage(this, "service catalog module is not enabled in the license");
					throw new SDPAPIException(7001);
				}
				// A requester must name a template that is available to them and whose field
				// settings mark editor as requester_can_set.
				if ("requester".equalsIgnoreCase(userType)) {
					JSONObject inputData = apiRequest.inputData.getInputJSON();
					JSONObject templateObj = inputData != null ? inputData.optJSONObject("template") : null;
					if (templateObj == null) {
						WorkOrderAPIUtil.getInstance().logWarningMessage(this, "Template is mandatory for editor allowed values");
						throw new SDPAPIException(4002);
					}
					Long templateId = templateObj.optLong("id");
					if (!(ServiceCatalogUtil.getInstance().checkTemplateAvailability4User(templateId, apiRequest.userId))) {
						throw new SDPAPIException(4002);
					}
					JSONObject fieldsJson = WOTemplateUtil.getInstance().getTemplateFieldsJSON(templateId, operationKey, userType);
					if (!(fieldsJson.optJSONObject("editor").optBoolean("requester_can_set"))) {
						throw new SDPAPIException(4002);
					}
				}
			} else if (WOConvenienceOperations.QUESTION_ALLOWED_VALUES.name().equals(operationKey)) {
				// The parameter is comma separated. The first value is the question ID and the
				// third, if present, is the option ID; the second is not read here. For example,
				// "12,a,34" gives question 12 and option 34.
				String operationParam = apiRequest.convenienceOperationParam;
				String[] paramArray = operationParam.split(",");
				Long questionId = Long.valueOf(paramArray[0]);
				Long optionId = null;
				if (paramArray.length > 2) {
					optionId = Long.valueOf(paramArray[2]);
				}
				// Resolves the template from the search input or from the stored request. The
				// availability check applies only when there is no woID, because that case is
				// treated as ADD.
				Long templateId = authorizeAllowedValuesForFields(apiRequest, woID, (woID != null ? EntityOperation.UPDATE : EntityOperation.ADD));
				if (woID != null) {
					DataObject woDO = validateAndGetWorkorderDO(woID, true);

					if (woDO.containsTable("WorkOrder")) {
						Long requestTemplateId = (Long) woDO.getFirstValue("WorkOrder", "TEMPLATEID");
						// For an existing request, a template other than the request's own must
						// pass isTemplatesAvailable for "service".
						if (templateId != null && !templateId.equals(requestTemplateId) && !(ServiceCatalogUtil.getInstance().isTemplatesAvailable(null, "service", templateId))) {
							WorkOrderAPIUtil.getInstance().logWarningMessage(this, "Alowed values operation for refer field " + operationKey + " is not allowed");
							throw new SDPAPIException(4002);
						}
					}
				}
				Boolean isTemplateField = WorkOrderValidationUtil.getInstance().isTemplateQuestion(templateId, questionId, optionId);
				if (!isTemplateField) {
					WorkOrderAPIUtil.getInstance().logWarningMessage(this, "Alowed values operation for refer field " + operationKey + " is not allowed");
					throw new SDPAPIException(4002);
				}
			}
		} else {
			// Technicians filtering a list view or advanced search skip the role check. Everyone
			// else needs at least one of the four create or modify rights.
			boolean skipAuthorizationForType = false;
			if(("list_view_filter".equals(forParam) || "advanced_search_filter".equals(forParam)) && "technician".equalsIgnoreCase(userType)) {
				skipAuthorizationForType = true;
			}
			if (!skipAuthorizationForType && !ServiceDeskUtil.getInstance().isUserContainsRoleInAPIContext("CreateRequests") 
					&& !ServiceDeskUtil.getInstance().isUserContainsRoleInAPIContext("ModifyRequests")
					&& !ServiceDeskUtil.getInstance().isUserContainsRoleInAPIContext("CreateRequestMaintenances") 
					&& !ServiceDeskUtil.getInstance().isUserContainsRoleInAPIContext("ModifyRequestMaintenances")) {
				WorkOrderAPIUtil.getInstance().logWarningMessage(this, "Alowed values operation for refer field " + referingField + " is not allowed");
				throw new SDPAPIException(4002);
			}
		}
	}

	/**
	 * Uses the value of the first search input named "template", or else the request's stored
	 * TEMPLATEID. With no template, 4002 is thrown. Except on UPDATE, the template must also be
	 * available to the user. A non-numeric search value makes new Long throw
	 * NumberFormatException.
	 */
	public Long authorizeAllowedValuesForFields(APIRequest apiRequest, Long woID, EntityOperation operation) throws Exception {
		Long templateId = null;
		InputData input = apiRequest.inputData;
		if (input != null && input.listInfoObj != null) {
			ListInfo listInfoObj = input.listInfoObj;
			if (listInfoObj.getSearchInput() != null) {
				List<ListInfo.SearchInput> searchInputList = listInfoObj.getSearchInput();
				for (ListInfo.SearchInput searchInput : searchInputList) {
					if ("template".equals(searchInput.getFieldName())) {
						templateId = new Long(searchInput.getFieldValue());
						break;
					}
				}
			}
		}
		if (templateId == null && woID != null) {
			templateId = (Long) WorkOrderUtil.getInstance().getRequestValue("WorkOrder", "TEMPLATEID", woID, "WORKORDERID");
		}
		if (templateId == null) {
			WorkOrderAPIUtil.getInstance().logWarningMessage(this, "Template is mandatory for allowed values for fields API");
			throw new SDPAPIException(4002);
		} else if (!(EntityOperation.UPDATE.equals(operation) || ServiceCatalogUtil.getInstance().checkTemplateAvailability4User(templateId))) {
			WorkOrderAPIUtil.getInstance().logWarningMessage(this, " template : " + templateId + "is out of user scope");
			throw new SDPAPIException(4002);
		}
		return templateId;
	}
	
	/**
	 * Maps the context parameter to a ForEnum. Lifecycle meta info needs RLCConfig, incident rules
	 * need IncidentBusinessRuleConfig, service rules need ServiceRequestConfig, and any other
	 * recognised value needs CommonRequestConfig. With no recognised value, non-technicians are
	 * refused for list and advanced search filters, and everyone else needs ViewRequests.
	 * ViewRequests is looked up for apiRequest.userId, not the API context.
	 */
	public boolean authorizeRequestMetaInfo(APIRequest apiRequest, AuthInfo info) throws Exception {
		String forParam = apiRequest.inputData != null ? apiRequest.inputData.getContextParam() : null;
		RequestWorkFlowRuleUtil.ForEnum forEnum = null;
		if(forParam != null) {
			forEnum = RequestWorkFlowRuleUtil.ForEnum.getValueForString(forParam);
		}
		if(forEnum != null && forEnum.isLifeCycleMetaInfo()) { // No I18N
			return HdServiceDeskUtil.getInstance().isUserContainsRoleInAPIContext("RLCConfig"); // No I18N
		} else if(forEnum != null && forEnum.module.equals("request") && forEnum.udfType.equals("incident")) { // No I18N
			if(HdServiceDeskUtil.getInstance().isUserContainsRoleInAPIContext("IncidentBusinessRuleConfig")) { 
				// Send error only if user is site admin, but not having specific right, else send 200
				if(HdServiceDeskUtil.getInstance().isUserContainsRoleInAPIContext("SDSiteAdmin") && !HdServiceDeskUtil.getInstance().isUserContainsRoleInAPIContext("HelpdeskConfig")) {  // No I18N
					return false;
				}
				return true;
			}
			return false;
		} else if(forEnum != null && forEnum.module.equals("request") && forEnum.udfType.equals("service")) { // No I18N
			return HdServiceDeskUtil.getInstance().isUserContainsRoleInAPIContext("ServiceRequestConfig"); // No I18N
		} else if(forEnum != null) {
			return HdServiceDeskUtil.getInstance().isUserContainsRoleInAPIContext("CommonRequestConfig"); // No I18N
		} else if(("advanced_search_filter".equals(forParam) || "list_view_filter".equals(forParam)) && !HdServiceDeskUtil.getInstance().isTechnicianInAPIContext()) {
			return false;
		} else if(ServiceDeskUtil.getInstance().isUserContainsRole("ViewRequests", apiRequest.userId)) {
			return true;
		}
		return false;
	}

}
