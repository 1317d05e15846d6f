/*
 * Wraps the servlet request without adding anything, so every call goes straight to the wrapped
 * request.
 */
package com.calvodex.servicedesk.framework.util;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

/**
 * The HTTP request as the service desk's form and entity utilities take it.
 */
public class SDRequestWrapper extends HttpServletRequestWrapper
{
	public SDRequestWrapper(HttpServletRequest request)
	{
		super(request);
	}
}
