/*
 * Handles release template events. After a delete, it clears workflow field-update actions that
 * reference the template ID and passes the template's id and name to field-value delete handling.
 * Before the write, a static hook turns the role assignments in the template's release bean into
 * TemplateFieldValues rows, one per role, each holding the list of assigned user IDs.
 */
package com.calvodex.sdpod.v3api.listener;

import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.utils.WorkflowActionUtil;
import com.calvodex.sdpod.v3api.utils.WorkflowUtil;
import com.calvodex.servicedesk.release.utils.ReleaseUtil;
import com.calvodex.servicedesk.utils.CustomModuleUtil;
import com.calvodex.servicedesk.v3api.utils.TemplateUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.collections4.BidiMap;
import org.json.JSONArray;

public class ReleaseTemplateListener implements EntityListener {
	
	/**
	 * Unmodifiable; attempts to change it throw UnsupportedOperationException.
	 */
	public static final List<String> NON_EDITABLE_TEMPLATE_FIELDS = Collections.unmodifiableList(Arrays.asList("scheduled_start_time", 
			"scheduled_end_time", 
			"created_time", 
			"completed_time"));

    @Override
    public void afterDBEvent( EntityEvent event) throws Exception{
		if (EntityOperation.DELETE.equals(event.request.operation)) {
			WorkflowActionUtil.clearDeletedFieldUpdateActionRows("template", new ArrayList(Arrays.asList(event.old_ro_beanobj.getId().toString())), (Criteria) null);
			// The last argument is true when the event is not marked as deleted.
			WorkflowUtil.handleFieldValueDelete("release_template", event.old_ro_beanobj.getId(), event.old_ro_beanobj.getString("name"), !event.isMarkedAsDeleted());
		}
	}

	public static void beforeDBEvent(APIRequest apiRequest, DataObject templateDO) throws Exception {
		addRoleDefaultValuesIntoDO(apiRequest, templateDO);
	}

	/**
	 * Groups user IDs by role field name, then adds one TemplateFieldValues row per role. Example:
	 * users 10 and 11 in role 3 and user 10 in role 4 give roles.3 → [10, 11] and roles.4 → [10],
	 * so two rows.
	 */
	private static void addRoleDefaultValuesIntoDO(APIRequest apiRequest, DataObject templateDO) throws Exception {
		Long moduleId = TemplateUtil.getTemplatingEntityId(apiRequest.entity.getName());
		BidiMap<Long, String> entityFieldMap = CustomModuleUtil.getFieldIdNameMap(moduleId);
		String fieldName = null;
		// The TemplateDefinition row must already be in the DataObject, since its TEMPLATE_ID is
		// reused for every added row.
		Object templateID = templateDO.getFirstRow("TemplateDefinition").get("TEMPLATE_ID");
		
		EntityBeanObject templateBean = apiRequest.inputData.getCurrentBeanObject();
		EntityBeanObject releaseBean = templateBean.getEntityBeanObject("release");
		JSONArray templateRoles = null;
		if (releaseBean != null) {
			templateRoles = ReleaseUtil.getInstance().getRolesUserArray(releaseBean);
		}
		if(templateRoles != null && !templateRoles.isEmpty()) {
			List idList = null;
			HashMap<String, List> tempRoleUserMap = new HashMap<String, List>();
			// Group user ids by role field name ("roles.<roleId>")
			for (int i = 0; i < templateRoles.length(); i++) {
				fieldName = "roles" + "." + templateRoles.getJSONObject(i).getJSONObject("role").getLong("id");
				if (tempRoleUserMap.containsKey(fieldName)) {
					idList = tempRoleUserMap.get(fieldName);
					idList.add(Long.valueOf(templateRoles.getJSONObject(i).getJSONObject("user").getLong("id")));
					tempRoleUserMap.put(fieldName, idList);
				} else {
					idList = new ArrayList();
					idList.add(Long.valueOf(templateRoles.getJSONObject(i).getJSONObject("user").getLong("id")));
					tempRoleUserMap.put(fieldName, idList);
				}
			}
			for (String key : tempRoleUserMap.keySet()) {
				Row row = new Row("TemplateFieldValues");
				row.set("TEMPLATE_ID", templateID);
				// The field ID is looked up by the name roles.<roleId> in the module's field map;
				// BidiMap.getKey returns null when no field has that name.
				row.set("FIELD_ID", entityFieldMap.getKey(key));
				row.set("DEFAULT_VALUE", tempRoleUserMap.get(key));
				templateDO.addRow(row);
			}
		}
	}
}
