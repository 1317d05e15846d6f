/*
 * Compares org.json values through one equality rule, sameValue. Under that rule null and
 * JSONObject.NULL are equal, objects and arrays use similar, and everything else is compared as
 * text. Both diff methods and both equality checks build on it. The object diff recurses into
 * nested objects and returns parallel "old" and "new" objects. createJSONFile writes a payload
 * below the server root and returns its absolute path.
 */
package com.calvodex.servicedesk.utils;

import com.adventnet.servicedesk.server.utils.SDDataManager;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * JSON helpers: differences between objects and arrays, equality of values, and job payload files.
 */
public class JSONUtil
{
    private static Logger logger = Logger.getLogger(JSONUtil.class.getName());
    private static JSONUtil jsonUtil = null;

    public static synchronized JSONUtil getInstance()
    {
        if (jsonUtil == null) {
            jsonUtil = new JSONUtil();
        }
        return jsonUtil;
    }

    /** Whether the text is a JSON object. */
    public static boolean isJSONObjectString(String value)
    {
        // A cheap prefix check avoids parsing text that cannot be an object; leading whitespace is
        // allowed.
        if (value == null || !value.trim().startsWith("{")) {
            return false;
        }
        try {
            new JSONObject(value);
            return true;
        }
        catch (Exception e) {
            return false;
        }
    }

    /**
     * Scalars are compared by toString, so 1 and "1" count as equal while 1 and 1.0 do not ("1"
     * against "1.0").
     */
    private static boolean sameValue(Object a, Object b)
    {
        if (a == null || a == JSONObject.NULL) {
            return b == null || b == JSONObject.NULL;
        }
        if (b == null || b == JSONObject.NULL) {
            return false;
        }
        if (a instanceof JSONObject && b instanceof JSONObject) {
            return ((JSONObject) a).similar(b);
        }
        if (a instanceof JSONArray && b instanceof JSONArray) {
            return ((JSONArray) a).similar(b);
        }
        return Objects.equals(a.toString(), b.toString());
    }

    /** Whether the two objects hold the same value under the key (both missing counts as the same). */
    public boolean jsonObjectEquals(JSONObject a, JSONObject b, String key, Object unused)
    {
        if (a == null || b == null) {
            // Both null gives true; exactly one null gives false.
            return a == b;
        }
        // opt returns null for a missing key, and sameValue treats that as equal to
        // JSONObject.NULL.
        return sameValue(a.opt(key), b.opt(key));
    }

    /** Whether the two arrays hold the same values, in any order. */
    public boolean jsonArrayEquals(JSONArray a, JSONArray b)
    {
        if (a == null || b == null) {
            return a == b;
        }
        if (a.length() != b.length()) {
            return false;
        }
        // Marks which elements of b are already matched, so duplicates must match one for one. For
        // example, [1,1,2] against [1,2,2] fails when the second 1 finds no unused 1.
        boolean[] used = new boolean[b.length()];
        for (int i = 0; i < a.length(); i++) {
            boolean found = false;
            // Each element of a takes the first unused equal element of b, which makes the
            // comparison quadratic in length. Nested arrays are still compared in order by
            // similar.
            for (int j = 0; j < b.length() && !found; j++) {
                if (!used[j] && sameValue(a.opt(i), b.opt(j))) {
                    used[j] = true;
                    found = true;
                }
            }
            if (!found) {
                return false;
            }
        }
        return true;
    }

    /** The keys whose values differ: {"old": their old values, "new": their new values}. */
    public JSONObject findDiffJSONObject(JSONObject oldJSON, JSONObject newJSON)
    {
        return findDiffJSONObject(oldJSON, newJSON, null);
    }

    /**
     * The keys whose values differ: {"old": their old values, "new": their new values}. With a compare key,
     * nested objects count as the same when they hold the same value under that key.
     */
    public JSONObject findDiffJSONObject(JSONObject oldJSON, JSONObject newJSON, String compareKey)
    {
        JSONObject oldDiff = new JSONObject();
        JSONObject newDiff = new JSONObject();
        // A null side is treated as an empty object, so every key of the other side is reported.
        JSONObject oldObj = oldJSON == null ? new JSONObject() : oldJSON;
        JSONObject newObj = newJSON == null ? new JSONObject() : newJSON;
        for (String key : newObj.keySet()) {
            Object newValue = newObj.get(key);
            Object oldValue = oldObj.opt(key);
            if (!differs(oldValue, newValue, compareKey)) {
                continue;
            }
            // When both sides are objects, the method recurses so that only the inner keys that
            // changed appear, nested under the key.
            if (newValue instanceof JSONObject && oldValue instanceof JSONObject) {
                JSONObject nested = findDiffJSONObject((JSONObject) oldValue, (JSONObject) newValue, compareKey);
                oldDiff.put(key, nested.getJSONObject("old"));
                newDiff.put(key, nested.getJSONObject("new"));
            }
            else {
                // A key missing from the old object is recorded as null. For example, old {} and
                // new {"a":1} give {"old":{"a":null},"new":{"a":1}}.
                oldDiff.put(key, oldValue == null ? JSONObject.NULL : oldValue);
                newDiff.put(key, newValue);
            }
        }
        // Keys present only in the old object are reported with null as their new value. A key set
        // to JSONObject.NULL in the new object and absent from the old one is not reported.
        for (String key : oldObj.keySet()) {
            if (!newObj.has(key)) {
                oldDiff.put(key, oldObj.get(key));
                newDiff.put(key, JSONObject.NULL);
            }
        }
        return new JSONObject().put("old", oldDiff).put("new", newDiff);
    }

    private boolean differs(Object oldValue, Object newValue, String compareKey)
    {
        // The compare key applies only when both values are objects and at least one of them has
        // the key. For example, with key "id", {"id":5,"name":"x"} and {"id":5,"name":"y"} count
        // as unchanged and are skipped.
        if (compareKey != null && oldValue instanceof JSONObject && newValue instanceof JSONObject
                && (((JSONObject) oldValue).has(compareKey) || ((JSONObject) newValue).has(compareKey))) {
            return !sameValue(((JSONObject) oldValue).opt(compareKey), ((JSONObject) newValue).opt(compareKey));
        }
        return !sameValue(oldValue, newValue);
    }

    /**
     * Compares two arrays of objects by the key: "common" holds the elements of the first array that the
     * second also has, "added" those only in the second, "deleted" those only in the first.
     */
    public HashMap<String, JSONArray> findDiffJSONArray(JSONArray first, JSONArray second, String key, boolean unused)
    {
        JSONArray common = new JSONArray();
        JSONArray added = new JSONArray();
        JSONArray deleted = new JSONArray();
        // A null array is treated as empty, so every element of the other array is added or
        // deleted.
        JSONArray a = first == null ? new JSONArray() : first;
        JSONArray b = second == null ? new JSONArray() : second;
        for (int i = 0; i < a.length(); i++) {
            (indexOf(b, a.get(i), key) >= 0 ? common : deleted).put(a.get(i));
        }
        // Unlike jsonArrayEquals, matches are not used up. For example, [{id:1},{id:1}] against
        // [{id:1}] puts both elements in common.
        for (int j = 0; j < b.length(); j++) {
            if (indexOf(a, b.get(j), key) < 0) {
                added.put(b.get(j));
            }
        }
        HashMap<String, JSONArray> map = new HashMap<>();
        map.put("common", common);
        map.put("added", added);
        map.put("deleted", deleted);
        return map;
    }

    private static int indexOf(JSONArray array, Object element, String key)
    {
        // Without a key, or for elements that are not objects, the whole element is compared. Two
        // objects that both lack the key match each other, because both sides give null.
        Object value = element instanceof JSONObject && key != null ? ((JSONObject) element).opt(key) : element;
        for (int i = 0; i < array.length(); i++) {
            Object other = array.get(i);
            Object otherValue = other instanceof JSONObject && key != null ? ((JSONObject) other).opt(key) : other;
            if (sameValue(value, otherValue)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Writes a large action payload to a file (INPUT_DATA with entity_data, entity_diff_data, old_data and the
     * properties) below the server root, and returns the file's path.
     */
    public String createJSONFile(String entityId, JSONObject entityJSON, JSONObject diffJSON, JSONObject oldDataJSON, Map additionalProps) throws Exception
    {
        // org.json's put with a null value removes the key, so a null entity, diff or old-data
        // object is left out of the payload.
        JSONObject input = new JSONObject().put("entity_data", entityJSON).put("entity_diff_data", diffJSON).put("old_data", oldDataJSON);
        if (additionalProps != null) {
            JSONObject props = new JSONObject();
            for (Object key : additionalProps.keySet()) {
                props.put(String.valueOf(key), additionalProps.get(key));
            }
            input.put("props", props);
        }
        File dir = new File(new File(SDDataManager.getInstance().getRootDir()), "integration" + File.separator + "json_files");
        // The result of mkdirs is ignored. If the folder cannot be created, the write below
        // throws.
        dir.mkdirs();
        // The nanoTime suffix keeps repeated payloads for the same entity in separate files.
        // entityId is used in the name exactly as given.
        File file = new File(dir, entityId + "_" + System.nanoTime() + ".json");
        Files.write(file.toPath(), new JSONObject().put("INPUT_DATA", input).toString().getBytes(StandardCharsets.UTF_8));
        logger.log(Level.FINE, "Payload of {0} written to {1}", new Object[] { entityId, file });
        return file.getAbsolutePath();
    }
}
