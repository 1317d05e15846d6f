/*
 * Builds partial views of records in two ways: by copying fields from a full record's JSON, or by
 * asking another entity's handler. When that handler gives nothing, the result is an empty object.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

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

    /** The partial fields of a full JSON of the entity. */
    protected EntityBeanObject getPartialDataFromEntityJSON(Long id, EntityBeanObject fullObj) throws Exception
    {
        if (fullObj == null) {
            return null;
        }
        EntityBeanObject p = EntityBeanObject.getNewBeanObject(entity);
        p.setId(id);
        // Only the entity's partial fields that are present in the full JSON are copied; an absent
        // field stays absent rather than becoming null.
        for (Field f : EntityFields.getPartialFields(entity)) {
            if (fullObj.has(f.getName())) {
                p.put(f.getName(), fullObj.get(f.getName()));
            }
        }
        p.setPartialObject(true);
        return p;
    }

    /** The partial data of a row of another entity, also when it is marked deleted. */
    protected org.json.JSONObject getPartialDataForDeletedRecords(Entity refEntity, Long id) throws Exception
    {
        com.calvodex.sdpod.v3api.handler.APIHandler h = refEntity.getHandlerInstance();
        // A handler that is not a PreDefaultEntityHandler, or a row with no partial data, yields
        // an empty JSON object, never null.
        if (h instanceof PreDefaultEntityHandler) {
            EntityBeanObject p = ((PreDefaultEntityHandler) h).getPartialData(id);
            if (p != null) {
                return p;
            }
        }
        return new org.json.JSONObject();
    }

    protected String getColNameValueForHisDiffAddDelOper(Entity entityObj)
    {
        return super.getColNameValueForHisDiffAddDelOper(entityObj);
    }
}
