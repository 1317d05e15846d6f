/*
 * Serves small admin entities that are read as whole tables. getFromCache runs the entity's full
 * select, with its scope applied, each time it is called. The value lookup and the row-limit check
 * scan that result in memory. A value lookup converts each wanted value to the field's stored
 * type, compares it with every row, and builds each match's partial data through the id-based
 * getPartialData.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.calvodex.sdpod.v3api.ListInfo;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.entity.FieldTypes;

/**
 * Base handler of small admin entities whose rows are read as a whole (statuses, priorities,
 * categories...): all rows of the entity at once, and partial data looked up by any field.
 */
public class CachedEntityHandler extends AdminEntityHandler
{
    public CachedEntityHandler(Entity entity)
    {
        super(entity);
    }

    /** All rows of the entity (within its scope). */
    public DataObject getFromCache() throws Exception
    {
        SelectQuery sq = getSelectQueryWithoutSelectColumns();
        addSelectColumnsToSelectQuery(sq, new ListInfo());
        applyEntityScope(sq);
        return DataAccess.get(sq);
    }

    protected void putInPartialObject(EntityBeanObject obj, String colName, Object value) throws Exception
    {
        Field f = com.calvodex.sdpod.v3api.entity.EntityFields.getFieldByColumnName(entity, colName);
        // A column with no field falls back to its lower-cased name, and a null value is stored as
        // JSONObject.NULL so the key is still present.
        obj.put(f != null ? f.getName() : colName.toLowerCase(), value == null ? JSONObject.NULL : value);
    }

    /** Partial data of each row whose field has one of the values (an array) or the value: a JSONArray for an array, else one object or null. */
    public Object getPartialData(Object fieldValue, String fieldName) throws Exception
    {
        Field f = entity.getFieldByName(fieldName);
        // An unknown field name answers null even when an array was asked for, not an empty array.
        if (f == null) {
            return null;
        }
        DataObject dobj = getFromCache();
        JSONArray arr = new JSONArray();
        // A single value is wrapped in an array so both forms share one loop. A null wanted value
        // never matches anything.
        Object[] values = fieldValue instanceof Object[] ? (Object[]) fieldValue : new Object[] { fieldValue };
        for (Iterator<?> it = dobj.getRows(entity.getTableName()); it.hasNext();) {
            Row r = (Row) it.next();
            Object v = r.get(f.getColumnName());
            for (Object want : values) {
                Object stored = want == null ? null : FieldTypes.valueOf(f, want);
                // A row matches when it equals the converted value, or equals it as text ignoring
                // case: a wanted "OPEN" matches a stored "Open".
                if (v != null && stored != null && (v.equals(stored) || v.toString().equalsIgnoreCase(stored.toString()))) {
                    // Each match's partial data comes from the id-based getPartialData, cached per
                    // call.
                    EntityBeanObject p = getPartialData(Long.valueOf(r.get(entity.getIdentifierField().getColumnName()).toString()));
                    if (p != null) {
                        arr.put(p);
                    }
                    // The break keeps a row from being added twice when several wanted values
                    // match it.
                    break;
                }
            }
        }
        if (fieldValue instanceof Object[]) {
            return arr;
        }
        // For a single value the first match in row order is answered, or null when none matched.
        return arr.length() == 0 ? null : arr.get(0);
    }

    public JSONArray getPartialData(Long[] values, String fieldName) throws Exception
    {
        return (JSONArray) getPartialData((Object) values, fieldName);
    }

    public JSONArray getPartialData(Boolean[] values, String fieldName) throws Exception
    {
        return (JSONArray) getPartialData((Object) values, fieldName);
    }

    /** Whether the entity may take one more row (its metadata's max_rows). */
    protected boolean checkTupleLimit(APIRequest apiRequest) throws Exception
    {
        // A missing or negative max_rows means no limit.
        int max = entity.getMetaJSON().optInt("max_rows", -1);
        if (max < 0) {
            return true;
        }
        int count = 0;
        for (Iterator<?> it = getFromCache().getRows(entity.getTableName()); it.hasNext(); it.next()) {
            count++;
        }
        // The scoped rows are counted, so with max_rows 5 and five rows the answer is false.
        return count < max;
    }
}
