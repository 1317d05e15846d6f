/*
 * Shapes chat message records for GET and ADD requests after the parent transformation. It
 * attaches the message's first attachment, turns action messages into readable text and adds a
 * user-formatted timestamp. It drops chat_note from non-note messages and, on ADD, echoes a
 * message time sent by the client. The chat id is the navigation parent, so the transformer
 * expects to be reached through a chat's messages path. In list views, referenced user ids are
 * swapped for partial user objects.
 */
package com.calvodex.sdpod.v3api.transformer;

import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.EntityTransformer;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.servicedesk.utils.ChatUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.Map;
import java.util.logging.Logger;

import org.json.JSONObject;

public class ChatMessageTransformer extends EntityTransformer {

	private static Logger logger = Logger.getLogger(ChatMessageTransformer.class.getName());
	/**
	 * Reassigned at the start of every GET or ADD pass before it is read, so no value carries over
	 * between calls.
	 */
	private ServiceDeskUtil sdUtil = null;
	
	public ChatMessageTransformer(Entity entity) {
		super(entity);
	}
	
	@Override
	public void transformEntityJSON(EntityBeanObject entityJson, ListInfo listInfo, Map additionalInfo, NavigationInfo navInfo) throws Exception{
		APIRequest req = APIContext.getAPIRequest();

		// The bundle is built for the requesting user and not assigned, and this happens before
		// the parent transformation runs.
		new SDResourceBundle(req.userId);
		
		super.transformEntityJSON(entityJson, listInfo, additionalInfo, navInfo);
		EntityOperation operation = APIContext.getAPIRequest().operation;
		sdUtil = ServiceDeskUtil.getInstance();
		// Any other operation gets only the parent transformation.
		if(EntityOperation.GET.equals(operation)||EntityOperation.ADD.equals(operation))
		{
			String messageType = entityJson.getString("type");
			long  messageId = entityJson.getLong("id");
			long chatid = navInfo.getParentId();
			if(messageType.equals("attachment")){
				
				JSONObject newListInfo = new JSONObject();
				// Runs an internal list call on the message's attachments sub-resource with an
				// empty list info; chat 7 and message 31 give /chats/7/messages/31/attachments.
				APIResult apiResult = SDPAPIUtil.invokeListAPICall("attachment", newListInfo, "/chats/" + chatid + "/messages/" + messageId + "/attachments",null,false,false).result;
				// Only the first attachment is kept; an empty attachments array makes
				// getJSONObject(0) throw a JSONException, which ends the transformation.
				JSONObject attachmentJson = apiResult.getResultJSON(EntityOperation.GET).getJSONArray("attachments").getJSONObject(0);
				entityJson.put("attachment", attachmentJson);
			}
			if (messageType.equals("action")) {
				
				JSONObject actionObj = entityJson.getJSONObject("actions");
				// The actions object becomes display text for the requesting user, and that text
				// takes the place of the stored text.
				String ret = ChatUtil.getInstance().getActionMessage(req.userId, actionObj);
				
				entityJson.remove("text");
				entityJson.put("text", ret);
			}
			JSONObject timeObj = entityJson.getJSONObject("time");
			long timeVal = timeObj.getLong("value");
			long userId = sdUtil.getUserId();
			// The raw value stays, and formatted_value is added beside it for the user id that
			// ServiceDeskUtil reports.
			timeObj.put("formatted_value", sdUtil.getFormattedTimeValue(userId, timeVal));
			
			//chat_note applies only to notes, not to other message types
			if(!messageType.equals("note")) {
				entityJson.remove("chat_note");
			}
			
			JSONObject inputData = APIContext.getAPIRequest().inputData.getInputJSON();
			if(EntityOperation.ADD.equals(operation)){
				// chat_message_time is copied only when the request body's chat_info carries it;
				// if chat_info itself is absent, getJSONObject throws.
				if(inputData.getJSONObject("chat_info").has("chat_message_time")){
					entityJson.put("chat_message_time", inputData.getJSONObject("chat_info").getLong("chat_message_time"));
				}
				
			}
		}
	}
	
	@Override
	public void putRefObjectForListView(EntityBeanObject entityJSON, Field currentField, Entity refEntity, Field fieldInRefEntity, Object value, ListInfo listInfo) throws Exception{
		super.putRefObjectForListView(entityJSON, currentField, refEntity, fieldInRefEntity, value, listInfo);
		
		// Applies only when the referenced entity is user and the field is its identifier; a null
		// value keeps whatever the parent transformation wrote.
		if(refEntity.getName().equals("user") && fieldInRefEntity.isIdentifier()) {
			if(value != null) {
				// The numeric user id is replaced under the same field name by the user's partial
				// data.
				JSONObject user = getRefEntityPartialData(Entity.getByName("user"), (Long)value);
				entityJSON.put(currentField.getName(), user);
			}
		}
	}
}
