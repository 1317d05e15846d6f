package com.calvodex.servicedesk.ziabot.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.servicedesk.notification.realtimenotification.websocket.Message;
import com.calvodex.servicedesk.notification.realtimenotification.websocket.NotificationServlet;
import com.calvodex.servicedesk.notification.realtimenotification.websocket.NotificationUtil;
import com.calvodex.servicedesk.utils.ChatUtil;
import com.calvodex.servicedesk.utils.RebrandUtil;
import com.calvodex.servicedesk.ziabot.subroutines.SDPSubRoutines;
import com.zlabs.ziabb.Bot;
import com.zlabs.ziabb.BotMemory;
import com.zlabs.ziabb.BotState;
import com.zlabs.ziabb.bot.BotBuilder;
import com.zlabs.ziabb.builder.bot.iotypes.DynamicBotOptions;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.json.JSONObject;
import org.json.simple.parser.JSONParser;

public class ZiaBotUtil {
    /**
     * Keyed by helpdesk ID. getBot and setBot use the helpdesk bound to the current thread, not a
     * parameter.
     */
    private static HashMap<Long, Bot> botMap = new HashMap<>();
    /**
     * Maps helpdesk ID to flag name to the node IDs that flag applies to.
     */
    public static HashMap<Long, HashMap> flagsMap = new HashMap<>();

    public static Bot getBot() {
        return ZiaBotUtil.botMap.get(MDHThreadLocal.getHelpdesk());
    }

    public static void setBot(Bot bot) {
        ZiaBotUtil.botMap.put(MDHThreadLocal.getHelpdesk(), bot);
    }

    private static Logger logger;
    public static Set<String> nodeSectionTitleSet;
    private static JSONObject entityPropertiesJSON;

    static {
        ZiaBotUtil.logger = Logger.getLogger(ZiaBotUtil.class.getName());
        final String[] nodeSectionTitleArray = new String[] { "zia.bot.start.title", "zia.bot.enter.request.details", "zia.bot.recommended.solution", "zia.bot.solution.helpful.reply", "sdp.admin.formcustom.removefield.confirmation.msz5", "zia.bot.rate.label", "sdp.searchitem.select_common.servicecatalog", "common.select.a.value_common.service.template.smallcase", "zia.bot.enter.requirement", "zia.bot.select.choices", "zia.bot.search.input", "zia.bot.select.topic", "zia.bot.search.input", "zia.bot.choose.announcement.type", "zia.bot.assist.title", "common.enter.values.label_common.requestid", "zia.bot.request.filter.title", "sdp.requests.newrequest.category.select", "sdp.requests.viewrequest.selectstatus", "sdp.requests.newrequest.priority.select", "sdp.searchitem.select_sdp.requests.common.mode", "zia.bot.request.filter.title", "sdp.requests.newrequest.category.select", "sdp.requests.viewrequest.selectstatus", "sdp.requests.newrequest.priority.select", "sdp.searchitem.select_sdp.requests.common.mode", "common.choose.label_sdp.reports.tasks.module", "zia.bot.approval.title", "sdp.approve.approval.takeAction", "zia.bot.approve.or.reject", "zia.bot.approval.title", "sdp.approve.approval.takeAction", "zia.bot.approve.or.reject", "zia.bot.operation.select", "zia.bot.select.preference", "common.enter.values.label_common.requestid", "common.enter.values.label_common.requestid", "zia.bot.tech.assign", "zia.bot.operation.select", "common.enter.values.label_common.requestid", "zia.bot.enter.task.details", "common.enter.values.label_common.requestid", "zia.bot.select.task.add.comments", "sdp.request.resolution.addurcomments", "common.enter.values.label_common.requestid", "zia.bot.select.task.update.comments", "zia.bot.choose.update_sdp.common.comment", "sdp.request.resolution.addurcomments", "common.enter.values.label_common.requestid", "zia.bot.select.task.pickup", "common.enter.values.label_common.requestid", "zia.bot.select.task.assign.tech", "zia.bot.tech.assign", "zia.bot.operation.select", "common.enter.values.label_common.requestid", "common.enter.values.label_sdp.common.notes", "common.enter.values.label_common.requestid", "zia.bot.choose.update_common.note.smallcase", "common.add.value_sdp.common.notes", "zia.bot.assist.title", "zia.bot.assist.title", "common.select.an.value_common.incident.template.smallcase", "zia.bot.error", "sdp.common.operation.autherror" };
        // The array repeats several keys; the set keeps each one once.
        ZiaBotUtil.nodeSectionTitleSet = new HashSet<String>(Arrays.asList(nodeSectionTitleArray));
        ZiaBotUtil.entityPropertiesJSON = null;
    }

    public static void loadZiaBotInStartup() throws Exception {
        final Map helpdeskDetails = MDHSettings.getInstance().getHelpdeskDetails();
        final Long currentHelpdeskID = (Long)MDHThreadLocal.getHelpdesk();
        try {
            for (final Object helpdeskid : helpdeskDetails.keySet()) {
                final Long helpdeskIdL = (Long)helpdeskid;
                // Must come before loadZiaBot, which reads and writes botMap through this
                // thread-local.
                MDHThreadLocal.setHelpdeskId(helpdeskIdL);
                loadZiaBot(helpdeskIdL);
            }
        }
        catch (Exception e) {
            ZiaBotUtil.logger.log(Level.SEVERE, "Error in loading Zia Bot in server startup", e);
            throw e;
        }
        finally {
            // Restores the caller's helpdesk even when a load fails. The first failure stops the
            // remaining helpdesks and is rethrown.
            MDHThreadLocal.loadHelpdeskDetails(currentHelpdeskID);
        }
    }

    /**
     * Bot lookup and storage go through the thread's current helpdesk. helpdeskid only picks the
     * file name and the flags entry, so the caller must have set MDHThreadLocal to the same
     * helpdesk. On first load the saved file wins. On reload the definition is rebuilt from
     * getSDPBotJSON and the file is overwritten.
     */
    public static Bot loadZiaBot(final Long helpdeskid) throws Exception {
        Bot bot = getBot();
        if (bot == null) {
            final String appHomeName = SDDataManager.getInstance().getRootDir() + File.separator + "ZIA";
            final String filePath = appHomeName + File.separator + "bot" + File.separator + "sdpbot_" + helpdeskid.toString() + ".json";
            JSONObject json;
            final File botFile = new File(filePath);
            if (botFile.exists()) {
                String content = "";
                try (final FileReader fileReader = new FileReader(botFile);
                     final BufferedReader bufferedReader = new BufferedReader(fileReader)) {
                    String line;
                    while ((line = bufferedReader.readLine()) != null) {
                        content += line;
                    }
                }
                // An empty file is an error rather than a cue to regenerate, unlike a missing one.
                if (content.isEmpty()) {
                    throw new Exception("sdp_bot.json is Empty");
                }
                json = new JSONObject(content); 
            }
            else {
                // Written back so later startups read the same definition from disk.
                json= getSDPBotJSON();
                saveSDPBotJSON(json);
            }
            final BotBuilder bb = BotBuilder.fromJSON(json);
            final BotMemory memory = new InMemoryStorage();
            final BotState state = new InMemoryState();
            bot = bb.build(memory, state);
            bot.addSubRoutine("sdp", new SDPSubRoutines());
            final DynamicBotOptions dynaOptions = new DynaBotOps();
            bot.setDynaOptions(dynaOptions);
            setBot(bot);
            // Flags are built only when the bot is first created. The reload branch keeps the
            // existing entry for this helpdesk.
            setFlagsMap(helpdeskid);
            ZiaBotUtil.logger.log(Level.INFO, "Zia Bot loaded successfully");
        }
        else {
            // Rebuild the bot from the latest definition, keeping its memory and state
            final JSONObject json2 = getSDPBotJSON();
            // Overwrites the stored file so a restart loads the updated definition rather than the
            // old one.
            saveSDPBotJSON(json2);
            final BotBuilder bb2 = BotBuilder.fromJSON(json2);
            bot = bb2.build(bot.getMemory(), bot.getState());
            bot.addSubRoutine("sdp", new SDPSubRoutines());
            final DynamicBotOptions dynaOptions2 = new DynaBotOps();
            bot.setDynaOptions(dynaOptions2);
            setBot(bot);
            ZiaBotUtil.logger.log(Level.INFO, "Zia Bot updated successfully");
        }
        return bot;
    }

    /**
     * Maps each flag name to node IDs. The first two flags get the same IDs and the last two share
     * another set. Each flag has its own list, so changing one leaves its twin alone.
     */
    public static void setFlagsMap(final Long helpdeskid) {
        final HashMap<String,ArrayList<String>> flags=new HashMap<>();
        flags.put("is_request_add_more_details", new ArrayList<>(Arrays.asList(getNodeIdByInternalName("solution_recommendation"),getNodeIdByInternalName("Options Menu 2"),getNodeIdByInternalName("create_request_in_solution_suggest"))));
        flags.put("is_mandatory_warning", new ArrayList<>(Arrays.asList(getNodeIdByInternalName("solution_recommendation"),getNodeIdByInternalName("Options Menu 2"),getNodeIdByInternalName("create_request_in_solution_suggest"))));
        flags.put("is_incident_catalog_shown", new ArrayList<>(Arrays.asList(getNodeIdByInternalName("solution_recommendation"),getNodeIdByInternalName("select_incident_category"),getNodeIdByInternalName("select_incident_template"),getNodeIdByInternalName("create_incident_template_request"))));
        flags.put("is_template_id_selected",new ArrayList<>(Arrays.asList(getNodeIdByInternalName("solution_recommendation"),getNodeIdByInternalName("select_incident_category"),getNodeIdByInternalName("select_incident_template"),getNodeIdByInternalName("create_incident_template_request"))));
        ZiaBotUtil.flagsMap.put(helpdeskid,flags);
    }

    /**
     * Reloads the bot, then for every logged-in user drops "last_zia_msg" from their bot memory
     * and pushes one shared reload notice. Users with no stored memory only get the notice.
     */
    public static void loadZiaBotAndNotifyUser(final Long helpdeskid) throws Exception {
        final Bot bot = loadZiaBot(helpdeskid);
        final BotMemory botMemory = bot.getMemory();
        final ArrayList loggedInUsers = NotificationUtil.getInstance().getLoggedInUsers();
        final Long userId = ServiceDeskUtil.getInstance().getUserId();
        final SDResourceBundle bnd = new SDResourceBundle(userId);
        final String alertMessage = bnd.getString("zia.bot.reload.msg", new String[] { ServiceDeskUtil.getInstance().getUserName(userId) });
        final JSONObject messageJSON = new JSONObject();
        messageJSON.put("portal_id", (Object)helpdeskid);
        messageJSON.put("message", (Object)alertMessage);
        final Message message = new Message(messageJSON.toString(), Long.valueOf(0L), null, "GeneralNotifications", "zia_bot_reload", null);
        for (final Object user : loggedInUsers) {
            // Logged-in user entries are expected to be strings; any other type fails this cast.
            final String userID = (String)user;
            final Map<String, String> userMemory = botMemory.load(userID);
            if (userMemory != null) {
                userMemory.remove("last_zia_msg");
            }
            NotificationServlet.sendUserMessage(userID, message);
        }
    }

    /**
     * The whole ZiaBot_Details table (null criteria) is cached under one key, registered against
     * that table name.
     */
    private static DataObject getBotDetailsDO() throws Exception {
        final List tables = new ArrayList();
        tables.add("ZiaBot_Details");
        DataObject botDO = (DataObject)CacheUtil.getFromCache("ZIABOT_DETAILS_DO");
        if (botDO == null) {
            botDO = (DataObject)ResourcesUtil.getInstance().get("ZiaBot_Details", (Criteria)null);
            CacheUtil.addToCache("ZIABOT_DETAILS_DO", botDO, tables);
        }
        return botDO;
    }

    public static boolean isZiaBotEnabled() throws Exception {
        final Row botRow = getBotDetailsDO().getRow("ZiaBot_Details");
        // A missing details row means disabled. A rebrand forces false whatever the row says,
        // though the row is still read first.
        final boolean isEnabled = (botRow == null) ? false : ((boolean)botRow.getBoolean("IS_ENABLED"));
        if(RebrandUtil.getInstance().isRebrand()){
        	 return false;
        }
        return isEnabled;
    }
    
    /**
     * Assumes the ZiaBot_Details row exists. Without it botRow is null and this throws.
     */
    public static Long getBotId() throws Exception {
        final Row botRow = getBotDetailsDO().getRow("ZiaBot_Details");
        final Long botId = (Long)botRow.getLong("BOT_ID");
        return botId;
    }

    /**
     * Maps a bot event to a ZiaBot_Status name. Anything unmatched, including "active" and
     * "already_transferred", resolves to Active. A status name with no row leaves statusRow null
     * and this throws.
     */
    public static Long getBotStatus(String statusname) throws Exception {
    	switch (statusname) {
        case "action_completion":
        	statusname = "Completed";
            break;
        case "param_prompt":
        	statusname = "Active";
            break;
        case "action_cancelled":
        	statusname = "Cancelled";
            break;
        case "action_interrupted":
        	statusname = "Interrupted";
            break;
        case "action_transferred":
        	statusname = "Transferred";
            break;
        default:
        	statusname = "Active";
        }
        final List tableNames = new ArrayList();
        tableNames.add("ZiaBot_Status");
        DataObject statusDO = (DataObject)CacheUtil.getFromCache("ZIABOT_STATUS_DO");
        if (statusDO == null) {
            statusDO = (DataObject)ResourcesUtil.getInstance().get("ZiaBot_Status", (Criteria)null);
            CacheUtil.addToCache("ZIABOT_STATUS_DO", statusDO, tableNames);
        }
        final Criteria statusCri = new Criteria(Column.getColumn("ZiaBot_Status", "STATUS_NAME"), statusname, 0);
        final Row statusRow = statusDO.getRow("ZiaBot_Status", statusCri);
        final Long statusid = (Long)statusRow.get("ID");
        return statusid;
    }

    /**
     * Stores one ZiaBot_Node_Metrics row per node event, then settles the chat by the raw status.
     * "action_cancellation" has no case in getBotStatus, so its row is stored as Active and
     * closeChat then counts it among the rows it rewrites.
     */
    public static void loadMetricsData(final JSONObject nodeObj) throws Exception {
        final String originalStatus = nodeObj.getString("status");
        String statusStr = originalStatus;
        if (originalStatus.equalsIgnoreCase("already_transferred")) {
            statusStr = "action_transferred";
        }
        final Long chatID = nodeObj.getLong("chatid");
        final DataObject metricsDO = ResourcesUtil.getInstance().constructDataObject();
        final Row metricsRow = new Row("ZiaBot_Node_Metrics");
        metricsRow.set("CHATID", chatID);
        metricsRow.set("CHAT_INFOID", nodeObj.getLong("chat_infoid"));
        metricsRow.set("USERID", nodeObj.getLong("userid"));
        metricsRow.set("HELPDESKID", (Long)MDHThreadLocal.getHelpdesk());
        Long nodeId = nodeObj.getLong("nodeid");
        // Replaces the incoming ID with the value read from ZiaBot_NodeDetails for that same ID.
        nodeId = (Long)getZiaBotNodeDetailsDO().getValue("ZiaBot_NodeDetails", "ID", new Criteria(Column.getColumn("ZiaBot_NodeDetails", "ID"), (Object)nodeId, 0));
        metricsRow.set("NODE_ID", nodeId);
        metricsRow.set("STATUS", getBotStatus(statusStr));
        if (nodeObj.has("ratings")) {
            metricsRow.set("RATINGS", nodeObj.getLong("ratings"));
        }
        metricsDO.addRow(metricsRow);
        ResourcesUtil.getInstance().add(metricsDO);
        // Branches on originalStatus, not statusStr, so "already_transferred" is recorded as
        // Transferred but never starts a second transfer.
        if (originalStatus.equalsIgnoreCase("action_completion")) {
            completeChat(chatID);
        }
        else if (originalStatus.equalsIgnoreCase("action_cancellation")) {
            closeChat(chatID);
        }
        else if (originalStatus.equalsIgnoreCase("action_transferred")) {
            // This node's row was just written as Transferred, so getTranferredList, which only
            // picks Active rows, leaves it out.
            transferChat(chatID);
        }
    }

    public static void completeChat(final Long chatID) throws Exception {
        final Long completedId = getBotStatus("action_completion");
        // "active" is not a case in getBotStatus and resolves to Active through the default.
        Criteria metricsCri = new Criteria(Column.getColumn("ZiaBot_Node_Metrics", "STATUS"), getBotStatus("active"), 0);
        metricsCri = metricsCri.and(new Criteria(Column.getColumn("ZiaBot_Node_Metrics", "CHATID"), chatID, 0));
        final DataObject metricsDO = ResourcesUtil.getInstance().get("ZiaBot_Node_Metrics", metricsCri);
        final Iterator metricsItr = metricsDO.getRows("ZiaBot_Node_Metrics");
        while (metricsItr.hasNext()) {
            final Row row = (Row)metricsItr.next();
            row.set("STATUS", completedId);
            metricsDO.updateRow(row);
        }
        ResourcesUtil.getInstance().update(metricsDO);
    }

    /**
     * This is not read-only. Every Active row found is switched to Transferred as its CHAT_INFOID
     * is collected, so a second call for the same chat returns an empty list.
     */
    public static ArrayList<Long> getTranferredList(final Long chatID) throws Exception {
        final ArrayList<Long> transferedList = new ArrayList<Long>();
        final Long transferId = getBotStatus("action_transferred");
        Criteria metricsCri = new Criteria(Column.getColumn("ZiaBot_Node_Metrics", "STATUS"), getBotStatus("active"), 0);
        metricsCri = metricsCri.and(new Criteria(Column.getColumn("ZiaBot_Node_Metrics", "CHATID"), chatID, 0));
        final DataObject metricsDO = ResourcesUtil.getInstance().get("ZiaBot_Node_Metrics", metricsCri);
        final Iterator metricsItr = metricsDO.getRows("ZiaBot_Node_Metrics");
        while (metricsItr.hasNext()) {
            final Row row = (Row)metricsItr.next();
            transferedList.add(row.getLong("CHAT_INFOID"));
            row.set("STATUS", transferId);
            metricsDO.updateRow(row);
        }
        ResourcesUtil.getInstance().update(metricsDO);
        return transferedList;
    }

    public static void moveMessages(final ArrayList transferedList) throws Exception {
        final Criteria crit = new Criteria(new Column("Chat_Info", "CHAT_INFOID"), transferedList.toArray(), 8);
        final DataObject jsonDO = ResourcesUtil.getInstance().get("ChatJson", crit);
        if (!jsonDO.isEmpty()) {
            final DataObject messageDO = ResourcesUtil.getInstance().constructDataObject();
            final Iterator itr = jsonDO.getRows("ChatJson");
            while (itr.hasNext()) {
                final Row jsonRow = (Row)itr.next();
                final String json = jsonRow.getString("JSON");
                final JSONParser jsonParser = new JSONParser();
                final Object messObj = jsonParser.parse(json);
                final JSONObject messageObj = new JSONObject(messObj.toString());
                final String message = messageObj.getString("message");
                final Long chatinfoid = jsonRow.getLong("CHAT_INFOID");
                final Row messageRow = new Row("ChatMessages");
                messageRow.set("CHAT_INFOID", chatinfoid);
                messageRow.set("MESSAGE", message);
                messageDO.addRow(messageRow);
            }
            ResourcesUtil.getInstance().add(messageDO);
        }
    }

    /**
     * Opens a new chat with a localized request for technician help and repoints the transferred
     * Chat_Info rows to it as plain text.
     */
    public static Long mapNewChatID(final ArrayList transferedList) throws Exception {
        final Long userId = ServiceDeskUtil.getInstance().getUserId();
        final JSONObject chat_json = ChatUtil.getInstance().startNewChat(new JSONObject().put("message", (new SDResourceBundle(userId)).getString("zia.bot.need.technician.assistance")), null, userId, null, null, null);
        final long newChatId = chat_json.getLong("id");
        final Criteria crit1 = new Criteria(new Column("Chat_Info", "CHAT_INFOID"), transferedList.toArray(), 8);
        final UpdateQueryImpl updateQuery = new UpdateQueryImpl("Chat_Info");
        updateQuery.setCriteria(crit1);
        updateQuery.setUpdateColumn("CHATID", (Object)newChatId);
        updateQuery.setUpdateColumn("TYPE", (Object)"text");
        ResourcesUtil.getInstance().update(updateQuery);
        return newChatId;
    }

    public static void deleteJSON(final ArrayList transferedList) throws Exception {
        final Criteria crit = new Criteria(new Column("ChatJson", "CHAT_INFOID"), transferedList.toArray(), 8);
        ResourcesUtil.getInstance().delete(crit);
    }

    /**
     * Order matters here. Messages are copied out of ChatJson before deleteJSON removes those
     * rows, and the same CHAT_INFOID list drives every step.
     */
    public static void transferChat(final Long chatID) throws Exception {
        final ArrayList<Long> transferedList = getTranferredList(chatID);
        moveMessages(transferedList);
        final Long newId = mapNewChatID(transferedList);
        deleteJSON(transferedList);
        transferToActiveTechs(newId);
    }

    public static void closeChat(final Long chatID) throws Exception {
        final Long completedId = getBotStatus("action_cancelled");
        final Long interruptedId = getBotStatus("action_interrupted");
        Criteria metricsCri = new Criteria(Column.getColumn("ZiaBot_Node_Metrics", "STATUS"), getBotStatus("active"), 0);
        metricsCri = metricsCri.and(new Criteria(Column.getColumn("ZiaBot_Node_Metrics", "CHATID"), chatID, 0));
        final DataObject metricsDO = ResourcesUtil.getInstance().get("ZiaBot_Node_Metrics", metricsCri);
        // Sorted by ID descending so the first row is the newest one.
        metricsDO.sortRows("ZiaBot_Node_Metrics", new SortColumn[] { new SortColumn(Column.getColumn("ZiaBot_Node_Metrics", "ID"), false) });
        final Iterator metricsItr = metricsDO.getRows("ZiaBot_Node_Metrics");
        // The newest active row is marked interrupted, all older ones cancelled
        int count = 1;
        while (metricsItr.hasNext()) {
            final Row row = (Row)metricsItr.next();
            final long status_id = (count == 1) ? interruptedId : completedId;
            row.set("STATUS", status_id);
            metricsDO.updateRow(row);
            ++count;
        }
        ResourcesUtil.getInstance().update(metricsDO);
    }

    /**
     * Sends the user's text into the chat and, only if the chat still exists, records the node
     * metric. Otherwise chat_infoid stays null and null is returned. "nodeid" is read only in that
     * branch.
     */
    public static Long addUserReply(final JSONObject messObj) throws Exception {
        final String messageStr = messObj.getString("messageStr");
        final Long chat_id = messObj.getLong("chatid");
        final String status = messObj.getString("status");
        final Long user_id = ServiceDeskUtil.getInstance().getUserId();
        final JSONObject userObj = new JSONObject();
        userObj.put("id", (Object)user_id);
        final Long currentTime = System.currentTimeMillis();
        final JSONObject messageJSON = new JSONObject();
        messageJSON.put("message", (Object)messageStr);
        messageJSON.put("mode", (Object)"chat");
        messageJSON.put("content_type", (Object)"text");
        messageJSON.put("sender", (Object)"user");
        messageJSON.put("user", (Object)userObj).put("time", (Object)currentTime.toString());
        final JSONObject inputJSON = new JSONObject();
        inputJSON.put("type", (Object)"json");
        inputJSON.put("json", (Object)messageJSON);
        inputJSON.put("message", (Object)messageStr);
        // Seconds since epoch, while "time" above keeps milliseconds: 1700000000123 ms becomes
        // "1700000000".
        inputJSON.put("chat_message_time", (Object)String.valueOf(currentTime / 1000L));
        Long chat_infoid = null;
        if (ChatUtil.getInstance().isChatExists(chat_id)) {
            final JSONObject chatObj = ChatUtil.getInstance().addZiaMessage(chat_id, user_id, inputJSON);
            chat_infoid = chatObj.getLong("chat_infoid");
            final JSONObject nodeObj = new JSONObject();
            nodeObj.put("chatid", (Object)chat_id).put("chat_infoid", (Object)chat_infoid).put("userid", (Object)user_id).put("nodeid", messObj.getLong("nodeid")).put("status", (Object)status);
            loadMetricsData(nodeObj);
        }
        // put returns messageJSON itself, so "id" lands on the same object nested in inputJSON,
        // after it was sent. Under org.json rules a null chat_infoid removes the key.
        loadLastReplyIntoBotMemory(messageJSON.put("id", (Object)chat_infoid).toString(), "last_user_msg");
        return chat_infoid;
    }

	}
