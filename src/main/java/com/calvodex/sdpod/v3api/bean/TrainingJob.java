/*
 * Typed view of an AI model training job's JSON. The training window (from and to dates, duration
 * and duration type) and the row count are read. The module reference, name and row count can be
 * written.
 */
package com.calvodex.sdpod.v3api.bean;

import org.json.JSONObject;

/**
 * A training job of an AI model. Bean of the v3 API: its values are the entity's JSON keys.
 */
public class TrainingJob extends EntityBeanObject
{
    public TrainingJob()
    {
        super();
    }

    public Long getDuration()
    {
        return beanLongValue("duration");
    }

    public String getDurationType()
    {
        return beanStringValue("duration_type");
    }

    public Long getFromDate()
    {
        return beanLongValue("from_date");
    }

    public Long getModule()
    {
        return beanLongValue("module");
    }

    public Long getRows()
    {
        return beanLongValue("rows");
    }

    public Long getToDate()
    {
        return beanLongValue("to_date");
    }

    public void setModule(Long value)
    {
        // The module is written as a reference, while getModule reads it back as a long id.
        putReference("module", value);
    }

    public void setName(String value)
    {
        put("name", value == null ? JSONObject.NULL : value);
    }

    public void setRows(Long value)
    {
        // Null rows are stored as JSON null, keeping the key present instead of org.json removing
        // it.
        put("rows", value == null ? JSONObject.NULL : value);
    }
}
