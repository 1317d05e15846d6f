/* Stand-in for Microsoft Graph calendars and the Microsoft sign-in's app tokens (outside servers reached over HTTP), for tests and runs by hand. */
package com.calvodex.standin.calendar;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A small Microsoft Graph on this machine with the users' calendars: an app's access token
 * (POST {tenant}/oauth2/v2.0/token, client credentials: the app's id and secret it was started
 * with, an hour long), each user's events (/v1.0/users/{user}/events: added, listed, read, changed
 * and deleted; a dateTime kept as Graph gives it back, yyyy-MM-ddTHH:mm:ss.0000000) and the change
 * subscriptions (/v1.0/subscriptions: added, listed, read, renewed and deleted). Run by hand with
 * {@code java com.calvodex.standin.calendar.GraphCalendarServer <port> <client id> <client secret>}.
 */
public class GraphCalendarServer
{
	private static final Logger LOGGER = Logger.getLogger(GraphCalendarServer.class.getName());
	private static final DateTimeFormatter GRAPH_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.0000000");
	private static final String[] DATE_FORMS = { "yyyy-MM-dd", "yyyy.MM.dd", "dd MMM yyyy" };

	private final HttpServer server;
	private final String clientId;
	private final String clientSecret;
	private final Map<String, Long> tokens = new HashMap<>();
	private final Map<String, Map<String, JSONObject>> calendars = new HashMap<>();
	private final Map<String, JSONObject> subscriptions = new LinkedHashMap<>();

	private GraphCalendarServer(int port, String clientId, String clientSecret) throws IOException
	{
		this.clientId = clientId;
		this.clientSecret = clientSecret;
		server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	/** Starts the server on the port (0: any free port) for the app with the id and secret. */
	public static GraphCalendarServer start(int port, String clientId, String clientSecret) throws IOException
	{
		return new GraphCalendarServer(port, clientId, clientSecret);
	}

	public int getPort()
	{
		return server.getAddress().getPort();
	}

	public void stop()
	{
		server.stop(0);
	}

	/** The events of the user's calendar. */
	public synchronized JSONArray events(String user)
	{
		return new JSONArray(calendar(user).values());
	}

	/** Adds an event to the user's calendar, as its owner would there; returns its id. */
	public synchronized String addEvent(String user, JSONObject event)
	{
		JSONObject added = withGraphTimes(new JSONObject().put("organizer", new JSONObject().put("emailAddress", new JSONObject().put("name", user).put("address", user))), event);
		added.put("id", UUID.randomUUID().toString());
		calendar(user).put(added.getString("id"), added);
		return added.getString("id");
	}

	/** Deletes the event from the user's calendar, as its owner would there. */
	public synchronized void deleteEvent(String user, String id)
	{
		calendar(user).remove(id);
	}

	/** The change subscriptions. */
	public synchronized JSONArray subscriptions()
	{
		return new JSONArray(subscriptions.values());
	}

	private Map<String, JSONObject> calendar(String user)
	{
		return calendars.computeIfAbsent(user.toLowerCase(), k -> new LinkedHashMap<>());
	}

	private synchronized void handle(HttpExchange exchange) throws IOException
	{
		try
		{
			String path = exchange.getRequestURI().getPath();
			String method = exchange.getRequestMethod();
			if (path.endsWith("/oauth2/v2.0/token"))
			{
				token(exchange);
				return;
			}
			String authorization = String.valueOf(exchange.getRequestHeaders().getFirst("Authorization")).replaceFirst("(?i)^Bearer ", "");
			if (tokens.getOrDefault(authorization, 0L) < System.currentTimeMillis())
			{
				send(exchange, 401, error("InvalidAuthenticationToken", "Access token is empty or has expired"));
				return;
			}
			String[] parts = path.replaceFirst("^/v1\\.0/", "").split("/");
			if ("subscriptions".equalsIgnoreCase(parts[0]))
			{
				subscription(exchange, method, parts.length > 1 ? parts[1] : null);
			}
			else if (parts.length >= 3 && "users".equalsIgnoreCase(parts[0]) && "events".equalsIgnoreCase(parts[2]))
			{
				event(exchange, method, calendar(parts[1]), parts[1], parts.length > 3 ? parts[3] : null);
			}
			else
			{
				send(exchange, 400, error("BadRequest", "Unsupported request " + method + " " + path));
			}
		}
		catch (Exception e)
		{
			LOGGER.log(Level.WARNING, "Graph calendar stand-in request failed", e);
			send(exchange, 400, error("BadRequest", String.valueOf(e.getMessage())));
		}
	}

	/** Client credentials: the app's id and secret give an access token. */
	private void token(HttpExchange exchange) throws IOException
	{
		Map<String, String> form = new HashMap<>();
		for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&"))
		{
			int eq = pair.indexOf('=');
			if (eq > 0)
			{
				form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
		// Only the grant type, client id and secret are checked; the scope field that the
		// Microsoft identity platform requires for client credentials is ignored, and the token is
		// an opaque UUID rather than the signed JWT that platform issues.
		if (!"client_credentials".equals(form.get("grant_type")) || !clientId.equals(form.get("client_id")) || !clientSecret.equals(form.get("client_secret")))
		{
			send(exchange, 401, new JSONObject().put("error", "invalid_client").put("error_description", "The app's client id or secret is not valid"));
			return;
		}
		String token = UUID.randomUUID().toString();
		tokens.put(token, System.currentTimeMillis() + 3600 * 1000L);
		send(exchange, 200, new JSONObject().put("token_type", "Bearer").put("expires_in", 3600).put("access_token", token));
	}

	private void event(HttpExchange exchange, String method, Map<String, JSONObject> calendar, String user, String id) throws IOException
	{
		if (id == null && "POST".equals(method))
		{
			JSONObject given = body(exchange);
			JSONObject event = new JSONObject().put("isAllDay", false).put("showAs", "busy");
			for (String key : given.keySet())
			{
				event.put(key, given.get(key));
			}
			send(exchange, 201, calendar.get(addEvent(user, event)));
		}
		else if (id == null && "GET".equals(method))
		{
			// Every event comes in one response with no @odata.nextLink, and query options such as
			// $filter, $top or $select are ignored; Graph pages event lists, ten items by default.
			send(exchange, 200, new JSONObject().put("value", new JSONArray(calendar.values())));
		}
		else if (id == null || !calendar.containsKey(id))
		{
			send(exchange, 404, error("ErrorItemNotFound", "The specified object was not found in the store."));
		}
		else if ("DELETE".equals(method))
		{
			calendar.remove(id);
			send(exchange, 204, null);
		}
		else
		{
			send(exchange, 200, "PATCH".equals(method) ? withGraphTimes(calendar.get(id), body(exchange)) : calendar.get(id));
		}
	}

	private void subscription(HttpExchange exchange, String method, String id) throws IOException
	{
		if ((id == null || id.isEmpty()) && "POST".equals(method))
		{
			// The subscription is stored as given, with no validation request to its
			// notificationUrl, and no change notifications are ever sent; Graph validates the url
			// before creating a subscription and then posts notifications.
			JSONObject subscription = body(exchange).put("id", UUID.randomUUID().toString()).put("applicationId", clientId);
			subscriptions.put(subscription.getString("id"), subscription);
			send(exchange, 201, subscription);
		}
		else if ((id == null || id.isEmpty()) && "GET".equals(method))
		{
			send(exchange, 200, new JSONObject().put("value", new JSONArray(subscriptions.values())));
		}
		else if (id == null || !subscriptions.containsKey(id))
		{
			send(exchange, 404, error("ResourceNotFound", "The object was not found."));
		}
		else if ("DELETE".equals(method))
		{
			subscriptions.remove(id);
			send(exchange, 204, null);
		}
		else
		{
			JSONObject subscription = subscriptions.get(id);
			if ("PATCH".equals(method))
			{
				subscription.put("expirationDateTime", body(exchange).get("expirationDateTime"));
			}
			send(exchange, 200, subscription);
		}
	}

	/** The changes put into the event, its start and end dateTime as Graph keeps them. */
	private static JSONObject withGraphTimes(JSONObject event, JSONObject changes)
	{
		for (String key : changes.keySet())
		{
			Object value = changes.get(key);
			// The wall time and its timeZone are kept as given; Graph gives event times back in
			// UTC unless a Prefer outlook.timezone header asks otherwise.
			if (("start".equals(key) || "end".equals(key)) && value instanceof JSONObject)
			{
				((JSONObject) value).put("dateTime", graphTime(((JSONObject) value).getString("dateTime")));
			}
			event.put(key, value);
		}
		return event;
	}

	/** A dateTime as Graph gives it back, read from ISO date-time or date and the other date forms the desk sends. */
	private static String graphTime(String given)
	{
		try
		{
			return LocalDateTime.parse(given.length() > 19 ? given.substring(0, 19) : given).format(GRAPH_TIME);
		}
		catch (Exception notDateTime)
		{
			for (String form : DATE_FORMS)
			{
				try
				{
					return LocalDate.parse(given, DateTimeFormatter.ofPattern(form, Locale.ENGLISH)).atStartOfDay().format(GRAPH_TIME);
				}
				catch (Exception notThisForm)
				{
					// the next form
				}
			}
		}
		throw new IllegalArgumentException("Cannot convert the literal '" + given + "' to the expected type 'Edm.DateTimeOffset'.");
	}

	private static JSONObject body(HttpExchange exchange) throws IOException
	{
		String text = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		return new JSONObject(text.isEmpty() ? "{}" : text);
	}

	private static JSONObject error(String code, String message)
	{
		return new JSONObject().put("error", new JSONObject().put("code", code).put("message", message));
	}

	private static void send(HttpExchange exchange, int status, JSONObject json) throws IOException
	{
		if (json == null)
		{
			exchange.sendResponseHeaders(status, -1);
			exchange.close();
			return;
		}
		byte[] body = json.toString().getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().add("Content-Type", "application/json");
		exchange.sendResponseHeaders(status, body.length);
		try (OutputStream out = exchange.getResponseBody())
		{
			out.write(body);
		}
	}

	public static void main(String[] args) throws Exception
	{
		GraphCalendarServer server = start(Integer.parseInt(args[0]), args[1], args[2]);
		LOGGER.info("Graph calendar stand-in listening on port " + server.getPort());
	}
}
