/*
 * Reads the entity metadata resource once and keeps three static indexes built from it: entities
 * by name in file order, entities by URL path, and each base entity name mapped to the names that
 * extend it. Every accessor calls load() first, so the first look-up triggers the read. load() is
 * synchronized and sets loaded even when it fails, so a missing or broken resource leaves the maps
 * empty or partly filled for the rest of the run rather than being read again.
 */
package com.calvodex.sdpod.v3api.entity;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds the v3 API entity metadata, read once from the resource conf/v3-entity-metadata.json:
 * every entity by name and by URL path, and the entity hierarchy (base entity to its descendants).
 */
public class EntityMetaDataHolder
{
    private static final Logger LOGGER = Logger.getLogger(EntityMetaDataHolder.class.getName());
    public static final String METADATA_RESOURCE = "conf/v3-entity-metadata.json";

    private static volatile boolean loaded = false;
    /**
     * A LinkedHashMap, so getEntities iterates in the order the resource lists the entities.
     */
    private static final Map<String, Entity> ENTITIES = new LinkedHashMap<>();
    private static final Map<String, Entity> PATHS = new HashMap<>();
    private static final Map<String, List<String>> HIERARCHY = new HashMap<>();

    private EntityMetaDataHolder()
    {
    }

    /** Loads the metadata if not yet loaded; the start-up calls it, and the first lookup does too. */
    public static synchronized void load()
    {
        if (loaded) {
            return;
        }
        try (InputStream in = EntityMetaDataHolder.class.getClassLoader().getResourceAsStream(METADATA_RESOURCE)) {
            if (in == null) {
                LOGGER.log(Level.SEVERE, "Entity metadata resource {0} not found", METADATA_RESOURCE);
                loaded = true;
                return;
            }
            JSONObject root = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            JSONArray entities = root.getJSONArray("entities");
            for (int i = 0; i < entities.length(); i++) {
                JSONObject meta = entities.getJSONObject(i);
                Entity e;
                // "relation" is tested before "settings", so an entry flagged with both becomes a
                // ManyToManyRelationship.
                if (meta.optBoolean("relation", false)) {
                    e = new ManyToManyRelationship(meta);
                } else if (meta.optBoolean("settings", false)) {
                    e = new SettingsEntity(meta);
                } else {
                    e = new Entity(meta);
                }
                // A later entry with the same name replaces the earlier one.
                ENTITIES.put(e.getName(), e);
            }
            // A second pass over the finished name map, so an entity replaced by a duplicate name
            // adds no paths or hierarchy links.
            for (Entity e : ENTITIES.values()) {
                for (String p : e.getPaths()) {
                    // putIfAbsent lets the first entity that claims a path keep it.
                    PATHS.putIfAbsent(p, e);
                }
                String base = e.getBaseEntityName();
                if (base != null) {
                    // For example, entities "a" and "b" that both name base "x" give "x" -> [a,
                    // b].
                    HIERARCHY.computeIfAbsent(base, k -> new ArrayList<String>()).add(e.getName());
                }
            }
            loaded = true;
            LOGGER.log(Level.INFO, "Loaded {0} v3 API entities", ENTITIES.size());
        } catch (Exception ex) {
            // Entities put before the failure stay in ENTITIES, while PATHS and HIERARCHY may
            // still be empty.
            LOGGER.log(Level.SEVERE, "Could not load the entity metadata", ex);
            loaded = true;
        }
    }

    static Entity getEntity(String name)
    {
        load();
        return name == null ? null : ENTITIES.get(name);
    }

    static Entity getEntityByPath(String path)
    {
        load();
        return path == null ? null : PATHS.get(path);
    }

    public static Map<String, Entity> getEntities()
    {
        load();
        // Returns the live static map, not a copy.
        return ENTITIES;
    }

    /** Base entity name to the names of the entities that extend it. */
    public static Map<String, List<String>> getHierarchyMap()
    {
        load();
        return HIERARCHY;
    }
}
