/*
 * Holds one message built by MessageUtil.constructMSGForm. Its status type already carries the
 * "operation_" prefix. It also keeps the key and parameters the text was localized from, the final
 * text, and optionally the input fields the message concerns.
 */
package com.calvodex.servicedesk.framework.form;

import java.util.List;

import com.calvodex.servicedesk.mvc.ActionForm;

/**
 * One status message shown to the user after an operation: its type (operation_success,
 * operation_warning, operation_error), the message key, its parameters and the localized text.
 */
public class StatusMessageForm extends ActionForm
{
	private String statusType;
	private String messageKey;
	private List paramsList;
	private String message;
	/**
	 * Null unless the creator passed field names, as constructSDException does for validation
	 * errors.
	 */
	private String[] fields;

	public String getStatusType()
	{
		return statusType;
	}

	public void setStatusType(String statusType)
	{
		this.statusType = statusType;
	}

	public String getMessageKey()
	{
		return messageKey;
	}

	public void setMessageKey(String messageKey)
	{
		this.messageKey = messageKey;
	}

	public List getParamsList()
	{
		return paramsList;
	}

	public void setParamsList(List paramsList)
	{
		this.paramsList = paramsList;
	}

	public String getMessage()
	{
		return message;
	}

	public void setMessage(String message)
	{
		this.message = message;
	}

	/** The input fields that the message is about, where it names any. */
	public String[] getFields()
	{
		return fields;
	}

	public void setFields(String[] fields)
	{
		this.fields = fields;
	}

	public String toString()
	{
		// Prints the type and the text only, for example "operation_error: <text>".
		return statusType + ": " + message;
	}
}
