/*
 * Prepares and follows up adds, updates and deletes of notes on requests. beforeDBEvent first
 * checks whether an update touches only minor fields and, if so, tells the workflow transient
 * object to skip business rules and custom triggers. It then forces requester notes public,
 * records the parent work order id and input note in the notes transient object, and stamps the
 * system user before calling NotesListener. afterDBEvent runs NotesListener's after step, then
 * calls RequestNotesAPIUtil for addition, update or delete follow-up, technician notification and
 * note state cleanup. The notes transient object carries the input note from the before step to
 * the after step.
 */
package com.calvodex.sdpod.v3api.listener;

import com.adventnet.servicedesk.common.StringUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.bean.NotesBean;
import com.calvodex.sdpod.v3api.bean.WorkOrder;
import com.calvodex.sdpod.v3api.utils.NotesAPIUtil;
import com.calvodex.sdpod.v3api.utils.NotesTransientObject;
import com.calvodex.sdpod.v3api.utils.workorder.RequestNotesAPIUtil;
import com.calvodex.sdpod.v3api.workflow.WorkFlowTransientObject;
import com.calvodex.sdpod.v3api.workflow.config.WorkFlowConfig;
import com.calvodex.sdpod.v3api.workflow.util.WorkFlowRuleUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

public class RequestNotesListener  extends NotesListener implements EntityListener {

	@Override
	public void beforeDBEvent(EntityEvent event) throws Exception {
		EventType eventType = event.getType();
		//Skip business rules and custom triggers when an update changes no significant field
		if (EventType.UPDATE.equals(eventType) && event.differingValues != null && !event.differingValues.isEmpty()) {
			// Skipping starts true; a field outside the list, a changed description, or
			// notify_technician going from null to true clears it. Example: a diff of only
			// last_updated_time, and a description equal after cleanup, keeps it true.
			boolean skipWorkflows = true;
			ArrayList<String> fieldsToCheckForDiff = new ArrayList<>(Arrays.asList("last_updated_by", "last_updated_time", "description", "notify_technician", "mark_first_response", "add_to_linked_requests"));
			HashMap<String, FieldDiff> fieldDiffHashMap = (HashMap<String, FieldDiff>) event.differingValues;
			for (String field : fieldDiffHashMap.keySet()) {
				FieldDiff fieldDiff = fieldDiffHashMap.get(field);
				Object newValue = fieldDiff.getNewValue();
				Object oldValue = fieldDiff.getOldValue();

				if (!fieldsToCheckForDiff.contains(field)) {
					skipWorkflows = false;
					break;
				}

				// Only the old description is cleaned before comparing, so an old value that
				// differs from the new one only by what getCleanHTML removes counts as unchanged.
				if ("description".equals(field)) {
					oldValue = StringUtil.getInstance().getCleanHTML((String) oldValue);
					if (oldValue.equals(newValue)) {
						continue;
					}
				} else if ("notify_technician".equals(field) && oldValue == null &&
						"true".equals(newValue.toString())) {
				} else {
					// The other listed fields, and notify_technician in any other transition,
					// never stop the skip.
					continue;
				}
				// Reached only for a changed description or notify_technician going from null to
				// true.
				skipWorkflows =false;
				break;
			}

			if (skipWorkflows) {
				// With no workflow transient object on the request, the skip is not recorded and
				// workflows run as usual.
				WorkFlowTransientObject workFlowTransientObject = WorkFlowRuleUtil.getWorkFlowTransientObjFromAPIRequest(event.request);
				if (workFlowTransientObject != null) {
					workFlowTransientObject.addToSkipWorkFlowList(WorkFlowConfig.WorkFlowType.BUSINESS_RULES);
					workFlowTransientObject.addToSkipWorkFlowList(WorkFlowConfig.WorkFlowType.CUSTOM_TRIGGER);
				}
			}
		}
		NotesBean inputBeanObject = (NotesBean)event.new_beanobj;

		NotesTransientObject transObj = NotesAPIUtil.getNotesTransientObjFromEntityEvent(event);
		transObj.setEntityMessages(event.getEntityMessages());

		if(eventType.equals(EventType.ADD)){
			// A system user never counts as a requester; anyone else who is not a technician in
			// the API context does, and their note is stored public whatever the input said.
			Boolean isRequester = ServiceDeskUtil.getInstance().isSystemUserInAPI() ? false : !ServiceDeskUtil.getInstance().isTechnicianInAPIContext();
			if(isRequester){
				inputBeanObject.setIsPublic(true);
			}

			// The description is stored as the input note only when add_to_linked_requests is
			// present and true; afterDBEvent reads it back.
			if(transObj != null && inputBeanObject.has("add_to_linked_requests") && inputBeanObject.getAddToLinkedRequests()) {
				transObj.setInputNote(inputBeanObject.getDescription());
			}
		}

		if(eventType.equals(EventType.ADD) || eventType.equals(EventType.UPDATE)){
			// The navigation parent is the work order the note belongs to, stored as the module id
			// for the later steps.
			Long woId = event.getNavigationInfo().getParentId();
			transObj.setModuleId(woId);
		}

		Boolean isSystemUserInAPI = ServiceDeskUtil.getInstance().isSystemUserInAPI();

		// For system-user calls the system user id overrides added_by on add or last_updated_by on
		// update.
		if(isSystemUserInAPI) {
			Long systemUser = ServiceDeskUtil.getInstance().getSystemUser();
			if(eventType.equals(EventType.ADD)){
				inputBeanObject.setAddedBy(systemUser);
			}else if(eventType.equals(EventType.UPDATE)){
				inputBeanObject.setLastUpdatedBy(systemUser);
			}
		}

		// NotesListener's step runs last, so it sees the bean and transient object as adjusted
		// above.
		super.beforeDBEvent(event);
	}

	@Override
	public void afterDBEvent(EntityEvent event) throws Exception {
		EventType eventType = event.getType();

		NotesBean beanObject = (NotesBean)event.new_beanobj;
		// A delete has no new bean to use, so the old read-only bean supplies the note and its
		// request.
		if (eventType.equals(EventType.DELETE)) {
			beanObject = (NotesBean)event.old_ro_beanobj;
		}

		WorkOrder requestObj = (WorkOrder)beanObject.getParentObject("request");

		//Fall back to the request entity bean when no parent object is set
		if (requestObj == null) {
			requestObj = (WorkOrder)beanObject.getEntityBeanObject("request");
		}

		// The parent's after step runs before any request-specific follow-up.
		super.afterDBEvent(event);
		if(eventType.equals(EventType.ADD) || eventType.equals(EventType.UPDATE))
		{
			Boolean isTechnician = ServiceDeskUtil.getInstance().isTechnicianInAPIContext();
			if(eventType.equals(EventType.ADD))
			{
				NotesTransientObject noteTransientObj = NotesAPIUtil.getNotesTransientObjFromEntityEvent(event);
				//Keep the input note only when the note is to be added to linked requests
				if (noteTransientObj != null) {
					// When the note is not for linked requests any input note is cleared; when it
					// is, the input note is reset to the note's saved description.
					if(noteTransientObj.getInputNote() != null && !beanObject.getAddToLinkedRequests()) {
						noteTransientObj.setInputNote(null);
					}else if (beanObject.getAddToLinkedRequests()){
						noteTransientObj.setInputNote(beanObject.getDescription());
					}
				}
				RequestNotesAPIUtil.getInstance().postInvokeNotesAddition(requestObj,beanObject,isTechnician, noteTransientObj);
			}
			else if(eventType.equals(EventType.UPDATE))
			{
				RequestNotesAPIUtil.getInstance().postInvokeNotesUpdate(requestObj, beanObject, (NotesBean)event.old_ro_beanobj);
			}
			// Applies to both adds and updates whenever notify_technician is true on the saved
			// note.
			if(beanObject.getNotifyTechnician())
			{
				RequestNotesAPIUtil.getInstance().notifyTechnicianForNotes(requestObj,beanObject);
			}
			//remove note state entries in case of both EventType.ADD and EventType.UPDATE
			RequestNotesAPIUtil.getInstance().removeNoteStateEntries(beanObject);
		}
		else if(eventType.equals(EventType.DELETE))
		{
			// Delete follow-up needs only the request id and the removed note.
			RequestNotesAPIUtil.getInstance().postInvokeNotesDelete(requestObj.getId(), beanObject );
		}
	}

	public boolean isNotificationNeededForDeleteFailure() {
		return false;
	}

}
