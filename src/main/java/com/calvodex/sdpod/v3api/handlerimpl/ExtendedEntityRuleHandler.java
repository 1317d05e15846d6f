/*
 * Before normal WFRuleHandler processing, the work-order transient object taken from the request
 * is given setLoadUdfFor("service"). This must happen before super.handleAPICall, which then runs
 * with that setting in place.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.utils.workorder.WorkOrderAPIUtil;
import com.calvodex.servicedesk.workorder.util.WorkOrderTransientObject;

public class ExtendedEntityRuleHandler extends WFRuleHandler {

    public ExtendedEntityRuleHandler(Entity entity) {
        super(entity);
    }
    @Override
    public void handleAPICall(APIRequest request) throws Exception {
        WorkOrderTransientObject woTransObj = WorkOrderAPIUtil.getInstance().getWOTransientObjFromAPIRequest(request);
        woTransObj.setLoadUdfFor("service");
        super.handleAPICall(request);
    }
    
}
