/*
 * Adapts the task handler to tasks that sit under a release. It covers authorization (the organize
 * operation needs edit rights on the release, and GET/UPDATE on a live release fall back to owner
 * or group-technician access), history, links and the choice of stage. History sent to the release
 * gains the task's stage id, and assign operations also add a history entry on the parent release
 * with the owner and group column names renamed. In list view, links are withheld when a stage
 * filter names a stage the user cannot edit, and the stage picker is limited to stages the user
 * may edit.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.APIHandler;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.servicedesk.release.utils.ReleaseAuthUtil;
import com.calvodex.servicedesk.release.utils.ReleaseUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class ReleaseTaskHandler extends TaskHandler {
    public ReleaseTaskHandler(Entity entity) {
        super(entity);
    }

    @Override
    public boolean isAuthorized(AuthInfo authInfo, JSONArray definedRoles, EntityBeanObject eob, APIRequest apiRequest) throws Exception {
        // The organize operation is decided only by edit rights on the parent release named in the
        // navigation path; the task itself is not examined.
        if ("organize".equals(apiRequest.convenienceOperationName)) {
            String parentName = apiRequest.navigationInfo.getParentEntity().getName();
            Long parentId = apiRequest.navigationInfo.getEntityIdInPath(parentName);

            EntityBeanObject releaseBean = ReleaseUtil.getInstance().getReleaseDetails(parentId);
            return ReleaseAuthUtil.getInstance().canEditRelease(releaseBean, apiRequest.userId);
        }
        EntityOperation oper = authInfo.originalEntityOperation;
        // A direct UPDATE is judged on the stored task (oldBean); child operations and all other
        // operations are judged on the request bean.
        EntityBeanObject entityBeanToCheck = !authInfo.childOperation && oper == EntityOperation.UPDATE ? authInfo.oldBean : eob;
        boolean basicPermission = ReleaseAuthUtil.getInstance().isChildEntityOperationAuthorized(authInfo, entityBeanToCheck, apiRequest);
        //release task get/update api is allowed when loggedinuser is the owner or a technician of the group
        if (!basicPermission && !authInfo.isGetList && Arrays.asList(EntityOperation.GET, EntityOperation.UPDATE).contains(oper)) {
            // A release with a deleted_time set denies the fallback. The parent bean is used when
            // present; otherwise only deleted_time is loaded, read as the system user.
            if (authInfo.parentInfo.getParentBean() != null) {
                if (authInfo.parentInfo.getParentBean().getDateTimeValue("deleted_time") != null) {
                    return false;
                }
            } else {
                EntityBeanObject releaseObj = ReleaseUtil.getInstance().getReleaseBeanWithReqFields(authInfo.parentInfo.getEntityIdInPath("release"), Collections.singletonList("deleted_time"),
                        true, HdServiceDeskUtil.getInstance().getSystemUser());
                if (releaseObj != null && releaseObj.getDateTimeValue("deleted_time") != null) {
                    return false;
                }
            }
            // With a group and no owner, the user must be one of that group's technicians. With an
            // owner, the user must be that owner. With neither, the basic permission, which is
            // false at this point, is returned.
            if (!entityBeanToCheck.isNull("group") && entityBeanToCheck.isNull("owner")) {
                return HdServiceDeskUtil.getInstance().getQueueTechnicians(entityBeanToCheck.getEntityBeanObject("group").getId().toString()).get(apiRequest.userId) != null;
            } else if (!entityBeanToCheck.isNull("owner")) {
                return apiRequest.userId.equals(entityBeanToCheck.getEntityBeanObject("owner").getId());
            }
        }
        return basicPermission;
    }

    @Override
    protected EntityBeanObject getPartialFieldsForParentHistory(DataObject newDO) throws Exception {
        EntityBeanObject eob = super.getPartialFieldsForParentHistory(newDO);
        if (newDO.containsTable("ReleaseToTasks")) {
            // The stage id comes from the first ReleaseToTasks row and is stored as the bare id
            // under "stage" in the parent history data.
            Long releaseStageID = (Long) newDO.getFirstRow("ReleaseToTasks").get("STAGEID");
            eob.put("stage", releaseStageID);
        }
        return eob;
    }

    @Override
    protected Object getNameForReferEntity(Object value, Field field) throws Exception {
        // Tags keep the inherited name resolution; every other reference is looked up by its
        // numeric id, and the raw value is returned when the partial data has no name.
        if ("tags".equals(field.getName())) {
            return super.getNameForReferEntity(value, field);
        }
        JSONObject partialData = SDPAPIUtil.getRefEntityPartialData(field.getRefEntity(), Long.parseLong(value.toString()));
        if (partialData.has("name")) {
            value = partialData.get("name");
        }
        return value;
    }

    @Override
    protected void propagateHistoryToParent(Object id, String operation, String desc, DataObject childDO, NavigationInfo info, List<FieldDiff> historyDiffValues, EntityBeanObject partialObj, Map<String, Long> entityIDMap, JSONObject additionalInfo) throws Exception {
        super.propagateHistoryToParent(id, operation, desc, childDO, info, historyDiffValues, partialObj,entityIDMap, additionalInfo);
        // Assign also writes a history entry on the parent release, named after this entity plus
        // "_assign", after renaming the OwnerID and GroupID columns to owner and group. The cast
        // requires the parent entity's handler to be a PreDefaultEntityHandler.
        if(operation.equals("assign")){
            APIHandler handler = info.getParentEntity().getHandlerInstance();
            List<FieldDiff> newHistoryDiffValues = new ArrayList<FieldDiff>();
            for(FieldDiff hisDiffValue : historyDiffValues){
                String fieldName = hisDiffValue.getFieldOrColName();
                if(fieldName.equals("OwnerID")){
                    fieldName = "owner";
                }else if(fieldName.equals("GroupID")){
                    fieldName = "group";
                }
                newHistoryDiffValues.add( new FieldDiff(fieldName,hisDiffValue.getOldValue(),hisDiffValue.getNewValue()));
            }
            ((PreDefaultEntityHandler) handler).addHistoryForChildUpdate(info.getParentId(), entity, entity.getName() + "_" + operation, desc, newHistoryDiffValues, childDO, entityIDMap, null);
        }
    }

    @Override
    protected JSONArray getLinks(Long eid, APIRequest apiRequest, EntityBeanObject eob, boolean forListView, List<String> includeList) throws Exception {
        // Starting from an empty array means a filtered list view for a stage the user cannot edit
        // returns no links at all.
        JSONArray links = new JSONArray();
        if (!forListView) {
            links = super.getLinks(eid, apiRequest, eob, forListView, includeList);
        } else//release list view
        {
            JSONObject inputData = apiRequest.inputData.getInputJSON();
            // A list request with no input, or with only operations_required, gets the normal
            // links; any other input is treated as a filter and checked against the user's
            // editable stages.
            if (inputData == null || inputData.length() == 0 || (inputData.length() == 1 && inputData.opt("operations_required") != null)) {
                links = super.getLinks(eid, apiRequest, eob, forListView, includeList);
            } else {
                EntityBeanObject releaseObject = ReleaseUtil.getInstance().getParentReleaseObject(apiRequest);
                List<Long> editPermittedStageIds = ReleaseAuthUtil.getInstance().getEditPermittedStageIds(releaseObject, apiRequest.userId);
                JSONObject stage_data = (JSONObject) inputData.opt("release_stage");
                // The id is compared both as given and as a Long, because the JSON may hold it as
                // a string or as a smaller number type; for example "12" and 12 both match a
                // permitted stage 12.
                if (stage_data == null || editPermittedStageIds.contains(stage_data.get("id")) || editPermittedStageIds.contains(Long.valueOf(stage_data.get("id").toString()))) {
                    links = super.getLinks(eid, apiRequest, eob, forListView, includeList);
                }
            }
        }
        return links;
    }


    @Override
    protected Criteria modifyCriteriaForReferEntityAllowedValues(Criteria cri, Entity referEnt, Long referringEntityId, Field referringField, Object referEntData, Object currentValueInDB, ArrayList<Join> joins, APIRequest apiRequest) throws Exception {
        Criteria criteria = super.modifyCriteriaForReferEntityAllowedValues(cri, referEnt, referringEntityId, referringField, referEntData, currentValueInDB, joins, apiRequest);
        // Stage choices are narrowed to stages the user may edit. An empty permitted list adds no
        // restriction, so every stage the base criteria allow stays selectable.
        if (referEnt.getName().equals("release_stage")) {
            EntityBeanObject releaseObject = ReleaseUtil.getInstance().getParentReleaseObject(apiRequest);
            List<Long> editPermittedStageIds = ReleaseAuthUtil.getInstance().getEditPermittedStageIds(releaseObject, apiRequest.userId);
            if (!editPermittedStageIds.isEmpty()) {
                Criteria tmpCrit = new Criteria(Column.getColumn("ReleaseStageDefinition", "STAGEID"), editPermittedStageIds.toArray(), QueryConstants.IN);
                criteria = criteria == null ? tmpCrit : criteria.and(tmpCrit);
            }
        }
        return criteria;

    }
}
