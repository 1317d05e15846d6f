/*
 * Connects the service desk to a mobile device management server, which is either a standalone
 * MDMP integration or the MDM module of the integrated UEM server. isDCMDMPSame decides which of
 * the two is the target, and the URL, API key and reachability helpers branch on it, so most
 * public checks re-evaluate it on each call. requestMDM is the entry point for HTTP traffic: it
 * dispatches on an int request type to GET, POST/PUT or DELETE helpers that build base +
 * "/api/v1/mdm/" + identifier, put the API key in the Authorization header and return JSON with
 * the parsed body on 200 plus statusCode and statusText. Compatibility, key-validity and
 * integration-detail checks are built on those requests, while a lazily created shared instance, a
 * mutable build threshold and a cached map key live in static fields across calls.
 */
package com.calvodex.servicedesk.integrations.mdmp;

import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.integrations.IntegrationUtil;
import com.calvodex.servicedesk.asset.util.DCBundlingUtil;
import com.calvodex.servicedesk.sdpapi.v2.executor.admin.SDPAPIActionMenusUtil;
import com.calvodex.servicedesk.security.SecurityUtil;
import com.calvodex.servicedesk.setup.util.HttpDeleteWithBody;

import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.DefaultRedirectStrategy;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

/**
 * Holds no per-instance state; every field is static, so all callers share the same instance,
 * thresholds and cached key.
 */
public class MDMSDPUtil {
    
    private static final Logger LOGGER = Logger.getLogger(MDMSDPUtil.class.getName());
    /**
     * Cached by getInstance; once set it is never replaced, so the class chosen on the first call
     * serves the rest of the process.
     */
    private static MDMSDPUtil mdmSDPUtil = null;
    /**
     * Filled on the first reverse-geocode lookup and reused afterwards; it stays null, and is
     * fetched again next time, while the MDM settings call does not answer 200.
     */
    private static String zohoMapAPIKey = null;
    
    private static final String MDM_COMPATABLE_BUILD_NUMBER = "92665";
    private static final String MDM_ASSOCIATE_PROFILE_INTERNAL_NAME = "mdmp_associate_profiles";
    private static final String MDM_DISTRIBUTE_APP_INTERNAL_NAME = "mdmp_distribute_apps";
    private static final String MDM_DEPROVISION_DEVICE_INTERNAL_NAME = "mdmp_deprovision_devices";
    private static final String MDM_ASSIGN_DEVICE_INTERNAL_NAME = "mdmp_assign_devices";
    private static final String MDM_ASSIGN_GROUP_INTERNAL_NAME = "mdmp_assign_groups";
    /**
     * Minimum MDMP build for the action menus; the same figure as MDM_COMPATABLE_BUILD_NUMBER, but
     * kept as an int for numeric comparison.
     */
    private static int mdm_actions_build_number = 92665;
    /**
     * Minimum UEM build for the action menus; getMDMActionCompatibleParams can lower it, and the
     * lowered value stays in this static field for later calls.
     */
    private static int dc_mdm_actions_build_number = 100466;
    
    /**
     * Request-type selectors passed to requestMDM; SDP_GET_METHOD is answered locally rather than
     * by the MDM server, and a value outside -1..3 makes requestMDM return null.
     */
    public static final int SDP_GET_METHOD = -1;
    public static final int MDM_GET_METHOD = 0;
    public static final int MDM_POST_METHOD = 1;
    public static final int MDM_PUT_METHOD = 2;
    public static final int MDM_DELETE_METHOD = 3;
    
    /**
     * Lazily resolves the shared instance: it first asks ServiceDeskUtil for the class registered
     * under "MDMPSDPMSPUtil", and if that lookup throws or yields null it falls back to a plain
     * MDMSDPUtil. The hook methods at the end of the class are reached through this instance, so a
     * registered class can supply its own account handling.
     */
    public static MDMSDPUtil getInstance(){
        if(mdmSDPUtil == null){
            try {
                ServiceDeskUtil.getInstance();
                mdmSDPUtil = (MDMSDPUtil) ServiceDeskUtil.getUtilClassInstance("MDMPSDPMSPUtil", null);
            } catch (Exception ex) {
                LOGGER.log(Level.SEVERE, "Error while getting MDMSDPUtil instance - {0}", ex);
            }
            if(mdmSDPUtil == null) {
                mdmSDPUtil = new MDMSDPUtil();
            }

        }
        return mdmSDPUtil;
    }
   
    /**
     * Defaults to true, so an unreachable MDMP server is not reported as incompatible; only a
     * reachable server answering server_details with something other than 200 or 401 flips it to
     * false. A 401 still counts as compatible because the endpoint exists and only the key was
     * refused. A null response from requestMDM makes optInt throw, which lands in the catch and
     * returns false.
     */
    public boolean isMDMPBuildCompatible(){
        boolean isMDMPBuildCompatible = true;
        try {
            if(isMDMPServerRunning()){
                JSONObject responseJSON = requestMDM("server_details", null, MDM_GET_METHOD);
                int statusCode = responseJSON.optInt("statusCode",-1);
                if(statusCode != 200 && statusCode != 401){
                    isMDMPBuildCompatible = false;
                }
            }
        } catch (Exception ex) {
            isMDMPBuildCompatible = false;
            LOGGER.log(Level.SEVERE, "Error while checking MDMP build compatibility{0}", ex);
        }
        return isMDMPBuildCompatible;
    }
    
    /**
     * Returns null unless the MDM target is reachable and dataJSON has a MENUID; for a menu whose
     * internal name is one of the five MDM action names it reports is_compatible, and when false
     * also the build_number needed. On a non-200 server_details reply both build numbers stay -1,
     * so the check fails: in the UEM case -1 < 100448 sets the threshold to 100440 and the result
     * is false with build_number 100440, otherwise false with 92665. A non-numeric build_number
     * makes parseInt throw, so null is returned.
     */
    public JSONObject getMDMActionCompatibleParams(JSONObject dataJSON){
        JSONObject mdmCompatibleJSON =  null;
       try {
            if(isMDMServerRunning()){
                String mdmBuildNumberStr = null;
                int mdmBuildNumber = -1, dcBuildNumber = -1;
                JSONObject responseJSON = requestMDM("server_details", null, MDM_GET_METHOD);
                int statusCode = responseJSON.optInt("statusCode",-1);
                if(statusCode == 200){
                  mdmBuildNumberStr = responseJSON.optString("build_number");
                  mdmBuildNumber = Integer.parseInt(mdmBuildNumberStr);
                  dcBuildNumber = responseJSON.optInt("dc_build_number",-1);
                }
                boolean isDCMDMPSame = isDCMDMPSame();
                // optLong yields a primitive that is autoboxed; the comparison with -1 unboxes it,
                // so a missing MENUID skips the whole menu check and the method returns null.
                Long menuId = dataJSON.optLong("MENUID",-1);
                if(menuId != -1){
                    mdmCompatibleJSON =  new JSONObject();
                    mdmCompatibleJSON.put("is_dc_mdm_same",isDCMDMPSame);
                    JSONObject menuJson = SDPAPIActionMenusUtil.getInstance().getMenuDetails(menuId);
                    String mdmInternalName = menuJson.getString("internal_name");
                    if(mdmInternalName.equalsIgnoreCase(MDM_ASSOCIATE_PROFILE_INTERNAL_NAME) || mdmInternalName.equalsIgnoreCase(MDM_DISTRIBUTE_APP_INTERNAL_NAME) || mdmInternalName.equalsIgnoreCase(MDM_DEPROVISION_DEVICE_INTERNAL_NAME) || mdmInternalName.equalsIgnoreCase(MDM_ASSIGN_DEVICE_INTERNAL_NAME) || mdmInternalName.equalsIgnoreCase(MDM_ASSIGN_GROUP_INTERNAL_NAME)){
                        if(isDCMDMPSame){
                            // Picks the UEM threshold from the reported build: below 100448 it
                            // drops to 100440, from 100448 up to 100464 it becomes 100453, and at
                            // 100465 or above the field keeps whatever value it already holds. For
                            // dcBuildNumber 100450 the threshold becomes 100453, so the action is
                            // compatible only if the MDMP build is at least 92665.
                            if(dcBuildNumber < 100448){
                                dc_mdm_actions_build_number = 100440;
                            }else if(dcBuildNumber >= 100448 && dcBuildNumber < 100465){
                                dc_mdm_actions_build_number = 100453;
                            }
                            // Either build is enough in the shared-server case; each side is
                            // guarded against -1 so a missing number cannot pass by comparison
                            // alone.
                            if((mdmBuildNumber != -1 && mdmBuildNumber >=  mdm_actions_build_number) || (dcBuildNumber != -1 && dcBuildNumber >= dc_mdm_actions_build_number)){
                                mdmCompatibleJSON.put("is_compatible",true);
                            } else{
                                mdmCompatibleJSON.put("is_compatible",false);
                                mdmCompatibleJSON.put("build_number", dc_mdm_actions_build_number);
                            }
                        }
                        else{
                            if(mdmBuildNumber >= mdm_actions_build_number ){
                                mdmCompatibleJSON.put("is_compatible",true);
                            } else{
                                mdmCompatibleJSON.put("is_compatible",false);
                                mdmCompatibleJSON.put("build_number", mdm_actions_build_number);
                            }
                        }
                    } 
                }
            }
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Error while checking MDMP Action compatibility{0}", ex);
        }
       return mdmCompatibleJSON;
    }
    
    /**
     * Asks the MDMP server for server_details using its configured URL and key explicitly, then
     * stores "true" under IS_DC_MDMP_SAME when the reported product_name contains "Endpoint" and
     * "false" otherwise. Any reply other than 200 leaves the stored setting untouched, and errors
     * are only logged.
     */
    public void updateDCMDMPSameParam(){
        try{
            IntegrationUtil.getInstance().isMEAppIntegrated("Mobile Device Manager Plus");
            String mdmpUrl = IntegrationUtil.getInstance().getMEAppURL("Mobile Device Manager Plus");
            String isDCMDMPSame = "false";
            
            JSONObject apiParams = new JSONObject();
            apiParams.put("APPURL", mdmpUrl);
            apiParams.put("APIKEY",getMDMPAPIKey());

            JSONObject responseJSON = requestMDM("server_details", apiParams, MDM_GET_METHOD);
            int statusCode = responseJSON.optInt("statusCode",-1);
            if(statusCode == 200){
                String productName = responseJSON.optString("product_name");
                if(productName.contains("Endpoint")){
                    isDCMDMPSame = "true";
                }else{
                    isDCMDMPSame = "false";
                }
                GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig("IS_DC_MDMP_SAME", "MOBILEDEVICEMANAGERPLUS", isDCMDMPSame);
            }
            
        }catch(Exception ex){
            LOGGER.log(Level.SEVERE, "Error in updateDCMDMPSameParam {0}",ex);
        }
    }
    
    /**
     * Decides whether MDM requests go to the UEM server instead of a separate MDMP server. With
     * both integrations present it is true only when server, port and protocol all match ignoring
     * case; with only the UEM integration it is true when the UEM_product global setting is absent
     * or equals one specific product value. Any exception, such as a missing server, port or
     * protocol key, is logged and leaves false.
     */
    public boolean isDCMDMPSame() {
        boolean isDCMDMPSame = false;
        try {
            boolean isDCIntegrated = IntegrationUtil.getInstance().isMEAppIntegrated("UEM Products");
            boolean isMDMPIntegrated = IntegrationUtil.getInstance().isMEAppIntegrated("Mobile Device Manager Plus");
            if(isDCIntegrated && isMDMPIntegrated){
                JSONObject dcAppJSON = IntegrationUtil.getInstance().getIntegrationServiceConfiguration("UEM Products");
                String dcServerName = dcAppJSON.get("server").toString();
                String dcServerPort = dcAppJSON.get("port").toString();
                String dcServerProtocol = dcAppJSON.get("protocol").toString();

                JSONObject mdmpAppJSON = IntegrationUtil.getInstance().getIntegrationServiceConfiguration("Mobile Device Manager Plus");
                String mdmpServerName = mdmpAppJSON.get("server").toString();
                String mdmpServerPort = mdmpAppJSON.get("port").toString();
                String mdmpServerProtocol = mdmpAppJSON.get("protocol").toString();

                if(dcServerName.equalsIgnoreCase(mdmpServerName) && dcServerPort.equalsIgnoreCase(mdmpServerPort) && dcServerProtocol.equalsIgnoreCase(mdmpServerProtocol)){
                    isDCMDMPSame = true;
                }
            }
            // Read on every call, even when both integrations are present, although it only
            // matters when MDMP is not integrated.
            String UEM_Product = GlobalConfigUtil.getInstance().getGlobalConfigValue("UEM_product", "UEMPRODUCTS");
            if(isDCIntegrated && !isMDMPIntegrated && (UEM_Product == null || UEM_Product.equals("Endpoint Central"))){
                isDCMDMPSame = true;
            }
            
        } catch (Exception ex) {
            Logger.getLogger(MDMSDPUtil.class.getName()).log(Level.SEVERE, null, ex);
        }
        return isDCMDMPSame;
    }
    
    /**
     * Validates whichever key the MDM requests would use: the UEM bundling check returns a string,
     * and parseBoolean turns anything other than "true" (including null) into false.
     */
    public boolean isMDMKeyValid(){
        boolean isMDMKeyValid = false;
        if(isDCMDMPSame()){
           String isDCKeyValid = DCBundlingUtil.getInstance().requestValidateAPIKey();
           isMDMKeyValid = Boolean.parseBoolean(isDCKeyValid);
        } else {
            isMDMKeyValid = isMDMPKeyValid();
        }
        
        return isMDMKeyValid;
    }
    
    
    /**
     * Checks the stored MDMP key against the configured MDMP URL.
     */
    public boolean isMDMPKeyValid(){
        String apiKey = getMDMPAPIKey();
       return isMDMPKeyValid(apiKey);
    }
    
    /**
     * Validates a key against an explicit URL, such as one entered before it is saved; an
     * unreachable URL leaves the result true.
     */
    public boolean isMDMPKeyValid(String appUrl, String apiKey){
        boolean isMDMPKeyValid = true;
        if(isMDMPServerRunning(appUrl)){
            isMDMPKeyValid = getKeyStatus(apiKey, appUrl);
        }
        return isMDMPKeyValid;
    }
    
    /**
     * Same check as the two-argument form but against the configured MDMP URL.
     */
    public boolean isMDMPKeyValid(String apiKey){
        boolean isMDMPKeyValid = true;
        if(isMDMPServerRunning()){
            isMDMPKeyValid = getKeyStatus(apiKey, null);
        }
        return isMDMPKeyValid;
    }
    
    /**
     * Only a 401 or 403 reply from server_details marks the key invalid; other statuses, including
     * 500, leave it true, while a thrown exception or a null response makes it false. When appUrl
     * is null, getResponseFromMDM falls back to the routed MDM URL.
     */
    private boolean getKeyStatus(String apiKey, String appUrl){
        boolean isMDMPKeyValid = true;
        try {
            JSONObject apiParams = new JSONObject();
            apiParams.put("APIKEY", apiKey);
            if(appUrl != null){
                apiParams.put("APPURL", appUrl);
            }
            JSONObject responseJSON = requestMDM("server_details", apiParams, MDM_GET_METHOD);
            int statusCode = responseJSON.optInt("statusCode",-1);
            if(statusCode == 401 || statusCode == 403){
                isMDMPKeyValid = false;
            }
        } catch (Exception ex) {
            isMDMPKeyValid = false;
            LOGGER.log(Level.SEVERE, "Error while validating MDMP key{0}", ex);
        }
        return isMDMPKeyValid;
    }
    
   
    /**
     * Returns null for a null account ID or when the role lookup throws; getMDMPIntegrationDetails
     * uses a null result to turn MDMP login off.
     */
    public String getMDMPRole(Long acctID){
        String mdmpRole = null;
        try {
            if(acctID != null){
                mdmpRole = MDMPTechnicianHandler.getInstance().getMDMPRolesForUser(acctID);
            }
        } catch (Exception ex) {
            Logger.getLogger(MDMSDPUtil.class.getName()).log(Level.SEVERE, null, ex);
        }
        return mdmpRole;
    }
    
    /**
     * Rebuilds the URL from only its host, port and protocol, dropping any path, query or
     * credentials, and strips characters from the host through SecurityUtil. Any protocol other
     * than https becomes http. getPort returns -1 when the URL has no explicit port, and that
     * value is appended as is; parseLong here only checks that the port text is numeric.
     */
    private String sanitizeMEURL(String url) throws Exception {
        URL conUrl = new URL(url);
        String server = conUrl.getHost();
        String port = conUrl.getPort() + "";
        String protocal = conUrl.getProtocol();
        StringBuilder base = null;
        if (port != null && !port.equals("")) {
            Long.parseLong(port);
        }
        base = new StringBuilder();
        if ("https".equalsIgnoreCase(protocal)) {
        base.append("https");
        } else {
            base.append("http");
        }
        base.append("://");
        base.append(SecurityUtil.getInstance().removeURLCharacters(server));
        base.append(":");
        base.append(port);
        return base.toString();
    }
    
    /**
     * Treats the server as running when a connection to the reduced base URL opens within 750 ms;
     * a null or malformed URL, a timeout or a refused connection all return false. No request is
     * sent and no status is read.
     */
    public boolean isMDMPServerRunning(String mdmpUrlStr){
        boolean isMDMPServerRunning = true;
        try {
            mdmpUrlStr = sanitizeMEURL(mdmpUrlStr);
            URL mdmpUrl = new URL(mdmpUrlStr);
            URLConnection mdmpConnection = mdmpUrl.openConnection();
            mdmpConnection.setConnectTimeout(750);
            mdmpConnection.connect();
        } catch (Exception ex) {
            isMDMPServerRunning = false;
        }
        return isMDMPServerRunning;
    }
    
    /**
     * Probes the UEM server when the two products share a server, otherwise the MDMP server.
     */
    public boolean isMDMServerRunning(){
        boolean isMDMServerRunning = false;
        if(isDCMDMPSame()){
            isMDMServerRunning = isDCServerRunning();
        } else{
            isMDMServerRunning = isMDMPServerRunning();
        }
        return isMDMServerRunning;
    }
    /**
     * A failed URL lookup leaves the URL null, which the overload reports as not running.
     */
    public boolean isMDMPServerRunning(){
        String mdmpUrlStr = null;
        try{
            mdmpUrlStr = IntegrationUtil.getInstance().getMEAppURL("Mobile Device Manager Plus");
        }catch(Exception e){
            e.printStackTrace();
        }
        return isMDMPServerRunning(mdmpUrlStr);
    }
    
    /**
     * Flags a mismatch only when one side is exactly http and the other https, ignoring case. For
     * MDMP "https" and SDP "http" the result is isProtocolMismatch true, isMDMPHTTPS true and
     * isSDPHTTPS false; matching protocols or any other value give all three false.
     */
    public JSONObject getMDMPSDPProtocolStatus(String mdmpProtocol, String sdpProtocol){
       JSONObject protocolStatus = new JSONObject ();
       boolean isMDMProtocolMismatch = false, isProtocolMismatch = false, isMDMPHTTPS = false, isSDPHTTPS = false;
        if((mdmpProtocol.equalsIgnoreCase("https") && sdpProtocol.equalsIgnoreCase("http"))||(mdmpProtocol.equalsIgnoreCase("http") && sdpProtocol.equalsIgnoreCase("https"))){
            isProtocolMismatch = true;
            if(mdmpProtocol.equalsIgnoreCase("https") && sdpProtocol.equalsIgnoreCase("http")){
                isMDMPHTTPS = true;
            }else{
                isSDPHTTPS = true;
            }
           }
       
       protocolStatus.put("isProtocolMismatch",isProtocolMismatch);
       protocolStatus.put("isMDMPHTTPS", isMDMPHTTPS);
       protocolStatus.put("isSDPHTTPS", isSDPHTTPS);
       return protocolStatus;
    }

    /**
     * Reuses the MDMP reachability check against the UEM integration URL, since that check only
     * depends on the URL.
     */
    public boolean isDCServerRunning(){
        String dcUrlStr = null;
        try{
            dcUrlStr = IntegrationUtil.getInstance().getMEAppURL("UEM Products");
        }catch(Exception e){
            e.printStackTrace();
        }
        return isMDMPServerRunning(dcUrlStr);
    }
    
    /**
     * Requires integration, compatibility and reachability together; because isMDMPBuildCompatible
     * returns true for an unreachable server, the separate running check is what rejects that
     * case. The server is probed twice along this path.
     */
    public boolean isMDMPServerReady(){
        boolean isMDMPServerReady = false;
        try {
            boolean isMDMPIntegrated = isMDMPIntegrated();
            boolean isMDMPCompatible = isMDMPBuildCompatible();
            boolean isMDMPServerRunning = isMDMPServerRunning();
            
            isMDMPServerReady = isMDMPIntegrated && isMDMPCompatible && isMDMPServerRunning;
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Error while getting MDMP server status{0}", ex);
        }
        return isMDMPServerReady;
    }
    
    public String getMDMPCompatibleBuildNo(){
        return MDM_COMPATABLE_BUILD_NUMBER;
    }
    
    /**
     * Throws instead of swallowing errors, so callers such as getMDMPIntegrationDetails decide how
     * to handle a failed lookup.
     */
    public boolean isMDMPIntegrated() throws Exception {
        return IntegrationUtil.getInstance().isMEAppIntegrated("Mobile Device Manager Plus");
    }
    
    /**
     * Converts the boolean to a string and back, so the result equals isServiceEnabled for the
     * MDMP service.
     */
    public boolean isMDMPMenuEnabled() throws Exception{
        String isMDMPMenuStr = IntegrationUtil.getInstance().isServiceEnabled("Mobile Device Manager Plus") ? "true" : "false";
        return (isMDMPMenuStr!=null && isMDMPMenuStr.equalsIgnoreCase("true"));
    }
    
    public boolean isDCMDMIntegrated() throws Exception{
        return IntegrationUtil.getInstance().isMEAppIntegrated("UEM Products");
    }
    
    /**
     * Same as isMDMPMenuEnabled but for the UEM service.
     */
    public boolean isDCMDMMenuEnabled() throws Exception{
        String isMDMPMenuStr = IntegrationUtil.getInstance().isServiceEnabled("UEM Products") ? "true" : "false";
        return (isMDMPMenuStr!=null && isMDMPMenuStr.equalsIgnoreCase("true"));
    }
    
    /**
     * Builds the status map shown for the integration; keys are added in order, so an exception
     * stops the remaining puts and returns only what was added before it. MDMP_ROLE is present
     * only when a role was found, and MDMP_LOGIN_ENABLED mirrors that. The MDMP_* values always
     * describe the MDMP integration itself, not the shared-server routing.
     */
    public JSONObject getMDMPIntegrationDetails(Long loggedUserID){
        JSONObject integJSON = new JSONObject();
        try {
            integJSON.put("MDMP_INTEGRATED", isMDMPIntegrated());
            integJSON.put("MDMP_MENU_ENABLED", isMDMPMenuEnabled());
            integJSON.put("MDMP_COMPATIBLE",isMDMPBuildCompatible());
            integJSON.put("MDMP_KEY_VALID",isMDMPKeyValid());
            integJSON.put("MDMP_RUNNING",isMDMPServerRunning());
            String mdmpRole = getMDMPRole(loggedUserID);
            if(mdmpRole != null){
                integJSON.put("MDMP_ROLE",mdmpRole);
                integJSON.put("MDMP_LOGIN_ENABLED", true);
            }else{
                integJSON.put("MDMP_LOGIN_ENABLED", false);
            }
            integJSON.put("DC_MDM_INTEGRATED", isDCMDMIntegrated());
            integJSON.put("DC_MDM_MENU_ENABLED", isDCMDMMenuEnabled());
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Error while getting MDMP Integration detail{0}", ex);
        }
        return integJSON;
    }
    
    
    /**
     * Returns the page users open for MDM: the UEM MDM home page when the two share a server,
     * otherwise the MDMP base URL.
     */
    public String getMDMUrl(){
        String mdmUrl = "";
        if(isDCMDMPSame()){
            mdmUrl = getDCMDMUrl();
        } else{
            mdmUrl = getMDMPUrl();
        }
        return mdmUrl;
    }
    
    /**
     * Appends the MDM home-page path to the UEM base URL.
     */
    private String getDCMDMUrl(){
        String DCUrl = null;
        try{
            DCUrl = IntegrationUtil.getInstance().getMEAppURL("UEM Products");
        }catch(Exception e){
            e.printStackTrace();
        }
        String mdmPath= "/mdmTab.do?actionToCall=showHomePage";
        String mdmPageUrl= DCUrl.concat(mdmPath);
        return mdmPageUrl;
    }
    
    private  String getMDMPUrl(){
        try{
            return IntegrationUtil.getInstance().getMEAppURL("Mobile Device Manager Plus");
        }catch(Exception e){
            e.printStackTrace();
            return null;
        }
    }
    
    /**
     * Returns the MDM REST base for the routed server, ending in "/api/v1/mdm/" so an API
     * identifier can be appended directly.
     */
    public String getMDMAPIURL(){
        String mdmUrl = "";
        if(isDCMDMPSame()){
            mdmUrl = getDCMDMAPIUrl();
        } else{
            mdmUrl = getMDMPAPIUrl();
        }
        return mdmUrl;
    }
    
    /**
     * Used when a caller supplies APPURL: for base B and identifier server_details the request
     * goes to B + "/api/v1/mdm/server_details".
     */
    private String getMDMAPIURL(String mdmUrl){
        String mdmAPIPath= "/api/v1/mdm/";
        String mdmAPIUrl= mdmUrl.concat(mdmAPIPath);
        return mdmAPIUrl;
    }
    
    private String getMDMPAPIUrl(){
        String mdmpUrl = null;
        try{
            mdmpUrl = IntegrationUtil.getInstance().getMEAppURL("Mobile Device Manager Plus");
        }catch(Exception e){
            e.printStackTrace();
        }
        String mdmAPIPath= "/api/v1/mdm/";
        String mdmAPIUrl= mdmpUrl.concat(mdmAPIPath);
        return mdmAPIUrl;
    }
    
    private String getDCMDMAPIUrl(){
        String DCUrl = null;
        try{
            DCUrl = IntegrationUtil.getInstance().getMEAppURL("UEM Products");
        }catch(Exception e){
            e.printStackTrace();
        }
        String mdmAPIPath= "/api/v1/mdm/";
        String mdmAPIUrl= DCUrl.concat(mdmAPIPath);
        return mdmAPIUrl;
    }
    /**
     * Picks the key matching getMDMAPIURL's routing, so URL and key always refer to the same
     * server.
     */
    private String getMDMAPIKey(){
        String apiKey = "";
        if(isDCMDMPSame()){
            apiKey = getDCMDMAPIKey();
        } else{
            apiKey = getMDMPAPIKey();
        }
        return apiKey;
    }
    
    /**
     * Returns an empty string when MDMP is not integrated and null when the lookup throws; the
     * Authorization header is then sent with that value.
     */
    private String getMDMPAPIKey(){
        try{
            if(!IntegrationUtil.getInstance().isMEAppIntegrated("Mobile Device Manager Plus")){
                return "";
            }
            Long serviceId=IntegrationUtil.getInstance().getServiceID("Mobile Device Manager Plus");
            return IntegrationUtil.getInstance().getApiKey(serviceId);
        }catch(Exception e){
            e.printStackTrace();
            return null;
        }
    }
    
    /**
     * UEM counterpart of getMDMPAPIKey with the same empty-string and null results.
     */
    public  String getDCMDMAPIKey(){
        try{
                if(!IntegrationUtil.getInstance().isMEAppIntegrated("UEM Products")){
                    return "";
                }
            
            Long serviceId=IntegrationUtil.getInstance().getServiceID("UEM Products");
            return IntegrationUtil.getInstance().getApiKey(serviceId);
        }catch(Exception e){
            e.printStackTrace();
            return null;
        }
    }
    /**
     * Returns the stored MDMP service record, or null when the lookup throws.
     */
    private JSONObject getMDMPProductDetails(){
        try{
            return IntegrationUtil.getInstance().getIntegrationService("Mobile Device Manager Plus");
        }catch(Exception e){
            e.printStackTrace();
            return null;
        }
    }
    /**
     * Returns the UEM service configuration, or null when the lookup throws.
     */
    private JSONObject getDCProductDetails(){
        try{
            return IntegrationUtil.getInstance().getIntegrationServiceConfiguration("UEM Products");
        }catch(Exception e){
            e.printStackTrace();
            return null;
        }
    }
    
    
    /**
     * Single entry point for MDM traffic; every branch may return null when its helper catches an
     * exception, so callers must handle a null response as well as non-200 status codes.
     */
    public JSONObject requestMDM(String apiIdentifier, JSONObject apiParams, int requestType){
        JSONObject responseJSON = null;
        switch(requestType){
            case SDP_GET_METHOD:
                responseJSON = getResponseFromSDP(apiIdentifier, apiParams);
                break;
            case MDM_GET_METHOD:
                responseJSON = getResponseFromMDM(apiIdentifier, apiParams);
                break;
            case MDM_POST_METHOD:
                responseJSON = postPutDataToMDM(apiIdentifier, apiParams, true);
                break;
            case MDM_PUT_METHOD:
                responseJSON = postPutDataToMDM(apiIdentifier, apiParams, false);
                break;
            case MDM_DELETE_METHOD:
                responseJSON = deleteDatafromMDM(apiIdentifier, apiParams);
                break;
        }
        
        return responseJSON;
    }
    
    /**
     * apiParams can carry APPURL and APIKEY to override the routed URL and key; both are removed
     * from the caller's object so they are not sent as query parameters, and every remaining key
     * becomes a query parameter. getString throws for a non-string value, which ends in a null
     * result. On 200 the body is parsed as a JSON object; otherwise an empty object is used, and
     * statusCode, statusText and the raw responseBody are added in both cases.
     */
    private JSONObject getResponseFromMDM(String apiIdentifier, JSONObject apiParams){
        JSONObject responseJSON = null;
        String appUrl = "", apiKey = "";
        try {
            if(apiParams != null){
                if(apiParams.has("APPURL")){
                    appUrl = apiParams.optString("APPURL");
                    appUrl = getMDMAPIURL(appUrl);
                    apiParams.remove("APPURL");
                } else{
                    appUrl = getMDMAPIURL();
                }
                if(apiParams.has("APIKEY")){
                    apiKey = apiParams.optString("APIKEY");
                    apiParams.remove("APIKEY");
                } else{
                    apiKey = getMDMAPIKey();
                }
                appUrl = appUrl.concat(apiIdentifier);
            } else{
                appUrl = getMDMAPIURL();
                apiKey = getMDMAPIKey();
                appUrl = appUrl.concat(apiIdentifier);
            }
            
            URIBuilder uriBuilder = new URIBuilder(appUrl);
            if (apiParams != null && apiParams.length() != 0) {
               String[] keys = JSONObject.getNames(apiParams);
               for (String key : keys) {
                   uriBuilder.addParameter(key,apiParams.getString(key));
               }
           }
            HttpGet httpGet = new HttpGet(uriBuilder.build());
            httpGet.addHeader("Authorization", apiKey);
            
            // Goes through getInstance rather than this, so the account name comes from the
            // registered class; this class returns null and so adds no header.
            if(ServiceDeskUtil.isMSPLicense()){
               String accountName = getInstance().handleAccountHeader();
               if(accountName != null && !accountName.equalsIgnoreCase("")){
                   httpGet.setHeader("X-Customer-Name", accountName);
               }
           }
                    
            HttpClientBuilder httpClientBuilder = HttpClients.custom();
            CloseableHttpClient closableHttpClient = httpClientBuilder.build();
            HttpResponse response = closableHttpClient.execute(httpGet);
            
            String responseString = EntityUtils.toString(response.getEntity());
            int statusCode = response.getStatusLine().getStatusCode();
            if(statusCode == 200){
                responseJSON = new JSONObject(responseString);
            }else{
                responseJSON =new JSONObject();
            }
            String statusText = response.getStatusLine().getReasonPhrase();
            
            responseJSON.put("statusCode",statusCode);
            responseJSON.put("statusText",statusText);
            responseJSON.put("responseBody",responseString);
           
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Error while getting response from MDM{0}", e);
        }
        return responseJSON;
    }
    
    /**
     * Sends apiParams as a JSON body to the routed MDM URL, using POST when isPost is true and PUT
     * otherwise; with null apiParams the request has no body. URL and key are resolved before the
     * try, so a failure there is not caught here. The response is shaped like a GET result,
     * including responseBody.
     */
    private JSONObject postPutDataToMDM(String apiIdentifier, JSONObject apiParams, boolean isPost){
        JSONObject responseJSON = null;
        String apiUrl = getMDMAPIURL();
        apiUrl = apiUrl.concat(apiIdentifier);
        String apiKey = getMDMAPIKey();
        try {
            URIBuilder uriBuilder = new URIBuilder(apiUrl);
            HttpEntityEnclosingRequestBase method = null;
            HttpEntityEnclosingRequestBase request;
            if(isPost){
                request = new HttpPost(uriBuilder.build());
            } else{
                request = new HttpPut(uriBuilder.build());
            }
            request.addHeader("Authorization", apiKey);
                    
            if(ServiceDeskUtil.isMSPLicense()){
               String accountName = getInstance().handleAccountHeader();
               if(accountName != null && !accountName.equalsIgnoreCase("")){
                   request.setHeader("X-Customer-Name", accountName);
               }
           }
            if(apiParams != null){
                request.setEntity(new StringEntity(apiParams.toString(),ContentType.APPLICATION_JSON));
            }
            HttpClientBuilder builder = HttpClients.custom();
            builder.setRedirectStrategy(new DefaultRedirectStrategy());
            CloseableHttpClient client = builder.build();

            HttpResponse response = client.execute(request);
            String responseString = EntityUtils.toString(response.getEntity());
            int statusCode = response.getStatusLine().getStatusCode();
           if(statusCode == 200){
                responseJSON = new JSONObject(responseString);
            }else{
                responseJSON =new JSONObject();
            }
            String statusText = response.getStatusLine().getReasonPhrase();
            
            // Frees the connection once the body has been read into responseString; the result is
            // built from the copied values afterwards.
            request.releaseConnection();
            responseJSON.put("statusCode",statusCode);
            responseJSON.put("statusText",statusText);
            responseJSON.put("responseBody",responseString);
            
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception in postPutDataToMDM - {0}", e);
        }
        return responseJSON;
    }
    
    /**
     * Sends a DELETE built from the URL alone: apiParams is not sent and no customer-name header
     * is set. The result carries statusCode and statusText, plus the parsed body fields on 200,
     * but no responseBody entry.
     */
    private JSONObject deleteDatafromMDM(String apiIdentifier, JSONObject apiParams){
        JSONObject responseJSON = null;
        String apiUrl = getMDMAPIURL();
        apiUrl = apiUrl.concat(apiIdentifier);
        String apiKey = getMDMAPIKey();
        try {
            
            HttpDeleteWithBody method = new HttpDeleteWithBody(apiUrl); 
            method.addHeader("Authorization", apiKey);
            
            HttpClientBuilder builder = HttpClients.custom();
            builder.setRedirectStrategy(new DefaultRedirectStrategy());
            CloseableHttpClient client = builder.build();

            HttpResponse response = client.execute(method);
            String responseString = EntityUtils.toString(response.getEntity());
            int statusCode = response.getStatusLine().getStatusCode();
           if(statusCode == 200){
                responseJSON = new JSONObject(responseString);
            }else{
                responseJSON =new JSONObject();
            }
            String statusText = response.getStatusLine().getReasonPhrase();
            
            method.releaseConnection();
            responseJSON.put("statusCode",statusCode);
            responseJSON.put("statusText",statusText);
            
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception in deleteDatafromMDM - {0}", e);
        }
        return responseJSON;
    }
    
    /**
     * Answers requests that the service desk handles itself; only "reverseGeoCode" is recognised,
     * and any other identifier returns null.
     */
    private JSONObject getResponseFromSDP(String apiIdentifier, JSONObject apiParams){
        JSONObject responseJSON = null;
        try {
          if (apiIdentifier.equalsIgnoreCase("reverseGeoCode")) {
              responseJSON = getDeviceAddress(apiParams);
          }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Error while getting response from SDP{0}", e);
        }
        return responseJSON;
    }
    
    /**
     * Reads the map key from the MDM settings endpoint; any status other than 200 returns null. A
     * null response from requestMDM makes optInt throw, and getDeviceAddress catches it.
     */
    private String getZOHOMapAPIKey(){
        String zohoMapAPIKeyVal = null;
        JSONObject mdmResponseJSON = requestMDM("settings/zoho_maps_api_key", null, MDMSDPUtil.MDM_GET_METHOD);
        int statusCode = mdmResponseJSON.optInt("statusCode",-1);
        if(statusCode == 200){
            zohoMapAPIKeyVal = mdmResponseJSON.optString("zoho_maps_api_key");
        }
        return zohoMapAPIKeyVal;
    }
    
    /**
     * Reverse-geocodes a device position through the map service. latitude and longitude are
     * inserted unquoted into a JSON string, so "12.5" and "77.1" give {"lat":12.5,"lon":77.1},
     * which is sent with api_key as query parameters. If the key is still null, JSONObject.put
     * drops the api_key entry, so no key is sent. The parsed body on 200, or an empty object
     * otherwise, gets statusCode added; an exception returns null.
     */
    public JSONObject getDeviceAddress(JSONObject apiParams){
        String reverseGeoCodeAPI = "/v1/query/rgeocode";
        String mapBaseUrl = "https://maps.zoho.com";
        JSONObject responseJSON = null;
        try{
            if(zohoMapAPIKey == null){
                zohoMapAPIKey = getZOHOMapAPIKey();
            }
            JSONObject paramJSON = new JSONObject();
            String params = "{\"lat\":"+apiParams.optString("latitude")+",\"lon\":"+apiParams.optString("longitude")+"}";
            paramJSON.put("params", params);
            paramJSON.put("api_key", zohoMapAPIKey);
            URIBuilder uriBuilder = new URIBuilder(mapBaseUrl + reverseGeoCodeAPI);
            if (paramJSON != null) {
               String[] keys = JSONObject.getNames(paramJSON);
               for (String key : keys) {
                   uriBuilder.addParameter(key,paramJSON.optString(key));
               }
            }
            HttpGet method = new HttpGet(uriBuilder.build());
            HttpClientBuilder builder = HttpClients.custom();
            builder.setRedirectStrategy(new DefaultRedirectStrategy());
            CloseableHttpClient client = builder.build();
            HttpResponse response = client.execute(method);
           
            String responseString = EntityUtils.toString(response.getEntity());
            int statusCode = response.getStatusLine().getStatusCode();
            method.releaseConnection();
            if(statusCode == 200){
                responseJSON = new JSONObject(responseString);
            }else{
                responseJSON =new JSONObject();
            }
            responseJSON.put("statusCode",statusCode);
        } catch (Exception ex) {
            LOGGER.log(Level.WARNING, "Exception occurred while getGeoAddressFromZoho", ex);
        }
        return responseJSON;
    }
    
    /**
     * Base behaviour reports success without contacting anything; the class loaded by getInstance
     * can do the actual customer sync.
     */
    public boolean syncMDMPCustomers(Long loggedUserID) {
        return true;
    }

    /**
     * No-op here; account handling for requests is left to the class loaded by getInstance.
     */
    public void handleAccountForRequest(JSONObject dataJSON) {
        
    }
    
    public void setAccountName() {
    }
    
    /**
     * Returning null means the request helpers never add X-Customer-Name unless the class loaded
     * by getInstance returns a non-empty name.
     */
    public String handleAccountHeader() {
        return null;
    }
    
    /**
     * Returns a new empty map on each call, so callers see no customers unless the loaded class
     * supplies them.
     */
    public HashMap fetchMDMPCustomers() {
        HashMap mdmcustomerList = new HashMap();
        return mdmcustomerList;
    }
}
