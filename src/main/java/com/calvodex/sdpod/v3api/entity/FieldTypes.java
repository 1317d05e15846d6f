/*
 * Normalizes an incoming JSON value into the Java type that a field stores. The conversion is
 * chosen first by whether the field is a single reference, then by its FieldType.
 */
package com.calvodex.sdpod.v3api.entity;

import org.json.JSONObject;

/**
 * Converts input values to the Java type that a field stores.
 */
public class FieldTypes
{
    private FieldTypes()
    {
    }

    /** The value to store for the field: numbers as Long/Integer/Double, flags as Boolean, dates from {"value": ms}, references as their id. */
    public static Object valueOf(Field field, Object value)
    {
        // Both Java null and JSONObject.NULL give null.
        if (value == null || JSONObject.NULL.equals(value)) {
            return null;
        }
        FieldType type = field.getFieldType();
        // A single reference accepts {"id": 5} or "5", and both give Long 5; an empty string gives
        // null. Collection references go on to the type switch.
        if (field.getRefEntityName() != null && !field.isCollection()) {
            if (value instanceof JSONObject) {
                Object id = ((JSONObject) value).opt("id");
                return id == null ? null : Long.valueOf(id.toString());
            }
            String s = value.toString();
            return s.isEmpty() ? null : Long.valueOf(s);
        }
        if (type == null) {
            return value;
        }
        switch (type) {
            case TIMEDIFF:
                if (value instanceof JSONObject && !((JSONObject) value).has("value")) {
                    // A duration given in parts: {"days":..,"hours":..,"minutes":..} in milliseconds.
                    JSONObject d = (JSONObject) value;
                    // Missing parts count as zero. {"days":1,"hours":2,"minutes":30} gives
                    // (26*60+30)*60000 = 95400000 ms.
                    return ((d.optLong("days") * 24 + d.optLong("hours")) * 60 + d.optLong("minutes")) * 60000L;
                }
                // fall through: a plain value in milliseconds
            case LONG:
            case DATE:
            case DATETIME: {
                // Accepts {"value": ms} or a plain number; an empty or missing value gives null,
                // and non-numeric text throws NumberFormatException.
                Object v = value instanceof JSONObject ? ((JSONObject) value).opt("value") : value;
                if (v == null || v.toString().isEmpty()) {
                    return null;
                }
                return Long.valueOf(v.toString());
            }
            case INTEGER:
                // Integer.valueOf and Double.valueOf throw NumberFormatException on bad text.
                // Boolean.valueOf gives false for anything other than "true", ignoring case.
                return Integer.valueOf(value.toString());
            case DOUBLE:
                return Double.valueOf(value.toString());
            case BOOLEAN:
                return Boolean.valueOf(value.toString());
            case STRING:
            case HTML:
                return value instanceof JSONObject || value instanceof org.json.JSONArray ? value.toString() : value.toString();
            default:
                return value;
        }
    }
}
