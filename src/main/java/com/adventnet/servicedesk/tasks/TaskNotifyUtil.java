package com.adventnet.servicedesk.tasks;

import com.adventnet.persistence.DataObject;
import java.util.ArrayList;
import java.util.HashMap;


public class TaskNotifyUtil {
private static TaskNotifyUtil taskNotifyUtil = null;

public static synchronized TaskNotifyUtil getInstance() {
    if (taskNotifyUtil == null) {
        taskNotifyUtil = new TaskNotifyUtil();
    }
    return taskNotifyUtil;
}
public ArrayList<Long> getCanNotifyDependents(ArrayList p0, HashMap p1, ArrayList p2) throws Exception { return null; }
public HashMap getDependentsParentMap(DataObject p0, ArrayList p1) throws Exception { return null; }
public ArrayList getDependentsToNotify(DataObject p0, long p1) throws Exception { return null; }
public DataObject getNotifyDependsDO(String p0, Long p1) throws Exception { return null; }
public ArrayList getPendingParents(DataObject p0, ArrayList p1) throws Exception { return null; }
public ArrayList getTaskDependentsList(DataObject p0, Long p1) throws Exception { return null; }
public ArrayList<String> getTaskEscalationNotifyTypes() throws Exception { return null; }
}
