/*
 * Bean holding the fields of one notification being sent. It is read and written through plain
 * getters and setters that carry no logic of their own.
 */
package com.calvodex.servicedesk.notification.form;

import com.calvodex.servicedesk.framework.form.SDPBaseForm;

/**
 * A notification template being sent: module, subject and content, how it is sent, and its recipient and message id once sent.
 */
public class NotificationContentForm extends SDPBaseForm
{
    private String module;
    private String subject;
    private String content;
    private String notifyMode;
    private String formEmailProperty;
    /**
     * Starts true, so a notification counts as enabled unless setIsenabled(false) is called. The
     * accessor names make the bean property isenabled.
     */
    private boolean isenabled = true;
    /**
     * Primitive, so it stays false until set. Its bean property is isDuplicateAddressAllowed, from
     * the getIs accessor name.
     */
    private boolean isDuplicateAddressAllowed;
    /**
     * Boxed, so null means no recipient user has been recorded.
     */
    private Long recipientUserID;
    /**
     * Null until a message id is set.
     */
    private String notificationMessageID;

    public String getModule()
    {
        return module;
    }

    public void setModule(String module)
    {
        this.module = module;
    }

    public String getSubject()
    {
        return subject;
    }

    public void setSubject(String subject)
    {
        this.subject = subject;
    }

    public String getContent()
    {
        return content;
    }

    public void setContent(String content)
    {
        this.content = content;
    }

    public String getNotifyMode()
    {
        return notifyMode;
    }

    public void setNotifyMode(String notifyMode)
    {
        this.notifyMode = notifyMode;
    }

    public String getFormEmailProperty()
    {
        return formEmailProperty;
    }

    public void setFormEmailProperty(String formEmailProperty)
    {
        this.formEmailProperty = formEmailProperty;
    }

    public boolean getIsenabled()
    {
        return isenabled;
    }

    public void setIsenabled(boolean isenabled)
    {
        this.isenabled = isenabled;
    }

    public boolean getIsDuplicateAddressAllowed()
    {
        return isDuplicateAddressAllowed;
    }

    public void setIsDuplicateAddressAllowed(boolean isDuplicateAddressAllowed)
    {
        this.isDuplicateAddressAllowed = isDuplicateAddressAllowed;
    }

    public Long getRecipientUserID()
    {
        return recipientUserID;
    }

    public void setRecipientUserID(Long recipientUserID)
    {
        this.recipientUserID = recipientUserID;
    }

    public String getNotificationMessageID()
    {
        return notificationMessageID;
    }

    public void setNotificationMessageID(String notificationMessageID)
    {
        this.notificationMessageID = notificationMessageID;
    }

}
