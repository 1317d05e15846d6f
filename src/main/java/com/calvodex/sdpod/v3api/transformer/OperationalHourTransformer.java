/*
 * Adds computed hours to an operational-hours bean, then runs the default transformation. The
 * common hours come from the bean's own internal time fields. The per-day entries are built from
 * the DaysOfOperation rows of a data object fetched by the bean's id, and each day is joined to
 * its HoursOfOperation row through DAYSOFOPERATIONID. Both outputs go through
 * OperationalHourUtil.getHoursOfOperation, which is fed a bean carrying the same four internal
 * time keys.
 */
package com.calvodex.sdpod.v3api.transformer;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.utils.OperationalHourUtil;

import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Transformer of a site's operational hours: the stored common hours (the internal time fields)
 * show as hours_of_operation, and the site's week days with their hours as days_of_operation.
 */
public class OperationalHourTransformer extends DefaultEntityTransformer
{
    public OperationalHourTransformer(Entity entity)
    {
        super(entity);
    }

    @Override
    public void transformEntityJSON(EntityBeanObject entityJSON, ListInfo listInfo, Map additionalInfo, NavigationInfo navInfo) throws Exception
    {
        OperationalHourUtil util = OperationalHourUtil.getInstance();
        // Without the internal start-time key there are no common hours to format, so
        // hours_of_operation is not set.
        if (entityJSON.has(OperationalHourUtil.START_TIME_INT)) {
            entityJSON.put(OperationalHourUtil.HOURS_OF_OPERATION, util.getHoursOfOperation(entityJSON));
        }
        // The bean's id is passed as the site id to fetch the data object. With no id,
        // days_of_operation is omitted entirely.
        Long siteId = entityJSON.getId();
        if (siteId != null) {
            DataObject dobj = ServiceDeskUtil.getInstance().getOperationalHoursDO(siteId);
            JSONArray days = new JSONArray();
            // Produces one output entry per day row, in the order the data object returns them.
            for (Iterator it = dobj.getRows("DaysOfOperation"); it.hasNext();) {
                Row dayRow = (Row) it.next();
                // The util turns the stored EXCLUDE_WEEKS string into id/name entries.
                JSONObject day = new JSONObject().put(OperationalHourUtil.WEEK_DAY, dayRow.get("WEEKDAY")).put(OperationalHourUtil.IS_WORKING, dayRow.get("ISWORKING"))
                        .put(OperationalHourUtil.DAY_TYPE, dayRow.get("DAYTYPE")).put(OperationalHourUtil.EXCLUDE_WEEKS, util.populateIdNameForWorkingWeeks((String) dayRow.get("EXCLUDE_WEEKS")));
                // Looks up the hours row whose DAYSOFOPERATIONID matches this day's. A day without
                // such a row gets no hours_of_operation key.
                Row hoursRow = dobj.getRow("HoursOfOperation", new Criteria(Column.getColumn("HoursOfOperation", "DAYSOFOPERATIONID"), dayRow.get("DAYSOFOPERATIONID"), QueryConstants.EQUAL));
                if (hoursRow != null) {
                    // The column values are copied under the internal keys so that the same
                    // formatter used for the common hours can read them.
                    EntityBeanObject times = new EntityBeanObject();
                    times.put(OperationalHourUtil.START_TIME_INT, hoursRow.get("STARTTIME"));
                    times.put(OperationalHourUtil.END_TIME_INT, hoursRow.get("ENDTIME"));
                    times.put(OperationalHourUtil.BREAK_START_TIME_INT, hoursRow.get("BREAK_STARTTIME"));
                    times.put(OperationalHourUtil.BREAK_END_TIME_INT, hoursRow.get("BREAK_ENDTIME"));
                    day.put(OperationalHourUtil.HOURS_OF_OPERATION, util.getHoursOfOperation(times));
                }
                days.put(day);
            }
            entityJSON.put(OperationalHourUtil.DAYS_OF_OPERATION, days);
        }
        // The base transformation runs last, after the computed keys are already in the bean.
        super.transformEntityJSON(entityJSON, listInfo, additionalInfo, navInfo);
    }
}
