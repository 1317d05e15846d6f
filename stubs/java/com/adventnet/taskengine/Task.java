/* Stand-in for the vendor's task engine (com.adventnet.taskengine), which no registry serves. */
package com.adventnet.taskengine;

/**
 * A scheduled task: the {@link Scheduler} creates it with its no-argument constructor for each
 * run and calls {@link #executeTask(TaskContext)}; {@link #stopTask()} when the scheduler stops.
 */
public interface Task {

    void executeTask(TaskContext context) throws TaskExecutionException;

    void stopTask() throws TaskExecutionException;
}
