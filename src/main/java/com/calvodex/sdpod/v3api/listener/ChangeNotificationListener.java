/*
 * For added notifications, this sets the sender to the system user when the API call runs as that
 * user. It then passes the event on to the parent listener's pre-save logic.
 */
package com.calvodex.sdpod.v3api.listener;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.bean.NotificationBean;

public class ChangeNotificationListener extends NotificationListener {

	@Override
	public void beforeDBEvent(EntityEvent event) throws Exception {
		
		if(EventType.ADD.equals(event.getType()))
        {
			NotificationBean notificationBean = (NotificationBean)event.new_beanobj;
			if(ServiceDeskUtil.getInstance().isSystemUserInAPI())
			{
				notificationBean.setSenderID(ServiceDeskUtil.getInstance().getSystemUser());
			}	
		}
		
		super.beforeDBEvent(event);
	}
}
