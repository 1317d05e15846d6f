/*
 * Serves attachments of tasks whose parent is a change or a problem. getData records the parent's
 * name and id in instance fields before it delegates. getMetaDataJSON then uses those fields to
 * prefix the url, so getData must run first on the same instance. Other parents use the inherited
 * metadata.
 */
package com.calvodex.servicedesk.optood.handlers;

import com.calvodex.servicedesk.optood.form.EntityDetailsForm;

import org.json.JSONObject;

public class TaskAttachmentMigrationHandler extends AttachmentMigrationHandler {
	
	private String parentName;
	private Long parentId;

	@Override
	public JSONObject getData(EntityDetailsForm parentEntityDetails) throws Exception {
		// The fields are set only for change or problem parents and are never cleared, so a later
		// call for another parent keeps the earlier values.
		if("change".equals(parentEntityDetails.getParentEntityName())||"problem".equals(parentEntityDetails.getParentEntityName())) {
			parentName = (String) parentEntityDetails.getTransientValue("ParentEntityName");
			parentId = (Long)parentEntityDetails.getTransientValue("ParentEntityId");
		}
		return super.getData(parentEntityDetails);
	}
	
	@Override
	public JSONObject getMetaDataJSON(String url, String entityName) {
		if(parentName!=null&&"change".equals(parentName)){
			JSONObject meta = new JSONObject();
			meta.put("entity", entityName); // NO I18N
			// For example, parentId 12 and url "attachments" give "changes/12/attachments".
			url = "changes/"+parentId+"/"+url;
			meta.put("url", url); // NO I18N
			return meta;
		}else if(parentName!=null&&"problem".equals(parentName)) {
			JSONObject meta = new JSONObject();
			meta.put("entity", entityName); // NO I18N
			url = "problems/"+parentId+"/"+url;
			meta.put("url", url); // NO I18N
			return meta;
		}
        return super.getMetaDataJSON(url, entityName);
    }
}
