/*
 * Controls access, list scoping and history for project settings. These settings are reached
 * either through the top-level project_settings path or nested under a project. When nested, a
 * change is authorized by update permission on the parent. History is written only for changes
 * that are not adds, and the stored diff is reshaped into one entry per option when it is read
 * back.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.interfaces.ApiInterfaceUtil;
import com.calvodex.sdpod.v3api.utils.project.projectsettings.ProjectSettingOptions;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class ProjectSettingsHandler extends AdminEntityHandler
{

	public ProjectSettingsHandler(Entity entity)
	{
		super(entity);
	}
	
	public boolean isAuthorized(AuthInfo ai, JSONArray roles, EntityBeanObject eob, APIRequest apiRequest) throws Exception
	{
		// Imports and calls flagged to skip authorization always pass; other calls must be
		// sub-requests or come from the web client.
		if(apiRequest.requestPolicy.isImport || apiRequest.requestPolicy.skipAuthorization)
		{
			return true;
		}
		else if(!(apiRequest instanceof APIRequest.SubApiRequest) && !SDPAPIUtil.fromWebClient(apiRequest))
		{
			return false;
		}
		else
		{
			// Under a project, the parent project must be updatable; the top-level
			// project_settings path needs no further check here.
			if(!"project_settings".equals(apiRequest.firstTokenInPath))
			{
				ai.checkParent = true;
				ai.parentOpertionToCheck = EntityOperation.UPDATE;
				return super.isAuthorized(ai, roles, eob, apiRequest);
			}
		}
		return true;	
	}
	
	@Override
	public void applyScopingRulesForSelectQuery(SelectQuery selectQuery, APIRequest req) throws Exception
	{
		if("project_settings".equals(req.firstTokenInPath))
		{
			// On the top-level path, the query criteria are replaced with one on a null PROJECTID,
			// so settings not tied to a project are listed.
			selectQuery.setCriteria(new Criteria(Column.getColumn("ProjectSettings", "PROJECTID"), null, 0));
		}
	}

	@Override
	protected List<FieldDiff> addHistoryForOperation(Object entityID,String operation,String navUrl, DataObject entityDO,
	DataObject existingDO, NavigationInfo navInfo, EntityBeanObject oldObject, EntityBeanObject newObject) throws Exception
	{
		if((navInfo == null) || (!navInfo.getParentEntity().getName().equals("project")))
		{
			return super.addHistoryForOperation(entityID, operation, navUrl, entityDO, existingDO, navInfo, oldObject, newObject);
		}
		List<FieldDiff> historyDiffValues = null;
		// For settings under a project, an add returns null and records no diff; other operations
		// produce a diff only if history is enabled for this entity or for the project.
		if(!operation.equals("add"))
		{
			if(this.entity.isHistoryNeeded() || navInfo.getParentEntity().isHistoryNeeded())
			{
				historyDiffValues = getDiff(existingDO, entityDO);
				getDiffForHtmlField(oldObject, existingDO, newObject, entityDO, historyDiffValues);
			}
		}
		return historyDiffValues;
	}

	@Override
	protected void propagateHistoryToParent(Object entityID, String operation, String navUrl, DataObject entityDO,	NavigationInfo navInfo, List<FieldDiff> historyDiffValues, EntityBeanObject newObject, Map<String,Long> visitedEntityID, JSONObject historyEvent)throws Exception
	{
		// Adds are not propagated, which matches the add case producing no diff.
		if("add".equals(operation))
		{
			return;
		}
		super.propagateHistoryToParent(entityID, operation, navUrl, entityDO, navInfo, historyDiffValues, newObject, visitedEntityID, historyEvent);
	}
	
	@Override
	protected JSONObject transformHistoryJson(JSONObject historyJson, Row dataRow) throws Exception
	{
		super.transformHistoryJson(historyJson, dataRow);
		
		JSONArray diff = historyJson.getJSONArray("diff");
		
		// The first diff entry holds the whole settings objects as JSON strings; it is removed and
		// replaced by one entry per option key.
		JSONObject prevObj = new JSONObject(diff.getJSONObject(0).optString("previous_value"));
		JSONObject currObj = new JSONObject(diff.getJSONObject(0).optString("current_value"));

		Iterator keys = prevObj.keys();

		diff.remove(0);
		
		while(keys.hasNext())
		{
			String key = (String)keys.next();
			JSONObject field = new JSONObject();
			// Each key must match a ProjectSettingOptions constant when uppercased, otherwise
			// valueOf throws.
			field.put("name", 
			ApiInterfaceUtil.getApiInterfaceImpl().getI18nMsg(ProjectSettingOptions.valueOf(key.toUpperCase()).geti18nKey()));
			
			Object prevObjValue = prevObj.get(key);
			String prevVal = prevObjValue.toString();
			// currObj.get throws if a key in the previous object is missing from the current one.
			Object currObjValue = currObj.get(key);
			String currVal = currObjValue.toString();
			
			// Values are compared by string form, and unchanged options produce no entry.
			if(!prevVal.equals(currVal))
			{
				JSONObject diffEntry = new JSONObject();
				diffEntry.put("field", field);
				
				if(key.equals(ProjectSettingOptions.ALLOW_CLOSING_PARENT_IF_CHILDREN_OPEN.getShortKey()))
				{
					// For this one option, the stored current value is reported as previous and
					// the stored previous value as current.
					diffEntry.put("previous_value", currVal);
					diffEntry.put("current_value", prevVal);
				}
				else
				{
					diffEntry.put("previous_value", prevVal);
					diffEntry.put("current_value", currVal);
				}				
				diff.put(diffEntry);
			}	
		}
		return historyJson;
	}
		
}
