/*
 * Migrates task templates. getData fetches a template's JSON without parent context. When the
 * parent is a project, milestone or request template, it rewrites the template's id to a mapped
 * value taken from transient state. getTransformedEntityData then reshapes the JSON and, for those
 * three parents, moves it under the task key, matching the tasks and task names that getPluralName
 * and getEntityJsonName report in that case. Other templates keep their entityName key and the
 * entity's own plural name.
 */
package com.calvodex.servicedesk.optood.handlers;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.servicedesk.optood.form.EntityDetailsForm;
import com.calvodex.servicedesk.optood.util.OPtoODMigrationUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class TaskTemplateMigrationHandler extends DefaultEntityMigrationHandler {

    @Override
    public String getPluralName() throws Exception {
        // The same three template parents are checked in getEntityJsonName, getData and
        // getTransformedEntityData. Under them the template is treated as a plain task.
        if ("project_template".equals(entityDetails.getParentEntityName()) || "milestone_template".equals(entityDetails.getParentEntityName()) || "request_template".equals(entityDetails.getParentEntityName())) {
            return "tasks";
        }
        Entity entity = Entity.getByName(entityName);
        return entity.getPluralName();
    }

    @Override
    public String getEntityJsonName() throws Exception {
        if ("project_template".equals(entityDetails.getParentEntityName()) || "milestone_template".equals(entityDetails.getParentEntityName()) || "request_template".equals(entityDetails.getParentEntityName())) {
            return "task";
        }
        return entityName;
    }

    @Override
    public JSONObject getData(EntityDetailsForm parentEntityDetails) throws Exception {
        Long taskTemplateID = entityDetails.getPrimaryKeyValue();
        JSONObject entityData = OPtoODMigrationUtil.getInstance().getResponseJSON(entityName, taskTemplateID,null, null, null, null, entityDetails.getApiFramework());
        if ("project_template".equals(entityDetails.getParentEntityName()) || "milestone_template".equals(entityDetails.getParentEntityName()) || "request_template".equals(entityDetails.getParentEntityName())) {
            // TaskTemplateMap is read from this entity's own details and must hold the template
            // id. A missing entry gives a null mappingID, which the offset addition below cannot
            // unbox.
            Map<Long, Long> taskTemplateMap = (Map<Long, Long>) entityDetails.getTransientValue("TaskTemplateMap");
            Long mappingID = taskTemplateMap.get(taskTemplateID);
            JSONObject entityJSON = (JSONObject) entityData.get(entityName);
            if(parentEntityDetails != null && parentEntityDetails.getTaskTempKeyValue() != null){  // offset the mapped id by the parent's task template key
                // For example a mapped id of 5 with a parent key of 1000 gives 1005.
                mappingID = mappingID + parentEntityDetails.getTaskTempKeyValue();
            }
            entityJSON.put("id", mappingID);
            // The primary key is overwritten after the fetch, so later calls on entityDetails see
            // the mapped id instead of the template id.
            entityDetails.setPrimaryKeyValue(mappingID);
        }

        return getTransformedEntityData(entityData);
    }
    
    @Override
    public JSONObject getTransformedEntityData(JSONObject entityData) throws Exception {
        // The superclass runs first and must leave the template under the entityName key, which
        // every step below reads.
        entityData = super.getTransformedEntityData(entityData);
        JSONObject entityJSON = (JSONObject) entityData.get(entityName);
        // A JSON null estimated_effort is kept. An object is split into separate days, hours and
        // minutes fields.
        if (entityJSON.has("estimated_effort") && entityJSON.get("estimated_effort") != JSONObject.NULL) {
            JSONObject estimatedEffort = entityJSON.getJSONObject("estimated_effort");
            entityJSON.put("estimated_effort_hours", estimatedEffort.get("hours"));
            entityJSON.put("estimated_effort_minutes", estimatedEffort.get("minutes"));
            entityJSON.put("estimated_effort_days", estimatedEffort.get("days"));
            entityJSON.remove("estimated_effort");
        }
        if(entityJSON.has("associated_entity")){
            entityJSON.remove("associated_entity");
        }
        if ("project_template".equals(entityDetails.getParentEntityName()) || "milestone_template".equals(entityDetails.getParentEntityName()) || "request_template".equals(entityDetails.getParentEntityName())) {
            // The JSON is taken out from under entityName and put back under task only at the end,
            // after the parent-specific edits.
            entityJSON = (JSONObject) entityData.get(entityName);
            entityData.remove(entityName);
            if ("project_template".equals(entityDetails.getParentEntityName()) || "milestone_template".equals(entityDetails.getParentEntityName())) {
                // Project and milestone template tasks drop the assignment and module fields, and
                // the group loses its site.
                List<String> removeFields = Arrays.asList(new String[]{"marked_technician", "marked_group", "owner", "module"});
                for (String field : removeFields) {
                    if (entityJSON.has(field)) {
                        entityJSON.remove(field);
                    }
                }
                if (entityJSON.has("group")) {
                    if (entityJSON.get("group") != JSONObject.NULL) {
                        JSONObject groupObj = entityJSON.getJSONObject("group");
                        if (groupObj.has("site")) {
                            groupObj.remove("site");
                        }
                    }
                }
            }
            // Request template tasks keep the group's site, but as a new object holding only the
            // id and the name looked up by that id. Any other site fields are dropped.
            if ("request_template".equals(entityDetails.getParentEntityName())) {
                entityJSON.remove("module");
                if (entityJSON.has("group")) {
                    if (entityJSON.get("group") != JSONObject.NULL) {
                        JSONObject groupObj = entityJSON.getJSONObject("group");
                        if (groupObj.has("site") && groupObj.get("site") != JSONObject.NULL && groupObj.getJSONObject("site").has("id")) {
                            Long siteId = groupObj.getJSONObject("site").getLong("id");
                            String siteName = HdServiceDeskUtil.getInstance().getSiteName(siteId);
                            JSONObject siteJsonObject = new JSONObject();
                            siteJsonObject.put("id", siteId);
                            siteJsonObject.put("name", siteName);
                            groupObj.remove("site");
                            groupObj.put("site", siteJsonObject);
                        }
                    }
                }
            }
            entityData.put("task", entityJSON);
        } else if (entityJSON.has("group")) {
            if (entityJSON.get("group") != JSONObject.NULL) {
                JSONObject groupObj = entityJSON.getJSONObject("group");
                if (groupObj.has("site")) {
                    groupObj.remove("site");
                }
            }
        }
        return entityData;
    }

    @Override
    public Map<String, String> getOPtoODAtrributeMap() throws Exception {
        Map<String, String> renamedAttributes = new HashMap<>();
        renamedAttributes.put("type", "task_type");
        renamedAttributes.put("created_time", "created_date");
        return renamedAttributes;
    }
    
    @Override
    public ArrayList<String> getODSDPSafeStrFields() throws Exception {
        ArrayList list=new ArrayList();
        list.add("name");
        list.add("title");
        return list;
    }

    @Override
    public SelectQueryImpl getEntitySelectQuery(SelectQueryImpl sql) throws Exception {
        // The criterion compares ENTITY with general. It is set on the passed query before the
        // superclass method continues with it.
        sql.setCriteria(new Criteria(Column.getColumn(entityTableName, "ENTITY"), "general", 2));
        return super.getEntitySelectQuery(sql);
    }
}
