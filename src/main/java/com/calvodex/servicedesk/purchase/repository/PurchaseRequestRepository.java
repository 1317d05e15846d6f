/*
 * Answers read-only questions about purchase requests: which ones a service request links to, who
 * owns one, whether a set of IDs all exist, and whether an approver may act on a level.
 * validatePRApproval reuses the closed-status IDs from PurchaseRepository.getStatusIds, so an
 * Approved or Rejected approval counts as acted on in both classes. PurchaseRequestFactory relies
 * on getAssociatedPurchaseRequests returning an array rather than null.
 */
package com.calvodex.servicedesk.purchase.repository;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * Reads purchase requests: those associated with a request (WOToPurchaseRequests), their
 * owner's mail address, whether requests may be associated with them, and the check of an
 * approval action on one of their levels.
 */
public class PurchaseRequestRepository extends PurchaseRepository {

	public Long[] getAssociatedPurchaseRequests(Long workOrderId) throws Exception {
		DataObject dobj = DataAccessUtil.getInstance().get("WOToPurchaseRequests", new Criteria(Column.getColumn("WOToPurchaseRequests", "WORKORDERID"), workOrderId, QueryConstants.EQUAL));
		List<Long> ids = new ArrayList<>();
		Iterator it = dobj.getRows("WOToPurchaseRequests");
		while (it.hasNext()) {
			ids.add(((Number) ((Row) it.next()).get("REQUESTID")).longValue());
		}
		// An empty array, never null, when the request has no links.
		return ids.toArray(new Long[0]);
	}

	/**
	 * The mail address of the purchase request's owner; null when it has none.
	 */
	public String getPROwnerMailID(Long requestId) throws Exception {
		DataObject dobj = DataAccessUtil.getInstance().get("PurchaseRequest", new Criteria(Column.getColumn("PurchaseRequest", "REQUESTID"), requestId, QueryConstants.EQUAL));
		// No purchase request with this ID yields null, as does one without an OWNERID.
		if (!dobj.containsTable("PurchaseRequest")) {
			return null;
		}
		Object owner = dobj.getFirstRow("PurchaseRequest").get("OWNERID");
		return owner == null ? null : ServiceDeskUtil.getInstance().getUserEMailID(((Number) owner).longValue());
	}

	/**
	 * Requests may be associated only with existing purchase requests.
	 */
	public boolean canAssociateSRToPR(Long[] requestIds) throws Exception {
		// Null or empty input is answered false without a query.
		if (requestIds == null || requestIds.length == 0) {
			return false;
		}
		DataObject dobj = DataAccessUtil.getInstance().get("PurchaseRequest", new Criteria(Column.getColumn("PurchaseRequest", "REQUESTID"), requestIds, QueryConstants.IN));
		int count = 0;
		Iterator it = dobj.getRows("PurchaseRequest");
		while (it.hasNext()) {
			it.next();
			count++;
		}
		// True only when every given ID matched a row; repeated IDs make it false, e.g. {10, 10}
		// finds one row and 1 differs from 2.
		return count == requestIds.length;
	}

	/**
	 * The errors of an approval action on the purchase request's level ("errorcode" and
	 * "message"); empty when the approver may act: the level belongs to the request and the
	 * approver has an open approval on it.
	 */
	public HashMap validatePRApproval(Long requestId, Long approvalLevelId, Long approverId, Long oboApproverId, SDResourceBundle bnd) throws Exception {
		HashMap result = new HashMap();
		Criteria levelCrit = new Criteria(Column.getColumn("Purchase_ApprovalLevel", "ID"), approvalLevelId, QueryConstants.EQUAL)
				.and(new Criteria(Column.getColumn("Purchase_ApprovalLevel", "ENTITYID"), requestId, QueryConstants.EQUAL));
		// The level must belong to this purchase request; otherwise only the invalid_level error
		// is returned and the approvals are not read.
		if (DataAccessUtil.getInstance().get("Purchase_ApprovalLevel", levelCrit).isEmpty()) {
			result.put("errorcode", "invalid_level");
			result.put("message", bnd.getString("sdp.purchase.approval.invalid"));
			return result;
		}
		Criteria approvalCrit = new Criteria(Column.getColumn("ApprovalDetails", "APPROVAL_LEVEL_ID"), approvalLevelId, QueryConstants.EQUAL)
				.and(new Criteria(Column.getColumn("ApprovalDetails", "APPROVERID"), oboApproverId != null ? oboApproverId : approverId, QueryConstants.EQUAL));
		DataObject approvals = DataAccessUtil.getInstance().get("ApprovalDetails", approvalCrit);
		List<Long> closed = getStatusIds("Approved", "Rejected");
		Iterator it = approvals.getRows("ApprovalDetails");
		boolean open = false;
		boolean acted = false;
		while (it.hasNext()) {
			Row row = (Row) it.next();
			Object status = row.get("STATUSID");
			// A closed status marks the approver as having acted, even on a deleted row; any other
			// row counts as open unless it is deleted.
			if (status != null && closed.contains(((Number) status).longValue())) {
				acted = true;
			} else if (!Boolean.TRUE.equals(row.get("ISDELETED"))) {
				open = true;
			}
		}
		// One open row is enough to allow the action, e.g. one Approved and one pending row give
		// an empty map; with no open row the error is actiontaken if any row was closed, otherwise
		// not_approver.
		if (!open) {
			result.put("errorcode", acted ? "actiontaken" : "not_approver");
			result.put("message", bnd.getString(acted ? "sdp.purchase.approval.actiontaken" : "sdp.purchase.approval.notapprover"));
		}
		return result;
	}
}
