/*
 * Finds which custom module a bare record id belongs to by asking each custom-module entity's
 * handler whether the id is valid for it, and returns the first that says yes.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.calvodex.sdpod.v3api.entity.Entity;

/**
 * Finds the entity of a record of a custom module.
 */
public class InstanceHandler
{
    private InstanceHandler()
    {
    }

    /**
     * The entity name of the custom module whose record has the id: the entity of the metadata marked
     * "custom_module" whose table holds the id; null when none does.
     */
    public static String getEntityNameOfCustomModuleRecord(Long recordId)
    {
        if (recordId == null) {
            return null;
        }
        // Entities are tried in the holder's map order, so if two modules accepted the same id,
        // the first one met wins.
        for (Entity e : com.calvodex.sdpod.v3api.entity.EntityMetaDataHolder.getEntities().values()) {
            try {
                if (e.getMetaJSON().optBoolean("custom_module", false) && e.getHandlerInstance() instanceof DefaultEntityHandler
                        && ((DefaultEntityHandler) e.getHandlerInstance()).isValidEntity(new Long[] { recordId })) {
                    return e.getName();
                }
            } catch (Exception ex) {
                // A failing entity is logged and skipped, so one broken module does not stop the
                // search of the others.
                java.util.logging.Logger.getLogger(InstanceHandler.class.getName()).log(java.util.logging.Level.WARNING, "Cannot look up record " + recordId + " in " + e.getName(), ex);
            }
        }
        return null;
    }
}
