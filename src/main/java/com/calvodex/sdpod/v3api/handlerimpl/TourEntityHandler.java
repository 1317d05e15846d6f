/*
 * Serves the tour and slide admin API entity: it adds named convenience actions on top of the
 * inherited admin handler and reshapes the history that handler records. handleOperation sends
 * enable and disable through the inherited edit, passes publish, default and restore actions to
 * ProductTourUtil, and builds the draft and requester views by calling other entity APIs through
 * SDPAPIUtil. The history hooks settle the operation key first (getOperationNameForHistory,
 * transformOperationName). transformHistoryDiffRow then turns each changed column into a localized
 * line or drops it. getHistoryJSON filters and labels the finished entries by those same operation
 * keys.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.util.TimeZoneUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.message.MessageType;
import com.calvodex.servicedesk.utils.ProductTourUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Admin handler for tour_detail records and the slide, tour_progress and history data tied to
 * them; anything it does not override falls through to AdminEntityHandler.
 */
public class TourEntityHandler extends AdminEntityHandler {

	public TourEntityHandler(Entity entity)
	{
		super(entity);
		
	}
	
	@Override
	public APIResult handleOperation(APIRequest apiRequest) throws SDPAPIException, Exception
	{
		// Stays null on every path that returns early; only the get_tour branch assigns it, for
		// the slide list call.
		APIResult result = null;
		String convenienceOperationName = apiRequest.convenienceOperationName;
		Long entityId = apiRequest.entityId;
		if(  convenienceOperationName.equals("enable"))
		{
			// A fresh bean holding only is_enabled, so the inherited edit changes that one field
			// and leaves the rest of the tour as stored.
			EntityBeanObject Obj=EntityBeanObject.getNewBeanObject(entity);
			Obj.put("is_enabled",true);
			apiRequest.inputData.setEntityBeanObject(Obj);
			edit(apiRequest);
			// The edit leaves its response on apiRequest.er, which is wrapped here as the result.
			return new APIResult(apiRequest.er);
		}
		else if(  convenienceOperationName.equals("disable"))
		{
			EntityBeanObject Obj = EntityBeanObject.getNewBeanObject(entity);
			Obj.put("is_enabled",false);
			apiRequest.inputData.setEntityBeanObject(Obj);
			edit(apiRequest);
			return new APIResult(apiRequest.er);
		}
		else if(convenienceOperationName.equals("publish")) {	
			return  ProductTourUtil.getInstance().publishTour(entityId);
		}
		else if(convenienceOperationName.equals("mark_as_default")) {
			return  ProductTourUtil.getInstance().makeTourAsDefault(entityId);
		}
		else if(convenienceOperationName.equals("restore_default")) {
			return  ProductTourUtil.getInstance().restorDefault(entityId);
		}
		else if(convenienceOperationName.equals("restore_published")) {
			return ProductTourUtil.getInstance().restorePublished(entityId);
		}
		else if(convenienceOperationName.equals("make_draft")) {
			// Reads the tour first so a second make_draft on a tour that already has a draft does
			// nothing and returns null.
			APIResult tour_result =SDPAPIUtil.invokeGetAPI("tour_detail",entityId, apiRequest.reqPath,null,false, false,false, null).result;
			boolean has_draft = tour_result.getResultJSON(EntityOperation.GET).getJSONObject("tour_detail").getBoolean("has_draft");
			if(has_draft){
				return null;
			}
			JSONObject input_data = new JSONObject();
			input_data.put("has_draft", true);
			HashMap operations=new HashMap();	
			// This operation name is passed with the update and is one of the keys that
			// transformHistoryDiffRow and getHistoryJSON turn into a "draft saved" history line.
			operations.put("convenienceOperationName", "tour_creating_draft_edit");
			SDPAPIUtil.invokeUpdateAPI("tour_detail", entityId, apiRequest.reqPath, input_data, null, false, false, false,false, operations,false,false);
			Long order=null;
			// An optional order in the request body is passed on to the slide copy; without it the
			// copy gets a null order.
			if(apiRequest.inputData.getInputJSON()!=null && apiRequest.inputData.getInputJSON().has("order")){
				order=apiRequest.inputData.getInputJSON().getLong("order");
			}
			// Runs only after has_draft is set, so the slides copied from the published tour
			// belong to a tour already flagged as having a draft.
			ProductTourUtil.getInstance().copyPublishedSlidesDraft(entityId, null,order, null);
			JSONObject listInfo = new JSONObject();
			JSONObject searchCriteria = new JSONObject();
			// Lists the tour's draft slides in ascending order, at most 50 starting from the
			// first, and returns them as the result of make_draft.
			searchCriteria.put("field", "is_draft");
			searchCriteria.put("condition", "is");
			searchCriteria.put("values", true);
			
			JSONArray child_cri = new JSONArray();
			JSONObject tour = new JSONObject();
			tour.put("id", entityId);
			
			child_cri.put(new JSONObject().put("field", "tour")
							.put("condition", "=")
							.put("value", tour)
							.put("logical_operator", "AND"));
			searchCriteria.put("children", child_cri);
			listInfo.put("search_criteria", searchCriteria);
			listInfo.put("sort_field", "order");
			listInfo.put("sort_order", "A");
			listInfo.put("start_count", 0);
			listInfo.put("row_count", 50);
			APIResult apiResult = SDPAPIUtil.invokeListAPICall("slide_detail", listInfo, "tour_details/"+entityId+"/slide_details", null, false, false).result; 
			return apiResult;
		}
		else if(convenienceOperationName.equals("get_tour")) {
			APIResult tour_detail=null;
			Long tour_id=null;
			// Finds the tour meant for the calling user. An empty object or a null id means none
			// applies, and the caller gets a failed message instead of a tour.
			JSONObject requesterTourJson=ProductTourUtil.getInstance().getRequesterTourDetails(apiRequest.userId);
			if(!requesterTourJson.isEmpty() && !requesterTourJson.isNull("id")){
				tour_id=requesterTourJson.getLong("id");
				tour_detail = SDPAPIUtil.invokeGetAPI("tour_detail",tour_id, null,null,false, false,false, null).result;
			}else{
				
				EntityOrRelationshipResponse er = new EntityOrRelationshipResponse("tour_details");
				EntityMessages entityMessages = new EntityMessages();
				entityMessages.addLocalizedMesasge(MessageType.FAILED, "sdp.common.failed");
				er.addMessages(entityMessages);
				return new APIResult(er);
			}
			JSONObject listInfo = new JSONObject();
			JSONObject searchCriteria = new JSONObject();
			// Only published slides (is_draft false), sorted by order ascending, first 50, fetched
			// under the requester tour's slide_details path.
			searchCriteria.put("field", "is_draft");
			searchCriteria.put("condition", "=");
			searchCriteria.put("values", false);
			listInfo.put("search_criteria", searchCriteria);
			listInfo.put("sort_field", "order");
			listInfo.put("sort_order", "A");
			listInfo.put("start_count", 0);
			listInfo.put("row_count", 50);
			result = SDPAPIUtil.invokeListAPICall("slide_detail", listInfo,"/tour_details/"+tour_id+"/slide_details", null, false,false).result;//Call to SLIDE_DETAIL LIST
			JSONArray slide_details = result.getResultJSON(EntityOperation.GET).getJSONArray("slide_details");
			// Attaches the slide array inside the tour_detail object of the tour response, so one
			// result carries the tour and its slides.
			tour_detail.getResultJSON(EntityOperation.GET).getJSONObject("tour_detail").put("slide_details", slide_details);
			return tour_detail;
		}
		// Any other convenience name, or none, gets the standard admin handling.
		return super.handleOperation(apiRequest);
	}

	@Override
	protected String transformOperationName(String operationName,DataObject historyDiffDO) {
		// Prefixes tour_detail_ only to names that contain neither "tour" nor "slide". For example
		// "edit" becomes "tour_detail_edit", while "slide_detail_add" and "tour_published_edit"
		// pass unchanged.
		boolean isTour = !(operationName.contains("tour"));
		isTour = isTour & !operationName.contains("slide");
		if(isTour) {
			operationName = "tour_detail"+"_"+operationName;
		}
		return super.transformOperationName(operationName,historyDiffDO);
	}
	
    @Override
    protected Object transformHistoryDiffRow(Row historyDiffRowData,String operationName,String fieldOrColumnName,Object previousValue,Object currentValue,boolean isEncrypted) throws Exception
    {
    	// Bookkeeping columns are left out of history (a null return) for every operation except a
    	// restore to default. The restore branch further down needs last_updated_time to get
    	// through.
    	if((fieldOrColumnName.equals("is_published") || fieldOrColumnName.equals("published_by") || fieldOrColumnName.equals("published_time") ||fieldOrColumnName.equals("TYPE") || fieldOrColumnName.equals("last_updated_time") || fieldOrColumnName.equals("last_updated_by") || fieldOrColumnName.equals("views")) && !(operationName.equals("tour_restore_default_edit"))) {
    		return null;
    	}
    	// Media links are compared by their last path segment only. For example ".../a/img1.png"
    	// against ".../b/img1.png" gives "img1.png" both times, and the row is dropped.
    	if(fieldOrColumnName.equals("LINK")) {
    		if(previousValue!=null && currentValue !=null) {
	    		String data1 = previousValue.toString().substring(previousValue.toString().lastIndexOf("/") + 1);
	    		String data2 = currentValue.toString().substring(currentValue.toString().lastIndexOf("/") + 1);
	    		if(data1.equals(data2)) {
	    			return null;
	    		}
    		}
    		fieldOrColumnName = SDPAPIUtil.getI18NString("ssp.helptour.step");   //SLIDE Content Added / Edited  
    		// Content holding an iframe is reported as a video update; anything else, including a
    		// null new value, as an image update.
    		if(currentValue != null && currentValue.toString().contains("<iframe")) {
    			currentValue = SDPAPIUtil.getI18NString("api.updated.success", new Object[]{SDPAPIUtil.getI18NString("common.embed.video")});  //Video Updated
    		}
    		else {
    			currentValue = SDPAPIUtil.getI18NString("api.updated.success", new Object[]{SDPAPIUtil.getI18NString("common.image")}); //Image Updated
    		}
    		previousValue = null;
    	}
    	else if(fieldOrColumnName.equals("MEDIAID")) {
    		fieldOrColumnName = SDPAPIUtil.getI18NString("ssp.helptour.step");   //SLIDE Content Added / Edited  
    		currentValue = SDPAPIUtil.getI18NString("api.updated.success", new Object[]{SDPAPIUtil.getI18NString("common.image")}); //Image Updated
    		previousValue = null;
    	}
    	else if(operationName.contains("detail_add")) {
    		String name = "ssp.tour";
    		if(operationName.equals("slide_detail_add")) {
    			name = "sdp.gettingstarted.subhead.step";   //SLIDE Created
    		}
    		fieldOrColumnName = SDPAPIUtil.getI18NString("common.entity.name", new Object[]{SDPAPIUtil.getI18NString(name)});   //Tour or slide created
    	}
    	else if(operationName.contains("slide_detail_delete")) {
    		fieldOrColumnName = SDPAPIUtil.getI18NString("common.entity.name", new Object[]{SDPAPIUtil.getI18NString("sdp.gettingstarted.subhead.step")});
    		// On delete the removed value is shown as the current value, so the line reads as
    		// which step was deleted.
    		currentValue = previousValue;
    		previousValue = null;
    	}
    	else if(operationName.contains("enable") || operationName.contains("disable")) {
    		if(operationName.contains("tour")) {
    			fieldOrColumnName = SDPAPIUtil.getI18NString("ssp.tour");
    		}
    		else {
    			fieldOrColumnName = SDPAPIUtil.getI18NString("sdp.gettingstarted.subhead.step");
    		}
    		if(operationName.contains("disable")) {
    			currentValue = SDPAPIUtil.getI18NString("common.disabled");
    		}
    		else {
    			currentValue = SDPAPIUtil.getI18NString("common.enabled");
    		}
    		previousValue = null;
    	}
    	else if(operationName.contains("tour_mark_as_default_edit")) {
    		historyDiffRowData.getAsJSON();
    		previousValue = null;
    		fieldOrColumnName = SDPAPIUtil.getI18NString("ssp.tour");//Tour set as default
    		currentValue = SDPAPIUtil.getI18NString("common.set.as.default", new Object[]{SDPAPIUtil.getI18NString("ssp.tour")});
    	}
    	else if(operationName.contains("published") || "tour_restore_default_edit".equals(operationName) || "tour_restore_published_edit".equals(operationName) || "tour_creating_draft_edit".equals(operationName)) {
    		if("tour_restore_default_edit".equals(operationName)) {
    			if(!fieldOrColumnName.equals("last_updated_time")) {
    				return null;
    			}
    			currentValue = SDPAPIUtil.getI18NString("common.restore_default");  //Tour restored to default
    		}
    		else if("tour_restore_published_edit".equals(operationName)) {
    			currentValue = SDPAPIUtil.getI18NString("ssp.theme.restore.pulished");   //Tour restored to published
    		}
    		else if("tour_creating_draft_edit".equals(operationName)) {
    			currentValue = SDPAPIUtil.getI18NString("draft.saved", new Object[]{SDPAPIUtil.getI18NString("ssp.tour")});   //Tour draft saved
    		}
    		else if(operationName.contains("published")) {
    			currentValue = SDPAPIUtil.getI18NString("common.published");    //Tour published
    		}
    		fieldOrColumnName = SDPAPIUtil.getI18NString("ssp.tour");
    		previousValue = null;
    	
    	}
		
        return super.transformHistoryDiffRow(historyDiffRowData,operationName,fieldOrColumnName,previousValue,currentValue,isEncrypted);
    }

    @Override
	protected JSONArray getHistoryJSON(DataObject dob, String historyTable, String hisdiff,DataObject historyDiffDO,Long entityId, List<Field> partialFields) throws Exception 
    {
		// Maps each final operation key to the localized heading shown as operation_name. Keys not
		// listed give a null operation_name.
		HashMap operationMap = new HashMap();
		operationMap.put("slide_detail_status_enabled_edit", SDPAPIUtil.getI18NString("common.status.updated",new Object[]{SDPAPIUtil.getI18NString("ssp.helptour.step")}));
		operationMap.put("slide_detail_status_disabled_edit", SDPAPIUtil.getI18NString("common.status.updated",new Object[]{SDPAPIUtil.getI18NString("ssp.helptour.step")}));
		operationMap.put("tour_detail_status_enabled_edit", SDPAPIUtil.getI18NString("common.status.updated",new Object[]{SDPAPIUtil.getI18NString("ssp.tour")}));
		operationMap.put("tour_detail_status_disabled_edit", SDPAPIUtil.getI18NString("common.status.updated",new Object[]{SDPAPIUtil.getI18NString("ssp.tour")}));
		operationMap.put("tour_published_edit", SDPAPIUtil.getI18NString("publish.success", new Object[]{SDPAPIUtil.getI18NString("ssp.tour")}));
		operationMap.put("tour_mark_as_default_edit", SDPAPIUtil.getI18NString("common.set.as.default", new Object[]{SDPAPIUtil.getI18NString("ssp.tour")}));
		operationMap.put("slide_detail_delete", SDPAPIUtil.getI18NString("api.deleted.success",new Object[]{SDPAPIUtil.getI18NString("sdp.gettingstarted.subhead.step")}));
		operationMap.put("slide_detail_add", SDPAPIUtil.getI18NString("api.added.success",new Object[]{SDPAPIUtil.getI18NString("sdp.gettingstarted.subhead.step")}));
		operationMap.put("slide_detail_edit", SDPAPIUtil.getI18NString("api.updated.success",new Object[]{SDPAPIUtil.getI18NString("sdp.gettingstarted.subhead.step")}));
		operationMap.put("tour_detail_add", SDPAPIUtil.getI18NString("api.added.success",new Object[]{SDPAPIUtil.getI18NString("ssp.tour")}));
		operationMap.put("tour_detail_edit", SDPAPIUtil.getI18NString("api.updated.success",new Object[]{SDPAPIUtil.getI18NString("ssp.tour")}));
		operationMap.put("slide_detail_alignment", SDPAPIUtil.getI18NString("api.updated.success",new Object[]{SDPAPIUtil.getI18NString("common.Alignment")}));
		operationMap.put("tour_restore_published_edit", SDPAPIUtil.getI18NString("ssp.theme.restore.pulished"));
		operationMap.put("tour_restore_default_edit", SDPAPIUtil.getI18NString("common.restore_default"));
		operationMap.put("tour_creating_draft_edit", SDPAPIUtil.getI18NString("draft.saved",new Object[]{SDPAPIUtil.getI18NString("ssp.tour")}));
		
		
	 	// Each entry from the parent is labelled, cleaned and kept only if shouldDelete stays
	 	// false.
	 	JSONArray historyJson = super.getHistoryJSON(dob, historyTable, hisdiff, historyDiffDO, entityId, partialFields);
	 	int historyJsonlen = historyJson.length();
	 	JSONArray modifiedjson = new JSONArray();
	 	for(int i=0; i < historyJsonlen;i++) {
	 		boolean shouldDelete = false;
	 		JSONObject obj = historyJson.getJSONObject(i);
	 		// Changes made by users of type Requester are left out of the returned history.
	 		if("Requester".equals(HdServiceDeskUtil.getInstance().getUserType(obj.getJSONObject("by").getLong("id")))) {
	 			shouldDelete=true;
	 		}
	 		String operation = obj.getString("operation");
	 		obj.put("operation_name", operationMap.get(operation));
	 		JSONObject timeobj = obj.getJSONObject("time");
	 		String time = timeobj.getString("time");
	 		String date = timeobj.getString("date");
	 		// client_time repeats the date and time already present under time.
	 		JSONObject clientTime = new JSONObject();
	 		clientTime.put("date", date);
	 		clientTime.put("time", time);
	 		obj.put("client_time", clientTime);
	 		int itt;
	 		if(obj.has("diff")) {
	 			// Where a diff's field is an object rather than a string, it is replaced by its
	 			// name, so the filtering below can compare plain field names.
	 			for(itt=obj.getJSONArray("diff").length()-1 ;itt >  -1;itt--) {
	 					if(!obj.getJSONArray("diff").getJSONObject(itt).get("field").getClass().toString().contains("String")) {
	 						obj.getJSONArray("diff").getJSONObject(itt).put("field", obj.getJSONArray("diff").getJSONObject(itt).getJSONObject("field").getString("name"));
	 					}
	 			}
	 		}
	 		// Covers both tour and slide add entries.
	 		if(operation.contains("detail_add")) {//slide created
	 			obj.put("className", "list-sprite icon-sm notes-icon2");
	 		}
	 		else if(operation.contains("disable") || operation.contains("enable")) {
	 			if(operation.contains("disable")) {
	 				obj.put("className", "cspr disable-no icon-sm");
	 			}
	 			else {
	 				obj.put("className", "cspr enable icon-sm");
	 			}
	 			obj.put("operation_name", operationMap.get(operation));
	 		}
	 		else {
	 			JSONArray diffarray = obj.getJSONArray("diff");
	 			JSONArray newDiffArryObj = new JSONArray();
	 			int itr=0;
	 			int delete_index = -1;
	 			// Strips order, is_enabled, last_updated_by, last_updated_time and has_draft from
	 			// the diff list. An order change whose new value is anything other than "1" drops
	 			// the whole entry.
	 			for(itr=0;itr < diffarray.length();itr++) {
	 				JSONObject diffobject = diffarray.getJSONObject(itr);
	 				String field = diffobject.getString("field");
	 				if(field.equals("order")) {
	 					if(!(diffobject.getString("current_value").equals("1"))){
	 						shouldDelete = true;
	 					}
	 					delete_index = itr;
	 					// Steps back so that, after the entry is removed, the loop's increment
	 					// lands on the same index, which now holds the next entry. For example,
	 					// with [is_enabled, name] at index 0, is_enabled is removed, itr goes to
	 					// -1 then 0, and name is read next.
	 					itr--;
	 				}
	 				else if(field.equals("is_enabled") || field.equals("last_updated_by") || field.equals("last_updated_time") || field.equals("has_draft")) {
	 					delete_index = itr;
	 					itr--;
	 				}
	 				else {
	 					diffarray.put(itr, diffobject);
	 				}
	 				// Drop the marked entry right away; itr was stepped back so the next entry is not skipped
	 				if(delete_index != -1) {
	 					// Rebuilds the array without the marked index and stores it back on obj,
	 					// so the entry keeps the shortened list.
	 					JSONArray temp = new JSONArray();
	 					int temp_len = diffarray.length();
	 					for(int index =0; index < temp_len ;index++) {
	 						if(index == delete_index) {
	 							continue;
	 						}
	 						temp.put(diffarray.get(index));
	 					}
	 					diffarray = temp; 
	 					obj.put("diff", diffarray);
	 					delete_index = -1;
	 				}
	 			}
	 			int newDiffArryObjlen = newDiffArryObj.length();
	 			for( itt =0;itt < newDiffArryObjlen;itt++) {
	 				diffarray.put(newDiffArryObj.get(itt));
				}
	 			// An entry whose every diff was stripped has nothing left to show and is dropped.
	 			if(diffarray.length() == 0) {
	 				shouldDelete = true;
	 			}
	 		}
	 		// Overrides the icon chosen above except for status operations and tour_detail_add, so
	 		// for example slide_detail_add ends with the edit icon.
	 		if(!operation.contains("status") && !operation.equals("tour_detail_add")) {
	 			obj.put("className", "sdp-glyph sdp-glyph-edit2");
	 		}
	 			
	 		if(!shouldDelete) {
				 modifiedjson.put(obj);
			}
	 	}
	 	return modifiedjson;
    }
    
    @Override
    protected String getNameFieldValueForEntity(Entity entityObj, DataObject dataObject, List<FieldDiff> historyDiffValues) throws Exception
    {
    	// tour_progress records get an empty name in history instead of the inherited name lookup.
    	if(entityObj.getName().toString().equals("tour_progress")) 
    		return "";
    	return super.getNameFieldValueForEntity(entityObj, dataObject, historyDiffValues);
    }
    
    @Override
    protected String getOperationNameForHistory(Entity entityObj, String operation,Map<String,Long> entityIDMap)
    {
    	// Reads the convenience name stored on the current request. When one is present it
    	// replaces the key built here.
    	APIRequest apiRequest = APIContext.getAPIRequest();
    	String convenienceOperationName = (String)apiRequest.getTransientValue("convenienceOperationName");
    	// Turns enable and disable operations into status keys for tour or slide, matching the
    	// keys in getHistoryJSON's heading map.
    	if(operation.contains("enable")){
    		if(entityObj.getName().equals("tour_detail")){
    			operation="tour_detail_status_enabled_edit";
    		}
    		else{
    			operation="slide_detail_status_enabled_edit";
    		}
    	}
    	else if(operation.contains("disable")){
    		if(entityObj.getName().equals("tour_detail")){
    			operation="tour_detail_status_disabled_edit";
    		}
    		else{
    			operation="slide_detail_status_disabled_edit";
    		}
    	}
    	if(convenienceOperationName!=null) {
    		return convenienceOperationName;
    	}
        return super.getOperationNameForHistory(entityObj,operation,entityIDMap);
    }
    
    @Override
    protected void updateDOForEdit(APIRequest apiRequest, DataObject dobj) throws Exception
    {
    	// The inherited update runs first; the tour row is then stamped on top of it.
    	super.updateDOForEdit(apiRequest,dobj);
   	if(dobj.containsTable("TOUR_DETAILS")){
    		Row row = dobj.getFirstRow("TOUR_DETAILS");
            // Only technicians set last-updated-by and last-updated-time, taken from the request
            // user and TimeZoneUtil's current time in millis.
            if(row!=null && ServiceDeskUtil.getInstance().isTechnician()){
            	row.set("LASTUPDATEDBY", apiRequest.userId);
                row.set("LASTUPDATEDTIME", TimeZoneUtil.getInstance().getCurrentTimeInISTMillis());
            }
            dobj.updateRow(row);
    	}
    }
    
    @Override
    public APIResult delete(APIRequest apiRequest)
    {
    	// Lists up to 100 slides of the tour being deleted, from start_index 1, before the delete
    	// runs.
    	JSONObject listInfo = new JSONObject();
		JSONObject searchCriteria = new JSONObject();
		searchCriteria.put("field", "tour");
		searchCriteria.put("condition", "=");
		searchCriteria.put("values", new JSONObject().put("id", apiRequest.entityId));
		listInfo.put("search_criteria", searchCriteria);
		listInfo.put("start_index", 1);
		listInfo.put("row_count", 100);
		JSONArray resultJSON = new JSONArray();
		try {
			APIResult apiResult = SDPAPIUtil.invokeListAPICall("slide_detail", listInfo, null, null, false, false).result;//Call to SLIDE_DETAIL LIST
			resultJSON = apiResult.getResultJSON(EntityOperation.GET).getJSONArray("slide_detail");
		}
		catch(Exception e) {
			e.printStackTrace();
		}
		APIResult apiResult = super.delete(apiRequest);
		return apiResult;
    	
    }
}
