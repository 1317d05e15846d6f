/*
 * Fetches one project member scoped to its parent entity through OPtoODMigrationUtil, then moves
 * the payload from the "member" key to a key named after this entity.
 */
package com.calvodex.servicedesk.optood.handlers;

import com.calvodex.servicedesk.optood.form.EntityDetailsForm;
import com.calvodex.servicedesk.optood.util.OPtoODMigrationUtil;

import org.json.JSONObject;

public class ProjectMemberMigrationHandler extends DefaultEntityMigrationHandler {

    @Override
    public String getPluralName() throws Exception {
        // The plural is the entity name with "s" appended.
        return this.entityName + "s";
    }

    @Override
    public JSONObject getData(EntityDetailsForm parentEntityDetails) throws Exception {
        JSONObject entityData = OPtoODMigrationUtil.getInstance().getResponseJSON(this.entityName,this.entityDetails.getPrimaryKeyValue(),parentEntityDetails.getEntityName(),parentEntityDetails.getPrimaryKeyValue(),null,null, this.entityDetails.getApiFramework());
        return getTransformedEntityData(entityData);
    }
	
    @Override
    public JSONObject getTransformedEntityData(JSONObject entityData) throws Exception {
        // For example, {"member":{...}} becomes {entityName:{...}}; the object is moved, not
        // copied, and the same JSONObject is returned.
        JSONObject entityJSON = (JSONObject) entityData.get("member");
        entityData.put(this.entityName, entityJSON);
        entityData.remove("member");
        return entityData;
    }
}
