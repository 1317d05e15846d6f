/*
 * Handles tasks that belong to problems. When converting a request to a data object, it adds a
 * link row to the problem template if the request carries one. Authorization is decided per
 * operation from the user's problem roles, the site restriction on the parent problem, and whether
 * the user or their group is assigned to the task.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.common.ProblemAndChangeUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.utils.TaskUtil;

import java.util.HashMap;

import org.json.JSONArray;

public class ProblemTaskHandler extends TaskHandler {
	public ProblemTaskHandler(Entity entity) {
		super(entity);
	}

	@Override
	protected DataObject convertToDO(APIRequest apiRequest) throws Exception {
		DataObject problemTaskDO = super.convertToDO(apiRequest);
		// This runs after super.convertToDO because it copies PROBLEMID and TASKID from the
		// ProblemToTaskDetails row that the superclass built.
		if (apiRequest.getTransientValue("PROBLEM_TEMPLATE") != null) {
			Row problemTemplateTaskRow = new Row("ProblemTemplateTasks");
			problemTemplateTaskRow.set("PROBLEMID",
					problemTaskDO.getFirstValue("ProblemToTaskDetails", "PROBLEMID"));
			problemTemplateTaskRow.set("TASKID", problemTaskDO.getFirstValue("ProblemToTaskDetails", "TASKID"));
			// The transient value is parsed through toString, so a Long or a numeric string both
			// work. Any other value throws NumberFormatException.
			problemTemplateTaskRow.set("PROBLEM_TEMPLATE_ID",
					Long.valueOf(apiRequest.getTransientValue("PROBLEM_TEMPLATE").toString()));
			problemTaskDO.addRow(problemTemplateTaskRow);
		}
		return problemTaskDO;
	}

	@Override
	public boolean isAuthorized(AuthInfo authInfo, JSONArray definedRoles, EntityBeanObject eob, APIRequest apiRequest)
			throws Exception {

		// Requests that do not come from a client, imports and requests flagged to skip
		// authorization are allowed without further checks.
		if ((!apiRequest.requestPolicy.fromClient) || (apiRequest.requestPolicy.isImport)
				|| (apiRequest.requestPolicy.skipAuthorization)) {
			return true;
		}
		HashMap<String, Object> map = TaskUtil.getInstance().setDetailsForAuthorization(apiRequest, authInfo, entity,
				eob);
		Long taskOwner = map.get("ownerId") != null ? (Long) map.get("ownerId") : null;
		Long taskGroup = map.get("groupId") != null ? (Long) map.get("groupId") : null;
		Long parentId = (Long) map.get("parentId");
		EntityOperation operation = (EntityOperation) map.get("operation");

		// Non-technicians are refused every operation.
		if (!ServiceDeskUtil.getInstance().isTechnician()) {
			return false;
		}
		boolean permission = false;
		switch (operation) {

		// GET is allowed with view rights on the problem, or with an assignment to the task.
		case GET:
			permission = userAllowedToViewEntity(parentId)
					|| isTechOrGroupAssigned(apiRequest.userId, taskOwner, taskGroup);
			break;
		// ADD needs ModifyProblems and view rights, and an assignment alone does not help. Any
		// operation not listed in the switch stays refused.
		case ADD:
			permission = ServiceDeskUtil.getInstance().isUserContainsRole("ModifyProblems")
					&& userAllowedToViewEntity(parentId);
			break;
		// UPDATE falls back to the assignment check when the role or view check fails.
		case UPDATE:
			permission = ServiceDeskUtil.getInstance().isUserContainsRole("ModifyProblems")
					&& userAllowedToViewEntity(parentId);

			if (!permission) {
				permission = isTechOrGroupAssigned(apiRequest.userId, taskOwner, taskGroup);
			}
			break;
		// DELETE always needs ModifyProblems, plus either view rights on the problem or an
		// assignment to the task.
		case DELETE:
			permission = userAllowedToViewEntity(parentId);
			if (!permission) {
				permission = isTechOrGroupAssigned(apiRequest.userId, taskOwner, taskGroup);
			}
			permission = permission && ServiceDeskUtil.getInstance().isUserContainsRole("ModifyProblems");
		}

		return permission;
	}

	/**
	 * True only when the user has ViewProblems, the problem module is on, and the site restriction
	 * check passes for the problem.
	 */
	private boolean userAllowedToViewEntity(Long entityId) throws Exception {
		if ((ServiceDeskUtil.getInstance().isUserContainsRole("ViewProblems"))
				&& (ServiceDeskUtil.getInstance().isModuleEnabled("ProblemModule"))) {
			return ProblemAndChangeUtil.getInstance().checkSiteRestriction("Problem", entityId);
		}
		return false;
	}
}
