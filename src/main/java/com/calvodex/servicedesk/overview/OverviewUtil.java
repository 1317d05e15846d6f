/*
 * Builds JSON views of the module list and the licence for the overview page, stores queries
 * submitted from it, and forwards the unposted queries to a form service. Both post entry points
 * build an HTTP client and share post, which reads the unposted rows through getQueries, sends
 * each one as JSON and marks it POSTED only on a 2xx answer. The POSTED column is the only state
 * linking storage to posting: addOverviewFormData writes it false, post sets it true, and
 * getRecentQueries can filter on it.
 */
package com.calvodex.servicedesk.overview;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.setup.form.ProxySettingsForm;
import com.calvodex.servicedesk.setup.util.ProxySettingsUtil;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.apache.http.HttpHost;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.HttpClients;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The product overview page: the modules and their licence state, the queries an administrator
 * sent from it (ProductOverviewQueries) and their posting to the product team's form service
 * (global configuration FormPostURL, category Product_Overview), directly or through the
 * configured proxy.
 */
public class OverviewUtil {

	private static final Logger LOGGER = Logger.getLogger(OverviewUtil.class.getName());

	/**
	 * Both JSON builders walk this array, so the arrays they return keep this order.
	 */
	private static final String[] MODULES = {"Requests", "Problems", "ChangeModule", "Releases", "Projects", "Solutions", "Assets", "Contracts", "PurchaseOrder", "ServiceCatalog"};

	private OverviewUtil() {
	}

	public static JSONObject getOverviewJSON() throws Exception {
		JSONObject overview = new JSONObject();
		JSONArray modules = new JSONArray();
		for (String module : MODULES) {
			// One licence lookup per module; enabled is whatever isModuleEnabled returns for that
			// name.
			modules.put(new JSONObject().put("name", module).put("enabled", ServiceDeskUtil.getInstance().isModuleEnabled(module)));
		}
		overview.put("modules", modules);
		overview.put("edition", ServiceDeskUtil.getInstance().getLicenseType());
		return overview;
	}

	/**
	 * The licence type and the modules it allows (the licence data decides).
	 */
	public static JSONObject getLicenseInfoJSON(HttpServletRequest request) throws Exception {
		JSONObject info = new JSONObject();
		info.put("license_type", ServiceDeskUtil.getInstance().getLicenseType());
		JSONArray licensed = new JSONArray();
		// Unlike getOverviewJSON, disabled modules are left out instead of being listed with
		// enabled false.
		for (String module : MODULES) {
			if (ServiceDeskUtil.getInstance().isModuleEnabled(module)) {
				licensed.put(module);
			}
		}
		info.put("licensed_modules", licensed);
		return info;
	}

	/**
	 * The stored queries, newest first; posted says whether the posted or the unposted ones.
	 */
	public static JSONArray getRecentQueries(Boolean posted) throws Exception {
		JSONArray queries = new JSONArray();
		// Passing null for posted returns every row, posted or not.
		for (Row row : getQueries(posted)) {
			// A row whose POSTED value is null shows as posted false.
			queries.put(new JSONObject().put("email", row.get("EMAIL")).put("message", row.get("MESSAGE")).put("modules", row.get("MODULES"))
					.put("created_time", row.get("CREATEDTIME")).put("posted", Boolean.TRUE.equals(row.get("POSTED"))));
		}
		return queries;
	}

	public static void addOverviewFormData(String businessEmail, String requestMessage, String modulesInterestedIn) throws Exception {
		Row row = new Row("ProductOverviewQueries");
		row.set("EMAIL", businessEmail);
		row.set("MESSAGE", requestMessage);
		row.set("MODULES", modulesInterestedIn);
		// CREATEDTIME is in epoch milliseconds and is the key getQueries sorts on.
		row.set("CREATEDTIME", System.currentTimeMillis());
		// Written false so that the next postToCreator or postToCreatorViaProxy call picks this
		// query up.
		row.set("POSTED", false);
		DataObject dobj = DataAccessUtil.getInstance().constructDataObject();
		dobj.addRow(row);
		DataAccessUtil.getInstance().add(dobj);
	}

	/**
	 * Posts the unposted queries; returns the HTTP status of the last post (0 when the service
	 * could not be reached, 200 when nothing was left to post).
	 */
	public static int postToCreator() throws Exception {
		// The client is built from the JVM's system properties, so a proxy configured there
		// applies; post describes the return values.
		return post(HttpClients.createSystem());
	}

	public static int postToCreatorViaProxy() throws Exception {
		ProxySettingsForm proxy = ProxySettingsUtil.getInstance().getProxyDetails();
		// The stored port is parsed as an int; a non-numeric port throws NumberFormatException
		// before anything is posted.
		HttpClientBuilder builder = HttpClients.custom().setProxy(new HttpHost(proxy.getProxyHost(), Integer.parseInt(proxy.getProxyPort())));
		// Proxy credentials are added only when a user name is set, and are scoped to the same
		// host and port as the proxy.
		if (proxy.getProxyUserName() != null && !proxy.getProxyUserName().isEmpty()) {
			CredentialsProvider credentials = new BasicCredentialsProvider();
			credentials.setCredentials(new AuthScope(proxy.getProxyHost(), Integer.parseInt(proxy.getProxyPort())), new UsernamePasswordCredentials(proxy.getProxyUserName(), proxy.getProxyPassword()));
			builder.setDefaultCredentialsProvider(credentials);
		}
		return post(builder.build());
	}

	public static void resetFirstLoginStatus(HttpServletRequest request) throws Exception {
		GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig("ISFIRSTLOGIN", "Server_StartUp", "false");
	}

	private static int post(CloseableHttpClient client) throws Exception {
		// A null URL means no form service: the method returns 0 without reading any stored query.
		String url = GlobalConfigUtil.getInstance().getGlobalConfigValue("FormPostURL", "Product_Overview", null);
		if (url == null) {
			LOGGER.log(Level.INFO, "No form service configured for the product overview");
			return 0;
		}
		// Starts at 200 so that with no unposted rows the result is 200; afterwards it holds the
		// latest post's status, e.g. answers 500 then 201 return 201 while the first query stays
		// unposted.
		int status = 200;
		// The try-with-resources closes the caller's client when posting ends or fails.
		try (CloseableHttpClient http = client) {
			// Only unposted rows, newest first, read once before any post is sent.
			for (Row row : getQueries(Boolean.FALSE)) {
				JSONObject data = new JSONObject().put("email", row.get("EMAIL")).put("message", row.get("MESSAGE")).put("modules", row.get("MODULES"));
				HttpPost post = new HttpPost(url);
				post.setEntity(new StringEntity(data.toString(), ContentType.APPLICATION_JSON.withCharset(StandardCharsets.UTF_8)));
				try (CloseableHttpResponse response = http.execute(post)) {
					status = response.getStatusLine().getStatusCode();
				}
				// A non-2xx answer leaves the row unposted so a later call sends it again; the
				// loop goes on with the next row.
				if (status >= 200 && status < 300) {
					// The row is read again by QUERYID and updated on its own, so queries marked
					// before a later failure stay marked.
					DataObject dobj = DataAccessUtil.getInstance().get("ProductOverviewQueries", new Criteria(Column.getColumn("ProductOverviewQueries", "QUERYID"), row.get("QUERYID"), QueryConstants.EQUAL));
					Row stored = dobj.getFirstRow("ProductOverviewQueries");
					stored.set("POSTED", true);
					dobj.updateRow(stored);
					DataAccessUtil.getInstance().update(dobj);
				}
			}
		} catch (java.io.IOException e) {
			// An IOException from any post returns 0 and skips the remaining rows; rows already
			// marked keep POSTED true.
			LOGGER.log(Level.INFO, "Form service not reachable", e);
			return 0;
		}
		return status;
	}

	private static List<Row> getQueries(Boolean posted) throws Exception {
		// All rows are loaded and filtered in memory; a null posted keeps every row.
		DataObject dobj = DataAccessUtil.getInstance().get("ProductOverviewQueries", (Criteria) null);
		List<Row> rows = new ArrayList<>();
		Iterator it = dobj.getRows("ProductOverviewQueries");
		while (it.hasNext()) {
			Row row = (Row) it.next();
			if (posted == null || posted.equals(Boolean.TRUE.equals(row.get("POSTED")))) {
				rows.add(row);
			}
		}
		// Descending by CREATEDTIME: a row created at 2000 comes before one created at 1000.
		rows.sort((a, b) -> Long.compare(((Number) b.get("CREATEDTIME")).longValue(), ((Number) a.get("CREATEDTIME")).longValue()));
		return rows;
	}
}
