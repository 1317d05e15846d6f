/*
 * Keeps a request's association flags on its work order in step when the request is linked to or
 * unlinked from a problem, project or change. It also emails change owner and requester for the
 * two change links. afterDBEvent resolves the request id and calls updateWorkOrder_MappedFields
 * with true for an add and false for a delete. For request_caused_by_change and
 * request_initiated_change it then calls triggerChangeAssociationNotifications. PR and PO
 * associations pass through without a flag update.
 */
package com.calvodex.sdpod.v3api.listener;

import com.adventnet.servicedesk.helpdesk.util.NotificationUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.servicedesk.changes.util.ChangeODAPIUtil;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONObject;

public class RequestAssociationListener implements EntityListener{
	
	public void beforeDBEvent(EntityEvent event) throws Exception {
	}

	@Override
	public void afterDBEvent(EntityEvent event) throws Exception {
		
		// Under a request the parent id is the request itself; under a change the parent is the
		// change, so the request id is read from the new bean's request object instead.
		Long requestID = event.request.navigationInfo.getParentId();
		
		if(event.request.navigationInfo.getParentEntity().getName().equals("change")) {
			requestID = event.new_beanobj.getEntityBeanObject("request").getId();
		}
		
		// Update events change no flag.
		if(event.getType() == EventType.ADD)
		{
			updateWorkOrder_MappedFields(event,requestID,true);
		}
		else if(event.getType() == EventType.DELETE)
		{
			updateWorkOrder_MappedFields(event,requestID,false);
		}
		// Send mail notifications for request-change associations
		if("request_caused_by_change".equals(event.getEntity().getName()) || "request_initiated_change".equals(event.getEntity().getName())) {
			triggerChangeAssociationNotifications(event);
		} 
		
	}
	
	/**
	 * Uses the ChangeIncidentAssociated template for adds and ChangeIncidentDetached for any other
	 * event type, and sends nothing when that template is disabled. Addresses go into a set, so
	 * one shared by the change owner and the requester is mailed once, then joined with commas.
	 */
	private void triggerChangeAssociationNotifications(EntityEvent event) throws Exception {
		EntityBeanObject eob = event.new_beanobj;
		Long changeId = eob.getEntityBeanObject("change").getId();
		
		Set<String> userSet = new HashSet<>();
		String notificationTemplate = EventType.ADD.equals(event.getType()) ? "ChangeIncidentAssociated" : "ChangeIncidentDetached" ;
		
		if(NotificationUtil.getInstance().isNotificationEnabled(notificationTemplate)) {
			JSONObject changeBean = ChangeODAPIUtil.getInstance().getParentChangeJSON(APIContext.getAPIRequest(),null, Boolean.TRUE);
			ChangeODAPIUtil.getInstance().getUserMail((EntityBeanObject) changeBean,"change_owner", userSet);
			ChangeODAPIUtil.getInstance().getUserMail((EntityBeanObject) eob.get("request"),"requester", userSet);
			ChangeODAPIUtil.getInstance().getContentAndNotify(notificationTemplate, eob, changeId, "request", String.join(",", userSet), null, null, "E-Mail");
		}
	}
	
	/**
	 * Maps the association entity to its work order column: problem to HASPROBLEM, project to
	 * HASPROJECT, initiated change to HASCHANGE, caused-by change to HASCAUSEDBYCHANGE.
	 * isAssociate says whether the link was added (true) or removed (false).
	 */
	private void updateWorkOrder_MappedFields(EntityEvent event,Long requestID,Boolean isAssociate) throws Exception
	{
		String columnName = "";
		String entityName = event.getEntity().getName();
		if("request_problem_association".equals(entityName)){
			columnName = "HASPROBLEM";
		}
		else if("request_project_association".equals(entityName)){
			columnName = "HASPROJECT";
		}
		else if("request_initiated_change".equals(entityName)){
			columnName = "HASCHANGE";
		}
		else if("request_caused_by_change".equals(entityName)){
			columnName = "HASCAUSEDBYCHANGE";
		}

		//PR and PO associations do not update the work order mapped fields
		if(!("request_pr_association".equals(entityName) || "request_po_association".equals(entityName))){
			WorkOrderUtil.getInstance().updateWorkOrder_MappedFields(columnName,isAssociate,requestID);
		}
	}

	public boolean isNotificationNeededForDeleteFailure() {
		return false;
	}
}
