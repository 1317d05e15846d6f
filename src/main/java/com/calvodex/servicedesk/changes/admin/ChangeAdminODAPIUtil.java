/*
 * Wraps v3 API calls that read change stages, change statuses and change roles, and returns their
 * JSON results. One shared instance is created lazily by getInstance. Stage lookups by internal
 * name read a cached map from internal name to stage JSON, which is filled on a cache miss.
 * getStage with no id and getAllStages both return every stage from that cache.
 */
package com.calvodex.servicedesk.changes.admin;

import com.adventnet.persistence.cache.CacheManager;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ChangeAdminODAPIUtil
{
	/**
	 * Holds the shared instance; it stays null until the first getInstance call.
	 */
	public static ChangeAdminODAPIUtil changeAdminODAPIUtil = null;

	public static ChangeAdminODAPIUtil getInstance()
	{
		if(changeAdminODAPIUtil == null)
		{
			changeAdminODAPIUtil = new ChangeAdminODAPIUtil();
		}
		return changeAdminODAPIUtil;
	}

	private ChangeAdminODAPIUtil()
	{

	}

	/**
	 * A null id returns every cached stage under the "change_stages" key. Any other id makes a
	 * single GET call and returns the whole result JSON, without unwrapping it.
	 */
	public JSONObject getStage(Long stageId) throws Exception{
		if(stageId == null){
			return new JSONObject().put("change_stages", getAllStages());
		}
		APIRequest response = SDPAPIUtil.invokeAPICall("change_stage", stageId, EntityOperation.GET, null, null, false, null);
		JSONObject stageJSON = response.result.getResultJSON(EntityOperation.GET);
		return stageJSON;
	}

	/*	Get roles from internal name */
	public JSONArray getChangeRoleFromNames(JSONArray roleInternalNames)throws Exception{
		// The "is" condition compares internal_name with every name in the array, so one call
		// returns all of the matching roles.
		JSONObject SearchRule = new JSONObject().put("field", "internal_name");
		SearchRule.put("condition", "is");
		SearchRule.put("values",roleInternalNames);
		JSONObject list_info = new JSONObject();
		// Asks for 50 rows, so larger name lists may not come back in full in one call.
		list_info.put("row_count", 50);
		list_info.put("search_criteria", SearchRule);
		APIRequest response = SDPAPIUtil.invokeListAPICall("change_role", list_info, null , null , false, false);
		JSONArray rolesArray = response.result.getResultJSON(EntityOperation.GET).optJSONArray("change_roles");
		return rolesArray;
	}

	public JSONObject getChangeStatus(Long statusId)throws Exception{
		APIRequest response = SDPAPIUtil.invokeAPICall("change_status", statusId, EntityOperation.GET, null, null, false, null);
		JSONObject statusJSON = response.result.getResultJSON(EntityOperation.GET);
		// Unlike getChangeRolesThroAPI, this returns only the inner "change_status" object. That
		// result is null if the key is absent.
		return statusJSON.optJSONObject("change_status");
	}

	public JSONObject getChangeRolesThroAPI(Long roleID) throws Exception
	{
		APIRequest response = SDPAPIUtil.invokeAPICall("change_role", roleID, EntityOperation.GET, null, null, false, null);
		JSONObject rolesJSON = response.result.getResultJSON(EntityOperation.GET);
		return rolesJSON;
	}

	public JSONArray getAllRoles() throws Exception{
		JSONObject listInfo = new JSONObject().put("row_count", 100);
		return SDPAPIUtil.getJSONArrayForEntity("change_role",listInfo,null,false,false);
	}


	public JSONArray getAllStages() throws Exception
	{
		return getChangeStagesFromInternalNames(null);
	}
	public JSONArray getCloseProminentStatusIDS() throws Exception{
		JSONObject list_info = new JSONObject();
		// The criteria match statuses whose stage internal name is Close and whose own internal
		// name is Completed or Canceled.
		JSONObject search_cri = new JSONObject().put("field", "stage.internal_name").put("condition", "is").put("values",new JSONArray().put("Close"));
		JSONArray statusNames = new JSONArray();
		statusNames.put("Completed");
		statusNames.put("Canceled");
		JSONArray child_cri = new JSONArray();
		child_cri.put(new JSONObject().put("field", "internal_name").put("condition", "is").put("values", statusNames).put("logical_operator", "AND"));
		search_cri.put("children", child_cri);
		// Only the id field is requested, so each entry of the returned array carries just an id.
		list_info.put("fields_required",new JSONArray().put("id"));
		list_info.put("search_criteria",search_cri);
		APIRequest status = SDPAPIUtil.invokeListAPICall("change_status", list_info,null , null , true, false);
		JSONObject statusIDS = status.result.getResultJSON(EntityOperation.GET);
		JSONArray IDS = statusIDS.optJSONArray("change_statuses");
		return IDS;
	}
	public JSONArray getChangeStagesFromInternalNames(String... stageInternalNames)throws Exception{
		List chgStagesTables = new ArrayList();
        chgStagesTables.add("Change_StageDefinition");
        // The cache entry is registered against the Change_StageDefinition table.
        HashMap stagesFromInternalNamesMap = (HashMap) CacheManager.getCacheRepository().getFromCache("ChangeStagesFromInternalNames_map", chgStagesTables, true);
		if(stagesFromInternalNamesMap == null)
		{
			// On a miss, a single list call fetches the stages that fill the map.
			APIRequest apiRequest = SDPAPIUtil.invokeListAPICall("change_stage", null , null , null , false, false);
			JSONArray stagesArray = apiRequest.result.getResultJSON(EntityOperation.GET).optJSONArray("change_stages");

			HashMap<String, JSONObject> stageMap = new HashMap<String, JSONObject>();

			for (int i=0;i<stagesArray.length();i++)
			{
				JSONObject stageObj = stagesArray.getJSONObject(i);
				// getString throws if a stage has no internal_name. A duplicate name keeps the
				// last stage read.
				String internalName = stageObj.getString("internal_name");
				stageMap.put(internalName,stageObj);
			}

			// The value returned by addToCache replaces the local reference, so later lookups read
			// the cached map.
			stagesFromInternalNamesMap = (HashMap) CacheManager.getCacheRepository().addToCache("ChangeStagesFromInternalNames_map", stageMap, chgStagesTables);
		}
		JSONArray stagesArray = new JSONArray();
		// getAllStages passes null and gets every stage, in the map's unspecified order. Calling
		// with no arguments gives an empty array, which returns an empty result.
		if(stageInternalNames == null)
		{
			Collection values = stagesFromInternalNamesMap.values();

			for(Object stageObj : values)
			{
				stagesArray.put(stageObj);
			}
		}
		else
		{
			for(String stageName : stageInternalNames)
			{
				// An unknown name gets null from the map. For example, passing ("Close", "Foo")
				// gives the Close stage first, then the value stored for the missing name.
				stagesArray.put( stagesFromInternalNamesMap.get(stageName) );
			}
		}
		return stagesArray;
	}
	public JSONObject getChangeStatusJsonFromInternalName(String statusInternalName, Long stageId)throws Exception{
		// The stage is matched by id with "=" and one "value". The status name is an AND child
		// using "is".
		JSONObject statusSearchCri = new JSONObject().put("field","stage.id").put("condition","=").put("value",stageId);
		JSONArray statusNamecri = new JSONArray();
		statusNamecri.put(new JSONObject().put("field","internal_name").put("condition","is").put("value",statusInternalName).put("logical_operator","AND"));
		statusSearchCri.put("children",statusNamecri);
		JSONObject listInfo = new JSONObject().put("search_criteria",statusSearchCri);
		APIRequest response = SDPAPIUtil.invokeListAPICall("change_status", listInfo, null , null , true, false);
		JSONObject statusResult = response.result.getResultJSON(EntityOperation.GET);
		// Returns the whole list result, not the unwrapped status array.
		return statusResult;
	}
}
