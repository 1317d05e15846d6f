/*
 * Performs one of two jobs, chosen by the numeric "mode" entry in the task context's user-object
 * map. Mode 1 mails pending survey responses in batches. Mode 2 runs the survey data migration and
 * resets the MigrateSurveyComplete setting when it succeeds. For mailing, the task clears the
 * thread-local helpdesk context and waits ten seconds. It then reads up to 10000 unsent response
 * rows, processes each one under its own helpdesk context and stamps its SENDTIME. All updates are
 * stored in one write, and a full batch schedules another run 300 seconds later.
 */
package com.calvodex.servicedesk.survey.task;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.servicedesk.survey.util.SurveyUtil;

import java.util.HashMap;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SendSurveyMailTask implements Task{

    private Logger logger = Logger.getLogger(SendSurveyMailTask.class.getName());

    public static final int SEND_MAIL = 1;
    public static final int MIGRATE_DATA = 2;

    public SendSurveyMailTask() throws Exception {
        logger.log(Level.FINE, "SendSurveyMailTask instantiated. ");
        logger.log(Level.FINE, "Thread name is : {0}", Thread.currentThread().getName());
    }

    @Override
    public void executeTask(TaskContext tc) {
        // A null map or missing "mode" makes the parse below throw, which is caught.
        HashMap prop = (HashMap) tc.getUserObject();
        // This default covers the fallback, so a missing or non-numeric mode sends mail; any other
        // number does nothing.
        int mode = SEND_MAIL;
        try {
            mode = Integer.parseInt(prop.get("mode").toString());

        } catch (Exception ee) {
            logger.log(Level.SEVERE, "Wrong mode value in the context.getUserObject(). Simply doing sendSurveyMail..", ee);
        }
        if (mode == SEND_MAIL) {
            sendSurveyMail();
        } else if (mode == MIGRATE_DATA) {
            try {
                logger.log(Level.INFO, "Survey Data Migration Started!");
                boolean isSuccess = SurveyUtil.getInstance().postInvokeMigrationScript();
                if (isSuccess) {
                    // The flag is written as "0" only on success; a failed migration leaves it
                    // unchanged.
                    GlobalConfigUtil.getInstance().updateGlobalConfigValue("MigrateSurveyComplete", "Survey", "0");
                    logger.log(Level.INFO, "Survey Migration Successfull!");
                } else {
                    logger.log(Level.SEVERE, "Survey Migration failed!");
                }
            } catch (Exception e) {
                logger.log(Level.FINE, "Exception occoured in Survey Migration!", e);
            }

        }
    }

    @Override
    public void stopTask() {
        logger.log(Level.FINE, "SendSurveyMailTask ---> stopTask() called ... ");
    }

    private void sendSurveyMail() {

        // This value is used both as the query row limit and as the full-batch test that triggers
        // rescheduling.
        int batchSize = 10000;
        try {
            logger.log(Level.INFO, "SendSurveyMailTask ---> sending non-sent General Survey mails if any... ");

            // Clears any helpdesk context left on this thread before the query.
            MDHThreadLocal.remove();

            SelectQueryImpl sql = new SelectQueryImpl(new Table("Survey_Response_Main"));
            sql.addSelectColumn(Column.getColumn("Survey_Response_Main", "*"));
            // Only rows without a SENDTIME are read; stamping them below keeps them out of the
            // next batch.
            sql.setCriteria(new Criteria(new Column("Survey_Response_Main", "SENDTIME"), null, 0));
            // Row range 1 to 10000 caps each batch at 10000 rows.
            sql.setRange(new Range(1, batchSize));

            DataObject toBeSentDO = waitAndGetData(sql, 10);
            Iterator it = toBeSentDO.getRows("Survey_Response_Main");
            try {
                while (it.hasNext()) {
                    Row responseRow = (Row) it.next();
                    // Each row is processed under its own helpdesk, which is cleared straight
                    // after processing.
                    MDHThreadLocal.loadHelpdeskDetails((Long) responseRow.get("HELPDESKID"));
                    SurveyUtil.getInstance().processResponseRow(responseRow);
                    MDHThreadLocal.remove();
                    // Changes are staged in the DataObject and written once after the loop. An
                    // exception on any row stops the loop, and the SENDTIME of earlier rows is still stored.
                    responseRow = (Row) responseRow.clone();
                    responseRow.set("SENDTIME", System.currentTimeMillis());
                    toBeSentDO.updateRow(responseRow);
                }
            } finally {
                // The staged SENDTIME updates are written even if the loop stopped on an
                // exception.
                MDHThreadLocal.remove();
                ResourcesUtil.getInstance().update(toBeSentDO);
            }

            // more batches to be processed
            if (toBeSentDO.size("Survey_Response_Main") >= batchSize) {
                logger.info("scheduling another sendSurveyMail batch in 5 mintes");
                SurveyUtil.getInstance().startSendingMail(300);
            }

        } catch (Exception txEx) {
            logger.log(Level.INFO, " Exception while performing the SendSurveyMailTask operations", txEx);
        } finally {
            // Ensures no helpdesk context outlives this run, even after a failure.
            MDHThreadLocal.remove();
        }
    }

    /**
     * For example, 10 seconds sleeps 10000 ms; an interrupt propagates to sendSurveyMail's catch.
     */
    private DataObject waitAndGetData(SelectQueryImpl sql, int waitInSeconds) throws Exception {
        Thread.sleep(waitInSeconds * 1000);
        DataObject data = ResourcesUtil.getInstance().get(sql);
        return data;
    }
}
