package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;

import org.json.JSONArray;

public class ResolutionTemplateHandler extends CachedEntityHandler {
    public ResolutionTemplateHandler(Entity entity) {
        super(entity);
    }

    @Override
    public boolean isAuthorized(AuthInfo info, JSONArray definedRoles, EntityBeanObject eob, APIRequest apiRequest) throws Exception {
        boolean isAuthorized = super.isAuthorized(info, definedRoles, eob, apiRequest);
        // A ModifyResolution user can reach an inactive template only with CommonRequestConfig,
        // and the base check must pass as well. Other users get the base result alone.
        if (ServiceDeskUtil.getInstance().isUserContainsRole("ModifyResolution")) {
            boolean isInActiveTemplateCRU = (ServiceDeskUtil.getInstance().isUserContainsRole("CommonRequestConfig") || !eob.getBoolean("inactive"));
            return isInActiveTemplateCRU && isAuthorized;
        }
        return isAuthorized;
    }

}
