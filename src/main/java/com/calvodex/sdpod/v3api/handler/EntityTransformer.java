/*
 * Shapes entity JSON for responses. transformEntityJSON walks each key of the bean that names a
 * field, removes internal fields and those outside a list's selection, and sends the rest through
 * getTransformedValue, putInJSONObject and putInJSONArray, which subclasses override. A reference
 * is reduced to its id before the hook, and getTransformedValue expands such ids into partial data
 * from the referred entity's handler. Without a set entity, each bean's own entity name is used.
 */
package com.calvodex.sdpod.v3api.handler;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.entity.FieldType;
import com.calvodex.sdpod.v3api.entity.FieldTypes;

/**
 * Turns an entity's JSON into its response form: drops internal fields, keeps only the fields a
 * list asked for, and shows dates as {value, display_value}. Entities name a subclass in the
 * metadata to add their own shaping.
 */
public class EntityTransformer
{
    protected Entity entity;

    public EntityTransformer()
    {
    }

    public EntityTransformer(Entity entity)
    {
        this.entity = entity;
    }

    public void setEntity(Entity entity)
    {
        this.entity = entity;
    }

    public Entity getEntity()
    {
        return entity;
    }

    /** Called once before the rows of a list are transformed, with the rows by id. */
    public void initListRendering(APIRequest apiRequest, Map<Long, Object[]> resultObj) throws Exception
    {
    }

    public void transformEntityJSON(EntityBeanObject entityJSON, ListInfo listInfo, Map additionalInfo, NavigationInfo navInfo) throws Exception
    {
        Entity e = entity != null ? entity : Entity.getByName(entityJSON.getEntityOrRelationName());
        if (e == null) {
            return;
        }
        List<String> required = listInfo == null ? null : listInfo.getSelectedFields();
        // The loop runs over a copy of the keys because keys are removed and replaced inside it;
        // keys that name no field are left as they are.
        for (String key : new ArrayList<>(entityJSON.keySet())) {
            Field f = e.getFieldByName(key);
            if (f == null) {
                continue;
            }
            // With a selection, id and identifier fields survive even when not selected. For
            // example, selecting [subject] on a bean with id, subject and status leaves id and
            // subject.
            if (f.isInternal() || (required != null && !required.contains(key) && !"id".equals(key) && !f.isIdentifier())) {
                entityJSON.remove(key);
                continue;
            }
            Object value = entityJSON.opt(key);
            if (JSONObject.NULL.equals(value)) {
                value = null; // transformers test a missing value as null
            }
            // Only array values take this branch; a collection field holding anything else falls
            // to the last branch.
            if (f.isCollection() && value instanceof JSONArray) {
                // the hook takes a collection's values as a list (an escalation's transformer drops the empty ones)
                List<Object> items = new ArrayList<>();
                ((JSONArray) value).forEach(items::add);
                putInJSONArray(entityJSON, f, items, listInfo);
            } else if (f.getRefEntity() != null && value instanceof JSONObject && ((JSONObject) value).optString("id").matches("\\d+") && !f.getMetaJSON().optBoolean("load_with_parent")) {
                // a transformer reads a reference as its stored id; an id it leaves as it is keeps the reference's JSON
                // (a record read with this one, "load_with_parent", keeps its own)
                Long id = Long.valueOf(((JSONObject) value).optString("id"));
                Object t = getTransformedValue(f, id, listInfo);
                // a record written with this one ("save_with_parent": a release status's notification template) shows as its entity shows it
                if (t instanceof EntityBeanObject && f.getMetaJSON().optBoolean("save_with_parent") && f.getRefEntity().getTransformer() != null) {
                    f.getRefEntity().getTransformer().transformEntityJSON((EntityBeanObject) t, null, new java.util.HashMap<>(), null);
                }
                // This is an identity comparison: only when the hook returns the same Long
                // instance is the original reference JSON put back.
                putInJSONObject(entityJSON, f, t == id ? value : t, listInfo);
            } else {
                Object t = getTransformedValue(f, value, listInfo);
                // a value already in its JSON form (a statement's position) is left as it is
                if (t != value || !(value instanceof JSONObject || value instanceof JSONArray)) {
                    putInJSONObject(entityJSON, f, t, listInfo);
                }
            }
        }
    }

    public void putInJSONObject(EntityBeanObject entityJSON, Field field, Object value, ListInfo listInfo) throws Exception
    {
        // Null is stored as JSONObject.NULL so the key stays in the response; JSONObject.put with
        // a null value would remove the key.
        entityJSON.put(field.getName(), value == null ? JSONObject.NULL : value);
    }

    public void putInJSONArray(EntityBeanObject entityJSON, Field field, Object value, ListInfo listInfo) throws Exception
    {
        // Null becomes an empty array and a Collection is wrapped; anything else, such as an
        // existing JSONArray, is put as it is.
        entityJSON.put(field.getName(), value == null ? new JSONArray() : value instanceof java.util.Collection ? new JSONArray((java.util.Collection<?>) value) : value);
    }

    public void putRefObjectForListView(EntityBeanObject entityJSON, Field currentField, Entity refEntity, Field fieldInRefEntity, Object value, ListInfo listInfo) throws Exception
    {
        // Fills one sub-field of a reference object and creates the object on first use, so
        // successive calls for id and then name build a single JSON object.
        JSONObject ref = entityJSON.optJSONObject(currentField.getName());
        if (ref == null) {
            ref = new JSONObject();
            entityJSON.put(currentField.getName(), ref);
        }
        ref.put(fieldInRefEntity.getName(), value == null ? JSONObject.NULL : value);
    }

    /**
     * The display form of a stored value: dates become {value, display_value}, the id of a
     * referred record its partial data (the id alone when the record is gone); others stay.
     */
    public Object getTransformedValue(Field field, Object value, ListInfo listInfo) throws Exception
    {
        if (value == null || JSONObject.NULL.equals(value)) {
            return value;
        }
        // Only a scalar that reads as a whole number, negative allowed, is treated as an id: 42 or
        // "42" on a reference field becomes partial data, while a JSON value goes on to the checks
        // below.
        if (field.getRefEntity() != null && !(value instanceof JSONObject) && !(value instanceof JSONArray) && value.toString().matches("-?\\d+")) {
            JSONObject partial = getRefEntityPartialData(field.getRefEntity(), Long.valueOf(value.toString()));
            // A record that is gone still shows as {"id": "<id>"}, with the id as a string.
            return partial != null ? partial : new JSONObject().put("id", value.toString());
        }
        FieldType type = field.getFieldType();
        // Dates and time differences already in JSON form are not converted again.
        if ((FieldType.isDate(type) || type == FieldType.TIMEDIFF) && !(value instanceof JSONObject)) {
            return type.getValueToDisplay(value, field);
        }
        return value;
    }

    public String getTransformedValueForMail(Field field, Object value) throws Exception
    {
        // For mail, a JSON result gives its display_value, then its name; null or JSON null gives
        // an empty string, and anything else its toString.
        Object v = getTransformedValue(field, value, null);
        if (v instanceof JSONObject) {
            JSONObject o = (JSONObject) v;
            if (o.has("display_value")) {
                return o.optString("display_value");
            }
            if (o.has("name")) {
                return o.optString("name");
            }
        }
        return v == null || JSONObject.NULL.equals(v) ? "" : v.toString();
    }

    /** The value to store for an input value of the field. */
    public Object getValueToStore(Field field, Object jsonValue) throws Exception
    {
        return FieldTypes.valueOf(field, jsonValue);
    }

    /** The partial data of a row of another entity; null when it is gone. */
    protected JSONObject getRefEntityPartialData(Entity refEntity, Long id) throws Exception
    {
        com.calvodex.sdpod.v3api.handler.APIHandler h = refEntity == null ? null : refEntity.getHandlerInstance();
        // Only a PreDefaultEntityHandler supplies partial data; any other handler, or a null id,
        // gives null, which getTransformedValue shows as the bare id.
        if (h instanceof com.calvodex.sdpod.v3api.handlerimpl.PreDefaultEntityHandler && id != null) {
            return ((com.calvodex.sdpod.v3api.handlerimpl.PreDefaultEntityHandler) h).getPartialData(refEntity, id);
        }
        return null;
    }
}
