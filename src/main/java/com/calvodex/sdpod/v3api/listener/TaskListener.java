/*
 * Reacts to task changes around the database write. Before an update that changes
 * scheduled_start_time or email_before, it re-adds the task reminder. After an add or update, it
 * completes the parent request, and on add it also adds a reminder and dependency mapping. After a
 * status change or close of a completed, non-general task with auto close off, it starts a system
 * "trigger" update of the dependent tasks. It then collects notification types and sends them.
 * After a delete, it reorders sibling task indexes. Last, it fires the task custom trigger under
 * the resolved operation name.
 */
package com.calvodex.sdpod.v3api.listener;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.tasks.TaskNotifyUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.jobscheduler.JobExecutorEnum;
import com.calvodex.jobscheduler.JobInput;
import com.calvodex.jobscheduler.JobInputObjectStore;
import com.calvodex.jobscheduler.JobQueue;
import com.calvodex.jobscheduler.JobScheduler;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.TaskBean;
import com.calvodex.sdpod.v3api.handler.APIHandler;
import com.calvodex.sdpod.v3api.util.CustomTriggerUtil;
import com.calvodex.sdpod.v3api.utils.EntityOrganizeUtil;
import com.calvodex.sdpod.v3api.utils.TaskDependencyUtil;
import com.calvodex.sdpod.v3api.utils.TaskUtil;
import com.calvodex.sdpod.v3api.utils.project.AutoCalculationUtil;
import com.calvodex.sdpod.v3api.utils.project.NotificationUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;

import org.json.JSONObject;

public class TaskListener implements EntityListener {
	
	//collects the notification types for the task change (including escalation) and triggers them
	private void triggerTaskNotifications(EntityEvent event) throws Exception {
		
		// When escalation applies, the list starts as the escalation types and change types are
		// appended to it. A non-empty escalation list marks the task escalated once notifications
		// are handed off.
		ArrayList<String> notTypes = new ArrayList<>();
		Boolean isTaskEscalating = false;
		
		if(TaskUtil.getInstance().canTriggerTaskEscalation(event.new_beanobj)){
        	notTypes = TaskNotifyUtil.getInstance().getTaskEscalationNotifyTypes();
        	if(notTypes.size() > 0){
        		isTaskEscalating = true;
        	}
        }
		
        // A non-null diff means an edit; otherwise the task is treated as new and only owner or
        // group assignment is notified.
        if(event.differingValues != null){
			FieldDiff owner = event.differingValues.get("owner");
			FieldDiff status = event.differingValues.get("status");
			FieldDiff scheduledStart = event.differingValues.get("scheduled_start_time");
			FieldDiff scheduledEnd = event.differingValues.get("scheduled_end_time");
			FieldDiff groupid = event.differingValues.get("group");
				
			if(owner != null) {
				if(owner.getNewValue() != null) {
					notTypes.add("Task_Assign");
				}
			}
			
			if (groupid != null) {
				// Group assignment is notified only when the task has no owner; an unset owner
				// appears as JSONObject.NULL.
				if (groupid.getNewValue() != null && JSONObject.NULL.equals(event.new_beanobj.get("owner"))) {
					notTypes.add("Task_GroupAssign");
				}
			}
			
			// A change from no owner to an owner gives only Task_Assign. A change from one owner
			// to another also adds Notify_Task_Reassign.
			if(owner != null) {
				if(owner.getOldValue() != null) {
					notTypes.add("Notify_Task_Reassign");
				}
			}
			
			// Either schedule bound changing counts as a reschedule; the associated-entity notice
			// is left out for general-module tasks.
			if(scheduledStart != null || scheduledEnd != null) {
				if(!"general".equals(event.new_beanobj.opt("module"))) {
					notTypes.add("NotifyAssocEntity_TaskRescheduled");
				}
				notTypes.add("Notify_Task_Rescheduled");
			}
			
			// Any status that HdServiceDeskUtil does not report as pending counts as closing. It
			// notifies the associated entity, prompts dependent tasks, and adds an
			// all-tasks-closed notice when every task of the entity is complete.
			if (status != null && !HdServiceDeskUtil.getInstance().getIsPending((Long) status.getNewValue()) && !"general".equals(event.new_beanobj.get("associated_entity"))) {
				notTypes.add("NotifyAssocEntity_Task_Close");
				TaskUtil.getInstance().notifyDependentTaskToStart(event.new_beanobj);
				if (TaskUtil.getInstance().checkAsscoEntityAllTaskCompletion(event.new_beanobj)) {
					notTypes.add("NotifyAssocEntity_AllTask_Close");
				}
			}
		}
        else {
        	if(!JSONObject.NULL.equals(event.new_beanobj.get("owner"))) {
        		notTypes.add("Task_Assign");
        	}
        	if (event.new_beanobj.opt("group") != null && JSONObject.NULL.equals(event.new_beanobj.opt("owner"))) {
				notTypes.add("Task_GroupAssign");
			}
        }
        
        if(notTypes.size() > 0) {
			triggerJobExecutor(event, notTypes);
        }
        
        //Marks the task as escalated
        if(isTaskEscalating){
        	TaskUtil.getInstance().markTaskAsEscalated(event.new_beanobj);
        }
	}

	@Override
	public void afterDBEvent(EntityEvent event) throws Exception {
	
		String convOpName = event.request.convenienceOperationName;
		// The operation name passed to the custom trigger: "Triggered" for a trigger call, else
		// "Edit", replaced below by "Add" on add and "Delete" on delete.
		String operationName = "trigger".equals(convOpName) ? "Triggered" : "Edit";

		if (event.getType() != EventType.DELETE) {
			JSONObject newBeanobj = event.new_beanobj;
			TaskBean newTaskBean = (TaskBean) newBeanobj;
			TaskUtil taskUtil = TaskUtil.getInstance();
			taskUtil.completeParentRequest(newBeanobj);
			EventType operation = event.getType();
			if(operation.equals(EventType.ADD)) {
				taskUtil.addTaskReminder(newBeanobj);
				operationName ="Add";
				TaskDependencyUtil.getInstance().addTaskToMapForDependency(event);
			}
			
			
			// Runs on an update that changes status, or on any non-delete event whose convenience
			// operation is "close".
			if((operation.equals(EventType.UPDATE) && event.differingValues.containsKey("status")) || (convOpName != null && convOpName.equals("close"))) {
				
				String module = newTaskBean.getAssociatedEntityName();
				if(!"general".equals(module)) {
					if(newTaskBean.isCompleted() && !AutoCalculationUtil.isAutoClose()) {
						Long taskID = newTaskBean.getTaskID();
						DataObject dataObject = TaskNotifyUtil.getInstance().getNotifyDependsDO(module, event.request.navigationInfo.getParentId());
						ArrayList<Long> dependentTaskIDs = TaskUtil.getInstance().getDependentsToNotify(dataObject, taskID, operation);
						
						// The dependent ids are copied into an array because InputData takes
						// Long[].
						Long[] taskIDs = new Long[dependentTaskIDs.size()];
						int index = 0;
						for(Long id: dependentTaskIDs) {
							taskIDs[index++] = id;
						}
						
						InputData inputData = new InputData(null, event.getEntity(), taskIDs);
						// The dependents are updated through a nested API call made as the system
						// user, with authorization skipped and the name "trigger". This sends
						// their own afterDBEvent down the "Triggered" path, and the fromClient
						// flag lets their custom trigger fire.
						APIRequest apiRequest1 = APIRequest.getInstance(inputData, event.request.navigationInfo, true, EntityOperation.UPDATE);
						APIHandler entityHandler = event.getEntity().getHandlerInstance();
						apiRequest1.requestPolicy.fromClient = true;
						apiRequest1.convenienceOperationName = "trigger";
						apiRequest1.requestPolicy.skipAuthorization = true;
						apiRequest1.userId = ServiceDeskUtil.getInstance().getSystemUser();
						entityHandler.handleAPICall(apiRequest1);
						apiRequest1.er.getResultJSON(EntityOperation.UPDATE);
					}
				}
			}
			triggerTaskNotifications(event);
		}
		if(event.getType()==EventType.DELETE){
			// Details exist only when the task has a parent entity. Element 0 is the association
			// table and element 1 its parent-id column, used to pick the sibling tasks whose
			// indexes follow the deleted one.
			String[] assoTableDetails = event.getNavigationInfo() != null ? TaskUtil.getInstance().getAssoEntityDetailsForIndexing(event.getNavigationInfo().getParentEntity().getName()) : null;
			if(assoTableDetails != null){
				Criteria baseCrit = new Criteria(Column.getColumn(assoTableDetails[0], assoTableDetails[1]), event.getNavigationInfo().getParentId(), 0);
				if("release".equals(event.getNavigationInfo().getParentEntity().getName())){
					// Release tasks are indexed per stage, so siblings are narrowed to the deleted
					// task's stage.
					baseCrit = baseCrit.and(new Criteria(Column.getColumn("ReleaseToTasks", "STAGEID"), event.old_ro_beanobj.getEntityBeanObject("stage").getId(), 0));
				}
				// Entities named with the cm_ prefix link tasks through TASKID_C_REF instead of
				// TASKID.
				Join join = new Join("TaskDetails", assoTableDetails[0], new String[]{"TASKID"}, new String[]{event.getEntity().getName().startsWith("cm_") ? "TASKID_C_REF" : "TASKID"}, 2);
				EntityOrganizeUtil.getInstance().handleIndexForEntityDelete(baseCrit, new ArrayList<>(Arrays.asList(join)), "task", event.old_ro_beanobj.getLong("index"));
			}
			operationName = "Delete";
		}
		
		// A sub-request counts as from the client if its parent or grandparent is; no higher
		// levels are checked.
		boolean fromClient = event.request.requestPolicy.fromClient;
		if(!fromClient && event.request.isSubRequest()) {
			APIRequest parentRequest = ((APIRequest.SubApiRequest)event.request).getParentRequest();
			fromClient = parentRequest.requestPolicy.fromClient;
			if(!fromClient && parentRequest.isSubRequest()) {
				fromClient = ((APIRequest.SubApiRequest)parentRequest).getParentRequest().requestPolicy.fromClient;
			}
		}
		
		// The custom trigger is skipped when the current request has stored an
		// addedWarningMessage.
		if(fromClient && APIContext.getAPIRequest().getTransientValue("addedWarningMessage") == null) {
			CustomTriggerUtil.getInstance().invokeCustomTrigger("task", operationName, event.old_ro_beanobj, event.new_beanobj, event.differingValues, null, null);
		}
	}
	
	public void beforeDBEvent(EntityEvent event) throws Exception {
		
		EventType operation = event.getType();
		EntityBeanObject newBeanObject = event.new_beanobj; 
		Map diff = event.differingValues;

		// Only updates touching the start time or the email lead time re-add the reminder.
		if(operation.equals(EventType.UPDATE) && (diff.containsKey("scheduled_start_time") || diff.containsKey("email_before"))) {
			TaskUtil.getInstance().addTaskReminder(newBeanObject);
		}
		
	}
	
	private void triggerJobExecutor(EntityEvent event, ArrayList<String> notTypes) {
		try {
			// With the scheduler running, the event and type list go into a one-time job;
			// otherwise notifications are sent on this thread. Any exception is printed and
			// swallowed, so a notification failure does not fail the task operation.
			if (JobScheduler.isJobSchedulerRunning()) {
				JSONObject jsonObject = new JSONObject();
				jsonObject.put("ENTITY_NAME", "Task");
				jsonObject.put("NOTIFY_FROM", "TaskAPI");
				
				JobInputObjectStore jobInputObjectStore = new JobInputObjectStore();
				jobInputObjectStore.addObject("event", event);
				jobInputObjectStore.addObject("notTypes", notTypes);
				
				JobInput jobInput = new JobInput(jsonObject);
				JobQueue.addOneTimeJobToQueue(jobInput, jobInputObjectStore, JobExecutorEnum.TASK_NOTIFICATION_JOB);
			} else {
				NotificationUtil.getInstance().sendNotification(event.new_beanobj,event.old_ro_beanobj,notTypes);
			}
		} catch(Exception e){       
            e.printStackTrace();
        }
	}
}
