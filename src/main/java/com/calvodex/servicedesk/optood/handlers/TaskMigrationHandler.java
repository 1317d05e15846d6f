/*
 * Migrates tasks. getData fetches one task as JSON by one of three routes, chosen by the parent: a
 * nested project, milestone, task API GET for milestone tasks, or the migration utility's response
 * with or without the parent. It then patches the status for cancelled parent requests and
 * attaches template task ids read from the parent's transient values. Finally
 * getTransformedEntityData reshapes and renames the task fields. getSubEntityIdList lists child
 * row ids by foreign key, getEntitySelectQuery adds a MODULE criterion, and
 * getPreValidationResults reports tasks whose cost or effort values exceed fixed limits.
 */
package com.calvodex.servicedesk.optood.handlers;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.query.util.HdSelectQueryUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.APIHandler;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.utils.TaskUtil;
import com.calvodex.servicedesk.optood.form.EntityDetailsForm;
import com.calvodex.servicedesk.optood.util.OPtoODMigrationUtil;
import com.calvodex.servicedesk.project.util.MileStoneUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class TaskMigrationHandler extends DefaultEntityMigrationHandler {

    @Override
    public String getCreatedTimeColumnField() {
        return "CREATEDDATE";
    }

    @Override
    public JSONObject getData(EntityDetailsForm parentEntityDetails) throws Exception {
        JSONObject entityData;
        // For change parents the parent's id and name are stored as transient values on this
        // task's details, and the fetch below then takes the general parent branch, because change
        // is neither milestone nor null.
        if (parentEntityDetails != null && "change".equals(parentEntityDetails.getEntityName())) {
            entityDetails.setTransientValue("ParentEntityId", parentEntityDetails.getPrimaryKeyValue());
            entityDetails.setTransientValue("ParentEntityName", parentEntityDetails.getEntityName());
        }
        if(parentEntityDetails != null && "milestone".equals(parentEntityDetails.getEntityName())){  //milestone tasks are fetched through project -> milestone navigation
            // The navigation chain is built outermost first: the project level is made first and
            // passed as the parent of the milestone level. The project id is looked up from the
            // milestone id, since the parent form holds only the milestone.
            Entity grandParentEntity = Entity.getByName("project");
            Entity parentEntity = Entity.getByName("milestone");
            Field parentField = EntityFields.getCollectionFieldFromParentEntity(parentEntity, grandParentEntity);
            Long projectId =  MileStoneUtil.getInstance().getParentProjectID(parentEntityDetails.getPrimaryKeyValue());
            NavigationInfo parentNavInfo = new NavigationInfo(grandParentEntity, projectId, parentField, null);
            Entity entity = Entity.getByName(entityName);
            Long entityId =  entityDetails.getPrimaryKeyValue();
            Long parentEntityId = parentEntityDetails.getPrimaryKeyValue();
            // The task is addressed by its own id, and the milestone navigation is nested under
            // the project navigation built above.
            InputData inputData = new InputData(null, entity, new Long(entityId), true);
            Field field = EntityFields.getCollectionFieldFromParentEntity(entity, parentEntity);
            NavigationInfo navigationInfo = new NavigationInfo(parentEntity, parentEntityId, field, parentNavInfo);
            APIRequest apiRequest =  APIRequest.getInstance(inputData, navigationInfo, true, EntityOperation.GET);
            APIHandler handler = apiRequest.getAPIHandler();
            // The handler fills apiRequest.er, which APIResult then turns into the GET response
            // JSON used as the entity data.
            handler.handleAPICall(apiRequest);
            APIResult result = new APIResult(apiRequest.er);
            entityData = result.getResultJSON(EntityOperation.GET);
        } else if (parentEntityDetails != null) {
            entityData = OPtoODMigrationUtil.getInstance().getResponseJSON(entityName, entityDetails.getPrimaryKeyValue(), parentEntityDetails.getEntityName(), parentEntityDetails.getPrimaryKeyValue(), null, null, entityDetails.getApiFramework());
        } else {
            entityData = OPtoODMigrationUtil.getInstance().getResponseJSON(entityName, entityDetails.getPrimaryKeyValue(), null, null, null, null, entityDetails.getApiFramework());
        }
        if(parentEntityDetails != null && parentEntityDetails.getTransientValue("isCancelledRequest") != null && (boolean)parentEntityDetails.getTransientValue("isCancelledRequest")){ //tasks of cancelled requests that are not closed get the Cancelled status
            // The status object is edited in place inside entityData, so nothing has to be put
            // back. The task counts as closed when its status id, parsed from the JSON value as a
            // Long, is a key of the closed-status map.
            JSONObject entityJSON = (JSONObject) entityData.get("task");
            JSONObject statusJson = (JSONObject)entityJSON.get("status");
            HashMap statusMap = HdSelectQueryUtil.getStatusByType("closed");
            if(!statusMap.containsKey(Long.valueOf(statusJson.get("id").toString()))){
                DataObject statDO=HdServiceDeskUtil.getInstance().getStatusDefinitionDO();
                // The replacement happens only when the status definitions load with a
                // StatusDefinition table. The row whose INTERNALNAME is Cancelled supplies the id,
                // name and color that overwrite the task's status.
                if(!statDO.isEmpty() && statDO.containsTable("StatusDefinition")) {             
                    JSONObject statusMapJson = new JSONObject();
                    Row row = statDO.getRow("StatusDefinition",new Criteria(Column.getColumn("StatusDefinition", "INTERNALNAME"),"Cancelled", 0));
                    statusJson.put("id",(Long)row.get("STATUSID"));
                    statusJson.put("name",(String)row.get("STATUSNAME"));
                    statusJson.put("color",(String)row.get("STATUSCOLOR"));
                }
            }
           
        }
        //Starts template task mapping
        if(parentEntityDetails != null && parentEntityDetails.getTransientValue("TemplateTaskMap") != null){
            // The parent supplies a map from task id to a JSON value. A task absent from the map
            // gets no request_template_task_ids field.
            HashMap<Long, JSONObject> templateTaskMap = (HashMap<Long, JSONObject>) parentEntityDetails.getTransientValue("TemplateTaskMap");
            JSONObject entityJSON = (JSONObject)entityData.get("task");
            if(templateTaskMap.containsKey(entityDetails.getPrimaryKeyValue())){
                entityJSON.put("request_template_task_ids",templateTaskMap.get(entityDetails.getPrimaryKeyValue()));
            }
        }
        //Ends template task mapping
        return getTransformedEntityData(entityData);
    }

    /**
     * Lists ids of the child rows that point at this task. Both definitions are read as
     * Table:Column, but the table comes only from the primary key definition, so the foreign key
     * column must sit in that same table. For example T:ID and X:TASK_ID select ID and TASK_ID
     * from T where TASK_ID equals this task's id. A primary key definition without a colon makes
     * substring(0, -1) throw. A foreign key definition without one is used whole as the column
     * name.
     */
    @Override
    public ArrayList<Long> getSubEntityIdList(EntityDetailsForm subEntityDetails) throws Exception {
        Long primaryKeyValue = entityDetails.getPrimaryKeyValue();
        ArrayList<Long> subEntityIdList = new ArrayList<Long>();
        String primaryKeyDefinition = subEntityDetails.getPrimaryKeyDefinition();
        String foreignKeyDefinition = subEntityDetails.getForeignKeyDefinition();
        int index = primaryKeyDefinition.indexOf(':');
        String tableName = primaryKeyDefinition.substring(0, index);
        String primaryKeyColumn = primaryKeyDefinition.substring(index + 1);
        index = foreignKeyDefinition.indexOf(':');
        String foreignKeyColumn = foreignKeyDefinition.substring(index + 1);
        SelectQueryImpl sql = new SelectQueryImpl(Table.getTable(tableName));
        sql.addSelectColumn(Column.getColumn(tableName, primaryKeyColumn));
        sql.addSelectColumn(Column.getColumn(tableName, foreignKeyColumn));
        Criteria criteria = new Criteria(Column.getColumn(tableName, foreignKeyColumn), primaryKeyValue, 0);
        sql.setCriteria(criteria);
        DataObject dob = DataAccessUtil.getInstance().get(sql);
        Row row;
        // With no matching rows the table is absent from the result, so the list comes back empty
        // rather than null.
        if (dob.containsTable(tableName)) {
            Iterator itr = dob.getRows(tableName);
            while (itr.hasNext()) {
                row = (Row) itr.next();
                subEntityIdList.add((Long) row.get(primaryKeyColumn));
            }
        }
        return subEntityIdList;
    }

    /**
     * Reshapes the fetched JSON in place and returns the same object. The task normally sits under
     * the task key. For change parents it is first moved under entityName, so callers see a
     * different top-level key for change tasks. module is forced to Change only when that field
     * already exists.
     */
    @Override
    public JSONObject getTransformedEntityData(JSONObject entityData) throws Exception {
        JSONObject entityJSON = (JSONObject) entityData.get("task");
        if("change".equals(entityDetails.getParentEntityName())){
            entityData.put(entityName,entityData.get("task"));
            entityData.remove("task");
            entityJSON = (JSONObject) entityData.get(entityName);
            if(entityJSON.has("module")){
                entityJSON.put("module","Change");
            }
            if(entityJSON.has("stage")){
                // stage is renamed to change_stage, and the nested change object loses
                // short_description.
                entityJSON.put("change_stage",entityJSON.getJSONObject("stage"));
                entityJSON.remove("stage");
            }
            if(entityJSON.has("change")){
                JSONObject changeJSON = (JSONObject) entityJSON.get("change");
                changeJSON.remove("short_description");
            }
        }

        if (entityJSON.has("scheduled_end_time")) {
            // A JSON null scheduled_end_time is left as it is. Only an object value has days_diff
            // dropped.
            if (entityJSON.get("scheduled_end_time") != JSONObject.NULL) {
                JSONObject scheduledEndTimeJson = (JSONObject) entityJSON.get("scheduled_end_time");
                if (scheduledEndTimeJson.has("days_diff")) {
                    scheduledEndTimeJson.remove("days_diff");
                }
            }
        }
        // The comparison is against the string -1, so an index of -1 held as a number is not
        // replaced with 1.
        if (entityJSON.has("index") && entityJSON.get("index").equals("-1")) {
            entityJSON.put("index", "1");
        }
        if (entityJSON.has("associated_entity")) {
            // A general association is removed. When isMSPLicense is true, module is then set to
            // general instead.
            if ("general".equals(entityJSON.get("associated_entity"))) {
                entityJSON.remove("associated_entity");
                if(ServiceDeskUtil.getInstance().isMSPLicense()){
                    entityJSON.put("module", "general");
                }
            }
        }
        
        if(entityJSON.has("attachments")){
            entityJSON.remove("attachments");
        }
        if (entityJSON.has("template")) {
            if (entityJSON.get("template") != JSONObject.NULL) {
                JSONObject templateJson = (JSONObject) entityJSON.get("template");
                if(templateJson.has("name")){
                    templateJson.remove("name");
                }
            }
        }
        //Splitting estimated_effort into estimated_effort_hours, estimated_effort_minutes and estimated_effort_days fields
        if (entityJSON.has("estimated_effort")) {
            // estimated_effort must be an object holding hours, minutes and days, since
            // getJSONObject and get throw otherwise. For example {days:1, hours:2, minutes:30}
            // becomes estimated_effort_days 1, estimated_effort_hours 2 and
            // estimated_effort_minutes 30.
            JSONObject estimatedEffort = entityJSON.getJSONObject("estimated_effort");
            entityJSON.put("estimated_effort_hours", estimatedEffort.get("hours"));
            entityJSON.put("estimated_effort_minutes", estimatedEffort.get("minutes"));
            entityJSON.put("estimated_effort_days", estimatedEffort.get("days"));
            entityJSON.remove("estimated_effort");
        }
        //Renaming OP attributes to their OD names
        Map<String, String> optoodAttributeMap = getOPtoODAtrributeMap();
        if (optoodAttributeMap != null) {
            for (String attributeName : optoodAttributeMap.keySet()) {
                if (entityJSON.has(attributeName)) {
                    entityJSON.put(optoodAttributeMap.get(attributeName), entityJSON.get(attributeName));
                    entityJSON.remove(attributeName);
                }
            }
        }
        return entityData;
    }

    @Override
    public Map<String, String> getOPtoODAtrributeMap() throws Exception {
        // None of the target names is also a source name, so the renaming loop's result does not
        // depend on HashMap iteration order.
        Map<String, String> renamedAttributes = new HashMap<>();
        renamedAttributes.put("created_time", "created_date");
        renamedAttributes.put("type", "task_type");
        renamedAttributes.put("estimated_effort_ms", "estimated_effort");
        renamedAttributes.put("marked_owner","marked_technician");
        return renamedAttributes;
    }
    
    @Override
    public ArrayList<String> getODSDPSafeStrFields() throws Exception {
        ArrayList list=new ArrayList();
        list.add("title");
        list.add("module");
        return list;
    }

    @Override
    public SelectQueryImpl getEntitySelectQuery(SelectQueryImpl sql) throws Exception {
        // The criterion compares MODULE with general. It is set on the passed query before the
        // superclass method continues with it.
        sql.setCriteria(new Criteria(Column.getColumn(entityTableName, "MODULE"), "general", 0));
        return super.getEntitySelectQuery(sql);
    }
    
    
    /**
     * Builds one report entry per field over its limit, so a single task can yield up to four
     * entries. The query fetches rows matching any of four limit comparisons joined with or. The
     * loop then re-checks each field with a strict greater-than and skips null columns.
     */
    @Override
    public JSONArray getPreValidationResults() throws Exception {
        JSONArray toReturnArray = new JSONArray();
        
        Long addtionalCost        = 9999999999999999L;
        Long estimatedEffortDays  = 9999L; 
        Long estimatedEffortHrs   = 999L; 
        Long estimatedEffortMins  = 999L; 

        SelectQueryImpl sql = TaskUtil.getInstance().getTaskSelectQuery();

        Criteria cri = new Criteria(Column.getColumn("TaskDetails", "ADDTIONAL_COST"), addtionalCost, 5);
        cri = cri.or(new Criteria(Column.getColumn("TaskDetails", "ESTIMATEDEFFORTDAYS"), estimatedEffortDays, 5)) ;
        cri = cri.or(new Criteria(Column.getColumn("TaskDetails", "ESTIMATEDEFFORTHOURS"), estimatedEffortHrs, 5));
        cri = cri.or(new Criteria(Column.getColumn("TaskDetails", "ESTIMATEDEFFORTMINUTES"), estimatedEffortMins, 5));
        sql.setCriteria(cri);
        
        DataObject dObj = com.calvodex.sdpod.v3api.utils.DataAccessUtil.getInstance().get(sql);
        if(dObj != null && dObj.containsTable("TaskDetails")){
            Iterator itr = dObj.getRows("TaskDetails");
            while(itr.hasNext()){
                Row row         = (Row)itr.next();
                Long id        = row.getLong("TASKID");
                String title    = row.getString("TITLE");
                Double addCost  = row.getDouble("ADDTIONAL_COST");
                Long estEffDays = row.getLong("ESTIMATEDEFFORTDAYS");
                Long estEffHrs  = row.getLong("ESTIMATEDEFFORTHOURS");
                Long estEftMins = row.getLong("ESTIMATEDEFFORTMINUTES");
                // For example MODULE general gives entity general_task, while a null MODULE gives
                // null_task through string concatenation.
                String entityName = row.getString("MODULE") + "_task" ;
                
                if(addCost != null){
                    // addCost is a Double, so this Long limit is widened to double for the
                    // comparison, where it becomes 1.0E16.
                    if(addCost > addtionalCost){
                        JSONObject jObj = new JSONObject();
                        jObj.put("entity_id", id);
                        jObj.put("entity", entityName);
                        jObj.put("field_name", "Additional Cost");
                        jObj.put("entity_title", title);
                        jObj.put("message", "In OD the maximum allowed value for Additional Cost is, " +  addtionalCost.toString());
                        toReturnArray.put(jObj);
                    }
                }
                
                if(estEffDays != null){
                    if(estEffDays > estimatedEffortDays){
                        JSONObject jObj = new JSONObject();
                        jObj.put("entity_id", id);
                        jObj.put("entity", entityName);
                        jObj.put("field_name", "Estimated Effort - Days");
                        jObj.put("entity_title", title);
                        jObj.put("message", "In OD the maximum allowed value for Estimated Effort - Days, is "+ estimatedEffortDays.toString());
                        toReturnArray.put(jObj);
                    }
                }
                
                if(estEffHrs != null){
                    if(estEffHrs > estimatedEffortHrs){
                        JSONObject jObj = new JSONObject();
                        jObj.put("entity_id", id);
                        jObj.put("entity", entityName);
                        jObj.put("field_name", "Estimated Effort - Hrs"); 
                        jObj.put("entity_title", title);
                        jObj.put("message", "In OD the maximum allowed value for Estimated Effort - Hrs, is " + estimatedEffortHrs.toString());
                        toReturnArray.put(jObj);
                    }
                }
                
                if(estEftMins != null){
                    if(estEftMins > estimatedEffortMins){
                        JSONObject jObj = new JSONObject();
                        jObj.put("entity_id", id);
                        jObj.put("entity", entityName);
                        jObj.put("field_name", "Estimated Effort - Mins");
                        jObj.put("entity_title", title);
                        jObj.put("message", "In OD the maximum allowed value for Estimated Effort - Mins is " + estimatedEffortMins.toString());
                        toReturnArray.put(jObj);
                    }
                }
            }
        }
        return toReturnArray;
    }
    
       
}
