/*
 * After a workflow rule action is saved or removed, this keeps the service template SLA
 * association in step for set_sla actions. On add, it reads the SLA id from the action JSON. If no
 * association exists and only one rule uses the SLA, it creates one; if an association exists, it
 * updates it with deleted set to false. On delete, it deletes the association once no rules use
 * the SLA. Every call runs as the current API user and passes isFromBR in a transient map.
 */
package com.calvodex.sdpod.v3api.listener;

import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.bean.WFActionBean;
import com.calvodex.servicedesk.utils.ServiceCatalogUtil;
import com.calvodex.servicedesk.utils.ServiceTemplateUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.HashMap;

import org.json.JSONObject;

public class RequestRuleActionListener extends WFActionListener {
	@Override
    public void afterDBProcess(EntityEvent event) throws Exception {
		// Base processing runs before the association work.
		super.afterDBProcess(event);
		
        EventType eventType = event.getType();
        HashMap transientObj = new HashMap();        
        if (eventType == EventType.ADD) {
            WFActionBean actionBean = (WFActionBean) event.new_beanobj;
            if (actionBean.getActionType().equals("set_sla")) {
                // getJSONObject and getLong throw if set_sla.sla.id is missing.
                Long slaId = actionBean.getJSONObject("set_sla").getJSONObject("sla").getLong("id");                           
                Long service_sla = ServiceTemplateUtil.getInstance().getServiceSlaId(null,slaId,true);
                transientObj.put("isFromBR", "true");
                // Creation needs exactly one associated rule and no existing association. An
                // existing association is re-enabled whatever the count.
                if(ServiceCatalogUtil.getInstance().getAssociatedRulesCount(slaId) == 1 && service_sla == null){
                    SDPAPIUtil.invokeAddAPI("service_template_sla_association", null, actionBean.getJSONObject("set_sla"), APIContext.getAPIRequest().userId, false, false, false, false, transientObj,false,true);
                }
                else if(service_sla!=null) {
                    SDPAPIUtil.invokeUpdateAPI("service_template_sla_association", service_sla, null, new JSONObject().put("deleted", false), APIContext.getAPIRequest().userId, false, false, false, false, transientObj,false,true);
                }
            }
        } else if(eventType==EventType.DELETE) {            
            WFActionBean actionBean = (WFActionBean) event.old_ro_beanobj;
            if (actionBean.getActionType().equals("set_sla")) {
                Long slaId = actionBean.getJSONObject("set_sla").getJSONObject("sla").getLong("id");
                transientObj.put("isFromBR", "true");
                // The association is deleted only when the rule count for this SLA is zero.
                if(ServiceCatalogUtil.getInstance().getAssociatedRulesCount(slaId) == 0){
                    SDPAPIUtil.invokeDeleteAPI("service_template_sla_association", ServiceTemplateUtil.getInstance().getServiceSlaId(null,slaId,false), null, APIContext.getAPIRequest().userId, false, false, false, transientObj);
                }
            }
        }
    }
}
