/*
 * After a top-level request adds a member to a project or removes one, fires the project custom
 * trigger with MemberAdded or MemberDeleted. It passes the parent project bean as the new value
 * and no old value, with the member's new or old bean as the extra entity. Updates and
 * sub-requests fire nothing.
 */
package com.calvodex.sdpod.v3api.listener;

import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.util.CustomTriggerUtil;

import org.json.JSONObject;

public class ProjectMemberListener implements EntityListener{
	public void afterDBEvent(EntityEvent event) throws Exception{
		String entity = event.getEntity().getName();
		String parentEntity = "project";
		EventType eventType = event.getType();
		APIRequest apiRequest = event.request;
		
		if(!apiRequest.isSubRequest() && (eventType == EventType.ADD || eventType == EventType.DELETE)){
				
			String operation = eventType == EventType.ADD ? "MemberAdded" : "MemberDeleted";
			JSONObject memberJSON = eventType == EventType.ADD ? event.new_beanobj : event.old_ro_beanobj; 
			
			event.request.navigationInfo.getParentBean().opt("description");
			EntityBeanObject projectJSON = event.request.navigationInfo.getParentBean();
			
			CustomTriggerUtil.getInstance().invokeCustomTrigger(parentEntity, operation, null, projectJSON, event.differingValues, entity, memberJSON);
		}
	}
}
