/*
 * Migrates worklog records: it picks the API entity from the parent type and renames cost and time
 * attributes for the target. getData fetches the record through OPtoODMigrationUtil and hands it
 * to getTransformedEntityData. That method trims time_spent before the inherited transformation
 * runs, then moves change worklogs under their own key.
 */
package com.calvodex.servicedesk.optood.handlers;

import com.calvodex.servicedesk.optood.form.EntityDetailsForm;
import com.calvodex.servicedesk.optood.util.OPtoODMigrationUtil;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class WorklogMigrationHandler extends DefaultEntityMigrationHandler {
    @Override
    public String getPluralName() throws Exception {
        // Appends the character 's' to the entity name, so "worklog" gives "worklogs".
        return this.entityName + 's';
    }
    
    @Override
    public JSONObject getData(EntityDetailsForm parentEntityDetails) throws Exception{
        String entName = "base_worklog";

        String parentEntityName = this.entityDetails.getParentEntityName();

        // These are substring checks tried in this order, and the first match wins. A parent name
        // containing none of the three words falls back to base_worklog.
        if(parentEntityName.contains("change")){
            entName = "change_worklog";
        }
        else if(parentEntityName.contains("problem")){
            entName = "problem_worklog";
        }
        else if(parentEntityName.contains("request")){
            entName = "request_worklog";
        }
        JSONObject entityData = OPtoODMigrationUtil.getInstance().getResponseJSON(entName, entityDetails.getPrimaryKeyValue(), parentEntityDetails.getEntityName(), parentEntityDetails.getPrimaryKeyValue(), null,null,entityDetails.getApiFramework());
        return this.getTransformedEntityData(entityData);
    }
    
    @Override
    public JSONObject getTransformedEntityData(JSONObject entityData) throws Exception {
        JSONObject entityJSON = (JSONObject)entityData.get(this.entityName);
        if(entityJSON.has("time_spent")){
            JSONObject time_spent = (JSONObject)entityJSON.get("time_spent");
            // Only the value member of time_spent is removed before the inherited transformation;
            // the other members stay.
            if(time_spent.has("value")){
                time_spent.remove("value");
            }
        }
        entityData = super.getTransformedEntityData(entityData);
        // This is an exact match on "change", unlike the substring checks in getData. The record
        // is moved under change_worklog and the original key is removed.
        if("change".equals(this.entityDetails.getParentEntityName())) {
            entityData.put("change_worklog", entityData.get(this.entityName));
            entityData.remove(this.entityName);
        }
        return entityData;
    }
    @Override
    public Map<String, String> getOPtoODAtrributeMap() throws Exception{
        // Each key is the source attribute and each value is its name in the target.
        Map<String, String> renamedAttributes = new HashMap<>();
        renamedAttributes.put("other_cost", "other_charge");
        renamedAttributes.put("owner_cost", "tech_charge");
        renamedAttributes.put("total_cost", "total_charge");
        renamedAttributes.put("created_time", "recorded_time");
        renamedAttributes.put("type", "worklog_type");
        return renamedAttributes;
    }

}
