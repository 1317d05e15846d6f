/*
 * Fetches the attachment list of a parent record through the v3 GET API and reshapes it into a
 * flat "attachment" array for migration. getData picks the API entity name and URL path from the
 * parent's entity name. It stores a per-parent file_path prefix on entityDetails and then calls
 * getTransformedEntityData. getTransformedEntityData reads that prefix, and the "module" transient
 * value, for every attachment, so getData has to run first. Subclasses reuse getData and
 * getMetaDataJSON and adjust what they return.
 */
package com.calvodex.servicedesk.optood.handlers;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.servicedesk.optood.form.EntityDetailsForm;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public class AttachmentMigrationHandler extends DefaultEntityMigrationHandler {

	@Override
	public String getPluralName() throws Exception {
		return "";
	}

	@Override
	public String getEntityJsonName() throws Exception {
		return "attachment";
	}

	@Override
	public JSONObject getData(EntityDetailsForm parentEntityDetails) throws Exception {
		String entityName = parentEntityDetails.getEntityName();
		Long entityId = parentEntityDetails.getPrimaryKeyValue();
		// The path is built before any renaming, so the pm_task case below has to rewrite the path
		// segment as well as the entity name.
		String path = parentEntityDetails.getTransientValue("entity_url_path")+"attachments";
		if(entityName.equals("change_notification")){
			entityName = "notification";
		}
		else if(entityName.equals("pm_task")){
			path=path.replace("pm_tasks", "request_maintenances");
			entityName="request_maintenance";
		}

		// notifications under a request are fetched through the request_notification entity
		if(entityName.equals("notification") && parentEntityDetails.getParentEntityName().equals("request")){
			entityName = "request_notification";
		}

		APIRequest apiRequest = SDPAPIUtil.invokeGetAPI(entityName,entityId,path, ServiceDeskUtil.getInstance().getUserId(),false,false,false,null);
		JSONObject returnJSON = apiRequest.result.getResultJSON(EntityOperation.GET);
		// Restores the parent's own entity name after the API call. The archive checks and the
		// file_path prefix then use names such as "pm_task" rather than the API name
		// "request_maintenance".
		entityName = parentEntityDetails.getEntityName();
		if(entityName.contains("archive_task")){
			// The response holds this object under the archive key. Copying it to "attachment"
			// lets getTransformedEntityData read one key in every case.
			returnJSON.put("attachment", returnJSON.optJSONObject("archive_task"));
		}
		if(entityName.equals("archive_notification")){
			returnJSON.put("attachment", returnJSON.optJSONObject("archive_notification"));
		}
		// For example, parent "pm_task" with key 42 gives "pm_task/42", which each attachment
		// later extends to "pm_task/42/<id>/<name>".
		entityDetails.setTransientValue("file_path", entityName + "/" + entityId);
		return getTransformedEntityData(returnJSON);
	}

	@Override
	public JSONObject getMetaDataJSON(String url, String entityName) {
		JSONObject meta = new JSONObject();
		meta.put("entity", entityName);
		meta.put("url", url);
		return meta;
	}

	@Override
	public JSONObject getTransformedEntityData(JSONObject entityData) throws Exception{
		JSONObject returnJSON = new JSONObject();
		JSONArray attachmentArray = new JSONArray() ;

		if(entityData.optJSONObject("attachment")!=null) {
			JSONArray entityArray = entityData.optJSONObject("attachment").optJSONArray("attachments");

			if("Resolution".equals(entityDetails.getTransientValue("module")) && entityData.getJSONObject("attachment").optJSONObject("resolution") != null) {		//handled for resolution task attachments
				entityArray = entityData.getJSONObject("attachment").getJSONObject("resolution").optJSONArray("resolution_attachments");
			}

			if(entityArray!=null){
				Long size=0l;
				Iterator iter = entityArray.iterator();

				while(iter.hasNext()){

					JSONObject attachmentData = (JSONObject)iter.next();
					Long attachmentSize = (Long) attachmentData.optLong("attachmentsize");
					// Sizes are added before the check, so the attachment that brings the total to
					// the cap is dropped along with every later one. With sizes 30,000,000 and
					// 20,000,000 the total reaches 50,000,000 at the second, and only the first is
					// kept.
					size= size+attachmentSize;
					//allowing a maximum total size of about 45 MB only
					if(size>= 48000000L){
						break;
					}

					JSONObject attachmentJSON = new JSONObject();
					String attachmentName = attachmentData.optString("name");

					attachmentJSON.put("name",attachmentName);
					JSONObject attachedBy = new JSONObject();
					// When the source has no attached_by, an empty object is still written.
					if(attachmentData.optJSONObject("attached_by") != null){
						attachedBy.put("name", attachmentData.optJSONObject("attached_by").optString("name"));
						attachedBy.put("id", attachmentData.optJSONObject("attached_by").optLong("id"));
					}
					attachmentJSON.put("attached_by", attachedBy);
					// The module comes from the handler's "module" transient value when it is set,
					// and otherwise from the attachment itself. The two checks below then override
					// it based on the parent entity.
					attachmentJSON.put("module", (entityDetails.getTransientValue("module")!=null)?entityDetails.getTransientValue("module"):attachmentData.optString("module"));

					if(entityDetails.getParentEntityName().equals("archive_notification")) {
						attachmentJSON.remove("module");
					}
					
					if(entityDetails.getParentEntityName().equals("notification")) {
						attachmentJSON.put("module", "request");
					}

					attachmentJSON.put("attached_on",attachmentData.optJSONObject("attached_on"));
					attachmentJSON.put("entity", entityDetails.getParentEntityName());
					attachmentJSON.put("id",attachmentData.optLong("id"));
					attachmentJSON.put("authentication_id",attachmentData.optLong("authentication_id"));
					attachmentJSON.put("file_path", (String)entityDetails.getTransientValue("file_path")+"/"+attachmentData.optString("id")+"/"+attachmentName);
					// Only non-empty descriptions are copied, because optString gives the same
					// result for a missing key and a blank value.
					if(!"".equals(attachmentData.optString("description"))){
						attachmentJSON.put("description",attachmentData.optString("description"));
					}
					attachmentArray.put(attachmentJSON);
				}
			}

		}
		returnJSON.put("attachment", attachmentArray);

		return returnJSON;
	}
}
