/*
 * Authorizes, scopes and shapes API access to notes that belong to a request, on top of the
 * generic notes handler. isAuthorized runs a chain of early exits before deferring to the parent
 * check: a skipped policy, sub-requests, metainfo or allowed-values calls by users holding a
 * config role, and an approval key. It then narrows the parent's result by operation: edits and
 * deletes depend on who added the note and on the caller's roles, while single-note reads hide
 * notes not shown to requesters. List queries get the same requester restriction through an added
 * criteria on the public flag. Other overrides default the sort field, prefix URLs with the parent
 * request path, and limit which fields metainfo offers in business-rule contexts.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.WorkOrder;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.utils.workorder.WorkOrderAPIUtil;
import com.calvodex.sdpod.v3api.workflow.WorkFlowInstanceHandler;
import com.calvodex.servicedesk.sdpapi.v3.util.links.LinksAPIUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class RequestNotesHandler extends NotesHandler {
	private static Logger logger = Logger.getLogger(RequestNotesHandler.class.getName());
    public RequestNotesHandler(Entity entity) {
        super(entity);
    }
	@Override
	public boolean isAuthorized(AuthInfo info,JSONArray definedRoles,EntityBeanObject eob,APIRequest apiRequest) throws Exception{
		
		// The policy-level skip wins over every other check, including the approval-key path
		// below.
		if(apiRequest.requestPolicy.skipAuthorization){
			logger.log(Level.FINE, "skipping authorization");
			return true;
		}
		// Any sub-request returns true before the parent check runs, so the rules below apply only
		// to top-level calls.
		boolean isSubRequest = apiRequest.isSubRequest();
		if(isSubRequest) {
			return true;
		}
		String convenienceOpName = apiRequest.convenienceOperationName;
		if(convenienceOpName != null) {
			// Metainfo and allowed-values convenience calls pass without any note-level check for
			// users holding CommonRequestConfig in the API context; other convenience operations
			// fall through.
			if((PreDefaultEntityHandler.DefaultOperations.METAINFO).equals(PreDefaultEntityHandler.DefaultOperations.getOperation(convenienceOpName))  && 
					ServiceDeskUtil.getInstance().isUserContainsRoleInAPIContext("CommonRequestConfig")) {
				return true;
			}
			if((PreDefaultEntityHandler.DefaultOperations.ALLOWED_VALUES).equals(PreDefaultEntityHandler.DefaultOperations.getOperation(convenienceOpName))  && 
					ServiceDeskUtil.getInstance().isUserContainsRoleInAPIContext("CommonRequestConfig")) {
				return true;
			}
		}
		// The parent id from the navigation path is the request the notes sit under; only the
		// approval-key check below reads it.
		Long woID = apiRequest.navigationInfo.getParentId();
		
		if(apiRequest.inputData != null) {
			Map inputMap = apiRequest.inputData.getParams();
			String[] approvalKeyArr = null;
			// An APPROVAL_KEY parameter switches to approval-based access: the first value either
			// grants access outright or fails the call with error 4002, and the role-based check
			// never runs. A missing map, a missing key or a null first value falls through to the
			// normal check.
			if(inputMap != null && inputMap.containsKey("APPROVAL_KEY")) {
				approvalKeyArr = (String[]) inputMap.get("APPROVAL_KEY");
				if(approvalKeyArr[0] != null) {
					if(WorkOrderAPIUtil.getInstance().canViewApproval(woID, approvalKeyArr[0])) {
						return true;
					}
					WorkOrderAPIUtil.getInstance().logWarningMessage(this, "GET operation for approval is unauthorized");
						throw new SDPAPIException("api.validation.request.operation.get.unauthorised", 4002);
				}
			}
		}
		// Everything below only narrows the parent's result: it can turn true into false but never
		// false into true.
		Boolean isAuthorized = super.isAuthorized(info,definedRoles,eob,apiRequest);
		
		if(isAuthorized) {
			try {
				EntityOperation oper = info.originalEntityOperation;
			
				// Any non-technician is treated as a requester for the rules below.
				Boolean isRequester = !ServiceDeskUtil.getInstance().isTechnician();
				EntityBeanObject notesBean = eob;
				if(oper == EntityOperation.UPDATE && info.oldBean != null) { // Authorize based on the stored notes, not the updated content.
					notesBean = info.oldBean;
				}
			
				// Requesters may never update or delete notes. For technicians, EditDeleteOwnNotes
				// covers notes they added and DeletingOthersNotes covers anyone else's, for
				// updates as well as deletes.
				if(oper == EntityOperation.UPDATE || oper == EntityOperation.DELETE) {
					if(isRequester) {
						return false;
					}
					Long notesOwner = ((JSONObject) notesBean.opt("added_by")).optLong("id");
					
					// The owner comes from optLong, so a missing id reads as 0 and the note counts
					// as someone else's.
					Boolean isOwnNotes = notesOwner.equals(ServiceDeskUtil.getInstance().getUserIdFromAPIContext());
		
					if(isOwnNotes && !ServiceDeskUtil.getInstance().isUserContainsRole("EditDeleteOwnNotes", apiRequest.userId)) {
						return false;
					}
					else if(!isOwnNotes && !ServiceDeskUtil.getInstance().isUserContainsRole("DeletingOthersNotes", apiRequest.userId)) {
						return false;
					}
				
				} else if(oper.equals(EntityOperation.GET) && apiRequest.inputData.getEntityId() != null) {
					// Only a single-note GET, one with an entity id in the input, reaches here.
					// When the note was reached through a media or attachment reference and its
					// bean lacks show_to_requester, the bean is reloaded under
					// /requests/{parentId}/notes.
					if((notesBean == null || !notesBean.has("show_to_requester")) && info.referringField!=null && 
							(info.referringField.getRefEntityName().equals("media") ||
									info.referringField.getRefEntityName().equals("attachment"))) {
						
						// The notes bean is not available here, so it is fetched through an internal GET call
						
						Long entityID = notesBean.getId();
						
		    			APIRequest apiReq = SDPAPIUtil.invokeGetAPI(entity.getName(), entityID, 
		    					"/requests/" + apiRequest.navigationInfo.getParentId() + "/notes", null, true, true, false, null);
		    			
		    			// The loaded bean replaces notesBean, so the visibility check below uses
		    			// the fetched data.
		    			notesBean = (EntityBeanObject) apiReq.result.er.getData();
		    			
					} // everything falls through after external API call
					
					// Requesters see only notes whose show_to_requester is true; optBoolean yields
					// false when the key is absent, so such notes are hidden from them.
					if(isRequester && !notesBean.optBoolean("show_to_requester")) {
						return false;
					}
				}
			} catch(Exception e){
			 	// Any exception during the narrowing checks denies access instead of propagating.
			 	return false;
			}
		}
		return isAuthorized;
	}
	@Override
	protected Criteria modifyCriteriaForReferEntityAllowedValues(Criteria baseCrit, Entity referEnt,
			Long referringEntityId, Field referringField, JSONObject referEntJSON,
			ArrayList<Long> currentValueInDB, APIRequest apiRequest) throws Exception {
		
		// For the added_by and last_updated_by reference fields, a system user in the API context
		// gets a null criteria instead of the parent's; every other field or caller keeps the
		// parent's criteria.
		String refname = referringField.getName();
    	if("added_by".equals(refname) || "last_updated_by".equals(refname)) {
        	Boolean isSystemUserInAPI = ServiceDeskUtil.getInstance().isSystemUserInAPI();
			if(isSystemUserInAPI) {
				return null;
			}
        }
		return super.modifyCriteriaForReferEntityAllowedValues(baseCrit, referEnt, referringEntityId, referringField, referEntJSON, currentValueInDB, apiRequest);
	}
	
	@Override
	public void applyScopingRulesForSelectQuery(SelectQuery query, APIRequest apiRequest) throws Exception {
		
		Criteria queryCriteria = query.getCriteria();
		// Non-technicians are limited to rows matching a criteria on WorkOrderNotes.ISPUBLIC with
		// value true, ANDed onto any existing criteria; technicians' queries are left unchanged.
		if(query != null && !ServiceDeskUtil.getInstance().isTechnician()) {
			Criteria requesterCriteria = new Criteria(Column.getColumn("WorkOrderNotes", "ISPUBLIC"), true, 0);
			if(queryCriteria != null) {
				queryCriteria = queryCriteria.and(requesterCriteria);
			} else {
				queryCriteria = requesterCriteria;
			}
			query.setCriteria(queryCriteria);
		}
	}
	
    /**
     * Link details are built from the parent request id and the note id, with a technician flag
     * computed for the calling user's id.
     */
    public JSONArray getLinks(Long eid, APIRequest apiRequest, EntityBeanObject eob,boolean forListView,List<String> includeList) throws Exception{
        Long woID = apiRequest.navigationInfo.getParentId();
        Long notesID=eid;
        return LinksAPIUtil.getInstance().getNotesLinksDetails(woID, notesID, HdServiceDeskUtil.getInstance().isTechnicianCheck(apiRequest.userId), apiRequest.userId);/* No I18n */
    }

	@Override
	protected void handleSortField(ListInfo input, SelectQuery query) throws Exception {
		// When the caller gives no sort field, notes are sorted by added_time; the parent then
		// applies whichever field is set.
		if(input.getSortField() == null) {
			input.setSortField("added_time");
		}
		super.handleSortField(input, query);
	}
	@Override
	public String getAPIURLPath(WorkFlowInstanceHandler.ENTITY_OPERATION_TYPE operationType, EntityBeanObject bean) {
		// With a bean, the parent's path is prefixed with /requests/{id} taken from the bean's
		// request, or returned unchanged if the bean has no request. Without a bean only /requests
		// is prefixed; for example, a parent path of /notes becomes /requests/notes.
		String url = super.getAPIURLPath(operationType, bean);
		if (bean != null) {
			WorkOrder woBean = (WorkOrder) bean.getEntityBeanObject("request");
			if (woBean != null) {
				url = "/requests/" + woBean.getId() + url;
			}
			return url;
		} else {
			return "/requests" + url;
		}
	}
	
	/**
	 * Note fields offered as criteria in note business rules and custom triggers.
	 */
	private final static Set VALID_FIELDS_FOR_CRITERIA = Collections.unmodifiableSet
			 (new HashSet (Arrays.asList(
						"add_to_linked_requests", "added_by", "added_time", "has_attachments", "last_updated_by", "last_updated_time"
						, "mark_first_response", "description", "show_to_requester", "request"))
						);
	/**
	 * Note fields that a note business rule's field-update action may set.
	 */
	private final static Set VALID_FIELDS_FOR_FIELD_UPDATE = Collections.unmodifiableSet
			 (new HashSet (Arrays.asList("add_to_linked_requests", "mark_first_response", "show_to_requester")));
	@Override
	protected boolean includeFieldInMetainfo(Field field, InputData inputData, NavigationInfo parentInfo) {
		// The context parameter selects a whitelist: the field-update context uses the smaller
		// set, the two criteria contexts use the criteria set, and any other or missing context
		// defers to the parent.
		String forStr=inputData.getContextParam();
		if(forStr!=null){
			if(forStr.equals("note_business_rule.field_update")){
				return VALID_FIELDS_FOR_FIELD_UPDATE.contains(field.getName());
			}else if((forStr.equals("note_business_rule.criteria")) || (forStr.equals("note_custom_trigger.criteria"))){
				return VALID_FIELDS_FOR_CRITERIA.contains(field.getName());
			}
		}
		return super.includeFieldInMetainfo(field, inputData, parentInfo);
	}
	/**
	 * Always allows; the parent info, bean and request are not consulted.
	 */
	public boolean isAuthorizedForNonLoginAttachment(AuthInfo parentInfo, EntityBeanObject parentBean, APIRequest apiRequest) {
		return true;
	}


}
