/*
 * Decides who may read, add, change or remove tasks attached to a request, and adds request fields
 * to a task's metainfo for web clients. Non-client calls, imports and skipped policies pass at
 * once. Otherwise TaskUtil gathers the owner, group, navigation info, parent id and operation into
 * a map that the rules read. Requesters pass only for reads allowed by the request's task
 * visibility. Technicians are checked per operation against view access to the request, task
 * assignment, task roles and whether the request is closed.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.servicedesk.tasks.TaskScopeUtils;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.StatusBean;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.utils.TaskReqUtil;
import com.calvodex.sdpod.v3api.utils.TaskUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class RequestTaskHandler extends TaskHandler {
	public RequestTaskHandler(Entity entity) {
		super(entity);
	}

	@Override
    public boolean isAuthorized(AuthInfo authInfo, JSONArray definedRoles, EntityBeanObject eob, APIRequest apiRequest) throws Exception {
        // Calls not marked as coming from a client, imports and skipped policies bypass every
        // check below.
        if (!apiRequest.requestPolicy.fromClient || apiRequest.requestPolicy.isImport || apiRequest.requestPolicy.skipAuthorization) {
            return true;
        }
        
        HashMap<String ,Object> map = TaskUtil.getInstance().setDetailsForAuthorization(apiRequest,authInfo,entity,eob);
        // Owner and group become null when absent from the map, while parentId and operation are
        // read from it without a null guard.
        Long taskOwner = map.get("ownerId")!=null?(Long) map.get("ownerId"):null;
        Long taskGroup = map.get("groupId")!=null?(Long) map.get("groupId"):null;
        NavigationInfo navigationInfo = (NavigationInfo) map.get("navigationInfo");
        Long parentId = (Long)map.get("parentId");
        EntityOperation operation = (EntityOperation)map.get("operation");
            // For requesters, the links or metainfo GET needs only the request's task visibility;
            // any other call also needs authInfo to mark a list GET.
            if (!ServiceDeskUtil.getInstance().isTechnician()) {
                if (("_links".equals(apiRequest.convenienceOperationName)
                        || "metainfo".equals(apiRequest.convenienceOperationName)) && EntityOperation.GET.equals(operation)) {

                    return TaskScopeUtils.getInstance().canRequesterViewTasks(navigationInfo.getEntityIdInPath("request"));
                }
                return authInfo != null && authInfo.isGetList && TaskScopeUtils.getInstance().canRequesterViewTasks(navigationInfo.getEntityIdInPath("request"));
            } else {
                boolean permission = false;
                // Technicians start from false, so any operation not listed in the switch is
                // denied.
                switch (operation) {
                    case GET:
                        // Reading needs either view access to the parent request or assignment of
                        // the task to the caller or their group.
                        permission = userAllowedToViewEntity(parentId)
                                || isTechOrGroupAssigned(apiRequest.userId, taskOwner, taskGroup);

                        break;
                    case ADD:
                        permission = ServiceDeskUtil.getInstance().isUserContainsRole("AddingRequestTasks")
                                && userAllowedToViewEntity(parentId);

                        break;
                    // Updating accepts either the AddingRequestTasks role with view access or
                    // assignment, but a closed request additionally needs EditClosedRequest. For
                    // example, an assigned technician without the role can update a task on an
                    // open request, but on a closed one only with EditClosedRequest.
                    case UPDATE:
                        permission = ServiceDeskUtil.getInstance().isUserContainsRole("AddingRequestTasks")
                                && userAllowedToViewEntity(parentId);
                        if (!permission) {
                            permission = isTechOrGroupAssigned(apiRequest.userId, taskOwner, taskGroup);
                        }
                        permission = permission && isEditableIfClosed(navigationInfo.getParentBean());

                        break;
                    // Deleting needs view access or assignment, plus DeletingRequestTasks and the
                    // closed-request check; unlike update, the role here is always required.
                    case DELETE:
                        permission = userAllowedToViewEntity(parentId);
                        if (!permission) {
                            permission = isTechOrGroupAssigned(apiRequest.userId, taskOwner, taskGroup);
                        }
                        permission = permission && ServiceDeskUtil.getInstance().isUserContainsRole("DeletingRequestTasks")
                                && isEditableIfClosed(navigationInfo.getParentBean());
                        break;
                    default:
                        break;
                }

                return permission;
            }
    }

    @Override
    protected JSONObject getMetaInfoFor(APIRequest apiRequest) throws Exception {
        // Only a web-client GET of a single task is enriched. The task's template mapping id
        // selects a cached property list, and those properties are filtered from the request's
        // metainfo and nested under fields.request. An empty or null list, or missing request
        // metainfo, leaves the parent's metainfo unchanged.
        JSONObject metaInfo = super.getMetaInfoFor(apiRequest);
        List propsList = null;
        if (SDPAPIUtil.fromWebClient(apiRequest) && EntityOperation.GET.equals(apiRequest.operation) && apiRequest.entityId != null) {
            Long mappingId = TaskReqUtil.getInstance().getReqTaskTemplateId(apiRequest.navigationInfo.getParentId(), apiRequest.entityId);
            propsList = TaskReqUtil.getInstance().getReqPropsListFromCache(mappingId);
            if (propsList != null && !propsList.isEmpty()) {
                JSONObject reqMetaInfo = TaskReqUtil.getInstance().getRequestMetaInfo(apiRequest.navigationInfo.getParentId());
                if (reqMetaInfo != null) {
                    JSONObject reqProps = TaskReqUtil.getInstance().getFilteredProps(propsList, reqMetaInfo, true, null);
                    ((JSONObject) metaInfo.get("fields")).put("request", new JSONObject().put("fields", reqProps));
                }
            }
        }
        return metaInfo;
    }

    /**
     * View access needs both the ViewRequests role and a positive per-request permission check;
     * without the role, the permission check is skipped.
     */
    private boolean userAllowedToViewEntity(Long entityId) throws Exception {
        if (!ServiceDeskUtil.getInstance().isUserContainsRole("ViewRequests")) {
            return false;
        }
        return WorkOrderUtil.getInstance().checkUserAccessPersmission(entityId);
    }

    /**
     * A task may be changed when its request's status id differs from the id of the status named
     * Closed, or when the user holds EditClosedRequest; the ids are compared as primitive longs.
     */
    private boolean isEditableIfClosed(EntityBeanObject parentbean) throws Exception {
        Long statusID = ((StatusBean) parentbean.get("status")).getId();
        Long closedStatusID = HdServiceDeskUtil.getInstance().getStatusID("Closed");
        return statusID.longValue() != closedStatusID.longValue() || ServiceDeskUtil.getInstance().isUserContainsRole("EditClosedRequest");
    }

}
