/*
 * Typed view of a task's JSON. It covers status-based completion checks, owner and group
 * references, the record the task belongs to, scheduling times, and the estimated effort split
 * into days, hours and minutes. References are written through putReference under a key the caller
 * chooses, so the same methods serve both group and marked_group. A shared empty instance lets
 * callers look setters up by name.
 */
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

    /**
     * Created once when the class loads and shared by every caller of getInstance.
     */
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
        // Status names are compared ignoring case: "resolved" counts as completed, while a task
        // with no status or with a name such as "Open" does not.
        return name != null && (name.equalsIgnoreCase("Closed") || name.equalsIgnoreCase("Completed") || name.equalsIgnoreCase("Resolved"));
    }

    public boolean isPending()
    {
        // The plain negation of isCompleted, so a task without a status is pending.
        return !isCompleted();
    }

    /** Sets the group under the given key ("group" or "marked_group"), or clears it. */
    public void setGroupId(Long groupId, String key)
    {
        putReference(key, groupId);
    }

    public void setOwnerId(Long ownerId, String key)
    {
        putReference(key, ownerId);
    }

    public Long getActualEndTime()
    {
        return beanLongValue("actual_end_time");
    }

    public JSONObject getAssociatedEntityDetails()
    {
        return optJSONObject("associated_entity_details");
    }

    /** The id of the record the task belongs to: its reference that associated_entity names (e.g. its request). */
    public Long getAssociatedEntityId()
    {
        String module = getAssociatedEntityName();
        // Example: associated_entity "request" reads the id held under the "request" key; without
        // associated_entity the result is null.
        return module == null ? null : beanLongValue(module);
    }

    public String getAssociatedEntityName()
    {
        return beanStringValue("associated_entity");
    }

    public Long getEstimatedDays()
    {
        return estimationPart("days");
    }

    /** The estimated effort in milliseconds: as worked out over the site's hours, else as given. */
    public Long getEstimatedEffort()
    {
        Long ms = beanLongValue("estimated_effort_ms");
        // The millisecond value wins when both keys are present.
        return ms != null ? ms : beanLongValue("estimated_effort");
    }

    public Long getEstimatedHours()
    {
        return estimationPart("hours");
    }

    public Long getEstimatedMinutes()
    {
        return estimationPart("minutes");
    }

    /** A part (days, hours, minutes) of the estimated effort {"days":..,"hours":..,"minutes":..}; 0 when not given. */
    private Long estimationPart(String part)
    {
        JSONObject effort = optJSONObject("estimated_effort");
        Long value = beanLongValue("estimated_effort_" + part);
        // A flat key such as estimated_effort_hours wins. Otherwise the part is taken from the
        // estimated_effort object when that object holds a non-null, non-empty value. Example:
        // {"estimated_effort":{"hours":"3"}} gives 3 hours and 0 days.
        if (value == null && effort != null && !effort.isNull(part) && !effort.optString(part).isEmpty()) {
            // Parsed from its text, so both a number and a numeric string work; a non-integer text
            // such as "1.5" makes Long.valueOf throw NumberFormatException.
            value = Long.valueOf(effort.get(part).toString());
        }
        return value == null ? 0L : value;
    }

    public Long getGroupId()
    {
        return beanLongValue("group");
    }

    public Boolean getHasComment()
    {
        return beanBooleanValue("has_comment");
    }

    public Long getOwner()
    {
        return beanLongValue("owner");
    }

    public Long getOwnerId()
    {
        // Reads the same "owner" key as getOwner.
        return beanLongValue("owner");
    }

    public long getRemindBefore()
    {
        // A missing reminder reads as 0.
        return beanLongValue("remind_before") == null ? 0L : beanLongValue("remind_before");
    }

    public Long getScheduledEndTime()
    {
        return beanLongValue("scheduled_end_time");
    }

    public Long getScheduledStartTime()
    {
        return beanLongValue("scheduled_start_time");
    }

    public Long getSiteId()
    {
        return beanLongValue("site");
    }

    public Long getStatusId()
    {
        return beanLongValue("status");
    }

    public Long getTaskID()
    {
        return beanLongValue("id");
    }

    /** The id of the reference field's value; null when it is not set. */
    public Long getReferEntityID(String key)
    {
        // Any reference key works here, for example "group", "owner" or "marked_group".
        return beanLongValue(key);
    }

    /** Sets a reference field to {"id": id} (or clears it for a null id). */
    public void setReferEntityID(String key, String refEntityName, Long id)
    {
        // refEntityName is not used; only the key and the id decide what is written.
        putReference(key, id);
    }
}
