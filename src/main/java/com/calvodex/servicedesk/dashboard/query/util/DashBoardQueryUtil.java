/*
 * Adds the row limit for technicians with restricted access to dashboard request queries.
 * getInstance hands out the help desk subclass, which inherits this method.
 */
package com.calvodex.servicedesk.dashboard.query.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.util.ArrayList;
import java.util.Iterator;

import java.util.List;

/**
 * Queries behind the dashboard widgets. The instance is the help desk one
 * ({@link HdDashBoardQueryUtil}); this base adds the role restriction of technicians with
 * restricted access.
 */
public class DashBoardQueryUtil {

	public static DashBoardQueryUtil getInstance() throws Exception {
		return HdDashBoardQueryUtil.getInstance();
	}

	/**
	 * A technician with restricted access sees only requests assigned to him or to his groups
	 * (or, with requester view, the requests he raised).
	 */
	public Criteria applyRoleRestrictionForQuery(Criteria criteria, boolean isRequesterView) throws Exception {
		ServiceDeskUtil sdUtil = ServiceDeskUtil.getInstance();
		Long userId = sdUtil.getUserId();
		// The base term is requests owned by the current user; every other term is ORed onto it.
		Criteria restriction = new Criteria(Column.getColumn("WorkOrderStates", "OWNERID"), userId, QueryConstants.EQUAL);
		if (isRequesterView) {
			restriction = restriction.or(new Criteria(Column.getColumn("WorkOrder", "REQUESTERID"), userId, QueryConstants.EQUAL));
		}
		List groups = sdUtil.getGroupsForTechnician(userId);
		if (groups != null && !groups.isEmpty()) {
			List<Object> requests = new ArrayList<>();
			// The request ids of the technician's groups are fetched first and used as an IN list;
			// when those groups hold no request, no term is added.
			Iterator it = DataAccessUtil.getInstance().get("WorkOrder_Queue", new Criteria(Column.getColumn("WorkOrder_Queue", "QUEUEID"), groups.toArray(), QueryConstants.IN)).getRows("WorkOrder_Queue");
			while (it.hasNext()) {
				requests.add(((Row) it.next()).get("WORKORDERID"));
			}
			if (!requests.isEmpty()) {
				restriction = restriction.or(new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), requests.toArray(), QueryConstants.IN));
			}
		}
		// A null input returns the restriction alone; otherwise the restriction is ANDed on, so
		// the caller's conditions still apply.
		return criteria == null ? restriction : criteria.and(restriction);
	}
}
