/*
 * Decides whether the calling user may act on a worklog under a request or a task, and trims the
 * worklog form metadata. isAuthorized passes straight through when the request policy skips
 * authorization. Otherwise it uses checkTaskAuthorization for task parents, or request checks for
 * request parents: view role, access to the parent request, and for non-GET operations an active
 * request plus ModifyRequests. UPDATE and DELETE then go through isAllowedTOEditDeleteOthers,
 * which may reload the worklog through an internal GET before comparing its creator and owner with
 * the user. getMetaInfoFor drops two form fields unless the parent request needs them.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class RequestWorklogHandler extends WorklogHandler
{
	protected static final Logger LOGGER = Logger.getLogger(WorklogHandler.class.getName());
	public RequestWorklogHandler(Entity entity) 
	{
		super(entity);
	}
	
	@Override
	public boolean isAuthorized(AuthInfo info, JSONArray definedRoles, EntityBeanObject eob, APIRequest apiRequest) throws Exception
	{
		boolean isAuthorized = true;
		
		if((apiRequest.requestPolicy.skipAuthorization)){
			return true;	
		}
	
		Entity parentEntity = info.parentInfo.getParentEntity();
		Long parentID = info.parentInfo.getParentId();
		// The checks below compare this derived operation, not info.originalEntityOperation,
		// against GET, UPDATE and DELETE.
		EntityOperation operationToCheck = getOperationToCheckForConvOp(info.originalEntityOperation, apiRequest);
		
		EntityBeanObject parentBean = info.parentInfo.getParentBean();
		// When the auth info carries no parent bean, the one from navigation is used; it can still
		// be null, which the non-GET branch handles by reading the database.
		if(parentBean == null){
			parentBean = apiRequest.navigationInfo.getParentBean();
		}
		
		// The task result is kept in isAuthorized, so an allowed UPDATE or DELETE on a task
		// worklog still reaches the ownership check below.
		if(parentEntity.isDescendantOf(Entity.getByName("base_task"))) {//context is task		
			isAuthorized = checkTaskAuthorization(info,definedRoles,eob, apiRequest, operationToCheck);
		}
		else{

			if(!ServiceDeskUtil.getInstance().isUserContainsRole("ViewRequests")){		
				return  false;
			}

			if(!WorkOrderUtil.getInstance().checkUserAccessPersmission(parentID)){
				return false;
			}
			// Reads pass on view role and request access alone; any other operation also needs an
			// active parent request and ModifyRequests.
			if(operationToCheck != EntityOperation.GET) {
				if(parentBean == null) {
					if(ServiceDeskUtil.isMSPOrSCP()) {
						String convOperation = apiRequest.convenienceOperationName;
						if(((convOperation != null)&&"allowed_values".equals(convOperation)) || "worklog_additional_cost_items".equals(apiRequest.entity.getName())) {
							parentBean = apiRequest.navigationInfo.getGrandParentInfo().getParentBean();
						}
					}
					if(!(Boolean)SDPAPIUtil.getFieldValueFromDB(parentEntity.getName(), parentID, "is_active_request") || (!apiRequest.isUserInRole("ModifyRequests"))){
						return false;
					}
				}
				else if(!parentBean.optBoolean("is_active_request") || !apiRequest.isUserInRole("ModifyRequests")){
					return false;
				}
			}
		}		
		// Ownership is judged on info.oldBean, the stored worklog, not on the incoming data.
		if(isAuthorized &&  ((operationToCheck == EntityOperation.UPDATE)|| (operationToCheck == EntityOperation.DELETE)))
		{
			return isAllowedTOEditDeleteOthers(info.oldBean,apiRequest);
		}
		return isAuthorized;
	}
	
	private boolean isAllowedTOEditDeleteOthers(EntityBeanObject eob,APIRequest apiRequest) throws Exception {//reject unless the user has DeletingOthersTimeEntry or created or owns this worklog
		boolean allowForMSP = false;

		ServiceDeskUtil.getInstance();
		// Additional cost items under MSP or SCP take the worklog from the navigation parent, as
		// allowed_values does.
		if(ServiceDeskUtil.isMSPOrSCP() && apiRequest.entity.getName().equals("worklog_additional_cost_items")) {
			allowForMSP = true;
		}

		if(allowForMSP || apiRequest.convenienceOperationName != null) {
			String convOperation = apiRequest.convenienceOperationName;
			// allowForMSP is tested first, so convOperation is only dereferenced when it is
			// non-null; any other convenience operation uses the request's own entity id.
			Long entityid=(allowForMSP || convOperation.equals("allowed_values"))?apiRequest.navigationInfo.getParentId():apiRequest.entityId;
			
			if("_links".equals(convOperation) && (entityid == null)) {//hateoas call for direct url invoking 
				return true;
			}

			// The bean passed in is replaced by a fresh GET of this handler's entity, so creator
			// and owner come from the loaded worklog.
			APIRequest apiReq = SDPAPIUtil.invokeAPICall(entity.getName(), entityid, EntityOperation.GET, null, apiRequest.navigationInfo, true, null);
			eob=(EntityBeanObject) apiReq.result.er.getData();
		}
		if(apiRequest.entity.getName().equals("media")){
			Long entityID = eob.getId();
			// For media the worklog is reloaded by the bean's id under the
			// /requests/{parentId}/worklogs path, e.g. parent 42 gives /requests/42/worklogs.
			APIRequest apiReq = SDPAPIUtil.invokeGetAPI(entity.getName(),entityID,"/requests/"+apiRequest.navigationInfo.getParentId()+"/worklogs",null,true,true,false,null);
			eob= (EntityBeanObject) apiReq.result.er.getData();
		}
		Long createdbyID=eob.optJSONObject("created_by").getLong("id");
		Long ownerID=eob.getJSONObject("owner").getLong("id");
		// Example: user 5 on a worklog created by 5 and owned by 7 is allowed; user 9 without
		// DeletingOthersTimeEntry is refused.
		if((!apiRequest.isUserInRole("DeletingOthersTimeEntry")) && !apiRequest.userId.equals(createdbyID) && !apiRequest.userId.equals(ownerID)) {
			return false;
		}
		return true;
	}	
	
	@Override
	protected JSONObject getMetaInfoFor(APIRequest apiRequest) throws Exception {
		JSONObject metaInfo = super.getMetaInfoFor(apiRequest);
		JSONObject fields = metaInfo.getJSONObject("fields");
		// Both flags start true, so each field is removed unless a check below proves it is
		// needed.
		Boolean removeAddWorkogForLinkedReq = true;
		Boolean removeMarkFirstRespForRequest = true;
		// Only form-context metadata requests for a request parent run the checks; any other
		// context removes both fields.
		if((apiRequest.inputData.getContextParam() != null) && apiRequest.inputData.getContextParam().equals("form")) {//for only fetching meta info
			NavigationInfo parentInfo=apiRequest.navigationInfo;
			Entity parent=parentInfo.getParentEntity();
			if(parent.getName().equals("request")) {
				// Linked requests are looked up only when no worklog id is given; a non-empty
				// result keeps add_time_for_linked_requests.
				if(APIContext.getAPIRequest().entityId == null){
					try{
						APIRequest apiReq = SDPAPIUtil.invokeConvenienceOperation("request",parentInfo.getParentId(),"/requests/"+parentInfo.getParentId()+"/link_requests",EntityOperation.GET,null,APIContext.getAPIRequest().userId,"link_requests",null,true,true,false,false,null,false);
						JSONObject linkedReqArr[] = (JSONObject[]) apiReq.result.er.getData();
						if(linkedReqArr.length != 0){
							removeAddWorkogForLinkedReq = false;
						}
					}catch(Exception e){
						// A failed lookup is only logged, leaving the flag true so the field is
						// removed.
						LOGGER.log(Level.SEVERE, e.getMessage(),e);
						
					}
				}
				try {
					// mark_first_response is kept only when the global setting is "true" and the
					// parent request has no responded_time yet.
					if((GlobalConfigUtil.getInstance().getGlobalConfigValue("Respondedtime_Through_WorkLog", "Request")).equalsIgnoreCase("true")) {
						APIRequest apiReq = SDPAPIUtil.invokeGetAPI("request",parentInfo.getParentId(),null,null,true,true,false,null);
						JSONObject reqObj = (JSONObject) apiReq.result.er.getData();
						if(!reqObj.has("responded_time")) {
							removeMarkFirstRespForRequest = false;
						}
					}
				}catch(Exception e){
					LOGGER.log(Level.SEVERE, e.getMessage(),e);
					
				}
			}
		}
		
		if(removeAddWorkogForLinkedReq) {
			fields.remove("add_time_for_linked_requests");
		}
		
		if(removeMarkFirstRespForRequest) {
			fields.remove("mark_first_response");
		}
		
		return metaInfo;
	}
}
