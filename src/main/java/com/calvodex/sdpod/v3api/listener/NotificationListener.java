package com.calvodex.sdpod.v3api.listener;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.bean.NotificationBean;

/**
 * Base listener of the Notification entities: before a notification is added it is marked as a
 * system notification when the system user sends it.
 */
public class NotificationListener implements EntityListener
{
    public NotificationListener()
    {
    }

    @Override
    public void beforeDBEvent(EntityEvent event) throws Exception
    {
        if (EventType.ADD.equals(event.getType()) && event.new_beanobj instanceof NotificationBean) {
            setIsSystemNotificationInInput((NotificationBean) event.new_beanobj);
        }
    }

    /** Marks a notification that is no draft and is sent by the system user. */
    protected void setIsSystemNotificationInInput(NotificationBean notifyBean) throws Exception
    {
        if (!Boolean.TRUE.equals(notifyBean.getIsDraft()) && ServiceDeskUtil.getInstance().getSystemUser().equals(notifyBean.getSenderID())) {
            notifyBean.setIsSystemNotification(Boolean.TRUE);
        }
    }

    @Override
    public void afterDBEvent(EntityEvent event) throws Exception
    {
    }
}
