/*
 * Turns a layout JSON into a JSONObject copy plus a flat list of LayoutField wrappers. The list
 * collects the fields section by section, in the order they appear. Lookups by name scan that
 * list.
 */
package com.calvodex.servicedesk.utils;

import java.util.ArrayList;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A template layout: a named JSON object whose sections each list fields ({"name", "sections": [{"fields": [...]}]}).
 */
public class Layout extends JSONObject
{
    private final List<LayoutField> fields = new ArrayList<>();

    private Layout(JSONObject json)
    {
        // Copies each top-level key by reference; the values are not deep-copied. getNames returns
        // null for an empty object, so an empty array is passed instead.
        super(json, JSONObject.getNames(json) == null ? new String[0] : JSONObject.getNames(json));
        JSONArray sections = optJSONArray("sections");
        // A missing sections or fields array leaves the list empty. An entry that is not an object
        // makes getJSONObject throw.
        for (int s = 0; sections != null && s < sections.length(); s++) {
            JSONArray sectionFields = sections.getJSONObject(s).optJSONArray("fields");
            for (int f = 0; sectionFields != null && f < sectionFields.length(); f++) {
                fields.add(new LayoutField(sectionFields.getJSONObject(f)));
            }
        }
    }

    /** Reads a layout from its JSON; the fields share the JSON objects of the given layout. */
    public static Layout parse(JSONObject json)
    {
        return new Layout(json);
    }

    public String getName()
    {
        return optString("name", null);
    }

    /** All fields of all sections, in order. */
    public List<LayoutField> getFields()
    {
        // The list itself is returned, not a copy, so changes a caller makes are seen by getField.
        return fields;
    }

    /** The field with that name, or null. */
    public LayoutField getField(String name)
    {
        // The first field with the name wins. The name must not be null, since equals is called on
        // it.
        for (LayoutField field : fields) {
            if (name.equals(field.getName())) {
                return field;
            }
        }
        return null;
    }
}
