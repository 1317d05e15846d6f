/*
 * Answers two questions from the database through DBUtilities: which technician holds a request
 * open for editing, read from WorkOrderStates, and whether a user has a sign-in entry in AaaLogin.
 * isEditor combines getEditorId with the signed-in user id from ServiceDeskUtil.
 */
package com.adventnet.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.Row;

/**
 * Permission checks of the helpdesk: who is editing a request, and whether a user can sign in.
 */
public class HdSDAuthorizationUtil extends SDAuthorizationUtil {

    private static HdSDAuthorizationUtil hdSDAuthorizationUtil = null;

    public HdSDAuthorizationUtil() {
    }

    public static synchronized HdSDAuthorizationUtil getInstance() {
        if (hdSDAuthorizationUtil == null) {
            hdSDAuthorizationUtil = new HdSDAuthorizationUtil();
        }
        return hdSDAuthorizationUtil;
    }

    /** The technician editing the request now (WorkOrderStates.EDITORID), or null. */
    public Long getEditorId(Long workOrderId) throws Exception {
        return DBUtilities.getInstance().getResultObject("WorkOrderStates", new Criteria(Column.getColumn("WorkOrderStates", "WORKORDERID"), workOrderId, QueryConstants.EQUAL), "EDITORID");
    }

    /** Whether the signed-in user is the one editing the request (or nobody is). */
    public boolean isEditor(Long workOrderId) throws Exception {
        Long editor = getEditorId(workOrderId);
        // A null editor means nobody is editing, so every user counts as the editor then.
        // Long.equals compares values, not object identity.
        return editor == null || editor.equals(ServiceDeskUtil.getInstance().getUserId());
    }

    /** The user's login row (AaaLogin), or null when the user cannot sign in. */
    public Row hasLogin(Long userId) throws Exception {
        // The caller gets the row itself and must test it against null to get a yes or no.
        return DBUtilities.getInstance().getTheFirstRow("AaaLogin", new Criteria(Column.getColumn("AaaLogin", "USER_ID"), userId, QueryConstants.EQUAL));
    }
}
