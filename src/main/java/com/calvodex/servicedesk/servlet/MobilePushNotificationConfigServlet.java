/*
 * Saves the push-notification settings posted from the configuration form, then renders
 * MobilePushNotificationConfig.jsp with a success attribute. The five posted values are stored
 * under the PUSH_NOTIFICATION category through ConfigurationManager. After that, destroyInstance
 * is called on the MobilePushNotification instance.
 */
package com.calvodex.servicedesk.servlet;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.notification.plugin.ConfigurationManager;
import com.calvodex.servicedesk.notification.plugin.MobilePushNotification;
import com.calvodex.servicedesk.utils.FeatureConfigurator;

import java.io.IOException;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class MobilePushNotificationConfigServlet extends HttpServlet{

	private static Logger logger = Logger.getLogger(MobilePushNotificationConfigServlet.class.getName());

	public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		response.setContentType("text/html");
		response.setCharacterEncoding("UTF-8");
		String category = "PUSH_NOTIFICATION";
		// When isMSPOrSCP holds and IS_CUSTOM_MOBILE_APP_ENABLED is false, the user is redirected
		// to AuthError.jsp and nothing is saved.
		if(ServiceDeskUtil.isMSPOrSCP() && !FeatureConfigurator.IS_CUSTOM_MOBILE_APP_ENABLED) {
			response.sendRedirect("/AuthError.jsp");
			return;
		}
		// Absent parameters go into the map as null values.
		HashMap<String,String> configurations = new HashMap<String,String>();
		configurations.put("APPLE_P12", request.getParameter("applep12"));
		configurations.put("APPLE_KEY", request.getParameter("applekey"));
		configurations.put("APPLE_MODE", request.getParameter("mode"));
		configurations.put("FCM_SERVER_KEY", request.getParameter("fcmserverkey"));
		configurations.put("APPLE_BUNDLEID", request.getParameter("applebundleid"));
		try {
			ConfigurationManager.getInstance().updateConfiguration(category,configurations);
			MobilePushNotification.getInstance().destroyInstance();
			request.setAttribute("success", "true");
		} catch(Exception e) {
			request.setAttribute("success", "false");
			logger.log(Level.SEVERE,"Exception while updating the Configurations", e);
			// The finally block still runs after this return, so the JSP is included on both paths
			// with success set to true or false.
			return;
		} finally {
			RequestDispatcher rd= request.getServletContext().getRequestDispatcher("/jsp/MobilePushNotificationConfig.jsp");
			rd.include(request, response);
		}

	}
}
