/*
 * Runs an entity's workflows around its database write. beforeDBEvent calls the two early hooks,
 * runs the PRE_DB workflows, then calls the trailing pre-DB hook; afterDBEvent brackets the
 * POST_DB run in the same way. Both runs take their types from getWorkFlowTypes and hand execution
 * to WorkFlowRuleUtil. WorkFlowRuleUtil calls back into this listener through an anonymous hooks
 * object to gate each workflow, adjust its executor and do processing after the run. Subclasses
 * change behaviour only by overriding the empty hooks, and the listener keeps no per-event state
 * of its own.
 */
package com.calvodex.sdpod.v3api.listener;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.workflow.WorkFlowExecutionIO;
import com.calvodex.sdpod.v3api.workflow.WorkFlowExecutor;
import com.calvodex.sdpod.v3api.workflow.util.WorkFlowRuleUtil;
import com.calvodex.sdpod.v3api.workflow.config.WorkFlowConfig;

/**
 * Base listener of entities that run workflows (business rules, custom triggers, timers, life
 * cycles) around their database events. Before the write it runs the pre-DB flows between the
 * procedure hooks, after the write the post-DB flows; subclasses extend the hooks.
 */
public class WorkFlowListener implements EntityListener
{
    private static final Logger LOGGER = Logger.getLogger(WorkFlowListener.class.getName());

    public WorkFlowListener()
    {
    }

    @Override
    public void beforeDBEvent(EntityEvent event) throws Exception
    {
        // The order is fixed: both early hooks finish before any PRE_DB workflow runs, so changes
        // they make to the event are already in place for the workflow run.
        procedurePriorToAuthorizationFlows(event);
        procedureBetweenAuthAndPreDBFlows(event);
        // For a delete the type list is empty, so no workflow type is passed on to the engine.
        executeWorkFlows(event, WorkFlowConfig.WorkFlowInvocationType.PRE_DB, getWorkFlowTypes(event), true);
        procedureTrailingToPreDBFlows(event);
    }

    @Override
    public void afterDBEvent(EntityEvent event) throws Exception
    {
        // This hook is public, unlike the other hooks, so it can also be called outside this
        // sequence.
        procedurePriorToPostDBFlows(event);
        executeWorkFlows(event, WorkFlowConfig.WorkFlowInvocationType.POST_DB, getWorkFlowTypes(event), true);
        procedureTrailingToPostDBFlows(event);
    }

    /** The workflow types an event may run: every type for add and update, none for delete. */
    protected List<WorkFlowConfig.WorkFlowType> getWorkFlowTypes(EntityEvent event)
    {
        // A new list is built on each call, so a caller or override can add or remove types
        // without touching shared state. For example, an ADD event gets every WorkFlowType in
        // declaration order, while a DELETE gets an empty list.
        List<WorkFlowConfig.WorkFlowType> types = new ArrayList<>();
        if (event.getType() == EventType.ADD || event.getType() == EventType.UPDATE) {
            for (WorkFlowConfig.WorkFlowType t : WorkFlowConfig.WorkFlowType.values()) {
                types.add(t);
            }
        }
        return types;
    }

    protected void procedurePriorToAuthorizationFlows(EntityEvent event) throws Exception
    {
    }

    protected void procedureBetweenAuthAndPreDBFlows(EntityEvent event) throws Exception
    {
    }

    protected void procedureTrailingToPreDBFlows(EntityEvent event) throws Exception
    {
    }

    public void procedurePriorToPostDBFlows(EntityEvent event) throws Exception
    {
    }

    protected void procedureTrailingToPostDBFlows(EntityEvent event) throws Exception
    {
    }

    protected boolean canExecuteWorkFlow(WorkFlowConfig.WorkFlowType workFlowType, WorkFlowConfig.WorkFlowInvocationType flowType, EntityEvent event, WorkFlowConfig entityWorkFlowConfig) throws Exception
    {
        // By default a workflow runs only when the module has a configuration. A null config does
        // reach this method, so overrides that narrow it by type or invocation need to keep the
        // null check.
        return entityWorkFlowConfig != null;
    }

    /**
     * Runs the given workflow types of the entity's module for this invocation through the
     * workflow engine, with this listener's hooks around each run; a module with no workflow
     * configuration runs nothing.
     */
    protected void executeWorkFlows(EntityEvent event, WorkFlowConfig.WorkFlowInvocationType flowType, List<WorkFlowConfig.WorkFlowType> workFlowListToBeExecuted, boolean computeEntityDiff) throws SDPAPIException
    {
        // This runs once per invocation, before the engine sees the beans, so bean changes made
        // here apply to every workflow type of this run.
        modifyBeanforWF(event.old_ro_beanobj, event.new_beanobj, flowType, event);
        // The anonymous hook methods share their names with this class's methods, so an
        // unqualified call inside them would call the hook itself. Going through listener reaches
        // this object's methods, including subclass overrides.
        final WorkFlowListener listener = this;
        try {
            WorkFlowRuleUtil.executeWorkFlowsForEvent(event, flowType, workFlowListToBeExecuted, new WorkFlowRuleUtil.WorkFlowEventHooks() {
                @Override
                public boolean canExecuteWorkFlow(WorkFlowConfig.WorkFlowType workFlowType, WorkFlowConfig.WorkFlowInvocationType invocationType, EntityEvent ev, WorkFlowConfig config) throws Exception
                {
                    return listener.canExecuteWorkFlow(workFlowType, invocationType, ev, config);
                }

                @Override
                public WorkFlowExecutor modifyWorkFlowExecutor(WorkFlowExecutor workFlowExecutor, WorkFlowExecutionIO io) throws Exception
                {
                    return listener.modifyWorkFlowExecutor(workFlowExecutor, io);
                }

                @Override
                public void handleWorkFlowSpecificProcess(EntityEvent ev, WorkFlowConfig.WorkFlowInvocationType invocationType, WorkFlowConfig.WorkFlowType workFlowType, WorkFlowExecutionIO io, WorkFlowConfig config) throws Exception
                {
                    listener.handleWorkFlowSpecificProcess(ev, invocationType, workFlowType, io, config);
                }
            });
        } catch (SDPAPIException e) {
            // An SDPAPIException passes through unchanged and keeps its own code and field for the
            // response.
            throw e;
        } catch (Exception e) {
            // Any other failure is logged with the entity name, which is null when the event has
            // no entity. It is then turned into the generic 4000 error on the workflow field, so
            // callers only ever see SDPAPIException.
            LOGGER.log(Level.SEVERE, "Workflows of " + (event.getEntity() == null ? null : event.getEntity().getName()) + " failed", e);
            throw new SDPAPIException(4000, "workflow");
        }
    }

    /** Hook: a module may replace or adjust the executor of a run. */
    protected WorkFlowExecutor modifyWorkFlowExecutor(WorkFlowExecutor workFlowExecutor, WorkFlowExecutionIO workFlowExecutionIO) throws Exception
    {
        // By default the engine's executor is returned unchanged.
        return workFlowExecutor;
    }

    /**
     * Called by the engine for each run with that run's IO and config; empty by default.
     */
    protected void handleWorkFlowSpecificProcess(EntityEvent event, WorkFlowConfig.WorkFlowInvocationType flowType, WorkFlowConfig.WorkFlowType workFlowType, WorkFlowExecutionIO workFlowExecutionIO, WorkFlowConfig entityWorkFlowConfig) throws Exception
    {
    }

    /**
     * Receives the event's old read-only bean and its new bean before the engine runs; empty by
     * default.
     */
    protected void modifyBeanforWF(EntityBeanObject oldBean, EntityBeanObject newBean, WorkFlowConfig.WorkFlowInvocationType flowType, EntityEvent event)
    {
    }
}
