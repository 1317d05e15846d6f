/*
 * Reads problem records for other services: a problem's stored row, the people its notifications
 * go to, and whether a user holds a problem permission. A single shared instance comes from
 * getInstance. Every lookup takes the problem or user id as a decimal string and parses it with
 * Long.valueOf, so a non-numeric id throws NumberFormatException before any query runs.
 */
package com.adventnet.servicedesk.problem;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.util.HashMap;

/**
 * Problems: their rows, who is told of their notifications, and permission checks.
 */
public class ProblemManagementUtil {

    private static ProblemManagementUtil problemManagementUtil = null;

    private ProblemManagementUtil() {
    }

    /**
     * Lazily creates the one instance, and is synchronized so that two first callers cannot each
     * build one.
     */
    public static synchronized ProblemManagementUtil getInstance() {
        if (problemManagementUtil == null) {
            problemManagementUtil = new ProblemManagementUtil();
        }
        return problemManagementUtil;
    }

    private static Criteria eq(String table, String column, Object value) {
        return new Criteria(Column.getColumn(table, column), value, QueryConstants.EQUAL);
    }

    public DataObject getProblemDO(String problemId) throws Exception {
        return DataAccess.get("Problem", eq("Problem", "PROBLEMID", Long.valueOf(problemId)));
    }

    /** Who is told of the problem's notification: {technician, requesters (of the linked requests)}. */
    public HashMap getProbNotification(String notifyType, String problemId) throws Exception {
        HashMap notify = new HashMap();
        Long id = Long.valueOf(problemId);
        // technician holds the problem's OWNERID, requests holds the WORKORDERID of every
        // ProblemToIncidentMapping row for the problem, and type echoes notifyType unchanged.
        notify.put("technician", DBUtilities.getInstance().getResultObject("Problem", eq("Problem", "PROBLEMID", id), "OWNERID"));
        notify.put("requests", DBUtilities.getInstance().getResultVector("ProblemToIncidentMapping", eq("ProblemToIncidentMapping", "PROBLEMID", id), "WORKORDERID"));
        notify.put("type", notifyType);
        return notify;
    }

    /** Whether the user holds the permission for problems: "view" (ViewProblems), "edit" (ModifyProblems), else the role so named. */
    public Boolean isUserHasSpecificPermission(String problemId, String userId, String permission) throws Exception {
        // Maps the two short names to role names, so "edit" becomes ModifyProblems, while
        // "ViewProblems" or any other string is checked as a role of that exact name.
        String role = "view".equals(permission) ? "ViewProblems" : "edit".equals(permission) ? "ModifyProblems" : permission;
        return ServiceDeskUtil.getInstance().isUserContainsRole(role, Long.valueOf(userId));
    }
}
