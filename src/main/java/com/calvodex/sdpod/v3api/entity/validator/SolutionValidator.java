/*
 * Validates and rewrites incoming solution data, then calls the parent's validateAndPreProcess
 * last, so the parent sees the rewritten owner and attachment arrays. On add, a solution copied
 * from a request resolution has its attachments rebuilt. Attachments that belong to that
 * resolution are re-associated with the new solution through the attachment utility, and any
 * others are kept by id. On add and update outside convenience operations, owners are resolved by
 * id or name and must hold the ModifySolutions role. User group mappings are accepted only on
 * public solutions, and each group must exist. Expiry date may not precede review date.
 */
package com.calvodex.sdpod.v3api.entity.validator;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.calvodex.servicedesk.utils.UserGroupUtil;
import com.calvodex.servicedesk.v3api.utils.AttachmentAPIUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class SolutionValidator extends DefaultEntityValidator{

	public SolutionValidator(Entity entity){
		super(entity);
	}

	/**
	 * The operation is read from the request held in APIContext, not from the beans. oldBean is
	 * read only on update, where it must carry is_public.
	 */
	@Override
	public void validateAndPreProcess(EntityBeanObject oldBean, EntityBeanObject newBean) throws Exception {

		APIRequest apiRequest = APIContext.getAPIRequest();
		
        if (EntityOperation.ADD == apiRequest.operation) {

			Long userID = apiRequest.userId;
			Long solutionId = apiRequest.entityId;

			//for Copy resolution to solution as attachment is copied from request
			if((newBean.has("solution_association")))
			{
				// solution_association must carry both a module string and an associate_id,
				// because org.json getString and getLong throw when a key is missing.
				JSONObject solution_association = newBean.getJSONObject("solution_association");
				String module = solution_association.getString("module");
				Long resolutionID = solution_association.getLong("associate_id");
				// This module match ignores case, so PROBLEM_WORKAROUND in any letter case sets
				// the solution type to WorkAround.
				if (module.equalsIgnoreCase("PROBLEM_WORKAROUND")) {
					newBean.put("type", "WorkAround");
				}
				
				// Unlike the workaround check above, this match is case-sensitive, so only exactly
				// "Resolution" triggers the attachment rebuild, and only when the input has at
				// least one attachment.
				if (resolutionID != null && "Resolution".equals(module)) {
					JSONArray attachArray = newBean.optJSONArray("attachments");
					if(attachArray != null && attachArray.length() > 0) {
						// associate_id is passed as the request id, because resolution attachments
						// are listed under the request's URL path.
						attachArray = getNewAttachmentIdsForCopy(attachArray, userID, resolutionID, solutionId);
						newBean.put("attachments", attachArray);
					}
				}
			}

		}
		
		
		if (EntityOperation.ADD == apiRequest.operation || EntityOperation.UPDATE == apiRequest.operation) {
			// Convenience operations skip every check in this block but still reach the parent
			// call at the end.
			if(apiRequest.convenienceOperationName == null) { // only when update input data for CO's, no need to validate nor preprocess.
				if(newBean.has("owner")) {
					JSONArray ownerArray = newBean.getJSONArray("owner");
					JSONArray newOwnerArray = new JSONArray();
					
					if (ownerArray != null && ownerArray.length() > 0) {
						for (int i=0; i < ownerArray.length(); i++){
							// An entry with an id is resolved by id even if it also has a name. An
							// entry with neither is dropped, because only resolved owners go into
							// the new array.
							if (ownerArray.getJSONObject(i).has("id")) {
								Long id = ownerArray.getJSONObject(i).optLong("id");
								EntityBeanObject ownerObject = checkAndValidateOwnerField(id, null);
								newOwnerArray.put(ownerObject);
							} else if (ownerArray.getJSONObject(i).has("name")) {
								// A name is first turned into a user id. The name is also passed
								// along so that any error message names the user.
								Long id = ServiceDeskUtil.getInstance().getUserID(ownerArray.getJSONObject(i).getString("name"));
								EntityBeanObject ownerObject = checkAndValidateOwnerField(id, ownerArray.getJSONObject(i).getString("name"));
								newOwnerArray.put(ownerObject);
							}
						}
	
						// The input array is replaced only when it was non-empty, so an empty
						// owner array is left as given.
						newBean.put("owner", newOwnerArray);
	
					}
				}

				// validate user_group_mapping
				if(newBean.has("user_group_mapping") && !newBean.isNull("user_group_mapping") && (newBean.getJSONArray("user_group_mapping").length()) > 0) {
					// On add, a non-empty mapping needs is_public explicitly true in the input; an
					// absent is_public counts as private.
					if(EntityOperation.ADD == apiRequest.operation){
						if( !newBean.has("is_public") || !newBean.getBoolean("is_public")){
							throw new SDPAPIException(4001,"Private solution hence user group association rejected. Use is_public as true to associate");
						}
					}
					if(EntityOperation.UPDATE == apiRequest.operation){
						//since for update is_public field is a optional field
						//so if the field is not found validating the existing value in database
						//throw exception if solution is private
						boolean isPublic = oldBean.getBoolean("is_public");
						if(isPublic == Boolean.FALSE.booleanValue()){
							if(!newBean.has("is_public") || !newBean.getBoolean("is_public")){
								throw new SDPAPIException(4001,"Private solution hence user group association rejected. Use is_public as true to associate");
							}
						}
					}

					if (EntityOperation.ADD == apiRequest.operation || EntityOperation.UPDATE == apiRequest.operation) {
						JSONArray userGroupArray = newBean.getJSONArray("user_group_mapping");
						int userGroupArrayLength = userGroupArray.length();
						// Each group is checked by id if it has one, otherwise by name. Entries
						// with neither are not checked.
						for (int i=0; i < userGroupArrayLength; i++){
							if (userGroupArray.getJSONObject(i).has("id")) {
								Long userGroupId = userGroupArray.getJSONObject(i).optLong("id");
								String userGroupName = UserGroupUtil.getInstance().getUserGroupName(userGroupId);

								// An id whose group name comes back null or empty is rejected.
								if(userGroupName == null || "".equals(userGroupName)){
									throw new SDPAPIException("Provided User Group doesn't exits",4001,"user_group_mapping");
								}
							} else if (userGroupArray.getJSONObject(i).has("name")) {
								String userGroupName = userGroupArray.getJSONObject(i).optString("name");
								Long userGroupId = UserGroupUtil.getInstance().getUserGroupID(userGroupName);

								// A name lookup fails when it returns no id or a non-positive id.
								if(userGroupId ==  null || userGroupId <= 0) {
									throw new SDPAPIException("Provided User Group doesn't exits : "+userGroupName,4001,"user_group_mapping");
								}
							}
						}
					}
				}

				//Validating Review date and Expiry date in input
				if(newBean!=null && (newBean.has("review_date") || newBean.has("expiry_date")) && !newBean.isNull("review_date") && !newBean.isNull("expiry_date")){
					// Each date is an object whose value field holds a number. A value of -1 on
					// either side skips the comparison. Example: review 1000 and expiry 900
					// throws, while review 1000 and expiry -1 passes.
					Long reviewDate = ((JSONObject)newBean.get("review_date")).getLong("value");
					Long expiryDate = ((JSONObject)newBean.get("expiry_date")).getLong("value");
					if(expiryDate != -1 && reviewDate != -1) {
						// Equal dates pass; only an expiry strictly earlier than the review date
						// is rejected.
						if(expiryDate < reviewDate) {
							throw new SDPAPIException(4001, "Solution Expiry date should be greater than solution review date");
						}
					}
				}
			}
		}
		super.validateAndPreProcess(oldBean, newBean);
	}
		

	/**
	 * Splits the given attachment ids into those found among the request's resolution attachments
	 * and all others. It re-associates the first group with the solution and returns beans for the
	 * resulting ids, followed by the others. Example: input ids 5 and 9, where only 5 is a
	 * resolution attachment, sends [5] to handleAttachments. The output then holds the ids it
	 * returns, followed by 9.
	 */
	private  JSONArray getNewAttachmentIdsForCopy(JSONArray attachArray, Long loggedInUserID, Long requestId, Long solutionId) throws Exception {
		ArrayList<Long> associatedAttIds = new ArrayList<>();
		ArrayList<Long> attIds = new ArrayList<>();
		ArrayList<Long> resolutionAttIds = new ArrayList<>();

		String urlPath = "/requests/" + requestId + "/resolution_attachments/";
		NavigationInfo navigationInfo = APIFrameworkUtil.getNavigationInfo(urlPath);

		JSONObject listInfoJSON = new JSONObject();
		// Only the first page of up to 50 resolution attachments is listed, so an id outside that
		// page lands in the "others" group.
		listInfoJSON.put("start_index", "1");
		listInfoJSON.put("row_count", "50");
		JSONObject inputData = new JSONObject().put("list_info", listInfoJSON);

		APIRequest apiRequest = SDPAPIUtil.invokeListAPICall("attachment", inputData, navigationInfo, null, null, loggedInUserID, Boolean.FALSE, Boolean.FALSE, null, null, null, Boolean.FALSE);
		JSONObject[] reqResolutionAttDetails = (JSONObject[]) apiRequest.er.getData();
		// When the request has no resolution attachments, the input array is returned unchanged.
		if(reqResolutionAttDetails.length > 0) {
			for(JSONObject resolutionAttDetail : reqResolutionAttDetails) {
				resolutionAttIds.add(resolutionAttDetail.getLong("id"));
			}

			for (int i = 0; i < attachArray.length(); i++) {
				JSONObject attachJson = (JSONObject) attachArray.get(i);
				Long attachmentId = attachJson.getLong("id");

				//Copy all Resolution's associated Attachment to Solution
				if(resolutionAttIds.contains(attachmentId)) {
					associatedAttIds.add(attachmentId);
				} else {
					attIds.add(attachmentId);
				}
			}

			// Only the resolution attachments go through handleAttachments. The ids in its result
			// data replace the input ids for that group.
			APIResult res = AttachmentAPIUtil.getInstance().handleAttachments(associatedAttIds, (NavigationInfo) null, Entity.getByName("solution"), solutionId, loggedInUserID, "attachments");//No I18N

			//res.er.getData() will be JSONObject when input authID only 1. Otherwise it will be JSONArray
			JSONArray attachmentDetails = (res.er.getData() instanceof JSONObject) ? new JSONArray().put(res.er.getData()) : new JSONArray(res.er.getData());

			// Result ids come first, then the non-resolution ids. Each is wrapped in a new
			// attachment bean that carries only its id.
			JSONArray newArrayForCopy = new JSONArray();
			long attachmentId;
			for (int i = 0; i < attachmentDetails.length(); i++) {
				JSONObject toObj = attachmentDetails.optJSONObject(i);

				attachmentId = toObj.getLong("id");
				EntityBeanObject attachBean = EntityBeanObject.getNewBeanObject(Entity.getByName("attachment"));//No i18N
				attachBean.setId(attachmentId);
				newArrayForCopy.put(attachBean);
			}
			for (int i=0; i<attIds.size(); i++) {
				attachmentId = attIds.get(i);
				EntityBeanObject attachBean = EntityBeanObject.getNewBeanObject(Entity.getByName("attachment"));//No i18N
				attachBean.setId(attachmentId);
				newArrayForCopy.put(attachBean);
			}

			return newArrayForCopy;
		} else {
			return attachArray;
		}
	}

	/**
	 * Accepts the id only if it is positive, maps to a user name, and that user holds the
	 * ModifySolutions role. Otherwise it throws 4001 for an unknown user or 4002 for missing
	 * scope. The returned bean is of this validator's entity, with the id set both as the bean id
	 * and under the id key.
	 */
	private EntityBeanObject checkAndValidateOwnerField(Long id, String ownerName) throws Exception {
		if(id != null && id > 0 && ServiceDeskUtil.getInstance().getUserName(id) != null) {
			if(ServiceDeskUtil.getInstance().isUserContainsRole("ModifySolutions", id)) {
				EntityBeanObject ownerObject = EntityBeanObject.getNewBeanObject(entity);
				ownerObject.setId(id);
				ownerObject.put("id",id);
				return ownerObject;
			} else {
				String message = "Provided user doesn't have sufficient scope";
				// Example: owner name "owner1" gives "Provided user doesn't have sufficient scope
				// : owner1". A null or empty name leaves the message without a suffix.
				message = ((ownerName != null && !"".equals(ownerName)) ? message+" : "+ownerName : message);
				throw new SDPAPIException(message,4002,"owner");
			}
		}else{
			String message =  "Provided user doesn't exits";
			message = ((ownerName != null && !"".equals(ownerName)) ? message+" : "+ownerName : message);
			throw new SDPAPIException(message,4001,"owner");
		}
	}
}
