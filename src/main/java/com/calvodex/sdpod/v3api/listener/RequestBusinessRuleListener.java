/*
 * Cleans up SLA links when a request business rule is deleted. It runs after WFRuleListener's own
 * after-processing and walks the deleted rule's actions. For each set_sla action whose SLA no
 * longer belongs to any rule, it deletes that SLA's service template association.
 */
package com.calvodex.sdpod.v3api.listener;

import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.bean.WFActionBean;
import com.calvodex.sdpod.v3api.bean.WFRuleBean;
import com.calvodex.servicedesk.utils.ServiceCatalogUtil;
import com.calvodex.servicedesk.utils.ServiceTemplateUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.HashMap;

import org.json.JSONArray;

public class RequestBusinessRuleListener extends WFRuleListener {
	
	public void afterDBProcess(EntityEvent event) throws Exception {
		super.afterDBProcess(event);
		EventType eventType = event.getType();
		if(eventType == EventType.DELETE){
			// The old read-only bean supplies the rule's actions as they stood before deletion.
			WFRuleBean ruleBean = (WFRuleBean)(Object)event.old_ro_beanobj;
			if(ruleBean.getActions()!=null){
				JSONArray actions = ruleBean.getActions();
				int actionsLen = actions.length();
				for(int i =0;i<actionsLen;i++){
					WFActionBean actionBean = (WFActionBean) actions.getJSONObject(i);
					if(actionBean.getActionType().equals("set_sla")){
						HashMap transientObj = new HashMap();
						// The isFromBR flag travels with the delete call to mark it as coming from
						// business rule cleanup.
						transientObj.put("isFromBR","true");
						Long slaid = (actionBean.getJSONObject("set_sla").getJSONObject("sla")).getLong("id");
						// A count of zero means no remaining rule refers to this SLA, so its
						// association goes; any nonzero count keeps it.
						if(ServiceCatalogUtil.getInstance().getAssociatedRulesCount(slaid) == 0){
							SDPAPIUtil.invokeDeleteAPI("service_template_sla_association", ServiceTemplateUtil.getInstance().getServiceSlaId(null,slaid,false),null, APIContext.getAPIRequest().userId,false,false,false,transientObj);
						}
					}
				}
			}
		}
	}
}
