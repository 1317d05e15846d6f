package com.adventnet.servicedesk.tasks;

import com.adventnet.persistence.DataObject;
import java.util.Calendar;


public class TaskReminderUtils {
public static TaskReminderUtils getInstance(){return null;}
public DataObject scheduleEventOnce(String p0, Integer p1, Integer p2, Calendar p3) throws Exception { return null; }
}
