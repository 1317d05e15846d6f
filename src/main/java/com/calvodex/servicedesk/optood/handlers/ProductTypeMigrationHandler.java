/*
 * Filters product types by the internal component type name against a fixed list or null. Any
 * product type without a category gets a category named Non-IT.
 */
package com.calvodex.servicedesk.optood.handlers;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQueryImpl;

import java.util.ArrayList;

import org.json.JSONObject;

public class ProductTypeMigrationHandler extends DefaultEntityMigrationHandler {
    /**
     * These names are compared against InternalComponentType.COMPONENTTYPENAME in
     * getEntitySelectQuery.
     */
    String product_types []=  {"Workstation","Server","Printer","Router","Switch","Software","Access Point","Smart Phone","Tablet"};


    @Override
    public ArrayList<String> getODSDPSafeStrFields() throws Exception {
        ArrayList<String> list = new ArrayList<>();
        list.add("name");
        list.add("description");
        return list;
    }
    @Override
    public SelectQueryImpl getEntitySelectQuery(SelectQueryImpl sql) throws Exception {
        sql.addJoin(new Join(entityTableName, "InternalComponentType", new String[]{"COMPONENTTYPEID"}, new String[]{"COMPONENTTYPEID"}, 1));
        Criteria cri = new Criteria(Column.getColumn("InternalComponentType", "COMPONENTTYPENAME"),product_types,9);
        // The null comparison is or-ed with the name-list comparison before the query is passed to
        // the base class.
        cri=cri.or(new Criteria(Column.getColumn("InternalComponentType", "COMPONENTTYPENAME"),null,0));
        sql.setCriteria(cri);
      return super.getEntitySelectQuery(sql);
    }

    @Override
    public JSONObject getTransformedEntityData(JSONObject entityData) throws Exception {
        super.getTransformedEntityData(entityData);
        JSONObject entityJSON = (JSONObject) entityData.get(entityName);
        // Only an absent category is filled; a present one is kept even if its value is
        // JSONObject.NULL.
        if(!entityJSON.has("category"))
        {
            JSONObject categoryJson = new JSONObject();
            categoryJson.put("name","Non-IT");
            entityJSON.put("category",categoryJson);
        }
        return entityData;
    }
}
