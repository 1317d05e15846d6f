/*
 * Looks up a user through the handler registered for the "user" entity and returns either its full
 * bean or its partial data. A missing entity definition or a null id gives null rather than an
 * exception.
 */
package com.calvodex.sdpod.v3api.utils;

import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handlerimpl.DefaultEntityHandler;

/**
 * Users as workflows see them.
 */
public class WFUserUtil
{
    private WFUserUtil()
    {
    }

    /** The user's JSON (its partial data when asked), or null when there is no such user. */
    public static EntityBeanObject getUserDetails(Long userId, boolean partial) throws Exception
    {
        Entity user = Entity.getByName("user");
        // The entity check comes first, so no handler is fetched when "user" is not registered,
        // and a null id never reaches the handler.
        if (user == null || userId == null) {
            return null;
        }
        DefaultEntityHandler h = (DefaultEntityHandler) user.getHandlerInstance();
        return partial ? h.getPartialData(userId) : h.get(userId);
    }
}
