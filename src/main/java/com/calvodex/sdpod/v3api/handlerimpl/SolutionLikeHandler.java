/*
 * Guards and decorates the many-to-many link between solutions and the users who reacted to them.
 * Requesters are always refused. An image request needs an existing SolutionLikes row for that
 * solution and user. List reads are allowed only for approved, non-trashed solutions while
 * helpfulness ratings are enabled. Each listed user whose profile picture has an id gets a
 * content-url pointing into the reacted_users images path.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.kbase.util.SolutionDetailsUtil;
import com.adventnet.servicedesk.kbase.util.SolutionUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.ManyToManyRelationship;

import org.json.JSONArray;

public class SolutionLikeHandler extends MtoNRelationshipHandlerImpl {

	public SolutionLikeHandler(ManyToManyRelationship relationship) {
		super(relationship);
	}

	@Override
	public boolean isAuthorized(AuthInfo info, JSONArray definedRoles, EntityBeanObject eob,APIRequest apiRequest) throws Exception {
		if(("Requester").equals(ServiceDeskUtil.getInstance().getUserType())) {
			return false;
		}
		// On the image path, the navigation parent id is the user and the parentInfo parent id is
		// the solution.
		if (apiRequest.reqPath.contains("images")) {
			Long userId = apiRequest.navigationInfo.getParentId();
			Long solutionId = info.parentInfo.getParentId();
			SelectQuery sq = SolutionUtil.getInstance().getSelectQueryForSolutionLikesTable(solutionId, userId);
			DataObject solLikesDo = ResourcesUtil.getInstance().get(sq);
			if (!solLikesDo.containsTable("SolutionLikes")) {
				return false;
			}
		}
		boolean isGetList=info.isGetList;
		String operation=String.valueOf(info.originalEntityOperation);
		// These checks apply only when the original operation was a GET returning a list.
		if("GET".equalsIgnoreCase(operation) && isGetList){
			Long solutionId = info.parentInfo.getParentId();
			Long statusId= SolutionDetailsUtil.getInstance().getSolutionStatusId(solutionId);
			String approvalStatus = SolutionDetailsUtil.getInstance().getSolutionStatusName(statusId);
			Boolean isTrashedTopic = SolutionDetailsUtil.getInstance().isTrashedSolution(solutionId);
			boolean isRatingsEnabled = Boolean.valueOf(SolutionUtil.getInstance().getSolutionGlobalConfigParamValue("HelpfulnessRating_isEnabled"));
			if(!("Approved").equalsIgnoreCase(approvalStatus) || !isRatingsEnabled || isTrashedTopic){						
				return false;
			}
		}
		return true;
	}

	@Override
	public JSONArray convertToJSONArray(APIRequest apiRequest,SelectQuery query, ManyToManyRelationship relationship, ListInfo listInfo) throws Exception {
		JSONArray userArray = super.convertToJSONArray(apiRequest, query, relationship, listInfo);
		int userArrayLength = userArray.length();
		// For example, solution 5, user 7 and image 9 give
		// "/api/v3/solutions/5/reacted_users/user/7/images/9". Entries whose profile_pic has no id
		// are left unchanged, but a missing user or profile_pic object makes getJSONObject throw.
		for(int i=0;i<userArrayLength;i++){
			if(userArray.getJSONObject(i).getJSONObject("user").getJSONObject("profile_pic").has("id")){
				Long solutionId = apiRequest.navigationInfo.getParentId();
				Long userId = Long.valueOf(userArray.getJSONObject(i).getJSONObject("user").getString("id"));
				Long imageId = Long.valueOf(userArray.getJSONObject(i).getJSONObject("user").getJSONObject("profile_pic").getString("id"));
				String contentUrl = "/api/v3/solutions/"+solutionId+"/reacted_users/user/"+userId+"/images/"+imageId;
				userArray.getJSONObject(i).getJSONObject("user").getJSONObject("profile_pic").put("content-url", contentUrl);
			}
		}
		return userArray;
	}
}
