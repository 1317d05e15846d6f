/*
 * Wraps a product type entity and adds nothing to what EntityBeanObject provides.
 */
package com.calvodex.sdpod.v3api.bean;

/**
 * A product type. Bean of the v3 API: its values are the entity's JSON keys.
 */
public class ProductTypeBean extends EntityBeanObject
{
    public ProductTypeBean()
    {
        super();
    }

}
