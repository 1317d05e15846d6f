/*
 * Gives read-only access to a notification template's content, subject, mode and module name, each
 * read as a string from the JSON keys on its EntityBeanObject base.
 */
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
        return beanStringValue("content");
    }

    public String getModeValue()
    {
        return beanStringValue("mode");
    }

    public String getModuleName()
    {
        return beanStringValue("module");
    }

    public String getSubject()
    {
        return beanStringValue("subject");
    }
}
