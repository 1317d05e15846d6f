package com.adventnet.servicedesk.orgroles.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import org.json.JSONArray;
import org.json.JSONObject;


public class RoleUtils {
private static RoleUtils roleUtils = null;

public static synchronized RoleUtils getInstance() {
    if (roleUtils == null) {
        roleUtils = new RoleUtils();
    }
    return roleUtils;
}
public Map<String,Long> getAllRolesMap() throws Exception { return null; }
public Long getAssignedUserForRole(Long p0, Long p1) throws Exception { return null; }
public List<Map<String,Object>> getAssociatedUsers(Long p0, String p1, String p2, Long p3) throws Exception { return null; }
public JSONArray getAssociationDetails(Long p0, long p1, Object p2) throws Exception { return null; }
public JSONObject getOrgRoleDetails(Long p0) throws Exception { return null; }
public ArrayList<Long> getOrgRoleUserFor(Long p0, Long p1, Long p2) throws Exception { return null; }
public JSONObject getOrgRolesForUserId(JSONObject p0, long p1) throws Exception { return null; }
public Long getRegionIdFromSite(Long p0) throws Exception { return null; }
public String getRoleDisplayNameFromId(long p0) throws Exception { return null; }
public String getRoleNameFromId(Long p0) throws Exception { return null; }
public ArrayList getUserIdForImpliedRoles(ArrayList<String> p0) throws Exception { return null; }
public JSONObject getUsersForRole(JSONObject p0, Long p1) throws Exception { return null; }
public boolean isRoleExist(long p0) throws Exception { return false; }
public boolean isUserInOrgRoles(Long p0, Long p1) throws Exception { return false; }
public Long validateAndGetOrgRoleId(JSONObject p0) throws Exception { return null; }
}
