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

    public EntityBeanObject getTemplate() throws Exception
    {
        return getEntityBeanObject("template");
    }

    /** The ids of the request template tasks of the schedule. */
    public List<Long> getRequestTemplateTaskIDs()
    {
        List<Long> ids = new ArrayList<>();
        JSONArray arr = optJSONArray("request_template_tasks");
        if (arr != null) {
            for (int i = 0; i < arr.length(); i++) {
                Object o = arr.get(i);
                ids.add(Long.valueOf(o instanceof JSONObject ? ((JSONObject) o).get("id").toString() : o.toString()));
            }
        }
        return ids;
    }

    public JSONArray getEmailIDsToNotify()
    {
        return optJSONArray("email_ids_to_notify");
    }

    public Long getGroupID()
    {
        return getLongValue("group");
    }

    public Boolean getIsService()
    {
        return getBooleanValue("is_service");
    }

    public Long getMaintenanceID()
    {
        return getLongValue("id");
    }

    public Long getRequesterID()
    {
        return getLongValue("requester");
    }

    public Long getSiteID()
    {
        return getLongValue("site");
    }

    public Long getStatusID()
    {
        return getLongValue("status");
    }

    public Long getTechnicianID()
    {
        return getLongValue("technician");
    }

    public Long getTemplateID()
    {
        return getLongValue("template");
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

    public void setSiteID(Long value)
    {
        setReferEntityID("site", null, value);
    }

    public void setStatusID(Long value)
    {
        setReferEntityID("status", null, value);
    }
}
