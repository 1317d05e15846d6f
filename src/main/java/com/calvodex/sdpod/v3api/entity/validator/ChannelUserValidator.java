/*
 * Checks a request to add or update a channel member before passing it to the default validator.
 * The member id comes from the bean's "member" object, the requested role from "channel_role", and
 * the channel from the request's navigation parent. UPDATE needs "role_change" permission and
 * rejects an unchanged role, a change to one's own role and any change to the channel creator. ADD
 * needs "add_member" permission, rejects ineligible or already active members, and fills in the
 * "Member" role when none is given.
 */
package com.calvodex.sdpod.v3api.entity.validator;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.servicedesk.utils.ChannelUtil;
import com.calvodex.servicedesk.utils.ChatUtil;

import java.util.Map;

import org.json.JSONObject;

public class ChannelUserValidator extends DefaultEntityValidator
{

	public ChannelUserValidator(Entity entity) {
		super(entity);
	}

	/*Overrided to perform any operation specific validation*/
	public boolean validate( Map<String, FieldDiff> diff, EntityBeanObject currentBean, APIRequest req ) throws Exception
	{
		EntityOperation operation = req.operation;
		ChannelUtil channelutil = ChannelUtil.getInstance();
	    ChatUtil chatUtil = ChatUtil.getInstance();
		Long userId =req.userId;
		// The channel user is a nested resource, so the channel id is the parent id from the
		// request path rather than a bean field.
		Long channelId = req.navigationInfo.getParentId();
		Long memberId=null;
		Long roleId=null;
		// The bean must carry a "member" object, since org.json's getJSONObject throws when the
		// key is absent; only its "id" is optional here.
		if(currentBean.getJSONObject("member").has("id")){
			memberId=currentBean.getJSONObject("member").getLong("id");
		}
		if(currentBean.has("channel_role")){
			roleId=currentBean.getJSONObject("channel_role").getLong("id");
		}
		if(operation.equals(EntityOperation.UPDATE)){
			if (!channelutil.checkIfUserPermittedForAction(channelId,userId, "role_change")) {
				throw new SDPAPIException("api.channel.user.permission.error",4002);
	    	    }
			// The member's current role name is resolved to a role id and compared with the
			// requested id. An equal id would change nothing, so it is reported as already
			// existing.
			if(roleId.equals(channelutil.getChannelUserRoleId(channelutil.getUserRoleInChannel(channelId,memberId)))){
				throw new SDPAPIException("api.channel.user.alreadyexists",4002);
			}
			// The caller may not change their own role, even with "role_change" permission.
			if(userId.equals(memberId)){
				throw new SDPAPIException("sdp.api.unauthorized",4002);
			}
			// The channel creator's role is protected from being changed by anyone.
			if(memberId.equals(channelutil.getChannelCreatedUser(channelId))){
				throw new SDPAPIException("api.channel.degrade.admin.permission",4002);
			}
		}
		if(operation.equals(EntityOperation.ADD)){
			if (!channelutil.checkIfUserPermittedForAction(channelId,userId, "add_member")) {
				throw new SDPAPIException("api.channel.user.permission.error",4002);
	    	    }
			// Team channels reject members whose user type is "Requester".
			if("team".equals(channelutil.getChannelType(channelId)) && "Requester".equals(ServiceDeskUtil.getInstance().getUserType(memberId))){
				throw new SDPAPIException("channel.team.add.requester.error",4002);
   				}
   			// The member must match the channel's membership criteria before the duplicate check
   			// runs.
   			if(!channelutil.isUserAllowed(channelId, memberId)){
				throw new SDPAPIException("channel.criteria.match.error",4002);
			}
			if(channelutil.isActiveChannelUser(channelId,memberId)){
				throw new SDPAPIException("api.channel.user.alreadyexists",4002);
			}
			// A role left out on ADD defaults to the id of the "Member" role, written into the
			// bean so later processing stores it.
			if(roleId==null){
				JSONObject roleobj = new JSONObject();
				roleobj.put("id", channelutil.getChannelUserRoleId("Member"));
				currentBean.put("channel_role",roleobj);
			}
		}
		return super.validate( diff, currentBean, req);
	}
}
