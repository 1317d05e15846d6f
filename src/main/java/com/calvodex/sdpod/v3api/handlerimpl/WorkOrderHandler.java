/*
 * Specializes the inherited entity handler for the request entity of the v3 API, adding request
 * rules to its generic add, edit, delete, get, list and metadata flow. Authorization,
 * convenience-operation dispatch, dynamic-field discovery, list-query rewriting, history rows and
 * allowed-value criteria are decided here and mostly carried out by request utility classes. One
 * call's state is shared through the WorkOrderTransientObject and WorkFlowTransientObject taken
 * from the APIRequest: list validation records join tables that modifyListQuery builds into a new
 * query, and on mssql that query, its ids and its criteria are saved for converToJSONArray and
 * getTotalCount. After add and edit, pending transaction-failure callbacks are run and cleared.
 */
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
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstructionException;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.iam.xss.IAMEncoder;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.QueryConstructor;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.common.StringUtil;
import com.adventnet.servicedesk.helpdesk.util.ApprovalUtil;
import com.adventnet.servicedesk.query.util.HdSelectQueryUtil;
import com.adventnet.servicedesk.tools.ConnectionUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.RequestDependencyUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.WOTemplateUtil;
import com.calvodex.common.util.CustomModuleConstants;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.mdh.MDHUsers;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.ListResponse;
import com.calvodex.sdpod.v3api.SDPMetaDataUtil;
import com.calvodex.sdpod.v3api.URIParseResult;
import com.calvodex.sdpod.v3api.entity.DynamicField;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.entity.FieldType;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.interfaces.ApiInterfaceUtil;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.rule.Rule;
import com.calvodex.sdpod.v3api.rule.RuleParser;
import com.calvodex.sdpod.v3api.rulevalidator.EntityRuleValidator;
import com.calvodex.sdpod.v3api.utils.DButilities;
import com.calvodex.sdpod.v3api.utils.SpaceUtil;
import com.calvodex.sdpod.v3api.utils.TaskUtil;
import com.calvodex.sdpod.v3api.utils.WorklogUtil;
import com.calvodex.sdpod.v3api.utils.workorder.RequestNotesAPIUtil;
import com.calvodex.sdpod.v3api.utils.workorder.WorkOrderAddAPIUtil;
import com.calvodex.sdpod.v3api.utils.workorder.WorkOrderUpdateAPIUtil;
import com.calvodex.sdpod.v3api.workflow.config.WorkFlowConfig;
import com.calvodex.sdpod.v3api.workflow.util.RequestWorkFlowRuleUtil;
import com.calvodex.sdpod.v3api.workflow.util.WorkFlowHistory;
import com.calvodex.servicedesk.approval.util.MultiLevelApprovalUtil;
import com.calvodex.servicedesk.customfilter.module.RequestFilterImpl;
import com.calvodex.servicedesk.customfilter.util.CustomFilterUtil;
import com.calvodex.servicedesk.mail.bean.RequestMail;
import com.calvodex.servicedesk.purchase.repository.PurchaseRequestRepository;
import com.calvodex.servicedesk.sdpapi.v3.util.links.LinksAPIUtil;
import com.calvodex.servicedesk.utils.ConversationUtil;
import com.calvodex.servicedesk.utils.HdCMDBUtil;
import com.calvodex.servicedesk.utils.ServiceCatalogUtil;
import com.calvodex.servicedesk.utils.TechnicianTimerUtil;
import com.calvodex.servicedesk.utils.WOToPOCommonUtil;
import com.calvodex.servicedesk.utils.WorkOrderToAssetUtil;
import com.calvodex.servicedesk.v3api.utils.APICodes;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import com.calvodex.servicedesk.workorder.approval.util.RequestMLAUtil;
import com.calvodex.servicedesk.workorder.util.WorkOrderValidationUtil;
import com.calvodex.zrmeinteg.recorder.DataRecorder;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.Vector;
import org.apache.commons.lang3.tuple.Pair;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Request handler on top of DefaultEntityHandler; many overrides wrap a call to the inherited hook
 * with request-specific steps before or after it, so the generic behaviour still runs.
 */
public class WorkOrderHandler extends DefaultEntityHandler{

    private static Logger logger = Logger.getLogger(WorkOrderHandler.class.getName());

    /**
     * Binds the handler to the entity it serves; the field lookups below that go through
     * this.entity or entity use it.
     */
    public WorkOrderHandler(Entity entity) {
        super(entity);
    }
    
    
    /**
     * After the inherited fetch, a real user's view of a loaded request is marked read and, when
     * enabled and not reached from an approval, added to that user's recent items. Failures in
     * these follow-up steps are logged and swallowed, so the fetched result is returned either
     * way.
     */
    @Override
	public APIResult getEntity(Long id, APIRequest apiRequest) {
		APIResult apiResult = super.getEntity(id, apiRequest);
		try {
			Long userID = apiRequest.userId;
			// The system user is excluded, so internal fetches neither mark a request read nor
			// touch recent items; apiRequest.er must already hold the WorkOrder bean produced by
			// super.getEntity.
			if (userID != null && !HdServiceDeskUtil.getInstance().getSystemUser().equals(userID)
					&& apiRequest.er.getData() != null) {
				WorkOrder woBean = (WorkOrder) apiRequest.er.getData();
				WorkOrderAPIUtil.getInstance().markIsRead(woBean, userID, apiRequest);
				WorkOrderTransientObject woTransObj = WorkOrderAPIUtil.getInstance().getWOTransientObjFromAPIRequest(apiRequest);
				// Recent items need both the transient flags and a concrete id, because
				// updateRecentItemsList is keyed by the request id.
				if(woTransObj != null && id != null) {
					Boolean recentItemsEnabled = woTransObj.getIsAddRecentItemsEnabled();
					Boolean isFromApproval = woTransObj.getFromApproval();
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

    /**
     * Wraps the inherited get so that a workflow value fetch runs as the system user while every
     * other get runs as the caller.
     */
    @Override
    public EntityBeanObject get(APIRequest apiRequest) throws Exception {
        // Saved before the try so the finally block restores the caller's id even when super.get
        // throws.
        Long currentUserID = apiRequest.userId;
        try
        {
        	// Workflow value fetches run as the system user; the caller's user is restored afterwards.
        	APIRequest currentAPIRequest=APIContext.getAPIRequest(); 
        	// The workflow flag is read from the request held in APIContext, which may be a
        	// different object from the apiRequest argument; with no request in context the
        	// caller's user is kept.
        	if(currentAPIRequest!=null)
        	{
            	WorkFlowTransientObject workFlowTransientObject= WorkFlowRuleUtil.getWorkFlowTransientObjFromAPIRequest(currentAPIRequest);
            	// fetchValueForWorkFlow is an Optional; only its presence matters here, not its
            	// value.
            	if(workFlowTransientObject.fetchValueForWorkFlow.isPresent())
                {
                    apiRequest.userId=ServiceDeskUtil.getInstance().getSystemUser();
                }
        	}	      
	        return  super.get(apiRequest);
        }
        finally
        {
        	apiRequest.userId=currentUserID;
		}
    }
    
    /**
     * Tells the inherited handler that requests support trash and restore; handleTrash,
     * moveToTrash and restoreFromTrash below supply the request behaviour.
     */
    protected boolean isTrashable() {
        return true;
    }
    
    /**
     * Decides trash state from the bean when it carries is_trashed, otherwise from the database by
     * id. checkTrash returns true for an active request, so its result is negated. A null bean, a
     * bean without an id, or a failed lookup all report false, that is, not trashed.
     */
    protected boolean isTrashedInstance(EntityBeanObject ebo){
        if(ebo==null) {
            return false;
        }
        if(ebo.has("is_trashed")){
            return ((WorkOrder) ebo).getIsTrashed();
        } else {
            if(ebo.getId()!=null) {
                try {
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
   
    /**
     * Runs the inherited add, marks the new request read for the client user who created it, then
     * fires any transaction-failure callbacks registered during the add on the workflow and
     * work-order transient objects.
     */
    @Override
    public void add(APIRequest apiRequest) {
        super.add(apiRequest);
        
        // Only calls coming from the client mark the request read; internal adds skip this step.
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
        // The callback receives null and is cleared right after, so a later add, edit or delete on
        // the same APIRequest does not run it a second time.
        WorkFlowRuleUtil.getWorkFlowTransientObjFromAPIRequest(apiRequest).transactionFailureFunction.ifPresent(function-> {
            function.apply(null);
        });
        WorkFlowRuleUtil.getWorkFlowTransientObjFromAPIRequest(apiRequest).transactionFailureFunction = Optional.empty();
        
         // Fetching the work-order transient object can throw, so this step is guarded on its own
         // and a failure is only logged.
         try {
            WorkOrderAPIUtil.getInstance().getWOTransientObjFromAPIRequest(apiRequest).transactionFailureFunction.ifPresent(function-> {
            function.apply(null);
        });
            WorkOrderAPIUtil.getInstance().getWOTransientObjFromAPIRequest(apiRequest).transactionFailureFunction = Optional.empty();
        } catch (Exception ex) {
            logger.log(Level.SEVERE, null, ex);
        }
    
    }
    
    /**
     * Same post-processing as add without the mark-read step: the inherited edit runs first, then
     * both transaction-failure callbacks are fired once and cleared.
     */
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
    
    /**
     * After the inherited delete only the workflow transaction-failure callback is fired and
     * cleared; the work-order one is left as it is.
     */
    @Override
    public APIResult delete(APIRequest apiRequest) {        
        APIResult result =  super.delete(apiRequest);
        WorkFlowRuleUtil.getWorkFlowTransientObjFromAPIRequest(apiRequest).transactionFailureFunction.ifPresent(function-> {
            function.apply(null);
        });
        WorkFlowRuleUtil.getWorkFlowTransientObjFromAPIRequest(apiRequest).transactionFailureFunction = Optional.empty();

        return result;
    }

    /**
     * Routes convenience operations: names known to WOConvenienceOperations go to
     * handleRequestConvenienceOperation, all others to the inherited handler. Total-count and
     * export requests first pass through validateAndProcessGetListInfo, so their join tables and
     * limits are in place before the list query is built.
     */
    @Override
    public APIResult handleOperation(APIRequest apiRequest) throws SDPAPIException,Exception {
        APIResult result = null;
        String convenienceOperationName = apiRequest.convenienceOperationName;
        try{
            // getOperation matches on name, parameter and HTTP operation together; null means the
            // name is not a request-specific operation.
            WOConvenienceOperations reqConvenienceOperation = WOConvenienceOperations.getOperation(convenienceOperationName,apiRequest.convenienceOperationParam,apiRequest.operation);
            if(reqConvenienceOperation != null){
                result = handleRequestConvenienceOperation(reqConvenienceOperation, apiRequest);
            }
            else{
            	if (apiRequest.inputData != null && apiRequest.convenienceOperationName != null
                    && PreDefaultEntityHandler.DefaultOperations.TOTAL_COUNT.equals(PreDefaultEntityHandler.DefaultOperations.getOperation(apiRequest.convenienceOperationName))) {
                	validateAndProcessGetListInfo(getListInfo(apiRequest), apiRequest);
            	} else if(apiRequest.inputData != null && apiRequest.convenienceOperationName != null 
            			&& "export".equalsIgnoreCase(apiRequest.convenienceOperationName)){
            		validateAndProcessGetListInfo(getListInfo(apiRequest), apiRequest);
            		WorkOrderTransientObject woTransientObj = WorkOrderAPIUtil.getInstance().getWOTransientObjFromAPIRequest(APIContext.getAPIRequest());
            		// The export flag makes addSelectColumnsToSelectQuery keep the requested
            		// fields as given and makes modifyListQuery skip the paging range.
            		woTransientObj.setIsExport(true);
            	}
                result = super.handleOperation(apiRequest);
            }
        }catch(Exception e){
            // Any failure that is not already an SDPAPIException is logged and reported as error
            // 4004; SDPAPIExceptions pass through with their own code.
            logger.log(Level.SEVERE, e.getMessage(), e);
            if(e instanceof SDPAPIException){
                throw e;
            }
            throw new SDPAPIException(4004);
        }
       
        // Copies the response back to apiRequest.er so code running after this call sees the same
        // result; a null result leaves er untouched.
        if(result != null){
            apiRequest.er = result.er;  
        }
        return result;
    }
   
   
    /**
     * Works in two stages: a per-operation permission check, then dispatch on the HTTP operation
     * and the convenience operation to the request utilities. A combination that is not listed
     * returns null. The input's "request" object, or an empty request bean when it is absent,
     * becomes the current bean the utilities read.
     */
    public APIResult handleRequestConvenienceOperation(WOConvenienceOperations reqConvenienceOperation, APIRequest apiRequest) throws SDPAPIException,Exception{
        Long woID = apiRequest.entityId;
        switch(reqConvenienceOperation){
            // Link and conversation operations check access to the request itself through
            // authorizeWorkOrder; the second argument is the same flag isAuthorized passes as
            // checkTrashRequests for GET and DELETE.
            case LINK_REQUESTS:
                WorkOrderAuthorizationUtil.getInstance().authorizeWorkOrder(woID, false);
                break;
            case QUESTION_ALLOWED_VALUES:
                // The other guarded operations build auth info for the custom operation; only
                // QUESTION_ALLOWED_VALUES passes true as the last argument, and a denied check
                // raises error 4002.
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
            // Operations without a case here, such as CLOSE, TAG or PICKUP, get no extra check at
            // this stage.
            default:
                break;
        }
        // A fresh request bean keeps getCurrentBeanObject non-null for operations whose body has
        // no "request" key.
        WorkOrder convenienceInputData = (WorkOrder)EntityBeanObject.getNewBeanObject(Entity.getByName("request"));
        if (apiRequest.inputData.getInputJSON() != null && apiRequest.inputData.getInputJSON().has("request")) {
            convenienceInputData = (WorkOrder)apiRequest.inputData.getBeanObjectInInput();
        }
        apiRequest.inputData.setCurrentBeanObject(convenienceInputData);
        try{
            EntityOperation entityOperation = apiRequest.operation;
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
                        // Tagging also refreshes the Lucene tag index for this one request, so tag
                        // searches see the new tag.
                        case TAG:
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
                        // Both FCR operations share one call; the boolean is true for MARK_FCR and
                        // false for UNMARK_FCR.
                        case MARK_FCR:
                        case UNMARK_FCR:
                            return WOConvenienceOpUtil.getInstance().updateFCR(apiRequest, reqConvenienceOperation == WOConvenienceOperations.MARK_FCR);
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
			case NOTIFICATION_TEMPLATES:
				return WOConvenienceOpUtil.getInstance().getReplyOrNotificationContent(apiRequest);
                        case GET_REVIEW_MAIL_CONTENT:
                            return WOConvenienceOpUtil.getInstance().getReviewMailContent(apiRequest);
                        default:
                            return null;
                    }
                // DELETE supports only unlinking requests; every other operation falls to null.
                case DELETE:
                    switch(reqConvenienceOperation){
                        case LINK_REQUESTS:
                             APIResult result = WOConvenienceOpUtil.getInstance().unlinkRequests(apiRequest);
                             return result;
                         default:
                            return null;
                     }

                default:
                    return null;
            }
        }catch(Exception e){
            // Same translation as handleOperation: SDPAPIExceptions keep their code, anything else
            // becomes error 4004.
            logger.log(Level.SEVERE, e.getMessage(), e);
            if(e instanceof SDPAPIException){
                throw e;
            }
            throw new SDPAPIException(4004);
        }
    }

    /**
     * Adds request rules to the inherited role check. Checklist entities are settled first;
     * skipped authorization or a system-user call returns true; a failed inherited check returns
     * false. The operation is then classified by getOperationTypeAndKeyForAuthorization, each
     * class runs its own checks and decides whether the CRUD checks at the end still apply. Most
     * denials throw SDPAPIException 4002 instead of returning false; when nothing throws, the
     * method returns the inherited result, which is true at that point.
     */
    @Override
    public boolean isAuthorized(AuthInfo info, JSONArray definedRoles, EntityBeanObject eob, APIRequest apiRequest) throws Exception {

        logger.log(Level.FINE, "Checking authorization");
        // Checklist entities: access to the parent request is required; on a closed request only
        // GET is allowed without the EditClosedRequest role; UPDATE with ModifyRequests or DELETE
        // with DeleteRequests is granted at once. Any other case continues to the general checks
        // below.
        if (apiRequest.entity.getName().contains("checklist")) {

            // The request id comes from the bean when it has one, else from the URL.
            Long reqId = eob != null && eob.getId() != null ? eob.getId() : apiRequest.entityId;
            if (!WorkOrderAuthorizationUtil.getInstance().authorizeWorkOrder(reqId, false)) {
                WorkOrderAPIUtil.getInstance().logWarningMessage(this, "UPDATE operation is unauthorized");
                throw new SDPAPIException("api.validation.request.operation.update.unauthorised", 4002);
            }
            if (WorkOrderAPIUtil.getInstance().isRequestClosed(reqId) && !apiRequest.operation.equals(EntityOperation.GET) && !ServiceDeskUtil.getInstance().isUserContainsRole("EditClosedRequest", apiRequest.userId)) {
                return false;
            } else if (apiRequest.operation.equals(EntityOperation.UPDATE) && ServiceDeskUtil.getInstance().isUserContainsRole("ModifyRequests", apiRequest.userId)) {
                return true;
            } else if (ServiceDeskUtil.getInstance().isUserContainsRole("DeleteRequests", apiRequest.userId) && apiRequest.operation.equals(EntityOperation.DELETE)) {
                return true;
            }
        }

        // These shortcuts come after the checklist block, so checklist denials above apply even to
        // calls that skip authorization.
        if (apiRequest.requestPolicy.skipAuthorization || HdServiceDeskUtil.getInstance().isSystemUserInAPI()) {
            return true;
        }

        Boolean isAuthorized = super.isAuthorized(info, definedRoles, eob, apiRequest);

        if (!isAuthorized) {
            return false;
        }

        Pair<String, String> opTypeAndKey = getOperationTypeAndKeyForAuthorization(apiRequest, info);
        String operationType = opTypeAndKey.getLeft();
        String operationKey = opTypeAndKey.getRight();
        EntityOperation operation = info.originalEntityOperation;
        // The URL id is used only when the entity itself is request; for other entities woID stays
        // null unless the bean carries an id.
        Long woID = eob != null && eob.getId() != null ? eob.getId() : null;
        if (woID == null && apiRequest.entity.getName().equals("request") && apiRequest.entityId != null) {
            woID = apiRequest.entityId;
        }

        Boolean authorizeCRUDOp = true;
        // Trashed requests are included in the access check only for GET and DELETE.
        Boolean checkTrashRequests = EntityOperation.GET == operation || EntityOperation.DELETE == operation;
        // Users holding any of these configuration roles are not run through
        // authorizeAllowedValues below unless they are site-admin technicians, and they skip the
        // per-field check of ALLOWED_VALUES_FOR_FIELDS.
        ArrayList<String> ruleConfigRoles = new ArrayList<>();
        ruleConfigRoles.add("RLCConfig");
        ruleConfigRoles.add("CommonRequestConfig");
        ruleConfigRoles.add("IncidentBusinessRuleConfig");
        ruleConfigRoles.add("ServiceRequestConfig");
        ruleConfigRoles.add("ServiceLevelAgreementConfig");
        // Allowed-values listing: non-portal users are rejected; the referring field comes from
        // the operation parameter for question allowed values, else from the auth info.
        // authorizeCRUDOp is turned off and re-enabled only for the user-type fields handled
        // below.
        if (PreDefaultEntityHandler.DefaultOperations.ALLOWED_VALUES.name().equals(operationType)) {
            if (!MDHUsers.getInstance().isPortalUser(apiRequest.userId)) {
                WorkOrderAPIUtil.getInstance().logWarningMessage(this, "operation is unauthorized");
                throw new SDPAPIException("api.validation.request.association.unauthorised", 4002);
            }
            String referingField = "";
            String parentEntityName = "";
            if (WOConvenienceOperations.QUESTION_ALLOWED_VALUES.name().equals(operationKey)) {
                referingField = apiRequest.convenienceOperationParam;
            } else {
                referingField = info.referringField.getName();
                parentEntityName = info.parentInfo != null ? info.parentInfo.getParentEntity().getName() : "";
            }
            authorizeCRUDOp = false;

            String[] ruleConfigRolesArr = ruleConfigRoles.toArray(new String[0]);
            if (!HdServiceDeskUtil.getInstance().isUserContainsRole(ruleConfigRolesArr, apiRequest.userId, false) || WorkOrderAPIUtil.getInstance().isSDSiteAdminTech()) {
                WorkOrderAuthorizationUtil.getInstance().authorizeAllowedValues(referingField, operationKey, apiRequest, woID, HdServiceDeskUtil.getInstance().getUserType(apiRequest.userId), authorizeCRUDOp);
            }
            ArrayList<String> requestAssociatedUserEntities = new ArrayList<>();
            requestAssociatedUserEntities.add("technician");
            requestAssociatedUserEntities.add("submitted_by");
            requestAssociatedUserEntities.add("on_behalf_of");
            // For technician, submitted_by and on_behalf_of the parameter is a user id; it must be
            // a valid id under the navigation's parent entity, and the request CRUD check then
            // applies. Long.valueOf throws on a non-numeric parameter.
            if (woID != null && requestAssociatedUserEntities.contains(referingField) && apiRequest.convenienceOperationParam != null) {
                Long userID = Long.valueOf(apiRequest.convenienceOperationParam);
                APIFrameworkUtil.validateURL(apiRequest.navigationInfo, apiRequest.navigationInfo.getParentEntity(), new Long[]{userID});
                authorizeCRUDOp = true;
            }
            // Listing requests as allowed values is valid only under these five association
            // parents; any other parent, or none, is refused.
            if ("request".equals(referingField) && !parentEntityName.equals("problem_request_association")
                    && !parentEntityName.equals("problem_arcrequest_association")
                    && !parentEntityName.equals("request_initiated_change")
                    && !parentEntityName.equals("request_caused_by_change")
                    && !parentEntityName.equals("project_request_association")) {
                WorkOrderAPIUtil.getInstance().logWarningMessage(this, "GET operation is unauthorized");
                throw new SDPAPIException("api.validation.request.operation.get.unauthorised", 4002);
            }

            InputData inputData = apiRequest.inputData;
            if (inputData != null && inputData.getInputJSON() != null) {
                String forParam = inputData.getInputJSON().optString("for", null);
                // The request_share context needs the ShareRequest role in the API context.
                if (forParam != null && "request_share".equals(forParam) && !ServiceDeskUtil.getInstance().isUserContainsRoleInAPIContext("ShareRequest")) {
                    WorkOrderAPIUtil.getInstance().logWarningMessage(this, "User doesn't have permission for the specified context param - request_share");
                    throw new SDPAPIException("api.validation.request.association.unauthorised", 4002);
                }
            }
        } else if (PreDefaultEntityHandler.DefaultOperations.ALLOWED_VALUES_FOR_FIELDS.name().equals(operationType)) {
            // Per-field allowed values: configuration-role holders skip both the per-field check
            // and the CRUD check; others go through authorizeAllowedValuesForFields with the CRUD
            // check still on.
            if (!MDHUsers.getInstance().isPortalUser(apiRequest.userId)) {
                WorkOrderAPIUtil.getInstance().logWarningMessage(this, "operation is unauthorized");
                throw new SDPAPIException("api.validation.request.association.unauthorised", 4002);
            }
            if (HdServiceDeskUtil.getInstance().isUserContainsRole(ruleConfigRoles.toArray(new String[0]), apiRequest.userId, false)) {
                authorizeCRUDOp = false;
            } else {
                WorkOrderAuthorizationUtil.getInstance().authorizeAllowedValuesForFields(apiRequest, woID, operation);
            }
        } else if (("convenience_operation").equals(operationType)) {
            // Convenience operations each decide whether the generic CRUD check still applies;
            // names not handled below keep the default true.
            PreDefaultEntityHandler.DefaultOperations convenienceOp = PreDefaultEntityHandler.DefaultOperations.getOperation(info.operationName);
            // Restore from trash checks access with trashed requests included, since the target
            // sits in trash.
            if (convenienceOp == PreDefaultEntityHandler.DefaultOperations.RESTORE_FROM_TRASH) {
                authorizeCRUDOp = false;
                if (!WorkOrderAuthorizationUtil.getInstance().authorizeWorkOrder(woID, true)) {
                    WorkOrderAPIUtil.getInstance().logWarningMessage(this, "UPDATE operation is unauthorized");
                    throw new SDPAPIException("api.validation.request.operation.update.unauthorised", 4002);
                }
            } else if (convenienceOp == PreDefaultEntityHandler.DefaultOperations.METAINFO) {
                authorizeCRUDOp = false;
                if (!WorkOrderAuthorizationUtil.getInstance().authorizeRequestMetaInfo(apiRequest, info)) {
                    WorkOrderAPIUtil.getInstance().logWarningMessage(this, "GET operation is unauthorized");
                    throw new SDPAPIException("api.validation.request.operation.get.unauthorised", 4002);
                }
            } else if (("move").equals(info.operationName)) {
                authorizeCRUDOp = true;
            } else if ("upload".equals(info.operationName)) {
                // Upload without a request id needs only the ViewRequests role and skips the CRUD
                // check; with an id the CRUD check for that request runs.
                if (woID == null) {
                    if (!ServiceDeskUtil.getInstance().isUserContainsRole("ViewRequests")) {
                        WorkOrderAPIUtil.getInstance().logWarningMessage(this, "upload operation is unauthorized");
                        throw new SDPAPIException("sdp.common.noprivilege", 4002);
                    } else {
                        authorizeCRUDOp = false;
                    }
                } else if (woID != null) {
                    authorizeCRUDOp = true;
                }
            } else if (("associate_checklists").equals(info.operationName)) {
                authorizeCRUDOp = false;
                if (!WorkOrderAuthorizationUtil.getInstance().authorizeWorkOrder(woID, false)) {
                    WorkOrderAPIUtil.getInstance().logWarningMessage(this, "UPDATE operation is unauthorized");
                    throw new SDPAPIException("api.validation.request.operation.update.unauthorised", 4002);
                }

                if (WorkOrderAPIUtil.getInstance().isRequestClosed(woID) && !ServiceDeskUtil.getInstance().isUserContainsRole("EditClosedRequest", apiRequest.userId)) {
                    WorkOrderAPIUtil.getInstance().logWarningMessage(this, "UPDATE operation is unauthorized");
                    throw new SDPAPIException("api.validation.request.operation.update.unauthorised", 4002);
                }
            } else if (("get_approval_notification_content").equals(info.operationName) || ("submit_for_approval").equals(info.operationName)) {
                // Approval notification actions return false when denied and otherwise leave
                // authorizeCRUDOp on.
                if (!RequestMLAUtil.getInstance().authorizeApprNotificationActions(woID)) {
                    return false;
                }
            }
        } else if ("sub_entity".equals(operationType)) {
            // Attachment sub-entities keep the CRUD check on; resolution attachments can not be
            // deleted through this path and raise error 4007.
            if ("attachments".equals(operationKey)) {
                authorizeCRUDOp = true;
            } else if ("resolution_attachments".equals(operationKey)) { // No I18N
                authorizeCRUDOp = true;
                if (EntityOperation.DELETE.equals(apiRequest.operation)) {
                    WorkOrderAPIUtil.getInstance().logWarningMessage(this, "DELETE operation for Resolution attachment is unauthorized");
                    throw new SDPAPIException(4007);
                }
                // In this branch a request_note entity limits the trash-inclusive check to GET.
                if ("sub_entity".equals(operationType)) {
                    Entity subEntity = apiRequest.entity;
                    if ("request_note".equals(subEntity.getName())) { // No I18N
                        authorizeCRUDOp = true;
                        checkTrashRequests = apiRequest.operation == EntityOperation.GET;
                    }
                }
            }
        }
        // A GET of a media reference on a user, technician or request_template field is answered
        // by the image-access check alone, bypassing the CRUD checks.
        if (apiRequest.operation == EntityOperation.GET && info.referringField != null && "media".equals(info.referringField.getRefEntityName()) && ("user".equals(info.referringField.getEntity().getName()) || "technician".equals(info.referringField.getEntity().getName()) || "request_template".equals(info.referringField.getEntity().getName()))) { //No I18N
            return WorkOrderAPIUtil.getInstance().checkReferEntityImageAccess(apiRequest, woID);
        }

        // Generic CRUD checks: ADD needs CreateRequests; list calls need ViewRequests; with a
        // request id, GET needs ViewRequests plus row access, UPDATE needs a visible request
        // DataObject and then checkAuthorizationForUpdate, DELETE needs DeleteRequests plus row
        // access. Without an id, operations that are neither add nor list pass this block
        // unchecked.
        if (authorizeCRUDOp) {
            logger.log(Level.INFO, "Checking authorization of user : {0} for woID : {1}", new Object[]{apiRequest.userId, woID});
            if (EntityOperation.ADD == operation) {
                if (!ServiceDeskUtil.getInstance().isUserContainsRole("CreateRequests", apiRequest.userId)) {
                    WorkOrderAPIUtil.getInstance().logWarningMessage(this, "Add operation is unauthorized");
                    throw new SDPAPIException("api.validation.request.operation.add.unauthorised", 4002);
                }
            } else if (info.isGetList) {
                if (!ServiceDeskUtil.getInstance().isUserContainsRole("ViewRequests", apiRequest.userId)) {
                    WorkOrderAPIUtil.getInstance().logWarningMessage(this, "GET ALL operation/alowed values operation is unauthorized");
                    throw new SDPAPIException("api.validation.request.operation.get.unauthorised", 4002);
                }
            } else if (woID != null) {
                if (EntityOperation.GET == operation) {
                    if (!ServiceDeskUtil.getInstance().isUserContainsRole("ViewRequests", apiRequest.userId)) {
                        WorkOrderAPIUtil.getInstance().logWarningMessage(this, "GET operation is unauthorized");
                        throw new SDPAPIException("api.validation.request.operation.get.unauthorised", 4002);
                    }
                    if (!WorkOrderAuthorizationUtil.getInstance().authorizeWorkOrder(woID, checkTrashRequests)) {
                        WorkOrderAPIUtil.getInstance().logWarningMessage(this, "GET operation is unauthorized");
                        throw new SDPAPIException("api.validation.request.operation.get.unauthorised", 4002);
                    }
                } else if (EntityOperation.UPDATE == operation) {
                    // validateAndGetWorkorderDO returns null when the request is not visible,
                    // which is treated as unauthorized.
                    DataObject personalityDO = WorkOrderAuthorizationUtil.getInstance().validateAndGetWorkorderDO(woID, checkTrashRequests);
                    if (personalityDO == null) {
                        WorkOrderAPIUtil.getInstance().logWarningMessage(this, "UPDATE operation is unauthorized");
                        throw new SDPAPIException("api.validation.request.operation.update.unauthorised", 4002);
                    }
                    WorkOrderAuthorizationUtil.getInstance().checkAuthorizationForUpdate(eob, apiRequest, personalityDO);
                } else if (EntityOperation.DELETE == operation) {
                    if (!ServiceDeskUtil.getInstance().isUserContainsRole("DeleteRequests", apiRequest.userId)) {
                        WorkOrderAPIUtil.getInstance().logWarningMessage(this, "DELETE operation is unauthorized");
                        throw new SDPAPIException("api.validation.request.operation.delete.unauthorised", 4002);
                    }
                    if (!WorkOrderAuthorizationUtil.getInstance().authorizeWorkOrder(woID, checkTrashRequests)) {
                        WorkOrderAPIUtil.getInstance().logWarningMessage(this, "DELETE operation is unauthorized");
                        throw new SDPAPIException("api.validation.request.operation.delete.unauthorised", 4002);
                    }
                }
            }
        }
        return isAuthorized;
    }

    /**
     * Adds a hint for merged requests when the inherited validity check fails.
     */
    @Override
    public boolean isValidEntity(Long[] ids) throws Exception {
        boolean isValid = super.isValidEntity(ids);
        if (isValid) {
            return true;
        }

        // An invalid single id may belong to a request merged into another; report the parent request
        if (ids.length == 1) {
            JSONObject mergedObject = new JSONObject();
            // Example: id 105 merged into 100 raises error 4007 with the payload {"message":
            // <localized text>, "parent_request": {"id": 100}}.
            Long parentWoId = ConversationUtil.getInstance().getParentWoId(new Long(ids[0]));
            if (parentWoId != null) {
                String message = ApiInterfaceUtil.getApiInterfaceImpl().getI18nMsg("sdp.notification.request.merge", new String[]{ids[0].toString(), parentWoId.toString()});
                mergedObject.put("message", message);
                JSONObject parent_request = new JSONObject();
                parent_request.put("id", parentWoId);
                mergedObject.put("parent_request", parent_request);
                throw new SDPAPIException(4007, mergedObject);
            }

        }
        // Several ids, or a single id with no merge parent, simply report invalid.
        return false;
    }

    /**
     * Collects the dynamic-field tables that apply to the current call, loads each table's fields
     * from cache or from ColumnAliases, and merges them in table order; a later table's field
     * replaces an earlier one with the same name. Request-like entities pick tables from the
     * request's old and new templates, other entities with a request in context from the transient
     * object, and a call with no request loads every table.
     */
    @Override
    public Map<String, Field> getDynamicFields(Field udfHolder) throws  Exception {
        logger.log(Level.FINE, "Inside getDynamicFields method");
        Map<String, Field> fields = new LinkedHashMap<String, Field>();
        APIRequest request = APIContext.getAPIRequest();

        String forStr = null;

        ArrayList tableNames = new ArrayList();
        Long tempId = null;

        // request, request_maintenance and udf_field share this branch; the request, multi-field
        // and service catalog tables are always added.
        if(request != null && (request.entity.equals(Entity.getByName("request")) || request.entity.equals(Entity.getByName("request_maintenance")) || request.entity.equals(Entity.getByName("udf_field")))) {
            tableNames.add(MDHSettings.getInstance().getDynamicTableName("WorkOrder_Fields"));
            tableNames.add(MDHSettings.getInstance().getDynamicTableName("WorkOrder_Multi_Fields"));
            tableNames.add(MDHSettings.getInstance().getDynamicTableName("ServiceCatalog_Fields"));
            InputData inputDataObj = request.inputData;
            JSONObject inputJSON = null;
            // For ADD and UPDATE the parsed current bean is preferred; otherwise the raw input
            // under "request" or "request_maintenance" is read.
            if(request.operation.equals(EntityOperation.ADD) || request.operation.equals(EntityOperation.UPDATE)) {
                if(inputDataObj.getCurrentBeanObject() != null) {
                    inputJSON = inputDataObj.getCurrentBeanObject();
                } else {
                    if (inputDataObj.getInputJSON() != null && inputDataObj.getInputJSON().has("request")) {
                        inputJSON = inputDataObj.getInputJSON().getJSONObject("request");
                    } else if (inputDataObj.getInputJSON() != null && inputDataObj.getInputJSON().has("request_maintenance")) {
                        inputJSON = inputDataObj.getInputJSON().getJSONObject("request_maintenance");
                    }
                }
            } else {
                if (inputDataObj.getInputJSON() != null && inputDataObj.getInputJSON().has("request")) {
                    inputJSON = inputDataObj.getInputJSON().getJSONObject("request");
                } else if (inputDataObj.getInputJSON() != null && inputDataObj.getInputJSON().has("request_maintenance")) {
                    inputJSON = inputDataObj.getInputJSON().getJSONObject("request_maintenance");
                }
            }
            WorkOrderTransientObject woTransObj = WorkOrderAPIUtil.getInstance().getWOTransientObjFromAPIRequest(request);

            // Template-driven path: every ADD, and an UPDATE whose input carries a template
            // object.
            if(request.operation.equals(EntityOperation.ADD) || (request.operation.equals(EntityOperation.UPDATE) && inputJSON != null && inputJSON.optJSONObject("template") != null)) {
                /**
                 * On update the template json is present only when the template is changed.
                 * The service table of the old template is then loaded as well.
                */
                try {
                    JSONObject templateJson = inputJSON.optJSONObject("template");
                    String templateName = null;
                    if(templateJson != null) {
                        if(templateJson.has("id")) {
                            tempId = templateJson.optLong("id");
                        }
                        if(templateJson.has("name")) {
                            templateName = templateJson.optString("name");
                        }
                        // A name is looked up only when no usable id is given. Example:
                        // {"name":"Printer"} has no id, so tempId is resolved from the name;
                        // {"id":0,"name":"Printer"} also falls back to the name because 0 counts
                        // as missing.
                        if((tempId == null || tempId.equals(0L)) && (templateName != null)) {
                            tempId = WOTemplateUtil.getInstance().getTemplateId(templateName);
                        }
                    }
                    if(tempId != null) {
                        Row templateRow = ServiceCatalogUtil.getInstance().getTemplateRow(tempId);
                        Boolean isCatalogTemplate = (Boolean) templateRow.get("IS_CATALOG_TEMPLATE");
                        Long serviceId = null;
                        // Only catalog templates contribute a service table, derived from the
                        // template row's PARENT_SERVICE.
                        if (isCatalogTemplate) {
                            serviceId = (Long) templateRow.get("PARENT_SERVICE");
                            tableNames.add(MDHSettings.getInstance().getDynamicTableName(ServiceCatalogUtil.getInstance().getServiceTable(serviceId)));
                        }
                        if(woTransObj != null) {
                            // The template id is stored so later steps of the same call, such as
                            // getSelectQueryForEntityGet and the non-template branch below, reuse
                            // it instead of querying again.
                            woTransObj.setRequestTemplateId(tempId);
                            if(request.operation.equals(EntityOperation.UPDATE) && !request.entity.equals(Entity.getByName("request_maintenance"))) {
                                Long oldTemplateId = woTransObj.getOldRequestTemplateId();
                                // The old template id is looked up once and cached on the
                                // transient object; request_maintenance updates skip this step.
                                if(oldTemplateId == null) {
                                    Long reqId = request.entityId;
                                    if(reqId == null) {
                                        reqId = request.inputData.getCurrentEntityID();
                                    }
                                    if(reqId != null) {
                                        oldTemplateId = WorkOrderUtil.getInstance().getWorkOrderTemplateID(reqId); //get old template id
                                        woTransObj.setOldRequestTemplateId(oldTemplateId);
                                    }
                                }
                                if(oldTemplateId != null) {
                                    Row oldTemplateRow = ServiceCatalogUtil.getInstance().getTemplateRow(oldTemplateId);
                                    if ((Boolean) oldTemplateRow.get("IS_CATALOG_TEMPLATE")) {
                                        Long oldServiceId = (Long) oldTemplateRow.get("PARENT_SERVICE");
                                        // The old service's table is added only when it differs
                                        // from the new one. Example: switching from a template of
                                        // service A to one of service B loads both tables;
                                        // switching within service A loads it once. If the new
                                        // template is not a catalog one, serviceId is null and the
                                        // old catalog service's table is added.
                                        if(!oldServiceId.equals(serviceId)) {
                                            tableNames.add(MDHSettings.getInstance().getDynamicTableName(ServiceCatalogUtil.getInstance().getServiceTable(oldServiceId)));
                                        }
                                    }
                                    woTransObj.setOldRequestTemplateId(oldTemplateId);
                                }
                            }
                        }
                    }
                } catch (Exception ex) {
                    // Failures here are logged; the fields of the tables gathered so far are still
                    // returned.
                    logger.log(Level.SEVERE, ex.getMessage(),ex);
                    ex.printStackTrace();
                }
            } else {
                // Non-template path (GET, other operations, or an update without a template
                // change): the request id and template id are worked out so catalog tables can be
                // added.
                Long reqId = request.entityId;
                if (reqId == null) {
                    reqId = request.inputData.getCurrentEntityID(); //getting entity id from input json
                }
                //for udf_field requests the request id is taken from the parent in the navigation info
                if (request.entity.equals(Entity.getByName("udf_field")) && request.navigationInfo.getParentId() != null){
                    reqId = request.navigationInfo.getParentId();
                }

                //reuse the template id already stored on the transient object
                if (tempId == null && woTransObj != null) {
                    tempId = woTransObj.getRequestTemplateId();
                }

                // The template id is read from the database only when neither input nor transient
                // object supplied one; request_maintenance reads TEMPLATEID from the SWorkOrder
                // table, other entities use getWorkOrderTemplateID.
                if (reqId != null && tempId == null) {
                    if (udfHolder.getEntity().getName().equals("request_maintenance")) {
                        tempId = (Long) WorkOrderUtil.getInstance().getRequestValue("SWorkOrder", "TEMPLATEID", reqId, "WORKORDERID");
                    }
                    else {
                        tempId = WorkOrderUtil.getInstance().getWorkOrderTemplateID(reqId);
                    }
                    if(woTransObj != null) {
                        woTransObj.setRequestTemplateId(tempId);
                    }

                }

                // Without a stored or stored-by-id template, convenience operations can name one:
                // METAINFO through its "template" input or, with no template, by loading every
                // service table for permitted "for" values; ALLOWED_VALUES_FOR_FIELDS through the
                // first "template" search input.
                if (tempId == null && request.convenienceOperationName!= null) {
                    //template meta info
                    PreDefaultEntityHandler.DefaultOperations convenienceOp = PreDefaultEntityHandler.DefaultOperations.getOperation(request.convenienceOperationName);
                    if (convenienceOp == PreDefaultEntityHandler.DefaultOperations.METAINFO) {

                        InputData inputData = request.inputData;
                        JSONObject inputJson = inputData.getInputJSON();
                        if (inputJson != null) {
                            final JSONObject template = inputJson.optJSONObject("template");
                            forStr = inputJson.optString("for");
                            if (template != null) {
                                tempId = template.optLong("id");
                            } else if(ServiceCatalogUtil.getInstance().isServiceCatalogModuleEnabled() && WorkOrderAPIUtil.getAllowedRulesToLoadServiceUDF().contains(forStr)) {
                                tableNames.add(MDHSettings.getInstance().getDynamicTableName("ServiceCatalog_Fields"));
                                tableNames.addAll(ServiceCatalogUtil.getInstance().getAllServiceTablesUsingMDHSettings());
                            }
                        }

                    } else if (convenienceOp == PreDefaultEntityHandler.DefaultOperations.ALLOWED_VALUES_FOR_FIELDS ) {
                        InputData input = request.inputData;
                        if (input != null && input.listInfoObj != null) {
                            ListInfo listInfoObj = input.listInfoObj;
                            if (listInfoObj.getSearchInput() != null) {
                                Iterator iterator = listInfoObj.getSearchInput().iterator();
                                while (iterator.hasNext()) {
                                    ListInfo.SearchInput searchInput = (ListInfo.SearchInput) iterator.next();
                                    if ("template".equals(searchInput.getFieldName())) {
                                        // The search value is parsed as a Long, so a non-numeric
                                        // template value throws here.
                                        tempId = new Long(searchInput.getFieldValue());
                                        break;
                                    }
                                }
                            }
                        }
                    }

                }

                // A catalog template adds the service catalog table and its service's table; a
                // missing template row adds nothing.
                if(tempId != null) {
                    Row templateRow = ServiceCatalogUtil.getInstance().getTemplateRow(tempId);
                    if (templateRow != null) {
                        Boolean isCatalogTemplate = (Boolean) templateRow.get("IS_CATALOG_TEMPLATE");
                        if (isCatalogTemplate) {
                            tableNames.add(MDHSettings.getInstance().getDynamicTableName("ServiceCatalog_Fields"));
                            Long serviceId = (Long) templateRow.get("PARENT_SERVICE");
                            tableNames.add(MDHSettings.getInstance().getDynamicTableName(ServiceCatalogUtil.getInstance().getServiceTable(serviceId)));
                        }
                    }
                }

            }

            // A load-for value of "service", set for example by getFieldsFromSearchCriteria, adds
            // every service table whatever the template.
            if (woTransObj != null && "service".equals(woTransObj.getLoadUdfFor())) {
                tableNames.add(MDHSettings.getInstance().getDynamicTableName("ServiceCatalog_Fields"));
                tableNames.addAll(ServiceCatalogUtil.getInstance().getAllServiceTablesUsingMDHSettings());
            }

        } else if(request != null) {
            // Other entities with a request in context get the request tables, plus the service
            // tables when service loading is asked for or the entity is list_view_filter.
            WorkOrderTransientObject woTransObj = WorkOrderAPIUtil.getInstance().getWOTransientObjFromAPIRequest(request);
            tableNames.add(MDHSettings.getInstance().getDynamicTableName("WorkOrder_Fields"));
            tableNames.add(MDHSettings.getInstance().getDynamicTableName("WorkOrder_Multi_Fields"));
            if ("service".equals(woTransObj.getLoadUdfFor()) || request.entity.equals(Entity.getByName("list_view_filter"))) {
                tableNames.add(MDHSettings.getInstance().getDynamicTableName("ServiceCatalog_Fields"));
                tableNames.addAll(ServiceCatalogUtil.getInstance().getAllServiceTablesUsingMDHSettings());
            }
        } else {
            // With no API request every request and service table is loaded.
            tableNames.add(MDHSettings.getInstance().getDynamicTableName("WorkOrder_Fields"));
            tableNames.add(MDHSettings.getInstance().getDynamicTableName("ServiceCatalog_Fields"));
            tableNames.add(MDHSettings.getInstance().getDynamicTableName("WorkOrder_Multi_Fields"));
            tableNames.addAll(ServiceCatalogUtil.getInstance().getAllServiceTablesUsingMDHSettings());
        }
        // A table named twice, such as ServiceCatalog_Fields from the base list and again for a
        // catalog template, is loaded twice but yields the same keys, so the merged map is
        // unchanged.
        for (int i = 0; i < tableNames.size(); i++) {
            LinkedHashMap dynamicFields;
            String tableName = (String) tableNames.get(i);
            String cacheKey;
            // request_maintenance keeps its own cache entry because getDynamicFieldsForTable
            // prefixes its relational mappings with "S"; for table T the keys are
            // "Schedule_DynamicFields_T" and "DynamicFields_T".
            if(udfHolder.getEntity().getName().equals("request_maintenance")){
                cacheKey = "Schedule_DynamicFields_"+tableName;
            }
            else {
                cacheKey = "DynamicFields_" + tableName;
            }

            dynamicFields = (LinkedHashMap) ApiInterfaceUtil.getApiInterfaceImpl().getFromDOCache(cacheKey, null);
            if(dynamicFields == null) {
                dynamicFields = getDynamicFieldsForTable(udfHolder, tableName);
                ArrayList tableList = new ArrayList();
                tableList.add("ColumnAliases");
                // The cached map is registered with ColumnAliases as its table list, tying the
                // entry to the table it was built from.
                ApiInterfaceUtil.getApiInterfaceImpl().addToCache(cacheKey, dynamicFields, null, tableList);
            }
            fields.putAll(dynamicFields);
        }
        /**
         * template specific fields are included after all fields are loaded.
         */
        if (tempId != null && request != null && request.convenienceOperationName != null) {
            // Template-specific fields are added only for ALLOWED_VALUES_FOR_FIELDS, or for
            // METAINFO with for=requestproperties; both ask getAllowedTemplateUDF for the
            // template's "add" fields as seen by the logged-in user.
            PreDefaultEntityHandler.DefaultOperations convenienceOp = PreDefaultEntityHandler.DefaultOperations.getOperation(request.convenienceOperationName);
            if (convenienceOp == PreDefaultEntityHandler.DefaultOperations.ALLOWED_VALUES_FOR_FIELDS) {
                WorkOrderAPIUtil.getInstance().getAllowedTemplateUDF(tempId, fields, "add", APIContext.getLoggedInUserId());
            } else if (convenienceOp == PreDefaultEntityHandler.DefaultOperations.METAINFO && forStr != null && forStr.equalsIgnoreCase("requestproperties")) {
                WorkOrderAPIUtil.getInstance().getAllowedTemplateUDF(tempId, fields, "add", APIContext.getLoggedInUserId());
            }
        }

        return fields;
    }

    /**
     * Shapes the DataObject built by the inherited conversion for a new request before handing it
     * to the add utility.
     */
    @Override
    protected DataObject convertToDO(APIRequest apiRequest) throws Exception {

        WorkOrder woBean = (WorkOrder) apiRequest.inputData.getCurrentBeanObject();
        DataObject woDO = super.convertToDO(apiRequest);

        // Changing DO value for create
        woDO.getRow("WorkOrderStates");
        woDO.getRow("WorkOrder");

        // A queue row with a null QUEUEID is removed, so no empty group row is inserted.
        Row queueRow = woDO.getRow("WorkOrder_Queue");
        if (queueRow != null) {
            Long queueID = (Long) queueRow.get("QUEUEID");
            if (queueID == null) {
                woDO.deleteRow(queueRow);
            }
        }

        Row requestResolutionRow = woDO.getRow("RequestResolution");
        if (requestResolutionRow != null) {
            String resolution = (String)requestResolutionRow.get("RESOLUTION");
            // null, the empty string, or markup that isHtmlAreaEmpty judges empty all count as no
            // resolution; the resolver rows are removed with it.
            if(resolution == null || resolution.equals("") || StringUtil.getInstance().isHtmlAreaEmpty(resolution))
            {
                woDO.deleteRow(requestResolutionRow);
                woDO.deleteRows("RequestResolver", (Criteria) null); // delete the resolver entry also when the resolution is empty
            }
        }
        // Clears LINKEDWORKORDERID in the new request's states row before the add utility runs.
        woDO.set("WorkOrderStates", "LINKEDWORKORDERID", null); //No I18N

        // Request-specific add handling runs last, on the cleaned DataObject.
        WorkOrderAddAPIUtil.getInstance().invokeAddRequestDOHandling(apiRequest, woBean, woDO);

        logger.log(Level.FINE, "WODO after changes : {0}", woDO);
        return woDO;
    }

    /**
     * Keeps a clone of the stored DataObject on the transient object before the inherited edit
     * changes woDO, then applies request-specific update handling to the changed DataObject. Later
     * steps of the same call can read the pre-edit state from the transient object.
     */
    @Override
    protected void updateDOForEdit(APIRequest apiRequest, DataObject woDO) throws Exception{
        WorkOrder woNewBean = (WorkOrder) apiRequest.inputData.getCurrentBeanObject();
        WorkOrderTransientObject woTransObj = WorkOrderAPIUtil.getInstance().getWOTransientObjFromAPIRequest(apiRequest);
        woTransObj.setOldDataObject((DataObject) woDO.clone());
        super.updateDOForEdit(apiRequest, woDO); //the unchanged DO is cloned before calling super
        WorkOrderUpdateAPIUtil.getInstance().invokeUpdateRequestDOHandling(apiRequest, woNewBean, woDO);
    }

    /**
     * Permanently deletes one request, cleaning up its related data before the inherited delete
     * removes the rows. Order: delete log and link updates, trash check, CMDB values, trash
     * history, purchase-request history, counters, on-hold schedule, dependency group, timers,
     * inline images, history diff files, recent items, notification text, then the inherited
     * delete and the deletion record.
     */
    @Override
    protected void handleDelete(DataObject entityDO, APIRequest apiRequest, EntityBeanObject entityJSON) throws DataAccessException, Exception {

        Long woID = apiRequest.inputData.getCurrentEntityID();
        WorkOrderTransientObject woTransObj = WorkOrderAPIUtil.getInstance().getWOTransientObjFromAPIRequest(apiRequest);
        Boolean isInternalDirectDelete = woTransObj.getIsInternalScheduleDirectDelete();
        Long userid =  HdServiceDeskUtil.getInstance().getUserIdFromAPIContext();
        String userName = null;

        // Without a user in the API context the action is attributed to the system user under the
        // name "System".
        if(userid == null) {
            userid = ServiceDeskUtil.getInstance().getSystemUser();
            userName = "System";
        } else {
            userName = HdServiceDeskUtil.getInstance().getUserNameFromAPIContext();
        }

        WorkOrderUtil.getInstance().logDelete(new Long[]{woID}, userName);
        WorkOrderUtil.getInstance().updateLinkInfoOnDelete(new Long[]{woID},userid);

        boolean hasDepedendency=false;
        Row row = entityDO.getRow("WorkOrder");
        if(row!=null){
            hasDepedendency=(Boolean)row.get("HASDEPENDENCY");

            // ISPARENT true marks a request outside trash (getCriteriaForTrashFilter selects
            // trashed ones with ISPARENT false), so deleting it is refused with error 4017 unless
            // the transient object marks an internal direct schedule delete.
            boolean isActive=(Boolean) row.get("ISPARENT");
            if(!isInternalDirectDelete && isActive) {
                throw new SDPAPIException(4017);
            }
        }

        Long statusID = null;
        Long assetID = null;
        Long serviceID = null;

        Boolean isCMDBEnabled = HdServiceDeskUtil.getInstance().isCMDBEnabled();
        DataObject dobj = null;

        // Status, asset and service ids are read up front, while the DataObject still holds the
        // rows.
        if(isCMDBEnabled) {
            Row woRow = entityDO.getRow("WorkOrder");
            Row wosRow = entityDO.getRow("WorkOrderStates");
            statusID = (Long) wosRow.get("STATUSID");
            assetID = (Long) woRow.get("ASSETID");
            serviceID = (Long) woRow.get("SERVICEID");
        }

        WorkOrderUtil.getInstance().removeTrashHistory(woID);

        Long[] prIds = new PurchaseRequestRepository().getAssociatedPurchaseRequests(woID);
        // Each purchase request tied to this request gets a REMOVE_PERMANENTLY history event
        // naming this request.
        for (Long prId : prIds) {
            WOToPOCommonUtil.getInstance().addEventToPRHistory(prId, "REMOVE_PERMANENTLY", "SERVICEREQUESTID", woID);
        }

        // Counters are decremented only for a request whose status is pending: the service counter
        // by service id, and the CI counter for the CIs linked through its assets.
        if(isCMDBEnabled) {
            if(statusID != null && HdServiceDeskUtil.getInstance().getIsPending(statusID)) {
                if(serviceID != null) {
                    logger.log(Level.FINE,"Decrementing the counter as request is getting deleted");
                    HdCMDBUtil.getInstance().decrementCount(serviceID, "Request", "service");
                }
                if (assetID != null) {
                    logger.log(Level.FINE,"Decrementing the counter as request is getting deleted");
                    HdCMDBUtil.getInstance().decrementCount(WorkOrderToAssetUtil.getInstance().getAssociatedCIIDsFromAssets(woID), "Request");
                }
            }
        }


        WorkOrderUtil.getInstance().removeOnHoldSchedule(woID);
        if(hasDepedendency){
            RequestDependencyUtil.getInstance().deleteRequestInDependencyGroup(woID);
        }

        TechnicianTimerUtil.getInstance().deleteTimerEntriesForRequest(woID);
        WorkOrderUtil.getInstance().deleteWOInlineImgs(woID); //delete the request's inline images
        RequestNotesAPIUtil.getInstance().deleteWoNotesInlineImages(woID, "WorkOrderNotes");
        WorkOrderUtil.getInstance().deleteHistoryDiffFiles(woID, false, "Request");
        WorkOrderUtil.getInstance().deleteHistoryDiffFiles(woID, false, "Resolution");
        ServiceDeskUtil.getInstance().deleteRecentItems(woID, ServiceDeskUtil.getInstance().getUserIdFromAPIContext() , "Request");
        WorkOrderUtil.getInstance().handleOldNotificationDesc(woID);

        // The inherited delete runs after all request-specific clean-up.
        super.handleDelete(entityDO, apiRequest, entityJSON);

        // Record the deleted request for the reports integration
        try {
            // A recording failure is logged only; the delete itself has already completed.
            DataRecorder.getInstance().recordingDeletedEntity(new Long[]{woID},  "Request");
        } catch(Exception e) {
            e.printStackTrace();
            logger.log(Level.SEVERE,"Exception in recording deleted entity for zoho reports integration");
        }
    }

    /**
     * Lists sub-entity fields whose content is saved as an attachment; for requests only the
     * notifications field. The list is empty when no API request is in context.
     */
    public List<Field> getSubEntitiesWithSaveAsAttachment() {
        ArrayList<Field> subEntitiesField = new ArrayList<>();
        APIRequest apiRequest = APIContext.getAPIRequest();
        if(apiRequest != null) {
            Entity entity = apiRequest.entity;
            Field notificationField = entity.getFieldByName("notifications");
            subEntitiesField.add(notificationField);
        }
        return subEntitiesField;
    }

    /**
     * Bulk options for trash/restore from trash the request.
     * @throws Exception
     */
    @Override
    protected void handleTrash(Map<Long, Pair<EntityBeanObject, DataObject>> entityData, Map<Long, EntityMessages> entitymesages, APIRequest apiRequest, boolean moveToTrash) throws Exception {



        Long userID = apiRequest.userId;
        int userTypeInt = HdServiceDeskUtil.getInstance().isTechnicianCheck(userID) ? 1 : 2;

        // Bulk trash and restore are chosen by the convenience operation name; other names leave
        // the entities untouched here. The message map is passed along to the util with the entity
        // data.
        PreDefaultEntityHandler.DefaultOperations convenienceOp = PreDefaultEntityHandler.DefaultOperations.getOperation(apiRequest.convenienceOperationName);
        if (convenienceOp == PreDefaultEntityHandler.DefaultOperations.MOVE_TO_TRASH) {
            WOConvenienceOpUtil.getInstance().moveToTrash(entityData, entitymesages);
        } else if (convenienceOp == PreDefaultEntityHandler.DefaultOperations.RESTORE_FROM_TRASH) {
            WOConvenienceOpUtil.getInstance().restoreFromTrash(entityData, entitymesages);
        }
    }

    /**
     * After the inherited trash move, internal fields are stripped from the response for this
     * entity.
     */
    @Override
    protected void moveToTrash(APIRequest request) {
        super.moveToTrash(request);
        request.er.removeInternalFields(request.entity);
    }

    /**
     * Same clean-up of internal fields after a restore.
     */
    @Override
    protected void restoreFromTrash(APIRequest request) {
        super.restoreFromTrash(request);
        request.er.removeInternalFields(request.entity);

    }

    /**
     * Swaps the input's required-field list for a filtered and extended one while the inherited
     * method adds select columns, then restores the caller's list. Export calls and calls without
     * required fields use the input unchanged.
     */
    @Override
    protected void addSelectColumnsToSelectQuery(SelectQuery query, ListInfo input) throws Exception {
        List<String> requiredFields = null;
        WorkOrderTransientObject woTransientObj = WorkOrderAPIUtil.getInstance()
            .getWOTransientObjFromAPIRequest(APIContext.getAPIRequest());
        if(input.getRequiredFields() != null) {
            requiredFields = input.getRequiredFields();
        }
        if(!woTransientObj.getIsExport() && requiredFields != null) {
            List<String> modifiedRequiredFields = new ArrayList<>();
            //Handling default fields
            if(requiredFields != null && !requiredFields.isEmpty()) {
                // Non-empty list: UDF names are kept, other names only when their first path
                // segment is a request field; status and template are then added if missing.
                // Example: ["subject","foo.bar","udf_sline_1"] becomes
                // ["subject","udf_sline_1","status","template"] when subject is a request field
                // and foo is not.
                for(String fieldName : requiredFields) {
                    if(fieldName.startsWith("udf_")) {
                        modifiedRequiredFields.add(fieldName);
                    }
                    else {
                        String fNames[] = fieldName.split("\\.");
                        Field field = EntityFields.getFieldByName(entity, fNames[0]);
                        if(field == null)
                        {
                            continue;
                        }
                        modifiedRequiredFields.add(fieldName);
                    }
                }
                if(modifiedRequiredFields.contains("status") == false) {
                    modifiedRequiredFields.add("status");
                }
                if(modifiedRequiredFields.contains("template") == false) {
                    modifiedRequiredFields.add("template");
                }
            }
            else if(requiredFields != null && requiredFields.isEmpty()) {
                // An empty list stands for the entity's default list-view fields.
                modifiedRequiredFields = new ArrayList<>();
                List<Field> entityFields = EntityFields.getFields(entity);
                for (Field field : entityFields) {
                    if(field.isDefaultFieldInListView()) {
                        modifiedRequiredFields.add(field.getName());
                    }
                }
            }

            // Selecting cancel_requested_is_pending also selects status and cancel_requested;
            // selecting is_editing_completed also selects editing_status.
            if(modifiedRequiredFields != null && modifiedRequiredFields.contains("cancel_requested_is_pending")) {
                if(modifiedRequiredFields.contains("status") == false) {
                    modifiedRequiredFields.add("status");
                }
            }
            if(modifiedRequiredFields != null && modifiedRequiredFields.contains("cancel_requested_is_pending")) {
                if(modifiedRequiredFields.contains("cancel_requested") == false) {
                    modifiedRequiredFields.add("cancel_requested");
                }
            }

            if(modifiedRequiredFields != null && modifiedRequiredFields.contains("is_editing_completed")) {
                if(modifiedRequiredFields.contains("editing_status") == false) {
                    modifiedRequiredFields.add("editing_status");
                }
            }

            input.setFieldsRequired(modifiedRequiredFields);
        }

        super.addSelectColumnsToSelectQuery(query, input);
        // Restoring keeps the input's list as the caller sent it once the select columns exist.
        input.setFieldsRequired(requiredFields);
    }

    /**
     * Narrows list queries to what the user's role may see, unless the filter in use is one of the
     * no-scope views or the call comes under a projects path.
     */
    @Override
    public void applyScopingRulesForSelectQuery(SelectQuery query, APIRequest apiRequest) throws Exception {
        if ("projects".equals(apiRequest.firstTokenInPath)) {
            return;
        }

        Boolean applyScopeCriteria = true;
        TreeMap filterMap = WorkOrderUtil.getInstance().getDefaultViews(null, false);
        Set<String> defaultViewKeys = filterMap.keySet();
        String filterName = null;

        String forStr = null;

        InputData inputData = apiRequest.inputData;
        if(inputData != null && inputData.getInputJSON() != null && inputData.getInputJSON().has("for")) {
            forStr = inputData.getInputJSON().optString("for");
        }

        if (apiRequest.inputData.listInfoObj.getFilterBy() != null) {
            // A filter given by id alone is resolved to its name; when both are present the name
            // wins.
            JSONObject filterBy = new JSONObject(apiRequest.inputData.listInfoObj.getFilterBy());
            if (filterBy.has("id") && !filterBy.has("name")) {
                filterName = CustomFilterUtil.getInstance().getFilterNameFromID(filterBy.optInt("id"));
            } else if (filterBy.has("name")) {
                filterName = filterBy.getString("name");
            }
        }

        // For these views no role scope is added here.
        ArrayList<String> noScopeFilters = new ArrayList<>();
        noScopeFilters.add("Waiting_Update");
        noScopeFilters.add("Updated_By_Me");
        noScopeFilters.add("Share_Pending");
        noScopeFilters.add("Share_All_Requests");
        if(filterName != null && noScopeFilters.contains(filterName)) {
            applyScopeCriteria = false;
        }

        if(applyScopeCriteria) {
            Criteria scopeCriteria = HdSelectQueryUtil.getInstance().getRestrictionRoleCriteria(
                    "WorkOrder", "WorkOrderStates", "WorkOrder_Queue", filterName, true
            );
            // For a custom view (a name not among the default views, compared case-insensitively)
            // or an advanced-search call, requests shared with the user are OR-ed into the scope.
            // Example: a view named My_Open_Network gets the scope OR shared-with-me; a default
            // view name gets the scope alone.
            if (scopeCriteria != null && ((filterName != null && defaultViewKeys.stream().anyMatch(filterName::equalsIgnoreCase) == false) || (forStr != null && forStr.equalsIgnoreCase("advanced_search_filter"))))
            {
                scopeCriteria=scopeCriteria.or(WorkOrderUtil.getInstance().getShareRequestCriteria(ServiceDeskUtil.getInstance().getUserIdFromAPIContext(), "WorkOrder", false, true));
            }
            if (scopeCriteria != null) {
                Criteria queryCriteria = query.getCriteria();
                // The scope is AND-ed onto the existing criteria, or becomes the criteria when
                // there were none.
                queryCriteria = queryCriteria != null ? queryCriteria.and(scopeCriteria) : scopeCriteria;
                query.setCriteria(queryCriteria);
            }
        }
    }

    /**
     * Extends the single-request query: catalog-template requests also join WO_Resources and
     * ResourcesQAMapping with all their columns, and an NMI preview adds a criterion on
     * WorkOrderStates.APPR_STATUSID against MultiLevelApprovalUtil.pending_clarification.
     */
    @Override
    public SelectQuery getSelectQueryForEntityGet(Long id) throws Exception {
        SelectQuery sql = super.getSelectQueryForEntityGet(id);
        Long tempId = null;
        WorkOrderTransientObject woTransObj = WorkOrderAPIUtil.getInstance()
            .getWOTransientObjFromAPIRequest(APIContext.getAPIRequest());
        if(woTransObj != null) {
            tempId = woTransObj.getRequestTemplateId();
        }
        // The template id comes from the transient object when an earlier step stored it, else
        // from the database.
        if(tempId == null) {
            tempId = (Long)WorkOrderUtil.getInstance().getRequestValue("WorkOrder", "TEMPLATEID", id, "WORKORDERID");
        }
        Row templateRow = ServiceCatalogUtil.getInstance().getTemplateRow(tempId);
        if(templateRow != null) {
            Boolean isCatalogTemplate = (Boolean) templateRow.get("IS_CATALOG_TEMPLATE");
            if(isCatalogTemplate) {

                // Resources and their question-answer mappings are joined so a catalog request's
                // answers load in the same query.
                Join joinResources = new Join("WorkOrder", "WO_Resources", new String[]{"WORKORDERID"}, new String[]{"WOID"}, 1);
                sql.addJoin(joinResources);
                sql.addSelectColumn(Column.getColumn("WO_Resources", "*"));

                Join joinAnswersTable = new Join("WO_Resources", "ResourcesQAMapping", new String[]{"UID"}, new String[]{"MAPPINGID"}, 1);
                sql.addJoin(joinAnswersTable);
                sql.addSelectColumn(Column.getColumn("ResourcesQAMapping", "*"));

            }
        }
        if(woTransObj != null && woTransObj.isNMIPreview())
        {
            Criteria existingCrit = sql.getCriteria();
            // The preview criterion is AND-ed with existing criteria or used alone.
            if(existingCrit != null)
            {
                existingCrit = existingCrit.and(new Criteria(Column.getColumn("WorkOrderStates", "APPR_STATUSID"),MultiLevelApprovalUtil.pending_clarification, 0));
                sql.setCriteria(existingCrit);
            }
            else
            {
                sql.setCriteria(new Criteria(Column.getColumn("WorkOrderStates", "APPR_STATUSID"),MultiLevelApprovalUtil.pending_clarification, 0));
            }
        }
        return sql;
    }

    /**
     * Builds the request JSON from the inherited conversion and adds request-only parts: service
     * resources, the CC email list, current OLA violation for technicians, template field
     * visibility, and current_user for internal calls. The DataObject is stored on the transient
     * object for later steps.
     */
    @Override
    protected EntityBeanObject convertToJSON(APIRequest apiRequest, DataObject dobj) throws Exception {
        WorkOrder woBean = (WorkOrder) super.convertToJSON(apiRequest, dobj);
        WorkOrderTransientObject woTransientObj = WorkOrderAPIUtil.getInstance().getWOTransientObjFromAPIRequest(APIContext.getAPIRequest());
        woTransientObj.setDataObjectOfEntity(dobj);
        boolean skipTransformForInternalGET = false; 

        // skipTransformForInternalGET used to skip non-required operations in internal calls
        if(EntityOperation.UPDATE.equals(apiRequest.operation)) { 
            // On UPDATE the flag follows apiRequest.isInternalReq; for other operations it is
            // taken from the transient object.
            skipTransformForInternalGET = apiRequest.isInternalReq; 
        } else { 
            skipTransformForInternalGET = woTransientObj.getSkipTransformForInternalGET();
        } 

        if (woBean.getIsServiceRequest())
        {
            JSONObject resources = WorkOrderAPIUtil.getInstance().getResources(dobj, false);
            woBean.setValue("resources",resources);
        }

        if (dobj.containsTable("WorkOrderStates")) {
            String emailIds = (String) dobj.getFirstValue("WorkOrderStates", "EMAIL_CC");
            // EMAIL_CC is stored as one string and converted to a JSON array for the response.
            woBean.setEmailIdsToNotify(WorkOrderAPIUtil.getInstance().getJSONArrayFromString(emailIds));
        }

        // OLA violation is shown only to technicians or system-user calls, and only when the
        // request has a group and an OLA due time; the WO_Group_OLA_Info row is matched by the
        // current group's QUEUEID.
        if(("Technician".equalsIgnoreCase(ServiceDeskUtil.getInstance().getUserType(APIContext.getLoggedInUserId())) || HdServiceDeskUtil.getInstance().isSystemUserInAPI())
                && woBean.getGroupID() != null && woBean.getOLADueTime() != null) {
            Row woGroupOLARow = dobj.getRow("WO_Group_OLA_Info", new Criteria(Column.getColumn("WO_Group_OLA_Info", "QUEUEID"),  woBean.getGroupID(), 0));
            if(woGroupOLARow != null) {
                woBean.setIsCurrentOLAViolated((Boolean)woGroupOLARow.get("IS_VIOLATED"));
            }
        }

        // Normal calls validate template fields for the calling user's "view" access; internal
        // calls validate as a Technician with no user id.
        if(!skipTransformForInternalGET) {
            WorkOrderValidationUtil.getInstance().validateTemplateFields(woBean, APIContext.getAPIRequest().userId, "view");
        } else {
            WorkOrderValidationUtil.getInstance().validateTemplateFields(woBean, null, "view", "Technician", null);
        }
        
        // Internal calls drop an empty or non-object udf_fields entry.
        if(skipTransformForInternalGET && woBean.has("udf_fields") && (woBean.optJSONObject("udf_fields") == null || woBean.optJSONObject("udf_fields").length() == 0)) {
            woBean.remove("udf_fields");
        }

        // Internal calls by a real user get current_user set when it is absent; a failure here is
        // printed and the bean is returned without it.
        if(apiRequest.isInternalReq && !HdServiceDeskUtil.getInstance().isSystemUserInAPI() && woBean.isNull("current_user"))
        {
            try {
                Field field = this.entity.getFieldByName("current_user");
                woBean.setReferEntityID("current_user", field.getRefEntity().getName(), SDPAPIUtil.getCurrentUser());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return woBean;
    }

    /**
     * Builds the history DataObject for an add or edit and stores it on the transient object
     * through setHistoryDO; the returned list is always empty. Workflow history, when present, is
     * merged into the operation-specific history first, so it is appended with the rest.
     */
    @Override
    protected List<FieldDiff> addHistoryForOperation(Object id, String operation, String desc, DataObject newdo,
                                                     DataObject olddo, NavigationInfo info, EntityBeanObject oldBean, EntityBeanObject newBean) throws Exception {
        List<FieldDiff> returnTo = new ArrayList<>();
        try {
            APIRequest apiRequest = APIContext.getAPIRequest();
            WorkOrderTransientObject woTransObj = WorkOrderAPIUtil.getInstance().getWOTransientObjFromAPIRequest(apiRequest);
            WorkFlowTransientObject workFlowTransObj = WorkFlowRuleUtil.getWorkFlowTransientObjFromAPIRequest(apiRequest);

            if(workFlowTransObj.workFlowHistory.isPresent())
            {
                woTransObj.mergeToOperationSpecificHistoryDO(workFlowTransObj.workFlowHistory.get().constructHistoryDO(newdo));
            }
            // Add: the add utility builds the base history; any operation-specific history is
            // stamped one millisecond before the request's CREATEDTIME and appended. Example:
            // CREATEDTIME 1000 gives those rows OPERATIONTIME 999.
            if ("add".equals(operation)) {
                DataObject historyDO = WorkOrderAddAPIUtil.getInstance().handleHistoryForAdd(newdo, woTransObj);

                //assign opertaion specific history if any
                DataObject operationSpecificHistoryDO = woTransObj.getOperationSpecificHistoryDO();
                if(operationSpecificHistoryDO != null && !operationSpecificHistoryDO.isEmpty())
                {
                    //decrement the operation time of work order history by 1
                    Long createdTime = (Long) newdo.getFirstValue("WorkOrder", "CREATEDTIME");

                    operationSpecificHistoryDO.set("WorkOrderHistory", "OPERATIONTIME", createdTime-1);
                    historyDO.append(operationSpecificHistoryDO);
                }
                woTransObj.setHistoryDO(historyDO);
            }
            // Edit: one WorkOrderHistory row is built; its OPERATION is chosen below, its
            // DESCRIPTION comes from the update reason and status comments, and diff rows are
            // added by getUpdatedData.
            if ("edit".equals(operation)) {
                WorkOrder newWOBean = (WorkOrder) newBean;
                WorkOrder oldWOBean = (WorkOrder) oldBean;
                DataObject historyDO = DataAccessUtil.getInstance().constructDataObject();
                Row historyRow = new Row("WorkOrderHistory");

                historyRow.set("WORKORDERID", newWOBean.getWorkOrderID());
                historyRow.set("OPERATIONOWNERID", apiRequest.userId);
                historyRow.set("OPERATIONTIME", new Long(System.currentTimeMillis()));

                // Editors get INTERMEDIATE_UPDATE; otherwise a resolution operation reports
                // UPDATE, RESOLUTION ADD or RESOLUTION UPDATE from the old and new resolution, and
                // other edits are classified by status and cancel-request changes.
                if (woTransObj.getIsLoggedInUserAnEditor()) {
                    historyRow.set("OPERATION", "INTERMEDIATE_UPDATE");
                } else {
                    WOConvenienceOperations convenienceOperation = woTransObj
                            .getCurrentConvenienceOperation();
                    if (convenienceOperation == WOConvenienceOperations.RESOLUTIONS) {
                        if (oldWOBean.getResolution() == null && newWOBean.getResolution() == null) {
                            historyRow.set("OPERATION", "UPDATE");
                        } else if (oldWOBean.getResolution() == null) {
                            historyRow.set("OPERATION", "RESOLUTION ADD");
                        } else {
                            historyRow.set("OPERATION", "RESOLUTION UPDATE");
                        }
                        // A resolution copied in from a problem is recorded under the system user
                        // instead of the caller.
                        if(workFlowTransObj.entityInternalEvent.isPresent() && WorkOrderAPIUtil.INTERNAL_OPERATIONS.PROBLEM_INCIDENT_COPY_SOLUTION.equals(workFlowTransObj.entityInternalEvent.get()))
                        {
                            historyRow.set("OPERATIONOWNERID", ServiceDeskUtil.getInstance().getSystemUser());
                        }
                    } else {
                        Long oldStatusID = oldWOBean.getStatusID();
                        Long newStatusID = (Long) newdo.getFirstValue("WorkOrderStates", "STATUSID");

                        boolean cancelRequested = (Boolean) newdo.getFirstValue("WorkOrderStates", "IS_CANCEL_REQUESTED");
                        boolean cancelRequestedOld = oldWOBean.getIsCancelRequested();
                        // A move to a non-pending status is named after that status: Closed gives
                        // CLOSE, Cancelled gives CANCELLED, Resolved gives RESOLVED, any other
                        // gives COMPLETED. Moves between pending statuses fall to the checks
                        // below.
                        if (!oldStatusID.equals(newStatusID)
                                && !HdServiceDeskUtil.getInstance().getIsPending(newStatusID)) {
                            if (HdServiceDeskUtil.getInstance().getStatusID("Closed").equals(newStatusID)) {
                                historyRow.set("OPERATION", "CLOSE");
                            } else if (newStatusID.equals(HdServiceDeskUtil.getInstance().getStatusID("Cancelled"))) {
                                historyRow.set("OPERATION", "CANCELLED");
                            } else if (HdServiceDeskUtil.getInstance().getStatusID("Resolved").equals(newStatusID)) {
                                historyRow.set("OPERATION", "RESOLVED");
                            } else {
                                historyRow.set("OPERATION", "COMPLETED");
                            }
                        } else if (cancelRequested != cancelRequestedOld) {
                            // A changed cancel flag gives REQUESTING_CANCEL when set; when cleared
                            // with the status unchanged it gives REQUESTING_REVOKE_CANCEL, and
                            // when cleared together with a change to another pending status no
                            // OPERATION is set here.
                            if (cancelRequested) {
                                historyRow.set("OPERATION", "REQUESTING_CANCEL");
                            } else if (oldStatusID.equals(newStatusID)) {
                                historyRow.set("OPERATION", "REQUESTING_REVOKE_CANCEL");
                            }
                        } else {
                            historyRow.set("OPERATION", "UPDATE");
                        }
                    }

                }

                String description = newWOBean.getUpdateReason();

                // Status change comments are prefixed to the update reason unless equal to it, and
                // blank text becomes null. Example: comments "Waiting on vendor" with reason
                // "Escalated" give "Waiting on vendor Escalated"; comments equal to the reason
                // give the reason alone.
                if (newWOBean.getStatusChangeComments() != null && !newWOBean.getStatusChangeComments().equals("")
                        && !newWOBean.getStatusChangeComments().equals(description)) {
                    if (description != null) {
                        description = newWOBean.getStatusChangeComments() + " " + description;
                    } else {
                        description = newWOBean.getStatusChangeComments();
                    }
                }
                if (description != null && "".equals(description.trim())) {
                    description = null;
                }
                historyRow.set("DESCRIPTION", description);
                historyDO.addRow(historyRow);

                // extraDetails passes the old group and the SLA update comments to getUpdatedData,
                // plus the set of fields whose description HTML file was missing when the request
                // carried one.
                Map<String, Object> extraDetails = new HashMap<>();
                extraDetails.put("group", oldWOBean.getGroupID());
                extraDetails.put("sla_update_comments", newWOBean.getServiceSlaUpdateComments());

                if (apiRequest.getTransientValue("DESC_HTML_FILE_MISSING") != null) {
                    HashSet<String> fields = (HashSet<String>) apiRequest.getTransientValue("DESC_HTML_FILE_MISSING");
                    extraDetails.put("DESC_HTML_FILE_MISSING", fields);
                }

                WorkOrderUtil.getInstance().getUpdatedData(newdo, historyDO, extraDetails);
                // Technician auto-assignment adds a TECHAUTOASSIGN diff row with the value YES.
                if (woTransObj.getIsTechAssignedByTAA()) {
                    Row woHistoryDiffRow = new Row("WorkOrderHistoryDiff");
                    woHistoryDiffRow.set("COLUMNNAME", "TECHAUTOASSIGN");
                    woHistoryDiffRow.set("CURRENT_VALUE", "YES");
                    historyDO.addRow(woHistoryDiffRow);
                }

                // Both tables get the main row's HISTORYID; with no WorkOrderHistoryDiff rows the
                // main row is removed.
                historyDO.set("WorkOrderHistory", "HISTORYID", historyRow.get("HISTORYID"));
                historyDO.set("WorkOrderHistoryDiff", "HISTORYID", historyRow.get("HISTORYID"));
                if (historyDO.containsTable("WorkOrderHistoryDiff") == false) {
                    historyDO.deleteRow(historyRow);
                }

                // The input put a HashSet under this key; only when getUpdatedData replaced it
                // with a String is a separate UPDATE_OVER_MISSED_FILE row added carrying that
                // text.
                if (extraDetails.containsKey("DESC_HTML_FILE_MISSING")
                        && extraDetails.get("DESC_HTML_FILE_MISSING") instanceof String) {
                    Row descHistoryRow = new Row("WorkOrderHistory");

                    descHistoryRow.set("WORKORDERID", newWOBean.getWorkOrderID());
                    descHistoryRow.set("OPERATIONOWNERID", apiRequest.userId);
                    descHistoryRow.set("OPERATIONTIME", new Long(System.currentTimeMillis()));
                    descHistoryRow.set("OPERATION", "UPDATE_OVER_MISSED_FILE");
                    descHistoryRow.set("DESCRIPTION", extraDetails.get("DESC_HTML_FILE_MISSING"));

                    historyDO.addRow(descHistoryRow);
                }

                // Asset and space history is compared only when the input carried those lists; old
                // values come from olddo, new ones from newdo.
                if (newWOBean.getAssets() != null) {
                    Long[] newAssets = WorkOrderToAssetUtil.getInstance().getAssociatedASSETIDs(newdo);
                    Long[] oldAssets = WorkOrderToAssetUtil.getInstance().getAssociatedASSETIDs(olddo);
                    WorkOrderToAssetUtil.getInstance().updateHistory4WOToAsset(newAssets, oldAssets,
                            newWOBean.getWorkOrderID(), apiRequest.userId, historyDO);
                }

                if (newWOBean.getSpaces() != null) {
                    Long[] newSpaces = SpaceUtil.getAssociatedSpaceIds(newdo);
                    Long[] oldSpaces = SpaceUtil.getAssociatedSpaceIds(olddo);
                    WorkOrderUtil.getInstance().updateHistory4WOToSpace(newSpaces, oldSpaces,
                            newWOBean.getWorkOrderID(), apiRequest.userId, historyDO);
                }
                logger.log(Level.FINE, "History of Request is going to be logged : {0}", historyDO);

                if (woTransObj.getIsResourcesChanged()) {
                    WorkOrderUtil.getInstance().updateResourceHistory(olddo, newdo, historyDO);
                }

                //if this update is from request/thread and not logged with updated time
                if (woTransObj.getIsFromReqReply())
                {
                    // The third argument is true only when the request was FCR before this edit
                    // and is not now.
                    WorkOrderUpdateAPIUtil.getInstance().updateHistoryRowWrtReplyFlow(historyDO,
                            historyRow.getLong("OPERATIONTIME"),
                            (newWOBean.getIsFCR() == false && oldWOBean.getIsFCR() == true),
                            newWOBean.getWorkOrderID());
                }        

                //assign opertaion specific history if any
                DataObject operationSpecificHistoryDO = woTransObj.getOperationSpecificHistoryDO();
                // Operation-specific history is appended last; for reply-flow updates its
                // WorkOrderHistory rows take the main row's OPERATIONTIME, so both share one time.
                if(operationSpecificHistoryDO != null)
                {
                    //if this update is from request/thread and not logged with updated time
                    if(woTransObj.getIsFromReqReply())
                    {
                        if (operationSpecificHistoryDO.containsTable("WorkOrderHistory")) {
                            operationSpecificHistoryDO.set("WorkOrderHistory", "OPERATIONTIME", historyRow.get("OPERATIONTIME"));
                        }
                    }
                    historyDO.append(operationSpecificHistoryDO);
                }
                woTransObj.setHistoryDO(historyDO);
            }

        } catch (Exception e) {
            // The exception is logged with the operation name and rethrown, so a history failure
            // fails the call.
            logger.log(Level.SEVERE, "Exception occured while handling {0} history modifications {0}{1}", new Object[]{operation, e});
            throw e;
        }
        return returnTo;
    }

	
	/**
	 * Without an id, the user's general request links are returned; with an id, the request
	 * DataObject is fetched through the access check with true as its trash flag, and links are
	 * built for it, marked by whether the user is a technician.
	 */
	@Override
	public JSONArray getLinks(Long eid, APIRequest apiRequest, EntityBeanObject eob, boolean forListView, List<String> includeList) throws Exception {
		if (eid == null){
			return LinksAPIUtil.getInstance().getRequestLinksDetails(apiRequest.userId);
		}
		DataObject woDO = WorkOrderAuthorizationUtil.getInstance().validateAndGetWorkorderDO(eid, true);
		return LinksAPIUtil.getInstance().getRequestLinksDetails(eid, HdServiceDeskUtil.getInstance().isTechnicianCheck(apiRequest.userId), apiRequest.userId, woDO, null);	
		
	}

	
	/**
	 * List info is validated only for a plain list call, or for allowed values under the change
	 * and problem parents accepted by isFieldSupportedForAllowedValues; other allowed-values and
	 * convenience calls go straight to the inherited list.
	 */
	@Override
	public ListResponse getList(ListInfo input, APIRequest apiRequest) throws Exception {
		if ((input.getAllowedValuesInfo() == null && apiRequest.convenienceOperationName == null) || (input.getAllowedValuesInfo() != null && isFieldSupportedForAllowedValues(apiRequest))) {
			validateAndProcessGetListInfo(input, apiRequest);
		}
		return super.getList(input, apiRequest);
	}

    /**
     * True only when the navigation's parent entity is request_initiated_change,
     * request_caused_by_change or problem_request_association; false with no request or no parent
     * entity.
     */
    private Boolean isFieldSupportedForAllowedValues(APIRequest apiRequest) throws Exception {
        if (apiRequest != null) {
            String referringField = (apiRequest.navigationInfo != null && apiRequest.navigationInfo.getParentEntity() != null) ? apiRequest.navigationInfo.getParentEntity().getName() : null;
            if (referringField != null && ("request_initiated_change".equals(referringField) || "request_caused_by_change".equals(referringField) || "problem_request_association".equals(referringField))) {
                return Boolean.TRUE;
            }
        }
        return Boolean.FALSE;
    }

		
	/**
	 * Checks list-call limits and records on the transient object the tables the later query must
	 * join. It trims dotted required fields to their top-level name, rewrites sort fields for
	 * restricted users, and collects the names used in fields_required, sort_field_name,
	 * search_fields and search_criteria into one object that validateFieldsForGetAll checks at the
	 * end.
	 */
	protected void validateAndProcessGetListInfo(ListInfo input, APIRequest apiRequest) throws Exception {
		WorkOrderTransientObject woTransientObj = WorkOrderAPIUtil.getInstance().getWOTransientObjFromAPIRequest(APIContext.getAPIRequest());
		List<String> groupby = input.getGroupByFields();
		// At most 10 group_by fields; 11 throws error 4001 with "10" as the message argument.
		if(groupby != null && groupby.size() > 10){
			WorkOrderAPIUtil.getInstance().logWarningMessage(this, "You can add only 10 fields to group_by.");
			throw new SDPAPIException("invalid.inputconditions.groupby.restriction", new String[] { "10" }, 4001, new ArrayList());
		}
		// WorkOrder, WorkOrderStates and WorkOrder_Queue are recorded first, so every rebuilt list
		// query starts from them.
		addDefaultJoinsForNewQuery(woTransientObj);
		JSONObject fieldSetObj = new JSONObject();
		
		if (input.getRequiredFields() != null) {
			// The limit comes from global config as a string and is parsed with Integer.parseInt;
			// a list longer than it throws MAX_LENGTH_EXCEEDED for fields_required.
			String max_count_fields_required=ServiceDeskUtil.getInstance().getGlobalConfigParamValue("Request_GETALL_fields_required","request_max_limit");
			Integer max_count= Integer.parseInt(max_count_fields_required);
			int size = input.getRequiredFields().size();
			if(max_count < size){
				WorkOrderAPIUtil.getInstance().logWarningMessage(this, "Maximum allowed values for the field exceeded");
				throw new SDPAPIException("api.max.limit.exceeded", max_count, APICodes.CodeEnum.MAX_LENGTH_EXCEEDED.getCode(), "fields_required");
			}
			ArrayList<String> reqFields = (ArrayList<String>) input.getRequiredFields();
			List<String> newList = new ArrayList();
			JSONArray fieldsRequiredArray = new JSONArray();
			for (int i = 0; i < reqFields.size(); i++) {
				String field = reqFields.get(i);
				// Dotted names are cut to their top-level field except under udf_,
				// linked_to_request, onhold_scheduler and closure_info. Example:
				// ["requester.name","udf_fields.udf_sline_1","closure_info.closure_code"] becomes
				// ["requester","udf_fields.udf_sline_1","closure_info.closure_code"].
				if (!(field.startsWith("udf_") || field.startsWith("linked_to_request") || field.startsWith("onhold_scheduler")
						|| field.startsWith("closure_info")) && field.indexOf(".") >= 0) {
					newList.add(field.substring(0, field.indexOf(".")));
					fieldsRequiredArray.put(field.substring(0, field.indexOf(".")));
				} else {
					newList.add(field);
					fieldsRequiredArray.put(field);
				}
			}
			// On MSP or SCP, asking for is_active_contract or is_contract_consumed also requires
			// accountcontract, which is added when missing.
			if(ServiceDeskUtil.isMSPOrSCP() && !reqFields.contains("accountcontract") && (reqFields.contains("is_active_contract") || reqFields.contains("is_contract_consumed"))){
				newList.add("accountcontract");
				fieldsRequiredArray.put("accountcontract");
			}
			input.setFieldsRequired(newList);
			if(fieldsRequiredArray.length()>0) {
				fieldSetObj.put("fields_required", fieldsRequiredArray);
			}
		}
		if(input.getSortField() != null) {
			String sortFieldName = input.getSortField();
			// Users who are not privileged may sort the All_Requests or Requests_All views only by
			// id or due_by_time; any other sort field is replaced by id, descending. Example: sort
			// "subject" on All_Requests becomes id descending.
			if(!RequestFilterImpl.isPrivilegedUser(apiRequest.userId)){
				String filterName = "";
				String filterByString = input.getFilterBy();
				if(filterByString != null && !filterByString.trim().isEmpty()){
					JSONObject filterBy = new JSONObject(filterByString);
					if(filterBy.has("id") && !filterBy.has("name") ){
						filterName = CustomFilterUtil.getInstance().getFilterNameFromID(filterBy.optInt("id"));
					}
					else if(filterBy.has("name")){
						filterName = filterBy.getString("name");
					}
					if(!"id".equals(sortFieldName) && !"due_by_time".equals(sortFieldName) && (filterName.equalsIgnoreCase("All_Requests") || filterName.equalsIgnoreCase("Requests_All"))){
						sortFieldName = "id";
						input.setSortField("id");
						input.setAscending(false);
					}
				}
			}
			JSONArray sortFieldArray = new JSONArray();
			sortFieldArray.put(sortFieldName);
			fieldSetObj.put("sort_field_name", sortFieldArray);
			// A UDF sort such as "udf_fields.udf_sline_5" becomes "udf_sline_5" and records that
			// field's table; a dotted sort such as "technician.name" records the table of the
			// technician field.
			if (sortFieldName.startsWith("udf_fields")) {
				sortFieldName = sortFieldName.substring(sortFieldName.indexOf(".")+1, sortFieldName.length());
				Field holder = EntityFields.getFieldByName(APIContext.getAPIRequest().entity, "udf_fields");
				Field udfField = UDFValueHandler.getDynamicField(holder,sortFieldName);
				woTransientObj.addJoinTables(udfField.getTableName());
			}else if(sortFieldName.contains(".")){
				sortFieldName = sortFieldName.substring(0, sortFieldName.indexOf("."));
				Field sort_field = EntityFields.getFieldByName(Entity.getByName("request"), sortFieldName);
				woTransientObj.addJoinTables(sort_field.getTableName());
			}
		} 
		if (input.getSearchInput() != null) {
			JSONArray searchFieldsArray = new JSONArray();
			List searchInputs=input.getSearchInput();
			String max_count_search_fields=ServiceDeskUtil.getInstance().getGlobalConfigParamValue("Request_GETALL_Search_fields","request_max_limit");
			Integer max_count= Integer.parseInt(max_count_search_fields);
			// Search fields are capped by a separate global config value, parsed the same way.
			if(searchInputs.size() > max_count){
				WorkOrderAPIUtil.getInstance().logWarningMessage(this, "Maximum allowed values for the field exceeded");
				throw new SDPAPIException("api.max.limit.exceeded", max_count, APICodes.CodeEnum.MAX_LENGTH_EXCEEDED.getCode(), "search_fields");
			}
			for (ListInfo.SearchInput searchInput : input.getSearchInput()) {
				// A udf_fields search with an object value searches several UDFs at once: each key
				// becomes "udf_fields.<key>" and its table is recorded.
				if ("udf_fields".equals(searchInput.getFieldName())
						&& searchInput.getRefEntitySearch() != JSONObject.NULL) {
					for (Object key : searchInput.getRefEntitySearch().keySet()) {
						searchFieldsArray.put("udf_fields."+key.toString());
						Field holder = EntityFields.getFieldByName(APIContext.getAPIRequest().entity, "udf_fields");
						Field udfField = UDFValueHandler.getDynamicField(holder, (String)key);
						woTransientObj.addJoinTables(udfField.getTableName());
					}
				} else {
					String fieldName = searchInput.getFieldName();
					searchFieldsArray.put(fieldName);
					if (fieldName.contains(".")) {
						fieldName = fieldName.substring(0, fieldName.indexOf("."));
					}
					Field inputfield = EntityFields.getFieldByName(Entity.getByName("request"), fieldName);
					if (inputfield != null) {
						woTransientObj.addJoinTables(inputfield.getTableName());
					}
				}
				if(searchFieldsArray.length()>0) {
					fieldSetObj.put("search_fields", searchFieldsArray);
				}
			}
		} else if (input.getSearchRule() != null && apiRequest.inputData.getInputJSON() != null) {
			// search_criteria may be one rule object or an array of rules; it is read from
			// list_info in the raw input rather than from the parsed rule.
			JSONArray searchCriteriaFieldsArray = new JSONArray();
			JSONObject inputJson = apiRequest.inputData.getInputJSON().getJSONObject("list_info");
            Object searchObj = inputJson.get("search_criteria");
            if(searchObj instanceof JSONObject){
				getFieldsFromSearchCriteria((JSONObject)searchObj, woTransientObj,searchCriteriaFieldsArray);
			}else if(searchObj instanceof JSONArray){
            	getFieldsFromSearchCriteria((JSONArray)searchObj, woTransientObj,searchCriteriaFieldsArray);
            } 
            if(searchCriteriaFieldsArray.length()>0) {
				fieldSetObj.put("search_criteria", searchCriteriaFieldsArray);
			}
		}
		// validateFieldsForGetAll receives only the parts that were present; an empty object is
		// passed when none were.
		WorkOrderValidationUtil.getInstance().validateFieldsForGetAll(fieldSetObj);
		
	}

	
	/**
	 * Walks one search-criteria node, children first, adding each field name to
	 * searchCriteriaFieldsArray and recording the table it needs. A node without a non-empty
	 * "field" is ignored together with its children.
	 */
	public void getFieldsFromSearchCriteria(JSONObject searchCriteria, WorkOrderTransientObject woTransientObj,JSONArray searchCriteriaFieldsArray) throws Exception{
		if (searchCriteria != null && searchCriteria != JSONObject.NULL && searchCriteria.has("field")
				&& !searchCriteria.isNull("field") && !searchCriteria.optString("field").isEmpty()) {
			JSONArray children = searchCriteria.optJSONArray("children");
			if(children != null && children.length() > 0){
				getFieldsFromSearchCriteria(children, woTransientObj,searchCriteriaFieldsArray);
			}
			String field = searchCriteria.optString("field");
			searchCriteriaFieldsArray.put(field);
			// Request UDFs (not user or technician UDFs, and on an SCP license not account or
			// product UDFs) switch UDF loading to "service" and record the UDF's table. Example:
			// "udf_fields.udf_sline_3" looks up the dynamic field "udf_sline_3".
			if(field.contains("udf_fields") && !(field.contains("user_udf_fields")||field.contains("technician_udf_fields")) 
					&& woTransientObj != null && (!ServiceDeskUtil.isSCPLicense() || (!(field.contains("accountudf_fields") || field.contains("product.udf_fields"))))){
				woTransientObj.setLoadUdfFor("service");
				Field holder = EntityFields.getFieldByName(APIContext.getAPIRequest().entity, "udf_fields");
				String fieldName = field.substring(field.indexOf(".")+1, field.length());
				Field udfField = UDFValueHandler.getDynamicField(holder, fieldName);
				woTransientObj.addJoinTables(udfField.getTableName());
			}else if(woTransientObj!=null){
				String fieldName = field;
				if (fieldName.contains(".")) {
					fieldName = fieldName.substring(0, fieldName.indexOf("."));
				}
				Field inputfield = EntityFields.getFieldByName(Entity.getByName("request"), fieldName);
				// For a group-holder field, the text after the first dot names the field whose
				// table is recorded.
				if(inputfield != null && inputfield.isGroupHolder()){//group and group.subgroup
					fieldName = field.substring(field.indexOf(".")+1);
					inputfield = EntityFields.getFieldByName(Entity.getByName("request"), fieldName);
				}
				// The assets field never adds a join here.
				if (inputfield != null && !inputfield.getName().equals("assets")) {
					woTransientObj.addJoinTables(inputfield.getTableName());
				}
				
			}
		} 
	}

	
	/**
	 * Applies the object walk to each element; elements that are not objects come back as null and
	 * are skipped by that walk.
	 */
	public void getFieldsFromSearchCriteria(JSONArray searchCriteria, WorkOrderTransientObject woTransientObj,JSONArray searchCriteriaFieldsArray) throws Exception{
		if (searchCriteria != null && searchCriteria.length() > 0) {
			for (int i = 0; i<searchCriteria.length(); i++) {
				JSONObject search = searchCriteria.optJSONObject(i);
				getFieldsFromSearchCriteria(search, woTransientObj,searchCriteriaFieldsArray);
			}
		}

	}

	/**
	 * Builds DynamicField objects from the ColumnAliases rows of one UDF table, keyed by the
	 * generated field name and kept in row order. A table without ColumnAliases rows gives an
	 * empty map.
	 */
	protected LinkedHashMap<String, Field> getDynamicFieldsForTable(Field udfHolder, String udfTableName)
	throws Exception {
	LinkedHashMap<String, Field> dynamicFields = new LinkedHashMap();
	DataObject dob = ServiceDeskUtil.getInstance().getUDFDO(udfTableName);
	if (dob.containsTable("ColumnAliases")) {
	Iterator<Row> udfRows = dob.getRows("ColumnAliases");
	while (udfRows.hasNext()) {
	Row row = udfRows.next();
	Long id = (Long)row.get("COLUMNALIASESID");
	String fieldType = (String)row.get("FIELD_TYPE");
	CustomModuleConstants.CustomFieldType customType = CustomModuleConstants.CustomFieldType.getFieldType(fieldType);
	// The field name comes from the field type and the ColumnAliases id, not from the display
	// alias.
	String name = WOTemplateUtil.getInstance().getDynamicFieldName(fieldType, id);
	JSONObject fieldJson = new JSONObject();
	fieldJson.put("name", name);
	fieldJson.put("type", customType.getApiType());
	fieldJson.put("display_name", (String)row.get("ALIASNAME"));
	fieldJson.put("display_type", fieldType);
	fieldJson.put("selectable", CustomModuleConstants.CustomFieldType.getFieldType(fieldType).isSelectable());
	String tableName = (String)row.get("TABLENAME");
	String relTable = tableName;
	String columnName = (String)row.get("COLUMNNAME");
	// request_maintenance mappings are prefixed with "S", matching the SWorkOrder table it reads
	// elsewhere. Example: WorkOrder_Fields.UDF_CHAR1 becomes SWorkOrder_Fields.UDF_CHAR1.
	if (udfHolder.getEntity().getName().equals("request_maintenance"))
	fieldJson.put("relational_mapping", "S" + relTable + "." + columnName);
	else {
	fieldJson.put("relational_mapping", relTable + "." + columnName);
	}
	DynamicField field = new DynamicField(udfHolder, fieldJson, id);
	dynamicFields.put(name, field);
	}
	}
	return dynamicFields;
	}

	
	/**
	 * When the inherited filter yields nothing, unprivileged users get RequestFilterImpl's
	 * created-time criteria and privileged users none; an error there also yields none. Otherwise
	 * the filter's fields record their join tables and date fields are rewritten; any failure
	 * becomes error 4001 for an invalid filter.
	 */
	@Override
	protected Object getCriteriaForFilter(JSONObject filterBy, String module) throws SDPAPIException {
		Object filterCriteria = super.getCriteriaForFilter(filterBy, module);
		if(filterCriteria == null){
			APIRequest apiRequest = APIContext.getAPIRequest();
			try {
				if(RequestFilterImpl.isPrivilegedUser(apiRequest.userId)){
					return filterCriteria;
				}
				filterCriteria = RequestFilterImpl.getCreatedTimeCriteria();
			    return filterCriteria;
			}catch (Exception e) {
				filterCriteria = null;
				return filterCriteria;
			}
		}
		WorkOrderTransientObject woTransientObj = null;
		try {
			woTransientObj = WorkOrderAPIUtil.getInstance().getWOTransientObjFromAPIRequest(APIContext.getAPIRequest());
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		try {
			if(filterCriteria instanceof JSONObject){
				// The walk runs only for its effect on the transient object; the collected names
				// go into a throwaway array.
				getFieldsFromSearchCriteria((JSONObject) filterCriteria, woTransientObj,new JSONArray());
			}else if(filterCriteria instanceof JSONArray){
				getFieldsFromSearchCriteria((JSONArray) filterCriteria, woTransientObj,new JSONArray());
			}
			filterCriteria = RequestFilterImpl.getModifiedDateFieldCriteria(filterCriteria,
					entity, Boolean.FALSE,filterBy);
			return filterCriteria;
		} catch (Exception e) {
			e.printStackTrace();
			throw new SDPAPIException("sdp.customfilter.invalid.criteria", 4001);
		}
	}

	/**
	 * Rebuilds a custom view's criteria tree for the list-view query: leaf criteria go through
	 * getModifiedCriteria, inner nodes rebuild both sides and join them with AND when the operator
	 * is " AND ", else with OR. A null tree gives null.
	 */
	public Criteria reConstructViewCriteria(SelectQuery listViewSQ, Criteria customViewCriteria, SelectQuery customViewSQL, JSONArray filterFields ) throws Exception{

		Criteria finalCriteria = null;
		if(customViewCriteria!=null){
			Criteria left_criteria = customViewCriteria.getLeftCriteria();
			Criteria right_criteria = customViewCriteria.getRightCriteria();
			if(left_criteria==null && right_criteria==null){
				return getModifiedCriteria(listViewSQ,customViewCriteria,customViewSQL,filterFields);
			}
			String oper = customViewCriteria.getOperator();
			Criteria leftModifiedCriteria = reConstructViewCriteria(listViewSQ,left_criteria,customViewSQL,filterFields);
			Criteria rightModifiedCriteria = reConstructViewCriteria(listViewSQ,right_criteria,customViewSQL,filterFields);
			if(oper.equals(" AND ")){
				finalCriteria = leftModifiedCriteria.and(rightModifiedCriteria);
			} else{
				finalCriteria = leftModifiedCriteria.or(rightModifiedCriteria);
			}

		}
		return finalCriteria;
	}

	/**
	 * Maps one custom-view criterion onto the list-view query's tables, using the custom view
	 * query to resolve its table alias. Names of fields or tables that need joins are added to
	 * filterFields for addJoinsToSelectQuery.
	 */
	public Criteria getModifiedCriteria(SelectQuery listViewSQ,Criteria simpleCriteria, SelectQuery customViewSQ, JSONArray filterFields) throws Exception{

		Criteria crit = null;
		Map<String,Field> fieldMap = EntityFields.getFieldMap(APIContext.getAPIRequest().entity); 
		Column criteriaColumn = simpleCriteria.getColumn();
		int comparator = simpleCriteria.getComparator();
		Object value = simpleCriteria.getValue();
		String tableAlias = criteriaColumn.getTableAlias();
		String columnName = criteriaColumn.getColumnName();
		String tableName = customViewSQ.getTableNameForTableAlias(tableAlias);

		ArrayList<String> serviceCategoryTables = ServiceCatalogUtil.getInstance().getAllServiceCategoryTables();
		// Core request tables are used as they are; description and resolution tables also record
		// their owning field.
		if(tableName.equals("WorkOrder") || tableName.equals("WorkOrderStates")){
			crit = new Criteria(Column.getColumn(tableName,criteriaColumn.getColumnName()),value,comparator,false);
		}else if(tableName.equals("WorkOrderToDescription")||tableName.equals("RequestResolution")){
			Field field = WorkOrderAPIUtil.getInstance().getFieldFromRelationalMapping(fieldMap,tableName,columnName);
			filterFields.put(field.getName());
			crit = new Criteria(Column.getColumn(tableName,criteriaColumn.getColumnName()),value,comparator,false);
		}else if(tableName.equals(MDHSettings.getInstance().getDynamicTableName("WorkOrder_Fields")) || tableName.equals(MDHSettings.getInstance().getDynamicTableName("ServiceCatalog_Fields")) || serviceCategoryTables.contains(tableName)){
			List<String> columnNames = MetaDataUtil.getTableDefinitionByName(tableName).getColumnNames();
			if(!columnNames.contains(columnName)){
				throw new SDPAPIException("api.customview.invalid.column",4001);
			}
			filterFields.put(tableName);
			crit = new Criteria(Column.getColumn(tableName,criteriaColumn.getColumnName()),value,comparator,false);
		}else if(tableName.equals("RegionDefinition")){

			// Region criteria become a site sub-query: requests whose SITEID is among the sites of
			// matching regions.
			SelectQuery siteSubQuery = new SelectQueryImpl(Table.getTable("SiteDefinition"));
			siteSubQuery.addSelectColumn(Column.getColumn("SiteDefinition","SITEID"));
			Join regionJoin = new Join("SiteDefinition", "RegionDefinition", new String[]{"REGIONID"}, new String[]{"REGIONID"}, 1);
			siteSubQuery.addJoin(regionJoin);
			Criteria regionCriteria = new Criteria(Column.getColumn("RegionDefinition","REGIONNAME"),value,comparator,false);
			siteSubQuery.setCriteria(regionCriteria);
			DerivedColumn siteColumn = new DerivedColumn("SITEID", siteSubQuery);
			crit = new Criteria(Column.getColumn("WorkOrder","SITEID"),siteColumn,8);
		}else{
			// UserAdditionalFields criteria are not supported and throw error 4001.
			if(tableName.equals("UserAdditionalFields")){
				throw new SDPAPIException("api.customview.invalid.column",4001);
			}
			// Other tables are reached through the join the custom view used; the field owning
			// that join's base column is found, and the criterion targets the referenced table
			// named "<field>_<table>", such as requester_AaaUser. A field without a referenced
			// entity leaves the criterion null.
			Join customViewJoin = WorkOrderAPIUtil.getInstance().getCustomViewJoin(customViewSQ,tableAlias,false);
			if(tableName.equals("AaaUser") || tableName.equals("SDOrganization")){// user and organization tables are reached through a further join; resolve that one
				customViewJoin = WorkOrderAPIUtil.getInstance().getCustomViewJoin(customViewSQ,customViewJoin.getBaseTableAlias(),false);
			}
			Field field = WorkOrderAPIUtil.getInstance().getFieldFromRelationalMapping(fieldMap,customViewJoin.getBaseTableName(),customViewJoin.getBaseTableColumn(0));
			if(field.getRefEntity() != null){
				filterFields.put(field.getName());
				String referencedTableName = field.getName()+"_"+tableName;//TableName set for a referenced entity is refentityname_table
				crit = new Criteria(Column.getColumn(referencedTableName,criteriaColumn.getColumnName()),value,comparator,false);
			}
		}
		return crit;
	}

	/**
	 * Adds the joins the custom-view criteria need. UDF and service tables join WorkOrder on
	 * WORKORDERID when absent; referenced entities get partial data columns when their data is
	 * cached or when the field is neither a default list-view field nor requested; description and
	 * resolution tables are joined directly when absent.
	 */
	private void addJoinsToSelectQuery(SelectQuery listViewQuery, List<String> fieldsRequired,JSONArray filterFields) throws Exception {
	if (filterFields != null && filterFields.length() > 0) {
			List<Field> defaultListViewFields = EntityFields.getDefaultFieldsForListView(APIContext.getAPIRequest().entity);
			ArrayList<String> serviceCategoryTables = ServiceCatalogUtil.getInstance().getAllServiceCategoryTables();
			for (int i = 0; i < filterFields.length(); i++) {
				String fieldName = (String) filterFields.get(i);
				if (!fieldName.equals(MDHSettings.getInstance().getDynamicTableName("WorkOrder_Fields")) && !fieldName.equals(MDHSettings.getInstance().getDynamicTableName("ServiceCatalog_Fields")) && !serviceCategoryTables.contains(fieldName)) {
					Field fieldObj = EntityFields.getFieldByName(APIContext.getAPIRequest().entity, fieldName);
					Entity refEntity = fieldObj.getRefEntity();
					if (refEntity != null) {
						if (APIFrameworkUtil.isEntityDataCached(refEntity) || (!defaultListViewFields.contains(fieldObj) && (fieldsRequired == null || !fieldsRequired.contains(fieldObj.getName())))) {
							try {
								addPartialDataColumnsForRefEntity(listViewQuery, refEntity, fieldObj);
							} catch (IllegalArgumentException ie) {
								// It's okay
							}
						}
					} else if (fieldObj.getTableName() !=null && !listViewQuery.getTableList().contains(Table.getTable(fieldObj.getTableName()))) {
						if (fieldObj.getTableName().equals("RequestResolution")) {
							Join j = new Join(Table.getTable("WorkOrder"), Table.getTable("RequestResolution"), new String[] {"WORKORDERID"}, new String[] {"REQUESTID"}, 1);
							listViewQuery.addJoin(j);
						} else if (fieldObj.getTableName().equals("WorkOrderToDescription")) {
							Join j = new Join(Table.getTable("WorkOrder"), Table.getTable("WorkOrderToDescription"), new String[] {"WORKORDERID"}, new String[] {"WORKORDERID"}, 1);
							listViewQuery.addJoin(j);
						}
					}
				} else {
					List<Table> tableList = listViewQuery.getTableList();
					if (!tableList.contains(Table.getTable(fieldName))) {
						String[] woIDColumn = new String[]{"WORKORDERID"};
						Join udfJoin = new Join("WorkOrder", fieldName, woIDColumn, woIDColumn, 1);
						listViewQuery.addJoin(udfJoin);
					}
				}
			}
			listViewQuery = SDPMetaDataUtil.removeSelectColumns(listViewQuery);
		}
	}

 
	/**
	 * Replaces the inherited list query with one built from the tables recorded on the transient
	 * object. It sorts, adds custom-view joins, clears select columns, sets paging unless
	 * exporting, and on mssql pre-selects the page's request ids and then queries rows by those
	 * ids. Allowed-values and convenience calls keep the original query.
	 */
	protected SelectQuery modifyListQuery(ListInfo input,SelectQuery origQuery, APIRequest apiRequest) throws Exception {
		WorkOrderTransientObject transObj = WorkOrderAPIUtil.getInstance().getWOTransientObjFromAPIRequest(APIContext.getAPIRequest()); 
		if("projects".equals(apiRequest.firstTokenInPath))
		{
		    transObj.addJoinTables("WOToProjects");
		}
		if (origQuery != null && input.getAllowedValuesInfo() == null && apiRequest.convenienceOperationName == null) {
			Criteria origCrit = origQuery.getCriteria();
            // One flag per recorded table, all set to true, for QueryConstructor.get.
            boolean[] isLeftJoins = new boolean[transObj.getJoinTables().size()];
            Arrays.fill(isLeftJoins, true);
            SelectQuery sql = QueryConstructor.get(transObj.getJoinTables(), isLeftJoins,null);
			handleSortField(input, sql);
			if (transObj.getFilterFields().length() > 0) {
				addJoinsToSelectQuery(sql,input.getRequiredFields(), transObj.getFilterFields());
			}
			// Select columns produced by QueryConstructor are removed;
			// addSelectColumnsToSelectQuery adds the wanted ones later.
			List<Column> cols = sql.getSelectColumns();
			for (Column column : cols) {
				sql.removeSelectColumn(column);
			}
			
			if(!transObj.getIsExport()){
				Range range = getRange(input, true);
				sql.setRange(range);
			}
			
			// On MSP or SCP the trash view also joins SDUser on the requester when that table is
			// not present yet.
			if (ServiceDeskUtil.isMSPOrSCP() && input != null && input.getFilterBy() != null && input.getFilterName() != null && input.getFilterName().equalsIgnoreCase("TRASH") 
					&& sql !=null && !sql.getTableList().contains(new Table("SDUser"))){		
				sql.addJoin(new Join("WorkOrder", "SDUser", new String[]{"REQUESTERID"}, new String[]{"USERID"}, 1));
			}
			
			
			// mssql path: the paged id query keeps the original criteria and is saved for
			// getTotalCount; the ids found are saved, and if there are any the query switches to
			// full rows with a criterion on those ids, while the original criteria is saved for
			// converToJSONArray to restore. Example: a page of ids 7, 9 and 12 gives a criterion
			// on WORKORDERID with those three values.
			if (ConnectionUtil.getActiveDBServer().equals("mssql")) {
				sql.addSelectColumn(Column.getColumn("WorkOrder", "WORKORDERID"));
				sql.setCriteria(origCrit);
				transObj.setListApiNewQuery(sql);
				ArrayList<Long> workorderIds = null;
				try {
					String PK = apiRequest.entity.getIdentifierField().getColumnName();
					Map<Long,Object []> resultObj = DButilities.getInstance().executeAndGetValueFromDB(sql, PK);
					resultObj.remove(0l);
					workorderIds = new ArrayList<Long>(resultObj.keySet());
				}catch(QueryConstructionException qex){
					logger.log(Level.SEVERE,qex.getMessage(),qex);
					// A QueryConstructionException mentioning "Improper value" becomes error 4001,
					// any other becomes 4004.
					if(qex.getMessage().contains("Improper value"))	{
						throw new SDPAPIException(4001);
					}else{
						throw new SDPAPIException(4004);
					}
					
				}
				transObj.setWoIdsSelectedInGetAll(workorderIds);
				if(workorderIds.size() > 0) {
					sql.removeSelectColumn(Column.getColumn("WorkOrder", "WORKORDERID"));
					addSelectColumnsToSelectQuery(sql,input);
					Field idField = EntityFields.getIdentifierField(entity);
					Column pkCol = Column.getColumn(idField.getTableName(), idField.getColumnName());
					Criteria idsCrit = new Criteria(pkCol,workorderIds.toArray(),8);
					origCrit = sql.getCriteria();
					sql.setCriteria(idsCrit);
				}
				transObj.setListviewApiCriteria(origCrit);
			} else {
				addSelectColumnsToSelectQuery(sql,input);
				sql.setCriteria(origCrit);
			}
			return sql;
		}
		return origQuery;
	}

	/**
	 * Builds extra metadata for a field: for dynamic fields its fafr_key, service category name,
	 * sortability, PII flag and constraints; for fixed fields a mapped fafr_key. Some "for"
	 * contexts add dependencies or special criteria conditions. Errors are printed and whatever
	 * was built so far is returned.
	 */
	protected JSONObject getCustomAttributesForField(Field f, boolean includeSubFields, APIRequest apiRequest) {
		JSONObject finfo = new JSONObject();
		String field_name = f.getName();
		try {
			if(f.isDynamicField()) {
				String tableName = f.getTableName();
				if(f.getEntity().getName().equals("request_maintenance")) {
					// request_maintenance tables carry a leading "S", removed here. Example:
					// SWorkOrder_Fields becomes WorkOrder_Fields, giving the key
					// WorkOrder_Fields_UDF_CHAR1.
					tableName = tableName.substring(1);
				}
				if(tableName.contains("ServiceCatalog_Fields")) {
					finfo.put("fafr_key",f.getColumnName());
				}else {
					finfo.put("fafr_key",tableName+"_"+f.getColumnName());
					// Service request tables also report their service's name as
					// service_category_name.
					if(tableName.startsWith("ServiceReq_")) {
						Long serviceId = ServiceCatalogUtil.getInstance().getServiceId(tableName);
						String categoryName = ServiceCatalogUtil.getInstance().getServiceName(serviceId);
						finfo.put("service_category_name",categoryName);
					}
				}
				// Multi-select UDFs are not sortable; every other dynamic field is.
				if(field_name.startsWith("udf_multiselect_")){
					finfo.put("sortable",false);
				}else{
					finfo.put("sortable",true);
				}
				boolean is_pii=WorkOrderAPIUtil.getInstance().getUDFPIIinfo(field_name,tableName );
				finfo.put("is_pii",is_pii);
				try{
					JSONObject constraintObj= WorkOrderAPIUtil.getInstance().getUDFConstraints( field_name,  tableName,  f.getColumnName());
					// An empty constraints object, "{}", is left out.
					if(constraintObj!=null && (!constraintObj.toString().equals("{}")) ){ 
						finfo.put("constraints",constraintObj );
					}
				}catch(Exception ex){
					ex.printStackTrace();
				}
			}else if(WorkOrderAPIUtil.getFAFRKeys().containsKey(field_name)) {
				finfo.put("fafr_key",WorkOrderAPIUtil.getFAFRKeys().get(field_name));
			}	
			
			if(apiRequest != null) {
				InputData inputData = apiRequest.inputData;
				JSONObject inputJson = inputData.getInputJSON();
				if(inputJson != null) {
					String forStr = inputJson.optString("for");
					RequestWorkFlowRuleUtil.ForEnum forStrEnum = RequestWorkFlowRuleUtil.ForEnum.getValueForString(forStr);
					// Field-update contexts for requests declare subcategory as depending on
					// category and item on subcategory; criteria contexts get special conditions
					// instead.
					if(forStrEnum != null && forStrEnum.module.equals("request") && forStrEnum.isFieldUpdateMetaInfo()) {
						//Add dependent field info for ex: subcategory depends on category
						if("subcategory".equals(f.getName())){
							finfo.put("depends_on","category");
						}
						else if("item".equals(f.getName())){
							finfo.put("depends_on","subcategory");
						}
					} else if(forStrEnum != null && forStrEnum.module.equals("request") && forStrEnum.isCriteriaMetaInfo()) {
						
						WorkOrderAPIUtil.getInstance().appendSpecialCriteriaConditionsInMeta(f, finfo, forStr);
							
						
					}
				}
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return finfo;
		
	}

	
	/**
	 * Whitelists sub-fields of user, site, status and group references for particular "for"
	 * contexts; anything not matched here is decided by the inherited rule.
	 */
	@Override
	protected boolean includeChildFields(Field f, Field childfield , InputData inputData) {
		
		// User sub-fields: is_vipuser is offered except under an SCP license, is_technician except
		// on the technician field itself.
		ArrayList<String> userSubFieldsList = new ArrayList<String>();
		userSubFieldsList.add("employee_id");
		userSubFieldsList.add("email_id");
		userSubFieldsList.add("secondary_emailids");
		if(!ServiceDeskUtil.isSCPLicense()) {
			userSubFieldsList.add("is_vipuser");
		}		
		userSubFieldsList.add("jobtitle");
		userSubFieldsList.add("cost_per_hour");
		if(!"technician".equals(f.getName())){
			userSubFieldsList.add("is_technician");	
		}
		ArrayList<String> siteSubFieldsList = new ArrayList<String>();
		siteSubFieldsList.add("name");
		siteSubFieldsList.add("description");
		siteSubFieldsList.add("city");
		siteSubFieldsList.add("state");
		siteSubFieldsList.add("postal_code"); 
		siteSubFieldsList.add("country");
		siteSubFieldsList.add("region");			
		
		if(inputData != null && inputData.getInputJSON() != null && inputData.getInputJSON().has("for")) {
			String forParam = inputData.getInputJSON().optString("for");
			RequestWorkFlowRuleUtil.ForEnum forStrEnum = RequestWorkFlowRuleUtil.ForEnum.getValueForString(forParam);//criteria - automation or request_rule
			// List view and advanced search filters always offer status.name.
			if("list_view_filter".equals(forParam) || "advanced_search_filter".equals(forParam)) { //both for request and workorder
				if("status".equals(f.getName()) && "name".equals(childfield.getName())) {
					return true;
				}
			}else if(forStrEnum != null && forStrEnum.isCriteriaMetaInfo()) {
				if("requester".equals(f.getName()) || "technician".equals(f.getName()) || "current_user".equals(f.getName()) || "on_behalf_of".equals(f.getName()) || "editor".equals(f.getName()) || "created_by".equals(f.getName())) {
					if(userSubFieldsList.contains(childfield.getName())) {
						// cost_per_hour is withheld in timer, pre-rule and post-rule criteria
						// though it is in the user list.
						if("cost_per_hour".equalsIgnoreCase(childfield.getName()) && ("request_timer.criteria".equals(forParam) || "request_pre_rule.criteria".equals(forParam) || "request_post_rule.criteria".equals(forParam))) {
							return false;
						} else {
							return true;
						}
					}
				} else if("status".equals(f.getName())) {
					if("in_progress".equals(childfield.getName()) || "stop_timer".equals(childfield.getName())) {
						return true;
					}
				} else if("site".equals(f.getName())){
					if(siteSubFieldsList.contains(childfield.getName())) {
						return true;
					}
				}
				// In criteria contexts, name is offered for any referenced entity.
				if(f.getRefEntity() != null) {
					if("name".equalsIgnoreCase(childfield.getName())) {
						return true;
					}
				}
			} else if(forStrEnum != null && forStrEnum.isLifeCycleMetaInfo()) { // only request
				// Lifecycle contexts offer group.name, the user sub-fields for user or technician
				// references, and the site sub-fields.
				if("group".equals(f.getName()) && "name".equals(childfield.getName()))
				{
					return true;
				}
				if("user".equals(f.getRefEntityName()) || "technician".equals(f.getRefEntityName()))
				{
					if(userSubFieldsList.contains(childfield.getName())) {
						return true;
					}
				}
				if("site".equals(f.getName())){
					if(siteSubFieldsList.contains(childfield.getName())) {
						return true;
					}
				}
			} else if(forStrEnum != null && forStrEnum.forStr.equals("request_pre_rule.field_update")){
				// The pre-rule field-update context offers group.name only; other sub-fields
				// follow the inherited rule.
				if("group".equals(f.getName()) && "name".equals(childfield.getName()))
				{
					return true;
				}
			}
		} 
		return super.includeChildFields(f, childfield ,inputData);
	}

	/**
	 * Prepares metadata for the request form. It first works out which fields the template or
	 * templates allow and stores that set on the transient object, where includeFieldInMetainfo
	 * reads it. It then post-processes the inherited metadata and, for plain or requestproperties
	 * calls, adds catalog resources and extra entries.
	 */
	@Override
	 protected JSONObject getMetaInfoFor(APIRequest apiRequest) throws Exception
    	{
		Long userId = ServiceDeskUtil.getInstance().getUserIdFromAPIContext();
    	SDResourceBundle bnd = new SDResourceBundle(userId);
    	HashSet allowedFieldSet = null;
	    	InputData inputData = apiRequest.inputData;
	    	JSONObject inputJson = inputData.getInputJSON();
	    	String forStr="";
	    	Long templateID = null;
	    	WorkOrderTransientObject transObj = WorkOrderAPIUtil.getInstance().getWOTransientObjFromAPIRequest(apiRequest);
	    	if(inputJson != null){
	    		forStr = inputJson.optString("for");
				// requestproperties uses the fields of the given template, or of a null template
				// id when none is given; the set is not null in this branch.
				if(forStr !=null && forStr.equalsIgnoreCase("requestproperties")){
					allowedFieldSet = new HashSet();
					if(inputJson.has("template")){
						templateID = inputJson.getJSONObject("template").getLong("id");
					}
					HashSet templateFields =  WorkOrderAPIUtil.getInstance().getAllowedFieldsForRequestTemplate(templateID);
					allowedFieldSet.addAll(templateFields);
				}/*Service catalog Template Cases Handling**/
				else if (ServiceCatalogUtil.getInstance().isServiceCatalogModuleEnabled() && ("advanced_search_filter".equals(forStr) || "list_view_filter".equals(forStr))) {
					// Filter contexts with the service catalog module switch UDF loading to the
					// service tables.
					transObj.setLoadUdfFor("service");
				}
				else if (inputJson.optJSONArray("templates") != null && inputJson.optJSONArray("templates").length()>0) {
			        // A templates array gives the union of the allowed fields of every listed
			        // template.
			        JSONArray templates = inputJson.optJSONArray("templates");
			        allowedFieldSet = new HashSet();
			        for(int i=0; i< templates.length(); i++){
			            Long templateId = templates.getJSONObject(i).getLong("id");
			            HashSet templateFields = WorkOrderAPIUtil.getInstance().getAllowedFieldsForRequestTemplate(templateId);
			            allowedFieldSet.addAll(templateFields);
			        }
				}
	    	}
	    	// A null set, as for contexts other than those above, means no template restriction.
	    	transObj.setTemplateFields(allowedFieldSet);
	    	JSONObject meta_info = super.getMetaInfoFor(apiRequest);
    		// maintenance and service_category are marked not sortable in the metadata.
    		if(meta_info.getJSONObject("fields").has("maintenance")){
    			meta_info.getJSONObject("fields").getJSONObject("maintenance").put("sortable", false);
    		}
    		if(meta_info.getJSONObject("fields").has("service_category")){
    			meta_info.getJSONObject("fields").getJSONObject("service_category").put("sortable", false);
    		}
	    	JSONObject metaObj = WorkOrderAPIUtil.getInstance().reconstructMetaInfoObj(meta_info,forStr,allowedFieldSet);
	    	// With no "for" or with requestproperties, a catalog template, taken from the input or
	    	// from the request's own id, adds its resources under "resources".
	    	if (forStr.equals("") || forStr.equalsIgnoreCase("requestproperties")) {
	    		JSONObject arr = metaObj.getJSONObject("fields");
	    		Long entityID = inputData.getEntityId();
	    		if(inputJson != null && inputJson.has("template")){
	    			templateID = inputJson.getJSONObject("template").getLong("id");
	    		}else if(entityID != null){
	    			templateID = WOTemplateUtil.getInstance().getTemplateForWorkOrder(Long.toString(entityID));
	    		}
	    		if(templateID != null && WOTemplateUtil.getInstance().isCatalogTemplate(templateID)){
		    		JSONObject catalogResources = ServiceCatalogUtil.getInstance().getServiceResources(templateID);
		    		JSONObject templateFieldsJson = new JSONObject();
		    		WOTemplateUtil.getInstance().addResourceInfo(catalogResources,templateFieldsJson);
		    		arr.put("resources",templateFieldsJson);
	    		}
	    		
	    	// requestproperties also lists requester, attachments and resolution, with display
	    	// names from the user's resource bundle.
	    	if (forStr.equalsIgnoreCase("requestproperties")) {
				JSONObject requesterObj = new JSONObject();
				requesterObj.put("display_name", bnd.getString("sdp.requests.common.reqname"));
				arr.put("requester", requesterObj);
				JSONObject attachmentsObj = new JSONObject();
				attachmentsObj.put("display_name", bnd.getString("sdp.common.attachments"));
				arr.put("attachments",attachmentsObj);
				JSONObject resolutionObj = new JSONObject();
				resolutionObj.put("display_name", bnd.getString("sdp.requests.viewrequest.tabtitle2"));
				arr.put("resolution",resolutionObj);	
	    	}	
			metaObj.put("fields", arr);
	    	}
	    	return metaObj;
    	}

	/**
	 * RECIPIENT_EMAIL paired with TO_CC_BCC is treated as one merged field; other pairs follow the
	 * inherited rule.
	 */
	@Override
	protected boolean isMergedField(Column leftCol, Column rightCol) {
		if(leftCol!=null && rightCol!=null) { 
		if((leftCol.getColumnName().equals("RECIPIENT_EMAIL")) && (rightCol.getColumnName().equals("TO_CC_BCC"))) {
			return true;
		}	
		}
		return super.isMergedField(leftCol, rightCol);
	}

	/**
	 * Maps a query column back to an API field. For RECIPIENT_EMAIL the value picks the field:
	 * "to" gives email_to, "cc" gives email_cc, anything else is lowercased, so "Bcc" gives bcc.
	 * Service request UDF table aliases give a DynamicField under the udf_fields holder.
	 */
	@Override
	protected Field getFieldForColumn(Column leftcol, Object rightVal) {
		 if(leftcol == null)
		    {
		    	return null;
		    }
	    	
	        /*
	         * if mailid_to is email_to/email-cc
	         */
	        if(leftcol.getColumnName().equals("RECIPIENT_EMAIL")){
	        	if(rightVal.toString().equalsIgnoreCase("to")){
	            	rightVal ="email_to";
	            }else if(rightVal.toString().equalsIgnoreCase("cc")){
	            	rightVal  = "email_cc";
	            }
	        	return EntityFields.getFieldByName(entity, String.valueOf(rightVal).toLowerCase());
	        }
	        
	        else if(leftcol.getTableAlias().startsWith("ServiceReq_")) {
	        	try {
	        		/*
	        		 * handling all the custom fields for requets
	        		 */
	        		String udfTableName = leftcol.getTableAlias();
					DataObject dob = ServiceDeskUtil.getInstance().getUDFDO(udfTableName);
					// If the table has no ColumnAliases rows, the suffixed table of a non-default
					// helpdesk is tried. Example: alias ServiceReq_A with helpdesk 7 reads
					// ServiceReq_A_7.
					if (!dob.containsTable("ColumnAliases")) {
						Long hepDeskId = MDHThreadLocal.getHelpdesk();
						if(hepDeskId!=null && !MDHSettings.getInstance().isDefaultHelpdesk(hepDeskId)){
							dob = ServiceDeskUtil.getInstance().getUDFDO(udfTableName+"_"+hepDeskId);
						}
					}
					if(dob.containsTable("ColumnAliases")) {
						Criteria cri = new Criteria(Column.getColumn("ColumnAliases", "COLUMNNAME"),(Object)leftcol.getColumnName(),0);
						Row row = dob.getRow("ColumnAliases", cri);
						// The DynamicField is built as in getDynamicFieldsForTable, without the
						// request_maintenance prefix; with no matching row, no udf_fields holder,
						// or an error, the inherited lookup is used.
						if(row!=null) {	
								Long id =(Long) row.get("COLUMNALIASESID"); //No I18N
								String fieldType= (String) row.get("FIELD_TYPE"); //NO I18N
								CustomModuleConstants.CustomFieldType customType = CustomModuleConstants.CustomFieldType.getFieldType(fieldType);
								String name = WOTemplateUtil.getInstance().getDynamicFieldName(fieldType, id);
								JSONObject fieldJson = new JSONObject();
								fieldJson.put("name",name);
								fieldJson.put("type", customType.getApiType());
								fieldJson.put("display_name",(String) row.get("ALIASNAME"));	
								fieldJson.put("selectable", CustomModuleConstants.CustomFieldType.getFieldType(fieldType).isSelectable() );
								String tableName=(String) row.get("TABLENAME");
								String relTable = tableName;
								String columnName=(String) row.get("COLUMNNAME");
								fieldJson.put("relational_mapping",relTable+"."+columnName);
								List<Field> udfHolders = EntityFields.getUDFHolderFields(entity);
								Field udfHolder = null;
								for (int i = 0; i < udfHolders.size(); i++) {
									udfHolder =  udfHolders.get(i);
									if(udfHolder.getName().equals("udf_fields")){
										return new DynamicField(udfHolder,fieldJson,id);
									}
								}
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
	      }	     
	        return super.getFieldForColumn(leftcol, rightVal);
	}

    /**
     * Decides whether a field appears in metadata, based on the license and the "for" context.
     * Fields invalid for the license are hidden; each context then applies its own whitelist, and
     * fields that pass go to the inherited rule. An exception skips the remaining checks and falls
     * back to the inherited rule.
     */
    @Override
    protected boolean includeFieldInMetainfo(Field field, InputData inputData, NavigationInfo parentInfo) {

        try {
            ArrayList invalidFieldsBasedOnLicense = WorkOrderValidationUtil.getInstance().getInvalidFieldsBasedOnModule();

            if( (invalidFieldsBasedOnLicense != null) && invalidFieldsBasedOnLicense.contains(field.getName()) ){
                return false;
            }

            Boolean forLifeCycle = false;
            Boolean forRequestProperties = false;
            Boolean forListViewFilter = false;
            Boolean forWFRule = false;
            Boolean forAdvancedSearch = false;
            Boolean forTimerInitDelay = false;
            Boolean forProjAssociation = false;

            JSONObject inputJson = inputData.getInputJSON();
            String forStr = "";
            RequestWorkFlowRuleUtil.ForEnum forStrEnum = null;

            // Contexts are tested in this order and only the first match is set; advanced search
            // is tested separately. The timer initial delay and project association flags are
            // reached only when ForEnum has no value for those strings.
            if (inputJson != null) {
                forStr = inputJson.optString("for");
                forStrEnum = RequestWorkFlowRuleUtil.ForEnum.getValueForString(forStr);
                if(forStrEnum != null && forStrEnum.isLifeCycleMetaInfo()){
                        forLifeCycle = true;
                }

               else if("requestproperties".equals(forStr)){
                    forRequestProperties = true;
                }

               else if ("list_view_filter".equals(forStr)) {
                    forListViewFilter = true;
               }

               else if(forStrEnum != null && !forStrEnum.isLifeCycleMetaInfo()){
                    forWFRule = true;
                }
               else if ("request_timer.initial_delay_configuration".equals(forStr)){
                   forTimerInitDelay = true;
               }
              else if ("association_project".equals(forStr)){
                    forProjAssociation = true;
              }
               if ("advanced_search_filter".equals(forStr)) {
                   forAdvancedSearch = true;
               }
            }

            // Calls without a recognized context, and requestproperties, are limited to the
            // template field set stored by getMetaInfoFor; UDF holders always pass this test.
            if (!forLifeCycle && !forWFRule && !forListViewFilter && !forAdvancedSearch && !forTimerInitDelay && !forProjAssociation) {

                HashSet templateFields = WorkOrderAPIUtil.getInstance().getWOTransientObjFromAPIRequest(APIContext.getAPIRequest()).getTemplateFields();
                if (!field.isUDFFieldHolder() && templateFields != null) {
                    if (!templateFields.contains(field.getName())) {
                        return false;
                    }
                }

            }

            if(forLifeCycle) {
                ArrayList allowedFields = WorkOrderAPIUtil.getAllowedFields("lifecycle");
                HashSet templateFields = WorkOrderAPIUtil.getInstance().getWOTransientObjFromAPIRequest(APIContext.getAPIRequest()).getTemplateFields();

                HashMap defaultFieldsInTemplate = WOTemplateUtil.getInstance().getDefaultFieldsMap(true, "view");
                // current_user is allowed in every lifecycle context.
                if(field.getName().equals("current_user")){ //to enable current user in all life cycle events
                    return true;
                }
                // In lifecycle contexts a field must be on the lifecycle list, or be a UDF when
                // udf_fields is listed; dynamic fields and template default fields must also be in
                // the template field set.
                if (allowedFields.contains(field.getName()) || (field.isDynamicField() && allowedFields.contains("udf_fields"))) {
                    if(!field.isUDFFieldHolder() && templateFields != null)
                    {
                        if((field.isDynamicField() ||  (defaultFieldsInTemplate != null && defaultFieldsInTemplate.containsKey(field.getName())))  && !templateFields.contains(field.getName())){
                            return false;
                        }
                    }
                } else {
                    return false;
                }
            }

            // Workflow-rule contexts use the list for that "for" value. current_user returns true
            // at once for request lifecycle contexts and for business-rule or custom-trigger
            // criteria; other allowed fields continue to the later checks.
            if(forWFRule){
                ArrayList allowedFields = WorkOrderAPIUtil.getAllowedFieldsForWFRule(inputJson.getString("for"));
                if (allowedFields.contains(field.getName()) || (field.isDynamicField() && allowedFields.contains("udf_fields"))) {
                    if(field.getName().equals("current_user") && forStrEnum != null && forStrEnum.module.equals("request") && ((forStrEnum.isLifeCycleMetaInfo()) || ((forStrEnum.workFlowType.equals(WorkFlowConfig.WorkFlowType.BUSINESS_RULES) || forStrEnum.workFlowType.equals(WorkFlowConfig.WorkFlowType.CUSTOM_TRIGGER)) && forStrEnum.isCriteriaMetaInfo()))){
                        /*Add current user option in
                         * request business rule in life cycle criteria and action
                         * request business rule in criteria
                         * request custom trigger in criteria
                         */
                        return true;
                    }
                } else {
                    return false;
                }

            }
            if(forRequestProperties){
               ArrayList allowedFields = WorkOrderAPIUtil.getAllowedFields("requestproperties");
               if (!allowedFields.contains(field.getName()) && !(field.isDynamicField() && allowedFields.contains("udf_fields"))) {
                    return false;
                }

            }
            // Timer initial delay allows the udf_fields holder, date or datetime UDFs and the
            // listed date fields. Example: due_by_time passes, subject is hidden, and a date UDF
            // from a service table is hidden when the ServiceCatalog module is off.
            if(forTimerInitDelay){
                if("udf_fields".equals(field.getName()))
                    { return true; }
             ArrayList<String> initialDelayDateFields = new ArrayList<String>() {{
                    add("due_by_time");
                    add("created_time");
                    add("completed_time");
                    add("resolved_time");
                    add("scheduled_start_time");
                    add("scheduled_end_time");
                    add("responded_time");
                    add("ola_due_by_time");
                }};
                if((field.isDynamicField() && field.getFieldType() != FieldType.DATE && field.getFieldType() != FieldType.DATETIME) || (!field.isDynamicField() && !initialDelayDateFields.contains(field.getName()))){
                    return false;
                }
                else if(field.isDynamicField() && field.getTableName()!= null && field.getTableName().startsWith("Service") && !HdServiceDeskUtil.getInstance().isModuleEnabled("ServiceCatalog")){
                    return false;
                }
            }
            // Filters hide multi-select UDFs; other udf_ fields pass, and fixed fields need the
            // filter's whitelist.
            if (forListViewFilter) {
                if (field.getName().startsWith("udf_multiselect")) {
                    return false;
                }
                ArrayList allowedFields = WorkOrderAPIUtil.getAllowedFields("list_view_filter");
                if (!field.getName().startsWith("udf_") && !allowedFields.contains(field.getName())) {
                    return false;
                }
            }
            if (forAdvancedSearch) {
                if (field.getName().startsWith("udf_multiselect")) {
                    return false;
                }
                ArrayList allowedFields = WorkOrderAPIUtil.getAllowedFields("advanced_search_filter");
                if (!field.getName().startsWith("udf_") && !allowedFields.contains(field.getName())) {
                    return false;
                }
            }
            // Project association allows udf_ fields and its own whitelist.
            if(forProjAssociation)
            {
                ArrayList allowedFields = WorkOrderAPIUtil.getAllowedFields("association_project");
                if (!field.getName().startsWith("udf_") && !allowedFields.contains(field.getName())) {
                    return false;
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return super.includeFieldInMetainfo(field, inputData, parentInfo);
    }

    /**
     * After the inherited sort, a sort on the request id column is added unless grouping is used,
     * the id is already sorted on, or the sort includes CREATEDTIME or DUEBYTIME. SortColumn gets
     * input.getSortField() != null as its flag. Example: sort by subject adds the id sort; sort by
     * created_time does not.
     */
    @Override
    protected void handleSortField(ListInfo input, SelectQuery query) throws Exception {
        super.handleSortField(input, query);
        List<String> groupby = input.getGroupByFields();
        if (groupby == null) {
            Column col = this.getColumn(EntityFields.getIdentifierField(Entity.getByName("request")).getName(), query);
            SortColumn sortCol = new SortColumn(col, input.getSortField() != null);
            List<SortColumn> sortColList = query.getSortColumns();
            Boolean isWorkOrderSortPresent = false; //"work order" in sort field or not
            Boolean isWorkOrderSortNeeded = true; // false when sorting by created_time or due_by_time
            // With no sort field the loop is skipped and the id sort is added.
            if (input.getSortField() != null && sortColList != null) {
                for (int i = 0; i < sortColList.size(); i++) {
                    SortColumn sc = sortColList.get(i);
                    if (sc.getColumnName().equalsIgnoreCase("CREATEDTIME") ||sc.getColumnName().equalsIgnoreCase("DUEBYTIME") )
                    {
                        isWorkOrderSortNeeded=false;
                    } //need not add the Work Order sort if the sort field given is created_time or due_by_time
                    if (sc.getColumn().equals(col)) {
                        isWorkOrderSortPresent = true;
                    }
                }
            }
            if(!isWorkOrderSortPresent && isWorkOrderSortNeeded)
            {
                query.addSortColumn(sortCol);
            }
            
        }
    }

    /**
     * Life cycle rules are evaluated over every table of the entity, other rules over the standard
     * query without select columns.
     */
    public Criteria getRuleAsCriteria(Rule rule, String requiredFor) throws Exception {
        SelectQuery sq = null;
        if("life_cycle".equals(requiredFor)){
            sq = getSelectQueryWithAllTables();
        }else{
            sq = getSelectQueryWithoutSelectColumns();
        }

        Criteria cri = getCriteria(rule, sq);
        return cri;
    }

    /**
     * Uses the given query; a null query gives null criteria.
     */
    public Criteria getRuleAsCriteria(Rule rule, SelectQuery sq) throws Exception {
        Criteria cri = null;
        if (sq != null) {
            cri = getCriteria(rule, sq);
        }
        return cri;
    }

    /**
     * Uses the entity's list-view personality when it has one, else all its tables; either way
     * without select columns.
     */
    private SelectQuery getSelectQueryWithAllTables() throws Exception {
        List listViewTables;
        String personalityName = entity.getListviewPersonalityName();
        if (personalityName != null) {
            return SDPMetaDataUtil.getSelectQueryWithoutSelectColumns(entity, personalityName);
        } else {
            listViewTables = entity.getAllTables();
            SelectQuery query = SDPMetaDataUtil.getSelectQueryWithoutSelectColumns(listViewTables);
            return query;
        }
    }

    @Override
    protected JSONArray converToJSONArray(APIRequest apiRequest, SelectQuery query, ListInfo listInfo) throws Exception {
        JSONArray list = new JSONArray();

        // clear the query range and restore the list view criteria on MSSQL, only when there are no allowed values and no convenience operation

        if (listInfo.getAllowedValuesInfo() != null || apiRequest.convenienceOperationName != null) {
            list = super.converToJSONArray(apiRequest, query, listInfo);
        } else {
            // On mssql the ids chosen in modifyListQuery decide the rows: with none, an empty
            // array is returned at once; otherwise the range is cleared because the id criterion
            // already limits the rows to one page, and the saved list-view criteria is put back
            // afterwards.
            if (ConnectionUtil.getActiveDBServer().equals("mssql")) {
                WorkOrderTransientObject transObj = WorkOrderAPIUtil.getInstance().getWOTransientObjFromAPIRequest(APIContext.getAPIRequest());
                if (transObj.getWoIdsSelectedInGetAll().isEmpty()) {// no records selected, nothing to convert
                    return list;
                } else {// convert without range, then set the list view criteria back
                    query.setRange(null);
                    list = super.converToJSONArray(apiRequest, query, listInfo);
                    query.setCriteria(transObj.getListviewApiCriteria());
                }
            } else {
                list = super.converToJSONArray(apiRequest, query, listInfo);
            }
        }

        return list;
    }

    /**
     * Counts with the list query saved on the transient object by modifyListQuery when there is
     * one, else with the given query; errors other than SDPAPIException become 4004.
     */
    @Override
    public long getTotalCount(SelectQuery sq) throws SDPAPIException {
        try {
            WorkOrderTransientObject transObj = WorkOrderAPIUtil.getInstance().getWOTransientObjFromAPIRequest(APIContext.getAPIRequest());
            if (transObj != null && transObj.getListApiNewQuery() != null) {
                sq = transObj.getListApiNewQuery();
                return super.getTotalCount(sq);
            } else {
                return super.getTotalCount(sq);
            }
        } catch (SDPAPIException e) {
            throw e;
        } catch (Exception e) {
            e.printStackTrace();
            throw new SDPAPIException(4004);
        }
    }

    /**
     * The filter name modifyListQuery compares, case-insensitively, to spot the trash view on MSP
     * or SCP.
     */
    public String getTrashFilterName() {
        return "TRASH";
    }

    /**
     * true selects requests outside trash (ISPARENT true); false returns the trash filter
     * (ISPARENT false).
     */
    protected Criteria getCriteriaForTrashEntities(boolean excludeTrashCriteria) {
        if (excludeTrashCriteria) {
            return new Criteria(Column.getColumn("WorkOrder", "ISPARENT"), Boolean.valueOf(true), 0);
        }
        return getCriteriaForTrashFilter();
    }

	/**
	 * Narrows allowed values of a referenced field for requests. The "for" parameter is handled
	 * first and may return early; then field-specific rules apply for status, assets,
	 * requester-like users and others; finally group, site, sla and technician gain site and
	 * template rules. The returned criteria replaces baseCrit, and null is returned in some
	 * contexts.
	 */
	@Override
    protected Criteria modifyCriteriaForReferEntityAllowedValues(Criteria baseCrit, Entity referEnt,Long referringEntityId, Field referringField, JSONObject referEntJSON, ArrayList<Long> currentValueInDB, APIRequest apiRequest) throws Exception {
        
    	Criteria returnCrit=baseCrit;
    	String refname=referringField.getName();
    	
    	InputData inputData = apiRequest.inputData;
		if (inputData != null && inputData.getInputJSON() != null) {
			if (inputData.getInputJSON().has("for")) {
				String forParam = inputData.getInputJSON().optString("for");
				if (forParam != null && !"".equals(forParam)) {
					ArrayList allowedForAttributes = WorkOrderAPIUtil.getInstance().getSupportedForParamForAllowedValues();
					// A supported "for" value requires one of its roles, else error 4001 on "for".
					// Only fields listed for special handling are changed and returned right away:
					// on_behalf_of limited to requesters, template to rule criteria, and for
					// request_business_rule_unique_group one group per name.
					if (allowedForAttributes != null && allowedForAttributes.contains(forParam)) {
						ArrayList<String> typeSpecificRoles = WorkOrderAPIUtil.getInstance().getRolesBasedOnTypeForAllowedValues(forParam);
						if (typeSpecificRoles != null && typeSpecificRoles.size() > 0) {
							Boolean isRoleAuthorizedForType = WorkOrderAPIUtil.getInstance().authorizeRoleForType(typeSpecificRoles, forParam, apiRequest.userId);
							if (!isRoleAuthorizedForType) {
								WorkOrderAPIUtil.getInstance().logWarningMessage(this, "User doesn't have permission for the specified context param");
								throw new SDPAPIException(4001, "for");
							}else {
								ArrayList splFieldsForAllowedValues = WorkOrderAPIUtil.getInstance().getFieldsForSeparateAllowedValuesHandling(forParam);
								if (splFieldsForAllowedValues != null && splFieldsForAllowedValues.contains(refname)) {
									if("on_behalf_of".equals(refname)) {
										returnCrit=returnCrit.and(WorkOrderAPIUtil.getInstance().getCritfrReqstrOnly());
									}
									else if("template".equals(refname)) {
										returnCrit = WorkOrderAPIUtil.getInstance().getTemplateAllowedValuesCriteriaForRules();
									} else if("request_business_rule_unique_group".equals(forParam)){
								    	// The sub-query keeps the smallest QUEUEID per QUEUENAME
								    	// under the current criteria and helpdesk. Example: two
								    	// groups named Network with ids 10 and 12 leave only 10.
								    	SelectQuery subQuery = new SelectQueryImpl(Table.getTable("QueueDefinition"));
								    	subQuery.addSelectColumn(Column.getColumn("QueueDefinition", "QUEUEID").minimum());
								    	subQuery.setCriteria(returnCrit);
								    	subQuery.setGroupByClause(new GroupByClause( Collections.singletonList( Column.getColumn("QueueDefinition", "QUEUENAME") ) ));
								    	MDHSettings.getInstance().updateHelpdeskCriteria(subQuery);
								    	DerivedColumn derivedColumn = new DerivedColumn("QUEUEID", subQuery);
								    	return new Criteria(Column.getColumn("QueueDefinition", "QUEUEID"), derivedColumn, 8); 
								    }
									return returnCrit;
								}
							}
						}
					} else if ("request_custom_filter_migration".equals(forParam) &&
									HdServiceDeskUtil.getInstance().getSystemUser().equals(apiRequest.userId) && 
									!apiRequest.requestPolicy.fromClient) {
						// Custom filter migration by the system user outside the client: template
						// gets a criterion on TEMPLATENAME against "Default Service Item"; any
						// other field gets null.
						if ("template".equals(refname)) {
							Criteria cri = new Criteria(Column.getColumn("RequestTemplate_List", "TEMPLATENAME"), "Default Service Item", 1);
							return cri;
						} else {
							return null;
						}
					} else if ("operational_hours".equals(forParam) && 
									(HdServiceDeskUtil.getInstance().isUserContainsRoleInAPIContext("SDSiteAdmin") || 
									HdServiceDeskUtil.getInstance().isUserContainsRoleInAPIContext("SDAdmin"))){
						// operational_hours for site admins and admins defers to the
						// operational-hours site criteria built from the base.
						return WorkOrderAPIUtil.getInstance().getCriteriaForOperHrsSite(returnCrit, apiRequest);
					} else if ("request_share".equals(forParam) && "group".equals(refname)){
						return new Criteria(Column.getColumn("QueueDefinition", "ISDELETED"), false, 0, false);
					}
				}
			}
		}

		if((!"requester".equals(refname))&&(!"on_behalf_of".equals(refname))&&(!"editor".equals(refname))){
			// change_to_status offers pending statuses that do not stop the clock, AND-ed with the
			// base.
			if("change_to_status".equals(refname)) {
				Criteria scheduleCrit = new Criteria(Column.getColumn("StatusDefinition", "ISPENDING"), true, 0);
				scheduleCrit = scheduleCrit.and(new Criteria(Column.getColumn("StatusDefinition", "STATUSSTOPCLOCK"), false, 0));

				returnCrit = returnCrit == null ? scheduleCrit : (returnCrit.and(scheduleCrit));
			}
			else if("submitted_by".equals(refname) || "created_by".equals(refname)){

				// On non-GET calls, naming the system user for submitted_by or created_by sets the
				// criteria to null.
				if(!EntityOperation.GET.equals(apiRequest.operation)) {
					Long userId = null;
					if(referEntJSON.has("id")) {
						if(referEntJSON.get("id") instanceof Long) {
							userId = (Long) referEntJSON.get("id");
						}else {
							userId = new Long(referEntJSON.get("id").toString());
						}
					} else if(referEntJSON.has("name")) {			
						String name = referEntJSON.optString("name");		
						if(name != null){
							userId = ServiceDeskUtil.getInstance().getUserID(name);
						}					
	    			}
					if(userId != null && userId.equals(ServiceDeskUtil.getInstance().getSystemUser())){
						returnCrit = null;
					}
				}
			}
			else if (refname.equalsIgnoreCase("status")) {
				// Status rules are delegated together with the first current value from the
				// database, when there is one.
				Long currValInDB = null;
				if (currentValueInDB != null && currentValueInDB.size() > 0) {
					currValInDB = currentValueInDB.get(0);
				}
				returnCrit = WorkOrderValidationUtil.getInstance().getCriteriaForStatusField(referringField, referringEntityId, referEntJSON, currValInDB, apiRequest, returnCrit);
			}
			else if (refname.equalsIgnoreCase("assets")) {
    			// Requesters (not the system user) with SHOWWSOFREQINSS on see only assets owned
    			// by one user: the on_behalf_of user from the input or the old request, one taken
    			// from list info on other calls, or else themselves.
    			Criteria userCriteria = null;
    			if(ServiceDeskUtil.getInstance().getSystemUser().equals(apiRequest.userId) ||
    					!"Requester".equalsIgnoreCase(
    							ServiceDeskUtil.getInstance().getUserType(APIContext.getLoggedInUserId()))) {
    				//do nothing
    			}
    			else {
    				boolean defaultConfigVal = ((Boolean)HdServiceDeskUtil.getInstance().getDefaultConfigValue("SHOWWSOFREQINSS")).booleanValue();
    				if(defaultConfigVal) {
    					Long oboId = null;
    					if(apiRequest.operation.equals(EntityOperation.ADD) || apiRequest.operation.equals(EntityOperation.UPDATE)) {
    						JSONObject input = apiRequest.inputData.getInputJSON();
    						JSONObject reqInput = input.optJSONObject("request");
							// on_behalf_of is resolved by id, then by a non-empty email, then by
							// name.
							if (reqInput.has("on_behalf_of")) {
								JSONObject oboJSON = reqInput.optJSONObject("on_behalf_of");
								if (oboJSON != null) {
			    					if (oboJSON.has("id")) {
			    						oboId = oboJSON.optLong("id");
			    					} else if (oboJSON.opt("email_id")!=null && !oboJSON.opt("email_id").equals("")) {
			    						oboId = ServiceDeskUtil.getInstance().getUserIdForMail(oboJSON.optString("email_id"));
			    					} else if (oboJSON.has("name")) {
			    						String name = oboJSON.optString("name");
			    						if (name != null) {
			    							oboId = ServiceDeskUtil.getInstance().getUserID(name);
			    						}
			    					}

								}
							}
							else if(apiRequest.operation.equals(EntityOperation.UPDATE)){
								// An update without on_behalf_of falls back to the old request's
								// on-behalf-of user.
								WorkOrder oldBean = WorkOrderAPIUtil.getInstance().getWOTransientObjFromAPIRequest(apiRequest).getOldWOBeanForValidation();
								if(oldBean != null) {
									oboId = oldBean.getOBOUserId();
								}
							}
    					}
    					else if (apiRequest.inputData.getInputJSON() != null && apiRequest.inputData.listInfoObj != null) {
    						oboId = WorkOrderValidationUtil.getInstance().validateInputForAssetAllowedValues(apiRequest.inputData.listInfoObj.getListInfo(), apiRequest.userId);
    					}
    					//on_behalf_of can be the selected Requester for add op
    					if(oboId != null) {
    						userCriteria = new Criteria(Column.getColumn("ResourceOwner", "USERID"), oboId, 0);
    					}
    					else{
    						userCriteria = new Criteria(Column.getColumn("ResourceOwner", "USERID"), apiRequest.userId, 0);
    					}
    				}
    			}
    			if(returnCrit != null){
    				returnCrit= userCriteria == null ? returnCrit : returnCrit.and(userCriteria);
    			}else if(userCriteria != null){
    				returnCrit = userCriteria;
    			}
    		}
		}
		else if("requester".equals(refname) || "on_behalf_of".equals(refname) || "editor".equals(refname)) {
			// Requester-like fields: on_behalf_of gives technicians plain requesters and others
			// requesters filtered by the OBO config; requester stays open when the config is null
			// or All or technicians may be requesters, and is requesters-or-self otherwise; editor
			// follows the technician or editor configs.
			Criteria onlyRequesterCriteria = WorkOrderAPIUtil.getInstance().getCritfrReqstrOnly();
			Criteria moduleCriteriaForUser = null;
			if (refname.equals("on_behalf_of")) {
				if ("technician".equalsIgnoreCase(HdServiceDeskUtil.getInstance().getUserType(apiRequest.userId))) {
					moduleCriteriaForUser = onlyRequesterCriteria;
				} else {
					moduleCriteriaForUser = onlyRequesterCriteria.and(getCriteriaforOBOConfig(apiRequest.userId));
				}
			} else if (refname.equals("requester")) {
				Criteria siteCriteria = null;
				String requesterSearchConfig = GlobalConfigUtil.getInstance().getGlobalConfigValue("RequesterSearch", "RequesterFeatures");
				Boolean canIncludeTechAsRequester = Boolean.FALSE;
				WorkOrderTransientObject woTransObj = WorkOrderAPIUtil.getInstance().getWOTransientObjFromAPIRequest(apiRequest);
				if(woTransObj!=null ){
					canIncludeTechAsRequester = woTransObj.getCanIncludeTechnicianAsRequester();
					// Internal calls with the system user as requester drop all criteria.
					if(woTransObj.getIsInternalAPICall() &&  woTransObj.getIsSystemUserAsRequester()){
						return null;
					}
				}
				boolean showTechniciansAsRequester = (requesterSearchConfig == null || requesterSearchConfig.equals("All"))|| canIncludeTechAsRequester;
				if (showTechniciansAsRequester) // no need of additional filtering
					return returnCrit;
				moduleCriteriaForUser = onlyRequesterCriteria.or(new Criteria(Column.getColumn("SDUser", "USERID"), APIContext.getLoggedInUserId(), 0));
			} else if ("editor".equals(refname)) {

				if (ServiceDeskUtil.getInstance().isTechnicianCheck(apiRequest.userId) || HdServiceDeskUtil.getInstance().isSystemUserInAPI()) { //technicians used to view shared requests
					String searchReqConfig = GlobalConfigUtil.getInstance().getGlobalConfigValue("RequesterSearch", "RequesterFeatures");
					if ("RequesterOnly".equals(searchReqConfig)) {
						moduleCriteriaForUser = onlyRequesterCriteria;
					}
				} else {
					String editorConfig = GlobalConfigUtil.getInstance().getGlobalConfigValue("ShowRequesters", "RequestFeatures");
					Criteria editorCrit = WorkOrderAPIUtil.getInstance().getRequesterCriteriaForConfig(editorConfig, apiRequest.userId);
					String editorConfigForRequesters = GlobalConfigUtil.getInstance().getGlobalConfigValue("RequesterSearch", "EditorFeature");
					if (editorConfigForRequesters.equalsIgnoreCase("All")) {
						moduleCriteriaForUser = editorCrit;
					} else {
						moduleCriteriaForUser = onlyRequesterCriteria.and(editorCrit);
					}
				}
			}
			returnCrit = returnCrit.and(moduleCriteriaForUser);
		}

    	// Group: list-info calls adjust site criteria for groups; restricted technicians reading a
    	// form with an available template also get that template's group, OR-ed in.
    	if("group".equals(referringField.getName())) {
			if(apiRequest.inputData.getInputJSON() != null && apiRequest.inputData.listInfoObj != null)
				WorkOrderAPIUtil.getInstance().modifySiteCriteriaForGroupAllowedValues(apiRequest,referEnt);
			try{
				if(ServiceDeskUtil.getInstance().isTechnicianCheck(apiRequest.userId) &&
				ServiceDeskUtil.getInstance().isRestrictedAccess("SDP_REQUEST")  && apiRequest.operation == EntityOperation.GET && (inputData != null) && (inputData.getInputJSON() != null) && (inputData.getInputJSON().has("template"))){
					Long templateId = inputData.getInputJSON().getJSONObject("template").optLong("id");
					if(templateId != 0 && ServiceCatalogUtil.getInstance().checkTemplateAvailability4User(templateId)){
						Map<String, Long> templateSGT = WorkOrderAPIUtil.getInstance().getTemplateSiteGroupTech(templateId);
						if(templateSGT.containsKey("group") && templateSGT.get("group") != null){
							Criteria templateGroupCriteria = new Criteria(Column.getColumn("QueueDefinition", "QUEUEID"),templateSGT.get("group"), 0);
							if( returnCrit != null){
								returnCrit= returnCrit.or(templateGroupCriteria);
							}
							else{
								returnCrit = templateGroupCriteria;
							}
						}
					}
				}
			}catch(Exception e){
				e.printStackTrace();
			}
		}
		// Site: restricted technicians get their mapped sites plus, on add or template change, the
		// template's site; mail, PM task and system-user calls get no site limit; others get their
		// own site plus the input template's site.
		if("site".equals(referringField.getName())) {
			WorkOrderTransientObject woTransObj = WorkOrderAPIUtil.getInstance().getWOTransientObjFromAPIRequest(apiRequest);
			if (ServiceDeskUtil.getInstance().isTechnicianCheck(apiRequest.userId)) {
				if (ServiceDeskUtil.getInstance().isRestrictedAccess("SDP_REQUEST")) { // technician restricted to certain sites
					
					SelectQueryImpl siteSq = new SelectQueryImpl(Table.getTable("UserSiteMapping"));
					Criteria userCri = new Criteria(Column.getColumn("UserSiteMapping", "USERID"), apiRequest.userId, 0);
										
					siteSq.setCriteria(userCri);
					siteSq.addSelectColumn(Column.getColumn("UserSiteMapping", "SITEID"));
					DerivedColumn column = new DerivedColumn("SITEID", siteSq);

					MDHSettings.getInstance().updateHelpdeskCriteria(siteSq);
					
					Criteria siteCrit = new Criteria(Column.getColumn("SDOrganization", "ORG_ID"), column, 8);

					//also allow the template's site when a template is set on add or changed on update
					Long templateSiteId = (Long) apiRequest.getTransientValue("requestTemplateSite");
					// isRequestTemplateChanged counts as false when unset.
					Boolean isTemplateChanged = apiRequest.getTransientValue("isRequestTemplateChanged") != null ? (Boolean) apiRequest.getTransientValue("isRequestTemplateChanged") : false;
					if(templateSiteId != null && (apiRequest.operation == EntityOperation.ADD || (apiRequest.operation == EntityOperation.UPDATE && isTemplateChanged))){
						siteCrit = siteCrit.or(new Criteria(Column.getColumn("SDOrganization", "ORG_ID"), templateSiteId, 0));
					}
					if(returnCrit != null ){
						returnCrit = returnCrit.and(siteCrit);
					}
					else{
						returnCrit = siteCrit;
					}
				}

			} else if (woTransObj.getIsFromMail() || woTransObj.getIsFromPMTask() || 
							ServiceDeskUtil.getInstance().isSystemUserInAPI()) {
				//do nothing
			} else {
				Criteria siteCrit;
				String forParam = "";
				if (inputData != null && inputData.getInputJSON() != null) {
					if (inputData.getInputJSON().has("for")) {
						forParam = inputData.getInputJSON().optString("for");
					}
				}
				boolean defaultConfigVal = ((Boolean)HdServiceDeskUtil.getInstance().getDefaultConfigValue("SHOWWSOFREQINSS")).booleanValue();
				// For the assetpopup context the site limit applies only when SHOWWSOFREQINSS is
				// on.
				if(!"assetpopup".equals(forParam) || defaultConfigVal) {
					ArrayList<Long> allowedSiteIDS = new ArrayList<Long>();
					allowedSiteIDS = getUsersAllowedSiteIDS(allowedSiteIDS, apiRequest);
					
					if ((apiRequest.operation == EntityOperation.ADD || apiRequest.operation == EntityOperation.UPDATE) && inputData.getInputJSON() != null && inputData.getInputJSON().has("request")) { // Template Site should be available for user on template selection.
						WorkOrder woBean = (WorkOrder) apiRequest.inputData.getBeanObjectInInput();
						if(woBean.getTemplateID() != null) {
							allowedSiteIDS.add(WorkOrderAddAPIUtil.getInstance().getTemplateSite(woBean.getTemplateID()));
						}
					}
					siteCrit = new Criteria(Column.getColumn("SDOrganization", "ORG_ID"), allowedSiteIDS.toArray(), 8);
					
					if( returnCrit != null){
						returnCrit= returnCrit.and(siteCrit);
					}
					else{
						returnCrit = siteCrit;
					}
				}
			}
			try{
				if(ServiceDeskUtil.getInstance().isTechnicianCheck(apiRequest.userId) &&
				ServiceDeskUtil.getInstance().isRestrictedAccess("SDP_REQUEST") && apiRequest.operation == EntityOperation.GET && (inputData != null) && (inputData.getInputJSON() != null) && (inputData.getInputJSON().has("template"))){
					Long templateId = inputData.getInputJSON().getJSONObject("template").optLong("id");
					if(templateId != 0 && ServiceCatalogUtil.getInstance().checkTemplateAvailability4User(templateId)){
						Map<String, Long> templateSGT = WorkOrderAPIUtil.getInstance().getTemplateSiteGroupTech(templateId);
						if(templateSGT.containsKey("site") && templateSGT.get("site") != null){
							Criteria templateSiteCriteria = new Criteria(Column.getColumn("SDOrganization", "ORG_ID"),templateSGT.get("site"), 0);
							if( returnCrit != null){
								returnCrit= returnCrit.or(templateSiteCriteria);
							}
							else{
								returnCrit = templateSiteCriteria;
							}
						}
					}
				}
			}catch(Exception e){
				e.printStackTrace();
			}
		}
		else if("sla".equals(referringField.getName())) {
			// SLA for restricted technicians: service SLAs, or incident SLAs in the technician's
			// sites, plus site-less ones with ViewRequestsNotInAnySite. Other users keep the base
			// criteria.
			Criteria slaCriteria = null;
			if(ServiceDeskUtil.getInstance().isTechnicianCheck(apiRequest.userId)) {
				if (ServiceDeskUtil.getInstance().isRestrictedAccess("SDP_REQUEST", apiRequest.userId)) { // technician restricted to certain sites
					slaCriteria = new Criteria(Column.getColumn("SLADefinition", "ISSERVICESLA"), true, 0);
					Vector techSites = HdServiceDeskUtil.getInstance().getSites(apiRequest.userId, "SDP_REQUEST", false);
					Criteria incidentSLACriteria = null;
					// With no sites and no such role, incidentSLACriteria stays null and only
					// service SLAs remain.
					if(techSites.size()>0) {
						incidentSLACriteria = new Criteria(Column.getColumn("SLADefinition", "SITEID"),techSites.toArray(), 8);
					}
					if (ServiceDeskUtil.getInstance().isUserContainsRole("ViewRequestsNotInAnySite",apiRequest.userId)) {
						//if loggedinuser has viewRequestNotInAnySite role, then we can fetch not site associated items as well
						Criteria noSiteCriteria = new Criteria(Column.getColumn("SLADefinition", "SITEID"), null,0);
						incidentSLACriteria = incidentSLACriteria !=null ? incidentSLACriteria.or(noSiteCriteria) : noSiteCriteria;
					}
					
					if(incidentSLACriteria != null) {
						incidentSLACriteria=incidentSLACriteria.and(new Criteria(Column.getColumn("SLADefinition", "ISSERVICESLA"), false,0));
						slaCriteria = slaCriteria.or(incidentSLACriteria);
					}
				}
				returnCrit = slaCriteria != null ? returnCrit.and(slaCriteria) : returnCrit;
			}
		}
		// Technician for restricted technicians: the template's technician, if active, is OR-ed in
		// on add or template change; on GET with an available template its technician is OR-ed in
		// too.
		if("technician".equals(referringField.getName())) {
			if(ServiceDeskUtil.getInstance().isTechnicianCheck(apiRequest.userId) && ServiceDeskUtil.getInstance().isRestrictedAccess("SDP_REQUEST")){
				
			Long templateTechId = (Long) apiRequest.getTransientValue("requestTemplateTech");
			Boolean isTemplateChanged = apiRequest.getTransientValue("isRequestTemplateChanged") != null ? (Boolean) apiRequest.getTransientValue("isRequestTemplateChanged") : false;
			if(templateTechId != null && (apiRequest.operation == EntityOperation.ADD || (apiRequest.operation == EntityOperation.UPDATE && isTemplateChanged))){
					Criteria techCrit = new Criteria(Column.getColumn("PortalUsers", "USERID"),templateTechId, 0);
					techCrit =  techCrit.and(new Criteria(Column.getColumn("PortalUsers", "STATUS"),"ACTIVE", 0));
					returnCrit = returnCrit.or(techCrit);

				}
			}
			try{
				if(ServiceDeskUtil.getInstance().isTechnicianCheck(apiRequest.userId) &&
				ServiceDeskUtil.getInstance().isRestrictedAccess("SDP_REQUEST") && apiRequest.operation == EntityOperation.GET && (inputData != null) && (inputData.getInputJSON() != null) && (inputData.getInputJSON().has("template"))){
					Long templateId = inputData.getInputJSON().getJSONObject("template").optLong("id");
					if(templateId != 0 && ServiceCatalogUtil.getInstance().checkTemplateAvailability4User(templateId)){
						Map<String, Long> templateSGT = WorkOrderAPIUtil.getInstance().getTemplateSiteGroupTech(templateId);
						if(templateSGT.containsKey("technician") && templateSGT.get("technician") != null){
							Criteria templateTechCriteria = new Criteria(Column.getColumn("PortalUsers", "USERID"),templateSGT.get("technician"), 0);
							if( returnCrit != null){
								returnCrit= returnCrit.or(templateTechCriteria);
							}
							else{
								returnCrit = templateTechCriteria;
							}
						}
					}
				}	
			}catch(Exception e){
				e.printStackTrace();
			}
		}
		
		if("technician".equals(referringField.getName())) {
			if(ServiceDeskUtil.getInstance().isTechnicianCheck(apiRequest.userId) && ServiceDeskUtil.getInstance().isRestrictedAccess("SDP_REQUEST")){
			
				Long templateTechId = (Long) apiRequest.getTransientValue("requestTemplateTech");
				Boolean isTemplateChanged = apiRequest.getTransientValue("isRequestTemplateChanged") != null ? (Boolean) apiRequest.getTransientValue("isRequestTemplateChanged") : false;
				if(templateTechId != null && (apiRequest.operation == EntityOperation.ADD || (apiRequest.operation == EntityOperation.UPDATE && isTemplateChanged))){
					Criteria techCrit = new Criteria(Column.getColumn("PortalUsers", "USERID"),templateTechId, 0);
					techCrit =  techCrit.and(new Criteria(Column.getColumn("PortalUsers", "STATUS"),"ACTIVE", 0));
					returnCrit = returnCrit.or(techCrit);
				}
			}
		}
		
		
		return returnCrit;
	}

	
	/**
	 * Hook that appends the user's own site to the given list and returns the same list object.
	 */
	protected ArrayList<Long> getUsersAllowedSiteIDS(ArrayList<Long> allowedSiteIDS, APIRequest apiRequest) throws Exception {
		allowedSiteIDS.add(ServiceDeskUtil.getInstance().getUserSite(apiRequest.userId));
		return allowedSiteIDS;
	}

	/**
	 * Combines a criterion on SDUser.USERID against the logged-in user with the requester criteria
	 * chosen by the SHOW_OBOUSERS config.
	 */
	private Criteria getCriteriaforOBOConfig(Long loggedInUserID) throws Exception {
		Criteria oboCriteria = new Criteria(Column.getColumn("SDUser", "USERID"), loggedInUserID, 1);
		String oboCondition =  GlobalConfigUtil.getInstance().getGlobalConfigValue("SHOW_OBOUSERS", "RequesterFeatures");
		oboCriteria = oboCriteria.and(WorkOrderAPIUtil.getInstance().getRequesterCriteriaForConfig(oboCondition, loggedInUserID));
		return oboCriteria;
	}

	
	/**
	 * Limits the fields that get allowed values to those of the request's template, taken from the
	 * request id or else from a "template" search input. No template, or any error, gives an empty
	 * list; otherwise inherited fields stay when the template's "add" layout for the user type has
	 * them, and UDF holders always stay.
	 */
	@Override
	protected List<Field> getFieldListToGenerateAllowedValues(EntityBeanObject entityJSON, Long entityID)
	{
		List<Field> allowedFields = new ArrayList<Field>();
		
		try
		{
			//Template of the request being addressed
			Long templateId=null;
			
			Long requestId=APIContext.getAPIRequest().entityId;
			if(requestId!=null) {
				templateId=(Long)WorkOrderUtil.getInstance().getRequestValue("WorkOrder", "TEMPLATEID", requestId,"WORKORDERID");
			}
			
			//Otherwise the template given in the search criteria
			if(templateId==null) 
			{
				InputData input = APIContext.getAPIRequest().inputData;
				if(input != null && input.listInfoObj != null) 
				{
					ListInfo listInfoObj = input.listInfoObj;
					if(listInfoObj.getSearchInput()!=null)
					{
						listInfoObj.getSearchInput();
						for(Iterator iterator = listInfoObj.getSearchInput().iterator(); iterator.hasNext();) 
						{
							ListInfo.SearchInput searchInput = (ListInfo.SearchInput)iterator.next();
							
							if("template".equals(searchInput.getFieldName()))
							{
								templateId=new Long(searchInput.getFieldValue());
								break;
							}
						}
					}
				}
			}
			
			if(templateId==null) {
				return allowedFields; 
			}
			
			String userType = ServiceDeskUtil.getInstance().getUserType(APIContext.getLoggedInUserId());
			
			JSONObject templateFieldsJson = WOTemplateUtil.getInstance().getTemplateFieldsJSON(templateId, "add",userType);
			HashSet templateFields = new HashSet(templateFieldsJson.keySet());
			
			//Get all fields of the super class and add the selected field names
			List<Field> fields = super.getFieldListToGenerateAllowedValues(entityJSON, entityID);
			if (fields != null)
			{
				for (Field field : fields)
				{
					if (templateFields.contains(field.getName()) || field.isUDFFieldHolder())
					{
						allowedFields.add(field);
					}
				}
			}
			
			return allowedFields;
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
		return allowedFields;
	}

	
	/**
	 * Classifies an operation for isAuthorized: ALLOWED_VALUES and ALLOWED_VALUES_FOR_FIELDS by
	 * name; other named operations are "convenience_operation", except QUESTION_ALLOWED_VALUES,
	 * which maps to ALLOWED_VALUES with its name as key; attachments and resolution_attachments
	 * sub-entities are "sub_entity" keyed by name. Everything else is ("crud", "").
	 */
	public Pair<String,String> getOperationTypeAndKeyForAuthorization(APIRequest apiRequest, AuthInfo info) throws Exception {
		
		String operationType = "crud";
		String operationKey = "";
		if (apiRequest.convenienceOperationName != null && PreDefaultEntityHandler.DefaultOperations.getOperation(apiRequest.convenienceOperationName) == PreDefaultEntityHandler.DefaultOperations.ALLOWED_VALUES) {
				operationType = PreDefaultEntityHandler.DefaultOperations.ALLOWED_VALUES.name();
		} else if (apiRequest.convenienceOperationName != null && PreDefaultEntityHandler.DefaultOperations.getOperation(apiRequest.convenienceOperationName) == PreDefaultEntityHandler.DefaultOperations.ALLOWED_VALUES_FOR_FIELDS) {
			operationType = PreDefaultEntityHandler.DefaultOperations.ALLOWED_VALUES_FOR_FIELDS.name();
		} else if (info.operationName != null) {
			operationType = "convenience_operation";
			if (apiRequest.convenienceOperationName != null) {
				WOConvenienceOperations woConvenienceOp = WOConvenienceOperations.getOperation(apiRequest.convenienceOperationName, apiRequest.convenienceOperationParam, apiRequest.operation);
				if (woConvenienceOp != null && woConvenienceOp == WOConvenienceOperations.QUESTION_ALLOWED_VALUES) {
					operationKey = WOConvenienceOperations.QUESTION_ALLOWED_VALUES.name();
					operationType = PreDefaultEntityHandler.DefaultOperations.ALLOWED_VALUES.name();
				}
			}
		}
		else if(info.referringField != null)
		{
			String subEntityName = info.referringField.getName();
			if("attachments".equals(subEntityName) || "resolution_attachments".equals(subEntityName))
			{
				operationType = "sub_entity";
				operationKey = subEntityName;
			}
		}
		return Pair.of(operationType, operationKey);
	}

	
	
	/**
	 * Base tables every rebuilt list query starts from; validateAndProcessGetListInfo records them
	 * before any others.
	 */
	protected void addDefaultJoinsForNewQuery(WorkOrderTransientObject woTransObj) 
	{
		woTransObj.addJoinTables("WorkOrder");
		woTransObj.addJoinTables("WorkOrderStates");
		woTransObj.addJoinTables("WorkOrder_Queue");
	}

	
	
	/**
	 * Persists pending workflow history, then records child history: uploads and attachment
	 * deletes through the request utility, tasks and worklogs (and on MSP or SCP worklog cost
	 * items) through the inherited path, notifications through their own utility. Other children
	 * get none here.
	 */
	@Override
	protected void addHistoryForChildOperation(Long parentId, Entity childEntity, String operation, String desc, EntityBeanObject childObj, DataObject childDO, Map<String,Long> entityIDMap) throws Exception {
		
		persistWorkFlowHistory(childDO);
				
		URIParseResult uriParseResult = APIContext.getURIContext();
		
		//Add History
		if(uriParseResult != null && ("upload".equals(uriParseResult.convenienceOperationName) || ("attachment".equals(uriParseResult.entity.getName()) && "attachment_delete".equals(operation)))) 
		{
			WorkOrderAPIUtil.getInstance().addHistoryForChild(parentId, childEntity, childDO, operation, APIContext.getAPIRequest().navigationInfo.getRefField().getName(), childObj);
		}
		
		String childEntityName = childEntity.getName();
		if(childEntityName.equals("request_task") || childEntityName.equals("request_worklog") || (ServiceDeskUtil.isMSPOrSCP() && childEntityName.equals("worklog_additional_cost_items")))
		{
			super.addHistoryForChildOperation(parentId, childEntity, operation, desc, childObj, childDO, entityIDMap);
		}
		else if("request_notification".equals(childEntityName))
		{
			WorkOrderAPIUtil.getInstance().addHistoryForNotification(childObj,parentId,childDO);
		}
	}

	
	/**
	 * Overrides propagation to the parent with only a log line; child history is written by
	 * addHistoryForChildOperation and addHistoryForChildUpdate instead.
	 */
	@Override
	protected void propagateHistoryToParent(Object id, String operation, String desc, DataObject childDO,NavigationInfo info,List<FieldDiff> historyDiffValues,EntityBeanObject partialObj,Map<String, Long> entityIDMap,JSONObject additionalInfo) throws Exception { 
		// Dummy call to avoid NPE
		logger.log(Level.FINE, "propagateHistoryToParent Dummy call to avoid NPE");
	}

	
	/**
	 * Converts criteria given on old table and column aliases into criteria on the request's fields
	 */
	@Override
	protected Criteria handleOldFormat(Criteria c) throws Exception 
	{	
		// Each recognized column or alias pair picks a request field; unrecognized ones pass to
		// the inherited conversion unchanged. Example: QUEUENAME with alias qd becomes a group
		// criterion, with qdsla a sla_violated_group criterion.
		Column col = c.getColumn();
		String colAlias = col.getColumnAlias();
		String tabAlias = col.getTableAlias();
		colAlias = colAlias == null ? "" : colAlias;	//No I18N
		tabAlias = tabAlias == null ? "" : tabAlias;	//No I18N
		
		String fieldName = null;
		
		// The helpdesk id is cleared while criteria are rebuilt and restored before returning; the
		// EMAILID branch restores it earlier, before its sub-query is built.
		Long currentHelpDeskId = MDHThreadLocal.getHelpdesk();
		MDHThreadLocal.setHelpdeskId(null);		
		
		String columnName = col.getColumnName();
		
		// DEPTNAME, EMAILID and ISVIPUSER are matched by column name alone, before any alias
		// check.
		if(columnName.equals("DEPTNAME")) {
			
			fieldName = "department";
			c = new Criteria( Column.getColumn("DepartmentDefinition", columnName), c.getValue(), c.getComparator() );
			
			c = getCriteriaForField(EntityFields.getFieldByName(entity, fieldName), c, 8);
		}
		else if(columnName.equals("EMAILID")) {
			
			fieldName = "requester";
			MDHThreadLocal.setHelpdeskId(currentHelpDeskId);
			
			Object isForSpam = MDHThreadLocal.getAdditionalInfo("isForReqSpamFilter");
			
			// For spam filtering, requesters are matched through a sub-query of user ids meeting
			// the criterion instead of through the field's usual criteria.
			if(isForSpam != null) 
			{
				Field userField = EntityFields.getFieldByName(entity, fieldName);
				Field idField = EntityFields.getIdentifierField(userField.getRefEntity());
				SelectQuery sq =  getSubQueryForRefEntity(userField.getRefEntity());
				sq.addSelectColumn(Column.getColumn(idField.getTableName(), idField.getColumnName()));
				sq.setCriteria(c);
				
				DerivedColumn derivedCol = new DerivedColumn( idField.getColumnName(), sq);
				c = new Criteria(getCriteriaColumnForField(userField), derivedCol, 8);
			}
			else
			{
				c = new Criteria( Column.getColumn("AaaContactInfo", columnName), c.getValue(), c.getComparator() );
				c = getCriteriaForField(EntityFields.getFieldByName(entity, fieldName), c, 8);
			}
		}
		else if(columnName.equals("ISVIPUSER")) {
			
			fieldName = "requester";
			c = new Criteria( Column.getColumn("SDUser", columnName), c.getValue(), c.getComparator() );
			c = getCriteriaForField(EntityFields.getFieldByName(entity, fieldName), c, 8);
		}
		else if(colAlias.equals("FIRST_NAME") && tabAlias.equals("cri")){
			
			// Each alias pair names a definition table and a request field: the criterion is
			// rebuilt on that table's column and wrapped by getCriteriaForField for the field.
			fieldName = "created_by";
			c = new Criteria( Column.getColumn("AaaUser", columnName), c.getValue(), c.getComparator() );
			c = getCriteriaForField(EntityFields.getFieldByName(entity, fieldName), c, 8);
		}
		else if(colAlias.equals("MODENAME") && tabAlias.equals("mdd"))//No I18N
		{
			
			fieldName = "mode";
			c = new Criteria( Column.getColumn("ModeDefinition", columnName), c.getValue(), c.getComparator() );
			c = getCriteriaForField(EntityFields.getFieldByName(entity, fieldName), c, 8);
		}
		else if(colAlias.equals("QUEUENAME") && tabAlias.equals("qd")) //No I18N
		{	
			fieldName = "group";
			c = new Criteria( Column.getColumn("QueueDefinition", columnName), c.getValue(), c.getComparator() );
			c = getCriteriaForField(EntityFields.getFieldByName(entity, fieldName), c, 8);
		}
		else if(colAlias.equals("QUEUENAME") && tabAlias.equals("qdsla")) //No I18N
		{	
			fieldName = "sla_violated_group";
			c = new Criteria( Column.getColumn("QueueDefinition", columnName), c.getValue(), c.getComparator() );
			c = getCriteriaForField(EntityFields.getFieldByName(entity, fieldName), c, 8);
		}
		else if(colAlias.equals("QUEUENAME") && tabAlias.equals("qdfrsla")){
			
			fieldName = "fr_sla_violated_group";
			c = new Criteria( Column.getColumn("QueueDefinition", columnName), c.getValue(), c.getComparator() );
			c = getCriteriaForField(EntityFields.getFieldByName(entity, fieldName), c, 8);
		}
		else if(colAlias.equals("FIRST_NAME") && tabAlias.equals("aau")){
			
			fieldName = "requester";
			c = new Criteria( Column.getColumn("AaaUser", columnName), c.getValue(), c.getComparator() );
			c = getCriteriaForField(EntityFields.getFieldByName(entity, fieldName), c, 8);
		}
		else if(colAlias.equals("FIRST_NAME") && tabAlias.equals("tisla")){
			
			fieldName = "sla_violated_technician";
			c = new Criteria( Column.getColumn("AaaUser", columnName), c.getValue(), c.getComparator() );
			c = getCriteriaForField(EntityFields.getFieldByName(entity, fieldName), c, 8);
		}
		else if(colAlias.equals("FIRST_NAME") && tabAlias.equals("tifrsla")){
			
			fieldName = "fr_sla_violated_technician";
			c = new Criteria( Column.getColumn("AaaUser", columnName), c.getValue(), c.getComparator() );
			c = getCriteriaForField(EntityFields.getFieldByName(entity, fieldName), c, 8);
		}
		else if(colAlias.equals("FIRST_NAME") && tabAlias.equals("ti")){
			
			fieldName = "technician";
			c = new Criteria( Column.getColumn("AaaUser", columnName), c.getValue(), c.getComparator() );
			c = getCriteriaForField(EntityFields.getFieldByName(entity, fieldName), c, 8);
		}
		else if(colAlias.equals("DEPTNAME") && tabAlias.equals("dpt")){
			
			fieldName = "department";
			c = new Criteria( Column.getColumn("DepartmentDefinition", columnName), c.getValue(), c.getComparator() );
			c = getCriteriaForField(EntityFields.getFieldByName(entity, fieldName), c, 8);
		}
		else if(colAlias.equals("CATEGORYNAME") && tabAlias.equals("cd")){
			
			fieldName = "category";
			c = new Criteria( Column.getColumn("CategoryDefinition", columnName), c.getValue(), c.getComparator() );
			c = getCriteriaForField(EntityFields.getFieldByName(entity, fieldName), c, 8);
		}
		else if(colAlias.equals("NAME") && tabAlias.equals("scd")){
			
			fieldName = "subcategory";
			c = new Criteria( Column.getColumn("SubCategoryDefinition", columnName), c.getValue(), c.getComparator() );
			c = getCriteriaForField(EntityFields.getFieldByName(entity, fieldName), c, 8);
		}
		else if(colAlias.equals("NAME") && tabAlias.equals("icd")){
			
			fieldName = "item";
			c = new Criteria( Column.getColumn("ItemDefinition", columnName), c.getValue(), c.getComparator() );
			c = getCriteriaForField(EntityFields.getFieldByName(entity, fieldName), c, 8);
		}
		else if(colAlias.equals("NAME") && tabAlias.equals("rtdef")){//No I18N
			
			fieldName = "request_type";
			c = new Criteria( Column.getColumn("RequestTypeDefinition", columnName), c.getValue(), c.getComparator() );
			c = getCriteriaForField(EntityFields.getFieldByName(entity, fieldName), c, 8);
		}
		else if(colAlias.equals("NAME") && tabAlias.equals("urgdef")){//No I18N
			
			fieldName = "urgency";
			c = new Criteria( Column.getColumn("UrgencyDefinition", columnName), c.getValue(), c.getComparator() );
			c = getCriteriaForField(EntityFields.getFieldByName(entity, fieldName), c, 8);
		}
		else if(colAlias.equals("NAME") && tabAlias.equals("impdef")){//No I18N
			
			fieldName = "impact";
			c = new Criteria( Column.getColumn("ImpactDefinition", columnName), c.getValue(), c.getComparator() );
			c = getCriteriaForField(EntityFields.getFieldByName(entity, fieldName), c, 8);
		}
		else if(colAlias.equals("NAME") && tabAlias.equals("sdo")){//No I18N
			
			fieldName = "site";
			c = new Criteria( Column.getColumn("SDOrganization", columnName), c.getValue(), c.getComparator() );
			c = getCriteriaForField(EntityFields.getFieldByName(entity, fieldName), c, 8);
		}
		else if(colAlias.equals("NAME") && tabAlias.equals("serdef")){//No I18N
			
			fieldName = "service_category";
			c = new Criteria( Column.getColumn("ServiceDefinition", columnName), c.getValue(), c.getComparator() );
			c = getCriteriaForField(EntityFields.getFieldByName(entity, fieldName), c, 8);
		}
		else if(colAlias.equals("STATUSNAME") && tabAlias.equals("appStDef")){//No I18N
			
			fieldName = "approval_status";
			c = new Criteria( Column.getColumn("ApprovalStatusDefinition", columnName), c.getValue(), c.getComparator() );
			c = getCriteriaForField(EntityFields.getFieldByName(entity, fieldName), c, 8);
		}
		else if(colAlias.equals("CINAME") && tabAlias.equals("ci"))			//No I18N
		{
			// Match linked assets through a sub query on Resources
			Column col1 = c.getColumn();
			// This branch returns directly, bypassing the inherited conversion, after restoring
			// the helpdesk id.
			String tableName = "Resources";
			col1 = Column.getColumn(tableName, "RESOURCENAME");
			c = new Criteria(col1, c.getValue(), c.getComparator());
			SelectQuery sq = new SelectQueryImpl(Table.getTable(tableName));
			sq.addSelectColumn(Column.getColumn(tableName, "RESOURCEID"));
			sq.setCriteria(c);
			MDHSettings.getInstance().updateHelpdeskCriteria(sq);
			
			DerivedColumn dc = new DerivedColumn("RESOURCEID", sq);
			MDHThreadLocal.setHelpdeskId(currentHelpDeskId);
			return new Criteria(Column.getColumn("WorkOrderToAsset", "ASSETID"), dc, 8);			
		}
		else if(colAlias.equals("REGIONNAME") && tabAlias.equals("regionDef")){		//No I18N	
			
			// Region criteria are wrapped twice: first for site.region, then for the request's
			// site.
			Column col1 = c.getColumn();
			String tableName = col1.getDefinition().getTableName();
			col1 = Column.getColumn(tableName, col1.getColumnName());
			c = new Criteria(col1, c.getValue(), c.getComparator());
			
			c = getCriteriaForField(Entity.getByName("site").getFieldByName("region"), c, 8);
			c = getCriteriaForField(entity.getFieldByName("site"), c, 8);
		}
		else if(colAlias.equals("PRIORITYNAME") && tabAlias.equals("pd")){//No I18N
			
			fieldName = "priority";
			c = new Criteria( Column.getColumn("PriorityDefinition", columnName), c.getValue(), c.getComparator() );
			c = getCriteriaForField(EntityFields.getFieldByName(entity, fieldName), c, 8);
		}
		else if(colAlias.equals("LEVELNAME") && tabAlias.equals("lvd")){//No I18N
			
			fieldName = "level";
			c = new Criteria( Column.getColumn("LevelDefinition", columnName), c.getValue(), c.getComparator() );
			c = getCriteriaForField(EntityFields.getFieldByName(entity, fieldName), c, 8);
		}
		else if(colAlias.equals("FIRST_NAME") && tabAlias.equals("oboau")) //No I18N
		{
			fieldName = "on_behalf_of";
			c = new Criteria( Column.getColumn("AaaUser", columnName), c.getValue(), c.getComparator() );
			c = getCriteriaForField(EntityFields.getFieldByName(entity, fieldName), c, 8);
		}
		else if(colAlias.equals("ISPENDING") && tabAlias.equals("std")) //No I18N
		{
			fieldName = "status";
			c = new Criteria( Column.getColumn("StatusDefinition", columnName), c.getValue(), c.getComparator() );
			c = getCriteriaForField(EntityFields.getFieldByName(entity, fieldName), c, 8);
		}
		else if(colAlias.equals("SLANAME") && tabAlias.equals("slad")) //No I18N
		{
			fieldName = "sla";
			c = new Criteria( Column.getColumn("SLADefinition", columnName), c.getValue(), c.getComparator() );
			c = getCriteriaForField(EntityFields.getFieldByName(entity, fieldName), c, 8);
		}
		else if(colAlias.equals("TEMPLATENAME") && tabAlias.equals("rtl")) //No I18N
		{
			fieldName = "template";
			c = new Criteria( Column.getColumn("RequestTemplate_List", columnName), c.getValue(), c.getComparator() );
			c = getCriteriaForField(EntityFields.getFieldByName(entity, fieldName), c, 8);
		}
		else if(colAlias.equals("NAME") && tabAlias.equals("rcode")) //No I18N
		{
			fieldName = "closure_code";
			c = new Criteria( Column.getColumn("RequestClosureCode", columnName), c.getValue(), c.getComparator() );
			c = getCriteriaForField(EntityFields.getFieldByName(entity, fieldName), c, 8);
		}
		else if(colAlias.equals("STATUSNAME") && tabAlias.equals("std")){ //No I18N
			
			fieldName = "status";
			c = new Criteria( Column.getColumn("StatusDefinition", columnName), c.getValue(), c.getComparator() );
			c = getCriteriaForField(EntityFields.getFieldByName(entity, fieldName), c, 8);
		}
		else if(colAlias.equals("ISVIPUSER") && tabAlias.equals("SDUser")){ //No I18N
			
			fieldName = "requester";
			
			c = new Criteria( Column.getColumn("SDUser", columnName), c.getValue(), c.getComparator() );
			
			c = getCriteriaForField(EntityFields.getFieldByName(entity, fieldName), c, 8);
		}
		// UDFS - Technician and Requester
		else if("techuaf".equals(tabAlias)  && colAlias.contains("UDF_")){ //No I18N
			
			fieldName = "technician";
			
			c = new Criteria( Column.getColumn("UserAdditionalFields", columnName), c.getValue(), c.getComparator() );
			c = getCriteriaForField(EntityFields.getFieldByName(entity, fieldName), c, 8);
		}
		else if("requaf".equals(tabAlias)  && colAlias.contains("UDF_")){ //No I18N
			
			fieldName = "requester";
			
			c = new Criteria( Column.getColumn("UserAdditionalFields", columnName), c.getValue(), c.getComparator() );
			c = getCriteriaForField(EntityFields.getFieldByName(entity, fieldName), c, 8);
		}
		// UDFS - Technician and Requester, other table aliases
		else if("techAddFds".equals(tabAlias)  && colAlias.contains("UDF_")){ //No I18N
			
			fieldName = "technician";
			
			c = new Criteria( Column.getColumn("UserAdditionalFields", columnName), c.getValue(), c.getComparator() );
			c = getCriteriaForField(EntityFields.getFieldByName(entity, fieldName), c, 8);
		}
		else if("userAddFds".equals(tabAlias)  && colAlias.contains("UDF_")){ //No I18N
			
			fieldName = "requester";
			
			c = new Criteria( Column.getColumn("UserAdditionalFields", columnName), c.getValue(), c.getComparator() );
			c = getCriteriaForField(EntityFields.getFieldByName(entity, fieldName), c, 8);
		}
		
		MDHThreadLocal.setHelpdeskId(currentHelpDeskId);
		
		return super.handleOldFormat(c);
	}

	/**
	 * A request workflow utility may supply the link for a field; without one, or when it returns
	 * null, the inherited link is used.
	 */
	@Override
	protected String generateLink(Long woID, String fieldName, EntityBeanObject entityObj) {
		Optional<WorkFlowRuleUtil> util = WorkFlowRuleUtil.getInstance("request");
		if(util.isPresent()) {
			String value = util.get().getLinkToReplace(fieldName, entityObj);
			if(value != null) {
				return value;
			}
		}
		return super.generateLink(woID, fieldName, entityObj);
	}

	/**
	 * Resolves one placeholder for text replacement. Site sub-fields load the site details once
	 * per call and cache them on the transient object; siteAddress is built here; resource
	 * summaries come from the approval utility; multi-line UDFs have line breaks turned into <br>;
	 * everything else is inherited.
	 */
	@Override
	protected String getValueToReplace(String colName, EntityBeanObject entityObj, boolean encode) throws Exception {
		WorkOrder bean = (WorkOrder) entityObj;
		WorkOrderTransientObject transObj = WorkOrderAPIUtil.getInstance().getWOTransientObjFromAPIRequest(APIContext.getAPIRequest());
		transObj.setLoadUdfFor("service");
		// Applies to names starting with "site" other than "site" itself, and only when the
		// request has a site.
		if(colName != null && !"site".equals(colName) && colName.startsWith("site") && ((WorkOrder) entityObj).getSiteID() != null){
			if(transObj.getSiteDetailsDO() == null && ((WorkOrder) entityObj).getSiteID() != null) {
				DataObject dob = ServiceDeskUtil.getInstance().getSiteDetails(((WorkOrder) entityObj).getSiteID());
				transObj.setSiteDetailsDO(dob);
			}
			WorkFlowRuleUtil.getWorkFlowTransientObjFromAPIRequest(APIContext.getAPIRequest());
			if("siteAddress".equals(colName)) {
				if( transObj.getSiteDetailsDO() != null){
					DataObject siteDetailsDO = transObj.getSiteDetailsDO();
					Row siteAdd = siteDetailsDO.getRow("AaaPostalAddress");
					String siteAddrStr = "";
					// Address parts are joined with single spaces, skipping missing ones. Example:
					// DOOR_NO "12", no STREET, LANDMARK "Park" gives "12 Park"; a missing address
					// row gives "".
					if(siteAdd != null) {
						if(siteAdd.get("DOOR_NO") != null) {
							siteAddrStr = (String)siteAdd.get("DOOR_NO");
						}
						if(siteAdd.get("STREET") != null) {
							siteAddrStr = siteAddrStr.isEmpty() ? (String) siteAdd.get("STREET") : siteAddrStr + " " + (String) siteAdd.get("STREET");
						}

						if(siteAdd.get("LANDMARK") != null) {
							siteAddrStr = siteAddrStr.isEmpty() ? (String) siteAdd.get("LANDMARK") : siteAddrStr + " " + (String) siteAdd.get("LANDMARK");
						}
					}
					// encode HTML-escapes the text before it is returned.
					if(encode) {
						return IAMEncoder.encodeHTML(siteAddrStr);
					}
					return siteAddrStr;
				}
			}
		}
		Boolean showCostDetails =null;
		// The two summaries differ only in whether costs are included.
		if("ResourceSummaryWithCost".equals(colName)){
			return ApprovalUtil.getInstance().getResourcesSummaryForNotification(bean.getWorkOrderID(), bean.getTemplateID(), bean.getServiceCost(), bean.getTotalCost(), Boolean.TRUE);
		}
		else if("ResourceSummaryWithoutCost".equals(colName)){
			return ApprovalUtil.getInstance().getResourcesSummaryForNotification(bean.getWorkOrderID(), bean.getTemplateID(), bean.getServiceCost(), bean.getTotalCost(), Boolean.FALSE);
		}
			if(colName.contains("udf_mline_")) {
				String value = super.getValueToReplace(colName, entityObj, encode);
				// Each CRLF, CR or LF becomes <br>. Example: "a\r\nb\nc" gives "a<br>b<br>c".
				value = value.replaceAll("(\\r\\n)|(\\r)|(\\n)", "<br>");
				return value;
			}
		return super.getValueToReplace(colName, entityObj, encode);
	}

	/**
	 * When workflow replacement is restricted, fields of the request that requesters may not view
	 * resolve to null: those on the GET-disallowed list, and template fields whose
	 * requester_can_view is false. Errors are printed and the inherited traversal runs.
	 */
	@Override
	protected Object traverse(String[] path, int pos, Field field, JSONObject obj) {
		try {//Hide fields a requester may not view when replacement is restricted
			if(field != null && obj instanceof WorkOrder) {
				WorkFlowTransientObject wfTransObj = WorkFlowRuleUtil.getWorkFlowTransientObjFromAPIRequest(APIContext.getAPIRequest());
				if(wfTransObj.restrictedDollarVariableReplacement.isPresent() && wfTransObj.restrictedDollarVariableReplacement.get()) {
					JSONObject templateFields = WOTemplateUtil.getInstance().getTemplateFieldsJSON(((WorkOrder) obj).getTemplateID(), "view", "Requester");
					ArrayList<String> nonTemplateFieldsForTech =  WorkOrderAPIUtil.getInstance().getFieldsNotAllowedForRequesterGET();
					String fieldName = field.getName();
					if(field.getEntity().equals(this.entity) && (nonTemplateFieldsForTech.contains(fieldName) || (templateFields.has(fieldName) && !(Boolean) ((JSONObject) templateFields.get(fieldName)).get("requester_can_view")))) {
						return null;	
					}
				}
			}
		}catch(Exception e) {
			e.printStackTrace();
		}
		return super.traverse(path, pos, field, obj);
	}

	/**
	 * Switches UDF loading to the service tables before the inherited replacement runs.
	 */
	@Override
	public String replaceVariables(Long eid, String toReplace, EntityBeanObject entityObj, boolean encode) throws Exception {
		WorkOrderTransientObject transObj = WorkOrderAPIUtil.getInstance().getWOTransientObjFromAPIRequest(APIContext.getAPIRequest());
		if(transObj == null){
			transObj = new WorkOrderTransientObject();
		}
		transObj.setLoadUdfFor("service");
		return super.replaceVariables(eid, toReplace, entityObj, encode);
	}

	/**
	 * Persists pending workflow history, then records child update history for worklogs, and on
	 * MSP or SCP for children accepted by isHistoryNeededForMSPChilds.
	 */
	@Override
	protected void addHistoryForChildUpdate(Long parentId, Entity childEntity, String operationName, String desc, List<FieldDiff> differingValues, DataObject newdo, Map<String, Long> entityIDMap, JSONObject additionalInfo) throws Exception {
		logger.log(Level.FINE, "addHistoryForChildUpdate ");
		persistWorkFlowHistory(newdo);
		if(childEntity.getName().equals("request_worklog") || (ServiceDeskUtil.isMSPOrSCP() && isHistoryNeededForMSPChilds(childEntity))){
			super.addHistoryForChildUpdate(parentId, childEntity, operationName,desc,differingValues, newdo, entityIDMap, additionalInfo);
		}
	}

	/**
	 * Workflow history is written only when it has an extended module.
	 */
	private void persistWorkFlowHistory(DataObject entityDO) {
		WorkFlowTransientObject workFlowTransObj = WorkFlowRuleUtil.getWorkFlowTransientObjFromAPIRequest(APIContext.getAPIRequest());
		workFlowTransObj.workFlowHistory.ifPresent(wfHistory -> {
			if(wfHistory.getExtendedModule() != null) {
				wfHistory.persistHistoryEntries(entityDO);
			}
		});
	}

	/**
	 * Task entities map the column to TaskUtil's attribute key; worklog columns are capitalized.
	 * Example: TIMESPENT gives Timespent.
	 */
	@Override
	public String getColumnNameForHistoryDiff(Field field) {
		String columnName = field.getColumnName();
		String entityName = field.getEntity().getName();
		if(entityName.contains("task")) {
			columnName = TaskUtil.getInstance().getTaskAttributeToKey(columnName);
		}
		else if("request_worklog".equals(entityName)) {
			columnName = columnName.substring(0, 1).toUpperCase() + columnName.substring(1).toLowerCase();
		}
		return columnName;
	}

	/**
	 * Worklog operations use TaskUtil's transformed name with "worklog" appended; other entities
	 * keep the given name.
	 */
	@Override
	protected String getOperationNameForHistory(Entity entityObj, String operation, Map<String, Long> entityIDMap) {
		String entityName = entityObj.getName();
		String operationName = operation;
		if("request_worklog".equals(entityName)) {

			operationName = TaskUtil.getInstance().transformOperationNameForHistory(operation, entityIDMap);
			operationName = operationName+"worklog";
		}
		return operationName;
	}

	/**
	 * Worklog diffs drop the id and show time_spent as display text; a missing time_spent is read
	 * as 0.
	 */
	@Override
	protected List<FieldDiff> getHistoryDiffValuesForChildOperation(Entity entityObj, EntityBeanObject partialObj, DataObject childDO) throws Exception {

		if("request_worklog".equals(entityObj.getName())) {
			partialObj.remove("id");
			Long timeSpentValue = partialObj.optLong("time_spent");
			partialObj.putOpt("time_spent", WorklogUtil.getInstance().getTimeSpentDisplayString(timeSpentValue, entityObj.getFieldByName("time_spent")));
		}

		return super.getHistoryDiffValuesForChildOperation(entityObj, partialObj, childDO);
	}

	/**
	 * After the inherited HTML handling, requests created or updated from mail copy the final
	 * description into the RequestMail; canCopyInlineMedia treats a non-null HTML content there as
	 * permission to copy.
	 */
	@Override
	protected void handleHTMLContent(EntityBeanObject entityJSON, DataObject dobj, APIRequest apiRequest, Map<String, FieldDiff> fieldDiff) throws Exception {
		WorkOrderTransientObject woTransObj = WorkOrderAPIUtil.getInstance().getWOTransientObjFromAPIRequest(apiRequest);
		super.handleHTMLContent(entityJSON, dobj, apiRequest, fieldDiff);
		if (apiRequest.operation.equals(EntityOperation.ADD) || apiRequest.operation.equals(EntityOperation.UPDATE)) {
			WorkOrder woBean = (WorkOrder) entityJSON;
			if(woTransObj.getIsFromMail()) {
				RequestMail requestMail = woTransObj.getRequestMail();
				requestMail.setHTMLContent(woBean.getDescription());
			}
		}
	}

	/**
	 * Hook for MSP or SCP child history; false here, so of the children only worklogs get update
	 * history.
	 */
	protected boolean isHistoryNeededForMSPChilds(Entity childEntity) {
		return false;
	}

	/**
	 * The global search string has the form category::search string.
	 * The categories notes, resolution, tags and worklog are searched directly;
	 * any other search string is handled by the Lucene search, if it is enabled.
	 */
	@Override
	protected Criteria getGlobalSearchCriteria(ListInfo input, SelectQuery query) throws Exception {
		Criteria toRet = null;
		// Example: "tags::a::b" splits into ["tags","a","b"], so the category is tags and the
		// search text "a::b". Text without "::", or with another category, goes to Lucene, and
		// error 4001 is raised when Lucene search is off. An empty or null string gives null.
		if(input != null && input.getGlobalSearchString() != null && !"".equals(input.getGlobalSearchString())) {
			String[] globalSearchString = input.getGlobalSearchString().split("::");
			ArrayList<String> gsearchCategory = new ArrayList<>(Arrays.asList(
					"notes",
					"resolution",
					"tags",
					"worklog"
					));
			String searchStr = input.getGlobalSearchString().substring(input.getGlobalSearchString().indexOf("::")+2);
			if(globalSearchString.length > 1 && gsearchCategory.contains(globalSearchString[0])) {
				// Category searches return the matching request ids and become a criterion on
				// WorkOrder.WORKORDERID against them.
				ArrayList woID = HdSelectQueryUtil.getInstance().doAppropriateAdditionsToSQuery(globalSearchString[0], searchStr);
				toRet = new Criteria(new Column("WorkOrder", "WORKORDERID"), woID.toArray(), 8);
			} else {
				boolean isEnableLucene = LuceneIndexUtil.getInstance().isLuceneSearchEnabled();
				if(isEnableLucene) {
					return super.getGlobalSearchCriteria(input, query);
				} else {
					throw new SDPAPIException("Search will be applied only when lucene is enabled", 4001);
				}
			}
		}
		return toRet;
	}

	/**
	 * Adds a WO_Group_OLA_Info join for each group-by field naming ola_group.
	 */
	@Override
	protected SelectQuery getSelectQueryWithoutSelectColumns() throws Exception {
		SelectQuery sql = super.getSelectQueryWithoutSelectColumns();
		APIRequest apiRequest = APIContext.getAPIRequest();
		if (apiRequest != null && apiRequest.inputData != null) {
			ListInfo listInfoObj = apiRequest.inputData.listInfoObj;
			if (listInfoObj != null && listInfoObj.getGroupByFields() != null) {
				List<String> groupByFields = listInfoObj.getGroupByFields();
				for(int i=0; i<groupByFields.size();i++ ){
					String groupName = groupByFields.get(i);
					if(groupName.contains("ola_group")){
						Join wo_group_ola_Join = new Join("WorkOrder","WO_Group_OLA_Info", new String[]{"WORKORDERID"}, new String[]{"WORKORDERID"}, 1);
						sql.addJoin(wo_group_ola_Join);
					}
				}
			}
		}
		return sql;
	}

	/**
	 * For list view and advanced search filters, the search rule is rebuilt from a copy of
	 * list_info's search_criteria after date fields are rewritten; the original list_info stays as
	 * given.
	 */
	@Override
	protected Criteria getSearchCriteria(ListInfo input, SelectQuery sq) throws Exception {
		APIRequest apiRequest = APIContext.getAPIRequest();
		InputData inputData = apiRequest.inputData;
		if(inputData != null){
			JSONObject apiInputJson = inputData.getInputJSON();
			if(apiInputJson != null){
				String forStr = apiInputJson.optString("for");
				if (input != null && input.getListInfo() != null && (forStr.equals("list_view_filter") || forStr.equals("advanced_search_filter")) ){
					JSONObject listInfoObj = input.getListInfo();
					JSONObject clonedinput = new JSONObject(listInfoObj.toString());
					if(clonedinput.has("search_criteria")){
						Object searchObj =  clonedinput.get("search_criteria");
						searchObj = RequestFilterImpl.getModifiedDateFieldCriteria(searchObj,this.entity,Boolean.TRUE,null);
						if(searchObj instanceof JSONObject) {
							Rule searchRule = RuleParser.getRule((JSONObject) searchObj, new EntityRuleValidator(this.entity, null));
							input.setSearchRule(searchRule);
						}
						else if(searchObj instanceof JSONArray) {
							Rule searchRule = RuleParser.getRule((JSONArray) searchObj, new EntityRuleValidator(this.entity, null));
							input.setSearchRule(searchRule);
						}
					}
				}
			}
		}
		return super.getSearchCriteria(input, sq);
	}

	/**
	 * Technician references use a sub-query over the user tables with no range, so every matching
	 * row counts.
	 */
	@Override
	protected SelectQuery getSubQueryForRefEntity(Entity refEntity) throws Exception {
		if("technician".equals(refEntity.getName())) {
			List listViewTables = new ArrayList();
			listViewTables.add("AaaUser");
			listViewTables.add("AaaUserContactInfo");
			listViewTables.add("AaaContactInfo");
			listViewTables.add("SDUser");
			listViewTables.add("UserAdditionalFields");
			SelectQuery subQuery = SDPMetaDataUtil.getSelectQueryWithoutSelectColumns(listViewTables);
			subQuery.setRange(null);
			return subQuery;
		}
		return super.getSubQueryForRefEntity(refEntity);
	}

	/**
	 * Trashed requests have ISPARENT false.
	 */
	protected Criteria getCriteriaForTrashFilter(){
		return new Criteria(Column.getColumn("WorkOrder","ISPARENT"),Boolean.FALSE,0);
	}

	/**
	 * Decides whether an inline image may be copied into a request: post-DB workflows need the
	 * image in imgSrcVsToken; mail requests with HTML content may copy, without it only images in
	 * imgSrcVsToken; ticket moves may copy; images of the request's own template may copy. Other
	 * cases use the inherited rule.
	 */
	@Override
	public boolean canCopyInlineMedia(String imageUrl, String destinationReqPath, Long mediaId, Map<String, String> imgSrcVsToken, NavigationInfo mediaNavigationInfo, Long userId) throws Exception {
		logger.log(Level.INFO, "Inside Request canCopyInlineMedia method");
		APIRequest apiRequest = APIContext.getAPIRequest();
		if(apiRequest != null) {
			WorkOrderTransientObject workOrderTransientObject = WorkOrderAPIUtil.getInstance().getWOTransientObjFromAPIRequest(apiRequest);
			WorkOrder workOrder = (WorkOrder) apiRequest.inputData.getCurrentBeanObject();
			if(workOrderTransientObject != null) {
				WorkFlowTransientObject wfTransObj = WorkFlowRuleUtil.getWorkFlowTransientObjFromAPIRequest(apiRequest);
				boolean isInvokedFromWorkFlow = wfTransObj != null && wfTransObj.getInvokedFromPostDBWorkFlow();
				if(isInvokedFromWorkFlow && !imgSrcVsToken.containsKey(imageUrl)){
					return false;
				}
				RequestMail requestMail = workOrderTransientObject.getRequestMail();
				if(workOrderTransientObject.getIsFromMail()) {
					if (requestMail.getHTMLContent() != null) {
						return true;
					}
					else if(!imgSrcVsToken.containsKey(imageUrl)){
						return false;
					}
				}//inline images are always copied when the ticket is moved
				else if (workOrderTransientObject.getForMoveTicket()){
					return true;
				}
			}
			//inline images of the request's own template may be copied
			if("request_template".equals(mediaNavigationInfo.getParentEntity().getName()) && imageUrl.startsWith("/api/v3/requests/template") && mediaNavigationInfo.getParentId().equals(workOrder.getTemplateID())){
				return true;
			}
		}
		return super.canCopyInlineMedia(imageUrl, destinationReqPath, mediaId, imgSrcVsToken, mediaNavigationInfo, userId);
	}

	/**
	 * Adds association rules when requests are offered for a parent: problem links exclude catalog
	 * requests and those already linked to a problem; project links offer only requests without a
	 * project, replacing other criteria; change links use a sub-query on the change mapping
	 * tables.
	 */
	@Override
	protected Criteria getCriteriaForAllowedValues(Entity referringEntity, Field referringField, Long referringEntityId, JSONArray thisEntityData, ArrayList<Long> currentValueInDB, APIRequest apiRequest) throws Exception {

		Criteria criteria = super.getCriteriaForAllowedValues(referringEntity, referringField, referringEntityId, thisEntityData,currentValueInDB,apiRequest);
		if (referringField.getName().equals("request") && apiRequest.navigationInfo != null) {
			if(apiRequest.navigationInfo.getParentEntity().getName().equals("problem_request_association") || apiRequest.navigationInfo.getParentEntity().getName().equals("problem_arcrequest_association")){
				Criteria serviceCrit = new Criteria(Column.getColumn("WorkOrder", "IS_CATALOG_TEMPLATE"), Boolean.FALSE, 0);
				Criteria crit = serviceCrit.and(new Criteria(Column.getColumn("WorkOrder", "HASPROBLEM"), Boolean.FALSE, 0));
				if(criteria == null) {
					criteria = crit;
				}
				else {
					criteria = criteria.and(crit);
				}
			}
			else if(apiRequest.navigationInfo.getParentEntity().getName().equals("project_request_association")){
				return new Criteria(Column.getColumn("WorkOrder", "HASPROJECT"), Boolean.FALSE, 0);
			}
			else if(apiRequest.navigationInfo.getParentEntity().getName().equals("request_initiated_change")){
				// Requests qualify when they have no IncidentToChangeMapping change and their
				// IncidentCausedByChange CHANGEID either meets the criterion against the
				// grandparent change id or is null.
				Long changeId =apiRequest.navigationInfo.getGrandParentInfo().getParentId();
				SelectQuery subQuery = new SelectQueryImpl(Table.getTable("WorkOrder"));
				subQuery.addJoin(new Join("WorkOrder", "IncidentToChangeMapping",new String[]{"WORKORDERID"},new String[]{"WORKORDERID"},1));
				subQuery.addJoin(new Join("WorkOrder", "IncidentCausedByChange",new String[]{"WORKORDERID"},new String[]{"WORKORDERID"},1));
				criteria = new Criteria(Column.getColumn("IncidentToChangeMapping", "CHANGEID"), null, 0);
				criteria = criteria.and(new Criteria(Column.getColumn("IncidentCausedByChange", "CHANGEID"), changeId, 1).
						or(new Criteria(Column.getColumn("IncidentCausedByChange", "CHANGEID"), null, 0)));
				subQuery.setCriteria(criteria);
				subQuery.addSelectColumn(Column.getColumn("WorkOrder", "WORKORDERID"), 0);
				DerivedColumn column = new DerivedColumn("WORKORDERID", subQuery);
				criteria = new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), column, 8);
			}
			else if(apiRequest.navigationInfo.getParentEntity().getName().equals("request_caused_by_change")){
				// Mirror of the previous branch with the two mapping tables swapped.
				Long changeId =apiRequest.navigationInfo.getGrandParentInfo().getParentId();
				SelectQuery subQuery = new SelectQueryImpl(Table.getTable("WorkOrder"));
				subQuery.addJoin(new Join("WorkOrder", "IncidentCausedByChange",new String[]{"WORKORDERID"},new String[]{"WORKORDERID"},1));
				subQuery.addJoin(new Join("WorkOrder", "IncidentToChangeMapping",new String[]{"WORKORDERID"},new String[]{"WORKORDERID"},1));

				criteria = new Criteria(Column.getColumn("IncidentCausedByChange", "CHANGEID"), null, 0);
				criteria = criteria.and(new Criteria(Column.getColumn("IncidentToChangeMapping", "CHANGEID"), changeId, 1).
						or(new Criteria(Column.getColumn("IncidentToChangeMapping", "CHANGEID"), null, 0)));
				subQuery.setCriteria(criteria);
				subQuery.addSelectColumn(Column.getColumn("WorkOrder", "WORKORDERID"), 0);
				DerivedColumn column = new DerivedColumn("WORKORDERID", subQuery);
				criteria = new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), column, 8);

			}
		}
		return criteria;
	}

	/**
	 * Always true for requests.
	 */
	public boolean isSubReqErrorMsgNeeded() {
		return true;
	}

	/**
	 * Always true for requests, whatever the arguments.
	 */
	public boolean isAuthorizedForNonLoginAttachment(AuthInfo parentInfo, EntityBeanObject parentBean, APIRequest apiRequest) {
		return true;
	}
}
