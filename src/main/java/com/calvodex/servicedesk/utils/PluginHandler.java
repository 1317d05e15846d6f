/*
 * Loads the plugin integration definitions from an XML file, caches them, and calls each
 * integration's handler class by reflection. It also wraps service desk operations (users,
 * requests, notes, approvals, mail, bot chats and portal lookups) so plugins can use them through
 * one object. The definitions are read from XML once and kept as a JSON array under the key
 * "integrationsArray" in the shared static PLUGHANDLEROBJ. Every later handler lookup reads that
 * cache until someone replaces the key. Plugin JSON settings files are read and merged in the
 * integration/conf folder under the service desk root, and each path must resolve inside that
 * folder before it is used.
 */
package com.calvodex.servicedesk.utils;

import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.common.StringUtil;
import com.adventnet.servicedesk.helpdesk.util.ApprovalUtil;
import com.adventnet.servicedesk.notification.util.NotificationFactory;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.utils.HdSDAuthorizationUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.integrations.IntegrationUtil;
import com.calvodex.servicedesk.integrations.AppIntegrationHandler;
import com.calvodex.servicedesk.mvc.ActionForward;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.io.File;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringEscapeUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * Singleton facade with no instance fields; all shared state lives in the static JSON object.
 */
public class PluginHandler{
    /**
     * Created eagerly when the class loads; getInstance hands out this same object on every call.
     */
    private static final PluginHandler PLUGINHANDLER = new PluginHandler();
    /**
     * Mutable and static, so every caller and thread shares it; getAllHandlers stores the parsed
     * handler list here, and setPlugVariable can add or overwrite any key.
     */
    public static final JSONObject PLUGHANDLEROBJ = new JSONObject();
    private static Logger logger = Logger.getLogger(PluginHandler.class.getName());

    /**
     * Always returns the eagerly built instance; the declared exception is never raised by this
     * body.
     */
    public static PluginHandler getInstance() throws Exception {
        return PLUGINHANDLER;
    }

    /**
     * URLEncoding to avoid special characters.
     */
    public String urlEncode(String value) {
        // Stays null when encoding fails, for example when value is null, so callers must handle a
        // null result.
        String encodedValue = null;
        try{
            // Form-style encoding turns spaces into '+' and reserved characters into %XX, so "a
            // b&c" becomes "a+b%26c".
            encodedValue = URLEncoder.encode(value, "UTF-8");
        } catch (Exception e){
            e.printStackTrace();
        }
        return encodedValue;
    }
//In order to send a mail
    public void sendMail(String userMail , String title,String content) throws Exception {
        // Passes null for the two trailing notification arguments.
        NotificationFactory.getInstance().sendMailNotification(userMail, title,content,null,null);
    }
    /**
     *
     * @param saveObj {JSONObject} which needs to be saved
     * @param fileName {String} in which the attributes have to be stored
     * @return
     * @throws Exception
     */
    public boolean writeFile(JSONObject saveObj , String fileName) throws Exception{
        // The folder path ends with a separator, so fileName is appended directly to form the
        // target path.
        String integrationFolderPath = SDDataManager.getInstance().getRootDir() + File.separator + "integration" + File.separator +"conf" + File.separator ;
        String filePath = integrationFolderPath + fileName;
        File integrationFolder = new File(integrationFolderPath);
        File fileToWrite = new File(filePath);
        try {
            // Canonical paths resolve ".." segments and links; a name such as "../other.json" then
            // falls outside the conf folder and fails the prefix test.
            String canonicalFilePath = fileToWrite.getCanonicalPath();
            String canonicalIntegrationFolderPath = integrationFolder.getCanonicalPath();
            if (!canonicalFilePath.startsWith(canonicalIntegrationFolderPath)) {
                // Nothing is written when the target lies outside the conf folder.
                return false;
            }
        } catch (Exception e){
            logger.log(Level.SEVERE, "AppIntegrations_Handler_Custom.xml not found");
        }
        // Merges into the existing contents at top level only: saving {"b":{"y":2}} over
        // {"a":1,"b":{"x":1}} gives {"a":1,"b":{"y":2}}, because put replaces the whole value for
        // a key.
        JSONObject existingConfig = readFile(fileName);
        for(String key : saveObj.keySet()){
            existingConfig.put(key,saveObj.get(key));
        }
        // Rewrites the whole file with the merged JSON text rather than appending.
        CommonUtil.getInstance().writeFile(filePath, String.valueOf(existingConfig) , integrationFolderPath);
        return true;
    }

    /**
     * To find if the pluginID belongs to the user require the portalID for him to chat.
     */
    public long portalForPluginUserChat(String integrationName, Long userId) throws Exception {
        // Returns 0 when the user has no active chat for this integration, when no handler is
        // configured for the name, or when the reflective call fails.
        Long portalId = 0L;
        // The handler is consulted only while the user has a chat ID for this integration.
        if(SDPBotUtil.getInstance().getIntegrationChatID(userId, integrationName) != null) {
            try {
                JSONObject integrationObject = this.getHandler(integrationName);
                if (integrationObject == null) {
                    return 0L;
                }
                String className = integrationObject.getString("handler");
                String methodName = "getPortalForPluginUser";
                Class<?>[] portalParams = {Long.class};
                // Calls the handler's getPortalForPluginUser(Long) on a new instance and unboxes
                // the Long it returns.
                return (Long) this.invokeMethodByClassName(className, methodName, portalParams, userId);
            } catch (Exception ex) {
                logger.log(Level.SEVERE, "AppIntegrations_Handler_Custom.xml not found");
            }
        }
        return portalId;
    }

    /**
     * This method is used to invokeMethodByClassName
     */
    public Object invokeMethodByClassName(String className, String methodName, Class<?>[] methodParamTypes , Object ...methodArgs) throws Exception{
        // Loads the class by name; any class that is not an AppIntegrationHandler is never
        // instantiated, and the method returns null for it.
        Class<?> integrationClass = Class.forName(className);
        if (AppIntegrationHandler.class.isAssignableFrom(integrationClass)) {
            // Builds a fresh instance through the no-arg constructor on every call, so handlers
            // keep no state between calls made this way.
            Object integrationInstance = integrationClass.getDeclaredConstructor().newInstance();
            // getDeclaredMethod finds only methods declared on the class itself with exactly these
            // parameter types. Exceptions thrown inside the handler reach the caller wrapped in
            // InvocationTargetException.
            return integrationClass.getDeclaredMethod(methodName, methodParamTypes).invoke(integrationInstance, methodArgs);
        }
        return null;
    }

    /**
     * This method is used to verify plugin user.
     */
    public boolean handlePluginUserAuthentication(HttpServletRequest request,Long userId,String integrationName) {
        try {
            // Returns false when no configured integration has this name.
            JSONObject integrationObject = this.getHandler(integrationName);
            if(integrationObject == null){
                return false;
            }
            String className = integrationObject.getString("handler");
            String methodName = "handleUserAuthentication";
            Class<?>[] authParams = {Long.class, HttpServletRequest.class, JSONObject.class};
            // The handler receives a postObj already marked userVerified=true and is expected to
            // return a JSONObject with its verdict.
            JSONObject postObj = new JSONObject().put("userVerified",true);
            Object result = this.invokeMethodByClassName(className,methodName,authParams,userId,request,postObj);
            // optBoolean gives false when the key is missing. A null result, from a class that is
            // not a handler, throws here and is caught, so the method also returns false.
            return ((JSONObject) result).optBoolean("userVerified");
        } catch (Exception e) {
            logger.log(Level.SEVERE, "AppIntegrations_Handler_Custom.xml not found");
            return false;
        }
    }

    /**
     * This method is used for getting AppIntegration file.
     */
    public JSONObject readFile(String fileName) throws Exception{
        // Uses the same conf folder and containment check as writeFile. It returns null when the
        // path escapes the folder or cannot be canonicalised.
        String integrationFolderPath =  SDDataManager.getInstance().getRootDir() + File.separator + "integration" + File.separator + "conf" + File.separator ;
        String filePath = integrationFolderPath + fileName;
        File integrationFolder = new File(integrationFolderPath);
        File fileToWrite = new File(filePath);
        try{
            String canonicalFilePath = fileToWrite.getCanonicalPath();
            String canonicalIntegrationFolderPath = integrationFolder.getCanonicalPath();
            if (!canonicalFilePath.startsWith(canonicalIntegrationFolderPath)) {
                return null;
            }
        } catch(Exception e){
            logger.log(Level.SEVERE, "AppIntegrations_Handler_Custom.xml not found");
            return null;
        }
        // Parsing and missing-file behaviour depend on CommonUtil.readJSONFile.
        return CommonUtil.getInstance().readJSONFile(filePath);
    }

    /**
     *
     * @param hmpConnectionDetails {HashMap} of connection details
     * @return
     * @throws Exception
     */
    public JSONObject executeAPICall(HashMap<String,Object> hmpConnectionDetails) throws Exception{
        // The response must be JSON object text; otherwise the JSONObject constructor throws
        // JSONException to the caller.
        String response = (String) CommonUtil.getInstance().getResponseObject(hmpConnectionDetails);
        return new JSONObject(response);
    }

    public JSONObject getPlugVariable(){
        return PLUGHANDLEROBJ;
    }

    /**
     * Stores setObj under key in the shared object. Using the key "integrationsArray" replaces the
     * handler list that getAllHandlers returns from its cache.
     */
    public void setPlugVariable(String key, JSONObject setObj){
        if(PLUGHANDLEROBJ == null){
            PLUGHANDLEROBJ.put(key,setObj);
        }
        PLUGHANDLEROBJ.put(key, setObj);
    }

    public JSONObject getSDPUserDetails(JSONObject searchCriteria) throws Exception {
        // Builds a user list query that asks for the total count and filters by the given search
        // criteria.
        JSONObject list_info = new JSONObject();
        list_info.put("get_total_count", true);
        list_info.put("search_criteria", searchCriteria);
        APIResult result = SDPAPIUtil.invokeListAPICall("user", list_info, null, null, false, false).result;
        return result.getResultJSON(EntityOperation.GET);
    }

    /**
     * This method is used for getting the required details to create a request and invokeAddAPI.
     */
    public JSONObject handleCreateRequest(JSONObject requestObj) throws Exception{

        JSONObject inputData = new JSONObject();
        // The requester is sent as {"id": userID}; a missing userID becomes 0 through optLong, and
        // a missing subject or description becomes an empty string.
        inputData.put("requester",new JSONObject("{'id':" +requestObj.optLong("userID")+"}"));
        inputData.put("subject", requestObj.optString("subject"));
        inputData.put("description", requestObj.optString("description"));
        // The same userID is passed as the user on whose behalf the request is added.
        APIRequest apiRequest = SDPAPIUtil.invokeAddAPI(
                "request", null, inputData, requestObj.optLong("userID"), false,
                false, true, false, null, false, Boolean.TRUE
        );
        // Returns the result JSON of the add operation.
        return apiRequest.er.getResultJSON(EntityOperation.ADD);
    }

    /**
     * To get the Username for given ID.
     */
    public String getUsernameForID(long pluginUserId) throws Exception {
        return ServiceDeskUtil.getInstance().getUserName(pluginUserId);
    }

    /**
     * To find if the pluginID belongs to a technician or not.
     */
    public boolean isTechnician(long pluginUserId) throws Exception {
       return ServiceDeskUtil.getInstance().isTechnicianCheck(pluginUserId);
    }

    /**
     * To load SDP Bot Credential for user.
     */
    public void loadSDPBotCredential(long pluginUserId) throws Exception {
         // Loads the stored bot credential for this user.
         SDPBotUtil.getInstance().loadCredential(pluginUserId);
    }

    /**
     * Checks whether the user has no plugin integration chat id.
     */
    public boolean getPluginIntegrationChatID(long pluginUserId,String pluginName) throws Exception {
        // Returns true only when no chat ID exists for this user and plugin.
        return SDPBotUtil.getInstance().getIntegrationChatID(pluginUserId,pluginName) == null;
    }

    /**
     * End the plugin integration chat for the user.
     */
    public void endPluginIntegrationChat(long pluginUserId,String pluginName) throws Exception {
        SDPBotUtil.getInstance().endIntegrationChat(pluginUserId,pluginName);
    }

    /**
     * Get all the portals in which the user is available
     */
    public Map<Long, String> getPluginUserPortals(long pluginUserId) throws Exception {
        return MDHSettings.getInstance().getAccessiblePortals(pluginUserId);
    }

    /**
     * Get ProductionPortals
     */
    public Map<Long, String> getPluginUserProductionPortals() {
        return MDHSettings.getInstance().getProductionPortals();
    }

    /**
     * Get Default HelpDesk
     */
    public long getPluginDefaultHelpdesk() {
        return MDHSettings.getInstance().getDefaultHelpdeskId();
    }

    /**
     * Get MDH ThreadLocal HelpDesk
     */
    public long getMDHThreadHelpDesk() {
        // Reads the helpdesk bound to the current thread; it stays set on that thread until
        // changed.
        return MDHThreadLocal.getHelpdesk();
    }

    /**
     * Set MDH ThreadLocal HelpDesk
     */
    public void setMDHThreadHelpDesk(long helpdeskId) {
        // Binds the helpdesk to the current thread so later calls on the same thread run against
        // that portal.
        MDHThreadLocal.setHelpdeskId(helpdeskId);
    }

    /**
     * Set MDH ThreadLocal User ID
     */
    public void setMDHThreadUser(long pluginUserId) {
        MDHThreadLocal.setUserId(pluginUserId);
    }

    public JSONObject handlePluginIntegrationChat(long pluginUserId, JSONObject postObj, String pluginName) throws Exception {
      // Passes the chat payload through to the bot utility for this plugin.
      return SDPBotUtil.getInstance().handleIntegrationChat(pluginUserId, postObj, pluginName);
    }

    /**
     * Get the pending approvals of the user
     */
    public JSONArray pendingApprovalsForPlugin(long pluginUserId) throws Exception {
        return SDPBotUtil.getInstance().getPendingApprovals(pluginUserId);
    }

    /**
     * Get the open requests of the user
     */
    public JSONObject openRequestsForPlugin(long pluginUserId) throws Exception {
        return SDPBotUtil.getInstance().getOpenRequests(pluginUserId);
    }

    /**
     * This method is used to initialize Plugin.
     */
    public boolean initPlugin(){
        // Returns on the first handler whose class and no-arg initAction are found. Later entries
        // are not initialised once one is reached, and the result is true only if initAction
        // returned an ActionForward.
        try {
            JSONArray integrationArray = this.getAllHandlers();
            int arrayLen = integrationArray.length();
            for (int i = 0; i < arrayLen; i++) {
                JSONObject integrationObject = integrationArray.getJSONObject(i);
                try {
                    String className = integrationObject.getString("handler");
                    String methodName = "initAction";
                    // An empty parameter-type array selects the no-arg initAction, and no
                    // arguments are passed.
                    Object result = this.invokeMethodByClassName(className, methodName, new Class[0]);
                    return result instanceof ActionForward;
                } catch (ClassNotFoundException | NoSuchMethodException e) {
                    // A missing class or initAction moves on to the next entry instead of failing
                    // the loop.
                    logger.log(Level.SEVERE, "AppIntegrations_Handler_Custom.xml not found");
                }
            }
            return false;
        } catch(Exception e){
            // Any other failure, including a missing handler list, reports false.
            return false;
        }
    }

    /**
     * This method is get OTP Generated for plugin user.
     */
    public String generateOTP(Long pluginUserId) throws Exception{
        // The first group of a random UUID string is 8 hex characters, so the code is 8 uppercase
        // hex digits such as "3F2A9C1B". It does not depend on pluginUserId.
        return UUID.randomUUID().toString().toUpperCase().substring(0, 8);
    }

    /**
     * This method is to add note.
     */
    public JSONObject handleAddNote(JSONObject noteObj){
           // getString and getLong throw JSONException for missing keys before the try block, so
           // those errors reach the caller instead of yielding null.
           String noteContent = noteObj.getString("content");
           Long requestID = noteObj.getLong("requestID");
           Long userID = noteObj.getLong("userID");
           JSONObject inputData = new JSONObject();
           StringUtil strUtil = new StringUtil();
           try{
               // HTML escaping runs before the line-break replacement, so the inserted <br> tags
               // are kept as markup while user text is escaped.
               inputData.put("description", strUtil.replaceSomeString(StringEscapeUtils.escapeHtml(noteContent), "\\n", "<br>"));
               inputData.put("show_to_requester", true);
               // For example, requestID 42 gives "/requests/42/notes", which is resolved into
               // navigation info for the note API.
               String urlPath = "/requests/" + requestID + "/notes";
               NavigationInfo navInfo = SDPAPIUtil.getNavigationInfo(urlPath);
               APIRequest apiRequest = SDPAPIUtil.invokeAPICall("request_note", null, EntityOperation.ADD, inputData, navInfo,
                                                                 null,null, false, false, false,
                                                                 userID, false, null, false);
               // The note is added on behalf of userID and shown to the requester.
               return apiRequest.er.getResultJSON(EntityOperation.ADD);
           } catch (Exception e) {
               // Any API failure is printed, and the method then falls through to return null.
               e.printStackTrace();
           }
           return null;
    }

    /**
     * This method is to get Request Information
     */
    public JSONObject getRequestDetails(Long requestId) throws Exception{
        APIRequest apiRequest = SDPAPIUtil.invokeGetAPI("request", requestId, null, null, false, false, false, null);
        // Throws JSONException if the response has no "request" object.
        JSONObject result = apiRequest.result.getResultJSON(EntityOperation.GET);
        return result.getJSONObject("request");
    }

    /**
     * This method is used to handle Approval.
     */
    public JSONObject handleApprovalAction(JSONObject appObject) throws Exception{
        // The ID fields are required and throw when missing; action uses optBoolean, so an absent
        // action means reject.
        Long appID = appObject.getLong("appID");
        Long appLevelID = appObject.getLong("appLevelID");
        Long entityID = appObject.getLong("entityID");
        Long approverID = appObject.getLong("userID");
        boolean action = appObject.optBoolean("action");
        // Looks up the helpdesk that owns the entity and binds it to the thread before acting, so
        // the approval runs in that portal. The thread keeps this helpdesk afterwards.
        Long rangePortalId = MDHSettings.getInstance().getHelpdeskId(entityID);
        MDHThreadLocal.setHelpdeskId(rangePortalId);
        // Request approvals go straight to ApprovalUtil; every other entity is handled through the
        // change approval endpoint built below.
        if(appObject.getString("entity").equals("request")){
            return ApprovalUtil.getInstance().requestApprovalAction(action,appObject.getString("comment"), entityID, appLevelID, appID, approverID);
        }
        // For example, entityID 7, appLevelID 3 and action true produce
        // "/changes/7/approval_levels/3/approvals/approve".
        String url = "/changes/" + entityID + "/" + "approval_levels" + "/" + appLevelID + "/" + "approvals" + "/";
        String actionName = "reject";
        if(action){
            actionName = "approve";
        }
        url += actionName;
        // The comment is sent as approval.comments in the update body.
        JSONObject inputData = new JSONObject().put("approval",new JSONObject().put("comments",appObject.getString("comment")));
        APIRequest approvalActionApiRequest = SDPAPIUtil.invokeConvenienceOperation(
                "approval", appID ,url, EntityOperation.UPDATE, inputData, approverID,
                String.valueOf(action), null, false, false, false, false, null, Boolean.TRUE
        );
        // Returns the result JSON of the update operation.
        return approvalActionApiRequest.er.getResultJSON(EntityOperation.UPDATE);
    }

    /**
     * This method is to get if the user Login is Enabled.
     */
    public boolean isLoginEnabled(Long userId) throws Exception {
           // A user counts as having login enabled exactly when a login row exists for them.
           Row loginRow = HdSDAuthorizationUtil.getInstance().hasLogin(userId);
           if(loginRow == null){
               return false;
           }
           return true;
    }

    /**
     * This method is used to send Notification.
     */
    public JSONObject sendNotification(JSONObject desktopObj, Long pluginUserId) throws Exception {
        // Throws when the handler list cannot be loaded.
        JSONArray integrationArray = this.getAllHandlers();
        if(integrationArray != null) {
            for (int i = 0; i < integrationArray.length(); i++) {
                JSONObject integrationObject = integrationArray.getJSONObject(i);
                // Only entries that set notification to true and name a handler are tried, in
                // configuration order.
                boolean isNotificationEnabled = integrationObject.optBoolean("notification",false);
                if(isNotificationEnabled && integrationObject.has("handler")){
                    try {
                        String className = integrationObject.getString("handler");
                        String methodName = "sendNotification";
                        Class[] notifParams = {JSONObject.class, Long.class};
                        Object result = this.invokeMethodByClassName(className, methodName, notifParams,desktopObj,pluginUserId);
                        // A null result, or any result that is not a JSONObject, moves on to the
                        // next handler; the first JSONObject returned ends the search.
                        if(result == null){
                            continue;
                        } else if(result instanceof JSONObject){
                            return (JSONObject) result;
                        }
                    } catch (ClassNotFoundException | NoSuchMethodException e) {
                        // A missing class or method skips that entry; exceptions thrown inside a
                        // handler still propagate to the caller.
                        logger.log(Level.SEVERE, "AppIntegrations_Handler_Custom.xml not found");
                    }
                }
            }
        }
        return null;
    }

    /**
     * This method is used to get Handlers.
     */
    public JSONArray getAllHandlers() throws Exception {
        JSONArray integrationsArray = new JSONArray();
        // After the first successful load the XML is not read again; the cached array is returned
        // as long as the key is present.
        if (PLUGHANDLEROBJ.has("integrationsArray")) {
            integrationsArray = PLUGHANDLEROBJ.optJSONArray("integrationsArray");
            return integrationsArray;
        }
        try {
                JSONObject plugins = this.readConfigurationXML("AppIntegrations_Handler_Custom.xml");
            // XML-to-JSON conversion yields an array when there are several integration elements
            // and a single object when there is one. Both cases are normalised to an array here.
            if (plugins.optJSONArray("integration") != null) {
                    integrationsArray = plugins.getJSONArray("integration");
            } else {
                JSONObject integrationObject = plugins.getJSONObject("integration");
                    integrationsArray.put(integrationObject);
            }
            // Cached only on success, so a failed load is retried on the next call.
            PLUGHANDLEROBJ.put("integrationsArray", integrationsArray);
             return integrationsArray;
        }catch(Exception e){
                // A missing file or a missing integration element ends here, and the method
                // returns null without caching anything.
                logger.log(Level.INFO, "File not found");
        }
        return null;
    }
    /**
     * This method is used to getHandler.
     */
    public JSONObject getHandler(String serviceName) throws Exception{
        // Throws NullPointerException when the handler list could not be loaded.
        JSONArray integrationArray = this.getAllHandlers();
        JSONObject handlerObject = null;
        int arrayLen = integrationArray.length();
        for (int i = 0; i < arrayLen; i++) {
            JSONObject integrationObject = integrationArray.getJSONObject(i);
            String integrationName = integrationObject.optString("name");
            // Linear search where the first entry whose name matches exactly wins; null is
            // returned when nothing matches.
            if (integrationName.equals(serviceName)) {
                handlerObject = integrationObject;
                break;
            }
        }
        return handlerObject;
    }

    /**
     * This method is used to readConfigurationXML.
     */
    private JSONObject readConfigurationXML(String fileName) throws Exception{
        try {
            // Resolved from the parent of the JVM working directory, not from the SDDataManager
            // root used by readFile and writeFile.
            String xmlPath = System.getProperty("user.dir") + File.separator + ".."+ File.separator +  "integration" + File.separator + "conf" + File.separator + fileName ;
            Document xmlFile = CommonUtil.getInstance().getXmlDocument(xmlPath);
            String query = "integrations";
            // Finds the integrations element and converts it; the same key is then unwrapped from
            // the resulting JSON.
            Node node = CommonUtil.getInstance().findElement(xmlFile, query);
            JSONObject data = CommonUtil.getInstance().convertXmlNodeToJsonObject(node);
            return data.getJSONObject("integrations");
        }catch (Exception e){
            // Returns null on any failure, and getAllHandlers treats that as a load failure.
            logger.log(Level.INFO, "{0} not found", fileName);
        }
        return null;
    }

    public String encryptValue(String value) throws Exception {
        // Encryption and decryption are delegated to IntegrationUtil with its own keys and format.
        return IntegrationUtil.getInstance().getEncryptedValue(value);
    }

    public String decryptValue(String value) throws Exception {
        return IntegrationUtil.getInstance().getDecryptedValue(value);
    }
}
