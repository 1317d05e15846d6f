package com.adventnet.servicedesk.kbase.util;

import com.adventnet.servicedesk.kbase.form.SolutionForm;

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
            SolutionUtil.getInstance().notifyOwners(solutionId, String.valueOf(type));
        }
    }

    /** Tells the solution's owners that it changed (approval status notification). */
    public void triggerSolutionNotifications(SolutionForm solution) throws Exception {
        if (solution != null && solution.getSolutionID() != null) {
            SolutionUtil.getInstance().notifyOwners(solution.getSolutionID(), "SolutionApprovalStatusChange");
        }
    }
}
