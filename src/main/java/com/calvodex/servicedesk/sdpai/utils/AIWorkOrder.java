/*
 * Holds one request's id and text, and its category and template labels, in mutable fields that
 * are each set separately and stay null until set. Nothing here checks or links the values.
 */
package com.calvodex.servicedesk.sdpai.utils;

/**
 * A request as the AI training and prediction see it: its id, subject, content and the category
 * and template it has (the labels a model learns).
 */
public class AIWorkOrder {

	private Long workOrderId = null;
	private String subject = null;
	private String content = null;
	/**
	 * Category and template are kept as plain text, not as ids.
	 */
	private String category = null;
	private String template = null;

	public Long getWorkOrderId() {
		return workOrderId;
	}

	public void setWorkOrderId(Long workOrderId) {
		this.workOrderId = workOrderId;
	}

	public String getSubject() {
		return subject;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getCategory() {
		return category;
	}

	public void setCategory(String category) {
		this.category = category;
	}

	public String getTemplate() {
		return template;
	}

	public void setTemplate(String template) {
		this.template = template;
	}
}
