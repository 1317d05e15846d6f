/*
 * Reacts to a change entering or leaving closing statuses. Before the write, it stamps
 * completed_time when the new status is close-prominent and clears it when the old one was. After
 * the write, it sends change-closed and project-owner notifications for the Close stage, and it
 * cancels the change's tasks once the status is canceled. A lazily created single instance relies
 * on admin utilities that a static block loads when the class initialises.
 */
package com.calvodex.servicedesk.changes.listener;

import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.change.ChangeManagementUtil;
import com.adventnet.servicedesk.helpdesk.util.NotificationUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.listener.EntityEvent;
import com.calvodex.servicedesk.changes.admin.ChangeAdminODAPIUtil;
import com.calvodex.servicedesk.changes.util.ChangeODAPIUtil;
import com.calvodex.servicedesk.project.util.ProjectChangeAssociationUtil;

import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class CMCloseListener implements CMBaseListener {
	/**
	 * Shared instance, built by the first getInstance call.
	 */
	public static CMCloseListener cmClsListener = null;
	private static ChangeManagementUtil chgMngtUtil;
	private static ChangeAdminODAPIUtil chgAdminOD;
	private static final Logger LOGGER = Logger.getLogger(CMCloseListener.class.getName());
	
	static {
		// Runs once when the class loads; a failure is logged rather than thrown.
		try {
			chgAdminOD = ChangeAdminODAPIUtil.getInstance();
			chgMngtUtil = ChangeManagementUtil.getInstance();
		} catch (Exception ex) {
			LOGGER.log(Level.SEVERE, "Error getting instance of utils", ex.getMessage());
		}
	}
	
	private CMCloseListener() {
		
	}
	
	public static CMCloseListener getInstance() {
		if(cmClsListener == null) {
			cmClsListener = new CMCloseListener();
		}
		return cmClsListener;
	}
	
	@Override
	public void beforeDBEvent(EntityEvent change) throws Exception {
		// When there is no diff map or no status entry, completed_time is left untouched.
		FieldDiff statusDiff = change.differingValues == null ? null : change.differingValues.get("status");
		if( statusDiff != null ) {
			setOrResetCompletedTime( statusDiff, change.new_beanobj);
		}
	}
	
	private void setOrResetCompletedTime(FieldDiff statusDiff, EntityBeanObject newBean) throws Exception {
		
		JSONArray statusIDS = chgAdminOD.getCloseProminentStatusIDS();
		// Ids are compared as numbers; a new change has no old status.
		Long oldStatusId = (Long) statusDiff.getOldValue();
		Long newStatusId = (Long) statusDiff.getNewValue();
		// With prominent ids 5 and 7, a move from 5 to 9 hits the old-id branch at p=0 and sets
		// completed_time to null. A move from 5 to 7 resets it at p=0, then matches the new id at
		// p=1, merges the current time and breaks, so the stamp wins.
		for(int p=0; p<statusIDS.length(); p++)
		{			
			JSONObject id = statusIDS.getJSONObject(p); 
			if(id.getLong("id") == newStatusId)
			{
				JSONObject completedJSON = new JSONObject();
				// Merged as a nested object whose value key holds the current time in epoch
				// milliseconds.
				completedJSON.put("completed_time" , new JSONObject().put("value", System.currentTimeMillis()));
				newBean.merge(completedJSON);
				break;
			}
			else if(oldStatusId != null && id.getLong("id") == oldStatusId){
				// Writes an explicit JSON null into the bean so completed_time is cleared.
				newBean.put("completed_time", JSONObject.NULL);
			}
		}
	
	}

	@Override
	public void afterDBEvent(EntityEvent event) throws Exception {
		//Notification when the change reaches the close stage and prominent change status
		handleCloseNotifications(event);
		//cancel the associated tasks when change status is canceled
		Long closeStageID = chgAdminOD.getChangeStagesFromInternalNames("Close").getJSONObject(0).getLong("id");
		Long cancelStatusID = chgAdminOD.getChangeStatusJsonFromInternalName("canceled",closeStageID).getJSONArray("change_statuses").getJSONObject(0).getLong("id");
		JSONObject statusJSON = event.new_beanobj.optJSONObject("status");
		// Tasks are cancelled only when the saved change's status is the canceled one; the
		// request's entity id identifies the change.
		if(statusJSON != null && cancelStatusID.equals(statusJSON.optLong("id"))) {
			ChangeODAPIUtil.getInstance().cancelTasksAssociatedToChange(event.request.entityId);
		}
		
	}
	
	@Override
	public void preConvertToDO(DataObject dobject, APIRequest request) throws Exception {
	}
	
	private void handleCloseNotifications(EntityEvent event) throws Exception
	{
		EntityOperation operation = event.request.operation;
		JSONObject stageJSON = event.new_beanobj.optJSONObject("stage");
		JSONObject statusJSON = event.new_beanobj.optJSONObject("status");

		Boolean toSendNotification = false;
		
		LOGGER.log(Level.INFO,"Sending Notifications for change close");
		// Because && binds tighter than ||, the stage counts as present when an ADD carries it or
		// an UPDATE changes it; any other operation leaves both flags false.
		Boolean isStagePresent = EntityOperation.ADD == operation && event.new_beanobj.has("stage") || EntityOperation.UPDATE == operation && event.differingValues.containsKey("stage");

		Boolean isStatusPresent = EntityOperation.ADD == operation && event.new_beanobj.has("status") || EntityOperation.UPDATE == operation && event.differingValues.containsKey("status");
		
		if (isStagePresent || isStatusPresent)
		{
			// A missing status gives null, which no prominent id equals, so no notification
			// follows.
			Long statusID = statusJSON == null ? null : statusJSON.optLong("id");
			String stageInternalName = stageJSON.optString("internal_name");
			// A notification needs both the Close stage and a close-prominent status, for example
			// a change already in Close whose status moves to a prominent one.
			if ("Close".equals(stageInternalName) )
			{
				JSONArray closeIDS = chgAdminOD.getCloseProminentStatusIDS();
				for(int i=0; i<closeIDS.length(); i++){
					Long id = closeIDS.getJSONObject(i).getLong("id");
					if(id.equals(statusID))
					{
						toSendNotification = true;
						break;
					}
				}
			}
		}
		
		if(toSendNotification)
		{
			// Mail to users depends on the ChangeClosed setting and a non-empty recipient list,
			// while the project owner is notified whenever the stage and status qualify.
			if(NotificationUtil.getInstance().isNotificationEnabled("ChangeClosed"))
			{
				ArrayList clsTechUsers = ChangeODAPIUtil.getInstance().getUsersToBeNotified("ChangeClosed");
				if (clsTechUsers != null && clsTechUsers.size() != 0)
				{
					// The change data object is read from the request's transient values under
					// CHANGE_DO.
					DataObject changeDO = (DataObject) event.request.getTransientValue("CHANGE_DO");
					ChangeODAPIUtil.getInstance().notifyUsingTemplate(clsTechUsers, event.request.entityId, "ChangeClosed", changeDO,null);
				}
			}
			
			ProjectChangeAssociationUtil.getInstance().notifyProjectOwner(event.new_beanobj.getId(), "Notify_Project_onChange_Closed_Cancelled_Rejected");
		}	
	}
	
}
