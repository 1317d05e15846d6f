/*
 * After any operation other than a delete on a pinned chat message, records a pin action on the
 * chat and sends out the new message bean, after adding to it the helpdesk id looked up from the
 * chat id.
 */
package com.calvodex.sdpod.v3api.listener;

import com.calvodex.mdh.MDHSettings;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.servicedesk.utils.ChatUtil;

import org.json.JSONObject;

public class PinMessageListener implements EntityListener {
	@Override
	public void afterDBEvent(EntityEvent event) throws Exception {
		if(!event.request.operation.equals(EntityOperation.DELETE)) {
			Long userId = event.request.userId;
			ChatUtil chatUtil= ChatUtil.getInstance();
			JSONObject newMessageObj = event.new_beanobj;
			// The chat id comes from the navigation parent of the request in APIContext, not from
			// event.request.
			Long chatId = APIContext.getAPIRequest().navigationInfo.getParentId();
			Long helpdeskId = MDHSettings.getInstance().getHelpdeskId(chatId);
			// portalid is written into the bean itself, so the payload passed to
			// intimateNewPinMessage carries it.
			newMessageObj.put("portalid", helpdeskId);
			chatUtil.addChatAction("chat.action.pin.message", userId, chatId, null, null, null);
			chatUtil.intimateNewPinMessage(newMessageObj.getJSONObject("message").getLong("id"),userId, chatId, newMessageObj);
		}
	}

}
