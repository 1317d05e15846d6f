/*
 * This keeps the channel cache in step with member changes. An add, a removal or a role update
 * each send one modification entry, keyed by the same name passed as the change kind. The member
 * id comes from the member object and the channel id from the current request's parent id. A role
 * update also notifies the member's chat with the role's allowed actions, and exceptions are
 * printed, not rethrown.
 */
package com.calvodex.sdpod.v3api.listener;

import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.servicedesk.utils.ChannelUtil;
import com.calvodex.servicedesk.utils.ChatUtil;

import org.json.JSONObject;

public class ChannelUserListener implements EntityListener {

	@Override
	public void afterDBEvent(EntityEvent event) throws Exception {
		try {
			ChannelUtil channelUtil = ChannelUtil.getInstance();
			if(event.getType().equals(EventType.ADD)){
				// For adds, the new bean's member id and channel_role id go under add_user.
				JSONObject memberJson = event.new_beanobj;
				Long userID = memberJson.getJSONObject("member").getLong("id");
				Long channelId = APIContext.getAPIRequest().navigationInfo.getParentId();
				JSONObject modificationJson = new JSONObject();
				JSONObject detailsJson = new JSONObject();
				detailsJson.put("userId", userID);
				detailsJson.put("roleId", memberJson.getJSONObject("channel_role").getLong("id"));
				modificationJson.put("add_user", detailsJson);
				channelUtil.updateChannelCache(channelId, modificationJson, "add_user");
			}
			else if(event.getType().equals(EventType.DELETE)){
				// For deletes, the member is read from the old read-only bean, and only the user
				// id goes under remove_member.
				JSONObject userObj = event.old_ro_beanobj;
				APIContext.getAPIRequest();
				Long userToDelete = userObj.getJSONObject("member").getLong("id");
				Long channelId = APIContext.getAPIRequest().navigationInfo.getParentId();
				JSONObject modificationJson = new JSONObject();
				JSONObject detailsJson = new JSONObject();
				detailsJson.put("userId", userToDelete);
				modificationJson.put("remove_member", detailsJson);
				channelUtil.updateChannelCache(channelId, modificationJson, "remove_member");
			}
			else if(event.getType().equals(EventType.UPDATE)){    //channel user role updated
				// For role updates, the new bean's member id and new channel_role id go under
				// modify_user.
				JSONObject memberJson = event.new_beanobj;
				Long userID = memberJson.getJSONObject("member").getLong("id");
				Long channelId = APIContext.getAPIRequest().navigationInfo.getParentId();
				JSONObject modificationJson = new JSONObject();
				JSONObject detailsJson = new JSONObject();
				detailsJson.put("userId", userID);
				detailsJson.put("roleId", memberJson.getJSONObject("channel_role").getLong("id"));
				modificationJson.put("modify_user", detailsJson);
				channelUtil.updateChannelCache(channelId, modificationJson, "modify_user");
				// The permissions are looked up after the cache update and added to the same JSON,
				// so the role_change notice carries modify_user together with
				// allowed_channelactions.
				modificationJson.put("allowed_channelactions", channelUtil.getChannelPermissionsForRole(channelId, channelUtil.getUserRoleInChannel(channelId, userID)));
				ChatUtil.getInstance().intimateChannelStatus("role_change", userID, channelUtil.getChatId(channelId), modificationJson);
			}
		}
		catch (Exception e) {
            e.printStackTrace();

		}
	}
}
