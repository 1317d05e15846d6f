/*
 * Typed view of a user's JSON, exposing only its login name and display name as strings.
 */
package com.calvodex.sdpod.v3api.bean;

/**
 * A user. Bean of the v3 API: its values are the entity's JSON keys.
 */
public class UserBean extends EntityBeanObject
{
    public UserBean()
    {
        super();
    }

    public String getLoginName()
    {
        return beanStringValue("login_name");
    }

    public String getName()
    {
        return beanStringValue("name");
    }
}
