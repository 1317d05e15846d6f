package com.adventnet.servicedesk.tasks;

import com.adventnet.persistence.DataObject;


public class TaskIndexUtils {
public static TaskIndexUtils getInstance(){return null;}
public Long getNewTaskIndex(long p0, String p1) throws Exception { return null; }
public void moveTasks(Long p0, Long[] p1) throws Exception { }
public DataObject replaceDescWhileMerging(Long p0, Long p1, DataObject p2, String p3, String p4) throws Exception { return null; }
}
