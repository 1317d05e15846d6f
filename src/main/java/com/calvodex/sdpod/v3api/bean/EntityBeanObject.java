/*
 * Wraps an entity's JSON as a JSONObject subclass that knows its entity by name, turns nested
 * reference values into beans of the referred entities and records which keys were put. Key
 * tracking has three stages. While untracked, every present key counts as given. While tracked,
 * put records each key and putInternal does not. Once marked, markUserGivenKeys freezes the given
 * set, so later puts count as changes but not as user input. fillMissingFrom and fillDefaultValues
 * complete a bean without making the filled keys look given. A partial bean loads its full record
 * through the entity's handler when an absent field is read.
 */
package com.calvodex.sdpod.v3api.bean;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;

/**
 * The JSON of one entity as the v3 API pipeline passes it around: a JSONObject that knows its
 * entity, tracks which keys the user gave, can be marked partial (only the reference fields) or
 * read-only, and carries transient values for the call.
 */
public class EntityBeanObject extends JSONObject implements Cloneable
{
    /**
     * Resolved to the Entity on each use by getEntityObj. While it is null, reference conversion,
     * default filling and full loading have no entity to work from and do nothing.
     */
    private String entityName;
    /**
     * Off by default. While off, put records nothing and every present key counts as given.
     */
    private boolean trackKeys;
    /** The keys of the user's input, once the input has been read (see markUserGivenKeys). */
    private List<String> givenKeys;
    /**
     * Keys put while tracking, each recorded once, in the order of their first put.
     */
    private final List<String> trackedKeys = new ArrayList<>();
    private boolean partialObject;
    private boolean readOnly;
    private boolean notFilled;
    /**
     * Navigation chain of the bean's parents, walked by getParentObject.
     */
    private NavigationInfo parentInfo;
    /**
     * Values kept for the call only, never part of the JSON.
     */
    private final Map<String, Object> transientValues = new HashMap<>();
    /**
     * Parent records set by entity name, checked before the navigation chain.
     */
    private final Map<String, Object> parentObjects = new HashMap<>();

    public EntityBeanObject()
    {
        super();
    }

    public EntityBeanObject(String entityName)
    {
        super();
        this.entityName = entityName;
    }

    public EntityBeanObject(JSONObject json)
    {
        super();
        // Copies through JSONObject.put directly, so the values are neither tracked nor turned
        // into beans, and the entity name stays null.
        if (json != null) {
            for (String k : json.keySet()) {
                super.put(k, json.get(k));
            }
        }
    }

    /** A new bean of the entity: of the bean class its metadata names, else a plain EntityBeanObject. */
    public static EntityBeanObject getNewBeanObject(Entity entity) throws Exception
    {
        EntityBeanObject bean = null;
        String cls = entity == null ? null : entity.getBeanClassName();
        if (cls != null) {
            try {
                // The bean class needs a public no-argument constructor. A missing class falls
                // back to a plain bean, while other reflection failures propagate to the caller.
                bean = (EntityBeanObject) Class.forName(cls).getConstructor().newInstance();
            } catch (ClassNotFoundException | NoClassDefFoundError e) {
                bean = null;
            }
        }
        if (bean == null) {
            bean = new EntityBeanObject();
        }
        if (entity != null) {
            // The name is set on whichever bean was made, so its reference fields convert by that
            // entity's metadata.
            bean.entityName = entity.getName();
        }
        return bean;
    }

    public static EntityBeanObject getNewBeanObject(Entity entity, JSONObject json) throws Exception
    {
        EntityBeanObject bean = getNewBeanObject(entity);
        if (json != null) {
            for (String k : json.keySet()) {
                // Copied with putInternal, so the values are not tracked as given, and nested
                // reference objects become beans of the referred entities.
                bean.putInternal(k, json.get(k));
            }
        }
        if (json instanceof EntityBeanObject) {
            // a bean of another entity made from one keeps the keys its user gave (a maintenance read as a request)
            EntityBeanObject from = (EntityBeanObject) json;
            bean.trackKeys = from.trackKeys;
            bean.trackedKeys.addAll(from.trackedKeys);
            bean.givenKeys = from.givenKeys == null ? null : new ArrayList<>(from.givenKeys);
        }
        return bean;
    }

    public String getEntityOrRelationName()
    {
        return entityName;
    }

    public void setEntityOrRelationName(String entityName)
    {
        this.entityName = entityName;
    }

    protected Entity getEntityObj()
    {
        return entityName == null ? null : Entity.getByName(entityName);
    }

    /** Puts the value; a null is kept as JSONObject.NULL (the key stays, as an explicit clear). */
    @Override
    public JSONObject put(String key, Object value)
    {
        // Each key is recorded once, at its first put while tracking; putting it again keeps its
        // place in the list.
        if (trackKeys && !trackedKeys.contains(key)) {
            trackedKeys.add(key);
        }
        // Non-null values go through asBeans, so a plain object given for a reference field is
        // stored as a bean of the referred entity.
        return super.put(key, value == null ? JSONObject.NULL : asBeans(key, value));
    }

    /** The value as a long; an absent or null value reads as 0 (callers test what they read, not its absence). */
    @Override
    public long getLong(String key)
    {
        Object v = opt(key);
        return v == null || JSONObject.NULL.equals(v) ? 0L : super.getLong(key);
    }

    /** Puts without tracking the key as given by the user. */
    protected JSONObject putInternal(String key, Object value)
    {
        return super.put(key, asBeans(key, value));
    }

    /** A value of a reference (e.g. a release's stage) as a bean of the referred entity; each item of a collection of one (a release's roles) likewise. */
    private Object asBeans(String key, Object value)
    {
        // Only a JSONArray or a plain JSONObject held by a bean with a known entity is examined;
        // scalars, values that are already beans, and values of beans without an entity pass
        // through unchanged.
        Entity entity = value instanceof JSONArray || (value instanceof JSONObject && !(value instanceof EntityBeanObject)) ? getEntityObj() : null;
        Field f = entity == null ? null : entity.getFieldByName(key);
        Entity ref = f == null ? null : f.getRefEntity();
        // The value's shape must match the field: an object for a single reference, an array for a
        // collection. An array given for a single reference, or any value of a non-reference
        // field, is kept unchanged.
        if (ref == null || f.isCollection() != value instanceof JSONArray) {
            return value;
        }
        if (value instanceof JSONObject) {
            try {
                return getNewBeanObject(ref, (JSONObject) value);
            } catch (Exception e) {
                // The checked exception of bean creation is rethrown unchecked, because put cannot
                // declare it.
                throw new IllegalStateException(e);
            }
        }
        JSONArray items = (JSONArray) value;
        for (int i = 0; i < items.length(); i++) {
            Object item = items.opt(i);
            if (item instanceof JSONObject && !(item instanceof EntityBeanObject)) {
                try {
                    // Items are replaced inside the given array itself, so the caller's array also
                    // holds the beans afterwards.
                    items.put(i, getNewBeanObject(ref, (JSONObject) item));
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        return value;
    }

    /**
     * Takes each value of the stored record that the bean lacks, not as a user-given key: a copy, so
     * that what the bean's hooks change in it (a support group's escalations) stays apart from the record.
     */
    public void fillMissingFrom(JSONObject stored)
    {
        if (stored == null) {
            return;
        }
        if (!trackKeys) {
            // the keys held so far stay the given ones; the filled values are not
            trackedKeys.addAll(keySet());
            trackKeys = true;
        }
        Entity entity = getEntityObj();
        for (String k : stored.keySet()) {
            Field f = entity == null ? null : entity.getFieldByName(k);
            // Only absent keys are filled. A key present as JSONObject.NULL counts as present, so
            // it stays cleared.
            if (!has(k)) {
                putInternal(k, copyOf(stored.get(k)));
            } else if (f != null && f.isGroupHolder() && optJSONObject(k) != null && stored.optJSONObject(k) != null) {
                // a group given in part (a notification's xpaths without its users) keeps the stored values of its other fields
                for (String g : stored.getJSONObject(k).keySet()) {
                    if (!optJSONObject(k).has(g)) {
                        // E.g. given notify_to {"xpaths": [...]} and stored notify_to {"xpaths":
                        // [...], "users": [...]}, users is added to the given group while the
                        // given xpaths stay.
                        optJSONObject(k).put(g, copyOf(stored.getJSONObject(k).get(g)));
                    }
                }
            }
        }
    }

    /** A copy of a value whose objects and arrays are its own. */
    private static Object copyOf(Object v)
    {
        // Arrays and objects are rebuilt recursively and scalars are shared. An EntityBeanObject
        // is cloned to keep its class and state, and its keys are then overwritten with deep
        // copies.
        if (v instanceof JSONArray) {
            JSONArray copy = new JSONArray();
            for (int i = 0; i < ((JSONArray) v).length(); i++) {
                copy.put(copyOf(((JSONArray) v).opt(i)));
            }
            return copy;
        }
        if (!(v instanceof JSONObject)) {
            return v;
        }
        JSONObject copy;
        try {
            copy = v instanceof EntityBeanObject ? ((EntityBeanObject) v).clone() : new JSONObject();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
        for (String k : ((JSONObject) v).keySet()) {
            Object item = copyOf(((JSONObject) v).get(k));
            if (copy instanceof EntityBeanObject) {
                ((EntityBeanObject) copy).putInternal(k, item);
            } else {
                copy.put(k, item);
            }
        }
        return copy;
    }

    /** Sets the default value of each field of the entity that the bean lacks, not as a user-given key. */
    public void fillDefaultValues()
    {
        Entity entity = getEntityObj();
        if (entity == null) {
            return;
        }
        for (Field f : entity.getFields()) {
            // A key present as JSONObject.NULL counts as set, so an explicit clear is not replaced
            // by the default.
            if (f.getDefaultValue() != null && !has(f.getName())) {
                putInternal(f.getName(), f.getDefaultValue());
            }
        }
    }

    /**
     * The object holding a field's value: the bean, or the object of the field's group when the field
     * is given inside its group (a notification's users and xpaths in its notify_to).
     */
    private JSONObject holderOf(Field field)
    {
        // A group-holder field is always read at the top. A grouped field is read at the top when
        // the bean has it there, else inside its group object when that exists, else at the top.
        // E.g. for users in group notify_to, with no top-level users and notify_to {"users":
        // [...]}, the holder is the notify_to object.
        String group = field == null || field.isGroupHolder() ? null : field.getGroup();
        JSONObject holder = group == null || super.has(field.getName()) ? null : super.optJSONObject(group);
        return holder == null ? this : holder;
    }

    private Object valueIn(JSONObject holder, Field field)
    {
        // Values read from a group object are converted by this bean's entity metadata, just as
        // top-level values are.
        return holder == this ? opt(field.getName()) : asBeans(field.getName(), holder.opt(field.getName()));
    }

    public JSONObject put(Field field, Object value)
    {
        JSONObject holder = holderOf(field);
        // At the top the value goes through this bean's tracking put; inside a group object it is
        // put on that object and is not recorded in this bean's tracked keys.
        return holder == this ? put(field.getName(), value) : holder.put(field.getName(), value == null ? JSONObject.NULL : asBeans(field.getName(), value));
    }

    public boolean has(Field field)
    {
        return field != null && holderOf(field).has(field.getName());
    }

    public Object get(Field field)
    {
        return valueIn(holderOf(field), field);
    }

    public Long getId()
    {
        Object id = opt("id");
        // An absent, JSON null or empty id reads as null. Ids are stored as text, as setId writes
        // them, and are parsed back on reading.
        if (id == null || JSONObject.NULL.equals(id) || id.toString().isEmpty()) {
            return null;
        }
        return Long.valueOf(id.toString());
    }

    public void setId(Long id)
    {
        // Written with JSONObject.put directly, so setting the id is never tracked as a given key
        // and never converted.
        super.put("id", id == null ? JSONObject.NULL : id.toString());
    }

    public void setId(long id)
    {
        setId(Long.valueOf(id));
    }

    /** The milliseconds of a date/time field ({"value": ms} or the plain number); null when not set. */
    public Long getDateTimeValue(String key)
    {
        Object v = opt(key);
        if (v instanceof JSONObject) {
            v = ((JSONObject) v).opt("value");
        }
        if (v == null || JSONObject.NULL.equals(v) || v.toString().isEmpty()) {
            return null;
        }
        // E.g. {"value": "5000"} and a plain 5000 both give 5000.
        return Long.valueOf(v.toString());
    }

    public void setDateTimeValue(String key, Long value)
    {
        if (value == null) {
            put(key, JSONObject.NULL);
        } else {
            // Stored as {"value": text}, the form getDateTimeValue reads first.
            put(key, new JSONObject().put("value", value.toString()));
        }
    }

    /** The value of a reference field as a bean of the referred entity; null when not set. */
    public EntityBeanObject getEntityBeanObject(String key)
    {
        try {
            return toEntityBean(key);
        } catch (RuntimeException e) {
            // Unchecked exceptions pass through unchanged; checked ones from bean creation are
            // wrapped.
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private EntityBeanObject toEntityBean(String key) throws Exception
    {
        Object v = opt(key);
        if (v == null || JSONObject.NULL.equals(v)) {
            return null;
        }
        // A value that is already a bean is returned itself, so changes to it change this bean's
        // value.
        if (v instanceof EntityBeanObject) {
            return (EntityBeanObject) v;
        }
        Entity entity = getEntityObj();
        Field f = entity == null ? null : entity.getFieldByName(key);
        Entity ref = f == null ? null : f.getRefEntity();
        EntityBeanObject bean;
        // When the field is unknown, ref is null and a plain bean with no entity is made. A scalar
        // value becomes a bean holding just that value as its id; e.g. 12 gives {"id": "12"}.
        if (v instanceof JSONObject) {
            bean = getNewBeanObject(ref, (JSONObject) v);
        } else {
            bean = getNewBeanObject(ref);
            bean.putInternal("id", v.toString());
        }
        return bean;
    }

    public EntityBeanObject getEntityBeanObject(Field field)
    {
        return getEntityBeanObject(field.getName());
    }

    /** A number value: a plain number, the id of a reference object, or the value of a date object. */
    protected Long beanLongValue(String key)
    {
        Object v = opt(key);
        if (v instanceof JSONObject) {
            JSONObject o = (JSONObject) v;
            // An object gives its id, or its value when it has no id; e.g. {"id": "4", "name":
            // "x"} gives 4 and {"value": "99"} gives 99. A non-numeric text throws
            // NumberFormatException.
            v = o.has("id") ? o.opt("id") : o.opt("value");
        }
        if (v == null || JSONObject.NULL.equals(v) || v.toString().isEmpty()) {
            return null;
        }
        if (v instanceof Number) {
            return ((Number) v).longValue();
        }
        return Long.valueOf(v.toString());
    }

    /** A text value: a plain value, or the name of a reference object; for an array, its items' names or values joined by commas. */
    protected String beanStringValue(String key)
    {
        Object v = opt(key);
        if (v == null || JSONObject.NULL.equals(v)) {
            return null;
        }
        if (v instanceof JSONObject) {
            JSONObject o = (JSONObject) v;
            // An object prefers its name, then its value, then its id.
            Object n = o.has("name") ? o.opt("name") : o.has("value") ? o.opt("value") : o.opt("id");
            return n == null ? null : n.toString();
        }
        if (v instanceof org.json.JSONArray) {
            org.json.JSONArray arr = (org.json.JSONArray) v;
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < arr.length(); i++) {
                Object o = arr.get(i);
                if (o instanceof JSONObject) {
                    JSONObject jo = (JSONObject) o;
                    // Array items prefer email_id, then name, then id; e.g. [{"name": "A"}, {"id":
                    // "5"}] gives "A,5".
                    o = jo.has("email_id") ? jo.opt("email_id") : jo.has("name") ? jo.opt("name") : jo.opt("id");
                }
                if (sb.length() > 0) {
                    sb.append(',');
                }
                sb.append(o);
            }
            return sb.toString();
        }
        return v.toString();
    }

    protected Boolean beanBooleanValue(String key)
    {
        Object v = opt(key);
        if (v == null || JSONObject.NULL.equals(v)) {
            return null;
        }
        // A non-Boolean value is parsed from its text, so only "true", in any letter case, gives
        // true.
        return v instanceof Boolean ? (Boolean) v : Boolean.valueOf(v.toString());
    }

    /** Sets a reference field to {"id": id} (or clears it for a null id). */
    protected void putReference(String key, Long id)
    {
        // Uses the tracking put, so setting the reference counts as a change.
        put(key, id == null ? JSONObject.NULL : new JSONObject().put("id", id.toString()));
    }

    /** Marks the key as given by the user. */
    public void insertTrackedKey(String key)
    {
        if (!trackedKeys.contains(key)) {
            trackedKeys.add(key);
        }
        // Also added to the given set once that set is frozen, so the key counts as user-given
        // from then on.
        if (givenKeys != null && !givenKeys.contains(key)) {
            givenKeys.add(key);
        }
    }

    /**
     * Records the keys tracked so far as those the user gave: values the code puts later are
     * still tracked as changes, but are not user-given (isUserGivenField).
     */
    public void markUserGivenKeys()
    {
        // Takes effect only while tracking; otherwise givenKeys stays null and isUserGivenField
        // falls back to key presence.
        if (trackKeys) {
            givenKeys = new ArrayList<>(trackedKeys);
        }
    }

    /** Whether the user gave the key; a dotted key (udf_fields.udf_sline_301, closure_info.closure_code) names a key inside the object the user gave. */
    public boolean isUserGivenField(String key)
    {
        int dot = key.indexOf('.');
        // Used only when the dotted key is not itself a key of the bean, and only the first dot
        // splits it. The inner key must be present in the section, and the section's key must
        // itself be user-given; e.g. closure_info.closure_code is given when closure_info was
        // given and holds closure_code.
        if (dot > 0 && !has(key)) {
            JSONObject section = optJSONObject(key.substring(0, dot));
            return section != null && section.has(key.substring(dot + 1)) && isUserGivenField(key.substring(0, dot));
        }
        // The frozen given set decides first, then the tracked keys, then plain presence.
        if (givenKeys != null) {
            return givenKeys.contains(key);
        }
        return trackKeys ? trackedKeys.contains(key) : has(key);
    }

    public List<String> getTrackedJSONKeys()
    {
        // While tracking, this returns the live list itself, so a caller changing it changes the
        // bean's tracked keys.
        return trackKeys ? trackedKeys : new ArrayList<>(keySet());
    }

    public void trackUserGivenJSONKeys(boolean track)
    {
        // Turning tracking on after keys were put leaves those earlier keys unrecorded;
        // fillMissingFrom records the present keys first for that reason.
        this.trackKeys = track;
    }

    public boolean isPartialObject()
    {
        return partialObject;
    }

    public void setPartialObject(boolean partialObject)
    {
        this.partialObject = partialObject;
    }

    public void markreadonly(boolean readOnly)
    {
        this.readOnly = readOnly;
    }

    public boolean isReadOnly()
    {
        return readOnly;
    }

    public void setNotFilled(boolean notFilled)
    {
        this.notFilled = notFilled;
    }

    public boolean isNotFilled()
    {
        return notFilled;
    }

    public NavigationInfo getParentInfo()
    {
        return parentInfo;
    }

    public void setParentInfo(NavigationInfo parentInfo)
    {
        this.parentInfo = parentInfo;
    }

    /** The record of the named parent entity: as set, else the path's parent bean, read whole. */
    public Object getParentObject(String entityName)
    {
        // An explicitly set parent wins. Otherwise the chain is walked from the nearest parent
        // outward, and the first parent bean whose entity descends from the named one is used,
        // loaded whole if it is partial. The result is null when nothing matches.
        Object parent = parentObjects.get(entityName);
        for (NavigationInfo n = parentInfo; parent == null && n != null; n = n.getGrandParentInfo()) {
            if (n.getParentEntity() != null && n.getParentEntity().isDescendantOf(Entity.getByName(entityName)) && n.getParentBean() != null) {
                EntityBeanObject bean = n.getParentBean();
                if (bean.isPartialObject()) {
                    // Loading completes the shared parent bean itself, so every holder of it sees
                    // the full record afterwards.
                    bean.loadFullObject();
                }
                parent = bean;
            }
        }
        return parent;
    }

    public void setParentObject(String entityName, Object parent)
    {
        parentObjects.put(entityName, parent);
    }

    public Object getTransientValue(String key)
    {
        return transientValues.get(key);
    }

    public void setTransientValue(String key, Object value)
    {
        transientValues.put(key, value);
    }

    /** Copies every key of the given JSON into this bean (as user-given keys when tracking). */
    public void merge(JSONObject json) throws SDPAPIException
    {
        if (json == null) {
            return;
        }
        for (String k : json.keySet()) {
            // Each key goes through the tracking put, so while tracking every merged key counts as
            // a change.
            put(k, json.get(k));
        }
    }

    @Override
    public EntityBeanObject clone() throws CloneNotSupportedException
    {
        EntityBeanObject copy;
        try {
            // Made through the runtime class's public no-argument constructor, falling back to a
            // plain bean. Nested beans are cloned, while other objects and arrays are shared with
            // the original.
            copy = getClass().getConstructor().newInstance();
        } catch (Exception e) {
            copy = new EntityBeanObject();
        }
        copy.entityName = entityName;
        for (String k : keySet()) {
            Object v = get(k);
            copy.putInternal(k, v instanceof EntityBeanObject ? ((EntityBeanObject) v).clone() : v);
        }
        copy.trackKeys = trackKeys;
        copy.givenKeys = givenKeys == null ? null : new ArrayList<>(givenKeys);
        copy.trackedKeys.addAll(trackedKeys);
        copy.partialObject = partialObject;
        copy.parentInfo = parentInfo;
        copy.transientValues.putAll(transientValues);
        copy.parentObjects.putAll(parentObjects);
        return copy;
    }

    /** The field's value; a partial object lacking the field first takes the rest of its record. */
    public Object opt(Field field)
    {
        // A load that found the record clears the partial flag. A failed or empty load leaves the
        // flag set, so the next read of an absent field tries again.
        if (partialObject && !has(field.getName())) {
            loadFullObject();
        }
        return valueIn(holderOf(field), field);
    }

    private void loadFullObject()
    {
        Entity entity = getEntityObj();
        Long id = getId();
        if (entity == null || id == null) {
            return;
        }
        try {
            Object handler = entity.getHandlerInstance();
            // Only a DefaultEntityHandler can load the record; with any other handler the bean
            // stays partial.
            if (handler instanceof com.calvodex.sdpod.v3api.handlerimpl.DefaultEntityHandler) {
                EntityBeanObject full = ((com.calvodex.sdpod.v3api.handlerimpl.DefaultEntityHandler) handler).get(id);
                if (full != null) {
                    // Filled values do not count as given, since fillMissingFrom records the keys
                    // present before filling.
                    fillMissingFrom(full);
                    partialObject = false;
                }
            }
        } catch (Exception e) {
            // Load errors are logged, and the bean keeps the values it already had.
            java.util.logging.Logger.getLogger(EntityBeanObject.class.getName()).log(java.util.logging.Level.WARNING, "Cannot read the record of " + entity.getName() + " " + id, e);
        }
    }

    public String optString(Field field)
    {
        // Reads from the holder directly, so this call neither converts the value to a bean nor
        // loads the full record.
        return holderOf(field).optString(field.getName());
    }

    public org.json.JSONArray optJSONArray(Field field)
    {
        Object v = get(field);
        return v instanceof org.json.JSONArray ? (org.json.JSONArray) v : null;
    }

    public JSONObject optJSONObject(Field field)
    {
        Object v = get(field);
        return v instanceof JSONObject ? (JSONObject) v : null;
    }

    public org.json.JSONArray getJSONArray(Field field)
    {
        get(field);
        return holderOf(field).getJSONArray(field.getName());
    }

    public JSONObject getJSONObject(Field field)
    {
        get(field);
        return holderOf(field).getJSONObject(field.getName());
    }

    public boolean isNull(Field field)
    {
        return holderOf(field).isNull(field.getName());
    }

    /** Removes the field's value; a field the entity does not have (null) removes nothing. */
    public Object remove(Field field)
    {
        return field == null ? null : holderOf(field).remove(field.getName());
    }
}
