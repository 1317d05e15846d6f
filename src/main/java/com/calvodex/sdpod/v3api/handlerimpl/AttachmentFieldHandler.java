/*
 * Lets a module's own attachment-field rules, found by this entity's name, take part in
 * authorization and history. Authorization needs the default check and, when the module has rules,
 * their check as well. The history of child operations goes only to the module's rules, and none
 * is written when the module has no rules.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import java.util.Map;

import com.adventnet.persistence.DataObject;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.util.AttachmentFieldsByModules;

import org.json.JSONArray;

/**
 * Base handler of attachment-field entities: a module that has rules for its attachment fields
 * decides who may use them too, and keeps the history of their files.
 */
public class AttachmentFieldHandler extends DefaultEntityHandler
{
    public AttachmentFieldHandler(Entity entity)
    {
        super(entity);
    }

    @Override
    public boolean isAuthorized(AuthInfo info, JSONArray definedRoles, EntityBeanObject eob, APIRequest apiRequest) throws Exception
    {
        AttachmentFieldsByModules moduleRules = AttachmentFieldsByModules.getAttachmentFieldsUtils().get(entity.getName());
        // The default check runs first and short-circuits, so the module's rules are consulted
        // only when it allows.
        return super.isAuthorized(info, definedRoles, eob, apiRequest) && (moduleRules == null || moduleRules.isAuthorized(info, definedRoles, eob, apiRequest));
    }

    /** The operations on a field's files are in the module's history, as its rules write it. */
    @Override
    protected void addHistoryForChildOperation(Long id, Entity childEntity, String operation, String desc, EntityBeanObject childObj, DataObject childDO, Map<String, Long> entityIDMap) throws Exception
    {
        AttachmentFieldsByModules moduleRules = AttachmentFieldsByModules.getAttachmentFieldsUtils().get(entity.getName());
        // The parent method is never called here, so without module rules no history is written
        // for the child operation.
        if (moduleRules != null) {
            moduleRules.handleHistoryForSubEntity(id, childEntity, operation, desc, childObj, childDO, entityIDMap);
        }
    }
}
