/*
 * Exposes an asset's user as an id, read from the user key as a plain number or as the id of an
 * object.
 */
package com.calvodex.sdpod.v3api.bean;

/**
 * An asset. Bean of the v3 API: its values are the entity's JSON keys.
 */
public class AssetBean extends EntityBeanObject
{
    public AssetBean()
    {
        super();
    }

    public Long getUserID()
    {
        return beanLongValue("user");
    }
}
