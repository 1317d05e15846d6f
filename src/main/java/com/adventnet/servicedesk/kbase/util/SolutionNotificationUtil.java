/*
 * Sends solution notifications in two ways. notifyEscalatedSolution mails owners at once through
 * SolutionUtil.notifyOwners, one round per type. triggerSolutionNotifications instead queues an
 * approval-status notice on the solution notification job. The queued path only fires inside an
 * API request whose operation is approve or reject.
 */
package com.adventnet.servicedesk.kbase.util;

import com.adventnet.servicedesk.kbase.form.SolutionForm;
import com.adventnet.servicedesk.notification.util.NotifyUtil;
import com.calvodex.jobscheduler.JobExecutorEnum;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;

import java.util.ArrayList;

/**
 * Notifications of solutions: to their owners when review or expiry falls due, and on changes.
 */
public class SolutionNotificationUtil {

    private static SolutionNotificationUtil solutionNotificationUtil = null;

    private SolutionNotificationUtil() {
    }

    public static synchronized SolutionNotificationUtil getInstance() {
        if (solutionNotificationUtil == null) {
            solutionNotificationUtil = new SolutionNotificationUtil();
        }
        return solutionNotificationUtil;
    }

    /** Tells the solution's owners of each due notification type (review, expiry). */
    public void notifyEscalatedSolution(Long solutionId, ArrayList notifyTypes) throws Exception {
        for (Object type : notifyTypes) {
            // Each type is passed as text and selects the notification template; a type with no
            // template is logged and skipped inside notifyOwners. A null list throws.
            SolutionUtil.getInstance().notifyOwners(solutionId, String.valueOf(type));
        }
    }

    /**
     * Queues the notice of an approval or rejection of the solution to its owners (the solution
     * notification job sends it).
     */
    public void triggerSolutionNotifications(SolutionForm solution) throws Exception {
        APIRequest request = APIContext.getAPIRequest();
        // Outside an API request there is no operation, so nothing is queued.
        String operation = request == null ? null : request.convenienceOperationName;
        // Other operations, such as an edit, queue nothing, and a solution without an id is
        // skipped since the id is handed to the job.
        if (solution != null && solution.getSolutionID() != null && ("approve".equals(operation) || "reject".equals(operation))) {
            ArrayList<String> types = new ArrayList<String>();
            types.add("SolutionApprovalStatusChange");
            NotifyUtil.getInstance().triggerNotification(solution, "Solution", types, JobExecutorEnum.SOLUTION_NOTIFICATION_JOB, solution.getSolutionID());
        }
    }
}
