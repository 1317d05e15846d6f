package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.WorkOrder;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.notification.request.RequestNotificationAPIUtil;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.calvodex.sdpod.v3api.utils.workorder.WOConvenienceOpUtil;
import com.calvodex.sdpod.v3api.utils.workorder.WOConvenienceOperations;
import com.calvodex.sdpod.v3api.utils.workorder.WorkOrderAPIUtil;
import com.calvodex.sdpod.v3api.workflow.WorkFlowTransientObject;
import com.calvodex.sdpod.v3api.workflow.util.WorkFlowRuleUtil;
import com.calvodex.servicedesk.lucene.util.LuceneIndexUtil;
import com.calvodex.servicedesk.workorder.util.WorkOrderAuthorizationUtil;
import com.calvodex.servicedesk.workorder.util.WorkOrderTransientObject;

import java.util.ArrayList;
import java.util.Optional;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Request (work order) handler. It adds read marking, recent-item tracking, the running of pending
 * transaction-failure callbacks and the routing of request convenience operations around the
 * default entity handling.
 */
public class WorkOrderHandler extends DefaultEntityHandler{

    private static Logger logger = Logger.getLogger(WorkOrderHandler.class.getName());

    public WorkOrderHandler(Entity entity) {
        super(entity);
    }
    
    
    @Override
	public APIResult getEntity(Long id, APIRequest apiRequest) {
		// The base lookup runs first because it fills apiRequest.er. Everything after it is
		// best-effort, and its failures are logged without changing the returned result.
		APIResult apiResult = super.getEntity(id, apiRequest);
		try {
			Long userID = apiRequest.userId;
			// The system user's own fetches are never marked read and never added to recent items.
			if (userID != null && !HdServiceDeskUtil.getInstance().getSystemUser().equals(userID)
					&& apiRequest.er.getData() != null) {
				WorkOrder woBean = (WorkOrder) apiRequest.er.getData();
				WorkOrderAPIUtil.getInstance().markIsRead(woBean, userID, apiRequest);
				WorkOrderTransientObject woTransObj = WorkOrderAPIUtil.getInstance().getWOTransientObjFromAPIRequest(apiRequest);
				if(woTransObj != null && id != null) {
					Boolean recentItemsEnabled = woTransObj.getIsAddRecentItemsEnabled();
					Boolean isFromApproval = woTransObj.getFromApproval();
					// A recent item is added only when the transient object enables it and the
					// fetch does not come from an approval. A null id skips this step.
					if(recentItemsEnabled && !isFromApproval) {
						logger.log(Level.INFO, "Adding recent items enabled in GET API Call");
						HdServiceDeskUtil.getInstance().updateRecentItemsList(id, "Request", userID, null);
						logger.log(Level.INFO, "Recent items updated successfully - API Call");
					}
				}
			}
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Error while doing post GET action");
			e.printStackTrace();
		}
		return  apiResult;
	}

    @Override
    public EntityBeanObject get(APIRequest apiRequest) throws Exception {
        Long currentUserID = apiRequest.userId;
        try
        {
        	// Workflow value fetches run as the system user; the caller's user is restored afterwards.
        	APIRequest currentAPIRequest=APIContext.getAPIRequest(); 
        	if(currentAPIRequest!=null)
        	{
            	WorkFlowTransientObject workFlowTransientObject= WorkFlowRuleUtil.getWorkFlowTransientObjFromAPIRequest(currentAPIRequest);
            	if(workFlowTransientObject.fetchValueForWorkFlow.isPresent())
                {
                    // Only a pending workflow value fetch switches the request to the system user.
                    // Ordinary reads keep the caller's user.
                    apiRequest.userId=ServiceDeskUtil.getInstance().getSystemUser();
                }
        	}	      
	        return  super.get(apiRequest);
        }
        finally
        {
        	// Runs even when super.get throws, so a swap to the system user never outlives this
        	// call.
        	apiRequest.userId=currentUserID;
		}
    }
    
    protected boolean isTrashable() {
        return true;
    }
    
    protected boolean isTrashedInstance(EntityBeanObject ebo){
        if(ebo==null) {
            return false;
        }
        // A bean that carries the is_trashed field answers directly. Otherwise the stored record
        // is checked by id.
        if(ebo.has("is_trashed")){
            return ((WorkOrder) ebo).getIsTrashed();
        } else {
            if(ebo.getId()!=null) {
                try {
                    // checkTrash reports whether the record is active, so the result is negated. A
                    // failed lookup or a missing id counts as not trashed.
                    Boolean isActive = WorkOrderUtil.getInstance().checkTrash(ebo.getId());
                    return !isActive;
                }
                catch(Exception e) {
                    logger.log(Level.SEVERE, "Exception while for isTrashed request");
                    e.printStackTrace();
                    return false;
                }
            }
            return false;
        }
    }
   
    @Override
    public void add(APIRequest apiRequest) {
        super.add(apiRequest);
        
        if(apiRequest.requestPolicy.fromClient) {
            try {
                Long userID = apiRequest.userId;
                if(userID!= null && !HdServiceDeskUtil.getInstance().getSystemUser().equals(userID) && apiRequest.er.getData()!= null) {
                    WorkOrder woBean = (WorkOrder)apiRequest.er.getData();
                    WorkOrderAPIUtil.getInstance().markIsRead(woBean, userID, apiRequest);
                }
            }
            catch(Exception e) {
                logger.log(Level.SEVERE,"Error while doing post GET action");
                e.printStackTrace();
            }
        }
        // A failure callback that workflow rules left pending is applied once after the add, then
        // cleared. Without the clear, a later add, edit or delete on the same request object would
        // run it again.
        WorkFlowRuleUtil.getWorkFlowTransientObjFromAPIRequest(apiRequest).transactionFailureFunction.ifPresent(function-> {
            function.apply(null);
        });
        WorkFlowRuleUtil.getWorkFlowTransientObjFromAPIRequest(apiRequest).transactionFailureFunction = Optional.empty();
        
         // The work order's own pending callback follows the same apply-then-clear rule. Any
         // exception from it is logged and does not fail the add.
         try {
            WorkOrderAPIUtil.getInstance().getWOTransientObjFromAPIRequest(apiRequest).transactionFailureFunction.ifPresent(function-> {
            function.apply(null);
        });
            WorkOrderAPIUtil.getInstance().getWOTransientObjFromAPIRequest(apiRequest).transactionFailureFunction = Optional.empty();
        } catch (Exception ex) {
            logger.log(Level.SEVERE, null, ex);
        }
    
    }
    
    @Override
    public void edit(APIRequest apiRequest) {        
        super.edit(apiRequest);
    	if(apiRequest.requestPolicy.fromClient) {
            try {
                Long userID = apiRequest.userId;
                if(userID!= null && !HdServiceDeskUtil.getInstance().getSystemUser().equals(userID) && apiRequest.er.getData()!= null) {
                    WorkOrder data = (WorkOrder)apiRequest.er.getData();
                }
            }
            catch(Exception e) {
                logger.log(Level.SEVERE,"Error while doing post GET action");
                e.printStackTrace();
            }
        }
    WorkFlowRuleUtil.getWorkFlowTransientObjFromAPIRequest(apiRequest).transactionFailureFunction.ifPresent(function-> {
            function.apply(null);
        });
        WorkFlowRuleUtil.getWorkFlowTransientObjFromAPIRequest(apiRequest).transactionFailureFunction = Optional.empty();
        
         try {
            WorkOrderAPIUtil.getInstance().getWOTransientObjFromAPIRequest(apiRequest).transactionFailureFunction.ifPresent(function-> {
            function.apply(null);
        });
            WorkOrderAPIUtil.getInstance().getWOTransientObjFromAPIRequest(apiRequest).transactionFailureFunction = Optional.empty();
        } catch (Exception ex) {
            logger.log(Level.SEVERE, null, ex);
        }
    }
    
    @Override
    public APIResult delete(APIRequest apiRequest) {        
        APIResult result =  super.delete(apiRequest);
        // Delete flushes only the workflow callback. The work order transient callback is left as
        // it is.
        WorkFlowRuleUtil.getWorkFlowTransientObjFromAPIRequest(apiRequest).transactionFailureFunction.ifPresent(function-> {
            function.apply(null);
        });
        WorkFlowRuleUtil.getWorkFlowTransientObjFromAPIRequest(apiRequest).transactionFailureFunction = Optional.empty();

        return result;
    }

    @Override
    public APIResult handleOperation(APIRequest apiRequest) throws SDPAPIException,Exception {
        APIResult result = null;
        String convenienceOperationName = apiRequest.convenienceOperationName;
        try{
            WOConvenienceOperations reqConvenienceOperation = WOConvenienceOperations.getOperation(convenienceOperationName,apiRequest.convenienceOperationParam,apiRequest.operation);
            if(reqConvenienceOperation != null){
                result = handleRequestConvenienceOperation(reqConvenienceOperation, apiRequest);
            }
            else{
            	// The total-count and export operations validate the list info before the base
            	// handler runs them.
            	if (apiRequest.inputData != null && apiRequest.convenienceOperationName != null
                    && PreDefaultEntityHandler.DefaultOperations.TOTAL_COUNT.equals(PreDefaultEntityHandler.DefaultOperations.getOperation(apiRequest.convenienceOperationName))) {
                	validateAndProcessGetListInfo(getListInfo(apiRequest), apiRequest);
            	} else if(apiRequest.inputData != null && apiRequest.convenienceOperationName != null 
            			&& "export".equalsIgnoreCase(apiRequest.convenienceOperationName)){
            		validateAndProcessGetListInfo(getListInfo(apiRequest), apiRequest);
            		// The export flag is set on the transient object of the context request, not
            		// necessarily on the apiRequest passed in.
            		WorkOrderTransientObject woTransientObj = WorkOrderAPIUtil.getInstance().getWOTransientObjFromAPIRequest(APIContext.getAPIRequest());
            		woTransientObj.setIsExport(true);
            	}
                result = super.handleOperation(apiRequest);
            }
        }catch(Exception e){
            logger.log(Level.SEVERE, e.getMessage(), e);
            // API exceptions pass through unchanged. Any other failure is logged in full and
            // replaced by a generic SDPAPIException(4004).
            if(e instanceof SDPAPIException){
                throw e;
            }
            throw new SDPAPIException(4004);
        }
       
        // The operation's response entity is copied back onto the request for later processing. A
        // null result leaves apiRequest.er as it was.
        if(result != null){
            apiRequest.er = result.er;  
        }
        return result;
    }
   
   
    public APIResult handleRequestConvenienceOperation(WOConvenienceOperations reqConvenienceOperation, APIRequest apiRequest) throws SDPAPIException,Exception{
        Long woID = apiRequest.entityId;
        // This first switch only authorizes. Operations without a case here, such as CLOSE, ASSIGN
        // or TAG, get no check at this point and rely on their util method.
        switch(reqConvenienceOperation){
            case LINK_REQUESTS:
                // Linking and conversations authorize against the work order id. The boolean
                // differs between the two calls.
                WorkOrderAuthorizationUtil.getInstance().authorizeWorkOrder(woID, false);
                break;
            case QUESTION_ALLOWED_VALUES:
                // Allowed-values is the only custom operation that passes true here. The others
                // below pass false.
                AuthInfo info = APIFrameworkUtil.getAuthInfoForCustomOperation(apiRequest.entity, apiRequest.operation, apiRequest.navigationInfo, apiRequest.convenienceOperationName, true);
                if (!isAuthorized(info, null, null, apiRequest)) {
                    throw new SDPAPIException(4002);
                }
                break;
            case MOVE:
                info = APIFrameworkUtil.getAuthInfoForCustomOperation(apiRequest.entity, apiRequest.operation, apiRequest.navigationInfo, apiRequest.convenienceOperationName, false);
                if (!isAuthorized(info, null, null, apiRequest)) {
                    throw new SDPAPIException(4002);
                }
                break;
            case CONVERSATIONS:
            	WorkOrderAuthorizationUtil.getInstance().authorizeWorkOrder(woID,true);
                break;
            case NEWFORM:
            	info = APIFrameworkUtil.getAuthInfoForCustomOperation(apiRequest.entity, apiRequest.operation, apiRequest.navigationInfo, apiRequest.convenienceOperationName, false);
                if (!isAuthorized(info, null, null, apiRequest)) {
                    throw new SDPAPIException(4002);
                }
                break;
            case ASSOCIATE_CHECKLISTS:
                info = APIFrameworkUtil.getAuthInfoForCustomOperation(apiRequest.entity, apiRequest.operation, apiRequest.navigationInfo, apiRequest.convenienceOperationName, false);
                if (!isAuthorized(info, null, null, apiRequest)) {
                    throw new SDPAPIException(4002);
                }
                break;
	     case SUBMIT_FOR_APPROVAL:
	        info = APIFrameworkUtil.getAuthInfoForCustomOperation(apiRequest.entity, apiRequest.operation, apiRequest.navigationInfo, apiRequest.convenienceOperationName, false);
	        if (!isAuthorized(info, null, null, apiRequest)) {
	            throw new SDPAPIException(4002);
	         }
	         break;
	     case GET_APPROVAL_NOTIFICATION_CONTENT:
                info = APIFrameworkUtil.getAuthInfoForCustomOperation(apiRequest.entity, apiRequest.operation, apiRequest.navigationInfo, apiRequest.convenienceOperationName, false);
                if (!isAuthorized(info, null, null, apiRequest)) {
                    throw new SDPAPIException(4002);
                }
                break;
            default:
                break;
        }
        // An empty request bean is the default input. It is replaced only when the input JSON
        // holds a "request" object, so the util methods always see a current bean.
        WorkOrder convenienceInputData = (WorkOrder)EntityBeanObject.getNewBeanObject(Entity.getByName("request"));
        if (apiRequest.inputData.getInputJSON() != null && apiRequest.inputData.getInputJSON().has("request")) {
            convenienceInputData = (WorkOrder)apiRequest.inputData.getBeanObjectInInput();
        }
        apiRequest.inputData.setCurrentBeanObject(convenienceInputData);
        try{
            EntityOperation entityOperation = apiRequest.operation;
            // Dispatch is by entity operation first, then by convenience operation. A pair with no
            // case returns null, and handleOperation then leaves apiRequest.er unchanged.
            switch(entityOperation){

                case ADD:
                    switch(reqConvenienceOperation){
                        case LINK_REQUESTS:
                            return WOConvenienceOpUtil.getInstance().linkRequests(apiRequest);
                        case ASSOCIATE_CHECKLISTS:
                            return WOConvenienceOpUtil.getInstance().associateChecklists(apiRequest);
		        case SUBMIT_FOR_APPROVAL:
		    		return WOConvenienceOpUtil.getInstance().submitForApproval(apiRequest);
                        case RESOLUTIONS:
                            return WOConvenienceOpUtil.getInstance().addResolution(apiRequest);
                        case SEND_FOR_REVIEW:
                            return RequestNotificationAPIUtil.getInstance().sendMailForReview(apiRequest);
                        default:
                            return null;
                    }

                case UPDATE:
                    switch(reqConvenienceOperation){
                        case MOVE:
                            return WOConvenienceOpUtil.getInstance().moveRequests(apiRequest);
                        case CLOSE:
                            return WOConvenienceOpUtil.getInstance().closeRequest(apiRequest);
                        case ASSIGN:
                            return WOConvenienceOpUtil.getInstance().assignRequest(apiRequest);
                        case PICKUP:
                            return WOConvenienceOpUtil.getInstance().pickUpRequest(apiRequest);
                        case MERGE_REQUESTS:
                            return WOConvenienceOpUtil.getInstance().mergeRequests(apiRequest);
                        case TAG:
                            // Only this request's id is re-indexed, and only after the tag was
                            // added. If addRequestTag throws, the index is not touched.
                            APIResult tagResult = WOConvenienceOpUtil.getInstance().addRequestTag(apiRequest);
                            ArrayList<Long> woIds4Tag = new ArrayList<>();
                            woIds4Tag.add(woID);
                            LuceneIndexUtil.getInstance().updateTagIndexRecords(woIds4Tag);
                            return tagResult;
                        case EXECUTE_TRANSITION:
                        	return WOConvenienceOpUtil.getInstance().executeTransition(apiRequest);
                        case CANCEL:
                            return WOConvenienceOpUtil.getInstance().cancelRequest(apiRequest);
                    	case REQUEST_FOR_CANCEL:
                    		return WOConvenienceOpUtil.getInstance().requestForCancellation(apiRequest);
			case REVOKE_CANCEL_REQUESTED:
				return WOConvenienceOpUtil.getInstance().revokeCancelRequested(apiRequest);
                    	case REOPEN:
                    		return WOConvenienceOpUtil.getInstance().reopenRequest(apiRequest);
                        default:
                            return null;
                    }

                case GET:
                    switch(reqConvenienceOperation){
                        case LINK_REQUESTS:
                            return WOConvenienceOpUtil.getInstance().getAllLinkedRequests(apiRequest);
                        case QUESTION_ALLOWED_VALUES:
                            return WOConvenienceOpUtil.getInstance().getQuestionAllowedValues(apiRequest);
                        case CONVERSATIONS:
                            return RequestNotificationAPIUtil.getInstance().getConversationDetails(apiRequest);
                        case NEWFORM:
                        	return WOConvenienceOpUtil.getInstance().getNewFormCombinedResponse(apiRequest);
		        case GET_APPROVAL_NOTIFICATION_CONTENT:
                            return WOConvenienceOpUtil.getInstance().getApprovalNotificationContent(apiRequest);
                        case RESOLUTIONS:
                            return WOConvenienceOpUtil.getInstance().getResolution(apiRequest);
			case STATUS_MANDATORY_FIELDS:
			    return WOConvenienceOpUtil.getInstance().getStatusMandatoryFieldsForRequest(apiRequest);
			case GET_TRANSITIONS:
				return WOConvenienceOpUtil.getInstance().getTransitions(apiRequest);
			case GET_CONNECTED_STATUSES:
				return WOConvenienceOpUtil.getInstance().getConnectedStatuses(apiRequest);
			case GET_SLA_ESCALATIONS:
				return WOConvenienceOpUtil.getInstance().getSLAEscalations(apiRequest);
			case REPLY_TEMPLATES:
			// Reply and notification templates share one handler.
			case NOTIFICATION_TEMPLATES:
				return WOConvenienceOpUtil.getInstance().getReplyOrNotificationContent(apiRequest);
                        case GET_REVIEW_MAIL_CONTENT:
                            return WOConvenienceOpUtil.getInstance().getReviewMailContent(apiRequest);
                        default:
                            return null;
                    }
                case DELETE:
                    switch(reqConvenienceOperation){
                        case LINK_REQUESTS:
                             // Unlinking is the only convenience operation handled under DELETE.
                             APIResult result = WOConvenienceOpUtil.getInstance().unlinkRequests(apiRequest);
                             return result;
                         default:
                            return null;
                     }

                default:
                    return null;
            }
        }catch(Exception e){
            logger.log(Level.SEVERE, e.getMessage(), e);
            if(e instanceof SDPAPIException){
                throw e;
            }
            throw new SDPAPIException(4004);
        }
    }
}
