/*
 * Builds request notification output. The message id is captured before the base transformation
 * and restored afterwards, but only for internal requests. Recipient details are then appended
 * through NotificationV3APIUtil, using the RequestNotification names. The bean is cast to
 * NotificationBean for that final step.
 */
package com.calvodex.sdpod.v3api.transformer;

import java.util.Map;

import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.NotificationBean;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.notification.NotificationV3APIUtil;

/**
 * Notification output for requests, with its recipient details; the internal message id stays
 * for the program's own reads (a moved request's notifications are sent again in its thread).
 */
public class RequestNotificationTransformer extends NotificationTransformer
{
    public RequestNotificationTransformer(Entity entity)
    {
        super(entity);
    }

    @Override
    public void transformEntityJSON(EntityBeanObject entityJson, ListInfo listInfo, Map additionalInfo, NavigationInfo navInfo) throws Exception
    {
        // Captured before super runs, so the value restored later is the one that came in. opt
        // gives null when the key is absent.
        Object messageId = entityJson.opt("message_id");
        super.transformEntityJSON(entityJson, listInfo, additionalInfo, navInfo);
        APIRequest apiRequest = APIContext.getAPIRequest();
        // External callers, or calls with no request in the context, keep whatever the base
        // transformation left.
        if (messageId != null && apiRequest != null && apiRequest.isInternalReq) {
            entityJson.put("message_id", messageId);
        }
        NotificationV3APIUtil.getInstance().appendRecipientDetails("RequestNotification", "RequestNotification_Recipients", (NotificationBean) entityJson);
    }
}
