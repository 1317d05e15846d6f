/*
 * Migrates software manufacturers. It adds a criterion on NAME against a fixed list of
 * manufacturer names to the source query, and fills in a description where the source has none.
 */
package com.calvodex.servicedesk.optood.handlers;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQueryImpl;

import org.json.JSONObject;

public class SoftwareManufacturerMigrationHandler extends DefaultEntityMigrationHandler {

    String odManufacturers[] = { "Adobe Systems, Inc.","Microsoft Corporation","Others","Symantec Corporation" }; 
    public SoftwareManufacturerMigrationHandler()
    {
        
    }
    
    @Override
    public SelectQueryImpl getEntitySelectQuery(SelectQueryImpl sql) throws Exception {
        // The criterion is set on the caller's query before the query goes to the superclass.
        Criteria cri = new Criteria(Column.getColumn("SoftwareManufacturer", "NAME"), odManufacturers , 9);
        sql.setCriteria(cri);
        return super.getEntitySelectQuery(sql);
    }

    @Override
    public JSONObject getTransformedEntityData(JSONObject entityData) throws Exception
    {
    JSONObject entityJSON= (JSONObject)entityData.get("software_manufacturer");
    // A missing, null or empty description becomes '-'; whitespace-only text is kept. Only this
    // field is touched, and the superclass transform is not applied.
    if(entityJSON.isNull("description") || entityJSON.get("description").equals(""))
    {
        entityJSON.remove("description");
        entityJSON.put("description","-");
    }
    return entityData;
    }
}
