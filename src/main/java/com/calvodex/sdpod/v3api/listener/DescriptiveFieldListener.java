/*
 * After a release or change descriptive field is updated, runs workflow logic again on the parent
 * record. For a release field it builds the release's previous state by putting the old field
 * value into a copy of the current release. It then fires the release custom-trigger workflow with
 * the new and old versions and executes workflow statements. For a change field it fetches the
 * parent change JSON and executes workflow statements on it.
 */
package com.calvodex.sdpod.v3api.listener;

import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.workflow.config.WorkFlowConfig;
import com.calvodex.sdpod.v3api.workflow.util.WorkFlowRuleUtil;
import com.calvodex.servicedesk.changes.util.ChangeODAPIUtil;
import com.calvodex.servicedesk.release.utils.ReleaseUtil;
import com.calvodex.workflow.builder.WorkflowProcessor;

import org.json.JSONObject;

public class DescriptiveFieldListener implements EntityListener{

	
	@Override
	public void afterDBEvent(EntityEvent event) throws Exception {
		EntityListener.super.afterDBEvent(event);
		APIRequest apiRequest = event.request;
		// The release branch tests the event's bean name and type, while the change branch tests
		// the request's operation and entity name.
		if(event.new_beanobj.getEntityOrRelationName().equals("release_descriptive_field") && event.getType().equals(EntityOperation.UPDATE)) { //for descriptive fields
			EntityBeanObject newBean = ReleaseUtil.getInstance().getReleaseDetails(event.new_beanobj.optJSONObject("release").optLong("id"), false);
			// The old bean begins as a copy of the current release, and the entry under the old
			// internal_name is replaced by a writable copy of the read-only old field, so the
			// workflow compares against the field's previous value.
			EntityBeanObject oldBean = newBean.clone();
			EntityBeanObject descFieldObj = event.old_ro_beanobj.clone();
			descFieldObj.markreadonly(false);
			oldBean.putOpt(event.old_ro_beanobj.optString("internal_name"), descFieldObj);
			WorkFlowRuleUtil.getInstance("release").get().invokeWorkFlow(WorkFlowConfig.WorkFlowType.CUSTOM_TRIGGER, WorkFlowConfig.WorkFlowInvocationType.POST_DB, newBean, oldBean, EntityOperation.UPDATE,null);
			WorkflowProcessor.getInstance().exectuteStatements(newBean,false,false,false);
		}
		else if(apiRequest.operation == EntityOperation.UPDATE && apiRequest.entity.getName().equals("change_descriptive_field")){
			apiRequest.setTransientValue("PARENT_CHANGE_JSON", null);
			JSONObject parentJSON = ChangeODAPIUtil.getInstance().getParentChangeJSON(apiRequest, null, Boolean.TRUE); 
			WorkflowProcessor.getInstance().exectuteStatements((EntityBeanObject) parentJSON,false,false,false);
		}
	}
}
