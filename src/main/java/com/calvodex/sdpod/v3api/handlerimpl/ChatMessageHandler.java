/*
 * Lists the messages of the chat given as the parent in the request's navigation info. For an
 * existing chat whose status is Completed or Dropped, the list comes straight from ChatUtil's
 * stored transcript. Otherwise the inherited list handling runs. applyScopingRulesForSelectQuery
 * narrows the select query for requesters in non-channel chats to that chat and to the message
 * types they may see.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.ListResponse;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.servicedesk.utils.ChannelUtil;
import com.calvodex.servicedesk.utils.ChatUtil;

import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class ChatMessageHandler extends DefaultEntityHandler{
	private static Logger logger = Logger.getLogger(ChatMessageHandler.class.getName());
	/**
	 * Reassigned on each scoping call and read only within that call.
	 */
	private ServiceDeskUtil sdUtil = null;
	public ChatMessageHandler(Entity entity) {
		super(entity);
	}
	
	public ListResponse getList(ListInfo input, APIRequest apiRequestInfo) throws Exception {

		ListResponse response = null;

		ChatUtil chatUtil = ChatUtil.getInstance();
		long chatId = apiRequestInfo.navigationInfo.getParentId();
		// A chat ID that does not exist falls through to the default list handling instead of
		// failing.
		if(chatUtil.isChatExists(chatId)){
			String entityName = getPluralName(apiRequestInfo.navigationInfo);
			String chatStatus = chatUtil.getChatStatus(chatId);

			// Finished chats skip the list query. The response uses a fresh ListInfo and empty
			// messages, its count is the transcript length and its more-rows flag is false.
			if("Completed".equals(chatStatus) || "Dropped".equals(chatStatus)){

				JSONArray completedChatMsgs = chatUtil.getChatMsgsForCompletedChatsNew(chatId);
				JSONObject messagesObj = new JSONObject();
				messagesObj.put("messages",completedChatMsgs);

				EntityMessages messages = new EntityMessages();
				ListInfo newListInfo = new ListInfo();

				response = new ListResponse(entityName, completedChatMsgs, newListInfo, messages, completedChatMsgs.length(), false);
				return response;
			}
		}
		return super.getList(input, apiRequestInfo);
	}

	public void applyScopingRulesForSelectQuery(SelectQuery sq, APIRequest apiRequest) {
		Criteria criteria = null;
		try {
			ChatUtil chatUtil = ChatUtil.getInstance();
			ChannelUtil.getInstance();
			sdUtil = ServiceDeskUtil.getInstance();

			long chatId = apiRequest.navigationInfo.getParentId();
			String sdp_user_type =  sdUtil.getUserType();
			// Technicians, other user types and channel chats leave criteria null, so the query is
			// not changed.
			boolean isChannel = "channel".equals(chatUtil.getChatEntityType(chatId));

			// Requesters only see text, attachments, shared notes and a filtered set of actions
			if ("Requester".equals(sdp_user_type) && !isChannel) {

				// Math.toIntExact throws if an operation ID does not fit an int; the catch below
				// then leaves the query unfiltered.
				int rename_actionID = Math.toIntExact(chatUtil.getChatOperationId("chat.action.rename.chat"));
				int droptransfer_actionID = Math.toIntExact(chatUtil.getChatOperationId("chat.action.drop.transfer"));
				int rejecttransfer_actionID = Math.toIntExact(chatUtil.getChatOperationId("chat.transfer.requested.rejected"));
		
				int[] ops_array = { rename_actionID, rejecttransfer_actionID, droptransfer_actionID };
		
				// The resulting filter is CHATID of the parent chat AND (text OR attachment OR
				// (action with its OPERATION_ID checked against these three IDs) OR (note with
				// ChatNotes.SHARE of 1)).
				criteria = new Criteria(new Column("Chat_Info", "CHATID"),new Long(chatId),0);
		
				Criteria chat_Info_Type_Crit=new Criteria(new Column("Chat_Info", "TYPE"),"text",0);
				chat_Info_Type_Crit = chat_Info_Type_Crit.or(new Criteria(new Column("Chat_Info", "TYPE"),"attachment",0));
				Criteria chat_action_crit = new Criteria(new Column("Chat_Info", "TYPE"),"action",0);
				chat_action_crit=chat_action_crit.and(new Criteria(new Column("CHAT_ACTIONS", "OPERATION_ID"),ops_array,9));
				chat_Info_Type_Crit=chat_Info_Type_Crit.or(chat_action_crit);
				Criteria note_crit = new Criteria(new Column("Chat_Info", "TYPE"),"note",0);
				note_crit = note_crit.and(new Criteria(new Column("ChatNotes", "SHARE"),Integer.valueOf(1),0));
				chat_Info_Type_Crit=chat_Info_Type_Crit.or(note_crit);
				criteria = criteria.and(chat_Info_Type_Crit);
			}
			if(criteria != null){
				sq.setCriteria(criteria);
			}
		} catch(Exception e){
			// Any failure is printed and swallowed, leaving the query as it was.
			e.printStackTrace();
		}
	}
}
