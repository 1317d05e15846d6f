/*
 * Reads the approvers' state on a purchase approval level from ApprovalDetails, counting a row as
 * closed when its STATUSID is one of the IDs getStatusIds returns for Approved and Rejected.
 * getStatusIds is shared with PurchaseRequestRepository, which applies the same closed-status rule
 * when it validates approval actions.
 */
package com.calvodex.servicedesk.purchase.repository;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Reads purchases and their approvals: the approvals of a purchase's approval level are the
 * ApprovalDetails rows of that level (Purchase_ApprovalLevel ID); an approval without an
 * Approved or Rejected status is still open.
 */
public class PurchaseRepository {

	/**
	 * The mail addresses of the approvers of the level who have not acted yet.
	 */
	public List<String> getUnApprovedApproverMailIds(Long entityId, Long approvalLevelId) throws Exception {
		List<String> mailIds = new ArrayList<>();
		Criteria crit = new Criteria(Column.getColumn("ApprovalDetails", "APPROVAL_LEVEL_ID"), approvalLevelId, QueryConstants.EQUAL);
		DataObject approvals = DataAccessUtil.getInstance().get("ApprovalDetails", crit);
		// Status IDs are read once per call; if neither status name exists, no row counts as
		// closed.
		List<Long> closedStatuses = getStatusIds("Approved", "Rejected");
		Iterator it = approvals.getRows("ApprovalDetails");
		while (it.hasNext()) {
			Row row = (Row) it.next();
			Object status = row.get("STATUSID");
			// Deleted rows and closed rows are skipped; a row with no STATUSID counts as open.
			if (Boolean.TRUE.equals(row.get("ISDELETED")) || (status != null && closedStatuses.contains(((Number) status).longValue()))) {
				continue;
			}
			Object mail = row.get("EMAIL");
			// Empty addresses are dropped and duplicates kept once in first-seen order, e.g. two
			// open rows with the same address yield it once.
			if (mail != null && !mail.toString().isEmpty() && !mailIds.contains(mail.toString())) {
				mailIds.add(mail.toString());
			}
		}
		return mailIds;
	}

	protected List<Long> getStatusIds(String... names) throws Exception {
		List<Long> ids = new ArrayList<>();
		// A name with no stored definition is simply missing from the result, so it may hold fewer
		// IDs than names.
		DataObject statuses = DataAccessUtil.getInstance().get("ApprovalStatusDefinition", new Criteria(Column.getColumn("ApprovalStatusDefinition", "STATUSNAME"), names, QueryConstants.IN));
		Iterator it = statuses.getRows("ApprovalStatusDefinition");
		while (it.hasNext()) {
			ids.add(((Number) ((Row) it.next()).get("STATUSID")).longValue());
		}
		return ids;
	}
}
