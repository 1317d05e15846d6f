/*
 * Sets a task closure field's display name to the value TaskUtil returns for the bean's
 * "field_name"; the base transform is not called.
 */
package com.calvodex.sdpod.v3api.transformer;

import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.EntityTransformer;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.utils.TaskUtil;

import java.util.Map;

public class TaskClosureFieldTransformer extends EntityTransformer {
	public TaskClosureFieldTransformer(Entity entity) {
		super(entity);
	}

	@Override
	public void transformEntityJSON(EntityBeanObject entityJSON, ListInfo listInfo, Map additionalInfo, NavigationInfo navInfo) throws Exception {
		String fieldName = entityJSON.getString("field_name");
		String displayName = TaskUtil.getInstance().getTaskFieldDispName(fieldName, true);
		// A null lookup leaves whatever display_name the bean already holds untouched.
		if(displayName != null) {
			entityJSON.put(entity.getFieldByName("display_name"), displayName);
		}
    }
}
