/*
 * The single shared registry behind the websocket layer, reached through getInstance. It holds
 * four stores: sockets per user, written when the endpoint opens and closes; page channels,
 * created by registerNewPageUser and dropped by removePageUser once empty; waiting chat messages,
 * added by callers and removed by id and type, by list, or by the servlet's sweep; and the
 * technician chats each user has open, cleared when that user's last socket closes. Concurrent
 * collections let socket threads, request threads and the sweeper use them without an outer lock,
 * and the lookup methods return copies or snapshots.
 */
package com.calvodex.servicedesk.notification.realtimenotification.websocket;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;
import javax.websocket.Session;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The state of live notifications: the users connected over websocket (with their sockets), the pages
 * users have open (channels named module##id), the chat requests and transfers waiting for an answer, and
 * the technician chats each user has open.
 */
public class NotificationUtil
{
    private static Logger logger = Logger.getLogger(NotificationUtil.class.getName());
    /**
     * Created on first use under the class lock in getInstance.
     */
    private static NotificationUtil notificationUtil = null;

    /**
     * A user has an entry only while holding at least one socket, so containsKey means the user is
     * connected.
     */
    private final Map<String, Set<Session>> userSockets = new ConcurrentHashMap<>();
    private final Map<String, Channel> channels = new ConcurrentHashMap<>();
    /**
     * Copy-on-write: each loop sees a snapshot, so scans never fail while messages are added or
     * removed, and every write copies the whole list.
     */
    private final List<Message> chatMemory = new CopyOnWriteArrayList<>();
    private final Map<String, Set<String>> openedTechChats = new ConcurrentHashMap<>();

    public static synchronized NotificationUtil getInstance()
    {
        if (notificationUtil == null) {
            notificationUtil = new NotificationUtil();
        }
        return notificationUtil;
    }

    void addSocket(String userId, Session session)
    {
        // computeIfAbsent creates the user's concurrent set atomically, so two sockets that open
        // at the same moment land in the same set.
        userSockets.computeIfAbsent(userId, k -> ConcurrentHashMap.newKeySet()).add(session);
    }

    void removeSocket(String userId, Session session)
    {
        Set<Session> sockets = userSockets.get(userId);
        if (sockets != null) {
            sockets.remove(session);
            // When the user's last socket goes, the user entry is removed along with the record of
            // their open technician chats.
            if (sockets.isEmpty()) {
                userSockets.remove(userId);
                openedTechChats.remove(userId);
            }
        }
    }

    /** The open sockets of the user. */
    Collection<Session> getSockets(String userId)
    {
        Set<Session> sockets = userId == null ? null : userSockets.get(userId);
        // Returns a copy, so callers can loop while sockets come and go; a null or unknown user
        // gives an empty list.
        return sockets == null ? new ArrayList<Session>() : new ArrayList<Session>(sockets);
    }

    /** Whether the user has a live connection. */
    public boolean isUserLoggedIn(String userId)
    {
        return userId != null && userSockets.containsKey(userId);
    }

    /** The ids of the connected users. */
    public Object[] getUsers()
    {
        return userSockets.keySet().toArray();
    }

    /** The ids of the connected users. */
    public ArrayList getLoggedInUsers()
    {
        return new ArrayList<String>(userSockets.keySet());
    }

    private boolean isTechnician(String userId)
    {
        try {
            // Ids are numeric text; an id that is not a number throws and counts as not a
            // technician.
            return ServiceDeskUtil.getInstance().isTechnicianCheck(Long.valueOf(userId));
        }
        catch (Exception e) {
            logger.log(Level.FINE, "Role check failed for " + userId, e);
            return false;
        }
    }

    /** The ids of the connected technicians. */
    public ArrayList<String> getLoggedInTechinicans()
    {
        ArrayList<String> techs = new ArrayList<>();
        // Makes one role lookup for each connected user.
        for (String userId : userSockets.keySet()) {
            if (isTechnician(userId)) {
                techs.add(userId);
            }
        }
        return techs;
    }

    /** The ids of the connected requesters. */
    public ArrayList<String> getLoggedInRequesters()
    {
        ArrayList<String> requesters = new ArrayList<>();
        for (String userId : userSockets.keySet()) {
            // A user whose role check fails is also counted as a requester here.
            if (!isTechnician(userId)) {
                requesters.add(userId);
            }
        }
        return requesters;
    }

    /** The ids of the connected technicians of the support group. */
    public ArrayList<String> getLogginedInGroupTechs(Long groupId) throws Exception
    {
        ArrayList<String> techs = new ArrayList<>();
        try (Connection con = RelationalAPI.getInstance().getConnection();
                PreparedStatement ps = con.prepareStatement("SELECT \"TECHNICIANID\" FROM \"QUEUE_TECHNICIAN\" WHERE \"QUEUEID\" = ?")) {
            ps.setLong(1, groupId);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    String techId = String.valueOf(rs.getLong(1));
                    // Keeps only group members who hold a socket right now; database errors go to
                    // the caller.
                    if (isUserLoggedIn(techId)) {
                        techs.add(techId);
                    }
                }
            }
        }
        return techs;
    }

    /** The ids of the connected technicians of the site. */
    public ArrayList<String> getLogginedInSiteTechs(Long siteId) throws Exception
    {
        ArrayList<String> techs = new ArrayList<>();
        Map siteTechs = ServiceDeskUtil.getInstance().getTechniciansForSite(siteId);
        if (siteTechs != null) {
            // Only the keys of the site map are used, each checked against the connected users by
            // its text.
            for (Object techId : siteTechs.keySet()) {
                if (isUserLoggedIn(techId.toString())) {
                    techs.add(techId.toString());
                }
            }
        }
        return techs;
    }

    /** The page channel (module##id), or null when nobody has the page open. */
    public Channel getChannel(String name)
    {
        return channels.get(name);
    }

    /**
     * Records that the user opened the page (module and record id) in the session; returns the other users
     * who have the page open, each as {id, name}.
     */
    public JSONArray registerNewPageUser(String moduleId, String pageModule, String userId, String sessionId)
    {
        // computeIfAbsent creates the channel atomically; module request and id 5 give the name
        // request##5.
        Channel channel = channels.computeIfAbsent(pageModule + "##" + moduleId, Channel::new);
        channel.addUser(userId, sessionId);
        JSONArray others = new JSONArray();
        for (Object user : channel.getUsers()) {
            // The caller's own id is left out of the result even if the caller has the page open
            // in other sessions.
            if (!userId.equals(user)) {
                String name = null;
                try {
                    // If the name lookup fails, name stays null, and JSONObject.put with a null
                    // value leaves the name key out, so that entry carries only its id.
                    name = ServiceDeskUtil.getInstance().getUserName(Long.valueOf(user.toString()));
                }
                catch (Exception e) {
                    logger.log(Level.FINE, "No name for " + user, e);
                }
                others.put(new JSONObject().put("id", user).put("name", name));
            }
        }
        return others;
    }

    /** Records that the user closed the page in the session; returns how many sessions still show it to the user. */
    public int removePageUser(String userId, String sessionId, String pageModule, String moduleId)
    {
        String name = pageModule + "##" + moduleId;
        Channel channel = channels.get(name);
        if (channel == null) {
            return 0;
        }
        // left counts the user's sessions still on the page: with two tabs open and one closed, it
        // is 1.
        int left = channel.removeUser(userId, sessionId);
        // An empty channel is removed, so getChannel then returns null and page sends stop at
        // once.
        if (channel.isEmpty()) {
            channels.remove(name);
        }
        return left;
    }

    /** Keeps a chat request or transfer until it is answered or expires. */
    public void addChatMemoryMessage(Message message)
    {
        chatMemory.add(message);
    }

    /** The waiting chat message of the chat with that type, or null. */
    public Message getChatMemoryMessage(String chatId, String type)
    {
        for (Message message : chatMemory) {
            // Returns the first match; chatId and type must not be null, because equals is called
            // on them.
            if (chatId.equals(message.getId()) && type.equals(message.getType())) {
                return message;
            }
        }
        return null;
    }

    /** All waiting chat messages. */
    public ArrayList<Message> getChatMemoryMessages()
    {
        return new ArrayList<>(chatMemory);
    }

    public void removeChatMemoryMessage(String chatId, String type)
    {
        // Removes every message whose id and type both match, not just the first one.
        chatMemory.removeIf(message -> chatId.equals(message.getId()) && type.equals(message.getType()));
    }

    public void removeChatMemoryMessages(List<Message> removed)
    {
        // Message does not override equals, so only these exact instances are removed, not others
        // with the same content.
        chatMemory.removeAll(removed);
    }

    /** The waiting chat messages for the user: requests offered to the user, transfers to the user. */
    public List<Message> getUserChatMemoryMessages(String userId)
    {
        List<Message> list = new ArrayList<>();
        for (Message message : chatMemory) {
            ArrayList techs = message.getTechList();
            boolean offered = false;
            if (techs != null) {
                for (Object tech : techs) {
                    // Technician ids are compared by their text, so Long and String entries both
                    // match.
                    if (userId.equals(String.valueOf(tech))) {
                        offered = true;
                    }
                }
            }
            // A message is included when it was offered to the user or transferred to the user.
            if (offered || userId.equals(message.getToUserId())) {
                list.add(message);
            }
        }
        return list;
    }

    /** The waiting chat requests the requester made. */
    public List<Message> getRequesterChatMemoryMessages(String userId)
    {
        List<Message> list = new ArrayList<>();
        for (Message message : chatMemory) {
            // Matched on the sender field alone.
            if (userId.equals(message.getFrom())) {
                list.add(message);
            }
        }
        return list;
    }

    /** The technician chats the user has open. */
    public ArrayList<String> getUserOpenedTechChatList(String userId)
    {
        java.util.Set<String> chats = openedTechChats.get(userId);
        // Returns a copy; a user with no entry gives an empty list.
        return chats == null ? new ArrayList<String>() : new ArrayList<String>(chats);
    }

    /** Records that the user closed the technician chat. */
    public void removeUserOpenedTechChat(String userId, String chatId)
    {
        java.util.Set<String> chats = openedTechChats.get(userId);
        if (chats != null) {
            chats.remove(chatId);
        }
    }

    /** Records that the user has the technician chat open. */
    public void addUserOpenedTechChat(String userId, String chatId)
    {
        // Being a set, the same chat opened twice is recorded once; the entry lasts until the
        // user's last socket closes.
        openedTechChats.computeIfAbsent(userId, k -> ConcurrentHashMap.newKeySet()).add(chatId);
    }
}
