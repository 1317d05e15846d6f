/*
 * Computes request timers against a site's working calendar: SLA and OLA due times, the SLA length
 * in working milliseconds, working time between two instants, hold time and total time spent. SLA
 * rows supply due-by days, hours and minutes plus three override flags (operational hours,
 * holidays, weekends), and those flags decide which days and hours count. Most due times and
 * durations are delegated to SLAUtil, while getWorkingHoursDeltaTime and isWorkingDay walk the
 * calendar here. getTimeSpentOnReq chains SLA lookup, duration and hold time, and
 * updateRequestOLAInfo writes a computed OLA due time into WO_Group_OLA_Info.
 */
package com.adventnet.servicedesk.workorder.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.calvodex.sdpod.v3api.utils.OperationalHourUtil;
import com.calvodex.servicedesk.common.sla.SLAUtil;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.TimeZone;

/**
 * Request timers: SLA and OLA due times and time spent, counted over the site's working time
 * (operational hours, weekends and holidays, each of which an SLA may override), less the time
 * the request was on hold.
 */
public class WorkOrderTimerUtil {

    /**
     * Lazily created singleton; the class keeps no other state, so one shared instance serves all
     * callers.
     */
    private static WorkOrderTimerUtil workOrderTimerUtil = null;

    private WorkOrderTimerUtil() {
    }

    /**
     * Synchronized so two threads racing on first use cannot each create an instance.
     */
    public static synchronized WorkOrderTimerUtil getInstance() {
        if (workOrderTimerUtil == null) {
            workOrderTimerUtil = new WorkOrderTimerUtil();
        }
        return workOrderTimerUtil;
    }

    private static Criteria eq(String table, String column, Object value) {
        return new Criteria(Column.getColumn(table, column), value, QueryConstants.EQUAL);
    }

    /**
     * Reads a numeric column as a long: null gives 0, and any other value is parsed from its
     * string form, so Long, Integer or digit strings all work while a non-numeric value throws
     * NumberFormatException.
     */
    private static long value(Object o) {
        return o == null ? 0L : Long.parseLong(o.toString());
    }

    /**
     * The SLA's times and overrides: DUEBYDAYS/HOURS/MINUTES (the first-response ones for type
     * "FR"), IS24HourSLA, ISHolidayEnableSLA, ISWeekendEnableSLA.
     */
    public HashMap getSLADetails(Long slaId, Long siteId, String type, Object helpdeskId, boolean isCatalogTemplate) throws Exception {
        HashMap details = new HashMap();
        // Returns null rather than an empty map when no SLA id is given or no SLADefinition row
        // matches, and getDueByTime tests for exactly that.
        Row sla = slaId == null ? null : DBUtilities.getInstance().getTheFirstRow("SLADefinition", eq("SLADefinition", "SLAID", slaId));
        if (sla == null) {
            return null;
        }
        // For type FR in any case the FR_ columns are read; any other type, null included, reads
        // the resolution columns.
        String prefix = "FR".equalsIgnoreCase(type) ? "FR_" : "";
        details.put("DUEBYDAYS", value(sla.get(prefix + "DUEBYDAYS")));
        details.put("DUEBYHOURS", value(sla.get(prefix + "DUEBYHOURS")));
        details.put("DUEBYMINUTES", value(sla.get(prefix + "DUEBYMINUTES")));
        // Boolean.TRUE.equals turns a null or false override into false, so every flag in the map
        // is a non-null Boolean.
        details.put("IS24HourSLA", Boolean.TRUE.equals(sla.get("OVERRIDEOH")));
        details.put("ISHolidayEnableSLA", Boolean.TRUE.equals(sla.get("OVERRIDEHOLIDAYS")));
        details.put("ISWeekendEnableSLA", Boolean.TRUE.equals(sla.get("OVERRIDEWEEKENDS")));
        details.put("SLANAME", sla.get("SLANAME"));
        return details;
    }

    /** The due-by time of a request created at the time under the SLA (type SLA or FR). */
    public long getDueByTime(Long slaId, Long createdTime, Long siteId, Long workOrderId, String type, Object helpdeskId, boolean isCatalogTemplate) throws Exception {
        HashMap sla = getSLADetails(slaId, siteId, type, helpdeskId, isCatalogTemplate);
        // -1 signals that no SLA was found, kept apart from any real due time.
        if (sla == null) {
            return -1L;
        }
        // The casts hold because getSLADetails stores boxed Long and Boolean values under these
        // keys.
        return SLAUtil.getInstance().findTime(createdTime, (Long) sla.get("DUEBYDAYS"), (Long) sla.get("DUEBYHOURS"), (Long) sla.get("DUEBYMINUTES"),
                siteId, (Boolean) sla.get("IS24HourSLA"), (Boolean) sla.get("ISHolidayEnableSLA"), (Boolean) sla.get("ISWeekendEnableSLA"));
    }

    /** The SLA of the request. */
    public Long getWorkOrderSlaID(Long workOrderId) throws Exception {
        return DBUtilities.getInstance().getResultObject("WorkOrder", eq("WorkOrder", "WORKORDERID", workOrderId), "SLAID");
    }

    /** The site's operational details of the day of the time (STARTTIME, ENDTIME, breaks, dayOperationalTime). */
    public HashMap getDayOperationalDetails(TimeZone timeZone, Long time, boolean overrideOH, Long siteId) throws Exception {
        // Passes null for the operational-hours map, unlike the overload below which forwards one
        // the caller already holds.
        return OperationalHourUtil.getInstance().returnSiteCommonDetailsInMs(null, siteId, time, timeZone, overrideOH);
    }

    public HashMap<String, Object> getDayOperationalDetails(TimeZone timeZone, long time, Boolean overrideOH, Long siteId, HashMap operationalHours) throws Exception {
        // A null overrideOH counts as false.
        return OperationalHourUtil.getInstance().returnSiteCommonDetailsInMs(operationalHours, siteId, time, timeZone, Boolean.TRUE.equals(overrideOH));
    }

    /** The SLA's length in working milliseconds: days of the day's operational time, plus hours and minutes. */
    public Long getSLADeltaTime(HashMap slaDetails, HashMap operationalDetails) {
        // One SLA day lasts the site's operational time per day (dayOperationalTime, in ms), or a
        // full 24 hours when none is known. Example: 2 days, 3 hours, 30 minutes on an 8-hour day
        // gives 2×28,800,000 + 10,800,000 + 1,800,000 = 70,200,000 ms (19.5 hours).
        long dayTime = operationalDetails != null && operationalDetails.get("dayOperationalTime") != null ? (Long) operationalDetails.get("dayOperationalTime") : 24L * 60 * 60 * 1000;
        return value(slaDetails.get("DUEBYDAYS")) * dayTime + value(slaDetails.get("DUEBYHOURS")) * 60 * 60 * 1000 + value(slaDetails.get("DUEBYMINUTES")) * 60 * 1000;
    }

    /**
     * Working time between the two times at the site: day by day, the part of each working day
     * that falls in the site's hours (the whole day for a round-the-clock site or when the
     * operational hours are overridden), less the break. The day's hours are those of the start
     * day (operationalDetails: dayStartTime, dayClosureTime, breakStartTime, breakEndTime).
     */
    public Long getWorkingHoursDeltaTime(Long startTime, Long endTime, Long siteId, HashMap operationalDetails, boolean overrideHolidays, boolean overrideWeekends, boolean overrideOH) throws Exception {
        // A missing bound, or an empty or reversed range, yields zero rather than a negative time.
        if (startTime == null || endTime == null || endTime <= startTime) {
            return 0L;
        }
        TimeZone zone = HdServiceDeskUtil.getInstance().getTimeZone(siteId);
        // Whole days count when operational hours are overridden, the site is 24x7, or the day's
        // start or closure is unknown.
        boolean allDay = overrideOH || operationalDetails == null || Boolean.TRUE.equals(operationalDetails.get("is24X7"))
                || operationalDetails.get("dayStartTime") == null || operationalDetails.get("dayClosureTime") == null;
        // Truncates the start instant to midnight in the site's time zone; the loop then steps one
        // calendar day at a time from there.
        GregorianCalendar day = new GregorianCalendar(zone);
        day.setTimeInMillis(startTime);
        day.set(Calendar.HOUR_OF_DAY, 0);
        day.set(Calendar.MINUTE, 0);
        day.set(Calendar.SECOND, 0);
        day.set(Calendar.MILLISECOND, 0);
        long[] offsets = null;
        if (!allDay) {
            // The day's hours arrive as instants on the start day; as offsets from that midnight
            // they can be placed on every later day. Missing break times give offset 0 for both,
            // so the break test below fails and nothing is subtracted.
            long base = day.getTimeInMillis();
            offsets = new long[] { offset(operationalDetails.get("dayStartTime"), base), offset(operationalDetails.get("dayClosureTime"), base),
                    offset(operationalDetails.get("breakStartTime"), base), offset(operationalDetails.get("breakEndTime"), base) };
        }
        long total = 0L;
        // Runs while the current day's midnight is before the end, so the end day is visited too;
        // overlap clips the first and last days to the real range.
        while (day.getTimeInMillis() < endTime) {
            long dayStart = day.getTimeInMillis();
            // A clone, so advancing next leaves day unchanged for this iteration's working-day
            // test.
            GregorianCalendar next = (GregorianCalendar) day.clone();
            next.add(Calendar.DAY_OF_MONTH, 1);
            // Weekends and holidays add nothing unless overridden.
            if (isWorkingDay(day, siteId, overrideWeekends, overrideHolidays, overrideOH)) {
                if (allDay) {
                    total += overlap(startTime, endTime, dayStart, next.getTimeInMillis());
                } else {
                    // Example with hours 9:00–18:00, break 13:00–14:00 and a range 10:00–16:00 on
                    // one working day: overlap with the open hours is 6 h, the break overlap is 1
                    // h, giving 5 h.
                    total += overlap(startTime, endTime, dayStart + offsets[0], dayStart + offsets[1]);
                    if (offsets[3] > offsets[2]) {
                        // The break is first clipped to the open hours, so no part of it outside
                        // them is subtracted for time that was never counted.
                        total -= overlap(startTime, endTime, Math.max(dayStart + offsets[2], dayStart + offsets[0]), Math.min(dayStart + offsets[3], dayStart + offsets[1]));
                    }
                }
            }
            day = next;
        }
        return total;
    }

    /**
     * A null time gives offset 0, that is, midnight of the start day.
     */
    private static long offset(Object time, long dayStart) {
        return time == null ? 0L : ((Long) time) - dayStart;
    }

    /**
     * Length of the intersection of [start,end) and [from,to), never negative; for 10–16 against
     * 9–18 it is min(16,18) − max(10,9) = 6.
     */
    private static long overlap(long start, long end, long from, long to) {
        return Math.max(0L, Math.min(end, to) - Math.max(start, from));
    }

    public Long getOperationalHours(Long startTime, Long endTime, Long siteId, boolean overrideOH, boolean overrideHolidays, boolean overrideWeekends) throws Exception {
        return SLAUtil.getInstance().getTimeDuration(startTime, endTime, siteId, overrideOH, overrideHolidays, overrideWeekends);
    }

    /** The time an escalation ({days, hours, minutes}) falls due after the start. */
    public Long getSLAEscalationNotificationTime(HashMap escalation, Long startTime, Long siteId, boolean overrideOH) throws Exception {
        // Escalations keep weekends and holidays: only the operational-hours override comes from
        // the caller, and the other two are passed as false.
        return SLAUtil.getInstance().findTime(startTime, value(escalation.get("days")), value(escalation.get("hours")), value(escalation.get("minutes")),
                siteId, overrideOH, Boolean.FALSE, Boolean.FALSE);
    }

    /** Whether the day is a working day at the site: not a weekend or holiday, unless overridden. */
    public boolean isWorkingDay(GregorianCalendar day, Long siteId, Boolean overrideWeekends, Boolean overrideHolidays, Boolean overrideOH) throws Exception {
        // Saturday and Sunday are the weekend days, read in the calendar's own time zone.
        int weekday = day.get(Calendar.DAY_OF_WEEK);
        if (!Boolean.TRUE.equals(overrideWeekends) && (weekday == Calendar.SATURDAY || weekday == Calendar.SUNDAY)) {
            return false;
        }
        if (!Boolean.TRUE.equals(overrideHolidays)) {
            // Every holiday row of the site is scanned for each day checked; a row without a date
            // is skipped.
            Iterator rows = HdServiceDeskUtil.getInstance().getHolidayDO(siteId).getRows("HolidayDefinition");
            while (rows.hasNext()) {
                Row row = (Row) rows.next();
                if (row.get("HOLIDAYDATE") == null) {
                    continue;
                }
                // The holiday date is read in the day's time zone so month and day compare on the
                // same calendar.
                Calendar holiday = Calendar.getInstance(day.getTimeZone());
                holiday.setTimeInMillis(((java.util.Date) row.get("HOLIDAYDATE")).getTime());
                boolean sameDay = holiday.get(Calendar.MONTH) == day.get(Calendar.MONTH)
                        && holiday.get(Calendar.DAY_OF_MONTH) == day.get(Calendar.DAY_OF_MONTH);
                // A recurring holiday matches on month and day in any year, while a one-off
                // holiday also needs the same year. Example: a recurring 25 December marks every
                // 25 December as non-working.
                if (sameDay && (Boolean.TRUE.equals(row.get("ISRECURRING")) || holiday.get(Calendar.YEAR) == day.get(Calendar.YEAR))) {
                    return false;
                }
            }
        }
        return true;
    }

    /** Working time the request was on hold (RequestOnHold), up to the end time (now when null). */
    public Long getTotalOnHoldTime(Long workOrderId, TimeZone timeZone, Long siteId, boolean overrideOH, boolean overrideHolidays, boolean overrideWeekends, Long dueByTime, Long endTime) throws Exception {
        long total = 0L;
        // The cut-off is the given end time or, when absent, the current clock.
        long limit = endTime != null ? endTime : System.currentTimeMillis();
        Iterator rows = DataAccess.get("RequestOnHold", eq("RequestOnHold", "WORKORDERID", workOrderId)).getRows("RequestOnHold");
        while (rows.hasNext()) {
            Row row = (Row) rows.next();
            Long start = (Long) row.get("STARTTIME");
            // An open hold with no ENDTIME runs to the cut-off, and a closed hold is clipped to
            // it. Example: a hold from 10:00 still open with a cut-off of 12:00 counts
            // 10:00–12:00.
            Long end = row.get("ENDTIME") == null ? limit : Math.min((Long) row.get("ENDTIME"), limit);
            // Holds with no start, or starting at or after the cut-off, add nothing.
            if (start != null && end > start) {
                // Each hold is measured in working time under the same overrides as the request.
                total += SLAUtil.getInstance().getTimeDuration(start, end, siteId, overrideOH, overrideHolidays, overrideWeekends);
            }
        }
        return total;
    }

    /** Working time between creation and completion, less the time on hold. */
    public long getTimeSpentOnReq(long createdTime, long completedTime, Long workOrderId, Long siteId, Long slaId) throws Exception {
        return getTimeSpentOnReq(createdTime, completedTime, workOrderId, siteId, slaId, Boolean.TRUE);
    }

    /** As above; with excludeOnHold false, the time on hold counts too. */
    public long getTimeSpentOnReq(long createdTime, long completedTime, Long workOrderId, Long siteId, Long slaId, Boolean excludeOnHold) throws Exception {
        // Without an SLA all three flags stay false, so site hours, weekends and holidays all
        // apply.
        HashMap sla = slaId == null ? null : getSLADetails(slaId, siteId, "SLA", null, false);
        sla = sla == null ? new HashMap() : sla;
        boolean overrideOH = Boolean.TRUE.equals(sla.get("IS24HourSLA"));
        boolean overrideHolidays = Boolean.TRUE.equals(sla.get("ISHolidayEnableSLA"));
        boolean overrideWeekends = Boolean.TRUE.equals(sla.get("ISWeekendEnableSLA"));
        long spent = SLAUtil.getInstance().getTimeDuration(createdTime, completedTime, siteId, overrideOH, overrideHolidays, overrideWeekends);
        if (Boolean.TRUE.equals(excludeOnHold)) {
            // The completion time is the cut-off, so holds still open at completion count up to
            // it.
            spent -= getTotalOnHoldTime(workOrderId, null, siteId, overrideOH, overrideHolidays, overrideWeekends, null, completedTime);
        }
        // Clamped at zero: for example 5 h spent and 6 h on hold returns 0.
        return Math.max(spent, 0L);
    }

    /**
     * Starts the OLA of the group the request moved to: the group's OLA under the SLA gives its
     * due time, kept in WO_Group_OLA_Info; returns the due time, or null when the group has no OLA.
     */
    public Long updateRequestOLAInfo(Long workOrderId, DataObject workOrderDO, Long olaId, Long queueId, Long currentTime, DataObject groupInfoDO,
            DataObject groupAssessDO, Boolean isNewGroup, DataObject historyDO, Boolean reopened) throws Exception {
        // Returns null when no OLA id is given or no OLADefinition row matches.
        Row ola = olaId == null ? null : DBUtilities.getInstance().getTheFirstRow("OLADefinition", eq("OLADefinition", "OLAID", olaId));
        if (ola == null) {
            return null;
        }
        // The site comes from the work-order data object when it carries a WorkOrder table;
        // otherwise null is handed to findTime.
        Long siteId = workOrderDO != null && workOrderDO.containsTable("WorkOrder") ? (Long) workOrderDO.getFirstValue("WorkOrder", "SITEID") : null;
        // OLA due times take no overrides: site hours, weekends and holidays all apply.
        Long due = SLAUtil.getInstance().findTime(currentTime, value(ola.get("DUEBYDAYS")), value(ola.get("DUEBYHOURS")), value(ola.get("DUEBYMINUTES")),
                siteId, Boolean.FALSE, Boolean.FALSE, Boolean.FALSE);
        // One row per request and group (WORKORDERID, QUEUEID): an existing row is reset,
        // otherwise a new one is built.
        DataObject infoDO = DataAccess.get("WO_Group_OLA_Info", eq("WO_Group_OLA_Info", "WORKORDERID", workOrderId).and(eq("WO_Group_OLA_Info", "QUEUEID", queueId)));
        Row info;
        if (infoDO.isEmpty()) {
            info = new Row("WO_Group_OLA_Info");
            info.set("WORKORDERID", workOrderId);
            info.set("QUEUEID", queueId);
        } else {
            info = infoDO.getFirstRow("WO_Group_OLA_Info");
        }
        info.set("ASSIGNED_TIME", currentTime);
        // The allowed time is the plain difference in milliseconds; for example assigned at 1,000
        // and due at 5,000 gives 4,000.
        info.set("ALLOWED_TIME", due - currentTime);
        info.set("IS_CURRENT_GROUP", Boolean.TRUE);
        info.set("IS_VIOLATED", Boolean.FALSE);
        // infoDO is still empty here for a new row because the row is added to it only in this
        // branch, so the same test picks add or update.
        if (infoDO.isEmpty()) {
            infoDO.addRow(info);
            DataAccess.add(infoDO);
        } else {
            infoDO.updateRow(info);
            DataAccess.update(infoDO);
        }
        return due;
    }
}
