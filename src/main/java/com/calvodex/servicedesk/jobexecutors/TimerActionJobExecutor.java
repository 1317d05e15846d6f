/*
 * Finds due timer schedules across all helpdesks and runs their workflow timer actions as
 * background jobs. The static executeScheduledTimers pass fetches due schedules that are still in
 * the queue, marks them FETCHED, and queues one TIMER_ACTION_JOB per entity, module and helpdesk
 * group. Each job instance loads the entity once and runs its schedules in order, moving each
 * through RUNNING and stopping early once the shared time budget is spent. On failure,
 * onJobExecutionFailure marks the current schedule FAILED or TIMED_OUT, re-queues the schedules
 * after it as a new job, and records or mails the error. The static settings come from the stored
 * global config when the class loads.
 */
package com.calvodex.servicedesk.jobexecutors;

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
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.calvodex.jobscheduler.JobExecutorEnum;
import com.calvodex.jobscheduler.JobInfoObject;
import com.calvodex.jobscheduler.JobInput;
import com.calvodex.jobscheduler.JobInputObjectStore;
import com.calvodex.jobscheduler.JobQueue;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.workflow.EntityDOHolder;
import com.calvodex.sdpod.v3api.workflow.WorkFlowException;
import com.calvodex.sdpod.v3api.workflow.WorkFlowExecutionIO;
import com.calvodex.sdpod.v3api.workflow.action.ActionResult;
import com.calvodex.sdpod.v3api.workflow.action.InternalAPICallDetail;
import com.calvodex.sdpod.v3api.workflow.action.TimerActionDispatcher;
import com.calvodex.sdpod.v3api.workflow.config.TimerActionConfig;
import com.calvodex.sdpod.v3api.workflow.config.WorkFlowConfig;
import com.calvodex.sdpod.v3api.workflow.util.WorkFlowHistory;
import com.calvodex.sdpod.v3api.workflow.util.WorkFlowRuleUtil;
import com.calvodex.servicedesk.security.XSSEncoder;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.TimeoutException;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang3.tuple.Triple;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One instance handles one queued job for one entity. The instance fields carry state from execute
 * to handleException, so the failure path knows which schedule was running.
 */
public class TimerActionJobExecutor extends SDPJobExecutorImpl {
    /**
     * Keys of the job input JSON, written by executeScheduledTimers and handleException and read
     * back by the constructor.
     */
    private static final String ENTITY_ID = "ENTITY_ID";
    private static final String MODULE_ID = "MODULE_ID";
    private static final String HELPDESKID = "HELPDESKID";
    private static final String SCHEDULEIDS = "SCHEDULEIDS";
    private static Logger logger = Logger.getLogger(TimerActionJobExecutor.class.getName());
    private static Logger timerLogger = Logger.getLogger("TimerScheduleLogger");
    /**
     * When true, executeScheduledTimers returns before it fetches anything, so no new jobs are
     * queued. Jobs that are already queued still run.
     */
    private static Boolean pauseAllTimers = Boolean.FALSE;
    /**
     * Upper bound on the schedule rows read in one executeScheduledTimers pass. Rows beyond it
     * stay in the queue for a later pass.
     */
    private static int fetch_limit = 10000;
    /**
     * Time budget of one job, in seconds. It is given to the base executor and also checked
     * between schedules in execute, where 180 means 180000 ms.
     */
    private static int scheduleTimeoutInSeconds = 180;

    // Overrides the default timer settings with the stored global timer configuration, if any
    static {
        // The three settings are assigned one after another. If a later key is missing, org.json
        // throws, the earlier assignments stay, and the defaults remain for the rest.
        try {
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("GlobalConfig"));
            selectQuery.addSelectColumn(Column.getColumn("GlobalConfig", "*"));
            // Filters GlobalConfig on CATEGORY Timer and PARAMETER TimerConfig, reading across all
            // helpdesks through MDHSettings.
            selectQuery.setCriteria(new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), "Timer", 0).and(new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), "TimerConfig", 0)));
            DataObject configDO = MDHSettings.getInstance().getAllHelpdeskData(selectQuery);
            if (configDO != null && configDO.containsTable("GlobalConfig")) {
                Row configRow = configDO.getRow("GlobalConfig");
                if (configRow != null) {
                    JSONObject configObject = new JSONObject(configRow.getString("PARAMVALUE"));
                    TimerActionJobExecutor.pauseAllTimers = configObject.getBoolean("pauseAllTimers");
                    TimerActionJobExecutor.fetch_limit = configObject.getInt("fetch_limit");
                    TimerActionJobExecutor.scheduleTimeoutInSeconds = configObject.getInt("scheduleTimeoutInSeconds");
                }
            }
        } catch (Exception e) {
            // Failures are only logged, so the class still loads and keeps whatever values were
            // set before the failure.
            TimerActionJobExecutor.timerLogger.log(Level.SEVERE, "Error during TimerActionJobExecutor Initialization", e);
            e.printStackTrace();
        }
    }

    /**
     * Entity, module and helpdesk of the group this job serves, taken from the job input.
     */
    private final Long entityID;
    private final Long moduleID;
    private final Long helpdeskID;
    /**
     * Schedule IDs this job runs, kept in the order in which they were fetched.
     */
    private final JSONArray scheduleIDArray;
    private final String moduleName;
    /**
     * Set in execute once the timer action config is found, and then used by
     * executeIndividualTimerAction.
     */
    private TimerActionConfig timerActionConfig;
    /**
     * Position of the schedule being run. It is still set when an exception escapes, so
     * handleException marks that schedule and re-queues only the ones after it.
     */
    private int currentExecutedScheduleIndex;
    /**
     * Detail of the last schedule row that was read. handleException uses it for history, the
     * system log and mail content.
     */
    private TimerActionDispatcher.TimerExecutionDetail currentTimerExecutionDetail;
    /**
     * Workflow context of the last schedule handed to executeIndividualTimerAction. It is built
     * even when that schedule is skipped.
     */
    private WorkFlowExecutionIO currentWorkFlowExecutionIO;

    /**
     * Only reads the job input and resolves the module name. Nothing touches the database for
     * schedules until execute runs.
     */
    public TimerActionJobExecutor(JobInfoObject jobInfoObject) throws Exception {
        super(jobInfoObject);
        JSONObject inputJSON = jobInfoObject.getJobInput().toJSONObject();
        // optLong returns 0 for an absent key, so a missing ID becomes 0, not null.
        this.entityID = inputJSON.optLong(TimerActionJobExecutor.ENTITY_ID);
        this.helpdeskID = inputJSON.optLong(TimerActionJobExecutor.HELPDESKID);
        this.moduleID = inputJSON.optLong(TimerActionJobExecutor.MODULE_ID);
        // optJSONArray returns null when the key is absent. execute and handleException read this
        // array, so the input must carry SCHEDULEIDS.
        this.scheduleIDArray = inputJSON.optJSONArray(TimerActionJobExecutor.SCHEDULEIDS);
        this.moduleName = WorkFlowRuleUtil.getModuleName(this.moduleID);
        // The same setting bounds the whole job in the base executor and the between-schedule
        // check in execute.
        this.setTimeOutInMilliSeconds(TimerActionJobExecutor.scheduleTimeoutInSeconds);
    }

    /**
     * Static scheduling pass, fixed to the request module. It fetches due schedules, claims them,
     * and queues jobs; it never runs timer actions itself.
     */
    public static void executeScheduledTimers() {
        Long startTime = System.currentTimeMillis();
        final String mainModuleName = "request";
        TimerActionJobExecutor.timerLogger.log(Level.FINE, "Inside executeScheduledTimers.  Module : ", mainModuleName);
        TimerActionJobExecutor.logger.log(Level.FINE, "Inside executeScheduledTimers.  Module : ", mainModuleName);
        try {
            // Does nothing unless the timer action config and the rule utility both exist for the
            // module.
            if (WorkFlowConfig.ActionConfig.getActionConf(mainModuleName, WorkFlowConfig.ActionType.TIMER).isPresent() && WorkFlowRuleUtil.getInstance(mainModuleName).isPresent()) {

                if (TimerActionJobExecutor.pauseAllTimers) {
                    TimerActionJobExecutor.timerLogger.log(Level.INFO, "Timer Execution has been Paused");
                    return;
                }
                TimerActionConfig timerConfig = (TimerActionConfig) WorkFlowConfig.ActionConfig.getActionConf(mainModuleName, WorkFlowConfig.ActionType.TIMER).get();
                String entityTimerScheduleTable = timerConfig.getTimerScheduleMappingTable();
                // Starts from the module's base timer schedule query, which already joins the
                // entity mapping table that is read later in the loop.
                SelectQuery timerScheduleSelectQuery = WorkFlowRuleUtil.getInstance(mainModuleName).get().getTimerScheduleBaseQuery();
                // Due, non-trashed schedules that are still waiting in the queue
                Criteria scheduleCrit = new Criteria(Column.getColumn("TimerSchedule", "SCHEDULE_TIME"), System.currentTimeMillis(), 6);
                scheduleCrit = scheduleCrit.and(new Criteria(Column.getColumn("TimerSchedule", "IS_ENTITY_TRASHED"), false, 0));
                Criteria runningStatusCrit = new Criteria(Column.getColumn("TimerSchedule", "RUNNING_STATUS"), TimerActionDispatcher.ScheduleRunningStatus.IN_QUEUE.getRunningStatusId(), 0);
                scheduleCrit = scheduleCrit.and(runningStatusCrit);
                // Any criteria the base query already had are kept and combined with the due,
                // not-trashed and queued conditions.
                if (timerScheduleSelectQuery.getCriteria() != null) {
                    scheduleCrit = timerScheduleSelectQuery.getCriteria().and(scheduleCrit);
                }
                timerScheduleSelectQuery.setCriteria(scheduleCrit);
                // Sorted by schedule time and then entity ID, so the grouping map below sees
                // groups in that order.
                timerScheduleSelectQuery.addSortColumn(new SortColumn(Column.getColumn("TimerSchedule", "SCHEDULE_TIME"), (boolean) Boolean.TRUE));
                timerScheduleSelectQuery.addSortColumn(new SortColumn(Column.getColumn(entityTimerScheduleTable, "ENTITY_ID"), (boolean) Boolean.TRUE));
                // The range starts at row 1 and caps the fetch at fetch_limit rows.
                timerScheduleSelectQuery.setRange(new Range(1, TimerActionJobExecutor.fetch_limit));
                // The query runs across all helpdesks, which is why each row carries its own
                // HELPDESKID.
                DataObject timerSchedulerDO = MDHSettings.getInstance().getAllHelpdeskData(timerScheduleSelectQuery);
                if (timerSchedulerDO != null && timerSchedulerDO.containsTable("TimerSchedule")) {
                    // Schedule IDs grouped by (entity, module, helpdesk) so that one job runs per entity
                    LinkedHashMap<Triple<Long, Long, Long>, JSONArray> scheduleMap = new LinkedHashMap<Triple<Long, Long, Long>, JSONArray>();
                    // Every fetched ID goes into the group for its entity and into a flat list,
                    // which is used for the bulk status change.
                    Iterator iter = timerSchedulerDO.getRows("TimerSchedule");
                    TimerActionJobExecutor.timerLogger.log(Level.INFO, "timerScheduleDOSize - ", timerSchedulerDO.size("TimerSchedule"));
                    List<Long> scheduleIDList = new ArrayList<Long>();
                    while (iter.hasNext()) {
                        Row timerScheduleRow = (Row) iter.next();
                        Long scheduleID = timerScheduleRow.getLong("SCHEDULE_ID");
                        // The entity ID comes from the mapping table row that shares this
                        // schedule's SCHEDULE_ID in the same DataObject.
                        Row entityRow = timerSchedulerDO.getRow(entityTimerScheduleTable, new Criteria(Column.getColumn(entityTimerScheduleTable, "SCHEDULE_ID"), scheduleID, 0));
                        Long entityID = entityRow.getLong("ENTITY_ID");
                        Long moduleID = timerScheduleRow.getLong("MODULE_ID");
                        Long helpdeskID = timerScheduleRow.getLong("HELPDESKID");
                        // Triple.of compares by value, so rows with the same entity, module and
                        // helpdesk share one array. For example, schedules 1 and 3 for entity 10
                        // and schedule 2 for entity 11 give two groups, [1,3] and [2].
                        JSONArray scheduleIDs = scheduleMap.get(Triple.of(entityID, moduleID, helpdeskID));
                        if (scheduleIDs == null) {
                            scheduleIDs = new JSONArray();
                            scheduleMap.put(Triple.of(entityID, moduleID, helpdeskID), scheduleIDs);
                        }
                        scheduleIDs.put(scheduleID);
                        scheduleIDList.add(scheduleID);
                    }
                    // Claims every fetched schedule in one update: it sets FETCHED and the start
                    // time, but only where the row is still IN_QUEUE. This step comes before
                    // queuing, and the job later runs only FETCHED schedules.
                    updateScheduleStatus(scheduleIDList.toArray(), TimerActionDispatcher.ScheduleRunningStatus.FETCHED,
                            System.currentTimeMillis(), new Criteria(Column.getColumn("TimerSchedule", "RUNNING_STATUS"), TimerActionDispatcher.ScheduleRunningStatus.IN_QUEUE.getRunningStatusId(), 0));
                    // The LinkedHashMap keeps insertion order, so jobs are queued in the order in
                    // which each group first appeared in the sorted fetch.
                    scheduleMap.forEach((triple, scheduleIDs) -> {
                        try {
                            TimerActionJobExecutor.timerLogger.log(Level.INFO, "Trying to schedule timers for entityID : ", triple.getLeft());
                            JSONObject inputJSON = new JSONObject();
                            inputJSON.put(TimerActionJobExecutor.ENTITY_ID, triple.getLeft());
                            inputJSON.put(TimerActionJobExecutor.MODULE_ID, triple.getMiddle());
                            inputJSON.put(TimerActionJobExecutor.HELPDESKID, triple.getRight());
                            inputJSON.put(TimerActionJobExecutor.SCHEDULEIDS, scheduleIDs);
                            JobInput jobInput = new JobInput(inputJSON);
                            JobInputObjectStore jobInputObjectStore = new JobInputObjectStore();
                            // One one-time job per group. Its input holds the IDs that the
                            // constructor reads back.
                            JobQueue.addOneTimeJobToQueue(jobInput, jobInputObjectStore, JobExecutorEnum.TIMER_ACTION_JOB);
                        } catch (Exception e) {
                            // A failure for one group is logged and the loop goes on with the
                            // remaining groups.
                            TimerActionJobExecutor.timerLogger.log(Level.SEVERE, "Exception when scheduling Timer Job in Job Queue for Entity : {0}. Exception: {1}", new Object[]{triple.getLeft(), e});
                        }
                    });
                } else {
                    TimerActionJobExecutor.timerLogger.log(Level.FINE, "No rows fetched while fetching from TimerSchedule table where scheduled time < current time. Exiting TimerScheduleTask.");
                    TimerActionJobExecutor.logger.log(Level.INFO, "No rows fetched while fetching from TimerSchedule table where scheduled time < current time. Exiting TimerScheduleTask.");
                }
            }
        } catch (Exception e2) {
            TimerActionJobExecutor.timerLogger.log(Level.SEVERE, "Exception in schedule Timers: {0}", new Object[]{e2});
        }
        TimerActionJobExecutor.timerLogger.log(Level.INFO, "Scheduled Timers Execution Ended for  Module : {0} . Queuing Time Taken : {1} ms", new Object[]{mainModuleName, System.currentTimeMillis() - startTime});
    }

    /**
     * Bulk status change across all helpdesks for the given schedule IDs. An optional extra
     * criteria lets callers change only rows that are still in an expected status.
     */
    private static void updateScheduleStatus(Object[] scheduleIDs, final TimerActionDispatcher.ScheduleRunningStatus runningStatus, final Long scheduleTime, final Criteria upCriteria) throws Exception {
        try {
            UpdateQuery updateQuery = new UpdateQueryImpl("TimerSchedule");
            updateQuery.setUpdateColumn("RUNNING_STATUS", (Object) runningStatus.getRunningStatusId());
            // A null time leaves EXECUTION_START_TIME unchanged, as in the re-queue and failure
            // paths.
            if (scheduleTime != null) {
                updateQuery.setUpdateColumn("EXECUTION_START_TIME", (Object) scheduleTime);
            }
            // The first condition matches the passed schedule IDs; the optional guard is added to
            // it.
            Criteria updateCriteria = new Criteria(Column.getColumn("TimerSchedule", "SCHEDULE_ID"), scheduleIDs, 8);
            if (upCriteria != null) {
                updateCriteria = updateCriteria.and(upCriteria);
            }
            updateQuery.setCriteria(updateCriteria);
            MDHSettings.getInstance().updateAllHelpdeskData(updateQuery);
        } catch (Exception e) {
            TimerActionJobExecutor.timerLogger.log(Level.SEVERE, "Exception while updating Running Status in TimerSchedule for List : {0} {1}", new Object[]{scheduleIDs, e});
            // The exception is logged and then rethrown, so callers stop; in the job flow it
            // reaches the failure handling.
            throw e;
        }
    }

    /**
     * Runs this group's schedules one by one inside the group's helpdesk context, which is always
     * removed in the finally block.
     */
    @Override
    public void execute() throws Exception {
        try {
            Long startTime = System.currentTimeMillis();
            // Loads the helpdesk into thread-local state before any per-helpdesk access, such as
            // the entity API call and the DataAccessUtil reads.
            MDHThreadLocal.loadHelpdeskDetails(this.helpdeskID);
            TimerActionJobExecutor.timerLogger.log(Level.INFO, "TimerAction Execute called for Module :  {0} . Entity ID :  {1} . For Schedule ID's : {2}", new Object[]{this.moduleName, this.entityID, this.scheduleIDArray.toString()});
            Optional<WorkFlowConfig.ActionConfig> actionConfig = WorkFlowConfig.ActionConfig.getActionConf(this.moduleName, WorkFlowConfig.ActionType.TIMER);
            if (!actionConfig.isPresent()) {
                TimerActionJobExecutor.timerLogger.log(Level.WARNING, "Timer WorkFlow Action Config has not been initialized skipping this Schedule for Now");
                // Without the config, the schedules are put back to IN_QUEUE with no status guard,
                // so a later pass can fetch them again.
                updateScheduleStatus(this.scheduleIDArray.toList().toArray(), TimerActionDispatcher.ScheduleRunningStatus.IN_QUEUE, null, null);
                return;
            }
            this.timerActionConfig = (TimerActionConfig) actionConfig.get();
            Entity entity = Entity.getByName(this.moduleName);
            // The entity is read once per job through the internal GET API, acting as the system
            // user.
            InternalAPICallDetail.InternalAPICallResult result = ((InternalAPICallDetail.CRUDAPICallBuilder) InternalAPICallDetail.InternalAPICallBuilder.getBuilderForGetAPI(entity, this.entityID).setUserId(ServiceDeskUtil.getInstance().getSystemUser())).buildAndInvoke();
            if (result != null && result.isAPICallSuccessfull()) {
                EntityBeanObject bean = (EntityBeanObject) result.getOutputData();
                // The clone becomes the old bean and the original becomes the new one, so the
                // holder starts with two equal states.
                EntityBeanObject oldBean = bean.clone();
                // The holder class comes from the config and is built through its (Entity,
                // JSONObject, JSONObject) constructor. The same holder is passed to every schedule
                // in this job.
                EntityDOHolder entityDOHolder = (EntityDOHolder) this.timerActionConfig.getEntityHolderClass().getConstructor(Entity.class, JSONObject.class, JSONObject.class).newInstance(entity, oldBean, bean);
                // The index is a field rather than a local so that handleException can see where
                // execution stopped.
                this.currentExecutedScheduleIndex = 0;
                while (this.currentExecutedScheduleIndex < this.scheduleIDArray.length()) {
                    Long individualTimerStart = System.currentTimeMillis();
                    try {
                        // Each schedule row is read fresh by ID, so its status reflects any change
                        // made since the fetch.
                        DataObject scheduleDO = DataAccessUtil.getInstance().get("TimerSchedule", new Criteria(Column.getColumn("TimerSchedule", "SCHEDULE_ID"), this.scheduleIDArray.getLong(this.currentExecutedScheduleIndex), 0));
                        Row timerScheduleRow = scheduleDO.getRow("TimerSchedule");
                        // A schedule whose row no longer exists is skipped without error.
                        if (timerScheduleRow != null) {
                            this.currentTimerExecutionDetail = new TimerActionDispatcher.TimerExecutionDetail(this.moduleName).setScheduleDetails(timerScheduleRow).setExecuteStageAsType();
                            TimerActionJobExecutor.logger.log(Level.FINE, "executeIndividualTimerAction starts for Timer Schedule ID : {0}. For entity ID : {1}. Module : {2}", new Object[]{currentTimerExecutionDetail.getTimerScheduleID(), this.entityID, this.moduleName});
                            executeIndividualTimerAction(timerScheduleRow, currentTimerExecutionDetail, entityDOHolder);
                        }
                    } catch (Exception e8) {
                        TimerActionJobExecutor.timerLogger.log(Level.SEVERE, "Exception during Timer Schedule Execution Schedule ID : {0}. For entity ID : {1}", new Object[]{currentTimerExecutionDetail.getTimerScheduleID(), this.entityID});
                        // The exception is rethrown with the index still on the failing schedule,
                        // and the outer catch logs it again.
                        throw e8;
                    } finally {
                        Long diffTime = System.currentTimeMillis() - individualTimerStart;
                        TimerActionJobExecutor.timerLogger.log(Level.INFO, "executeIndividualTimerAction End for Timer Schedule ID : {0} For entity ID : {1}. Individual Timer Time Taken - {2} ms", new Object[]{this.scheduleIDArray.opt(this.currentExecutedScheduleIndex), this.entityID, diffTime});
                        // Report timers that ran longer than one minute in the system log
                        if (diffTime > 60000L) {
                            String sysLogMsg = "Timer Schedule Execution time exceeded One minute for Module : " + this.moduleName + ". Entity ID : " + this.entityID + ". Schedule ID : " + currentTimerExecutionDetail.getTimerScheduleID();
                            if (currentTimerExecutionDetail.getTimerActionData() != null) {
                                TimerActionDispatcher.TimerActionData timerActionData = currentTimerExecutionDetail.getTimerActionData();
                                sysLogMsg = sysLogMsg + " .Timer ID : " + timerActionData.getTimerID() + ". Timer Name : " + XSSEncoder.getInstance().encodeHTML(timerActionData.getName());
                            }
                            sysLogMsg = sysLogMsg + ". Time Taken - " + diffTime + " ms. Kindly check the respective Timer Action Rule for long running scripts or actions.";
                            ServiceDeskUtil.getInstance().populateSystemLog(currentTimerExecutionDetail.getBaseEntityName(), "", sysLogMsg, "", 3, 2);
                        }
                    }
                    // Checked after each finished schedule. With the default of 180 seconds, once
                    // more than 180000 ms have passed since the job started, the remaining
                    // schedules are handed back.
                    if (System.currentTimeMillis() - startTime > TimerActionJobExecutor.scheduleTimeoutInSeconds * 1000) {
                        JSONArray remainingSchedules = new JSONArray();
                        // Collects the schedules after the one that just finished. Those before
                        // it, and this one, are already done.
                        for (int i = this.currentExecutedScheduleIndex + 1; i < this.scheduleIDArray.length(); ++i) {
                            remainingSchedules.put(this.scheduleIDArray.getLong(i));
                        }
                        if (!remainingSchedules.isEmpty()) {
                            // Put back to IN_QUEUE only where still FETCHED, so a later
                            // executeScheduledTimers pass can fetch them again.
                            updateScheduleStatus(remainingSchedules.toList().toArray(), TimerActionDispatcher.ScheduleRunningStatus.IN_QUEUE, null,
                                    new Criteria(Column.getColumn("TimerSchedule", "RUNNING_STATUS"), TimerActionDispatcher.ScheduleRunningStatus.FETCHED.getRunningStatusId(), 0));
                        }
                        // The job returns normally, so this early stop is not treated as a
                        // failure.
                        return;
                    }
                    ++this.currentExecutedScheduleIndex;
                }
                TimerActionJobExecutor.timerLogger.log(Level.INFO, "Time Taken to Exit Timer Execution for Module : {0}. EntityID : {1} is {2}", new Object[]{this.moduleName, this.entityID, System.currentTimeMillis() - startTime});
                return;
            }
            // Reached only when the entity GET call failed or returned nothing. No schedule has
            // been touched at that point.
            throw new WorkFlowException("Cannot obtain entity details for entity ID : " + this.entityID + " module : " + this.moduleName);
        } catch (Exception e2) {
            TimerActionJobExecutor.timerLogger.log(Level.SEVERE, " Exception during Timer Execution for Module : {0}. Entity ID : {1} {2}", new Object[]{this.moduleName, this.entityID, e2});
            TimerActionJobExecutor.logger.log(Level.SEVERE, " Exception during Timer Execution for Module : {0}. Entity ID : {1} {2}", new Object[]{this.moduleName, this.entityID, e2});
            throw e2;
        } finally {
            // Always clears the helpdesk context, which is why handleException loads it again.
            MDHThreadLocal.removeHelpdesk();
        }
    }

    /**
     * Runs one schedule against the shared entity holder. It runs only when the row is FETCHED and
     * its time has passed; otherwise it logs and returns.
     */
    private void executeIndividualTimerAction(Row timerScheduleRow, TimerActionDispatcher.TimerExecutionDetail timerExecutionDetail, EntityDOHolder entityDOHolder) throws Exception {
        // The config is checked again per schedule. Without it the method returns quietly and the
        // schedule keeps its current status.
        if (WorkFlowConfig.ActionConfig.getActionConf(this.moduleName, WorkFlowConfig.ActionType.TIMER).isPresent() && WorkFlowRuleUtil.getInstance(this.moduleName).isPresent()) {
            // A new workflow context is built for each schedule with POST_DB invocation, and it is
            // stored in the field before the status check.
            this.currentWorkFlowExecutionIO = new WorkFlowExecutionIO(timerExecutionDetail.getBaseEntityName(), WorkFlowConfig.WorkFlowInvocationType.POST_DB, entityDOHolder, this.timerActionConfig);
            try {
                TimerActionDispatcher.ScheduleRunningStatus runningStatus = TimerActionDispatcher.ScheduleRunningStatus.getValueForId(timerScheduleRow.getInt("RUNNING_STATUS"));
                Long scheduledTime = timerScheduleRow.getLong("SCHEDULE_TIME");
                // Only fetched schedules whose time has passed are run
                if (TimerActionDispatcher.ScheduleRunningStatus.FETCHED == runningStatus && scheduledTime < System.currentTimeMillis()) {
                    TimerActionJobExecutor.timerLogger.log(Level.INFO, "executing timer for entityID : {0}. Schedule ID : {1}. Timer id : {2}. Stage ID :{3}", new Object[]{this.entityID, timerScheduleRow.get("SCHEDULE_ID"), timerScheduleRow.get("TIMER_ID"), timerScheduleRow.get("STAGE_ID")});
                    TimerActionJobExecutor.logger.log(Level.INFO, "executing timer for entityID : {0}. Schedule ID : {1}. Timer id : {2}. Stage ID :{3}", new Object[]{this.entityID, timerScheduleRow.get("SCHEDULE_ID"), timerScheduleRow.get("TIMER_ID"), timerScheduleRow.get("STAGE_ID")});

                    // Marks the schedule RUNNING with a new start time, with no status guard.
                    // handleException later changes only RUNNING rows to FAILED or TIMED_OUT.
                    updateScheduleStatus(new Long[]{timerScheduleRow.getLong("SCHEDULE_ID")}, TimerActionDispatcher.ScheduleRunningStatus.RUNNING, System.currentTimeMillis(), null);
                    this.currentWorkFlowExecutionIO.baseEntityName = this.moduleName;
                    this.currentWorkFlowExecutionIO.entityID = this.entityID;
                    this.currentWorkFlowExecutionIO.entityOperation = EntityOperation.UPDATE;
                    this.currentWorkFlowExecutionIO.workFlowInvokerUserID = ServiceDeskUtil.getInstance().getSystemUser();
                    // The workflow type is taken from the schedule row, not from the job.
                    this.currentWorkFlowExecutionIO.workFlowType = WorkFlowConfig.WorkFlowType.getValueForId(timerScheduleRow.getInt("WORKFLOW_TYPE"));
                    this.currentWorkFlowExecutionIO.persistHistory = true;
                    // Asks the workflow to run all of its jobs in the current thread.
                    this.currentWorkFlowExecutionIO.executeAllJobsInSameThread = Boolean.TRUE;
                    Class<WorkFlowHistory> workFlowHistoryClass = this.timerActionConfig.getWorkFlowHistoryClass();
                    WorkFlowHistory wfHistoryObj = null;
                    // History is set up only when the config names a history class; entries are
                    // gathered while firing and saved after it.
                    if (workFlowHistoryClass != null) {
                        wfHistoryObj = workFlowHistoryClass.newInstance();
                        this.currentWorkFlowExecutionIO.setWorkFlowHistory(wfHistoryObj);
                    }
                    boolean isAPIRequestCreated = false;
                    try {
                        // The method reports whether it pushed a new API request. The finally
                        // block then removes only a request that this call pushed.
                        isAPIRequestCreated = WorkFlowRuleUtil.getInstance(this.moduleName).get().createAndPushNewAPIRequestToAPIContext(entityDOHolder.getEntity(), (EntityBeanObject) entityDOHolder.getNewEntityObject());
                        timerExecutionDetail.fire(this.currentWorkFlowExecutionIO);
                        if (wfHistoryObj != null) {
                            // Saved only after fire returns normally. After a failure,
                            // handleException records the history instead.
                            wfHistoryObj.persistAccumulatedHistoryEntries(this.currentWorkFlowExecutionIO);
                        }
                    } finally {
                        if (isAPIRequestCreated) {
                            APIContext.removeAPIRequest();
                        }
                    }
                } else {
                    // Reached when another process has changed the status since the fetch, or when
                    // the schedule time has not yet passed.
                    TimerActionJobExecutor.timerLogger.log(Level.INFO, "Skipping Timer Execution for Schedule : {0}  entityID : {1}. Running Status : {2}. Scheduled Time : {3}", new Object[]{timerExecutionDetail.getTimerScheduleID(), this.entityID, runningStatus, scheduledTime});
                }
            } catch (Exception e) {
                e.printStackTrace();
                // The exception is rethrown to execute, which keeps the index on this schedule.
                throw e;
            }
        }
    }

    /**
     * The schedule state is updated before the base failure handling runs.
     */
    @Override
    public void onJobExecutionFailure(Exception e) throws Exception {
        this.handleException(e);
        super.onJobExecutionFailure(e);
    }

    /**
     * Cleans up after a failed job: marks the current schedule, re-queues the later ones as a new
     * job, and records and mails the error. Its own errors are only logged.
     */
    private void handleException(Exception e) {
        try {
            // The current index marks the schedule that failed. For IDs [101,102,103] with a
            // failure at index 1, 102 is marked and [103] is re-queued.
            Long scheduleID =
                    this.scheduleIDArray.getLong(this.currentExecutedScheduleIndex);
            // The helpdesk context must be loaded again, since execute cleared it in its finally
            // block.
            MDHThreadLocal.loadHelpdeskDetails(this.helpdeskID);
            TimerActionDispatcher.ScheduleRunningStatus runningStatus = TimerActionDispatcher.ScheduleRunningStatus.FAILED;
            // A TimeoutException gives TIMED_OUT; any other exception gives FAILED.
            if (e instanceof TimeoutException) {
                runningStatus = TimerActionDispatcher.ScheduleRunningStatus.TIMED_OUT;
                TimerActionJobExecutor.timerLogger.log(Level.SEVERE, "TimeoutException occured while executing schedule id:", scheduleID);
            }
            TimerActionJobExecutor.timerLogger.log(Level.SEVERE, " Exception during Timer Execution for Module : {0} Entity ID : {1} Schedule ID : {2} {3}", new Object[]{this.moduleName, this.entityID, scheduleID, e});
            TimerActionJobExecutor.logger.log(Level.SEVERE, " Exception during Timer Execution for Module : {0} Entity ID : {1} Schedule ID : {2} {3}", new Object[]{this.moduleName, this.entityID, scheduleID, e});
            // Changed only if the schedule reached RUNNING. A schedule that failed before that
            // keeps its status.
            updateScheduleStatus(new Long[]{scheduleID}, runningStatus, null, new Criteria(Column.getColumn("TimerSchedule", "RUNNING_STATUS"), TimerActionDispatcher.ScheduleRunningStatus.RUNNING.getRunningStatusId(), 0));
            String content = "";
            // Re-queue the schedules that were not reached because of the failure
            JSONArray remainingSchedules = new JSONArray();
            // Schedules after the failed one are still FETCHED. The new job accepts them because
            // executeIndividualTimerAction runs FETCHED rows.
            for (int i = this.currentExecutedScheduleIndex + 1; i < this.scheduleIDArray.length(); ++i) {
                remainingSchedules.put(this.scheduleIDArray.getLong(i));
            }
            if (!remainingSchedules.isEmpty()) {
                TimerActionJobExecutor.timerLogger.log(Level.INFO, "Remaining Schedule ID's for Entity ID : {0} After Exception is  {1}", new Object[]{this.entityID, remainingSchedules});
                // The new job reuses this job's input with only SCHEDULEIDS replaced, so the
                // entity, module and helpdesk stay the same.
                JSONObject inputJSON = this.jobInfoObject.getJobInput().toJSONObject();
                inputJSON.put(TimerActionJobExecutor.SCHEDULEIDS, remainingSchedules);
                JobInput jobInput = new JobInput(inputJSON);
                JobInputObjectStore jobInputObjectStore = new JobInputObjectStore();
                JobQueue.addOneTimeJobToQueue(jobInput, jobInputObjectStore, JobExecutorEnum.TIMER_ACTION_JOB);
            }
            // The history entry and the timer and stage details are added only when a schedule row
            // was read.
            if (this.currentTimerExecutionDetail != null) {

                String sysLogMsg = "Exception occured while executing Timer schedule. Schedule id: " + currentTimerExecutionDetail.getTimerScheduleID() + ". EntityID : " + this.entityID + ". Exception : " + (e instanceof TimeoutException ? "TimeOutException" : e.getMessage());
                TimerActionJobExecutor.timerLogger.log(Level.SEVERE, sysLogMsg);
                // A failed action result goes into the workflow history. For a timeout, its
                // message is the fixed text key; otherwise it is the exception message.
                if (this.currentWorkFlowExecutionIO.getWorkFlowHistory().isPresent()) {
                   ActionResult result = new ActionResult();
                    result.isActionFailed = true;
                    if(e instanceof TimeoutException) {
                        result.actionResultMessage = "sdp.admin.snmp.errormessage.time.out";
                    }
                    else {
                        result.actionResultMessage = e.getMessage();
                    }
                    ((WorkFlowHistory) this.currentWorkFlowExecutionIO.getWorkFlowHistory().get()).handleHistoryForAction(this.entityID, this.currentTimerExecutionDetail, true, result, Optional.of(this.currentWorkFlowExecutionIO), Optional.empty());
                }

                // The timer and stage names are HTML-encoded before they go into the HTML mail
                // body.
                if (this.currentTimerExecutionDetail.getTimerActionData() != null) {
                    TimerActionDispatcher.TimerActionData timerActionData = this.currentTimerExecutionDetail.getTimerActionData();
                    content = content + "<br> Timer Name : " + XSSEncoder.getInstance().encodeHTML(timerActionData.getName());
                    // The stage is looked up by the detail's current stage ID; no stage lines are
                    // added when it is absent.
                    TimerActionDispatcher.TimerStageData timerStageData = timerActionData.getTimerStage(this.currentTimerExecutionDetail.getCurrentStageID()).orElse(null);
                    if (timerStageData != null) {
                        content = content + "<br> Stage Number :" + timerActionData.getStageCardinalNumber(timerStageData.getStageID());
                        if (timerStageData.getStageName() != null) {
                            content = content + "<br> Stage Name : " + XSSEncoder.getInstance().encodeHTML(timerStageData.getStageName());
                        }
                    }
                }
            }
            // Module, entity and schedule lines are always added, even when there is no execution
            // detail.
            content = content + ("<br> Module : " + this.moduleName + "<br> Entity ID : " + this.entityID + "<br> Schedule ID : " + scheduleID + "<br>Check the Timer Action Rule for scripts and actions that run for longer periods.For more info, contact Support Team");
            // Mail is sent only when outgoing mail is configured and the build is not an asset
            // build.
            if (ServiceDeskUtil.getInstance().isOutgoingMailConfigured() && !ServiceDeskUtil.getInstance().isAssetBuild()) {
                WorkOrderUtil.getInstance().notifySystemError("ERROR : TimeoutException during timer execution", content);
            }
        } catch (Exception e2) {
            // Any error here is swallowed, so the base failure handling in onJobExecutionFailure
            // still runs.
            TimerActionJobExecutor.timerLogger.log(Level.SEVERE, "Exception in handling onJobExecutionFailure: {0}", new Object[]{e2});
        } finally {
            // Clears the helpdesk context that was loaded at the start of this method.
            MDHThreadLocal.removeHelpdesk();
        }
    }
}
