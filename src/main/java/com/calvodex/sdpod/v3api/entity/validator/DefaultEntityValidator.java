/*
 * Runs the write-time checks on an entity's bean in a fixed order of calls. validateAndPreProcess
 * marks the bean and preProcess sees the diff. validate then fills field defaults on add, runs the
 * per-field checks only on a marked bean, resolves references into ids and fills placeholders. The
 * per-field pass walks every field of the entity once and throws on the first failing check.
 * Reference resolution goes through the referred entity's EntityHandler and can add a new referred
 * record first. The entity given to the constructor is shared by every step and decides which
 * fields are walked.
 */
package com.calvodex.sdpod.v3api.entity.validator;

import java.util.ArrayList;
import java.util.Map;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.entity.FieldType;
import com.calvodex.sdpod.v3api.entity.FieldTypes;
import com.calvodex.sdpod.v3api.handler.APIHandler;
import com.calvodex.sdpod.v3api.handler.EntityHandler;
import com.calvodex.sdpod.v3api.handlerimpl.PreDefaultEntityHandler;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

/**
 * Validates an entity's input before it is written: mandatory fields present, read-only and
 * non-editable fields left alone, values of the field's type (and among its allowed values), unique fields unique, and
 * references resolved to existing rows of the referred entity (their ids filled in).
 * Entities name a subclass in the metadata to add their own rules.
 */
public class DefaultEntityValidator
{
    private static final Logger LOGGER = Logger.getLogger(DefaultEntityValidator.class.getName());

    /** Marks a bean whose validator ran the base validateAndPreProcess step. */
    private static final String BASE_CHECKS = "base_checks";

    /**
     * The entity whose fields every check walks; subclasses also read its name and its table from
     * it.
     */
    protected Entity entity;

    public DefaultEntityValidator(Entity entity)
    {
        this.entity = entity;
    }

    /**
     * First step, with the old bean (null on add) and the input bean. The base checks of the input
     * belong to this step: a validator that skips it (a worklog's copy for a linked request) skips
     * them; they run in validate(), where the changed fields are known.
     */
    public void validateAndPreProcess(EntityBeanObject oldBean, EntityBeanObject newBean) throws Exception
    {
        // The marker is stored on the bean itself, so validate can later tell that this step ran
        // for this bean; without it doFieldValidation is skipped.
        newBean.setTransientValue(BASE_CHECKS, Boolean.TRUE);
        // Subclass hook for reshaping the input before the checks; the base does nothing here.
        preProcessData(newBean);
    }

    protected void preProcessData(EntityBeanObject newBean) throws Exception
    {
    }

    /** Second step, with the changed fields. */
    public void preProcess(Map<String, FieldDiff> diff, EntityBeanObject currentBean) throws Exception
    {
    }

    /** The checks; throws SDPAPIException on the first fault. */
    public boolean validate(Map<String, FieldDiff> diff, EntityBeanObject currentBean, APIRequest apiRequest) throws Exception
    {
        // The old bean travels on the request's auth info. When there is none, reference
        // resolution has no stored id to pass to the handler.
        EntityBeanObject oldBean = apiRequest.authInfo != null ? apiRequest.authInfo.oldBean : null;
        if (apiRequest.operation == EntityOperation.ADD) {
            // Defaults are put before the field checks, so on add a mandatory field that has a
            // default value passes doNullableCheck.
            fillUdfDefaultValues(currentBean);
        }
        // The field checks need two conditions: the request policy must not skip basic validation,
        // and the marker from validateAndPreProcess must be on this bean.
        if (!apiRequest.requestPolicy.skipBasicValidation && currentBean.getTransientValue(BASE_CHECKS) != null) {
            doFieldValidation(diff, apiRequest, currentBean);
        }
        // This runs even when the field checks were skipped, so references are turned into ids
        // before placeholders are filled.
        checkAndFillRefEntityIDs(oldBean, currentBean, apiRequest);
        fillPlaceHolders(oldBean, currentBean, apiRequest);
        return true;
    }

    public void fillUdfDefaultValues(EntityBeanObject bean) throws Exception
    {
        // Only fields absent from the bean get their default; a key that is present, even with
        // null, keeps its value. Example: a default "Low" on priority fills priority only when the
        // bean has no priority key.
        for (Field f : entity.getFields()) {
            if (f.getDefaultValue() != null && !bean.has(f.getName())) {
                bean.put(f.getName(), f.getDefaultValue());
            }
        }
    }

    public void fillPlaceHolders(EntityBeanObject oldBean, EntityBeanObject newBean, APIRequest apiRequest) throws Exception
    {
    }

    public boolean doFieldValidation(Map<String, FieldDiff> diff, APIRequest apiRequest, EntityBeanObject currentBean) throws Exception
    {
        // For each field the order is read-only, non-editable, mandatory, value type, then
        // uniqueness. The first failure ends the walk with that field's name in the exception, and
        // the combined check runs only after every field has passed.
        EntityOperation oper = apiRequest.operation;
        for (Field field : entity.getFields()) {
            if (!doReadOnlyFieldCheck(field, oper, apiRequest.requestPolicy.isImport, currentBean)) {
                throw new SDPAPIException(4001, field.getName());
            }
            if (!doNonEditableCheck(field, oper, diff, currentBean)) {
                throw new SDPAPIException(4001, field.getName());
            }
            if (!doNullableCheck(field, oper, currentBean)) {
                throw new SDPAPIException(4012, field.getName());
            }
            // checkValueType throws by itself instead of returning false.
            checkValueType(field, currentBean);
            if (!doIndividualUniqueCheck(field, oper, diff, currentBean)) {
                throw new SDPAPIException(4001, field.getName());
            }
        }
        if (!doCombinedUniqueCheck(diff, currentBean)) {
            throw new SDPAPIException(4001);
        }
        return true;
    }

    private void checkValueType(Field field, EntityBeanObject bean) throws SDPAPIException
    {
        // Only plain values that the user gave are checked here; references and collections are
        // handled by checkAndFillRefEntityIDs instead.
        if (!bean.isUserGivenField(field.getName()) || field.getRefEntityName() != null || field.isCollection()) {
            return;
        }
        Object v = bean.opt(field.getName());
        // A null value is left to doNullableCheck.
        if (v == null || JSONObject.NULL.equals(v)) {
            return;
        }
        try {
            Object stored = FieldTypes.valueOf(field, v);
            // The max length is stored as text and parsed here. Example: a max length of "10" with
            // "hello world" (11 characters) throws 4001.
            if (field.getMaxLen() != null && stored instanceof String && ((String) stored).length() > Integer.parseInt(field.getMaxLen())) {
                throw new SDPAPIException(4001, field.getName());
            }
            // The allowed values are compared with equals against the converted value, so a match
            // needs a value of the same Java type as the one FieldTypes.valueOf returns.
            if (field.getAllowedValues() != null && !field.getAllowedValues().toList().contains(stored)) {
                throw new SDPAPIException(4001, field.getName());
            }
        } catch (NumberFormatException e) {
            // A NumberFormatException, whether from converting the value or from parsing the max
            // length, becomes 4001 on the field.
            throw new SDPAPIException(4001, field.getName());
        }
    }

    /** A read-only field may not be given (the id of an edit is allowed). */
    protected boolean doReadOnlyFieldCheck(Field field, EntityOperation oper, boolean isImport, EntityBeanObject currentBean) throws SDPAPIException
    {
        // Imports may set read-only fields. The identifier is always accepted, so an edit can name
        // its row, and a field that is not given never fails.
        if (isImport || field.isIdentifier() || !currentBean.isUserGivenField(field.getName())) {
            return true;
        }
        return !field.isReadOnly();
    }

    /**
     * Runs the same check as a non-import request.
     */
    protected boolean doReadOnlyFieldCheck(Field field, EntityOperation oper, EntityBeanObject currentBean) throws SDPAPIException
    {
        return doReadOnlyFieldCheck(field, oper, false, currentBean);
    }

    /** On an edit, a field that is not editable may not change. */
    protected boolean doNonEditableCheck(Field field, EntityOperation oper, Map<String, FieldDiff> diff, EntityBeanObject currentBean) throws Exception
    {
        // Only edits are checked, and only when there is a diff; a null diff lets every field
        // through.
        if (oper != EntityOperation.UPDATE || field.isEditable() || field.isIdentifier() || diff == null) {
            return true;
        }
        // The field fails exactly when the diff holds an entry for it, that is, when its value
        // changes.
        return !diff.containsKey(field.getName());
    }

    /** A mandatory field must be given on add and may not be emptied on edit. */
    protected boolean doNullableCheck(Field field, EntityOperation oper, EntityBeanObject currentBean) throws SDPAPIException
    {
        // a record of another entity that this validator checks (a template link checked by the template's validator) need not hold this entity's mandatory fields
        if (!field.isMandatory() || !entity.getName().equals(currentBean.getEntityOrRelationName())) {
            return true;
        }
        Object v = currentBean.opt(field.getName());
        // Empty means missing, JSON null, or text that is blank after trimming. For example, "  "
        // counts as empty but 0 does not.
        boolean empty = v == null || JSONObject.NULL.equals(v) || "".equals(v.toString().trim());
        if (oper == EntityOperation.ADD) {
            // On add the value must be present, whether the user gave it or a default filled it.
            return !empty;
        }
        // On edit, a field left out of the input passes; only a field the user gave as empty
        // fails.
        return !(currentBean.isUserGivenField(field.getName()) && empty);
    }

    /** A field marked unique may not take a value another row of the entity has. */
    protected boolean doIndividualUniqueCheck(Field field, EntityOperation oper, Map<String, FieldDiff> diff, EntityBeanObject currentBean) throws Exception
    {
        // Skipped for fields that are not marked unique, not given by the user, or have no column
        // to query.
        if (!field.isUnique() || !currentBean.isUserGivenField(field.getName()) || field.getColumnName() == null) {
            return true;
        }
        Object v = currentBean.opt(field.getName());
        if (v == null || JSONObject.NULL.equals(v)) {
            return true;
        }
        // The query compares the column with the value converted to the field's type. String
        // values use the criteria form with the extra false flag.
        Object stored = FieldTypes.valueOf(field, v);
        SelectQuery sq = new SelectQueryImpl(Table.getTable(field.getTableName()));
        sq.addSelectColumn(Column.getColumn(field.getTableName(), "*"));
        Criteria c;
        if (stored instanceof String) {
            c = new Criteria(Column.getColumn(field.getTableName(), field.getColumnName()), stored, 0, false);
        } else {
            c = new Criteria(Column.getColumn(field.getTableName(), field.getColumnName()), stored, 0);
        }
        // With a known id, the query also carries a condition on the entity's identifier column
        // with that id, so on an edit the row itself is set apart from the others. On add there is
        // no id, so any matching row fails the check.
        Long id = currentBean.getId();
        Field idField = entity.getIdentifierField();
        if (id != null && idField != null) {
            c = c.and(new Criteria(Column.getColumn(entity.getTableName(), idField.getColumnName()), id, 1));
        }
        sq.setCriteria(c);
        DataObject dobj = DataAccess.get(sq);
        // The field is unique when the query finds no row.
        return dobj.isEmpty();
    }

    /** An internal field may not be given. */
    protected boolean doInternalFieldCheck(Field field, EntityOperation oper, EntityBeanObject currentBean) throws Exception
    {
        // Throws instead of returning false, unlike the other field checks.
        if (field.isInternal() && currentBean.isUserGivenField(field.getName())) {
            throw new SDPAPIException(4001, field.getName());
        }
        return true;
    }

    protected boolean doCombinedUniqueCheck(Map<String, FieldDiff> diff, EntityBeanObject currentBean) throws Exception
    {
        // The base always passes; subclasses override this for rules that span several fields.
        return true;
    }

    /**
     * Resolves each reference the user gave ({"id": ..} or {"name": ..} or a plain id) to the id of
     * an existing row that the field may refer to, through the referred entity's handler.
     */
    public void checkAndFillRefEntityIDs(EntityBeanObject oldBean, EntityBeanObject newBean, APIRequest apiRequest) throws Exception
    {
        // Walks every field that has a referred entity and rewrites its value in the bean to the
        // resolved form. Fields whose records are written with the parent, and UDF holders, are
        // skipped.
        for (Field field : entity.getFields()) {
            Entity ref = field.getRefEntity();
            // a record given with this one to be written with it (metadata "save_with_parent", or "load_with_parent": one under it) is its handler's to check
            if (ref == null || field.isUDFFieldHolder() || field.getMetaJSON().optBoolean("save_with_parent") || (field.getMetaJSON().optBoolean("load_with_parent") && !field.isCollection())) {
                continue;
            }
            // Missing or null references stay as they are; doNullableCheck deals with mandatory
            // ones.
            Object value = newBean.opt(field.getName());
            if (value == null || JSONObject.NULL.equals(value)) {
                continue;
            }
            // A value the user did not give is resolved only when it is a default naming its record without the id.
            boolean unresolvedDefault = value instanceof JSONObject && !((JSONObject) value).has("id");
            // Example: a user-given "5" is resolved. A default {"name":"High"} that the user did
            // not give is resolved too, while a default {"id":"3"} is left alone.
            if (!newBean.isUserGivenField(field.getName()) && !unresolvedDefault) {
                continue;
            }
            APIHandler h = ref.getHandlerInstance();
            // A referred entity whose handler is not an EntityHandler keeps its raw value.
            if (!(h instanceof EntityHandler)) {
                continue;
            }
            EntityHandler handler = (EntityHandler) h;
            if (field.isCollection()) {
                // A collection reference must arrive as a JSON array; anything else throws 4001.
                if (!(value instanceof JSONArray)) {
                    throw new SDPAPIException(4001, field.getName());
                }
                if (ref.getParentEntityName() != null && entity.getName().equals(ref.getParentEntityName())) {
                    continue; // sub-entity rows given with the parent are written by their own requests
                }
                // The handler returns the ids the field may take. The bean's value is replaced
                // with [{"id":".."}, ...], one object per returned id and in the handler's order.
                ArrayList<Long> ids = handler.checkAllowedValuesAndGetIDs(entity, field, newBean.getId(), (JSONArray) value, null);
                JSONArray resolved = new JSONArray();
                for (Long id : ids) {
                    resolved.put(new JSONObject().put("id", id.toString()));
                }
                newBean.put(field.getName(), resolved);
            } else {
                // a reference may also come as the text of its JSON ({"id":..})
                JSONObject refJSON = value instanceof JSONObject ? (JSONObject) value
                        : value.toString().trim().startsWith("{") ? new JSONObject(value.toString()) : new JSONObject().put("id", value.toString());
                // refJSON was built from the value: a JSONObject is used as is, text starting with
                // "{" is parsed, and anything else becomes an id, so 42 becomes {"id":"42"}.
                // Without an id and with adding enabled, the reference is treated as a new record.
                if (field.isAddRefEntityEnabled() && !refJSON.has("id")) {
                    // a record of the referred entity given with this one (a reminder's schedule) is added first
                    APIRequest added = SDPAPIUtil.invokeAddAPI(ref.getName(), null, refJSON, apiRequest.userId, true, true, false, false, null, false, false);
                    if (added.entityId == null) {
                        throw new SDPAPIException(4001, field.getName());
                    }
                    // The bean keeps the given data plus the new id, and the loop moves on without
                    // asking the handler to check it.
                    newBean.put(field.getName(), new JSONObject(refJSON.toMap()).put("id", added.entityId.toString()));
                    continue;
                }
                // When the old bean holds this reference as an object, its stored id is passed to
                // the handler; Long.valueOf throws on a non-numeric stored id.
                Long current = null;
                if (oldBean != null && oldBean.optJSONObject(field.getName()) != null) {
                    String cur = oldBean.getJSONObject(field.getName()).optString("id", null);
                    current = cur == null ? null : Long.valueOf(cur);
                }
                // Null from the handler means the reference names no allowed record, and the field
                // fails.
                Long id = handler.checkAllowedValueAndGetID(entity, field, newBean.getId(), refJSON, current);
                if (id == null) {
                    throw new SDPAPIException(4001, field.getName());
                }
                // The resolved object keeps the user's keys and gains the id as a string. Any keys
                // of the referred record's partial data then overwrite them.
                JSONObject filled = new JSONObject(refJSON.toMap());
                filled.put("id", id.toString());
                // the reference as the referred record's partial data (its name fields with the id)
                EntityBeanObject partial = h instanceof PreDefaultEntityHandler ? ((PreDefaultEntityHandler) h).getPartialData(id) : null;
                // Only a PreDefaultEntityHandler supplies partial data; with other handlers the
                // object keeps just the given keys and the id.
                for (String k : partial == null ? java.util.Collections.<String>emptySet() : partial.keySet()) {
                    filled.put(k, partial.get(k));
                }
                newBean.put(field.getName(), filled);
            }
        }
    }

    public Entity getEntity()
    {
        return entity;
    }
}
