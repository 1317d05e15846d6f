/*
 * Base for telephony event handlers: backends report calls through the final SIP-based and
 * number-based entry points here. These resolve extensions and call ids, then hand off to the
 * abstract hooks a subclass implements. The static callerMap holds the live Call for each call id;
 * the implementation fills it on incoming calls and hang-up here removes from it. Hang-up and
 * pick-up take their call id from TelephonyListenerImpl's caller-number map, so they only find a
 * call after an incoming call registered that caller number; otherwise the id is 0. Both push a
 * websocket message to the receiving extension's technician before the subclass hook runs.
 */
package com.calvodex.servicedesk.telephony;

import com.calvodex.servicedesk.notification.realtimenotification.websocket.Message;
import com.calvodex.servicedesk.notification.realtimenotification.websocket.NotificationServlet;
import com.calvodex.servicedesk.telephony.util.TelephonyUtil;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.telephony.TerminalConnection;

import org.json.JSONObject;

public abstract class TelephonyListener {

    /**
     * Maps a call id to its Call. The keys are the call-history ids the implementation assigns,
     * which are also what getCallId returns. Hashtable synchronizes each single put and remove.
     */
    public static Hashtable<Long, Call> callerMap = new Hashtable<Long, Call>();
    private static Logger logger = Logger.getLogger(TelephonyListener.class.getName());

    public abstract void incomingCall(String callerNumber, String callerName, String receiverNumber, long callId, TerminalConnection terminalconnection);

    public abstract void callHungUp(long callId, String callerNum, String receiverNum);

    public abstract void callPickedUp(String callerNum, String receiverNum, long callId);

    public abstract Hashtable callerNumToCallIdMap();

    /**
     * No call id is known on this path, so 0 is passed. The implementation keys its state by the
     * call-history id it creates, not by this value.
     */
    public final void incomingCall(String callerNumber, String callerSIPUser, String calledSIPUser) {
        long callId = 0;
        incomingCall(callerNumber, callerSIPUser, calledSIPUser, callId, null);
    }

    /**
     * Same as the three-argument form, but it passes the terminal connection on so the stored Call
     * can later be answered or disconnected through it.
     */
    public final void incomingCall(String callerNumber, String callerSIPUser, String calledSIPUser, TerminalConnection terminalConnection) {
        long callId = 0;
        incomingCall(callerNumber, callerSIPUser, calledSIPUser, callId, terminalConnection);
    }

    /**
     * Entry point for SIP-based backends. The receiver SIP user is mapped to an extension, and the
     * caller SIP string is used as both caller number and caller name, with call id 0.
     */
    public final void incomingCall(String callerSIP, String receiverSIP) {

        logger.log(Level.FINE, "callerSIP :{0} receiverSIP: {1}", new Object[]{callerSIP, receiverSIP});
        try {
            String receiverNumber = null;
            Long caller = 0L;
            try {
                // A NullPointerException here is taken to mean the receiver SIP user has no
                // extension, so the event is dropped.
                receiverNumber = TelephonyUtil.getInstance().getExtForSIP(receiverSIP);
            } catch (NullPointerException e) {
                logger.log(Level.INFO, "shh!! The call is not for our user");
                return;
            }

            // A caller string that is not numeric is recorded as -1 instead of failing the event.
            try {
                caller = Long.parseLong(callerSIP);
            } catch (NumberFormatException e) {
                logger.log(Level.FINE, "Received callerSIP alone");//No i18n
                caller = -1L;
            }
            // Goes through the three-argument overload, so the Call stored for this event is built
            // without a terminal connection.
            incomingCall(callerSIP, callerSIP, receiverNumber);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final void callHungUp(String callerSIP, String receiverSIP) {

        try {
            Long caller = null;
            try {
                caller = Long.parseLong(callerSIP);

            } catch (NumberFormatException e) {
                logger.log(Level.INFO, "Received callerSIP alone");//No i18n
                caller = -1L;
            }
            String receiverNumber = TelephonyUtil.getInstance().getExtForSIP(receiverSIP);
            // Returns 0 when no incoming call registered this caller number; the map removal below
            // is then keyed by 0.
            long callId = TelephonyListenerImpl.getInstance().getCallId(callerSIP);
            callerMap.remove(callId);
            logger.log(Level.FINE, "The map after hungup is: {0}", callerMap);
            // Sent before the subclass hook because the implementation's callHungUp drops the
            // technician's CallerDetails, which this message is built from. Reversing the order
            // would leave the message without caller data.
            sendPickUpOrHungUpMessageToTech(callId, receiverNumber, "hangup-call");

            callHungUp(callId, callerSIP, receiverNumber);
        } catch (NullPointerException e) {
            logger.log(Level.FINE, "NullPointerException in getExtForSip... Reason: we tried to get ext for a non-existant SIP");//No i18n
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final void callPickedUp(String callerNum, String receiverNum) {
        // Looks up the caller's call-history id, which is 0 if no incoming call was registered for
        // this number.
        long callID = TelephonyListenerImpl.getInstance().getCallId(callerNum);
        sendPickUpOrHungUpMessageToTech(callID, receiverNum, "ongoing-call");
        callPickedUp(callerNum, receiverNum, callID);
    }

    /**
     * Resolves the technician from the receiving extension and sends them the caller JSON of their
     * current incoming-call details, tagged with type. An extension with no technician sends
     * nothing. A null receiverNumber or missing CallerDetails throws inside the try, and that
     * exception is printed here, so callers never see it.
     */
    private void sendPickUpOrHungUpMessageToTech(Long callId, String receiverNumber, String type) {
        try {
            HashMap extToTech = TelephonyUtil.getInstance().getExtensiontoTechIdMap();
            if (extToTech != null) {
                Long techId = (Long) extToTech.get(receiverNumber.toString());
                if (techId != null) {
                    JSONObject callerObj = TelephonyListenerImpl.getInstance().getCallDetails(techId).getCallerJSON(techId);
                    Message callerMesg = new Message(callerObj.toString(), 5000l, "", "TelephonyNotifications", type, "");
                    NotificationServlet.sendUserMessage(techId.toString(), callerMesg);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
