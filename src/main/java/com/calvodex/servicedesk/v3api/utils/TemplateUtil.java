/*
 * Reads and edits template JSON: it lists a template's layouts, strips fields from the layouts and
 * from the default values, checks the sections of a layout, and finds the template marked
 * is_default. handleDynamicFieldDelete ties these together. It lists the templates, reads each one
 * in full, and runs removeFieldsFromLayout on the layouts array inside that template, which
 * changes the array in place. It then strips the default values and sends the same layouts array
 * back in an update. The default-template lookups scan only one page of the template list, and
 * neither holds any state between calls.
 */
package com.calvodex.servicedesk.v3api.utils;

import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.TemplateBean;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.servicedesk.utils.CustomModuleUtil;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Helpers for the layout templates of problems, releases and spaces: the template's layouts, its default
 * values, the default template of a module, and the clean-up when a field goes away.
 * A template JSON holds "layouts" (each with "sections" of "fields") and the default values of the templated
 * entity under that entity's name.
 */
public class TemplateUtil
{
    /**
     * Only handleDynamicFieldDelete writes to this logger, once per template it updates.
     */
    private static Logger logger = Logger.getLogger(TemplateUtil.class.getName());

    /** The tables a cached default template is read from; the cache entry goes when one of them changes. */
    public static final List<String> TEMPLATE_TABLE_LIST = Arrays.asList("TemplateDefinition", "TemplateFieldValues");

    /** The templated entity of a template entity: problem for problem_template, space for space_template. */
    public static String getTemplatingEntityName(String templateEntityName)
    {
        if (templateEntityName == null) {
            return null;
        }
        // The suffix is 9 characters, so "problem_template" (16 characters) gives substring(0, 7),
        // which is "problem". A name without the suffix, such as "space", comes back unchanged.
        return templateEntityName.endsWith("_template") ? templateEntityName.substring(0, templateEntityName.length() - "_template".length()) : templateEntityName;
    }

    /** The module id of the entity that the template entity makes templates for. */
    public static Long getTemplatingEntityId(String templateEntityName) throws Exception
    {
        return CustomModuleUtil.getEntityID(getTemplatingEntityName(templateEntityName));
    }

    /** The layouts of a template JSON (empty when it has none). */
    public static JSONArray getLayouts(JSONObject template)
    {
        // When the template has layouts, the array returned is the one inside the template, so
        // edits to it change the template. The empty array built for a missing template or key is
        // detached, and edits to it go nowhere.
        JSONArray layouts = template == null ? null : template.optJSONArray("layouts");
        return layouts == null ? new JSONArray() : layouts;
    }

    /** Removes the fields from every section of the layouts; true when one was removed. */
    public static boolean removeFieldsFromLayout(JSONArray layouts, List<String> fieldNames)
    {
        boolean removed = false;
        for (int l = 0; l < layouts.length(); l++) {
            JSONArray sections = layouts.getJSONObject(l).optJSONArray("sections");
            for (int s = 0; sections != null && s < sections.length(); s++) {
                JSONArray fields = sections.getJSONObject(s).optJSONArray("fields");
                // Walks each fields array from the end so that removing index f does not shift the
                // entries not yet visited. A forward loop over [a, b] with both names listed would
                // remove a and then skip b.
                for (int f = fields == null ? -1 : fields.length() - 1; f >= 0; f--) {
                    if (fieldNames.contains(fields.getJSONObject(f).optString("name"))) {
                        fields.remove(f);
                        removed = true;
                    }
                }
            }
        }
        return removed;
    }

    /** Removes the fields' default values from the template (kept under the templated entity's name). */
    public static void removeDefaultValueForFields(String entityName, JSONObject template, List<String> fieldNames)
    {
        // The defaults object is edited in place. A template without defaults under entityName is
        // left as it is.
        JSONObject defaults = template.optJSONObject(entityName);
        if (defaults != null) {
            for (String name : fieldNames) {
                defaults.remove(name);
            }
        }
    }

    /** Checks the sections of a layout: each has a fields array, and no field is placed twice. */
    public static void validateLayout(JSONArray sections) throws SDPAPIException
    {
        // seen catches a name the second time it appears, and every later repeat also goes into
        // repeated. A field placed three times as "title" is therefore reported as [title, title].
        Set<String> seen = new HashSet<>();
        List<String> repeated = new ArrayList<>();
        for (int s = 0; s < sections.length(); s++) {
            JSONObject section = sections.optJSONObject(s);
            // The first section that is not an object or has no fields array stops the check with
            // 4012, before any duplicates are reported.
            if (section == null || section.optJSONArray("fields") == null) {
                throw new SDPAPIException(4012, "sections.fields");
            }
            JSONArray fields = section.getJSONArray("fields");
            for (int f = 0; f < fields.length(); f++) {
                // The null default lets a field object with no name reach the 4012 below instead
                // of being counted under a placeholder name.
                String name = fields.getJSONObject(f).optString("name", null);
                if (name == null) {
                    throw new SDPAPIException(4012, "sections.fields.name");
                }
                if (!seen.add(name)) {
                    repeated.add(name);
                }
            }
        }
        // Duplicates are reported only after all sections are scanned, so one 4001 lists every
        // repeated name.
        if (!repeated.isEmpty()) {
            throw new SDPAPIException(4001, repeated.toString());
        }
    }

    /** Checks that the template's layouts place the field. */
    public static void checkFieldInTemplate(JSONObject template, String fieldName) throws SDPAPIException
    {
        // A null template gives no layouts, so the loop finds nothing and the method throws 4001.
        JSONArray layouts = getLayouts(template);
        for (int l = 0; l < layouts.length(); l++) {
            JSONArray sections = layouts.getJSONObject(l).optJSONArray("sections");
            for (int s = 0; sections != null && s < sections.length(); s++) {
                JSONArray fields = sections.getJSONObject(s).optJSONArray("fields");
                for (int f = 0; fields != null && f < fields.length(); f++) {
                    if (fieldName.equals(fields.getJSONObject(f).optString("name"))) {
                        return;
                    }
                }
            }
        }
        throw new SDPAPIException(4001, fieldName);
    }

    /** The template with that id, read as the system user. */
    public static TemplateBean getTemplateBean(String templateEntityName, Long templateId) throws Exception
    {
        // When the bean read back is not already a TemplateBean, every top-level key is put into a
        // new TemplateBean, so callers always get that type.
        EntityBeanObject bean = SDPAPIUtil.getEntityBeanObject(templateEntityName, templateId);
        if (bean instanceof TemplateBean) {
            return (TemplateBean) bean;
        }
        TemplateBean templateBean = new TemplateBean();
        for (String key : bean.keySet()) {
            templateBean.put(key, bean.get(key));
        }
        return templateBean;
    }

    private static JSONObject findDefault(Entity templateEntity) throws Exception
    {
        // Only the first 100 rows are listed, so a default template beyond them is not found and
        // the lookups return null.
        JSONObject listInfo = new JSONObject().put("row_count", 100);
        JSONArray templates = SDPAPIUtil.getJSONArrayForEntity(templateEntity.getName(), listInfo, null, Boolean.TRUE, Boolean.FALSE);
        for (int i = 0; i < templates.length(); i++) {
            JSONObject template = templates.getJSONObject(i);
            // The first template flagged is_default wins. A row without the flag counts as not
            // default.
            if (template.optBoolean("is_default", false)) {
                return template;
            }
        }
        return null;
    }

    /** The module's default template (the one marked is_default), or null. */
    public static TemplateBean getDefaultTemplate(Entity templateEntity, String module) throws Exception
    {
        JSONObject template = findDefault(templateEntity);
        // The id goes through toString, so it parses whether the list gives it as a number or as a
        // string.
        return template == null ? null : getTemplateBean(templateEntity.getName(), Long.valueOf(template.get("id").toString()));
    }

    /** The id of the module's default template, or null. */
    public static Long getDefaultTemplateId(Entity templateEntity, String module) throws Exception
    {
        JSONObject template = findDefault(templateEntity);
        return template == null ? null : Long.valueOf(template.get("id").toString());
    }

    /** After a field of the module is deleted: removes it from the layouts and default values of every template. */
    public static void handleDynamicFieldDelete(String module, String templateEntityName, String fieldName) throws Exception
    {
        // Only the first 1000 templates are listed and cleaned.
        JSONObject listInfo = new JSONObject().put("row_count", 1000);
        JSONArray templates = SDPAPIUtil.getJSONArrayForEntity(templateEntityName, listInfo, null, Boolean.TRUE, Boolean.FALSE);
        List<String> names = Arrays.asList(fieldName);
        for (int i = 0; i < templates.length(); i++) {
            Long templateId = Long.valueOf(templates.getJSONObject(i).get("id").toString());
            // Each template is read again one by one. A template that reads back as null is
            // skipped, not updated.
            JSONObject template = SDPAPIUtil.getJSONObjectForEntity(templateEntityName, templateId, EntityOperation.GET, null, null, Boolean.TRUE, null);
            if (template == null) {
                continue;
            }
            JSONArray layouts = getLayouts(template);
            // This call changes the layouts array inside the fetched template, so the update below
            // already carries the field's removal.
            boolean inLayout = removeFieldsFromLayout(layouts, names);
            JSONObject defaults = template.optJSONObject(module);
            // The default values are looked up under the module name passed in, and the same name
            // is used for the removal and the update below.
            boolean inDefaults = defaults != null && defaults.has(fieldName);
            // An update is sent only when the field was in a layout or in the defaults, so
            // templates without it are left untouched.
            if (inLayout || inDefaults) {
                // This removes the field from the same defaults object that goes into the input,
                // so the update no longer carries the field.
                removeDefaultValueForFields(module, template, names);
                // The input always carries the full layouts, and carries the defaults only when
                // the template had some.
                JSONObject input = new JSONObject().put("layouts", layouts);
                if (defaults != null) {
                    input.put(module, defaults);
                }
                APIRequest request = SDPAPIUtil.invokeUpdateAPI(templateEntityName, templateId, null, input, null, Boolean.TRUE, Boolean.TRUE, Boolean.FALSE,
                        Boolean.FALSE, null, Boolean.FALSE, Boolean.FALSE);
                // The update's success is only logged. A failed update throws nothing, and the
                // loop goes on to the next template.
                logger.log(Level.INFO, "Field {0} removed from template {1}: {2}", new Object[] { fieldName, templateId, SDPAPIUtil.isAPICallSuccessfull(request) });
            }
        }
    }
}
