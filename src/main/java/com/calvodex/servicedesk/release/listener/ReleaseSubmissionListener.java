package com.calvodex.servicedesk.release.listener;

import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.listener.EntityEvent;
import com.calvodex.servicedesk.release.utils.ReleaseAuthUtil;

import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Listener of the release's submission stage. A release moved to trash or restored from it is
 * hidden from or shown again to its role users, so their cached release permissions are
 * refreshed; other events need nothing beyond the common release listener.
 */
public class ReleaseSubmissionListener extends ReleaseBaseListener {

	private static ReleaseSubmissionListener listener = null;

	private ReleaseSubmissionListener() {
	}

	public static ReleaseSubmissionListener getInstance() {
		if (listener == null) {
			listener = new ReleaseSubmissionListener();
		}
		return listener;
	}

	@Override
	public void afterDBEvent(EntityEvent event) throws Exception {
		String operation = event.request.convenienceOperationName;
		if (!"move_to_trash".equals(operation) && !"restore_from_trash".equals(operation)) {
			return;
		}
		EntityBeanObject release = event.new_beanobj != null && event.new_beanobj.has("roles") ? event.new_beanobj : event.old_ro_beanobj;
		JSONArray roles = release == null ? null : release.optJSONArray("roles");
		HashSet<Long> users = new HashSet<>();
		for (int i = 0; roles != null && i < roles.length(); i++) {
			JSONObject user = roles.getJSONObject(i).optJSONObject("user");
			if (user != null && user.has("id")) {
				users.add(user.getLong("id"));
			}
		}
		if (!users.isEmpty()) {
			ReleaseAuthUtil.getInstance().updateReleaseRoleModifiedUsersInCache(users);
		}
	}
}
