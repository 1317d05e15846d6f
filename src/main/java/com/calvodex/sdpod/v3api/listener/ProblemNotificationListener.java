/*
 * Before a notification is added through the API as the system user, sets its sender to the system
 * user. Every event type is then handed to the inherited NotificationListener.beforeDBEvent.
 */
package com.calvodex.sdpod.v3api.listener;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.bean.NotificationBean;

public class ProblemNotificationListener extends NotificationListener {
	@Override
	public void beforeDBEvent(EntityEvent event) throws Exception
	{
		if(EventType.ADD.equals(event.getType()))
		{
			NotificationBean notificationBean = (NotificationBean) event.new_beanobj;
			if (ServiceDeskUtil.getInstance().isSystemUserInAPI()) 
			{
				notificationBean.setSenderID(ServiceDeskUtil.getInstance().getSystemUser());
			}		
		}
		super.beforeDBEvent(event);
	}
}
