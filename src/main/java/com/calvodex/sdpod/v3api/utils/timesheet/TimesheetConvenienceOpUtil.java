/*
 * Each status operation loads the timesheet DataObject for the call's entity id, then checks two
 * things: that the caller is the row's technician or approver, and that the current status is one
 * the operation allows. changeStatus then writes the new STATUSID, stores the DataObject, and adds
 * a history row that carries the old status, the new status and the input's comments. Every
 * operation answers with the timesheet as re-read through the entity's handler. All checks run
 * before any write, so a refused call changes nothing. Refresh skips the user check and
 * recalculates time cards instead of changing the status.
 */
package com.calvodex.sdpod.v3api.utils.timesheet;

import org.json.JSONObject;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.handlerimpl.DefaultEntityHandler;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.servicedesk.utils.TimesheetUtil;

/**
 * The custom operations of a timesheet: the technician submits or recalls it, the approver
 * approves or rejects it (with a comment), and refresh recomputes its time cards. Each status
 * change is written to the timesheet's approval history.
 */
public class TimesheetConvenienceOpUtil
{
    private static final TimesheetConvenienceOpUtil INSTANCE = new TimesheetConvenienceOpUtil();

    public static TimesheetConvenienceOpUtil getInstance()
    {
        return INSTANCE;
    }

    public APIResult submitTimesheet(APIRequest apiRequest) throws Exception
    {
        DataObject dob = getTimesheet(apiRequest);
        Row row = dob.getFirstRow("Timesheet");
        // Only the timesheet's own technician may submit. The allowed statuses let a recalled or
        // rejected sheet be submitted again.
        checkUser(row, "TECHNICIANID", apiRequest);
        checkStatus(row, TimesheetUtil.UNSUBMITTED, TimesheetUtil.RECALLED, TimesheetUtil.REJECTED);
        JSONObject input = getInput(apiRequest);
        JSONObject approver = input.optJSONObject("approver");
        // An approver id in the input replaces the stored one. Without it the row must already
        // carry an approver, or the call fails with 4012.
        if (approver != null && approver.has("id")) {
            // The id is parsed from its string form, so both a number and a numeric string are
            // accepted.
            row.set("APPROVERID", Long.valueOf(approver.get("id").toString()));
        }
        if (row.get("APPROVERID") == null) {
            throw new SDPAPIException(4012, "approver");
        }
        // The comments default to null when absent, and that null is passed on to the history row.
        return changeStatus(apiRequest, dob, row, TimesheetUtil.SUBMITTED, input.optString("comments", null));
    }

    public APIResult recallTimesheet(APIRequest apiRequest) throws Exception
    {
        DataObject dob = getTimesheet(apiRequest);
        Row row = dob.getFirstRow("Timesheet");
        checkUser(row, "TECHNICIANID", apiRequest);
        // Recall is allowed only from SUBMITTED; recalling an approved or rejected sheet fails
        // with 4001.
        checkStatus(row, TimesheetUtil.SUBMITTED);
        return changeStatus(apiRequest, dob, row, TimesheetUtil.RECALLED, getInput(apiRequest).optString("comments", null));
    }

    public APIResult approveTimesheet(APIRequest apiRequest) throws Exception
    {
        DataObject dob = getTimesheet(apiRequest);
        Row row = dob.getFirstRow("Timesheet");
        // Approve and reject are limited to the user in APPROVERID, which a submit may have just
        // set from its input.
        checkUser(row, "APPROVERID", apiRequest);
        checkStatus(row, TimesheetUtil.SUBMITTED);
        return changeStatus(apiRequest, dob, row, TimesheetUtil.APPROVED, getInput(apiRequest).optString("comments", null));
    }

    public APIResult rejectTimesheet(APIRequest apiRequest) throws Exception
    {
        DataObject dob = getTimesheet(apiRequest);
        Row row = dob.getFirstRow("Timesheet");
        checkUser(row, "APPROVERID", apiRequest);
        checkStatus(row, TimesheetUtil.SUBMITTED);
        return changeStatus(apiRequest, dob, row, TimesheetUtil.REJECTED, getInput(apiRequest).optString("comments", null));
    }

    /** Recomputes the time cards of the timesheet's period (only while it is not submitted). */
    public APIResult refreshTimesheet(APIRequest apiRequest) throws Exception
    {
        DataObject dob = getTimesheet(apiRequest);
        Row row = dob.getFirstRow("Timesheet");
        // Unlike the status-changing operations, refresh makes no user check and leaves the status
        // as it is.
        checkStatus(row, TimesheetUtil.UNSUBMITTED, TimesheetUtil.RECALLED, TimesheetUtil.REJECTED);
        TimesheetUtil.getInstance().recalculateTimesheet(Long.valueOf(row.get("ID").toString()));
        return result(apiRequest);
    }

    private DataObject getTimesheet(APIRequest apiRequest) throws Exception
    {
        // A missing path id and an id with no Timesheet row both give the same 4007 on "id".
        if (apiRequest.entityId == null) {
            throw new SDPAPIException(4007, "id");
        }
        DataObject dob = TimesheetUtil.getInstance().getTimeSheetDO(apiRequest.entityId);
        if (dob == null || dob.getFirstRow("Timesheet") == null) {
            throw new SDPAPIException(4007, "id");
        }
        return dob;
    }

    private static JSONObject getInput(APIRequest apiRequest)
    {
        // The fields may be wrapped in a "timesheet" object or sent at the top level. No input
        // yields an empty object, so the optString calls return their defaults.
        JSONObject in = apiRequest.inputData == null ? null : apiRequest.inputData.getInputJSON();
        if (in == null) {
            return new JSONObject();
        }
        JSONObject inner = in.optJSONObject("timesheet");
        return inner != null ? inner : in;
    }

    private static void checkUser(Row row, String column, APIRequest apiRequest) throws Exception
    {
        // A request policy that skips authorization bypasses the owner check entirely.
        if (Boolean.TRUE.equals(apiRequest.requestPolicy.skipAuthorization)) {
            return;
        }
        Object user = row.get(column);
        // The comparison uses string forms, so a stored 42 matches user id 42. An empty column
        // always refuses with 4002.
        if (user == null || !user.toString().equals(String.valueOf(apiRequest.userId))) {
            throw new SDPAPIException("sdp.api.unauthorized", 4002);
        }
    }

    private static void checkStatus(Row row, Long... allowed) throws SDPAPIException
    {
        Object status = row.get("STATUSID");
        for (Long s : allowed) {
            // A null STATUSID matches no allowed value and so always fails with 4001. Statuses are
            // compared as Longs parsed from their string form.
            if (status != null && s.equals(Long.valueOf(status.toString()))) {
                return;
            }
        }
        throw new SDPAPIException(4001, "status");
    }

    private APIResult changeStatus(APIRequest apiRequest, DataObject dob, Row row, Long newStatus, String comment) throws Exception
    {
        Long id = Long.valueOf(row.get("ID").toString());
        // The old status is read before the set below, so the history row records the move, for
        // example SUBMITTED to APPROVED.
        Long oldStatus = row.get("STATUSID") == null ? null : Long.valueOf(row.get("STATUSID").toString());
        row.set("STATUSID", newStatus);
        // updateRow marks the changed row in the DataObject before ResourcesUtil stores it.
        dob.updateRow(row);
        ResourcesUtil.getInstance().update(dob);
        // The history is built in a separate new DataObject, so it is added as new rows rather
        // than as an update to the timesheet.
        DataObject hist = new WritableDataObject();
        TimesheetUtil.getInstance().addTimeSheetHistory(hist, id, oldStatus, newStatus, comment);
        ResourcesUtil.getInstance().add(hist);
        return result(apiRequest);
    }

    private APIResult result(APIRequest apiRequest) throws Exception
    {
        // The response is named after the call's entity and carries its data as read after the
        // change.
        EntityOrRelationshipResponse er = new EntityOrRelationshipResponse(apiRequest.entity.getName());
        DefaultEntityHandler h = (DefaultEntityHandler) apiRequest.entity.getHandlerInstance();
        er.setData(h.get(apiRequest.entityId));
        er.addMessages(new EntityMessages(apiRequest.entityId));
        return new APIResult(er);
    }
}
