/*
 * Migrates software categories. It adds a criterion on SOFTWARECATEGORY against a fixed list of
 * category names to the source query, and fills in a description where the source has none.
 */
package com.calvodex.servicedesk.optood.handlers;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQueryImpl;

import org.json.JSONObject;

public class SoftwareCategoryMigrationHandler extends DefaultEntityMigrationHandler {

    String odCategories[] = { "Accounting","Database","Development","Game","Graphics","Internet","Multimedia","Operating System","Others" }; 
    public SoftwareCategoryMigrationHandler()
    {
        
    }
    
    @Override
    public SelectQueryImpl getEntitySelectQuery(SelectQueryImpl sql) throws Exception {
        // The criterion is set on the caller's query before the query goes to the superclass.
        Criteria cri = new Criteria(Column.getColumn("SoftwareCategory", "SOFTWARECATEGORY"), odCategories, 9);
        sql.setCriteria(cri);
        return super.getEntitySelectQuery(sql);
    }

    @Override
    public JSONObject getTransformedEntityData(JSONObject entityData) throws Exception
    {
    JSONObject entityJSON= (JSONObject)entityData.get("software_category");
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
