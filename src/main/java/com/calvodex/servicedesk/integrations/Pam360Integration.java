/*
 * Handles a PAM360 action by passing the submitted form data to the shared PAMUtil handler under
 * the service name "PAM360". It falls back to a failure status when no action was sent or the
 * handler produced nothing. getInstance creates one instance on first use and returns that same
 * instance afterwards.
 */
package com.calvodex.servicedesk.integrations;

import com.calvodex.servicedesk.actionplugin.executor.DefaultActionInterface;
import com.calvodex.servicedesk.actionplugin.executor.ExecutorData;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class Pam360Integration extends DefaultActionInterface {

    private static Pam360Integration pamIntegration = null;
    private static final Logger LOGGER = Logger.getLogger(Pam360Integration.class.getName());
    
    public static Pam360Integration getInstance() throws Exception {
        if (pamIntegration == null) {
            pamIntegration = new Pam360Integration();
        }
        return pamIntegration;
    }
    
    @Override
    public JSONObject execute(ExecutorData data) throws Exception {
        JSONObject resultJson = null;
        LOGGER.log(Level.FINE, "--------------------- Inside PAM360INTEGRATION ----------------------");
        JSONObject dataJson = data.getHtmlDataJson();
        if (dataJson.has("action")) {
            resultJson = PAMUtil.getInstance().getActionData("PAM360", dataJson);
        }
        // Covers both a request without an "action" key and a null result from PAMUtil, so execute
        // always returns a JSON object, at worst {"status":"failed"}.
        if (resultJson == null) {
            resultJson = new JSONObject();
            resultJson.put("status", "failed");
        }
        return resultJson;
    }


}
