/*
 * Holds a change's JSON with no accessors beyond those of EntityBeanObject.
 */
package com.calvodex.sdpod.v3api.bean;

/**
 * A change. Bean of the v3 API: its values are the entity's JSON keys.
 */
public class Change extends EntityBeanObject
{
    public Change()
    {
        super();
    }

}
