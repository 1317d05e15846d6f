package com.calvodex.servicedesk.notification.util;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.calvodex.servicedesk.notification.plugin.NotificationActionInvoker;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The technician space: bell notifications (a DynamicNotifications row per event, a UserNotifications row
 * per user with its read flag), their unread counts (cached per user as USER_NOTIFICATION_COUNT) and the
 * missed chat counts (Chat_Notifications, cached as USER_CHAT_NOTIFICATION_COUNT).
 */
public class TechnicianSpaceUtil
{
    private static Logger logger = Logger.getLogger(TechnicianSpaceUtil.class.getName());
    private static TechnicianSpaceUtil technicianSpaceUtil = null;
    private static final String COUNT_CACHE = "USER_NOTIFICATION_COUNT";
    private static final String CHAT_COUNT_CACHE = "USER_CHAT_NOTIFICATION_COUNT";

    public static synchronized TechnicianSpaceUtil getInstance()
    {
        if (technicianSpaceUtil == null) {
            technicianSpaceUtil = new TechnicianSpaceUtil();
        }
        return technicianSpaceUtil;
    }

    private static List<String> tables(String... names)
    {
        List<String> list = new ArrayList<>();
        for (String name : names) {
            list.add(name);
        }
        return list;
    }

    /** Whether the technician space is on (global config TechnicianSpace in category Notification; on unless false). */
    public boolean isTSEnabled()
    {
        try {
            return !"false".equalsIgnoreCase(GlobalConfigUtil.getInstance().getGlobalConfigValue("TechnicianSpace", "Notification"));
        }
        catch (Exception e) {
            return true;
        }
    }

    /** What the client shows of an announcement or broadcast: its id, title, text, sender and time, with the type. */
    public JSONObject getEntityJSONforWebsocket(JSONObject entity, String type)
    {
        JSONObject json = new JSONObject();
        json.put("type", type);
        json.put("id", entity.opt("id"));
        json.put("title", entity.has("title") ? entity.opt("title") : entity.opt("subject"));
        json.put("description", entity.has("description") ? entity.opt("description") : entity.opt("message"));
        json.putOpt("user", entity.opt("user"));
        json.put("time", System.currentTimeMillis());
        return json;
    }

    /**
     * Records a bell notification of the record (announcement, broadcast...) for each user of the list,
     * raises their unread counts and pushes it to their phones.
     */
    public static void addDynamicNotifEntries(List users, List loggedInUsers, JSONObject entity, Long ownerId, String notifyType, String module) throws Exception
    {
        if (users == null || users.isEmpty()) {
            return;
        }
        Object moduleId = entity.opt("id");
        try (Connection con = RelationalAPI.getInstance().getConnection()) {
            long notificationId;
            try (PreparedStatement ps = con.prepareStatement(
                    "INSERT INTO \"DYNAMICNOTIFICATIONS\" (\"MODULE\", \"MODULEID\", \"NOTIFY_TIME\", \"NOTIFY_TYPE\", \"OWNERID\") VALUES (?, ?, ?, ?, ?)",
                    Statement.RETURN_GENERATED_KEYS)) {
                ps.setString(1, module);
                ps.setObject(2, moduleId == null ? null : Long.valueOf(moduleId.toString()));
                ps.setLong(3, System.currentTimeMillis());
                ps.setString(4, notifyType);
                ps.setObject(5, ownerId);
                ps.executeUpdate();
                try (ResultSet rs = ps.getGeneratedKeys()) {
                    rs.next();
                    notificationId = rs.getLong(1);
                }
            }
            try (PreparedStatement ps = con.prepareStatement("INSERT INTO \"USERNOTIFICATIONS\" (\"DYNAMICNOTIFICATIONID\", \"USERID\", \"ISREAD\") VALUES (?, ?, FALSE)")) {
                for (Object user : users) {
                    ps.setLong(1, notificationId);
                    ps.setLong(2, Long.parseLong(user.toString()));
                    ps.addBatch();
                }
                ps.executeBatch();
            }
            NotificationActionInvoker.getInstance().pushNotification(notificationId);
        }
        HashMap counts = CacheUtil.getFromCache(COUNT_CACHE);
        if (counts != null) {
            for (Object user : users) {
                Long userId = Long.valueOf(user.toString());
                Object count = counts.get(userId);
                counts.put(userId, count == null ? Integer.valueOf(1) : Integer.valueOf(((Number) count).intValue() + 1));
            }
            CacheUtil.addToCache(COUNT_CACHE, counts, tables("UserNotifications"));
        }
        logger.log(Level.FINE, "{0} notification of {1} for {2} users", new Object[] { notifyType, module, users.size() });
    }

    private static int update(String sql, Object... params) throws Exception
    {
        try (Connection con = RelationalAPI.getInstance().getConnection(); PreparedStatement ps = con.prepareStatement(sql)) {
            for (int i = 0; i < params.length; i++) {
                ps.setObject(i + 1, params[i]);
            }
            return ps.executeUpdate();
        }
    }

    private static void dropCachedCount(Long userId)
    {
        HashMap counts = CacheUtil.getFromCache(COUNT_CACHE);
        if (counts != null) {
            counts.remove(userId);
            CacheUtil.addToCache(COUNT_CACHE, counts, tables("UserNotifications"));
        }
    }

    /** Marks the user's bell notification as read. */
    public void markNotificationAsRead(Long dynamicNotificationId, Long userId) throws Exception
    {
        update("UPDATE \"USERNOTIFICATIONS\" SET \"ISREAD\" = TRUE WHERE \"DYNAMICNOTIFICATIONID\" = ? AND \"USERID\" = ?", dynamicNotificationId, userId);
        dropCachedCount(userId);
    }

    /** Marks every bell notification of the record (module and id) as read for everyone. */
    public void markAllModeuleIdRead(Long moduleId, String module) throws Exception
    {
        update("UPDATE \"USERNOTIFICATIONS\" SET \"ISREAD\" = TRUE WHERE \"DYNAMICNOTIFICATIONID\" IN"
                + " (SELECT \"DYNAMICNOTIFICATIONID\" FROM \"DYNAMICNOTIFICATIONS\" WHERE \"MODULEID\" = ? AND UPPER(\"MODULE\") = UPPER(?))", moduleId, module);
        CacheUtil.removeFromCache(COUNT_CACHE);
    }

    /** Marks the user's oldest unread notifications (as many as were read on the phone) as read. */
    public void updateUserViewTime(Long userId, int readCount) throws Exception
    {
        if (readCount <= 0) {
            return;
        }
        update("UPDATE \"USERNOTIFICATIONS\" SET \"ISREAD\" = TRUE WHERE \"USERID\" = ? AND \"DYNAMICNOTIFICATIONID\" IN (SELECT u.\"DYNAMICNOTIFICATIONID\""
                + " FROM \"USERNOTIFICATIONS\" u JOIN \"DYNAMICNOTIFICATIONS\" d ON d.\"DYNAMICNOTIFICATIONID\" = u.\"DYNAMICNOTIFICATIONID\""
                + " WHERE u.\"USERID\" = ? AND (u.\"ISREAD\" IS NULL OR u.\"ISREAD\" = FALSE) ORDER BY d.\"NOTIFY_TIME\" FETCH FIRST ? ROWS ONLY)", userId, userId, readCount);
        dropCachedCount(userId);
    }

    /** Removes the user's notifications; true when all of them were removed. */
    public boolean deleteNotifications(Long[] notificationIds, Long userId, Object apiForm) throws Exception
    {
        int removed = 0;
        for (Long id : notificationIds) {
            removed += update("DELETE FROM \"USERNOTIFICATIONS\" WHERE \"DYNAMICNOTIFICATIONID\" = ? AND \"USERID\" = ?", id, userId);
        }
        dropCachedCount(userId);
        return removed == notificationIds.length;
    }

    /** The user's missed chats: {count, chat_array (chat ids)}; the result is also cached per user. */
    public JSONObject getChatNotificationCount(Long userId) throws Exception
    {
        JSONArray chats = new JSONArray();
        try (Connection con = RelationalAPI.getInstance().getConnection();
                PreparedStatement ps = con.prepareStatement("SELECT DISTINCT \"CHATID\" FROM \"CHAT_NOTIFICATIONS\" WHERE \"TO_USER\" = ?")) {
            ps.setLong(1, userId);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    chats.put(Long.valueOf(rs.getLong(1)));
                }
            }
        }
        JSONObject json = new JSONObject().put("count", Integer.valueOf(chats.length())).put("chat_array", chats);
        HashMap map = CacheUtil.getFromCache(CHAT_COUNT_CACHE);
        if (map == null) {
            map = new HashMap();
        }
        map.put(userId, json);
        CacheUtil.addToCache(CHAT_COUNT_CACHE, map, tables("Chat_Notifications"));
        return json;
    }
}
