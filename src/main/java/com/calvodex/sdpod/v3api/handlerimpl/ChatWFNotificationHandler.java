/*
 * Chat form of the workflow notification handler. Its check for skipping field-diff validation on
 * update returns false for any input.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;

public class ChatWFNotificationHandler extends WFNotificationHandler{
	public ChatWFNotificationHandler(Entity entity) {
		super(entity);
	}
	protected boolean skipFieldDiffValidationForUpdate(EntityBeanObject entityBeanObj, EntityBeanObject inputBeanObj)
    {
        return false;
    }
}
