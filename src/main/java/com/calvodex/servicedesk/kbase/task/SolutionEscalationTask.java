/*
 * For each configured helpdesk, sends solution owners review-date and expiry-date notifications
 * when those notifications are enabled, then changes the status of solutions whose review or
 * expiry date has passed. executeTask loads each helpdesk into MDHThreadLocal before its work and
 * removes it in a finally block, so each helpdesk's work runs under its own context. A failure in
 * one helpdesk is logged without skipping the others.
 */
package com.calvodex.servicedesk.kbase.task;

import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.helpdesk.util.NotificationUtil;
import com.adventnet.servicedesk.kbase.util.SolutionCommentsUtil;
import com.adventnet.servicedesk.kbase.util.SolutionDetailsUtil;
import com.adventnet.servicedesk.kbase.util.SolutionNotificationUtil;
import com.adventnet.servicedesk.kbase.util.SolutionUtil;
import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class SolutionEscalationTask implements Task{
	
	private static Logger logger = Logger.getLogger(SolutionEscalationTask.class.getName());
	
	public void executeTask(TaskContext taskcontext) {
		logger.log(Level.INFO, "Thread name is : {0}", Thread.currentThread().getName());
		logger.log(Level.INFO, "Solution escalation thread invoked");
		Map helpdeskMap = MDHSettings.getInstance().getHelpdeskDetails();
		Iterator itr = helpdeskMap.keySet().iterator();
		while (itr.hasNext()) {
			try {
				// The keys of the helpdesk map must be Long IDs, or this cast throws and only that
				// helpdesk's iteration is logged and skipped.
				MDHThreadLocal.loadHelpdeskDetails((Long)itr.next());
				// Notification settings are read per helpdesk, so one helpdesk can have review
				// notifications on while another has them off.
				if (NotificationUtil.getInstance().isNotificationEnabled("NotifySolutionOwner_ReviewDate")) {
					ArrayList notifyTypes = new ArrayList();
					notifyTypes.add("NotifySolutionOwner_ReviewDate");
					DataObject dob = SolutionUtil.getInstance().getSolutionNotifyReviewDO();
					iterateAndNotifyEscalatedSolution(notifyTypes, dob);
				}
				if (NotificationUtil.getInstance().isNotificationEnabled("NotifySolutionOwner_ExpiryDate")) {
					ArrayList notifyTypes = new ArrayList();
					notifyTypes.add("NotifySolutionOwner_ExpiryDate");
					DataObject dob = SolutionUtil.getInstance().getSolutionNotifyExpiryDO();
					iterateAndNotifyEscalatedSolution(notifyTypes, dob);
				}
				// Both status checks run whether or not the notifications above are enabled.
				checkSolutionReviewDateExpirationVerification();
				checkSolutionExpiryDateExpirationVerification();
			} catch (Exception e) {
				logger.log(Level.SEVERE,"Exception while Solution Escalation task", e);
			}
			finally{
				// Clearing the context here keeps one helpdesk's details from leaking into the
				// next iteration or into later work on this thread.
				MDHThreadLocal.remove();
			}
		}
	}

	/**
	 * Does nothing, so a running loop over helpdesks cannot be interrupted through this method.
	 */
	public void stopTask() {

	}

	/**
	 * Sends a notification for the SOLUTIONID of each SolutionInfo row, using the given types. A
	 * DataAccessException is logged here; any other exception propagates to executeTask's catch.
	 */
	public void iterateAndNotifyEscalatedSolution(ArrayList notifyTypes, DataObject dob) throws Exception{
		try {
			if(dob.containsTable("SolutionInfo"))
			{
				Iterator iter = dob.getRows("SolutionInfo");
				while(iter.hasNext())
				{
					Row solutionRow = (Row) iter.next(); 
					// An empty type list makes this loop visit every row without sending anything.
					if (notifyTypes.size() > 0) {
						SolutionNotificationUtil.getInstance().notifyEscalatedSolution((Long) solutionRow.get("SOLUTIONID"), notifyTypes);
					}
				}
			}
		}  catch (DataAccessException e) {
			logger.log(Level.SEVERE,"Exception while Solution Escalation", e);
        }
	}
	
	public void checkSolutionReviewDateExpirationVerification() throws Exception{
		   JSONObject solutionSettingsJSON = SolutionUtil.getInstance().getSolutionSettingsAsJSON();
		   String solutionReviewDateReachedString =  solutionSettingsJSON.get("SolutionReviewDateReached").toString();
		   // The "SolutionReviewDateReached" setting picks the action: "leaveSolution" changes
		   // nothing, "markExpired" sets Expired, and any other value sets UnApproved. For
		   // example, "markexpired" also matches, because the comparison ignores case.
		   if(!"leaveSolution".equalsIgnoreCase(solutionReviewDateReachedString)){
			DataObject dob = SolutionUtil.getInstance().getSolutionReviewDO();
	        try {
	            if(dob.containsTable("SolutionInfo"))
	            {
	                Iterator iter = dob.getRows("SolutionInfo");
	                Long solutionStatusId = SolutionDetailsUtil.getInstance().getSolutionStatusId("UnApproved");
	                if("markExpired".equalsIgnoreCase(solutionReviewDateReachedString)){
	                	solutionStatusId = SolutionDetailsUtil.getInstance().getSolutionStatusId("Expired");
	                }
	                while(iter.hasNext())
	                {
	                    Row solutionRow = (Row) iter.next();
	                    Long solutionId = (Long) solutionRow.get("SOLUTIONID");
	                    // For each due solution, the status change is recorded under the
	                    // System_Process_Schedule_Verification key. Pending approvers are then
	                    // removed, and the review date is flagged as elapsed.
	                    SolutionCommentsUtil.getInstance().updateSolutionCommentsandStatus(solutionId,solutionStatusId,"","System_Process_Schedule_Verification",Boolean.TRUE);
	                    SolutionDetailsUtil.getInstance().deletePendingSolutionApprovers(solutionId);
	                    SolutionUtil.getInstance().updateReviewDateElapsed(solutionId, Boolean.TRUE);
	                }
	            }
	        } catch (Exception e) {
				logger.log(Level.SEVERE,"Exception while Solution review verification schedule", e);
	        }
	     }   
	}
	
	/**
	 * Unlike the review check, this always runs and always sets the Expired status, whatever the
	 * settings say.
	 */
	public void checkSolutionExpiryDateExpirationVerification() throws Exception{
		DataObject dob = SolutionUtil.getInstance().getSolutionExpiryDO();
        try {
            if(dob.containsTable("SolutionInfo"))
            {
                Iterator iter = dob.getRows("SolutionInfo");
                // Despite its name, this variable holds the ID of the Expired status.
                Long unApprovedStatus = SolutionDetailsUtil.getInstance().getSolutionStatusId("Expired");
                while(iter.hasNext())
                {
                    Row solutionRow = (Row) iter.next();
                    Long solutionId = (Long) solutionRow.get("SOLUTIONID");
                    SolutionCommentsUtil.getInstance().updateSolutionCommentsandStatus(solutionId,unApprovedStatus,"","System_Process_Schedule_Verification",Boolean.TRUE);
                    SolutionDetailsUtil.getInstance().deletePendingSolutionApprovers(solutionId);
                    SolutionUtil.getInstance().updateExpiryDateElapsed(solutionId, Boolean.TRUE);
                }
            }
        }  catch (Exception e) {
			logger.log(Level.SEVERE,"Exception while Solution Expiry verification schedule", e);
        }   
	}
}
