/*
 * Reads and stores the endpoint management server's settings, and checks the server and its API
 * key through DCAPIChannel. The address and key live in the "UEM Products" integration
 * configuration, read through IntegrationUtil. The product name, status and upgrade link live in
 * the global configuration under CATEGORY. Checks first ask the server information endpoint
 * whether the server answers. They then post the key to the validate servlet and read "true" or
 * "false" from the reply. The public check methods turn exceptions into "false" or "failure",
 * except testDCConnection, which passes them on.
 */
package com.calvodex.servicedesk.asset.util;

import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.calvodex.sdpod.v3api.integrations.IntegrationUtil;
import com.calvodex.servicedesk.asset.dc.DCAPIChannel;

import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

/**
 * Settings and checks of the endpoint management server integration. The server (protocol,
 * name, port) and its API key are kept in the configuration of the integrated "UEM Products"
 * application (server, port, protocol, apiKey: what its removal drops); the product's name and
 * status in the global configuration, category DCServerSettings.
 */
public class DCBundlingUtil {

	private static final Logger LOGGER = Logger.getLogger(DCBundlingUtil.class.getName());

	/**
	 * Sent as the User-Agent on every check and computer look-up.
	 */
	public static final String DC_USER_AGENT = "ServiceDesk-UEM-Integration";

	public static final String DC_STATUS_SDP_UNSUPPORTED_VERSION = "SDP_UNSUPPORTED_VERSION";

	public static final String CATEGORY = "DCServerSettings";

	private static DCBundlingUtil instance = null;

	public static synchronized DCBundlingUtil getInstance() {
		if (instance == null) {
			instance = new DCBundlingUtil();
		}
		return instance;
	}

	public static String getDCAPIKey() {
		JSONObject config = IntegrationUtil.getInstance().getIntegrationServiceConfiguration("UEM Products");
		// Returns null both when the integration has no configuration and when that configuration
		// has no apiKey.
		return config == null ? null : config.optString("apiKey", null);
	}

	/**
	 * The configured server URL (protocol://name:port), or null when none is configured.
	 */
	public static String getDCServerURL() throws Exception {
		return IntegrationUtil.getInstance().getMEAppURL("UEM Products");
	}

	/**
	 * Where the endpoint management server offers its upgrade (the "UpgradeLink" setting, else
	 * the server's update page).
	 */
	public static String getDCUpgradeLink() throws Exception {
		String link = GlobalConfigUtil.getInstance().getGlobalConfigValue("UpgradeLink", CATEGORY, null);
		// The stored UpgradeLink wins, and otherwise "/updates" is added to the current server
		// URL.
		return link != null ? link : getDCServerURL() + "/updates";
	}

	/**
	 * Stores the endpoint management server's address and API key in the integrated "UEM Products"
	 * application, enabled.
	 */
	public static void updateSDPServerInfo(HttpServletRequest request, String serverName, String serverPort, String serverProtocol, String apiKey) throws Exception {
		IntegrationUtil integ = IntegrationUtil.getInstance();
		JSONObject config = integ.getIntegrationServiceConfiguration("UEM Products");
		// The existing configuration is copied first, so keys other than the ones set below are
		// kept.
		config = config == null ? new JSONObject() : new JSONObject(config.toMap());
		config.put("protocol", serverProtocol).put("server", serverName).put("port", serverPort);
		// A null key leaves any stored key unchanged, and a given key is stored without
		// surrounding spaces.
		if (apiKey != null) {
			config.put("apiKey", apiKey.trim());
		}
		// Saved under the existing service ID with isEnabled true, so storing the settings also
		// enables the integration.
		integ.saveServiceDetails(new JSONObject().put("name", "UEM Products").put("isEnabled", true).put("configuration", config), integ.getIntegrationServiceID("UEM Products"));
	}

	public String getIntegProdName() {
		try {
			// Falls back to "Endpoint Central" both when no name is stored and when reading it
			// fails.
			return GlobalConfigUtil.getInstance().getGlobalConfigValue("ProductName", CATEGORY, "Endpoint Central");
		} catch (Exception e) {
			LOGGER.log(Level.WARNING, "Endpoint management product name not readable", e);
			return "Endpoint Central";
		}
	}

	public void setDCStatus(String status) throws Exception {
		GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig("DCStatus", CATEGORY, status);
	}

	/**
	 * Whether the configured server answers its server information call.
	 */
	public boolean testDCConnection() throws Exception {
		String url = getDCServerURL();
		// With no configured server, the result is false and no request is sent.
		if (url == null) {
			return false;
		}
		return isServerRunning(url, getDCAPIKey());
	}

	/**
	 * "true" or "false": whether the server accepts the configured API key.
	 */
	public String requestValidateAPIKey() {
		try {
			return validateConfiguredAPIKey();
		} catch (Exception e) {
			LOGGER.log(Level.INFO, "API key not validated", e);
			return "false";
		}
	}

	private String validateConfiguredAPIKey() throws Exception {
		String url = getDCServerURL();
		String key = getDCAPIKey();
		// With no URL or no key, the result is "false" and no request is sent.
		if (url == null || key == null) {
			return "false";
		}
		java.net.URL serverUrl = new java.net.URL(url);
		return postValidateAPIKey(serverUrl.getProtocol(), serverUrl.getHost(), String.valueOf(serverUrl.getPort() == -1 ? serverUrl.getDefaultPort() : serverUrl.getPort()), "/DCRequestServlet?action=validateAPIkey", key);
	}

	public String requestValidateAPIKey(String protocol, String host, String port, String servlet, String apiKey) {
		try {
			return postValidateAPIKey(protocol, host, port, servlet, apiKey);
		} catch (Exception e) {
			LOGGER.log(Level.INFO, "API key not validated at " + host, e);
			return "false";
		}
	}

	private String postValidateAPIKey(String protocol, String host, String port, String servlet, String apiKey) throws Exception {
		HashMap<String, String> headers = new HashMap<>();
		headers.put("User-Agent", DC_USER_AGENT);
		HashMap<String, String> params = new HashMap<>();
		// A null key is sent as an empty value, and other keys are trimmed.
		params.put("apikey", apiKey == null ? "" : apiKey.trim());
		String body = DCAPIChannel.getInstance().postForText(protocol + "://" + host + ":" + port + servlet, headers, params);
		// The reply counts as accepted when it contains "true" in any case, so both "TRUE" and
		// {"result":"true"} give "true".
		return body != null && body.trim().toLowerCase().contains("true") ? "true" : "false";
	}

	/**
	 * "success" when the server runs and takes the key, "invalid_apikey" when it refuses the key,
	 * else "failure".
	 */
	public String validateDCServerSettings(String protocol, String serverName, String serverPort, String apiKey) throws Exception {
		String url = protocol + "://" + serverName + ":" + serverPort;
		try {
			// The server check runs before the key check, so an unreachable server reports
			// "failure" and never "invalid_apikey".
			if (!isServerRunning(url, apiKey)) {
				return "failure";
			}
			return "true".equals(postValidateAPIKey(protocol, serverName, serverPort, "/DCRequestServlet?action=validateAPIkey", apiKey)) ? "success" : "invalid_apikey";
		} catch (Exception e) {
			LOGGER.log(Level.INFO, "Endpoint management server not reachable at " + url, e);
			return "failure";
		}
	}

	private boolean isServerRunning(String url, String apiKey) throws Exception {
		HashMap<String, String> headers = new HashMap<>();
		headers.put("User-Agent", DC_USER_AGENT);
		// Without a key the request has no Authorization header.
		if (apiKey != null) {
			headers.put("Authorization", apiKey);
		}
		// This path is always API version 1.3, whatever desktopCentralAPIVersion holds. Any JSON
		// object with a message_response key counts as a running server.
		JSONObject info = DCAPIChannel.getInstance().getJSON(url + "/api/1.3/desktop/serverinfo", headers);
		return info != null && info.has("message_response");
	}
}
