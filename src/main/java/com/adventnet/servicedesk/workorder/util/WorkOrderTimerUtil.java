package com.adventnet.servicedesk.workorder.util;

import com.adventnet.persistence.DataObject;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.TimeZone;


public class WorkOrderTimerUtil {
public static WorkOrderTimerUtil getInstance(){return null;}
public HashMap getDayOperationalDetails(TimeZone p0, Long p1, boolean p2, Long p3) throws Exception { return null; }
public HashMap<String,Object> getDayOperationalDetails(TimeZone p0, long p1, Boolean p2, Long p3, HashMap p4) throws Exception { return null; }
public long getDueByTime(Long p0, Long p1, Long p2, Long p3, String p4, Object p5, boolean p6) throws Exception { return 0; }
public Long getOperationalHours(Long p0, Long p1, Long p2, boolean p3, boolean p4, boolean p5) throws Exception { return null; }
public Long getSLADeltaTime(HashMap p0, HashMap p1) throws Exception { return null; }
public HashMap getSLADetails(Long p0, Long p1, String p2, Object p3, boolean p4) throws Exception { return null; }
public Long getSLAEscalationNotificationTime(HashMap p0, Long p1, Long p2, boolean p3) throws Exception { return null; }
public long getTimeSpentOnReq(long p0, long p1, Long p2, Long p3, Long p4) throws Exception { return 0; }
public Long getTotalOnHoldTime(Long p0, TimeZone p1, Long p2, boolean p3, boolean p4, boolean p5, Long p6, Long p7) throws Exception { return null; }
public Long getWorkOrderSlaID(Long p0) throws Exception { return null; }
public Long getWorkingHoursDeltaTime(Long p0, Long p1, Long p2, HashMap p3, boolean p4, boolean p5, boolean p6) throws Exception { return null; }
public boolean isWorkingDay(GregorianCalendar p0, Long p1, Boolean p2, Boolean p3, Boolean p4) throws Exception { return false; }
public Long updateRequestOLAInfo(Long p0, DataObject p1, Long p2, Long p3, Long p4, DataObject p5, DataObject p6, Boolean p7, DataObject p8, Boolean p9) throws Exception { return null; }
}
