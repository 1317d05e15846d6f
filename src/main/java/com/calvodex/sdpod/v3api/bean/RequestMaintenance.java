/*
 * Describes a scheduled request whose template, group, site, status, technician, requester and
 * notification addresses are read as typed values from JSON keys, with a few setters that write
 * them back.
 */
package com.calvodex.sdpod.v3api.bean;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A scheduled (maintenance) request. Bean of the v3 API: its values are the entity's JSON keys.
 */
public class RequestMaintenance extends EntityBeanObject
{
    public RequestMaintenance()
    {
        super();
    }

    /**
     * Reads "template" as a nested bean, while getTemplateID reads the same key as a Long; which
     * one yields data depends on how the key is stored.
     */
    public EntityBeanObject getTemplate() throws Exception
    {
        return getEntityBeanObject("template");
    }

    /** The request template tasks of the schedule. */
    public JSONArray getRequestTemplateTaskIDs()
    {
        // Falls back to a fresh empty array when the key is missing, so callers can loop without a
        // null check. That empty array is never put back into the bean, so adding to it changes
        // nothing that is stored.
        JSONArray arr = optJSONArray("request_template_tasks");
        return arr == null ? new JSONArray() : arr;
    }

    public JSONArray getEmailIDsToNotify()
    {
        return optJSONArray("email_ids_to_notify");
    }

    public Long getGroupID()
    {
        return beanLongValue("group");
    }

    public Boolean getIsService()
    {
        return beanBooleanValue("is_service");
    }

    public Long getMaintenanceID()
    {
        return beanLongValue("id");
    }

    public Long getRequesterID()
    {
        return beanLongValue("requester");
    }

    public Long getSiteID()
    {
        return beanLongValue("site");
    }

    public Long getStatusID()
    {
        return beanLongValue("status");
    }

    public Long getTechnicianID()
    {
        return beanLongValue("technician");
    }

    public Long getTemplateID()
    {
        return beanLongValue("template");
    }

    public void setDescription(String value)
    {
        put("description", value == null ? JSONObject.NULL : value);
    }

    public void setEmailIDsToNotify(JSONArray value)
    {
        put("email_ids_to_notify", value == null ? JSONObject.NULL : value);
    }

    public void setIsService(Boolean value)
    {
        put("is_service", value == null ? JSONObject.NULL : value);
    }

    /**
     * Site and status pass the raw Long, null included, to putReference instead of following the
     * put-with-JSONObject.NULL pattern of the other setters.
     */
    public void setSiteID(Long value)
    {
        putReference("site", value);
    }

    public void setStatusID(Long value)
    {
        putReference("status", value);
    }
}
