/*
 * Default handler for workflow action entities that lets subclasses allow an edit to skip the
 * field-difference check.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;

/**
 * Base handler of workflow ActionHandler entities.
 */
public class WFActionHandler extends DefaultEntityHandler
{
    public WFActionHandler(Entity entity)
    {
        super(entity);
    }

    /** Whether an edit may skip the field-difference check (the input repeats the stored action); no by default. */
    protected boolean skipFieldDiffValidationForUpdate(EntityBeanObject entityBeanObj, EntityBeanObject inputBeanObj) throws Exception
    {
        // Returning false keeps the check on every edit unless a subclass overrides this.
        return false;
    }
}
