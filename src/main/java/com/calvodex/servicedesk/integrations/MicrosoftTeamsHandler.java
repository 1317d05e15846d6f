package com.calvodex.servicedesk.integrations;

import com.adventnet.authentication.Credential;
import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.common.DateTime;
import com.adventnet.servicedesk.common.StringUtil;
import com.adventnet.servicedesk.helpdesk.util.ApprovalUtil;
import com.adventnet.servicedesk.helpdesk.util.SDUtil;
import com.adventnet.servicedesk.utils.HdSDAuthorizationUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.calvodex.jobscheduler.JobExecutorEnum;
import com.calvodex.jobscheduler.JobInput;
import com.calvodex.jobscheduler.JobInputObjectStore;
import com.calvodex.jobscheduler.JobQueue;
import com.calvodex.jobscheduler.JobScheduler;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.integrations.IntegrationUtil;
import com.calvodex.servicedesk.approval.util.MultiLevelApprovalUtil;
import com.calvodex.servicedesk.utils.ChatUtil;
import com.calvodex.servicedesk.utils.CommonUtil;
import com.calvodex.servicedesk.utils.MSUtil;
import com.calvodex.servicedesk.utils.SDPBotUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import io.jsonwebtoken.Claims;
import io.jsonwebtoken.JwsHeader;
import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.SigningKeyResolver;

import java.io.ByteArrayInputStream;
import java.net.URLEncoder;
import java.security.Key;
import java.security.PublicKey;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringEscapeUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Single shared handler. All per-user state lives in integration fields data, and the in-memory
 * maps below hold only signing keys and pending sign-in nonces.
 */
public class MicrosoftTeamsHandler implements AppIntegrationHandler{

	/**
	 * Created on the first getInstance call and reused afterwards.
	 */
	private static MicrosoftTeamsHandler msTeamsHandler = null;
	/**
	 * Bot Framework signing keys keyed by the JWT "kid" header. getPublicKeys fills it only with
	 * keys endorsed for msteams, and validateRequest reads it.
	 */
	private Map<String,PublicKey> publicKeys = new HashMap<String,PublicKey>();
	/**
	 * Keys of the configured Azure AD tenant, keyed by "kid", used only by validateIDToken to
	 * check sign-in ID tokens.
	 */
	private Map<String,PublicKey> tenantPublicKeys = new HashMap<String,PublicKey>();
	/**
	 * Pending sign-ins keyed by Azure AD object ID. getSignInCardObject stores the nonce and
	 * conversation, setSignInCardID adds the sent card's activity ID, and mapSDPUser removes the
	 * entry when it finishes.
	 */
	private Map<String,JSONObject> nonceMap = new ConcurrentHashMap<String,JSONObject>();
	/**
	 * The static helpers below are set in the private constructor, so they are ready once
	 * getInstance has returned.
	 */
	private static IntegrationUtil integrationUtil;
	private static SDPBotUtil sdpBotUtil;
	private static Logger logger;
	private static String serviceName;
	/**
	 * Cached service ID and configuration. The constructor sets them, handlePostRequest and
	 * notifySupportGroup reload them, and notifyUser loads them only when they are null.
	 */
	private Long serviceID;
	/**
	 * Holds appKey, appID, tenantID, hostedDomain, serviceUrl and the "teams" map of team ID to
	 * team object with its "conversations" array.
	 */
	private JSONObject serviceConfigObject;
	
	/**
	 * Gets the instance of Microsoft teams class
	 * 
	 * @return the MicrosoftTeamHandler class instance
	 * @throws Exception
	 */
	public static MicrosoftTeamsHandler getInstance() throws Exception {
		// Lazy creation on first use. Every later call returns the same object, so the
		// configuration it caches is shared by all requests.
		if(msTeamsHandler == null){
			msTeamsHandler = new MicrosoftTeamsHandler();
		}
		return msTeamsHandler;
	}
	
	/**
	 * Initializes Microsoft <i>Teams' handler</i> with the instances of
	 * <i>IntegrationUtil</i> class, <i>SDPBotUtil</i> class and <b>Logger</b>. Service name is also initialized here.
	 * 
	 * @throws Exception
	 */
	private MicrosoftTeamsHandler() throws Exception
	{
		// IntegrationUtil must be obtained first, because the service ID and then the
		// configuration are looked up through it. The configuration lookup needs the ID from the
		// line before it.
		integrationUtil = IntegrationUtil.getInstance();
		sdpBotUtil = SDPBotUtil.getInstance();
		logger = Logger.getLogger(MicrosoftTeamsHandler.class.getName());
		// "msTeams" is the integration service name used for every fields-data, command and
		// support-group lookup in this class.
		serviceName = "msTeams";
		serviceID = integrationUtil.getIntegrationServiceID(serviceName);
		serviceConfigObject = integrationUtil.getIntegrationServiceConfiguration(serviceID);
	}
	
	/**
	 * Handles bot requests from Microsoft Teams
	 * 
	 * @param request   Request from Microsoft Teams
	 * @param body	    Request body
	 * @param type		Type of the incoming request, eg, POST
	 * @return returnObject JSONObject with response code and content
	 * @throws Exception
	 */
	@Override
	public JSONObject handleRequest(HttpServletRequest request, String body, String type) throws Exception
	{
		// Reads the service record on each call, so enabling or disabling the integration takes
		// effect without rebuilding the singleton.
		JSONObject serviceObject = IntegrationUtil.getInstance().getIntegrationService(serviceName);
		
		// A disabled service answers 400 without parsing or validating the body.
		if(!serviceObject.getBoolean("isEnabled")) {
			logger.info("Incoming Request, But service "+serviceName+" is disabled");
			return new JSONObject().put("status", 400);
		}
		// Only POSTs with a non-empty body are parsed. Any other method, or an empty body, gets a
		// plain 400.
		if(type.equalsIgnoreCase("post") && !body.isEmpty()) {
			return handlePostRequest(request, new JSONObject(body));
		}
		return new JSONObject().put("status", 400);
	}

	/**
	 * Used for fetching dynamic throttle key from request body
	 * 
	 * @return AAD object ID of the sender, or an empty string
	 * 
	 */
	public String getDynamicThrottleKey() {
		// The request body is taken from a thread-local that MDH code filled earlier, not from a
		// parameter. When it is absent, the key is the empty string.
		Object requestBody = MDHThreadLocal.getAdditionalInfo("requestBody");
		String DynamicRateObject = "";
		if(requestBody!= null) {
			JSONObject bodyObject = new JSONObject(requestBody.toString());
			// Throttling is keyed per Teams sender. A body without a "from" object makes
			// getJSONObject throw instead of returning an empty key.
			JSONObject fromUser = bodyObject.getJSONObject("from");
			DynamicRateObject = fromUser.optString("aadObjectId", "");
		}
		return DynamicRateObject;
	}
	/**
	 * Handles post request
	 * @param request   Request from Microsoft Teams
	 * @param bodyObject Request Body
	 * @return responseObject JSONObject with response code and content
	 * @throws Exception
	 */
	private JSONObject handlePostRequest(HttpServletRequest request, JSONObject bodyObject) throws Exception
	{
		JSONObject responseObject = new JSONObject();
		// Reloads the service ID and configuration on every post, so changes saved since the
		// singleton was built, such as a new appKey or team list, are seen here.
		serviceID = integrationUtil.getIntegrationServiceID(serviceName);
		serviceConfigObject = integrationUtil.getIntegrationServiceConfiguration(serviceID);
		String appKey = serviceConfigObject.getString("appKey");
		
		// The appKey query parameter must equal the stored key exactly. It is checked before the
		// JWT, so a request with a wrong key never causes a signing-key download.
		if(!appKey.equals(request.getParameter("appKey"))){
			logger.info("Microsoft Teams: Appkey mismatch");
			responseObject = new JSONObject().put("status", 400);
			responseObject.put("content", "Invalid Request");
			return responseObject;
		}
		
		// validateRequest checks the channel ID, bearer token signature, audience, issuer and
		// serviceUrl claim. Any failure ends in the 400 "Invalid Request" branch below.
		if(validateRequest(request,bodyObject))
		{
			JSONObject postObj = new JSONObject();
			// executeTeamsAction builds every outgoing URL from the stored serviceUrl. The value
			// sent by Teams is therefore stored whenever it is missing or differs, before any
			// reply is made.
			if(!serviceConfigObject.has("serviceUrl") || !serviceConfigObject.getString("serviceUrl").equals(bodyObject.getString("serviceUrl")))
			{
				//If serviceUrl needs to be updated
				serviceConfigObject.put("serviceUrl", bodyObject.getString("serviceUrl"));
				integrationUtil.updateIntegrationServiceConfiguration(serviceConfigObject, serviceID);
			}
			
			// "conversationUpdate" covers team and channel changes, "installationUpdate" is only
			// logged, and every other activity type is treated as user activity.
			if(bodyObject.getString("type").equals("conversationUpdate"))
			{
				postObj = handleConversationUpdate(bodyObject);
			}
			else if(bodyObject.getString("type").equals("installationUpdate"))
			{
				logger.fine("Installation Update event received");
				//Installation Update event
			}
			else
			{
				postObj = handleUserActivity(bodyObject);
			}
			
			// postObj is null when an unmapped user writes in a channel or a sign-in card could
			// not be built. It lacks "action" for events that need no reply; in both cases nothing
			// is sent back to Teams.
			if(postObj != null && postObj.has("action"))
			{
				
				// A sign-in card goes out with a null userID, because the sender has no service
				// desk account yet. The conversation carried in postObj supplies the convID.
				if(postObj.getString("action").equals("sendSignInCard")){
					String responseString = executeTeamsAction("sendActivity", serviceID, null,postObj);
					responseObject = new JSONObject(responseString);
					if(responseObject.has("id")){
						// The activity ID Teams returns for the card is stored in nonceMap so that
						// mapSDPUser can delete the card after the user signs in.
						setSignInCardID(postObj.getString("objectID"),responseObject.getString("id"));
					}
					responseObject = new JSONObject().put("content", "").put("status", 200);
				}
				else{
					// userID was added to postObj by handleUserActivity. The default of -1 tells
					// executeTeamsAction to skip the stored-user conversation lookup.
					String responseString = executeTeamsAction(postObj.getString("action"), serviceID, postObj.optLong("userID",-1), postObj);
					if(postObj.get("action").equals("deleteActivity") && responseString.isEmpty()){
						responseObject = new JSONObject().put("content", "").put("status", 200);
					}
					else
					{
						responseObject = new JSONObject().put("content", "").put("status", 200);
					}
				}
			
			}
			// When no handler produced an action, the empty responseObject created at the start is
			// returned, with neither status nor content.
			return responseObject;
		}
		else
		{
			responseObject = new JSONObject().put("status", 400);
			responseObject.put("content", "Invalid Request");
			return responseObject;
		}
	}
	
	/**
	 * Handles conversation update events, such as the bot being added to or
	 * removed from a team and changes to the team's channels
	 * 
	 * @param bodyObject Request Body
	 * @return postObj JSONObject for information to be opeartedon
	 * @throws Exception
	 */
	private JSONObject handleConversationUpdate(JSONObject bodyObject) throws Exception
	{
		// Keeps the stored team and channel list in step with Teams events and may return a
		// welcome message. Events that do not concern the bot's own team membership return an
		// empty postObj, so nothing is posted.
		logger.info("Microsoft Teams -> ConversationUpdateEvent");
		JSONObject postObj = new JSONObject();
		JSONObject channelData = bodyObject.getJSONObject("channelData");
		String eventType = channelData.getString("eventType");
		// Any of these events re-fetches the whole channel list of the team, because renames,
		// restores, creations and deletions all change it.
		List<String> teamRefreshEvents = Arrays.asList("teamRenamed","teamUnarchived","teamRestored","channelCreated","channelRenamed","channelRestored","channelDeleted");
		List<String> teamDeleteEvents = Arrays.asList("teamArchived","teamDeleted");
		// Events whose channelData has no "team", such as those from personal chats, fall through
		// and return an empty postObj.
		if(channelData.has("team"))
		{
			if("teamMemberAdded".equalsIgnoreCase(eventType))
			{
				//Adding Bot into Channel. Welcome Message
				JSONArray membersAdded = bodyObject.getJSONArray("membersAdded");
				// Finds the bot among the added members by searching the serialized array for the
				// appID text. Members other than the bot are ignored.
				if(membersAdded.toString().contains(serviceConfigObject.getString("appID"))){
					// Channels are fetched and saved before the welcome text is built, so the team
					// is known by the time the message goes to the team's conversation.
					addTeamChannels(bodyObject);
					postObj.put("action", "sendActivity").put("type", "message");
					postObj.put("conversation", bodyObject.getJSONObject("conversation"));
					SDResourceBundle bnd = new SDResourceBundle(Locale.getDefault());
					postObj.put("text", bnd.getString("bot.team.welcome"));
				}
			}
			else if(teamRefreshEvents.contains(eventType))
			{
				addTeamChannels(bodyObject);
				// For a deleted channel, the refreshed channel list alone is not enough: any
				// support group mapped to that channel ID is also unmapped.
				if(eventType.equals("channelDeleted")){
					String channelID = channelData.getJSONObject("channel").getString("id");
					sdpBotUtil.deleteSupportGroupMapping(serviceName,"channelID",channelID);
				}
			}
			else if("teamMemberRemoved".equalsIgnoreCase(eventType))
			{
				
				//Bot has been removed from Channel
				//Remove Team Channels from DB
				JSONArray membersRemoved = bodyObject.getJSONArray("membersRemoved");
				// Uses the same substring test as for added members, so only the bot's own removal
				// clears the team.
				if(membersRemoved.toString().contains(serviceConfigObject.getString("appID"))){
					removeTeamChannels(bodyObject);
				}
			}
			else if(teamDeleteEvents.contains(eventType)){
				// Archiving or deleting a team drops it just like removing the bot, whichever
				// member triggered the event.
				removeTeamChannels(bodyObject);
			}
		}
		return postObj;
	}
	
	/**
	 * Removes a team from the stored "teams" map and unmaps every support group of that team. The
	 * configuration is saved even when no "teams" key exists. notifyGroupOnRequestAssign also
	 * calls this with a minimal body holding only channelData.team.id.
	 */
	private void removeTeamChannels(JSONObject bodyObject)
	{
		JSONObject channelData = bodyObject.getJSONObject("channelData");
		JSONObject teamObject = channelData.getJSONObject("team");
		if(serviceConfigObject.has("teams")) 
		{
			logger.info("Microsoft Teams -> Bot removed from team");
			JSONObject teams = serviceConfigObject.getJSONObject("teams");
			// Removing an unknown team ID changes nothing, so repeated removal events are
			// harmless.
			teams.remove(teamObject.getString("id"));
			serviceConfigObject.put("teams", teams);
			//delete supportgroup mapping for the entire team
			sdpBotUtil.deleteSupportGroupMapping(serviceName,"teamID",teamObject.getString("id"));
		}
		 integrationUtil.updateIntegrationServiceConfiguration(serviceConfigObject, serviceID);
	}
	/**
	 * Adds informaton of Microsoft Team, its channels
	 * 
	 * @param bodyObject  Request Body
	 * @throws Exception
	 */
	private void addTeamChannels(JSONObject bodyObject) throws Exception{
		// Stores a team and its current channel list in serviceConfigObject and persists it.
		JSONObject channelData = bodyObject.getJSONObject("channelData");
		JSONObject teamObject = channelData.getJSONObject("team");
		// A missing "teams" key is treated as an empty map, so the first team added creates it.
		JSONObject teams = serviceConfigObject.optJSONObject("teams");
		if(teams==null){
			teams = new JSONObject();
		}
		JSONObject payload = new JSONObject().put("teamID", teamObject.getString("id"));
		// Passing teamID makes executeTeamsAction put it into the URL fields and send no content
		// body.
		String response = executeTeamsAction("fetchChannels", serviceID, null, payload);
		JSONObject responseObj = new JSONObject(response);
		// Without "conversations" in the reply, the team object from the event is stored as is,
		// with no channel list.
		if(responseObj.has("conversations"))
		{
			// An already stored team object is reused, so any extra keys it holds survive while
			// only its "conversations" array is replaced.
			if(teams.has(teamObject.getString("id"))) {
				teamObject = teams.getJSONObject(teamObject.getString("id"));
				logger.info("Microsoft Teams -> Bot added to team");
			}
			teamObject.put("conversations", responseObj.getJSONArray("conversations"));
		}
		teams.put(teamObject.getString("id"), teamObject);
		serviceConfigObject.put("teams", teams);
		integrationUtil.updateIntegrationServiceConfiguration(serviceConfigObject, serviceID);
	}
	
	/**
	 * Handles activities performed by user in the channels
	 * 
	 * @param bodyObject  Request Body
	 * @return postObj JSONObject for information to be opeartedon
	 * @throws Exception
	 */
	private JSONObject handleUserActivity(JSONObject bodyObject) throws Exception{
		// Resolves the sender to a service desk user through the Azure AD object ID saved at
		// sign-in. It sets up that user's thread context and dispatches to card or message
		// handling. It returns the postObj to send, an empty object for reactions, or null.
		JSONObject fromUser = bodyObject.getJSONObject("from");
		String objectID = fromUser.getString("aadObjectId");
		JSONObject userObject = getUserObject(objectID);
		JSONObject postObj = null;
		
		// No mapping means the sender has not signed in yet.
		if(userObject == null){
			JSONObject convObj = bodyObject.getJSONObject("conversation");
			// A sign-in card is offered only in a personal (one-to-one) conversation. Mentions
			// from unknown users in channels return null and get no reply.
			if("personal".equals(convObj.getString("conversationType"))){
				logger.info("Unknown Microsoft Teams User. Sending Sign-in card");				
				postObj = getSignInCardObject(objectID,bodyObject.getJSONObject("conversation"));
			}
			else{
				logger.info("Unknown Microsoft Teams User mentioned bot in a channel. Ignoring");
			}
			
		}else{
			Long userID = userObject.getLong("moduleID");
			logger.fine("Already Validated Microsoft Teams User - SDP UserID:"+userID);
			// -1 marks "no portal chosen". handleUserMessage then answers with the portal list.
			Long selectedPortalID = userObject.getJSONObject("value").optLong("selectedPortalID",-1);
			// retainAll on the key set keeps only portals that are both accessible to the user and
			// production portals. The same intersection is repeated in handleCardAction,
			// mapSDPUser and getPortalSelectionObject.
			Map portalMap = MDHSettings.getInstance().getAccessiblePortals(userID);
			Set portalSet = portalMap.keySet();
			portalSet.retainAll(MDHSettings.getInstance().getProductionPortals().keySet());
			
			// A stored portal the user can no longer use is reset to -1 both in storage and
			// locally, so the next message asks for a new selection.
			if(!portalSet.contains(selectedPortalID)){
				setUserPortal(userObject, -1L);
				selectedPortalID = -1l;				
			}
			// The user ID and credential are placed on the thread for the service desk calls that
			// follow. The finally block flushes the credential, so it does not stay on the pooled
			// request thread.
			try{
			//Setting user ID and loading credentials		
			MDHThreadLocal.setUserId(userID);
			
			sdpBotUtil.loadCredential(userID);
			// The helpdesk is switched only when a portal is chosen. Otherwise the thread keeps
			// whatever helpdesk it already had.
			if(selectedPortalID!=-1){
				MDHThreadLocal.setHelpdeskId(selectedPortalID);
			}
			// Reactions are acknowledged with an empty object, which carries no action, so nothing
			// is posted.
			if(bodyObject.optString("type").equals("messageReaction")){
				return new JSONObject();
			}

			// A submit from a help card button carries {"command": ...}. Copying it into "text"
			// and dropping replyToId makes the click behave exactly like typing that command.
			if(bodyObject.has("replyToId")&&bodyObject.has("value"))
			{
			    JSONObject valueObject = bodyObject.getJSONObject("value");
			    if(valueObject.has("command"))
                    {
                    bodyObject.put("text", valueObject.getString("command"));
                    bodyObject.remove("replyToId");
                    }
			}

			// Channel and group chats set isGroup. Only personal chats get the typing indicator
			// below.
			Boolean isGroup = false;
			if(bodyObject.getJSONObject("conversation").has("isGroup")){
				if(bodyObject.getJSONObject("conversation").getBoolean("isGroup")){
					isGroup = true;
				}
			}

			// Shows "typing" while the reply is built, but only when no live technician chat
			// exists. In a live chat, messages are relayed as they are.
			if(sdpBotUtil.getIntegrationChatID(userID, serviceName) == null && !isGroup){
				JSONObject typingObject = new JSONObject();
				typingObject.put("type","typing");
				typingObject.put("action", "sendActivity");
                executeTeamsAction("sendActivity", serviceID, userID, typingObject);
			}

			//Actions on Card like Approve or Reject
			if(bodyObject.has("replyToId"))
			{
				// replyToId is present when the activity answers an earlier bot message, i.e. a
				// button or input on a card.
				postObj = handleCardAction(bodyObject, userID, userObject);
			}
			else if(bodyObject.getString("type").equals("message"))
			{
				postObj = handleUserMessage(bodyObject, userID, userObject);
			}
			// The user ID travels in postObj so handlePostRequest can pass it to
			// executeTeamsAction, which then finds the user's stored conversation when postObj has
			// none.
			if(postObj!=null){
				postObj.put("userID", userID);
			}
			
			}catch (Exception e) {
				// Exceptions are printed, and postObj keeps whatever value was assigned before the
				// failure, possibly null.
				e.printStackTrace();
			}finally{
				Credential cred = AuthUtil.getUserCredential();
				if(cred != null) {
					AuthUtil.flushCredentials();
				}
			}
		}
		
		return postObj;
	}
	
	/**
	 * Function called when an action on any card has been detected
	 * 
	 * @param bodyObject	Request Body
	 * @param userID   	UserID of the user
	 * @param userObject	This reference of User Object
	 * @return postObj JSONObject for information to be operated on
	 * @throws Exception
	 */
	private JSONObject handleCardAction(JSONObject bodyObject, Long userID, JSONObject userObject) throws Exception
	{
		// Dispatches card interactions. Invoke activities are file-consent replies and list-card
		// portal taps; other submits carry an "action" in their value. An unknown action leaves an
		// empty postObj, so nothing is sent.
		JSONObject postObj = new JSONObject();
		if (bodyObject.getString("type").equals("invoke"))	//Actions on Invoke type like Portal Selection
		{
			// A file consent answer: acceptance is only logged, and any other answer deletes the
			// consent card it replied to.
			if(bodyObject.has("name")&&bodyObject.getString("name").equals("fileConsent/invoke"))
			{
				//File Consent
				JSONObject invokeObject = bodyObject.getJSONObject("value");
				if(invokeObject.getString("action").equals("accept"))
				{
					logger.fine("Accept action");
				}
				else{
					postObj = new JSONObject().put("activityID",bodyObject.getString("replyToId"));
					postObj.put("action", "deleteActivity");
				}
			}
			else
			{
				// The tap value comes from getPortalSelectionObject and holds "portalID" and
				// "portalName".
				JSONObject invokeObject = bodyObject.getJSONObject("value");
				Long portalID = invokeObject.getLong("portalID");
				Map portalMap = MDHSettings.getInstance().getAccessiblePortals(userID);
				Set portalSet = portalMap.keySet();
				portalSet.retainAll(MDHSettings.getInstance().getProductionPortals().keySet());
				// The tapped portal is checked against the current accessible and production set
				// again. A stale or forged choice just shows the list anew.
				if(portalSet.contains(portalID))
				{
					setUserPortal(userObject, portalID);
					postObj = new JSONObject().put("action", "sendActivity").put("type", "message");
					postObj.put("text", "***"+invokeObject.getString("portalName")+"*** instance has been set");
				}
				else
				{
					postObj = getPortalSelectionObject(userID);
				}
			}
		}
		else if(bodyObject.has("value")){	//Actions like Create Request, Search Request
			// Submit data from cards built here always includes "action", plus the card's input
			// values merged in by Teams.
			JSONObject valueObject = bodyObject.getJSONObject("value");
			String action = valueObject.getString("action");
			postObj = new JSONObject();
			switch(action)
			{
				case "createRequest":
					// The create card's subject and description arrive in bodyObject.value and are
					// passed on as a whole.
					postObj = handleCreateRequest(bodyObject, userID);
					break;
				case "cancel":
					postObj.put("activityID",bodyObject.getString("replyToId"));
					postObj.put("action", "deleteActivity");
					break;
				case "chatWithTechnician":
					// With a requestID, taken from a request card, the chat is tied to that
					// request. Without one, from the overview card, the user first picks a support
					// group.
					Long requestID = null;
			      	JSONObject reqChatObj = new JSONObject();
					if(valueObject.has("requestID"))
					{
						requestID = valueObject.getLong("requestID");
						reqChatObj.put("request",requestID);
						postObj = handleStartChat(userID,reqChatObj);
					}
					else{
						postObj = getStartChatObject(userID);
					}
					break;
				case "chatWithRequester":
					requestID = null;
					SDResourceBundle bnd = new SDResourceBundle(Locale.getDefault());
					// The technician's active chats are read up front, so a second chat on the
					// same request can be refused below.
					JSONArray techActiveChats = ChatUtil.getInstance().getUserActiveChats(userID,null);
					int techActiveChatsLength = techActiveChats.length();
					JSONObject techChatObj = new JSONObject();
					if(valueObject.has("requestID")){
						requestID = valueObject.getLong("requestID");
						JSONObject requestDetails = SDPAPIUtil.invokeGetAPI("request", requestID, null, null, Boolean.FALSE, Boolean.FALSE, Boolean.FALSE, null).result.getResultJSON(EntityOperation.GET).getJSONObject("request");
						Long requesterID = requestDetails.optJSONObject("requester").optLong("id");
						// The requester must have chat enabled. Otherwise a fixed message is
						// returned and no chat is started.
						if (!ChatUtil.getInstance().isChatEnabled(requesterID, "Requester")) {
							return new JSONObject().put("type", "message").put("text", bnd.getString("api.chat.user.chat.disabled.message")).put("action", "sendActivity");
						}
						techChatObj.put("request",requestID);
						// Any active chat whose request_id equals this request ID stops the flow
						// with a warning instead of opening a duplicate chat.
						for (int i = 0; i < techActiveChatsLength; i++) {
							JSONObject activeChatObj = techActiveChats.getJSONObject(i);
							Long chatRequestID = activeChatObj.optLong("request_id");
							if (chatRequestID.equals(requestID))
							{
								return new JSONObject().put("type", "message").put("text", bnd.getString("api.chat.user.workorder.warning.message")).put("action", "sendActivity");
							}
						}

						postObj = handleStartChat(userID,techChatObj);
					}else {
						postObj = getStartChatObject(userID);
					}

					break;
				case "addNote":
					postObj = handleAddNoteRequest(userID, valueObject,bodyObject.getString("replyToId"));
					break;
				case "startChat":
					Long supportGroupID = null;
			      	JSONObject chatObj = new JSONObject();
			      	// The support-group picker card is deleted before the chat starts, so it
			      	// cannot be submitted twice.
			      	postObj = new JSONObject().put("activityID",bodyObject.getString("replyToId"));
			      	executeTeamsAction("deleteActivity", serviceID, userID, postObj);
			      	// The choice value is the group ID as a string. Without a selection, chatObj
			      	// stays empty and the chat is started without a group.
			      	if(valueObject.has("supportGroup"))
					{
			      		supportGroupID = valueObject.getLong("supportGroup");
						chatObj.put("group",supportGroupID);	      		
					}
					postObj = handleStartChat(userID,chatObj);
					break;
				case "approve":
					// replyToId lets handleApprovalAction delete the approval card once the action
					// succeeds.
					postObj = handleApprovalAction(valueObject, userID, true,bodyObject.getString("replyToId"));
					break;
			      case "reject":
			        postObj = handleApprovalAction(valueObject, userID, false,bodyObject.getString("replyToId"));
			        break;
					
				case "searchRequest":
					postObj = handleSearchRequest(valueObject, userID,bodyObject.getString("replyToId"));
					break;
				case "showRequest":
					postObj = handleShowRequest(valueObject, userID);
					break;
				case "pickUp":
					postObj = handlePickUpRequest(valueObject,userID, bodyObject.getString("replyToId"), bodyObject.getJSONObject("conversation"));
					break;
				case "custom":
					// Custom command actions run in the default helpdesk, with the user ID added
					// to the value they receive.
					MDHThreadLocal.setHelpdeskId(MDHSettings.getInstance().getDefaultHelpdeskId());
					valueObject.put("user_id", userID);
					postObj =SDPBotUtil.handleCustomCommandActions(valueObject);
					break;
			}
		}
		
		return postObj;
	}
	
	/**
	 * Matches typed text against the bot's configured commands and builds the reply. The order of
	 * checks matters: the portal-selection gate comes first, then revoke, then exact commands,
	 * then chat relay, and finally custom commands or help.
	 */
	private JSONObject handleUserMessage(JSONObject bodyObject, Long userID, JSONObject userObject) throws Exception{
		// optString gives "" when no text was sent, e.g. for an attachment-only message, so trim
		// never sees null.
		String text = bodyObject.optString("text").trim();
		Long selectedPortalID = userObject.getJSONObject("value").optLong("selectedPortalID", -1);
		// Collapses each blank-line pair to a single newline before the text is matched or
		// relayed.
		text = text.replace("\n\n", "\n");
		
		// The caller's helpdesk is saved here and restored in the finally of the command branch.
		Long currentPortalID = MDHThreadLocal.getHelpdesk();
		// Commands are read under the default helpdesk, so they are looked up the same way
		// whichever portal the user chose.
		MDHThreadLocal.setHelpdeskId(MDHSettings.getInstance().getDefaultHelpdeskId());
		HashMap<String,JSONObject> commandMap = sdpBotUtil.getBotCommands(integrationUtil.getIntegrationServiceID(serviceName));
		JSONObject postObj = new JSONObject();
		
		// Until a portal is chosen, every message except revoke is answered with the portal list.
		// Example: with no portal selected, typing "/help" returns the selection card, not help.
		if(selectedPortalID == -1L && commandMap.containsKey("revoke") && !text.contains(commandMap.get("revoke").getString("command"))){
			postObj = getPortalSelectionObject(userID);
		}
		else
		{
			// Revoke matches by substring, so any message containing the revoke command text
			// revokes.
			if(commandMap.containsKey("revoke") && text.contains(commandMap.get("revoke").getString("command"))){
				postObj = getRevokeMessageObject(SDUtil.getUserName(userID, "User")); 
				postObj.put("conversation", bodyObject.getJSONObject("conversation"));
				Long currentPortal = MDHThreadLocal.getHelpdesk();
				MDHThreadLocal.setHelpdeskId(MDHSettings.getInstance().getDefaultHelpdeskId());
				// The mapping row is deleted under the default helpdesk, the same context in which
				// it was saved by mapSDPUser.
				integrationUtil.deleteFieldsData(userObject.getLong("fieldsDataID"));
				MDHThreadLocal.setHelpdeskId(currentPortal);
			}
			else
			{
				try
				{
			
				// All commands below run against the portal the user selected.
				MDHThreadLocal.setHelpdeskId(selectedPortalID);					

				// Commands are matched as the whole trimmed text, ignoring case. Example: "/VIEW
				// ALL REQUESTS" matches "/view all requests", but "/view all requests now" does
				// not.
				if(commandMap.containsKey("viewAllRequests") && text.equalsIgnoreCase(commandMap.get("viewAllRequests").getString("command"))){
					postObj = getRequestsCarouselObject(sdpBotUtil.getAllRequests(userID).getJSONArray("requests"), userID, "all");
				}
				else if(commandMap.containsKey("viewOpenRequests") && text.equalsIgnoreCase(commandMap.get("viewOpenRequests").getString("command"))){
					postObj = getRequestsCarouselObject(sdpBotUtil.getOpenRequests(userID).getJSONArray("requests"), userID, "open");
				}
				else if(commandMap.containsKey("searchRequests") && text.equalsIgnoreCase(commandMap.get("searchRequests").getString("command")))
				{
					postObj = getSearchRequestObject(userID);
				}
				else if(commandMap.containsKey("pendingApprovals") && text.equalsIgnoreCase(commandMap.get("pendingApprovals").getString("command")))
				{
					postObj = getApprovalsCarouselObject(sdpBotUtil.getPendingApprovals(userID), userID);
				}
				else if(commandMap.containsKey("overview") && text.equalsIgnoreCase(commandMap.get("overview").getString("command")))
				{
					postObj = constructOverviewCardObject(sdpBotUtil.getOpenRequests(userID),sdpBotUtil.getPendingApprovals(userID),userID,selectedPortalID);
				}
				else if(commandMap.containsKey("selectInstance") && text.equalsIgnoreCase(commandMap.get("selectInstance").getString("command")))
				{
					postObj = getPortalSelectionObject(userID);
				}
				else if(commandMap.containsKey("createRequest") && text.equalsIgnoreCase(commandMap.get("createRequest").getString("command")))	//Quick Create Request
				{
					postObj = getCreateRequestCardObject();
				}
				else if(commandMap.containsKey("help") && text.equalsIgnoreCase(commandMap.get("help").getString("command")))	//Help Command
				{
					// Help is built under the default helpdesk, where the command list is read.
					MDHThreadLocal.setHelpdeskId(MDHSettings.getInstance().getDefaultHelpdeskId());
					postObj = getHelpMessageObject(sdpBotUtil.getBotCommandsArray(serviceID, userID),userID);
				}
				else if(commandMap.containsKey("endChat") && text.equalsIgnoreCase(commandMap.get("endChat").getString("command"))) // End chat command
				{
					postObj = handleEndChat(userID);
				}
				else if(commandMap.containsKey("chat") && text.split("'")[0].trim().equalsIgnoreCase(commandMap.get("chat").getString("command")))
				{
					// An optional request ID follows a single quote. Example: "/chat '1234" splits
					// into "/chat " and "1234", and starts a chat on request 1234. A bare "/chat"
					// shows the support-group card; a non-numeric ID throws and lands in the catch
					// below.
					String[] str = text.split("'");
					if(str.length > 1) {
					Long requestID = new Long(str[1].trim());
			      	JSONObject reqChatObj = new JSONObject();
					reqChatObj.put("request",requestID);
					postObj = handleStartChat(userID,reqChatObj);
					}
					else
					{
						postObj = getStartChatObject(userID);
					}	
				}
				else if(sdpBotUtil.getIntegrationChatID(userID, serviceName) != null){
					// Only the first attachment is relayed, as its URL, sent before the typed
					// text.
					if(bodyObject.has("attachments")){
						JSONObject attachment = bodyObject.getJSONArray("attachments").getJSONObject(0);
						if(attachment.has("contentUrl")){
							String attachUrl = attachment.getString("contentUrl");
							// Spaces in the content URL are encoded as %20 before the URL is
							// relayed.
							attachUrl = attachUrl.replace(" ", "%20");
							sdpBotUtil.handleIntegrationChat(userID, new JSONObject().put("message", attachUrl), serviceName);
						}
					}
					postObj = sdpBotUtil.handleIntegrationChat(userID, new JSONObject().put("message", text), serviceName);
				}
				else
				{//Invalid Command
					MDHThreadLocal.setHelpdeskId(MDHSettings.getInstance().getDefaultHelpdeskId());
					// A custom command is found by its first quote-separated token plus "_custom".
					// Example: "/deploy 'db01" looks up "/deploy_custom".
					String[] str = text.split("'");
					String internalname = str[0].trim() + "_custom";
					// Text that matches no command at all gets the help card.
					if(commandMap.containsKey(internalname))
					{
						try {
							postObj = SDPBotUtil.handleCustomCommand(text, userID, commandMap);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					else{
						MDHThreadLocal.setHelpdeskId(MDHSettings.getInstance().getDefaultHelpdeskId());
						postObj = getHelpMessageObject(sdpBotUtil.getBotCommandsArray(serviceID, userID),userID);
					}
				}
				
				
				}
				catch(Exception e){
					e.printStackTrace();
				}
				finally{
					// Restores the helpdesk that was current when the method was entered, even
					// after a failed command.
					MDHThreadLocal.setHelpdeskId(currentPortalID);
				}
			}
		}
		return postObj;
	}
	/**
	 * Sends postObj to Teams through the named integration action. It returns the raw response
	 * text, or "" when an exception occurred. The payload is {"content": postObj,
	 * "request_configs": {"url": urlFields}}, and urlFields supplies the convID, activityID,
	 * teamID and serviceUrl placeholders of the configured action.
	 */
	public String executeTeamsAction(String actionName, Long serviceID, Long userID, JSONObject postObj) throws Exception {
		// The integration actions are stored under the default helpdesk. The caller's helpdesk is
		// saved so the finally block can put it back.
		JSONObject payload = new JSONObject();
		JSONObject urlFields = new JSONObject();
		String response = "";
		Long oldHelpDesk = MDHThreadLocal.getHelpdesk();
		try {
			MDHThreadLocal.setHelpdeskId(MDHSettings.getInstance().getDefaultHelpdeskId());
		// Setting paramaters needed for URI to construct
			if(postObj.has("conversation")) {
				// An explicit conversation in postObj wins. Channel posts and replies to unmapped
				// users depend on this, since they have no stored user conversation.
				urlFields.put("convID", postObj.getJSONObject("conversation").getString("id"));
			}
			else if(userID != null && userID != -1) {
				// Otherwise the mapped user's personal conversation ID, saved at sign-in, is used.
				// It is also copied into postObj.conversation for the activity body. A null or -1
				// userID skips this.
				JSONObject userObject = getUserObject(userID);
				if(userObject!=null)
				{
					String conversationID = userObject.getJSONObject("value").getString("conversationID");
					postObj.put("conversation", new JSONObject().put("id", conversationID));
					urlFields.put("convID", conversationID);
				}
			}
			// activityID addresses an existing message, e.g. for deleteActivity. It is moved into
			// the URL fields and removed from the body content.
			if(postObj.has("activityID"))
			{
				urlFields.put("activityID", postObj.getString("activityID"));
				postObj.remove("activityID");
			}
			urlFields.put("serviceUrl", serviceConfigObject.getString("serviceUrl"));
			// Team ID is used while fetching the channels of a team
			if(postObj.has("teamID")) {
				// A teamID means a channel-list fetch. That request takes no content body, only
				// the URL fields.
				urlFields.put("teamID", postObj.getString("teamID"));
			}
			else {
				payload.put("content", postObj);
			}
				payload.put("request_configs", new JSONObject().put("url", urlFields));
				response = integrationUtil.executeIntegrationServiceAction(actionName, serviceID, payload);
				// Fetching New Access Token if previous one has been declined
				if(!response.isEmpty()){
					JSONObject responseObject = new JSONObject(response);
					// When Teams rejects the bot token with this exact message, a new token is
					// fetched with the "getAuthToken" action and written into every other action
					// before the original call is retried, once only.
					if(responseObject.has("message") && responseObject.getString("message").equalsIgnoreCase("Authorization has been denied for this request.")){
						logger.info("Microsoft Teams AuthToken Declined..... Fetching new AuthToken");
						response = integrationUtil.executeIntegrationServiceAction("getAuthToken", serviceID, null);
						responseObject = new JSONObject(response);
						// If the token request fails, an admin alert is raised and the token error
						// response is what the caller gets back.
						if(responseObject.has("error")){
							logger.fine("Microsoft Teams Invalid App Credentials"+responseObject.getString("error_description"));
							integrationUtil.addAlert(serviceName,"msteams.alert.credentials");
						}
						else{
							String newAccessToken = responseObject.getString("access_token");
							updateTeamsAccessToken(newAccessToken);
							logger.info("Microsoft Teams Completed New Access Token fetch");
							response = integrationUtil.executeIntegrationServiceAction(actionName, serviceID, payload);
						}
					}
				}
		}catch (Exception e){
			e.printStackTrace();
		}
		finally {
			// Restores the caller's helpdesk whether the send succeeded, failed or threw.
			MDHThreadLocal.setHelpdeskId(oldHelpDesk);
		}
		return response;
	}

	/**
	 * Relays a technician-side chat event to the user's Teams conversation with a localized header
	 * naming the technician. Text, public notes and attachments are formatted; private notes are
	 * dropped; with a null chatObj the message is sent as given.
	 */
	public void sendChatMessage(Long userID, String message, JSONObject chatObj) throws Exception {
		String type = null;
	    Boolean isPublicNote = false;
	    Long fromTechnician = null;
	    SDResourceBundle bnd = new SDResourceBundle(userID);

	    if (chatObj != null) {

	      // chatObj must carry "type" and "user.id" when present. "chat_note.is_shared" decides
	      // whether a note is public.
	      type = chatObj.getString("type");

	      if (!(chatObj.isNull("chat_note")) && !(chatObj.getJSONObject("chat_note").isNull("is_shared"))) {
	        int isPublic = chatObj.getJSONObject("chat_note").getInt("is_shared");
	        if (isPublic == 1) {
	          isPublicNote = true;
	        }
	      }
	      fromTechnician = chatObj.getJSONObject("user").getLong("id");

	    }

	 // Formatting Message According to Event type
	    if ("text".equals(type))
	    {
	      // Example for type "text": the message becomes "***<technician> says :***" followed by a
	      // newline and the original text, in Teams markdown.
	      message = "***" + bnd.getString("bot.chat.technician.says", new Object[]{SDUtil.getUserName(fromTechnician, "technician")}) + " :***\n  " + message;
	    }
	    else if ("note".equals(type) && isPublicNote)
	    {
	      message = "***" + bnd.getString("request.note-add", new Object[]{SDUtil.getUserName(fromTechnician,"technician")}) + " :***\n  " + message;
	    }
	    else if ("attachment".equals(type))
	    {
	      // An attachment becomes a markdown link to the service desk web URL plus the
	      // attachment's content_url.
	      message = "***" + bnd.getString("chat.attachment.added.by.user", new Object[]{SDUtil.getUserName(fromTechnician, "technician")}) + " :***\n  [" + chatObj.getJSONObject("attachments").getString("name") + "](" + ServiceDeskUtil.getInstance().getScheme() + "://" + ServiceDeskUtil.getInstance().getSDWebUrl() + chatObj.getJSONObject("attachments").getString("content_url") + ")";
	    }
	    else
	    {
	      // Private notes, and public notes not flagged shared, return here without sending.
	      // Unknown types are sent unformatted.
	      if ("note".equals(type))
	      {
	        //Not displaying private Notes added by Technician
	        return;
	      }
	    }

	    // The service ID is looked up by name on each call, not taken from the cached field.
	    Long serviceID = integrationUtil.getServiceID(serviceName);
	    JSONObject postObj = new JSONObject().put("type", "message");
	    postObj.put("text", message);
	    JSONObject jobInputJson = new JSONObject();
	    // The job input carries the arguments of an executeTeamsAction "sendActivity" call, so the
	    // external integration job can make the send later instead of on this thread.
	    jobInputJson.put("EXECUTORTYPE", "external_integration");
	    jobInputJson.put("service", serviceName);
	    jobInputJson.put("userID", userID);
	    jobInputJson.put("serviceID", serviceID);
	    jobInputJson.put("actionName","sendActivity");
	    jobInputJson.put("postObj", postObj);

	    // Without a running scheduler, the message is sent synchronously on the caller's thread.
	    if(JobScheduler.isJobSchedulerRunning())
	        JobQueue.addOneTimeJobToQueue(new JobInput(jobInputJson), new JobInputObjectStore() , JobExecutorEnum.EXTERNAL_ACTION_JOB);
	    else
	        executeTeamsAction("sendActivity", serviceID, userID, postObj);
	}
	
	/**
	 * Builds the built-in slash commands for a service. There are 10, or 11 when "/select
	 * instance" applies. Each entry holds its name, description, internal name and service ID.
	 */
	public JSONArray getDefaultCommands(Long serviceID){
		JSONArray commandArray = new JSONArray();
		
		commandArray.put(new JSONObject().put("name", "/view all requests").put("description", "shows all your requests").put("internal_name", "viewAllRequests").put("service_id", serviceID));
		commandArray.put(new JSONObject().put("name", "/view open requests").put("description", "shows all your open requests").put("internal_name", "viewOpenRequests").put("service_id", serviceID));
		commandArray.put(new JSONObject().put("name", "/create request").put("description", "Allows you to quick create request").put("internal_name", "createRequest").put("service_id", serviceID));
		commandArray.put(new JSONObject().put("name", "/search requests").put("description", "shows requests with keyword in subject").put("internal_name", "searchRequests").put("service_id", serviceID));
		commandArray.put(new JSONObject().put("name", "/pending approvals").put("description", "shows your pending approvals").put("internal_name", "pendingApprovals").put("service_id", serviceID));
		commandArray.put(new JSONObject().put("name", "/overview").put("description", "displays an overview of requests and approvals").put("internal_name", "overview").put("service_id", serviceID));
		commandArray.put(new JSONObject().put("name", "/help").put("description", "lists all available commands").put("internal_name", "help").put("service_id", serviceID));
		// Outside MSP/SCP setups "/select instance" is always listed. In MSP/SCP setups it needs
		// MDH to be set up and more than one accessible portal, and any lookup error hides it.
		boolean showSelectInstance = true;
		if(ServiceDeskUtil.isMSPOrSCP()) {
			try{
				showSelectInstance = MDHSettings.getInstance().isMDHSetup() && MDHSettings.getInstance().getAccessiblePortals().size()>1;
			}catch (Exception e){
				logger.info("Exception while checking portal setup or getting portal count");
				e.printStackTrace();
				showSelectInstance = false;
			}
		}
		if(showSelectInstance)
			commandArray.put(new JSONObject().put("name", "/select instance").put("description", "allows user to select from available portals").put("internal_name", "selectInstance").put("service_id", serviceID));
		commandArray.put(new JSONObject().put("name", "/chat").put("description", "initiates a new chat with technician (optional requestID)").put("internal_name", "chat").put("service_id", serviceID));
		commandArray.put(new JSONObject().put("name", "/end chat").put("description", "ends ongoing chat with a technician").put("internal_name", "endChat").put("service_id", serviceID));
		commandArray.put(new JSONObject().put("name", "/revoke").put("description", "revoke the user authorized from sdp").put("internal_name", "revoke").put("service_id", serviceID));
		return commandArray;
	}
	
	/**
	 * Checks an incoming Bot Framework activity. The channelId must be "msteams", the bearer JWT
	 * must verify against an endorsed key within five minutes of clock skew, and its audience,
	 * issuer and serviceurl claims must match this app and the body. Returns false on any mismatch
	 * or exception.
	 */
	public boolean validateRequest(HttpServletRequest request, JSONObject bodyObject)
	{
		// A null body skips the channel check and, further down, the serviceUrl claim check,
		// leaving only the token checks.
		if(bodyObject!=null && !bodyObject.getString("channelId").equals("msteams"))
		{
			logger.info("Microsoft Teams: incoming request channelID invalid");
			return false;
		}
		
		// The token is the second space-separated part of the header. Example: "Bearer eyJ..."
		// gives "eyJ...".
		String AuthToken = request.getHeader("Authorization");
		if(AuthToken.contains("Bearer "))
		{
			AuthToken = AuthToken.split(" ")[1];
		}
		else
		{
			logger.info("Microsoft Teams: incoming request auth token invalid");
			return false;
		}

		// Keys are downloaded on first use only. If that download fails, the request is rejected
		// before any parsing.
		if (publicKeys.isEmpty())
		{
			if(!getPublicKeys()) 
			{
				return false;
			}
		}
		// Resolves the verifying key from the token's "kid" header. An unknown kid triggers one
		// re-download, so rotated keys are picked up; a kid still missing after that yields null
		// and parsing fails.
		SigningKeyResolver signingKeyResolver = new SigningKeyResolver()
		{
			 public java.security.Key resolveSigningKey(JwsHeader header, Claims claims) {
				String keyId = header.getKeyId();
				if(publicKeys.containsKey(keyId))
				{
					return publicKeys.get(keyId);
				}
				else
				{
					getPublicKeys();
					return publicKeys.getOrDefault(keyId, null);
				}
			 }
			  
			 // Variant for tokens whose payload is not a claims set. It returns no key, so only
			 // claims tokens resolved by the method above can verify.
			 public Key resolveSigningKey(JwsHeader jwsHeader, byte[] bytes) 
			 {
				 return null;
			 }
		};
		try
		{
			// 300 seconds of allowed skew lets tokens up to five minutes past expiry, or not yet
			// valid, still pass.
			Claims claims = Jwts
					.parser()
					.setAllowedClockSkewSeconds(300)
					.setSigningKeyResolver(signingKeyResolver)
					.build()
					.parseClaimsJws(AuthToken).getBody();
			
			// appID comes from the stored integration service. Without one, no request can be
			// accepted.
			String appID = integrationUtil.getIntegrationServiceAppID(serviceName);
			if(appID == null) 
			{
				logger.info("Microsoft Teams: appID is not saved");
				return false;
			}
			// The audience must include this bot's app ID, so tokens issued for other bots are
			// refused.
			if(!claims.getAudience().contains(appID)) {
				logger.info("Microsoft Teams: appID does not match");
				return false;
			}
			if(!claims.getIssuer().equals("https://api.botframework.com")) {
				logger.info("Microsoft Teams: issuer claim doesn't match");
				return false;
			}
			// The serviceurl claim must equal the body's serviceUrl, because that URL is stored
			// and used for all outgoing calls.
			if(bodyObject != null && !claims.get("serviceurl").toString().equals(bodyObject.getString("serviceUrl")))
			{
				logger.info("Microsoft Teams: serviceUrl doesn't match");
				return false;
			}
			
			return true;
		}
		catch (Exception  e) 
		{
			e.printStackTrace();
			// Every failure in this block, such as a bad signature, an expired token or a missing
			// claim, raises the same "msteams.alert.time" alert before returning false.
			integrationUtil.addAlert(serviceName,"msteams.alert.time");
			return false;
		}
	}
	
	/**
	 * Verifies the ID token from the Azure AD sign-in redirect. The audience must contain the app
	 * ID, and the nonce must equal the one issued on this user's sign-in card. Returns the token's
	 * "oid" (the Azure AD object ID) on success, null otherwise.
	 */
	public String validateIDToken(String idToken)
	{
		// Tenant keys are fetched on first use. A failed fetch rejects the token at once.
		if(tenantPublicKeys.isEmpty())
		{
			if(!getTenantPublicKeys())
			{
				return null;
			}
		}
		
		// Same kid lookup as in validateRequest, with one re-fetch on a miss, but against the
		// tenant key map.
		SigningKeyResolver signingKeyResolver = new SigningKeyResolver()
		{
			 public java.security.Key resolveSigningKey(JwsHeader header, Claims claims) {
				String keyId = header.getKeyId();
				if(tenantPublicKeys.containsKey(keyId))
				{
					return tenantPublicKeys.getOrDefault(keyId,null);
				}	
				else {
					getTenantPublicKeys();
					return tenantPublicKeys.getOrDefault(keyId,null);
				}	
			 }
			  
			 public Key resolveSigningKey(JwsHeader jwsHeader, byte[] bytes) 
			 {
				 return null;
			 }
		};
		try
		{
			// The same five-minute clock skew applies as for Bot Framework tokens.
			Claims claims = Jwts
					.parser()
					.setAllowedClockSkewSeconds(300)
					.setSigningKeyResolver(signingKeyResolver)
					.build()
					.parseClaimsJws(idToken).getBody();

			String appID = integrationUtil.getIntegrationServiceAppID(serviceName);
			if(!claims.getAudience().contains(appID)) {
				logger.info("Microsoft Teams: appID doesn't match in user IDToken");
				return null;
			}
			
			// "oid" is the key under which getSignInCardObject stored the nonce for this user.
			String objectId = claims.get("oid").toString();
					
			// If no sign-in card was issued for this oid, nonceMap.get returns null. The exception
			// that follows is caught and the method returns null.
			String nonce = nonceMap.get(objectId).optString("nonce");
			if(claims.get("nonce").toString().equals(nonce)) {
				return objectId;
			}	
			else
			{
				logger.info("Microsoft Teams: nonce string doesn't match in IDToken");
				return null;
			}	
		}catch (Exception  e) {
		logger.info("IDToken validation failed for response");
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Loads the configured tenant's signing keys from its v2.0 OpenID discovery document and the
	 * jwks_uri it names. Keys are added to tenantPublicKeys, never cleared, so keys from earlier
	 * loads stay usable.
	 */
	private boolean getTenantPublicKeys()
	{
		try
		{
			HashMap connectionDetails = new HashMap();
			String tenantID = serviceConfigObject.getString("tenantID");
			// The tenantID from the service configuration selects which Azure AD tenant's
			// discovery document is read.
			connectionDetails.put("url", MSUtil.getMicrosoftURL("https://login.microsoftonline.com/"+tenantID+"/v2.0/.well-known/openid-configuration"));
			connectionDetails.put("ishttps", true);
			connectionDetails.put("requestType", "get");
			String response = (String)CommonUtil.getInstance().getResponseObject(connectionDetails);
			JSONObject responseObject = new JSONObject(response);
			String keysUrl = responseObject.getString("jwks_uri");
			
			connectionDetails = new HashMap();
			connectionDetails.put("url", keysUrl);
			connectionDetails.put("ishttps", true);
			connectionDetails.put("requestType", "get");
			response = (String)CommonUtil.getInstance().getResponseObject(connectionDetails);
			responseObject = new JSONObject(response);
			JSONArray keysArray = responseObject.getJSONArray("keys");
			for(int iterate=0;iterate<keysArray.length();iterate++)
			{
				JSONObject keyObject = keysArray.getJSONObject(iterate);
				// The public key comes from the first certificate in "x5c", which is base64 DER.
				// The "kid" is the lookup key.
				String x5c = keyObject.getJSONArray("x5c").getString(0);

				byte [] keyBytes = Base64.getDecoder().decode(x5c);
				CertificateFactory fact = CertificateFactory.getInstance("X.509");
				X509Certificate cer = (X509Certificate) fact.generateCertificate(new ByteArrayInputStream(keyBytes));
				PublicKey pub = cer.getPublicKey();

				String kId = keyObject.getString("kid");
				this.tenantPublicKeys.put(kId, pub);	
			}
			return true;
		}
		catch(Exception e) {
			logger.info("Microsoft Teams: Exception while fetching tenant public keys");
			// On any failure an admin alert is raised and false is returned. Keys added before the
			// failure stay in the map.
			integrationUtil.addAlert(serviceName,"msteams.alert.outgoing");
			e.printStackTrace();
			return false;
		}
	}
	
	/**
	 * Loads the Bot Framework signing keys from its OpenID discovery document and the jwks_uri it
	 * names, keeping only keys whose "endorsements" include "msteams".
	 */
	private boolean getPublicKeys()
	{
		try
		{
			HashMap connectionDetails = new HashMap();
			connectionDetails.put("url", MSUtil.getMicrosoftURL("https://login.botframework.com/v1/.well-known/openidconfiguration"));
			connectionDetails.put("ishttps", true);
			connectionDetails.put("requestType", "get");
			String response = (String)CommonUtil.getInstance().getResponseObject(connectionDetails);
			JSONObject responseObject = new JSONObject(response);
			String keysUrl = responseObject.getString("jwks_uri");
			
			connectionDetails = new HashMap();
			connectionDetails.put("url", keysUrl);
			connectionDetails.put("ishttps", true);
			connectionDetails.put("requestType", "get");
			response = (String)CommonUtil.getInstance().getResponseObject(connectionDetails);
			responseObject = new JSONObject(response);
			JSONArray keysArray = responseObject.getJSONArray("keys");
			for(int iterate=0;iterate<keysArray.length();iterate++)
			{
				JSONObject keyObject = keysArray.getJSONObject(iterate);
				// Each key lists the channels it is endorsed for. A key without "msteams" is not
				// stored.
				JSONArray endorsements = keyObject.getJSONArray("endorsements");
				List<String> list = new ArrayList<String>();
			    for(int i = 0; i < endorsements.length(); i++){
			        list.add(endorsements.getString(i));
			    }
				boolean contains = list.contains("msteams");
				if(!contains)
				{
					// Removing at the current index shifts later keys down, and the post-decrement
					// makes the loop look at the same index again. Example: for [A (no msteams), B
					// (msteams)], A is removed at index 0, the index returns to 0, and B is then
					// processed.
					keysArray.remove(iterate--);
				}
				else
				{
					String x5c = keyObject.getJSONArray("x5c").getString(0);
			
					byte [] keyBytes = Base64.getDecoder().decode(x5c);
					CertificateFactory fact = CertificateFactory.getInstance("X.509");
					X509Certificate cer = (X509Certificate) fact.generateCertificate(new ByteArrayInputStream(keyBytes));
					PublicKey pub = cer.getPublicKey();
			
					String kId = keyObject.getString("kid");
					// Keys with the same kid as an earlier load overwrite the old entry.
					this.publicKeys.put(kId, pub);
				}
			}
			return true;
		}
		catch(Exception e) {
			e.printStackTrace();
			logger.info("Microsoft Teams: could not fetch public keys");
			integrationUtil.addAlert(serviceName,"msteams.alert.outgoing");
			return false;
		}
	}
	
	/**
	 * Links a verified Azure AD object ID to service desk user userID. It saves the mapping,
	 * removes the sign-in card and sends a first message. The message is the portal list when
	 * several portals are open to the user, or the overview for the single one. Returns true only
	 * when the mapping is saved and that message is sent without an exception.
	 */
	public Boolean mapSDPUser(String objectID,Long userID) throws Exception
	{
		// The mapping is saved under the default helpdesk, matching how handleUserMessage deletes
		// it on revoke.
		MDHThreadLocal.setHelpdeskId(MDHSettings.getInstance().getDefaultHelpdeskId());
		// A service desk user already mapped to some Teams account is not mapped again. The else
		// branch tells the signing-in Teams user instead.
		JSONObject userObject = getUserObject(userID);
		if(userObject==null) 
		{
			// The conversation saved with the nonce becomes the user's personal conversation for
			// all later bot messages. A nonceMap entry for objectID must exist here.
			JSONObject valueObject = new JSONObject().put("objectID", objectID).put("conversationID", nonceMap.get(objectID).getJSONObject("conversation").getString("id"));
			if(integrationUtil.saveFieldsData(integrationUtil.getIntegrationServiceID(serviceName), "user", userID.toString(), valueObject.toString()))
			{
					try
					{
						logger.info("User authorized. Sending welcome message in Microsoft Teams");
						Long serviceID = integrationUtil.getIntegrationServiceID(serviceName);
						JSONObject postObj = new JSONObject();
						// signInCardID was stored by setSignInCardID when the card was sent. Its
						// activity is deleted so the card cannot be used again.
						postObj.put("activityID", nonceMap.get(objectID).getString("signInCardID"));
						executeTeamsAction("deleteActivity", serviceID, userID, postObj);		
						
						Map portalMap = MDHSettings.getInstance().getAccessiblePortals(userID);
						Set portalSet = portalMap.keySet();
						portalSet.retainAll(MDHSettings.getInstance().getProductionPortals().keySet());
						Iterator portalIterator = portalSet.iterator();
						// With several usable portals the user picks one. Otherwise the first
						// portal in the set is selected without asking.
						if(portalSet.size() > 1)
						{
							postObj = getPortalSelectionObject(userID);
						}
						else
						{	
							// With no usable portal at all, next() throws, and the catch leads to
							// a false return even though the mapping row was already saved.
							Long portalID = new Long(portalIterator.next().toString());
							// Re-read by objectID to get the row just saved, since setUserPortal
							// needs its fieldsDataID.
							userObject = getUserObject(objectID);
							if(userObject!=null)
							{
								setUserPortal(userObject,portalID);
								//Show the overview card for the only available portal
								Long previousPortal = MDHThreadLocal.getHelpdesk();
								// The overview is built inside the chosen portal, and the previous
								// helpdesk is restored afterwards.
								try {
									MDHThreadLocal.setHelpdeskId(portalID);
									postObj = constructOverviewCardObject(sdpBotUtil.getOpenRequests(userID),sdpBotUtil.getPendingApprovals(userID),userID,portalID);
								}
								finally{
									MDHThreadLocal.setHelpdeskId(previousPortal);
								}
							}
						}
						executeTeamsAction("sendActivity", serviceID, userID, postObj);
						// The pending sign-in entry is dropped once the user is mapped.
						nonceMap.remove(objectID);
						return true;
					}
					catch(Exception e) {
						e.printStackTrace();
					}
			}
		}
		else
		{
			logger.info("SDP User already mapped with another Microsoft Teams user");
			try{
				Long serviceID = integrationUtil.getIntegrationServiceID(serviceName);
				JSONObject postObj = new JSONObject();
				postObj.put("activityID", nonceMap.get(objectID).getString("signInCardID"));
				postObj.put("conversation", nonceMap.get(objectID).getJSONObject("conversation"));
				// A null userID is passed because the user is not mapped. The conversation stored
				// with the nonce tells executeTeamsAction where to delete the card and post the
				// error.
				executeTeamsAction("deleteActivity", serviceID, null, postObj);	
				postObj.remove("activityID"); 
				postObj.put("type","message");
				postObj.put("conversation", nonceMap.get(objectID).getJSONObject("conversation"));
				SDResourceBundle bnd = new SDResourceBundle(Locale.getDefault());
				postObj.put("text", bnd.getString("bot.login.microsoft.error"));
				executeTeamsAction("sendActivity", serviceID, null, postObj);	
				nonceMap.remove(objectID);
			}catch (Exception e) {
				e.printStackTrace();
			}
		}
		// Reached when the mapping already existed, the save failed, or the welcome steps threw.
		return false;
	}
	
	/**
	 * Writes a new bearer token into the stored request config of every action of this service
	 * except "getAuthToken", for those actions that have "auth_details".
	 */
	public void updateTeamsAccessToken(String accessToken) throws Exception 
	{
		for(Iterator actionIDs =  integrationUtil.getAllActionIDsInAService(integrationUtil.getIntegrationServiceID(serviceName)).iterator(); actionIDs.hasNext();) 
		{
			Long actionID = new Long(actionIDs.next().toString());
			if(!integrationUtil.getActionName(actionID).equals("getAuthToken")) 
			{
				JSONObject actionDetails = integrationUtil.getFullActionDetails(actionID);
				JSONObject reqConfig = actionDetails.getJSONObject("request_configs");
				if(reqConfig.has("auth_details"))
				{
					JSONObject authObject = reqConfig.getJSONObject("auth_details");
					authObject.put("accessToken", accessToken);
					reqConfig.put("auth_details", authObject);
					// "encrypt_me" names the token's path inside the config, so it is stored
					// encrypted along with the save.
					reqConfig.put("encrypt_me",new JSONArray().put("auth_details.accessToken"));
					// These sub-objects are removed from the loaded config before saving, so only
					// the remaining keys, including the updated auth_details, are passed to
					// saveServiceActionReqConfigDetails.
					reqConfig.remove("url_params");
					reqConfig.remove("response_format");
					reqConfig.remove("request_fields");
					reqConfig.remove("request_payload");
					reqConfig.remove("request_headers");
					integrationUtil.saveServiceActionReqConfigDetails(actionID, reqConfig);
				}
			}
		}
	}
	
	/**
	 * Finds a mapped user by the "objectID" stored in the value. Used where only the Teams
	 * identity is known.
	 */
	private JSONObject getUserObject(String objectID){
		return integrationUtil.getFieldsData(serviceName, "user", "objectID", objectID);
	}
	
	/**
	 * Finds a mapped user by the service desk user ID, the key the record was saved under.
	 */
	private JSONObject getUserObject(Long userID){
		return integrationUtil.getFieldsData(serviceName, "user", userID.toString());
	}
	
	/**
	 * Persists the chosen portal into the user's stored value. -1 clears the choice, and the
	 * passed userObject is updated in place as well.
	 */
	private void setUserPortal(JSONObject userObject,Long portalID) throws Exception
	{
		JSONObject valueObject = userObject.getJSONObject("value");
		valueObject.put("selectedPortalID", portalID);
		integrationUtil.updateFieldsData(userObject.getLong("fieldsDataID"), valueObject.toString());
	}
	
	/**
	 * Support-group mappings are keyed by group ID, and their value holds "channelID" and
	 * "teamID".
	 */
	private JSONObject getSupportGroup(Long supportGroupID){
		return integrationUtil.getFieldsData(serviceName, "support_group", supportGroupID.toString());
	}
	
	/**
	 * Looks a conversation ID up in the stored team channel lists. A matching channel without a
	 * name is reported as "General", and an ID found in no team gives null.
	 */
	public String getConversationName(String conversationID,JSONObject integConfigObj)
	{
		JSONObject teams = integConfigObj.getJSONObject("teams");
		if(teams!=null)
		{
			for(String teamID : teams.keySet())
			{
				JSONObject teamObj = teams.getJSONObject(teamID);
				JSONArray conversations = teamObj.getJSONArray("conversations");
				for(int i=0;i<conversations.length();i++)
				{
					JSONObject conversation = conversations.getJSONObject(i);
					if(conversation.getString("id").equals(conversationID)) 
					{
						return conversation.optString("name","General");
					}
				}
			}
		}
		return null;
	}
	
	/**
	 * Uses the cached configuration, so it sees teams as of the last reload or update.
	 */
	public String getConversationName(String conversationID)
	{
		return getConversationName(conversationID, serviceConfigObject);
	}
	
	/**
	 * Builds a card listing the default request views in a choice set named "viewFilter", with a
	 * submit whose action is also "viewFilter".
	 */
	private JSONObject handleViewRequests(Long userID) throws Exception{
		SDResourceBundle bnd = new SDResourceBundle(userID);
		TreeMap<String,String> viewList= WorkOrderUtil.getInstance().getDefaultViews(null);
		JSONArray itemArray = new JSONArray();
		itemArray.put(constructTextBlock("large", "bolder", bnd.getString("sdp.request.customview.selectfilter"), true));
		JSONArray choiceArray = new JSONArray();
		for (Map.Entry<String, String> entry : viewList.entrySet()) 
		{ 
            String viewID = entry.getKey(); 
            String viewName = entry.getValue();
            JSONObject choiceObj = new JSONObject().put("title", viewName).put("value", viewID);
            choiceArray.put(choiceObj);
        } 
		itemArray.put(constructChoiceSet("viewFilter", bnd.getString("sdp.request.customview.selectfilter"), choiceArray));
		
		JSONArray actionArray = new JSONArray();
		actionArray.put(constructAction("Action.Submit", bnd.getString("sdp.requests.viewrequest.viewRequests"), "positive", new JSONObject().put("action", "viewFilter")));
		JSONObject viewRequestCard = constructAdaptiveCard(itemArray,actionArray);
		
		return new JSONObject().put("type", "message").put("attachments", constructAttachArray(viewRequestCard)).put("action", "sendActivity");
	}
	
	/**
	 * Runs the search typed into the search card. The search card is removed first, and the
	 * matching requests are returned as a carousel.
	 */
	private JSONObject handleSearchRequest(JSONObject data,Long userID,String replyToId) throws Exception
	{
		String searchText = data.getString("searchText");
		executeTeamsAction("deleteActivity", serviceID, userID, new JSONObject().put("activityID", replyToId));
		// "search" selects the "no results" text when nothing matches.
		return getRequestsCarouselObject(SDPBotUtil.getInstance().searchRequests(userID,searchText).getJSONArray("requests"),userID,"search");
	}
	/**
	 * Used by the request links on the overview card, whose submit data holds the request "id".
	 */
	private JSONObject handleShowRequest(JSONObject data,Long userID) throws Exception
	{
		Long requestID = data.getLong("id");
		JSONObject request = sdpBotUtil.getRequest(requestID,userID).getJSONObject("request");
		JSONObject requestCard = constructRequestCard(request,userID);
		return new JSONObject().put("type", "message").put("attachments", constructAttachArray(requestCard)).put("action", "sendActivity");
	}
	
	/**
	 * Assigns the request to the clicking technician within the request's own portal, and replies
	 * under the group card. A failure yields the API's first error message, or a fixed text on
	 * exception.
	 */
	private JSONObject handlePickUpRequest(JSONObject data,Long userID,String replyToId, JSONObject conversation){
		Long requestID = data.getLong("requestID");
		Long previousPortalID = MDHThreadLocal.getHelpdesk();
		JSONObject postObj = new JSONObject();
		String message = "";
		try{
			// The request ID determines its portal. The update must run there, and the previous
			// helpdesk is restored in finally.
			Long rangePortalId = MDHSettings.getInstance().getHelpdeskId(requestID);
			MDHThreadLocal.setHelpdeskId(rangePortalId);
			SDResourceBundle bnd = new SDResourceBundle(userID);
		   	JSONObject inputData = new JSONObject();
			inputData.put("technician", new JSONObject().put("id", userID));
			APIRequest apiRequest = SDPAPIUtil.invokeUpdateAPI("request", requestID, null, inputData, userID, false, false, false, false, null, false, false);
			JSONObject responseObj = apiRequest.er.getResultJSON(EntityOperation.UPDATE);
			// 2000 is the API success code. Only then is the channel conversation attached, so the
			// success reply goes to the channel; otherwise executeTeamsAction falls back to the
			// user's personal conversation.
			if(responseObj.getJSONObject("response_status").getLong("status_code") == 2000L){
				message = bnd.getString("sdp.notification.request.pickup", new Object[]{requestID.toString(), SDUtil.getUserName(userID, "Technician")});
				postObj.put("conversation", conversation);
			}
			else{
				JSONArray error_message_array = responseObj.getJSONObject("response_status").getJSONArray("messages");
				JSONObject error_message_obj = error_message_array.getJSONObject(0);
				message = error_message_obj.getString("message");
				if(error_message_obj.has("field")){
					String field = error_message_obj.getString("field");
					// A validation error on the "technician" field is reported as the user not
					// being allowed to pick up, instead of the raw API text.
					if(field.equals("technician")){
						message = bnd.getString("api.validation.request.operation.unauthorised",new Object[] {bnd.getString("common.pickup")});
					}
				}
			}
		}
		catch(Exception e){
			e.printStackTrace();
			message = "Exception while performing the operation";
		}
		finally{
			MDHThreadLocal.setHelpdeskId(previousPortalID);
		}
		// "replyActivity" with replyToId answers in the thread of the group card that was clicked.
		return postObj.put("action", "replyActivity").put("type", "message").put("replyToId",replyToId).put("text", message);
	}
	
	/**
	 * Handles Approve or Reject Action
	 * 
	 * @param data 	Request body sent with post request
	 * @param userID   UserID of the user
	 * @param isApproved boolean value for approve/reject
	 * @return returnObj JSON Object with information of the card
	 * @throws Exception
	 */
	private JSONObject handleApprovalAction(JSONObject data, Long userID, boolean isApproved, String replyToId) throws Exception {
		String comment = data.optString("comment");
		String entity = data.getString("entity");
		SDResourceBundle bnd = new SDResourceBundle(userID);
	    JSONObject responseObj = new JSONObject();
	    JSONObject returnObj = new JSONObject();
	    Long prevPortalID = MDHThreadLocal.getHelpdesk();
	    // The previous skip-validation flag is saved, so the finally block restores both it and
	    // the helpdesk.
	    Boolean prevSkipUser = MDHThreadLocal.skipUserValidation();
	    try {
	    	// The portal is derived from the entity ID, so the action runs in the portal that owns
	    	// the request or change.
	    	Long rangePortalId = MDHSettings.getInstance().getHelpdeskId(data.getLong("entityID"));
			MDHThreadLocal.setHelpdeskId(rangePortalId);
	      if ("request".equals(entity)) {
	        //Skip user validation while acting on request approvals
	        MDHThreadLocal.setUserSkipValidation(true);
	        // For requests, an empty comment is refused only when the portal requires approval
	        // comments.
	        if (comment.isEmpty() && ServiceDeskUtil.getInstance().isMandateApprovalComments())
	        {
	          returnObj.put("action", "sendActivity").put("type", "message").put("text", bnd.getString("sdp.approval.empty.comment.error"));
	        }
	        else
	        {
	          // ApprovalUtil reports status 200 on success, or 400 with a "display_message" to
	          // show.
	          responseObj = ApprovalUtil.getInstance().requestApprovalAction(isApproved, comment, data.getLong("entityID"), data.getLong("approvalLevel"), data.getLong("approvalID"), userID);
	          if (responseObj.has("status") && responseObj.getInt("status") == 200)
	          {
	          // The approval card is deleted only after success, so a failed attempt can be
	          // retried from the same card.
	          executeTeamsAction("deleteActivity", serviceID, userID, new JSONObject().put("activityID", replyToId));
	            String successMessage = bnd.getString("msteams.rejected.message", new Object[]{bnd.getString("api.module.request"), data.get("entityID").toString()});
	            if (isApproved)
	            {
	              successMessage = bnd.getString("msteams.approved.message", new Object[]{bnd.getString("api.module.request"), data.get("entityID").toString()});
	            }
	            returnObj.put("action", "sendActivity").put("type", "message").put("text", successMessage);
	          }
	          else if (responseObj.getInt("status") == 400)
	          {
	            returnObj.put("action", "sendActivity").put("type", "message").put("text", responseObj.getString("display_message"));
	          }
	        }
	      }
	      else if ("change".equals(entity)) {
	        // For changes, a comment is always required.
	        if (!comment.isEmpty()) {
	          // Example: entityID 42, approvalLevel 7 and approve give
	          // "/changes/42/approval_levels/7/approvals/approve", invoked on approval ID
	          // approvalID.
	          String url = "/changes/" + data.getLong("entityID") + "/" + "approval_levels" + "/"
	                  + data.getLong("approvalLevel") + "/" + "approvals" + "/";
	          String action = "reject";
	          if (isApproved) {
	            action = "approve";
	          }
	          url += action;
	          JSONObject inputData = new JSONObject().put("approval", new JSONObject().put("comments", comment));	        
   	          APIRequest approvalActionApiRequest = SDPAPIUtil.invokeConvenienceOperation(MultiLevelApprovalUtil.getInstance().getApprovalEntityName(entity), data.getLong("approvalID"), url, EntityOperation.UPDATE, inputData, userID,action, null, false, false, false, false, null, false);
	          responseObj = approvalActionApiRequest.er.getResultJSON(EntityOperation.UPDATE);
	          if (responseObj.has("response_status"))
	          {
	            if (("success").equals(responseObj.getJSONObject("response_status").getString("status")))
	            {
	              executeTeamsAction("deleteActivity", serviceID, userID, new JSONObject().put("activityID", replyToId));
	              String successMessage = bnd.getString("msteams.rejected.message", new Object[] {bnd.getString("sdp.module.singularname.change"), data.get("entityID").toString()});
	              if (isApproved)
	              {
	                successMessage = bnd.getString("msteams.approved.message", new Object[]{bnd.getString("sdp.module.singularname.change"), data.get("entityID").toString()});
	              }
	              returnObj.put("action", "sendActivity").put("type", "message").put("text", successMessage);
	            }
	            else if (responseObj.getJSONObject("response_status").has("messages"))
	            {
	              // API error messages also delete the card, and the first message is shown to the
	              // user.
	              executeTeamsAction("deleteActivity", serviceID, userID, new JSONObject().put("activityID", replyToId));
	              JSONObject messageObj = responseObj.getJSONObject("response_status").getJSONArray("messages").getJSONObject(0);
	              returnObj.put("action", "sendActivity").put("type", "message").put("text", messageObj.getString("message"));
	            }
	          }
			}
	        else
	        {
	          returnObj.put("action", "sendActivity").put("type", "message").put("text", bnd.getString("sdp.approval.empty.comment.error"));
	        }
	      }
	    }
	    catch (Exception e) {
	         e.printStackTrace();
	      }
	    finally{
	    	// Runs on every path, so no portal switch or validation bypass outlives this call.
	    	MDHThreadLocal.setHelpdeskId(prevPortalID);
	    	MDHThreadLocal.setUserSkipValidation(prevSkipUser);
	    }
	    return returnObj;
	}
	
	/**
	 * Returns Help Card to Microsoft Teams User
	 *
	 * @param commands 	SDP Bot commands
	 * @return returnObj JSON object with information about card with help 
	 * @throws Exception
	 */
	public JSONObject getHelpMessageObject(JSONArray commands, Long userID) throws Exception{
		JSONArray itemArray = new JSONArray();
		SDResourceBundle bnd = new SDResourceBundle(userID);
		if(commands.isEmpty()){
			return new JSONObject().put("type", "message").put("text", bnd.getString("bot.command.disabled.all")).put("action", "sendActivity");
		}
		itemArray.put(constructRichTextBlock(new JSONArray().put(constructTextRun("Commands:","bolder"))));
		for(int i=0;i<commands.length();i++)
		{
			JSONObject commandObj = commands.getJSONObject(i);
			String command = commandObj.getString("command");
			String internalName = commandObj.getString("internalName");

			JSONArray inlineArray = new JSONArray();
			// Example line: "1. /help lists all available commands", with the command in bold.
			inlineArray.put(constructTextRun(i+1+". "));
			// Revoke is shown but not clickable, so it cannot be triggered by a stray click.
			if("revoke".equals(internalName))
			{
				inlineArray.put(constructTextRun(command, "bolder"));
			}
			else
			{
				// Clicking a command submits {"command": command}. handleUserActivity turns that
				// into typed text.
				inlineArray.put(constructTextRun(command, "bolder", constructAction("Action.Submit", command, "default", new JSONObject().put("command", command))));
			}
			inlineArray.put(constructTextRun(" "+commandObj.getString("description")));
			itemArray.put(constructRichTextBlock(inlineArray));
		}
		JSONObject helpCard = constructAdaptiveCard(itemArray, new JSONArray());
		return new JSONObject().put("type", "message").put("attachments", constructAttachArray(helpCard)).put("action", "sendActivity");
	}
	
	/**
	 * Returns card for Entering feilds and starting chat with technician
	 *
	 * @param userID 	UserID of the user
	 * @return returnObj JSON object with information about card to start chat with technician
	 * @throws Exception
	 */
	private JSONObject getStartChatObject(Long userID) throws Exception
	{
		SDResourceBundle bnd = new SDResourceBundle(userID);
		if(ServiceDeskUtil.getInstance().isTechnicianCheck(userID)){
			return new JSONObject().put("type", "message").put("text", bnd.getString("bot.chat.user.error")).put("action", "sendActivity");
		}
		JSONObject listInfo = new JSONObject();
        // Reads at most 100 groups, sorted by name ascending; groups beyond the first 100 are not
        // offered.
        listInfo.put("start_index", 1);
        listInfo.put("row_count", 100);
        listInfo.put("sort_field", "name");
        listInfo.put("sort_order", "asc");
        APIResult apiResult = SDPAPIUtil.invokeListAPICall("support_group", listInfo, "chats/group", null, false, false).result;
		JSONArray supportGroupArray = apiResult.getResultJSON(EntityOperation.GET).getJSONArray("group");
		JSONArray itemArray = new JSONArray();
		itemArray.put(constructTextBlock("large", "bolder", bnd.getString("common.chat.start"), true));
		JSONArray choiceArray = new JSONArray();
		for(int i=0;i<supportGroupArray.length();i++)
		{
			JSONObject supportGroup = supportGroupArray.getJSONObject(i);
			// Choice values are group IDs as strings. The startChat handler reads the selected one
			// as "supportGroup".
			JSONObject choiceObj = new JSONObject().put("title", supportGroup.getString("name")).put("value", String.valueOf(supportGroup.getLong("id")));
			choiceArray.put(choiceObj);
		}
		itemArray.put(constructChoiceSet("supportGroup",bnd.getString("common.select.group"),choiceArray));

		JSONArray actionArray = new JSONArray();
		actionArray.put(constructAction("Action.Submit", bnd.getString("common.chat.start"), "positive", new JSONObject().put("action", "startChat")));
		JSONObject chatCard = constructAdaptiveCard(itemArray, actionArray);
		return new JSONObject().put("type", "message").put("attachments", constructAttachArray(chatCard)).put("action", "sendActivity");
	}
	
	/**
	 * Creates new chat between Microsoft Teams User and technician
	 *
	 * @param userID UserID of user, inputObj JSONObject with information entered by user
	 * @return returnObj JSON Object with information of the card
	 * @throws Exception
	 */
	public JSONObject handleStartChat(Long userID,JSONObject inputObj) throws Exception{
		SDResourceBundle bnd = new SDResourceBundle(userID);
		if(sdpBotUtil.getIntegrationChatID(userID,serviceName)==null)
		{	
			//Start the chat with an initial message
			inputObj.put("message", bnd.getString("bot.chat.new",new Object[]{bnd.getString("msteams.title")}));
			// A null result means the chat could not be started for this request or group. The
			// "chat.tech.chat.exist" operation message is mapped to its localized text.
			JSONObject postObj = sdpBotUtil.handleIntegrationChat(userID,inputObj,serviceName);
			if(postObj==null) {
				return new JSONObject().put("type", "message").put("text", bnd.getString("bot.chat.request.invalid")).put("action", "sendActivity");
			}
			else if(postObj.has("operation_message") && postObj.getString("operation_message").equalsIgnoreCase("chat.tech.chat.exist")) {
				return new JSONObject().put("type", "message").put("text", bnd.getString("chat.tech.chat.exist")).put("action", "sendActivity");
			}
			// Any other result from the chat helper is passed back as the reply unchanged.
			return postObj;
		}
		return new JSONObject().put("type", "message").put("text", bnd.getString("api.chat.maximum.count.warning.message")).put("action", "sendActivity");
	}
	
	/**
	 * Adds the note submitted from the note card to the request
	 *
	 * @param userID UserID of user, valueObject JSONObject
	 * @return returnObj JSON Object with the result message
	 * @throws Exception
	 */
	public JSONObject handleAddNoteRequest(Long userID, JSONObject valueObject,String activityID) throws Exception
	{
		Long requestID = null;
		if(valueObject.has("requestID"))
		{
			requestID = valueObject.getLong("requestID");
		}
		SDResourceBundle bnd = new SDResourceBundle(userID);
		// Surrounding whitespace is trimmed, and an all-blank note is refused before any API call.
		String note = valueObject.optString("note","").trim();
		if(note.isEmpty()){
			return new JSONObject().put("type", "message").put("text", bnd.getString("sdp.request.notes.addnotes.jserror")).put("TextFormat", "plain").put("action", "sendActivity");
		}

		// Requesters get no "is_public" toggle on the card, so their notes default to shown to the
		// requester.
		Boolean is_public = valueObject.optBoolean("is_public",true);
		JSONObject inputData = new JSONObject();
		StringUtil strUtil = new StringUtil();
		// The note is HTML-escaped before line breaks are converted to <br>, so user text cannot
		// inject markup into the description.
		inputData.put("description", strUtil.replaceSomeString(StringEscapeUtils.escapeHtml(note),"\\n","<br>"));
		inputData.put("show_to_requester", is_public);
		
		String urlPath = "/requests/" + requestID + "/notes";
		Long currentPortalID = MDHThreadLocal.getHelpdesk();
		try{
		// The helpdesk is switched to the request's portal for the add call and restored in
		// finally.
		MDHThreadLocal.setHelpdeskId(MDHSettings.getInstance().getHelpdeskId(requestID));
		APIRequest apiRequest = SDPAPIUtil.invokeAddAPI("request_note", urlPath, inputData, userID,false,false,false,false,null, false, false);
		JSONObject responseObj = apiRequest.er.getResultJSON(EntityOperation.ADD);

		// 2000 is the API success code. Otherwise the first API message is shown, or a generic
		// failure text.
		if (responseObj.getJSONObject("response_status").getInt("status_code") == 2000) {
			executeTeamsAction("deleteActivity", integrationUtil.getIntegrationServiceID("msTeams"), userID, new JSONObject().put("activityID", activityID));
			return new JSONObject().put("type", "message").put("text", bnd.getString("bot.request.addnote.success",new Object[]{requestID, ServiceDeskUtil.getInstance().getScheme() + "://" + ServiceDeskUtil.getInstance().getSDWebUrl() + "/WorkOrder.do?woMode=viewWO&woID=" + requestID + "&PORTALID=" + MDHThreadLocal.getHelpdesk()})).put("action", "sendActivity");
		} else {
			if (responseObj.optJSONObject("response_status").has("messages")) {
				String message = responseObj.optJSONObject("response_status").optJSONArray("messages").optJSONObject(0).optString("message");
				return new JSONObject().put("type", "message").put("text", message).put("TextFormat", "plain").put("action", "sendActivity");
			}
			return new JSONObject().put("type", "message").put("text", bnd.getString("common.operation.failed")).put("TextFormat", "plain").put("action", "sendActivity");
		}
		}
		finally{
			MDHThreadLocal.setHelpdeskId(currentPortalID);
		}
	}
	
	/**
	 * Ends the user's live technician chat. The returned {"status":200} has no "action", so
	 * handlePostRequest posts nothing further.
	 */
	public JSONObject handleEndChat(Long userID) throws Exception
	{
		if(sdpBotUtil.getIntegrationChatID(userID,serviceName)!=null)
		{			
			sdpBotUtil.endIntegrationChat(userID,serviceName);
			return new JSONObject().put("status", 200);
		}
		else
		{
			SDResourceBundle bnd = new SDResourceBundle(userID);
			return new JSONObject().put("type", "message").put("text", bnd.getString("bot.chat.endchat.error")).put("action", "sendActivity");
		}
	}
	
	/**
	 * Plain text only; the user's name is inserted as given.
	 */
	public JSONObject getRevokeMessageObject(String userName){
		return new JSONObject().put("type", "message").put("text", "Hi, "+userName+". Your authorization has been revoked.").put("action", "sendActivity");
	}
	
	/** Generates Sign in card for User with unmapped SDP account.
	 *
	 * @param objectID Object ID of the user, Conversation details
	 * @return returnObj JSON Object with information of the card
	 */
	public JSONObject getSignInCardObject(String objectID, JSONObject conversation){
		try {
			JSONArray itemArray = new JSONArray();
		    SDResourceBundle bnd = new SDResourceBundle(Locale.getDefault());
			itemArray.put(constructTextBlock("Medium", "Bolder", bnd.getString("bot.login.microsoft.signin"), false));
			itemArray.put(constructTextBlock("Small", "default", bnd.getString("bot.login.info"), false));
			
			JSONArray actionArray = new JSONArray();
			// A random UUID in upper case serves as the nonce. Example: "3F2A...-...". Storing it
			// under objectID replaces any earlier pending sign-in for that user.
			String nonce = UUID.randomUUID().toString().toUpperCase();
			nonceMap.put(objectID, new JSONObject().put("nonce", nonce).put("conversation", conversation));
			String tenantID = serviceConfigObject.getString("tenantID");
			String clientID = serviceConfigObject.getString("appID");
			String hostedDomain = serviceConfigObject.getString("hostedDomain");
			// hostedDomain is URL-encoded because it is placed as the redirect_uri query value,
			// followed by the already encoded path to ExternalIntegration.do.
			hostedDomain = URLEncoder.encode(hostedDomain, "UTF-8");
			
			// The authorize URL asks for an id_token posted back to the service desk, with state
			// "MSwLogin" and the nonce that validateIDToken later compares.
			actionArray.put(constructActionUrl(bnd.getString("bot.login.microsoft"), MSUtil.getMicrosoftURL("https://login.microsoftonline.com/"+tenantID+"/oauth2/authorize?client_id="+clientID+"&response_type=id_token&redirect_uri="+hostedDomain+"%2FExternalIntegration.do&response_mode=form_post&scope=https%3A%2F%2Fgraph.microsoft.com%2Fopenid&state=MSwLogin&nonce="+nonce)));
			
			JSONObject signInCard = constructAdaptiveCard(itemArray, actionArray);
			return new JSONObject().put("type", "message").put("attachments", constructAttachArray(signInCard)).put("action", "sendSignInCard").put("conversation", conversation).put("objectID", objectID);
			
		}
		catch(Exception e) {
			e.printStackTrace();
			// On any failure null is returned, and handlePostRequest then sends nothing.
			return null;
		}
	}
	
	/**
	 * Adds the sent card's activity ID to the pending sign-in entry. An entry for objectID must
	 * already exist, as created by getSignInCardObject.
	 */
	public void setSignInCardID(String objectID,String activityID) {
		JSONObject nonceObj = nonceMap.remove(objectID);
		nonceObj.put("signInCardID", activityID);
		nonceMap.put(objectID,nonceObj);
	}
	
	/**
	 * Generate all requests of a carousel and reurns carousel card json object
	 *
	 * @param requestArray Array of requests, userID specific users ID, criteria is a string that specifies what should be displayed if request array is empty
	 * @return returnObj JSON Object with information of the card
	 * @throws Exception
	 */
	public JSONObject getRequestsCarouselObject(JSONArray requestArray, Long userID, String criteria) throws Exception{
		if(requestArray.length()>0)
		{
			JSONArray attachments = new JSONArray();
			// At most 10 request cards are sent. Example: 25 requests yield a carousel of the
			// first 10.
			for(int iterate=0;iterate<requestArray.length() && iterate<10;iterate++)
			{
				JSONObject requestCard = constructRequestCard(requestArray.getJSONObject(iterate),userID);
				JSONObject temp = new JSONObject().put("contentType","application/vnd.microsoft.card.adaptive").put("content",requestCard);
				attachments.put(temp);
			}
			return new JSONObject().put("attachments", attachments).put("attachmentLayout", "carousel").put("type", "message").put("action", "sendActivity");
		}
		// For an empty list, the message depends on criteria ("all", "open", "search" or
		// "filter"). Any other value sends empty text.
		String text = "";
		SDResourceBundle bnd = new SDResourceBundle(userID);
		switch(criteria) {
		case "all":
			text = bnd.getString("common.entity.notavailable",new Object[]{bnd.getString("common.requests")});
			break;
		case "open":
			text = bnd.getString("common.entity.notavailable",new Object[]{bnd.getString("sdp.requests.viewrequest.openrequests")});
			break;
		case "search":
			text = bnd.getString("sdp.app.common.noresults");
			break;
		case "filter":
			text = bnd.getString("ae.cmdb.businessview.moreinfo.norequests");
		}
			return new JSONObject().put("type", "message").put("action", "sendActivity").put("text",text);
	}
	
	
	/**
	 * Generate approval carousel card for provided approval object
	 *
	 * @param approvalArray JSONArray with the details of all the approvals, userID ID of user
	 * @return returnObj JSON Object with information of the approval carousel card
	 * @throws Exception
	 */
	public JSONObject getApprovalsCarouselObject(JSONArray approvalArray, Long userID) throws Exception{
		if(approvalArray.length()>0)
		{
			JSONArray attachments = new JSONArray();
			for(int iterate=0;iterate<approvalArray.length() && iterate<10;iterate++)
			{
				JSONObject approvalObject = approvalArray.getJSONObject(iterate);
				JSONObject approvalCard = constructApprovalCard(approvalObject);
				JSONObject temp = new JSONObject().put("contentType","application/vnd.microsoft.card.adaptive").put("content",approvalCard);
				attachments.put(temp);
			}
			return new JSONObject().put("attachments", attachments).put("attachmentLayout", "carousel").put("type", "message").put("action", "sendActivity");
		}
		else
		{
			SDResourceBundle bnd = new SDResourceBundle(userID);
			return new JSONObject().put("type", "message").put("action", "sendActivity").put("text",bnd.getString("bot.pendingapproval.none"));
		}
	}
	
	/**
	 * Returns Quick create card
	 *
	 * @return returnObj JSON Object with information of the card
	 * @throws Exception
	 */
	public JSONObject getCreateRequestCardObject() throws Exception{
		Long userID = ServiceDeskUtil.getInstance().getUserId();
		SDResourceBundle bnd = new SDResourceBundle(userID);
		if(ServiceDeskUtil.getInstance().isUserContainsRole("CreateRequests",userID)){
			JSONObject createRequestCard = constructCreateRequestCard(userID);
			return new JSONObject().put("type", "message").put("attachments", constructAttachArray(createRequestCard)).put("action", "sendActivity");
		}
		return new JSONObject().put("type", "message").put("text", bnd.getString("sdp.api.unauthorized")).put("action", "sendActivity");
	}
	
	/**
	 * Generates body and action for Quick create request card
	 *
	 *@param userID ID of user
	 * @return returnObj JSON Object with information of the card
	 * @throws Exception
	 */
	private JSONObject constructCreateRequestCard(Long userID) throws Exception{
		JSONArray itemArray = new JSONArray();
		SDResourceBundle bnd = new SDResourceBundle(userID);
		itemArray.put(constructTextBlock("Medium","Bolder",bnd.getString("common.quickcreate"),false));
		itemArray.put(constructInputText("subject",bnd.getString("sdp.common.subject"),false));
		itemArray.put(constructInputText("description", bnd.getString("sdp.common.desc"), true));
		JSONArray bodyArray = new JSONArray();
		bodyArray.put(constructContainer(itemArray));
		JSONArray actionArray = new JSONArray();
		// org.json accepts the single-quoted JSON text used here.
		actionArray.put(constructAction("Action.Submit", bnd.getString("chat.create.request"), "positive", new JSONObject("{'action':'createRequest'}")));
		actionArray.put(constructAction("Action.Submit", bnd.getString("common.cancel"), "destructive", new JSONObject("{'action':'cancel'}")));
		return constructAdaptiveCard(bodyArray, actionArray);
	}
	
	/**
	 * Returns card for entering Text for Note
	 *
	 * @param requestID ID of request , userID ID of user
	 * @return returnObj JSON Object with information of the card
	 * @throws Exception
	 */
	public JSONObject constructAddNoteCard(Long requestID,Long userID) throws Exception{

		SDResourceBundle bnd = new SDResourceBundle(userID);
		JSONArray noteArray = new JSONArray();
		noteArray.put(constructInputText("note", "", true));
		if(ServiceDeskUtil.getInstance().isTechnicianCheck(userID))
		{
			noteArray.put(constructToggle("is_public", bnd.getString("sdp.request.public"), true));
		}
		
		JSONArray bodyArray = new JSONArray();
		bodyArray.put(constructContainer(noteArray));
		JSONArray actionArray = new JSONArray();
		actionArray.put(constructAction("Action.Submit", bnd.getString("sdp.requests.action.help.addnote"), "positive", new JSONObject().put("action", "addNote").put("requestID", requestID)));
		return constructAdaptiveCard(bodyArray, actionArray);
	}

	/**
	 * Returns Search Request card
	 *
	 * @param userID ID of user
	 * @return returnObj JSON Object with information of the card
	 * @throws Exception
	 */
	private JSONObject getSearchRequestObject(Long userID) throws Exception{

		// Wraps the search card so the reply carries the card as an adaptive attachment with
		// action "sendActivity".
		JSONObject searchRequestCard = constructSearchRequestCard(userID);
		return new JSONObject().put("type", "message").put("attachments", constructAttachArray(searchRequestCard)).put("action", "sendActivity");
	}
	
	/**
	 * Generates body and actions for Search request card
	 *
	 *@param userID ID of user
	 * @return returnObj JSON Object with information of the card
	 * @throws Exception
	 */
	private JSONObject constructSearchRequestCard(Long userID) throws Exception{
		JSONArray itemArray = new JSONArray();
		SDResourceBundle bnd = new SDResourceBundle(userID);
		itemArray.put(constructTextBlock("large", "bolder", bnd.getString("sdp.iphone.requests.searchRequest"), true));
		itemArray.put(constructInputText("searchText", bnd.getString("sdp.common.header.searchvaluemsg"), false));
		JSONArray actionArray = new JSONArray();
		actionArray.put(constructAction("Action.Submit", bnd.getString("sdp.leftpanel.search.title"), "positive", new JSONObject().put("action", "searchRequest")));
		actionArray.put(constructAction("Action.Submit", bnd.getString("common.cancel"), "destructive", new JSONObject().put("action", "cancel")));
		return constructAdaptiveCard(itemArray,actionArray);
	}

	/**
	 * Generates card containing details of a request
	 *
	 * @param requestObj with information of the request, userID
	 * @return returnObj JSON Object with information of the card
	 * @throws Exception
	 */
	private JSONObject constructRequestCard(JSONObject requestObj, Long userID) throws Exception{
		SDResourceBundle bnd = new SDResourceBundle(userID); 
		JSONArray items = new JSONArray().put(constructTextBlock("Medium", "Bolder", "[**#" + requestObj.getLong("id") + "** "+requestObj.getString("subject")+"]("+ServiceDeskUtil.getInstance().getScheme()+"://" + ServiceDeskUtil.getInstance().getSDWebUrl() + "/WorkOrder.do?woMode=viewWO&woID=" + requestObj.getLong("id") + "&PORTALID="+MDHThreadLocal.getHelpdesk()+")", false));
		
		JSONArray itemsArray = new JSONArray().put(constructImage("Default", "Small", ServiceDeskUtil.getInstance().getScheme()+"://"+ServiceDeskUtil.getInstance().getSDWebUrl()+"/custom/customimages/integration/user_icon.gif"));
		JSONArray columnArray = new JSONArray().put(constructColumn(itemsArray,"auto"));
		
		itemsArray = new JSONArray().put(constructTextBlock("default","Bolder",requestObj.getJSONObject("requester").getString("name"), true));
		itemsArray.put(constructTextBlock(requestObj.getJSONObject("created_time").getString("display_value"), true, true));
		columnArray.put(constructColumn(itemsArray, "stretch"));
		
		items.put(constructColumnSet(columnArray));
		
		JSONArray containerArray = new JSONArray().put(constructContainer(items));
		
		// The short description is preferred, and the full description is used only when the short
		// one is empty.
		String description = StringUtil.getInstance().getUnHTMLTrimmedString(requestObj.optString("short_description"), 500);
		if(description.isEmpty())
		{
			description = StringUtil.getInstance().getUnHTMLTrimmedString(requestObj.optString("description"), 500);
		}
		items = new JSONArray().put(constructTextBlock("default", "default", description, true));
		
		itemsArray = new JSONArray().put(constructFact(bnd.getString("common.status"), requestObj.getJSONObject("status").getString("name")));
		
		JSONObject technician = requestObj.optJSONObject("technician");
		if(technician == null) {
			itemsArray.put(constructFact(bnd.getString("common.technician"), "Not Assigned"));		
		}
		else {
			itemsArray.put(constructFact(bnd.getString("common.technician"), technician.optString("name")));		
		}
		
		JSONObject priority = requestObj.optJSONObject("priority");
		if(priority == null) {
			itemsArray.put(constructFact(bnd.getString("common.priority"), "Not Specified"));		
		}
		else {
			itemsArray.put(constructFact(bnd.getString("common.priority"), priority.getString("name")));		
		}
		
		items.put(constructFactSet(itemsArray));
		
		containerArray.put(constructContainer(items));
		JSONArray actions = new JSONArray();
		// Requesters get "chat with technician" only for requests whose status name is exactly
		// "Open" and when requester chat is enabled.
		if(!ServiceDeskUtil.getInstance().isTechnicianCheck(userID)&&requestObj.getJSONObject("status").getString("name").equals("Open")&&ChatUtil.getInstance().isChatEnabled(userID,"Requester"))
			actions.put(constructAction("Action.Submit", bnd.getString("zia.bot.chat.tech"), "Positive", new JSONObject().put("action", "chatWithTechnician").put("requestID", requestObj.getLong("id"))));

		if(ServiceDeskUtil.getInstance().isTechnicianCheck(userID)&&ChatUtil.getInstance().isChatEnabled(userID,"Technician")) {
            JSONObject requesterObj = requestObj.getJSONObject("requester");
			Long requesterID = requesterObj.getLong("id");
            // A technician can chat with the requester only if the requester has a login and is
            // not the technician themself.
            Row loginRow = HdSDAuthorizationUtil.getInstance().hasLogin(requesterID);
            if (loginRow != null && !userID.equals(requesterID)) {
                actions.put(constructAction("Action.Submit", bnd.getString("msteams.bot.chat.req"), "Positive", new JSONObject().put("action", "chatWithRequester").put("requestID", requestObj.getLong("id"))));
            }
        }
		// The add-note action opens the note form inline on the card, as a show-card action.
		if(ServiceDeskUtil.getInstance().isUserContainsRole("ViewRequests",userID))
			actions.put(constructShowCardAction(bnd.getString("common.add.notes"), "Positive", constructAddNoteCard(Long.valueOf(requestObj.getLong("id")),userID)));
		
		return constructAdaptiveCard(containerArray, actions);
		
	}

	/**
	 * Generates card containing details of a request for group specific notifications
	 *
	 * @param requestObj with information of the request
	 * @return returnObj JSON Object with information of the card
	 * @throws Exception
	 */
	private JSONObject constructRequestCardForGroup(JSONObject requestObj) throws Exception{
		SDResourceBundle bnd = new SDResourceBundle(Locale.getDefault());
		JSONArray items = new JSONArray().put(constructTextBlock("Medium", "Bolder", bnd.getString("sdp.assign.togroup"), false));
		items.put(constructTextBlock("Medium", "Bolder", "[**#" + requestObj.getLong("id") + "** "+requestObj.getString("subject")+"]("+ServiceDeskUtil.getInstance().getScheme()+"://" + ServiceDeskUtil.getInstance().getSDWebUrl() + "/WorkOrder.do?woMode=viewWO&woID=" + requestObj.getLong("id") + "&PORTALID="+MDHThreadLocal.getHelpdesk()+")", false));
		
		JSONArray itemsArray = new JSONArray().put(constructImage("Default", "Small", ServiceDeskUtil.getInstance().getScheme()+"://"+ServiceDeskUtil.getInstance().getSDWebUrl()+"/custom/customimages/integration/user_icon.gif"));
		JSONArray columnArray = new JSONArray().put(constructColumn(itemsArray,"auto"));
		
		itemsArray = new JSONArray().put(constructTextBlock("default","Bolder",requestObj.getJSONObject("requester").getString("name"), true));
		itemsArray.put(constructTextBlock(requestObj.getJSONObject("created_time").getString("display_value"), true, true));
		columnArray.put(constructColumn(itemsArray, "stretch"));
		
		items.put(constructColumnSet(columnArray));
		
		JSONArray containerArray = new JSONArray().put(constructContainer(items));
		
		String description = StringUtil.getInstance().getUnHTMLTrimmedString(requestObj.optString("short_description"), 500);
		if(description.isEmpty())
		{
			description = StringUtil.getInstance().getUnHTMLTrimmedString(requestObj.optString("description"), 500);
		}
		items = new JSONArray().put(constructTextBlock("default", "default", description, true));
		
		itemsArray = new JSONArray().put(constructFact(bnd.getString("common.status"), requestObj.getJSONObject("status").getString("name")));
		
		JSONObject technician = requestObj.optJSONObject("technician");
		if(technician == null) {
			itemsArray.put(constructFact(bnd.getString("common.technician"), "Not Assigned"));		
		}
		else {
			itemsArray.put(constructFact(bnd.getString("common.technician"), technician.optString("name")));		
		}
		
		JSONObject priority = requestObj.optJSONObject("priority");
		if(priority == null) {
			itemsArray.put(constructFact(bnd.getString("common.priority"), "Not Specified"));		
		}
		else {
			itemsArray.put(constructFact(bnd.getString("common.priority"), priority.getString("name")));		
		}
		
		items.put(constructFactSet(itemsArray));
		
		containerArray.put(constructContainer(items));
		JSONArray actions = new JSONArray();
		actions.put(constructAction("Action.Submit", bnd.getString("common.pickup"), "Positive", new JSONObject().put("action", "pickUp").put("requestID", requestObj.getLong("id"))));
		
		return constructAdaptiveCard(containerArray, actions);
		
	}

	/**
	 * Generates card containing details of an approval
	 *
	 * @param approvalObject with information of the approval
	 * @return returnObj JSON Object with information of the card
	 * @throws Exception
	 */
	private JSONObject constructApprovalCard(JSONObject approvalObject) throws Exception{
		String entity = approvalObject.getString("associated_entity");
		// The entity object is nested under approval_level by the entity's name. Example: for
		// "change" it is approval_level.change.
		JSONObject entityObject =  approvalObject.getJSONObject("approval_level").getJSONObject(entity);
		// The subject falls back to "name" and then to "No Subject". For changes it is replaced by
		// "title" below.
		String entitySubject = entityObject.optString("subject",entityObject.optString("name","No Subject"));
		
		Long entityID = entityObject.getLong("id");
		Long portalID = approvalObject.getLong("portal_id");
		Long approvalID = approvalObject.getLong("id");
		Long approvalLevel = approvalObject.getJSONObject("approval_level").getLong("id");
		Long requesterID = null;
		
		Long userID = ServiceDeskUtil.getInstance().getUserId();
		SDResourceBundle bnd = new SDResourceBundle(userID);
		
		String entityTitle = null;
		String entityLink = null;
		
		// A numeric "requester" wins. Otherwise a non-null change_requester's id is used, and for
		// changes the first role may override it below.
		if(entityObject.optLong("requester",-1)!=-1)
		{  
			requesterID = entityObject.getLong("requester");
		}
		else if(entityObject.has("change_requester") && !entityObject.isNull("change_requester"))
		{  
			requesterID = entityObject.getJSONObject("change_requester").getLong("id");
		}
		
		switch(entity)
		{
			case "request":
				
				entityTitle = bnd.getString("api.module.request")+":";
				// Under an MSP license the web URL is resolved per request.
				String modifiedURL = ServiceDeskUtil.isMSPLicense() ? HdServiceDeskUtil.getInstance().getSDWebUrl(entityID) : ServiceDeskUtil.getInstance().getSDWebUrl();
				entityLink = "["+"#"+entityID+" "+entitySubject+"]("+ServiceDeskUtil.getInstance().getScheme()+"://"+ modifiedURL +"/approval/Approve.jsp?MODULE=Request&approval_id="+approvalID+"&woID="+entityID+"&PORTALID="+portalID+")";
			break;
			case "purchase_request":
					entityTitle = bnd.getString("sdp.purchase.request")+":";
					entityLink = "["+"#"+entityID+" "+entitySubject+"]("+ServiceDeskUtil.getInstance().getScheme()+"://"+ServiceDeskUtil.getInstance().getSDWebUrl() +"/PRApproval?operation=get&FROM=HOME&approval_id="+approvalID+"&id="+entityID+"&PORTALID="+portalID+")";
			break;
			case "purchase_order":
					entityTitle = bnd.getString("sdp.header.newpo")+":";
		            entityLink = "["+"#"+entityID+" "+entitySubject+"]("+ServiceDeskUtil.getInstance().getScheme()+"://"+ServiceDeskUtil.getInstance().getSDWebUrl() +"/POApproval?module=get&approval_id="+approvalID+"&id="+entityID+"&PORTALID="+portalID+")";        
			break;
			case "change":
				entitySubject = entityObject.getString("title");
				entityTitle = bnd.getString("sdp.report.task.module.change")+":";
				JSONObject approvalLevelObj = approvalObject.getJSONObject("approval_level");
				String approvalName = URLEncoder.encode(approvalLevelObj.getString("name"), "UTF-8");
				JSONObject changeStageObj = approvalLevelObj.getJSONObject("change_stage");			
				entityLink = "["+"#"+entityID+" "+entitySubject+"]("+ServiceDeskUtil.getInstance().getScheme()+"://"+ServiceDeskUtil.getInstance().getSDWebUrl() +"/ui/print?entity_id="+entityID+"&module=change&externalframe=true&approvals_level="+approvalLevel+"&approval="+approvalID+"&PORTALID="+portalID+")";

				// If the first role on the change is "ChangeRequester", that role's user is shown
				// as the requester.
				if(entityObject.has("roles")){
					JSONArray rolesArray = entityObject.getJSONArray("roles");
					if(rolesArray.length()>0) {
						JSONObject user = rolesArray.getJSONObject(0);
						if(user.getJSONObject("role").getString("name").equals("ChangeRequester")) {
							requesterID = user.getJSONObject("user").getLong("id");
						}		
					}
				}
			break;
		}
		
		JSONArray itemsArray = new JSONArray().put(constructTextBlock("Medium", "Bolder", entityTitle, true));
		itemsArray.put(constructTextBlock("Large", "Bolder", entityLink, true));
		
		// Dates are formatted in the requester's time format, not the viewer's.
		String dateFormat = SDUtil.getTimeFormatForUser(requesterID);
		JSONArray items = new JSONArray().put(constructImage("Person", "Small", ServiceDeskUtil.getInstance().getScheme()+"://"+ServiceDeskUtil.getInstance().getSDWebUrl()+"/custom/customimages/integration/user_icon.gif"));
		JSONArray columnArray = new JSONArray().put(constructColumn(items,"auto"));
		
		items = new JSONArray().put(constructTextBlock("default", "Bolder", SDUtil.getUserName(requesterID,"Not Specified"), true));
		if(approvalObject.optJSONObject("sent_on")!=null)
			items.put(constructTextBlock(DateTime.longdateToString(approvalObject.getJSONObject("sent_on").getLong("value"),dateFormat), true, true));
		columnArray.put(constructColumn(items, "stretch"));
		
		itemsArray.put(constructColumnSet(columnArray));
		JSONArray actionArray = new JSONArray();
		
		if(entity.equals("request"))
		{ 
			items = new JSONArray();
			Long prevPortalID = MDHThreadLocal.getHelpdesk(); 
			JSONObject responseObj = new JSONObject();
			try {
				MDHThreadLocal.setHelpdeskId(portalID);
				// For requests, the full record is fetched in its own portal to show a
				// description. A failure leaves responseObj empty, and the card is then built
				// without the description block.
				responseObj = SDPAPIUtil.invokeGetAPI("request", entityID, null, null, true, false, false, null).er.getResultJSON(EntityOperation.GET);
			}
			catch(Exception e){
				e.printStackTrace();
			}
			finally{
				MDHThreadLocal.setHelpdeskId(prevPortalID);
			}
			if(responseObj.has("request")){
				JSONObject reqObj = responseObj.getJSONObject("request");
				String shortDescription = StringUtil.getInstance().getUnHTMLTrimmedString(reqObj.optString("description", ""), 500);
				if(!shortDescription.isEmpty()) {
					items.put(constructTextBlock("default", "default", shortDescription, true));
					itemsArray.put(constructContainer(items));
				}
			}

			// These IDs travel in the submit data to handleApprovalAction, which reads approvalID,
			// approvalLevel, entityID and entity.
			JSONObject actionData = new JSONObject().put("approvalID", approvalID).put("approvalLevel", approvalLevel).put("entityID", entityID).put("entity", entity);
			actionArray.put(constructShowCardAction(bnd.getString("approval.list.takeaction"), "positive", constructApproveRejectCard(actionData,userID)));
		}
		else if(entity.equals("change"))
		{
			JSONObject actionData = new JSONObject().put("approvalID", approvalID).put("approvalLevel", approvalLevel).put("entityID", entityID).put("entity", entity);
			actionArray.put(constructShowCardAction(bnd.getString("approval.list.takeaction"), "positive", constructApproveRejectCard(actionData,userID)));
		}
		
		JSONArray bodyArray = new JSONArray().put(constructContainer(itemsArray));
		return constructAdaptiveCard(bodyArray, actionArray);
	}
	/**
	 * Generates bot overview and returns overview card object
	 *
	 * @param requestObj Requests of the user, approvalArray Approvals, ID of the  user , portalID Instance ID to redirect to URL
	 * @return returnObj JSON Object with information of the card
	 * @throws Exception
	 */
	public JSONObject constructOverviewCardObject(JSONObject requestObj, JSONArray approvalArray, Long userID, Long portalID)throws Exception{
		JSONArray bodyArray = new JSONArray();
		SDResourceBundle bnd = new SDResourceBundle(userID);

		// The logo file name is built from the portal's short name.
		String portalURL = ServiceDeskUtil.getInstance().getScheme()+"://"+ServiceDeskUtil.getInstance().getSDWebUrl()+"/custom/customimages/integration/esm-"+MDHSettings.getInstance().getPortalShortNameForHelpdesk(portalID)+".png";
		
		JSONObject column = constructColumn(new JSONArray().put(constructImage("Default","Small",portalURL)), "auto");
		JSONArray columns = new JSONArray().put(column);
		column = constructColumn(new JSONArray().put(constructTextBlock("Medium", "Bolder", MDHSettings.getInstance().getHelpdeskName(portalID), true)), "stretch");
		columns.put(column);
		bodyArray.put(constructColumnSet(columns));
		bodyArray.put(constructTextBlock("Hey "+SDUtil.getUserName(userID,"Guest")+" \ud83d\udc4b", "ExtraLarge", "Center"));
		
		// The pending-approvals section appears only when there is at least one approval.
		if(approvalArray.length()>0)
		{
			JSONArray itemArray = new JSONArray();
			itemArray.put(constructTextBlock(bnd.getString("sdp.purchase.status.pendingapproval"), "Bolder", "Default", "Center", false, true));

			JSONArray requestApprovals = new JSONArray();
			JSONArray purchaseRequestApprovals = new JSONArray();
			JSONArray purchaseOrderApprovals = new JSONArray();
			JSONArray changeApprovals = new JSONArray();

			for (int iterate = 0; iterate < approvalArray.length(); iterate++) {
				JSONObject approvalObject = approvalArray.getJSONObject(iterate);
				String entity = approvalObject.getString("associated_entity");
				JSONObject entityObject = approvalObject.getJSONObject("approval_level").getJSONObject(entity);
				String entitySubject = entityObject.optString("subject", entityObject.optString("name", "No Subject"));

				Long entityID = entityObject.getLong("id");
				Long entityPortalID = approvalObject.getLong("portal_id");
				Long approvalID = approvalObject.getLong("id");
				Long approvalLevel = approvalObject.getJSONObject("approval_level").getLong("id");

				// Links follow the same scheme as constructApprovalCard, grouped by type. Entity
				// types other than these four are not listed.
				switch (entity) {
					case "request":
						String modifiedURL = ServiceDeskUtil.isMSPLicense() ? HdServiceDeskUtil.getInstance().getSDWebUrl(entityID) : ServiceDeskUtil.getInstance().getSDWebUrl();
						String entityLink = "[" + "#" + entityID + " " + entitySubject + "](" + ServiceDeskUtil.getInstance().getScheme() + "://" + modifiedURL + "/approval/Approve.jsp?MODULE=Request&approval_id=" + approvalID + "&woID=" + entityID + "&PORTALID=" + entityPortalID + ")";
						requestApprovals.put(entityLink);
						break;
					case "purchase_request":
						entityLink = "[" + "#" + entityID + " " + entitySubject + "](" + ServiceDeskUtil.getInstance().getScheme() + "://" + ServiceDeskUtil.getInstance().getSDWebUrl() + "/PRApproval?operation=get&FROM=HOME&approval_id=" + approvalID + "&id=" + entityID + "&PORTALID=" + entityPortalID + ")";
						purchaseRequestApprovals.put(entityLink);
						break;
					case "purchase_order":
						entityLink = "[" + "#" + entityID + " " + entitySubject + "](" + ServiceDeskUtil.getInstance().getScheme() + "://" + ServiceDeskUtil.getInstance().getSDWebUrl() + "/POApproval?module=get&approval_id=" + approvalID + "&id=" + entityID + "&PORTALID=" + entityPortalID + ")";
						purchaseOrderApprovals.put(entityLink);
						break;
					case "change":
						entitySubject = entityObject.getString("title");
						entityLink = "[" + "#" + entityID + " " + entitySubject + "](" + ServiceDeskUtil.getInstance().getScheme() + "://" + ServiceDeskUtil.getInstance().getSDWebUrl() + "/ui/print?entity_id=" + entityID + "&module=change&externalframe=true&approvals_level=" + approvalLevel + "&approval=" + approvalID + "&PORTALID=" + entityPortalID + ")";
						changeApprovals.put(entityLink);
						break;
				}
			}

			// Example: three request approvals give a bold heading "Request (3)" followed by three
			// link lines.
			if(requestApprovals.length()>0){
				itemArray.put(constructTextBlock("Default","Bolder",bnd.getString("api.module.request")+" ("+requestApprovals.length()+")",false));
				for (int iter = 0; iter < requestApprovals.length(); iter++) {
					itemArray.put(constructTextBlock(requestApprovals.getString(iter), "Default", "Left"));
				}
			}
			if(purchaseRequestApprovals.length()>0){
				itemArray.put(constructTextBlock("Default","Bolder",bnd.getString("sdp.purchase.request")+" ("+purchaseRequestApprovals.length()+")",false));
				for (int iter = 0; iter < purchaseRequestApprovals.length(); iter++) {
					itemArray.put(constructTextBlock(purchaseRequestApprovals.getString(iter), "Default", "Left"));
				}
			}
			if(purchaseOrderApprovals.length()>0){
				itemArray.put(constructTextBlock("Default","Bolder",bnd.getString("sdp.header.newpo")+" ("+purchaseOrderApprovals.length()+")",false));
				for (int iter = 0; iter < purchaseOrderApprovals.length(); iter++) {
					itemArray.put(constructTextBlock(purchaseOrderApprovals.getString(iter), "Default", "Left"));
				}
			}
			if(changeApprovals.length()>0){
				itemArray.put(constructTextBlock("Default","Bolder",bnd.getString("sdp.report.task.module.change")+" ("+changeApprovals.length()+")",false));
				for (int iter = 0; iter < changeApprovals.length(); iter++) {
					itemArray.put(constructTextBlock(changeApprovals.getString(iter), "Default", "Left"));
				}
			}
			JSONObject containerObject = constructContainer(itemArray);
			// The container gets the id "pendingApprovals" and a separator line above it.
			containerObject.put("id","pendingApprovals");
			containerObject.put("separator",true);
	
			bodyArray.put(containerObject);
		}

		JSONArray requestArray = requestObj.getJSONArray("requests");
		if(requestArray.length()>0){

			// When the list has more rows than were returned, the heading adds a "view more" link
			// to the open-requests list view in the current helpdesk.
			if(requestObj.getJSONObject("list_info").getBoolean("has_more_rows")) {
				bodyArray.put(constructTextBlock(bnd.getString("sdp.requests.viewrequest.openrequests")+": [("+bnd.getString("sdp.project.history.viewmore")+")]("+ServiceDeskUtil.getInstance().getScheme()+"://" + ServiceDeskUtil.getInstance().getSDWebUrl() + "/WOListView.do?viewName=Open_System&requestViewChanged=true&PORTALID="+MDHThreadLocal.getHelpdesk()+")", "Bolder", "Default", "Center", false, true).put("separator",true));
			}
			else
			{
				bodyArray.put(constructTextBlock(bnd.getString("sdp.requests.viewrequest.openrequests"), "Bolder", "Default", "Center", false, true).put("separator",true));
			}

			for(int iterate=0;iterate<requestArray.length();iterate++)
			{
				JSONObject requestObject = requestArray.getJSONObject(iterate);
				columns = new JSONArray();
				// Service requests and incidents get different icons.
				if(requestObject.getBoolean("is_service_request"))
				{
					columns.put(constructColumn(new JSONArray().put(constructImage("default", "Small", ServiceDeskUtil.getInstance().getScheme()+"://"+ServiceDeskUtil.getInstance().getSDWebUrl()+"/custom/customimages/integration/service-default.png")),"auto"));
				}
				else
				{
					columns.put(constructColumn(new JSONArray().put(constructImage("default", "Small", ServiceDeskUtil.getInstance().getScheme()+"://"+ServiceDeskUtil.getInstance().getSDWebUrl()+"/custom/customimages/integration/incident-default.png")),"auto"));
				}
				JSONArray inlineArray = new JSONArray();
				// Clicking a request submits "showRequest" with its ID, and the full request card
				// is then sent.
				inlineArray.put(constructTextRun("#"+requestObject.getLong("id")+" "+requestObject.getString("subject"), "default",constructAction("Action.Submit", requestObject.getString("id"), "default", new JSONObject().put("action", "showRequest").put("id", requestObject.getLong("id")))));
				JSONObject richTextBlock = constructRichTextBlock(inlineArray);
				columns.put(constructColumn(new JSONArray().put(richTextBlock), "auto"));
				bodyArray.put(constructColumnSet(columns));
			}
		}
		else
		{
			// With no open requests, a "not available" line is shown instead.
			bodyArray.put(constructTextBlock( "Default", "Bolder",bnd.getString("common.entity.notavailable",new Object[]{bnd.getString("sdp.requests.viewrequest.openrequests")}),false).put("separator", true));
		}
		JSONObject actionSet = new JSONObject(); 
		actionSet.put("type", "ActionSet");
		JSONArray actionArray = new JSONArray();
		if(ServiceDeskUtil.getInstance().isUserContainsRole("CreateRequests",userID)) {
			actionArray.put(constructShowCardAction(bnd.getString("sdp.leftpanel.quickcreate.title"), "Positive", constructCreateRequestCard(userID)));
		}
		// Requesters with chat enabled get a general "chat with technician" button, which carries
		// no request ID.
		if(!ServiceDeskUtil.getInstance().isTechnicianCheck(userID)&& ChatUtil.getInstance().isChatEnabled(userID,"Requester"))
			actionArray.put(constructAction("Action.Submit", bnd.getString("zia.bot.chat.tech"), "Positive", new JSONObject("{'action':'chatWithTechnician'}")));
		actionSet.put("actions",actionArray);
		actionSet.put("separator",true);
		
		// The collected buttons are passed as the card's top-level actions.
		JSONObject overviewCard = constructAdaptiveCard(bodyArray, actionArray);
		
		return new JSONObject().put("type", "message").put("attachments", constructAttachArray(overviewCard)).put("action", "sendActivity");
	}
	
	/**
	 * Builds a Teams list card of the user's accessible production portals. Tapping one sends an
	 * invoke with action "setPortal", the portal ID and the portal name, which handleCardAction
	 * checks and stores.
	 */
	public JSONObject getPortalSelectionObject(Long userID) throws Exception {
		
		JSONObject cardObject = new JSONObject();
		JSONObject listCard = new JSONObject();
		JSONArray items = new JSONArray();
		
		Map portalMap = MDHSettings.getInstance().getAccessiblePortals(userID);
		Set portalSet = portalMap.keySet();
		portalSet.retainAll(MDHSettings.getInstance().getProductionPortals().keySet());
		
		for(Iterator portalIterator = portalSet.iterator(); portalIterator.hasNext();)
		{
			Long portalID = new Long(portalIterator.next().toString());
			// The map is keyed by portal ID as Long, so the parsed ID finds the portal's name.
			String portalName = portalMap.get(portalID).toString();
			String shortName = MDHSettings.getInstance().getPortalShortNameForHelpdesk(portalID);
			String logoURL =  "/custom/customimages/integration/esm-"+shortName+".png";
			
			JSONObject resultItem = new JSONObject();
			resultItem.put("type", "resultItem");
			resultItem.put("icon", ServiceDeskUtil.getInstance().getScheme()+"://"+ServiceDeskUtil.getInstance().getSDWebUrl()+logoURL);
			resultItem.put("title", portalName);
			resultItem.put("tap",new JSONObject().put("type", "invoke").put("value",new JSONObject().put("action", "setPortal").put("portalID", portalID).put("portalName", portalName)));
			items.put(resultItem);
		}

		listCard.put("title", "Select your instance").put("items", items);
		JSONObject temp = new JSONObject().put("contentType","application/vnd.microsoft.teams.card.list").put("content",listCard);
		JSONArray attachments = new JSONArray().put(temp);
		
		cardObject.put("type", "message").put("attachments", attachments).put("action", "sendActivity");
		return cardObject;
	}
	
	public void handleAttachment(Long attID, Long attSize,String attName, String serviceName, Long userID) throws Exception 
    {	
        JSONObject fileCard = new JSONObject();
        fileCard.put("description","Attachment from Technician");
        fileCard.put("sizeInBytes", attSize);
        fileCard.put("acceptContext", new JSONObject().put("attID", attID)).put("rejectContext",new JSONObject());
         
        JSONObject temp = new JSONObject().put("contentType","application/vnd.microsoft.teams.card.file.consent").put("content",fileCard).put("name", attName);
        JSONArray attachments = new JSONArray().put(temp);
        JSONObject cardObject = new JSONObject().put("type", "message").put("attachments", attachments).put("action", "sendActivity");
        Long serviceID = integrationUtil.getServiceID(serviceName);
	}
	
	/**
	 * Handles Submit action of Quick create request card,
	 * requesting create request method and sending the response.
	 *
	 * @param userID ID of user
	 * @return postObj JSONObject with information of card
	 * @throws Exception
	 */
	public JSONObject handleCreateRequest(JSONObject bodyObject, Long userID) throws Exception{
		JSONObject responseObj = sdpBotUtil.quickCreateRequest(bodyObject.getJSONObject("value"), userID);
		return handleCreateRequestResponse(responseObj, bodyObject, userID);
	}
	
	/**
	 * Turns the create API result into a reply. Success (2000) and validation failure (4000) both
	 * delete the create card first. Any other code returns an empty object, so nothing is posted.
	 */
	public JSONObject handleCreateRequestResponse(JSONObject responseObj, JSONObject bodyObject, Long userID) throws Exception{
		JSONObject postObj = new JSONObject(); 
		SDResourceBundle bnd = new SDResourceBundle(userID);
		// Example: on success with request 57, the message links to the request view with woID 57
		// in the current helpdesk.
		if(responseObj.getJSONObject("response_status").getLong("status_code")==2000L)
		{
			postObj = new JSONObject().put("activityID", bodyObject.getString("replyToId"));
        	executeTeamsAction("deleteActivity", serviceID, userID, postObj);    

			postObj = new JSONObject();
			postObj.put("type","message"); 
			postObj.put("text", bnd.getString("msteams.createrequest.success",new Object[]{responseObj.getJSONObject("request").getString("id"),ServiceDeskUtil.getInstance().getScheme()+"://"+ServiceDeskUtil.getInstance().getSDWebUrl()+"/WorkOrder.do?woMode=viewWO&woID="+responseObj.getJSONObject("request").getLong("id")+"&PORTALID="+MDHThreadLocal.getHelpdesk()}));
			postObj.put("action", "sendActivity");
		}
		else if(responseObj.getJSONObject("response_status").getLong("status_code")==4000L)
		{
			postObj = new JSONObject().put("activityID", bodyObject.getString("replyToId"));
        	executeTeamsAction("deleteActivity", serviceID, userID, postObj);    
		
			postObj = new JSONObject();
			postObj.put("type","message").put("action", "sendActivity");
			// Only the first validation message is examined.
			JSONObject statusObj = responseObj.getJSONObject("response_status").getJSONArray("messages").getJSONObject(0);
			int statusCode = statusObj.getInt("status_code");

			// 4012 with field "template" means a disabled template; any other 4012 means a missing
			// mandatory field.
			if(statusCode == 4012) {
				if(statusObj.has("field") && "template".equals(statusObj.getString("field"))){
					postObj.put("text", "***"+bnd.getString("sdp.srequest.execute.failure.disabled.template")+"***");
				}else {
					postObj.put("text", "***"+bnd.getString("api.validation.mandatory")+"***");
				}
			}else if(statusCode == 4001){
				// 4001 with field "template" means the template is unavailable, and "fields" means
				// invalid fields. Any other 4001, or another code, sends the message without text.
				if(statusObj.has("field") && "template".equals(statusObj.getString("field"))){
					postObj.put("text", "***"+bnd.getString("sdp.template.not.available")+"***");
				}else if(statusObj.has("fields")) {
					postObj.put("text", "***"+bnd.getString("sdp.api.invalid.fields")+"***");
				}
			}
		}
		return postObj;
	}
	
	/**
	 * Sends a request notification to a mapped Teams user, if notifications are enabled.
	 * "Technician" sends the assignment card and "RequesterAck" the creation acknowledgement;
	 * other events send nothing.
	 */
	public void notifyUser(String module, Long moduleID, String event, Long userID) throws Exception{
		// The cached configuration is loaded only when missing, so this path may see settings as
		// of the last reload.
		if(serviceConfigObject == null || serviceID == null){
			serviceID = integrationUtil.getIntegrationServiceID(serviceName);
			serviceConfigObject = integrationUtil.getIntegrationServiceConfiguration(serviceID);
		}
		// Users without a Teams mapping are skipped, since there is no conversation to post to.
		if(serviceConfigObject.optBoolean("isNotificationEnabled",false) && getUserObject(userID) != null) {
			
			if("request".equals(module)){
				JSONObject request = sdpBotUtil.getRequest(moduleID, userID).getJSONObject("request");
				if(request != null){
					switch(event){
						case "Technician":
							notifyTechOnRequestAssign(request, userID);
							break;
						case "RequesterAck":
							notifyReqOnRequestAdd(request, userID);
							break;
					}
				}
			}
			else if("approval".equals(module)){
				JSONObject approval = null;
			}
		}
	}
	
	/**
	 * Posts request events to the Teams channel mapped to a support group, if group notifications
	 * are enabled. Only "QueueReqTechNotify_E-Mail" is handled.
	 */
	public void notifySupportGroup(String module, Long moduleID, String event, Long supportGroupID) throws Exception {
		serviceID = integrationUtil.getIntegrationServiceID(serviceName);
		// Unlike notifyUser, the configuration is reloaded on every call.
		serviceConfigObject = integrationUtil.getIntegrationServiceConfiguration(serviceName);
		if(serviceConfigObject.optBoolean("isSupportGroupEnabled", false))
		{
			// A group without a channel mapping gets no notification.
			JSONObject supportGroup = getSupportGroup(supportGroupID);
			if(supportGroup == null) {
				return;
			}
			// The target is the channel ID saved when the group was mapped.
			String channelID = supportGroup.getJSONObject("value").getString("channelID");

			if("request".equals(module)){
				JSONObject request = sdpBotUtil.getRequest(moduleID, null).getJSONObject("request");
				if(request != null){
					switch(event){
						case "QueueReqTechNotify_E-Mail":
							notifyGroupOnRequestAssign(request, channelID, supportGroupID);
							break;
					}
				}
			}
		}
	}

	/**
	 * The card and text go to the user's personal conversation, which executeTeamsAction finds
	 * from the userID.
	 */
	private void notifyTechOnRequestAssign(JSONObject request, Long userID) throws Exception {
		JSONObject requestCard = constructRequestCard(request, userID);
		SDResourceBundle bnd = new SDResourceBundle(userID);
		JSONObject cardObject = new JSONObject().put("type", "message").put("attachments", constructAttachArray(requestCard)).put("action", "sendActivity");
		cardObject.put("text", bnd.getString("sdp.notification.request.assigntech",new Object[]{Long.valueOf(request.getLong("id")),ServiceDeskUtil.getInstance().getUserName(userID)}));
		executeTeamsAction("sendActivity", serviceID, userID, cardObject);
	}
	
	/**
	 * Same delivery as the technician notice, with the creation success text instead.
	 */
	private void notifyReqOnRequestAdd(JSONObject request, Long userID) throws Exception {
		JSONObject requestCard = constructRequestCard(request, userID);
		SDResourceBundle bnd = new SDResourceBundle(userID);
		JSONObject cardObject = new JSONObject().put("type", "message").put("attachments", constructAttachArray(requestCard)).put("action", "sendActivity");
		cardObject.put("text", bnd.getString("sdp.srequest.execute.success.msg",new Object[]{Long.valueOf(request.getLong("id")),ServiceDeskUtil.getInstance().getUserName(userID)}));
		executeTeamsAction("sendActivity", serviceID, userID, cardObject);
	}
	
	/**
	 * Posts the group card to the channel. Teams errors that show the channel or team is gone are
	 * used to remove the stale mappings.
	 */
	private void notifyGroupOnRequestAssign(JSONObject request, String channelID,Long supportGroupID) throws Exception {
		JSONObject requestCard = constructRequestCardForGroup(request);
		JSONObject cardObject = new JSONObject().put("type", "message").put("attachments", constructAttachArray(requestCard)).put("action", "sendActivity");
		// An explicit conversation makes executeTeamsAction post to the channel, with no user
		// lookup.
		cardObject.put("conversation", new JSONObject().put("id", channelID));
		String response = executeTeamsAction("sendActivity", serviceID, null, cardObject);
		if(!response.isEmpty()) {
			JSONObject responseObj = new JSONObject(response);
			if(responseObj.has("error")){
				JSONObject errorObj = responseObj.getJSONObject("error");
				if(errorObj.has("code")){
					String errorCode = errorObj.getString("code");
					// A channel that no longer exists only unmaps this support group.
					if("ConversationNotFound".equals(errorCode)){
						sdpBotUtil.deleteSupportGroupMapping(supportGroupID, serviceID);
					}
					else if("BotNotInConversationRoster".equals(errorCode)){
						// If the bot is no longer in the team, the whole team is dropped.
						// removeTeamChannels needs a body shaped like a Teams event, so
						// channelData.team.id is built by hand around the stored team ID.
						JSONObject supportGroup = getSupportGroup(supportGroupID);
						String teamID = supportGroup.getJSONObject("value").getString("teamID");
						JSONObject teamObject = new JSONObject().put("id", teamID);
						teamObject = new JSONObject().put("team", teamObject);
						teamObject = new JSONObject().put("channelData", teamObject);
						removeTeamChannels(teamObject);
						sdpBotUtil.deleteSupportGroupMapping("msTeams","teamID", teamID);
					}
				}
			}
		}
	}

	/**
	 * To construct Approve/Reject Card
	 *
	 * @param data JSONObject data,  ID of user
	 * @return returnObj JSON Object with information of the card
	 * @throws Exception
	 */
	private JSONObject constructApproveRejectCard(JSONObject data,Long userID) throws Exception{
		JSONArray itemArray = new JSONArray();
		SDResourceBundle bnd = new SDResourceBundle(userID);
		itemArray.put(constructInputText("comment", bnd.getString("sdp.requests.linkrequests.comments"), true));
		JSONArray actionArray = new JSONArray();
		// The approve button reuses, and modifies, the data object passed in.
		actionArray.put(constructAction("Action.Submit", bnd.getString("approval.approve"), "positive", data.put("action", "approve")));
		// Reject gets a copy of that data with "action" replaced. Without the copy, both buttons
		// would carry the last action written.
		actionArray.put(constructAction("Action.Submit",bnd.getString("approval.reject"), "destructive", new JSONObject(data.toString()).put("action", "reject")));
		return constructAdaptiveCard(itemArray, actionArray);
	}

	/**
	 * Constructs attachArray, used to send adaptive card
	 * 
	 * @param card Card object constructed
	 * @return attach Array Array with card object
	 */
	private JSONArray constructAttachArray(JSONObject card)
	{
		// Wraps a card in the Adaptive Card content type, the form in which Teams attachments are
		// sent here.
		JSONObject cardObj = new JSONObject().put("contentType","application/vnd.microsoft.card.adaptive").put("content",card);
		return new JSONArray().put(cardObj);
	}
	
	/**
	 * Constructs complete adaptive card, which is to be displayed to user
	 * 
	 * @param body Information to be displayed
	 * @param actions Actions to be performed
	 * @return cardFrame Complete adaptive card
	 */
	private JSONObject constructAdaptiveCard(JSONArray body, JSONArray actions)
	{
		JSONObject cardFrame = new JSONObject();
		cardFrame.put("type", "AdaptiveCard");
		cardFrame.put("body", body);
		cardFrame.put("actions", actions);
		cardFrame.put("$schema", "http://adaptivecards.io/schemas/adaptive-card.json");
		cardFrame.put("msteams", new JSONObject().put("width", "full"));
		cardFrame.put("version", "1.2");
		return cardFrame;
	}
	
	/**
	 * Constructs adaptive card item type for Textblock
	 * 
	 * @param size Size of the block
	 * @param weight Font weight
	 * @param text The texualc ontent of block
	 * @param wrap Wrap the text if true
	 * @return Textblock item type
	 */
	private JSONObject constructTextBlock(String size, String weight, String text, Boolean wrap)
	{
		// The arguments are reordered: this overload takes (size, weight, text, wrap), while the
		// full form is (text, weight, size, alignment, wrap, isSubtle). The text is left-aligned
		// and not subtle.
		return constructTextBlock(text, weight, size, "left", wrap, false);
	}
	
	/**
	 * Constructs adaptive card item type for Textblock
	 * 
	 * @param text The texualc ontent of block
	 * @param wrap Wrap the text if true
	 * @param isSubtle Subtle look
	 * @return Textblock item type
	 */
	private JSONObject constructTextBlock(String text, Boolean wrap, Boolean isSubtle)
	{
		// Default size and weight, left-aligned, for secondary lines such as creation times.
		return constructTextBlock(text, "default", "default", "left", wrap, isSubtle);
	}
	
	/**
	 * Constructs adaptive card item type for Textblock
	 * 
	 * @param text The texualc ontent of block
	 * @param size Size of the block
	 * @param horizontalAlignment Allignment
	 * @return Textblock item type
	 */
	private JSONObject constructTextBlock(String text, String size , String horizontalAlignment)
	{
		// Not wrapped and not subtle. Used for link lines in the overview.
		return constructTextBlock(text, "default", size, horizontalAlignment, false, false);
	}
	
	/**
	 * Constructs adaptive card item type for Textblock
	 * 
	 * @param text The texualc ontent of block
	 * @param weight Font weight
	 * @param size Size of the blcok
	 * @param horizontalAlignment Alignment
	 * @param wrap Wrap the text if true
	 * @param isSubtle Subtle look
	 * @return Textblock item type
	 */
	private JSONObject constructTextBlock(String text, String weight, String size, String horizontalAlignment, Boolean wrap, Boolean isSubtle)
	{
		JSONObject item = new JSONObject();
		item.put("type", "TextBlock");
		item.put("text", text);
		item.put("size", size);
		item.put("weight", weight);
		item.put("horizontalAlignment", horizontalAlignment);
		item.put("wrap", wrap);
		item.put("isSubtle", isSubtle);
		return item;
	}
	
	/**
	 * Constructs adaptive card item type for Image
	 * 
	 * @param style Imaeg style
	 * @param size Size of the image
	 * @param url Source or url
	 * @return Image item type
	 */
	private JSONObject constructImage(String style, String size, String url)
	{
		JSONObject image = new JSONObject();
		image.put("type", "Image");
		image.put("style", style);
		image.put("size", size);
		image.put("url", url);
		return image;
	}
	
	/**
	 * Constructs adaptive card item type for Container
	 * 
	 * @param items Items to be shown inside the container
	 * @return Container item type
	 */
	private JSONObject constructContainer(JSONArray items)
	{
		JSONObject container = new JSONObject();
		container.put("type", "Container");
		container.put("items", items);
		return container;
	}
	/**
	 * Constructs adaptive card item type for ColumnSet
	 * 
	 * @param columns Column array
	 * @return ColumnSet item type
	 */
	private JSONObject constructColumnSet(JSONArray columns)
	{
		JSONObject columnSet = new JSONObject();
		columnSet.put("type", "ColumnSet");
		columnSet.put("columns", columns);
		return columnSet;
	}
	
	/**
	 * Constructs adaptive card item type for Column
	 * 
	 * @param items Items to be included in the Column
	 * @param width Square width 
	 * @return Column item type
	 */
	private JSONObject constructColumn(JSONArray items, String width)
	{
		JSONObject column = new JSONObject();
		column.put("type", "Column");
		column.put("width", width);
		column.put("items", items);
		return column;
	}
	
	/**
	 * Constructs adaptive card item type for Facset
	 * 
	 * @param facts Facts array
	 * @return Facset item type
	 */
	private JSONObject constructFactSet(JSONArray facts)
	{
		JSONObject factSet = new JSONObject();
		factSet.put("type", "FactSet");
		factSet.put("facts", facts);
		return factSet;
	}
	
	/**
	 * Constructs adaptive card item type for Fact
	 * 
	 * @param title Fact title
	 * @param value Fact value
	 * @return Fact item type
	 */
	private JSONObject constructFact(String title, String value)
	{
		JSONObject fact = new JSONObject();
		fact.put("title", title);
		fact.put("value", value);
		return fact;
	}
	
	/**
	 * Constructs action item of Submit action type
	 * 
	 * @param type Action type
	 * @param title Action title to be displayed in the action button
	 * @param style Action style
	 * @param data Action JSONObject data
	 * @return Action item 
	 */
	private JSONObject constructAction(String type, String title, String style, JSONObject data)
	{
		JSONObject action = new JSONObject();
		action.put("type", type);
		action.put("title", title);
		action.put("style", style);
		action.put("data", data);
		return action;
	}
	
	/**
	 * Constructs action item of ShowCard action type
	 * 
	 * @param title Action title to be displayed in the action button
	 * @param style Action style
	 * @param card Card object where the showcard will be displayed
	 * @return Action item 
	 */
	private JSONObject constructShowCardAction(String title, String style, JSONObject card)
	{
		return constructShowCardAction(title, style, card,null);
	}
	
	/**
	 * Constructs action item of ShowCard action type
	 * 
	 * @param title Action title to be displayed in the action button
	 * @param style Action style
	 * @param card Card object where the showcard will be displayed
	 * @param data Action JSONObject data
	 * @return Action item 
	 */
	private JSONObject constructShowCardAction(String title, String style, JSONObject card,JSONObject data)
	{
		JSONObject action = new JSONObject();
		action.put("type", "Action.ShowCard");
		action.put("title", title);
		action.put("style", style);
		action.put("card", card);
		if(data!=null)
		{
			action.put("data",data);
		}
		return action;
	}
	
	/**
	 * Constructs action item of Openurl action type
	 * 
	 * @param title Action title to be displayed in the action button
	 * @param url Resource URL to be opened.
	 * @return Action item 
	 */
	private JSONObject constructActionUrl(String title, String url)
	{
		JSONObject action = new JSONObject();
		action.put("type", "Action.OpenUrl");
		action.put("title", title);
		action.put("url", url);
		return action;
	}
	
	/**
	 * Constructs adaptive card item type for Inputtext
	 * 
	 * @param id Unique identifier for the value
	 * @param placeholder Description of the value that is expected
	 * @param isMultiline If it multiline text. If yes sets to true
	 * @return Input Text item type
	 */
	private JSONObject constructInputText(String id, String placeholder, Boolean isMultiline)
	{
		JSONObject item = new JSONObject();
		item.put("type", "Input.Text");
		item.put("id", id);
		item.put("placeholder", placeholder);
		// isMultiline is written only when true, so single-line inputs omit it.
		if(isMultiline) {
			item.put("isMultiline", true);
		}
		return item;
	}
	
	/**
	 * Constructs adaptive card item type for RichTextBlock
	 * 
	 * @param inlineArray Inline array elements
	 * @return RichTextBlock item type
	 */
	private JSONObject constructRichTextBlock(JSONArray inlineArray)
	{
		JSONObject richText = new JSONObject();
		richText.put("type", "RichTextBlock");
		richText.put("inlines", inlineArray);
		return richText;
	}
	
	/**
	 * Constructs Textrun with text as bold and selectAction as action as required
	 * 
	 * @param text Text
	 * @return Textrun object
	 */
	private JSONObject constructTextRun(String text)
	{
		return constructTextRun(text, null, null);
	}
	
	/**
	 * Constructs Textrun with text as bold and selectAction as action as required
	 * 
	 * @param text Text
	 * @param weight text wight
	 * @return Textrun object
	 */
	private JSONObject constructTextRun(String text, String weight)
	{
		return constructTextRun(text, weight, null);
	}
	
	/**
	 * Constructs Textrun with text as bold and selectAction as action as required
	 * 
	 * @param text Text
	 * @param selectAction Action,if textrun has one
	 * @return Textrun object
	 */
	private JSONObject constructTextRun(String text, String weight, JSONObject selectAction)
	{
		JSONObject textRun = new JSONObject();
		textRun.put("type", "TextRun");
		textRun.put("text", text);
		if(weight != null)
		{
			textRun.put("weight", weight);
		}
		if(selectAction!=null) 
		{
			textRun.put("selectAction", selectAction);
		}
		return textRun;
	}
	
	/**
	 * Constructs ChoiceSet with with the input as user typed and selects from the Dropdown
	 * Note: Choiceset doesnt allow multiline inputs
	 * 
	 * @param id Unique Identifier 
	 * @param placeholder Description of Field being input
	 * @param choices Options available in dropdown
	 * @return Choiceset object
	 */
	private JSONObject constructChoiceSet(String id, String placeholder, JSONArray choices)
	{
		JSONObject choiceSet = new JSONObject();
		choiceSet.put("type", "Input.ChoiceSet");
		choiceSet.put("id", id).put("placeholder", placeholder);
		choiceSet.put("choices", choices);
		return choiceSet;
	}
	
	/**
	 * Constructs Toggle input 
	 * 
	 * @param id Unique Identifier 
	 * @param title Description of Field being input
	 * @param defaultValue Default Selection
	 * @return Toggle item type
	 */
	private JSONObject constructToggle(String id,String title,Boolean defaultValue)
	{
		JSONObject toggle = new JSONObject();
		toggle.put("type", "Input.Toggle");
		toggle.put("id", id);
		toggle.put("title", title);
		// The default is written as the string "true" or "false".
		toggle.put("value", defaultValue.toString());
		return toggle;
	}
}
