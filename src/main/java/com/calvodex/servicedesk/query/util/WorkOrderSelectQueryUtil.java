/*
 * Builds select queries over request states without running them; the load-balancing query counts
 * each technician's requests, grouped by owner and sorted by that count. One shared instance is
 * created lazily under the class lock and reused by every caller.
 */
package com.calvodex.servicedesk.query.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

/**
 * Queries over requests.
 */
public class WorkOrderSelectQueryUtil
{
    private static Logger logger = Logger.getLogger(WorkOrderSelectQueryUtil.class.getName());
    private static WorkOrderSelectQueryUtil workOrderSelectQueryUtil = null;

    public static synchronized WorkOrderSelectQueryUtil getInstance()
    {
        // getInstance is synchronized, so concurrent first calls still create only one instance.
        if (workOrderSelectQueryUtil == null) {
            workOrderSelectQueryUtil = new WorkOrderSelectQueryUtil();
        }
        return workOrderSelectQueryUtil;
    }

    /**
     * The technicians among the given ones who hold open (pending-status) requests, each with the number of
     * them, the least loaded first. With stopTimerConsidered, requests in a status that stops the clock do
     * not count.
     */
    public SelectQuery getSelectQueryForLoadBalancing(List technicianIds, boolean stopTimerConsidered)
    {
        SelectQuery query = new SelectQueryImpl(Table.getTable("WorkOrderStates"));
        // The inner join keeps only states whose STATUSID has a StatusDefinition row, whose
        // pending and stop-clock flags the criteria test.
        query.addJoin(new Join("WorkOrderStates", "StatusDefinition", new String[] { "STATUSID" }, new String[] { "STATUSID" }, Join.INNER_JOIN));
        Column owner = Column.getColumn("WorkOrderStates", "OWNERID");
        Column count = Column.getColumn("WorkOrderStates", "WORKORDERID").count();
        count.setColumnAlias("REQUEST_COUNT");
        query.addSelectColumn(owner);
        query.addSelectColumn(count);
        // Technicians with no matching request get no result row at all rather than a count of
        // zero.
        Criteria criteria = new Criteria(owner, technicianIds.toArray(), 8).and(new Criteria(Column.getColumn("StatusDefinition", "ISPENDING"), Boolean.TRUE, 0));
        if (stopTimerConsidered) {
            // Added only when stopTimerConsidered is true, narrowing the pending-status filter
            // further.
            criteria = criteria.and(new Criteria(Column.getColumn("StatusDefinition", "STATUSSTOPCLOCK"), Boolean.TRUE, 1));
        }
        query.setCriteria(criteria);
        List<Column> groupBy = new ArrayList<>();
        groupBy.add(owner);
        query.setGroupByClause(new GroupByClause(groupBy));
        // The count column orders the groups; owners holding 2, 5 and 3 requests come back in the
        // order 2, 3, 5.
        query.addSortColumn(new SortColumn(count, true));
        return query;
    }
}
