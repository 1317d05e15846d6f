/*
 * Turns off executeOnFirstMatch on a request custom trigger that is being created or updated, when
 * the trigger listens for approval_approved, approval_rejected or reply_received. This runs after
 * WFRuleListener's own before-processing.
 */
package com.calvodex.sdpod.v3api.listener;

import com.calvodex.sdpod.v3api.bean.WFRuleBean;
import com.calvodex.sdpod.v3api.workflow.util.WorkFlowRuleUtil;

import java.util.ArrayList;
import java.util.logging.Logger;

public class RequestCustomTriggerListener extends WFRuleListener{

		private static Logger logger = Logger.getLogger(RequestCustomTriggerListener.class.getName());
		
				
		public void beforeDBProcess(EntityEvent event) throws Exception
		{
			super.beforeDBProcess(event);
			EventType eventType = event.getType();
			//On every create/update, check if the custom trigger rule has approval/reply events and set executeOnFirstMatch to false
			if(eventType==EventType.ADD || eventType==EventType.UPDATE)
			{
				WFRuleBean newBean = (WFRuleBean)(Object)event.new_beanobj;
				ArrayList<String> eventNames = WorkFlowRuleUtil.getEventNamesAsList(newBean.getEvents());

				// Names match ignoring case, and any one of the three is enough; other events
				// leave the setting as given.
				if(eventNames.stream().anyMatch(eventName -> "approval_approved".equalsIgnoreCase(eventName)) ||
				   eventNames.stream().anyMatch(eventName -> "reply_received".equalsIgnoreCase(eventName)) ||
				   eventNames.stream().anyMatch(eventName -> "approval_rejected".equalsIgnoreCase(eventName))){
					newBean.setExecuteOnFirstMatch(false);
				}
			}
		}
	}
