/*
 * Turns rows of an import file into v3 API input for one module and decides whether the importing
 * user may act on them. The constructor fixes the module, its Entity and the user.
 * getReqPathForImport gives the path to post a row to, and constructInputJsonFromMappings builds
 * the row's JSON one cell at a time. preProcessDataBeforeImport gets the last word on that input.
 * isAuthorizedForEntityOperation checks the user's roles against
 * getAllowedRolesOrPermissionsForCUD. Subclasses override these hooks, which read the entity and
 * userId fields.
 */
package com.calvodex.servicedesk.imports;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.entity.FieldType;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Properties;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Imports rows of a file into a module through its v3 API: the path each row is added at, who may
 * add, change or delete rows, and the input built from the mapped cells. Modules with their own
 * rules extend it.
 */
public class DefaultImportAgent {

    private static final Logger LOGGER = Logger.getLogger(DefaultImportAgent.class.getName());

    /** Date formats a date cell may use besides milliseconds since 1970. */
    private static final String[] DATE_FORMATS = {"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm", "yyyy-MM-dd", "dd/MM/yyyy HH:mm:ss", "dd/MM/yyyy HH:mm", "dd/MM/yyyy"};

    protected String module;
    /** The entity that the rows are imported into. */
    protected Entity entity;
    /** The user who runs the import. */
    protected Long userId;

    public DefaultImportAgent(String module) {
        this.module = module;
        this.entity = Entity.getByName(module);
        // The user is fixed once, when the agent is built, so an agent kept and used later still
        // acts and is checked for that user.
        this.userId = ServiceDeskUtil.getInstance().getUserId();
    }

    /**
     * The v3 path a row is added at: the entity's own path, or below the parent record when the row
     * belongs to one (for example /projects/3/milestones).
     */
    public String getReqPathForImport(Entity entity, String parentEntityName, Long parentEntityId, Properties entityMappings, Vector headers, Vector rowData) throws Exception {
        // A row goes below its parent only when the parent name resolves to an entity and a parent
        // id is given; otherwise the entity's own path is returned.
        Entity parentEntity = parentEntityName == null ? null : Entity.getByName(parentEntityName);
        if (parentEntity == null || parentEntityId == null) {
            return entity.getPath();
        }
        Long parentId = checkReferenceAndReturnId(parentEntityId, parentEntityName, userId);
        // When no parent record has that id, checkReferenceAndReturnId gives null and the given
        // parentEntityId is put in the path as it stands. For example, id 3 gives
        // /projects/3/milestones either way.
        return parentEntity.getPath() + "/" + (parentId == null ? parentEntityId : parentId) + "/" + entity.getPluralName();
    }

    /** The id when a record of the entity with that id exists, else null. */
    public Long checkReferenceAndReturnId(Long id, String entityName, Long userId) throws Exception {
        Entity refEntity = entityName == null ? null : Entity.getByName(entityName);
        // Null comes back for a null id or entity name, an unknown entity, or one without a table
        // or id column, so callers cannot tell these cases from a missing record.
        if (id == null || refEntity == null || refEntity.getTableName() == null || refEntity.getIdColumn() == null) {
            return null;
        }
        Criteria crit = new Criteria(Column.getColumn(refEntity.getTableName(), refEntity.getIdColumn()), id, 0);
        DataObject dob = DataAccessUtil.getInstance().get(refEntity.getTableName(), crit);
        // containsTable tells whether the fetch found any row of the table under the id criterion.
        return dob.containsTable(refEntity.getTableName()) ? id : null;
    }

    /** Whether the importing user may open the import wizard: whether the user may add rows. */
    public Boolean isAuthorizedToViewImportWizard(String parentEntity, Long parentEntityId) {
        try {
            // Asks about ADD with the parent id and no entity or input. Any exception is logged
            // and read as no access.
            return isAuthorizedForEntityOperation(EntityOperation.ADD, parentEntityId, null, null);
        } catch (Exception e) {
            LOGGER.log(Level.INFO, "Import wizard authorization failed for " + module, e);
        }
        return false;
    }

    /** Whether one of the user's roles is among the roles allowed the operation. */
    public Boolean isAuthorizedForEntityOperation(EntityOperation entityOperation, Long parentId, Long entityId, JSONObject inputData) throws Exception {
        ArrayList actual = getActualRolesOrPermissionsForCUD(entityOperation, parentId, entityId, inputData);
        ArrayList allowed = getAllowedRolesOrPermissionsForCUD(entityOperation, parentId, entityId, inputData);
        // Null roles are skipped, and the first role found in the allowed list ends the search. An
        // empty role list gives false. contains compares with equals, so "sdadmin" would not match
        // "SDAdmin".
        for (Object role : actual) {
            if (role != null && allowed.contains(role)) {
                return true;
            }
        }
        return false;
    }

    /** The roles the user holds. */
    public ArrayList getActualRolesOrPermissionsForCUD(EntityOperation entityOperation, Long parentId, Long entityId, JSONObject inputData) throws Exception {
        // The new ArrayList lets callers or subclasses change the list without touching what
        // getRolesForUser returned.
        return new ArrayList(ServiceDeskUtil.getInstance().getRolesForUser(userId));
    }

    /**
     * The roles allowed the operation: the administrator, and Create, Modify or Delete followed by the
     * entity's plural name (CreateSolutions, ModifyRequests...).
     */
    public ArrayList getAllowedRolesOrPermissionsForCUD(EntityOperation entityOperation, Long parentId, Long entityId, JSONObject inputData) throws Exception {
        ArrayList<String> roles = new ArrayList<>();
        roles.add("SDAdmin");
        // Any operation other than ADD, UPDATE or DELETE gets the prefix View.
        String prefix = entityOperation == EntityOperation.ADD ? "Create" : entityOperation == EntityOperation.UPDATE ? "Modify"
                : entityOperation == EntityOperation.DELETE ? "Delete" : "View";
        StringBuilder name = new StringBuilder(prefix);
        // The plural name is split on underscores and each non-empty part gets a capital first
        // letter. For example, UPDATE on a plural name request_tasks gives ModifyRequestTasks.
        // Doubled underscores leave empty parts, which are skipped.
        for (String part : entity.getPluralName().split("_")) {
            if (!part.isEmpty()) {
                name.append(Character.toUpperCase(part.charAt(0))).append(part.substring(1));
            }
        }
        roles.add(name.toString());
        return roles;
    }

    /**
     * Puts one mapped cell into the row's input: a reference as {"id"} (the cell's id, or the id of
     * the record with that name) or {"name"} when none matches, a collection as an array of those, a
     * date as {"value": milliseconds}, anything else as the text of the cell. Empty cells are left out.
     */
    public void constructInputJsonFromMappings(JSONObject inputJSON, String cellValue, Field field, String reqPath) throws Exception {
        // A null or blank cell, or a missing field, leaves the input untouched, so the field keeps
        // any value already there or stays absent.
        if (cellValue == null || cellValue.trim().isEmpty() || field == null) {
            return;
        }
        String fieldName = field.getName();
        Entity refEntity = field.getRefEntity();
        // A collection reference splits the cell on commas and trims each part. For example, "4,
        // Printer, " gives [{"id":4}, the lookup result for Printer], with the blank last part
        // dropped.
        if (refEntity != null && field.isCollection()) {
            JSONArray values = new JSONArray();
            for (String value : cellValue.split(",")) {
                if (!value.trim().isEmpty()) {
                    values.put(getReferenceJson(refEntity, value.trim()));
                }
            }
            inputJSON.put(fieldName, values);
        } else if (refEntity != null) {
            inputJSON.put(fieldName, getReferenceJson(refEntity, cellValue.trim()));
        } else if (field.getFieldType() == FieldType.DATE || field.getFieldType() == FieldType.DATETIME) {
            // A date that no format accepts is logged and left out rather than failing the whole
            // row.
            Long time = parseDate(cellValue.trim());
            if (time == null) {
                LOGGER.log(Level.INFO, "Date {0} of field {1} not understood; left out", new Object[]{cellValue, fieldName});
                return;
            }
            inputJSON.put(fieldName, new JSONObject().put("value", time));
        } else {
            // Text values are stored untrimmed, unlike references and dates, which are trimmed
            // first.
            inputJSON.put(fieldName, cellValue);
        }
    }

    private JSONObject getReferenceJson(Entity refEntity, String value) throws Exception {
        // A value made only of digits is taken as an id without checking that such a record
        // exists, so a name made only of digits is never looked up by name.
        if (value.matches("\\d+")) {
            return new JSONObject().put("id", Long.valueOf(value));
        }
        String displayField = refEntity.getDisplayFieldName();
        Field nameField = displayField == null ? null : refEntity.getFieldByName(displayField);
        String table = refEntity.getTableName();
        // The name lookup runs only when the display field's column lives in the entity's own
        // table. Otherwise, or when no row matches, the value goes on as {"name"}. When several
        // rows share the name, getFirstValue takes the first one returned.
        if (nameField != null && nameField.getColumnName() != null && table != null && table.equals(nameField.getTableName())) {
            DataObject dob = DataAccessUtil.getInstance().get(table, new Criteria(Column.getColumn(table, nameField.getColumnName()), value, 0, false));
            if (dob.containsTable(table)) {
                return new JSONObject().put("id", dob.getFirstValue(table, refEntity.getIdColumn()));
            }
        }
        return new JSONObject().put("name", value);
    }

    private static Long parseDate(String value) {
        // Digits, with an optional minus sign, are already milliseconds since 1970, and no format
        // is tried: "1500" gives 1500.
        if (value.matches("-?\\d+")) {
            return Long.valueOf(value);
        }
        // Formats are tried longest first because parse reads from the start of the text and
        // ignores what is left over; with "yyyy-MM-dd" first, a value with a time would lose its
        // time. Non-lenient parsing rejects out-of-range fields, such as month 13, instead of
        // rolling them over. Times are read in the JVM's default time zone.
        for (String format : DATE_FORMATS) {
            SimpleDateFormat sdf = new SimpleDateFormat(format);
            sdf.setLenient(false);
            try {
                return sdf.parse(value).getTime();
            } catch (ParseException e) {
                // try the next format
            }
        }
        return null;
    }

    /** Last changes to a row's input before it is imported; none by default. */
    public JSONObject preProcessDataBeforeImport(String entityName, JSONObject inputData, EntityOperation operation, Long entityID, Properties entityDefaultValueMappings) throws Exception {
        // Returns the same object, so an override can change it in place or return a different
        // one.
        return inputData;
    }
}
