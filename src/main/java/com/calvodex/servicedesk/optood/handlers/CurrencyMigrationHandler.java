/*
 * Migrates only currencies flagged as frequent: the entity query is filtered on the
 * FREQUENTCURRENCY column against true, and each transformed record is marked is_frequent.
 */
package com.calvodex.servicedesk.optood.handlers;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQueryImpl;

import org.json.JSONObject;

public class CurrencyMigrationHandler extends DefaultEntityMigrationHandler {

    @Override
    public SelectQueryImpl getEntitySelectQuery(SelectQueryImpl sql) throws Exception {
        // The filter is set on the query object before the inherited query building runs on it.
        sql.setCriteria(new Criteria(Column.getColumn(entityTableName, "FREQUENTCURRENCY"), true, 0));
        return super.getEntitySelectQuery(sql);
    }

    @Override
    public JSONObject getTransformedEntityData(JSONObject entityData) throws Exception {
        JSONObject entityJson = entityData.getJSONObject(entityName);
        entityJson.put("is_frequent", true);
        return entityData;
    }
}
