/*
 * Checks and fills in a chat bean for add and update operations, then hands it to the base entity
 * validation; other operations go straight to the base. On update the caller must already be an
 * active user of the chat, and on add or update the global chat switch must be on. Requesters pass
 * requester, user group, site, chat count, request permission and support group checks, and get an
 * unpicked status and their site. Technicians on add get the chat kind (entity), its target id
 * (entity_id), title and an ongoing status derived from the technician, request_chat_association,
 * group or channel they send. Each failure throws SDPAPIException with a message key and code
 * 4001, 4002 or 4020.
 */
package com.calvodex.sdpod.v3api.entity.validator;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.servicedesk.notification.realtimenotification.websocket.NotificationUtil;
import com.calvodex.servicedesk.utils.ChatUtil;
import com.calvodex.servicedesk.utils.TechnicianAvailabilityUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class ChatValidator extends DefaultEntityValidator {

	private static Logger logger = Logger.getLogger(ChatValidator.class.getName());

	/**
	 * Reassigned from its singleton at the start of each validate call, as are the two fields
	 * below.
	 */
	private ServiceDeskUtil sdUtil = null;

	private NotificationUtil notifUtil = null;

	private TechnicianAvailabilityUtil techUtil = null;

	public ChatValidator(Entity entity) {
		super(entity);
	}

	/**
	 * Returns the base validator's result when every check passes, and otherwise throws before the
	 * base validation runs. currentBean is edited in place, so the fields added here, such as
	 * entity, entity_id, status and site, are part of the bean the base validation receives.
	 */
	@Override
	public boolean validate(Map<String, FieldDiff> diff, EntityBeanObject currentBean, APIRequest req)
			throws Exception {
		EntityOperation operation = req.operation;
		boolean is_valid = true;
		Long userId = req.userId;
		ChatUtil chatUtil = ChatUtil.getInstance();
		sdUtil = ServiceDeskUtil.getInstance();
		notifUtil = NotificationUtil.getInstance();
		techUtil = TechnicianAvailabilityUtil.getInstance();
		// The caller's type picks the branch. Any type other than Requester or Technician meets
		// only the membership check on update and the global chat switch.
		String userType = sdUtil.getUserType();
		// Update is limited to users already active in the chat named by the request's entity id.
		// This check runs before the switch checks, so a non-member gets 4002 even when chat is
		// disabled.
		if (EntityOperation.UPDATE.equals(operation)) {
			Long chatId = req.entityId;
			if (!chatUtil.isActiveChatUser(chatId, userId)) {
				throw new SDPAPIException(4002);
			}
		}
		if (EntityOperation.ADD.equals(operation) || EntityOperation.UPDATE.equals(operation)) 
		{
			if(!chatUtil.getIsSDPChatEnabled())
			{
				throw new SDPAPIException("api.chat.disabled.message",4020);
			}
			
			// Requester checks run from broadest to narrowest: requester chat as a whole, then the
			// user's group, then the user's site. These three apply to update as well as add.
			if ("Requester".equals(userType)) 
			{
				boolean isRequesterChatEnabled = chatUtil.isRequesterChatEnabled();
				if (!isRequesterChatEnabled) 
				{
					throw new SDPAPIException("api.requester.chat.disabled.message",4020);
				}
				
				boolean isChatEnabledForRequester = chatUtil.isChatEnabledForUserGroup(userId);
				if (!isChatEnabledForRequester) 
				{
					throw new SDPAPIException("api.chat.user.disabled.message",4020);
				}
				
				// siteId is reused below for the support group check and for stamping the site on
				// a new chat.
				Long siteId = sdUtil.getRequesterSite(userId);
				boolean is_chat_enabled_for_site = chatUtil.isChatEnabledForTheSite(siteId);
				if (!is_chat_enabled_for_site) 
				{
					throw new SDPAPIException("api.chat.site.disabled.message",4020);
				}
				
				if (EntityOperation.ADD.equals(operation)) 
				{
					// Fails when ChatUtil reports that this requester may not start another chat.
					if (!chatUtil.isRequesterAllowedToInitChat(userId, null)) 
					{
							throw new SDPAPIException("api.chat.maximum.count.warning.message",4020);
					}
					JSONObject inputDataObject = new JSONObject();
					// inputDataObject is the same object as currentBean, not a copy, so later
					// has() checks also see keys that this method puts into the bean.
					inputDataObject = currentBean;
					
					if(inputDataObject.has("title"))
					{
						throw new SDPAPIException(4001);
					}
					
					Long workorderId = null;
					if (inputDataObject.has("request_chat_association")) 
					{
						// The nested request id becomes entity_id. getLong returns a primitive and
						// throws if request or id is missing, so a present association always
						// leaves workorderId set.
						workorderId = inputDataObject.getJSONObject("request_chat_association").getJSONObject("request").getLong("id");
						if (workorderId!=null) 
						{
							currentBean.put("entity_id", workorderId);
						}
					}
					// A chat with no request attached needs the new-request chat switch on. A chat
					// tied to a request needs the requester to be allowed on that request, and a
					// message in the input.
					boolean is_new_req_chat_enabled= chatUtil.getIsNewReqChatEnabled();
					if (!is_new_req_chat_enabled && workorderId == null) {
						throw new SDPAPIException("api.new.request.chat.disabled.message",4020);
					}
					boolean is_user_wo_permitted = true;
					if (workorderId != null) {
						is_user_wo_permitted = chatUtil.isUserAllowedForWorkOrder(userId, workorderId);
						if (!is_user_wo_permitted) 
						{
							throw new SDPAPIException("api.chat.user.workorder.warning.message",4020);
						}
						if(!(inputDataObject.has("message")))
						{
							throw new SDPAPIException(4001);
						}
					}
					
					boolean is_user_allowed_in_group = true;
					Long groupId=null;
					// An optional support group must be one the requester's site may use, and it
					// must have chat switched on; the second failure uses code 4002.
					if (inputDataObject.has("group")) 
					{
						groupId = inputDataObject.getJSONObject("group").getLong("id");
						is_user_allowed_in_group = chatUtil.isRequesterAllowedInGroup(siteId, groupId);
						if (!is_user_allowed_in_group) 
						{
							throw new SDPAPIException("api.chat.group.warning.message",4020);
						}
						if (!chatUtil.isChatEnabledForTheGroup(groupId)) 
						{
							throw new SDPAPIException(4002);
						}
					}
					// With no request named, the support group mandate, when on, makes the group
					// required.
					if (workorderId == null) 
					{
						boolean is_supportgroup_mandate = chatUtil.isSupportGroupMandate();
						if (is_supportgroup_mandate) 
						{
							if(groupId==null)
							{
							throw new SDPAPIException("api.chat.support.group.mandate",4020);
							}
						}
						if (inputDataObject.has("title")) 
						{
							throw new SDPAPIException(4001);
						}
					}
					// Kind, assignee and status are set by the server, so a requester who sends
					// any of them gets 4001. Because status is refused here, the next step always
					// writes the unpicked status id.
					if (inputDataObject.has("entity") || inputDataObject.has("technician") || inputDataObject.has("status")) 
					{
						throw new SDPAPIException(4001);
					}
					if(!inputDataObject.has("status"))
					{
						currentBean.put("status", chatUtil.getChatStatusID("unpicked"));
					}
					// A site id of -1 is handled like null, and no site is stamped.
					if(siteId!=null && siteId!=-1)
					{
						currentBean.put("site",siteId);
					}
				}
			} 
			else if ("Technician".equals(userType)) 
			{
				// Technicians are checked only on add. A technician update passes once the
				// membership and global switch checks above succeed.
				if (EntityOperation.ADD.equals(operation)) 
				{
					boolean isTechChatEnabled = chatUtil.isTechnicianChatEnabled();		
					JSONObject inputDataObject = new JSONObject();
					inputDataObject = currentBean;
					// Technicians may not choose the chat kind or its target id from a client; both are
					// derived below. Internal calls, such as new_group, give the kind themselves.
					if (req.requestPolicy.fromClient && (inputDataObject.has("entity") || inputDataObject.has("entity_id")))
					{
						throw new SDPAPIException(4001);
					}
					// Direct chat with another technician, who must be of type Technician and have
					// a login. With chat_id the caller must be active in that chat, the kind
					// becomes fluid_group_chat, and technician is replaced by a technician_list
					// that holds the new technician and the chat's current users. Without chat_id
					// the kind is technician_chat.
					if (inputDataObject.has("technician") && inputDataObject.getJSONObject("technician") != null) 
					{
						if (!isTechChatEnabled) 
						{
							throw new SDPAPIException("api.tech.chat.disabled.message",4020);
						} 
						else 
						{
							if (!inputDataObject.getJSONObject("technician").isNull("id")) 
							{
								long techid = inputDataObject.getJSONObject("technician").getLong("id");
								if(!"Technician".equals(sdUtil.getUserType(techid)))
								{
									throw new SDPAPIException("api.chat.operation.not.allowed",4020);
								}
								LinkedHashMap usersMap = sdUtil.getLoginExistsTechnicians();
								if (!usersMap.containsKey(techid)) 
								{
									throw new SDPAPIException(4001);
								}
								if (inputDataObject.has("chat_id")) 
								{
									currentBean.put("entity", chatUtil.getChatEntityNumber("fluid_group_chat"));
									long chatId = inputDataObject.getLong("chat_id");
									ArrayList UsersForExistingChat = chatUtil.getChatUsers(chatId);
									if (!chatUtil.isActiveChatUser(chatId, userId)) 
									{
										throw new SDPAPIException("api.chat.operation.not.allowed",4020);
									}
									JSONArray techlist=new JSONArray();
									techlist.put(inputDataObject.getJSONObject("technician"));
                                   
									// Current users are read as strings and appended as {id: ...}
									// objects after the added technician, so the added technician
									// is always first in the list.
									for (int i =0, usersSize =UsersForExistingChat.size();i < usersSize; i++) {
										String chatUserId=(String) UsersForExistingChat.get(i);
										JSONObject techIdJson=new JSONObject();
										techIdJson.put("id", chatUserId);
										techlist.put(techIdJson);
									}
									currentBean.put("technician_list", techlist);
									currentBean.remove("technician");
								} 
								else 
								{
									currentBean.put("entity", chatUtil.getChatEntityNumber("technician_chat"));
								}
							}
						}
					}
					// Request-linked chat: the caller needs the ViewRequests role and access to
					// that request. Because inputDataObject is currentBean, a kind already set by
					// the technician step above makes this step skip its own kind choice and only
					// fill entity_id. With technician_list the chat becomes a collaborators chat,
					// and otherwise a technician-to-requester chat.
					if (inputDataObject.has("request_chat_association") && inputDataObject.getJSONObject("request_chat_association") != null) 
					{
						Long workorderId = null;
						workorderId = inputDataObject.getJSONObject("request_chat_association").getJSONObject("request").getLong("id");
						
						boolean is_tech_has_access = HdServiceDeskUtil.getInstance().isUserContainsRole("ViewRequests") && WorkOrderUtil.getInstance().checkUserAccessPersmission(workorderId);
						if(!is_tech_has_access)
						{
							 throw new SDPAPIException("api.validation.unauthorised",4020);
						}
						
						if (workorderId != null) 
						{
							currentBean.put("entity_id", workorderId);
						}
						if (!inputDataObject.has("entity"))
						{
							if (inputDataObject.has("technician_list")) 
							{
								if (!isTechChatEnabled) 
								{
									throw new SDPAPIException("api.tech.chat.disabled.message",4020);
								} 
								else 
								{
									JSONArray techList = inputDataObject.getJSONArray("technician_list");
									Iterator<Object> iterator = techList.iterator();
									ArrayList collabs=new ArrayList();
									LinkedHashMap usersMap = sdUtil.getLoginExistsTechnicians();
									// Every listed technician must have a login. Repeated ids are
									// removed from the array through its iterator, so
									// [{id:5},{id:7},{id:5}] leaves [{id:5},{id:7}].
									while (iterator.hasNext())
									{
										JSONObject technicianJson=new JSONObject(iterator.next().toString());
										long tech_id=technicianJson.getLong("id");
										if(!usersMap.containsKey(tech_id)) {
											throw new SDPAPIException(4001);
										}
										if(collabs.contains(tech_id))
										{
											iterator.remove();
										}
										else
										{
											collabs.add(tech_id);	
										}
									}
									boolean isCollaboratorsChatEnabled=chatUtil.isCollaboratorsChatEnabled();
									if(!isCollaboratorsChatEnabled)
									{
										// The collaborators switch is checked only after the whole
										// list has been validated, and its failure uses code 4001
										// rather than 4020.
										throw new SDPAPIException("api.collaborators.chat.disabled.message",4001);
									}
									if(!chatUtil.isUserPermittedInEntity("collaborators_chat", userId, workorderId))
									{
										throw new SDPAPIException("api.chat.operation.not.allowed",4020);
									}
									currentBean.put("entity", chatUtil.getChatEntityNumber("collaborators_chat"));
								}
							}
							else
							{
								// A technician-to-requester chat needs a requester other than the
								// caller, with a login, and either chat enabled for that user or
								// the requester being a technician.
								currentBean.put("entity", chatUtil.getChatEntityNumber("tech_req_chat"));
								
								long requesterId = WorkOrderUtil.getInstance().getWorkOrderRequesterID(workorderId);
								if(userId.equals(requesterId)) {
									throw new SDPAPIException("common.chat.self.chat.error",4001);
								}
								Object userLoginName = sdUtil.getLoginNameFor(requesterId);
								if(userLoginName == null) {
									throw new SDPAPIException("common.chat.no.login.exists",4001);
								}
								if(!chatUtil.isChatEnabled(requesterId, sdUtil.getUserType(requesterId)) && !sdUtil.isTechnicianCheck(requesterId)) {
									throw new SDPAPIException("api.chat.user.chat.disabled.message",4001);
								}
							}
							
						}
					}
					// Support group chat: the caller must be permitted in the group. If no kind
					// was set earlier, the group becomes the kind and is removed from the bean,
					// and entity_id defaults to the group id. The default title is the queue name,
					// followed by ", " and the site name when the queue has a site, for example
					// "Network, Chicago".
					if (inputDataObject.has("group") && inputDataObject.getJSONObject("group") != null) 
					{
						if (!isTechChatEnabled)
						{
							throw new SDPAPIException("api.tech.chat.disabled.message",4020);
						} 
						else 
						{
							if (!inputDataObject.getJSONObject("group").isNull("id")) 
							{
								long groupId = inputDataObject.getJSONObject("group").getLong("id");
								if(!chatUtil.isUserPermittedInEntity("support_group_chat", userId, groupId))
								{
									throw new SDPAPIException("api.chat.operation.not.allowed",4020);
								}
								if (!inputDataObject.has("entity")) 
								{
									currentBean.put("entity", chatUtil.getChatEntityNumber("support_group_chat"));
									currentBean.remove("group");
								}
								if (!inputDataObject.has("entity_id")) 
								{
									currentBean.put("entity_id", groupId);
								}
								DataObject queueObj = sdUtil.getAllQueuesDOFromCache();
								Criteria crit = new Criteria(Column.getColumn("QueueDefinition", "QUEUEID"),
										Long.valueOf(groupId), QueryConstants.EQUAL);
								Row queueRow = queueObj.getRow("QueueDefinition", crit);
								Long siteId = (Long) queueRow.get("SITEID");
								String title = (String) queueRow.get("QUEUENAME");
								if (siteId != null) 
								{
									title = title + ", "+sdUtil.getSiteName(siteId);
								}
								if (!inputDataObject.has("title")) 
								{
									currentBean.put("title", title);
								}
							}
						}
					}
					// Channel chat follows the same pattern as the group. The channel name, when
					// given, overwrites any title already in the bean.
					if (inputDataObject.has("channel") && inputDataObject.getJSONObject("channel") != null) 
					{
						if (!inputDataObject.getJSONObject("channel").isNull("id")) 
						{
							long channelId = inputDataObject.getJSONObject("channel").getLong("id");
							if(!chatUtil.isUserPermittedInEntity("channel", userId, channelId))
							{
								throw new SDPAPIException("api.chat.operation.not.allowed",4020);
							}
							if (!inputDataObject.has("entity")) 
							{
								currentBean.put("entity", chatUtil.getChatEntityNumber("channel"));
								currentBean.remove("channel");
							}
							if (!inputDataObject.has("entity_id")) 
							{
								currentBean.put("entity_id", channelId);
							}
							if (!inputDataObject.getJSONObject("channel").isNull("name"))
							{
								currentBean.put("title", inputDataObject.getJSONObject("channel").getString("name"));
							}
						}
					}
					// Status is refused from technicians too, so the ongoing status id is always
					// written. last_mesg_time is set to the current epoch milliseconds.
					if (inputDataObject.has("status"))
					{
						throw new SDPAPIException(4001);
					}
					if(!inputDataObject.has("status"))
					{
						currentBean.put("status", chatUtil.getChatStatusID("ongoing"));
					}
					currentBean.put("last_mesg_time", System.currentTimeMillis());
				}
			}
		}
		// The base validation runs last, so it sees the bean with the derived fields already
		// filled in.
		return super.validate(diff, currentBean, req);
	}
}
