package com.calvodex.sdpod.v3api.handlerimpl;

import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;

/**
 * Base handler of workflow NotificationHandler entities.
 */
public class WFNotificationHandler extends DefaultEntityHandler
{
    public WFNotificationHandler(Entity entity)
    {
        super(entity);
    }

    /** Whether an edit may skip the field-difference check (the input repeats the stored action); no by default. */
    protected boolean skipFieldDiffValidationForUpdate(EntityBeanObject entityBeanObj, EntityBeanObject inputBeanObj) throws Exception
    {
        return false;
    }
}
