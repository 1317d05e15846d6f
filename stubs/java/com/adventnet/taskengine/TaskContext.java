/* Stand-in for the vendor's task engine (com.adventnet.taskengine), which no registry serves. */
package com.adventnet.taskengine;

import com.adventnet.persistence.DataObject;

/**
 * What a task run is given: its schedule's id and name, the task input rows and the user object.
 */
public class TaskContext {

    private final Long scheduleId;
    private final String scheduleName;
    private final DataObject taskInputDO;
    private final Object userObject;

    public TaskContext(Long scheduleId, String scheduleName, DataObject taskInputDO, Object userObject) {
        this.scheduleId = scheduleId;
        this.scheduleName = scheduleName;
        this.taskInputDO = taskInputDO;
        this.userObject = userObject;
    }

    /** The id of the schedule's row in Schedule; null when the schedule has none. */
    public Long getScheduleID() {
        return scheduleId;
    }

    public String getScheduleName() {
        return scheduleName;
    }

    /** The schedule's Task_Input rows. */
    public DataObject getTaskInputDO() {
        return taskInputDO;
    }

    public Object getUserObject() {
        return userObject;
    }
}
