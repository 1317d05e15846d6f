/*
 * Provides the worklog helpers for the v3 API: start, end and time-spent arithmetic, either on the
 * wall clock or within a site's operational hours, and queries on ChargesTable, the table that
 * holds the worklog rows. Worklogs are linked to requests, problems, changes, tasks, releases,
 * projects and milestones through mapping tables; getWorkLogToEntityMappingTableDetails names
 * these tables, and the summary, existence and parent lookups build on it. Several methods read
 * the current request or navigation info from APIContext, so they need an active API call. A
 * single instance is reached through getInstance, and a subclass may be registered in its place.
 */
package com.calvodex.sdpod.v3api.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.model.table.CVTableModelImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.query.util.HdAdminSelectQueryUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.MSPFactory;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.workorder.util.WorkOrderTimerUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.AllowedValues;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.WorklogBean;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.entity.FieldType;
import com.calvodex.sdpod.v3api.entity.validator.WorklogRuleValidator;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.rulevalidator.RuleValidator;
import com.calvodex.servicedesk.common.sla.SLAUtil;
import com.calvodex.servicedesk.common.util.CommonUtil;
import com.calvodex.servicedesk.project.util.ProjectHistoryUtils;
import com.calvodex.servicedesk.security.XSSEncoder;
import com.calvodex.servicedesk.utils.HtmlParser;
import com.calvodex.servicedesk.utils.SDQueryExecutor;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class WorklogUtil {

	private static Logger logger = Logger.getLogger(WorklogUtil.class.getName());
	
	/**
	 * Returns the holder's instance, so the lookup below runs only once, on first use; the JVM's
	 * class-initialization lock makes that one run thread-safe. If the lookup throws, the error is
	 * logged and this returns null.
	 */
	public static WorklogUtil getInstance() throws Exception {
		return ObjectHolder.instance; 
	}
	
	/**
	 * Holds the singleton so that its creation waits until getInstance is first called.
	 */
	private static class ObjectHolder {			 
		 public static WorklogUtil instance;
		static {
			try{
				ServiceDeskUtil.getInstance();
				// A class registered under this key in ServiceDeskUtil takes the place of
				// WorklogUtil. When nothing is registered, the base class is created instead.
				instance = (WorklogUtil) ServiceDeskUtil.getUtilClassInstance("WORKLOGAPI_UTIL", null);
				if(instance == null){
					instance = new WorklogUtil();
				}
			}catch (Exception e) {
				logger.log(Level.SEVERE,"Unable to instantiate class for WorklogUtil:", e);
			}
        }
    }
	
	/**
	 * Ignores the bean and uses the global setting, so every worklog gets the same answer unless a
	 * subclass overrides this overload.
	 */
	public Boolean isNullTimeEntryAllowed(EntityBeanObject currentBean) {
		return isNullTimeEntryAllowed();
	}
	
	public Boolean isNullTimeEntryAllowed() {
		try {
			// Boolean.valueOf gives true only for the string "true", in any case. A missing or
			// different value yields false.
			return Boolean.valueOf(GlobalConfigUtil.getInstance().getGlobalConfigValue("AllowNullTimeEntry", "Worklog"));
		} catch(Exception e) {
			logger.log(Level.SEVERE,"Exception while fetching AllowNullTimeEntry from Global Config",e);
		}
		// A failed config lookup is treated as not allowed.
		return false;
	}
	
	/**
	 * Chooses the text source: the plain text of description when short_description is empty,
	 * otherwise short_description as it stands. Returns null when description is empty. Line
	 * breaks written as "<br/>" or "<br />" become the marker "br2br" so they survive HTML
	 * stripping and encoding, and are restored at the end. Example: "a<br />b" becomes "abr2brb"
	 * and then returns as "a<br/>b". A bare "<br>" does not match and is not preserved.
	 */
	public String getParsedHTML(String description,String short_description,Boolean encodingNeeded) throws Exception{
		String desc = null;
		if(!"".equals(description) && "".equals(short_description)){						
			desc = HtmlParser.getInstance().getPlainTextFromHtml(description.replaceAll("<br\\s*/>", "br2br")); 			
		} else if(!"".equals(description) && !"".equals(short_description)){						
			desc = short_description.replaceAll("<br\\s*/>", "br2br");
		}		
		if(desc != null){
			if(encodingNeeded){
				desc = XSSEncoder.getInstance().encodeHTML(desc);
			}
			// Restoring after encoding keeps the restored "<br/>" tags from being escaped.
			desc = desc.replaceAll("br2br", "<br/>");
		}
		return desc;
	}
	
	/**
	 * Builds a string such as "2 Hrs 30 Mins" from the hours and minutes entries of the TIMEDIFF
	 * display JSON. A null input gives null.
	 */
	public String getTimeSpentDisplayString(Long milliSecTime, Field field) throws Exception {
		String dispVal = null;
		if(milliSecTime != null) {
			JSONObject timeSpentJSON = (JSONObject) FieldType.TIMEDIFF.getValueToDisplay(milliSecTime, field);
			dispVal =  timeSpentJSON.getString("hours")+" Hrs "+ timeSpentJSON.getString("minutes")+" Mins"; 
		}
		return dispVal;
	}
	
	/**
	 * With includeNonOpHrs the result is the raw difference, so start 1000 and end 4600 give 3600
	 * ms. Otherwise only the time inside the site's operational hours between the two instants is
	 * counted.
	 */
	public Long calculateTimeSpent(Long startTime, Long endTime, boolean includeNonOpHrs, Long parentSiteID) throws Exception {
		 Long calcTimeSpent = Long.valueOf(0);
		 if(includeNonOpHrs) {
			calcTimeSpent = (endTime - startTime);
		 }
		 else {
			 calcTimeSpent = WorkOrderTimerUtil.getInstance().getOperationalHours(startTime, endTime, parentSiteID, false, false, false);
		 }

		return calcTimeSpent;
	}
	
	/**
	 * The inverse of calculateTimeSpent. The end is either start plus timeSpent, or the point
	 * reached by counting timeSpent forward through the site's operational hours.
	 */
	public Long calculateEndTime(Long startTime, Long timeSpent, boolean includeNonOpHrs, Long parentSiteID) throws Exception {
		Long endTime = null;
		if(includeNonOpHrs) {
			 endTime = (startTime + timeSpent);
		}
		else {
			 endTime = SLAUtil.getInstance().findTime(startTime, timeSpent, parentSiteID, Boolean.FALSE, Boolean.FALSE, Boolean.FALSE);
		}
		return endTime;
	}
	
	public Long calculateStartTime(Long endTime, Long timeSpent, boolean includeNonOpHrs, Long parentSiteID) throws Exception {
		Long startTime = null;
		if(includeNonOpHrs) {
			 startTime = (endTime - timeSpent);
		}
		else {
			 // Negating timeSpent makes findTime count backward from the end. In the wall-clock
			 // branch, end 10000 and spent 3000 give start 7000.
			 startTime = SLAUtil.getInstance().findTime(endTime, (-timeSpent), parentSiteID, false, false, false);
		}
		return startTime;
	}	
	
	public Long getParentTaskID(Long worklogID) throws Exception {
		// The worklog ID matches TaskToCharge.CHARGEID, and the row's TASKID is returned.
		return getTaskIDMilestoneID(worklogID,"TaskToCharge", "TASKID", "CHARGEID");
	}
	
	public Long getParentMilestoneID(Long taskID) throws Exception {
		// Reads TaskToProjects by TASKID and returns the task's MILESTONEID.
		return getTaskIDMilestoneID(taskID,"TaskToProjects", "MILESTONEID", "TASKID");
	}
	
	
	/**
	 * Selects every row of table whose entityIDColumn equals entityID, then reads selectColumn
	 * from the first row. It returns null when no row matches, and the first row's value when
	 * several match.
	 */
	public Long getTaskIDMilestoneID(Long entityID, String table, String selectColumn, String entityIDColumn) throws Exception {
		SelectQueryImpl sq = new SelectQueryImpl(Table.getTable(table));
		sq.addSelectColumn(Column.getColumn(table, "*"));
		sq.setCriteria(new Criteria(Column.getColumn(table, entityIDColumn), entityID, QueryConstants.EQUAL));
		DataObject dob = com.adventnet.servicedesk.utils.DataAccessUtil.getInstance().get(sq);
		if(dob.isEmpty()) {
			return null;			
		}
		return (Long) dob.getFirstValue(table, selectColumn);
	}
	
	/**
	 * Finds the parent entity's table and key column through its identifier field, then reads
	 * SITEID from the row whose key equals the parent ID in the navigation info. The
	 * operational-hours calculations above take this site ID.
	 */
	public Long getParentSiteID() throws Exception {
		NavigationInfo navInfo =APIContext.getNavigationInfo();
		Field identifierField = navInfo.getParentEntity().getIdentifierField();
		String parentTableName = identifierField.getTableName();
		String identifierColName = identifierField.getColumnName();
		Long parentID = navInfo.getParentId();
		
		SelectQueryImpl sq = new SelectQueryImpl(Table.getTable(parentTableName));
		sq.addSelectColumn(Column.getColumn(parentTableName, identifierColName));
		sq.addSelectColumn(Column.getColumn(parentTableName, "SITEID"));
		sq.setCriteria(new Criteria(Column.getColumn(parentTableName, identifierColName), parentID, QueryConstants.EQUAL));
		DataObject dob = com.adventnet.servicedesk.utils.DataAccessUtil.getInstance().get(sq);
		return (Long) dob.getFirstValue(parentTableName, "SITEID");
	}
	
	
	/**
	 * Returns a JSON Object with summary details   
	 * @param module (request, problem, change, release, project, milestone)
	 * @param moduleId
	 * @return Summary Details JSON Object for the given module and entity
	 * @throws Exception
	 */
	public APIResult getSummary(String module, Long moduleId) throws Exception {
		// Task worklogs under any parent, such as "request_task", use the task mapping.
		String modifiedModule = module.endsWith("_task") ? "task" : module;
		// Only row 0 is read. Column 0 is the time sum, and the charge sums follow in the order
		// getSelectQueryForSummary adds them.
		CVTableModelImpl model = HdAdminSelectQueryUtil.getInstance().getCVModel(getSelectQueryForSummary(modifiedModule,moduleId));
		JSONObject summaryJSON = new JSONObject();
		// The sum is null when no worklog matches, and that case is reported as 0 hours and 0
		// minutes.
		if(model.getValueAt(0, 0) != null) {
			summaryJSON.put("time_spent", CommonUtil.getInstance().getHrs_MinsAsJsonFromMillis((Long)model.getValueAt(0, 0),null));
		} else 
			summaryJSON.put("time_spent",new JSONObject().put("hours", 0).put("minutes", 0));
		
		// Costs are shown only to users allowed to see the cost per hour. On MSP or SCP setups,
		// request and request_task summaries also need the billing permission to view total cost.
		if (CommonUtil.getInstance().isAllowedToViewCostPerHour() && (!ServiceDeskUtil.isMSPOrSCP() || (!"request".equals(module) && !"request_task".equals(module)) || MSPFactory.getMSPBillingUtil().isAllowedToViewTotalCost())) {
			// A null sum shows as "0.00". Other sums are formatted to two decimals, so 12.5
			// becomes "12.50".
			summaryJSON.put("total_cost", model.getValueAt(0, 1) == null ? "0.00" :  String.format("%.2f", model.getValueAt(0, 1))); 
			// The owner and other cost columns exist only when the query added them, under the
			// same "worklogs" path condition as in getSelectQueryForSummary.
			if("worklogs".equals(APIContext.getAPIRequest().firstTokenInPath)){
				summaryJSON.put("owner_cost", model.getValueAt(0, 2) == null ? "0.00" : String.format("%.2f", model.getValueAt(0, 2)));
				summaryJSON.put("other_cost", model.getValueAt(0, 3) == null ? "0.00" : String.format("%.2f", model.getValueAt(0, 3)));
			}
		}
		EntityOrRelationshipResponse er = new EntityOrRelationshipResponse("summary");
		er.setData(summaryJSON);
		er.addMessages(new EntityMessages());
		return new APIResult(er);
	}
	
	/**
	 * Returns Select query for getting summary of a module
	 * @param module
	 * @return
	 * @throws Exception
	 */
	public SelectQuery getSelectQueryForSummary(String module, Long moduleId) throws Exception {
		SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("ChargesTable")); 
		sql.addSelectColumn(Column.getColumn("ChargesTable", "TIMESPENT").summation());
		// Timesheet requests add the technician and group by USER_ID and FIRST_NAME, so the query
		// gives one row of sums per technician.
		if("timesheet".equals(APIContext.getAPIRequest().convenienceOperationName)) {
			sql.addSelectColumn(Column.getColumn("AaaUser", "USER_ID"));
			sql.addJoin(new Join("ChargesTable", "AaaUser", new String[]{"TECHNICIANID"}, new String[]{"USER_ID"}, Join.INNER_JOIN));
			List groupBy = new ArrayList(2);
			groupBy.add(Column.getColumn("AaaUser", "USER_ID"));
			groupBy.add(Column.getColumn("AaaUser", "FIRST_NAME"));
			sql.setGroupByClause(new GroupByClause(groupBy));
		}
		 // This is the same permission check that getSummary makes before it reads the cost
		 // columns.
		 if(CommonUtil.getInstance().isAllowedToViewCostPerHour()) {
			 sql.addSelectColumn(Column.getColumn("ChargesTable", "TOTAL_CHARGE").summation());
			 if("worklogs".equals(APIContext.getAPIRequest().firstTokenInPath) || "timesheet".equals(APIContext.getAPIRequest().convenienceOperationName)) {
			 sql.addSelectColumn(Column.getColumn("ChargesTable", "TECH_CHARGE").summation());
			 sql.addSelectColumn(Column.getColumn("ChargesTable", "OTHER_CHARGE").summation());
			 }
		 }
		 // In the array, [0] is the mapping table and [2] is its charge column. For direct modules
		 // [1] is the entity ID column; for project and milestone [1] is TaskToProjects and [3] is
		 // the filter column.
		 String[] worklogToEntityMap = getWorkLogToEntityMappingTableDetails(module);
		 // A left join from ChargesTable keeps the charge rows, and the criteria below restrict
		 // them to the entity.
		 sql.addJoin(new Join("ChargesTable", worklogToEntityMap[0], new String[]{"CHARGEID"}, new String[]{worklogToEntityMap[2]},Join.LEFT_JOIN));
		 if(!(module.equals("project") || module.equals("milestone"))) { 
			 sql.setCriteria(new Criteria(Column.getColumn(worklogToEntityMap[0], worklogToEntityMap[1]), moduleId, QueryConstants.EQUAL));
		 } else {
			 // Project and milestone worklogs reach their parent only through the task.
			 // TaskToCharge is joined to TaskToProjects on TASKID, then filtered on PROJECTID or
			 // MILESTONEID.
			 sql.addJoin(new Join("TaskToCharge", worklogToEntityMap[1], new String[]{"TASKID"}, new String[]{"TASKID"}, Join.LEFT_JOIN));
			 sql.setCriteria(new Criteria(Column.getColumn(worklogToEntityMap[1], worklogToEntityMap[3]), moduleId, QueryConstants.EQUAL));
		 }
		 return sql;
	}
	
	/**
	 * Sets the current API user as the default value of the owner field.
	 * @throws Exception 
	 */
	public void addDefaultValueForOwner(APIRequest apiRequest, JSONObject owner) throws Exception {
		JSONObject listInfo = new JSONObject();
		JSONObject searchCriteria = new JSONObject().put("field", "id").put("condition","is").put("value",apiRequest.userId);
		// Requests from the product's own client also ask for cost_per_hour and name.
		if(SDPAPIUtil.isRequestFromOurOwnClient(apiRequest)){
			listInfo.put("fields_required", new JSONArray().put("cost_per_hour").put("name"));
		}
		listInfo.put("search_criteria", searchCriteria);
		listInfo = new JSONObject().put("list_info", listInfo);
		String entity = "user";
		// SCP licenses query the technician entity instead of user.
		if(ServiceDeskUtil.isSCPLicense()){
			entity = "technician";
		}
		APIRequest apiReq = SDPAPIUtil.invokeConvenienceOperation(entity, null, owner.getString("href"), EntityOperation.GET, listInfo,apiRequest.userId,"allowed_values", null,true, true, false, false,null, Boolean.FALSE);
		JSONObject ownerJSON = ((AllowedValues) apiReq.result.er).getAllowedValuesAsJSON();
		owner.put("default_value", ownerJSON.getJSONArray("owner").length() == 0 ? JSONObject.NULL : ownerJSON.getJSONArray("owner").getJSONObject(0));
	}

	/**
	 * @return Returns all DateTime Attributes need to handle during common handler flow
	 */
	public List<String> getDateTimeAttributes() throws Exception {
	    // Returns a new list on each call: three fixed attributes plus the alias of each worklog
	    // UDF whose key contains "date". The match is case-sensitive.
	    String[] dateTimeAttributes = {"Ts_endtime", "Ts_starttime", "Createdtime"};
	    List<String> dateTimeAttr = new ArrayList<String>(Arrays.asList(dateTimeAttributes));
	    Map udfAsMap = ServiceDeskUtil.getInstance().getUserDefinedFieldsAsMap(MDHSettings.getInstance().getDynamicTableName("WorkLog_Fields"));
	    Iterator itr = udfAsMap.keySet().iterator();
	    while(itr.hasNext()) {
	    	String key = (String) itr.next();
			if(key.contains("date")) {
				HashMap udfValues = (HashMap) udfAsMap.get(key);
				dateTimeAttr.add((String)udfValues.get("alias"));
		    }
	    }
	    return dateTimeAttr;
	}
	
	/**
	 * Every join is a LEFT join, so a worklog row is returned whichever parent it belongs to; the
	 * mapping columns that do not apply come back empty. The UDF table matches its WORKLOGID to
	 * CHARGEID.
	 */
	private void addWorkLogSelectQueryJoins(SelectQueryImpl worklogDetailsQuery, Boolean addTaskJoin , String associatedEntity) throws Exception {
		worklogDetailsQuery.addJoin(new Join("ChargesTable", "ProblemToCharge", new String[] {"CHARGEID"}, new String[] {"CHARGEID"}, Join.LEFT_JOIN));
		worklogDetailsQuery.addSelectColumn(Column.getColumn("ProblemToCharge", "*"));
		
		worklogDetailsQuery.addJoin(new Join("ChargesTable", "ChangeToCharge", new String[] {"CHARGEID"}, new String[] {"CHARGEID"}, Join.LEFT_JOIN));
		worklogDetailsQuery.addSelectColumn(Column.getColumn("ChangeToCharge", "*"));
		
		worklogDetailsQuery.addJoin(new Join("ChargesTable", "WorkOrderToCharge", new String[] {"CHARGEID"}, new String[] {"CHARGEID"}, Join.LEFT_JOIN));
		worklogDetailsQuery.addSelectColumn(Column.getColumn("WorkOrderToCharge", "*"));
		
		if(addTaskJoin) {
			worklogDetailsQuery.addJoin(new Join("ChargesTable", "TaskToCharge", new String[] {"CHARGEID"}, new String[] {"CHARGEID"}, Join.LEFT_JOIN));
			worklogDetailsQuery.addSelectColumn(Column.getColumn("TaskToCharge", "*"));
		}
		
		// Adding UDF columns
		String udfTableName = MDHSettings.getInstance().getDynamicTableName("WorkLog_Fields");
		 worklogDetailsQuery.addJoin(new Join("ChargesTable", udfTableName, new String[] {"CHARGEID"}, new String[] {"WORKLOGID"}, Join.LEFT_JOIN));
		 worklogDetailsQuery.addSelectColumn(Column.getColumn(udfTableName, "*"));
 }
	
	public SelectQueryImpl getWorkLogSelectQuery()  throws Exception {	
		return getWorkLogSelectQuery(null);
	}
	
	public SelectQueryImpl getWorkLogSelectQuery(String associatedEntity) throws Exception {
		SelectQueryImpl worklogDetailsQuery = new SelectQueryImpl(Table.getTable("ChargesTable"));
		// CHARGEID is also selected under the alias "Chargeid", alongside all ChargesTable
		// columns.
		worklogDetailsQuery.addSelectColumn(Column.getColumn("ChargesTable", "CHARGEID", "Chargeid"));
		worklogDetailsQuery.addSelectColumn(Column.getColumn("ChargesTable", "*"));
		addWorkLogSelectQueryJoins(worklogDetailsQuery, true,associatedEntity);
        return worklogDetailsQuery;
	}
	
	/**
	 * Runs the full worklog query with joins, limited to one CHARGEID.
	 */
	public DataObject getWorkLogDO(Long worklogId) throws Exception {
		DataObject dob = null;
		SelectQueryImpl sql = getWorkLogSelectQuery();
		sql.setCriteria(new Criteria(Column.getColumn("ChargesTable", "CHARGEID"), worklogId, QueryConstants.EQUAL));
		dob = com.adventnet.servicedesk.utils.DataAccessUtil.getInstance().get(sql);
        return dob;
	}
	
	public Boolean hasWorkLogForTask(Long taskID) throws Exception {
		Criteria crit = new Criteria(Column.getColumn("TaskToCharge", "TASKID"), taskID, QueryConstants.EQUAL);
		DataObject dob = com.adventnet.servicedesk.utils.DataAccessUtil.getInstance().get("TaskToCharge", crit);
		// True when at least one TaskToCharge row links a worklog to the task.
		return dob.containsTable("TaskToCharge");
	}

	public boolean isWorklogAddedForEntity(String entity,Long entityID) throws Exception {
		// The entity name is lower-cased to match the map keys.
		String[] mappingTableDetails = getWorkLogToEntityMappingTableDetails(entity.toLowerCase());
		Criteria mappingEntryCriteria  =  new Criteria(Column.getColumn(mappingTableDetails[0], mappingTableDetails[1]), entityID, QueryConstants.EQUAL);
		DataObject mappingEntryDOB = com.adventnet.servicedesk.utils.DataAccessUtil.getInstance().get(mappingTableDetails[0],mappingEntryCriteria);
		return mappingEntryDOB.containsTable(mappingTableDetails[0]);
	}

	/**
	 * Rebuilds the map on each call. An unknown module returns null, so callers must pass one of
	 * these keys.
	 */
	public String[] getWorkLogToEntityMappingTableDetails(String module) throws Exception
	{
		Map worklogMappingTableDetails = new HashMap();
		
		worklogMappingTableDetails.put("task", new String[]{"TaskToCharge","TASKID","CHARGEID"});
		worklogMappingTableDetails.put("change", new String[]{"ChangeToCharge","CHANGEID","CHARGEID"});
		worklogMappingTableDetails.put("problem", new String[]{"ProblemToCharge","PROBLEMID","CHARGEID"});
		worklogMappingTableDetails.put("request", new String[]{"WorkOrderToCharge","WORKORDERID","CHARGEID"});
		// Release entries carry STAGEID as a fourth element. getSelectQueryForSummary does not
		// read it, because release uses the direct branch.
		worklogMappingTableDetails.put("release", new String[]{"ReleaseToCharge","RELEASEID","CHARGEID","STAGEID"});
		worklogMappingTableDetails.put("project", new String[]{"TaskToCharge", "TaskToProjects", "CHARGEID", "PROJECTID"});
		worklogMappingTableDetails.put("milestone", new String[]{"TaskToCharge", "TaskToProjects", "CHARGEID", "MILESTONEID"});	
		
		return (String[])worklogMappingTableDetails.get(module);
	}
	
	/**
	 * Supports only "request" and "problem". Each array holds the mapping table, its charge join
	 * column and its entity column.
	 */
	public int getWorklogCount(String module,Long entityId) throws Exception {
		
		 HashMap<String, String[]> hash = new HashMap<String, String[]>();
		 
		hash.put("request",new String[]{"WorkOrderToCharge","CHARGEID","WORKORDERID"});
		hash.put("problem",new String[]{"ProblemToCharge","CHARGEID","PROBLEMID"});
		
		SelectQuery chargesQuery = new SelectQueryImpl(Table.getTable("ChargesTable"));
		chargesQuery.addSelectColumn(Column.getColumn("ChargesTable","CHARGEID").count());
		// An inner join counts only charges that have a mapping row for this entity.
		chargesQuery.addJoin(new Join("ChargesTable",hash.get(module)[0],new String[]{"CHARGEID"},new String[]{hash.get(module)[1]},Join.INNER_JOIN));
		chargesQuery.setCriteria(new Criteria(Column.getColumn(hash.get(module)[0], hash.get(module)[2]),entityId,QueryConstants.EQUAL));
		Integer count=0;	
		
		logger.log(Level.INFO, "Database connection Is Requested :getWorklogCountForHeader ");	
		count = SDQueryExecutor.execQuery(chargesQuery, new SDQueryExecutor.SDDataSetTransformer<Integer>(){
				@Override
				public Integer transform(DataSet ds) throws SQLException {
					Integer tempCount = 0;
					// The count query yields one aggregate row, but the loop adds up any rows that
					// come back. No rows gives 0.
					while(ds.next()){
						tempCount+=ds.getInt(1);
					}
					return tempCount;
				}
		});
		    	
    	return count;
	}

	public RuleValidator getRuleValidator(Entity entityForRule, EntityBeanObject currentBean, String ruleContext){
		// Creates a new validator for each call, bound to the given entity, bean and context.
		return new WorklogRuleValidator(entityForRule, currentBean, ruleContext);
	}

	/**
	 * Transform/Modify the WorklogBean and update the corresponding Parant HistoryDifference Veriable(transformedObj) with (PrevValue,CurrentValue,Column name)
	 * @param transformedObj
	 * @param fieldOrColumnName
	 * @param old_value
	 * @param new_value
	 * @throws Exception
	 */
	public void transformParentHistoryDiffEntry(JSONObject transformedObj,String fieldOrColumnName,Object old_value,Object new_value) throws Exception {
		
		// The column label is localized with the current user's resource bundle.
		transformedObj.put("COLUMNNAME", ProjectHistoryUtils.getInstance().getHistoryAttributeI18N("worklog", fieldOrColumnName, null, new com.adventnet.servicedesk.utils.SDResourceBundle(ServiceDeskUtil.getInstance().getUserId())));
			// Date-time values arrive as epoch-millisecond strings and are replaced with display
			// times. A null old or new value leaves that key unset.
			if(WorklogUtil.getInstance().getDateTimeAttributes().contains(fieldOrColumnName)){
				if(old_value != null) transformedObj.put("PREV_VALUE", CommonUtil.getInstance().getDispTimeFromLong(new Long(old_value.toString())));
				if(new_value != null){
					transformedObj.put("CURRENT_VALUE",CommonUtil.getInstance().getDispTimeFromLong(new Long(new_value.toString())));
				}
			}
			// Technician IDs are replaced with the user's display name.
			if(fieldOrColumnName.equals("Technicianid")){
				if(old_value != null) transformedObj.put("PREV_VALUE",CommonUtil.getInstance().getDispUserName(Long.valueOf(old_value.toString())));
				if(new_value != null) transformedObj.put("CURRENT_VALUE",CommonUtil.getInstance().getDispUserName(Long.valueOf(new_value.toString())));
			}
	}


	/**
	 * Check billability has changed for an worklog
	 * @param oldbean
	 * @param newbean
	 * @return
	 * @throws Exception
	 */
	public boolean getIsWorklogBillabilityChanged(WorklogBean oldBean, WorklogBean newBean) throws Exception{
		// Returns false for any pair of beans. A subclass supplied through getInstance may
		// override it.
		return false;
	}
}
