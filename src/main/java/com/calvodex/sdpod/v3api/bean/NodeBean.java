/*
 * Reads and writes a life cycle graph node's entity id, name and deleted flag, plus any other key
 * through setValue, all kept on the EntityBeanObject base.
 */
package com.calvodex.sdpod.v3api.bean;

import org.json.JSONObject;

/**
 * A node of a life cycle graph. Bean of the v3 API: its values are the entity's JSON keys.
 */
public class NodeBean extends EntityBeanObject
{
    public NodeBean()
    {
        super();
    }

    /**
     * Stores the string as given, without the JSONObject.NULL substitution that the typed setters
     * below apply to a null argument.
     */
    public void setValue(String key, String value)
    {
        put(key, value);
    }

    public Long getEntityID()
    {
        return beanLongValue("entity_id");
    }

    public String getName()
    {
        return beanStringValue("name");
    }

    public void setEntityID(Long value)
    {
        put("entity_id", value == null ? JSONObject.NULL : value);
    }

    public void setIsDeletedNode(boolean value)
    {
        put("is_deleted_node", value);
    }

    public void setName(String value)
    {
        put("name", value == null ? JSONObject.NULL : value);
    }
}
