package com.adventnet.servicedesk.common;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.servicedesk.mail.fetcher.FetcherConnectionMap;
import com.calvodex.servicedesk.mailutils.FetcherException;
import java.util.HashMap;
import java.util.Properties;
import javax.servlet.http.HttpServletRequest;
import org.json.JSONObject;


public class MailUtilities {
private static MailUtilities mailUtilities = null;

public static synchronized MailUtilities getInstance() {
    if (mailUtilities == null) {
        mailUtilities = new MailUtilities();
    }
    return mailUtilities;
}
public void checkAndAddMailProperties(String p0, Properties p1) throws Exception { }
public void closeResources(FetcherConnectionMap p0) { }
public String getApplicationSpecificMailConfigValue(String p0, String p1) { return null; }
public HashMap<String,Object> getCommonMailProperties() throws Exception { return null; }
public DataObject getEnabledOutgoingEWSMailServer() throws Exception { return null; }
public String getFromAddress() throws Exception { return null; }
public static Row getGraphServerRow(boolean p0) throws Exception { return null; }
public Long getHelpdeskIdForScheduleId(Long p0) throws Exception { return null; }
public FetcherConnectionMap getIncomingConnectionMap(boolean p0, String p1) throws Exception { return null; }
public FetcherConnectionMap getIncomingConnectionMap(boolean p0, String p1, String p2) throws Exception { return null; }
public String getIncomingMailAliases() throws Exception { return null; }
public String getInstanceIdHeaderValue() throws Exception { return null; }
public String getMailConfigValue(String p0, String p1) { return null; }
public String getMailFetchingScheduleName() throws Exception { return null; }
public JSONObject getOutgoingEmailAddress() throws Exception { return null; }
public DataObject getOutgoingMailAliases() throws Exception { return null; }
public String getRootCauseAsString(Object p0) throws Exception { return null; }
public static Throwable getRootException(FetcherException p0) throws FetcherException { return null; }
public String getSelectedIncomingServer() throws Exception { return null; }
public String getSelectedOutgoingServer() throws Exception { return null; }
public boolean isMailDebugEnabled() throws Exception { return false; }
public boolean isMailFetchingScheduleRunning() { return false; }
public static boolean isNullOrEmptyString(String p0) { return false; }
public void notifyTechSpace(String p0) { }
public static void setInfoAlert(HttpServletRequest p0, String p1) throws Exception { }
public void stopMailFetchingSchedule(String p0) throws Exception { }
}
