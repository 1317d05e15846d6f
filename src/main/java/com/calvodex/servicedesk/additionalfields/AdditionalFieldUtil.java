/*
 * Resolves which entity holds the pick-list options of a category's fields, trying a per-category
 * entity by name before the shared one.
 */
package com.calvodex.servicedesk.additionalfields;

import com.calvodex.sdpod.v3api.entity.Entity;
import org.json.JSONObject;

/**
 * Helpers for additional fields.
 */
public class AdditionalFieldUtil
{
    /**
     * The entity that keeps the options of fields of the category ({id}): the category's own option entity
     * (category_option_<id>) when the metadata has one, else the general pick-list option entity.
     */
    public static Entity getOptionEntityByCategory(JSONObject category)
    {
        Entity entity = category == null ? null : Entity.getByName("category_option_" + category.opt("id"));
        // A null category, or an id that names no entity, falls back to the shared option entity
        // here.
        return entity != null ? entity : Entity.getByName("udf_option");
    }
}
