/*
 * Checks rule groups against the current record's bindings and events, fires the actions of the
 * rules that apply, and records each action's outcome in the workflow history when the execution
 * context has one. The pre-write and post-write hooks both call the same runRules loop. That loop
 * loads the rule list once per executor and wraps the run in an operation that is started and
 * ended on the shared WorkFlowOperationInfo. In a pre-write run, actions that are not pre-write
 * actions are queued on the request's transient object, and firePostDB later replays them in a new
 * post-write context copied from the pre-write one.
 */
package com.calvodex.sdpod.v3api.workflow.workflow_rule;

import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.workflow.EntityDOHolder;
import com.calvodex.sdpod.v3api.workflow.WorkFlowException;
import com.calvodex.sdpod.v3api.workflow.WorkFlowExecutionIO;
import com.calvodex.sdpod.v3api.workflow.WorkFlowExecutor;
import com.calvodex.sdpod.v3api.workflow.WorkFlowOperationInfo;
import com.calvodex.sdpod.v3api.workflow.WorkFlowTransientObject;
import com.calvodex.sdpod.v3api.workflow.action.ActionDetail;
import com.calvodex.sdpod.v3api.workflow.action.ActionResult;
import com.calvodex.sdpod.v3api.workflow.config.WorkFlowConfig;
import com.calvodex.sdpod.v3api.workflow.event.WorkFlowEvent;
import com.calvodex.sdpod.v3api.workflow.rule.WorkFlowRule;
import com.calvodex.sdpod.v3api.workflow.rule.WorkFlowRuleList;
import com.calvodex.sdpod.v3api.workflow.util.WorkFlowHistory;
import com.calvodex.sdpod.v3api.workflow.util.WorkFlowRuleUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Runs the rules of a run: group by group, each rule whose events and condition fit fires its
 * actions in order. "Execute on first match" stops a group at its first matching rule, a rule
 * without cascade stops its group, a group without cascade ends the run after a match. Before the
 * write only the actions that change the record run; the others wait until after it.
 */
public class WorkFlowRulesExecutor extends WorkFlowExecutor {

    private static final Logger LOGGER = Logger.getLogger(WorkFlowRulesExecutor.class.getName());

    /**
     * The rule list of this executor stays null until getRuleList loads it; after that it is
     * reused for every later run on this instance.
     */
    protected WorkFlowRuleList.WorkFlowRuleListDetail workflowRulesExecutorDetail;

    public WorkFlowRulesExecutor(WorkFlowExecutionIO workFlowExecutionIO, WorkFlowRuleList.WorkFlowRuleListDetail workflowRulesExecutorDetail) throws Exception {
        super(workFlowExecutionIO);
        this.workflowRulesExecutorDetail = workflowRulesExecutorDetail;
    }

    public WorkFlowRulesExecutor(WorkFlowExecutionIO workFlowExecutionIO) throws Exception {
        this(workFlowExecutionIO, null);
    }

    @Override
    public void executePreDBFlows() throws Exception {
        // The phase is not passed down from here; fireAction reads
        // workFlowExecutionIO.invocationType to decide whether an action runs now or is deferred.
        runRules();
    }

    @Override
    public void executePostDBFlows() throws Exception {
        runRules();
    }

    /**
     * The rules of the run, from the configuration's factory unless given.
     */
    protected WorkFlowRuleList.WorkFlowRuleListDetail getRuleList() throws Exception {
        if (workflowRulesExecutorDetail == null) {
            WorkFlowConfig config = (WorkFlowConfig) workFlowExecutionIO.ruleConfig;
            // The factory is built by reflection and then cast, so a configured class must extend
            // BusinessRuleWorkFlowFactory and have a public constructor taking
            // WorkFlowExecutionIO; otherwise getConstructor or the cast throws.
            Class factoryClass = config.getWorkFlowFactoryClass() == null ? BusinessRuleWorkFlowFactory.class : config.getWorkFlowFactoryClass();
            BusinessRuleWorkFlowFactory factory = (BusinessRuleWorkFlowFactory) factoryClass.getConstructor(WorkFlowExecutionIO.class).newInstance(workFlowExecutionIO);
            workflowRulesExecutorDetail = factory.getWorkFlowRuleList();
        }
        return workflowRulesExecutorDetail;
    }

    protected void runRules() throws Exception {
        WorkFlowRuleList.WorkFlowRuleListDetail ruleList = getRuleList();
        // An empty list returns before any operation is started, so nothing is recorded for that
        // run.
        if (ruleList.getRuleCount() == 0) {
            return;
        }
        EntityDOHolder bindings = workFlowExecutionIO.bindings;
        // Without current events, an empty list rather than null reaches isApplicable.
        List<WorkFlowEvent> events = workFlowExecutionIO.getCurrentWorkFlowEvents().orElse(new ArrayList<>());
        WorkFlowOperationInfo operationInfo = workFlowExecutionIO.getOrCreateWorkFlowOperationInfo();
        // The operation is started before the try, so the finally ends exactly this operation even
        // when an action throws.
        WorkFlowOperationInfo.OperationDetail operation = operationInfo.startOperation(workFlowType, workFlowExecutionIO.invocationType);
        try {
            for (WorkFlowRuleList.RuleGroup group : ruleList.getGroups()) {
                // A group without a condition always runs; a group whose condition fails is
                // skipped, counts as no match and never stops the run.
                if (group.getCondition() != null && !group.getCondition().evaluate(bindings)) {
                    continue;
                }
                boolean matched = false;
                for (WorkFlowRule.WorkFlowRuleDetail rule : group.getRules()) {
                    if (!rule.isApplicable(events, bindings)) {
                        continue;
                    }
                    matched = true;
                    LOGGER.log(Level.INFO, "Workflow rule {0} matched for {1} {2}", new Object[]{rule, workFlowExecutionIO.baseEntityName, workFlowExecutionIO.entityID}); //No I18N
                    // The name is set before the actions fire so they can read the triggering
                    // rule, and the finally resets it to null.
                    workFlowExecutionIO.currentRuleName = rule.getName();
                    for (ActionDetail action : rule.getActions()) {
                        fireAction(rule, action, bindings);
                    }
                    // Example: rules A, B and C all apply, A has cascade and B has none, so A and
                    // B fire and C is never checked; with execute-on-first-match set, only A
                    // fires.
                    if (group.isExecuteOnFirstMatch() || !rule.isCascade()) {
                        break;
                    }
                }
                // Example: group 1 matches and does not cascade to the next group, so group 2
                // never runs even if its rules would apply; a group with no match always lets the
                // next group run.
                if (matched && !group.isCascadeToNextGroup()) {
                    break;
                }
            }
        } finally {
            workFlowExecutionIO.currentRuleName = null;
            operationInfo.endOperation(operation);
        }
    }

    /**
     * Fires one action now, or keeps it for after the write when the run is before it and the
     * action needs the saved record.
     */
    protected void fireAction(WorkFlowRule.WorkFlowRuleDetail rule, ActionDetail action, EntityDOHolder bindings) throws Exception {
        if (workFlowExecutionIO.invocationType == WorkFlowConfig.WorkFlowInvocationType.PRE_DB && !action.isPreDBAction()) {
            WorkFlowTransientObject wfTransObj = WorkFlowRuleUtil.getWorkFlowTransientObjFromAPIRequest(APIContext.getAPIRequest());
            // Without a transient object on the current API request there is nowhere to queue the
            // action, so it falls through and fires at once even before the write.
            if (wfTransObj != null) {
                WorkFlowExecutionIO preDBIO = workFlowExecutionIO;
                // The lambda captures the pre-write IO, so the deferred action copies its entity,
                // user, events and history only when it runs.
                wfTransObj.addPostDBAction(() -> firePostDB(preDBIO, rule, action, bindings));
                return;
            }
        }
        fireAndRecord(workFlowExecutionIO, rule, action, bindings);
    }

    /**
     * Builds a POST_DB execution context that shares the operation info and history of the
     * pre-write one, fires the single action and then persists the accumulated history entries;
     * any exception is logged and not rethrown.
     */
    private static void firePostDB(WorkFlowExecutionIO preDBIO, WorkFlowRule.WorkFlowRuleDetail rule, ActionDetail action, EntityDOHolder bindings) {
        try {
            WorkFlowExecutionIO io = new WorkFlowExecutionIO(preDBIO.baseEntityName, WorkFlowConfig.WorkFlowInvocationType.POST_DB, bindings, preDBIO.ruleConfig);
            io.entityOperation = preDBIO.entityOperation;
            io.workFlowInvokerUserID = preDBIO.workFlowInvokerUserID;
            io.workFlowType = preDBIO.workFlowType;
            io.currentWorkFlowEvents = preDBIO.currentWorkFlowEvents;
            io.entityInternalEvent = preDBIO.entityInternalEvent;
            io.setWorkFlowOperationInfo(preDBIO.getOrCreateWorkFlowOperationInfo());
            if (preDBIO.getWorkFlowHistory().isPresent()) {
                io.setWorkFlowHistory((WorkFlowHistory) preDBIO.getWorkFlowHistory().get());
            }
            io.currentRuleName = rule.getName();
            fireAndRecord(io, rule, action, bindings);
            if (io.getWorkFlowHistory().isPresent()) {
                ((WorkFlowHistory) io.getWorkFlowHistory().get()).persistAccumulatedHistoryEntries(io);
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Workflow action " + action + " of rule " + rule + " failed after the write", e); //No I18N
        }
    }

    /**
     * Fires one action and writes its result to history. Workflow and API exceptions propagate
     * unchanged and skip the history entry. Any other exception is logged and turned into a result
     * carrying its message, so the run goes on with the next action.
     */
    private static void fireAndRecord(WorkFlowExecutionIO io, WorkFlowRule.WorkFlowRuleDetail rule, ActionDetail action, EntityDOHolder bindings) throws Exception {
        ActionResult result;
        try {
            result = action.fire(io, bindings);
        } catch (WorkFlowException | com.calvodex.sdpod.v3api.SDPAPIException e) {
            throw e;
        } catch (java.lang.reflect.InvocationTargetException e) {
            // A reflective call that fails with an Exception surfaces as that exception; when the
            // cause is an Error, the wrapper itself is thrown.
            throw e.getCause() instanceof Exception ? (Exception) e.getCause() : e;
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Workflow action " + action + " of rule " + rule + " failed", e); //No I18N
            result = new ActionResult(true, e.getMessage());
        }
        // When the context has no history, the result is dropped.
        if (io.getWorkFlowHistory().isPresent()) {
            ((WorkFlowHistory) io.getWorkFlowHistory().get()).handleHistoryForAction(io.entityID, action, result.isActionFailed, result, Optional.of(io), Optional.ofNullable(rule.getName()));
        }
    }
}
