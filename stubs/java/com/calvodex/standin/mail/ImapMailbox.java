/* Part of the stand-ins for Exchange Web Services and Microsoft Graph mail (outside servers reached over HTTP), for tests and runs by hand. */
package com.calvodex.standin.mail;

import jakarta.mail.Flags;
import jakarta.mail.Folder;
import jakarta.mail.Message;
import jakarta.mail.MessagingException;
import jakarta.mail.Session;
import jakarta.mail.Store;
import jakarta.mail.UIDFolder;
import jakarta.mail.internet.MimeMessage;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * The Inbox of a mailbox on an IMAP server, as the stand-ins serve it: its messages (oldest first,
 * each known by its IMAP UID), their raw MIME text, and deleting them. Each call signs in with the
 * mailbox's own login and password.
 */
public class ImapMailbox
{
	private final String host;
	private final int port;
	private final String user;
	private final String password;

	public ImapMailbox(String host, int port, String user, String password)
	{
		this.host = host;
		this.port = port;
		this.user = user;
		this.password = password;
	}

	/** Whether the login and password open the mailbox. */
	public boolean signIn()
	{
		try (Store store = store())
		{
			return true;
		}
		catch (MessagingException e)
		{
			return false;
		}
	}

	/** The number of messages in the Inbox. */
	public int count() throws MessagingException
	{
		try (Store store = store())
		{
			Folder inbox = store.getFolder("INBOX");
			inbox.open(Folder.READ_ONLY);
			int count = inbox.getMessageCount();
			inbox.close(false);
			return count;
		}
	}

	/** Up to max messages of the Inbox, oldest first: [UID, raw MIME text]. */
	public List<Object[]> list(int max) throws Exception
	{
		List<Object[]> messages = new ArrayList<>();
		try (Store store = store())
		{
			Folder inbox = store.getFolder("INBOX");
			inbox.open(Folder.READ_ONLY);
			Message[] all = inbox.getMessages();
			for (int i = 0; i < all.length && i < max; i++)
			{
				messages.add(new Object[] { ((UIDFolder) inbox).getUID(all[i]), raw(all[i]) });
			}
			inbox.close(false);
		}
		return messages;
	}

	/** The raw MIME text of the message with the UID; null when there is none. */
	public byte[] get(long uid) throws Exception
	{
		try (Store store = store())
		{
			Folder inbox = store.getFolder("INBOX");
			inbox.open(Folder.READ_ONLY);
			Message message = ((UIDFolder) inbox).getMessageByUID(uid);
			byte[] raw = message == null ? null : raw(message);
			inbox.close(false);
			return raw;
		}
	}

	/** Deletes the message with the UID; false when there is none. */
	public boolean delete(long uid) throws MessagingException
	{
		try (Store store = store())
		{
			Folder inbox = store.getFolder("INBOX");
			inbox.open(Folder.READ_WRITE);
			Message message = ((UIDFolder) inbox).getMessageByUID(uid);
			if (message != null)
			{
				message.setFlag(Flags.Flag.DELETED, true);
			}
			inbox.close(true);
			return message != null;
		}
	}

	/** The message parsed. */
	public static MimeMessage parse(byte[] raw) throws MessagingException
	{
		return new MimeMessage(Session.getInstance(new Properties()), new java.io.ByteArrayInputStream(raw));
	}

	private Store store() throws MessagingException
	{
		Store store = Session.getInstance(new Properties()).getStore("imap");
		store.connect(host, port, user, password);
		return store;
	}

	private static byte[] raw(Message message) throws Exception
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		message.writeTo(out);
		return out.toByteArray();
	}
}
