package com.calvodex.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.NotificationBean;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.notification.NotificationTransientObject;
import com.calvodex.sdpod.v3api.workflow.action.InternalAPICallDetail;
import com.calvodex.servicedesk.notification.realtimenotification.websocket.Message;
import com.calvodex.servicedesk.notification.realtimenotification.websocket.NotificationServlet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

public class ChatUtil {

        private ServiceDeskUtil sdUtil = null;
        private static Logger logger = Logger.getLogger(ChatUtil.class.getName());
        private Map<Long, HashMap> activeChats;
        
		/**
         * remove the user associated particular support-group chats
         * @param userId
         * @param loggedInUserId
         * @throws Exception
         */
        public void deleteUserAssociatedChats(Long userId,Long loggedInUserId) throws Exception
        {
            try {
                SelectQueryImpl sql1 = new SelectQueryImpl(Table.getTable("Chat"));
                Join chatUsersJoin = new Join("Chat","ChatUsers",new String[]{"ID"},new String[]{"CHATID"},2);
                sql1.addJoin(chatUsersJoin);
                sql1.addSelectColumn(Column.getColumn("Chat","ID"));
                sql1.addSelectColumn(Column.getColumn("Chat","CHAT_ENTITY"));
                sql1.addSelectColumn(Column.getColumn("ChatUsers", "*"));
                Integer entityNumber = getChatEntityNumber("support_group_chat");
                Criteria crit = new Criteria(new Column("Chat", "CHAT_ENTITY"), entityNumber, 0);
                Criteria userCrit = new Criteria(new Column("ChatUsers", "USERID"), userId, 0);
                sql1.setCriteria(crit.and(userCrit));
                DataObject chatObj = DataAccessUtil.getInstance().get(sql1);
                Iterator itr = chatObj.getRows("Chat");
                Row row = null;
                Long chatId = null;
                while(itr.hasNext())
                {
                    row = (Row)itr.next();
                    chatId = (Long)row.get("ID");
                    // activeChats keeps user ids as strings, so the removal uses
                    // userId.toString(); removing the Long would match nothing.
                    if(activeChats.containsKey(chatId)){
                        HashMap activeChatMap = activeChats.get(chatId);
                        ArrayList activeChatUsers = (ArrayList)activeChatMap.get("users");
                        if(activeChatUsers.contains(userId.toString())){
                            activeChatUsers.remove(userId.toString());
                        }
                    }
                    // Every remaining member hears about the removal from each support-group chat
                    // before the membership rows are deleted.
                    intimateAddRemoveMember(chatId,loggedInUserId,userId,"member_removed");
                }
                // Only the ChatUsers rows for this user are dropped from the loaded object; the
                // update then persists that deletion.
                chatObj.deleteRows("ChatUsers",userCrit);
                DataAccessUtil.getInstance().update(chatObj);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        
        /**
         * end the collaborators chat and add its conversation to the request
         * @param workOrderId
         * @throws Exception
         */
        public void endCollaboratorsChat(Long workOrderId) throws Exception
        {
           try {
               DataObject chatEntityObj = getChatEntityDataObject("collaborators_chat",workOrderId);
               if(chatEntityObj.containsTable("Chat"))
               {
                   Row chatRow = chatEntityObj.getRow("Chat");
                   Long chatId = (Long)chatRow.get("ID");
                   String lastMsgInfo = (String)chatRow.getString("LAST_MESG_INFO");
                   // FINISH and the completed status are saved before the transcript moves, so the
                   // chat is closed even when that later step fails.
                   chatRow.set("FINISH",new Long(System.currentTimeMillis()));
                   chatRow.set("STATUS",getChatStatusID("completed"));
                   chatEntityObj.updateRow(chatRow);
                   DataAccessUtil.getInstance().update(chatEntityObj);
                   if (lastMsgInfo != null) {
                       Long systemId = sdUtil.getSystemUser();
                       moveCollaboratorsChatDetails(chatId, workOrderId, systemId);
                   }
                   // The in-memory chat map and the connected users are updated only after the
                   // database changes.
                   updateChatMap(chatId,null,"Completed",null);
                   ArrayList chatUsers = getChatUsers(chatId);
                   Message close_mesg = new Message("",5000l,"","chat","collaborators_chat_closed",chatId.toString());
                   NotificationServlet.sendUserMessage(chatUsers,close_mesg);
               }
           } catch (Exception e) {
               e.printStackTrace();
           }
        }
            private Long addChatToNotificationsUsingAPI(Long toUserID, Long fromUserId, String title, String description, String module, Boolean isPublic, Long moduleId, Long chatID) throws Exception 
    {
        NotificationBean notifyBean = (NotificationBean) EntityBeanObject.getNewBeanObject(Entity.getByName("request_notification"));
        notifyBean.setSubject(title);
        notifyBean.setDescription(description);
        notifyBean.setNotificationType("chat_conversation");
        notifyBean.setIsPublic(isPublic);
        JSONArray messages = getChatMessages(chatID).getJSONArray("messages");
        JSONArray attachments = this.getAttachmentsFromMessages(messages);
        // Attachments found in the messages are carried over with a copied_from reference to the
        // chat; without attachments no copied_from is added.
        if (attachments != null && attachments.length() > 0) {
            notifyBean.setAttachments(attachments);
            JSONObject copiedFrom = new JSONObject();
            copiedFrom.put("module", "chat");
            copiedFrom.put("id", chatID);
            notifyBean.put("copied_from", copiedFrom);
        }

        NotificationTransientObject notifyTrans = new NotificationTransientObject();
        notifyTrans.setIsTriggerCanBeInvoked(Boolean.FALSE);
        notifyTrans.setSkipReplaceNotificationTypes(Boolean.FALSE);
        notifyTrans.setIsModuleHistoryNeeded(Boolean.FALSE);
        notifyTrans.setModule(module);
        notifyTrans.setModuleId(moduleId);
        if (fromUserId != null) {
            notifyTrans.setFromUserId(fromUserId);
        }
        notifyTrans.setCanSkipNotifyBaseValidation(Boolean.TRUE);
        // The notification only records the chat on the request. Sending, recipient details and
        // base validation are skipped, and triggers are not invoked.
        notifyTrans.setSkipSendNotification(Boolean.TRUE);
        notifyTrans.setSkipAddRecipientDetails(Boolean.TRUE);
        HashMap transientMap = new HashMap();
        transientMap.put("notification_transient_object", notifyTrans);
        // The from_req_chat flag is set only around the add-notification call and is cleared right
        // after it.
        MDHThreadLocal.setAdditionalInfo("from_req_chat", true);
        InternalAPICallDetail.InternalAPICallResult internalAPICallResult = ((InternalAPICallDetail.CRUDAPICallBuilder) ((InternalAPICallDetail.CRUDAPICallBuilder) ((InternalAPICallDetail.CRUDAPICallBuilder) InternalAPICallDetail.InternalAPICallBuilder.getBuilderForAddAPI(Entity.getByName("request_notification"), notifyBean).setAPIURL("/requests/" + moduleId + "/notifications")).setTransientObj(transientMap)).setUserId(ServiceDeskUtil.getInstance().getSystemUser())).buildAndInvoke();
        MDHThreadLocal.removeAdditionalInfo("from_req_chat");
        if (internalAPICallResult.isAPICallSuccessfull()) {
            JSONObject resultJson = internalAPICallResult.getResultJSON();
            JSONObject reqResponseJSON = resultJson.optJSONObject("notification");
            if (reqResponseJSON != null && reqResponseJSON.has("id")) {
                return reqResponseJSON.optLong("id");
            }
        } else {
            logger.log(Level.SEVERE, "Error while converting chat conversations to notification using API call");
        }

        // Returns null when the API call fails or its response has no notification id.
        return null;
    }
        
        /**
         * move the chat details to the request history and add the chat as a notification to the request
         * @param chatId
         * @param workorderId
         * @throws Exception
         */
        private void moveCollaboratorsChatDetails(Long chatId,Long workorderId,Long systemID) throws Exception
        {
            // Messages are read before anything else because deleteChatInfoRows at the end removes
            // the chat data they come from.
            JSONArray messages = getMesgTransJSON(chatId);
            // The conversation becomes a request notification, then a CHAT_CONVERSATION history
            // row, then transcript entries. Only after that is the chat info deleted.
            this.addChatToNotificationsUsingAPI(null, null, "Chat Conversation", this.getWODescriptionContent(messages, false, systemID), "request", false, workorderId, chatId);
            DataObject woObj = DataAccessUtil.getInstance().constructDataObject();
            Row historyRow = new Row("WorkOrderHistory");
            historyRow.set("WORKORDERID", workorderId);
            historyRow.set("OPERATIONOWNERID", sdUtil.getSystemUser());
            historyRow.set("OPERATION", "CHAT_CONVERSATION");
            historyRow.set("OPERATIONTIME", new Long(System.currentTimeMillis()));
            woObj.addRow(historyRow);
            DataAccessUtil.getInstance().add(woObj);
            addChatTranScriptEntries(chatId, messages);
            deleteChatInfoRows(chatId);
        }
        
        /**
         * finish the collaborators chat during startup
         * @throws Exception
         */
        public void finishCollaboratorsChats() throws Exception
        {
            ArrayList chatList = new ArrayList();
            try
            {
                Long systemId = null;
                SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("Chat"));
                sql.addSelectColumn(Column.getColumn("Chat", "*"));
                Integer entityNumber = getChatEntityNumber("collaborators_chat");
                Range range = new Range(0, 100);
                sql.setRange(range);
                Criteria crit = new Criteria(new Column("Chat", "CHAT_ENTITY"), entityNumber, 0);
                Criteria finishCrit = new Criteria(new Column("Chat", "FINISH"), null, 0);
                sql.setCriteria(crit.and(finishCrit));
                DataObject chatObj = DataAccessUtil.getInstance().get(sql);
                // The system user is looked up once, and only when there is at least one chat to
                // finish.
                if (!chatObj.isEmpty()) {
                    systemId = sdUtil.getSystemUser();
                }
                Iterator iter;
                // Each pass takes the first 100 open collaborators chats, sets FINISH on them and
                // saves them, then asks again from offset 0. The loop ends only because saved rows
                // no longer match the FINISH criterion; if FINISH stopped being set, the same rows
                // would come back forever.
                while (chatObj != null && !chatObj.isEmpty()) {
                    iter = chatObj.getRows("Chat");
                    while (iter.hasNext()) {
                        Row row = (Row) iter.next();
                        Long chatId = (Long) row.get("ID");
                        Long workorderId = (Long) row.get("CHAT_ENTITYID");
                        chatList.add(row);
                        row.set("FINISH", new Long(System.currentTimeMillis()));
                        row.set("STATUS", getChatStatusID("completed"));
                        chatObj.updateRow(row);
                        String lastMsgInfo = row.getString("LAST_MESG_INFO");
                        // Chats with no LAST_MESG_INFO are closed without a notification, history
                        // entry or transcript.
                        if (lastMsgInfo != null) {
                            moveCollaboratorsChatDetails(chatId, workorderId, systemId);
                        }
                    }

                    DataAccessUtil.getInstance().update(chatObj);
                    range = new Range(0, 100);
                    sql.setRange(range);
                    chatObj = DataAccessUtil.getInstance().get(sql);
                }

                if (chatObj == null || chatObj.isEmpty()) {
                    logger.log(Level.INFO, "finishing collaborators chats during sdp start up ends");
                }

            }catch(Exception e)
            {
                e.printStackTrace();
            }
            
            
        }
        
       /**
        * Turns the listing options into start, rowCount and sort settings. Defaults are start 0,
        * 25 rows and sort "D"; a null argument yields just these defaults.
        */
       private JSONObject getRangeObject(JSONObject listInfoJson) throws Exception
        {
            String sortBy = "D";
            boolean sort_type = false;
            int start = 0;
            int rowCount = 25;
            if((listInfoJson != null) && listInfoJson.has("start_index")){
                start = listInfoJson.getInt("start_index");
            }
            if((listInfoJson != null) && listInfoJson.has("row_count")){
                // row_count wins over end_index when both are given. A value above 100 falls back
                // to 25, not to 100.
                rowCount = listInfoJson.getInt("row_count");
                if(rowCount > 100){
                    rowCount = 25;
                }
            }
            else if((listInfoJson != null) && listInfoJson.has("end_index")){
                int end = listInfoJson.getInt("end_index");
                // end_index is inclusive, so start_index 10 and end_index 19 give 10 rows. This
                // path has no upper cap.
                rowCount = (end - start) + 1;
            }
            if((listInfoJson != null) && listInfoJson.has("sort_order")){
                sortBy = listInfoJson.getString("sort_order");
                // Only "A" sets sort_type to true; any other sort_order leaves it false but is
                // still returned as sortBy.
                if("A".equals(sortBy)){
                    sort_type = true;
                }
            }
            JSONObject obj = new JSONObject();
            obj.put("sort_type", sort_type);
            obj.put("rowCount", rowCount);
            obj.put("start", start);
            obj.put("sortBy", sortBy);
            return obj;
            
        }
       
        /**
         * A per-feature flag overrides the global SDP chat switch. Values are stored as strings,
         * so anything other than "true" (any case) reads as false.
         */
        public boolean isRequesterChatEnabled() throws Exception {
        JSONObject chatSettingsObj = getChatSettingsObj();
        JSONObject chatObj = chatSettingsObj.getJSONObject("chat_settings");
        if(chatObj.has("is_requester_chat_enabled"))
            return Boolean.parseBoolean(chatObj.getString("is_requester_chat_enabled"));
        else
            return getIsSDPChatEnabled();
    }
        
        public boolean isTechnicianChatEnabled() throws Exception {
        JSONObject chatSettingsObj = getChatSettingsObj();
        JSONObject chatObj = chatSettingsObj.getJSONObject("chat_settings");
        if(chatObj.has("is_tech_chat_enabled"))
            return Boolean.parseBoolean(chatObj.getString("is_tech_chat_enabled"));
        else
            return getIsSDPChatEnabled();
    }
        
        public boolean isCollaboratorsChatEnabled() throws Exception {
        JSONObject chatSettingsObj = getChatSettingsObj();
        JSONObject chatObj = chatSettingsObj.getJSONObject("chat_settings");
        if(chatObj.has("is_collaborators_chat_enabled"))
            return Boolean.parseBoolean(chatObj.getString("is_collaborators_chat_enabled"));
        else
            return getIsSDPChatEnabled();
    }
        
        /**
         * Defaults to false when the setting is absent.
         */
        public boolean isSupportGroupMandate() throws Exception {
        JSONObject chatSettingsObj = getChatSettingsObj();
        JSONObject chatObj = chatSettingsObj.getJSONObject("chat_settings");
        if(chatObj.has("mandate_support_group"))
            return Boolean.parseBoolean(chatObj.getString("mandate_support_group"));
        else
            return false;
    }
        
        public boolean isAutoTechAssign() throws Exception {
        JSONObject chatSettingsObj = getChatSettingsObj();
        JSONObject chatObj = chatSettingsObj.getJSONObject("chat_settings");
        if(chatObj.has("auto_tech_assign"))
            return Boolean.parseBoolean(chatObj.getString("auto_tech_assign"));
        else
            return false;
    }
        
        /**
         * Collects the "id" of each configured user group. The list is empty when the setting is
         * absent.
         */
        private ArrayList getExcludeOrIncludeUserGroupList() throws Exception {
        ArrayList userGroupList = new ArrayList();
        JSONObject chatSettingsObj = getChatSettingsObj();
        JSONObject chatObj = chatSettingsObj.getJSONObject("chat_settings");
        if (chatObj.has("exclude_include_user_groups")) {
            JSONArray userGroupArray = chatObj.getJSONArray("exclude_include_user_groups");
            int size = userGroupArray.length();
            for (int i = 0; i < size; i++) {
                JSONObject obj = userGroupArray.getJSONObject(i);
                Long userGroupId = obj.getLong("id");
                userGroupList.add(userGroupId);
            }
        }
        return userGroupList;
    }
        
        /**
         * The global requester-chat switch gates the per-user check; when it is off the user is
         * never checked.
         */
        public boolean isRequeterChatEnabledForTech(Long userId) throws Exception {
        boolean isRequesterChatEnabled = isRequesterChatEnabled();
        if (isRequesterChatEnabled) {
            return isChatEnabledForTheUser(userId);
        }
        return false;
    }
        
        public boolean isChatEnabledForUserGroup(Long userId) throws Exception {
        ArrayList excludeOrIncludeUserGroupList = getExcludeOrIncludeUserGroupList();
        String crit = getChatCriteria();
        // For MSP/SCP an empty EXCLUDE list enables chat for everyone without loading the user's
        // groups.
        if (ServiceDeskUtil.isMSPOrSCP() && excludeOrIncludeUserGroupList.size() == 0 && "EXCLUDE".equals(crit)) {
            return true;
        }
        boolean excludeSuperUG = false;
        if (ServiceDeskUtil.isMSPOrSCP()) {
            excludeSuperUG = true;
        }
        // For MSP/SCP the super user group is left out of the user's groups.
        ArrayList userGroupsList = UserGroupUtil.getInstance().getUserGroupsForUser(userId, excludeSuperUG);
        int len = userGroupsList.size();
        // Under EXCLUDE a user with no groups is enabled. Under INCLUDE, or any other criterion,
        // such a user is not.
        if (len == 0 & "EXCLUDE".equals(crit)) {
            return true;
        }
        for (int i = 0; i < len; i++) {
            Long userGroupId = (Long) userGroupsList.get(i);
            // EXCLUDE needs just one group outside the list. Groups {1,2} with list {1} give true
            // because 2 is not excluded; INCLUDE needs just one group inside it.
            if ("EXCLUDE".equals(crit) && !excludeOrIncludeUserGroupList.contains(userGroupId)) {
                return true;
            }
            if ("INCLUDE".equals(crit) && excludeOrIncludeUserGroupList.contains(userGroupId)) {
                return true;
            }
        }
        return false;
    }
        
        /**
         * Fills missing settings in place and returns the same object. The three enable flags
         * inherit "is_enabled", so getString throws if that key is also missing.
         */
        private JSONObject addMissedParameters(JSONObject chatObj) throws Exception
        {
            if(!chatObj.has("is_requester_chat_enabled"))
                chatObj.put("is_requester_chat_enabled", chatObj.getString("is_enabled"));
            if(!chatObj.has("auto_req_creation"))
                chatObj.put("auto_req_creation", "false");
            if(!chatObj.has("auto_tech_assign"))
                chatObj.put("auto_tech_assign", "false");
            if(!chatObj.has("allow_new_req_chat"))
                chatObj.put("allow_new_req_chat", "true");
            if(!chatObj.has("mandate_support_group"))
                chatObj.put("mandate_support_group", "false");
            if(!chatObj.has("is_tech_chat_enabled"))
                chatObj.put("is_tech_chat_enabled", chatObj.getString("is_enabled"));
            if(!chatObj.has("is_collaborators_chat_enabled"))
                chatObj.put("is_collaborators_chat_enabled", chatObj.getString("is_enabled"));
            if(!chatObj.has("is_default_site_added"))
                chatObj.put("is_default_site_added", "false");
            
            return chatObj;
            
        }
        
        public void intimateUserJoinedMessage(Long chatId,Long userId) throws Exception
        {
            try 
            {
                JSONObject userObj = new JSONObject();
                JSONObject byUserObj = new JSONObject();
                byUserObj.put("id", userId);
                byUserObj.put("name", sdUtil.getUserName(userId));
                userObj.put("by_user", byUserObj);
                
                ArrayList chatUsers ;
                // Channel member ids are turned into strings so they match getChatUsers and the
                // userId.toString() removal below. The clone-then-clear keeps the list's runtime
                // type.
                if("channel".equals(getChatEntityType(chatId))){
                	ArrayList users=ChannelUtil.getInstance().getChanneluserslist(getChatEntityId(chatId));
        		    chatUsers = (ArrayList) users.clone();
        		      chatUsers.clear();
        		    for(int i=0; i< users.size(); i++) {
        		        Long s = (Long) users.get(i);
        		        String v = String.valueOf(users.get(i));
        		        chatUsers.add(v);
        		    }         
                }else{
                	chatUsers = getChatUsers(chatId);
                }
                // Works on a copy so the joining user is left out of the recipients without
                // changing the source list.
                ArrayList chatUsersClonse =(ArrayList) chatUsers.clone();
                chatUsersClonse.remove(userId.toString());
                Message joinedMesg = new Message(userObj.toString(),5000l,userId.toString(),"chat","user_joined",chatId.toString());
                NotificationServlet.sendUserMessage(chatUsersClonse,joinedMesg,userId.toString());
            }catch(Exception e)
            {
                e.printStackTrace();
            }
        }
        /**
         * Returns an empty object when the entity has no chat or the lookup fails; users holds
         * Long ids.
         */
        public JSONObject getEntityChatJSON(Long entityId,String entity) throws Exception
        {
            JSONObject chatObj = new JSONObject();
            
            try 
            {
                DataObject chatEntityObj = getChatEntityDataObject(entity,entityId);
                if(chatEntityObj.containsTable("Chat"))
                {
                    Row chatRow = chatEntityObj.getRow("Chat");
                    Long chatId = (Long)chatRow.get("ID");
                    chatObj.put("id", chatId);
                    JSONArray usersArray = new JSONArray();
                    Iterator it = chatEntityObj.getRows("ChatUsers");
                    while(it.hasNext())
                    {
                        Row chatUserRow = (Row)it.next();
                        usersArray.put((Long)chatUserRow.get("USERID"));
                    }
                    chatObj.put("users", usersArray);
                }
                
            } catch (Exception e) {
                e.printStackTrace();
            }
            return chatObj;
            
        }
        
        /**
         * Throws if include_exclude_criteria is not set. isChatEnabledForUserGroup only acts on
         * "INCLUDE" and "EXCLUDE".
         */
        public String getChatCriteria() throws Exception {
        JSONObject settings = getChatSettingsObj();
        JSONObject setObj = settings.getJSONObject("chat_settings");
        return setObj.getString("include_exclude_criteria");
    }
}
