/*
 * Handles the many-to-many link between changes and problems. For associations under a change,
 * authorization needs the problem license. A call through links needs Planning-stage permission on
 * the change. A direct edit needs update rights on the linked problem, checked by building a
 * problem UPDATE request for the problem handler. Problem choices are limited by the user's site
 * restriction. Listing returns problem rows fetched through the problem list API, and association
 * history is handed to CMPlanningHandler.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.common.ProblemAndChangeUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.entity.ManyToManyRelationship;
import com.calvodex.sdpod.v3api.handler.EntityHandler;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.calvodex.servicedesk.change.ChangeAdminUtil;
import com.calvodex.servicedesk.change.auth.AccessTheChange;
import com.calvodex.servicedesk.changes.handler.CMPlanningHandler;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public class ChangeProblemAssociationHandler extends MtoNRelationshipHandlerImpl{
	
    public ChangeProblemAssociationHandler(ManyToManyRelationship relationship) {
        super(relationship);
    }
	
    /**
     * Delegates history to CMPlanningHandler with the request and the association flag, always
     * passing false as the third argument.
     */
    public void appendAssociationHistory(APIRequest apiRequest, Boolean isAssociation, DataObject entityDO) throws Exception {
	   	 CMPlanningHandler.getInstance().addHistoryForAssociations(apiRequest, isAssociation, false);
    }

    @Override
    public boolean isAuthorized(AuthInfo info, JSONArray definedRoles, EntityBeanObject eob, APIRequest apiRequest) throws Exception {
    	// This policy flag bypasses every check below, including the license check.
    	if(apiRequest.requestPolicy.skipAuthorization) {
            		return true;
            	}
    	
    	// Requests reached through links take the parent's navigation info, so the parent change
    	// id comes from there.
    	NavigationInfo navigationInfo = info.isFromLinks() ? info.parentInfo : apiRequest.navigationInfo;
    	String parentEntityName = navigationInfo.getParentEntity().getName();
    	Long parentEntityId = navigationInfo.getParentId();
    	Boolean isAuthorized = true;
    	EntityOperation operation = info.originalEntityOperation;
    	// Edit is derived from the auth info's original operation, while the Planning check below
    	// reads the request's own operation.
    	boolean isEdit = !EntityOperation.GET.equals(operation);
    	String entityName = apiRequest.entity.getName();
    	if (parentEntityName.equals("change") && (entityName.equals("change_problem_association") || info.originalEntity.getName().equals("change_problem_association"))) {
	    		if(!SDPAPIUtil.validateLicenseForEntity("problem"))
	            {
	              return false; // cannot access problems without problem license
	            }
    		if (info.isFromLinks()) {
    			// Permission is read for the parent change's Planning stage: the ACTION table's
    			// "view" flag for GET, "edit" otherwise. When granted, checkParent is set to false
    			// on the auth info before the base check runs.
    			Long stageId = ChangeAdminUtil.getInstance().getStageId("Planning");
            	HashMap<String,Hashtable> perm = AccessTheChange.getInstance().getUIPermissionsWithoutStage(null, null, String.valueOf(parentEntityId), stageId, apiRequest.userId);
            	if ((boolean)perm.get("ACTION").get(apiRequest.operation == EntityOperation.GET ? "view" : "edit")) {
            		info.checkParent = Boolean.FALSE;
            		return super.isAuthorized(info, definedRoles, eob, apiRequest);
            	}
            	else {
            		return false;
            	}
    		}
    		else {
        		// create association case - we check the scope of both problem and change
    			if (isEdit) {
    				EntityOperation problemOperation = EntityOperation.UPDATE;
    				// The problem id comes from the input bean's "problem" object. Checking it as
    				// an UPDATE means linking requires the right to update that problem.
    				Long problemID = apiRequest.inputData.getCurrentBeanObject().getJSONObject("problem").getLong("id");
        	        InputData inputData = new InputData(Entity.getByName("problem"));
        	        inputData.setEntityId(problemID);
        	        APIRequest problemApirequest = APIRequest.getInstance(inputData, apiRequest.navigationInfo, false, problemOperation);
        	        AuthInfo problemInfo = SDPAPIUtil.getAuthInfoForCustomOperation(Entity.getByName("problem"), problemOperation, apiRequest.navigationInfo, null, Boolean.FALSE);	
        	        EntityHandler handler = (EntityHandler)Entity.getByName("problem").getHandlerInstance();
        	        isAuthorized = ((ProblemHandler)handler).isAuthorized(problemInfo,definedRoles,null,problemApirequest);
    			}
    		}
    	}
        // For parents other than a change or other entities, only the base check applies.
        return isAuthorized && super.isAuthorized(info, definedRoles, eob, apiRequest);
    }

    /**
     * Only problem references change: the user's "Problem" site restriction is ANDed on, or used
     * alone when the base criteria is null.
     */
    @Override
    protected Criteria modifyCriteriaForReferEntityAllowedValues(Criteria baseCrit, Entity referEnt, Field referringField, Object referEntData, ArrayList<Join> joins, APIRequest apiRequest) throws Exception {
        Criteria crit = super.modifyCriteriaForReferEntityAllowedValues(baseCrit, referEnt, referringField, referEntData, joins, apiRequest);
        if (!"problem".equals(referEnt.getName())) { return crit; }
        Criteria siteCriteria = ProblemAndChangeUtil.getInstance().getSiteRestrictionCriteria(apiRequest.userId, "Problem");
        if(crit!=null){
        	crit = crit.and(siteCriteria);
        }else{
        	crit = siteCriteria;
        }
	return crit;
    }

   		/**
   		 * Unless the transient "skipProblemDetails" is set, runs the query, collects PROBLEMID
   		 * from every Problem row and lists those problems through the problem list API. Example:
   		 * ids 11 and 12 give search {field: id, value: [11,12], condition: in} and row_count 2.
   		 * Any other case, including a result without a Problem table, goes to the superclass.
   		 */
   		@Override
		public JSONArray convertToJSONArray(APIRequest apiRequest, SelectQuery query, ManyToManyRelationship relationship, ListInfo listInfo) throws Exception {
			if (apiRequest.entity.getName().equals("change_problem_association") && apiRequest.getTransientValue("skipProblemDetails") == null) {
				DataObject problemDO = DataAccessUtil.getInstance().get(query);
		
			if (problemDO.containsTable("Problem")) {
				Iterator rowItr = problemDO.getRows("Problem");
				ArrayList<Long> problemIds = new ArrayList<>();
				while (rowItr.hasNext()) {
					Row row = (Row) rowItr.next();
					problemIds.add(row.getLong("PROBLEMID"));
				}
				JSONObject searchRule = new JSONObject();
				searchRule.put("field", "id");
				searchRule.put("value", problemIds.toArray());
				searchRule.put("condition", "in");
				String[] fields = { "technician",
									"id",
									"title",
									"priority",
									"status",
									"reported_time" };
				JSONArray fieldsReq = new JSONArray(fields);
				JSONObject reqListInfo = new JSONObject();
				// The row count equals the number of ids, so every linked problem fits in one
				// page.
				reqListInfo.put("row_count", problemIds.size());
				reqListInfo.put("search_criteria", searchRule);
				reqListInfo.put("fields_required", fieldsReq);

				APIRequest listRequest = SDPAPIUtil.invokeListAPICall("problem", reqListInfo, null, apiRequest.userId, true,true);
				// Only the "problems" array from the GET result is returned, restricted to the six
				// requested fields.
				JSONArray problemList = listRequest.result.getResultJSON(EntityOperation.GET).getJSONArray("problems");
				return problemList;
				}
			}
		
			return super.convertToJSONArray(apiRequest, query, relationship, listInfo);
		}
}
