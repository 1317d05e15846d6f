/*
 * Runs a Zia training job for one AI module. The three handleTrainingJob overloads all pass a job
 * id, an optional user id and an optional schedule name to the four-argument version. The context
 * overload first reads these from the AI_Task_Input and Schedule tables. That version fetches the
 * job through the API, loads its module and sets the module's portal in MDHThreadLocal. It then
 * calls doUserInitiatedTraining for schedules named AIUserTrainingSchedule… and
 * doDefaultModuleTraining for everything else. Both build a TrainingParameter and pass it to
 * ZiaOperationHandler.trainData, in some cases only after a training dataset is fetched
 * successfully.
 */
package com.calvodex.servicedesk.sdpai.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.taskengine.TaskContext;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.bean.AIModule;
import com.calvodex.sdpod.v3api.bean.TrainingJob;
import com.calvodex.sdpod.v3api.bean.ZIAModel;
import com.calvodex.servicedesk.sdpai.builder.TrainingParameter;
import com.calvodex.servicedesk.sdpai.dao.AIModuleDAO;
import com.calvodex.servicedesk.sdpai.dao.ZIAModelDAO;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.io.File;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * All Zia Model training for all actions happen here
 */
public class AITrainingUtil {
    /**
     * Shared instance, created on the first getInstance call and reused after that.
     */
    private static AITrainingUtil aiUtil = null;
    private static Logger logger = Logger.getLogger(AITrainingUtil.class.getName());
    
    public static AITrainingUtil getInstance() throws Exception {
        logger.entering("AITrainingUtil", "getInstance()");
        if(aiUtil == null) {
            aiUtil = new AITrainingUtil();            
        }
        logger.exiting("AITrainingUtil", "getInstance()");
        return aiUtil;
    }
    
    /**
     * Resolves the job id and user id from this task's AI_Task_Input row, and the schedule name
     * from the Schedule table when the context has a schedule id. If a table is absent or a lookup
     * throws, the exception is printed and the matching values stay null, so callers must expect
     * nulls.
     */
    private static HashMap getTaskDetails(TaskContext context) {
        HashMap taskMap = new HashMap(3);
        Long jobId = null;
        Long userId = null;
        String scheduleName = null;
        try {
            DataObject taskDO = context.getTaskInputDO();
            if (taskDO.containsTable("Task_Input")) {
                Long taskID = (Long) taskDO.getFirstValue("Task_Input", "INSTANCE_ID");
                // Looks up the AI_Task_Input rows for this task's instance id; only the first
                // row's JOBID and USERID are read.
                DataObject jobDO = DataAccessUtil.getInstance().get("AI_Task_Input", new Criteria(Column.getColumn("AI_Task_Input", "INSTANCE_ID"), taskID, 0));
                if (jobDO.containsTable("AI_Task_Input")) {
                    jobId = (Long) jobDO.getFirstValue("AI_Task_Input", "JOBID");
                    userId = (Long) jobDO.getFirstValue("AI_Task_Input", "USERID");
                }
            }
            if (context.getScheduleID() != null) {
                DataObject scheduleDO = DataAccessUtil.getInstance().get("Schedule", new Criteria(Column.getColumn("Schedule", "SCHEDULE_ID"), context.getScheduleID(), 0));
                if (scheduleDO.containsTable("Schedule")) {
                    scheduleName = (String) scheduleDO.getFirstValue("Schedule", "SCHEDULE_NAME");
                }
            }
        } catch(Exception e) {
            e.printStackTrace();
        }
        // All three keys are put even when their values are null, so the caller's get calls return
        // null instead of failing.
        taskMap.put("JOB_ID", jobId);
        taskMap.put("USER_ID", userId);
        taskMap.put("SCHEDULE_NAME", scheduleName);
        logger.log(Level.INFO, "Task Map : {0}", taskMap);
        return taskMap;
    }

    /**
     * This method initiates training model for each Zia actions
     * @param jobId
     * @param userId
     * @param scheduleName
     * @param operation 
     */
    public static void handleTrainingJob(Long jobId, Long userId, String scheduleName, String operation) {
        logger.log(Level.FINE, "handletrainingjob::operation::{0}", operation);
        try {
            // Fetches the job with an API GET on zia_training_job; the bean is taken from the
            // response data.
            APIRequest apiRequest = SDPAPIUtil.invokeAPICall("zia_training_job",jobId,EntityOperation.GET,null,null,false,null);
            TrainingJob job = (TrainingJob) apiRequest.er.getData();
            logger.log(Level.FINE, "job details::{0}", job);
            // A missing job ends the method through the catch below: it is logged and nothing is
            // trained.
            if (job == null) {
                throw new Exception("Invalid job Id : " + jobId);
            }
            logger.log(Level.FINE, "module::{0}", job.getModule());
            AIModule aimodule = AIModuleDAO.getInstance().getModule(job.getModule());
            // Later DAO and training calls run under this portal. The finally block removes it
            // even when a step throws, so the context does not leak into the thread's next task.
            MDHThreadLocal.loadHelpdeskDetails(aimodule.getPortalId());
            // Example: a schedule named "AIUserTrainingSchedule_7" takes the user-initiated path,
            // while a null name (as from the two-argument overload) takes the default path.
            if(scheduleName != null && scheduleName.startsWith("AIUserTrainingSchedule")) {
                doUserInitiatedTraining(job, aimodule, operation, userId);
            } else {
                doDefaultModuleTraining(job, aimodule, operation); 
            }
        } catch (Exception e) {
            // Only the message is logged; exceptions do not reach the caller.
            logger.log(Level.SEVERE, e.getMessage());
        } finally {
            MDHThreadLocal.removeHelpdesk();
        }
    }

    /**
     * With no user and no schedule name, this overload always leads to default module training.
     */
    public static void handleTrainingJob(Long jobId, String operation) {
        handleTrainingJob(jobId, null, null, operation);
    }

    /**
     * Any of the three values may be null if the lookup failed; they are passed on unchanged.
     */
    public static void handleTrainingJob(TaskContext context, String operation){
        HashMap taskMap = getTaskDetails(context);
        Long jobId = (Long) taskMap.get("JOB_ID");
        Long userId = (Long) taskMap.get("USER_ID");
        String scheduleName = (String) taskMap.get("SCHEDULE_NAME");
        handleTrainingJob(jobId, userId, scheduleName, operation);
    }

    /**
     * Trains as the system user. For "create", what happens depends on whether an active model
     * exists, whether its file is on disk, and the action. For "update", the data JSON is cleared
     * and training runs. Any other operation does nothing. Exceptions inside the try are printed,
     * not thrown.
     */
    public static void doDefaultModuleTraining(TrainingJob job, AIModule aimodule, String operation) throws Exception {
        logger.log(Level.INFO, "addDefaultModuleTraining started");
        TrainingParameter trParams = new TrainingParameter();
        trParams.setJob(job);
        trParams.setAimodule(aimodule);
        trParams.setOperation(operation);
        trParams.setActionName(aimodule.getAction());
        trParams.setUserID(HdServiceDeskUtil.getInstance().getSystemUser());
        logger.log(Level.FINE, "trparams::{0}", trParams);
        String modelId = null;
        try {
            if (operation.equalsIgnoreCase("create")) {
                ZIAModel customModel = ZIAModelDAO.getInstance().getActiveModel(aimodule.getId());
                logger.log(Level.INFO, "custommodel::{0}", customModel);                
                // approvalprediction always skips this branch, even when it has an active model.
                if (customModel != null && !aimodule.getAction().equalsIgnoreCase("approvalprediction")) {
                    String modelString = customModel.getModelId();
                    // For example, model id M resolves to <rootDir>/ZIA/output/M. If that file
                    // exists, the model is treated as present and nothing is trained.
                    String modelPath = ((SDDataManager.getInstance().getRootDir() + File.separator + "ZIA") + File.separator + "output") + File.separator + modelString;
                    logger.log(Level.FINE, "custom modelpath::{0}", modelPath);
                    File mfile = new File(modelPath);
                    logger.log(Level.FINE, "custom modelpath::{0}::file exists::{1}", new Object[]{modelPath, mfile.exists()});
                    if (!mfile.exists()) {
                        if (aimodule.getAction().equalsIgnoreCase("reopenprediction")) {
                            // reopenprediction is retrained as an "update" with no positive or
                            // negative JSON and no initial-training flag.
                            trParams.setPositiveJSON(null).setNegativeJSON(null).setInitialTraining(false).setOperation("update");
                            Long recordCount = AIUtil.getTrainingRecordCount(aimodule.getAction(), "default");
                            // The job's row count is set to the number of default training records
                            // before training.
                            job.setRows(recordCount);
                            ZiaOperationHandler.getInstance().trainData(trParams);
                        } else {
                            trParams.setAlgorithm(AIUtil.getAlgorithm(trParams.getOperation(), aimodule.getAction()));
                            JSONObject result = AIUtil.getTrainingDataset(trParams, true);
                            // Training proceeds only when the dataset result reports "success";
                            // anything else is only logged.
                            if(result.getString("status").equals("success")) {
                                ZiaOperationHandler.getInstance().trainData(trParams);
                            } else {
                                logger.log(Level.SEVERE, "Insufficent data to train for {0}", aimodule.getAction());
                            }
                        }
                    }
                } else if (!aimodule.getAction().equalsIgnoreCase("reopenprediction") &&
                        !aimodule.getAction().equalsIgnoreCase("approvalprediction")) {
                    trParams.setAlgorithm(AIUtil.getAlgorithm(trParams.getOperation(), aimodule.getAction()));
                    JSONObject result = AIUtil.getTrainingDataset(trParams, true);
                    if(result.getString("status").equals("success")) {
                        ZiaOperationHandler.getInstance().trainData(trParams);
                    } else {
                        logger.log(Level.SEVERE, "Insufficent data to train for {0}", aimodule.getAction());
                    }
                } else {
                    // Reached for reopenprediction with no active model, and for
                    // approvalprediction in every create case. It trains with no data JSON and
                    // with initial training set.
                    trParams.setPositiveJSON(null).setNegativeJSON(null).setInitialTraining(true);                    
                    ZiaOperationHandler.getInstance().trainData(trParams);
                }
            } else if (operation.equalsIgnoreCase("update")) {
                // Update runs train without positive or negative JSON, whatever the action.
                trParams.setPositiveJSON(null).setNegativeJSON(null);
                ZiaOperationHandler.getInstance().trainData(trParams);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        logger.exiting("addDefaultModuleTraining", "completed");
    }

    /**
     * Does work only for the "create" operation, matched case-sensitively here, and only for
     * categoryprediction or templateprediction. All other inputs return without training. After
     * training, the tech-space status is set to "training" if trainData left a model id on the
     * parameters, or "failure" otherwise.
     */
    public static void doUserInitiatedTraining(TrainingJob job, AIModule aimodule, String operation, Long userId) {
        logger.log(Level.INFO, "user Initiated Training started");
        try {
            if (operation.equals("create")){
                TrainingParameter trParams = new TrainingParameter();
                trParams.setJob(job);
                trParams.setAimodule(aimodule);
                trParams.setOperation(operation);
                trParams.setActionName(aimodule.getAction());
                // If userId is null, get system user
                userId = (userId == null)? HdServiceDeskUtil.getInstance().getSystemUser() : userId;
                trParams.setUserID(userId);
                if (aimodule.getAction().equalsIgnoreCase("categoryprediction") ||
                    aimodule.getAction().equalsIgnoreCase("templateprediction")) {
                    trParams.setAlgorithm(AIUtil.getAlgorithm(trParams.getOperation(), aimodule.getAction()));
                    JSONObject result = AIUtil.getTrainingDataset(trParams, true);
                    if(result.getString("status").equals("success")) {
                        ZiaOperationHandler.getInstance().trainData(trParams);
                        // A model id set by trainData is taken as a sign that training was
                        // submitted.
                        if(trParams.getModelID() != null) {
                            AIUtil.updateStatusInTechSpace("training", aimodule.getAction());    
                        } else {
                            AIUtil.updateStatusInTechSpace("failure", aimodule.getAction());    
                        }                        
                    } else {
                        logger.log(Level.SEVERE, "Insufficent data to train for {0}", aimodule.getAction());
                    }
                }
            }
        } catch (Exception e) {
            // The full exception is logged with its stack trace and not rethrown.
            logger.log(Level.SEVERE, "Exception occurred while training a model for " + aimodule.getAction() + " action", e);
        }
    }
}
