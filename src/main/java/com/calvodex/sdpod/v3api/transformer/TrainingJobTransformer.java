/*
 * Removes duration, duration type, the from and to dates, and rows from a training job response
 * when the bean holds no value for them, so the output omits unset fields rather than showing them
 * empty.
 */
package com.calvodex.sdpod.v3api.transformer;

import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.TrainingJob;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.EntityTransformer;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;

import java.util.Map;

public class TrainingJobTransformer extends EntityTransformer {

	public TrainingJobTransformer(Entity entity) {
		super(entity);
	}
	
	@Override
	public void transformEntityJSON(EntityBeanObject entityJson, ListInfo listInfo, Map additionalInfo, NavigationInfo navInfo) throws Exception {
		super.transformEntityJSON(entityJson, listInfo, additionalInfo, navInfo);
		TrainingJob meta = (TrainingJob) entityJson;
		if(meta.getDuration() == null) {
			meta.remove("duration");
		}
		// A duration type made only of whitespace counts as unset too.
		if(meta.getDurationType() == null || meta.getDurationType().trim().isEmpty()) {
			meta.remove("duration_type");
		}
		if(meta.getFromDate() == null) {
			meta.remove("from_date");
		}
		if(meta.getToDate() == null) {
			meta.remove("to_date");
		}
		if(meta.getRows() == null) {
			meta.remove("rows");
		}
		
	}
}
