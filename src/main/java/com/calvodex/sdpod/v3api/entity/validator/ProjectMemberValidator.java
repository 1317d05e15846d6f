/*
 * Validates project member records on add and update, and fills in a default role when none is
 * given. validate runs the base checks first. On ADD it then rejects a duplicate project and user
 * pair, before the skipBasicValidation flag can end the method. After that it enforces the update
 * and role rules: the member's user must still be a portal user, an inactive member can't be
 * edited, and a new role must carry certain permissions. The requesting user also can't deactivate
 * their own membership. preProcess assigns a role only when the diff is null and no role is
 * present.
 */
package com.calvodex.sdpod.v3api.entity.validator;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.servicedesk.setup.util.HdUserAdminUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.mdh.MDHUsers;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handlerimpl.ProjectRoleHandler;
import com.calvodex.sdpod.v3api.utils.project.ProjectUtil;
import com.calvodex.servicedesk.common.util.PermissionUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.Arrays;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class ProjectMemberValidator extends DefaultEntityValidator {

	public ProjectMemberValidator(Entity entity) {
		super(entity);
	}

	@Override
	public boolean validate(Map<String, FieldDiff> diff, EntityBeanObject currentBean, APIRequest apiRequest)
			throws Exception {
		// The base result is ignored, so only an exception from the base checks stops the request
		// here.
		super.validate(diff, currentBean, apiRequest);
		if (apiRequest.operation == EntityOperation.ADD) {
			// This check runs before the skipBasicValidation return, so a duplicate member is
			// rejected even when basic validation is skipped.
			checkUnique(currentBean);
		}
		if (apiRequest.requestPolicy.skipBasicValidation) {
			return true;
		}
		// On update, the member's user must still be a portal user, or the request fails with code
		// 4001 on the "user" field.
		if (apiRequest.operation == EntityOperation.UPDATE
				&& !MDHUsers.getInstance().isPortalUser(currentBean.getJSONObject("user").getLong("id"))) {
			throw new SDPAPIException("sdp.project.member.inactive.deleteduser", 4001, "user");
		}
		if (apiRequest.operation == EntityOperation.UPDATE) {
			if (diff != null && !diff.isEmpty()) {
				// When the diff has changes but none to is_active, a member whose is_active is
				// false is rejected. A diff that includes is_active passes this check, so
				// reactivating a member still works.
				if (!diff.containsKey("is_active") && !(Boolean) currentBean.get("is_active")) {
					throw new SDPAPIException("sdp.projectmembers.update.inactive.errorMsg", 4001);
				}
			}
		}
		// The role checks run on ADD when a role is present, or on UPDATE when role is in the
		// diff. In both cases the role id comes from currentBean, so it is the new role.
		if ((apiRequest.operation == EntityOperation.ADD && !currentBean.isNull("role"))
				|| (apiRequest.operation == EntityOperation.UPDATE && diff != null && diff.containsKey("role"))) {
			Long userId = currentBean.getJSONObject("user").getLong("id");
			Long roleId = currentBean.getJSONObject("role").getLong("id");
			// When the member is the requesting user, the new role must be among the roles with
			// EditProject permission. For example, a role id missing from that set fails with 4001
			// on "role".
			if (apiRequest.userId.equals(userId)) { // Logged on project update
				if (!PermissionUtil.getInstance().getRolesWithPermission("EditProject").contains(roleId)) {
					throw new SDPAPIException("sdp.project.member.loggeduser.cannotassignrole",
							4001, "role");
				}
			}
			if (apiRequest.operation == EntityOperation.UPDATE) {
				// The owner is looked up for the parent project taken from the request's
				// navigation info.
				Long projectOwner = ProjectUtil.getInstance().getProjectOwner(apiRequest.navigationInfo.getParentId());

				/*
				 * if user is project owner also check owner permission
				 */
				if (projectOwner != null && projectOwner.equals(userId)) {
					if (!PermissionUtil.getInstance().getRolesWithPermission("ViewProject").contains(roleId)) {
						throw new SDPAPIException("sdp.project.member.owner.cannotassignrole", 4001,
								"role");
					}
				}

				/*
				 * if user is milestone owner also check milestone owner permission
				 */
				JSONObject search_criteria = new JSONObject();
				// These build a list query for this project's milestones whose owner.id equals the
				// member's user id, fetching only the id field. Any match means the member owns a
				// milestone, so the role must also have ViewMileStone.
				search_criteria.put("field", "owner.id");
				search_criteria.put("value", userId);
				search_criteria.put("condition", "EQ");
				search_criteria.put("logical_operator", "");
				JSONObject listInfo = new JSONObject();
				listInfo.put("search_criteria", search_criteria);
				listInfo.put("fields_required", new JSONArray(Arrays.asList("id")));
				JSONArray milestones = SDPAPIUtil.getJSONArrayForEntity("milestone", listInfo,
						"/projects/" + apiRequest.navigationInfo.getParentId() + "/milestones", true, false);
				if (milestones != null && milestones.length() > 0) {
					if (!PermissionUtil.getInstance().getRolesWithPermission("ViewMileStone").contains(roleId)) {
						throw new SDPAPIException("sdp.milestone.member.owner.cannotassignrole",
								4001, "role");
					}
				}
			}
		}

		// Self-deactivation guard: the requesting user may not change their own is_active from
		// true to false. A change from false to true, or no change, passes.
		if (apiRequest.operation == EntityOperation.UPDATE
				&& apiRequest.userId.equals(currentBean.getJSONObject("user").getLong("id"))) { // Logged on project
																								// update
			if (diff != null && !diff.isEmpty()) {
				if (diff.containsKey("is_active")) {
					if (diff.get("is_active").getOldValue().equals(Boolean.TRUE)
							&& diff.get("is_active").getNewValue().equals(Boolean.FALSE)) {
						throw new SDPAPIException("sdp.project.member.loggedinuser.cannotinactivate",
								4001, "is_active");
					}
				}
			}
		}
		return true;
	}

	@Override
	public void preProcess(Map<String, FieldDiff> diff, EntityBeanObject currentBean) throws Exception {
		// With a null diff and no role, the user's default project role is used. If the user has
		// none, the role named "Team Member" is used, taken from the first row of the handler's
		// lookup by name. The role is stored as a bean holding only its id.
		if (diff == null && currentBean.isNull("role")) {
			Entity roleEntity = Entity.getByName("project_role");
			JSONObject roleObj = roleEntity.getNewBeanObject();
			Long userId = currentBean.getJSONObject("user").getLong("id");
			Long projectRoleId = HdUserAdminUtil.getInstance().getUserDefaultProjectRole(userId);
			if (projectRoleId == null) {
				ProjectRoleHandler projRoleHandler = (ProjectRoleHandler) roleEntity.getHandlerInstance();
				JSONObject projRoleJson = projRoleHandler.getPartialData(new String[] { "Team Member" }, "name")
						.getJSONObject(0);
				projectRoleId = projRoleJson.getLong("id");
			}
			roleObj.put("id", projectRoleId);
			currentBean.put("role", roleObj);
		}
	}

	/**
	 * The check queries ProjectMembers for a row with the same project id and user id, and any row
	 * fails with 4008. The project and user values must be EntityBeanObject instances for the
	 * casts to work.
	 */
	protected void checkUnique(EntityBeanObject currentBean) throws Exception {
		Criteria criteria = new Criteria(Column.getColumn("ProjectMembers", "PROJECTID"),
				((EntityBeanObject) currentBean.get("project")).get("id"), 0);
		criteria = criteria.and(new Criteria(Column.getColumn("ProjectMembers", "USERID"),
				((EntityBeanObject) currentBean.get("user")).get("id"), 0));
		if (!DataAccessUtil.getInstance().get("ProjectMembers", criteria).isEmpty()) {
			throw new SDPAPIException(4008, Arrays.asList("MEMBERID", "PROJECTID"));
		}
	}

}
