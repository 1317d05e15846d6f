/*
 * Reads an entity's row limit from its metadata, reporting Long.MAX_VALUE when there is no entity
 * or no limit is set.
 */
package com.calvodex.sdpod.v3api.entity;

/**
 * Limits on the number of rows (tuples) an entity may hold, from the entity metadata ("max_rows").
 */
public class TupleProperty
{
    private final Entity entity;

    public TupleProperty(Entity entity)
    {
        this.entity = entity;
    }

    /** The largest number of rows the entity may hold, Long.MAX_VALUE when unlimited. */
    public Long getMaximumLimit()
    {
        // Example: metadata {"max_rows": 50} gives 50, while a missing max_rows key or a null
        // entity gives Long.MAX_VALUE.
        return entity == null ? Long.MAX_VALUE : entity.getMetaJSON().optLong("max_rows", Long.MAX_VALUE);
    }
}
