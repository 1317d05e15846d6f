/*
 * Serves the REST handler for tasks that belong to projects and milestones. The authorization
 * check first blocks adding or updating comments, uploads and worklogs when the task or its parent
 * is closed and the project's setting forbids this. It then turns the client's operation into a
 * project permission action, weighed against the milestone owner and the task owner. The handler
 * also limits task queries to the project or milestone in the path and narrows the owner lookup
 * values. It rebuilds navigation from the task's own path, and builds list filters as plain task
 * filters.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.calvodex.sdpod.v3api.utils.TaskUtil;
import com.calvodex.sdpod.v3api.utils.project.ProjectUtil;
import com.calvodex.sdpod.v3api.utils.project.projectsettings.ProjectSettingOptions;
import com.calvodex.sdpod.v3api.utils.project.projectsettings.ProjectSettingsUtil;
import com.calvodex.servicedesk.common.util.PermissionUtil;
import com.calvodex.servicedesk.project.util.ProjectPermissionUtil;
import com.calvodex.servicedesk.tasks.TaskClosingRulesUtil;
import com.calvodex.servicedesk.v3api.utils.APICodes;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class ProjectTaskHandler extends TaskHandler {

    public ProjectTaskHandler(Entity entity) {
        super(entity);
    }

    /**
     * Runs in two stages. The closed-status stage applies only when a project id resolves, the
     * request is an add or update, the target is a comment, an upload or a base worklog with no
     * convenience operation, and OPERATIONS_ON_CLOSED_STATUS is off for the project. That stage
     * throws rather than returning false.
     */
    @Override
    public boolean isAuthorized(AuthInfo apiAuthInfo, JSONArray definedRoles, EntityBeanObject eob, APIRequest apiRequest) throws Exception {
        String convOp = apiRequest.convenienceOperationName;
        boolean isEntityAddOrUpdate = apiRequest.operation.equals(EntityOperation.ADD) || apiRequest.operation.equals(EntityOperation.UPDATE);
        // Worklogs count here only as plain entity calls, because a convenience operation name
        // excludes them, while uploads count only through that name.
        boolean isEntityList = Entity.getByName("comment").equals(apiRequest.entity) || ("upload".equals(convOp)) ||
                (convOp == null && Entity.getByName("base_worklog").equals(apiRequest.entity)) ;
        Long projectId = ProjectSettingsUtil.getProjectIdForSettings(apiRequest);
        // The task's own status is checked before the parent, so a closed task reports the task
        // error even if its parent is closed too.
        if(projectId!=null && isEntityAddOrUpdate && isEntityList && !ProjectSettingsUtil.isProjectSettingOn(projectId, ProjectSettingOptions.OPERATIONS_ON_CLOSED_STATUS)) {
            if(eob!= null){
                JSONObject statusObj = eob.getJSONObject("status");
                if(statusObj!=null) {
                    // The status id comes from the bean's status object and is judged completed by
                    // the task closing rules.
                    boolean taskCompleted  = TaskClosingRulesUtil.getInstance().isCompletedTask(statusObj.getLong("id"));
                    if(taskCompleted){
                        throw new SDPAPIException("project.validation.onclose.error", APICodes.CodeEnum.OPERATIONS_ON_CLOSED_STATUS.getCode());
                    }
                }
            }
            // The error message carries the parentName transient value and names the status field.
            if(apiRequest.navigationInfo!=null && ProjectSettingsUtil.isParentEntityClosed(apiRequest)){
                String parentName = (String) apiRequest.getTransientValue("parentName");
                throw new SDPAPIException("project.validation.onclose.parent.error", parentName,
                        APICodes.CodeEnum.OPERATIONS_ON_CLOSED_STATUS.getCode(),"status");
            }
        }
     if (apiRequest.requestPolicy.fromClient && !apiRequest.requestPolicy.isImport && !apiRequest.requestPolicy.skipAuthorization) {
            // The details map gives the owner, parent, operation and navigation used below, and is
            // kept on the request as taskdetailsmap.
            HashMap<String, Object> map = TaskUtil.getInstance().setDetailsForAuthorization(apiRequest,apiAuthInfo,entity,eob);
            apiRequest.setTransientValue("taskdetailsmap", map);
            Long taskOwner = map.get("ownerId")!=null?(Long) map.get("ownerId") : null;
            String parentName = (String)map.get("parentName");
            Long parentId = (Long)map.get("parentId");
            EntityOperation operation = (EntityOperation) map.get("operation");
            NavigationInfo navigationInfo = (NavigationInfo) map.get("navigationInfo");
            // A milestones path that resolves no project id is refused with code 4007.
            if(projectId == null && apiRequest.firstTokenInPath.equals("milestones")){
                throw new SDPAPIException(4007);
           }

         Long milestoneOwnerId = null;

          // The milestone owner is set only under a milestone parent. Writes read it from the
          // parent bean's owner object, giving null when that object is absent. Reads query
          // MileStoneDetails by the parent id.
          if("milestone".equals(parentName)){
              if (operation != EntityOperation.GET) {

                  milestoneOwnerId = navigationInfo.getParentBean().optJSONObject("owner") != null ? navigationInfo.getParentBean().getJSONObject("owner").getLong("id") : null;
              }
              else {
                  SelectQuery milOwnerQuery = new SelectQueryImpl(Table.getTable("MileStoneDetails"));
                  milOwnerQuery.addSelectColumn(Column.getColumn("MileStoneDetails", "MILESTONEID"));
                  milOwnerQuery.addSelectColumn(Column.getColumn("MileStoneDetails", "OWNERID"));
                  milOwnerQuery.setCriteria(new Criteria(Column.getColumn("MileStoneDetails", "MILESTONEID"), parentId, 0));
                  DataObject milOwnerObj = DataAccessUtil.getInstance().get(milOwnerQuery);
                  milestoneOwnerId = (Long) milOwnerObj.getFirstValue("MileStoneDetails", "OWNERID");
              }
          }
              String action = null;
              // True for a task list request: the entity descends from base_task and no single
              // entity id is given.
              boolean isGetList = apiRequest.entity.isDescendantOf(Entity.getByName("base_task")) && apiRequest.entityId == null;
              if ("allowed_values".equals(apiRequest.convenienceOperationName)
                      && "resource_mgmt".equals(apiRequest.inputData.getContextParam())
                      && Arrays.asList("status", "priority", "type").contains(apiRequest.navigationInfo.getRefField().getName())) {
                  // Resource management lookups of status, priority and type only need project view permission
                  return ProjectPermissionUtil.getInstance().isUserPermittedTo("ViewProject", projectId, null, null);
              }
              // Any exception raised while checking permissions makes the request unauthorized
              // rather than failing it.
              try {
                  switch (operation) {
                      case GET:
                          // List access starts from membership, meaning the user has a project
                          // role. Under a milestone, ViewAssociatedMilestones admits the milestone
                          // owner or a member with at least one assigned task there.
                          // ViewAssociatedTasks admits only such a member. For example, a member
                          // who holds ViewAssociatedMilestones, does not own the milestone and has
                          // 0 assigned tasks gets false.
                          if (isGetList) {
                              Object projectRoles = PermissionUtil.getInstance().getUserProjectRole(apiRequest.userId, projectId);
                              boolean isActiveMemberInProject;
                              isActiveMemberInProject = projectRoles != null;
                              if(parentName.equals("milestone")){
                                  if(ProjectPermissionUtil.getInstance().isUserPermittedTo("ViewAssociatedMilestones", projectId, null, null)){
                                      return apiRequest.userId.equals(milestoneOwnerId) || (isActiveMemberInProject && ProjectUtil.getInstance().getCountOfAssignedTasks(parentId, apiRequest.userId) > 0);
                                  }
                                  else if (ProjectPermissionUtil.getInstance().isUserPermittedTo("ViewAssociatedTasks", projectId, null, null)) {
                                      return isActiveMemberInProject && ProjectUtil.getInstance().getCountOfAssignedTasks(parentId, apiRequest.userId) > 0;
                                  }
                              }
                              // Also reached under a milestone when the user holds neither
                              // associated permission, so plain membership decides.
                              return isActiveMemberInProject;
                          }
                          // A single-task GET is checked as ViewProjectTask.
                          action = "ViewProjectTask";
                          break;
                      case ADD:
                          action = "AddProjectTask";
                          break;
                      case UPDATE:
                          action = "EditProjectTask";
                          break;
                      case DELETE:
                          action = "DeleteProjectTask";
                          break;
                  }
                  // The milestone owner is null unless the parent is a milestone. The task owner
                  // is null when the map has no ownerId.
                  return ProjectPermissionUtil.getInstance().isUserPermittedTo(action, projectId, milestoneOwnerId, taskOwner);

              } catch (Exception e) {
                  return false;
              }
          }
        // Reached for imports, server-side requests and requests marked to skip authorization,
        // where only the closed-status rule applies.
        return true;
    }

    /**
     * Tag values keep the superclass rules, owner and marked_owner get project task owner
     * criteria, and every other field returns the given criteria unchanged.
     */
    @Override
    protected Criteria modifyCriteriaForReferEntityAllowedValues(Criteria cri, Entity referEnt, Long referringEntityId, Field referringField, Object referEntData, Object currentValueInDB, ArrayList<Join> joins, APIRequest apiRequest) throws Exception {
        String fieldName = referringField.getName();
        if ("tags".equals(fieldName)) {
            return super.modifyCriteriaForReferEntityAllowedValues(cri, referEnt, referringEntityId, referringField, referEntData, currentValueInDB, joins, apiRequest);
        }
        // Array input uses only its first object. Null input gives null.
        JSONObject referEntJSON = referEntData != null ? (referEntData instanceof JSONArray) ? ((JSONArray) referEntData).getJSONObject(0) : (JSONObject) referEntData : null;
         NavigationInfo navigationInfo = apiRequest.navigationInfo;
        String parentEntity;
        // Convenience operations nested under a grandparent take the grandparent's parent entity
        // name, so owner values follow the outer container.
        if(apiRequest.convenienceOperationName !=null &&  navigationInfo.getGrandParentInfo()!=null)
            parentEntity =  navigationInfo.getGrandParentInfo().getParentEntity().getName();
        else
            parentEntity =  navigationInfo.getParentEntity().getName();
        if ("owner".equals(fieldName) || "marked_owner".equals(fieldName)) {
            return TaskUtil.getInstance().getCriteriaForProjectTaskOwnerAllowedValues(apiRequest, referEntJSON, navigationInfo, parentEntity);
        }
        return cri;
    }


    /**
     * Tasks are matched by MODULE equal to the parent name. Under a milestone, the project id
     * comes from the grandparent and the milestone id from the parent. Otherwise milestone-module
     * tasks are also admitted, so /projects/5/tasks covers tasks of project 5 and of its
     * milestones. The project scope criteria are then ANDed on.
     */
    @Override
    public void applyScopingRulesForSelectQuery(SelectQuery query, APIRequest apiRequest) throws Exception {
        try {
            Long milestoneId = null;
            NavigationInfo navigationInfo = apiRequest.navigationInfo;
            String parentName = navigationInfo.getParentEntity().getName();
            Long projectId = navigationInfo.getParentId();
            Criteria criteria = new Criteria(Column.getColumn("TaskDetails", "MODULE"), parentName, 0);
            if ("milestone".equals(parentName)){
                projectId = navigationInfo.getGrandParentInfo().getParentId();
                milestoneId = navigationInfo.getParentId();
            }
            else
                criteria = criteria.or(new Criteria(Column.getColumn("TaskDetails", "MODULE"), "milestone", 0));
            criteria = criteria.and(ProjectPermissionUtil.getInstance().getProjectScopeCriteria("tasks", "TaskToProjects", projectId, milestoneId));
            query.setCriteria(criteria);
        } catch (Exception e) {
            // The trace is printed, then the same exception is rethrown to the caller.
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * For an existing task, its full path is looked up. If the request path does not start with
     * it, navigation is rebuilt from that path, so a task reached by another route is handled
     * under its real parent.
     */
    @Override
    public NavigationInfo modifyNavigationInfo(Long entityId, NavigationInfo info) throws Exception {
        APIRequest apiRequest = APIContext.getAPIRequest();
        if(entityId!= null && apiRequest.reqPath != null){
            String reqPath = TaskUtil.getInstance().getFullPath("task", entityId);
            if(!apiRequest.reqPath.startsWith(reqPath)) {
                return APIFrameworkUtil.getNavigationInfo(reqPath);
            }
        }
        else if(apiRequest.operation.equals(EntityOperation.ADD)){
                // An add without a grandparent whose bean names a milestone gets a milestone
                // layer, linked through its tasks field, placed over the given navigation.
                NavigationInfo grandParent = info.getGrandParentInfo();
                EntityBeanObject currentBeanObject= apiRequest.inputData.getCurrentBeanObject();
                if(grandParent == null && !currentBeanObject.isNull("milestone")){
                    Entity parentEntity = Entity.getByName("milestone");
                    Field childField= EntityFields.getFieldByName(parentEntity,"tasks");
                   return new NavigationInfo(parentEntity,currentBeanObject.getJSONObject("milestone").getLong("id"),childField, info);
                }
            }
        return super.modifyNavigationInfo(entityId, info);
    }

    /**
     * The base filter is always built for the task module. Group criteria are then removed using
     * the caller's module.
     */
    @Override
    protected Object getCriteriaForFilter(JSONObject filterBy , String module) throws SDPAPIException {
        Object critObj = super.getCriteriaForFilter(filterBy,"task");
       return TaskUtil.getInstance().removeGroupCritInFilter(critObj,module);
    }

}
