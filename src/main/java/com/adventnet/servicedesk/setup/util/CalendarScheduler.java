package com.adventnet.servicedesk.setup.util;



public class CalendarScheduler {
public static void disableTaskInputForSchedule(String p0) throws Exception { }
public static void enableCriticalTaskInputForSchedule(String p0, String p1) throws Exception { }
public static boolean isScheduleEnabled(String p0) throws Exception { return false; }
}
