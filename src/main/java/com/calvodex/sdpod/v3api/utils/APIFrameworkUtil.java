/*
 * Stateless helpers shared by the v3 API layers. Reference lookups go through the referred
 * entity's handler instance: partial data only from a PreDefaultEntityHandler, allowed-value
 * checks only through an EntityHandler and existence checks only through a DefaultEntityHandler.
 * Otherwise the helper returns null or false, or throws error 4001. The path helpers build and
 * parse request paths, and getFieldForXPath follows dotted field names through referenced
 * entities.
 */
package com.calvodex.sdpod.v3api.utils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.URIParseResult;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityLocator;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.entity.FieldType;
import com.calvodex.sdpod.v3api.handler.APIHandler;
import com.calvodex.sdpod.v3api.handler.EntityHandler;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.handlerimpl.CachedEntityHandler;
import com.calvodex.sdpod.v3api.handlerimpl.DefaultEntityHandler;
import com.calvodex.sdpod.v3api.handlerimpl.PreDefaultEntityHandler;

/**
 * Static helpers of the v3 API framework: paths, partial data of references, allowed-value
 * checks, id validation and criteria merging.
 */
public class APIFrameworkUtil
{
    /**
     * Private because the class has only static members.
     */
    private APIFrameworkUtil()
    {
    }

    /** The parent chain of a path such as /requests/5/notes (null for a top-level path). */
    public static NavigationInfo getNavigationInfo(String path)
    {
        // A null parse result gives null instead of navigation info.
        URIParseResult r = URIParseResult.parse(path);
        return r == null ? null : r.navigationInfo;
    }

    /** The path of a record or list: the parent chain (or the first path token) and the id. */
    public static String getPath(NavigationInfo navInfo, Entity entity, Long id, String firstTokenInPath)
    {
        // Without a parent chain, the base is the first path token if one is given, else the
        // entity's plural name. For example, with no navInfo, a null token, plural requests and id
        // 5, the result is /requests/5.
        String base = navInfo != null ? navInfo.getPath() : "/" + (firstTokenInPath != null ? firstTokenInPath : entity.getPluralName());
        // A null id gives the list path.
        return id == null ? base : base + "/" + id;
    }

    public static EntityBeanObject getRefEntityPartialData(Entity refEntity, Long id) throws Exception
    {
        // Only a PreDefaultEntityHandler can supply partial data; other handlers, a null entity or
        // a null id give null.
        APIHandler h = refEntity == null ? null : refEntity.getHandlerInstance();
        if (h instanceof PreDefaultEntityHandler && id != null) {
            return ((PreDefaultEntityHandler) h).getPartialData(id);
        }
        return null;
    }

    public static EntityBeanObject getRefEntityPartialData(Entity refEntity, long id) throws Exception
    {
        // Boxes the primitive so the call reaches the Long overload.
        return getRefEntityPartialData(refEntity, Long.valueOf(id));
    }

    public static JSONArray getRefEntityPartialData(Entity refEntity, Long[] ids) throws Exception
    {
        JSONArray arr = new JSONArray();
        // Ids with no partial data are dropped, so the result can be shorter than the input and
        // its positions need not line up with the ids.
        for (Long id : ids) {
            EntityBeanObject p = getRefEntityPartialData(refEntity, id);
            if (p != null) {
                arr.put(p);
            }
        }
        return arr;
    }

    /** The id of the referred record a field's value names, when the field may refer to it; 4001 otherwise. */
    public static Long checkAllowedValueAndGetId(Entity entity, Field field, Long entityId, JSONObject value, Long currentValueInDB) throws Exception
    {
        Entity ref = field.getRefEntity();
        APIHandler h = ref == null ? null : ref.getHandlerInstance();
        // A field with no reference, or whose handler is not an EntityHandler, is refused with
        // 4001 naming the field.
        if (!(h instanceof EntityHandler)) {
            throw new SDPAPIException(4001, field.getName());
        }
        Long id = ((EntityHandler) h).checkAllowedValueAndGetID(entity, field, entityId, value, currentValueInDB);
        // A null id from the handler means the value is not allowed.
        if (id == null) {
            throw new SDPAPIException(4001, field.getName());
        }
        return id;
    }

    /** The ids of the referred records a collection value names, as [{"id": ..}]. */
    public static JSONArray checkAllowedValuesAndGetIDs(Entity entity, Field field, Long entityId, JSONArray values, ArrayList<Long> currentValueInDB) throws Exception
    {
        Entity ref = field.getRefEntity();
        APIHandler h = ref == null ? null : ref.getHandlerInstance();
        if (!(h instanceof EntityHandler)) {
            throw new SDPAPIException(4001, field.getName());
        }
        JSONArray out = new JSONArray();
        // Each accepted id is wrapped as an object with a string id; for example, 12 becomes
        // {"id":"12"}.
        for (Long id : ((EntityHandler) h).checkAllowedValuesAndGetIDs(entity, field, entityId, values, currentValueInDB)) {
            out.put(new JSONObject().put("id", id.toString()));
        }
        return out;
    }

    /** Checks that the value (an id) is one the field may take; throws 4001 when not. */
    public static void checkForAllowedValue(Entity entity, Field field, Long entityId, long value, Long currentValueInDB) throws Exception
    {
        // Wraps the primitive the same way, so 7 becomes {"id":"7"}, and discards the returned id,
        // since only the exception matters.
        checkAllowedValueAndGetId(entity, field, entityId, new JSONObject().put("id", String.valueOf(value)), currentValueInDB);
    }

    public static String encodeHTML(String s)
    {
        // A null input gives a null output.
        if (s == null) {
            return null;
        }
        // The ampersand is replaced first so the entities added afterwards are not escaped twice;
        // for example, <a> becomes &lt;a&gt;.
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&#39;");
    }

    public static AuthInfo getAuthInfoForCustomOperation(Entity entity, EntityOperation operation, NavigationInfo parentInfo, String operationName, boolean fromLinks)
    {
        // Sets the parent chain and the custom operation name on a fresh auth info.
        AuthInfo info = new AuthInfo(entity, operation, fromLinks);
        info.parentInfo = parentInfo;
        info.operationName = operationName;
        return info;
    }

    /** {"value": ms, "display_value": date and time}. */
    public static JSONObject getDateTimeObject(long ms)
    {
        // Delegates to the DATETIME type's display conversion with a null second argument and
        // casts the result to JSONObject.
        return (JSONObject) FieldType.DATETIME.getValueToDisplay(ms, null);
    }

    /** The field a dotted path names (status.name gives the name field of the status entity). */
    public static Field getFieldForXPath(Entity entity, String xpath)
    {
        if (entity == null || xpath == null) {
            return null;
        }
        String[] parts = xpath.split("\\.");
        // The first part is looked up on the entity itself.
        Field f = EntityFields.getFieldByName(entity, parts[0]);
        for (int i = 1; i < parts.length && f != null; i++) {
            Entity ref = f.getRefEntity();
            // A non-reference field with parts left: a UDF holder gives the dynamic field named by
            // the next part, for example x in udf_fields.x, and any later parts are ignored; any
            // other field gives null.
            if (ref == null) {
                if (f.isUDFFieldHolder()) {
                    return com.calvodex.sdpod.v3api.handlerimpl.UDFValueHandler.getDynamicField(f, parts[i]);
                }
                return null;
            }
            // Each further part is looked up on the entity the previous field refers to. An
            // unknown part makes f null and ends the loop.
            f = EntityFields.getFieldByName(ref, parts[i]);
        }
        return f;
    }

    /** The id of the record whose unique (name) field has the bean's value; null when none has. */
    public static Long getIDForUniqueValue(Entity entity, EntityBeanObject bean) throws Exception
    {
        // The entity's display field is the one matched on; a bean without that key gives null.
        String name = entity.getDisplayFieldName();
        if (name == null || !bean.has(name)) {
            return null;
        }
        APIHandler h = entity.getHandlerInstance();
        // Reuses the handler's allowed-value lookup with a {name: value} object and no record id
        // or current value. Handlers that are not an EntityHandler give null.
        return h instanceof EntityHandler ? ((EntityHandler) h).checkAllowedValueAndGetID(entity, entity.getFieldByName(name), null, new JSONObject().put(name, bean.get(name)), null) : null;
    }

    /** The field that marks the entity's records inactive (is_active, else inactive, else is_deleted); null when none. */
    public static Field getInactiveField(Entity entity)
    {
        Field f = entity.getFieldByName("is_active");
        f = f != null ? f : entity.getFieldByName("inactive");
        return f != null ? f : entity.getFieldByName("is_deleted");
    }

    /** The stored details of a notification template, by its type: its columns in lower case. */
    public static JSONObject getNotificaitonTemplateDetails(String templateName) throws Exception
    {
        Entity e = Entity.getByName("notification_template");
        JSONObject details = new JSONObject();
        // An unknown entity, or one without a table, gives an empty object rather than null.
        if (e == null || e.getTableName() == null) {
            return details;
        }
        Field nameField = e.getFieldByName("type");
        SelectQuery sq = new SelectQueryImpl(Table.getTable(e.getTableName()));
        sq.addSelectColumn(Column.getColumn(e.getTableName(), "*"));
        // Selects rows whose type column matches templateName.
        sq.setCriteria(new Criteria(Column.getColumn(e.getTableName(), nameField.getColumnName()), templateName, 0, false));
        DataObject dobj = DataAccess.get(sq);
        // Only the first matching row is used; when nothing matches, the object stays empty.
        Row r = dobj.getFirstRow(e.getTableName());
        if (r != null) {
            for (String c : (java.util.List<String>) r.getColumns()) {
                // Null columns are stored as JSONObject.NULL so that every column key is present.
                details.put(c.toLowerCase(), r.get(c) == null ? JSONObject.NULL : r.get(c));
            }
        }
        return details;
    }

    /** Whether the entity's rows are read as a whole and cached (its handler is a cached one). */
    public static boolean isEntityDataCached(Entity entity)
    {
        return EntityLocator.getEntityHandler(entity) instanceof CachedEntityHandler;
    }

    public static Criteria mergeCriteria(Criteria a, Criteria b)
    {
        // If either side is null the other is returned, and if both are null the result is null;
        // otherwise the two are joined with AND.
        return a == null ? b : b == null ? a : a.and(b);
    }

    public static boolean validateEntityID(Entity entity, Long id) throws Exception
    {
        // Wraps the single id in a one-element array.
        return validateEntityIDs(entity, new Long[] { id });
    }

    public static boolean validateEntityIDs(Entity entity, Long[] ids) throws Exception
    {
        // Null or empty ids count as invalid rather than trivially valid.
        if (ids == null || ids.length == 0) {
            return false;
        }
        APIHandler h = entity.getHandlerInstance();
        // Only a DefaultEntityHandler can confirm the ids; any other handler gives false.
        return h instanceof DefaultEntityHandler && ((DefaultEntityHandler) h).isValidEntity(ids);
    }

    /** Checks that the records exist under the parent of the path; 4007 when one does not. */
    public static void validateURL(NavigationInfo navInfo, Entity entity, Long[] ids) throws Exception
    {
        // The records are checked first, then the parent; either failure throws 4007 on id.
        if (!validateEntityIDs(entity, ids)) {
            throw new SDPAPIException(4007, "id");
        }
        // The parent is checked only when the chain has a parent id; for example, for notes under
        // request 5, request 5 must exist as well.
        if (navInfo != null && navInfo.getParentId() != null && !validateEntityID(navInfo.getParentEntity(), navInfo.getParentId())) {
            throw new SDPAPIException(4007, "id");
        }
    }

    public static Long getLoggedInUserId()
    {
        // Reads the logged-in user from the API context.
        return APIContext.getLoggedInUserId();
    }
}
