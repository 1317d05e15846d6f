/*
 * Models a mail notification of a record, keeping recipients, subject, body, ids, timestamps and
 * flags as JSON keys on the EntityBeanObject base. Typed getters read each key as a Long, Boolean,
 * String or JSONArray, and the setters write them back, turning a null argument into
 * JSONObject.NULL in every nullable setter. The recipient keys "to", "cc" and "bcc" each have two
 * getters, one reading the key as an array and one as a string, so a caller picks the one that
 * matches how the key was filled.
 */
package com.calvodex.sdpod.v3api.bean;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A notification (mail) of a module record. Bean of the v3 API: its values are the entity's JSON keys.
 */
public class NotificationBean extends EntityBeanObject
{
    public NotificationBean()
    {
        super();
    }

    /**
     * Unlike the typed setters, passes value straight to put, so a null argument is not replaced
     * with JSONObject.NULL.
     */
    public void setValue(String key, Object value)
    {
        put(key, value);
    }

    public JSONArray getAttachments()
    {
        return optJSONArray("attachments");
    }

    public String getDescription()
    {
        return beanStringValue("description");
    }

    public JSONArray getEmailBCC()
    {
        return optJSONArray("bcc");
    }

    /**
     * Reads the same "bcc" key as getEmailBCC, through beanStringValue instead of optJSONArray.
     */
    public String getEmailBCCAsString()
    {
        return beanStringValue("bcc");
    }

    public JSONArray getEmailCC()
    {
        return optJSONArray("cc");
    }

    public String getEmailCCAsString()
    {
        return beanStringValue("cc");
    }

    public JSONArray getEmailTO()
    {
        return optJSONArray("to");
    }

    public String getEmailTOAsString()
    {
        return beanStringValue("to");
    }

    public Boolean getIsDraft()
    {
        return beanBooleanValue("is_draft");
    }

    public Boolean getIsPublic()
    {
        return beanBooleanValue("is_public");
    }

    /**
     * The merged request id is kept under "merged_request", the same key that setMergedWOID
     * writes.
     */
    public Long getMergedWOID()
    {
        return beanLongValue("merged_request");
    }

    public String getMessageID()
    {
        return beanStringValue("message_id");
    }

    /**
     * The notification's own id is the generic "id" key, while the sender and recipient ids sit
     * under "sender" and "recipient".
     */
    public Long getNotificationID()
    {
        return beanLongValue("id");
    }

    public String getNotificationType()
    {
        return beanStringValue("type");
    }

    public Long getRecipientID()
    {
        return beanLongValue("recipient");
    }

    public Long getRecommendTemplateId()
    {
        return beanLongValue("recommend_template");
    }

    public Long getSenderID()
    {
        return beanLongValue("sender");
    }

    /**
     * Returns the Long stored under "sent_time", the key that setSentTime writes.
     */
    public Long getSentTimeAsLongValue()
    {
        return beanLongValue("sent_time");
    }

    public String getSubject()
    {
        return beanStringValue("subject");
    }

    public Long getZiaRecommendTemplateId()
    {
        return beanLongValue("zia_recommend_template");
    }

    public void setAttachments(JSONArray value)
    {
        put("attachments", value == null ? JSONObject.NULL : value);
    }

    public void setDescription(String value)
    {
        put("description", value == null ? JSONObject.NULL : value);
    }

    public void setEmailBCC(JSONArray value)
    {
        put("bcc", value == null ? JSONObject.NULL : value);
    }

    public void setEmailCC(JSONArray value)
    {
        put("cc", value == null ? JSONObject.NULL : value);
    }

    public void setEmailTO(JSONArray value)
    {
        put("to", value == null ? JSONObject.NULL : value);
    }

    /**
     * Takes a primitive, so "is_bcc_reply" always gets true or false and never JSONObject.NULL.
     */
    public void setIsBCCReply(boolean value)
    {
        put("is_bcc_reply", value);
    }

    public void setIsPublic(Boolean value)
    {
        put("is_public", value == null ? JSONObject.NULL : value);
    }

    public void setIsSystemNotification(Boolean value)
    {
        put("is_system_notification", value == null ? JSONObject.NULL : value);
    }

    public void setMergedWOID(Long value)
    {
        put("merged_request", value == null ? JSONObject.NULL : value);
    }

    public void setMessageID(String value)
    {
        put("message_id", value == null ? JSONObject.NULL : value);
    }

    /**
     * "mode" and "is_system_notification" have setters but no getter in this class.
     */
    public void setMode(String value)
    {
        put("mode", value == null ? JSONObject.NULL : value);
    }

    public void setNotificationType(String value)
    {
        put("type", value == null ? JSONObject.NULL : value);
    }

    public void setSenderID(Long value)
    {
        put("sender", value == null ? JSONObject.NULL : value);
    }

    public void setSentTime(Long value)
    {
        put("sent_time", value == null ? JSONObject.NULL : value);
    }

    public void setSubject(String value)
    {
        put("subject", value == null ? JSONObject.NULL : value);
    }
}
