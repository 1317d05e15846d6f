/*
 * Scopes and shapes the reminder API for tasks that are owned by a user and may sit under a parent
 * such as a change or release. Listing restricts rows to the caller's TaskTable.USERID, sorts by
 * status and date when no sort is given, and can rebuild the query to drop tables that the parent
 * module does not need. Authorization combines parent edit rights, creator ownership and a
 * requester-only rule. Convenience operations become bulk status updates, and history shows
 * remind_before as readable text instead of minutes.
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
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.utils.ReminderAPIUtil;
import com.calvodex.servicedesk.change.auth.AccessTheChange;
import com.calvodex.servicedesk.release.utils.ReleaseAuthUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class BaseReminderHandler extends DefaultEntityHandler{
	public BaseReminderHandler(Entity entity) {
		super(entity);
		
		
		
	}
	
	@Override
	public void applyScopingRulesForSelectQuery(SelectQuery query,APIRequest apiRequest) throws Exception 
	{
		//set userid for selection from TaskTable 
		Criteria crit = new Criteria(new Column("TaskTable", "USERID"), apiRequest.userId, 0);
		// Setting the criteria here replaces any criteria already on the query, so the user-ID
		// restriction is the starting point for the inherited scoping that runs next.
		query.setCriteria(crit);
		
		super.applyScopingRulesForSelectQuery(query, apiRequest);
	}
	
	@Override
	protected void handleSortField(ListInfo input, SelectQuery query) throws Exception
	{
		String sortFields = input.getSortField();
		if(sortFields == null || sortFields.isEmpty())
		{
			// Positions 0 and 1 make status the primary key and task date the tie-breaker. These
			// are added only when the request names no sort field, before the inherited sort
			// handling runs.
			query.addSortColumn(new SortColumn(Column.getColumn("TaskTable", "STATUSID"), true),0 );
			query.addSortColumn(new SortColumn(Column.getColumn("TaskTable", "TASKDATE"), true),1 );
		}
		super.handleSortField(input, query);
	}
	
	@Override
	public boolean isAuthorized(AuthInfo info, JSONArray definedRoles, EntityBeanObject eob, APIRequest apiRequest) throws Exception 
	{

		if(apiRequest.requestPolicy.skipAuthorization || apiRequest.requestPolicy.skipBasicValidation) {
			return true;
		}

		// Records GET as the operation to check on the parent, so reminder access under a parent
		// depends on read rights there.
		info.parentOpertionToCheck = EntityOperation.GET;

		EntityOperation operation = apiRequest.operation;
		NavigationInfo navInfo = apiRequest.navigationInfo;

		if (operation.equals(EntityOperation.ADD) && navInfo != null) 
		{
			if (navInfo.getParentEntity().getName().equals("change"))
			{
				// Adding a reminder to a change needs at least one stage the user may edit; an
				// empty list denies the request.
				List editPermStageIds = AccessTheChange.getInstance().getEditPermittedStageIds(navInfo.getParentId(),
						apiRequest.userId);
				if (editPermStageIds.isEmpty()) {
					return false;
				}
			}
			else if (navInfo.getParentEntity().getName().equals("release")) 
			{
				if(!ReleaseAuthUtil.getInstance().canEditRelease(navInfo.getParentId(), apiRequest.userId)){
					return false;
				}
			}			
		}


		boolean isAuth = true;


		String convName = apiRequest.convenienceOperationName;

		if(convName != null) {
			if(convName.equals("history")) {
				return ReminderAPIUtil.getInstance().canAccessReminder(eob.getId(), apiRequest.userId);
			}
			else {
				// A convenience operation that maps to no reminder status is allowed here and
				// skips the requester check below. Mapped operations fall through to that check.
				if(ReminderAPIUtil.getInstance().reminderConvOperation(convName) == null) {
					return isAuth;
				}
			}
		}

		else if(operation.equals(EntityOperation.GET) && !info.isGetList) {
			// A single reminder can be read only by its creator; lists are not filtered here.
			if(eob.getJSONObject("created_by").getLong("id") != apiRequest.userId) {
				return false;
			}
		}

		// The requester rule is skipped only for a sub-request made for "scheduler". Requesters
		// otherwise pass only when the reminder sits under a release or change, and are refused
		// with no parent.
		if(!apiRequest.isSubRequest() || !apiRequest.getEntityOrRelationshipName().equals("scheduler")) 
		{
			if("Requester".equals(ServiceDeskUtil.getInstance().getUserType())) {
				if(navInfo == null) {
					return false;
				}
				if("release".equals(navInfo.getParentEntity().getName()) || "change".equals(navInfo.getParentEntity().getName())) {
					return true;
				}

				return false;
			}
		}
		return isAuth;
	}

	
	@Override
	public APIResult handleOperation(APIRequest apiRequest) throws Exception
	{
		// A non-null value is the internal status name that the named convenience operation sets.
		// For example, a mapped operation becomes the body {"status":{"internal_name":value}}
		// applied to every input ID.
		String convOpr = ReminderAPIUtil.getInstance().reminderConvOperation(apiRequest.convenienceOperationName);

		if(convOpr != null) {

			// create status object
			JSONObject status = new JSONObject();
			status.put("status", new JSONObject().put("internal_name", convOpr));

			// pass the arguments into invokeBulkUpdate method
			apiRequest = SDPAPIUtil.invokeBulkUpdateAPI(apiRequest.entity.getName(), getInputIds(apiRequest), "/reminders", status,
					apiRequest.userId, false, true, false, false, null, false, false);

			apiRequest.result.removeInternalFields(apiRequest.entity);
			return new APIResult(apiRequest.er);
		}

		return super.handleOperation(apiRequest);
	}

	protected SelectQuery modifyListQuery(ListInfo input, SelectQuery query, APIRequest apiRequest)
			throws Exception {
		// Requests without a parent module keep the query unchanged.
		if (apiRequest.navigationInfo == null || apiRequest.navigationInfo.getParentEntity() == null) {

			return query;
		}
		String module = apiRequest.navigationInfo.getParentEntity().getName();

		ArrayList<Join> joins = (ArrayList<Join>) query.getJoins();
		HashMap<String, String> tableAliasToTable = new HashMap<String, String>();
		HashSet<String> requiredTables = new HashSet<String>();
		for (Join join : joins) {
			tableAliasToTable.put(join.getBaseTableAlias(), join.getBaseTableName());
			tableAliasToTable.put(join.getReferencedTableAlias(), join.getReferencedTableName());
			requiredTables.add(join.getBaseTableName());
			requiredTables.add(join.getReferencedTableName());
		}
		// Every table that appears on either side of a join is kept, except the tables the parent
		// module lists for removal.
		requiredTables.removeAll(ReminderAPIUtil.getInstance().tablesToRemoveFromListQuery(module));

		List<Column> selectColumns = query.getSelectColumns();
		List<Column> moduleSelectColumn = new ArrayList<Column>();
		for (Column selectCol : selectColumns) {
			// A column is kept only if its table alias maps to a kept table. An alias that appears
			// in no join maps to null and is dropped. For example, with joins TaskTable→A and A→B
			// and B removed, the columns of A and TaskTable stay and those of B go.
			if (requiredTables.contains(tableAliasToTable.get(selectCol.getTableAlias()))) {
				moduleSelectColumn.add(selectCol);
			}
		}

		// The rebuilt query is rooted at TaskTable and takes only joins whose referenced table
		// survived. Criteria, sort columns and range are copied unchanged.
		SelectQuery modifiedSql = new SelectQueryImpl(Table.getTable("TaskTable"));
		for (Join join : joins) {
			String refTable = join.getReferencedTableName();
			if (requiredTables.contains(refTable)) {
				modifiedSql.addJoin(join);
			}
		}
		modifiedSql.setCriteria(query.getCriteria());
		modifiedSql.addSelectColumns(moduleSelectColumn);
		modifiedSql.addSortColumns(query.getSortColumns());
		modifiedSql.setRange(query.getRange());
		return modifiedSql;
	}
	
	@Override
	protected JSONObject transformHistoryJson(JSONObject historyJson,Row historyRow) throws Exception
	{
		Long userID = ServiceDeskUtil.getInstance().getUserId();
		// Runs the inherited transform first so that the diff array exists before remind_before
		// values are rewritten.
		new SDResourceBundle(userID);
		historyJson = super.transformHistoryJson(historyJson, historyRow);
		JSONArray diffArr = historyJson.getJSONArray("diff");
		String remindBeforeDiffInternal = "remind_before";
		int count = 0;
		int diffLength = historyJson.getJSONArray("diff").length();
		while(count < diffLength) {
			JSONObject diff = (JSONObject)diffArr.get(count);
			String fieldName = diff.optJSONObject("field").optString("name");
			if(remindBeforeDiffInternal.equals(fieldName)) {
				
				// optLong yields 0 when a value is missing, so an absent side is converted as zero
				// minutes.
				diff.put("previous_value", ReminderAPIUtil.getInstance().convertMinsToString(diff.optLong("previous_value")));
				diff.put("current_value", ReminderAPIUtil.getInstance().convertMinsToString(diff.optLong("current_value")));
			}
			count++;
		}
			
		return historyJson;
		
		
	}
	
	@Override
	protected Criteria getFilterCriteria(SelectQuery sq, ListInfo input, NavigationInfo navigationInfo) throws SDPAPIException
	{
		Criteria filterCriteria = null;
		JSONObject listInfoObj = input.getListInfo();
		String module = null;
		if(navigationInfo != null) {
			module = navigationInfo.getParentEntity().getName();
		}
		// org.json's isNull is true for a missing key as well, so requests without filter_by.name
		// skip straight to the inherited filter.
		if(!listInfoObj.isNull("filter_by") && !listInfoObj.getJSONObject("filter_by").isNull("name")) 
		{
			JSONObject filterBy = listInfoObj.getJSONObject("filter_by");
			if(filterBy.get("name").toString().equals("close")){

				filterCriteria = new Criteria(Column.getColumn("TaskTable","STATUSID"),ReminderAPIUtil.getInstance().getStatusId("Closed") , 0);
			}

			else if(filterBy.get("name").toString().equals("open")){

				filterCriteria = new Criteria(Column.getColumn("TaskTable","STATUSID"), ReminderAPIUtil.getInstance().getStatusId("Open"), 0);
			}
			else if(!filterBy.get("name").toString().equals("all")){
				// Only "close", "open" and "all" are accepted. "all" leaves the criteria null and
				// so falls through to the inherited filter.
				throw new SDPAPIException(4001, "filter_by");
			}			
			if(module != null && filterCriteria != null) {
				// Under a parent, the status filter also requires TaskTable.MODULE to equal the
				// parent entity name, for example "change".
				filterCriteria = filterCriteria.and(new Criteria(Column.getColumn("TaskTable","MODULE"), module, 0));
			}
		}
		
		if(filterCriteria != null) {
			return filterCriteria;
		}
		
		return super.getFilterCriteria(sq, input, navigationInfo);
	}

	@Override
	protected void propagateHistoryToParent(Object id, String operation, String desc, DataObject childDO,
			NavigationInfo info, List<FieldDiff> historyDiffValues, EntityBeanObject partialObj, Map<String, Long> entityIDMap,JSONObject additionalInfo) throws Exception
	{
		//reminder history is not propagated to the parent entity
	}
}
