/*
 * Contract for modules that turn freshly written rows into notification rows.
 */
package com.calvodex.servicedesk.notification.persistence;

import com.adventnet.persistence.DataObject;

/**
 * A module's handling of the rows it persists, so that it can add live and bell notifications for them:
 * given the rows just written (refDO), it adds its notification rows to the DataObject to persist (dObj).
 */
public interface CustomNotificationHandler
{
    /**
     * Exceptions propagate to the caller, and the listener then logs them and persists nothing.
     */
    void handleDataObject(DataObject refDO, DataObject dObj) throws Exception;
}
