/*
 * Builds one merged, paged list of pending requests and tasks for the current user.
 * getActivityList first calls validateInputData on list_info and classifies any search criteria
 * with checkSearchField. It then builds one select per module with getSelectQueryForModule and
 * adds filter, scope and search criteria to each. The two selects are combined into a union sorted
 * on a shared column alias, and the union returns only type and id pairs. Those ids are fetched in
 * full through the list API by getRequestsData and getTasksData, then put back into the union's
 * order. The static maps translate a field name, usually prefixed with the module, into table and
 * column pairs, and both query building and sorting read them.
 */
package com.calvodex.sdpod.v3api.utils;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UnionQuery;
import com.adventnet.ds.query.UnionQueryImpl;
import com.adventnet.servicedesk.query.util.HdSelectQueryUtil;
import com.adventnet.servicedesk.tasks.TaskScopeUtils;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.ListResponse;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.EntityLocator;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handlerimpl.TaskHandler;
import com.calvodex.sdpod.v3api.handlerimpl.UDFValueHandler;
import com.calvodex.sdpod.v3api.handlerimpl.WorkOrderHandler;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.rule.Rule;
import com.calvodex.sdpod.v3api.rule.RuleParser;
import com.calvodex.sdpod.v3api.rule.RuleParserException;
import com.calvodex.sdpod.v3api.rulevalidator.EntityRuleValidator;
import com.calvodex.servicedesk.utils.SDQueryExecutor;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The usable instance comes from getInstance, which may hand back a registered subclass instead of
 * this class.
 */
public class ActivitiesUtil {

	private static Logger logger = Logger.getLogger(ActivitiesUtil.class.getName());
      
    /**
     * Module keys: used as the prefix of the map keys below and of the "request_<id>" and
     * "task_<id>" strings that match union rows to fetched records.
     */
    public static final String REQUEST="request";
    public static final String TASK="task";
    
    public static final String ID = "id";
	public static final String TYPE = "TYPE";
	/**
	 * Set on every fetched record so a client can tell requests from tasks in the mixed list.
	 */
	public static final String MODULE = "entity_module";
	public static final String PRIORITY="priority";
	public static final String STATUS="status";
	public static final String GROUP="group";
	public static final String TECHNICIAN="technician";
	public static final String CREATED_TIME="created_time";
	public static final String DUE_BY_TIME="due_by_time";
	public static final String SCHEDULED_START_TIME="scheduled_start_time";
	public static final String SCHEDULED_END_TIME="scheduled_end_time";
	public static final String MODULE_FIELDS_REQUIRED="module_fields_required";
    
	/**
	 * The same limit of 25 that validateInputData applies to row_count, so a single data fetch
	 * returns every id on one page.
	 */
	public static final int MAX_ALLOWED_ROWS = 25;
	/**
	 * The three filter names, which must match those in getActivitiesFilters and the branches of
	 * getFilterCriteria.
	 */
	public static final String MY_PENDING_ACTIVITIES = "my_pending";
	public static final String MY_PENDING_GROUP_UNASSIGNED_ACTIVITIES = "my_pending_group_unassigned";
	public static final String MY_GROUP_PENDING_ACTIVITIES = "my_group_pending";
	public static final String NAME="name";
    
	
    /**
     * Maps a module to {base table, primary key column}; the key column is selected under the
     * alias "id".
     */
    private static HashMap moduleTableList= new HashMap();
    /**
     * Keys with a module prefix give the time columns of that module's own table. Bare keys
     * (priority, status, group, technician) give the display column of a definition table that is
     * joined in only for sorting.
     */
    public static HashMap sortColumnDetails = new HashMap();
    /**
     * Maps "<module>_<field>" to the column that holds the referenced id. Filter criteria use it,
     * and so does the left side of the sort joins.
     */
    public static HashMap fieldColumnDetails = new HashMap();
    /**
     * Maps a bare lookup field to the definition table and key column that are joined to the
     * fieldColumnDetails column when sorting by that field.
     */
    public static HashMap commonJoinTableList = new HashMap();
    
    static {
    	//WO
    	moduleTableList.put(REQUEST, new String[]{"WorkOrder", "WORKORDERID"});
    	//Task
    	moduleTableList.put(TASK,new String[]{"TaskDetails", "TASKID"});
    	
    	//Sort Field Column Details - Field in Request_Field in Task
    	//WO
        sortColumnDetails.put("request_created_time",new String[]{"WorkOrder", "CREATEDTIME"});
        sortColumnDetails.put("request_due_by_time",new String[]{"WorkOrder", "DUEBYTIME"});
        sortColumnDetails.put("request_scheduled_start_time",new String[]{"WorkOrder", "SCHEDULEDSTARTTIME"});
        sortColumnDetails.put("request_scheduled_end_time",new String[]{"WorkOrder", "SCHEDULEDENDTIME"});
        //Task
        sortColumnDetails.put("task_created_time",new String[]{"TaskDetails", "CREATEDDATE"});
        sortColumnDetails.put("task_due_by_time",new String[]{"TaskDetails","DUEBYTIME"});
        sortColumnDetails.put("task_scheduled_start_time",new String[]{"TaskDetails","SCHEDULEDSTARTTIME"});
        sortColumnDetails.put("task_scheduled_end_time",new String[]{"TaskDetails","SCHEDULEDENDTIME"});
        //Common
        sortColumnDetails.put("priority",new String[]{"PriorityDefinition", "PRIORITYNAME"});
        sortColumnDetails.put("status",new String[]{"StatusDefinition", "STATUSNAME"});
        sortColumnDetails.put("group",new String[]{"QueueDefinition", "QUEUENAME"});
        sortColumnDetails.put("technician",new String[]{"AaaUser", "FIRST_NAME"});
        
        //Column Field - Request Field | Task Field
        //WO
        fieldColumnDetails.put("request_technician",new String[]{"WorkOrderStates", "OWNERID"});
        fieldColumnDetails.put("request_status",new String[]{"WorkOrderStates","STATUSID"});
        fieldColumnDetails.put("request_group",new String[]{"WorkOrder_Queue", "QUEUEID"});
        fieldColumnDetails.put("request_priority",new String[]{"WorkOrderStates","PRIORITYID"});
        //Task
        fieldColumnDetails.put("task_technician",new String[]{"TaskDetails", "OWNERID"});
        fieldColumnDetails.put("task_status",new String[]{"TaskDetails","STATUSID"});
        fieldColumnDetails.put("task_group",new String[]{"TaskDetails", "GROUPID"});
        fieldColumnDetails.put("task_priority",new String[]{"TaskDetails", "PRIORITYID"});
        
        //Common
        commonJoinTableList.put("priority", new String[]{"PriorityDefinition","PRIORITYID"});
        commonJoinTableList.put("status", new String[]{"StatusDefinition","STATUSID"});
        commonJoinTableList.put("group",new String[]{"QueueDefinition","QUEUEID"});
        commonJoinTableList.put("technician", new String[]{"AaaUser","USER_ID"});
    }
    
    /**
     * Holder idiom: the nested class, and so the instance, is created only on the first
     * getInstance call. A class registered under "ACTIVITIES_UTIL" takes priority over a plain
     * instance.
     */
    private static class ObjectHolder {
		public static ActivitiesUtil instance = null;
		static {
			try {
				ServiceDeskUtil.getInstance();
				instance = (ActivitiesUtil) ServiceDeskUtil.getUtilClassInstance("ACTIVITIES_UTIL", null);
				if (instance == null) {
					instance = new ActivitiesUtil();
				}
			} catch (Exception e) {
				// If creation throws, instance stays null and every later getInstance call returns
				// null.
				logger.log(Level.SEVERE, "Unable to instantiate class for ActivitiesUtil:",e);
			}
		}
	}

	public static ActivitiesUtil getInstance() {
		return ObjectHolder.instance;
	}

    /**
     * Column order is a contract: column 1 is the primary key aliased "id" and column 2 is the
     * upper-cased module name aliased TYPE, and the union's transform reads them by position. For
     * sortByField "created_time" on request, the key "request_created_time" selects
     * WorkOrder.CREATEDTIME as created_time. For "priority", no "request_priority" sort entry
     * exists, so the else branch joins WorkOrderStates.PRIORITYID to PriorityDefinition and
     * selects PRIORITYNAME as priority.
     */
    public SelectQueryImpl getSelectQueryForModule(String module,String sortByField)throws Exception {
    	
    	String[] tableDetails=(String[])moduleTableList.get(module);
    	SelectQueryImpl moduleQuery=new SelectQueryImpl(Table.getTable(tableDetails[0]));
		moduleQuery.addSelectColumn(Column.getColumn(tableDetails[0], tableDetails[1],"id"));
		
		// UPPER is applied to the literal module string, so request rows carry "REQUEST"; the
		// transform lowercases it again.
		Column woType = Column.createFunction("UPPER", new Object[] {module});
	    woType.setColumnAlias("TYPE");
	    woType.setDataType("CHAR");
		moduleQuery.addSelectColumn(woType);
		
		// The default joins must come first because the sort join for requests starts from
		// WorkOrderStates or WorkOrder_Queue, which only these joins bring in.
		addDefaultJoinsToSelectQuery(module,moduleQuery);
		
		if (sortByField!=null && !sortByField.equalsIgnoreCase("id"))
		{
			// The selected sort column is aliased to the bare field name, so both union branches
			// expose the same alias for the union-level sort.
			String sortField=module+"_"+sortByField;
			String[] sortColumnInfo=(String[])sortColumnDetails.get(sortField);
			if (sortColumnInfo != null)
			{
				moduleQuery.addSelectColumn(Column.getColumn(sortColumnInfo[0],sortColumnInfo[1],sortByField));
			}
			else
			{
				if (commonJoinTableList.containsKey(sortByField))
				{
					String[] commonTableDetails = (String[])commonJoinTableList.get(sortByField);
					String[] entitySortTableDetails=(String[])fieldColumnDetails.get(sortField);
					sortColumnInfo=(String[])sortColumnDetails.get(sortByField);
					// A left join keeps rows whose priority, group or technician is empty; an
					// inner join would drop them from the list.
					Join sortJoin=new Join(entitySortTableDetails[0],commonTableDetails[0],new String[]{entitySortTableDetails[1]},new String[]{commonTableDetails[1]},Join.LEFT_JOIN);
		            moduleQuery.addJoin(sortJoin);
		            moduleQuery.addSelectColumn(Column.getColumn(sortColumnInfo[0],sortColumnInfo[1],sortByField));
				}
			}
		}
		return moduleQuery;
	}
    
    /**
     * Fetches full request records through the list API with an "id in (...)" search and returns
     * them keyed "request_<id>". For example, ids [5, 9] give keys "request_5" and "request_9",
     * which match the strings built from the union rows. No data gives an empty map.
     */
    public HashMap getRequestsData(ArrayList<Long> requestId,JSONArray fieldsReq, Boolean fromClient) throws Exception
	{
		JSONObject listInfo = new JSONObject();
		JSONObject searchRule = new JSONObject();
		searchRule.put("field","id" );
		searchRule.put("values", requestId.toArray());
		searchRule.put("condition", "in");
		listInfo.put("row_count", MAX_ALLOWED_ROWS);
		// An empty fields list is left out, so the list API returns its default fields.
		if  (fieldsReq != null && fieldsReq.length() > 0)
		{
			listInfo.put("fields_required", fieldsReq);
		}
		JSONObject[] woJsonArray=null;
		listInfo.put("search_criteria", searchRule);
		APIRequest newRequest = SDPAPIUtil.invokeListAPICall("request", new JSONObject().put("list_info", listInfo), null, null, null, null,false, true, null, null, null, false);
		if (newRequest.result != null) {
			// Internal fields are stripped from the result before its data is read into the map.
			newRequest.result.removeInternalFields(newRequest.entity);
		}
		woJsonArray = newRequest.er.getData() != null ? (JSONObject[]) newRequest.er.getData() : new JSONObject[0];
		HashMap dataMap = new HashMap();
		for (int i=0;i<woJsonArray.length;i++){
			JSONObject woJson = woJsonArray[i];
			woJson.put(MODULE, REQUEST);
			dataMap.put("request_"+woJson.get(ID), woJson);
		}
		return dataMap;
	}
	
	/**
	 * Same as getRequestsData for tasks: keys are "task_<id>" and each record is tagged with the
	 * task module.
	 */
	public HashMap getTasksData(ArrayList<Long> taskIds,JSONArray fieldsReq, Boolean fromClient) throws Exception
	{
		JSONObject listInfo = new JSONObject();
		JSONObject searchRule = new JSONObject();
		searchRule.put("field", "id");
		searchRule.put("values", taskIds.toArray());
		searchRule.put("condition", "in");
		if (fieldsReq != null && fieldsReq.length() > 0)
		{
			listInfo.put("fields_required", fieldsReq);
		}
		listInfo.put("row_count", MAX_ALLOWED_ROWS);
		JSONObject[] taskJsonArray=null;
		listInfo.put("search_criteria", searchRule);
		APIRequest newRequest = SDPAPIUtil.invokeListAPICall("task", new JSONObject().put("list_info", listInfo), null, null, null, null,false, true, null, null, null, false);
		if (newRequest.result != null) {
			newRequest.result.removeInternalFields(newRequest.entity);
		}
		taskJsonArray = newRequest.er.getData() != null ? (JSONObject[]) newRequest.er.getData() : new JSONObject[0];
		HashMap dataMap = new HashMap();
		for (int i=0;i<taskJsonArray.length;i++){
			JSONObject taskJson=taskJsonArray[i];
			taskJson.put(MODULE, TASK);
			dataMap.put("task_"+taskJson.get(ID), taskJson);
		}
		return dataMap;
	}
    
    /**
     * Checks list_info and fills its defaults in place. A blank sort field becomes created_time,
     * descending. A row count of 0 becomes 10 and anything above 25 is rejected. A missing filter
     * becomes my_pending. Bad values throw SDPAPIException 4001 naming the field at fault.
     */
    public void validateInputData(ListInfo listinfo) throws Exception {
    	if(listinfo!=null){
    		String sortByField = listinfo.getSortField();
    		int startIndex = listinfo.getStartIndex();
    		int numOfObjects = listinfo.getRowCount();
    		
    		if (sortByField != null && !sortByField.trim().equals(""))
    		{
    			if (!(getAllowedSortFields().contains(sortByField)))
    			{
    				// Sort fields are matched case-sensitively against getAllowedSortFields.
    				throw new SDPAPIException(4001, "sort_field");
    			}
    		}
    		else
    		{
    			sortByField = CREATED_TIME;
    			listinfo.setSortField(CREATED_TIME);
    			listinfo.setAscending(false);
    		}
    		
    		// Zero is read as "not given", not as a request for an empty page.
    		if (numOfObjects == 0)
    		{
    			numOfObjects = 10;
    			listinfo.setRowCount(numOfObjects);
    		}
    		else if (numOfObjects > 25)
    		{
    			throw new SDPAPIException(4001, "row_count");
    		}
    		
    		HashSet commonSearchFields=new HashSet();
    		if (listinfo.getFilterBy()==null)
    		{
                listinfo.setFilterName("my_pending");
    		}
    		else
    		{
    			 // filter_by is a JSON string whose name is lowercased before checking. A missing
    			 // name gives "", which is not a known filter and is rejected.
    			 JSONObject filterJson=new JSONObject(listinfo.getFilterBy());
                 String viewName = filterJson.optString(NAME);
                 if (viewName!=null){
               	  viewName = viewName.toLowerCase(); 
                 }
                 if (!getActivitiesFilters().contains(viewName))
            	 {
            		 throw new SDPAPIException(4001, "filter_by");
            	 }
                 if (!"my_pending".equals(viewName)){
 					// Group-wide filters are refused with 4002 when request access is restricted
 					// and the user has the ViewScopedReq role; my_pending stays allowed for such
 					// users.
 					if (ServiceDeskUtil.getInstance().isRestrictedAccess("SDP_REQUEST") && ServiceDeskUtil.getInstance().isUserContainsRole("ViewScopedReq")) {
	         			 throw new SDPAPIException(4002, "filter_by"); 
	 					}
 					else{
 						listinfo.setFilterName(viewName);
 					}
 				 }
 				 else{
                     listinfo.setFilterName(viewName);
 				 }
                 
             }
    	}
    }
    
    /**
     * A new list is built on every call, so callers may change it freely.
     */
    public static ArrayList getAllowedSortFields()
    {
    	ArrayList allowedSortFields=new ArrayList();
    	allowedSortFields.add("created_time");
    	allowedSortFields.add("due_by_time");
    	allowedSortFields.add("scheduled_start_time");
    	allowedSortFields.add("scheduled_end_time");
    	allowedSortFields.add("priority");
    	allowedSortFields.add("group");
    	allowedSortFields.add("status");
    	allowedSortFields.add("technician");
    	return allowedSortFields;
    }
    
    /* Description and Resolution fields are ignored as allowed search fields*/
    public static ArrayList getNonSupportedSearchFields()
    {
    	// Matched against the first dotted segment of a search field, so "description" and
    	// anything nested under it is rejected.
    	ArrayList nonSupportedSearchFields=new ArrayList();
    	nonSupportedSearchFields.add("description");
        nonSupportedSearchFields.add("resolution");
    	return nonSupportedSearchFields;
    }
    
    /**
     * Fields valid for both modules. A search that uses only these is applied to both union
     * branches.
     */
    public static HashSet getAllowedCommonSearchFields()
    {
    	HashSet allowedSearchFields=new HashSet();
    	allowedSearchFields.add("priority");
    	allowedSearchFields.add("status");
    	allowedSearchFields.add("group");
    	allowedSearchFields.add("technician");
    	allowedSearchFields.add("created_time");
    	allowedSearchFields.add("due_by_time");
    	allowedSearchFields.add("scheduled_start_time");
    	allowedSearchFields.add("scheduled_end_time");
    	return allowedSearchFields;
    }
    
    /**
     * Filter names accepted by validateInputData; the name is lowercased before this check.
     */
    public static ArrayList getActivitiesFilters()
    {
    	ArrayList activitiesFilters=new ArrayList();
    	activitiesFilters.add("my_pending");
    	activitiesFilters.add("my_pending_group_unassigned");
    	activitiesFilters.add("my_group_pending");
    	return activitiesFilters;
    }

    
    /**
     * Splits "module.field" entries by module, keeping everything after the first dot. For
     * example, "request.subject" adds "subject" to the request array, and "task.owner.name" adds
     * "owner.name" to the task array. The prefix is matched case-insensitively and entries for
     * other prefixes are dropped. Both keys are always present, and an empty array means default
     * fields.
     */
    public JSONObject getModuleBasedFieldsRequired(List<String> fieldsRequired)throws Exception{
   	JSONObject returnJson = new JSONObject();
   	JSONArray requestFieldsReq = new JSONArray();
   	JSONArray taskFieldsReq = new JSONArray();
   	 
   	if ((fieldsRequired != null) && (fieldsRequired.size() > 0))
        {
          for (String field : fieldsRequired) {
              String[] moduleField=field.split("\\.");
              if (moduleField[0].equalsIgnoreCase(REQUEST))
              {
                  requestFieldsReq.put(field.substring(field.indexOf(".")+1,field.length()));
              }
              if (moduleField[0].equalsIgnoreCase(TASK))
              {
                  taskFieldsReq.put(field.substring(field.indexOf(".")+1,field.length()));
              }
          }
        }
        returnJson.put(REQUEST, requestFieldsReq);
        returnJson.put(TASK, taskFieldsReq);
   	 
   	 return returnJson;
   }
    
    /**
     * Every filter is ANDed with the pending-status criterion on the module's status table.
     * my_pending: owner equals the current user. my_group_pending: the queue criterion for the
     * user on the module's group column. my_pending_group_unassigned: owner equals the user OR
     * (queue criterion AND owner EQUAL null). A name matching none of these returns null.
     */
    public Criteria getFilterCriteria(String module,String filterBy)throws Exception{
     	Criteria filterCriteria=null;
     	String statusField=module+"_"+STATUS;
 		// For requests this resolves to WorkOrderStates, for tasks to TaskDetails; the status
 		// criterion is built against that table.
 		String[] statusDetails=(String[])fieldColumnDetails.get(statusField);
 		Criteria pendingCriteria =HdSelectQueryUtil.getInstance().getStatusCriteria("pending",statusDetails[0]);
 		Long userId=ServiceDeskUtil.getInstance().getUserId();
 		
     	if ("my_pending".equalsIgnoreCase(filterBy))
     	{
     		String ownerField=module+"_"+TECHNICIAN;
     		String[] ownerDetails=(String[])fieldColumnDetails.get(ownerField);
     		filterCriteria=new Criteria(Column.getColumn(ownerDetails[0], ownerDetails[1]), userId, QueryConstants.EQUAL);
     		filterCriteria=filterCriteria.and(pendingCriteria);
     	}
     	else if ("my_group_pending".equalsIgnoreCase(filterBy))
     	{
     		String groupField=module+"_"+GROUP;
     		String[] groupDetails=(String[])fieldColumnDetails.get(groupField);
     		filterCriteria = HdSelectQueryUtil.getInstance().getQueueCriteria(userId,groupDetails[0],groupDetails[1]);
     		filterCriteria=filterCriteria.and(pendingCriteria);
     	}
     	else if("my_pending_group_unassigned".equalsIgnoreCase(filterBy))
     	{
     		String ownerField=module+"_"+TECHNICIAN;
     		String[] ownerDetails=(String[])fieldColumnDetails.get(ownerField);
     		filterCriteria=new Criteria(Column.getColumn(ownerDetails[0], ownerDetails[1]), userId, QueryConstants.EQUAL);
     		
     		String groupField=module+"_"+GROUP;
     		String[] groupDetails=(String[])fieldColumnDetails.get(groupField);
     		Criteria groupUnAssignedCriteria = HdSelectQueryUtil.getInstance().getQueueCriteria(userId,groupDetails[0],groupDetails[1]);
     		groupUnAssignedCriteria=groupUnAssignedCriteria.and(new Criteria(Column.getColumn(ownerDetails[0], ownerDetails[1]), null, QueryConstants.EQUAL));
     		
     		// The OR is built before the pending AND, so pending status applies to both the owned
     		// and the group-unassigned alternatives.
     		filterCriteria=filterCriteria.or(groupUnAssignedCriteria);
     		filterCriteria=filterCriteria.and(pendingCriteria);
     	}
     	return filterCriteria;
     }
    
    /**
     * Adds the joins that the filter and sort columns rely on. For requests, WorkOrderStates is
     * inner-joined, so a request without a states row never appears, and WorkOrder_Queue is
     * left-joined. For tasks, TaskToProjects is left-joined. The request module is compared
     * case-insensitively and the task module exactly.
     */
    public void addDefaultJoinsToSelectQuery(String module,SelectQueryImpl sql)throws Exception
	{
    	if (REQUEST.equalsIgnoreCase(module))
    	{
    		Join statesJoin = new Join("WorkOrder", "WorkOrderStates", new String[]{"WORKORDERID"}, new String[]{"WORKORDERID"}, Join.INNER_JOIN);
            sql.addJoin(statesJoin);
            Join queueJoin = new Join("WorkOrder", "WorkOrder_Queue", new String[]{"WORKORDERID"}, new String[]{"WORKORDERID"}, Join.LEFT_JOIN);
            sql.addJoin(queueJoin);
    	}
    	else if (TASK.equals(module))
    	{
    		Join projectTasksJoin = new Join("TaskDetails", "TaskToProjects", new String[]{"TASKID"}, new String[]{"TASKID"}, Join.LEFT_JOIN);
            sql.addJoin(projectTasksJoin);
    	}
	}
    
    public ListResponse getActivityList(JSONObject inputJson, Boolean fromClient) throws Exception
    {
		ListResponse response = null;
		APIResult result = null;
		EntityMessages em = new EntityMessages();
		
		ListInfo listInfo = null;
		
		String sortByField="created_time";
		String filterBy=MY_PENDING_ACTIVITIES;
		int startIndex=1;
		int row_count=10; 
		int numOfObjects=0;
		Boolean isSortAscending=false;
		Boolean hasMoreRows=false;
		Boolean getTotalCount=false;
		Boolean commonSearch = false;
		Boolean requestSpecificSearch = false;
		Boolean taskSpecificSearch = false;
		
		WorkOrderHandler reqHandler = null;
		TaskHandler taskHandler = null;
		Rule rule=null;
		JSONObject fieldsRequired = new JSONObject();
		JSONObject listObj = null;
		if (inputJson!=null && inputJson.has("list_info"))
        {
			listObj = inputJson.optJSONObject("list_info");
        }
		// A ListInfo is built even without list_info, so validateInputData still applies the
		// default sort, row count and filter.
		listInfo=new ListInfo(null,listObj);
		
		if(listInfo != null)
    	{
			validateInputData(listInfo);
			sortByField = listInfo.getSortField();
			isSortAscending = listInfo.isAscending();
			startIndex = listInfo.getStartIndex();
			row_count = listInfo.getRowCount();
			filterBy=listInfo.getFilterName();
			getTotalCount=listInfo.getTotalCount();
			// Requested fields are split by module here, then passed to the matching data fetch.
			fieldsRequired = getModuleBasedFieldsRequired(listInfo.getRequiredFields());
    		if(listObj !=null)
    		{
				if (listObj.has("search_criteria")){
					Object searchObj = listObj.get("search_criteria");
					// A search that uses only common fields goes to both modules. Otherwise it
					// must belong wholly to one module, and using both or neither is rejected with
					// 4001. For a task-only search, the rule is checked against the task entity.
					commonSearch = checkSearchField(searchObj,null, true);
					Entity entity=Entity.getByName("request");
					if(!commonSearch){
						requestSpecificSearch =checkSearchField(searchObj,REQUEST,false);
						taskSpecificSearch = checkSearchField(searchObj,TASK,false);
						if(requestSpecificSearch && taskSpecificSearch){ // Combinations of Request and Task specific Fields are Not Allowed. 
							logger.log(Level.INFO, "Both Request and Task fields are given in search criteria");
							throw new SDPAPIException(4001, "list_info.search_criteria");
						}
						else if(!requestSpecificSearch && !taskSpecificSearch){
							logger.log(Level.INFO, "Search field is not valid");
							throw new SDPAPIException(4001, "list_info.search_criteria");
						}
						else if(taskSpecificSearch){
							entity=Entity.getByName("task");
						}
					}
					try{
							if(searchObj!=null)
							{
								if(searchObj instanceof JSONObject){
									rule=RuleParser.getRule((JSONObject) searchObj, new EntityRuleValidator(entity, null));
								}
								else if(searchObj instanceof JSONArray){
									rule=RuleParser.getRule((JSONArray) searchObj, new EntityRuleValidator(entity, null));
								}
							}
					}catch(RuleParserException rpe){
						throw new SDPAPIException(4001, "list_info.search_criteria");
					}    	
				}
			}
    	}
		
		try
		{
			SelectQueryImpl requestQuery=getSelectQueryForModule(REQUEST,sortByField);
			// Only rows with WorkOrder.ISPARENT true are listed.
			Criteria requestCriteria = new Criteria(Column.getColumn("WorkOrder", "ISPARENT"), true, QueryConstants.EQUAL);
			
			//Advance Search: Check For Criteria and Ignore the Same.
			if(rule != null){
				Criteria search_Criteria = null;
				// A task-specific rule is not applied to the request branch; that branch is pinned
				// to WORKORDERID -1 instead.
				if(!commonSearch && !requestSpecificSearch)
					search_Criteria = new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"),-1l,QueryConstants.EQUAL);
				else{
				reqHandler = (WorkOrderHandler)EntityLocator.getEntityHandler(Entity.getByName("request"));
				search_Criteria = reqHandler.getRuleAsCriteria(rule, requestQuery);
				}
				if(search_Criteria!=null){
					requestCriteria = requestCriteria.and(search_Criteria);
				}
			}
			
			Criteria requestFilterCriteria=getFilterCriteria("request",filterBy);
			requestCriteria=requestCriteria.and(requestFilterCriteria);
			
			// Role-based scope restriction for requests; null means nothing is added.
			Criteria requestScopeCriteria=HdSelectQueryUtil.getInstance().getRestrictionRoleCriteria("WorkOrder","WorkOrderStates","WorkOrder_Queue",null);
			
			if(requestScopeCriteria!=null)
			{
				requestCriteria=requestCriteria.and(requestScopeCriteria);
			}
			// getMSPmoduleAccountCriteria returns null, so under an MSP license nothing is added
			// here either.
			if(ServiceDeskUtil.isMSPLicense()){
				Criteria MSPCriteria = getMSPmoduleAccountCriteria("request");
				if (MSPCriteria!=null)
				{
					requestCriteria=(requestCriteria==null)?MSPCriteria:requestCriteria.and(MSPCriteria);
				}
			}
			requestQuery.setCriteria(requestCriteria);
			// Called after setCriteria, so it works on the request query with all its criteria in
			// place.
			MDHSettings.getInstance().updateHelpdeskCriteria(requestQuery);
			
			SelectQueryImpl taskQuery=getSelectQueryForModule(TASK,sortByField);
			// Unlike the request branch, the task criteria starts as null, so each later step
			// checks for null before ANDing.
			Criteria taskCriteria=null;
			if (rule != null){
				Criteria search_Criteria = null;
				if(!commonSearch && !taskSpecificSearch)
					search_Criteria = new Criteria(Column.getColumn("TaskDetails", "TASKID"),-1l,QueryConstants.EQUAL);
				else{
					taskHandler = (TaskHandler)EntityLocator.getEntityHandler(Entity.getByName("task"));
					search_Criteria = taskHandler.getRuleAsCriteria(rule, taskQuery);
				}
				if(search_Criteria!=null){
					taskCriteria=search_Criteria;
				}
			}
			
			Criteria taskFilterCriteria=getFilterCriteria("task",filterBy);
			taskCriteria=(taskCriteria==null)? taskFilterCriteria:taskCriteria.and(taskFilterCriteria);
			
			// Task visibility scope for the "HomeAllTasks" view, with request-trash criteria added
			// on top.
			Criteria taskScopeCriteria=TaskScopeUtils.getInstance().getTaskListCriteria("HomeAllTasks",null, null);
			taskScopeCriteria = TaskScopeUtils.getInstance().addRequestTrashCriteria(taskScopeCriteria);
			if(taskScopeCriteria!=null)
			{
				taskCriteria=(taskCriteria==null)? taskScopeCriteria:taskCriteria.and(taskScopeCriteria);
			}
			
			if(ServiceDeskUtil.isMSPLicense())
			{
				Criteria MSPCriteria = getMSPmoduleAccountCriteria("task");
				if (MSPCriteria!=null)
				{
					taskCriteria=(taskCriteria==null)?MSPCriteria:taskCriteria.and(MSPCriteria);
				}
			}
			taskQuery.setCriteria(taskCriteria);
			MDHSettings.getInstance().updateHelpdeskCriteria(taskQuery);

			UnionQueryImpl impl = new UnionQueryImpl(requestQuery, taskQuery, true);
			// Sorting uses the request branch's alias, which the task branch shares. For example,
			// "due_by_time" resolves to WorkOrder.DUEBYTIME aliased due_by_time, and lookup fields
			// use their definition table. validateInputData admits only the eight allowed fields,
			// and each of them has an entry in one of the two lookups.
			String[] tableDetails=(String[])sortColumnDetails.get(REQUEST+"_"+sortByField);
			if (commonJoinTableList.containsKey(sortByField))
            {
          	  tableDetails = (String[])sortColumnDetails.get(sortByField);
            }
			((UnionQuery) impl).addSortColumn(new SortColumn(Column.getColumn(tableDetails[0], tableDetails[1], sortByField), isSortAscending));
			((UnionQuery) impl).setRange(new Range(startIndex, row_count + 1));
			logger.log(Level.FINE,"Union query : {0}",RelationalAPI.getInstance().getSelectSQL(impl));
			
			// Each union row becomes "<type>_<id>", for example "request_123", using the column
			// positions set in getSelectQueryForModule.
			ArrayList<String> combinedData = SDQueryExecutor.execQuery(impl, new SDQueryExecutor.ResultSetTransformer<ArrayList<String>>() {
			@Override
			public ArrayList<String> transform(ResultSet data) throws SQLException {
				ArrayList<String> combinedDataList=new ArrayList<String>();
				while(data.next()){
					String type=data.getString(2);
					combinedDataList.add(type.toLowerCase()+"_"+data.getLong(1));
				}
				return combinedDataList;
			}
			});
			
			ArrayList<Long> woList=new ArrayList<Long>();
			ArrayList<Long> taskList=new ArrayList<Long>();
			if (combinedData != null && combinedData.size() > 0)
			{
				for (int i=0;i<combinedData.size();i++)
		        {
		    		// The extra row is never listed; it only signals that more rows exist.
		    		if(i >= row_count)
		    		{
		    			hasMoreRows = true;
		    			break;
		    		}
		    		
		    		// Splitting "task_77" gives ["task", "77"]; the module names contain no
		    		// underscore, so the id is always the second part.
		    		String[] value=combinedData.get(i).split("_");
		    		String type=value[0];
		    		Long id=new Long(value[1]);
		    		if (type.equalsIgnoreCase(REQUEST))
		    		{
		    			woList.add(id);
		    		}
		    		else if (type.equalsIgnoreCase(TASK)) 
		    		{
		    			taskList.add(id);
		    		}
		    	
		    		numOfObjects++;
		    	}
			}

			
			// The merged map cannot mix up the two modules, because the "request_" and "task_"
			// prefixes keep their keys apart.
			HashMap dataMap=new HashMap();
			if(woList.size() > 0){
				dataMap.putAll(getRequestsData(woList, fieldsRequired.optJSONArray(REQUEST), fromClient));
		    }
			if(taskList.size() > 0){
				dataMap.putAll(getTasksData(taskList, fieldsRequired.optJSONArray(TASK), fromClient));
		    }
			JSONArray activitiesData = new JSONArray();
			
			// Walks the union keys in sorted order, up to dataMap.size() entries, and keeps those
			// found in dataMap. This restores the SQL sort order, which the separate per-module
			// fetches lose.
			for(int i=0;i<dataMap.size();i++){
				String key=combinedData.get(i);
				if (dataMap.containsKey(key)){
					 JSONObject obj = (JSONObject)dataMap.get(key);
					 activitiesData.put(obj);
				}
			}
			
			// The reported count is the number of records fetched, not the number of union rows.
			response=new ListResponse("activities",activitiesData,listInfo,em,dataMap.size(),hasMoreRows);
			
			// The total is counted separately on each module's query, with its full criteria and
			// no range, and the two counts are added.
			if(getTotalCount)
			{
				reqHandler=(reqHandler==null)?(WorkOrderHandler)EntityLocator.getEntityHandler(Entity.getByName("request")):reqHandler;
				long  reqCount=reqHandler.getTotalCount(requestQuery);	
				
				taskHandler=(taskHandler==null)?(TaskHandler)EntityLocator.getEntityHandler(Entity.getByName("task")):taskHandler;
				long  taskCount=taskHandler.getTotalCount(taskQuery);
				
				response.setTotalCount(reqCount+taskCount);
			}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
			em.addFailure(ex);
			response = new ListResponse("activities", new JSONArray(), listInfo,em,0,false);
		}
    	return response;
    	
    }
    
    /**
     * The allowed set is either the common fields or every field name of the given entity. One
     * object returns checkIsAllowedField's result. For an array, every element must pass, and an
     * empty array returns false because the loop never runs and the result keeps its initial
     * value.
     */
    private boolean checkSearchField(Object searchObj , String entity, Boolean checkIsCommonField) throws Exception
	{
		boolean entitySpecificSearch = false;
		Map<String,Field> fieldMap = null;
		Set allowedFields = null;
		
		if(checkIsCommonField){
			allowedFields = getAllowedCommonSearchFields();
		}else{
			fieldMap =EntityFields.getFieldMap(Entity.getByName(entity));
			allowedFields = fieldMap.keySet();
		}
		
		if(searchObj instanceof JSONObject){
			return checkIsAllowedField((JSONObject) searchObj,allowedFields,entity);
		}
		else if(searchObj instanceof JSONArray){
			for(int i=0;i<((JSONArray) searchObj).length();i++){
				JSONObject search = ((JSONArray) searchObj).optJSONObject(i);
				entitySpecificSearch = checkIsAllowedField(search,allowedFields,entity);
				if(!entitySpecificSearch)
					break;
			}
		}
		return entitySpecificSearch;
	}
	
	/**
	 * Returns true for a null object or one with no usable "field", so such entries never fail the
	 * check. A field fails if it has more than two dotted segments, is unsupported, or has a first
	 * segment outside the allowed set; for example, "status.name" passes when status is allowed
	 * and "a.b.c" fails. For "udf_fields.udf_x", multiselect fields fail and, for an entity, the
	 * field must exist. In a common check the entity is null, so udf fields fail only on
	 * "udf_fields" not being in the common set.
	 */
	private boolean checkIsAllowedField(JSONObject searchObj,Set allowedFields, String entity) throws Exception{
		if(searchObj != null && searchObj != JSONObject.NULL && 
			        searchObj.has("field") && !searchObj.isNull("field") && searchObj.optString("field") != ""){

			String field = searchObj.optString("field");
			String[] groupFields = field.split("\\.");
			if("udf_fields".equals(groupFields[0]) && (groupFields.length == 2) && (groupFields[1]!=null) && groupFields[1].startsWith("udf_")){
				if(groupFields[1].startsWith("udf_multiselect_"))
					return false;
				if(entity != null){// In Case of Common Search Fields, No Udf Support.
					Field holder =EntityFields.getFieldByName(Entity.getByName(entity), "udf_fields");
					Field udfField = UDFValueHandler.getDynamicField(holder, groupFields[1]);
					if(udfField == null){
						return false;
					}
				}
			}
			if(groupFields.length > 2)
				return false;
		    else if(getNonSupportedSearchFields().contains(groupFields[0]))
		    	return false;
		    else if(!allowedFields.contains(groupFields[0]))
		    	return false;
			// Children are checked by the same rules, one level deep. A child without a "field"
			// makes getString throw instead of returning false.
			JSONArray children = searchObj.optJSONArray("children");
			if(children != null  && children.length() > 0){
				for(int i=0;i<children.length();i++){
					JSONObject child = children.optJSONObject(i);
					if(child != null){
						field=child.getString("field");
						groupFields= field.split("\\.");
						if("udf_fields".equals(groupFields[0]) && (groupFields.length == 2) && (groupFields[1]!=null) && groupFields[1].startsWith("udf_")){
							if(groupFields[1].startsWith("udf_multiselect_"))
								return false;
							if(entity != null){
								Field holder =EntityFields.getFieldByName(Entity.getByName(entity), "udf_fields");
								Field udfField = UDFValueHandler.getDynamicField(holder, groupFields[1]);
								if(udfField == null){
									return false;
								}
							}
						}
						if(groupFields.length > 2)
							return false;
					    else if(getNonSupportedSearchFields().contains(groupFields[0]))
					    	return false;
					    else if(!allowedFields.contains(groupFields[0]))
					    	return false;
					}
				}
			}
		}
		return true;
	}
    
    /**
     * Always returns null, so the MSP branches in getActivityList add no criteria.
     */
    public Criteria getMSPmoduleAccountCriteria(String module)throws Exception{
    	return null;
    }
    
}
