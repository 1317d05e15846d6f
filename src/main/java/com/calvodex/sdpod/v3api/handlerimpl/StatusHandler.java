/*
 * Adjusts the cached entity handler for statuses; each override calls the parent first and then
 * changes its result. It adds four status fields to the allowed-values list. It makes stop_timer
 * read-only when editing a status that StatusUtil reports as default. It appends the stop_timer
 * and in_progress values to the sys-log message on add. It removes color and deleted from the
 * field metadata for udf_refer_entity_fields requests.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.StatusBean;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.servicedesk.setup.util.StatusUtil;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class StatusHandler extends CachedEntityHandler {

	public StatusHandler(Entity entity) {
		super(entity);
	}
	
	@Override
	protected String[] getFieldsForAllowedValues() {
        String[] parentAllowedFieldsArray = super.getFieldsForAllowedValues();
        // The array has room for the parent fields plus four more; with three parent fields the
        // result has seven entries, and internal_name lands at index 3.
        String[] fieldsForAllowedValues = new String[parentAllowedFieldsArray.length+4];

        int i = 0;
        for (i = 0; i < parentAllowedFieldsArray.length; i++) {
            fieldsForAllowedValues[i] = parentAllowedFieldsArray[i];
        }

        // When the copy loop ends, i equals the parent length, which is the first free slot.
        fieldsForAllowedValues[i] = "internal_name";

        fieldsForAllowedValues[i + 1] = "in_progress";
        fieldsForAllowedValues[i + 2] = "stop_timer";
        fieldsForAllowedValues[i + 3] = "color";
        return fieldsForAllowedValues;
    }
	
	@Override
	protected JSONArray getNonEditableFields(Long eid,EntityBeanObject eob , String oper) {
		JSONArray nonEditableList = super.getNonEditableFields(eid, eob, oper);
		// Only edit adds a restriction; other operations get the parent list unchanged.
		if(oper.equals("edit")){
			StatusBean statusBean=(StatusBean)eob;
			Long statusId = statusBean.getStatusID();
			try{
				if(StatusUtil.getInstance().isDefaultStatus(statusId)){
					nonEditableList.put("stop_timer");
				}
			}catch (Exception ex) {
				ex.printStackTrace();
			}	
		}
		return nonEditableList;
	}
	
	@Override
	protected HashMap<String, String> getSysLogInfo(EntityBeanObject resultJSON, EntityOperation operation,Map<String, FieldDiff> fieldDiff) {
		HashMap<String, String> sysLogInfo = super.getSysLogInfo(resultJSON, operation, fieldDiff);
		// Only add operations that already have a parent log entry are extended.
		if(operation.equals(EntityOperation.ADD) && sysLogInfo!=null){
    		String msg = sysLogInfo.get("message");
    		if(msg!=null && !"".equals(msg)){
    			// Each value is appended only when present and non-null, so the message "X" with
    			// stop_timer true becomes "X ,stop_timer : true".
    			if(resultJSON.has("stop_timer") && resultJSON.opt("stop_timer")!=null){
        			msg += " ,stop_timer : "+resultJSON.opt("stop_timer");
        		}if(resultJSON.has("in_progress") && resultJSON.opt("in_progress")!=null){
        			msg += " ,in_progress : "+resultJSON.opt("in_progress");	
        		}
    			sysLogInfo.put("message", msg);
    		}
		}
		
		
		return sysLogInfo;
	}

	@Override
	protected JSONObject getMetaInfoFor(APIRequest apiRequest) throws Exception {
		JSONObject metaInfo =   super.getMetaInfoFor(apiRequest);
		InputData inputData = apiRequest.inputData;
		JSONObject inputJson = inputData.getInputJSON();
		String forStr = "";
		if (inputJson != null) {
			forStr = inputJson.optString("for");
			if(forStr!= null && forStr.equalsIgnoreCase("udf_refer_entity_fields")) {
				// getJSONObject requires metaInfo to hold a "fields" object and throws if it does
				// not.
				metaInfo.getJSONObject("fields").remove("color");
				metaInfo.getJSONObject("fields").remove("deleted");
			}
		}
		
		return metaInfo;	
		
	}
		
		
}
