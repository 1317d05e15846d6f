/*
 * Gives change-scoped handling to descriptive fields, each of which belongs to one stage of a
 * change. Authorization first grants a set of bypass cases. Lists need any one of five stages to
 * authorize, and other operations defer to the handler of the record's own stage. Listing and
 * attachment history are passed to the stage handlers, found by each field's stage internal name.
 * Before conversion to a DataObject, the request path is rewritten to the parent's
 * descriptive_fields collection.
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
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.servicedesk.change.auth.AccessTheChange;
import com.calvodex.servicedesk.changes.admin.ChangeAdminODAPIUtil;
import com.calvodex.servicedesk.changes.handler.CMBaseHandler;
import com.calvodex.servicedesk.changes.util.ChangeODAPIUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class ChangeDescrpitiveFieldHandler extends DescriptiveFieldHandler {

    private ChangeODAPIUtil chgODUtil = null;

    private HashMap<String, CMBaseHandler> stageHandlerMap = null;

    public ChangeDescrpitiveFieldHandler(Entity entity) throws Exception {
        super(entity);
        // Both fields are filled here, after super(entity) returns, and every other method depends
        // on them.
        chgODUtil = ChangeODAPIUtil.getInstance();
        stageHandlerMap = chgODUtil.getStageHandlers();
    }

    @Override
    public boolean isAuthorized(AuthInfo info, JSONArray definedRoles, EntityBeanObject eob, APIRequest apiRequest) throws Exception {
        // Through && precedence, the metainfo, allowed_values and _links operations bypass only
        // with change-module access. Every other condition bypasses on its own, including a
        // request made by the system user.
        if (apiRequest.requestPolicy.skipAuthorization || apiRequest.requestPolicy.skipBasicValidation || apiRequest.requestPolicy.isImport || ServiceDeskUtil.getInstance().getSystemUser().equals(apiRequest.userId) || ("metainfo".equals(apiRequest.convenienceOperationName) || "allowed_values".equals(apiRequest.convenienceOperationName) || "_links".equals(apiRequest.convenienceOperationName)) && AccessTheChange.getInstance().toAccessChangeModule() || apiRequest.isSubRequest()) {
            return true;
        }
        if (info.isGetList) {
            Boolean isAuthForGetList = Boolean.FALSE;
            String[] descriptiveFieldStages = {"Planning", "UAT", "Release", "Review", "Close"};
            // Stages are tried in order from Planning to Close. The result is true as soon as one
            // stage handler authorizes, and false if none does.
            for (int i = 0; i < descriptiveFieldStages.length && !isAuthForGetList; i++) {
                JSONObject stage = ChangeAdminODAPIUtil.getInstance().getChangeStagesFromInternalNames(descriptiveFieldStages[i]).getJSONObject(0);
                isAuthForGetList = stageHandlerMap.get(descriptiveFieldStages[i]).isAuthorized(info, stage,null,null,apiRequest);
            }
            return isAuthForGetList;
        }
        EntityOperation operation = apiRequest.operation;
        // Image requests and the media entity are allowed before any stage check takes place.
        if ("images".equals(apiRequest.convenienceOperationName) || apiRequest.entity.getName().equals("media")) {
            return true;
        }
        if ("upload".equals(apiRequest.convenienceOperationName) && operation.equals(EntityOperation.ADD)) {
            return true;
        }
        // Uploads were already allowed above, so this refuses with 4002 every other add that is
        // not made by the system user.
        if (operation.equals(EntityOperation.ADD) && !apiRequest.userId.equals(ServiceDeskUtil.getInstance().getSystemUser())) {
            throw new SDPAPIException(4002);
        }

        JSONObject stageJson;
        // A non-upload update takes its stage from the old bean, so the stage the record is
        // currently in decides access.
        if (EntityOperation.UPDATE.equals(apiRequest.operation) && !"upload".equals(apiRequest.convenienceOperationName)) {
          stageJson = info.oldBean.getJSONObject("stage");
        } else {
            stageJson = eob.getJSONObject("stage");
        }
        String stageName = stageJson.getString("internal_name");
        return stageHandlerMap.get(stageName).isAuthorized(info, stageJson,null,null,apiRequest);
    }

    @Override
    protected JSONArray converToJSONArray(APIRequest apiRequest, SelectQuery query, ListInfo listInfo) throws Exception {
        JSONArray resultArray = super.converToJSONArray(apiRequest, query, listInfo);
        JSONObject parentChangeJson = chgODUtil.getParentChangeJSON(apiRequest, null ,Boolean.TRUE);
        JSONArray stages = new JSONArray();
        EntityBeanObject obj = EntityBeanObject.getNewBeanObject(apiRequest.entity,new JSONObject().put("descriptive_fields",resultArray));
        // The array is read back from the bean rather than from resultArray. Each element's stage
        // object is then collected, one per field, so a stage shared by several fields appears
        // more than once.
        JSONArray descFields = obj.getJSONArray("descriptive_fields");
        for(int i=0;i<descFields.length();i++) {
            stages.put(((JSONObject)descFields.get(i)).getJSONObject("stage"));
        }
        obj.merge(parentChangeJson);
        for(int i=0;i<stages.length();i++){
            JSONObject stageJSON = stages.getJSONObject(i);
            // Each field's stage handler scopes the merged bean, and the stage is looked up by the
            // stage's internal_name. A stage listed twice is scoped twice.
            stageHandlerMap.get(stageJSON.get("internal_name")).scopeListData(apiRequest, stageJSON, obj);

        }
        return resultArray;
    }

    protected void addHistoryForChildOperation(Long parentId, Entity childEntity, String operation, String desc, EntityBeanObject childObj, DataObject childDO, Map<String, Long> entityIDMap) throws Exception {
        if (childEntity.getName().equals("attachment")){
            // Here parentId is the descriptive field's id. Its stage chooses the handler that
            // records the attachment history.
            JSONObject stageJson = SDPAPIUtil.getEntityBeanObject("change_descriptive_field",parentId).getJSONObject("stage");
            String stageName = stageJson.getString("internal_name");
            stageHandlerMap.get(stageName).addHistoryForChildOperation(parentId, childEntity, operation, desc, childObj, childDO, entityIDMap);
        }
    }

    protected DataObject convertToDO(APIRequest apiRequest) throws Exception
    {
        NavigationInfo nav = apiRequest.navigationInfo;
        // For example, a parent with plural name "changes" and id 42 yields
        // "/changes/42/descriptive_fields". The superclass then parses the request as that
        // collection, whatever path the request arrived on.
        String path = "/"+nav.getParentEntity().getPluralName()+"/"+nav.getParentId()+"/"+"descriptive_fields";
        apiRequest.reqPath = path;
        return super.convertToDO(apiRequest);
    }

    public boolean isAuthorizedForNonLoginAttachment(AuthInfo parentInfo, EntityBeanObject parentBean, APIRequest apiRequest)
    {
        // Access to non-login attachments is granted without any check on the parent.
        return true;
    }
}
