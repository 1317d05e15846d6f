/*
 * Models the parents of a nested request as a singly linked list, from the nearest parent up
 * through grandParentInfo. Lookups walk from this level upward and stop at the first parent with
 * the given entity name. getPath rebuilds the URL prefix recursively from the top. Everything
 * except the parent bean is fixed at construction; the bean is set later and is carried over by
 * clone.
 */
package com.calvodex.sdpod.v3api.handler;

import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;

/**
 * One level of the parent chain of a sub-entity request: the parent entity, its id, the field of
 * the parent that leads to the child, and the level above (the grandparent).
 */
public class NavigationInfo implements Cloneable
{
    private final Entity parentEntity;
    private final Long parentId;
    private final Field refField;
    private final NavigationInfo grandParentInfo;
    /**
     * This is the only mutable state, and it stays null until setParentBean is called.
     */
    private EntityBeanObject parentBean;

    public NavigationInfo(Entity parentEntity, Long parentId, Field refField, NavigationInfo grandParentInfo)
    {
        this.parentEntity = parentEntity;
        this.parentId = parentId;
        this.refField = refField;
        this.grandParentInfo = grandParentInfo;
    }

    public Entity getParentEntity()
    {
        return parentEntity;
    }

    public Long getParentId()
    {
        return parentId;
    }

    public Field getRefField()
    {
        return refField;
    }

    public NavigationInfo getGrandParentInfo()
    {
        return grandParentInfo;
    }

    public EntityBeanObject getParentBean()
    {
        return parentBean;
    }

    public void setParentBean(EntityBeanObject parentBean)
    {
        this.parentBean = parentBean;
    }

    /** True when the named entity is this level's parent or one further up. */
    public boolean isEntityInPath(String entityName)
    {
        return getEntityIdInPathInfo(entityName) != null;
    }

    /** The id of the named entity in the chain, nearest first; null when it is not in the path. */
    public Long getEntityIdInPath(String entityName)
    {
        NavigationInfo n = getEntityIdInPathInfo(entityName);
        return n == null ? null : n.parentId;
    }

    private NavigationInfo getEntityIdInPathInfo(String entityName)
    {
        // The walk goes upward from this level, so when an entity appears twice the nearest one
        // wins; levels with a null parentEntity are skipped.
        for (NavigationInfo n = this; n != null; n = n.grandParentInfo) {
            if (n.parentEntity != null && n.parentEntity.getName().equals(entityName)) {
                return n;
            }
        }
        return null;
    }

    @Override
    public Object clone()
    {
        // Shallow copy: the grandparent chain and the bean object are shared with the original,
        // but setParentBean on the copy does not change the original.
        NavigationInfo copy = new NavigationInfo(parentEntity, parentId, refField, grandParentInfo);
        copy.parentBean = parentBean;
        return copy;
    }

    /** The path of the parent chain, e.g. /requests/5/notes. */
    public String getPath()
    {
        // The top level starts with its entity's path, and each level appends its id and then its
        // field's name. For example, a top level for requests with id 5 and field notes gives
        // /requests, then /5, then /notes. A null parentEntity at the top level is not handled.
        String prefix = grandParentInfo == null ? parentEntity.getPath() : grandParentInfo.getPath();
        StringBuilder sb = new StringBuilder(prefix);
        if (parentId != null) {
            sb.append('/').append(parentId);
        }
        if (refField != null) {
            sb.append('/').append(refField.getName());
        }
        return sb.toString();
    }
}
