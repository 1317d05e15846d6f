/*
 * Looks up project roles by the values of one of their fields and returns each match's partial
 * data, so roles can be found by name.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.calvodex.sdpod.v3api.ListInfo;
import org.json.JSONObject;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;

/**
 * Handler of project roles: partial data can be looked up by role name.
 */
public class ProjectRoleHandler extends DefaultEntityHandler
{
    public ProjectRoleHandler(Entity entity)
    {
        super(entity);
    }

    /** The partial data of the roles whose field (e.g. name) has one of the values. */
    public org.json.JSONArray getPartialData(String[] values, String fieldName) throws Exception
    {
        Field f = entity.getFieldByName(fieldName);
        // An unknown field, or no values, returns null rather than an empty array.
        if (f == null || values == null || values.length == 0) {
            return null;
        }
        SelectQuery sq = getSelectQueryWithoutSelectColumns();
        addSelectColumnsToSelectQuery(sq, new ListInfo());
        sq.setCriteria(new Criteria(Column.getColumn(f.getTableName(), f.getColumnName()), values, 8, false));
        DataObject dobj = DataAccess.get(sq);
        org.json.JSONArray arr = new org.json.JSONArray();
        for (java.util.Iterator<?> it = dobj.getRows(entity.getTableName()); it.hasNext();) {
            Row r = (Row) it.next();
            // Each matched row's id is read back through getPartialData, one lookup per match. A
            // row that yields null is left out, so the array may be shorter than the rows found.
            com.calvodex.sdpod.v3api.bean.EntityBeanObject p = getPartialData(Long.valueOf(r.get(entity.getIdentifierField().getColumnName()).toString()));
            if (p != null) {
                arr.put(p);
            }
        }
        return arr;
    }
}
