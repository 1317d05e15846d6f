package com.calvodex.servicedesk.mail.bean;

/**
 * <code>MailThreadedReason</code> is an enum type which aids in handling the threaded reason for the incoming email request.
 */
public enum MailThreadedReason {
	/**
	 * Stored in RequestMail.threadedReason when a mail is threaded to a request.
	 */
	SUBJECT,
	IRT_PARENT,
	IRT_NOTIFY,
	REF_PARENT,
	REF_NOTIFY,
	EMAIL_COMMAND
}
