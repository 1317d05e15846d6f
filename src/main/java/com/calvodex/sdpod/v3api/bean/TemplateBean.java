/*
 * Typed view of a template's JSON: its enabled flag, entity name, subject and owner id.
 */
package com.calvodex.sdpod.v3api.bean;

/**
 * A template. Bean of the v3 API: its values are the entity's JSON keys.
 */
public class TemplateBean extends EntityBeanObject
{
    public TemplateBean()
    {
        super();
    }

    public boolean isEnabled()
    {
        // A missing or null is_enabled reads as disabled.
        return Boolean.TRUE.equals(beanBooleanValue("is_enabled"));
    }

    public String getEntity()
    {
        return beanStringValue("entity");
    }

    public String getSubject()
    {
        return beanStringValue("subject");
    }

    public Long getOwnerId()
    {
        return beanLongValue("owner");
    }
}
