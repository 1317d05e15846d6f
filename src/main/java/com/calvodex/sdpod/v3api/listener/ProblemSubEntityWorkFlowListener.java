/*
 * Runs problem custom-trigger workflows after a problem's sub-entity is changed by a top-level
 * request. Before the write it loads the parent problem through its handler and keeps it as the
 * transient oldProblemBean. After the write it reloads the parent and passes both snapshots to
 * ProblemWorkFlowRuleUtil as an update. Both hooks skip sub-requests and requests without a parent
 * entity.
 */
package com.calvodex.sdpod.v3api.listener;

import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.handlerimpl.PreDefaultEntityHandler;
import com.calvodex.sdpod.v3api.workflow.config.WorkFlowConfig;
import com.calvodex.sdpod.v3api.workflow.util.ProblemWorkFlowRuleUtil;

import java.util.logging.Logger;

public class ProblemSubEntityWorkFlowListener implements EntityListener {

	private static Logger logger = Logger.getLogger(ProblemSubEntityWorkFlowListener.class.getName());
	
	@Override
	public void beforeDBEvent(EntityEvent event) throws Exception 
	{
		if(!event.request.isSubRequest() && event.request.navigationInfo.getParentEntity()!=null )
		{
			EntityBeanObject oldProblemBean = ((PreDefaultEntityHandler)event.request.navigationInfo.getParentEntity().getHandlerInstance()).get(event.request.navigationInfo.getParentId());
			event.request.setTransientValue("oldProblemBean", oldProblemBean);
		}
	}

	@Override
	public void afterDBEvent(EntityEvent event) throws Exception 
	{
		if(!event.request.isSubRequest() && event.request.navigationInfo.getParentEntity()!=null )
		{
			EntityBeanObject newProblemBean = ((PreDefaultEntityHandler)event.request.navigationInfo.getParentEntity().getHandlerInstance()).get(event.request.navigationInfo.getParentId());
			EntityBeanObject oldProblemBean = (EntityBeanObject) event.request.getTransientValue("oldProblemBean");
			ProblemWorkFlowRuleUtil workflowRuleUtil = ProblemWorkFlowRuleUtil.getInstance();
			EntityOperation oldEntityOperation = event.request.operation;
			try {
				// The request operation is set to UPDATE while the workflow runs, so the workflow
				// treats the parent change as an update. The finally block restores the operation
				// even if the workflow throws.
				event.request.operation = EntityOperation.UPDATE;
				workflowRuleUtil.invokeWorkFlow(WorkFlowConfig.WorkFlowType.CUSTOM_TRIGGER, WorkFlowConfig.WorkFlowInvocationType.POST_DB, newProblemBean, oldProblemBean, EntityOperation.UPDATE, null);
			}
			finally {
				event.request.operation = oldEntityOperation;
			}
		}
	}

}
