/*
 * Turns problem records into the destination shape and finds the IDs of two special sub-entities.
 * getTransformedEntityData starts from the base-class output and runs each entry of
 * getOPtoODAtrributeMap through the recursive renamer. It then drops attachments and fills a null
 * updated_time. The renamer flattens nested detail fields into prefixed names, and
 * getHTMLFieldNames lists the resulting description paths. getSubEntityIdList runs its own queries
 * for worklog and task_dependency and passes every other sub-entity to the base class.
 */
package com.calvodex.servicedesk.optood.handlers;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.servicedesk.optood.form.EntityDetailsForm;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONObject;

public class ProblemEntityMigrationHandler extends DefaultEntityMigrationHandler {

    private static final Logger LOGGER = Logger.getLogger(ProblemEntityMigrationHandler.class.getName());

    public ProblemEntityMigrationHandler(){
        LOGGER.log(Level.INFO, "ProblemEntityMigrationHandler instantiated");
    }

    @Override
    public String getCreatedTimeColumnField() {
        return "REPORTEDTIME";
    }
    @Override
    public JSONObject getTransformedEntityData(JSONObject entityData) throws Exception {
        // Renames work on the base-class result, so they see field names after the generic
        // transform. get throws if entityName is not a key in that result.
        JSONObject transformedJson = super.getTransformedEntityData(entityData);
        JSONObject entityJSON = updateSubEntityToODAttribute((JSONObject) transformedJson.get(entityName));
        // Top-level attachments are removed here. The nested ones under root_cause, impact_details
        // and symptoms are already gone through empty-target map entries.
        if(entityJSON.has("attachments")) {
            entityJSON.remove("attachments");
        }
        // Only a present but null updated_time is replaced, and an absent key stays absent. For
        // example, {"updated_time":null} becomes {"updated_time":{"value":"0"}}.
        if(entityJSON.has("updated_time") && entityJSON.isNull("updated_time")) {
            JSONObject timeObj = new JSONObject();
            timeObj.put("value","0");
            entityJSON.put("updated_time",timeObj);
        }
        transformedJson.put(entityName,entityJSON);
        return transformedJson;
    }

    /**
     * Applies each map entry in turn to the same object, changing it in place. The HashMap order
     * is unspecified, which is harmless here because no target name is the search key of another
     * entry.
     */
    private JSONObject updateSubEntityToODAttribute(JSONObject entityData) throws Exception {
        Map<String, String> renamedAttributes = getOPtoODAtrributeMap();
        for (String key : renamedAttributes.keySet()) {
            updateSubEntityToODAttribute(entityData, key, renamedAttributes.get(key));
        }
        return entityData;
    }
    /**
     * Renames or deletes one path. The part before the first dot picks a key. With no dot, the
     * value moves to targetKey, or is just removed when targetKey is empty. With a dot, the rest
     * of the path is applied inside the child object, or inside each element of a child array;
     * those elements must be objects for getJSONObject. Example: "root_cause.description" on
     * {"root_cause":{"description":"x"}} gives {"root_cause":{"root_cause_description":"x"}}. A
     * missing key leaves the object untouched.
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
            // For an array, the child written back is a new JSONArray holding the same element
            // objects, each changed in place.
            entityData.put(searchKey, transformedChildObj);
        }
        return entityData;
    }

    @Override
    public Map<String, String> getOPtoODAtrributeMap() throws Exception {
        //the sub entity attributes present in source payload needs to be rename accordingly destination
        //Eg case-1: SourceEntityName.rename.to.null
        //Eg case-2: SourceEntityName.rename.to.TargetEntityName
        Map<String, String> renamedAttributes = new HashMap<>();
        // Dotted keys are paths into nested objects, and the value is the new leaf name inside
        // that object, so these fields stay nested but gain their parent's prefix.
        renamedAttributes.put("known_error_details.comments", "known_error_comments");
        renamedAttributes.put("known_error_details.updated_by", "known_error_details_updated_by");
        renamedAttributes.put("known_error_details.updated_on", "known_error_details_updated_on");
        renamedAttributes.put("root_cause.updated_on", "root_cause_updated_on");
        renamedAttributes.put("root_cause.updated_by", "root_cause_updated_by");
        renamedAttributes.put("root_cause.description", "root_cause_description");
        renamedAttributes.put("symptoms.updated_on", "symptoms_updated_on");
        renamedAttributes.put("symptoms.updated_by", "symptoms_updated_by");
        renamedAttributes.put("symptoms.description", "symptoms_description");
        renamedAttributes.put("impact_details.updated_on", "impact_details_updated_on");
        renamedAttributes.put("impact_details.updated_by", "impact_details_updated_by");
        renamedAttributes.put("impact_details.description", "impact_details_description");
        // Keys without a dot rename top-level fields, e.g. affected_services becomes services.
        renamedAttributes.put("affected_services", "services");
        renamedAttributes.put("associated_assets", "assets");

        // An empty target deletes the field, so these drop the attachments inside each detail
        // object.
        renamedAttributes.put("root_cause.attachments", "");
        renamedAttributes.put("impact_details.attachments", "");
        renamedAttributes.put("symptoms.attachments", "");
        return renamedAttributes;
    }
    @Override
    public ArrayList<String> getHTMLFieldNames() {
        // Adds the description paths in their renamed form, matching the names the renamer
        // produces inside root_cause, impact_details and symptoms.
        ArrayList<String> htmlFieldNames = super.getHTMLFieldNames();
        htmlFieldNames.add("root_cause.root_cause_description");
        htmlFieldNames.add("impact_details.impact_details_description");
        htmlFieldNames.add("symptoms.symptoms_description");
        return htmlFieldNames;
    }

    @Override
    public ArrayList<Long> getSubEntityIdList(EntityDetailsForm subEntityDetails) throws Exception {
        if(!"worklog".equals(subEntityDetails.getEntityName()) && !"task_dependency".equals(subEntityDetails.getEntityName())){
            return super.getSubEntityIdList(subEntityDetails);
        }
        else {
            Long primaryKeyValue = entityDetails.getPrimaryKeyValue();
            ArrayList<Long> subEntityIdList = new ArrayList<>();
            String primaryKeyDefinition = subEntityDetails.getPrimaryKeyDefinition();
            String foreignKeyDefinition = subEntityDetails.getForeignKeyDefinition();
            // Both definitions are read as "Table:Column" and must contain a colon. Without one,
            // indexOf returns -1 and substring(0, -1) throws. Example: "Tbl:COL" gives table Tbl
            // and column COL.
            int index = primaryKeyDefinition.indexOf(':');
            String tableName = primaryKeyDefinition.substring(0, index);
            String primaryKeyColumn = primaryKeyDefinition.substring(index + 1);
            int index1 = foreignKeyDefinition.indexOf(':');
            String foreignTable = foreignKeyDefinition.substring(0, index1);
            String foreignKeyColumn = foreignKeyDefinition.substring(index1 + 1, foreignKeyDefinition.length());
            SelectQueryImpl sql = new SelectQueryImpl(Table.getTable(tableName));
            sql.addSelectColumn(Column.getColumn(tableName, "*"));
            // The foreign table is joined only when the foreign key lives in a different table.
            // Otherwise the filter applies to the main table directly.
            if(!tableName.equals(foreignTable)){
                sql.addJoin(new Join(tableName, foreignTable, new String[]{primaryKeyColumn}, new String[]{foreignKeyColumn}, 2));
                sql.addSelectColumn(Column.getColumn(foreignTable, foreignKeyColumn));
            }
            sql.setCriteria(new Criteria(Column.getColumn(foreignTable, foreignKeyColumn),primaryKeyValue,0 ));
            if("worklog".equals(subEntityDetails.getEntityName())) {
                // restrict worklogs to the charges recorded on this problem's tasks
                SelectQueryImpl subQuery = new SelectQueryImpl(Table.getTable("ProblemToTaskDetails"));
                subQuery.addJoin(new Join("ProblemToTaskDetails", "TaskToCharge", new String[]{"TASKID"}, new String[]{"TASKID"}, 2));
                subQuery.addSelectColumn(Column.getColumn("TaskToCharge", "CHARGEID"));
                subQuery.setCriteria(new Criteria(Column.getColumn("ProblemToTaskDetails", "PROBLEMID"), primaryKeyValue, 0));
                DerivedColumn dc = new DerivedColumn("CHARGEID", subQuery);
                // ANDs the derived CHARGEID condition onto the foreign key filter, so a worklog
                // row must pass both.
                sql.setCriteria(sql.getCriteria().and(new Criteria(Column.getColumn(tableName, primaryKeyColumn), dc, 9)));
            }
            DataObject dob = DataAccessUtil.getInstance().get(sql);
            // When no rows match, the table is absent from the result and an empty list is
            // returned.
            if(dob.containsTable(tableName)) {
                if("worklog".equals(subEntityDetails.getEntityName())){
                    subEntityIdList.addAll(dob.getRowsAsStream(tableName).mapToLong(row -> row.getLong(primaryKeyColumn)).boxed().collect(Collectors.toList()));
                }
                else{
                    // For task dependencies, the IDs are DEPENDENCY_INDEX values, each mapped to
                    // its TASKID and CHILD_TASKID pair. A repeated index keeps only the last row
                    // seen.
                    Map<Long, List<Long>> taskDependencyMap = new HashMap<>();
                    dob.getRowsAsStream(tableName).forEach(row -> {
                                Long dependenyIndex=(Long)row.get("DEPENDENCY_INDEX");
                                List<Long> taskids = new ArrayList<>();
                                taskids.add((Long)row.get("TASKID"));
                                taskids.add((Long)row.get("CHILD_TASKID"));
                                taskDependencyMap.put(dependenyIndex, taskids);
                            }
                    );
                    // Stored on the sub-entity form as a transient value, so later steps can look
                    // up the task pair for each returned ID. The list order follows the HashMap
                    // key set and is unspecified.
                    subEntityDetails.setTransientValue("TaskDependencyMap", taskDependencyMap);
                    subEntityIdList.addAll(taskDependencyMap.keySet());
                }


            }
            return subEntityIdList;
        }
    }

}
