/*
 * Handles slides of a product tour. The enable and disable operations become edits that set only
 * is_enabled. Reorder bulk-updates the slides; when the tour has no draft yet, it first creates
 * one by copying the published slides and rewrites the input ids from published slides to their
 * new draft copies. Other operations go to the parent. It also lets media values be copied without
 * conditions, and limits GET on media for non-admin users to requesters reading a non-draft slide
 * of their own tour.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.servicedesk.utils.ProductTourUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class SlideEntityHandler extends DefaultEntityHandler{

	public SlideEntityHandler(Entity entity) {
		super(entity);
	}

	public APIResult handleOperation(APIRequest apiRequest) throws SDPAPIException, Exception {
		String convenienceOperationName = apiRequest.convenienceOperationName;
		// Enable and disable replace the request's input with a bean holding only is_enabled, run
		// the normal edit, and return the result recorded on the request.
		if (convenienceOperationName.equals("enable")) {
			EntityBeanObject Obj = EntityBeanObject.getNewBeanObject(entity);
			Obj.put("is_enabled", true);
			apiRequest.inputData.setEntityBeanObject(Obj);
			edit(apiRequest);
			return new APIResult(apiRequest.er);
		}
		else if (convenienceOperationName.equals("disable")) {
			EntityBeanObject Obj = EntityBeanObject.getNewBeanObject(entity);
			Obj.put("is_enabled", false);
			apiRequest.inputData.setEntityBeanObject(Obj);
			edit(apiRequest);
			return new APIResult(apiRequest.er);
		}
		else if (convenienceOperationName.equals("reorder")) {
				// For reorder, the navigation parent is the tour. The new slide order arrives as a
				// JSON string in the input_data parameter, and its slide_details array is what
				// gets bulk-updated.
				Long tourId = apiRequest.navigationInfo.getParentId();
				APIResult apiresult = SDPAPIUtil.invokeGetAPI("tour_detail", tourId, null, null, false, false, false, null).result ;
				JSONObject tour = apiresult.getResultJSON(EntityOperation.GET).getJSONObject("tour_detail");
				JSONArray inputData = new JSONObject(new JSONArray((Object)apiRequest.inputData.getParams().get("input_data")).getString(0)).getJSONArray("slide_details");
				// With no draft yet, the update marks the tour as having one and the published
				// slides are copied as drafts. The input still names published slide ids, so these
				// are mapped to their draft copies before the update.
				if (!tour.getBoolean("has_draft")) {
					JSONObject input_data = new JSONObject();
					input_data.put("has_draft", true);
					HashMap operations = new HashMap<String, String>();
					operations.put("convenienceOperationName", "tour_creating_draft_edit");
					SDPAPIUtil.invokeUpdateAPI("tour_detail", tourId, apiRequest.reqPath, input_data, null, false, false, false, false, null, false, false);
					ProductTourUtil.getInstance().copyPublishedSlidesDraft(tourId, null, null, "");
					
						// The list query selects slides of this tour with is_draft true, ordered
						// by "order" ascending, starting at the first row.
						JSONObject listInfo = new JSONObject();
						JSONObject searchCriteria = new JSONObject();
						searchCriteria.put("field", "is_draft");
						searchCriteria.put("condition", "is");
						searchCriteria.put("values", true);
						listInfo.put("sort_field", "order");
						listInfo.put("sort_order", "A");
						JSONArray child_cri = new JSONArray();
						JSONObject tourObj = new JSONObject();
						tourObj.put("id", tourId);
						child_cri.put(new JSONObject().put("field", "tour").put("condition", "=").put("value", tourObj).put("logical_operator", "AND"));
						searchCriteria.put("children",child_cri);
						listInfo.put("search_criteria", searchCriteria);
						listInfo.put("start_count", 0);
						// At most 50 draft and 50 published slides are read, in ascending order, so
						// only input entries among the first 50 published slides receive draft ids.
						listInfo.put("row_count", 50);
						APIResult apiResult = SDPAPIUtil.invokeListAPICall(
                                "slide_detail", listInfo, "/tour_details/" + tourId + "/slide_details/", null, false, false).result;
						JSONArray resultJSON = apiResult.getResultJSON(EntityOperation.GET).getJSONArray("slide_details");
						// searchCriteria is held by listInfo itself, so changing its value here
						// makes the second call list the published slides with the same tour, sort
						// and paging.
						searchCriteria.put("values", false);
						JSONArray publishedJSON = SDPAPIUtil.invokeListAPICall(
                                "slide_detail", listInfo, "/tour_details/" + tourId + "/slide_details/", null, false, false).result.getResultJSON(EntityOperation.GET).getJSONArray("slide_details");
						int resultlen = resultJSON.length();
						// Published and draft ids are paired by old position, over the shorter of the two lists.
						if (resultlen > publishedJSON.length())
						{
							resultlen = publishedJSON.length();
						}
						// Maps each published id to the draft id at the same position. Example:
						// published [10, 11] and drafts [20, 21] give 10→20 and 11→21.
						HashMap<Long, Long> draftIds = new HashMap<Long, Long>();
						for (int it = 0; it < resultlen; it++)
						{
							draftIds.put(publishedJSON.getJSONObject(it).getLong("id"), resultJSON.getJSONObject(it).getLong("id"));
						}
						for (int it = 0; it < inputData.length(); it++)
						{
							// optLong gives 0 when an entry has no id. Entries whose id has no
							// mapping keep it unchanged.
							Long draftId = draftIds.get(inputData.getJSONObject(it).optLong("id"));
							if (draftId != null)
							{
								inputData.getJSONObject(it).put("id", draftId);
							}
						}
				}
				
				// Runs on every reorder, using the remapped ids when a draft was just created and
				// the ids as sent otherwise.
				APIResult apiResult = SDPAPIUtil.invokeBulkUpdateAPI("slide_detail", "/tour_details/" + tourId + "/slide_details/", inputData, null, false, false, false, false, null, false, false).result;
				return apiResult;
		}
		else{
			return super.handleOperation(apiRequest);
		}
	}
	/**
	 * Allows media values to be copied for every slide, without checking the row or the referring
	 * entity.
	 */
	protected boolean canCopyMediaTypeValue(Row mediaDetailRow,Field referringField,Long referringEntityId)
	{
		return true;
	}
	/**
	 * Can only narrow the parent's decision, and only for GET on the media entity by non-admin
	 * users. Any other non-admin user type is denied there.
	 */
	public boolean isAuthorized(AuthInfo info, JSONArray definedRoles, EntityBeanObject eob, APIRequest apiRequest) throws Exception 
	{  
		ServiceDeskUtil sdUtil = ServiceDeskUtil.getInstance();
        boolean isAuthorized = super.isAuthorized(info,definedRoles,eob,apiRequest);
		
		if(isAuthorized) {
			Long userId = apiRequest.userId;
			String userType = sdUtil.getUserType(userId);
            EntityOperation operation = info.originalEntityOperation;
			if(operation == EntityOperation.GET && "media".equals(apiRequest.entity.getName())) {
				if(!HdServiceDeskUtil.getInstance().isSDAdmin()) {
					if("Requester".equals(userType)) {
						// For media, the navigation grandparent is the tour and the parent is the
						// slide. The requester passes only when this tour is the one returned for
						// them and the slide is in its slide_details with is_draft false; no tour,
						// an empty slide list or a tour mismatch also denies.
						Long tourIdFromReq = apiRequest.navigationInfo.getGrandParentInfo().getParentId();
						JSONObject tourJson = ProductTourUtil.getInstance().getRequesterTourDetails(userId);
						if(tourJson.isEmpty() || tourJson.isNull("id")) {
							isAuthorized = false;
						} else if (tourIdFromReq.equals(tourJson.getLong("id"))) {
							JSONArray slideDetails = tourJson.getJSONArray("slide_details");
							if(slideDetails.length() > 0) {
								Long slidIdFrmReq = apiRequest.navigationInfo.getParentId();
								boolean isSlideExist = false;
								boolean isDrafted = false;
								for(int i = 0; i < slideDetails.length(); i++) {
									JSONObject slideJson = slideDetails.getJSONObject(i);
									if(slidIdFrmReq.equals(slideJson.getLong("id"))) {
										isSlideExist = true;
										isDrafted = slideJson.getBoolean("is_draft");
										break;
									}
								}
								if (!isSlideExist || isDrafted) {
									isAuthorized = false;
								}
							} else {
								isAuthorized = false;
							}
						} else {
							isAuthorized = false;
						}
					} else {
						isAuthorized = false;
					}
				}
			}
		}
		
		return isAuthorized;
	}
}
