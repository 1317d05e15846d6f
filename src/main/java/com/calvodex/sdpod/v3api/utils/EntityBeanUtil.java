/*
 * Provides static helpers for EntityBeanObject. They build id-only placeholder beans for
 * references, compute a field-by-field difference between an old and a new bean, and pass
 * reference resolution to the entity's validator. They also run a uniqueness query on one field,
 * which skips any field the difference map does not name.
 */
package com.calvodex.sdpod.v3api.utils;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.validator.DefaultEntityValidator;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;

/**
 * Static helpers on entity beans: reference placeholders, differences and reference resolution.
 */
public class EntityBeanUtil
{
    private EntityBeanUtil()
    {
    }

    /** A bean of the entity holding only {"id": id}, to stand for a reference. */
    public static EntityBeanObject getTempObject(Entity entity, Long id) throws Exception
    {
        EntityBeanObject bean = EntityBeanObject.getNewBeanObject(entity);
        bean.setId(id);
        return bean;
    }

    public static EntityBeanObject getTempObject(Entity entity, long id) throws Exception
    {
        return getTempObject(entity, Long.valueOf(id));
    }

    public static EntityBeanObject getTempObject(String entityName, Long id) throws Exception
    {
        return getTempObject(Entity.getByName(entityName), id);
    }

    public static EntityBeanObject getTempObject(String entityName, long id) throws Exception
    {
        return getTempObject(Entity.getByName(entityName), Long.valueOf(id));
    }

    /**
     * The keys whose values differ between the old and the new bean (references compared by id);
     * null without an old bean, as for a new record.
     */
    public static Map<String, FieldDiff> getDiff(EntityBeanObject oldBean, EntityBeanObject newBean)
    {
        // A null old bean gives null, while a null new bean gives an empty map, so the two cases
        // can be told apart.
        if (oldBean == null) {
            return null;
        }
        Map<String, FieldDiff> diff = new LinkedHashMap<>();
        if (newBean == null) {
            return diff;
        }
        // Only keys the new bean tracks are compared, so a key that exists only in the old bean
        // never appears in the difference.
        for (String key : newBean.getTrackedJSONKeys()) {
            Object o = oldBean == null ? null : oldBean.opt(key);
            Object n = newBean.opt(key);
            if (!same(o, n)) {
                diff.put(key, new FieldDiff(key, o, n));
            }
        }
        return diff;
    }

    private static boolean same(Object a, Object b)
    {
        Object x = key(a);
        Object y = key(b);
        return x == null ? y == null : x.equals(y);
    }

    /**
     * Turns a value into a form that can be compared. Null and JSONObject.NULL become null, an
     * object becomes its id, or failing that its value, and an empty object becomes null; anything
     * else becomes its string form. For example, {"id":5} and {"id":"5","name":"x"} both become
     * "5" and count as equal.
     */
    private static Object key(Object v)
    {
        if (v == null || JSONObject.NULL.equals(v)) {
            return null;
        }
        if (v instanceof JSONObject) {
            JSONObject o = (JSONObject) v;
            return o.has("id") ? String.valueOf(o.opt("id")) : o.has("value") ? String.valueOf(o.opt("value")) : o.similar(new JSONObject()) ? null : o.toString();
        }
        return v.toString();
    }

    /** Resolves the references of a bean of the entity to ids of existing records, as its validator does. */
    public static void checkAndFillRefEntityIDs(EntityBeanObject bean, Entity entity, EntityOperation operation, NavigationInfo navInfo, EntityBeanObject oldBean) throws Exception
    {
        DefaultEntityValidator validator = entity.getValidator();
        // The validator reads its context from an APIRequest, so one is built for this call from
        // the navigation info and operation and given the entity.
        APIRequest req = APIRequest.getInstance(null, navInfo, true, operation);
        req.entity = entity;
        validator.checkAndFillRefEntityIDs(oldBean, bean, req);
    }

    /** Whether no other record of the entity has the bean's value of the field (a field the bean does not change passes). */
    public static boolean doIndividualUniqueCheck(Entity entity, com.calvodex.sdpod.v3api.entity.Field field, EntityBeanObject bean, Map<String, FieldDiff> diff) throws Exception
    {
        // Passes without a query when the field or bean is null, when the bean lacks the field, or
        // when a non-null diff does not name the field. A null diff checks every field the bean
        // has.
        if (field == null || bean == null || !bean.has(field.getName()) || (diff != null && !diff.containsKey(field.getName()))) {
            return true;
        }
        Object v = bean.opt(field.getName());
        if (v == null || JSONObject.NULL.equals(v)) {
            return true;
        }
        // The value is converted with FieldTypes.valueOf for the field before matching. When the
        // bean has an id, a condition on the entity's identifier column is added, and the check
        // passes only if no row matches.
        com.adventnet.ds.query.Criteria c = new com.adventnet.ds.query.Criteria(com.adventnet.ds.query.Column.getColumn(field.getTableName(), field.getColumnName()),
                com.calvodex.sdpod.v3api.entity.FieldTypes.valueOf(field, v), 0, false);
        if (bean.getId() != null) {
            c = c.and(new com.adventnet.ds.query.Criteria(com.adventnet.ds.query.Column.getColumn(entity.getTableName(), entity.getIdentifierField().getColumnName()), bean.getId(), 1));
        }
        return com.adventnet.persistence.DataAccess.get(field.getTableName(), c).isEmpty();
    }
}
