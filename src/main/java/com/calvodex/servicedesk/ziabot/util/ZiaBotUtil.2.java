package com.calvodex.servicedesk.ziabot.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.kbase.util.SolutionUtil;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.servicedesk.utils.ChatUtil;
import com.calvodex.servicedesk.v3api.utils.AdminAuditHistoryUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ZiaBotUtil {

	private static Logger logger = Logger
			.getLogger(ZiaBotUtil.class.getName());

	public static Long addZiaReply(JSONObject json) throws Exception {
		try {
			JSONArray msgarray = json.getJSONArray("messages");
			Long chat_id = json.getLong("chat_id");
			String messageStr = "";
			String displayStr = "";
			Long time = System.currentTimeMillis();
			SDResourceBundle bnd = new SDResourceBundle(
					ServiceDeskUtil.getInstance().getUserId());
			boolean isInvalidInput = false;
			boolean isEmptyData = false;
			String actionStatus = "";
			
			JSONObject userObj = new JSONObject();
			Long user_id = ServiceDeskUtil.getInstance().getZiaBotUser();
			userObj.put("id", user_id);
			JSONObject data = new JSONObject();
			data.put("sender", "zia");
			data.put("mode", "chat");
			data.put("content_type", "text");
			data.put("user", userObj);
			data.put("time", time.toString());
			for (int i = 0; i < msgarray.length(); i++) {
				JSONObject obj = msgarray.getJSONObject(i);

				switch (obj.getString("type")) {
				case "text":
					if (obj.has("list")) {
						JSONArray list = obj.getJSONArray("list");
						// Only the first entry of the list is read.
						JSONObject dataObj = list.getJSONObject(0);
						JSONObject messageObj = dataObj.getJSONObject("message_details");
						actionStatus = messageObj.optString("action_status");
						String messType = dataObj.optString("message_type");
						String msgText = messageObj.has("text")?translate(messageObj.getString("text"),bnd):null;
						
						if ("text".equalsIgnoreCase(messType) || "feedback_followup".equals(messType)) {
						 // HTML line breaks become newlines because the stored message is plain
						 // text.
						 displayStr = msgText != null?msgText.replace("<br>", "\n"):"";
						 String link = messageObj.optString("link");
						 if(!link.isEmpty()) {
							 displayStr = displayStr + "\n" + link;
						 }
						} else if ("radio".equalsIgnoreCase(messType)) {
							displayStr = "";
						} else if ("summary".equalsIgnoreCase(messType)) {
							displayStr = bnd.getString("zia.bot.summary.msg");
						} else if ("list".equalsIgnoreCase(messType)) {
							displayStr = bnd.getString("zia.bot.list.msg");
						} else if ("show_count".equalsIgnoreCase(messType)) {
							displayStr = bnd.getString("zia.bot.count.msg");
						} else if ("take_action".equalsIgnoreCase(messType)) {
							displayStr = bnd.getString("sdp.approve.approval.takeAction");
						} else if ("exit_bot".equalsIgnoreCase(messType)) {
							displayStr = bnd.getString("zia.bot.exits");
						} else if ("add_request_form".equalsIgnoreCase(messType)) {
							displayStr = bnd.getString("zia.bot.request.form.label");
						} 
						else if(messType.equalsIgnoreCase("invalid-input")) {
							isInvalidInput = true;
							displayStr = msgText;
						}
						else if(messType.equalsIgnoreCase("no-data")) {
							isEmptyData = true;
							// A no-data message discards text collected from earlier messages.
							messageStr = "";
							displayStr = msgText;
						}
						else if(dataObj.getJSONObject("message_details").has("data")) {
							// List data may be empty; in that case show the separate "empty_message" text instead.
			                boolean isEmptyList = dataObj.getJSONObject("message_details").optJSONArray("data").isEmpty();
			                if(isEmptyList) { 

			                    displayStr = dataObj.getJSONObject("message_details").optString("empty_message");
			                }
			            }

					} else {
						// A status set by an earlier message is kept. A plain text message without
						// its own status defaults to action_completion.
						if(actionStatus.isEmpty()) {
							actionStatus = obj.optString("action_status").isEmpty()?"action_completion":obj.optString("action_status");
						}
						// already_transferred is reported as action_completion.
						actionStatus = actionStatus.equalsIgnoreCase("already_transferred")?"action_completion":actionStatus;
						displayStr = translate(obj.getString("text"), bnd);
					}
					
					if (messageStr.isEmpty()) {
						messageStr = displayStr;
					} else {
						messageStr = messageStr + "\n" + displayStr;
					}

					break;
				case "input":
					if (obj.getString("inputType").equals("text")) {
						String msgText = translate(obj.getString("text"), bnd);
						// The input prompt is dropped when an earlier message in the same array
						// flagged invalid input or no data. This makes message order significant.
						if (!(isInvalidInput || isEmptyData)) {
							if (messageStr.isEmpty()) {
								messageStr = msgText;
							} else {
								messageStr = messageStr + "\n" + msgText;
							}
						}
					} else {
						String msgTtitle = translate(obj.getString("title"), bnd);
						if (messageStr.isEmpty()) {
							messageStr = msgTtitle;
						} else {
							messageStr = messageStr + "\n" + msgTtitle;
						}
					}
					break;
				case "list":
					break;
				}
			}
			// If no message supplied a status, the reply is treated as a prompt for more
			// parameters.
			if(actionStatus.isEmpty()) {
				actionStatus = "param_prompt";
			}
			data.put("status",actionStatus);
			data.put("message", messageStr);
			
			JSONObject inputJSON = new JSONObject();
			inputJSON.put("type", "json");
			inputJSON.put("json", data);
			inputJSON.put("message", messageStr);
			// chat_message_time is in seconds, while data.time keeps milliseconds.
			inputJSON.put("chat_message_time", String.valueOf(time / 1000));

			Long chat_infoid = null;
			if (ChatUtil.getInstance().isChatExists(chat_id)) {
				JSONObject chatObj = ChatUtil.getInstance().addZiaMessage(chat_id, user_id, inputJSON);
				chat_infoid = chatObj.getLong("chat_infoid");

				if (json.has("nodeid")) {
					JSONObject nodeObj = new JSONObject();
					nodeObj.put("chatid", chat_id).put("chat_infoid", chat_infoid).put("userid", user_id)
							.put("nodeid", json.optLong("nodeid")).put("status", actionStatus);
					if (json.has("user_feedback")) {// add this to nodeObj
						String feedback = json.getString("user_feedback");
						// Only happy and sad feedback map to a rating. Any other value is ignored.
						if (feedback.equalsIgnoreCase("happy") || feedback.equalsIgnoreCase("sad")) {
							long ratingsid = getRatingsId(feedback);
							nodeObj.put("ratings", ratingsid);
						}
					}
					// Validation skipping stays on only for loadMetricsData. The finally block
					// turns it off on every path, including exceptions.
					MDHThreadLocal.setUserSkipValidation(true);
					loadMetricsData(nodeObj);
				}
			}
			// Null when the chat no longer exists. In that case nothing is stored and no metrics
			// are loaded.
			return chat_infoid;
		} catch (JSONException e) {
			logger.log(Level.SEVERE,"Error in adding Zia reply",e);
		} finally {
			MDHThreadLocal.setUserSkipValidation(false);
		}
		return null;
	}

	/**
	 * Each present key adds a restriction, and the first failing check returns false. An empty
	 * object allows the option.
	 */
	public static boolean isOptionAllowed(JSONObject otherProps) throws Exception {
		
		if (otherProps.has("is_enabled")) {
			if (!otherProps.getBoolean("is_enabled")) {
				return false;
			}
		}
		
		if (otherProps.has("scope")) {
			String scope = otherProps.getString("scope");
			// Only a mismatch between Requester and Technician blocks the option. The scope "all"
			// and other user types pass.
			if(!scope.equalsIgnoreCase("all")) {
				String userType = ServiceDeskUtil.getInstance().getUserType();
				if (scope.equalsIgnoreCase("Requester") && userType.equalsIgnoreCase("Technician")
						|| (scope.equalsIgnoreCase("Technician") && userType.equalsIgnoreCase("Requester"))) {
					return false;
				}	
			}
		}

		if (otherProps.has("module") && !ServiceDeskUtil.getInstance().isModuleEnabled(otherProps.getString("module"))) {
			return false;
		}

		if (otherProps.has("role")) {
			// "shouldHaveAll": true,
			// "roles": ["Asset Technician","Administrator"]
			JSONObject roleObj = otherProps.getJSONObject("role");
			JSONArray roles = roleObj.getJSONArray("roles");
			String[] rolesToHave = new String[roles.length()];
			for (int i = 0; i < roles.length(); i++) {
				rolesToHave[i] = roles.getString(i);
			}
			boolean shouldHaveAll = roleObj.optBoolean("shouldHaveAll");
			if (!ServiceDeskUtil.getInstance().isUserContainsRole(rolesToHave, ServiceDeskUtil.getInstance().getUserId(),shouldHaveAll)) {
				return false;
			}
		}

		if (otherProps.has("field_name")) {
			String fieldName = otherProps.getString("field_name");
			JSONObject listInfo=new JSONObject();
			// One row is enough to tell whether any allowed value exists.
			listInfo.put("row_count",1);
			JSONArray dataArray=new JSONArray();
			Long userId=ServiceDeskUtil.getInstance().getUserId();
			if(fieldName.equals("request_template")){
				String urlPath="/requests/template";
				NavigationInfo navInfo=SDPAPIUtil.getNavigationInfo(urlPath);
				listInfo.put("search_criteria",new JSONObject().put("field","is_service_template").put("condition","=").put("value",true));
				APIRequest apiRequest=SDPAPIUtil.invokeListAPICall(fieldName,new JSONObject().put("list_info",listInfo),navInfo,null,null, userId, false,false, "allowed_values",null,null,false);
				JSONObject statusObj=apiRequest.result.getResultJSON(EntityOperation.GET).getJSONObject("response_status");
				// Anything but status 2000 leaves dataArray empty, so the option is refused.
				if(statusObj.getLong("status_code")==2000l){
					dataArray=apiRequest.result.getResultJSON(EntityOperation.GET).optJSONArray("template");
				}
			} else{
				APIRequest apiRequest=SDPAPIUtil.invokeListAPICall(fieldName,new JSONObject().put("list_info",listInfo),null,null,null, userId, false,false, null,null,null,false);
				Object statusObj=apiRequest.er.getResultJSON(EntityOperation.GET).get("response_status");
				long status_code;
				// response_status can come back as an array or a single object. The first array
				// entry holds the status code.
				if(statusObj instanceof JSONArray){
					status_code=((JSONArray)statusObj).getJSONObject(0).getLong("status_code");
				} else{
					status_code=((JSONObject)statusObj).getLong("status_code");
				}
				if(status_code==2000l){
					dataArray=apiRequest.er.getResultJSON(EntityOperation.GET).optJSONArray(apiRequest.entity.getPluralName());
				}
			}
			if (dataArray.isEmpty()) {
				return false;
			}
		}
		if(otherProps.has("additional_properties")) {
			JSONObject addiitionalProps=otherProps.getJSONObject("additional_properties");
			// The key's presence alone triggers the check. Its value is not read.
			if(addiitionalProps.has("is_chat_enabled")) {
				if(!ChatUtil.getInstance().isChatEnabled(ServiceDeskUtil.getInstance().getUserId(), ServiceDeskUtil.getInstance().getUserType())){
					return false;
				}
			}
			if(addiitionalProps.has("is_quick_create_enabled")) {
				if(!HdServiceDeskUtil.getInstance().isQuickCreateEnabled()) {
					return false;
				}
			}
			if(addiitionalProps.has("can_requester_access_solution")){
				// Only requesters are restricted by solution access.
				if("Requester".equals(ServiceDeskUtil.getInstance().getUserType()) && !SolutionUtil.getInstance().checkRequesterCanAccessSolution()){
					return false;
				}
			}
		}
		return true;
	}


	/**
	 * The first active Zia chat is reused. Only when none exists is a new chat started, marked
	 * first_conversation.
	 */
	public static JSONObject getChatId(Long currentUser) throws Exception {
		JSONObject chatObj = new JSONObject();
		JSONArray chatarr = ChatUtil.getInstance().getUserActiveZiaChats(currentUser);
		if (chatarr.isEmpty()) {
			JSONObject userObj = new JSONObject().put("id", currentUser);
			Long time = System.currentTimeMillis();
			JSONObject inputData = new JSONObject().put("sender", "zia").put("mode", "chat")
					.put("content_type", "text").put("user", userObj).put("time", time.toString())
					.put("status", "param_prompt")
					.put("message", new SDResourceBundle(currentUser).getString("zia.bot.start.title"))
					.put("from", "zia_bot");
			JSONObject chat_json = ChatUtil.getInstance().startNewChat(inputData, null, currentUser, null, null, null);
			Long chat_id = chat_json.getLong("id");
			Criteria crit = new Criteria(new Column("Chat", "ID"), chat_id, 0);
			// Reads the Chat_Info row created by startNewChat. A missing row would fail on
			// unboxing.
			long chat_info_id = (Long) DBUtilities.getInstance().getResultObject("Chat_Info", crit, "CHAT_INFOID");
			chatObj.put("chat_id", chat_id).put("chat_infoid", chat_info_id).put("first_conversation", true);
		} else {
			JSONObject chatDetails = (JSONObject) chatarr.get(0);
			Long chat_id = chatDetails.getLong("chat_id");
			chatObj.put("chat_id", chat_id).put("chat_infoid", chatDetails.getLong("chat_infoid"));
		}
		return chatObj;
		
	}

	public static JSONArray getUserActiveChat(Long chat_id) throws Exception {
		JSONArray transcriptArray = new JSONArray();
		int chatEntityId = ChatUtil.getInstance().getZiaChatEntity();
		Long userId = ServiceDeskUtil.getInstance().getUserId();

		JSONObject lastReplyMsgObj = getLastReplyFromBotMemory(userId, "last_zia_msg", true);
		Long lastReplyChatId = lastReplyMsgObj.has("id") ? Long.valueOf(lastReplyMsgObj.getLong("id")) : null;
		
		SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("Chat"));
		Join chatJoin = new Join("Chat", "Chat_Info", new String[] { "ID" }, new String[] { "CHATID" }, 1);
		Join chatJsonJoin = new Join("Chat_Info", "ChatJson", new String[] { "CHAT_INFOID" },
				new String[] { "CHAT_INFOID" }, 1);
		selectQuery.addJoin(chatJoin);
		selectQuery.addJoin(chatJsonJoin);
		selectQuery.addSelectColumn(new Column("Chat", "*"));
		selectQuery.addSelectColumn(new Column("ChatJson", "*"));
		selectQuery.addSelectColumn(new Column("Chat_Info", "*"));
		
		Criteria crit = new Criteria(new Column("Chat", "CHAT_ENTITY"), Integer.valueOf(chatEntityId), 0)
				.and(new Criteria(new Column("Chat", "SENDERID"), userId, 0));

		selectQuery.setCriteria(crit);
		selectQuery.addSortColumn(new SortColumn(Column.getColumn("Chat_Info", "TIME"), false));
		// Only the newest bot_history_count rows are read. Range starts at 1, and a non-numeric
		// property makes Integer.valueOf throw.
		selectQuery.setRange(new Range(1, Integer.valueOf(getZiaBotProperties().getString("bot_history_count"))));
		DataObject chatObj = DataAccessUtil.getInstance().get(selectQuery);
		if (!chatObj.isEmpty()) {
			Iterator iter = chatObj.getRows("Chat_Info");
			Row chatInfoRow = null;
			Row chatMsgRow = null;
			Long chatInfoId = null;
			while (iter.hasNext()) {
				chatInfoRow = (Row) iter.next();
				chatInfoId = (Long) chatInfoRow.get("CHAT_INFOID");
				JSONObject message;
				// The message matching the last reply held in bot memory is taken from memory
				// rather than from ChatJson.
				if (!(chatInfoId.equals(lastReplyChatId))) {
					crit = new Criteria(new Column("ChatJson", "CHAT_INFOID"), chatInfoId, 0);
					chatMsgRow = chatObj.getRow("ChatJson", crit);
					String msg = (String) chatMsgRow.get("JSON");
					// Puts the chat info id into the stored JSON by replacing its opening brace.
					// For id 42, the stored text {"sender":"zia",...} becomes
					// {"id":42,"sender":"zia",...}. This relies on the stored text starting with
					// an object brace.
					String replaceStr = "{\"id\":" + chatInfoId + ",";
					msg = replaceStr + msg.substring(1);
					message = new JSONObject(msg);
					String trimmedMsg = message.getString("message");
					// Caps the transcript text at 500 characters: 497 kept characters plus "..."
					// make exactly 500.
					trimmedMsg = trimmedMsg.length() > 500 ? trimmedMsg.substring(0, 497) + "..." : trimmedMsg;
					message.put("message", trimmedMsg);
				} else {
					message = lastReplyMsgObj.getJSONObject("last_reply_msg");

				}
				transcriptArray.put(message);
			}
		}
		JSONArray newJsonArray = new JSONArray();
		// Rows come newest first because of the descending TIME sort, so this reversal returns the
		// transcript oldest first.
		for (int i = transcriptArray.length() - 1; i >= 0; i--) {
			newJsonArray.put(transcriptArray.get(i));
		}

		// Initial reply
		if (lastReplyChatId == null) {
			JSONObject start = getBot().start(userId.toString());
			start.put("chat_id", chat_id);
			Long chat_infoid_ziareply = addZiaReply(start);
			start.put("isInitialTranscript", true);
			start.put("user_chat_id", System.currentTimeMillis());
			start.put("zia_chat_id", chat_infoid_ziareply);
			JSONObject responseObj = MessageFormatter.botJSONObject(start);
			newJsonArray.put(responseObj);
		}

		return newJsonArray;
	}

	public static void updateZiaBotStatus(String action) throws Exception {
		// No criteria is set, so every ZiaBot_Details row is updated.
		UpdateQueryImpl updateQuery = new UpdateQueryImpl("ZiaBot_Details");
		// Any action other than enable_bot disables the bot.
		boolean status = "enable_bot".equalsIgnoreCase(action);
		updateQuery.setUpdateColumn("IS_ENABLED", status);
		ResourcesUtil.getInstance().update(updateQuery);
		HashMap<String, Object> auditMap = new HashMap<>();
		ArrayList<FieldDiff> fieldDiffArrayList = new ArrayList<>();
		auditMap.put("entityId", 1L);
		auditMap.put("module", "zia_bot_detail");
		auditMap.put("operation", "edit");
		// The audit records the old value as the opposite of the new one. It is not read from the
		// table.
		fieldDiffArrayList.add(new FieldDiff("is_enabled", Boolean.valueOf(!status), Boolean.valueOf(status)));
		AdminAuditHistoryUtil.getInstance().populateAdminAuditHistory(fieldDiffArrayList, (EntityBeanObject) null, auditMap);
	}
	
	public static DataObject getZiaBotActionsDO() throws Exception {
		List tableNames = new ArrayList();
		tableNames.add("ZiaBot_ActionDetails");
		// The cached copy is tied to ZiaBot_ActionDetails. On a miss the whole table is loaded and
		// cached.
		DataObject ziaBotActionsDO = (DataObject) CacheUtil
				.getFromCache("ZIA_BOT_ACTIONS_DO", tableNames, false);
		if (ziaBotActionsDO == null) {
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ZiaBot_ActionDetails"));
			selectQuery.addSelectColumn(Column.getColumn("ZiaBot_ActionDetails", "*"));
			ziaBotActionsDO = ResourcesUtil.getInstance().get(selectQuery);
			CacheUtil.addToCache("ZIA_BOT_ACTIONS_DO", ziaBotActionsDO, tableNames);
		}
		return ziaBotActionsDO;
	}
	
	public static DataObject getButtonDO() throws Exception {
        List tables = new ArrayList();
        tables.add("ZiaBot_ButtonDetails");
        DataObject buttonDetailsDO = (DataObject) CacheUtil.getFromCache("ZIABOT_BUTTONDETAILS_DO");
        if (buttonDetailsDO == null) {
            // Loads every ZiaBot_ButtonDetails row. The cache entry is registered against that
            // table.
            buttonDetailsDO = DataAccessUtil.getInstance().get("ZiaBot_ButtonDetails", (Criteria) null);

            CacheUtil.addToCache("ZIABOT_BUTTONDETAILS_DO", buttonDetailsDO, tables);
        }
        return buttonDetailsDO;
    }
	

}
