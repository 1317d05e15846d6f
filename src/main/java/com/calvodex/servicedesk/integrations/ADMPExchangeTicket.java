/*
 * Handles a POST that trades a one-time ADMP ticket for its stored auth token. The INTEGRATION_KEY
 * header is looked up among the integration key records and must have an active status. The
 * AUTH_TICKET header is then checked against the ticket held by the shared ADMPTicketHandler. The
 * reply is a JSON text body holding authToken, errorMsg, or neither.
 */
package com.calvodex.servicedesk.integrations;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.calvodex.common.util.IntegrationKeyUtil;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

/**
 * Exchanges a valid ADMP ticket for the auth token stored with it.
 */

public class ADMPExchangeTicket extends HttpServlet {
	private static Logger logger = Logger.getLogger("ADMPExchangeTicket");
	public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		JSONObject responseObj = new JSONObject();
		String errorMessage = null;
		try {
			SDResourceBundle bnd = new SDResourceBundle(request);
			// Without this header nothing is checked, and the body is an empty JSON object with no
			// error message.
			if (request.getHeader("INTEGRATION_KEY") != null) {
				String integKey = request.getHeader("INTEGRATION_KEY");
				DataObject keyTableDO = IntegrationKeyUtil.getInstance().getIntegrationKeyInfo(integKey);
				if (keyTableDO != null && !keyTableDO.isEmpty()) {
					// If the lookup returns rows but none from IntegrationKeyDefinition, no branch
					// sets a message and the reply is also {}.
					if (keyTableDO.containsTable("IntegrationKeyDefinition")) {
						Row rowObj = keyTableDO.getFirstRow("IntegrationKeyDefinition");
						String keyStatus = rowObj.getString("STATUS");
						// Only the exact, case-sensitive status active passes; any other value
						// gets the expired-key message.
						if (keyStatus.equals("active")) {
							String auth_ticket = request.getHeader("AUTH_TICKET");
							ADMPTicketHandler ticketHandler = ADMPTicketHandler.getInstance();
							// The ticket is compared case-insensitively, and an expired ticket is
							// wiped during the check, so an expired match fails here.
							if(auth_ticket != null && ticketHandler.isValidTicket(auth_ticket)) {
								String authToken = ticketHandler.getAuthToken();
								responseObj.put("authToken", authToken);
							}else{
								errorMessage = bnd.getString("admp.invalid_ticket");
							}
						} else {
							errorMessage = bnd.getString(
									"sdp.admin.integration.key.after.expired.email.notification.subject");
						}
					}
				} else {
					errorMessage = bnd.getString("ads.login.twofactor.duoweb_ikey_error");
				}
			}
		
		}catch (Exception ex) {
			errorMessage = "Error occurred while exchanging ticket";
		}
		if (errorMessage!= null) {
			responseObj.put("errorMsg",errorMessage);
		}
		PrintWriter pw = response.getWriter();
		response.setContentType("text/plain");
		pw.println(responseObj.toString());
		pw.close();
	}

}
