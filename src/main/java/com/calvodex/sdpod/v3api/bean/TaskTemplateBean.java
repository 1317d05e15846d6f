package com.calvodex.sdpod.v3api.bean;

import org.json.JSONObject;

/**
 * A task template. Bean of the v3 API: its values are the entity's JSON keys.
 */
public class TaskTemplateBean extends EntityBeanObject
{
    public TaskTemplateBean()
    {
        super();
    }

    public long getEstimatedEffortDays()
    {
        return getLongValue("estimated_effort_days") == null ? 0L : getLongValue("estimated_effort_days");
    }

    public long getEstimatedEffortHrs()
    {
        return getLongValue("estimated_effort_hours") == null ? 0L : getLongValue("estimated_effort_hours");
    }

    public long getEstimatedEffortMins()
    {
        return getLongValue("estimated_effort_minutes") == null ? 0L : getLongValue("estimated_effort_minutes");
    }

    public Long getGroupId()
    {
        return getLongValue("group");
    }

    public Long getMarkedGroupId()
    {
        return getLongValue("marked_group");
    }

    public Long getMarkedOwnerId()
    {
        return getLongValue("marked_owner");
    }

    public String getName()
    {
        return getStringValue("name");
    }

    public Long getOwnerId()
    {
        return getLongValue("owner");
    }

    public String getTitle()
    {
        return getStringValue("title");
    }

    public String getEntity()
    {
        return getStringValue("entity");
    }

    public void setEntity(String value)
    {
        put("entity", value == null ? JSONObject.NULL : value);
    }

    public void setEstimatedEffortDays(long value)
    {
        put("estimated_effort_days", value == null ? JSONObject.NULL : value);
    }

    public void setEstimatedEffortHrs(long value)
    {
        put("estimated_effort_hours", value == null ? JSONObject.NULL : value);
    }

    public void setEstimatedEffortMins(long value)
    {
        put("estimated_effort_minutes", value == null ? JSONObject.NULL : value);
    }

    public void setEstimatedEffortValue(long value)
    {
        put("estimated_effort", value == null ? JSONObject.NULL : value);
    }

    public void setGroupId(Long value)
    {
        setReferEntityID("group", null, value);
    }

    public void setMarkedGroupId(Long value)
    {
        setReferEntityID("marked_group", null, value);
    }

    public void setMarkedOwnerId(Long value)
    {
        setReferEntityID("marked_owner", null, value);
    }

    public void setOwnerId(Long value)
    {
        setReferEntityID("owner", null, value);
    }
}
