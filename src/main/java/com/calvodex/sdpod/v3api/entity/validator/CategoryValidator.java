/*
 * Validates a category's change_manager before the parent checks. While the change module is
 * disabled, an update that does not touch change_manager clears any stored value, and any non-null
 * manager with an id that remains is rejected. With the module enabled, the manager must hold the
 * SDChangeManager role.
 */
package com.calvodex.sdpod.v3api.entity.validator;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;

import java.util.Map;

import org.json.JSONObject;

public class CategoryValidator extends DefaultEntityValidator {

    public CategoryValidator(Entity entity) {
        super(entity);
    }

    @Override
    public boolean validate(Map<String, FieldDiff> diff,
                            EntityBeanObject currentBean,
                            APIRequest apiRequest) throws Exception {

        boolean isChangeModuleEnabled = ServiceDeskUtil.getInstance().isModuleEnabled("ChangeModule");
        if(!isChangeModuleEnabled) {
            if(EntityOperation.UPDATE.equals(apiRequest.operation)) {
                // A null diff is treated like a diff without change_manager.
                if((diff == null || !diff.containsKey("change_manager")))
                {
                    if(currentBean.has("change_manager")) {// clear a stored change manager while the change module is off
                        currentBean.putOpt("change_manager", EntityBeanObject.NULL);
                    }
                }
            }
        }

        if(currentBean.has("change_manager") && !currentBean.get("change_manager").equals(JSONObject.NULL)) {
            JSONObject categoryManager = (JSONObject) currentBean.get("change_manager");

            if(categoryManager != null && categoryManager.has("id")) {
                // The id is read through toString, so numeric and string ids are both accepted:
                // "42" and 42 both give 42.
                Long catManager = Long.valueOf(categoryManager.get("id").toString());
                // Failure raises 4001 on change_manager whether the module is off or the user
                // lacks the role.
                if (!isChangeModuleEnabled || !ServiceDeskUtil.getInstance().isUserContainsRole("SDChangeManager", catManager)) {
                    throw new SDPAPIException("sdp.security.settings.api.invalid.json.value.errmsg","change_manager",4001,"change_manager");
                }
            }
        }

        return super.validate(diff, currentBean, apiRequest);
    }
}
