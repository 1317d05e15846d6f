/*
 * Serves solution comments. On list requests for solution_comment it records the listed comment
 * ids as the transient "commentsList". On responses whose path is not a replies path, it adds a
 * reply_count to each comment.
 */
package com.calvodex.sdpod.v3api.transformer;

import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.utils.SolutionCommentsAPIUtil;

import java.util.Map;

public class SolutionCommentsTransformer extends CommentTransformer {
	public SolutionCommentsTransformer(Entity entity) {
		super(entity);
	}

	/**
	 * This override does not call super, so the parent's list setup is skipped. For any entity
	 * other than solution_comment it does nothing.
	 */
	public void initListRendering(APIRequest apiRequest, Map<Long, Object[]> resultObj) throws Exception {
		if ("solution_comment".equals(apiRequest.entity.getName())) {
			apiRequest.setTransientValue("commentsList", resultObj.keySet().toArray());
		}
	}
	
	@Override
	public void transformEntityJSON(EntityBeanObject entityJSON, ListInfo listInfo, Map additionalInfo, NavigationInfo navigationInfo) throws Exception {
		super.transformEntityJSON(entityJSON, listInfo, additionalInfo, navigationInfo);
		// A null reqPath skips the count. Each comment costs one getReplyCount lookup by its id.
		if (APIContext.getAPIRequest().reqPath != null && !APIContext.getAPIRequest().reqPath.contains("replies") && "solution_comment".equals(APIContext.getAPIRequest().entity.getName()))
		{
			entityJSON.put("reply_count", SolutionCommentsAPIUtil.getInstance().getReplyCount(entityJSON.getId()));	
		}
		
	}
	
	
	
}
