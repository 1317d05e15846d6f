/*
 * Enumerates the field value types, each with the lowercase string the metadata uses for it, and
 * converts between that string and the constant. Two instance methods turn stored values into
 * output forms: getValueToDisplay builds the JSON shape used to display dates and durations, and
 * getTextFormattedValueForHistoryOrMail flattens multi-select arrays into text. Values of other
 * types pass through unchanged.
 */
package com.calvodex.sdpod.v3api.entity;

import com.calvodex.sdpod.v3api.bean.EntityBeanObject;

/**
 * Value types of v3 API entity fields, as named in the entity metadata ("string", "long", "datetime"...).
 */
public enum FieldType
{
    STRING("string"), LONG("long"), INTEGER("integer"), DOUBLE("double"), BOOLEAN("boolean"), DATE("date"),
    DATETIME("datetime"), HTML("html"), TIMEDIFF("timediff"), MULTI_SELECT("multi_select"), REFERED_FIELD("refered_field"),
    CRITERIA("criteria"), REFERENCE("reference"), JSON("json"), COLLECTION("collection");

    private final String typeAsStr;

    FieldType(String typeAsStr)
    {
        this.typeAsStr = typeAsStr;
    }

    public String getTypeAsStr()
    {
        return typeAsStr;
    }

    public static FieldType getFieldType(String type)
    {
        if (type == null) {
            return null;
        }
        for (FieldType ft : values()) {
            // Matches either the metadata string or the constant name, ignoring case, so both
            // "multi_select" and "MULTI_SELECT" match. An unknown name gives null, which Field
            // turns into REFERENCE or STRING.
            if (ft.typeAsStr.equalsIgnoreCase(type) || ft.name().equalsIgnoreCase(type)) {
                return ft;
            }
        }
        return null;
    }

    public static boolean isDate(FieldType type)
    {
        return type == DATE || type == DATETIME;
    }

    public static boolean isReference(FieldType type)
    {
        return type == REFERENCE || type == REFERED_FIELD;
    }

    /**
     * The display form of a value of this type: a date/time value as {"value": ms, "display_value": text},
     * a time difference in milliseconds as {"value": ms, "hours": h, "minutes": m}; a value already in
     * that form stays as it is.
     */
    public Object getValueToDisplay(Object value, Field field)
    {
        // A value that is already a JSONObject is returned as it is, so it is not converted a
        // second time.
        if (value == null || value instanceof org.json.JSONObject) {
            return value;
        }
        switch (this) {
            case TIMEDIFF: {
                // Long.parseLong throws NumberFormatException for text that is not a whole number.
                long ms = Long.parseLong(value.toString());
                EntityBeanObject json = new EntityBeanObject();
                json.put("value", String.valueOf(ms));
                // For 5400000 ms this gives hours 1 and minutes 30. Minutes are the remainder
                // after whole hours, so the value is always below 60.
                json.put("hours", String.valueOf(ms / 3600000L));
                json.put("minutes", String.valueOf((ms % 3600000L) / 60000L));
                return json;
            }
            case DATE:
            case DATETIME: {
                long ms = value instanceof java.util.Date ? ((java.util.Date) value).getTime() : Long.parseLong(value.toString());
                EntityBeanObject json = new EntityBeanObject();
                json.put("value", String.valueOf(ms));
                // A new formatter is made on each call, so no SimpleDateFormat instance is shared
                // between threads. No time zone is set, so the text uses the JVM default zone.
                java.text.SimpleDateFormat fmt = new java.text.SimpleDateFormat(this == DATE ? "MMM d, yyyy" : "MMM d, yyyy hh:mm a", java.util.Locale.ENGLISH);
                json.put("display_value", fmt.format(new java.util.Date(ms)));
                return json;
            }
            default:
                return value;
        }
    }

    /** A stored value as plain text for history and mails: a multi-select's JSON array as its items joined by commas. */
    public Object getTextFormattedValueForHistoryOrMail(String value, Field field)
    {
        if (value == null) {
            // A null value becomes an empty string, never null.
            return "";
        }
        // ["High","Low"] gives "High, Low"; a value that does not start with "[" is returned
        // unchanged.
        if (this == MULTI_SELECT && value.trim().startsWith("[")) {
            org.json.JSONArray arr = new org.json.JSONArray(value);
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < arr.length(); i++) {
                if (i > 0) {
                    sb.append(", ");
                }
                sb.append(arr.get(i));
            }
            return sb.toString();
        }
        return value;
    }
}
