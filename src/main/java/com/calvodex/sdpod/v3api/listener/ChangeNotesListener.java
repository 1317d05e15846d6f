/*
 * After the parent notes listener's post-save work, this counts the notes left on the parent
 * change. It then sets the change's notes_present flag when an add leaves exactly one note, and
 * clears it when a delete leaves none. The count comes from an internal list call on the change's
 * notes path. The flag is written through an update call made as the system user.
 */
package com.calvodex.sdpod.v3api.listener;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.URIParseResult;
import com.calvodex.sdpod.v3api.entity.EntityLocator;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.servicedesk.changes.util.ChangeODAPIUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class ChangeNotesListener extends NotesListener {
	
	@Override
	public void afterDBEvent(EntityEvent event) throws Exception {
		// The parent's handling runs first, and only then is the note count read.
		super.afterDBEvent(event);
		updateNotesPresent(event);
	}
	/**
	 * Update the notes_present field in changes
	 */
	public void updateNotesPresent(EntityEvent event) throws Exception
	{
		APIRequest apiRequest = event.request;
		EntityOperation operation  = event.request.operation;
		// If the request already carries messages, nothing is counted or updated.
		if(apiRequest.er.getMessages() != null){
			return ;
		}
		String path= "changes/" + apiRequest.navigationInfo.getParentId() + "/" + "notes";
		// An empty group_by plus the single field id:count asks the list call for one aggregate
		// row, read back below as notes[0]["id:count"].
		JSONObject listInfo = new JSONObject().put("group_by", new JSONArray());
		JSONArray fieldsReq = new JSONArray().put("id:count");
		listInfo.put("fields_required", fieldsReq);
		HashMap transientValue = ChangeODAPIUtil.getInstance().getChangeTransientObjectForApiCalls(apiRequest);
		URIParseResult uriContext = EntityLocator.getURIParseResult(path);
		NavigationInfo navInfo = uriContext.navigationInfo;
		String firstTokenInPath = uriContext.firstTokenInPath;
		APIRequest changeRequest = SDPAPIUtil.invokeListAPICall("change_note", new JSONObject().put("list_info", listInfo), navInfo, path, firstTokenInPath, null,
				Boolean.valueOf(true), Boolean.valueOf(false), null, null, transientValue, Boolean.valueOf(true));
		long count = changeRequest.result.getResultJSON(EntityOperation.GET).getJSONArray("notes").getJSONObject(0).getLong("id:count");
		JSONObject inputJSON = new JSONObject();
		// Only the two transition points write. An add that leaves a count of 1 sets true, and a
		// delete that leaves 0 sets false. An add that leaves 3 notes, or a delete that leaves 2,
		// writes nothing.
		if(operation.equals(EntityOperation.ADD) && count  == 1)
		{
			inputJSON.put("notes_present", true);
		}
		else if(operation.equals(EntityOperation.DELETE) && count == 0 )
		{
			inputJSON.put("notes_present", false);
		}
		// An empty input means no transition matched, so no update call is made.
		if(inputJSON.length() != 0)
		{
			SDPAPIUtil.invokeUpdateAPI("change", apiRequest.navigationInfo.getParentId(), null, inputJSON, ServiceDeskUtil.getInstance().getSystemUser(), true,true , false, false, null, false, false);
		}
		
	}

}
