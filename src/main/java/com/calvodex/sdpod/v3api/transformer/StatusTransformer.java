/*
 * Sets a "prominent" flag of true on a status bean after the base transform, but only in
 * client-made list fetches and only when StatusUtil reports its ID as a default status.
 */
package com.calvodex.sdpod.v3api.transformer;

import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.StatusBean;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.EntityTransformer;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.servicedesk.setup.util.StatusUtil;

import java.util.Map;

public class StatusTransformer extends EntityTransformer {

	
	public StatusTransformer(Entity entity) {
		super(entity);
	}
	
	
	@Override
	public void transformEntityJSON(EntityBeanObject entityJSON, ListInfo listInfo, Map additionalInfo, NavigationInfo navInfo) throws Exception {
		super.transformEntityJSON(entityJSON, listInfo, additionalInfo, navInfo);
		StatusBean statusBean = (StatusBean) entityJSON;
		APIRequest apiReq = APIContext.getAPIRequest();
		// All four checks must pass: a request with no context, one not from a client, one with no
		// auth info, or one that is not a list fetch leaves the bean as the base transform built
		// it.
		if(apiReq != null && apiReq.requestPolicy.fromClient && apiReq.authInfo != null && apiReq.authInfo.isGetList ){
			if(StatusUtil.getInstance().isDefaultStatus(statusBean.getStatusID())) {
				statusBean.put("prominent", Boolean.TRUE);
			}
		}
	}
}
