/*
 * Decides access to worklogs whose parent is a problem or a task. Task parents are checked through
 * the task authorization path. Problem parents need ViewProblems, an enabled problem module and a
 * passing site restriction on the problem, plus ModifyProblems for any operation other than GET.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.servicedesk.common.ProblemAndChangeUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;

import org.json.JSONArray;

public class ProblemWorklogHandler extends WorklogHandler {

	public ProblemWorklogHandler(Entity entity) {
		super(entity);
	}

	@Override
	public boolean isAuthorized(AuthInfo info, JSONArray definedRoles, EntityBeanObject eob, APIRequest apiRequest)
			throws Exception {
		boolean isAuthorized = true;
		if (apiRequest.requestPolicy.skipAuthorization) {
			return true;
		}

		Entity parentEntity = info.parentInfo.getParentEntity();
		Long parentID = info.parentInfo.getParentId();
		// The operation to check comes from the original operation, resolved through
		// getOperationToCheckForConvOp.
		EntityOperation operationToCheck = getOperationToCheckForConvOp(info.originalEntityOperation, apiRequest);
		// Worklogs under a task rely entirely on the task authorization result.
		if (parentEntity.isDescendantOf(Entity.getByName("base_task"))) {
			isAuthorized = checkTaskAuthorization(info, definedRoles, eob, apiRequest, operationToCheck);
		} else {
			if ((!ServiceDeskUtil.getInstance().isUserContainsRole("ViewProblems"))
					|| (!ServiceDeskUtil.getInstance().isModuleEnabled("ProblemModule")) || (!ProblemAndChangeUtil
							.getInstance().checkSiteRestriction("Problem", parentID))) {
				return false;
			}
			// The modify check uses the request's role lookup, unlike the view check, which uses
			// ServiceDeskUtil.
			if ((operationToCheck != EntityOperation.GET) && (!apiRequest.isUserInRole("ModifyProblems"))) {
				return false;
			}
		}
		return isAuthorized;
	}
}
