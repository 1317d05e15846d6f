/*
 * Computes and applies field changes for an entity. fireAction walks the detail's field list,
 * skips fields that already hold a value unless override is set, and builds each field's JSON into
 * one final bean. It then adds a script's complete JSON on top, passes the result through
 * overridable hooks, fills in reference ids and writes it. Before the record is saved, the values
 * go straight into the bindings' new object and are recorded as differing values. After the save,
 * or with no run, an internal update API call makes the change, and its output replaces the
 * bindings' new object.
 */
package com.calvodex.sdpod.v3api.workflow.action;

import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.EntityLocator;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.EntityHandler;
import com.calvodex.sdpod.v3api.rule.Variable;
import com.calvodex.sdpod.v3api.workflow.EntityDOHolder;
import com.calvodex.sdpod.v3api.workflow.WorkFlowConstants;
import com.calvodex.sdpod.v3api.workflow.WorkFlowExecutionIO;
import com.calvodex.sdpod.v3api.workflow.WorkFlowOperationInfo;
import com.calvodex.sdpod.v3api.workflow.WorkFlowTransientObject;
import com.calvodex.sdpod.v3api.workflow.config.WorkFlowConfig;
import com.calvodex.sdpod.v3api.workflow.event.EntityInternalEvent;

import com.calvodex.sdpod.v3api.utils.workorder.WorkOrderAPIUtil;
import com.calvodex.servicedesk.workorder.util.WorkOrderTransientObject;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.tuple.Triple;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sets fields of the entity a rule runs on. Before the write the values go straight into the bean
 * being saved; after it, through an internal update of the entity. Without "override", a field
 * that already has a value keeps it. A value may be a placeholder "${field}" or "$(old.field)"
 * read from the entity.
 */
public class FieldUpdateActionDispatcher extends AbstractActionDispatcher {

    private static final Logger LOGGER = Logger.getLogger(FieldUpdateActionDispatcher.class.getName());
    /**
     * Matches a whole value such as "${subject}" or "$(old.status)" and captures the inner name,
     * here "subject" or "old.status"; text around the placeholder makes it a plain value.
     */
    private static final Pattern PLACEHOLDER = Pattern.compile("^\\$[{(]([^})]+)[})]$");

    /**
     * The same object as actionDetail, cast once here; any other detail class fails with a
     * ClassCastException.
     */
    protected FieldUpdateDetail fieldUpdateActionDetail;

    public FieldUpdateActionDispatcher(WorkFlowExecutionIO workFlowExecutionIO, ActionDetail actionDetail) {
        super(workFlowExecutionIO, actionDetail);
        this.fieldUpdateActionDetail = (FieldUpdateDetail) actionDetail;
    }

    /**
     * For the JSON a script or class hands back: INPUT_DATA (an object, or an array of objects
     * merged in order) is the complete JSON to update.
     */
    public FieldUpdateActionDispatcher(WorkFlowExecutionIO workFlowExecutionIO, String module, JSONObject inputJSONFromScript) throws JSONException {
        // The new detail has an empty field list, so only the complete JSON built here is applied.
        this(workFlowExecutionIO, new FieldUpdateDetail(module, FieldUpdateActionDispatcher.class));
        JSONObject complete = new JSONObject();
        // Without an INPUT_DATA key, the whole operation object, OPERATIONNAME included, is taken
        // as the update.
        Object input = inputJSONFromScript.has("INPUT_DATA") ? inputJSONFromScript.get("INPUT_DATA") : inputJSONFromScript; //No I18N
        if (input instanceof JSONArray) {
            for (Object item : (JSONArray) input) {
                if (item instanceof JSONObject) {
                    for (String key : ((JSONObject) item).keySet()) {
                        // Later objects win on shared keys: [{a:1},{a:3,b:2}] merges to {a:3,b:2}.
                        complete.put(key, ((JSONObject) item).get(key));
                    }
                }
            }
        } else if (input instanceof JSONObject) {
            // The object is used as it is, not copied.
            complete = (JSONObject) input;
        }
        fieldUpdateActionDetail.completeJSONToUpdate = Optional.of(complete);
    }

    @Override
    protected void fireAction(EntityDOHolder bindings) throws Exception {
        Entity entity = bindings.getEntity();
        // The current state used by the override test: the new object itself when it is already a
        // bean, otherwise a bean made from it.
        EntityBeanObject currentBean = toBean(entity, bindings.getNewEntityObject());
        // Collects every change made by this firing, starting empty.
        EntityBeanObject finalJSON = EntityBeanObject.getNewBeanObject(entity);
        for (Triple<String, Object, Object> fieldValue : fieldUpdateActionDetail.getFieldValueList()) {
            String fieldName = fieldValue.getLeft();
            JSONObject updateConfig = fieldValue.getMiddle() instanceof JSONObject ? (JSONObject) fieldValue.getMiddle() : null;
            Object value = resolvePlaceholder(fieldValue.getRight(), bindings);
            // A field is skipped only when override applies to it, override is off and the record
            // already has a value; by default, fields with an update config are always set.
            if (considerOverrideForField(entity, fieldName, updateConfig) && !fieldUpdateActionDetail.isOverride && hasValue(currentBean, fieldName)) {
                continue;
            }
            constructAndUpdateJSONForField(bindings, fieldUpdateActionDetail, entity, finalJSON, fieldName, value, updateConfig);
        }
        // The complete JSON is applied after the field list, so its keys replace any values the
        // list set for the same keys.
        if (fieldUpdateActionDetail.completeJSONToUpdate.isPresent() && !processCompleteJSONToUpdate(bindings, fieldUpdateActionDetail, entity, finalJSON)) {
            return;
        }
        modifyFinalJSON(entity, currentBean, finalJSON);
        // With nothing left to change there is no write and no recorded diff.
        if (finalJSON.length() == 0) {
            return;
        }
        EntityBeanObject toApply = validateAndPreProcessCompleteJSONToUpdate(bindings, fieldUpdateActionDetail, entity, currentBean, finalJSON);
        resolveReferences(entity, toApply);
        // Having no run counts as after the write, so a standalone field update always goes
        // through the API.
        boolean postDB = !workFlowExecutionIO.isPresent() || workFlowExecutionIO.get().invocationType == WorkFlowConfig.WorkFlowInvocationType.POST_DB;
        if (postDB) {
            updateThroughAPI(bindings, entity, toApply);
        } else {
            applyToBean(bindings, toApply);
        }
    }

    private static EntityBeanObject toBean(Entity entity, JSONObject json) throws Exception {
        // The bean itself is returned, not a copy.
        if (json instanceof EntityBeanObject) {
            return (EntityBeanObject) json;
        }
        return EntityBeanObject.getNewBeanObject(entity, json == null ? new JSONObject() : json);
    }

    /**
     * Before the write: puts each value into the bean being saved and records what changed.
     */
    private void applyToBean(EntityDOHolder bindings, EntityBeanObject toApply) throws Exception {
        JSONObject target = bindings.getNewEntityObject();
        WorkFlowOperationInfo.OperationDetail current = currentOperation();
        for (String key : new ArrayList<>(toApply.keySet())) {
            Object oldValue = target.opt(key);
            Object newValue = toApply.get(key);
            // When a UDF holder field is an object both before and after, the new inner keys are
            // merged into the existing object so other custom fields remain; a copy taken first
            // serves as the old value for the diff.
            if (newValue instanceof JSONObject && oldValue instanceof JSONObject && isHolder(bindings.getEntity(), key)) {
                JSONObject previous = new JSONObject();
                for (String inner : ((JSONObject) oldValue).keySet()) {
                    previous.put(inner, ((JSONObject) oldValue).get(inner));
                }
                for (String inner : ((JSONObject) newValue).keySet()) {
                    ((JSONObject) oldValue).put(inner, ((JSONObject) newValue).get(inner));
                }
                newValue = oldValue;
                oldValue = previous;
            } else {
                // Any other field is replaced whole, including a holder given as a non-object.
                target.put(key, newValue);
            }
            if (current != null) {
                // Without an ongoing operation the change is applied but not recorded.
                current.addDifferingValue(key, new FieldDiff(key, oldValue, newValue));
            }
        }
    }

    /**
     * Gives each reference set by name (a priority "High") the id of the record it names, as the
     * referred entity's handler finds it; a name it does not find is left as given.
     */
    private void resolveReferences(Entity entity, EntityBeanObject toApply) {
        if (entity == null) {
            return;
        }
        for (String key : new ArrayList<>(toApply.keySet())) {
            Field field = EntityFields.getFieldByName(entity, key);
            Object value = toApply.opt(key);
            // Only object values of reference fields that lack an id are looked up: {name:"High"}
            // qualifies, {id:3} does not.
            if (field == null || field.getRefEntity() == null || !(value instanceof JSONObject) || ((JSONObject) value).has("id")) {
                continue;
            }
            try {
                Object handler = EntityLocator.getEntityHandler(field.getRefEntity());
                if (handler instanceof EntityHandler) {
                    // On success the id is added beside the name, so {name:"High"} becomes
                    // {name:"High", id:2}; a null id leaves the value unchanged.
                    Long id = ((EntityHandler) handler).checkAllowedValueAndGetID(entity, field, entityID, (JSONObject) value, null);
                    if (id != null) {
                        ((JSONObject) value).put("id", id);
                    }
                }
            } catch (Exception e) {
                LOGGER.log(Level.FINE, "Reference " + key + " kept as given", e); //No I18N
            }
        }
    }

    private static boolean isHolder(Entity entity, String key) {
        Field field = entity == null ? null : EntityFields.getFieldByName(entity, key);
        // Unknown fields and a null entity count as not holders.
        return field != null && field.isUDFFieldHolder();
    }

    private WorkFlowOperationInfo.OperationDetail currentOperation() {
        if (workFlowOperationInfo.isPresent() && !workFlowOperationInfo.get().getOnGoingWorkFlowOperationStack().isEmpty()) {
            // The innermost ongoing operation is the one at the top of the stack.
            return workFlowOperationInfo.get().getOnGoingWorkFlowOperationStack().peek();
        }
        return null;
    }

    /**
     * After the write: updates the entity through its own API as the workflow's user, marked as a
     * workflow field update, and takes the result into the bindings.
     */
    private void updateThroughAPI(EntityDOHolder bindings, Entity entity, EntityBeanObject toApply) throws Exception {
        // The run's entity id wins; otherwise the id of the new object is used, which optLong
        // gives as 0 when it is missing.
        Long id = entityID != null ? entityID : bindings.getNewEntityObject().optLong("id");
        WorkFlowTransientObject wfTransObj = new WorkFlowTransientObject();
        // Flags on the transient object tell the update path that it comes from a post-write field
        // update action.
        wfTransObj.validationForFieldUpdateAction = Optional.of(Boolean.TRUE);
        wfTransObj.setInvokedFromPostDBWorkFlow(true);
        EntityInternalEvent internalEvent = getEntityInternalEventForInternalUpdate();
        wfTransObj.entityInternalEvent = Optional.ofNullable(internalEvent);
        HashMap transientMap = new HashMap();
        transientMap.put(WorkFlowConstants.WORKFLOW_TRANSIENT_OBJECT, wfTransObj);
        // For requests, the stored work order bean is read before the update and passed in the
        // transient map under WORKORDER_TRANSIENT_OBJECT.
        if ("request".equals(entity.getName())) {
            // A request's validator leaves the old request to the workflow that updates it.
            WorkOrderTransientObject woTransObj = new WorkOrderTransientObject();
            woTransObj.setOldWOBean(WorkOrderAPIUtil.getInstance().getWorkOrderBean(id));
            transientMap.put("WORKORDER_TRANSIENT_OBJECT", woTransObj);
        }
        InternalAPICallDetail.CRUDAPICallBuilder builder = InternalAPICallDetail.InternalAPICallBuilder.getBuilderForUpdateAPI(entity, id, toApply);
        builder.setTransientMap(transientMap);
        // No user is set on the builder when the run has no invoking user.
        if (workFlowExecutionIO.isPresent() && workFlowExecutionIO.get().workFlowInvokerUserID != null) {
            builder.setUserId(workFlowExecutionIO.get().workFlowInvokerUserID);
        }
        InternalAPICallDetail.InternalAPICallResult result = builder.buildAndInvoke();
        // A failed call becomes a recorded failure, not an exception, and the bindings keep their
        // old object.
        if (!result.isAPICallSuccessfull()) {
            addActionFailure("Field update failed : " + result.getErrorMessage()); //No I18N
            return;
        }
        // Output of any other type leaves the bindings' object as it was.
        if (result.getOutputData() instanceof JSONObject) {
            bindings.setNewEntityObject((JSONObject) result.getOutputData());
        }
        WorkFlowOperationInfo.OperationDetail current = currentOperation();
        if (current != null) {
            for (String key : toApply.keySet()) {
                // Old values are not known here, so each diff records null as the previous value.
                current.addDifferingValue(key, new FieldDiff(key, null, toApply.get(key)));
            }
        }
    }

    /**
     * Replaces a placeholder value by the entity's value of the field it names.
     */
    protected Object resolvePlaceholder(Object value, EntityDOHolder bindings) throws Exception {
        if (value instanceof String) {
            // Surrounding spaces are ignored, so " ${subject} " still matches.
            Matcher m = PLACEHOLDER.matcher(((String) value).trim());
            if (m.matches()) {
                // Variable evaluates the captured name against the bindings; whatever it yields,
                // null included, becomes the value.
                return new Variable(m.group(1)).evaluate(bindings);
            }
        }
        // Non-text values, and text that is not a single placeholder, pass through unchanged.
        return value;
    }

    private static boolean hasValue(JSONObject bean, String fieldName) {
        // A reference addressed through .id or .name is tested by its parent, so "group.name"
        // checks "group"; "udf_fields.udf_sline_1" is read by its full path.
        String top = fieldName.endsWith(".id") || fieldName.endsWith(".name") ? fieldName.substring(0, fieldName.lastIndexOf('.')) : fieldName;
        Object value = bean == null ? null : readDotted(bean, top);
        // JSON null, empty text and an empty array count as no value; false and 0 count as values.
        if (value == null || JSONObject.NULL.equals(value)) {
            return false;
        }
        if (value instanceof String) {
            return !((String) value).isEmpty();
        }
        if (value instanceof JSONArray) {
            return ((JSONArray) value).length() > 0;
        }
        return true;
    }

    private static Object readDotted(JSONObject obj, String path) {
        Object current = obj;
        for (String part : path.split("\\.")) {
            // A path through a non-object, such as "a.b" where a is text, yields null.
            if (!(current instanceof JSONObject)) {
                return null;
            }
            current = ((JSONObject) current).opt(part);
        }
        return current;
    }

    /**
     * Whether the override setting applies to the field; when not, the field is always set.
     */
    protected boolean considerOverrideForField(Entity entity, String fieldName, JSONObject updateConfig) throws Exception {
        // By default, override applies only to fields listed without a config or with an empty
        // one.
        return updateConfig == null || updateConfig.length() == 0;
    }

    /**
     * Hook to check and prepare the JSON of one field before it joins the final JSON.
     */
    protected EntityBeanObject validateAndPreProcessJSONForField(EntityDOHolder entityDOHolder, Entity entityOfUpdateField, Field field, EntityBeanObject updateJSONForField, EntityBeanObject finalEntityJSONToUpdate, EntityBeanObject existingEntityBeanObjectClone) throws Exception {
        // By default the field JSON is returned unchanged; subclasses may check or rewrite it.
        return updateJSONForField;
    }

    /**
     * Puts one field's new value into the final JSON. A dotted name ("group.name",
     * "udf_fields.udf_sline_1") sets the inner key of the field.
     */
    protected void constructAndUpdateJSONForField(EntityDOHolder entityDOHolder, FieldUpdateDetail fieldUpdateActionDetail, Entity entityOfUpdateField, EntityBeanObject finalEntityJSONToUpdate, String fieldName, Object valueToUpdate, JSONObject updateConfig) throws Exception {
        int dot = fieldName.indexOf('.');
        // For example, "group.name" gives the top "group" and the inner path "name", while
        // "priority" has no dot and is set whole.
        String topName = dot < 0 ? fieldName : fieldName.substring(0, dot);
        Field field = entityOfUpdateField == null ? null : EntityFields.getFieldByName(entityOfUpdateField, topName);
        EntityBeanObject updateJSONForField = EntityBeanObject.getNewBeanObject(entityOfUpdateField);
        JSONObject current = entityDOHolder.getNewEntityObject();
        if (dot < 0) {
            Object currentValue = current == null ? null : current.opt(fieldName);
            // A non-dotted field goes through updateFieldValue with its config wrapped in, so
            // references, collections and empty text are handled there; its current value comes
            // from the new object.
            Object value = updateFieldValue(field, currentValue, withConfig(valueToUpdate, updateConfig), entityDOHolder, finalEntityJSONToUpdate);
            updateJSONForField.put(fieldName, value == null ? JSONObject.NULL : value);
        } else {
            // The inner object already built for this top name is reused, so "udf_fields.a" and
            // "udf_fields.b" end up in one object.
            JSONObject inner = finalEntityJSONToUpdate.optJSONObject(topName);
            inner = inner == null ? new JSONObject() : inner;
            Object value = valueToUpdate;
            if (value instanceof String && field != null && field.isUDFFieldHolder()) {
                // Text for a UDF holder is converted without field info: empty text becomes null
                // and JSON text is parsed, but no reference wrapping applies.
                value = updateFieldValue(null, null, value, entityDOHolder, finalEntityJSONToUpdate);
            }
            // Null is stored as JSON null because putting a Java null would drop the key.
            putDotted(inner, fieldName.substring(dot + 1), value == null ? JSONObject.NULL : value);
            updateJSONForField.put(topName, inner);
        }
        // The hook gets a clone of the current bean, or a bean built from a plain object.
        EntityBeanObject existingClone = current instanceof EntityBeanObject ? ((EntityBeanObject) current).clone() : toBean(entityOfUpdateField, current);
        updateJSONForField = validateAndPreProcessJSONForField(entityDOHolder, entityOfUpdateField, field, updateJSONForField, finalEntityJSONToUpdate, existingClone);
        // Keys the hook returns overwrite earlier entries in the final JSON.
        for (String key : updateJSONForField.keySet()) {
            finalEntityJSONToUpdate.put(key, updateJSONForField.get(key));
        }
    }

    private static void putDotted(JSONObject obj, String path, Object value) {
        int dot = path.indexOf('.');
        if (dot < 0) {
            // For example, the path "a.b" with value 1 turns {} into {a:{b:1}}; an existing inner
            // object for "a" is kept and written into.
            obj.put(path, value);
            return;
        }
        String head = path.substring(0, dot);
        JSONObject inner = obj.optJSONObject(head);
        if (inner == null) {
            inner = new JSONObject();
            obj.put(head, inner);
        }
        putDotted(inner, path.substring(dot + 1), value);
    }

    private static Object withConfig(Object value, Object updateConfig) {
        if (updateConfig == null) {
            return value;
        }
        // Any config, even an empty object, wraps the value as {value, update_config}, which
        // updateFieldValue unpacks.
        JSONObject wrapped = new JSONObject();
        wrapped.put("value", value == null ? JSONObject.NULL : value);
        wrapped.put("update_config", updateConfig);
        return wrapped;
    }

    /**
     * The value to store for a field: a reference is given as {id} for a number and {name} for a
     * text; a multi-valued field is added to, taken from or cleared by its update config; empty
     * text clears the field.
     */
    protected Object updateFieldValue(Field field, Object currentValue, Object valueToUpdate, EntityDOHolder currentDOHolder, EntityBeanObject finalEntityJSONToUpdate) {
        WorkFlowConfig.FieldUpdateConfigType configType = WorkFlowConfig.FieldUpdateConfigType.SET;
        if (valueToUpdate instanceof JSONObject && ((JSONObject) valueToUpdate).has("update_config")) {
            JSONObject wrapped = (JSONObject) valueToUpdate;
            Object config = wrapped.get("update_config"); //No I18N
            // The type starts as SET and is read from a config object's "type" key, or from the
            // config itself as text.
            configType = WorkFlowConfig.FieldUpdateConfigType.getValueForString(config instanceof JSONObject ? ((JSONObject) config).optString("type") : String.valueOf(config)); //No I18N
            valueToUpdate = wrapped.opt("value");
        }
        // Null, JSON null and empty text clear the field, whatever the config type.
        if (valueToUpdate == null || JSONObject.NULL.equals(valueToUpdate) || "".equals(valueToUpdate)) {
            return JSONObject.NULL;
        }
        if (valueToUpdate instanceof String) {
            String str = ((String) valueToUpdate).trim();
            if (str.startsWith("{") || str.startsWith("[")) {
                try {
                    // Text that looks like JSON is parsed; text that fails to parse stays as text.
                    valueToUpdate = str.startsWith("{") ? new JSONObject(str) : new JSONArray(str);
                } catch (JSONException e) {
                    LOGGER.log(Level.FINE, "Field update value is plain text : {0}", str); //No I18N
                }
            }
        }
        boolean isRef = field != null && field.getRefEntityName() != null;
        if (field != null && field.isCollection()) {
            // A single value becomes a one-element list before the config is applied.
            JSONArray values = valueToUpdate instanceof JSONArray ? (JSONArray) valueToUpdate : new JSONArray().put(valueToUpdate);
            JSONArray newValues = new JSONArray();
            for (Object v : values) {
                newValues.put(isRef ? refValue(v) : v);
            }
            JSONArray existing = currentValue instanceof JSONArray ? (JSONArray) currentValue : new JSONArray();
            switch (configType) {
                // APPEND keeps duplicates: the existing [{id:1}] with "1" gives [{id:1},{id:1}].
                case APPEND:
                    JSONArray appended = new JSONArray();
                    existing.forEach(appended::put);
                    newValues.forEach(appended::put);
                    return appended;
                // REMOVE drops each existing entry that matches any given one, so [{id:3},{id:4}]
                // less "3" leaves [{id:4}].
                case REMOVE:
                    JSONArray kept = new JSONArray();
                    for (Object v : existing) {
                        if (!containsValue(newValues, v)) {
                            kept.put(v);
                        }
                    }
                    return kept;
                case REMOVE_ALL:
                    return new JSONArray();
                // SET, and any other type, replaces the list with the given values.
                default:
                    return newValues;
            }
        }
        // Single-valued references are wrapped; other values are stored as given.
        return isRef ? refValue(valueToUpdate) : valueToUpdate;
    }

    private static Object refValue(Object value) {
        if (value instanceof JSONObject) {
            return value;
        }
        // Whole-number text gives an id, so "5" becomes {id:5}, while "High" or "5.0" becomes a
        // name such as {name:"High"}.
        String str = String.valueOf(value).trim();
        JSONObject ref = new JSONObject();
        try {
            ref.put("id", Long.valueOf(str));
        } catch (NumberFormatException e) {
            ref.put("name", str);
        }
        return ref;
    }

    private static boolean containsValue(JSONArray values, Object v) {
        for (Object o : values) {
            // Two entries match when their JSON text is equal, or else when their ids are equal if
            // the given entry has one, or else when their names are equal ignoring case.
            if (String.valueOf(o).equals(String.valueOf(v)) || (o instanceof JSONObject && v instanceof JSONObject
                    && (((JSONObject) o).has("id") ? String.valueOf(((JSONObject) o).opt("id")).equals(String.valueOf(((JSONObject) v).opt("id")))
                    : String.valueOf(((JSONObject) o).opt("name")).equalsIgnoreCase(String.valueOf(((JSONObject) v).opt("name")))))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Takes the complete JSON handed back by a script into the final JSON; false stops the action.
     */
    protected boolean processCompleteJSONToUpdate(EntityDOHolder entityDOHolder, FieldUpdateDetail fieldUpdateActionDetail, Entity entityOfUpdateField, EntityBeanObject finalEntityJSONToUpdate) throws Exception {
        // By default every key is copied over earlier values, and the action is never stopped.
        JSONObject complete = fieldUpdateActionDetail.completeJSONToUpdate.get();
        Iterator<String> keys = complete.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            finalEntityJSONToUpdate.put(key, complete.get(key));
        }
        return true;
    }

    /**
     * Hook to check the whole update against the current bean; gives the JSON to apply.
     */
    protected EntityBeanObject validateAndPreProcessCompleteJSONToUpdate(EntityDOHolder entityDOHolder, FieldUpdateDetail fieldUpdateActionDetail, Entity entityOfUpdateField, EntityBeanObject currentEntityBean, EntityBeanObject newBeanForValidation) throws Exception {
        // By default the final JSON is applied unchanged.
        return newBeanForValidation;
    }

    /**
     * Hook to adjust the final JSON before it is applied.
     */
    protected void modifyFinalJSON(Entity entity, EntityBeanObject currentEntityBean, EntityBeanObject entityJSONToUpdate) throws Exception {
    }

    /**
     * The internal event under which an update after the write is made; none by default.
     */
    protected EntityInternalEvent getEntityInternalEventForInternalUpdate() {
        // Null means the internal update carries no event.
        return null;
    }

    /**
     * A field update action: the fields with their update config and value, whether existing
     * values are overridden, and the complete JSON a script handed back.
     */
    public static class FieldUpdateDetail extends AbstractActionDetail<FieldUpdateDetail> {

        /**
         * Each triple holds the field name, the update config (null for none) and the value.
         */
        private final List<Triple<String, Object, Object>> fieldValueList = new ArrayList<>();
        /**
         * Off by default: existing values are kept unless a field has an update config.
         */
        public boolean isOverride = false;
        /**
         * Set by the script constructor or by setCompleteJSONToUpdate, and applied after the field
         * list.
         */
        public Optional<JSONObject> completeJSONToUpdate = Optional.empty();

        public FieldUpdateDetail(String module, Class actionDispatcherClass) {
            super(module, WorkFlowConfig.ActionType.FIELD_UPDATE, actionDispatcherClass);
        }

        public List<Triple<String, Object, Object>> getFieldValueList() {
            return fieldValueList;
        }

        public FieldUpdateDetail addFieldValue(String fieldName, JSONObject updateConfig, Object value) throws Exception {
            checkAndThrowReadOnlyError();
            fieldValueList.add(Triple.of(fieldName, updateConfig, value));
            return this;
        }

        public FieldUpdateDetail setOverride(boolean isOverride) throws Exception {
            checkAndThrowReadOnlyError();
            this.isOverride = isOverride;
            return this;
        }

        public FieldUpdateDetail setCompleteJSONToUpdate(JSONObject json) throws Exception {
            checkAndThrowReadOnlyError();
            this.completeJSONToUpdate = Optional.ofNullable(json);
            return this;
        }

        @Override
        public FieldUpdateDetail markAsReadOnly(boolean readonly) {
            this.readOnly = readonly;
            return this;
        }
    }
}
