/*
 * Carries one entity's write to its listeners. The type and entity are fixed at construction,
 * while the request, the beans, the changed fields, the delete result and the messages stay open
 * for the pipeline and listeners to read or set.
 */
package com.calvodex.sdpod.v3api.listener;

import java.util.HashMap;
import java.util.Map;

import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.message.EntityMessages;

/**
 * What a listener hears about one entity's database event: the call, the event type, the new
 * bean, the old bean (read-only) and the fields that changed.
 */
public class EntityEvent
{
    public APIRequest request;
    public EntityBeanObject new_beanobj;
    public EntityBeanObject old_ro_beanobj;
    /**
     * Never null after construction: a null map passed in leaves this empty map in place.
     */
    public Map<String, FieldDiff> differingValues = new HashMap<>();
    /**
     * Not set by this class; it stays false until someone sets it.
     */
    public boolean deleteSuccess;

    private final EventType type;
    private final Entity entity;
    /**
     * Not passed to the constructor, so it is null until setEntityMessages is called.
     */
    private EntityMessages entityMessages;

    public EntityEvent(EventType type, Entity entity, APIRequest request, EntityBeanObject oldBean, EntityBeanObject newBean, Map<String, FieldDiff> differingValues)
    {
        this.type = type;
        this.entity = entity;
        this.request = request;
        this.old_ro_beanobj = oldBean;
        this.new_beanobj = newBean;
        if (differingValues != null) {
            this.differingValues = differingValues;
        }
    }

    public EventType getType()
    {
        return type;
    }

    public Entity getEntity()
    {
        return entity;
    }

    public NavigationInfo getNavigationInfo()
    {
        // Null when the event carries no request.
        return request == null ? null : request.navigationInfo;
    }

    public boolean isMarkedAsDeleted()
    {
        return type == EventType.MARKED_AS_DELETED;
    }

    public EntityMessages getEntityMessages()
    {
        return entityMessages;
    }

    public void setEntityMessages(EntityMessages entityMessages)
    {
        this.entityMessages = entityMessages;
    }
}
