/*
 * Adds a per-module step to the standard JSON transformation of approval levels and approvals.
 * transformEntityJSON runs the inherited transformation first, then hands the same bean, list
 * info, extra info and navigation to transformJSON together with an entity name. A module
 * overrides transformJSON to change the output.
 */
package com.calvodex.servicedesk.approval;

import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.handler.EntityTransformer;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import java.util.Map;

/**
 * The transformer of a module's approval levels and approvals: after the standard transformation, the
 * module's own {@link #transformJSON} sees each record with the entity's name.
 */
public class MLAModuleTransformer extends EntityTransformer
{
    @Override
    public void transformEntityJSON(EntityBeanObject entityJSON, ListInfo listInfo, Map additionalInfo, NavigationInfo navInfo) throws Exception
    {
        // The standard fields are filled in first, so the module's step sees the finished JSON and
        // may override any of it.
        super.transformEntityJSON(entityJSON, listInfo, additionalInfo, navInfo);
        // The transformer's own entity is preferred; without one, the bean's entity or relation
        // name is passed on.
        String entityName = getEntity() != null ? getEntity().getName() : entityJSON.getEntityOrRelationName();
        transformJSON(entityJSON, listInfo, additionalInfo, navInfo, entityName);
    }

    /** The module's changes to an approval level or approval JSON (none by default). */
    public void transformJSON(EntityBeanObject entityJSON, ListInfo listInfo, Map additionalInfo, NavigationInfo navInfo, String entityName) throws Exception
    {
    }
}
