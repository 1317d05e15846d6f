package com.calvodex.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.bean.UserBean;
import com.calvodex.sdpod.v3api.integrations.IntegrationUtil;
import com.calvodex.sdpod.v3api.utils.EntityBeanUtil;
import com.calvodex.servicedesk.notification.realtimenotification.websocket.NotificationUtil;
import com.calvodex.servicedesk.sdpapi.notification.SDPAPIMobileDeviceUtil;
import com.calvodex.servicedesk.v3api.utils.AdminAuditHistoryUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Keeps chat membership in step with user changes and answers chat lookups for transcripts,
 * request mapping and the mobile app. Most methods catch and print their own exceptions and return
 * a default value.
 */
public class ChatUtil {

    private NotificationUtil notifUtil = null;
    private ResourcesUtil resutil=null;
    private ChannelUtil channelutil = null;
    private ServiceDeskUtil sdUtil = null;
    private TechnicianAvailabilityUtil techUtil=null;
    private static Logger logger = Logger.getLogger(ChatUtil.class.getName());
    private Map<Long, HashMap> activeChats;

    /**
     * Called after a user add, update or delete. userBeanObj may hold UserBean objects under
     * "oldBean" and "newBean". ADD needs newBean, UPDATE needs both, and DELETE needs oldBean. Any
     * exception, including a missing bean, is printed and swallowed, so callers never see a
     * failure.
     */
    public void addOrRemoveUserFromChats(JSONObject userBeanObj, APIRequest apiRequest, String entity_name) throws Exception{

        try {
            UserBean oldBean = null;
            UserBean newBean = null;
            if(userBeanObj.has("oldBean"))
            {
                oldBean = (UserBean) userBeanObj.get("oldBean");
            }
            if(userBeanObj.has("newBean"))
            {
                newBean = (UserBean) userBeanObj.get("newBean");
            }

            Long loggedInUserId = apiRequest.userId;
            boolean isMDHSetup = MDHSettings.getInstance().isMDHSetup();

            // Group IDs come from the "id" of each "support_group" entry. A bean without that key
            // gives an empty list.
            ArrayList groupList = new ArrayList();
            ArrayList oldGroupList = new ArrayList();
            if(newBean !=null && newBean.has("support_group")){
                JSONArray new_support_group_array = newBean.getJSONArray("support_group");
                int len = new_support_group_array.length();
                for (int i = 0; i < len; i++) {
                    JSONObject new_support_group_obj = new_support_group_array.getJSONObject(i);
                    Long new_support_group_id = new_support_group_obj.getLong("id");
                    groupList.add(new_support_group_id);
                }
            }
            if(oldBean !=null && oldBean.has("support_group")) {
                JSONArray old_support_group_array = oldBean.getJSONArray("support_group");
                int len = old_support_group_array.length();
                for (int i = 0; i < len; i++) {
                    JSONObject old_support_group_obj = old_support_group_array.getJSONObject(i);
                    Long old_support_group_id = old_support_group_obj.getLong("id");
                    oldGroupList.add(old_support_group_id);
                }
            }
            // Only the empty string counts as "no login". A null login name fails the "".equals
            // check, so it is treated as a login that exists.
            if(apiRequest.operation == EntityOperation.ADD){
                String login_name = newBean.getLoginName();

                //Adding the user to the respective chats
                if(!isMDHSetup && "technician".equals(entity_name) && !"".equals(login_name)){
                    addUserToSupportGroupChats(newBean.getId(), loggedInUserId, groupList);
                }
            }
            else if(apiRequest.operation == EntityOperation.UPDATE){
                String old_login_name = oldBean.getLoginName();
                String new_login_name = newBean.getLoginName();

                // Without MDH, the login transition decides the action. A login added joins group
                // chats, a login removed leaves them, and a login kept on both sides syncs the old
                // and new groups. No login on either side does nothing.
                if(!isMDHSetup && "technician".equals(entity_name)) {
                    if ("".equals(old_login_name) && !"".equals(new_login_name)) {
                        logger.log(Level.FINE, "Earlier no login exist, now login provided so add the user to the existing support group chats for the user::: {0}", new Object[]{newBean.getId()});
                        addUserToSupportGroupChats(newBean.getId(), loggedInUserId, groupList);
                    } else if (!"".equals(old_login_name) && "".equals(new_login_name)) {
                        logger.log(Level.FINE, "Earlier login exist, now login removed so remove the user from the existing support group chats for the user::: {0}", new Object[]{newBean.getId()});
                        delUserFromSupportGroupChats(newBean.getId(), loggedInUserId, groupList);
                        IntegrationUtil.getInstance().deleteFieldsData("ADManager Plus", "user", newBean.getId().toString());
                    } else if (!"".equals(old_login_name) && !"".equals(new_login_name)) {
                        logger.log(Level.FINE, "Earlier login exist and now also login exist there may be a chance of support group changes so doing the changes accordingly for the user:::{0}", new Object[]{newBean.getId()});
                        updateUserSupportGroupChats(newBean.getId(), loggedInUserId, oldGroupList, groupList);
                    }
                }
                else if(isMDHSetup && !ServiceDeskUtil.getInstance().isUserContainsRole("SDOrgAdmin") && "technician".equals(entity_name)){
                    if (!"".equals(old_login_name) && !"".equals(new_login_name)) {
                        logger.log(Level.FINE, "Earlier login exist and now also login exist there may be a chance of support group changes so doing the changes accordingly for the user::: {0}", new Object[]{newBean.getId()});
                        updateUserSupportGroupChats(newBean.getId(), loggedInUserId, oldGroupList, groupList);
                        channelutil.updateROChannelsToActive(newBean.getId());
                    }
                }
                else if(isMDHSetup && ServiceDeskUtil.getInstance().isUserContainsRole("SDOrgAdmin") && "orguser".equals(entity_name)){

                    if (!"".equals(old_login_name) && "".equals(new_login_name)) {
                        logger.log(Level.FINE, "Earlier login exist, now login removed so remove the user from the existing support group chats for the user::: {0}", new Object[]{newBean.getId()});
                        delUserFromSupportGroupChatsInAllPortals(newBean.getId(), loggedInUserId);
                        IntegrationUtil.getInstance().deleteFieldsData("ADManager Plus", "user", newBean.getId().toString());
                    } else if ("".equals(old_login_name) && !"".equals(new_login_name)) {
                        logger.log(Level.FINE, "Earlier no login exist, now login provided so add the user to the existing support group chats for the user::: {0}", new Object[]{newBean.getId()});
                        addUserToSupportGroupChatsInAllPortals(newBean.getId(), loggedInUserId);
                    }
                }

                // This runs for every update, whatever the entity or role branch above. A change
                // to job title, department or sites drops the user from channels they joined.
                Map<String,FieldDiff> diff =  EntityBeanUtil.getDiff(oldBean, newBean);

                if( diff.containsKey("jobtitle") ||
                        diff.containsKey("department") || diff.containsKey("associated_sites")){
                    if(isMDHSetup){
                        channelutil.removeUserFromParticipatedChannelsInAllPortals(newBean.getId(),"user_update");
                    }
                    else {
                        channelutil.removeUserFromParticipatedChannels(newBean.getId(),"user_update");
                    }
                }
            }
            else if(apiRequest.operation == EntityOperation.DELETE){

                // Unboxed to long, so a bean without an id throws here and the swallow catch ends
                // the delete.
                long userId = oldBean.getId();
                // Without MDH, support group, fluid group and collaborator cleanup is for
                // technicians only. Channel and requester chat cleanup runs for every entity.
                if(!isMDHSetup ) {

                    if("technician".equals(entity_name)) {
                        delUserFromSupportGroupChats(userId, loggedInUserId, oldGroupList);
                        delUserFromFluidGroupChats(userId, loggedInUserId);
                        delUserFromCollaboratorsChat(userId, loggedInUserId);
                    }
                    channelutil.removeUserFromParticipatedChannels(userId,"user_delete");
                    channelutil.changeUsercreatedChannelsToROStatus(userId);
                    closeRequesterChatsforTheUser(userId);
                }
                else if (isMDHSetup && ServiceDeskUtil.getInstance().isUserContainsRole("SDOrgAdmin") && "orguser".equals(entity_name)) {

                    delUserFromSupportGroupChatsInAllPortals(oldBean.getId(), loggedInUserId);
                    delUserFromFluidGroupChatsInAllPortals(oldBean.getId(), loggedInUserId);
                    delUserFromCollaboratorsChatsInAllPortals(oldBean.getId(), loggedInUserId);
                    closeRequesterChatsforTheUserInAllPortals(oldBean.getId());
                    channelutil.removeUserFromParticipatedChannelsInAllPortals(userId,"user_delete");
                    channelutil.changeUsercreatedChannelsToROStatusInAllPortals(userId);
                }

                // Runs on every delete, in every branch.
                IntegrationUtil.getInstance().deleteFieldsData("ADManager Plus", "user", oldBean.getId().toString());
            }

        }catch(Exception e){
                e.printStackTrace();
        }
    }
    /**
     * Returns the map only for service chats, meaning it has a "serviceName" key. Returns null for
     * an unknown chat ID too.
     */
    public HashMap getServiceChatMap(Long chatID){
        HashMap chatMap = activeChats.get(chatID);
        if(chatMap != null && chatMap.containsKey("serviceName")){
            return chatMap;
        }else{
            return null;
        }
    }

    public String getServicename(Long chatID){
        String serviceName = null;
        HashMap chatMap = activeChats.get(chatID);
        if(chatMap != null && chatMap.containsKey("serviceName")){
            serviceName = (String)chatMap.get("serviceName");
        }
        return serviceName;
    }


    /**
     * Apple-registered technician IDs, as strings with no duplicates. An error returns whatever
     * was collected so far.
     */
    private ArrayList getMobileRegisteredTechList() throws Exception{

        ArrayList techList = new ArrayList();
        try {

            String isProduction = GlobalConfigUtil.getInstance().getGlobalConfigValue("APPLE_MODE", "PUSH_NOTIFICATION");
            // Boolean.parseBoolean gives false for null or any text other than "true", ignoring
            // case.
            boolean isProductionMode = Boolean.parseBoolean(isProduction);
            Map<String, ArrayList<String>> mobile_registered_users = SDPAPIMobileDeviceUtil.getInstance().mobileRegisteredUsers(isProductionMode);

            // Keys look like "<userId>####----####<deviceType>". For example,
            // "101####----####apple" splits into "101" and "apple". Neither '#' nor '-' is special
            // in split's regex, so the separator matches literally.
            String separator = "####----####";
            for( String userIdSeparator : mobile_registered_users.keySet()){
                String userId = userIdSeparator.split(separator)[0];
                String deviceType = userIdSeparator.split(separator)[1];

                if(!techList.contains(userId) && SDPAPIMobileDeviceUtil.DeviceType.apple.toString().equals(deviceType) && "Technician".equals(ServiceDeskUtil.getInstance().getUserType(new Long(userId)))){
                    techList.add(userId);
                }
            }
        }catch(Exception e){
            e.printStackTrace();
        }
        return techList;
    }

    /**
     * techList holds IDs as strings, so each Long is compared via toString(). Returns the group
     * members found in techList, also as strings. Reads the cached Queue_Technician data, not the
     * database.
     */
    public ArrayList getRegisteredUsersGroupTechs(Long groupId, ArrayList techList) throws Exception{

        ArrayList groupTechList = new ArrayList();
        DataObject techGroupDO = ServiceDeskUtil.getInstance().getQueueTechnicianCache();
        Criteria crit = new Criteria(new Column("Queue_Technician", "QUEUEID"), groupId, QueryConstants.EQUAL);
        Iterator grpIter = techGroupDO.getRows("Queue_Technician", crit);
        while(grpIter.hasNext()){
            Row groupRow = (Row) grpIter.next();
            Long techId = (Long) groupRow.get("TECHNICIANID");
            if(techList.contains(techId.toString())){
                groupTechList.add(techId.toString());
            }
        }
        return groupTechList;
    }

    /**
     * Same string-matching rule as for groups, keyed by the technicians of the given site.
     */
    public ArrayList getRegisteredUsersSiteTechs(Long siteId, ArrayList techList) throws Exception {

        ArrayList siteTechList = new ArrayList();

        Hashtable techTable = ServiceDeskUtil.getInstance().getAllTechnician(siteId);
        Set<Long> keys = techTable.keySet();
        Iterator<Long> itr = keys.iterator();
        while(itr.hasNext()){
            Long techId = (Long) itr.next();
            if(techList.contains(techId.toString())){
                siteTechList.add(techId.toString());
            }
        }

        return siteTechList;
    }

    /**
     * Builds the transcript payload. The technician is added only for "Completed" chats. If a step
     * fails, the keys filled so far are still returned.
     */
    public JSONObject getTranscriptObj(Long userId, Long chatId){
        JSONObject resultObj = new JSONObject();

        try {
            String chat_status = getChatStatus(chatId);
            resultObj.put("is_tech_auto_assign", isAutoTechAssign());
            resultObj.put("status", chat_status);
            JSONObject requester = getChatUserObject(Long.valueOf(getChatRequesterID(chatId)), null, isChatForTechnicians(chatId));
            resultObj.put("requester", requester);

            if ("Completed".equals(chat_status)) {
                JSONObject technician = getChatUserObject((Long.valueOf(getChatTechnicianID(chatId))), null, isChatForTechnicians(chatId));
                resultObj.put("technician", technician);
            }

            resultObj.put("request_id", getChatRequestID(chatId));
            SelectQuery selectQuery = getChatInfoSelectQuery(String.valueOf(chatId));
            // Sorted by ChatUsers TIME ascending, so participants are listed in join order.
            selectQuery.addSortColumn(new SortColumn(Column.getColumn("ChatUsers", "TIME"), true));
            DataObject chatObj = DataAccessUtil.getInstance().get(selectQuery);
            JSONObject userObj = getChatUsersJSON(chatObj, Long.valueOf(getChatRequesterID(chatId))).getJSONObject("allUsers");
            JSONArray messages = getChatMsgsForCompletedChats(0, 0, "A", String.valueOf(chatId), userObj);
            String transcript = getWODescriptionContent(messages, true, userId);
            resultObj.put("transcript", transcript);
        }catch(Exception e){
            e.printStackTrace();
        }
        return resultObj;
    }

    /**
     * True only when all of these hold: the chat exists, it is a requester chat, it is not yet
     * mapped to a request, and its status is missed or completed. The user must also be an
     * SDAdmin, or a technician who is an active user of the chat. Errors give false.
     */
    public boolean checkIsChatIdValidForReqMapping(Long chatId, Long userId) throws Exception{

	  try {
		  SelectQuery query = new SelectQueryImpl(Table.getTable("Chat"));
          query.addSelectColumn(new Column("Chat", "ID"));
          query.addSelectColumn(new Column("Chat", "CHAT_ENTITY"));
          query.addSelectColumn(new Column("Chat", "STATUS"));
          query.addSelectColumn(new Column("ChatRequestMap", "*"));

          Criteria criteria = new Criteria(Column.getColumn("Chat", "ID"), chatId, QueryConstants.EQUAL);
          criteria = criteria.and(new Criteria(Column.getColumn("Chat", "CHAT_ENTITY"), getChatEntityNumber("requester_chat"), QueryConstants.EQUAL));
          query.setCriteria(criteria);

          query.addJoin(new Join("Chat", "ChatRequestMap",
                        new String[]{"ID"},
                        new String[]{"CHATID"}, Join.LEFT_JOIN));
          DataObject chatObj = ResourcesUtil.getInstance().get(query);

          // No Chat rows means the ID and requester-chat criteria matched nothing.
          if(!chatObj.containsTable("Chat")){
              return false;
          }
          else if(chatObj.containsTable("ChatRequestMap")){
              return false;
          }
          else{
              Criteria crit = new Criteria(Column.getColumn("Chat", "STATUS"), new Long[]{getChatStatusID("missed"), getChatStatusID("completed")}, QueryConstants.IN);
              Row chatRow = chatObj.getRow("Chat", crit);
              if (chatRow == null) {
                  return false;
              }
              if(ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin", userId)){
                  return true;
              }

              if("Technician".equals(sdUtil.getUserType(userId)) && isActiveChatUser(chatId, userId)){
                  return true;
              }
              else{
                  return false;
              }
          }
      }catch(Exception e){
          e.printStackTrace();
      }
     return false;
    }

    /**
     * 1 for "Dropped", 2 for "Completed", and 0 for any other status, including none.
     */
    public int getReqChatTypeForChatId(Long chatId){
        int chatType = 0;
        String chat_status = getChatStatus(chatId);
        if("Dropped".equals(chat_status)){
            chatType = 1;
        }
        else if("Completed".equals(chat_status)){
            chatType = 2;
        }
        return chatType;
    }

    /**
     * Keys depend on the user type. Types other than Technician and Requester get only
     * IS_SDP_CHAT_ENABLED. On failure the keys filled so far are returned.
     */
    public JSONObject getChatConfigJsonForMobileApp(Long userId, String userType) throws Exception{

        JSONObject chatObj = new JSONObject();
        try {
            chatObj.put("IS_SDP_CHAT_ENABLED", getIsSDPChatEnabled());

            if ("Technician".equals(userType)) {
                chatObj.put("IS_TECH_CHAT_ENABLED", isTechnicianChatEnabled());
                chatObj.put("IS_REQUESTER_CHAT_ENABLED_FOR_USER",isRequeterChatEnabledForTech(userId));
                chatObj.put("IS_COLLABORATORS_CHAT_ENABLED", isCollaboratorsChatEnabled());
            }
            if ("Requester".equals(userType)) {
                chatObj.put("IS_CHAT_ENABLED_FOR_USER", isChatEnabled(userId, userType));
                chatObj.put("IS_NEW_REQ_CHAT_ENABLED", getIsNewReqChatEnabled());
                chatObj.put("IS_SUPPORT_GROUP_MANDATE", isSupportGroupMandate());
                chatObj.put("IS_SDP_EXT_CHAT_ENABLED", getIsExtChatEnabled());
            }
        }catch(Exception e){
            e.printStackTrace();
        }
        return chatObj;
    }

    /**
     * Attachment IDs are read before the Chat row is deleted. The lookup joins from Chat, so it
     * would find nothing afterwards. Attachments are bulk-deleted as the system user, and only if
     * any were found.
     */
    public void deleteChatDetails(Long chatId) throws Exception{

        try{
            DataObject chatAttachmentsObj = getChatAttachmentsDataObj(chatId);
            ArrayList<Long> attachmentsList = new ArrayList();
            if(chatAttachmentsObj!=null && chatAttachmentsObj.containsTable("ChatAttachments")){
                Iterator iter = chatAttachmentsObj.getRows("ChatAttachments");
                while (iter.hasNext()) {
                    Row row = (Row) iter.next();
                    Long attachmentId = (Long) row.getLong("ATTACHMENTID");
                    attachmentsList.add(attachmentId);
                }
            }

            Criteria del_crit = new Criteria(Column.getColumn("Chat", "ID"), chatId, QueryConstants.EQUAL);
            resutil.delete(del_crit);
            if(attachmentsList.size() >0){
                Long[] idsArray = attachmentsList.toArray(new Long[attachmentsList.size()]);
                SDPAPIUtil.invokeBulkDelete("attachment", idsArray, null, sdUtil.getSystemUser(), true, true,false,null,Boolean.FALSE);
            }
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Inner joins mean a chat with no attachment-bearing messages yields no ChatAttachments table.
     * Returns null on error, which the caller checks.
     */
    private DataObject getChatAttachmentsDataObj(Long chatId) throws Exception{

        DataObject chatObj = null;
        try {
            Table chatTable = new Table("Chat");
            SelectQuery selectQuery = new SelectQueryImpl(chatTable);

            Join join1 = new Join("Chat", "Chat_Info", new String[]{"ID"}, new String[]{"CHATID"}, Join.INNER_JOIN);
            selectQuery.addJoin(join1);

            Join join2 = new Join("Chat_Info", "ChatAttachments", new String[]{"CHAT_INFOID"}, new String[]{"CHAT_INFOID"}, Join.INNER_JOIN);
            selectQuery.addJoin(join2);

            selectQuery.addSelectColumn(new Column("Chat", "ID"));
            selectQuery.addSelectColumn(new Column("Chat_Info", "*"));
            selectQuery.addSelectColumn(new Column("ChatAttachments", "*"));
            Criteria crit = new Criteria(new Column("Chat", "ID"), chatId, QueryConstants.EQUAL);
            selectQuery.setCriteria(crit);

            chatObj = resutil.get(selectQuery);
        }catch(Exception e){
            e.printStackTrace();
        }
        return chatObj;
    }

    /**
     * Only memberships with status "active" are returned.
     */
    public ArrayList<Long> getChatIdsForTheUser(Long userId) throws Exception{

        ArrayList<Long> chatIds = new ArrayList();
        SelectQuery sqImpl = new SelectQueryImpl(Table.getTable("ChatUsers"));
        sqImpl.addSelectColumn(Column.getColumn("ChatUsers", "ID"));
        sqImpl.addSelectColumn(Column.getColumn("ChatUsers", "USERID"));
        sqImpl.addSelectColumn(Column.getColumn("ChatUsers", "CHATID"));
        sqImpl.addSelectColumn(Column.getColumn("ChatUsers", "STATUS"));
        sqImpl.setCriteria(new Criteria(Column.getColumn("ChatUsers", "USERID"), userId, QueryConstants.EQUAL).and(new Criteria(Column.getColumn("ChatUsers", "STATUS"), "active", QueryConstants.EQUAL)));
        DataObject chatUsersDo = DataAccessUtil.getInstance().get(sqImpl);
        Iterator iter = chatUsersDo.getRows("ChatUsers");
        while (iter.hasNext()) {
            Row chatusersRow = (Row) iter.next();
            chatIds.add(chatusersRow.getLong("CHATID"));
        }
        return chatIds;
    }

    /**
     * Records a single generic "Updated" audit entry for a chat setting edit. Failures are
     * rethrown to the caller.
     */
    private void addHistory(Long entityId) throws Exception{
        HashMap<String, Object> paramMap = new HashMap<String, Object>();
        ArrayList<FieldDiff> fieldDiffArrayList = new ArrayList<FieldDiff>();
        paramMap.put("entityId", entityId);
        paramMap.put("module", "chat_setting");
        paramMap.put("operation", "edit");
        fieldDiffArrayList.add(new FieldDiff("value", null, "Updated"));
        if(fieldDiffArrayList.size()>0){
            try{
                AdminAuditHistoryUtil.getInstance().populateAdminAuditHistory(fieldDiffArrayList, null, paramMap);
            }
            catch (Exception ex){
                throw ex;
            }
        }
    }

    /**
     * Members are sorted by start time, earliest first. An error gives an empty array.
     */
    public JSONArray getChatmembers(Long chatId) throws Exception{
        JSONArray chatMembers  = new JSONArray();
        try{
            JSONObject listInfo = new JSONObject();
            listInfo.put("sort_field", "start_time");
            listInfo.put("sort_order", "asc");
            APIResult apiResult= SDPAPIUtil.invokeListAPICall("chat_user",listInfo,"chats/"+chatId+"/members",null,Boolean.valueOf(false),Boolean.valueOf(false)).result;
            chatMembers = apiResult.getResultJSON(EntityOperation.GET).getJSONArray("members");
        }catch(Exception e){
            e.printStackTrace();
        }
        return chatMembers;
    }

    /**
     * The latest 25 messages, newest first, as the raw list response. An error gives an empty
     * object.
     */
    public JSONObject getChatMessages(Long chatId) throws Exception{
        JSONObject chatMessages  = new JSONObject();
        try{
            JSONObject listInfo = new JSONObject();
            listInfo.put("row_count",25);
            listInfo.put("sort_field", "time");
            listInfo.put("sort_order", "desc");
            APIResult apiResult= SDPAPIUtil.invokeListAPICall("chat_info",listInfo,"chats/"+chatId+"/messages",null,Boolean.valueOf(false),Boolean.valueOf(false)).result;
            chatMessages = apiResult.getResultJSON(EntityOperation.GET);
        }catch(Exception e){
            e.printStackTrace();
        }
        return chatMessages;
    }

    /**
     * Only these four entity names count as technician chats. Anything else, including null, is
     * false.
     */
    public boolean isChatForTechniciansByEntity(String entityStr) {

        boolean isTechChat = false;
        if("technician_chat".equals(entityStr)||"support_group_chat".equals(entityStr)||"collaborators_chat".equals(entityStr)||"fluid_group_chat".equals(entityStr)){
            isTechChat = true;
        }
        return isTechChat;
    }
    /**
     * In technician chats, "online" needs both technician availability and an active notification
     * login. In other chats, the login alone is enough.
     */
    public String getChatMemberOnlineStatus(boolean is_tech_chat,Long id) throws Exception{
        String status ="offline";
        if(is_tech_chat){
            if(techUtil.isTechnicianOnline(id,"Technician") && notifUtil.isUserLoggedIn(id.toString())) {
                status = "online";
            }
        }
        else{
            if(notifUtil.isUserLoggedIn(id.toString())){
                status = "online";
            }
        }
        return status;
    }
}
