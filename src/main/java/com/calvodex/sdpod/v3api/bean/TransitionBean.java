/*
 * Typed view of a life-cycle transition's JSON. It gives the ids of the source and target nodes
 * and of their node entities, plus the fields required during the transition as a raw JSON array.
 */
package com.calvodex.sdpod.v3api.bean;

import org.json.JSONArray;

/**
 * A transition between two nodes of a life cycle. Bean of the v3 API: its values are the entity's JSON keys.
 */
public class TransitionBean extends EntityBeanObject
{
    public TransitionBean()
    {
        super();
    }

    public JSONArray getDuringMandatoryFields()
    {
        // Null when the key is absent or does not hold an array.
        return optJSONArray("during_mandatory_fields");
    }

    public Long getSourceNodeEntityID()
    {
        return beanLongValue("source_node_entity");
    }

    public Long getSourceNodeID()
    {
        return beanLongValue("source_node");
    }

    public Long getTargetNodeEntityID()
    {
        return beanLongValue("target_node_entity");
    }

    public Long getTargetNodeID()
    {
        return beanLongValue("target_node");
    }
}
