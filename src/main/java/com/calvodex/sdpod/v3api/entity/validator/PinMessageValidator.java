/*
 * Checks a request to pin or unpin a chat message, then hands off to the parent validator. It
 * first loads the message's Chat_Info row and allows only messages of type "text". On ADD it
 * refuses a message already pinned in that chat. In channel chats the caller must be an active
 * channel user, and on ADD must also hold the "pin_message" permission. Last, on ADD it refuses
 * other entity names and the denied chat types, and checks that any end time is after the pin time
 * and not yet past.
 */
package com.calvodex.sdpod.v3api.entity.validator;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.calvodex.servicedesk.utils.ChannelUtil;
import com.calvodex.servicedesk.utils.ChatUtil;

import java.util.Arrays;
import java.util.Map;

public class PinMessageValidator extends DefaultEntityValidator {

	public PinMessageValidator(Entity entity) {
		super(entity);
	}

	@Override
	public boolean validate(Map<String, FieldDiff> diff, EntityBeanObject currentBean, APIRequest apiRequest) throws Exception {
		ChatUtil chatUtil = ChatUtil.getInstance();
		// Chat entity types in which adding a pin is refused; only checked on ADD below.
		String[] deniedEntities = {"requester_chat", "tech_req_chat", "collaborators_chat"};
		ChannelUtil channelutil=ChannelUtil.getInstance();
		Long chatId = apiRequest.navigationInfo.getParentId();
		String entity_type = chatUtil.getChatEntityType(chatId);
		// Stays null when no Chat_Info row is found, so the type check below then rejects the
		// message.
		String message_type = null;
		Long chat_infoid= currentBean.getJSONObject("message").getLong("id");

        SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("Chat_Info"));
        sq.addSelectColumn(Column.getColumn("Chat_Info", "CHAT_INFOID"));
        sq.addSelectColumn(Column.getColumn("Chat_Info", "TYPE"));

		Criteria cr = new Criteria(Column.getColumn("Chat_Info", "CHAT_INFOID"), chat_infoid, 0 );
		sq.setCriteria(cr);
		DataObject dObj = DataAccessUtil.getInstance().get(sq);

		if(!dObj.isEmpty() && dObj.containsTable("Chat_Info")) {
		message_type = dObj.getFirstRow("Chat_Info").getString("TYPE");
		}
		// Both a missing row (null) and any type other than "text" fail here.
		if(!"text".equals(message_type))
		{
			throw new SDPAPIException("api.channel.pin.text", 4020);
		}

		// Matching on both chat id and message id means a pin of the same message in another chat
		// does not block this one.
		if (apiRequest.operation.equals(EntityOperation.ADD)) {
			SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("CHAT_PIN_MESSAGES"));
			sql.addSelectColumn(Column.getColumn("CHAT_PIN_MESSAGES", "ID"));
			sql.addSelectColumn(Column.getColumn("CHAT_PIN_MESSAGES", "PINNED_BY"));
			sql.addSelectColumn(Column.getColumn("CHAT_PIN_MESSAGES", "CHAT_ID"));
			sql.addSelectColumn(Column.getColumn("CHAT_PIN_MESSAGES", "CHAT_INFO_ID"));
			sql.addSelectColumn(Column.getColumn("CHAT_PIN_MESSAGES", "PINNED_TIME"));
			sql.addSelectColumn(Column.getColumn("CHAT_PIN_MESSAGES", "END_TIME"));
			Criteria crit = new Criteria(Column.getColumn("CHAT_PIN_MESSAGES", "CHAT_ID"), chatId, 0 );
			crit=crit.and(new Criteria(Column.getColumn("CHAT_PIN_MESSAGES", "CHAT_INFO_ID"), chat_infoid, 0 ));
			sql.setCriteria(crit);
			DataObject dataObject = DataAccessUtil.getInstance().get(sql);

			// Only emptiness is checked, so any matching row blocks the pin, whatever its END_TIME
			// holds.
			if(!dataObject.isEmpty()) {
				throw new SDPAPIException("chat.pin.already.pinned", 4020);
			}

		}

		// The membership check applies to every operation on a channel chat, while the permission
		// check applies only to ADD.
		if ("pin_message".equals(apiRequest.entity.getName()) && "channel".equals(entity_type)) {
			Long userId = apiRequest.userId;
			Long channelId = chatUtil.getChatEntityId(chatId);
			if (!channelutil.isActiveChannelUser(channelId, userId)) {
				throw new SDPAPIException("api.chat.operation.not.allowed", 4020);
			}
			if(apiRequest.operation.equals(EntityOperation.ADD)) {
				if(!channelutil.checkIfUserPermittedForAction(channelId,userId,"pin_message"))
				{
					throw new SDPAPIException("api.chat.operation.not.allowed", 4020);
				}
			}
		}

		if (apiRequest.operation.equals(EntityOperation.ADD)) {
			// An ADD under any entity name other than "pin_message" fails here, even though it
			// passed the checks above.
			if (!"pin_message".equals(apiRequest.entity.getName())
					|| Arrays.asList(deniedEntities).contains(entity_type)) {
				throw new SDPAPIException("api.chat.operation.not.allowed", 4020);
			}
			Long pin_time = currentBean.getJSONObject("pinned_time").getLong("value");
			Long end_time;
			// end_time is optional; when absent it stays null and both time checks are skipped.
			if(currentBean.has("end_time")) {
				end_time = currentBean.getJSONObject("end_time").getLong("value");
			}
			else{
				end_time = null;
			}
			// End must be strictly after the pin time: pin 1000 with end 1000 is rejected, end
			// 1001 passes; the pin time itself is never compared with the current time.
			if (end_time != null && end_time <= pin_time)
				throw new SDPAPIException("chat.pin.time.error", 4020);
			if(end_time != null && end_time < System.currentTimeMillis()){
				throw new SDPAPIException("chat.pin.time.error", 4020);
			}


		}
		// Parent validation runs only once every check above has passed.
		return super.validate(diff, currentBean, apiRequest);
	}

}
