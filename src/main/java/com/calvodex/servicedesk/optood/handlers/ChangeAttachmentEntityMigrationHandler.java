/*
 * Extends the attachment handler for change-related parents. For descriptive and attachment
 * fields, getData rewrites the parent's URL path before the base fetch. It then tags each returned
 * attachment and records the change id. getMetaDataJSON later uses that change id to build the
 * target URL, so getData has to run before getMetaDataJSON.
 */
package com.calvodex.servicedesk.optood.handlers;

import com.calvodex.servicedesk.optood.form.EntityDetailsForm;

import org.json.JSONArray;
import org.json.JSONObject;

public class ChangeAttachmentEntityMigrationHandler extends AttachmentMigrationHandler {

	/**
	 * Set by getData from the parent's CHANGE_ID transient value and read by getMetaDataJSON.
	 */
	private Long changeID;
	
	@Override
	public JSONObject getData(EntityDetailsForm parentEntityDetails) throws Exception{

		if(parentEntityDetails.getEntityName().equals("change_descriptive_field")){
			// The base getData appends "attachments" to this path, so the segment has to be
			// swapped first.
			parentEntityDetails.setTransientValue("entity_url_path", ((String)parentEntityDetails.getTransientValue("entity_url_path")).replace("change_descriptive_field","descriptive_fields"));
		}
		
		if(parentEntityDetails.getEntityName().equals("change_attachment_field")){
			parentEntityDetails.setTransientValue("entity_url_path", ((String)parentEntityDetails.getTransientValue("entity_url_path")).replace("change_attachment_field","descriptive_fields"));
		}
		
		JSONObject allAttachments = super.getData(parentEntityDetails);
		changeID = (Long) parentEntityDetails.getTransientValue("CHANGE_ID");
		JSONArray attachArray = allAttachments.optJSONArray("attachment");
		if(attachArray!=null && attachArray.length()!=0){
			String modName = (String) parentEntityDetails.getTransientValue("ATT_MODULE");
			for(int i=0; i<attachArray.length(); i++){

				JSONObject attachJSON = attachArray.getJSONObject(i);
				// Attachments of descriptive and attachment fields are filed under the change
				// itself, with the module taken from ATT_MODULE.
				if(parentEntityDetails.getEntityName().equals("change_descriptive_field") || parentEntityDetails.getEntityName().equals("change_attachment_field")){
					attachJSON.put("module", modName);
					attachJSON.put("entity", "change");
				}
				else if(parentEntityDetails.getEntityName().equals("change_notification")){
					attachJSON.put("entity","notification");
				}

			}

		}

		return allAttachments;


	}
	
	@Override
	public JSONObject getMetaDataJSON(String url, String entityName) {
		JSONObject meta = super.getMetaDataJSON(url, entityName);
		
		String parentEntityName = entityDetails.getParentEntityName();
		
		if(parentEntityName.equals("change_descriptive_field") || parentEntityName.equals("change_attachment_field")){
			// Field attachments go to the change's own attachments URL; change id 7 gives
			// "changes/7/attachments".
			meta.put("url", "changes/"+changeID+"/attachments");
			meta.put("isPartiallyAdded", true);
		}
		else if(parentEntityName.equals("change_notification")){
		
			String suffix = meta.getString("url");
			// Notification URLs are nested under the change, so with change id 7 a url U becomes
			// "changes/7/" followed by U.
			meta.put("url", "changes/"+changeID+"/"+suffix);
		}
		
		return meta;
	}
}
