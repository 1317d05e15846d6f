/*
 * Shared helpers for helpdesk administration screens: one puts the list view name on the request
 * for the list page, and the other moves requests off a status being removed.
 */
package com.adventnet.servicedesk.admin.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import javax.servlet.http.HttpServletRequest;

/**
 * Helpdesk administration helpers: list views on the request, and statuses that go away.
 */
public class HdAdminUtil {

    private static HdAdminUtil hdAdminUtil = null;

    private HdAdminUtil() {
    }

    public static synchronized HdAdminUtil getInstance() {
        if (hdAdminUtil == null) {
            hdAdminUtil = new HdAdminUtil();
        }
        return hdAdminUtil;
    }

    /** Puts the list view's name on the request for the list screen. */
    public void setCVToRequest(String viewName, HttpServletRequest request) {
        request.setAttribute("viewName", viewName);
    }

    /** Requests in the deleted status go back to Open. */
    public void updateDefaultStatusForDeletedStatus(Long statusId) throws Exception {
        // Open's id is looked up by name on each call; when no Open status exists, or the removed
        // status is Open itself, nothing is updated. Example: removing status 7 while Open is 1
        // rewrites every WorkOrderStates row with STATUSID 7 to 1.
        Long open = ServiceDeskUtil.getInstance().getStatusID("Open");
        if (open != null && !open.equals(statusId)) {
            DBUtilities.getInstance().updateColumnStatus("WorkOrderStates", "STATUSID", open, new Criteria(Column.getColumn("WorkOrderStates", "STATUSID"), statusId, QueryConstants.EQUAL));
        }
    }
}
