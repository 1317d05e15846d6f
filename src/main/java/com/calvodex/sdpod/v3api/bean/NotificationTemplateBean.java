package com.calvodex.sdpod.v3api.bean;

/**
 * A notification template. Bean of the v3 API: its values are the entity's JSON keys.
 */
public class NotificationTemplateBean extends EntityBeanObject
{
    public NotificationTemplateBean()
    {
        super();
    }

    public String getContent()
    {
        return getStringValue("content");
    }

    public String getModeValue()
    {
        return getStringValue("mode");
    }

    public String getModuleName()
    {
        return getStringValue("module");
    }

    public String getSubject()
    {
        return getStringValue("subject");
    }
}
