/*
 * Manages the many-to-many link between problems and requests. Authorization caches the problem
 * and request ids as transient values on the APIRequest. appendAssociationHistory reads them back
 * later to set the request's HASPROBLEM flag and write both work order and problem history, so
 * authorization must run first. The allowed-values override narrows request lookups by site
 * restriction and share criteria, depending on the active list filter. Listing under a problem
 * returns the request objects themselves, or for web clients runs a second request list call for
 * display fields.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.common.ProblemAndChangeUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.MtoNJSONDOConverter;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.entity.ManyToManyRelationship;
import com.calvodex.sdpod.v3api.utils.problem.ProblemAssociationUtil;
import com.calvodex.servicedesk.customfilter.util.CustomFilterUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ProblemRequestAssociationHandler extends MtoNRelationshipHandlerImpl {

	public ProblemRequestAssociationHandler(ManyToManyRelationship relationship) {
		super(relationship);
	}
	
	@Override
	public boolean isAuthorized(AuthInfo info, JSONArray definedRoles, EntityBeanObject eob, APIRequest apiRequest) throws Exception{
		// Link requests need every defined role before the base check runs, and return false on
		// the first missing role with no skipAuthorization override.
		if(info.isFromLinks()) {
			//For links only the role checks are performed before the parent authorization
			if(definedRoles!=null) {
				for(int i=0;i<definedRoles.length();i++) {
					String role = definedRoles.getString(i);
					if(!apiRequest.isUserInRole(role)) {
						return false;
					}
				}
			}
			return super.isAuthorized(info, definedRoles, eob, apiRequest);
		}
		String parentEntity = apiRequest.navigationInfo.getParentEntity().getName();
		Long parentEntityId = apiRequest.navigationInfo.getParentId();
		EntityOperation operation = info.originalEntityOperation;
		Boolean isAuthorized = super.isAuthorized(info, definedRoles, eob, apiRequest);
		if(!operation.equals(EntityOperation.GET)) {
			// Any operation other than GET also needs the ViewRequests role.
			isAuthorized = isAuthorized & ServiceDeskUtil.getInstance().isUserContainsRole("ViewRequests");
		}
		if (isAuthorized && !operation.equals(EntityOperation.GET) && "problem".equals(parentEntity)) {
			
			EntityBeanObject requestBean = eob.getEntityBeanObject( "request");
			Long childEntityId = requestBean.getId();

			// These ids are read back by handleHistoryOperation when association history is
			// written.
			apiRequest.setTransientValue("problemID", parentEntityId);
			apiRequest.setTransientValue("requestID", childEntityId);
			
			// Denies the change when checkTrash returns false for the request or the request is a
			// service request; this early false is not overridden by skipAuthorization.
			if(childEntityId != null && (!WorkOrderUtil.getInstance().checkTrash(childEntityId) || HdServiceDeskUtil.getInstance().isServiceRequest(childEntityId))) {
				return false;
			}
		}
		// Apart from the early returns above, the request policy's skipAuthorization flag grants
		// access even when the checks failed.
		return isAuthorized || apiRequest.requestPolicy.skipAuthorization;
	}
	
	protected void appendAssociationHistory(APIRequest apiRequest, Boolean isAssociation, DataObject entityDO) throws Exception {
		if(isAssociation) {
			// Association sets HASPROBLEM true and logs Associate_Problem on the request and
			// attach_incident on the problem; dissociation uses false with Dissociate_Problem and
			// detach_incident.
			handleHistoryOperation(apiRequest, true,"Associate_Problem", "attach_incident");
		} else {
			handleHistoryOperation(apiRequest, false,"Dissociate_Problem", "detach_incident");
		}
	}
	
	public DataObject getRelationshipDO(APIRequest apiRequest) throws Exception
	{
		return MtoNJSONDOConverter.getRelationshipDO(apiRequest);
	}
	
	private void handleHistoryOperation(APIRequest apiRequest, boolean hasProblem, String workOrderHistoryOperationName, String probHistoryOperationName) throws Exception {
		
		// These values exist only if isAuthorized stored them earlier in the same request, on its
		// non-GET problem path.
		Long problemID = (Long) apiRequest.getTransientValue("problemID");
		Long requestID = (Long) apiRequest.getTransientValue("requestID");
		WorkOrderUtil.getInstance().updateWorkOrder_MappedFields("HASPROBLEM", hasProblem, requestID);
		ProblemAssociationUtil.getInstance().addToWOHistory(workOrderHistoryOperationName, requestID, problemID);
		List<FieldDiff> historyDiffValues = new ArrayList<>();
		// The problem history diff records the request id as the new WORKORDERID value, with no
		// previous value.
		historyDiffValues.add(new FieldDiff("WORKORDERID", null, requestID));
		JSONObject additionalInfo = new JSONObject();
		additionalInfo.put("PROBLEMID", problemID);
		String historyTable = "ProblemHistory";
		String historyDiffTable = "ProblemHistoryDiff";
		ProblemAssociationUtil.getInstance().addHistoryAndDiffInDB(apiRequest, historyDiffValues, probHistoryOperationName, additionalInfo, historyTable, historyDiffTable);
	}
	
	@Override
	protected Criteria modifyCriteriaForReferEntityAllowedValues(Criteria baseCrit, Entity referEnt, Field referringField, Object referEntData, ArrayList<Join> joins, APIRequest apiRequest) throws Exception {
		Criteria crit = super.modifyCriteriaForReferEntityAllowedValues(baseCrit, referEnt, referringField, referEntData, joins, apiRequest);
		Criteria siteCrit = null;
		// The transient key is per user and holds a blank marker once a lookup found no site
		// restriction. That marker skips later lookups, while any other or missing value triggers
		// a new lookup. When the lookup is skipped, siteCrit stays null.
		if(!"".equals(apiRequest.getTransientValue("SITE_WO_CRIT_"+apiRequest.userId))) {
			siteCrit =  ProblemAndChangeUtil.getInstance().getSiteRestrictionCritWithOper(apiRequest.userId,"WorkOrder","IN",true);
			apiRequest.setTransientValue("SITE_WO_CRIT_"+apiRequest.userId, siteCrit==null?"":siteCrit);
		}
		Criteria sharedCriteria = WorkOrderUtil.getInstance().getShareRequestCriteria(apiRequest.userId, "WorkOrder");
		// With list info present, the site restriction applies unless the resolved filter is one
		// of the four no-scope filters. A filter given by id without a name is resolved through
		// the custom filter lookup. A null filter name never matches, so the restriction then
		// applies.
		if(apiRequest.inputData.listInfoObj != null) {
			String filterName = null;
			if(apiRequest.inputData.listInfoObj.getFilterBy() != null) {
				JSONObject filterBy = new JSONObject(apiRequest.inputData.listInfoObj.getFilterBy());
				if(filterBy.has("id") && !filterBy.has("name"))
					filterName = CustomFilterUtil.getInstance().getFilterNameFromID(filterBy.optInt("id"));
				else if(filterBy.has("name")) {	
					filterName = filterBy.getString("name");
				}
			}
			ArrayList<String> noScopeFilters = new ArrayList <String>();
			noScopeFilters.add("Waiting_Update");
			noScopeFilters.add("Updated_By_Me");
			noScopeFilters.add("Share_Pending");
			noScopeFilters.add("Share_All_Requests");

			if(!noScopeFilters.contains(filterName)){
				if(crit!=null)	{
					crit = crit.and(siteCrit);
				} else {
					crit = siteCrit;
				}
			}
		} else {
			if(crit!=null) {
				// Without list info, the site restriction is widened by OR with the shared-request
				// criteria. The result is only added when base criteria exist; otherwise crit
				// stays null.
				crit = siteCrit==null ? crit : crit.and(siteCrit.or(sharedCriteria));
			}
		}
		return crit;
	}
	
	@Override
	public JSONArray convertToJSONArray(APIRequest apiRequest, SelectQuery query, ManyToManyRelationship relationship, ListInfo listInfo) throws Exception {
		String parentEntityName =  apiRequest.navigationInfo.getParentEntity().getName();
		JSONArray associations = super.convertToJSONArray(apiRequest, query, relationship, listInfo);
		if(parentEntityName.equals("problem") )
		{	
			// The archive association entity reads its requests under "archive_requests" and calls
			// the archive_request list API instead of request.
			boolean isArchive = apiRequest.entity.getName().equals("problem_arcrequest_association");
			if(!apiRequest.isFromWebClient()) {
				// Non-web callers get only the nested request object from each association, in
				// association order.
				JSONArray internalReqArr = new JSONArray();
				for(int i=0;i<associations.length();i++) {
					JSONObject req  =  associations.getJSONObject(i).getJSONObject(isArchive ? "archive_requests" : "request");
					internalReqArr.put(req);
				}
				return internalReqArr;
			}
			Long[] ids= new Long[associations.length()];
			//Web client: list the associated requests with the required fields
			for(int i=0;i<associations.length();i++) {
				JSONObject association = associations.getJSONObject(i);
				ids[i] =  association.getJSONObject(isArchive ? "archive_requests" : "request").getLong("id");
			}
			
			JSONObject searchRule = new JSONObject();
			searchRule.put("field", "id");
			// The search matches every associated id, and row_count equals the association count,
			// so one call is meant to fetch them all.
			searchRule.put("value", ids);
			searchRule.put("condition", "in");
			String [] fields = new String[] {"id","subject","requester","technician","created_time","group","status","due_by_time","category","priority","level","mode","service_category","site"};			
			JSONArray fieldsReq = new JSONArray(fields);
			JSONObject reqListInfo = new JSONObject();
			reqListInfo.put("row_count",associations.length());
			reqListInfo.put("search_criteria",searchRule);
			reqListInfo.put("fields_required",fieldsReq);
			APIRequest listRequest = SDPAPIUtil.invokeListAPICall((isArchive ? "archive_request" : "request"),reqListInfo,null,apiRequest.userId,true,false);
			JSONArray requestList = listRequest.result.getResultJSON(EntityOperation.GET).getJSONArray(isArchive ? "archive_requests" : "requests");
			// When the list call returned exactly 100 rows but there are more than 100
			// associations, an empty object is appended, making the array longer than 100.
			if(requestList.length()==100 && associations.length()>100) {
				requestList.put(new JSONObject());
			}
			return requestList;
		}
		return associations;
	}
}
