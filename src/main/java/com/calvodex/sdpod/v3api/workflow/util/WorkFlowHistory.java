/*
 * Collects history text for workflow runs and turns it into rows. handleHistoryForAction appends
 * one line per action, and constructHistoryDO turns all pending lines into rows of the record's
 * history table and clears them. The two persist methods add those rows through DataAccessUtil.
 * The run's base entity decides the table and columns. One instance can serve several runs of a
 * request, since WorkFlowRuleUtil keeps it on the request's workflow state, so lines gather until
 * written.
 */
package com.calvodex.sdpod.v3api.workflow.util;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.workflow.WorkFlowExecutionIO;
import com.calvodex.sdpod.v3api.workflow.action.ActionDetail;
import com.calvodex.sdpod.v3api.workflow.action.ActionResult;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The history a workflow run leaves on its record: one entry per action run (rule, action,
 * result), written to the record's history table with the operation "WORKFLOW".
 */
public class WorkFlowHistory {

    private static final Logger LOGGER = Logger.getLogger(WorkFlowHistory.class.getName());

    protected Long entityID;
    /**
     * Holds the run's WorkFlowExecutionIO; while it is empty, constructHistoryDO writes nothing.
     */
    protected Optional workFlowExecutionIO = Optional.empty();
    protected String extended_module;
    /**
     * Reset to true at the start of every constructHistoryDO, so only that call's
     * handleNegateActionHistory can switch writing off.
     */
    protected boolean persistHistory = true;
    /**
     * Pending lines, cleared only after they became rows; when writing is switched off or no
     * history table is found, they stay for the next call.
     */
    protected final List<String> entries = new ArrayList<>();

    /**
     * Takes the run whose history this is.
     */
    public void init(WorkFlowExecutionIO io) {
        this.workFlowExecutionIO = Optional.ofNullable(io);
        // A null io empties the run but keeps an entity id already known, as does an io without an
        // id.
        if (io != null && io.entityID != null) {
            this.entityID = io.entityID;
        }
    }

    /**
     * Records the outcome of an action of the run.
     */
    public void handleHistoryForAction(Long entityID, ActionDetail actionDetail, boolean isFailure, ActionResult result, Optional<WorkFlowExecutionIO> workFlowExecutionIO, Optional ruleName) {
        // Only a non-null id and a present run replace what is known, so later calls without them
        // still write to the same record.
        if (entityID != null) {
            this.entityID = entityID;
        }
        if (workFlowExecutionIO != null && workFlowExecutionIO.isPresent()) {
            this.workFlowExecutionIO = workFlowExecutionIO;
        }
        StringBuilder entry = new StringBuilder();
        if (ruleName != null && ruleName.isPresent()) {
            entry.append(ruleName.get()).append(" : ");
        }
        // With rule name R1, action name Set status and result message done, the line is "R1 : " +
        // action type + " Set status executed (done)"; without an action detail only the outcome
        // and message remain.
        entry.append(actionDetail == null ? "" : actionDetail.getActionType() + " " + (actionDetail.getName() == null ? "" : actionDetail.getName()));
        // Either the call's flag or a failed result marks the action failed.
        boolean failed = isFailure || (result != null && result.isActionFailed);
        entry.append(failed ? " failed" : " executed"); //No I18N
        if (result != null && result.actionResultMessage != null) {
            entry.append(" (").append(result.actionResultMessage).append(")");
        }
        entries.add(entry.toString());
    }

    /**
     * Hook run before the entries are written; a module may switch writing off here.
     */
    protected void handleNegateActionHistory() throws Exception {
    }

    /**
     * The history rows of the entries for the record written in the given data object (the
     * record's id is taken from it when not known yet).
     */
    public DataObject constructHistoryDO(DataObject newdo) throws Exception {
        DataObject historyDO = DataAccessUtil.getInstance().constructDataObject();
        persistHistory = true;
        handleNegateActionHistory();
        if (!persistHistory || entries.isEmpty()) {
            return historyDO;
        }
        // Without a run, or without an entity that has a history table, an empty data object comes
        // back.
        WorkFlowExecutionIO io = workFlowExecutionIO.isPresent() ? (WorkFlowExecutionIO) workFlowExecutionIO.get() : null;
        Entity entity = io == null ? null : Entity.getByName(io.baseEntityName);
        if (entity == null || entity.getHistoryTable() == null) {
            return historyDO;
        }
        Object id = entityID;
        // For a record added in this operation, the id is read from the written data object when
        // it is not known yet.
        if (id == null && newdo != null && newdo.containsTable(entity.getTableName())) {
            id = newdo.getFirstValue(entity.getTableName(), entity.getIdColumn());
        }
        // All rows of one call share a single timestamp and the run's invoking user as owner.
        long time = System.currentTimeMillis();
        for (String entry : entries) {
            Row row = new Row(entity.getHistoryTable());
            row.set(entity.getHistoryFKCol(), id);
            row.set("OPERATION", "WORKFLOW"); //No I18N
            row.set("DESCRIPTION", entry); //No I18N
            row.set("OPERATIONOWNERID", io.workFlowInvokerUserID); //No I18N
            row.set("OPERATIONTIME", time); //No I18N
            historyDO.addRow(row);
        }
        entries.clear();
        return historyDO;
    }

    /**
     * Writes the entries gathered so far to the record's history.
     */
    public void persistAccumulatedHistoryEntries(WorkFlowExecutionIO io) {
        try {
            // The given io is the only source of the run here, since no data object is passed on;
            // it supplies the id only when none is known.
            if (io != null) {
                workFlowExecutionIO = Optional.of(io);
                if (entityID == null) {
                    entityID = io.entityID;
                }
            }
            DataObject historyDO = constructHistoryDO(null);
            if (!historyDO.isEmpty()) {
                DataAccessUtil.getInstance().add(historyDO);
            }
        } catch (Exception e) {
            // Failures are logged and swallowed, so the calling operation goes on without its
            // history.
            LOGGER.log(Level.SEVERE, "Workflow history could not be written for " + entityID, e); //No I18N
        }
    }

    /**
     * The sub-entity module (such as a request's notifications) whose operation ran the workflow
     * of the parent record; null for the record's own operations.
     */
    public String getExtendedModule() {
        return extended_module;
    }

    public void setExtendedModule(String extendedModule) {
        this.extended_module = extendedModule;
    }

    /**
     * Writes the entries gathered so far for the record written in the data object.
     */
    public void persistHistoryEntries(DataObject entityDO) {
        try {
            DataObject historyDO = constructHistoryDO(entityDO);
            if (!historyDO.isEmpty()) {
                DataAccessUtil.getInstance().add(historyDO);
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Workflow history could not be written for " + entityID, e); //No I18N
        }
    }

    public List<String> getEntries() {
        return entries;
    }
}
