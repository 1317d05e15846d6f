package com.adventnet.servicedesk.tasks;

import com.adventnet.persistence.DataObject;


public class TaskIndexUtils {
private static TaskIndexUtils taskIndexUtils = null;

public static synchronized TaskIndexUtils getInstance() {
    if (taskIndexUtils == null) {
        taskIndexUtils = new TaskIndexUtils();
    }
    return taskIndexUtils;
}
public Long getNewTaskIndex(long p0, String p1) throws Exception { return null; }
public void moveTasks(Long p0, Long[] p1) throws Exception { }
public DataObject replaceDescWhileMerging(Long p0, Long p1, DataObject p2, String p3, String p4) throws Exception { return null; }
}
