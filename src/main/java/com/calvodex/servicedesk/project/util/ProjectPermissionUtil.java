/*
 * Decides what project-module data a user may see or change, and turns those decisions into query
 * criteria. Single checks go through isUserPermittedTo, which tests in turn whether the module is
 * enabled, whether the user is an inactive member, what role the user has on the project and, for
 * milestone and task actions, whether the user owns the entity. The criteria builders compose
 * sub-queries on ProjectMembers, MileStoneDetails and TaskToProjects into a Criteria for the
 * caller's base table. Several of them end by excluding projects where the logged-in user is an
 * inactive member. Inactive-member lists and project-association flags are kept in an LRU cache
 * keyed by project or user id, and instances come from getInstance, which also sets the shared
 * message utility.
 */
package com.calvodex.servicedesk.project.util;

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
import com.adventnet.servicedesk.setup.util.HdUserAdminUtil;
import com.adventnet.servicedesk.util.SDCacheUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.common.util.CommonUtil;
import com.calvodex.servicedesk.common.util.PermissionUtil;
import com.calvodex.servicedesk.framework.util.MessageUtil;
import com.calvodex.servicedesk.framework.util.SDRequestWrapper;
import com.calvodex.servicedesk.sdpapi.v2.form.SDPAPIForm;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ProjectPermissionUtil{
	
	private static Logger logger = Logger.getLogger(ProjectPermissionUtil.class.getName());	
	/**
	 * Lazily created shared instance; under an MSP license it is whatever class ServiceDeskUtil
	 * registers for the PROJECT_PERMISSION_UTIL key.
	 */
	private static ProjectPermissionUtil projectPermissionUtil = null;
	/**
	 * Assigned only inside getInstance, so checkTaskConfigPermission and
	 * checkTemplateAdminPermission rely on getInstance having run before they throw.
	 */
	private static MessageUtil messageUtil = null;
	

	/**
	 * Builds the instance on first call and reuses it afterwards. The MSP branch casts the
	 * looked-up object, so whatever is registered there must be this class or a subclass of it.
	 */
	public static ProjectPermissionUtil getInstance() throws Exception{
		if(projectPermissionUtil == null){
			if(ServiceDeskUtil.isMSPLicense()){
				projectPermissionUtil = (ProjectPermissionUtil)ServiceDeskUtil.getUtilClassInstance("PROJECT_PERMISSION_UTIL",null);
			}else{
				projectPermissionUtil = new ProjectPermissionUtil();
			}
			messageUtil = MessageUtil.getInstance();
		}
		return projectPermissionUtil;
	}

	/**
	 * Each test in this order can end in a denial. The module is disabled, the action is null, the
	 * user is an inactive member of the project, or the user has no role for it. After that, the
	 * role must grant the action, and only then is ownership checked. A null projectId yields an
	 * empty inactive list, so that step passes.
	 */
	public Boolean isUserPermittedTo(Long userId, String action, Long projectId, Long milestoneOwner, Long taskOwner) throws Exception{
		
		if(!ServiceDeskUtil.getInstance().isModuleEnabled("Projects")){//No i18n
			return false;
		}
		
		if(action == null){
			return false;
		}
		
		// Reads the cached inactive list, so a deactivated member is refused even when their role
		// would otherwise allow the action.
		if(getInActiveProjectMembers(projectId).contains(userId)) {
			return false;
		}
		
		Long projectRole = getRoleAppliedForProject(userId, projectId);
		
		logger.log(Level.FINE,"projectRole---> {0}",projectRole); //No i18n
		if(projectRole == null){
			return false;
		}
		
		Boolean isPermitted = PermissionUtil.getInstance().checkRoleTOPermisson(projectRole, action);
		logger.log(Level.FINE,"checkRoleTOPermisson---> {0}",isPermitted); //No i18n
		
		if(isPermitted){
			// Ownership is checked only after the role check passes, so a role lacking the action
			// is never rescued by owning the entity.
			isPermitted = checkEntityUserAssociation(userId, projectRole, action, milestoneOwner, taskOwner);
		}
		
		logger.log(Level.FINE,"checkEntityUserAssociation---> {0}",isPermitted); //No i18n
		return isPermitted;
	}
	
	/**
	 * Same check as above, done for the user of the current request.
	 */
	public Boolean isUserPermittedTo(String action, Long projectId, Long milestoneOwner, Long taskOwner) throws Exception{
		Long loggedInUser = HdServiceDeskUtil.getInstance().getUserId();
		return isUserPermittedTo(loggedInUser, action, projectId, milestoneOwner, taskOwner);
	}
	
	/**
	 * Narrows an already granted action by ownership when the role is limited to associated
	 * milestones or tasks. Actions not named here keep the value true. Example: action
	 * EditProjectTask, user 5, task owner 7, milestone owner 5, and the role has
	 * ViewAssociatedMilestones. The user does not own the task, so the milestone owner decides and
	 * the result is true. With task owner 5 instead, the second branch applies: true if the role
	 * has ViewAssociatedTasks, and unchanged true otherwise.
	 */
	private Boolean checkEntityUserAssociation(Long userId, Long projectRole, String action, Long milestoneOwner, Long taskOwner) throws Exception{
		Boolean isPermitted = true;
		
		Boolean assocMilestone = PermissionUtil.getInstance().checkRoleTOPermisson(projectRole, "ViewAssociatedMilestones");//No i18n
		Boolean assocTasks = PermissionUtil.getInstance().checkRoleTOPermisson(projectRole, "ViewAssociatedTasks");//No i18n
		
		// Milestone actions, and adding a task under a milestone, depend only on owning the
		// milestone when the role is limited to associated milestones.
		if(assocMilestone && ("ViewMileStone".equals(action) || "EditMileStone".equals(action) || "DeleteMileStone".equals(action) || "AddProjectTask".equals(action))){//No i18n
			isPermitted = userId.equals(milestoneOwner);
		}
		else if("ViewProjectTask".equals(action) || "EditProjectTask".equals(action) || "DeleteProjectTask".equals(action)){//No i18n
			if(assocMilestone && !userId.equals(taskOwner)){
				isPermitted = userId.equals(milestoneOwner);
			}
			else if (assocTasks){
				isPermitted = userId.equals(taskOwner);
			}
		}
		
		return isPermitted;
	}
	
	/**
	 * Returns a criteria limiting rows of tableName to what the current user may see. With a
	 * project id it scopes to that project by the user's role there. Without one it delegates to
	 * getAllProjectScopeCriteria, and entity decides which milestone or task sub-criteria are ORed
	 * in.
	 */
	public Criteria getProjectScopeCriteria(String entity, String tableName, Long projectid,Long milestoneid) throws Exception {
		Long userid = ServiceDeskUtil.getInstance().getUserId();
		Criteria crit = null;
		// True whenever projectid is non-null; milestoneid only matters inside, to narrow to one
		// milestone.
		if((milestoneid!=null && projectid!=null) || projectid!=null){ //Gets criteria for only the particular project (or) milestone
			
			Long roleid = PermissionUtil.getInstance().getUserProjectRole(userid, projectid);
			crit = new Criteria(Column.getColumn(tableName, "PROJECTID"), projectid, QueryConstants.EQUAL); //For optimization
			// No role on the project: PROJECTID = -1 matches no rows, so nothing from the project
			// is returned.
			if(roleid==null){
				crit = new Criteria(Column.getColumn(tableName, "PROJECTID"), "-1", QueryConstants.EQUAL);
			}
			else{
				Boolean viewTask = PermissionUtil.getInstance().checkRoleTOPermisson(roleid, "ViewAssociatedTasks");//No i18n
				Boolean viewMile = PermissionUtil.getInstance().checkRoleTOPermisson(roleid, "ViewAssociatedMilestones");	//No i18n		
				if(viewTask && "tasks".equals(entity)){  //If view associated tasks permission, only tasks owned by him shld be shown //No i18n
					crit = crit.and(new Criteria(Column.getColumn("TaskDetails", "OWNERID"), userid, QueryConstants.EQUAL));
					// Example: project 10, user 5, entity "tasks" and a role with
					// ViewAssociatedTasks gives PROJECTID = 10 AND TaskDetails.OWNERID = 5, minus
					// projects where the user is inactive. The caller's query must therefore join
					// TaskDetails.
					crit = addInactiveMemberCriteria(crit,tableName);
				}
				else if(viewMile && ("tasks".equals(entity) || "milestone".equals(entity))){ //If view associated milestone permission, only tasks & milestones associated to his milestone shld be shown //No i18n
					SelectQueryImpl sql = new SelectQueryImpl(new Table("MileStoneDetails"));
					sql.addSelectColumn(Column.getColumn("MileStoneDetails", "MILESTONEID"));
					sql.setCriteria(new Criteria(Column.getColumn("MileStoneDetails", "OWNERID"), userid, QueryConstants.EQUAL));
					
					DerivedColumn dc = new DerivedColumn("MILESTONEID",sql);
					
					// Keeps only rows whose milestone appears in the sub-query of milestones owned
					// by the user, across all projects. The surrounding PROJECTID equality limits
					// it to this project.
					Criteria tempCrit = new Criteria(Column.getColumn(tableName, "MILESTONEID"),dc,QueryConstants.IN); //sub query //No i18n
					
					if(milestoneid!=null){
						tempCrit = tempCrit.and(new Criteria(Column.getColumn(tableName, "MILESTONEID"), milestoneid, QueryConstants.EQUAL)); //Restricts the criteria to a single milestone
					}
					
					if("tasks".equals(entity)){//No i18n
						// Because of the order of calls, this groups as (owned milestone AND given
						// milestone) OR own task.
						tempCrit = tempCrit.or(new Criteria(Column.getColumn("TaskDetails", "OWNERID"), userid, QueryConstants.EQUAL)); //Own Task filter also applied if view assoc. milestone permission enabled... bcoz, tasks can be assigned to user though he has only view assoc. milestone permission //No i18n
					}
					
					crit =  crit.and(tempCrit);
					
					crit = addInactiveMemberCriteria(crit,tableName);
				}
				else if(viewTask || viewMile){  //If only view project permission, then no tasks/milestones shld be shown //No i18n
					crit = new Criteria(Column.getColumn(tableName, "PROJECTID"), "-1", QueryConstants.EQUAL); //To create no-match-criteria //Since project id is -1, no rows with the same projectid shld exist						
				}	
			}
		}
		else{ //Gets criteria for all projects.. not a particular project
			// entity must be non-null here, since equals is called on it. Any entity other than
			// "milestone" or "tasks" gets neither milestone nor task sub-criteria.
			Boolean inc_MileCrit = false;  //No i18n
			Boolean inc_TaskCrit = false;   //No i18n
			if(entity.equals("milestone")) { //No i18n
				inc_MileCrit = true; 
			}
			else if(entity.equals("tasks")) { //No i18n
				inc_MileCrit = true; 
				inc_TaskCrit = true; 
			}
			crit = getAllProjectScopeCriteria(userid, tableName, inc_MileCrit, inc_TaskCrit);
		}
		return crit;
	}
	
	/**
	 * 
	 * @param inc_MileCrit include milestone based criteria along with the project based criteria
	 * @param inc_TaskCrit include tasks based criteria along with the project based criteria
	 */
	public Criteria getAllProjectScopeCriteria(Long userid, String baseTableName, Boolean inc_MileCrit, Boolean inc_TaskCrit) throws Exception {
		// Sub-query of the user's active projects whose role grants ViewAssociatedMilestones or
		// ViewAssociatedTasks. It is null if the user id is null or no role has either permission.
		SelectQueryImpl sql = getRestrictedProjectsSQL(userid);
		Criteria projectCrit = getProjectRestrictionCriteria(sql, userid, baseTableName);
		// Without restricted projects there is nothing to widen. Without a project criteria, ORing
		// in owned milestones or tasks would make them the only visible rows.
		if(sql != null && projectCrit != null){  //Milestone and task criteria are added only when associated projects criteria is found
			DerivedColumn dc = new DerivedColumn("PROJECTID",sql);
			if(inc_MileCrit){
				DerivedColumn dc1 = new DerivedColumn("MILESTONEID",getAssocMileStoneSQL(userid,dc));
				Criteria milestoneCrit = new Criteria(Column.getColumn(baseTableName, "MILESTONEID"),dc1,QueryConstants.IN); //No i18n
				projectCrit = appendCriteriaWithOR(projectCrit, milestoneCrit);
			}
			if(inc_TaskCrit){
				DerivedColumn dc2 = new DerivedColumn("TASKID",getAssocProjectTasksSQL(userid,dc));
				Criteria tasksCrit = new Criteria(Column.getColumn(baseTableName, "TASKID"),dc2,QueryConstants.IN); //No i18n
				projectCrit = appendCriteriaWithOR(projectCrit, tasksCrit);
			}
		}
		// Applied even when projectCrit is null, in which case the result is only the
		// inactive-project exclusion.
		projectCrit = addInactiveMemberCriteria(projectCrit,baseTableName);
		return projectCrit;
	}
	
	/**
	 * A default project role with ViewAllProjects sees every project except the inactive ones.
	 * Otherwise the list is limited to projects where the user is an active member.
	 */
	public Criteria getProjectListCriteria(String baseTableName) throws Exception {
		Long userid = ServiceDeskUtil.getInstance().getUserId();
		
		Long defaultRole = HdUserAdminUtil.getInstance().getUserDefaultProjectRole(userid);					
		Boolean viewAll = PermissionUtil.getInstance().checkRoleTOPermisson(defaultRole,"ViewAllProjects");

		if(viewAll) {
			return addInactiveMemberCriteria(null,baseTableName);
		}
		
		SelectQueryImpl sql = getUserAssocProjects(userid);
		DerivedColumn dc = new DerivedColumn("PROJECTID",sql);
		Criteria crit = new Criteria(Column.getColumn(baseTableName, "PROJECTID"),dc,QueryConstants.IN);
		crit = addInactiveMemberCriteria(crit,baseTableName);
		return crit;
	}
	
	/**
	 * OR that tolerates a null starting criteria by returning the appended one alone.
	 */
	private Criteria appendCriteriaWithOR(Criteria finalCrit, Criteria appendCrit)  throws Exception {		
		if(finalCrit != null){
			finalCrit = finalCrit.or(appendCrit);
		}
		else{
			finalCrit = appendCrit;
		}
		return finalCrit;
	}
	
	/**
	 * A user whose default role grants ViewAllProjects sees everything except the restricted
	 * projects in sql. If there are none, null is returned, meaning no project restriction. Any
	 * other user sees only active-membership projects where the role grants ViewAssociatedProjects
	 * or ViewAllProjects. This is also null when no role has either permission.
	 */
	protected Criteria getProjectRestrictionCriteria(SelectQuery sql, Long userid, String baseTableName) throws Exception {
		Criteria projectCrit = null;
		
		Long defaultRole = HdUserAdminUtil.getInstance().getUserDefaultProjectRole(userid);					
		ArrayList allProjectRoles = PermissionUtil.getInstance().getRolesWithPermission("ViewAllProjects");	//No i18n	
			
		logger.log(Level.FINE, "sql--->{0} defaultRole--->{1} allProjectRoles---> {2}", new Object[]{sql, defaultRole, allProjectRoles}); //No i18n
		
		// contains is only tried when both values are non-null. A null default role always takes
		// the membership path below.
		if(defaultRole !=null && allProjectRoles !=null && allProjectRoles.contains(defaultRole)){
			if(sql == null){
				return null;
			}
			DerivedColumn dc = new DerivedColumn("PROJECTID", sql); 
			projectCrit = new Criteria(Column.getColumn(baseTableName, "PROJECTID"), dc, QueryConstants.NOT_IN);
		}
		
		// Also reached when the default role grants ViewAllProjects but sql is non-null.
		// projectCrit is then already set, so this fallback is skipped.
		if(projectCrit == null){
			SelectQueryImpl fullSQL = getFullControlProjectsSQL(userid, allProjectRoles);		
			if(fullSQL!=null){
				DerivedColumn dc3 = new DerivedColumn("PROJECTID", fullSQL); 
				projectCrit = new Criteria(Column.getColumn(baseTableName, "PROJECTID"), dc3, QueryConstants.IN);
			}
		}
		return projectCrit;
	}
	
	private SelectQueryImpl getFullControlProjectsSQL(Long userid,ArrayList allProjectRoles) throws Exception {
		ArrayList assocProjectRoles = PermissionUtil.getInstance().getRolesWithPermission("ViewAssociatedProjects");	//No i18n	
		// Adds the all-projects roles into the list returned for ViewAssociatedProjects, so the IN
		// list covers both permissions.
		assocProjectRoles.addAll(allProjectRoles);
		
		return getUserProjectsWithRole(userid, assocProjectRoles);
	}
	
	private SelectQueryImpl getRestrictedProjectsSQL(Long userid) throws Exception {
		ArrayList assocMileStoneRoles = PermissionUtil.getInstance().getRolesWithPermission("ViewAssociatedMilestones");	//No i18n	
		ArrayList assocTasksRoles = PermissionUtil.getInstance().getRolesWithPermission("ViewAssociatedTasks");		//No i18n
		// Adds the tasks-limited roles into the milestone-limited list, so one IN list covers
		// roles with either restriction.
		assocMileStoneRoles.addAll(assocTasksRoles);
		
		return getUserProjectsWithRole(userid, assocMileStoneRoles);
	}
	
	/**
	 * Returns null for a null user or an empty role list, and callers treat null as having no such
	 * projects. Otherwise it takes the active-membership query and adds PROJECTROLEID IN the given
	 * roles.
	 */
	private SelectQueryImpl getUserProjectsWithRole(Long userid, ArrayList assocRoles) throws Exception {		
		if(userid == null || assocRoles == null || assocRoles.isEmpty()){
			return null;
		}
		SelectQueryImpl sql = getUserAssocProjects(userid);	
		Criteria crit = sql.getCriteria();
		crit = crit.and(new Criteria(Column.getColumn("ProjectMembers", "PROJECTROLEID"), assocRoles.toArray(), QueryConstants.IN));		//No i18n
		sql.setCriteria(crit);	
		
		return sql;
	}
	
	/**
	 * Sub-query selecting the PROJECTID of every active ProjectMembers row for the user. It is
	 * embedded through DerivedColumn in IN or NOT_IN criteria.
	 */
	private SelectQueryImpl getUserAssocProjects(Long userid) throws Exception {
		SelectQueryImpl sql = new SelectQueryImpl(new Table("ProjectMembers"));
		sql.addSelectColumn(Column.getColumn("ProjectMembers", "PROJECTID"));
		Criteria crit = new Criteria(Column.getColumn("ProjectMembers", "USERID"), userid, QueryConstants.EQUAL);		//No i18n
		crit = crit.and(new Criteria(Column.getColumn("ProjectMembers", "ISACTIVE"), true, QueryConstants.EQUAL));		//No i18n
		sql.setCriteria(crit);
		
		return sql;
	}
	
	/**
	 * Milestones owned by the user inside the projects selected by dc; used to let restricted
	 * users see their own milestones.
	 */
	private SelectQueryImpl getAssocMileStoneSQL(Long userid, DerivedColumn dc) throws Exception {
		SelectQueryImpl sql = new SelectQueryImpl(new Table("MileStoneDetails"));
		sql.addSelectColumn(Column.getColumn("MileStoneDetails", "MILESTONEID"));
		Criteria crit = new Criteria(Column.getColumn("MileStoneDetails", "OWNERID"), userid, QueryConstants.EQUAL);		//No i18n
		crit = crit.and(new Criteria(Column.getColumn("MileStoneDetails", "PROJECTID"), dc, QueryConstants.IN));		//No i18n
		sql.setCriteria(crit);
		
		return sql;
	}
	
	/**
	 * Tasks owned by the user inside the projects selected by dc. The join with TaskDetails is
	 * needed because the owner is stored there while the project link is in TaskToProjects.
	 */
	private SelectQueryImpl getAssocProjectTasksSQL(Long userid, DerivedColumn dc) throws Exception {
		SelectQueryImpl sql = new SelectQueryImpl(new Table("TaskToProjects"));
		sql.addJoin(new Join("TaskToProjects", "TaskDetails", new String[]{"TASKID"}, new String[]{"TASKID"},1));
		sql.addSelectColumn(Column.getColumn("TaskToProjects", "TASKID"));
		Criteria crit = new Criteria(Column.getColumn("TaskDetails", "OWNERID"), userid, QueryConstants.EQUAL);		//No i18n
		crit = crit.and(new Criteria(Column.getColumn("TaskToProjects", "PROJECTID"), dc, QueryConstants.IN));		//No i18n
		sql.setCriteria(crit);
		
		return sql;
	}
	
	/**
	 * Publishes, as request attributes, the project ids the current user may view, those whose
	 * milestones are limited to associated ones, and the original list.
	 */
	public void setProjectsPermissionList(ArrayList projectList,SDRequestWrapper req) throws Exception {
		HashMap map = setProjectsPermissionList(projectList);
		
		ArrayList viewProjectsList = (ArrayList)map.get("ViewAssociatedProjects");	//No i18n
		// The view list is the ViewAssociatedProjects list with the ViewAllProjects list appended.
		// It is built fresh in getRoleToProjectsList, so extending it changes nothing shared.
		viewProjectsList.addAll((ArrayList)map.get("ViewAllProjects"));	//No i18n
		ArrayList viewMileStoneList = (ArrayList)map.get("ViewAssociatedMilestones");	//No i18n
		
		req.setAttribute("Projects_PermittedTo_ViewProjects", viewProjectsList);	//No i18n
		req.setAttribute("Projects_PermittedTo_ViewMilestones", viewMileStoneList);	//No i18n
		req.setAttribute("ProjectsList",projectList); //No i18n
	}
	
	/**
	 * Asks getRoleToProjectsList for the three permissions the list page needs, keyed by
	 * permission name.
	 */
	public HashMap setProjectsPermissionList(ArrayList projectList) throws Exception {
		logger.log(Level.FINE,"setProjectsPermissionList----> {0}",projectList); //No i18n
		
		ArrayList roleList = new ArrayList();
		roleList.add("ViewAssociatedMilestones");	//No i18n
		roleList.add("ViewAssociatedProjects");	//No i18n
		roleList.add("ViewAllProjects");	//No i18n
		
		HashMap map = getRoleToProjectsList(projectList, roleList);
		return map;
	}
	
	/**
	 * Maps each permission name in roleList to the project ids where the current user's role
	 * grants it. Empty or null inputs give an empty map. Example: projects 10 and 11, where the
	 * user has role A on 10 and no role on 11, and the default role D grants ViewAllProjects.
	 * Project 10 is listed under each permission A has. Project 11 falls back to D and is listed
	 * under each permission D has.
	 */
	public HashMap getRoleToProjectsList(ArrayList projectList,ArrayList roleList) throws Exception {
		HashMap returnMap = new HashMap();
		if(projectList == null || projectList.size() <= 0 || roleList == null || roleList.size() <= 0){
			return returnMap;
		}
		
		for(int i=0; i < roleList.size(); i++){
			returnMap.put(roleList.get(i), new ArrayList());
		}
		
		HashMap permissionToRoleMap = new HashMap();
		for(int i=0; i < roleList.size(); i++){
			// Resolved once per permission before the loop, so each project only needs a contains
			// test.
			permissionToRoleMap.put(roleList.get(i), PermissionUtil.getInstance().getRolesWithPermission((String)roleList.get(i)));
		}
		
		
		Long userid = ServiceDeskUtil.getInstance().getUserId();
		Long defaultRole = HdUserAdminUtil.getInstance().getUserDefaultProjectRole(userid);					
		ArrayList allProjectRoles = PermissionUtil.getInstance().getRolesWithPermission("ViewAllProjects");
		// The default role is used as a fallback only when it grants ViewAllProjects. Otherwise
		// unassigned projects match no permission.
		if(!allProjectRoles.contains(defaultRole)){
			defaultRole = null;
		}
		
		// Iteration is over this map's keys, so a project missing from it gets into no list.
		HashMap map = PermissionUtil.getInstance().getUser_ProjectToRoleMap(userid, projectList);
		logger.log(Level.FINE,"map----> {0} projectList----> {1}",new Object[] {map,projectList}); //No i18n
		Iterator itr = map.keySet().iterator();
		while(itr.hasNext()){
			Long projectid = (Long) itr.next();
			Long roleid = (Long) map.get(projectid);
			
			if(roleid == null){
				roleid = defaultRole;
			}
			
			for(int i=0; i < roleList.size(); i++){
				ArrayList temp = (ArrayList)returnMap.get(roleList.get(i));
				if(((ArrayList)permissionToRoleMap.get(roleList.get(i))).contains(roleid)){
					temp.add(projectid);
				}
				
			}
		}
		
		return returnMap;
	}
	
	private Long getRoleAppliedForProject(Long userId, Long projectId) throws Exception{
		return PermissionUtil.getInstance().getUserProjectRole(userId,projectId);
	}
	
	/**
	 * Users whose role on the project grants ViewProject, without its inactive members, turned
	 * into the user map by CommonUtil.
	 */
	public Map getProjectUserList(Long projectID) throws Exception{
			ArrayList roleList = PermissionUtil.getInstance().getRolesWithPermission("ViewProject");//No i18n
			ArrayList usersList = PermissionUtil.getInstance().getProjectMembers(projectID,roleList);
			if(usersList != null) {
				// Removes from the member list and not from the cached inactive list, which stays
				// as it was.
				usersList.removeAll(getInActiveProjectMembers(projectID));
			}
			return CommonUtil.getInstance().getUsertMap(usersList);
		}
	
	/**
	 * Contains only the current user when that user may add projects; otherwise null is passed on
	 * to getUsertMap.
	 */
	public Map getLoggedInUser() throws Exception{
		ArrayList usersList = null;
		if(isUserPermittedTo("AddProject",null,null,null))
		{
			usersList = new ArrayList();
			usersList.add(ServiceDeskUtil.getInstance().getUserId());
		}
		return CommonUtil.getInstance().getUsertMap(usersList);
	}
	
	/**
	 * Finds the project in order of preference: the parent entity id, the parent project of the
	 * milestone entity, then "projectid" from the first entity input map.
	 */
	public Map getMileStoneUserList(SDPAPIForm apiForm) throws Exception{
		Long projectID = null;
		if(apiForm.getParentEntityID() != null) {
			projectID = apiForm.getParentEntityID();
		}
		else if(apiForm.getEntityID() != null) {
			projectID = MileStoneUtil.getInstance().getParentProjectID(apiForm.getEntityID());
		}
		if(projectID == null && apiForm.getEntityInputMap(0) != null) {
			projectID = (Long)apiForm.getEntityInputMap(0).get("projectid");
		}
		return getMileStoneUserList(projectID);
	}
	
	/**
	 * A user limited to associated milestones is offered only themself as owner. Everyone else
	 * sees members whose role grants ViewMileStone. Inactive members are removed either way.
	 */
	public Map getMileStoneUserList(Long projectID) throws Exception{
		ArrayList roleList = PermissionUtil.getInstance().getRolesWithPermission("ViewMileStone");//No i18n
		ArrayList usersList = null;
		// This action reaches the ownership step untouched, so only the role grant and the
		// membership rules decide it.
		if(isUserPermittedTo("ViewAssociatedMilestones",projectID,null,null))
		{
			usersList = new ArrayList();
			usersList.add(ServiceDeskUtil.getInstance().getUserId());
		}
		else
		{
			usersList = PermissionUtil.getInstance().getProjectMembers(projectID,roleList);	
		}
		if(usersList != null) {
			usersList.removeAll(getInActiveProjectMembers(projectID));
		}
		return CommonUtil.getInstance().getUsertMap(usersList);
	}
	
	/**
	 * User ids of inactive members of the project, read from the LRU cache or loaded and cached on
	 * a miss. A null project gets a new empty list that is not cached. The returned list is the
	 * cached instance, so callers only read it.
	 */
	private ArrayList getInActiveProjectMembers(Long projectid) throws Exception{
		if(projectid == null) {
			return new ArrayList();
		}
		ArrayList projectid_InActiveList = (ArrayList)SDCacheUtil.getFromLRUCache("PROJECTID_INACTIVELIST_MAP",projectid);//No i18n
		if(projectid_InActiveList == null) {
			ArrayList tableNames = new ArrayList();
			tableNames.add("ProjectMembers");//No i18n
			projectid_InActiveList = new ArrayList();
			SelectQueryImpl sql = new SelectQueryImpl(new Table("ProjectMembers"));//No i18n
				sql.addSelectColumn(Column.getColumn("ProjectMembers","MEMBERID"));//No i18n
				sql.addSelectColumn(Column.getColumn("ProjectMembers","USERID"));//No i18n
				Criteria crit = new Criteria(Column.getColumn("ProjectMembers","PROJECTID"), projectid, QueryConstants.EQUAL);//No i18n
				crit = crit.and(new Criteria(Column.getColumn("ProjectMembers","ISACTIVE"), false, QueryConstants.EQUAL));//No i18n
				sql.setCriteria(crit);
			
				DataObject dob = DataAccessUtil.getInstance().get(sql);
				Iterator itr = dob.getRows("ProjectMembers");//No i18n
				while(itr.hasNext()){
					Row row = (Row)itr.next();
					projectid_InActiveList.add((Long)row.get("USERID"));//No i18n
				}
				// Registers the ProjectMembers table along with the entry.
				SDCacheUtil.addToLRUCache("PROJECTID_INACTIVELIST_MAP",projectid,projectid_InActiveList,tableNames);
		}
		return projectid_InActiveList;
	}
	
	/**
	 * True when any ProjectMembers row exists for the user, active or not. The range fetches at
	 * most one row, and the answer is cached per user.
	 */
	public Boolean isUserHaveProjectAssociation(Long userid) throws Exception {
		Object h_returnTo = SDCacheUtil.getFromLRUCache("USER_ASSOCIATED_TO_PROJECTS",userid);//No i18n
		if(h_returnTo == null){
			ArrayList tableNames = new ArrayList();
			tableNames.add("ProjectMembers");//No i18n
			SelectQueryImpl sql = new SelectQueryImpl(new Table("ProjectMembers"));
			sql.addSelectColumn(Column.getColumn("ProjectMembers", "MEMBERID"));
			sql.addSelectColumn(Column.getColumn("ProjectMembers", "PROJECTID"));
			Criteria crit = new Criteria(Column.getColumn("ProjectMembers", "USERID"), userid, QueryConstants.EQUAL);
			sql.setCriteria(crit);
			sql.setRange(new Range(0,1));
			DataObject dob= DataAccessUtil.getInstance().get(sql);
			// A result without the table means no rows matched, so this also reads as false.
			if(dob.containsTable("ProjectMembers"))
			{
				Iterator itr = dob.getRows("ProjectMembers");
	        	if(itr.hasNext()){
	             h_returnTo = true;
	        	}else{
	        		h_returnTo = false;
	        	}
	        }else{
	        	h_returnTo = false;
	        }
			SDCacheUtil.addToLRUCache("USER_ASSOCIATED_TO_PROJECTS",userid,h_returnTo,tableNames);
		}
        return (Boolean)h_returnTo;
	}
	
	/**
	 * A user with no default project role and no membership is refused. Otherwise the answer is
	 * whether the Projects module is enabled.
	 */
	public Boolean isUserAllowedToViewProjectsTab() throws Exception{
	   boolean isProjectsEnabled = ServiceDeskUtil.getInstance().isModuleEnabled("Projects");
	   Long userid = ServiceDeskUtil.getInstance().getUserId();
	   Long defaultRole = HdUserAdminUtil.getInstance().getUserDefaultProjectRole(userid);
	   if(defaultRole == null && !isUserHaveProjectAssociation(userid)){
		   return false;
	   }
	   return isProjectsEnabled;
	}
	
	/**
	 * Same rule as above for a given user instead of the current one.
	 */
	public Boolean isUserAllowedToViewProjectsTab(Long userid) throws Exception{
		   boolean isProjectsEnabled = ServiceDeskUtil.getInstance().isModuleEnabled("Projects");
		   Long defaultRole = HdUserAdminUtil.getInstance().getUserDefaultProjectRole(userid);
		   if(defaultRole == null && !isUserHaveProjectAssociation(userid)){
			   return false;
		   }
		   return isProjectsEnabled;
		}
	
	/**
	 * Configuration screens need both the Projects module and the admin role.
	 */
	public boolean isAllowedToViewProjectConfigurations() throws Exception{
		   boolean isProjectsEnabled = ServiceDeskUtil.getInstance().isModuleEnabled("Projects");
		   return isProjectsEnabled && HdServiceDeskUtil.getInstance().isSDAdmin();
	}
	
	/**
	 * Both checks are made without a project, so only the role rules decide them.
	 */
	public Boolean canCreateAndAssociateProject() throws Exception{
		return isUserPermittedTo("AddProject",null,null,null) && isUserPermittedTo("EditProject",null,null,null) ;
	}
	
	/**
	 * Throws the permission-denied exception unless the current user has the TaskConfig role.
	 */
	public void checkTaskConfigPermission() throws Exception{
        if(!ServiceDeskUtil.getInstance().isUserContainsRole("TaskConfig")){//No I18N
        	throw messageUtil.constructSDException("sdp.template.permission.denied");	//No i18n
        }
    }
	
	/**
	 * Throws the same permission-denied exception unless isAllowedToViewProjectConfigurations
	 * passes.
	 */
	public void checkTemplateAdminPermission() throws Exception{
        if(!isAllowedToViewProjectConfigurations()){
        	throw messageUtil.constructSDException("sdp.template.permission.denied");	//No i18n
        }
    }
	 
	 /**
	  * A null id means creation and is checked as AddProject; an existing project is checked as
	  * EditProject on that project.
	  */
	 public boolean canUserAddOrEditProject(Long projectId) throws Exception
	    {
	    	boolean canUserAddOrEditProject = false;
	    	if(projectId == null)
	    	{
	    		canUserAddOrEditProject = isUserPermittedTo("AddProject",null,null,null);//No i18n 
	    	}
	    	else
	    	{
	    		canUserAddOrEditProject = isUserPermittedTo("EditProject",projectId,null,null); //No i18n
	    	}
	    	return canUserAddOrEditProject;
	    }
	 
	 /**
	  * Runs a query on every call for the projects where the logged-in user from SDPAPIUtil is
	  * inactive. It builds PROJECTID NOT IN those ids on baseTableName and ANDs that with crit
	  * when crit is non-null. It always uses the logged-in user, not a user passed in.
	  */
	 public Criteria addInactiveMemberCriteria(Criteria crit,String baseTableName) throws Exception {
		    SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("ProjectMembers"));
		 	sql.addSelectColumn(Column.getColumn("ProjectMembers", "MEMBERID"));//No i18n
		 	sql.addSelectColumn(Column.getColumn("ProjectMembers", "PROJECTID"));//No i18n
			Criteria criteria = new Criteria(Column.getColumn("ProjectMembers", "USERID"),SDPAPIUtil.getLoggedInUser(), QueryConstants.EQUAL);
			criteria = criteria.and(new Criteria(Column.getColumn("ProjectMembers","ISACTIVE") ,false, QueryConstants.EQUAL));
			sql.setCriteria(criteria);
			DataObject dObj =  DataAccessUtil.getInstance().get(sql);
			List<Object> inActiveProjects = new ArrayList<Object>();
			if(!dObj.isEmpty()) {
				Iterator iterator = dObj.getRows("ProjectMembers");
				while(iterator.hasNext()) {
					Row currentRow = (Row)iterator.next();
					inActiveProjects.add(currentRow.get("PROJECTID"));//No i18n
				}
			}
			criteria = new Criteria(Column.getColumn(baseTableName, "PROJECTID"), inActiveProjects.toArray(), QueryConstants.NOT_IN);
			if(crit != null) {
				criteria = crit.and(criteria);
			}
			return criteria;
		}
	 
	 /**
	  * For a milestone, loads its row and checks ViewMileStone with the project and owner from
	  * that row. A missing milestone or any other module name gives false.
	  */
	 public Boolean canUserViewProjectOrMilestone(String module,Long moduleId) throws Exception{
			Boolean isPermitted = false;
			if(module.equals("milestone")) { //No i18n
				DataObject dob = DataAccessUtil.getInstance().get("MileStoneDetails", new Criteria(Column.getColumn("MileStoneDetails", "MILESTONEID"), moduleId, QueryConstants.EQUAL));
				if(dob.containsTable("MileStoneDetails")) {
					Row r = dob.getFirstRow("MileStoneDetails");
					isPermitted = getInstance().isUserPermittedTo("ViewMileStone", r.getLong("PROJECTID"), r.getLong("OWNERID"), null); //No i18n						
					}
				}
			else if(module.equals("project")) { //No i18n
				isPermitted = getInstance().isUserPermittedTo("ViewProject", moduleId, null, null); //No i18n										
				}
			return isPermitted;				
			}

	 	/**
	 	 * Builds a TASKID IN criteria on the "taskdet" alias. The sub-query selects tasks of
	 	 * projects where the current user's role grants the action. For the "miletotaskdet" base
	 	 * table, MileStoneDetails is joined, and for ViewMileStone the user must own the
	 	 * milestone.
	 	 */
	 	public Criteria getViewCriteriaForReports(String action, String basetable) throws Exception {
			Long userId = HdServiceDeskUtil.getInstance().getUserId();
			ArrayList roleList = PermissionUtil.getInstance().getRolesWithPermission(action);
			SelectQuery mainQuery = new SelectQueryImpl(Table.getTable("ProjectMembers")); //No i18n
			mainQuery.addJoin(new Join("ProjectMembers", "TaskToProjects", new String[] { "PROJECTID" }, new String[] { "PROJECTID" }, 1)); //No i18n
			mainQuery.addSelectColumn(new Column("TaskToProjects", "TASKID")); //No i18n
			if(basetable.equals("miletotaskdet")) { //No i18n
				mainQuery.addJoin(new Join("ProjectMembers", "MileStoneDetails", new String[] { "PROJECTID" }, new String[] { "PROJECTID" }, 1)); //No i18n
				if(action.equals("ViewMileStone")) { //No i18n
					mainQuery.setCriteria(new Criteria(Column.getColumn("MileStoneDetails", "OWNERID"), userId, QueryConstants.EQUAL)); //No i18n
				}
			}
			Criteria membCrit = new Criteria(Column.getColumn("ProjectMembers", "USERID"), userId, QueryConstants.EQUAL); //No i18n
			// Keeps the milestone-owner condition set above, when there is one, and adds the
			// member condition to it.
			Criteria userCrit = mainQuery.getCriteria() != null ? mainQuery.getCriteria().and(membCrit) : membCrit;
			mainQuery.setCriteria(userCrit.and(new Criteria(Column.getColumn("ProjectMembers", "PROJECTROLEID"), roleList.toArray(), QueryConstants.IN)));
			DerivedColumn ddt = new DerivedColumn("basecolumn", mainQuery);
			Criteria mainCrit = new Criteria(Column.getColumn("taskdet", "TASKID"), ddt, QueryConstants.IN); //No i18n
			if(!action.equals("ViewMileStone")){ //No i18n
				// For users who pass ViewAllProjects, the OR below also brings in tasks outside
				// every project the user is a member of.
				if(getInstance().isUserPermittedTo(userId, "ViewAllProjects", null, null, null)) { //No i18n
					SelectQuery memberQuery = new SelectQueryImpl(Table.getTable("ProjectMembers")); //No i18n
					memberQuery.addJoin(new Join("ProjectMembers", "TaskToProjects", new String[] { "PROJECTID" }, new String[] { "PROJECTID" }, 1)); //No i18n
					memberQuery.addSelectColumn(new Column("TaskToProjects", "TASKID")); //No i18n
					memberQuery.setCriteria(new Criteria(Column.getColumn("ProjectMembers", "USERID"), userId, QueryConstants.EQUAL)); //No i18n
					DerivedColumn ddt1 = new DerivedColumn("basecolumn1", memberQuery);
					mainCrit = mainCrit.or(new Criteria(Column.getColumn("taskdet", "TASKID"), ddt1, QueryConstants.NOT_IN)); //No i18n
				}
			}
			return mainCrit;
		}
	 	
	 	/**
	 	 * True when the default project role grants ViewProject, or when any membership row for
	 	 * the user has such a role. A null id means the current user. An exception is logged and
	 	 * yields false, since true is only ever set by a step that finished.
	 	 */
	 	public boolean canUserViewAnyProject(Long userID){
	 		boolean isAuthorized = false;
	 		try{
	 			if(userID == null){
	 				userID = ServiceDeskUtil.getInstance().getUserId();
				}
				ArrayList roles = PermissionUtil.getInstance().getRolesWithPermission("ViewProject");
				isAuthorized = roles.contains(HdUserAdminUtil.getInstance().getUserDefaultProjectRole(userID));
				
				if(!isAuthorized){
					SelectQuery sql = new SelectQueryImpl(Table.getTable("ProjectMembers")); //No i18n
					sql.addSelectColumn(Column.getColumn("ProjectMembers", "MEMBERID"));//No i18n
					sql.setCriteria(new Criteria(Column.getColumn("ProjectMembers", "USERID"), userID, QueryConstants.EQUAL).and(new Criteria(Column.getColumn("ProjectMembers", "PROJECTROLEID"), roles.toArray(), QueryConstants.IN)));//No i18n
					isAuthorized = DataAccessUtil.getInstance().get(sql).containsTable("ProjectMembers");//No i18n
				}
	 		}
	 		catch(Exception e){
	 			logger.log(Level.SEVERE,"Exception ",e);
	 		}
			 return isAuthorized;
	 	}
}
