/*
 * Pairs a request with a suggested template. Both are written as ids through putReference and read
 * back as the raw JSON objects held under "template" and "request".
 */
package com.calvodex.sdpod.v3api.bean;

import org.json.JSONObject;

/**
 * An AI suggestion of a template for a request. Bean of the v3 API: its values are the entity's JSON keys.
 */
public class ZIAWOSuggestion extends EntityBeanObject
{
    public ZIAWOSuggestion()
    {
        super();
    }

    public JSONObject getTemplate()
    {
        return optJSONObject("template");
    }

    public JSONObject getWorkorder()
    {
        return optJSONObject("request");
    }

    public void setTemplate(Long value)
    {
        putReference("template", value);
    }

    public void setWorkorder(Long value)
    {
        putReference("request", value);
    }
}
