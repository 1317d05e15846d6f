/*
 * Adapts change notification records for the API: after the base notification transform it
 * relabels notification types, attaches recipient details and, when listing a change's
 * notifications, reshapes the sender and adds a content link. transformEntityJSON needs entityJson
 * to actually be a NotificationBean, since it is cast to one for both helper calls.
 */
package com.calvodex.sdpod.v3api.transformer;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.NotificationBean;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.notification.NotificationV3APIUtil;

import java.util.Map;

public class ChangeNotificationTransformer extends NotificationTransformer {

    public ChangeNotificationTransformer(Entity entity) {
        super(entity);
    }

    /**
     * A system-user sender becomes system_notification; a CHG_INCOMING type then overrides that
     * with incoming. Errors are printed and the bean keeps its values.
     */
    protected void replaceNotificationTypes(NotificationBean notifyBean) {
        try {
            if(notifyBean.getSenderID().equals(ServiceDeskUtil.getInstance().getSystemUser())) {
                notifyBean.setNotificationType("system_notification");
            }
            if(notifyBean.get("type").equals("CHG_INCOMING")){
                notifyBean.setNotificationType("incoming");
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    protected void appendRecipientDetails(EntityBeanObject entityJson) throws Exception {
        APIRequest apiRequest = APIContext.getAPIRequest();
        // The fromWebClient flag is set to false on the shared request before the recipient
        // utility runs.
        apiRequest.setTransientValue("fromWebClient", false);

        NotificationV3APIUtil.getInstance().appendRecipientDetails("Notification", "Notification_Recipients", (NotificationBean) (Object) entityJson);
    }

    @Override
    public void transformEntityJSON(EntityBeanObject entityJson, ListInfo listInfo, Map additionalInfo, NavigationInfo navInfo) throws Exception {
        super.transformEntityJSON(entityJson, listInfo, additionalInfo, navInfo);
        replaceNotificationTypes((NotificationBean) (Object) entityJson);
        appendRecipientDetails(entityJson);
        String urlPath = "/changes/"+navInfo.getParentId()+"/notifications";
        if(entityJson.get("type").equals("CHG_INCOMING")){
            entityJson.put("type", "incoming");
        }
        // Only a request whose path is exactly /changes/{parentId}/notifications renames sender to
        // from and adds content_url, e.g. parent 5 and id 9 give
        // /api/v3/changes/5/notifications/9.
        if(APIContext.getAPIRequest().reqPath !=null && APIContext.getAPIRequest().reqPath.equals(urlPath)) {
            entityJson.put("from",entityJson.remove("sender"));
            entityJson.put("content_url", "/api/v3"+urlPath+ "/"+entityJson.get("id"));
        }
    }
}
