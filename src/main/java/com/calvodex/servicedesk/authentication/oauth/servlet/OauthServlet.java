/*
 * Runs the two legs of an OAuth authorization-code grant for the migration credential, for
 * administrators only. A first GET with module=opodmigration and no code loads the saved
 * credential's row, stores a random state in the HTTP session and redirects to the credential's
 * AUTHURL. The accounts server's return GET carries code and state. Once the state matches the
 * session value, the code goes to OauthOpOdMigUtil.authorize, which stores the tokens, and the
 * browser is sent to the setup wizard. Both legs build redirect_uri through getRedirectUri so the
 * two values agree, and any exception becomes a logged 400 response.
 */
package com.calvodex.servicedesk.authentication.oauth.servlet;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.authentication.oauth.util.OauthOpOdMigUtil;
import com.calvodex.servicedesk.optood.handlers.EntityMetaDataHandler;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * Authorizes the OAuth credential of the migration to the cloud at its accounts server
 * (authorization-code grant): "?module=opodmigration" sends the administrator to the credential's
 * authorization URL; the accounts server sends them back here with a code, which is exchanged for
 * the credential's tokens before the migration screen is shown again.
 */
public class OauthServlet extends HttpServlet {

	private static final Logger LOGGER = Logger.getLogger(OauthServlet.class.getName());

	/**
	 * Both the value of the module parameter that starts a round trip and the prefix of every
	 * issued state.
	 */
	private static final String MODULE = "opodmigration";

	/**
	 * Session key of the last issued state; a new start overwrites it, so only the latest round
	 * trip can complete.
	 */
	private static final String STATE_ATTRIBUTE = "opodmigrationOauthState";

	private static final SecureRandom RANDOM = new SecureRandom();

	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		try {
			// The role check comes before anything else, so a non-administrator gets 403 on both
			// legs, including the callback.
			if (!ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin")) {
				response.sendError(HttpServletResponse.SC_FORBIDDEN);
				return;
			}
			// The credential id comes from the core configuration, not from the request, so both
			// legs always act on the one saved credential.
			Object credentialId = EntityMetaDataHandler.getCoreConfig().getCredentialID();
			String code = request.getParameter("code");
			if (credentialId == null) {
				response.sendError(HttpServletResponse.SC_BAD_REQUEST, "No OAuth credential saved");
			} else if (MODULE.equals(request.getParameter("module")) && code == null) {
				// If the row cannot be read, the resulting exception is caught below and answered
				// with 400.
				Row cred = DataAccessUtil.getInstance().get("OauthCredential", new Criteria(Column.getColumn("OauthCredential", "CREDENTIALID"), Long.valueOf(credentialId.toString()), QueryConstants.EQUAL)).getFirstRow("OauthCredential");
				// 32 random bytes encode to 43 URL-safe Base64 characters without padding, so the
				// state reads "opodmigration." followed by 43 characters.
				byte[] nonce = new byte[32];
				RANDOM.nextBytes(nonce);
				String state = MODULE + "." + Base64.getUrlEncoder().withoutPadding().encodeToString(nonce);
				// getSession() creates a session when none exists, so the callback can later find
				// the state through getSession(false).
				request.getSession().setAttribute(STATE_ATTRIBUTE, state);
				// Every query value is URL-encoded, while AUTHURL is inserted as it is and
				// followed by "?", so it must have no query part of its own. access_type=offline
				// and prompt=consent ask for a refresh token, which authorize refuses to do
				// without.
				response.sendRedirect(cred.get("AUTHURL") + "?response_type=code&access_type=offline&prompt=consent&client_id=" + encode(cred.get("CLIENTID"))
						+ "&scope=" + encode(cred.get("SCOPE")) + "&redirect_uri=" + encode(getRedirectUri(request)) + "&state=" + encode(state));
			} else if (code != null && isExpectedState(request)) {
				// The redirect URI is sent again because the token endpoint compares it with the
				// one used in the authorization request.
				OauthOpOdMigUtil.getInstance().authorize(credentialId, code, getRedirectUri(request));
				response.sendRedirect("/SetUpWizard.do?showFormPage=true");
			} else {
				// Reached for a request with neither the module parameter nor a code, or for a
				// mismatched state. An error parameter sent back by the accounts server, such as
				// access_denied, is echoed as the message.
				response.sendError(HttpServletResponse.SC_BAD_REQUEST, request.getParameter("error") != null ? request.getParameter("error") : "Invalid request");
			}
		} catch (Exception e) {
			// Every failure, including a rejected code exchange, is logged with its stack trace
			// and reported with one generic message.
			LOGGER.log(Level.SEVERE, "OAuth authorization failed", e);
			response.sendError(HttpServletResponse.SC_BAD_REQUEST, "Authorization failed");
		}
	}

	/** This servlet's own address, where the accounts server sends the administrator back. */
	private static String getRedirectUri(HttpServletRequest request) {
		return request.getScheme() + "://" + request.getServerName() + ":" + request.getServerPort() + "/servlet/OauthServlet";
	}

	/** True when the returned state is the one issued to this session; it is usable once. */
	private static boolean isExpectedState(HttpServletRequest request) {
		// getSession(false) creates no session for a callback that arrives without one, and such a
		// callback is refused.
		HttpSession session = request.getSession(false);
		if (session == null) {
			return false;
		}
		Object expected = session.getAttribute(STATE_ATTRIBUTE);
		// Removed before the comparison, so a state can be used only once, even when it did not
		// match.
		session.removeAttribute(STATE_ATTRIBUTE);
		return expected != null && expected.equals(request.getParameter("state"));
	}

	private static String encode(Object value) {
		// String.valueOf turns a null column into the text "null" instead of failing.
		return URLEncoder.encode(String.valueOf(value), StandardCharsets.UTF_8);
	}
}
