/*
 * Talks to the endpoint management server whose URL and API key DCBundlingUtil reads from
 * configuration. fetchRemoteResponse sends raw HTTP requests and addRequestParameter builds their
 * query strings. checkDCBuildCompatability reads the server's build, stores it, and compares it
 * with the compatible build; when the build cannot be read it falls back on UEMMetaDataUtil's
 * build number. createDocument parses XML answers, and isSameUEMConfiguration compares a proposed
 * protocol, host and port with the stored integration settings. The URL and key are fetched again
 * on every call rather than kept in fields.
 */
package com.adventnet.servicedesk.setup.util;

import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.calvodex.sdpod.v3api.integrations.IntegrationUtil;
import com.calvodex.servicedesk.asset.util.DCBundlingUtil;
import com.calvodex.servicedesk.helpdesk.util.UEMMetaDataUtil;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import javax.servlet.http.HttpServletRequest;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;

/**
 * Calls to the endpoint management (UEM / Desktop Central) server whose address and API key are
 * kept in the global configuration, category {@link DCBundlingUtil#CATEGORY}.
 */
public class DCCommonUtil {
    private static final Logger LOGGER = Logger.getLogger(DCCommonUtil.class.getName());
    /**
     * Applied separately to connecting and to reading in fetchRemoteResponse, so each phase of a
     * call waits at most 30 seconds.
     */
    private static final int TIMEOUT_MS = 30000;
    /**
     * Lazily created by the synchronized getInstance.
     */
    private static DCCommonUtil dCCommonUtil = null;

    public static synchronized DCCommonUtil getInstance() {
        if (dCCommonUtil == null) {
            dCCommonUtil = new DCCommonUtil();
        }
        return dCCommonUtil;
    }

    /** Appends name=value (URL encoded) to a URL, with '?' or '&' as needed. */
    public String addRequestParameter(String url, String name, String value) throws Exception {
        if (url == null) {
            url = "";
        }
        // No '?' yet starts the query; a URL already ending in '?' or '&' needs no separator;
        // otherwise '&'. E.g. "a?x=1" with name y and value "b c" gives "a?x=1&y=b+c", since
        // URLEncoder turns spaces into '+'.
        String sep;
        if (url.indexOf('?') < 0) {
            sep = "?";
        } else if (url.endsWith("?") || url.endsWith("&")) {
            sep = "";
        } else {
            sep = "&";
        }
        // A null value is sent as an empty parameter; a null name makes URLEncoder throw.
        return url + sep + URLEncoder.encode(name, "UTF-8") + "=" + URLEncoder.encode(value == null ? "" : value, "UTF-8");
    }

    /**
     * Reads the server's build number (its server information call), keeps it in the global
     * configuration (UEM / BUILD_NUMBER) and tells whether it is at least the compatible build.
     */
    public boolean checkDCBuildCompatability() throws Exception {
        // 0 means "not read"; every failure path leaves it at 0 so the fallback below applies.
        int build = 0;
        try {
            String base = DCBundlingUtil.getDCServerURL();
            if (base != null) {
                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("User-Agent", DCBundlingUtil.DC_USER_AGENT);
                String key = getDCApiKey();
                if (key != null) {
                    // The key goes into the Authorization header as stored, with no scheme prefix
                    // added.
                    headers.put("Authorization", key);
                }
                JSONObject info = com.calvodex.servicedesk.asset.dc.DCAPIChannel.getInstance().getJSON(base + "/api/1.3/desktop/serverinfo", headers);
                JSONObject resp = info == null ? null : info.optJSONObject("message_response");
                JSONObject server = resp == null ? null : resp.optJSONObject("serverinfo");
                // Answers may nest the fields under serverinfo or put them directly in
                // message_response; the latter is the fallback.
                if (server == null) {
                    server = resp;
                }
                if (server != null) {
                    // Takes build_number, else buildnumber, else "0", and keeps only its digits,
                    // e.g. "10.1.2207.5" becomes "10122075".
                    String digits = server.optString("build_number", server.optString("buildnumber", "0")).replaceAll("[^0-9]", "");
                    // At most nine digits are parsed, so Integer.parseInt cannot overflow
                    // (999,999,999 is below 2^31-1); longer strings keep their first nine digits.
                    build = digits.isEmpty() ? 0 : Integer.parseInt(digits.length() > 9 ? digits.substring(0, 9) : digits);
                }
            }
        } catch (Exception e) {
            // Network and parse failures are logged and treated as an unread build instead of
            // being thrown.
            LOGGER.log(Level.INFO, "Server build number not read", e);
        }
        // Only a positive build read from the server is stored; otherwise the locally known build
        // is used for the comparison.
        if (build > 0) {
            GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig("BUILD_NUMBER", "UEM", String.valueOf(build));
        } else {
            build = UEMMetaDataUtil.getBuildNumber();
        }
        return build >= UEMMetaDataUtil.getCompatibleBuildNumber();
    }

    /** Parses an XML answer of the server (external entities off). */
    public Document createDocument(String xml) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        // Refusing DOCTYPE declarations shuts out external entities and entity expansion; an
        // answer that carries a DOCTYPE makes parse throw.
        factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        factory.setXIncludeAware(false);
        factory.setExpandEntityReferences(false);
        DocumentBuilder builder = factory.newDocumentBuilder();
        // A null answer parses as an empty <Result/> root instead of failing.
        return builder.parse(new InputSource(new StringReader(xml == null ? "<Result/>" : xml)));
    }

    /**
     * Sends a request to a servlet path of the configured server (an absolute URL is taken as it
     * is) and returns the answer's text. A non-null body is written as the request body.
     */
    public String fetchRemoteResponse(String servlet, HashMap<String, String> headers, Object body, String method) throws Exception {
        String url = servlet;
        if (!servlet.startsWith("http://") && !servlet.startsWith("https://")) {
            String base = DCBundlingUtil.getDCServerURL();
            if (base == null) {
                throw new Exception("Endpoint management server is not configured");
            }
            url = base + (servlet.startsWith("/") ? "" : "/") + servlet;
        }
        HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
        con.setConnectTimeout(TIMEOUT_MS);
        con.setReadTimeout(TIMEOUT_MS);
        // A null method means GET; others are upper-cased, e.g. "post" becomes "POST".
        con.setRequestMethod(method == null ? "GET" : method.toUpperCase());
        if (headers != null) {
            for (Map.Entry<String, String> h : headers.entrySet()) {
                // Headers with null values are skipped, so callers can put optional headers in the
                // map unconditionally.
                if (h.getValue() != null) {
                    con.setRequestProperty(h.getKey(), h.getValue());
                }
            }
        }
        if (body != null) {
            con.setDoOutput(true);
            // A byte[] body is sent unchanged; any other object is sent as its toString() in
            // UTF-8.
            byte[] bytes = body instanceof byte[] ? (byte[]) body : body.toString().getBytes(StandardCharsets.UTF_8);
            try (OutputStream out = con.getOutputStream()) {
                out.write(bytes);
            }
        }
        int code = con.getResponseCode();
        // Status 400 and above is read from the error stream, which is null when the server sent
        // no body.
        InputStream in = code >= 400 ? con.getErrorStream() : con.getInputStream();
        if (in == null) {
            throw new Exception("Endpoint management server answered HTTP " + code);
        }
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        try (InputStream is = in) {
            byte[] b = new byte[8192];
            int n;
            // Copies in 8 KB chunks until read signals end of stream.
            while ((n = is.read(b)) > 0) {
                buf.write(b, 0, n);
            }
        }
        // The error body is read before throwing, so its text ends up in the exception message.
        if (code >= 400) {
            throw new Exception("Endpoint management server answered HTTP " + code + ": " + buf.toString("UTF-8"));
        }
        return buf.toString("UTF-8");
    }

    /** The configured API key (null when none). */
    public String getDCApiKey() throws Exception {
        return DCBundlingUtil.getDCAPIKey();
    }

    /** Whether protocol, host and port name the server already configured. */
    public boolean isSameUEMConfiguration(String protocol, String host, String port) throws Exception {
        // Stored settings come from the "UEM Products" integration; with no stored server, or no
        // host given, the answer is false.
        JSONObject config = IntegrationUtil.getInstance().getIntegrationServiceConfiguration("UEM Products");
        String name = config == null ? null : config.optString("server", null);
        if (name == null || host == null) {
            return false;
        }
        String configuredPort = config.optString("port");
        String proto = config.optString("protocol");
        // Host and protocol compare case-insensitively after trimming, the port exactly after
        // trimming; a null protocol or port counts as empty, so it matches only a stored empty
        // value.
        return name.trim().equalsIgnoreCase(host.trim())
                && proto.trim().equalsIgnoreCase(protocol == null ? "" : protocol.trim())
                && configuredPort.trim().equals(port == null ? "" : port.trim());
    }

    /**
     * Sends the list of sites (customer accounts) to the server. Sites exist only with the MSP
     * edition, which this build is not licensed for: nothing is sent and false is answered.
     */
    public boolean syncronizeAllSitestoDC(HttpServletRequest request) throws Exception {
        LOGGER.log(Level.INFO, "Site sync with the endpoint management server needs the MSP edition; not done");
        return false;
    }

    /**
     * Sends the outgoing mail server settings to the server; like the site sync this belongs to
     * the MSP edition and is not done here.
     */
    public boolean updateMailServerSettings(HttpServletRequest request) throws Exception {
        LOGGER.log(Level.INFO, "Mail server sync with the endpoint management server needs the MSP edition; not done");
        return false;
    }
}
