/*
 * Singleton front for the configured telephony backend, chosen by serviceName: "Asterisk" and
 * "Avaya" go through their server classes, and "Custom" runs an executor script. registerService
 * or setServiceName must run before the other methods, since each one branches on the stored name.
 * Outgoing calls enter through makeCall, which either queues a job and answers "waiting" or dials
 * at once via handleOutgoingCall. handleOutgoingCall records call history, then either returns a
 * status or, when run from the executor, pushes the outcome to the user over the websocket.
 */
package com.calvodex.servicedesk.telephony;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.setup.util.UserAdminUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.jobscheduler.JobExecutorEnum;
import com.calvodex.jobscheduler.JobInput;
import com.calvodex.jobscheduler.JobInputObjectStore;
import com.calvodex.jobscheduler.JobQueue;
import com.calvodex.jobscheduler.JobScheduler;
import com.calvodex.sdpod.v3api.integrations.IntegrationUtil;
import com.calvodex.servicedesk.actionplugin.SDPScriptExecutor;
import com.calvodex.servicedesk.actionplugin.executor.ExecutorData;
import com.calvodex.servicedesk.notification.realtimenotification.websocket.Message;
import com.calvodex.servicedesk.notification.realtimenotification.websocket.NotificationServlet;
import com.calvodex.servicedesk.telephony.util.AsteriskChangeListener;
import com.calvodex.servicedesk.telephony.util.AvayaCallServer;
import com.calvodex.servicedesk.telephony.util.TelephonyUtil;
import com.calvodex.servicedesk.utils.CommonUtil;

import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class TelephonyServer {

    private static Logger logger = Logger.getLogger(TelephonyServer.class.getName());
    private static TelephonyServer telephony = null;
    private String serviceName = null;

    /**
     * The name is stored before connecting, so it stays set even if connecting fails. "Custom"
     * makes no connection, and any name other than "Asterisk" or "Custom" goes to the Avaya login.
     * Failures are rethrown wrapped with the original message.
     */
    public void registerService(String serviceName, String tLink, String hostName, String userName, String password, int port, TelephonyListener telephonyListener) throws Exception {
        //call Avaya or Asterisk here...
        this.serviceName = serviceName;
        try {
            if (!isCustom()) {
                // A null or empty password is taken from the Telephony integration's
                // "connectionDetails" action, read at request_configs.auth_details.password.
                if (password == null || password.isEmpty()) {
                    JSONObject action = IntegrationUtil.getInstance().getActionFromIntegrationServicesDetails("Telephony", "connectionDetails");
                    Long actionID = action.getJSONObject("action").getLong("id");
                    JSONObject actionDetails = IntegrationUtil.getInstance().getFullActionDetails(actionID);
                    JSONObject reqConfig = actionDetails.getJSONObject("request_configs");
                    password = reqConfig.getJSONObject("auth_details").getString("password");
                }
                if (isAsterisk()) {
                    AsteriskChangeListener.getInstance().registerService(hostName, userName, password, port, telephonyListener);
                } else {
                    AvayaCallServer.getInstance().login(tLink, hostName, userName, password, port, telephonyListener);
                }
            }

        } catch (Exception e) {
            logger.log(Level.INFO, "Exception while registering service: registerService(String serviceName, String tLink, String hostName, String userName, String password, int port, TelephonyListener telephonyListener) {0}", this.toString());//No I18N
            throw new Exception(e.getMessage(), e);
        }

    }

    /**
     * Avaya shuts down only when its library is reported present. The name is cleared whenever
     * neither branch throws.
     */
    public void deRegisterService() throws Exception {
        if (isAsterisk()) {
            AsteriskChangeListener.getInstance().destroy();
        } else if (isAvaya() && (IntegrationUtil.getInstance().isAvayaJarPresent())) {
            AvayaCallServer.getInstance().shutdown();
        }
        this.serviceName = null;
    }

    /**
     * Only Avaya tracks extensions individually; for other backends this does nothing.
     */
    public void registerExtension(String extension) throws Exception {
        if (isAvaya()) {
            AvayaCallServer.getInstance().addTerminalListener(extension);
        }
    }

    public void deRegisterExtension(String extension) throws Exception {
        if (isAvaya()) {
            AvayaCallServer.getInstance().removeTerminalListener(extension);
        }
    }

    private boolean isAsterisk() {
        return "Asterisk".equals(serviceName);
    }

    public boolean isAvaya() {
        return "Avaya".equals(serviceName);
    }

    private boolean isCustom() {
        return "Custom".equals(serviceName);
    }

    public String getRegisterdServiceName() {
        return this.serviceName;
    }

    public static TelephonyServer getInstance() {
        if (telephony == null) {
            telephony = new TelephonyServer();
        }
        return telephony;
    }

    /**
     * Copies the call parameters, including the current serviceName, into a job input. While the
     * job scheduler runs, the call is queued as an external action job and "waiting" is returned;
     * this method does not report the call's outcome. Otherwise the call runs inline with
     * fromExecutor false and its status string is returned. Any exception yields "failure".
     */
    public String makeCall(String extNumber, String sipUser, String outGoingNum, Long userID) {
        try {
            logger.log(Level.FINE, "Initiating outgoing call from {0} to {1} through {2}", new Object[]{extNumber, outGoingNum, serviceName});
            ServiceDeskUtil.getInstance().populateSystemLog("Admin", "Telephony Integration", "Outgoing call from " + extNumber + " to " + outGoingNum, " ", 2, 0);
            JSONObject jobInputJson = new JSONObject();
            jobInputJson.put("EXECUTORTYPE", "external_integration");
            jobInputJson.put("service", "telephony");
            jobInputJson.put("telephonyService", serviceName);
            jobInputJson.put("extension", extNumber);
            jobInputJson.put("sipUser", sipUser);
            jobInputJson.put("outgoingNumber", outGoingNum);
            jobInputJson.put("userID", userID);
            if (JobScheduler.isJobSchedulerRunning()) {
                JobQueue.addOneTimeJobToQueue(new JobInput(jobInputJson), new JobInputObjectStore(), JobExecutorEnum.EXTERNAL_ACTION_JOB);
                return "waiting";
            }
            return handleOutgoingCall(jobInputJson, false);
        } catch (Exception ex) {
            return "failure";
        }
    }

    /**
     * Looks up the dialled number as a user extension to get the requester id, which is -1 if not
     * found. Dials through the backend named in callObject, not the current serviceName, and
     * writes a success or failed outgoing history row. With fromExecutor true, the outcome goes
     * out through notifyCallSuccess or notifyCallFailure and "failure" is always returned.
     * Otherwise "success" is returned only when the backend reports a placed call.
     */
    public String handleOutgoingCall(JSONObject callObject, Boolean fromExecutor) {
        String status = "failure";
        String callerNumber = callObject.optString("extension");
        String receiverNumber = callObject.optString("outgoingNumber");
        Long requesterId = -1l;
        String receiverName = null;
        try {
            DataObject requesterDO = UserAdminUtil.getInstance().getUserDOForExtension(receiverNumber);
            if (requesterDO.containsTable("AaaUser")) {
                Row aaaUserRow = requesterDO.getRow("AaaUser");
                requesterId = (Long) aaaUserRow.get("USER_ID");
                receiverName = aaaUserRow.get("FIRST_NAME").toString();
            }
        } catch (Exception ee) {
            logger.log(Level.INFO, "Exception while getting requesterDO: ", ee.getMessage());
        }
        try {
            boolean result = false;
            String telephonyService = callObject.optString("telephonyService");
            if ("Avaya".equals(telephonyService)) {
                // Avaya takes the number, the extension and a fixed label; Asterisk also needs the
                // SIP user.
                result = AvayaCallServer.getInstance().makeCall(callObject.optString("outgoingNumber"), callObject.optString("extension"), "SDPCall");
            } else if ("Asterisk".equals(telephonyService)) {
                result = AsteriskChangeListener.getInstance().makeaCall(callObject.optString("outgoingNumber"), callObject.optString("sipUser"), callObject.optString("extension"));
            } else if ("Custom".equals(telephonyService)) {
                result = getInstance().makeCustomCall(callObject.optString("extension"), callObject.optString("sipUser"), callObject.optString("outgoingNumber"));
            }
            // An unknown service name leaves result false, so it is recorded as a failed call.
            if (result) {
                TelephonyUtil.getInstance().addCallHistory(callerNumber, receiverNumber, "outgoing", "success", null, callObject.optLong("userID"), requesterId);
            } else {
                TelephonyUtil.getInstance().addCallHistory(callerNumber, receiverNumber, "outgoing", "failed", null, callObject.optLong("userID"), requesterId);
            }
            if (fromExecutor) {
                if (result) {
                    getInstance().notifyCallSuccess(callObject.optLong("userID"));
                } else {
                    getInstance().notifyCallFailure(callObject.optLong("userID"));
                }
            } else {
                if (result) {
                    status = "success";
                }
            }
        } catch (Exception e) {
            // A failure anywhere above, including the history write, notifies the executor's user
            // of failure; inline callers only get the "failure" status.
            if (fromExecutor) {
                getInstance().notifyCallFailure(callObject.optLong("userID"));
            }
        }
        return status;
    }

    public void notifyCallSuccess(Long userID) {
        // Sends {"status":"success"} as an "outgoing-call" notification; userID must be non-null
        // for toString.
        Message callerMesg = new Message(new JSONObject().put("status", "success").toString(), 5000l, "", "TelephonyNotifications", "outgoing-call", "");
        NotificationServlet.sendUserMessage(userID.toString(), callerMesg);
    }

    public void notifyCallFailure(Long userID) {
        Message callerMesg = new Message(new JSONObject().put("status", "failure").toString(), 5000l, "", "TelephonyNotifications", "outgoing-call", "");
        NotificationServlet.sendUserMessage(userID.toString(), callerMesg);
    }

    public String makeCall(Long userID, String outGoingNum) throws Exception {
        // Resolves the technician's extension and SIP user; missing entries are passed on as null.
        HashMap<String, String> telephonyDetails = TelephonyUtil.getInstance().getTelephonyDetailsForTechId(userID);
        return makeCall(telephonyDetails.getOrDefault("extNumber", null), telephonyDetails.getOrDefault("sipUser", null), outGoingNum, userID);
    }

    /**
     * Runs the configured custom script with the arguments [extension, sipUser, outgoingNumber]. A
     * missing script raises an integration alert and returns false without running anything. The
     * call counts as placed when the response's message contains the substring "success".
     */
    public boolean makeCustomCall(String extNumber, String sipUser, String outGoingNum) throws Exception {
        JSONObject config = IntegrationUtil.getInstance().getIntegrationServiceConfiguration("Telephony");
        String scriptFile = config.optString("scriptFile", "");
        if (!CommonUtil.getInstance().isExecutorFileExist(scriptFile)) {
            IntegrationUtil.getInstance().addAlert("Telephony", scriptFile + " Not available in sdp_home/integration/custom_scripts/executor_files directory");
            return false;
        }
        JSONArray arguments = new JSONArray().put(extNumber).put(sipUser).put(outGoingNum);
        HashMap additionalProps = new HashMap();
        additionalProps.put("scriptName", scriptFile);
        additionalProps.put("arguments", arguments);
        additionalProps.put("MODULE_NAME", "TELEPHONY");
        ExecutorData eData = new ExecutorData(additionalProps, null, null, null);
        SDPScriptExecutor scriptExecute = new SDPScriptExecutor();
        JSONObject response = scriptExecute.execute(eData);
        String scriptResponse = response.optString("message", "");
        if (scriptResponse.contains("success")) {
            return true;
        }
        return false;
    }

    /**
     * Sets the backend name without connecting or disconnecting anything.
     */
    public void setServiceName(String serviceName) {
        this.serviceName = serviceName;
    }

}
