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
        return getLongValue("duration");
    }

    public String getDurationType()
    {
        return getStringValue("duration_type");
    }

    public Long getFromDate()
    {
        return getLongValue("from_date");
    }

    public Long getModule()
    {
        return getLongValue("module");
    }

    public Long getRows()
    {
        return getLongValue("rows");
    }

    public Long getToDate()
    {
        return getLongValue("to_date");
    }

    public void setModule(Long value)
    {
        setReferEntityID("module", null, value);
    }

    public void setName(String value)
    {
        put("name", value == null ? JSONObject.NULL : value);
    }

    public void setRows(Long value)
    {
        put("rows", value == null ? JSONObject.NULL : value);
    }
}
