/*
 * Release-module variant of the workflow notification dispatcher. Both constructors pass straight
 * to the parent. sendNotification first stores the holder's new entity object as a generic
 * EntityBeanObject and then runs the parent flow, and sendMailOrSMS fills in a default display
 * type before the parent sends.
 */
package com.calvodex.sdpod.v3api.workflow.action;

import com.adventnet.servicedesk.ServiceDeskException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.workflow.WorkFlowExecutionIO;
import com.calvodex.sdpod.v3api.workflow.config.WorkFlowConfig;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class ReleaseNotificationActionDispatcher extends WorkFlowNotificationActionDispatcher {
    private EntityBeanObject releaseBean = null;


    public ReleaseNotificationActionDispatcher(WorkFlowExecutionIO workFlowExecutionIO, ActionDetail actionDetails) {
        super(workFlowExecutionIO, actionDetails);
    }

    public ReleaseNotificationActionDispatcher(WorkFlowExecutionIO workFlowExecutionIO, String module, JSONObject jsonFromExternalScript) throws JSONException {
        super(workFlowExecutionIO, module, jsonFromExternalScript);
    }

    @Override
    protected void sendNotification(NotificationActionDetail inputNotificationActionDetail) throws Exception {
        // The cast throws ClassCastException if the holder's new entity object is not an
        // EntityBeanObject, and the parent flow is then never reached.
        releaseBean = (EntityBeanObject) entityDOHolder.getNewEntityObject();
        super.sendNotification(inputNotificationActionDetail);
    }

    @Override
    protected boolean sendMailOrSMS(Long entityID, NotificationActionDetail notificationActionDetail, String toAddress, String ccAddress, String contentType, String notificationContentType, WorkFlowConfig.NotificationModeType notificationMode, HashMap<Long, String> attachmentDetail) throws ServiceDeskException, Exception {
        // Only a null display type is replaced with Notify_Release and a caller-set value is kept;
        // the default is written into the detail object itself, so it stays set after this call.
        if (notificationActionDetail.notificationDisplayType == null) {
            notificationActionDetail.setNotificationDisplayType("Notify_Release");
        }
        return super.sendMailOrSMS(entityID, notificationActionDetail, toAddress, ccAddress, contentType, notificationContentType, notificationMode, attachmentDetail);
    }

    protected String getNotificationModuleName() {
        return "release";
    }
}
