/*
 * Obtains and stores OAuth tokens for the migration credential at the token URL recorded in
 * OauthCredential. authorize is called once from the servlet callback to exchange an authorization
 * code, and it inserts or updates the single OauthToken row of the credential. getAccessTokenValue
 * later returns the stored access token while it has more than a minute left; otherwise it posts
 * the refresh token to the same URL and writes the new values back. Both go through requestToken,
 * which adds the client id and secret to the form and turns a non-JSON body into an error object.
 * Both public methods are synchronized on the singleton, so a refresh and an authorization never
 * overlap.
 */
package com.calvodex.servicedesk.authentication.oauth.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

/**
 * OAuth access tokens of the migration to the cloud. The tokens of a credential
 * (OauthCredential: client id and secret, token URL of the accounts server) are kept in
 * OauthToken (ACCESS_TOKEN, REFRESH_TOKEN, EXPIRY_TIME); an expired access token is renewed with
 * the refresh token at the token URL. The tokens are first granted for an authorization code.
 */
public class OauthOpOdMigUtil {

	private static final Logger LOGGER = Logger.getLogger(OauthOpOdMigUtil.class.getName());

	/** A token is renewed when it has less than this left. */
	private static final long EXPIRY_MARGIN_MS = 60000L;

	/**
	 * Created lazily on the first getInstance call.
	 */
	private static OauthOpOdMigUtil instance = null;

	public static synchronized OauthOpOdMigUtil getInstance() {
		if (instance == null) {
			instance = new OauthOpOdMigUtil();
		}
		return instance;
	}

	/**
	 * Returns the stored access token while it is valid beyond the margin, else a refreshed one
	 * that is saved first. Being synchronized, concurrent callers wait and then find the refreshed
	 * row instead of each refreshing again.
	 */
	public synchronized String getAccessTokenValue(Object credentialId) throws Exception {
		if (credentialId == null) {
			throw new Exception("No OAuth credential configured");
		}
		// The id may be any object whose text is a number; other text throws
		// NumberFormatException.
		Long credId = Long.valueOf(credentialId.toString());
		DataObject tokenDO = DataAccessUtil.getInstance().get("OauthToken", new Criteria(Column.getColumn("OauthToken", "CREDENTIALID"), credId, QueryConstants.EQUAL));
		if (!tokenDO.containsTable("OauthToken")) {
			throw new Exception("The OAuth credential " + credId + " is not authorized yet");
		}
		Row token = tokenDO.getFirstRow("OauthToken");
		Object expiry = token.get("EXPIRY_TIME");
		// With EXPIRY_TIME 1,000,000 ms the stored token is returned while now is below 940,000
		// and refreshed from then on; a null token or expiry always forces a refresh.
		if (token.get("ACCESS_TOKEN") != null && expiry != null && ((Number) expiry).longValue() - EXPIRY_MARGIN_MS > System.currentTimeMillis()) {
			return (String) token.get("ACCESS_TOKEN");
		}
		Object refreshToken = token.get("REFRESH_TOKEN");
		if (refreshToken == null) {
			throw new Exception("The OAuth credential " + credId + " has no refresh token");
		}
		DataObject credDO = DataAccessUtil.getInstance().get("OauthCredential", new Criteria(Column.getColumn("OauthCredential", "CREDENTIALID"), credId, QueryConstants.EQUAL));
		if (!credDO.containsTable("OauthCredential")) {
			throw new Exception("No OAuth credential " + credId);
		}
		Row cred = credDO.getFirstRow("OauthCredential");
		// CLIENTID goes through String.valueOf, while TOKENURL and CLIENTSECRET are cast, so those
		// columns must hold strings.
		JSONObject response = refresh((String) cred.get("TOKENURL"), String.valueOf(cred.get("CLIENTID")), (String) cred.get("CLIENTSECRET"), refreshToken.toString());
		// optString with a null default yields null when the reply lacks access_token, including
		// the error object that requestToken builds from a non-JSON body.
		String accessToken = response.optString("access_token", null);
		if (accessToken == null) {
			throw new Exception("Access token not granted: " + response.optString("error", response.toString()));
		}
		token.set("ACCESS_TOKEN", accessToken);
		// A server may issue a new refresh token with each refresh; the stored one is kept when
		// none, or an empty one, comes back.
		String newRefreshToken = response.optString("refresh_token", null);
		if (newRefreshToken != null && !newRefreshToken.isEmpty()) {
			token.set("REFRESH_TOKEN", newRefreshToken);
		}
		// expires_in is in seconds and 3600 is used when it is absent, so the row then expires
		// 3,600,000 ms from now.
		token.set("EXPIRY_TIME", System.currentTimeMillis() + response.optLong("expires_in", 3600L) * 1000L);
		// The changed row is marked as updated in the DataObject, which is then written back.
		tokenDO.updateRow(token);
		DataAccessUtil.getInstance().update(tokenDO);
		return accessToken;
	}

	/**
	 * Exchanges the authorization code that the accounts server handed back for the credential's
	 * tokens, and keeps them (OauthToken).
	 */
	public synchronized void authorize(Object credentialId, String code, String redirectUri) throws Exception {
		// The servlet calls this only after checking that the id from the core configuration is
		// not null.
		Long credId = Long.valueOf(credentialId.toString());
		Row cred = DataAccessUtil.getInstance().get("OauthCredential", new Criteria(Column.getColumn("OauthCredential", "CREDENTIALID"), credId, QueryConstants.EQUAL)).getFirstRow("OauthCredential");
		List<NameValuePair> params = new ArrayList<>();
		params.add(new BasicNameValuePair("grant_type", "authorization_code"));
		params.add(new BasicNameValuePair("code", code));
		params.add(new BasicNameValuePair("redirect_uri", redirectUri));
		JSONObject response = requestToken((String) cred.get("TOKENURL"), String.valueOf(cred.get("CLIENTID")), (String) cred.get("CLIENTSECRET"), params);
		// Both tokens are required; without a refresh token getAccessTokenValue could never renew
		// the access token, so such a grant is refused and nothing is stored.
		if (!response.has("access_token") || !response.has("refresh_token")) {
			throw new Exception("Authorization not granted: " + response.optString("error", response.toString()));
		}
		DataObject tokenDO = DataAccessUtil.getInstance().get("OauthToken", new Criteria(Column.getColumn("OauthToken", "CREDENTIALID"), credId, QueryConstants.EQUAL));
		// One token row per credential: the existing first row is reused, otherwise a new row is
		// built.
		Row token = tokenDO.containsTable("OauthToken") ? tokenDO.getFirstRow("OauthToken") : new Row("OauthToken");
		token.set("CREDENTIALID", credId);
		token.set("ACCESS_TOKEN", response.getString("access_token"));
		token.set("REFRESH_TOKEN", response.getString("refresh_token"));
		token.set("EXPIRY_TIME", System.currentTimeMillis() + response.optLong("expires_in", 3600L) * 1000L);
		// An existing row is updated in place; a new row is added to the DataObject and inserted.
		if (tokenDO.containsTable("OauthToken")) {
			tokenDO.updateRow(token);
			DataAccessUtil.getInstance().update(tokenDO);
		} else {
			tokenDO.addRow(token);
			DataAccessUtil.getInstance().add(tokenDO);
		}
	}

	/**
	 * Refresh-token grant; requestToken adds the client credentials.
	 */
	private JSONObject refresh(String tokenUrl, String clientId, String clientSecret, String refreshToken) throws Exception {
		List<NameValuePair> params = new ArrayList<>();
		params.add(new BasicNameValuePair("grant_type", "refresh_token"));
		params.add(new BasicNameValuePair("refresh_token", refreshToken));
		return requestToken(tokenUrl, clientId, clientSecret, params);
	}

	private JSONObject requestToken(String tokenUrl, String clientId, String clientSecret, List<NameValuePair> params) throws Exception {
		// Appends to the caller's list, so each call needs a freshly built list, as both callers
		// provide.
		params.add(new BasicNameValuePair("client_id", clientId));
		params.add(new BasicNameValuePair("client_secret", clientSecret));
		HttpPost post = new HttpPost(tokenUrl);
		post.setEntity(new UrlEncodedFormEntity(params, StandardCharsets.UTF_8));
		// createSystem takes settings such as proxies from the JVM system properties, and
		// try-with-resources closes the response and the client after each call.
		try (CloseableHttpClient client = HttpClients.createSystem(); CloseableHttpResponse response = client.execute(post)) {
			String body = EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8);
			// Only the status code is logged, not the body, which carries tokens. The status is
			// not checked otherwise: callers recognize an error reply by its missing token fields.
			LOGGER.log(Level.FINE, "Token refresh answered {0}", response.getStatusLine().getStatusCode());
			// A JSON body is parsed whatever the status; anything else, such as an HTML error
			// page, is wrapped as {"error": body}, so callers report it through their
			// missing-token path.
			return body != null && body.trim().startsWith("{") ? new JSONObject(body) : new JSONObject().put("error", body);
		}
	}
}
