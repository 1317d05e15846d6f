package com.adventnet.servicedesk.kbase.util;

import com.adventnet.servicedesk.kbase.form.SolutionForm;
import java.util.ArrayList;


public class SolutionNotificationUtil {
public static SolutionNotificationUtil getInstance(){return null;}
public void notifyEscalatedSolution(Long p0, ArrayList p1) throws Exception { }
public void triggerSolutionNotifications(SolutionForm p0) throws Exception { }
}
