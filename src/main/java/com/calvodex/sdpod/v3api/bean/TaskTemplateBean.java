/*
 * Typed view of a task template's JSON. Effort parts come back as plain longs, and owner and group
 * references come with their marked variants. Text fields never come back null. Setters write
 * effort parts and the total directly, and references through putReference.
 */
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
        // A missing part reads as 0, so a template with only hours set gives 0 days and 0 minutes.
        return beanLongValue("estimated_effort_days") == null ? 0L : beanLongValue("estimated_effort_days");
    }

    public long getEstimatedEffortHrs()
    {
        return beanLongValue("estimated_effort_hours") == null ? 0L : beanLongValue("estimated_effort_hours");
    }

    public long getEstimatedEffortMins()
    {
        return beanLongValue("estimated_effort_minutes") == null ? 0L : beanLongValue("estimated_effort_minutes");
    }

    public Long getGroupId()
    {
        return beanLongValue("group");
    }

    public Long getMarkedGroupId()
    {
        return beanLongValue("marked_group");
    }

    public Long getMarkedOwnerId()
    {
        return beanLongValue("marked_owner");
    }

    /** The text value, "" when not given (the validator tests it with isEmpty()). */
    private String textValue(String key)
    {
        String v = beanStringValue(key);
        return v == null ? "" : v;
    }

    public String getName()
    {
        return textValue("name");
    }

    public Long getOwnerId()
    {
        return beanLongValue("owner");
    }

    public String getTitle()
    {
        return textValue("title");
    }

    public String getEntity()
    {
        // Reads the associated_entity key that setEntity writes; a null written there also reads
        // back as "".
        return textValue("associated_entity");
    }

    public void setEntity(String value)
    {
        put("associated_entity", value == null ? JSONObject.NULL : value);
    }

    public void setEstimatedEffortDays(long value)
    {
        // Stored as a primitive long, so the key always holds a number after this call.
        put("estimated_effort_days", value);
    }

    public void setEstimatedEffortHrs(long value)
    {
        put("estimated_effort_hours", value);
    }

    public void setEstimatedEffortMins(long value)
    {
        put("estimated_effort_minutes", value);
    }

    public void setEstimatedEffortValue(long value)
    {
        // The total is stored independently of the day, hour and minute parts; nothing here keeps
        // them in step.
        put("estimated_effort", value);
    }

    public void setGroupId(Long value)
    {
        putReference("group", value);
    }

    public void setMarkedGroupId(Long value)
    {
        putReference("marked_group", value);
    }

    public void setMarkedOwnerId(Long value)
    {
        putReference("marked_owner", value);
    }

    public void setOwnerId(Long value)
    {
        putReference("owner", value);
    }

    /** The id of the reference field's value; null when it is not set. */
    public Long getReferEntityID(String key)
    {
        // Any reference key works here, for example "group", "owner" or "marked_owner".
        return beanLongValue(key);
    }

    /** Sets a reference field to {"id": id} (or clears it for a null id). */
    public void setReferEntityID(String key, String refEntityName, Long id)
    {
        // refEntityName is not used; the reference is keyed by key alone.
        putReference(key, id);
    }
}
