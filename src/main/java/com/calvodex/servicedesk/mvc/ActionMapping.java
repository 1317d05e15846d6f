/*
 * Immutable description of one *.do action as ActionServlet reads it from the mapping file. The
 * servlet keeps one per path and looks up forwards by name here.
 */
package com.calvodex.servicedesk.mvc;

import java.util.Map;

/**
 * One action's entry of the *.do mapping: its path, class, form, the request parameter that
 * names the method to call, and its named forwards.
 */
public class ActionMapping
{
	private final String path;
	private final String type;
	private final String formType;
	private final String parameter;
	private final Map<String, ActionForward> forwards;

	public ActionMapping(String path, String type, String formType, String parameter, Map<String, ActionForward> forwards)
	{
		this.path = path;
		this.type = type;
		this.formType = formType;
		this.parameter = parameter;
		this.forwards = forwards;
	}

	/** The forward of that name, or null when the action has none. */
	public ActionForward findForward(String name)
	{
		// A null name is answered directly. The forwards map must be non-null, and the servlet's
		// loader always provides one, empty when there are no forwards.
		return name == null ? null : forwards.get(name);
	}

	public String getPath()
	{
		return path;
	}

	public String getType()
	{
		return type;
	}

	public String getFormType()
	{
		return formType;
	}

	public String getParameter()
	{
		return parameter;
	}
}
