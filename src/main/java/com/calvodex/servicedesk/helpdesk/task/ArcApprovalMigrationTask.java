/*
 * Scheduled task that copies sent_time and ORG_ROLEID from ApprovalDetails into the matching
 * archived approval rows, then deletes the ApprovalLevel rows that those archived approvals
 * reference. executeTask reads the lowest and highest archived APPROVALID and calls
 * migrateApprovalData over consecutive id windows 100 wide. The ArcApprovalMigration completion
 * flag is written to global config after the loop.
 */
package com.calvodex.servicedesk.helpdesk.task;

import com.adventnet.ds.query.DataSet;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.adventnet.taskengine.TaskExecutionException;
import com.calvodex.servicedesk.utils.SDQueryExecutor;

import java.sql.SQLException;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ArcApprovalMigrationTask  implements Task {

    private Logger logger = Logger.getLogger(ArcApprovalMigrationTask.class.getName());

    @Override
    public void executeTask(TaskContext taskContext) {

        try {
            // getMaxID returns the first column of the last row it reads, so it serves for the min
            // query as well as the max query.
            Long startCount = getMaxID("select min(Arc_ApprovalDetails.APPROVALID) from Arc_ApprovalDetails");
            Long endCount = getMaxID("select max(Arc_ApprovalDetails.APPROVALID) from Arc_ApprovalDetails");
            logger.log(Level.INFO,"The start count and the end count for the Arc_ApprovalDetails table is {0},{1}",new Object[]{startCount,endCount});


            // Each window includes both of its ends and the start moves by 100, so each boundary
            // id falls into two windows; for ids 1 to 250 the calls cover 1–101, 101–201 and
            // 201–301.
            while (startCount<=endCount){
                migrateApprovalData(startCount, startCount + 100);
                startCount =startCount + 100;
            }


            logger.log(Level.INFO, "Archive Approval Migration schedule completed");
            // Reached only when every batch succeeded, because migrateApprovalData logs and rethrows
            // its own exceptions.
            GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig("IS_COMPLETED", "ArcApprovalMigration", "true");
        }
        catch (Exception e){
            logger.log(Level.SEVERE,"Exception while trying to migrate approval details");
            e.printStackTrace();
        }
    }
    public void migrateApprovalData(Long start_id, Long end_id){

        try {
            // Only archived rows whose APPROVALID also has a live ApprovalDetails row in the
            // window are updated; the other archived rows keep their values.
            SDQueryExecutor.execUpdate("UPDATE Arc_ApprovalDetails " +
                    "SET sent_time = ApprovalDetails.sent_time, ORG_ROLEID = ApprovalDetails.ORG_ROLEID " +
                    "FROM ( " +
                    "SELECT APPROVALID, sent_time, ORG_ROLEID FROM ApprovalDetails WHERE APPROVALID BETWEEN "+start_id.toString()+" AND "+end_id.toString()+") AS ApprovalDetails " +
                    "WHERE Arc_approvaldetails.APPROVALID = ApprovalDetails.APPROVALID;");

            // Deletes each ApprovalLevel row that an archived approval in the window references
            // through approval_level_id.
            SDQueryExecutor.execUpdate("DELETE FROM ApprovalLevel WHERE id in (SELECT id FROM ApprovalLevel JOIN" +
                    " Arc_ApprovalDetails ON ApprovalLevel.id = Arc_ApprovalDetails.approval_level_id WHERE Arc_ApprovalDetails.APPROVALID>= "+start_id+" AND Arc_ApprovalDetails.APPROVALID<="+end_id+");");

            logger.log(Level.INFO,"The Approval query executed successfully for the range {0} - {1}",new Object[]{start_id,end_id});


        } catch (Exception e) {
            logger.log(Level.INFO,"Exception occurred when executing the approval query for the range {0} - {1}",new Object[]{start_id,end_id});

            e.printStackTrace();
            // Rethrown unchecked, so the catch in executeTask ends the whole run instead of moving
            // on to the next window.
            throw new RuntimeException(e);
        }
    }
    private Long getMaxID(String queryString) throws Exception {
        Long maxID = SDQueryExecutor.execQuery(queryString,
                new SDQueryExecutor.SDDataSetTransformer<Long>() {
                    @Override
                    public Long transform(DataSet ds) throws SQLException {
                        // Stays 0 when the query returns no rows.
                        Long max = 0L;
                        while (ds.next()) {
                            max = ds.getAsLong(1);
                        }
                        return max;
                    }
                });
        return maxID;
    }


    @Override
    public void stopTask() throws TaskExecutionException {
        logger.log(Level.INFO, "ArcApprovalMigrationTask ---> stopTask() called ... ");

    }
}
