package com.adventnet.servicedesk.kbase.util;

import com.adventnet.servicedesk.kbase.form.SolutionForm;
import java.util.ArrayList;


public class SolutionNotificationUtil {
private static SolutionNotificationUtil solutionNotificationUtil = null;

public static synchronized SolutionNotificationUtil getInstance() {
    if (solutionNotificationUtil == null) {
        solutionNotificationUtil = new SolutionNotificationUtil();
    }
    return solutionNotificationUtil;
}
public void notifyEscalatedSolution(Long p0, ArrayList p1) throws Exception { }
public void triggerSolutionNotifications(SolutionForm p0) throws Exception { }
}
