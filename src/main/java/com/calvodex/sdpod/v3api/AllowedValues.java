/*
 * Response of an allowed-values call: it collects, per field, the JSON array of values that field
 * may take and writes them out with the response status.
 */
package com.calvodex.sdpod.v3api;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Response of an allowed-values call: the values each field of an entity may take.
 */
public class AllowedValues extends EntityOrRelationshipResponse
{
    private final JSONObject allowedValues = new JSONObject();

    public AllowedValues(String name)
    {
        super(name);
    }

    public void addAllowedValues(String fieldName, JSONArray values)
    {
        // A second call for the same field replaces its earlier values.
        allowedValues.put(fieldName, values);
    }

    public JSONObject getAllowedValuesAsJSON()
    {
        return allowedValues;
    }

    @Override
    public Object getData()
    {
        // Returns the object held here, not a copy, so removeInternalFields acts on it directly.
        return allowedValues;
    }

    @Override
    public JSONObject getResultJSON(EntityOperation operation)
    {
        JSONObject result = new JSONObject();
        result.put("allowed_values", allowedValues);
        // each field's values also under its own name, where the code's lists of allowed values read them
        for (String field : allowedValues.keySet()) {
            result.put(field, allowedValues.get(field));
        }
        putResponseStatus(result);
        return result;
    }
}
