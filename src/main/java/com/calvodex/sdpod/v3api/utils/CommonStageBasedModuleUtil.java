/*
 * Looks up the stage, status and role records of the change and release modules. Each enum
 * constant maps a module to three entity names, and every public getter picks one of those names.
 * The getters then go through byId, byRule or byInternalName, which find the entity's
 * DefaultEntityHandler and hand the work to it. Look-ups by internal name first search for the
 * full record and then trim it to the entity's partial fields through
 * getPartialDataFromEntityJSON. A missing handler or id gives null rather than an exception.
 */
package com.calvodex.sdpod.v3api.utils;

import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityLocator;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handlerimpl.DefaultEntityHandler;
import com.calvodex.sdpod.v3api.rule.Rule;
import com.calvodex.sdpod.v3api.rule.RuleParser;

/**
 * Stages, statuses and roles of the modules that move through stages (changes, releases), read
 * through their entities' handlers.
 */
public class CommonStageBasedModuleUtil
{
    /** A stage-based module with the names of its stage, status and role entities. */
    public enum StageBasedModules
    {
        CHANGE(new ModuleEntities("change_stage", "change_status", "change_role")),
        RELEASE(new ModuleEntities("release_stage", "release_status", "release_role"));

        private final ModuleEntities entities;

        StageBasedModules(ModuleEntities entities)
        {
            this.entities = entities;
        }

        public ModuleEntities getModuleEntityObj()
        {
            return entities;
        }
    }

    /** The entity names of a stage-based module. */
    public static class ModuleEntities
    {
        /**
         * The three names are final and set only by the enum constants, because the constructor is
         * package-private.
         */
        private final String stageEntityName;
        private final String statusEntityName;
        private final String roleEntityName;

        ModuleEntities(String stageEntityName, String statusEntityName, String roleEntityName)
        {
            this.stageEntityName = stageEntityName;
            this.statusEntityName = statusEntityName;
            this.roleEntityName = roleEntityName;
        }

        public String getStageEntityName()
        {
            return stageEntityName;
        }

        public String getStatusEntityName()
        {
            return statusEntityName;
        }

        public String getRoleEntityName()
        {
            return roleEntityName;
        }
    }

    private CommonStageBasedModuleUtil()
    {
    }

    /**
     * The located handler is cast to DefaultEntityHandler, so a handler of any other type throws
     * ClassCastException here, while a null handler passes through as null.
     */
    private static DefaultEntityHandler handler(String entityName)
    {
        Entity e = Entity.getByName(entityName);
        return (DefaultEntityHandler) EntityLocator.getEntityHandler(e);
    }

    /**
     * Returns null when the entity has no handler or the id is null; otherwise partial chooses the
     * handler's partial read over its full get.
     */
    private static EntityBeanObject byId(String entityName, Long id, boolean partial) throws Exception
    {
        DefaultEntityHandler h = handler(entityName);
        if (h == null || id == null) {
            return null;
        }
        return partial ? h.getPartialData(id) : h.get(id);
    }

    /**
     * Returns whatever the handler's searchAndGet gives for the rule, or null when the entity has
     * no handler.
     */
    private static EntityBeanObject byRule(String entityName, Rule rule) throws Exception
    {
        DefaultEntityHandler h = handler(entityName);
        return h == null ? null : h.searchAndGet(rule);
    }

    /**
     * Builds a rule on internal_name from a single criteria object, fetches the full record and
     * trims it to the partial fields. A record that is not found gives null, and the trimmed
     * result is a new bean, not the one the search returned.
     */
    private static EntityBeanObject byInternalName(String entityName, String internalName) throws Exception
    {
        EntityBeanObject full = byRule(entityName, RuleParser.getRule(RuleParser.getCriteriaObject("internal_name", internalName, 0)));
        return full == null ? null : getPartialDataFromEntityJSON(Entity.getByName(entityName), full);
    }

    /**
     * Every getter passes the module's entity name for its kind, so adding a module needs only a
     * new enum constant with its three entity names.
     */
    public static EntityBeanObject getStageDetails(StageBasedModules module, Long stageId, boolean partial) throws Exception
    {
        return byId(module.getModuleEntityObj().getStageEntityName(), stageId, partial);
    }

    public static EntityBeanObject getStageDetails(StageBasedModules module, Rule rule) throws Exception
    {
        return byRule(module.getModuleEntityObj().getStageEntityName(), rule);
    }

    public static EntityBeanObject getStagePartialData(StageBasedModules module, String internalName) throws Exception
    {
        return byInternalName(module.getModuleEntityObj().getStageEntityName(), internalName);
    }

    public static EntityBeanObject getStatusDetails(StageBasedModules module, Long statusId, boolean partial) throws Exception
    {
        return byId(module.getModuleEntityObj().getStatusEntityName(), statusId, partial);
    }

    public static EntityBeanObject getStatusDetails(StageBasedModules module, Rule rule) throws Exception
    {
        return byRule(module.getModuleEntityObj().getStatusEntityName(), rule);
    }

    public static EntityBeanObject getRoleDetails(StageBasedModules module, Long roleId, boolean partial) throws Exception
    {
        return byId(module.getModuleEntityObj().getRoleEntityName(), roleId, partial);
    }

    public static EntityBeanObject getRoleDetails(StageBasedModules module, Rule rule) throws Exception
    {
        return byRule(module.getModuleEntityObj().getRoleEntityName(), rule);
    }

    public static EntityBeanObject getRolePartialData(StageBasedModules module, String internalName) throws Exception
    {
        return byInternalName(module.getModuleEntityObj().getRoleEntityName(), internalName);
    }

    /** The partial fields of a full JSON of the entity. */
    public static EntityBeanObject getPartialDataFromEntityJSON(Entity entity, EntityBeanObject full) throws Exception
    {
        if (full == null || entity == null) {
            return null;
        }
        // Copies into a new bean of the entity only those partial fields the full bean actually
        // has, along with its id. A partial field missing from the full JSON therefore stays
        // absent rather than becoming null.
        EntityBeanObject p = EntityBeanObject.getNewBeanObject(entity);
        p.setId(full.getId());
        for (Field f : EntityFields.getPartialFields(entity)) {
            if (full.has(f.getName())) {
                p.put(f.getName(), full.get(f.getName()));
            }
        }
        p.setPartialObject(true);
        return p;
    }
}
