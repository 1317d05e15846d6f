/*
 * Migrates the single global priority-matrix setting that controls technician override.
 * getTotalCount and getNextBatch report exactly one record with id 1, and getData reads that
 * setting from GlobalConfig. getMetaDataJSON ignores its arguments and always targets the same
 * custom endpoint.
 */
package com.calvodex.servicedesk.optood.handlers;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.servicedesk.optood.form.EntityDetailsForm;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class PriorityMatrixTechOverrideHandler extends DefaultEntityMigrationHandler {

    private static Logger logger = Logger.getLogger(PriorityMatrixTechOverrideHandler.class.getName());

    public PriorityMatrixTechOverrideHandler() {
        logger.log(Level.INFO, "PriorityMatrixTechOverrideHandler instantiated");
    }

    @Override
    public Long getTotalCount() throws Exception {
        // Persists the count of one through EntityMetaDataHandler, so stored progress reflects a
        // one-record entity.
        entityDetails.setTotalCount(1L);
        EntityMetaDataHandler.getInstance().updateEntityDetails(entityDetails);
        return 1L;
    }

    public List<Long> getNextBatch() throws Exception {
        List<Long> entityIdList = new ArrayList<>();
        // Returns [1] only while nothing has been processed. Once a last processed id is recorded,
        // the list comes back empty.
        if(entityDetails.getLastProcessedID() == null) {
            entityIdList.add(Long.valueOf(1));
        }
        return entityIdList;
    }

    public String getEntityJsonName() throws Exception {
        return "Priority_Matrix";
    }

    @Override
    public String getPluralName() throws Exception{
        return "priority_matrices";
    }

    @Override
    public JSONObject getData(EntityDetailsForm parentEntityDetails) throws Exception {
        JSONObject pm_json = new JSONObject();
        SelectQuery sql = new SelectQueryImpl(Table.getTable("GlobalConfig"));
        sql.addSelectColumn(Column.getColumn("GlobalConfig", "*"));
        Criteria criteria = new Criteria(Column.getColumn("GlobalConfig","CATEGORY"),"PriorityMatrix", 0);
        Criteria criteria1 = new Criteria(Column.getColumn("GlobalConfig","PARAMETER"),"TechOverride", 0);
        Criteria criteria2 = criteria.and(criteria1);
        sql.setCriteria(criteria2);
        DataObject dObj = DataAccessUtil.getInstance().get(sql);
        // Takes PARAMVALUE from the first matching row exactly as stored. When no row matches both
        // the category and the parameter, override defaults to true.
        if(dObj.containsTable("GlobalConfig")) {
            Row row= dObj.getFirstRow("GlobalConfig");
            pm_json.put("allow_override", row.get("PARAMVALUE"));
        } else {
            pm_json.put("allow_override",true);
        }
        JSONObject entity_json = new JSONObject();
        // The wrapper key is lowercase "priority_matrix", unlike the name returned by
        // getEntityJsonName.
        entity_json.put("priority_matrix",pm_json);
        return entity_json;
    }

    public JSONObject getMetaDataJSON(String url, String entityName){
        // The fixed URL and isCustomOperation flag replace the usual url and entity-name
        // arguments, which are never read.
        JSONObject meta = new JSONObject();
        meta.put("entity", "priority_matrix");
        meta.put("url",  "priority_matrices/allow_override");
        meta.put("isCustomOperation", true);
        return meta;
    }

}
