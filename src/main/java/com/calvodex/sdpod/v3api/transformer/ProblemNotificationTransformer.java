/*
 * Adjusts notification JSON for the problem module. After the parent notification transform runs,
 * the "type" value is lowercased when the request navigates from a problem parent entity. A
 * separate hook changes the notification type to system_notification when the sender is the system
 * user.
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

import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ProblemNotificationTransformer extends NotificationTransformer {

	private static final Logger LOGGER = Logger.getLogger(ProblemNotificationTransformer.class.getName());

	public ProblemNotificationTransformer(Entity entity) {
		super(entity);
	}

	/**
	 * Any exception here, such as a null sender ID failing on equals, is logged and swallowed, so
	 * the notification keeps its original type.
	 */
	protected void replaceNotificationTypes(NotificationBean notifyBean) {
		try {
			if (notifyBean.getSenderID().equals(ServiceDeskUtil.getInstance().getSystemUser())) {
				notifyBean.setNotificationType("system_notification");
			}
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Error while replacing notification type in ProblemNotificationTransformer", e);
		}
	}

	@Override
	public void transformEntityJSON(EntityBeanObject entityJson, ListInfo listInfo, Map additionalInfo,
			NavigationInfo navInfo) throws Exception {
		super.transformEntityJSON(entityJson, listInfo, additionalInfo, navInfo);
		APIRequest apiRequest = APIContext.getAPIRequest();
		// The null check guards the equals call. Lowercasing happens only for notifications listed
		// under a problem, so a type of "ABC" becomes "abc". getString throws if "type" is absent.
		if (apiRequest.navigationInfo.getParentEntity() != null && apiRequest.navigationInfo.getParentEntity().equals(Entity.getByName("problem"))) {
			entityJson.put("type", entityJson.getString("type").toLowerCase());
		}
	}

}
