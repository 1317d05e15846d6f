/*
 * Serves task dependencies listed under a parent, which is either a task or a module record such
 * as a project, milestone, release, change or custom-module instance. isAuthorized lets task-level
 * parents only read, and gates writes at module level through release-stage or task-scope edit
 * checks. convertToDO fires the child task's trigger when an added link joins a completed parent
 * to a pending child with no other unfinished parent. propagateHistoryToParent writes one history
 * entry on each linked task. The add path in both reads the "parent_task" and "child_task"
 * transient values on the request, so those must be set before either runs.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.tasks.TaskScopeUtils;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.TaskBean;
import com.calvodex.sdpod.v3api.bean.TaskDependencyBean;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.APIHandler;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.calvodex.sdpod.v3api.utils.EntityBeanUtil;
import com.calvodex.sdpod.v3api.utils.TaskDependencyUtil;
import com.calvodex.sdpod.v3api.utils.TaskUtil;
import com.calvodex.servicedesk.project.util.MileStoneUtil;
import com.calvodex.servicedesk.release.utils.ReleaseAuthUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class TaskDependencyHandler extends DefaultEntityHandler {

    /**
     * Keys for the two ends of a link inside a TaskDependencyBean, used to read the parent and
     * child task beans.
     */
    private static final String PARENT_TASK = "parent_task";
    private static final String CHILD_TASK = "child_task";

    public TaskDependencyHandler(Entity entity) {
        super(entity);
    }

    @Override
    public boolean isAuthorized(AuthInfo info, JSONArray definedRoles, EntityBeanObject eob, APIRequest apiRequest) throws Exception {
        // If authorisation is skipped, return true
        if (apiRequest.requestPolicy.skipAuthorization || apiRequest.requestPolicy.skipBasicValidation) {
            return true;
        }
        // The parent in the URL decides which branch applies: a task, or a module record that owns
        // tasks.
        NavigationInfo navigationInfo = info.parentInfo;
        if(navigationInfo.getParentEntity().isDescendantOf(Entity.getByName("base_task"))) {
            // Under a task, only GET can pass, and only if the inherited check also passes, so
            // ADD, DELETE and UPDATE on a task's dependencies return false here.
            return (info.originalEntityOperation.equals(EntityOperation.GET) && super.isAuthorized(info, definedRoles, eob, apiRequest));
        } else {
            Entity taskEntity = TaskUtil.getTaskEntity(navigationInfo.getParentEntity());
            TaskHandler taskHandler = (TaskHandler) taskEntity.getHandlerInstance();
            // Each ADD and DELETE branch returns, so control never falls through into the GET
            // case.
            switch (info.originalEntityOperation) {
                case ADD:
                case DELETE:
                    if ("releases".equals(apiRequest.firstTokenInPath)) {
                        // Release paths must send "stage": {"id": ...} in the input; org.json
                        // throws JSONException if the key is absent or not an object.
                        Long stageId = apiRequest.inputData.getInputJSON().getJSONObject("stage").getLong("id");
                        EntityBeanObject releaseBean = EntityBeanUtil.getTempObject(Entity.getByName("release"), navigationInfo.getParentId());
                        return ReleaseAuthUtil.getInstance().canEditStage(releaseBean, stageId,
                                ServiceDeskUtil.getInstance().getUserId());
                    } else {
                        // projectId starts as the parent id; for a milestone the project is the
                        // grandparent, and the milestone owner is passed as the owner.
                        Long projectId = navigationInfo.getParentId();
                        Long ownerId = null;
                        if ("milestone".equals(navigationInfo.getParentEntity().getName())) {
                            projectId = navigationInfo.getGrandParentInfo().getParentId();
                            ownerId = MileStoneUtil.getInstance().getMilestoneOwner(navigationInfo.getParentId());
                        }
                        return TaskScopeUtils.getInstance().isAllowedToEditTask(navigationInfo.getParentEntity().getName(), navigationInfo.getParentId(), null,
                                ownerId, projectId);
                    }
                case GET:
                    AuthInfo taskAuthInfo = APIFrameworkUtil.getAuthInfoForCustomOperation(taskEntity, EntityOperation.GET, apiRequest.navigationInfo, null,
                            info.isGetList);
                    // A list GET has no single dependency bean, so access to the parent's task
                    // list is checked once.
                    if (info.isGetList) {
                        //GET is at task or other module( request) level, eob is null. no need to check the access for the task id for each task dependency, the parent level access implies child access.
                        return taskHandler.isAuthorized(taskAuthInfo, definedRoles, null, apiRequest);
                    } else {
                        //GET task/tasks/1/task_dependencies/1, here parent access or child access should be there for success. eob is not null. check the access for both the parent and child task.
                        TaskDependencyBean taskDependencyBean = (TaskDependencyBean)eob;
                        TaskBean parentTaskBean = (TaskBean) taskDependencyBean.getEntityBeanObject(PARENT_TASK);
                        TaskBean childTaskBean = (TaskBean) taskDependencyBean.getEntityBeanObject(CHILD_TASK);
                        //get the parent task and check permission. if not, get the child task and check permission.
                        return (taskHandler.isAuthorized(taskAuthInfo, definedRoles, parentTaskBean, apiRequest)
                            || taskHandler.isAuthorized(taskAuthInfo, definedRoles, childTaskBean, apiRequest));
                    }
                default:
                    // UPDATE and any other operation at module level is refused.
                    return false;
            }
        }
    }

    @Override
    protected DataObject convertToDO(APIRequest apiRequest) throws Exception {
        TaskBean parentTask = (TaskBean) apiRequest.getTransientValue("parent_task");
        TaskBean childTask = (TaskBean) apiRequest.getTransientValue("child_task");
        // Only a link from a completed parent to a pending child can release the child; every
        // other pair goes straight to the base conversion.
        if (parentTask.isCompleted() && childTask.isPending()) {
            //add transition to child task.
            if (!TaskDependencyUtil.getInstance().hasUnCompletedParentTask(childTask.getId(), false)) {
                Entity taskEntity = TaskUtil.getTaskEntity(apiRequest.navigationInfo.getParentEntity());
                // Rebuilds the child's trigger path from the current path, e.g.
                // "/projects/5/task_dependencies" with child 9 gives
                // "/projects/5/tasks/9/_trigger"; reqPath must contain "task_dependencies" or
                // substring throws.
                String reqPath = apiRequest.reqPath.substring(0, apiRequest.reqPath.indexOf("task_dependencies")) + "tasks/"+ childTask.getId()+ "/_trigger";
                SDPAPIUtil.invokeConvenienceOperation(taskEntity.getName(), childTask.getId(), reqPath, EntityOperation.UPDATE, null, apiRequest.userId,
                        null, null, true, false, false, true,
                        null, false);
            }
        }
        // The trigger runs before the dependency row is built by the base conversion.
        return super.convertToDO(apiRequest);
    }

    @Override
    protected void propagateHistoryToParent(Object id, String operation, String desc, DataObject childDO, NavigationInfo info, List<FieldDiff> historyDiffValues, EntityBeanObject partialObj, Map<String, Long> entityIDMap, JSONObject additionalInfo) throws Exception {
        // Records this dependency's id under its own entity name so the history calls can resolve
        // it.
        entityIDMap.put(entity.getName(), (Long) id);
        APIHandler handler;
        // History goes through the project handler when a project id is already in the map,
        // otherwise through the task handler.
        if (entityIDMap.containsKey("project")) {
            handler = Entity.getByName("project").getHandlerInstance();
        } else {
            handler = Entity.getByName("task").getHandlerInstance();
        }
        String parentOperation;
        String childOperation;
        if(operation.equals("add")) {
            parentOperation = "ADD_Parent_"+info.getParentEntity().getName()+"TaskDependency";
            childOperation = "ADD_Child_"+info.getParentEntity().getName()+"TaskDependency";
            // Custom-module parents ("cm_" prefix) use generic names such as
            // "task_dependency_parent_add" instead of the entity-specific ones.
            if(info.getParentEntity().getName().startsWith("cm_")) {
                parentOperation = "task_dependency_parent_"+ operation;
                childOperation = "task_dependency_child_"+ operation;
            }
            if (handler instanceof DefaultEntityHandler) {
                TaskBean parentTask = (TaskBean) (APIContext.getAPIRequest().getTransientValue("parent_task"));
                TaskBean childTask = (TaskBean) (APIContext.getAPIRequest().getTransientValue("child_task"));
                // The "task" key is overwritten before each call: first the parent task's history
                // is written with the child as the related bean, then the child's with the parent.
                entityIDMap.put("task", parentTask.getId());
                ((DefaultEntityHandler) handler).addHistoryForChildOperation(info.getParentId(), entity, parentOperation, desc, childTask, childDO, entityIDMap);
                entityIDMap.put("task", childTask.getId());
                ((DefaultEntityHandler) handler).addHistoryForChildOperation(info.getParentId(), entity, childOperation, desc, parentTask, childDO, entityIDMap);
            }
            return;
        } else if(operation.equals("delete")) {
            parentOperation = "DELETE_Parent_"+info.getParentEntity().getName()+"TaskDependency";
            childOperation = "DELETE_Child_"+info.getParentEntity().getName()+"TaskDependency";
            if(info.getParentEntity().getName().startsWith("cm_")) {
                parentOperation = "task_dependency_parent_"+ operation;
                childOperation = "task_dependency_child_"+ operation;
            }
            if (handler instanceof DefaultEntityHandler) {
                // On delete the two tasks come from the old bean held in authInfo, not from
                // transient values. Operations other than add and delete record nothing.
                TaskDependencyBean dependencyBean = (TaskDependencyBean)APIContext.getAPIRequest().authInfo.oldBean;
                entityIDMap.put("task", dependencyBean.getParentTaskId());
                ((DefaultEntityHandler) handler).addHistoryForChildOperation(info.getParentId(), entity, parentOperation, desc, dependencyBean.getEntityBeanObject("parent_task"), childDO, entityIDMap);
                entityIDMap.put("task", dependencyBean.getChildTaskId());
                ((DefaultEntityHandler) handler).addHistoryForChildOperation(info.getParentId(), entity, childOperation, desc, dependencyBean.getEntityBeanObject("child_task"), childDO, entityIDMap);
            }
            return;
        }
    }

    @Override
    public void applyScopingRulesForSelectQuery(SelectQuery query, APIRequest apiRequest) throws Exception {
        NavigationInfo navInfo = APIContext.getNavigationInfo();
        // Without navigation info the query is left unscoped.
        if (navInfo == null) {
            return;
        }
        Entity parentEntity = navInfo.getParentEntity();
        Long parentID = navInfo.getParentId();
        if(parentEntity.isDescendantOf(Entity.getByName("base_task"))) {
            //getting dependencies where the task is either the child or the parent
            Criteria crit = new Criteria(new Column("Task_Dependencies", "CHILD_TASKID"), parentID, 0);
            crit = crit.or(new Criteria(new Column("Task_Dependencies", "TASKID"), parentID, 0));
            query.setCriteria(crit);
            return;
        } else {
            Entity taskEntity = TaskUtil.getTaskEntity(parentEntity);
            Field relationshipField = EntityFields.getRelationshipField(taskEntity, parentEntity);
            // A fixed module with no relationship field to its task entity cannot own dependencies
            // and is rejected with 4004.
            if (relationshipField == null && !parentEntity.isDynamicEntity()) {
                //not related with task
                throw new SDPAPIException(4004);
            }
            // Custom-module instances link tasks through the table behind their "tasks" field,
            // keyed by INSTANCE_ID_P_REF and TASKID_C_REF.
            if (parentEntity.isDynamicEntity()) {
                String cm_task_table = EntityFields.getFieldByName(parentEntity, "tasks").getTableName();
                query.setCriteria(new Criteria(Column.getColumn(cm_task_table, "INSTANCE_ID_P_REF"), parentID, 0));
                query.addJoin(new Join("Task_Dependencies", cm_task_table, new String[]{"TASKID"}, new String[]{"TASKID_C_REF"}, 1));
            } else {
                // Fixed modules filter their task-mapping table by the parent id and join it to
                // Task_Dependencies on TASKID.
                query.setCriteria(new Criteria(Column.getColumn(relationshipField.getTableName(), relationshipField.getColumnName()), parentID, 0));
                query.addJoin(new Join("Task_Dependencies", relationshipField.getTableName(), new String[]{"TASKID"}, new String[]{"TASKID"}, 1));
            }
            // 		/releases/71002/stages/70013/task_dependencies
            if ("releases".equals(apiRequest.firstTokenInPath) || "changes".equals(apiRequest.firstTokenInPath)) {
                Long stageId = apiRequest.inputData.getInputJSON().getJSONObject("stage").getLong("id");
                Criteria stageCrit = new Criteria(Column.getColumn(relationshipField.getTableName(), "STAGEID"), stageId, 0);
                query.setCriteria(query.getCriteria().and(stageCrit));
            }
        }
    }

    /**
     * Returns no relationship criteria; parent filtering is done in
     * applyScopingRulesForSelectQuery.
     */
    protected Criteria getCriteriaForRelationship(SelectQuery sq, Entity referringEntity, Long referringEntityId, Field referringField) throws SDPAPIException {
        return null;
    }

}
