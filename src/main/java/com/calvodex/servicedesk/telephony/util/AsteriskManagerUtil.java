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
 * integration is configured for (configuration keys hostName, port, userName, password).
 */
public class AsteriskManagerUtil {

	private static final Logger LOGGER = Logger.getLogger(AsteriskManagerUtil.class.getName());

	private static final long TIMEOUT_MS = 10000;

	/**
	 * The output lines of the command; empty when the PBX answers with no output.
	 */
	public List executeCommand(String command) throws Exception {
		JSONObject config = IntegrationUtil.getInstance().getIntegrationServiceConfiguration("Telephony");
		ManagerConnectionFactory factory = new ManagerConnectionFactory(config.getString("hostName"), config.optInt("port", 5038), config.getString("userName"), config.optString("password", ""));
		ManagerConnection connection = factory.createManagerConnection();
		try {
			connection.login();
			ManagerResponse response = connection.sendAction(new CommandAction(command), TIMEOUT_MS);
			if (response instanceof CommandResponse) {
				return new ArrayList(((CommandResponse) response).getResult());
			}
			LOGGER.log(Level.INFO, "Command {0} answered {1}", new Object[]{command, response == null ? null : response.getMessage()});
			return new ArrayList();
		} finally {
			try {
				connection.logoff();
			} catch (Exception e) {
				LOGGER.log(Level.FINE, "Logoff failed", e);
			}
		}
	}
}
