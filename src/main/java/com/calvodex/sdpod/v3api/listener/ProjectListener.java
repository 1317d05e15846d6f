/*
 * Reacts after project and milestone writes. It works out which notification types apply from
 * owner changes, deletion, status, schedule and projection diffs. The list goes to
 * triggerJobExecutor, which queues a project notification job when the job scheduler is running
 * and otherwise sends directly. It then passes the hasChildren and parentHistoryId transient
 * values to ProjectUtil, copies task dependencies for projects created from a template, and fires
 * custom triggers for client adds and updates. The taskMap, hasChildren and parentHistoryId values
 * must be set on the request earlier.
 */
package com.calvodex.sdpod.v3api.listener;

import com.calvodex.jobscheduler.JobExecutorEnum;
import com.calvodex.jobscheduler.JobInput;
import com.calvodex.jobscheduler.JobInputObjectStore;
import com.calvodex.jobscheduler.JobQueue;
import com.calvodex.jobscheduler.JobScheduler;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.util.CustomTriggerUtil;
import com.calvodex.sdpod.v3api.utils.TaskDependencyUtil;
import com.calvodex.sdpod.v3api.utils.project.NotificationUtil;
import com.calvodex.sdpod.v3api.utils.project.ProjectUtil;
import com.calvodex.servicedesk.project.config.ProjectConfigUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class ProjectListener implements EntityListener{

	private void triggerProjectNotifications(EntityEvent event)
			throws Exception {
		ArrayList<String> notTypes = new ArrayList<String>();
		// A deleted project sends a notification only when it has an initiated_by value. Owner
		// changes are not checked for deletes.
		if (event.getType() == EventType.DELETE) {
			if (event.old_ro_beanobj.has("initiated_by")) {
				notTypes.add("Notify_Change_on_project_deletion");
			}
		} else {
			EntityBeanObject newBean = event.new_beanobj;
			EntityBeanObject prevOwner = null;
			Long prevOwnerID = null;
			// org.json's NULL.equals is also true for a Java null, so a missing old bean, as on an
			// add, leaves prevOwnerID null. A null owner does the same.
			if (!JSONObject.NULL.equals(event.old_ro_beanobj)) {
				prevOwner = event.old_ro_beanobj
						.getEntityBeanObject("owner");
				prevOwnerID = (!JSONObject.NULL.equals(prevOwner)) ? prevOwner
						.getId() : null;
			}
			EntityBeanObject currOwner = newBean.getEntityBeanObject("owner");
			Long currOwnerID = !JSONObject.NULL.equals(currOwner) ? currOwner
					.getId() : null;
			// Assign and reassign are checked separately. Owner 5 to 7 adds both, no owner to 7
			// adds only Notify_ProjectAssign, 5 to no owner adds only Notify_ProjectReAssign, and
			// an unchanged owner adds neither.
			if (currOwnerID != null && !currOwnerID.equals(prevOwnerID)) {
				notTypes.add("Notify_ProjectAssign");
			}
			if (prevOwnerID != null && !prevOwnerID.equals(currOwnerID)) {
				notTypes.add("Notify_ProjectReAssign");
			}
		}
		if (notTypes.size() > 0) {
			triggerJobExecutor(event, notTypes);
		}
	}

	private void triggerMilestoneNotifications(EntityEvent event)
			throws Exception 
	{
		Map<String, FieldDiff> differingValues = event.differingValues;
		ArrayList<String> notTypes = new ArrayList<String>();
		EntityBeanObject newBean = event.new_beanobj;
		EntityBeanObject prevOwner = null;
		Long prevOwnerID = null;
		if (event.old_ro_beanobj != null)
		{
			prevOwner = event.old_ro_beanobj.getEntityBeanObject("owner");
			prevOwnerID = !JSONObject.NULL.equals(prevOwner) ? prevOwner
					.getId() : null;
		}
		JSONObject currOwner = newBean.optJSONObject("owner");
		// isNull covers both a missing and a null owner, so currOwnerID is null in either case.
		Long currOwnerID = !newBean.isNull("owner") ? ((EntityBeanObject) currOwner).getId() : null;
		if (currOwnerID != null && !currOwnerID.equals(prevOwnerID)) {
			notTypes.add("Notify_MileStoneAssign");
		}
		if (prevOwnerID != null && !prevOwnerID.equals(currOwnerID)) {
			notTypes.add("Notify_MileStoneReAssign");
		}
		// A milestone created with a projected end time counts as a projection change.
		if (event.getType() == EventType.ADD
				&& !JSONObject.NULL.equals(newBean.opt("projected_end_time"))) {
			notTypes.add("Notify_Project_MileStoneProjectionChanged");
		}
		if (differingValues != null && differingValues.size() > 0) {
			FieldDiff status = differingValues.get("status");
			FieldDiff scheduledStart = differingValues.get("scheduled_start_time");
			FieldDiff scheduledEnd = differingValues.get("scheduled_end_time");
			FieldDiff projectedEnd = differingValues.get("projected_end_time");
			// Closure is detected by comparing the new status with the id of the Closed project
			// status. The summary report for the parent project then tells whether every milestone
			// is done.
			if (status != null
					&& status.getNewValue().equals(
							ProjectConfigUtil.getInstance().getProjectStatusID("Closed"))) {
				notTypes.add("Notify_MileStoneClose");
				ArrayList projectIdList = new ArrayList();
				Long projectId = event.getNavigationInfo().getParentId();
				projectIdList.add(projectId);
				HashMap counts = ProjectUtil.getInstance().getSummaryReport(
						"project", projectIdList,
						Arrays.asList(new String[] { "milestone_completed",
								"milestone_count" }));
				JSONObject jsonObj = (JSONObject) counts.get(projectId);
				// optLong gives 0 for a missing count. For example, 3 completed of 3 adds
				// Notify_AllMileStoneClose, while 2 of 3 does not.
				if (jsonObj.optLong("milestone_completed") == jsonObj
						.optLong("milestone_count")) {
					notTypes.add("Notify_AllMileStoneClose");
				}
			}
			if (scheduledStart != null || scheduledEnd != null) {
				notTypes.add("Notify_Project_MileStoneReScheduled");
				notTypes.add("Notify_MileStoneReScheduled");
			}
			if (projectedEnd != null) {
				notTypes.add("Notify_Project_MileStoneProjectionChanged");
			}
		}
		if (notTypes.size() > 0) {
			triggerJobExecutor(event, notTypes);
		}
	}

	 public void afterDBEvent(EntityEvent event) throws Exception
	 {
		String entityName = event.getEntity().getName();
		String operation = event.request.operation.name();
		JSONObject additionalEntityJSON = null;
		String ctOperation = null;
		if(entityName.equals("project")){
			triggerProjectNotifications(event);
			// Operations other than ADD map to the edit name. For entities other than project and
			// milestone, ctOperation stays null and no notifications are built.
			ctOperation = operation.equals("ADD") ? "Add" : "Edit";
		} else if(entityName.equals("milestone")){
			triggerMilestoneNotifications(event);
			additionalEntityJSON = event.new_beanobj;
			ctOperation = operation.equals("ADD") ? "MilestoneAdd" : "MilestoneEdit";
		}
		
		Boolean isHasChildChanged = (Boolean)event.request.getTransientValue("hasChildren");
		// This runs for every entity and operation, using whatever values the request stored
		// earlier.
		ProjectUtil.getInstance().updateHasChildren((Long)event.request.getTransientValue("parentHistoryId"),isHasChildChanged);
		
		// Template dependencies are copied only when a project is added with a template that is
		// not JSONObject.NULL, using the taskMap stored on the request.
		if(operation.equals("ADD") && entityName.equals("project") && event.new_beanobj.get("template") != JSONObject.NULL)
		{
			TaskDependencyUtil.getInstance().replicateTaskDependencies((HashMap<Long,Long>)event.request.getTransientValue("taskMap"),entityName,event.new_beanobj.getJSONObject("template").getLong("id"),
					event.new_beanobj.getId(),event.request.userId, "Task_Dependencies");
		}
		if((operation.equals("ADD") || operation.equals("UPDATE")) && event.request.requestPolicy.fromClient)
		{
			CustomTriggerUtil.getInstance().invokeCustomTrigger(entityName, ctOperation, event.old_ro_beanobj, event.new_beanobj, event.differingValues, entityName,additionalEntityJSON);
		}
	}

	/**
	 * Errors while queuing or sending are printed and swallowed, so a notification failure does
	 * not fail the project write.
	 */
	private void triggerJobExecutor(EntityEvent event, ArrayList<String> notTypes) {
		try {
			if(JobScheduler.isJobSchedulerRunning())
			{
				JSONObject jsonObject = new JSONObject();
				jsonObject.put("ENTITY_NAME", "Project");
				jsonObject.put("NOTIFY_FROM","ProjectAPI");
				JobInputObjectStore jobInputObjectStore = new JobInputObjectStore();
				jobInputObjectStore.addObject("event",event);
				jobInputObjectStore.addObject("notTypes",notTypes);
				JobInput jobInput = new JobInput(jsonObject);
				JobQueue.addOneTimeJobToQueue(jobInput,jobInputObjectStore,JobExecutorEnum.PROJECT_NOTIFICATION_JOB);
			}
			else
			{
				NotificationUtil.getInstance().sendNotification(event.new_beanobj, event.old_ro_beanobj, notTypes);
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
}
