/*
 * Runs release notification jobs. For ENTITY_NAME Release, execute takes a Data map from the job's
 * object store and passes its mail fields, together with the job's USER_ID, to
 * ReleaseUtil.notifyAndPopulateDo. Any other entity name only produces the completion log.
 */
package com.calvodex.servicedesk.jobexecutors;

import com.calvodex.jobscheduler.JobInfoObject;
import com.calvodex.jobscheduler.JobInput;
import com.calvodex.jobscheduler.JobInputObjectStore;
import com.calvodex.servicedesk.release.utils.ReleaseUtil;

import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class ReleaseNotificationJobExecutor extends SDPJobExecutorImpl{
    Logger logger = Logger.getLogger(ReleaseNotificationJobExecutor.class.getName());

    public ReleaseNotificationJobExecutor(JobInfoObject jobInfoObject) {
        super(jobInfoObject);
    }

    @Override
    public void execute() throws Exception{
        logger.log(Level.FINE, "Started processing job: {0}", new Object[]{jobInfoObject.getJobId()});
        JobInput jobInput = jobInfoObject.getJobInput();
        JobInputObjectStore jobInputObjectStore = jobInfoObject.getJobInputObjectStore();
        JSONObject jobInputJSONObject = jobInput.toJSONObject();

        String entityName = jobInputJSONObject.optString("ENTITY_NAME");
        String notifyFrom = jobInputJSONObject.optString("NOTIFY_FROM");
        // A missing USER_ID reads as 0 and is turned into null.
        Long userId = jobInputJSONObject.optLong("USER_ID");
        if(userId == 0){
            userId = null;
        }

        if ("Release".equals(entityName)) {
            // Release jobs must store Data, or the first get throws NullPointerException. Each
            // value is cast to its expected type, so a value of another type throws
            // ClassCastException.
            HashMap data = (HashMap) jobInputObjectStore.getObject("Data");
            ReleaseUtil.getInstance().notifyAndPopulateDo((String)data.get("mode"),(String)data.get("module"),(Long)data.get("entityid"),(String)data.get("toaddress"),(String)data.get("ccaddress"),(String)data.get("subject"),(String)data.get("content"), userId,(String)data.get("contenttype"), (String)data.get("notifyTemplate"), (Boolean) data.get("sendpartial"));
        }
        // notifyFrom is read only for this log line.
        logger.log(Level.FINE, "Successfully executed the job Id:: {0}; notifyFrom: {1}", new Object[]{jobInfoObject.getJobId(),notifyFrom});
    }
}
