package com.adventnet.servicedesk.setup.util;

import com.adventnet.persistence.DataObject;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Vector;
import org.json.JSONObject;


public class UserAdminUtil {
public static UserAdminUtil getInstance(){return null;}
public static Long ALL_TECH_ID = null;
public static Integer MANAGERROLE_ACCOUNT_REQUEST = null;
public static Integer MANAGERROLE_ALL_REQUEST = null;
public static Integer MANAGERROLE_DEPT_REQUEST = null;
public static final class RF_UserAdminUtil_MANAGERROLE_OWN_REQUEST{}
public static RF_UserAdminUtil_MANAGERROLE_OWN_REQUEST MANAGERROLE_OWN_REQUEST = null;
public static Integer MANAGERROLE_RESTRICTED_ACCOUNT_REQUEST = null;
public static Integer MANAGERROLE_SITE_REQUEST = null;
public boolean checkSDUserStatus(Long p0, String p1) throws Exception { return false; }
public boolean checkSecondaryReqEmail(Long p0, String[] p1) throws Exception { return false; }
public Long getReportingTo(Long p0) throws Exception { return null; }
public Vector getRequesterSecondaryEmail(Long p0) throws Exception { return null; }
public String getRoleName(String p0) throws Exception { return null; }
public JSONObject getTrimmedUserForAPI(Long p0, boolean p1) throws Exception { return null; }
public DataObject getUserDOForExtension(String p0) throws Exception { return null; }
public Long getUserDepartment(Long p0) throws Exception { return null; }
public Long getUserDepartmentHead(Long p0) throws Exception { return null; }
public HashMap getUserDetails(Long p0) throws Exception { return null; }
public Map getUserRoles() throws Exception { return null; }
public ArrayList getVipUserList() throws Exception { return null; }
public HashSet gettelephonyEnabledTech() throws Exception { return null; }
public boolean isActiveUser(long p0) throws Exception { return false; }
public boolean isRequester(Long p0) throws Exception { return false; }
public boolean isTechnician(Long p0) throws Exception { return false; }
public Long validateAndGetTechIdForWorkOrderAPI(JSONObject p0, Long p1) throws Exception { return null; }
}
