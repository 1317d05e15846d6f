/*
 * Handles the task entity in the v3 API: search criteria, list sorting, field metadata,
 * convenience update operations and, above all, recording and displaying task history. When a task
 * changes, addHistoryForOperation builds the field diffs through getDiff and getDiffForHtmlField.
 * propagateHistoryToParent then hands child add, delete and update records to the parent's
 * handler, and the project handler serves both project and milestone parents. When history is read
 * back, getHistoryTables, buildHistorySelectQuery, getJSONForDiffRow, transformHistoryDiffRow and
 * transformOperationName map stored column and operation names to API names. Several methods share
 * request-scoped state through APIContext transient values and through AccountThreadLocal's
 * account id.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.MSPFactory;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.StatusBean;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.APIHandler;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.interfaces.ApiInterfaceUtil;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.rule.Rule;
import com.calvodex.sdpod.v3api.utils.TaskUtil;
import com.calvodex.sdpod.v3api.utils.WorklogUtil;
import com.calvodex.sdpod.v3api.utils.project.ProjectHistoryUtil;
import com.calvodex.sdpod.v3api.utils.project.ProjectUtil;
import com.calvodex.servicedesk.utils.AccountThreadLocal;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TaskHandler extends DefaultEntityHandler{

    public TaskHandler(Entity entity)
    {
        super(entity);
        loadUnimportableImportFields();
    }

    private static void loadUnimportableImportFields()
    {
       
    }

    /**
     * Returns true only when the navigation path has a grandparent level. navigationInfo must not
     * be null.
     */
    protected boolean isGrandparentMappingNeeded(NavigationInfo navigationInfo)
    {
        return navigationInfo.getGrandParentInfo() != null;
    }

    @Override
    protected Criteria getSearchCriteria(ListInfo input, SelectQuery sq) throws Exception        //for msp
    {
        // For an MSP license with a requester caller, the account id is set to 0 while the base
        // criteria are built. The finally block puts the saved id back, so an exception from super
        // cannot leave the thread holding 0.
        if (ServiceDeskUtil.isMSPLicense() && "Requester".equals(ServiceDeskUtil.getInstance().getUserTypeFromAPIContext()))
        {
        	Long accId = AccountThreadLocal.getAccountId();
			AccountThreadLocal.setAccountId(0L);
        	try
        	{
        		return super.getSearchCriteria(input, sq);
        	}
        	finally
        	{
        		AccountThreadLocal.setAccountId(accId);
        	}
        }

        return super.getSearchCriteria(input, sq);
    }

    /**
     * Returns a one-key object: this handler's entity name mapped to the partial data loaded for
     * entityId.
     */
    protected JSONObject getAdditionalInfoForHistory(Long entityId) throws Exception
    {
        JSONObject additionalInfo = new JSONObject();
        return additionalInfo.put(entity.getName(), getPartialData(entityId));
    }

    @Override
    protected List<FieldDiff> addHistoryForOperation(Object id, String operation, String desc, DataObject newdo, DataObject olddo, NavigationInfo info, EntityBeanObject oldBean, EntityBeanObject newBean)  throws Exception
    {
        // handleHistory starts true and is switched off for project or milestone parents and for
        // changes TaskUtil marks as skippable. When it is off, the base method is not called and
        // only the diff list built at the end is returned.
        boolean handleHistory = true;
        if (info != null)
        {
            // Edits under a dynamic parent entity go straight to the base method. They skip the
            // project/milestone check, the skip test and the assign/pickup rename below.
            if (operation.equals("edit") && info.getParentEntity().isDynamicEntity())
            {
                return super.addHistoryForOperation(id, operation, desc, newdo, olddo, info, oldBean, newBean);
            }
            String parent = info.getParentEntity().getName();
            handleHistory = !("project".equals(parent) || "milestone".equals(parent));
        }
        if (TaskUtil.getInstance().isHistoryTobeSkipped(entity, operation, olddo, newdo))
        {
            handleHistory = false;
        }

        // The rename runs after isHistoryTobeSkipped, so the skip test sees the original operation
        // name while the base method receives the possibly renamed one.
        operation = TaskUtil.getInstance().checkAssignOrPickup(operation,newBean,oldBean,newdo);

        if(handleHistory)
        {
            return super.addHistoryForOperation(id, operation, desc, newdo, olddo, info, oldBean, newBean);                      
        }

        // Local path: column diffs from the data objects, with HTML-field diffs appended to the
        // same list by getDiffForHtmlField.
        List<FieldDiff> historyDiffValues = getDiff(olddo, newdo);
        getDiffForHtmlField(oldBean, olddo, newBean, newdo, historyDiffValues);
            
        return historyDiffValues;
    }

    

    @Override
    protected void propagateHistoryToParent(Object id, String operation, String desc, DataObject childDO, NavigationInfo info, List<FieldDiff> historyDiffValues, EntityBeanObject partialObj, Map<String, Long> entityIDMap, JSONObject additionalInfo)  throws Exception
    {
        // Nothing is propagated unless a parent entity exists and it has both history and
        // sub-entity history turned on.
        if (info != null && info.getParentEntity() != null && info.getParentEntity().isHistoryNeeded() && info.getParentEntity().isSubEntityHistoryNeeded())
        {
            // Adds and deletes under a dynamic parent use the base propagation unchanged and
            // return at once.
            if((operation.equals("add") || operation.equals("delete")) && info.getParentEntity().isDynamicEntity())
            {
                super.propagateHistoryToParent(id, operation, desc, childDO, info, historyDiffValues, partialObj, entityIDMap, additionalInfo);
                return;
            }

            if (!entityIDMap.containsKey(entity))
            {
                // The incoming map is copied into a new LinkedHashMap before this task's name and
                // id are added, so the caller's map is not modified.
                Map tmp = new LinkedHashMap();
                tmp.putAll(entityIDMap);
                entityIDMap = tmp;
                entityIDMap.put(entity.getName(), (Long)id);
            }

            // oldBean stays null when the request has no authInfo. checkAssignOrPickup then
            // compares the current input bean against null.
            EntityBeanObject oldBean = null;
            if(APIContext.getAPIRequest().authInfo!=null){                   
                oldBean = APIContext.getAPIRequest().authInfo.oldBean;
            }

            operation = TaskUtil.getInstance().checkAssignOrPickup(operation,APIContext.getAPIRequest().inputData.getCurrentBeanObject(),oldBean,childDO);
            // The operation name is derived after the assign/pickup rename, so the parent record
            // carries the renamed operation.
            String transfomedOperationName = getOperationNameForHistory(entity, operation, entityIDMap);
            APIHandler handler = info.getParentEntity().getHandlerInstance();
            // A milestone parent's history is written through the project entity's handler. The
            // parent id from info is still the milestone's id.
            if("milestone".equals(info.getParentEntity().toString()))  //No I18N
            {
                handler = Entity.getByName("project").getHandlerInstance();
            }
            // Add and delete reach the parent through addHistoryForChildOperation when the handler
            // is a DefaultEntityHandler. Any other operation is forwarded only for project or
            // milestone parents whose handler is a PreDefaultEntityHandler. All other combinations
            // record nothing on the parent.
            if (operation.equals("add") || operation.equals("delete"))
            {
                if (handler instanceof DefaultEntityHandler)
                { 
                    ((DefaultEntityHandler)handler).addHistoryForChildOperation(info.getParentId(), entity, transfomedOperationName , desc,partialObj,childDO,entityIDMap);
                }
            }
            else if (handler instanceof PreDefaultEntityHandler && ("project".equals(info.getParentEntity().getName()) || "milestone".equals(info.getParentEntity().getName())))
            {
                // Update in project or milestone parent
                ((PreDefaultEntityHandler)handler).addHistoryForChildUpdate(info.getParentId(), entity, transfomedOperationName, desc, historyDiffValues, childDO, entityIDMap , null);
            }
        }
    }

    @Override
    protected String getOperationNameForHistory(Entity entityObj, String operation, Map<String, Long> entityIDMap){

        String entityName = entityObj.getName();
        // Change-management tasks, or any chain that contains cm_task, keep the base naming.
        if ("cm_task".equals(entityName) || entityIDMap.containsKey("cm_task"))
        {
            return super.getOperationNameForHistory(entityObj, operation, entityIDMap);
        }
        // operationName takes the original operation before the attachment branch rewrites
        // operation. An attachment whose map has none of the five task keys therefore keeps the
        // original name, not "ADD" or "DELETE".
        String operationName = operation;
        if (entityObj.isDescendantOf(Entity.getByName("base_task")))
        {
            operationName = TaskUtil.getInstance().transformOperationNameForHistory(operation, entityIDMap);
            // Task-type entities get "task" appended to the name returned by TaskUtil's transform.
            operationName+="task";
        }
        else if("attachment".equals(entityName))
        {
            // Any operation containing "add" becomes "ADD" and every other operation becomes
            // "DELETE". With a task key in the map, this gives "ADD_TaskAttachment" or
            // "DELETE_TaskAttachment".
            operation = operation.contains("add")? "ADD" :"DELETE"; //No I18N
            if (entityIDMap.containsKey("request_task") || entityIDMap.containsKey("change_task") || entityIDMap.containsKey("problem_task") || entityIDMap.containsKey("task") || entityIDMap.containsKey("release_task") )
            {
                operationName = operation + "_TaskAttachment";
            }
        }
        else if( entityObj.isDescendantOf(Entity.getByName("base_worklog")) || "base_worklog".equals(entityName))
        {
            operationName = TaskUtil.getInstance().transformOperationNameForHistory(operation, entityIDMap);
            Set<String> entities = entityIDMap.keySet();
            // "task" is appended at most once, when any key in the map contains "task". Example: a
            // map with keys request_task and worklog gives the transformed name + "task" +
            // "worklog"; a map with only worklog gives the transformed name + "worklog".
            for(String name : entities)
            {
                if (name.contains("task"))  //No I18N
                {
                    operationName+="task";  //No I18N
                    break;
                }
            }

            operationName += "worklog"; //No I18N
        }
        else if ("comment".equals(entityName))
        {
            operationName = TaskUtil.getInstance().transformOperationNameForHistory(operation, entityIDMap);
            // "task" is added only when the map holds this handler's own entity name, and then
            // "Comment" is always appended.
            if (entityIDMap.containsKey(entity.getName()))
            {
                operationName += "task";    //No I18N
            }
            operationName +="Comment";  //No I18N  
        }
        return operationName;
    }

    @Override
    public String getColumnNameForHistoryDiff(Field field)
    {
        // Order matters: tags use the base name, dynamic fields use their API name, and only then
        // are entity-specific column mappings tried.
        String entityName = field.getEntity().getName();
        String columnName = field.getColumnName();
        if ("tags".equals(field.getName()))
        {
            return super.getColumnNameForHistoryDiff(field);
        }
        if (field.isDynamicField())
        {
            return field.getName();
        }
        // Any entity whose name contains "task" is mapped through TaskUtil's attribute-to-key
        // table. This includes task_dependency and other task-like children.
        if (entityName.contains("task"))
        {
            columnName = TaskUtil.getInstance().getTaskAttributeToKey(columnName);
        }
        else if ("attachment".equals(entityName))
        {
            if ("ATTACHMENTNAME".equals(columnName))
            {
                // Stored as "FileName"; transformHistoryDiffRow later turns it back into "name"
                // for display.
                columnName = "FileName";
            }
        }
        else if (field.getEntity().isDescendantOf(Entity.getByName("base_worklog")) || "base_worklog".equals(entityName))
        {
            // Worklog columns are shown with only the first letter upper case. For example,
            // "TIMESPENT" becomes "Timespent".
            columnName = (columnName.substring(0, 1).toUpperCase()) + (columnName.substring(1)).toLowerCase();
        }
        else if ("comment".equals(entityName) && field.getName().equals("content"))
        {
            // Comment content is recorded under the column name "Comments". Other comment fields
            // keep their raw column name.
            columnName = "Comments";
        }
        return columnName;
    }
    
    @Override
    protected List<FieldDiff> getHistoryDiffValuesForChildOperation(Entity entityObj, EntityBeanObject partialObj, DataObject childDO) throws JSONException, Exception
    {
        // A null partial object yields an empty diff list without calling the base method.
        if(partialObj != null)
        {
            if (entityObj.isDescendantOf(Entity.getByName("base_worklog")) || "base_worklog".equals(entityObj.getName()))
            {
                partialObj.remove("id");
                // opt returns null when time_spent is absent. The raw value is replaced with
                // WorklogUtil's display string before the base method builds the diffs.
                Long timeSpentValue = (Long) partialObj.opt("time_spent");
                partialObj.put("time_spent", WorklogUtil.getInstance().getTimeSpentDisplayString(timeSpentValue, entityObj.getFieldByName("time_spent")));
            }
            else if ("attachment".equals(partialObj.getEntityOrRelationName())) {
                // Attachments only lose their id. The remaining properties go to the base method.
                partialObj.remove("id");
            }
            else if ("task_dependency".equals(entityObj.getName())) {
                // Dependencies bypass the base method and produce exactly two diffs with a null
                // old value: the dependency's id and its title.
                List<FieldDiff> fieldDiffs = new ArrayList<>();
                fieldDiffs.add(new FieldDiff("DependencyId",null, partialObj.getId()));
                fieldDiffs.add(new FieldDiff("DependencyTitle",null, partialObj.getString("title")));
                return fieldDiffs;
            }
            return super.getHistoryDiffValuesForChildOperation(entityObj, partialObj, childDO);
        }
        return new ArrayList<>();
    }

    @Override
    protected void addSelectColumnsToSelectQuery(SelectQuery query, ListInfo input) throws Exception
    {
        super.addSelectColumnsToSelectQuery(query, input);
        List<String> neededFields = input.getRequiredFields();
        if (neededFields != null)
        {
            // estimated_effort is not selected as one column here. When it is requested, the
            // hours, minutes and days columns are added to the query.
            if (neededFields.contains("estimated_effort"))
            {
                addColumnInSelectQuery(query, EntityFields.getFieldByName(entity, "hours"));
                addColumnInSelectQuery(query, EntityFields.getFieldByName(entity, "minutes"));
                addColumnInSelectQuery(query, EntityFields.getFieldByName(entity, "days"));
            }
            // Requesting scheduled_end_time also selects actual_end_time, unless that field was
            // already requested.
            if (neededFields.contains("scheduled_end_time") && !neededFields.contains("actual_end_time"))
            {
                addColumnInSelectQuery(query, EntityFields.getFieldByName(entity, "actual_end_time"));
            }
        }
    }

    @Override
    protected Criteria modifyCriteriaForReferEntityAllowedValues(Criteria cri, Entity referEnt, Long referringEntityId, Field referringField, Object referEntData, Object currentValueInDB, ArrayList<Join> joins, APIRequest apiRequest) throws Exception
    {
        // Fields of any entity whose name starts with "cm_" use the base allowed-value criteria.
        if (referringField.getEntity().getName().startsWith("cm_"))
        {
            return super.modifyCriteriaForReferEntityAllowedValues(cri, referEnt, referringEntityId, referringField, referEntData, currentValueInDB, joins, apiRequest);
        }
        
        NavigationInfo navigationInfo = apiRequest.navigationInfo;
        String fieldName = referringField.getName();
        if ("tags".equals(fieldName))
        {
            // Tag lookups are scoped by ProjectUtil using the "task" module and the referring task
            // id.
            return ProjectUtil.getInstance().getCriteriaForTags(cri, "task", referringEntityId, apiRequest);
        }
        
        String operationName = apiRequest.convenienceOperationName;
        
        // Only the allowed_values convenience operation narrows owner and group choices. Any other
        // field or operation returns cri unchanged.
        if (operationName!= null && operationName.equals("allowed_values"))
        {        
            // Owner and group choices are resolved against the grandparent navigation level, so
            // navigationInfo must be present on this path.
            navigationInfo = navigationInfo.getGrandParentInfo();
            if("owner".equals(fieldName)|| "marked_owner".equals(fieldName))  //No I18N
            {
                return TaskUtil.getInstance().getCriteriaForOwner(cri, referringEntityId, referringField, apiRequest, navigationInfo, true,null);
            }
            else if("group".equals(fieldName) || "marked_group".equals(fieldName))  //No I18N
            {
                return TaskUtil.getInstance().getCriteriaForGroup(cri, apiRequest, navigationInfo,null);
            }
        }
        return cri;
    }

    @Override
    protected boolean includeFieldInMetainfo(Field field, InputData inputData, NavigationInfo parentInfo) 
    {
        JSONObject inputJson = inputData.getInputJSON();
        // Default names hidden from metadata. The parent context below adds or removes entries
        // before the context parameter is applied.
        ArrayList removeFromMetaInfo = new ArrayList<String>(Arrays.asList("request", "problem", "project", "milestone", "change", "release", "site", "marked_group", "marked_owner", "overdue", "associated_entity", "link", "comments", "estimated_effort_hours", "due_by_time", "estimated_effort_minutes", "estimated_effort_days", "created_date", "has_attachments"));
        if(parentInfo != null) {
        	
        	// A parent other than project or milestone leaves the default list as is.
        	String viewName = parentInfo.getParentEntity().getName();
	        if(viewName != null ){
	            // Under a project, index and group are hidden and milestone becomes visible.
	            if("project".equals(viewName )){
	                removeFromMetaInfo.add("index");
	                removeFromMetaInfo.add("group");
	                removeFromMetaInfo.remove("milestone");
	        	}
	            else if("milestone".equals(viewName)){
	                //index is there
	                removeFromMetaInfo.add("group");
	                removeFromMetaInfo.remove("milestone");
	            }
	        }
        }
        else{
            // Without a parent, index is hidden while associated_entity and link are shown.
            removeFromMetaInfo.add("index");
            removeFromMetaInfo.remove("associated_entity");
            removeFromMetaInfo.remove("link");
        }

        if (inputJson != null)
        {
            String forStr = inputData.getContextParam();
            // The list-view filter returns early with its own exception list, and
            // removeFromMetaInfo is not consulted on this path.
            if ("list_view_filter".equals(forStr))
            {
                ArrayList<String> exceptions = new ArrayList<String>(Arrays.asList("request", "problem", "project", "milestone", "change", "release", "id", "email_before", "index", "estimated_effort_days", "estimated_effort_hours", "estimated_effort_minutes", "comments", "worklogs", "escalated", "overdue", "due_by_time", "link","description"));

                // Any exception from the site or config lookups is swallowed, and the filter
                // continues with the exceptions gathered so far.
                try
                {
                    if(field.getName().equals("site") && !ServiceDeskUtil.getInstance().isSiteEnabled())
                    {
                        return false;
                    }
                    // Web-client filters also hide marked_owner and marked_group when the
                    // IncludeMarkedOwnerByDefault task config is "true". getCriteriaForField then
                    // matches owner and group against their marked columns as well.
                    if (APIContext.getAPIRequest().isFromWebClient() && Boolean.parseBoolean(GlobalConfigUtil.getInstance().getGlobalConfigValue("IncludeMarkedOwnerByDefault","Task")))
                    {
                        exceptions.addAll(Arrays.asList("marked_owner", "marked_group"));
                    }
                }
                catch(Exception ex){}

                // Site is always offered once the disabled-site check above has passed. Every
                // other field needs base approval and must not be on the exception list.
                return (field.getName().equals("site") || (super.includeFieldInMetainfo(field, inputData, parentInfo) && !exceptions.contains(field.getName())));
            }
            else if ("history".equals(forStr))
            {
                // History context hides many more fields from its metadata.
                removeFromMetaInfo.addAll(Arrays.asList("group", "days", "hours", "minutes", "template", "index", "id", "created_time", "milestone", "type", "email_before", "technician", "created_by", "site", "percentage_completion", "additional_cost", "estimated_effort", "dependencies", "task_type", "udf_fields", "link", "associated_entity", "tags"));
            }
            else if ("import".equals(forStr))
            {
                removeFromMetaInfo.add("tags");
            }
        }

        // Used for the import context, other contexts and a null input JSON: the field must pass
        // the base check and must not be on the adjusted hide list.
        return super.includeFieldInMetainfo(field, inputData, parentInfo)  && !removeFromMetaInfo.contains(field.getName());
    }

    @Override
    public APIResult handleOperation(APIRequest apiRequest) throws SDPAPIException, Exception 
    {
        String convenienceOperationName = apiRequest.convenienceOperationName;
        NavigationInfo navigationInfo = apiRequest.navigationInfo;
        String parentEntityName = navigationInfo != null ? navigationInfo.getParentEntity().getName() : null;
        TaskUtil taskUtil = TaskUtil.getInstance();
        if(convenienceOperationName != null)
        {
            // Convenience names are acted on only for UPDATE. "close" and "trigger", and any name
            // not listed, fall through to the plain edit below the switch.
            if(apiRequest.operation.equals(EntityOperation.UPDATE))
            {
                switch (convenienceOperationName)
                {
                    case "close":
                        // The "$(closed_status)" placeholder is resolved for the status field into
                        // the closed StatusBean.
                        StatusBean statusBean = (StatusBean) ApiInterfaceUtil.getApiInterfaceImpl().getPlaceHolderReplaceValue("$(closed_status)", apiRequest.entity.getFieldByName("status"), EntityOperation.UPDATE);
                        JSONObject taskInputData = new JSONObject().put("status", statusBean);
                        // The request input is replaced, so the edit below changes only the status
                        // of the ids from getInputIds. Any other submitted fields are dropped.
                        apiRequest.inputData = new InputData(taskInputData, apiRequest.entity, getInputIds(apiRequest),false);
                        break;
                    case "trigger":
                        // triggerTask runs first. Then the edit below applies the request's
                        // original input.
                        taskUtil.triggerTask(apiRequest,getInputIds(apiRequest));
                        break;
                    case "organize":
                        // Organize is refused with 4002 when there is no parent, when the parent
                        // is a project, or when the authorization check fails.
                        if(parentEntityName == null || parentEntityName.equalsIgnoreCase("project") || !isAuthorized(apiRequest.authInfo, null, apiRequest.inputData.getCurrentBeanObject(), apiRequest))
                        {
                            throw new SDPAPIException(4002);
                        }

                        return taskUtil.organizeTask(apiRequest);
                    case "upload":
                        return super.handleOperation(apiRequest);
                }
                
                // Edit results come back from apiRequest.er, and the entity's internal fields are
                // removed before responding.
                super.edit(apiRequest);
                APIResult apiResult = new APIResult(apiRequest.er);
                apiResult.removeInternalFields(apiRequest.entity);
                return apiResult;
            }
            if ("module".equals(convenienceOperationName))
            {
                // The module list is available only to technicians; everyone else gets 4002.
                if (!ServiceDeskUtil.getInstance().isTechnician())
                {
                    throw new SDPAPIException(4002);
                }
                EntityOrRelationshipResponse er = new EntityOrRelationshipResponse("associated_entity");
                er.setData(TaskUtil.getInstance().getAllowedModules());
                er.addMessages( new EntityMessages());
                return new APIResult(er);
            }
        }
        return super.handleOperation(apiRequest);
    }

    @Override
    protected JSONObject getMetaInfoFor(APIRequest apiRequest) throws Exception
    {
        JSONObject metaInfo = super.getMetaInfoFor(apiRequest);
        JSONObject fields = metaInfo.getJSONObject("fields");
        // With no context parameter, percentage_completion and estimated_effort become
        // non-searchable. getJSONObject throws if either is missing from the base metadata.
        if(apiRequest.inputData.getContextParam() == null)
        {
            JSONObject percentage_completion = fields.getJSONObject("percentage_completion");
            JSONObject link = fields.optJSONObject("link");
            JSONObject estimated_effort = fields.getJSONObject("estimated_effort");
            percentage_completion = percentage_completion.put("searchable", false);
            estimated_effort = estimated_effort.put("searchable", false);
            // link is optional in the metadata, so it is only made non-searchable and non-sortable
            // when present.
            if(link!=null){
                link = link.put("searchable", false);
                link = link.put("sortable", false);
                fields.put("link", link);
            }
            fields.put("percentage_completion", percentage_completion);
            fields.put("estimated_effort", estimated_effort);
        }

        if(apiRequest.inputData != null && "list_view_filter".equals(apiRequest.inputData.getContextParam()))
        {
            // In list-view filters, estimated_effort is dropped and associated_entity is turned
            // into a lookup whose values come from /tasks/module.
            fields.remove("estimated_effort");
            JSONObject associated_entity = fields.getJSONObject("associated_entity");
            associated_entity.put("href", "/tasks/module");
            associated_entity.put("type", "lookup");
            // When marked owner is not included by default, the marked_owner and marked_group
            // filters get their own lookup hrefs.
            if(!Boolean.valueOf(GlobalConfigUtil.getInstance().getGlobalConfigValue("IncludeMarkedOwnerByDefault","Task"))) {
                JSONObject marked_owner = fields.getJSONObject("marked_owner");
                marked_owner.put("href", "/tasks/owner");
                JSONObject marked_group = fields.getJSONObject("marked_group");
                marked_group.put("href", "/tasks/group");
            }
        }
        return metaInfo;
    }

    protected Map<String,String> getHistoryTables(NavigationInfo navigationInfo)
    {
        // Tasks under a project or milestone read history from the project history tables. In
        // every other case null is returned.
        if(navigationInfo != null && (navigationInfo.getParentEntity().getName().equals("project") || navigationInfo.getParentEntity().getName().equals("milestone"))){
            Map<String,String> historyTablesMap = new HashMap<>();
            historyTablesMap.put("historyDiffTable","ProjectHistoryDiff");  //No I18N
            historyTablesMap.put("historyTable","ProjectHistory");  //No I18N
            return historyTablesMap;
        }
        return null;
    }

    @Override
    public Criteria getHistoryFilterCriteria(ListInfo input, Long entityId, NavigationInfo navigationInfo) throws Exception
    {
        // ProjectHistoryUtil adjusts the ListInfo in place before the base method builds criteria
        // from it.
        ProjectHistoryUtil.getInstance().modifyHistoryFilterCriteria(entity, input);
        return super.getHistoryFilterCriteria(input, entityId, navigationInfo);
    }

    @Override
    protected SelectQuery buildHistorySelectQuery(List<String> tableList, NavigationInfo navigationInfo) throws Exception
    {
        if(navigationInfo != null && ((navigationInfo.getParentEntity().getName().equals("project") || navigationInfo.getParentEntity().getName().equals("milestone"))))
        {
            // For project or milestone parents, the query starts at ProjectHistory, joins
            // ProjectHistoryDiff on HISTORYID, and joins the task's identifier table through the
            // entity's history FK column. tableList is ignored on this path.
            SelectQuery selectQuery = new SelectQueryImpl(new Table("ProjectHistory"));
            Join join1 = new Join("ProjectHistory", "ProjectHistoryDiff", new String[]{"HISTORYID"}, new String[]{"HISTORYID"}, 1);
            Field field = EntityFields.getIdentifierField(entity);
            Join join2 = new Join("ProjectHistory", field.getTableName(), new String[] {entity.getHistoryFKCol()}, new String[]{field.getColumnName()}, 1);
            selectQuery.addJoin(join1);
            selectQuery.addJoin(join2);
            return selectQuery;
        }
        return super.buildHistorySelectQuery(tableList, navigationInfo);
    }

    @Override
    protected JSONObject getJSONForDiffRow(String fieldOrColName, Object curVal, Object prevVal) throws Exception
    {
        // Maps history names to column names, so that the base method can resolve "SchedEndTime"
        // to the field stored in SCHEDULEDENDTIME.
        HashMap map = new HashMap(); //No I18N
        map.put("PerOfCompletion","PER_OF_COMPLETION");//No I18N
        map.put("SchedEndTime","SCHEDULEDENDTIME");//No I18N
        map.put("SchedStartTime","SCHEDULEDSTARTTIME");//No I18N
        map.put("AdditionalCost","ADDTIONAL_COST");// No I18N
        map.put("Priority","PRIORITYID");//No I18N
        map.put("TaskType","TASKTYPEID");//No I18N
        map.put("Marked Technician","MARKEDTECHNICIAN");//No I18N
        map.put("Marked Group","MARKEDGROUP");//No I18N
        map.put("stage","STAGEID");//No I18N
		map.put("tags","TAGID");//No I18N

        if (map.containsKey(fieldOrColName))
        {
            fieldOrColName = (String) map.get(fieldOrColName);
        }
        else if (EntityFields.getFieldByColumnName(entity, fieldOrColName.toUpperCase()) != null)
        {
            fieldOrColName = fieldOrColName.toUpperCase();
        }
        return super.getJSONForDiffRow(fieldOrColName, curVal, prevVal);
    }

    @Override
    protected List<SortColumn> getHistorySortColumn(ListInfo listInfo,SelectQuery selectQuery) throws Exception
    {
        List<SortColumn> list = super.getHistorySortColumn(listInfo, selectQuery);
        // The history id column is appended after the base sort columns, as the last sort key.
        SortColumn sortColumn = new SortColumn(Column.getColumn(entity.getHistoryTable(), historyColumns.get("id")),false);
        list.add(sortColumn);
        return list;
    }

     @Override
    protected void addHistoryForChildOperation(Long id,Entity childEntity,String operation,String desc,EntityBeanObject childObject , DataObject childDO ,Map<String,Long> entityIDMap) throws Exception {
        // A null parent id records nothing.
        if(id != null) 
        {
			if("attachment".equals(childEntity.getName()))
			{
                APIRequest apiRequest = APIContext.getAPIRequest();
                // An attachment added as a sub-request of a parent ADD gets no separate history
                // entry.
                if(apiRequest.isSubRequest() && ((APIRequest.SubApiRequest)apiRequest).getParentRequest().operation.equals(EntityOperation.ADD)) {
                    return;
                }
				NavigationInfo navigationInfo = apiRequest.navigationInfo;
				String parentName = null;         
				// The grandparent, when present, decides the owner of the history. For example, an
				// attachment on a task under a project is recorded by the project handler.
				if(navigationInfo !=null && navigationInfo.getGrandParentInfo() != null){
					parentName =  navigationInfo.getGrandParentInfo().getParentEntity().getName();
				}
                else if(navigationInfo != null){
                    parentName = navigationInfo.getParentEntity().getName();
                }

				if("project".equals(parentName)||"milestone".equals(parentName))
				{
					ProjectHandler handler = (ProjectHandler)Entity.getByName("project").getHandlerInstance();
                	handler.addHistoryForChildOperation(id,childEntity,operation,desc,childObject,childDO,entityIDMap);
				} else {
					super.addHistoryForChildOperation(id, childEntity, operation, desc, childObject, childDO, entityIDMap);
				}
			}
			else{
				// Every child except task_dependency loses its id before the base method records
				// it. getHistoryDiffValuesForChildOperation reads the id for a dependency's
				// DependencyId diff.
				if(!childEntity.getName().equals("task_dependency")) //No I18N
                {
                    childObject.remove("id");
                }
				super.addHistoryForChildOperation(id, childEntity, operation, desc, childObject, childDO, entityIDMap);
			}

		}
    }

    @Override
    protected List<FieldDiff> getDiff(DataObject olddo, DataObject newdo) throws Exception
    {
        List<FieldDiff> diffList = super.getDiff(olddo, newdo);
        diffList.removeIf(diff -> {
            String fieldOrColName = diff.getFieldOrColName();
            // String.valueOf turns an unset transient value into the text "null", so without it
            // only the null, RemindBefore and DueByTime entries are dropped.
            String fieldName = String.valueOf(APIContext.getAPIRequest().getTransientValue("removeFieldForAssignMark"));  //No I18N
            return fieldOrColName == null || fieldOrColName.equals("RemindBefore") || fieldOrColName.equals("DueByTime") || fieldOrColName.equals(fieldName) ;
        });

        // Estimated effort is compared by TaskUtil rather than column by column, and its single
        // diff is appended only when one is returned.
        FieldDiff estimatedEffortDiff = TaskUtil.getInstance().getEstimatedEffortDiff(olddo,newdo);
        if (estimatedEffortDiff != null)
        {
            diffList.add(estimatedEffortDiff);
        }
        return diffList;
    }

    @Override
    protected JSONObject transformHistoryJson(JSONObject historyJson, Row rowData) throws Exception
    {
        super.transformHistoryJson(historyJson, rowData);
        APIRequest apiRequest = APIContext.getAPIRequest();
        NavigationInfo navigationInfo = APIContext.getNavigationInfo();
        // When the history was reached through a reference field, the entry keyed by the entity
        // name is moved under that field's singular name before ProjectHistoryUtil transforms it.
        if(navigationInfo != null && navigationInfo.getRefField()!=null && historyJson.optJSONObject(entity.getName())!=null){
            historyJson.put(navigationInfo.getRefField().getSingularFieldName(), historyJson.remove(entity.getName()));
        }
        ProjectHistoryUtil.getInstance().transformHistoryJson(apiRequest.entityId, entity, historyJson, apiRequest);
        return historyJson;
    }

    @Override
    protected void handleSortField(ListInfo input, SelectQuery query) throws Exception
    {
        // Sorting changes only when a sort field or sort-field list is given. In that case a
        // second-level sort from ProjectUtil is always added.
        if(input.getSortField()!=null || input.getSortFields()!=null){
            if (input.getSortField() != null && input.getSortField().equals("estimated_effort"))//No I18N
            {
                // estimated_effort sorts directly on TaskDetails.ESTIMATEDEFFORT, in the requested
                // direction.
                query.addSortColumn(new SortColumn("TaskDetails","ESTIMATEDEFFORT",input.isAscending()));//No I18N
            }
            else if (input.getSortField() != null && (input.getSortField().equals("owner.name") || input.getSortField().equals("group.name")))
            {
                // An owner or group name sort becomes a two-field sort in the same order. For
                // example, owner.name desc becomes owner.name desc followed by marked_owner.name
                // desc, and the single sort field is cleared.
                JSONArray sortFields = new JSONArray();
                String sortField = input.getSortField();
                String sortOrder = input.isAscending() ? "asc" : "desc";
                sortFields.put(new JSONObject().put("field", sortField).put("order", sortOrder));
                sortFields.put(new JSONObject().put("field",  "marked_" + sortField).put("order", sortOrder));
                input.setSortFields(sortFields);
                input.setSortField(null);
                super.handleSortField(input, query);
            }
            else
            {
                super.handleSortField(input, query);
            }
            ProjectUtil.getInstance().addSecondLevelSort(entity, query);
        }
    }

    @Override
    public DataObject getEntityDO(Long id) throws Exception
    {
        DataObject dataObject = super.getEntityDO(id);
        // For a found task, its owner and group ids are stored as request transient values for
        // later steps in the same request. An empty result stores nothing.
        if(!dataObject.isEmpty()){
            Row taskRow = dataObject.getRow("TaskDetails");
            APIContext.getAPIRequest().setTransientValue("OwnerId", taskRow.get("OWNERID")); //NO I18N
            APIContext.getAPIRequest().setTransientValue("GroupId", taskRow.get("GROUPID")); //NO I18N
        }
        return dataObject;
    }

    @Override
    public void applyScopingRulesForSelectQuery(SelectQuery query, APIRequest apiRequest) throws Exception
    {
        NavigationInfo navigationInfo = apiRequest.navigationInfo;
        String parentEntity = navigationInfo.getParentEntity().getName();
        // Scoping applies only when the task has a field named after the parent entity. The
        // criteria set here match TaskDetails.MODULE to that name and the parent column to the
        // parent id, and they replace the query's existing criteria.
        Field parentField = entity.getFieldByName(parentEntity);
        if(parentField != null) {
            Criteria criteria = new Criteria(Column.getColumn("TaskDetails", "MODULE"), parentEntity, 0);
            criteria = criteria.and(new Criteria(Column.getColumn(parentField.getTableName(), parentField.getColumnName()), navigationInfo.getParentId(), 0));
            query.setCriteria(criteria);
        }
    }

    public Criteria getRuleAsCriteria(Rule rule,SelectQuery sq) throws Exception
    {
        // With no query there is nothing to bind the rule to, so null is returned.
        if(sq != null)
        {
            return getCriteria(rule, sq);
        }
        return null;
    }

    @Override
    public long getTotalCount(SelectQuery qry)throws SDPAPIException
    {
        return super.getTotalCount(qry);
    }

    @Override
    protected void getDiffForHtmlField(EntityBeanObject oldBean, DataObject oldo, EntityBeanObject newBean, DataObject newdo, List<FieldDiff> diffForHistory) throws Exception {
        // Runs only when both beans are present and the entity has HTML fields. Values are
        // compared as strings.
        if (oldBean != null && newBean != null && EntityFields.hasHtmlFields(entity)) {

            List<Field> fields = EntityFields.getHtmlFields(entity);
            for (Field field : fields) {
                String oldVal = oldBean.optString(field);
                String newVal = newBean.optString(field);
                if ( ! oldVal.equals(newVal) ) {
                    // Empty strings are stored as null. For example, old "" and new "<p>x</p>"
                    // give a diff of null to "<p>x</p>" under the history column name.
                    oldVal = oldVal.equals("") ? null : oldVal;
                    newVal = newVal.equals("") ? null : newVal;
                    diffForHistory.add(new FieldDiff(getColumnNameForHistoryDiff(field),oldVal,newVal));
                }
            }
        }
    }

    @Override
    protected Object getCriteriaForFilter(JSONObject filterBy,String module) throws SDPAPIException
    {
        // The module argument is ignored and "task" is always passed to the base method.
        Object filterCriteria = super.getCriteriaForFilter(filterBy, "task");
        // Custom-field filters are checked only when the serialized criteria contain
        // "udf_fields.".
        if(filterCriteria instanceof JSONArray && ((JSONArray) filterCriteria).toString().contains("udf_fields."))
        {

            JSONArray searchCriteria = (JSONArray) filterCriteria;
            if (!searchCriteria.isEmpty()) {
                int length = searchCriteria.length();
                for(int i =0; i<length; i++){
                    JSONObject searchCrit = searchCriteria.optJSONObject(i);
                    if (searchCrit != null && !searchCrit.equals(JSONObject.NULL) && searchCrit.has("field") && !searchCrit.isNull("field") && !searchCrit.optString("field").equals("")) {
                        String field = searchCrit.optString("field");
                        if(field.contains("udf_fields")){
                            Field holder = EntityFields.getFieldByName(APIContext.getAPIRequest().entity,"udf_fields");
                            // The custom field name is the text after the first dot, so
                            // "udf_fields.txt_cost" looks up "txt_cost". An unknown name raises
                            // "sdp.customfilter.invalid.criteria" with 4001.
                            String fieldName = field.substring(field.indexOf(".")+1);
                            Field udfField = UDFValueHandler.getDynamicField(holder,fieldName);
                            if(udfField==null) {
                                throw new SDPAPIException("sdp.customfilter.invalid.criteria",4001);
                            }
                        }
                    }
                }
            }
        }
        return filterCriteria;
    }

    @Override
    protected Criteria getCriteriaForField(Field field, Object val, int comparator) throws Exception
    {
        // Only owner and group, with a non-null value, and only while IncludeMarkedOwnerByDefault
        // is "true", are matched against both their own column and the matching marked_ column.
        if (!Boolean.parseBoolean(GlobalConfigUtil.getInstance().getGlobalConfigValue("IncludeMarkedOwnerByDefault","Task")) || !(field.getName().equals("owner") || field.getName().equals("group")) || val == null)
        {
            return super.getCriteriaForField(field, val, comparator);
        }

        Criteria crit, marked_crit = null;
        Field markedField = field.getEntity().getFieldByName("marked_" + field.getName());
        // A nested Criteria value is converted separately for the field and its marked field by
        // the base method. The two are combined by the comparator rule at the end.
        if (val instanceof Criteria)
        {
            crit = super.getCriteriaForField(field, val, comparator);
            marked_crit = super.getCriteriaForField(markedField, val, comparator);
        }
        else
        {
            Column critCol = Column.getColumn(field.getTableName(), field.getColumnName());
            Column markedCol = Column.getColumn(markedField.getTableName(), markedField.getColumnName());
            // Null entries are stripped from an array value before matching. For comparators 1 and
            // 9 the two column matches are ORed and then ANDed with a comparator-0 null test on
            // the marked column; for every other comparator they are ORed with a comparator-0 null
            // test on the main column.
            if (val instanceof Object[] && Arrays.stream((Object[])val).anyMatch(Objects::isNull))
            {
                val = Arrays.stream((Object[])val).filter(Objects::nonNull).toArray();
                Criteria crit1 = new Criteria(critCol, val, comparator);
                marked_crit = new Criteria(markedCol, val, comparator);
                return (comparator == 1 || comparator == 9 ) ? crit1.or(marked_crit).and(new Criteria(markedCol, null,0)) : crit1.or(marked_crit).or(new Criteria(critCol, null,0));
            }
            else if (val instanceof Object[] && ((Object[])val).length == 0)
            {
                // An empty array produces only a null test on the main column, using comparator 1
                // for comparators 1 and 9 and 0 otherwise. marked_crit stays null here.
                crit = new Criteria(critCol, null, (comparator == 1 || comparator ==  9) ? 1 : 0);
            }
            else
            {
                crit = new Criteria(critCol, val, comparator);
                marked_crit = new Criteria(markedCol, val, comparator);
                // For comparators 1 and 9, a scalar or non-null array matches either column, or
                // rows where both columns pass a comparator-0 null test.
                if (comparator == 1 || comparator == 9)
                {
                    return crit.or(marked_crit).or(new Criteria(critCol, null, 0).and(new Criteria(markedCol, null,0)));
                }
            }
        }

        // Comparators in this list OR the main and marked criteria. Every other comparator ANDs
        // them.
        if (Arrays.asList(0, 2, 4, 5, 6, 7, 8, 10, 12, 14, 20, 21, 22, 24).contains(comparator))
        {
            crit = crit.or(marked_crit);
        }
        else
        {
            crit = crit.and(marked_crit);
        }
        return crit;
    }

    @Override
    public boolean canCopyInlineMedia(String imageUrl, String destinationReqPath, Long mediaId, Map<String,String> imgSrcVsToken,NavigationInfo mediaNavigationInfo, Long userId) throws Exception
    {
        // Media from a task template may be copied when the template's associated_entity is
        // "general", to a project path when it is "project", or to a request path when it is
        // "request".
        if(mediaNavigationInfo.getParentEntity().getName().equals("task_template")) {
            EntityBeanObject eob = SDPAPIUtil.getEntityBeanObject(mediaNavigationInfo.getParentEntity().getName(), mediaNavigationInfo.getParentId());
            String asso_entity = eob.getString("associated_entity"); //No I18N
            if(asso_entity.equals("general") || (destinationReqPath.contains("/projects/") && "project".equals(asso_entity)) || (destinationReqPath.contains("/requests/")) && "request".equals(asso_entity)) {
                return super.canCopyInlineMedia(imageUrl, destinationReqPath, mediaId, imgSrcVsToken, mediaNavigationInfo, userId);
            }
            else
            {
                return false;
            }
        }
        else if(mediaNavigationInfo.getParentEntity().getName().endsWith("task")) {
            return super.canCopyInlineMedia(imageUrl, destinationReqPath, mediaId, imgSrcVsToken, mediaNavigationInfo, userId);
        }
        else
        {
            
            // The source path is the part of the image URL after "/api/v3" and before "/images".
            // Copying is allowed only when the destination path contains it.
            String urlPath = imageUrl.split("/images")[0]; //No I18N
            String sourceReqPath = urlPath.split("/api/v3")[1]; //No I18N
            if (destinationReqPath.contains(sourceReqPath))
            {
                return super.canCopyInlineMedia(imageUrl, destinationReqPath, mediaId, imgSrcVsToken, mediaNavigationInfo, userId);
            }
            else
            {
                return false;
            }
        }
    }

    public boolean isTechOrGroupAssigned(Long userId, Long taskOwner, Long taskGroup) throws Exception
    {
        // The task owner always qualifies. Otherwise the user needs to belong to the task's group,
        // and the ViewQueueReq role check must pass; that check is made without a user id.
        boolean permission = userId.equals(taskOwner);
        if(!permission)
        {
            ArrayList groupList = ServiceDeskUtil.getInstance().getGroupsForTechnician(userId);
            if(groupList.contains(taskGroup) && ServiceDeskUtil.getInstance().isUserContainsRole("ViewQueueReq"))
            {
                permission = true;
            }
        }
        return permission;
    }

    protected boolean isNewUDFFlow()
    {
        return true;
    }

    @Override
    protected Object transformHistoryDiffRow(Row rowData,String operationName,String fieldOrColumnName,Object previousValue,Object currentValue,boolean isEncrypted) throws Exception{
        // "FileName", the history name given to attachment names in getColumnNameForHistoryDiff,
        // is shown as "name".
        if(fieldOrColumnName.equals("FileName")){  //No I18N
            fieldOrColumnName = "name";  //No I18N
        }

        // On MSP or SCP setups, rows fail the billing-field permission check for this operation
        // and field return null instead of a transformed row.
        if(ServiceDeskUtil.isMSPOrSCP()){
            if(MSPFactory.getMSPBillingUtil().hasBillingFieldsPermissionForHistoryView(operationName,fieldOrColumnName))
            {
                return super.transformHistoryDiffRow(rowData, operationName, fieldOrColumnName, previousValue, currentValue, isEncrypted);
            }
            else
            {
                return null;
            }
        }
        return super.transformHistoryDiffRow(rowData, operationName, fieldOrColumnName, previousValue, currentValue, isEncrypted);
    }

    @Override
    protected String transformOperationName(String operationName, DataObject historyDiffDO) {
            // Task-specific operation names get a "task_" prefix before the project mapping, so
            // "close" becomes "task_close". historyDiffDO is not used.
            List<String> taskoperation = new ArrayList<>(Arrays.asList("edit","assign","mark","close","pickup","markown","trigger")); //No I18N
            if(taskoperation.contains(operationName)) {
                operationName = "task_"+operationName;  //No I18N
            }
            return ProjectHistoryUtil.getInstance().transformOperationName(operationName);
    }

    @Override
    protected Object getNameForReferEntity(Object value, Field field) throws Exception
    {
        // Tag values are returned as stored, without the base name lookup.
        if("tags".equals(field.getName()))
        {
            return value;
        }
        return super.getNameForReferEntity(value, field);
    }

    public boolean isSubReqErrorMsgNeeded() {
        return true;
    }
}
