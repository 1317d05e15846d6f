/*
 * Declares the one call that each app integration service answers.
 */
package com.calvodex.servicedesk.integrations;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

/**
 * A service reached through the app integration servlet (the "serviceName" parameter names it in
 * the integration configuration). It handles one call with its body and HTTP method and returns
 * the JSON answer.
 */
public interface AppIntegrationHandler {

	/**
	 * type is the HTTP method, and body is the raw request body, already read.
	 */
	public JSONObject handleRequest(HttpServletRequest request, String body, String type) throws Exception;
}
