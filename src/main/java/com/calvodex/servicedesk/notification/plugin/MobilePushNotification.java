/*
 * Sends mobile push notifications for service-desk events to Apple devices through a Pushy APNs
 * client and to Android devices through a GCM Sender, and keeps a per-user badge count in a static
 * concurrent map. The constructor reads push settings from global config and builds both clients.
 * execute checks whether an event may be sent, then sendNotifications raises the user's count
 * before the Apple payload is built, so the badge and the Android "count" field already include
 * the new notification. The read and reset methods lower or zero that count, and a reset also
 * pushes a zero badge to the user's Apple devices. API callers can also mark notifications read
 * and list the current user's notifications in pages of 25 into an SDPAPIForm.
 */
package com.calvodex.servicedesk.notification.plugin;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.helpdesk.util.MobileNotificationUtil;
import com.adventnet.servicedesk.security.Encoder;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.google.android.gcm.server.MulticastResult;
import com.google.android.gcm.server.Sender;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.servicedesk.actionplugin.executor.DefaultActionInterface;
import com.calvodex.servicedesk.actionplugin.executor.ExecutorData;
import com.calvodex.servicedesk.framework.util.MessageUtil;
import com.calvodex.servicedesk.notification.realtimenotification.websocket.Message;
import com.calvodex.servicedesk.notification.util.TechnicianSpaceUtil;
import com.calvodex.servicedesk.sdpapi.notification.SDPAPIMobileDeviceUtil;
import com.calvodex.servicedesk.sdpapi.v2.form.SDPAPIForm;
import com.calvodex.servicedesk.sdpapi.v2.util.SDPAPIV2Util;
import com.calvodex.servicedesk.security.SecurityUtil;
import com.calvodex.servicedesk.setup.form.ProxySettingsForm;
import com.calvodex.servicedesk.setup.util.DelimiterUtil;
import com.calvodex.servicedesk.setup.util.ProxySettingsUtil;
import com.calvodex.servicedesk.utils.FeatureConfigurator;
import com.turo.pushy.apns.ApnsClient;
import com.turo.pushy.apns.ApnsClientBuilder;
import com.turo.pushy.apns.PushNotificationResponse;
import com.turo.pushy.apns.proxy.HttpProxyHandlerFactory;
import com.turo.pushy.apns.util.ApnsPayloadBuilder;
import com.turo.pushy.apns.util.SimpleApnsPushNotification;
import com.turo.pushy.apns.util.TokenUtil;
import com.turo.pushy.apns.util.concurrent.PushNotificationFuture;
import com.turo.pushy.apns.util.concurrent.PushNotificationResponseListener;

import io.netty.util.concurrent.Future;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Runs as an action plugin through execute. getInstance hands out one shared object, while the
 * count cache is static, so every instance reads and writes the same counts.
 */
public class MobilePushNotification extends DefaultActionInterface {

    /**
     * APNs host, taken from one of two system properties depending on isProduction.
     */
    private String hostName = null;
    /**
     * Set from APPLE_MODE before the clients are built, because the host choice depends on it. It
     * is also passed to every Apple and Android device lookup.
     */
    private boolean isProduction = true;
    /**
     * Rebuilt by initApnsClient, which closes any existing client first. It stays null if the
     * Apple setup threw.
     */
    private ApnsClient apnsClient = null;
    private Sender sender = null;

    /**
     * Created lazily by getInstance and set back to null by destroyInstance, so the next
     * getInstance builds a new object that rereads the config.
     */
    private static MobilePushNotification mobilePushNotification = null;
    private static MessageUtil messageUtil = MessageUtil.getInstance();
    private static SDPAPIMobileDeviceUtil deviceUtil = SDPAPIMobileDeviceUtil.getInstance();
    private static final Logger logger = Logger.getLogger(MobilePushNotification.class.getName());
    /**
     * Maps a user id to that user's badge count. A missing key means no count is known, and
     * getNotificationCount then returns -1.
     */
    private static ConcurrentHashMap<Long, Integer> notificationCountCache = null;
    /**
     * Decoded with Encoder.convertFromBase and used as the password for the p12 credentials file
     * at path.
     */
    private String appleKey = null;
    private String bundleId = null;
    /**
     * Stays null when APPLE_P12 is not configured. new File(null) then throws in initApnsClient,
     * and initApplePushNotification logs the error.
     */
    private String path = null;
    private String gcmServerKey = null;

    static {
        // Arguments are initial capacity 300, load factor 0.9 and concurrency level 50.
        notificationCountCache = new ConcurrentHashMap<Long, Integer>(300, 0.9f, 50);
    }

    /**
     * Later calls return the same object until destroyInstance clears it.
     */
    public static MobilePushNotification getInstance() {
        if (mobilePushNotification == null) {
            mobilePushNotification = new MobilePushNotification();
        }
        return mobilePushNotification;
    }

    /**
     * APPLE_MODE is parsed before the Apple setup because the host depends on it.
     * Boolean.parseBoolean gives true only for "true" in any letter case, so any other value, null
     * included, selects development mode.
     */
    public MobilePushNotification() {
        try {
            isProduction = Boolean.parseBoolean(GlobalConfigUtil.getInstance().getGlobalConfigValue("APPLE_MODE", "PUSH_NOTIFICATION"));
            initApplePushNotification();
            initAndroidPushNotification();
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception while fetching details from globalconfig:: {0}", new Object[]{ex.getMessage()});
        }
    }

    /**
     * Waits for the APNs client to finish closing. The finally block clears the shared instance
     * even when closing fails. The GCM Sender needs no closing.
     */
    public void destroyInstance() {
        try {
            if(apnsClient != null) {
                final Future<Void> closeFuture = apnsClient.close();
                closeFuture.await();
            }
        }catch (Exception e) {
            logger.log(Level.INFO, "Exception while destroying MobilePushNotification Instance {0}", e.getMessage());
        }finally {
            mobilePushNotification = null;
        }
    }

    /**
     * Catches its own errors, so a failed Apple setup is only logged and the constructor still
     * goes on to the Android setup.
     */
    private void initApplePushNotification() {
        try {
            String applep12FileName = GlobalConfigUtil.getInstance().getGlobalConfigValue("APPLE_P12", "PUSH_NOTIFICATION");
            appleKey = Encoder.convertFromBase(GlobalConfigUtil.getInstance().getGlobalConfigValue("APPLE_KEY", "PUSH_NOTIFICATION"));
            bundleId = GlobalConfigUtil.getInstance().getGlobalConfigValue("APPLE_BUNDLEID", "PUSH_NOTIFICATION");
            if (applep12FileName != null) {
                // The p12 file is looked for in the conf folder under the server root directory.
                path = SDDataManager.getInstance().getRootDir() + "conf" + File.separator + applep12FileName;
            }
            // Production and development hosts come from separate system properties, each
            // defaulting to localhost.
            if (isProduction) {
                hostName = System.getProperty("sdp.push.apns.host", "localhost");
            } else {
                hostName = System.getProperty("sdp.push.apns.development.host", "localhost");
            }

            HashMap proxyDetails = null;

            // Builds the map under the HOST, PORT, USERNAME and PASSWORD keys that initApnsClient
            // reads. A null map tells initApnsClient to connect without a proxy.
            if (ProxySettingsUtil.getInstance().isProxyConfigured()) {
                proxyDetails = new HashMap();
                ProxySettingsForm proxyForm = ProxySettingsUtil.getInstance().getProxyDetails();
                proxyDetails.put("HOST", proxyForm.getProxyHost());
                proxyDetails.put("PORT", proxyForm.getProxyPort());
                proxyDetails.put("USERNAME", proxyForm.getProxyUserName());
                proxyDetails.put("PASSWORD", proxyForm.getProxyPassword());
            }
            initApnsClient(proxyDetails);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception initializing apnsClient", e);
        }
    }

    private void initAndroidPushNotification() {
        try{
            this.gcmServerKey = Encoder.convertFromBase(GlobalConfigUtil.getInstance().getGlobalConfigValue("FCM_SERVER_KEY", "PUSH_NOTIFICATION"));
            // The anonymous subclass ignores the URL that Sender passes in and always connects to
            // the sdp.push.fcm.url system property, or its localhost default.
            sender = new Sender(this.gcmServerKey) {
                @Override
                protected HttpURLConnection getConnection(String url) throws IOException {
                    return super.getConnection(System.getProperty("sdp.push.fcm.url", "http://localhost/gcm/send"));
                }
            };
        }catch (Exception e) {
            logger.log(Level.SEVERE, "Exception occured when initializing the GCM Server", e);
        }
    }

    /**
     * Public so a caller can rebuild the client, for example with new proxy details. It waits for
     * the old client to close before building the new one. The port comes from sdp.push.apns.port,
     * defaulting to 443. With a proxy, all four map values must be non-null because toString is
     * called on each, and PORT must parse as an int.
     */
    public void initApnsClient(HashMap proxyDetails) throws Exception{
        if(apnsClient != null) {
            Future<Void> closeFuture = apnsClient.close();
            closeFuture.await();
        }

        if (proxyDetails != null) {
            apnsClient = new ApnsClientBuilder()
                    .setApnsServer(hostName, Integer.getInteger("sdp.push.apns.port", 443))
                    .setClientCredentials(new File(path), appleKey)
                    .setProxyHandlerFactory(new HttpProxyHandlerFactory(new InetSocketAddress(proxyDetails.get("HOST").toString(), Integer.parseInt(proxyDetails.get("PORT").toString())), proxyDetails.get("USERNAME").toString(), proxyDetails.get("PASSWORD").toString()))
                    .build();
        } else {
            apnsClient = new ApnsClientBuilder()
                    .setApnsServer(hostName, Integer.getInteger("sdp.push.apns.port", 443))
                    .setClientCredentials(new File(path), appleKey)
                    .build();
        }
    }

    /**
     * For chat, sending is allowed directly unless the deployment is MSP or SCP with the chat push
     * flag off; in that case chat gets the same sendability check as other modules. Failures are
     * logged, not thrown, and the result is always an empty JSON object.
     */
    public JSONObject execute(ExecutorData executorData) throws Exception {
        try {
            JSONObject data = executorData.getDataJSON();
            String module = data.getString("module");
            boolean isMessageSendable = false;
            if("chat".equals(module)) {
                if(ServiceDeskUtil.isMSPOrSCP() && !FeatureConfigurator.IS_CHAT_PUSH_NOTIFICATION_ENABLED) {
                    isMessageSendable = isMessageSendable(data);
                }else {
                    isMessageSendable = true;
                }
            }else {
                isMessageSendable = isMessageSendable(data);
            }
            if (isMessageSendable) {
                logger.log(Level.INFO, "Message is sendable");
                sendNotifications(data);
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while executing mobile push notifications", e);
        }
        return new JSONObject();
    }

    /**
     * The count is raised first, so the Apple badge and the Android count include this
     * notification. Apple devices are always tried, while Android is skipped for chat.
     */
    private void sendNotifications(JSONObject data) throws Exception {
        raiseNotificationCountInCache(data.getJSONObject("userdetails").getLong("userid"));
        pushNotificationToApple(data);
        String module = data.getString("module");
        if (!"chat".equals(module)) { //no i18n
            pushNotificationToAndroid(data);
        }
    }

    /**
     * Errors are logged at INFO and swallowed, so sendNotifications still goes on to Android after
     * an Apple failure.
     */
    private void pushNotificationToApple(JSONObject data) {
        try {
            logger.log(Level.FINE, "Going to send to apple device");
            ArrayList<String> deviceIDs = deviceUtil.getAppleDevices(data.getJSONObject("userdetails").getLong("userid"), isProduction);
            /** Filter out the deviceId's in which webSocket is opened **/
            deviceIDs = filterWebSocketOpenedDevices(deviceIDs,data);
            // Device ids are masked before they are logged.
            List<String> maskedDeviceIds = deviceIDs.stream().map(SecurityUtil.getInstance()::getMaskedContent).collect(Collectors.toList());
            logger.log(Level.INFO,"Devices to notify: {0}",maskedDeviceIds);
            if (deviceIDs != null) {
                pushNotificationToDevices(data,deviceIDs);
            }
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception while sending notification to apple devices", e);
        }
    }

    /**
     * The payload is built once and shared by every device in the list. An exception raised before
     * or during sending is rethrown after logging.
     */
    private void pushNotificationToDevices(JSONObject data, ArrayList<String> deviceIDs) throws Exception {
        try {
            ApnsPayloadBuilder payloadBuilder = new ApnsPayloadBuilder();
            addPayloadParameters(payloadBuilder, data);
            // Pushy writes aps.alert as an object holding body. The next lines flatten it to a
            // plain string, so {"aps":{"alert":{"body":"Hi"}}} becomes {"aps":{"alert":"Hi"}},
            // with the other aps keys and custom properties kept.
            String payload = payloadBuilder.buildWithDefaultMaximumLength();
            JSONObject payloadJSON = new JSONObject(payload);
            JSONObject apnsJSON = payloadJSON.getJSONObject("aps");
            String alertMessage = apnsJSON.getJSONObject("alert").getString("body");
            apnsJSON.put("alert",alertMessage);
            payloadJSON.put("aps",apnsJSON);
            payload = payloadJSON.toString();
            logger.log(Level.FINE,"Payload: {0}",payload);
            ArrayList<String> pushedDevices = new ArrayList<String>();
            // Duplicate ids are sent once each: for the list [A, B, A], A and B get one push
            // apiece.
            for(String deviceID: deviceIDs) {
                if(pushedDevices.contains(deviceID)){
                    continue;
                }
                // The stored id is turned into token form before it is used as the APNs device
                // token.
                String token = TokenUtil.sanitizeTokenString(deviceID);
                SimpleApnsPushNotification pushNotification = new SimpleApnsPushNotification(token,bundleId,payload);
                // The send is asynchronous. The loop does not wait for it, and the result is only
                // logged by the listener.
                final PushNotificationFuture<SimpleApnsPushNotification, PushNotificationResponse<SimpleApnsPushNotification>> sendNotificationFuture = apnsClient.sendNotification(pushNotification );
                sendNotificationFuture.addListener(new PushNotificationResponseListener<SimpleApnsPushNotification>() {
                    @Override
                    public void operationComplete(final PushNotificationFuture<SimpleApnsPushNotification, PushNotificationResponse<SimpleApnsPushNotification>> future) throws Exception {
                        // isSuccess only means the exchange with APNs completed. isAccepted then
                        // tells a delivered push from one the gateway rejected, whose reason is
                        // logged.
                        if (future.isSuccess()) {
                            final PushNotificationResponse<SimpleApnsPushNotification> pushNotificationResponse = sendNotificationFuture.getNow();
                            if (pushNotificationResponse.isAccepted()) {
                                logger.log(Level.INFO, "Apple Push notification sent succesfully");
                            } else {
                                logger.log(Level.INFO, "Notification rejected by the APNs gateway: {0}", pushNotificationResponse.getRejectionReason());                                
                            }
                        } else {
                            logger.log(Level.SEVERE,future.cause().getMessage(),future.cause());
                        }
                    }
                });
                pushedDevices.add(deviceID);
            }   
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception while pushing payload to devices. Message ---> {0}", e.getMessage());
            throw e;
        }
    }

    /**
     * The badge comes from the cache, which sendNotifications has already raised, so the value
     * here is normally at least 1. Any exception is logged and swallowed, leaving the builder with
     * whatever was set before it.
     */
    private void addPayloadParameters(ApnsPayloadBuilder payload, JSONObject data) throws Exception {
        try {
            String module = data.getString("module");
            Long userId = data.getJSONObject("userdetails").getLong("userid");
            payload.setBadgeNumber(getNotificationCount(userId));
            String description = data.getString("description");
            // Chat in MSP or SCP with the chat push flag off gets the same Mod, MId, Act and
            // notificationid properties as other modules. Otherwise the chat message decides the
            // alert text.
            if ("chat".equals(module)) {
                if(ServiceDeskUtil.isMSPOrSCP() && !FeatureConfigurator.IS_CHAT_PUSH_NOTIFICATION_ENABLED) {
                    payload.addCustomProperty("Mod", data.getString("module")); //No I18N
                    payload.addCustomProperty("MId", data.getString("moduleid")); //No I18N
                    payload.addCustomProperty("Act", data.getString("notificationtype")); //No I18N
                    payload.addCustomProperty("notificationid", data.getString("notificationid"));		//NO I18N
                }else {
                    // chat_message must hold a Message object, not plain JSON. Its per-user JSON
                    // carries a type and a message string that is itself JSON.
                    Message chat_mesg = (Message) data.get("chat_message");
                    JSONObject chatObj = chat_mesg.getMessageJSON(userId.toString());
                    JSONObject mesgObj = new JSONObject(chatObj.getString("message"));
                    String type = chatObj.getString("type");

                    //Adding chat notification content to alert body
                    String messageType = mesgObj.getString("type");
                    // For text, the message is added on a new line after the description. For
                    // note, the note text replaces the description when present. For attachment, a
                    // localized "added by" line with the sender's name replaces it. Any other type
                    // keeps the description.
                    if ("text".equals(messageType)) {
                        description += "\n" + mesgObj.getString("text");
                    } else if ("note".equals(messageType)) {
                        if (mesgObj.has("chat_note")) {
                            description = mesgObj.getJSONObject("chat_note").getString("note");
                        }
                    } else if ("attachment".equals(messageType)) {
                        Locale locale = ResourcesUtil.getInstance().getLocale(userId);
                        SDResourceBundle bnd = new SDResourceBundle(locale);
                        description = MessageFormat.format(bnd.getString("chat.attachment.added.by.user"), mesgObj.getJSONObject("user").getString("name"));
                    }

                    String chatId = data.getString("moduleid");
                    // moduleid is the chat id here, and it must parse as a long for the portal
                    // lookup.
                    Long portalId = MDHSettings.getInstance().getHelpdeskId(new Long(chatId));
                    payload.addCustomProperty("Mod", "Chat"); //No I18N
                    payload.addCustomProperty("ChatId", chatId); // No I18N
                    payload.addCustomProperty("type", type); // No I18N
                    payload.addCustomProperty("portalid", portalId.toString()); // No I18N
                }
            } else {
                payload.addCustomProperty("Mod", data.getString("module")); //No I18N
                payload.addCustomProperty("MId", data.getString("moduleid")); //No I18N
                payload.addCustomProperty("Act", data.getString("notificationtype")); //No I18N
                payload.addCustomProperty("notificationid", data.getString("notificationid"));		//NO I18N
            }

            // Descriptions longer than 105 characters are cut to 102 plus "...", so a
            // 150-character text becomes 105 characters. Exactly 105 characters are kept as they
            // are.
            payload.setAlertBody(description.length() > 105 ? description.substring(0, 102) + "..." : description);
            payload.setSound("default");
        } catch (Exception e) {            
            logger.log(Level.INFO, "Exception while adding the parameters to payload", e);
        }
    }

    /**
     * Unlike the Apple path, there is no duplicate filtering here, and errors propagate to
     * execute's catch.
     */
    private void pushNotificationToAndroid(JSONObject data) throws Exception {
        Long userId = data.getJSONObject("userdetails").getLong("userid");
        ArrayList<String> deviceIDs = deviceUtil.getAndroidDevices(userId, isProduction);
        List<String> maskedDeviceIds = deviceIDs.stream().map(SecurityUtil.getInstance()::getMaskedContent).collect(Collectors.toList());
        logger.log(Level.INFO,"Android Devices to notify: {0} for the user: {1}",new Object[]{maskedDeviceIds, userId});
        if (deviceIDs != null && deviceIDs.size() > 0) {
            // optString gives an empty string when description is absent, so the length check
            // cannot fail on it.
            String description = data.optString("description");
            if (description.length() > 105) {
                description = description.substring(0, 102) + "...";
            }
            // Count is sent as text, and is "-1" when the user has no cache entry.
            com.google.android.gcm.server.Message.Builder msgBuilder = new com.google.android.gcm.server.Message.Builder().addData("message", description).addData("count",getNotificationCount(userId)+"");
            /**
             * Add portal details
             * **/
            Long helpdeskId = MDHSettings.getInstance().getHelpdeskId(Long.valueOf(data.getString("moduleid")));
            // The helpdesk id lookup just above runs for every module, so moduleid must parse as a
            // long even when it is not added. If there is no regular helpdesk name, the restricted
            // name is used.
            String helpdeskName = MDHSettings.getInstance().getHelpdeskName(helpdeskId);
            if(helpdeskName == null){
                helpdeskName = MDHSettings.getInstance().getRestrictedHelpdeskName(helpdeskId);
            }
            // Portal id and name are added only for the Request module.
            if("Request".equals(data.getString("module"))){
                msgBuilder.addData("portalid",helpdeskId+"");
                msgBuilder.addData("portalname",helpdeskName);
            }

            com.google.android.gcm.server.Message message = msgBuilder.build();
            // The third argument is the GCM library's retry count, so each send gets one retry.
            MulticastResult result = this.sender.send(message,deviceIDs,1);
            // Failures are only logged with the full multicast result and are not retried again
            // here.
            if(result.getFailure() >0) {
                logger.log(Level.SEVERE,"Failure in push Android notifications. Response by GCM server: {0}",result.toString());
            }
        }
    }

    /**
     * Updates the cache with one badge count for the particular user.
     *
     * @param userID
     */
    private void raiseNotificationCountInCache(Long userID) throws Exception{
        logger.log(Level.FINE, "increasing notification count in notitication cache");
        try {
            // No entry starts at 1, and an existing count is raised by one, so 3 becomes 4.
            if (notificationCountCache.containsKey(userID)) {
                logger.log(Level.FINE, "previous count ---> {0}", new Object[]{notificationCountCache.get(userID)});
                notificationCountCache.put(userID, notificationCountCache.get(userID) + 1);
            } else {
                notificationCountCache.put(userID, 1);
            }
            logger.log(Level.FINE, "current count ---> {0}", new Object[]{notificationCountCache.get(userID)});
        } catch (Exception e) {
            logger.log(Level.SEVERE, e.getMessage(), e);
        }
    }

    public void updateNotificationsReadCountInCache(int readCount, Long userID) throws Exception{
        try {
            // Lowers the count by readCount, stopping at 0: 5 with 2 read gives 3, and 2 with 5
            // read gives 0. With no cache entry, unboxing null throws, and the catch logs it,
            // which also skips the view-time update.
            int badgeCount = notificationCountCache.get(userID);
            badgeCount = badgeCount > readCount ? badgeCount - readCount : 0;
            notificationCountCache.put(userID, badgeCount);
            //Update the user view time with the read count
            TechnicianSpaceUtil.getInstance().updateUserViewTime(userID, readCount);
        }catch (Exception e) {
            logger.log(Level.INFO, "Exception while updating read count ", e);
        }
    }

    /**
     * Sets ISREAD on the user's rows for the given ids, then lowers the badge by the number of ids
     * passed, so three ids lower it by 3. The ids go back in the output as Arrays.toString text,
     * such as "[11, 12]".
     */
    public void setNotificationsRead(Long[] notificationIds, Long userId,SDPAPIForm apiForm) throws Exception{
        //--------------------------------updating the As IS READ TRUE -----------------------------------------
        UpdateQuery notificationUpdateQuery = new UpdateQueryImpl("UserNotifications"); //No I18N
        notificationUpdateQuery.setUpdateColumn("ISREAD", Boolean.TRUE); //No I18N

        Criteria userNotificationsCriteria = new Criteria(Column.getColumn("UserNotifications", "DYNAMICNOTIFICATIONID"), notificationIds, 8); //No I18N
        userNotificationsCriteria = userNotificationsCriteria.and(new Criteria(Column.getColumn("UserNotifications", "USERID"), userId, 0)); //No I18N


        notificationUpdateQuery.setCriteria(userNotificationsCriteria);
        ResourcesUtil.getInstance().update(notificationUpdateQuery);

        updateNotificationsReadCountInCache(notificationIds.length, userId);
        addNotificationsResponseMap(apiForm,"notificationIds",Arrays.toString(notificationIds));
        apiForm.addOperationStatus("0", messageUtil.constructMSGForm("success","sdp.api.notification.setread.success")); //No I18N

    }

    /**
     * Wraps one key and value as {"notification":{key:value}} before adding it to the API output.
     */
    public void addNotificationsResponseMap(SDPAPIForm apiForm,String responseKey,String responseString) throws Exception{
        Map returnMap = new HashMap();
        returnMap.put(responseKey,responseString);
        Map responseMap = new HashMap();
        responseMap.put("notification",returnMap);
        JSONObject mapToJson = SDPAPIV2Util.getInstance().convertMapToJson(responseMap);
        apiForm.addOutput(mapToJson);
    }

    /**
     * Returns the notification bubble count in user device
     *
     * @param userID
     * @return
     */
    public int getNotificationCount(Long userID) {
        // Returns -1 when the user has no entry or the lookup fails, and 0 after a reset.
        try {
            if (!notificationCountCache.containsKey(userID)) {
                return -1;
            }
            return (int)notificationCountCache.get(userID);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "exception while getting notification count from cache, so returning -1.", e);
            return -1;
        }
    }

    /**
     * this will update the notification count cache and will broadcast new notification
     * count
     *
     * @param userID
     */
    public boolean resetNotificationCount(Long userID,SDPAPIForm apiForm) {
        // The view time is recorded with the count from before the reset, or 0 if there is none.
        // The count is then zeroed and the zero badge sent to Apple devices. Returns false if any
        // step throws. apiForm may be null, which skips the status.
        try {
            TechnicianSpaceUtil.getInstance().updateUserViewTime(userID,notificationCountCache.containsKey(userID) ? notificationCountCache.get(userID) : 0);
            notificationCountCache.put(userID, 0);
            broadcastResetCount(userID);
            if(apiForm != null){
                apiForm.addOperationStatus("0",messageUtil.constructMSGForm("success","sdp.api.notification.count.reset.success")); //No I18N
            }
            return true;
        } catch (Exception e) {
            logger.log(Level.SEVERE, e.getMessage(), e);
        }
        return false;
    }

    /**
     * Sends a badge of 0 with a broadcast-count Action property to each of the user's Apple
     * devices, with no duplicate filtering and no result listener. Errors are rethrown, so
     * resetNotificationCount returns false.
     */
    private void broadcastResetCount(Long userID) throws Exception{
        try {
            ArrayList<String> appleDeviceIds = deviceUtil.getAppleDevices(userID, isProduction);
            List<String> maskedDeviceIds = appleDeviceIds.stream().map(SecurityUtil.getInstance()::getMaskedContent).collect(Collectors.toList());
            logger.log(Level.INFO,"Devices to notify for broadcast: {0}",maskedDeviceIds);
            if(appleDeviceIds != null) {
                ApnsPayloadBuilder payloadBuilder = new ApnsPayloadBuilder();
                payloadBuilder.setBadgeNumber(0);
                payloadBuilder.addCustomProperty("Action", "broadcast-count"); //No IN18
                String payload = payloadBuilder.buildWithDefaultMaximumLength();
                logger.log(Level.FINE,"Broadcast Payload: {0}",payload);
                for(String deviceId : appleDeviceIds) {
                    String token = TokenUtil.sanitizeTokenString(deviceId);
                    SimpleApnsPushNotification pushNotification = new SimpleApnsPushNotification(token,bundleId,payload);
                    apnsClient.sendNotification(pushNotification);
                }
            }
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception while broadcasting reset count to apple devices. Message --->{0} ", e.getMessage());
            throw e;
        }
    }

    /**
     * takes input as Notification Json Check if the module is
     * never-send-notification
     *
     * @param data
     * @return
     */
    private boolean isMessageSendable(JSONObject data) throws Exception{

        // Decides from the notification type and the user's logged-in flag. Errors are rethrown,
        // so execute logs them and sends nothing.
        try {
            return MobileNotificationUtil.getInstance().isMessageSendable(data.getString("notificationtype"), data.getJSONObject("userdetails").getBoolean("isuserloggedin"));
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while checking the message is sendable. Message ---> {0}", e.getMessage());
            throw e;
        }
    }

    /**
     * Selects every column of DynamicNotifications and UserNotifications, joined on
     * DYNAMICNOTIFICATIONID.
     */
    private SelectQuery getUserNotificationsSelectQuery() throws Exception {
        SelectQuery query = new SelectQueryImpl(Table.getTable("DynamicNotifications")); //No I18N
        query.addSelectColumn(Column.getColumn("DynamicNotifications", "*")); //No I18N
        query.addSelectColumn(Column.getColumn("UserNotifications", "*")); //No I18N
        query.addJoin(new Join("DynamicNotifications", "UserNotifications", new String[]{"DYNAMICNOTIFICATIONID"}, new String[]{"DYNAMICNOTIFICATIONID"}, 1)); //No I18N
        return query;
    }

    /**
     * This method used to get the notification details to List
     **/
    public void addNotificationDetailsInOutput(int startRange,SDPAPIForm apiForm,SDResourceBundle bnd) throws Exception{

        // The user comes from ServiceDeskUtil's current user, not from a parameter. Rows are
        // filtered on MODULE against User-Operations, sorted on NOTIFY_TIME and limited to 25
        // starting at startRange. On failure the error is logged and no status is added.
        try {
            SelectQuery query = getUserNotificationsSelectQuery();
            Criteria c = new Criteria(Column.getColumn("UserNotifications", "USERID"), ServiceDeskUtil.getInstance().getUserId(), 0);
            c = c.and(new Criteria(Column.getColumn("DynamicNotifications","MODULE"),"User-Operations",1));

            query.setCriteria(c);
            query.addSortColumn(new SortColumn(Column.getColumn("DynamicNotifications", "NOTIFY_TIME"), false));
            query.setRange(new Range(startRange, 25));
            DataObject dataObject = DataAccessUtil.getInstance().get(query);

            // When the DynamicNotifications table is absent from the result, no notification array
            // is output, but the success status is still added.
            Iterator notificationsIter = dataObject.getRows("DynamicNotifications"); //No I18N
            if(dataObject.containsTable("DynamicNotifications")){
                // Attributes are loaded once per page and shared by every row.
                Map notificationAttributes = getNotificationAttributes();
                JSONArray jsonArr = new JSONArray();
                while (notificationsIter.hasNext()){
                    Row notificationRow = (Row) notificationsIter.next();
                    Map responseMap = getNotificationDataMap(dataObject, notificationRow, notificationAttributes,bnd);
                    JSONObject mapToJson = SDPAPIV2Util.getInstance().convertMapToJson(responseMap);
                    jsonArr.put(mapToJson);
                }
                apiForm.addOutput("notification",jsonArr);
            }
            apiForm.addOperationStatus("0", messageUtil.constructMSGForm("success","sdp.api.notification.list.success")); //No I18N
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception while constructing notification details map. Message ---> {0}", new Object[]{e.getMessage()});
        }
    }

    private Map getNotificationDataMap(DataObject dob, Row notificationRow,Map notificationAttributes,SDResourceBundle sdBundle) throws Exception{
        // The type's message key comes from NotificationAttributes. A type missing from that map
        // gives a null key to getString.
        String notifyType = (String)notificationRow.get("NOTIFY_TYPE");//No I18n
        String description = (String) notificationAttributes.get(notifyType);

        String module = "Request";
        // The module name here only shapes the display id. Types starting with PR, PO, task or
        // Loan map to their modules, and anything else counts as Request. The map's "module" entry
        // still comes from the row's MODULE column.
        if(notifyType.startsWith("PR")) {
            module = "PurchaseRequest";
        } else if(notifyType.startsWith("PO")) {
            module = "PurchaseOrder";
        } else if(notifyType.startsWith("task")) {
            module = "Task";
        }else if(notifyType.startsWith("Loan")) {
            module = "Loan";
        }
        String moduleId = notificationRow.get("MODULEID").toString();
        String modifiedModuleID = DelimiterUtil.getInstance().getModifiedModuleID(module, Long.valueOf(moduleId));
        description = sdBundle.getString(description, new String[]{modifiedModuleID});
        Long notID = (Long)notificationRow.get("DYNAMICNOTIFICATIONID"); //No I18n
        // The matching UserNotifications row is found in the same result by notification id. Since
        // the query was limited to the current user, this is that user's row.
        Row userRow = dob.getRow("UserNotifications",new Criteria(Column.getColumn("UserNotifications", "DYNAMICNOTIFICATIONID"), notID, 0));
        Map notificationData = new HashMap();
        notificationData.put("notificationId",notID.toString());
        notificationData.put("description",description);
        notificationData.put("notificationType",notifyType );
        notificationData.put("module",(String)notificationRow.get("MODULE"));
        notificationData.put("moduleId",notificationRow.get("MODULEID").toString());
        notificationData.put("NotificationTime",notificationRow.get("NOTIFY_TIME").toString());
        notificationData.put("isRead",((Boolean)userRow.get("ISREAD")).toString());
        // Portal details follow the same regular-then-restricted name lookup used for Android
        // pushes.
        Long helpdeskId = MDHSettings.getInstance().getHelpdeskId(Long.valueOf(moduleId));
        String helpdeskName = MDHSettings.getInstance().getHelpdeskName(helpdeskId);
        if(helpdeskName == null){
            helpdeskName = MDHSettings.getInstance().getRestrictedHelpdeskName(helpdeskId);
        }
        notificationData.put("portalid",helpdeskId );
        notificationData.put("portalname",helpdeskName );
        return notificationData;
    }

    /**
     * Reads every NotificationAttributes row into a map from NOTIFY_TYPE to MESSAGE_KEY. On error
     * it returns whatever was read so far, possibly an empty map.
     */
    private synchronized Map getNotificationAttributes() throws Exception{
        Map notificationAttributes = new HashMap();
        try {
            DataObject dataObject = DataAccessUtil.getInstance().get("NotificationAttributes",(Criteria) null); //No I18n
            if(dataObject.containsTable("NotificationAttributes")){
                Iterator attrIterator = dataObject.getRows("NotificationAttributes");
                while (attrIterator.hasNext()){
                    Row attrRow = (Row) attrIterator.next();
                    notificationAttributes.put((String)attrRow.get("NOTIFY_TYPE"),(String)attrRow.get("MESSAGE_KEY")); //No I18N
                }
            }

        } catch (Exception e) {
            logger.log(Level.SEVERE, e.getMessage(), e);
        }
        return notificationAttributes;
    }

    private ArrayList filterWebSocketOpenedDevices(ArrayList devicesList,JSONObject data) throws Exception{

            try{
                String module = data.getString("module");
                // Filtering applies only to chat events that carry ignore_mobile_devices, and not
                // in MSP or SCP with the chat push flag off, where the list is returned unchanged.
                if("chat".equals(module) && data.has("ignore_mobile_devices")) {
                    if(ServiceDeskUtil.isMSPOrSCP() && !FeatureConfigurator.IS_CHAT_PUSH_NOTIFICATION_ENABLED) {
                        return devicesList;
                    }

                    /** Filter out the deviceId's in which webSocket is opened **/
                    ArrayList cloneDevicesList = (ArrayList)devicesList.clone();
                    // Works on a clone, so the caller's list is untouched. Each ignored id removes
                    // its first match, so [A, B, C] with [B] ignored gives [A, C]. Any error
                    // returns the original list.
                    JSONArray ignoreMobileDevices = data.getJSONArray("ignore_mobile_devices");
                    int length = ignoreMobileDevices.length();
                    for(int i=0; i<length; i++) {
                        String deviceId = (String) ignoreMobileDevices.get(i);
                        if(cloneDevicesList.contains(deviceId)) {
                            cloneDevicesList.remove(deviceId);
                        }
                    }
                    return cloneDevicesList;
                }
            }catch (Exception e) {
                logger.log(Level.SEVERE,e.getMessage(),e);
            }

        return devicesList;
    }
}
