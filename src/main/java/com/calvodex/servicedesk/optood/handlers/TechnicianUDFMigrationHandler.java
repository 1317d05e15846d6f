/*
 * Limits the parent UDF handler's field query to technician UDF definitions. getEntitySelectQuery
 * first reads the field mappings of the entity whose API_NAME is technician and collects their
 * FIELD_ID values. It then sets a criterion on the given query that combines the table pattern
 * from getUdfModuleList with those field IDs.
 */
package com.calvodex.servicedesk.optood.handlers;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Migration hanlder for Technician UDF fields
 */
public class TechnicianUDFMigrationHandler extends UDFMigrationHandler {
    private static Logger logger = Logger.getLogger(TechnicianUDFMigrationHandler.class.getName());

    public TechnicianUDFMigrationHandler() {
        logger.log(Level.INFO, "TechnicianUDFMigrationHandler instantiated");
    }

    @Override
    public List<Map<String, String>> getUdfModuleList() throws Exception {
        List<Map<String, String>> udfModuleMap = new ArrayList<>();
        
        Map<String, String> udfMap = new HashMap<String, String>();
        udfMap.put("tablename", "UserAdditionalFields*");
        udfMap.put("module", "TECHNICIAN");
        udfModuleMap.add(udfMap);
        
        return udfModuleMap;
    }

    @Override
    public SelectQueryImpl getEntitySelectQuery(SelectQueryImpl sql) throws Exception {
        SelectQuery subSql = new SelectQueryImpl(Table.getTable("EntityDefinition"));
        subSql.addJoin(new Join("EntityDefinition", "EntityFieldMapping", new String[]{"ENTITY_ID"}, new String[]{"ENTITY_ID"}, 1));
        subSql.addSelectColumn(Column.getColumn("EntityDefinition", "ENTITY_ID"));
        subSql.addSelectColumn(Column.getColumn("EntityDefinition", "API_NAME"));
        subSql.addSelectColumn(Column.getColumn("EntityFieldMapping", "*"));
        Criteria cri = new Criteria(Column.getColumn("EntityDefinition", "API_NAME"), "technician", 0);
        subSql.setCriteria(cri);
        DataObject dObj = DataAccessUtil.getInstance().get(subSql);

        // The table pattern comes from the single TECHNICIAN entry of getUdfModuleList, so editing
        // that first entry changes this filter.
        String tableName = getUdfModuleList().get(0).get("tablename");
        Criteria criteria = new Criteria(Column.getColumn(entityTableName, "TABLENAME"), tableName, 2);
        ArrayList<Long> fieldIDArr = new ArrayList<>();
        // With no mapping rows, fieldIDArr stays empty and an empty array goes into the field-ID
        // criterion.
        if(dObj.containsTable("EntityFieldMapping")) {
            Iterator itr = dObj.getRows("EntityFieldMapping");
            while(itr.hasNext()) {
                Row row = (Row) itr.next();
                fieldIDArr.add(row.getLong("FIELD_ID"));
            }
        }

        // entityTableName is inherited from the parent. The combined table-pattern and field-ID
        // criterion is set on the caller's query, which is then returned.
        criteria = criteria.and(new Criteria(Column.getColumn(entityTableName, "COLUMNALIASESID"), fieldIDArr.toArray(), 8));
        sql.setCriteria(criteria);
        return sql;
    }
}
