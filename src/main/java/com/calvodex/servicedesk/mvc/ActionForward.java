/*
 * Holds an action's result: the path to go to, whether to redirect, and an optional name. The
 * shorter constructors default to no name and a forward.
 */
package com.calvodex.servicedesk.mvc;

/**
 * Where an action sends the user next: a path inside the application, shown by a forward or
 * reached by a redirect.
 */
public class ActionForward
{
	private String name;
	private String path;
	private boolean redirect;

	public ActionForward(String path)
	{
		this(path, false);
	}

	public ActionForward(String path, boolean redirect)
	{
		this(null, path, redirect);
	}

	public ActionForward(String name, String path, boolean redirect)
	{
		this.name = name;
		this.path = path;
		this.redirect = redirect;
	}

	public String getName()
	{
		return name;
	}

	public String getPath()
	{
		return path;
	}

	public void setPath(String path)
	{
		this.path = path;
	}

	public boolean getRedirect()
	{
		return redirect;
	}

	public void setRedirect(boolean redirect)
	{
		this.redirect = redirect;
	}

	/**
	 * A null Boolean counts as false, so this overload never fails on a missing value.
	 */
	public void setRedirect(Boolean redirect)
	{
		this.redirect = Boolean.TRUE.equals(redirect);
	}
}
