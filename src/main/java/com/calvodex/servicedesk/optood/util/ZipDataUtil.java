/*
 * Keeps the migration's zip bookkeeping in the OPToODZipDetails table and answers progress
 * questions from the OPToODEntityDetails table, both through the persistence query API.
 * addZipEntry appends zip rows with a rising ORDERID, updateZipEntry changes fields of one zip by
 * ZIP_ID, and getListOfZips reads zips back in ORDERID order, a page at a time. The remaining
 * checks combine the migration status from the core config, the paused flags in global config and
 * entity-row queries. From these they decide whether zip creation can stop or a phase has
 * finished, and several first require both zip lists to be empty.
 */
package com.calvodex.servicedesk.optood.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.utils.DButilities;
import com.calvodex.servicedesk.optood.form.OPtoODCoreConfig;
import com.calvodex.servicedesk.optood.handlers.EntityMetaDataHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class ZipDataUtil {
    private static ZipDataUtil instance = null;

    private ZipDataUtil() {

    }

    /**
     * Created on first call and reused afterwards; the constructor is private, so this is the only
     * way to get an instance.
     */
    public static ZipDataUtil getInstance() {
        if (instance == null) {
            instance = new ZipDataUtil();
        }
        return instance;
    }

    /**
     * Counts zip rows whose STATUS is compared against UPLOADED with comparator 6; the count
     * returned by the helper is narrowed to int.
     */
    public int getNoOfZips() throws Exception {
       SelectQuery sql = new SelectQueryImpl(Table.getTable("OPToODZipDetails"));
       Column col = Column.getColumn("OPToODZipDetails","ZIP_ID");
       sql.addSelectColumn(col.count());
       Criteria criteria = new Criteria(Column.getColumn("OPToODZipDetails", "STATUS"),OPtoODConstants.ZIPStatus.UPLOADED, 6);
       sql.setCriteria(criteria);
       return (int) DButilities.getInstance().executeAndGetCountFromDB(sql,1);
    }

    /**
     * The new row's ORDERID is one more than the largest existing ORDERID, or 1 when the table is
     * empty; for example, rows with ORDERID 1, 2 and 5 give the new row 6.
     */
    void addZipEntry(HashMap<String, String> zipDetails) throws Exception {
       Long orderID = 1L;
       SelectQueryImpl sql = new SelectQueryImpl(new Table("OPToODZipDetails"));
       sql.addSelectColumn(Column.getColumn("OPToODZipDetails","*"));
       // Sorting descending puts the largest ORDERID first, so getFirstRow below reads the
       // maximum.
       sql.addSortColumn(new SortColumn(Column.getColumn("OPToODZipDetails","ORDERID"),false));
       DataObject dao = DataAccessUtil.getInstance().get(sql);
       if(!dao.isEmpty() && dao.containsTable("OPToODZipDetails")){
          Row firstRow = dao.getFirstRow("OPToODZipDetails");
          orderID = (Long) firstRow.get("ORDERID");
          orderID+=1;
       }
       DataObject dobj = DataAccessUtil.getInstance().constructDataObject();
       Row row = new Row("OPToODZipDetails");
       // Values are copied as given, and ORDERID is set after the loop, so an ORDERID key supplied
       // by the caller is overwritten.
       for(Map.Entry<String,String> entry : zipDetails.entrySet()){
           row.set(entry.getKey(),entry.getValue());
       }
       row.set("ORDERID",orderID);
       dobj.addRow(row);
       ResourcesUtil.getInstance().add(dobj);
    }

    /**
     * Each matching zip comes back as a map of the ten listed columns, lowest ORDERID first.
     */
    public ArrayList<HashMap<String, Object>> getListOfZips(int status) throws Exception{
        ArrayList<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();
        SelectQuery sql = new SelectQueryImpl(Table.getTable("OPToODZipDetails"));
        sql.addSelectColumn(Column.getColumn("OPToODZipDetails","*"));
        SortColumn sc = new SortColumn(Column.getColumn("OPToODZipDetails", "ORDERID"), true);
        sql.addSortColumn(sc);
        Criteria crit = new Criteria(Column.getColumn("OPToODZipDetails","STATUS"), status, 0);
        sql.setCriteria(crit);
        // The range starts at the first row and takes 15, so an empty list means no matching zip
        // at all, while a full list may leave more unread.
        Range range = new Range(1, 15);
        sql.setRange(range);
        DataObject dObj = DataAccessUtil.getInstance().get(sql);
        Iterator<Row> itr = dObj.getRows("OPToODZipDetails");
        while (itr.hasNext()) {
            HashMap<String, Object> hashMap = new HashMap<>();
            Row row = itr.next();
            hashMap.put("ZIP_ID", row.get("ZIP_ID"));
            hashMap.put("ZIP_NAME", row.get("ZIP_NAME"));
            hashMap.put("CREATED_TIME", row.get("CREATED_TIME"));
            hashMap.put("SENT_TIME", row.get("SENT_TIME"));
            hashMap.put("COMPLETED_TIME", row.get("COMPLETED_TIME"));
            hashMap.put("ACK_ID", row.get("ACK_ID"));
            hashMap.put("STATUS", row.get("STATUS"));
            hashMap.put("ENTITY_ID", row.get("ENTITY_ID"));
            hashMap.put("ENTITY_COUNT", row.get("ENTITY_COUNT"));
            hashMap.put("ORDERID", row.get("ORDERID"));
            list.add(hashMap);
        }
        return list;
    }

    public ArrayList<HashMap<String, Object>> getListOfPendingZips() throws Exception{
        return getListOfZips(OPtoODConstants.EntityStatus.IN_PROGRESS);
    }

    public ArrayList<HashMap<String, Object>> getListOfZipsToBeUploaded() throws Exception{
        return getListOfZips(OPtoODConstants.EntityStatus.YET_TO_START);
    }

    /**
     * Every entry in zipDetails becomes a column assignment on the row whose ZIP_ID matches zipId.
     */
    public void updateZipEntry(Long zipId, HashMap<String, Object> zipDetails) throws Exception {
        UpdateQuery updateQuery = new UpdateQueryImpl("OPToODZipDetails");
        Criteria criteria = new Criteria(Column.getColumn("OPToODZipDetails", "ZIP_ID"),zipId,0);
        updateQuery.setCriteria(criteria);
        for(Map.Entry<String,Object> entry: zipDetails.entrySet()){
            updateQuery.setUpdateColumn(entry.getKey(),entry.getValue());
        }
        ResourcesUtil.getInstance().update(updateQuery);
    }

    /**
     * The criteria group as (STATUS against COMPLETED and TOTAL_COUNT against 0) or TOTAL_COUNT
     * against null, because the or is applied to the combined and; the result is true only when no
     * entity row matches, which includes an empty table.
     */
    public boolean isMigrationCompleted() throws Exception{
        SelectQuery sql = new SelectQueryImpl(Table.getTable("OPToODEntityDetails"));
        sql.addSelectColumn(Column.getColumn("OPToODEntityDetails","ENTITY_ID"));
        Criteria crit = new Criteria(Column.getColumn("OPToODEntityDetails","STATUS"), OPtoODConstants.EntityStatus.COMPLETED, 7);
        crit = crit.and(new Criteria(Column.getColumn("OPToODEntityDetails","TOTAL_COUNT"), 0L, 1));
        crit = crit.or(new Criteria(Column.getColumn("OPToODEntityDetails","TOTAL_COUNT"), null, 0));
        sql.setCriteria(crit);
        DataObject dObj = DataAccessUtil.getInstance().get(sql);
        if(dObj.isEmpty() || ! dObj.containsTable("OPToODEntityDetails")) {
        	return true;
        }
        return false;
    }
    
    public boolean isMigrationCompletedWithFailures() throws Exception{
        SelectQuery sql = new SelectQueryImpl(Table.getTable("OPToODEntityDetails"));
        sql.addSelectColumn(Column.getColumn("OPToODEntityDetails","ENTITY_ID"));
        // Both comparisons on IMPORT_FAILED_COUNT, against null and against 0, must hold; any
        // matching entity row makes the result true.
        Criteria crit = new Criteria(Column.getColumn("OPToODEntityDetails","IMPORT_FAILED_COUNT"), null, 1);
        crit = crit.and(new Criteria(Column.getColumn("OPToODEntityDetails","IMPORT_FAILED_COUNT"), 0L, 1));
        sql.setCriteria(crit);
        DataObject dObj = DataAccessUtil.getInstance().get(sql);
        if( !dObj.isEmpty() && dObj.containsTable("OPToODEntityDetails")) {
        	return true;
        }
        return false;
   }

    /**
     * Returns false without querying unless the migration is RUNNING or RE_RUNNING and the
     * isAlreadyPaused value is anything other than the string "true", null included; otherwise it
     * is true when any opted admin entity row matches STATUS against ZIP_CREATED.
     */
    public boolean canStopZipCreation() throws Exception{
        OPtoODCoreConfig coreConfig = EntityMetaDataHandler.getCoreConfig();
        int migrationStatus = coreConfig.getMigrationStatus();
        if((migrationStatus == OPtoODConstants.MigrationStatus.RUNNING || migrationStatus == OPtoODConstants.MigrationStatus.RE_RUNNING )&& !"true".equals(GlobalConfigUtil.getInstance().getGlobalConfigValue("isAlreadyPaused","OPtoODMigration"))){
            SelectQuery sql = new SelectQueryImpl(Table.getTable("OPToODEntityDetails"));
            sql.addSelectColumn(Column.getColumn("OPToODEntityDetails","ENTITY_ID"));
            Criteria criteria = new Criteria(Column.getColumn("OPToODEntityDetails","OPT_MIGRATION"), OPtoODConstants.OptMigration.OPTED,0);
            criteria = criteria.and(new Criteria(Column.getColumn("OPToODEntityDetails","ISADMINENTITY"),Boolean.TRUE,0));
            criteria = criteria.and(new Criteria(Column.getColumn("OPToODEntityDetails","STATUS"),OPtoODConstants.EntityStatus.ZIP_CREATED,4));
            sql.setCriteria(criteria);
            DataObject dObj = DataAccessUtil.getInstance().get(sql);
            if( !dObj.isEmpty()) {
            	return true;
            }
            return false;
        }
        return false;
    }

    public boolean isAdminMigrationCompleted() throws Exception{
        OPtoODCoreConfig coreConfig = EntityMetaDataHandler.getCoreConfig();
        int migrationStatus = coreConfig.getMigrationStatus();
        // The && chain short-circuits left to right, so the two zip-list queries run only while
        // the migration is RUNNING or RE_RUNNING, and the paused flag is read last; both lists
        // must come back empty.
        if((migrationStatus == OPtoODConstants.MigrationStatus.RUNNING || migrationStatus == OPtoODConstants.MigrationStatus.RE_RUNNING )&& getListOfPendingZips().size() == 0 && getListOfZipsToBeUploaded().size() == 0 && !"true".equals(GlobalConfigUtil.getInstance().getGlobalConfigValue("isAlreadyPaused","OPtoODMigration"))){
            SelectQuery sql = new SelectQueryImpl(Table.getTable("OPToODEntityDetails"));
            sql.addSelectColumn(Column.getColumn("OPToODEntityDetails","ENTITY_ID"));
            Criteria crit = new Criteria(Column.getColumn("OPToODEntityDetails","ISADMINENTITY"),Boolean.TRUE,0);
            crit = crit.and(new Criteria(Column.getColumn("OPToODEntityDetails","OPT_MIGRATION"),OPtoODConstants.OptMigration.OPTED,0));
            // The completion test is built as its own criteria and then and-ed into crit, so its
            // inner or stays grouped; applying .or directly to crit would let any row with a null
            // TOTAL_COUNT match regardless of the admin and opt-in filters.
            Criteria migCompleteCrit = new Criteria(Column.getColumn("OPToODEntityDetails","STATUS"),OPtoODConstants.EntityStatus.COMPLETED,7);
            migCompleteCrit = migCompleteCrit.and(new Criteria(Column.getColumn("OPToODEntityDetails","TOTAL_COUNT"),0L,1));
            migCompleteCrit = migCompleteCrit.or(new Criteria(Column.getColumn("OPToODEntityDetails","TOTAL_COUNT"),null,0));
            // Under an MSP license the query also filters ENTITY_NAME against the two account
            // entity names with comparator 9, where the account-phase methods below use 8.
            if(ServiceDeskUtil.getInstance().isMSPLicense()){
                crit = crit.and(new Criteria(Column.getColumn("OPToODEntityDetails","ENTITY_NAME"),new String[]{"account_udf_field","account"},9));
            }
            crit = crit.and(migCompleteCrit);
            sql.setCriteria(crit);
            DataObject dObj = DataAccessUtil.getInstance().get(sql);
            // True when no opted admin entity row matches the grouped completion test, and also
            // when the table is empty.
            if(dObj.isEmpty() || ! dObj.containsTable("OPToODEntityDetails")) {
            	return true;
            }
            return false;
        }
        return false;
    }

    /**
     * Same gate and result rule as canStopZipCreation, but keyed on the isACAlreadyPaused flag,
     * and the query also filters ENTITY_NAME against the two account entity names with comparator
     * 8.
     */
    public boolean canStopZipCreationPostAccountMigration() throws Exception {
        OPtoODCoreConfig coreConfig = EntityMetaDataHandler.getCoreConfig();
        int migrationStatus = coreConfig.getMigrationStatus();
        if((migrationStatus == OPtoODConstants.MigrationStatus.RUNNING || migrationStatus == OPtoODConstants.MigrationStatus.RE_RUNNING )&& !"true".equals(GlobalConfigUtil.getInstance().getGlobalConfigValue("isACAlreadyPaused","OPtoODMigration"))){
            SelectQuery sql = new SelectQueryImpl(Table.getTable("OPToODEntityDetails"));
            sql.addSelectColumn(Column.getColumn("OPToODEntityDetails","ENTITY_ID"));
            Criteria criteria = new Criteria(Column.getColumn("OPToODEntityDetails","OPT_MIGRATION"), OPtoODConstants.OptMigration.OPTED,0);
            criteria = criteria.and(new Criteria(Column.getColumn("OPToODEntityDetails","ISADMINENTITY"),Boolean.TRUE,0));
            criteria = criteria.and(new Criteria(Column.getColumn("OPToODEntityDetails","ENTITY_NAME"),new String[]{"account_udf_field","account"},8));
            criteria = criteria.and(new Criteria(Column.getColumn("OPToODEntityDetails","STATUS"),OPtoODConstants.EntityStatus.ZIP_CREATED,4));
            sql.setCriteria(criteria);
            DataObject dObj = DataAccessUtil.getInstance().get(sql);
            if( !dObj.isEmpty()) {
            	return true;
            }
            return false;
        }
        return false;
    }

    /**
     * Follows isAdminMigrationCompleted: it needs both zip lists empty and isACAlreadyPaused not
     * "true", then returns true when no opted admin row filtered on the account names matches the
     * grouped completion test.
     */
    public boolean hasAccountEntitiesMigrated() throws Exception{
        OPtoODCoreConfig coreConfig = EntityMetaDataHandler.getCoreConfig();
        int migrationStatus = coreConfig.getMigrationStatus();
        if((migrationStatus == OPtoODConstants.MigrationStatus.RUNNING || migrationStatus == OPtoODConstants.MigrationStatus.RE_RUNNING )&& getListOfPendingZips().size() == 0 && getListOfZipsToBeUploaded().size() == 0 && !"true".equals(GlobalConfigUtil.getInstance().getGlobalConfigValue("isACAlreadyPaused","OPtoODMigration"))){
            SelectQuery sql = new SelectQueryImpl(Table.getTable("OPToODEntityDetails"));
            sql.addSelectColumn(Column.getColumn("OPToODEntityDetails","ENTITY_ID"));
            Criteria crit = new Criteria(Column.getColumn("OPToODEntityDetails","ISADMINENTITY"),Boolean.TRUE,0);
            crit = crit.and(new Criteria(Column.getColumn("OPToODEntityDetails","OPT_MIGRATION"),OPtoODConstants.OptMigration.OPTED,0));
            crit = crit.and(new Criteria(Column.getColumn("OPToODEntityDetails","ENTITY_NAME"),new String[]{"account_udf_field","account"},8));
            Criteria migCompleteCrit = new Criteria(Column.getColumn("OPToODEntityDetails","STATUS"),OPtoODConstants.EntityStatus.COMPLETED,7);
            migCompleteCrit = migCompleteCrit.and(new Criteria(Column.getColumn("OPToODEntityDetails","TOTAL_COUNT"),0L,1));
            migCompleteCrit = migCompleteCrit.or(new Criteria(Column.getColumn("OPToODEntityDetails","TOTAL_COUNT"),null,0));
            crit = crit.and(migCompleteCrit);
            sql.setCriteria(crit);
            DataObject dObj = DataAccessUtil.getInstance().get(sql);
            if(dObj.isEmpty() || ! dObj.containsTable("OPToODEntityDetails")) {
            	return true;
            }
            return false;
        }
        return false;
    }
}
