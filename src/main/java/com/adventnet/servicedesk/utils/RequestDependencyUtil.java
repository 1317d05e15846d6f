/*
 * Reads and writes WorkOrderDependency rows to track which requests wait on others, through one
 * lazily created instance. getDependsOnRequestIds is the basic read that the pending checks, the
 * cycle search and the merge build on, and isOpen asks ServiceDeskUtil whether a request's status
 * is pending. Writes go through assoDependentRequests, which adds rows and sets
 * WorkOrder.HASDEPENDENCY, and deleteRequestInDependencyGroup, which removes every row naming the
 * request on either side. assoDependentRequests itself checks neither groups nor cycles; those
 * checks live in checkCyclicDependency.
 */
package com.adventnet.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Vector;

/**
 * Request dependencies: a request that depends on others (WorkOrderDependency: WORKORDERID depends
 * on DEPENDSONID, in a dependency group GROUPID) may not be closed while those are open.
 */
public class RequestDependencyUtil {

    private static RequestDependencyUtil requestDependencyUtil = null;

    private RequestDependencyUtil() {
    }

    /**
     * Synchronized so two threads calling first at once cannot create two instances.
     */
    public static synchronized RequestDependencyUtil getInstance() {
        if (requestDependencyUtil == null) {
            requestDependencyUtil = new RequestDependencyUtil();
        }
        return requestDependencyUtil;
    }

    private static Criteria eq(String table, String column, Object value) {
        return new Criteria(Column.getColumn(table, column), value, QueryConstants.EQUAL);
    }

    /** The requests the request depends on. */
    public ArrayList<Long> getDependsOnRequestIds(Long workOrderId) throws Exception {
        ArrayList<Long> ids = new ArrayList<Long>();
        // Every row where the request is the dependent contributes its DEPENDSONID; no rows give
        // an empty list.
        for (Object id : DBUtilities.getInstance().getResultVector("WorkOrderDependency", eq("WorkOrderDependency", "WORKORDERID", workOrderId), "DEPENDSONID")) {
            ids.add((Long) id);
        }
        return ids;
    }

    /** The dependency group of the request, or null. */
    public Long getDependentGrpId(Long workOrderId) throws Exception {
        // The request's own rows are tried first; failing that, the group of a row where another
        // request depends on it. Either way the value comes from one matching row.
        Long group = DBUtilities.getInstance().getResultObject("WorkOrderDependency", eq("WorkOrderDependency", "WORKORDERID", workOrderId), "GROUPID");
        return group != null ? group : (Long) DBUtilities.getInstance().getResultObject("WorkOrderDependency", eq("WorkOrderDependency", "DEPENDSONID", workOrderId), "GROUPID");
    }

    private boolean isOpen(Long workOrderId) throws Exception {
        // A request with no WorkOrderStates row counts as not open.
        Object status = DBUtilities.getInstance().getResultObject("WorkOrderStates", eq("WorkOrderStates", "WORKORDERID", workOrderId), "STATUSID");
        return status != null && ServiceDeskUtil.getInstance().getIsPending((Long) status);
    }

    /** Whether a request the request depends on is still open. */
    public boolean hasPendingDependencyRequests(Long workOrderId) throws Exception {
        // Stops at the first open dependency; a request with no dependencies gives false.
        for (Long id : getDependsOnRequestIds(workOrderId)) {
            if (isOpen(id)) {
                return true;
            }
        }
        return false;
    }

    /** Whether every request the request depends on is closed. */
    public boolean isDependencyReqClosed(Long workOrderId) throws Exception {
        return !hasPendingDependencyRequests(workOrderId);
    }

    /** For each request, whether it waits on an open request. */
    public HashMap<Long, Boolean> getDependencyReqDetails(ArrayList requestIds) throws Exception {
        HashMap<Long, Boolean> details = new HashMap<Long, Boolean>();
        for (Object id : requestIds) {
            // Ids may come as any object whose text is a number, such as the string "17" or
            // Integer 17, and are keyed as Long 17.
            Long woId = Long.valueOf(id.toString());
            details.put(woId, hasPendingDependencyRequests(woId));
        }
        return details;
    }

    /** Whether the ids are of existing requests (and, if asked, all of them open). */
    public boolean isValidWorkorderId(Long[] workOrderIds, boolean openOnly) throws Exception {
        for (Long id : workOrderIds) {
            // One missing id, or with openOnly one closed id, makes the whole answer false; an
            // empty array gives true.
            if (DBUtilities.getInstance().getTheFirstRow("WorkOrder", eq("WorkOrder", "WORKORDERID", id)) == null || (openOnly && !isOpen(id))) {
                return false;
            }
        }
        return true;
    }

    /**
     * The dependency group the requests would join: null when they share none, the group when one
     * is shared, "cyclic" when a request would depend on itself through others.
     */
    public String checkCyclicDependency(Long[] workOrderIds) throws Exception {
        // Collects the distinct groups the given requests already belong to; requests in no group
        // add nothing.
        Set<Long> groups = new HashSet<Long>();
        for (Long id : workOrderIds) {
            Long group = getDependentGrpId(id);
            if (group != null) {
                groups.add(group);
            }
        }
        // Two or more different groups give "multiple" before any cycle search. Example: requests
        // in groups 10 and 20.
        if (groups.size() > 1) {
            return "multiple";
        }
        // Searches only stored dependency rows for a path from each request back to itself.
        for (Long id : workOrderIds) {
            if (reaches(id, id, new HashSet<Long>())) {
                return "cyclic";
            }
        }
        // One group found comes back as its id in text, e.g. "10"; none gives null.
        return groups.isEmpty() ? null : String.valueOf(groups.iterator().next());
    }

    /**
     * Depth-first search; seen stops a request from being expanded twice, so stored loops that do
     * not pass through target still end. Example: with rows 1→2, 2→3 and 3→1, a search from 1 for
     * target 1 returns true on reaching 3.
     */
    private boolean reaches(Long from, Long target, Set<Long> seen) throws Exception {
        for (Long next : getDependsOnRequestIds(from)) {
            if (next.equals(target) || (seen.add(next) && reaches(next, target, seen))) {
                return true;
            }
        }
        return false;
    }

    /** Makes the request depend on the others (in the given group, or the request's own). */
    public void assoDependentRequests(Long workOrderId, Long[] dependsOn, Long groupId) throws Exception {
        // Group choice: the given group, else the request's existing group, else the request's own
        // id starts a new group.
        Long group = groupId != null ? groupId : (getDependentGrpId(workOrderId) != null ? getDependentGrpId(workOrderId) : workOrderId);
        List<Long> existing = getDependsOnRequestIds(workOrderId);
        DataObject dependencies = DataAccess.constructDataObject();
        for (Long id : dependsOn) {
            // Self-links and links already stored are skipped; an id repeated within dependsOn
            // gives a row each time, since existing is read only once before the loop.
            if (id.equals(workOrderId) || existing.contains(id)) {
                continue;
            }
            Row row = new Row("WorkOrderDependency");
            row.set("GROUPID", group);
            row.set("WORKORDERID", workOrderId);
            row.set("DEPENDSONID", id);
            dependencies.addRow(row);
        }
        // Rows are added and HASDEPENDENCY set only when at least one new link remains; otherwise
        // nothing is written.
        if (!dependencies.isEmpty()) {
            DataAccess.add(dependencies);
            DBUtilities.getInstance().updateColumnStatus("WorkOrder", "HASDEPENDENCY", Boolean.TRUE, eq("WorkOrder", "WORKORDERID", workOrderId));
        }
    }

    /** Takes the request out of its dependency group. */
    public void deleteRequestInDependencyGroup(Long workOrderId) throws Exception {
        // Removes both the request's own links and the links where others depend on it, so its
        // dependents lose that link too.
        DataAccess.delete(eq("WorkOrderDependency", "WORKORDERID", workOrderId).or(eq("WorkOrderDependency", "DEPENDSONID", workOrderId)));
    }

    /** The merged requests' dependencies become the parent's. */
    public void mergeDependentReqs(Long parentId, Long[] childIds) throws Exception {
        for (Long child : childIds) {
            List<Long> dependsOn = getDependsOnRequestIds(child);
            // The child's links are read before they are deleted, then given to the parent.
            deleteRequestInDependencyGroup(child);
            // Drops the parent so it never depends on itself. Example: child 7 depending on 3 and
            // on parent 5 gives parent 5 a link to 3 only, in the parent's group or a new one.
            dependsOn.remove(parentId);
            if (!dependsOn.isEmpty()) {
                assoDependentRequests(parentId, dependsOn.toArray(new Long[0]), null);
            }
        }
    }
}
