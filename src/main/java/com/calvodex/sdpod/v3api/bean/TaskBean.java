package com.calvodex.sdpod.v3api.bean;

import org.json.JSONObject;

/**
 * A task. Bean of the v3 API: its values are the entity's JSON keys.
 */
public class TaskBean extends EntityBeanObject
{
    public TaskBean()
    {
        super();
    }

    private static final TaskBean INSTANCE = new TaskBean();

    /** An empty bean, used to look its setters up by name. */
    public static TaskBean getInstance()
    {
        return INSTANCE;
    }

    public boolean isCompleted()
    {
        JSONObject status = optJSONObject("status");
        String name = status == null ? null : status.optString("name", null);
        return name != null && (name.equalsIgnoreCase("Closed") || name.equalsIgnoreCase("Completed") || name.equalsIgnoreCase("Resolved"));
    }

    public boolean isPending()
    {
        return !isCompleted();
    }

    /** Sets the group under the given key ("group" or "marked_group"), or clears it. */
    public void setGroupId(Long groupId, String key)
    {
        setReferEntityID(key, "group", groupId);
    }

    public void setOwnerId(Long ownerId, String key)
    {
        setReferEntityID(key, "technician", ownerId);
    }

    public Long getActualEndTime()
    {
        return getLongValue("actual_end_time");
    }

    public JSONObject getAssociatedEntityDetails()
    {
        return optJSONObject("associated_entity_details");
    }

    public Long getAssociatedEntityId()
    {
        return getLongValue("associated_entity_id");
    }

    public String getAssociatedEntityName()
    {
        return getStringValue("associated_entity");
    }

    public Long getEstimatedDays()
    {
        return getLongValue("estimated_effort_days");
    }

    public Long getEstimatedEffort()
    {
        return getLongValue("estimated_effort");
    }

    public Long getEstimatedHours()
    {
        return getLongValue("estimated_effort_hours");
    }

    public Long getEstimatedMinutes()
    {
        return getLongValue("estimated_effort_minutes");
    }

    public Long getGroupId()
    {
        return getLongValue("group");
    }

    public Boolean getHasComment()
    {
        return getBooleanValue("has_comment");
    }

    public JSONObject getOwner()
    {
        return optJSONObject("owner");
    }

    public Long getOwnerId()
    {
        return getLongValue("owner");
    }

    public long getRemindBefore()
    {
        return getLongValue("remind_before") == null ? 0L : getLongValue("remind_before");
    }

    public Long getScheduledEndTime()
    {
        return getLongValue("scheduled_end_time");
    }

    public Long getScheduledStartTime()
    {
        return getLongValue("scheduled_start_time");
    }

    public Long getSiteId()
    {
        return getLongValue("site");
    }

    public Long getStatusId()
    {
        return getLongValue("status");
    }

    public Long getTaskID()
    {
        return getLongValue("id");
    }
}
