/*
 * Reshapes a problem note for the destination. After the base-class transform, it renames fields
 * through an ordered map, strips fields the destination does not take, and moves the note from the
 * problem_note key to a note key. The recursive renamer follows dotted paths into nested objects
 * or into each array element, and an empty target deletes the field. getPluralName supplies
 * "notes" as the plural for problem_note.
 */
package com.calvodex.servicedesk.optood.handlers;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class ProblemNotesMigrationHandler extends DefaultEntityMigrationHandler {

    private static Logger logger = Logger.getLogger(ProblemNotesMigrationHandler.class.getName());

    public ProblemNotesMigrationHandler(){
        logger.log(Level.INFO, "ProblemNotesMigrationHandler instantiated");
    }

    @Override
    public JSONObject getTransformedEntityData(JSONObject entityData) throws Exception {
        JSONObject transformedJson = super.getTransformedEntityData(entityData);
        // Renaming runs before the removals, so added_by and added_time are already under their
        // new names when the other fields are stripped.
        JSONObject entityJSON = updateSubEntityToODAttribute((JSONObject) transformedJson.get(entityName));
        // Each of these keys is removed whether or not it is present, since JSONObject.remove on a
        // missing key does nothing.
        entityJSON.remove("last_updated_by");
        entityJSON.remove("last_updated_time");
        entityJSON.remove("problem");
        entityJSON.remove("attachments");
        entityJSON.remove("has_attachments");
        entityJSON.remove("id");

        // Re-keys the wrapper: the edited note, read through entityName, is stored under note, and
        // the problem_note key is dropped.
        transformedJson.remove("problem_note");
        transformedJson.put("note",entityJSON);
        return transformedJson;
    }

    @Override
    public String getPluralName() throws Exception {
        // Only the problem_note entity gets the fixed plural; any other name falls back to the
        // base class.
        if(entityName.equals("problem_note")){
            return "notes";
        }
        return super.getPluralName();
    }

    @Override
    public Map<String, String> getOPtoODAtrributeMap() throws Exception {
        //the sub entity attributes present in source payload needs to be rename accordingly destination
        //Eg case-1: SourceEntityName.rename.to.null
        //Eg case-2: SourceEntityName.rename.to.TargetEntityName
        Map<String, String> renamedAttributes = new LinkedHashMap<>();
        // Put first, and the map keeps its order, so the performed_by entries below find the
        // renamed object.
        renamedAttributes.put("added_by","performed_by");
        renamedAttributes.put("added_time","performed_time");
        renamedAttributes.put("performed_by.is_vipuser","performed_by.is_vip_user");
        // An empty target removes profile_pic from inside performed_by. For example,
        // {"added_by":{"profile_pic":"p"}} ends as {"performed_by":{}}.
        renamedAttributes.put("performed_by.profile_pic","");
        return renamedAttributes;
    }

    private JSONObject updateSubEntityToODAttribute(JSONObject entityData) throws Exception {
        Map<String, String> renamedAttributes = getOPtoODAtrributeMap();
        for (String key : renamedAttributes.keySet()) {
            updateSubEntityToODAttribute(entityData, key, renamedAttributes.get(key));
        }
        return entityData;
    }
    /**
     * A key that is not present is skipped. With no dot, the value moves to targetKey. Otherwise
     * the remaining path is applied inside the child object or inside each array element, and
     * those elements must be objects.
     */
    private JSONObject updateSubEntityToODAttribute(JSONObject entityData, String searchQuery, String targetKey) throws Exception {
        String  searchKey = searchQuery.contains(".")? searchQuery.substring(0,searchQuery.indexOf(".")) : searchQuery;
        if (entityData.has(searchKey)) {
            Object srcValue =  entityData.get(searchKey);
            Object transformedChildObj =null;
            if (searchQuery.contains(".") == false){
                if(!targetKey.isEmpty()){ entityData.put(targetKey, srcValue); }
                entityData.remove(searchKey);
                return entityData;
            }else if(searchQuery.contains(".") && srcValue instanceof JSONObject){
                transformedChildObj = updateSubEntityToODAttribute((JSONObject)srcValue, searchQuery.substring(searchQuery.indexOf(".")+1), targetKey);
            } else if (searchQuery.contains(".") && srcValue instanceof JSONArray) {
                transformedChildObj = new JSONArray();
                for(int i=0;i<((JSONArray)srcValue).length();i++){
                    Object transformObj = updateSubEntityToODAttribute(((JSONArray) srcValue).getJSONObject(i), searchQuery.substring(searchQuery.indexOf(".")+1), targetKey);
                    ((JSONArray)transformedChildObj).put(transformObj);
                }
            }
            entityData.put(searchKey, transformedChildObj);
        }
        return entityData;
    }
}
