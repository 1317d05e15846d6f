package com.adventnet.servicedesk.tasks;

import com.adventnet.persistence.DataObject;
import java.util.ArrayList;
import java.util.HashMap;


public class TemplateTaskReqUtils {
private static TemplateTaskReqUtils templateTaskReqUtils = null;

public static synchronized TemplateTaskReqUtils getInstance() {
    if (templateTaskReqUtils == null) {
        templateTaskReqUtils = new TemplateTaskReqUtils();
    }
    return templateTaskReqUtils;
}
public boolean CheckActiveRequestTemplate(Long p0) throws Exception { return false; }
public void copyTemplateTasks(Long p0, Long p1) throws Exception { }
public String createReq_TempTaskToRequest(String p0, ArrayList p1, Long p2) throws Exception { return null; }
public void createSelTasksAfterApproval(Long p0, Long p1) throws Exception { }
public Boolean createTaskAfterApproval(Long p0) throws Exception { return null; }
public HashMap<Long,String> getQuestionsMap() throws Exception { return null; }
public HashMap<Long,ArrayList> getResourceMap(Long p0) throws Exception { return null; }
public ArrayList<Long> getSelectedScheduleRequestTasks(Long p0, Long p1) throws Exception { return null; }
public HashMap<Long,String> getSystemFieldsMap(Long p0) throws Exception { return null; }
public DataObject getTemplateTasks(String p0) throws Exception { return null; }
public String[] getTemplateTasksAsString(String p0) throws Exception { return null; }
public HashMap<Long,String> getUdfFieldsMap(Long p0) throws Exception { return null; }
public void mapReqTempTaskToSRequest(long p0, String[] p1) throws Exception { }
public void updateSelectedReqTempTask(Long p0, ArrayList p1, Long p2) throws Exception { }
}
