/*
 * Sends Key Manager Plus operations to the configured KMP server and shapes the reply for the
 * caller. execute takes one of two paths. When there is no page form data, it builds a
 * "scanVulnerability" request from the record's id and the common name found in its description.
 * When the form names an action, it forwards the form fields after decrypting any password fields.
 * Both paths wrap the details with getKMPInputJson and post them through getKMPResponse, which
 * reads the server URL and token from the stored integration action before calling sendRequest.
 * getSendRequestJson then replaces a null result with a localized failure message.
 */
package com.calvodex.servicedesk.integrations.kmp;

import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.integrations.IntegrationUtil;
import com.calvodex.servicedesk.actionplugin.executor.DefaultActionInterface;
import com.calvodex.servicedesk.actionplugin.executor.ExecutorData;
import com.calvodex.servicedesk.security.SecurityUtil;
import com.calvodex.servicedesk.utils.CommonUtil;

import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class KMPIntegration extends DefaultActionInterface {

    private static Logger logger = Logger.getLogger(KMPIntegration.class.getName());

    @Override
    public JSONObject execute(ExecutorData data) throws Exception {
        JSONObject resultJson = new JSONObject();
        JSONObject dataJson = data.getHtmlDataJson();
        try {
            // No form data means the call comes from the record itself rather than from a page, so
            // the details are taken from the record's data JSON.
            if (dataJson == null) {
                String urlPath = "/api/pki/restapi/appAction";
                JSONObject requestDataJson = data.getDataJSON();
                String requestId = requestDataJson.get("id").toString();
                String shortDesc = requestDataJson.getString("description");
                JSONObject details = new JSONObject();
                // If no description segment mentions a common name, this is null and trim throws;
                // the catch below then turns that into the communication-failed response.
                String commonName = getCommonName(shortDesc);
                details.put("common_name", commonName.trim());
                details.put("requestId", requestId);
                details.put("action", "scanVulnerability");
                JSONObject rootJson = getKMPInputJson(details);
                // The server expects a form-encoded body whose INPUT_DATA field holds the whole
                // JSON, for example INPUT_DATA={"operation":{"Details":{...}}}.
                String param = "INPUT_DATA=" + rootJson.toString();
                JSONObject resultObj = getKMPResponse(urlPath, "POST", param);
                if (resultObj != null) {
                    // When the reply has a nested "result" object, it is flattened to a lowercased
                    // status and a message; any other reply is passed through unchanged.
                    JSONObject jobj = resultObj.optJSONObject("result");
                    if (jobj == null) {
                        resultJson = resultObj;
                    } else {
                        resultJson.put("result", jobj.getString("status").toLowerCase());
                        resultJson.put("message", jobj.getString("message"));
                    }
                } else {
                    resultJson = null;
                }
            } else if (dataJson.has("action")) {
                String action = dataJson.getString("action");
                logger.log(Level.FINE, "KMP Integration - Action ::: {0}", action);
                String urlPath = "/api/pki/restapi/appAction";
                // MENUID is dropped so the menu identifier is not forwarded inside Details.
                dataJson.remove("MENUID");
                // Password fields arrive RSA-encrypted and are decrypted in place before sending;
                // empty values are left as they are.
                if (dataJson.has("storePassword") && !dataJson.getString("storePassword").equals("")) {
                    String storePassword = SecurityUtil.getInstance().decryptDataWithRSA(dataJson.getString("storePassword"));
                    dataJson.put("storePassword", storePassword);
                }
                if (dataJson.has("pwd") && !dataJson.getString("pwd").equals("")) {
                    String pwd = SecurityUtil.getInstance().decryptDataWithRSA(dataJson.getString("pwd"));
                    dataJson.put("pwd", pwd);
                }
                JSONObject rootJson = getKMPInputJson(dataJson);
                String param = "INPUT_DATA=" + rootJson.toString();
                resultJson = getKMPResponse(urlPath, "POST", param);
            }
        } catch (Exception ex) {
            // Any failure on either path becomes a null result, which getSendRequestJson turns
            // into the localized failure reply.
            logger.log(Level.INFO, "Exception caught", ex);
            resultJson = null;
        }
        return getSendRequestJson(resultJson, dataJson);
    }

    /**
     * Pings the server with the given key and URL; errors are logged and reported as null instead
     * of being thrown.
     */
    public static JSONObject checkKMPServer(String apiKey, String url) throws Exception {
        try {
            url = KMPIntegration.removeLastCharFromUrl(url);
            String urlPath = "/api/pki/restapi/pingKMPServer";
            return sendRequest(apiKey, url + urlPath, "POST", "");
        } catch (Exception ex) {
            logger.log(Level.INFO, "Exception in checkKMPServer", ex);
        }
        return null;
    }

    private static JSONObject getKMPResponse(String urlPath, String requestType, String param) throws Exception {
        // Non-technicians get a failure object rather than null, so getSendRequestJson passes this
        // message through instead of the generic communication error.
        if(!ServiceDeskUtil.getInstance().isTechnician()){
            JSONObject failureResponse = new JSONObject();
            failureResponse.put("result","failed");
            failureResponse.put("message","User doesn't have enough permission");
            return failureResponse;
        }
        try {
            // URL and token come from the "Basic" action of the "Key Manager Plus" service; if
            // either the service or the action is not configured, null is returned.
            Long serviceID = IntegrationUtil.getInstance().getServiceID("Key Manager Plus");
            Long actionID = null;
            if (serviceID != null) {
                actionID = IntegrationUtil.getInstance().getActionID("Basic", serviceID);
            }
            if (actionID == null) {
                return null;
            }
            JSONObject actionDetails = IntegrationUtil.getInstance().getFullActionDetails(actionID);
            JSONObject actionReqConfig = actionDetails.getJSONObject("request_configs");
            JSONObject reqObj = actionReqConfig.getJSONObject("request_params");
            JSONObject authObj = actionReqConfig.getJSONObject("auth_details");
            String url = reqObj.getString("url");
            // A single trailing slash is removed so that appending urlPath, which starts with "/",
            // does not produce "//".
            url = KMPIntegration.removeLastCharFromUrl(url);
            String apiKey = authObj.getString("accesstoken");
            return sendRequest(apiKey, url + urlPath, requestType, param);
        } catch (Exception ex) {
            // Also catches replies that are not valid JSON, because sendRequest parses the body
            // with the JSONObject constructor, which throws on them.
            logger.log(Level.SEVERE, "KMP integration API Key check connection returns not a JSON\n", ex);
        }
        return null;
    }

    /**
     * Sends the token in an AUTHTOKEN header and param as the raw body, then parses the response
     * body as JSON.
     */
    private static JSONObject sendRequest(String apiKey, String apiUrl, String requestType, String param) throws Exception {
        JSONObject headerObj = new JSONObject();
        headerObj.put("AUTHTOKEN", apiKey);
        HashMap connectionDetails = new HashMap();
        connectionDetails.put("url", apiUrl);
        connectionDetails.put("requestType", requestType);
        connectionDetails.put("headers", headerObj);
        connectionDetails.put("content", param);
        HttpURLConnection connection = CommonUtil.getInstance().getResponseAsConnection(connectionDetails, true);
        String responseData = CommonUtil.getInstance().getResponseFromConnection(connection);
        JSONObject response = null;
        response = new JSONObject(responseData);
        return response;
    }

    /**
     * A non-null result is returned untouched. For a null result the reply shape depends on the
     * caller: the record path (dataJson null) gets a flat {"result":"Failure","message":...}, and
     * the page path gets {"result":{"status":"Failure","message":...}}.
     */
    public JSONObject getSendRequestJson(JSONObject resultJson, JSONObject dataJson) throws Exception {
        if (resultJson == null) {
            SDResourceBundle bnd = new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId());
            resultJson = new JSONObject();
            if (dataJson == null) {
                resultJson.put("result", "Failure");
                resultJson.put("message", bnd.getString("kmp.communication.failed"));
            } else {
                JSONObject result = new JSONObject();
                result.put("status", "Failure");
                result.put("message", bnd.getString("kmp.communication.failed"));
                resultJson.put("result", result);
            }
        }
        return resultJson;
    }

    /**
     * Wraps the input as {"operation":{"Details":inputdata}}; inputdata itself is placed in the
     * wrapper, not a copy.
     */
    public JSONObject getKMPInputJson(JSONObject inputdata) throws Exception {
        JSONObject operation = new JSONObject();
        operation.put("Details", inputdata);
        JSONObject rootJson = new JSONObject();
        rootJson.put("operation", operation);
        return rootJson;
    }

    /**
     * Splits the description on <br>, <br/> or <br /> tags and keeps the text after the first
     * colon of the last segment that contains "common name" in any case. For example, "Type:
     * X<br>Common Name: host.local" gives " host.local", which the caller trims. A matching
     * segment with no colon is kept whole, because indexOf returns -1.
     */
    private String getCommonName(String description) throws Exception {
        String commonName = null;
        try {
            String[] desc = description.split("<br\\s*/?>");
            for (String cname : desc) {
                if (cname.toLowerCase().contains("common name")) {
                    commonName = cname.substring(cname.indexOf(":") + 1, cname.length());
                }
            }
        } catch (Exception ex) {
            logger.log(Level.INFO, "Exception in getCommonName :", ex);
        }
        return commonName;
    }

    public static String removeLastCharFromUrl(String url) {
        if ((url != null) && (url.length() > 0) && (url.charAt(url.length() - 1) == '/')) {
            url = url.substring(0, url.length() - 1);
        }
        return url;
    }

}
