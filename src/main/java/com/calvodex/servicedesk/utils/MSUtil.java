/*
 * Builds signed actionable-card HTML for outgoing notification mail and checks Microsoft-issued
 * tokens for the integrations named by serviceName. getAdaptiveCardJSONStr takes a cached card
 * template, fills its i18n and ${...} placeholders and request fields, signs the card as an RS256
 * JWT with the service's private key, and puts it in a script tag ahead of the original mail body.
 * Incoming calls are checked against per-service public keys in msPublicKeys. Sign-in ID tokens
 * are checked against tenant keys in mstenantPublicKeys and against a nonce that
 * getSignInCardObject stores in msnonceMap, keyed by service and object ID. The card actions (add
 * note, resolve, pick up) switch the MDHThreadLocal user and helpdesk for the API call and restore
 * them in finally.
 */
package com.calvodex.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.common.MailUtilities;
import com.adventnet.servicedesk.common.StringUtil;
import com.adventnet.servicedesk.notification.util.NotificationFactory;
import com.adventnet.servicedesk.notification.util.NotificationStringParser;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.integrations.IntegrationUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import io.jsonwebtoken.Claims;
import io.jsonwebtoken.JwsHeader;
import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.SignatureAlgorithm;
import io.jsonwebtoken.SigningKeyResolver;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.URLEncoder;
import java.security.Key;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.PKCS8EncodedKeySpec;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang.StringEscapeUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class MSUtil {
    /**
     * Replaced on every getInstance call with a bundle for the JVM default locale. Supplies the
     * success messages and the default i18n text for cards.
     */
    public static SDResourceBundle bnd;

    /**
     * Created by the first getInstance call and returned by every later one.
     */
    private static MSUtil msUtil = null;
    private static Logger logger = null;
    private static IntegrationUtil integrationUtil = null;
    private static SDPBotUtil sdpBotUtil = null;

    /**
     * Written by setServiceName at the start of validateIDToken and validateIncomingRequest.
     * Because it is static, one value is shared by every caller.
     */
    private static String serviceName = null;

    /**
     * Maps a service name to a map from key id (kid) to public key, read from that service's JWKS
     * document. getPublicKeys fills an entry when it is absent or empty, and the keys verify the
     * bearer tokens on incoming requests.
     */
    private Map<String, Map<String, PublicKey>> msPublicKeys;
    /**
     * Same shape as msPublicKeys, but holds the tenant's signing keys used for sign-in ID tokens.
     * An entry is refetched when a token names a kid that the entry lacks.
     */
    private Map<String, Map<String, PublicKey>> mstenantPublicKeys;

    /**
     * Maps a service name to a map from object ID to {"nonce", "conversation"}.
     * getSignInCardObject writes the entries, validateIDToken reads the nonce, and mapSDPUser
     * removes the entry once the user is handled.
     */
    private Map<String, Map<String, JSONObject>> msnonceMap;

    /**
     * Group 1 is the name inside ${...}; "${module_id}" yields "module_id". A $i{...} placeholder
     * does not match, because the { must follow the $ directly.
     */
    private static Pattern contentPattern = Pattern.compile("[$][{]([a-zA-Z0-9._]+)[}]");
    /**
     * Matches $i{key}; "$i{sdp.a.b}" yields the key "sdp.a.b".
     */
    private static Pattern i18nPattern = Pattern.compile("[$][i][{]([a-zA-Z0-9._]+)[}]");

    private MSUtil() throws Exception {
        integrationUtil = IntegrationUtil.getInstance();
        sdpBotUtil = SDPBotUtil.getInstance();
        logger = Logger.getLogger(MSUtil.class.getName());
        serviceName = null;
        // The outer maps are concurrent. The inner maps stored by getPublicKeys and
        // getTenantPublicKeys are plain HashMaps, and the signing-key resolvers cast them to that
        // type.
        msPublicKeys = new ConcurrentHashMap<>();
        mstenantPublicKeys = new ConcurrentHashMap<>();
        msnonceMap = new ConcurrentHashMap<>();
    }

    /**
     * A Microsoft sign-in or bot-framework address: the setting sdp.ms.login.url (an address on this
     * machine) takes the place of its scheme and host when it is set.
     */
    public static String getMicrosoftURL(String url) {
        String base = System.getProperty("sdp.ms.login.url");
        return base == null ? url : base + url.substring(url.indexOf('/', "https://".length()));
    }

    public static MSUtil getInstance() throws Exception {
        if (msUtil == null) {
            msUtil = new MSUtil();
        }
        // Runs on every call, not only on the first, so bnd follows the current default locale
        // even after the singleton exists.
        Locale locale = Locale.getDefault();
        bnd = new SDResourceBundle(locale);
        return msUtil;
    }

    /**
     * Fills each $i{key} from the given bundle. If getString throws, the key text itself is used,
     * so "$i{a.b}" becomes "a.b". If getString returns null, the placeholder stays. replaceAll
     * replaces every copy of a placeholder at once, so later matches of the same placeholder in
     * the original text have nothing left to replace.
     */
    private String fillValuesForI18nKeys(String cardContent, SDResourceBundle sdbnd){
        String group,key,value;
        Matcher match=i18nPattern.matcher(cardContent);
        while (match.find()) {
            group=match.group();
            key=match.group(1);
            value=key;
            try{
                value=sdbnd.getString(key);
            }catch(Exception e){
            }
            if(value != null){
                // Pattern.quote and quoteReplacement make $, braces and backslashes in the
                // placeholder or the value count literally rather than as regex syntax.
                cardContent=cardContent.replaceAll(Pattern.quote(group),Matcher.quoteReplacement(value));
            }
        }
        return cardContent;
    }

    /**
     * Returns content unchanged unless several things hold. The service must be enabled, the
     * notification type must be enabled for it, the template must have an Office365 entry for the
     * type, and signing must succeed. Any exception is printed and content is returned as it came
     * in. On success the result is an HTML page whose head holds the signed card and whose body
     * holds the original content.
     */
    public String getAdaptiveCardJSONStr(String content, Long userId, DataObject entityObj, String serviceName, JSONObject entityInfoObj) throws Exception {
        String connectorCardContent=null;
        try{
            if(!integrationUtil.getIsIntegrationServiceEnabled(serviceName)){
                logger.log(Level.FINE, "{0} Is not enabled", new Object[]{serviceName});
                return content;
            }else{
                // getString throws when notify_type is absent. The outer catch then returns the
                // original content.
                String notificationType = entityInfoObj.getString("notify_type");
                Long serviceId = integrationUtil.getIntegrationServiceID(serviceName);
                if(!isActionableCardNotifEnabled(serviceId, notificationType)){
                    logger.log(Level.FINE, "{0} Is not enabled", new Object[]{notificationType});
                    return content;
                }
                // Returns null when the template file cannot be read. The null check below then
                // leaves the mail as plain content.
                JSONObject connectorCardJson = getConnectorCardJson();
                if(connectorCardJson == null || !connectorCardJson.has(notificationType)) {
                    return content;
                }
                logger.log(Level.FINE, "Notification type for the service::: {0} is:: {1}} and the userId is:: {2}", new Object[]{serviceName,notificationType,userId});
                // Only the Office365 variant of each notification type's template is used.
                String connectorCardMailClient = "Office365";
                JSONObject notificationTypeJson = connectorCardJson.getJSONObject(notificationType);
                if(connectorCardMailClient != null  && notificationTypeJson.has(connectorCardMailClient)) {
                    JSONObject cardJson = notificationTypeJson.getJSONObject(connectorCardMailClient);

                    if(cardJson != null) {

                        // The copy is made by serialising and reparsing. This keeps the
                        // hideOriginalBody and placeholder edits below from changing the template
                        // held in the cache.
                        cardJson = new JSONObject(cardJson.toString());
                        String module = entityInfoObj.getString("module");

                        // For requests with no entity passed in, the notification data is loaded
                        // from module_id. A non-numeric module_id makes new Long throw, and the
                        // mail goes out unchanged.
                        if (entityObj == null && "request".equals(module)) {
                            String request_id = entityInfoObj.getString("module_id");
                            entityObj = WorkOrderUtil.getInstance().getRequestNotificationDO(new Long(request_id), userId, notificationType );
                        }

                        JSONObject adaptiveCardJSON=cardJson.getJSONObject("adaptiveCardSerialized");
                        // Taken from the ACTIONABLECARD_NOTIFICATIONS row for this service and
                        // type. It is true when there is no such row.
                        adaptiveCardJSON.put("hideOriginalBody",isHideOrginalBody(serviceId, notificationType));

                        String cardContent=adaptiveCardJSON.toString();
                        // Technician intimation mails and mails with no user are localised with
                        // the default-locale bnd. All others use a bundle built for the receiving
                        // user.
                        if("TechIntimation_E-Mail".equals(notificationType) || userId == null){
                            cardContent=fillValuesForI18nKeys(cardContent, bnd);
                        }else{
                            SDResourceBundle userbnd=new SDResourceBundle(userId);
                            cardContent=fillValuesForI18nKeys(cardContent, userbnd);
                        }
                        // Runs after the i18n pass, so a localised text that contains ${module_id}
                        // is filled as well.
                        cardContent=fillvaluesForContent(cardContent, entityInfoObj, serviceId);
                        if("request".equals(module)){
                            JSONObject cardContentObj = new JSONObject(cardContent);
                            // Fields are filled twice: first per TextBlock and FactSet value, then
                            // again over the whole serialised card by the parser call below.
                            cardContentObj = replaceRequestDollarValues(entityObj,cardContentObj,userId,notificationType);
                            cardContent = cardContentObj.toString();
                            cardContent=NotificationStringParser.getInstance().getNotificationString(entityObj,cardContent,false,userId,notificationType);
                            // remove the action buttun if user don't have permission
                            if(entityInfoObj.optString("notify_type").equals("Approval_Request_E-Mail")) {
                                // optLong yields 0 when module_id is missing, and that value is
                                // passed to the permission check.
                                boolean isPermittedForUser = WorkOrderUtil.getInstance().checkUserAccessPersmission(Long.valueOf(entityInfoObj.optLong("module_id")), entityObj, userId);
                                if(!isPermittedForUser) { // remove the action buttun if user don't have permission
                                    cardContentObj = new JSONObject(cardContent);
                                    JSONArray bodyArray = cardContentObj.getJSONArray("body");
                                    for (int i = 0; i < bodyArray.length(); i++) {
                                        JSONObject bodyObject = bodyArray.getJSONObject(i);
                                        if(bodyObject.has("columns")) {
                                            JSONArray columnsArray = bodyObject.getJSONArray("columns");

                                            for (int j = 0; j < columnsArray.length(); j++) {
                                                JSONObject columnObject = columnsArray.getJSONObject(j);
                                                if(columnObject.has("items")) {
                                                    JSONArray itemsArray = columnObject.getJSONArray("items");

                                                    for (int k = 0; k < itemsArray.length(); k++) {
                                                        JSONObject itemObject = itemsArray.getJSONObject(k);
                                                        if(itemObject.has("type") && itemObject.getString("type").equals("ActionSet")) {
                                                            JSONArray actionsArray = itemObject.getJSONArray("actions");

                                                            for (int l = 0; l < actionsArray.length(); l++) {
                                                                JSONObject actionObject = actionsArray.getJSONObject(l);
                                                                if(actionObject.has("type") && actionObject.getString("type").equals("Action.OpenUrl")) {
                                                                    actionObject.put("url",entityInfoObj.optString("htmlURL"));
                                                                }
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                    cardContent = cardContentObj.toString();
                                }
                            }

                        }
                        JSONObject serviceObject = integrationUtil.getIntegrationService(serviceName);
                        // Returns the compact JWT whose adaptiveCardSerialized claim holds the
                        // filled card text.
                        cardContent = getEncodedSignedCard(cardContent,serviceObject,userId,notificationType, module);
                        if(cardContent!=null) {
                            connectorCardContent = "<html><head>";
                            connectorCardContent += "<meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\">";
                            connectorCardContent += ("<script type=\"application/AdaptiveCard+json\">");
                            // Wraps the JWT as
                            // {"type":"SignedAdaptiveCard","signedAdaptiveCard":<jwt>}, which
                            // becomes the script body in the mail head.
                            cardContent = replaceEncodedMessage(cardContent);
                            connectorCardContent += cardContent;
                            connectorCardContent += "</script>"+"</head><body>";
                            connectorCardContent += content;
                            connectorCardContent += "</body></html>";
                            content = connectorCardContent;
                        }
                    }
                }
            }
        }catch(Exception e){
            e.printStackTrace();
        }
        return content;
    }

    private static String replaceEncodedMessage(String cardContent) throws Exception {
        JSONObject signedMessageCard = new JSONObject();
        signedMessageCard.put("type","SignedAdaptiveCard");
        signedMessageCard.put("signedAdaptiveCard",cardContent);
        return signedMessageCard.toString();
    }

    /**
     * Reads integration/conf/ConnectorCard.json under user.dir/.. and caches it under
     * OUTLOOK_CONNECTORCARD_JSON. Later calls take the cached object. Read failures are logged,
     * and null is returned.
     */
    private static JSONObject getConnectorCardJson(){
        JSONObject connectorCardJSON = (JSONObject)CacheUtil.getFromCache("OUTLOOK_CONNECTORCARD_JSON");
        try
        {
            if(connectorCardJSON == null) {
                connectorCardJSON = new JSONObject();
                String file_path = System.getProperty("user.dir") + File.separator + ".." + File.separator + "integration" + File.separator + "conf" + File.separator + "ConnectorCard.json";
                connectorCardJSON = CommonUtil.getInstance().readJSONFile(file_path);
                ArrayList list = new ArrayList();
                CacheUtil.addToCache("OUTLOOK_CONNECTORCARD_JSON", connectorCardJSON, list);
            }
            return connectorCardJSON;
        }
        catch(Exception e) {
            logger.log(Level.SEVERE, "Exception on Reading the ConnectorCard.json for connector card configurations : ", new Object[] {
                    e
            });
        }
        return null;
    }

    /**
     * Fills ${name} placeholders; unknown names, or names whose key entityInfoObj lacks, stay as
     * written. office_link becomes the outlookOffice hosted domain plus
     * "/AppIntegrations?serviceName=outlookOffice&appKey=" and the appKey from this service's
     * configuration. For example, entityInfoObj {"module_id":"42"} turns "${module_id}" into "42".
     */
    private static String fillvaluesForContent(String cardContent,JSONObject entityInfoObj, Long serviceID) throws Exception {
        String group,key,value;
        Matcher match=contentPattern.matcher(cardContent);
        while (match.find()) {
            group=match.group();
            key=match.group(1);
            value=null;
            if("office_link".equals(key)){
                JSONObject serviceConfigObject = integrationUtil.getIntegrationServiceConfiguration(serviceID);
                String appKey = serviceConfigObject.getString("appKey");
                String hostedDomain = integrationUtil.getIntegrationServiceHostedDomain("outlookOffice");  // hosted domain of the office integration
                value = hostedDomain + "/AppIntegrations?serviceName=outlookOffice&appKey=" + appKey;
            }else if("module_id".equals(key) && entityInfoObj.has("module_id")){
                value = entityInfoObj.getString("module_id");
            }else if("level_number".equals(key) && entityInfoObj.has("level_number")){
                value = entityInfoObj.getString("level_number");
            }else if("approval_id".equals(key) && entityInfoObj.has("approval_id")){
                value = entityInfoObj.getString("approval_id");
            }
            if(value!=null){
                cardContent=cardContent.replaceAll(Pattern.quote(group),Matcher.quoteReplacement(value));
            }
        }
        return cardContent;
    }

    /**
     * Returns null when the mail settings have no outgoing_address, so the sender claim is then
     * null.
     */
    private static String getSenderEmailId() throws Exception {
        JSONObject outgoingMailDetailsObj = MailUtilities.getInstance().getOutgoingEmailAddress();
        if (outgoingMailDetailsObj.has("outgoing_address")) {
            return outgoingMailDetailsObj.getJSONObject("outgoing_address").getString("email");
        }
        return null;
    }

    /**
     * Signs the card as an RS256 JWT. The claims are sender, originator, the card text, iat, and
     * recipientsSerialized, a JSON array of recipient email addresses serialised as text. The
     * private key is read from the service configuration as Base64 PKCS#8 RSA. A bad key makes
     * generatePrivate throw, and the caller then falls back to plain content.
     */
    private static String getEncodedSignedCard(String adaptiveCardStr, JSONObject serviceObject, Long userId, String notificationType, String module) throws Exception{
        Map<String, Object> header = new HashMap();
        header.put("alg", "RS256");
        header.put("typ", "JWT");
        Map<String, Object> body = new HashMap();
        body.put("sender", getSenderEmailId());
        body.put("originator", serviceObject.getJSONObject("configuration").getString("originator"));
        body.put("adaptiveCardSerialized",adaptiveCardStr);
        // iat is stored as a decimal string of epoch seconds, not as a number.
        body.put("iat", Long.toString(Instant.now().getEpochSecond()));
        JSONArray userEmailsArray = new JSONArray();
        if(userId != null) {
            String userEmailId = ServiceDeskUtil.getInstance().getUserEMailID(userId);
            userEmailsArray.put(userEmailId);
        }
        // For request technician intimation mails, every user notified for the ESCALATETOID
        // setting is added. A user already added above is not removed, so an address may appear
        // twice.
        if("request".equals(module) && "TechIntimation_E-Mail".equals(notificationType)){
            Long escToID = (Long)HdServiceDeskUtil.getInstance().getDefaultConfigValue("ESCALATETOID");
            Hashtable userEmailHash = NotificationFactory.getInstance().getUsersToNofity(escToID, "E-Mail");
            // The Hashtable maps user id to email address. Its values are added in enumeration
            // order.
            for (Enumeration en = userEmailHash.keys(); en.hasMoreElements();){
                Long temp = (Long)en.nextElement();
                String userEmailId = (String)userEmailHash.get(temp);
                userEmailsArray.put(userEmailId);
            }
        }
        body.put("recipientsSerialized", userEmailsArray.toString());
        String privateKey1 = serviceObject.getJSONObject("configuration").getString("privateKey");
        byte[] pkcs8EncodedBytes = Base64.decodeBase64(privateKey1);
        PKCS8EncodedKeySpec keySpec = new PKCS8EncodedKeySpec(pkcs8EncodedBytes);

        KeyFactory kf = KeyFactory.getInstance("RSA");
        PrivateKey privKey = kf.generatePrivate(keySpec);
        SignatureAlgorithm sAlgorithm = SignatureAlgorithm.RS256;
        String jwtoken = Jwts.builder().setHeader(header).setClaims(body).signWith(sAlgorithm , privKey).compact();
        return jwtoken;
    }
    public void setMDHThreadLocal(Long userId,Long portalId) {
        MDHThreadLocal.setUserId(userId);
        MDHThreadLocal.setHelpdeskId(portalId);
    }

    /**
     * Same effect as setMDHThreadLocal with the order reversed. The action methods pass it the
     * values captured before the switch, which may be null.
     */
    public void reSetMDHThreadLocal(Long userId,Long portalId){
        MDHThreadLocal.setHelpdeskId(portalId);
        MDHThreadLocal.setUserId(userId);
    }

    /**
     * Runs as userId on the helpdesk that owns the work order. A blank note gives status 400 with
     * a localised message. On success or an API error, the result comes from
     * getReturnObjFromAPIResponse. Any exception leaves an empty object, with no status.
     */
    public JSONObject performAddNoteOperation(Long userId, String workorderId, String note_desc, String mode) throws Exception {
        JSONObject returnObj = new JSONObject();
        Long previousUserId = MDHThreadLocal.getUserId();
        Long previousPortalID = MDHThreadLocal.getHelpdesk();
        try {
            Long rangePortalId = MDHSettings.getInstance().getHelpdeskId(new Long(workorderId));
            setMDHThreadLocal(userId, rangePortalId);
            JSONObject inputData = new JSONObject();
            StringUtil strUtil = new StringUtil();
            // The blank check uses a copy in which "\\n" sequences become spaces, so a note made
            // only of those sequences and spaces is rejected.
            String replaced_note_desc = strUtil.replaceSomeString(note_desc, "\\n", " ");
            if (replaced_note_desc.trim().equals("")) {
                SDResourceBundle userbnd = new SDResourceBundle(userId);
                returnObj.put("status", 400);
                returnObj.put("display_message", userbnd.getString("sdp.request.notes.addnotes.jserror"));
            } else {
                // The text is HTML-escaped before "\\n" sequences become <br>. This order keeps
                // the inserted <br> tags from being escaped.
                inputData.put("description", strUtil.replaceSomeString(StringEscapeUtils.escapeHtml(note_desc), "\\n", "<br>"));
                inputData.put("show_to_requester", true);
                String urlPath = "/requests/" + workorderId + "/notes";
                NavigationInfo navInfo = SDPAPIUtil.getNavigationInfo(urlPath);
                // Posts to /requests/{id}/notes as a request_note ADD. show_to_requester is true,
                // so the requester can see the note.
                APIRequest apiRequest = SDPAPIUtil.invokeAPICall("request_note", null, EntityOperation.ADD, inputData, navInfo, null, null, false, false, false, userId, false, null, false);
                JSONObject responseObj = apiRequest.er.getResultJSON(EntityOperation.ADD);
                returnObj = getReturnObjFromAPIResponse(responseObj, mode);
            }
        }catch (Exception e){
            e.printStackTrace();
        }finally {
            reSetMDHThreadLocal(previousUserId,previousPortalID);
        }
        return returnObj;
    }

    /**
     * Sets the request to the status named "Resolved" and adds the comment. The status id goes in
     * as {"id":"<id>"}; id 2 gives {"id":"2"}. Any exception yields an empty object, with no
     * status.
     */
    public JSONObject performResolveRequestAction(Long userId , String workorderId, String status_change_comment, String mode) throws Exception {
        JSONObject returnObj = new JSONObject();
        Long previousUserId = MDHThreadLocal.getUserId();
        Long previousPortalID = MDHThreadLocal.getHelpdesk();
        try {
            Long rangePortalId = MDHSettings.getInstance().getHelpdeskId(new Long(workorderId));
            setMDHThreadLocal(userId, rangePortalId);
            JSONObject inputData = new JSONObject();
            StringUtil strUtil = new StringUtil();
            status_change_comment = strUtil.replaceSomeString(status_change_comment, "\\n", " ");
            Long resolved_statusId = HdServiceDeskUtil.getInstance().getStatusID("Resolved");
            // org.json accepts the single-quoted form, so this parses to a normal object.
            inputData.put("status", new JSONObject("{'id':'" + resolved_statusId + "'}"));
            inputData.put("status_change_comments", status_change_comment);
            APIRequest apiRequest = SDPAPIUtil.invokeAPICall("request", new Long(workorderId), EntityOperation.UPDATE, inputData, null, null, null, false, false, false, userId, false, null, false);
            JSONObject responseObj = apiRequest.er.getResultJSON(EntityOperation.UPDATE);
            returnObj = getReturnObjFromAPIResponse(responseObj, mode);
        } catch(Exception e){
            e.printStackTrace();
        }finally {
            reSetMDHThreadLocal(previousUserId,previousPortalID);
        }
        return returnObj;
    }

    /**
     * Assigns the request to the acting user as its technician. Unlike the other actions, an
     * exception here gives status 400 with a fixed English message.
     */
    public JSONObject performPickUpAction(Long userId, String workorderId, String mode) throws Exception {
        JSONObject returnObj = new JSONObject();
        Long previousUserId = MDHThreadLocal.getUserId();
        Long previousPortalID = MDHThreadLocal.getHelpdesk();
        try{
            Long rangePortalId = MDHSettings.getInstance().getHelpdeskId(new Long(workorderId));
            setMDHThreadLocal(userId, rangePortalId);
            SDResourceBundle userbnd = new SDResourceBundle(userId);
            JSONObject inputData = new JSONObject();
            inputData.put("technician", new JSONObject("{'id':'" + userId + "'}"));
            APIRequest apiRequest = SDPAPIUtil.invokeAPICall("request", new Long(workorderId), EntityOperation.UPDATE, inputData, null, null, null, false, false, false, userId, false, null, false);
            JSONObject responseObj = apiRequest.er.getResultJSON(EntityOperation.UPDATE);
            returnObj = getReturnObjFromAPIResponse(responseObj,mode);
        }catch (Exception e){
            e.printStackTrace();
            returnObj.put("status",400);
            returnObj.put("display_message", "Exception while performing the operation");
        }finally {
            reSetMDHThreadLocal(previousUserId,previousPortalID);
        }
        return returnObj;
    }

    /**
     * A response_status.status_code of 2000 maps to status 200 and the success message for the
     * action. Anything else maps to 400, using the first message text followed by its fields array
     * and field. For example, "Invalid input" with field "status" gives "Invalid input status". A
     * response without response_status gives an empty object.
     */
    private JSONObject getReturnObjFromAPIResponse(JSONObject responseObj,String action) throws Exception {
        JSONObject returnObj = new JSONObject();
        try {
            if (responseObj.getJSONObject("response_status").getLong("status_code") == 2000) {
                returnObj.put("status", 200);
                returnObj.put("display_message", getActionSuccessMesg(action));
            } else {
                JSONArray error_message_array = responseObj.getJSONObject("response_status").getJSONArray("messages");
                JSONObject error_message_obj = error_message_array.getJSONObject(0);
                String error_message = error_message_obj.getString("message");
                if (error_message_obj.has("fields")) {
                    JSONArray fields_array = error_message_obj.getJSONArray("fields");
                    error_message = error_message + " " + fields_array.toString();
                }
                if (error_message_obj.has("field")) {
                    String field = error_message_obj.getString("field");
                    error_message = error_message + " " + field;
                }
                returnObj.put("status", 400);
                returnObj.put("display_message", error_message);
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        return returnObj;
    }

    /**
     * Picks the success text by mode from the default-locale bnd. An unknown mode gives null.
     */
    private String getActionSuccessMesg (String action){
        String message = null;
        switch (action){
            case "add_note":
                message = bnd.getString("sdp.app.request.note.add.success");
                break;
            case "mark_as_resolved":
                message = bnd.getString("sdp.request.viewrequest.resolved.success");
                break;
            case "pick_up":
                message = bnd.getString("sdp.requests.viewrequest.pickupsuccessmsg");
                break;
            default:
                break;
        }
        return message;
    }

    /**
     * Looks up the stored user mapping whose objectID field equals objectID.
     */
    private JSONObject getUserObject(String objectID, String serviceName){
        return integrationUtil.getFieldsData(serviceName,"user","objectID",objectID);
    }
    /**
     * Looks up the stored user mapping saved under this user id, as written by mapSDPUser.
     */
    private JSONObject getUserObject(Long userID, String serviceName){
        return integrationUtil.getFieldsData(serviceName,"user",userID.toString());
    }

    /**
     * Links the user to the Microsoft objectID and returns true once the mapping is saved. If the
     * user already has a mapping, nothing is saved, the nonce is still removed, and false is
     * returned. When the service has no nonce map, the remove call throws and false is returned.
     */
    public Boolean mapSDPUser(String serviceName, String objectID ,Long userID) throws Exception {
        try{
            JSONObject userObject = getUserObject(userID, serviceName);
            Map serviceNonceMap = (Map)msnonceMap.get(serviceName);
            if(userObject!=null){
                logger.info("SDP User already mapped with another outlook office user");
                serviceNonceMap.remove(objectID);
            }else {
                // Saved as {"objectID":"<id>"} under the user id, the same key getUserObject(Long,
                // String) reads.
                JSONObject valueObject = new JSONObject().put("objectID",objectID);
                if(integrationUtil.saveFieldsData(integrationUtil.getIntegrationServiceID(serviceName),"user",userID.toString(),valueObject.toString())){
                    serviceNonceMap.remove(objectID);
                    return true;
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Returns the token's oid only when several checks pass. The signature must verify against a
     * tenant key, with 300 seconds of clock skew allowed. For msTeams, the audience must contain
     * the app id. The nonce claim must equal the nonce stored for that oid. Any failure, including
     * a missing stored nonce, gives null.
     */
    public String validateIDToken(String serviceName, String idToken){
        this.setServiceName(serviceName);
        boolean flag = true;
        // Tenant keys are fetched only when the service has no entry or an empty one. If the fetch
        // fails, the token is rejected without parsing.
        if((!this.mstenantPublicKeys.containsKey(serviceName)) || ((Map)this.mstenantPublicKeys.get(serviceName)).isEmpty()) {
            flag = this.getTenantPublicKeys(serviceName);
        }
        if(flag){
            SigningKeyResolver signingKeyResolver = new SigningKeyResolver() {
                public Key resolveSigningKey(JwsHeader header, Claims claims) {
                    final String keyId = header.getKeyId();
                    // A known kid is answered from the cache. For an unknown kid, the keys are
                    // refetched once. A kid still absent yields a null key, and the parse fails.
                    if(((Map)mstenantPublicKeys.get(serviceName)).containsKey(keyId)){
                        HashMap<String , PublicKey> tenantPublicKeys = (HashMap)mstenantPublicKeys.get(serviceName);
                        return tenantPublicKeys.getOrDefault(keyId , null);
                    }
                    // unknown key id: refresh the tenant keys and look again
                    getTenantPublicKeys(serviceName);
                    HashMap<String , PublicKey> tenantPublicKeys = (HashMap)mstenantPublicKeys.get(serviceName);
                    return tenantPublicKeys.getOrDefault(keyId , null);
                }

                public Key resolveSigningKey(JwsHeader jwsHeader, byte[] bytes) {
                    return null;
                }
            };
            try{
                HashMap<String , PublicKey> tenantPublicKeys = (HashMap)mstenantPublicKeys.get(serviceName);
                Claims claims = Jwts.parser()
                        .setAllowedClockSkewSeconds(300)
                        .setSigningKeyResolver(signingKeyResolver).build()
                        .parseClaimsJws(idToken).getBody();
                if("msTeams".equals(serviceName)){
                    String appID = integrationUtil.getIntegrationServiceAppID(serviceName);
                    if(!(claims.getAudience().contains(appID))){
                        logger.log(Level.FINE, "{0} appID doesn't match in user IDToken", new Object[]{serviceName});
                        return null;
                    }
                }
                // The stored nonce is looked up by this oid, so the sign-in card must have been
                // built for the same object ID.
                String objectId = claims.get("oid").toString();
                Map serviceNonceMap = (Map)msnonceMap.get(serviceName);
                JSONObject nonceObj = (JSONObject)serviceNonceMap.get(objectId);
                String nonce = nonceObj.optString("nonce");
                if(claims.get("nonce").toString().equals(nonce)){
                    return objectId;
                }else{
                    logger.log(Level.FINE, "{0} nonce string doesn't match in IDToken", new Object[]{serviceName});
                    return null;
                }
            }catch (Exception e){
                e.printStackTrace();
                return null;
            }
        }else{
            return null;
        }
    }

    /**
     * Makes two GETs: the tenant's OpenID configuration, then its jwks_uri. Each key's first x5c
     * entry is decoded as standard Base64 and parsed as an X.509 certificate, and the
     * certificate's public key is stored under its kid. The new map replaces the service's entry
     * whole. Any error returns false and leaves the old entry in place.
     */
    private boolean getTenantPublicKeys(String serviceName) {
        try {
            HashMap connectionDetails = new HashMap();
            JSONObject serviceConfiguration = integrationUtil.getIntegrationServiceConfiguration(serviceName);
            String tenantID = serviceConfiguration.getString("tenantID");
            String url = getMicrosoftURL("https://login.microsoftonline.com/" + tenantID + "/v2.0/.well-known/openid-configuration");
            connectionDetails.put("url", url);
            connectionDetails.put("ishttps", Boolean.valueOf(true));
            connectionDetails.put("requestType", "get");
            String response = (String) CommonUtil.getInstance().getResponseObject(connectionDetails);
            JSONObject responseObject = new JSONObject(response);
            String keysUrl = responseObject.getString("jwks_uri");
            connectionDetails = new HashMap();
            connectionDetails.put("url", keysUrl);
            connectionDetails.put("ishttps", Boolean.valueOf(true));
            connectionDetails.put("requestType", "get");
            response = (String) CommonUtil.getInstance().getResponseObject(connectionDetails);
            responseObject = new JSONObject(response);
            JSONArray keysArray = responseObject.getJSONArray("keys");
            HashMap<String, PublicKey> tenantPublicKeys = new HashMap<>();
            for (int iterate = 0; iterate < keysArray.length(); iterate++) {
                JSONObject keyObject = keysArray.getJSONObject(iterate);
                String x5c = keyObject.getJSONArray("x5c").getString(0);
                byte[] keyBytes = java.util.Base64.getDecoder().decode(x5c);
                CertificateFactory fact = CertificateFactory.getInstance("X.509");
                X509Certificate cer = (X509Certificate) fact.generateCertificate(new ByteArrayInputStream(keyBytes));
                PublicKey pub = cer.getPublicKey();
                String kId = keyObject.getString("kid");
                tenantPublicKeys.put(kId, pub);
            }
            this.mstenantPublicKeys.put(serviceName ,tenantPublicKeys);
            return true;
        }catch (Exception e){
            logger.info("Microsoft Teams: Exception while fetching tenant public keys");
            e.printStackTrace();
            return false;
        }
    }

    private void setServiceName(String name) {
        this.serviceName = name;
    }

    private String getServiceName(){
        return this.serviceName;
    }

    /**
     * Returns {"is_valid_request": ..., "userid": oid, "userEmail": sub}. Each failed check clears
     * the flag but checking goes on, so userid and userEmail can be filled even when the request
     * is invalid. Callers must test is_valid_request.
     */
    public JSONObject validateIncomingRequest(String serviceName, HttpServletRequest request) throws Exception {
        JSONObject incomingObj = new JSONObject();
        boolean is_valid_request = true;
        this.setServiceName(serviceName);
        String AuthToken = request.getHeader("Authorization");
        if(AuthToken.contains("Bearer ")){
            // Takes the second space-separated word, so "Bearer abc" gives "abc". Without "Bearer
            // ", the raw header is still parsed, but the request is marked invalid.
            AuthToken = AuthToken.split(" ")[1];
        }else{
            logger.info("Microsoft Teams: incoming request auth token invalid");
            is_valid_request =  false;
        }
        // Keys are fetched once per service when missing. Unlike validateIDToken, an unknown kid
        // does not trigger a refetch.
        if((!msPublicKeys.containsKey(serviceName)) || ((Map)msPublicKeys.get(serviceName)).isEmpty()) {
            try {
                getPublicKeys(serviceName);
            }catch (Exception e){
                e.printStackTrace();
                logger.info("Outlook office  could not fetch public keys");
                is_valid_request = false;
            }
        }
        SigningKeyResolver signingKeyResolver = new SigningKeyResolver() {
            public Key resolveSigningKey(JwsHeader header, Claims claims) {
                final String keyId = header.getKeyId();
                getServiceName();
                HashMap<String , PublicKey> publicKeys = (HashMap)msPublicKeys.get(serviceName);
                return publicKeys.getOrDefault(keyId , null);
            }

            public Key resolveSigningKey(JwsHeader jwsHeader, byte[] bytes) {
                return null;
            }
        };
        try {
            Claims claims = Jwts.parser()
                    .setAllowedClockSkewSeconds(300)
                    .setSigningKeyResolver(signingKeyResolver).build()
                    .parseClaimsJws(AuthToken).getBody();
            String appID = integrationUtil.getIntegrationServiceAppID(serviceName);
            if(appID == null){
                logger.info("Outlook Office: appID is not saved");
                is_valid_request = false;
            }
            String[] hosteddomain = integrationUtil.getIntegrationServiceHostedDomain(serviceName).split(":[0-9]+");
            String host = hosteddomain[0];
            if(!claims.getAudience().contains(host)) {
                logger.info("Outlook Office: Hosted domain does not match");
                is_valid_request = false;
            }
            if(!claims.getIssuer().equals("https://substrate.office.com/sts/")) {
                logger.info("Outllok Office: issuer claim doesn't match");
                is_valid_request = false;
            }
            incomingObj.put("userid",claims.get("oid").toString());
            incomingObj.put("userEmail" , claims.get("sub").toString());
        }catch(Exception e){
            e.printStackTrace();
            is_valid_request = false;
        }
        incomingObj.put("is_valid_request",is_valid_request);
        return incomingObj;
    }

    /**
     * Parses the bearer token the same way as validateIncomingRequest but checks only the
     * signature, not audience or issuer. Returns the oid claim, or "" when parsing fails.
     */
    public String getDynamicThrottleKey(String serviceName, HttpServletRequest request) {

        String AuthToken = request.getHeader("Authorization");
        String objectID = "";
        if(AuthToken.contains("Bearer ")){
            AuthToken = AuthToken.split(" ")[1];
        }else{
            logger.info("Microsoft Teams: incoming request auth token invalid");
        }
        if((!msPublicKeys.containsKey(serviceName)) || ((Map)msPublicKeys.get(serviceName)).isEmpty()) {
            try {
                getPublicKeys(serviceName);
            }catch (Exception e){
                e.printStackTrace();
                logger.info("Outlook office could not fetch public keys");
            }
        }
        SigningKeyResolver signingKeyResolver = new SigningKeyResolver() {
            public Key resolveSigningKey(JwsHeader header, Claims claims) {
                final String keyId = header.getKeyId();
                HashMap<String , PublicKey> publicKeys = (HashMap)msPublicKeys.get(serviceName);
                return publicKeys.getOrDefault(keyId , null);
            }

            public Key resolveSigningKey(JwsHeader jwsHeader, byte[] bytes) {
                return null;
            }
        };

        try {
            Claims claims = Jwts.parser()
                    .setAllowedClockSkewSeconds(300)
                    .setSigningKeyResolver(signingKeyResolver).build()
                    .parseClaimsJws(AuthToken).getBody();
            objectID = claims.get("oid").toString();
        }catch(Exception e){
            e.printStackTrace();
        }
        logger.log(Level.SEVERE, "DEBUG.Sending MS UserID -> ", new Object[]{objectID});
        return objectID;
    }

    /**
     * Uses the bot framework's OpenID configuration by default and the substrate.office.com one
     * for outlookOffice. It then reads jwks_uri and builds a map from kid to public key, as
     * getTenantPublicKeys does. Errors are thrown to the caller.
     */
    private void getPublicKeys(String serviceName) throws Exception {
        HashMap connectionDetails = new HashMap();
        String url = getMicrosoftURL("https://login.botframework.com/v1/.well-known/openidconfiguration");
        if("outlookOffice".equals(serviceName)){
            url = getMicrosoftURL("https://substrate.office.com/sts/common/.well-known/openid-configuration");
        }
        connectionDetails.put("url",url);
        connectionDetails.put("ishttps", Boolean.valueOf(true));
        connectionDetails.put("requestType", "get");
        String response = (String)CommonUtil.getInstance().getResponseObject(connectionDetails);
        JSONObject responseObject = new JSONObject(response);
        String keysUrl = responseObject.getString("jwks_uri");
        connectionDetails = new HashMap();
        connectionDetails.put("url", keysUrl);
        connectionDetails.put("ishttps", Boolean.valueOf(true));
        connectionDetails.put("requestType", "get");
        response = (String)CommonUtil.getInstance().getResponseObject(connectionDetails);
        responseObject = new JSONObject(response);
        JSONArray keysArray = responseObject.getJSONArray("keys");
        HashMap<String , PublicKey> publicKeysMap = new HashMap<>();
        for(int iterate=0; iterate < keysArray.length(); iterate++) {
            JSONObject keyObject = keysArray.getJSONObject(iterate);
            String x5c = keyObject.getJSONArray("x5c").getString(0);
            byte[] keyBytes = java.util.Base64.getDecoder().decode(x5c);
            CertificateFactory fact = CertificateFactory.getInstance("X.509");
            X509Certificate cer = (X509Certificate) fact.generateCertificate(new ByteArrayInputStream(keyBytes));
            PublicKey pub = cer.getPublicKey();
            String kId =  keyObject.getString("kid");
            publicKeysMap.put(kId , pub);
        }
        this.msPublicKeys.put(serviceName , publicKeysMap);
    }

    public JSONObject getSignInCardObject(String serviceName, String objectId, JSONObject conversation) {
        JSONArray itemArray = new JSONArray();
        itemArray.put(constructTextBlock("Medium","Bolder","Sign in to your Microsoft Account", false));
        itemArray.put(constructTextBlock("Small","default","You will be redirected to the SDP login page after you authorize", false));
        JSONArray actionArray = new JSONArray();
        // A random UUID in upper case. It is sent in the authorize URL and later compared with the
        // nonce claim of the returned ID token.
        String nonce = UUID.randomUUID().toString().toUpperCase();
        // Holding the lock keeps two first-time calls for one service from each creating an inner
        // map and losing the other's nonce. A later card for the same object ID replaces the
        // earlier nonce.
        synchronized(msnonceMap){
            if(msnonceMap.containsKey(serviceName)){
                Map serviceNonceMap = (Map)msnonceMap.get(serviceName);
                serviceNonceMap.put(objectId,new JSONObject().put("nonce",nonce).put("conversation",conversation));
                msnonceMap.put(serviceName , serviceNonceMap);
            }else{
                Map<String , JSONObject> serviceNonceMap = new ConcurrentHashMap<>();
                serviceNonceMap.put(objectId,new JSONObject().put("nonce",nonce).put("conversation",conversation));
                msnonceMap.put(serviceName , serviceNonceMap);
            }
        }

        try {
            JSONObject serviceConfiguration = integrationUtil.getIntegrationServiceConfiguration(serviceName);
            String tenantID = serviceConfiguration.getString("tenantID");
            String clientID = serviceConfiguration.getString("appID");
            String hostedDomain = serviceConfiguration.getString("hostedDomain");
            // The hosted domain is URL-encoded because it is a query parameter; "%2F" is the
            // encoded slash before ExternalIntegration.do.
            hostedDomain = URLEncoder.encode(hostedDomain,"UTF-8");
            // Asks for an id_token posted back by form_post with state OutLookLogin, which
            // validateIDToken later checks. If this configuration read fails, null is returned but
            // the nonce stays stored.
            actionArray.put(constructActionUrl("Sign in with Microsoft", getMicrosoftURL("https://login.microsoftonline.com/" + tenantID + "/oauth2/authorize?client_id=" + clientID + "&response_type=id_token&redirect_uri=" + hostedDomain + "%2FExternalIntegration.do&response_mode=form_post&scope=https%3A%2F%2Fgraph.microsoft.com%2Fopenid&state=OutLookLogin&nonce=" + nonce)));
            JSONObject signInCard = constructAdaptiveCard(itemArray, actionArray);
            if("msTeams".equals(serviceName)){
                JSONObject temp = new JSONObject().put("contentType","application/vnd.microsoft.card.adaptive").put("content",signInCard);
                JSONArray attachment = new JSONArray().put(temp);
            }
            return signInCard;
        }catch (Exception e){
            e.printStackTrace();
        }
        return null;
    }

    /**
     * The arguments come in the order size, weight, text and are reordered for the full form. The
     * block is left-aligned and not subtle.
     */
    private JSONObject constructTextBlock(String size, String weight, String text, Boolean wrap){
        return constructTextBlock(text,weight,size,"left",wrap,false);
    }

    private JSONObject constructTextBlock(String text, Boolean wrap, Boolean isSubtle){
        return constructTextBlock(text,"default","default","left",wrap,isSubtle);
    }

    private JSONObject constructTextBlock(String text, String size, String horizontalAlignment){
        return constructTextBlock(text,"default",size,horizontalAlignment,false,false);
    }

    /**
     * Every text block built here sets all six properties, including defaults.
     */
    private JSONObject constructTextBlock(String text, String weight, String size, String horizontalAlignment, Boolean wrap, Boolean isSubtle){
        JSONObject item = new JSONObject();
        item.put("type","TextBlock");
        item.put("text" , text);
        item.put("size" , size);
        item.put("weight", weight);
        item.put("horizontalAlignment" , horizontalAlignment);
        item.put("wrap" , wrap);
        item.put("isSubtle" , isSubtle);
        return item;
    }

    private JSONObject constructActionUrl(String title,String url){
        JSONObject action = new JSONObject();
        action.put("type","Action.OpenUrl");
        action.put("title",title);
        action.put("url",url);
        return action;
    }

    /**
     * Builds an Adaptive Card 1.0 frame with the given body items and actions.
     */
    private JSONObject constructAdaptiveCard(JSONArray body ,  JSONArray actions){
        JSONObject cardFrame = new JSONObject();
        cardFrame.put("type","AdaptiveCard");
        cardFrame.put("body",body);
        cardFrame.put("actions",actions);
        cardFrame.put("$schema","http://adaptivecards.io/schemas/adaptive-card.json");
        cardFrame.put("version","1.0");
        return cardFrame;
    }

    /**
     * Rebuilds the card body with request fields filled. A TextBlock keeps only type, wrap and the
     * parsed text, so other properties such as size are dropped. A FactSet keeps each title and
     * parses each value. Other items are copied unchanged. Because body is replaced only at the
     * end, an exception returns the card with its original body.
     */
    private JSONObject replaceRequestDollarValues(DataObject requestObj, JSONObject cardContentObj, Long userId, String notificationType) throws Exception {
        try{
            JSONArray bodyArray = new JSONArray();
            if(cardContentObj.has("body"))
            {
                bodyArray = cardContentObj.getJSONArray("body");
            }

            JSONArray newBodyArray = new JSONArray();
            int body_len = bodyArray.length();
            for(int i=0;i<body_len;i++)
            {
                JSONObject bodyObj = bodyArray.getJSONObject(i);
                String bodyType = bodyObj.getString("type");
                if("TextBlock".equals(bodyType))
                {
                    JSONObject newBodyObj = new JSONObject();
                    newBodyObj.put("type", bodyType);
                    if(bodyObj.has("wrap"))
                    {
                        newBodyObj.put("wrap",bodyObj.getBoolean("wrap"));
                    }
                    newBodyObj.put("text",NotificationStringParser.getInstance().getNotificationString(requestObj, bodyObj.getString("text"),false,userId,notificationType));
                    newBodyArray.put(newBodyObj);
                }
                else if("FactSet".equals(bodyType))
                {
                    JSONArray bodyFacts = bodyObj.getJSONArray("facts");
                    JSONObject newBodyObj = new JSONObject();
                    newBodyObj.put("type", bodyType);
                    int bodyFactsLen = bodyFacts.length();

                    JSONArray newFactsArray = new JSONArray();
                    for(int j=0;j<bodyFactsLen;j++)
                    {
                        JSONObject factObj = bodyFacts.getJSONObject(j);
                        JSONObject newFactObj = new JSONObject();
                        newFactObj.put("title",factObj.getString("title"));
                        newFactObj.put("value",NotificationStringParser.getInstance().getNotificationString(requestObj, factObj.getString("value"),false,userId,notificationType));
                        newFactsArray.put(newFactObj);
                    }
                    newBodyObj.put("facts",newFactsArray);
                    newBodyArray.put(newBodyObj);
                }
                else
                {
                    newBodyArray.put(bodyObj);
                }
            }

            cardContentObj.put("body",newBodyArray);
        }catch(Exception e){
            e.printStackTrace();
        }
        return cardContentObj;
    }

    /**
     * Loads every ACTIONABLECARD_NOTIFICATIONS row once and caches it under
     * ACTIONABLECARD_NOTIFICATIONS_OBJ, registered with that table name. Returns null if the query
     * fails.
     */
    private DataObject getActionableCardNotifTypeObj() throws Exception{
        DataObject cardObj = (DataObject)CacheUtil.getFromCache("ACTIONABLECARD_NOTIFICATIONS_OBJ");
        if(cardObj == null) {
            try{
                SelectQueryImpl sq = new SelectQueryImpl(new Table("ACTIONABLECARD_NOTIFICATIONS"));
                sq.addSelectColumn(Column.getColumn("ACTIONABLECARD_NOTIFICATIONS", "*"));
                cardObj = DataAccessUtil.getInstance().get(sq);
                ArrayList list = new ArrayList(1);
                list.add("ACTIONABLECARD_NOTIFICATIONS");
                CacheUtil.addToCache("ACTIONABLECARD_NOTIFICATIONS_OBJ", cardObj, list);
            }catch(Exception e){
                e.printStackTrace();
            }
        }
        return cardObj;
    }

    /**
     * Matches the row on SERVICEID and NOTIFY_TYPE. With no row, or on any exception such as a
     * null cache object, the type counts as enabled.
     */
    private boolean isActionableCardNotifEnabled(Long serviceId,String notificationType) throws Exception {
        boolean isEnabled = true;
        try{
            DataObject cardObj = getActionableCardNotifTypeObj();
            Criteria crit = new Criteria(new Column("ACTIONABLECARD_NOTIFICATIONS", "SERVICEID"), serviceId, 0);
            crit = crit.and(new Criteria(new Column("ACTIONABLECARD_NOTIFICATIONS", "NOTIFY_TYPE"), notificationType, 0));
            Row cardRow = cardObj.getRow("ACTIONABLECARD_NOTIFICATIONS",crit);
            if(cardRow != null){
                isEnabled = cardRow.getBoolean("ISENABLED");
            }
        }catch(Exception e){
            e.printStackTrace();
        }
        return isEnabled;
    }

    /**
     * Same lookup as isActionableCardNotifEnabled, reading HIDE_ORGINAL_BODY. With no row, or on
     * any exception, it defaults to hiding the body.
     */
    private boolean isHideOrginalBody(Long serviceId,String notificationType) throws Exception{
        boolean isHide = true;
        try{
            DataObject cardObj = getActionableCardNotifTypeObj();
            Criteria crit = new Criteria(new Column("ACTIONABLECARD_NOTIFICATIONS", "SERVICEID"), serviceId, 0);
            crit = crit.and(new Criteria(new Column("ACTIONABLECARD_NOTIFICATIONS", "NOTIFY_TYPE"), notificationType, 0));
            Row cardRow = cardObj.getRow("ACTIONABLECARD_NOTIFICATIONS",crit);
            if(cardRow != null){
                isHide = cardRow.getBoolean("HIDE_ORGINAL_BODY");
            }
        }catch(Exception e){
            e.printStackTrace();
        }
        return isHide;
    }
}
