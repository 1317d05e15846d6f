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

    /**
     * The check reads the template's inactive flag: a list is asked about a template as its defaults
     * make it, an add about the input with its defaults, an edit about the template as it will be, or
     * as stored when that one is inactive (an edit does not reach a template one may not read).
     */
    @Override
    protected EntityBeanObject getBeanForAuthorization(APIRequest apiRequest) throws Exception {
        EntityBeanObject bean = super.getBeanForAuthorization(apiRequest);
        EntityBeanObject stored = apiRequest.authInfo == null ? null : apiRequest.authInfo.oldBean;
        if (stored != null && (bean == stored || bean == null || stored.optBoolean("inactive"))) {
            return stored;
        }
        EntityBeanObject checked = bean == null ? EntityBeanObject.getNewBeanObject(entity) : bean.clone();
        checked.fillMissingFrom(stored);
        checked.fillDefaultValues();
        return checked;
    }

}
