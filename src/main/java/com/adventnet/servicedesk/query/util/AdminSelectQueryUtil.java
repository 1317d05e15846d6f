/*
 * Builds the select query behind technician listings on administration screens. The query is only
 * constructed here, never run, so callers execute it themselves.
 */
package com.adventnet.servicedesk.query.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;

/**
 * Queries of the administration screens.
 */
public class AdminSelectQueryUtil {

    private static AdminSelectQueryUtil adminSelectQueryUtil = null;

    private AdminSelectQueryUtil() {
    }

    /**
     * Lazily creates the shared instance under the class lock.
     */
    public static synchronized AdminSelectQueryUtil getInstance() {
        if (adminSelectQueryUtil == null) {
            adminSelectQueryUtil = new AdminSelectQueryUtil();
        }
        return adminSelectQueryUtil;
    }

    /** Technicians (PortalTechnicians with their SDUser rows) that meet the criteria. */
    public SelectQuery getTechSelectQuery(Criteria criteria, Object helpdeskId) throws Exception {
        SelectQuery query = new SelectQueryImpl(Table.getTable("PortalTechnicians"));
        query.addSelectColumn(Column.getColumn("PortalTechnicians", "*"));
        // An inner join on USERID, so a technician without a matching SDUser row never appears;
        // both tables' columns are selected in full.
        query.addJoin(new Join("PortalTechnicians", "SDUser", new String[]{"USERID"}, new String[]{"USERID"}, Join.INNER_JOIN));
        query.addSelectColumn(Column.getColumn("SDUser", "*"));
        // The caller's criteria is applied unchanged and can reference either joined table.
        query.setCriteria(criteria);
        return query;
    }
}
