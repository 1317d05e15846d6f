/*
 * Provides one shared instance that wraps a caller-built select query in a CVTableModelImpl,
 * leaving query construction and criteria to the caller.
 */
package com.adventnet.servicedesk.query.util;

import com.adventnet.ds.query.SelectQuery;
import com.adventnet.model.table.CVTableModelImpl;

/**
 * Runs the helpdesk administration's queries into table models.
 */
public class HdAdminSelectQueryUtil {

    private static HdAdminSelectQueryUtil hdAdminSelectQueryUtil = null;

    private HdAdminSelectQueryUtil() {
    }

    public static synchronized HdAdminSelectQueryUtil getInstance() {
        if (hdAdminSelectQueryUtil == null) {
            hdAdminSelectQueryUtil = new HdAdminSelectQueryUtil();
        }
        return hdAdminSelectQueryUtil;
    }

    /**
     * Each call builds a fresh model from the query.
     */
    public CVTableModelImpl getCVModel(SelectQuery query) throws Exception {
        return new CVTableModelImpl(query);
    }
}
