/*
 * GET writes the script built by MobileNotificationUtil, wrapped in a script element, as a UTF-8
 * HTML response. POST hands the whole request to MobileNotificationUtil to save the rules, then
 * answers exactly as GET does, so the page always reflects what is stored.
 */
package com.calvodex.servicedesk.servlet;

import com.adventnet.servicedesk.helpdesk.util.MobileNotificationUtil;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The mobile app notification rules: a post of the rules form (a MobNotif_&lt;type&gt; checkbox to
 * push the type, MobNotif_&lt;type&gt;_force to push it also while the user is signed in) saves
 * them; the answer is the script that sets the form's checkboxes from the saved rules.
 */
public class MobileNotificationRulesServlet extends HttpServlet
{
	private static Logger logger = Logger.getLogger(MobileNotificationRulesServlet.class.getName());

	public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
	{
		response.setContentType("text/html");
		// The content type and encoding are set before getWriter is called, so the writer uses
		// UTF-8.
		response.setCharacterEncoding("UTF-8");
		try
		{
			response.getWriter().print("<script>" + MobileNotificationUtil.getInstance().getNotificationSelectionScript() + "</script>");
		}
		catch(Exception e)
		{
			logger.log(Level.SEVERE, "Could not read the mobile notification rules", e);
			// If the script cannot be built, the error is logged and a 500 status is sent instead
			// of the page.
			response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
		}
	}

	public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
	{
		try
		{
			MobileNotificationUtil.getInstance().updateMobileNotifications(request);
		}
		catch(Exception e)
		{
			// A failed save is only logged. The response still goes out, showing the stored rules
			// rather than an error.
			logger.log(Level.SEVERE, "Could not save the mobile notification rules", e);
		}
		// Reusing doGet sets the content type and returns the current rules after the save
		// attempt.
		doGet(request, response);
	}
}
