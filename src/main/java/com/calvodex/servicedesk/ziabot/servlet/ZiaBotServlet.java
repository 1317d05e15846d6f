/*
 * Serves the chat-bot API by matching the request path exactly. GET returns sample sentences,
 * searches options for the user's current node, or loads the transcript; POST handles one
 * conversation turn or returns session details. Per-user bot state is a "botId:::nodeId" string
 * and bot memory is a map, both keyed by the user id as a string. The transcript GET stores the
 * chat id in the HTTP session, and the transcript POST reads it back, so the GET is expected to
 * come first. A failure in either method sets status 400 and writes no body.
 */
package com.calvodex.servicedesk.ziabot.servlet;

import com.adventnet.iam.security.SecurityUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.servicedesk.utils.ChatUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import com.calvodex.servicedesk.ziabot.util.DynaBotOps;
import com.calvodex.servicedesk.ziabot.util.MessageFormatter;
import com.calvodex.servicedesk.ziabot.util.ZiaBotUtil;
import com.zlabs.ziabb.Bot;
import com.zlabs.ziabb.builder.bot.iotypes.DynamicBotOptions;

import java.io.IOException;
import java.util.Map;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.simple.parser.JSONParser;

/**
 * Servlet implementation class ZiaBotServlet
 */

public class ZiaBotServlet extends HttpServlet {
	private static Logger logger = Logger.getLogger(ZiaBotServlet.class.getName());

	/**
	 * When the bot is disabled this returns 400 with a localized message. A path that matches no
	 * branch writes nothing.
	 */
	public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {

		Bot bot = ZiaBotUtil.getBot();

		try {
			Long currentUser = ServiceDeskUtil.getInstance().getUserId();
			if (!ZiaBotUtil.isZiaBotEnabled()) {
				SDResourceBundle bnd = new SDResourceBundle(currentUser);
				SDPAPIUtil.writeResponse(response, new JSONObject().put("message", bnd.getString("zia.bot.disabled.error"))
						.put("status", "failure").toString(), "application/json", HttpServletResponse.SC_BAD_REQUEST);
				return;
			}

			Long portalId = MDHThreadLocal.getHelpdesk();
			String userBotId = currentUser.toString();
			
			String requestURI = SecurityUtil.getRequestPath(request);
			// The path must contain the caller's own user id, so a request for another user's
			// session matches no branch.
			if (requestURI.equals("/api/v3/zia_skills/sessions/"+currentUser+"/sample_sentences")) {
				JSONArray messageArray = ZiaBotUtil.getBotSampleSentences();
				JSONObject responseObj = new JSONObject();
				responseObj.put("sample_sentences", messageArray);
				SDPAPIUtil.writeResponse(response, responseObj.toString(), "application/json", HttpServletResponse.SC_OK);
				
			} else if (requestURI.equals("/api/v3/zia_skills/sessions/"+currentUser+"/transcript/options")) {
				Map memMap = bot.getMemory().load(userBotId);
				// searchText is required; if it is missing, trim throws and the catch sets 400.
				String searchStr = request.getParameter("searchText").trim();
				searchStr = ZiaBotUtil.escapeBackslash(searchStr);
				JSONObject searchObj = new JSONObject();
				// The node id is the part of the state after ":::"; for example "mainbot:::12"
				// gives "12".
				searchObj.put("node_id", bot.getState().getState(userBotId).split(":::")[1]).put("search_str", searchStr)
						.put("memory_map", memMap).put("user_id", currentUser);
				JSONArray dataArray = ZiaBotUtil.getOptionSearch(searchObj);
				JSONObject responseObj = new JSONObject().put("options", dataArray);
				SDPAPIUtil.writeResponse(response, responseObj.toString(), "application/json", HttpServletResponse.SC_OK);
			} else if (requestURI.equals("/api/v3/zia_skills/transcript")) {
				JSONObject chatObj = ZiaBotUtil.getChatId(currentUser);

				long chat_id = chatObj.getLong("chat_id");
				long chat_infoid = chatObj.getLong("chat_infoid");
				
				// Keeps the chat id in the session under a per-portal key, which doPost reads for
				// the same portal.
				request.getSession().setAttribute("chat_id_"+portalId, chat_id);
				
				JSONObject oldTranscript = new JSONObject();
				JSONArray transcriptArr = new JSONArray();
				bot.getMemory().save(userBotId, "ziabot_session_initiated", "true");
				
				// Only offset "0" fills the transcript; any other offset returns an empty array. A
				// missing offset parameter throws and gives 400.
				if (request.getParameter("offset").equals("0")) {
					
					// A returning user gets the active chat history. A first conversation starts
					// the bot and returns its opening message, with the current time used as
					// user_chat_id.
					if (!chatObj.optBoolean("first_conversation")) {
						transcriptArr = ZiaBotUtil.getUserActiveChat(chat_id);
					} else {
						JSONObject start = bot.start(userBotId);
						start.put("isInitialTranscript", true);
						start.put("user_chat_id", System.currentTimeMillis());
						start.put("zia_chat_id", chat_infoid);
						JSONObject responseObj = MessageFormatter.botJSONObject(start);
						transcriptArr.put(responseObj);
					} 
					
				}

				oldTranscript.put("transcript", transcriptArr);
				SDPAPIUtil.writeResponse(response, oldTranscript.toString(), "application/json", HttpServletResponse.SC_OK);
			}
		}catch(Exception e) {
			response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
			e.printStackTrace();
		}
	}

	/**
	 * Unlike doGet, a disabled bot here returns 200 with a transcript-shaped error message, so the
	 * chat client can show it like a bot reply.
	 */
	public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		try {

			Bot bot = ZiaBotUtil.getBot();
			Long portalId = MDHThreadLocal.getHelpdesk();
			Long userIdL = ServiceDeskUtil.getInstance().getUserId();
			SDResourceBundle bnd = new SDResourceBundle(userIdL);
			
			if (!ZiaBotUtil.isZiaBotEnabled()) {
				SDPAPIUtil.writeResponse(response, getBotErrorMsg(bnd.getString("zia.bot.disabled.error")).toString(),
						"application/json", HttpServletResponse.SC_OK);
				return;
			}
			
			String userBotId = userIdL.toString();
			String usertype = ServiceDeskUtil.getInstance().getUserType();

			// This memory snapshot is taken before the turn and is used later for flag clearing
			// and the unauthorized-node check.
			Map memMap = bot.getMemory().load(userBotId);
			JSONObject responseObj = new JSONObject();
			
			String requestURI = SecurityUtil.getRequestPath(request);
			if (requestURI.equals("/api/v3/zia_skills/sessions/"+userIdL+"/transcript")) {
				String nodeid = null;
				boolean isNodeAvailable = false;
				// Works out the current node. A null state, a state of "0", or a node that is not
				// in the flow's node map resets the user to the flow's start node.
				if(bot.getState().getState(userBotId)!=null && !"0".equals(bot.getState().getState(userBotId)))
				{
					nodeid = bot.getState().getState(userBotId).split(":::")[1];
					if(bot.getFlow().getBotNodes().containsKey(bot.getFlow().getBotId()+":::"+nodeid))
					{
						isNodeAvailable = true;
					}
				}
				if(!isNodeAvailable)
				{
					nodeid = bot.getFlow().getStartNode();
					bot.getState().setState(userBotId,(bot.getFlow().getBotId()+":::"+nodeid));
				}
				ZiaBotUtil.clearFlagsInMemory(nodeid, memMap, portalId);
				// This is null unless the transcript GET has run in this session for this portal.
				Long chat_id = (Long) request.getSession().getAttribute("chat_id_"+portalId);
				
				// The body is parsed by json-simple, then its text is parsed again by org.json; it
				// must look like {"transcript": {...}}.
				String body = request.getReader().lines().collect(Collectors.joining());
				JSONParser jsonParser = new JSONParser();
				Object messObj = jsonParser.parse(body);
				JSONObject transcriptObj = new JSONObject(messObj.toString());
				JSONObject skillsObj = transcriptObj.getJSONObject("transcript");
				String messageStr = null;
				String queryString = null;
				if(skillsObj.has("message"))
				{
					messageStr = skillsObj.getString("message").trim();
					// Input is trimmed and then cut to 2000 characters; a 2500-character message
					// keeps its first 2000.
					messageStr = (messageStr.length() > 2000) ? messageStr.substring(0, 2000) : messageStr;
					queryString = messageStr;
					// An option_id replaces the text as the query. Approve or reject is saved with
					// the typed text as the approval comment.
					if(skillsObj.has("option_id"))
					{
						queryString = skillsObj.getString("option_id");
						if(queryString.equalsIgnoreCase("approve") || queryString.equalsIgnoreCase("reject"))
						{
							bot.getMemory().save(userBotId, "approve_action", queryString);
							bot.getMemory().save(userBotId, "approve_comment", messageStr);
						}
					}
					else if(queryString.equalsIgnoreCase("approve") || queryString.equalsIgnoreCase("reject"))
					{
						bot.getMemory().save(userBotId, "approve_action", queryString);
						bot.getMemory().save(userBotId, "approve_comment", "");
					}
					else if(skillsObj.has("button"))
					{
						// The button value becomes the query. "33" also moves the state to the
						// start node and "34" moves it to the user_feedback node before the bot
						// answers.
						queryString = skillsObj.getString("button");
						if(queryString.equals("33"))
						{
							bot.getState().setState(userBotId,(bot.getFlow().getBotId()+":::"+bot.getFlow().getStartNode()));//start again
						}
						else if(queryString.equals("34"))
						{
							bot.getState().setState(userBotId,(bot.getFlow().getBotId()+":::"+ZiaBotUtil.getNodeIdByInternalName("user_feedback"))); //user feedback
						}
					}
				}
				else if(skillsObj.has("options"))
				{
					Object optionsArr = skillsObj.get("options");
					JSONObject optionsObj = new JSONObject();
					// options may come as a JSONArray or as any value whose text parses as one;
					// only its first element is used, with label as the message and id as the
					// query.
					if(optionsArr instanceof JSONArray)
					{
						optionsObj = skillsObj.getJSONArray("options").getJSONObject(0);
					}
					else
					{
						JSONArray jarray = new JSONArray(optionsArr.toString());
						optionsObj = jarray.getJSONObject(0);
					}

					messageStr = optionsObj.getString("label");
					messageStr = (messageStr.length() > 2000) ? messageStr.substring(0, 2000) : messageStr;
					queryString = optionsObj.getString("id");
				}
				// The body needs either message or options; with neither, queryString stays null,
				// this call throws, and the catch returns 400.
				if(queryString.equalsIgnoreCase("Stop") || queryString.equalsIgnoreCase("reload_chat")){	//stop or reload
					String message = null;
					if(queryString.equalsIgnoreCase("Stop"))
					{
						message = bnd.getString("sdp.common.stop");
					}
					else {
						message = messageStr;
					}
					JSONObject userReply = new JSONObject();
					userReply.put("messageStr", message);
					userReply.put("chatid", chat_id).put("nodeid",nodeid).put("status", "action_cancellation");
					Long chat_infoid_userreply = ZiaBotUtil.addUserReply(userReply);
					
					// Stop or reload logs a cancelled user reply, restarts the bot, and replies
					// with the stop notice followed by the first message from the restart.
					JSONObject answer = bot.start(userBotId);
					JSONObject defMsg = new JSONObject();
					defMsg.put("text", bnd.getString("zia.bot.stop"));
					defMsg.put("action_status", "action_cancellation");
					defMsg.put("type", "text");
					JSONArray msgArray = new JSONArray();
					msgArray.put(defMsg).put(answer.getJSONArray("messages").get(0));
					answer.put("messages", msgArray);
					answer.put("chat_id", chat_id).put("nodeid",nodeid);
					Long chat_infoid_ziareply = ZiaBotUtil.addZiaReply(answer);
					
					answer.put("user_chat_id", chat_infoid_userreply);
					answer.put("zia_chat_id", chat_infoid_ziareply);
					
					responseObj = MessageFormatter.botJSONObject(answer);
				}	 
				else if (queryString.equalsIgnoreCase("Need technician assistance") && usertype.equalsIgnoreCase("requester")
								&& ChatUtil.getInstance().isChatEnabled(userIdL, usertype)) 
				{
					JSONObject userReply = new JSONObject();
					userReply.put("messageStr", bnd.getString("zia.bot.tech.transfer"));
					userReply.put("chatid", chat_id).put("nodeid",nodeid).put("status", "action_transferred");
					Long chat_infoid_userreply = ZiaBotUtil.addUserReply(userReply); 
					
					JSONObject answer = new JSONObject();
					JSONObject defMsg = new JSONObject();
					defMsg.put("text", bnd.getString("zia.bot.tech.transfer.success"));
					defMsg.put("action_status", "already_transferred");
					defMsg.put("type", "text");
					JSONArray msgArray = new JSONArray();
					msgArray.put(defMsg);
					answer.put("messages", msgArray);
					answer.put("chat_id", chat_id).put("nodeid",nodeid);
					Long chat_infoid_ziareply = ZiaBotUtil.addZiaReply(answer);
					
					answer.put("user_chat_id", chat_infoid_userreply);
					answer.put("zia_chat_id", chat_infoid_ziareply);
					
					responseObj = MessageFormatter.botJSONObject(answer);
					bot.getState().setState(userBotId,(bot.getFlow().getBotId()+":::"+ZiaBotUtil.getNodeIdByInternalName("further_assistance")));
				} 
				else {
					// A normal turn stores the user reply with the current node, installs the
					// dynamic options, and asks the bot to answer the query.
					JSONObject fieldsObj = new JSONObject();
					fieldsObj.put("messageStr", messageStr);
					fieldsObj.put("chatid", chat_id).put("nodeid",nodeid).put("status", "action_active");
					Long chat_infoid_userreply = ZiaBotUtil.addUserReply(fieldsObj);

					DynamicBotOptions dynaOptions = new DynaBotOps();
					bot.setDynaOptions(dynaOptions);
					JSONObject answer = bot.answer(userBotId, queryString);
					
					// On the feedback node the stored user_feedback value is read again after
					// answering and returned with the reply.
					if(nodeid.equals(ZiaBotUtil.getNodeIdByInternalName("user_feedback")))
			        {
			        	String feedback = bot.getMemory().load(userBotId).get("user_feedback");
			        	answer.put("user_feedback", feedback);
			        }
					// A flag in the snapshot sends the user to the unauthorized_action node under
					// the "mainbot" prefix, and the flag is removed from that map.
					if(memMap.containsKey("is_unauthorized_node"))
					{
						bot.getState().setState(userBotId,("mainbot:::"+ZiaBotUtil.getNodeIdByInternalName("unauthorized_action")));
						memMap.remove("is_unauthorized_node");
					}
					// nodeid is stored as a Long here, so it must be numeric on this path.
					answer.put("chat_id", chat_id).put("nodeid",new Long(nodeid));
					Long chat_infoid_ziareply = ZiaBotUtil.addZiaReply(answer);
					
					answer.put("user_chat_id", chat_infoid_userreply);
					answer.put("zia_chat_id", chat_infoid_ziareply);
					responseObj = MessageFormatter.botJSONObject(answer);
				}
				JSONObject output = new JSONObject();
				output.put("transcript", responseObj);
				SDPAPIUtil.writeResponse(response, output.toString(), "application/json", HttpServletResponse.SC_OK);
				// The notification is sent only after the response has been written.
				ZiaBotUtil.notifyZiaBotMsg(userIdL);
				// A "clearmemory" value of "true" left by this turn resets the user's bot data
				// after the reply.
				if(bot.getMemory().load(userBotId) != null)
				{
					String clearmem = bot.getMemory().load(userBotId,"clearmemory");
					if("true".equalsIgnoreCase(clearmem))
					{
						bot.clear(userBotId);
					}
				}
				
			} else if (requestURI.equals("/api/v3/zia_skills/sessions")) {
				// Returns the caller's id and user name wrapped in the v3 entity response for
				// "sessions".
				EntityOrRelationshipResponse er = new EntityOrRelationshipResponse("sessions");
				JSONObject envObj = new JSONObject();
				envObj.put("zuid", userIdL.toString())
						.put("username", ServiceDeskUtil.getInstance().getUserName(userIdL));
				responseObj.put("current_user", envObj);
				responseObj.put("id", userIdL.toString());
				er.setData(responseObj);
				SDPAPIUtil.writeResponse(response, er.getResultJSON(EntityOperation.GET).toString(), "application/json", HttpServletResponse.SC_OK);
			}
		}catch(Exception e) {
			response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
			e.printStackTrace();
		}
	}
	
	/**
	 * Builds a reply with the same shape as a bot turn but stores no chat rows, so the two ids
	 * come from the clock; for example a time of 1000 gives user_chat_id 1000 and zia_chat_id
	 * 1001.
	 */
	private JSONObject getBotErrorMsg(String msg) throws Exception {
		JSONObject answer = new JSONObject();
		JSONObject defMsg = new JSONObject();
		defMsg.put("text",msg);
		defMsg.put("action_status", "bot_disabled");
		defMsg.put("type", "text");
		JSONArray msgArray = new JSONArray();
		msgArray.put(defMsg);
		answer.put("messages", msgArray);
		Long uniqueID = System.currentTimeMillis();
		answer.put("user_chat_id", uniqueID);
		answer.put("zia_chat_id", uniqueID + 1);
		answer.put("is_error_response", true);
		
		JSONObject responseObj = MessageFormatter.botJSONObject(answer);
		JSONObject output = new JSONObject();
		output.put("transcript", responseObj);
		
		return output;
	}

}
