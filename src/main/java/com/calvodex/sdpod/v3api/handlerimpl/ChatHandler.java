/*
 * Serves the chat entity of the API. It turns named list filters into query criteria and runs chat
 * actions such as pickup, transfer, close, join, leave and member changes as convenience
 * operations. It reuses an existing chat on add and narrows authorization and reference lookups by
 * chat type. Most branches depend on the chat status and chat type strings read through ChatUtil.
 * Utility singletons are cached in fields by getFilterCriteria, handleOperation and add.
 * NotificationUtil's per-user list of opened technician chats links the methods: getEntity and add
 * record entries, remove_chat deletes one, and the active_chats filter reads them.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.AbstractEntityHandler;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.interfaces.EntityValidatorUtil;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.message.MessageType;
import com.calvodex.sdpod.v3api.rule.Rule;
import com.calvodex.sdpod.v3api.rule.RuleParser;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.calvodex.sdpod.v3api.utils.workorder.WorkOrderAPIUtil;
import com.calvodex.servicedesk.notification.realtimenotification.websocket.Message;
import com.calvodex.servicedesk.notification.realtimenotification.websocket.NotificationServlet;
import com.calvodex.servicedesk.notification.realtimenotification.websocket.NotificationUtil;
import com.calvodex.servicedesk.notification.util.TechnicianSpaceUtil;
import com.calvodex.servicedesk.utils.ChannelUtil;
import com.calvodex.servicedesk.utils.ChatUtil;
import com.calvodex.servicedesk.utils.TechnicianAvailabilityUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Overrides hooks of DefaultEntityHandler for listing, reading, adding, authorizing and custom
 * operations on chats. Anything not handled here falls through to the superclass, as
 * handleOperation does for unknown operation names.
 */
public class ChatHandler extends DefaultEntityHandler {

    private static Logger logger = Logger.getLogger(ChatHandler.class.getName());
    /**
     * Cached ServiceDeskUtil singleton, assigned in getFilterCriteria, handleOperation and add
     * before use. The operation branches use it for user types, user names and login lookups.
     */
    private ServiceDeskUtil sdUtil = null;
    /**
     * Cached NotificationUtil singleton holding in-memory chat state such as opened technician
     * chats and pending transfer messages. getEntity reads it without assigning it, so there it
     * holds whatever an earlier call on this handler stored.
     */
    private NotificationUtil notifUtil = null;
    /**
     * Cached TechnicianAvailabilityUtil singleton, assigned only in handleOperation and used there
     * to check that a transfer target is online.
     */
    private TechnicianAvailabilityUtil techUtil = null;

    /**
     * Hands the chat Entity definition to the superclass. No chat-specific setup happens at
     * construction, so the three utility fields stay null until a method assigns them.
     */
    public ChatHandler(Entity entity) {
        super(entity);
    }

    /**
     * Builds the criteria for chat lists from the filter_by JSON, whose name selects one of the
     * cases below. A null filter_by limits the list to chats the caller sent. An unknown name
     * leaves criteria null. Any exception is printed and swallowed, and whatever criteria had been
     * built until then is returned, which may be null when a step failed early.
     */
    @Override
    protected Criteria getFilterCriteria(SelectQuery sq, ListInfo input, NavigationInfo navigationInfo) {
        String filterBy = input.getFilterBy();
        Criteria criteria = null;
        try {
            this.sdUtil = ServiceDeskUtil.getInstance();
            this.notifUtil =NotificationUtil.getInstance();
            ChatUtil chatUtil = ChatUtil.getInstance();
            // The caller's id and user type scope the personal filters. The type strings compared
            // below are "Requester" and "Technician"; any other type leaves the my_chats criteria
            // null.
            long userId = APIContext.getAPIRequest().userId;
            String sdp_user_type = this.sdUtil.getUserType(userId);

            if (filterBy!=null) {
                // filter_by is itself a JSON string. A missing name makes getString throw, and the
                // outer handler catches it.
                JSONObject filterByJson = new JSONObject(filterBy);
                String filterName = filterByJson.getString("name");
                if ("my_recent_chats".equals(filterName) || "my_chats".equals(filterName)) {
                    try {
                        // Built first so both user-type branches can append it: it keeps out chats
                        // whose CHAT_ENTITY matches the value from getZiaChatEntity. A failure
                        // here or in the branches is caught by the inner handler, leaving criteria
                        // as last assigned.
                        Criteria ziaExcludeCrit = new Criteria(Column.getColumn("Chat","CHAT_ENTITY"),ChatUtil.getInstance().getZiaChatEntity(),1);
                        if ("Requester".equals(sdp_user_type)) {
                            criteria = new Criteria(Column.getColumn("Chat","SENDERID"), userId, 0);
                            criteria = criteria.and(ziaExcludeCrit);

                        }else if("Technician".equals(sdp_user_type)) {
                            // Technicians see chats they belong to. The ids from
                            // getChatIdsForTheUser become a list condition on Chat.ID, which is
                            // further restricted by a LAST_MESG_INFO condition against null and by
                            // the exclusion above.
                            ArrayList<Long> chatIds = chatUtil.getChatIdsForTheUser(userId);
                            criteria = new Criteria(Column.getColumn("Chat","ID"),chatIds.toArray(),8);
                            criteria = criteria.and(new Criteria(Column.getColumn("Chat","LAST_MESG_INFO"),null,1));
                            criteria = criteria.and(ziaExcludeCrit);
                        }
                    }catch (Exception e) {
                        e.printStackTrace();
                    }
                } else if ("unread_chats".equals(filterName)) {
                    // Unread chats come from this user's notification counts. Each entry of its
                    // chat_array is copied into a plain list so it can be passed as an array to a
                    // Chat.ID list condition. An empty chat_array gives an empty array.
                    JSONObject chatCountObj = TechnicianSpaceUtil.getInstance().getChatNotificationCount(new Long(userId));
                    JSONArray chatArray = (JSONArray)chatCountObj.get("chat_array");
                    int len = chatArray.length();
                    ArrayList chatList = new ArrayList();
                    for (int i=0;i<len;i++){
                        chatList.add((chatArray.get(i)));
                    }

                    criteria = new Criteria(Column.getColumn("Chat","ID"),chatList.toArray(),8);
                }else if ("active_chats".equals(filterName)) {

                    criteria = new Criteria(Column.getColumn("ChatUsers","USERID"),userId,0);
                    criteria = criteria.and(new Criteria(Column.getColumn("ChatUsers","STATUS"),"active", 0));

                    Criteria chatStatusCriteria = new Criteria(Column.getColumn("Chat","STATUS"),chatUtil.getChatStatusID("ongoing"),0);

                    if("Requester".equals(sdp_user_type)) {
                        chatStatusCriteria = chatStatusCriteria.or(new Criteria(Column.getColumn("Chat","STATUS"),chatUtil.getChatStatusID("unpicked"),0));
                    }

                    criteria = criteria.and(chatStatusCriteria);

                    // By default only requester_chat and tech_req_chat types qualify. Chats from
                    // the opened list below are OR-ed in as an exception to this type rule.
                    Criteria chatTypeCrit = new Criteria(Column.getColumn("Chat","CHAT_ENTITY"),chatUtil.getChatEntityNumber("requester_chat"),0);
                    chatTypeCrit = chatTypeCrit.or(new Criteria(Column.getColumn("Chat","CHAT_ENTITY"),chatUtil.getChatEntityNumber("tech_req_chat"),0));

                    Criteria openTechChatCrit = null;
                    // Ids of technician chats this user has opened, recorded by getEntity and add
                    // and removed by remove_chat. When the list is empty, no extra clause is built
                    // and only the type rule applies.
                    ArrayList openTechChatList = this.notifUtil.getUserOpenedTechChatList(Long.toString(userId));

                    if(openTechChatList.size() > 0) {
                        openTechChatCrit = new Criteria(Column.getColumn("Chat","ID"),openTechChatList.toArray(),8);
                    }
                    if(openTechChatCrit != null) {
                        // For requesters, an opened chat counts only if it is a channel chat;
                        // technicians get every chat in the list.
                        if("Requester".equals(sdp_user_type)) {
                            openTechChatCrit = openTechChatCrit.and(new Criteria(Column.getColumn("Chat","CHAT_ENTITY"),chatUtil.getChatEntityNumber("channel"),0));
                        }
                        // Example: a technician with opened list [42] gets (active member AND
                        // ongoing) AND (requester_chat OR tech_req_chat OR Chat.ID in [42]).
                        criteria = criteria.and(chatTypeCrit.or(openTechChatCrit));

                    }else{
                        criteria = criteria.and(chatTypeCrit);
                    }

                } else if ("ongoing".equals(filterName)) {
                    // Ongoing and unpicked lists cover only requester_chat chats, unlike
                    // active_chats, which also admits tech_req_chat.
                    criteria = new Criteria(Column.getColumn("Chat","STATUS"),chatUtil.getChatStatusID("ongoing"),0);
                    criteria = criteria.and(new Criteria(Column.getColumn("Chat","CHAT_ENTITY"),chatUtil.getChatEntityNumber("requester_chat"),0));


                } else if ("unpicked".equals(filterName)) {
                    criteria = new Criteria(Column.getColumn("Chat","STATUS"),chatUtil.getChatStatusID("unpicked"),0);
                    criteria = criteria.and(new Criteria(Column.getColumn("Chat","CHAT_ENTITY"),chatUtil.getChatEntityNumber("requester_chat"),0));
                    // Unpicked chats are further limited by comparing START, with code 5, against
                    // the current time minus the configured wait time. For example, at 1,000,000
                    // ms with a wait time of 300,000 ms the cutoff is 700,000.
                    long time = (new Long(System.currentTimeMillis())) - chatUtil.getChatWaitTime();
                    criteria = criteria.and(new Criteria(new Column("Chat", "START"), time, 5));
                } else if (("missed_today".equals(filterName)) || ("missed_this_week".equals(filterName)) || ("missed_this_month".equals(filterName)) || ("missed_this_year".equals(filterName)) || ("missed_last_year".equals(filterName))) {
                    criteria = new Criteria(Column.getColumn("Chat","STATUS"),chatUtil.getChatStatusID("missed"),0);
                    criteria = criteria.and(new Criteria(Column.getColumn("Chat","CHAT_ENTITY"),chatUtil.getChatEntityNumber("requester_chat"),0));
                    String duration = filterName.substring(7,filterName.length());
                    criteria = criteria.and(chatUtil.getChatTimeCriteria(duration,"START"));
                }
                else if(("completed_today".equals(filterName)) || ("completed_this_week".equals(filterName)) || ("completed_this_month".equals(filterName)) || ("completed_this_year".equals(filterName)) || ("completed_last_year".equals(filterName))) {
                    criteria = new Criteria(Column.getColumn("Chat","STATUS"),chatUtil.getChatStatusID("completed"),0);
                    criteria = criteria.and(new Criteria(Column.getColumn("Chat","CHAT_ENTITY"),chatUtil.getChatEntityNumber("requester_chat"),0));
                    String duration = filterName.substring(10,filterName.length());
                    criteria = criteria.and(chatUtil.getChatTimeCriteria(duration,"FINISH"));
                }

                else if("common_chats".equals(filterName)) {
                    JSONObject listInfo = input.getListInfo();
                    Object search_criteria_str = listInfo.get("search_criteria");
                    Long otherTechId = null;
                    // search_criteria may be an empty string rather than an object; then no other
                    // user is read and criteria stays null. Any field other than members.member.id
                    // is ignored the same way.
                    if(!"".equals(search_criteria_str)) {
                        JSONObject search_crit_obj = listInfo.getJSONObject("search_criteria");
                        String search_field = search_crit_obj.getString("field");

                        if("members.member.id".equals(search_field)) {
                            otherTechId = search_crit_obj.getLong("value");
                        }
                    }
                    if(otherTechId != null)
                    {
                        // Subquery of CHATID values from ChatUsers rows for the other user, with
                        // STATUS compared to "active" using code 2. It is wrapped as a
                        // DerivedColumn so it can serve as the value of the outer condition.
                        SelectQuery subQuery = new SelectQueryImpl(Table.getTable("ChatUsers"));
                        subQuery.addSelectColumn(Column.getColumn("ChatUsers","CHATID"));
                        Criteria userCrit = new Criteria(Column.getColumn("ChatUsers","STATUS"),"active",2);
                        userCrit =userCrit.and(new Criteria(Column.getColumn("ChatUsers","USERID"),otherTechId,0));
                        subQuery.setCriteria(userCrit);

                        DerivedColumn valueColumn = new DerivedColumn("ChatUsers",subQuery);

                        // The outer rows are the caller's own ChatUsers rows with the same STATUS
                        // test. Their CHATID is checked against the subquery with code 8, the code
                        // used for the id lists above. The LAST_MESG_INFO condition repeats the
                        // one used for my_chats.
                        Criteria crit = new Criteria(Column.getColumn("ChatUsers","USERID"),userId,0);
                        crit = crit.and(new Criteria(Column.getColumn("ChatUsers", "STATUS"), "active", 2));
                        crit = crit.and(new Criteria(Column.getColumn("ChatUsers","CHATID"),valueColumn,8));
                        crit = crit.and(new Criteria(Column.getColumn("Chat", "LAST_MESG_INFO"), null, 1));

                        criteria = crit;
                    }

                }
            }
            else {
                // Without filter_by, the list defaults to chats whose SENDERID is the caller.
                criteria = new Criteria(Column.getColumn("Chat","SENDERID"),userId, 0);
            }

        }catch(Exception e){
            e.printStackTrace();
        }
        return criteria;
    }

    /**
     * Adds the Chat-to-ChatUsers join on Chat.ID and ChatUsers.CHATID before the superclass adds
     * its columns, because the active_chats and common_chats criteria reference ChatUsers columns.
     * Unlike getFilterCriteria, a filter_by without a name throws out of this method.
     */
    @Override
    protected void addSelectColumnsToSelectQuery(SelectQuery query, ListInfo input) throws Exception {
        String filterBy = input.getFilterBy();
        if (filterBy != null) {
            JSONObject filterByJson = new JSONObject(filterBy);
            String filterName = filterByJson.getString("name");
            if ("active_chats".equals(filterName) || "common_chats".equals(filterName)) {
                Join chatUsersJoin = new Join("Chat", "ChatUsers", new String[]{"ID"}, new String[]{"CHATID"}, 1);
                query.addJoin(chatUsersJoin);
            }
        }
        super.addSelectColumnsToSelectQuery(query, input);
    }

    /**
     * Records the chat in the caller's opened technician chats before delegating the read, so a
     * viewed technician chat becomes eligible for the active_chats list until remove_chat drops
     * it. The chat id comes from apiRequest.entityId, not the id parameter. Any failure while
     * recording is printed and ignored, so the read still runs.
     */
    @Override
    public APIResult getEntity(Long id, APIRequest apiRequest) {
        Long chatId = apiRequest.entityId;
        ChatUtil chatUtil = ChatUtil.getInstance();
        try{
            if(chatUtil.isChatExists(chatId) && this.entity != null) {
                long userId = apiRequest.userId;
                if(chatUtil.isChatForTechnicians(chatId)) {
                    this.notifUtil.addUserOpenedTechChat(Long.toString(userId), chatId.toString());
                }
            }
        }catch(Exception e)
        {
            e.printStackTrace();
        }
        return super.getEntity(id, apiRequest);
    }

    /**
     * Dispatches chat actions by apiRequest.convenienceOperationName. Each branch checks chat
     * status, chat type and the caller's permissions through ChatUtil, then either throws
     * SDPAPIException or returns a result. Names not listed fall through to the superclass.
     */
    @Override
    public APIResult handleOperation(APIRequest apiRequest) throws SDPAPIException, Exception {
        // When chat is disabled, only a GET by an admin passes: a non-GET throws for every role,
        // and a GET throws for non-admins. With chat enabled this check never throws.
        if(!ChatUtil.getInstance().getIsSDPChatEnabled() && (!apiRequest.operation.equals(EntityOperation.GET) || !HdServiceDeskUtil.getInstance().isSDAdmin())) {
            throw new SDPAPIException("api.chat.disabled.message",4020);
        }

		this.sdUtil = ServiceDeskUtil.getInstance();
		this.notifUtil = NotificationUtil.getInstance();
        this.techUtil = TechnicianAvailabilityUtil.getInstance();
		String convenienceOperationName = apiRequest.convenienceOperationName;
		ChatUtil chatUtil = ChatUtil.getInstance();
		long userId = apiRequest.userId;
		Long chatId = apiRequest.entityId;
		// Defaults for requests without an entity id: the checks below then see status "New" and
		// type "requester_chat". With an id, a chat that doesn't exist fails at once with code
		// 4007, and otherwise the real status and type replace the defaults.
		String chat_status = "New";
		String chat_entity = "requester_chat";

		if (chatId!=null) {
            if(!chatUtil.isChatExists(chatId)) {
                throw new SDPAPIException(4007);
            }
			chat_status = chatUtil.getChatStatus(chatId);
            chat_entity = chatUtil.getChatEntityType(chatId);
        }
        // Pickup adds the caller as a member and marks the chat Running in ChatUtil's chat map. It
        // then saves status ongoing through edit, using a fresh bean that carries only the status.
        // The action is logged after the edit, and the response is whatever edit put into
        // apiRequest.er.
        if(convenienceOperationName.equals("pickup")) {
            if(!chatUtil.checkIsUserPermitted(chatId, userId, "pickup")) {
                throw new SDPAPIException("api.chat.operation.not.allowed", 4020);
            }else{
                chatUtil.addMemberToChat(chatId, userId);
                chatUtil.updateChatMap(chatId, userId, "Running", null);

                JSONObject statusObj = new JSONObject();
                statusObj.put("id",chatUtil.getChatStatusID("ongoing"));
                EntityBeanObject Obj = EntityBeanObject.getNewBeanObject(this.entity);
                Obj.put("status",statusObj.toString());
                apiRequest.inputData.setEntityBeanObject(Obj);
                edit(apiRequest);
                chatUtil.addChatAction("chat.action.picked.chat",userId, chatId,null,null,null);

                return new APIResult(apiRequest.er);
            }
        }
        else if(convenienceOperationName.equals("transfer")) {
            if(!chatUtil.checkIsUserPermitted(chatId, userId, convenienceOperationName)) {
                throw new SDPAPIException(4002);
            }else{
                if(!"requester_chat".equals(chat_entity)) {
                    throw new SDPAPIException("api.chat.transfer.chat.warning",4020);
                }
                else if(!"Running".equals(chat_status)){
                    throw new SDPAPIException("api.chat.transfer.chat.warning",4020);
                }
                else{
                    Message msg = this.notifUtil.getChatMemoryMessage(chatId.toString(), "new_transfer_chat");

                    if (msg != null) {
                        throw new SDPAPIException("api.chat.tranfer.chat.warning.message",4020);
                    }
                    else {
                        JSONObject inputData = apiRequest.inputData.getInputJSON();
                        // The target comes from chat.technician.id in the request body. A missing
                        // key makes org.json throw, and the exception leaves this method.
                        long transferTo = inputData.getJSONObject("chat").getJSONObject("technician").getLong("id");

                        if(!chatUtil.isChatEnabledForTheUser(transferTo)) {
                            throw new SDPAPIException("api.chat.user.chat.disabled.message", 4020);
                        }

                        // The target must have chat enabled, be a Technician, be logged in
                        // according to NotificationUtil and be online according to
                        // TechnicianAvailabilityUtil. Transferring to oneself is rejected next.
                        if(!"Technician".equals(this.sdUtil.getUserType(transferTo)) || !this.notifUtil.isUserLoggedIn(Long.toString(transferTo)) || !this.techUtil.isTechnicianOnline(new Long(transferTo), "Technician")) {
                            throw new SDPAPIException("api.chat.user.transfer.warning.message",4020);

                        }
                        else {
                            if(userId == transferTo) {
                                throw new SDPAPIException("api.chat.transfer.chat.warning",4020);
                            }else{
                                // The transferring user becomes transfer_inactive and the target
                                // transfer_idle. intimateTransferChat then notifies the target,
                                // and the returned body is a fresh internal GET of the chat.
                                chatUtil.addMemberToChat(chatId, userId,"transfer_inactive");
                                chatUtil.addMemberToChat(chatId, transferTo, "transfer_idle");
                                chatUtil.intimateTransferChat(userId, chatId, transferTo);
                                APIResult apiResult = SDPAPIUtil.invokeGetAPI("chat",chatId,null,null, false,false, false,null).result;
                                return apiResult;
                            }
                        }

                    }

                }
            }
        }
        else if(convenienceOperationName.equals("accept_transfer")) {
            if("Running".equals(chat_status) && "requester_chat".equals(chat_entity)) {
                boolean canAccept = chatUtil.checkTransferChatAccept(userId,chatId);
                if(!canAccept) {
                    throw new SDPAPIException(4002);
                }else{

                    String techId = chatUtil.getChatTechnicianID(chatId);

                    chatUtil.addMemberToChat(chatId, userId,"active");
                    chatUtil.makeUserInactive(new Long(techId),chatId);
                    chatUtil.removeChatUser(techId, chatId);

                    // updateChatMap gets null for both status and type here, while pickup passes
                    // "Running".
                    chatUtil.updateChatMap(chatId, userId, null, null);
                    chatUtil.intimateAcceptTransferNew(techId, chatId, userId);
                    chatUtil.addChatAction("chat.transfered.to",new Long(techId),chatId,userId,null,null);
                    APIResult apiResult = SDPAPIUtil.invokeGetAPI("chat",chatId,null,null, false,false, false,null).result;
                    return apiResult;
                }
            }
            else{
                throw new SDPAPIException("api.chat.transfer.chat.warning",4020);
            }

        }
        else if(convenienceOperationName.equals("reject_transfer")) {
            if("Running".equals(chat_status) && "requester_chat".equals(chat_entity)) {
                boolean canReject = chatUtil.checkTransferChatAccept(userId,chatId);
                if(!canReject) {
                    throw new SDPAPIException("api.chat.operation.not.allowed",4020);
                }else{
                    String techId = chatUtil.getChatTechnicianID(chatId);
                    chatUtil.makeUserInactive(new Long(techId),chatId);
                    chatUtil.addMemberToChat(chatId, userId,"transfer_rejected");
                    chatUtil.addMemberToChat(chatId, new Long(techId),"active");

                    chatUtil.intimateRejectTransferNew(techId, chatId, userId);
                    chatUtil.addChatAction("chat.transfer.requested.rejected",userId,chatId,new Long(techId),null,null);
                    APIResult apiResult = SDPAPIUtil.invokeGetAPI("chat",chatId,null,null, false,false, false,null).result;
                    return apiResult;
                }
            }
            else{
                throw new SDPAPIException("api.chat.transfer.chat.warning",4020);
            }

        }
        else if(convenienceOperationName.equals("close") || convenienceOperationName.equals("close_create_request")) {
            if ("channel".equals(chatUtil.getChatEntityType(chatId))){
                throw new SDPAPIException("api.chat.operation.not.allowed",4020);
            }
            if(("Running".equals(chat_status) || chat_status.equals("New")) && !chatUtil.isChatForTechnicians(chatId)){
                if(!chatUtil.checkIsUserPermitted(chatId, userId, convenienceOperationName)){
                    throw new SDPAPIException("api.chat.operation.not.allowed",4020);
                }else{
                    JSONObject statusObj = new JSONObject();
                    statusObj.put("id",chatUtil.getChatStatusID("completed"));

                    JSONObject endTimeObj = new JSONObject();
                    endTimeObj.put("value",System.currentTimeMillis());

                    // edit saves status completed and an end_time of the current time in
                    // milliseconds.
                    EntityBeanObject Obj = EntityBeanObject.getNewBeanObject(this.entity);
                    Obj.put("status",statusObj.toString());
                    Obj.put("end_time", System.currentTimeMillis());
                    apiRequest.inputData.setEntityBeanObject(Obj);
                    edit(apiRequest);
                    // edit leaves its messages in apiRequest.er. The first EntityMessages entry
                    // receives the localized success text chosen below.
                    EntityMessages messages = apiRequest.er.getMessages().get(0);
                    // A request is created automatically only for close, not close_create_request,
                    // when auto creation is enabled and the caller is a Technician. woID stays
                    // null when the chat already has a request id. So a chat linked to request 17
                    // gets the plain close message, while an unlinked chat for which
                    // createNewChatRequest returns an id gets the create-request message.
                    if(convenienceOperationName.equals("close") && chatUtil.getIsAutoReqCreateEnabled() && "Technician".equals(sdUtil.getUserType(userId))) {
                        Long woID = null;
                        Long reqId = chatUtil.getChatRequestID(chatId);

                        if(reqId == null) {
                            logger.log(Level.INFO, "auto request creation enabled, so creating a new request for the chat:::: {0} ",new Object[]{chatId});
                            woID = chatUtil.createNewChatRequest(chatId, userId);
                        }
                        if(woID != null) {
                            messages.addLocalizedSuccessMessage("api.chat.close.chat.create.request.success");
                        }
                        else {
                            messages.addLocalizedSuccessMessage("api.chat.close.chat.success");
                        }
                    }
                    else {
                        messages.addLocalizedSuccessMessage("api.chat.close.chat.success");
                    }
                    return new APIResult(apiRequest.er);
                }
            }
            else{
                throw new SDPAPIException("api.chat.close.chat.warning",4020);
            }

        }
        else if(convenienceOperationName.equals("leave")) {
            String chatStatus = chatUtil.getChatStatus(chatId);
            if(!"Completed".equals(chatStatus) && !"Dropped".equals(chatStatus)) {
                if(!chatUtil.isTechnicianChatEnabled() && !"channel".equals(chat_entity)) {
                    throw new SDPAPIException("api.tech.chat.disabled.message",4020);
                }

                if(chatUtil.isActiveChatUser(chatId, userId) && ("collaborators_chat".equals(chat_entity) || "fluid_group_chat".equals(chat_entity))) {
                    ArrayList chatUsersList = chatUtil.getChatUsers(chatId);
                    if(!chatUsersList.contains(Long.toString(userId))){
                        throw new SDPAPIException("api.chat.operation.not.allowed",4020);
                    }
                }
                else if("channel".equals(chat_entity)){
                    ChannelUtil channelUtil = ChannelUtil.getInstance();
                    Long channelId = chatUtil.getChatEntityId(chatId);
                    String reqpath = "channels/" + channelId + "/leave";
                    APIResult apiResult = SDPAPIUtil.invokeConvenienceOperation("channel", channelId,reqpath, EntityOperation.UPDATE, null, userId, "leave", null, false, false,false,false,null,false).result;
                    if(!apiResult.er.getFinalStatus().equals(MessageType.SUCCESS)) {
                        return apiResult;
                    }

                }
                else{
                    throw new SDPAPIException("api.chat.operation.not.allowed",4020);
                }

                // Shared completion after the type checks: remove the caller and broadcast
                // member_left. An action is logged only if someone remains, so an emptied chat
                // gets no leave entry. The success message is appended to apiRequest.er.
                chatUtil.leaveChatGroup(chatId, userId);
                chatUtil.intimateAddRemoveMember(chatId,userId, userId,"member_left");
                EntityMessages messages = new EntityMessages();
                messages.addLocalizedMesasge(MessageType.SUCCESS,"chat.left.group");
                if(chatUtil.getChatUsers(chatId).size() > 0) {
                    chatUtil.addChatAction("chat.new.member.leftgroup",userId,chatId,null,null,null);
                }

                APIResult apiResult = new APIResult(apiRequest.er);
                apiResult.er.addMessages(messages);
                return apiResult;
            }
            else{
                throw new SDPAPIException("api.chat.operation.not.allowed",4020);
            }
        }
        else if(convenienceOperationName.equals("join"))
        {
            APIResult apiResult = new APIResult(apiRequest.er);

            if("collaborators_chat".equals(chat_entity)){
                Long workorderId = chatUtil.getChatEntityId(chatId);
                Hashtable collaborators = chatUtil.getCollaboratorsList(workorderId);

                if(!collaborators.containsValue(Long.toString(userId))){
                    throw new SDPAPIException("api.chat.new.member.add.failure",4020);
                }else{
                    ArrayList chatUsersList = chatUtil.getChatUsers(chatId);
                    if(chatUsersList.contains(Long.toString(userId))){
                        throw new SDPAPIException("api.chat.new.member.add.warning.mesg",4020);
                    }
                }
            }
            else if("channel".equals(chat_entity)){

                ChannelUtil channelUtil = ChannelUtil.getInstance();
                Long channelId = chatUtil.getChatEntityId(chatId);
                String  reqpath = "channels/" + channelId + "/join";
                apiResult = SDPAPIUtil.invokeConvenienceOperation("channel", channelId,reqpath, EntityOperation.UPDATE, null, userId, "join", null, false, false,false,false,null,false).result;
                if(!apiResult.er.getFinalStatus().equals(MessageType.SUCCESS)) {
                    return apiResult;
                }

            }
            else{
                throw new SDPAPIException("api.chat.operation.not.allowed", 4020);
            }
            // Membership is added for both types. Only non-channel chats update the chat map and
            // replace the result with a fresh GET, so a channel join returns the channel join API
            // result.
            chatUtil.addMemberToChat(chatId, userId);
            if (!"channel".equals(chat_entity)) {
                chatUtil.updateChatMap(chatId, userId, null, chat_entity);
                apiResult = SDPAPIUtil.invokeGetAPI("chat",chatId,null,null, false,false, false,null).result;
            }
            chatUtil.intimateUserJoinedMessage(chatId, userId);
            chatUtil.addChatAction("chat.new.member.joined",userId,chatId,null,null,null);
            return apiResult;

        }
        else if(convenienceOperationName.equals("add_member")) {

            EntityOrRelationshipResponse response = new EntityOrRelationshipResponse("add_users");
            String chatStatus = chatUtil.getChatStatus(chatId);
            if(!"Completed".equals(chatStatus) && !"Dropped".equals(chatStatus)) {
                if(!chatUtil.isTechnicianChatEnabled() && !"channel".equals(chat_entity)){
                    throw new SDPAPIException("api.tech.chat.disabled.message",4020);
                }

                JSONObject inputData = apiRequest.inputData.getInputJSON();
                JSONArray newMembers = new JSONArray();
                // Input is either a users array of ids or a single chat.technician.id, which
                // becomes a one-element array so both forms share the loop.
                if(inputData.has("users")) {
                    newMembers = inputData.getJSONArray("users");
                }
                else{
                    long newMemId = inputData.getJSONObject("chat").getJSONObject("technician").getLong("id");
                    newMembers.put(newMemId);
                }
                EntityMessages em = new EntityMessages();

                JSONObject msgObj = new JSONObject();
                msgObj.put("by",userId);
                JSONArray users = new JSONArray();
                JSONArray bulkmembers = new JSONArray();
                int len = newMembers.length();
                for (int i=0; i<len;i++) {
                    try{
                        long memberId = newMembers.getLong(i);

                        // Non-channel members must be technicians with a login, found in
                        // getLoginExistsTechnicians; channel members only need a login name.
                        // Otherwise code 4001 is thrown for that member.
                        if(!"channel".equals(chat_entity) ) {
                            LinkedHashMap usersMap = this.sdUtil.getLoginExistsTechnicians();
                            if(!usersMap.containsKey(memberId)) {
                                throw new SDPAPIException(4001);
                            }
                        }else{
                            if (sdUtil.getLoginNameFor(memberId) == null) {
                                throw new SDPAPIException(4001);
                            }
                        }
                        // The caller must be an active member. For technician_chat,
                        // collaborators_chat and fluid_group_chat the else branch below applies.
                        // For other types the inner test allows only channel chats, where the
                        // member is added through the channel_user add API with the Member role.
                        // An inactive caller, or any other type, is refused.
                        if(!chatUtil.isActiveChatUser(chatId, userId) || (!"technician_chat".equals(chat_entity) && !"collaborators_chat".equals(chat_entity) && !"fluid_group_chat".equals(chat_entity)))
                        {
                            if(!chatUtil.isActiveChatUser(chatId, userId) || !"channel".equals(chat_entity)){
                                throw new SDPAPIException("api.chat.operation.not.allowed",4020);
                            }
                            else{
                                Long channelId = chatUtil.getChatEntityId(chatId);
                                JSONObject channel_role = new JSONObject();
                                JSONObject member = new JSONObject();
                                JSONObject channel_user = new JSONObject();
                                member.put("id",memberId);
                                channel_user.put("member",member);
                                channel_role.put("id",ChannelUtil.getInstance().getChannelUserRoleId("Member"));
                                channel_user.put("channel_role",channel_role);

                                APIResult res = SDPAPIUtil.invokeAddAPI("channel_user","channels/"+channelId+"/users",channel_user,null, false,false,false,false,null,false,false).result;
                                if(!res.er.getFinalStatus().equals(MessageType.SUCCESS)) {
                                    // On failure, the first message text of the channel API
                                    // response becomes this member's exception, so the per-member
                                    // catch reports it.
                                    throw new SDPAPIException(res.er.getResultJSON(EntityOperation.ADD).getJSONObject("response_status").getJSONArray("messages").getJSONObject(0).getString("message"),4001);
                                }

                            }
                        }
                        else {
                            // Group-type chats need chat and technician chat enabled, reject users
                            // whose type is "requester", and reject ids already in getChatUsers.
                            if(("requester".equals(this.sdUtil.getUserType(memberId))) || !chatUtil.getIsSDPChatEnabled() || !chatUtil.isTechnicianChatEnabled()){
                                throw new SDPAPIException("api.chat.operation.not.allowed",4020);
                            }
                            else {
                                ArrayList chatUsersList = chatUtil.getChatUsers(chatId);
                                if(chatUsersList.contains(Long.toString(memberId))){
                                    throw new SDPAPIException("api.chat.new.member.add.warning.mesg",4020);
                                }
                            }
                        }

                        chatUtil.addMemberToChat(chatId, memberId,"active");
                        // Non-channel chats get one edit per member that sets status ongoing.
                        // Unless the chat is a collaborators_chat, the edit also sets the entity
                        // to fluid_group_chat, so a technician_chat becomes a fluid_group_chat on
                        // its first added member.
                        if(!"channel".equals(chat_entity)) {
                            chatUtil.updateChatMap(chatId, memberId, null, null);

                            JSONObject statusObj = new JSONObject();
                            statusObj.put("id",chatUtil.getChatStatusID("ongoing"));
                            EntityBeanObject Obj = EntityBeanObject.getNewBeanObject(this.entity);
                            Obj.put("status",statusObj.toString());
                            if(!"collaborators_chat".equals(chat_entity)){
                                Obj.put("entity",chatUtil.getChatEntityNumber("fluid_group_chat"));
                            }
                            apiRequest.inputData.setEntityBeanObject(Obj);
                            edit(apiRequest);
                        }


                        // Internal calls send no notifications. With one requested member, the
                        // action and broadcast happen per member; with several, names and ids are
                        // collected for one bulk notice after the loop.
                        if(!apiRequest.isInternalCall()){
                            if(newMembers.length()<= 1 ){
                                chatUtil.addChatAction("chat.new.member.added.by",userId,chatId,memberId,null,null);
                                chatUtil.intimateAddRemoveMember(chatId,userId,memberId,"new_member_added");
                            }
                            else{
                                JSONObject temp = new JSONObject();
                                Long id = newMembers.getLong(i);
                                temp.put("id",id);
                                temp.put("name",this.sdUtil.getUserName(id));
                                users.put(temp);
                                bulkmembers.put(newMembers.get(i));
                            }
                        }
                        // A success message is added for each member that got this far, so a batch
                        // of three with one failure carries two successes and one failure.
                        em.addLocalizedSuccessMessage("sdp.admin.common.addedsuccessfully");
                    }catch (Exception ex) {
                        ex.printStackTrace();
                        em.addFailure(ex);
                        logger.log(Level.SEVERE, ex.getMessage(), ex);
                    }
                }
                // The bulk notice goes out only when more than one id was collected. Example:
                // three ids with only one success leave bulkmembers at one entry, and nothing is
                // sent.
                if(bulkmembers.length() > 1)
                {
                    msgObj.put("users",users);
                    if(bulkmembers.length() > 0) {
                        chatUtil.addChatAction("chat.new.member.added.by",userId,chatId,null,null,bulkmembers);
                        chatUtil.intimateChannelStatus("bulk_add_members",userId,chatId,msgObj);
                    }
                }

                response.addMessages(em);
                return new APIResult(response);

            }else{
                throw new SDPAPIException("api.chat.operation.not.allowed",4020);
            }
        }
        else if(convenienceOperationName.equals("remove_member")) {
            if("channel".equals(chat_entity)){
                JSONObject inputData = apiRequest.inputData.getInputJSON();
                Long channelId = chatUtil.getChatEntityId(chatId);
                Long userToDeleteId = inputData.getJSONObject("chat").getJSONObject("user").getLong("id");
                Long channelUserId = ChannelUtil.getInstance().getChannelUserId(channelId,userToDeleteId);
                boolean skipAuth = false;
                if(apiRequest.isInternalCall()){
                   skipAuth = true;
                }
                APIResult res =  SDPAPIUtil.invokeDeleteAPI("channel_user",channelUserId,"channels/"+channelId+"/users/"+channelUserId,userId,skipAuth, false, true,null).result;
                if(!res.er.getFinalStatus().equals(MessageType.SUCCESS)) {
                    return res;
                }
                chatUtil.removeUserFromChat(chatId, userToDeleteId,userId);
                chatUtil.addChatAction("chat.new.member.removed.by",userId,chatId,userToDeleteId,null,null);
                return res;
            }
            else{
                throw new SDPAPIException("api.chat.operation.not.allowed",4020);
            }

        }
        else if(convenienceOperationName.equals("update_title")) {
            if(!"Completed".equals(chat_status) && !"Dropped".equals(chat_status)){
                if("technician_chat".equals(chat_entity) || "support_group_chat".equals(chat_entity) || "tech_req_chat".equals(chat_entity) || "channel".equals(chat_entity)){
                    throw new SDPAPIException("api.chat.title.warning",4020);
                    }
                else
                {
                    if(!chatUtil.isActiveChatUser(chatId,userId)){
                        throw new SDPAPIException(4002);
                    }else{
                        edit(apiRequest);
                        chatUtil.addChatAction("chat.action.rename.chat",userId,chatId,null,apiRequest.inputData.getInputJSON().getJSONObject("chat").getString("title"),null);
                        return new APIResult(apiRequest.er);
                    }
                }
            }
            else {
                throw new SDPAPIException("api.chat.title.warning",4020);
            }
        }else if(convenienceOperationName.equals("get_members_toadd")){
            // If chat or technician chat is disabled, non-channel chats fail. A channel chat fails
            // only when chat itself is disabled. Requester, tech_req and support group chats never
            // offer candidates.
            if((!chatUtil.getIsSDPChatEnabled() || !chatUtil.isTechnicianChatEnabled()) && !"channel".equals(chat_entity)) {
                throw new SDPAPIException("api.chat.disabled.message", 4007);
            }
            else if(!chatUtil.getIsSDPChatEnabled() && "channel".equals(chat_entity)) {
                throw new SDPAPIException("api.chat.disabled.message", 4007);
            }
            else {
                if(!chatUtil.isActiveChatUser(chatId, userId)){
                    throw new SDPAPIException(4002);
                }
                else {
                    if(!chat_entity.equals("requester_chat") && !chat_entity.equals("tech_req_chat") && !chat_entity.equals("support_group_chat")){
                        JSONArray usersArray = new JSONArray();
                        // Channels also require add_member permission on the channel and take an
                        // optional search_tag, empty by default, to narrow candidates. Other chats
                        // use getMembersToAdd, and the users array goes into the response data.
                        if( chat_entity.equals("channel")) {
                            ChannelUtil channelUtil = ChannelUtil.getInstance();
                            Long channelId = chatUtil.getChatEntityId(chatId);
                            if(!channelUtil.checkIfUserPermittedForAction(channelId,userId,"add_member")) {
                                throw new SDPAPIException("api.chat.operation.not.allowed",4020);
                            }
                            JSONObject inputData = apiRequest.inputData.getInputJSON();

                            String search_tag ="";
                            if (inputData != null && inputData.has("search_tag")) {
                                search_tag = inputData.getString("search_tag");
                            }
                            usersArray = channelUtil.getMembersToAddForChannel(channelId,search_tag);
                        }
                        else {
                            usersArray = chatUtil.getMembersToAdd(chatId);
                        }
                        JSONObject usersObj = new JSONObject();
                        usersObj.put("users",usersArray);
                        apiRequest.er.setData(usersObj);
                        apiRequest.er.addMessages(new EntityMessages());
                        return new APIResult(apiRequest.er);
                    }
                    else
                    {
                        throw new SDPAPIException("api.chat.operation.not.allowed",4020);
                    }
                }
            }
        }
        else if(convenienceOperationName.equals("get_techs_totransfer")) {
            // Only an active member who is a Technician, in a requester_chat with chat enabled,
            // gets the logged-in technicians list; all others are refused.
            if(!chatUtil.isActiveChatUser(chatId,userId)){
                throw new SDPAPIException(4002);
            }else{
                String userType = this.sdUtil.getUserType(userId);
                if(chat_entity.equals("requester_chat")){
                    if(!chatUtil.getIsSDPChatEnabled()){
                        throw new SDPAPIException("api.chat.disabled.message", 4020);
                    }
                    else {
                        if("Technician".equals(userType)){
                            JSONArray techArray = chatUtil.getLoggedInTechinicans(userId);
                            JSONObject usersObj = new JSONObject();
                            usersObj.put("users",techArray);
                            apiRequest.er.setData(usersObj);
                            apiRequest.er.addMessages(new EntityMessages());
                            return new APIResult(apiRequest.er);
                        }
                        else{
                            throw new SDPAPIException("sdp.common.operation.autherror",4020);
                        }
                    }
                }else{
                    throw new SDPAPIException("sdp.common.operation.autherror",4020);
                }
            }
        }
        else if(convenienceOperationName.equals("remove_chat")){
            // Drops a technician chat from the caller's opened list in NotificationUtil, which
            // takes it out of the extra clause of the active_chats filter. Chats that are not
            // technician chats are refused.
            if(chatUtil.isChatForTechnicians(chatId)) {
                this.notifUtil.removeUserOpenedTechChat(Long.toString(userId), chatId.toString());
                EntityMessages messages = new EntityMessages();
                messages.addLocalizedMesasge(MessageType.SUCCESS,"api.chat.close.chat.success");
                APIResult apiResult = new APIResult(apiRequest.er);
                apiResult.er.addMessages(messages);
                return apiResult;
            }
            else {
                throw new SDPAPIException("api.chat.operation.not.allowed",4020);
            }
        }
        else if(convenienceOperationName.equals("transcript")){
            // Transcripts exist only for Completed or Dropped chats and are guarded by the
            // create_request permission check.
            if("Completed".equals(chat_status) || "Dropped".equals(chat_status)){
                if(chatUtil.checkIsUserPermitted(chatId, userId, "create_request")) {
                    JSONObject chatObj = chatUtil.getTranscriptObj(userId, chatId);
                    apiRequest.er.setData(chatObj);
                    apiRequest.er.addMessages(new EntityMessages());
                    return new APIResult(apiRequest.er);
                }
                else{
                    throw new SDPAPIException("sdp.common.operation.autherror",4020);
                }
            }
            else{
                throw new SDPAPIException("sdp.common.operation.autherror",4020);
            }
        }
        else if(convenienceOperationName.equals("summary")){
            // Summary data is returned only to admins.
            if(HdServiceDeskUtil.getInstance().isSDAdmin()){
                JSONObject chatSummaryObj = chatUtil.getChatSummaryObj();
                apiRequest.er.setData(chatSummaryObj);
                apiRequest.er.addMessages(new EntityMessages());
                return new APIResult(apiRequest.er);
            }
            else {
                throw new SDPAPIException(4002);
            }
        }
        else if (convenienceOperationName.equals("technicians_list")) {
            // Returns technicians with logins, rewriting each id from a number to its string form
            // (301 becomes "301") before sending.
            LinkedHashMap techsMap = this.sdUtil.getLoginExistsTechnicians();
            JSONArray techsArray = new JSONArray(techsMap.values());
            JSONObject usersObj = new JSONObject();
            JSONArray tchs = new JSONArray();
            for(Object tch: techsArray) {
                JSONObject tech = ((JSONObject) tch);
                tech.put("id",String.valueOf(tech.getLong("id")));
                tchs.put(tech);
            }
            usersObj.put("users",tchs);
            apiRequest.er.setData(usersObj);
            apiRequest.er.addMessages(new EntityMessages());
            return new APIResult(apiRequest.er);
        }
        else if (convenienceOperationName.equals("notified_chats")) {
            // Lists the chats held in memory for the user, but only when chat is enabled both
            // overall and for the caller's user type.
            if(chatUtil.getIsSDPChatEnabled()) {
                if(chatUtil.isChatEnabled(userId,this.sdUtil.getUserType(userId))) {
                    JSONArray chatArray = chatUtil.getUserMemoryChats(userId);
                    JSONObject chatSummaryObj = new JSONObject();
                    chatSummaryObj.put("chats",chatArray);
                    apiRequest.er.setData(chatSummaryObj);
                    apiRequest.er.addMessages(new EntityMessages());
                    return new APIResult(apiRequest.er);
                }
                else {
                    throw new SDPAPIException("api.chat.user.disabled.message", 4020);
                }
            }
            else {
                throw new SDPAPIException("api.chat.disabled.message", 4020);
            }
        }
        else if (convenienceOperationName.equals("check_create_req_role_exists")) {
            // This lookup and get_templates pass straight to ChatUtil with no status or membership
            // check here. chatId is null when the request has no entity id.
            boolean is_role_exists = chatUtil.checkRoleExistsForUserInPortal(chatId,userId,"CreateRequests");
            JSONObject roleObj = new JSONObject();
            roleObj.put("is_role_exists",is_role_exists);
            apiRequest.er.setData(roleObj);
            apiRequest.er.addMessages(new EntityMessages());
            return new APIResult(apiRequest.er);
        }
        else if (convenienceOperationName.equals("get_templates")) {
            JSONObject templatesObj =chatUtil.getRequestTemplates(chatId,userId);
            apiRequest.er.setData(templatesObj);
            apiRequest.er.addMessages(new EntityMessages());
            return new APIResult(apiRequest.er);
        }
        else if (convenienceOperationName.equals("new_group")) {
            // Starts a new fluid_group_chat from an existing one. The caller must be active, and
            // technician_list holds the new technician object followed by an id object for each
            // existing chat user. The chat add API is then called with that list.
            if(!chatUtil.isActiveChatUser(chatId, userId)){
                throw new SDPAPIException(4002);
            }
            JSONObject inputData = apiRequest.inputData.getInputJSON();
            JSONObject newMemJson = inputData.getJSONObject("chat").getJSONObject("technician");
            ArrayList UsersForExistingChat = chatUtil.getChatUsers(chatId);
            JSONArray techlist= new JSONArray();
            techlist.put(newMemJson);
            int usersLength = UsersForExistingChat.size() ;

            for (int i=0;i<usersLength;i++){
                String chatUserId = (String) UsersForExistingChat.get(i);
                JSONObject techIdJson= new JSONObject();
                techIdJson.put("id",chatUserId);
                techlist.put(techIdJson);
            }
            JSONObject statusObj = new JSONObject();
            statusObj.put("id",chatUtil.getChatStatusID("ongoing"));
            JSONObject newGroupChatobj = new JSONObject();
            JSONObject Obj = new JSONObject();
            Obj.put("entity", chatUtil.getChatEntityNumber("fluid_group_chat"));
            Obj.put("technician_list",techlist);
            APIResult apiResult = SDPAPIUtil.invokeAddAPI("chat","chats",Obj,null, false, false, false, false,null,false,true).result;
            return apiResult;
        }

        // Unmatched operation names go to the superclass.
        return super.handleOperation(apiRequest);

    }

    /**
     * Before creating a chat, looks for an existing one that fits the input. If one is found, no
     * new chat is made: the response becomes a GET of that chat, the caller receives a my_new_chat
     * message, and the chat joins their opened list. Exceptions become failure messages in
     * apiRequest.er instead of being thrown.
     */
    @Override
    public void add(APIRequest apiRequest) {
        EntityMessages messages = new EntityMessages();
        try{
            this.sdUtil = ServiceDeskUtil.getInstance();
            this.notifUtil =NotificationUtil.getInstance();
            JSONObject inputData = apiRequest.inputData.getInputJSON();
            ChatUtil chatUtil = ChatUtil.getInstance();
            long userId = apiRequest.userId;
            String userType = this.sdUtil.getUserType(userId);
            Long existingChatId = null;
            Long otherTechId = null;
            Long groupId= null;

            // For technicians, later keys override earlier ones. With both technician and group
            // present the support group chat wins, and a request_chat_association replaces either.
            // A technician id equal to the caller is refused.
            if(userType.equals("Technician")) {
                if(inputData.getJSONObject("chat").has("technician") && !inputData.getJSONObject("chat").getJSONObject("technician").isNull("id")){
                    otherTechId = inputData.getJSONObject("chat").getJSONObject("technician").getLong("id");
                    if(otherTechId.toString().equals(Long.toString(userId) )) {
                        throw new SDPAPIException("sdp.common.operation.autherror", 4020);
                    }
                    existingChatId = chatUtil.getTechChatForUsers(userId, otherTechId);
                }
                if(inputData.getJSONObject("chat").has("group") && !inputData.getJSONObject("chat").getJSONObject("group").isNull("id")){
                    groupId = inputData.getJSONObject("chat").getJSONObject("group").getLong("id");
                    existingChatId = chatUtil.getEntityChatId("support_group_chat", groupId);
                }
                if(inputData.getJSONObject("chat").has("request_chat_association") && inputData.getJSONObject("chat").getJSONObject("request_chat_association") != null) {
                    Long workorderId = null;
                    workorderId = inputData.getJSONObject("chat").getJSONObject("request_chat_association").getJSONObject("request").getLong("id");

                    // With technician_list, the request's collaborators chat is reused. Otherwise
                    // the caller's chat for that request is reused, but one that doesn't list the
                    // caller as a chat user is refused with chat.tech.chat.exist.
                    if(inputData.getJSONObject("chat").has("technician_list"))
                    {
                        existingChatId = chatUtil.getEntityChatId("collaborators_chat",workorderId);
                    }
                    else{
                        existingChatId = chatUtil.getChatIdForTheRequest(userId, workorderId);
                        if (existingChatId != null){
                            ArrayList<Long> list = chatUtil.getChatUsers(existingChatId);
                            if (list != null && !list.contains(Long.toString(userId))){
                                throw new SDPAPIException("chat.tech.chat.exist",4001);
                            }
                        }
                    }

                }
            }
            else if(userType.equals("Requester")) {
                // Requesters reuse only a chat tied to the given request. Without
                // request_chat_association, a new chat is always added.
                Long workorderId = null;
                if(inputData.getJSONObject("chat").has("request_chat_association") && inputData.getJSONObject("chat").getJSONObject("request_chat_association") != null) {
                    workorderId = inputData.getJSONObject("chat").getJSONObject("request_chat_association").getJSONObject("request").getLong("id");
                }
                if(workorderId != null) {
                    existingChatId = chatUtil.getChatIdForTheRequest(userId, workorderId);
                }
            }

            // No match means a normal add through the superclass.
            if(existingChatId == null) {
                super.add(apiRequest);
            }
            else {
                // The input is still validated even though nothing is stored. The GET result
                // replaces apiRequest.er, so the caller receives the existing chat as the add
                // response.
                EntityValidatorUtil.getEntityValidatorInstance(this.entity).validateAndPreProcess(null, apiRequest.inputData.getBeanObjectInInput());
                APIResult apiResult = SDPAPIUtil.invokeGetAPI("chat",existingChatId,null,null, false,false, false,null).result;
                apiRequest.er = apiResult.er;
                ArrayList techsList = new ArrayList();
                if(inputData.getJSONObject("chat").has("group")) {
                    Hashtable chatEntityTechs = HdServiceDeskUtil.getInstance().getQueueTechnicians( groupId.toString());
                    Iterator iter = chatEntityTechs.keySet().iterator();
                    LinkedHashMap loginExistsTechMap = sdUtil.getLoginExistsTechnicians();
                    while(iter.hasNext()) {
                        long techId  = (Long) iter.next();
                        if(loginExistsTechMap.containsKey(techId)) {
                            techsList.add(techId);
                        }
                    }
                }
                else if(inputData.getJSONObject("chat").has("technician")) {
                    techsList.add(Long.toString(userId));
                    techsList.add(otherTechId.toString());
                }
                chatUtil.isChatExists(existingChatId);
                // The my_new_chat message carries the existing chat id and goes only to the
                // caller. Recording the chat in the opened list lets active_chats include it.
                Message mesg = new  Message("",5000L, Long.toString(userId), "chat", "my_new_chat", existingChatId.toString());
                NotificationServlet.sendUserMessage(Long.toString(userId), mesg);
                this.notifUtil.addUserOpenedTechChat(Long.toString(userId), existingChatId.toString());
            }

        }catch(Exception e) {
            messages.addFailure(e);
            apiRequest.er.addMessages(messages);
        }
    }

    /**
     * Adds chat rules on top of the superclass result. With chat disabled, non-admins are refused
     * with an exception before any per-chat check. The chat id is the entity id for the chat
     * entity itself, or the parent or grandparent id for sub-entities.
     */
    @Override
    public boolean isAuthorized(AuthInfo info, JSONArray definedRoles, EntityBeanObject eob, APIRequest apiRequest) throws Exception {
        boolean isAuthorized = super.isAuthorized(info, definedRoles, eob, apiRequest);
        if(!ChatUtil.getInstance().getIsSDPChatEnabled() && !HdServiceDeskUtil.getInstance().isSDAdmin()){
            throw new SDPAPIException("api.chat.disabled.message", 4020);
        }
        if (isAuthorized) {
            EntityOperation operation = info.originalEntityOperation;
            ChatUtil chatUtil = ChatUtil.getInstance();
            long userId = apiRequest.userId;
            Long chatId = null;
            if ("chat".equals(apiRequest.entity.getName())) {
                chatId = apiRequest.entityId;
            } else {
                NavigationInfo navInfo = apiRequest.navigationInfo;
                if (navInfo != null) {
                    // When the parent is not chat, the grandparent id is used, for entities nested
                    // two levels below a chat.
                    if(navInfo.getParentEntity().getName().equals("chat"))
                        chatId = navInfo.getParentId();
                    else
                        chatId = navInfo.getGrandParentInfo().getParentId();
                }
            }

            // For GET, non-channel chats are allowed for admins on requester_chat or for users
            // with chat_access. Channel chats need an active channel user, and chat_info reads of
            // trashed channels are refused. An allowed channel case keeps the superclass decision,
            // which is true inside this block. A null or unknown chat id also keeps it.
            if (operation == EntityOperation.GET) {
                if (chatId != null && chatUtil.isChatExists(chatId)) {
                    String chat_entity_str = chatUtil.getChatEntityType(chatId);
                    if (!"channel".equals(chat_entity_str) && ((HdServiceDeskUtil.getInstance().isSDAdmin() && "requester_chat".equals(chat_entity_str)) || chatUtil.checkIsUserPermitted(chatId, userId, "chat_access"))) {
                        isAuthorized = true;
                    } else if ("channel".equals(chat_entity_str)) {
                        if (!ChannelUtil.getInstance().isActiveChannelUser(chatUtil.getChatEntityId(chatId),userId)){
                            isAuthorized = false;
                        }
                        else if ("chat_info".equals(apiRequest.entity.getName()) && "Trashed".equals(ChannelUtil.getInstance().getChannelStatus(chatUtil.getChatEntityId(chatId)))) {
                            isAuthorized = false;
                        }
                    } else {
                        isAuthorized = false;
                    }
                }
            } else {
                // Other operations get only one extra check: upload needs new_message permission.
                String convenienceOperationName = apiRequest.convenienceOperationName;
                if (convenienceOperationName != null && "upload".equals(convenienceOperationName) && !chatUtil.checkIsUserPermitted(chatId, userId, "new_message")) {
                    isAuthorized = false;
                }
            }
        }
        return isAuthorized;
    }

    @Override
    protected Criteria getSearchCriteria(ListInfo input, SelectQuery sq) throws Exception{
        // Searching by technician.id replaces the superclass criteria with the ids from
        // getChatIdsForTheUser, dropping any other search condition.
        Criteria toReturn = super.getSearchCriteria(input, sq);
        JSONObject listInfoJson = input.getListInfo();

        if (listInfoJson.has("search_criteria")) {
            JSONObject serchCritJson = listInfoJson.getJSONObject("search_criteria");
            String searchFld = serchCritJson.getString("field");

            if ("technician.id".equals(searchFld)) {
                long technicianId = serchCritJson.getLong("value");
                ChatUtil chatUtil = ChatUtil.getInstance();
                ArrayList<Long> chatIds = chatUtil.getChatIdsForTheUser(technicianId);
                toReturn = new Criteria(Column.getColumn("Chat","ID"),chatIds.toArray(),8);
            }

        }
        return toReturn;
    }

    /**
     * Narrows the allowed values offered for a chat's reference fields. support_groups only
     * triggers the work order site adjustment, whose result is not merged here. group restricts to
     * the user's chat groups on service desk builds. add_users and add_technicians on channel
     * chats restrict to candidates from the channel rules.
     */
    @Override
    protected Criteria modifyCriteriaForReferEntityAllowedValues(Criteria baseCrit, Entity referEnt, Long referringEntityId, Field referringField, JSONObject referEntJSON, ArrayList<Long> currentValueInDB, APIRequest apiRequest) throws Exception {
        ChatUtil chatutil = ChatUtil.getInstance();
        ChannelUtil channelutil = ChannelUtil.getInstance();
        Criteria returnCrit = baseCrit;
        if("support_groups".equals(referringField.getName()) && apiRequest.inputData.getInputJSON() != null && apiRequest.inputData.listInfoObj != null ) {
            WorkOrderAPIUtil.getInstance().modifySiteCriteriaForGroupAllowedValues(apiRequest,referEnt);
        }
        if("group".equals(referringField.getName())){
            long userId = apiRequest.userId;
            Criteria cri =null;
            // Outside a service desk build, no group criteria is added and returnCrit is
            // unchanged.
            if(ServiceDeskUtil.getInstance().isServiceDeskBuild()) {
                cri = ChatUtil.getInstance().getChatGroupCriteriaForUser(userId);
                if(returnCrit == null) {
                    returnCrit = cri;
                }else {
                    returnCrit = returnCrit.and(cri);
                }
            }
        }else if("add_users".equals(referringField.getName()) || "add_technicians".equals(referringField.getName())  ) {
            // referringEntityId is taken as the chat id. Non-channel chats leave returnCrit
            // unchanged.
            Long chatId = referringEntityId;
            String entity_type = chatutil.getChatEntityType(chatId);
            if("channel".equals(entity_type)) {
                Long channelId = chatutil.getChatEntityId(chatId);
                String channel_type = channelutil.getChannelType(channelId);
                // Starts from the channel's stored criteria, if any, and appends two conditions:
                // login_name is not null, and id is not among the current channel users. So only
                // users with a login who are not yet members are offered.
                JSONArray channel_criteria = new JSONArray();
                if (ChannelUtil.getInstance().getChannelCriteria(channelId) != null) {
                    channel_criteria = channelutil.getChannelCriteria(channelId);
                }
                JSONObject userlogin_crit = new JSONObject();
                userlogin_crit.put("field","login_name");
                userlogin_crit.put("value", JSONObject.NULL);
                userlogin_crit.put("condition","is not");
                userlogin_crit.put("logical_operator","and");
                channel_criteria.put(userlogin_crit);
                JSONObject existing_users = new JSONObject();
                existing_users.put("field","id");
                existing_users.put("values",channelutil.getChanneluserslist(channelId));
                existing_users.put("condition","is not");
                existing_users.put("logical_operator","and");
                channel_criteria.put(existing_users);
                // RuleParser turns the JSON condition list into a Rule, which the chosen entity
                // handler converts into a Criteria.
                Rule crit_rule = RuleParser.getRule(channel_criteria, null);
                Criteria crit = null;
                String entity = "user";
                // Team channels draw candidates from technicians; other channels draw from all
                // users.
                if("team".equals(channel_type)){
                    entity = "technician";
                }
                AbstractEntityHandler entityHandler = (AbstractEntityHandler) (Entity.getByName(entity).getHandlerInstance());
                crit = entityHandler.getCriteria(crit_rule, null);
                // Under an MSP license, ChannelUtil adjusts the criteria for this channel, keyed
                // on AaaUser.USER_ID.
                if(ServiceDeskUtil.isMSPLicense()){
                    crit = channelutil.modifyUserCriteriaForChannel(crit,channelId,Column.getColumn("AaaUser","USER_ID"));
                }

                // A null result leaves returnCrit as it was; otherwise mergeCriteria combines
                // both.
                if (crit != null) {
                    returnCrit = APIFrameworkUtil.mergeCriteria(returnCrit, crit);
                }
            }
        }
        return returnCrit;
    }
}
