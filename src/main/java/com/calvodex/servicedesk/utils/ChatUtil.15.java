package com.calvodex.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.iam.xss.IAMEncoder;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.servicedesk.notification.realtimenotification.websocket.Message;
import com.calvodex.servicedesk.notification.realtimenotification.websocket.NotificationServlet;
import com.calvodex.servicedesk.notification.realtimenotification.websocket.NotificationUtil;
import com.calvodex.servicedesk.sdpapi.v2.form.SDPAPIForm;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

public class ChatUtil {

    private NotificationUtil notifUtil = null;
    private ResourcesUtil resutil = null;
    private ChannelUtil channelutil = null;
    private ServiceDeskUtil sdUtil = null;
    private TechnicianAvailabilityUtil techUtil = null;
    private static Logger logger = Logger.getLogger(ChatUtil.class.getName());
    /**
     * Keyed by chat id; each value holds cached details of that chat, such as "chat_groupid".
     */
    private Map<Long, HashMap> activeChats;

    public String generateProfilelink(Long userId, Long sessionUser) throws Exception {
        SDResourceBundle bnd = new SDResourceBundle(sessionUser);
        String URL = null;
        String userName = null;
        // A user viewing their own action sees the localized "you" text instead of a name or link.
        if (sessionUser.equals(userId)) {
            userName = bnd.getString("sdp.common.you");
            return userName;
        }
        else {
            userName = ServiceDeskUtil.getInstance().getUserName(userId);
            // Requesters and the system user get the plain encoded name without the user-details
            // popup link.
            if ("Requester".equals(sdUtil.getUserType(sessionUser)) || sdUtil.getSystemUser().equals(userId)) {
                URL = IAMEncoder.encodeHTML(userName);
            } else {
                // The name is HTML-encoded inside the link, so it is rendered as text and not as
                // markup.
                URL = "<a onclick=\"NewWindow(&quot;/setup/UsersPopup.jsp?isUser=true&amp;viewType=mydetails&amp;userId=" + userId + "&quot;, &quot;showuserdetails&quot;, &quot;450&quot;, &quot;500&quot;, &quot;yes&quot;, &quot;center&quot;);\" href=\"javascript:void(0)\"><span class=\"text-link\">" + IAMEncoder.encodeHTML(userName) + "</span></a>";
            }
        }
        return URL;
    }

    public String getActionMessage(Long sessionUser, JSONObject actionObj) throws Exception {
        SDResourceBundle bnd = new SDResourceBundle(sessionUser);
        Long actionBy = actionObj.getJSONObject("action_by").getLong("id");
        String actionInfo = actionObj.getString("action_info");
        JSONArray arr = new JSONArray(actionInfo);
        Long operationId = actionObj.getJSONObject("operation").getLong("id");
        String operationName = getChatOperationName(operationId);
        String byParam = null;
        String actionMessage = null;
        byParam = generateProfilelink(actionBy, sessionUser);
        // Only single-element action arrays produce a message. Any other length, or an element
        // with none of the keys below, returns null.
        if (arr.length() == 1) // Consider the action array has only one element.
        {
            JSONObject action = arr.getJSONObject(0);
            if(action.has("chat"))
            {
                // Chat-level actions need only the actor as a bundle argument.
                actionMessage = bnd.getString(operationName, new Object[] {byParam});
            }
            else if (action.has("title"))
            {
                actionMessage = bnd.getString(operationName, new Object[] {byParam, IAMEncoder.encodeHTML(action.getString("title"))});

            }
            else if (action.has("newuser"))
            {
                Long user1 = action.getLong("newuser");
                String param2 = null;
                param2 = generateProfilelink(user1, sessionUser);
                actionMessage = bnd.getString(operationName, new Object[] {param2});
            }
            else if(action.has("addeduser"))
            {
                Long user1 = action.getLong("addeduser");
                String param2 = null;
                param2 = generateProfilelink(user1, sessionUser);
                actionMessage = bnd.getString(operationName, new Object[] {byParam, param2});
            }
            else if(action.has("removeduser"))
            {
                Long user1 = action.getLong("removeduser");
                String param2 = null;
                param2 = generateProfilelink(user1, sessionUser);
                actionMessage = bnd.getString(operationName, new Object[] {byParam, param2});
            }
            else if(action.has("addedusers")) // actioninfo holds an array of user ids under "addedusers"
            {
                // The ids are collected first so that all users are read in one query before any
                // links are built.
                JSONArray users = action.getJSONArray("addedusers");
                ArrayList usersList = new ArrayList<>();
                int len = users.length();
                String param2 = ""; // the string param2 to store all the added members
                for(int i=0;i<len;i++)
                {
                    usersList.add(users.getLong(i));
                }
                DataObject usersDo = getUsersDoForActionMessage(usersList); // fetch all users at once so each profile link needs no separate DB call
                ArrayList usersListWithProfileLink = new ArrayList<>();
                for(int index=0;index<len;index++)
                {
                    usersListWithProfileLink.add(generateProfilelinkFromUserDo(users.getLong(index), sessionUser, usersDo)); // using the function to get profile link of a user from usersDo to avoid multiple DB calls
                }
                String usersString = usersListWithProfileLink.toString();
                // ArrayList.toString gives "[a, b]"; cutting the first and last characters leaves
                // "a, b". An empty list gives "[]", which becomes "".
                param2 = usersString.substring(1,usersString.length()-1);
                actionMessage = bnd.getString(operationName, new Object[] {byParam, param2});
            }
        }
        return actionMessage;
    }

    public void intimateNewChatAction(String type, Long from_userId, Long chatId, JSONArray actioninfo)throws Exception{
        // Notifications go out only for chats held in activeChats. Actions on other chats are
        // silently ignored.
        if(activeChats.containsKey(chatId)){
            Long channelId = getChatEntityId(chatId);
            ArrayList chatUsers = new ArrayList();
            chatUsers = ChannelUtil.getInstance().getChanneluserslist(channelId);
            try {
                    // Cloning and then clearing gives an empty list of the same type, which is
                    // filled with the user ids as strings.
                    ArrayList chatUsersClone = (ArrayList) chatUsers.clone();
                    chatUsersClone.clear();
                    String s;
                    int users_len = chatUsers.size();

                    for(int i=0; i< users_len ; i++) {
                        Long l = (Long) chatUsers.get(i); // get element
                        s = l + ""; // Convert to String
                        chatUsersClone.add(s); // add to new list
                    }
                    JSONObject userObj = new JSONObject();
                    JSONObject byUserObj = new JSONObject();
                    byUserObj.put("id",from_userId);
                    byUserObj.put("name",sdUtil.getUserName(from_userId));
                    JSONArray paramArray = new JSONArray();
                    userObj.put("by_user", byUserObj);
                    userObj.put("action_info", actioninfo);
                    Message mesg = new Message(userObj.toString(), 5000l, from_userId.toString(), "chat", type, chatId.toString());
                    NotificationServlet.sendUserMessage(chatUsersClone, mesg);
            }
            catch(Exception e){
                e.printStackTrace();
            }
        }
    }

    public JSONObject performChatOperation(String action, JSONObject inputObj, Long userId, Long chatId, SDPAPIForm apiForm) throws Exception {
        JSONObject returnObj = new JSONObject();
        // The result stays "error" unless a transfer completes. Any action other than "transfer"
        // returns "error" with a null operation_message.
        String result = "error";
        String operationMesg = null;
        if ("transfer".equals(action)) {
            String chat_status = getChatStatus(chatId);
            // Transfers are allowed only for running chats that are neither technician-only nor
            // tech_req_chat.
            if ("Running".equals(chat_status)&&!isChatForTechnicians(chatId)&&!"tech_req_chat".equals(getChatEntityType(chatId))) { // if chat is running
                Message msg = notifUtil.getChatMemoryMessage(chatId.toString(), "new_transfer_chat");
                // A pending "new_transfer_chat" memory message blocks a second transfer of the
                // same chat until it is cleared.
                if (msg != null) // if a transfer message is already pending
                {
                    operationMesg = "api.chat.tranfer.chat.warning.message";
                } else {
                    if (checkIsUserPermitted(chatId, userId, action)) {
                        long toUserId = inputObj.getLong("technician");
                        if (isChatEnabledForTheUser(toUserId)) {
                            // The target must be a technician who is logged in and marked online;
                            // otherwise the chat stays where it is.
                            if ("Technician".equals(sdUtil.getUserType(Long.valueOf(toUserId))) && notifUtil.isUserLoggedIn(Long.toString(toUserId)) && techUtil.isTechnicianOnline(Long.valueOf(toUserId), "Technician")) {
                                transferChat(chatId, userId, toUserId);
                                operationMesg = "api.chat.transfer.chat.success";
                                result = "success";
                            } else {
                                operationMesg = "api.chat.user.transfer.warning.message";
                            }
                        } else {
                            operationMesg = "api.chat.user.chat.disabled.message";
                        }
                    } else {
                        operationMesg = "api.chat.operation.not.allowed";
                    }
                }
            } else {
                operationMesg = "api.chat.transfer.chat.warning";
            }
        }
        returnObj.put("result",result);
        returnObj.put("operation_message",operationMesg);
        return returnObj;
    }

    private void transferChat(Long chatId, Long fromUserId, Long toUserId) throws Exception{
        try {
            // The sender is set to "transfer_inactive" and the receiver to "transfer_idle" before
            // the receiver is told about the transfer.
            addChatUsers(chatId, fromUserId, "transfer_inactive", toUserId, "transfer_idle");
            intimateTransferChat(fromUserId, chatId,toUserId);
        }catch(Exception e){
            e.printStackTrace();
        }
        return;
    }

    private JSONArray getAllMembersForChat(Long chatId) throws Exception{
        JSONArray usersJsonArray = new JSONArray();
        SelectQueryImpl usersQuery = new SelectQueryImpl(Table.getTable("ChatUsers"));
        Column chatUsersIdCol = Column.getColumn("ChatUsers","ID");
        Column userIdCol = Column.getColumn("ChatUsers","USERID");
        // USERID is selected as distinct, so a user listed more than once in the chat should
        // appear only once.
        userIdCol.distinct();
        usersQuery.addSelectColumn(chatUsersIdCol);
        usersQuery.addSelectColumn(userIdCol);
        Criteria chatCrit = new Criteria(Column.getColumn("ChatUsers","CHATID"),chatId,0);
        usersQuery.setCriteria(chatCrit);
        // Every row becomes {id, name}. An empty chat gives an empty array.
        DataObject dataObject = resutil.get(usersQuery);
        Iterator iter = dataObject.getRows("ChatUsers");
        while(iter.hasNext()){
            Row row = (Row)iter.next();
            Long userId = row.getLong("USERID");
            JSONObject newUserObj = new JSONObject();
            newUserObj.put("id",userId);
            newUserObj.put("name",sdUtil.getUserName(userId));
            usersJsonArray.put(newUserObj);
        }
        return usersJsonArray;
    }

    public void closeRequesterChatsforTheUser (Long userId) throws Exception {
        Table chatTable = new Table("Chat");
        SelectQuery selectQuery = new SelectQueryImpl(chatTable);
        Join chatUsersJoin = new Join("Chat", "ChatUsers", new String[]{"ID"}, new String[]{"CHATID"}, 1);
        Join channelsJoin = new Join("Chat", "CHANNEL", new String[]{"CHAT_ENTITYID"},new String[]{"ID"}, 1);
        selectQuery.addJoin(chatUsersJoin);
        selectQuery.addJoin(channelsJoin);
        Criteria crit = new Criteria(Column.getColumn("ChatUsers","STATUS"),"active",2);
        crit=crit.and(new Criteria(Column.getColumn("ChatUsers","USERID"),userId,0));
        // Only ongoing chats in which this user is still an active participant are picked up.
        crit=crit.and(new Criteria(Column.getColumn("Chat","STATUS"),getChatStatusID("ongoing"),0));
        long[] requesterChats = {getChatEntityNumber("requester_chat"), getChatEntityNumber("tech_req_chat"), getChatEntityNumber("channel")};
        // Only requester chats, technician-requester chats and channels are considered. Other chat
        // types are left open.
        Criteria chatTypeCrit = new Criteria(Column.getColumn("Chat","CHAT_ENTITY"),requesterChats,8);
        crit = crit.and(chatTypeCrit);
        selectQuery.setCriteria(crit);
        selectQuery.addSelectColumn(new Column("Chat","ID"));
        selectQuery.addSelectColumn(new Column("Chat","CHAT_ENTITY"));
        selectQuery.addSelectColumn(new Column("Chat","CHAT_ENTITYID"));
        selectQuery.addSelectColumn(new Column("CHANNEL","ID"));
        selectQuery.addSelectColumn(new Column("CHANNEL","TYPE"));
        DataObject chatObj = DataAccessUtil.getInstance().get(selectQuery);
        if(!chatObj.isEmpty()){
            Iterator iter = chatObj.getRows("Chat");
            while(iter.hasNext()){
                Row chatRow = (Row) iter.next();
                Long chatId = (Long) chatRow.get("ID");
                Integer chatEntity = chatRow.getInt("CHAT_ENTITY");
                // Channel chats are not closed. The user is removed as a member by the system user
                // only when a matching channel row is found and its criteria exist and are no
                // longer met. Other chat types are closed on the user's behalf.
                if(getChatEntityNumber("channel").equals(chatEntity)) {
                    Long chatEntityId = chatRow.getLong("CHAT_ENTITYID");
                    Criteria channelCrit = new Criteria(Column.getColumn("CHANNEL","ID"),chatEntityId,0);
                    channelCrit = channelCrit.and(new Criteria(Column.getColumn("CHANNEL","CREATED_BY"),userId,1));
                    // The channel row is read from the joined result rather than queried again. A
                    // null here means no matching channel row, and the chat is skipped.
                    Row channelRow = chatObj.getRow("CHANNEL",channelCrit);
                    if(channelRow != null) {
                        channelutil = ChannelUtil.getInstance();
                        Long channelId = channelRow.getLong("ID");
                        JSONArray criteria = channelutil.getChannelCriteria(channelId);
                        if ((criteria != null) && (!channelutil.isChannelCriteriaSatisfied(userId, criteria))) {
                            JSONObject inputdata = new JSONObject();
                            JSONObject userObj = new JSONObject();
                            userObj.put("user",new JSONObject().put("id",userId));
                            inputdata.put("chat",userObj);
                            APIResult result = SDPAPIUtil.invokeConvenienceOperation("chat",
                                    chatId,null, EntityOperation.UPDATE,inputdata, sdUtil.getSystemUser(),
                                    "remove_member",null,
                                    true, false, false, false, null,false).result;
                        }
                    }
                } else {
                    APIResult result = SDPAPIUtil.invokeConvenienceOperation("chat",
                            chatId,"chats/"+chatId+"/close", EntityOperation.UPDATE,null, userId,
                            "close",null,
                            true, true, false, false, null,false).result;
                }
            }
        }
    }

    public void closeRequesterChatsforTheUserInAllPortals(Long userId) throws Exception {
        Long currentHelpdeskId = MDHThreadLocal.getHelpdesk();
        try {
            Map helpdesks = MDHSettings.getInstance().getHelpdeskDetails();
            Iterator it = helpdesks.keySet().iterator();
            while (it.hasNext()) {
                // Each portal's helpdesk is loaded into the thread-local before the call, so the
                // queries in closeRequesterChatsforTheUser run against that portal's data.
                MDHThreadLocal.loadHelpdeskDetails((Long) it.next());
                closeRequesterChatsforTheUser(userId);
            }
        }
        catch(Exception e){
            logger.log(Level.SEVERE, "Error while deleting user from fluid_group_chat chats from all portals", e);
        }
        finally {
            // Always put the caller's helpdesk back, even after a failure, so the thread-local
            // context is not left pointing at the last portal in the loop.
            MDHThreadLocal.loadHelpdeskDetails(currentHelpdeskId);
        }
    }

    public void intimateChannelStatus(String type, Long from_userId, Long chatId, JSONObject msgObj) throws Exception{
        try {
            ArrayList chat_users = getChatUsers(chatId);
            ArrayList clonearr = (ArrayList) chat_users.clone();
            String chat_entity = getChatEntityType(chatId);
            Message new_chat_mesg = null;
            Long channelId = getChatEntityId(chatId);
            // Recipients are passed to sendUserMessage as strings, so each user id is converted
            // first.
            int len = clonearr.toArray().length;
            ArrayList chatUsersClonse = new ArrayList();
            for (int i=0; i<len; i++){
                chatUsersClonse.add(String.valueOf(clonearr.get(i)));
            }
            msgObj.put("channel_id",channelId);
            msgObj.put("channel_type",channelutil.getChannelType(channelId));
            msgObj.put("by",sdUtil.getUserName(from_userId));
            // The portal id is looked up from the chat id, so clients can tell which portal the
            // channel belongs to.
            msgObj.put("portalid",MDHSettings.getInstance().getHelpdeskId(new Long(chatId)));
            switch (type) {
                case "archived":
                    new_chat_mesg = new Message(msgObj.toString(), 5000l, from_userId.toString(), "chat", "archived_channel", chatId.toString());
                    break;
                case "restored":
                    new_chat_mesg = new Message(msgObj.toString(), 5000l, from_userId.toString(), "chat", "restored_channel", chatId.toString());
                    break;
                case "trashed":
                    new_chat_mesg = new Message(msgObj.toString(), 5000l, from_userId.toString(), "chat", "trashed_channel", chatId.toString());
                    break;
                case "ro_mode":
                    new_chat_mesg = new Message(msgObj.toString(), 5000l, from_userId.toString(), "chat", "ro_mode", chatId.toString());
                    break;
                case "bulk_add_members":
                    new_chat_mesg = new Message(msgObj.toString(), 5000l, from_userId.toString(), "chat", "bulk_add_members", chatId.toString());
                    break;
                case "new_channel":
                    new_chat_mesg = new Message(msgObj.toString(), 5000l, from_userId.toString(), "chat", "new_channel", chatId.toString());
                    break;
                case "role_change":
                    new_chat_mesg = new Message(msgObj.toString(), 5000l, from_userId.toString(), "chat", "channel_role_change", chatId.toString());
                    break;
            }
            // These types skip the broadcast to every chat user and are handled per recipient
            // below.
            ArrayList needshandling = new ArrayList<>(Arrays.asList("role_change", "edited", "user_added"));
            if (!needshandling.contains(type)) {
                new_chat_mesg.setChatType(chat_entity);
                NotificationServlet.sendUserMessage(chatUsersClonse, new_chat_mesg);
            }
            if (needshandling.contains(type)) {
                switch (type) {
                    case "role_change":
                        new_chat_mesg.setChatType(chat_entity);
                        // A role change is sent only to the acting user, not to the whole channel.
                        ArrayList mems = new ArrayList<>(Arrays.asList(from_userId.toString()));
                        NotificationServlet.sendUserMessage(mems, new_chat_mesg);
                        break;
                    case "edited":
                        ArrayList adm = channelutil.getChannelAdmins(channelId);
                        int admlen = adm.toArray().length;
                        ArrayList admins = new ArrayList();
                        for (int i=0; i<admlen; i++){
                            admins.add(String.valueOf(adm.get(i)));
                        }
                        ArrayList mod = channelutil.getChannelModerators(channelId);
                        int modlen = mod.toArray().length;
                        ArrayList moderators = new ArrayList();
                        for (int i=0; i<modlen; i++){
                            moderators.add(String.valueOf(mod.get(i)));
                        }
                        ArrayList mem = channelutil.getChannelMembers(channelId);
                        int memlen = mem.toArray().length;
                        ArrayList members = new ArrayList();
                        for (int i=0; i<memlen; i++){
                            members.add(String.valueOf(mem.get(i)));
                        }
                        msgObj.put("id",chatId);
                        msgObj.put("channel_name",channelutil.getChannelName(channelId));
                        // Each role gets its own copy of msgObj, so one role's
                        // allowed_channelactions never ends up in another role's message.
                        JSONObject adminObj = new JSONObject(msgObj.toMap());
                        adminObj.put("allowed_channelactions",channelutil.getChannelPermissionsForRole(channelId,"Admin"));
                        JSONObject moderatorObj = new JSONObject(msgObj.toMap());
                        moderatorObj.put("allowed_channelactions",channelutil.getChannelPermissionsForRole(channelId,"Moderator"));
                        JSONObject memberObj = new JSONObject(msgObj.toMap());
                        memberObj.put("allowed_channelactions",channelutil.getChannelPermissionsForRole(channelId,"Member"));
                        // This case is reached only for "edited", so msg_type is always
                        // "edited_channel_info" here.
                        String msg_type = "edited".equals(type) ? "edited_channel_info" : "channel_role_change";
                        Message adminsmsg = new Message(adminObj.toString(), 5000l, from_userId.toString(), "chat", msg_type, chatId.toString());
                        Message modsmsg = new Message(moderatorObj.toString(), 5000l, from_userId.toString(), "chat", msg_type, chatId.toString());
                        Message memsmsg = new Message(memberObj.toString(), 5000l, from_userId.toString(), "chat", msg_type, chatId.toString());
                        adminsmsg.setChatType(chat_entity);
                        modsmsg.setChatType(chat_entity);
                        memsmsg.setChatType(chat_entity);
                        NotificationServlet.sendUserMessage(admins, adminsmsg);
                        NotificationServlet.sendUserMessage(moderators, modsmsg);
                        NotificationServlet.sendUserMessage(members, memsmsg);
                        break;
                }
            }
        }
        catch(Exception e){
            e.printStackTrace();
        }
        return;
    }

    public void reloadChatCache(Long chatId){
        if(activeChats.containsKey(chatId)){
            // Only cached chats are rebuilt. A chat that is not cached stays uncached.
            activeChats.remove(chatId);
            addChatMapInfo(chatId);
        }
    }

    public Long getChatGroupId(Long chatId)
    {
        Long chat_groupId = null;
        HashMap chatMap = activeChats.get(chatId);
        // chatId must already be in activeChats. Otherwise get returns null and this line throws.
        // A cached chat without "chat_groupid" returns null.
        if(chatMap.containsKey("chat_groupid"))
        {
            chat_groupId = (Long) chatMap.get("chat_groupid");
        }
        return chat_groupId;
    }

}
