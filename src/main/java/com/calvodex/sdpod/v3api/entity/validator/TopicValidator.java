/*
 * Blocks an update that names the topic itself as its parent, then hands off to the shared
 * validation and preprocessing.
 */
package com.calvodex.sdpod.v3api.entity.validator;

import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;

import org.json.JSONObject;

public class TopicValidator extends DefaultEntityValidator {
    public TopicValidator(Entity entity) {
	super(entity);
    }
    
     @Override
     public void validateAndPreProcess(EntityBeanObject oldBean, EntityBeanObject newBean) throws Exception {
         APIRequest apiRequest = APIContext.getAPIRequest();
        if (EntityOperation.UPDATE == apiRequest.operation) {
            // A topic cannot be its own parent
            JSONObject parentTopic = newBean.optJSONObject("parent");
            // optLong yields 0 when the parent has no usable id, so such a parent passes unless
            // the topic id is 0. The 4001 error names no field.
            if (parentTopic!= null && parentTopic.optLong("id") == apiRequest.entityId.longValue()) {
                throw new SDPAPIException(4001);
            }
        }
        super.validateAndPreProcess(oldBean, newBean);
    }
}
