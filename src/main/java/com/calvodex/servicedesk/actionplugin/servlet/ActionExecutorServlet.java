/*
 * Serves as the common HttpServlet parent of the action-plugin servlets and adds nothing but a
 * serial version id.
 */
package com.calvodex.servicedesk.actionplugin.servlet;

import javax.servlet.http.HttpServlet;

/**
 * Base of the servlets that run custom menu actions (action plug-ins) for the browser; subclasses
 * handle GET and POST.
 */
public class ActionExecutorServlet extends HttpServlet {

	private static final long serialVersionUID = 1L;
}
