/*
 * Reacts to announcements being saved and deleted. After an add or update, it pushes a live
 * websocket notification once the start time has passed, then sends mail. When display_in_dc is
 * set, it also adds or edits the DC copy. Mail and the DC step each run as a queued job if the job
 * scheduler is running, and inline otherwise. After a delete, it removes the DC copy by its stored
 * id. sendAnnoucementNotification sends the live notification to logged-in technicians with the
 * ViewAnnouncements role and, for public announcements, to logged-in requesters, optionally
 * filtered by user group.
 */
package com.calvodex.sdpod.v3api.listener;

import com.adventnet.servicedesk.utils.AnnouncementUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.MSPFactory;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.jobscheduler.JobExecutorEnum;
import com.calvodex.jobscheduler.JobInput;
import com.calvodex.jobscheduler.JobQueue;
import com.calvodex.jobscheduler.JobScheduler;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.servicedesk.notification.realtimenotification.websocket.Message;
import com.calvodex.servicedesk.notification.realtimenotification.websocket.NotificationServlet;
import com.calvodex.servicedesk.notification.realtimenotification.websocket.NotificationUtil;
import com.calvodex.servicedesk.notification.util.TechnicianSpaceUtil;
import com.calvodex.servicedesk.utils.DCUtil;
import com.calvodex.servicedesk.utils.UserGroupUtil;

import java.util.ArrayList;
import java.util.Set;
import java.util.TreeSet;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class AnnouncementListener implements EntityListener {
    
	private static Logger logger = Logger.getLogger(AnnouncementListener.class.getName());
	
	@Override
    public void beforeDBEvent(EntityEvent event) throws Exception
	{
		
    }

	@Override
	public void afterDBEvent(EntityEvent event) throws Exception 
	{
		if (event.getType().equals(EventType.ADD) || event.getType().equals(EventType.UPDATE)) {
			EntityBeanObject announcementObj = event.new_beanobj;
			Long announcementId = announcementObj.getLong("id");
			// Failures in the push, mail or DC steps are logged here instead of propagating out of
			// afterDBEvent.
			try
			{
				logger.log(Level.INFO, "Inside AnnouncementListener afterDBEvent");
				if(announcementId != null)
				{
					
					// from_date is compared against the current epoch milliseconds. An
					// announcement that starts in the future gets no live push now, but its mail
					// and DC steps still run.
					if(announcementObj.getJSONObject("from_date").getLong("value") <= System.currentTimeMillis())
					{
						sendAnnoucementNotification(announcementObj,"Announcement_"+event.getType());
					}
					// A queued MAIL_NOTIFICATION_JOB carries the whole announcement; without the
					// scheduler, mail goes straight to the email_ids array.
					if (JobScheduler.isJobSchedulerRunning())
					{
						JSONObject jobInputJson = new JSONObject();
						jobInputJson.put("ENTITY_NAME", "ANNOUNCEMENT");
						jobInputJson.put("ENTITY_ID", announcementId);
						jobInputJson.put("NOTIFY_TYPE",  "MAIL");
						jobInputJson.put("NOTIFY_FROM", "ANNOUNCEMENT");
						jobInputJson.put("ANNOUNCEMENT_OBJ", announcementObj);
						JobInput jobInput = new JobInput(jobInputJson);
						JobQueue.addOneTimeJobToQueue(jobInput, null, JobExecutorEnum.MAIL_NOTIFICATION_JOB);
					}
					else
					{
						JSONArray emailID = announcementObj.optJSONArray("email_ids");	    
						AnnouncementUtil.getInstance().mailUser(emailID, announcementObj);
					}
					
					if(announcementObj.optBoolean("display_in_dc"))
					{
						String operation = "AddAnnouncement";

						// DC receives AddAnnouncement for adds and EditAnnouncement for updates,
						// queued as a COMMON_ACTIONS_NOTIFICATION_JOB when the scheduler runs.
						if (event.getType().equals(EventType.UPDATE))
						{
							operation = "EditAnnouncement";
						}
						if (JobScheduler.isJobSchedulerRunning())
						{
							logger.log(Level.INFO, "Inside AnnouncementListener JobSchedulerRunning");
							JSONObject jobInputJson = new JSONObject();
							jobInputJson.put("ENTITY_ID", announcementId);
							jobInputJson.put("NOTIFY_FROM", "ANNOUNCEMENT");
							jobInputJson.put("OPERATION",  operation);
							JobInput jobInput = new JobInput(jobInputJson);
							JobQueue.addOneTimeJobToQueue(jobInput, null, JobExecutorEnum.COMMON_ACTIONS_NOTIFICATION_JOB);
						}
						else
						{
							logger.log(Level.INFO, "Inside AnnouncementListener JobScheduler is not Running");
							DCUtil.getInstance().addAnnouncementToDC(operation, announcementId, null);
						}
					}
				}
			}
			catch(Exception e)
			{
				logger.log(Level.SEVERE,"Error in afterDBEvent of announcement",e);
			}
		}
		else if(event.getType().equals(EventType.DELETE))
		{
			EntityBeanObject announcementObj = event.old_ro_beanobj;
			Long dc_announcement_id = announcementObj.getLong("dc_announcement_id");
			// Only announcements holding a DC id have a DC copy to remove.
			if(dc_announcement_id != null)
			{
				DCUtil.getInstance().deleteAnnouncementInDC(dc_announcement_id);
			}
		}
	}

	@Override
	public boolean isNotificationNeededForDeleteFailure()  
	{
		return false;
	}
	
	/**
	 * Sends the announcement over the websocket as a GeneralNotifications message from the current
	 * user, then records dynamic notification entries for technicians.
	 */
	public static void sendAnnoucementNotification(EntityBeanObject announcementObj , String type) throws Exception
	{
		Long user=HdServiceDeskUtil.getInstance().getUserId();
		JSONObject obj = TechnicianSpaceUtil.getInstance().getEntityJSONforWebsocket(announcementObj,"ANNOUNCEMENT");
		Long announcementId = announcementObj.getLong("id");
		Message mesg=new Message(obj.toString(),0L,user.toString(),"GeneralNotifications","Announcement",announcementId.toString());
		
		// Requesters are gathered only for public announcements; otherwise this list stays empty
		// and only technicians are reached.
		ArrayList logged_in_requesters = new ArrayList();	
		if (announcementObj.getBoolean("is_public")){
			logged_in_requesters = NotificationUtil.getInstance().getLoggedInRequesters();
		}
		ArrayList users_to_notify =new ArrayList();
		
		logger.log(Level.INFO, "Inside AnnouncementListener announcementObj ");
		// With user groups, a logged-in requester is kept only when the intersection of their
		// group ids with the announcement's group ids is not empty.
		if(announcementObj.getBoolean("has_user_group"))
		{
			ArrayList<String> filteredRequesters=new ArrayList();
			JSONArray groupIds = announcementObj.getJSONArray("user_groups");
			int groupCount=groupIds.length();
			Set<Long> from_group_ids=new TreeSet();
			for(int i=0;i<groupCount;i++)
			{
				from_group_ids.add(groupIds.getJSONObject(i).getLong("id"));		
			}
			
			int size=logged_in_requesters.size();
			for(int ittrator=0;ittrator<size;ittrator++)
			{
				String userid=(String) logged_in_requesters.get(ittrator);
				ArrayList groups=UserGroupUtil.getInstance().getUserGroupsForUser(Long.valueOf(Long.parseLong(userid)));
				Set<String> userGroupIds=new TreeSet(groups);
				userGroupIds.addAll(groups);
				userGroupIds.retainAll(from_group_ids);
				if(userGroupIds.size()!=0)
				{
					filteredRequesters.add(userid);
				}
			}
			logged_in_requesters=filteredRequesters;
			// Under an MSP license, the filtered requesters also become users_to_notify.
			if(ServiceDeskUtil.getInstance().isMSPLicense())
			{
				users_to_notify=logged_in_requesters;
			}
		}
		if(ServiceDeskUtil.getInstance().isMSPLicense() && announcementId!=null)
		{
			// For a public announcement without groups under an MSP license, the MSP utility
			// replaces the requester list.
			if(announcementObj.getBoolean("is_public") && !announcementObj.getBoolean("has_user_group"))
			{
				logged_in_requesters = MSPFactory.getMSPDeskUtil().getMSPUsers(announcementId,announcementObj,logged_in_requesters,users_to_notify);	
			}
		}	   
		// Technicians are the users holding the ViewAnnouncements role. A logged-in user counts as
		// a technician only if their id, parsed to Long, is in that list.
		ArrayList all_Technicians = new ArrayList(ServiceDeskUtil.getInstance().getTechsWithRole("ViewAnnouncements","userid").keySet());
		
		ArrayList LoggedInTechnicians = new ArrayList();
		Object[] loggedInUsers = NotificationUtil.getInstance().getUsers();
		for(Object userid : loggedInUsers) {
			String userId = userid.toString();
			if(all_Technicians.contains(Long.parseLong(userId))) {
				LoggedInTechnicians.add(userId);
			}
		}
		// Logged-in technicians come first in the recipient list, then requesters. The full
		// technician list and the logged-in subset both go to addDynamicNotifEntries.
		ArrayList all_loggedin_users = new ArrayList();
		all_loggedin_users.addAll(LoggedInTechnicians);
		all_loggedin_users.addAll(logged_in_requesters);
		NotificationServlet.sendUserMessage(all_loggedin_users,mesg,user.toString());
		TechnicianSpaceUtil.addDynamicNotifEntries(all_Technicians,LoggedInTechnicians,announcementObj,user, type, "ANNOUNCEMENT");
		
	}
}
