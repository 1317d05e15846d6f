/*
 * Gives change-scoped handling to attachment fields, which belong to the UAT and Release stages of
 * a change. Listing builds a bean from the fetched rows merged with the parent change, then strips
 * the fields of each stage the user may not view. Authorization and attachment history are passed
 * to the CMBaseHandler registered for the field's stage. The stage is found by its internal name:
 * the old bean, the new bean or the attachment-field record supplies it, depending on the call.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.servicedesk.change.auth.AccessTheChange;
import com.calvodex.servicedesk.changes.admin.ChangeAdminODAPIUtil;
import com.calvodex.servicedesk.changes.handler.CMBaseHandler;
import com.calvodex.servicedesk.changes.util.ChangeODAPIUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class ChangeAttachmentFieldHandler extends AttachmentFieldHandler
{
    /**
     * Both handlers use this shared ChangeODAPIUtil instance. Parent-change lookup, field removal
     * and the stage handler map all come from it.
     */
    private ChangeODAPIUtil chgODUtil = ChangeODAPIUtil.getInstance();
    /**
     * Maps stage internal names such as "UAT" to the handler that owns that stage. It is read
     * once, when the handler is created.
     */
    private HashMap<String, CMBaseHandler> stageHandlerMap = chgODUtil.getStageHandlers();

    @Override
    protected JSONArray converToJSONArray(APIRequest apiRequest, SelectQuery query, ListInfo listInfo) throws Exception
    {
        JSONArray resultArray = super.converToJSONArray(apiRequest, query, listInfo);
        // The parent change is merged into the bean below, so the permission check for each stage
        // can see the change the attachment fields belong to.
        JSONObject parentChangeJson = chgODUtil.getParentChangeJSON(apiRequest, null, Boolean.TRUE);
        JSONArray stages = ChangeAdminODAPIUtil.getInstance().getChangeStagesFromInternalNames("UAT", "Release");
        EntityBeanObject obj = EntityBeanObject.getNewBeanObject(apiRequest.entity, new JSONObject().put("attachment_fields", resultArray));
        obj.merge(parentChangeJson);
        for (int i = 0; i < stages.length(); i++) {
            JSONObject stageJSON = stages.getJSONObject(i);
            Boolean viewPermission = false;
            HashMap nonLogin = (HashMap) apiRequest.getTransientValue("nonLogin");
            try {
                // If the check throws, the stack trace is printed and viewPermission stays false.
                // That stage's fields are then removed rather than shown.
                viewPermission = AccessTheChange.getInstance().authorizeUserOperation(stageJSON, obj, "view", nonLogin, false);
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (!viewPermission) {
                ChangeODAPIUtil.getInstance().removeFields(stageJSON, obj, null);
            }
        }
        return resultArray;
    }

    public ChangeAttachmentFieldHandler(Entity entity) throws Exception
    {
        super(entity);
    }

    protected void addHistoryForChildOperation(Long parentId, Entity childEntity, String operation, String desc, EntityBeanObject childObj, DataObject childDO, Map<String, Long> entityIDMap) throws Exception
    {
        if (childEntity.getName().equals("attachment")){
            // History is delegated only when the request carries a change_attachment_field id.
            // Without one the stage cannot be looked up, and nothing is recorded here.
            if (entityIDMap.containsKey("change_attachment_field")) {
                Long entityId = entityIDMap.get("change_attachment_field");
                JSONObject stageJson = SDPAPIUtil.getEntityBeanObject("change_attachment_field",entityId).getJSONObject("stage");
                String stageName = stageJson.getString("internal_name");
                stageHandlerMap.get(stageName).addHistoryForChildOperation(parentId, childEntity, operation, desc, childObj, childDO, entityIDMap);
            }
        }
    }

    public boolean isAuthorized(AuthInfo info, JSONArray definedRoles, EntityBeanObject eob, APIRequest apiRequest) throws Exception {
        // Because && binds tighter than ||, the grant applies when authorization is skipped, when
        // the request is a sub-request, or when the operation is metainfo, allowed_values or
        // _links and the user can access the change module.
        if (apiRequest.requestPolicy.skipAuthorization || ("metainfo".equals(apiRequest.convenienceOperationName) || "allowed_values".equals(apiRequest.convenienceOperationName) || "_links".equals(apiRequest.convenienceOperationName)) && AccessTheChange.getInstance().toAccessChangeModule() || apiRequest.isSubRequest()) {
            return true;
        }
        if (info.isGetList) {
            Boolean isAuthForGetList = Boolean.FALSE;
            String[] descriptiveFieldStages = {"UAT", "Release"};
            // The loop stops at the first stage that authorizes the list. For example, if UAT
            // grants access, Release is never checked.
            for (int i = 0; i < descriptiveFieldStages.length && !isAuthForGetList; i++) {
                // Only the first stage returned for each internal name is used.
                JSONObject stage = ChangeAdminODAPIUtil.getInstance().getChangeStagesFromInternalNames(descriptiveFieldStages[i]).getJSONObject(0);
                isAuthForGetList = stageHandlerMap.get(descriptiveFieldStages[i]).isAuthorized(info, stage,null,null,apiRequest);
            }
            return isAuthForGetList;
        }
        EntityOperation operation = apiRequest.operation;
        // Any direct ADD other than an upload is refused with 4007, unless the system user makes
        // it.
        if (!"upload".equals(apiRequest.convenienceOperationName) && operation.equals(EntityOperation.ADD) && !apiRequest.userId.equals(ServiceDeskUtil.getInstance().getSystemUser())) {
            throw new SDPAPIException(4007);
        }
        JSONObject stageJson;
        // A non-upload update is judged against the stage in the stored bean, not the incoming
        // one, so a request cannot pick the stage it is authorized by.
        if (EntityOperation.UPDATE.equals(apiRequest.operation) && !"upload".equals(apiRequest.convenienceOperationName)) {
            stageJson = info.oldBean.getJSONObject("stage");
        } else {
            stageJson = eob.getJSONObject("stage");
        }
        String stageName = stageJson.getString("internal_name");
        return stageHandlerMap.get(stageName).isAuthorized(info, stageJson,null,null,apiRequest);
    }
}
