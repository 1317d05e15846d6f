/*
 * Computes SLA due times and working-time durations for a site, and maintains the escalation
 * pipeline and the OLA (per-group due time) rows tied to an SLA definition. The day/hour/minute
 * findTime turns its inputs into milliseconds and hands them to the millisecond findTime. That
 * method walks working days using the site's time zone, operational hours, breaks, holidays and
 * weekends, as reported by WorkOrderTimerUtil and OperationalHourUtil. The escalation methods
 * write or delete rows in the module's pipeline table, and copy escalation settings between JSON
 * and SLA_WOStates rows of a caller's DataObject. The OLA methods translate between a JSON map
 * keyed by group set and OLADefinition rows, and keep those rows in step when a group is renamed
 * or removed.
 */
package com.calvodex.servicedesk.common.sla;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.DeleteUtil;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.common.StringUtil;
import com.adventnet.servicedesk.util.QueueUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.adventnet.servicedesk.workorder.util.WorkOrderTimerUtil;
import com.calvodex.sdpod.v3api.utils.OperationalHourUtil;
import com.calvodex.servicedesk.common.ReadOnlyMap;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Singleton: the private constructor leaves getInstance as the only way to create it, and its
 * state is just rUtil and the logger, so every caller shares the one instance.
 */
public class SLAUtil {

    /**
     * Fetched once in the constructor; populateEscalations builds and persists its DataObject
     * through it.
     */
    protected ResourcesUtil rUtil = null;
    /**
     * Created lazily by getInstance, which is synchronized so that concurrent first calls build
     * only one instance.
     */
    private static SLAUtil instance = null;
    private Logger logger = Logger.getLogger(SLAUtil.class.getName());
    /**
     * Keys of the per-group-set OLA JSON; handleOLADetails reads them and getOLADetails writes
     * them, so both sides share one shape.
     */
    private static final String GROUPS = "groups";
    private static final String DAYS = "days";
    private static final String HOURS = "hours";
    private static final String MINUTES = "minutes";
    private static final String DESCRIPTION = "description";

    private SLAUtil() throws Exception {
        rUtil = ResourcesUtil.getInstance();
    }

    public static synchronized SLAUtil getInstance() throws Exception {
        if (instance == null) {
            instance = new SLAUtil();
        }
        return instance;
    }

    /**
     * Returns the instant reached by adding days, hours and minutes to startTime for the site.
     * When all three overrides are true this is plain calendar arithmetic; otherwise the amount
     * becomes milliseconds for the millisecond findTime, which skips non-working time. Without
     * overrideOH a day counts as the start day's operational time, so 2 days 3 hours with an
     * 8-hour working day becomes 16h + 3h = 19h, or 68,400,000 ms. With overrideOH a day counts as
     * 24 hours.
     */
    public Long findTime(Long startTime, Long daysToAdd, Long hoursToAdd, Long minutesToAdd, Long siteId, Boolean overrideOH, Boolean overrideHolidays, Boolean overrideWeekends) throws Exception {
        logger.log(Level.FINE, "SLAUtil.findTime() : startTime : {0}, daysToAdd : {1}, hoursToAdd : {2}, minutesToAdd : {3}, siteId : {4}, overrideOH : {5}, overrideHolidays : {6}, overrideWeekends : {7}", new Object[]{startTime, daysToAdd, hoursToAdd, minutesToAdd, siteId, overrideOH, overrideHolidays, overrideWeekends});
        // A null zone makes the calendars here and in the millisecond findTime fall back to the
        // JVM default zone.
        TimeZone timezone = ServiceDeskUtil.getInstance().getTimeZone(siteId);
        // With holidays, weekends and operational hours all overridden nothing is skipped, so the
        // amount is added as clock time without loading operational hours.
        if (overrideWeekends && overrideHolidays && overrideOH) {
            logger.log(Level.FINE, "SLAUtil.findTime() : use calender since all overrides are true. time zone of this site : {0}", timezone);
            GregorianCalendar c = null;
            if (timezone == null) {
                c = new GregorianCalendar(Locale.US);
            } else {
                c = new GregorianCalendar(timezone, Locale.US);
            }
            logger.log(Level.FINE, "SLAUtil.findTime() : time zone applied for calculation(could be either the site's time zone OR timezone of server) : {0}", c.getTimeZone());
            logger.log(Level.FINE, "SLAUtil.findTime() : startTime : {0}", new Date(startTime.longValue()));
            c.setTimeInMillis(startTime.longValue());
            // Calendar field 5 is DATE, 10 is HOUR and 12 is MINUTE; adding whole days through the
            // calendar keeps the wall-clock time across daylight-saving changes, so a day here is
            // not always 24 elapsed hours.
            c.add(5, daysToAdd.intValue());
            c.add(10, hoursToAdd.intValue());
            c.add(12, minutesToAdd.intValue());

            logger.log(Level.FINE, "SLAUtil.findTime() : calculated end time(return value) : {0}", new Date(c.getTimeInMillis()));
            return c.getTimeInMillis();
        }
        // Only dayOperationalTime is read from this map, and only when overrideOH is false.
        HashMap operationalDetails = OperationalHourUtil.getInstance().returnSiteCommonDetailsInMs(null, siteId, startTime, timezone, overrideOH);
        Long millisecondsToAdd = 0L;
        if (overrideOH) {
            // Computed in seconds and scaled to milliseconds on the next line; 1 day 2 hours 30
            // minutes is 86,400 + 7,200 + 1,800 = 95,400 s, or 95,400,000 ms.
            millisecondsToAdd = (long) ((daysToAdd.intValue() * 24 * 60 * 60) + (hoursToAdd.intValue() * 60 * 60) + (minutesToAdd.intValue() * 60));
            millisecondsToAdd = millisecondsToAdd * 1000;
        } else {
            // Days are multiplied by the start day's operational time in milliseconds, while hours
            // and minutes stay plain clock durations.
            long operTime = daysToAdd.intValue() * (Long) operationalDetails.get("dayOperationalTime");
            millisecondsToAdd = operTime + ((hoursToAdd.intValue() * 60 * 60) + (minutesToAdd.intValue() * 60)) * 1000L;
        }
        // The holiday and weekend overrides are passed on, so the millisecond version still skips
        // those days unless they are overridden.
        return findTime(startTime, millisecondsToAdd, siteId, overrideOH, overrideHolidays, overrideWeekends);
    }

    /*
     Computes the time reached by adding millisecondsToAdd of working time to startTime.
     1. If the start day is a working day, millisecondsToAdd is extended by the working time already elapsed
        on that day before startTime (break time excluded), or by the whole day's operational time when
        startTime is after the day's closure; the calculation then continues from the day's start time.
     2. Otherwise the next working day (honouring the holiday and weekend overrides) is used as the start.
     3. Whole days of operational time are consumed, moving through working days, until the remainder
        fits within one day.
     4. The remainder is added to that day's start time and shifted past the break when one is configured.
     */
    public Long findTime(Long startTime, Long millisecondsToAdd, Long siteId, Boolean overrideOH, Boolean overrideHolidays, Boolean overrideWeekends) throws Exception {
        // Used only to log how long the whole calculation took.
        Long methodStartTime = System.currentTimeMillis();
        logger.log(Level.INFO, "SLAUtil.findTime() : methodStartTime :{0} startTime : {1}, millisecondsToAdd : {2}, siteId : {3}, overrideOH : {4}, overrideHolidays : {5}, overrideWeekends : {6}", new Object[]{new Date(methodStartTime), startTime, millisecondsToAdd, siteId, overrideOH, overrideHolidays, overrideWeekends});
        GregorianCalendar cal = null;
        TimeZone timeZone = ServiceDeskUtil.getInstance().getTimeZone(siteId);
        logger.log(Level.FINE, "SLAUtil.findTime() : time zone for site : {0}", timeZone);
        if (timeZone != null) {
            cal = (GregorianCalendar) Calendar.getInstance(timeZone, Locale.US);
        } else {
            cal = (GregorianCalendar) Calendar.getInstance(Locale.US);
        }
        logger.log(Level.FINE, "SLAUtil.findTime() : time zone applied for calculation(could be either the site's time zone OR timezone of server) : {0}", cal.getTimeZone());

        OperationalHourUtil.getInstance();
        // The site's full operational-hour configuration is loaded once and passed to every
        // getDayOperationalDetails call below, so each day looked up in the loops reuses it.
        HashMap completeOperationalDetails = OperationalHourUtil.getOperData(siteId);

        /* getting the operational hours configuration in ms */
        HashMap<String, Object> dayDetails = OperationalHourUtil.getInstance().returnSiteCommonDetailsInMs(completeOperationalDetails, siteId, startTime, timeZone, overrideOH);
        Boolean is24X7 = false;
        // is24X7 stays false when the key is absent; it is passed to every isWorkingDay check in
        // this method.
        if (dayDetails.containsKey("is24X7") && (Boolean) dayDetails.get("is24X7")) {
            is24X7 = true;
        }

        logger.log(Level.INFO, "SLAUtil.findTime() : calculation start time : {0}", new Date(startTime.longValue()));
        //using timeZone from above in this method and converting timeStamp to site based timestamp
        cal.setTimeInMillis(startTime.longValue());

        logger.log(Level.FINE, "SLAUtil.findTime() : calculation start time in cal : " + cal);

        //day details
        Long dayStartTime = 0L;
        Long dayClosureTime = 0L;
        Long dayOperationalTime = 0L;
        Long breakStartTime = 0L;
        Long breakEndTime = 0L;
        Boolean isBreakAvailable = false;
        //check whether the start day itself is a working day
        if (WorkOrderTimerUtil.getInstance().isWorkingDay(cal, siteId, is24X7, overrideHolidays, overrideWeekends)) {
            logger.log(Level.FINE, "SLAUtil.findTime() : start day is a working day");

            //fetch the operational details of the start day for this site
            dayDetails = WorkOrderTimerUtil.getInstance().getDayOperationalDetails(timeZone, cal.getTimeInMillis(), overrideOH, siteId, completeOperationalDetails);

            dayStartTime = (Long) dayDetails.get("dayStartTime");
            dayClosureTime = (Long) dayDetails.get("dayClosureTime");
            dayOperationalTime = (Long) dayDetails.get("dayOperationalTime");
            breakStartTime = (Long) dayDetails.get("breakStartTime");
            breakEndTime = (Long) dayDetails.get("breakEndTime");
            isBreakAvailable = (Boolean) dayDetails.get("isBreakAvailable");
            // cal now holds the day's opening instant rather than startTime.
            cal.setTimeInMillis(dayStartTime);
            logger.log(Level.FINE, "Working day start time is {0}", new Date(cal.getTimeInMillis()));

            //if start time is greater than OH of Operation hour end time. Move it to next working day and add one day OH time to the days remaining
            if (startTime > dayClosureTime) {
                millisecondsToAdd += dayOperationalTime;
                logger.log(Level.FINE, "SLAUtil.findTime() : startTime > dayClosureTime.");
            } else if (startTime >= dayStartTime && startTime <= dayClosureTime) {
                //Checking if the startTime falls in the break and adusting milliseconds so the break time is not added
                if (isBreakAvailable && !overrideOH) {
                    if (startTime > breakStartTime && startTime <= breakEndTime) {
                        millisecondsToAdd += (breakStartTime - dayStartTime);
                    } else if (startTime > breakEndTime) {
                        millisecondsToAdd += ((startTime - dayStartTime) - (breakEndTime - breakStartTime));
                    } else {
                        millisecondsToAdd += (startTime - dayStartTime);
                    }
                } else {
                    millisecondsToAdd += (startTime - dayStartTime);
                }
                logger.log(Level.FINE, "SLAUtil.findTime() : startTime >= dayStartTime && startTime <= dayClosureTime.");
            } else {
                // A start before the opening adds nothing, so counting begins at the opening time.
                logger.log(Level.FINE, "SLAUtil.findTime() : startTime < dayStartTime.");
            }

        } else {
            //start day is not working day. Start from next working day
            logger.log(Level.FINE, "SLAUtil.findTime() : start day is not a working day");

            //finding next working day, since the current day is not working day
            while (!WorkOrderTimerUtil.getInstance().isWorkingDay(cal, siteId, is24X7, overrideHolidays, overrideWeekends)) {
                cal.add(Calendar.DATE, 1);
            }

            dayDetails = WorkOrderTimerUtil.getInstance().getDayOperationalDetails(timeZone, cal.getTimeInMillis(), overrideOH, siteId, completeOperationalDetails);
            // This value is the calendar's instant after stepping whole days, so it keeps
            // startTime's time of day; the final addition below reads dayStartTime again from
            // dayDetails.
            dayStartTime = cal.getTimeInMillis();
            dayOperationalTime = (Long) dayDetails.get("dayOperationalTime");
            cal.setTimeInMillis(dayStartTime);
            logger.log(Level.FINE, "Next working day found is : {0}", new Date(cal.getTimeInMillis()));
        }
        //to invoke while loop
        startTime = dayStartTime;
        logger.log(Level.INFO, "SLAUtil.findTime() : After initial adjustment.. startTime : {0} millisecondsToAdd : {1}", new Object[]{new Date(startTime), millisecondsToAdd});

        //find current system time in ms
        Long criticalStartTime = System.currentTimeMillis();
        logger.log(Level.FINE, "SLAUtil.findTime() : while loop start time : {0}", criticalStartTime);

        // The sign of the remaining amount picks the direction: zero or positive walks forward,
        // negative walks back through earlier working days.
        int dir = 0;
        if (millisecondsToAdd >= 0) {
            dir = 1;
        } else {
            dir = -1;
        }
        // Consume whole days of operational time, moving forward or backward through working days,
        // until the remaining milliseconds fit within one day.
        if (dir == 1) {
            // The strict greater-than makes an amount exactly equal to a day's operational time
            // end at that day's close, not at the next day's opening. Example with 8-hour days: 20
            // hours leaves 12 after the first day and 4 after the second, so the result is 4
            // working hours into the third working day.
            while (millisecondsToAdd > dayOperationalTime) {

                // The current day is consumed with its own length before moving on, and the next
                // day's length is fetched afterwards, so days of different lengths are each
                // subtracted correctly.
                millisecondsToAdd = millisecondsToAdd - dayOperationalTime;

                // Reset to the current day's opening before stepping, so the day step starts from
                // a known instant whatever cal last held.
                cal.setTimeInMillis(dayStartTime);
                cal.add(Calendar.DATE, dir);

                //finding next working day, since the current day is not working day
                while (!WorkOrderTimerUtil.getInstance().isWorkingDay(cal, siteId, is24X7, overrideHolidays, overrideWeekends)) {
                    cal.add(Calendar.DATE, dir);
                }
                dayDetails = WorkOrderTimerUtil.getInstance().getDayOperationalDetails(timeZone, cal.getTimeInMillis(), overrideOH, siteId, completeOperationalDetails);
                dayStartTime = (Long) dayDetails.get("dayStartTime");
                dayOperationalTime = (Long) dayDetails.get("dayOperationalTime");
            }
        } else {
            // Negative amounts step back to the previous working day and add its operational time
            // until the remainder is zero or more. Example with 8-hour days: -3 hours becomes 5
            // hours on the previous working day, so the result is 5 working hours after that day's
            // opening. On a working start day the elapsed time was already added, so -3 hours from
            // 11:00 enters as -1 hour.
            while (millisecondsToAdd < 0) {
                cal.setTimeInMillis(dayStartTime);
                cal.add(Calendar.DATE, dir);

                // finding next working day, since the current day is not working day.
                while (!WorkOrderTimerUtil.getInstance().isWorkingDay(cal, siteId, is24X7, overrideHolidays, overrideWeekends)) {
                    cal.add(Calendar.DATE, dir);
                }

                dayDetails = WorkOrderTimerUtil.getInstance().getDayOperationalDetails(timeZone, cal.getTimeInMillis(), overrideOH, siteId, completeOperationalDetails);
                dayStartTime = (Long) dayDetails.get("dayStartTime");
                dayOperationalTime = (Long) dayDetails.get("dayOperationalTime");

                millisecondsToAdd = millisecondsToAdd + dayOperationalTime;
            }
        }
        //to invoke final adjustments
        startTime = dayStartTime;
        logger.log(Level.INFO, "SLAUtil.findTime() : After Looping procedure completion.. startTime : {0} millisecondsToAdd {1}", new Object[]{new Date(startTime), millisecondsToAdd});
        cal.setTimeInMillis(startTime);

        Long criticalEndTime = System.currentTimeMillis();
        logger.log(Level.FINE, "SLAUtil.findTime() : while loop end time : {0}", criticalEndTime);
        logger.log(Level.FINE, "SLAUtil.findTime() : while loop time : {0} millisec", (criticalEndTime - criticalStartTime));

        //after iteration and before final adjustment
        logger.log(Level.INFO, "SLAUtil.findTime() : after iteration and before final adjustment... millisecondsToAdd : {0}, Calculated Date(intermediate only) : ", new Object[]{new Date(cal.getTimeInMillis())});
        //adding adjusted millisecondsToAdd to dayStartTime (from filtered operational hours configuration) 
        dayStartTime = (Long) dayDetails.get("dayStartTime");
        // After the loops millisecondsToAdd is between zero and this day's operational time.
        cal.setTimeInMillis(dayStartTime + millisecondsToAdd);
        Long timeAfterAddingMs = cal.getTimeInMillis();
        // Making further adjustments to take break time out from result...
        isBreakAvailable = (Boolean) dayDetails.get("isBreakAvailable");
        // The remainder is working time, so a result that lands in or after the break is pushed
        // later by the break. With a 09:00 opening and a 13:00–14:00 break, 4h30m gives 13:30,
        // moved to 14:30. Six hours gives 15:00, moved to 16:00. Exactly 4 hours gives 13:00 and
        // is not moved. overrideOH skips this adjustment.
        if (isBreakAvailable && !overrideOH) {
            breakStartTime = (Long) dayDetails.get("breakStartTime");
            breakEndTime = (Long) dayDetails.get("breakEndTime");
            if (timeAfterAddingMs > breakStartTime && timeAfterAddingMs < breakEndTime) {
                timeAfterAddingMs = breakEndTime + (timeAfterAddingMs - breakStartTime);
            } else if (timeAfterAddingMs >= breakEndTime) {
                timeAfterAddingMs = timeAfterAddingMs + (breakEndTime - breakStartTime);
            }
            cal.setTimeInMillis(timeAfterAddingMs);
        }
        logger.log(Level.INFO, "SLAUtil.findTime() : after final adjustment... Calculated Date(final) : {0}", new Date(cal.getTimeInMillis()));
        logger.log(Level.FINE, "SLAUtil.findTime() : final time : {0}", cal);

        logger.log(Level.FINE, "SLAUtil.findTime() end : {0}\nDuration for SLAUtil.addTime() : {1}", new Object[]{System.currentTimeMillis(), (System.currentTimeMillis() - methodStartTime)});
        return cal.getTimeInMillis();
    }

    /**
     * Returns the working time between startTime and endTime by handing the start day's
     * operational details and the same overrides to WorkOrderTimerUtil.getWorkingHoursDeltaTime.
     */
    public Long getTimeDuration(Long startTime, Long endTime, Long siteId, Boolean overrideOH, Boolean overrideHolidays, Boolean overrideWeekends) throws Exception {
        Long methodStartTime = System.currentTimeMillis();
        logger.log(Level.FINE, "SLAUtil.getTimeDuration() start : {0}", new Date(methodStartTime));
        logger.log(Level.FINE, "SLAUtil.getTimeDuration() startTime : {0}, endTime : {1}, siteId : {2}, overrideOH : {3}, overrideHolidays : {4}, overrideWeekends : {5}", new Object[]{startTime, endTime, siteId, overrideOH, overrideHolidays, overrideWeekends});

        TimeZone zone = ServiceDeskUtil.getInstance().getTimeZone(siteId);
        logger.log(Level.FINE, "SLAUtil.getTimeDuration() time zone of site : {0}", zone);

        Calendar cal = null;
        if (zone != null) {
            cal = new GregorianCalendar(zone, Locale.US);
        } else {
            cal = new GregorianCalendar(Locale.US);
        }

        logger.log(Level.FINE, "SLAUtil.getTimeDuration() time zone for calculation(site's time zone or default server's time zone) :{0}", zone);
        // Details are taken for the day containing startTime in the site's zone.
        HashMap operationalDetails = WorkOrderTimerUtil.getInstance().getDayOperationalDetails(zone, startTime, overrideOH, siteId);
        Long duration = WorkOrderTimerUtil.getInstance().getWorkingHoursDeltaTime(startTime, endTime, siteId, operationalDetails, overrideHolidays, overrideWeekends, overrideOH);

        logger.log(Level.FINE, "SLAUtil.getTimeDuration() : duration : {0}", duration);

        logger.log(Level.FINE, "SLAUtil.getTimeDuration() end : {0}\nDuration for SLAUtil.getTimeDuration() : {1} millisec.", new Object[]{new Date(System.currentTimeMillis()), (System.currentTimeMillis() - methodStartTime)});
        return duration;
    }

    /**
     * Convenience overload that removes every pipeline row of the items, including rows already
     * sent.
     */
    public final void clearEscalationsInPipeleine(ArrayList<Long> itemIds, String module) throws Exception {
        this.clearEscalationsInPipeleine(itemIds, module, Boolean.FALSE);
    }

    /**
     * Deletes the escalation schedules of the given items from the escalation
     * pipeline of the module.
     *
     * @param itemIds
     * @param module
     * @param excludeAlreadySent
     * @throws Exception
     */
    public final void clearEscalationsInPipeleine(ArrayList<Long> itemIds, String module, Boolean excludeAlreadySent) throws Exception {
        Long methodStartTime = System.currentTimeMillis();
        logger.log(Level.FINE, "SLAUtil.clearEscalationsInPipeleine() start : {0}", methodStartTime);
        logger.log(Level.FINE, "SLAUtil.clearEscalationsInPipeleine() itemId : {0}, module : {1}", new Object[]{itemIds, module});
        // The module name selects the pipeline table through
        // SLAEscalationUtil.escPipelineTableNames, the same lookup populateEscalations uses, so
        // both methods work on the same table.
        ReadOnlyMap<String, String> moduleToPipeline = SLAEscalationUtil.escPipelineTableNames;
        String tableName = moduleToPipeline.get(module);
        String columnName = "ITEMID";
        Criteria delCrit = new Criteria(new Column(tableName, columnName), itemIds.toArray(), 8);//In
        // With excludeAlreadySent, rows whose ALREADYSENT is true are kept and only pending
        // escalations are removed.
        if (excludeAlreadySent) {
            delCrit = delCrit.and(new Criteria(Column.getColumn(tableName, "ALREADYSENT"), true, 1));//Not equal
        }
        logger.log(Level.FINE, "SLAUtil.clearEscalationsInPipeleine() deleteCriteria : {0}", delCrit);
        ResourcesUtil.getInstance().delete(delCrit);
        logger.log(Level.FINE, "SLAUtil.clearEscalationsInPipeleine() end :  {0} \nDuration for SLAUtil.clearEscalationsInPipeleine() : {1}", new Object[]{System.currentTimeMillis(), (System.currentTimeMillis() - methodStartTime)});
    }

    /**
     * Passes no DataObject, so the rows are written straight to the database.
     */
    public final void populateEscalations(HashMap itemToEscalations, String module) throws Exception {
        this.populateEscalations(itemToEscalations, module, null);
    }

    /**
     * Each key of itemToEscalations is an item ID mapped to a list of maps holding "id" and
     * "escalationTime"; one pipeline row with ALREADYSENT false is built per map.
     */
    public final void populateEscalations(HashMap itemToEscalations, String module, DataObject dObj) throws Exception {
        Long methodStartTime = System.currentTimeMillis();
        logger.log(Level.FINE, "SLAUtil.populateEscalations() : start : {0}", methodStartTime);
        logger.log(Level.FINE, "SLAUtil.populateEscalations() : itemToEscalations : {0}, module : {1}", new Object[]{itemToEscalations, module});

        ReadOnlyMap<String, String> moduleToPipeline = SLAEscalationUtil.escPipelineTableNames;
        String tableName = moduleToPipeline.get(module);
        String columnName = "ITEMID";
        boolean fromApi = true;
        // With a caller's DataObject the rows are only added to it and the caller must persist it;
        // without one, a fresh DataObject is built here and saved below.
        if (dObj == null) {
            dObj = rUtil.constructDataObject();
            fromApi = false;
        }
        Row row = null;
        boolean addToDB = false;
        Iterator itemItr = itemToEscalations.keySet().iterator();
        while (itemItr.hasNext()) {
            Object itemId = itemItr.next();
            ArrayList escalations = (ArrayList) itemToEscalations.get(itemId);
            Iterator escItr = escalations.iterator();
            while (escItr.hasNext()) {
                HashMap escMap = (HashMap) escItr.next();
                row = new Row(tableName);
                row.set(columnName, itemId);
                row.set("ALREADYSENT", false);
                row.set("ESCALATIONID", escMap.get("id"));
                row.set("ESCALATIONTIME", escMap.get("escalationTime"));
                addToDB = true;
                dObj.addRow(row);
            }
        }
        // Saves only when at least one row was built, so an empty map or empty escalation lists
        // write nothing.
        if (addToDB && !fromApi) {
            logger.log(Level.FINE, "SLAUtil.populateEscalations() : {0}", dObj);
            rUtil.add(dObj);
        }
        logger.log(Level.FINE, "SLAUtil.populateEscalations() : end : {0} \nDuration for SLAUtil.populateEscalations() : {1}", new Object[]{System.currentTimeMillis(), (System.currentTimeMillis() - methodStartTime)});
    }

    /**
     * Appends one {"id", "value"} object per map entry, both converted with String.valueOf so a
     * null becomes the text "null"; order follows the map's key iteration.
     */
    public void hashToJson(Map hash, JSONArray values) throws Exception {
        Iterator i = hash.keySet().iterator();
        while (i.hasNext()) {
            Object id = i.next();
            Object value = hash.get(id);

            JSONObject Val = new JSONObject();
            Val.put("id", String.valueOf(id));
            Val.put("value", String.valueOf(value));

            values.put(Val);
        }
    }

    /**
     * Builds one SLA_WOStates row for the escalation from the escalationValues entry whose
     * "position" matches; if several entries match, the last one's values stay. Each ID goes
     * through stringToLong, so an empty string stores null. The row is only added to slaDO, not
     * saved here.
     */
    public void addEscalationValues(int position, Object escalationId, JSONArray escalationValues, DataObject slaDO) throws Exception {
        Row row = new Row("SLA_WOStates");
        for (int i = 0; i < escalationValues.length(); i++) {
            JSONObject escalationValue = escalationValues.getJSONObject(i);
            if (escalationValue.getInt("position") == position) {
                row.set("ESCALATIONID", escalationId);
                row.set("QUEUEID", stringToLong(escalationValue.get("queueid").toString()));
                Long teckID = stringToLong(escalationValue.get("technicianid").toString());
                row.set("TECHNICIANID", teckID);
                row.set("PRIORITYID", stringToLong(escalationValue.get("priorityid").toString()));
                row.set("LEVELID", stringToLong(escalationValue.get("levelid").toString()));
            }
        }
        slaDO.addRow(row);
    }

    /**
     * Same copy as addEscalationValues, but onto the existing SLA_WOStates row with this
     * ESCALATIONID in slaDO, which is then marked updated.
     */
    public void updateEscalationValues(int position, Long escalationId, JSONArray escalationValues, DataObject slaDO) throws Exception {
        Row row = slaDO.getRow("SLA_WOStates", new Criteria(Column.getColumn("SLA_WOStates", "ESCALATIONID"), escalationId, 0));
        for (int i = 0; i < escalationValues.length(); i++) {
            JSONObject escalationValue = escalationValues.getJSONObject(i);
            if (escalationValue.getInt("position") == position) {
                row.set("QUEUEID", stringToLong(escalationValue.get("queueid").toString()));
                Long teckID = stringToLong(escalationValue.get("technicianid").toString());
                row.set("TECHNICIANID", teckID);
                row.set("PRIORITYID", stringToLong(escalationValue.get("priorityid").toString()));
                row.set("LEVELID", stringToLong(escalationValue.get("levelid").toString()));
            }
        }
        slaDO.updateRow(row);
    }

    /**
     * Reverse of the two methods above: appends position, queueid, technicianid, priorityid and
     * levelid from the escalation's SLA_WOStates row, and appends nothing when slaDO holds no such
     * row.
     */
    public void getEscalationActionValues(int position, Long escalationId, JSONArray escalationValues, DataObject slaDO) throws Exception {
        Row row = slaDO.getRow("SLA_WOStates", new Criteria(Column.getColumn("SLA_WOStates", "ESCALATIONID"), escalationId, 0));
        JSONObject escalationValue = new JSONObject();
        escalationValue.put("position", position);
        if (row != null) {
            escalationValue.put("queueid", row.get("QUEUEID"));
            escalationValue.put("technicianid", row.get("TECHNICIANID"));
            escalationValue.put("priorityid", row.get("PRIORITYID"));
            escalationValue.put("levelid", row.get("LEVELID"));
            escalationValues.put(escalationValue);
        }
    }

    /**
     * An empty string gives null, so a blank field clears the column; any other text must be a
     * decimal long, or Long.valueOf throws NumberFormatException.
     */
    public Long stringToLong(String value) throws Exception {
        if (value.equals("")) {
            return null;
        } else {
            return Long.valueOf(value);
        }

    }

    /**
     * Returns {"id", "name"} with the ID as a string and the name from WorkOrderUtil, or null when
     * slaID is null.
     */
    public JSONObject getRequestSLA(Long slaID, Boolean selectAll) throws Exception {
        JSONObject slaObj = null;
        if (slaID != null) {
            String slaName = WorkOrderUtil.getInstance().getSLAName(slaID);
            slaObj = new JSONObject()
                    .put("id", slaID.toString())
                    .put("name", slaName);
        }
        return slaObj;
    }

    /**
     * Reads parameters modifier0 to modifier4 and always appends exactly five entries, so index i
     * of notifyList matches escalation i. Only the first value of each parameter is used, passed
     * with "," to StringUtil.makeVector; a missing parameter adds null.
     */
    public void getEscalationValues(HttpServletRequest request, String modifier, ArrayList<Vector> notifyList) throws Exception {
        for (int i = 0; i < 5; i++) {
            String[] roleList = request.getParameterValues(modifier + i);
            Vector roleVector = null;
            if (roleList != null) {
                roleVector = StringUtil.getInstance().makeVector(roleList[0], ",");
                notifyList.add(roleVector);
            } else {
                notifyList.add(null);
            }
        }
    }

    /**
     * Writes the OLA JSON into OLADefinition rows of slaDO. Each key is a group set number parsed
     * with new Long, so a non-numeric key throws. Its value gives the groups and the due days,
     * hours and minutes, which default to 0 when missing. Nothing happens unless olaDetails and
     * slaDO are non-null and slaDO holds SLADefinition.
     */
    public void handleOLADetails(JSONObject olaDetails, DataObject slaDO, Boolean isUpdate) throws Exception {
        if (olaDetails != null && slaDO != null && slaDO.containsTable("SLADefinition")) {
            Row slaRow = slaDO.getFirstRow("SLADefinition");
            Long resDays = (Long) slaRow.get("DUEBYDAYS");
            Long resHours = (Long) slaRow.get("DUEBYHOURS");
            Long resMinutes = (Long) slaRow.get("DUEBYMINUTES");
            // SLA resolution time in minutes; 1 day 2 hours 30 minutes gives 1440 + 120 + 30 =
            // 1590.
            Long resolutionTime = (resDays * 24 * 60) + (resHours * 60) + resMinutes;
            ArrayList groupNames = new ArrayList();
            Iterator keyIter = olaDetails.keys();
            while (keyIter.hasNext()) {
                Long groupSet = new Long(keyIter.next().toString());
                JSONObject olaInfo = olaDetails.getJSONObject(groupSet.toString());
                JSONArray groupArray = olaInfo.optJSONArray(GROUPS);
                Long days = olaInfo.optLong(DAYS);
                Long hours = olaInfo.optLong(HOURS);
                Long minutes = olaInfo.optLong(MINUTES);
                // An OLA may not exceed the SLA: 1 day 3 hours is 1620 minutes, above 1590, and
                // throws. The check runs per group set, so rows already written for earlier sets
                // stay in slaDO when a later set fails.
                if ((days * 24 * 60) + (hours * 60) + (minutes) > (resolutionTime)) {
                    throw new Exception("OLA Time is greater than SLA Resolution time");
                }
                String desc = olaInfo.optString(DESCRIPTION);
                if (groupArray != null && groupArray.length() > 0) {
                    for (int j = 0; j < groupArray.length(); j++) {
                        JSONObject groupJson = groupArray.optJSONObject(j);
                        String groupName = groupJson.optString("text");
                        // Groups whose "text" is empty or missing are skipped and not counted as
                        // kept.
                        if (groupName != null && !groupName.equals("")) {
                            groupNames.add(groupName);
                            Criteria groupCriteria = new Criteria(Column.getColumn("OLADefinition", "GROUPNAME"), groupName, 0, Boolean.FALSE.booleanValue());//Equal
                            // Existing rows are found by group name alone, so a group listed under
                            // two group sets ends with whichever set is processed last, including
                            // its GROUPSET.
                            Row olaRow = slaDO.getRow("OLADefinition", groupCriteria);
                            Boolean isNewRow = Boolean.FALSE;
                            // A group without a row gets a new one tied to this SLA's SLAID;
                            // otherwise the existing row is overwritten with the new values.
                            if (olaRow == null) {
                                isNewRow = Boolean.TRUE;
                                olaRow = new Row("OLADefinition");
                                olaRow.set("SLAID", slaDO.getFirstValue("SLADefinition", "SLAID"));
                            }
                            olaRow.set("GROUPNAME", groupName);
                            olaRow.set("DUEBYDAYS", days);
                            olaRow.set("DUEBYHOURS", hours);
                            olaRow.set("DUEBYMINUTES", minutes);
                            olaRow.set("DESCRIPTION", desc);
                            olaRow.set("GROUPSET", groupSet);
                            if (isNewRow) {
                                slaDO.addRow(olaRow);
                            } else {
                                slaDO.updateRow(olaRow);
                            }
                        }
                    }
                }
            }
            // On update, OLA rows of this SLA whose group name was not in the JSON are removed
            // from slaDO; when no names were collected, every OLA row of the SLA is removed.
            if (isUpdate) {
                Criteria deleteCriteria = new Criteria(Column.getColumn("OLADefinition", "SLAID"), slaDO.getFirstValue("SLADefinition", "SLAID"), 0);//Equal
                if (groupNames.size() > 0) {
                    deleteCriteria = deleteCriteria.and(new Criteria(Column.getColumn("OLADefinition", "GROUPNAME"), groupNames.toArray(new String[groupNames.size()]), 9, Boolean.TRUE.booleanValue()));//Not in
                }
                slaDO.deleteRows("OLADefinition", deleteCriteria);
            }
        }
    }

    /**
     * Builds the JSON shape that handleOLADetails reads, keyed by group set as a string, from the
     * OLADefinition rows of slaDO; returns an empty object when there are none.
     */
    public JSONObject getOLADetails(DataObject slaDO) throws Exception {
        JSONObject olaDetails = new JSONObject();
        if (slaDO.containsTable("OLADefinition")) {
            Boolean isServiceSLA = (Boolean) slaDO.getFirstValue("SLADefinition", "ISSERVICESLA");
            Long siteId = (Long) slaDO.getFirstValue("SLADefinition", "SITEID");
            Iterator<Row> olaIter = slaDO.getRows("OLADefinition");
            while (olaIter.hasNext()) {
                JSONObject olaJson = new JSONObject();
                JSONArray groupArray = new JSONArray();
                Row olaRow = olaIter.next();
                Long groupSet = (Long) olaRow.get("GROUPSET");
                String groupName = (String) olaRow.get("GROUPNAME");
                // Rows of the same group set share one JSON object, whose groups array is reused
                // and extended.
                if (olaDetails.has(groupSet.toString())) {
                    olaJson = olaDetails.optJSONObject(groupSet.toString());
                    groupArray = olaJson.optJSONArray(GROUPS);
                }
                Boolean isValidGroup = Boolean.FALSE;
                JSONObject groupJson = new JSONObject();
                // Groups are kept only if they still exist: for a service SLA any queue with that
                // name counts; otherwise the name must resolve to a queue ID in the SLA's site.
                if (isServiceSLA) {
                    Boolean isGroupExists = getIsGroupNameExists(groupName);
                    if (isGroupExists) {
                        groupJson.put("id", groupName);
                        groupJson.put("text", groupName);
                        isValidGroup = Boolean.TRUE;
                    }
                } else {
                    String groupIdStr = QueueUtil.getInstance().getQueueID(groupName, siteId);
                    // The lookup returns a string, and null, "null" and "-1" all mean the group
                    // was not found.
                    if (groupIdStr != null && !"null".equals(groupIdStr) && !"-1".equals(groupIdStr)) {
                        // fails when the queue id is not numeric
                        new Long(groupIdStr);
                        groupJson.put("id", groupName);
                        groupJson.put("text", groupName);
                        isValidGroup = Boolean.TRUE;
                    }
                }
                // Days, hours, minutes and description are rewritten by each valid row of the set,
                // so the last valid row wins; a set with no valid group is left out.
                if (isValidGroup) {
                    groupArray.put(groupJson);
                    olaJson.put(DAYS, olaRow.get("DUEBYDAYS"));
                    olaJson.put(HOURS, olaRow.get("DUEBYHOURS"));
                    olaJson.put(MINUTES, olaRow.get("DUEBYMINUTES"));
                    olaJson.put(DESCRIPTION, olaRow.get("DESCRIPTION"));
                    olaJson.put(GROUPS, groupArray);
                    olaDetails.put(groupSet.toString(), olaJson);
                }
            }
        }
        return olaDetails;
    }

    /**
     * Renames the group in OLADefinition rows. Rows of non-service SLAs in siteId always match;
     * rows of service SLAs in any site match too, but only when no queue still has the old name.
     */
    public void renameOLAName(String oldGroupName, String newGroupName, Long siteId) throws Exception {
        Boolean isGroupNameExists = getIsGroupNameExists(oldGroupName);
        Criteria groupCiteria = new Criteria(Column.getColumn("OLADefinition", "GROUPNAME"), oldGroupName, 0);//Equal
        Criteria moduleCriteria = new Criteria(Column.getColumn("SLADefinition", "ISSERVICESLA"), false, 0);
        moduleCriteria = moduleCriteria.and(new Criteria(Column.getColumn("SLADefinition", "SITEID"), siteId, 0));
        if (!isGroupNameExists) {
            moduleCriteria = moduleCriteria.or(new Criteria(Column.getColumn("SLADefinition", "ISSERVICESLA"), true, 0));
        }
        UpdateQueryImpl updateQuery = new UpdateQueryImpl("OLADefinition");
        // The join lets the criteria filter on SLADefinition columns while only OLADefinition rows
        // are updated.
        updateQuery.addJoin(new Join("OLADefinition", "SLADefinition", new String[]{"SLAID"}, new String[]{"SLAID"}, 2));//Inner join
        updateQuery.setCriteria(moduleCriteria.and(groupCiteria));
        updateQuery.setUpdateColumn("GROUPNAME", newGroupName);
        DataAccessUtil.getInstance().update(updateQuery);
    }

    /**
     * True when any QueueDefinition row has this name, ignoring case and site; the range limits
     * the query to one row.
     */
    public Boolean getIsGroupNameExists(String groupName) throws Exception {
        SelectQuery groupQry = new SelectQueryImpl((Table.getTable("QueueDefinition")));
        groupQry.addSelectColumn(Column.getColumn("QueueDefinition", "QUEUEID"));
        Criteria groupCriteria = new Criteria(Column.getColumn("QueueDefinition", "QUEUENAME"), groupName, 0, false);//Equal, case insensitive
        groupQry.setCriteria(groupCriteria);
        groupQry.setRange(new Range(0, 1));
        DataObject groupDO = DataAccessUtil.getInstance().get(groupQry);
        if (groupDO.containsTable("QueueDefinition")) {
            return Boolean.TRUE;
        }
        return Boolean.FALSE;
    }

    /**
     * Removes OLA rows for a group with the same row selection as renameOLAName, then sets
     * IS_OLA_CONFIGURED to false on SLAs that lost their last OLA row.
     */
    public void deleteFromOLA(String groupName, Long siteId) throws Exception {
        Boolean isGroupExists = getIsGroupNameExists(groupName);
        Join slaJoin = new Join("OLADefinition", "SLADefinition", new String[]{"SLAID"}, new String[]{"SLAID"}, 2);//Inner join
        Criteria groupCriteria = new Criteria(Column.getColumn("OLADefinition", "GROUPNAME"), groupName, 0);//Equal
        Criteria moduleCriteria = new Criteria(Column.getColumn("SLADefinition", "ISSERVICESLA"), false, 0);
        moduleCriteria = moduleCriteria.and(new Criteria(Column.getColumn("SLADefinition", "SITEID"), siteId, 0));
        if (!isGroupExists) {
            moduleCriteria = moduleCriteria.or(new Criteria(Column.getColumn("SLADefinition", "ISSERVICESLA"), true, 0));
        }
        // SLA IDs are collected before the delete, since the rows that name them are gone
        // afterwards.
        ArrayList<Long> slaIds = new ArrayList<>();
        SelectQuery olaQry = new SelectQueryImpl(Table.getTable("OLADefinition"));
        olaQry.addJoin(slaJoin);
        olaQry.setCriteria(moduleCriteria.and(groupCriteria));
        olaQry.addSelectColumn(Column.getColumn("OLADefinition", "OLAID"));
        olaQry.addSelectColumn(Column.getColumn("OLADefinition", "SLAID"));
        DataObject olaDO = DataAccessUtil.getInstance().get(olaQry);
        if (olaDO.containsTable("OLADefinition")) {
            Iterator<Row> olaIter = olaDO.getRows("OLADefinition");
            while (olaIter.hasNext()) {
                Row olaRow = olaIter.next();
                Long slaId = (Long) olaRow.get("SLAID");
                slaIds.add(slaId);
            }
        }
        DeleteQuery deleteOLAQry = new DeleteQueryImpl("OLADefinition");
        deleteOLAQry.addJoin(slaJoin);
        deleteOLAQry.setCriteria(moduleCriteria.and(groupCriteria));
        DeleteUtil.executeDelete(deleteOLAQry);
        // SLAs left without any OLA are marked as not OLA configured
        if (slaIds.size() > 0) {
            // Finds which of those SLAs still have any OLA row.
            olaQry = new SelectQueryImpl(Table.getTable("OLADefinition"));
            olaQry.addSelectColumn(Column.getColumn("OLADefinition", "OLAID"));
            olaQry.addSelectColumn(Column.getColumn("OLADefinition", "SLAID"));
            olaQry.setCriteria(new Criteria(Column.getColumn("OLADefinition", "SLAID"), slaIds.toArray(), 8));//In
            olaDO = DataAccessUtil.getInstance().get(olaQry);
            if (olaDO.containsTable("OLADefinition")) {
                Iterator<Row> olaIter = olaDO.getRows("OLADefinition");
                while (olaIter.hasNext()) {
                    Row olaRow = olaIter.next();
                    Long slaId = (Long) olaRow.get("SLAID");
                    // slaId is a Long, so this is List.remove(Object), which drops the ID value
                    // rather than an index; SLAs that still hold an OLA row leave the list.
                    slaIds.remove(slaId);

                }
            }
            // Only SLAs with no OLA row left are updated.
            if (slaIds.size() > 0) {
                UpdateQuery slaUpdateQuery = new UpdateQueryImpl("SLADefinition");
                slaUpdateQuery.setCriteria(new Criteria(Column.getColumn("SLADefinition", "SLAID"), slaIds.toArray(), 8));//In
                slaUpdateQuery.setUpdateColumn("IS_OLA_CONFIGURED", false);
                DataAccessUtil.getInstance().update(slaUpdateQuery);
            }
        }
    }
}
