/*
 * Writes a site's operational hours in two phases around the site's save. Before an edit that
 * gives the common hours, the util copies them into the bean. After an add or an edit that gives a
 * days array, the site's old day and hour rows are deleted, and one data object with the new rows
 * is added.
 */
package com.calvodex.sdpod.v3api.listener;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.utils.OperationalHourUtil;

import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Listener of a site's operational hours: the common hours given on an edit go to the site's
 * OperationalHoursDef row (as on an add), and the week days given (days_of_operation) replace the
 * site's DaysOfOperation rows with their hours in HoursOfOperation, where the SLA timers read them.
 */
public class OperationalHourListener implements EntityListener
{
    public OperationalHourListener()
    {
    }

    @Override
    public void beforeDBEvent(EntityEvent event) throws Exception
    {
        EntityBeanObject bean = event.new_beanobj;
        if (event.getType() == EventType.UPDATE && bean.isUserGivenField(OperationalHourUtil.HOURS_OF_OPERATION)) {
            OperationalHourUtil.getInstance().populateHoursOfOperationInfoInBean(bean, bean.optJSONObject(OperationalHourUtil.HOURS_OF_OPERATION));
        }
    }

    @Override
    public void afterDBEvent(EntityEvent event) throws Exception
    {
        EntityBeanObject bean = event.new_beanobj;
        JSONArray days = bean == null ? null : bean.optJSONArray(OperationalHourUtil.DAYS_OF_OPERATION);
        // Deletes, and writes without a days array, keep the stored rows as they are.
        if ((event.getType() != EventType.ADD && event.getType() != EventType.UPDATE) || days == null) {
            return;
        }
        Long siteId = bean.getId();
        // The site's day ids are read first, because the hour rows are found by those ids and not
        // by site.
        Vector dayIds = DBUtilities.getInstance().getResultVector("DaysOfOperation", new Criteria(Column.getColumn("DaysOfOperation", "SITEID"), siteId, QueryConstants.EQUAL), "DAYSOFOPERATIONID");
        if (!dayIds.isEmpty()) {
            // Hour rows are deleted before the days they point at. Both deletes are skipped when
            // the site has no days.
            DataAccess.delete(new Criteria(Column.getColumn("HoursOfOperation", "DAYSOFOPERATIONID"), dayIds.toArray(), QueryConstants.IN));
            DataAccess.delete(new Criteria(Column.getColumn("DaysOfOperation", "SITEID"), siteId, QueryConstants.EQUAL));
        }
        OperationalHourUtil util = OperationalHourUtil.getInstance();
        DataObject dobj = DataAccess.constructDataObject();
        // An empty array still clears the old rows and adds none.
        for (int i = 0; i < days.length(); i++) {
            JSONObject day = days.getJSONObject(i);
            Row dayRow = new Row("DaysOfOperation");
            dayRow.set("SITEID", siteId);
            // A missing week day is stored as an empty string, a missing working flag as false,
            // and a missing day type as null.
            dayRow.set("WEEKDAY", day.optString(OperationalHourUtil.WEEK_DAY));
            dayRow.set("ISWORKING", day.optBoolean(OperationalHourUtil.IS_WORKING));
            dayRow.set("DAYTYPE", day.optString(OperationalHourUtil.DAY_TYPE, null));
            JSONArray excludeWeeks = day.optJSONArray(OperationalHourUtil.EXCLUDE_WEEKS);
            // The weeks to exclude are kept as their JSON text, so [1, 3] is stored as "[1,3]".
            dayRow.set("EXCLUDE_WEEKS", excludeWeeks == null ? null : excludeWeeks.toString());
            dobj.addRow(dayRow);
            JSONObject hours = day.optJSONObject(OperationalHourUtil.HOURS_OF_OPERATION);
            if (hours != null) {
                Row hoursRow = new Row("HoursOfOperation");
                // The hour row takes the id the new day row holds before either is written, which
                // ties the two together inside the one data object.
                hoursRow.set("DAYSOFOPERATIONID", dayRow.get("DAYSOFOPERATIONID"));
                // Each time object goes through setColumnDetails; a missing one is passed as null.
                hoursRow.set("STARTTIME", util.setColumnDetails(hours.optJSONObject(OperationalHourUtil.START_TIME)));
                hoursRow.set("ENDTIME", util.setColumnDetails(hours.optJSONObject(OperationalHourUtil.END_TIME)));
                hoursRow.set("BREAK_STARTTIME", util.setColumnDetails(hours.optJSONObject(OperationalHourUtil.BREAK_START_TIME)));
                hoursRow.set("BREAK_ENDTIME", util.setColumnDetails(hours.optJSONObject(OperationalHourUtil.BREAK_END_TIME)));
                dobj.addRow(hoursRow);
            }
        }
        // All the new day and hour rows are written in one add.
        DataAccess.add(dobj);
    }
}
