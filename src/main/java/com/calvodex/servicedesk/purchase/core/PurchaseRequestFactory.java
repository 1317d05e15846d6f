/*
 * Removes the links between a service request and its purchase requests when their sites differ,
 * reading the links through PurchaseRequestRepository and deleting the matching
 * WOToPurchaseRequests rows one at a time.
 */
package com.calvodex.servicedesk.purchase.core;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.servicedesk.purchase.repository.PurchaseRequestRepository;

import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Purchase request operations on the requests they are associated with.
 */
public class PurchaseRequestFactory extends PurchaseFactory {

	private static final Logger LOGGER = Logger.getLogger(PurchaseRequestFactory.class.getName());

	public PurchaseRequestFactory() {
		super("PurchaseRequest");
	}

	/**
	 * After a service request moved to another site, the purchase requests of other sites are
	 * no longer associated with it.
	 */
	public void dissociatePRsFromSR(Long workOrderId, Long siteId) throws Exception {
		Long[] prIds = new PurchaseRequestRepository().getAssociatedPurchaseRequests(workOrderId);
		// With no associated purchase requests there is nothing to read or delete.
		if (prIds.length == 0) {
			return;
		}
		DataObject prDO = DataAccessUtil.getInstance().get("PurchaseRequest", new Criteria(Column.getColumn("PurchaseRequest", "REQUESTID"), prIds, QueryConstants.IN));
		Iterator it = prDO.getRows("PurchaseRequest");
		while (it.hasNext()) {
			Row pr = (Row) it.next();
			Object prSite = pr.get("SITEID");
			// With siteId 5, a purchase request on site 7 loses its link, while ones on site 5 or
			// with no site keep it; a null siteId dissociates every purchase request that has a
			// site.
			if (prSite != null && !prSite.equals(siteId)) {
				Criteria assoc = new Criteria(Column.getColumn("WOToPurchaseRequests", "WORKORDERID"), workOrderId, QueryConstants.EQUAL)
						.and(new Criteria(Column.getColumn("WOToPurchaseRequests", "REQUESTID"), pr.get("REQUESTID"), QueryConstants.EQUAL));
				// Deletes only this pair's link row; the purchase request itself stays.
				DataAccessUtil.getInstance().delete(assoc);
				LOGGER.log(Level.INFO, "Purchase request {0} dissociated from request {1}", new Object[]{pr.get("REQUESTID"), workOrderId});
			}
		}
	}
}
