/*
 * Counts and pages through product-vendor association IDs, filtered through a join chain on the
 * internal component type name, which is compared with Software or with null. getTotalCount parses
 * the table and column from the primary key definition, and getNextBatch reads those fields
 * without setting them, so the count must run first. On a re-run, both methods use the recorded
 * failures instead. getTransformedEntityData only drops an out-of-range tax_rate.
 */
package com.calvodex.servicedesk.optood.handlers;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.sdpod.v3api.utils.DButilities;
import com.calvodex.servicedesk.optood.util.OPtoODConstants;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

public class ProductVendorAssocaitionMigrationHandler extends DefaultEntityMigrationHandler {

@Override
    public Long getTotalCount() throws Exception {
        migrationStatus = EntityMetaDataHandler.getCoreConfig().getMigrationStatus();
        String primaryKeyDefinition = entityDetails.getPrimaryKeyDefinition();
        // The definition must be "Table:Column" with a colon; otherwise substring(0, -1) throws.
        int index = primaryKeyDefinition.indexOf(':');
        entityTableName = primaryKeyDefinition.substring(0,index);
        entityColumnName = primaryKeyDefinition.substring(index+1);
        // In a re-run, the total is the stored failure count and no query is built.
        if(migrationStatus == OPtoODConstants.MigrationStatus.RE_RUNNING.intValue()){
            return entityDetails.getFailureCount();
        }
        SelectQueryImpl sql = new SelectQueryImpl(Table.getTable(entityTableName));
        sql.addJoin(new Join(entityTableName, "ComponentDefinition", new String[]{"COMPONENTID"}, new String[]{"COMPONENTID"},1));
        sql.addJoin(new Join("ComponentDefinition", "ComponentType", new String[]{"COMPONENTTYPEID"}, new String[]{"COMPONENTTYPEID"}, 1));
        sql.addJoin(new Join("ComponentType", "InternalComponentType", new String[]{"COMPONENTTYPEID"}, new String[]{"COMPONENTTYPEID"}, 1));
        // The same criteria appear in getNextBatch; the two must stay in step or the count will
        // not match the rows that are paged.
        Criteria cri = new Criteria(Column.getColumn("InternalComponentType", "COMPONENTTYPENAME"),new String[]{"Software"},9);
        cri=cri.or(new Criteria(Column.getColumn("InternalComponentType", "COMPONENTTYPENAME"),null,0));
        Column col = Column.getColumn(entityTableName,entityColumnName).count();
        sql.addSelectColumn(col);
        sql.setCriteria(cri);
        return DButilities.getInstance().executeAndGetCountFromDB(sql, 1);
    }

    @Override
    public List<Long> getNextBatch() throws Exception
    {
        Long lastProcessedID = 0l;
        List<Long> entityIdList = new ArrayList<>();
        migrationStatus = EntityMetaDataHandler.getCoreConfig().getMigrationStatus();
        if(migrationStatus == OPtoODConstants.MigrationStatus.RE_RUNNING.intValue()){
            entityIdList = entityDetails.getFailedIDs();
            // Resumes after the last processed ID within the failed list, ten at a time. Example:
            // with failed IDs [5, 8, 12] and last processed 8, indexOf gives 1, fromIndex is 2,
            // and the batch is [12]. If the last ID is not in the list, indexOf returns -1 and the
            // slice restarts at 0.
            int fromIndex = 0;
            if(entityDetails.getLastProcessedID() != null){
                fromIndex = entityIdList.indexOf(entityDetails.getLastProcessedID())+1;
            }
            // Copies the slice so the returned list is not a subList view of the failed IDs.
            return new ArrayList<>(entityIdList.subList(fromIndex, Math.min(entityIdList.size(), fromIndex+10)));
        }
        SelectQuery entityQuery = new SelectQueryImpl(Table.getTable(entityTableName));
        entityQuery.addSelectColumn(Column.getColumn(entityTableName, entityColumnName));
        entityQuery.addJoin(new Join(entityTableName, "ComponentDefinition", new String[]{"COMPONENTID"}, new String[]{"COMPONENTID"},1));
        entityQuery.addJoin(new Join("ComponentDefinition", "ComponentType", new String[]{"COMPONENTTYPEID"}, new String[]{"COMPONENTTYPEID"}, 1));
        entityQuery.addJoin(new Join("ComponentType", "InternalComponentType", new String[]{"COMPONENTTYPEID"}, new String[]{"COMPONENTTYPEID"}, 1));
        Criteria cri = new Criteria(Column.getColumn("InternalComponentType", "COMPONENTTYPENAME"),new String[]{"Software"},9);
        cri=cri.or(new Criteria(Column.getColumn("InternalComponentType", "COMPONENTTYPENAME"),null,0));
        entityQuery.addSortColumn(new SortColumn(Column.getColumn(entityTableName,entityColumnName),false));
        // Without a last processed ID, the query reads from the first sorted row. With one, a
        // condition on the ID column against that value is ANDed onto the type filter.
        if(entityDetails.getLastProcessedID() != null) {
            lastProcessedID = entityDetails.getLastProcessedID();
            cri = cri.and(new Criteria(Column.getColumn(entityTableName, entityColumnName), lastProcessedID, 7));
        }
        entityQuery.setCriteria(cri);
        Range range = new Range(1, OPtoODConstants.BATCH_SIZE);
        entityQuery.setRange(range);
        DataObject dob = DataAccessUtil.getInstance().get(entityQuery);
        // An empty result has no table, leaving the list empty.
        if(dob.containsTable(entityTableName)){
            Iterator itr = dob.getRows(entityTableName);
            while(itr.hasNext()){
                Row row = (Row) itr.next();
                entityIdList.add((Long) row.get(entityColumnName));
            }
        }
        return entityIdList;
    }

    @Override
    public JSONObject getTransformedEntityData(JSONObject entityData) throws Exception {
        JSONObject entityJSON =(JSONObject) entityData.get(entityName);
        // The NULL check comes first because getDouble throws on JSONObject.NULL. For example, a
        // tax_rate of 150 is removed while 100 is kept.
        if (entityJSON.has("tax_rate") && entityJSON.get("tax_rate") != JSONObject.NULL && entityJSON.getDouble("tax_rate") >100) {
                entityJSON.remove("tax_rate");
        }
        return entityData;
    }
}
