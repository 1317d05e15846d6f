/*
 * Creates StatusMessageForm objects and the ServiceDeskExceptions that carry them, and collects
 * messages under the request attribute "StatusMessage". All constructMSGForm overloads end in the
 * five-argument one. It prefixes the type and, when no text is given, localizes the key from the
 * default-locale bundle. Exceptions built here carry their form. handleServiceDeskException later
 * unwraps that form onto the request or the API form, and any other failure becomes the generic
 * sdp.api.operation.error message.
 */
package com.calvodex.servicedesk.framework.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.MissingResourceException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.calvodex.servicedesk.framework.form.SDPBaseForm;
import com.calvodex.servicedesk.framework.form.StatusMessageForm;
import com.calvodex.servicedesk.sdpapi.v2.form.SDPAPIForm;

/**
 * Builds the status messages shown after an operation and the exceptions that carry them, and
 * puts them on the request under "StatusMessage" for the page.
 */
public class MessageUtil
{
	private static Logger logger = Logger.getLogger(MessageUtil.class.getName());
	private static final String STATUS_MESSAGE = "StatusMessage";
	/**
	 * Created eagerly when the class loads, so getInstance needs no locking.
	 */
	private static MessageUtil messageUtil = new MessageUtil();

	public static MessageUtil getInstance()
	{
		return messageUtil;
	}

	/** A message of the given type (success, warning, error) with the localized text of the key. */
	public StatusMessageForm constructMSGForm(String type, String key)
	{
		return constructMSGForm(type, key, (List) null);
	}

	public StatusMessageForm constructMSGForm(String type, String key, Object[] params)
	{
		// A null array stays null, so localize uses the lookup without parameters.
		return constructMSGForm(type, key, params == null ? null : Arrays.asList(params));
	}

	public StatusMessageForm constructMSGForm(String type, String key, List params)
	{
		return constructMSGForm(type, key, params, null, null);
	}

	/** A message with its text given (else localized from the key) and the input fields it is about. */
	public StatusMessageForm constructMSGForm(String type, String key, List params, String message, String[] fields)
	{
		StatusMessageForm form = new StatusMessageForm();
		// For example, the type "error" becomes "operation_error".
		form.setStatusType("operation_" + type);
		form.setMessageKey(key);
		form.setParamsList(params);
		// Text passed in wins; only a null message is localized from the key.
		form.setMessage(message != null ? message : localize(key, params));
		form.setFields(fields);
		return form;
	}

	public ServiceDeskException constructSDException(String key)
	{
		return constructSDException(key, null);
	}

	public ServiceDeskException constructSDException(String key, List params)
	{
		return constructSDException(key, params, null);
	}

	/** The exception of an error message about the given input fields. */
	public ServiceDeskException constructSDException(String key, List params, String[] fields)
	{
		StatusMessageForm form = constructMSGForm("error", key, params, null, fields);
		// The exception's own message is the same localized text the form holds.
		ServiceDeskException exception = new ServiceDeskException(form.getMessage());
		exception.setStatusMessageForm(form);
		return exception;
	}

	public ServiceDeskException constructNotAuthorizedSDException()
	{
		return constructSDException("sdp.common.operation.autherror");
	}

	/** Adds the message to those already on the request. */
	public void appendMessageForm(HttpServletRequest request, StatusMessageForm form)
	{
		messages(request).add(form);
	}

	/** Replaces the messages on the request with this one. */
	public void setErorrMessageForm(HttpServletRequest request, StatusMessageForm form)
	{
		// Any earlier list or single form is discarded. The ArrayList wrapper is needed because
		// Arrays.asList is fixed-size, and appendMessageForm must still be able to add to it.
		request.setAttribute(STATUS_MESSAGE, new ArrayList<StatusMessageForm>(Arrays.asList(form)));
	}

	/** Moves the messages that the form gathered onto the request. */
	public void loadMessageFromForm(HttpServletRequest request, SDPBaseForm form)
	{
		// addAll copies the references, so the form's own list keeps its messages.
		messages(request).addAll(form.getStatusMSG());
	}

	/** Shows a failure to the user: the exception's own message, else a general error. */
	public void handleServiceDeskException(HttpServletRequest request, Exception e)
	{
		logger.log(Level.SEVERE, "Operation failed", e);
		// Only a ServiceDeskException that carries a form shows its own message. Any other
		// exception, including a ServiceDeskException without a form, shows the generic error.
		if(e instanceof ServiceDeskException && ((ServiceDeskException) e).getStatusMessageForm() != null)
		{
			appendMessageForm(request, ((ServiceDeskException) e).getStatusMessageForm());
		}
		else
		{
			appendMessageForm(request, constructMSGForm("error", "sdp.api.operation.error"));
		}
	}

	/** Reports a failure of an API operation in the API form's status. */
	public void handleServiceDeskException(SDPAPIForm apiForm, Exception e)
	{
		logger.log(Level.SEVERE, "Operation failed", e);
		StatusMessageForm form = e instanceof ServiceDeskException ? ((ServiceDeskException) e).getStatusMessageForm() : null;
		// Exceptions without a form get the same generic message as in the request version.
		apiForm.addOperationStatus("0", form != null ? form : constructMSGForm("error", "sdp.api.operation.error"));
	}

	private List<StatusMessageForm> messages(HttpServletRequest request)
	{
		// The attribute is normalized: an existing List is reused as is, a single form is wrapped
		// into a new list, and anything else is replaced by an empty list. Writing the list back
		// ensures that later calls append to that same list.
		Object current = request.getAttribute(STATUS_MESSAGE);
		List<StatusMessageForm> list = new ArrayList<StatusMessageForm>();
		if(current instanceof List)
		{
			list = (List<StatusMessageForm>) current;
		}
		else if(current instanceof StatusMessageForm)
		{
			list.add((StatusMessageForm) current);
		}
		request.setAttribute(STATUS_MESSAGE, list);
		return list;
	}

	private String localize(String key, List params)
	{
		try
		{
			SDResourceBundle bnd = SDResourceBundle.getDefaultLocaleResourceBundle();
			return params == null ? bnd.getString(key) : bnd.getString(key, params.toArray());
		}
		catch(MissingResourceException e)
		{
			return key;
		}
	}
}
