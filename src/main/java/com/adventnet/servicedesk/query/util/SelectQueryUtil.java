/*
 * Hands out one shared instance, created lazily under the class lock, whose only work is wrapping
 * a SelectQuery in a CVTableModelImpl built from it.
 */
package com.adventnet.servicedesk.query.util;

import com.adventnet.ds.query.SelectQuery;
import com.adventnet.model.table.CVTableModelImpl;

/**
 * Runs queries into table models.
 */
public class SelectQueryUtil {

    private static SelectQueryUtil selectQueryUtil = null;

    private SelectQueryUtil() {
    }

    public static synchronized SelectQueryUtil getInstance() {
        if (selectQueryUtil == null) {
            selectQueryUtil = new SelectQueryUtil();
        }
        return selectQueryUtil;
    }

    /**
     * Each call builds a new model, and any exception from its constructor goes to the caller.
     */
    public CVTableModelImpl getTableModel(SelectQuery query) throws Exception {
        return new CVTableModelImpl(query);
    }
}
