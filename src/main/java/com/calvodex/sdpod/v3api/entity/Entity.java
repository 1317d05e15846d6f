/*
 * Wraps one entity's metadata JSON and answers questions about it: names and URL paths, tables,
 * fields, history settings and error codes, each with a default when the key is absent. The field
 * map, handler, transformer and listeners are built lazily on first use and then cached under the
 * instance lock. The validator is instead created fresh on every call. Field maps pull in the
 * fields of the base entity named by "extends", resolved through the shared metadata holder.
 * Helper classes are loaded reflectively by name and fall back to the default implementations when
 * a class is missing or fails to construct.
 */
package com.calvodex.sdpod.v3api.entity;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.validator.DefaultEntityValidator;
import com.calvodex.sdpod.v3api.handler.APIHandler;
import com.calvodex.sdpod.v3api.handler.EntityTransformer;
import com.calvodex.sdpod.v3api.handlerimpl.DefaultEntityHandler;
import com.calvodex.sdpod.v3api.listener.EntityListener;
import com.calvodex.sdpod.v3api.transformer.DefaultEntityTransformer;

/**
 * A v3 API entity as the entity metadata describes it: its name and URL path, the table and id
 * column that hold it, its fields, and the handler, validator, transformer and listener classes
 * that serve it.
 */
public class Entity
{
    private static final Logger LOGGER = Logger.getLogger(Entity.class.getName());

    protected final JSONObject meta;
    private final String name;
    private Map<String, Field> fieldMap;
    private APIHandler handler;
    private EntityTransformer transformer;
    private List<EntityListener> listeners;

    protected Entity(JSONObject meta)
    {
        this.meta = meta;
        // getString throws a JSONException when the metadata has no name, so every entity has one.
        this.name = meta.getString("name");
    }

    public static Entity getByName(String name)
    {
        return EntityMetaDataHolder.getEntity(name);
    }

    /** The entity whose URL path is given ("/requests"). */
    public static Entity getByPath(String path)
    {
        return EntityMetaDataHolder.getEntityByPath(path);
    }

    /** A new bean object of the named entity holding the given JSON. */
    public static EntityBeanObject getBeanObject(String entityName, JSONObject json) throws Exception
    {
        Entity e = getByName(entityName);
        // Looks the entity up through the metadata holder, then builds the bean for it.
        return EntityBeanObject.getNewBeanObject(e, json);
    }

    /** A new bean of this entity holding the JSON. */
    public EntityBeanObject getBeanObject(JSONObject json) throws Exception
    {
        return EntityBeanObject.getNewBeanObject(this, json);
    }

    public String getName()
    {
        return name;
    }

    /** The key of the entity's JSON in input and output (a sub-entity may share its base's key, e.g. "task"). */
    public String getJSONName()
    {
        // Defaults to the entity name.
        return meta.optString("json_name", name);
    }

    public String getPluralName()
    {
        // Example: name "task" with no plural gives "tasks", and the default path is then
        // "/tasks".
        return meta.optString("plural", name + "s");
    }

    public String getPath()
    {
        return meta.optString("path", "/" + getPluralName());
    }

    /** Every URL path that reaches the entity directly (its own and any extra paths of the metadata). */
    public List<String> getPaths()
    {
        List<String> paths = new ArrayList<>();
        // An entity marked sub_entity_only has no path of its own and is reached only through its
        // extra paths, if it has any.
        if (!meta.optBoolean("sub_entity_only", false)) {
            paths.add(getPath());
        }
        JSONArray extra = meta.optJSONArray("paths");
        if (extra != null) {
            for (int i = 0; i < extra.length(); i++) {
                paths.add(extra.getString(i));
            }
        }
        return paths;
    }

    public String getDisplayValue()
    {
        // Example: "task_template" shows as "task template" unless display_name is given.
        return meta.optString("display_name", name.replace('_', ' '));
    }

    public String getTableName()
    {
        // Null when the metadata names no table.
        return meta.optString("table", null);
    }

    public String getIdColumn()
    {
        return meta.optString("id_column", null);
    }

    public String getBaseEntityName()
    {
        return meta.optString("extends", null);
    }

    public String getBeanClassName()
    {
        return meta.optString("bean", null);
    }

    public String getParentEntityName()
    {
        return meta.optString("parent", null);
    }

    public JSONObject getMetaJSON()
    {
        return meta;
    }

    public synchronized Map<String, Field> getFieldMap()
    {
        // Built once; the unmodifiable result is shared by all later callers.
        if (fieldMap == null) {
            Map<String, Field> map = new LinkedHashMap<>();
            Entity base = getBaseEntityName() == null ? null : getByName(getBaseEntityName());
            if (base != null) {
                // a base kept in another table is the record this entity links (an association): its fields are read through it, not written
                boolean linked = base.getTableName() != null && !base.getTableName().equals(getTableName());
                for (Field f : base.getFieldMap().values()) {
                    // Copied through its text so that the edits below touch only this entity's
                    // copy, never the base's metadata.
                    JSONObject fm = new JSONObject(f.getMetaJSON().toString());
                    if (linked) {
                        if (f.isIdentifier()) {
                            // The base's id is skipped; this entity's own id is added below.
                            continue;
                        }
                        // The copy is pinned to the base field's table and made read-only, and its
                        // mandatory and unique flags are dropped.
                        fm.put("table", f.getTableName()).put("read_only", true).remove("mandatory");
                        fm.remove("unique");
                    }
                    // Each copied field is rebuilt with this entity as its owner.
                    map.put(f.getName(), new Field(this, fm));
                }
            }
            // the entity's own id, also where the entity it extends keeps its id in another column
            if (getIdColumn() != null && (!map.containsKey("id") || !getIdColumn().equals(map.get("id").getColumnName()))) {
                // Marked as identifier, read-only and partial. Example: if the inherited id sits
                // in column A while this entity's id_column is B, it is replaced by an id on B.
                map.put("id", new Field(this, new JSONObject().put("name", "id").put("column", getIdColumn()).put("type", "long")
                        .put("identifier", true).put("read_only", true).put("partial", true)));
            }
            JSONArray fields = meta.optJSONArray("fields");
            if (fields != null) {
                for (int i = 0; i < fields.length(); i++) {
                    JSONObject fm = fields.getJSONObject(i);
                    // Own fields come last and replace inherited fields of the same name; the
                    // LinkedHashMap keeps a replaced field at its inherited position.
                    map.put(fm.getString("name"), new Field(this, fm));
                }
            }
            fieldMap = Collections.unmodifiableMap(map);
        }
        return fieldMap;
    }

    public Field getFieldByName(String fieldName)
    {
        // A null name returns null without touching the field map.
        return fieldName == null ? null : getFieldMap().get(fieldName);
    }

    public List<Field> getFields()
    {
        // A fresh list on each call, so callers can change it without affecting the cached map.
        return new ArrayList<>(getFieldMap().values());
    }

    public Field getIdentifierField()
    {
        // The first identifier in field order wins; null when there is none.
        for (Field f : getFieldMap().values()) {
            if (f.isIdentifier()) {
                return f;
            }
        }
        return null;
    }

    /** The JSON key of the name-like field shown for the entity (metadata "display_field", else name, title or subject). */
    public String getDisplayFieldName()
    {
        String df = meta.optString("display_field", null);
        if (df != null) {
            return df;
        }
        // Example: an entity with both title and subject fields shows title, since name, title and
        // subject are tried in that order.
        for (String n : new String[] { "name", "title", "subject" }) {
            if (getFieldMap().containsKey(n)) {
                return n;
            }
        }
        return null;
    }

    public EntityBeanObject getNewBeanObject() throws Exception
    {
        return EntityBeanObject.getNewBeanObject(this);
    }

    /** The custom operations (URL suffixes) the entity takes, from the metadata. */
    public JSONArray getOperations()
    {
        JSONArray ops = meta.optJSONArray("operations");
        // When present, the metadata's own array is returned, so changes to it alter the metadata.
        return ops == null ? new JSONArray() : ops;
    }

    /** The entities that refer to this one through a field. */
    public List<Entity> getEntitiesThatUseMe()
    {
        List<Entity> users = new ArrayList<>();
        // Scans every known entity, building each one's field map on the way; an entity is listed
        // once however many of its fields refer here.
        for (Entity e : EntityMetaDataHolder.getEntities().values()) {
            for (Field f : e.getFieldMap().values()) {
                if (name.equals(f.getRefEntityName())) {
                    users.add(e);
                    break;
                }
            }
        }
        return users;
    }

    /** True when this entity is the given one or extends it (directly or further up). */
    public boolean isDescendantOf(Entity other)
    {
        if (other == null) {
            return false;
        }
        Entity cur = this;
        int guard = 0;
        // Compares by name and stops after 20 steps. Example: if a extends b and b extends c,
        // a.isDescendantOf(c) matches on the third step.
        while (cur != null && guard++ < 20) {
            if (cur.getName().equals(other.getName())) {
                return true;
            }
            // Each base is resolved by name through the metadata holder.
            cur = cur.getBaseEntityName() == null ? null : getByName(cur.getBaseEntityName());
        }
        return false;
    }

    public boolean isDynamicEntity()
    {
        return meta.optBoolean("dynamic", false);
    }

    public boolean isRelationEntity()
    {
        return meta.optBoolean("relation", false);
    }

    public boolean isSysLogEnabled()
    {
        return meta.optBoolean("syslog", false);
    }

    public boolean isTrashable()
    {
        return meta.optBoolean("trashable", false);
    }

    public String getHistoryTable()
    {
        return meta.optString("history_table", null);
    }

    public String getHistoryDiffTable()
    {
        return meta.optString("history_diff_table", null);
    }

    public String getHistoryFKCol()
    {
        return meta.optString("history_fk_column", null);
    }

    public String getHistoryField()
    {
        return meta.optString("history_field", null);
    }

    public String getHistoryDiffField()
    {
        return meta.optString("history_diff_field", null);
    }

    /** True when history diff rows store the field name (the default) rather than the column name. */
    public boolean isFieldNameInHistoryDiff()
    {
        // Defaults to true when the metadata says nothing.
        return meta.optBoolean("field_name_in_history_diff", true);
    }

    /** The entity's handler, created once from the handler class of the metadata (DefaultEntityHandler when none is named or it cannot be loaded). */
    public synchronized APIHandler getHandlerInstance() throws com.calvodex.sdpod.v3api.SDPAPIException
    {
        if (handler == null) {
            // Created once and reused for every later call on this entity; the
            // DefaultEntityHandler fallback is built with this entity.
            handler = (APIHandler) newInstance(meta.optString("handler", null), DefaultEntityHandler.class, true);
        }
        return handler;
    }

    public synchronized EntityTransformer getTransformer()
    {
        if (transformer == null) {
            EntityTransformer t = (EntityTransformer) newInstance(meta.optString("transformer", null), DefaultEntityTransformer.class, false);
            // The entity is set before the transformer is stored, so no caller gets a transformer
            // without its entity.
            t.setEntity(this);
            transformer = t;
        }
        return transformer;
    }

    /** A validator for one request (validators keep per-request state). */
    public DefaultEntityValidator getValidator()
    {
        // Not cached: each call gives a new instance.
        return (DefaultEntityValidator) newInstance(meta.optString("validator", null), DefaultEntityValidator.class, true);
    }

    public synchronized List<EntityListener> getListeners()
    {
        if (listeners == null) {
            List<EntityListener> list = new ArrayList<>();
            JSONArray names = meta.optJSONArray("listeners");
            if (names != null) {
                for (int i = 0; i < names.length(); i++) {
                    Object l = newInstance(names.getString(i), null, false);
                    // Classes that cannot be loaded, fail to build or are not EntityListeners are
                    // left out without failing the list.
                    if (l instanceof EntityListener) {
                        list.add((EntityListener) l);
                    }
                }
            }
            listeners = list;
        }
        return listeners;
    }

    /**
     * Builds an instance of the named class, or of the fallback when no name is given or the class
     * cannot be loaded; null when neither exists. entityCtor says whether the fallback is built
     * with this entity.
     */
    private Object newInstance(String className, Class<?> fallback, boolean entityCtor)
    {
        Class<?> cls = fallback;
        if (className != null) {
            try {
                cls = Class.forName(className);
            } catch (Throwable t) {
                LOGGER.log(Level.WARNING, "Class {0} named for entity {1} is not available: {2}", new Object[] { className, name, t.toString() });
            }
        }
        if (cls == null) {
            return null;
        }
        try {
            for (Constructor<?> c : cls.getConstructors()) {
                Class<?>[] p = c.getParameterTypes();
                // Any public one-argument constructor whose parameter type accepts this object is
                // used, including one taking Object.
                if (p.length == 1 && p[0].isInstance(this)) {
                    return c.newInstance(this);
                }
            }
            if (cls.getConstructors().length == 0) {
                // a singleton with no public constructor is taken from its getInstance()
                return cls.getMethod("getInstance").invoke(null);
            }
            // Otherwise the public no-argument constructor is used.
            return cls.getConstructor().newInstance();
        } catch (Throwable t) {
            LOGGER.log(Level.SEVERE, "Cannot create " + cls.getName() + " for entity " + name, t);
            // Only a named class that failed falls back; if the fallback class itself failed, the
            // result is null.
            if (fallback != null && cls != fallback) {
                try {
                    return entityCtor ? fallback.getConstructor(Entity.class).newInstance(this) : fallback.getConstructor().newInstance();
                } catch (Exception e) {
                    // When the fallback fails too, the error is rethrown unchecked.
                    throw new IllegalStateException(e);
                }
            }
            return null;
        }
    }

    @Override
    public String toString()
    {
        return name;
    }

    /** The tables of the entity: its own and the extension tables its fields name. */
    public List<String> getAllTables()
    {
        List<String> tables = new ArrayList<>();
        if (getTableName() != null) {
            tables.add(getTableName());
        }
        for (Field f : getFieldMap().values()) {
            // Collection fields and fields without a column are skipped; each table is listed
            // once, with the entity's own table first.
            if (f.getTableName() != null && f.getColumnName() != null && !f.isCollection() && !tables.contains(f.getTableName())) {
                tables.add(f.getTableName());
            }
        }
        return tables;
    }

    public List<String> getAllTablesForListView()
    {
        return getAllTables();
    }

    /** The key under which the entity's data is cached. */
    public String getCacheKey()
    {
        // Example: the entity "task" is cached under "SDPOD_ENTITY_task".
        return "SDPOD_ENTITY_" + name;
    }

    /** The fields that are unique together (metadata "unique_together"). */
    public List<Field> getCombinedUniqueFields()
    {
        List<Field> fields = new ArrayList<>();
        JSONArray names = meta.optJSONArray("unique_together");
        if (names != null) {
            for (int i = 0; i < names.length(); i++) {
                Field f = getFieldByName(names.getString(i));
                // Names with no matching field are left out silently.
                if (f != null) {
                    fields.add(f);
                }
            }
        }
        return fields;
    }

    /** The i18n key of the entity's display name. */
    public String getDisplayKey()
    {
        // Falls back to the display value, which itself defaults to the name with underscores
        // turned into spaces.
        return meta.optString("display_key", getDisplayValue());
    }

    /** The error code the metadata gives for a named failure of the entity (e.g. tuple_properties), else 4001. */
    public Integer getErrorCode(String name)
    {
        JSONObject codes = meta.optJSONObject("error_codes");
        // Example: with error_codes {"tuple_properties": 4012}, that name gives 4012 and any other
        // name gives 4001.
        return codes != null && codes.has(name) ? codes.getInt(name) : Integer.valueOf(4001);
    }

    public String getListviewPersonalityName()
    {
        // Defaults to the entity's table name, which may itself be null.
        return meta.optString("list_view_personality", getTableName());
    }

    public String getSysLogModule()
    {
        return meta.optString("syslog_module", name);
    }

    public List<TupleProperty> getTuplePropertyList()
    {
        List<TupleProperty> list = new ArrayList<>();
        // A new single-item list on each call.
        list.add(new TupleProperty(this));
        return list;
    }

    /** Whether operations on the entity write history rows. */
    public boolean isHistoryNeeded()
    {
        // Only the presence of history_table decides this.
        return getHistoryTable() != null;
    }

    /** Whether operations on the entity's sub-entities are written to its history. */
    public boolean isSubEntityHistoryNeeded()
    {
        // True only when there is a history table; sub_entity_history defaults to true.
        return isHistoryNeeded() && meta.optBoolean("sub_entity_history", true);
    }
}
