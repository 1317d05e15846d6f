/*
 * After a task template event, resets the cached default problem template when the task template
 * belongs to that default template.
 */
package com.calvodex.sdpod.v3api.listener;

import com.adventnet.servicedesk.util.CacheUtil;
import com.calvodex.sdpod.v3api.bean.TaskTemplateBean;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.servicedesk.v3api.utils.TemplateUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

public class ProblemTaskTemplateListener implements EntityListener
{
	private static Logger logger = Logger.getLogger(ProblemTaskTemplateListener.class.getName());
	
	@Override
	public void afterDBEvent(EntityEvent event) throws Exception
	{
		logger.log(Level.FINE, "Inside ProblemTaskTemplateListener afterDBEvent");
		TaskTemplateBean taskTemplateBean;
		//reset default template id in cache
		taskTemplateBean = (event.getType().equals(EventType.ADD)?(TaskTemplateBean)event.new_beanobj:(TaskTemplateBean) event.old_ro_beanobj);
		Long templateId = taskTemplateBean.getReferEntityID("problem_template");
		if (templateId.equals(TemplateUtil.getDefaultTemplateId(Entity.getByName("problem_template"), "problem"))) {
			CacheUtil.addToCache("DEFAULT_TEMPLATE", "problem", null, TemplateUtil.TEMPLATE_TABLE_LIST);
		}
	}
}
