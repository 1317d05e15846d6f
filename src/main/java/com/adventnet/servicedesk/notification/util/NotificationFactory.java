package com.adventnet.servicedesk.notification.util;

import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataObject;
import com.calvodex.servicedesk.mailutils.OutgoingMail;
import java.util.Hashtable;
import java.util.Properties;
import org.json.JSONObject;


public class NotificationFactory {
public static NotificationFactory getInstance(){return null;}
public String getContentConfiguration(String p0) throws Exception { return null; }
public DataObject getGivenRangeOfConversationDO(String p0, Long p1, Long p2, Long p3, boolean p4, boolean p5) throws Exception { return null; }
public String[] getNotificationContent(String p0, Properties p1) throws Exception { return null; }
public String getNotifyToAddress(Long p0, String p1) throws Exception { return null; }
public SelectQuery getSelectQuery(String p0, Long p1) throws Exception { return null; }
public String getSubjectConfiguration(String p0) throws Exception { return null; }
public Hashtable getUsersToNofity(Long p0, String p1) throws Exception { return null; }
public void persistMailNotificationJSON(JSONObject p0, String p1, String p2, Long p3) throws Exception { }
public void populateNotificationTable(Long p0, Object p1, String p2, String p3, String p4, String p5, String p6, Object p7, Object p8, Object p9, String p10) throws Exception { }
public Long populateNotificationTable(Object p0, Long p1, String p2, String p3, String p4, String p5, String p6, Object p7, Object p8, Object p9, String p10, boolean p11) throws Exception { return null; }
public void populateNotificationWithModule(OutgoingMail p0) throws Exception { }
public String sendMail(OutgoingMail p0) throws Exception { return null; }
public String sendMailNotification(String p0, String p1, String p2) throws Exception { return null; }
public String sendMailNotification(String p0, String p1, String p2, Object p3) throws Exception { return null; }
public String sendMailNotification(String p0, String p1, String p2, Object p3, String p4) throws Exception { return null; }
public String sendMailNotification(Object p0, String p1, String p2, String p3, String p4, String p5, Object p6, Object p7, Object p8, Object p9, Object p10, String p11, Long p12, boolean p13) throws Exception { return null; }
public String sendMailNotificationAsHtml(String p0, String p1, String p2, Object p3) throws Exception { return null; }
public String sendMailNotificationAsHtml(String p0, String p1, String p2, Object p3, Object p4) throws Exception { return null; }
public String sendSMSNotification(String p0, Long p1, String p2, String p3, String p4, Long p5) throws Exception { return null; }
public void updateNotificationContent(String p0, String p1, String p2) throws Exception { }
}
