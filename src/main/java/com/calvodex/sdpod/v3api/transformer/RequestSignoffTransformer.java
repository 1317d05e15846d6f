/*
 * In list views, replaces a sign-off's "signature" reference with that signature's partial data
 * plus a content_url for its download. The download path is nested under the current request's
 * record. Every other field keeps the parent's rendering.
 */
package com.calvodex.sdpod.v3api.transformer;

import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import org.json.JSONObject;

public class RequestSignoffTransformer extends DefaultEntityTransformer {
	
	
	public RequestSignoffTransformer(Entity entity) {
		super(entity);
	}

	@Override
	public void putRefObjectForListView(EntityBeanObject entityJSON, Field currentField, Entity refEntity, Field fieldInRefEntity, Object value, ListInfo listInfo) throws Exception {
		super.putRefObjectForListView(entityJSON, currentField, refEntity, fieldInRefEntity, value, listInfo);
		// This applies only to the identifier of the "signature" reference with a non-null value.
		// The object the parent just put is then overwritten.
		if("signature".equals(currentField.getName()) && fieldInRefEntity.isIdentifier() && value != null)
		{
			
			Long signoffId = (Long)value;
			APIRequest apiRequest = APIContext.getAPIRequest();
			JSONObject signature = getRefEntityPartialData(currentField.getRefEntity(),signoffId);
			// The navigation chain runs from the request (the API request's entity and id) through
			// this record (its "id") via the signature field. constructPath turns it into the
			// download path, and "/api/v3" is prefixed.
			NavigationInfo requestNav = new NavigationInfo(apiRequest.entity,apiRequest.entityId, null, null);
			NavigationInfo parentNav = new NavigationInfo(currentField.getEntity(), entityJSON.getLong("id"),currentField, requestNav);
			String contentUrl = "/api/v3"+SDPAPIUtil.constructPath(parentNav, currentField.getEntity(), signoffId, "download", "", true);
			signature.put("content_url", contentUrl);					
			entityJSON.put(currentField.getName(), signature);					
		}
	}
	
	

}
