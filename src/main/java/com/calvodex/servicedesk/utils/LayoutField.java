/*
 * Wraps a field's JSON object without copying it, so setMandatory changes the layout JSON that the
 * field came from. A field with no mandatory attribute reads as not mandatory.
 */
package com.calvodex.servicedesk.utils;

import org.json.JSONObject;

/**
 * One field placed in a template layout section: its name, whether it is mandatory, and all its attributes
 * (the field's JSON in the layout, e.g. position.col_size).
 */
public class LayoutField
{
    private final JSONObject attributes;

    public LayoutField(JSONObject attributes)
    {
        this.attributes = attributes;
    }

    public String getName()
    {
        return attributes.optString("name", null);
    }

    public boolean isMandatory()
    {
        return attributes.optBoolean("mandatory", false);
    }

    public void setMandatory(boolean mandatory)
    {
        attributes.put("mandatory", mandatory);
    }

    public JSONObject getAttributes()
    {
        return attributes;
    }
}
