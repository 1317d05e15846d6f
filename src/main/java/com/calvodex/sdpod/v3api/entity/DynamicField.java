package com.calvodex.sdpod.v3api.entity;

import org.json.JSONObject;

/**
 * A user-defined (additional) field of an entity, held in its UDF table and described by the
 * UDF metadata rather than the entity metadata file.
 */
public class DynamicField extends Field
{
    public DynamicField(Entity entity, JSONObject meta)
    {
        super(entity, meta.put("dynamic", true));
    }
}
