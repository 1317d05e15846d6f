/*
 * Runs a custom callback function for an integration request. The PORTALID, auth_token and
 * api_name parameters are validated together by CustomFunctionUtil, which returns the function id.
 * The function then runs with JSON arguments plus the caller's address and user agent. The reply
 * is status 200 with the function's result, or status 400 with a fixed message when a parameter is
 * missing or validation yields no id.
 */
package com.calvodex.servicedesk.integrations;

import com.adventnet.iam.security.SecurityRequestWrapper;
import com.calvodex.sdpod.v3api.utils.customfunction.CustomFunctionUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

public class CallbackFunctionsHandler implements AppIntegrationHandler {

	private static Logger logger = Logger.getLogger(CallbackFunctionsHandler.class.getName());
	private static CallbackFunctionsHandler callbackFunctionsHandler;

	public static CallbackFunctionsHandler getInstance() throws Exception {
		if (callbackFunctionsHandler == null) {
			callbackFunctionsHandler = new CallbackFunctionsHandler();
		}
		return callbackFunctionsHandler;
	}

	private CallbackFunctionsHandler() {
		logger.log(Level.INFO, "CallbackFunctionsHandler instantiated");
	}

	@Override
	public JSONObject handleRequest(HttpServletRequest request, String body, String type) throws Exception {

		// A non-numeric PORTALID throws NumberFormatException out of handleRequest instead of
		// producing the 400 reply.
		Long helpdeskID = request.getParameter("PORTALID") != null ? Long.valueOf(request.getParameter("PORTALID"))
				: null;
		String authToken = request.getParameter("auth_token");
		String api_name = request.getParameter("api_name");
		String argumentsStr = request.getParameter("arguments");
		// The cast requires the request to be a SecurityRequestWrapper; this raw content is used
		// only when the arguments parameter is absent.
		String rawData = ((SecurityRequestWrapper) request).getParamOrStreamContent();
		JSONObject responseObject = null;
		if (helpdeskID != null && authToken != null && api_name != null) {
			Long functionID = CustomFunctionUtil.validateCallbackFunction(helpdeskID, authToken, api_name);
			if (functionID != null) {
				JSONObject arguments = null;
				// Arguments come from the arguments parameter first, then the raw content,
				// otherwise an empty object; malformed JSON in either source throws.
				if (argumentsStr != null) {
					arguments = new JSONObject(argumentsStr);
				} else if (rawData != null) {
					arguments = new JSONObject(rawData);
				} else {
					arguments = new JSONObject();
				}

				JSONObject result = CustomFunctionUtil.executeCallbackFunction(functionID, arguments, helpdeskID,
						request.getRemoteAddr(), request.getHeader("USER-AGENT"));
				responseObject = new JSONObject().put("status", 200);
				responseObject.put("content", result);
				return responseObject;

			}
		}

		responseObject = new JSONObject().put("status", 400);
		responseObject.put("content", "Invalid callback function url");
		return responseObject;
	}
}
