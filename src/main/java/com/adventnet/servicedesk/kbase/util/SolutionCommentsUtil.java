/*
 * Applies a status change and an optional comment to one solution. The status goes straight into
 * Solution.STATUSID, and the comment then becomes a new SolutionComments row. The two writes are
 * separate calls, so a failing comment insert leaves the new status in place.
 */
package com.adventnet.servicedesk.kbase.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

/**
 * Comments of solutions, added with a change of the solution's status.
 */
public class SolutionCommentsUtil {

    private static SolutionCommentsUtil solutionCommentsUtil = null;

    private SolutionCommentsUtil() {
    }

    public static synchronized SolutionCommentsUtil getInstance() {
        if (solutionCommentsUtil == null) {
            solutionCommentsUtil = new SolutionCommentsUtil();
        }
        return solutionCommentsUtil;
    }

    /** Sets the solution's status and records the comment (by the user named, or the system user). */
    public void updateSolutionCommentsandStatus(Long solutionId, Long statusId, String comment, String commentedBy, Boolean isPublic) throws Exception {
        // A null statusId leaves the status unchanged, so the method can also record a comment
        // alone.
        if (statusId != null) {
            DBUtilities.getInstance().updateColumnStatus("Solution", "STATUSID", statusId, new Criteria(Column.getColumn("Solution", "SOLUTIONID"), solutionId, QueryConstants.EQUAL));
        }
        // A null or empty comment adds no row, so a status-only call writes nothing to
        // SolutionComments.
        if (comment != null && !comment.isEmpty()) {
            DataObject commentDO = DataAccess.constructDataObject();
            Row row = new Row("SolutionComments");
            row.set("SOLUTIONID", solutionId);
            row.set("COMMENT", comment);
            Long commenter = ServiceDeskUtil.getInstance().getUserID(commentedBy);
            // An unknown or null commentedBy name falls back to the system user rather than
            // storing a null creator.
            row.set("CREATEDBY", commenter != null ? commenter : ServiceDeskUtil.getInstance().getSystemUser());
            // Stored as epoch milliseconds at the moment of the insert.
            row.set("CREATEDTIME", System.currentTimeMillis());
            row.set("ISPUBLIC", isPublic);
            commentDO.addRow(row);
            DataAccess.add(commentDO);
        }
    }
}
