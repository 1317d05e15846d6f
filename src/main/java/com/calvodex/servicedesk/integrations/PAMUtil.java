/*
 * Talks to a PAM server over HTTP for the service desk: testing a connection, listing and
 * searching resources and accounts, fetching passwords, getting one-time remote session tokens and
 * revoking the stored API key. Most calls go through getPamResponse, which reads the stored server
 * settings and API key for a service and puts the caller's login name in the URL query. It hands
 * the auth token plus operation parameters to CommonUtil as a separate protected_param entry.
 * Replies are JSON, and their operation.result.status decides success, which the public methods
 * turn into status, message and data keys.
 */
package com.calvodex.servicedesk.integrations;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.integrations.IntegrationUtil;
import com.calvodex.servicedesk.utils.CommonUtil;

import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * This is responsible for handling all the PAM related functions
 */
public class PAMUtil {

    /**
     * Shared instance handed out by getInstance. Apart from the logger the class holds no other
     * state, so every call reads the settings afresh.
     */
    private static PAMUtil pamUtil = null;
    private static final Logger LOGGER = Logger.getLogger(PAMUtil.class.getName()); //NO I18N
    
    /**
     * Creates the instance on the first call and returns that same instance afterwards.
     */
    public static PAMUtil getInstance() throws Exception{
        if(pamUtil == null){
            pamUtil = new PAMUtil();
        }
        return pamUtil;
    }
    
    /**
     * Probes a server using settings passed in rather than stored ones, by asking for up to 50
     * favourite-password resources from index 0. It returns success, or invalid_apikey for any
     * other status in the reply, or failure when the reply is not JSON or lacks
     * operation.result.status. appName is used only in the log. Unlike getPamResponse, it does not
     * check the technician role.
     */
    public String testPamConnection(String appName,String appProtocol,String appServerName,Long appServerPort,String apiKey) throws Exception{
        StringBuilder appUrlBuilder = new StringBuilder();
        appUrlBuilder.append(appProtocol).append("://"). //No I18N
                append(appServerName).append(":").append(appServerPort).append("/api/json/request?"); //No I18N
        String userName = ServiceDeskUtil.getInstance().getLoginName();
        Long userID = ServiceDeskUtil.getInstance().getUserId();
        String domainName = ServiceDeskUtil.getInstance().getDomainNameForUserId(userID);
        // A real domain is prefixed with a URL-encoded backslash, so domain CORP and login jdoe
        // give CORP%5Cjdoe. The values null, - and _ mean no domain.
        if((domainName != null) && !("-".equals(domainName)) && !("_".equals(domainName))){
            userName = domainName + URLEncoder.encode("\\","UTF-8") + userName; //No I18N
        }
        appUrlBuilder.append("APP_USERNAME=").append(userName); //No I18N
        StringBuilder protectedParamBuilder = new StringBuilder();
        // The API key and the operation go in protected_param rather than in the URL, which
        // carries only the user name.
        protectedParamBuilder.append("APP_AUTHTOKEN=").append(apiKey); //No I18N
        protectedParamBuilder.append("&OPERATION_NAME=GET_RESOURCES"); //No I18N
        protectedParamBuilder.append("&INPUT_DATA=").append(URLEncoder.encode("{\"operation\":{\"Details\":{\"LIMIT\":\"50\",\"VIEWTYPE\":\"FAVOURITEPASSWORD\",\"STARTINDEX\":\"0\"}}}","UTF-8")); //No I18N
        HashMap connectionDetails = new HashMap();
        connectionDetails.put("url", appUrlBuilder.toString());
        connectionDetails.put("requestType", "GET");
        connectionDetails.put("protected_param",protectedParamBuilder.toString());
        HttpURLConnection connection = CommonUtil.getInstance().getResponseAsConnection(connectionDetails, true);
        String responseData = CommonUtil.getInstance().getResponseFromConnection(connection);
        JSONObject response = null;
        try {
            // A body that is not JSON is logged and leaves response null, which ends in failure
            // below.
            response = new JSONObject(responseData);
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, " integration API Key check connection returns not a JSON\n ,appName : {0},ex : {1}", new Object[]{appName, ex}); //No I18N
        }
        if (response != null && response.has("operation") && response.getJSONObject("operation").has("result") && response.getJSONObject("operation").getJSONObject("result").has("status")) {
            String status = response.getJSONObject("operation").getJSONObject("result").getString("status");
            // The status match ignores case here, whereas the other methods require exactly
            // Success.
            if (status.equalsIgnoreCase("success")) {
                return "success";
            }
            return "invalid_apikey";
        }
        return "failure";
    }
    
     /**
     * This method will get all the resource details,resource specific account details,password of account and the remote session one time token
     */
    public JSONObject getActionData(String serviceName,JSONObject dataJson) throws Exception{
        JSONObject resultJson = new JSONObject();
        String action = dataJson.getString("action"); //No I18N
        LOGGER.log(Level.INFO," - Action ::: ,serviceName :{0} , action :{1}",new Object[]{serviceName,action});
        try{
            StringBuilder urlPathBuilder = new StringBuilder();
            StringBuilder paramBuilder = new StringBuilder();
            if(action.equals("getAllResources")){ //No I18N
                //All resources details
                urlPathBuilder.append("api/json/request"); 
                paramBuilder.append("OPERATION_NAME=GET_RESOURCES"); //No I18N
                // Uses LIMIT 0 with view ALLMYPASSWORD, unlike the 50-item favourite view that
                // testPamConnection requests.
                paramBuilder.append("&INPUT_DATA=").append(URLEncoder.encode("{\"operation\":{\"Details\":{\"LIMIT\":\"0\",\"VIEWTYPE\":\"ALLMYPASSWORD\",\"STARTINDEX\":\"0\"}}}","UTF-8")); //No I18N
                resultJson = getPamResponse(urlPathBuilder.toString(),"GET",paramBuilder.toString(),serviceName); 
            }
            else if(action.equals("getAccountsForResource")){
                //Account details for resource
                urlPathBuilder.append("api/json/request");
                // optString gives an empty string when resource_id is absent, and that empty ID is
                // still sent.
                String resourceId = dataJson.optString("resource_id");
                paramBuilder.append("OPERATION_NAME=GET_RESOURCEACCOUNTLIST");//No I18N
                paramBuilder.append("&INPUT_DATA=").append(URLEncoder.encode("{\"operation\":{\"Details\":{\"RESOURCEID\":" + JSONObject.quote(resourceId) + ",\"VIEWTYPE\":\"ALLMYPASSWORD\"}}}","UTF-8"));//No I18N
                resultJson = getPamResponse(urlPathBuilder.toString(), "GET", paramBuilder.toString(), serviceName); 
            }
            else if(action.equals("getPasswordForAccount")){
                // This branch differs from getAccountPassword in two ways. Here missing IDs become
                // empty strings through optString and the path ends in /password.
                // getAccountPassword instead throws on a missing key and calls
                // /helpdeskgetpassword.
                String resourceId = dataJson.optString("resource_id");
                String accountId = dataJson.optString("account_id");
                String ticketId = dataJson.optString("ticket_id");
                // IDs are URL-encoded as path segments, so resource 12 and account 7 give
                // restapi/json/v1/resources/12/accounts/7/password.
                urlPathBuilder.append("restapi/json/v1/resources/").append(URLEncoder.encode(resourceId,"UTF-8")).append("/accounts/").append(URLEncoder.encode(accountId,"UTF-8")).append("/password"); //No I18N
                paramBuilder.append("INPUT_DATA=").append(URLEncoder.encode("{\"operation\":{\"Details\":{\"REASON\":\"Requesting for the password from SDP\",\"TICKETID\":"+JSONObject.quote(ticketId)+"}}}","UTF-8"));//No I18N
                resultJson = getPamResponse(urlPathBuilder.toString(), "GET", paramBuilder.toString(), serviceName); 
            }
            else if(action.equals("getRemoteURL")){
                String resourceId = dataJson.optString("resource_id");
                String accountId = dataJson.optString("account_id");
                // The reason arrives URL-encoded and is decoded here, then getRemoteURL encodes it
                // again inside INPUT_DATA. An absent reason becomes an empty string, and an absent
                // ticket becomes null, which leaves TICKETID out.
                String reason = dataJson.has("reason") ? URLDecoder.decode(dataJson.getString("reason"),"UTF-8") : "";
                String ticket = dataJson.has("ticket_id") ? dataJson.optString("ticket_id") : null;
                resultJson = getRemoteURL(resourceId, accountId, reason, ticket, serviceName);
            }
            else if(action.equals("searchResources")){
                // The search key is sent as SEARCHVALUE with SEARCHCOLUMN ALL and SEARCHTYPE
                // RESOURCE, and getString makes search_key required.
                String searchKey = dataJson.getString("search_key");
                urlPathBuilder.append("api/json/request"); 
                paramBuilder.append("OPERATION_NAME=GET_RESOURCES"); //No I18N
                paramBuilder.append("&INPUT_DATA=").append(URLEncoder.encode("{\"operation\":{\"Details\":{\"SEARCHCOLUMN\":\"ALL\",\"SEARCHVALUE\":"+JSONObject.quote(searchKey)+",\"LIMIT\":\"0\",\"VIEWTYPE\":\"ALLMYPASSWORD\",\"STARTINDEX\":\"0\",\"SEARCHTYPE\":\"RESOURCE\"}}}","UTF-8")); //No I18N
                resultJson = getPamResponse(urlPathBuilder.toString(),"GET",paramBuilder.toString(),serviceName); 
            }
            else if(action.equals("getAccountPassword")){
                // getString makes all three keys required here, so a missing ticket_id throws
                // instead of sending an empty value.
                String resourceId = dataJson.getString("resource_id");
                String accountId = dataJson.getString("account_id");
                String ticketId = dataJson.getString("ticket_id");
                urlPathBuilder.append("restapi/json/v1/resources/").append(URLEncoder.encode(resourceId,"UTF-8")).append("/accounts/").append(URLEncoder.encode(accountId,"UTF-8")).append("/helpdeskgetpassword"); //No I18N
                LOGGER.log(Level.INFO, "Get password url :: {0}",new Object[] {urlPathBuilder.toString()});
                paramBuilder.append("INPUT_DATA=").append(URLEncoder.encode("{\"operation\":{\"Details\":{\"REASON\":\"Requesting for the password from SDP\",\"TICKETID\":"+JSONObject.quote(ticketId)+"}}}","UTF-8"));//No I18N
                resultJson = getPamResponse(urlPathBuilder.toString(), "GET", paramBuilder.toString(), serviceName); 
            }
            else if(action.equals("getOTP")){
                // Works like the getRemoteURL branch above, except that resource_id and account_id
                // are required. It returns the same one-time remote session result.
                String resourceId = dataJson.getString("resource_id");
                String accountId = dataJson.getString("account_id");
                String reason = dataJson.has("reason") ? URLDecoder.decode(dataJson.getString("reason"),"UTF-8") : "";
                String ticket = dataJson.has("ticket_id") ? dataJson.getString("ticket_id") : null;
                String urlParam = "OPERATION_NAME=get_otpforhelpdeskremotesession";
                resultJson = getRemoteURL(resourceId, accountId, reason, ticket, serviceName);
            }
        }
        catch(UnsupportedEncodingException e){
            LOGGER.log(Level.SEVERE, "Exception occurred while trying to encode the serviceName API URL");
            e.printStackTrace();
        }
        return resultJson;
    }
    
    
    /**
     * This method will prepare all the required parameters and url path and gets the response for the given request
     */
    private JSONObject getPamResponse(String urlPath, String requestType, String param, String serviceName) throws Exception{
        if (!ServiceDeskUtil.getInstance().isTechnician()) {
            JSONObject failureResponse = new JSONObject();
            failureResponse.put("status", "failed");
            failureResponse.put("reason", "User doesn't have enough permission");
            return failureResponse;
        }
        IntegrationUtil integUtil = IntegrationUtil.getInstance();
        // getString throws if the stored configuration lacks protocol, server or port, so an
        // incomplete setup fails here instead of sending a partial URL.
        JSONObject serviceDetails = integUtil.getIntegrationServiceConfiguration(serviceName);
        String appProtocol = serviceDetails.getString("protocol"); //No I18N
        String appServerName = serviceDetails.getString("server"); //No I18N
        String appPortNumber = serviceDetails.getString("port"); //No I18N
        String apiKey = integUtil.getApiKey(integUtil.getServiceID(serviceName));
        String userName = ServiceDeskUtil.getInstance().getLoginName();
        Long userID = ServiceDeskUtil.getInstance().getUserId();
        String domainName = ServiceDeskUtil.getInstance().getDomainNameForUserId(userID);
        // Applies the same domain qualification as testPamConnection.
        if((domainName != null) && !("-".equals(domainName)) && !("_".equals(domainName))){
            userName = domainName + URLEncoder.encode("\\","UTF-8") + userName; //No I18N
        }
        StringBuilder urlBuilder = new StringBuilder();
        urlBuilder.append(appProtocol).append("://").append(appServerName).append(":").append(appPortNumber). //No I18N
                append("/").append(urlPath).append("?APP_USERNAME=").append(userName); //No I18N
        
        StringBuilder protectedParamBuilder = new StringBuilder();
        protectedParamBuilder.append("APP_AUTHTOKEN=").append(apiKey); //No I18N
        // A null param sends only the auth token, as the RDP lookups do.
        if(param != null){
            protectedParamBuilder.append("&").append(param);
        }
        HashMap connectionDetails = new HashMap();
        connectionDetails.put("url", urlBuilder.toString());
        connectionDetails.put("requestType", requestType);
        connectionDetails.put("protected_param",protectedParamBuilder.toString());
        HttpURLConnection connection = CommonUtil.getInstance().getResponseAsConnection(connectionDetails, true);
        String responseData = CommonUtil.getInstance().getResponseFromConnection(connection);
        JSONObject response = null;
        try {
            response = new JSONObject(responseData);
            response.put("server_url",appServerName+":"+appPortNumber); //No I18N
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, " integration API Key check connection returns not a JSON\n ,serviceName : {0}, ex : {1}", new Object[]{serviceName, ex}); //No I18N
        }
        return response;
    }
    
    /**
     * This method will get both the resource ID and all account details of the given RDP resource
     */
    public JSONObject getResourceRDPAccounts(String resourceName,String serviceName){
        JSONObject rdpAccounts = new JSONObject();
        try{
            String urlPath = "restapi/json/v1/resources/resourcename/"+URLEncoder.encode(resourceName,"UTF-8");
            // A null reply and a non-technician reply without operation both end in failed, the
            // null one through the catch block below.
            JSONObject resourceDetails = getPamResponse(urlPath, "GET", null, serviceName);
            if(resourceDetails.has("operation") && resourceDetails.getJSONObject("operation").has("result")){
                if("Success".equals(resourceDetails.getJSONObject("operation").getJSONObject("result").getString("status"))){
                    String resourceId = resourceDetails.getJSONObject("operation").getJSONObject("Details").getString("RESOURCEID");
                    String rescUrlPath = "restapi/json/v1/resources/"+resourceId+"/accounts";
                    JSONObject accountList = getPamResponse(rescUrlPath,"GET",null,serviceName);
                    if(accountList.has("operation") && accountList.getJSONObject("operation").has("result")){
                        if("Success".equals(accountList.getJSONObject("operation").getJSONObject("result").getString("status"))){
                            JSONObject serviceDetails = IntegrationUtil.getInstance().getIntegrationServiceConfiguration(serviceName);
                            rdpAccounts.put("accounts",accountList.getJSONObject("operation").getJSONObject("Details").getJSONArray("ACCOUNT LIST"));
                            rdpAccounts.put("server_name",serviceDetails.getString("server")+":"+serviceDetails.getString("port"));
                            rdpAccounts.put("resource_id",resourceId);
                            rdpAccounts.put("status","success");
                        }
                        else{
                            rdpAccounts.put("status","failed");
                            if(accountList.getJSONObject("operation").getJSONObject("result").has("message")){
                                rdpAccounts.put("message",accountList.getJSONObject("operation").getJSONObject("result").getString("message"));
                            }
                        }
                    }
                    else{
                        rdpAccounts.put("status","failed");
                    }
                }
                else{
                    rdpAccounts.put("status","failed");
                    if(resourceDetails.getJSONObject("operation").getJSONObject("result").has("message")){
                        rdpAccounts.put("message",resourceDetails.getJSONObject("operation").getJSONObject("result").getString("message"));
                    }
                }
            }
            else{
                rdpAccounts.put("status","failed");
            }
        }
        catch(Exception e){
            LOGGER.log(Level.SEVERE, "Exception occured while trying to get the  RDP url for the resource ");
            e.printStackTrace();
            rdpAccounts.put("status","failed");
        }
        return rdpAccounts;
    }
    
    /**
     * This method will revoke the PAM API key at PAM end
     */
    public JSONObject revokePamAPIKey(String serviceName){
        JSONObject responseJson = new JSONObject();
        try {
            if (!ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin")) {
                responseJson.put("status", "failed");
                responseJson.put("reason", "User doesn't have enough permission");
                return responseJson;
            }
            String urlPath = "api/json/request";
            String param = "OPERATION_NAME=DELETE_APPDETAILS";
            JSONObject pamResponse = getPamResponse(urlPath, "GET", param, serviceName);
            // On a null reply responseJson stays empty, so the check below marks it failed.
            if (pamResponse != null) {
                responseJson = pamResponse;
            }
            if(responseJson.has("operation") && responseJson.getJSONObject("operation").has("result")){
                // Success is only logged, and no top-level status key is added on this path.
                if ("Success".equals(responseJson.getJSONObject("operation").getJSONObject("result").getString("status"))) {
                    LOGGER.log(Level.FINE, " Auth Token has been revoked successfully, serviceName :{0} ",new Object[]{serviceName});
                }
            }
            else{
                responseJson.put("status","failed");
            }
        }
        catch (Exception e) {
            responseJson.put("status", "failed");
            LOGGER.log(Level.SEVERE, "Exception occured while trying to revoke the Auth token in serviceName ");
            e.printStackTrace();
        }
        return responseJson;
    }
    
    /**
     * This method will return the one time remote session token from PAM
     */
    public JSONObject getRemoteURL(String resourceId, String accountId, String reason, String ticketId, String serviceName) {
        JSONObject remoteURLResponse = new JSONObject();
        StringBuilder urlPathBuilder = new StringBuilder("api/json/request"); //No I18N
        StringBuilder urlParamBuilder = new StringBuilder("OPERATION_NAME=GET_OTPFORREMOTESESSION");
        try {
            // String.valueOf turns a null ID into the text null, so a missing ID is sent as
            // RESOURCEID=null rather than failing here.
            urlParamBuilder.append("&RESOURCEID=").append(URLEncoder.encode(String.valueOf(resourceId),"UTF-8")).append("&ACCOUNTID=").append(URLEncoder.encode(String.valueOf(accountId),"UTF-8"));
            
            // INPUT_DATA is built from JSONObject values, so the library handles quoting. For
            // example, reason disk check and ticket 42 give an operation object holding Details
            // with REASON disk check and TICKETID 42.
            JSONObject data = new JSONObject();
            data.put("REASON", reason);
            // Only the next line depends on this check, so a null ticket leaves TICKETID out
            // entirely.
            if(ticketId!=null)
            data.put("TICKETID", ticketId);
            JSONObject details = new JSONObject();
            details.put("Details", data);
            JSONObject operation = new JSONObject();
            operation.put("operation", details);
            urlParamBuilder.append("&INPUT_DATA=").append(URLEncoder.encode(operation.toString(),"UTF-8"));
        } catch (UnsupportedEncodingException e) {
            LOGGER.log(Level.SEVERE, "Exception occurred while trying to encode the reason value ");
            remoteURLResponse.put("status", "failed");
            return remoteURLResponse;
        }
        try {
            JSONObject remoteResp = getPamResponse(urlPathBuilder.toString(), "GET", urlParamBuilder.toString(), serviceName);
           
            // Only an exact Success status is accepted. A Success reply without Details or its
            // token throws, and the catch below reports it as failed.
            if(remoteResp.has("operation") && remoteResp.getJSONObject("operation").has("result")){
                if("Success".equals(remoteResp.getJSONObject("operation").getJSONObject("result").getString("status"))){
                    remoteURLResponse.put("status", "success");
                    remoteURLResponse.put("remote_otp", remoteResp.getJSONObject("operation").getJSONObject("Details").getString("ONETIME_REMOTE_TOKEN"));
                }
                else{
                    remoteURLResponse.put("status", "failed");
                    if(remoteResp.getJSONObject("operation").getJSONObject("result").has("message")){
                        remoteURLResponse.put("message",remoteResp.getJSONObject("operation").getJSONObject("result").getString("message"));
                    }
                }
            }
            else {
                remoteURLResponse.put("status", "failed");
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception occurred while trying to get the remote access URL from serviceName ");
            remoteURLResponse.put("status", "failed");
        }
        return remoteURLResponse;
    }
    
}
