package com.calvodex.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.integrations.IntegrationUtil;
import com.calvodex.servicedesk.notification.realtimenotification.websocket.NotificationUtil;
import com.calvodex.servicedesk.notification.util.TechnicianSpaceUtil;
import com.calvodex.servicedesk.sdpapi.v2.form.SDPAPIForm;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import java.util.Iterator;
import org.json.JSONArray;
import org.json.JSONObject;

public class ChatUtil
{
	private NotificationUtil notifUtil = null;

	private ServiceDeskUtil sdUtil = null;


	private TechnicianAvailabilityUtil techUtil = null;

	private JSONObject getChatInformation(int start, int rowCount, String chatId, String sortType, Long userId, SDPAPIForm apiForm) throws Exception
	{
		Long activeTechId = null;

		JSONObject obj = new JSONObject();

		try
		{

			JSONArray messages = new JSONArray();


			SelectQuery selectQuery = getChatInfoSelectQuery(chatId);
			// Ascending join order matters to getChatUsersJSON, which keeps the last qualifying
			// user as the active technician.
			selectQuery.addSortColumn(new SortColumn(Column.getColumn("ChatUsers","TIME"), true));
			DataObject chatObj= DataAccessUtil.getInstance().get(selectQuery);


			Row chatRow = chatObj.getRow("Chat");
			String chatTitle = (String) chatRow.get("TITLE");
			Integer chat_entity = (Integer) chatRow.get("CHAT_ENTITY");
			Long chat_entityid = (Long) chatRow.get("CHAT_ENTITYID");
			Boolean is_tech_chat =isChatForTechnicians(chat_entity);
			Long last_mesg_time = (Long)chatRow.get("LAST_MESG_TIME");
			String last_mesg_json= (String) chatRow.get("LAST_MESG_INFO");
			Long serviceID = (Long) chatRow.get("SERVICEID");

			String last_chat_mesg ="-";

			if(chatTitle ==null)
			{
				chatTitle ="";
			}
			Long requesterId =(Long) chatRow.get("SENDERID");
			Long status =(Long) chatRow.get("STATUS");

			Long helpdeskId =(Long) chatRow.get("HELPDESKID");

			String portalStatus = MDHSettings.getInstance().getHelpdeskStatus(helpdeskId);

			JSONObject chatUsersObj = getChatUsersJSON(chatObj,requesterId);

			JSONObject allUsersObj = chatUsersObj.getJSONObject("allUsers");

			Long workorderId = null;

			Long otherUserId = null;

			// A chat not linked to a request has no ChatRequestMap row, and request_id is then
			// null.
			if(chatObj.containsTable("ChatRequestMap"))
			{
				Row mappingRow = chatObj.getRow("ChatRequestMap");
				workorderId = (Long) mappingRow.get("REQUESTID");
			}

			String chatStatus = getChatStatusName(status);
			// Finished chats are read from the stored transcript JSON rather than from Chat_Info
			// rows. Paging arguments only take effect for ongoing chats.
			if("Completed".equals(chatStatus) || "Dropped".equals(chatStatus))
			{

				messages = getChatMsgsForCompletedChats(start,rowCount,sortType,chatId,allUsersObj);
			}
			else
			{

				messages = getChatMsgsForOngoingChats(start,rowCount,sortType, chatId, allUsersObj,null);

			}


			// The key exists only when getChatUsersJSON found a non-null active technician.
			if(chatUsersObj.has("activeTechnician"))
			{
				activeTechId = chatUsersObj.getLong("activeTechnician");

			}


			String chat_status_name = getChatStatusName(chatStatus);
			String chat_entity_string = getChatEntityString(chat_entity);

			if("support_group_chat".equals(chat_entity_string))
			{
				chatTitle = getChatTitleForSupportGroupChat(chat_entityid, chatTitle);
			}



			obj.put("messages",messages);
			obj.put("request_id",workorderId);
			obj.put("title",chatTitle);
			obj.put("id", chatId);
			obj.put("status",chat_status_name);
			obj.put("is_tech_chat",is_tech_chat);
			obj.put("chat_entity",chat_entity_string);
			obj.put("chat_entityId",chat_entityid);
			obj.put("portalid",helpdeskId);
			obj.put("portal_status", portalStatus);

			if(serviceID!=null)
			{
				String serviceName= IntegrationUtil.getInstance().getIntegrationServiceName(serviceID);
				obj.put("serviceName",serviceName);
			}

			if(last_mesg_time !=null)
			{
				JSONObject timeObj = getTimeObject(last_mesg_time,userId);
				obj.put("last_mesg_time",timeObj);

			}

			if(last_mesg_json!=null)
			{
				last_chat_mesg= getLastMesgString(last_mesg_json,userId,chat_entity_string);

			}

			obj.put("last_chat_mesg", last_chat_mesg);

			if("unpicked".equals(chat_status_name))
			{
				Long start_time =(Long) chatRow.get("START");
				obj.put("server_current_time",new Long(System.currentTimeMillis()));
				// Expiry is START plus the wait time, in START's units; e.g. START 1000000 with a
				// wait of 300000 gives 1300000. The server's current time is sent alongside so the
				// client can count down against the server clock.
				obj.put("expiry_time",start_time+ getChatWaitTime());
				obj.put("is_user_permitted",checkIsUserPermitted(new Long(chatId), userId,"pickup"));
			}

			if((is_tech_chat && "technician_chat".equals(chat_entity_string)) ||   "tech_req_chat".equals(chat_entity_string))
			{


				// Comparator 1 picks the ChatUsers row of this chat whose USERID differs from the
				// viewer. Both requesterId and otherUserId take that user, so "requester" below
				// describes the other participant.
				Criteria ChatUserCrit = new Criteria(new Column("ChatUsers","CHATID"),new Long(chatId),0);
				ChatUserCrit = ChatUserCrit.and(new Criteria(new Column("ChatUsers","USERID"),userId,1));
				Row chatUserRow = chatObj.getRow("ChatUsers",ChatUserCrit);
				requesterId = (Long) chatUserRow.get("USERID");
				otherUserId = (Long) chatUserRow.get("USERID");

			}

			if(otherUserId!=null)
			{
				obj.put("other_user", getChatUserObject(otherUserId,allUsersObj,is_tech_chat.booleanValue()));
			}

			obj.put("requester",getChatUserObject(requesterId,allUsersObj,is_tech_chat.booleanValue()));


			if(activeTechId!=null)
			{
				obj.put("technician",getChatUserObject(activeTechId,allUsersObj,is_tech_chat.booleanValue()));

			}
			obj.put("is_user_converted",isUserConverted(requesterId,new Long(chatId)));

			// The count is updated before it is read, so MISSED_CHAT_COUNT already reflects this
			// chat being opened.
			updateChatNotificationCount(userId,new Long(chatId));

			JSONObject chatCountObj = TechnicianSpaceUtil.getInstance().getChatNotificationCount(userId);
			Integer chatCount= chatCountObj.getInt("count");
			obj.put("MISSED_CHAT_COUNT",chatCount);

			if(is_tech_chat && userId !=null)
			{
				String action = apiForm.getSophisticatedOperation();

				// Chats opened from history are not added to the session.
				if(is_tech_chat && !"from_history".equals(action))
				{
					addTechChatsIntoSession(apiForm,new Long(chatId));
				}

				if("technician_chat".equals(chat_entity_string))
				{
					String loginName = (String)ServiceDeskUtil.getInstance().getLoginNameFor(requesterId);

					boolean is_tech_login_exists = false;
					if(loginName!=null)
					{
						is_tech_login_exists = true;
					}

					obj.put("is_tech_login_exists",is_tech_login_exists);
				}

			}

			// One-to-one chats get no member list; every other entity lists all ChatUsers rows.
			if(("technician_chat".equals(chat_entity_string)) || ("requester_chat".equals(chat_entity_string)))
			{
			}
			else
			{
				JSONArray groupUsersArray = new JSONArray();
				Iterator userIter = chatObj.getRows("ChatUsers");
				while(userIter.hasNext())
				{
					Row chatUserRow = (Row)userIter.next();					
					Long groupUserId = (Long) chatUserRow.get("USERID");
					// Group members are always resolved as in a technician chat, whatever
					// is_tech_chat is.
					groupUsersArray.put(getChatUserObject(groupUserId,allUsersObj,true));
				}
				obj.put("group_users",groupUsersArray);

			}

		}
		catch(Exception e)
		{
			// Any failure leaves obj holding only the keys put before it.
			e.printStackTrace();
		}
		return obj;

	}

	/**
	 * Passing time_crit switches off the start/rowCount range. sortType other than "A" or "D" adds
	 * no ordering.
	 */
	private JSONArray getChatMsgsForOngoingChats(int start,int rowCount,String sortType,String chatId,JSONObject allUsersObj,Criteria time_crit)
	{
		SelectQuery selectQuery =null;
		JSONArray messages = new JSONArray();

		try
		{

			selectQuery = getChatInfoMesgsSelectQuery(chatId);

			String sdp_user_type = sdUtil.getUserType();
			Criteria crit =new Criteria(new Column("Chat_Info","CHATID"),new Long(chatId),0);

			// Requesters see only text, attachments and notes whose SHARE is 1. JSON entries and
			// unshared notes are filtered out in the query, so they never reach the JSON builder.
			if("Requester".equalsIgnoreCase(sdp_user_type))
			{
				Criteria chat_Info_Type_Crit = new Criteria(new Column("Chat_Info","TYPE"),"text",0);
				chat_Info_Type_Crit = chat_Info_Type_Crit.or(new Criteria(new Column("Chat_Info","TYPE"),"attachment",0));
				Criteria note_crit = new Criteria(new Column("Chat_Info","TYPE"),"note",0);
				note_crit = note_crit.and(new Criteria(new Column("ChatNotes","SHARE"),Integer.valueOf(1),0));
				chat_Info_Type_Crit = chat_Info_Type_Crit.or(note_crit);

				crit= crit.and(chat_Info_Type_Crit);
			}

			if(time_crit!=null)
			{
				crit = crit.and(time_crit);
			}




			selectQuery.setCriteria(crit);

			if("A".equals(sortType))
			{
				selectQuery.addSortColumn(new SortColumn(Column.getColumn("Chat_Info","TIME"), true));
			}
			else if("D".equals(sortType))
			{
				selectQuery.addSortColumn(new SortColumn(Column.getColumn("Chat_Info","TIME"), false));

			}


			if(time_crit==null)
			{
				// Asks for one row more than rowCount, e.g. start 40 and rowCount 20 return up to
				// 21 messages from offset 40. Paging is applied only when no time criteria is
				// given; with a time criteria every matching message comes back.
				Range limit = new Range(start, rowCount+1);
				selectQuery.setRange(limit);

			}


			DataObject chatObj= DataAccessUtil.getInstance().get(selectQuery);

			messages = getChatInfoMesgsJSON(chatObj,allUsersObj,chatId);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}

		return messages;
	}


	private JSONArray getChatMsgsForCompletedChats(int start_index,int rowCount,String sortType,String chatId,JSONObject chatUsersObj)
	{		

		JSONArray chatjson_arr = new JSONArray();
		try
		{        	
			SelectQuery sql = new SelectQueryImpl(Table.getTable("Chat_Transcript"));
			sql.addSelectColumn(Column.getColumn("Chat_Transcript", "CHATID"));
			sql.addSelectColumn(Column.getColumn("Chat_Transcript", "CHAT_JSON"));
			Criteria crit = new Criteria(Column.getColumn("Chat_Transcript", "CHATID"), chatId,0);
			sql.setCriteria(crit);

			DataObject chatObj= DataAccessUtil.getInstance().get(sql);

			Row chatRow = chatObj.getRow("Chat_Transcript");

			String chatjson = (String) chatRow.get("CHAT_JSON");            
			chatjson_arr = new JSONArray(chatjson);

			int size = chatjson_arr.length();

			if("D".equals(sortType))
			{
				JSONArray msgs = new JSONArray();
				// The transcript is stored oldest first; "D" rebuilds it newest first. Any other
				// sortType keeps stored order.
				for(int i= size-1; i>=0; i--)
				{
					msgs.put(chatjson_arr.get(i));
				}
				chatjson_arr = msgs;
			}

			Long userId =sdUtil.getUserId();


			// Messages from the Zia bot user get a fixed name rather than a lookup.
			long ziaUserId = sdUtil.getZiaBotUser();

			JSONObject ziaUserObj = new JSONObject();
			ziaUserObj.put("name","Zia");
			ziaUserObj.put("id",ziaUserId);

			// Each transcript entry is rewritten in place: "from" becomes an {id, name} object and
			// "time" a time object. An entry without a numeric "from" or "time" throws, and the
			// array is returned partly rewritten.
			for(int i=0;i<size;i++)
			{
				JSONObject mesgObj = chatjson_arr.getJSONObject(i);				

				Long chatUserId = mesgObj.getLong("from");
				JSONObject userObj = new JSONObject();
				if(chatUserId.equals(ziaUserId))
				{
					userObj = ziaUserObj;
				}
				else
				{
					userObj.put("id",chatUserId);

					// Senders no longer in ChatUsers keep only their id, with no name.
					if(chatUsersObj.has(chatUserId.toString()))
					{
						userObj.put("name", chatUsersObj.getString(chatUserId.toString()));
					}
				}
				mesgObj.put("from",userObj);


				Long time = mesgObj.getLong("time");
				JSONObject timeObj = getTimeObject(time,userId);
				mesgObj.put("time",timeObj);

			}
		}
		catch(Exception e)
		{e.printStackTrace();}
		return chatjson_arr;

	}

	/**
	 * Builds {"allUsers": {userId: name}, "activeTechnician": id}. activeTechnician is a
	 * participant other than requesterId whose status is "active" or "transfer_inactive".
	 */
	public JSONObject getChatUsersJSON(DataObject dob,Long requesterId) throws Exception
	{
		Iterator chatUsersItr = dob.getRows("ChatUsers");
		Row chatUsersRow = null;

		JSONObject usersObj = new JSONObject();

		JSONObject chatusersList = new JSONObject();

		Long activeTechId =null;

		while(chatUsersItr.hasNext())
		{
			chatUsersRow =(Row)chatUsersItr.next();
			Long uid =(Long)chatUsersRow.get("USERID");
			String status =(String)chatUsersRow.get("STATUS");

			// If several users qualify, the last row iterated wins. The caller sorts ChatUsers by
			// TIME ascending, so that is the most recently joined one. requesterId must not be
			// null here.
			if(uid.longValue()!=requesterId.longValue() && ("active".equals(status) || "transfer_inactive".equals(status)))
			{
				activeTechId =  uid;
			}
			usersObj.put(uid.toString(),sdUtil.getUserName(uid));

		}

		chatusersList.put("allUsers",usersObj);
		// With no active technician this puts null, which org.json treats as removing the key.
		// Callers therefore test has("activeTechnician"), not the value.
		chatusersList.put("activeTechnician",activeTechId);
		return chatusersList;

	}


	private SelectQuery getChatUsersSelectQuery() throws Exception
	{

		Table chatTable = new Table("Chat");

		SelectQuery selectQuery = new SelectQueryImpl(chatTable);
		Join chatUsersJoin = new Join ("Chat", "ChatUsers", new String[] {"ID"}, new String[] {"CHATID"}, 1);
		selectQuery.addJoin(chatUsersJoin);

		selectQuery.addSelectColumn(new Column("Chat","ID"));
		selectQuery.addSelectColumn(new Column("Chat","SENDERID"));
		selectQuery.addSelectColumn(new Column("Chat","START"));
		selectQuery.addSelectColumn(new Column("Chat","STATUS"));
		selectQuery.addSelectColumn(new Column("Chat","CHAT_ENTITY"));
		selectQuery.addSelectColumn(new Column("Chat","CHAT_ENTITYID"));
        selectQuery.addSelectColumn(new Column("Chat","HELPDESKID"));
        selectQuery.addSelectColumn(new Column("Chat","LAST_MESG_TIME"));
		selectQuery.addSelectColumn(new Column("Chat","LAST_MESG_INFO"));
        selectQuery.addSelectColumn(new Column("Chat","TITLE"));
		selectQuery.addSelectColumn(new Column("Chat","SERVICEID"));
        selectQuery.addSelectColumn(new Column("ChatUsers","*"));

		return selectQuery;

	}

	/**
	 * Loads the chat with all its ChatUsers rows and any ChatRequestMap row for one chat id.
	 */
	public SelectQuery getChatInfoSelectQuery(String chatId) throws Exception
	{


		Table chatTable = new Table("Chat");

		SelectQuery selectQuery = new SelectQueryImpl(chatTable);
		Join chatUsersJoin = new Join ("Chat", "ChatUsers", new String[] {"ID"}, new String[] {"CHATID"}, 1);
		selectQuery.addJoin(chatUsersJoin);


		Join chatWOJoin = new Join ("Chat", "ChatRequestMap", new String[] {"ID"}, new String[] {"CHATID"}, 1);
		selectQuery.addJoin(chatWOJoin);


		selectQuery.addSelectColumn(new Column("Chat","*"));
		selectQuery.addSelectColumn(new Column("ChatUsers","*"));
		selectQuery.addSelectColumn(new Column("ChatRequestMap","*"));


		Criteria crit=  new Criteria(new Column("Chat","ID"),chatId,0);

		selectQuery.setCriteria(crit);

		return selectQuery;

	}

	/**
	 * Turns Chat_Info rows into message objects. Content comes from the table matching TYPE:
	 * ChatMessages, ChatJson, ChatNotes or ChatAttachments.
	 */
	private JSONArray getChatInfoMesgsJSON(DataObject dob,JSONObject chatUsersObj,String chatId) throws Exception
	{

	        	
		Row chatInfoRow = null;
		Row chatMsgRow = null;
		Row chatNotesRow =null;
		Row attachmentRow = null;

		String msg ="";
		String attlink="";
		Long attid=null;

		Long chatInfoId = null;
		Long attach_size =null;
		Criteria crit =null;
		Criteria attachCrit =null;
		JSONArray messages = new JSONArray();

		// Attachment links carry the portal the chat belongs to, not the viewer's current portal.
		Long rangePortalId = MDHSettings.getInstance().getHelpdeskId(new Long(chatId));

		Iterator iter = dob.getRows("Chat_Info");


		Long userId =sdUtil.getUserId();

		while(iter.hasNext())
		{
			chatInfoRow = (Row) iter.next();

			String type =(String) chatInfoRow.get("TYPE");
			chatInfoId=(Long) chatInfoRow.get("CHAT_INFOID");

			if("text".equals(type))
			{
				crit = new Criteria(new Column("ChatMessages","CHAT_INFOID"),chatInfoId,0);
				chatMsgRow = dob.getRow("ChatMessages",crit);
				msg = (String) chatMsgRow.get("MESSAGE");
			}
			else if("json".equals(type))
			{

				crit = new Criteria(new Column("ChatJson","CHAT_INFOID"),chatInfoId,0);
				chatMsgRow = dob.getRow("ChatJson",crit);
				msg = (String) chatMsgRow.get("JSON");

			}
			else if("note".equals(type))
			{
				
				crit = new Criteria(new Column("ChatNotes","CHAT_INFOID"),chatInfoId,0);
				chatNotesRow= dob.getRow("ChatNotes",crit);
				msg = (String) chatNotesRow.get("NOTE");
			}
			else if("attachment".equals(type))
			{
				crit = new Criteria(new Column("ChatAttachments","CHAT_INFOID"),chatInfoId,0);
				attachmentRow = dob.getRow("ChatAttachments",crit);
				attid =(Long)attachmentRow.get("ATTACHMENTID");
				attlink = "/api/v3/attachment/"+attid+"?format=json&PORTALID="+rangePortalId;

                // Name and size are fetched through the attachment API per attachment row, so each
                // attachment message costs one extra lookup.
                APIResult apiResult = SDPAPIUtil.invokeGetAPI("attachment",attid,null,null,false,false,false,null).result;
                JSONObject attachmentDetails = (JSONObject) apiResult.er.getData();
                msg= attachmentDetails.getString("name");
                attach_size= attachmentDetails.getJSONObject("size").getLong("value");

			}

			JSONObject userObj = new JSONObject();
			Long chatUserId = (Long) chatInfoRow.get("FROMUSER");
			userObj.put("id",chatUserId);

			// Senders missing from the map, e.g. users who have left the chat, are looked up once
			// and added. Later messages from them reuse the name, and the caller's map is changed
			// too.
			if(chatUsersObj!=null && !chatUsersObj.has(chatUserId.toString()))
			{
				chatUsersObj.put(chatUserId.toString(),sdUtil.getUserName(chatUserId));
			}

			if( chatUsersObj !=null && chatUsersObj.has(chatUserId.toString()))
			{
				userObj.put("name", chatUsersObj.getString(chatUserId.toString()));
			}

			Long time = (Long) chatInfoRow.get("TIME");
			JSONObject timeObj = getTimeObject(time,userId);

			JSONObject ob = new JSONObject().put("content",msg).put("from",userObj).put("type",type).put("chat_infoid",chatInfoId).put("time",timeObj);

			if("attachment".equals(type))
			{
				ob.put("content_url",attlink);
				ob.put("attach_size",attach_size);
			}
			messages = messages.put(ob);

		}
		return messages;

	}

	/**
	 * The content tables are joined on CHAT_INFOID, so one query returns each message's text,
	 * JSON, note, action or attachment row.
	 */
	private SelectQuery getChatInfoMesgsSelectQuery(String chatId) throws Exception
	{

		Table chatInfoTable = new Table("Chat_Info");



		sdUtil.getUserType();

		SelectQuery selectQuery = new SelectQueryImpl(chatInfoTable);


		Join chatMsgsJoin = new Join ("Chat_Info", "ChatMessages", new String[] {"CHAT_INFOID"}, new String[] {"CHAT_INFOID"}, 1);
		selectQuery.addJoin(chatMsgsJoin);

		Join chatActionsJoin = new Join ("Chat_Info", "CHAT_ACTIONS", new String[] {"CHAT_INFOID"}, new String[] {"CHAT_INFO_ID"}, 1);
		selectQuery.addJoin(chatActionsJoin);

		Join chatJsonJoin = new Join ("Chat_Info", "ChatJson", new String[] {"CHAT_INFOID"}, new String[] {"CHAT_INFOID"}, 1);
		selectQuery.addJoin(chatJsonJoin);

		Join chatNotesJoin = new Join ("Chat_Info", "ChatNotes", new String[] {"CHAT_INFOID"}, new String[] {"CHAT_INFOID"}, 1);
		selectQuery.addJoin(chatNotesJoin);

		selectQuery.addSelectColumn(new Column("ChatNotes","*"));
		selectQuery.addSelectColumn(new Column("ChatMessages","*"));
		selectQuery.addSelectColumn(new Column("CHAT_ACTIONS","ID"));
		selectQuery.addSelectColumn(new Column("CHAT_ACTIONS","OPERATION_ID"));
		selectQuery.addSelectColumn(new Column("CHAT_ACTIONS","ACTION_BY"));
		selectQuery.addSelectColumn(new Column("CHAT_ACTIONS","ACTION_INFO"));
		selectQuery.addSelectColumn(new Column("CHAT_ACTIONS","CHAT_INFO_ID"));
		selectQuery.addSelectColumn(new Column("ChatJson","*"));
		selectQuery.addSelectColumn(new Column("Chat_Info","*"));

		selectQuery.addSelectColumn(new Column("ChatAttachments","*"));


		Join chatAttachmentsJoin = new Join ("Chat_Info", "ChatAttachments", new String[] {"CHAT_INFOID"}, new String[] {"CHAT_INFOID"}, 1);
		selectQuery.addJoin(chatAttachmentsJoin);


		return selectQuery;
	}

	/**
	 * The name comes from the supplied map when present, otherwise from a lookup. is_tech_chat
	 * does not affect the result.
	 */
	private JSONObject getChatUserObject(Long id,JSONObject allUsersObj,boolean is_tech_chat) throws Exception
	{
		JSONObject userObj = new JSONObject();
		userObj.put("id",id);

		if(allUsersObj !=null && allUsersObj.has(id.toString()))
		{
			userObj.put("name",allUsersObj.getString(id.toString()));
		}
		else
		{
			userObj.put("name",sdUtil.getUserName(id));
		}

		String userType =ServiceDeskUtil.getInstance().getUserType(id);

		String status = "offline";
		// A technician counts as online only when marked available and holding a live session. A
		// requester needs just the session, and any other user type is always offline.
		if("Technician".equals(userType) && techUtil.isTechnicianOnline(id,userType) && notifUtil.isUserLoggedIn(id.toString()))
		{
			status = "online";
		}
		if("Requester".equals(userType) && notifUtil.isUserLoggedIn(id.toString()))
		{
			status ="online";
		}


		userObj.put("status",status);

		return userObj;
	}


}
