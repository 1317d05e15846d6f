/*
 * Looks up remote control methods by name in RdsSummary for the asset screens, through a lazily
 * created shared instance.
 */
package com.adventnet.servicedesk.asset.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.servicedesk.utils.DBUtilities;

/**
 * Remote control methods of workstations (RdsSummary).
 */
public class WebRemoteUtil {

    private static WebRemoteUtil webRemoteUtil = null;

    private WebRemoteUtil() {
    }

    public static synchronized WebRemoteUtil getInstance() {
        if (webRemoteUtil == null) {
            webRemoteUtil = new WebRemoteUtil();
        }
        return webRemoteUtil;
    }

    /** The id of the remote control method with the given name, or null. */
    public Long getRDSId(String methodName) throws Exception {
        // Returns the SUMMARYID of the row whose RDSNAME equals the given name, and null when no
        // row matches.
        return DBUtilities.getInstance().getResultObject("RdsSummary", new Criteria(Column.getColumn("RdsSummary", "RDSNAME"), methodName, QueryConstants.EQUAL), "SUMMARYID");
    }
}
