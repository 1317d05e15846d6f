/* Stand-in for Exchange Web Services (an outside server reached over HTTP), for tests and runs by hand. */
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
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Base64;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A small Exchange server on this machine (SOAP at any path, HTTP Basic sign-in with the mailbox's
 * login and password), serving the Inbox of the mailbox on an IMAP server: GetFolder (its count),
 * FindItem (its messages, oldest first), GetItem (a message's fields and MIME content, read from
 * the mail), UpdateItem (marking read) and DeleteItem. Run by hand with
 * {@code java com.calvodex.standin.mail.EwsMailServer <port> <imap host> <imap port>}.
 */
public class EwsMailServer
{
	private static final Logger LOGGER = Logger.getLogger(EwsMailServer.class.getName());
	private static final Pattern OPERATION = Pattern.compile("<(?:\\w+:)?Body[^>]*>\\s*<(?:\\w+:)?(\\w+)");
	private static final Pattern ITEM_ID = Pattern.compile("ItemId[^>]*\\sId=\"([^\"]+)\"");
	private static final Pattern MAX_ENTRIES = Pattern.compile("MaxEntriesReturned=\"(\\d+)\"");

	private final HttpServer server;
	private final String imapHost;
	private final int imapPort;

	public EwsMailServer(int port, String imapHost, int imapPort) throws IOException
	{
		this.imapHost = imapHost;
		this.imapPort = imapPort;
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this::handle);
	}

	public static void main(String[] args) throws Exception
	{
		EwsMailServer server = new EwsMailServer(Integer.parseInt(args[0]), args[1], Integer.parseInt(args[2]));
		server.start();
		LOGGER.info("Exchange Web Services stand-in on port " + server.getPort());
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
		String authorization = exchange.getRequestHeaders().getFirst("Authorization");
		ImapMailbox mailbox = null;
		if (authorization != null && authorization.startsWith("Basic "))
		{
			String[] login = new String(Base64.getDecoder().decode(authorization.substring(6)), StandardCharsets.UTF_8).split(":", 2);
			mailbox = new ImapMailbox(imapHost, imapPort, login[0], login.length > 1 ? login[1] : "");
		}
		String request = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		if (mailbox == null || !mailbox.signIn())
		{
			exchange.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"Exchange\"");
			exchange.sendResponseHeaders(401, -1);
			exchange.close();
			return;
		}
		try
		{
			Matcher operation = OPERATION.matcher(request);
			String name = operation.find() ? operation.group(1) : "";
			StringBuilder body = new StringBuilder();
			if ("GetFolder".equals(name))
			{
				int count = mailbox.count();
				body.append("<m:GetFolderResponseMessage ResponseClass=\"Success\"><m:ResponseCode>NoError</m:ResponseCode><m:Folders><t:Folder>")
						.append("<t:FolderId Id=\"inbox\" ChangeKey=\"1\"/><t:DisplayName>Inbox</t:DisplayName><t:TotalCount>").append(count)
						.append("</t:TotalCount><t:ChildFolderCount>0</t:ChildFolderCount><t:UnreadCount>").append(count).append("</t:UnreadCount></t:Folder></m:Folders></m:GetFolderResponseMessage>");
			}
			else if ("FindItem".equals(name))
			{
				// Only MaxEntriesReturned is read from FindItem, so any Offset, sort order or
				// restriction is ignored and IncludesLastItemInRange is always true, while
				// Exchange pages, sorts and filters the view as asked.
				Matcher max = MAX_ENTRIES.matcher(request);
				List<Object[]> messages = mailbox.list(max.find() ? Integer.parseInt(max.group(1)) : Integer.MAX_VALUE);
				body.append("<m:FindItemResponseMessage ResponseClass=\"Success\"><m:ResponseCode>NoError</m:ResponseCode><m:RootFolder TotalItemsInView=\"")
						.append(mailbox.count()).append("\" IncludesLastItemInRange=\"true\"><t:Items>");
				for (Object[] message : messages)
				{
					MimeMessage mail = ImapMailbox.parse((byte[]) message[1]);
					body.append("<t:Message><t:ItemId Id=\"").append(message[0]).append("\" ChangeKey=\"1\"/><t:Subject>").append(xml(mail.getSubject()))
							.append("</t:Subject><t:DateTimeReceived>").append(date(mail.getSentDate())).append("</t:DateTimeReceived></t:Message>");
				}
				body.append("</t:Items></m:RootFolder></m:FindItemResponseMessage>");
			}
			else if ("GetItem".equals(name))
			{
				for (Matcher id = ITEM_ID.matcher(request); id.find();)
				{
					byte[] raw = mailbox.get(Long.parseLong(id.group(1)));
					if (raw == null)
					{
						body.append("<m:GetItemResponseMessage ResponseClass=\"Error\"><m:MessageText>The specified object was not found in the store.</m:MessageText>")
								.append("<m:ResponseCode>ErrorItemNotFound</m:ResponseCode><m:DescriptiveLinkKey>0</m:DescriptiveLinkKey><m:Items/></m:GetItemResponseMessage>");
						continue;
					}
					body.append("<m:GetItemResponseMessage ResponseClass=\"Success\"><m:ResponseCode>NoError</m:ResponseCode><m:Items>")
							.append(message(id.group(1), raw)).append("</m:Items></m:GetItemResponseMessage>");
				}
			}
			else if ("UpdateItem".equals(name))
			{
				// UpdateItem changes nothing in the IMAP mailbox and only reports success with
				// ChangeKey 2 for every ItemId, unlike Exchange, which applies the update, such as
				// setting IsRead.
				for (Matcher id = ITEM_ID.matcher(request); id.find();)
				{
					body.append("<m:UpdateItemResponseMessage ResponseClass=\"Success\"><m:ResponseCode>NoError</m:ResponseCode><m:Items><t:Message><t:ItemId Id=\"")
							.append(id.group(1)).append("\" ChangeKey=\"2\"/></t:Message></m:Items><m:ConflictResults><t:Count>0</t:Count></m:ConflictResults></m:UpdateItemResponseMessage>");
				}
			}
			else if ("DeleteItem".equals(name))
			{
				for (Matcher id = ITEM_ID.matcher(request); id.find();)
				{
					boolean deleted = mailbox.delete(Long.parseLong(id.group(1)));
					body.append(deleted ? "<m:DeleteItemResponseMessage ResponseClass=\"Success\"><m:ResponseCode>NoError</m:ResponseCode></m:DeleteItemResponseMessage>"
							: "<m:DeleteItemResponseMessage ResponseClass=\"Error\"><m:MessageText>The specified object was not found in the store.</m:MessageText><m:ResponseCode>ErrorItemNotFound</m:ResponseCode><m:DescriptiveLinkKey>0</m:DescriptiveLinkKey></m:DeleteItemResponseMessage>");
				}
			}
			else
			{
				send(exchange, 500, "<s:Fault><faultcode>s:Client</faultcode><faultstring>Unsupported operation " + xml(name) + "</faultstring></s:Fault>");
				return;
			}
			send(exchange, 200, "<m:" + name + "Response xmlns:m=\"http://schemas.microsoft.com/exchange/services/2006/messages\" xmlns:t=\"http://schemas.microsoft.com/exchange/services/2006/types\">"
					+ "<m:ResponseMessages>" + body + "</m:ResponseMessages></m:" + name + "Response>");
		}
		catch (Exception e)
		{
			LOGGER.log(Level.WARNING, "Exchange stand-in request failed", e);
			send(exchange, 500, "<s:Fault><faultcode>s:Server</faultcode><faultstring>" + xml(String.valueOf(e.getMessage())) + "</faultstring></s:Fault>");
		}
	}

	/** The message as Exchange gives it (with its MIME content), read from its mail. */
	private static String message(String id, byte[] raw) throws Exception
	{
		MimeMessage mail = ImapMailbox.parse(raw);
		// The body is filled only when the content is a single string, so multipart mail gets an
		// empty body, and HasAttachments and IsRead are always false, whereas Exchange reports the
		// real body text, attachments and read state.
		StringBuilder xml = new StringBuilder("<t:Message><t:MimeContent CharacterSet=\"UTF-8\">").append(Base64.getEncoder().encodeToString(raw))
				.append("</t:MimeContent><t:ItemId Id=\"").append(id).append("\" ChangeKey=\"1\"/><t:Subject>").append(xml(mail.getSubject()))
				.append("</t:Subject><t:Body BodyType=\"").append(mail.isMimeType("text/html") ? "HTML" : "Text").append("\">")
				.append(xml(mail.getContent() instanceof String ? (String) mail.getContent() : "")).append("</t:Body><t:DateTimeReceived>").append(date(mail.getSentDate()))
				.append("</t:DateTimeReceived><t:Size>").append(raw.length).append("</t:Size><t:DateTimeSent>").append(date(mail.getSentDate()))
				.append("</t:DateTimeSent><t:HasAttachments>false</t:HasAttachments><t:InternetMessageHeaders>");
		for (Enumeration<Header> all = mail.getAllHeaders(); all.hasMoreElements();)
		{
			Header header = all.nextElement();
			xml.append("<t:InternetMessageHeader HeaderName=\"").append(xml(header.getName())).append("\">").append(xml(header.getValue())).append("</t:InternetMessageHeader>");
		}
		xml.append("</t:InternetMessageHeaders>").append(mailboxes("ToRecipients", mail.getRecipients(Message.RecipientType.TO)))
				.append(mailboxes("CcRecipients", mail.getRecipients(Message.RecipientType.CC)));
		if (mail.getFrom() != null)
		{
			xml.append("<t:Sender>").append(mailbox(mail.getSender() == null ? mail.getFrom()[0] : mail.getSender())).append("</t:Sender>");
			xml.append("<t:From>").append(mailbox(mail.getFrom()[0])).append("</t:From>");
		}
		xml.append("<t:InternetMessageId>").append(xml(mail.getMessageID())).append("</t:InternetMessageId><t:IsRead>false</t:IsRead>");
		if (mail.getHeader("In-Reply-To", null) != null)
		{
			xml.append("<t:InReplyTo>").append(xml(mail.getHeader("In-Reply-To", null))).append("</t:InReplyTo>");
		}
		return xml.append("</t:Message>").toString();
	}

	private static String mailboxes(String element, Address[] addresses)
	{
		if (addresses == null)
		{
			return "";
		}
		StringBuilder xml = new StringBuilder("<t:").append(element).append(">");
		for (Address address : addresses)
		{
			xml.append(mailbox(address));
		}
		return xml.append("</t:").append(element).append(">").toString();
	}

	private static String mailbox(Address address)
	{
		InternetAddress internet = (InternetAddress) address;
		return "<t:Mailbox><t:Name>" + xml(internet.getPersonal() == null ? internet.getAddress() : internet.getPersonal()) + "</t:Name><t:EmailAddress>"
				+ xml(internet.getAddress()) + "</t:EmailAddress><t:RoutingType>SMTP</t:RoutingType></t:Mailbox>";
	}

	/**
	 * This date is used for DateTimeReceived as well as DateTimeSent, so received times are the
	 * message's sent date, or the current time when it has none, not the time the server received
	 * it as in Exchange.
	 */
	private static String date(Date date)
	{
		return (date == null ? Instant.now() : date.toInstant()).truncatedTo(ChronoUnit.SECONDS).toString();
	}

	private static String xml(String text)
	{
		return text == null ? "" : text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	private static void send(HttpExchange exchange, int status, String bodyContent) throws IOException
	{
		byte[] body = ("<?xml version=\"1.0\" encoding=\"utf-8\"?><s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\"><s:Header>"
				+ "<h:ServerVersionInfo MajorVersion=\"14\" MinorVersion=\"3\" MajorBuildNumber=\"123\" MinorBuildNumber=\"3\" Version=\"Exchange2010_SP2\""
				+ " xmlns:h=\"http://schemas.microsoft.com/exchange/services/2006/types\" xmlns=\"http://schemas.microsoft.com/exchange/services/2006/types\"/>"
				+ "</s:Header><s:Body>" + bodyContent + "</s:Body></s:Envelope>").getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().add("Content-Type", "text/xml; charset=utf-8");
		exchange.sendResponseHeaders(status, body.length);
		try (OutputStream out = exchange.getResponseBody())
		{
			out.write(body);
		}
	}
}
