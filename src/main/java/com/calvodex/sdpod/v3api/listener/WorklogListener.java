/*
 * Reacts to worklog save events. Before the write, add and update derive a plain short_description
 * from the HTML description, and a delete runs a timesheet check when MSP/SCP and timesheets are
 * on. After the write, an added task worklog notifies the task's owner, either as a queued job or
 * at once. An added request worklog may set the request's first responded time and copy itself
 * onto each linked request, and an updated one may set the responded time. Timesheet
 * post-processing then runs for any event type when it is configured.
 */
package com.calvodex.sdpod.v3api.listener;

import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.jobscheduler.JobExecutorEnum;
import com.calvodex.jobscheduler.JobInput;
import com.calvodex.jobscheduler.JobInputObjectStore;
import com.calvodex.jobscheduler.JobQueue;
import com.calvodex.jobscheduler.JobScheduler;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.WorklogBean;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.utils.WorklogUtil;
import com.calvodex.sdpod.v3api.utils.project.NotificationUtil;
import com.calvodex.servicedesk.utils.TimesheetUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class WorklogListener implements EntityListener {

    private static final Logger LOGGER = Logger.getLogger(WorklogListener.class.getName());

    public void beforeDBEvent(EntityEvent event) throws Exception {
        WorklogBean worklogBean = (WorklogBean) event.new_beanobj;

        if (event.getType().equals(EventType.ADD) || event.getType().equals(EventType.UPDATE)) {
            String description = worklogBean.optString("description");
            if (description != null) {
                // short_description is recomputed from the description through WorklogUtil's HTML
                // parser on every add and update, so any value sent in the input is replaced.
                String shortDescription = WorklogUtil.getInstance().getParsedHTML(description, "", false);
                worklogBean.put("short_description", shortDescription);
            }
        }

        // Deletes are only checked in MSP/SCP setups with timesheets on; any exception thrown by
        // isAllowedToDeleteWorklog propagates out of beforeDBEvent.
        if (ServiceDeskUtil.isMSPOrSCP() && ServiceDeskUtil.IS_TIMESHEET_ENABLED && event.getType().equals(EventType.DELETE)) {
            TimesheetUtil.getInstance().isAllowedToDeleteWorklog(event);
        }
    }

    @Override
    public void afterDBEvent(EntityEvent event) throws Exception {
        NavigationInfo navigationInfo = event.getNavigationInfo();
        String parentEntityName = navigationInfo.getParentEntity().getName();
        WorklogBean worklogBean = (WorklogBean) event.new_beanobj;
        if (event.getType().equals(EventType.ADD)) {

            // Any parent entity that descends from base_task counts as a task here, not only
            // base_task itself.
            if (navigationInfo.getParentEntity().isDescendantOf(Entity.getByName("base_task"))) {
                ArrayList<String> notifyTypes = new ArrayList<String>();
                notifyTypes.add("Notify_Task_Worklog");
                EntityBeanObject taskEntityBeanObject = (EntityBeanObject) worklogBean.getParentObject(parentEntityName);
                // Nobody is notified when the task's owner is stored as JSONObject.NULL.
                if (taskEntityBeanObject.get("owner") != JSONObject.NULL) {
                    triggerJobExecutor(taskEntityBeanObject, notifyTypes);
                }
            }
            else if ("request".equals(parentEntityName)) {
                updateRequestRespondedTime(navigationInfo, worklogBean);
                JSONObject parentObj = (JSONObject) worklogBean.getParentObject("request");
                // Copies run only when the request reports linked requests and the worklog input
                // asked for time on them; getBoolean throws if either key is absent.
                if (parentObj.getBoolean("has_linked_requests") && worklogBean.getBoolean("add_time_for_linked_requests")) {
                    // Fetches the request's links through the link_requests convenience GET as the
                    // current API user; the data is cast to an array of link objects, each holding
                    // a linked_request with an id.
                    APIRequest apiReq = SDPAPIUtil.invokeConvenienceOperation("request", navigationInfo.getParentId(), "/requests/" + navigationInfo.getParentId() + "/_link_requests", EntityOperation.GET, null, APIContext.getAPIRequest().userId, "link_requests", null, Boolean.valueOf(true), Boolean.valueOf(true), Boolean.valueOf(false), Boolean.valueOf(false), null, Boolean.FALSE);
                    JSONObject[] linkedReqArr = (JSONObject[]) apiReq.result.er.getData();
                    Object originalRequest = worklogBean.opt("request");
                    for (int i = 0; i < linkedReqArr.length; i++) {
                        Long linkedReqID = linkedReqArr[i].getJSONObject("linked_request").getLong("id");
                        try {
                            HashMap forLinkedReq = new HashMap();
                            forLinkedReq.put("isFromLinkedRequest", true);
                            // The same bean is reused and its request id is overwritten on each
                            // pass. After the loop the original request is put back, so the
                            // timesheet step below receives the original request.
                            worklogBean.putOpt("request", new JSONObject().put("id", linkedReqID));
                            // Posts the same worklog content to the linked request's worklogs
                            // path, with the map above passed as the add API's extra options.
                            SDPAPIUtil.invokeAddAPI("request_worklog", "/requests/" + linkedReqID + "/worklogs", worklogBean, null, false, false, false, false, forLinkedReq, false, false);
                        } catch (SDPAPIException ex) {
                            // Code 4002 is logged, as the message says, as the user not being
                            // allowed on that linked request, and the loop continues; any other
                            // error is rethrown and ends the loop.
                            if (4002 != ex.getErrorCode()) {
                                throw ex;
                            }
                            LOGGER.log(Level.INFO, "User not allowed to add worklog to request ID : {0}", linkedReqID);
                        }
                    }
                    worklogBean.put("request", originalRequest);
                }
            }
        }
        else if (event.getType().equals(EventType.UPDATE)) {
            if ("request".equals(parentEntityName)) {
                updateRequestRespondedTime(navigationInfo, worklogBean);
            }
        }

        // Runs after the branches above for add, update and delete alike, only when MSP/SCP, the
        // timesheet flag and an is_enabled config value of "true" all hold.
        if (ServiceDeskUtil.isMSPOrSCP() && ServiceDeskUtil.IS_TIMESHEET_ENABLED && "true".equals(TimesheetUtil.getInstance().getTimesheetConfigValue("is_enabled"))) {
            TimesheetUtil.getInstance().handleTimeSheetPostWorklogDBEvent(event, navigationInfo, parentEntityName, worklogBean);
        }
    }

    /**
     * Sets the parent request's responded_time to now through an update call. This happens only
     * when the input sets mark_first_response, the Respondedtime_Through_WorkLog config for
     * Request is "true" in any case, and the request has no responded_time object yet, so an
     * existing value is left alone.
     */
    private void updateRequestRespondedTime(NavigationInfo navigationInfo, WorklogBean inputJSON) throws Exception {

        if (inputJSON.optBoolean("mark_first_response") && GlobalConfigUtil.getInstance().getGlobalConfigValue("Respondedtime_Through_WorkLog", "Request").equalsIgnoreCase("true")) {
            JSONObject respondedTime = ((JSONObject) inputJSON.getParentObject("request")).optJSONObject("responded_time");
            if (respondedTime == null) {
                JSONObject inputData = new JSONObject();
                JSONObject dateValue = new JSONObject();
                dateValue.put("value", System.currentTimeMillis());
                inputData.put("responded_time", dateValue);
                SDPAPIUtil.invokeAPICall("request", navigationInfo.getParentId(), EntityOperation.UPDATE, inputData, null, Boolean.valueOf(true), null);
            }
        }
    }

    /**
     * When the job scheduler runs, the task bean and notify types go into a JobInputObjectStore
     * and a one-time TASK_NOTIFICATION_JOB is queued; otherwise NotificationUtil sends on this
     * thread. Exceptions are printed and not rethrown, so a notification failure does not fail the
     * worklog add.
     */
    private void triggerJobExecutor(EntityBeanObject eob, ArrayList<String> notTypes) {
        try {
            if (JobScheduler.isJobSchedulerRunning()) {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("ENTITY_NAME", "Worklog");
                jsonObject.put("NOTIFY_FROM", "WorklogAPI");
                JobInputObjectStore jobInputObjectStore = new JobInputObjectStore();
                jobInputObjectStore.addObject("task_eob", eob);
                jobInputObjectStore.addObject("notTypes", notTypes);
                JobInput jobInput = new JobInput(jsonObject);
                JobQueue.addOneTimeJobToQueue(jobInput, jobInputObjectStore, JobExecutorEnum.TASK_NOTIFICATION_JOB);
            }
            else {
                NotificationUtil.getInstance().sendNotification(eob, null, notTypes);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }
}
