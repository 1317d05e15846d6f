/*
 * Wraps the request of one v3 API call and hands its parts to handlers on demand: the entity's
 * JSON as beans, the ids addressed, the list_info, the include names and the HTTP parameters. The
 * constructors only store the raw JSON or array and, for JSON input, parse list_info. Beans are
 * built lazily and cached in currentBean and beanArray, so later reads return the same objects,
 * and the setters can replace them. The trackInputKeys flag is passed to every bean built here.
 */
package com.calvodex.sdpod.v3api;

import org.json.JSONArray;
import org.json.JSONObject;

import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;

/**
 * The input of a v3 API call: the input_data JSON (for add and edit the entity's JSON is under
 * the entity name), the entity, the id(s) addressed and, for a list, its list_info.
 */
public class InputData
{
    private JSONObject inputJSON;
    private JSONArray inputArray;
    private Entity entity;
    private Long entityId;
    private Long[] entityIds;
    /**
     * Given to each bean built here through trackUserGivenJSONKeys; the custom-operation factory
     * passes false.
     */
    private boolean trackInputKeys = true;
    private boolean customOperation;
    private EntityBeanObject currentBean;
    private EntityBeanObject[] beanArray;
    public ListInfo listInfoObj;
    public boolean includeInactiveValue;
    /**
     * Starts as an empty map rather than null, so getInclude reads it without a check; setParams
     * also keeps it non-null.
     */
    private java.util.Map<String, String[]> params = new java.util.HashMap<>();

    public InputData(JSONObject input, Entity entity, Long entityId)
    {
        this(input, entity, entityId, true);
    }

    public InputData(JSONObject input, Entity entity, Long entityId, boolean trackInputKeys)
    {
        this.inputJSON = input;
        this.entity = entity;
        this.entityId = entityId;
        this.trackInputKeys = trackInputKeys;
        readListInfo();
    }

    public InputData(JSONObject input, Entity entity, Long[] entityIds, boolean trackInputKeys)
    {
        // A single id is also stored as entityId. For example, {5} gives entityId 5, while {5, 6}
        // or an empty array leave entityId null and only entityIds holds the ids.
        this(input, entity, entityIds != null && entityIds.length == 1 ? entityIds[0] : null, trackInputKeys);
        this.entityIds = entityIds;
    }


    /** An empty input on the entity. */
    public InputData(Entity entity)
    {
        this.entity = entity;
        // The list info is built from a null JSON, which ListInfo turns into its defaults: start
        // index 1 and 10 rows.
        this.listInfoObj = new ListInfo((JSONObject) null);
    }

    /**
     * Unlike the JSON constructors, this one does not read list_info, so listInfoObj stays null
     * until getListInfo creates a default.
     */
    public InputData(JSONArray input, Entity entity, Long[] entityIds, boolean trackInputKeys)
    {
        this.inputArray = input;
        this.entity = entity;
        this.entityIds = entityIds;
        this.entityId = entityIds != null && entityIds.length == 1 ? entityIds[0] : null;
        this.trackInputKeys = trackInputKeys;
    }

    /** A bulk input: the entity's JSON items, for the ids given. */
    public InputData(JSONArray input, Entity entity, Long[] entityIds)
    {
        this(input, entity, entityIds, true);
    }

    /** Input of a list call with a list info already built. */
    public InputData(Entity entity, ListInfo listInfo)
    {
        this.entity = entity;
        this.listInfoObj = listInfo;
    }

    /** Input of a list call: the list_info JSON (or an object holding it). */
    public InputData(Entity entity, JSONObject listInfo) throws SDPAPIException
    {
        this.entity = entity;
        this.inputJSON = listInfo;
        readListInfo();
        // When the JSON has no list_info object, the JSON itself is taken as the list info.
        if (listInfoObj == null) {
            listInfoObj = new ListInfo(listInfo);
        }
    }

    /** Input of a custom operation: the JSON is kept as given, not read as the entity's JSON. */
    public static InputData getInputDataForCustomOperation(JSONObject input, Entity entity, Long entityId)
    {
        InputData data = new InputData(input, entity, entityId, false);
        // This flag lets readCurrentBeanObject build a bean even when there is no input JSON,
        // starting from an empty object.
        data.customOperation = true;
        return data;
    }

    private void readListInfo()
    {
        // Only a list_info given as a JSON object is read; any other value leaves listInfoObj as
        // it was.
        if (inputJSON != null && inputJSON.optJSONObject("list_info") != null) {
            listInfoObj = new ListInfo(inputJSON.getJSONObject("list_info"));
        }
    }

    public JSONObject getInputJSON()
    {
        return inputJSON;
    }

    public JSONArray getInputArray()
    {
        return inputArray;
    }

    public Entity getEntity()
    {
        return entity;
    }

    public Long getEntityId()
    {
        return entityId;
    }

    public void setEntityId(Long entityId)
    {
        this.entityId = entityId;
    }

    public Long[] getEntityIDs()
    {
        if (entityIds != null) {
            return entityIds;
        }
        return entityId == null ? null : new Long[] { entityId };
    }

    public void setEntityIDs(Long[] ids)
    {
        this.entityIds = ids;
    }

    public boolean isCustomOperation()
    {
        return customOperation;
    }

    public ListInfo getListInfo()
    {
        // Creates a default list info lazily and keeps it, so callers never get null and later
        // calls share the same object.
        if (listInfoObj == null) {
            listInfoObj = new ListInfo();
        }
        return listInfoObj;
    }

    /** The "for" context of the input ("workflow", "lifecycle"...), given with metainfo and allowed-values calls. */
    public String getContextParam()
    {
        return inputJSON == null ? null : inputJSON.optString("for", null);
    }

    /** The key of the entity's JSON in the input: the entity's name, else the name of an entity it extends (note for request_note). */
    private String getInputKey()
    {
        if (inputJSON == null) {
            return null;
        }
        // Walks from the entity up its chain of base entities, trying the name and then the JSON
        // name at each level. The first key whose value is a JSON object wins, and the walk stops
        // when there is no base entity name or the lookup gives null.
        for (Entity e = entity; e != null; e = e.getBaseEntityName() == null ? null : Entity.getByName(e.getBaseEntityName())) {
            if (inputJSON.optJSONObject(e.getName()) != null) {
                return e.getName();
            }
            if (inputJSON.optJSONObject(e.getJSONName()) != null) {
                return e.getJSONName();
            }
        }
        return null;
    }

    /** The entity's JSON in the input (under the entity name, or the input itself when not wrapped). */
    public EntityBeanObject getBeanObjectInInput() throws Exception
    {
        // Unlike getCurrentBeanObject, this builds a fresh bean on every call and never caches it.
        // When no entity key is found, the whole input is copied, including list_info.
        if (inputJSON == null) {
            return null;
        }
        String key = getInputKey();
        JSONObject inner = key == null ? null : inputJSON.optJSONObject(key);
        EntityBeanObject bean = EntityBeanObject.getNewBeanObject(entity);
        bean.trackUserGivenJSONKeys(trackInputKeys);
        JSONObject src = inner != null ? inner : inputJSON;
        for (String k : src.keySet()) {
            bean.put(k, src.get(k));
        }
        bean.markUserGivenKeys();
        return bean;
    }

    /** The entity's JSON in the input (under the entity name, or the input itself when not wrapped) as a bean that tracks the keys the user gave. */
    public EntityBeanObject getCurrentBeanObject()
    {
        try {
            return readCurrentBeanObject();
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalArgumentException("input_data cannot be read as " + (entity == null ? "the entity" : entity.getName()), e);
        }
    }

    private EntityBeanObject readCurrentBeanObject() throws Exception
    {
        String key = getInputKey();
        // The bean is built once, and only when none is cached, there is input JSON or a custom
        // operation, and either the entity key was found or no list info was parsed. So a list
        // call's JSON that has list_info but no entity key returns null rather than a bean made of
        // list_info.
        if (currentBean == null && (inputJSON != null || customOperation) && (key != null || listInfoObj == null)) {
            currentBean = EntityBeanObject.getNewBeanObject(entity);
            currentBean.trackUserGivenJSONKeys(trackInputKeys);
            // Takes the object under the key; otherwise the whole input; otherwise, for a custom
            // operation with no JSON, an empty object.
            JSONObject in = key != null ? inputJSON.getJSONObject(key) : inputJSON != null ? inputJSON : new JSONObject();
            for (String k : in.keySet()) {
                currentBean.put(k, in.get(k));
            }
            currentBean.markUserGivenKeys();
        }
        return currentBean;
    }

    public void setCurrentBeanObject(EntityBeanObject bean)
    {
        this.currentBean = bean;
    }

    /** The HTTP parameters of the call (empty for calls made by code). */
    public java.util.Map<String, String[]> getParams()
    {
        return params;
    }

    public void setParams(java.util.Map<String, String[]> params)
    {
        // Null is replaced by an empty map so that getInclude never reads a null map.
        this.params = params == null ? new java.util.HashMap<>() : params;
    }

    /** The id of the entity the call is on (the first of the ids). */
    public Long getCurrentEntityID()
    {
        Long[] ids = getEntityIDs();
        // Falls back to entityId through getEntityIDs; a null or empty ids array gives null.
        return ids == null || ids.length == 0 ? null : ids[0];
    }

    /** The names given in the "include" parameter (comma separated) or input key. */
    public java.util.List<String> getInclude()
    {
        String inc = null;
        // The include HTTP parameter comes first, then a string under include in the input, then
        // an array under include. For example, {"include": ["a", "b"]} joins to "a","b", and
        // removing the quotes leaves a,b, which gives [a, b].
        if (params.get("include") != null && params.get("include").length > 0) {
            inc = params.get("include")[0];
        } else if (inputJSON != null && inputJSON.opt("include") instanceof String) {
            inc = inputJSON.getString("include");
        } else if (inputJSON != null && inputJSON.opt("include") instanceof org.json.JSONArray) {
            inc = inputJSON.getJSONArray("include").join(",").replace("\"", "");
        }
        if (inc == null) {
            return null;
        }
        java.util.List<String> list = new java.util.ArrayList<>();
        // Pieces are trimmed and blank ones dropped, so " a, ,b " gives [a, b]; an include made
        // only of commas gives an empty list, not null.
        for (String s : inc.split(",")) {
            if (!s.trim().isEmpty()) {
                list.add(s.trim());
            }
        }
        return list;
    }

    public boolean isKeyInInclude(String key)
    {
        java.util.List<String> inc = getInclude();
        // Returns false when no include was given at all; the match uses equals, so it is exact
        // and case-sensitive.
        return inc != null && inc.contains(key);
    }

    /** The list_info JSON given in the input, or null. */
    public JSONObject getListInfoJSON()
    {
        return inputJSON == null ? null : inputJSON.optJSONObject("list_info");
    }

    public void setListInfo(ListInfo listInfo)
    {
        this.listInfoObj = listInfo;
    }

    public void setEntityBeanObject(EntityBeanObject bean)
    {
        // Sets the same cached bean that setCurrentBeanObject sets, so getCurrentBeanObject
        // returns it from then on.
        this.currentBean = bean;
    }

    /** The entity's JSON items of a bulk input ({entity: [..]} or a JSON array input) as beans, the same beans on each call. */
    public EntityBeanObject[] getBeanObjectArrayInInput()
    {
        try {
            // The array is built once and cached, so changes one reader makes to these beans are
            // seen by later readers.
            if (beanArray == null) {
                beanArray = readBeanObjectArray();
            }
            return beanArray;
        } catch (Exception e) {
            // Any failure while reading, including an item that is not a JSON object, is rethrown
            // as an unchecked IllegalStateException.
            throw new IllegalStateException(e);
        }
    }

    private EntityBeanObject[] readBeanObjectArray() throws Exception
    {
        // A JSON array input takes priority; otherwise the array under the entity's name in the
        // input JSON is used. With no array at all, the result is an empty array, not null.
        JSONArray arr = inputArray;
        if (arr == null && inputJSON != null && entity != null) {
            arr = inputJSON.optJSONArray(entity.getName());
        }
        if (arr == null) {
            return new EntityBeanObject[0];
        }
        EntityBeanObject[] beans = new EntityBeanObject[arr.length()];
        for (int i = 0; i < arr.length(); i++) {
            beans[i] = EntityBeanObject.getNewBeanObject(entity);
            beans[i].trackUserGivenJSONKeys(trackInputKeys);
            JSONObject item = arr.getJSONObject(i);
            for (String k : item.keySet()) {
                beans[i].put(k, item.get(k));
            }
            beans[i].markUserGivenKeys();
        }
        return beans;
    }
}
