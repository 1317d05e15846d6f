/*
 * After a channel is added, this creates its chat and makes the creating user a channel Admin.
 * When the input lists channel_users, it resolves those ids through a user or technician list
 * query, drops ids the query did not return, and adds the rest to both the chat and the channel.
 * After an update that is not an internal call, it reloads the channel cache, logs an edit action
 * in the chat and sends an edited notice. Any exception is printed and not rethrown to the caller.
 */
package com.calvodex.sdpod.v3api.listener;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.servicedesk.utils.ChannelUtil;
import com.calvodex.servicedesk.utils.ChatUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import org.json.JSONArray;
import org.json.JSONObject;

public class ChannelListener implements EntityListener {

	@Override
	public void afterDBEvent(EntityEvent event) throws Exception
	{
		try
		{
			ChannelUtil channelUtil = ChannelUtil.getInstance();
			ChatUtil chatutil = ChatUtil.getInstance();
			Long userId = event.request.userId;
			if(event.getType().equals(EventType.ADD))
			{
				event.request.inputData.getCurrentBeanObject();
				JSONObject inputJson = event.request.inputData.getInputJSON();
				JSONObject newJsonObj = event.new_beanobj;
				Long channelId = newJsonObj.getLong("id");
				// The chat is created first so that its id is available for the member adds and
				// map info below.
				Long chatId = channelUtil.addChatForNewChannel(channelId, userId, newJsonObj.getString("name"));

				JSONArray channel_criteria = new JSONArray();
				// The channel's saved criteria, if any, form the base of the user search, and the
				// two conditions below are appended to them.
				if( !newJsonObj.isNull("criteria")){
					channel_criteria = newJsonObj.getJSONArray("criteria");
				}
				String channelType = newJsonObj.getString("type");
                // The creator is added as Admin on its own, apart from the listed channel_users.
                channelUtil.addMemberToChannel(channelId, userId, channelUtil.getChannelUserRoleId("Admin"), true);
				if(inputJson.getJSONObject("channel").has("channel_users"))
				{
					JSONArray channelUsers = new JSONArray();
					// The ids are taken as Long, whether they came as numbers or strings, because
					// the member adds below cast each entry to Long.
					for(Object channelUser : inputJson.getJSONObject("channel").getJSONArray("channel_users")){
						channelUsers.put(Long.valueOf(String.valueOf(channelUser)));
					}
					// Two conditions are appended with "and": the user must have a login name, and
					// the user's id must be one of the listed ids.
					JSONObject userlogin_crit = new JSONObject();
					userlogin_crit.put("field", "login_name");
					userlogin_crit.put("value", JSONObject.NULL);
					userlogin_crit.put("condition", "is not");
					userlogin_crit.put("logical_operator", "and");
					channel_criteria.put(userlogin_crit);
					JSONObject existing_users = new JSONObject();
					existing_users.put("field", "id");
					existing_users.put("values", channelUsers);
					existing_users.put("condition", "is");
					existing_users.put("logical_operator", "and");
					channel_criteria.put(existing_users);
					String reqPath="/users";
					String resultEntityName = "users";

					// On an MSP license, when the channel's type and all_accounts mark it as
					// account restricted, the query goes to this channel's get_users path and
					// results are read under get_users.
					if(ServiceDeskUtil.isMSPLicense() && channelUtil.isAccountRestricted(channelType, newJsonObj.optBoolean("all_accounts"))){
						reqPath="/channels/"+channelId+"/get_users";
						resultEntityName = "get_users";
					}
					JSONObject listInfo = new JSONObject();
					// Each list call asks for up to 100 rows matching the combined criteria.
					listInfo.put("row_count", 100);
					listInfo.put("search_criteria", channel_criteria);
					APIResult apiResult = null;
					JSONArray resultUsers = new JSONArray();
					// Only org and team channels run a query. For any other type resultUsers stays
					// empty, so the filter below removes every listed id.
					if("org".equals(channelType)) {
						apiResult =	SDPAPIUtil.invokeListAPICall("user", listInfo, reqPath, null,
								Boolean.valueOf(true), Boolean.valueOf(false)).result;
						resultUsers = apiResult.er.getResultJSON(EntityOperation.GET).getJSONArray(resultEntityName);
					}
					else if("team".equals(channelType)){
						apiResult = SDPAPIUtil.invokeListAPICall("technician", listInfo, "/technicians", null,
								Boolean.valueOf(true), Boolean.valueOf(false)).result;
						resultUsers = apiResult.er.getResultJSON(EntityOperation.GET).getJSONArray("technicians");
					}
					int channelUsersLength = channelUsers.length();
					int resultUsersLength = resultUsers.length();
					if(channelUsersLength > resultUsersLength){ //check whether any channel users are restricted in all_accounts. If all_accounts is enabled few agents may not get included in criteria. So filtering out the restricted users
						// The loop walks backward so that remove(index) never shifts entries not
						// yet checked. For example, listed ids [5,7,9] with returned ids {5,9}
						// keep 9, remove 7 and keep 5, giving [5,9]. The filter runs only when
						// more ids are listed than returned.
						for(int index = channelUsersLength-1; index>=0;index--){
							Long channelUser = (Long) channelUsers.get(index);
							boolean isExists = false;
							for(int index1=0;index1<resultUsersLength;index1++){
								JSONObject resultUserObj = resultUsers.getJSONObject(index1);
								Long  resultUserId = resultUserObj.getLong("id");
								if(channelUser.equals(resultUserId)){
									isExists = true;
									break;
								}
							}
						if(isExists == false)
						{
							channelUsers.remove(index);
						}
					}
				}

				// The same filtered ids go to both the chat and the channel, then map info is
				// added for each.
				chatutil.addBulkMembersToChat(chatId, channelUsers);
				channelUtil.addBulkMembersToChannel(channelId, channelUsers);
				channelUtil.addChannelMapInfo(channelId);
				chatutil.addChatMapInfo(chatId);

			}
				JSONObject msgObj= new JSONObject(inputJson.getJSONObject("channel"),JSONObject.getNames(inputJson.getJSONObject("channel")));
				msgObj.remove("permissions");
				msgObj.remove("criteria");
				msgObj.remove("channel_users");
				chatutil.intimateChannelStatus("new_channel", userId, chatId,msgObj);
			}
			if(event.getType().equals(EventType.UPDATE))
			{
				// For an update, the request's entity id is the channel id, and the chat id is
				// looked up from it.
				Long channelID=event.request.entityId;
				Long chatID=channelUtil.getChatId(channelID);
				if(!APIContext.getAPIRequest().isInternalCall()) { //internal calls skip the cache reload and the edit notification
					channelUtil.reloadChannelCache(channelID);
					chatutil.addChatAction("chat.action.info.edited", userId, chatID, null, null, null);
					JSONObject msgObj = new JSONObject();
					// The edited notice carries the full update input under ChannelObj.
					msgObj.put("ChannelObj", event.request.inputData.getInputJSON());
					chatutil.intimateChannelStatus("edited", userId, chatID, msgObj);
				}
		}

	} catch (Exception e) {
            e.printStackTrace();

		}

	}
}
