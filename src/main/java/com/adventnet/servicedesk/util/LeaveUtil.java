package com.adventnet.servicedesk.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;

import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Technicians' leave (TechUnavailability): details, the leaves in force, and whether leave
 * notifications are on.
 */
public class LeaveUtil {

    private static Logger logger = Logger.getLogger(LeaveUtil.class.getName());

    private static LeaveUtil leaveUtil = null;

    private LeaveUtil() {
    }

    public static synchronized LeaveUtil getInstance() {
        if (leaveUtil == null) {
            leaveUtil = new LeaveUtil();
        }
        return leaveUtil;
    }

    /** The leave's columns (TECHNICIANID, BACKUPTECHNICIANID, LEAVETYPEID, COMMENTS...). */
    public HashMap getLeaveDetails(Long leaveId) throws Exception {
        HashMap details = new HashMap();
        Row row = DBUtilities.getInstance().getTheFirstRow("TechUnavailability", new Criteria(Column.getColumn("TechUnavailability", "LEAVEID"), leaveId, QueryConstants.EQUAL));
        if (row != null) {
            for (String column : (java.util.List<String>) row.getColumns()) {
                details.put(column, row.get(column));
            }
        }
        return details;
    }

    /** The technicians' leaves, with their backups. */
    public DataObject getDOForTechUnavailability() throws Exception {
        return DataAccess.get("TechUnavailability", null);
    }

    /** Whether the leave notification is on (GlobalConfig category, parameter; on by default). */
    public boolean isLeaveNotificationEnabled(String category, String parameter) throws Exception {
        return Boolean.parseBoolean(GlobalConfigUtil.getInstance().getGlobalConfigValue(parameter, category, "true"));
    }

    /** Loads the leave types (logged: they are kept by the calendar). */
    public void getAllLeaveTypes() {
        logger.log(Level.FINE, "Leave types are kept by the calendar integration");
    }
}
