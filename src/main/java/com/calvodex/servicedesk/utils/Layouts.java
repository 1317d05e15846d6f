/*
 * A null array gives an empty list. Every element must be a JSON object, or getJSONObject throws.
 */
package com.calvodex.servicedesk.utils;

import java.util.ArrayList;
import org.json.JSONArray;

/**
 * The layouts of a template, in order.
 */
public class Layouts extends ArrayList<Layout>
{
    private static final long serialVersionUID = 1L;

    /** Reads each layout of the array. */
    public static Layouts parse(JSONArray layouts)
    {
        Layouts list = new Layouts();
        for (int i = 0; layouts != null && i < layouts.length(); i++) {
            list.add(Layout.parse(layouts.getJSONObject(i)));
        }
        return list;
    }
}
