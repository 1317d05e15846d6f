/*
 * Walks a criteria tree recursively and checks it without changing it. Arrays are walked element
 * by element, each object must be either a group or a complete condition, and the same object is
 * returned.
 */
package com.calvodex.sdpod.v3api.utils;

import org.json.JSONArray;
import org.json.JSONObject;

import com.calvodex.sdpod.v3api.SDPAPIException;

/**
 * Criteria of field and form rules as workflows use them: each condition names a field and a
 * condition, and a group holds its conditions under "children".
 */
public class FieldFormRulesUtilForWF
{
    private FieldFormRulesUtilForWF()
    {
    }

    /** The criteria with every condition checked (field and condition given); throws 4001 on a malformed one. */
    public static Object getModifiedCriteria(Object criteria) throws Exception
    {
        if (criteria instanceof JSONArray) {
            JSONArray arr = (JSONArray) criteria;
            for (int i = 0; i < arr.length(); i++) {
                getModifiedCriteria(arr.get(i));
            }
        } else if (criteria instanceof JSONObject) {
            JSONObject c = (JSONObject) criteria;
            // A group needs only children. For example, {"field":"x"} without a condition throws
            // 4001, while {"children":[...]} passes and its children are then checked in turn.
            if (!c.has("children") && (!c.has("field") || !c.has("condition"))) {
                throw new SDPAPIException(4001, "criteria");
            }
            if (c.has("children")) {
                getModifiedCriteria(c.get("children"));
            }
        } else if (criteria != null) {
            // Null passes as an absent criteria, but a string, a number or JSONObject.NULL
            // anywhere in the tree throws 4001.
            throw new SDPAPIException(4001, "criteria");
        }
        return criteria;
    }
}
