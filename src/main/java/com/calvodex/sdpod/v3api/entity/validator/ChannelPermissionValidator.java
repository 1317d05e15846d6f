/*
 * Checks adds of channel permission records before handing over to the default validation.
 */
package com.calvodex.sdpod.v3api.entity.validator;

import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.servicedesk.utils.ChannelUtil;

import java.util.Map;

public class ChannelPermissionValidator extends DefaultEntityValidator 
{
	public ChannelPermissionValidator(Entity entity)
	{
		super(entity);
	}
	
	@Override
	public boolean validate(Map<String, FieldDiff> diff, EntityBeanObject currentBean, APIRequest req) throws Exception 
	{
		EntityOperation operation = req.operation;
		Long userId = req.userId;
		// The channel id is the parent id from the request's navigation path.
		Long channelId = req.navigationInfo.getParentId();
		if(operation.equals(EntityOperation.ADD)) 
		{
			// The edit_channel permission check applies only when the request already carries an
			// entity id; adds without one skip it.
			if(req.entityId!=null && !ChannelUtil.getInstance().checkIfUserPermittedForAction(channelId, userId, "edit_channel")){
				throw new SDPAPIException("api.channel.user.permission.error", 4002);
			}
			// is_admin_allowed must be true in the bean; false is rejected with 4002.
			if(!currentBean.getBoolean("is_admin_allowed")) {
				throw new SDPAPIException("api.channel.degrade.admin.permission", 4002);
			}
		}
		return super.validate(diff, currentBean, req);
	}

}
