/*
 * An Entity built from a metadata entry flagged "relation". It adds accessors for the two sides,
 * each read from the same metadata: the entity, resolved by name through Entity.getByName, and the
 * mapping-table column that holds its id.
 */
package com.calvodex.sdpod.v3api.entity;

import org.json.JSONObject;

/**
 * A many-to-many relationship between two entities, held in a mapping table of two id columns;
 * it is reached as a sub-entity of either side.
 */
public class ManyToManyRelationship extends Entity
{
    protected ManyToManyRelationship(JSONObject meta)
    {
        super(meta);
    }

    /** The first entity of the relationship (the one whose URL holds it). */
    public Entity getFirstEntity()
    {
        return Entity.getByName(meta.optString("first_entity", null));
    }

    public Entity getSecondEntity()
    {
        return Entity.getByName(meta.optString("second_entity", null));
    }

    public String getFirstColumn()
    {
        // A missing key gives null, and the same holds for getSecondColumn.
        return meta.optString("first_column", null);
    }

    public String getSecondColumn()
    {
        return meta.optString("second_column", null);
    }
}
