/*
 * A form bean that holds a request id, the view type, the submit value and the search text for a
 * dependency-association page.
 */
package com.calvodex.servicedesk.workorder.form;

import com.calvodex.servicedesk.mvc.ActionForm;

public class AssoDependencyRequestForm extends ActionForm {

	private String viewType;
	private String submit;
	private String lastDepId;
	private String reqId;	
	private String searchText;
	private String search;	

	public void setSubmit(String submit) {
		this.submit = submit;
	}

	public String getSubmit() {
		return this.submit;
	}
	
	/**
	 * The workorderId property is stored in the reqId field, so the bean's property names differ
	 * from its field names.
	 */
	public void setWorkorderId(String reqId) {
		this.reqId = reqId;
	}

	public String getWorkorderId() {
		return this.reqId;
	}
	
	public void setViewType(String viewType) {
		this.viewType = viewType;
	}

	public String getViewType() {
		return this.viewType;
	}
	
	public void setSearchText(String searchText) {
		this.searchText = searchText;
	}

	public String getSearchText() {
		return this.searchText;
	}
}
