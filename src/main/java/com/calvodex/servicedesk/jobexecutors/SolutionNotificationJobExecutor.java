/*
 * Sends solution notifications as a scheduled job. When ENTITY_NAME is "Solution", it reads
 * NOTIFY_TYPES from the job input, loads the solution by ENTITY_ID and passes both to NotifyUtil.
 * Other entity names send nothing, yet the job still logs success. Thread context setup comes from
 * the parent class.
 */
package com.calvodex.servicedesk.jobexecutors;

import com.adventnet.servicedesk.kbase.form.SolutionForm;
import com.adventnet.servicedesk.kbase.util.SolutionUtil;
import com.adventnet.servicedesk.notification.util.NotifyUtil;
import com.calvodex.jobscheduler.JobInfoObject;
import com.calvodex.jobscheduler.JobInput;
import com.calvodex.jobscheduler.JobInputObjectStore;

import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class SolutionNotificationJobExecutor extends SDPJobExecutorImpl{
	
	Logger logger = Logger.getLogger(SolutionNotificationJobExecutor.class.getName());
	
	public SolutionNotificationJobExecutor(JobInfoObject jobInfoObject) {
		super(jobInfoObject);
	}

	@Override
	public void execute() throws Exception {
		logger.log(Level.FINE,"Started processing job: {0}; jobInfoObject: {1}",new Object[]{jobInfoObject.getJobId(),jobInfoObject});
		JobInput jobInput = jobInfoObject.getJobInput();
		JobInputObjectStore jobInputObjectStore = jobInfoObject.getJobInputObjectStore();
		JSONObject jobInputJSONObject = jobInput.toJSONObject();
		logger.log(Level.FINE,"execute:::jobInput: {0}; jobInputObjectStore: {1}",new Object[]{jobInput, jobInputObjectStore });
		String entityName = jobInputJSONObject.optString("ENTITY_NAME");
        Long entityId = jobInputJSONObject.optLong("ENTITY_ID");
		String notifyFrom = jobInputJSONObject.optString("NOTIFY_FROM");
		 if ("Solution".equals(entityName)) {
			 // NOTIFY_TYPES is required: getJSONArray throws when it is missing, failing the job
			 // before anything is sent.
			 ArrayList notifyTypes = (ArrayList) jobInfoObject.getJobInput().toJSONObject().getJSONArray("NOTIFY_TYPES").toList();
             SolutionForm solutionForm = SolutionUtil.getInstance().getSolutionDetails(entityId);
             NotifyUtil.getInstance().sendNotification(solutionForm, notifyTypes);
         }
		// Logged even when ENTITY_NAME was not "Solution" and nothing was sent.
		logger.log(Level.INFO,"Solution-->Successfully executed the job Id:: {0}; notifyFrom: {1}",new Object[]{jobInfoObject.getJobId(),notifyFrom});
	}

}
