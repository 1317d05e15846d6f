/*
 * Authorizes channel permission requests through the parent handler, but switches off the
 * parent-entity check when the request is a sub-request.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;

import org.json.JSONArray;

public class ChannelPermissionHandler extends DefaultEntityHandler {

    public ChannelPermissionHandler(Entity entity) {
        super(entity);
    }

    @Override
    public boolean isAuthorized(AuthInfo info,JSONArray definedRoles, EntityBeanObject eob, APIRequest apiRequest) throws Exception {
        // The flag is set on the shared AuthInfo object before the parent call.
        if (apiRequest.isSubRequest()) {
            info.checkParent = false;
        }
        return super.isAuthorized(info,definedRoles,eob, apiRequest);
    }
}
