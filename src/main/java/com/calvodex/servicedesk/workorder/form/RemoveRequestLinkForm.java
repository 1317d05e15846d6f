/*
 * A form bean for removing links between requests, holding one parent id, several child ids, the
 * remove-link flag and the action source.
 */
package com.calvodex.servicedesk.workorder.form;

import com.calvodex.servicedesk.mvc.ActionForm;

public class RemoveRequestLinkForm extends ActionForm{

	private String removeLink = null;
	private String parentId = null;
	/**
	 * An array, so one submission can name several child requests to unlink from the one parent.
	 */
	private String[] childId = null;
	private String actionFrom = null;
	
	public String getActionFrom() {
		return actionFrom;
	}
	
	public void setActionFrom(String actionFrom) {
		this.actionFrom = actionFrom;
	}
	
	/**
	 * The relProb parameter is stored as removeLink; the two names refer to the same value.
	 */
	public void setRemoveLink(String relProb) {
		this.removeLink = relProb;
	}

	public String getRemoveLink() {
		return this.removeLink;
	}
	
	public void setParentId(String  parentId)
	{
		this.parentId = parentId;
	}

	public  String getParentId()
	{
		return parentId;
	}

	public void setChildId(String[]  childId) {
		this.childId = childId;
	}

	public  String[] getChildId() {
		return childId;
	}
}
