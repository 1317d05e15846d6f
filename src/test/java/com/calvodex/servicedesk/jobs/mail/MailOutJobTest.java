package com.calvodex.servicedesk.jobs.mail;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import jakarta.mail.internet.MimeMessage;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.adventnet.db.api.RelationalAPI;
import com.calvodex.jobscheduler.JobExecutorEnum;
import com.calvodex.jobscheduler.JobInput;
import com.calvodex.jobscheduler.JobQueue;
import com.calvodex.jobscheduler.JobScheduler;
import com.calvodex.servicedesk.start.TestServer;
import com.icegreen.greenmail.util.GreenMail;

/** Job 17: a queued notification job runs through its executor and its mail arrives at the mail server. */
class MailOutJobTest
{
	private static GreenMail mail;

	@BeforeAll
	static void start() throws Exception
	{
		mail = MailServer.get();
		TestServer.url("/");
		assertTrue(JobScheduler.isJobSchedulerRunning(), "the job queue runs after start-up");
	}

	@Test
	void queuedAnnouncementNotificationIsMailed() throws Exception
	{
		String to = "announce-" + System.nanoTime() + "@localhost";
		JSONObject announcement = new JSONObject().put("id", 1L).put("title", "Office closed " + to).put("content", "Closed on Friday")
				.put("email_ids", new JSONArray().put(to));
		queueMailJob(new JSONObject().put("ENTITY_NAME", "ANNOUNCEMENT").put("ENTITY_ID", 1L).put("NOTIFY_TYPE", "MAIL")
				.put("NOTIFY_FROM", "ANNOUNCEMENT").put("ANNOUNCEMENT_OBJ", announcement));

		MimeMessage received = awaitMail(to);
		assertEquals("Office closed " + to, received.getSubject());
		assertTrue(String.valueOf(received.getContent()).contains("Closed on Friday"));
	}

	@Test
	void failedJobIsLoggedAndSendsNothing() throws Exception
	{
		int before = mail.getReceivedMessages().length;
		long since = System.currentTimeMillis();
		// An announcement job without its announcement fails in the executor.
		queueMailJob(new JSONObject().put("ENTITY_NAME", "ANNOUNCEMENT").put("ENTITY_ID", 2L).put("NOTIFY_FROM", "ANNOUNCEMENT"));

		assertTrue(awaitErrorLog("JOB_SCHEDULER", since), "the failure is written to the system log");
		assertEquals(before, mail.getReceivedMessages().length);
	}

	private static void queueMailJob(JSONObject input)
	{
		JobQueue.addOneTimeJobToQueue(new JobInput(input), null, JobExecutorEnum.MAIL_NOTIFICATION_JOB);
	}

	/** The received mail whose subject holds the text (mail to Bcc recipients carries no To header). */
	static MimeMessage awaitMail(String subjectText) throws Exception
	{
		for(int i = 0; i < 100; i++)
		{
			for(MimeMessage m : mail.getReceivedMessages())
			{
				if(String.valueOf(m.getSubject()).contains(subjectText))
				{
					return m;
				}
			}
			Thread.sleep(100);
		}
		throw new AssertionError("no mail with subject " + subjectText);
	}

	private static boolean awaitErrorLog(String module, long since) throws Exception
	{
		for(int i = 0; i < 100; i++)
		{
			try(Connection con = RelationalAPI.getInstance().getConnection();
					PreparedStatement ps = con.prepareStatement("SELECT COUNT(*) FROM \"ERRORLOG\" WHERE \"ERRORMODULE\" = ? AND \"OCCURREDTIME\" >= ?"))
			{
				ps.setString(1, module);
				ps.setLong(2, since);
				try(ResultSet rs = ps.executeQuery())
				{
					rs.next();
					if(rs.getInt(1) > 0)
					{
						return true;
					}
				}
			}
			Thread.sleep(100);
		}
		return false;
	}
}
