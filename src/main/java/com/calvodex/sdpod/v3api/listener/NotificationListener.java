/*
 * Runs the notification checks around a write. The three draft hooks are empty here, so they only
 * take effect in a module's subclass.
 */
package com.calvodex.sdpod.v3api.listener;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.bean.NotificationBean;

/**
 * Base listener of the Notification entities: before a notification is added it is marked as a
 * system notification when the system user sends it; after a draft of a record is saved or
 * deleted the record's draft flag follows (a saved one replaces the user's older draft), and a
 * notification sent from the record removes its drafts.
 */
public class NotificationListener implements EntityListener
{
    public NotificationListener()
    {
    }

    @Override
    public void beforeDBEvent(EntityEvent event) throws Exception
    {
        // Only adds are marked, and only when the new bean is a NotificationBean.
        if (EventType.ADD.equals(event.getType()) && event.new_beanobj instanceof NotificationBean) {
            setIsSystemNotificationInInput((NotificationBean) event.new_beanobj);
        }
    }

    /** Marks a notification that is no draft and is sent by the system user. */
    protected void setIsSystemNotificationInInput(NotificationBean notifyBean) throws Exception
    {
        // A draft is never marked, and a null draft flag counts as not a draft.
        if (!Boolean.TRUE.equals(notifyBean.getIsDraft()) && ServiceDeskUtil.getInstance().getSystemUser().equals(notifyBean.getSenderID())) {
            notifyBean.setIsSystemNotification(Boolean.TRUE);
        }
    }

    @Override
    public void afterDBEvent(EntityEvent event) throws Exception
    {
        boolean isDelete = EventType.DELETE.equals(event.getType());
        // A delete reads the old bean; an add reads the new one.
        Object bean = isDelete ? event.old_ro_beanobj : event.new_beanobj;
        // The request must not be null. A call without a navigation info, or with a null parent
        // id, is ignored.
        Long moduleId = event.request.navigationInfo == null ? null : event.request.navigationInfo.getParentId();
        // Updates never reach the draft handling; only adds and deletes do.
        if (moduleId == null || !(bean instanceof NotificationBean) || !(isDelete || EventType.ADD.equals(event.getType()))) {
            return;
        }
        if (Boolean.TRUE.equals(((NotificationBean) bean).getIsDraft())) {
            // A saved draft sets the record's flag and a deleted one clears it. Only a save then
            // removes the user's older draft.
            updateModuleMappedFields(event, moduleId, !isDelete);
            if (!isDelete) {
                deleteExistingDraft(event.request);
            }
        } else if (!isDelete) {
            deleteDrafts(event, moduleId);
        }
    }

    /** Sets (isAdd) or clears the record's draft flag; the module's listener knows its column. */
    protected void updateModuleMappedFields(EntityEvent event, Long moduleID, boolean isAdd) throws Exception
    {
    }

    /** Removes the drafts of the record a notification was sent from. */
    protected void deleteDrafts(EntityEvent event, Long moduleID) throws Exception
    {
    }

    /** Removes the user's older draft that the new one replaces. */
    protected void deleteExistingDraft(APIRequest apiRequest) throws Exception
    {
    }
}
