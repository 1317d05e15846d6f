package com.adventnet.servicedesk.tasks;

import com.adventnet.persistence.DataObject;
import java.util.Calendar;


public class TaskReminderUtils {
private static TaskReminderUtils taskReminderUtils = null;

public static synchronized TaskReminderUtils getInstance() {
    if (taskReminderUtils == null) {
        taskReminderUtils = new TaskReminderUtils();
    }
    return taskReminderUtils;
}
public DataObject scheduleEventOnce(String p0, Integer p1, Integer p2, Calendar p3) throws Exception { return null; }
}
