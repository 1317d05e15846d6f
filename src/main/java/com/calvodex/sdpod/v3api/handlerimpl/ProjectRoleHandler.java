package com.calvodex.sdpod.v3api.handlerimpl;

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

    /** The partial data of the first role whose field (e.g. name) has one of the values; null when none. */
    public JSONObject getPartialData(String[] values, String fieldName) throws Exception
    {
        Field f = entity.getFieldByName(fieldName);
        if (f == null || values == null || values.length == 0) {
            return null;
        }
        SelectQuery sq = getSelectQueryWithoutSelectColumns();
        addSelectColumnsToSelectQuery(sq, null);
        sq.setCriteria(new Criteria(Column.getColumn(f.getTableName(), f.getColumnName()), values, 8, false));
        DataObject dobj = DataAccess.get(sq);
        Row r = dobj.getFirstRow(entity.getTableName());
        return r == null ? null : getPartialData(Long.valueOf(r.get(entity.getIdentifierField().getColumnName()).toString()));
    }
}
