/*
 * Adds derived data to release-admin entity JSON after the base transform. For release roles it
 * records an "xpath" locating that role's user inside a release. For release statuses whose
 * notification template carries a "notify_to" object, it drops the template's users field.
 */
package com.calvodex.sdpod.v3api.transformer;

import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.handler.EntityTransformer;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;

import java.util.Arrays;
import java.util.Map;

import org.json.JSONObject;

public class ReleaseAdminEntityTransformer extends EntityTransformer {

	public ReleaseAdminEntityTransformer(Entity entity) {
		super(entity);
	}

	public void transformEntityJSON(EntityBeanObject entityJSON, ListInfo listInfo, Map additionalInfo,
			NavigationInfo navInfo) throws Exception {
		super.transformEntityJSON(entityJSON, listInfo, additionalInfo, navInfo);
		// The internal_name check guards the getString call below, so roles without an internal
		// name get no xpath at all.
		if ("release_role".equals(entity.getName()) && !entityJSON.isNull("internal_name")) {
			String roleName = entityJSON.getString("internal_name");
			// The three fixed roles map to a direct release property, for example
			// "release.release_manager".
			if (Arrays.asList("release_manager", "release_engineer", "release_requester").contains(roleName)) {
				entityJSON.put("xpath", "release." + roleName);
			} else {
				// Any other role is found through the release's roles array filtered by role id,
				// so id 5 yields "release.roles[?(@.role.id==5)].user".
				long roleId = entityJSON.getLong("id");
				entityJSON.put("xpath", "release.roles[?(@.role.id==" + roleId + ")].user");
			}
		}
		if ("release_status".equals(entity.getName()) && entityJSON.has("notification_template")) {
			EntityBeanObject notificationJSON = (EntityBeanObject) entityJSON.getJSONObject("notification_template");
			Entity notificationTemplate = Entity.getByName("user_notification_template");
			JSONObject notify_to = (JSONObject) notificationJSON.get("notify_to");
			if (notify_to != null) {
				// The key to remove is resolved from the user_notification_template entity
				// definition rather than written as a literal.
				notificationJSON.remove(EntityFields.getFieldByName(notificationTemplate, "users"));
			}
		}
	}
}
