/*
 * Handles release actions that assign or pick up the release engineer, and limits which sites and
 * fields a user may pick or edit on a release form. For an assign or pickup call, it reads each
 * release's current role list and swaps in the new release engineer entry through
 * replaceREinRoleArray. It then sends one bulk update for all releases, with mandatory-field
 * checks skipped. The other overrides adjust a site lookup criteria, lock CMDB-related fields, and
 * add stage-dependent fields to a non-editable list.
 */
package com.calvodex.servicedesk.release.handler;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.calvodex.servicedesk.release.utils.ReleaseAdminUtil;
import com.calvodex.servicedesk.release.utils.ReleaseAuthUtil;
import com.calvodex.servicedesk.release.utils.ReleaseUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class ReleaseSubmissionHandler extends ReleaseBaseHandler {

	private static final Logger LOGGER = Logger.getLogger(ReleaseSubmissionHandler.class.getName());

	/**
	 * Created lazily by getInstance; the constructor also fills the static releaseUtil, so
	 * releaseUtil stays null until the first getInstance call.
	 */
	private static ReleaseSubmissionHandler submissionHandler = null;

	private static ReleaseUtil releaseUtil = null;

	ReleaseSubmissionHandler() {
		releaseUtil = ReleaseUtil.getInstance();
	}

	public static ReleaseSubmissionHandler getInstance() throws Exception {
		if (submissionHandler == null) {
			submissionHandler = new ReleaseSubmissionHandler();
		}
		return submissionHandler;
	}

	@Override
	public APIResult handleconvenienceOperation(APIRequest apiRequest, String convenienceOperatiton) throws Exception {
		// Stays null for any operation other than assign or pickup, so those operations return
		// null.
		APIResult apiResult = null;
		if("assign".equals(convenienceOperatiton) || "pickup".equals(convenienceOperatiton))
		{
			boolean isPickUp = "pickup".equals(convenienceOperatiton);
			// Only read in the assign branch, where it is replaced by the request's "release"
			// object before use.
			JSONObject user_input_data = EntityBeanObject.getNewBeanObject(Entity.getByName("release"));
			JSONArray techarray = new JSONArray();
			// roleObj and userobj are shared by every loop pass, so each release in a pickup gets
			// an entry built from the same two objects.
			JSONObject roleObj = new JSONObject();
			JSONObject userobj = new JSONObject();
			// A single entity id takes precedence over the id list; either way ids holds one or
			// more release ids to update together.
			Long[] ids = apiRequest.inputData.getEntityId() != null ? new Long[]{apiRequest.inputData.getEntityId()}  : apiRequest.inputData.getEntityIDs();
			Long releaseId = null;
			for(int i=0;i<ids.length;i++)
			{
				JSONObject inputData = new JSONObject();
				releaseId = ids[i];
				// The full current role list is fetched so the update sends every role, with only
				// the release engineer entry changed.
				JSONArray roleArray = releaseUtil.getAllRolesOfARelease(releaseId);
				if(isPickUp)
				{
					roleObj.put("internal_name", ReleaseAdminUtil.ReleaseRoles.RELEASE_ENGINEER.getInternalName());
					// Pickup always makes the caller the release engineer; no user data is read
					// from the request body.
					userobj.put("id", apiRequest.userId.toString());
					replaceREinRoleArray(roleArray, new JSONObject().put("role", roleObj).put("user", userobj));
					inputData.put("roles", roleArray);
					
				}
				else
				{
					user_input_data = apiRequest.inputData.getInputJSON().getJSONObject("release");
					// When the request body has no release engineer key, no "roles" is added and
					// the release is updated with just its id.
					if(user_input_data.has(ReleaseAdminUtil.ReleaseRoles.RELEASE_ENGINEER.getInternalName()))
					{
						roleObj.put("internal_name", ReleaseAdminUtil.ReleaseRoles.RELEASE_ENGINEER.getInternalName());
						userobj = user_input_data.optJSONObject(ReleaseAdminUtil.ReleaseRoles.RELEASE_ENGINEER.getInternalName());
						EntityBeanObject tempUserObj=EntityBeanObject.getNewBeanObject(Entity.getByName("user"));
						tempUserObj.merge(userobj);
						if(userobj != null) {
							// The supplied user is checked against the field's allowed values, and
							// the resolved id overwrites the "id" in the user object before it
							// goes into the role entry.
							Long userId = APIFrameworkUtil.checkAllowedValueAndGetId(apiRequest.entity,EntityFields.getFieldByName(apiRequest.entity, ReleaseAdminUtil.ReleaseRoles.RELEASE_ENGINEER.getInternalName()), apiRequest.entityId,tempUserObj, null);
							userobj.put("id", userId.toString());
						}
						// A null userobj here means the key was present but not an object, and
						// replaceREinRoleArray then drops the release engineer entry.
						replaceREinRoleArray(roleArray, new JSONObject().put("role", roleObj).put("user", userobj));
						inputData.put("roles", roleArray);
					}
				}
				inputData.put("id", releaseId.toString());
				techarray.put(inputData);
			}
			HashMap transientMap = new HashMap();
			// Lets the bulk update skip mandatory-field validation, since only roles and id are
			// sent.
			transientMap.put("skip_mandatory_validation", true);
			APIRequest apiRed = SDPAPIUtil.invokeBulkUpdateAPI("release", null, techarray, apiRequest.userId, false, false, true, false, transientMap, false, Boolean.FALSE);
			return (apiRed.result);
		}
	return apiResult;
	}
	
	@Override
	public Criteria modifyCriteriaForReferEntityAllowedValues(Criteria baseCrit, Entity referEnt, Long id, Field referringField, Object referEntData, Object currentValueInDB, ArrayList<Join> joins, APIRequest apiRequest) throws Exception
	{
		String entityField=referringField.getName();
		// Only the "site" field is restricted; every other referring field keeps baseCrit
		// unchanged.
		if("site".equals(entityField))
		{	
			if(!HdServiceDeskUtil.getInstance().isTechnician())
			{
				Long userSiteID = HdServiceDeskUtil.getInstance().getRequesterSite(apiRequest.userId);
				Criteria criteria = null;
				// A requester site of -1 makes the criteria compare SITEID with null instead of a
				// real id.
				if(userSiteID != -1)
				{	
					criteria = new Criteria(Column.getColumn("SiteDefinition", "SITEID"),userSiteID,0);
				}
				else
				{
					criteria = new Criteria(Column.getColumn("SiteDefinition", "SITEID"),null,0);
				}
				baseCrit = baseCrit.and(criteria);
			}
			else
			{
				// A technician with a site restriction only gets sites linked to their own user
				// id, through a join from SiteDefinition to UserSiteMapping on SITEID.
				if(HdServiceDeskUtil.getInstance().doesUserHaveSiteRestriction())
				{
					joins.add(new Join("SiteDefinition","UserSiteMapping",new String[]{"SITEID"},new String[]{"SITEID"},1));
					Criteria criteria = new Criteria(Column.getColumn("UserSiteMapping", "USERID"),apiRequest.userId,0);
					baseCrit = baseCrit.and(criteria);
				}
			}
			LOGGER.log(Level.FINE, "Release Site Criteria : {0}", baseCrit);
		}
		return baseCrit;

	}

	
	@Override
	public void setNonEditableForFields(JSONObject metainfoFields,APIRequest apiRequest) throws Exception
	{
	    // Without the EnableCMDB role, configuration_items is always made read-only, and assets is
	    // also read-only unless the user has ViewInventoryWS.
	    if(! ServiceDeskUtil.getInstance().isUserContainsRole("EnableCMDB"))
	    {
	    	String[] role_fields =  ServiceDeskUtil.getInstance().isUserContainsRole("ViewInventoryWS") ? new String[]{ "configuration_items" } :  new String[]{ "assets", "configuration_items" };
	        for(String str : role_fields)
	        {
	            if(metainfoFields.has(str))
		    	{
		        	JSONObject data = metainfoFields.getJSONObject(str);
		        	data.put("editable", Boolean.FALSE);
		        	metainfoFields.put(str, data);
		        }	
	        }
	    }
	}
	
	@Override
	public JSONArray getStageWiseNonEditableFields(Long eid, EntityBeanObject releaseBean, String oper, JSONArray nonEditableFields)
	{
		// Fields are only added for the "edit" operation with a non-null bean; otherwise the list
		// comes back unchanged.
		if(oper.equals("edit"))
			if(releaseBean != null)
			{
				try
				{
					Long userID = APIContext.getLoggedInUserId();
					// Workflow and template lock once the submission stage is crossed, but only
					// for a user who can still edit that stage.
					if(releaseUtil.isStageCrossed(releaseBean, ReleaseAdminUtil.ReleaseStages.SUBMISSION.getInternalName()) && ReleaseAuthUtil.getInstance().canEditStage(releaseBean, ReleaseAdminUtil.ReleaseStages.SUBMISSION.getInternalName(), userID))
					{
						nonEditableFields.put("workflow").put("template");
					}
					if(!ReleaseAuthUtil.getInstance().isRM(releaseBean, userID))
						nonEditableFields.put("stage");
					
					// The stage sub-entity is loaded into the bean if needed, and its id drives
					// both the approval check and the stage edit check.
					long stageId = ((EntityBeanObject)releaseUtil.checkAndFillReleaseSubEntitiesInBean(releaseBean, "stage")).getId();		
					if(!ReleaseAuthUtil.getInstance().canApprove(releaseBean, userID, stageId ) && !ReleaseAuthUtil.getInstance().canEditStage(releaseBean, Long.valueOf(stageId), userID))
						nonEditableFields.put("status");
				}
				catch(Exception e)
				{
					// On any failure the fields added so far are kept and the list is returned
					// without the error.
					e.printStackTrace();
				}
			}
		return nonEditableFields;
	}
	
	// Replaces the release engineer entry in the role array, removes it when no user is given, or appends it when absent
	private void replaceREinRoleArray(JSONArray roleArray,JSONObject roleUserJSON) {
		// Worked cases: if the entry has user id "5" and the new one "7", index k is removed and
		// the new entry appended, so it moves to the end. If the ids match, nothing changes. A
		// null new user removes the entry. No matching role appends the new entry.
		for(int k=0;k<roleArray.length();k++)
		{
			JSONObject roleJson = roleArray.getJSONObject(k);
			if((roleJson.getJSONObject("role").optString("internal_name").equals(ReleaseAdminUtil.ReleaseRoles.RELEASE_ENGINEER.getInternalName()))) {
				if(roleUserJSON.isNull("user")) {
					roleArray.remove(k);
					return;
				}
				else if(!(roleJson.getJSONObject("user").optString("id").equals(roleUserJSON.getJSONObject("user").optString("id")))) {
					roleArray.remove(k);
					roleArray.put(roleUserJSON);
					return;
				}
				return;
			}
			
		}	
		if(roleArray != null)		
			roleArray.put(roleUserJSON);
	
	}

}
