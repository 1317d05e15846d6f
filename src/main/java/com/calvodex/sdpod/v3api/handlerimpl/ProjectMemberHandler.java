/*
 * Adapts the generic entity handler to project membership records, covering authorization, the
 * user picker's allowed values, list query shape, default sort and history rows. Deleting a member
 * is a two-step flow that shares state on the request: propagateHistoryToParent checks project
 * ownership and the user's owned milestones and tasks, clears the owner of open ones, and records
 * either a removal or a deactivation in history. It then stores the outcome as the transient value
 * "isDeletable". handleDelete reads that value to delete or reject, so the history step must run
 * first within the same request. A list with no parent project keeps one row per user.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.setup.util.HdUserAdminUtil;
import com.adventnet.servicedesk.utils.MSPFactory;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.message.Message;
import com.calvodex.sdpod.v3api.message.MessageType;
import com.calvodex.sdpod.v3api.utils.MemberUtil;
import com.calvodex.sdpod.v3api.utils.UserAPIUtil;
import com.calvodex.sdpod.v3api.utils.project.ProjectUtil;
import com.calvodex.servicedesk.common.util.PermissionUtil;
import com.calvodex.servicedesk.v3api.utils.PlaceHolderUtilExt;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class ProjectMemberHandler extends DefaultEntityHandler
{
	/**
	 * Only includeChildFields writes to this logger, when fetching the allowed API keys fails.
	 */
	private Logger logger = Logger.getLogger(ProjectMemberHandler.class.getName());
	public ProjectMemberHandler(Entity entity)
	{
		super(entity);
	}

	@Override
	public boolean isAuthorized(AuthInfo info, JSONArray definedRoles, EntityBeanObject eob, APIRequest apiRequest) throws Exception {
		// Import requests and requests flagged to skip authorization return before any of the
		// member-specific checks below.
		if(apiRequest.requestPolicy.isImport || apiRequest.requestPolicy.skipAuthorization) return true;


		// A GET on project_member with no parent id and no convenience operation lists members
		// across all projects, so it needs the user's default project role to hold
		// ViewAllProjects; otherwise 4002 is thrown.
		if(apiRequest.operation.equals(EntityOperation.GET) && apiRequest.entity.getName().equals("project_member") && apiRequest.navigationInfo.getParentId()==null  && apiRequest.convenienceOperationName==null)
		{
			Long defaultRoleID = HdUserAdminUtil.getInstance().getUserDefaultProjectRole(apiRequest.userId);
			if(!PermissionUtil.getInstance().getRolesWithPermission("ViewAllProjects").contains(defaultRoleID)) {
				throw new SDPAPIException(4002);
			}
		}

		String convenienceOperationName=apiRequest.convenienceOperationName;
		// allowed_values_for_fields is always refused. allowed_values is refused when a parameter
		// is given, when reached through the project reference field, or when reached through the
		// user field with a parent id.
		if(convenienceOperationName!=null) {
			if(convenienceOperationName.equals("allowed_values_for_fields")){
				throw new SDPAPIException(4007);
			}
			else if(convenienceOperationName.equals("allowed_values")){
				if(apiRequest.convenienceOperationParam!=null || apiRequest.navigationInfo.getRefField().getName().equals("project")){
					throw new SDPAPIException(4007);
				}
				else if(apiRequest.navigationInfo.getRefField().getName().equals("user") && apiRequest.navigationInfo.getParentId()!=null){
					throw new SDPAPIException(4007);
				}
			}
		}
		// Plain reads, metainfo and _links need GET rights on the parent project; every other
		// operation, including other convenience operations, needs UPDATE rights on it.
		if(apiRequest.operation.equals(EntityOperation.GET) && (convenienceOperationName==null || convenienceOperationName.equals("metainfo") || convenienceOperationName.equals("_links")))
		{
			info.checkParent = true;
			info.parentOpertionToCheck=EntityOperation.GET;
		}
		else
		{
			info.checkParent = true;
			// Users cannot remove their own membership: with userId 5, deleting a member whose
			// user id is 5 fails with 4002. Requests coming from links skip this check.
			if(apiRequest.operation.equals(EntityOperation.DELETE) && !info.isFromLinks()) {
				Long userID=eob.getJSONObject("user").getLong("id");
				if(userID.equals(apiRequest.userId)){
					throw new SDPAPIException(4002);
				}
			}
			info.parentOpertionToCheck = EntityOperation.UPDATE;
		}
		return super.isAuthorized(info, definedRoles, eob, apiRequest);
	}
	
	@Override
	protected Criteria modifyCriteriaForReferEntityAllowedValues(Criteria baseCrit,Entity referEnt,Long id,Field referringField,Object referEntData,Object currentValueInDB,ArrayList<Join> joins,APIRequest apiRequest) throws Exception{
		// In the list view filter context the incoming criteria are kept, so filters can offer any
		// user.
		if("list_view_filter".equals(apiRequest.inputData.getContextParam()) ){
			return baseCrit;
		}
		// For the user field, the incoming criteria are replaced, not narrowed. The result is
		// active portal users, optionally matched by the given id (checked before name), minus
		// existing members of the project, and limited by MSP rules under an MSP license.
		if(referEnt.getName().equals("user") && referringField.getName().equals("user")){
			// On a nested path the project sits one level up, at the grandparent; otherwise the
			// parent is the project.
			Long projectID=apiRequest.navigationInfo.getGrandParentInfo() != null ? apiRequest.navigationInfo.getGrandParentInfo().getParentId() : apiRequest.navigationInfo.getParentId();
			baseCrit=new Criteria(Column.getColumn("PortalUsers", "STATUS"),"ACTIVE",0);
			if(referEntData != null ){
				if(((EntityBeanObject)referEntData).has("id")){
					baseCrit=baseCrit.and(new Criteria(Column.getColumn("AaaUser","USER_ID"),Long.valueOf(((JSONObject)referEntData).getLong("id")),0));
				}
				else if(((EntityBeanObject)referEntData).has("name")){
					baseCrit=baseCrit.and(new Criteria(Column.getColumn("AaaUser","FIRST_NAME"),((JSONObject)referEntData).getString("name"),0));
				}
			}
			baseCrit=baseCrit.and(MemberUtil.getInstance().criteriaToExcludeExistingMembers(entity,projectID,"project","user"));
			if(ServiceDeskUtil.isMSPLicense()){
				baseCrit=baseCrit.and(MSPFactory.getMSPDeskUtil().getAllowedProjectMembersCriteria(projectID));
			}
		}
		return baseCrit;
	}

	@Override
	protected SelectQuery getSelectQueryWithoutSelectColumns() throws Exception{
		SelectQuery query=super.getSelectQueryWithoutSelectColumns();
		return query;
	}

	@Override
	protected void addSelectColumnsToSelectQuery(SelectQuery query, ListInfo input) throws Exception{
		// Base columns come first, then the member-specific columns are appended to the same
		// query.
		super.addSelectColumnsToSelectQuery(query, input);
		MemberUtil.getInstance().addSelectColumnsForMembers(query);
	}

	@Override
	protected void handleDelete(DataObject entityDO, APIRequest apiRequest, EntityBeanObject entityJSON) throws Exception {
		// The flag is set by propagateHistoryToParent during this request; when it is false the
		// member stays and 4005 is returned.
		if(apiRequest.getTransientValue("isDeletable").equals(true)) {
			super.handleDelete(entityDO, apiRequest, entityJSON);
			return;
		}
		throw new SDPAPIException(4005);
	}

	/**
	 * Only the project owner is blocked here; a project with no owner lets any member go.
	 */
	private boolean isMemberDeletableForProject(Long projectID, Long userID) throws Exception {
		Long ownerID=ProjectUtil.getInstance().getProjectOwner(projectID);
			if(ownerID != null && ownerID.equals(userID)){
				return false;
			}
		return true;
	}

	/**
	 * Has side effects even when it returns false. Each open item owned by the user gets its owner
	 * cleared through an UPDATE call, and each non-open item sets the result to false without
	 * stopping the loop. Example: two open tasks and one closed task leave both open tasks
	 * unassigned and return false.
	 */
	private boolean isMemberDeletableForMilestoneAndTask(Long projID, Long userID, String entityName) throws Exception {

		Boolean validationState = true;
		JSONArray fieldsReq = new JSONArray((Arrays.asList("id","status")));

		// Tasks also need associated_entity and milestone, so updates to milestone tasks can be
		// routed through the milestone path.
		if(entityName.equals("project_task")) {
			fieldsReq.put("associated_entity");
			fieldsReq.put("milestone");
		}
		Entity tmEntity = Entity.getByName(entityName);
		// Any entity name other than milestone is treated as tasks.
		String entityPath = entityName.equals("milestone") ? "milestones" : "tasks";
		NavigationInfo navInfo = SDPAPIUtil.getNavigationInfo(Entity.getByName("project").getPath() + "/" + projID + "/" + entityPath);
		JSONObject search_criteria = new JSONObject();
		search_criteria.put("field", "owner.id");
		search_criteria.put("value", userID);
		search_criteria.put("condition", "EQ");
		search_criteria.put("logical_operator", "");

		JSONObject listInfo = new JSONObject();
		listInfo.put("search_criteria",search_criteria);
		listInfo.put("fields_required",fieldsReq);

		JSONArray milestoneTaskArr =  SDPAPIUtil.getJSONArrayForEntity(entityName, listInfo, Entity.getByName("project").getPath()+"/"+projID+"/"+entityPath,true,false);

		// The open status comes from the status field's placeholder and is the only status that
		// gets unassigned.
		Long openStatusID=((EntityBeanObject) PlaceHolderUtilExt.getInstance().getOpenStatus(tmEntity.getFieldByName("status"))).getId();

		// Open items owned by the user are unassigned; any other owned item blocks the deletion
		for(int i = 0; i<milestoneTaskArr.length(); i++){
			JSONObject entityDetails = milestoneTaskArr.getJSONObject(i);
			Long statusID=entityDetails.getJSONObject("status").getLong("id");
			if(statusID.equals(openStatusID)){
				// Project-level tasks and milestones reuse the project path; tasks under a
				// milestone need the nested milestone path for the update to resolve.
				NavigationInfo itemNavInfo = navInfo;
				if(entityName.equals("project_task") && entityDetails.getString("associated_entity").equals("milestone")) {
					Long milestoneID = entityDetails.getJSONObject("milestone").getLong("id");
					itemNavInfo = SDPAPIUtil.getNavigationInfo("/projects/" + projID + "/milestones/" + milestoneID + "/" + entityPath);
				}
				JSONObject inputData = tmEntity.getNewBeanObject().putOnce("owner",JSONObject.NULL);;
				APIRequest apiReq = SDPAPIUtil.invokeAPICall(entityName, Long.valueOf(entityDetails.getLong("id")), EntityOperation.UPDATE,inputData,itemNavInfo,Boolean.valueOf(false),null);
				// The first error code of the first message ends the loop as an exception.
				if(apiReq.result.er.getFinalStatus() != MessageType.SUCCESS){
					throw new SDPAPIException(apiReq.result.er.getMessages().get(0).getMessages().get(0).getErrorCode());
				}
			} else {
				validationState = false;
			}
		}
		return validationState;
	}

	@Override
	public void applyScopingRulesForSelectQuery(SelectQuery query, APIRequest apiRequest) throws Exception{
		super.applyScopingRulesForSelectQuery(query, apiRequest);
		Criteria uniqueMemberCriteria=null;
		// Only lists without a parent project are deduplicated. The subquery takes the lowest
		// MEMBERID per USERID, so user 7 with memberships 12 and 30 appears once, as member 12.
		if(apiRequest.navigationInfo.getParentId()==null) {
			// Keep only one membership row (the lowest MEMBERID) per user
			SelectQuery subQuery=new SelectQueryImpl(Table.getTable("ProjectMembers"));
			subQuery.addSelectColumn(Column.getColumn("ProjectMembers","MEMBERID").minimum());
			Column column=Column.getColumn("ProjectMembers","USERID");
			subQuery.setGroupByClause(new GroupByClause(Collections.singletonList(column)));
			// Under MSP, non-technicians see members of accessible projects. Technicians are
			// limited to projects mapped to the thread-local account, and only when that account
			// is set and non-zero.
			if(ServiceDeskUtil.isMSPLicense()){
				if(!ServiceDeskUtil.getInstance().isTechnician()){
					subQuery.setCriteria(MSPFactory.getMSPDeskUtil().getAccessibleProjectsCriteria(ServiceDeskUtil.getInstance().getUserId(),"ProjectMembers"));
				}
				else{
					Long threadLocalAccount = MSPFactory.getAccountUtil().getThreadLocalAccount();
					if(threadLocalAccount!=null && threadLocalAccount!=0){
						subQuery.addJoin(new Join("ProjectMembers", "ProjectAccMapping", new String[] {"PROJECTID"}, new String[] {"PROJECTID"}, 2));
						subQuery.setCriteria(new Criteria(Column.getColumn("ProjectAccMapping", "ACCOUNTID"), threadLocalAccount, 0));
					}
				}
			}

			// Helpdesk scoping goes on the subquery so the surviving MEMBERID per user also
			// respects it.
			MDHSettings.getInstance().updateHelpdeskCriteria(subQuery);

			DerivedColumn derivedColumn= new DerivedColumn("MEMBERID",subQuery);
			uniqueMemberCriteria=new Criteria(Column.getColumn("ProjectMembers","MEMBERID"), derivedColumn, 8);
		}

		// The deduplication is added to whatever criteria the base scoping already set, not put in
		// their place.
		Criteria originalCrit=query.getCriteria();
		if(originalCrit==null){
			query.setCriteria(uniqueMemberCriteria);
		}
		else{
			query.setCriteria(originalCrit.and(uniqueMemberCriteria));
		}
	}

	@Override
	protected void handleSortField(ListInfo input, SelectQuery query) throws Exception{
		super.handleSortField(input, query);
		// With no requested sort, rows are ordered by active state and then by first name.
		if(input.getSortField()==null && input.getSortFields()==null) {
			query.addSortColumn(new SortColumn(Column.getColumn("ProjectMembers","ISACTIVE"),false));
			query.addSortColumn(new SortColumn(Column.getColumn("user_aaauser","FIRST_NAME"),true));
		}

		// The identifier column is always appended last, giving a deterministic order when earlier
		// sort keys tie.
		Field idField=entity.getIdentifierField();
		query.addSortColumn(new SortColumn(Column.getColumn(idField.getTableName(),idField.getColumnName()),true));
	}

	@Override
	protected void propagateHistoryToParent(Object id,String operation,String desc,DataObject childDO,NavigationInfo info,List<FieldDiff> historyDiffValues, EntityBeanObject partialObj, Map<String,Long> entityIDMap, JSONObject additionalInfo) throws Exception {
		// Only deletes are intercepted; every other operation records history unchanged.
		if(!"delete".equals(operation)) {
			super.propagateHistoryToParent(id, operation, desc, childDO, info, historyDiffValues, partialObj, entityIDMap, additionalInfo);
			return;
		}

		Boolean isDeletable = true;
		Long projectId = info.getParentId();
		Long userID = childDO.getFirstRow("ProjectMembers").getLong("USERID");
			// All three checks run before the result is used, so open milestones and open tasks
			// are both unassigned even if one check already fails.
			boolean isDeletableForMilestone = isMemberDeletableForMilestoneAndTask(projectId, userID, "milestone");
			boolean isDeletableForTask = isMemberDeletableForMilestoneAndTask(projectId, userID, "project_task");
			boolean isDeletableForProject = isMemberDeletableForProject(projectId, userID);

		if(isDeletableForProject && isDeletableForMilestone && isDeletableForTask){
			super.propagateHistoryToParent(id, operation, desc, childDO, info, historyDiffValues, partialObj, entityIDMap, additionalInfo);
		} else {
			// Member cannot be removed, so the deletion is recorded as a deactivation
			isDeletable = false;
			// A blocked deletion is logged as an edit. An already inactive member produces no
			// history entry; an active one shows the user name and Isactive changing from true to
			// false.
			operation = "edit";
			Boolean isActive=childDO.getFirstRow("ProjectMembers").getBoolean("ISACTIVE");

			if(isActive) {
				historyDiffValues = new ArrayList<>();
				JSONObject userBean = SDPAPIUtil.getRefEntityPartialData(Entity.getByName("user"), userID);

				historyDiffValues.add(0, new FieldDiff("Userid", null, userBean.get("name")));
				historyDiffValues.add(1, new FieldDiff("Isactive", true, false));
				super.propagateHistoryToParent(id, operation, desc, childDO, info, historyDiffValues, partialObj, entityIDMap, additionalInfo);
			}
		}
		// Read back by handleDelete on the same request to decide between deleting and throwing
		// 4005.
		APIContext.getAPIRequest().setTransientValue("isDeletable", isDeletable);
	}

	@Override
	protected List<FieldDiff> getDiff(DataObject olddo, DataObject newdo) throws Exception {
		List<FieldDiff> fieldDiffs = super.getDiff(olddo,newdo);

		// An empty diff is returned as is, without looking up the user.
		if(fieldDiffs.size() ==0){
			return fieldDiffs;
		}
		// The user name is put first so each history entry names the member it belongs to.
		JSONObject userBean = SDPAPIUtil.getRefEntityPartialData(Entity.getByName("user"),(Long)newdo.getFirstValue("ProjectMembers","USERID") );
		fieldDiffs.add(0, new FieldDiff("Userid", null, (String)userBean.get("name")));
		return fieldDiffs;
	}

	@Override
	public String getColumnNameForHistoryDiff(Field field){
		// These labels match the FieldDiff names built in propagateHistoryToParent and getDiff.
		if(field.getColumnName().equalsIgnoreCase("USERID")){
			return "Userid";
		}else if(field.getColumnName().equalsIgnoreCase("PROJECTROLEID")){
			return "Roleid";
		} else if(field.getColumnName().equalsIgnoreCase("ISACTIVE")) {
			return "Isactive";
		}
		return field.getColumnName();
	}

	@Override
	protected JSONObject getJSONForDiffRow(String fieldOrColName, Object curVal, Object prevVal) throws Exception{
		// Reverses the label mapping: "Roleid" becomes PROJECTROLEID, and others are upper-cased,
		// so "Isactive" becomes ISACTIVE.
		fieldOrColName = "Roleid".equals(fieldOrColName) ? "PROJECTROLEID" : fieldOrColName;
		return super.getJSONForDiffRow(fieldOrColName.toUpperCase(),curVal,prevVal);
	}

	@Override
	protected JSONObject getMetaInfoFor(APIRequest apiRequest) throws Exception {
		JSONObject metaInfo= super.getMetaInfoFor(apiRequest);
		JSONObject fields=metaInfo.getJSONObject("fields");
		JSONObject is_active=fields.getJSONObject("is_active");
		// Clients see is_active as not sortable, although the default sort still orders by
		// ISACTIVE internally.
		is_active.remove("sortable");
		return metaInfo;
	}

	@Override
	protected boolean includeChildFields(Field f,Field childfield, InputData inputData){
		try {
			Set<String> allowedKeys=UserAPIUtil.getInstance().getAllowedAPIKeys();
			if(f.getName().equals("user")){
				// A user sub-field is included only when it is a member child field and also an
				// allowed API key; anything else, or a failed key lookup, falls back to the base
				// rule.
				if(MemberUtil.getInstance().isChildFieldForUser(childfield.getName()) && allowedKeys.contains(childfield.getName())){
					return true;
				}
			}
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Exception occurred while trying to fetch allowed apikeys for User field", e);
		}
		return super.includeChildFields(f, childfield, inputData);
	}

	@Override
	protected boolean includeFieldInMetainfo(Field field, InputData inputDataToCheck, NavigationInfo parentInfo)
	{
		// The project field never appears in metainfo, whatever the base rule decides.
		return super.includeFieldInMetainfo(field,inputDataToCheck, parentInfo) && !field.getName().equals("project");
	}

	protected SelectQuery modifyListQuery(ListInfo input, SelectQuery query, APIRequest apiRequest) throws Exception {
		// The same query instance is changed in place, with member table joins added, and
		// returned.
		MemberUtil.getInstance().addJoinsForMemberTable(query, "ProjectMembers");
		return query;
	}



}
