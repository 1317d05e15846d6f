/*
 * Adds no members of its own; all behaviour comes from EntityBeanObject, and subclasses add their
 * accessors.
 */
package com.calvodex.sdpod.v3api.bean;

/**
 * Base of the beans of entities that carry user-defined fields (requests, problems...).
 */
public abstract class DynamicEntityBean extends EntityBeanObject
{
    public DynamicEntityBean()
    {
        super();
    }
}
