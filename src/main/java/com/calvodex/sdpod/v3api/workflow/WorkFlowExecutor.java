/*
 * Base executor that sends a run to its pre-write or post-write hook by the run's invocation type.
 * Both hooks are empty here, so subclasses override them, and initWorkFlowExecutionIO can switch
 * an executor to another run.
 */
package com.calvodex.sdpod.v3api.workflow;

import com.calvodex.sdpod.v3api.workflow.config.WorkFlowConfig;

/**
 * Runs one kind of workflow for an operation, before the write, after it, or both. Subclasses
 * do the work; this base does nothing.
 */
public class WorkFlowExecutor {

    protected WorkFlowExecutionIO workFlowExecutionIO;
    protected WorkFlowConfig.WorkFlowType workFlowType;

    public WorkFlowExecutor(WorkFlowExecutionIO workFlowExecutionIO) {
        initWorkFlowExecutionIO(workFlowExecutionIO);
    }

    /**
     * Takes the run to work on (an executor may be reused across runs of one request).
     */
    public void initWorkFlowExecutionIO(WorkFlowExecutionIO workFlowExecutionIO) {
        this.workFlowExecutionIO = workFlowExecutionIO;
        // A null run leaves workFlowType null; execute needs a non-null run set first.
        this.workFlowType = workFlowExecutionIO == null ? null : workFlowExecutionIO.workFlowType;
    }

    public WorkFlowExecutionIO getWorkFlowExecutionIO() {
        return workFlowExecutionIO;
    }

    /**
     * Runs the flows of the run's invocation time.
     */
    public void execute() throws Exception {
        // Any invocation type other than PRE_DB, including null, takes the post-write path.
        if (workFlowExecutionIO.invocationType == WorkFlowConfig.WorkFlowInvocationType.PRE_DB) {
            executePreDBFlows();
        } else {
            executePostDBFlows();
        }
    }

    public void executePreDBFlows() throws Exception {
    }

    public void executePostDBFlows() throws Exception {
    }
}
