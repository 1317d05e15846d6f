/*
 * Keeps a per-channel cache of channel details (name, status, visibility, type, criteria, icon,
 * chat id, members grouped by role, and permitted action names per role) in `activeChannels`,
 * keyed by channel id. Every cached getter first calls `isChannelExists`, which loads a missing
 * channel from the database through `addChannelMapInfo`, so any lookup may query the database.
 * Lookup tables for roles, statuses and actions are read once and kept in `CacheUtil` as
 * id-to-name maps. Membership, status and criteria changes are written to the channel tables, and
 * the cached map is patched through `updateChannelCache` or rebuilt through `reloadChannelCache`.
 * Methods ending in "InAllPortals" repeat the work for each helpdesk by switching `MDHThreadLocal`
 * and restoring the caller's helpdesk in a finally block.
 */
package com.calvodex.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.setup.util.UserAdminUtil;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.rule.Rule;
import com.calvodex.sdpod.v3api.rule.RuleParser;
import com.calvodex.sdpod.v3api.utils.EntityBeanUtil;
import com.calvodex.sdpod.v3api.workflow.EntityDOHolder;
import com.calvodex.servicedesk.notification.realtimenotification.websocket.Message;
import com.calvodex.servicedesk.notification.realtimenotification.websocket.NotificationServlet;
import com.calvodex.servicedesk.notification.realtimenotification.websocket.NotificationUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.collections.LRUMap;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Singleton with protected hook methods (`modifyChannelSql`, `modifyChannelInfo`,
 * `modifyUserCriteriaForChannel`, both `isAccountRestricted`) that do nothing here; a subclass
 * registered under `CHANNEL_UTIL` can override them, and `getInstance` then returns that subclass.
 */
public class ChannelUtil
{
    /**
     * Set at most once, inside the synchronized `getInstance`; every caller shares this object and
     * its channel cache.
     */
    private static ChannelUtil instance = null;
    /**
     * Stays null if `ServiceDeskUtil.getInstance` throws in the constructor; every method that
     * dereferences it (user type, job title, site, login name, system user) then fails.
     */
    private ServiceDeskUtil sdUtil = null;
    private static final Logger LOGGER = Logger.getLogger(ChannelUtil.class.getName());
    //caching the details of active channels by channel id
    protected Map<Long, HashMap> activeChannels = Collections.synchronizedMap(new LRUMap(500));

    /**
     * Protected so `ServiceDeskUtil.getUtilClassInstance` can create a subclass; a failure to get
     * `ServiceDeskUtil` is logged as a warning and does not stop construction.
     */
    protected ChannelUtil()
    {
        try
        {
            sdUtil = ServiceDeskUtil.getInstance();
        }
        catch (Exception e)
        {
            LOGGER.log(Level.WARNING, "Exception Occured while creating instance for channel util.");
        }
    }

    /**
     * Resolves the instance on first call only: a class configured under the key `CHANNEL_UTIL` is
     * preferred, and if that lookup throws or yields null, the plain `ChannelUtil` is built, so a
     * non-null instance is always returned.
     */
    public static synchronized ChannelUtil getInstance()
    {
        if (instance == null)
        {
            try
            {
                ServiceDeskUtil.getInstance();
                // The cast means the configured class must be `ChannelUtil` or a subclass; any
                // other class throws here and is handled by the catch and the fallback below.
                instance = (ChannelUtil) ServiceDeskUtil.getUtilClassInstance("CHANNEL_UTIL", null);
            }
            catch (Exception e)
            {
                LOGGER.log(Level.SEVERE, "Exception getting ChannelUtil:", e);
            }
            // Reached both when the lookup threw and when it returned null.
            if (instance == null)
                instance = new ChannelUtil();
        }
        return instance;
    }

    /**
     * Creates the group chat that backs a new channel and returns its generated id. Steps in
     * order: insert a `Chat` row marked ongoing and tied to the channel through `CHAT_ENTITY` (the
     * channel entity number) and `CHAT_ENTITYID` (the channel id), read back the generated id, add
     * the creator as a chat member, then push a real-time message to the creator. The id must be
     * read after the add call, because the row has no generated id before it is persisted.
     */
    public Long addChatForNewChannel(Long channelId, Long userId, String channelName) throws Exception
    {
        ChatUtil chatUtil = ChatUtil.getInstance();
        // One timestamp feeds both `START` and `LAST_MESG_TIME`, so a new chat starts with its
        // last-message time equal to its start time.
        long currentTime = new Long(System.currentTimeMillis());
        DataObject dataObject = DataAccessUtil.getInstance().constructDataObject();
        Row chatRow = new Row("Chat");
        chatRow.set("START", currentTime);
        chatRow.set("STATUS", chatUtil.getChatStatusID("ongoing"));
        chatRow.set("TITLE", channelName);
        chatRow.set("SENDERID", userId);
        chatRow.set("LAST_MESG_TIME", currentTime);
        // `addChannelMapInfo` and `removeUserFromParticipatedChannels` join `Chat` to `CHANNEL`
        // through this entity number and id, so both values must be set for the chat to be found
        // as a channel chat.
        chatRow.set("CHAT_ENTITY", chatUtil.getChatEntityNumber("channel"));
        chatRow.set("CHAT_ENTITYID", channelId);
        dataObject.addRow(chatRow);
        DataAccessUtil.getInstance().add(dataObject);
        // Valid only after the add call above, which fills in the generated `ID` on the row.
        Long chatId = (Long) chatRow.get("ID");
        // The creator becomes a chat member before the notification is sent, so the chat already
        // lists them when the client receives it.
        chatUtil.addMemberToChat(chatId, userId);
        // Real-time message of category "chat" and type "my_new_chat", addressed to the creator
        // and carrying the new chat id; it is sent only to that one user.
        Message mesg = new Message("",5000L,userId.toString(),"chat","my_new_chat",chatId.toString());
        NotificationServlet.sendUserMessage(userId.toString(), mesg);
        return chatId;
    }

    /**
     * Read-through cache of the `CHANNEL_ROLES` table as role id to role `NAME`. On a cache miss
     * it selects every row, builds the map and stores it under `CHANNELROLES_LIST` together with a
     * one-element list naming the table it came from. Later calls return the cached map itself, so
     * callers must not modify it.
     */
    private HashMap<Long, String> getChannelRolesFromCache() throws Exception
    {
        HashMap channelRolesObj = (HashMap) CacheUtil.getFromCache("CHANNELROLES_LIST");
        if (channelRolesObj == null)
        {
            SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("CHANNEL_ROLES"));
            sql.addSelectColumn(Column.getColumn("CHANNEL_ROLES", "ID"));
            sql.addSelectColumn(Column.getColumn("CHANNEL_ROLES", "NAME"));
            DataObject channelRolesDO = DataAccessUtil.getInstance().get(sql);
            Iterator itr = channelRolesDO.getRows("CHANNEL_ROLES");
            channelRolesObj = new HashMap();
            while (itr.hasNext())
            {
                Row rolesRow = (Row) itr.next();
                channelRolesObj.put(rolesRow.getLong("ID"), rolesRow.getString("NAME"));
            }
            ArrayList list = new ArrayList(1);
            list.add("CHANNEL_ROLES");
            CacheUtil.addToCache("CHANNELROLES_LIST", channelRolesObj, list);
        }
        return channelRolesObj;
    }

    /**
     * Reverse lookup from role name to role id by a linear scan of the cached map. The match is
     * exact and case-sensitive, so "member" does not find "Member". It returns null when no role
     * has that name, and if two ids share a name, the first one met in `HashMap` iteration order
     * wins.
     */
    public Long getChannelUserRoleId(String role) throws Exception
    {
        HashMap<Long, String> channelRolesObj = getChannelRolesFromCache();
        for (Entry<Long, String> entry : channelRolesObj.entrySet())
        {
            if (entry.getValue().equals(role))
            {
                return entry.getKey();
            }
        }
        return null;
    }

    /**
     * Same reverse lookup over the cached `CHANNEL_STATUS` map; for example, "Running" yields the
     * id of the status row whose `STATUS` column is "Running", and an unknown name yields null.
     * Callers such as `getJoinedandPublicChannelsListForUser` and `updateChannelStatus` pass the
     * result straight into queries and rows.
     */
    public Long getChannelStatusId(String status) throws Exception
    {
        HashMap<Long, String> channelStatusObj = getChannelStatusFromCache();
        for (Entry<Long, String> entry : channelStatusObj.entrySet())
        {
            if (entry.getValue().equals(status))
            {
                return entry.getKey();
            }
        }
        return null;
    }

    /**
     * Reverse lookup from action name to action id over the cached `CHANNEL_ACTIONS` map; null
     * when no action has that name.
     */
    public Long getChannelActionId(String actionName) throws Exception
    {
        HashMap<Long, String> channelActionsObj = getChannelActionsFromCache();
        for (Entry<Long, String> entry : channelActionsObj.entrySet())
        {
            if (entry.getValue().equals(actionName))
            {
                return entry.getKey();
            }
        }
        return null;
    }

    /**
     * Read-through cache of `CHANNEL_ACTIONS` as action id to action `NAME`, stored under
     * `CHANNELACTIONS_LIST`; it is the source for both default-permission builders and
     * `getChannelActionId`.
     */
    private HashMap getChannelActionsFromCache() throws Exception
    {
        HashMap channelActionsObj = (HashMap) CacheUtil.getFromCache("CHANNELACTIONS_LIST");
        if (channelActionsObj == null)
        {
            SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("CHANNEL_ACTIONS"));
            sql.addSelectColumn(Column.getColumn("CHANNEL_ACTIONS", "ID"));
            sql.addSelectColumn(Column.getColumn("CHANNEL_ACTIONS", "NAME"));
            DataObject channelActionsDO = DataAccessUtil.getInstance().get(sql);
            Iterator itr = channelActionsDO.getRows("CHANNEL_ACTIONS");
            channelActionsObj = new HashMap();
            while (itr.hasNext())
            {
                Row actionRow = (Row) itr.next();
                channelActionsObj.put(actionRow.getLong("ID"), actionRow.getString("NAME"));
            }
            ArrayList list = new ArrayList(1);
            list.add("CHANNEL_ACTIONS");
            CacheUtil.addToCache("CHANNELACTIONS_LIST", channelActionsObj, list);
        }
        return channelActionsObj;
    }

    /**
     * Builds one `channel_permission` bean per known action, with the action referenced by id
     * only. The role flags follow fixed rules: admin is always allowed; moderator is allowed for
     * every action except delete_channel, role_change and archive_channel; member is allowed only
     * for post_message and view_members. For example, "archive_channel" gives admin true,
     * moderator false, member false, and "post_message" gives true for all three. List order
     * follows `HashMap` iteration, not action id.
     */
    public ArrayList<EntityBeanObject> getDefaultChannelPermissionsEntity() throws Exception
    {
        ArrayList<EntityBeanObject> permissions = new ArrayList<EntityBeanObject>();
        HashMap<Long, String> channelActionsObj = getChannelActionsFromCache();
        for(Entry<Long,String> entry : channelActionsObj.entrySet())
        {
            // A fresh bean per action, so the entries in the list share no state.
            EntityBeanObject permissionEntity = EntityBeanObject.getNewBeanObject(Entity.getByName("channel_permission"));
            Long actionId = entry.getKey();
            String name = entry.getValue();
            EntityBeanObject actionEntity = EntityBeanObject.getNewBeanObject(Entity.getByName("channel_action"));
            actionEntity.put("id", actionId);
            permissionEntity.put("action", actionEntity);
            permissionEntity.put("is_admin_allowed", true);
            boolean isModeratorAllowed = true;
            // This rule set is repeated in `getDefaultChannelPermissions`; changing one without
            // the other makes the bean and JSON defaults disagree.
            if("delete_channel".equals(name) || "role_change".equals(name) || "archive_channel".equals(name))
                isModeratorAllowed = false;
            permissionEntity.put("is_moderator_allowed", isModeratorAllowed);
            boolean isMemberAllowed = false;
            if("post_message".equals(name) || "view_members".equals(name))
                isMemberAllowed = true;
            permissionEntity.put("is_member_allowed", isMemberAllowed);
            permissions.add(permissionEntity);
        }
        return permissions;
    }
    
    /**
     * JSON form of the same defaults as `getDefaultChannelPermissionsEntity`, except that each
     * action object carries both id and name; an empty action table yields an empty array.
     */
    public JSONArray getDefaultChannelPermissions() throws Exception
    {
        JSONArray permissions = new JSONArray();
        HashMap<Long, String> channelActionsObj = getChannelActionsFromCache();
        for(Entry<Long,String> entry : channelActionsObj.entrySet())
        {
            JSONObject permissionJson = new JSONObject();
            Long actionId = entry.getKey();
            String name = entry.getValue();
            JSONObject actionJson = new JSONObject();
            actionJson.put("id", actionId);
            actionJson.put("name", name);
            permissionJson.put("action", actionJson);
            permissionJson.put("is_admin_allowed", true);
            boolean isModeratorAllowed = true;
            if("delete_channel".equals(name) || "role_change".equals(name) || "archive_channel".equals(name))
                isModeratorAllowed = false;
            permissionJson.put("is_moderator_allowed", isModeratorAllowed);
            boolean isMemberAllowed = false;
            if("post_message".equals(name) || "view_members".equals(name))
                isMemberAllowed = true;
            permissionJson.put("is_member_allowed", isMemberAllowed);
            permissions.put(permissionJson);
        }
        return permissions;
    }

    /**
     * Maps a role id back to its name through the cached role table; an unknown id returns null,
     * and callers then look up a null key in the members map.
     */
    private String getUserRoleForRoleId(Long roleId) throws Exception
    {
        HashMap<Long, String> channelRolesObj = getChannelRolesFromCache();
        return channelRolesObj.get(roleId);
    }

    /**
     * Read-through cache of `CHANNEL_STATUS` as status id to the text in the `STATUS` column,
     * stored under `CHANNELSTATUS_LIST`; the cached channel map stores these names, not ids.
     */
    private HashMap getChannelStatusFromCache() throws Exception
    {
        HashMap channelStatusObj = (HashMap) CacheUtil.getFromCache("CHANNELSTATUS_LIST");
        if (channelStatusObj == null)
        {
            SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("CHANNEL_STATUS"));
            sql.addSelectColumn(Column.getColumn("CHANNEL_STATUS", "ID"));
            sql.addSelectColumn(Column.getColumn("CHANNEL_STATUS", "STATUS"));
            DataObject channelStatusDo = DataAccessUtil.getInstance().get(sql);
            Iterator itr = channelStatusDo.getRows("CHANNEL_STATUS");
            channelStatusObj = new HashMap();
            while (itr.hasNext())
            {
                Row statusRow = (Row) itr.next();
                Long statusId = statusRow.getLong("ID");
                String status = statusRow.getString("STATUS");
                channelStatusObj.put(statusId, status);
            }
            ArrayList list = new ArrayList(1);
            list.add("CHANNEL_STATUS");
            CacheUtil.addToCache("CHANNELSTATUS_LIST", channelStatusObj, list);
        }
        return channelStatusObj;
    }

    /**
     * Status id to name; null for an id missing from the table.
     */
    private String getChannelStatusName(Long statusId) throws Exception
    {
        HashMap channelStatusObj = getChannelStatusFromCache();
        return (String) channelStatusObj.get(statusId);
    }

    /**
     * Returns FALSE when the channel cannot be loaded or its map has no is_public key; otherwise
     * the value read from `ISPUBLIC` when the channel was loaded, or the value last set by a
     * visibility_update.
     */
    public Boolean isChannelPublic(Long channelId)
    {
        Boolean vis = Boolean.FALSE;
        if (isChannelExists(channelId))
        {
            HashMap channelMap = activeChannels.get(channelId);
            if (channelMap.containsKey("is_public"))
                vis = (Boolean) channelMap.get("is_public");
        }
        return vis;
    }

    /**
     * Channel type from the `TYPE` column; the values checked elsewhere in this class are "org"
     * and "team". Returns null when the channel cannot be loaded.
     */
    public String getChannelType(Long channelId)
    {
        String channeltype = null;
        if (isChannelExists(channelId))
        {
            HashMap channelMap = activeChannels.get(channelId);
            if (channelMap.containsKey("type"))
                channeltype = channelMap.get("type").toString();
        }
        return channeltype;
    }

    /**
     * Returns a new list holding every cached member, admins first, then moderators, then members,
     * so changing the result does not touch the cache. For an unknown channel the list is empty.
     */
    public ArrayList getChanneluserslist(Long channelId)
    {
        ArrayList users = new ArrayList();
        if (isChannelExists(channelId))
        {
            HashMap channelMap = activeChannels.get(channelId);
            HashMap userslist = (HashMap) channelMap.get("usersList");
            users.addAll((ArrayList) userslist.get("Admin"));
            users.addAll((ArrayList) userslist.get("Moderator"));
            users.addAll((ArrayList) userslist.get("Member"));
        }
        return users;
    }

    /**
     * A new list with only the admin ids; empty if the channel cannot be loaded.
     */
    public ArrayList getChannelAdmins(Long channelId)
    {
        ArrayList users = new ArrayList();
        if (isChannelExists(channelId))
        {
            HashMap channelMap = activeChannels.get(channelId);
            HashMap userslist = (HashMap) channelMap.get("usersList");
            users.addAll((ArrayList) userslist.get("Admin"));
        }
        return users;
    }

    /**
     * A new list with only the moderator ids; empty if the channel cannot be loaded.
     */
    public ArrayList getChannelModerators(Long channelId)
    {
        ArrayList users = new ArrayList();
        if (isChannelExists(channelId))
        {
            HashMap channelMap = activeChannels.get(channelId);
            HashMap userslist = (HashMap) channelMap.get("usersList");
            users.addAll((ArrayList) userslist.get("Moderator"));
        }
        return users;
    }

    /**
     * A new list with only the ids in the Member role; empty if the channel cannot be loaded.
     */
    public ArrayList getChannelMembers(Long channelId)
    {
        ArrayList users = new ArrayList();
        if (isChannelExists(channelId))
        {
            HashMap channelMap = activeChannels.get(channelId);
            HashMap userslist = (HashMap) channelMap.get("usersList");
            users.addAll((ArrayList) userslist.get("Member"));
        }
        return users;
    }

    /**
     * True only when the id appears in one of the three cached role lists; `contains` uses
     * `Long.equals`, so the id must be a `Long` with the same value. An unknown channel yields an
     * empty list and so false.
     */
    public boolean isActiveChannelUser(Long channelId, Long userId)
    {
        ArrayList users = getChanneluserslist(channelId);
        if (users.contains(userId))
        {
            return true;
        }
        return false;
    }

    /**
     * Filters the `CHANNEL_USERS` rows already held in the `DataObject` by the joined
     * `CHANNEL_ROLES.NAME`, so the `DataObject` must come from a query that joins and selects the
     * role names, as the members query in `addChannelMapInfo` does. Returns the `USER_ID` of each
     * match, and an empty list when none match.
     */
    private ArrayList getRoleSpecificChannelMembers(DataObject memObj, String role) throws Exception
    {
        ArrayList members = new ArrayList();
        Iterator memIter = memObj.getRows("CHANNEL_USERS", new Criteria(Column.getColumn("CHANNEL_ROLES", "NAME"), role, QueryConstants.EQUAL));
        while (memIter.hasNext())
        {
            Row memberRow = (Row) memIter.next();
            Long userId = (Long) memberRow.get("USER_ID");
            members.add(userId);
        }
        return members;
    }

    /**
     * Picks the flag column matching the role (`ADMIN`, `MODERATOR` or `MEMBER`,
     * case-insensitive), keeps the `CHANNEL_PERMISSIONS` rows where that flag is TRUE, and
     * converts each one to its action name. The `DataObject` must hold the joined
     * `CHANNEL_ACTIONS` rows, because the name is looked up there rather than in the database.
     */
    private ArrayList getRoleSpecificChannelPermissions(DataObject permissionsObj, String role) throws Exception
    {
        ArrayList permissions = new ArrayList();
        Iterator permissionsIter = null;
        if (role.equalsIgnoreCase("Admin"))
            permissionsIter = permissionsObj.getRows("CHANNEL_PERMISSIONS", new Criteria(Column.getColumn("CHANNEL_PERMISSIONS", "ADMIN"), Boolean.TRUE, QueryConstants.EQUAL));
        else if (role.equalsIgnoreCase("Moderator"))
            permissionsIter = permissionsObj.getRows("CHANNEL_PERMISSIONS", new Criteria(Column.getColumn("CHANNEL_PERMISSIONS", "MODERATOR"), Boolean.TRUE, QueryConstants.EQUAL));
        else if (role.equalsIgnoreCase("Member"))
            permissionsIter = permissionsObj.getRows("CHANNEL_PERMISSIONS", new Criteria(Column.getColumn("CHANNEL_PERMISSIONS", "MEMBER"), Boolean.TRUE, QueryConstants.EQUAL));
        while (permissionsIter.hasNext())
        {
            Row permissionsRow = (Row) permissionsIter.next();
            Long actionId = (Long) permissionsRow.get("ACTION_ID");
            // Resolves the permission's action id to its `CHANNEL_ACTIONS` row inside the same
            // `DataObject`; no extra query is made.
            Row actionRow = permissionsObj.getRow("CHANNEL_ACTIONS", new Criteria(Column.getColumn("CHANNEL_ACTIONS", "ID"), actionId, QueryConstants.EQUAL));
            String actionName = (String) actionRow.get("NAME");
            permissions.add(actionName);
        }
        return permissions;
    }

    /**
     * Chat id stored from the joined `Chat` row; null when the channel cannot be loaded or no
     * channel chat was found.
     */
    public Long getChatId(Long channelId)
    {
        Long chatId = null;
        if (isChannelExists(channelId))
        {
            HashMap channelMap = activeChannels.get(channelId);
            chatId = (Long) channelMap.get("chat_id");
            return chatId;
        }
        return chatId;
    }

    /**
     * The icon is the `MEDIAID` column; null when the channel cannot be loaded or has no media.
     */
    public Long getChannelIconMediaId(Long channelId)
    {
        Long mediaId = null;
        if (isChannelExists(channelId))
        {
            HashMap channelMap = activeChannels.get(channelId);
            mediaId = (Long) channelMap.get("icon");
            return mediaId;
        }
        return mediaId;
    }

    /**
     * Cached channel name; the update_title branch of `updateChannelCache` keeps it current
     * without a reload.
     */
    public String getChannelName(Long channelId)
    {
        String name = null;
        if (isChannelExists(channelId))
        {
            HashMap channelMap = activeChannels.get(channelId);
            name = (String) channelMap.get("name");
            return name;
        }
        return name;
    }

    /**
     * Cached description as read at load time; nothing in this class patches it afterwards.
     */
    public String getChannelDescription(Long channelId)
    {
        String desc = null;
        if (isChannelExists(channelId))
        {
            HashMap channelMap = activeChannels.get(channelId);
            desc = (String) channelMap.get("description");
            return desc;
        }
        return desc;
    }

    /**
     * Loads one channel into `activeChannels`. It runs one query for the channel row with its
     * permissions, actions and chat, and a second, paged query for its members with their role
     * names. Then it builds the map and stores it only when a `CHANNEL` row came back. Any
     * exception is printed and swallowed, so a failed load leaves the channel uncached and
     * `isChannelExists` reports false.
     */
    public void addChannelMapInfo(Long channelId)
    {
        try
        {
            SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("CHANNEL"));
            // Joins `CHANNEL.ID` to `CHANNEL_PERMISSIONS.CHANNEL_ID`, bringing in the role flags
            // for each action.
            Join joinPermissions = new Join("CHANNEL", "CHANNEL_PERMISSIONS", new String[]
                {
                    "ID"
                }, new String[]
                {
                    "CHANNEL_ID"
                }, 1);
            sql.addJoin(joinPermissions);
            // Joins each permission to its `CHANNEL_ACTIONS` row, so action names are present for
            // `getRoleSpecificChannelPermissions`.
            Join joinActions = new Join("CHANNEL_PERMISSIONS", "CHANNEL_ACTIONS", new String[]
                {
                    "ACTION_ID"
                }, new String[]
                {
                    "ID"
                }, 1);
            sql.addJoin(joinActions);
            // Joins the channel's chat through `Chat.CHAT_ENTITYID`; the `CHAT_ENTITY` condition
            // in `crit` keeps only chats of the channel entity type.
            Join joinChat = new Join("CHANNEL", "Chat", new String[]
                {
                    "ID"
                }, new String[]
                {
                    "CHAT_ENTITYID"
                }, 2);
            sql.addJoin(joinChat);
            sql.addSelectColumn(Column.getColumn("CHANNEL", "ID"));
            sql.addSelectColumn(Column.getColumn("CHANNEL", "NAME"));
            sql.addSelectColumn(Column.getColumn("CHANNEL", "DESCRIPTION"));
            sql.addSelectColumn(Column.getColumn("CHANNEL", "TYPE"));
            sql.addSelectColumn(Column.getColumn("CHANNEL", "STATUS"));
            sql.addSelectColumn(Column.getColumn("CHANNEL", "MEDIAID"));
            sql.addSelectColumn(Column.getColumn("CHANNEL", "ISPUBLIC"));
            sql.addSelectColumn(Column.getColumn("CHANNEL", "CRITERIAJSON"));
            sql.addSelectColumn(Column.getColumn("CHANNEL", "CREATED_BY"));
            sql.addSelectColumn(Column.getColumn("CHANNEL", "ARCHIVE_NOTE"));
            sql.addSelectColumn(Column.getColumn("Chat", "ID"));
            Criteria chatCrit = new Criteria(new Column("CHANNEL", "ID"), channelId, QueryConstants.EQUAL);
            sql.addSelectColumn(Column.getColumn("CHANNEL_PERMISSIONS", "ID"));
            sql.addSelectColumn(Column.getColumn("CHANNEL_PERMISSIONS", "ACTION_ID"));
            sql.addSelectColumn(Column.getColumn("CHANNEL_PERMISSIONS", "ADMIN"));
            sql.addSelectColumn(Column.getColumn("CHANNEL_PERMISSIONS", "MODERATOR"));
            sql.addSelectColumn(Column.getColumn("CHANNEL_PERMISSIONS", "MEMBER"));
            sql.addSelectColumn(Column.getColumn("CHANNEL_ACTIONS", "ID"));
            sql.addSelectColumn(Column.getColumn("CHANNEL_ACTIONS", "NAME"));
            Criteria crit = new Criteria(new Column("CHANNEL_PERMISSIONS", "CHANNEL_ID"), channelId, QueryConstants.EQUAL);
            // Without the entity-number condition, a chat of another entity type whose entity id
            // equals this channel id could be joined as the channel's chat.
            crit = crit.and(new Criteria(new Column("Chat", "CHAT_ENTITY"), ChatUtil.getInstance().getChatEntityNumber("channel"), QueryConstants.EQUAL));
            sql.setCriteria(chatCrit);
            sql.setCriteria(crit);
            // Under an MSP license, the subclass hook may change the query before it runs, for
            // example by adding joins or columns that `modifyChannelInfo` later reads from the
            // result.
            if(ServiceDeskUtil.isMSPLicense())
            {
                modifyChannelSql(sql);
            }
            DataObject channelObj = DataAccessUtil.getInstance().get(sql);
            // Members are read in a separate query over `CHANNEL_USERS` joined to `CHANNEL_ROLES`,
            // so each page carries the role names that `getRoleSpecificChannelMembers` filters on.
            SelectQueryImpl usersql = new SelectQueryImpl(Table.getTable("CHANNEL_USERS"));
            Join joinRoles = new Join("CHANNEL_USERS", "CHANNEL_ROLES", new String[]
                {
                    "ROLE_ID"
                }, new String[]
                {
                    "ID"
                }, 2);
            usersql.addJoin(joinRoles);
            usersql.addSelectColumn(Column.getColumn("CHANNEL_USERS", "ID"));
            usersql.addSelectColumn(Column.getColumn("CHANNEL_USERS", "CHANNEL_ID"));
            usersql.addSelectColumn(Column.getColumn("CHANNEL_USERS", "ROLE_ID"));
            usersql.addSelectColumn(Column.getColumn("CHANNEL_USERS", "USER_ID"));
            usersql.addSelectColumn(Column.getColumn("CHANNEL_ROLES", "ID"));
            usersql.addSelectColumn(Column.getColumn("CHANNEL_ROLES", "NAME"));
            Criteria userCrit = new Criteria(new Column("CHANNEL_USERS", "CHANNEL_ID"), channelId, QueryConstants.EQUAL);
            // Pages of 500 rows starting at index 1; the start moves 1, 501, 1001 and so on. A
            // channel with 1200 members reads pages of 500, 500 and 200, and the fourth query
            // returns nothing, which ends the loop.
            int startindex=1;
            int noOfObjs = 500; 
            usersql.setRange(new Range(startindex, noOfObjs));
            usersql.setCriteria(userCrit);
            DataObject usersObj = DataAccessUtil.getInstance().get(usersql);
            ArrayList userAdmins = new ArrayList();
            ArrayList userModerators = new ArrayList();
            ArrayList userMembers = new ArrayList();
            // channel users are read page by page until a page comes back empty
            while ((usersObj.containsTable("CHANNEL_USERS")) && (usersObj != null) && !(usersObj.isEmpty()))
            {
                // The start is advanced first, so the range set at the bottom of the loop asks for
                // the next page.
                startindex+=noOfObjs;
                // Rows are split by role name; a row whose role is none of Admin, Moderator or
                // Member lands in no list and so is not counted as a channel user anywhere in this
                // class.
                ArrayList tmpAdmins = getRoleSpecificChannelMembers(usersObj, "Admin");
                userAdmins.addAll(tmpAdmins);
                ArrayList tmpMods = getRoleSpecificChannelMembers(usersObj, "Moderator");
                userModerators.addAll(tmpMods);
                ArrayList tmpMems = getRoleSpecificChannelMembers(usersObj, "Member");
                userMembers.addAll(tmpMems);
                
                usersql.setRange(new Range(startindex, noOfObjs));
                usersObj = DataAccessUtil.getInstance().get(usersql);
            }
            // The map is built and cached only if the channel row exists; otherwise nothing is
            // stored and callers see the channel as missing.
            if (channelObj.containsTable("CHANNEL"))
            {
                HashMap channelMap = new HashMap();
                Row channelRow = channelObj.getRow("CHANNEL");
                // Null when no chat row was joined; it is read only inside the
                // `containsTable("Chat")` check below.
                Row chatRow = channelObj.getRow("Chat");
                Long statusId = (Long) channelRow.get("STATUS");
                channelMap.put("name", channelRow.get("NAME"));
                channelMap.put("description", channelRow.get("DESCRIPTION"));
                // Stored as the status name, which is what `getChannelStatus`,
                // `isPermaLinkInfoAllowed` and the change_status branch of `updateChannelCache`
                // compare against.
                channelMap.put("status", getChannelStatusName(statusId));
                channelMap.put("is_public", channelRow.getBoolean("ISPUBLIC"));
                channelMap.put("type", channelRow.getString("TYPE"));
                HashMap usersList = new HashMap();
                usersList.put("Member", userMembers);
                usersList.put("Admin", userAdmins);
                usersList.put("Moderator", userModerators);
                // Every member getter casts these three entries to `ArrayList`, and
                // `updateChannelCache` changes these same lists in place.
                channelMap.put("usersList", usersList);
                // Each entry is a list of action names allowed for that role, used by
                // `getRolesForAction`, `getChannelPermissionsForRole` and
                // `checkIfUserPermittedForAction`.
                channelMap.put("adminPermissions", getRoleSpecificChannelPermissions(channelObj, "Admin"));
                channelMap.put("moderatorPermissions", getRoleSpecificChannelPermissions(channelObj, "Moderator"));
                channelMap.put("memberPermissions", getRoleSpecificChannelPermissions(channelObj, "Member"));
                channelMap.put("createdUser", channelRow.get("CREATED_BY"));
                // Stored as the raw JSON text; `getChannelCriteria` parses a new `JSONArray` from
                // it on every call.
                channelMap.put("criteria", channelRow.get("CRITERIAJSON"));
                channelMap.put("icon", channelRow.get("MEDIAID"));
                if (channelObj.containsTable("Chat"))
                    channelMap.put("chat_id", chatRow.get("ID"));
                // Runs after every standard key is set, so an override can add keys or replace any
                // of them before the map is published.
                if(ServiceDeskUtil.isMSPLicense())
                {
                    modifyChannelInfo(channelId, channelMap, channelObj);
                }
                // The map is put only after it is fully built, so other threads reading
                // `activeChannels` never get a partly filled entry.
                activeChannels.put(channelId, channelMap);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
    /**
     * Does nothing in this class; `addChannelMapInfo` calls it under an MSP license just before
     * the channel query runs.
     */
    protected void modifyChannelSql(SelectQueryImpl sql)
    {
        //Meant to be for overriding
    }
    /**
     * Does nothing in this class; `addChannelMapInfo` calls it under an MSP license with the
     * finished map and the query result, just before caching.
     */
    protected void modifyChannelInfo(Long channelId, HashMap channelMap, DataObject channelObj) throws DataAccessException
    {
        //Meant to be for overriding
    }

    /**
     * Read-through check: a cached channel returns true at once, and otherwise one load is
     * attempted and the cache is checked again. An id that cannot be loaded is not remembered, so
     * every later lookup for it queries the database again.
     */
    public boolean isChannelExists(Long channelId)
    {
        if (activeChannels.containsKey(channelId))
            return true;
        else
            addChannelMapInfo(channelId);
        if (activeChannels.containsKey(channelId))
        {
            return true;
        }
        return false;
    }

    /**
     * Total of all three role lists; 0 when the channel cannot be loaded.
     */
    public Long getChannelUsersCount(Long channelId)
    {
        ArrayList list = getChanneluserslist(channelId);
        return ((long) list.size());
    }

    /**
     * Throws `SDPAPIException` 4001 when the channel cannot be loaded. The checks run admin, then
     * moderator, then member, and stop at the first permission list that contains the action, so
     * the set holds at most one role. For example, post_message allowed for all three roles gives
     * {"Admin"}, and an action allowed only for members gives {"Member"}.
     */
    public Set getRolesForAction(Long channelId, String action) throws Exception
    {
        Set<String> roles = new HashSet<String>();
        if (!(isChannelExists(channelId)))
        {
            throw new SDPAPIException(4001);
        }
        HashMap channelMap = activeChannels.get(channelId);
        ArrayList adminPermissions = (ArrayList) channelMap.get("adminPermissions");
        ArrayList moderatorPermissions = (ArrayList) channelMap.get("moderatorPermissions");
        ArrayList memberPermissions = (ArrayList) channelMap.get("memberPermissions");
        if (adminPermissions.contains(action))
            roles.add("Admin");
        else if (moderatorPermissions.contains(action))
            roles.add("Moderator");
        else if (memberPermissions.contains(action))
            roles.add("Member");
        return roles;
    }

    /**
     * Returns the first role list containing the user, checked in the order Admin, Moderator,
     * Member; null when the channel cannot be loaded or the user is in none of them.
     */
    public String getUserRoleInChannel(Long channelId, Long userId)
    {
        if (isChannelExists(channelId))
        {
            HashMap channelMap = activeChannels.get(channelId);
            HashMap users = (HashMap) channelMap.get("usersList");
            ArrayList admins = (ArrayList) users.get("Admin");
            ArrayList members = (ArrayList) users.get("Member");
            ArrayList moderators = (ArrayList) users.get("Moderator");
            if (admins.contains(userId))
                return "Admin";
            else if (moderators.contains(userId))
                return "Moderator";
            else if (members.contains(userId))
                return "Member";
        }
        return null;
    }

    /**
     * True only when the user's cached role is Admin; false for unknown users or channels.
     */
    public boolean isUserAdmin(Long channelId, Long userId)
    {
        String role = getUserRoleInChannel(channelId, userId);
        if ("Admin".equals(role))
            return Boolean.TRUE;
        return Boolean.FALSE;
    }

    /**
     * True only when the user's cached role is Moderator; false for unknown users or channels.
     */
    public boolean isUserModerator(Long channelId, Long userId)
    {
        String role = getUserRoleInChannel(channelId, userId);
        if ("Moderator".equals(role))
            return Boolean.TRUE;
        return Boolean.FALSE;
    }

    /**
     * True only when the user's cached role is Member; false for unknown users or channels.
     */
    public boolean isUserMember(Long channelId, Long userId)
    {
        String role = getUserRoleInChannel(channelId, userId);
        if ("Member".equals(role))
            return Boolean.TRUE;
        return Boolean.FALSE;
    }

    /**
     * Rebuilds only channels already cached; an uncached channel is loaded fresh on its next
     * lookup anyway. The entry is removed before reloading, so if the reload fails the channel is
     * left uncached and the next lookup tries again.
     */
    public void reloadChannelCache(Long channelId)
    {
        if (activeChannels.containsKey(channelId))
        {
            activeChannels.remove(channelId);
            addChannelMapInfo(channelId);
        }
    }

    /**
     * Returns the live cached map, not a copy, so a caller that changes it changes what every
     * other getter sees. Null when the channel cannot be loaded.
     */
    public HashMap getChannelInfoFromCache(Long channelId)
    {
        HashMap channelInfo = null;
        if (isChannelExists(channelId))
        {
            return activeChannels.get(channelId);
        }
        return channelInfo;
    }

    /**
     * Value of `CREATED_BY`; `getWithCriteriaChannelsList` compares it with the user id to include
     * channels a user created.
     */
    public Long getChannelCreatedUser(Long channelId)
    {
        Long userId = null;
        if (isChannelExists(channelId))
        {
            HashMap channelMap = activeChannels.get(channelId);
            userId = (Long) channelMap.get("createdUser");
        }
        return userId;
    }

    /**
     * Patches the cached map in memory without touching the database. The operation name picks the
     * branch, and the modifications object must carry a key of the same name, except
     * visibility_update, whose data is under "visibility". An unknown operation or a missing key
     * changes nothing, and so does a channel that cannot be loaded.
     */
    public void updateChannelCache(Long channelId, JSONObject modifications, String operation) throws Exception
    {
        if (isChannelExists(channelId))
        {
            HashMap channelMap = activeChannels.get(channelId);
            // Translates the new status id to its name through the status cache, and replaces the
            // entry only when the name differs from the cached one.
            if ("change_status".equalsIgnoreCase(operation) && modifications.has("change_status"))
            {
                JSONObject mods = modifications.getJSONObject("change_status");
                Long statusId = mods.getLong("id");
                String new_status = getChannelStatusName(statusId);
                if (!(channelMap.get("status").equals(new_status)))
                {
                    channelMap.remove("status");
                    channelMap.put("status", new_status);
                }
            }
            // Finds the user's current role list and removes the id from it. A user in no role
            // gives a null role, `users.get(null)` returns null, and the null check skips the
            // removal.
            if ("remove_member".equalsIgnoreCase(operation) && modifications.has("remove_member"))
            {
                JSONObject mods = modifications.getJSONObject("remove_member");
                Long userId = mods.getLong("userId");
                HashMap users = (HashMap) channelMap.get("usersList");
                String role = getUserRoleInChannel(channelId, userId);
                ArrayList updated = (ArrayList) users.get(role);
                if (updated != null && updated.contains(userId))
                {
                    // `userId` is a `Long`, so this calls `ArrayList.remove(Object)` and removes
                    // by value, not by index.
                    updated.remove(userId);
                }
            }
            // Moves a user between roles. The old role comes from the cached lists, and the new
            // role from the role-id table. For example, user 7 in Member with the Moderator role
            // id is removed from Member and appended to Moderator.
            if ("modify_user".equalsIgnoreCase(operation) && modifications.has("modify_user"))
            {
                JSONObject mods = modifications.getJSONObject("modify_user");
                Long userId = mods.getLong("userId");
                Long newRoleId = mods.getLong("roleId");
                HashMap users = (HashMap) channelMap.get("usersList");
                String role = getUserRoleInChannel(channelId, userId);
                String newRole = getUserRoleForRoleId(newRoleId);
                ArrayList oldRoles = (ArrayList) users.get(role);
                ArrayList newRoles = (ArrayList) users.get(newRole);
                if (oldRoles.contains(userId))
                {
                    oldRoles.remove(userId);
                }
                // Appended whether or not the user was found in an old role.
                newRoles.add(userId);
            }
            // Appends the user to the list named by the role id; the list is looked up through the
            // role table, so the role id must map to Admin, Moderator or Member.
            if ("add_user".equalsIgnoreCase(operation) && modifications.has("add_user"))
            {
                JSONObject mods = modifications.getJSONObject("add_user");
                Long roleId = mods.getLong("roleId");
                Long userId = mods.getLong("userId");
                HashMap users = (HashMap) channelMap.get("usersList");
                String role = getUserRoleForRoleId(roleId);
                ArrayList roles = (ArrayList) users.get(role);
                roles.add(userId);
            }
            // Replaces the cached name only when it differs from the new value.
            if ("update_title".equalsIgnoreCase(operation) && modifications.has("update_title"))
            {
                JSONObject mods = modifications.getJSONObject("update_title");
                String new_name = mods.getString("name");
                if (!(channelMap.get("name").equals(new_name)))
                {
                    channelMap.remove("name");
                    channelMap.put("name", new_name);
                }
            }
            // Unlike the other branches, the operation name and the data key differ: the operation
            // is visibility_update, and the data sits under "visibility".
            if ("visibility_update".equalsIgnoreCase(operation) && modifications.has("visibility"))
            {
                JSONObject mods = modifications.getJSONObject("visibility");
                Boolean new_vis = mods.getBoolean("is_public");
                channelMap.remove("is_public");
                channelMap.put("is_public", new_vis);
            }
        }
    }

    /**
     * Builds, but does not run, a subquery selecting `CHANNEL_ID` from `CHANNEL_USERS` for the
     * given user. It is returned as a `DerivedColumn` named `CHANNEL_ID`, which the caller places
     * inside its own query.
     */
    public DerivedColumn getChannelIdsForUser(Long userId) throws Exception
    {
        ArrayList<Long> channelIds = new ArrayList();
        SelectQuery sqImpl = new SelectQueryImpl(Table.getTable("CHANNEL_USERS"));
        sqImpl.addSelectColumn(Column.getColumn("CHANNEL_USERS", "CHANNEL_ID"));
        sqImpl.setCriteria(new Criteria(Column.getColumn("CHANNEL_USERS", "USER_ID"), userId, QueryConstants.EQUAL));
        DerivedColumn ChannelIdsForUser = new DerivedColumn("CHANNEL_ID", sqImpl);
        return ChannelIdsForUser;
    }

    /**
     * Returns the ids of channels in which the user's role may archive. It joins each of the
     * user's memberships to that channel's permission row for the archive_channel action, then
     * reads the flag column matching the membership's role id. For example, a membership with role
     * id 2 in a channel whose archive permission has `MODERATOR` false is left out.
     */
    public ArrayList<Long> getArchiveAllowedChannelIdsForUser(Long userId) throws Exception
    {
        ArrayList<Long> channelIds = new ArrayList();
        SelectQuery sqImpl = new SelectQueryImpl(Table.getTable("CHANNEL_USERS"));
        // Restricts the joined permission rows to the archive_channel action, so each membership
        // meets at most that one permission row per channel.
        Criteria joinCrit = new Criteria(Column.getColumn("CHANNEL_PERMISSIONS","ACTION_ID"),getChannelActionId("archive_channel"), QueryConstants.EQUAL);
        Join permissionsJoin = new Join("CHANNEL_USERS","CHANNEL_PERMISSIONS",new String[]{"CHANNEL_ID"},new String[]{"CHANNEL_ID"},1);
        sqImpl.addJoin(permissionsJoin);
        sqImpl.addSelectColumn(Column.getColumn("CHANNEL_USERS", "ID"));
        sqImpl.addSelectColumn(Column.getColumn("CHANNEL_USERS", "USER_ID"));
        sqImpl.addSelectColumn(Column.getColumn("CHANNEL_USERS", "ROLE_ID"));
        sqImpl.addSelectColumn(Column.getColumn("CHANNEL_USERS", "CHANNEL_ID"));

        sqImpl.addSelectColumn(Column.getColumn("CHANNEL_PERMISSIONS", "ID"));
        sqImpl.addSelectColumn(Column.getColumn("CHANNEL_PERMISSIONS", "ADMIN"));
        sqImpl.addSelectColumn(Column.getColumn("CHANNEL_PERMISSIONS", "MODERATOR"));
        sqImpl.addSelectColumn(Column.getColumn("CHANNEL_PERMISSIONS", "MEMBER"));
        sqImpl.addSelectColumn(Column.getColumn("CHANNEL_PERMISSIONS", "ACTION_ID"));
        sqImpl.addSelectColumn(Column.getColumn("CHANNEL_PERMISSIONS", "CHANNEL_ID"));
        sqImpl.setCriteria(new Criteria(Column.getColumn("CHANNEL_USERS", "USER_ID"), userId, QueryConstants.EQUAL).and(joinCrit));
        DataObject usersDo = DataAccessUtil.getInstance().get(sqImpl);
        Iterator iter = usersDo.getRows("CHANNEL_USERS");
        while (iter.hasNext())
        {
            Row row = (Row) iter.next();
            // Fetches the permission row joined to this particular membership row from the same
            // result.
            Row permissionsRow = usersDo.getRow("CHANNEL_PERMISSIONS",row);
            Long roleId = row.getLong("ROLE_ID");
            boolean allowedChannel=false;
            // Role id 1 reads the `ADMIN` flag, role id 2 the `MODERATOR` flag, and any other id
            // the `MEMBER` flag.
            if(roleId.equals(1L))
            {
                allowedChannel=permissionsRow.getBoolean("ADMIN");
            }
            else if(roleId.equals(2L))
            {
                allowedChannel=permissionsRow.getBoolean("MODERATOR");
            }
            else
            {
                allowedChannel=permissionsRow.getBoolean("MEMBER");
            }
            if(allowedChannel)
            {
                channelIds.add(row.getLong("CHANNEL_ID"));
            }    
        }
        return channelIds;
    }

    /**
     * Returns the cached list itself for Admin, Moderator or Member (case-insensitive), so changes
     * to it alter the cache. An unknown role or channel yields a new empty list.
     */
    public ArrayList getChannelPermissionsForRole(Long channelId, String role)
    {
        ArrayList permissions = new ArrayList();
        if (isChannelExists(channelId))
        {
            HashMap channelMap = activeChannels.get(channelId);
            if (role.equalsIgnoreCase("Admin"))
                permissions = (ArrayList) channelMap.get("adminPermissions");
            else if (role.equalsIgnoreCase("Moderator"))
                permissions = (ArrayList) channelMap.get("moderatorPermissions");
            else if (role.equalsIgnoreCase("Member"))
                permissions = (ArrayList) channelMap.get("memberPermissions");
        }
        return permissions;
    }

    /**
     * The user's cached role must list the action. For example, a user in Member with post_message
     * in memberPermissions gets TRUE, and a user who is not in the channel gets FALSE before any
     * permission is read.
     */
    public Boolean checkIfUserPermittedForAction(Long channelId, Long userId, String action)
    {
        String role = getUserRoleInChannel(channelId, userId);
        if (role == null)
        {
            return Boolean.FALSE;
        }
        ArrayList permissions = getChannelPermissionsForRole(channelId, role);
        if (permissions.contains(action))
        {
            return Boolean.TRUE;
        }
        return Boolean.FALSE;
    }

    /**
     * Inserts one `CHANNEL_USERS` row. Unless `isfirstUser` is true, the user must first pass
     * `isUserAllowed`, and a refusal throws `SDPAPIException` 4002 with key
     * `api.channel.criteria.error`. `isfirstUser` is unboxed, so it must not be null. The cached
     * member lists are not touched here; they change only through `updateChannelCache` or a
     * reload.
     */
    public void addMemberToChannel(Long channelId, Long userId, Long roleId, Boolean isfirstUser) throws Exception
    {
        Boolean allowed = Boolean.TRUE;
        if (isfirstUser == false)
        {
            allowed = isUserAllowed(channelId, userId);
        }
        if (allowed == false)
        {
            throw new SDPAPIException("api.channel.criteria.error", 4002);
        }
        DataObject chatObj = DataAccessUtil.getInstance().constructDataObject();
        // With a null channel or user id, no row is built and an empty `DataObject` is passed to
        // the add call.
        if (channelId != null && userId != null)
        {
            Row userStatus = new Row("CHANNEL_USERS");
            userStatus.set("USER_ID", userId);
            userStatus.set("CHANNEL_ID", channelId);
            userStatus.set("ROLE_ID", roleId);
            chatObj.addRow(userStatus);
        }
        DataAccessUtil.getInstance().add(chatObj);
    }

    /**
     * Deletes every `CHANNEL_USERS` row matching both the channel and the user; like
     * `addMemberToChannel`, it leaves the cached member lists as they were.
     */
    public void removeMemberFromChannel(Long channelId, Long userId) throws Exception
    {
        Criteria channelIdCrit = new Criteria(Column.getColumn("CHANNEL_USERS", "CHANNEL_ID"), channelId, QueryConstants.EQUAL);
        Criteria userIdCrit = new Criteria(Column.getColumn("CHANNEL_USERS", "USER_ID"), userId, QueryConstants.EQUAL);
        channelIdCrit = channelIdCrit.and(userIdCrit);
        DataAccessUtil.getInstance().delete(channelIdCrit);

    }

    /**
     * Evaluates the channel's rule against a JSON copy of the user. To the base user object it
     * adds support_group as an array of {id}, the job title when it is non-empty, and department
     * as {id}, with site nested as {id} when the site id is not -1. The site is added only when a
     * department exists. The user type is not checked here; `isUserAllowed` does that.
     */
    public Boolean isChannelCriteriaSatisfied(Long userId, JSONArray searchCriteria) throws Exception
    {
        Rule rule = RuleParser.getRule(searchCriteria);
        EntityBeanObject obj = EntityBeanUtil.getTempObject("user", userId);
        JSONObject obs = (JSONObject) obj.clone();
        Long deptID = UserAdminUtil.getInstance().getUserDepartment(userId);
        String jobtitle = sdUtil.getUserJobTitle(userId);
        Long siteid = sdUtil.getUserSite(userId);
        ArrayList support_groups = sdUtil.getGroupsForTechnician(userId);
        int len = support_groups.size();
        if (len > 0)
        {
            JSONArray temp = new JSONArray();
            for(int i=0;i<len;i++)
            {
                JSONObject group = new JSONObject();
                group.put("id",support_groups.get(i));
                temp.put(group);
            }
            obs.put("support_group", temp);
        }
        // Called without a null check, so the job title must be non-null; an empty title adds no
        // jobtitle key.
        if (!jobtitle.isEmpty())
            obs.put("jobtitle", jobtitle);
        if (deptID != null)
        {
            JSONObject temp = new JSONObject();
            temp.put("id", deptID);
            if (siteid.longValue() != -1L)
            {
                JSONObject siteObj = new JSONObject();
                siteObj.put("id", siteid);
                temp.put("site", siteObj);
            }
            obs.put("department", temp);
        }
        // The rule sees only the JSON built above, with no `DataObject`.
        EntityDOHolder holder = new EntityDOHolder(Entity.getByName("user"), null, obs);
        return rule.eval(holder);
    }

    /**
     * Decides whether a user may join a channel. A requester needs a login and chat enabled, is
     * refused for team channels, and otherwise passes the channel criteria when there are any. Any
     * other user type needs a login and chat enabled, and then the criteria when there are any. A
     * channel with no criteria lets every eligible user in; for example, a technician with a
     * login, chat enabled and no channel criteria gets TRUE.
     */
    public Boolean isUserAllowed(Long channelId, Long userId) throws Exception
    {
        ChatUtil chatUtil = ChatUtil.getInstance();
        String channelType = getChannelType(channelId);
        JSONArray searchCriteria = getChannelCriteria(channelId);
        String userType = sdUtil.getUserType(userId);
        // The outer if has no braces. The inner else is paired with the login check just below,
        // and the else-if further down is paired with this requester check.
        if ("Requester".equals(userType))
            if (isLoginExistsForUser(userId) && (chatUtil.getIsSDPChatEnabled()))
            {
                if ("team".equals(channelType))
                {
                    return Boolean.FALSE;
                }
                else if (searchCriteria != null)
                {
                    return isChannelCriteriaSatisfied(userId, searchCriteria);
                }
            }
            else
            {
                return Boolean.FALSE;
            }
        else if (isLoginExistsForUser(userId) && (chatUtil.getIsSDPChatEnabled()))
        {
            if (searchCriteria != null)
            {
                return isChannelCriteriaSatisfied(userId, searchCriteria);
            }
        }
        else
        {
            return Boolean.FALSE;
        }
        return Boolean.TRUE;
    }

    /**
     * Cached status name, for example "Running" or "Archived"; null when the channel cannot be
     * loaded.
     */
    public String getChannelStatus(Long channelId)
    {
        String status = null;
        if (isChannelExists(channelId))
        {
            HashMap channelMap = activeChannels.get(channelId);
            status = channelMap.get("status").toString();
        }
        return status;
    }

    /**
     * Looks up the `CHANNEL_USERS` row id for a channel and user pair through `ResourcesUtil`;
     * null when the user is not a member. If several rows match, the first value is returned.
     */
    public Long getChannelUserId(Long channelId, Long userId) throws Exception
    {
        Long channel_user_id = null;
        SelectQueryImpl selectQuery = new SelectQueryImpl(Table.getTable("CHANNEL_USERS"));
        selectQuery.addSelectColumn(Column.getColumn("CHANNEL_USERS", "ID"));
        selectQuery.addSelectColumn(Column.getColumn("CHANNEL_USERS", "CHANNEL_ID"));
        selectQuery.addSelectColumn(Column.getColumn("CHANNEL_USERS", "USER_ID"));
        Criteria cri = new Criteria(Column.getColumn("CHANNEL_USERS", "CHANNEL_ID"), channelId, QueryConstants.EQUAL);
        cri = cri.and(new Criteria(Column.getColumn("CHANNEL_USERS", "USER_ID"), userId, QueryConstants.EQUAL));
        selectQuery.setCriteria(cri);
        DataObject dObject = ResourcesUtil.getInstance().get(selectQuery);
        if (dObject.containsTable("CHANNEL_USERS"))
            channel_user_id = (Long) dObject.getFirstValue("CHANNEL_USERS", "ID");
        return channel_user_id;
    }

    /**
     * Reverse of `getChannelUserId`: the user id behind a membership row id, checked against the
     * channel id so a row from another channel is not returned.
     */
    public Long getUserIdFromChannelUserId(Long channelId, Long channelUserId) throws Exception
    {
        Long userId = null;
        SelectQueryImpl selectQuery = new SelectQueryImpl(Table.getTable("CHANNEL_USERS"));
        selectQuery.addSelectColumn(Column.getColumn("CHANNEL_USERS", "ID"));
        selectQuery.addSelectColumn(Column.getColumn("CHANNEL_USERS", "CHANNEL_ID"));
        selectQuery.addSelectColumn(Column.getColumn("CHANNEL_USERS", "USER_ID"));
        Criteria cri = new Criteria(Column.getColumn("CHANNEL_USERS", "CHANNEL_ID"), channelId, QueryConstants.EQUAL);
        cri = cri.and(new Criteria(Column.getColumn("CHANNEL_USERS", "ID"), channelUserId, QueryConstants.EQUAL));
        selectQuery.setCriteria(cri);
        DataObject dObject = ResourcesUtil.getInstance().get(selectQuery);
        if (dObject.containsTable("CHANNEL_USERS"))
            userId = (Long) dObject.getFirstValue("CHANNEL_USERS", "USER_ID");
        return userId;
    }

    /**
     * Builds, but does not run, a subquery of channel ids visible to the user: channels the user
     * belongs to whose status is Running or Archived, or public Running channels with no criteria
     * (for requesters, only type org). For example, a requester sees a public org channel without
     * criteria but not a public team channel they have not joined.
     */
    public DerivedColumn getJoinedandPublicChannelsListForUser(Long userId) throws Exception
    {
        ArrayList<Long> ids = new ArrayList();
        // `Math.toIntExact` throws if a status id does not fit in an int, and unboxing throws if
        // either status name is missing from the table.
        int[] status = new int[]
        {
            Math.toIntExact(getChannelStatusId("Running")), Math.toIntExact(getChannelStatusId("Archived"))
        };
        String userType = sdUtil.getUserType(userId);
        SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("CHANNEL"));
        Join joinChannelUser = new Join("CHANNEL","CHANNEL_USERS",new String[]{"ID"},new String[]{"CHANNEL_ID"},1);
        sql.addJoin(joinChannelUser);
        sql.addSelectColumn(Column.getColumn("CHANNEL","ID"));
        
        Criteria cri = new Criteria(Column.getColumn("CHANNEL_USERS", "USER_ID"), userId, QueryConstants.EQUAL);
        cri=cri.and(new Criteria(Column.getColumn("CHANNEL", "STATUS"), status, QueryConstants.IN));
        
        Criteria withoutcriteria = new Criteria(Column.getColumn("CHANNEL", "ISPUBLIC"), Boolean.TRUE, QueryConstants.EQUAL);
        // A null `CRITERIAJSON` marks a channel open to anyone; channels with criteria are listed
        // separately by `getWithCriteriaChannelsList`.
        withoutcriteria = withoutcriteria.and(new Criteria(Column.getColumn("CHANNEL", "CRITERIAJSON"), null, QueryConstants.EQUAL));
        if ("Requester".equals(userType))
            withoutcriteria = withoutcriteria.and(new Criteria(Column.getColumn("CHANNEL", "TYPE"), "org", QueryConstants.EQUAL));
        withoutcriteria = withoutcriteria.and(new Criteria(Column.getColumn("CHANNEL", "STATUS"), getChannelStatusId("Running"), QueryConstants.EQUAL));
        cri=cri.or(withoutcriteria);
        sql.setCriteria(cri);
        DerivedColumn channelIds = new DerivedColumn("ID",sql);
        return channelIds;
    }

    /**
     * Lists up to 25 users who may still be added to a channel, each tagged "online" or "offline".
     * The search combines the channel criteria, an optional name-contains filter, a login-exists
     * filter and the exclusion of current members. It then calls the user list API for org
     * channels or the technician list API for team channels. Any other type returns an empty
     * array.
     */
    public JSONArray getMembersToAddForChannel(Long channelId, String search_tag) throws Exception
    {
        JSONArray usersJson = new JSONArray();
        String channelType = getChannelType(channelId);
        JSONArray channel_criteria = new JSONArray();
        // Each `getChannelCriteria` call parses a fresh array, so appending filters below does not
        // alter the cached criteria text.
        if (getChannelCriteria(channelId) != null)
            channel_criteria = getChannelCriteria(channelId);
        if (search_tag != null && !search_tag.isEmpty())
        {
            JSONObject username_crit = new JSONObject();
            username_crit.put("field", "name");
            username_crit.put("value", search_tag);
            username_crit.put("condition", "contains");
            username_crit.put("logical_operator", "and");
            channel_criteria.put(username_crit);
        }
        JSONObject userlogin_crit = new JSONObject();
        userlogin_crit.put("field", "login_name");
        userlogin_crit.put("value", JSONObject.NULL);
        userlogin_crit.put("condition", "is not");
        userlogin_crit.put("logical_operator", "and");
        channel_criteria.put(userlogin_crit);
        JSONObject existing_users = new JSONObject();
        existing_users.put("field", "id");
        // Current members come from the cached lists, so ids added to the database but not yet in
        // the cache are not excluded.
        existing_users.put("values", getChanneluserslist(channelId));
        existing_users.put("condition", "is not");
        existing_users.put("logical_operator", "and");
        channel_criteria.put(existing_users);
        String reqPath = "/users";
        String userEntityResultName = "users";
        // An MSP subclass may restrict a channel to accounts; the list then comes from the
        // channel's own get_users endpoint, and the result array is read under that name.
        if(ServiceDeskUtil.isMSPLicense() && isAccountRestricted(channelId))
        {
            reqPath = "/channels/"+channelId+"/get_users";
            userEntityResultName = "get_users";
        }
        JSONObject listInfo = new JSONObject();
        listInfo.put("row_count", 25);
        listInfo.put("search_criteria", channel_criteria);
        APIResult apiResult = null;
        if ("org".equals(channelType))
        {
            apiResult = SDPAPIUtil.invokeListAPICall("user", listInfo, reqPath, null, Boolean.valueOf(true), Boolean.valueOf(false)).result;
            usersJson = apiResult.er.getResultJSON(EntityOperation.GET).getJSONArray(userEntityResultName);
        }
        else if ("team".equals(channelType))
        {
            apiResult = SDPAPIUtil.invokeListAPICall("technician", listInfo, "/technicians", null, Boolean.valueOf(true), Boolean.valueOf(false)).result;
            usersJson = apiResult.er.getResultJSON(EntityOperation.GET).getJSONArray("technicians");
        }
        int users_len = usersJson.length();
        for (int i = 0; i < users_len; i++)
        {
            NotificationUtil notifUtil = NotificationUtil.getInstance();
            JSONObject userObj = usersJson.getJSONObject(i);
            // Presence is read per user through `NotificationUtil`; this adds a status field to
            // each returned user object.
            String status = "offline";
            String userId = userObj.getString("id");
            if (notifUtil.isUserLoggedIn(userId))
                status = "online";
            userObj.put("status", status);
        }
        return usersJson;
    }

    /**
     * Returns channels the user can join through criteria: public, Running channels that have
     * criteria (for requesters, only type org) whose rule the user satisfies, together with any
     * such channel the user created. The user's JSON is built once and reused for every channel's
     * rule.
     */
    public ArrayList getWithCriteriaChannelsList(Long userId, String userType) throws Exception
    {
        ArrayList criteriaChannels = new ArrayList();
        SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("CHANNEL"));
        sql.addSelectColumn(Column.getColumn("CHANNEL", "ID"));
        sql.addSelectColumn(Column.getColumn("CHANNEL", "ISPUBLIC"));
        sql.addSelectColumn(Column.getColumn("CHANNEL", "STATUS"));
        sql.addSelectColumn(Column.getColumn("CHANNEL", "CRITERIAJSON"));
        sql.addSelectColumn(Column.getColumn("CHANNEL", "TYPE"));
        Criteria cri = new Criteria(Column.getColumn("CHANNEL", "ISPUBLIC"), Boolean.TRUE, QueryConstants.EQUAL);
        cri = cri.and(new Criteria(Column.getColumn("CHANNEL", "STATUS"), getChannelStatusId("Running"), QueryConstants.EQUAL));
        cri = cri.and(new Criteria(Column.getColumn("CHANNEL", "CRITERIAJSON"), null, QueryConstants.NOT_EQUAL));
        if ("Requester".equals(userType))
        {
            cri = cri.and(new Criteria(Column.getColumn("CHANNEL", "TYPE"), "org", QueryConstants.EQUAL));
        }
        sql.setCriteria(cri);
        DataObject DO = ResourcesUtil.getInstance().get(sql);
        Iterator itr = DO.getRows("CHANNEL");
        Row row = null;
        EntityBeanObject obj = EntityBeanUtil.getTempObject("user", userId);
        JSONObject obs = (JSONObject) obj.clone();
        Long deptID = UserAdminUtil.getInstance().getUserDepartment(userId);
        String jobtitle = sdUtil.getUserJobTitle(userId);
        Long siteid = sdUtil.getUserSite(userId);
        ArrayList support_groups = sdUtil.getGroupsForTechnician(userId);
        int len = support_groups.size();
        if (len > 0)
        {
            JSONArray temp = new JSONArray();
            for(int i=0;i<len;i++)
            {
                JSONObject group = new JSONObject();
                group.put("id",support_groups.get(i));
                temp.put(group);
            }
            obs.put("support_group", temp);
        }
        // Here the site goes under the flat key "department.site", and it is added even when the
        // user has no department. `isChannelCriteriaSatisfied` nests it inside department instead,
        // so the same rule may see different input from the two methods.
        if (siteid.longValue() != -1L)
        {
            JSONObject temp = new JSONObject();
            temp.put("id", siteid);
            obs.put("department.site", temp);
        }
        // A null or empty job title adds no jobtitle key.
        if (jobtitle != null && !jobtitle.isEmpty())
            obs.put("jobtitle", jobtitle);
        if (deptID != null)
        {
            JSONObject temp = new JSONObject();
            temp.put("id", deptID);
            obs.put("department", temp);
        }
        EntityDOHolder holder = new EntityDOHolder(Entity.getByName("user"), null, obs);
        while (itr.hasNext())
        {
            row = (Row) itr.next();
            Long channelId = row.getLong("ID");
            // Creators are included even when they fail their own channel's rule. Both checks load
            // the channel into the cache if it is not already there.
            if ((compareChannelCriteriawithHolder(holder, channelId)) || (userId.equals(getChannelCreatedUser(channelId))))
            {
                criteriaChannels.add(channelId);
            }
        }
        return criteriaChannels;
    }

    /**
     * Parses the channel's cached criteria and evaluates them against the prebuilt user holder.
     */
    private Boolean compareChannelCriteriawithHolder(EntityDOHolder holder, Long channelId) throws Exception
    {
        JSONArray searchCriteria = getChannelCriteria(channelId);
        Rule rule = RuleParser.getRule(searchCriteria);
        return (rule.eval(holder));
    }

    /**
     * Returns a newly parsed array on each call, so callers may append to it freely. Null when the
     * channel cannot be loaded or has no criteria.
     */
    public JSONArray getChannelCriteria(Long channelId)
    {
        JSONArray criteria = null;
        if (isChannelExists(channelId))
        {
            HashMap channelMap = activeChannels.get(channelId);
            if (channelMap.get("criteria") != null)
                criteria = new JSONArray((String) channelMap.get("criteria"));
        }
        return criteria;
    }

    /**
     * True when `getLoginNameFor` returns any non-null name.
     */
    public Boolean isLoginExistsForUser(Long userId)
    {
        Boolean loginExists = Boolean.FALSE;
        String loginName = sdUtil.getLoginNameFor(userId);
        if (loginName != null)
        {
            loginExists = Boolean.TRUE;
        }
        return loginExists;
    }

    /**
     * Runs `removeUserFromParticipatedChannels` in each helpdesk by loading that helpdesk into the
     * thread-local context. The finally block restores the caller's helpdesk even on failure. An
     * exception stops the loop at that helpdesk, is logged and is not rethrown, so later helpdesks
     * are skipped.
     */
    public void removeUserFromParticipatedChannelsInAllPortals(Long userId, String from) throws Exception
    {
        Long currentHelpdeskId = MDHThreadLocal.getHelpdesk();
        try
        {
            Map helpdesks = MDHSettings.getInstance().getHelpdeskDetails();
            Iterator it = helpdesks.keySet().iterator();
            while (it.hasNext())
            {
                Long helpdeskId = (Long) it.next();
                MDHThreadLocal.loadHelpdeskDetails(helpdeskId);
                removeUserFromParticipatedChannels(userId, from);
            }
        }
        catch (Exception e)
        {
            LOGGER.log(Level.SEVERE, "Error while deleting user from fluid_group_chat chats from all portals", e);
        }
        finally
        {
            MDHThreadLocal.loadHelpdeskDetails(currentHelpdeskId);
        }
    }

    /**
     * Finds every channel chat in which the user is an active participant but not the starter,
     * then decides per channel whether to remove them, based on `from`. For "user_update", removal
     * happens only if the channel has criteria the user no longer meets. For "tech_conversion", it
     * always happens for team channels, and for org channels only when criteria exist and fail.
     * For "user_delete", it always happens. Any other value removes no one.
     */
    public void removeUserFromParticipatedChannels(Long userId, String from) throws Exception
    {
        SelectQuery selectQuery = new SelectQueryImpl(new Table("Chat"));
        Join chatUsersJoin = new Join("Chat", "ChatUsers", new String[]
        {
            "ID"
        }, new String[]
        {
            "CHATID"
        }, 1);
        Join channelsJoin = new Join("Chat", "CHANNEL", new String[]
        {
            "CHAT_ENTITYID"
        }, new String[]
        {
            "ID"
        }, 1);
        selectQuery.addJoin(chatUsersJoin);
        selectQuery.addJoin(channelsJoin);
        Criteria crit = new Criteria(Column.getColumn("ChatUsers", "STATUS"), "active", 2);
        crit = crit.and(new Criteria(Column.getColumn("ChatUsers", "USERID"), userId, QueryConstants.EQUAL));
        // Chats the user started are skipped here; `handleUserChannels` first puts the user's own
        // channels into read-only mode instead.
        crit = crit.and(new Criteria(Column.getColumn("Chat", "SENDERID"), userId, QueryConstants.NOT_EQUAL));
        Criteria chatTypeCrit = new Criteria(Column.getColumn("Chat", "CHAT_ENTITY"), ChatUtil.getInstance().getChatEntityNumber("channel"), QueryConstants.EQUAL);
        crit = crit.and(chatTypeCrit);
        selectQuery.setCriteria(crit);
        selectQuery.addSelectColumn(new Column("Chat", "ID"));
        selectQuery.addSelectColumn(new Column("Chat", "CHAT_ENTITYID"));
        selectQuery.addSelectColumn(new Column("CHANNEL", "ID"));
        selectQuery.addSelectColumn(new Column("CHANNEL", "TYPE"));
        DataObject chatObj = DataAccessUtil.getInstance().get(selectQuery);
        if (!chatObj.isEmpty())
        {
            Iterator iter = chatObj.getRows("Chat");
            while (iter.hasNext())
            {
                Row chatRow = (Row) iter.next();
                Long chatId = (Long) chatRow.get("ID");
                Long channelId = (Long) chatRow.get("CHAT_ENTITYID");
                Criteria channelCrit = new Criteria(Column.getColumn("CHANNEL", "ID"), channelId, QueryConstants.EQUAL);
                // The channel row comes from the same joined result, so its type is read without
                // another query.
                Row chanelRow = chatObj.getRow("CHANNEL", channelCrit);
                String channelType = chanelRow.getString("TYPE");
                JSONArray criteria = getChannelCriteria(channelId);
                boolean canRemovefromChannel = false;
                if ("user_update".equals(from))
                {
                    canRemovefromChannel = criteria != null && !isChannelCriteriaSatisfied(userId, criteria);
                }
                else if ("tech_conversion".equals(from))
                {
                    canRemovefromChannel = ("team".equals(channelType)) || (("org".equals(channelType)) && (criteria != null && !isChannelCriteriaSatisfied(userId, criteria)));
                }
                else if ("user_delete".equals(from))
                {
                    canRemovefromChannel = true;
                }
                if (canRemovefromChannel)
                {
                    JSONObject inputdata = new JSONObject();
                    JSONObject userObj = new JSONObject();
                    userObj.put("user", new JSONObject().put("id", userId));
                    inputdata.put("chat", userObj);
                    // The removal goes through the chat API's remove_member operation as the
                    // system user, sending {"chat":{"user":{"id":userId}}}.
                    APIResult result = SDPAPIUtil.invokeConvenienceOperation("chat", chatId, null, EntityOperation.UPDATE, inputdata, Long.valueOf(sdUtil.getSystemUser().longValue()), "remove_member", null, Boolean.valueOf(true), Boolean.valueOf(false), Boolean.valueOf(false), Boolean.valueOf(false), null, Boolean.valueOf(false)).result;
                }
            }
        }
    }

    /**
     * Only "change_as_user" is handled; any other action does nothing. The user's own channels are
     * set to read-only first, then they are removed from other channels as a technician-conversion
     * case.
     */
    public void handleUserChannels(String action, Long userId, EntityBeanObject oldObject, EntityBeanObject newObject) throws Exception
    {
        if ("change_as_user".equals(action))
        {
            changeUsercreatedChannelsToROStatus(userId);
            removeUserFromParticipatedChannels(userId, "tech_conversion");
        }
    }

    /**
     * Rechecks the channels of technicians dropped from a group. Ids in the old table that are
     * missing from the new one and have a login are run through the "user_update" rule. For
     * example, old {5, 6} and new {6}, with user 5 having a login, rechecks only user 5. Errors
     * are logged at warning level, without the exception, and swallowed.
     */
    public void checkUserParticipatedChannelsOnGroupEdit(Hashtable oldUsersTable, Hashtable newUsersTable) throws Exception
    {
        try
        {
            ArrayList<Long> delUserList = new ArrayList<Long>();
            int old_users_size = oldUsersTable.size();
            LinkedHashMap loginExistsUsersMap = sdUtil.getLoginExistsTechnicians();
            if (old_users_size > 0)
            {
                Set<Long> delTechIds = oldUsersTable.keySet();
                for (Long old_userId : delTechIds)
                {
                    // The new table and the login map are matched by key, so both must be keyed by
                    // the same `Long` user ids as the old table.
                    if (!newUsersTable.containsKey(old_userId) && loginExistsUsersMap.containsKey(old_userId))
                    {
                        delUserList.add(old_userId);
                    }
                }
            }
            for (Long userId : delUserList)
            {
                removeUserFromParticipatedChannels(userId, "user_update");
            }
        }
        catch (Exception e)
        {
            LOGGER.log(Level.WARNING, "Exception Occured while checking the channels of group removed users.");
        }
    }

    /**
     * Sets every channel the user created, except Trashed ones, to ReadOnly; channels already
     * read-only match too and are set again. For each channel, the cached status is patched and a
     * "ro_mode" notice is sent to its chat inside the loop. All rows are then saved by one update
     * call at the end.
     */
    public void changeUsercreatedChannelsToROStatus(Long userId) throws Exception
    {
        SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("CHANNEL"));
        Criteria crit = new Criteria(Column.getColumn("CHANNEL", "STATUS"), getChannelStatusId("Trashed"), QueryConstants.NOT_EQUAL);
        crit = crit.and(Column.getColumn("CHANNEL", "CREATED_BY"), userId, QueryConstants.EQUAL);
        sql.setCriteria(crit);
        sql.addSelectColumn(new Column("CHANNEL", "ID"));
        sql.addSelectColumn(new Column("CHANNEL", "STATUS"));
        DataObject channelObj = DataAccessUtil.getInstance().get(sql);
        if (!channelObj.isEmpty())
        {
            Iterator iter = channelObj.getRows("CHANNEL");
            while (iter.hasNext())
            {
                Row channelRow = (Row) iter.next();
                channelRow.set("STATUS", getChannelStatusId("ReadOnly"));
                channelObj.updateRow(channelRow);
                JSONObject statusObj = new JSONObject();
                statusObj.put("id", getChannelStatusId("ReadOnly"));
                JSONObject cacheUpdateJson = new JSONObject();
                cacheUpdateJson.put("change_status", statusObj);
                Long channelId = channelRow.getLong("ID");
                updateChannelCache(channelId, cacheUpdateJson, "change_status");
                ChatUtil chatUtil = ChatUtil.getInstance();
                chatUtil.intimateChannelStatus("ro_mode", userId, chatUtil.getChatIdForChannel(channelId), new JSONObject());
            }
        }
        // Called even when no channel matched.
        DataAccessUtil.getInstance().update(channelObj);
    }

    /**
     * Reverse of `changeUsercreatedChannelsToROStatus`, limited to channels in ReadOnly: each
     * becomes Running, its cache is patched, a "restored" notice goes to its chat, and one update
     * call saves all rows.
     */
    public void updateROChannelsToActive(Long userId) throws Exception
    {
        SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("CHANNEL"));
        Criteria crit = new Criteria(Column.getColumn("CHANNEL", "STATUS"), getChannelStatusId("ReadOnly"), QueryConstants.EQUAL);
        crit = crit.and(Column.getColumn("CHANNEL", "CREATED_BY"), userId, QueryConstants.EQUAL);
        sql.setCriteria(crit);
        sql.addSelectColumn(new Column("CHANNEL", "ID"));
        sql.addSelectColumn(new Column("CHANNEL", "STATUS"));
        DataObject channelObj = DataAccessUtil.getInstance().get(sql);
        if (!channelObj.isEmpty())
        {
            Iterator iter = channelObj.getRows("CHANNEL");
            while (iter.hasNext())
            {
                Row channelRow = (Row) iter.next();
                channelRow.set("STATUS", getChannelStatusId("Running"));
                channelObj.updateRow(channelRow);
                JSONObject statusObj = new JSONObject();
                statusObj.put("id", getChannelStatusId("Running"));
                JSONObject cacheUpdateJson = new JSONObject();
                cacheUpdateJson.put("change_status", statusObj);
                Long channelId = channelRow.getLong("ID");
                updateChannelCache(channelId, cacheUpdateJson, "change_status");
                ChatUtil chatUtil = ChatUtil.getInstance();
                chatUtil.intimateChannelStatus("restored", userId, chatUtil.getChatIdForChannel(channelId), new JSONObject());
            }
        }
        DataAccessUtil.getInstance().update(channelObj);
    }

    /**
     * Runs `changeUsercreatedChannelsToROStatus` for each helpdesk, with the same context
     * switching, restoring and stop-on-first-error behaviour as
     * `removeUserFromParticipatedChannelsInAllPortals`.
     */
    public void changeUsercreatedChannelsToROStatusInAllPortals(Long userId) throws Exception
    {
        Long currentHelpdeskId = MDHThreadLocal.getHelpdesk();
        try
        {
            Map helpdesks = MDHSettings.getInstance().getHelpdeskDetails();
            Iterator it = helpdesks.keySet().iterator();
            while (it.hasNext())
            {
                Long helpdeskId = (Long) it.next();
                MDHThreadLocal.loadHelpdeskDetails(helpdeskId);
                changeUsercreatedChannelsToROStatus(userId);
            }
        }
        catch (Exception e)
        {
            LOGGER.log(Level.SEVERE, "Error while deleting user from fluid_group_chat chats from all portals", e);
        }
        finally
        {
            MDHThreadLocal.loadHelpdeskDetails(currentHelpdeskId);
        }
    }

    /**
     * After a user merge, reloads the chat cache for every chat in which the user is active, and
     * also the channel cache when the chat belongs to a channel. `reloadChannelCache` rebuilds
     * only channels already cached. Errors are logged and swallowed.
     */
    public void reloadChatCacheOnUsermerge(Long userId)
    {
        try
        {
            ChatUtil chatUtil = ChatUtil.getInstance();
            SelectQuery selectQuery = new SelectQueryImpl(new Table("Chat"));
            Join chatUsersJoin = new Join("Chat", "ChatUsers", new String[]
            {
                "ID"
            }, new String[]
            {
                "CHATID"
            }, 1);
            Join channelsJoin = new Join("Chat", "CHANNEL", new String[]
            {
                "CHAT_ENTITYID"
            }, new String[]
            {
                "ID"
            }, 1);
            selectQuery.addJoin(chatUsersJoin);
            selectQuery.addJoin(channelsJoin);
            Criteria crit = new Criteria(Column.getColumn("ChatUsers", "STATUS"), "active", 2);
            crit = crit.and(new Criteria(Column.getColumn("ChatUsers", "USERID"), userId, QueryConstants.EQUAL));
            selectQuery.setCriteria(crit);
            selectQuery.addSelectColumn(new Column("Chat", "ID"));
            selectQuery.addSelectColumn(new Column("Chat", "CHAT_ENTITY"));
            selectQuery.addSelectColumn(new Column("Chat", "CHAT_ENTITYID"));
            selectQuery.addSelectColumn(new Column("CHANNEL", "ID"));
            DataObject chatObj = DataAccessUtil.getInstance().get(selectQuery);
            if (!chatObj.isEmpty())
            {
                Iterator iter = chatObj.getRows("Chat");
                while (iter.hasNext())
                {
                    Row chatRow = (Row) iter.next();
                    Long chatId = (Long) chatRow.get("ID");
                    // `CHAT_ENTITY` is read as an `Integer` and compared with the channel entity
                    // number to spot channel chats.
                    int chatEntity = (Integer) chatRow.get("CHAT_ENTITY");
                    chatUtil.reloadChatCache(chatId);
                    if (chatUtil.getChatEntityNumber("channel").intValue() == chatEntity)
                    {
                        // Gets the `CHANNEL` row joined to this chat row from the same result.
                        Row chanelRow = chatObj.getRow("CHANNEL", chatRow);
                        Long channelId = (Long) chanelRow.get("ID");
                        reloadChannelCache(channelId);
                    }
                }
            }
        }
        catch (Exception e)
        {
            LOGGER.log(Level.SEVERE, "Error while reloading cache after user merge", e);
        }
    }

    /**
     * Inserts all users in one add call, each with the Member role. The array elements must be
     * `Long`, because each is cast directly, and null ids are skipped. Unlike
     * `addMemberToChannel`, no eligibility check is made, and the cache is not updated.
     */
    public void addBulkMembersToChannel(Long channelId, JSONArray users) throws Exception
    {
        DataObject chatObj = DataAccessUtil.getInstance().constructDataObject();
        Iterator iter = users.iterator();
        while(iter.hasNext())
        {
            Long userId =(Long)iter.next();
            if (channelId != null && userId != null)
            {
                Row channelUserRow = new Row("CHANNEL_USERS");
                channelUserRow.set("USER_ID", userId);
                channelUserRow.set("ROLE_ID", getChannelUserRoleId("Member"));
                channelUserRow.set("CHANNEL_ID", channelId);
                chatObj.addRow(channelUserRow);
            }
        }
        DataAccessUtil.getInstance().add(chatObj);
    }
    /**
     * Saves a status change given by name, together with the update time and the updating user.
     * The archive note is written only when the new status is "Archived". A channel id with no row
     * returns without doing anything, and the cached map is not touched here.
     */
    public void updateChannelStatus(Long channelId, String status, Long userId, String archiveNote) throws Exception
    {
        long currentTime = new Long(System.currentTimeMillis());
        SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("CHANNEL"));
        sql.addSelectColumn(Column.getColumn("CHANNEL", "ID"));
        sql.addSelectColumn(Column.getColumn("CHANNEL", "STATUS"));
        sql.addSelectColumn(Column.getColumn("CHANNEL", "UPDATED_BY"));
        sql.addSelectColumn(Column.getColumn("CHANNEL", "ARCHIVE_NOTE"));
        sql.addSelectColumn(Column.getColumn("CHANNEL", "UPDATED_TIME"));
        Criteria crit = new Criteria(new Column("CHANNEL", "ID"), channelId, QueryConstants.EQUAL);
        sql.setCriteria(crit);
        DataObject channelDo = DataAccessUtil.getInstance().get(sql);
        if (channelDo.isEmpty())
        {
            return;
        }
        Row row = channelDo.getRow("CHANNEL");
        // An unknown status name gives a null id, which is stored as is.
        row.set("STATUS", getChannelStatusId(status));
        row.set("UPDATED_TIME", currentTime);
        row.set("UPDATED_BY", userId);
        if ("Archived".equals(status))
        {
            row.set("ARCHIVE_NOTE", archiveNote);
        }
        channelDo.updateRow(row);
        DataAccessUtil.getInstance().update(channelDo);
    }
    
    /**
     * Running channels always allow permalink info; Archived ones allow it only when the current
     * user from `sdUtil` is a cached member; any other status, or a channel that cannot be loaded,
     * returns false.
     */
    public boolean isPermaLinkInfoAllowed(Long channelId)
    {
        String channelStatus = getChannelStatus(channelId);
        Long userId = sdUtil.getUserId();
        Boolean allow = "Running".equals(channelStatus);
        if("Archived".equals(channelStatus)&& isActiveChannelUser(channelId, userId))
        {
            allow = true;
        }
        return allow;
    }

    /**
     * Does nothing in this class and returns the criteria unchanged.
     */
    public Criteria modifyUserCriteriaForChannel(Criteria criteria, Long channelId, Column userIdColumn)
    {
        //Meant to Override
        return criteria;
    }
    
    /**
     * Always false in this class; when true under an MSP license, `getMembersToAddForChannel`
     * lists users through the channel-specific endpoint.
     */
    protected boolean isAccountRestricted(Long channelId)
    {
        return false;
    }

    /**
     * Always false in this class and not called in this file.
     */
    public boolean isAccountRestricted(String channelType, boolean allAccounts)
    {
        return false;
    }
}
