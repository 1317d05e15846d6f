/*
 * Reads solution status and visibility from two tables: Solution carries STATUSID, while
 * SolutionInfo carries ISPUBLIC and DELETEDTIME, the trash marker. ApprovalStatusDefinition maps
 * status names to ids, so checks against "Approved" first look that id up and then compare.
 * getSolutionsSelectQuery joins the two tables. That gives a query on which SolutionUtil's
 * requester criteria, which name columns of both tables, can be set.
 */
package com.adventnet.servicedesk.kbase.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DBUtilities;

/**
 * Solutions' approval statuses (ApprovalStatusDefinition), whether a solution is trashed or public,
 * and the query of solutions.
 */
public class SolutionDetailsUtil {

    private static SolutionDetailsUtil solutionDetailsUtil = null;

    private SolutionDetailsUtil() {
    }

    public static synchronized SolutionDetailsUtil getInstance() {
        if (solutionDetailsUtil == null) {
            solutionDetailsUtil = new SolutionDetailsUtil();
        }
        return solutionDetailsUtil;
    }

    /**
     * Equality criterion shared by every lookup in this class.
     */
    private static Criteria eq(String table, String column, Object value) {
        return new Criteria(Column.getColumn(table, column), value, QueryConstants.EQUAL);
    }

    /** The status with the given name ("Approved", "Unapproved", ...). */
    public Long getSolutionStatusId(Object statusName) throws Exception {
        // Overloads are chosen by static type: a Long argument always binds to the solution-id
        // overload below, so pass a name as a String to reach this one. String.valueOf turns a
        // null name into the text "null".
        return DBUtilities.getInstance().getResultObject("ApprovalStatusDefinition", new Criteria(Column.getColumn("ApprovalStatusDefinition", "STATUSNAME"), String.valueOf(statusName), QueryConstants.EQUAL, false), "STATUSID");
    }

    /** The status of the solution with the given id. */
    public Long getSolutionStatusId(Long solutionId) throws Exception {
        // Null when the solution has no Solution row.
        return DBUtilities.getInstance().getResultObject("Solution", eq("Solution", "SOLUTIONID", solutionId), "STATUSID");
    }

    public String getSolutionStatusName(Long statusId) throws Exception {
        return DBUtilities.getInstance().getResultObject("ApprovalStatusDefinition", eq("ApprovalStatusDefinition", "STATUSID", statusId), "STATUSNAME");
    }

    /** Whether the solution is in the trash (SolutionInfo.DELETEDTIME set). */
    public Boolean isTrashedSolution(Long solutionId) throws Exception {
        Row info = DBUtilities.getInstance().getTheFirstRow("SolutionInfo", eq("SolutionInfo", "SOLUTIONID", solutionId));
        // A solution without a SolutionInfo row counts as not trashed.
        return info != null && info.get("DELETEDTIME") != null;
    }

    /** Whether the solution may be read without signing in: public and approved. */
    public Boolean isSolutionAuthorizedForNonLogin(Long solutionId) throws Exception {
        Row info = DBUtilities.getInstance().getTheFirstRow("SolutionInfo", eq("SolutionInfo", "SOLUTIONID", solutionId));
        Object status = DBUtilities.getInstance().getResultObject("Solution", eq("Solution", "SOLUTIONID", solutionId), "STATUSID");
        // Needs all of these: a SolutionInfo row, ISPUBLIC exactly TRUE, no DELETEDTIME, and a
        // status equal to the Approved id. If no "Approved" status is defined, the comparison with
        // null fails and no solution qualifies, unlike SolutionUtil.isUserPermittedTo, which then
        // skips the status test.
        return info != null && Boolean.TRUE.equals(info.get("ISPUBLIC")) && info.get("DELETEDTIME") == null
                && status != null && status.equals(getSolutionStatusId("Approved"));
    }

    /** Removes the solution's pending approvals. */
    public void deletePendingSolutionApprovers(Long solutionId) throws Exception {
        // Deletes only this solution's SApprovalDetails rows whose STATUSID is 2; its other
        // approval rows stay.
        DataAccess.delete(eq("SApprovalDetails", "SOLUTIONID", solutionId).and(eq("SApprovalDetails", "STATUSID", 2L)));
    }

    /** A query for solutions with their details. */
    public SelectQuery getSolutionsSelectQuery() throws Exception {
        SelectQuery query = new SelectQueryImpl(Table.getTable("Solution"));
        query.addSelectColumn(Column.getColumn("Solution", "*"));
        // A left join keeps solutions that have no SolutionInfo row, with those columns null;
        // requester criteria on SolutionInfo columns then leave such rows out.
        query.addJoin(new Join("Solution", "SolutionInfo", new String[]{"SOLUTIONID"}, new String[]{"SOLUTIONID"}, Join.LEFT_JOIN));
        query.addSelectColumn(Column.getColumn("SolutionInfo", "*"));
        return query;
    }
}
