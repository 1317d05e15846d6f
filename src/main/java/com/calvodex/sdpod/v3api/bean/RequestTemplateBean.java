/*
 * Typed holder for a request template's JSON, adding nothing to the base bean's accessors.
 */
package com.calvodex.sdpod.v3api.bean;

/**
 * A request template. Bean of the v3 API: its values are the entity's JSON keys.
 */
public class RequestTemplateBean extends EntityBeanObject
{
    public RequestTemplateBean()
    {
        super();
    }
}
