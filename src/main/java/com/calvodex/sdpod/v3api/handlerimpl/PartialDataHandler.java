package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.SelectQuery;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;

/**
 * Base handler of entities whose partial data is taken from their full JSON.
 */
public class PartialDataHandler extends DefaultEntityHandler
{
    public PartialDataHandler(Entity entity)
    {
        super(entity);
    }

    protected void addColumnInSelectQuery(SelectQuery query, Field field)
    {
        if (field.getColumnName() != null) {
            query.addSelectColumn(Column.getColumn(field.getTableName(), field.getColumnName()));
        }
    }

    /** The partial fields of a full JSON of the entity. */
    protected EntityBeanObject getPartialDataFromEntityJSON(Long id, EntityBeanObject fullObj) throws Exception
    {
        if (fullObj == null) {
            return null;
        }
        EntityBeanObject p = EntityBeanObject.getNewBeanObject(entity);
        p.setId(id);
        for (Field f : EntityFields.getPartialFields(entity)) {
            if (fullObj.has(f.getName())) {
                p.put(f.getName(), fullObj.get(f.getName()));
            }
        }
        p.setPartialObject(true);
        return p;
    }

    protected String getColNameValueForHisDiffAddDelOper(Entity entityObj)
    {
        return super.getColNameValueForHisDiffAddDelOper(entityObj);
    }
}
