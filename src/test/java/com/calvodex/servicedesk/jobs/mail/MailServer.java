package com.calvodex.servicedesk.jobs.mail;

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
}
