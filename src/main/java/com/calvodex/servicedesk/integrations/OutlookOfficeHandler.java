/*
 * Answers Outlook actionable-message actions after a fixed order of checks. The service must be
 * enabled, the appKey parameter must equal the configured one and the body must not be empty;
 * otherwise the answer is 400. MSUtil must then accept Outlook's signed token, else 401. Finally
 * the token's user id must map to a desk user, else the sign-in card is returned. Only then is the
 * body parsed and its action run through MSUtil as that user. getInstance keeps one shared
 * instance.
 */
package com.calvodex.servicedesk.integrations;

import com.calvodex.sdpod.v3api.integrations.IntegrationUtil;
import com.calvodex.servicedesk.utils.MSUtil;

import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

/**
 * Handles the actions of Outlook's actionable mails (the cards of ConnectorCard.json, posted to
 * /AppIntegrations?serviceName=outlookOffice&amp;appKey=..): checks the app key and Outlook's
 * signed token, answers an Outlook user not yet mapped to a desk user with the sign-in card, and
 * otherwise adds the note, resolves or picks up the request as the mapped user, answering the
 * display message.
 */
public class OutlookOfficeHandler implements AppIntegrationHandler
{
	private static OutlookOfficeHandler outlookOfficeHandler = null;
	private static final String SERVICE_NAME = "outlookOffice";
	private static Logger logger = Logger.getLogger(OutlookOfficeHandler.class.getName());

	public static OutlookOfficeHandler getInstance()
	{
		if(outlookOfficeHandler == null)
		{
			outlookOfficeHandler = new OutlookOfficeHandler();
		}
		return outlookOfficeHandler;
	}

	/**
	 * Takes a card's action: its body {action: add_note, mark_as_resolved or pick_up, module_id:
	 * the request, note or comment}.
	 */
	@Override
	public JSONObject handleRequest(HttpServletRequest request, String body, String type) throws Exception
	{
		IntegrationUtil integrationUtil = IntegrationUtil.getInstance();
		JSONObject configuration = integrationUtil.getIntegrationServiceConfiguration(SERVICE_NAME);
		// The configured key is the receiver of equals, so a missing appKey parameter is refused
		// rather than throwing; a configuration without appKey makes getString throw.
		if(!integrationUtil.getIsIntegrationServiceEnabled(SERVICE_NAME) || !configuration.getString("appKey").equals(request.getParameter("appKey")) || body.isEmpty())
		{
			logger.info("Outlook Office: request refused, service disabled or app key mismatch");
			return new JSONObject().put("status", HttpServletResponse.SC_BAD_REQUEST).put("content", "Invalid Request");
		}
		MSUtil msUtil = MSUtil.getInstance();
		JSONObject incoming = msUtil.validateIncomingRequest(SERVICE_NAME, request);
		if(!incoming.getBoolean("is_valid_request"))
		{
			return new JSONObject().put("status", HttpServletResponse.SC_UNAUTHORIZED).put("content", "Invalid Request");
		}
		String objectID = incoming.getString("userid");
		// The desk user comes from the user id in the validated token, not from anything in the
		// body.
		JSONObject userObject = integrationUtil.getFieldsData(SERVICE_NAME, "user", "objectID", objectID);
		if(userObject == null)
		{
			logger.info("Unknown Outlook user. Sending the sign-in card");
			return new JSONObject().put("signin_url", msUtil.getSignInCardObject(SERVICE_NAME, objectID, null));
		}
		Long userID = userObject.getLong("moduleID");
		// The body is parsed only after the user check. A missing module_id or action makes
		// getString throw, while a missing note or comment becomes an empty string through
		// optString.
		JSONObject action = new JSONObject(body);
		String workorderId = action.getString("module_id");
		String mode = action.getString("action");
		switch(mode)
		{
			case "add_note":
				return msUtil.performAddNoteOperation(userID, workorderId, action.optString("note"), mode);
			case "mark_as_resolved":
				return msUtil.performResolveRequestAction(userID, workorderId, action.optString("comment"), mode);
			case "pick_up":
				return msUtil.performPickUpAction(userID, workorderId, mode);
			default:
				// Any other action gets 400 without touching the request.
				return new JSONObject().put("status", HttpServletResponse.SC_BAD_REQUEST).put("content", "Invalid Request");
		}
	}
}
