/*
 * Checks and adjusts workflow action records before they are written and reacts after the write.
 * Before the write, the action's type name picks a branch. For updates, each branch except
 * FieldUpdate copies the stored child identifier onto the incoming data. Notification actions also
 * get their template module and notification type filled in. FieldUpdate rows are checked against
 * the module's fields. After the write, a successful delete of a FieldUpdate or Notification
 * action gets extra delete handling, and system logs are written for the other action types.
 */
package com.calvodex.sdpod.v3api.listener;

import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.WorkflowActionBean;
import com.calvodex.sdpod.v3api.entity.DynamicField;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.entity.FieldType;
import com.calvodex.sdpod.v3api.handlerimpl.UDFValueHandler;
import com.calvodex.sdpod.v3api.utils.SDResourceBundle;
import com.calvodex.sdpod.v3api.utils.WorkflowActionUtil;
import com.calvodex.sdpod.v3api.utils.WorkflowUtil;
import com.calvodex.servicedesk.change.auth.AccessTheChange;

import org.json.JSONArray;
import org.json.JSONObject;

public class ActionEntityListener implements EntityListener {

	@Override
	public void beforeDBEvent(EntityEvent event) throws Exception {
		EventType type = event.getType();
		EntityBeanObject oldBean = event.old_ro_beanobj;
		EntityBeanObject newBean = event.new_beanobj;
		String actionType = null;
		// Only the workflow_action entity is handled; for any other entity the method does
		// nothing.
		if (event.getEntity().getName().equalsIgnoreCase("workflow_action")) {
			if (type == EventType.UPDATE || type == EventType.ADD || type == EventType.DELETE) {
				JSONObject typeJson;
				// On add there is no stored record, so the type comes from the incoming bean;
				// update and delete read it from the stored bean. For other event types actionType
				// stays null and no branch below runs.
				if (type == EventType.ADD) {
					typeJson = newBean.getJSONObject("type");
				} else {
					typeJson = oldBean.getJSONObject("type");
				}
				actionType = typeJson.getString("name");
			}
			if (actionType != null && actionType.equals("Webhook")) {
				if (type == EventType.UPDATE) {
					JSONObject oldWebhookDetails = oldBean.getJSONObject("webhook");
					JSONObject newWebhookDetails = newBean.getJSONObject("webhook");
					// The incoming webhook details take over the stored webhook's identifier, so
					// the update carries the existing id.
					newWebhookDetails.putOpt("id", oldWebhookDetails.get("id"));
				}
			} else if (actionType != null && actionType.equals("Task")) {
				if (type == EventType.UPDATE) {
					EntityBeanObject tempObj = newBean.getEntityBeanObject("task");
					Field templateId = EntityFields.getIdentifierField(Entity.getByName("wftask"));
					// The stored task identifier is read as a String, so it is parsed to Long
					// before being put on the incoming task under the wftask identifier field.
					Long oldTemplateId = Long.parseLong((String) event.old_ro_beanobj.getEntityBeanObject("task").get(templateId));
					tempObj.put(templateId, oldTemplateId);
				}
			} else if (actionType != null && actionType.equals("Notification")) {
				if(type == EventType.ADD || type == EventType.UPDATE) {
					// The order matters: setNotificationContentType reads the template's module
					// key, which setModuleOnNotificationTemplate writes.
					setModuleOnNotificationTemplate(event.new_beanobj);
					setNotificationContentType(event.new_beanobj,event.request);
				}
				if (type == EventType.UPDATE) {
					EntityBeanObject tempObj = newBean.getEntityBeanObject("notification");
					Field templateId = EntityFields.getIdentifierField(Entity.getByName("wfnotification"));
					Long oldTemplateId = Long.parseLong((String) event.old_ro_beanobj.getEntityBeanObject("notification").get(templateId));
					tempObj.put(templateId, oldTemplateId);
				}
			} else if (actionType != null && actionType.equals("Abort")) {
				if (type == EventType.UPDATE) {
					JSONObject oldAbortDetails = oldBean.getJSONObject("abort");
					JSONObject newAbortDetails = newBean.getJSONObject("abort");
					newAbortDetails.putOpt("id", oldAbortDetails.get("id"));
				}
			} else if (actionType != null && actionType.equals("InvokeURL")) {
				if (type == EventType.UPDATE) {
					JSONObject oldInvokeURLDetails = oldBean.getJSONObject("invokeurl");
					JSONObject newInvokeURLDetails = newBean.getJSONObject("invokeurl");
					newInvokeURLDetails.putOpt("id", oldInvokeURLDetails.get("id"));
				}
			} else if (actionType != null && actionType.equals("FieldUpdate")) {
				if (type == EventType.UPDATE || type == EventType.ADD) {
					JSONObject moduleJson = newBean.getJSONObject("module");
					String moduleName = moduleJson.getString("name");
					Entity moduleEnt = Entity.getByName(moduleName);
					// Each row names a field either plainly or as holder.key; for example "a.b"
					// splits into the holder "a" and the key "b".
					JSONArray newFUDetails = newBean.getJSONArray("field_update");
					for (int i = 0; i < newFUDetails.length(); i++) {
						JSONObject fieldRow = newFUDetails.getJSONObject(i);
						String fieldName = fieldRow.getString("name");
						String fnames[] = fieldName.split("\\.");
						Field field = EntityFields.getFieldByName(moduleEnt, (fnames.length > 0) ? fnames[0] : fieldName);
						// For UDF holders, the part after the dot is the key. In change and
						// release modules, DATE and DATETIME user-defined fields are rejected with
						// error 4001.
						if (field.isUDFFieldHolder()) {
							String udfKey = fnames[1];
							if ("change".equals(moduleName) || "release".equals(moduleName)) {
								DynamicField dynamicField = (DynamicField) UDFValueHandler.getDynamicField(field, udfKey);
								if (dynamicField.getFieldType() == FieldType.DATE || dynamicField.getFieldType() == FieldType.DATETIME) {
									throw new SDPAPIException(SDResourceBundle.getI18nMsg("sdp.admin.wfaction.input.invalid.field.name.msg", new Object[] { udfKey }),
											4001, "fieldname", true);
								}
							}
						} else {
							if (fnames.length > 1) {
								field = EntityFields.getFieldByName(moduleEnt, fnames[0]);
							}
							// Any other field must pass the module's field-update support check,
							// or the save fails with 4001 naming the field.
							if (!WorkflowActionUtil.isFieldUpdateSupportedField(field, moduleEnt, fieldName)) {
								throw new SDPAPIException(SDResourceBundle.getI18nMsg("sdp.admin.wfaction.input.invalid.field.name.msg", new Object[] { fieldName }),
										4001, "fieldname", true);
							}
							if ("assets".equals(fieldName)) {
								String value = (String) fieldRow.get("value");
								// The assets value is a bracketed comma list. The brackets are
								// stripped and the items counted, so "[1,2,3]" gives 3, which must
								// not exceed the configured maximum CI count.
								if (value != null && value.startsWith("[") && value.substring(1, value.length() - 1)
										.split(",").length > AccessTheChange.getInstance().getMaxCIforChange()) {
									throw new SDPAPIException(SDResourceBundle.getI18nMsg("sdp.admin.wfaction.input.invalid.field.value.msg", new Object[] { fieldName }),
											4001, "fieldname", true);
								}
							}
						}
					}
				}
			}
		}
	}
	
	/**
	 * Sets notification_type to "WFNotification_" plus the template mode. A null or missing mode
	 * falls back to EMAIL, giving "WFNotification_EMAIL". Change and release templates do not get
	 * this key.
	 */
	private void setNotificationContentType(EntityBeanObject new_ebo,APIRequest apiRequest) {
		JSONObject template = new_ebo.getJSONObject("notification");
		String mode = template.isNull("mode") ? "EMAIL" : template.getString("mode");
		String module = template.getString("module");
		if("change".equalsIgnoreCase(module) || "release".equalsIgnoreCase(module)) {
        	return;
        }
		template.put("notification_type","WFNotification_"+mode);
	}
	
	/**
	 * Writes the action's module name into the notification template. A module given by name must
	 * resolve to an id, and one given only by id must resolve to a name; a null lookup fails with
	 * 4001. The name wins when both are present.
	 */
	private void setModuleOnNotificationTemplate(EntityBeanObject beanObj) throws Exception {
		JSONObject notifyTemplate = beanObj.getJSONObject("notification");
		EntityBeanObject moduleBean = beanObj.getEntityBeanObject("module");
		if(moduleBean.has("name")) {
			Long moduleId = WorkflowActionUtil.getModuleIDByName(moduleBean.getString("name"));
			if(moduleId == null) {
				throw new SDPAPIException(SDResourceBundle.getI18nMsg("sdp.admin.action.invalidmodule"), 4001, null, true);
			}
			notifyTemplate.put("module", moduleBean.getString("name"));
		}
		else if(moduleBean.has("id")) {
			String moduleName = WorkflowActionUtil.getModuleNameById(moduleBean.getId());
			if(moduleName == null) {
				throw new SDPAPIException(SDResourceBundle.getI18nMsg("sdp.admin.action.invalidmodule"), 4001, null, true);
			}
			notifyTemplate.put("module", moduleName);
		}
	}

	@Override
	public boolean isNotificationNeededForDeleteFailure() {
		return true;
	}

	@Override
	public void afterDBEvent(EntityEvent event) throws Exception {
		EventType type = event.getType();
		if(event.getType().equals(EventType.DELETE)) {
			APIRequest request = event.request;
		}
		String entityName = null;
		String actionName = null;
		Long entityId = null;
		
		// Add and update read name, type and id from the new bean; delete and mark-as-deleted read
		// them from the stored bean.
		if(event.getType() == EventType.ADD|| event.getType() == EventType.UPDATE)
		{
			entityName = event.new_beanobj.getString("name");
			actionName = event.new_beanobj.getJSONObject("type").optString("name");
			entityId = event.new_beanobj.getLong("id");
		}
		else if(event.getType() == EventType.DELETE || event.getType() == EventType.MARKED_AS_DELETED)
		{
			entityName = event.old_ro_beanobj.getString("name");
			actionName = event.old_ro_beanobj.getJSONObject("type").optString("name");
			entityId = event.old_ro_beanobj.getLong("id");
		}
		
		if(type.equals(EventType.DELETE) || type.equals(EventType.UPDATE))
		{
			// Delete handling runs only when the delete succeeded and the stored action is
			// FieldUpdate or Notification.
			WorkflowActionBean oldBean = (WorkflowActionBean)event.old_ro_beanobj;
			if(oldBean != null && (oldBean.getActionType().equals("FieldUpdate") || oldBean.getActionType().equals("Notification")))
			{
				if(type.equals(EventType.DELETE) && event.deleteSuccess) {
					WorkflowUtil.handleActionDelete(event.old_ro_beanobj, event.deleteSuccess);
				}
			}
		}
		// System logs are written for every action type except Abort and FieldUpdate.
		if(!actionName.equals("Abort") && !actionName.equals("FieldUpdate")) {
			WorkflowActionUtil.generateSystemLogsForCUDoperations(event.getType(), actionName, entityName, entityId, event, true);
		}
	}
}
