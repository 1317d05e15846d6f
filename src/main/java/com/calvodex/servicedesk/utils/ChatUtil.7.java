package com.calvodex.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.model.table.CVTableModelImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.helpdesk.util.SDUtil;
import com.adventnet.servicedesk.query.util.SelectQueryUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.sdpod.v3api.integrations.IntegrationUtil;
import com.calvodex.servicedesk.notification.realtimenotification.websocket.Message;
import com.calvodex.servicedesk.notification.realtimenotification.websocket.NotificationServlet;
import com.calvodex.servicedesk.notification.realtimenotification.websocket.NotificationUtil;
import com.calvodex.servicedesk.sdpapi.v2.form.SDPAPIForm;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.json.JSONObject;

/**
 * Chat helpers: limiting requester chats, clearing unpicked and idle-transfer chats, and pushing
 * new, transfer and accept notices to technicians and requesters.
 */
public class ChatUtil {

    /**
     * Both helpers start as null and must be assigned before any method that uses them runs.
     */
    private NotificationUtil notifUtil = null;
    private ServiceDeskUtil sdUtil = null;
    private static Logger logger = Logger.getLogger(ChatUtil.class.getName());

    /**
     * Counts the requester's New or Running chats for the named service, first in memory and then
     * in the Chat table, against the allowed maximum.
     */
    public boolean isRequesterAllowedToInitChat(Long userId, String serviceName) throws Exception {
        try{
            int max_count = getAllowedMaxChatsForRequester();
            int count = 0;
            Object[] memoryChats = getMemoryChats();
            for (Object c : memoryChats) {
                Long chatId = (Long) c;
                if (!isChatForTechnicians(chatId)) {
                    String chatStatus = getChatStatus(chatId);
                    String chatServiceName = null;
                    HashMap serviceChatMap = getServiceChatMap(chatId);
                    if(serviceChatMap != null){
                        chatServiceName = (String) serviceChatMap.get("serviceName");
                    }
                    if (("Running".equals(chatStatus) || "New".equals(chatStatus)) && (serviceName != null && serviceName.equals(chatServiceName))) {
                        String chat_requesterId = getChatRequesterID(chatId);
                        if(chat_requesterId != null && chat_requesterId.equals(userId.toString())){//counting open chats started by this requester
                            count++;
                        }
                        // Checked inside the status and service match, so the loop returns false
                        // as soon as the in-memory count reaches the limit.
                        if (max_count == count) {
                            return false;
                        }
                    }
                }
            }
            // The stored count replaces the in-memory count rather than adding to it. The
            // requester is allowed only while this count stays below max_count.
            count = getRequesterChatsCount(userId,IntegrationUtil.getInstance().getServiceID(serviceName));
            if (count < max_count) {
                return true;
            }
            return false;
        }
        catch(Exception e)
        {
            // Any failure while counting falls through to the return below, which allows the chat.
            e.printStackTrace();
        }
        return true;
    }

    private int getRequesterChatsCount(Long userId,Long serviceID) throws Exception {

        int size = 0;
        try {
            SelectQueryImpl sqlImpl = new SelectQueryImpl(new Table("Chat"));
            // Comparator 0 is an equality match. The two status criteria are joined by or before
            // the sender, entity and optional service conditions are added with and.
            Criteria chatCrit = new Criteria(Column.getColumn("Chat", "STATUS"), getChatStatusID("ongoing"), 0);
            chatCrit = chatCrit.or(new Criteria(Column.getColumn("Chat", "STATUS"), getChatStatusID("unpicked"), 0));
            chatCrit = chatCrit.and(new Criteria(Column.getColumn("Chat", "SENDERID"), userId, 0));
            chatCrit = chatCrit.and(new Criteria(Column.getColumn("Chat", "CHAT_ENTITY"), getChatEntityNumber("requester_chat"), 0));
            // With no service id, open chats across all services are counted.
            if(serviceID != null)
            {
                chatCrit = chatCrit.and(new Criteria(Column.getColumn("Chat", "SERVICEID"), serviceID, 0));
            }
            Column c = Column.getColumn("Chat", "STATUS").count();
            // The count column is renamed so that the single result sits at row 0, column 0 as an
            // Integer.
            c.setColumnName("STATUS");
            sqlImpl.setCriteria(chatCrit);
            sqlImpl.addSelectColumn(c);
            CVTableModelImpl model = (CVTableModelImpl) SelectQueryUtil.getInstance().getTableModel(sqlImpl);
            if (model != null) {
                Object obj = model.getValueAt(0, 0);
                size = (Integer) obj;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // Returns 0 when the model is null or the query fails.
        return size;
    }

    public boolean isUserAllowedForWorkOrder(Long userId, Long workorderId) throws Exception {
        Long requesterId = null;
        try {
            // A failed requester lookup is swallowed, and the check moves on to the on-behalf-of
            // user. A failure in that second lookup propagates to the caller.
            requesterId = WorkOrderUtil.getInstance().getWorkOrderRequesterID(workorderId);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Ids are compared by their string forms.
        if (requesterId != null && requesterId.toString().equals(userId.toString())) {
            return true;
        } else {
            Long oboId = WorkOrderUtil.getInstance().getWorkOrderOBOID(workorderId);
            if (oboId != null && oboId.toString().equals(userId.toString())) {
                return true;
            }
            return false;
        }
    }

    /**
     * Marks every unpicked chat as missed and moves its details, one batch at a time.
     */
    public void dropUnpickedChats() throws Exception {

        ArrayList chatList = new ArrayList();
        try {
            Long systemId = null;
            SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("Chat"));
            sql.addSelectColumn(Column.getColumn("Chat", "ID"));
            sql.addSelectColumn(Column.getColumn("Chat", "STATUS"));
            // Unpicked chats are handled in batches of at most 100 rows per fetch.
            Range range = new Range(0, 100);
            sql.setRange(range);

            Criteria crit = new Criteria(Column.getColumn("Chat", "STATUS"), getChatStatusID("unpicked"), 0);
            sql.setCriteria(crit);
            DataObject chatObj = DataAccessUtil.getInstance().get(sql);
            if (!chatObj.isEmpty()) {
                // The system user is looked up only when there is at least one unpicked chat, and
                // the same id is passed to moveChatDetails for every batch.
                systemId = sdUtil.getSystemUser();
            }
            while (chatObj != null && !chatObj.isEmpty()) {
                Long statusId = getChatStatusID("missed");
                for (Iterator iter = chatObj.getRows("Chat"); iter.hasNext();) {
                    Row row = (Row) iter.next();
                    Long chatId = (Long) row.get("ID");
                    chatList.add(row);
                    row.set("STATUS", statusId);
                    chatObj.updateRow(row);
                    moveChatDetails(chatId, systemId);
                }
                DataAccessUtil.getInstance().update(chatObj);
                // The range restarts at 0 on every pass because the rows just updated to "missed"
                // no longer match the unpicked criteria, so the next fetch returns the next
                // unpicked rows. The loop ends only when no unpicked chat is left.
                range = new Range(0, 100);
                sql.setRange(range);
                chatObj = DataAccessUtil.getInstance().get(sql);
            }
            if (chatObj == null || chatObj.isEmpty()) {
                logger.log(Level.INFO, "dropping new chats during sdp start up ends");
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * For ongoing requester chats whose last transfer was left idle, hands the chat back to the
     * previous user.
     */
    public void dropTransferedChats() throws Exception {

        ArrayList chatList = new ArrayList();
        try {
            SelectQuery selectQuery = getChatUsersSelectQuery();
            // ChatUsers rows are sorted by TIME ascending, and the walk below relies on getRows
            // returning them in that order, so that the last row is the latest entry for the chat.
            selectQuery.addSortColumn(new SortColumn(Column.getColumn("ChatUsers", "TIME"), true));

            Criteria statusCrit = new Criteria(Column.getColumn("Chat", "STATUS"), getChatStatusID("ongoing"), 0);
            Criteria chatCrit = new Criteria(Column.getColumn("Chat", "CHAT_ENTITY"), getChatEntityNumber("requester_chat"), 0);
            selectQuery.setCriteria(statusCrit.and(chatCrit));
            DataObject chatObj = DataAccessUtil.getInstance().get(selectQuery);
            if (chatObj != null && !chatObj.isEmpty()) {
                Row chatRow = null;
                Iterator iter = chatObj.getRows("Chat");
                while (iter.hasNext()) {
                    chatRow = (Row) iter.next();
                    Long chat_Id = (Long) chatRow.get("ID");
                    Criteria crit = new Criteria(new Column("ChatUsers", "CHATID"), chat_Id, 0);
                    Iterator it1 = chatObj.getRows("ChatUsers", crit);
                    Row row = null;
                    Row beforeRow = null;
                    // Leaves row as the last ChatUsers entry and beforeRow as the one before it.
                    // With a single entry both point to the same row.
                    while (it1.hasNext()) {
                        beforeRow = row;
                        row = (Row) it1.next();
                        if (beforeRow == null) {
                            beforeRow = row;
                        }
                    }
                    String lastRowStatus = (String) row.get("STATUS");
                    // Only a chat whose latest entry is still "transfer_idle" is changed. The user
                    // of the entry before it is made inactive and passed as "active", and the idle
                    // user is passed as "transfer_dropped".
                    if ("transfer_idle".equals(lastRowStatus)) {
                        chatList.add(chat_Id);
                        Long userId = (Long) row.get("USERID");
                        Long activeUserId = (Long) beforeRow.get("USERID");
                        makeUserInactive(activeUserId, chat_Id);
                        addChatUsers(chat_Id, userId, "transfer_dropped", activeUserId, "active");
                    }
                }
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Builds the new-chat payload and chooses the technicians to notify, widening from owner to
     * group, then site, then all logged-in technicians until someone is found.
     */
    private void intimateNewChat(Long userId, Long chatId, DataObject chatObj,String sessionId,SDPAPIForm apiForm) throws Exception {
        try {
            JSONObject obj = null;
            String message = "";
            if (chatObj.containsTable("ChatMessages")) {
                message = (String) chatObj.getRow("ChatMessages").get("MESSAGE");
            }
            Long groupId = (Long) chatObj.getRow("Chat").get("GROUPID");
            Long siteId = (Long) chatObj.getRow("Chat").get("SITEID");
            Long serviceID = (Long) chatObj.getRow("Chat").get("SERVICEID");
            Long workorderId = null;
            Long ownerId = null;
            if (chatObj.containsTable("ChatRequestMap")) {//for chats which are converted as workorder
                workorderId = (Long) chatObj.getRow("ChatRequestMap").get("REQUESTID");
            }
            obj = new JSONObject();
            obj.put("desc", message);
            JSONObject userObj = new JSONObject();
            userObj.put("id", userId);
            userObj.put("name", sdUtil.getUserName(userId));
            obj.put("sender", userObj);
            obj.put("time", new Long(System.currentTimeMillis()));
            obj.put("is_tech_chat", false);
            obj.put("message", message);
            obj.put("portalid", MDHSettings.getInstance().getHelpdeskId(chatId));
            if(serviceID != null)
            {
                String serviceName = IntegrationUtil.getInstance().getIntegrationServiceName(serviceID);
                obj.put("serviceName", serviceName);
            }
            // A group or site id of 0 is treated like null and left out of the payload.
            if (groupId != null && groupId != 0L) {
                Hashtable groupTable = WorkOrderUtil.getInstance().groupDefinition();
                obj.put("group_name", groupTable.get(groupId));
                obj.put("group_id", groupId);
            }
            if (siteId != null && siteId != 0L) {
                obj.put("site_name", sdUtil.getSiteName(siteId));
                obj.put("site_id", siteId);
            }
            if (workorderId != null) {
                JSONObject woObj = getOwnerAndGroupID(workorderId);
                if (woObj.has("ownerId")) {
                    ownerId = woObj.getLong("ownerId");
                }
                if (woObj.has("groupId")) {
                    // The workorder's queue replaces the chat's own group for technician
                    // selection. The payload above already holds the chat's group.
                    groupId = woObj.getLong("groupId");
                }
                obj.put("workorder", workorderId);
            }
            ArrayList mobile_registered_techs_list = getMobileRegisteredTechList();
            ArrayList intimate_tech_list = new ArrayList();
            ArrayList mobile_tech_list = new ArrayList();
            ArrayList web_tech_list = new ArrayList();
            // A chat converted to a workorder goes first to the workorder owner, on web if logged
            // in and on mobile if registered. The wider steps run only when the owner gets
            // nothing.
            if (ownerId != null && isChatEnabledForTheUser(ownerId)) {
                if (notifUtil.isUserLoggedIn(ownerId.toString())) {
                    web_tech_list.add(ownerId.toString());
                    intimate_tech_list.add(ownerId.toString());
                }
                if (mobile_registered_techs_list.contains(ownerId.toString())) {
                    mobile_tech_list.add(ownerId.toString());
                    if (!intimate_tech_list.contains(ownerId.toString())) {
                        intimate_tech_list.add(ownerId.toString());
                    }
                }
            }
            int size = intimate_tech_list.size();
            // size is taken only once, before the group and site steps. So when the owner step
            // finds no one, both the group step and the site step run and their results are
            // merged. It is counted again only for the final fallback to all logged-in
            // technicians.
            if (groupId != null && size == 0) {//minimum one technician to intimate the chat
                web_tech_list = notifUtil.getLogginedInGroupTechs(groupId);
                web_tech_list = filterExcludeOrIncludeGroupTechs(web_tech_list, groupId);
                web_tech_list = filterOfflineTechs(web_tech_list);
                web_tech_list = getTechListAfterExcludingOrIncluding(web_tech_list);
                int web_tech_list_size = web_tech_list.size();
                for (int i = 0; i < web_tech_list_size; i++) {
                    String technicianId = (String) web_tech_list.get(i);
                    if (!intimate_tech_list.contains(technicianId)) {
                        intimate_tech_list.add(technicianId);
                    }
                }
                mobile_tech_list = getRegisteredUsersGroupTechs(groupId, mobile_registered_techs_list);
                mobile_tech_list = filterExcludeOrIncludeGroupTechs(mobile_tech_list, groupId);
                mobile_tech_list = getTechListAfterExcludingOrIncluding(mobile_tech_list);
                int mobile_users_list_size = mobile_tech_list.size();
                for (int i = 0; i < mobile_users_list_size; i++) {
                    String technicianId = (String) mobile_tech_list.get(i);
                    if (!intimate_tech_list.contains(technicianId)) {
                        intimate_tech_list.add(technicianId);
                    }
                }
            }
            // Unlike the group step, the site lists are not passed through
            // filterExcludeOrIncludeGroupTechs.
            if (siteId != null && size == 0) {
                web_tech_list = notifUtil.getLogginedInSiteTechs(siteId);
                web_tech_list = filterOfflineTechs(web_tech_list);
                web_tech_list = getTechListAfterExcludingOrIncluding(web_tech_list);
                int web_users_list_size = web_tech_list.size();
                for (int i = 0; i < web_users_list_size; i++) {
                    String technicianId = (String) web_tech_list.get(i);
                    if (!intimate_tech_list.contains(technicianId)) {
                        intimate_tech_list.add(technicianId);
                    }
                }

                mobile_tech_list = getRegisteredUsersSiteTechs(siteId, mobile_registered_techs_list);
                mobile_tech_list = getTechListAfterExcludingOrIncluding(mobile_tech_list);
                int mobile_users_list_size = mobile_tech_list.size();
                for (int i = 0; i < mobile_users_list_size; i++) {
                    String technicianId = (String) mobile_tech_list.get(i);
                    if (!intimate_tech_list.contains(technicianId)) {
                        intimate_tech_list.add(technicianId);
                    }
                }
            }
            size = intimate_tech_list.size();
            if (size == 0) {
                web_tech_list = notifUtil.getLoggedInTechinicans();
                web_tech_list = filterOfflineTechs(web_tech_list);
                web_tech_list = getTechListAfterExcludingOrIncluding(web_tech_list);
                int web_users_list_size = web_tech_list.size();
                for (int i = 0; i < web_users_list_size; i++) {
                    String technicianId = (String) web_tech_list.get(i);
                    if (!intimate_tech_list.contains(technicianId)) {
                        intimate_tech_list.add(technicianId);
                    }
                }

                mobile_tech_list = mobile_registered_techs_list;
                mobile_tech_list = getTechListAfterExcludingOrIncluding(mobile_tech_list);
                int mobile_users_list_size = mobile_tech_list.size();
                for (int i = 0; i < mobile_users_list_size; i++) {
                    String technicianId = (String) mobile_tech_list.get(i);
                    if (!intimate_tech_list.contains(technicianId)) {
                        intimate_tech_list.add(technicianId);
                    }
                }
            }

            logger.log(Level.FINE, "Intimating tehcList for the chat id::::{0} & tech list is:::::: {1}", new Object[]{chatId, intimate_tech_list});
            logger.log(Level.FINE, "Web users tehcList for the chat id::::{0} & tech list is:::::: {1}", new Object[]{chatId, web_tech_list});
            logger.log(Level.FINE, "Mobile users tehcList for the chat id::::{0} & tech list is:::::: {1}", new Object[]{chatId, mobile_tech_list});
            Message newChat = new Message(obj.toString(), getChatWaitTime(), userId.toString(), "chat", "new_chat_request", chatId.toString());
            newChat.setTechList(intimate_tech_list);

            NotificationServlet.sendUserMessage(web_tech_list, newChat);
            Message mesg = new Message(getChatWelcomeMessage(), 5000L, userId.toString(), "chat", "my_new_chat", chatId.toString());
            NotificationServlet.sendUserMessage(userId.toString(), mesg);
            // The chat type is set after the web send and before the mobile send and the memory
            // store.
            newChat.setChatType("requester_chat");
            NotificationServlet.sendUserMessage(mobile_tech_list, newChat,"");
            // The stored copy keeps intimate_tech_list, which intimateAcceptChat reads back to
            // tell the other technicians that the chat was taken.
            notifUtil.addChatMemoryMessage(newChat);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }
    
    private ArrayList getTechListAfterExcludingOrIncluding(ArrayList intimate_tech_list) throws Exception
    {
        ArrayList newTechList = new ArrayList();
        int size = intimate_tech_list.size();
        ArrayList exclude_include_techlist = getExcludeOrIncludeTechsList();
        String crit = getChatCriteria();
        for(int i=0; i<size; i++)
        {
            String techId = (String) intimate_tech_list.get(i);
            // With "EXCLUDE", the listed technicians are dropped. With "INCLUDE", only listed
            // technicians are kept. Any other criteria value drops everyone. Ids are compared as
            // Long, so a non-numeric id throws NumberFormatException.
            if(!exclude_include_techlist.contains(new Long(techId)) && crit.equals("EXCLUDE"))
            {
                newTechList.add(techId);
            }
            else if(exclude_include_techlist.contains(new Long(techId)) && crit.equals("INCLUDE"))
            {
                 newTechList.add(techId);
            }
        }
        return newTechList;
    }

    private JSONObject getOwnerAndGroupID(Long workorderID) throws Exception {
        JSONObject obj = new JSONObject();
        SelectQueryImpl sqi = new SelectQueryImpl(Table.getTable("WorkOrder"));
        Join join = new Join("WorkOrder", "WorkOrderStates", new String[]{"WORKORDERID"}, new String[]{"WORKORDERID"}, 1);
        sqi.addJoin(join);
        Join join1 = new Join("WorkOrder", "WorkOrder_Queue", new String[]{"WORKORDERID"}, new String[]{"WORKORDERID"}, 1);
        sqi.addJoin(join1);
        Criteria criteria = new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), workorderID, 0);
        sqi.setCriteria(criteria);
        sqi.addSelectColumn(Column.getColumn("WorkOrder", "WORKORDERID"));
        sqi.addSelectColumn(Column.getColumn("WorkOrderStates", "WORKORDERID"));
        sqi.addSelectColumn(Column.getColumn("WorkOrderStates", "OWNERID"));
        sqi.addSelectColumn(Column.getColumn("WorkOrder_Queue", "WORKORDERID"));
        sqi.addSelectColumn(Column.getColumn("WorkOrder_Queue", "QUEUEID"));
        DataObject woDO = DataAccessUtil.getInstance().get(sqi);
        // Either key is left out when its joined table has no row or the column is null. Callers
        // must check with has() before reading.
        if (woDO.containsTable("WorkOrderStates")) {
            Row row = woDO.getRow("WorkOrderStates");
            Long ownerId = (Long) row.get("OWNERID");
            if (ownerId != null) {
                obj.put("ownerId", ownerId);
            }
        }
        if (woDO.containsTable("WorkOrder_Queue")) {
            Row row = woDO.getRow("WorkOrder_Queue");
            Long groupId = (Long) row.get("QUEUEID");
            if (groupId != null) {
                obj.put("groupId", groupId);
            }
        }
        return obj;
    }

    public void intimateTransferChat(Long from_userId, Long chatId, Long to_userId) throws Exception {
        try {
            JSONObject obj = new JSONObject();
            String requesterId = getChatRequesterID(chatId);
            if (requesterId != null) {
                obj.put("requester", sdUtil.getUserName(new Long(requesterId)));
                obj.put("requester_id", requesterId);
                Long workorderId = getChatRequestID(chatId);
                if (workorderId != null) {
                    obj.put("request_id", workorderId);
                }
            }
            obj.put("from_user", sdUtil.getUserName(from_userId));
            obj.put("portalid", MDHSettings.getInstance().getHelpdeskId(chatId));
            Message transfer_chat = new Message(obj.toString(), getChatWaitTime(), from_userId.toString(), "chat", "new_transfer_chat", chatId.toString());
            transfer_chat.setToUserId(to_userId.toString());
            NotificationServlet.sendUserMessage(to_userId.toString(), transfer_chat);
            // A converted requester gets no in-app transfer notice, but the external application
            // message below is still sent whenever there is a requester.
            if (requesterId != null && !isUserConverted(new Long(requesterId), chatId)) {
                Message mesg = new Message(getTransferChatMessage(), 5000L, requesterId, "chat", "my_chat_transfer_msg", chatId.toString());
                NotificationServlet.sendUserMessage(requesterId, mesg);
            }
            Message transfer_chat_mesg = new Message(obj.toString(), getChatWaitTime(), from_userId.toString(), "chat", "my_new_transfer_chat", chatId.toString());
            NotificationServlet.sendUserMessage(from_userId.toString(), transfer_chat_mesg);
            if (requesterId != null) {
                SDPBotUtil.getInstance().sendMessageToExtApplication(new Long(requesterId), getTransferChatMessage(), chatId, null);
            }
            notifUtil.addChatMemoryMessage(transfer_chat);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void intimateAcceptChat(Long from_userId, Long chatId) throws Exception {
        try {
            Message msg = notifUtil.getChatMemoryMessage(chatId.toString(), "new_chat_request");
            // The other technicians are notified only while the new-chat request is still held in
            // memory.
            if (msg != null) {
                ArrayList techList = msg.getTechList();
                Message accept_chat_mesg = new Message(sdUtil.getUserName(from_userId), 5000L, from_userId.toString(), "chat", "chat_accepted", chatId.toString());
                NotificationServlet.sendUserMessage(techList, accept_chat_mesg, from_userId.toString());
                long helpdeskId = MDHSettings.getInstance().getHelpdeskId(new Long(chatId.longValue()));
                JSONObject msgObj = new JSONObject();
                msgObj.put("portalid", helpdeskId);
                Message mesg = new Message(msgObj.toString(), 5000L, from_userId.toString(), "chat", "my_new_req_chat", chatId.toString());
                NotificationServlet.sendUserMessage(from_userId.toString(), mesg);
            }
            String requesterId = getChatRequesterID(chatId);
            // As with transfers, the in-app acceptance goes to the requester only when the
            // requester is not converted.
            if (requesterId != null && !isUserConverted(new Long(requesterId), chatId)) {
                Message chatMsg = new Message(sdUtil.getUserName(from_userId), 5000L, from_userId.toString(), "chat", "chat_accepted", chatId.toString());
                NotificationServlet.sendUserMessage(requesterId, chatMsg);
            }

            // Removing the stored request after notifying means a later accept of the same chat
            // finds no message and skips the technician broadcast.
            notifUtil.removeChatMemoryMessage(chatId.toString(), "new_chat_request");
            SDResourceBundle bnd = new SDResourceBundle(new Long(requesterId));
            SDPBotUtil.getInstance().sendMessageToExtApplication(new Long(requesterId), bnd.getString("chat.accepted.by",new Object[]{SDUtil.getUserName(from_userId,"technician")}), chatId, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
