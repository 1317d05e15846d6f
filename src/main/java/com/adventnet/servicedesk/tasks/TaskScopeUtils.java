package com.adventnet.servicedesk.tasks;

import com.adventnet.ds.query.Criteria;
import com.calvodex.servicedesk.sdpapi.v2.form.SDPAPIForm;
import java.util.Map;


public class TaskScopeUtils {
private static TaskScopeUtils taskScopeUtils = null;

public static synchronized TaskScopeUtils getInstance() {
    if (taskScopeUtils == null) {
        taskScopeUtils = new TaskScopeUtils();
    }
    return taskScopeUtils;
}
public boolean USerAllowedToViewAttachment(Long p0, Long p1) throws Exception { return false; }
public Criteria addChangeTrashCriteria(Criteria p0) throws Exception { return null; }
public Criteria addReleaseTrashCriteria(Criteria p0) throws Exception { return null; }
public Criteria addRequestTrashCriteria(Criteria p0) throws Exception { return null; }
public boolean canRequesterViewTasks(Long p0) throws Exception { return false; }
public boolean checkIfTaskScopingEnabled() throws Exception { return false; }
public Criteria getCriteriaForModuleReports(String p0, String p1) throws Exception { return null; }
public Map getTaskGroupTechAllowedValues(SDPAPIForm p0, boolean p1) throws Exception { return null; }
public Criteria getTaskListCriteria(String p0, Object p1, Object p2) throws Exception { return null; }
public boolean isAllowedToEditTask(String p0, Long p1, Object p2, Object p3, Long p4) throws Exception { return false; }
public boolean isAllowedToEditTask(String p0, Long p1, Long p2, Long p3, Long p4, Long p5) throws Exception { return false; }
public boolean isParentEntityExists(String p0, Long p1) throws Exception { return false; }
public void modifyGroupTechOnSiteChange(Long p0, Long p1, String p2) throws Exception { }
public boolean userAllowedToEditEntity(String p0, Long p1, boolean p2, boolean p3) throws Exception { return false; }
public boolean userAllowedToViewEntity(String p0, Long p1, boolean p2) throws Exception { return false; }
public boolean userAllowedToViewEntity(String p0, Long p1, boolean p2, boolean p3) throws Exception { return false; }
}
