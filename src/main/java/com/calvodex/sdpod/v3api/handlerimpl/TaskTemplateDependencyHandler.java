/*
 * Handles dependencies between task templates under a request, problem or project template, or
 * under a milestone template, through the admin handler base. It requires a parent in the
 * navigation, builds one row from the ids of the referenced beans in the input, and scopes queries
 * to the parent template's task-template mapping table. It records no history and adds no mapping
 * rows.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;

import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class TaskTemplateDependencyHandler extends AdminEntityHandler {

    public TaskTemplateDependencyHandler(Entity entity) {
        super(entity);
    }

    @Override
    public boolean isAuthorized(AuthInfo info, JSONArray definedRoles, EntityBeanObject eob, APIRequest apiRequest) throws Exception {
        if (info.parentInfo == null) {
            // A dependency template is only reachable under a parent, so a request without one
            // fails with 4007 before the base check.
            throw new SDPAPIException(4007);
        }
        return super.isAuthorized(info, definedRoles, eob, apiRequest);
    }

    @Override
    protected DataObject convertToDO(APIRequest apiRequest) throws Exception {
        // Only fields that reference another entity and are non-null in the input are written,
        // each as the referenced bean's id in that field's column; all go into a single row of the
        // identifier field's table.
        EntityBeanObject inputJSON = apiRequest.inputData.getCurrentBeanObject();
        List<Field> entityFields = EntityFields.getFields(entity);
        Row r  = new Row(entity.getIdentifierField().getTableName());
        entityFields.forEach(field -> {
            if(field.getRefEntity() != null && !inputJSON.isNull(field)) {
                EntityBeanObject temp = inputJSON.getEntityBeanObject(field);
                r.set(field.getColumnName(), temp.getId());
            }
        });
        DataObject dataObject = DataAccessUtil.getInstance().constructDataObject();
        dataObject.addRow(r);
        return dataObject;
    }

    protected Criteria getCriteriaForRelationship(SelectQuery sq, Entity referringEntity, Long referringEntityId, Field referringField) {
        return null;
    }


    @Override
    public void applyScopingRulesForSelectQuery(SelectQuery query, APIRequest apiRequest) {
        NavigationInfo navigationInfo = APIContext.getNavigationInfo();
        if (navigationInfo != null) {
            Entity parentEntity = navigationInfo.getParentEntity();
            Long parentID = navigationInfo.getParentId();
            // Parent names map to key columns: request_template gives REQTEMPLATEID,
            // problem_template gives PROBLEM_TEMPLATE_ID, and any other name gives
            // PROJECTTEMPLATEID.
            String identifierColumn = "request_template".equals(parentEntity.getName())? "REQTEMPLATEID":
                    "problem_template".equals(parentEntity.getName()) ? "PROBLEM_TEMPLATE_ID" : "PROJECTTEMPLATEID";
            String mappingTable = parentEntity.getFieldByName("task_templates").getTableName();
            // For milestone-template paths the filter is on
            // ProjectTaskTemplate.MILESTONETEMPLATEID, using the parent id from the request's own
            // navigation info rather than APIContext's.
            if (apiRequest.reqPath.contains("milestone_template")) {
                query.setCriteria(new Criteria(Column.getColumn("ProjectTaskTemplate", "MILESTONETEMPLATEID"), apiRequest.navigationInfo.getParentId(), 0));
            } else {
                query.setCriteria(new Criteria(Column.getColumn(mappingTable, identifierColumn),
                        parentID, 0));
            }
            // Links each dependency's TASKID to the mapping table's MAPPINGID, so only templates
            // mapped under the parent are returned.
            query.addJoin(new Join("Temp_TaskDependencies", mappingTable, new String[]{"TASKID"}, new String[]{"MAPPINGID"}, 1));
        }
    }

    @Override
    protected void propagateHistoryToParent(Object id, String operation, String desc, DataObject childDO, NavigationInfo info, List<FieldDiff> historyDiffValues, EntityBeanObject partialObj, Map<String, Long> entityIDMap, JSONObject additionalInfo) {
        // Template dependency changes write no history to the parent.
        return;
    }

    public void addMappingRowsForSubEntity(NavigationInfo navigationInfo, Entity entity, DataObject entityDO, Object idValue, EntityOperation ep) throws Exception {
        // No mapping rows are added for this sub-entity.
        return;
    }
}
