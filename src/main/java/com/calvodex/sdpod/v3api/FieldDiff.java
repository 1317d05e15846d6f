package com.calvodex.sdpod.v3api;

/**
 * A change of one field (or column) between the old and the new value of an entity.
 */
public class FieldDiff
{
    private final String fieldOrColName;
    private final Object oldValue;
    private final Object newValue;
    private String udfHolder;

    public FieldDiff(String fieldOrColName, Object oldValue, Object newValue)
    {
        this.fieldOrColName = fieldOrColName;
        this.oldValue = oldValue;
        this.newValue = newValue;
    }

    public FieldDiff(String fieldOrColName, Object oldValue, Object newValue, String udfHolder)
    {
        this(fieldOrColName, oldValue, newValue);
        this.udfHolder = udfHolder;
    }

    public String getFieldOrColName()
    {
        return fieldOrColName;
    }

    public String getField()
    {
        return fieldOrColName;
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
        return fieldOrColName + ": " + oldValue + " -> " + newValue;
    }
}
