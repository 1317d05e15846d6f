/*
 * Adapts the generic entity handler to projects, overriding hooks that the base class calls during
 * add, get, list, delete, metainfo, allowed-values lookups and history building. Add requests get
 * members, settings and optional template content attached before the base conversion, and a
 * Project_Fields row is always ensured. Authorization, list scoping, filters and allowed-values
 * criteria all go through ProjectPermissionUtil, so a user only reaches the projects that
 * utility's criteria allow. History is assembled in steps that share per-request transient values
 * on APIRequest: transformHistoryDiffRow records history-id-to-task and history-id-to-milestone
 * maps, which transformHistoryJson later reads together with the "projectPartialDataHolder" cache.
 * Column and operation names written into history are renamed per child entity, and
 * getJSONForDiffRow maps those names back when diffs are read.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.setup.util.HdUserAdminUtil;
import com.adventnet.servicedesk.utils.CurrencyUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.utils.TaskUtil;
import com.calvodex.sdpod.v3api.utils.WorklogUtil;
import com.calvodex.sdpod.v3api.utils.project.ProjectHistoryUtil;
import com.calvodex.sdpod.v3api.utils.project.ProjectUtil;
import com.calvodex.sdpod.v3api.utils.project.projectsettings.ProjectSettingOptions;
import com.calvodex.sdpod.v3api.utils.project.projectsettings.ProjectSettingsUtil;
import com.calvodex.servicedesk.common.util.PermissionUtil;
import com.calvodex.servicedesk.project.util.ProjectChangeAssociationUtil;
import com.calvodex.servicedesk.project.util.ProjectPermissionUtil;
import com.calvodex.servicedesk.project_template.util.ProjectTemplateUtil;
import com.calvodex.servicedesk.v3api.utils.APICodes;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Most overrides call the base implementation first or last and only adjust its input or result,
 * so base behaviour still applies unless a method returns early.
 */
public class ProjectHandler extends DefaultEntityHandler {
	private static final Logger LOGGER = Logger.getLogger(ProjectHandler.class.getName());
	public ProjectHandler(Entity entity) {
		super(entity);
		// Entries keyed by the entity name and by "parentid" tell the base history code which
		// ProjectHistory columns hold the project id and the parent history id.
		historyColumns.put(entity.getName(), "PROJECTID");
		historyColumns.put("parentid", "PARENTID");

	}
	
	@Override
	protected DataObject convertToDO(APIRequest apiRequest) throws Exception {
		// The raw bean JSON is read before any of the helper calls below, so the template check
		// sees the caller's input.
		JSONObject inputJson = apiRequest.inputData.getCurrentBeanObject();
		// Members and settings are added to the request before super.convertToDO, so the base
		// conversion runs after both helpers have updated the request.
		ProjectUtil.getInstance().addProjectMember(apiRequest);
		ProjectUtil.getInstance().addProjectSettings(apiRequest);

		JSONObject project_template = inputJson.optJSONObject("template");
		// The "fromProject" flag is set before addSubEntityFromTemplate, so anything that reads it
		// while the template's sub-entities are added sees it as true.
		if(project_template != null && project_template != JSONObject.NULL){
			apiRequest.setTransientValue("fromProject",true);
			ProjectUtil.getInstance().addSubEntityFromTemplate(apiRequest);
		}
		DataObject dob =super.convertToDO(apiRequest);

		// Ensures a Project_Fields row keyed by the new PROJECTID even when the input carried no
		// values for that table, so the project always has one.
		if(!dob.containsTable("Project_Fields")){
			Row r  = new Row("Project_Fields");
			r.set("PROJECTID",dob.getFirstValue("ProjectDetails","PROJECTID"));
			dob.addRow(r);
		}
		return dob;
	}
	
	@Override
	public APIResult handleOperation(APIRequest apiRequest) throws Exception {
		// Timesheet requires view rights on the project or milestone named by entityId; a user
		// without them gets SDPAPIException 4002 and the timesheet is not built.
		if ("timesheet".equals(apiRequest.convenienceOperationName)) {
			if(!ProjectPermissionUtil.getInstance().canUserViewProjectOrMilestone(entity.getName(),apiRequest.entityId)){
				throw new SDPAPIException(4002);
			}
			return (new APIResult(ProjectUtil.getInstance().getProjectTimesheet(apiRequest)));
		}
		else if("create_template".equals(apiRequest.convenienceOperationName)) {
			// Builds a template from the existing project id and the full input JSON; no extra
			// permission check happens in this branch.
			return new APIResult(ProjectTemplateUtil.getInstance().createTemplateFromProject(apiRequest.entityId, apiRequest.inputData.getInputJSON()));
		}
		else if("summary".equals(apiRequest.convenienceOperationName)){
			// Summary only needs access to the projects tab as a whole, not rights on a single
			// project.
			if (!ProjectPermissionUtil.getInstance().isUserAllowedToViewProjectsTab()){
				throw new SDPAPIException(4002);
			}
			return ProjectUtil.getInstance().getProjectSummary(apiRequest);
		}
		// Every other convenience operation, including none, falls through to the base handler.
		return super.handleOperation(apiRequest);
	}
	
	@Override
	public boolean isAuthorized(AuthInfo info, JSONArray definedRoles, EntityBeanObject eob, APIRequest apiRequest) throws Exception {
		// The closed-status guard below applies only to ADD and UPDATE operations.
		boolean entityOperations = apiRequest.operation.equals(EntityOperation.ADD) || apiRequest.operation.equals(EntityOperation.UPDATE);
		Long projectId = ProjectSettingsUtil.getProjectIdForSettings(apiRequest);
		// This guard runs before the import/skipAuthorization bypass, so it applies to imports
		// too. Example: adding a comment to a project whose status is completed while
		// OPERATIONS_ON_CLOSED_STATUS is off throws OPERATIONS_ON_CLOSED_STATUS instead of
		// returning false.
		if(projectId != null && entityOperations){
			if((Entity.getByName("comment").equals(apiRequest.entity) || "upload".equals(apiRequest.convenienceOperationName))){
				if (!ProjectSettingsUtil.isProjectSettingOn(projectId, ProjectSettingOptions.OPERATIONS_ON_CLOSED_STATUS)){
					if(eob != null){
						Long statusId = eob.optJSONObject("status").optLong("id");
						if(ProjectUtil.getInstance().isCompletedStatus(statusId)){
							throw new SDPAPIException("project.validation.onclose.error",APICodes.CodeEnum.OPERATIONS_ON_CLOSED_STATUS.getCode());
						}
					}
				}
			}
		}
		// Imports and requests that skip authorization bypass every check below and reach the
		// final return true.
		if(!apiRequest.requestPolicy.isImport && !apiRequest.requestPolicy.skipAuthorization) {
			// Timesheet is denied outright unless the call comes from the web client.
			if( "timesheet".equals(apiRequest.convenienceOperationName) && !SDPAPIUtil.fromWebClient(apiRequest) ) {
				return false;
			}
			try{
				// The bean's own id takes precedence over the project id found from settings.
				projectId = eob != null ? eob.getId() : projectId;
				// Any path containing "projects/history" is decided only by the ViewAllProjects
				// permission, without a project id.
				if (apiRequest.reqPath != null && apiRequest.reqPath.contains("projects/history")){
					return ProjectPermissionUtil.getInstance().isUserPermittedTo("ViewAllProjects",null,null,null);
				}
				// When the original entity is a project and no id has been found yet, the id from
				// the request path is used.
				if(projectId == null && info.originalEntity.getName().equals("project")){
					projectId = apiRequest.entityId;
				}
				EntityOperation oper = info.originalEntityOperation;
				// For allowed_values the real operation is replaced with one that matches the
				// context. Example: allowed_values while creating a project has no projectId, so
				// oper becomes ADD and the AddProject permission decides.
				if (apiRequest.convenienceOperationName != null && apiRequest.convenienceOperationName.equals("allowed_values")) {
					if (apiRequest.firstTokenInPath != null && apiRequest.firstTokenInPath.equals("requests")){
						// Allowed values requested under the requests module only need access to
						// the projects tab.
						return ProjectPermissionUtil.getInstance().isUserAllowedToViewProjectsTab();
					}
					else if ("list_view_filter".equals(apiRequest.inputData.getContextParam()) && apiRequest.isFromWebClient()) {
						return ProjectPermissionUtil.getInstance().canUserViewAnyProject(apiRequest.userId);
					}
					else if(apiRequest.reqPath != null && ("changes".equals(apiRequest.firstTokenInPath) || "releases".equals(apiRequest.firstTokenInPath))){
						// Under changes or releases, the lookup is checked as an edit of the
						// project.
						oper = EntityOperation.UPDATE;
					}
					else {
						oper = (projectId != null) ? EntityOperation.UPDATE : EntityOperation.ADD;
					}
				}
				// Each operation maps to one project permission; any operation not listed here is
				// denied.
				switch(oper) {
					case ADD: return ProjectPermissionUtil.getInstance().isUserPermittedTo("AddProject",null,null,null);
					case GET:
						// Every GET authorization resets the transient "projectList" to a new
						// empty list.
						apiRequest.setTransientValue("projectList", new ArrayList<Long>());//Initialization
						// Resolves to null when there is no navigation info or it has no parent
						// entity.
						String parentEntity = apiRequest.navigationInfo != null ?  apiRequest.navigationInfo.getParentEntity() != null ? apiRequest.navigationInfo.getParentEntity().getName() : null :null;
						// Because && binds tighter than ||, this reads as: any list GET, or
						// _links/metainfo without an entityId. Only those cases are decided by
						// projects-tab access.
						if(info.isGetList ||("_links".equals(apiRequest.convenienceOperationName) || "metainfo".equals(apiRequest.convenienceOperationName)) && apiRequest.entityId == null){
							return ProjectPermissionUtil.getInstance().isUserAllowedToViewProjectsTab();
						}
						else if(info != null && "metainfo".equals(info.operationName) && "release_project_association".equals(parentEntity)) {
							// Metainfo under release_project_association asks the base class to
							// check GET on the parent instead of on a project.
							info.parentOpertionToCheck = EntityOperation.GET;
							return super.isAuthorized(info,definedRoles,eob,apiRequest);
						}
						else{
							// An earlier step may have cached a positive view decision on the
							// request; only TRUE short-circuits, while null or FALSE still goes to
							// the ViewProject check.
							Boolean permission = (Boolean) apiRequest.getTransientValue("isUserPermittedToViewproject");
							if (permission != null && permission ){
								return permission;
							}
						}
						return ProjectPermissionUtil.getInstance().isUserPermittedTo("ViewProject",projectId,null,null);
					case UPDATE: return ProjectPermissionUtil.getInstance().isUserPermittedTo("EditProject",projectId,null,null);
					case DELETE: return ProjectPermissionUtil.getInstance().isUserPermittedTo("DeleteProject",projectId,null,null);
					default:
						return false;
				}
			}
			catch(Exception ex){
				// Any failure while checking permissions is logged at INFO and treated as a
				// denial.
				LOGGER.log(Level.INFO,ex.getMessage(),ex);
				return false;
			}
		}
		return true;
	}
	
	@Override
	protected JSONObject fillFKMappingsForChildHistory(String operation, String childEntityName, Map<String, Long> entityIDMap) {
		// The project utility supplies the foreign-key id mapping for child history rows.
		return ProjectUtil.getInstance().fillHistoryMappingIds(operation, childEntityName, entityIDMap);
	}
	
	@Override
	public String getColumnNameForHistoryDiff(Field field) {
		// Produces the key stored in history for a changed field, and getJSONForDiffRow reverses
		// this mapping when history is read.
		String columnName = field.getColumnName();
		String entityName = field.getEntity().getName();
		// Tags keep the base naming regardless of entity.
		if("tags".equals(field.getName())){
		   return super.getColumnNameForHistoryDiff(field);
		}
		if ("milestone".equals(entityName) || "project".equals(entityName)) {
			// Dynamic project fields are stored under their display value rather than a column
			// name.
			if("project".equals(entityName) && field.isDynamicField()){
				columnName = field.getDisplayValue();
			}
			else if(columnName.equals("COMMENT")){
				columnName = "Comments";
			}
			else if(columnName.equals("DEPARTMENTID")){
				columnName = "DepartmentId";
			}
			else if(columnName.equals("SITEID")){
				columnName = "SiteID";
			}
			else{
				// Any other project or milestone column is capitalised only in its first letter,
				// e.g. "SCHEDULEDSTARTTIME" becomes "Scheduledstarttime".
				columnName = columnName.substring(0,1).toUpperCase()+columnName.substring(1).toLowerCase();
			}
		}
		else if (entityName.contains("task")) {
			columnName = TaskUtil.getInstance().getTaskAttributeToKey(columnName);
		}
		else if("project_member".equals(entityName)){
			// Only these three member columns are renamed; any other member column keeps its raw
			// name.
			if(field.getColumnName().equalsIgnoreCase("USERID")){
				columnName = "Userid";
			}
			else if(field.getColumnName().equalsIgnoreCase("PROJECTROLEID")){
				columnName = "Roleid";
			}
			else if(field.getColumnName().equalsIgnoreCase("ISACTIVE")){
				columnName = "Isactive";
			}
		}
		else if("attachment".equals(entityName)){
			if("ATTACHMENTNAME".equals(columnName)){
				// "FileName" is mapped again to "name" in transformHistoryDiffRow when history
				// rows are read.
				columnName = "FileName";
			}
		}
		else if("base_worklog".equals(entityName)){
			columnName = columnName.substring(0,1).toUpperCase()+columnName.substring(1).toLowerCase();
		}
		else if("comment".equals(entityName)){
			// Every changed field of a comment is recorded under the single name "Comments".
			columnName = "Comments";
		}
		return columnName;
	}
	
	@Override
	protected List<FieldDiff> getHistoryDiffValuesForChildOperation(Entity childEntity, EntityBeanObject partialObj, DataObject childDO) throws Exception {
		// A null partial object yields an empty diff list instead of calling the base.
		if (partialObj != null) {
			// The attachment check uses the object's entity or relation name, while the branches
			// below use the child entity's name.
			if("attachment".equals(partialObj.getEntityOrRelationName())){
				partialObj.remove("id");
			}
			if ("base_worklog".equals(childEntity.getName())) {
				// The id is dropped from worklog, member and attachment partials before the base
				// builds diffs from them.
				partialObj.remove("id");
				Long timeSpentValue = (Long) partialObj.opt("time_spent");
				// The raw time_spent value is replaced by its display string, so history shows
				// formatted time rather than the stored number.
				partialObj.putOpt("time_spent", WorklogUtil.getInstance().getTimeSpentDisplayString(timeSpentValue, childEntity.getFieldByName("time_spent")));
			}
			else if("project_member".equals(childEntity.getName())){
				partialObj.remove("id");
			}
			else if("task_dependency".equals(childEntity.getName())){
				// A task dependency is recorded as exactly two diffs with no previous value: the
				// dependency id and its title; the base diff logic is skipped.
				List<FieldDiff> fieldDiffs = new ArrayList<>();
				fieldDiffs.add(new FieldDiff("DependencyId",null,partialObj.getId()));
				fieldDiffs.add(new FieldDiff("DependencyTitle",null,partialObj.getString("title")));
				return fieldDiffs;
			}
			return super.getHistoryDiffValuesForChildOperation(childEntity, partialObj, childDO);
		}
		return new ArrayList<>();
	}
	
	@Override
	protected String getOperationNameForHistory(Entity entityObj, String operation, Map<String,Long> entityIDMap) {
		// operationName starts as the incoming operation, so any entity not matched below, or an
		// attachment with none of the three ids in the map, keeps the name unchanged.
		String entityName = entityObj.getName(), operationName = operation;
		if ("milestone".equals(entityName) || "project".equals(entityName) || "project_member".equals(entityName)) {
			operationName = ProjectUtil.getInstance().transformOperationNameForHistory(operation, entityName);
		}
		else if("attachment".equals(entityName)){
			// Any operation containing "add" becomes ADD and everything else becomes DELETE.
			// Example: an add on a task inside a milestone gives "ADD_milestoneTaskAttachment".
			operation = operation.contains("add") ? "ADD" : "DELETE";
			if(entityIDMap.containsKey("project_task")){
				operationName = entityIDMap.containsKey("milestone") ? operation+"_milestoneTaskAttachment" : operation+"_TaskAttachment";
			}
			else if(entityIDMap.containsKey("milestone")){
				operationName = operation+"_MileStoneAttachment";
			}
			else if(entityIDMap.containsKey("project")){
				operationName = operation+"_ProjectAttachment";
			}
		}
		else if("base_worklog".equals(entityName)){
			operationName = TaskUtil.getInstance().transformOperationNameForHistory(operation,entityIDMap);
			// Worklog names are the TaskUtil name followed by "taskworklog".
			operationName = operationName+"taskworklog";
		}
		else if("comment".equals(entityName)){
			operationName = TaskUtil.getInstance().transformOperationNameForHistory(operation,entityIDMap);
			// "task" is inserted only when the id map contains this handler's own entity name;
			// every comment name then ends in "Comment".
			if(entityIDMap.containsKey(entity.getName())) {
				operationName = operationName+"task";
			}
			operationName = operationName+"Comment";
		}
		return operationName;
	}
	
	@Override
	public void applyScopingRulesForSelectQuery(SelectQuery query, APIRequest apiRequest) throws Exception {
		// The base scoping runs first, and the project list criteria is ANDed on top, so the base
		// rules can only be narrowed here.
		super.applyScopingRulesForSelectQuery(query, apiRequest);
		Criteria scopingCrit = ProjectPermissionUtil.getInstance().getProjectListCriteria("ProjectDetails");
		Criteria originalCrit = query.getCriteria();
		if (originalCrit == null) {
			query.setCriteria(scopingCrit);
		}
		else {
			query.setCriteria(originalCrit.and(scopingCrit));
		}
	}
	
	@Override
	protected void addSelectColumnsToSelectQuery(SelectQuery query, ListInfo input) throws Exception {
		super.addSelectColumnsToSelectQuery(query, input);
		// Only web-client list requests get the extra columns; API callers receive exactly what
		// they asked for.
		if(SDPAPIUtil.fromWebClient(APIContext.getAPIRequest())){
			List<String> neededFields = input.getRequiredFields();
			// When scheduled_end_time is requested, actual_end_time and projected_end_time are
			// also selected unless already requested, so each column is added only once.
			if(neededFields != null && neededFields.contains("scheduled_end_time")){
				if(!neededFields.contains("actual_end_time")){
					addColumnInSelectQuery(query,EntityFields.getFieldByName(entity, "actual_end_time"));
				}
				if(!neededFields.contains("projected_end_time")){
					addColumnInSelectQuery(query,EntityFields.getFieldByName(entity, "projected_end_time"));
				}
			}
		}
	}
	
	@Override
	protected Criteria modifyCriteriaForReferEntityAllowedValues(Criteria cri, Entity referEnt, Long referringEntityId, Field referringField, Object referEntData, Object currentValueInDB, ArrayList<Join> joins, APIRequest apiRequest) throws Exception {
		// Delegates to ProjectUtil, which receives the incoming criteria but not referEnt,
		// currentValueInDB or joins.
		return ProjectUtil.getInstance().getCriteriaForAllowedValues(cri, referringEntityId, referringField, referEntData, apiRequest);
	}
	
	@Override
	protected boolean includeFieldInMetainfo(Field field,InputData inputData, NavigationInfo parentInfo) {
		JSONObject inputJson = inputData.getInputJSON();
		// A field is shown only if the base allows it and it is not in the exclusion list;
		// "template" and "has_attachments" are always excluded.
		boolean includeField = super.includeFieldInMetainfo(field, inputData, parentInfo);
		List excludeFields = new ArrayList<>(Arrays.asList(new String[]{"template","has_attachments"}));
		// Without input JSON no context param is read, so only the base result and the two default
		// exclusions apply.
		if(inputJson != null){
			String forStr = inputData.getContextParam();
			if("list_view_filter".equals(forStr)){
				try{
					if(field.getName().equals("site")){
						// In the list-view filter, site is hidden when sites are disabled; if that
						// check throws, the error is ignored and site stays subject to the
						// remaining rules.
						if(!ServiceDeskUtil.getInstance().isSiteEnabled()){
							return false;
						}
					}
				}
				catch (Exception e){}
				// list_view_filter returns here, also dropping members, id and description.
				excludeFields.addAll(Arrays.asList(new String[]{"members","id", "description"}));
				return includeField && !excludeFields.contains(field.getName());
			}
			else if("list_view".equals(forStr)){
				excludeFields.add("description");
			}
			else if("history".equals(forStr)){
				// History context hides the id, cost, time, people and child-collection fields
				// listed here.
				excludeFields.addAll(Arrays.asList(new String[]{"id","code","created_time","created_by","projected_end_time","requester",
						"type","site","department","estimated_hours","actual_hours","estimated_cost","actual_cost","milestones","comments",
						"tasks","task_dependencies","members","template", "udf_fields", "attachments", "releases", "images", "tags"}));
			}
			else if("import".equals(forStr)) {
				excludeFields.add("tags");
			}
		}
		return includeField && !excludeFields.contains(field.getName());
	}
	
	@Override
	protected JSONObject getMetaInfoFor(APIRequest apiRequest) throws Exception {
		JSONObject metaInfo =  super.getMetaInfoFor(apiRequest);
		JSONObject fields = metaInfo.getJSONObject("fields");
		// With no context param, both hour fields are marked not searchable but sortable;
		// getJSONObject throws if either field is missing from the metainfo.
		if(apiRequest.inputData.getContextParam() == null){
			JSONObject estimated_hours = fields.getJSONObject("estimated_hours");
			JSONObject actual_hours = fields.getJSONObject("actual_hours");
			estimated_hours.put("searchable",false);
			estimated_hours.put("sortable",true);
			actual_hours.put("searchable",false);
			actual_hours.put("sortable",true);
		}
		if(SDPAPIUtil.fromWebClient(apiRequest)){
			// For the web client, the base currency symbol is appended in brackets to each cost
			// field that exists. Example: "Estimated Cost" becomes "Estimated Cost (<symbol>)".
			String currency_symbol = " ("+ new CurrencyUtil().getBaseCurrencySymbol()+")";
			if(fields.has("estimated_cost")){
				JSONObject estimated_cost = fields.getJSONObject("estimated_cost");
				estimated_cost.put("display_name",estimated_cost.getString("display_name")+currency_symbol);
			}
			if(fields.has("actual_cost")){
				JSONObject actual_cost = fields.getJSONObject("actual_cost");
				actual_cost.put("display_name",actual_cost.getString("display_name")+currency_symbol);
			}
		}
		return metaInfo;
	}
	
	protected boolean canReturnPartialFieldsForUnauthorizedGet() {
		// The base class may return partial fields for an unauthorized GET only while ProjectUtil
		// reports that the caller is an active member of the project.
		return ProjectUtil.getInstance().isActiveMemberInProject();
	}
	
	@Override
	protected Object transformHistoryDiffRow(Row rowData, String operationName, String fieldOrColumnName, Object previousValue, Object currentValue, boolean isEncrypted) throws Exception {
		// TaskID and Milestoneid diff rows record which history entry refers to which task or
		// milestone, in maps kept on the request. transformHistoryJson reads these maps when a
		// history row has no TASKID or MILESTONEID column value.
		if (fieldOrColumnName.equals("TaskID") || fieldOrColumnName.equals("Milestoneid")) {
			APIRequest apiRequest = APIContext.getAPIRequest();
			Map<Long, Long> histIdVsTaskIdMap;
			Map<Long, Long> histIdVsMilestoneIdMap;
			if(fieldOrColumnName.equals("TaskID")){
				if (apiRequest.getTransientValue("histIdVsTaskIdMap") == null) {
					histIdVsTaskIdMap = new HashMap<>();
				} else {
					histIdVsTaskIdMap = (Map) apiRequest.getTransientValue("histIdVsTaskIdMap");
				}
				// Maps HISTORYID to the diff's current value. Example: HISTORYID 900 with current
				// value "42" adds {900 → 42}. The map is created on the first such row and reused
				// for the rest of the request.
				histIdVsTaskIdMap.put(new Long(rowData.get("HISTORYID").toString()), Long.parseLong(String.valueOf(currentValue)));
				apiRequest.setTransientValue("histIdVsTaskIdMap", histIdVsTaskIdMap);
			}
			else{
				if (apiRequest.getTransientValue("histIdVsMilestoneIdMap") == null) {
					histIdVsMilestoneIdMap = new HashMap<>();
				} else {
					histIdVsMilestoneIdMap = (Map) apiRequest.getTransientValue("histIdVsMilestoneIdMap");
				}
				histIdVsMilestoneIdMap.put(new Long(rowData.get("HISTORYID").toString()), Long.parseLong(String.valueOf(currentValue)));
				apiRequest.setTransientValue("histIdVsMilestoneIdMap", histIdVsMilestoneIdMap);
			}
		}
		else if(fieldOrColumnName.equals("FileName")){
			// Renames the attachment column chosen in getColumnNameForHistoryDiff to the API field
			// name "name" before the base transform.
			fieldOrColumnName = "name";
		}
		return super.transformHistoryDiffRow(rowData,operationName,fieldOrColumnName,previousValue,currentValue,isEncrypted);
	}
	
	@Override
	protected JSONObject transformHistoryJson(JSONObject historyJson, Row rowData) throws Exception {
		// The base transform runs first; this method then adds project-specific keys to the same
		// object.
		super.transformHistoryJson(historyJson,rowData);
		Long historyId = historyJson.getLong("id");
		APIRequest apiRequest = APIContext.getAPIRequest();
		// has_children is added only when the history is read for a single entity.
		if(apiRequest.entityId != null){
			historyJson.put("has_children", rowData.getBoolean("HASCHILDREN"));
		}
		Map<Long, Long> histIdVsTaskIdMap = (Map) apiRequest.getTransientValue("histIdVsTaskIdMap");
		Map<Long, Long> histIdVsMilestoneIdMap = (Map) apiRequest.getTransientValue("histIdVsMilestoneIdMap");
		Map<String,JSONObject> partialDataMap;
		// The partial-data cache lives on the request, so every history row in one response shares
		// the same entries.
		if (apiRequest.getTransientValue("projectPartialDataHolder") == null) {
			partialDataMap = new HashMap<>();
		} else {
			partialDataMap = (Map) apiRequest.getTransientValue("projectPartialDataHolder");
		}
		if (rowData.get("TASKID") != null ||  (histIdVsTaskIdMap != null && histIdVsTaskIdMap.get(historyId) != null)){
			// The row's own TASKID wins; otherwise the id recorded earlier for this history id in
			// transformHistoryDiffRow is used.
			Long taskId = rowData.get("TASKID") != null ? rowData.getLong("TASKID") : histIdVsTaskIdMap.get(historyId);
			JSONObject taskPartialData = null;
			// Cache keys carry a type prefix, e.g. task 42 is stored as "task_42" and milestone 42
			// as "milestone_42", so equal ids of different types do not collide.
			if(partialDataMap.get("task_"+taskId) == null){
				partialDataMap.put("task_"+taskId,taskPartialData);
				apiRequest.setTransientValue("projectPartialDataHolder",partialDataMap);
			}
			else{
				taskPartialData = partialDataMap.get("task_"+taskId);
			}
			historyJson.put("task",taskPartialData);
		}
		if(rowData.get("MILESTONEID") != null || (histIdVsMilestoneIdMap != null && histIdVsMilestoneIdMap.get(historyId) != null)){
			Long milestoneId = rowData.get("MILESTONEID") != null ? rowData.getLong("MILESTONEID") : histIdVsMilestoneIdMap.get(historyId);
			JSONObject milestonePartialData = null;
			if(partialDataMap.get("milestone_"+milestoneId) == null){
				partialDataMap.put("milestone_"+milestoneId,milestonePartialData);
				apiRequest.setTransientValue("projectPartialDataHolder",partialDataMap);
			}
			else{
				milestonePartialData = partialDataMap.get("milestone_"+milestoneId);
			}
			historyJson.put("milestone",milestonePartialData);
		}
		// ProjectHistoryUtil makes the final changes after task and milestone data have been
		// attached.
		ProjectHistoryUtil.getInstance().transformHistoryJson(apiRequest.entityId,entity,historyJson,apiRequest);
		return historyJson;
	}
	
	@Override
	protected void populateSystemLog(EntityBeanObject resultJSON, EntityOperation operation, Map<String, FieldDiff> fieldDiff) {
		// Updates write no system log entry here; only other operations reach the base logger.
		if(!operation.equals(EntityOperation.UPDATE)){
			super.populateSystemLog(resultJSON,operation,fieldDiff);
		}
	}
	
	@Override
	protected HashMap<String, String> getSysLogInfo(EntityBeanObject resultJSON, EntityOperation operation, Map<String, FieldDiff> fieldDiff) {
		// A null result produces no log info.
		if (resultJSON == null) {
			return null;
		}
		List<Field> partialFields = EntityFields.getPartialFields(entity);
		int size = partialFields.size();
		StringBuilder msg = new StringBuilder();

		// Builds "Column: value" pairs for each partial field present in the result, e.g. a TITLE
		// column with value "Alpha" gives "Title: Alpha".
		for (int i = 0; i < size; i++) {
			Field field = partialFields.get(i);

			String fieldName = field.getName();
			String columnName = field.getColumnName();

			if (!resultJSON.has(fieldName)) {
				continue;
			}

			msg.append(columnName.substring(0, 1).toUpperCase())
					.append(columnName.substring(1).toLowerCase())
					.append(": ").append(resultJSON.optString(fieldName));

			if (i != size - 1) {
				msg.append(", ");
			}
		}
		HashMap<String, String> sysLogInfo = new HashMap<>();
		// The module name is the entity's system-log module in upper case.
		sysLogInfo.put("module", entity.getSysLogModule().toUpperCase());
		sysLogInfo.put("message", msg.toString());
		return sysLogInfo;
	}
	
	@Override
	protected void handleDelete(DataObject entityDO, APIRequest apiRequest, EntityBeanObject entityJSON) throws Exception {
		Long[] childChangeIDs =  new Long[0];
		// Child changes are looked up only when a cancelChanges parameter is present, whatever its
		// value, and the lookup runs before the base delete.
		if (apiRequest.inputData.getParams() != null && apiRequest.inputData.getParams().containsKey("cancelChanges")){
			childChangeIDs = Arrays.stream(ProjectUtil.getInstance().getParentChildChanges(entityJSON.getId(),"project").toArray()).map(obj -> (Long) obj).toArray(Long[]::new);
		}
		super.handleDelete(entityDO,apiRequest,entityJSON);

		if (childChangeIDs.length != 0 ){
			// After the project is deleted, each linked change is bulk-updated to the Close stage
			// and Canceled status, with a localised comment that includes the project id.
			JSONObject input_data = new JSONObject("{\"stage\": {\"internal_name\": \"Close\"}, \"status\": {\"internal_name\": \"Canceled\"} } ");
			input_data.put("comment", SDPAPIUtil.getI18NString("sdp.project.associate.change.ondelete.changestatuscomment", new Object[]{entityJSON.getId()}));
			APIRequest response = SDPAPIUtil.invokeBulkUpdateAPI("change",childChangeIDs,"/changes",input_data,apiRequest.userId,false,false,false,true,null,false,false);
			// A failed bulk update is only logged at FINE; the project delete is not undone.
			if (!SDPAPIUtil.isAPICallSuccessfull(response)){
				LOGGER.log(Level.FINE,"Change Cancellation failed : {0}",response.er.getMessages());
			}
		}
	}
	
	@Override
	protected void getDiffForHtmlField(EntityBeanObject oldBean, DataObject olddo, EntityBeanObject newBean, DataObject newdo, List<FieldDiff> diffForHistory) throws Exception {
		// HTML fields are compared only when both old and new beans exist and the entity has HTML
		// fields.
		if (oldBean != null && newBean != null && EntityFields.hasHtmlFields(this.entity)) {
			List<Field> fields = EntityFields.getHtmlFields(this.entity);
			for (Field field : fields) {
				String oldVal = oldBean.optString(field);
				String newVal = newBean.optString(field);
				if (!oldVal.equals(newVal)) {
					// Empty strings become null, so a field going from "" to "<p>x</p>" is
					// recorded with a null previous value.
					oldVal = oldVal.equals("")? null: oldVal;
					newVal = newVal.equals("")? null: newVal;
					// Each diff is keyed by the same history column name that
					// getColumnNameForHistoryDiff gives every other field.
					diffForHistory.add(new FieldDiff(this.getColumnNameForHistoryDiff(field), oldVal, newVal));
				}
			}
		}

	}
	
	@Override
	protected JSONArray getHistoryJSON(DataObject dob, String historyTable, String hisdiff, DataObject historyDiffDO, Long entityId, List<Field> partialFields) throws Exception {
		// Partial data for milestones and tasks is collected from the history DataObject before
		// the base builds the JSON.
		ProjectHistoryUtil.getInstance().collectPartialData(dob,"milestone","MILESTONEID","Milestoneid","MileStoneDetails");
		ProjectHistoryUtil.getInstance().collectPartialData(dob,"task","TASKID","TaskID","TaskDetails");
		return super.getHistoryJSON(dob,historyTable,hisdiff,historyDiffDO,entityId,partialFields);
	}
	
	protected Criteria getHistoryScopeCriteria(NavigationInfo navigationInfo) throws Exception {
		// History is scoped to the projects the logged-in user may see; the navigation info is
		// ignored.
		return ProjectPermissionUtil.getInstance().getAllProjectScopeCriteria(APIContext.getLoggedInUserId(),"ProjectHistory",true,true);
	}
	
	@Override
	protected List<FieldDiff> addHistoryForOperation(Object id, String operation, String desc, DataObject newdo, DataObject olddo, NavigationInfo info,EntityBeanObject oldBean, EntityBeanObject newBean) throws Exception{
		// An add records no history through this method and returns an empty list; only other
		// operations reach the base.
		if(!operation.equals("add")){
			return super.addHistoryForOperation(id,operation,desc,newdo,olddo,info,oldBean,newBean);
		}
		return new ArrayList<>();
	}
	
	@Override
	protected void propagateHistoryToParent(Object id, String operation, String desc, DataObject childDO, NavigationInfo info, List<FieldDiff> historyDiffValues, EntityBeanObject partialObj, Map<String, Long> entityIDMap, JSONObject additionalInfo) throws Exception {
		APIRequest apiRequest = APIContext.getAPIRequest();
		// Runs only when there are diffs and the child DataObject contains a ProjectHistory row.
		if(historyDiffValues != null && childDO.containsTable("ProjectHistory")) {
			// Remember the history row as parent when a start time change triggers auto scheduling
			for(FieldDiff diff : historyDiffValues){
				Long projectId = ProjectSettingsUtil.getProjectIdForSettings(apiRequest);
				// The project id from settings is preferred; otherwise the entity id passed in is
				// used.
				projectId = projectId == null ? (Long)id : projectId;
				// The first SCHEDULEDSTARTTIME diff, matched without regard to case, on a project
				// with TOP_BOTTOM_AUTO_SCHEDULING on stores that history row's id as
				// "parentHistoryId" and ends the loop.
				if(ProjectSettingsUtil.isProjectSettingOn(projectId,ProjectSettingOptions.TOP_BOTTOM_AUTO_SCHEDULING) && diff.getFieldOrColName().equalsIgnoreCase("SCHEDULEDSTARTTIME")){
					apiRequest.setTransientValue("parentHistoryId", childDO.getRow("ProjectHistory").getLong("HISTORYID"));
					break;
				}
			}
		}
		// The base propagation runs in every case, after the parent history id may have been
		// stored.
		super.propagateHistoryToParent(id,operation,desc,childDO,info,historyDiffValues,partialObj,entityIDMap,additionalInfo);
	}
	
	@Override
	protected void handleSortField(ListInfo input, SelectQuery query) throws Exception {
		super.handleSortField(input,query);
		// A second-level sort is added only when the caller asked for at least one sort field.
		if(input.getSortField() != null || input.getSortFields() != null ){
			ProjectUtil.getInstance().addSecondLevelSort(entity,query);
		}
	}
	
	@Override
	protected void addHistoryForChildOperation(Long id, Entity childEntity, String operation, String desc, EntityBeanObject childObj, DataObject childDO, Map<String, Long> entityIDMap) throws Exception{
		// Child history is written only when a parent id is present.
		if(id != null){
			APIRequest apiRequest = APIContext.getAPIRequest();
			if("attachment".equals(childEntity.getName()) && apiRequest.isSubRequest()) {
				EntityOperation parentOperation = ((APIRequest.SubApiRequest) apiRequest).getParentRequest().operation;
				// Attachments added inside an ADD parent request are skipped, just as
				// addHistoryForOperation records nothing for an add.
				if (parentOperation.equals(EntityOperation.ADD)) {
					return;
				}
			}
			super.addHistoryForChildOperation(id,childEntity,operation,desc,childObj,childDO,entityIDMap);
		}
	}

	@Override
	protected Criteria getFilterCriteria(SelectQuery sq, ListInfo input, NavigationInfo navigationInfo) throws SDPAPIException {
		// These named filters apply only when filter_by is given and the transient "fromWebClient"
		// flag is TRUE; all other calls use the base filters.
		if(input.getFilterBy() != null && APIContext.getAPIRequest().getTransientValue("fromWebClient") != null && (Boolean) APIContext.getAPIRequest().getTransientValue("fromWebClient")) {
			// filter_by is parsed as a JSON object before the try block, so a malformed value
			// throws from here rather than falling back.
			JSONObject filterName = new JSONObject(input.getFilterBy());
			try {
				// Each named filter compares two columns of ProjectEstimations or ProjectDetails
				// directly, using comparator codes 5 or 6. Any other name goes to the base.
				switch (filterName.optString("name")) {
					case "hours_violated":
						return new Criteria(Column.getColumn("ProjectEstimations", "ACTUALTASKHOURS"), Column.getColumn("ProjectEstimations", "ESTIMATEDHOURS"), 5);
					case "cost_violated":
						return new Criteria(Column.getColumn("ProjectEstimations", "TOT_TASKHOURS_COST"), Column.getColumn("ProjectEstimations", "ESTIMATEDCOST"), 5);
					case "completed_ontime":
						return new Criteria(Column.getColumn("ProjectDetails", "ACTUALENDTIME"), Column.getColumn("ProjectDetails", "SCHEDULEDENDTIME"), 6);
					case "completed_offtime":
						return new Criteria(Column.getColumn("ProjectDetails", "ACTUALENDTIME"), Column.getColumn("ProjectDetails", "SCHEDULEDENDTIME"), 5);
					default:
						return super.getFilterCriteria(sq,input,navigationInfo);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return super.getFilterCriteria(sq,input,navigationInfo);
	}

	@Override
	protected String[] getFieldsForAllowedValues() {
		// Allowed-values results for projects carry only id and title.
		return new String[]{"id","title"};
	}

	protected boolean isNewUDFFlow() {
		return true;
	}
	
	@Override
	protected String transformOperationName(String operationName,DataObject historyDiffDO){
		// Operation names read back from history are mapped by ProjectHistoryUtil.
		return ProjectHistoryUtil.getInstance().transformOperationName(operationName);
	}


	@Override
	protected JSONObject getJSONForDiffRow(String fieldOrColName, Object curVal, Object prevVal) throws Exception{
		// Reverses getColumnNameForHistoryDiff: a display name that matches a dynamic field of the
		// first UDF holder field becomes that field's column name. This needs at least one holder
		// field.
		List<Field> holderfields = EntityFields.getUDFHolderFields(entity);
		String finalFieldOrColName = fieldOrColName;
		Optional<Field> rr = getDynamicFields(holderfields.get(0)).values().stream().filter(x -> (x.getDisplayValue()).equals(finalFieldOrColName)).findFirst();
		if(rr.isPresent()){
			fieldOrColName = rr.get().getColumnName();
		}
		else if(!"ChangeId".equals(fieldOrColName)){
			// Any other name except "ChangeId" is upper-cased, e.g. "Title" becomes "TITLE", which
			// matches the capitalised form written earlier.
			fieldOrColName = fieldOrColName.toUpperCase();
		}
		return super.getJSONForDiffRow(fieldOrColName, curVal, prevVal);
	}
	
	@Override
	public Criteria getHistoryFilterCriteria(ListInfo input, Long entityId, NavigationInfo navigationInfo) throws Exception {
		// ProjectHistoryUtil adjusts the list input before any criteria is built from it.
		ProjectHistoryUtil.getInstance().modifyHistoryFilterCriteria(entity,input);
		Criteria criteria;
		// For a single entity without search_criteria, a criteria on ProjectHistory.PARENTID with
		// a null value is ANDed ahead of the base criteria.
		if(entityId != null && !input.getListInfo().has("search_criteria")){
			Criteria parentCriteria  = new Criteria(Column.getColumn("ProjectHistory","PARENTID"),null,0);
			criteria = parentCriteria.and(super.getHistoryFilterCriteria(input, entityId, navigationInfo));
		}
		else{
			criteria = super.getHistoryFilterCriteria(input, entityId, navigationInfo);
		}
		return criteria;
	}

	@Override
	protected List<SortColumn> getHistorySortColumn(ListInfo listInfo, SelectQuery selectQuery) throws Exception {
		List<SortColumn> list = super.getHistorySortColumn(listInfo, selectQuery);
		// The history id column is appended after the base sort columns, so it only orders rows
		// the base sort leaves tied.
		SortColumn sortColumn = new SortColumn(Column.getColumn(entity.getHistoryTable(),historyColumns.get("id")),false);
		list.add(sortColumn);
		return list;
	}
	
	public boolean isSubReqErrorMsgNeeded() {
		// Returns true, so the base can include error messages from sub-requests.
		return true;
	}

	@Override
	protected Criteria getCriteriaForAllowedValues(Entity referringEntity, Field referringField, Long referringEntityId, JSONArray thisEntityData, ArrayList<Long> currentValueInDB, APIRequest apiRequest) throws Exception {
		Criteria criteria = super.getCriteriaForAllowedValues(referringEntity, referringField, referringEntityId, thisEntityData,currentValueInDB, apiRequest);
		// The extra association rules below apply only when the referring entity is a relation
		// entity and the field is "project".
		if(referringEntity.isRelationEntity()){
			if(referringField.getName().equals("project") && apiRequest.navigationInfo.getParentEntity().getName().equals("release_project_association")){
				// The subquery selects the referring field's column from rows joined to
				// ReleaseDetails whose DELETEDTIME is null; the outer criteria then compares
				// ProjectDetails against it with comparator 9.
				SelectQuery subQuery = new SelectQueryImpl(Table.getTable(referringField.getTableName()));
				subQuery.addJoin(new Join(referringField.getTableName(), "ReleaseDetails", new String[]{"RELEASEID"}, new String[]{"RELEASEID"}, 2));
				Criteria trashCrit= new Criteria(Column.getColumn("ReleaseDetails", "DELETEDTIME"),null,0);
				subQuery.setCriteria(trashCrit);
				subQuery.addSelectColumn(Column.getColumn(referringField.getTableName(), referringField.getColumnName()), 0);
				DerivedColumn column = new DerivedColumn(referringField.getColumnName(), subQuery);

				Criteria notAssociatedProject = new Criteria(Column.getColumn("ProjectDetails", referringField.getColumnName()),column, 9);
				Criteria projectListCriteria = ProjectPermissionUtil.getInstance().getProjectListCriteria("ProjectDetails");

				Long userId =  apiRequest.userId;
				Long defaultRole = HdUserAdminUtil.getInstance().getUserDefaultProjectRole(userId);

				ArrayList rolesList = PermissionUtil.getInstance().getRolesWithPermission("EditProject");
				Criteria editPermissionCriteria = null;
				SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("ProjectDetails"));
				sql.addSelectColumn(Column.getColumn("ProjectDetails","PROJECTID"));

				// The edit-rights subquery has two forms. If the user's default project role is
				// among the roles holding EditProject, it uses a ProjectMembers subquery of that
				// user's projects, compared with 9. Otherwise it joins ProjectMembers and checks
				// the user with a role in that list.
				if(defaultRole != null && rolesList.contains(defaultRole))
				{
					SelectQueryImpl projMemberSQL = new SelectQueryImpl(Table.getTable("ProjectMembers"));
					projMemberSQL.addSelectColumn(Column.getColumn("ProjectMembers","PROJECTID"));
					Criteria projMemberCriteria = new Criteria(Column.getColumn("ProjectMembers","USERID"),userId,0);
					projMemberCriteria = projMemberCriteria.and(new Criteria(Column.getColumn("ProjectMembers","PROJECTROLEID"),rolesList.toArray(),9));
					projMemberSQL.setCriteria(projMemberCriteria);

					DerivedColumn projMemberDerivedColumn = new DerivedColumn("PROJECTID",projMemberSQL);
					editPermissionCriteria = new Criteria(Column.getColumn("ProjectDetails","PROJECTID"), projMemberDerivedColumn, 9);
				}
				else {
					Join projectmembersJoin = new Join("ProjectDetails","ProjectMembers",new String[]{"PROJECTID"},new String[]{"PROJECTID"},"ProjectDetails","ProjectMembers",1);
					sql.addJoin(projectmembersJoin);
					editPermissionCriteria = new Criteria(Column.getColumn("ProjectMembers", "PROJECTROLEID"),rolesList.toArray(), 8);
					editPermissionCriteria = editPermissionCriteria.and(new Criteria(Column.getColumn("ProjectMembers", "USERID"),userId,0));
				}
				sql.setCriteria(editPermissionCriteria);
				DerivedColumn dc = new DerivedColumn("PROJECTID",sql);
				// The finished subquery is wrapped so that ProjectDetails.PROJECTID is compared
				// against it with comparator 8.
				editPermissionCriteria = new Criteria(Column.getColumn("ProjectDetails","PROJECTID"),dc,8);

				projectListCriteria = editPermissionCriteria.and(projectListCriteria);
				Criteria associationCriteria = notAssociatedProject.and(projectListCriteria);
				// The association rules are ANDed onto the base criteria when there is one and
				// used alone otherwise.
				criteria = criteria != null ? criteria.and(associationCriteria) : associationCriteria;
			}
			else if(referringField.getName().equals("project") && apiRequest.navigationInfo.getParentEntity().getName().equals("project_request_association")) {
				// For project-request associations the base criteria is discarded and only the
				// project list criteria applies.
				return ProjectPermissionUtil.getInstance().getProjectListCriteria("ProjectDetails");
			}
		}
		// This check is not limited to relation entities, and it replaces any criteria built
		// above.
		if(referringField.getName().equals("project") && apiRequest.navigationInfo.getParentEntity().getName().equals("change_project_association")){
			// The change id is the grandparent's id; the context param picks who started the
			// association, and null is passed for any other value.
			Long changeID = apiRequest.navigationInfo.getGrandParentInfo().getParentId();
			String contextParamValue = apiRequest.inputData.getContextParam();
			String initiatedBy = null;
			if("initiated_by_change".equals(contextParamValue)){
				initiatedBy = "change";
			}
			else if("initiated_by_project".equals(contextParamValue)){
				initiatedBy = "project";
			}
			criteria = ProjectChangeAssociationUtil.getInstance().getProjectListViewCriteria(changeID, initiatedBy);
		}
		return criteria;
	}
	
	@Override
	protected Object getNameForReferEntity(Object value, Field field) throws Exception {
		if("tags".equals(field.getName())){
			// Tag values are returned unchanged instead of being resolved to a name.
			return value;
		}
		return super.getNameForReferEntity(value, field);
	}

	@Override
	protected Object getCriteriaForFilter(JSONObject filterBy, String module) throws SDPAPIException{
		// The module is always passed as "project", whatever value the caller supplied.
		Object filterCriteria = super.getCriteriaForFilter(filterBy,"project");
		// Validation runs only when the base returns a JSON array whose text contains
		// "udf_fields.".
		if (filterCriteria instanceof JSONArray && ((JSONArray)filterCriteria).toString().contains("udf_fields.")) {
			JSONArray searchCriteria = (JSONArray) filterCriteria;
			if (!searchCriteria.isEmpty()) {
				int length = searchCriteria.length();
				for (int i = 0; i < length; i++) {
					JSONObject searchCrit = searchCriteria.optJSONObject(i);
					if (searchCrit != null && searchCrit != JSONObject.NULL && searchCrit.has("field") && !searchCrit.isNull("field") && searchCrit.optString("field") != "") {
						String field = searchCrit.optString("field");
						if (field.contains("udf_fields")) {
							Field holder = EntityFields.getFieldByName(APIContext.getAPIRequest().entity, "udf_fields");
							// Takes the part after the first dot, e.g. "udf_fields.cost_center"
							// gives "cost_center". A name with no matching dynamic field on the
							// request entity's udf_fields holder fails with 4001.
							String fieldName = field.substring(field.indexOf(".") + 1);
							Field udfField = UDFValueHandler.getDynamicField(holder, fieldName);
							if (udfField == null) {
								throw new SDPAPIException("sdp.customfilter.invalid.criteria", 4001);
							}
						}
					}
				}
			}
		}
		return filterCriteria;
	}
}
