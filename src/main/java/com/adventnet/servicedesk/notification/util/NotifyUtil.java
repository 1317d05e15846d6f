package com.adventnet.servicedesk.notification.util;

import com.calvodex.jobscheduler.JobExecutorEnum;
import com.calvodex.servicedesk.notification.form.NotificationContentForm;
import java.util.ArrayList;


public class NotifyUtil {
private static NotifyUtil notifyUtil = null;

public static synchronized NotifyUtil getInstance() {
    if (notifyUtil == null) {
        notifyUtil = new NotifyUtil();
    }
    return notifyUtil;
}
public NotificationContentForm getNotificationDetailsForm(String p0) throws Exception { return null; }
public void sendNotification(Object p0, ArrayList p1) throws Exception { }
public void triggerNotification(Object p0, String p1, ArrayList p2, JobExecutorEnum p3, Long p4) throws Exception { }
}
