/*
 * Starts the web application once, lazily, on an embedded Jetty with an in-memory H2 database in
 * PostgreSQL mode, and gives tests helpers that call it over HTTP. Every helper goes through
 * request(), which calls url(), so the first request of any test starts the server. The server and
 * its port are static, shared by every test in the JVM, and never stopped here. Users sign in with
 * HTTP Basic, sending the login name and an empty password.
 */
package com.calvodex.servicedesk.start;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.Configuration;
import org.eclipse.jetty.webapp.WebAppContext;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;

/**
 * The program as the tests run it: the web application on an embedded Jetty, on an in-memory
 * database, started once for all tests, in the install layout of the start (working directory
 * {@code <sdp.home>/bin}, set by the pom). Calls go over HTTP as a user's would.
 */
public final class TestServer
{
	/**
	 * Null until the first url() call, then kept for the rest of the JVM; port is valid only once
	 * this is set.
	 */
	private static Server server;
	private static int port;
	/**
	 * One client serves every request from every test.
	 */
	private static final HttpClient CLIENT = HttpClient.newHttpClient();

	private TestServer()
	{
	}

	/**
	 * Synchronized, so tests that call it at the same time start only one server.
	 */
	public static synchronized String url(String path) throws Exception
	{
		if(server == null)
		{
			// Set before start(), because RelationalAPI reads sdp.db.url when it first creates its
			// pool. DB_CLOSE_DELAY=-1 keeps the in-memory database alive while no connection is
			// open.
			System.setProperty("sdp.db.url", "jdbc:h2:mem:sdp;DB_CLOSE_DELAY=-1;MODE=PostgreSQL");
			server = new Server(0);
			Configuration.ClassList.setServerDefault(server).addBefore("org.eclipse.jetty.webapp.JettyWebXmlConfiguration", "org.eclipse.jetty.annotations.AnnotationConfiguration");
			WebAppContext webapp = new WebAppContext(home("src/main/webapp"), "/");
			// The test classpath loads classes first, so the tests and the web application share
			// the same classes and static state, which userId relies on.
			webapp.setParentLoaderPriority(true);
			// A deployment failure then makes start(), and so the test, fail, rather than leaving
			// a server that answers with errors.
			webapp.setThrowUnavailableOnStartupException(true);
			// Only container jars whose file name contains websocket or jsp are scanned. For
			// example, apache-jsp.jar matches and servlet-api.jar does not.
			webapp.setAttribute("org.eclipse.jetty.server.webapp.ContainerIncludeJarPattern", ".*/[^/]*(websocket|jsp)[^/]*\\.jar$");
			server.setHandler(webapp);
			server.start();
			port = ((ServerConnector) server.getConnectors()[0]).getLocalPort();
		}
		return "http://localhost:" + port + path;
	}

	/** A path under the program's home (sdp.home, the repository root). */
	public static String home(String path)
	{
		// With no sdp.home set, home("src/main/webapp") gives "../src/main/webapp", which is
		// relative to the bin working directory.
		return System.getProperty("sdp.home", "..") + "/" + path;
	}

	/** The user id of the login name, as the program reads it. */
	public static Long userId(String login) throws Exception
	{
		// Starts the server if needed, so the application is running before ServiceDeskUtil is
		// asked.
		url("/");
		return ServiceDeskUtil.getInstance().getUserID(login, false);
	}

	/** GET as the given user (HTTP Basic), or anonymously when user is null. */
	public static HttpResponse<String> get(String path, String user) throws Exception
	{
		return CLIENT.send(request(path, user).GET().build(), HttpResponse.BodyHandlers.ofString());
	}

	/** POST of form parameters as the given user. */
	public static HttpResponse<String> post(String path, String user, String form) throws Exception
	{
		return CLIENT.send(request(path, user).header("Content-Type", "application/x-www-form-urlencoded")
				.POST(HttpRequest.BodyPublishers.ofString(form)).build(), HttpResponse.BodyHandlers.ofString());
	}

	/** PUT of form parameters as the given user. */
	public static HttpResponse<String> put(String path, String user, String form) throws Exception
	{
		return CLIENT.send(request(path, user).header("Content-Type", "application/x-www-form-urlencoded")
				.PUT(HttpRequest.BodyPublishers.ofString(form)).build(), HttpResponse.BodyHandlers.ofString());
	}

	/** DELETE as the given user. */
	public static HttpResponse<String> delete(String path, String user) throws Exception
	{
		return CLIENT.send(request(path, user).DELETE().build(), HttpResponse.BodyHandlers.ofString());
	}

	/** A text file ("contents of" its name) sent by the method as the multipart input_file of the path's upload. */
	public static HttpResponse<String> upload(String method, String path, String user, String fileName) throws Exception
	{
		// A boundary taken from nanoTime is unlikely to appear in the body it delimits.
		String boundary = "part" + System.nanoTime();
		String body = "--" + boundary + "\r\nContent-Disposition: form-data; name=\"input_file\"; filename=\"" + fileName + "\"\r\nContent-Type: text/plain\r\n\r\n"
				+ "contents of " + fileName + "\r\n--" + boundary + "--\r\n";
		// The request goes to the path with "/upload" appended; the method argument lets the same
		// body be sent as POST or PUT.
		return CLIENT.send(request(path + "/upload", user).header("Content-Type", "multipart/form-data; boundary=" + boundary)
				.method(method, HttpRequest.BodyPublishers.ofString(body)).build(), HttpResponse.BodyHandlers.ofString());
	}

	private static HttpRequest.Builder request(String path, String user) throws Exception
	{
		HttpRequest.Builder builder = HttpRequest.newBuilder(URI.create(url(path)));
		if(user != null)
		{
			// The password is always empty; user "admin" gives "Basic YWRtaW46".
			builder.header("Authorization", "Basic " + Base64.getEncoder().encodeToString((user + ":").getBytes(StandardCharsets.UTF_8)));
		}
		return builder;
	}
}
