/*
 * Reports which modules each task template is mapped into, deletes task dependency rows tied to
 * templates or their mappings, and builds task templates from project tasks. getTaskTemplateDO
 * joins TaskTemplateDetails with every descendant mapping table, and getAssociatedModulesMap reads
 * that join per template. createTemplateFromTasks turns a GET tasks result into one bulk add and
 * fills the caller's projectTaskIds and milestoneAndTaskMapping; it also hands
 * taskAndTemplateMapping to the add under "templateIdMappings". associateTaskTemplates then reads
 * those three maps to create project_task_template links, so it is called after
 * createTemplateFromTasks.
 */
package com.calvodex.sdpod.v3api.util;

import com.adventnet.db.persistence.metadata.ForeignKeyDefinition;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.QueryConstructor;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.TaskBean;
import com.calvodex.sdpod.v3api.bean.TaskTemplateBean;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handlerimpl.TaskTemplateHandler;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONObject;

public class TaskTemplateUtil
{
    public static final String TASKINDEX = "TASKINDEX";
    public static final String TEMPLATEID = "TEMPLATEID";
    public static final String MAPPINGID = "MAPPINGID";
    public static final String GENERAL = "general";
    public static final String ID = "id";
    public static final String TEMPLATE_SUFFIX = "_template";
    
    /**
     * Resolved once when the class loads and shared by the static query methods as the parent
     * entity whose descendants are joined.
     */
    private static Entity entity = Entity.getByName("task_template");
    private static TaskTemplateUtil instance = null;
    /**
     * Created on the first call; later calls return that same instance.
     */
    public static TaskTemplateUtil getInstance()
    {
        if(instance != null)
            return instance;
        instance = new TaskTemplateUtil();
        return instance;
    }
    
    public static DataObject getTaskTemplateDO(List<Long> ids) throws DataAccessException, SDPAPIException
    {
        SelectQuery sq = new SelectQueryImpl(Table.getTable("TaskTemplateDetails"));
        // Keeps only entities that reference task_template and are also its descendants, i.e. the
        // per-module mapping entities.
        List<Entity> childEntities = entity.getEntitiesThatUseMe().stream().filter(c -> c.isDescendantOf(entity)).collect(Collectors.toList());
        sq.addSelectColumn(Column.getColumn("TaskTemplateDetails", TEMPLATEID));
        for(Entity childEntity : childEntities)
        {
            // Each mapping table is joined to the template table through whatever foreign key
            // QueryConstructor finds between the two tables.
            ForeignKeyDefinition fkDef = QueryConstructor.getSuitableFK(entity.getIdentifierField().getTableName(), childEntity.getIdentifierField().getTableName());
            QueryConstructor.addJoin(sq, childEntity.getIdentifierField().getTableName(), fkDef, true);
            TaskTemplateHandler handler = (TaskTemplateHandler) childEntity.getHandlerInstance();
            // The handler of every descendant entity is cast to TaskTemplateHandler, so a
            // descendant with another handler type fails here with ClassCastException.
            Field parentField = EntityFields.getFieldByName(childEntity, handler.getParentTemplateFieldName(null));
            sq.addSelectColumn(Column.getColumn(childEntity.getIdentifierField().getTableName(), childEntity.getIdentifierField().getColumnName()));
            sq.addSelectColumn(Column.getColumn(childEntity.getIdentifierField().getTableName(), TEMPLATEID));
            sq.addSelectColumn(Column.getColumn(childEntity.getIdentifierField().getTableName(), parentField.getColumnName()));
            // Only the project mapping also carries MILESTONETEMPLATEID, so it is selected for
            // that entity alone.
            if(childEntity.getName().equals("project_task_template"))
                sq.addSelectColumn(Column.getColumn(childEntity.getIdentifierField().getTableName(), "MILESTONETEMPLATEID"));
                
        }
        // 8: IN comparator
        sq.setCriteria(new Criteria(Column.getColumn("TaskTemplateDetails", TEMPLATEID), ids.toArray(), 8));
        return DataAccessUtil.getInstance().get(sq);
    }
    
    /**
     * Builds a map from template id to module names. Every template row that is found gets an
     * entry, with an empty list when it has no mappings, while requested ids missing from the
     * table get no entry.
     */
    public static Map<Long, List<String>> getAssociatedModulesMap(List<Long> ids) throws Exception
    {
        Map<Long, List<String>> idAssociationMap = new HashMap<Long, List<String>>();
        List<Entity> childEntities = entity.getEntitiesThatUseMe().stream().filter(c -> c.isDescendantOf(entity)).collect(Collectors.toList());
        DataObject dataObject = getTaskTemplateDO(ids);
        Iterator<Row> rows = dataObject.getRows("TaskTemplateDetails");
        while(rows.hasNext())
        {
            Row row = rows.next();
            Long id = (Long) row.get(TEMPLATEID);
            idAssociationMap.computeIfAbsent(id, k -> new ArrayList<String>());
            for(Entity childEntity : childEntities)
            {
                // Looks up the mapping-table row joined to this template row; null means the
                // template is not mapped into that module.
                Row mappingRow = dataObject.getRow(childEntity.getIdentifierField().getTableName(), row);
                if(mappingRow != null)
                    idAssociationMap.get(id).add(childEntity.getName().replace("_task", ""));
            }
        }
        return idAssociationMap;
    }
    
    public static List<String> getAssociatedModules(Long taskTemplateId) throws Exception
    {
        // Returns null when the template id does not exist, because the map then has no key for
        // it.
        Map<Long, List<String>> idAssociationMap = getAssociatedModulesMap(Collections.singletonList(taskTemplateId));
        return idAssociationMap.get(taskTemplateId);
    }
    
    
   /**
    * Delete the dependencies created for the given task template
    * @param taskTemplateId
    * @throws Exception
    */
    public void deleteTemplateDependencies(Long taskTemplateId) throws Exception
    {
  	  // 0: EQUAL comparator
  	  Criteria crit1 =new Criteria(Column.getColumn("Temp_TaskDependencies", "CHILD_TASKID"), taskTemplateId, 0 );
  	  Criteria crit2 =new Criteria(Column.getColumn("Temp_TaskDependencies", "TASKID"), taskTemplateId, 0 );	
  	  
    	// Removes dependency rows where the id appears on either side, as the parent TASKID or as
    	// the CHILD_TASKID.
    	DataAccessUtil.getInstance().delete(crit1.or(crit2));
    }

	
	/**
	 * Delete the dependencies of the request and project mappings of the given task templates
	 * @param taskTemplateIds
	 * @throws Exception
	 */
	public void deleteTemplateDependencies(Long[] taskTemplateIds) throws Exception 
	{
		// Unlike the single-id overload, this removes dependencies keyed by the request and
		// project mapping ids of the templates rather than by the template ids themselves.
		List<Long> ids=new ArrayList<Long>();
		SelectQuery sq = new SelectQueryImpl(Table.getTable("TaskTemplateDetails"));
    	sq.addSelectColumn(Column.getColumn("TaskTemplateDetails",TEMPLATEID));
       	sq.addSelectColumn(Column.getColumn("RequestTaskTemplate",MAPPINGID));
    	sq.addSelectColumn(Column.getColumn("ProjectTaskTemplate",MAPPINGID));
    	// 1: left join
    	sq.addJoin(new Join("TaskTemplateDetails","RequestTaskTemplate",new String[]{TEMPLATEID},new String[]{TEMPLATEID},1));
    	sq.addJoin(new Join("TaskTemplateDetails","ProjectTaskTemplate",new String[]{TEMPLATEID},new String[]{TEMPLATEID},1));
    	sq.setCriteria(new Criteria(Column.getColumn("TaskTemplateDetails", TEMPLATEID), taskTemplateIds, 8));
    	DataObject dob=DataAccessUtil.getInstance().get(sq);
    	ids.addAll(getAssociationIds(dob,"ProjectTaskTemplate"));
		ids.addAll(getAssociationIds(dob,"RequestTaskTemplate"));
    	// Skips the delete when no template has a mapping, so no IN criteria with an empty array
    	// is built.
    	if(!ids.isEmpty())
		{
			Criteria childCrit =new Criteria(Column.getColumn("Temp_TaskDependencies", "CHILD_TASKID"),ids.toArray(), 8 );
			Criteria parentCrit =new Criteria(Column.getColumn("Temp_TaskDependencies", "TASKID"),ids.toArray(), 8 );
			// As in the single-id overload, a dependency row goes when a mapping id matches either
			// its parent or its child column.
			ResourcesUtil.getInstance().delete(childCrit.or(parentCrit));
		} 
	}
	
	/**
	 * Collects MAPPINGID from every row of the given table in the fetched DataObject; an absent
	 * table yields an empty list.
	 */
	private List<Long> getAssociationIds(DataObject dob, String table) throws DataAccessException
    {
        Iterator<Row> iter = dob.getRows(table);
        List<Long> ids = new ArrayList<>();
        while(iter.hasNext())
        {
        	Row row = iter.next();	
        	ids.add(row.getLong(MAPPINGID));
        }
        return ids;
	}

	/**
	 * Creates one project_task_template per task: first linking task templates to their
	 * milestone's template, then linking the listed tasks to the project template given by
	 * projectId. The association map records task template id to new mapping id; a failed add
	 * leaves no entry and does not stop the loop.
	 */
	public void associateTaskTemplates(HashMap<Long, Long> taskAndTemplateMapping,
	HashMap<Long, Long> milestoneAndTemplateMapping, HashMap<Long, List<Long>> milestoneAndTaskMapping,
	List<Long> projectTaskIds, Long projectId, HashMap<Long, Long> association) throws Exception
    {
        if(milestoneAndTemplateMapping != null)
        {
            
            for(Long milestoneId : milestoneAndTemplateMapping.keySet())
            {
                // Milestones without tasks in milestoneAndTaskMapping are skipped; the
                // task-to-template lookup expects every listed task id to be in
                // taskAndTemplateMapping.
                List<Long> taskIds = milestoneAndTaskMapping.get(milestoneId);
                if(taskIds != null)
                {
                    for(Long taskId : taskIds)
                    {
                        JSONObject input_data = new JSONObject();
                        input_data.put("milestone_template", new JSONObject().put("id", milestoneAndTemplateMapping.get(milestoneId)));
                        input_data.put("task_template", new JSONObject().put("id", taskAndTemplateMapping.get(taskId)));
                        APIRequest taskTemplate = SDPAPIUtil.invokeAddAPI("project_task_template",
                                "/project_task_templates", input_data, ServiceDeskUtil.getInstance().getUserId(), false, true, false, false, null, false, false);
                        if(SDPAPIUtil.isAPICallSuccessfull(taskTemplate))
                        {
                            // If a task template is linked twice, the later mapping id replaces
                            // the earlier one in association.
                            association.put(taskAndTemplateMapping.get(taskId), ((TaskTemplateBean) taskTemplate.er.getData()).getId());
                        }
                    }
                }
            }
            
        }
        if(projectTaskIds != null)
        {
            for(Long taskId : projectTaskIds)
            {
                JSONObject input_data = new JSONObject();
                input_data.put("project_template", new JSONObject().put("id", projectId));
                input_data.put("task_template", new JSONObject().put("id", taskAndTemplateMapping.get(taskId)));
                APIRequest taskTemplate = SDPAPIUtil.invokeAddAPI("project_task_template",
                        "/project_task_templates", input_data, ServiceDeskUtil.getInstance().getUserId(), false, true, false, false, null, false, false);
                if(SDPAPIUtil.isAPICallSuccessfull(taskTemplate))
                {
                    association.put(taskAndTemplateMapping.get(taskId), ((TaskTemplateBean) taskTemplate.er.getData()).getId());
                }
            }
        }
    }
    
    public void createTemplateFromTasks(APIRequest taskResponse, HashMap<Long, Long> taskAndTemplateMapping,
            HashMap<Long, List<Long>> milestoneAndTaskMapping, List<Long> projectTaskIds) throws Exception {
        JSONArray inputArray = new JSONArray();
        // The transient map carries the createTemplateFromProject flag and the caller's
        // task-to-template map into the bulk add call.
        HashMap transientMap = new HashMap<>();
        transientMap.put("createTemplateFromProject", true);
        transientMap.put("templateIdMappings", taskAndTemplateMapping);
        for (Object task : taskResponse.er.getResultJSON(EntityOperation.GET).getJSONArray("tasks")) {
            TaskBean bean = (TaskBean) task;
            Long taskId = bean.getId();
            // The task's own id is moved to "taskid" so the template input no longer carries it
            // under "id".
            bean.put("taskid", bean.remove("id"));
            // Tasks without a milestone get a null milestone id, so they are grouped under the
            // null key in milestoneAndTaskMapping.
            Long milestoneId = bean.opt("milestone")!=null ? Long.valueOf(bean.getJSONObject("milestone").getLong("id")) : null;
            // template name is the task title prefixed with an underscore
            String name = "_" + bean.get("title");
            // getJSONObject requires an estimated_effort object on every task; its display_value
            // is dropped before the effort is reused as template input.
            JSONObject estimatedEffort = bean.getJSONObject("estimated_effort");
            estimatedEffort.remove("display_value");
            // Each template is marked with associated_entity "project", and its name follows the
            // underscore-prefixed title, e.g. title "Deploy" gives "_Deploy".
            bean.put("name", name).put("associated_entity", "project").put("estimated_effort", estimatedEffort);
            inputArray.put(bean);
            
            // Every task is added here whether or not it has a milestone, so a task with a
            // milestone can later be linked both to its milestone template and to the project
            // template.
            if(projectTaskIds != null)
            {
                projectTaskIds.add(taskId);
            }
            if(milestoneAndTaskMapping != null)
            {
                List<Long> taskIds = milestoneAndTaskMapping.get(milestoneId);
                if (taskIds == null)
                    taskIds = new ArrayList<>();
                taskIds.add(taskId);
                milestoneAndTaskMapping.put(milestoneId, taskIds);
            }
        }
        // All templates are created in one bulk call after the loop; if it fails, the exception is
        // thrown after the caller's lists and maps have already been filled.
        APIRequest taskTemplate = SDPAPIUtil.invokeBulkAddAPI("task_template", "/task_templates", inputArray,
                ServiceDeskUtil.getInstance().getUserId(), false, true, false, false, transientMap, false, false);
        if (!SDPAPIUtil.isAPICallSuccessfull(taskTemplate)) {
            throw new Exception("Bulk creation of task templates from project tasks did not succeed");
        }
    }
}
