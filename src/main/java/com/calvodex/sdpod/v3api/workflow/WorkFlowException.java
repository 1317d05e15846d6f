/*
 * Checked exception for workflow runs carrying one extra flag, stopExecution, which only the
 * three-argument constructor can set; the other two leave it false.
 */
package com.calvodex.sdpod.v3api.workflow;

/**
 * Raised by a workflow run. A "stop" exception ends the whole pass instead of only the current
 * action.
 */
public class WorkFlowException extends Exception {

    private boolean stopExecution = false;

    public WorkFlowException(String message) {
        super(message);
    }

    public WorkFlowException(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * Cause comes first and message last here, the reverse of the two-argument constructor.
     */
    public WorkFlowException(Throwable cause, boolean stopExecution, String message) {
        super(message, cause);
        this.stopExecution = stopExecution;
    }

    public boolean isStopExecution() {
        return stopExecution;
    }
}
