/*
 * Extends the default entity handling for workflow statements so that every conversion between an
 * input bean, a DataObject and an output bean runs in the same order. The default conversion runs
 * first. Then the bean gets its type name and its workflow's module. Last, the Statement_Attribute
 * key/value rows are written or read through WorkflowUtil. The workflow id comes from the
 * statement row when there is one, and otherwise from the parent id of the call's navigation.
 * Beyond that, the handler runs an extra notification-template step after an add, resolves
 * statement references given by key within the current workflow, and limits a connector's choices
 * to the statements of its own workflow.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.utils.WorkflowUtil;

/**
 * The statements (nodes) of a workflow: a statement row of its workflow, with the attributes of its
 * type kept as key/value rows (Statement_Attribute) and read back in the module's form; statements
 * are named by their key within their workflow.
 */
public class StatementHandler extends DefaultEntityHandler
{
    private static final String ATTRIBUTES = "Statement_Attribute";

    public StatementHandler(Entity entity)
    {
        super(entity);
    }

    /** The statement's type by name and the module of its workflow, which the attribute rules need. */
    private void fillTypeAndModule(APIRequest apiRequest, EntityBeanObject bean, Long workflowId) throws Exception
    {
        // The type is filled only when it has an id but no name, so a caller-supplied name is kept
        // as it is. The id goes through toString, so a number and a numeric string both work. When
        // no Statement_Type row matches, the name is set to JSONObject.NULL, so the key is still
        // present.
        JSONObject type = bean.optJSONObject("type");
        if (type != null && !type.has("name") && type.has("id")) {
            Row row = DataAccess.get("Statement_Type", new Criteria(Column.getColumn("Statement_Type", "STATEMENTTYPEID"), Long.valueOf(type.get("id").toString()), 0)).getRow("Statement_Type");
            type.put("name", row == null ? JSONObject.NULL : row.get("STATEMENTTYPE"));
        }
        // A module already on the bean is never overwritten, and without a workflow id no module
        // is added.
        if (bean.optJSONObject("module") == null && workflowId != null) {
            bean.put("module", new JSONObject().put("name", WorkflowUtil.getWorkflowModuleFromThreadLocal(workflowId)));
        }
    }

    /**
     * The first Statement row's WORKFLOWID is used before the navigation parent, so a stored
     * statement keeps its own workflow. The result is null when neither source has a value.
     */
    private static Long workflowOf(APIRequest apiRequest, DataObject dobj) throws Exception
    {
        Object id = dobj == null ? null : dobj.getFirstValue("Statement", "WORKFLOWID");
        if (id == null && apiRequest != null && apiRequest.navigationInfo != null) {
            id = apiRequest.navigationInfo.getParentId();
        }
        return id == null ? null : Long.valueOf(id.toString());
    }

    @Override
    protected DataObject convertToDO(APIRequest apiRequest) throws Exception
    {
        // The default conversion must run first, because workflowOf reads WORKFLOWID from the
        // DataObject it builds and the attribute rows are added to that same DataObject.
        DataObject dobj = super.convertToDO(apiRequest);
        fillTypeAndModule(apiRequest, apiRequest.inputData.getCurrentBeanObject(), workflowOf(apiRequest, dobj));
        WorkflowUtil.addAttributesToDO(dobj, apiRequest, WorkflowUtil.getStatementAttributeFields(), entity, ATTRIBUTES, "STATEMENTID", "ATTRIBUTE_KEY", "ATTRIBUTE_VALUE");
        return dobj;
    }

    @Override
    protected void updateDOForEdit(APIRequest apiRequest, DataObject dobj) throws Exception
    {
        super.updateDOForEdit(apiRequest, dobj);
        EntityBeanObject bean = apiRequest.inputData.getCurrentBeanObject();
        // An edit bean may hold only the keys the caller changed. Without a type, it gets the
        // stored STATEMENTTYPEID so that fillTypeAndModule can still resolve the type name before
        // the attributes are written.
        if (!bean.has("type")) {
            bean.put("type", new JSONObject().put("id", dobj.getFirstValue("Statement", "STATEMENTTYPEID")));
        }
        fillTypeAndModule(apiRequest, bean, workflowOf(apiRequest, dobj));
        WorkflowUtil.addAttributesToDOForEdit(dobj, apiRequest, WorkflowUtil.getStatementAttributeFields(), entity, ATTRIBUTES, "STATEMENTID", "ID", "ATTRIBUTE_KEY", "ATTRIBUTE_VALUE");
    }

    /** The statement with its attributes (left out when the caller asks to skip them). */
    @Override
    protected EntityBeanObject convertToJSON(APIRequest apiRequest, DataObject dobj) throws Exception
    {
        EntityBeanObject bean = super.convertToJSON(apiRequest, dobj);
        // A null request counts as not skipping. Any non-null SkipStatementAttributes value leaves
        // out both the type/module filling and the attributes.
        if (apiRequest == null || apiRequest.getTransientValue("SkipStatementAttributes") == null) {
            fillTypeAndModule(apiRequest, bean, workflowOf(apiRequest, dobj));
            WorkflowUtil.addAttributesToJSON(bean, apiRequest, dobj, entity, ATTRIBUTES, "STATEMENTID", "ATTRIBUTE_KEY", "ATTRIBUTE_VALUE");
        }
        return bean;
    }

    @Override
    protected JSONArray converToJSONArray(APIRequest apiRequest, SelectQuery query, ListInfo listInfo) throws Exception
    {
        JSONArray list = super.converToJSONArray(apiRequest, query, listInfo);
        // Here the request is dereferenced directly, so it must not be null. An empty list skips
        // the work entirely.
        if (list.length() > 0 && apiRequest.getTransientValue("SkipStatementAttributes") == null) {
            for (int i = 0; i < list.length(); i++) {
                EntityBeanObject bean = (EntityBeanObject) list.get(i);
                // List entries are already beans, so the workflow id is read from each bean's
                // "workflow" object. A bean without one gets no module from its workflow.
                fillTypeAndModule(apiRequest, bean, bean.optJSONObject("workflow") == null ? null : Long.valueOf(bean.getJSONObject("workflow").get("id").toString()));
            }
            // The attributes of the whole list are added in one call, after every bean has its
            // type and module.
            WorkflowUtil.addAttributesToJSONArray(list, apiRequest, listInfo, entity, ATTRIBUTES, "STATEMENTID", "ATTRIBUTE_KEY", "ATTRIBUTE_VALUE");
        }
        return list;
    }

    @Override
    protected void handleDelete(DataObject entityDO, APIRequest apiRequest, EntityBeanObject entityJSON) throws Exception
    {
        // The attribute rows of the statement are removed before the default delete removes the
        // statement, so no attribute row stays behind without its statement.
        DataAccess.delete(new Criteria(Column.getColumn(ATTRIBUTES, "STATEMENTID"), entityJSON.getId(), 0));
        super.handleDelete(entityDO, apiRequest, entityJSON);
    }

    /** The notification templates of an Approval or Stage statement (added by its listener), then each attached to the new statement. */
    @Override
    protected void runSubRequests(APIRequest apiRequest, Long id) throws Exception
    {
        // The presence of sub-requests is read before the first run, and only that earlier state
        // decides whether the attach step follows. The second run takes the same statement id, so
        // the attach sub-request targets the statement that was just added.
        boolean templates = !apiRequest.subRequest.isEmpty();
        super.runSubRequests(apiRequest, id);
        if (templates && apiRequest.operation == EntityOperation.ADD) {
            WorkflowUtil.addAttachNotificationContentSubRequest(apiRequest);
            super.runSubRequests(apiRequest, id);
        }
    }

    /** Attaching the notification content of an Approval or Stage statement. */
    @Override
    public APIResult handleOperation(APIRequest apiRequest) throws Exception
    {
        // With the constant on the left, a null operation name simply falls through to the default
        // handling.
        if (WorkflowUtil.OPERATION_ATTACH_NOTIFICATION_CONTENT.equals(apiRequest.convenienceOperationName)) {
            return WorkflowUtil.attachNotificationContent(apiRequest);
        }
        return super.handleOperation(apiRequest);
    }

    /** A statement named by its key (as the connectors of a workflow name them) is looked up within the workflow of the call. */
    @Override
    public Long checkAllowedValueAndGetID(Entity referringEntity, Field referringField, Long referringEntityId, JSONObject thisEntityJSON, Long currentValueInDB) throws Exception
    {
        // The request is taken from APIContext because the parameters don't carry it. Without a
        // navigation parent, lookup by key is never tried.
        APIRequest request = com.calvodex.sdpod.v3api.APIContext.getAPIRequest();
        Long workflowId = request == null || request.navigationInfo == null ? null : request.navigationInfo.getParentId();
        // Lookup by key applies only when the JSON names a key and no id. For example, {"key":
        // "start"} under workflow 5 matches the Statement row with STATEMENT_KEY "start" and
        // WORKFLOWID 5. When there is no match, null is returned and no exception is raised.
        if (thisEntityJSON != null && !thisEntityJSON.has("id") && thisEntityJSON.has("key") && workflowId != null) {
            Criteria crit = new Criteria(Column.getColumn("Statement", "STATEMENT_KEY"), thisEntityJSON.get("key").toString(), 0)
                    .and(new Criteria(Column.getColumn("Statement", "WORKFLOWID"), workflowId, 0));
            Row row = DataAccess.get("Statement", crit).getRow("Statement");
            return row == null ? null : (Long) row.get("STATEMENTID");
        }
        return super.checkAllowedValueAndGetID(referringEntity, referringField, referringEntityId, thisEntityJSON, currentValueInDB);
    }

    /** A connector refers to the statements of its own workflow only. */
    @Override
    public Criteria modifyCriteriaForReferEntityAllowedValues(Criteria baseCrit, Entity referEnt, Long id, Field referringField, Object referEntData, Object currentValueInDB, ArrayList<Join> joins, APIRequest apiRequest) throws Exception
    {
        // The default criteria are kept and narrowed with the workflow condition. When the default
        // gives null, the workflow condition becomes the whole criteria. Referring entities other
        // than "connector" get the default criteria unchanged.
        Criteria crit = super.modifyCriteriaForReferEntityAllowedValues(baseCrit, referEnt, id, referringField, referEntData, currentValueInDB, joins, apiRequest);
        Long workflowId = apiRequest == null || apiRequest.navigationInfo == null ? null : apiRequest.navigationInfo.getParentId();
        if (referEnt != null && "connector".equals(referEnt.getName()) && workflowId != null) {
            Criteria own = new Criteria(Column.getColumn("Statement", "WORKFLOWID"), workflowId, 0);
            crit = crit == null ? own : crit.and(own);
        }
        return crit;
    }
}
