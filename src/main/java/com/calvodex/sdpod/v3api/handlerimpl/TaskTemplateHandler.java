/*
 * Serves the API for task templates and for the entities that link a template to a parent, such as
 * request_task_template, problem_task_template and project_task_template. It adjusts the inherited
 * partial-data handler at each stage: authorization, conversion to a DataObject, edit, delete,
 * listing, allowed values, history and single-record reads. Each instance serves either the base
 * task_template entity or one association entity, fixed at construction in isAssociationOperation,
 * and most overrides branch on that flag or on the entity name. Disabling a template, or listing
 * its associations, walks the child entities that descend from this one and reads their mapping
 * rows. Full task_template beans are kept in an LRU cache that get fills and
 * checkAllowedValueAndGetID reads to accept ids without the inherited check.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.TaskTemplateBean;
import com.calvodex.sdpod.v3api.bean.UserBean;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.APIHandler;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.interfaces.ApiInterfaceUtil;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.message.MessageType;
import com.calvodex.sdpod.v3api.util.TaskTemplateUtil;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.calvodex.sdpod.v3api.utils.DButilities;
import com.calvodex.sdpod.v3api.utils.EntityOrganizeUtil;
import com.calvodex.servicedesk.project.util.ProjectPermissionUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang3.ArrayUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Handler implementation for TaskTemplate Entity
 */
public class TaskTemplateHandler extends PartialDataHandler {
    /**
     * True for every entity other than task_template, meaning this instance handles a link between
     * a template and a parent. It is set once in the constructor and read by most overrides to
     * choose the association path.
     */
    protected final boolean isAssociationOperation;

    /**
     * The name test is exact and case-sensitive, so only the name task_template leaves
     * isAssociationOperation false.
     */
    public TaskTemplateHandler(Entity entity) {
        super(entity);
        isAssociationOperation = !entity.getName().equals("task_template");
    }

    /**
     * Returns true so the inherited handler takes its isNewUDFFlow path for every entity served
     * here.
     */
    protected boolean isNewUDFFlow() {
        return true;
    }

    /**
     * Runs template-specific checks before the inherited role check. On UPDATE, associated_entity
     * is read from the stored old bean; otherwise it is read from the input bean. The
     * project_task_template entity, and any template whose associated_entity is project, needs
     * permission to view project configurations, with media exempt from the associated_entity
     * test. Media reached without a grandparent in the path needs the TaskConfig role.
     */
    @Override
    public boolean isAuthorized(AuthInfo info, JSONArray definedRoles, EntityBeanObject eob, APIRequest apiRequest) throws Exception {
        // Requests that skip authorization or basic validation pass without any of these checks
        // and without the inherited check.
        if (apiRequest.requestPolicy.skipAuthorization || apiRequest.requestPolicy.skipBasicValidation) {
            return true;
        }

        String associated_entity = null;
        if(apiRequest.operation.equals(EntityOperation.UPDATE)){
            associated_entity = (info.oldBean.opt("associated_entity") != null) ? info.oldBean.getString("associated_entity") : null;
        }else if (eob != null) {
            associated_entity = (eob.opt("associated_entity") != null) ? eob.getString("associated_entity") : null;
        }
        if ((apiRequest.entity.getName().equalsIgnoreCase("project_task_template") || (associated_entity != null && associated_entity.equalsIgnoreCase("project") && !apiRequest.entity.getName().equals("media"))) && !ProjectPermissionUtil.getInstance().isAllowedToViewProjectConfigurations()) {
            return false;
        }
        if (apiRequest.entity.getName().equals("media") && apiRequest.navigationInfo.getGrandParentInfo() == null &&!ServiceDeskUtil.getInstance().isUserContainsRole("TaskConfig")  ) {
            return false;
        }
        // For allowed_values lookups the parent's permission is checked instead: UPDATE when a
        // parent id is in the path, ADD when no parent id is present.
        if("allowed_values".equals(apiRequest.convenienceOperationName)) {
            info.checkParent = true;
            info.parentOpertionToCheck = (apiRequest.navigationInfo.getParentId() != null) ? EntityOperation.UPDATE : EntityOperation.ADD;
        }
        boolean isAuthenticated = super.isAuthorized(info, definedRoles, eob, apiRequest);
        return isAuthenticated;
    }

    /**
     * Builds the DataObject through the parent, then lets association entities set TASKINDEX and
     * drop the template rows. When the createTemplateFromProject transient value is set, the
     * bean's taskid is mapped to the new TEMPLATEID in the request's shared templateIdMappings
     * map.
     */
    @Override
    protected DataObject convertToDO(APIRequest apiRequest) throws Exception {
        DataObject dob = super.convertToDO(apiRequest);
        EntityBeanObject currentBean = apiRequest.inputData.getCurrentBeanObject();
        if (isAssociationOperation) {
            handleTemplateAssociation(dob, apiRequest.navigationInfo, currentBean);
        }
        if(apiRequest.getTransientValue("createTemplateFromProject") != null){
            // Filling generated values at this point assigns TEMPLATEID, which both the name
            // prefix and the id mapping below depend on.
            dob = DataAccessUtil.getInstance().fillGeneratedValues(dob);
            Row row = dob.getRow("TaskTemplateDetails");
            // The id is prepended to the name by string concatenation: TEMPLATEID 501 with name
            // Review gives 501Review.
            row.set("TEMPLATENAME",row.get("TEMPLATEID")+row.getString("TEMPLATENAME"));
            dob.updateRow(row);
            HashMap<Long,Long> templateIds = (HashMap<Long, Long>) apiRequest.getTransientValue("templateIdMappings");
            // taskid is removed from the bean as it is read and parsed with Long.valueOf, so a
            // non-numeric value throws NumberFormatException.
            templateIds.put(Long.valueOf((String) currentBean.remove("taskid")), (Long) row.get("TEMPLATEID"));
            apiRequest.setTransientValue("templateIdMappings",templateIds);
        }
        return dob;
    }

    /**
     * After the inherited edit, inactive set to true also removes every association of the
     * template. A false or absent inactive value leaves the associations alone, because optBoolean
     * defaults to false.
     */
    @Override
    protected void updateDOForEdit(APIRequest apiRequest, DataObject dobj) throws Exception {
        super.updateDOForEdit(apiRequest, dobj);
        TaskTemplateBean taskTemplateBean = (TaskTemplateBean) apiRequest.inputData.getCurrentBeanObject();
        if (taskTemplateBean.optBoolean("inactive")) {
            disableTemplate(apiRequest);
        }
    }

    /**
     * Reads the current associations, then bulk-deletes the mapping ids of each child entity that
     * descends from this one and has at least one association. Each bulk delete is a separate API
     * call under the same request path and user. Any call that does not succeed raises error 4004
     * and stops the loop.
     */
    protected void disableTemplate(APIRequest apiRequest) throws Exception {
        JSONObject associations = getTemplateAssociations(apiRequest);
        List<Entity> childEntities = entity.getEntitiesThatUseMe().stream()
                .filter(ent -> ent.isDescendantOf(entity))
                .collect(Collectors.toList());

        APIRequest apiReq;
        for (Entity childEntity : childEntities) {
            if (!associations.has(childEntity.getName()) || associations.getJSONArray(childEntity.getName()).length() == 0) {
                continue;
            }
            JSONArray associationJSON = associations.getJSONArray(childEntity.getName());
            // The ids from the response are unboxed into a long array and boxed again into the
            // Long[] that invokeBulkDelete takes.
            Long[] ids = ArrayUtils.toObject(SDPAPIUtil.getIDListFromResponse(associationJSON).stream().mapToLong(l -> l).toArray());
            apiReq = SDPAPIUtil.invokeBulkDelete(childEntity.getName(), ids, apiRequest.reqPath, apiRequest.userId, false, false, false, null, Boolean.FALSE);
            if (!SDPAPIUtil.isAPICallSuccessfull(apiReq)) {
                throw new SDPAPIException(4004);
            }
        }
    }

    /**
     * Gives the new association row the next TASKINDEX under its parent. For entities other than
     * task_template, it removes the template details row and any dynamic TaskTemplate_Fields row,
     * so only the mapping row remains in the DataObject. For task_template, it copies the
     * generated TEMPLATEID onto the association table.
     */
    protected void handleTemplateAssociation(DataObject dob, NavigationInfo info, EntityBeanObject currentBean) throws Exception {
        Entity parentEntity;
        Long parentId;
        if (info != null) {
            //Via sub entity end point, set the parent info and parent id.
            parentEntity = info.getParentEntity();
            parentId = info.getParentId();
        } else {
            //Via Main Entity end point, get the parent entity and id from bean.
            Field parentField = EntityFields.getFieldByName(entity, getParentTemplateFieldName(currentBean));
            parentEntity = parentField.getRefEntity();
            parentId = currentBean.getEntityBeanObject(parentField).getId();
        }

        // The index is assigned from the association table row before the details rows are
        // removed.
        updateTaskIndex(dob, parentEntity, parentId);
        Field field = EntityFields.getFieldByName(entity, parentEntity.getName());
        if (!"task_template".equals(entity.getName())) {
            //Association entities do not insert the template details rows.
            dob.deleteRow(dob.getFirstRow("TaskTemplateDetails"));
            // The dynamic table name is resolved through MDHSettings, and its row is deleted only
            // when the DataObject contains that table.
            String tableName = MDHSettings.getInstance().getDynamicTableName("TaskTemplate_Fields");
            if (dob.containsTable(tableName)) {
                dob.deleteRow(dob.getFirstRow(tableName));
            }
        } else {
            //Set the actual template id on the association table
            dob.set(field.getTableName(), "TEMPLATEID", dob.getFirstRow("TaskTemplateDetails").get("TEMPLATEID"));
        }
    }

    /**
     * Writes the next free index into the association-table row. That table is the one holding the
     * field named after the parent entity.
     */
    protected void updateTaskIndex(DataObject dob, Entity parentEntity, Long parentId) throws Exception {
        Field field = EntityFields.getFieldByName(entity, parentEntity.getName());
        Row r1 = dob.getRow(field.getTableName());
        r1.set("TASKINDEX", getNextTaskIndex(parentEntity, parentId));
        dob.updateRow(r1);
    }

    /**
     * Selects MAX(TASKINDEX) over the association rows whose parent column equals the given id and
     * returns one more. When the parent has no rows yet the aggregate is null and the result is 1;
     * existing indexes 1, 2 and 5 give 6. The templateId argument is matched against the parent
     * column, so callers pass the parent id.
     */
    protected Long getNextTaskIndex(Entity parentEntity, Long templateId) throws Exception {
        Field field = EntityFields.getFieldByName(entity, parentEntity.getName());
        SelectQuery query = new SelectQueryImpl(Table.getTable(field.getTableName()));
        query.addSelectColumn(Column.getColumn(field.getTableName(), "TASKINDEX").maximum());
        query.setCriteria(new Criteria(Column.getColumn(field.getTableName(), field.getColumnName()), templateId, QueryConstants.EQUAL));
        List<Object[]> resultObj = DButilities.getInstance().executeAndGetValueFromDB(query, false);
        Object max = resultObj.get(0)[0];
        return (max != null) ? (((Long) max)+ 1) : 1;
    }


    /**
     * Returns no field name in this class. handleTemplateAssociation, getTemplateAssociations and
     * propagateHistoryToParent all look up the parent field by this result.
     */
    public String getParentTemplateFieldName(EntityBeanObject bean){
        return null;
    }

    /**
     * Narrows the allowed values offered for reference fields. For group and marked_group, the
     * incoming criteria moves into a subquery that keeps the highest QUEUEID for each QUEUENAME,
     * and the returned criteria replaces cri rather than extending it. For task_template, the list
     * is limited to templates whose ENTITY is an allowed module. Every other field gets cri back
     * unchanged.
     */
    protected Criteria modifyCriteriaForReferEntityAllowedValues(Criteria cri, Entity referEnt, Long id, Field referringField, Object referEntData, Object currentValueInDB, ArrayList<Join> joins, APIRequest apiRequest) throws Exception {
       String field = referringField.getName();
       NavigationInfo navigationInfo = apiRequest.navigationInfo;

        //Allow only one queue per queue name
        if ("group".equals(field) || "marked_group".equals(field)) {
            SelectQuery subQuery = new SelectQueryImpl(Table.getTable("QueueDefinition"));
            subQuery.addSelectColumn(Column.getColumn("QueueDefinition", "QUEUEID").maximum());
            subQuery.setCriteria(cri);
            subQuery.setGroupByClause(new GroupByClause(Collections.singletonList(Column.getColumn("QueueDefinition", "QUEUENAME"))));
            // Helpdesk scoping is applied inside the subquery, since the outer criteria no longer
            // carries cri.
            MDHSettings.getInstance().updateHelpdeskCriteria(subQuery);
            DerivedColumn derivedColumn = new DerivedColumn("QUEUEID", subQuery);
            return new Criteria(Column.getColumn("QueueDefinition", "QUEUEID"), derivedColumn, QueryConstants.IN);
        }

        if ("task_template".equals(field)) {
            Criteria criteria = new Criteria(Column.getColumn("TaskTemplateDetails", "ENTITY"), getAllowedTemplateModules(apiRequest, referEnt), QueryConstants.IN);
            // When an association lists its allowed values under a grandparent, templates already
            // linked to that grandparent are excluded by a NOT IN subquery over the association
            // table.
            if (isAssociationOperation && "allowed_values".equals(apiRequest.convenienceOperationName) && navigationInfo.getGrandParentInfo() != null) {
                navigationInfo = navigationInfo.getGrandParentInfo();
                SelectQuery subQuery = new SelectQueryImpl(Table.getTable(entity.getIdentifierField().getTableName()));
                subQuery.addSelectColumn(Column.getColumn(referringField.getTableName(), referringField.getColumnName()));
                Field field1 = EntityFields.getRelationshipField(entity, navigationInfo.getParentEntity());
                if (field1 != null) {
                    subQuery.setCriteria(new Criteria(Column.getColumn(referringField.getTableName(), field1.getColumnName()), navigationInfo.getParentId(), QueryConstants.EQUAL));
                }else {
                    // Without a relationship field from this entity to the grandparent entity the
                    // exclusion cannot be built, so error 4004 is raised.
                    throw new SDPAPIException(4004);
                }
                MDHSettings.getInstance().updateHelpdeskCriteria(subQuery);
                DerivedColumn derivedColumn = new DerivedColumn(referringField.getColumnName(), subQuery);
                criteria = criteria.and(new Criteria(Column.getColumn("TaskTemplateDetails", referringField.getColumnName()), derivedColumn, QueryConstants.NOT_IN));
            }
            // The module and exclusion filter is ANDed onto any existing criteria, or used alone
            // when cri is null.
            return (cri == null) ? criteria : cri.and(criteria);
        }

        return cri;
    }

    /**
     * When the referring entity is a kind of base_task, only templates whose ENTITY is among the
     * allowed modules are listed, ANDed onto any existing criteria. Other referrers keep cri
     * unchanged.
     */
    protected Criteria getBaseCriteriaForAllowedValues(Criteria cri, Entity referringEntity, Field referringField, Long referringEntityId, Object thisEntityData, Object currentValueInDB, ArrayList<Join> joins, APIRequest apiRequest) throws Exception {
        if (referringEntity != null && referringEntity.isDescendantOf(Entity.getByName("base_task"))) {
            Criteria criteria = new Criteria(Column.getColumn("TaskTemplateDetails", "ENTITY"), getAllowedTemplateModules(apiRequest, referringEntity), QueryConstants.IN);
            return (cri == null) ? criteria : cri.and(criteria);
        }
        return cri;
    }

    @Override
    protected void handleSortField(ListInfo input, SelectQuery query) {
        //Sorting by index uses the TASKINDEX of the parent association table.
        NavigationInfo info = APIContext.getNavigationInfo();
        // The index sort applies only when navigation info exists, because the association table
        // is found from the parent entity. The ascending flag comes from the list input, and any
        // other sort field is handled by the parent.
        if (info != null && input.getSortField() != null && input.getSortField().equals("index")) {
            Field field = EntityFields.getFieldByName(entity, info.getParentEntity().getName());
            SortColumn sortColumn = new SortColumn(Column.getColumn(field.getTableName(), "TASKINDEX"), input.isAscending());
            query.addSortColumn(sortColumn);
            return;
        }
        try {
            super.handleSortField(input, query);
        } catch (Exception e) {

        }
    }

    /**
     * Returns general plus the module of the entity that the first path token resolves to, for
     * example general and problem, when the referrer descends from base_task. A task module, a
     * missing token, or any other referrer gets only general.
     */
    protected String[] getAllowedTemplateModules(APIRequest apiRequest, Entity referringEntity) {
        if (referringEntity.isDescendantOf(Entity.getByName("base_task")) && apiRequest.firstTokenInPath != null) {
            String module = Entity.getByPath("/" + apiRequest.firstTokenInPath).getName();
            if(!module.equals("task")){
               return new String[]{"general", Entity.getByPath("/" + apiRequest.firstTokenInPath).getName()};
            }
        }
        return new String[]{"general"};
    }

    /**
     * For task_template, the template's dependencies are removed before the inherited delete,
     * using the array overload. For association entities, they are removed after the inherited
     * delete, using the single-id overload with the association's own id.
     */
    @Override
    protected void handleDelete(DataObject entityDO, APIRequest apiRequest, EntityBeanObject entityJSON) throws Exception {
        if (entity.getName().equals("task_template")) {
            TaskTemplateUtil.getInstance().deleteTemplateDependencies(new Long[]{entityJSON.getId()});
        }
        super.handleDelete(entityDO, apiRequest, entityJSON);
        if (isAssociationOperation) {
            TaskTemplateUtil.getInstance().deleteTemplateDependencies(entityJSON.getId());
        }
    }

    /**
     * Empty override, so the inherited step marks no ids as deleted for these entities.
     */
    @Override
    protected void markAsDeleted(Entity entity, Long[] ids, List<APIRequest> reqList) {
    }

    /**
     * Association entities mark their index field as sortable, to match the TASKINDEX sort in
     * handleSortField. This needs fields.index in the metadata; otherwise the JSON get throws.
     */
    @Override
    protected JSONObject getMetaInfoFor(APIRequest apiRequest) throws Exception {
        JSONObject metaInfo = super.getMetaInfoFor(apiRequest);
        if (isAssociationOperation) {
            JSONObject fields = (JSONObject) metaInfo.get("fields");
            JSONObject task_index = (JSONObject) fields.get("index");
            task_index.put("sortable", true);
        }
        return metaInfo;
    }

    /**
     * The base entity answers the associations, enable and disable operations itself. The organize
     * operation rewrites indexes for any entity served here, and every other operation falls
     * through to the parent.
     */
    @Override
    public APIResult handleOperation(APIRequest apiRequest) throws Exception {
        //Handle association in base non-associated modules. ie in task_template module.
        if (!isAssociationOperation) {
            switch (apiRequest.convenienceOperationName) {
                case "associations":
                    JSONObject response = getTemplateAssociations(apiRequest);
                    apiRequest.er.setData(response);
                    return new APIResult(apiRequest.er);
                // Enable and disable reuse the normal edit path with a one-field input, so
                // disabling also reaches disableTemplate through updateDOForEdit.
                case "enable":
                    return enableOrDisableTemplate(apiRequest, new JSONObject().put("inactive", false));
                case "disable":
                    return enableOrDisableTemplate(apiRequest, new JSONObject().put("inactive", true));
            }
        }
        // Reorders the given ids within one parent. Request and problem association entities are
        // scoped by their parent template column; any other entity passes a null criteria.
        if ("organize".equals(apiRequest.convenienceOperationName)) {
            Criteria crit = null;
            if ("request_task_template".equals(entity.getName())) {
                crit = new Criteria(Column.getColumn("RequestTaskTemplate", "REQTEMPLATEID"), apiRequest.navigationInfo.getParentId(), QueryConstants.EQUAL);
            } else if ("problem_task_template".equals(entity.getName())) {
                crit = new Criteria(Column.getColumn("ProblemTaskTemplate", "PROBLEM_TEMPLATE_ID"), apiRequest.navigationInfo.getParentId(), QueryConstants.EQUAL);
            }
            EntityOrganizeUtil.getInstance().reorderIndexInDB(entity.getName(), apiRequest.inputData.getEntityIDs(), crit, null);
            EntityMessages mgs = new EntityMessages();
            mgs.addLocalizedMesasge(MessageType.SUCCESS, "sdp.admin.common.organize.success", new String[]{ApiInterfaceUtil.getApiInterfaceImpl().getI18nMsg("project.tasks")});
            EntityOrRelationshipResponse er = new EntityOrRelationshipResponse(apiRequest.getEntityOrRelationshipName(), false);
            er.addMessages(mgs);
            return new APIResult(er);
        }
        return super.handleOperation(apiRequest);
    }

    /**
     * Replaces the request input with the given JSON, bound to the entity id from the path, then
     * runs edit and returns the response edit leaves on the request.
     */
    private APIResult enableOrDisableTemplate(APIRequest apiRequest, JSONObject input) throws Exception {
        apiRequest.inputData = new InputData(input, entity, apiRequest.entityId);
        edit(apiRequest);
        return new APIResult(apiRequest.er);
    }

    /**
     * Loads the template DataObject for the path id and returns a JSON object with one array per
     * child entity name. Each entry holds the parent summary under the module name with _task
     * removed (request_task_template becomes request_template), the template summary under
     * task_template, and the mapping id under id. Project entries also carry milestone_template.
     */
    protected JSONObject getTemplateAssociations(APIRequest apiRequest) throws Exception {
        List<Entity> childEntities = entity.getEntitiesThatUseMe().stream()
                .filter(ent -> ent.isDescendantOf(entity))
                .collect(Collectors.toList());

        JSONObject jsonObject = new JSONObject();
        DataObject dataObject = TaskTemplateUtil.getTaskTemplateDO(Collections.singletonList(apiRequest.entityId));
        // Keys are created before mapping rows are read, so every child entity appears in the
        // result, with an empty array when it has no mappings.
        Iterator<Row> rows = dataObject.getRows("TaskTemplateDetails");
        Row row;
        while (rows.hasNext()) {
            row = rows.next();
            for (Entity childEntity : childEntities) {
                String module = childEntity.getName();
                if (!jsonObject.has(module)) {
                    jsonObject.put(module, new JSONArray());
                }
                Iterator<Row> mappingRows = dataObject.getRows(childEntity.getIdentifierField().getTableName(), row);
                while (mappingRows.hasNext()) {
                    Row mappingRow = mappingRows.next();
                    // The child's handler is cast to TaskTemplateHandler so it can name its parent
                    // field; it is passed the bean of the current request.
                    TaskTemplateHandler childEntityHandler = (TaskTemplateHandler) childEntity.getHandlerInstance();
                    Field parentField = EntityFields.getFieldByName(childEntity, childEntityHandler.getParentTemplateFieldName(apiRequest.inputData.getCurrentBeanObject()));
                    Long parentEntityId = (Long) mappingRow.get(parentField.getColumnName());
                    JSONObject parentBean = APIFrameworkUtil.getRefEntityPartialData(parentField.getRefEntity(), parentEntityId);
                    if (module.equals("project_task_template")) {
                        Long milestoneTemplateId = (Long) mappingRow.get("MILESTONETEMPLATEID");
                        if (milestoneTemplateId != null) {
                            parentBean.put("milestone_template", APIFrameworkUtil.getRefEntityPartialData(Entity.getByName("milestone_template"), milestoneTemplateId));
                        } else {
                            // An explicit JSON null keeps the milestone_template key present when
                            // no milestone template is linked.
                            parentBean.put("milestone_template", (JSONObject) null);
                        }
                    }
                    JSONObject assocBean = new JSONObject();
                    assocBean.put(module.replace("_task", ""), parentBean);
                    assocBean.put("task_template", APIFrameworkUtil.getRefEntityPartialData(entity, (Long) mappingRow.get(entity.getIdentifierField().getColumnName())));
                    assocBean.put("id", mappingRow.get("MAPPINGID"));

                    jsonObject.getJSONArray(module).put(assocBean);
                }
            }
        }
        return jsonObject;
    }

    /**
     * Association lists always select task_template, and a request for estimated_effort also
     * selects its days, hours and minutes parts. Nothing is added when the request names no
     * required fields.
     */
    @Override
    protected void addSelectColumnsToSelectQuery(SelectQuery query, ListInfo input) throws Exception {
        if (input.getRequiredFields() != null) {
            if (isAssociationOperation) {
                input.getRequiredFields().add("task_template");
            }
            if (input.getRequiredFields().contains("estimated_effort")) {
                input.getRequiredFields().add("estimated_effort.days");
                input.getRequiredFields().add("estimated_effort.hours");
                input.getRequiredFields().add("estimated_effort.minutes");
            }
        }
        super.addSelectColumnsToSelectQuery(query, input);
    }

    public void applyScopingRulesForSelectQuery(SelectQuery query, APIRequest apiRequest) throws Exception {
        //Exclude project templates for client requests without permission to view project configurations.
        if (apiRequest.requestPolicy.fromClient && !ProjectPermissionUtil.getInstance().isAllowedToViewProjectConfigurations()) {
            Criteria criteria, projectCriteria = new Criteria(Column.getColumn("TaskTemplateDetails", "ENTITY"), "project", QueryConstants.NOT_EQUAL);
            criteria = query.getCriteria();
            criteria = (criteria != null) ? criteria.and(projectCriteria) : projectCriteria;
            query.setCriteria(criteria);
        }
        if (!ServiceDeskUtil.getInstance().isModuleEnabled("ProblemModule")) {
            Criteria criteria, problemCriteria = new Criteria(Column.getColumn("TaskTemplateDetails", "ENTITY"), "problem", QueryConstants.NOT_EQUAL);
            criteria = query.getCriteria();
            criteria = (criteria != null) ? criteria.and(problemCriteria) : problemCriteria;
            query.setCriteria(criteria);
        }
    }

    /**
     * Only the base entity records history of its own, keyed by the TEMPLATEID of the details row
     * rather than the id passed in. Association entities return an empty diff list.
     */
    @Override
    protected List<FieldDiff> addHistoryForOperation(Object id, String operation, String desc, DataObject newdo, DataObject olddo, NavigationInfo info, EntityBeanObject oldBean, EntityBeanObject newBean) throws Exception {
        if (!"task_template".equals(entity.getName())) {
            return new ArrayList<>();
        }
        Object entityid = newdo.getFirstRow("TaskTemplateDetails").get("TEMPLATEID");
        return super.addHistoryForOperation(entityid, operation, desc, newdo, olddo, info, oldBean, newBean);
    }

    /**
     * History diffs for added or deleted entries of this same entity use the column name
     * task_template.
     */
    @Override
    protected String getColNameValueForHisDiffAddDelOper(Entity entityObj) {
        if (entity.equals(entityObj)) {
            return "task_template";
        }
        return super.getColNameValueForHisDiffAddDelOper(entityObj);
    }

    /**
     * The ENTITY column is set after the parent fills the row, so rows written by any association
     * entity are stored as task_template.
     */
    @Override
    protected void fillHistoryRow(Row historyRow, String operation, Long userId, String desc, DataObject currentOrChildEntityDO, EntityBeanObject partialChildObj, Map<String, Long> entityIDMap, JSONObject additionalInfo) throws Exception {
        super.fillHistoryRow(historyRow, operation, userId, desc, currentOrChildEntityDO, partialChildObj, entityIDMap, additionalInfo);
        historyRow.set("ENTITY", "task_template");
    }

    /**
     * For association entities, records an add or delete in the parent entity's history instead of
     * using the default propagation. The parent field and id come from the input bean, or from the
     * stored old bean when there is no input bean. The parent field name is also used as the
     * parent entity name.
     */
    @Override
    protected void propagateHistoryToParent(Object id, String operation, String desc, DataObject childDO, NavigationInfo info, List<FieldDiff> historyDiffValues, EntityBeanObject partialObj, Map<String, Long> entityIDMap, JSONObject additionalInfo) throws Exception {
        APIRequest apiRequest = APIContext.getAPIRequest();
        if (!"task_template".equals(entity.getName())) {
            TaskTemplateBean taskTemplateBean = (TaskTemplateBean) apiRequest.inputData.getCurrentBeanObject();
            String parentFieldName;
            Long parentId;
            if (taskTemplateBean != null) {
                parentFieldName = getParentTemplateFieldName(taskTemplateBean);
                parentId = taskTemplateBean.getEntityBeanObject(parentFieldName).getId();
            } else {
                parentFieldName = getParentTemplateFieldName(apiRequest.authInfo.oldBean);
                parentId = apiRequest.authInfo.oldBean.getEntityBeanObject(parentFieldName).getId();
            }
            // The parent id is put into the shared id map under the parent field name before the
            // parent handler reads it.
            entityIDMap.put(parentFieldName, parentId);

            //Propagate the association history to the parent entity
            APIHandler handler = Entity.getByName(parentFieldName).getHandlerInstance();
            // The logged object is the summary of the linked task_template, found through the
            // TEMPLATEID on the association row.
            Long taskTemplateId = (Long) childDO.getFirstValue(entity.getIdentifierField().getTableName(), "TEMPLATEID");
            partialObj = APIFrameworkUtil.getRefEntityPartialData(Entity.getByName("task_template"), taskTemplateId);
            // navigationInfo is pointed at the parent while the parent handler records the entry,
            // for example as request_task_template_add, and is set to null afterwards. Operations
            // other than add and delete record nothing here.
            apiRequest.navigationInfo = new NavigationInfo(Entity.getByName(parentFieldName), parentId, EntityFields.getRelationshipField(Entity.getByName(parentFieldName), entity), null);
            if(operation.equals("add") || operation.equals("delete")) {
                ((DefaultEntityHandler) handler).addHistoryForChildOperation(parentId, entity, entity.getName() + "_" + operation, desc, partialObj, childDO, entityIDMap);
            }
            apiRequest.navigationInfo = null;
            return;
        }
        super.propagateHistoryToParent(id, operation, desc, childDO, info, historyDiffValues, partialObj, entityIDMap, additionalInfo);
    }

    /**
     * Gives the task_templates field a localized display name when it has none. For owner and
     * marked_owner diffs, values held as UserBean objects are replaced by the user's name.
     */
    @Override
    protected JSONObject transformHistoryDiffJson(JSONObject histDiff) throws Exception {
        JSONObject fieldJSON = super.transformHistoryDiffJson(histDiff).getJSONObject("field");
        if ("task_templates".equals(fieldJSON.getString("name")) && !fieldJSON.has("display_name")) {
            fieldJSON.put("display_name", SDPAPIUtil.getI18NString("sdp.admin.tasktemplate"));
        } else if ("owner".equals(fieldJSON.getString("name")) || "marked_owner".equals(fieldJSON.getString("name"))) {
            /* The diff may be stored as a UserBean object. So for history viewing, we need to get the name.
             * Otherwise the name is stored directly as diff and is left as it is.
             * */

            Object current_value = histDiff.get("current_value");
            if (current_value instanceof UserBean) {
                histDiff.put("current_value", ((UserBean) current_value).getName());
            }

            Object previous_value = histDiff.get("previous_value");
            if (previous_value instanceof UserBean) {
                histDiff.put("previous_value", ((UserBean) previous_value).getName());
            }
        }
        return histDiff;
    }

    /**
     * Leaves out diffs whose column is system_fields or udf_fields, merged with the inherited
     * history filter.
     */
    @Override
    public Criteria getHistoryFilterCriteria(ListInfo input, Long entityId, NavigationInfo navigationInfo) throws Exception {
        Criteria criteria = super.getHistoryFilterCriteria(input, entityId, navigationInfo);
        String[] excludeKeys = new String[]{"system_fields", "udf_fields"};
        criteria = SDPAPIUtil.mergeCriteria(new Criteria(new Column("AdminAuditHistoryDiff","COLUMNNAME"), excludeKeys, QueryConstants.NOT_IN), criteria);
        return criteria;
    }

    /**
     * For task_template, the full bean is cached under the entity cache key plus _FULL. On a miss,
     * the bean is loaded through the parent, and clones of both the full bean and its partial form
     * (under the plain key) are cached. Both entries are registered with the entity's tables plus
     * the dynamic TaskTemplate_Fields table. On a hit, the caller gets a clone of the cached
     * object.
     */
    @Override
    public EntityBeanObject get(Long id) throws Exception {
        if("task_template".equals(entity.getName())){
            String cacheKey = entity.getCacheKey()+"_FULL";
            EntityBeanObject fullObj;
            EntityBeanObject cachedObject = (EntityBeanObject) CacheUtil.getFromLRUCache(cacheKey,id);
            List<String> allTables = new ArrayList<>();
            allTables.addAll(entity.getAllTables());
            allTables.add(MDHSettings.getInstance().getDynamicTableName("TaskTemplate_Fields"));

            if(cachedObject == null) {
                fullObj = super.get(id);
                EntityBeanObject partialObj = getPartialDataFromEntityJSON(id, fullObj);
                CacheUtil.addToLRUCache(cacheKey, id, fullObj.clone(),allTables);
                CacheUtil.addToLRUCache(entity.getCacheKey(), id, partialObj.clone(),allTables);
            }else{
                fullObj = cachedObject.clone();
            }
            return fullObj;
        }
        return super.get(id);
    }

    /**
     * Checks a task template id given in a reference field against the _FULL cache that get fills.
     * On a cache hit, an inactive template raises error 4001 naming the field. A general template,
     * or one whose associated_entity occurs inside the parent name, is accepted without further
     * checks. A cache miss or a mismatch falls through to the inherited validation.
     */
    @Override
    public Long checkAllowedValueAndGetID(Entity referringEntity, Field referringField, Long referringEntityId, JSONObject thisEntityJSON, Long currentValueInDB) throws Exception {
        Field identifierField = EntityFields.getIdentifierField(entity);
        // optLong gives 0 when the identifier key is absent from the input.
        Long entityId = thisEntityJSON.optLong(identifierField.getName());
        APIRequest apiRequest = APIContext.getAPIRequest();
        // On update, the id is accepted without checks unless the input marks "template" as
        // user-given.
        if (EntityOperation.UPDATE.equals(apiRequest.operation) && (apiRequest.inputData.getBeanObjectInInput() == null || !apiRequest.inputData.getBeanObjectInInput().isUserGivenField("template"))) {
            return entityId;
        }
        EntityBeanObject cachedObject = (EntityBeanObject) CacheUtil.getFromLRUCache(entity.getCacheKey() + "_FULL", entityId);
        if (cachedObject != null) {
            if (Boolean.TRUE.equals(cachedObject.get("inactive"))) {
                throw new SDPAPIException(4001, referringField.getName());
            }
            String module = cachedObject.getString("associated_entity");
            String parentEntity = "";
            // The parent name is the first path token, or else the navigation parent, with
            // milestone replaced by its grandparent's parent entity.
            if (apiRequest.firstTokenInPath != null) {
                parentEntity = apiRequest.firstTokenInPath;
            } else {
                parentEntity = apiRequest.navigationInfo.getParentEntity().getName();
                parentEntity = "milestone".equals(parentEntity) ? apiRequest.navigationInfo.getGrandParentInfo().getParentEntity().getName() : parentEntity;
            }
            // This is a substring test: associated_entity request matches a parent name of
            // requests or request.
            Boolean isValidModule = ("general".equals(module) || (parentEntity.contains(module)) ? true : false);
            if (isValidModule) {
                return entityId;
            }
        }
        return super.checkAllowedValueAndGetID(referringEntity, referringField, referringEntityId, thisEntityJSON, currentValueInDB);
    }

    /**
     * Only project_task_template rebuilds its single-record query through getTaskTemplateQuery.
     */
    @Override
    public SelectQuery getSelectQueryForEntityGet(Long id) throws Exception {
        SelectQuery query = super.getSelectQueryForEntityGet(id);
        if(entity.getName().equalsIgnoreCase("project_task_template")) {
            return getTaskTemplateQuery(query);
        }
        return query;
    }

    /**
     * Association lists that include the dynamic TaskTemplate_Fields table are rebuilt by
     * getTaskTemplateQuery. The loop returns at the first matching table, and task_template lists
     * are never rebuilt.
     */
    protected SelectQuery modifyListQuery(ListInfo input, SelectQuery query, APIRequest apiRequest) throws Exception {
        if(!entity.getName().equalsIgnoreCase("task_template")) {
            List<Table> listTables = query.getTableList();
            for (Table table : listTables) {
                if (table.getTableName().equalsIgnoreCase(MDHSettings.getInstance().getDynamicTableName("TaskTemplate_Fields"))) {
                return getTaskTemplateQuery(query);
                }
            }
        }
        return query;
    }

    /**
     * Rebuilds the query on the association table, joining on TEMPLATEID where the join used MAPPINGID to TEMPLATEID.
     */
    public SelectQuery getTaskTemplateQuery(SelectQuery query) {
        // Copies every join onto a new query rooted at the association table. Any join from
        // MAPPINGID to TEMPLATEID becomes a join on TEMPLATEID to TEMPLATEID; only the first
        // column pair of each join is compared.
        List<Join> getJoins = query.getJoins();
        boolean constructNewQuery = false;
        SelectQuery modifiedSql = new SelectQueryImpl(Table.getTable(entity.getIdentifierField().getTableName()));
        for(Join join : getJoins ) {
            String baseTableColumn = join.getBaseTableColumns()[0];
            String refTableColumn = join.getReferencedTableColumns()[0];
            if (baseTableColumn.equalsIgnoreCase("MAPPINGID") && refTableColumn.equalsIgnoreCase("TEMPLATEID") ) {
                modifiedSql.addJoin(new Join(join.getBaseTableName(), join.getReferencedTableName(), new String[]{"TEMPLATEID"}, new String[]{"TEMPLATEID"}, 1));
                constructNewQuery = true;
            } else {
                modifiedSql.addJoin(join);
            }
        }
        // When no join was replaced the original query is returned as is. Otherwise its criteria,
        // select columns and sort columns are copied onto the new query.
        if(constructNewQuery) {
            modifiedSql.setCriteria(query.getCriteria());
            modifiedSql.addSelectColumns(query.getSelectColumns());
            modifiedSql.addSortColumns(query.getSortColumns());
            return modifiedSql;
        }
        return query;
    }
}
