/*
 * A Field marked dynamic in its metadata, optionally tied to the field that holds its UDF table
 * and to the id of its definition.
 */
package com.calvodex.sdpod.v3api.entity;

import org.json.JSONObject;

/**
 * A user-defined (additional) field of an entity, held in its UDF table and described by the
 * UDF metadata rather than the entity metadata file.
 */
public class DynamicField extends Field
{
    private Field udfHolder;
    private Long id;

    public DynamicField(Entity entity, JSONObject meta)
    {
        // org.json's put returns the same object, so the caller's meta also gains "dynamic": true.
        super(entity, meta.put("dynamic", true));
    }

    /** A user-defined field of the holder's UDF table, with the id of its definition. */
    public DynamicField(Field udfHolder, JSONObject meta, Long id)
    {
        // A null holder gives a field with a null entity.
        this(udfHolder == null ? null : udfHolder.getEntity(), meta);
        this.udfHolder = udfHolder;
        this.id = id;
    }

    public Field getUdfHolder()
    {
        return udfHolder;
    }

    public Long getId()
    {
        return id;
    }
}
