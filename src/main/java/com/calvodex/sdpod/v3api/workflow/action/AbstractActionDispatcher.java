/*
 * Common base of workflow action dispatchers. The constructor copies the run's type, entity id and
 * operation info. fire stores the bindings, fills in a missing entity id, calls the subclass's
 * fireAction, then attaches the shared ActionResult to an operation. Subclasses report problems
 * through addActionFailure instead of throwing, so the run can go on. Anything they throw leaves
 * fire before the result is attached.
 */
package com.calvodex.sdpod.v3api.workflow.action;

import com.calvodex.sdpod.v3api.rule.ActionDispatcher;
import com.calvodex.sdpod.v3api.workflow.EntityDOHolder;
import com.calvodex.sdpod.v3api.workflow.WorkFlowExecutionIO;
import com.calvodex.sdpod.v3api.workflow.WorkFlowOperationInfo;
import com.calvodex.sdpod.v3api.workflow.config.WorkFlowConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Base of the dispatchers that run an action on an entity: keeps the run, the action and the
 * outcome; subclasses do the work in fireAction.
 */
public abstract class AbstractActionDispatcher implements ActionDispatcher {

    private static final Logger LOGGER = Logger.getLogger(AbstractActionDispatcher.class.getName());

    /**
     * Empty when the dispatcher is built without a run; every use of the run checks for presence
     * first.
     */
    protected Optional<WorkFlowExecutionIO> workFlowExecutionIO = Optional.empty();
    protected Optional<WorkFlowOperationInfo> workFlowOperationInfo = Optional.empty();
    protected List<ActionDetail> actionDetails = new ArrayList<>();
    protected ActionDetail actionDetail;
    protected WorkFlowConfig.WorkFlowType workFlowType;
    protected EntityDOHolder entityDOHolder;
    protected Long entityID;
    protected ActionResult actionResult = new ActionResult();

    protected AbstractActionDispatcher() {
    }

    public AbstractActionDispatcher(WorkFlowExecutionIO workFlowExecutionIO, ActionDetail actionDetail) {
        this.workFlowExecutionIO = Optional.ofNullable(workFlowExecutionIO);
        this.actionDetail = actionDetail;
        if (actionDetail != null) {
            // A null detail, as when an external action is built from executor data, leaves the
            // list empty.
            actionDetails.add(actionDetail);
        }
        if (workFlowExecutionIO != null) {
            this.workFlowType = workFlowExecutionIO.workFlowType;
            this.entityID = workFlowExecutionIO.entityID;
            this.workFlowOperationInfo = workFlowExecutionIO.getWorkFlowOperationInfo();
        }
    }

    /**
     * Runs the action on the bindings and records its result on the run's current operation.
     */
    @Override
    public void fire(EntityDOHolder bindings) throws Exception {
        this.entityDOHolder = bindings;
        // A new record may have no id in the run yet, so the id of the bindings' new object is
        // taken then; an id given by the run is never replaced.
        if (entityID == null && bindings != null && bindings.getNewEntityObject() != null && bindings.getNewEntityObject().has("id")) {
            entityID = bindings.getNewEntityObject().optLong("id");
        }
        fireAction(bindings);
        // With a run but no operation info, the action forms an operation of its own: one is
        // started, given this result and ended at once.
        if (workFlowExecutionIO.isPresent() && !workFlowOperationInfo.isPresent()) {
            // an action fired outside a workflow run (a menu action) is an operation of its own
            WorkFlowOperationInfo info = workFlowExecutionIO.get().getOrCreateWorkFlowOperationInfo();
            WorkFlowOperationInfo.OperationDetail detail = info.startOperation(workFlowType, workFlowExecutionIO.get().invocationType);
            detail.setOperationResult(actionResult);
            info.endOperation(detail);
        } else if (workFlowOperationInfo.isPresent() && !workFlowOperationInfo.get().getOnGoingWorkFlowOperationStack().isEmpty()) {
            // Inside an ongoing operation the result goes to the innermost one, at the top of the
            // stack; with an empty stack it is not recorded.
            workFlowOperationInfo.get().getOnGoingWorkFlowOperationStack().peek().setOperationResult(actionResult);
        }
    }

    protected abstract void fireAction(EntityDOHolder entityDOHolder) throws Exception;

    /**
     * Marks the action failed with the message; the run goes on with the next action.
     */
    protected void addActionFailure(String message) {
        LOGGER.log(Level.WARNING, "Workflow action failed : {0}", message); //No I18N
        actionResult.isActionFailed = true;
        // Messages accumulate line by line, so failures "a" then "b" give "a\nb"; the failed flag
        // never turns back to false.
        actionResult.actionResultMessage = actionResult.actionResultMessage == null ? message : actionResult.actionResultMessage + "\n" + message;
    }

    public ActionResult getActionResult() {
        return actionResult;
    }
}
