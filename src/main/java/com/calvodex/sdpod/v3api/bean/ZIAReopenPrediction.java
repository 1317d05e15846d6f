/*
 * Records an AI prediction about reopening a request. It holds the prediction and mail content,
 * the action date, the user who acted and the request, the last two as references.
 */
package com.calvodex.sdpod.v3api.bean;

import org.json.JSONObject;

/**
 * An AI prediction of a request reopen. Bean of the v3 API: its values are the entity's JSON keys.
 */
public class ZIAReopenPrediction extends EntityBeanObject
{
    public ZIAReopenPrediction()
    {
        super();
    }

    public void setActionDate(long value)
    {
        put("action_date", value);
    }

    public void setMailContent(String value)
    {
        // Null is kept as JSON null so the key is not dropped.
        put("mail_content", value == null ? JSONObject.NULL : value);
    }

    public void setPerformedBy(Long value)
    {
        putReference("performed_by", value);
    }

    public void setPrediction(String value)
    {
        put("prediction", value == null ? JSONObject.NULL : value);
    }

    public void setRequest(Long value)
    {
        putReference("request", value);
    }
}
