/*
 * Supplies empty before and after hooks for connector events, reports that delete failures need no
 * notification, and has a helper that tells whether an update changed a connector.
 */
package com.calvodex.sdpod.v3api.listener;

import com.calvodex.sdpod.v3api.bean.ConnectorBean;
import com.calvodex.sdpod.v3api.utils.WorkflowUtil;

import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

public class ConnectorListener implements EntityListener {

	private static final ConcurrentHashMap<Long, List<JSONObject>> EXECUTIONS = new ConcurrentHashMap<>();

	public void beforeDBEvent(EntityEvent event) throws Exception
	{
		
	}
	
	@Override
	public void afterDBEvent(EntityEvent event) throws Exception
	{
		
	}
	
	public boolean isNotificationNeededForDeleteFailure(){
		
		return false;
	}
	
	/**
	 * Returns false for any event that is not an UPDATE; for an update it returns true when
	 * WorkflowUtil finds the old and new connectors not similar under the module of the old
	 * connector's workflow.
	 */
	private boolean isUpdated(EntityEvent event) throws Exception{
		if(!event.getType().equals(EventType.UPDATE)) {
			return false;
		}
		ConnectorBean oldConn = (ConnectorBean) event.old_ro_beanobj;
		ConnectorBean newConn = (ConnectorBean) event.new_beanobj;
		return !WorkflowUtil.areConnectorsSimilar(oldConn, newConn, WorkflowUtil.getModule(oldConn.getWorkflow()));
	}
}
