/*
 * Handles a Password Manager Pro action by passing the submitted form data to the shared PAMUtil
 * handler under that service name. It returns {"status":"failed"} when no action was sent or
 * nothing came back. getInstance creates one instance on first use and returns it afterwards.
 */
package com.calvodex.servicedesk.integrations;

import com.calvodex.servicedesk.actionplugin.executor.DefaultActionInterface;
import com.calvodex.servicedesk.actionplugin.executor.ExecutorData;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class PmpIntegration extends DefaultActionInterface {
    private static  PmpIntegration pmpIntegration = null;
    private static Logger logger = Logger.getLogger(PmpIntegration.class.getName());

    /**
     * Synchronized, so threads that call this for the first time at once still end up with one
     * shared instance.
     */
    public static synchronized PmpIntegration getInstance() throws Exception {
        if (pmpIntegration == null) {
            pmpIntegration = new PmpIntegration();
        }
        return pmpIntegration;
    }

    public JSONObject execute(ExecutorData data) throws Exception {
        JSONObject resultJson = null;
        logger.log(Level.FINE, "--------------------- Inside PMP INTEGRATION ----------------------");
        JSONObject dataJson = data.getHtmlDataJson();
        if (dataJson.has("action")) {
            resultJson = PAMUtil.getInstance().getActionData("Password Manager Pro", dataJson);
        }
        // Reached both when the form data has no "action" key and when PAMUtil returns null.
        if (resultJson == null) {
            resultJson = new JSONObject();
            resultJson.put("status", "failed");
        }
        return resultJson;
    }
}
