/*
 * Authorizes links between problems and changes and records them in the history of both records.
 * isAuthorized follows one of two paths. When reached through a parent's links, it checks each
 * defined role and, for a change parent, the change's UI permission before it delegates. Otherwise
 * it combines the superclass check with a change role, and for non-GET operations it stores
 * problemID and changeID as transient request values and requires the user to be associated with a
 * change that is not trashed. handleHistoryOperation reads those transient values when
 * appendAssociationHistory writes one problem-side and one change-side history entry.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.MtoNJSONDOConverter;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.ManyToManyRelationship;
import com.calvodex.sdpod.v3api.utils.problem.ProblemAssociationUtil;
import com.calvodex.servicedesk.change.ChangeAdminUtil;
import com.calvodex.servicedesk.change.auth.AccessTheChange;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ProblemChangeAssociationHandler extends MtoNRelationshipHandlerImpl{

	public ProblemChangeAssociationHandler(ManyToManyRelationship relationship){
		super(relationship);
	}
	
	@Override
	public boolean isAuthorized(AuthInfo info, JSONArray definedRoles, EntityBeanObject eob, APIRequest apiRequest) throws Exception{
		// The parent name and id come from info.parentInfo on the links path and from the
		// request's navigation info otherwise; the same isFromLinks test decides both.
		String parentEntity = info.isFromLinks() ? info.parentInfo.getParentEntity().getName() : apiRequest.navigationInfo.getParentEntity().getName();
		Long parentEntityId = info.isFromLinks() ? info.parentInfo.getParentId() : apiRequest.navigationInfo.getParentId();
		if(info.isFromLinks()) {
			if(definedRoles != null)
			{
				// A single role in definedRoles that the user lacks denies access at once; a null
				// array skips this check.
				for (int i = 0; i < definedRoles.length(); i++)
				{
					String role = definedRoles.getString(i);
					if(!apiRequest.isUserInRole(role)){
						return false;
					}
				}
			}
			if("change".equals(parentEntity)){
				// Change permissions are fetched with the id of the "Planning" stage, and the
				// ACTION table is read under "view" for GET and under "edit" for every other
				// operation.
				Long stageId = ChangeAdminUtil.getInstance().getStageId("Planning");
				HashMap<String, Hashtable> perm = AccessTheChange.getInstance().getUIPermissionsWithoutStage(null, null, String.valueOf(parentEntityId), stageId, apiRequest.userId);
				if((Boolean) perm.get("ACTION").get(apiRequest.operation == EntityOperation.GET ? "view" : "edit")) {
					// checkParent is cleared only after the change-level permission has passed, so
					// the superclass call runs with it off.
					info.checkParent = Boolean.FALSE;
					return super.isAuthorized(info, definedRoles, eob, apiRequest);
				}
				return false;
			}
			else {
				return super.isAuthorized(info, definedRoles, eob, apiRequest);
			}
		}
		else {
			// The role choice uses the original operation recorded on info, not
			// apiRequest.operation.
			EntityOperation operation = info.originalEntityOperation;
			Boolean isAuthorized = super.isAuthorized(info, definedRoles, eob, apiRequest);

			// The non-short-circuit & means the role lookup runs even when the superclass has
			// already denied access.
			isAuthorized = isAuthorized & ServiceDeskUtil.getInstance().isUserContainsRole(operation.equals(EntityOperation.GET) ? "ViewChanges" : "ModifyChanges");
			if(isAuthorized && !operation.equals(EntityOperation.GET)) {				
				// Whichever side is the parent supplies its id from navigation, and the other id
				// comes from the bean; for example, a problem parent 5 with bean change 9 stores
				// problemID 5 and changeID 9.
				if("problem".equals(parentEntity)){
					Long problemId = parentEntityId;
					Long changeId = eob.getEntityBeanObject("change").getId();
					apiRequest.setTransientValue("problemID", problemId);
					apiRequest.setTransientValue("changeID", changeId);
				}
				else{
					Long changeId = parentEntityId;
					Long problemId = eob.getEntityBeanObject("problem").getId();
					apiRequest.setTransientValue("problemID", problemId);
					apiRequest.setTransientValue("changeID", changeId);
				}

				String key = null;
				// This replaces the earlier result, which is true here, with the association check
				// and the not-trashed check on the stored change id; key is passed as null.
				isAuthorized = AccessTheChange.getInstance().isUserAssociatedToChange(Long.valueOf(apiRequest.getTransientValue("changeID").toString()), apiRequest.userId, key) && !AccessTheChange.getInstance().isTrashedChange(Long.valueOf(apiRequest.getTransientValue("changeID").toString()));
			
			}

			// skipAuthorization on the request policy grants access whatever the checks returned.
			return (isAuthorized || apiRequest.requestPolicy.skipAuthorization);
		}
	}
	
	protected void appendAssociationHistory(APIRequest apiRequest, Boolean isAssociation, DataObject entityDO) throws Exception{
		if(isAssociation) { 
			// An attach writes "ATTACH" to the change history and "attach_change" to the problem
			// history; a detach writes the matching DETACH pair.
			handleHistoryOperation(apiRequest, true, "ATTACH", "attach_change");
		}
		else {
			handleHistoryOperation(apiRequest, false, "DETACH", "detach_change");
		}
	}
	
	public DataObject getRelationshipDO(APIRequest apiRequest) throws Exception {
		return MtoNJSONDOConverter.getRelationshipDO(apiRequest);
	}
	
	
	private void handleHistoryOperation(APIRequest apiRequest, boolean hasProblem, String changeHistoryOperationName, String probHistoryOperationName) throws Exception
	{
		// Both ids are transient values stored by isAuthorized on this same request.
		Long problemID = (Long) apiRequest.getTransientValue("problemID");
		Long changeID = (Long) apiRequest.getTransientValue("changeID");
		DefaultEntityHandler handler = (DefaultEntityHandler) Entity.getByName("change").getHandlerInstance();
		handler.getPartialData(changeID);
		List historyDiffValues = new ArrayList();
		// The problem-side entry records CHANGEID with a null old value, and PROBLEMID goes in
		// additionalInfo.
		historyDiffValues.add(new FieldDiff("CHANGEID",null, changeID));
		JSONObject additionalInfo = new JSONObject();
		additionalInfo.put("PROBLEMID", problemID);
		String historyTable = "ProblemHistory";
		String historyDiffTable = "ProblemHistoryDiff";
		ProblemAssociationUtil.getInstance().addHistoryAndDiffInDB(apiRequest, historyDiffValues,probHistoryOperationName,additionalInfo,historyTable,historyDiffTable);
		// The list is cleared and reused so the change-side entry carries only the Problem diff.
		historyDiffValues.clear();
		
		
		additionalInfo = new JSONObject();
		additionalInfo.put("CHANGEID", changeID);
		
		historyDiffValues.add(new FieldDiff("Problem",null, problemID));
		historyTable = "ChangeHistory";
		historyDiffTable = "ChangeHistoryDiff";
		ProblemAssociationUtil.getInstance().addHistoryAndDiffInDB(apiRequest, historyDiffValues,changeHistoryOperationName,additionalInfo,historyTable,historyDiffTable);
	}
	
}
