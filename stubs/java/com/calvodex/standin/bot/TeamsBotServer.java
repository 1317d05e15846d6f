/* Stand-in for the Microsoft Bot Framework with Teams, Outlook's actionable mails and the Microsoft sign-in (outside servers reached over HTTP), for tests and runs by hand. */
package com.calvodex.standin.bot;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import io.jsonwebtoken.Jwts;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A small Bot Framework with Teams on this machine, for one bot (its app id and secret, and its
 * messaging endpoint): the signing keys of the bot service and of the sign-in (OpenID
 * configurations and keys documents, one RSA key with its self-signed certificate), the bot's
 * access token (POST {tenant}/oauth2/v2.0/token, client credentials, an hour long), the sign-in
 * page ({tenant}/oauth2/authorize: asks for the Teams user, then posts a signed id_token with the
 * nonce back to redirect_uri), and the Bot Connector calls: post an activity to a conversation
 * (/v3/conversations/{id}/activities), delete one, list a team's channels
 * (/v3/teams/{id}/conversations); a missing or stale token is answered 401. A Teams user's message
 * (/standin/users/{name}/messages, an activity's own fields as JSON) is posted to the bot signed as
 * the bot service does, and the bot's activities are recorded per conversation
 * (/standin/conversations/{id}); a team (/standin/teams/{id}) and a deleted channel
 * (DELETE /standin/teams/{id}/channels/{id}) are told to the bot as conversation updates. It is
 * Outlook too, for one user (a mail address) and the app of its sign-in: Outlook's signing keys
 * (/sts/common/.well-known/openid-configuration and its keys document, a key of its own, kept in
 * a file from one start to the next), and the
 * user pressing an action of an actionable mail's card (/standin/outlook/actions): the card read
 * from the mail's HTML (its signature not checked), the action's inputs filled and its body posted
 * to its url with Outlook's signed token. Run by hand with {@code java
 * com.calvodex.standin.bot.TeamsBotServer <port> <app id> <app secret> <messaging endpoint> [<Outlook's sign-in app id> <Outlook user>]}.
 */
public class TeamsBotServer
{
	private static final Logger LOGGER = Logger.getLogger(TeamsBotServer.class.getName());
	private static final String BOT_ISSUER = "https://api.botframework.com";
	private static final String DENIED = "Authorization has been denied for this request.";
	private static final String OUTLOOK_ISSUER = "https://substrate.office.com/sts/";

	private final HttpServer server;
	private final String appId;
	private final String appSecret;
	private final String endpoint;
	private final KeyPair key;
	private final String keyId = UUID.randomUUID().toString();
	private final KeyPair outlookKey;
	private final String outlookKeyId;
	/** The app id of Outlook's sign-in and Outlook's user (his mail address), when it acts as Outlook. */
	private String outlookAppId;
	private String outlookUser;
	private final Map<String, Long> tokens = new ConcurrentHashMap<>();
	private final AtomicInteger tokensIssued = new AtomicInteger();
	private final AtomicInteger ids = new AtomicInteger();
	/** Teams users by name: {id, name, aadObjectId}. */
	private final Map<String, JSONObject> users = new ConcurrentHashMap<>();
	/** The bot's activities per conversation id (each user's personal chat and each team's channels). */
	private final Map<String, List<JSONObject>> conversations = new ConcurrentHashMap<>();
	/** Team id to {name, channels: {channel id: name}} (the General channel's id is the team's). */
	private final Map<String, JSONObject> teams = new ConcurrentHashMap<>();

	private TeamsBotServer(int port, String appId, String appSecret, String endpoint) throws Exception
	{
		this.appId = appId;
		this.appSecret = appSecret;
		this.endpoint = endpoint;
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(2048);
		key = generator.generateKeyPair();
		outlookKey = outlookKey(generator);
		outlookKeyId = UUID.nameUUIDFromBytes(outlookKey.getPublic().getEncoded()).toString();
		server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.createContext("/", this::handle);
		// the bot answers a message by calling back while the message is posted
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
	}

	/** Starts the server on the port (0: any free port) for the bot of the app id and secret, posting to its messaging endpoint. */
	public static TeamsBotServer start(int port, String appId, String appSecret, String endpoint) throws Exception
	{
		return new TeamsBotServer(port, appId, appSecret, endpoint);
	}

	/** Acts as Outlook for the user (his mail address), whose sign-in is the app of the id. */
	public TeamsBotServer outlook(String appId, String user)
	{
		outlookAppId = appId;
		outlookUser = user;
		return this;
	}

	public int getPort()
	{
		return server.getAddress().getPort();
	}

	public void stop()
	{
		server.stop(0);
	}

	private String address()
	{
		return "http://localhost:" + getPort();
	}

	/** How many access tokens the bot was given. */
	public int tokensIssued()
	{
		return tokensIssued.get();
	}

	/** The Teams user of the name ({id, name, aadObjectId}), known from now on. */
	public JSONObject user(String name)
	{
		return users.computeIfAbsent(name, n -> {
			String objectId = UUID.nameUUIDFromBytes(("teams:" + n).getBytes(StandardCharsets.UTF_8)).toString();
			conversations.putIfAbsent("a:" + objectId, new ArrayList<>());
			return new JSONObject().put("id", "29:" + objectId).put("name", n).put("aadObjectId", objectId);
		});
	}

	/** The id of the user's personal chat with the bot. */
	public String conversation(String name)
	{
		return "a:" + user(name).getString("aadObjectId");
	}

	/** The bot's activities kept in the conversation (deleted ones gone). */
	public JSONArray activities(String conversationId)
	{
		List<JSONObject> kept = conversations.get(conversationId);
		synchronized (conversations)
		{
			return new JSONArray(kept == null ? new ArrayList<>() : new ArrayList<>(kept));
		}
	}

	/**
	 * Posts the user's activity (its own fields: text, value, replyToId, type...; in the user's
	 * personal chat unless it names a conversation) to the bot, signed for the audience (null: the
	 * app), at the endpoint (null: the bot's). Returns {status, replies: the bot's activities in
	 * that conversation meanwhile}.
	 */
	public JSONObject send(String name, JSONObject given, String audience, String to) throws Exception
	{
		JSONObject activity = new JSONObject().put("type", "message").put("from", user(name))
				.put("conversation", new JSONObject().put("id", conversation(name)).put("conversationType", "personal"));
		for (String field : given.keySet())
		{
			activity.put(field, given.get(field));
		}
		int mark = ids.get();
		int status = post(activity, audience, to);
		JSONArray all = activities(activity.getJSONObject("conversation").getString("id"));
		JSONArray replies = new JSONArray();
		for (int i = 0; i < all.length(); i++)
		{
			if (Integer.parseInt(all.getJSONObject(i).getString("id").substring(2)) > mark)
			{
				replies.put(all.get(i));
			}
		}
		return new JSONObject().put("status", status).put("replies", replies);
	}

	public JSONObject send(String name, JSONObject given) throws Exception
	{
		return send(name, given, null, null);
	}

	/**
	 * Outlook's user pressing the action of the title on the card of the mail (its HTML): the
	 * action's body, its inputs ({{id.value}}) filled with the values given (JSON text escaped,
	 * others empty), is sent to its url with Outlook's token (for the audience and issuer given,
	 * else for the url's scheme and host, issued by Outlook). Returns {status, CARD-ACTION-STATUS,
	 * CARD-UPDATE-IN-BODY, body} of the answer.
	 */
	public JSONObject outlookAction(String message, String title, JSONObject inputs, String audience, String issuer) throws Exception
	{
		Matcher script = Pattern.compile("<script type=\"application/AdaptiveCard\\+json\">(.*?)</script>", Pattern.DOTALL).matcher(message);
		if (!script.find())
		{
			throw new IllegalArgumentException("The mail holds no card");
		}
		String signed = new JSONObject(script.group(1)).getString("signedAdaptiveCard");
		JSONObject claims = new JSONObject(new String(Base64.getUrlDecoder().decode(signed.split("\\.")[1]), StandardCharsets.UTF_8));
		if (!new JSONArray(claims.getString("recipientsSerialized")).toList().contains(outlookUser))
		{
			throw new IllegalArgumentException("The card is not for " + outlookUser);
		}
		JSONObject action = null;
		for (Object candidate : new JSONObject(claims.getString("adaptiveCardSerialized")).getJSONArray("actions"))
		{
			if (title.equals(((JSONObject) candidate).optString("title")) && "Action.Http".equals(((JSONObject) candidate).optString("type")))
			{
				action = (JSONObject) candidate;
			}
		}
		if (action == null)
		{
			throw new IllegalArgumentException("The card has no action " + title);
		}
		String body = action.optString("body");
		for (String id : inputs.keySet())
		{
			String quoted = JSONObject.quote(inputs.getString(id));
			body = body.replace("{{" + id + ".value}}", quoted.substring(1, quoted.length() - 1));
		}
		body = body.replaceAll("\\{\\{[^{}]*\\.value\\}\\}", "");
		URI url = URI.create(action.getString("url"));
		long now = System.currentTimeMillis();
		String token = Jwts.builder().header().keyId(outlookKeyId).and().issuer(issuer == null ? OUTLOOK_ISSUER : issuer)
				.audience().add(audience == null ? url.getScheme() + "://" + url.getHost() : audience).and().subject(outlookUser)
				.claim("oid", user(outlookUser).getString("aadObjectId")).claim("sender", claims.opt("sender")).issuedAt(new Date(now))
				.expiration(new Date(now + 3600 * 1000L)).signWith(outlookKey.getPrivate()).compact();
		HttpRequest request = HttpRequest.newBuilder(url).header("Authorization", "Bearer " + token).header("Content-Type", "application/json")
				.method(action.optString("method", "POST"), HttpRequest.BodyPublishers.ofString(body)).build();
		HttpResponse<String> answer = HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString());
		return new JSONObject().put("status", answer.statusCode()).put("body", answer.body())
				.put("CARD-ACTION-STATUS", answer.headers().firstValue("CARD-ACTION-STATUS").orElse(null))
				.put("CARD-UPDATE-IN-BODY", answer.headers().firstValue("CARD-UPDATE-IN-BODY").orElse(null));
	}

	/** Adds a team with its channels (id: name) and tells the bot it was added to it. */
	public int addTeam(String teamId, String teamName, Map<String, String> channels) throws Exception
	{
		JSONObject team = new JSONObject().put("name", teamName).put("channels", new JSONObject().put(teamId, "General"));
		for (Map.Entry<String, String> channel : channels.entrySet())
		{
			team.getJSONObject("channels").put(channel.getKey(), channel.getValue());
		}
		teams.put(teamId, team);
		for (String channel : team.getJSONObject("channels").keySet())
		{
			conversations.putIfAbsent(channel, new ArrayList<>());
		}
		return post(update(teamId, "teamMemberAdded").put("membersAdded", new JSONArray().put(new JSONObject().put("id", "28:" + appId))), null, null);
	}

	/** Deletes the team's channel and tells the bot. */
	public int deleteChannel(String teamId, String channelId) throws Exception
	{
		Object name = teams.get(teamId).getJSONObject("channels").remove(channelId);
		conversations.remove(channelId);
		JSONObject update = update(teamId, "channelDeleted");
		update.getJSONObject("channelData").put("channel", new JSONObject().put("id", channelId).put("name", name));
		return post(update, null, null);
	}

	private JSONObject update(String teamId, String eventType)
	{
		return new JSONObject().put("type", "conversationUpdate").put("conversation", new JSONObject().put("id", teamId).put("conversationType", "channel").put("isGroup", true))
				.put("channelData", new JSONObject().put("eventType", eventType).put("team", new JSONObject().put("id", teamId).put("name", teams.get(teamId).getString("name"))));
	}

	/** Posts the activity to the bot as the bot service does (channel, service URL, recipient, a token it signs); returns the bot's HTTP status. */
	private int post(JSONObject activity, String audience, String to) throws Exception
	{
		activity.put("id", "1:" + ids.incrementAndGet()).put("channelId", "msteams").put("serviceUrl", address() + "/")
				.put("recipient", new JSONObject().put("id", "28:" + appId)).put("timestamp", ZonedDateTime.now(ZoneOffset.UTC).toString());
		long now = System.currentTimeMillis();
		String token = Jwts.builder().header().keyId(keyId).and().issuer(BOT_ISSUER).audience().add(audience == null ? appId : audience).and()
				.claim("serviceurl", activity.getString("serviceUrl")).issuedAt(new Date(now)).expiration(new Date(now + 3600 * 1000L)).signWith(key.getPrivate()).compact();
		HttpRequest request = HttpRequest.newBuilder(URI.create(to == null ? endpoint : to)).header("Authorization", "Bearer " + token)
				.header("Content-Type", "application/json").POST(HttpRequest.BodyPublishers.ofString(activity.toString())).build();
		return HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString()).statusCode();
	}

	private void handle(HttpExchange exchange) throws IOException
	{
		try
		{
			String path = exchange.getRequestURI().getPath();
			String method = exchange.getRequestMethod();
			Map<String, String> query = form(exchange.getRequestURI().getRawQuery());
			String[] parts = path.substring(1).split("/");
			if (path.startsWith("/standin/"))
			{
				driver(exchange, method, parts, query);
			}
			else if (path.equals("/sts/common/.well-known/openid-configuration"))
			{
				send(exchange, 200, new JSONObject().put("issuer", OUTLOOK_ISSUER).put("jwks_uri", address() + "/sts/common/discovery/keys"));
			}
			else if (path.equals("/sts/common/discovery/keys"))
			{
				send(exchange, 200, new JSONObject().put("keys", new JSONArray().put(keyDocument(outlookKey, outlookKeyId))));
			}
			else if (path.equals("/v1/.well-known/openidconfiguration"))
			{
				send(exchange, 200, new JSONObject().put("issuer", BOT_ISSUER).put("jwks_uri", address() + "/v1/.well-known/keys"));
			}
			else if (path.endsWith("/v2.0/.well-known/openid-configuration"))
			{
				String base = address() + "/" + parts[0];
				send(exchange, 200, new JSONObject().put("issuer", "https://login.microsoftonline.com/" + parts[0] + "/v2.0").put("authorization_endpoint", base + "/oauth2/authorize")
						.put("token_endpoint", base + "/oauth2/v2.0/token").put("jwks_uri", base + "/discovery/v2.0/keys"));
			}
			else if (path.endsWith("/.well-known/keys") || path.endsWith("/discovery/v2.0/keys"))
			{
				// One key and key id sign both the bot service's tokens and the sign-in's
				// id_tokens, and they fill both keys documents, whereas the Bot Framework and the
				// Microsoft sign-in publish separate key sets.
				send(exchange, 200, new JSONObject().put("keys", new JSONArray().put(keyDocument(key, keyId).put("endorsements", new JSONArray().put("msteams")))));
			}
			else if (path.endsWith("/oauth2/v2.0/token"))
			{
				token(exchange);
			}
			else if (path.endsWith("/oauth2/authorize"))
			{
				signIn(exchange, parts[0], query);
			}
			else if (tokens.getOrDefault(String.valueOf(exchange.getRequestHeaders().getFirst("Authorization")).replaceFirst("(?i)^Bearer ?", ""), 0L) < System.currentTimeMillis())
			{
				send(exchange, 401, new JSONObject().put("message", DENIED));
			}
			else if (parts.length >= 4 && "v3".equals(parts[0]) && "conversations".equals(parts[1]) && "activities".equals(parts[3]))
			{
				activity(exchange, method, URLDecoder.decode(parts[2], StandardCharsets.UTF_8), parts.length > 4 ? parts[4] : null);
			}
			else if (parts.length == 4 && "v3".equals(parts[0]) && "teams".equals(parts[1]) && teams.containsKey(parts[2]) && "GET".equals(method))
			{
				JSONArray channels = new JSONArray();
				JSONObject team = teams.get(parts[2]).getJSONObject("channels");
				for (String id : team.keySet())
				{
					// the General channel has no name of its own
					channels.put(id.equals(parts[2]) ? new JSONObject().put("id", id) : new JSONObject().put("id", id).put("name", team.get(id)));
				}
				send(exchange, 200, new JSONObject().put("conversations", channels));
			}
			else
			{
				send(exchange, 404, error("NotFound", "Unsupported request " + method + " " + path));
			}
		}
		catch (Exception e)
		{
			LOGGER.log(Level.WARNING, "Bot service stand-in request failed", e);
			send(exchange, 400, error("BadArgument", String.valueOf(e.getMessage())));
		}
	}

	/** A Teams user's message, a conversation's activities, a team added, a channel deleted, Outlook's user pressing a card's action. */
	private void driver(HttpExchange exchange, String method, String[] parts, Map<String, String> query) throws Exception
	{
		if (parts.length == 4 && "users".equals(parts[1]) && "messages".equals(parts[3]) && "POST".equals(method))
		{
			send(exchange, 200, send(parts[2], body(exchange), query.get("audience"), query.get("endpoint")).put("conversation", conversation(parts[2])));
		}
		else if (parts.length == 3 && "outlook".equals(parts[1]) && "actions".equals(parts[2]) && "POST".equals(method))
		{
			JSONObject pressed = body(exchange);
			JSONObject inputs = pressed.optJSONObject("inputs") == null ? new JSONObject() : pressed.getJSONObject("inputs");
			send(exchange, 200, outlookAction(pressed.getString("message"), pressed.getString("action"), inputs, query.get("audience"), query.get("issuer")));
		}
		else if (parts.length == 3 && "conversations".equals(parts[1]))
		{
			send(exchange, 200, new JSONObject().put("activities", activities(URLDecoder.decode(parts[2], StandardCharsets.UTF_8))));
		}
		else if (parts.length == 3 && "teams".equals(parts[1]) && "POST".equals(method))
		{
			JSONObject team = body(exchange);
			Map<String, String> channels = new LinkedHashMap<>();
			JSONObject given = team.optJSONObject("channels") == null ? new JSONObject() : team.getJSONObject("channels");
			for (String id : given.keySet())
			{
				channels.put(id, given.getString(id));
			}
			send(exchange, 200, new JSONObject().put("status", addTeam(parts[2], team.optString("name", parts[2]), channels)));
		}
		else if (parts.length == 5 && "teams".equals(parts[1]) && "channels".equals(parts[3]) && "DELETE".equals(method) && teams.containsKey(parts[2]))
		{
			send(exchange, 200, new JSONObject().put("status", deleteChannel(parts[2], parts[4])));
		}
		else
		{
			send(exchange, 404, error("NotFound", "Unsupported request"));
		}
	}

	/** The bot posts (or replies with) an activity in a conversation, or deletes one of its own. */
	private void activity(HttpExchange exchange, String method, String conversationId, String activityId) throws IOException
	{
		List<JSONObject> kept = conversations.get(conversationId);
		if (kept == null)
		{
			send(exchange, 404, error("ConversationNotFound", "Conversation not found."));
			return;
		}
		synchronized (conversations)
		{
			// Only DELETE removes an activity; any other method, PUT included, appends a new one,
			// whereas the Bot Connector's PUT on an activity's id replaces that activity.
			if ("DELETE".equals(method))
			{
				boolean removed = kept.removeIf(a -> a.getString("id").equals(activityId));
				send(exchange, removed ? 200 : 404, removed ? null : error("ActivityNotFound", "Activity not found."));
				return;
			}
			JSONObject activity = body(exchange).put("id", "1:" + ids.incrementAndGet()).put("conversation", new JSONObject().put("id", conversationId));
			if (activityId != null)
			{
				activity.put("replyToId", activityId);
			}
			kept.add(activity);
			send(exchange, 201, new JSONObject().put("id", activity.getString("id")));
		}
	}

	/** Client credentials of the bot's app give an access token. */
	private void token(HttpExchange exchange) throws IOException
	{
		Map<String, String> form = form(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
		// Only the grant type, client id and secret are checked; the scope field, which the
		// Microsoft identity platform requires for the client credentials grant, is ignored.
		if (!"client_credentials".equals(form.get("grant_type")) || !appId.equals(form.get("client_id")) || !appSecret.equals(form.get("client_secret")))
		{
			send(exchange, 401, new JSONObject().put("error", "invalid_client").put("error_description", "The app's client id or secret is not valid"));
			return;
		}
		// The access token is a random UUID that only this server's tokens map knows, unlike the
		// Microsoft identity platform, which issues signed JWTs.
		String token = UUID.randomUUID().toString();
		tokens.put(token, System.currentTimeMillis() + 3600 * 1000L);
		tokensIssued.incrementAndGet();
		send(exchange, 200, new JSONObject().put("token_type", "Bearer").put("expires_in", 3600).put("access_token", token));
	}

	/**
	 * The sign-in page: without a user (login_hint) a form asking for one; with one, a page that
	 * posts the signed id_token (the user's oid, the app as audience, the nonce) and the state back
	 * to redirect_uri.
	 */
	private void signIn(HttpExchange exchange, String tenant, Map<String, String> query) throws IOException
	{
		String redirect = query.get("redirect_uri");
		// redirect_uri is not compared with any registered reply address, as the Microsoft sign-in
		// does; only the client id, the presence of redirect_uri and response_type are checked.
		if (!(appId.equals(query.get("client_id")) || outlookAppId != null && outlookAppId.equals(query.get("client_id"))) || redirect == null || !"id_token".equals(query.get("response_type")))
		{
			page(exchange, 400, "<p>The request is not valid for this app.</p>");
			return;
		}
		// Any name given as login_hint is signed in at once with no password, where the Microsoft
		// sign-in only uses login_hint to fill in the account it then asks to authenticate.
		String name = query.get("login_hint");
		StringBuilder fields = new StringBuilder();
		if (name == null || name.isEmpty())
		{
			for (Map.Entry<String, String> field : query.entrySet())
			{
				fields.append(hidden(field.getKey(), field.getValue()));
			}
			page(exchange, 200, "<form method=\"get\">" + fields + "<label>Teams user <input name=\"login_hint\"></label> <button>Sign in</button></form>");
			return;
		}
		long now = System.currentTimeMillis();
		String idToken = Jwts.builder().header().keyId(keyId).and().issuer("https://login.microsoftonline.com/" + tenant + "/v2.0").audience().add(query.get("client_id")).and()
				.claim("oid", user(name).getString("aadObjectId")).claim("name", name).claim("nonce", query.get("nonce")).issuedAt(new Date(now))
				.expiration(new Date(now + 3600 * 1000L)).signWith(key.getPrivate()).compact();
		fields.append(hidden("id_token", idToken)).append(hidden("state", query.getOrDefault("state", "")));
		// The id_token is always posted back as a form, whatever response_mode asks; the Microsoft
		// sign-in returns an id_token in the URL fragment unless form_post is asked for.
		page(exchange, 200, "<form method=\"post\" action=\"" + escape(redirect) + "\">" + fields + "<button>Continue</button></form><script>document.forms[0].submit()</script>");
	}

	private static String hidden(String name, String value)
	{
		return "<input type=\"hidden\" name=\"" + escape(name) + "\" value=\"" + escape(value) + "\">";
	}

	private static String escape(String text)
	{
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	/**
	 * Outlook's signing key, kept from one start to the next as Outlook's published keys are (a
	 * desk fetches them once): read from the file standin-outlook.key of the temporary folder,
	 * made and written there when there is none.
	 */
	private static KeyPair outlookKey(KeyPairGenerator generator) throws Exception
	{
		Path file = Paths.get(System.getProperty("java.io.tmpdir"), "standin-outlook.key");
		KeyFactory factory = KeyFactory.getInstance("RSA");
		if (Files.exists(file))
		{
			List<String> lines = Files.readAllLines(file);
			return new KeyPair(factory.generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(lines.get(0)))),
					factory.generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(lines.get(1)))));
		}
		KeyPair made = generator.generateKeyPair();
		Path written = Files.write(Files.createTempFile(file.getParent(), "standin-outlook", ".key"),
				List.of(Base64.getEncoder().encodeToString(made.getPublic().getEncoded()), Base64.getEncoder().encodeToString(made.getPrivate().getEncoded())));
		Files.move(written, file, StandardCopyOption.ATOMIC_MOVE);
		return made;
	}

	/** The key as a keys document gives it: its id, certificate (x5c), modulus and exponent. */
	private JSONObject keyDocument(KeyPair key, String keyId) throws Exception
	{
		RSAPublicKey publicKey = (RSAPublicKey) key.getPublic();
		Base64.Encoder url = Base64.getUrlEncoder().withoutPadding();
		return new JSONObject().put("kty", "RSA").put("use", "sig").put("kid", keyId).put("x5c", new JSONArray().put(Base64.getEncoder().encodeToString(certificate(key))))
				.put("n", url.encodeToString(publicKey.getModulus().toByteArray())).put("e", url.encodeToString(publicKey.getPublicExponent().toByteArray()));
	}

	/** A self-signed X.509 certificate of the key (DER), valid for a year. */
	private static byte[] certificate(KeyPair key) throws Exception
	{
		byte[] algorithm = der(0x30, new byte[] { 6, 9, 0x2a, (byte) 0x86, 0x48, (byte) 0x86, (byte) 0xf7, 0x0d, 1, 1, 0x0b }, new byte[] { 5, 0 });
		byte[] name = der(0x30, der(0x31, der(0x30, new byte[] { 6, 3, 0x55, 4, 3 }, der(0x0c, "standin".getBytes(StandardCharsets.UTF_8)))));
		DateTimeFormatter utc = DateTimeFormatter.ofPattern("yyMMddHHmmss'Z'");
		ZonedDateTime now = ZonedDateTime.now(ZoneOffset.UTC);
		byte[] validity = der(0x30, der(0x17, now.minusDays(1).format(utc).getBytes(StandardCharsets.US_ASCII)), der(0x17, now.plusYears(1).format(utc).getBytes(StandardCharsets.US_ASCII)));
		byte[] signed = der(0x30, der(0xa0, der(2, new byte[] { 2 })), der(2, new byte[] { 1 }), algorithm, name, validity, name, key.getPublic().getEncoded());
		Signature signature = Signature.getInstance("SHA256withRSA");
		signature.initSign(key.getPrivate());
		signature.update(signed);
		byte[] bits = signature.sign();
		byte[] bitString = new byte[bits.length + 1];
		System.arraycopy(bits, 0, bitString, 1, bits.length);
		return der(0x30, signed, algorithm, der(3, bitString));
	}

	/** A DER element of the tag holding the parts. */
	private static byte[] der(int tag, byte[]... parts)
	{
		ByteArrayOutputStream content = new ByteArrayOutputStream();
		for (byte[] part : parts)
		{
			content.writeBytes(part);
		}
		int length = content.size();
		ByteArrayOutputStream element = new ByteArrayOutputStream();
		element.write(tag);
		if (length >= 256)
		{
			element.write(0x82);
			element.write(length >> 8);
		}
		else if (length >= 128)
		{
			element.write(0x81);
		}
		element.write(length & 0xff);
		element.writeBytes(content.toByteArray());
		return element.toByteArray();
	}

	private static Map<String, String> form(String text)
	{
		Map<String, String> form = new LinkedHashMap<>();
		for (String pair : text == null ? new String[0] : text.split("&"))
		{
			int eq = pair.indexOf('=');
			if (eq > 0)
			{
				form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
		return form;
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

	private static void page(HttpExchange exchange, int status, String body) throws IOException
	{
		exchange.getResponseHeaders().add("Content-Type", "text/html; charset=utf-8");
		write(exchange, status, "<html><body>" + body + "</body></html>");
	}

	private static void send(HttpExchange exchange, int status, JSONObject json) throws IOException
	{
		if (json == null)
		{
			exchange.sendResponseHeaders(status, -1);
			exchange.close();
			return;
		}
		exchange.getResponseHeaders().add("Content-Type", "application/json");
		write(exchange, status, json.toString());
	}

	private static void write(HttpExchange exchange, int status, String text) throws IOException
	{
		byte[] body = text.getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(status, body.length);
		try (OutputStream out = exchange.getResponseBody())
		{
			out.write(body);
		}
	}

	public static void main(String[] args) throws Exception
	{
		TeamsBotServer server = start(Integer.parseInt(args[0]), args[1], args[2], args[3]);
		if (args.length > 5)
		{
			server.outlook(args[4], args[5]);
		}
		LOGGER.info("Bot service stand-in listening on port " + server.getPort());
	}
}
