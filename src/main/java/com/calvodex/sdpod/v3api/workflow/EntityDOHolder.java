/*
 * Supplies rule variables with values from an entity's JSON state before and after an operation.
 * getValue picks the old or new object by the variable's prefix, strips that prefix and hands the
 * rest to readPath, which walks the dotted path; the result is always wrapped in a BaseType. Both
 * JSON objects can be replaced through the setters, so a later getValue reads whatever state was
 * set last.
 */
package com.calvodex.sdpod.v3api.workflow;

import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.rule.BaseType;
import com.calvodex.sdpod.v3api.rule.Variable;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The values a rule is evaluated against: an entity's state before and after an operation. A
 * variable "old.x" reads the earlier state, "new.x" or a plain "x" the current one; dots walk into
 * nested objects ("status.name", "udf_fields.udf_sline_1").
 */
public class EntityDOHolder {

    protected final Entity entity;
    protected JSONObject oldEntityObject;
    protected JSONObject newEntityObject;

    public EntityDOHolder(Entity entity, JSONObject oldEntityObject, JSONObject newEntityObject) {
        this.entity = entity;
        this.oldEntityObject = oldEntityObject;
        this.newEntityObject = newEntityObject;
    }

    public Entity getEntity() {
        return entity;
    }

    public JSONObject getOldEntityObject() {
        return oldEntityObject;
    }

    public JSONObject getNewEntityObject() {
        return newEntityObject;
    }

    public void setOldEntityObject(JSONObject oldEntityObject) {
        this.oldEntityObject = oldEntityObject;
    }

    public void setNewEntityObject(JSONObject newEntityObject) {
        this.newEntityObject = newEntityObject;
    }

    /**
     * The value of the variable, wrapped; the wrapped value is null when the path is missing.
     */
    public Object getValue(Variable variable) throws Exception {
        String name = variable.getName();
        // A name with no prefix, such as "priority", reads the new object just as "new.priority"
        // does.
        JSONObject source = newEntityObject;
        if (name.startsWith("old.")) {
            source = oldEntityObject;
            // substring(4) drops "old.", so "old.status.name" becomes "status.name".
            name = name.substring(4);
        } else if (name.startsWith("new.")) {
            name = name.substring(4);
        }
        return new BaseType(readPath(source, name));
    }

    /**
     * Walks a dotted path through objects; through an array it gathers the values of all items.
     */
    protected static Object readPath(Object source, String path) {
        // Java null and JSONObject.NULL both count as missing, so a null old object gives null for
        // every "old." variable.
        if (source == null || JSONObject.NULL.equals(source)) {
            return null;
        }
        if (path.isEmpty()) {
            return source;
        }
        // Example: source [{"name":"a"},{"name":"b"}] with path "name" gives ["a","b"]; items
        // missing the path are dropped, and array results are flattened one level into the result.
        if (source instanceof JSONArray) {
            JSONArray result = new JSONArray();
            for (Object item : (JSONArray) source) {
                Object v = readPath(item, path);
                if (v instanceof JSONArray) {
                    ((JSONArray) v).forEach(result::put);
                } else if (v != null) {
                    result.put(v);
                }
            }
            return result;
        }
        if (!(source instanceof JSONObject)) {
            return null;
        }
        JSONObject obj = (JSONObject) source;
        // The whole remaining path is tried as a key before splitting, so a key that itself
        // contains a dot wins over walking its parts.
        if (obj.has(path)) {
            Object v = obj.opt(path);
            return JSONObject.NULL.equals(v) ? null : v;
        }
        int dot = path.indexOf('.');
        if (dot < 0) {
            return null;
        }
        // Splits at the first dot: "status.name" reads "status", then "name" inside it.
        return readPath(obj.opt(path.substring(0, dot)), path.substring(dot + 1));
    }
}
