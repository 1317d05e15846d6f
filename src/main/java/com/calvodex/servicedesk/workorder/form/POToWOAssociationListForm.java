/*
 * A form bean for a purchase-order-to-work-order association list, holding the PO status, the
 * operation and the work order id; every value starts as null.
 */
package com.calvodex.servicedesk.workorder.form;

import com.calvodex.servicedesk.mvc.ActionForm;

public class POToWOAssociationListForm extends ActionForm {
	/**
	 * Fixes the serialized form's version so it does not depend on the class layout.
	 */
	private static final long serialVersionUID = 1L;
	private String poStatus = null;

	public String getPoStatus() {
		return poStatus;
	}

	public void setPoStatus(String status) {
		this.poStatus = status;
	}
	
	private String operation = null;

	public String getOperation()
	{
		return operation;
	}

	public void setOperation( String value )
	{
		this.operation = value;
	}

	private Long workOrderID = null;

	public Long getWorkOrderID()
	{
		return workOrderID;
	}

	public void setWorkOrderID( Long value )
	{
		this.workOrderID = value;
	}
	
}
