package com.calvodex.sdpod.v3api.listener;

import com.adventnet.servicedesk.helpdesk.util.NotificationUtil;
import com.calvodex.jobscheduler.JobExecutorEnum;
import com.calvodex.jobscheduler.JobInput;
import com.calvodex.jobscheduler.JobInputObjectStore;
import com.calvodex.jobscheduler.JobQueue;
import com.calvodex.jobscheduler.JobScheduler;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.util.CustomTriggerUtil;
import com.calvodex.servicedesk.changes.util.ChangeODAPIUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONObject;

/**
 * Handles change-problem and change-project link events. Both send mail. Project links also fire
 * custom triggers and project notifications.
 */
public class ChangeAssociationListener implements EntityListener {

	@Override
	public void afterDBEvent(EntityEvent event) throws Exception {
		// ADD and DELETE read new_beanobj, and other types read old_ro_beanobj. A null result
		// falls back to old_ro_beanobj. The bean must contain "change".
		EntityBeanObject eob = EventType.ADD.equals(event.getType()) || EventType.DELETE.equals(event.getType())
				? event.new_beanobj
				: event.old_ro_beanobj;
		if (eob == null) {
			eob = event.old_ro_beanobj;
		}
		Long changeId = eob.getEntityBeanObject("change").getId();

		if ("change_problem_association".equals(event.getEntity().getName())) {
			Set<String> userSet = new HashSet<>();
			// Any event type other than ADD counts as a detach.
			String notificationTemplate = EventType.ADD.equals(event.getType()) ? "ProblemAssociated" : "ProblemDetached";
			if (NotificationUtil.getInstance().isNotificationEnabled(notificationTemplate)) {
				JSONObject changeBean = ChangeODAPIUtil.getInstance().getParentChangeJSON(APIContext.getAPIRequest(), null,
						Boolean.TRUE);
				ChangeODAPIUtil.getInstance().getUserMail((EntityBeanObject) changeBean, "change_owner", userSet);
				ChangeODAPIUtil.getInstance().getContentAndNotify(notificationTemplate, eob, changeId, "problem",
						String.join(",", userSet), null, null, "E-Mail");
			}
		}

		else if ("change_project_association".equals(event.getEntity().getName())) {

			String customTriggerName = EventType.ADD.equals(event.getType()) ? "ProjectChangeAssociated"
					: "ProjectChangeDissociated";
			APIRequest apiRequest = APIContext.getAPIRequest();
			JSONObject projectBean, changeBean;
			// On a request under "projects", the navigation parent is the project and the change
			// is fetched by id. Otherwise the parent is the change and the project is fetched by
			// the id stored on the event bean.
			if ("projects".equals(apiRequest.firstTokenInPath)) {
				projectBean = apiRequest.navigationInfo.getParentBean();
				changeBean = (JSONObject) SDPAPIUtil
						.invokeGetAPI("change", changeId, null, null, true, true, false, null).er.getData();
			} else {
				changeBean = ChangeODAPIUtil.getInstance().getParentChangeJSON(apiRequest, null, Boolean.TRUE);
				projectBean = (JSONObject) SDPAPIUtil.invokeGetAPI("project",
						Long.valueOf(((JSONObject) eob.opt("project")).optLong("id")), null, null, true, true,
						false, null).er.getData();
			}
			CustomTriggerUtil.getInstance().invokeCustomTrigger("project", customTriggerName, null, projectBean, "change",
					changeBean);

			Set<String> userSet = new HashSet<>();
			String notificationTemplate = EventType.ADD.equals(event.getType()) ? "ProjectAssociated" : "ProjectDetached";
			if (NotificationUtil.getInstance().isNotificationEnabled(notificationTemplate)) {
				// Outside the "projects" path, reassigns changeBean, so when the template is enabled,
				// the bean stored on the event below is this parent change.
				if (!"projects".equals(apiRequest.firstTokenInPath)) {
					changeBean = ChangeODAPIUtil.getInstance().getParentChangeJSON(APIContext.getAPIRequest(), null,
							Boolean.TRUE);
				}
				ChangeODAPIUtil.getInstance().getUserMail((EntityBeanObject) changeBean, "change_owner", userSet);
				// In org.json, JSONObject.NULL.equals(null) is true, so an explicit JSON null
				// owner is skipped. A missing "owner" key throws.
				if (!eob.getJSONObject("project").get("owner").equals(null)) {
					userSet.add((String) eob.getJSONObject("project").getJSONObject("owner").get("email_id"));
				}
				ChangeODAPIUtil.getInstance().getContentAndNotify(notificationTemplate, eob, changeId, "project",
						String.join(",", userSet), null, null, "E-Mail");
			}
			// Stores the full change and project on new_beanobj so the queued job or the direct
			// send can read them.
			event.new_beanobj.put("change", changeBean);
			event.new_beanobj.put("project", projectBean);
			ArrayList<String> notTypes = new ArrayList<>();
			notTypes.add(
					EventType.ADD.equals(event.getType()) ? "Notify_Change_to_project_association" : "Notify_Change_to_project_dissociation");
			try {
				// When the scheduler runs, the event is queued for PROJECT_NOTIFICATION_JOB.
				// Otherwise the notification is sent in this thread. Failures are printed only.
				if (JobScheduler.isJobSchedulerRunning()) {
					JSONObject jsonObject = new JSONObject();
					jsonObject.put("ENTITY_NAME", "Project");
					jsonObject.put("NOTIFY_FROM", "ProjectAPI");
					JobInputObjectStore jobInputObjectStore = new JobInputObjectStore();
					jobInputObjectStore.addObject("event", event);
					jobInputObjectStore.addObject("notTypes", notTypes);
					JobInput jobInput = new JobInput(jsonObject);
					JobQueue.addOneTimeJobToQueue(jobInput, jobInputObjectStore, JobExecutorEnum.PROJECT_NOTIFICATION_JOB);
				} else {
					com.calvodex.sdpod.v3api.utils.project.NotificationUtil.getInstance()
							.sendNotification(event.new_beanobj, event.old_ro_beanobj, notTypes);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
