/*
 * Typed view of a request status's JSON: its id, its display and internal names, and the
 * in-progress and stop-timer flags. The internal name and the stop-timer flag can also be written.
 */
package com.calvodex.sdpod.v3api.bean;

import org.json.JSONObject;

/**
 * A request status. Bean of the v3 API: its values are the entity's JSON keys.
 */
public class StatusBean extends EntityBeanObject
{
    public StatusBean()
    {
        super();
    }

    public Boolean getIsInProgress()
    {
        return beanBooleanValue("in_progress");
    }

    public Long getStatusID()
    {
        return beanLongValue("id");
    }

    public String getStatusInternalName()
    {
        return beanStringValue("internal_name");
    }

    public String getStatusName()
    {
        return beanStringValue("name");
    }

    public Boolean getStatusStopTimer()
    {
        return beanBooleanValue("stop_timer");
    }

    public void setStatusInternalName(String value)
    {
        // Null is stored as JSON null, so the key is kept rather than removed by org.json's put.
        put("internal_name", value == null ? JSONObject.NULL : value);
    }

    public void setStatusStopTimer(Boolean value)
    {
        // A null flag is likewise kept as JSON null, which getStatusStopTimer then reads through
        // beanBooleanValue.
        put("stop_timer", value == null ? JSONObject.NULL : value);
    }
}
