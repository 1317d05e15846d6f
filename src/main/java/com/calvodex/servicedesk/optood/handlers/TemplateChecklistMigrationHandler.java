/*
 * Turns a template_checklist record into a template_checklist_association payload under the plural
 * name checklists. It drops the order and request_template keys and the nested checklist's title.
 */
package com.calvodex.servicedesk.optood.handlers;

import org.json.JSONObject;

/**
 * Handler for Template Checklist association
 */
public class TemplateChecklistMigrationHandler extends DefaultEntityMigrationHandler {
    @Override
    public String getPluralName() throws Exception {
        return "checklists";
    }

    @Override
    public String getEntityJsonName() throws Exception {
        return "template_checklist_association";
    }

    @Override
    public JSONObject getTransformedEntityData(JSONObject entityData) throws Exception {
        JSONObject entityJSON = new JSONObject();
        // getJSONObject returns the nested object itself, so the removals below also change the
        // caller's entityData.
        JSONObject checklist_template = entityData.getJSONObject("template_checklist");
        checklist_template.remove("order");
        checklist_template.remove("request_template");
        JSONObject checklist = checklist_template.getJSONObject("checklist");
        checklist.remove("title");
        checklist_template.put("checklist", checklist);
        entityJSON.put("template_checklist_association", checklist_template);
        return entityJSON;
    }
}
