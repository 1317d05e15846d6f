/*
 * Adds worklog-specific output on top of the default entity transform. The base transform runs
 * first. associated_entity is then derived one way when the request path starts with worklogs and
 * another way for nested paths. Cost fields are trimmed or enriched only when
 * checkUserPermissionForCostFields allows it, and list responses are cleaned up last.
 */
package com.calvodex.sdpod.v3api.transformer;

import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.utils.WorklogUtil;
import com.calvodex.servicedesk.common.util.CommonUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class WorklogTransformer extends DefaultEntityTransformer {

	public WorklogTransformer(Entity entity){
		super(entity);
	}

	@Override
	public void transformEntityJSON(EntityBeanObject entityJSON, ListInfo listInfo, @SuppressWarnings("rawtypes") Map additionalInfo,
			NavigationInfo navInfo) throws Exception
	{
		super.transformEntityJSON(entityJSON, listInfo, additionalInfo, navInfo);

		// On the top-level worklogs path, a worklog without a task takes the first non-null module
		// in the order request, problem, change, release. For example, with request null and
		// change set, the result is "change". If every module is null, no associated_entity is
		// added.
		if ("worklogs".equals(APIContext.getAPIRequest().firstTokenInPath)) {
			if (entityJSON.get("task").equals(null)) {
				for (String module : new String[] {"request", "problem", "change", "release"}) {
					if (!JSONObject.NULL.equals(entityJSON.get(module))) {
						entityJSON.put("associated_entity", module);
						break;
					}
				}
				
			} else {
				entityJSON.put("associated_entity", "task");
			}
		} else {

			if(listInfo == null || listInfo.getRequiredFields() == null || (listInfo.getRequiredFields() != null && listInfo.getRequiredFields().contains("associated_entity"))) {
				// Nested paths use the entity name's prefix before the first underscore when there
				// is no task; a name such as "request_worklog" gives "request".
				String assoEntity = !JSONObject.NULL.equals(entityJSON.opt("task"))  ? "task" : entity.getName().split("_")[0];
				entityJSON.put("associated_entity",assoEntity);
			}
			
			// Single fetches drop task when it is not a JSON object.
			if(listInfo == null && entityJSON.optJSONObject("task") == null) {
				entityJSON.remove("task");
			}
		}
		
		// Without cost-per-hour view permission, owner_cost and total_cost are removed; with it,
		// single fetches add the owner's hourly rate, looked up by owner id.
		if (checkUserPermissionForCostFields(entityJSON, navInfo)) {
			if (!CommonUtil.getInstance().isAllowedToViewCostPerHour()) {
				entityJSON.remove("owner_cost");
				entityJSON.remove("total_cost");
			} else if (listInfo == null) {
				// Add the owner's cost per hour
				JSONObject ownerObj = entityJSON.getJSONObject("owner");
				HashMap<Long, Double> techMap = CommonUtil.getInstance().getUserCostMap(new ArrayList<Long>(Arrays.asList(ownerObj.getLong("id"))));
				ownerObj.put("cost_per_hour", techMap.get(ownerObj.getLong("id")));
			}
		} 
		
		// List responses drop include_nonoperational_hours and render any non-empty description
		// through getParsedHTML, together with short_description.
		if(listInfo != null) {
			entityJSON.remove("include_nonoperational_hours");
			if (!"".equals(entityJSON.optString("description"))) {
				entityJSON.put("description",WorklogUtil.getInstance().getParsedHTML(entityJSON.optString("description"), entityJSON.optString("short_description"),true));
			}
		}
	}
	
	/**
	 * Hook that subclasses can override; here it always allows the cost handling.
	 */
	protected boolean checkUserPermissionForCostFields(EntityBeanObject entityJSON, NavigationInfo navInfo) throws Exception {
		return true;
	}
}
