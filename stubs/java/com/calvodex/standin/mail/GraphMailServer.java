/* Stand-in for Microsoft Graph mail and its sign-in end point (outside servers reached over HTTP), for tests and runs by hand. */
package com.calvodex.standin.mail;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import jakarta.mail.Address;
import jakarta.mail.Header;
import jakarta.mail.Message;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeMessage;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A small Microsoft Graph on this machine, serving the signed-in user's Inbox from his mailbox on
 * an IMAP server: the sign-in (POST {tenant}/oauth2/v2.0/token, password grant: the mailbox's login
 * and password), the Inbox (/v1.0/me/mailFolders/Inbox with its count), its messages (their
 * fields read from the mail, the transport headers and size as extended properties), a message's MIME text ($value), marking read and deleting. Run by
 * hand with {@code java com.calvodex.standin.mail.GraphMailServer <port> <imap host> <imap port>}.
 */
public class GraphMailServer
{
	private static final Logger LOGGER = Logger.getLogger(GraphMailServer.class.getName());

	private final HttpServer server;
	private final String imapHost;
	private final int imapPort;
	private final Map<String, ImapMailbox> signedIn = new ConcurrentHashMap<>();

	public GraphMailServer(int port, String imapHost, int imapPort) throws IOException
	{
		this.imapHost = imapHost;
		this.imapPort = imapPort;
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this::handle);
	}

	public static void main(String[] args) throws Exception
	{
		GraphMailServer server = new GraphMailServer(Integer.parseInt(args[0]), args[1], Integer.parseInt(args[2]));
		server.start();
		LOGGER.info("Graph mail stand-in on port " + server.getPort());
	}

	public void start()
	{
		server.start();
	}

	public void stop()
	{
		server.stop(0);
	}

	public int getPort()
	{
		return server.getAddress().getPort();
	}

	private void handle(HttpExchange exchange) throws IOException
	{
		try
		{
			String path = exchange.getRequestURI().getPath();
			String method = exchange.getRequestMethod();
			if (path.endsWith("/oauth2/v2.0/token"))
			{
				signIn(exchange);
				return;
			}
			String authorization = exchange.getRequestHeaders().getFirst("Authorization");
			ImapMailbox mailbox = authorization == null ? null : signedIn.get(authorization.replaceFirst("(?i)^Bearer ", ""));
			if (mailbox == null)
			{
				send(exchange, 401, error("InvalidAuthenticationToken", "No valid access token"));
				return;
			}
			String[] parts = path.replaceFirst("^/v1\\.0/me/", "").split("/");
			if ("mailFolders".equals(parts[0]) && parts.length == 2 && "GET".equals(method))
			{
				int count = mailbox.count();
				// Any folder name in the path gets the Inbox's count, and unreadItemCount is
				// always the total; Graph answers for the named folder and counts only the unread
				// messages.
				send(exchange, 200, new JSONObject().put("id", parts[1]).put("displayName", parts[1]).put("totalItemCount", count).put("unreadItemCount", count));
			}
			else if ("mailFolders".equals(parts[0]) && parts.length == 3 && "messages".equals(parts[2]) && "GET".equals(method))
			{
				String top = query(exchange).get("$top");
				JSONArray messages = new JSONArray();
				// Without $top all messages come back in one response with no @odata.nextLink,
				// where Graph pages the list, ten to a page by default.
				for (Object[] message : mailbox.list(top == null ? Integer.MAX_VALUE : Integer.parseInt(top)))
				{
					messages.put(toJson((Long) message[0], ImapMailbox.parse((byte[]) message[1]), ((byte[]) message[1]).length));
				}
				send(exchange, 200, new JSONObject().put("value", messages));
			}
			else if ("messages".equals(parts[0]) && parts.length == 3 && "$value".equals(parts[2]))
			{
				byte[] raw = mailbox.get(Long.parseLong(parts[1]));
				if (raw == null)
				{
					send(exchange, 404, error("ErrorItemNotFound", "No such message"));
					return;
				}
				exchange.getResponseHeaders().add("Content-Type", "text/plain");
				exchange.sendResponseHeaders(200, raw.length);
				try (OutputStream out = exchange.getResponseBody())
				{
					out.write(raw);
				}
			}
			else if ("messages".equals(parts[0]) && parts.length == 2 && "DELETE".equals(method))
			{
				// The message is expunged from the IMAP Inbox at once, while Graph moves a deleted
				// message to Deleted Items.
				if (!mailbox.delete(Long.parseLong(parts[1])))
				{
					send(exchange, 404, error("ErrorItemNotFound", "No such message"));
					return;
				}
				exchange.sendResponseHeaders(204, -1);
				exchange.close();
			}
			else if ("messages".equals(parts[0]) && parts.length == 2)
			{
				byte[] raw = mailbox.get(Long.parseLong(parts[1]));
				if (raw == null)
				{
					send(exchange, 404, error("ErrorItemNotFound", "No such message"));
					return;
				}
				JSONObject message = toJson(Long.parseLong(parts[1]), ImapMailbox.parse(raw), raw.length);
				if ("PATCH".equals(method))
				{
					// Changes such as isRead appear in this response only and are never stored, so
					// the next GET shows isRead false again, unlike Graph, which keeps them.
					JSONObject changes = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
					for (String key : changes.keySet())
					{
						message.put(key, changes.get(key));
					}
				}
				send(exchange, 200, message);
			}
			else
			{
				send(exchange, 400, error("BadRequest", "Unsupported request " + method + " " + path));
			}
		}
		catch (Exception e)
		{
			LOGGER.log(Level.WARNING, "Graph stand-in request failed", e);
			send(exchange, 500, error("InternalServerError", String.valueOf(e.getMessage())));
		}
	}

	/** The password grant: the mailbox's login and password give an access token to it. */
	private void signIn(HttpExchange exchange) throws IOException
	{
		Map<String, String> form = parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
		ImapMailbox mailbox = new ImapMailbox(imapHost, imapPort, form.get("username"), form.get("password"));
		// Client id, scope and the tenant in the path are never checked, unlike the Microsoft
		// identity platform, which checks them.
		if (!"password".equals(form.get("grant_type")) || !mailbox.signIn())
		{
			send(exchange, 400, new JSONObject().put("error", "invalid_grant").put("error_description", "The user name or password is incorrect"));
			return;
		}
		String token = UUID.randomUUID().toString();
		signedIn.put(token, mailbox);
		// The token stays valid until the server stops, whatever expires_in says, while Graph
		// tokens stop working when they expire.
		send(exchange, 200, new JSONObject().put("token_type", "Bearer").put("expires_in", 3600).put("access_token", token));
	}

	/** The message as Graph gives it, read from its mail. */
	private static JSONObject toJson(long uid, MimeMessage mail, int size) throws Exception
	{
		StringBuilder headers = new StringBuilder();
		JSONArray headerList = new JSONArray();
		for (Enumeration<Header> all = mail.getAllHeaders(); all.hasMoreElements();)
		{
			Header header = all.nextElement();
			headers.append(header.getName()).append(": ").append(header.getValue()).append("\r\n");
			headerList.put(new JSONObject().put("name", header.getName()).put("value", header.getValue()));
		}
		Object content = mail.getContent();
		String text = content instanceof String ? (String) content : "";
		JSONObject body = new JSONObject().put("contentType", mail.isMimeType("text/html") ? "html" : "text").put("content", text);
		String sent = mail.getSentDate() == null ? null : mail.getSentDate().toInstant().toString();
		Address from = mail.getFrom() == null ? null : mail.getFrom()[0];
		// isRead and hasAttachments are always false, attachments is always empty and
		// receivedDateTime copies the sent date, where Graph reports the message's own values.
		return new JSONObject().put("id", String.valueOf(uid)).put("internetMessageId", mail.getMessageID()).put("subject", mail.getSubject())
				.put("from", recipient(from)).put("sender", recipient(mail.getSender() == null ? from : mail.getSender()))
				.put("toRecipients", recipients(mail.getRecipients(Message.RecipientType.TO))).put("ccRecipients", recipients(mail.getRecipients(Message.RecipientType.CC)))
				.put("bccRecipients", recipients(mail.getRecipients(Message.RecipientType.BCC))).put("replyTo", recipients(mail.getReplyTo()))
				.put("sentDateTime", sent).put("receivedDateTime", sent).put("hasAttachments", false).put("isRead", false).put("body", body).put("uniqueBody", body)
				.put("bodyPreview", text.length() > 255 ? text.substring(0, 255) : text).put("internetMessageHeaders", headerList)
				.put("conversationId", mail.getMessageID()).put("attachments", new JSONArray())
				.put("singleValueExtendedProperties", new JSONArray().put(new JSONObject().put("id", "String 0x7d").put("value", headers.toString()))
						.put(new JSONObject().put("id", "Long 0xe08").put("value", String.valueOf(size))));
	}

	private static JSONObject recipient(Address address)
	{
		if (!(address instanceof InternetAddress))
		{
			return null;
		}
		InternetAddress internet = (InternetAddress) address;
		return new JSONObject().put("emailAddress", new JSONObject().put("name", internet.getPersonal() == null ? internet.getAddress() : internet.getPersonal())
				.put("address", internet.getAddress()));
	}

	private static JSONArray recipients(Address[] addresses)
	{
		JSONArray list = new JSONArray();
		for (int i = 0; addresses != null && i < addresses.length; i++)
		{
			list.put(recipient(addresses[i]));
		}
		return list;
	}

	private static JSONObject error(String code, String message)
	{
		return new JSONObject().put("error", new JSONObject().put("code", code).put("message", message));
	}

	private static Map<String, String> query(HttpExchange exchange)
	{
		String query = exchange.getRequestURI().getRawQuery();
		return parse(query == null ? "" : query);
	}

	private static Map<String, String> parse(String form)
	{
		Map<String, String> values = new HashMap<>();
		for (String pair : form.split("&"))
		{
			int eq = pair.indexOf('=');
			if (eq > 0)
			{
				values.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
		return values;
	}

	private static void send(HttpExchange exchange, int status, JSONObject json) throws IOException
	{
		byte[] body = json.toString().getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().add("Content-Type", "application/json");
		exchange.sendResponseHeaders(status, body.length);
		try (OutputStream out = exchange.getResponseBody())
		{
			out.write(body);
		}
	}
}
