/*
 * Loads, runs and records a per-helpdesk chat bot. getSDPBotJSON assembles the bot definition from
 * the node, section, button, validation and action tables and writes it to a per-helpdesk JSON
 * file. loadZiaBot builds a Bot from that definition and stores it in botMap under the helpdesk id
 * bound to the thread by MDHThreadLocal, so that id must be set before any bot call. addUserReply
 * and addZiaReply store each exchange as chat entries, write node metrics and cache the last
 * replies in bot memory, which getUserActiveChat reads back to rebuild transcripts. The other
 * helpers answer option searches, check option visibility, count hits and edit actions and
 * buttons.
 */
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
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.servicedesk.common.AlphabeticSortImpl;
import com.adventnet.servicedesk.common.FieldDetail;
import com.adventnet.servicedesk.kbase.util.SolutionUtil;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.adventnet.servicedesk.workorder.util.WorkOrderTimerUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.WorkOrder;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.servicedesk.approval.util.MultiLevelApprovalUtil;
import com.calvodex.servicedesk.utils.CustomModuleUtil;
import com.calvodex.servicedesk.utils.HtmlParser;
import com.calvodex.servicedesk.utils.ServiceTemplateUtil;
import com.calvodex.servicedesk.v3api.utils.AdminAuditHistoryUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import com.zlabs.ziabb.builder.bot.iotypes.BotSlashCommand;
import java.io.FileWriter;
import java.util.Collections;
import java.util.TreeSet;
import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;

public class ZiaBotUtil {
    /**
     * Holds one built bot per helpdesk id. getBot and setBot key it by the helpdesk bound to the
     * calling thread, so the same call returns different bots on threads that serve different
     * helpdesks. It is a static HashMap shared by every thread of the class.
     */
    private static HashMap<Long, Bot> botMap = new HashMap<>();
    /**
     * Per helpdesk, maps each memory flag name to the node ids (as strings) at which that flag may
     * stay in a user's memory. setFlagsMap fills it, and both clearFlagsInMemory overloads read
     * it, so an entry must exist for the portal id they receive.
     */
    public static HashMap<Long, HashMap> flagsMap = new HashMap<>();

    /**
     * Returns null until loadZiaBot has run for the helpdesk on this thread; callers such as
     * getUserActiveChat and the bot-memory helpers call methods on the result directly.
     */
    public static Bot getBot() {
        return ZiaBotUtil.botMap.get(MDHThreadLocal.getHelpdesk());
    }

    /**
     * Replaces any bot already stored for the current helpdesk; loadZiaBot relies on this to swap
     * in a rebuilt bot while keeping the same key.
     */
    public static void setBot(Bot bot) {
        ZiaBotUtil.botMap.put(MDHThreadLocal.getHelpdesk(), bot);
    }

    private static Logger logger;
    /**
     * Resource bundle keys used as node section titles. Because it is a set, a key that appears
     * several times in the array below is held only once. The field is public, so other code can
     * test a title against it.
     */
    public static Set<String> nodeSectionTitleSet;
    /**
     * Lazily filled copy of entity_properties.json, set by getEntityPropertiesJSON on the first
     * successful read and then kept for the life of the class. It stays null while reading fails,
     * so each later call tries the file again.
     */
    private static JSONObject entityPropertiesJSON;

    static {
        ZiaBotUtil.logger = Logger.getLogger(ZiaBotUtil.class.getName());
        // Some entries join two bundle keys with an underscore, which is the form translate splits
        // into a message key and an argument key, e.g. common.enter.values.label_common.requestid.
        final String[] nodeSectionTitleArray = new String[] { "zia.bot.start.title", "zia.bot.enter.request.details", "zia.bot.recommended.solution", "zia.bot.solution.helpful.reply", "sdp.admin.formcustom.removefield.confirmation.msz5", "zia.bot.rate.label", "sdp.searchitem.select_common.servicecatalog", "common.select.a.value_common.service.template.smallcase", "zia.bot.enter.requirement", "zia.bot.select.choices", "zia.bot.search.input", "zia.bot.select.topic", "zia.bot.search.input", "zia.bot.choose.announcement.type", "zia.bot.assist.title", "common.enter.values.label_common.requestid", "zia.bot.request.filter.title", "sdp.requests.newrequest.category.select", "sdp.requests.viewrequest.selectstatus", "sdp.requests.newrequest.priority.select", "sdp.searchitem.select_sdp.requests.common.mode", "zia.bot.request.filter.title", "sdp.requests.newrequest.category.select", "sdp.requests.viewrequest.selectstatus", "sdp.requests.newrequest.priority.select", "sdp.searchitem.select_sdp.requests.common.mode", "common.choose.label_sdp.reports.tasks.module", "zia.bot.approval.title", "sdp.approve.approval.takeAction", "zia.bot.approve.or.reject", "zia.bot.approval.title", "sdp.approve.approval.takeAction", "zia.bot.approve.or.reject", "zia.bot.operation.select", "zia.bot.select.preference", "common.enter.values.label_common.requestid", "common.enter.values.label_common.requestid", "zia.bot.tech.assign", "zia.bot.operation.select", "common.enter.values.label_common.requestid", "zia.bot.enter.task.details", "common.enter.values.label_common.requestid", "zia.bot.select.task.add.comments", "sdp.request.resolution.addurcomments", "common.enter.values.label_common.requestid", "zia.bot.select.task.update.comments", "zia.bot.choose.update_sdp.common.comment", "sdp.request.resolution.addurcomments", "common.enter.values.label_common.requestid", "zia.bot.select.task.pickup", "common.enter.values.label_common.requestid", "zia.bot.select.task.assign.tech", "zia.bot.tech.assign", "zia.bot.operation.select", "common.enter.values.label_common.requestid", "common.enter.values.label_sdp.common.notes", "common.enter.values.label_common.requestid", "zia.bot.choose.update_common.note.smallcase", "common.add.value_sdp.common.notes", "zia.bot.assist.title", "zia.bot.assist.title", "common.select.an.value_common.incident.template.smallcase", "zia.bot.error", "sdp.common.operation.autherror" };
        ZiaBotUtil.nodeSectionTitleSet = new HashSet<String>(Arrays.asList(nodeSectionTitleArray));
        ZiaBotUtil.entityPropertiesJSON = null;
    }

    /**
     * Builds or rebuilds the bot for every helpdesk known to MDHSettings. It switches the thread's
     * helpdesk id to each one in turn because getBot, setBot and saveSDPBotJSON all read that id
     * from MDHThreadLocal. The first failure is logged and rethrown, so any helpdesks after it
     * stay unloaded. The finally block always reloads the helpdesk details for the id that was
     * current on entry, so the caller's context is restored.
     */
    public static void loadZiaBotInStartup() throws Exception {
        final Map helpdeskDetails = MDHSettings.getInstance().getHelpdeskDetails();
        final Long currentHelpdeskID = MDHThreadLocal.getHelpdesk();
        try {
            for (final Object helpdeskid : helpdeskDetails.keySet()) {
                final Long helpdeskIdL = (Long)helpdeskid;
                // Must come before loadZiaBot; otherwise the lookup in getBot and the file path in
                // saveSDPBotJSON would both use the previous helpdesk.
                MDHThreadLocal.setHelpdeskId(helpdeskIdL);
                loadZiaBot(helpdeskIdL);
            }
        }
        catch (Exception e) {
            ZiaBotUtil.logger.log(Level.SEVERE, "Error in loading Zia Bot in server startup", e);
            throw e;
        }
        finally {
            MDHThreadLocal.loadHelpdeskDetails(currentHelpdeskID);
        }
    }

    /**
     * Returns the bot for the current helpdesk, building it on the first call and rebuilding it on
     * later ones. On the first build the definition comes from the saved sdpbot_<id>.json file
     * when it exists; otherwise it is taken from the database and saved. Fresh memory and state
     * objects are created and flagsMap is filled. The helpdeskid argument only names the file,
     * while the map key comes from MDHThreadLocal, so the two must agree.
     */
    public static Bot loadZiaBot(final Long helpdeskid) throws Exception {
        Bot bot = getBot();
        if (bot == null) {
            final String appHomeName = SDDataManager.getInstance().getRootDir() + File.separator + "ZIA";
            // Example: root dir /app and helpdesk 5 give /app/ZIA/bot/sdpbot_5.json, using the
            // platform separator. saveSDPBotJSON writes to the same path, built from the thread's
            // helpdesk id.
            final String filePath = appHomeName + File.separator + "bot" + File.separator + "sdpbot_" + helpdeskid.toString() + ".json";
            JSONObject json;
            final File botFile = new File(filePath);
            if (botFile.exists()) {
                String content = "";
                try (final FileReader fileReader = new FileReader(botFile);
                     final BufferedReader bufferedReader = new BufferedReader(fileReader)) {
                    String line;
                    while ((line = bufferedReader.readLine()) != null) {
                        // Lines are concatenated without their line breaks; the JSON parser does
                        // not need them.
                        content += line;
                    }
                }
                if (content.isEmpty()) {
                    // A file that exists but is empty is treated as an error, not as a reason to
                    // regenerate. The exception reaches the caller, and loadZiaBotInStartup
                    // rethrows it.
                    throw new Exception("sdp_bot.json is Empty");
                }
                json = new JSONObject(content); 
            }
            else {
                json= getSDPBotJSON();
                saveSDPBotJSON(json);
            }
            final BotBuilder bb = BotBuilder.fromJSON(json);
            // New, empty memory and state: conversations held before this point are not carried
            // over. The rebuild branch below handles this differently.
            final BotMemory memory = new InMemoryStorage();
            final BotState state = new InMemoryState();
            bot = bb.build(memory, state);
            // Registers the handlers under the name "sdp". getSDPBotJSON writes that same value
            // into every java validation, condition and slash command, so the two must stay in
            // step.
            bot.addSubRoutine("sdp", new SDPSubRoutines());
            final DynamicBotOptions dynaOptions = new DynaBotOps();
            bot.setDynaOptions(dynaOptions);
            setBot(bot);
            // Runs on the first build only. Rebuilds keep the flag entry already stored for this
            // helpdesk, even though node ids are resolved again from the cached node table.
            setFlagsMap(helpdeskid);
            ZiaBotUtil.logger.log(Level.INFO, "Zia Bot loaded successfully");
        }
        else {
            // Rebuild the bot from the latest definition, keeping its memory and state
            final JSONObject json2 = getSDPBotJSON();
            // Unlike the first-build branch, the file on disk is not read here. It is overwritten
            // with the freshly assembled definition every time.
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
     * For each of four memory flags, lists the node ids where that flag still applies.
     * clearFlagsInMemory drops a flag once the user reaches a node outside its list. The first two
     * flags share one node list and the last two share another. An internal name with no node row
     * yields a null element, because getNodeIdByInternalName returns null after logging.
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
     * Reloads the bot, then sends every logged-in user a websocket notification, in the sender's
     * language, naming the current user as the one who reloaded it. Before each send it removes
     * last_zia_msg from that user's bot memory. As a result, the user's next getUserActiveChat
     * call builds the transcript only from stored chat rows and posts a fresh start message. The
     * memory edited here is the one handed to the rebuilt bot, so the new bot sees the change.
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
        // Built once, outside the loop, and sent unchanged to every recipient. The portal id in
        // the payload lets each receiving session tell which helpdesk was reloaded.
        final Message message = new Message(messageJSON.toString(), Long.valueOf(0L), null, "GeneralNotifications", "zia_bot_reload", null);
        for (final Object user : loggedInUsers) {
            // Logged-in user ids arrive as strings and double as bot memory keys, the same form as
            // the userId.toString() keys used elsewhere in this class.
            final String userID = (String)user;
            final Map<String, String> userMemory = botMemory.load(userID);
            if (userMemory != null) {
                userMemory.remove("last_zia_msg");
            }
            NotificationServlet.sendUserMessage(userID, message);
        }
    }

    /**
     * Reads the whole bot details table and caches it under ZIABOT_DETAILS_DO, passing the table
     * list along to the cache. Later calls get the cached object. isZiaBotEnabled and getBotId
     * read its first row.
     */
    private static DataObject getBotDetailsDO() throws Exception {
        final List tables = new ArrayList();
        tables.add("ZiaBot_Details");
        DataObject botDO = (DataObject)CacheUtil.getFromCache("ZIABOT_DETAILS_DO");
        if (botDO == null) {
            botDO = ResourcesUtil.getInstance().get("ZiaBot_Details", (Criteria)null);
            CacheUtil.addToCache("ZIABOT_DETAILS_DO", botDO, tables);
        }
        return botDO;
    }

    /**
     * Returns false when the details table has no row, and false whenever RebrandUtil reports a
     * rebrand, whatever the stored flag says. Otherwise it returns the row's IS_ENABLED value.
     */
    public static boolean isZiaBotEnabled() throws Exception {
        final Row botRow = getBotDetailsDO().getRow("ZiaBot_Details");
        final boolean isEnabled = (botRow == null) ? false : ((boolean)botRow.getBoolean("IS_ENABLED"));
        if(RebrandUtil.getInstance().isRebrand()){
        	 return false;
        }
        return isEnabled;
    }
    
    /**
     * Unlike isZiaBotEnabled, this does not check for a missing details row before reading BOT_ID.
     */
    public static Long getBotId() throws Exception {
        final Row botRow = getBotDetailsDO().getRow("ZiaBot_Details");
        final Long botId = botRow.getLong("BOT_ID");
        return botId;
    }

    /**
     * Maps a bot action status to the ID of its row in the cached status table. Five action
     * statuses map to fixed names. Any other input, including "param_prompt" and the "active"
     * passed by the chat-settling helpers, resolves to Active. Example: "action_cancelled" becomes
     * "Cancelled", and the ID of the row with that STATUS_NAME is returned. A name with no
     * matching row leaves statusRow null, and the cast line then throws.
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
        // Reads from the cache when the entry is present; otherwise loads the whole status table
        // once and caches it under ZIABOT_STATUS_DO for later lookups.
        DataObject statusDO = (DataObject)CacheUtil.getFromCache("ZIABOT_STATUS_DO");
        if (statusDO == null) {
            statusDO = ResourcesUtil.getInstance().get("ZiaBot_Status", (Criteria)null);
            CacheUtil.addToCache("ZIABOT_STATUS_DO", statusDO, tableNames);
        }
        final Criteria statusCri = new Criteria(Column.getColumn("ZiaBot_Status", "STATUS_NAME"), statusname, 0);
        final Row statusRow = statusDO.getRow("ZiaBot_Status", statusCri);
        final Long statusid = (Long)statusRow.get("ID");
        return statusid;
    }

    /**
     * Inserts one node metrics row for a chat message, then settles the chat's earlier rows
     * according to the status as received. Required keys are status, chatid, chat_infoid, userid
     * and nodeid; ratings is optional. already_transferred is stored with the transferred status
     * id, but the follow-up below tests the received string, so it starts no transfer.
     * action_completion completes the chat, action_cancellation calls closeChat and
     * action_transferred hands the chat to technicians. Any other status only inserts the row.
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
        metricsRow.set("HELPDESKID", MDHThreadLocal.getHelpdesk());
        Long nodeId = nodeObj.getLong("nodeid");
        // Passes the node id through the cached node details table, looking it up on the same ID
        // column, so the stored NODE_ID is the value held in that table's row.
        nodeId = (Long)getZiaBotNodeDetailsDO().getValue("ZiaBot_NodeDetails", "ID", new Criteria(Column.getColumn("ZiaBot_NodeDetails", "ID"), (Object)nodeId, 0));
        metricsRow.set("NODE_ID", nodeId);
        // getBotStatus turns the adjusted status into a status row id; param_prompt and unknown
        // statuses both become Active.
        metricsRow.set("STATUS", getBotStatus(statusStr));
        if (nodeObj.has("ratings")) {
            metricsRow.set("RATINGS", nodeObj.getLong("ratings"));
        }
        metricsDO.addRow(metricsRow);
        // Inserted before the follow-up runs. For action_completion and action_transferred the new
        // row already holds its final status, so only the chat's earlier Active rows change. For
        // action_cancellation, which getBotStatus maps to Active, the new row is itself among the
        // Active rows that closeChat then updates.
        ResourcesUtil.getInstance().add(metricsDO);
        if (originalStatus.equalsIgnoreCase("action_completion")) {
            completeChat(chatID);
        }
        else if (originalStatus.equalsIgnoreCase("action_cancellation")) {
            closeChat(chatID);
        }
        else if (originalStatus.equalsIgnoreCase("action_transferred")) {
            transferChat(chatID);
        }
    }

    /**
     * Moves every Active metrics row of the chat to Completed and saves them in one update. The
     * two criteria are combined with and, so rows of other chats and rows already settled are not
     * touched. With no matching rows the update has nothing to change.
     */
    public static void completeChat(final Long chatID) throws Exception {
        final Long completedId = getBotStatus("action_completion");
        // "active" is not one of the mapped statuses, so getBotStatus resolves it through its
        // default branch to the Active row.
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
     * Marks each Active metrics row of the chat as Transferred and returns their CHAT_INFOID
     * values in row order. transferChat passes this list to the next steps, which move those chat
     * entries into a new chat. An empty list means the chat had no Active rows.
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

    /**
     * For each stored JSON entry of the given chat entries, copies only its "message" text into a
     * new ChatMessages row with the same CHAT_INFOID, and inserts all of them at once. Each JSON
     * string is parsed with json-simple and then again with org.json from its string form. With no
     * matching JSON rows nothing is inserted.
     */
    public static void moveMessages(final ArrayList transferedList) throws Exception {
        // Selects by every CHAT_INFOID in the transferred list, using comparator 8 over the array
        // of ids.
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
     * Starts a new chat for the current user whose first message is the localized
     * technician-assistance text. It then repoints every transferred chat entry at that chat in a
     * single update and returns the new chat id for transferToActiveTechs. This runs after
     * moveMessages has copied the texts and before deleteJSON removes the JSON copies.
     */
    public static Long mapNewChatID(final ArrayList transferedList) throws Exception {
        final Long userId = ServiceDeskUtil.getInstance().getUserId();
        final JSONObject chat_json = ChatUtil.getInstance().startNewChat(new JSONObject().put("message", (new SDResourceBundle(userId)).getString("zia.bot.need.technician.assistance")), null, userId, null, null, null);
        final long newChatId = chat_json.getLong("id");
        final Criteria crit1 = new Criteria(new Column("Chat_Info", "CHAT_INFOID"), transferedList.toArray(), 8);
        final UpdateQueryImpl updateQuery = new UpdateQueryImpl("Chat_Info");
        updateQuery.setCriteria(crit1);
        updateQuery.setUpdateColumn("CHATID", (Object)newChatId);
        // TYPE text matches the plain ChatMessages rows that moveMessages created, since
        // deleteJSON removes the JSON copies next.
        updateQuery.setUpdateColumn("TYPE", (Object)"text");
        ResourcesUtil.getInstance().update(updateQuery);
        return newChatId;
    }

    /**
     * Deletes the ChatJson rows of the transferred entries. In transferChat it is the last data
     * step, after their text was copied by moveMessages and the entries were moved by
     * mapNewChatID.
     */
    public static void deleteJSON(final ArrayList transferedList) throws Exception {
        final Criteria crit = new Criteria(new Column("ChatJson", "CHAT_INFOID"), transferedList.toArray(), 8);
        ResourcesUtil.getInstance().delete(crit);
    }

    /**
     * Hands a bot chat over to people, and the order of steps matters. First the Active metrics
     * rows are marked Transferred and their entries collected. Then their messages are copied out
     * of JSON form, the entries are moved into a new chat, and the JSON rows are deleted. Finally
     * the new chat is transferred to the logged-in technicians.
     */
    public static void transferChat(final Long chatID) throws Exception {
        final ArrayList<Long> transferedList = getTranferredList(chatID);
        moveMessages(transferedList);
        final Long newId = mapNewChatID(transferedList);
        deleteJSON(transferedList);
        transferToActiveTechs(newId);
    }

    /**
     * Settles a chat's Active metrics rows when the user cancels. Rows are sorted by ID with
     * descending order, so the first row visited gets the interrupted status id and every later
     * one gets the cancelled status id, held in completedId here.
     */
    public static void closeChat(final Long chatID) throws Exception {
        final Long completedId = getBotStatus("action_cancelled");
        final Long interruptedId = getBotStatus("action_interrupted");
        Criteria metricsCri = new Criteria(Column.getColumn("ZiaBot_Node_Metrics", "STATUS"), getBotStatus("active"), 0);
        metricsCri = metricsCri.and(new Criteria(Column.getColumn("ZiaBot_Node_Metrics", "CHATID"), chatID, 0));
        final DataObject metricsDO = ResourcesUtil.getInstance().get("ZiaBot_Node_Metrics", metricsCri);
        metricsDO.sortRows("ZiaBot_Node_Metrics", new SortColumn[] { new SortColumn(Column.getColumn("ZiaBot_Node_Metrics", "ID"), false) });
        final Iterator metricsItr = metricsDO.getRows("ZiaBot_Node_Metrics");
        // The newest active row is marked interrupted, all older ones cancelled
        int count = 1;
        while (metricsItr.hasNext()) {
            final Row row = (Row)metricsItr.next();
            // Example: Active rows with IDs 7, 9 and 12 are visited as 12, 9, 7; row 12 becomes
            // Interrupted, and rows 9 and 7 become Cancelled.
            final long status_id = (count == 1) ? interruptedId : completedId;
            row.set("STATUS", status_id);
            metricsDO.updateRow(row);
            ++count;
        }
        ResourcesUtil.getInstance().update(metricsDO);
    }

    /**
     * Stores a user's chat message as a JSON chat entry and records a metric for the node it
     * answered. messObj must hold messageStr, chatid, status and nodeid. When the chat no longer
     * exists, nothing is stored and null is returned, but the message is still cached as
     * last_user_msg.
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
        // The JSON time is in milliseconds, while chat_message_time is in whole seconds. Example:
        // 1700000000123 becomes "1700000000" after integer division by 1000.
        inputJSON.put("chat_message_time", (Object)String.valueOf(currentTime / 1000L));
        Long chat_infoid = null;
        if (ChatUtil.getInstance().isChatExists(chat_id)) {
            final JSONObject chatObj = ChatUtil.getInstance().addZiaMessage(chat_id, user_id, inputJSON);
            chat_infoid = chatObj.getLong("chat_infoid");
            final JSONObject nodeObj = new JSONObject();
            nodeObj.put("chatid", (Object)chat_id).put("chat_infoid", (Object)chat_infoid).put("userid", (Object)user_id).put("nodeid", messObj.getLong("nodeid")).put("status", (Object)status);
            // The metric is written only when the chat exists, and only after the message, because
            // it needs the new chat_infoid.
            loadMetricsData(nodeObj);
        }
        // put returns the same object, so the cached string includes the entry id. org.json drops
        // a key whose value is null, so when the chat was missing the cached copy has no id.
        // notifyZiaBotMsg reads this entry back.
        loadLastReplyIntoBotMemory(messageJSON.put("id", (Object)chat_infoid).toString(), "last_user_msg");
        return chat_infoid;
    }

	/**
	 * Turns one bot response into a single stored chat message. It walks the messages array,
	 * derives plain display text for each item, and joins the pieces with newlines. The action
	 * status comes from the first list entry's message_details or from a plain text item, and
	 * defaults to param_prompt. With a nodeid it also records metrics, adding a rating when
	 * user_feedback is happy or sad. Returns the new entry id, or null when the chat is missing or
	 * a JSON key is absent; the latter is logged.
	 */
	public static Long addZiaReply(JSONObject json) throws Exception {
		try {
			JSONArray msgarray = json.getJSONArray("messages");
			Long chat_id = json.getLong("chat_id");
			// messageStr accumulates the whole reply, while displayStr holds only the text of the
			// item being processed.
			String messageStr = "";
			String displayStr = "";
			Long time = System.currentTimeMillis();
			SDResourceBundle bnd = new SDResourceBundle(
					ServiceDeskUtil.getInstance().getUserId());
			// Set by invalid-input and no-data items, so that a text input prompt later in the
			// same reply is not appended to the stored message.
			boolean isInvalidInput = false;
			boolean isEmptyData = false;
			String actionStatus = "";
			
			JSONObject userObj = new JSONObject();
			Long user_id = ServiceDeskUtil.getInstance().getZiaBotUser();
			userObj.put("id", user_id);
			JSONObject data = new JSONObject();
			data.put("sender", "zia");
			data.put("mode", "chat");
			data.put("content_type", "text");
			data.put("user", userObj);
			data.put("time", time.toString());
			for (int i = 0; i < msgarray.length(); i++) {
				JSONObject obj = msgarray.getJSONObject(i);

				switch (obj.getString("type")) {
				case "text":
					if (obj.has("list")) {
						JSONArray list = obj.getJSONArray("list");
						// Only the first entry of the list is read; later entries do not affect
						// the text or the status.
						JSONObject dataObj = list.getJSONObject(0);
						JSONObject messageObj = dataObj.getJSONObject("message_details");
						// optString returns an empty string when the key is absent. A later item
						// or the param_prompt default then sets the status.
						actionStatus = messageObj.optString("action_status");
						String messType = dataObj.optString("message_type");
						// translate returns the text unchanged when its bundle lookup throws, so
						// literal texts pass through as they are.
						String msgText = messageObj.has("text")?translate(messageObj.getString("text"),bnd):null;
						
						if ("text".equalsIgnoreCase(messType) || "feedback_followup".equals(messType)) {
						 // <br> tags become newlines because the stored message is plain text, and
						 // a link, when present, goes on its own line.
						 displayStr = msgText != null?msgText.replace("<br>", "\n"):"";
						 String link = messageObj.optString("link");
						 if(!link.isEmpty()) {
							 displayStr = displayStr + "\n" + link;
						 }
						} else if ("radio".equalsIgnoreCase(messType)) {
							// Radio items contribute an empty string, which still adds a newline
							// when messageStr already holds text.
							displayStr = "";
						} else if ("summary".equalsIgnoreCase(messType)) {
							// Rich message types (summary, list, count, take action, exit and
							// request form) are replaced by a fixed localized sentence in the
							// stored text.
							displayStr = bnd.getString("zia.bot.summary.msg");
						} else if ("list".equalsIgnoreCase(messType)) {
							displayStr = bnd.getString("zia.bot.list.msg");
						} else if ("show_count".equalsIgnoreCase(messType)) {
							displayStr = bnd.getString("zia.bot.count.msg");
						} else if ("take_action".equalsIgnoreCase(messType)) {
							displayStr = bnd.getString("sdp.approve.approval.takeAction");
						} else if ("exit_bot".equalsIgnoreCase(messType)) {
							displayStr = bnd.getString("zia.bot.exits");
						} else if ("add_request_form".equalsIgnoreCase(messType)) {
							displayStr = bnd.getString("zia.bot.request.form.label");
						} 
						else if(messType.equalsIgnoreCase("invalid-input")) {
							isInvalidInput = true;
							displayStr = msgText;
						}
						else if(messType.equalsIgnoreCase("no-data")) {
							// no-data clears whatever earlier items added, so the stored message
							// is only this item's text, and any later text input prompt is
							// skipped.
							isEmptyData = true;
							messageStr = "";
							displayStr = msgText;
						}
						else if(dataObj.getJSONObject("message_details").has("data")) {
							// List data may be empty; in that case show the separate "empty_message" text instead.
			                boolean isEmptyList = dataObj.getJSONObject("message_details").optJSONArray("data").isEmpty();
			                if(isEmptyList) { 

			                    displayStr = dataObj.getJSONObject("message_details").optString("empty_message");
			                }
			            }

					} else {
						// A plain text item (one without a list) sets the status only if none has
						// been found yet. It uses its own action_status, or action_completion when
						// that is empty.
						if(actionStatus.isEmpty()) {
							actionStatus = obj.optString("action_status").isEmpty()?"action_completion":obj.optString("action_status");
						}
						// In this branch already_transferred becomes action_completion, so
						// loadMetricsData then completes the chat instead of storing the
						// transferred status.
						actionStatus = actionStatus.equalsIgnoreCase("already_transferred")?"action_completion":actionStatus;
						displayStr = translate(obj.getString("text"), bnd);
					}
					
					// The first piece starts the message, and later pieces are joined with a
					// newline. Example: pieces "Hi" and "Pick one" give "Hi", a newline, then
					// "Pick one".
					if (messageStr.isEmpty()) {
						messageStr = displayStr;
					} else {
						messageStr = messageStr + "\n" + displayStr;
					}

					break;
				case "input":
					// Text inputs add their translated prompt unless an invalid-input or no-data
					// item came earlier in the same reply. Other input types always add their
					// translated title.
					if (obj.getString("inputType").equals("text")) {
						String msgText = translate(obj.getString("text"), bnd);
						if (!(isInvalidInput || isEmptyData)) {
							if (messageStr.isEmpty()) {
								messageStr = msgText;
							} else {
								messageStr = messageStr + "\n" + msgText;
							}
						}
					} else {
						String msgTtitle = translate(obj.getString("title"), bnd);
						if (messageStr.isEmpty()) {
							messageStr = msgTtitle;
						} else {
							messageStr = messageStr + "\n" + msgTtitle;
						}
					}
					break;
				// Items of type list add nothing to the stored text.
				case "list":
					break;
				}
			}
			// With no status from any item, the reply counts as a prompt still waiting for input.
			if(actionStatus.isEmpty()) {
				actionStatus = "param_prompt";
			}
			data.put("status",actionStatus);
			data.put("message", messageStr);
			
			JSONObject inputJSON = new JSONObject();
			inputJSON.put("type", "json");
			inputJSON.put("json", data);
			inputJSON.put("message", messageStr);
			inputJSON.put("chat_message_time", String.valueOf(time / 1000));

			Long chat_infoid = null;
			if (ChatUtil.getInstance().isChatExists(chat_id)) {
				JSONObject chatObj = ChatUtil.getInstance().addZiaMessage(chat_id, user_id, inputJSON);
				chat_infoid = chatObj.getLong("chat_infoid");

				// Metrics need the node the reply came from; replies without nodeid are stored but
				// not counted.
				if (json.has("nodeid")) {
					JSONObject nodeObj = new JSONObject();
					nodeObj.put("chatid", chat_id).put("chat_infoid", chat_infoid).put("userid", user_id)
							.put("nodeid", json.optLong("nodeid")).put("status", actionStatus);
					if (json.has("user_feedback")) {// add this to nodeObj
						String feedback = json.getString("user_feedback");
						// Only happy and sad map to rating values. Any other feedback stores the
						// metric without RATINGS.
						if (feedback.equalsIgnoreCase("happy") || feedback.equalsIgnoreCase("sad")) {
							long ratingsid = getRatingsId(feedback);
							nodeObj.put("ratings", ratingsid);
						}
					}
					// Validation skipping is turned on only for the metrics insert. The finally
					// block switches it off again on every exit, including when a non-JSON
					// exception escapes.
					MDHThreadLocal.setUserSkipValidation(true);
					loadMetricsData(nodeObj);
				}
			}
			return chat_infoid;
		} catch (JSONException e) {
			// Only JSON errors are caught and turned into a null return; database and other
			// exceptions propagate to the caller.
			logger.log(Level.SEVERE,"Error in adding Zia reply",e);
		} finally {
			MDHThreadLocal.setUserSkipValidation(false);
		}
		return null;
	}

	/**
	 * Decides from an option's "other" properties whether the current user may see a bot option or
	 * command. Each key that is present acts as a gate, checked in this order: is_enabled, scope,
	 * module, role, field_name, additional_properties. The first gate that fails returns false.
	 * Absent keys impose nothing, so an empty object allows the option. getZiaBotCommands applies
	 * it to command scopes.
	 */
	public static boolean isOptionAllowed(JSONObject otherProps) throws Exception {
		
		if (otherProps.has("is_enabled")) {
			if (!otherProps.getBoolean("is_enabled")) {
				return false;
			}
		}
		
		if (otherProps.has("scope")) {
			String scope = otherProps.getString("scope");
			// Scope "all", or any value other than Requester or Technician, passes. A
			// Requester-scoped option is hidden from technicians and a Technician-scoped option
			// from requesters; other user types pass both.
			if(!scope.equalsIgnoreCase("all")) {
				String userType = ServiceDeskUtil.getInstance().getUserType();
				if (scope.equalsIgnoreCase("Requester") && userType.equalsIgnoreCase("Technician")
						|| (scope.equalsIgnoreCase("Technician") && userType.equalsIgnoreCase("Requester"))) {
					return false;
				}	
			}
		}

		if (otherProps.has("module") && !ServiceDeskUtil.getInstance().isModuleEnabled(otherProps.getString("module"))) {
			return false;
		}

		if (otherProps.has("role")) {
			// "shouldHaveAll": true,
			// "roles": ["Asset Technician","Administrator"]
			JSONObject roleObj = otherProps.getJSONObject("role");
			JSONArray roles = roleObj.getJSONArray("roles");
			String[] rolesToHave = new String[roles.length()];
			for (int i = 0; i < roles.length(); i++) {
				rolesToHave[i] = roles.getString(i);
			}
			// optBoolean gives false when shouldHaveAll is absent. The flag is passed to
			// isUserContainsRole along with the role names read from the roles array.
			boolean shouldHaveAll = roleObj.optBoolean("shouldHaveAll");
			if (!ServiceDeskUtil.getInstance().isUserContainsRole(rolesToHave, ServiceDeskUtil.getInstance().getUserId(),shouldHaveAll)) {
				return false;
			}
		}

		// field_name gates on data: the option is hidden when a one-row list request for that
		// entity returns nothing. request_template lists only service templates
		// (is_service_template = true) through the template navigation path; any other name goes
		// through the generic list call without navigation info.
		if (otherProps.has("field_name")) {
			String fieldName = otherProps.getString("field_name");
			JSONObject listInfo=new JSONObject();
			listInfo.put("row_count",1);
			JSONArray dataArray=new JSONArray();
			Long userId=ServiceDeskUtil.getInstance().getUserId();
			if(fieldName.equals("request_template")){
				String urlPath="/requests/template";
				NavigationInfo navInfo=SDPAPIUtil.getNavigationInfo(urlPath);
				listInfo.put("search_criteria",new JSONObject().put("field","is_service_template").put("condition","=").put("value",true));
				APIRequest apiRequest=SDPAPIUtil.invokeListAPICall(fieldName,new JSONObject().put("list_info",listInfo),navInfo,null,null, userId, false,false, "allowed_values",null,null,false);
				JSONObject statusObj=apiRequest.result.getResultJSON(EntityOperation.GET).getJSONObject("response_status");
				// The data array is read only when the status code is 2000. Otherwise it stays
				// empty and the option is hidden.
				if(statusObj.getLong("status_code")==2000l){
					dataArray=apiRequest.result.getResultJSON(EntityOperation.GET).optJSONArray("template");
				}
			} else{
				APIRequest apiRequest=SDPAPIUtil.invokeListAPICall(fieldName,new JSONObject().put("list_info",listInfo),null,null,null, userId, false,false, null,null,null,false);
				// response_status may be an array or a single object, so both shapes are read.
				Object statusObj=apiRequest.er.getResultJSON(EntityOperation.GET).get("response_status");
				long status_code;
				if(statusObj instanceof JSONArray){
					status_code=((JSONArray)statusObj).getJSONObject(0).getLong("status_code");
				} else{
					status_code=((JSONObject)statusObj).getLong("status_code");
				}
				if(status_code==2000l){
					dataArray=apiRequest.er.getResultJSON(EntityOperation.GET).optJSONArray(apiRequest.entity.getPluralName());
				}
			}
			if (dataArray.isEmpty()) {
				return false;
			}
		}
		// Each additional property is checked only for presence; its value is never read.
		// is_chat_enabled requires chat to be on for the user, and is_quick_create_enabled
		// requires quick create. can_requester_access_solution hides the option only from
		// requesters who cannot access solutions.
		if(otherProps.has("additional_properties")) {
			JSONObject addiitionalProps=otherProps.getJSONObject("additional_properties");
			if(addiitionalProps.has("is_chat_enabled")) {
				if(!ChatUtil.getInstance().isChatEnabled(ServiceDeskUtil.getInstance().getUserId(), ServiceDeskUtil.getInstance().getUserType())){
					return false;
				}
			}
			if(addiitionalProps.has("is_quick_create_enabled")) {
				if(!HdServiceDeskUtil.getInstance().isQuickCreateEnabled()) {
					return false;
				}
			}
			if(addiitionalProps.has("can_requester_access_solution")){
				if("Requester".equals(ServiceDeskUtil.getInstance().getUserType()) && !SolutionUtil.getInstance().checkRequesterCanAccessSolution()){
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * Returns the user's active bot chat, creating one when none exists. A new chat starts with
	 * the localized start title in param_prompt status; its first Chat_Info id is looked up and
	 * first_conversation is set to true. An existing chat is taken from the first element of the
	 * active list, without that flag.
	 */
	public static JSONObject getChatId(Long currentUser) throws Exception {
		JSONObject chatObj = new JSONObject();
		JSONArray chatarr = ChatUtil.getInstance().getUserActiveZiaChats(currentUser);
		if (chatarr.isEmpty()) {
			JSONObject userObj = new JSONObject().put("id", currentUser);
			Long time = System.currentTimeMillis();
			JSONObject inputData = new JSONObject().put("sender", "zia").put("mode", "chat")
					.put("content_type", "text").put("user", userObj).put("time", time.toString())
					.put("status", "param_prompt")
					.put("message", new SDResourceBundle(currentUser).getString("zia.bot.start.title"))
					.put("from", "zia_bot");
			JSONObject chat_json = ChatUtil.getInstance().startNewChat(inputData, null, currentUser, null, null, null);
			Long chat_id = chat_json.getLong("id");
			Criteria crit = new Criteria(new Column("Chat", "ID"), chat_id, 0);
			// Reads the CHAT_INFOID of the entry created together with the chat, selected through
			// the Chat.ID criterion.
			long chat_info_id = (Long) DBUtilities.getInstance().getResultObject("Chat_Info", crit, "CHAT_INFOID");
			chatObj.put("chat_id", chat_id).put("chat_infoid", chat_info_id).put("first_conversation", true);
		} else {
			JSONObject chatDetails = (JSONObject) chatarr.get(0);
			Long chat_id = chatDetails.getLong("chat_id");
			chatObj.put("chat_id", chat_id).put("chat_infoid", chatDetails.getLong("chat_infoid"));
		}
		return chatObj;
		
	}

	/**
	 * Builds the transcript shown when the bot window opens. It takes the newest entries of all
	 * the current user's bot chats, up to bot_history_count, and returns them oldest first. Each
	 * stored JSON gets its entry id inserted and long messages shortened. The exception is the
	 * entry matching the cached last bot reply, which is taken from bot memory after reprocessing.
	 * When memory holds no last bot reply, the bot is started and its greeting is stored and
	 * appended.
	 */
	public static JSONArray getUserActiveChat(Long chat_id) throws Exception {
		JSONArray transcriptArray = new JSONArray();
		int chatEntityId = ChatUtil.getInstance().getZiaChatEntity();
		Long userId = ServiceDeskUtil.getInstance().getUserId();

		JSONObject lastReplyMsgObj = getLastReplyFromBotMemory(userId, "last_zia_msg", true);
		// Null when memory holds no last_zia_msg, as after loadZiaBotAndNotifyUser clears it. In
		// that case no row is replaced, and the start branch below runs.
		Long lastReplyChatId = lastReplyMsgObj.has("id") ? Long.valueOf(lastReplyMsgObj.getLong("id")) : null;
		
		SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("Chat"));
		Join chatJoin = new Join("Chat", "Chat_Info", new String[] { "ID" }, new String[] { "CHATID" }, 1);
		Join chatJsonJoin = new Join("Chat_Info", "ChatJson", new String[] { "CHAT_INFOID" },
				new String[] { "CHAT_INFOID" }, 1);
		selectQuery.addJoin(chatJoin);
		selectQuery.addJoin(chatJsonJoin);
		selectQuery.addSelectColumn(new Column("Chat", "*"));
		selectQuery.addSelectColumn(new Column("ChatJson", "*"));
		selectQuery.addSelectColumn(new Column("Chat_Info", "*"));
		
		// Rows are limited to the bot chat entity and to chats sent by this user. This covers all
		// of the user's bot chats, not only the chat_id passed in.
		Criteria crit = new Criteria(new Column("Chat", "CHAT_ENTITY"), Integer.valueOf(chatEntityId), 0)
				.and(new Criteria(new Column("Chat", "SENDERID"), userId, 0));

		selectQuery.setCriteria(crit);
		// Sorted newest first so that the range keeps the latest entries; the reversing loop
		// further down restores display order.
		selectQuery.addSortColumn(new SortColumn(Column.getColumn("Chat_Info", "TIME"), false));
		// The range starts at 1 and takes bot_history_count rows. The property is stored as a
		// string and parsed here, so a non-numeric value throws.
		selectQuery.setRange(new Range(1, Integer.valueOf(getZiaBotProperties().getString("bot_history_count"))));
		DataObject chatObj = DataAccessUtil.getInstance().get(selectQuery);
		if (!chatObj.isEmpty()) {
			Iterator iter = chatObj.getRows("Chat_Info");
			Row chatInfoRow = null;
			Row chatMsgRow = null;
			Long chatInfoId = null;
			while (iter.hasNext()) {
				chatInfoRow = (Row) iter.next();
				chatInfoId = (Long) chatInfoRow.get("CHAT_INFOID");
				JSONObject message;
				if (!(chatInfoId.equals(lastReplyChatId))) {
					crit = new Criteria(new Column("ChatJson", "CHAT_INFOID"), chatInfoId, 0);
					chatMsgRow = chatObj.getRow("ChatJson", crit);
					String msg = (String) chatMsgRow.get("JSON");
					// Splices the id in as the first key by replacing the opening brace. Example:
					// entry 42 with stored JSON {"message":"hi"} becomes {"id":42,"message":"hi"}.
					String replaceStr = "{\"id\":" + chatInfoId + ",";
					msg = replaceStr + msg.substring(1);
					message = new JSONObject(msg);
					String trimmedMsg = message.getString("message");
					// Messages longer than 500 characters are cut to 497 characters plus "...",
					// exactly 500 in all. Example: a 620-character message keeps its first 497
					// characters followed by three dots.
					trimmedMsg = trimmedMsg.length() > 500 ? trimmedMsg.substring(0, 497) + "..." : trimmedMsg;
					message.put("message", trimmedMsg);
				} else {
					// The cached reply is used instead of the stored row because
					// getLastReplyFromBotMemory, called with reProcessData true, has refreshed its
					// options, approval state and template details.
					message = lastReplyMsgObj.getJSONObject("last_reply_msg");

				}
				transcriptArray.put(message);
			}
		}
		JSONArray newJsonArray = new JSONArray();
		// Reverses the newest-first rows into chronological order.
		for (int i = transcriptArray.length() - 1; i >= 0; i--) {
			newJsonArray.put(transcriptArray.get(i));
		}

		// Initial reply
		if (lastReplyChatId == null) {
			// The bot for this helpdesk must already be loaded, or this line throws. The start
			// response is stored through addZiaReply and then flagged as the initial transcript
			// entry. user_chat_id is set to the current time in milliseconds.
			JSONObject start = getBot().start(userId.toString());
			start.put("chat_id", chat_id);
			Long chat_infoid_ziareply = addZiaReply(start);
			start.put("isInitialTranscript", true);
			start.put("user_chat_id", System.currentTimeMillis());
			start.put("zia_chat_id", chat_infoid_ziareply);
			JSONObject responseObj = MessageFormatter.botJSONObject(start);
			newJsonArray.put(responseObj);
		}

		return newJsonArray;
	}

	/**
	 * Sets IS_ENABLED on every bot details row, since no criterion is set. The value is true only
	 * for the action "enable_bot"; any other action disables the bot. It then writes an admin
	 * audit record for entity 1 of module zia_bot_detail. The recorded old value is always the
	 * negation of the new one.
	 */
	public static void updateZiaBotStatus(String action) throws Exception {
		UpdateQueryImpl updateQuery = new UpdateQueryImpl("ZiaBot_Details");
		boolean status = "enable_bot".equalsIgnoreCase(action);
		updateQuery.setUpdateColumn("IS_ENABLED", status);
		ResourcesUtil.getInstance().update(updateQuery);
		HashMap<String, Object> auditMap = new HashMap<>();
		ArrayList<FieldDiff> fieldDiffArrayList = new ArrayList<>();
		auditMap.put("entityId", 1L);
		auditMap.put("module", "zia_bot_detail");
		auditMap.put("operation", "edit");
		fieldDiffArrayList.add(new FieldDiff("is_enabled", Boolean.valueOf(!status), Boolean.valueOf(status)));
		AdminAuditHistoryUtil.getInstance().populateAdminAuditHistory(fieldDiffArrayList, (EntityBeanObject) null, auditMap);
	}

	
	/**
	 * Returns every action row. It is read from the cache when present, otherwise loaded with all
	 * columns and cached under ZIA_BOT_ACTIONS_DO. loadActionHitCount, getZiaActionsJSON and
	 * getActionRowByCF all go through it.
	 */
	public static DataObject getZiaBotActionsDO() throws Exception {
		List tableNames = new ArrayList();
		tableNames.add("ZiaBot_ActionDetails");
		DataObject ziaBotActionsDO = (DataObject) CacheUtil
				.getFromCache("ZIA_BOT_ACTIONS_DO", tableNames, false);
		if (ziaBotActionsDO == null) {
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ZiaBot_ActionDetails"));
			selectQuery.addSelectColumn(Column.getColumn("ZiaBot_ActionDetails", "*"));
			ziaBotActionsDO = ResourcesUtil.getInstance().get(selectQuery);
			CacheUtil.addToCache("ZIA_BOT_ACTIONS_DO", ziaBotActionsDO, tableNames);
		}
		return ziaBotActionsDO;
	}

	
	/**
	 * Returns every button row, cached under ZIABOT_BUTTONDETAILS_DO. getCommandScopes,
	 * getNodeScope, getButtonDetails and updateOrDeleteButton share it.
	 */
	public static DataObject getButtonDO() throws Exception {
        List tables = new ArrayList();
        tables.add("ZiaBot_ButtonDetails");
        DataObject buttonDetailsDO = (DataObject) CacheUtil.getFromCache("ZIABOT_BUTTONDETAILS_DO");
        if (buttonDetailsDO == null) {
            buttonDetailsDO = DataAccessUtil.getInstance().get("ZiaBot_ButtonDetails", (Criteria) null);

            CacheUtil.addToCache("ZIABOT_BUTTONDETAILS_DO", buttonDetailsDO, tables);
        }
        return buttonDetailsDO;
    }

    /**
     * Builds the data for the action picker. It includes enabled default actions and enabled
     * custom actions with their view details. It also includes active custom functions of the
     * "zia" module that no action row uses yet, followed by the modules, view types and id
     * parameters the picker offers. Action rows are read in ascending ID order and functions in
     * ascending function id order.
     */
    public static JSONObject getZiaActionsJSON(Long userId) throws Exception {
        JSONArray  defaultActions   = new JSONArray();
        JSONArray  customActions    = new JSONArray();
        List<Long> customFunctionIds= new ArrayList();
        DataObject ziaBotActionDetails  = getZiaBotActionsDO();
        ziaBotActionDetails.sortRows("ZiaBot_ActionDetails", new SortColumn[] { new SortColumn("ZiaBot_ActionDetails", "ID", true) });
        Iterator actionRows = ziaBotActionDetails.getRows("ZiaBot_ActionDetails");
        while(actionRows.hasNext()){
            Row actionRow      = (Row)actionRows.next();
            Long  id           = actionRow.getLong("ID");
            String name        = actionRow.getString("ACTION_NAME");
            String description = actionRow.getString("DESCRIPTION");
            Long   customFunction = actionRow.getLong("CUSTOMFUNCTION_ID");
            boolean isDefault     = actionRow.getBoolean("ISDEFAULT");
            boolean isEnabled     = actionRow.getBoolean("ISENABLED");
            String viewDetails    = actionRow.getString("VIEWDETAILS");

            // A disabled custom action is left out of the lists, but its function id is still
            // collected so the query below does not offer that function again. A disabled default
            // action is skipped entirely.
            if(!isEnabled && !isDefault) {
                customFunctionIds.add(customFunction);
                continue;
            }
            if(isEnabled){
                JSONObject action = new JSONObject();
                action.put("id", id);
                action.put("name", name);
                action.put("description", description == null ? "" : description);
                action.put("is_default", isDefault);
                if(isDefault){
                    defaultActions.put(action);
                }else {
                    // VIEWDETAILS is parsed only when it holds non-blank text; otherwise the
                    // action gets no view_details key.
                    if (viewDetails!=null && viewDetails.trim().length()!=0) {
                        JSONObject viewDetailsJSON = new JSONObject(viewDetails);
                        action.put("view_details", viewDetailsJSON);
                    }
                    customFunctionIds.add(customFunction);
                    action.put("custom_function", customFunction);
                    customActions.put(action);
                }
            }
        }

        SelectQuery sq = new SelectQueryImpl(Table.getTable("CustomFunctionDetails"));
        sq.addSelectColumn(Column.getColumn("CustomFunctionDetails", "FUNCTIONID"));
        sq.addSelectColumn(Column.getColumn("CustomFunctionDetails", "NAME"));

        // zia module functions that are active and not already listed above
        Criteria ziaModuleCriteria = new Criteria(Column.getColumn("CustomFunctionDetails", "MODULE_ID"), CustomModuleUtil.getEntityID("zia"), 0, false);
        ziaModuleCriteria = ziaModuleCriteria.and(new Criteria(Column.getColumn("CustomFunctionDetails", "FUNCTIONID"), customFunctionIds.toArray(), 9));
        ziaModuleCriteria = ziaModuleCriteria.and(new Criteria(Column.getColumn("CustomFunctionDetails", "ISACTIVE"), Boolean.TRUE, 0));
        sq.setCriteria(ziaModuleCriteria);

        sq.addSortColumn(new SortColumn(Column.getColumn("CustomFunctionDetails", "FUNCTIONID"), true));
        // Each remaining function is appended as a custom action holding only custom_function and
        // custom_function_name. Action rows, by contrast, also carry id, name, description and
        // is_default.
        DataObject customFunctionsDO = DataAccessUtil.getInstance().get(sq);
        actionRows = customFunctionsDO.getRows("CustomFunctionDetails");
        while(actionRows.hasNext()){
            Row cfRow = (Row) actionRows.next();
            Long   id    = cfRow.getLong("FUNCTIONID");
            String name  = cfRow.getString("NAME");
            JSONObject action = new JSONObject();
            action.put("custom_function", id);
            action.put("custom_function_name", name);
            customActions.put(action);
        }

        // The module list and their id parameters depend on which licensed modules are enabled,
        // through getAllowedCFModules.
        JSONObject modulesObject   = getAllowedCFModules(userId);
        JSONArray modulesArray     = modulesObject.getJSONArray("allowedCFModules");
        JSONObject moduleParameter = modulesObject.getJSONObject("moduleParameter");

       JSONArray  typesArray = getAllowedViewTypes();

        return new JSONObject()
                .put("zia_actions", new JSONObject()
                        .put("default_actions", defaultActions)
                        .put("custom_actions", customActions)
                        .put("view_modules",modulesArray)
                        .put("view_types",typesArray)
                        .put("module_parameter",moduleParameter));
    }

    /**
     * Returns the four view types in a fixed order (list, summary, count, text), each with a
     * localized name from getViewTypeI18N.
     */
    public static JSONArray getAllowedViewTypes() throws Exception {
        JSONArray typesArray = new JSONArray();
        SDResourceBundle bnd = new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId());
        typesArray.put(new JSONObject().put("id", "list").put("name", getViewTypeI18N("list",bnd)));
        typesArray.put(new JSONObject().put("id", "summary").put("name", getViewTypeI18N("summary",bnd)));
        typesArray.put(new JSONObject().put("id", "count").put("name", getViewTypeI18N("count",bnd)));
        typesArray.put(new JSONObject().put("id", "text").put("name", getViewTypeI18N("text",bnd)));
        return typesArray;
    }

    /**
     * Localized label for a view type. For summary, count and text, a second localized word is
     * inserted into the common.view pattern. Unknown types give an empty string.
     */
    public static String getViewTypeI18N(String type,SDResourceBundle bnd){
        String viewTypeI18N = "";
        switch (type){
            case "list":
                viewTypeI18N=bnd.getString("sdp.change.calendar.listview");
                break;
            case "summary":
                viewTypeI18N=bnd.getString("common.view",new String[]{bnd.getString("sdp.requests.viewrequest.summary")});
                break;
            case "count":
                viewTypeI18N=bnd.getString("common.view",new String[]{bnd.getString("sdp.reports.default.summary_count")});
                break;
            case "text":
                viewTypeI18N=bnd.getString("common.view",new String[]{bnd.getString("common.message")});
                break;
        }
        return viewTypeI18N;
    }

    /**
     * Localized display name for a module key from entity_properties.json. A key of the form a-b
     * names both parts: it reads a's display_name, then a.sub_entity.b.module (say m), and returns
     * a's name, " - " and m's name. The ids built by getAllowedCFModules have this form. A null or
     * empty key yields an empty string.
     */
    public static String getModuleI18N(String module,SDResourceBundle bnd){
        String entityDisplayName = "";
        if(module != null && !module.isEmpty()) {
            JSONObject entityPropertiesObject = getEntityPropertiesJSON();
            if(module.contains("-")) {
                // Only the first two parts of the split are used; any further dashes are ignored.
                String[] entitySplit = module.split("-");
                JSONObject entityObj = entityPropertiesObject.getJSONObject(entitySplit[0]);
                entityDisplayName = bnd.getString(entityObj.getString("display_name"));
                JSONObject subEntityObj = entityObj.getJSONObject("sub_entity").getJSONObject(entitySplit[1]);
                String subEntityModule = subEntityObj.getString("module");
                entityDisplayName += (" - " + bnd.getString(entityPropertiesObject.getJSONObject(subEntityModule).getString("display_name")));
            }
            else
            {
                entityDisplayName = bnd.getString(entityPropertiesObject.getJSONObject(module).getString("display_name"));
            }
        }
        return  entityDisplayName;
    }

    /**
     * Returns the slash command names, each with a leading slash, that the current user may use,
     * sorted by AlphabeticSortImpl. A command with no scope entry is always listed; one with a
     * scope is listed only when isOptionAllowed accepts it. Any exception is logged, and the list
     * built so far is returned, possibly empty and unsorted.
     */
    public static List getZiaBotCommands() {
        ArrayList sortedList = new ArrayList();
        try{
            List<BotSlashCommand> slashCommands = getBot().getSlashCommands();
            JSONObject commandScopes = getCommandScopes();
            for(BotSlashCommand slashCommand : slashCommands){
                // Command ids are "slash" followed by the command id, as built in getSDPBotJSON.
                // Dropping the first five characters leaves the key used by getCommandScopes.
                // Example: "slash12" gives "12".
                String botCommandId = slashCommand.getId().substring(5);
                if(!commandScopes.has(botCommandId) || isOptionAllowed((JSONObject) commandScopes.get(botCommandId))) {
                    sortedList.add("/" + slashCommand.getName());
                }
            }
            Collections.sort(sortedList, new AlphabeticSortImpl());
        }catch (Exception e){
            logger.log(Level.SEVERE,"Error in getting Zia Bot commands",e);
        }
        return  sortedList;
    }

    /**
     * Wraps each allowed command as a sample sentence object, with ids numbered from 1 in sorted
     * order. sentence and actual_sentence both hold the command text.
     */
    public static JSONArray getBotSampleSentences() throws Exception{
        JSONArray messageArray=new JSONArray();
        ArrayList commandList= (ArrayList) getZiaBotCommands();
        int count=1;
        JSONObject messageObj;
        for (Object command : commandList) {
            messageObj=new JSONObject();
            messageObj.put("id",count).put("sentence", command).put("actual_sentence", command);
            messageArray.put(messageObj);
            count++;
        }
        return messageArray;
    }

    /**
     * Reports whether the requester's live chat is still within the idle timeout, and closes it as
     * the bot user when it is not. The SLA escalation timer computes the deadline from the last
     * message time, using chat_idle_timeout minutes and the requester's site. Returns false when
     * there is no active chat, or after closing one.
     */
    public static boolean isRequesterChatActive(Long userId) throws Exception {
        boolean isRequesterChatActive = false;
        Long active_chat_Id = ChatUtil.getInstance().getRequesterActiveChatId(userId);
        if (active_chat_Id != null) {
            Criteria chatCriteria = new Criteria(Column.getColumn("Chat", "ID"), active_chat_Id, 0);
            DataObject dataObject = ResourcesUtil.getInstance().get("Chat", chatCriteria);
            Long lastMsgTime = (Long) dataObject.getValue("Chat", "LAST_MESG_TIME", chatCriteria);
            Long requesterSite = ServiceDeskUtil.getInstance().getRequesterSite(userId);
            // A site of -1 is turned into null before it is passed to the timer.
            requesterSite = (requesterSite != -1L) ? requesterSite : null;
            HashMap escalateHashMap = new HashMap();
            escalateHashMap.put("escAfterDays", 0L);
            escalateHashMap.put("escAfterHrs", 0L);
            // chat_idle_timeout is a string property parsed as a whole number of minutes; the day
            // and hour parts are zero.
            escalateHashMap.put("escAfterMins", Long.valueOf(ZiaBotUtil.getZiaBotProperties().getString("chat_idle_timeout")));

            Long chatIdleTimeout = WorkOrderTimerUtil.getInstance().getSLAEscalationNotificationTime(escalateHashMap, lastMsgTime, requesterSite, false);
            if (System.currentTimeMillis() > chatIdleTimeout) {
                logger.log(Level.INFO, "The Idle time is greater than the timeout, so zia bot will close the existing chat. CHAT ID: {0}", active_chat_Id);
                ChatUtil.getInstance().closeChat(active_chat_Id, ServiceDeskUtil.getInstance().getZiaBotUser(), null);
            } else {
                isRequesterChatActive = true;
                logger.log(Level.INFO, "The Idle time is less than the timeout, hence zia bot will not close the chat");
            }
        }
        return isRequesterChatActive;
    }

    /**
     * Returns all bot properties as one object of name-to-value strings, cached under
     * ZIA_BOT_PROPERTIES. Callers parse numeric values themselves, for example bot_history_count
     * and chat_idle_timeout. A name that appears in several rows keeps the value of the last row
     * read.
     */
    public static JSONObject getZiaBotProperties() throws Exception{
        List tableNames = new ArrayList();
        tableNames.add("ZiaBot_Properties");
        JSONObject ziaBotProperties = (JSONObject) CacheUtil.getFromCache("ZIA_BOT_PROPERTIES");
        if(ziaBotProperties == null){
            ziaBotProperties = new JSONObject();
            DataObject ziaBotPropsDO = DataAccessUtil.getInstance().get("ZiaBot_Properties", (Criteria)null);
            Iterator itr = ziaBotPropsDO.getRows("ZiaBot_Properties");
            while(itr.hasNext()){
                Row propRow = (Row)itr.next();
                ziaBotProperties.put(propRow.getString("NAME"),propRow.getString("VALUE"));
            }
            CacheUtil.addToCache("ZIA_BOT_PROPERTIES", ziaBotProperties, tableNames);
        }
        return ziaBotProperties;
    }

    /**
     * Counts one use of an action, identified by its internal name, for the current user. It
     * increments NO_OF_HITS on the user's existing row, or inserts a row with 1 together with the
     * user type and helpdesk. An internal name with no action row does nothing.
     */
    public static void loadActionHitCount(String action) throws Exception {
        long userid = ServiceDeskUtil.getInstance().getUserId();
        Criteria actionCri = new Criteria(Column.getColumn("ZiaBot_ActionDetails", "INTERNAL_NAME"), action, 0);
        DataObject botDO =getZiaBotActionsDO();
        Row botRow = botDO.getRow("ZiaBot_ActionDetails", actionCri);
        //If the bot rows is not empty
        if(botRow != null) {
            long action_id = botRow.getLong("ID");
            //Getting the Hit Count DO
            Criteria hitCri = new Criteria(Column.getColumn("ZiaBot_Action_HitCount", "USER_ID"), (Object) userid, 0);
            hitCri = hitCri.and(new Criteria(Column.getColumn("ZiaBot_Action_HitCount", "ACTION_ID"), (Object) action_id, 0));
            DataObject hitDO = ResourcesUtil.getInstance().get("ZiaBot_Action_HitCount", hitCri);
            //If any row is found then increase the hit count by 1
            if (!hitDO.isEmpty()) {
                Row hitRow = hitDO.getRow("ZiaBot_Action_HitCount");
                long hitcount = hitRow.getLong("NO_OF_HITS");
                hitcount = hitcount + 1;
                hitRow.set("NO_OF_HITS", hitcount);
                hitDO.updateRow(hitRow);
                ResourcesUtil.getInstance().update(hitDO);
            }
            else{ //insert the row with hit count as 1
                Row hitRow = new Row("ZiaBot_Action_HitCount");
                hitRow.set("NO_OF_HITS", 1);
                hitRow.set("USER_ID", userid);
                hitRow.set("USER_TYPE", ServiceDeskUtil.getInstance().getUserType());
                hitRow.set("ACTION_ID", action_id);
                hitRow.set("HELPDESKID", MDHThreadLocal.getHelpdesk());
                hitDO.addRow(hitRow);
                ResourcesUtil.getInstance().add(hitDO);
            }
        }
    }

    /**
     * Counts node uses the same way loadActionHitCount counts actions, keyed by user and node. The
     * node id is first passed through the cached node details table, on its ID column, before it
     * is used in the lookup and the insert.
     */
    public static void loadNodeHitCount(long nodeid) throws Exception {
        long userid = ServiceDeskUtil.getInstance().getUserId();
        Criteria hitCri = new Criteria(Column.getColumn("ZiaBot_Node_HitCount", "USER_ID"), (Object) userid, 0);
        nodeid = (Long) getZiaBotNodeDetailsDO().getValue("ZiaBot_NodeDetails", "ID", new Criteria(Column.getColumn("ZiaBot_NodeDetails", "ID"), (Object) nodeid, 0));
        hitCri = hitCri.and(new Criteria(Column.getColumn("ZiaBot_Node_HitCount", "NODE_ID"), (Object) nodeid, 0));
        DataObject hitDO = ResourcesUtil.getInstance().get("ZiaBot_Node_HitCount", hitCri);
        if (!hitDO.isEmpty()) {
            Row hitRow = hitDO.getRow("ZiaBot_Node_HitCount");
            long hitcount = hitRow.getLong("NO_OF_HITS");
            hitcount = hitcount + 1;
            hitRow.set("NO_OF_HITS", hitcount);
            hitDO.updateRow(hitRow);
            ResourcesUtil.getInstance().update(hitDO);
        }
        else{
            Row hitRow = new Row("ZiaBot_Node_HitCount");
            hitRow.set("NO_OF_HITS", 1);
            hitRow.set("USER_ID", userid);
            hitRow.set("USER_TYPE", ServiceDeskUtil.getInstance().getUserType());
            hitRow.set("NODE_ID", nodeid);
            hitRow.set("HELPDESKID", MDHThreadLocal.getHelpdesk());
            hitDO.addRow(hitRow);
            ResourcesUtil.getInstance().add(hitDO);
        }
    }

    /**
     * Returns every rating row, cached under ZIA_BOT_RATINGS, for getRatingsId.
     */
    public static DataObject getRatingsDO() throws Exception{
        List tableNames = new ArrayList();
        tableNames.add("ZiaBot_Ratings");
        DataObject ziaBotRatings = (DataObject) CacheUtil.getFromCache("ZIA_BOT_RATINGS");
        if(ziaBotRatings == null) {
            ziaBotRatings =ResourcesUtil.getInstance().get("ZiaBot_Ratings", (Criteria)null);
            CacheUtil.addToCache("ZIA_BOT_RATINGS", ziaBotRatings, tableNames);
        }
        return ziaBotRatings;
    }

    /**
     * Returns the numeric RATINGS_VALUE of the row whose RATINGS matches the feedback word;
     * addZiaReply passes only happy or sad. A word with no row leaves ratingsRow null, and the
     * next line then throws.
     */
    public static long getRatingsId(String feedback) throws Exception {
        Criteria ratingsCri = new Criteria(Column.getColumn("ZiaBot_Ratings", "RATINGS"), (Object) feedback, 0, false);
        DataObject ratingsDO = getRatingsDO();
        Row ratingsRow = ratingsDO.getRow("ZiaBot_Ratings", ratingsCri);
        long ratingsid = ratingsRow.getLong("RATINGS_VALUE");
        return ratingsid;
    }

    /**
     * Sends a dynamic option search to a per-node searcher by comparing node_id with node ids
     * resolved from internal names. The comparisons run in order and the first match wins; an
     * unrecognized node gives an empty array. Each searcher returns objects with id and label, and
     * some add more keys. Node ids are resolved on every call, from the cached node table.
     */
    public static JSONArray getOptionSearch(JSONObject searchObj) throws Exception {
        JSONArray dataArray = new JSONArray();
        String nodeid = searchObj.getString("node_id");
        // Service and incident catalogs share searchCatalog, and templates share searchTemplate,
        // told apart by the isService flag. The solution_recommendation node lists incident
        // catalogs.
        if(nodeid.equals(getNodeIdByInternalName("select_service_category"))){
            dataArray = searchCatalog(searchObj,true);
        }else if(nodeid.equals(getNodeIdByInternalName("select_service_template"))){
            dataArray = searchTemplate(searchObj,true);
        }else if(nodeid.equals(getNodeIdByInternalName("solution_recommendation"))){
            dataArray = searchCatalog(searchObj,false);
        }else if(nodeid.equals(getNodeIdByInternalName("select_incident_template"))){
            dataArray = searchTemplate(searchObj,false);
        }else if(nodeid.equals(getNodeIdByInternalName("select_solutiontopic"))){
            dataArray = searchSolutionTopic(searchObj);
        }else if(nodeid.equals(getNodeIdByInternalName("selet_announcementtype"))){
            dataArray = searchAnnouncementType(searchObj);
        }else if(nodeid.equals(getNodeIdByInternalName("pendingapproval_list"))){
            dataArray = searchPendingApproval(searchObj);
        }else if(nodeid.equals(getNodeIdByInternalName("addcomment_task_2"))){
            dataArray = searchRequestTask(searchObj,"requestid_add_taskcomments");
        }else if(nodeid.equals(getNodeIdByInternalName("updatecomment_task_2"))){
            dataArray = searchRequestTask(searchObj,"requestid_update_taskcomments");
        }else if(nodeid.equals(getNodeIdByInternalName("updatecomment_task_3"))){
            dataArray = searchTaskComment(searchObj);
        }else if(nodeid.equals(getNodeIdByInternalName("pickup_task_2"))){
            dataArray = searchRequestTask(searchObj,"pickuptask_requestid");
        }else if(nodeid.equals(getNodeIdByInternalName("assigntech_task_2"))){
            dataArray = searchRequestTask(searchObj,"assigntask_requestid");
        }else if(nodeid.equals(getNodeIdByInternalName("update_notes_2"))){
            dataArray =searchRequestNotes(searchObj);
        }else if(nodeid.equals(getNodeIdByInternalName("request_category_list_details")) || nodeid.equals(getNodeIdByInternalName("request_category_list_count")) ){
            dataArray = searchRequestFields(searchObj,"category");
        }else if(nodeid.equals(getNodeIdByInternalName("request_status_list_details")) || nodeid.equals(getNodeIdByInternalName("request_status_list_count"))){
            dataArray = searchRequestFields(searchObj,"status");
        }else if(nodeid.equals(getNodeIdByInternalName("request_priority_list_details")) || nodeid.equals(getNodeIdByInternalName("request_priority_list_count"))){
            dataArray = searchRequestFields(searchObj,"priority");
        }else if(nodeid.equals(getNodeIdByInternalName("request_mode_list_details")) || nodeid.equals(getNodeIdByInternalName("request_mode_list_count"))){
            dataArray = searchRequestFields(searchObj,"mode");
        }else if(nodeid.equals(getNodeIdByInternalName("site_list"))){
            dataArray = searchSite(searchObj);
        }
        return dataArray;
    }

    /**
     * Lists the tasks of the request whose id is stored in memory under requestIdKey. Tasks are
     * sorted by title and, when search_str is given, filtered by title. Options are produced only
     * when the status code is 2000, each with the task id and its title as label.
     */
    public static JSONArray searchRequestTask(JSONObject searchObj, String requestIdKey) throws Exception {
        JSONArray dataArray = new JSONArray();
        String searchStr = searchObj.optString("search_str");
        JSONObject memMap = searchObj.getJSONObject("memory_map");
        // The request id comes from the bot memory snapshot sent with the search, under a key that
        // differs per task flow, such as pickuptask_requestid.
        String id = (String) memMap.get(requestIdKey);
        JSONObject listInfo = new JSONObject();
        String urlPath = "/requests/" + id + "/tasks";
        NavigationInfo navInfo = SDPAPIUtil.getNavigationInfo(urlPath);
        JSONArray fieldsReq = new JSONArray();
        fieldsReq.put("id");
        fieldsReq.put("title");
        listInfo.put("fields_required", fieldsReq);
        listInfo.put("sort_order", "asc");
        listInfo.put("sort_field", "title");
        if (!searchStr.isEmpty()) {
            JSONObject searchCriteria = new JSONObject();
            searchCriteria.put("field", "title").put("condition", "like").put("values", new JSONArray().put(searchStr));
            listInfo.put("search_criteria", searchCriteria);
        }
        APIRequest apiRequest = SDPAPIUtil.invokeListAPICall("request_task", new JSONObject().put("list_info", listInfo), navInfo, null, null, Long.valueOf(searchObj.getLong("user_id")), Boolean.FALSE, Boolean.FALSE, null, null, null, Boolean.FALSE);
        JSONObject statusObj = apiRequest.result.getResultJSON(EntityOperation.GET).getJSONArray("response_status").getJSONObject(0);
        Long status_code = statusObj.getLong("status_code");
        if (status_code == 2000) {
            JSONArray taskArray = apiRequest.er.getResultJSON(EntityOperation.GET).optJSONArray(apiRequest.entity.getPluralName());
            for (int i = 0; i < taskArray.length(); i++) {
                JSONObject obj = (JSONObject) taskArray.get(i);
                dataArray.put(new JSONObject().put("id", obj.getString("id")).put("label", obj.getString("title")));
            }
        }
        return dataArray;
    }

    /**
     * Lists up to 10 service categories that have service templates (isService) or incident
     * templates (otherwise). When search_str is given, they are filtered by name. Each is returned
     * as an id/label pair, only when the status code is 2000.
     */
    public static JSONArray searchCatalog(JSONObject searchObj, boolean isService) throws Exception {
        final String searchStr = searchObj.optString("search_str");
        JSONArray dataArray = new JSONArray();
        JSONArray fieldsReq=new JSONArray();
        fieldsReq.put("id");
        fieldsReq.put("name");
        JSONObject listInfo=new JSONObject();
        if(!searchStr.isEmpty()) {
            JSONObject searchCriteria = new JSONObject();
            searchCriteria.put("field","name").put("condition","like").put("values",new JSONArray().put(searchStr));
            listInfo.put("search_criteria",searchCriteria);
        }
        listInfo.put("fields_required",fieldsReq);
        if(isService) {
            listInfo.put("filter_by",new JSONObject().put("name","hasServiceTemplates"));
        } else {
            listInfo.put("filter_by",new JSONObject().put("name","hasIncidentTemplates"));
        }
        listInfo.put("row_count",10);
        String urlPath = "/requests/service_category";
        NavigationInfo navInfo = SDPAPIUtil.getNavigationInfo(urlPath);
        APIRequest apiRequest = SDPAPIUtil.invokeListAPICall("service_category", new JSONObject().put("list_info",listInfo), navInfo, null,null, searchObj.getLong("user_id"), false,false, "allowed_values",null,null, false);
        JSONObject statusObj = apiRequest.result.getResultJSON(EntityOperation.GET).getJSONObject("response_status");
        Long status_code = statusObj.getLong("status_code");
        if(status_code == 2000) {
            JSONArray catelogArray = apiRequest.result.getResultJSON(EntityOperation.GET).optJSONArray(apiRequest.entity.getName());
            int totalCount=catelogArray.length();
            for(int i=0;i<totalCount;i++) {
                JSONObject obj = catelogArray.getJSONObject(i);
                dataArray.put(new JSONObject().put("id", obj.getString("id")).put("label", obj.getString("name")));
            }
        }
        return dataArray;
    }

    /**
     * Lists the templates of the category chosen earlier in the flow, read from memory as
     * select_servicecatalog or select_incidentcatalog. Results are limited by is_service_template
     * = isService and, when search_str is given, by a name criterion, all joined with AND. For
     * incidents, a category value of "-1" becomes null before it is used in the service_category
     * criterion.
     */
    public static JSONArray searchTemplate(JSONObject searchObj, boolean isService) throws Exception {
        final String searchStr = searchObj.optString("search_str");
        JSONObject memMap = searchObj.getJSONObject("memory_map");
        JSONArray dataArray = new JSONArray();
        JSONArray fieldsReq=new JSONArray();
        fieldsReq.put("id");
        fieldsReq.put("name");
        String service_catalog;
        if(isService) {
            service_catalog=(String) memMap.get("select_servicecatalog");
        } else {
            service_catalog=(String) memMap.get("select_incidentcatalog");
            if(service_catalog.equals("-1")){
                service_catalog=null;
            }
        }
        String urlPath = "/requests/template";
        NavigationInfo navInfo = SDPAPIUtil.getNavigationInfo(urlPath);
        JSONObject listinfo=new JSONObject();
        JSONObject children=new JSONObject().put("field","is_service_template").put("condition","=").put("value", isService).put("logical_operator","AND");
        JSONArray search_criteria=new JSONArray().put(new JSONObject().put("field","service_category").put("condition","=").put("value", service_catalog));
        search_criteria.put(children);
        if(!searchStr.isEmpty()) {
            JSONObject children1=new JSONObject().put("field","name").put("condition","like").put("value",searchStr).put("logical_operator","AND");
            search_criteria.put(children1);
        }
        listinfo.put("search_criteria",search_criteria);
        JSONArray templateArray=new JSONArray();
        listinfo.put("fields_required",fieldsReq);
        APIRequest apiRequest = SDPAPIUtil.invokeListAPICall("request_template",new JSONObject().put("list_info",listinfo), navInfo,null,null,searchObj.getLong("user_id"),false,false,"allowed_values",null,null,false);
        JSONObject statusObj = apiRequest.result.getResultJSON(EntityOperation.GET).getJSONObject("response_status");
        long status_code = statusObj.getLong("status_code");
        if (status_code==2000) {
            templateArray = apiRequest.result.getResultJSON(EntityOperation.GET).optJSONArray("template");
            int totalCount=templateArray.length();
            for (int i = 0; i < totalCount; i++) {
                JSONObject obj = (JSONObject) templateArray.get(i);
                dataArray.put(new JSONObject().put("id", obj.getString("id")).put("label", obj.getString("name")));
            }
        }
        return dataArray;
    }

    /**
     * Returns the first 10 topics sorted by name, filtered by name when search_str is given, as
     * id/label pairs. solution_count is requested but not copied into the options.
     */
    public static JSONArray searchSolutionTopic(JSONObject searchObj) throws Exception {
        final String searchStr = searchObj.optString("search_str");
        JSONArray dataArray = new JSONArray();
        JSONArray fieldsReq = new JSONArray();
        fieldsReq.put("id");
        fieldsReq.put("name");
        fieldsReq.put("solution_count");
        JSONObject listInfo= new JSONObject();
        listInfo.put("row_count",10);
        listInfo.put("get_total_count",true);
        listInfo.put("start_index",1);
        listInfo.put("sort_order","asc");
        listInfo.put("sort_field","name");
        if(!searchStr.isEmpty()){
            JSONObject searchCriteria=new JSONObject();
            searchCriteria.put("field","name").put("condition","like").put("values",new JSONArray().put(searchStr));
            listInfo.put("search_criteria",searchCriteria);
        }
        JSONArray topicArray = new JSONArray();
        String urlPath = "/solutions/topic";
        NavigationInfo navInfo = SDPAPIUtil.getNavigationInfo(urlPath);
        APIRequest apiRequest =SDPAPIUtil.invokeListAPICall("topic", new JSONObject().put("list_info",listInfo), navInfo,null,null,searchObj.getLong("user_id"),false,false,"allowed_values",null,null, false);
        Object statusObj=apiRequest.result.getResultJSON(EntityOperation.GET).get("response_status");
        long status_code;
        if(statusObj instanceof JSONArray) {
            status_code=((JSONArray)statusObj).getJSONObject(0).getLong("status_code"); 
        }
        else {
            status_code=((JSONObject)statusObj).getLong("status_code");
        }
        if(status_code == 2000) {
            topicArray = apiRequest.result.getResultJSON(EntityOperation.GET).optJSONArray(apiRequest.entity.getName());
            for (int i = 0; i < topicArray.length(); i++) {
                JSONObject obj = (JSONObject) topicArray.get(i);
                dataArray.put(new JSONObject().put("id", obj.getString("id")).put("label", obj.getString("name")));
            }
        }
        return dataArray;  
    }

    /**
     * Queries the announcement type table directly for up to 10 types sorted by name. With search
     * text, any asterisks in it are escaped and the text is wrapped as *text* for the like
     * comparator, so it can match anywhere in the name.
     */
    public static JSONArray searchAnnouncementType(JSONObject searchObj) throws Exception { 
        String searchStr = searchObj.optString("search_str"); 
        JSONArray dataArray=new JSONArray();
        Criteria crit = null;           
        if(!searchStr.isEmpty()) {
            if(searchStr.contains("*")) {
                // The pattern below uses asterisks as wildcards, so a literal asterisk is escaped
                // first. Example: a*b becomes a\*b inside *a\*b*.
                searchStr = searchStr.replace("*", "\\*");
            } 
            // comparator 2: like
            crit = new Criteria(Column.getColumn("AnnouncementType", "NAME"), ("*" + searchStr + "*"), 2, false);
        } else {
            // With no search text, a None option whose id is the string "null" is listed first,
            // and the query runs without criteria, so up to 10 types follow it.
            dataArray.put(new JSONObject().put("id", "null").put("label",  new SDResourceBundle(searchObj.getLong("user_id")).getString("common.none")));
        }
        SelectQuery sq = new SelectQueryImpl(Table.getTable("AnnouncementType"));
        sq.addSelectColumn(Column.getColumn("AnnouncementType", "ANNOUNCEMENTTYPEID"));
        sq.addSelectColumn(Column.getColumn("AnnouncementType", "NAME"));
        sq.addSortColumn(new SortColumn(Column.getColumn("AnnouncementType", "NAME"), true));
        sq.setCriteria(crit);
        sq.setRange(new Range(1, 10));
        DataObject announcementDO = ResourcesUtil.getInstance().get(sq);
        if (!announcementDO.isEmpty()) {
            Iterator itr = announcementDO.getRows("AnnouncementType");
            while (itr.hasNext()) {
                Row annRow = (Row) itr.next();
                String id = annRow.get("ANNOUNCEMENTTYPEID").toString();
                String name = (String) annRow.get("NAME");
                dataArray.put(new JSONObject().put("id",id).put("label",name));
            } 
        } 
        return dataArray;
    }

    /**
     * Lists the current user's pending approvals for this helpdesk, for requests when my_approval
     * is "a" and for changes otherwise. Without search text every approval matches; with it, the
     * subject must contain the text, ignoring case. Each option carries the entity id, the subject
     * or title as label, and approval_level_id. At most 10 are returned, and none when the change
     * module is off.
     */
    public static JSONArray searchPendingApproval(JSONObject searchObj) throws Exception {
        Long userId=ServiceDeskUtil.getInstance().getUserId();
        JSONArray dataArray=new JSONArray();
        String searchStr=searchObj.optString("search_str");
        JSONObject memMap=searchObj.getJSONObject("memory_map");	
        String moduleOpt=(String) memMap.get("my_approval");
        String module = moduleOpt.equals("a")?"request":"change";
        if(module.equals("change") && !ServiceDeskUtil.getInstance().isModuleEnabled("ChangeModule")){
            return dataArray;
        }
        JSONArray apprArray = MultiLevelApprovalUtil.getInstance().getPendingApprovalsForUser(userId);
        Long portalID=MDHThreadLocal.getHelpdesk();
        for(int i=0;i<apprArray.length();i++) {
            JSONObject innerObj =new JSONObject();
            JSONObject dataObj = (JSONObject)apprArray.get(i);
            String subject;
            String entity_id;
            // Skips approvals whose level has no entry for the module or holds JSON null for it.
            if(dataObj.getJSONObject("approval_level").has(module) && dataObj.getJSONObject("approval_level").get(module) != JSONObject.NULL) {
                JSONObject moduleObj = dataObj.getJSONObject("approval_level").getJSONObject(module);
                if(portalID.equals(dataObj.getLong("portal_id"))){
                    if(module.equals("request")) {
                        subject = moduleObj.getString("subject");
                    } else {
                        subject = moduleObj.getString("title");
                    }
                    entity_id = moduleObj.get("id").toString();
                    if(searchStr.isEmpty() || subject.toLowerCase().contains(searchStr.toLowerCase())){
                        innerObj.put("id", entity_id).put("label", subject).put("approval_level_id",dataObj.getJSONObject("approval_level").getLong("id"));
                        dataArray.put(innerObj);
                    }
                }
            }
            // Stops once 10 options are collected. The check runs after every element, whether or
            // not it matched.
            if(dataArray.length()==10){
                break;
            }
        }
        return dataArray;
    }

    /**
     * Lists the comments of the task stored in memory as updatecomments_task, on the request
     * stored as requestid_update_taskcomments. Each label is the comment's plain text followed by
     * " - ", the localized added-by label and the author's name, capped at 2000 characters.
     */
    public static JSONArray searchTaskComment(JSONObject searchObj) throws Exception {
        JSONArray dataArray=new JSONArray();
        String searchStr=searchObj.optString("search_str");
        JSONObject memMap = searchObj.getJSONObject("memory_map");
        String id=(String) memMap.get("requestid_update_taskcomments");
        String task_id=(String) memMap.get("updatecomments_task");

        String urlPath = "/requests/" + id + "/tasks/"+task_id+"/comments";
        NavigationInfo navInfo = SDPAPIUtil.getNavigationInfo(urlPath);
        JSONObject listInfo= new JSONObject();
        JSONObject searchCriteria = new JSONObject();
        // The content criterion is always sent, even with an empty search string; the other
        // searchers leave it out in that case.
        searchCriteria.put("field","content").put("condition","like").put("values",new JSONArray().put(searchStr));
        JSONArray fieldsReq = new JSONArray();
        fieldsReq.put("id");
        fieldsReq.put("created_by");
        fieldsReq.put("content");
        listInfo.put("fields_required",fieldsReq);
        listInfo.put("search_criteria",searchCriteria);
        APIRequest apiRequest = SDPAPIUtil.invokeListAPICall("comment", new JSONObject().put("list_info",listInfo), navInfo,null,null,searchObj.getLong("user_id"),false,false,null,null,null, false);
        JSONObject statusObj = apiRequest.result.getResultJSON(EntityOperation.GET).getJSONArray("response_status").getJSONObject(0);
        long status_code = statusObj.getLong("status_code");
        if (status_code==2000) {
            JSONArray commentArray = apiRequest.er.getResultJSON(EntityOperation.GET).optJSONArray("comments");
            if(!commentArray.isEmpty()){
                String addedByLabel=new SDResourceBundle(searchObj.getLong("user_id")).getString("sdp.purchase.history.addedby");
                for(int i=0;i<commentArray.length();i++) {
                    JSONObject obj=(JSONObject) commentArray.get(i);
                    String comment = HtmlParser.getInstance().getPlainTextFromHtml(obj.getString("content"));
                    String created_by=obj.getJSONObject("created_by").getString("name");
                    created_by=" - " + addedByLabel+ " " + created_by;
                    // Keeps the author suffix whole and cuts the comment so the label is exactly
                    // 2000 characters, with "..." before the suffix. Example: a 2100-character
                    // comment with a 20-character suffix: the suffix grows to 23, the comment is
                    // cut to 1977, total 2000.
                    if(comment.length()+created_by.length()>2000){
                        created_by="..."+created_by;
                        comment=comment.substring(0,2000-created_by.length());
                    }

                    comment = comment + created_by;

                    dataArray.put(new JSONObject().put("id",obj.getString("id")).put("label",comment));
                }
            }
        }
        return dataArray;
    }

  
    /**
     * Lists up to 10 notes of the request stored in memory as updatenotes_requestid, filtered by
     * description when search_str is given. Labels are built as in searchTaskComment: plain text,
     * " - ", the added-by label and the author's name, capped at 2000 characters.
     */
    public static JSONArray searchRequestNotes(JSONObject searchObj) throws Exception {
        JSONArray dataArray=new JSONArray();
        String searchStr=searchObj.optString("search_str");
        JSONObject memMap = searchObj.getJSONObject("memory_map");
        String id=(String) memMap.get("updatenotes_requestid");
        String urlPath = "/requests/" + id + "/notes";
        NavigationInfo navInfo = SDPAPIUtil.getNavigationInfo(urlPath);
        JSONObject listInfo = new JSONObject();
        JSONArray fieldsReq = new JSONArray();
        fieldsReq.put("id");
        fieldsReq.put("added_by");
        fieldsReq.put("description");
        listInfo.put("fields_required",fieldsReq);
        if(!searchStr.isEmpty()){
            JSONObject searchCriteria = new JSONObject();
            searchCriteria.put("field", "description").put("condition","like").put("value",searchStr);
            listInfo.put("search_criteria",searchCriteria);
        }
        listInfo.put("row_count",10);
        APIRequest apiRequest = SDPAPIUtil.invokeListAPICall("request_note",new JSONObject().put("list_info",listInfo), navInfo,null,null,searchObj.getLong("user_id"),false,false,null,null,null, false);
        // The status is read from er here, and it may be an array or a single object.
        Object statusObj=apiRequest.er.getResultJSON(EntityOperation.GET).get("response_status");
        long status_code;
        if(statusObj instanceof JSONArray) {
            status_code=((JSONArray)statusObj).getJSONObject(0).getLong("status_code"); 
        }
        else {
            status_code=((JSONObject)statusObj).getLong("status_code");
        }
        if (status_code==2000) {
            JSONObject resultJSON = apiRequest.er.getResultJSON(EntityOperation.GET);
            JSONArray notesArray=resultJSON.optJSONArray("notes");
            if(!notesArray.isEmpty()){
                String addedByLabel=new SDResourceBundle(searchObj.getLong("user_id")).getString("sdp.purchase.history.addedby");
                for(int i=0;i<notesArray.length();i++) {
                    JSONObject obj=(JSONObject) notesArray.get(i);
                    String noteText = HtmlParser.getInstance().getPlainTextFromHtml(obj.getString("description"));
                    String addedBy = obj.getJSONObject("added_by").getString("name");
                    addedBy = " - " + addedByLabel +" " +addedBy;
                    if(noteText.length()+addedBy.length()>2000){
                        addedBy="..."+addedBy;
                        noteText=noteText.substring(0,2000-addedBy.length());
                    }
                    noteText = noteText + addedBy;
                    dataArray.put(new JSONObject().put("id",obj.getString("id")).put("label",noteText));
                }
            }
        }
        return dataArray;
    }

    /**
     * Lists up to 10 values of a request field entity (category, status, priority or mode, as
     * passed by getOptionSearch), sorted by name. When search_str is given, values are filtered by
     * name. Each is returned as an id/label pair, only when the status code is 2000.
     */
    public static JSONArray searchRequestFields(JSONObject searchObj, String requestFieldEntity) throws Exception {
        String searchStr = searchObj.optString("search_str");
        JSONObject listInfo = new JSONObject();
        listInfo.put("row_count", 10);
        listInfo.put("get_total_count",true);
        listInfo.put("sort_order","asc");
        listInfo.put("sort_field","name");
        if(!searchStr.isEmpty()){
            JSONObject searchCriteria = new JSONObject();
            searchCriteria.put("field", "name");
            searchCriteria.put("condition", "like");
            searchCriteria.put("value", searchStr);
            listInfo.put("search_criteria", searchCriteria);
        }
        APIRequest apiRequest=SDPAPIUtil.invokeListAPICall(requestFieldEntity, new JSONObject().put("list_info", listInfo),null,null,null,searchObj.getLong("user_id"), false,false,null,null,null, false);
        JSONObject statusObj=apiRequest.result.getResultJSON(EntityOperation.GET).getJSONArray("response_status").getJSONObject(0);
        JSONArray dataArray=new JSONArray();
        if(statusObj.getLong("status_code")==2000){
            JSONArray requestFieldArray=apiRequest.er.getResultJSON(EntityOperation.GET).optJSONArray(apiRequest.entity.getPluralName());
            if(!requestFieldArray.isEmpty()){
                for(int i=0;i<requestFieldArray.length();i++){
                    JSONObject requestFieldObj = requestFieldArray.getJSONObject(i);
                    dataArray.put(new JSONObject().put("id",requestFieldObj.getString("id")).put("label",requestFieldObj.getString("name")));
                }
            }
        }
        return dataArray;
    }

    /**
     * Returns up to 10 sites the user may select that match search_str, with asterisks escaped.
     * Each is an id/label pair with the site id as a string, in the iteration order of the
     * returned map.
     */
    public static JSONArray searchSite(JSONObject searchObj) throws Exception{
		JSONArray siteArray=new JSONArray();
		String searchStr=searchObj.optString("search_str");
		if(searchStr.contains("*")) {
			searchStr = searchStr.replace("*", "\\*");
		}
		Map<Long,String> sites=ServiceDeskUtil.getInstance().getAllSitesToSelect(searchObj.getLong("user_id"), 10, searchStr,null,true);
		Iterator itr=sites.keySet().iterator();
		while(itr.hasNext()){
			Long key=(Long)itr.next();
			siteArray.put(new JSONObject().put("id", String.valueOf(key)).put("label",sites.get(key)));
		}
		return siteArray;
	}

	/**
	 * Searches solutions and wraps up to 3 of them as a list-type bot message. With
	 * is_search_solution the text is sent as a global search. Otherwise a string becomes one
	 * keywords criterion, and a JSON array one criterion per element, joined with or. Backslashes
	 * are doubled first. The result key: solutions_exists for solution_recommendation and
	 * create_incident_template_request, success for search_solutions, none otherwise.
	 */
	public static JSONObject getSolutionResponse(JSONObject inputObj) throws Exception
    {
        JSONArray solutionArray = new JSONArray();
        JSONObject listInfo = new JSONObject();
        listInfo.put("row_count", 3);
        listInfo.put("get_total_count", true);
        listInfo.put("start_index", 1);
        Object search_str = inputObj.get("search_str");
        Boolean isSearchSolution = (Boolean) inputObj.get("is_search_solution");
        if(isSearchSolution) {
        	listInfo.put("gsearch", ZiaBotUtil.escapeBackslash((String) search_str));
        } else {
        	JSONArray search_criteria = new JSONArray();
        	if(search_str instanceof String){
        		search_str = ZiaBotUtil.escapeBackslash((String) search_str);
        		search_criteria.put(new JSONObject().put("field","keywords").put("condition", "contains").put("value", search_str).put("logical_operator", "or"));
        		listInfo.put("search_criteria", search_criteria);
            } else if(search_str instanceof JSONArray) {
            	if(search_str instanceof String){
            		search_criteria.put(new JSONObject().put("field","title").put("condition", "contains").put("value", ZiaBotUtil.escapeBackslash((String) search_str)));
            	} else if(search_str instanceof JSONArray){
            		for(Object search_value: (JSONArray)search_str)
            		{
            			search_value = ZiaBotUtil.escapeBackslash((String) search_value);
            			search_criteria.put(new JSONObject().put("field","keywords").put("condition", "contains").put("value", search_value).put("logical_operator", "or"));
            		}
            		listInfo.put("search_criteria", search_criteria);
            	}
            }
        	// Puts the criteria for both shapes again; for any other value type, an empty criteria
        	// array is sent.
        	listInfo.put("search_criteria", search_criteria);
        }
        JSONArray fieldsReq = new JSONArray();
        fieldsReq.put("id");
        fieldsReq.put("title");
        listInfo.put("fields_required", fieldsReq);
		APIRequest apiRequest = SDPAPIUtil.invokeListAPICall("solution", new JSONObject().put("list_info", listInfo), null, null, null, ((Long) inputObj.getLong("user_id")), false, false, null, null, null, false);
        long status_code;
        Object statusObj = apiRequest.er.getResultJSON(EntityOperation.GET).get("response_status");
        if (statusObj instanceof JSONArray) {
            status_code = ((JSONArray) statusObj).getJSONObject(0).getLong("status_code");
        } else {
            status_code = ((JSONObject) statusObj).getLong("status_code");
        }
        if (status_code == 2000L) {
            solutionArray = apiRequest.er.getResultJSON(com.calvodex.sdpod.v3api.EntityOperation.GET).optJSONArray(apiRequest.entity.getPluralName());
        }
        // fields_required and page are removed from the list_info copied into the response; the
        // columns are still sent separately as display_columns.
        listInfo.remove("fields_required");
        listInfo.remove("page");
        JSONObject responseObject = new JSONObject()
                .put("response_format", "json")
                .put("module", "solution")
                .put("show_entityid", false)
                .put("data", solutionArray)
                .put("display_columns", fieldsReq)
                .put("list_info", listInfo)
                .put("empty_message", ((SDResourceBundle) inputObj.get("bnd")).getString("sdp.solutions.home.popularsolutions.nosolutions"));
        ZiaBotUtil.setListViewPropertiesForModule("solution", (SDResourceBundle) inputObj.get("bnd"), responseObject);
        JSONObject messageObject = new JSONObject().put("message_details", responseObject).put("message_type", "list");
        JSONObject resultObject = new JSONObject().put("list", new JSONArray().put(messageObject)).put("type", "list");
        // Added after responseObject was nested into messageObject. Since org.json stores the same
        // instance, the status still appears in the returned result. search_solutions then
        // overrides it with action_completion.
        responseObject.put("action_status", "param_prompt");
        if("solution_recommendation".equals(inputObj.getString("action")) || "create_incident_template_request".equals(inputObj.getString("action"))){
            resultObject.put("key", "solutions_exists");
        } else if("search_solutions".equals(inputObj.getString("action"))){
            responseObject.put("action_status", "action_completion");
            resultObject.put("key", "success");
        }
        return resultObject;
    }

    /**
     * Turns an add API result into one bot message. For status code 2000, the text is
     * success_message and the status is messObj's action_status. With link_required, link details
     * are added from the new entity id, read under the entity key. For 4000 the text is the first
     * error message, with no status set. Any other code gives message_details with no text.
     * forward_key, when present, becomes the result key.
     */
    public static JSONObject getOutputResponse(APIRequest apiRequest, JSONObject messObj) throws Exception
    {
        JSONObject outputObj = new JSONObject();     
        JSONObject responseObj = new JSONObject();
        JSONObject statusObj = apiRequest.result.getResultJSON(EntityOperation.ADD).getJSONObject("response_status");
        long status_code = statusObj.getLong("status_code");
        if ( status_code == 2000L ) {
            responseObj.put("text", messObj.getString("success_message"));
            if(messObj.has("link_required")) {
                long entityId = apiRequest.er.getResultJSON(EntityOperation.ADD).getJSONObject(messObj.getString("entity")).getLong("id");
                responseObj.put("link_required", messObj.getBoolean("link_required"));
                responseObj.put("link_details", new JSONObject().put("id",entityId).put("module",messObj.getString("entity")));
            }
            responseObj.put("action_status", messObj.getString("action_status"));
        } else if ( status_code == 4000L) {
            JSONObject failureMsg = ((JSONObject) statusObj.getJSONArray("messages").get(0));
            responseObj.put("text", failureMsg.getString("message"));
        }
        JSONObject messageObject = new JSONObject();
        messageObject.put("message_details", responseObj)
                .put("message_type", messObj.getString("message_type"));
        outputObj.put("list", new JSONArray().put(messageObject));
        if(messObj.has("forward_key")){
        	outputObj.put("key", messObj.getString("forward_key"));
        }
        return outputObj;
    }

    /**
     * Builds a single text message with the given type and status, always under the key success.
     */
    public static JSONObject getOutputResponse(String msg, String msgType, String action_status)
    {
        JSONObject msgObject = new JSONObject()
        		.put("message_details",new JSONObject().put("text", msg).put("action_status", action_status))
        		.put("message_type", msgType);
        return new JSONObject().put("key", "success").put("list", new JSONArray().put(msgObject));
    }

    /**
     * Accepts only an entityid made entirely of digits. For entity request it must also name an
     * existing WorkOrder row; other entities pass on digits alone. StringUtils.isNumeric returns
     * false for an empty string, a sign or a decimal point, so "" and "-5" are rejected with a
     * warning.
     */
    public static boolean isValidInput(JSONObject inputObj) throws Exception
    {
        String entityId = inputObj.getString("entityid");   
        boolean isValid = true;
        if (StringUtils.isNumeric(entityId)) {
            if (inputObj.getString("entity").equals("request")) {
                Long reqId = Long.valueOf(entityId);
                isValid = WorkOrderUtil.getInstance().getRequestRow("WorkOrder", reqId) != null;
            }
        } else {
            logger.log(Level.WARNING, "The given entity id is non-numeric");
            isValid = false;
        }
        return isValid;
    }

    
    /**
     * On a retry it returns only the invalid-input key, with no message. Otherwise it asks again
     * with the feedback retry text for feedback and the request id retry text for anything else.
     * The reply is an invalid-input message in param_prompt state, which makes addZiaReply skip a
     * following text prompt.
     */
    public static JSONObject getInvalidResponse(JSONObject inputObj) throws Exception
    {
        SDResourceBundle bnd = (SDResourceBundle) inputObj.get("bnd");
        String message;
        JSONObject responseObject = new JSONObject();
        JSONObject messageObject = new JSONObject();
        if (inputObj.optBoolean("is_retried")) {
            return new JSONObject().put("key", "invalid-input");
        }
        if (inputObj.getString("entity").equalsIgnoreCase("feedback")) {
            message = bnd.getString("zia.bot.feedback.retry");
        } else {
            message = bnd.getString("zia.bot.request.id.retry");
        }
        responseObject.put("text", message)
                .put("action_status", "param_prompt");
        messageObject.put("message_details", responseObject)
                .put("message_type", "invalid-input");
        return new JSONObject().put("key", "invalid-input").put("list", new JSONArray().put(messageObject));
    }

    
    /**
     * Builds a no-data list message for flows that found nothing, choosing the text by action:
     * tasks, comments, request or change approvals, or notes. Any other action gets an empty text.
     * forward is copied through when given. When this message is stored, addZiaReply discards any
     * earlier text of the reply.
     */
    public static JSONObject getEmptyResponse(JSONObject inputObj) throws Exception
    {
        JSONObject messageObject = new JSONObject();
        SDResourceBundle bnd = (SDResourceBundle) inputObj.get("bnd");
        String message = "";
        String action = inputObj.getString("action");
    	JSONObject resultObj = new JSONObject();
    	if(inputObj.has("forward")){
    		resultObj.put("forward", inputObj.getString("forward"));
    	}
        if (action.equalsIgnoreCase("addcomments_task") || action.equalsIgnoreCase("updatecomments_task")
                || action.equals("pickuptask_taskid") || action.equals("assigntask_listtask")) {
            message = bnd.getString("zia.bot.tasks.empty");
        } else if (action.equalsIgnoreCase("updatecomments_comment")) {
            message = bnd.getString("zia.bot.comments.empty");
        } else if (action.equalsIgnoreCase("request_pendingapproval")) {
            message = bnd.getString("zia.bot.approval.empty", new String[] {bnd.getString("common.requests")});
        } else if (action.equalsIgnoreCase("change_pendingapproval")) {
            message = bnd.getString("zia.bot.approval.empty", new String[] {bnd.getString("common.changes")});
        } else if (action.equals("updatenotes_noteslist")){
        	message = bnd.getString("zia.bot.notes.empty");
        }
        messageObject.put("message_details", new JSONObject().put("text", message));
        messageObject.put("action_status", "action_completion");
        messageObject.put("message_type", "no-data");
        return resultObj.put("type", "list").put("list", new JSONArray().put(messageObject));
    }

    /**
     * Stores a reply JSON string in the current user's bot memory under the given key,
     * last_user_msg or last_zia_msg. If memory has no map for the user, nothing is stored. Errors,
     * including no bot loaded, are logged and swallowed so that the caller continues.
     */
    public static void loadLastReplyIntoBotMemory(String lastReplyMsg, String replyMsgKey) {
    	try {
        	String userBotId = ServiceDeskUtil.getInstance().getUserId().toString();
            Map<String, String> botMemoryMap = ZiaBotUtil.getBot().getMemory().load(userBotId);
            if(botMemoryMap != null) {
            	botMemoryMap.put(replyMsgKey, lastReplyMsg);
            }
    	} catch(Exception e) {
    		logger.log(Level.SEVERE, "Error in loading last reply into bot memory", e);
    	}
    }

    
    /**
     * Returns the cached reply as stored, without reprocessing.
     */
    public static JSONObject getLastReplyFromBotMemory(Long userID, String replyMsgKey) throws Exception {
    	return getLastReplyFromBotMemory(userID, replyMsgKey, false);
    }

    
    /**
     * Reads a cached reply from the user's bot memory and returns it as last_reply_msg together
     * with its id, or an empty object when nothing is cached. With reProcessData, only the parsed
     * copy is refreshed for redisplay; the string in memory is not changed. Options are re-run
     * through getOptionSearch, approval comment rules and template details are recomputed, list
     * and count views become text, and summary cards are dropped unless an approval is still
     * pending.
     */
    public static JSONObject getLastReplyFromBotMemory(Long userID, String replyMsgKey, boolean reProcessData) throws Exception {
    	JSONObject lastReplyMsgObj = new JSONObject();
    	String userBotId = userID.toString();
        Map<String, String> botMemoryMap = ZiaBotUtil.getBot().getMemory().load(userBotId);
        if(botMemoryMap != null) {
            String last_reply = botMemoryMap.get(replyMsgKey);
            if(last_reply != null) {
            	JSONObject lastReplyMsg = new JSONObject(last_reply);    
                if(reProcessData) {
                	// The node id is the part after ":::" in the user's bot state string, the same
                	// mainbot:::<id> form used for forwards in this class. Only the first card
                	// that has options is refreshed.
                	if(lastReplyMsg.has("param")) {
                        JSONArray card = lastReplyMsg.getJSONArray("card");
                        for(int i=0; i<card.length(); ++i) {
                        	JSONObject cardObj = card.getJSONObject(i);
                        	if(cardObj.has("options")) {
                        		JSONObject searchObj = new JSONObject();
                        		searchObj.put("node_id", ZiaBotUtil.getBot().getState().getState(userBotId).split(":::")[1])
                        		.put("memory_map", botMemoryMap)
                        		.put("user_id", userID);
                        		cardObj.put("options", ZiaBotUtil.getOptionSearch(searchObj));
                        		break;
                        	}
                        }
                    }
                    if(lastReplyMsg.has("data")) {
                    	JSONArray messageArray = lastReplyMsg.getJSONObject("data").getJSONObject("data").getJSONArray("messages");
                    	for(int i=0; i<messageArray.length(); ++i){
                    		JSONObject msgObject = messageArray.getJSONObject(i);
                    		String message_type = msgObject.optString("message_type");
                    		if(message_type.equals("take_action")){
                    			JSONObject message_details = msgObject.getJSONObject("message_details");
                    			String module = message_details.getString("module");
                    			if("request".equals(module)) {
                    	   			// Request approvals follow the global mandate-comments
                    	   			// settings; approvals of any other module always require a
                    	   			// comment.
                    	   			message_details.put("comment_mandatory", ServiceDeskUtil.getInstance().isMandateApprovalComments());
                        			message_details.put("mandate_comments_for_approval_action", ServiceDeskUtil.getInstance().getGlobalConfigParamValue("ApprovalAction", "ActionNameForMandateComments").toString());
                    			} else {
                    				message_details.put("comment_mandatory", true);
                    			}
                    		} else if(message_type.equals("list")){
                           		msgObject.put("message_details", new JSONObject().put("text", new SDResourceBundle(userID).getString("zia.bot.list.msg"))).put("message_type", "text");
                           	} else if(message_type.equals("show_count")){
                           		msgObject.put("message_details", new JSONObject().put("text", new SDResourceBundle(userID).getString("zia.bot.count.msg"))).put("message_type", "text");
                           	} else if(message_type.equals("add_request_form")) {
                           		JSONObject message_details = msgObject.getJSONObject("message_details");
                        		// Uses service_template_id when present and incident_template_id
                        		// otherwise; the two flag keys are then removed from the copy.
                        		Long template_id = (message_details.has("service_template_id")) ? message_details.getLong("service_template_id") : message_details.getLong("incident_template_id");
                        		message_details.put("mandatory_details", getMandatoryFieldDetails(template_id));
                        		message_details.remove("is_add_more_details");
                        		message_details.remove("is_mandatory_warning");
                           	}
                    	}
                    }
                    if(lastReplyMsg.has("card")) {
                    	JSONArray card = lastReplyMsg.getJSONArray("card");
                    	boolean isSummaryAllowed = false;
                    	int removedCount = 0;
                    	for(int i=0; i<card.length(); ++i){
                    		JSONObject cardObj = card.getJSONObject(i);
                    		// i + removedCount is the card's position before any removals, so only
                    		// the card that was first gets the approval check. When no pending
                    		// approval matches, that card's content becomes the summary text and
                    		// every vcard card is removed. i is decremented after each removal so
                    		// the next card is not skipped.
                    		if(i + removedCount == 0) {
                    			if("approval".equals(cardObj.optString("summary_type"))){
            						JSONObject approvalObj = getApproval(userID, cardObj.getString("entity"), cardObj.getLong("entity_id"));
            						if(!approvalObj.isEmpty()) {
            							isSummaryAllowed = true;
            						}
            					}
                    			if(!isSummaryAllowed) {
                    				cardObj.put("content", new SDResourceBundle(userID).getString("zia.bot.summary.msg"));
                    			}
                    		}
                    		if(!isSummaryAllowed && cardObj.optString("type").equals("vcard")) {
                    			card.remove(i--);
                    			++removedCount;
                    		}
                    	}
                    }
                }
            	lastReplyMsgObj.put("last_reply_msg", lastReplyMsg);
            	// getLong throws when the cached reply has no id, as with a user reply cached
            	// while its chat did not exist.
            	lastReplyMsgObj.put("id", lastReplyMsg.getLong("id"));
            }
		}
        return lastReplyMsgObj;
    }

    
    /**
     * Pushes the latest user message and bot reply to the user's own sessions as a zia_bot_msg
     * notification, and only when both are cached with ids. Failures are logged, not thrown.
     */
    public static void notifyZiaBotMsg(Long userId) {
    	try {
    		JSONObject lastUserReplyMsg = getLastReplyFromBotMemory(userId, "last_user_msg");
    		if(lastUserReplyMsg.has("id")) {
    			JSONObject lastZiaReplyMsg = getLastReplyFromBotMemory(userId, "last_zia_msg");
    			if(lastZiaReplyMsg.has("id")) {
    				JSONObject messageJson = new JSONObject();
            		messageJson.put("portal_id", MDHThreadLocal.getHelpdesk());
            		messageJson.put("module", "zia-bot");
            		
            		JSONArray lastReplyMsgArr = new JSONArray();
            		lastReplyMsgArr.put(lastUserReplyMsg.getJSONObject("last_reply_msg"));
            		lastReplyMsgArr.put(lastZiaReplyMsg.getJSONObject("last_reply_msg"));
            		messageJson.put("last_reply_msg",lastReplyMsgArr);
            		// chat_id is filled with the entry id of the cached user message.
            		messageJson.put("chat_id",lastUserReplyMsg.getLong("id"));
            		Message mesg = new Message(messageJson.toString(), 0L, null, "GeneralNotifications", "zia_bot_msg", null); 
            		NotificationServlet.sendUserMessage(userId.toString(),mesg);
    			}
    		}
    	} catch(Exception e) {
    		logger.log(Level.SEVERE, "Error in notifying the last user-zia chat transcripts", e);
    	}
    }

    
    /**
     * Resolves a bot text key through the bundle. A key containing an underscore is split at each
     * underscore: the first part is the message key and the second, itself translated, is its
     * single argument; further parts are ignored. Example:
     * common.enter.values.label_common.requestid fills the first message with the translation of
     * common.requestid. Any lookup failure returns the key unchanged.
     */
    public static String translate(String key, SDResourceBundle bnd) {
        try {
        	if(key.contains("_")) {
        		String[] splitKeys = key.split("_");
        		return bnd.getString(splitKeys[0], new String[] {bnd.getString(splitKeys[1])});
        	}
            return bnd.getString(key);
        } catch (Exception e) {
            logger.log(Level.FINE, "Can't find property value from Resource bundle for the Key: {0}", key);
            return key;
        }
    }

    
    /**
     * Returns every node row, cached under ZIABOT_NODEDETAILS_DO. Node lookups by internal name
     * and the node id checks in the metrics and hit-count code all go through it.
     */
    public static DataObject getZiaBotNodeDetailsDO() throws Exception{
    	List tables = new ArrayList();
		tables.add("ZiaBot_NodeDetails");
		DataObject nodeDetailsDO = (DataObject) CacheUtil.getFromCache("ZIABOT_NODEDETAILS_DO");
		if (nodeDetailsDO == null) {
	        SelectQuery sql = new SelectQueryImpl(Table.getTable("ZiaBot_NodeDetails"));
	        sql.addSelectColumn(Column.getColumn("ZiaBot_NodeDetails", "*"));
	        nodeDetailsDO = ResourcesUtil.getInstance().get(sql);
	        CacheUtil.addToCache("ZIABOT_NODEDETAILS_DO", nodeDetailsDO, tables);
	    }
		return nodeDetailsDO;
    }

    
    /**
     * Returns the node's ID as a string, or null after logging when the name has no row or the
     * lookup fails. Callers compare these strings with incoming node ids and build forward targets
     * from them.
     */
    public static String getNodeIdByInternalName(String internalName) {
    	try {
    		Criteria internalNameCriteria = new Criteria(Column.getColumn("ZiaBot_NodeDetails", "INTERNAL_NAME"), internalName, 0);
    		return getZiaBotNodeDetailsDO().getRow("ZiaBot_NodeDetails", internalNameCriteria).getLong("ID").toString();
    	} catch(Exception e) {
    		logger.log(Level.SEVERE, "Error in getting the node id by internal name", e);
    	}
    	return null;
    }

    
    /**
     * Applies only to technicians with restricted request access who lack the
     * ViewRequestsNotInAnySite role. With exactly one selectable site, that site is set on the
     * work order. With any other count (up to 10 are fetched), the user must choose, so the work
     * order bean and the site map are stored in memory for the site_list node. For all other users
     * it returns false.
     */
    public static boolean isSiteOptionRequired(WorkOrder woBean, Long userId, Map memoryMap) throws Exception {
    	boolean isUserSiteOptionRequired = false;
		if(ServiceDeskUtil.getInstance().getUserType().equals("Technician") && ServiceDeskUtil.getInstance().isRestrictedAccess("SDP_REQUEST", userId) && !ServiceDeskUtil.getInstance().isUserContainsRole("ViewRequestsNotInAnySite", userId)) {
     		Map<Long, String> sites = ServiceDeskUtil.getInstance().getAllSitesToSelect(userId, 10, null, null, true);
     		if(sites.size() == 1) {
     			woBean.setSiteID((Long) sites.keySet().toArray()[0]);
     		} else {
     			isUserSiteOptionRequired = true;
        		memoryMap.put("request_properties", new JSONObject().put("workorder_bean", woBean));
        		memoryMap.put("site_map", sites);
     		}
		}
		return isUserSiteOptionRequired;
    }

    
    /**
     * Returns a completed text message with the given title that forwards the bot to the site_list
     * node, written as mainbot:::<node id>.
     */
    public static JSONObject getSiteForwardResponse(String title) {
    	JSONObject messageObject = new JSONObject()
    								.put("message_details",new JSONObject().put("text", title).put("action_status", "action_completion"))
    								.put("message_type", "text");
    	return new JSONObject().put("type", "list").put("list", new JSONArray().put(messageObject)).put("forward", "mainbot:::"+getNodeIdByInternalName("site_list"));
    }

    
    /**
     * Puts the template's default SITEID value into messObj as defaultTemplateSite when that field
     * has a default. It stops at the first SITEID field, whether or not that field has a default.
     */
    public static void checkDefaultTemplateSite(JSONObject messObj, Long templateID) throws Exception {
		ArrayList templateArray = ServiceTemplateUtil.getInstance().getTemplateFieldDetails(templateID, ServiceDeskUtil.getInstance().getUserType());
		Iterator<FieldDetail> fdIter = templateArray.iterator();
		while (fdIter.hasNext()) {
            FieldDetail fd = fdIter.next();
            if (fd.getName().equals("SITEID") ) {
            	if(fd.getDefaultValue() != null) {
            		messObj.put("defaultTemplateSite", (Long) fd.getDefaultValue());
            	}
            	break;
            }
        }
    }

    
    /**
     * Summarizes a template's fields for the current user type. It reports whether any shown field
     * (position above 0) other than title, requester name and description is mandatory, whether
     * description is mandatory, and whether description is shown. The loop stops as soon as the
     * first two are true, so isDescFieldEditable is then true only if the description field was
     * already reached.
     */
    public static JSONObject getMandatoryFieldDetails(Long templateID) throws Exception{
		boolean isOtherFieldsMandatory = false;
		boolean isDescFieldMandatory = false;
		boolean isDescFieldEditable = false;
		ArrayList templateArray = ServiceTemplateUtil.getInstance().getTemplateFieldDetails(templateID, ServiceDeskUtil.getInstance().getUserType());
		Iterator<FieldDetail> fdIter = templateArray.iterator();
		while (fdIter.hasNext()) {
            FieldDetail fd = fdIter.next();
            if (!fd.getName().equals("TITLE") && !fd.getName().equals("REQUESTER_NAME") && !fd.getName().equals("DESCRIPTION") && fd.getMandatory() && fd.getPosition() > 0) {
            	isOtherFieldsMandatory = true;
            }
            if(fd.getName().equals("DESCRIPTION")) {
            	if(fd.getPosition() > 0) {
            		isDescFieldEditable = true;
            	}
            	if(fd.getMandatory()) {
            		isDescFieldMandatory = true;
            	}
            }
            if(isOtherFieldsMandatory && isDescFieldMandatory) {
            	break;
            }
        }
		return new JSONObject().put("isOtherFieldsMandatory", isOtherFieldsMandatory).put("isDescFieldMandatory", isDescFieldMandatory).put("isDescFieldEditable", isDescFieldEditable);
	}

    
    /**
     * Finds, among the user's pending approvals, the one for this helpdesk with the given module
     * and entity id. It returns the whole approval object, or an empty object when none matches.
     * getLastReplyFromBotMemory uses it to decide whether an approval summary card may still be
     * shown.
     */
    public static JSONObject getApproval(Long userID, String module, Long entityId) throws Exception{
		JSONArray appArray = MultiLevelApprovalUtil.getInstance().getPendingApprovalsForUser(userID);
    	JSONObject resultObj = new JSONObject();
		Long portalID = MDHThreadLocal.getHelpdesk();
		for(int i=0; i< appArray.length(); ++i) {
			JSONObject appObj = appArray.getJSONObject(i);
			if(appObj.getJSONObject("approval_level").has(module) && appObj.getJSONObject("approval_level").get(module) != JSONObject.NULL) {
				JSONObject moduleObj = appObj.getJSONObject("approval_level").getJSONObject(module);
				if (portalID.equals(appObj.getLong("portal_id")) && entityId.equals(moduleObj.getLong("id"))) {
					resultObj = appObj ;
					break;
				}
		    }
		}
		return resultObj;
	}

    
    /**
     * Removes every flag present in memory whose allowed node list does not include the current
     * node. Example: with is_mandatory_warning set and the user at a node outside its three nodes,
     * the flag is removed. The portal must have an entry in flagsMap.
     */
    public static void clearFlagsInMemory(String currentNodeID,Map memoryMap,Long portalId) {
        HashMap<String, ArrayList<String>> flags = flagsMap.get(portalId);
        for (String flag : flags.keySet()) {
            if (memoryMap.containsKey(flag)) {
                ArrayList<String> nodeArray = flags.get(flag);
                if(!nodeArray.contains(currentNodeID)){
                    memoryMap.remove(flag);
                }
            }
        }       
    }

    
    /**
     * Removes all of the portal's flag keys from memory, whatever the current node.
     */
    public static void clearFlagsInMemory(Map memoryMap,Long portalId) {
        HashMap<String, ArrayList<String>> flags = flagsMap.get(portalId);
        memoryMap.keySet().removeAll(flags.keySet());
    }

   
   
    /**
     * Doubles every backslash: the input a\b comes back as a\\b. A string without a backslash is
     * returned unchanged.
     */
    public static String escapeBackslash(String escapeString){
        if(escapeString.contains("\\")){
            escapeString = escapeString.replace("\\", "\\\\");
        }
        return escapeString;
    }

    /**
     * Only when the current user is a requester: asks ChatUtil to transfer the new chat to each
     * logged-in technician other than the user, one call per technician. For other user types
     * nothing is transferred.
     */
    public static void transferToActiveTechs(Long newChatId) throws Exception{
        if(ServiceDeskUtil.getInstance().getUserType().equals("Requester")){
            JSONObject inputJSON = new JSONObject();
            ArrayList techlist = NotificationUtil.getInstance().getLoggedInTechinicans();

            for(Object tech : techlist){
                // Technician ids arrive as objects; each is converted through its string form to a
                // Long and compared with the current user id.
                if(new Long(tech.toString()).compareTo(ServiceDeskUtil.getInstance().getUserId())!=0){
                    inputJSON = new JSONObject().put("technician", new  Long(tech.toString()));
                    ChatUtil.getInstance().performChatOperation("transfer", inputJSON, ServiceDeskUtil.getInstance().getUserId(), newChatId, null);
                }
            }

        }
    }

    /**
     * Loads, in one joined query, every table getSDPBotJSON needs to describe the nodes: node
     * types, sections and their types, section buttons and bot commands, validations with their
     * input mappings and types, and node actions. Connectors are read by a second query and merged
     * into the same data object.
     */
    public static DataObject SDPBotDO() throws Exception{

        Table nodeDetailsTable = new Table("ZiaBot_NodeDetails");
        SelectQuery sq = new SelectQueryImpl(nodeDetailsTable);

        Column c1 = new Column("ZiaBot_NodeDetails", "*");
        Column c2 = new Column("ZiaBot_NodeSection", "*");
        Column c3 = new Column("ZiaBot_NodeValidation", "*");
        Column c4 = new Column("ZiaBot_NodeType", "*");
        Column c5 = new Column("ZiaBot_ButtonDetails", "*");
        Column c6 = new Column("ZiaBot_SectionButton_Mapping", "*");
        Column c7 = new Column("ZiaBot_SectionType", "*");
        Column c8 = new Column("ZiaBot_NodeValidation_ForInput","*");
        Column c9 = new Column("ZiaBot_ActionDetails","*");
        Column c10 = new Column("ZiaBot_NodeAction_Mapping","*");
        Column c11 = new Column("ZiaBot_ValidationType", "*");
        Column c12 = new Column("BotCommands", "*");
        ArrayList<Column> colList = new ArrayList<Column>();
        colList.add(c1);
        colList.add(c2);
        colList.add(c3);
        colList.add(c4);
        colList.add(c5);
        colList.add(c6);
        colList.add(c7);
        colList.add(c8);
        colList.add(c9);
        colList.add(c10);
        colList.add(c11);
        colList.add(c12);
        sq.addSelectColumns(colList);

        Join join1 = new Join("ZiaBot_NodeDetails", "ZiaBot_NodeType", new String[]{"TYPE"}, new String[]{"ID"}, 1);
        Join join2 = new Join("ZiaBot_NodeDetails", "ZiaBot_NodeSection", new String[]{"ID"}, new String[]{"NODE_ID"}, 1);
        Join join3 = new Join("ZiaBot_NodeDetails", "ZiaBot_NodeValidation", new String[]{"ID"}, new String[]{"NODE_ID"}, 1);
        Join join4 = new Join("ZiaBot_NodeSection", "ZiaBot_SectionButton_Mapping", new String[]{"ID"}, new String[]{"SECTION_ID"}, 1);
        Join join5 = new Join("ZiaBot_NodeSection", "ZiaBot_SectionType", new String[]{"TYPE"}, new String[]{"ID"}, 1);
        Join join6 = new Join("ZiaBot_SectionButton_Mapping", "ZiaBot_ButtonDetails", new String[]{"BUTTON_ID"}, new String[]{"ID"}, 1);
        Join join7 = new Join("ZiaBot_ButtonDetails", "BotCommands", new String[]{"BOT_COMMAND_ID"}, new String[]{"BOTCOMMANDID"}, 1);
        Join join8 = new Join("ZiaBot_NodeValidation", "ZiaBot_NodeValidation_ForInput", new String[]{"ID"}, new String[]{"VALIDATION_ID"}, 1);
        Join join9 = new Join("ZiaBot_NodeDetails", "ZiaBot_NodeAction_Mapping", new String[]{"ID"}, new String[]{"NODE_ID"}, 1);
        Join join10 = new Join("ZiaBot_NodeAction_Mapping", "ZiaBot_ActionDetails", new String[]{"ACTION_ID"}, new String[]{"ID"}, 1);
        Join join11 = new Join("ZiaBot_NodeValidation", "ZiaBot_ValidationType", new String[]{"TYPE"}, new String[]{"ID"}, 1);
        sq.addJoin(join1);
        sq.addJoin(join2);
        sq.addJoin(join3);
        sq.addJoin(join4);
        sq.addJoin(join5);
        sq.addJoin(join6);
        sq.addJoin(join7);
        sq.addJoin(join8);
        sq.addJoin(join9);
        sq.addJoin(join10);
        sq.addJoin(join11);

        DataObject botCustomizationDO = ResourcesUtil.getInstance().get(sq);

        // Node connectors are fetched separately and merged into the node configuration
        sq = new SelectQueryImpl(Table.getTable("ZiaBot_NodeConnectors"));

        Column c13 = new Column("ZiaBot_NodeConnectors", "*");
        sq.addSelectColumn(c13);

        Join join12 = new Join("ZiaBot_NodeConnectors", "ZiaBot_NodeDetails", new String[]{"SOURCE_NODE_ID"}, new String[]{"ID"}, 1);

        sq.addJoin(join12);

        DataObject connectorsDO = ResourcesUtil.getInstance().get(sq);
        // After the merge, the one data object returned also holds the connector rows, and
        // ZiaBotWorkflowUtil receives that object from getSDPBotJSON.
        botCustomizationDO.merge(connectorsDO);

        return botCustomizationDO;
    }

	/**
	 * Assembles the bot definition for BotBuilder from the node tables. It emits only nodes whose
	 * id is in a fixed set of named system nodes or among the workflow statement ids. Each node
	 * gets its type, validations, sections with options, next node, error_assistance as fallback
	 * and a timeout of 0. Buttons tied to bot commands also become slash commands. Any exception
	 * is logged and null is returned.
	 */
	public static JSONObject getSDPBotJSON() {
		try {
			DataObject dobj = SDPBotDO();
			JSONObject jsonObject = new JSONObject();
			HashMap<String, JSONObject> jsonObjectSlashArray = new HashMap<>();
			// The botId mainbot is the prefix of every forward target written below, such as
			// mainbot:::<node id>.
			jsonObject.put("botName", "SDP Bot");
			jsonObject.put("botId", "mainbot");
			Long conditionalFallbackIdConstant = Long.valueOf(getNodeIdByInternalName("error_assistance"));
			ArrayList<JSONObject> jsonObjectNodesArray = new ArrayList<>();
			// A TreeSet of id strings, so membership is tested on each node id's string form. An
			// internal name with no node row gives null, which TreeSet.add rejects with an
			// exception, so the method then returns null.
			Set<String> workflowStatementIDs = new TreeSet<>();
			workflowStatementIDs.add(getNodeIdByInternalName("error_assistance"));
			workflowStatementIDs.add(getNodeIdByInternalName("unauthorized_action"));
			workflowStatementIDs.add(getNodeIdByInternalName("further_assistance"));
			workflowStatementIDs.add(getNodeIdByInternalName("user_feedback"));
			workflowStatementIDs.add(getNodeIdByInternalName("exit_bot"));
			workflowStatementIDs.add(getNodeIdByInternalName("feedback_followup"));
			workflowStatementIDs.add(getNodeIdByInternalName("select_incident_category"));
			workflowStatementIDs.add(getNodeIdByInternalName("select_incident_template"));
			workflowStatementIDs.add(getNodeIdByInternalName("create_incident_template_request"));
			workflowStatementIDs.add(getNodeIdByInternalName("site_list"));
			workflowStatementIDs.addAll(ZiaBotWorkflowUtil.getWorkflowStatementIDs(dobj));
			Iterator itForNodeDetails = dobj.getRows("ZiaBot_NodeDetails");
			while (itForNodeDetails.hasNext()) {
				Row rowOfNodeDetails = (Row) itForNodeDetails.next();
				Long nodeId = (Long) rowOfNodeDetails.get("ID");
				if (workflowStatementIDs.contains(nodeId.toString())) {
					JSONObject jsonObjectNode = new JSONObject();
					JSONObject optionalParams = new JSONObject((String) rowOfNodeDetails.get("OPTIONAL_PARAMS"));
					boolean isStartNode = false;
					// A node flagged is_start_node becomes the bot's startNode; when several are
					// flagged, the last one read wins.
					if (optionalParams.has("is_start_node") && optionalParams.getBoolean("is_start_node")) {
						jsonObject.put("startNode", nodeId.toString());
						isStartNode = true;
					}
					Criteria criteriaForNodeDetailId = new Criteria(new Column("ZiaBot_NodeDetails", "ID"), nodeId, 0);
					// The criterion on ZiaBot_NodeDetails.ID picks out the type row joined to this
					// node in the combined data object.
					Row rowNodeType = dobj.getRow("ZiaBot_NodeType", criteriaForNodeDetailId);
					String nodeType = (String) rowNodeType.get("NODE_TYPE");
					String nodeName = (String) rowOfNodeDetails.get("INTERNAL_NAME");
					jsonObjectNode.put("name", nodeName);
					jsonObjectNode.put("id", nodeId.toString());
					jsonObjectNode.put("type", nodeType);
					Criteria criteriaForNodeValidationsNodeId = new Criteria(new Column("ZiaBot_NodeValidation", "NODE_ID"), nodeId,
							0);
					Iterator itForNodeValidations = dobj.getRows("ZiaBot_NodeValidation", criteriaForNodeValidationsNodeId);
					ArrayList<JSONObject> nodeValidationsArray = new ArrayList<>();
					while (itForNodeValidations.hasNext()) {
						JSONObject jsonObjectValidation = new JSONObject();
						Row rowOfNodeValidations = (Row) itForNodeValidations.next();
						Long nodeValidationTypeInt = (Long) rowOfNodeValidations.get("TYPE");
						Criteria criteriaForValidationType = new Criteria(new Column("ZiaBot_ValidationType", "ID"),
								nodeValidationTypeInt, 0);
						Row rowOfNodeValidationType = dobj.getRow("ZiaBot_ValidationType", criteriaForValidationType);
						String nodeValidationType = (String) rowOfNodeValidationType.get("VALIDATION_TYPE");
						// java validations pass the decision to the "sdp" subroutine with the
						// row's keyword, and map each result key to a next node id. nextnode
						// validations go to SUCCESS_NODE. Any other type compares the node's
						// section variable with OPTION_ID and goes to SUCCESS_NODE on a match.
						if (nodeValidationType.equals("java")) {
							String nodeValidationValue = "sdp";
							String nodeValidationKeyword = (String) rowOfNodeValidations.get("KEYWORD");
							jsonObjectValidation.put("type", nodeValidationType);
							jsonObjectValidation.put("value", nodeValidationValue);
							jsonObjectValidation.put("keyword", nodeValidationKeyword);
							Long nodeValidationsId = (Long) rowOfNodeValidations.get("ID");
							Criteria criteriaForNodeValidationInput = new Criteria(
									new Column("ZiaBot_NodeValidation_ForInput", "VALIDATION_ID"), nodeValidationsId, 0);
							Iterator itForNodeValidationInput = dobj.getRows("ZiaBot_NodeValidation_ForInput",
									criteriaForNodeValidationInput);
							JSONObject jsonObjectNodeValidationNextNode = new JSONObject();
							while (itForNodeValidationInput.hasNext()) {
								Row rowOfNodeValidationInput = (Row) itForNodeValidationInput.next();
								String keyNextNode = (String) rowOfNodeValidationInput.get("KEY");
								Long valueNextNode = (Long) rowOfNodeValidationInput.get("NODE_ID");
								jsonObjectNodeValidationNextNode.put(keyNextNode, valueNextNode.toString());
							}
							jsonObjectValidation.put("nextNode", jsonObjectNodeValidationNextNode);
							nodeValidationsArray.add(jsonObjectValidation);
						} else if (nodeValidationType.equals("nextnode")) {
							Long nodeValidationSuccess = (Long) rowOfNodeValidations.get("SUCCESS_NODE");
							jsonObjectValidation.put("type", nodeValidationType);
							jsonObjectValidation.put("success", nodeValidationSuccess.toString());
							nodeValidationsArray.add(jsonObjectValidation);
						} else {
							Criteria criteriaForNodeSectionVariable = new Criteria(
									new Column("ZiaBot_NodeSection", "NODE_ID"), nodeId, 0);
							// Takes the variable name from the node's first section row.
							Row rowForNodeSectionVariable = dobj.getRow("ZiaBot_NodeSection", criteriaForNodeSectionVariable);
							String nodeValidationsVariable = (String) rowForNodeSectionVariable.get("VARIABLE");
							String nodeValidationsValue = (String) rowOfNodeValidations.get("OPTION_ID");
							Long nodeValidationsSuccessNodeId = (Long) rowOfNodeValidations.get("SUCCESS_NODE");
							jsonObjectValidation.put("variable", nodeValidationsVariable);
							jsonObjectValidation.put("condition", "=");
							jsonObjectValidation.put("value", nodeValidationsValue);
							jsonObjectValidation.put("success", nodeValidationsSuccessNodeId.toString());
							nodeValidationsArray.add(jsonObjectValidation);
						}
						// Set inside the loop, so a node without validations gets no validations
						// key.
						jsonObjectNode.put("validations", nodeValidationsArray);
					}
					Iterator itForNodeSections = dobj.getRows("ZiaBot_NodeSection", criteriaForNodeDetailId);
					String nodeSectionVariable = "";
					String nodeSectionOptionId = "";
					ArrayList<JSONObject> nodeSectionsArray = new ArrayList<>();
					Long conditionalFallbackId = null;
					while (itForNodeSections.hasNext()) {
						Row rowOfNodeSection = (Row) itForNodeSections.next();
						Long sectionTypeInt = (Long) rowOfNodeSection.get("TYPE");
						Criteria criteriaForNodeSectionType = new Criteria(new Column("ZiaBot_NodeSection", "TYPE"), sectionTypeInt,
								0);
						Row rowSectionType = dobj.getRow("ZiaBot_SectionType", criteriaForNodeSectionType);
						String nodeSectionType = (String) rowSectionType.get("SECTION_TYPE");
						JSONObject jsonObjectSection = new JSONObject();
						// single sections list their button options, sorted by option id compared
						// as strings, so "10" comes before "2".
						if (nodeSectionType.equals("single")) {
							nodeSectionVariable = (String) rowOfNodeSection.get("VARIABLE");
							String nodeSectionTitle = (String) rowOfNodeSection.get("TITLE");
							jsonObjectSection.put("variable", nodeSectionVariable);
							jsonObjectSection.put("type", nodeSectionType);
							jsonObjectSection.put("title", nodeSectionTitle);

							// A CONDITIONAL_FALLBACK on a section adds a java condition through
							// "sdp" with that node as the fallback; the same block repeats for
							// every section type.
							conditionalFallbackId = (Long) rowOfNodeSection.get("CONDITIONAL_FALLBACK");
							if (conditionalFallbackId != null) {
								JSONArray conditionArray = new JSONArray();
								JSONObject conditionArrayObject = new JSONObject();
								conditionArrayObject.put("type", "java");
								conditionArrayObject.put("value", "sdp");
								conditionArrayObject.put("fallback", conditionalFallbackId.toString());
								conditionArray.put(conditionArrayObject);
								jsonObjectSection.put("condition", conditionArray);
							}
							nodeSectionsArray.add(jsonObjectSection);
							Long nodeSectionId = (Long) rowOfNodeSection.get("ID");
							Criteria criteriaForSectionButtonMappingSectionId = new Criteria(
									new Column("ZiaBot_SectionButton_Mapping", "SECTION_ID"), nodeSectionId, 0);
							Iterator itForNodeSectionOptions = dobj.getRows("ZiaBot_SectionButton_Mapping",
									criteriaForSectionButtonMappingSectionId);
							ArrayList<JSONObject> nodeSectionOptionsArray = new ArrayList<>();
							while (itForNodeSectionOptions.hasNext()) {
								JSONObject jsonObjectOptions = new JSONObject();
								Row rowOfNodeSectionOption = (Row) itForNodeSectionOptions.next();
								nodeSectionOptionId = (String) rowOfNodeSectionOption.get("OPTION_ID");
								Long nodeSectionButtonDetailsId = (Long) rowOfNodeSectionOption.get("BUTTON_ID");
								Criteria criteriaForButtonDetailsId = new Criteria(new Column("ZiaBot_ButtonDetails", "ID"),
										nodeSectionButtonDetailsId, 0);
								Row rowOfButtonDetails = dobj.getRow("ZiaBot_ButtonDetails", criteriaForButtonDetailsId);
								String nodeSectionOptionText = (String) rowOfButtonDetails.get("NAME");
								Long botCommandID = rowOfButtonDetails.getLong("BOT_COMMAND_ID");
								// A button tied to a bot command also yields a slash command that
								// forwards to the button's next node. Commands are keyed by name
								// with slashes removed, so a command reached through several
								// buttons is kept once; the last one read wins.
								if (botCommandID != null) {
									Row botCommandRow = dobj.getRow("BotCommands",
											new Criteria(Column.getColumn("BotCommands", "BOTCOMMANDID"), botCommandID, 0));
									Long id = botCommandRow.getLong("BOTCOMMANDID");
									String name = StringUtils.replace(botCommandRow.getString("COMMAND"), "/", "");
									String help = botCommandRow.getString("DESCRIPTION");
									String forward = "mainbot:::" + rowOfButtonDetails.getLong("NEXT_NODE").toString();
									JSONObject slashObject = new JSONObject();
									// The "slash" prefix is what getZiaBotCommands strips with
									// substring(5).
									slashObject.put("id", "slash" + id.toString());
									slashObject.put("name", name);
									slashObject.put("value", "sdp");
									slashObject.put("type", "java");
									slashObject.put("forward", forward);
									slashObject.put("help", help);
									jsonObjectSlashArray.put(name, slashObject);
								}
								String nodeSectionOptionOther = (String) rowOfButtonDetails.get("PROPERTIES");
								jsonObjectOptions.put("id", nodeSectionOptionId);
								jsonObjectOptions.put("text", nodeSectionOptionText);
								JSONObject otherObj = new JSONObject();
								if (nodeSectionOptionOther != null){
									// PROPERTIES must hold an object with an "other" key. That
									// object becomes the option's other, the same object
									// getCommandScopes and getNodeScope read.
									JSONObject jsonObjectOptionsOther = new JSONObject(nodeSectionOptionOther);
									otherObj = jsonObjectOptionsOther.getJSONObject("other");
									jsonObjectOptions.put("other", otherObj);
								}
								// Options of the start node get startnode "true" in their other
								// object, which is created empty when the button had no
								// properties.
								if(isStartNode) {
									otherObj.put("startnode", "true");
									jsonObjectOptions.put("other", otherObj);
								}
								nodeSectionOptionsArray.add(jsonObjectOptions);
							}
							Collections.sort(nodeSectionOptionsArray, (it1, it2) -> ((String) it1.get("id")).compareTo(((String) it2.get("id"))));
							jsonObjectSection.put("options", nodeSectionOptionsArray);
						} else if (nodeSectionType.equals("text")) {
							String nodeSectionTitle = (String) rowOfNodeSection.get("TITLE");
							jsonObjectSection.put("type", nodeSectionType);
							jsonObjectSection.put("text", nodeSectionTitle);

							conditionalFallbackId = (Long) rowOfNodeSection.get("CONDITIONAL_FALLBACK");
							if (conditionalFallbackId != null) {
								JSONArray conditionArray = new JSONArray();
								JSONObject conditionArrayObject = new JSONObject();
								conditionArrayObject.put("type", "java");
								conditionArrayObject.put("value", "sdp");
								conditionArrayObject.put("fallback", conditionalFallbackId.toString());
								conditionArray.put(conditionArrayObject);
								jsonObjectSection.put("condition", conditionArray);
							}
							nodeSectionsArray.add(jsonObjectSection);
						} else if (nodeSectionType.equals("dynamic")) {
							nodeSectionVariable = (String) rowOfNodeSection.get("VARIABLE");
							conditionalFallbackId = (Long) rowOfNodeSection.get("CONDITIONAL_FALLBACK");
							if (conditionalFallbackId != null) {
								JSONArray conditionArray = new JSONArray();
								JSONObject conditionArrayObject = new JSONObject();
								conditionArrayObject.put("type", "java");
								conditionArrayObject.put("value", "sdp");
								conditionArrayObject.put("fallback", conditionalFallbackId.toString());
								conditionArray.put(conditionArrayObject);
								jsonObjectSection.put("condition", conditionArray);
							}
							jsonObjectSection.put("type", nodeSectionType);
							jsonObjectSection.put("variable", nodeSectionVariable);
							nodeSectionsArray.add(jsonObjectSection);
						} else {
							nodeSectionVariable = (String) rowOfNodeSection.get("VARIABLE");
							conditionalFallbackId = (Long) rowOfNodeSection.get("CONDITIONAL_FALLBACK");
							if (conditionalFallbackId != null) {
								JSONArray conditionArray = new JSONArray();
								JSONObject conditionArrayObject = new JSONObject();
								conditionArrayObject.put("type", "java");
								conditionArrayObject.put("value", "sdp");
								conditionArrayObject.put("fallback", conditionalFallbackId.toString());
								conditionArray.put(conditionArrayObject);
								jsonObjectSection.put("condition", conditionArray);
							}
							String nodeSectionTitle = (String) rowOfNodeSection.get("TITLE");
							jsonObjectSection.put("type", nodeSectionType);
							jsonObjectSection.put("text", nodeSectionTitle);
							jsonObjectSection.put("variable", nodeSectionVariable);
							nodeSectionsArray.add(jsonObjectSection);
						}
						// Sections are ordered by type: text, dynamic, single, input
						ArrayList<String> orderList = new ArrayList<>();
						orderList.add("text");
						orderList.add("dynamic");
						orderList.add("single");
						orderList.add("input");
						// Sorted again after each section is added, so the order holds at the end.
						// A type not in the list gets index -1 and sorts before text.
						Collections.sort(nodeSectionsArray,
								(it1, it2) -> new Integer(orderList.indexOf(it1.get("type")))
										.compareTo(new Integer(orderList.indexOf(it2.get("type")))));
						// As with validations, set inside the loop, so a node without sections
						// gets no sections key.
						jsonObjectNode.put("sections", nodeSectionsArray);
					}
					Long nextNodeId = (Long) rowOfNodeDetails.get("NEXT_NODE");
					if (nextNodeId != null) {
						jsonObjectNode.put("nextNode", nextNodeId.toString());
					}
					jsonObjectNodesArray.add(jsonObjectNode);
					// Every node shares the error_assistance node as fallback. The node was
					// already added to the list, but it is the same object, so these keys still
					// appear.
					jsonObjectNode.put("fallback", conditionalFallbackIdConstant.toString());
					jsonObjectNode.put("timeout", 0);
				}
			}
			// The map's values become the slash array, in the map's iteration order.
			jsonObject.put("slash", jsonObjectSlashArray.values());
			jsonObject.put("nodes", jsonObjectNodesArray);
			jsonObject.put("retry", 4);
			return jsonObject;
		} catch (final Exception e) {
			logger.log(Level.SEVERE, "Error in getSDPBotJSON", e);
			return null;
		}
	}

	/**
	 * Writes the definition to <root>/ZIA/bot/sdpbot_<helpdesk>.json for the helpdesk bound to the
	 * thread, replacing any existing file; loadZiaBot reads that file on the first build.
	 * FileWriter does not create folders, so the bot directory must already exist.
	 */
	public static void saveSDPBotJSON(JSONObject sdpBotJSON) throws Exception {
		String APPHOMENAME = SDDataManager.getInstance().getRootDir() + File.separator + "ZIA";
		String FILEPATH = APPHOMENAME + File.separator + "bot";
		Long portalID = MDHThreadLocal.getHelpdesk();
		String fileName = "sdpbot_" + portalID.toString() + ".json";
		File path = new File(FILEPATH + File.separator + fileName);
		try (FileWriter wr = new FileWriter(path)) {
			wr.write(sdpBotJSON.toString());
		}
	}

	/**
	 * Returns the name of the button whose next node is mapped to the action, when that button is
	 * enabled. Otherwise it returns null: when there is no such button, when it is disabled, or
	 * when the query fails. Only the first button row is examined.
	 */
	public static String isActionInUse(long id) {
		try {
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ZiaBot_ButtonDetails"));
			selectQuery.addSelectColumn(Column.getColumn("ZiaBot_ButtonDetails", "ID"));
			selectQuery.addSelectColumn(Column.getColumn("ZiaBot_ButtonDetails", "NAME"));
			selectQuery.addSelectColumn(Column.getColumn("ZiaBot_ButtonDetails", "IS_ENABLED"));
			selectQuery.addJoin(new Join("ZiaBot_ButtonDetails", "ZiaBot_NodeAction_Mapping",
					new String[] { "NEXT_NODE" }, new String[] { "NODE_ID" },
					1));
			Criteria criteriaForNodeActionMapping = new Criteria(
					new Column("ZiaBot_NodeAction_Mapping", "ACTION_ID"), Long.valueOf(id),
					0);
			selectQuery.setCriteria(criteriaForNodeActionMapping);

			// The join follows each button's NEXT_NODE to the node action mappings, and the
			// criterion keeps only mappings for this action.
			Row buttonRow = ResourcesUtil.getInstance().get(selectQuery).getRow("ZiaBot_ButtonDetails");
			if (buttonRow == null || buttonRow.getBoolean("IS_ENABLED") == false) {
				return null;
			}
			return buttonRow.getString("NAME");

		}

		catch (Exception e) {
			logger.log(Level.SEVERE, "Error in isActionInUse", e);
		}
		return null;
	}

	/**
	 * Reports the id of the action built on a custom function and whether an enabled button leads
	 * to it. With no action row, the action_id key is dropped (org.json removes null values) and
	 * is_action_in_use is false. On an exception the function is reported as in use.
	 */
	public static JSONObject getCustomFunctionUsedInBot(long customFunctionid) {
		Long actionId = null;
		boolean isActionInUse = false;
		try {
			Criteria customFunctionCriteria = new Criteria(
					Column.getColumn("ZiaBot_ActionDetails", "CUSTOMFUNCTION_ID"),
					Long.valueOf(customFunctionid), 0);
			DataObject actionDetailsDO = ResourcesUtil.getInstance().get("ZiaBot_ActionDetails",
					customFunctionCriteria);
			if (!actionDetailsDO.isEmpty()) {
				actionId = (Long) actionDetailsDO.getValue("ZiaBot_ActionDetails", "ID",
						(Criteria) null);
				isActionInUse = isActionInUse(actionId) != null;

			}
		} catch (Exception ex) {
			isActionInUse = true;
			logger.log(Level.SEVERE, "Error in getCustomFunctionUsedInBot", ex);
		}
		JSONObject customAction = new JSONObject();
		customAction.put("action_id", actionId);
		customAction.put("is_action_in_use", isActionInUse);
		return customAction;
	}

    

    /**
     * Finds the nodes whose sections contain the button and returns the quoted names of the
     * buttons that lead to those nodes, joined with ", ", as in 'A', 'B'. Returns null when the
     * button is in no section or on error. Returns an empty string when no button leads there and
     * the node is flagged is_start_node.
     */
    public static String isButtonInUse(long id){

        try {
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ZiaBot_SectionButton_Mapping"));
            selectQuery.addSelectColumn(Column.getColumn("ZiaBot_NodeDetails","ID"));
            selectQuery.addSelectColumn(Column.getColumn("ZiaBot_NodeDetails","OPTIONAL_PARAMS"));
            selectQuery.addSelectColumn(Column.getColumn("ZiaBot_ButtonDetails","ID"));
            selectQuery.addSelectColumn(Column.getColumn("ZiaBot_ButtonDetails","NAME"));
            selectQuery.addJoin(new Join("ZiaBot_SectionButton_Mapping", "ZiaBot_NodeSection", new String[]{"SECTION_ID"}, new String[]{"ID"}, 2));
            selectQuery.addJoin(new Join("ZiaBot_NodeSection", "ZiaBot_NodeDetails", new String[]{"NODE_ID"}, new String[]{"ID"}, 2));
            selectQuery.addJoin(new Join("ZiaBot_NodeDetails", "ZiaBot_ButtonDetails", new String[]{"ID"}, new String[]{"NEXT_NODE"}, 1));
            Criteria criteriaForButton = new Criteria(new Column("ZiaBot_SectionButton_Mapping", "BUTTON_ID"), id, 0);
            selectQuery.setCriteria(criteriaForButton);
            DataObject dobj = ResourcesUtil.getInstance().get(selectQuery);
            if(dobj.isEmpty()) {
                return null;
            }
            StringBuilder buttonList = new StringBuilder();
            Iterator itr= dobj.getRows("ZiaBot_ButtonDetails");
            while(itr.hasNext()){
                Row buttonRow =(Row) itr.next();
                buttonList.append("'" + buttonRow.getString("NAME") + "'").append(", ");
            }
            if(buttonList.length()==0)
            {
                Row nodeRow = dobj.getRow("ZiaBot_NodeDetails");
                JSONObject optionalParams = new JSONObject(nodeRow.getString("OPTIONAL_PARAMS"));
                if(optionalParams.has("is_start_node")){
                    return "";
                }
            }
            return buttonList.substring(0,buttonList.length()-2);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Error in isButtonInUse", e);
        }
        return null;
    }

    /**
     * Deletes the action and its chain of nodes through updateOrDeleteAction; the boolean passed
     * is not read on the delete path.
     */
    public static void deleteZiaBotAction(long actionId){
        updateOrDeleteAction(actionId, "delete", false);
    }

    
    /**
     * Re-saves the workflow statement of the node that runs the action built on this custom
     * function. It copies the new name and description from customFunction and keeps the node's
     * position, internal name and view details. The node is reported as updated. Uses the first
     * matching node and action rows; nothing happens when no action uses the function.
     */
    public static void updateZiaBotAction(JSONObject customFunction) throws Exception {
    	Long customFunctionId = customFunction.getLong("id");
    	SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ZiaBot_NodeDetails"));
    	selectQuery.addSelectColumn(Column.getColumn("ZiaBot_NodeDetails", "ID"));
    	selectQuery.addSelectColumn(Column.getColumn("ZiaBot_NodeDetails","OPTIONAL_PARAMS"));
    	selectQuery.addSelectColumn(Column.getColumn("ZiaBot_ActionDetails", "ID"));
    	selectQuery.addSelectColumn(Column.getColumn("ZiaBot_ActionDetails", "INTERNAL_NAME"));
    	selectQuery.addSelectColumn(Column.getColumn("ZiaBot_ActionDetails", "VIEWDETAILS"));
    	selectQuery.addJoin(new Join("ZiaBot_NodeDetails", "ZiaBot_NodeAction_Mapping",
                new String[]{"ID"}, new String[]{"NODE_ID"},
                1));
    	selectQuery.addJoin(new Join("ZiaBot_NodeAction_Mapping", "ZiaBot_ActionDetails",
                new String[]{"ACTION_ID"}, new String[]{"ID"},
                1));
    	selectQuery.setCriteria(new Criteria(Column.getColumn("ZiaBot_ActionDetails", "CUSTOMFUNCTION_ID"), customFunctionId, 0));
    	DataObject dataObject = ResourcesUtil.getInstance().get(selectQuery);
    	if (!dataObject.isEmpty()) {
    		Row actionRow= dataObject.getRow("ZiaBot_ActionDetails");
    		Row nodeRow = dataObject.getRow("ZiaBot_NodeDetails");
    		Long nodeId = nodeRow.getLong("ID");
    		JSONObject optionalParams = new JSONObject(nodeRow.getString("OPTIONAL_PARAMS"));
            JSONArray statementsArray = new JSONArray();
            JSONObject statement = new JSONObject();
            statement.put("id", nodeId.toString());
            statement.put("custom_function_id", customFunctionId);
            statement.put("is_default", false);
            statement.put("name", customFunction.get("name"));
            statement.put("description", customFunction.get("description"));
            statement.put("internal_name", actionRow.getString("INTERNAL_NAME"));
            statement.put("position", optionalParams.getJSONObject("position"));
            statement.put("key", "action");
            statement.put("view_details", new JSONObject(actionRow.getString("VIEWDETAILS")));
            statementsArray.put(statement);
            JSONObject modifiedWorkflow = new JSONObject();
            modifiedWorkflow.put("nodes_updated", new JSONArray().put(nodeId.toString()));
            JSONObject workflowObject = new JSONObject();
            workflowObject.put("workflow", new JSONObject().put("statements", statementsArray).put("modified_workflow", modifiedWorkflow));
            ZiaBotWorkflowUtil.saveWorkflow(workflowObject.getJSONObject("workflow"));
		}
    }

    /**
     * "update" sets ISENABLED to value. Any other operation deletes: it finds the node mapped to
     * the action, walks the node chain through getConnectedNodes, deletes those nodes and then the
     * action row. All errors are logged and swallowed.
     */
    public static void updateOrDeleteAction(long id, String operation, Boolean value){
        try {
            if (operation.equals("update")){
                try {
                    UpdateQueryImpl updateQuery = new UpdateQueryImpl("ZiaBot_ActionDetails");
                    Criteria criteriaForActionDetails = new Criteria(new Column("ZiaBot_ActionDetails", "ID"), id, 0);
                    updateQuery.setCriteria(criteriaForActionDetails);
                    updateQuery.setUpdateColumn("ISENABLED", value);
                    ResourcesUtil.getInstance().update(updateQuery);
                }
                catch (Exception ex) {
                    logger.log(Level.SEVERE, "Error in updateOrDeleteAction", ex);
                }
            } else {
                try{
                    SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ZiaBot_NodeDetails"));
                    selectQuery.addSelectColumn(Column.getColumn("ZiaBot_NodeDetails", "ID"));
                    selectQuery.addSelectColumn(Column.getColumn("ZiaBot_ActionDetails", "ID"));
                    selectQuery.addJoin(new Join("ZiaBot_NodeDetails", "ZiaBot_NodeAction_Mapping",
                            new String[]{"ID"}, new String[]{"NODE_ID"},
                            1));
                    selectQuery.addJoin(new Join("ZiaBot_NodeAction_Mapping", "ZiaBot_ActionDetails",
                            new String[]{"ACTION_ID"}, new String[]{"ID"},
                            1));
                    Criteria criteriaForNodeActionMapping = new Criteria(new Column("ZiaBot_NodeAction_Mapping", "ACTION_ID"), id, 0);
                    selectQuery.setCriteria(criteriaForNodeActionMapping);
                    DataObject dobj = ResourcesUtil.getInstance().get(selectQuery);
                    Long startNodeId = dobj.getRow("ZiaBot_NodeDetails").getLong("ID");
                    List<Long> nodeIds = getConnectedNodes(startNodeId);
                    // The nodes are deleted before the action row; if this throws, the catch also
                    // skips removing the action row.
                    ResourcesUtil.getInstance().delete(new Criteria(Column.getColumn("ZiaBot_NodeDetails","ID"),nodeIds.toArray(),8));
                    Row rowOfActionDetails = dobj.getRow("ZiaBot_ActionDetails");
                    dobj.deleteRow(rowOfActionDetails);
                    ResourcesUtil.getInstance().update(dobj);
                }
                catch (Exception ex) {
                    logger.log(Level.SEVERE, "Error in updateOrDeleteAction", ex);
                }
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Error in updateOrDeleteAction", e);
        }
    }

    /**
     * Follows connectors from the start node, one target per step, collecting node ids until the
     * next target has the furtherAssistance node type; that target is not included. Any failure
     * ends the walk, for example a node with no connector, and the ids gathered so far are
     * returned.
     */
    private static List<Long> getConnectedNodes(Long startNodeId){
        List<Long> nodeIds = new ArrayList<>();
        nodeIds.add(startNodeId);
        try{
            boolean stopTraversing = false;
            Long furtherAssistanceNodeId = ZiaBotWorkflowUtil.getNodeTypeBasedOnStatement("furtherAssistance");
            while (!stopTraversing) {
                SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ZiaBot_NodeConnectors"));
                selectQuery.addSelectColumn(Column.getColumn("ZiaBot_NodeConnectors", "ID"));
                selectQuery.addSelectColumn(Column.getColumn("ZiaBot_NodeConnectors", "TARGET_NODE_ID"));
                selectQuery.addSelectColumn(Column.getColumn("ZiaBot_NodeDetails", "ID"));
                selectQuery.addSelectColumn(Column.getColumn("ZiaBot_NodeDetails", "TYPE"));
                selectQuery.addJoin(new Join("ZiaBot_NodeConnectors", "ZiaBot_NodeDetails",
                        new String[]{"TARGET_NODE_ID"}, new String[]{"ID"},
                        1));
                selectQuery.setCriteria(new Criteria(Column.getColumn("ZiaBot_NodeConnectors", "SOURCE_NODE_ID"), startNodeId, 0));
                DataObject dataObject = ResourcesUtil.getInstance().get(selectQuery);
                Long targetNode = dataObject.getRow("ZiaBot_NodeConnectors").getLong("TARGET_NODE_ID");
                Criteria targetNodeCriteria = new Criteria(Column.getColumn("ZiaBot_NodeDetails","TYPE"),furtherAssistanceNodeId,0);
                Row furtherAssistanceRow = dataObject.getRow("ZiaBot_NodeDetails",targetNodeCriteria);

                // A target of the furtherAssistance type ends the walk; any other target is added
                // and becomes the next source.
                if (furtherAssistanceRow == null){
                    nodeIds.add(targetNode);
                    startNodeId = targetNode;
                } else {
                    stopTraversing = true;
                }
            }
        }catch (Exception ex){
            logger.log(Level.SEVERE, "Error in getConnectedNodes", ex);
        }
        return nodeIds;
    }

    /**
     * "update" sets IS_ENABLED to value. Otherwise the button is deleted. Its next node is removed
     * through a workflow save that lists it under nodes_removed, its bot command row is deleted if
     * there is one, and then the button row from the cached button data is deleted. All errors are
     * logged and swallowed.
     */
    public static void updateOrDeleteButton(long id, String operation, Boolean value){
        try {
            DataObject dobj = getButtonDO();
            Criteria criteriaForButtonDetails = new Criteria(new Column("ZiaBot_ButtonDetails", "ID"), id, 0);
            if (operation.equals("update")){
                try {
                    UpdateQueryImpl updateQuery = new UpdateQueryImpl("ZiaBot_ButtonDetails");
                    updateQuery.setCriteria(criteriaForButtonDetails);
                    updateQuery.setUpdateColumn("IS_ENABLED", value);
                    ResourcesUtil.getInstance().update(updateQuery);
                }
                catch (Exception ex) {
                    logger.log(Level.SEVERE, "Error in updateOrDeleteButton", ex);
                }
            } else {
                try {
                    Row rowOfButtonDetails = dobj.getRow("ZiaBot_ButtonDetails",criteriaForButtonDetails);
                    Long nextNode = rowOfButtonDetails.getLong("NEXT_NODE");
                    if(nextNode != null){
                        JSONObject modifiedWorkflow = new JSONObject();
                        modifiedWorkflow.put("nodes_removed", new JSONArray().put(nextNode.toString()));
                        // statements here is json-simple's JSONArray, while updateZiaBotAction
                        // passes an org.json array.
                        JSONObject workflowObject = new JSONObject().put("statements", new org.json.simple.JSONArray()).put("modified_workflow", modifiedWorkflow);
                        ZiaBotWorkflowUtil.saveWorkflow(workflowObject);
                    }
                    Long botCommandId = rowOfButtonDetails.getLong("BOT_COMMAND_ID");
                    if(botCommandId != null){
                        Criteria botCommandCriteria = new Criteria(Column.getColumn("BotCommands","BOTCOMMANDID"),botCommandId,0);
                        ResourcesUtil.getInstance().delete(botCommandCriteria);
                    }
                    ResourcesUtil.getInstance().delete(rowOfButtonDetails);
                }
                catch (Exception ex) {
                    logger.log(Level.SEVERE, "Error in updateOrDeleteButton", ex);
                }
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Error in updateOrDeleteButton", e);
        }
    }

    /**
     * Returns one action's name and default flag, read from the database, or null after logging
     * when the row is absent or the read fails.
     */
    public static JSONObject getActionDetails(long id){
        try {
            Criteria criteriaForActionDetails = new Criteria(new Column("ZiaBot_ActionDetails", "ID"), id, 0);
            DataObject dobj = ResourcesUtil.getInstance().get("ZiaBot_ActionDetails", criteriaForActionDetails);
            Row rowOfActionDetails = dobj.getRow("ZiaBot_ActionDetails");
            String actionName = rowOfActionDetails.getString("ACTION_NAME");
            boolean isActionDefault = (boolean) rowOfActionDetails.getBoolean("ISDEFAULT");
            return new JSONObject().put("name", actionName).put("isDefault", isActionDefault);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Error in getActionDetails", e);
            return null;
        }
    }

    /**
     * Returns one button's name and default flag from the cached button data, or null after
     * logging when the row is absent or the read fails.
     */
    public static JSONObject getButtonDetails(long id){
        try {
            DataObject dobj = getButtonDO();
            Criteria criteriaForButtonDetails = new Criteria(new Column("ZiaBot_ButtonDetails", "ID"), id, 0);
            Row rowOfButtonDetails = dobj.getRow("ZiaBot_ButtonDetails",criteriaForButtonDetails);
            String buttonName = rowOfButtonDetails.getString("NAME");
            boolean isButtonDefault = (boolean) rowOfButtonDetails.getBoolean("IS_DEFAULT");
            return new JSONObject().put("name", buttonName).put("isDefault", isButtonDefault);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Error in getButtonDetails", e);
            return null;
        }
    }

    /**
     * Returns the cached action row built on the given custom function.
     */
    public static Row getActionRowByCF(Long customFunctionID) throws Exception {
        Criteria criteria = new Criteria(Column.getColumn("ZiaBot_ActionDetails", "CUSTOMFUNCTION_ID"), customFunctionID, 0);
        return getZiaBotActionsDO().getRow("ZiaBot_ActionDetails", criteria);
    }

    /**
     * Reads <root>/ZIA/bot/entity_properties.json once and keeps it in entityPropertiesJSON. A
     * read or parse error is logged and null is returned, and the next call tries again. The
     * reader is closed in finally, and a failed close is only logged.
     */
    public static JSONObject getEntityPropertiesJSON() {
        if (entityPropertiesJSON == null) {
            BufferedReader br = null;
            String APPHOMENAME = SDDataManager.getInstance().getRootDir() + File.separator + "ZIA";
            try {
                String FILEPATH = APPHOMENAME + File.separator + "bot" + File.separator + "entity_properties.json";
                br = new BufferedReader(new FileReader(FILEPATH));

                StringBuilder content = new StringBuilder();
                String line;
                while ((line = br.readLine()) != null) {
                    content.append(line);
                }
                entityPropertiesJSON = new JSONObject(content.toString());
            } catch (Exception e) {
                logger.log(Level.SEVERE, "Error in getEntityPropertiesJSON", e);
            } finally {
                if (br != null) {
                    try {
                        br.close();
                    } catch (Exception e) {
                        logger.log(Level.SEVERE, "Error in getEntityPropertiesJSON", e);
                    }
                }
            }
        }
        return entityPropertiesJSON;
    }

    /**
     * Lists each module named in "modules" whose license_module is enabled, with its localized
     * name. Modules listed under sub_modules also get children with ids module-sub and names
     * "module - sub". A child's name comes from the sub entity's own display_name, or else from
     * the module it points to. moduleParameter maps each allowed module to its entity_id_param.
     */
    public static JSONObject getAllowedCFModules(Long userId) throws Exception {
        JSONArray allowedCFModules = new JSONArray();
        JSONObject entityPropertiesJSON = getEntityPropertiesJSON();
        SDResourceBundle bnd = new SDResourceBundle(userId);
        JSONArray modules = entityPropertiesJSON.getJSONArray("modules");
        JSONObject subModules = entityPropertiesJSON.getJSONObject("sub_modules");
        JSONObject moduleParameter = new JSONObject();
        for (int i = 0; i < modules.length(); i++) {
            JSONObject moduleObj = new JSONObject();
            String module = modules.getString(i);
            JSONObject entityObj= entityPropertiesJSON.getJSONObject(module);
            String licenseModule = entityObj.getString("license_module");
            if (ServiceDeskUtil.getInstance().isModuleEnabled(licenseModule)) {
                String displayName = bnd.getString(entityObj.getString("display_name"));
                String entityIdParameter = entityObj.getString("entity_id_param");
                moduleObj.put("id", module).put("text", displayName);
                moduleParameter.put(module, entityIdParameter);
                if (subModules.has(module)) {
                    JSONArray childrenArr = new JSONArray();
                    JSONArray subEntities = subModules.getJSONArray(module);
                    for (int j = 0; j < subEntities.length(); j++) {
                        JSONObject childrenObj = new JSONObject();
                        String subEntity = subEntities.getString(j);
                        JSONObject subEntityObj = entityObj.getJSONObject("sub_entity").getJSONObject(subEntity);
                        String childDisplayName;
                        if (subEntityObj.has("display_name")) {
                            childDisplayName = bnd.getString(subEntityObj.getString("display_name"));
                        } else {
                            String subEntityModule = subEntityObj.getString("module");
                            JSONObject subEntityModuleObj = entityPropertiesJSON.getJSONObject(subEntityModule);
                            childDisplayName = bnd.getString(subEntityModuleObj.getString("display_name"));
                        }
                        childrenObj.put("id", module + "-" + subEntity).put("text", displayName + " - " + childDisplayName);
                        childrenArr.put(childrenObj);
                    }
                    moduleObj.put("children", childrenArr);
                }
                allowedCFModules.put(moduleObj);
            }
        }
        return new JSONObject().put("allowedCFModules",allowedCFModules).put("moduleParameter",moduleParameter);
    }

    /**
     * Adds the module's icon class and list view settings from entity_properties.json to
     * responseObject. These are its columns, its plural name (used as entity name and callback
     * url), its localized display name, and an optional details page and column chooser flag.
     * Requests get status, category and mode added to the columns, and the same list as
     * fields_required. Solutions and announcements get the personalize key zia_bot_<plural name>.
     */
    public static void setListViewPropertiesForModule(String module, SDResourceBundle bnd, JSONObject responseObject) {
        JSONObject entityPropertiesJSON = getEntityPropertiesJSON();
        JSONObject entityObj= entityPropertiesJSON.getJSONObject(module);
        JSONObject listview_properties = new JSONObject();
        String displayName = bnd.getString(entityObj.getString("display_name"));
        String entityPluralName = entityObj.getString("entity_plural_name");
        // Preparing list Fields
        List<Object> listViewColumns = new ArrayList<>();
        listViewColumns.addAll(entityObj.getJSONArray("list_view_fields").toList());
        if(module.equals("request")){
          listViewColumns.add("status");
          listViewColumns.add("category");
          listViewColumns.add("mode");
          listview_properties.put("fields_required", listViewColumns);
        }
        if(module.equals("solution")||module.equals("announcement"))  {
            listview_properties.put("user_personalize_key", "zia_bot_" + entityPluralName);
        }
        listview_properties.put("entity_name", entityPluralName).put("callback_url", entityPluralName).put("list_view_columns", listViewColumns).put("display_name", displayName);
        if(entityObj.has("details_page"))
            listview_properties.put("details_page",entityObj.getJSONObject("details_page"));
        if(entityObj.has("column_chooser_disabled")){
            listview_properties.put("column_chooser_disabled",true);
        }
        responseObject.put("icon-class",entityObj.getString("icon-class")).put("listview_properties", listview_properties);
    }

    /**
     * Maps each bot command id, as a string, to the "other" object of a button that carries it and
     * has properties. When two buttons share a command, the last one read wins. Errors are logged,
     * and whatever was gathered is returned.
     */
    public static JSONObject getCommandScopes() {
        JSONObject commandScopes = new JSONObject();
        try {
            DataObject dobj = getButtonDO();
            // Buttons linked to a bot command
            Criteria botCommandCriteria = new Criteria(new Column("ZiaBot_ButtonDetails","BOT_COMMAND_ID"),null, 1);
            Iterator buttonRows = dobj.getRows("ZiaBot_ButtonDetails",botCommandCriteria);
            while(buttonRows.hasNext()){
                Row buttonRow = (Row) buttonRows.next();
                Long botCommandId = buttonRow.getLong("BOT_COMMAND_ID");
                String properties = buttonRow.getString("PROPERTIES");
                if(properties!=null){
                    commandScopes.put(String.valueOf(botCommandId),new JSONObject(properties).getJSONObject("other"));
                }
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Error while retrieving commandScopes..",e);
        }
        return commandScopes;
    }

    /**
     * Returns the visibility rules (the "other" object) for a node. select_incident_category gets
     * a fixed rule requiring the CreateRequests role and quick create. Any other id uses the rules
     * of the button that leads to the node whose NEXT_NODE is that id. Returns null after logging
     * when a lookup fails, including for a non-numeric id.
     */
    public static JSONObject getNodeScope(String id){
        if(id.equalsIgnoreCase(getNodeIdByInternalName("select_incident_category"))){
            return new JSONObject("{\"other\":{\"role\":{\"roles\":[\"CreateRequests\"]},\"additional_properties\":{\"is_quick_create_enabled\":true}}}");
        }
        try{
            DataObject dobj1 = getZiaBotNodeDetailsDO();
            Criteria nextNodeForNodeDetails = new Criteria(new Column("ZiaBot_NodeDetails","NEXT_NODE"),Long.parseLong(id),0);
            Long nodeDetailsId = (Long) dobj1.getRow("ZiaBot_NodeDetails",nextNodeForNodeDetails).get("ID");
            DataObject dobj2 = getButtonDO();
            Criteria nextNodeForButtonDetails = new Criteria(new Column("ZiaBot_ButtonDetails","NEXT_NODE"),nodeDetailsId,0);
            return new JSONObject(dobj2.getRow("ZiaBot_ButtonDetails",nextNodeForButtonDetails).getString("PROPERTIES")).getJSONObject("other");
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Error while retrieving nodeScope..",e);
        }
        return null;
    }

    /**
     * Builds a criterion on AdminAuditHistory.ENTITY over a list. The list holds the entity itself
     * when requested and, for bot action or button entities, also zia_bot_detail, the module under
     * which updateZiaBotStatus writes its audits. For other entities, with includeCurrentEntity
     * false, the list is empty.
     */
    public static Criteria getAdditionalEntityCriteria(Entity entity, boolean includeCurrentEntity) {
        ArrayList<String> entities = new ArrayList<>();
        if (includeCurrentEntity) {
            entities.add(entity.getName());
        }
        if ("zia_bot_action".equals(entity.getName()) || "zia_bot_button".equals(entity.getName())) {
            entities.add("zia_bot_detail");
        }
        return new Criteria(Column.getColumn("AdminAuditHistory", "ENTITY"), entities.toArray(), 8);
    }

    /**
     * True only for the bot action and bot button entity names.
     */
    public static boolean isZiaBotActionButtonEntity(Entity entity) {
        String entityName = entity.getName();
        return "zia_bot_action".equals(entityName) || "zia_bot_button".equals(entityName);
    }

	}
