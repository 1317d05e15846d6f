/*
 * Reads an AI module's action, action flag, name and portal id from its JSON keys. Each getter
 * returns null when its key is absent or JSON null, and the portal is read whether it is given as
 * a plain number or as an object with an id.
 */
package com.calvodex.sdpod.v3api.bean;

/**
 * A module of the AI features (prediction kinds) with its action and portal. Bean of the v3 API: its values are the entity's JSON keys.
 */
public class AIModule extends EntityBeanObject
{
    public AIModule()
    {
        super();
    }

    public String getAction()
    {
        return beanStringValue("action");
    }

    public Boolean getActionEnabled()
    {
        return beanBooleanValue("action_enabled");
    }

    public String getName()
    {
        return beanStringValue("name");
    }

    public Long getPortalId()
    {
        return beanLongValue("portal");
    }
}
