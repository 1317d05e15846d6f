/*
 * Carries one approval action to PurchaseFactory.updatePRStatus, which reads the request,
 * approver, level and description and logs the action mode and, when mail notify is on, the mail
 * addresses.
 */
package com.calvodex.servicedesk.purchase.form;

/**
 * An approval action on a purchase request: the request, the approver and level, the comment,
 * the notification subject and addresses, and how the action was taken (UI, mail, ZIA).
 */
public class PurchaseApprovalForm {

	private Long requestId = null;
	/**
	 * Written as the history event's OPERATIONOWNERID and used to select the approver's
	 * ApprovalDetails rows.
	 */
	private Long approverId = null;
	/**
	 * ID of the Purchase_ApprovalLevel row; updatePRStatus matches it against
	 * ApprovalDetails.APPROVAL_LEVEL_ID.
	 */
	private Long approvalLevel = null;
	private String description = null;
	private String subject = null;
	private String mailIds = null;
	/**
	 * False by default, so mailIds is logged only after setEnableMailNotify(true).
	 */
	private boolean enableMailNotify = false;
	private String approvalActionMode = null;

	public Long getRequestId() {
		return requestId;
	}

	public void setRequestId(Long requestId) {
		this.requestId = requestId;
	}

	public Long getApproverId() {
		return approverId;
	}

	public void setApproverId(Long approverId) {
		this.approverId = approverId;
	}

	public Long getApprovalLevel() {
		return approvalLevel;
	}

	public void setApprovalLevel(Long approvalLevel) {
		this.approvalLevel = approvalLevel;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getSubject() {
		return subject;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	public String getMailIds() {
		return mailIds;
	}

	public void setMailIds(String mailIds) {
		this.mailIds = mailIds;
	}

	public boolean isEnableMailNotify() {
		return enableMailNotify;
	}

	public void setEnableMailNotify(boolean enableMailNotify) {
		this.enableMailNotify = enableMailNotify;
	}

	public String getApprovalActionMode() {
		return approvalActionMode;
	}

	public void setApprovalActionMode(String approvalActionMode) {
		this.approvalActionMode = approvalActionMode;
	}
}
