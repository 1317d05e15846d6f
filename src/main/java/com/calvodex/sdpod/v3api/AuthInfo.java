/*
 * Carries the inputs of one authorization check, mostly as public mutable fields that callers fill
 * in after construction. The constructors set only the target entity, the operation and the
 * fromLinks flag. The two-argument constructor delegates with fromLinks false, so a check counts
 * as a real call unless the caller says otherwise.
 */
package com.calvodex.sdpod.v3api;

import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;

/**
 * What an authorization check is asked about: the entity and operation, the custom operation,
 * the parent chain, the field through which a referring entity reaches this one, and the old bean
 * of an edit.
 */
public class AuthInfo
{
    public Entity originalEntity;
    public EntityOperation originalEntityOperation;
    public String operationName;
    public NavigationInfo parentInfo;
    public Field referringField;
    public EntityBeanObject oldBean;
    public boolean isGetList;
    public boolean checkParent;
    public boolean childOperation;
    public EntityOperation parentOpertionToCheck;
    /**
     * The only private field; it is read and changed only through isFromLinks and setFromLinks.
     */
    private boolean fromLinks;

    public AuthInfo(Entity entity, EntityOperation operation)
    {
        this(entity, operation, false);
    }

    public AuthInfo(Entity entity, EntityOperation operation, boolean fromLinks)
    {
        this.originalEntity = entity;
        this.originalEntityOperation = operation;
        this.fromLinks = fromLinks;
    }

    /** True when the check decides which links (custom operations) to show, not an actual call. */
    public boolean isFromLinks()
    {
        return fromLinks;
    }

    public void setFromLinks(boolean fromLinks)
    {
        this.fromLinks = fromLinks;
    }
}
