/*
 * Handles the after-save events that every change stage shares. afterDBEvent dispatches on the
 * entity name. A save or removal on change_to_change_role notifies the role's user through
 * ChangeODAPIUtil and refreshes the role-user cache in AccessTheChange for every affected user; a
 * DELETE on change refreshes that cache for all users the removed change named.
 * transformHistoryDiffJson is called separately to give a history field a display name taken from
 * the change roles. The before-save and DataObject hooks do nothing.
 */
package com.calvodex.servicedesk.changes.listener;

import com.adventnet.persistence.DataObject;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.listener.EntityEvent;
import com.calvodex.servicedesk.change.auth.AccessTheChange;
import com.calvodex.servicedesk.changes.admin.ChangeAdminODAPIUtil;
import com.calvodex.servicedesk.changes.util.ChangeODAPIUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Listener for what all stages of a change share: role assignments made through the change's
 * role sub-entity (notification of the assigned or removed user and the role-user cache), the
 * cache of a change moved to trash, and the display names of role fields in the history.
 */
public class CMCommonListener implements CMBaseListener {

	private static final Logger LOGGER = Logger.getLogger(CMCommonListener.class.getName());

	/**
	 * The listener holds no per-event state; everything comes from the event argument.
	 */
	private static CMCommonListener cmCommonListener = null;

	private CMCommonListener() {
	}

	public static CMCommonListener getInstance() {
		if (cmCommonListener == null) {
			cmCommonListener = new CMCommonListener();
		}
		return cmCommonListener;
	}

	@Override
	public void beforeDBEvent(EntityEvent event) throws Exception {
	}

	@Override
	public void afterDBEvent(EntityEvent event) throws Exception {
		String entity = event.getEntity().getName();
		// Role assignments arrive as their own sub-entity, separate from saves of the change
		// itself.
		if ("change_to_change_role".equals(entity)) {
			handleRoleAssignment(event);
		} else if ("change".equals(entity) && EntityOperation.DELETE == event.request.operation) {
			// A change moved to trash is no longer visible to its role users.
			EntityBeanObject changeBean = event.old_ro_beanobj;
			// old_ro_beanobj is the change as it was before deletion; without it, no users are
			// known to refresh.
			if (changeBean != null) {
				AccessTheChange.getInstance().UpdateChangeRoleModifiedUsersInCache(getChangeUsers(changeBean));
			}
		}
	}

	@Override
	public void preConvertToDO(DataObject dobject, APIRequest request) throws Exception {
	}

	/**
	 * A history field without display name is named after the change role of that internal name,
	 * else after the field name itself.
	 */
	public JSONObject transformHistoryDiffJson(JSONObject histDiff) throws Exception {
		// histDiff must carry a field object, as getJSONObject throws otherwise.
		JSONObject field = histDiff.getJSONObject("field");
		String fieldName = field.optString("name");
		String displayName = fieldName;
		JSONArray roles = ChangeAdminODAPIUtil.getInstance().getAllRoles();
		// All roles are scanned on each call; when the role list is null, the field name itself is
		// kept.
		for (int i = 0; roles != null && i < roles.length(); i++) {
			JSONObject role = roles.getJSONObject(i);
			// A role matches by internal name or by the text of its id. For example, field "12"
			// and a role {id: 12, name: "Reviewer"} match because optString("id") gives "12", so
			// display_name becomes Reviewer.
			if (fieldName.equals(role.optString("internal_name")) || fieldName.equals(role.optString("id"))) {
				displayName = role.optString("name", fieldName);
				break;
			}
		}
		// The given object is changed in place and also returned.
		field.put("display_name", displayName);
		return histDiff;
	}

	private void handleRoleAssignment(EntityEvent event) throws Exception {
		EntityOperation operation = event.request.operation;
		boolean isRemoval = EntityOperation.DELETE == operation;
		// A removal only has the old bean; add and update use the new one.
		EntityBeanObject roleBean = isRemoval ? event.old_ro_beanobj : event.new_beanobj;
		// An assignment without a role is ignored.
		if (roleBean == null || roleBean.isNull("role")) {
			return;
		}
		// The change id comes from the parent in the request's navigation path, not from the bean.
		// When it is null, notifications are skipped but the cache is still refreshed.
		Long changeId = event.request.navigationInfo.getParentId();
		Long roleId = roleBean.getJSONObject("role").getLong("id");
		Set<Long> modifiedUsers = new HashSet<>();
		// Keyed by role id with a raw list of user ids, the shape that notifyRoles and
		// notifyRemovedUsers take; here it holds at most one entry.
		HashMap<Long, ArrayList> users = new HashMap<>();
		if (!roleBean.isNull("user")) {
			Long userId = roleBean.getJSONObject("user").getLong("id");
			ArrayList userList = new ArrayList();
			userList.add(userId);
			users.put(roleId, userList);
			modifiedUsers.add(userId);
		}
		// On a reassignment the previous user is affected too, so both go to the cache. For
		// example, role 3 moved from user 10 to user 11 notifies 11 and refreshes 10 and 11.
		if (EntityOperation.UPDATE == operation && event.old_ro_beanobj != null && !event.old_ro_beanobj.isNull("user")) {
			modifiedUsers.add(event.old_ro_beanobj.getJSONObject("user").getLong("id"));
		}
		LOGGER.log(Level.FINE, "Change {0}: role {1} users {2}, operation {3}", new Object[]{changeId, roleId, users, operation});
		// Only the user in the bean is notified: the removed user on a removal, otherwise the
		// newly assigned one.
		if (!users.isEmpty() && changeId != null) {
			if (isRemoval) {
				ChangeODAPIUtil.getInstance().notifyRemovedUsers(users, changeId);
			} else {
				ChangeODAPIUtil.getInstance().notifyRoles(users, changeId);
			}
		}
		if (!modifiedUsers.isEmpty()) {
			AccessTheChange.getInstance().UpdateChangeRoleModifiedUsersInCache(modifiedUsers);
		}
	}

	private Set<Long> getChangeUsers(EntityBeanObject changeBean) throws Exception {
		Set<Long> users = new HashSet<>();
		for (String field : new String[]{"change_owner", "change_requester", "change_manager"}) {
			JSONObject user = changeBean.optJSONObject(field);
			if (user != null && user.has("id")) {
				users.add(user.getLong("id"));
			}
		}
		JSONArray roles = changeBean.optJSONArray("roles");
		for (int i = 0; roles != null && i < roles.length(); i++) {
			JSONObject user = roles.getJSONObject(i).optJSONObject("user");
			if (user != null && user.has("id")) {
				users.add(user.getLong("id"));
			}
		}
		return users;
	}
}
