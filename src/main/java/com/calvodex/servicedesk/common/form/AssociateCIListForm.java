/*
 * Form bean that holds the inputs of the associate-CI list as plain strings, each null until a
 * setter fills it; the class only stores and returns them, with no parsing or checks.
 */
package com.calvodex.servicedesk.common.form;

import com.calvodex.servicedesk.mvc.ActionForm;

public class AssociateCIListForm extends ActionForm {
	
	private String userID 	 			= null;
	private String category				= null;
	private String siteID				= null;
	private String chosenCIs			= null;
	/**
	 * Held as text; nothing here checks that it is a number or that it agrees with chosenCIs.
	 */
	private String selectedCICount      = null;
	private String module               = null;
	private String parentElement1 	    = null;	
	
	
	public String getSelectedCICount() {
		return selectedCICount;
	}
	public void setSelectedCICount(String selectedCICount) {
		this.selectedCICount = selectedCICount;
	}
	public String getUserID() {
		return userID;
	}
	public void setUserID(String userID) {
		this.userID = userID;
	}
	public String getCategory() {
		return category;
	}
	public void setCategory(String category) {
		this.category = category;
	}
	public String getSiteID() {
		return siteID;
	}
	public void setSiteID(String siteID) {
		this.siteID = siteID;
	}
	public String getChosenCIs() {
		return chosenCIs;
	}
	public void setChosenCIs(String chosenCIs) {
		this.chosenCIs = chosenCIs;
	}
	public void setModule(String pModule) {
		this.module = pModule;
	}
	public String getModule() {
		return this.module;
	}

	/**
	 * parentElement1 is read and written through two overloads named parentElement1, without get
	 * or set prefixes.
	 */
	public String parentElement1() {
		return parentElement1;
	}
	public void parentElement1(String parentElement1) {
		this.parentElement1 = parentElement1;
	}

}
