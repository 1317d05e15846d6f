/*
 * Processes a record's role associations, each a JSON object with a role under roleKey and
 * optionally an id. handleRoleAssociationInput changes the input array in place: it fills in ids
 * and, in bulk edits, appends stored associations. roleId is the single way roles in both arrays
 * are compared.
 */
package com.calvodex.sdpod.v3api.utils;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

import com.calvodex.sdpod.v3api.SDPAPIException;

/**
 * Checks and completes the role associations given for a record (each role with its users).
 */
public class RoleAssociationUtil
{
    private static final RoleAssociationUtil INSTANCE = new RoleAssociationUtil();

    public static RoleAssociationUtil getInstance()
    {
        return INSTANCE;
    }

    /**
     * Each role may be given once (4001 otherwise); an input association without an id takes the
     * id of the stored association of the same role, so that it is changed rather than added again.
     * In a bulk edit the stored associations that the input leaves out are kept.
     */
    public void handleRoleAssociationInput(JSONArray oldAssociations, JSONArray inputAssociations, boolean isBulkOperation, String roleKey) throws Exception
    {
        // Roles seen so far in the input, as the strings that roleId returns.
        Set<String> roles = new HashSet<>();
        for (int i = 0; i < inputAssociations.length(); i++) {
            JSONObject assoc = inputAssociations.getJSONObject(i);
            String role = roleId(assoc, roleKey);
            // Associations without a role skip the duplicate check and never take an old id.
            if (role != null && !roles.add(role)) {
                throw new SDPAPIException(4001, roleKey);
            }
            if (!assoc.has("id") && oldAssociations != null) {
                // The search does not stop at the first match, so when several stored associations
                // share the role, the last one's id is taken. For example, an input of {role: {id:
                // 3}} with a stored {id: 10, role: {id: 3}} gets id 10.
                for (int j = 0; j < oldAssociations.length(); j++) {
                    JSONObject old = oldAssociations.getJSONObject(j);
                    if (role != null && role.equals(roleId(old, roleKey)) && old.has("id")) {
                        assoc.put("id", old.get("id"));
                    }
                }
            }
        }
        if (isBulkOperation && oldAssociations != null) {
            for (int j = 0; j < oldAssociations.length(); j++) {
                JSONObject old = oldAssociations.getJSONObject(j);
                String role = roleId(old, roleKey);
                if (role != null && !roles.contains(role)) {
                    // Appends to the caller's array. With stored roles 3 and 4 and an input
                    // holding role 3 only, the stored role-4 association is added.
                    inputAssociations.put(old);
                }
            }
        }
    }

    private static String roleId(JSONObject assoc, String roleKey)
    {
        Object r = assoc.opt(roleKey);
        if (r instanceof JSONObject) {
            JSONObject o = (JSONObject) r;
            // A role object is identified by its id, or by its name if it has no id. A plain value
            // is used as its text, and a missing value or JSON null gives null.
            return o.has("id") ? o.get("id").toString() : o.optString("name", null);
        }
        return r == null || JSONObject.NULL.equals(r) ? null : r.toString();
    }
}
