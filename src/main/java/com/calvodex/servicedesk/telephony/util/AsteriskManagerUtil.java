/*
 * Opens a fresh manager connection for every command. It reads the connection settings from the
 * Telephony integration service, logs in, sends one CommandAction, and collects the output lines
 * into a new list. The connection is always logged off afterwards, so no connection outlives a
 * call.
 */
package com.calvodex.servicedesk.telephony.util;

import com.calvodex.sdpod.v3api.integrations.IntegrationUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.asteriskjava.manager.ManagerConnection;
import org.asteriskjava.manager.ManagerConnectionFactory;
import org.asteriskjava.manager.action.CommandAction;
import org.asteriskjava.manager.response.CommandResponse;
import org.asteriskjava.manager.response.ManagerResponse;
import org.json.JSONObject;

/**
 * Runs Asterisk CLI commands through the manager interface of the PBX that the Telephony
 * integration is configured for (the host, port, user and password that TelephonyUtil stores in
 * the connectionDetails action of the Telephony service).
 */
public class AsteriskManagerUtil {

	private static final Logger LOGGER = Logger.getLogger(AsteriskManagerUtil.class.getName());

	/**
	 * This is ten seconds, the longest the code waits for the PBX to answer a command.
	 */
	private static final long TIMEOUT_MS = 10000;

	/**
	 * The output lines of the command; empty when the PBX answers with no output.
	 */
	public List executeCommand(String command) throws Exception {
		// the connection details as TelephonyUtil stores them: the first action's request_configs
		JSONObject service = IntegrationUtil.getInstance().getIntegrationService("Telephony");
		// Only the first action is read; a missing actions array or missing config keys throw a
		// JSONException before any connection is made.
		JSONObject requestConfigs = service.getJSONArray("actions").getJSONObject(0).getJSONObject("request_configs");
		JSONObject requestParams = requestConfigs.getJSONObject("request_params");
		JSONObject authDetails = requestConfigs.getJSONObject("auth_details");
		// optString keeps a missing password from throwing, while url, port and username are
		// required.
		ManagerConnectionFactory factory = new ManagerConnectionFactory(requestParams.getString("url"), requestParams.getInt("port"), authDetails.getString("username"), authDetails.optString("password", ""));
		ManagerConnection connection = factory.createManagerConnection();
		try {
			// If login fails, the exception propagates, and the finally block still attempts a
			// logoff.
			connection.login();
			ManagerResponse response = connection.sendAction(new CommandAction(command), TIMEOUT_MS);
			if (response instanceof CommandResponse) {
				// The result is copied into a new list, so callers get their own list.
				return new ArrayList(((CommandResponse) response).getResult());
			}
			LOGGER.log(Level.INFO, "Command {0} answered {1}", new Object[]{command, response == null ? null : response.getMessage()});
			// A response that is not a CommandResponse, such as an error answer, is logged and
			// yields an empty list rather than an exception.
			return new ArrayList();
		} finally {
			try {
				// A logoff failure is logged at FINE only, so it neither replaces the returned
				// lines nor hides an exception already thrown.
				connection.logoff();
			} catch (Exception e) {
				LOGGER.log(Level.FINE, "Logoff failed", e);
			}
		}
	}
}
