/*
 * Runs the default entity output, then copies a "replies" value from the caller's additional info
 * into the bean.
 */
package com.calvodex.sdpod.v3api.transformer;

import java.util.Map;

import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;

/**
 * Base transformer of the Comment entities: a comment shows the replies its handler hands in.
 */
public class CommentTransformer extends DefaultEntityTransformer
{
    public CommentTransformer()
    {
        super();
    }

    public CommentTransformer(Entity entity)
    {
        super(entity);
    }

    @Override
    public void transformEntityJSON(EntityBeanObject entityJSON, ListInfo listInfo, Map additionalInfo, NavigationInfo navInfo) throws Exception
    {
        // The base transformation runs first, so the replies are added after it and it cannot
        // alter them.
        super.transformEntityJSON(entityJSON, listInfo, additionalInfo, navInfo);
        // When there is no additional info, or its replies entry is null, the bean stays as the
        // base transformation left it.
        if (additionalInfo != null && additionalInfo.get("replies") != null) {
            entityJSON.put("replies", additionalInfo.get("replies"));
        }
    }
}
