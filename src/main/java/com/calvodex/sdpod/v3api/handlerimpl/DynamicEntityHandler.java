/*
 * Converts the common_module column of dynamic entities between its stored module id and the
 * sub-type name the API shows, using CustomModuleUtil in both directions. All other fields fall
 * through to the parent's conversion. History and diff entries are built as beans whose entity
 * comes from the given field's referenced entity. They are written by sending an add request to
 * the history entity's own handler.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import java.util.List;
import java.util.Map;

import org.json.JSONObject;

import com.adventnet.persistence.DataObject;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.APIHandler;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.servicedesk.utils.CustomModuleUtil;

/**
 * Base handler of dynamic entities (one entity with sub-types reached by name, such as spaces:
 * campus, building, floor, room), whose history is itself a sub-entity written through the API.
 */
public class DynamicEntityHandler extends DefaultEntityHandler
{
    public DynamicEntityHandler(Entity entity)
    {
        super(entity);
    }

    /** The sub-type of a row (common_module: space_campus, space_room...) shows as its name; the row holds its module id. */
    @Override
    protected Object toJSONValue(Field f, Object v) throws Exception
    {
        // A null id is not looked up and goes to the parent conversion.
        if ("common_module".equals(f.getName()) && v != null) {
            return CustomModuleUtil.getEntityName(Long.valueOf(v.toString()));
        }
        return super.toJSONValue(f, v);
    }

    @Override
    protected Object toStoredValue(Field f, Object value) throws Exception
    {
        // Both Java null and JSON null skip the lookup, so clearing the sub-type goes to the
        // parent; a name such as space_room becomes its module id.
        if ("common_module".equals(f.getName()) && value != null && !JSONObject.NULL.equals(value)) {
            return CustomModuleUtil.getEntityID(value.toString());
        }
        return super.toStoredValue(f, value);
    }

    /** A history diff entry: {field, previous_value, current_value} as a bean of the diff entity. */
    protected EntityBeanObject getDiffBean(Field diffField, String fieldOrColName, String udfHolder, Object oldVal, Object newVal, boolean encrypted) throws Exception
    {
        // With no diff field, the bean is made with a null entity.
        EntityBeanObject bean = EntityBeanObject.getNewBeanObject(diffField == null ? null : diffField.getRefEntity());
        bean.put("field", fieldOrColName);
        // Encrypted values are masked on both sides, but a null stays JSON null, so a change from
        // empty to set still shows which side was empty.
        bean.put("previous_value", oldVal == null ? JSONObject.NULL : encrypted ? "******" : oldVal.toString());
        bean.put("current_value", newVal == null ? JSONObject.NULL : encrypted ? "******" : newVal.toString());
        return bean;
    }

    /** A history entry: {operation, operation_time, operation_owner, description} as a bean of the history entity. */
    protected EntityBeanObject getHistoryBean(Field historyField, String operation, Long userId, String desc, DataObject newDO, DataObject oldDO, DataObject childDO, EntityBeanObject partialObj, Map<String, Long> entityIDMap, List<FieldDiff> historyDiffValues) throws Exception
    {
        EntityBeanObject bean = EntityBeanObject.getNewBeanObject(historyField == null ? null : historyField.getRefEntity());
        bean.put("operation", operation);
        // The operation time is stored as the string form of getOperTimeForHistory's value.
        bean.put("operation_time", String.valueOf(getOperTimeForHistory()));
        if (userId != null) {
            // The owner is a nested object holding only the id as a string; for example, user 42
            // gives {"id":"42"}.
            bean.put("operation_owner", new JSONObject().put("id", userId.toString()));
        }
        if (desc != null) {
            bean.put("description", desc);
        }
        return bean;
    }

    /** Adds the history entry under the record in the path, through the history entity's handler. */
    protected void handleHistoryRequest(InputData inputData, NavigationInfo info, String operation) throws Exception
    {
        Entity historyEntity = inputData.getEntity();
        // With no history entity, nothing is written and no error is raised.
        if (historyEntity == null) {
            return;
        }
        // The input is wrapped under the entity's name, for example {"history": {...}} for an
        // entity named history, which is the shape the add request is built from.
        JSONObject wrapped = new JSONObject().put(historyEntity.getName(), inputData.getInputJSON());
        APIRequest req = APIRequest.getInstance(new InputData(wrapped, historyEntity, (Long) null), info, true, EntityOperation.ADD);
        // Set on the built request so its policy skips authorization for this nested add.
        req.requestPolicy.skipAuthorization = Boolean.TRUE;
        APIHandler h = historyEntity.getHandlerInstance();
        // Any exception from the history handler propagates out of this method to the caller.
        h.handleAPICall(req);
    }
}
