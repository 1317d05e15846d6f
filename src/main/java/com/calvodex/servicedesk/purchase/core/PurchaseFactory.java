/*
 * Writes purchase approval results and purchase history. updatePRStatus resolves a status name to
 * its ID, stamps it on the approver's ApprovalDetails rows of one level and records a PRHistory
 * event, while addEventToPOHistory records a POHistory event. Both history writers build the event
 * row and its diff rows in one DataObject through addDiff and store them with a single add call.
 */
package com.calvodex.servicedesk.purchase.core;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.purchase.form.PurchaseApprovalForm;

import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Purchase operations of one kind, "PurchaseRequest" or "PurchaseOrder": the approval action
 * on a purchase request's level and the history events of a purchase order.
 */
public class PurchaseFactory {

	private static final Logger LOGGER = Logger.getLogger(PurchaseFactory.class.getName());

	/**
	 * Kind of purchase, set once by the constructor, e.g. "PurchaseRequest" from
	 * PurchaseRequestFactory.
	 */
	protected String module = null;

	public PurchaseFactory(String module) {
		this.module = module;
	}

	/**
	 * Records the approver's action (status "Approved" or "Rejected") on his open approval of the
	 * level and adds it to the purchase request's history with the comment and subject.
	 */
	public void updatePRStatus(PurchaseApprovalForm form, String approvalStatus) throws Exception {
		// The status name is looked up in ApprovalStatusDefinition; an unknown name throws
		// IllegalArgumentException before any row changes.
		DataObject statusDO = DataAccessUtil.getInstance().get("ApprovalStatusDefinition", new Criteria(Column.getColumn("ApprovalStatusDefinition", "STATUSNAME"), approvalStatus, QueryConstants.EQUAL, false));
		if (!statusDO.containsTable("ApprovalStatusDefinition")) {
			throw new IllegalArgumentException("Unknown approval status " + approvalStatus);
		}
		Object statusId = statusDO.getFirstRow("ApprovalStatusDefinition").get("STATUSID");
		Criteria crit = new Criteria(Column.getColumn("ApprovalDetails", "APPROVAL_LEVEL_ID"), form.getApprovalLevel(), QueryConstants.EQUAL)
				.and(new Criteria(Column.getColumn("ApprovalDetails", "APPROVERID"), form.getApproverId(), QueryConstants.EQUAL));
		// Every ApprovalDetails row of this level and approver gets the status, whatever status it
		// held; when no row matches, nothing is updated but the history is still written.
		DataObject approvals = DataAccessUtil.getInstance().get("ApprovalDetails", crit);
		Iterator it = approvals.getRows("ApprovalDetails");
		while (it.hasNext()) {
			Row row = (Row) it.next();
			row.set("STATUSID", statusId);
			approvals.updateRow(row);
		}
		// The status update is stored here in its own call, before the history add; a failing
		// history add leaves the status already stored.
		DataAccessUtil.getInstance().update(approvals);
		Row history = new Row("PRHistory");
		history.set("REQUESTID", form.getRequestId());
		history.set("OPERATIONOWNERID", form.getApproverId());
		history.set("OPERATIONTIME", System.currentTimeMillis());
		DataObject historyDO = DataAccessUtil.getInstance().constructDataObject();
		historyDO.addRow(history);
		// The status name goes into CURRENT_VALUE and its upper-case form into OPERATION, e.g.
		// "Rejected" gives OPERATION "REJECTED".
		addDiff(historyDO, "PRHistoryDiff", history, "STATUS", approvalStatus, approvalStatus.toUpperCase());
		// A comment diff is added only when a description was given.
		if (form.getDescription() != null) {
			addDiff(historyDO, "PRHistoryDiff", history, "COMMENTS", form.getDescription(), approvalStatus.toUpperCase());
		}
		DataAccessUtil.getInstance().add(historyDO);
		// Notification addresses are logged only when mail notify is on; otherwise the log shows
		// none.
		LOGGER.log(Level.INFO, "Purchase request {0} {1} by {2} ({3}); notify {4}", new Object[]{form.getRequestId(), approvalStatus, form.getApproverId(), form.getApprovalActionMode(), form.isEnableMailNotify() ? form.getMailIds() : "none"});
	}

	/**
	 * Adds a history event of the purchase order: the operation with the changed column and its
	 * value, by the current user (or the given owner) now (or at the given time).
	 */
	public void addEventToPOHistory(Long purchaseOrderId, Long operationOwnerId, Long operationTime, String previousColumn, String previousValue, String columnName, String currentValue, String description, String operation) throws Exception {
		Row history = new Row("POHistory");
		history.set("PURCHASEORDERID", purchaseOrderId);
		// A null owner falls back to the current user, and a null time falls back to the current
		// epoch milliseconds.
		history.set("OPERATIONOWNERID", operationOwnerId != null ? operationOwnerId : ServiceDeskUtil.getInstance().getUserId());
		history.set("OPERATIONTIME", operationTime != null ? operationTime : System.currentTimeMillis());
		DataObject historyDO = DataAccessUtil.getInstance().constructDataObject();
		historyDO.addRow(history);
		addDiff(historyDO, "POHistoryDiff", history, columnName, currentValue, operation);
		// A second diff is written only when previousColumn is set and differs from columnName;
		// e.g. previous STATUS and current STATUS give one diff, previous PRICE and current STATUS
		// give two.
		if (previousColumn != null && !previousColumn.equals(columnName)) {
			// The previous value is stored in this diff's CURRENT_VALUE column, under the same
			// operation.
			addDiff(historyDO, "POHistoryDiff", history, previousColumn, previousValue, operation);
		}
		DataAccessUtil.getInstance().add(historyDO);
	}

	/**
	 * Links the diff to the event through the HISTORYID the history row holds at this point and
	 * adds it to the same DataObject, so the caller's single add writes both.
	 */
	private void addDiff(DataObject historyDO, String diffTable, Row history, String column, String value, String operation) throws Exception {
		Row diff = new Row(diffTable);
		diff.set("HISTORYID", history.get("HISTORYID"));
		diff.set("COLUMNNAME", column);
		diff.set("CURRENT_VALUE", value);
		diff.set("OPERATION", operation);
		historyDO.addRow(diff);
	}
}
