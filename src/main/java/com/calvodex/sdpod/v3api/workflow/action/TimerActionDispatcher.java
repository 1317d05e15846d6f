/*
 * Runs a rule's timer action as a chain of stored schedules, one per stage. fireAction loads the
 * timer's stages sorted by STAGE_ORDER and, when there is at least one stage and an entity,
 * scheduleStage writes the first stage's IN_QUEUE TimerSchedule row plus a row in the module's
 * mapping table. When a schedule falls due, a TimerExecutionDetail is filled from its row by
 * setScheduleDetails, which must run before fire. fire then runs that stage's actions, marks the
 * schedule COMPLETED and schedules the next stage in the same way. Each stage's delay counts from
 * the moment it is scheduled, so the delays add up along the chain.
 */
package com.calvodex.sdpod.v3api.workflow.action;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.workflow.EntityDOHolder;
import com.calvodex.sdpod.v3api.workflow.WorkFlowExecutionIO;
import com.calvodex.sdpod.v3api.workflow.config.TimerActionConfig;
import com.calvodex.sdpod.v3api.workflow.config.WorkFlowConfig;
import com.calvodex.sdpod.v3api.workflow.rule.WorkFlowRule;
import com.calvodex.sdpod.v3api.workflow.util.WorkFlowRuleUtil;
import com.calvodex.sdpod.v3api.workflow.workflow_rule.BusinessRuleWorkFlowFactory;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A timer action of a rule: schedules the timer's first stage; when a stage falls due (see
 * TimerActionJobExecutor) its actions run and the next stage is scheduled.
 *
 * Tables: WFTimerStage(STAGE_ID, ACTIONID, NAME, STAGE_ORDER, DELAY_MINUTES) holds the stages of
 * the timer action ACTIONID; WFTimerStage_Action_Map(STAGE_ID, ACTIONID, ORDERID) the actions of a
 * stage; TimerSchedule and the module's mapping table the schedules.
 */
public class TimerActionDispatcher extends AbstractActionDispatcher {

    private static final Logger LOGGER = Logger.getLogger(TimerActionDispatcher.class.getName());

    /**
     * States of a timer schedule, with the id stored in TimerSchedule.RUNNING_STATUS.
     */
    public enum ScheduleRunningStatus {
        /**
         * These ids are the values stored in RUNNING_STATUS; getValueForId maps a stored id back
         * to its constant.
         */
        IN_QUEUE(1), FETCHED(2), RUNNING(3), COMPLETED(4), FAILED(5), TIMED_OUT(6), CANCELLED(7);

        private final int runningStatusId;

        ScheduleRunningStatus(int runningStatusId) {
            this.runningStatusId = runningStatusId;
        }

        public int getRunningStatusId() {
            return runningStatusId;
        }

        /**
         * Linear search; an id matching no constant returns null.
         */
        public static ScheduleRunningStatus getValueForId(int id) {
            for (ScheduleRunningStatus status : values()) {
                if (status.runningStatusId == id) {
                    return status;
                }
            }
            return null;
        }
    }

    public TimerActionDispatcher(WorkFlowExecutionIO workFlowExecutionIO, ActionDetail actionDetail) {
        super(workFlowExecutionIO, actionDetail);
    }

    /**
     * Schedules the first stage of the timer for the entity.
     */
    @Override
    protected void fireAction(EntityDOHolder bindings) throws Exception {
        String module = actionDetail.getModule();
        TimerActionData data = TimerActionData.load(actionDetail.getId(), actionDetail.getName());
        // With no stages or no entity, nothing is scheduled and no error is raised.
        if (data.stages.isEmpty() || entityID == null) {
            return;
        }
        // When the IO carries no workflow type, SIMPLE_TIMERS is used.
        int workFlowTypeId = workFlowType == null ? WorkFlowConfig.WorkFlowType.SIMPLE_TIMERS.getId() : workFlowType.getId();
        // Only the first stage is scheduled here; fire in TimerExecutionDetail schedules each
        // later stage once the current one has run.
        scheduleStage(module, entityID, data, data.stages.get(0), workFlowTypeId);
    }

    /**
     * Adds a schedule row for the stage, due after the stage's delay, and maps it to the entity.
     */
    static void scheduleStage(String module, Long entityID, TimerActionData data, TimerStageData stage, int workFlowTypeId) throws Exception {
        // When the module has no timer configuration, the method returns without scheduling
        // anything.
        Optional<WorkFlowConfig.ActionConfig> conf = WorkFlowConfig.ActionConfig.getActionConf(module, WorkFlowConfig.ActionType.TIMER);
        if (!conf.isPresent()) {
            return;
        }
        String mappingTable = ((TimerActionConfig) conf.get()).getTimerScheduleMappingTable();
        DataObject dobj = DataAccessUtil.getInstance().constructDataObject();
        Row schedule = new Row("TimerSchedule");
        schedule.set("TIMER_ID", data.timerID);
        schedule.set("STAGE_ID", stage.stageID);
        // The due time is now plus the stage's delay in milliseconds; a delay of 30 minutes gives
        // now + 1,800,000 ms. The 60000L constant keeps the product in long arithmetic.
        schedule.set("SCHEDULE_TIME", System.currentTimeMillis() + stage.delayMinutes * 60000L);
        schedule.set("RUNNING_STATUS", ScheduleRunningStatus.IN_QUEUE.getRunningStatusId());
        schedule.set("MODULE_ID", WorkFlowRuleUtil.getModuleId(module));
        schedule.set("HELPDESKID", MDHThreadLocal.getHelpdesk());
        schedule.set("WORKFLOW_TYPE", workFlowTypeId);
        schedule.set("IS_ENTITY_TRASHED", false);
        dobj.addRow(schedule);
        Row mapping = new Row(mappingTable);
        // The mapping row takes its SCHEDULE_ID from the schedule row held in the same DataObject,
        // and the single add call below stores both rows.
        mapping.set("SCHEDULE_ID", schedule.get("SCHEDULE_ID"));
        mapping.set("ENTITY_ID", entityID);
        dobj.addRow(mapping);
        DataAccessUtil.getInstance().add(dobj);
    }

    /**
     * A timer: its id (the timer action's id), name and stages in order.
     */
    public static class TimerActionData {

        private final Long timerID;
        private final String name;
        private final List<TimerStageData> stages = new ArrayList<>();

        TimerActionData(Long timerID, String name) {
            this.timerID = timerID;
            this.name = name;
        }

        static TimerActionData load(Long timerID, String name) throws Exception {
            TimerActionData data = new TimerActionData(timerID, name);
            SelectQuery query = new SelectQueryImpl(Table.getTable("WFTimerStage"));
            query.addSelectColumn(Column.getColumn("WFTimerStage", "*"));
            query.setCriteria(new Criteria(Column.getColumn("WFTimerStage", "ACTIONID"), timerID, 0));
            // Ascending STAGE_ORDER makes the list position the stage's position, so stages.get(0)
            // is the first stage.
            query.addSortColumn(new SortColumn(Column.getColumn("WFTimerStage", "STAGE_ORDER"), true));
            DataObject dobj = DataAccessUtil.getInstance().get(query);
            if (dobj != null && dobj.containsTable("WFTimerStage")) {
                Iterator rows = dobj.getRows("WFTimerStage");
                while (rows.hasNext()) {
                    Row row = (Row) rows.next();
                    // A null delay counts as 0, which makes the stage due at once.
                    Object delay = row.get("DELAY_MINUTES");
                    data.stages.add(new TimerStageData(row.getLong("STAGE_ID"), row.getString("NAME"), delay == null ? 0L : ((Number) delay).longValue()));
                }
            }
            return data;
        }

        public Long getTimerID() {
            return timerID;
        }

        public String getName() {
            return name;
        }

        public List<TimerStageData> getStages() {
            return stages;
        }

        public Optional<TimerStageData> getTimerStage(Long stageID) {
            // Returns the first stage with this id, or an empty Optional when the id is not a
            // stage of this timer.
            return stages.stream().filter(s -> s.stageID.equals(stageID)).findFirst();
        }

        /**
         * The stage's place in the timer, counting from 1; 0 when not a stage of it.
         */
        public int getStageCardinalNumber(Long stageID) {
            // For stages [A, B, C], B gives 2. Because the count starts at 1, the result is also
            // the list index of the stage that follows (C).
            for (int i = 0; i < stages.size(); i++) {
                if (stages.get(i).stageID.equals(stageID)) {
                    return i + 1;
                }
            }
            return 0;
        }
    }

    /**
     * A stage of a timer: its id, name and delay after the previous stage.
     */
    public static class TimerStageData {

        private final Long stageID;
        private final String stageName;
        private final long delayMinutes;

        TimerStageData(Long stageID, String stageName, long delayMinutes) {
            this.stageID = stageID;
            this.stageName = stageName;
            this.delayMinutes = delayMinutes;
        }

        public Long getStageID() {
            return stageID;
        }

        public String getStageName() {
            return stageName;
        }

        public long getDelayMinutes() {
            return delayMinutes;
        }
    }

    /**
     * The run of one due schedule: loads its timer and stage, fires the stage's actions and
     * schedules the next stage.
     */
    public static class TimerExecutionDetail extends AbstractActionDetail<TimerExecutionDetail> {

        private final String baseEntityName;
        private Long timerScheduleID;
        private Long timerID;
        private Long currentStageID;
        private Long entityID;
        private boolean executeStageAsType = false;
        private TimerActionData timerActionData;

        public TimerExecutionDetail(String baseEntityName) {
            super(baseEntityName, WorkFlowConfig.ActionType.TIMER, TimerActionDispatcher.class);
            this.baseEntityName = baseEntityName;
        }

        public TimerExecutionDetail setScheduleDetails(Row timerScheduleRow) throws Exception {
            this.timerScheduleID = timerScheduleRow.getLong("SCHEDULE_ID");
            this.timerID = timerScheduleRow.getLong("TIMER_ID");
            this.currentStageID = timerScheduleRow.getLong("STAGE_ID");
            // The schedule's timer id doubles as the action id, and the name is read from that
            // action's WFAction row.
            this.id = timerID;
            Row actionRow = DataAccessUtil.getInstance().get("WFAction", new Criteria(Column.getColumn("WFAction", "ACTIONID"), timerID, 0)).getRow("WFAction");
            // When no WFAction row is found, the name stays null.
            this.name = actionRow == null ? null : actionRow.getString("NAME");
            // The stages are reloaded on each run, so stage edits made after scheduling govern the
            // rest of the chain.
            this.timerActionData = TimerActionData.load(timerID, name);
            return this;
        }

        /**
         * Runs the stage's actions as actions of their own type rather than as a timer.
         */
        public TimerExecutionDetail setExecuteStageAsType() {
            this.executeStageAsType = true;
            return this;
        }

        public String getBaseEntityName() {
            return baseEntityName;
        }

        public Long getTimerScheduleID() {
            return timerScheduleID;
        }

        public Long getCurrentStageID() {
            return currentStageID;
        }

        public TimerActionData getTimerActionData() {
            return timerActionData;
        }

        /**
         * Fires the actions of the current stage on the entity, marks the schedule completed and
         * schedules the next stage, if any.
         */
        public void fire(WorkFlowExecutionIO workFlowExecutionIO) throws Exception {
            EntityDOHolder bindings = workFlowExecutionIO.bindings;
            BusinessRuleWorkFlowFactory factory = new BusinessRuleWorkFlowFactory(workFlowExecutionIO);
            WorkFlowRule.WorkFlowRuleDetail ruleDetail = new WorkFlowRule.WorkFlowRuleDetail(timerID, name);
            List<ActionDetail> actions = factory.getActionsForStage(currentStageID, ruleDetail);
            for (ActionDetail action : actions) {
                try {
                    // The first failing action is logged and rethrown. The remaining actions then
                    // do not run, the schedule is not marked COMPLETED and no next stage is
                    // scheduled.
                    action.fire(workFlowExecutionIO, bindings);
                } catch (Exception e) {
                    LOGGER.log(Level.SEVERE, "Timer stage action failed : " + action, e); //No I18N
                    throw e;
                }
            }
            // The schedule is marked COMPLETED only after every action of the stage has succeeded.
            UpdateQuery update = new UpdateQueryImpl("TimerSchedule");
            update.setUpdateColumn("RUNNING_STATUS", ScheduleRunningStatus.COMPLETED.getRunningStatusId());
            update.setCriteria(new Criteria(Column.getColumn("TimerSchedule", "SCHEDULE_ID"), timerScheduleID, 0));
            DataAccessUtil.getInstance().update(update);
            int index = timerActionData.getStageCardinalNumber(currentStageID);
            Long id = workFlowExecutionIO.entityID;
            // An index above 0 means the stage still belongs to the timer, and an index below the
            // stage count means a later stage exists. With three stages, the second gives 2 and
            // schedules stages.get(2); the third gives 3 and ends the chain. A missing entity id
            // also ends it.
            if (index > 0 && index < timerActionData.stages.size() && id != null) {
                // Uses the same default workflow type as fireAction.
                int typeId = workFlowExecutionIO.workFlowType == null ? WorkFlowConfig.WorkFlowType.SIMPLE_TIMERS.getId() : workFlowExecutionIO.workFlowType.getId();
                // The base entity name serves as the module when the timer configuration and
                // module id are looked up.
                scheduleStage(baseEntityName, id, timerActionData, timerActionData.stages.get(index), typeId);
            }
        }

        @Override
        public TimerExecutionDetail markAsReadOnly(boolean readonly) {
            // Sets the read-only flag held by the base class and returns this for chaining.
            this.readOnly = readonly;
            return this;
        }
    }
}
