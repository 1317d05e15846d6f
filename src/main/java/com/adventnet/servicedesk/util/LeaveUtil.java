/*
 * Reads technicians' leave records and related settings. getLeaveDetails flattens a
 * TechUnavailability row into a map and adds the first and last leave day, found by scanning
 * DateUnAvailability. Other helpers read all leave rows or the leave-notification switch from
 * global configuration. getAllLeaveTypes loads the ordered leave type ids into the shared cache
 * under SDP_LeaveObjects, tied to LeaveTypeDefinition, so changes to that table drop the entry.
 */
package com.adventnet.servicedesk.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.cache.CacheManager;
import com.adventnet.servicedesk.common.DateTime;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;

/**
 * Technicians' leave (TechUnavailability): details, the leaves in force, and whether leave
 * notifications are on.
 */
public class LeaveUtil {

    private static Logger logger = Logger.getLogger(LeaveUtil.class.getName());

    /**
     * Lazily created singleton, guarded by the synchronized getInstance.
     */
    private static LeaveUtil leaveUtil = null;

    private LeaveUtil() {
    }

    public static synchronized LeaveUtil getInstance() {
        if (leaveUtil == null) {
            leaveUtil = new LeaveUtil();
        }
        return leaveUtil;
    }

    /**
     * The leave's columns (TECHNICIANID, BACKUPTECHNICIANID, LEAVETYPEID, COMMENTS...) and its first
     * and last days (DateUnAvailability): fromLong and toLong, FROM and TO as dd MMM yyyy.
     */
    public HashMap getLeaveDetails(Long leaveId) throws Exception {
        // An unknown leave id returns this map empty.
        HashMap details = new HashMap();
        Row row = DBUtilities.getInstance().getTheFirstRow("TechUnavailability", new Criteria(Column.getColumn("TechUnavailability", "LEAVEID"), leaveId, QueryConstants.EQUAL));
        if (row != null) {
            // Every column of the leave row is copied under its own column name.
            for (String column : (java.util.List<String>) row.getColumns()) {
                details.put(column, row.get(column));
            }
            Iterator days = DataAccess.get("DateUnAvailability", new Criteria(Column.getColumn("DateUnAvailability", "LEAVEID"), leaveId, QueryConstants.EQUAL)).getRows("DateUnAvailability");
            while (days.hasNext()) {
                Long day = (Long) ((Row) days.next()).get("LEAVEDATE");
                // Days arrive in no assumed order, so a running minimum and maximum are kept; e.g.
                // days d2, d1, d3 with d1 < d2 < d3 end with fromLong d1 and toLong d3, and a
                // one-day leave sets both to that day.
                if (details.get("fromLong") == null || day < (Long) details.get("fromLong")) {
                    details.put("fromLong", day);
                    // Each label is rewritten with its long value, so FROM and TO always describe
                    // fromLong and toLong; with no leave days none of these four keys exist.
                    details.put("FROM", DateTime.longdateToString(day, "dd MMM yyyy"));
                }
                if (details.get("toLong") == null || day > (Long) details.get("toLong")) {
                    details.put("toLong", day);
                    details.put("TO", DateTime.longdateToString(day, "dd MMM yyyy"));
                }
            }
        }
        return details;
    }

    /** The technicians' leaves, with their backups. */
    public DataObject getDOForTechUnavailability() throws Exception {
        // Null criteria reads every TechUnavailability row.
        return DataAccess.get("TechUnavailability", null);
    }

    /** Whether the leave notification is on (GlobalConfig category, parameter; on by default). */
    public boolean isLeaveNotificationEnabled(String category, String parameter) throws Exception {
        // The default "true" applies when the parameter is not configured; parseBoolean turns any
        // stored value other than "true" (in any case) into false.
        return Boolean.parseBoolean(GlobalConfigUtil.getInstance().getGlobalConfigValue(parameter, category, "true"));
    }

    /** Caches the leave types' ids (LeaveTypeDefinition, in order) as SDP_LeaveObjects, kept while the table is unchanged. */
    public void getAllLeaveTypes() {
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("LeaveTypeDefinition"));
            query.addSelectColumn(Column.getColumn("LeaveTypeDefinition", "*"));
            // Ascending by LEAVETYPEID, so the cached array lists ids from lowest to highest.
            query.addSortColumn(new SortColumn(Column.getColumn("LeaveTypeDefinition", "LEAVETYPEID"), true));
            JSONArray leaveTypes = new JSONArray();
            for (Iterator rows = DataAccess.get(query).getRows("LeaveTypeDefinition"); rows.hasNext();) {
                leaveTypes.put(((Row) rows.next()).get("LEAVETYPEID"));
            }
            // Tying the entry to LeaveTypeDefinition lets a change to that table drop it from the
            // cache.
            CacheManager.getCacheRepository().addToCache("SDP_LeaveObjects", leaveTypes, Arrays.asList("LeaveTypeDefinition"));
        } catch (Exception e) {
            // A failed read is logged and swallowed, so the cache keeps whatever it held before
            // and callers get no error.
            logger.log(Level.WARNING, "Leave types not read", e);
        }
    }
}
