package com.calvodex.sdpod.v3api.handlerimpl;

import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.util.AttachmentFieldsByModules;

import org.json.JSONArray;

/**
 * Base handler of attachment-field entities: a module that has rules for its attachment fields
 * decides who may use them too.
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
        return super.isAuthorized(info, definedRoles, eob, apiRequest) && (moduleRules == null || moduleRules.isAuthorized(info, definedRoles, eob, apiRequest));
    }
}
