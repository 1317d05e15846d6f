package com.calvodex.sdpod.v3api.entity.validator;

import com.calvodex.sdpod.v3api.entity.Entity;

/**
 * Base validator of entities created from templates.
 */
public class TemplatingEntityValidator extends DefaultEntityValidator
{
    public TemplatingEntityValidator(Entity entity)
    {
        super(entity);
    }

    /** Whether the user may set the field (its metadata "roles" for writing); throws 4002 when not. */
    protected boolean doFieldAuthorizationCheck(com.calvodex.sdpod.v3api.entity.Field field, com.calvodex.sdpod.v3api.EntityOperation oper, com.calvodex.sdpod.v3api.bean.EntityBeanObject currentBean, com.calvodex.sdpod.v3api.APIRequest apiRequest) throws Exception
    {
        org.json.JSONArray roles = field.getMetaJSON().optJSONArray("roles");
        if (roles == null || !currentBean.isUserGivenField(field.getName()) || Boolean.TRUE.equals(apiRequest.requestPolicy.skipAuthorization)) {
            return true;
        }
        for (int i = 0; i < roles.length(); i++) {
            if (apiRequest.isUserInRole(roles.getString(i))) {
                return true;
            }
        }
        throw new com.calvodex.sdpod.v3api.SDPAPIException(4002, field.getName());
    }
}
