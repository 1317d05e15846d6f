/*
 * Singleton that turns incoming-call events into call-history rows, per-technician caller details
 * and websocket notifications. incomingCall keys everything by the call-history id returned from
 * TelephonyUtil.addCallHistory and links it four ways: technician to CallerDetails, id to
 * technician, caller number to id, and id to Call in the shared callerMap. pickUpCall and
 * hangUpCall act on a stored call only for the logged-in technician who owns it. callPickedUp and
 * callHungUp write history and update callInProgress, and removeCallDetails unwinds the maps while
 * keeping details that belong to a newer call for the same technician.
 */
package com.calvodex.servicedesk.telephony;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.setup.util.UserAdminUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.notification.realtimenotification.websocket.Message;
import com.calvodex.servicedesk.notification.realtimenotification.websocket.NotificationServlet;
import com.calvodex.servicedesk.telephony.util.TelephonyUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.telephony.TerminalConnection;

import org.json.JSONObject;

public class TelephonyListenerImpl extends TelephonyListener {

    /**
     * Holds one entry per technician, so a new incoming call for the same technician replaces the
     * previous caller's details.
     */
    private Hashtable<Long, CallerDetails> incomingCalls = new Hashtable<Long, CallerDetails>();
    private Hashtable<Long, CallerDetails> outgoingCalls = new Hashtable<Long, CallerDetails>();
    /**
     * Maps a call-history id to the technician who received it; used for the ownership checks and
     * to find which details to remove.
     */
    private Hashtable<Long, Long> callToTech = new Hashtable<Long, Long>();

    private static TelephonyListenerImpl instance = null;
    private static Logger logger = Logger.getLogger(TelephonyListenerImpl.class.getName());

    /**
     * A list rather than a set: an id may appear more than once and each removal drops one
     * occurrence, so membership works as a count (see callHungUp).
     */
    private ArrayList<Long> callInProgress = new ArrayList<Long>();
    /**
     * Maps a caller number to its latest call-history id; a newer call from the same number
     * overwrites it.
     */
    private Hashtable<String, Long> callerNumToCallId = new Hashtable<String, Long>();

    /**
     * Lazily creates the single instance on first call.
     */
    public static TelephonyListenerImpl getInstance() {
        if (instance == null) {
            instance = new TelephonyListenerImpl();
        }
        return instance;
    }

    private TelephonyListenerImpl() {

    }

    @Override
    public void incomingCall(String callerNum, String callerName, String receiverNum, long callId, TerminalConnection terminalconnection) {
        CallerDetails callerDetails = null;
        Long requesterId = -1l;
        Long techId = null;
        String callerNumberStr;
        try {
            callerNumberStr = callerName;
        } catch (Exception e) {
            callerNumberStr = callerNum.toString();
        }
        try {
            // Looks the caller up as a user by extension. When found, the user's first name
            // replaces the passed caller name and USER_ID becomes the requester; otherwise
            // requesterId stays -1.
            DataObject requesterDO = UserAdminUtil.getInstance().getUserDOForExtension(callerNum);
            if (requesterDO.containsTable("AaaUser")) {
                Row aaaUserRow = requesterDO.getRow("AaaUser");
                requesterId = (Long) aaaUserRow.get("USER_ID");
                callerName = aaaUserRow.get("FIRST_NAME").toString();
            }
        } catch (Exception ee) {
            logger.log(Level.INFO, "Exception while getting requesterDO: ", ee.getMessage());
        }
        HashMap extToTech = null;
        try {
            extToTech = TelephonyUtil.getInstance().getExtensiontoTechIdMap();
            logger.log(Level.FINE, "{0} receiverNumber:{1}", new Object[]{extToTech.toString(), receiverNum});
        } catch (Exception ee) {
            logger.log(Level.INFO, "Exception while getting technicianDO: " + ee.getMessage());
        }
        // A missing extension map is logged and skipped; a receiver with no technician falls
        // through without saving anything.
        if (extToTech != null) {
            techId = (Long) extToTech.get(receiverNum.toString());
            logger.log(Level.FINE, "Incoming call:::: CallerNumber:{0}\tReceiverNumber tech:{1}", new Object[]{callerNum, receiverNum});

            //Save Call details..
            if (techId != null) {
                try {

                    ServiceDeskUtil.getInstance().populateSystemLog("Admin", "Telephony Integration", "Incoming call from " + callerNum + " to " + receiverNum, " ", 2, 0);
                    // The passed callId (0 from the overloads) is stored as text in the history
                    // row. The row's own ID is what keys all in-memory state below.
                    String callID = Long.toString(callId);

                    DataObject data = TelephonyUtil.getInstance().addCallHistory(callerNum, receiverNum, "incoming", "ringing", callID, requesterId, techId);
                    Iterator iterate = data.getRows("Call_History");
                    Row r = (Row) iterate.next();
                    // Takes the ID of the first Call_History row in the returned DataObject. This
                    // is the call id used everywhere else, including in getCallId.
                    Long callHistoryId = r.getLong("ID");

                    callerDetails = new CallerDetails(callerNum, requesterId, callerName, callHistoryId, callerNumberStr);
                    incomingCalls.put(techId, callerDetails);
                    callToTech.put(callHistoryId, techId);
                    callerNumToCallId.put(callerNum, callHistoryId);
                    Call call;
                    if (terminalconnection != null) {
                        call = new Call(callerNum, receiverNum, terminalconnection);
                    } else {
                        call = new Call(callerNum, receiverNum);
                    }
                    // Keyed by the history id so that pickUpCall, hangUpCall and the base class's
                    // hang-up removal all find the same Call.
                    TelephonyListener.callerMap.put(callHistoryId, call);

                    JSONObject callerObj = callerDetails.getCallerJSON(techId);
                    Message callerMesg = new Message(callerObj.toString(), 5000l, "", "TelephonyNotifications", "new-call", "");

                    NotificationServlet.sendUserMessage(techId.toString(), callerMesg);

                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        } else {
            logger.log(Level.FINE, "techId for {0} does not exist", receiverNum);
        }

        logger.log(Level.FINE, "entered eventId:{0} for techId:{1}", new Object[]{callId, techId});
    }

    public CallerDetails getCallDetails(Long techId) {
        return incomingCalls.get(techId);
    }

    /**
     * Throws if the extension has no technician, because get returns null before toString is
     * called.
     */
    public CallerDetails getCallDetails(String extension) throws Exception {

        Long techID = Long.parseLong(TelephonyUtil.getInstance().getExtensiontoTechIdMap().get(extension).toString());
        return incomingCalls.get(techID);
    }

    /**
     * Unwinds the state for one call-history id and returns the removed details, or null when
     * there are none or they belong to another live call. Example: technician 7 receives call 100
     * from 201, then call 101 from 201. incomingCalls[7] now holds 101's details and 201 maps to
     * 101. Removing 100 finds otherCallId 101, still owned by 7, so the entry is kept and null is
     * returned. Removing 101 afterwards clears it.
     */
    public CallerDetails removeCallDetails(long callId) {
        CallerDetails callerDetails = null;
        Long techId = callToTech.remove(callId);
        if (techId != null) {
            logger.log(Level.FINE, "removing caller details for techId:{0} callId:{1}", new Object[]{techId, callId});
            callerDetails = incomingCalls.get(techId);
            if (callerDetails != null) {
                // The entry may already belong to a later call still active for this tech.
                Long otherCallId = callerNumToCallId.get(callerDetails.getCallerNumber());
                // otherCallId is a Long compared with a long, so the comparison is numeric after
                // unboxing.
                if (otherCallId != null && otherCallId != callId && techId.equals(callToTech.get(otherCallId))) {
                    callerDetails = null;
                } else {
                    incomingCalls.remove(techId);
                }
            }
            // callId boxes to Long here, so this removes one matching element rather than an
            // index.
            callInProgress.remove(callId);
            if (callerDetails != null) {
                // The two-argument remove deletes only if the number still maps to this id,
                // leaving a newer call's mapping alone.
                callerNumToCallId.remove(callerDetails.getCallerNumber(), callId);
            }
            if (callerDetails == null) {
                logger.log(Level.FINE, "no caller details exists for techId:" + techId);
            }
        } else {
            logger.log(Level.FINE, "techId entry for callId:{0} doesn't exist", callId);
        }
        return callerDetails;

    }

    /**
     * Answers the call only if the current user is the technician it was routed to; otherwise it
     * throws a plain Exception with no message. Relies on the stored Call holding a terminal
     * connection.
     */
    public void pickUpCall(Long callID) throws Exception {
        Long userID = ServiceDeskUtil.getInstance().getUserId();
        Long callUserID = callToTech.get(callID);

        if (userID.equals(callUserID)) {
            Call call = TelephonyListener.callerMap.get(callID);
            TerminalConnection terminalConn = call.getTerminalConnection();
            terminalConn.answer();
        } else {
            throw new Exception();
        }
    }

    /**
     * Uses the same ownership check as pickUpCall, then disconnects the connection behind the
     * stored terminal connection.
     */
    public void hangUpCall(Long callID) throws Exception {
        Long userID = ServiceDeskUtil.getInstance().getUserId();
        Long callUserID = callToTech.get(callID);

        if (userID.equals(callUserID)) {
            Call call = TelephonyListener.callerMap.get(callID);
            TerminalConnection terminalConn = call.getTerminalConnection();
            terminalConn.getConnection().disconnect();
        } else {
            throw new Exception();
        }
    }

    @Override
    public void callHungUp(long callId, String callerNum, String receiverNum) {

        logger.log(Level.FINE, "inside callHungUp");
        try {
            TelephonyUtil.getInstance().addHangUpCallHistory(callerNum, receiverNum, "incoming", Long.toString(callId));
            callInProgress.add(callId);
            CallerDetails callerDetails = removeCallDetails(callId);
            if (isCallInProgress(callId)) {
                if (callerDetails != null) {
                    updateMissedCallDetails(callerDetails);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public boolean isCallInProgress(long callId) {
        return callInProgress.contains(callId);
    }

    private void updateMissedCallDetails(CallerDetails callerDetails) {

        // Only logs the caller details.
        logger.log(Level.FINE, "Call missed from {0}", callerDetails);
    }

    @Override
    public void callPickedUp(String callerNum, String receiverNum, long callId) {
        try {
            TelephonyUtil.getInstance().addPickUpCallHistory(callerNum, receiverNum, "incoming", "active", Long.toString(callId));
            // This entry is what makes isCallInProgress true after a later hang-up.
            callInProgress.add(callId);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public Hashtable callerNumToCallIdMap() {
        // Returns the live map itself, so changes made through it affect getCallId and
        // removeCallDetails.
        return callerNumToCallId;
    }

    public long getCallId(String callerNumber) {
        // Returns 0 when the number has no registered incoming call.
        return callerNumToCallId.getOrDefault(callerNumber, 0l);
    }
}
