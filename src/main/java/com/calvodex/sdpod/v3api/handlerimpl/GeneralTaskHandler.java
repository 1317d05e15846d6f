/*
 * Serves general tasks, meaning tasks whose MODULE is "general", with per-user scoping on top of
 * the common task handler. isAuthorized and getEntityDO both use generalTaskCriteria, which gives
 * either no restriction or an owner-only restriction, to refuse tasks outside the user's scope or
 * belonging to another module. List requests are paged in two passes: modifyListQuery runs a
 * TASKID-only sub-query for the requested page, then limits the main query to those ids. It saves
 * the original criteria in the "subQueryForRangeRemoval" transient value so that getTotalCount can
 * count every match and not just one page.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.authentication.Credential;
import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.tasks.TaskScopeUtils;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.utils.DButilities;
import com.calvodex.sdpod.v3api.utils.TaskUtil;
import com.calvodex.sdpod.v3api.utils.project.ProjectUtil;
import com.calvodex.servicedesk.project.util.ProjectPermissionUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;

public class GeneralTaskHandler extends TaskHandler {

	public GeneralTaskHandler(Entity entity) {
		super(entity);

	}

	@Override
	public boolean isAuthorized(AuthInfo authInfo, JSONArray definedRoles, EntityBeanObject eob, APIRequest apiRequest) throws Exception {
		// Checks apply only to client calls that are neither imports nor marked to skip
		// authorization; all other calls are allowed.
		if (apiRequest.requestPolicy.fromClient && !apiRequest.requestPolicy.isImport && !apiRequest.requestPolicy.skipAuthorization) { //skip auth check in import
			boolean isTech = ServiceDeskUtil.getInstance().isTechnician();
			if("true".equals(apiRequest.getTransientValue("fromListViewFilter"))){// only the technician check for list_view_filter get
				return isTech;
			}
			// The task is loaded and checked here only when the call comes through another entity
			// or a convenience operation on an existing id. Direct operations on this entity are
			// checked in getEntityDO.
			if ((apiRequest.entity != entity || apiRequest.convenienceOperationName != null) && eob != null && eob.getId() != null) {
				Object taskDetailsDO = SDPAPIUtil.getFieldValueFromDB(entity.getName(), eob.getId(), null);
				if (taskDetailsDO != null) {
					Row taskRow = ((DataObject) taskDetailsDO).getRow("TaskDetails", generalTaskCriteria());
					if (taskRow == null) {
						throw new SDPAPIException(4002);
					}
					if (!taskRow.get("MODULE").equals("general")) {//fail if not a general task
						throw new SDPAPIException(4007);
					}
				}
			}
			// A non-technician who may view all projects can still list tasks or fetch
			// allowed_values; otherwise only technicians are allowed.
			if (!isTech && ProjectPermissionUtil.getInstance().isUserPermittedTo("ViewAllProjects",null, null,null) && (authInfo.isGetList || (apiRequest.convenienceOperationName != null && apiRequest.convenienceOperationName.equals("allowed_values")))) {
				return true;
			} 
			return isTech;
		}
		return true;
	}

	@Override
	public DataObject getEntityDO(Long id) throws Exception {

		DataObject dataObject = super.getEntityDO(id);
		APIRequest apiRequest = APIContext.getAPIRequest();
		// The checks run for every operation except a plain ADD. On UPDATE, the "firstTimeGet"+id
		// flag means a given id is checked only the first time it is fetched in a request, and
		// later fetches return at once.
		if (!dataObject.isEmpty() && (!EntityOperation.ADD.equals(apiRequest.operation) || apiRequest.convenienceOperationName != null)) {
			if(EntityOperation.UPDATE.equals(apiRequest.operation)){
				if(apiRequest.getTransientValue("firstTimeGet"+id)!=null){	
					return dataObject;
				}
				else{
					apiRequest.setTransientValue("firstTimeGet"+id, "yes");
				}
			}

			Row taskRow = dataObject.getRow("TaskDetails");
			if (!taskRow.get("MODULE").equals("general")) {//fail if not a general task
				throw new SDPAPIException(4001, "id");
			}
			// A row that is not a general task fails with 4001 above. A general task that does not
			// match the user's scope criteria fails with 4002 here.
			Row taskScopedRow = dataObject.getRow("TaskDetails", generalTaskCriteria());
			if (taskScopedRow == null) {//fail if the task is outside the user's scope
				throw new SDPAPIException(4002);
			}
		}
		return dataObject;
	}

	@Override
	protected Criteria modifyCriteriaForReferEntityAllowedValues(Criteria cri, Entity referEnt, Long referringEntityId, Field referringField, Object referEntData, Object currentValueInDB, ArrayList<Join> joins, APIRequest apiRequest) throws Exception {
		String fieldName = referringField.getName();

		// In the resource_mgmt and list_view_filter contexts, only technicians get site and
		// marked_group values. status, priority and task_type return null here and not the
		// incoming criteria.
		if ("resource_mgmt".equals(apiRequest.inputData.getContextParam()) || "list_view_filter".equals(apiRequest.inputData.getContextParam())) {
			if (("marked_group".contains(fieldName)) ||  "site".equals(fieldName)) {
				if(!ServiceDeskUtil.getInstance().isTechnician()) {
					throw new SDPAPIException(4011, fieldName);
				}
				// For a technician with restricted request access, the site list is cut to the
				// user's own sites through an IN sub-query on UserSiteMapping, AND-ed with any
				// existing criteria.
				if("site".equals(referringField.getName()) && ServiceDeskUtil.getInstance().isTechnicianCheck(apiRequest.userId) && ServiceDeskUtil.getInstance().isRestrictedAccess("SDP_REQUEST")){
					SelectQueryImpl siteSq=new SelectQueryImpl(Table.getTable("UserSiteMapping"));
					Criteria userCri = new Criteria(Column.getColumn("UserSiteMapping", "USERID"), apiRequest.userId, QueryConstants.EQUAL);
					siteSq.setCriteria(userCri);
					siteSq.addSelectColumn(Column.getColumn("UserSiteMapping", "SITEID"));
					DerivedColumn column=new DerivedColumn("SITEID", (SelectQuery)siteSq);
					Criteria siteCrit=new Criteria(Column.getColumn("SDOrganization", "ORG_ID"), column, QueryConstants.IN);
					if(cri!=null)cri=cri.and(siteCrit);
					else cri=siteCrit;
				}
				return cri;
			}
			else if(fieldName.equals("status") || fieldName.equals("priority") || fieldName.equals("task_type")){
				return null;
			}
		}
		// Group fields are only offered for list view filters; in any other context they fail with
		// 4011.
		if ("group".equals(fieldName) || "marked_group".equals(fieldName)) {
			if("list_view_filter".equals(apiRequest.inputData.getContextParam())){
				return TaskUtil.getInstance().getCriteriaForGroup(cri, apiRequest, apiRequest.navigationInfo, null);
			}
			else{
				throw new SDPAPIException(4011, fieldName);
			}
		}
		else if ("tags".equals(fieldName)) {
			cri = ProjectUtil.getInstance().getCriteriaForTags(cri, "task", referringEntityId, apiRequest);
			return cri;
		}
		return cri;
	}


	@Override
	protected void populateSystemLog(EntityBeanObject resultJSON, EntityOperation operation,Map<String, FieldDiff> fieldDiff) {
		// UPDATE operations write no system log entry; every other operation uses the parent
		// behaviour.
		if(!operation.equals(EntityOperation.UPDATE)){
			super.populateSystemLog(resultJSON, operation, fieldDiff);
		}
	}

	@Override
	protected HashMap<String, String> getSysLogInfo(EntityBeanObject resultJSON, EntityOperation operation,Map<String, FieldDiff> fieldDiff) {
		if (resultJSON == null) {
			return null;
		}
		List<Field> partialFields = EntityFields.getPartialFields(entity);
		int size = partialFields.size();
		StringBuilder msg = new StringBuilder();
		for (int i = 0; i < size; i++) {
			Field field = partialFields.get(i);
			String fieldName = field.getName();
			String columnName = field.getColumnName();
			// Each partial field that is present in the result becomes a "Label : value" pair,
			// with the column name used as the label, first letter upper-case and the rest
			// lower-case. For example TITLE = "Backup" gives "Title : Backup". TASKID is written
			// as "TaskID : 42 " and is read as a long.
			if (resultJSON.has(fieldName)) {
				if(columnName.equals("TASKID")) {
					msg.append("TaskID : " + resultJSON.getLong(fieldName) + " ");
				}
				else {
					msg.append(columnName.substring(0, 1).toUpperCase()).append(columnName.substring(1).toLowerCase())
					.append(" : ").append(resultJSON.optString(fieldName));
				}
				if (i != size - 1) {
					msg.append(", ");
				}
			}
		}
		HashMap<String, String> sysLogInfo = new HashMap<String, String>();
		sysLogInfo.put("module", entity.getSysLogModule().toUpperCase());
		sysLogInfo.put("message", msg.toString());
		return sysLogInfo;
	}

	@Override
	public void applyScopingRulesForSelectQuery(SelectQuery query, APIRequest apiRequest) throws Exception {

		// The query's criteria are replaced, not merged: the "HomeAllTasks" list criteria plus the
		// request, release and change trash criteria from TaskScopeUtils.
		Criteria criteria = TaskScopeUtils.getInstance().getTaskListCriteria("HomeAllTasks", null, null);
		criteria = TaskScopeUtils.getInstance().addRequestTrashCriteria(criteria);
		criteria = TaskScopeUtils.getInstance().addReleaseTrashCriteria(criteria);
		criteria = TaskScopeUtils.getInstance().addChangeTrashCriteria(criteria);
		query.setCriteria(criteria);

	}

	/**
	 * Returns null when there is no restriction: when authorization is skipped, for SDAdmin users,
	 * when task scoping is off, and for scoped users holding none of the three view roles. Only a
	 * scoped user with one of those roles is limited to tasks they own.
	 */
	public Criteria generalTaskCriteria() throws Exception {
		APIRequest apiRequest = APIContext.getAPIRequest();
		if (apiRequest!=null &&apiRequest.requestPolicy.skipAuthorization)
		{
			return null;
		}
		Credential cred = AuthUtil.getUserCredential();
		List roles = cred.getRoles();
		if (roles.contains("SDAdmin")) {
			return null;
		}

		Criteria scopeCriteria = new Criteria(Column.getColumn("TaskDetails", "OWNERID"), cred.getUserId(), QueryConstants.EQUAL);
		boolean scopingEnabled = TaskScopeUtils.getInstance().checkIfTaskScopingEnabled();
		if (scopingEnabled) {
			if (roles.contains("ViewScopedReq") || roles.contains("ViewQueueReq") || roles.contains("ViewAssociatedSiteData")) {
				return scopeCriteria;
			} else {
				return null;
			}
		} else {
			return null;
		}
	}

	protected SelectQuery modifyListQuery(ListInfo input, SelectQuery query, APIRequest apiRequest) throws Exception {

		// The full criteria are saved before the main query's criteria are replaced, so that
		// getTotalCount can count all matches and not only the current page.
		apiRequest.setTransientValue("subQueryForRangeRemoval", query.getCriteria());
		ArrayList tableList = new ArrayList<>(Arrays.asList("WorkOrderToTaskDetails", "WorkOrder", "ProblemToTaskDetails",  "Problem", "ChangeToTaskDetails", "ChangeDetails", "ReleaseToTasks", "ReleaseDetails", "TaskDescription", "ProjectDetails", "MileStoneDetails"));
		SelectQuery subQuery = new SelectQueryImpl(new Table(
				"TaskDetails"));
		subQuery.addSelectColumn(new Column( "TaskDetails", "TASKID"));
		ArrayList joins = (ArrayList) query.getJoins();
		Iterator iterator = joins.iterator();
		while (iterator.hasNext()) {
			Join join = (Join) iterator.next();
			// Joins to the listed tables are left out of the id sub-query; all other joins are
			// copied so that its criteria and sort still resolve.
			if (!tableList.contains(join.getReferencedTableName())) {
				subQuery.addJoin(join);
			}
		}
		subQuery.setCriteria(query.getCriteria());
		subQuery.addSortColumns(query.getSortColumns());
		// The page range moves into the sub-query, fetching one row more than the page size. The
		// start index is reset to 1 because the main query then only holds this page's ids.
		subQuery.setRange(new Range(input.getStartIndex(), input.getRowCount() + 1));
		input.setStartIndex(1);

		Map<Long,Object[]> resultObj = DButilities.getInstance().executeAndGetValueFromDB(subQuery, "TASKID");
		// Any entry keyed by 0 is dropped before the remaining ids become the IN list for the main
		// query.
		resultObj.remove(Long.valueOf(0L));
		ArrayList taskIds = new ArrayList(resultObj.keySet());
		query.setCriteria(new Criteria(Column.getColumn("TaskDetails", "TASKID"), taskIds.toArray(), QueryConstants.IN));
		return query;
	}
	@Override
	public long getTotalCount(SelectQuery qry) throws SDPAPIException
	{
		APIRequest apiRequest = APIContext.getAPIRequest();
		if(apiRequest!=null)
		{
			// The criteria saved by modifyListQuery are put back, so the count covers every
			// matching task and not just the ids of one page.
			qry.setCriteria((Criteria)apiRequest.getTransientValue("subQueryForRangeRemoval"));
		}
		return super.getTotalCount(qry);
	}

}
