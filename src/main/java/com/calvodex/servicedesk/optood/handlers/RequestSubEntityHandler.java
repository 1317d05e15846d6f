/*
 * Handles the sub entities of a request, switching on entityName for request_note, reminder and
 * worklog_timer. getData fetches the raw JSON, through OD for reminders and through the entity's
 * API framework otherwise, then passes it to getTransformedEntityData, which reshapes it before
 * and after the superclass transform. getPluralName, getODSDPSafeStrFields and
 * getOPtoODAtrributeMap supply per-entity settings. For entity names they do not test, they fall
 * back to null, an empty list or the superclass map.
 */
package com.calvodex.servicedesk.optood.handlers;

import com.calvodex.servicedesk.optood.form.EntityDetailsForm;
import com.calvodex.servicedesk.optood.util.OPtoODMigrationUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class RequestSubEntityHandler extends DefaultEntityMigrationHandler {

    private static Logger logger = Logger.getLogger(RequestSubEntityHandler.class.getName());

    public RequestSubEntityHandler() {
        logger.log(Level.INFO, "RequestSubEntityHandler instantiated");
    }

    @Override
    public JSONObject getData(EntityDetailsForm parentEntityDetails) throws Exception {

        //reminders are fetched via OD, the other sub entities via the API framework of the entity.
        if(entityName.equals("reminder")) {
            // The reminder call passes the reminder key, the parent's name and key, two nulls and
            // false; its result goes through the same transform as the other sub entities.
            JSONObject entityData = OPtoODMigrationUtil.getInstance().getResponseJSONViaOD(entityName, entityDetails.getPrimaryKeyValue(), parentEntityDetails.getEntityName(), parentEntityDetails.getPrimaryKeyValue(), null, null, false);
            return getTransformedEntityData(entityData);
        }

        JSONObject entityData = OPtoODMigrationUtil.getInstance().getResponseJSON(entityName, entityDetails.getPrimaryKeyValue(), parentEntityDetails.getEntityName(), parentEntityDetails.getPrimaryKeyValue(), null, null, entityDetails.getApiFramework());
        return getTransformedEntityData(entityData);
    }

    @Override
    public JSONObject getTransformedEntityData(JSONObject entityData) throws Exception {
        // The note payload arrives under the key 'note'. It is moved under entityName
        // ('request_note') before the superclass transform, so the payload is keyed by the entity
        // name.
        if(entityName.equals("request_note")) {
            JSONObject entityJSON = (JSONObject) entityData.get("note");
            entityData.remove("note");
            entityData.put(entityName, entityJSON);
        }
        entityData=  super.getTransformedEntityData(entityData);
        if(entityName.equals("reminder")) {
            JSONObject entityJSON = (JSONObject) entityData.get(entityName);
            JSONObject remindBefore = new JSONObject();
            // remind_before arrives as milliseconds and becomes an object. 900000 gives minutes 15
            // and value "900000"; 90000 gives minutes 1, because long division drops the
            // remainder.
            long notifyMillis=    entityJSON.getLong("remind_before");
            remindBefore.put("minutes",notifyMillis/60000);
            remindBefore.put("value",Long.toString(notifyMillis));
            entityJSON.put("remind_before",remindBefore);
            // status arrives as an object and is flattened to its internal_name string; a missing
            // status or internal_name throws.
            String status = entityJSON.getJSONObject("status").getString("internal_name");
            entityJSON.put("status",status);
        }
        return super.getTransformedEntityData(entityData);
    }

    @Override
    public String getPluralName() throws Exception {
        // Returns null for any entity other than the three named here.
        if (entityName.equals("request_note")) {
            return "notes";
        }
        else if (entityName.equals("worklog_timer") || entityName.equals("reminder")) {
            return entityName + "s";
        }
        return null;
        
    }

    @Override
    public ArrayList<String> getODSDPSafeStrFields() throws Exception {
        ArrayList<String> list = new ArrayList<>();
        if (entityName.equals("worklog_timer")) {
            list.add("comment");
        }
        else if(entityName.equals("reminder")) {
            list.add("summary");
            list.add("status");
        }
        return list;
    }

    @Override
    public Map<String, String> getOPtoODAtrributeMap() throws Exception {
        // For notes, the OP fields added_by and added_time map to created_by and created_time;
        // every other entity uses the superclass map.
        if (entityName.equals("request_note")) {
            Map<String, String> renamedAttributes = new HashMap<>();
            renamedAttributes.put("added_by", "created_by");
            renamedAttributes.put("added_time", "created_time");
            return renamedAttributes;
        }
        
        return super.getOPtoODAtrributeMap();
    }
}
