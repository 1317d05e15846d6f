/*
 * Schedules AI model training, either by building scheduler JSON for TrainingScheduler or by
 * saving a TrainingJob through the v3 API. The two sweep methods query enabled AI_Module rows,
 * switch the MDHThreadLocal helpdesk to each row's portal, skip retired or licence-expired
 * portals, and schedule a one-time run at the current hour and minute for the module's training
 * job through addTrainingSchedule. The helpdesk current on entry is restored in a finally block,
 * after both normal exit and exceptions. addInitialTraining instead updates the module's job if
 * one exists or adds a new one, acting as the system user.
 */
package com.calvodex.servicedesk.sdpai.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.TrainingJob;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class AIConfigUtil {

    /**
     * Created on the first getInstance call and returned by every later call.
     */
    private static AIConfigUtil confUtil = null;
    private static Logger logger = Logger.getLogger(AIConfigUtil.class.getName());

    public static AIConfigUtil getInstance() throws Exception {
        logger.entering("AIConfigUtil", "getInstance()");
        if (confUtil == null) {
            confUtil = new AIConfigUtil();
        }
        logger.exiting("AIConfigUtil", "getInstance()");
        return confUtil;
    }

    /**
     * Only the exact string "Periodic" under "type" goes to periodic scheduling; any other value,
     * such as "Once" from addTrainingSchedule, is calendar-scheduled under the name
     * AITrainingSchedule. A missing "type" key makes org.json throw, and that, like any scheduler
     * failure, is only logged by message, so the caller cannot tell the job was not scheduled.
     */
    public static void addTrainingJob(Long jobID, org.json.JSONObject jsonObject) {
        try {
            String jobClass = null;
            Object type;

            logger.log(Level.INFO, "scheduler json::{0}", jsonObject);
            type = jsonObject.get("type");

            if (type.equals("Periodic")) {
                // Call Periodic Scheduler Class
                TrainingScheduler.handlePeriodicScheduling(jobID, jsonObject);
            } else {
                TrainingScheduler.handleCalendarScheduling(jobID, jsonObject, "AITrainingSchedule");
            }
        } catch (Exception ex) {
            logger.log(Level.SEVERE, ex.getMessage());
        }

    }

    // schedules a one-time training for enabled modules other than approval prediction that have no model yet
    public static void addDefaultAITraining() throws Exception {
        Long moduleId = null;
        String action = "";

        // Approval prediction is excluded here and handled by addApprovalPredictionTraining, which
        // schedules without checking for an existing model.
        Criteria criteria = new Criteria(Column.getColumn("AI_Module", "ACTION_ENABLED"), true, QueryConstants.EQUAL);
        criteria = criteria.and(new Criteria(Column.getColumn("AI_Module", "ACTIONNAME"), AIConstants.ACTION_APPROVAL_PREDICTION, QueryConstants.NOT_EQUAL));

        DataObject moduleDO = AIUtil.getZIAModuleDO().getDataObject("AI_Module", criteria);

        logger.log(Level.FINE, "inside add defaultaitraining::{0}", moduleDO);
        if (!moduleDO.isEmpty()) {
            // The caller's helpdesk is saved because each row switches the thread-local to its own
            // portal; the finally block restores it even if a row throws, which also stops the
            // loop for the remaining rows.
            Long helpdeskid = MDHThreadLocal.getHelpdesk();
            try {
                for (Iterator itr = moduleDO.getRows("AI_Module"); itr.hasNext(); ) {
                    Row moduleRow = (Row) itr.next();
                    moduleId = (Long) moduleRow.get("MODULEID");
                    action = (String) moduleRow.get("ACTIONNAME");
                    Long portalID = (Long) moduleRow.get("HELPDESKID");
                    // Set before the retirement check and the model and job lookups, so the calls
                    // for this row run with the row's portal as the current helpdesk.
                    MDHThreadLocal.setHelpdeskId(portalID);
                    logger.log(Level.INFO, "Training started for portalid::{0}::moduleid::{1}",new Object[]{portalID, moduleId});
                    if (!(MDHSettings.getInstance().isRetiredOrLicenseExpiredHelpdesk(portalID))) {
                        logger.log(Level.INFO, "Training started for the active portals::{0}", new Object[]{portalID});
                        Long jobId = null;
                        logger.log(Level.INFO, "action::{0}", action);
                        // A module that has a model is only logged; one with no model but also no
                        // training job ID is skipped without a log line.
                        if (!AIUtil.modelAvailable(action, moduleId)) {
                            jobId = AIUtil.getTrainingJobID(moduleId);
                            if (jobId != null) {
                               addTrainingSchedule(jobId, "AITrainingSchedule");
                            }
                        } else {
                            logger.log(Level.INFO, "Model already available");
                        }
                    } else {
                        logger.log(Level.INFO, "Default training is not done for the retired/expired portal::{0}", new Object[]{portalID});
                    }
                }
            } finally {
                MDHThreadLocal.setHelpdeskId(helpdeskid);
            }
        }
    }

    /**
     * Same per-portal sweep as addDefaultAITraining, limited to enabled approval prediction
     * modules and with no model check, so each active portal whose module has a job gets a
     * one-time run even when a model exists.
     */
    public static void addApprovalPredictionTraining() throws Exception {
        Criteria criteria = new Criteria(Column.getColumn("AI_Module", "ACTION_ENABLED"), true, QueryConstants.EQUAL);
        criteria = criteria.and(new Criteria(Column.getColumn("AI_Module", "ACTIONNAME"), AIConstants.ACTION_APPROVAL_PREDICTION, QueryConstants.EQUAL));
        DataObject moduleDO = AIUtil.getZIAModuleDO().getDataObject("AI_Module", criteria);
        logger.log(Level.FINE, "inside add ApprovalPredictionTraining::{0}", moduleDO);
        if (!moduleDO.isEmpty()) {
            Long helpdeskid = MDHThreadLocal.getHelpdesk();
            try {
                for (Iterator itr = moduleDO.getRows("AI_Module"); itr.hasNext(); ) {
                    Row moduleRow = (Row) itr.next();
                    Long moduleId = (Long) moduleRow.get("MODULEID");
                    Long portalID = (Long) moduleRow.get("HELPDESKID");

                    MDHThreadLocal.setHelpdeskId(portalID);

                    if (!(MDHSettings.getInstance().isRetiredOrLicenseExpiredHelpdesk(portalID))) {
                        logger.log(Level.INFO, "Approval Prediction training started for the active portal::{0}", portalID);
                        Long jobId = AIUtil.getTrainingJobID(moduleId);
                        if (jobId != null) {
                            addTrainingSchedule(jobId, "AITrainingSchedule");
                            logger.log(Level.INFO,"Approval Prediction training is scheduled during startup");
                        }
                    } else {
                        logger.log(Level.INFO, "Approval Prediction training is not done for the retired/expired portal::{0}", portalID);
                    }
                }
            } finally {
                MDHThreadLocal.setHelpdeskId(helpdeskid);
            }
        }
    }

    /**
     * Builds a "Once" scheduler for the current moment in the default time zone: date as
     * day-month-year, hour from 0 to 23, and minute, so a call at 14:05 gives hour 14 and minutes
     * 5 for today's date. The schedule name is passed straight through to calendar scheduling.
     */
    public static void addTrainingSchedule(Long jobId, String scheduleName) throws Exception {
        JSONObject scheduler = new JSONObject();
        SimpleDateFormat dateFormater = new SimpleDateFormat("dd-MM-yyyy");
        Calendar calInsta = Calendar.getInstance();
        Date date = calInsta.getTime();

        scheduler.put("type", "Once");
        scheduler.put("date", dateFormater.format(date));
        scheduler.put("hour", date.getHours());
        scheduler.put("minutes", date.getMinutes());
        TrainingScheduler.handleCalendarScheduling(jobId, scheduler, scheduleName);

    }

    public static void addInitialTraining(Long moduleId) throws Exception {
        logger.log(Level.INFO, "inside addinitialtr::");
        // Parsed before the try block, so a property value that cannot be parsed throws here and
        // reaches the caller instead of being logged.
        Long rowCount = Long.valueOf(AIUtil.getAIProperty("max_limit_create"));
        SimpleDateFormat dateFormater = new SimpleDateFormat("dd-MM-yyyy");
        Calendar calInsta = Calendar.getInstance();
        Long jobId = AIUtil.getTrainingJobID(moduleId);

        logger.log(Level.INFO, "jobid ::{0}", jobId);
        if (moduleId != null) {
            try {
                Long systemUser = HdServiceDeskUtil.getInstance().getSystemUser();
                Date date = calInsta.getTime();
                // The bean carries the module, the name "default training", the row limit and a
                // "Once" scheduler for the current date, hour and minute, the same shape
                // addTrainingSchedule builds.
                TrainingJob trainingJob = (TrainingJob) EntityBeanObject.getNewBeanObject(Entity.getByName(AIConstants.ENTITY_TRAINING_JOB));
                trainingJob.setModule(moduleId);
                trainingJob.setName("default training");
                trainingJob.setRows(rowCount);
                JSONObject scheduler = new JSONObject();
                scheduler.put("type", "Once");
                scheduler.put("date", dateFormater.format(date));//dd-mm-yyyy
                scheduler.put("hour", date.getHours());
                scheduler.put("minutes", date.getMinutes());
                trainingJob.put("scheduler", scheduler);
                logger.log(Level.INFO, "trainingjob::{0}", trainingJob);
                // update the existing job, otherwise add a new one
                if (jobId != null) {
                    // An existing job ID means the module's job is overwritten through UPDATE;
                    // with no ID a new job is created through ADD, in both cases as the system
                    // user.
                    SDPAPIUtil.invokeAPICall(AIConstants.ENTITY_TRAINING_JOB, jobId, EntityOperation.UPDATE, trainingJob, null, null, true, systemUser, false, null);
                    logger.log(Level.INFO, "training updated successfully::");
                } else {
                    SDPAPIUtil.invokeAPICall(AIConstants.ENTITY_TRAINING_JOB, null, EntityOperation.ADD, trainingJob, null, null, true, systemUser, false, null);
                    logger.log(Level.INFO, "training added successfully::");
                }
            } catch (Exception ex) {
                // Any failure while building or saving the job is logged by message only, so the
                // caller returns normally without knowing whether the job was saved.
                logger.log(Level.SEVERE, ex.getMessage());
            }
        }
    }

}
