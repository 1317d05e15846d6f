package com.adventnet.servicedesk.setup.util;

import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.setup.form.RequesterDefForm;
import org.json.JSONObject;


public class HdUserAdminUtil {
public static HdUserAdminUtil getInstance(){return null;}
public static Integer MANAGERROLE_OWN_REQUEST = null;
public DataObject addUserDetails(RequesterDefForm p0, String p1) throws Exception { return null; }
public DataObject addUserDetails(RequesterDefForm p0, String p1, String p2) throws Exception { return null; }
public DataObject addUserDetails(RequesterDefForm p0, String p1, String p2, boolean p3) throws Exception { return null; }
public Long getUserDefaultProjectRole(Long p0) throws Exception { return null; }
public String getUserDefaultProjectRoleString(long p0) throws Exception { return null; }
public Object[] getUserQueueIDs(long p0) throws Exception { return null; }
public boolean isTechnician(Long p0) throws Exception { return false; }
public DataObject saveUserDetails(RequesterDefForm p0, String p1) throws Exception { return null; }
public DataObject saveUserDetails(RequesterDefForm p0, String p1, String p2) throws Exception { return null; }
public DataObject saveUserDetails(RequesterDefForm p0, String p1, String p2, boolean p3) throws Exception { return null; }
public void setRequesterDefForm(RequesterDefForm p0, String p1, String p2, String p3, String p4, String p5) throws Exception { }
public Boolean updateProjectRoleForUsers(String[] p0, String p1) throws Exception { return null; }
public Long validateAndGetTechIdForAPI(JSONObject p0, Long p1, Long p2, Object p3) throws Exception { return null; }
public Long validateAndGetTechIdForWorkOrderAPI(JSONObject p0, Long p1, Long p2) throws Exception { return null; }
}
