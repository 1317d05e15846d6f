/*
 * Collects the fields of one mail through chained setters, each of which writes into a single held
 * OutgoingMail and returns the builder. build and buildForNotification both return a fresh
 * field-by-field copy of that held mail, so setters called afterwards never change a mail already
 * built. Values persist between builds. For example, after setTitle("A"), setToAddress("x"),
 * build(), setToAddress("y"), build(), the second mail still has title A but goes to y. A field
 * never set keeps whatever OutgoingMail's constructor gives it.
 */
package com.calvodex.servicedesk.mailutils;

import java.util.List;

/**
 * Builds an {@link OutgoingMail}: recipients, title, description and content type, and for the notification
 * record the module, record, notification type and message id.
 */
public class OutgoingMailBuilder
{
    /**
     * The working mail that every setter writes to. It is never returned itself, only copied, and
     * it lives as long as the builder.
     */
    private final OutgoingMail mail = new OutgoingMail();

    public OutgoingMailBuilder setToAddress(String toAddress)
    {
        mail.toAddress = toAddress;
        return this;
    }

    public OutgoingMailBuilder setCcAddress(String ccAddress)
    {
        mail.ccAddress = ccAddress;
        return this;
    }

    public OutgoingMailBuilder setBccAddress(String bccAddress)
    {
        mail.bccAddress = bccAddress;
        return this;
    }

    public OutgoingMailBuilder setTitle(String title)
    {
        mail.title = title;
        return this;
    }

    public OutgoingMailBuilder setDescription(String description)
    {
        mail.description = description;
        return this;
    }

    public OutgoingMailBuilder setContentType(String contentType)
    {
        mail.contentType = contentType;
        return this;
    }

    public OutgoingMailBuilder setModule(String module)
    {
        mail.module = module;
        return this;
    }

    public OutgoingMailBuilder setModuleId(Long moduleId)
    {
        mail.moduleId = moduleId;
        return this;
    }

    public OutgoingMailBuilder setNotificationType(String notificationType)
    {
        mail.notificationType = notificationType;
        return this;
    }

    public OutgoingMailBuilder setMessageId(String messageId)
    {
        mail.messageId = messageId;
        return this;
    }

    public OutgoingMailBuilder setInReplyTo(String inReplyTo)
    {
        mail.inReplyTo = inReplyTo;
        return this;
    }

    public OutgoingMailBuilder setSender(String sender)
    {
        mail.sender = sender;
        return this;
    }

    public OutgoingMailBuilder setSenderId(Long senderId)
    {
        mail.senderId = senderId;
        return this;
    }

    public OutgoingMailBuilder setRecipientId(Long recipientId)
    {
        mail.recipientId = recipientId;
        return this;
    }

    public OutgoingMailBuilder setUserId(Long userId)
    {
        mail.userId = userId;
        return this;
    }

    public OutgoingMailBuilder setSystemNotification(boolean systemNotification)
    {
        mail.systemNotification = systemNotification;
        return this;
    }

    public OutgoingMailBuilder setAttachmentIds(List attachmentIds)
    {
        mail.attachmentIds = attachmentIds;
        return this;
    }

    /**
     * Copies every field one by one, so a field added to OutgoingMail must also be added here or
     * builds will leave it out. The attachment id list is passed by reference, not duplicated, so
     * every built mail and the builder hold the same list object.
     */
    private OutgoingMail copy()
    {
        OutgoingMail copy = new OutgoingMail();
        copy.toAddress = mail.toAddress;
        copy.ccAddress = mail.ccAddress;
        copy.bccAddress = mail.bccAddress;
        copy.title = mail.title;
        copy.description = mail.description;
        copy.contentType = mail.contentType;
        copy.module = mail.module;
        copy.moduleId = mail.moduleId;
        copy.notificationType = mail.notificationType;
        copy.messageId = mail.messageId;
        copy.inReplyTo = mail.inReplyTo;
        copy.sender = mail.sender;
        copy.senderId = mail.senderId;
        copy.recipientId = mail.recipientId;
        copy.userId = mail.userId;
        copy.systemNotification = mail.systemNotification;
        copy.attachmentIds = mail.attachmentIds;
        return copy;
    }

    /** The mail to send (each call gives a new mail, so the builder can go on to the next). */
    public OutgoingMail build()
    {
        return copy();
    }

    /** The notification record of a mail already sent (its module, record, type and message id). */
    public OutgoingMail buildForNotification()
    {
        return copy();
    }
}
