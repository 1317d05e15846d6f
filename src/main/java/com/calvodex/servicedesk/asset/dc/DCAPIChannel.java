/*
 * Sends the integration's HTTP calls to the endpoint management server and turns the answers into
 * JSON. Every public method builds a request (a GET, or a POST with a form or JSON body), and all
 * of them go through send. send applies fixed timeouts and the non-null headers, picks the system
 * client or a module trust store, and returns the body as text. toJSON then keeps only bodies that
 * are JSON objects. The computer look-ups read the shared desktopCentralAPIVersion when building
 * their URL, so getDesktopCentralAPIVersion must be called before them for a server that needs the
 * older version.
 */
package com.calvodex.servicedesk.asset.dc;

import com.calvodex.servicedesk.asset.util.DCBundlingUtil;
import com.calvodex.servicedesk.ssl.util.common.PKIXPathUtil;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

/**
 * HTTP channel to the endpoint management server at the URL of its settings
 * ({@link DCBundlingUtil#getDCServerURL()}): posts of its API servlets, the computer look-ups and
 * the calls made while it is being configured.
 */
public class DCAPIChannel {

	private static final Logger LOGGER = Logger.getLogger(DCAPIChannel.class.getName());

	/** The API version of the server's URLs (/api/&lt;version&gt;/...). */
	public static String desktopCentralAPIVersion = "1.3";

	/**
	 * Used as both the connect and the socket timeout, so a call that gets no answer fails after
	 * 30 seconds at each stage.
	 */
	private static final int TIMEOUT_MS = 30000;

	private static DCAPIChannel instance = null;

	/**
	 * Created lazily on first use, and synchronized so that concurrent first calls still share one
	 * instance.
	 */
	public static synchronized DCAPIChannel getInstance() {
		if (instance == null) {
			instance = new DCAPIChannel();
		}
		return instance;
	}

	/**
	 * Servers of build 100139 and later take API version 1.3, older ones 1.0.
	 */
	public static void getDesktopCentralAPIVersion(int buildNumber) {
		// Worked values: 100139 gives "1.3", 100138 gives "1.0", and 0 also gives "1.3".
		desktopCentralAPIVersion = buildNumber >= 100139 || buildNumber == 0 ? "1.3" : "1.0";
	}

	public String getComputerStatus(String domainName, String workstationName, String apiKey) throws Exception {
		// Matches on resource_name, while the method below matches on fqdn_name. Both values are
		// form-encoded, so a workstation "pc 1" is sent as "pc+1".
		return getComputers("domainfilter=" + enc(domainName) + "&searchtype=resource_name&searchvalue=" + enc(workstationName), apiKey);
	}

	public String getComputerStatusfromdomain(String domainName, String workstationName, String apiKey) throws Exception {
		return getComputers("domainfilter=" + enc(domainName) + "&searchtype=fqdn_name&searchvalue=" + enc(workstationName), apiKey);
	}

	private String getComputers(String query, String apiKey) throws Exception {
		HashMap<String, String> headers = new HashMap<>();
		headers.put("Authorization", apiKey);
		headers.put("User-Agent", DCBundlingUtil.DC_USER_AGENT);
		// The API key goes in the Authorization header as is, and the path carries the current API
		// version, for example /api/1.3/som/computers?domainfilter=...
		JSONObject json = getJSON(DCBundlingUtil.getDCServerURL() + "/api/" + desktopCentralAPIVersion + "/som/computers?" + query, headers);
		// When the answer is missing or not a JSON object, callers still get
		// {"message_response":{"computers":[]}}, so they can read an empty list without a null
		// check.
		return json == null ? new JSONObject().put("message_response", new JSONObject().put("computers", new org.json.JSONArray())).toString() : json.toString();
	}

	/**
	 * Posts to a servlet of the configured server with the form parameters or, when given, the
	 * entity as body; returns the JSON answer (null when it is none).
	 */
	public Object performHttpPost(String servlet, HashMap<String, String> headers, HashMap<String, String> parameters, StringEntity entity) throws Exception {
		// The servlet text is appended directly to the server URL, so it must bring its own
		// leading slash and any query string.
		HttpPost post = new HttpPost(DCBundlingUtil.getDCServerURL() + servlet);
		// A given entity wins over the parameters. When both are null the POST is sent with no
		// body.
		if (entity != null) {
			post.setEntity(entity);
		} else if (parameters != null) {
			post.setEntity(formEntity(parameters));
		}
		String body = send(post, headers, null);
		return toJSON(body);
	}

	/**
	 * A call to the server being configured: prop gives protocol, hostName, port and servlet; a
	 * body is posted as JSON, else the servlet is read. With isCustomTrustStore the module's custom
	 * trust store is trusted.
	 */
	public JSONObject sendAPICallForGenerateAPI(Properties prop, String body, HashMap<String, String> headers, String trustStoreModuleName, boolean isCustomTrustStore) throws Exception {
		String url = prop.getProperty("protocol") + "://" + prop.getProperty("hostName") + (prop.getProperty("port") == null || prop.getProperty("port").isEmpty() ? "" : ":" + prop.getProperty("port")) + prop.getProperty("servlet");
		HttpRequestBase request;
		if (body != null) {
			HttpPost post = new HttpPost(url);
			post.setEntity(new StringEntity(body, ContentType.APPLICATION_JSON));
			request = post;
		} else {
			request = new HttpGet(url);
		}
		// The module name reaches send only when isCustomTrustStore is true, and otherwise the
		// system client is used.
		return toJSON(send(request, headers, isCustomTrustStore ? trustStoreModuleName : null));
	}

	/** Reads a URL of the server; null when it does not answer with JSON. */
	public JSONObject getJSON(String url, HashMap<String, String> headers) throws Exception {
		return toJSON(send(new HttpGet(url), headers, null));
	}

	/** Posts form parameters and returns the answer's text. */
	public String postForText(String url, HashMap<String, String> headers, HashMap<String, String> parameters) throws Exception {
		HttpPost post = new HttpPost(url);
		post.setEntity(formEntity(parameters));
		return send(post, headers, null);
	}

	private String send(HttpRequestBase request, Map<String, String> headers, String trustStoreModule) throws Exception {
		RequestConfig config = RequestConfig.custom().setConnectTimeout(TIMEOUT_MS).setSocketTimeout(TIMEOUT_MS).build();
		request.setConfig(config);
		// Entries with a null value are skipped, so callers can put optional headers such as a
		// missing key without sending an empty header.
		if (headers != null) {
			for (Map.Entry<String, String> header : headers.entrySet()) {
				if (header.getValue() != null) {
					request.setHeader(header.getKey(), header.getValue());
				}
			}
		}
		// A new client is built for every call, and both it and the response are closed when the
		// block ends. A non-null module makes TLS use that module's SSL context.
		try (CloseableHttpClient client = trustStoreModule == null ? HttpClients.createSystem()
				: HttpClients.custom().setSSLContext(PKIXPathUtil.getInstance().getSSLContext(trustStoreModule)).build();
				CloseableHttpResponse response = client.execute(request)) {
			HttpEntity entity = response.getEntity();
			// The body is read as UTF-8 before the response closes. It is returned whatever the
			// status code, which only goes to the fine-level log.
			String body = entity == null ? null : EntityUtils.toString(entity, StandardCharsets.UTF_8);
			LOGGER.log(Level.FINE, "{0} {1} -> {2}", new Object[]{request.getMethod(), request.getURI(), response.getStatusLine().getStatusCode()});
			return body;
		}
	}

	private HttpEntity formEntity(Map<String, String> parameters) throws Exception {
		List<NameValuePair> pairs = new ArrayList<>();
		for (Map.Entry<String, String> parameter : parameters.entrySet()) {
			pairs.add(new BasicNameValuePair(parameter.getKey(), parameter.getValue()));
		}
		return new UrlEncodedFormEntity(pairs, StandardCharsets.UTF_8);
	}

	private JSONObject toJSON(String body) {
		// Leading and trailing spaces are ignored. An empty body, a JSON array or an HTML page all
		// give null, while text that starts with "{" but is not valid JSON makes JSONObject throw.
		if (body == null || !body.trim().startsWith("{")) {
			return null;
		}
		return new JSONObject(body.trim());
	}

	private String enc(String value) throws Exception {
		// A null value becomes an empty parameter rather than the text "null".
		return URLEncoder.encode(value == null ? "" : value, "UTF-8");
	}
}
