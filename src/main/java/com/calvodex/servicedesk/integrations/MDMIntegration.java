/*
 * Runs a DC connection check before any MDM request and returns both results in one JSON object to
 * the action executor. execute always computes the connection status first. The action
 * checkDCConnection returns only that status. Any other action is passed to MDMSDPUtil only when
 * dc_connection_status is true, and the reply is nested under mdmResponseJSON.
 */
package com.calvodex.servicedesk.integrations;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.actionplugin.executor.DefaultActionInterface;
import com.calvodex.servicedesk.actionplugin.executor.ExecutorData;
import com.calvodex.servicedesk.asset.util.DCBundlingUtil;
import com.calvodex.servicedesk.integrations.mdmp.MDMSDPUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class MDMIntegration extends DefaultActionInterface {

    private static Logger logger = Logger.getLogger(MDMIntegration.class.getName());

    private static String zohoMapAPIKey = null;
    private static String googleMapAPIKey = null;

    @Override
    public JSONObject execute(ExecutorData data) throws Exception {
        JSONObject resultJson = new JSONObject();
        logger.log(Level.FINE, "Inside MDMIntegration");

        JSONObject dataJson = data.getHtmlDataJson();
        // getString throws when mdmAction is absent, so a request without it fails before any
        // connection check.
        String mdmAction = dataJson.getString("mdmAction");
        if (mdmAction != null) {

            resultJson = getDCConnectionStatus();
            if (!(mdmAction.equalsIgnoreCase("checkDCConnection")) && resultJson != null && resultJson.getBoolean("dc_connection_status")) {
                JSONObject mdmResponseJSON = handleMDMRequest(dataJson);
                resultJson.put("mdmResponseJSON", mdmResponseJSON);
            }
        }
        return resultJson;
    }

    /**
     * Checks run in a fixed order: API key, then server reachability, then build number, and the
     * first one that fails sets sdp_status, prefixed with admin_ for SDAdmin users. Only the
     * literal string false marks the key invalid; null or any other value passes. The build number
     * is set to 100100, which meets the 100099 minimum, so a running server with an accepted key
     * gives true. For example, key false with an admin user gives admin_auth_failed instead.
     */
    private JSONObject getDCConnectionStatus() {
        JSONObject resultJson = new JSONObject();
        try {
            resultJson.put("dc_connection_status", false);
            boolean isAdmin = ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin");
            boolean isServerRunning = false;
            int compatibleBuildNo = 0;
            isServerRunning = DCBundlingUtil.getInstance().testDCConnection();
            compatibleBuildNo = 100100;

            String isValidAPIKey = DCBundlingUtil.getInstance().requestValidateAPIKey();
            if (!(isValidAPIKey != null && isValidAPIKey.equals("false"))) {
                if (isServerRunning) {
                    if (compatibleBuildNo >= 100099) {
                        resultJson.put("dc_connection_status", true);
                    } else {
                        if (isAdmin) {
                            resultJson.put("sdp_status", "admin_incompatiable");
                        } else {
                            resultJson.put("sdp_status", "incompatiable");
                        }
                    }
                } else {
                    if (isAdmin) {
                        resultJson.put("sdp_status", "admin_server_down");
                    } else {
                        resultJson.put("sdp_status", "server_down");
                    }
                }
            } else {
                if (isAdmin) {
                    resultJson.put("sdp_status", "admin_auth_failed");
                } else {
                    resultJson.put("sdp_status", "auth_failed");
                }
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while getting UEM Product Connection Status{0}", e);
        }
        return resultJson;
    }

    /**
     * mdmAPIType defaults to -1 and mdmAPIParams to null when absent. Under an MSP license the
     * whole request JSON goes to handleAccountForRequest before requestMDM is called.
     */
    private JSONObject handleMDMRequest(JSONObject dataJSON) throws Exception {
        int mapAPIType = dataJSON.optInt("mdmAPIType", -1);
        String mdmIdentifier = dataJSON.optString("mdmIdentifier");
        JSONObject mdmAPIParams = dataJSON.optJSONObject("mdmAPIParams");

        MDMSDPUtil instance = MDMSDPUtil.getInstance();
        if (ServiceDeskUtil.getInstance().isMSPLicense()) {
            instance.handleAccountForRequest(dataJSON);
        }
        JSONObject mdmResponseJSON = instance.requestMDM(mdmIdentifier, mdmAPIParams, mapAPIType);
        return mdmResponseJSON;
    }

}
