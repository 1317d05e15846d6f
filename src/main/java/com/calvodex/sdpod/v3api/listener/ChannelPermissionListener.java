/*
 * When channel permissions are updated, this posts a permissions-updated action to the channel's
 * chat under the current thread's user, then reloads the channel cache. The annotation registers
 * it for UPDATE events under the ALL policy. The channel id comes from the request's parent id.
 */
package com.calvodex.sdpod.v3api.listener;

import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.servicedesk.utils.ChannelUtil;
import com.calvodex.servicedesk.utils.ChatUtil;

public class ChannelPermissionListener implements EntityListener{

    @ListenerEvent(eventType = EventType.UPDATE, policyType = PolicyType.ALL)
    public void bulkCompletionEvent(EntityEvent event) throws Exception {
        ChannelUtil channelUtil = ChannelUtil.getInstance();
        Long channelId = event.request.navigationInfo.getParentId();
        ChatUtil chatutil = ChatUtil.getInstance();
        chatutil.addChatAction("chat.action.permissions.updated",MDHThreadLocal.getUserId(), channelUtil.getChatId(channelId), null, null, null);
        channelUtil.reloadChannelCache(channelId);
    }
}
