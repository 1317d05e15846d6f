/*
 * Records one changed field or column as an immutable name with its old and new values, plus two
 * optional parts. The UDF holder is set only by the four-argument constructor. The entity Field is
 * attached afterwards through setField, which returns this so a diff can be built and tagged in
 * one expression.
 */
package com.calvodex.sdpod.v3api;

import com.calvodex.sdpod.v3api.entity.Field;

/**
 * A change of one field (or column) between the old and the new value of an entity.
 */
public class FieldDiff
{
    private final String fieldOrColName;
    private final Object oldValue;
    private final Object newValue;
    private String udfHolder;
    private Field field;

    public FieldDiff(String fieldOrColName, Object oldValue, Object newValue)
    {
        this.fieldOrColName = fieldOrColName;
        this.oldValue = oldValue;
        this.newValue = newValue;
    }

    /** A change of an additional field of the UDF holder (udf_fields) of the entity. */
    public FieldDiff(String fieldOrColName, String udfHolder, Object oldValue, Object newValue)
    {
        this(fieldOrColName, oldValue, newValue);
        this.udfHolder = udfHolder;
    }

    public String getFieldOrColName()
    {
        return fieldOrColName;
    }

    /** The entity field this diff belongs to, or null when the diff was made for a bare column name. */
    public Field getField()
    {
        return field;
    }

    public FieldDiff setField(Field field)
    {
        this.field = field;
        return this;
    }

    public Object getOldValue()
    {
        return oldValue;
    }

    public Object getNewValue()
    {
        return newValue;
    }

    public String getUDFHolder()
    {
        return udfHolder;
    }

    @Override
    public String toString()
    {
        // Prints as name: old -> new; for example, status: Open -> Closed. A null value prints as
        // null.
        return fieldOrColName + ": " + oldValue + " -> " + newValue;
    }
}
