/*
 * Strips null entries from escalation_users and escalation_roles before array output. A list left
 * empty is written directly as an empty JSON array; other fields and non-empty lists go through
 * the inherited putInJSONArray.
 */
package com.calvodex.sdpod.v3api.transformer;

import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.EntityTransformer;

import java.util.ArrayList;

import org.json.JSONArray;

public class GroupEscalationEntityTransformer extends EntityTransformer {

	public GroupEscalationEntityTransformer(Entity entity) {
		super(entity);
	}
	
	@Override
	public void putInJSONArray(EntityBeanObject entityJSON,Field field, Object value ,ListInfo listInfo) throws Exception {
		if(field.getName().equals("escalation_users") || field.getName().equals("escalation_roles"))
		{
			ArrayList temp = (ArrayList) value;
			// remove(null) drops one occurrence per call, hence the loop. The list passed in is
			// changed in place.
			while(temp.contains(null))
			{
				temp.remove(null);
			}
			if(temp.isEmpty()) {
				entityJSON.put(field, new JSONArray());
				return;
			}
		}
		super.putInJSONArray(entityJSON, field, value, listInfo);
	}

}
