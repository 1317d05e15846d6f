/*
 * Reads and answers questions about users as the administration screens keep them: SDUser status
 * and names, department and its head, manager, secondary e-mail addresses, roles, extensions and
 * VIP or telephony flags. Most methods are single lookups through DBUtilities or ServiceDeskUtil
 * and keep nothing between calls. A missing SDUser row is treated as "no such user" and gives
 * false or null rather than an exception. Technician lookups for the API go to HdUserAdminUtil.
 */
package com.adventnet.servicedesk.setup.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

import org.json.JSONObject;

/**
 * Users as the administration screens keep them: status, departments and their heads, reporting
 * managers, VIP and telephony flags, roles and e-mail addresses, and resolving a technician given
 * to the API.
 */
public class UserAdminUtil {

    /**
     * Created on the first getInstance call, which is synchronized so only one instance is made.
     */
    private static UserAdminUtil userAdminUtil = null;

    /** The pseudo-user that stands for every technician. */
    public static Long ALL_TECH_ID = -1L;

    /** Which requests a manager sees (UserManager.MANAGERROLE). */
    public static Integer MANAGERROLE_OWN_REQUEST = 1;
    /**
     * These are Integer objects, so compare them with equals rather than ==.
     */
    public static Integer MANAGERROLE_DEPT_REQUEST = 2;
    public static Integer MANAGERROLE_SITE_REQUEST = 3;
    public static Integer MANAGERROLE_ALL_REQUEST = 4;
    public static Integer MANAGERROLE_ACCOUNT_REQUEST = 5;
    public static Integer MANAGERROLE_RESTRICTED_ACCOUNT_REQUEST = 6;

    private UserAdminUtil() {
    }

    public static synchronized UserAdminUtil getInstance() {
        if (userAdminUtil == null) {
            userAdminUtil = new UserAdminUtil();
        }
        return userAdminUtil;
    }

    /**
     * Shorthand for an equality criteria on one column, used by every lookup below.
     */
    private static Criteria eq(String table, String column, Object value) {
        return new Criteria(Column.getColumn(table, column), value, QueryConstants.EQUAL);
    }

    /**
     * Gives the first SDUser row for the id. Callers below treat a null row as an unknown user.
     */
    private Row sdUser(Long userId) throws Exception {
        return DBUtilities.getInstance().getTheFirstRow("SDUser", eq("SDUser", "USERID", userId));
    }

    /** Whether the user's status (SDUser.STATUS) is the given one. */
    public boolean checkSDUserStatus(Long userId, String status) throws Exception {
        Row row = sdUser(userId);
        // An unknown user gives false. The comparison ignores case, so "active" matches "ACTIVE".
        // status itself must not be null, and a null STATUS column compares as the text "null".
        return row != null && status.equalsIgnoreCase(String.valueOf(row.get("STATUS")));
    }

    public boolean isActiveUser(Long userId) throws Exception {
        return checkSDUserStatus(userId, "ACTIVE");
    }

    public boolean isTechnician(Long userId) throws Exception {
        return ServiceDeskUtil.getInstance().isTechnicianCheck(userId);
    }

    public boolean isRequester(Long userId) throws Exception {
        // Any user for whom isTechnicianCheck gives false counts as a requester; there is no
        // separate requester check.
        return !isTechnician(userId);
    }

    /** The user's manager (SDUser.REPORTINGTO). */
    public Long getReportingTo(Long userId) throws Exception {
        Row row = sdUser(userId);
        // Null both when the user is unknown and when no manager is set.
        return row == null ? null : (Long) row.get("REPORTINGTO");
    }

    public Long getUserDepartment(Long userId) throws Exception {
        return DBUtilities.getInstance().getDepartmentOfRequester(userId);
    }

    /** The head of the user's department. */
    public Long getUserDepartmentHead(Long userId) throws Exception {
        Long deptId = getUserDepartment(userId);
        // Uses two lookups: the department from the requester's record, then DEPTHEADID of that
        // department. A user without a department gives null without the second query.
        return deptId == null ? null : (Long) DBUtilities.getInstance().getResultObject("DepartmentDefinition", eq("DepartmentDefinition", "DEPTID", deptId), "DEPTHEADID");
    }

    /** The user's name parts and e-mail address (FIRST_NAME, MIDDLE_NAME, LAST_NAME, EMAILID). */
    public HashMap getUserDetails(Long userId) throws Exception {
        HashMap details = new HashMap();
        Row row = sdUser(userId);
        // FIRST_NAME falls back to getUserName when there is no SDUser row or FIRSTNAME is null,
        // while MIDDLE_NAME and LAST_NAME simply stay null in that case.
        details.put("FIRST_NAME", row != null && row.get("FIRSTNAME") != null ? row.get("FIRSTNAME") : ServiceDeskUtil.getInstance().getUserName(userId));
        details.put("MIDDLE_NAME", row == null ? null : row.get("MIDDLENAME"));
        details.put("LAST_NAME", row == null ? null : row.get("LASTNAME"));
        // The address comes from ServiceDeskUtil, not from the SDUser row read above.
        details.put("EMAILID", ServiceDeskUtil.getInstance().getUserEMailID(userId));
        return details;
    }

    /** The user's e-mail addresses besides the primary one (RequesterEMailIDs). */
    public Vector getRequesterSecondaryEmail(Long userId) throws Exception {
        // One EMAILID per RequesterEMailIDs row of the user; the primary address is not in that
        // table.
        return DBUtilities.getInstance().getResultVector("RequesterEMailIDs", eq("RequesterEMailIDs", "USERID", userId), "EMAILID");
    }

    /** Whether any of the addresses is one of the requester's other addresses. */
    public boolean checkSecondaryReqEmail(Long userId, String[] mailIds) throws Exception {
        Vector secondary = getRequesterSecondaryEmail(userId);
        for (String mail : mailIds) {
            for (Object other : secondary) {
                if (mail != null && mail.trim().equalsIgnoreCase(String.valueOf(other))) {
                    return true;
                }
            }
        }
        return false;
    }

    /** The role's name (AaaRole). */
    public String getRoleName(String roleId) throws Exception {
        // roleId must be numeric text; anything else makes Long.valueOf throw
        // NumberFormatException.
        return DBUtilities.getInstance().getResultObject("AaaRole", eq("AaaRole", "ROLE_ID", Long.valueOf(roleId)), "NAME");
    }

    /** Role id to name of every role. */
    public Map getUserRoles() throws Exception {
        // A null criteria reads every AaaRole row into an id-to-name table.
        return DBUtilities.getInstance().getKeyValueListAsHashtable("AaaRole", null, "ROLE_ID", "NAME");
    }

    /** The user's id, name and (if asked) e-mail address, as the API shows a user. */
    public JSONObject getTrimmedUserForAPI(Long userId, boolean withEmail) throws Exception {
        // The id is sent as text, as the API shows ids.
        JSONObject user = new JSONObject().put("id", String.valueOf(userId)).put("name", ServiceDeskUtil.getInstance().getUserName(userId));
        if (withEmail) {
            user.put("email_id", ServiceDeskUtil.getInstance().getUserEMailID(userId));
        }
        return user;
    }

    /** The user whose telephone extension this is, with the SDUser and AaaUser rows. */
    public DataObject getUserDOForExtension(String extension) throws Exception {
        SelectQuery sq = new SelectQueryImpl(Table.getTable("SDUser"));
        // An inner join, so only users with both an SDUser row and an AaaUser row (SDUser.USERID =
        // AaaUser.USER_ID) come back.
        sq.addJoin(new Join("SDUser", "AaaUser", new String[]{"USERID"}, new String[]{"USER_ID"}, Join.INNER_JOIN));
        sq.addSelectColumn(Column.getColumn("SDUser", "*"));
        sq.addSelectColumn(Column.getColumn("AaaUser", "*"));
        sq.setCriteria(eq("SDUser", "EXTENSION", extension));
        // Every user sharing the extension ends up in the one DataObject, so callers must choose
        // among them.
        return DataAccess.get(sq);
    }

    public ArrayList getVipUserList() throws Exception {
        // Ids of SDUser rows whose ISVIPUSER is true, copied into a new list.
        return new ArrayList(DBUtilities.getInstance().getResultVector("SDUser", eq("SDUser", "ISVIPUSER", Boolean.TRUE), "USERID"));
    }

    /** Technicians with telephony switched on. */
    public HashSet gettelephonyEnabledTech() throws Exception {
        // A set of the SDUser ids whose ENABLETELEPHONY is true. Duplicates are dropped and order
        // is not kept.
        return new HashSet(DBUtilities.getInstance().getResultVector("SDUser", eq("SDUser", "ENABLETELEPHONY", Boolean.TRUE), "USERID"));
    }

    /** The technician the API names ({id} or {name} or {email_id}) if associated with the site; else null. */
    public Long validateAndGetTechIdForWorkOrderAPI(JSONObject technician, Long siteId) throws Exception {
        // Delegates to the general API technician check with its two trailing arguments left null.
        return HdUserAdminUtil.getInstance().validateAndGetTechIdForAPI(technician, siteId, null, null);
    }
}
