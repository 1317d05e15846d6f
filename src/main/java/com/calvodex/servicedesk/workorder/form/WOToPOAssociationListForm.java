/*
 * A form bean for a work-order-to-purchase-order association list, holding the status, the PO id
 * and the operation, with a string form for display or logging.
 */
package com.calvodex.servicedesk.workorder.form;

import com.calvodex.servicedesk.mvc.ActionForm;

public class WOToPOAssociationListForm extends ActionForm{
	/**
	 * Fixes the serialized form's version so it does not depend on the class layout.
	 */
	private static final long serialVersionUID = 1L;
	private String status = null;

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	private Long poid = null;

	public Long getPoid() {
		return poid;
	}

	public void setPoid(Long val) {
		poid = val;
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
	
	/**
	 * Joins the three fields into one line, and a field that is null prints as "null".
	 */
	@Override
	public String toString()
	{
		return "Status = "+status+" poid = "+poid+" operation = "+operation ;
	}
	
}
