/*
 * Starts one GreenMail per JVM on demand and points the program's sdp.mail SMTP, IMAP and POP3
 * host and port properties at it. Tests then find received mail by subject text and recipient.
 * awaitMail polls mailsFor, which scans every message GreenMail has received since it started, so
 * older mail stays visible to later searches.
 */
package com.calvodex.servicedesk.jobs.mail;

import jakarta.mail.Address;
import jakarta.mail.internet.MimeMessage;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.icegreen.greenmail.util.ServerSetupTest;

/**
 * The mail server of the tests: one GreenMail (SMTP, IMAP, POP3 on free ports of this machine),
 * started once, with the program's mail settings (sdp.mail.*.host/port) pointed at it.
 */
public final class MailServer
{
	private static GreenMail greenMail;

	private MailServer()
	{
	}

	/**
	 * synchronized so that callers racing on the first use start only one server.
	 * ServerSetup.dynamicPort picks free ports, and the system properties publish whichever ports
	 * were chosen.
	 */
	public static synchronized GreenMail get()
	{
		if(greenMail == null)
		{
			greenMail = new GreenMail(ServerSetup.dynamicPort(ServerSetupTest.SMTP_POP3_IMAP));
			greenMail.start();
			System.setProperty("sdp.mail.smtp.host", "127.0.0.1");
			System.setProperty("sdp.mail.smtp.port", String.valueOf(greenMail.getSmtp().getPort()));
			System.setProperty("sdp.mail.imap.host", "127.0.0.1");
			System.setProperty("sdp.mail.imap.port", String.valueOf(greenMail.getImap().getPort()));
			System.setProperty("sdp.mail.pop3.host", "127.0.0.1");
			System.setProperty("sdp.mail.pop3.port", String.valueOf(greenMail.getPop3().getPort()));
		}
		return greenMail;
	}

	/** The received mails whose subject holds the text. */
	public static MimeMessage[] mailsFor(String subjectText) throws Exception
	{
		java.util.List<MimeMessage> found = new java.util.ArrayList<>();
		for(MimeMessage m : get().getReceivedMessages())
		{
			// String.valueOf turns a missing subject into "null" instead of throwing. Matching is
			// by substring, so any subject that contains the text counts.
			if(String.valueOf(m.getSubject()).contains(subjectText))
			{
				found.add(m);
			}
		}
		return found.toArray(new MimeMessage[0]);
	}

	/**
	 * The received mail whose subject holds the text, sent to the recipient when one is given
	 * (mail to Bcc recipients carries no To header, so GreenMail keeps one copy per recipient).
	 */
	public static MimeMessage awaitMail(String subjectText, String recipient) throws Exception
	{
		// Up to 150 tries, 100 ms apart, which is about fifteen seconds, before failing the test
		// with an AssertionError. Each try rescans all received mail.
		for(int i = 0; i < 150; i++)
		{
			for(MimeMessage m : mailsFor(subjectText))
			{
				if(recipient == null || hasRecipient(m, recipient))
				{
					return m;
				}
			}
			Thread.sleep(100);
		}
		throw new AssertionError("no mail with subject " + subjectText + (recipient == null ? "" : " to " + recipient));
	}

	private static boolean hasRecipient(MimeMessage m, String recipient) throws Exception
	{
		// getAllRecipients gives null when the message has no recipient headers. Matching is by
		// substring of each address's text, so guest@localhost is also found inside a form like
		// "Guest <guest@localhost>".
		Address[] all = m.getAllRecipients();
		if(all == null)
		{
			return false;
		}
		for(Address a : all)
		{
			if(a.toString().contains(recipient))
			{
				return true;
			}
		}
		return false;
	}
}
