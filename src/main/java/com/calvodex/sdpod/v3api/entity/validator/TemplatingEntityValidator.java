/*
 * After the base validation, collects the layout fields of the record's template and leaves them
 * on the request for later steps. validate finds the template entity by the entity name plus
 * "_template". It takes the template id from the bean, or else uses the default template. It then
 * parses each of that template's layouts and maps every field by name into "permitted_fields".
 * doFieldAuthorizationCheck separately checks a given field against the roles in its metadata.
 */
package com.calvodex.sdpod.v3api.entity.validator;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.servicedesk.utils.Layout;
import com.calvodex.servicedesk.utils.LayoutField;
import com.calvodex.servicedesk.v3api.utils.TemplateUtil;

/**
 * Base validator of entities created from templates. Once the references are resolved, the fields
 * the record's form lays out (its template's layouts, else those of the module's default template)
 * are on the call by name as "permitted_fields".
 */
public class TemplatingEntityValidator extends DefaultEntityValidator
{
    public TemplatingEntityValidator(Entity entity)
    {
        super(entity);
    }

    @Override
    public boolean validate(Map<String, FieldDiff> diff, EntityBeanObject currentBean, APIRequest apiRequest) throws Exception
    {
        // Runs first, so references, including the template, are already resolved and the template
        // holds a plain id.
        boolean valid = super.validate(diff, currentBean, apiRequest);
        Map<String, LayoutField> permitted = new HashMap<>();
        // With no such template entity, the map stays empty but is still set on the request.
        Entity templateEntity = Entity.getByName(entity.getName() + "_template");
        if (templateEntity != null) {
            JSONObject template = currentBean.optJSONObject("template");
            // A template given with an id takes precedence over the module's default template;
            // Long.valueOf throws on a non-numeric id.
            Long templateId = template != null && template.has("id") ? Long.valueOf(template.get("id").toString()) : TemplateUtil.getDefaultTemplateId(templateEntity, entity.getName());
            if (templateId != null) {
                for (Object layout : TemplateUtil.getLayouts(TemplateUtil.getTemplateBean(templateEntity.getName(), templateId))) {
                    for (LayoutField field : Layout.parse((JSONObject) layout).getFields()) {
                        // The map is keyed by name, so a field laid out twice keeps the entry from
                        // the last layout.
                        permitted.put(field.getName(), field);
                    }
                }
            }
        }
        // Set on every call, including when the map is empty.
        apiRequest.setTransientValue("permitted_fields", permitted);
        return valid;
    }

    /** Whether the user may set the field (its metadata "roles" for writing); throws 4002 when not. */
    protected boolean doFieldAuthorizationCheck(com.calvodex.sdpod.v3api.entity.Field field, com.calvodex.sdpod.v3api.EntityOperation oper, com.calvodex.sdpod.v3api.bean.EntityBeanObject currentBean, com.calvodex.sdpod.v3api.APIRequest apiRequest) throws Exception
    {
        org.json.JSONArray roles = field.getMetaJSON().optJSONArray("roles");
        // A field with no roles, a field the user did not give, or a request policy that skips
        // authorization all pass.
        if (roles == null || !currentBean.isUserGivenField(field.getName()) || Boolean.TRUE.equals(apiRequest.requestPolicy.skipAuthorization)) {
            return true;
        }
        // One matching role is enough; for example, roles ["a","b"] let a user in role b pass.
        for (int i = 0; i < roles.length(); i++) {
            if (apiRequest.isUserInRole(roles.getString(i))) {
                return true;
            }
        }
        throw new com.calvodex.sdpod.v3api.SDPAPIException(4002, field.getName());
    }
}
