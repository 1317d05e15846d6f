package com.adventnet.servicedesk.tasks;

import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQueryImpl;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;


public class TaskSummaryUtils {
private static TaskSummaryUtils taskSummaryUtils = null;

public static synchronized TaskSummaryUtils getInstance() {
    if (taskSummaryUtils == null) {
        taskSummaryUtils = new TaskSummaryUtils();
    }
    return taskSummaryUtils;
}
public Criteria getPendingCompletedTasksCriteria(boolean p0, boolean p1) throws Exception { return null; }
public Criteria getPendingCompletedTasksCriteria(boolean p0, boolean p1, String p2) throws Exception { return null; }
public SelectQueryImpl getTaskCountSelectQuery() throws Exception { return null; }
public Criteria getTaskCriteriaForType(String p0) throws Exception { return null; }
public HashMap getTaskDataCount(ArrayList p0, String p1, boolean p2) throws Exception { return null; }
public List<Object[]> getTasksForRequests(ArrayList p0) throws Exception { return null; }
}
