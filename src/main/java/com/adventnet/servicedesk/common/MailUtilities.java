/*
 * Reads mail settings from GlobalConfig, with defaults for unset values, opens incoming
 * connections for three server kinds into a FetcherConnectionMap, and controls the fetching
 * schedule. getIncomingConnectionMap first gathers the common fetcher properties, then signs in to
 * Exchange or Graph or connects a JavaMail store, and reports success as 1 and failure as 0
 * instead of throwing. A caller that gets an open JavaMail connection must later pass the map to
 * closeResources, which expunges deleted mails and disconnects. The failure helpers walk exception
 * causes to report the innermost one.
 */
package com.adventnet.servicedesk.common;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.taskengine.Scheduler;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.servicedesk.mail.fetcher.FetcherConnectionMap;
import com.calvodex.servicedesk.mailutils.FetcherException;
import com.calvodex.servicedesk.mailutils.MailAPI;
import com.calvodex.servicedesk.mailutils.graph.GraphUtil;
import com.calvodex.servicedesk.notification.util.TechnicianSpaceUtil;
import com.microsoft.graph.models.MailFolder;
import com.microsoft.graph.requests.GraphServiceClient;

import jakarta.mail.Folder;
import jakarta.mail.Session;
import jakarta.mail.Store;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.CompletableFuture;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import microsoft.exchange.webservices.data.core.ExchangeService;
import microsoft.exchange.webservices.data.core.enumeration.property.WellKnownFolderName;
import microsoft.exchange.webservices.data.credential.WebCredentials;

import org.json.JSONObject;

/**
 * Mail settings and connections: the incoming mail server (IMAP or POP3 set by the sdp.mail.*
 * system properties, Exchange by sdp.ews.url, or Microsoft Graph, with the IncomingMail
 * settings), the outgoing address, aliases, the mail fetching schedule, and reading failures.
 */
public class MailUtilities {

    private static Logger logger = Logger.getLogger(MailUtilities.class.getName());

    private static MailUtilities mailUtilities = null;

    /** The schedule that fetches mail (conf/scheduler.properties). */
    private static final String MAIL_FETCHING_SCHEDULE = "MailFetchingSchedule";

    private MailUtilities() {
    }

    /**
     * Synchronized so that concurrent first calls share one instance.
     */
    public static synchronized MailUtilities getInstance() {
        if (mailUtilities == null) {
            mailUtilities = new MailUtilities();
        }
        return mailUtilities;
    }

    // ---- settings ----------------------------------------------------------------------------

    /** A mail setting (GlobalConfig, category then parameter), or null. */
    public String getMailConfigValue(String category, String parameter) {
        try {
            // GlobalConfigUtil takes the parameter first, then the category. Any failure is logged
            // and treated as unset, so callers only handle null.
            return GlobalConfigUtil.getInstance().getGlobalConfigValue(parameter, category);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Could not read mail setting " + category + "/" + parameter, e);
            return null;
        }
    }

    /** A mail setting of the application; "" when unset. */
    public String getApplicationSpecificMailConfigValue(String category, String parameter) {
        String value = getMailConfigValue(category, parameter);
        // Empty text instead of null matters to connectGraph, which passes these values to
        // URLEncoder.encode, and that throws on null.
        return value == null ? "" : value;
    }

    public boolean isMailDebugEnabled() {
        // parseBoolean gives false for null and for anything other than "true" in any case, so
        // debug is off unless set.
        return Boolean.parseBoolean(getMailConfigValue("MailSettings", "Debug"));
    }

    public static boolean isNullOrEmptyString(String value) {
        // Whitespace-only text counts as empty, and so does the text "null" with or without
        // surrounding spaces.
        return value == null || value.trim().isEmpty() || "null".equals(value.trim());
    }

    /** The incoming server kind: "javamail" (IMAP/POP3), "ews" or "graph". */
    public String getSelectedIncomingServer() {
        String server = getMailConfigValue("IncomingMail", "ServerType");
        // Unset means javamail, which getIncomingConnectionMap handles as IMAP or POP3.
        return server == null ? "javamail" : server;
    }

    /** The outgoing server kind: "smtp", "ews" or "graph". */
    public String getSelectedOutgoingServer() {
        String server = getMailConfigValue("OutgoingMail", "ServerType");
        return server == null ? "smtp" : server;
    }

    /** The address mail is sent from (sdp.mail.from). */
    public String getFromAddress() {
        String from = getMailConfigValue("OutgoingMail", "FromAddress");
        // The GlobalConfig value wins over the system property; the built-in fallback applies only
        // when both are unset.
        return from != null ? from : System.getProperty("sdp.mail.from", "servicedesk@localhost");
    }

    /** {email_id, name} of the outgoing mail. */
    public JSONObject getOutgoingEmailAddress() throws Exception {
        String name = getMailConfigValue("OutgoingMail", "SenderName");
        return new JSONObject().put("email_id", getFromAddress()).put("name", name == null ? "ServiceDesk" : name);
    }

    /** The addresses mail is fetched for, comma separated. */
    public String getIncomingMailAliases() {
        String aliases = getMailConfigValue("IncomingMail", "Aliases");
        String user = getMailConfigValue("IncomingMail", "EmailAddress");
        // Aliases, when set, replace the mailbox address entirely. With neither set, the result is
        // empty text, not null.
        return aliases != null ? aliases : (user == null ? "" : user);
    }

    public DataObject getOutgoingMailAliases() throws Exception {
        return DataAccess.get("OutgoingMailAliases", null);
    }

    public DataObject getEnabledOutgoingEWSMailServer() throws Exception {
        return DataAccess.get("OutgoingEWSServer", null);
    }

    /** The Microsoft Graph mail server row (none is kept in this installation). */
    public static Row getGraphServerRow(boolean outgoing) {
        return null;
    }

    /** The value that marks mail sent by this installation (its helpdesk and host). */
    public String getInstanceIdHeaderValue() {
        // The helpdesk is read from the current thread, so the value depends on the thread's
        // tenant. With no helpdesk it uses 1, and the host falls back to localhost.
        return "sdp-" + (MDHThreadLocal.getHelpdesk() == null ? "1" : MDHThreadLocal.getHelpdesk()) + "@" + System.getProperty("sdp.web.host", "localhost");
    }

    /**
     * Connection properties common to fetchers: timeouts, and the IncomingMail settings of new
     * requests (DisableNewRequest, ExceptionList) and of the error folder (ErrorFolder,
     * ErrorMailsThreshold, ErrorMailNotification).
     */
    public HashMap<String, Object> getCommonMailProperties() {
        HashMap<String, Object> properties = new HashMap<String, Object>();
        properties.put("connectiontimeout", 10000);
        properties.put("timeout", 30000);
        properties.put("disablenewrequest", Boolean.parseBoolean(getMailConfigValue("IncomingMail", "DisableNewRequest")));
        properties.put("exceptionlist", getMailConfigValue("IncomingMail", "ExceptionList"));
        // Any non-empty folder name enables the error folder, but getIncomingConnectionMap uses it
        // only for IMAP.
        properties.put("ERRORFOLDERENABLED", !isNullOrEmptyString(getMailConfigValue("IncomingMail", "ErrorFolder")));
        String threshold = getMailConfigValue("IncomingMail", "ErrorMailsThreshold");
        // An unset threshold gives 100. A non-numeric value throws NumberFormatException out of
        // this method, unlike an unreadable setting, which becomes null.
        properties.put("ERRORMAILSTHRESHOLD", isNullOrEmptyString(threshold) ? 100L : Long.parseLong(threshold.trim()));
        properties.put("ERRORMAILNOTIFICATIONENABLED", Boolean.parseBoolean(getMailConfigValue("IncomingMail", "ErrorMailNotification")));
        return properties;
    }

    /** Adds the protocol's timeouts to the properties. */
    public void checkAndAddMailProperties(String protocol, Properties properties) {
        // JavaMail reads these per protocol, so "imap" sets mail.imap.connectiontimeout, in
        // milliseconds. The values are strings because Properties.getProperty ignores values that
        // are not strings.
        properties.put("mail." + protocol + ".connectiontimeout", "10000");
        properties.put("mail." + protocol + ".timeout", "30000");
    }

    // ---- incoming connection -----------------------------------------------------------------

    public FetcherConnectionMap getIncomingConnectionMap(boolean isTest, String serverType) throws Exception {
        return getIncomingConnectionMap(isTest, serverType, null);
    }

    /**
     * Connects to the incoming mail server. javamail: IMAP or POP3 (IncomingMail/Protocol) on
     * sdp.mail.imap.host/port or sdp.mail.pop3.host/port, with the IncomingMail user name and
     * password; INBOX is the default folder and its message count the pending count. A test
     * connection (isTest) only counts and leaves INBOX closed; else INBOX is open for reading and
     * deleting. IMAP has the IncomingMail ErrorFolder (made when missing) as error folder. The
     * result is 1 on success, 0 when the server can't be reached.
     */
    public FetcherConnectionMap getIncomingConnectionMap(boolean isTest, String serverType, String authType) throws Exception {
        FetcherConnectionMap map = new FetcherConnectionMap();
        HashMap<String, Object> properties = getCommonMailProperties();
        // The common properties are set before connecting, so a failed map still carries them.
        map.setCommonMailProperties(properties);
        map.setMailServer(serverType);
        // Exchange and Graph return here with result 1 or 0; their failures never reach the
        // caller.
        if ("ews".equalsIgnoreCase(serverType) || "graph".equalsIgnoreCase(serverType)) {
            try {
                if ("ews".equalsIgnoreCase(serverType)) {
                    connectExchangeServer(map);
                } else {
                    connectGraph(map);
                }
                map.setConnectionResult(1);
            } catch (Exception e) {
                logger.log(Level.SEVERE, "Could not connect to the incoming " + serverType + " mail server", e);
                map.setConnectionResult(0);
            }
            return map;
        }
        String protocol = getMailConfigValue("IncomingMail", "Protocol");
        // An unset protocol means IMAP. Any other value, lower-cased, names both the JavaMail
        // store and the system properties read, so "POP3" reads sdp.mail.pop3.host.
        protocol = protocol == null ? "imap" : protocol.toLowerCase();
        String host = System.getProperty("sdp.mail." + protocol + ".host", "localhost");
        // The default port depends on the protocol. A non-numeric port property throws
        // NumberFormatException here, before the try, so it leaves this method.
        int port = Integer.parseInt(System.getProperty("sdp.mail." + protocol + ".port", "imap".equals(protocol) ? "3143" : "3110"));
        Properties props = new Properties();
        checkAndAddMailProperties(protocol, props);
        // Session.getInstance creates a new session on each call instead of sharing the default
        // session.
        Session session = Session.getInstance(props);
        map.setSessionObject(session);
        try {
            Store store = session.getStore(protocol);
            store.connect(host, port, getMailConfigValue("IncomingMail", "UserName"), getMailConfigValue("IncomingMail", "Password"));
            map.setStoreObject(store);
            map.setImapConnection("imap".equals(protocol));
            Folder inbox = store.getFolder("INBOX");
            map.setDefaultFolder(inbox);
            // A non-test connection leaves INBOX open for reading and writing. The caller closes
            // it through closeResources, whose close(true) expunges the mails marked deleted.
            inbox.open(isTest ? Folder.READ_ONLY : Folder.READ_WRITE);
            map.setPendingCount(inbox.getMessageCount());
            if (isTest) {
                // close(false) expunges nothing, and a test connection opened the folder read-only
                // anyway.
                inbox.close(false);
            }
            // POP3 has only INBOX, so only IMAP gets an error folder. ERRORFOLDERENABLED always
            // comes from getCommonMailProperties as a Boolean, so the cast cannot fail.
            if (map.isImapConnection() && (Boolean) properties.get("ERRORFOLDERENABLED")) {
                Folder errorFolder = store.getFolder(getMailConfigValue("IncomingMail", "ErrorFolder"));
                if (!errorFolder.exists()) {
                    // If the server refuses to create the folder, the whole connection ends with
                    // result 0.
                    errorFolder.create(Folder.HOLDS_MESSAGES);
                }
                map.setErrorFolder(errorFolder);
                map.setErrorMailsCount(errorFolder.getMessageCount());
                map.setErrorConnectionResult(1);
            }
            // Set last, so any failure above, even after INBOX opened, leaves result 0. The store
            // may still be connected and already set on the map, so closeResources still applies.
            map.setConnectionResult(1);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Could not connect to the incoming mail server " + host + ":" + port, e);
            map.setConnectionResult(0);
        }
        return map;
    }

    /**
     * EWS: the Exchange server at sdp.ews.url, signed in with the IncomingMail user name and
     * password; its Inbox is the default folder.
     */
    private void connectExchangeServer(FetcherConnectionMap map) throws Exception {
        ExchangeService service = new ExchangeService();
        service.setCredentials(new WebCredentials(getMailConfigValue("IncomingMail", "UserName"), getMailConfigValue("IncomingMail", "Password")));
        service.setUrl(new URI(System.getProperty("sdp.ews.url", "https://localhost/EWS/Exchange.asmx")));
        // Binding fetches the Inbox from the server, so a wrong URL or wrong credentials fail here
        // and become result 0 in the caller.
        microsoft.exchange.webservices.data.core.service.folder.Folder inbox = microsoft.exchange.webservices.data.core.service.folder.Folder.bind(service, WellKnownFolderName.Inbox);
        map.setExchangeServiceObject(service);
        map.setDefaultFolder(inbox);
        map.setPendingCount(inbox.getTotalCount());
    }

    /**
     * Microsoft Graph at the Graph end point, signed in at the sign-in end point (GraphUtil) as the
     * IncomingMail user (password grant, IncomingMail TenantId and ClientId); the user's Inbox is
     * the default folder.
     */
    private void connectGraph(FetcherConnectionMap map) throws Exception {
        Map<String, String> endpoints = GraphUtil.getGraphMap(true);
        String tenant = getMailConfigValue("IncomingMail", "TenantId");
        // The form values are URL-encoded, so characters such as & or = in the password do not
        // split form fields.
        String form = "grant_type=password&scope=" + URLEncoder.encode("https://graph.microsoft.com/.default", StandardCharsets.UTF_8)
                + "&client_id=" + URLEncoder.encode(getApplicationSpecificMailConfigValue("IncomingMail", "ClientId"), StandardCharsets.UTF_8)
                + "&username=" + URLEncoder.encode(getApplicationSpecificMailConfigValue("IncomingMail", "UserName"), StandardCharsets.UTF_8)
                + "&password=" + URLEncoder.encode(getApplicationSpecificMailConfigValue("IncomingMail", "Password"), StandardCharsets.UTF_8);
        // An unset TenantId signs in against "common". The HTTP status is not checked; only the
        // response body decides success.
        HttpResponse<String> signIn = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(endpoints.get("AUTHENDPOINT") + "/" + (tenant == null ? "common" : tenant) + "/oauth2/v2.0/token"))
                .header("Content-Type", "application/x-www-form-urlencoded").POST(HttpRequest.BodyPublishers.ofString(form)).build(), HttpResponse.BodyHandlers.ofString());
        JSONObject token = new JSONObject(signIn.body());
        // A refusal arrives as JSON without access_token. The whole body goes into the exception,
        // which the caller logs before setting result 0.
        if (!token.has("access_token")) {
            throw new FetcherException("Graph sign-in refused: " + signIn.body(), null);
        }
        String accessToken = token.getString("access_token");
        // The provider returns this one token for every request the client makes.
        GraphServiceClient<okhttp3.Request> client = GraphServiceClient.builder().authenticationProvider(url -> CompletableFuture.completedFuture(accessToken)).buildClient();
        // Replaces the client's default service root with the configured Graph end point plus
        // /v1.0.
        client.setServiceRoot(endpoints.get("GRAPHENDPOINT") + "/v1.0");
        MailFolder inbox = client.me().mailFolders("Inbox").buildRequest().get();
        map.setGraphClientObject(client);
        map.setDefaultFolder(inbox);
        map.setPendingCount(inbox.totalItemCount);
    }

    /** Closes the connection's folder (removing the mails marked deleted) and store. */
    public void closeResources(FetcherConnectionMap map) {
        if (map != null) {
            // A default folder that is not a JavaMail Folder, as with Exchange or Graph, is passed
            // as null, so only the store is closed.
            closeResources(map.getDefaultFolder() instanceof Folder ? (Folder) map.getDefaultFolder() : null, map.getStoreObject());
        }
    }

    /** Closes the folder, removing the mails marked deleted, and the store, ignoring failures. */
    public void closeResources(Folder folder, Store store) {
        try {
            // Checking isOpen first avoids the IllegalStateException JavaMail throws when closing
            // a closed folder, such as a test connection's INBOX.
            if (folder != null && folder.isOpen()) {
                folder.close(true);
            }
        } catch (Exception e) {
            logger.log(Level.FINE, "Ignored failure closing the mail folder", e);
        }
        // Runs even when closing the folder failed, because each close has its own try.
        try {
            if (store != null && store.isConnected()) {
                store.close();
            }
        } catch (Exception e) {
            logger.log(Level.FINE, "Ignored failure closing the mail store", e);
        }
    }

    // ---- schedule ----------------------------------------------------------------------------

    public String getMailFetchingScheduleName() {
        return MAIL_FETCHING_SCHEDULE;
    }

    public boolean isMailFetchingScheduleRunning() {
        // The schedule counts as running whenever it is enabled in the scheduler.
        return Scheduler.getInstance().isScheduleEnabled(MAIL_FETCHING_SCHEDULE);
    }

    /** Stops mail fetching and logs why. */
    public void stopMailFetchingSchedule(String reason) throws Exception {
        // The schedule is suspended first, so fetching stops even if writing the log or the system
        // log then fails.
        Scheduler.getInstance().suspendSchedule(MAIL_FETCHING_SCHEDULE);
        logger.log(Level.SEVERE, "Mail fetching stopped: {0}", reason);
        com.adventnet.servicedesk.utils.ServiceDeskUtil.getInstance().populateSystemLog("MAIL_FETCHING", "", reason, "", 1, 1);
    }

    /** The helpdesk of the mail fetching schedule: the current one. */
    public Long getHelpdeskIdForScheduleId(Long scheduleId) {
        // The result comes from the current thread's helpdesk, whatever id is passed.
        return MDHThreadLocal.getHelpdesk();
    }

    /** Tells the signed-in administrators of a mail event by a bell notification in the technician space. */
    public void notifyTechSpace(String event) {
        // Failures are logged and swallowed, so a notification problem never reaches the mail code
        // that called this.
        try {
            ArrayList<Long> admins = MailAPI.getInstance().getLoggedInSDAdmins();
            TechnicianSpaceUtil.addDynamicNotifEntries(admins, admins, new JSONObject(),
                    ServiceDeskUtil.getInstance().getSystemUser(), event, "Mail");
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Could not notify the technician space of " + event, e);
        }
    }

    /** Puts an information message on the request. */
    public static void setInfoAlert(HttpServletRequest request, String message) {
        request.setAttribute("INFO_ALERT", message);
    }

    // ---- failures ----------------------------------------------------------------------------

    public static Throwable getRootException(FetcherException exception) {
        Throwable root = exception;
        // Stops at a cause that is null or the exception itself. A FetcherException wrapping a
        // MessagingException that wraps a SocketTimeoutException gives the SocketTimeoutException.
        while (root.getCause() != null && root.getCause() != root) {
            root = root.getCause();
        }
        return root;
    }

    /** The innermost cause's text. */
    public String getRootCauseAsString(Object failure) {
        // Anything that is not a Throwable, null included, is returned as its text, so null gives
        // "null".
        if (!(failure instanceof Throwable)) {
            return String.valueOf(failure);
        }
        Throwable root = (Throwable) failure;
        while (root.getCause() != null && root.getCause() != root) {
            root = root.getCause();
        }
        // toString gives the class name followed by the message, which still says something when
        // the message is null.
        return root.toString();
    }

    /** The message of a connection result. */
    public String getMailErrorMessage(int connectionResult) {
        return "Mail server connection failed (result " + connectionResult + ")";
    }
}
