/*
 * Runs miscellaneous scheduled actions chosen by the action field of the JSON input. Only
 * SAMPLE_ENTRIES is handled; any other value just logs. For sample entries, operation ADD adds
 * sample data for user_id and every other operation deletes it. On failure the sample scheduler
 * status is set to false before the base class handles the failure.
 */
package com.calvodex.servicedesk.jobexecutors;

import com.calvodex.jobscheduler.JobInfoObject;
import com.calvodex.jobscheduler.JobInput;
import com.calvodex.sdpod.v3api.utils.SampleEntriesUtil;

import java.util.concurrent.TimeoutException;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class CommonActionsJobExecutor extends SDPJobExecutorImpl{

	Logger logger = Logger.getLogger(CommonActionsJobExecutor.class.getName());
	
	public CommonActionsJobExecutor(JobInfoObject jobInfoObject) {
		super(jobInfoObject);
	}
	
	@Override
    public void execute() throws Exception {
		JobInput jobInput = jobInfoObject.getJobInput();
		JSONObject jobInputJSONObject = jobInput.toJSONObject();
		String action = jobInputJSONObject.optString("action");
		logger.log(Level.INFO, "CommonActionsJobExecutor action::: {0}", action);
		if("SAMPLE_ENTRIES".equals(action)) {
			logger.log(Level.INFO, "Started processing SAMPLE_entries");
			// getLong and getString throw if user_id or operation is missing, so neither add nor
			// delete runs.
			Long userId = jobInputJSONObject.getLong("user_id");
			String operation = jobInputJSONObject.getString("operation");
			if("ADD".equals(operation)) {
				SampleEntriesUtil.getInstance().addSampleData(userId);
			} else {
				SampleEntriesUtil.getInstance().deleteSampleEntriesData(userId);
			}
		}
		logger.log(Level.FINE, "Successfully executed the job Id:: {0}", jobInfoObject.getJobId());
    }
	
	@Override
    public void onJobExecutionTimeOut(TimeoutException toe) throws Exception {
        logger.log(Level.INFO, "onJobExecutionTimeOut handling for the jobId: {0}", jobInfoObject.getJobId());
        // A timeout only logs and defers to the base class; the sample scheduler status is left
        // unchanged.
        super.onJobExecutionTimeOut(toe);
    }

    @Override
    public void onJobExecutionFailure(Exception e) throws Exception {
        logger.log(Level.INFO, "onJobExecutionFailure for JobId:: {0}", jobInfoObject.getJobId());
        // The status is reset on every failure, even when the requested action was not
        // SAMPLE_ENTRIES.
        SampleEntriesUtil.getInstance().setSampleSchedulerStatus(false);
        super.onJobExecutionFailure(e);
    }

}
