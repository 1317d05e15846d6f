/* Stand-in for the vendor's task engine (com.adventnet.taskengine), which no registry serves. */
package com.adventnet.taskengine;

/**
 * A task run that failed.
 */
public class TaskExecutionException extends Exception {

    private static final long serialVersionUID = 1L;

    public TaskExecutionException(String message) {
        super(message);
    }

    public TaskExecutionException(String message, Throwable cause) {
        super(message, cause);
    }

    public TaskExecutionException(Throwable cause) {
        super(cause);
    }
}
