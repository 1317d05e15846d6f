/*
 * Holds a record note's text, author, timestamps, visibility and attachment flags as JSON keys on
 * the EntityBeanObject base. Typed getters read the keys back and setters write them, and each
 * nullable setter stores JSONObject.NULL instead of a Java null.
 */
package com.calvodex.sdpod.v3api.bean;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A note of a module record. Bean of the v3 API: its values are the entity's JSON keys.
 */
public class NotesBean extends EntityBeanObject
{
    public NotesBean()
    {
        super();
    }

    public Boolean getAddToLinkedRequests()
    {
        return beanBooleanValue("add_to_linked_requests");
    }

    public Long getAddedBy()
    {
        return beanLongValue("added_by");
    }

    public Long getAddedTime()
    {
        return beanLongValue("added_time");
    }

    public JSONArray getAttachments()
    {
        return optJSONArray("attachments");
    }

    public String getDescription()
    {
        return beanStringValue("description");
    }

    public Long getLastUpdatedBy()
    {
        return beanLongValue("last_updated_by");
    }

    public Boolean getNotifyTechnician()
    {
        return beanBooleanValue("notify_technician");
    }

    /**
     * Reads the key "last_updated_time", whose name differs from the method's.
     */
    public Long getUpdatedTime()
    {
        return beanLongValue("last_updated_time");
    }

    /**
     * A missing, null or false "show_to_requester" all give false, since Boolean.TRUE.equals is
     * false for null; only a stored true gives true.
     */
    public boolean isPublic()
    {
        return Boolean.TRUE.equals(beanBooleanValue("show_to_requester"));
    }

    public void setAddToLinkedRequests(Boolean value)
    {
        put("add_to_linked_requests", value == null ? JSONObject.NULL : value);
    }

    public void setAddedBy(Long value)
    {
        put("added_by", value == null ? JSONObject.NULL : value);
    }

    public void setAttachments(JSONArray value)
    {
        put("attachments", value == null ? JSONObject.NULL : value);
    }

    public void setDescription(String value)
    {
        put("description", value == null ? JSONObject.NULL : value);
    }

    /**
     * "images" and "mark_first_response" are only written here; no getter in this class reads them
     * back.
     */
    public void setImages(JSONArray value)
    {
        put("images", value == null ? JSONObject.NULL : value);
    }

    /**
     * Writes the same "show_to_requester" key that isPublic reads; a primitive cannot be null, so
     * there is no JSONObject.NULL branch.
     */
    public void setIsPublic(boolean value)
    {
        put("show_to_requester", value);
    }

    public void setLastUpdatedBy(Long value)
    {
        put("last_updated_by", value == null ? JSONObject.NULL : value);
    }

    public void setMarkFirstResponse(Boolean value)
    {
        put("mark_first_response", value == null ? JSONObject.NULL : value);
    }
}
