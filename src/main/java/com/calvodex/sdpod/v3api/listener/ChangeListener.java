package com.calvodex.sdpod.v3api.listener;

import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.change.ChangeManagementUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.servicedesk.actionplugin.util.ActionExecutionUtil;
import com.calvodex.servicedesk.actionplugin.workorder.util.RequestActionExecutionUtil;
import com.calvodex.servicedesk.change.admin.ChangeWFConfigUtil;
import com.calvodex.servicedesk.changes.admin.ChangeTemplateODAPIUtil;
import com.calvodex.servicedesk.changes.listener.CMBaseListener;
import com.calvodex.servicedesk.changes.util.ChangeODAPIUtil;
import com.calvodex.workflow.builder.WorkflowProcessor;

import java.util.HashMap;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Fills template defaults on a change add and forwards add, update, and delete events to the stage
 * listeners.
 */
public class ChangeListener implements EntityListener {
	private static final Logger LOGGER = Logger.getLogger(ChangeListener.class.getName());

	public void beforeDBEvent(EntityEvent event) throws Exception {

		String entity = event.getEntity().getName();

		if (entity.equals("change")) {
			APIRequest apiRequest = event.request;

			ChangeODAPIUtil chgODUtil = ChangeODAPIUtil.getInstance();

			EntityOperation operation = apiRequest.operation;

			HashMap<String, CMBaseListener> stageListenerMap = chgODUtil.getStageListeners();

			if (operation == EntityOperation.ADD) {

				EntityBeanObject changeBean = event.new_beanobj;

				// Defaults are applied only on ADD and before the stage listeners run. This lets
				// the listeners see the plans, attachment sub-requests, and UDF defaults.
				JSONObject templateJSON = ChangeTemplateODAPIUtil.getInstance().getTemplateJson(null, event.request);

				addDefaultPlans(changeBean, templateJSON, event);

				addDefaultAttachmentFields(templateJSON, event);

				addDefaultValuesForUDF(changeBean, templateJSON);

			}

			// An update with no differing values skips the stage listeners.
			if (operation == EntityOperation.ADD || (operation == EntityOperation.UPDATE
					&& event.differingValues != null && event.differingValues.size() > 0)) {

				Iterator listenerItr = stageListenerMap.keySet().iterator();

				while (listenerItr.hasNext()) {
					String stageName = (String) listenerItr.next();
					CMBaseListener listenerInstance = stageListenerMap.get(stageName);
					listenerInstance.beforeDBEvent(event);

				}

			}
		}
	}

	@Override
	public void afterDBEvent(EntityEvent event) throws Exception {

		// Runs first for every entity and every operation, before any branch.
		ChangeManagementUtil.getInstance().resetChangeDetailsInThreadLocal();

		APIRequest apiRequest = event.request;

		EntityOperation operation = apiRequest.operation;
		ChangeODAPIUtil chgODUtil = ChangeODAPIUtil.getInstance();

		String entity = event.getEntity().getName();

		HashMap<String, CMBaseListener> stageListenerMap = chgODUtil.getStageListeners();

		if (entity.equals("change")) {
			if ((operation == EntityOperation.ADD) || (operation == EntityOperation.UPDATE
					&& event.differingValues != null && event.differingValues.size() > 0)) {

				Iterator listenerItr = stageListenerMap.keySet().iterator();

				while (listenerItr.hasNext()) {
					String stageName = (String) listenerItr.next();
					CMBaseListener ListenerInstance = stageListenerMap.get(stageName);
					ListenerInstance.afterDBEvent(event);
				}

				// When "workflow" changed and is now null, the change's workflow statement is
				// reset. differingValues is non-null here because of the enclosing condition.
				if (operation.equals(EntityOperation.UPDATE) && event.differingValues.containsKey("workflow")
						&& event.new_beanobj.isNull("workflow")) {
					ChangeWFConfigUtil.getInstance().resetChangeWorkflowStatement(event.request.entityId);
				}

				// Handle Workflow Post Actions.
				if (apiRequest.getTransientValue("noWorkflowTrigger") == null) {
					WorkflowProcessor.getInstance().handleWFPostActivities(apiRequest, event.new_beanobj,
							event.differingValues);
				}

				// Handle Action Triggers for the same.
				boolean isTriggerEnabled = RequestActionExecutionUtil.getInstance().isActionTriggerEnabled("change");
				if (isTriggerEnabled) {
					DataObject oldChangeDO = null;
					// ADD passes a null old DataObject and the new bean id. Other operations pass
					// entityId and the old bean as change_info. The old DataObject is read only
					// for UPDATE.
					if (EntityOperation.ADD == operation) {
						ActionExecutionUtil.getInstance().invokeAutoActionExecutor(
								(DataObject) event.request.getTransientValue("CHANGE_DO"), oldChangeDO,
								event.new_beanobj.getId(), "Add", "change", null);
					} else {
						if (EntityOperation.UPDATE == operation) {
							oldChangeDO = (DataObject) event.request.getTransientValue("OLD_CHANGE_DO");
						}
						ActionExecutionUtil.getInstance().invokeAutoActionExecutor(
								(DataObject) event.request.getTransientValue("CHANGE_DO"), oldChangeDO,
								event.request.entityId, "Edit", "change",
								new JSONObject().put("change_info", new JSONObject(event.old_ro_beanobj.toString())));
					}
				}

			} else if (EntityOperation.DELETE == operation && "move_to_trash".equals(event.request.convenienceOperationName)) {

				// A move_to_trash delete goes to the "common" stage listener, and any other delete
				// goes to "Submission". The map must hold these keys.
				stageListenerMap.get("common").afterDBEvent(event);
			} else if (EntityOperation.DELETE.equals(operation)) {

				stageListenerMap.get("Submission").afterDBEvent(event);

			}
		}

		else if (entity.equals("change_to_change_role")) {
			if (!event.request.isSubRequest()) {

				// Only top-level requests reach the "common" listener.
				stageListenerMap.get("common").afterDBEvent(event);
			}
		}

	}

	/**
	 * Input UDF values override the template defaults key by key, and the result is merged into
	 * the bean. For example, template {a:1,b:2} with input {b:3} gives {a:1,b:3}. If the template
	 * has no udf_fields, nothing changes.
	 */
	private void addDefaultValuesForUDF(EntityBeanObject changeBean, JSONObject templateJSON) throws Exception {
		JSONObject udffieldsJSON = templateJSON.optJSONObject("change_template").optJSONObject("change")
				.optJSONObject("udf_fields");

		JSONObject input_UDF = changeBean.optJSONObject("udf_fields");

		if (udffieldsJSON != null) {

			if (input_UDF != null && !input_UDF.isEmpty()) {
				for (int i = 0; i < input_UDF.names().length(); i++) {
					String key = input_UDF.names().getString(i);
					Object value = input_UDF.get(key);
					udffieldsJSON.put(key, value);
				}
			}

			JSONObject tempJSON = new JSONObject();
			tempJSON.put("udf_fields", udffieldsJSON);

			changeBean.merge(tempJSON);
		}

	}

	/**
	 * Each template descriptive field is merged into the bean under its "name". On a copy, the
	 * values come from the source change's plan of the same name.
	 */
	private void addDefaultPlans(EntityBeanObject changeBean, JSONObject templateJSON, EntityEvent event)
			throws Exception {

		LOGGER.log(Level.INFO, "Adding default plans for the new Change");

		JSONArray plans = templateJSON.getJSONObject("change_template").getJSONObject("change")
				.getJSONArray("descriptive_fields");

		boolean copyChange = APIContext.getAPIRequest().getTransientValue("COPY_CHANGE") != null;
		JSONObject defaultPlansJson = new JSONObject();

		for (int index = 0; index < plans.length(); index++) {
			JSONObject plan = plans.getJSONObject(index);

			String planName = plan.getString("name");
			plan.getString("internal_name");

			if (copyChange) {
				JSONObject copyPlan = changeBean.optJSONObject(planName);
				// If the source plan has a description, the description and attachments are
				// copied, and updated_by/updated_on are set to the current user and time.
				// Otherwise only a non-empty attachments array is copied.
				if (copyPlan != null && !copyPlan.isNull("description")) {
					String desc = copyPlan.optString("description");
					plan.put("description", desc);
					plan.put("attachments", copyPlan.opt("attachments"));
					plan.put("updated_by", new JSONObject().put("id", APIContext.getAPIRequest().userId));
					plan.put("updated_on", new JSONObject().put("value", System.currentTimeMillis()));
				}
				else if (copyPlan != null && copyPlan.optJSONArray("attachments") != null
						&& !copyPlan.optJSONArray("attachments").isEmpty()) {
					plan.put("attachments", copyPlan.opt("attachments"));
				}
			}

			defaultPlansJson.put(planName, plan);

		}

		changeBean.trackUserGivenJSONKeys(true);
		changeBean.merge(defaultPlansJson);
	}

	private void addDefaultAttachmentFields(JSONObject templateJSON, EntityEvent event) throws Exception {

		LOGGER.log(Level.INFO, "Adding default attachment fields for the new Change");

		JSONArray att_fields = templateJSON.getJSONObject("change_template").getJSONObject("change")
				.getJSONArray("attachment_fields");

		// Adds one ADD sub-request with a null id for each template attachment field.
		for (int i = 0; i < att_fields.length(); i++) {
			JSONObject att_field = att_fields.getJSONObject(i);
			InputData inputData = new InputData(att_field, Entity.getByName("change_attachment_field"),
					(Long) null, true);
			event.request.addSubRequest(EntityFields.getFieldByName(event.getEntity(), "attachment_fields"), inputData,
					true).operation = EntityOperation.ADD;
		}

	}

	public boolean isNotificationNeededForDeleteFailure() {
		return false;
	}

}
