/*
 * Recomputes RESPONSE_TIMESPENT for responded work orders, one helpdesk at a time. Each helpdesk
 * has a GlobalConfig IS_COMPLETED row under category RequestNotesResponseTimeSpentMigration that
 * records whether it is done. executeTask returns early when the cached GlobalConfig data object
 * lacks a GlobalConfig table. Otherwise it sets each helpdesk on the thread, checks its flag
 * through isConversionSuccessfulInGivenPortal, and pages through migrationBaseQuery 500 rows at a
 * time, filling in null or zero values through WorkOrderUtil.getTimeSpentOnReq. When the pages run
 * out it sets that helpdesk's flag to true. At the end it restores the helpdesk id that was on the
 * thread before the run.
 */
package com.calvodex.servicedesk.helpdesk.task;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class RequestNotesResponseTimeSpentMigrationTask implements Task {

    private Logger logger = Logger.getLogger(RequestNotesResponseTimeSpentMigrationTask.class.getName());
    public void executeTask(TaskContext taskContext) {
        logger.log(Level.INFO,"Request Notes response time spent migration started !!!");
        // Saved so the finally block can restore the caller's helpdesk after the loop switches it
        // for each portal.
        Long currentHelpdeskId=MDHThreadLocal.getHelpdesk();
        try{
            Map helpdeskMap = MDHSettings.getInstance().getHelpdeskDetails();
            try {
                //IS_COMPLETED = false, Category --> RequestNotesResponseTimeSpentMigration
                Criteria common = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"),"RequestNotesResponseTimeSpentMigration",0);
                common = common.and(new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"),"IS_COMPLETED",0));
                common = common.and(new Criteria(Column.getColumn("GlobalConfig", "HELPDESKID"),helpdeskMap.keySet().toArray(),8));
                common = common.and(new Criteria(Column.getColumn("GlobalConfig", "PARAMVALUE"),"false",0));
                DataObject globalConfigObject = ServiceDeskUtil.getInstance().getGlobalConfigCache();
                // Returns when the cache is null, empty or has no GlobalConfig table. An exception
                // in this check is only logged, and the per-portal loop still runs.
                if(globalConfigObject == null || globalConfigObject.isEmpty() ||!globalConfigObject.containsTable("GlobalConfig")){
                    logger.log(Level.INFO,"Migration completed for all portals. Hence moving out of tasks");
                    return;
                }
                logger.log(Level.INFO,"Atleast one portal available without migration changes. Hence checking with each portal");
            }catch (Exception e){
                logger.log(Level.SEVERE,"Exception while trying to check migration configuration across portals");
                e.printStackTrace();
            }
            Iterator itr = helpdeskMap.keySet().iterator();
            while(itr.hasNext()) {
                Long helpdeskID = (Long) itr.next();
                // Work orders whose calculation threw are collected only so they can be logged
                // together after that portal's pages.
                ArrayList<Long> catchedWOIds = new ArrayList<Long>();
                MDHThreadLocal.setHelpdeskId(helpdeskID);
                try{
                    // A portal counts as done only when its flag row reads exactly "true"; a
                    // missing cache or row means it is migrated.
                    Boolean isMigrationCompleted = isConversionSuccessfulInGivenPortal(helpdeskID);
                    if(!isMigrationCompleted){
                        // startIndex holds the 1-based start of the current page; the first page
                        // comes from the Range(1, 500) set in migrationBaseQuery.
                        int startIndex = 1;
                        logger.log(Level.INFO,"Migration started for portal : {0}",helpdeskID);
                        SelectQuery baseQuery = migrationBaseQuery();
                        DataObject woDO = DataAccessUtil.getInstance().get(baseQuery);
                        // Fetches pages until one comes back without a WorkOrder table; the second
                        // fetch uses Range(501, 500) and the third Range(1001, 500).
                        while(woDO.containsTable("WorkOrder")) {
                            Iterator<Row> woItr = woDO.getRows("WorkOrder");
                            while (woItr.hasNext()) {
                                Row row = woItr.next();
                                Long woId = (Long) row.get("WORKORDERID");
                                try {
                                    Long responseTimeSpent = (Long) row.get("RESPONSE_TIMESPENT");
                                    // Rows whose stored value is non-zero are kept as they are;
                                    // only null or zero values are recalculated.
                                    if (responseTimeSpent != null && responseTimeSpent.longValue() != 0 && !responseTimeSpent.equals(0L)) {
                                        continue;
                                    }
                                    logger.log(Level.INFO, "Workorder id taken for calculation : {0}",woId);
                                    Long slaId = (Long) row.get("SLAID");
                                    Long createdTime = (Long) row.get("CREATEDTIME");
                                    Long siteId = (Long) row.get("SITEID");
                                    Long respondedTime = (Long) row.get("RESPONDEDTIME");
                                    // WorkOrderUtil derives the time spent from CREATEDTIME and
                                    // RESPONDEDTIME for this work order's site and SLA.
                                    Long responseTimeSpentModified = WorkOrderUtil.getInstance().getTimeSpentOnReq(createdTime, respondedTime, woId, siteId, slaId);
                                    row.set("RESPONSE_TIMESPENT", responseTimeSpentModified);
                                    woDO.updateRow(row);
                                } catch (Exception e) {
                                    logger.log(Level.SEVERE, "Exception while trying to calculate response time spent for workorder : {0}", woId);
                                    catchedWOIds.add(woId);
                                    e.printStackTrace();
                                }
                            }
                            // Each page is written before the next one is fetched, so an exception
                            // on a later page keeps the earlier pages' updates.
                            DataAccessUtil.getInstance().update(woDO);
                            startIndex += 500;
                            baseQuery.setRange(new Range(startIndex, 500));
                            woDO = DataAccessUtil.getInstance().get(baseQuery);
                        }
                        // The flag below is set even when this list is not empty, so failed work
                        // orders are not picked up again on later runs.
                        if(catchedWOIds.size()>0){
                            logger.log(Level.SEVERE,"Error occurred while calculating time spent for woIds : {0}",catchedWOIds);
                        }
                        logger.log(Level.INFO,"Migration completed...Going to update migration successful for the portal : {0}",helpdeskID);
                        // Updates this helpdesk's GlobalConfig row directly through an update
                        // query rather than through a loaded data object.
                        UpdateQueryImpl updateQuery = new UpdateQueryImpl("GlobalConfig");
                        Criteria c1 = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"),"RequestNotesResponseTimeSpentMigration",0);
                        c1 = c1.and(new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"),"IS_COMPLETED",0));
                        c1 = c1.and(new Criteria(Column.getColumn("GlobalConfig", "HELPDESKID"),helpdeskID,0));
                        updateQuery.setCriteria(c1);
                        updateQuery.setUpdateColumn("PARAMVALUE","true");
                        DataAccessUtil.getInstance().update(updateQuery);
                        logger.log(Level.INFO,"Global config conversion update successful");
                    }else{
                        logger.log(Level.INFO,"Migration completed in portal : {0}.",helpdeskID);
                    }
                }catch (Exception e){
                    logger.log(Level.SEVERE,"Error while handling migration for the portal : {0}",helpdeskID);
                    e.printStackTrace();
                }
            }
            logger.log(Level.INFO,"Response time spent for request notes completed for all portals");
        }catch (Exception e) {
            logger.log(Level.SEVERE,"Exception while running Request notes Response Time Migration schedule..");
            e.printStackTrace();
        }finally{
            // Restores the helpdesk id read at the start, whether the loop finished, returned
            // early or threw.
            MDHThreadLocal.setHelpdeskId(currentHelpdeskId);
        }
    }
    /**
     * Reads the cached GlobalConfig data object, not the database, matching category, parameter
     * and helpdesk id. Returns FALSE for a null or empty cache, for no matching row, or for any
     * value other than "true".
     */
    private Boolean isConversionSuccessfulInGivenPortal(Long helpdeskId) throws Exception{
        logger.log(Level.INFO,"Checking criteria conversion status for the portal : {0}",helpdeskId);
        Boolean isConversionSuccessful = Boolean.FALSE;
        Criteria c = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"),"RequestNotesResponseTimeSpentMigration",0);
        c = c.and(new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"),"IS_COMPLETED",0));
        c = c.and(new Criteria(Column.getColumn("GlobalConfig", "HELPDESKID"),helpdeskId,0));
        DataObject globalConfigObject = ServiceDeskUtil.getInstance().getGlobalConfigCache();
        if(globalConfigObject != null && !globalConfigObject.isEmpty()){
            Row row = globalConfigObject.getRow("GlobalConfig", c);
            if(row != null){
                String paramValue = (String)row.get("PARAMVALUE");
                if(paramValue!=null && "true".equals(paramValue)){
                    isConversionSuccessful = Boolean.TRUE;
                }
            }
        }
        return isConversionSuccessful;
    }
    /**
     * Builds the first-page query over responded work orders, filtering RESPONDEDTIME against 0
     * and sorting by WORKORDERID ascending. executeTask then moves its range forward by 500 for
     * each page.
     */
    private SelectQuery migrationBaseQuery() throws Exception{
        SelectQuery sql = new SelectQueryImpl(Table.getTable("WorkOrder"));
        sql.addSelectColumn(Column.getColumn("WorkOrder", "WORKORDERID"));
        sql.addSelectColumn(Column.getColumn("WorkOrder", "RESPONDEDTIME"));
        sql.addSelectColumn(Column.getColumn("WorkOrder", "RESPONSE_TIMESPENT"));
        sql.addSelectColumn(Column.getColumn("WorkOrder", "SLAID"));
        sql.addSelectColumn(Column.getColumn("WorkOrder", "SITEID"));
        sql.addSelectColumn(Column.getColumn("WorkOrder", "CREATEDTIME"));
        SortColumn woSort = new SortColumn(Column.getColumn("WorkOrder", "WORKORDERID"),true);
        sql.addSortColumn(woSort);
        Criteria c = new Criteria(Column.getColumn("WorkOrder","RESPONDEDTIME"),0L,5);
        // Looks up UpgradeHistory rows whose TO value matches fixed bounds. If any exist,
        // UPDATED_ON from the row with the lowest UPGRADEID adds a second RESPONDEDTIME condition.
        // If none exist, only the RESPONDEDTIME-against-0 condition applies.
        Criteria upgradeCrit = new Criteria(Column.getColumn("UpgradeHistory", "TO"), 11120, 4);
        upgradeCrit = upgradeCrit.and(new Criteria(Column.getColumn("UpgradeHistory", "TO"), 11140, 6));
        upgradeCrit = upgradeCrit.or(new Criteria(Column.getColumn("UpgradeHistory", "TO"), 11200, 0));
        SelectQuery upgradeSQL = new SelectQueryImpl(Table.getTable("UpgradeHistory"));
        upgradeSQL.addSelectColumn(Column.getColumn("UpgradeHistory", "*"));
        upgradeSQL.setCriteria(upgradeCrit);
        SortColumn upgradeSort = new SortColumn(Column.getColumn("UpgradeHistory", "UPGRADEID"), true);
        upgradeSQL.addSortColumn(upgradeSort);
        DataObject upgradeDO = DataAccessUtil.getInstance().get(upgradeSQL);
        if (!upgradeDO.isEmpty() && upgradeDO.containsTable("UpgradeHistory")) {
            Long updatedOn = (Long) upgradeDO.getFirstValue("UpgradeHistory", "UPDATED_ON");
            logger.log(Level.INFO, "Upgraded on time is : {0}", updatedOn);
            c = c.and(new Criteria(Column.getColumn("WorkOrder", "RESPONDEDTIME"), updatedOn, 5));
        }
        sql.setCriteria(c);
        // The first page covers rows 1 to 500.
        Range limit = new Range(1,500);
        sql.setRange(limit);
        return sql;
    }
    /**
     * Only logs; a running migration is not interrupted.
     */
    public void stopTask() {
        logger.log(Level.INFO, "Request notes response timespent migration --> stop task called");
    }
}
